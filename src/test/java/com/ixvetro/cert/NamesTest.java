/*
 * Tests X500Name, GeneralName and AttributeTypeAndValueList by parsing, printing and DER round
 * trips. readBack encodes a name and parses the bytes again. Most checks compare the string form
 * or the encoding before and after such a trip. One case uses a certificate made by openssl to tie
 * the string form to openssl's encoding and to the signature over the name.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.utils.*;

import java.io.*;
import java.util.*;

import org.junit.Test;

public class NamesTest {

    static X500Name readBack(X500Name n) throws Exception {
        return new X500Name(new ByteArrayInputStream(Utils.toBytes(n)));
    }

    @Test
    public void anOpensslNameIsReadAndItsStringGivesItBack() throws Exception {
        X509 cert = new X509(TestKit.resource("name-cert.der"));
        // A multi-valued first RDN joined by +, an escaped + and an escaped comma inside values,
        // and non-ASCII letters.
        String dn = "CN=Jos\u00e9+UID=jose,OU=R\\+D,O=M\u00fcller\\, S\u00f6hne,C=DE";
        assertEquals(dn, cert.getSubject().toString());
        // a name read keeps its bytes: the one built from its string has openssl's encoding
        assertArrayEquals(Utils.toBytes(new X500Name(dn)), Utils.toBytes(cert.getSubject()));
        // The certificate is self-signed, so it serves as its own issuer; verify checks the
        // signature over the name bytes as they were read.
        cert.setIssuerCertificate(cert);
        assertTrue(cert.verify());
    }

    @Test
    public void namesFromStringsKeepTheirRDNsEscapesAndText() throws Exception {
        String[][] cases = {
            { "CN=Jos\\C3\\A9 \\\"J\\\"\\2C Jr.,DC=example,DC=com",
              "CN=Jos\u00e9 \\\"J\\\"\\, Jr.,DC=example,DC=com" },
            { "CN=\\#1\\;\\<x\\>\\ ,OU=a\\\\b+OU=c,C=US", "CN=\\#1\\;\\<x\\>\\ ,OU=c+OU=a\\\\b,C=US" },
            { "CN=\u65e5\u672c\u8a9e,O=\u00c9cole,2.5.4.12=Dr", "CN=\u65e5\u672c\u8a9e,O=\u00c9cole,2.5.4.12=Dr" },
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case is checked three ways: the parsed string, equality after parsing that
            // string again, and the string after a DER round trip through readBack.
            X500Name n = new X500Name(cases[i][0]);
            assertEquals(cases[i][1], n.toString());
            assertEquals(n, new X500Name(n.toString()));
            assertEquals(cases[i][1], readBack(n).toString());
        }
    }

    @Test
    public void everyGeneralNameTypeIsWrittenAndReadBack() throws Exception {
        ASN1Sequence otherName = new ASN1Sequence();
        // An otherName holds an object id followed by an explicitly tagged [0] value.
        otherName.addElement(new ASN1ObjectID("1.3.6.1.4.1.311.20.2.3"));
        otherName.addElement(new ASN1GenericConstructed(new ASN1String("upn@example.com", 12), 0));
        ASN1Sequence x400 = new ASN1Sequence();
        x400.addElement(new ASN1Sequence());
        GeneralName[] names = {
            new GeneralName(GeneralName.Type.OTHER_NAME, otherName),
            new GeneralName(GeneralName.Type.RFC822_NAME, "a@example.com"),
            new GeneralName(GeneralName.Type.DNS_NAME, "example.com"),
            new GeneralName(GeneralName.Type.X400_ADDRESS, x400),
            new GeneralName(new X500Name("CN=Dir,O=Example")),
            new GeneralName(GeneralName.Type.URI, "ldap://example.com/"),
            new GeneralName(GeneralName.Type.IP_ADDRESS, new ASN1OctetString(new byte[16])),
            new GeneralName(GeneralName.Type.REGISTERED_ID, new ASN1ObjectID("1.2.3.4")),
        };
        X509ExtensionSet set = new X509ExtensionSet();
        set.addExtension(new SubjectAltNameExtension(new Vector(Arrays.asList(names))));
        X509ExtensionSet read = new X509ExtensionSet(new ByteArrayInputStream(Utils.toBytes(set)));
        Enumeration e = ((SubjectAltNameExtension) read.getExtension(PKIX.id_ce_subjectAltName))
            .subjectAltName();
        for (int i = 0; i < names.length; i++) {
            GeneralName name = (GeneralName) e.nextElement();
            assertSame(names[i].getType(), name.getType());
            // Besides having the same type object, each name must re-encode to the same bytes; the
            // type's name labels a failing case.
            assertArrayEquals(names[i].getType().toString(),
                              Utils.toBytes(names[i]), Utils.toBytes(name));
        }
        // Reading produced no names beyond those written.
        assertFalse(e.hasMoreElements());
    }

    @Test
    public void anAttributeTypeAndValueListKeepsItsOrderAndOneValuePerType() throws Exception {
        ASN1ObjectID[] types = { new ASN1ObjectID("2.5.4.3"), new ASN1ObjectID("2.5.4.6"),
                                 new ASN1ObjectID("2.5.4.10") };
        AttributeTypeAndValueList list = new AttributeTypeAndValueList();
        for (int i = 0; i < types.length; i++)
            list.addAttribute(types[i], new ASN1String("v" + i, 12));
        AttributeTypeAndValueList read = new AttributeTypeAndValueList(
            new ByteArrayInputStream(Utils.toBytes(list)));
        assertEquals(3, read.size());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], read.elementAt(i).getType());

        // Adding a type already present replaces its value in place and returns the replaced
        // entry, so the count stays three.
        AttributeTypeAndValue old = read.addAttribute(types[1], new ASN1String("new", 12));
        assertEquals("v1", old.getValue().toString());
        read = new AttributeTypeAndValueList(new ByteArrayInputStream(Utils.toBytes(read)));
        assertEquals(3, read.size());
        assertEquals("new", read.getAttributeValue(types[1]).toString());
    }
}
