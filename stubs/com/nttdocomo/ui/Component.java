// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

public class Component
{
    public void setSize(final int w, final int h) {
    }
}
