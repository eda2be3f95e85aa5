/*
 * Full-screen loading display: a progress bar along the bottom, with the splash image in state 1,
 * or AppLauncher.messages as text lines in state 3. Every member is static and works through the
 * last constructed instance, so the constructor must run before tick or waitFrame. Callers step
 * progress with tick, switch phase with setState and poll getState, while processEvent turns a key
 * press on the message screen back into state 1.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

public final class LoadingCanvas extends Canvas
{
    public static Font keyTable = Font.getDefaultFont();
    private static LoadingCanvas current;
    /**
     * paint divides by this, so it must stay above 0; it starts at 1 so frames drawn before
     * setTotal are safe.
     */
    private static int total = 1;
    private static int progress;
    // 0 downloading, 1 checking access, 3 showing AppLauncher.messages until a key is pressed
    private static volatile int state;

    public LoadingCanvas() {
        LoadingCanvas.current = this;
        LoadingCanvas.progress = 0;
        LoadingCanvas.state = 0;
    }

    public static final void setTotal(final int n) {
        LoadingCanvas.total = n;
    }

    public static final void tick() {
        ++LoadingCanvas.progress;
        LoadingCanvas.current.repaint();
    }

    public static final void reset() {
        LoadingCanvas.progress = 0;
    }

    public static final void setState(final int newState) {
        LoadingCanvas.state = newState;
    }

    public static final int getState() {
        return LoadingCanvas.state;
    }

    public static final void waitFrame() {
        LoadingCanvas.current.repaint();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
    }

    public final void paint(final Graphics g) {
        g.setColor(Graphics.getColorOfName(0));
        g.fillRect(0, 0, 176, 178);
        g.setColor(Graphics.getColorOfName(7));
        if (LoadingCanvas.state == 3) {
            for (int i = 0; i < AppLauncher.messages.length; ++i) {
                g.drawString(AppLauncher.messages[i], 0, i * keyTable.getHeight() + keyTable.getAscent());
            }
            return;
        }
        if (LoadingCanvas.state == 1 && AppLauncher.splashImage != null) {
            g.drawImage(AppLauncher.splashImage, 0, 0);
        }
        g.drawRect(20, 160, 136, 8);
        // Progress is clamped to total and multiplied before dividing: total 20 and progress 5
        // give 136 * 5 / 20 = 34 pixels, and extra ticks never overrun the frame.
        g.fillRect(20, 160, 136 * Math.min(LoadingCanvas.progress, LoadingCanvas.total) / LoadingCanvas.total, 8);
    }

    public final void processEvent(final int eventType, final int eventCode) {
        if (eventType == 0 && LoadingCanvas.state == 3) {
            LoadingCanvas.state = 1;
        }
    }
}
