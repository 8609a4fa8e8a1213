// Object 2 of the host layer's page (35), kept by the scene.
public final class Handler {
}
