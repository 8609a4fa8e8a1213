// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.io;

import java.io.IOException;

/** An HTTP request: set the method, connect(), then read the response. */
public interface HttpConnection extends javax.microedition.io.ContentConnection {
    String GET = "GET";
    String POST = "POST";

    void setRequestMethod(String method) throws IOException;

    /** Sends the request; a response code other than 200 throws ConnectionException. */
    void connect() throws IOException;
    int getResponseCode() throws IOException;

    /** Content-Length of the response, -1 if unknown. */
    long getLength();
}
