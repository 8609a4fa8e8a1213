// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

import java.io.*;

/** A scratchpad file (file != null), from pos on, or a class-path resource. */
final class LocalConnection implements StreamConnection {
    private final File file;
    private final String resource;
    private final long pos, length;
    private final int mode;

    LocalConnection(File file, String resource, long pos, long length, int mode) {
        this.file = file;
        this.resource = resource;
        this.pos = pos;
        this.length = length;
        this.mode = mode;
    }

    /** A missing scratchpad file reads as empty. */
    public InputStream openInputStream() throws IOException {
        check(Connector.READ);
        if (file == null) {
            InputStream in = Connector.class.getResourceAsStream("/" + resource);
            if (in == null) throw new ConnectionNotFoundException("no resource " + resource);
            return in;
        }
        if (!file.exists()) return new ByteArrayInputStream(new byte[0]);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long end = length < 0 ? raf.length() : Math.min(raf.length(), pos + length);
            byte[] data = new byte[(int) Math.max(0, end - pos)];
            raf.seek(pos);
            raf.readFully(data);
            return new ByteArrayInputStream(data);
        } finally {
            raf.close();
        }
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Overwrites the scratchpad from pos on, growing the file as needed. */
    public OutputStream openOutputStream() throws IOException {
        if (file == null) throw new IOException("resources are read-only");
        check(Connector.WRITE);
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(pos);
        return new OutputStream() {
            public void write(int b) throws IOException { raf.write(b); }

            public void write(byte[] b, int off, int len) throws IOException { raf.write(b, off, len); }

            public void close() throws IOException { raf.close(); }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * This close() does nothing, so streams can still be opened afterwards; a CLDC connection
     * instead throws IOException from I/O methods once closed.
     */
    public void close() { }

    private void check(int need) throws IOException {
        if ((mode & need) == 0) {
            throw new IOException("not opened for " + (need == Connector.READ ? "reading" : "writing"));
        }
    }
}
