#!/usr/bin/env bash
# Stand-in release for the update server: builds the stand-in application (stubs/App.java) as App.jar and
# writes target/release/ with it, a lib/ jar, an .exe, a plain file and the version.properties that lists
# them with their SHA-256 hashes. stubs/start.sh serves that folder.
set -eu
cd "$(dirname "$0")/.."
rm -rf target/release target/stub
mkdir -p target/release/lib target/stub
javac --release 8 -d target/stub stubs/App.java
jar --create --file target/release/App.jar --main-class App -C target/stub App.class
jar --create --file target/release/lib/helper.jar -C target/stub App.class
echo "stand-in Windows launcher" > target/release/App.exe
echo "Release notes of the stand-in release." > target/release/notes.txt
files=(lib/helper.jar App.exe App.jar notes.txt)
{
    echo "VERSION=1.1"
    echo "BUILD=7"
    echo "BUILD_DATE=$(date +%F)"
    echo "java.version=1.8.0_151"
    echo "filecount=${#files[@]}"
    for i in "${!files[@]}"; do
        echo "file$i=${files[$i]}"
        echo "hash$i=$(sha256sum "target/release/${files[$i]}" | cut -d' ' -f1)"
    done
} > target/release/version.properties
cat target/release/version.properties
