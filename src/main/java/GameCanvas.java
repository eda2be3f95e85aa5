import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;

public final class GameCanvas extends Canvas
{
    public static int state;
    protected static Scene currentScene;
    protected static Scene baseScene;
    public static boolean musicPlaying;
    public static boolean resumePending;

    static {
        GameCanvas.state = 1;
        GameCanvas.baseScene = null;
        GameCanvas.musicPlaying = false;
        GameCanvas.resumePending = false;
    }

    public GameCanvas(final Scene currentScene) {
        GameCanvas.baseScene = currentScene;
        GameCanvas.currentScene = currentScene;
    }

    public final void paint(final Graphics g) {
        g.lock();
        GameCanvas.currentScene.paint(g);
        g.unlock(true);
    }

    public final void processEvent(final int eventType, final int eventCode) {
        if (eventType == 0) {
            this.keyPressed(eventCode);
        }
        else if (eventType == 1) {
            this.keyReleased(eventCode);
        }
    }

    private void keyPressed(final int keyCode) {
        GameCanvas.currentScene.onKeyPressed(keyCode);
    }

    private void keyReleased(final int keyCode) {
        GameCanvas.currentScene.onKeyReleased(keyCode);
    }

    public final void gameLoop() {
        long lastFrame = System.currentTimeMillis();
        while (true) {
            long now = 0L;
            if ((now = System.currentTimeMillis()) - lastFrame >= 100L) {
                lastFrame = now;
                this.updateFrame();
                this.repaint();
                long sleepTime = 100L - (System.currentTimeMillis() - lastFrame) - 5L;
                if (sleepTime <= 0L) {
                    continue;
                }
                Thread.yield();
                try {
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException ex) {}
            }
        }
    }

    private void updateFrame() {
        if (!GameCanvas.musicPlaying && MotoGP3.musicEnabled && GameCanvas.state == 1 && Menu.settingValue(24) == 0) {
            GameCanvas.musicPlaying = true;
            MotoGP3.sounds[0].play();
        }
        else if (GameCanvas.musicPlaying && MotoGP3.musicEnabled && GameCanvas.state == 1 && Menu.settingValue(24) == 1) {
            GameCanvas.musicPlaying = false;
            MotoGP3.sounds[0].stop();
        }
        GameCanvas.currentScene.reset();
    }

    public static final void setState(final int newState) {
        GameCanvas.state = newState;
    }

    public final void dispatchState() {
        switch (GameCanvas.state) {
            case 1: {
                if (this.isOnIntro()) {
                    if (RaceLogic.hasChampionshipProgress()) {
                        this.goToPause();
                        return;
                    }
                    this.goToTitle();
                    return;
                }
                else if (this.isOnPrompt()) {
                    if (RaceLogic.creditsChanged()) {
                        this.goToSettings();
                        return;
                    }
                    this.goToMenu();
                    return;
                }
                else if (this.isOnResults()) {
                    RaceLogic.refreshCreditsMenu();
                    return;
                }
                else if (this.isOnRaceSetup()) {
                    if (!this.hasCredits()) {
                        Menu.currentMenu = 10;
                        Menu.items[Menu.currentMenu].returnMenu = 8;
                        return;
                    }
                    break;
                }
                else if (this.isOnFinish()) {
                    returnToBase();
                    return;
                }
                RaceLogic.setupRace();
                setState(2);
                if (GameCanvas.musicPlaying) {
                    MotoGP3.sounds[0].stop();
                }
                RaceLogic.raceState = 4;
                GameCanvas.currentScene = new RaceRenderer();
                GameCanvas.currentScene.setCommandHandler(this);
                System.gc();
                return;
            }
            case 2: {
                if (GameCanvas.musicPlaying) {
                    MotoGP3.sounds[0].play();
                }
                GameCanvas.currentScene = GameCanvas.baseScene;
                if (AppLauncher.fatalError && RaceLogic.isRaceOver()) {
                    GameCanvas.resumePending = true;
                }
                setState(1);
                return;
            }
            case 4: {
                MenuData menu = Menu.items[Menu.currentMenu];
                if (menu.state == 2) {
                    RaceLogic.resetChampionship();
                }
                this.goToTitle();
                return;
            }
            case 5: {
                MenuData menu = Menu.items[Menu.currentMenu];
                if (menu.state == 2) {
                    RaceLogic.resetCredits();
                    this.goToMenu();
                    return;
                }
                this.goToMenu();
            }
            default: {}
        }
    }

    private void goToMenu() {
        RaceLogic.refreshCreditsMenu();
        GameCanvas.state = 1;
        Menu.items[18].returnMenu = 14;
        Menu.currentMenu = 18;
    }

    private void goToSettings() {
        GameCanvas.state = 5;
        Menu.items[30].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 30;
    }

    private void goToTitle() {
        GameCanvas.state = 1;
        final MenuData menu = Menu.items[6];
        Menu.currentMenu = 6;
        menu.returnMenu = 1;
    }

    private void goToPause() {
        GameCanvas.state = 4;
        Menu.items[30].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 30;
    }

    private boolean isOnPrompt() {
        if (Menu.currentMenu == 14 && Menu.items[Menu.currentMenu].state == 1) {
            return true;
        }
        return false;
    }

    private boolean isOnIntro() {
        if (Menu.currentMenu == 1 && Menu.items[Menu.currentMenu].state == 1) {
            return true;
        }
        return false;
    }

    private boolean isOnResults() {
        if (Menu.currentMenu == 19) {
            return true;
        }
        return false;
    }

    private boolean hasCredits() {
        if (Menu.items[8].entries[1].value > 0) {
            return true;
        }
        return false;
    }

    private boolean isOnRaceSetup() {
        if (Menu.currentMenu == 8) {
            return true;
        }
        return false;
    }

    public static final void returnToBase() {
        RaceLogic.fillHighScoreMenu();
        Menu.items[28].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 28;
        GameCanvas.currentScene = GameCanvas.baseScene;
        setState(1);
    }

    private boolean isOnFinish() {
        if (Menu.currentMenu == 13) {
            if (Menu.items[Menu.currentMenu].state == 4) {
                return true;
            }
        }
        else if (Menu.currentMenu == 21 && Menu.items[Menu.currentMenu].state == 4) {
            return true;
        }
        return false;
    }
}
