// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** Something that presents a media resource. */
public interface MediaPresenter {
    MediaResource getMediaResource();
}
