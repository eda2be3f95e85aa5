/*
 * Contract GameCanvas uses to paint, update and pass keys to a screen.
 */
import com.nttdocomo.ui.Graphics;

public interface Scene
{
    void paint(final Graphics g);

    void onKeyPressed(final int key);

    void onKeyReleased(final int key);

    void update();

    void setCommandHandler(final GameCanvas handler);
}
