package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * ASN.1 SET OF.  As DER asks, the elements are written sorted by their
 * encodings.
 */
public class ASN1Set extends ASN1Sequence {

    /**
     * A set of the elements given.
     *
     * @param v Vector of ASN1Object.
     */
    public ASN1Set(Vector v) {
        super(0x31, v);
    }

    /**
     * Read a whole SET from a stream.
     */
    public ASN1Set(InputStream is) throws IOException {
        super(0x31, null);
        input(is);
    }

    /**
     * The elements in DER order.
     */
    public Vector elements() {
        Vector v = super.elements();
        return encoding != null ? v : outputOrder();
    }

    /**
     * The elements sorted by their encodings.
     */
    protected Vector outputOrder() {
        int n = elements.size();
        byte[][] enc = new byte[n][];
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++) {
            ASN1Object o = (ASN1Object)elements.elementAt(i);
            byte[] b = Utils.toBytes(o);
            int j = v.size();
            while (j > 0 && compare(enc[j - 1], b) > 0) {
                enc[j] = enc[j - 1];
                j--;
            }
            enc[j] = b;
            v.insertElementAt(o, j);
        }
        return v;
    }

    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0)
                return d;
        }
        return a.length - b.length;
    }
}
