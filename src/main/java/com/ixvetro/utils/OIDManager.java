package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Properties of object identifiers: for each OID, a table of string keys
 * to string values.  Under the key "extension" an extension's OID maps to
 * the name of the class that parses it (with an
 * <code>(InputStream)</code> constructor).
 * <p>
 * One manager is global.  To add entries, copy it, add to the copy and
 * install the copy with <code>setOIDManager</code>.  The first global
 * manager maps the certificate extensions of
 * <code>com.ixvetro.cert.extension</code>.
 */
public class OIDManager {

    private static OIDManager current = createDefault();

    /** ASN1ObjectID -> Hashtable of key -> value. */
    private Hashtable table = new Hashtable();

    /**
     * Creates a manager holding a copy of another's entries.
     *
     * @param base the manager copied, or null for an empty one
     */
    public OIDManager(OIDManager base) {
        if (base == null)
            return;
        synchronized (base) {
            Enumeration e = base.table.keys();
            while (e.hasMoreElements()) {
                Object oid = e.nextElement();
                table.put(oid, ((Hashtable) base.table.get(oid)).clone());
            }
        }
    }

    private static OIDManager createDefault() {
        OIDManager m = new OIDManager(null);
        m.setProperty(new ASN1ObjectID("2.5.29.19"), "extension",
                      "com.ixvetro.cert.extension.BasicConstraintsExtension");
        m.setProperty(new ASN1ObjectID("2.5.29.15"), "extension",
                      "com.ixvetro.cert.extension.KeyUsageExtension");
        m.setProperty(new ASN1ObjectID("2.5.29.17"), "extension",
                      "com.ixvetro.cert.extension.SubjectAltNameExtension");
        m.setProperty(new ASN1ObjectID("2.5.29.14"), "extension",
                      "com.ixvetro.cert.extension.SubjectKeyIDExtension");
        m.setProperty(new ASN1ObjectID("2.5.29.20"), "extension",
                      "com.ixvetro.cert.extension.CRLNumberExtension");
        return m;
    }

    /**
     * Returns the global manager.
     *
     * @return the global manager
     */
    public static synchronized OIDManager getOIDManager() {
        return current;
    }

    /**
     * Installs a global manager.
     *
     * @param m the new global manager
     */
    public static synchronized void setOIDManager(OIDManager m) {
        current = m;
    }

    /**
     * Sets a property of an OID.
     *
     * @param oid the object identifier
     * @param key the property's name, e.g. "extension"
     * @param value the property's value
     */
    public synchronized void setProperty(ASN1ObjectID oid, String key, String value) {
        Hashtable props = (Hashtable) table.get(oid);
        if (props == null) {
            props = new Hashtable();
            table.put(oid, props);
        }
        props.put(key, value);
    }

    /**
     * Returns a property of an OID.
     *
     * @param oid the object identifier
     * @param key the property's name, e.g. "extension"
     * @return the value, or null if none is set
     */
    public synchronized String getProperty(ASN1ObjectID oid, String key) {
        Hashtable props = (Hashtable) table.get(oid);
        if (props == null)
            return null;
        return (String) props.get(key);
    }
}
