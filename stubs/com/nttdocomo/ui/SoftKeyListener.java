// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

// key 0 is soft key 1, key 1 soft key 2
public interface SoftKeyListener
{
    void softKeyPressed(int key);

    void softKeyReleased(int key);
}
