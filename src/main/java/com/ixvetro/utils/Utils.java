package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1Object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

/**
 * Small helpers: encodings of ASN.1 objects, dates as text, byte arrays.
 */
public class Utils {

    private static final String SHORT_DATE = "yyyyMMddHHmmss";
    private static final String LONG_DATE = "yyyyMMddHHmmssSSS";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utils() {}

    /**
     * Returns the DER encoding of an object.
     *
     * @param obj the object, or null
     * @return its encoding, or null for null
     * @exception StreamableOutputException the object cannot be encoded
     */
    public static byte[] toBytes(ASN1Object obj) {
        if (obj == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            obj.output(out);
        } catch (IOException e) {
            throw new StreamableOutputException(e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end.
     *
     * @param in the stream, or null
     * @return the bytes read, or null for a null stream
     * @exception IOException error reading the stream
     */
    public static byte[] toBytes(InputStream in) throws IOException {
        if (in == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Returns a stream reading the DER encoding of an object.
     *
     * @param obj the object
     * @return a stream over its encoding
     * @exception StreamableOutputException the object cannot be encoded
     */
    public static InputStream toStream(ASN1Object obj) {
        return new UnsyncByteArrayInputStream(toBytes(obj));
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /**
     * Formats a date as digits, in UTC: <code>yyyyMMddHHmmss</code>
     * (14 characters, whole seconds) when <code>seconds</code> is true,
     * <code>yyyyMMddHHmmssSSS</code> (17 characters, milliseconds kept)
     * when it is false.  Either form sorts as text in date order and is
     * read back by <code>parseDate</code>.
     *
     * @param d the date, or null
     * @param seconds true for the 14-character form
     * @return the text, or null for a null date
     */
    public static String formatDate(Date d, boolean seconds) {
        if (d == null)
            return null;
        return dateFormat(seconds ? SHORT_DATE : LONG_DATE).format(d);
    }

    /**
     * Reads a date written by <code>formatDate</code>, in either form.
     *
     * @param s the text, or null
     * @return the date, or null for null text
     * @exception InvalidFormatException the text is not such a date
     */
    public static Date parseDate(String s) {
        if (s == null)
            return null;
        String t = s.trim();
        String pattern;
        if (t.length() == SHORT_DATE.length())
            pattern = SHORT_DATE;
        else if (t.length() == LONG_DATE.length())
            pattern = LONG_DATE;
        else
            throw new InvalidFormatException("Not a date: " + s);
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) < '0' || t.charAt(i) > '9')
                throw new InvalidFormatException("Not a date: " + s);
        }
        ParsePosition pos = new ParsePosition(0);
        Date d = dateFormat(pattern).parse(t, pos);
        if (d == null || pos.getIndex() != t.length())
            throw new InvalidFormatException("Not a date: " + s);
        return d;
    }

    /**
     * Returns the date a number of days (of 24 hours) after another.
     *
     * @param d the start date
     * @param days the number of days, may be negative
     * @return the new date
     */
    public static Date daysFrom(Date d, int days) {
        return new Date(d.getTime() + days * 86400000L);
    }

    /**
     * Compares two byte arrays; two nulls are equal.
     *
     * @param a one array
     * @param b the other
     * @return true if both hold the same bytes
     */
    public static boolean areEqual(byte[] a, byte[] b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    /**
     * Writes bytes as lower-case hexadecimal, two digits a byte.
     *
     * @param b the bytes
     * @return the text ("null" for null)
     */
    public static String toHexString(byte[] b) {
        if (b == null)
            return "null";
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX[(b[i] >> 4) & 0xf]);
            sb.append(HEX[b[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Makes a string of bytes, one character (0 to 255) a byte, for use
     * as a Hashtable key: distinct arrays give distinct strings.
     *
     * @param b the bytes
     * @return the string
     */
    public static String bytesToUnicode(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++)
            sb.append((char) (b[i] & 0xff));
        return sb.toString();
    }

    /**
     * Encodes bytes as Base64 text, on one line.
     *
     * @param b the bytes, or null
     * @return the text, or null for null
     */
    public static String toBase64(byte[] b) {
        if (b == null)
            return null;
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the
     * Base64 alphabet are ignored.
     *
     * @param s the text, or null
     * @return the bytes, or null for null
     * @exception IllegalArgumentException the text is not Base64
     */
    public static byte[] fromBase64(String s) {
        if (s == null)
            return null;
        return Base64.getMimeDecoder().decode(s);
    }
}
