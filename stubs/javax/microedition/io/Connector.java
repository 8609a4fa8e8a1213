// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

import java.io.*;

/**
 * Opens connections by URL:
 *   scratchpad:///N[;pos=P[,length=L]]  the phone's scratchpad N: file N.bin in the folder named
 *                                       by system property doja.scratchpad (default "scratchpad");
 *   resource:///name                    read-only, from the class path;
 *   http://... (and https://...)        a com.nttdocomo.io.HttpConnection.
 */
public class Connector {
    public static final int READ = 1, WRITE = 2, READ_WRITE = 3;
    private static final String SCRATCHPAD = "scratchpad:///", RESOURCE = "resource:///";

    Connector() { }

    public static Connection open(String url) throws IOException { return open(url, READ_WRITE, false); }
    public static Connection open(String url, int mode) throws IOException { return open(url, mode, false); }

    /** timeouts: whether a network connection gives up after 30 s without an answer. */
    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (mode < READ || mode > READ_WRITE) throw new IllegalArgumentException("mode " + mode);
        if (url.startsWith(SCRATCHPAD)) return scratchpad(url.substring(SCRATCHPAD.length()), mode);
        if (url.startsWith(RESOURCE)) {
            String name = url.substring(RESOURCE.length());
            if (Connector.class.getResource("/" + name) == null) {
                throw new ConnectionNotFoundException("no resource " + name);
            }
            return new LocalConnection(null, name, 0, -1, mode & READ);
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new HttpConnectionImpl(url, timeouts);
        }
        throw new ConnectionNotFoundException("unknown scheme: " + url);
    }

    public static DataInputStream openDataInputStream(String url) throws IOException {
        return new DataInputStream(openInputStream(url));
    }

    public static DataOutputStream openDataOutputStream(String url) throws IOException {
        return new DataOutputStream(openOutputStream(url));
    }

    public static InputStream openInputStream(String url) throws IOException {
        return ((InputConnection) open(url, READ)).openInputStream();
    }

    public static OutputStream openOutputStream(String url) throws IOException {
        return ((OutputConnection) open(url, WRITE)).openOutputStream();
    }

    private static Connection scratchpad(String spec, int mode) {
        int semi = spec.indexOf(';');
        int n = Integer.parseInt(semi < 0 ? spec : spec.substring(0, semi));
        long pos = 0, length = -1;
        String[] params = semi < 0 ? new String[0] : spec.substring(semi + 1).split(",");
        for (int i = 0; i < params.length; i++) {
            String p = params[i].trim();
            if (p.startsWith("pos=")) {
                pos = Long.parseLong(p.substring(4));
            } else if (p.startsWith("length=")) {
                length = Long.parseLong(p.substring(7));
            } else {
                throw new IllegalArgumentException("scratchpad parameter " + p);
            }
        }
        if (n < 0 || pos < 0) throw new IllegalArgumentException(SCRATCHPAD + spec);
        File dir = new File(System.getProperty("doja.scratchpad", "scratchpad"));
        return new LocalConnection(new File(dir, n + ".bin"), null, pos, length, mode);
    }
}
