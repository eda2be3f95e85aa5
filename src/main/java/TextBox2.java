import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

public final class TextBox2
{
    // Draws the text word-wrapped, each line centred, the block centred in the box.
    public static final void drawWrapped(final int x, final int y, final int w, final int h, final Font f, final String text, final Graphics g) {
        final String[] lines = Menu.decodeMessages(text, f, w);
        int top = y + (h - lines.length * f.getHeight()) / 2;
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x + (w - f.getBBoxWidth(lines[i])) / 2, top + f.getAscent());
            top += f.getHeight();
        }
    }
}
