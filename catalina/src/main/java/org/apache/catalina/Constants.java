package org.apache.catalina;

public class Constants {
    public static final byte[] zipxMagic = new byte[]{(byte) 'V', (byte) 'Z', (byte) 'X', (byte) 'E'};
}
