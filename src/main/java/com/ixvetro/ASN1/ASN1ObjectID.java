/*
 * Holds an OBJECT IDENTIFIER both as its arcs and as its contents octets. The dotted-string and
 * parent-plus-arc constructors build the arcs and hand them to setArcs, which checks them and
 * encodes the contents. Reading from a stream takes the contents through the generic read and
 * rebuilds the arcs from them. toString gives the dotted form.
 */
package com.ixvetro.ASN1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ASN.1 OBJECT IDENTIFIER.
 */
public class ASN1ObjectID extends ASN1GenericPrimitive {

    private long[] arcs;

    /**
     * @param dotted the identifier in dotted form, as "2.5.29.19".
     */
    public ASN1ObjectID(String dotted) {
        super(6);
        StringTokenizer st = new StringTokenizer(dotted, ".");
        long[] a = new long[st.countTokens()];
        for (int i = 0; i < a.length; i++)
            a[i] = Long.parseLong(st.nextToken().trim());
        setArcs(a);
    }

    /**
     * An identifier under another.
     *
     * @param parent the identifier above.
     * @param arc the last arc.
     */
    public ASN1ObjectID(ASN1ObjectID parent, int arc) {
        super(6);
        long[] a = new long[parent.arcs.length + 1];
        System.arraycopy(parent.arcs, 0, a, 0, parent.arcs.length);
        a[a.length - 1] = arc;
        setArcs(a);
    }

    /**
     * Read an OBJECT IDENTIFIER from a stream.
     */
    public ASN1ObjectID(InputStream is) throws IOException {
        super(is);
    }

    private void setArcs(long[] a) {
        // The first two arcs share one subidentifier, 40*a0+a1, so a0 must be 0, 1 or 2, and below
        // 2, a1 must be at most 39; for example, 2.5 gives 85.
        if (a.length < 2 || a[0] > 2 || (a[0] < 2 && a[1] > 39))
            throw new IllegalArgumentException("Bad object identifier");
        arcs = a;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeArc(bos, a[0] * 40 + a[1]);
        for (int i = 2; i < a.length; i++)
            writeArc(bos, a[i]);
        contents = bos.toByteArray();
    }

    /**
     * Writes base-128, high group first: n counts the 7-bit groups above the lowest, each written
     * with the high bit set, and the last has it clear; for example, 840 gives n=1 and the octets
     * 0x86 then 0x48.
     */
    private static void writeArc(ByteArrayOutputStream bos, long v) {
        int n = 0;
        for (long t = v >>> 7; t != 0; t >>>= 7)
            n++;
        for (int i = n; i > 0; i--)
            bos.write((int)((v >>> (7 * i)) & 0x7f) | 0x80);
        bos.write((int)(v & 0x7f));
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        checkTag(6);
        // A last octet with the high bit set would leave an arc unfinished, so it is rejected.
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0)
            throw new ASN1FormatException("Bad OBJECT IDENTIFIER");
        Vector v = new Vector();
        long arc = 0;
        for (int i = 0; i < contents.length; i++) {
            arc = (arc << 7) | (contents[i] & 0x7f);
            if ((contents[i] & 0x80) == 0) {
                if (v.isEmpty()) {
                    // The first subidentifier splits into two arcs: below 80 it is a0*40+a1,
                    // otherwise a0 is 2 and the rest is a1, so 85 gives 2 and 5.
                    long first = arc < 80 ? arc / 40 : 2;
                    v.addElement(Long.valueOf(first));
                    arc -= first * 40;
                }
                v.addElement(Long.valueOf(arc));
                arc = 0;
            }
        }
        arcs = new long[v.size()];
        for (int i = 0; i < arcs.length; i++)
            arcs[i] = ((Long)v.elementAt(i)).longValue();
    }

    /**
     * The identifier in dotted form, as "1.3.6.1.5.5.7.48.1".
     */
    public String toStringCompact() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arcs.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(arcs[i]);
        }
        return sb.toString();
    }

    public String toString() {
        return toStringCompact();
    }
}
