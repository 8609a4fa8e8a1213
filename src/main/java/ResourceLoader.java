/*
 * Each constructor stores the mode first, then opens the source: two pass it to
 * ArrayOps.openStream, the short one with a 1024 buffer and the flag set, while the named-entry
 * constructor builds the path itself, opens it with openEntry and reads a two-size header.
 */
import com.nttdocomo.util.JarInflater;

import java.io.InputStream;

// Reads a named resource through a buffered, optionally inflated stream.
public final class ResourceLoader  extends StreamBase {

    public byte[] window;
    public byte[] input;
    public byte state;
    public byte mode;
    
    public int inputPos;
    public int windowPos;
    public int windowEnd;
    
    public JarInflater inflater;
    public InputStream stream;
    public int size;
    
    public boolean closed;
    public boolean eof;
    
    public BigNum header;
    public BigNum nameBuffer;
    
    public int bytesRead;

    public ResourceLoader(BigNum sl, byte extension, int mode) {
        this.mode = (byte) mode;
        ArrayOps.openStream(sl, extension, 1024, true, this);
    }

    // Opens the entry "/" + name + "." and reads the two leading sizes.
    public ResourceLoader(BigNum sl, int mode) {
        this.mode = (byte) mode;

        window = new byte[4];

        nameBuffer = new BigNum();
        header = new BigNum();

        // header keeps the name as given, and nameBuffer receives the built path.
        ArrayOps.copyText(sl, header);

        BigNum sep = this.nameBuffer;
        BigNum path = new BigNum(new short[]{47, 0});
        path = path.add(sl);
        path = path.add(new BigNum(new short[]{46, 0}));
        ArrayOps.copyText(path, sep);
        
        ArrayOps.openEntry(0, this);
        if (stream != null) {
            windowEnd = 4096;
            windowPos = windowEnd;
            int size1 = ArrayOps.readSize(this);
            int size2 = ArrayOps.readSize(this);
            // inputPos moves by eight for the two sizes just read.
            inputPos += 8;
            // A zero first size, or a second below the first, yields the second: 0 and 500 give
            // 500, 800 and 500 give 500, while 300 and 500 keep 300.
            if (size1 == 0 || size2 < size1) {
            	size1 = size2;
            }
            windowPos = size1;
            windowEnd = size2;
            size = size1;
            ArrayOps.skipTo(0, this);
        }
    }

    public ResourceLoader(BigNum source, byte extension, int bufferSize, boolean flag, int mode) {
    	this.mode = (byte) mode;
        ArrayOps.openStream(source, extension, bufferSize, flag, this);
    }

}
