// What the program's readers share: whether the stream could be opened.
public class StreamBase {

    public boolean opened;
}
