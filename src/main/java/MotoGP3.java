/*
 * Game entry point: after startup, it loads 24 general images (indices 1–24), 25 rider images
 * (25–49) and five opponent images (50–54), reads the music from the scratchpad at piece 55's
 * offset, then loads slot layouts and high scores. Menu and GameCanvas are wired to each other
 * before the canvas is shown and its loop entered.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.util.Random;

public final class MotoGP3 extends AppLauncher
{
    public static Image[] images = new Image[24];
    public static AudioPresenter[] sounds = new AudioPresenter[1];
    public static Random random = new Random();
    public static boolean musicEnabled = false;

    public final void start() {
        this.startup();
        for (int i = 0; i < 24; ++i) {
            MotoGP3.images[i] = loadImage(1 + i);
        }
        for (int i = 0; i < 25; ++i) {
            RaceRenderer.riderImages[i] = loadImage(25 + i);
        }
        for (int d = 0; d < 5; ++d) {
            RaceRenderer.opponentImages[0][d][0] = loadImage(50 + d);
        }
        // Any failure in this block is swallowed and leaves musicEnabled false, so the game runs
        // without music.
        try {
            final MediaSound music = MediaManager.getSound("scratchpad:///0;pos=" + pieceOffset(55));
            music.use();
            MotoGP3.sounds[0] = AudioPresenter.getAudioPresenter();
            MotoGP3.sounds[0].setSound(music);
            MotoGP3.musicEnabled = true;
        }
        catch (Exception ex) {}
        RaceLogic.loadSlotLayouts(66);
        RaceLogic.loadHighScores();
        final Menu menu = new Menu();
        final GameCanvas canvas = new GameCanvas(menu);
        menu.setCommandHandler(canvas);
        Display.setCurrent(canvas);
        canvas.gameLoop();
    }
}
