#!/usr/bin/env bash
# Tries the Downloader as a user would: serves target/release (made by stubs/release.sh) with Python's
# http.server, the stand-in update server, on 127.0.0.1:8765 as settings.properties says; runs the built
# jar in a fresh application folder target/app holding settings.properties, an old lib/ file and the installed
# stand-in application (so that it can report a failed update too); waits for its launched.txt, then stops
# the server.
set -eu
cd "$(dirname "$0")/.."
rm -rf target/app
mkdir -p target/app/lib
cp settings.properties target/app/
echo old > target/app/lib/old.jar
cp target/release/App.jar target/app/
python3 -m http.server 8765 --bind 127.0.0.1 --directory target/release >/dev/null 2>&1 &
trap "kill $!" EXIT
for i in $(seq 50); do (: >/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
(cd target/app && java -jar ../Downloader.jar)
for i in $(seq 50); do [ -f target/app/launched.txt ] && break; sleep 0.2; done
ls -lR target/app
cat target/app/launched.txt
