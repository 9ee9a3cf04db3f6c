/*
 * Static helpers: null-tolerant emptiness and equality checks, byte array joining, blocking socket
 * reads and writes, and stream copying. They also cover SHA-256, AES-256-CFB with the IV placed
 * before the ciphertext, MessagePack date encoding, and the device's non-loopback addresses.
 * Digest and cipher failures come back as null instead of exceptions, so callers must check for
 * null.
 */
package com.brilefen.utils;

import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IoUtils {

    /**
     * The AES block size in bytes, and so the length of the IV that aes256cfbEncrypt prepends and
     * aes256cfbDecrypt strips.
     */
    private static final int IvLength = 16;

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean equals(String a, String b) {
        // Two nulls count as equal; a null against any string counts as unequal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean compare(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // Copies a into an array long enough for both, then places b after it: [1,2] and [3] give
        // [1,2,3]. Neither input may be null.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String createUuidStr() {
        return UUID.randomUUID().toString();
    }

    public static String joinString(String separator, Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // The separator goes only between items, so one item gives itself and an empty
            // collection gives an empty string.
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Reads exactly size bytes. Returns null when the other end closes first.
     */
    public static byte[] recvall(Socket socket, int size) throws IOException {
        InputStream input = socket.getInputStream();
        byte[] buffer = new byte[size];
        int got = 0;
        while (got < size) {
            // A single read may return fewer bytes than asked for, so the loop continues until
            // size bytes arrive; 8 bytes may come as 5 and then 3.
            int n = input.read(buffer, got, size - got);
            // An end of stream before size bytes throws away the partial data and reports null.
            if (n < 0)
                return null;
            got += n;
        }
        return buffer;
    }

    public static void sendall(Socket socket, byte[] data) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(data);
        output.flush();
    }

    /**
     * Closes a socket or stream, if there is one, and ignores a failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies until the end of input and returns the number of bytes copied.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int n;
        while ((n = input.read(buffer)) >= 0) {
            output.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Returns null when SHA-256 is missing on this platform.
     */
    public static byte[] sha256Digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The key is the SHA-256 of password and salt. A random IV goes before the ciphertext. Returns
     * null when the cipher fails.
     */
    public static byte[] aes256cfbEncrypt(String password, String salt, byte[] content) {
        byte[] iv = new byte[IvLength];
        // A fresh random IV on each call makes the same password, salt and content encrypt
        // differently every time.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = aes256cfb(Cipher.ENCRYPT_MODE, password, salt, iv, content);
        // The output is the 16 IV bytes followed by the ciphertext, which CFB with no padding
        // keeps at the content's length, so 10 bytes in give 26 out.
        return encrypted == null ? null : concat(iv, encrypted);
    }

    /**
     * Reverses aes256cfbEncrypt(). Returns null when the data is too short or the cipher fails.
     */
    public static byte[] aes256cfbDecrypt(String password, String salt, byte[] data) {
        // Fewer than 16 bytes cannot hold the IV; exactly 16 bytes decrypt to an empty array.
        if (data == null || data.length < IvLength)
            return null;
        return aes256cfb(Cipher.DECRYPT_MODE, password, salt, Arrays.copyOf(data, IvLength),
                Arrays.copyOfRange(data, IvLength, data.length));
    }

    private static byte[] aes256cfb(int mode, String password, String salt, byte[] iv, byte[] content) {
        // Password and salt are joined before hashing, so the 32-byte digest serves directly as an
        // AES-256 key.
        byte[] key = sha256Digest((password + salt).getBytes(StandardCharsets.UTF_8));
        if (key == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // CFB without padding has nothing to verify, so a wrong password yields wrong bytes
            // instead of null.
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A date travels as its milliseconds since the epoch.
     */
    public static void packDate(MessagePacker packer, Date date) throws IOException {
        // Uses packLong of getTime, so dates before 1970 travel as negative numbers.
        packer.packLong(date.getTime());
    }

    public static Date unpackDate(MessageUnpacker unpacker) throws IOException {
        return new Date(unpacker.unpackLong());
    }

    /**
     * The addresses of this device, loopback left out.
     */
    public static Set<String> getMyIPs() throws SocketException {
        // The TreeSet keeps the addresses sorted and removes duplicates across interfaces.
        Set<String> ips = new TreeSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress())
                    ips.add(address.getHostAddress());
            }
        }
        return ips;
    }
}
