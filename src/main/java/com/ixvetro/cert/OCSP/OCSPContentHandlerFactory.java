/*
 * Supplies a java.net content handler for OCSP responses: the factory gives a handler only for
 * application/ocsp-response, and that handler reads the whole connection body into memory before
 * parsing it as an OCSPResponse.
 */
package com.ixvetro.cert.OCSP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * This class implements a content handler factory to handle OCSP 
 * responses.
 */
public class OCSPContentHandlerFactory implements ContentHandlerFactory   {

    public ContentHandler createContentHandler(String mimetype) {
	ContentHandler ch = null;
	if (mimetype.equals("application/ocsp-response")) {
	    ch = new OCSPResponseContentHandler();
	}
	// Any other MIME type yields null, so this factory offers no handler for it.
	return ch;
    }

    static class OCSPResponseContentHandler extends ContentHandler {

	public Object getContent(URLConnection urlConnection) throws IOException {
	    InputStream rawStream = urlConnection.getInputStream();
	    byte[] buffer = new byte[80];
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    int count;
	    // The 80-byte buffer only sets chunk size; each read is appended until end of stream
	    // returns -1.
	    while ((count = rawStream.read(buffer)) != -1) {
		os.write(buffer, 0, count);
	    }
	    return new OCSPResponse(new ByteArrayInputStream(os.toByteArray()));
	}
    } 
}
