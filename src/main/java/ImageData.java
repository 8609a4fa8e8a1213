/*
 * Holds one image resource: a platform Image or MediaImage, raw bytes, an origin, flags and a link
 * to the next entry. For kind 0 and any kind other than 1, 2 or 3, the constructor prepares a
 * 3-entry offsets array and size 13, and sets the low 16 bits of flags to 36928 while keeping the
 * high bits. Kind 1 gets only the offsets array, and kinds 2 and 3 keep defaults.
 */
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;

public final class ImageData {

    public short[] offsets;
    public byte kind;
    public Image image;
    public MediaImage mediaImage;
    public byte[] data;
    public short originX;
    public short originY;
    public int flags;
    public int size;
    public ImageData next;

    public ImageData(int kernelType) {
        this.kind = (byte) kernelType;

        switch (kernelType) {
            case 0:
                this.data = null;
                this.offsets = new short[3];
                this.size = 13;
                this.flags &= -65536;
                this.flags |= 36928;
                break;
            case 1:
                this.data = null;
                this.offsets = new short[3];
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                this.data = null;
                this.offsets = new short[3];
                this.size = 13;
                this.flags &= -65536;
                this.flags |= 36928;
                break;
        }
    }
}
