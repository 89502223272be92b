package com.lanladex.loader2.copied;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.util.Random;

public class Util {

    private static final int BYTE_MASK = 255;
    private static final int DEFAULT_BUFFER_SIZE = 10000;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Reads the format written by toBytesUTF8: a 4-byte byte count, then that many UTF-8 bytes.
     */
    public static String toStringUTF8(ByteBuffer buffer) {
        try {
            int len = buffer.getInt();
            int limit = buffer.limit();
            // The limit is narrowed so the decoder stops at the string's end, then restored for
            // the fields that follow.
            buffer.limit(buffer.position() + len);
            String s = UTF8_CHARSET.newDecoder().decode(buffer).toString();
            buffer.limit(limit);
            return s;
        } catch (CharacterCodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void toBytesUTF8(String string, ByteBuffer buffer) {
        int pos = buffer.position();
        // Placeholder for the byte count, filled in once the encoded size is known.
        buffer.putInt(0);
        CoderResult res = UTF8_CHARSET.newEncoder().encode(CharBuffer.wrap(string), buffer, true);
        // Running out of room in buffer becomes an unchecked exception.
        if (res.isOverflow()) {
            try {
                res.throwException();
            } catch (CharacterCodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        // The count excludes the 4-byte prefix itself.
        buffer.putInt(pos, buffer.position() - pos - 4);

    }

    /**
     * Get the contents of an <code>InputStream</code> as a byte[].
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @return the requested byte array
     * @throws NullPointerException if the input is null
     * @throws IOException if an I/O error occurs
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    public static byte[] toByteArray(InputStream input, int sizeHint) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(sizeHint);
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output  the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Reads an array length stored as a variable length integer.
     * @param data
     * @return
     */
    public static int getArrayLen(ByteBuffer data) {
        return getFlex(data);
    }

    public static void putArrayLen(int len, ByteBuffer data) {
        putFlex(data, len);
    }

    public static byte toByte(ByteBuffer marshallData) {
        return marshallData.get();
    }

    public static void toBytes(boolean bool, ByteBuffer marshallData) {
        byte b = (byte) (bool ? 1 : 0);
        marshallData.put(b);
    }

    public static boolean toBoolean(ByteBuffer marshallData) {
        byte b = marshallData.get();
        // With assertions off, any byte other than 1 reads as false.
        assert b == 1 || b == 0 : b;
        if (b == 1) {
            return true;
        }
        return false;
    }

    public static String toString(ByteBuffer marshallData) {
        int len = marshallData.getInt();
        // -1 is the null marker written by toBytes(String).
        if (len == -1) {
            return null;
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = marshallData.getChar();
        }
        return new String(chars);
    }

    /**
     * Convert a string to bytes and store it in marshallData
     * @param s
     * @param marshallData
     */
    public static void toBytes(String s, ByteBuffer marshallData) {
        if (s != null) {
            // testBuffer is sized from getEncodedLength, so the assertions check that size and a
            // round trip through toString.
            ByteBuffer testBuffer = ByteBuffer.allocate(Util.getEncodedLength(s));
            //Convert java bytemodified utf8 to utf16
            char[] chars = s.toCharArray();
            marshallData.putInt(chars.length);
            testBuffer.putInt(chars.length);
            for (int i = 0; i < chars.length; i++) {
                marshallData.putChar(chars[i]);
                testBuffer.putChar(chars[i]);
            }
            assert testBuffer.remaining() == 0;
            testBuffer.flip();
            assert toString(testBuffer).equals(s) : "Converter failed with " + s;
        } else {
            // null is written as length -1 with no characters.
            marshallData.putInt(-1);
        }
    }

    /**
     * Make sure that counting the bytes matches the actual bytes produced
     */
    public static int getEncodedLength(String s) {
        // Must match toBytes(String): a 4-byte length, then 2 bytes per UTF-16 char. "ab" takes 8
        // bytes; null takes 4.
        return 4 + (s == null ? 0 : s.length() * 2); //2 Byte per character
    }

    /**
     * Reads a big endian integer of len bytes; the first byte is signed.
     * @param data
     * @param len number of bytes to read
     * @return
     */
    public static int toInt(ByteBuffer data, int len) {
        int res = 0;
        for (int i = 0; i < len; i++) {
            int b = data.get();
            // Only the first byte stays signed, so the result is sign-extended. Later bytes are
            // made unsigned so they don't spread sign bits. Bytes FF FE with len 2 give -2.
            if (b < 0 && i != 0) {
                b += 256;
            }

            res = (res << 8) | b;
        }
        return res;
    }

    /**
     * Converts an int to 4 bytes in big endian order.
     * @param x
     * @return
     */
    public static byte[] toBytes(int x) {
        return toBytes(x, 4);
    }

    public static byte[] toBytes(int x, int len) {
        byte[] bytes = new byte[len];
        toBytes(x, bytes, 0, len);
        return bytes;
    }

    public static void toBytes(int x, byte[] target, int offset, int len) {
        // The lowest byte goes last, and bits beyond len bytes are dropped. -2 with len 2 becomes
        // FF FE.
        for (int i = offset + len - 1; i >= offset; i--) {
            target[i] = (byte) (x & BYTE_MASK);
            x >>= 8;
        }
    }

    /**
     * Reads a big endian integer; the first byte is signed.
     * @param bytes source array
     * @param offset index of the first byte
     * @param len number of bytes to read
     * @return
     */
    public static int toInt(byte[] bytes, int offset, int len) {
        int res = 0;
        for (int i = offset; i < len + offset; i++) {
            int b = bytes[i];
            // Same rule as toInt(ByteBuffer, int).
            if (b < 0 && i != offset) {
                b += 256;
            }

            res = (res << 8) | b;
        }
        return res;
    }

    /**
     * Put a variable length integer into data.
     * @param data
     * @param len
     */
    public static void putFlex(ByteBuffer data, int len) {
        // A negative byte ends the number. The first byte holds 6 value bits plus the sign flag
        // 0x40, and each later byte holds 7 bits. Negative values are stored as -value-1. Values
        // -64 to 63 take one byte; 100 becomes 0x24, 0xFE.
        byte b;
        if (len >= 0) {
            b = (byte) (len & 0x3f);
        } else {
            len = -len - 1;
            b = (byte) ((len & 0x3f) | (0x40));
        }
        len >>= 6;

        if (len > 0) {
            data.put(b);
            while (len > 0x7f) {
                b = (byte) (len & 0x7f);
                len >>= 7;
                data.put(b);
            }
            // The last byte is stored as -x-1 so it reads as negative; 0 becomes -1.
            data.put((byte) (-len - 1));
        } else {
            data.put((byte) (-b - 1));
        }
    }

    public static int getFlex(ByteBuffer data) {
        byte first = data.get();
        // A negative first byte means a one-byte number.
        if (first < 0) {
            first = (byte) (-first - 1);
            // Clears the sign flag and undoes the -value-1 form.
            return (first & 0x40) == 0 ? first : -(first ^ 0x40) - 1;
        }
        byte b = (byte) (first & 0xbf);
        int res;
        if (b < 0) {
            res = -b - 1;
        } else {
            res = b;
            int shift = 6;
            // Non-negative bytes continue the number, each adding 7 higher bits.
            for (b = data.get(); b >= 0; b = data.get()) {
                res |= b << shift;
                shift += shift == 0 ? 6 : 7;
            }
            // The terminating byte holds the highest bits in -x-1 form. For 0x24, 0xFE this gives
            // 36 + (1 << 6) = 100.
            res += -(b + 1) << shift;
        }
        // negative values were stored as -value - 1
        return (first & 0x40) == 0 ? res : -res - 1;
    }

    /**
     * Conversion of a single byte
     * @param b
     * @param data
     */
    public static void toBytes(byte b, ByteBuffer data) {
        data.put(b);
    }

    /**
     * Conversion of a 16-bit signed integer to 2 bytes in network byte order
     * @param val
     * @param data
     */
    public static void toBytes(short val, ByteBuffer data) {
        data.putShort(val);
    }

    /**
     * Create a 16-bit signed integer from 2 bytes in network byte order
     * @param data
     * @return
     */
    public static short toShort(ByteBuffer data) {
        return data.getShort();
    }

    /**
     * Create a 32-bit signed integer from 4 bytes in network byte order
     * @param data
     * @return
     */
    public static int toInt(ByteBuffer data) {
        return data.getInt();
    }

    /**
     * Conversion of a 32-bit signed integer to 4 bytes in network byte order
     * @param value
     * @param data
     */
    public static void toBytes(int value, ByteBuffer data) {
        data.putInt(value);
    }

    public static void writeFully(SocketChannel channel, ByteBuffer header) throws IOException {
        while (header.hasRemaining()) {
            // A single write may take only part of the buffer.
            int written = channel.write(header);
            if (written == -1) {
                throw new IOException();
            }
        }
    }

    /**
     * Create bytes from hex-encoded text.
     * @param s
     * @return
     */
    public static byte[] fromHexString(String s) {
        // A trailing odd character is ignored.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            char ch1 = s.charAt(2 * i);
            char ch2 = s.charAt(2 * i + 1);
            data[i] = (byte) (Character.digit(ch1, 16) * 16 + Character.digit(ch2, 16));
        }
        return data;
    }

    /**
     * Hex encode at most limit bytes of a byte[].
     * @param key
     * @return
     */
    public static String toHexStringLimited(byte[] key, int limit) {
        if (key == null) {
            return "null";
        }
        limit = Math.min(limit, key.length);
        char[] name = new char[2 * limit];
        for (int i = 0; i < limit; i++) {
            int b = key[i];
            int data = b >> 4;
            // b >> 4 keeps the sign, so a negative byte gives -8..-1 here, and adding 16 maps that
            // to 8..15. Byte 0xAB gives "AB".
            if (data >> 4 < 0) {
                data += 16;
            }
            char c1 = (char) data;
            if (c1 > 9) {
                c1 += 'A' - 10;
            } else {
                c1 += '0';
            }
            name[2 * i] = c1;
            char c2 = (char) (b & 0xF);
            if (c2 > 9) {
                c2 += 'A' - 10;
            } else {
                c2 += '0';
            }
            name[2 * i + 1] = c2;
        }
        return new String(name);
    }

    public static <T> T[] shuffle(T[] addresses) {
        T[] shuffled = addresses.clone();
        Random rand = new Random();
        for (int i = 0; i < shuffled.length; i++) {
            // pos is drawn from i to the end, so each slot is filled from the elements not yet
            // placed. The input array itself is left unchanged.
            int pos = i + rand.nextInt(shuffled.length - i);
            T tmp = shuffled[i];
            shuffled[i] = shuffled[pos];
            shuffled[pos] = tmp;
        }
        return shuffled;
    }
}
