package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represent the key usage extension, which restricts the
 * purposes of the certified key.<BR>
 * <pre>
 * KeyUsage ::= BIT STRING {
 *     digitalSignature (0), nonRepudiation (1), keyEncipherment (2),
 *     dataEncipherment (3), keyAgreement (4), keyCertSign (5),
 *     cRLSign (6), encipherOnly (7), decipherOnly (8) }
 * </pre>
 * Bit 0 is the high bit of the first byte.
 */
public class KeyUsageExtension extends X509Extension {

    /**
     * The extension type ID
     */
    private final static ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;

    /**
     * The names of the bits, indexed by bit number
     */
    private final static String[] NAMES = {
        "digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign",
        "cRLSign", "encipherOnly", "decipherOnly"
    };

    /**
     * The bits, bit 0 being the high bit of the first byte
     */
    private byte[] flags = null;


    /******************************** CONSTRUCTORS ******************************/

    /**
     * Constructor with the numbers of the bits to set.
     *
     * @param bits The numbers of the bits set, for example 5 for
     *   keyCertSign and 6 for cRLSign
     * @param critical A flag to indicate if the extension
     *   is critical of not.
     */
    public KeyUsageExtension(int[] bits, boolean critical) {
        super(TYPE, critical);
        int max = -1;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i] > max)
                max = bits[i];
        }
        flags = (max < 0) ? new byte[0] : new byte[max / 8 + 1];
        for (int i = 0; i < bits.length; i++)
            flags[bits[i] / 8] |= (byte) (0x80 >> (bits[i] % 8));
        setValue(toByteArray());
    }


    /**
     * Constructor for reconstituting an X509Extension object
     * that has been previously encoded. 
     *
     * @param source The input stream from which to decode the object
     */
    public KeyUsageExtension(InputStream source) throws IOException {
        super(source);
    }


    /********************************* METHODS **********************************/

    /**
     * Returns whether the given bit is set.
     *
     * @param bit The bit number, for example 5 for keyCertSign
     */
    public boolean hasUsageFlag(int bit) {
        if (!isDecoded)
            decodeValue();
        if (bit < 0 || bit / 8 >= flags.length)
            return false;
        return (flags[bit / 8] & (0x80 >> (bit % 8))) != 0;
    }


    /**
     * Provide the ASN1 encoding of the extension: a DER BIT STRING, without
     * trailing zero bits.
     *
     * @return The value in ASN1 encoded format
     */
    private byte[] toByteArray() {
        // the highest bit set gives the length and the unused bits
        int last = -1;
        for (int i = flags.length * 8 - 1; i >= 0; i--) {
            if ((flags[i / 8] & (0x80 >> (i % 8))) != 0) {
                last = i;
                break;
            }
        }
        byte[] bytes = (last < 0) ? new byte[0] : new byte[last / 8 + 1];
        System.arraycopy(flags, 0, bytes, 0, bytes.length);
        int unused = (last < 0) ? 0 : 7 - (last % 8);

        byte[] rc = Utils.toBytes(new ASN1BitString(bytes, unused));
        isDecoded = true;
        return rc;
    }


    /**
     * Decodes the value from already ASN1 encoded data.
     *
     * @exception IllegalStateException if the data could not be parsed
     */
    private void decodeValue() {
        try {
            ASN1BitString bs = new ASN1BitString(
                new UnsyncByteArrayInputStream(getValue()));
            byte[] bytes = bs.getValue();
            // clear the unused bits
            if (bytes.length > 0 && bs.getUnusedBits() > 0)
                bytes[bytes.length - 1] &= (byte) (0xff << bs.getUnusedBits());
            flags = bytes;
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
        isDecoded = true;
    }


    /**
     * Provide a printable form of the extension.
     */
    public String toString() {
        if (!isDecoded) decodeValue();
        StringBuffer buffer = 
            new StringBuffer("keyUsageExtension {oid = ")
	    .append(TYPE.toStringCompact())
	    .append(", critical = ")
	    .append(getCritical())
	    .append(", value = ");
        boolean first = true;
        for (int i = 0; i < flags.length * 8; i++) {
            if (hasUsageFlag(i)) {
                if (!first)
                    buffer.append(" ");
                buffer.append(i < NAMES.length ? NAMES[i] : Integer.toString(i));
                first = false;
            }
        }
        return buffer.append("}").toString();
    }
}
