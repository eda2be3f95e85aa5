import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Phone;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

// Launches the game as the phone does: the server stand-in on loopback at a free port, the
// scratchpad in a temporary folder.
final class Game
{
    static HttpServer server;
    static Thread thread;
    static GameCanvas canvas;

    static String url(final String path) throws Exception {
        if (server == null) {
            server = GameServer.start(0);
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    // a URL on loopback where nothing listens
    static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/pack?v=1";
        }
    }

    static void newScratchpad() throws Exception {
        final File file = File.createTempFile("scratchpad", ".bin");
        file.delete();
        file.deleteOnExit();
        System.setProperty("scratchpad", file.getPath());
    }

    static int storedLoadStep() throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("scratchpad")))) {
            return in.readInt();
        }
    }

    // the state of AppLauncher and GameCanvas as a new launch of the phone finds it
    static MotoGP3 app(final String check, final String data) throws Exception {
        final Field errorCode = AppLauncher.class.getDeclaredField("errorCode");
        errorCode.setAccessible(true);
        errorCode.setInt(null, 0);
        AppLauncher.offlineMode = false;
        AppLauncher.fatalError = false;
        AppLauncher.messages = null;
        GameCanvas.state = 1;
        GameCanvas.musicPlaying = false;
        Display.setCurrent(null);
        return (MotoGP3) Phone.launch("MotoGP3", new String[] { check, data });
    }

    // Runs the job as the phone's application thread; a key is pressed whenever the loading
    // screen shows the server's message. Returns once the game or a message Panel is shown.
    static void run(final Runnable job) throws Exception {
        thread = new Thread(job);
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) -> {});
        thread.start();
        while (thread.isAlive() && !(Display.getCurrent() instanceof GameCanvas) && Phone.text() == null) {
            if (Display.getCurrent() instanceof LoadingCanvas && LoadingCanvas.getState() == 3) {
                Phone.key(0, 20);
            }
            Thread.sleep(20);
        }
    }

    // a first launch, up to the menus; the game loop of an earlier one is stopped
    static void start() throws Exception {
        if (thread != null && thread.isAlive()) {
            halt();
        }
        newScratchpad();
        run(app(url("/check"), url("/pack?v=1"))::start);
        canvas = (GameCanvas) Display.getCurrent();
    }

    // Stops the game loop so that the test runs the frames itself.
    static void halt() throws Exception {
        GameCanvas.currentScene = null;
        thread.join();
        GameCanvas.currentScene = GameCanvas.baseScene;
    }

    // one frame of the game loop, ms after the last
    static void frame(final int ms) {
        RaceLogic.lastFrameTime = System.currentTimeMillis() - ms;
        GameCanvas.currentScene.update();
        canvas.repaint();
    }

    static void keys(final int... codes) {
        for (final int code : codes) {
            Phone.key(0, code);
            Phone.key(1, code);
        }
    }

    static void waitFor(final BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
