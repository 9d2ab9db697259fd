/*
 * Stand-in for the application that the Downloader starts when it is done (stubs/release.sh ships it as
 * App.jar): it writes the arguments it was started with to launched.txt in the folder it runs in.
 */
public class App {

    public static void main(String[] args) throws java.io.IOException {
        java.nio.file.Files.write(java.nio.file.Paths.get("launched.txt"), (String.join(" ", args) + "\n").getBytes("UTF-8"));
    }
}
