package IxteNix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of a file, as sha256sum prints it in the hashN entries of version.properties.
 */
public class CreateChecksum {

    public byte[] hash;

    /**
     * @param filename the file to digest
     * @throws java.io.FileNotFoundException when the file is missing
     */
    public CreateChecksum(String filename) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream inStream = new FileInputStream(filename)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
        }
        this.hash = digest.digest();
    }
}
