// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

/** No such target, or a scheme Connector does not know. */
public class ConnectionNotFoundException extends java.io.IOException {
    private static final long serialVersionUID = 1L;

    public ConnectionNotFoundException() { }
    public ConnectionNotFoundException(String message) { super(message); }
}
