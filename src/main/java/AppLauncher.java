/*
 * Boots the application: it shows a loading canvas, makes sure a table of data pieces exists in
 * scratchpad storage, loads the splash image from piece 0, then checks access with a server and
 * keeps a persistent step counter. If no table is stored, the pieces are downloaded and written
 * there first. The constructor must run before startup, because it fills serverUrl and urlPrefix
 * from the launch arguments and sets the shared instance used by showMessage, openPieceOutput and
 * the soft-key listener. Scratchpad layout: the step int sits at position 0, the piece table at
 * position 4, and piece bytes start at dataOffset, one after another. errorCode picks the text
 * shown when access fails, and 0 means no error.
 */
import com.nttdocomo.io.ConnectionException;
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Component;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;
import com.nttdocomo.ui.Panel;
import com.nttdocomo.ui.SoftKeyListener;
import com.nttdocomo.ui.TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public abstract class AppLauncher extends IApplication implements SoftKeyListener
{
    /**
     * serverUrl is the first launch argument. urlPrefix is the second argument plus "&part=", and
     * downloadPieces appends "data" and a piece number to it.
     */
    private static String serverUrl, urlPrefix;
    /**
     * Persistent counter stored at scratchpad position 0. validateAccess reads it, moves it and
     * writes it back each launch, and it returns false only when the counter ends at 0.
     */
    protected static int loadStep;
    public static String[] messages = null;
    /**
     * 0 means no error, 1 means the server refused or the step could not be saved, 2 means a
     * SecurityException, and 3 means a network failure. startup uses it as an index into texts.
     */
    private static int errorCode;
    /**
     * The static block fills only slots 1 to 4, which are indexed by errorCode.
     */
    protected static final String[] texts = new String[5];
    protected static Image splashImage;
    private LoadingCanvas canvas = null;
    /**
     * Stays 0 when no piece table could be read; loadPieceTable returns false in that case.
     */
    protected int pieceCount;
    protected static int lastPieceIndex;
    private static int[] pieceSizes;
    /**
     * Scratchpad position of piece 0. pieceOffset adds the earlier piece sizes to it.
     */
    protected static int dataOffset;
    public static AppLauncher instance;
    public static boolean fatalError = false;
    public static boolean offlineMode = false;
    public static boolean exitOnDismiss = false;
    
    public AppLauncher()
    {
        // Needs at least two launch arguments, or the array access fails.
        final String[] args = getArgs();
        urlPrefix = String.valueOf(args[1]) + "&part=";
        serverUrl = args[0];
        this.pieceCount = 0;
        AppLauncher.instance = this;
    }
    
    protected final void startup() {
        // The canvas is shown before any storage or network work, so LoadingCanvas ticks have
        // something to draw on.
        this.canvas = new LoadingCanvas();
        Display.setCurrent(this.canvas);
        // A missing table means first launch. offlineMode then makes validateAccess force a server
        // check on this launch.
        if (!this.loadPieceTable()) {
            offlineMode = true;
            try {
                // Exceptions are dropped here. The errorCode that downloadPieces leaves behind is
                // what validateAccess tests next.
                this.downloadPieces();
            }
            catch (Exception ex) {}
        }
        // Piece 0 is the splash image; loadImage gives null if it cannot be read.
        splashImage = loadImage(0);
        if (!validateAccess()) {
            // Passing true makes the dialog fatal: showMessage waits and then terminates the
            // application.
            showMessage(AppLauncher.texts[AppLauncher.errorCode], true);
        }
    }
    
    /**
     * Reads the header at position 4, just after the step int: piece count, data offset, one
     * unused int, then one size per piece. Returns whether the count is nonzero, and exceptions
     * are dropped.
     */
    private boolean loadPieceTable() {
        DataInputStream stream;
        try {
            stream = Connector.openDataInputStream("scratchpad:///0;pos=4");
            this.pieceCount = stream.readInt();
            if (this.pieceCount != 0) {
                lastPieceIndex = this.pieceCount - 1;
                dataOffset = stream.readInt();
                // The third header int is read only to move past it to the size list.
                stream.readInt();
                AppLauncher.pieceSizes = new int[this.pieceCount];
                for (int i = 0; i < this.pieceCount; ++i) {
                    AppLauncher.pieceSizes[i] = stream.readInt();
                }
            }
            stream.close();
        }
        catch (Exception ex) {}
        return (this.pieceCount != 0) ? true : false;
    }
    
    /**
     * Fetches pieces 1 to n as fixed 10000-byte buffers and writes them back to back from position
     * 0. That makes the first piece's own bytes form the step int and the table header, so
     * loadPieceTable can then read the table.
     */
    private void downloadPieces() throws Exception {
        DataOutputStream outputStream = null;
        try {
            boolean isFirstPiece = true;
            byte[][] pieces = null;
            int totalPieces = 1;
            // totalPieces starts at 1 so the first pass runs and reads the real count. Because the
            // loop condition is checked again after that, the new bound extends the loop; for
            // example, a value of 4 in byte 3 fetches data1 to data4.
            for (int index = 1; index <= totalPieces; ++index) {
                final byte[] piece = fetchBytes(String.valueOf(urlPrefix) + "data" + index, 10000);
                if (isFirstPiece) {
                    // byte 3 of the first piece carries the number of pieces
                    isFirstPiece = false;
                    totalPieces = piece[3];
                    // Once written at position 0, byte 3 is the low byte of the stored step int.
                    // Clearing it keeps the piece count out of loadStep.
                    piece[3] = 0;
                    pieces = new byte[totalPieces][];
                    // Progress counts one tick per piece plus the first-piece tick and the write
                    // tick.
                    LoadingCanvas.setTotal(totalPieces);
                    LoadingCanvas.tick();
                }
                pieces[index - 1] = piece;
                LoadingCanvas.tick();
            }
            outputStream = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=0"));
            LoadingCanvas.tick();
            try {
                for (int j = 0; j < pieces.length; ++j) {
                    if (pieces[j] != null) {
                        // Each whole buffer is written, zero padding included, so every piece
                        // fills 10000 bytes of storage.
                        outputStream.write(pieces[j]);
                    }
                }
            }
            catch (Exception ex) {}
            outputStream.close();
            this.loadPieceTable();
        }
        catch (ConnectionException e2) {
            AppLauncher.errorCode = 3;
            this.canvas.repaint();
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Exception ex2) {}
            throw e2;
        }
        catch (SecurityException e3) {
            AppLauncher.errorCode = 2;
            this.canvas.repaint();
            throw e3;
        }
        catch (Exception e) {
            AppLauncher.errorCode = 3;
            this.canvas.repaint();
        }
        LoadingCanvas.waitFrame();
    }
    
    /**
     * Always returns an array of exactly length bytes. Bytes the answer did not supply stay zero.
     */
    private static byte[] fetchBytes(final String url, final int length) throws Exception {
        final HttpConnection connection = (HttpConnection)Connector.open(url, Connector.READ);
        connection.setRequestMethod("GET");
        connection.connect();
        final DataInputStream stream = new DataInputStream(connection.openInputStream());
        final byte[] buffer = new byte[length];
        // a read may bring only part of the answer: read on until the buffer is full or the answer ends
        int read = 0;
        int count;
        while (read < length && (count = stream.read(buffer, read, length - read)) > 0) {
            read += count;
        }
        stream.close();
        connection.close();
        return buffer;
    }
    
    /**
     * Worked trace: a stored 3 goes through the last branch, becomes 4 and returns true without
     * any network use. A stored 5 becomes 6, and the next launch then calls the server. Network
     * failures from 6 push the value up to 11, and from there a further failure sets 0 and returns
     * false.
     */
    private static boolean validateAccess() {
        if (AppLauncher.errorCode != 0) {
            return false;
        }
        LoadingCanvas.setState(1);
        LoadingCanvas.reset();
        // Three matches the most fetchConfig attempts, each of which ticks once.
        LoadingCanvas.setTotal(3);
        try {
            // If the read fails, loadStep is left at 0 and the offlineMode assignment is skipped,
            // so the first branch runs.
            readStateFromStorage();
            if (offlineMode) {
                AppLauncher.loadStep = -1;
            }
        }
        catch (Exception ex) {}
        // At 0 or past 10 the check must succeed now: any failure other than a refusal resets the
        // counter to 0 and access is denied.
        if (AppLauncher.loadStep == 0 || AppLauncher.loadStep > 10) {
            fetchConfig();
            if (AppLauncher.errorCode == 0) {
                AppLauncher.loadStep = 1;
            }
            else if (AppLauncher.errorCode == 1) {
                AppLauncher.loadStep = -1;
                fatalError = true;
            }
            else {
                AppLauncher.loadStep = 0;
            }
        }
        else if (AppLauncher.loadStep >= 6 && AppLauncher.loadStep <= 10) {
            fetchConfig();
            if (AppLauncher.errorCode == 0) {
                AppLauncher.loadStep = 1;
            }
            else if (AppLauncher.errorCode == 3) {
                ++AppLauncher.loadStep;
            }
            else if (AppLauncher.errorCode == 1) {
                AppLauncher.loadStep = -1;
                fatalError = true;
            }
            else {
                AppLauncher.loadStep = 0;
            }
        }
        else if (AppLauncher.loadStep == -1) {
            fetchConfig();
            if (AppLauncher.errorCode == 0) {
                AppLauncher.loadStep = 1;
            }
            else {
                fatalError = true;
            }
        }
        else {
            // Any other value, 1 to 5 included, just advances by one per launch without contacting
            // the server.
            ++AppLauncher.loadStep;
        }
        try {
            // A failed save sets errorCode 1 and loadStep 0, so this call returns false.
            saveStateToStorage();
        }
        catch (Exception ex2) {}
        if (AppLauncher.loadStep == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Makes up to three attempts, but only a SecurityException leads to another attempt. Success
     * returns, and any other exception returns after setting errorCode 3, unless the first byte
     * had already arrived.
     */
    private static void fetchConfig() {
        HttpConnection connection = null;
        boolean connectionOpened = false;
        for (int attempt = 0; attempt < 3; ++attempt) {
            connectionOpened = false;
            try {
                LoadingCanvas.tick();
                connection = (HttpConnection)Connector.open(serverUrl, 1);
                connection.setRequestMethod("GET");
                connection.connect();
                final InputStream inputStream = connection.openInputStream();
                final DataInputStream dataStream = new DataInputStream(inputStream);
                final byte firstByte = dataStream.readByte();
                // From here on a failure is not counted as a network error, so errorCode keeps
                // whatever this attempt set.
                connectionOpened = true;
                // the server answers with a leading 'O' when access is granted
                if (firstByte != 79 || connection.getResponseCode() != 200) {
                    AppLauncher.errorCode = 1;
                }
                // The message text is read and decoded even when access was refused.
                final String messageData = dataStream.readUTF();
                AppLauncher.messages = Menu.decodeMessages(messageData, LoadingCanvas.keyTable, 176);
                // Waits frame by frame until LoadingCanvas leaves state 3 before returning.
                LoadingCanvas.setState(3);
                connection.close();
                LoadingCanvas.waitFrame();
                while (LoadingCanvas.getState() == 3) {
                    LoadingCanvas.waitFrame();
                }
                return;
            }
            catch (SecurityException e) {
                AppLauncher.errorCode = 2;
            }
            catch (Exception e2) {
                try {
                    connection.close();
                }
                catch (Exception ex) {}
                if (connectionOpened) {
                    return;
                }
                AppLauncher.errorCode = 3;
                return;
            }
        }
    }
    
    /**
     * An IOException sets loadStep to 0 and is turned into a plain Exception, which validateAccess
     * drops. That 0 then selects the server-check branch.
     */
    private static void readStateFromStorage() throws Exception {
        DataInputStream inputStream;
        try {
            inputStream = Connector.openDataInputStream("scratchpad:///0;pos=0");
            AppLauncher.loadStep = inputStream.readInt();
            inputStream.close();
        }
        catch (IOException e) {
            AppLauncher.loadStep = 0;
            throw new Exception();
        }
    }
    
    private static void saveStateToStorage() throws Exception {
        DataOutputStream outputStream;
        try {
            outputStream = Connector.openDataOutputStream("scratchpad:///0;pos=0");
            outputStream.writeInt(AppLauncher.loadStep);
            outputStream.close();
        }
        catch (IOException e) {
            AppLauncher.loadStep = 0;
            AppLauncher.errorCode = 1;
            throw new Exception();
        }
    }
    
    /**
     * Non-fatal dialogs return at once. Fatal ones hold the screen for 15 s and then terminate.
     * exitOnDismiss lets softKeyPressed exit even when fatalError is set.
     */
    public static final void showMessage(final String message, final boolean fatal) {
        exitOnDismiss = fatal;
        final Panel panel = new Panel();
        final TextBox dialogText = new TextBox(message, 20, 40, 0);
        dialogText.setSize(178, 176);
        dialogText.setEditable(false);
        panel.add(dialogText);
        if (fatal) {
            panel.setSoftLabel(0, "Exit");
        }
        else {
            panel.setSoftLabel(0, "Ok");
        }
        panel.setSoftKeyListener(AppLauncher.instance);
        Display.setCurrent(panel);
        if (fatal) {
            try {
                synchronized (AppLauncher.instance) {
                    Thread.sleep(15000L);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                AppLauncher.instance.terminate();
            }
            AppLauncher.instance.terminate();
        }
    }
    
    /**
     * Returns null on any failure, and first releases the media with unuse if it had been
     * acquired.
     */
    protected static final Image loadImage(final int index) {
        final int offset = pieceOffset(index);
        MediaImage sprite = null;
        try {
            sprite = MediaManager.getImage("scratchpad:///0;pos=" + offset);
            sprite.use();
        }
        catch (Exception ex) {
            try {
                if (sprite != null) {
                    sprite.unuse();
                }
            }
            catch (Exception ex2) {}
            return null;
        }
        return sprite.getImage();
    }
    
    /**
     * Example: with dataOffset 100 and sizes {50, 30}, index 2 gives 180 and index 0 gives 100. An
     * index above pieceCount overruns pieceSizes.
     */
    public static final int pieceOffset(final int pieceIndex) {
        int chunkOffset = AppLauncher.dataOffset;
        for (int i = 0; i < pieceIndex; ++i) {
            chunkOffset += AppLauncher.pieceSizes[i];
        }
        return chunkOffset;
    }
    
    /**
     * Returns null if the stream cannot be opened.
     */
    public static final DataInputStream openPieceInput(final int pieceIndex) {
        try {
            return Connector.openDataInputStream("scratchpad:///0;pos=" + pieceOffset(pieceIndex));
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fills the array with a single read call, so any bytes that call does not supply stay zero.
     * IOExceptions are dropped.
     */
    public static final byte[] readPiece(final int pieceIndex, final int size) {
        final DataInputStream inputStream = openPieceInput(pieceIndex);
        final byte[] result = new byte[size];
        try {
            inputStream.read(result);
            inputStream.close();
        }
        catch (IOException ex) {}
        return result;
    }
    
    public static final int pieceSize(final int pieceIndex) {
        return AppLauncher.pieceSizes[pieceIndex];
    }
    
    /**
     * On failure it shows the exception text with an Exit key, waits 15 s and returns null.
     */
    public static final DataOutputStream openPieceOutput(final int pieceIndex) {
        DataOutputStream outputStream = null;
        try {
            outputStream = Connector.openDataOutputStream("scratchpad:///0;pos=" + pieceOffset(pieceIndex));
        }
        catch (Exception e) {
            final Panel errorPanel = new Panel();
            final TextBox errorText = new TextBox("" + e, 20, 40, 0);
            errorText.setSize(178, 176);
            errorText.setEditable(false);
            errorPanel.add(errorText);
            errorPanel.setSoftLabel(0, "Exit");
            errorPanel.setSoftKeyListener(AppLauncher.instance);
            Display.setCurrent(errorPanel);
            try {
                Thread.sleep(15000L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return outputStream;
    }
    
    /**
     * Soft key 0 carries the only label these dialogs set. A press is ignored while fatalError is
     * set, unless the dialog was fatal; otherwise the application ends.
     */
    public final void softKeyPressed(final int n) {
        if (n == 0) {
            if (fatalError && !exitOnDismiss) {
                return;
            }
            this.terminate();
        }
    }
    
    public final void softKeyReleased(final int n) {
    }
    
    static {
        AppLauncher.texts[1] = "In order to use MotoGP3, you must subscribe to the site Playzone by Examplesoft.";
        AppLauncher.texts[2] = "You must allow network usage to insure that the application works properly.";
        AppLauncher.texts[3] = "To work properly, application needs to access network. Please relaunch application under network coverage.";
        AppLauncher.texts[4] = "\u0393\u03b9\u03b1 \u03bd\u03b1 \u03c0\u03b1\u03af\u03be\u03b5\u03b9\u03c2 +\u03cc\u03bb\u03bf \u03c4\u03bf \u03c0\u03b1\u03b9\u03c7\u03bd\u03af\u03b4\u03b9 +\u03b8\u03b1 \u03c0\u03c1\u03ad\u03c0\u03b5\u03b9 \u03bd\u03b1 \u03bc\u03c0\u03b5\u03b9\u03c2 +\u03c3\u03c4\u03bf i-mode, \u03bd\u03b1 +\u03b5\u03b3\u03b3\u03c1\u03b1\u03c6\u03b5\u03af\u03c2 \u03c3\u03c4\u03bf i-mode +site playzone \u03c0\u03bf\u03c5 +\u03b2\u03c1\u03af\u03c3\u03ba\u03b5\u03c4\u03b1\u03b9 \u03c3\u03c4\u03b7\u03bd +\u03ba\u03b1\u03c4\u03b7\u03b3\u03bf\u03c1\u03af\u03b1 Games. \u039c\u03b5 +\u03c4\u03b7\u03bd \u03b5\u03b3\u03b3\u03c1\u03b1\u03c6\u03ae \u03c3\u03bf\u03c5 +\u03bc\u03c0\u03bf\u03c1\u03b5\u03af\u03c2 \u03bd\u03b1 \u03ba\u03b1\u03c4\u03b5\u03b2\u03ac\u03c3\u03b5\u03b9\u03c2 +\u039f\u039b\u0391 \u03c4\u03b1 \u03c0\u03b1\u03b9\u03c7\u03bd\u03af\u03b4\u03b9\u03b1 +\u03c4\u03bf\u03c5 site \u03b3\u03b9\u03b1 +\u03b1\u03c4\u03b5\u03bb\u03b5\u03af\u03c9\u03c4\u03b5\u03c2 \u03ce\u03c1\u03b5\u03c2 \u03b4\u03b9\u03b1\u03c3\u03ba\u03ad\u03b4\u03b1\u03c3\u03b7\u03c2.+";
    }
}
