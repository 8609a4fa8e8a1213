// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.util;

/** Data that is not a readable jar/zip archive. */
public class JarFormatException extends java.io.IOException {
    private static final long serialVersionUID = 1L;

    public JarFormatException() { }
    public JarFormatException(String message) { super(message); }
}
