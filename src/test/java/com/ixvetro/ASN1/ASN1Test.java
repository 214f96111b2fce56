/*
 * Tests of the DER layer. Each test builds ASN.1 objects and encodes them through der, which also
 * asserts that length() matches the bytes written. It then reads the bytes back through
 * constructed input streams and checks tags, values and where reading stops. Covered are long
 * length forms, stopping at an element's end, byte-exact rewriting of parsed sequences, explicit
 * and implicit context tags, the UTCTime year pivot, and terminate refusing unread content.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

/**
 * The DER rules everything else rests on.
 */
public class ASN1Test {

    static byte[] der(ASN1Object o) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        o.output(out);
        // Every encoding made by these tests also checks that length() predicts exactly what
        // output writes.
        assertEquals("length() is the whole encoding", out.size(), o.length());
        return out.toByteArray();
    }

    static InputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    @Test
    public void longLengthsAreWrittenAndReadBack() throws IOException {
        for (int n : new int[] { 127, 128, 255, 256, 70000 }) {
            byte[] der = der(new ASN1OctetString(new byte[n]));
            // Expected length octets: 127 fits the one-octet short form; 128 and 255 need one
            // extra octet; 256 needs two; 70000 needs three.
            int lengthOctets = n < 128 ? 1 : n < 256 ? 2 : n < 65536 ? 3 : 4;
            assertEquals(1 + lengthOctets + n, der.length);
            // In the long form the first length octet has its high bit set and counts the octets
            // that follow, e.g. 0x82 for 256.
            if (n >= 128)
                assertEquals(0x80 | (lengthOctets - 1), der[1] & 0xff);
            assertEquals(n, ASN1OctetString.inputValue(in(der)).length);
        }
    }

    @Test
    public void readingStopsAtTheEndOfTheElement() throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(BigInteger.valueOf(-129)));
        seq.addElement(new ASN1ObjectID("1.2.840.113549.1.1.11"));
        byte[] der = der(seq);
        byte[] withTrailer = new byte[der.length + 1];
        System.arraycopy(der, 0, withTrailer, 0, der.length);
        // One byte past the element shows whether reading the sequence consumes more than its
        // declared length.
        withTrailer[der.length] = 0x42;
        InputStream is = in(withTrailer);
        ASN1ConstructedInputStream c = new ASN1SequenceInputStream(is);
        assertEquals(BigInteger.valueOf(-129), ASN1Integer.inputValue(c));
        assertEquals("1.2.840.113549.1.1.11", new ASN1ObjectID(c).toStringCompact());
        // After the last element the current tag reads -1, and terminate leaves the trailing 0x42
        // as the next byte of the underlying stream.
        assertEquals(-1, c.getCurrentTag());
        c.terminate();
        assertEquals(0x42, is.read());
    }

    @Test
    public void aSequenceReadFromAStreamIsWrittenBackByteForByte() throws IOException {
        // A non-minimal INTEGER (00 01) that a rebuilt encoding would not keep.
        byte[] der = { 0x30, 0x07, 0x02, 0x02, 0x00, 0x01, 0x01, 0x01, (byte)0xff };
        // The parsed sequence keeps the bytes it was read from, so the INTEGER is not rebuilt as
        // 02 01 01.
        ASN1Sequence seq = new ASN1Sequence(in(der));
        assertArrayEquals(der, der(seq));
        assertEquals(2, seq.elements().size());
        assertTrue(((ASN1Boolean)seq.elements().elementAt(1)).getValue());
    }

    @Test
    public void explicitAndImplicitContextTags() throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1GenericConstructed(new ASN1Integer(2L), 0));
        seq.addElement(ASN1Utils.addImplicitTag(new ASN1BitString(new byte[] { 5 }), 1));
        seq.addElement(new ASN1GenericPrimitive(new ASN1Null(), 2));
        ASN1Sequence inner = new ASN1Sequence();
        inner.addElement(new ASN1Integer(7L));
        seq.addElement(ASN1Utils.addImplicitTag(inner, 3));
        // Offsets follow from the element sizes. The header takes bytes 0-1, [0] EXPLICIT INTEGER
        // 2 takes five (a0 03 02 01 02), the BIT STRING four (81 02 00 05, with its unused-bits
        // octet), and NULL two. That puts the tags at 2, 7, 11 and 13.
        byte[] der = der(seq);
        assertEquals(0xa0, der[2] & 0xff);          // [0] EXPLICIT, constructed
        assertEquals(0x81, der[7] & 0xff);          // [1] IMPLICIT BIT STRING, primitive
        assertEquals(0x82, der[11] & 0xff);         // [2] IMPLICIT NULL
        assertEquals(0xa3, der[13] & 0xff);         // [3] IMPLICIT SEQUENCE keeps the constructed bit

        ASN1ConstructedInputStream c = new ASN1SequenceInputStream(in(der));
        assertEquals(0, c.getCurrentTag());
        ASN1ConstructedInputStream v = new ASN1ConstructedInputStream(c, 0);
        assertEquals(2, ASN1Integer.inputValue(v).intValue());
        v.terminate();
        assertEquals(1, c.getCurrentTag());
        // Setting the current tag to the universal one (3 BIT STRING, 5 NULL, 16 SEQUENCE) lets
        // the ordinary readers accept each implicitly tagged element.
        c.setCurrentTag(3);
        assertArrayEquals(new byte[] { 5 }, ASN1BitString.inputValue(c));
        c.setCurrentTag(5);
        new ASN1Null(c);
        c.setCurrentTag(16);
        ASN1ConstructedInputStream s = new ASN1SequenceInputStream(c);
        assertEquals(7, ASN1Integer.inputValue(s).intValue());
        s.terminate();
        c.terminate();
    }

    @Test
    public void aWrongContextTagIsRefused() throws IOException {
        byte[] der = der(new ASN1GenericConstructed(new ASN1Integer(1L), 1));
        // Both a [0] reader and a SEQUENCE reader must reject a [1] element at once, before
        // reading its content.
        try {
            new ASN1ConstructedInputStream(in(der), 0);
            fail("[1] read as [0]");
        } catch (ASN1FormatException expected) {
        }
        try {
            new ASN1SequenceInputStream(in(der));
            fail("[1] read as SEQUENCE");
        } catch (ASN1FormatException expected) {
        }
    }

    @Test
    public void withTagReadsEnumeratedAsInteger() throws IOException {
        byte[] der = der(new ASN1GenericPrimitive(new ASN1Integer(6L), 10, 0));
        assertArrayEquals(new byte[] { 0x0a, 0x01, 0x06 }, der);
        // The value is written under tag 10 (0x0a), and withTag(2) reinterprets the same content
        // octets as an INTEGER.
        ASN1Integer i = (ASN1Integer)new ASN1GenericPrimitive(in(der)).withTag(2);
        assertEquals(6, i.intValue());
    }

    /** Reads a UTCTime (tag 23) of 13 characters. */
    static Date utcTime(String text) throws IOException {
        // The octal escapes give tag 23 (UTCTime) and length 13, so text must be exactly 13 ASCII
        // characters.
        return ASN1Date.inputValue(in(("\027\015" + text).getBytes("US-ASCII")));
    }

    @Test
    public void utcTimeYearsPivotAt1950() throws IOException {
        // UTCTime years up to 49 are in the 2000s, from 50 in the 1900s.
        assertEquals(new Date(2524607999000L), utcTime("491231235959Z"));   // 2049-12-31T23:59:59Z
        assertEquals(new Date(-631152000000L), utcTime("500101000000Z"));   // 1950-01-01T00:00:00Z
    }

    @Test
    public void terminateRefusesLeftOverContent() throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(new ASN1Integer(1L));
        seq.addElement(new ASN1Integer(2L));
        ASN1ConstructedInputStream c = new ASN1SequenceInputStream(in(der(seq)));
        ASN1Integer.inputValue(c);
        // Only the first of two integers was read, so content remains and terminate must throw.
        assertTrue(c.hasMoreData());
        try {
            c.terminate();
            fail("left-over content accepted");
        } catch (ASN1FormatException expected) {
        }
    }
}
