// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** Receives a presenter's events, such as AudioPresenter.AUDIO_COMPLETE. */
public interface MediaListener {
    void mediaAction(MediaPresenter source, int type, int param);
}
