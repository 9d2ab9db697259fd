package IxteNix;

import java.io.File;

public class Globals {

    /**
     * @param bytes a digest
     * @return the bytes as lower case hex, two digits each
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static boolean setExecutable(File file) {
        return file.setExecutable(true);
    }
}
