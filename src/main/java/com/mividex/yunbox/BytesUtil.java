/*
 * Static helpers that convert between byte arrays, integers and hex strings, plus a bit-field
 * reader. Byte order is big-endian throughout, hex output is lowercase, and hex input is accepted
 * in either case.
 */
package com.mividex.yunbox;

public class BytesUtil {
    public BytesUtil() {
    }

    /**
     * Arrays shorter than four bytes are right-aligned with zero padding, and longer ones use only
     * their first four, so {0x01, 0x02} gives 258.
     */
    public static int byteArrayToInt(byte[] bytes) {
        if (bytes.length < 4) {
            byte[] temp = new byte[4];
            System.arraycopy(bytes, 0, temp, 4 - bytes.length, bytes.length);
            bytes = temp;
        }

        int value = 0;

        for(int i = 0; i < 4; ++i) {
            int shift = (4 - 1 - i) * 8;
            value += (bytes[i] & 255) << shift;
        }

        return value;
    }

    public static String byteToHexString(byte value) {
        return bytesToHexString(new byte[]{value});
    }

    /**
     * Yields the byte as unsigned, so (byte) 0xF0 gives 240.
     */
    public static int byteToInt(byte b) {
        return byteArrayToInt(new byte[]{0, 0, 0, b});
    }

    public static String bytesToHexString(byte[] src) {
        return src == null ? null : bytesToHexString(src, 0, src.length);
    }

    /**
     * Each byte becomes two lowercase digits, so {0x0A, 0xFF} gives "0aff". A null array or a
     * length of zero or less gives null.
     */
    public static String bytesToHexString(byte[] src, int offset, int length) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (src != null && length > 0) {
            for(int n = 0; n < length; ++n) {
                stmp = Integer.toHexString(src[offset + n] & 255);
                if (stmp.length() < 2) {
                    sb.append(0);
                }

                sb.append(stmp);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Unsigned big-endian 16-bit value: 0x12, 0x34 gives 4660.
     */
    public static int bytesToInt(byte b1, byte b2) {
        return ((b1 & 255) << 8) | (b2 & 255);
    }

    /**
     * Any character outside 0-9 and A-F maps to -1.
     */
    private static byte charToByte(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * Bits are counted from the most significant bit of source[0]. The bytes holding the field are
     * gathered into a long, shifted right to drop bits after the field, and masked to length bits.
     * For {0xAB, 0xCD}, offset 4 and length 8, num is 0xABCD and the shift is 4. Masking 0xABC
     * with 0xFF gives 0xBC. A length of 0 or above 32 returns 0.
     */
    public static int getInt(byte[] source, int offset, int length) {
        if (length != 0 && length <= 32) {
            long mask = 0L;
            long num = 0L;
            int byteStart = offset / 8;
            int byteEnd = (offset + length - 1) / 8;

            for(int i = byteStart; i <= byteEnd; ++i) {
                num <<= 8;
                num |= source[i] & 255;
            }

            num >>= byteEnd * 8 + 8 - (offset + length);

            for(int i = 0; i < length; ++i) {
                mask <<= 1;
                mask |= 1L;
            }

            return (int)(num & mask);
        } else {
            return 0;
        }
    }

    public static int getInt(byte[] source, int byteOffset, int offset, int length) {
        return getInt(source, byteOffset * 8 + offset, length);
    }

    /**
     * The input must be non-empty, since hexStringToBytes returns null for null or empty text.
     */
    public static byte hexStringToByte(String hex) {
        return hexStringToBytes(hex)[0];
    }

    /**
     * Input is upper-cased first. An odd trailing character is ignored because the length is
     * halved, so "1a2B" gives {0x1A, 0x2B}.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];

            for(int i = 0; i < length; ++i) {
                int pos = i * 2;
                d[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }

            return d;
        } else {
            return null;
        }
    }

    public static byte[] intToByteArray(int intValue) {
        return new byte[]{(byte)(intValue >> 24 & 255), (byte)(intValue >> 16 & 255), (byte)(intValue >> 8 & 255), (byte)(intValue & 255)};
    }

    public static String intToHexString(int intValue) {
        return bytesToHexString(intToByteArray(intValue));
    }

    /**
     * Keeps only the low byte: 0x1234 gives "34".
     */
    public static String intToHexStringOneByte(int intValue) {
        String strResult = intToHexString(intValue);
        strResult = strResult.substring(strResult.length() - 2, strResult.length());
        return strResult;
    }

    public static byte[] longToByteArray(long longValue) {
        return new byte[]{(byte)(longValue >> 56 & 255L), (byte)(longValue >> 48 & 255L), (byte)(longValue >> 40 & 255L), (byte)(longValue >> 32 & 255L), (byte)(longValue >> 24 & 255L), (byte)(longValue >> 16 & 255L), (byte)(longValue >> 8 & 255L), (byte)(longValue & 255L)};
    }

    /**
     * Long.toHexString treats the value as unsigned, and zeros are prepended up to 16 digits, so
     * 255 gives "00000000000000ff".
     */
    public static String longToHexString(long longValue) {
        StringBuilder stringBuilder = new StringBuilder(Long.toHexString(longValue));

        while(stringBuilder.length() < 16) {
            stringBuilder.insert(0, "0");
        }

        return stringBuilder.toString();
    }
}
