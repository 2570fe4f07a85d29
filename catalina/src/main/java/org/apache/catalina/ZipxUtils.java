/*
 * Checks whether a file begins with the four signature bytes defined in Constants.
 */
package org.apache.catalina;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ZipxUtils {
    public static boolean isValidZipxFile(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[4];
        try {
            // A file shorter than four bytes leaves zeros in buf, so the comparison below returns
            // false.
            fis.read(buf);
        } finally {
            // Closing in finally releases the file handle even when read throws.
            fis.close();
        }
        if (Arrays.equals(Constants.zipxMagic, buf)) {
            return true;
        }
        return false;
    }
}
