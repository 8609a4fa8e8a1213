// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** A failure in the user-interface platform, such as image data it cannot decode. */
public class UIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UIException() { }
    public UIException(String message) { super(message); }
}
