import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.database.HashtableCertReqDatabase;
import com.ixvetro.cert.database.HashtableCertificateDatabase;
import com.ixvetro.cert.server.CertificateServer;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;

/**
 * Runs a small certificate authority: sets it up, takes a request,
 * approves and issues it, revokes it, issues a CRL, and writes the CA
 * certificate, the certificate and the CRL as DER files into the folder
 * given as the first argument.
 */
public class CAExample {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "example-output");
        dir.mkdirs();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);

        // Set up the CA with in-memory databases and a self-signed certificate.
        CertificateServer ca = new CertificateServer(new HashtableCertificateDatabase(),
                                                     new HashtableCertReqDatabase());
        ca.createDatabases();
        KeyPair caKeys = new KeyPair(kpg.generateKeyPair());
        X509 caCert = ca.createCACert(new X500Name("CN=Example CA,O=Example,C=US"), caKeys, 365);
        ca.setPrivateKey(caKeys.getPrivate());
        System.out.println("CA certificate: " + caCert.getSubject());

        // A user sends a signed PKCS#10 request.
        CertificateRequest request =
            new CertificateRequest(new X500Name("CN=Alice,O=Example,C=US"),
                                   new KeyPair(kpg.generateKeyPair()));
        request.sign();
        String id = ca.submitRequest(request);
        System.out.println("Request " + id + " submitted");

        ca.approveRequest(id);
        X509 cert = ca.issueCertificate(id, 30);
        cert.setIssuerCertificate(caCert);
        System.out.println("Issued serial " + cert.getSerialNo() + " to " + cert.getSubject()
                           + ", verifies: " + cert.verify());

        ca.revokeCert(cert);
        CRL crl = ca.issueCRL(7);
        System.out.println("CRL lists serial " + cert.getSerialNo() + ": "
                           + crl.isRevoked(cert.getSerialNo()));

        write(new File(dir, "ca.der"), Utils.toBytes(caCert));
        write(new File(dir, "cert.der"), Utils.toBytes(cert));
        write(new File(dir, "crl.der"), Utils.toBytes(crl));
        System.out.println("Wrote ca.der, cert.der and crl.der to " + dir);
    }

    private static void write(File f, byte[] der) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(der);
        out.close();
    }
}
