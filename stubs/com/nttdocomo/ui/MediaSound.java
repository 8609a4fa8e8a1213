// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** A sound resource, played by an AudioPresenter. */
public interface MediaSound extends MediaResource {
}
