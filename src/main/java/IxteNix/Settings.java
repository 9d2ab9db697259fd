package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Downloader's settings: settings.properties in the folder it runs in, and its own folders.
 */
public class Settings {

    private static final Properties properties = new Properties();

    public Settings() throws IOException {
        try (InputStream inStream = new FileInputStream(Settings.getCurrentDir() + "settings.properties")) {
            Settings.properties.load(inStream);
        }
        new File(Settings.getUpdateDirectory()).mkdirs();
    }

    /**
     * @return the application's folder, the one the program runs in, ending in a separator
     */
    public static String getCurrentDir() {
        return System.getProperty("user.dir") + File.separator;
    }

    /**
     * @return the program's own temp folder, made if missing; a successful update deletes it
     */
    public static String getTempDirectory() {
        File temp = new File(System.getProperty("java.io.tmpdir"), "Downloader");
        temp.mkdirs();
        return temp.getPath();
    }

    /**
     * @return where the downloads land before they are moved, ending in a separator
     */
    public static String getUpdateDirectory() {
        return Settings.getTempDirectory() + File.separator + "update" + File.separator;
    }

    /**
     * @return the update server's base address, ending in /
     */
    public static String getUpdateServer() {
        return Settings.properties.getProperty("update.server");
    }

    /**
     * @return the application's executable, such as App.exe
     */
    public static String getExecutableFileName() {
        return Settings.properties.getProperty("executable");
    }
}
