/*
 * Builds OCSP responses with this library, signs them with a test CA, and checks each by parsing
 * the DER back, by comparing the re-encoding, and through openssl ocsp. Certs supplies the CA, the
 * leaf and a second key pair. opensslVerifies writes the CA as PEM and the response, wrapped in a
 * SUCCESSFUL OCSPResponse, into the temporary folder, then asserts openssl's verify line. Other
 * tests cover a responder identified by key hash, signing again, version checks on response data,
 * required revocation times, error statuses and unknown response types. The last test reads a
 * response that openssl produced from an index file.
 */
package com.ixvetro.cert.OCSP;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.TestKit;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasicOCSPResponseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cut to whole seconds, so exact date comparisons after a round trip do not depend on whether
     * milliseconds are encoded.
     */
    static final Date NOW = new Date(System.currentTimeMillis() / 1000 * 1000);
    /**
     * 86400000 ms is one day, giving a time one day before NOW and one day after it.
     */
    static final Date DAY_AGO = new Date(NOW.getTime() - 86400000L);
    static final Date DAY_ON = new Date(NOW.getTime() + 86400000L);

    /**
     * Every single response gets the same CertID, for LEAF issued by CA, and NOW as its
     * thisUpdate, so only the status differs.
     */
    static SingleBasicResponse single(SingleBasicResponse.CertStatus status) throws Exception {
        return new SingleBasicResponse(new CertID(Certs.LEAF, Certs.CA), status, NOW);
    }

    /** Writes the response, has openssl verify it against the CA and returns what it printed. */
    String opensslVerifies(BasicOCSPResponse basic) throws Exception {
        // Writes the PEM files that -CAfile reads below.
        Certs.writePem(tmp.getRoot());
        TestKit.write(tmp.getRoot(), "resp.der",
            Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.SUCCESSFUL, basic)));
        String text = TestKit.openssl(tmp.getRoot(), "ocsp", "-respin", "resp.der", "-resp_text",
                                      "-CAfile", "ca.pem");
        assertTrue(text, text.contains("Response verify OK"));
        return text;
    }

    @Test
    public void responseIsSignedWrappedReadBackAndReadByOpenssl() throws Exception {
        // Identifies the responder by the CA's name; responderIsKeyHashed covers the key-hash
        // form.
        BasicOCSPResponse basic = new BasicOCSPResponse(Certs.CA_NAME);
        SingleBasicResponse good = single(SingleBasicResponse.CertStatus.GOOD);
        // Only the GOOD entry gets a nextUpdate; the UNKNOWN entry is checked below to read back
        // without one.
        good.setNextUpdate(DAY_ON);
        basic.addResponse(good);
        SingleBasicResponse revoked = single(SingleBasicResponse.CertStatus.REVOKED);
        // A revoked entry cannot be encoded without a revocation time, and its reason is optional,
        // as revokedEntryNeedsATimeAndMayLackAReason shows.
        revoked.setRevocationTime(DAY_AGO);
        revoked.setRevocationReason(CRLReason.KEY_COMPROMISE);
        basic.addResponse(revoked);
        basic.addResponse(single(SingleBasicResponse.CertStatus.UNKNOWN));
        // One extension of each response extension class; each is read back by its object id
        // further down.
        basic.addRespExtension(new NonceExtension(new byte[] { 9, 8, 7 }));
        CRLReferenceExtension crl = new CRLReferenceExtension("http://127.0.0.1/ca.crl");
        crl.setCrlNum(BigInteger.valueOf(7));
        crl.setCrlTime(DAY_AGO);
        basic.addRespExtension(crl);
        basic.addRespExtension(new ArchiveCutOffExtension(DAY_AGO));
        basic.addRespExtension(new AcceptableResponseTypeExtension(OCSP.id_pkix_ocsp_basic));
        basic.addRespExtension(new NoCheckExtension());
        GeneralName url = new GeneralName(GeneralName.Type.URI, "http://127.0.0.1/ocsp");
        // A service locator naming the CA as issuer, with one OCSP access location.
        basic.addRespExtension(new ServiceLocatorExtension(Certs.CA_NAME,
            new AuthorityInfoAccess(PKIX.id_ad_ocsp, url)));
        basic.sign(Certs.CA_KEYS.getPrivate());
        // Read back before any certificate is attached, the list of signature-verifying
        // certificates is null rather than empty.
        assertNull(new BasicOCSPResponse(Certs.in(Utils.toBytes(basic))).getSigVerifyCerts());
        // Attached after signing; the parsed response below still verifies with the CA key.
        basic.addSigVerifyCert(Certs.CA);
        // These bytes are encoded after the certificate is attached, so they contain it, as
        // getSigVerifyCerts shows below.
        byte[] der = Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.SUCCESSFUL, basic));

        OCSPResponse resp = new OCSPResponse(Certs.in(der));
        assertSame(OCSPResponse.RespStatus.SUCCESSFUL, resp.getRespStatus());
        // The parsed response re-encodes to exactly the bytes it came from.
        assertArrayEquals(der, Utils.toBytes(resp));
        BasicOCSPResponse back = (BasicOCSPResponse) resp.getResponseInfo();
        assertTrue(back.verifySignature(Certs.CA_KEYS.getPublic()));
        // A different public key must make verification return false instead of throwing.
        assertFalse(back.verifySignature(Certs.OTHER_KEYS.getPublic()));
        assertEquals(Certs.CA, back.getSigVerifyCerts().elementAt(0));
        // Responses come back in the order they were added: GOOD, REVOKED, UNKNOWN.
        Enumeration e = back.responses();
        SingleBasicResponse s = (SingleBasicResponse) e.nextElement();
        assertEquals(new CertID(Certs.LEAF, Certs.CA), s.getCertID());
        assertEquals(SingleBasicResponse.CertStatus.GOOD.getValue(), s.getCertStatus().getValue());
        assertEquals(NOW, s.getThisUpdate());
        assertEquals(DAY_ON, s.getNextUpdate());
        s = (SingleBasicResponse) e.nextElement();
        assertEquals(SingleBasicResponse.CertStatus.REVOKED.getValue(), s.getCertStatus().getValue());
        assertEquals(DAY_AGO, s.getRevocationTime());
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(), s.getRevocationReason().getValue());
        s = (SingleBasicResponse) e.nextElement();
        assertEquals(SingleBasicResponse.CertStatus.UNKNOWN.getValue(), s.getCertStatus().getValue());
        assertNull(s.getNextUpdate());

        assertArrayEquals(new byte[] { 9, 8, 7 },
            ((NonceExtension) back.getRespExtension(OCSP.id_pkix_ocsp_nonce)).getNonce());
        crl = (CRLReferenceExtension) back.getRespExtension(OCSP.id_pkix_ocsp_crl);
        assertEquals("http://127.0.0.1/ca.crl", crl.getCrlUrl());
        assertEquals(BigInteger.valueOf(7), crl.getCrlNum());
        assertEquals(DAY_AGO, crl.getCrlTime());
        assertEquals(DAY_AGO, ((ArchiveCutOffExtension)
            back.getRespExtension(OCSP.id_pkix_ocsp_archive_cutoff)).getArchiveCutOff());
        Enumeration types = ((AcceptableResponseTypeExtension)
            back.getRespExtension(OCSP.id_pkix_ocsp_response)).acceptableResponses();
        assertEquals(OCSP.id_pkix_ocsp_basic, types.nextElement());
        assertFalse(types.hasMoreElements());
        // No-check carries no data, so only its class is checked.
        assertTrue(back.getRespExtension(OCSP.id_pkix_ocsp_nocheck) instanceof NoCheckExtension);
        ServiceLocatorExtension loc = (ServiceLocatorExtension)
            back.getRespExtension(OCSP.id_pkix_ocsp_service_locator);
        assertEquals(Certs.CA_NAME, loc.getIssuer());
        // Index 0 holds the only method and location pair that was added.
        assertEquals(PKIX.id_ad_ocsp, loc.getLocatorAccessInfo().getAccessMethod(0));
        assertEquals(url, loc.getLocatorAccessInfo().getAccessLocation(0));

        // openssl must verify against ca.pem and print the responder name, the revocation reason,
        // the unknown status and both URLs.
        String text = opensslVerifies(basic);
        assertTrue(text, text.contains("Responder Id: C = US, O = Example, CN = Test OCSP CA")
                   && text.contains("Revocation Reason: keyCompromise (0x1)")
                   && text.contains("Cert Status: unknown")
                   && text.contains("crlUrl: http://127.0.0.1/ca.crl")
                   && text.contains("OCSP - URI:http://127.0.0.1/ocsp"));
    }

    @Test
    public void responderIsKeyHashed() throws Exception {
        // Identifies the responder by its public key rather than by name.
        BasicOCSPResponse byKey = new BasicOCSPResponse(Certs.CA_KEYS.getPublic());
        byKey.addResponse(single(SingleBasicResponse.CertStatus.GOOD));
        byKey.sign(Certs.CA_KEYS.getPrivate());
        byKey.addSigVerifyCert(Certs.CA);

        BasicOCSPResponse back = new BasicOCSPResponse(Certs.in(Utils.toBytes(byKey)));
        // With a key-hash responder id, the name getter returns null.
        assertNull(back.getResponder());
        // The stored hash must equal the SHA-1 digest of the encoded public key contents.
        assertArrayEquals(MessageDigest.getInstance(AlgID.sha_1)
            .computeDigest(Utils.toBytes(Certs.CA_KEYS.getPublic().getContents())),
            back.getResponderKeyHash());
        assertTrue(back.verifySignature(Certs.CA_KEYS.getPublic()));
        // openssl finds the signer among the certificates by the key hash
        assertTrue(opensslVerifies(byKey).contains("Responder Id: "
            + Utils.toHexString(back.getResponderKeyHash()).toUpperCase()));
    }

    @Test
    public void signingAgainCarriesTheNewProducedAt() throws Exception {
        BasicOCSPResponse basic = new BasicOCSPResponse(Certs.CA_NAME);
        basic.addResponse(single(SingleBasicResponse.CertStatus.GOOD));
        basic.sign(Certs.CA_KEYS.getPrivate());
        // Encodes once after the first signature, so the loop checks that later signatures still
        // reach the output after an earlier encoding.
        Utils.toBytes(basic);
        for (int i = 0; i < 2; i++) {
            Date before = basic.getProducedAt();
            // Sleeps more than a second, so the producedAt of the next signature is strictly later
            // even at one-second resolution.
            Thread.sleep(1100);
            if (i == 0) {
                // The first signing inside the loop names SHA-256 with RSA explicitly; the second
                // uses the one-argument form again.
                basic.sign(Certs.CA_KEYS.getPrivate(), AlgID.sha256WithRSAEncryption);
            } else {
                basic.sign(Certs.CA_KEYS.getPrivate());
            }
            BasicOCSPResponse back = new BasicOCSPResponse(Certs.in(Utils.toBytes(basic)));
            // Compared at second precision, so milliseconds held in memory do not matter.
            assertEquals(basic.getProducedAt().getTime() / 1000, back.getProducedAt().getTime() / 1000);
            assertTrue(back.getProducedAt().after(before));
            assertTrue(back.verifySignature(Certs.CA_KEYS.getPublic()));
        }
        basic.addSigVerifyCert(Certs.CA);
        opensslVerifies(basic);
    }

    @Test
    public void anEmptyCRLReferenceAndAReadServiceLocatorAreWrittenWhole() throws Exception {
        BasicOCSPResponse basic = new BasicOCSPResponse(Certs.CA_NAME);
        // A CRL reference with no URL, number or time; each getter reads back null.
        basic.addRespExtension(new CRLReferenceExtension());
        ServiceLocatorExtension read = new ServiceLocatorExtension(
            Certs.in(Utils.toBytes(new ServiceLocatorExtension(Certs.CA_NAME))));
        GeneralName url = new GeneralName(GeneralName.Type.URI, "http://127.0.0.1/ocsp");
        read.setLocatorAccessInfo(new AuthorityInfoAccess(PKIX.id_ad_ocsp, url));
        basic.addRespExtension(read);
        basic.sign(Certs.CA_KEYS.getPrivate());

        BasicOCSPResponse back = new BasicOCSPResponse(Certs.in(Utils.toBytes(basic)));
        CRLReferenceExtension crl = (CRLReferenceExtension) back.getRespExtension(OCSP.id_pkix_ocsp_crl);
        assertNull(crl.getCrlUrl());
        assertNull(crl.getCrlNum());
        assertNull(crl.getCrlTime());
        ServiceLocatorExtension loc = (ServiceLocatorExtension)
            back.getRespExtension(OCSP.id_pkix_ocsp_service_locator);
        assertEquals(Certs.CA_NAME, loc.getIssuer());
        assertEquals(url, loc.getLocatorAccessInfo().getAccessLocation(0));
    }

    /** A signed-looking BasicOCSPResponse whose ResponseData carries an explicit version. */
    static byte[] responseWithVersion(int version) {
        ASN1Sequence tbs = new ASN1Sequence();
        // An explicit [0] version, then the responder name as [1], producedAt and an empty
        // responses sequence.
        tbs.addElement(new ASN1GenericConstructed(new ASN1Integer(version), 0));
        tbs.addElement(new ASN1GenericConstructed(Certs.CA_NAME, 1));
        tbs.addElement(new ASN1Date(NOW, true));
        tbs.addElement(new ASN1Sequence());
        ASN1Sequence basic = new ASN1Sequence();
        basic.addElement(tbs);
        basic.addElement(AlgID.sha_1);
        // Parsing succeeds with these signature bytes in the version-0 case, so the constructor
        // does not check the signature.
        basic.addElement(new ASN1BitString(new byte[8]));
        return Utils.toBytes(basic);
    }

    @Test
    public void onlyVersionOneIsRead() throws Exception {
        // Encoded version 0 means version one and is read; 1 means version two and raises
        // VersionException.
        assertEquals(Certs.CA_NAME, new BasicOCSPResponse(Certs.in(responseWithVersion(0))).getResponder());
        try {
            new BasicOCSPResponse(Certs.in(responseWithVersion(1)));
            fail("version 2 read");
        } catch (VersionException expected) {
        }
    }

    @Test
    public void revokedEntryNeedsATimeAndMayLackAReason() throws Exception {
        SingleBasicResponse revoked = single(SingleBasicResponse.CertStatus.REVOKED);
        try {
            // Encoding a REVOKED entry without a revocation time throws InvalidFormatException.
            Utils.toBytes(revoked);
            fail("revoked entry written without a time");
        } catch (InvalidFormatException expected) {
        }
        revoked.setRevocationTime(DAY_AGO);
        SingleBasicResponse back = new SingleBasicResponse(Certs.in(Utils.toBytes(revoked)));
        assertEquals(DAY_AGO, back.getRevocationTime());
        // No reason was set, so none is written or read.
        assertNull(back.getRevocationReason());

        SingleBasicResponse good = single(SingleBasicResponse.CertStatus.GOOD);
        good.setRevocationTime(DAY_AGO);
        // A revocation time on a GOOD entry is not written, so it reads back null.
        assertNull(new SingleBasicResponse(Certs.in(Utils.toBytes(good))).getRevocationTime());
    }

    @Test
    public void errorStatusesCarryNoInfoAndUnknownOnesAreRefused() throws Exception {
        BasicOCSPResponse info = new BasicOCSPResponse(Certs.CA_NAME);
        info.sign(Certs.CA_KEYS.getPrivate());
        OCSPResponse.RespStatus[] errors = { OCSPResponse.RespStatus.MALFORMED_REQUEST,
            OCSPResponse.RespStatus.INTERNAL_ERROR, OCSPResponse.RespStatus.TRY_LATER,
            OCSPResponse.RespStatus.SIG_REQUIRED, OCSPResponse.RespStatus.UNAUTHORIZED };
        for (int i = 0; i < errors.length; i++) {
            // Each error status is encoded with the signed info passed in, yet the info reads back
            // null, so none of these statuses carries response bytes.
            OCSPResponse back = new OCSPResponse(Certs.in(Utils.toBytes(new OCSPResponse(errors[i], info))));
            assertSame(errors[i], back.getRespStatus());
            assertNull(back.getResponseInfo());
        }

        ASN1Sequence four = new ASN1Sequence();
        // A response status of 4, which the reader refuses.
        four.addElement(new ASN1GenericPrimitive(new ASN1Integer(4), 10, 0));
        try {
            new OCSPResponse(Certs.in(Utils.toBytes(four)));
            fail("status 4 read");
        } catch (ASN1FormatException expected) {
        }

        // A SUCCESSFUL status whose explicit [0] wraps a response type object id the reader does
        // not handle, with the basic response bytes as the octet string.
        ASN1Sequence bytes = new ASN1Sequence();
        bytes.addElement(new ASN1ObjectID("1.3.6.1.5.5.7.48.1.99"));
        bytes.addElement(new ASN1OctetString(Utils.toBytes(info)));
        ASN1Sequence other = new ASN1Sequence();
        other.addElement(new ASN1GenericPrimitive(new ASN1Integer(0), 10, 0));
        other.addElement(new ASN1GenericConstructed(bytes, 0));
        try {
            new OCSPResponse(Certs.in(Utils.toBytes(other)));
            fail("unknown response type read");
        } catch (InvalidInputException expected) {
        }
    }

    @Test
    public void opensslResponseIsReadAndVerified() throws Exception {
        File dir = tmp.getRoot();
        Certs.writePem(dir);
        // One index line for the leaf, marked R with reason keyCompromise; openssl's responder
        // answers from it.
        TestKit.write(dir, "index.txt",
            "R\t491231235959Z\t261201000000Z,keyCompromise\t1092\tunknown\t/CN=Alice\n".getBytes());
        // openssl builds a request for leaf.pem issued by ca.pem, then answers it signed with the
        // CA key and certificate and valid for one day.
        TestKit.openssl(dir, "ocsp", "-issuer", "ca.pem", "-cert", "leaf.pem", "-reqout", "req.der");
        TestKit.openssl(dir, "ocsp", "-index", "index.txt", "-rsigner", "ca.pem", "-rkey", "ca.key",
                        "-CA", "ca.pem", "-reqin", "req.der", "-respout", "resp.der", "-ndays", "1");

        OCSPResponse resp = new OCSPResponse(new FileInputStream(new File(dir, "resp.der")));
        BasicOCSPResponse basic = (BasicOCSPResponse) resp.getResponseInfo();
        assertTrue(basic.verifySignature(Certs.CA_KEYS.getPublic()));
        SingleBasicResponse s = (SingleBasicResponse) basic.responses().nextElement();
        assertEquals(new CertID(Certs.LEAF, Certs.CA), s.getCertID());
        assertEquals(SingleBasicResponse.CertStatus.REVOKED.getValue(), s.getCertStatus().getValue());
        // The revocation time and reason come from the index line.
        assertEquals(new Date(1796083200000L), s.getRevocationTime());
        assertEquals(CRLReason.KEY_COMPROMISE.getValue(), s.getRevocationReason().getValue());
        // A nonce appears in the response; openssl ocsp puts one in the request by default and the
        // responder copies it.
        assertTrue(basic.getRespExtension(OCSP.id_pkix_ocsp_nonce) instanceof NonceExtension);
    }
}
