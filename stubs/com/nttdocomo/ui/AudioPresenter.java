// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

// The phone's sound device is not rebuilt: the presenter plays nothing aloud.
public class AudioPresenter
{
    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    public void setSound(final MediaSound mediaSound) {
    }

    public void play() {
    }

    public void stop() {
    }
}
