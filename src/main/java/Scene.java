import com.nttdocomo.ui.Graphics;

public interface Scene
{
    void paint(final Graphics g);

    void onKeyPressed(final int key);

    void onKeyReleased(final int key);

    // one frame's update
    void reset();

    void setCommandHandler(final GameCanvas handler);
}
