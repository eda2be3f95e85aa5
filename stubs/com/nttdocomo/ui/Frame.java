// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

// A screen; Display shows one at a time, with two soft-key labels under it.
public abstract class Frame
{
    final String[] softLabels = new String[2];

    public void setSoftLabel(final int key, final String label) {
        softLabels[key] = label;
        Phone.refresh();
    }
}
