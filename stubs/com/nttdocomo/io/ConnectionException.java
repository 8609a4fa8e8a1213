// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.io;

/** A connection that failed; for HTTP the status is the response code. */
public class ConnectionException extends java.io.IOException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public ConnectionException(int status) {
        super("connection failed, status " + status);
        this.status = status;
    }

    public int getStatus() { return status; }
}
