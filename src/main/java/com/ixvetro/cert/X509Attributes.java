package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.util.Vector;

/**
 * Attributes tagged onto a certificate. They are carried in the
 * certificate's subject directory attributes extension:
 * <pre>
 * id-ce-subjectDirectoryAttributes OBJECT IDENTIFIER ::= { id-ce 9 }
 *
 * SubjectDirectoryAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute
 * </pre>
 * Attributes are added and read as in an {@link AttributeSet}.
 */
public class X509Attributes extends AttributeSet {

    /**
     * Construct an empty list of attributes.
     */
    public X509Attributes() {
    }

    /**
     * Return an extension set holding the attributes in a non-critical
     * subject directory attributes extension. Without attributes, the set is
     * empty.
     *
     * @param attrs The attributes, or null
     *
     * @return The extension set
     */
    public static X509ExtensionSet toExtensionSet(X509Attributes attrs) {
	X509ExtensionSet set = new X509ExtensionSet();
	if (attrs == null)
	    return set;
	Vector v = attrs.getAttributes();
	if (v.size() == 0)
	    return set;
	byte[] value = Utils.toBytes(new ASN1Sequence(v));
	set.addExtension(new X509Extension(PKIX.id_ce_subjectDirectoryAttributes,
					   false, value));
	return set;
    }

    /**
     * Return the attributes held in the subject directory attributes
     * extension of an extension set.
     *
     * @param exts The extension set, or null
     * @param first The position in the extension of the first attribute to
     *   take; 0 takes them all
     *
     * @return The attributes, or null if the set has no subject directory
     *   attributes extension
     *
     * @exception IllegalStateException if the extension cannot be parsed
     */
    public static X509Attributes fromExtensionSet(X509ExtensionSet exts, int first) {
	if (exts == null)
	    return null;
	X509Extension ext = exts.getExtension(PKIX.id_ce_subjectDirectoryAttributes);
	if (ext == null || ext.getValue() == null)
	    return null;

	X509Attributes attrs = new X509Attributes();
	try {
	    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(
		new UnsyncByteArrayInputStream(ext.getValue()));
	    for (int i = 0; seq.hasMoreData(); i++) {
		Attribute a = new Attribute(seq);
		if (i >= first)
		    attrs.addAttribute(a);
	    }
	    seq.terminate();
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	return attrs;
    }
}
