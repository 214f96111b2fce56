/*
 * Runs every CAJobs test on the in-memory hashtable stores, making a new, empty pair for each
 * server.
 */
package com.ixvetro.cert.server;

import com.ixvetro.cert.database.HashtableCertReqDatabase;
import com.ixvetro.cert.database.HashtableCertificateDatabase;

/** The CA jobs on the in-memory databases. */
public class HashtableCATest extends CAJobs {

    protected CertificateServer newServer() {
        return new CertificateServer(new HashtableCertificateDatabase(),
                                     new HashtableCertReqDatabase());
    }
}
