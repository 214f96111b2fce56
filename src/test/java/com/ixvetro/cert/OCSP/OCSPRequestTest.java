/*
 * Checks that OCSPRequest encodes and decodes itself in three stages: unsigned, signed, and signed
 * with a certificate attached. Each stage is checked against the library's own parser and against
 * openssl's printout. readBack is the round trip every stage goes through. A hand-built encoding
 * then shows which tbsRequest version the parser takes.
 */
package com.ixvetro.cert.OCSP;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.TestKit;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCSPRequestTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] NONCE = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /** Reads the encoding back, checks it writes the same bytes and asks for the leaf. */
    static OCSPRequest readBack(OCSPRequest req) throws Exception {
        byte[] der = Utils.toBytes(req);
        // length() must predict the encoded size exactly.
        assertEquals(der.length, req.length());
        OCSPRequest back = new OCSPRequest(Certs.in(der));
        // Re-encoding the parsed request must give the same bytes, so nothing is lost or reordered
        // on reading.
        assertArrayEquals(der, Utils.toBytes(back));
        assertEquals(new CertID(Certs.LEAF, Certs.CA),
                     ((SingleRequest) back.requests().nextElement()).getCertID());
        assertArrayEquals(NONCE,
            ((NonceExtension) back.getReqExtension(OCSP.id_pkix_ocsp_nonce)).getNonce());
        return back;
    }

    @Test
    public void requestIsWrittenSignedAndReadBackAndByOpenssl() throws Exception {
        OCSPRequest req = new OCSPRequest(Certs.LEAF, Certs.CA);
        req.addReqExtension(new NonceExtension(NONCE));
        // Unsigned, there are no signature bytes to read back.
        assertNull(readBack(req).getSigBytes());
        TestKit.write(tmp.getRoot(), "unsigned.der", Utils.toBytes(req));

        req.sign(Certs.LEAF_KEYS.getPrivate());
        OCSPRequest back = readBack(req);
        // Signed but with no certificate added, the parsed request reports null, not an empty
        // list.
        assertNull(back.getSigVerifyCerts());
        assertTrue(back.verifySignature(Certs.LEAF_KEYS.getPublic()));
        // The second key shows verifySignature depends on the key given.
        assertFalse(back.verifySignature(Certs.OTHER_KEYS.getPublic()));

        req.addSigVerifyCert(Certs.LEAF);
        back = readBack(req);
        assertEquals(Certs.LEAF, back.getSigVerifyCerts().elementAt(0));
        assertTrue(back.verifySignature(Certs.LEAF_KEYS.getPublic()));
        assertFalse(back.verifySignature(Certs.OTHER_KEYS.getPublic()));
        TestKit.write(tmp.getRoot(), "signed.der", Utils.toBytes(req));

        String text = TestKit.openssl(tmp.getRoot(), "ocsp", "-reqin", "unsigned.der", "-req_text");
        // openssl prints the serial in hex, and the leaf's serial 4242 is 0x1092; the nonce
        // appears as the hex of NONCE.
        assertTrue(text, text.contains("Serial Number: 1092") && text.contains("0102030405060708"));
        text = TestKit.openssl(tmp.getRoot(), "ocsp", "-reqin", "signed.der", "-req_text");
        // These strings show the signature uses SHA-256 with RSA and that the attached certificate
        // is the leaf, which openssl prints with its name parts in reverse order.
        assertTrue(text, text.contains("Serial Number: 1092")
                   && text.contains("Signature Algorithm: sha256WithRSAEncryption")
                   && text.contains("Subject: C=US, O=Example, CN=Alice"));
    }

    /** An OCSPRequest whose tbsRequest carries an explicit version. */
    static byte[] requestWithVersion(int version) throws Exception {
        ASN1Sequence list = new ASN1Sequence();
        list.addElement(new SingleRequest(Certs.LEAF, Certs.CA));
        ASN1Sequence tbs = new ASN1Sequence();
        // The version goes under an explicit [0] tag ahead of the request list, and the outer
        // sequence carries no signature.
        tbs.addElement(new ASN1GenericConstructed(new ASN1Integer(version), 0));
        tbs.addElement(list);
        ASN1Sequence req = new ASN1Sequence();
        req.addElement(tbs);
        return Utils.toBytes(req);
    }

    @Test
    public void onlyVersionOneIsRead() throws Exception {
        // In the encoding, version 0 means v1, which the parser accepts; 1 means v2 and must throw
        // VersionException.
        OCSPRequest v1 = new OCSPRequest(Certs.in(requestWithVersion(0)));
        assertEquals(new CertID(Certs.LEAF, Certs.CA),
                     ((SingleRequest) v1.requests().nextElement()).getCertID());
        try {
            new OCSPRequest(Certs.in(requestWithVersion(1)));
            fail("version 2 read");
        } catch (VersionException expected) {
        }
    }
}
