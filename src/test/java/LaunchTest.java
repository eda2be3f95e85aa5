/*
 * Runs whole launches against the local GameServer through the Game helpers and checks what ends
 * up loaded and stored. The first int of the scratchpad file is the load step. A refused check
 * stores -1 and sets AppLauncher.fatalError, the trial flag, while an unreachable server on a
 * first launch shows texts[3] with Exit. Some tests run only startup and then read the stored
 * step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.io.PhoneConnector;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Phone;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class LaunchTest
{
    @Test
    public void firstLaunchDownloadsTheDataThenGoesOnAsATrial() throws Exception {
        Game.start();
        assertTrue(Display.getCurrent() instanceof GameCanvas);
        // The splash is as wide as the 176-pixel screen.
        assertEquals(176, AppLauncher.splashImage.getWidth());
        for (int i = 0; i < 25; ++i) {
            assertNotNull(RaceRenderer.riderImages[i]);
            // images has 24 slots and opponentImages five sizes, so the index is clamped and
            // cycled while all 25 rider images are checked.
            assertNotNull(MotoGP3.images[Math.min(i, 23)]);
            assertNotNull(RaceRenderer.opponentImages[0][i % 5][0]);
        }
        // each piece in its place: the banner, a crashed bike, the farthest opponent, the best laps
        assertEquals(10, MotoGP3.images[2].getHeight());
        assertEquals(48, RaceRenderer.riderImages[17].getWidth());
        assertEquals(6, RaceRenderer.opponentImages[0][4][0].getWidth());
        assertTrue(MotoGP3.musicEnabled);
        assertEquals(300000, RaceLogic.highScores[14][7]);
        // the subscription was refused: the server's lines were shown, the game goes on as a trial
        assertTrue(AppLauncher.messages.length >= 2);
        // storedLoadStep reads the first int of the scratchpad, where the refusal left -1.
        assertTrue(AppLauncher.fatalError);
        assertEquals(-1, Game.storedLoadStep());
    }

    // A slow network brings each answer in reads of at most 1000 bytes: the whole pack is stored.
    @Test
    public void firstLaunchOverASlowNetworkStoresEveryPieceWhole() throws Exception {
        Game.newScratchpad();
        final MotoGP3 app = Game.app(Game.url("/check"), Game.url("/pack?v=1"));
        // Every http connection is wrapped in a proxy that forwards all calls except
        // openInputStream, whose stream then gives at most 1000 bytes per read.
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(final String name, final int mode, final boolean timeouts) throws IOException {
                final Connection http = new PhoneConnector().open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpConnection.class }, (proxy, method, args) ->
                    !method.getName().equals("openInputStream") ? method.invoke(http, args) : new FilterInputStream((InputStream) method.invoke(http)) {
                        public int read(final byte[] b, final int off, final int len) throws IOException {
                            return super.read(b, off, Math.min(len, 1000));
                        }
                    });
            }
        });
        Game.run(app::start);
        assertTrue(Display.getCurrent() instanceof GameCanvas);
        assertEquals(64, MotoGP3.images[3].getHeight());
        assertEquals(300000, RaceLogic.highScores[14][7]);
    }

    @Test
    public void laterLaunchReadsTheStoredTableAndFetchesNothing() throws Exception {
        Game.start();
        Game.halt();
        // Cleared so that an image present afterwards must have come from the stored data.
        MotoGP3.images[3] = null;
        // nothing listens at the data URL: a download would end in texts[3]
        Game.run(Game.app(Game.url("/check"), Game.deadUrl())::start);
        assertTrue(Display.getCurrent() instanceof GameCanvas);
        assertEquals(64, MotoGP3.images[3].getHeight());
        // The check still answers with a refusal, so the trial remains.
        assertTrue(AppLauncher.fatalError);
    }

    @Test
    public void noServerOnFirstLaunchShowsTheNetworkMessageWithExit() throws Exception {
        Game.newScratchpad();
        final String dead = Game.deadUrl();
        // Only startup runs. Game.run returns as soon as the message panel shows text.
        Game.run(Game.app(dead, dead)::startup);
        assertEquals(AppLauncher.texts[3], Phone.text());
        assertEquals("Exit", Phone.softLabel(0));
        // The launch thread is interrupted rather than left running into the next test.
        Game.thread.interrupt();
    }

    // 1-5 count on unchecked; 6-10 check and count on without network; 0, over 10 and -1 check.
    // A refusal stores -1 and makes a trial.
    @Test
    public void loadStepRules() throws Exception {
        Game.start();
        Game.halt();
        final String check = Game.url("/check");
        final String noNetwork = Game.deadUrl();
        assertEquals(4, launchAt(3, noNetwork));
        assertFalse(AppLauncher.fatalError);
        assertEquals(9, launchAt(8, noNetwork));
        assertFalse(AppLauncher.fatalError);
        assertEquals(-1, launchAt(8, check));
        assertTrue(AppLauncher.fatalError);
        assertEquals(-1, launchAt(0, check));
        assertEquals(-1, launchAt(-1, check));
        assertTrue(AppLauncher.fatalError);
        // Step 11 with the check unreachable is reset to 0, and the network message appears.
        assertEquals(0, launchAt(11, noNetwork));
        assertEquals(AppLauncher.texts[3], Phone.text());
        Game.thread.interrupt();
    }

    private static int launchAt(final int loadStep, final String check) throws Exception {
        // Overwrites only the first four bytes, the stored step, and keeps the downloaded data
        // after it.
        try (RandomAccessFile file = new RandomAccessFile(System.getProperty("scratchpad"), "rw")) {
            file.writeInt(loadStep);
        }
        // A dead data URL means nothing is downloaded, so the result comes from the step rules
        // alone.
        Game.run(Game.app(check, Game.deadUrl())::startup);
        return Game.storedLoadStep();
    }
}
