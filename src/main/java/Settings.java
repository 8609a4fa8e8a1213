/**
 * Holds a language selection that starts at 3.
 */
public final class Settings {

    public byte language;

    public Settings() {
        this.language = 3;
    }
}
