// Stand-in for the phone (DoJa runtime), in plain Java SE: the runner that does what the phone does.
package com.nttdocomo.ui;

import com.nttdocomo.io.PhoneConnector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

// java com.nttdocomo.ui.Phone CLASS URL0 URL1 [-Dscratchpad=FILE]: starts the i-appli CLASS with
// its two arguments and shows the current Frame in a window, soft-key labels under it. Keys:
// digits 0-9, arrows 16-19, Enter 20, F1 soft key 1 (21), F2 soft key 2 (22).
public final class Phone
{
    private static final int LABELS = 18;
    private static JComponent view;

    // Registers the phone's connections, then creates the application as the phone does.
    public static IApplication launch(final String className, final String[] args) throws Exception {
        PhoneConnector.register();
        IApplication.args = args;
        return (IApplication) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // A key event (type 0 pressed, 1 released) to the current Frame: a Canvas gets it, a Panel
    // passes its soft keys to its SoftKeyListener.
    public static void key(final int type, final int code) {
        final Frame frame = Display.getCurrent();
        if (frame instanceof Canvas) {
            ((Canvas) frame).processEvent(type, code);
        }
        else if (frame instanceof Panel && ((Panel) frame).listener != null && (code == 21 || code == 22)) {
            // A Panel here reacts only to soft keys 21 and 22, and any other key is dropped; on
            // DoJa the arrow and select keys also move and use the focus among the Panel's
            // components.
            final SoftKeyListener listener = ((Panel) frame).listener;
            if (type == 0) {
                listener.softKeyPressed(code - 21);
            }
            else {
                listener.softKeyReleased(code - 21);
            }
        }
    }

    // The text boxes of the current Panel, a line each; null for a Canvas.
    public static String text() {
        final Frame frame = Display.getCurrent();
        if (!(frame instanceof Panel)) {
            return null;
        }
        final StringBuilder text = new StringBuilder();
        // Only TextBox components are collected, and screen() draws nothing but this text. Any
        // other component added to a Panel is neither reported nor shown, unlike DoJa, where a
        // Panel displays every component it holds.
        for (final Component component : ((Panel) frame).components) {
            if (component instanceof TextBox) {
                text.append(text.length() > 0 ? "\n" : "").append(((TextBox) component).text);
            }
        }
        return text.toString();
    }

    public static String softLabel(final int key) {
        final Frame frame = Display.getCurrent();
        return frame == null ? null : frame.softLabels[key];
    }

    // What the screen shows: the current Frame over the soft-key labels.
    public static BufferedImage screen() {
        final BufferedImage image = new BufferedImage(176, 178 + LABELS, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setFont(Font.getDefaultFont().awt);
        final FontMetrics metrics = g.getFontMetrics();
        final Frame frame = Display.getCurrent();
        if (frame instanceof Canvas) {
            synchronized (((Canvas) frame).screen) {
                g.drawImage(((Canvas) frame).screen, 0, 0, null);
            }
        }
        else if (frame != null) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 176, 178);
            g.setColor(Color.BLACK);
            int y = metrics.getAscent();
            for (final String line : text().split("\n")) {
                String rest = line;
                while (rest.length() > 0) {
                    int cut = rest.length();
                    while (cut > 1 && metrics.stringWidth(rest.substring(0, cut)) > 172) {
                        cut = rest.lastIndexOf(' ', cut - 1) > 0 ? rest.lastIndexOf(' ', cut - 1) : cut - 1;
                    }
                    g.drawString(rest.substring(0, cut), 2, y);
                    rest = rest.substring(cut).trim();
                    y += metrics.getHeight();
                }
            }
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 178, 176, LABELS);
        g.setColor(Color.WHITE);
        if (frame != null && frame.softLabels[0] != null) {
            g.drawString(frame.softLabels[0], 2, 178 + metrics.getAscent());
        }
        if (frame != null && frame.softLabels[1] != null) {
            g.drawString(frame.softLabels[1], 174 - metrics.stringWidth(frame.softLabels[1]), 178 + metrics.getAscent());
        }
        g.dispose();
        return image;
    }

    static void refresh() {
        if (view != null) {
            view.repaint();
        }
    }

    private static int keyCode(final KeyEvent e) {
        final int k = e.getKeyCode();
        if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) {
            return k - KeyEvent.VK_0;
        }
        switch (k) {
            case KeyEvent.VK_LEFT: return 16;
            case KeyEvent.VK_UP: return 17;
            case KeyEvent.VK_RIGHT: return 18;
            case KeyEvent.VK_DOWN: return 19;
            case KeyEvent.VK_ENTER: return 20;
            case KeyEvent.VK_F1: return 21;
            case KeyEvent.VK_F2: return 22;
            default: return -1;
        }
    }

    public static void main(final String[] args) throws Exception {
        final IApplication app = launch(args[0], new String[] { args[1], args[2] });
        IApplication.onTerminate = () -> System.exit(0);
        view = new JComponent() {
            protected void paintComponent(final java.awt.Graphics g) {
                g.drawImage(screen(), 0, 0, getWidth(), getHeight(), null);
            }
        };
        view.setPreferredSize(new Dimension(176 * 2, (178 + LABELS) * 2));
        final JFrame window = new JFrame(args[0]);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.add(view);
        window.pack();
        view.setFocusable(true);
        view.setFocusTraversalKeysEnabled(false);
        view.addKeyListener(new KeyAdapter() {
            public void keyPressed(final KeyEvent e) {
                if (keyCode(e) >= 0) {
                    key(0, keyCode(e));
                }
            }

            public void keyReleased(final KeyEvent e) {
                if (keyCode(e) >= 0) {
                    key(1, keyCode(e));
                }
            }
        });
        window.setVisible(true);
        view.requestFocusInWindow();
        app.start();
    }
}
