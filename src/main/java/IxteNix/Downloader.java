/*
 * Updates an installed application in place, then starts it again. main first downloads a
 * version.properties manifest and loads it into the shared properties field. It then checks the
 * running Java version against the required one and downloads each listed file into the update
 * directory, verifying a hash for each. Only if every file arrives intact does it clear the lib
 * folder, move the files into the current directory and delete the temp directory. Whatever the
 * outcome, it relaunches the application jar, passing a result type and message. Init must run
 * before any property lookup, and getOperatingSystemType must run before the download loop reads
 * detectedOS.
 */
package IxteNix;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Downloader {

    private static final Logger logger = java.util.logging.Logger.getLogger("com.svt.Tachosafe.Downloader");
    /**
     * Filled by LoadProperties from the downloaded manifest; main and GetVersionStr read the keys
     * file0..fileN-1, hash0..hashN-1, filecount, java.version, VERSION, BUILD and BUILD_DATE from
     * it.
     */
    private static Properties properties;
    public static Settings s;
    public static Locale currentLocale;
    public static ResourceBundle messages;

    /**
     * @param  args the command line Arguments
     */
    public static void main(String[] args) {
        try {

            initLogger();
            logger.log(Level.INFO, "Downloader Started.");
            s = new Settings();
            String type;
            String message;
            if (Init()) {

                // Both versions are normalised the same way so a plain string compare orders them
                // part by part. For example, a runtime of 1.8.0_151 becomes "   1   8   0 151" and
                // a requirement of 1.8 becomes "   1   8". Since the shorter string is a prefix,
                // compareTo is positive and the update proceeds.
                String reqversion = Downloader.properties.getProperty("java.version", "0");
                reqversion = reqversion.replace("_", ".");
                reqversion = Downloader.normalisedVersion(reqversion, ".", 4);

                String runversion = System.getProperties().getProperty("java.version", "0");
                runversion = runversion.replace("_", ".");
                runversion = Downloader.normalisedVersion(runversion, ".", 4);

                if (runversion.compareTo(reqversion) >= 0) {

                    int filecount = Integer.valueOf(properties.getProperty("filecount", "0"));
                    boolean complete = true;

                    // Called only for its side effect of filling detectedOS, which the conditions
                    // below read directly.
                    Downloader.getOperatingSystemType();

                    for (int i = 0; i < filecount; i++) {
                        String filename = Downloader.properties.getProperty("file" + String.valueOf(i));
                        if (filename == null) {
                            logger.log(Level.SEVERE, "File name null");
                            break;
                        }

                        // The same relative name is later written under the update directory and
                        // then moved under the current directory, so it must stay inside both. A
                        // name like "../x" is rejected and skipped without affecting complete.
                        if (!Downloader.isInsideFolder(Settings.getUpdateDirectory(), filename) || !Downloader.isInsideFolder(Settings.getCurrentDir(), filename)) {
                            logger.log(Level.SEVERE, "Invalid file name {0}", filename);
                            continue;
                        }

                        // Everything but the manifest itself is downloaded, except that .exe files
                        // are skipped on Linux and MacOS. For example, "app.exe" is fetched on
                        // Windows but logged as not needed on Linux.
                        if (!"version.properties".equals(filename) && (!filename.endsWith(".exe") || (Downloader.detectedOS != OSType.Linux && Downloader.detectedOS != OSType.MacOS))) {
                            boolean downloaded = false;
                            int retrycount = 0;
                            // Up to ten attempts. A file counts as downloaded only if the HTTP
                            // fetch returned 200 and its hex hash equals the manifest's hashN
                            // entry; a missing hashN compares against "" and fails.
                            while ((!downloaded) && (retrycount < 10)) {
                                // Clears any earlier partial copy and makes sure the parent
                                // directory exists before writing.
                                Downloader.TestFileExist(Settings.getUpdateDirectory() + filename);

                                downloaded = Downloader.downloadFile(Settings.getUpdateServer() + filename, Settings.getUpdateDirectory() + filename);

                                try {
                                    CreateChecksum file = new CreateChecksum(Settings.getUpdateDirectory() + filename);
                                    if (!Globals.getHexString(file.hash).equals(Downloader.properties.getProperty("hash" + String.valueOf(i), ""))) {
                                        downloaded = false;
                                        logger.log(Level.SEVERE, "Hash error.");
                                    }
                                } catch (FileNotFoundException ex) {
                                    Downloader.logger.log(Level.SEVERE, "File not found {0}", filename);
                                    downloaded = false;

                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, null, ex);
                                }

                                // Top-level .jar files outside lib are marked executable on
                                // Unix-like systems.
                                if (downloaded && !filename.startsWith("lib") && filename.endsWith(".jar") && (Downloader.detectedOS == OSType.Linux || Downloader.detectedOS == OSType.MacOS)) {
                                    Globals.setExecutable(new File(Settings.getUpdateDirectory() + filename));
                                }

                                retrycount++;
                            }
                            // A single file that fails all ten attempts blocks the whole install
                            // step below, so the current installation is left untouched.
                            if (!downloaded) {
                                complete = false;
                            }

                        } else {
                            Downloader.logger.log(Level.INFO, "No need to download file: {0}", filename);
                        }

                    }

                    if (complete) {
                        // The old lib folder is removed only after every download has been
                        // verified, so libraries dropped from the new version don't linger.
                        Downloader.deleteFolder(new File(Settings.getCurrentDir() + "lib" + File.separator));

                        for (int i = 0; i < filecount; i++) {
                            String filename = Downloader.properties.getProperty("file" + String.valueOf(i));
                            if (!Downloader.isInsideFolder(Settings.getUpdateDirectory(), filename) || !Downloader.isInsideFolder(Settings.getCurrentDir(), filename)) {
                                Downloader.logger.log(Level.SEVERE, "Invalid file name {0}", filename);
                                continue;
                            }
                            Downloader.TestFileExist(Settings.getCurrentDir() + filename);
                            File f = new File(Settings.getUpdateDirectory() + filename);
                            File nf = new File(Settings.getCurrentDir() + filename);

                            if (f.exists()) {
                                Downloader.moveFile(f, nf);
                            } else {
                                Downloader.logger.log(Level.WARNING, "File {0} doesn''t exist", f.getAbsolutePath());
                            }
                        }

                        type = "success";
                        message = "System updated to version " + Downloader.GetVersionStr();
                        File temp=new File(Settings.getTempDirectory());
                        // The temp directory is removed only on a successful update.
                        Downloader.deleteFolder(temp);
                    } else {
                        type = "error";
                        message = "Couldn't update the system.";
                    }
                } else {

                    type = "error";
                    message = "Couldn't update the program to version " + Downloader.GetVersionStr() + ". It requeres at least java version " + Downloader.properties.getProperty("java.version", "0") + " please download it from www.java.com";

                }
            } else {
                type = "error";
                message = "Couldn't update the system.";
            }

            // Every occurrence of "exe" in the configured executable name is replaced, so
            // "App.exe" becomes "App.jar". The relaunched jar receives "executable", the result
            // type and the message as arguments.
            String arg = Settings.getCurrentDir() + Settings.getExecutableFileName().replace("exe", "jar");
            Downloader.launch(Arrays.asList("java", "-Dfile.encoding=UTF8", "-jar", arg, "executable", type, message));

            logger.log(Level.INFO, "Downloader Stoped.");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Joins base and filename by plain concatenation, normalises away "." and ".." and requires
     * the result to lie strictly below base. For example, base "/app/upd/" with "lib/a.jar"
     * passes, while "../a.jar" or "" fails. Malformed paths also return false.
     */
    private static boolean isInsideFolder(String base, String filename) {
        try {
            Path basePath = Paths.get(base).toAbsolutePath().normalize();
            Path target = Paths.get(base + filename).toAbsolutePath().normalize();
            return target.startsWith(basePath) && !target.equals(basePath);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Tries a rename first. If that fails, for example across file systems, it copies the bytes
     * and deletes the source. It returns false only when an exception is thrown.
     */
    private static boolean moveFile(File file, File newfile) {
        try {
            boolean success = file.renameTo(newfile);

            if (!success) {
                try (InputStream inStream = new FileInputStream(file); OutputStream outStream = new FileOutputStream(newfile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    //copy the file content in bytes 
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }

                file.delete();
                Downloader.logger.log(Level.WARNING, "Couldn''t rename the file {0} to {1} copied.", new Object[]{file.toString(), newfile.toString()});
            }
            return true;
        } catch (SecurityException | NullPointerException | IOException ex) {
            Downloader.logger.log(Level.SEVERE, "moveFile", ex);
        }
        return false;
    }

    /**
     * The child's stderr is merged into stdout and its stdin is closed at once, so one reader sees
     * all its output. On most systems a daemon thread forwards that output, so this JVM can exit
     * without waiting for the child. On Windows 98 and ME it copies synchronously and waits for
     * the exit code.
     */
    private static void launch(List<String> cmd) {
        final InputStream output;
        try {
            Downloader.logger.log(Level.INFO, "Launching {0}", cmd.toString());
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            Process proc = builder.start();

            proc.getOutputStream().close();
            
            output = proc.getInputStream();

            if (Downloader.mustMonitorChildren()) {
                Downloader.copyStream(output, System.err);
                Downloader.logger.log(Level.INFO, "Process exited: {0}", proc.waitFor());
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Downloader.copyStream(output, System.err);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            Downloader.logger.log(Level.SEVERE, null, ex);
        }
    }

    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        return osname.indexOf("windows 98") != -1 || osname.indexOf("windows me") != -1;
    }

    /**
     * Copies line by line using the platform default charset, flushing after each line so child
     * output shows up immediately. A read error stops the copy and is logged as a warning.
     */
    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                out.println(line);
                out.flush();
            }
        } catch (IOException ioe) {
            Downloader.logger.log(Level.WARNING, "Failure copying in :{0}out : {1}error : {2}", new Object[]{in.toString(),out.toString(),ioe.toString()});
        }
    }

    /**
     * Returns false only when the manifest download fails. A manifest that downloads but can't be
     * parsed still returns true and leaves properties empty.
     */
    public static boolean Init() {
        if (!Downloader.downloadFile(Settings.getUpdateServer() + "version.properties", Settings.getUpdateDirectory() + "version.properties")) {
            return false;
        } else {
            Downloader.LoadProperties(Settings.getUpdateDirectory() + "/version.properties");
            return true;
        }
    }

    /**
     * Despite its name, this deletes an existing file so a fresh copy can be written. If the file
     * is absent, it creates the parent directory, but only one level deep, since mkdir doesn't
     * create missing ancestors. It returns false when either step fails.
     */
    public static boolean TestFileExist(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            if (!(f.delete())) {
                Downloader.getLogger().log(Level.SEVERE, "Can''t erase the {0} file.", f.getAbsolutePath());
                return false;
            }
        } else {
            if (!f.getParentFile().exists()) {
                boolean res = f.getParentFile().mkdir();
                if (!res) {
                    Downloader.getLogger().log(Level.SEVERE, "Can''t create the {0} directory.", f.getParent());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends to Downloader.log in the temp directory and enables every level. If the handler
     * can't be created, the error goes to the logger named after this class and the run continues.
     */
    private static void initLogger() {
        try {
            FileHandler handler = new FileHandler(Settings.getTempDirectory() + File.separator + "Downloader.log", true);
            SimpleFormatter format = new SimpleFormatter();
            handler.setFormatter(format);
            Downloader.logger.addHandler(handler);
            Downloader.logger.setLevel(Level.ALL);
        } catch (IOException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static Logger getLogger() {
        return Downloader.logger;
    }

    /**
     * properties is replaced before loading, so after a read failure it is empty rather than
     * stale. Lookups then fall back to their defaults, for example filecount "0".
     */
    public static void LoadProperties(String file) {
        Downloader.properties = new Properties();
        try (InputStream inStream = new FileInputStream(file)) {
            Downloader.properties.load(inStream);
        } catch (FileNotFoundException ex) {
            Downloader.getLogger().log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Downloader.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Produces "VERSION.BUILD (BUILD_DATE)". A missing key appears as the text "null" through
     * string concatenation.
     */
    public static String GetVersionStr() {
        return Downloader.properties.getProperty("VERSION") + "." + Downloader.properties.getProperty("BUILD") + " (" + Downloader.properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     * Pads every part of the version to maxWidth characters so that
     * two normalised versions can be compared as strings.
     *
     * @param version
     * @param sep
     * @param maxWidth width each part of the version is padded to
     * @return
     */
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        // The separator is matched literally, so "." splits on dots rather than acting as a regex
        // wildcard. Parts are right-aligned with spaces and longer parts are kept whole. Because a
        // space sorts before digits, "  11" compares above "   2".
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        // Recursion is depth-first so each directory is empty by the time its own delete runs,
        // since File.delete won't remove a non-empty directory.
        if (files != null) { //null when folder isn't a directory or can't be read
            for (File f : files) {
                if (f.isDirectory()) {
                    Downloader.deleteFolder(f);
                } else {

                    if (f.delete()) {
                        Downloader.logger.log(Level.INFO, "File {0} was deleted succesfully.", f.getName());
                    } else {
                        Downloader.logger.log(Level.WARNING, "Couldn''t delete file {0} .", f.getName());
                    }
                }
            }
        }
        folder.delete();
    }

    /**
     * Only status 200 counts as success, and the body is streamed to Filename in 1 KB chunks. A
     * 200 with no entity returns true without writing anything. The client is closed in finally on
     * every path, and an IllegalStateException also aborts the request.
     */
    public static boolean downloadFile(String url, String Filename) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpget = new HttpGet(url);
        Downloader.logger.log(Level.INFO, "Trying to download file: {0} from: {1}", new Object[]{Filename, url});
        try {
            CloseableHttpResponse response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    try (InputStream inStream = entity.getContent(); BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
                        byte[] buffer = new byte[1024];
                        int length;
                        //copy the file content in bytes 
                        while ((length = inStream.read(buffer)) > 0) {
                            outStream.write(buffer, 0, length);
                        }
                    }

                }
            } else {
                Downloader.logger.log(Level.SEVERE, "Error code received back: {0} .", code);
                return false;
            }
        } catch (ClientProtocolException ex) {
            Downloader.logger.log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Downloader.logger.log(Level.SEVERE, null, ex);
            return false;
        } catch (IllegalStateException ex) {
            Downloader.logger.log(Level.SEVERE, null, ex);
            httpget.abort();
            return false;
        } finally {
            HttpClientUtils.closeQuietly(httpclient);
        }
        return true;
    }
    /**
     * Cached result of getOperatingSystemType; null until the first call.
     */
    protected static OSType detectedOS;

    public enum OSType {

        Windows, MacOS, Linux, Other
    };

    /**
     * The lowercased os.name is tested in order and the first match wins. For example, "Linux"
     * gives "linux", which contains "nux", so the result is Linux. A missing property defaults to
     * "generic", which gives Other.
     */
    public static OSType getOperatingSystemType() {
        if (Downloader.detectedOS == null) {
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            if (OS.contains("win")) {
                Downloader.detectedOS = OSType.Windows;
            } else if (OS.contains("mac") || OS.contains("darwin")) {
                Downloader.detectedOS = OSType.MacOS;
            } else if (OS.contains("nux")) {
                Downloader.detectedOS = OSType.Linux;
            } else {
                Downloader.detectedOS = OSType.Other;
            }
        }
        return Downloader.detectedOS;
    }
}
