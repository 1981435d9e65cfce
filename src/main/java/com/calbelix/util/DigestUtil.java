/*
 * Turns strings, files and mapped file contents into lowercase hexadecimal message digests. It
 * uses MD5 by default, SHA-1 in sha1, and any named algorithm in hashString. Each public method
 * asks MessageDigest for an algorithm by name, feeds it bytes, then converts the raw digest to
 * hex. Every byte-to-hex routine pads each byte to two digits except md5File, which goes through
 * BigInteger. On failure, md5, hashString and md5Mapped return an empty string and md5FileQuiet
 * returns null, while md5File declares and rethrows its checked exceptions.
 */
package com.calbelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Digests string or file for md5
 */
public class DigestUtil {

    /**
     * Log tag used by hashString for both the computed result and the failure message.
     */
    public static final String DIGEST_TAG = "Message Digest";
    /**
     * Lookup table indexed by a 4-bit value 0..15, so each nibble maps straight to its lowercase
     * hex character.
     */
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 设定md5密码的方式
     *
     * @param pass 密码
     * @return md5后的字符串密码
     */
    public static String md5(String pass) {
        return hashString(pass, "MD5");
    }

    /**
     * Calculate the hash of the given string
     *
     * @param message the string include characters that will be hashed
     * @param algorithm the hash algorithm, such as MD5
     * @return the hash string
     */
    public static String hashString(String message, String algorithm) {
        // Only NoSuchAlgorithmException is caught; a null message throws NullPointerException from
        // getBytes.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();

            // getBytes() uses the platform default charset, so the same non-ASCII text can hash
            // differently where the defaults differ.
            digest.update(message.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255: byte -1 becomes 255 and
                // prints "ff" instead of "ffffffff".
                String hex = Integer.toHexString(0xFF & hash[i]);
                // Single-digit values are zero-padded, so 0x0A prints as "a" and becomes "0a".
                // This keeps every byte at two characters and an MD5 result at 32.
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            Logger.info(DIGEST_TAG, "md5 version is " + hexString.toString());
            return hexString + "";
        } catch (NoSuchAlgorithmException exception) {
            Logger.error(DIGEST_TAG, exception.getMessage());
        }
        // Reached only after the algorithm lookup failed.
        return "";
    }

    /**
     * Calculate the md5 hash of the file which content will be hashed
     * @param file
     * @return the digest as a hex string built by {@link BigInteger#toString(int)},
     * so leading zeros are dropped.
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String md5File(File file ) throws NoSuchAlgorithmException, IOException {

        // Directories and missing paths give null before any digest work starts.
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in =null;
        byte buffer[] = new byte[1024];
        int len;

        // Obtained before the stream is opened, so an unknown algorithm leaves no file handle
        // open.
        digest = MessageDigest.getInstance("MD5");

        in = new FileInputStream(file);
        try {
            // read may return fewer than 1024 bytes, so only len bytes go to the digest; -1 marks
            // the end of the file.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            // The stream is closed even when a read throws, and that exception still reaches the
            // caller.
            in.close();
        }

        // Signum 1 makes the 16 bytes a non-negative number. A digest starting 0x0A prints as "a…"
        // with 31 characters, while md5FileQuiet keeps all 32.
        BigInteger bigInt = new BigInteger(1,digest.digest());
        return bigInt.toString(16);
    }
    /**
     * Calculate the md5 hash of the file, returning null on failure
     *
     * @param file
     */
    public static String md5FileQuiet(File file) {

        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;

        // Any exception, such as an unknown algorithm or a read error, prints its stack trace and
        // returns null, so digest is read only after this block succeeds.
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);

            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Makes sure the stream is closed when the loop throws; a failed open leaves it null
            // and it is skipped. Close failures here are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Goes through toHexString, so leading zeros are kept, unlike in md5File.
        return toHexString(digest.digest());
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input gives null here, while bytesToHex returns "" for an empty array.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                // Appends the int 0, which prints as the character '0' and pads values below 16.
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * Hashes the default-charset bytes of str with SHA-1 and hex-encodes the 20-byte result into
     * 40 characters.
     */
    public static String sha1(String str) {
        byte[] digestData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(str.getBytes());
            digestData = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return bytesToHex(digestData);
    }

    /**
     * Builds the result by repeated concatenation, two characters per byte, in input order.
     */
    public static String bytesToHex(byte[] bytes) {
        String returnStr = "";
        String temp;
        for (int i = 0; i < bytes.length; i++) {
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                returnStr += "0" + temp;
            } else {
                returnStr += temp;
            }
        }
        return returnStr;
    }

    /**
     * Maps the whole file read-only and hashes it through md5Buffer; a failure to open or map
     * returns "".
     */
    public static String md5Mapped( final File f )
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream( f );
            FileChannel ch = fis.getChannel();
            // Maps from offset 0 for f.length() bytes, so the file length at this moment bounds
            // the hashed content.
            MappedByteBuffer byteBuffer = ch.map( FileChannel.MapMode.READ_ONLY, 0, f.length() );
            return md5Buffer( byteBuffer );
        }
        catch ( FileNotFoundException e )
        {

        }
        catch ( IOException e )
        {

        }
        finally
        {
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch ( IOException e )
                {

                }
            }
        }
        return "";
    }

    /**
     * Gives the same hex text as hashString with "MD5", built from a fixed char array through
     * HEX_DIGITS.
     */
    private static String md5Hex( final String message )
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance( "MD5" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
            return "";
        }
        md.update( message.getBytes() );
        byte[] hash = md.digest();

        char[] result = new char[ hash.length * 2 ];
        int c = 0;
        for ( byte b : hash )
        {
            // The byte is sign-extended to int before >>> 4, and & 0x0f keeps only the high
            // nibble. For byte 0xAB the shift gives 0x0FFFFFFA, masked to 0xA and written as 'a';
            // then 0xB is written as 'b'.
            result[ c++ ] = HEX_DIGITS[ ( b >>> 4 ) & 0x0f ];
            result[ c++ ] = HEX_DIGITS[ b & 0x0f ];
        }

        return new String( result );
    }

    /**
     * Forces msg to exactly len characters. Longer input keeps its last len characters ("abcdef"
     * with 4 gives "cdef"), and shorter input is right-padded ("ab" with 4 and '0' gives "ab00").
     */
    private static String fixLength( final String msg, final int len, final char paddingChar )
    {
        int oriLen = msg.length();
        if ( oriLen > len )
        {
            return msg.substring( oriLen - len, oriLen );
        }
        else if ( oriLen < len )
        {
            return msg + DigestUtil.repeat( len - oriLen, paddingChar );
        }

        return msg;
    }

    private static String repeat( final int count, final char with )
    {
        // Zero or negative counts give an empty string instead of reaching new char[count], which
        // throws for negative sizes.
        if ( count <= 0 ) return "";

        char[] buff = new char[ count ];
        Arrays.fill( buff, with );

        return new String( buff );
    }

    /**
     * update consumes the buffer from its position to its limit. MD5 yields 16 bytes, so the loop
     * runs 16 times and fills exactly 32 chars; if MD5 is unavailable the result stays "".
     */
    private static String md5Buffer( ByteBuffer buffer )
    {
        String digest = "";

        try
        {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( buffer );
            byte[] bytes = md5.digest();
            char[] chars = new char[ 32 ];
            int ndx = 0;
            for ( int i = 0; i < 16; ++i )
            {
                int b = bytes[ i ];
                chars[ ndx++ ] = HEX_DIGITS[ ( b >>> 4 ) & 0x0f ];
                chars[ ndx++ ] = HEX_DIGITS[ b & 0x0f ];
            }

            digest = new String( chars );

        }
        catch ( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }

        return digest;
    }
}
