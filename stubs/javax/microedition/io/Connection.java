// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

import java.io.IOException;

/** Anything Connector.open() returns. */
public interface Connection {
    void close() throws IOException;
}
