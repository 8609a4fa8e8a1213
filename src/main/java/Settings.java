public final class Settings {

    public byte kind;

    public Settings() {
        this.kind = 3;
    }
}
