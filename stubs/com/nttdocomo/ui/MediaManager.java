// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

// Media read through the phone's connections (a scratchpad: URL with pos=, say).
public final class MediaManager
{
    public static MediaImage getImage(final String url) {
        return new MediaImage() {
            private Image image;

            public void use() throws IOException {
                final InputStream in = Connector.openInputStream(url);
                try {
                    final BufferedImage decoded = ImageIO.read(in);
                    if (decoded == null) {
                        throw new IOException("no image at " + url);
                    }
                    image = new Image(decoded);
                }
                finally {
                    in.close();
                }
            }

            public void unuse() {
                image = null;
            }

            public Image getImage() {
                return image;
            }
        };
    }

    public static MediaSound getSound(final String url) {
        return new MediaSound() {
            public void use() throws IOException {
                Connector.openInputStream(url).close();
            }

            public void unuse() {
            }
        };
    }
}
