/*
 * Holds the four-byte signature that ZipxUtils compares against a file's first bytes.
 */
package org.apache.catalina;

public class Constants {
    public static final byte[] zipxMagic = new byte[]{'V', 'Z', 'X', 'E'};
}
