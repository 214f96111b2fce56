package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An X.500 distinguished name:
 * <pre>
 * Name ::= RDNSequence
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue
 * </pre>
 * The string form is that of LDAP (RFC 4514), the most specific RDN first:
 * <code>CN=Alice,O=Example,C=US</code> is encoded as the RDNs C, O and CN, in
 * this order. The attribute types CN, C, L, ST, O, OU, STREET, DC, UID,
 * SERIALNUMBER and EMAILADDRESS are known by name; any other type is
 * written as a dotted object identifier.
 * <P>
 * A name read from its DER encoding keeps the values as read, and re-encodes
 * to the same bytes. Two names are equal when their string forms are equal.
 */
public class X500Name implements ASN1Object, Entity, Serializable {

    /** The DER encoding, as read or as built. */
    private transient ASN1Sequence contents;

    /** The RDNs in DER order; each is a Vector of AttributeTypeAndValue. */
    private transient Vector rdns;

    /** The string form, computed on demand. */
    private transient String name;

    /** Keyword -> dotted object identifier. */
    private static final Hashtable keywordToOID = new Hashtable();

    /** Dotted object identifier -> keyword. */
    private static final Hashtable oidToKeyword = new Hashtable();

    private static final String CN = "2.5.4.3";
    private static final String SERIALNUMBER = "2.5.4.5";
    private static final String C = "2.5.4.6";
    private static final String L = "2.5.4.7";
    private static final String ST = "2.5.4.8";
    private static final String STREET = "2.5.4.9";
    private static final String O = "2.5.4.10";
    private static final String OU = "2.5.4.11";
    private static final String UID = "0.9.2342.19200300.100.1.1";
    private static final String DC = "0.9.2342.19200300.100.1.25";
    private static final String EMAILADDRESS = "1.2.840.113549.1.9.1";

    static {
	addKeyword("CN", CN);
	addKeyword("C", C);
	addKeyword("L", L);
	addKeyword("ST", ST);
	addKeyword("O", O);
	addKeyword("OU", OU);
	addKeyword("STREET", STREET);
	addKeyword("DC", DC);
	addKeyword("UID", UID);
	addKeyword("SERIALNUMBER", SERIALNUMBER);
	addKeyword("EMAILADDRESS", EMAILADDRESS);
    }

    private static void addKeyword(String keyword, String oid) {
	keywordToOID.put(keyword, oid);
	oidToKeyword.put(oid, keyword);
    }

    /** ASN.1 string tags */
    private static final int UTF8_STRING = 12;
    private static final int PRINTABLE_STRING = 19;
    private static final int IA5_STRING = 22;

    /******************************** CONSTRUCTORS ******************************/

    /**
     * Construct a name from its LDAP string form (RFC 4514), the most
     * specific RDN first, for example <code>CN=Alice,O=Example,C=US</code>.
     * Multi-valued RDNs join their parts with '+'. Values may use the escapes
     * of RFC 4514 (<code>\,</code>, <code>\+</code>, <code>\\</code>, ...,
     * and <code>\XX</code> hex pairs forming UTF-8); a value of the form
     * <code>#hex</code> is the BER encoding of the value. The empty string
     * gives the empty name.
     * <P>
     * Values are encoded as PrintableString for C and SERIALNUMBER, as
     * IA5String for EMAILADDRESS and DC, and as UTF8String otherwise (and when
     * the text does not fit the string type).
     *
     * @param dn The distinguished name
     *
     * @exception IllegalArgumentException if the string is not a valid name
     */
    public X500Name(String dn) {
	Vector stringOrder = new Parser(dn).parse();
	Vector v = new Vector();
	for (int i = stringOrder.size() - 1; i >= 0; i--)
	    v.addElement(new ASN1Set((Vector) stringOrder.elementAt(i)).elements());
	build(v);
    }

    /**
     * Construct a name from its DER encoding.
     *
     * @param is The stream to read the name from
     */
    public X500Name(InputStream is) throws IOException {
	input(is);
    }

    /********************************* METHODS **********************************/

    /**
     * Read the name from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1Sequence seq = new ASN1Sequence(is);
	Vector v = new Vector();

	ASN1ConstructedInputStream rdnSeq =
	    new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(Utils.toBytes(seq)));
	while (rdnSeq.hasMoreData()) {
	    ASN1ConstructedInputStream set = new ASN1SetInputStream(rdnSeq);
	    Vector rdn = new Vector();
	    while (set.hasMoreData())
		rdn.addElement(new AttributeTypeAndValue(set));
	    set.terminate();
	    v.addElement(rdn);
	}
	rdnSeq.terminate();

	contents = seq;
	rdns = v;
	name = null;
    }

    /**
     * Write the DER encoding of the name.
     */
    public void output(OutputStream os) throws IOException {
	contents.output(os);
    }

    /**
     * Return the length of the DER encoding of the name.
     */
    public int length() {
	return contents.length();
    }

    /**
     * Compare with another name by their string forms.
     */
    public boolean equals(Object o) {
	if (this == o)
	    return true;
	if (!(o instanceof X500Name))
	    return false;
	return toString().equals(o.toString());
    }

    /**
     * Return a hash code of the string form.
     */
    public int hashCode() {
	return toString().hashCode();
    }

    /**
     * Return the LDAP string form (RFC 4514) of the name, the most specific
     * RDN first.
     */
    public String toString() {
	if (name == null) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = rdns.size() - 1; i >= 0; i--) {
		Vector rdn = (Vector) rdns.elementAt(i);
		if (i < rdns.size() - 1)
		    sb.append(',');
		for (int j = 0; j < rdn.size(); j++) {
		    if (j > 0)
			sb.append('+');
		    appendATAV(sb, (AttributeTypeAndValue) rdn.elementAt(j));
		}
	    }
	    name = sb.toString();
	}
	return name;
    }

    /**
     * Build the encoding from RDNs in DER order.
     */
    private void build(Vector v) {
	ASN1Sequence seq = new ASN1Sequence();
	for (int i = 0; i < v.size(); i++)
	    seq.addElement(new ASN1Set((Vector) ((Vector) v.elementAt(i)).clone()));
	contents = seq;
	rdns = v;
	name = null;
    }

    private static void appendATAV(StringBuffer sb, AttributeTypeAndValue atav) {
	String oid = atav.getType().toStringCompact();
	String keyword = (String) oidToKeyword.get(oid);
	sb.append(keyword != null ? keyword : oid).append('=');

	ASN1Object value = atav.getValue();
	if (value instanceof ASN1String) {
	    appendEscaped(sb, ((ASN1String) value).getValue());
	} else {
	    sb.append('#');
	    sb.append(Utils.toHexString(Utils.toBytes(value)));
	}
    }

    private static void appendEscaped(StringBuffer sb, String s) {
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    if (c == ',' || c == '+' || c == '"' || c == '\\' ||
		c == '<' || c == '>' || c == ';' ||
		(i == 0 && (c == '#' || c == ' ')) ||
		(i == len - 1 && c == ' ')) {
		sb.append('\\').append(c);
	    } else if (c < 0x20 || c == 0x7f) {
		sb.append('\\').append(Utils.toHexString(new byte[] { (byte) c }));
	    } else {
		sb.append(c);
	    }
	}
    }

    /**
     * The DER encoding is the serialized form.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	out.defaultWriteObject();
	out.writeObject(Utils.toBytes(contents));
    }

    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	byte[] der = (byte[]) in.readObject();
	input(new UnsyncByteArrayInputStream(der));
    }

    /**
     * Parser of the LDAP string form. Returns the RDNs in string order, each a
     * Vector of AttributeTypeAndValue.
     */
    private static final class Parser {

	private final String s;
	private int pos = 0;

	Parser(String s) {
	    if (s == null)
		throw new IllegalArgumentException("null distinguished name");
	    this.s = s;
	}

	Vector parse() {
	    Vector result = new Vector();
	    skipSpaces();
	    if (pos == s.length())
		return result;

	    Vector rdn = new Vector();
	    while (true) {
		rdn.addElement(parseATAV());
		skipSpaces();
		if (pos == s.length()) {
		    result.addElement(rdn);
		    return result;
		}
		char c = s.charAt(pos++);
		if (c == ',') {
		    result.addElement(rdn);
		    rdn = new Vector();
		} else if (c != '+') {
		    throw error("unexpected character '" + c + "'");
		}
	    }
	}

	private AttributeTypeAndValue parseATAV() {
	    skipSpaces();
	    int eq = s.indexOf('=', pos);
	    if (eq < 0)
		throw error("missing '='");
	    String type = s.substring(pos, eq).trim();
	    pos = eq + 1;
	    String oid = typeToOID(type);

	    skipSpaces();
	    ASN1Object value;
	    if (pos < s.length() && s.charAt(pos) == '#') {
		pos++;
		value = parseHexValue();
	    } else {
		String text = parseString();
		value = new ASN1String(text, tagFor(oid, text));
	    }
	    return new AttributeTypeAndValue(new ASN1ObjectID(oid), value);
	}

	private String typeToOID(String type) {
	    if (type.length() == 0)
		throw error("missing attribute type");
	    char first = type.charAt(0);
	    if (first >= '0' && first <= '9') {
		if (!isDottedOID(type))
		    throw error("invalid object identifier " + type);
		return type;
	    }
	    String oid = (String) keywordToOID.get(type.toUpperCase());
	    if (oid == null)
		throw error("unknown attribute type " + type);
	    return oid;
	}

	private ASN1Object parseHexValue() {
	    int start = pos;
	    while (pos < s.length() && isHexDigit(s.charAt(pos)))
		pos++;
	    String hex = s.substring(start, pos);
	    if (hex.length() == 0 || hex.length() % 2 != 0)
		throw error("invalid hexadecimal value");
	    byte[] ber = new byte[hex.length() / 2];
	    for (int i = 0; i < ber.length; i++)
		ber[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	    try {
		UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(ber);
		ASN1Object value = ASN1Utils.inputObject(in);
		if (in.read() != -1)
		    throw error("extra bytes after the hexadecimal value");
		return value;
	    } catch (IOException e) {
		throw error("invalid BER value: " + e.getMessage());
	    }
	}

	private String parseString() {
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    // bytes up to the last character that is not an unescaped space
	    int significant = 0;
	    while (pos < s.length()) {
		char c = s.charAt(pos);
		if (c == ',' || c == '+')
		    break;
		if (c == '\\') {
		    parseEscape(buf);
		    significant = buf.size();
		} else {
		    appendUTF8(buf);
		    if (c != ' ')
			significant = buf.size();
		}
	    }
	    return decodeUTF8(buf.toByteArray(), significant);
	}

	/** Reads '\' followed by a special character or by two hex digits. */
	private void parseEscape(ByteArrayOutputStream buf) {
	    pos++;
	    if (pos >= s.length())
		throw error("'\\' at the end");
	    char c = s.charAt(pos);
	    if (isHexDigit(c) && pos + 1 < s.length() && isHexDigit(s.charAt(pos + 1))) {
		buf.write(Integer.parseInt(s.substring(pos, pos + 2), 16));
		pos += 2;
	    } else {
		appendUTF8(buf);
	    }
	}

	/** Appends the UTF-8 encoding of the character at pos and moves on. */
	private void appendUTF8(ByteArrayOutputStream buf) {
	    int end = pos + 1;
	    if (Character.isHighSurrogate(s.charAt(pos)) && end < s.length()
		&& Character.isLowSurrogate(s.charAt(end)))
		end++;
	    try {
		byte[] b = s.substring(pos, end).getBytes("UTF-8");
		buf.write(b, 0, b.length);
	    } catch (UnsupportedEncodingException e) {
		throw new IllegalStateException(e.toString());
	    }
	    pos = end;
	}

	private static String decodeUTF8(byte[] b, int len) {
	    try {
		return new String(b, 0, len, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
		throw new IllegalStateException(e.toString());
	    }
	}

	private void skipSpaces() {
	    while (pos < s.length() && s.charAt(pos) == ' ')
		pos++;
	}

	private IllegalArgumentException error(String msg) {
	    return new IllegalArgumentException("Invalid distinguished name \""
						+ s + "\": " + msg);
	}
    }

    private static boolean isHexDigit(char c) {
	return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static boolean isDottedOID(String s) {
	int arcs = 0;
	int i = 0;
	while (i < s.length()) {
	    int start = i;
	    while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9')
		i++;
	    if (i == start)
		return false;
	    arcs++;
	    if (i < s.length()) {
		if (s.charAt(i) != '.')
		    return false;
		i++;
		if (i == s.length())
		    return false;
	    }
	}
	return arcs >= 2;
    }

    /**
     * The string type of a value built from text.
     */
    private static int tagFor(String oid, String text) {
	if (oid.equals(C) || oid.equals(SERIALNUMBER))
	    return isPrintable(text) ? PRINTABLE_STRING : UTF8_STRING;
	if (oid.equals(EMAILADDRESS) || oid.equals(DC))
	    return isASCII(text) ? IA5_STRING : UTF8_STRING;
	return UTF8_STRING;
    }

    private static boolean isPrintable(String s) {
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
		  (c >= '0' && c <= '9') || " '()+,-./:=?".indexOf(c) >= 0))
		return false;
	}
	return true;
    }

    private static boolean isASCII(String s) {
	for (int i = 0; i < s.length(); i++) {
	    if (s.charAt(i) > 0x7f)
		return false;
	}
	return true;
    }
}
