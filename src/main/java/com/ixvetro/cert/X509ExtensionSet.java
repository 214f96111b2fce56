package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered set of X.509 extensions holding at most one extension of
 * each type:
 * <pre>
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * </pre>
 * When read from a stream, each extension is built by the class that the
 * {@link OIDManager} maps to its type under the "extension" key, through
 * that class's <code>(InputStream)</code> constructor; an extension whose
 * type has no class is kept as a plain {@link X509Extension}.
 */
public class X509ExtensionSet implements ASN1Object {

    /** The OIDManager key naming the class of an extension type. */
    private static final String EXTENSION_KEY = "extension";

    private Vector extensions = new Vector();
    private Hashtable byType = new Hashtable();

    /**
     * Construct an empty set.
     */
    public X509ExtensionSet() {
    }

    /**
     * Construct a set holding the given extensions.
     *
     * @param v A Vector of {@link X509Extension}; of two extensions of the
     *   same type, the later one is kept
     */
    public X509ExtensionSet(Vector v) {
	if (v != null) {
	    Enumeration e = v.elements();
	    while (e.hasMoreElements())
		addExtension((X509Extension) e.nextElement());
	}
    }

    /**
     * Construct a set from its DER encoding.
     *
     * @param is The stream to read the SEQUENCE OF Extension from
     */
    public X509ExtensionSet(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Add an extension. An extension of the same type already in the set is
     * replaced, at its position.
     *
     * @param ext The extension to add
     *
     * @return The extension replaced, or null
     */
    public X509Extension addExtension(X509Extension ext) {
	ASN1ObjectID type = ext.getType();
	X509Extension old = (X509Extension) byType.get(type);
	if (old != null) {
	    extensions.setElementAt(ext, extensions.indexOf(old));
	} else {
	    extensions.addElement(ext);
	}
	byType.put(type, ext);
	return old;
    }

    /**
     * Indicate whether the set holds an extension of the given type.
     *
     * @param type The extension type
     */
    public boolean hasExtension(ASN1ObjectID type) {
	return byType.containsKey(type);
    }

    /**
     * Return the extension of the given type, or null.
     *
     * @param type The extension type
     */
    public X509Extension getExtension(ASN1ObjectID type) {
	return (X509Extension) byType.get(type);
    }

    /**
     * Return the extensions, in their order, as a Vector of
     * {@link X509Extension}. The Vector is a copy: changing it does not
     * change the set.
     */
    public Vector getExtensions() {
	return (Vector) extensions.clone();
    }

    /**
     * Return the number of extensions.
     */
    public int size() {
	return extensions.size();
    }

    /**
     * Indicate whether the set holds a critical extension that is not
     * recognized: a plain {@link X509Extension} whose type has no class in
     * the OIDManager.
     */
    public boolean hasUnrecognizedCriticalExtension() {
	Enumeration e = extensions.elements();
	while (e.hasMoreElements()) {
	    X509Extension ext = (X509Extension) e.nextElement();
	    if (ext.getCritical() && !isRecognized(ext))
		return true;
	}
	return false;
    }

    private static boolean isRecognized(X509Extension ext) {
	if (ext.getClass() != X509Extension.class)
	    return true;
	return OIDManager.getOIDManager().getProperty(ext.getType(),
						      EXTENSION_KEY) != null;
    }

    /**
     * Read the set from its DER encoding, replacing its contents.
     */
    public void input(InputStream is) throws IOException {
	extensions = new Vector();
	byType = new Hashtable();

	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	while (seq.hasMoreData()) {
	    byte[] raw = Utils.toBytes(new ASN1Sequence(seq));
	    addExtension(buildExtension(raw));
	}
	seq.terminate();
    }

    /**
     * Build one extension from its encoding, through the class mapped to its
     * type.
     */
    private static X509Extension buildExtension(byte[] raw) throws IOException {
	// peek at the type
	ASN1ConstructedInputStream peek =
	    new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(raw));
	ASN1ObjectID type = new ASN1ObjectID(peek);

	String className =
	    OIDManager.getOIDManager().getProperty(type, EXTENSION_KEY);
	if (className != null) {
	    Constructor c = null;
	    try {
		Class cls = Class.forName(className);
		if (X509Extension.class.isAssignableFrom(cls))
		    c = cls.getConstructor(new Class[] { InputStream.class });
	    } catch (ClassNotFoundException e) {
		c = null;
	    } catch (NoSuchMethodException e) {
		c = null;
	    }
	    if (c != null) {
		try {
		    return (X509Extension) c.newInstance(new Object[] {
			new UnsyncByteArrayInputStream(raw) });
		} catch (InvocationTargetException e) {
		    Throwable t = e.getTargetException();
		    if (t instanceof IOException)
			throw (IOException) t;
		    throw new ASN1FormatException(t.toString());
		} catch (InstantiationException e) {
		    throw new ASN1FormatException(e.toString());
		} catch (IllegalAccessException e) {
		    throw new ASN1FormatException(e.toString());
		}
	    }
	}
	return new X509Extension(new UnsyncByteArrayInputStream(raw));
    }

    /**
     * Write the DER encoding of the set.
     */
    public void output(OutputStream os) throws IOException {
	new ASN1Sequence((Vector) extensions.clone()).output(os);
    }

    /**
     * Return the length of the DER encoding of the set.
     */
    public int length() {
	return new ASN1Sequence((Vector) extensions.clone()).length();
    }

    /**
     * Return a printable form of the set.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{");
	for (int i = 0; i < extensions.size(); i++) {
	    if (i > 0)
		sb.append(",");
	    sb.append(" ").append(extensions.elementAt(i));
	}
	return sb.append(" }").toString();
    }
}
