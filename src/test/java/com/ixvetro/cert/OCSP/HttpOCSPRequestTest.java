/*
 * Runs a small OCSP responder over HTTP on a loopback socket and checks HttpOCSPRequest from both
 * sides: as client it posts a request and parses the signed reply, and as server it parses the
 * posted request the responder answers. A background thread, started before all tests and stopped
 * after them, accepts one connection at a time and answers it with answer(). It stores any error
 * in responderFailure, and the test thread asserts on that. contentType is shared with that thread
 * so a test can vary the reply header, and openssl is pointed at the same responder.
 */
package com.ixvetro.cert.OCSP;

import static org.junit.Assert.*;

import com.ixvetro.cert.TestKit;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpOCSPRequestTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static {
        // The caller's part; a JVM takes a content handler factory once.
        URLConnection.setContentHandlerFactory(new OCSPContentHandlerFactory());
    }

    static ServerSocket server;
    /**
     * Written by the responder thread and read by the tests; volatile so the write is seen across
     * threads.
     */
    static volatile Throwable responderFailure;
    static volatile String contentType = "application/ocsp-response";

    @BeforeClass
    public static void startResponder() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    answer(s);
                } catch (Throwable e) {
                    // Closing the socket in stopResponder makes the blocked accept throw, so
                    // errors are only recorded while the server is still open.
                    if (!server.isClosed()) responderFailure = e;
                }
            }
        });
        // A daemon thread, so a still-blocked accept cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopResponder() throws IOException {
        server.close();
    }

    /** The responder: one request a connection, answered GOOD for each CertID, nonce echoed. */
    static void answer(Socket s) throws Exception {
        // Reads one HTTP request from the connection; the try-with-resources in the loop closes
        // the socket after the reply.
        OCSPRequest req = new HttpOCSPRequest(s.getInputStream()).getRequest();
        BasicOCSPResponse basic = new BasicOCSPResponse(Certs.CA_KEYS.getPublic());
        for (Enumeration e = req.requests(); e.hasMoreElements();) {
            basic.addResponse(new SingleBasicResponse(((SingleRequest) e.nextElement()).getCertID(),
                SingleBasicResponse.CertStatus.GOOD, new Date()));
        }
        // Echoing the request's nonce extension lets a client, openssl included, match the reply
        // to its own request.
        X509Extension nonce = req.getReqExtension(OCSP.id_pkix_ocsp_nonce);
        if (nonce != null) basic.addRespExtension(nonce);
        basic.sign(Certs.CA_KEYS.getPrivate());
        byte[] body = Utils.toBytes(new OCSPResponse(OCSPResponse.RespStatus.SUCCESSFUL, basic));
        OutputStream out = s.getOutputStream();
        // Content-Length and Connection: close tell the client where the body ends; Content-Type
        // comes from the shared field so a test can change it.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                   + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static void assertAnswers(OCSPRequest req, OCSPResponse resp) throws Exception {
        // Checked first so that a responder crash surfaces its own exception as the message
        // instead of a later, unclear failure.
        assertNull(String.valueOf(responderFailure), responderFailure);
        assertSame(OCSPResponse.RespStatus.SUCCESSFUL, resp.getRespStatus());
        BasicOCSPResponse basic = (BasicOCSPResponse) resp.getResponseInfo();
        assertTrue(basic.verifySignature(Certs.CA_KEYS.getPublic()));
        // Only the first single response is checked, since request() asks about the leaf alone.
        SingleBasicResponse single = (SingleBasicResponse) basic.responses().nextElement();
        assertEquals(new CertID(Certs.LEAF, Certs.CA), single.getCertID());
        assertSame(SingleBasicResponse.CertStatus.GOOD, single.getCertStatus());
        assertArrayEquals(((NonceExtension) req.getReqExtension(OCSP.id_pkix_ocsp_nonce)).getNonce(),
            ((NonceExtension) basic.getRespExtension(OCSP.id_pkix_ocsp_nonce)).getNonce());
    }

    static OCSPRequest request(byte[] nonce) throws Exception {
        OCSPRequest req = new OCSPRequest(Certs.LEAF, Certs.CA);
        req.addReqExtension(new NonceExtension(nonce));
        return req;
    }

    URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getLocalPort() + "/ocsp");
    }

    @Test
    public void statusIsAskedOverHttpBothWays() throws Exception {
        OCSPRequest req = request(new byte[] { 1, 1, 1, 1 });
        // First way: HttpOCSPRequest opens the connection itself from the URL.
        assertAnswers(req, new HttpOCSPRequest(req, url()).getResponse());
        req = request(new byte[] { 2, 2, 2, 2 });
        // Second way: the caller supplies the HttpURLConnection, and this request is signed and
        // carries the leaf certificate, so the responder must also parse a signed request.
        req.sign(Certs.LEAF_KEYS.getPrivate());
        req.addSigVerifyCert(Certs.LEAF);
        assertAnswers(req, HttpOCSPRequest.getResponse(req, (HttpURLConnection) url().openConnection()));
    }

    @Test
    public void aReplyNoContentHandlerTakesIsReadFromItsStream() throws Exception {
        // MIME types ignore case, the factory takes only the lower-case one, so the connection
        // hands on the raw stream.
        contentType = "Application/OCSP-Response";
        try {
            OCSPRequest req = request(new byte[] { 4, 4, 4, 4 });
            assertAnswers(req, new HttpOCSPRequest(req, url()).getResponse());
        } finally {
            // Restored in finally because contentType is static and shared, and later tests expect
            // the lower-case type.
            contentType = "application/ocsp-response";
        }
    }

    @Test
    public void opensslAsksOurResponder() throws Exception {
        Certs.writePem(tmp.getRoot());
        // -no_proxy keeps a proxy setting in the environment from taking the loopback call.
        // -CAfile lets openssl check the reply's signature against the CA, and the assertion below
        // needs both that check and the leaf's status.
        String out = TestKit.openssl(tmp.getRoot(), "ocsp", "-issuer", "ca.pem", "-cert",
                                     "leaf.pem", "-url", url().toString(), "-no_proxy",
                                     "127.0.0.1", "-CAfile", "ca.pem");
        assertNull(String.valueOf(responderFailure), responderFailure);
        assertTrue(out, out.contains("Response verify OK") && out.contains("leaf.pem: good"));
    }

    static HttpOCSPRequest read(String head, byte[] body) throws IOException {
        byte[] h = head.getBytes(StandardCharsets.US_ASCII);
        // One byte longer than head and body, and that trailing zero must stay unread, which
        // proves the parser stops at Content-Length.
        byte[] all = new byte[h.length + body.length + 1];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(body, 0, all, h.length, body.length);
        ByteArrayInputStream in = new ByteArrayInputStream(all);
        HttpOCSPRequest r = new HttpOCSPRequest(in);
        assertEquals("read past the request", 1, in.available());
        return r;
    }

    @Test
    public void responderRefusesWhatIsNotAnOcspPost() throws Exception {
        byte[] der = Utils.toBytes(request(new byte[] { 3 }));
        String post = "POST /ocsp HTTP/1.0\r\nContent-Length: " + der.length + "\r\n";
        // A lower-case header name is accepted because HTTP header names ignore case, and the body
        // comes back byte for byte.
        assertArrayEquals(der, Utils.toBytes(
            read(post + "content-type: application/ocsp-request\r\n\r\n", der).getRequest()));
        // Refused in turn are a GET, a POST of another content type, and a POST with no
        // Content-Type at all.
        String[] refused = { "GET /ocsp/MEUwQzBBMD8 HTTP/1.0\r\n\r\n",
                             post + "Content-Type: text/plain\r\n\r\n", post + "\r\n" };
        for (int i = 0; i < refused.length; i++) {
            try {
                read(refused[i], der);
                fail(refused[i]);
            } catch (InvalidHttpRequestException expected) {
            }
        }
        // A well-formed POST whose body is DER but not an OCSP request fails later, when the body
        // itself is parsed.
        try {
            read(post + "Content-Type: application/ocsp-request\r\n\r\n", Utils.toBytes(Certs.CA));
            fail("a certificate read as a request");
        } catch (MalformedRequestException expected) {
        }
    }
}
