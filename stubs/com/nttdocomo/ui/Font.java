// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font
{
    private static Font defaultFont;
    final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font(final java.awt.Font awt) {
        this.awt = awt;
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);
    }

    public static synchronized Font getDefaultFont() {
        if (defaultFont == null) {
            // A fixed 12-point sans-serif font, not the handset's own default font.
            defaultFont = new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12));
        }
        return defaultFont;
    }

    public int getHeight() {
        return metrics.getHeight();
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public int getBBoxWidth(final String text) {
        return metrics.stringWidth(text);
    }
}
