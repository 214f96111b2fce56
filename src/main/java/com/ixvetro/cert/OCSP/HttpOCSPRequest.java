package com.ixvetro.cert.OCSP;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;

/** Used to send OCSP requests over HTTP, and to read them when received.

    When sending an OCSP request, a new HTTP connection to the target URL is
    produced.

    When constructing an <code>HttpOCSPRequest</code> from an input stream, the
    input stream is assumed to accept an actual HTTP request, and to be
    at the beginning of that request.

    The only HTTP method supported is POST.  If an HTTP request for another
    method is received, the InvalidHttpRequest exception is thrown.

    Valid request types are "application/ocsp-request".

    The exceptions thrown when invalid data is received are 
    {@link MalformedRequestException MalformedRequestException}
    for data format problems at the OCSP level, and {@link InvalidHttpRequestException 
    InvalidHttpRequestException} for problems at the HTTP level.
 */
public class HttpOCSPRequest {

    /**
     * url is null for a request read from a stream, and only getResponse() uses it.
     */
    private OCSPRequest request;
    private URL url;

    /** Creates an HTTP OCSP request to be sent to the given URL.
        @param theRequest the OCSP request
        @param url the URL to which to send this request
     */
    public HttpOCSPRequest(OCSPRequest theRequest, URL url) {
        this.url = url;
        this.request = theRequest;
    }


    /** Creates an HTTP OCSP request from the given stream.
        @param is the stream from which to read the HTTP request
        @exception IOException thrown by the InputStream
        @exception InvalidHttpRequestException 
        @exception MalformedRequestException
    */
    public HttpOCSPRequest(InputStream is) throws IOException {
        // The request line must start with "POST /". Any other method is rejected before headers
        // are read.
        String line = readLine(is);
        if (!line.startsWith("POST /")) {
            throw new InvalidHttpRequestException("HTTP request method not supported");
        }
        String cType;
        boolean foundCType = false;
        // Stops at the empty line that ends the headers, or at end of stream, where readLine
        // returns "".
        while (!line.equals("")) {
            line = readLine(is);
            if (line.toLowerCase().startsWith("content-type")) {
                // Assumes exactly one space after the colon. The value starts at offset 14, the
                // length of "content-type: ".
                cType = line.substring("content-type: ".length());
                if (!cType.equalsIgnoreCase("application/ocsp-request")) {
                    throw new InvalidHttpRequestException
                        ("Expected content type 'application/ocsp-request', "+
                         "got '"+cType+"'");
                }
                foundCType = true;
            }
        }
        if (!foundCType) {
            throw new InvalidHttpRequestException("Content-Type missing");
        }
        // readLine consumed nothing past the blank line, so the stream is at the start of the
        // body.
        request = new OCSPRequest(is);
    }


    /** Sends the OCSPRequest via the HTTPURLConnection and returns
        the OCSP response, once it is received.
        @param request the OCSP request to be sent.
        @param conn the HTTP connection over which to send.
        @return the OCSP response received, or null if the HTTP response
        has a content type other than "application/ocsp-response".
        @exception IOException when the underlying layer throws it
    */
    public static OCSPResponse getResponse (OCSPRequest request, HttpURLConnection conn) 
        throws IOException {
        // sendRequest has already opened the input stream, so the content type of the reply is
        // available.
        sendRequest(request, conn);
        String cType = conn.getContentType();
        if (cType.equalsIgnoreCase("application/ocsp-response")) {
            Object content = conn.getContent();
            // What getContent returns depends on installed content handlers, so both a stream and
            // a parsed object are accepted.
            if (content instanceof InputStream) {
                return new OCSPResponse((InputStream) content);
            } else if (content instanceof OCSPResponse) {
                return (OCSPResponse) content;
            } else {
                throw new UnknownServiceException("OCSPResponse expected");
            }
        } 
        return null;
    }

    /** Sends the OCSPRequest and returns
        the OCSP response, once it is received.
        @return the OCSP response received, or null if the HTTP response
        has a content type other than "application/ocsp-response".
        @exception IOException when the underlying layer throws it
    */
    public OCSPResponse getResponse () throws IOException {        
        // Each call opens a new connection and sends the request again; the static form takes
        // the reply as a stream or as a parsed response.
        return getResponse(request, (HttpURLConnection) url.openConnection());
    }

    /** Creates and populates properties of an HTTP transaction so as to meet
        OCSP requirements.
    */
    private static void sendRequest(OCSPRequest request, HttpURLConnection conn) 
        throws IOException {
        // All of these must be set before getOutputStream, because HttpURLConnection refuses
        // method and property changes once connected.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/ocsp-request");
        // The length is the DER size of the request, which is what is written below.
        conn.setRequestProperty("Content-Length", String.valueOf(request.length()));
        OutputStream out = conn.getOutputStream();
        out.write(Utils.toBytes(request));
        out.flush();
        out.close();
        // Forces the exchange to complete so the response headers can be read. It throws
        // IOException on an HTTP error status.
        conn.getInputStream();
    }


    /** 
        @return the OCSP request contained in this HTTP request
    */
    public OCSPRequest getRequest() {
        return request;
    }
    
    
    /**
     * Reads one byte at a time so nothing past the headers is consumed. Only CRLF ends a line, and
     * at end of stream the text read so far is returned unstripped.
     */
    private String readLine(InputStream is) throws IOException {
        byte[] b = new byte[1];
        String result = new String();
        do {
            if (is.read(b) != -1) {
                result += new String(b);
            } else {
                return result;
            }
        } while (!result.endsWith("\r\n"));
    
        // Removes the two-character CRLF terminator.
        return result.substring(0,result.length()-2);
    }
}
