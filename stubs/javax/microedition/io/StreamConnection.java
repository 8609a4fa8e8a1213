// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package javax.microedition.io;

/** A connection that can be read and written. */
public interface StreamConnection extends InputConnection, OutputConnection {
}
