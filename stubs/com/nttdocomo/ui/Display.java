// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

public final class Display
{
    private static volatile Frame current;

    public static void setCurrent(final Frame frame) {
        current = frame;
        if (frame instanceof Canvas) {
            ((Canvas) frame).repaint();
        }
        else {
            Phone.refresh();
        }
    }

    public static Frame getCurrent() {
        return current;
    }
}
