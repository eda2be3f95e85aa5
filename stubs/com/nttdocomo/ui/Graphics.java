// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

// Draws onto a Canvas's image. Colours are 0xRRGGBB.
public class Graphics
{
    // the colour names 0 to 15: black, blue, lime, aqua, red, fuchsia, yellow, white, then the darker ones
    private static final int[] NAMED = {
        0x000000, 0x0000ff, 0x00ff00, 0x00ffff, 0xff0000, 0xff00ff, 0xffff00, 0xffffff,
        0x808080, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0xc0c0c0
    };
    private final Graphics2D g;

    Graphics(final BufferedImage target) {
        g = target.createGraphics();
        g.setFont(Font.getDefaultFont().awt);
    }

    public static int getColorOfRGB(final int r, final int gr, final int b) {
        return (r & 255) << 16 | (gr & 255) << 8 | b & 255;
    }

    public static int getColorOfName(final int name) {
        return NAMED[name];
    }

    public void lock() {
    }

    public void unlock(final boolean forced) {
    }

    public void setColor(final int color) {
        g.setColor(new Color(color));
    }

    public void fillRect(final int x, final int y, final int w, final int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(final int x, final int y, final int w, final int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillPolygon(final int[] xs, final int[] ys, final int count) {
        g.fillPolygon(xs, ys, count);
    }

    public void drawImage(final Image image, final int x, final int y) {
        g.drawImage(image.image, x, y, null);
    }

    // y is the baseline
    public void drawString(final String text, final int x, final int y) {
        g.drawString(text, x, y);
    }
}
