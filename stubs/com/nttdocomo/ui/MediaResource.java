// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** Media data: use() makes it ready, unuse() releases it, dispose() drops it. */
public interface MediaResource {
    void use();
    void unuse();
    void dispose();
}
