// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** An image resource; getImage() works after use(). */
public interface MediaImage extends MediaResource {
    Image getImage();
}
