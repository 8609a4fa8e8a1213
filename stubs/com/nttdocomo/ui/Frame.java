// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** A screen that Display can show; Canvas is the only kind here. */
public abstract class Frame {
}
