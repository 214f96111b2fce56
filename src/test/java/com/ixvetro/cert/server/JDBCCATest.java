package com.ixvetro.cert.server;

import java.io.File;
import java.io.FileWriter;

/**
 * The CA jobs on the JDBC databases over H2 in memory, opened as a user opens them: through a
 * properties file and CertificateServer(propertiesFile, password).
 */
public class JDBCCATest extends CAJobs {

    static int dbCount;

    protected CertificateServer newServer() throws Exception {
        File props = tmp.newFile();
        try (FileWriter w = new FileWriter(props)) {
            w.write("driverClass=org.h2.Driver\n"
                    + "dbURL=jdbc:h2:mem:ca" + (++dbCount) + ";DB_CLOSE_DELAY=-1\n"
                    + "dbUsername=sa\n"
                    + "certificateTable=certs\n"
                    + "requestTable=requests\n");
        }
        return new CertificateServer(props.getPath(), "");
    }
}
