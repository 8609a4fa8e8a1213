// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** The i-appli. Host hooks (not DoJa API): setExitHook, and the flag terminated for tests. */
public abstract class IApplication {
    private static volatile IApplication current;
    private static volatile Runnable exitHook;

    /** Set by terminate(). */
    public static volatile boolean terminated;

    /** Registers the new application as the current one. */
    public IApplication() { current = this; }
    public static IApplication getCurrentApp() { return current; }
    public abstract void start();

    /** Called when the application comes back after being suspended. */
    public void resume() { }

    /** Ends the application: sets terminated and runs the host's exit hook, if one is set. */
    public void terminate() {
        terminated = true;
        Runnable hook = exitHook;
        if (hook != null) hook.run();
    }

    /** The server the i-appli came from: system property doja.sourceURL, or null. */
    public String getSourceURL() { return System.getProperty("doja.sourceURL"); }

    /** Host hook: what terminate() does besides setting the flag; null for nothing. */
    public static void setExitHook(Runnable hook) { exitHook = hook; }
}
