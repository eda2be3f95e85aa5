// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

// A screen the application draws itself: repaint() paints it into its 176 x 178 image.
public abstract class Canvas extends Frame
{
    final BufferedImage screen = new BufferedImage(176, 178, BufferedImage.TYPE_INT_RGB);

    public abstract void paint(Graphics g);

    // eventType 0 pressed, 1 released; eventCode the key
    public void processEvent(final int eventType, final int eventCode) {
    }

    public final void repaint() {
        synchronized (screen) {
            paint(new Graphics(screen));
        }
        Phone.refresh();
    }
}
