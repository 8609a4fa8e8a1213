// The phone the program runs on: started once the program first ran.
public final class Device {

    public static Device current;
    public boolean started;
}
