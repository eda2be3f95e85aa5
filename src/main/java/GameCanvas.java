/*
 * Drives play through a canvas: a fixed-rate loop updates and repaints whichever Scene is current,
 * and key events are forwarded to that scene. dispatchState acts on the selected menu and switches
 * between the menu scene, a race scene and confirmation menus. The state, scene and menu fields
 * are shared statics, so dispatchState reads whatever Menu.currentMenu and state hold when it is
 * called.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;

public final class GameCanvas extends Canvas
{
    /**
     * 1 is the menu, 2 is a race, and 4 and 5 wait on menu 30 to confirm a championship or career
     * reset.
     */
    public static int state;
    protected static Scene currentScene;
    /**
     * The scene given to the constructor. It is restored when a race ends or best laps are shown.
     */
    protected static Scene baseScene;
    public static boolean musicPlaying;
    /**
     * Set when a race ends while fatalError is set and RaceLogic reports the race over.
     */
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
        // Drawing between lock and unlock(true) is shown all at once when unlocked.
        g.lock();
        GameCanvas.currentScene.paint(g);
        g.unlock(true);
    }

    public final void processEvent(final int eventType, final int eventCode) {
        // 0 is a key press and 1 is a key release; other events are ignored.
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

    /**
     * Runs forever at one frame per 100 ms. Example: if update and repaint take 30 ms, it sleeps
     * 100 - 30 - 5 = 65 ms, then spins until the full 100 ms has passed. If they take 95 ms or
     * more, it skips the sleep.
     */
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
        // Only in menu state, with music enabled, setting 24 picks play (0) or stop (1).
        // musicPlaying keeps play and stop from being called again every frame.
        if (!GameCanvas.musicPlaying && MotoGP3.musicEnabled && GameCanvas.state == 1 && Menu.settingValue(24) == 0) {
            GameCanvas.musicPlaying = true;
            MotoGP3.sounds[0].play();
        }
        else if (GameCanvas.musicPlaying && MotoGP3.musicEnabled && GameCanvas.state == 1 && Menu.settingValue(24) == 1) {
            GameCanvas.musicPlaying = false;
            MotoGP3.sounds[0].stop();
        }
        GameCanvas.currentScene.update();
    }

    public static final void setState(final int newState) {
        GameCanvas.state = newState;
    }

    /**
     * Checks run in a fixed order on the current menu. A championship or career choice opens a
     * confirmation first if progress exists, the career difficulty menu and best laps act in
     * place, and every other selection starts a race.
     */
    public final void dispatchState() {
        switch (GameCanvas.state) {
            case 1: {
                if (this.isChampionshipChosen()) {
                    if (RaceLogic.hasChampionshipProgress()) {
                        this.confirmChampionshipReset();
                        return;
                    }
                    this.openChampionship();
                    return;
                }
                else if (this.isCareerChosen()) {
                    if (RaceLogic.creditsChanged()) {
                        this.confirmCareerReset();
                        return;
                    }
                    this.openCareer();
                    return;
                }
                else if (this.isOnCareerDifficulty()) {
                    RaceLogic.refreshCreditsMenu();
                    return;
                }
                else if (this.isOnBikeSetup()) {
                    // Without setup points it jumps to menu 10, which returns to 8. With points it
                    // breaks out without starting a race.
                    if (!this.hasSetupPoints()) {
                        Menu.currentMenu = 10;
                        Menu.items[Menu.currentMenu].returnMenu = 8;
                        return;
                    }
                    break;
                }
                else if (this.isBestLapsChosen()) {
                    showBestLaps();
                    return;
                }
                // Starting a race pauses the menu music but leaves musicPlaying set, so case 2 can
                // resume it.
                RaceLogic.setupRace();
                setState(2);
                if (GameCanvas.musicPlaying) {
                    MotoGP3.sounds[0].stop();
                }
                RaceLogic.raceState = 4;
                // The race scene gets this canvas as its command handler, so it can call
                // dispatchState in state 2 to return.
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
                // Marks resumePending only when both fatalError is set and the race is over.
                if (AppLauncher.fatalError && RaceLogic.isRaceOver()) {
                    GameCanvas.resumePending = true;
                }
                setState(1);
                return;
            }
            case 4: {
                MenuData menu = Menu.items[Menu.currentMenu];
                // State 2 on the confirmation menu means reset. The championship opens whichever
                // answer was given.
                if (menu.state == 2) {
                    RaceLogic.resetChampionship();
                }
                this.openChampionship();
                return;
            }
            case 5: {
                MenuData menu = Menu.items[Menu.currentMenu];
                // Both answers open the career, and only state 2 resets credits first.
                if (menu.state == 2) {
                    RaceLogic.resetCredits();
                    this.openCareer();
                    return;
                }
                this.openCareer();
            }
            default: {}
        }
    }

    /**
     * Shows menu 18, which returns to menu 14, the menu where career is chosen.
     */
    private void openCareer() {
        RaceLogic.refreshCreditsMenu();
        GameCanvas.state = 1;
        Menu.items[18].returnMenu = 14;
        Menu.currentMenu = 18;
    }

    private void confirmCareerReset() {
        GameCanvas.state = 5;
        // The confirmation menu returns to whichever menu asked for it.
        Menu.items[30].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 30;
    }

    private void openChampionship() {
        GameCanvas.state = 1;
        final MenuData menu = Menu.items[6];
        Menu.currentMenu = 6;
        menu.returnMenu = 1;
    }

    private void confirmChampionshipReset() {
        GameCanvas.state = 4;
        Menu.items[30].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 30;
    }

    private boolean isCareerChosen() {
        if (Menu.currentMenu == 14 && Menu.items[Menu.currentMenu].state == 1) {
            return true;
        }
        return false;
    }

    private boolean isChampionshipChosen() {
        if (Menu.currentMenu == 1 && Menu.items[Menu.currentMenu].state == 1) {
            return true;
        }
        return false;
    }

    private boolean isOnCareerDifficulty() {
        if (Menu.currentMenu == 19) {
            return true;
        }
        return false;
    }

    private boolean hasSetupPoints() {
        // Bike setup counts as having points when entry 1 of menu 8 holds a value above zero.
        if (Menu.items[8].entries[1].value > 0) {
            return true;
        }
        return false;
    }

    private boolean isOnBikeSetup() {
        if (Menu.currentMenu == 8) {
            return true;
        }
        return false;
    }

    /**
     * Forces menu state and the base scene, so it also works when called from a race.
     */
    public static final void showBestLaps() {
        RaceLogic.fillHighScoreMenu();
        Menu.items[28].returnMenu = Menu.currentMenu;
        Menu.currentMenu = 28;
        GameCanvas.currentScene = GameCanvas.baseScene;
        setState(1);
    }

    /**
     * Best laps is entry state 4 on menu 13 or menu 21.
     */
    private boolean isBestLapsChosen() {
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
