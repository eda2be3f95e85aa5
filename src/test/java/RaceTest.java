/*
 * Runs races frame by frame: each test halts the launched loop and calls Game.frame, which
 * backdates RaceLogic.lastFrameTime so that each update covers the given milliseconds. startRace,
 * crossStartLine and finish bring a race from the menus to the grid, across the line and to the
 * finish. The tests then read RaceLogic, the menu values and the drawn screen. Positions are kept
 * 16 times finer than startPositions, and the championship and career entry stores money * 10 +
 * round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Phone;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

// Races run as GameCanvas runs them, the test making the frames (keys: 16 left, 17 up, 18
// right, 19 down, 21 and 22 the soft keys).
public class RaceTest
{
    @Before
    public void launch() throws Exception {
        Game.start();
        Game.halt();
    }

    // menu keys to a Start, then the countdown
    private static void startRace(final int... keys) {
        // One 100 ms frame starts the countdown, and two 1500 ms frames take raceState to 0 and
        // then 1, as quickRace checks step by step.
        Game.keys(keys);
        Game.frame(100);
        Game.frame(1500);
        Game.frame(1500);
    }

    private static void crossStartLine() {
        // Holds up until the first crossing of the start line sets lapsDone to 1, for at most 50
        // frames of 100 ms, then releases.
        Phone.key(0, 17);
        for (int i = 0; i < 50 && RaceLogic.lapsDone == 0; ++i) {
            Game.frame(100);
        }
        Phone.key(1, 17);
    }

    // to the end of the lap and over the line
    private static void finish() {
        // Puts the player 300 short of the lap end at speed 300 in the road's middle, then runs
        // frames until the race is over (at most 50) and one more.
        RaceLogic.pos[0] = RaceLogic.lapLengths[RaceLogic.trackIndex] - 300;
        RaceLogic.speed[0] = 300;
        RaceLogic.offset[0] = 0;
        for (int i = 0; i < 50 && !RaceLogic.isRaceOver(); ++i) {
            Game.frame(100);
        }
        Game.frame(100);
    }

    @Test
    public void quickRace() throws Exception {
        Game.keys(20, 20, 20);                           // GP, Quick race, Start
        Game.frame(100);
        assertEquals(300, RaceLogic.countdown);
        Game.frame(1500);
        assertEquals(0, RaceLogic.raceState);
        Game.frame(1500);
        assertEquals(1, RaceLogic.raceState);
        assertEquals(0, RaceLogic.speed[0]);
        crossStartLine();                                // throttle
        assertEquals(1, RaceLogic.lapsDone);
        // Shifted by 4 to the finer position scale: opponent 1 has left its start place.
        assertTrue(RaceLogic.pos[1] > RaceLogic.startPositions[0] << 4);
        final int speed = RaceLogic.speed[0];
        Phone.key(0, 19);                                // brake
        Game.frame(100);
        Phone.key(1, 19);
        assertTrue(RaceLogic.speed[0] < speed);
        final int offset = RaceLogic.offset[0];
        Phone.key(0, 18);                                // right
        Game.frame(100);
        Game.frame(100);
        Phone.key(1, 18);
        // Steering right lowers the offset.
        assertTrue(RaceLogic.offset[0] < offset);
        // Two opponents at 1 << 30 are far ahead, so the player finishes third, and its time is at
        // index 2 of the ascending opponentTimes.
        RaceLogic.pos[1] = 1 << 30;
        RaceLogic.pos[2] = 1 << 30;
        finish();                                        // third
        assertEquals(3, RaceLogic.currentRank);
        assertEquals(1, RaceLogic.lapsDone);
        assertEquals(RaceLogic.raceTime, RaceLogic.opponentTimes[2]);
        for (int i = 0; i < 7; ++i) {
            assertTrue(RaceLogic.opponentTimes[i] <= RaceLogic.opponentTimes[i + 1]);
        }
        assertEquals("Exit", Phone.softLabel(1));
        Game.keys(22);
        assertEquals(1, GameCanvas.state);
        assertEquals(2, Menu.currentMenu);
        // the trial ends at the menu after a finished race; its Ok does nothing
        Game.frame(100);
        assertEquals(AppLauncher.texts[1], Phone.text());
        Game.keys(21);
        assertEquals(AppLauncher.texts[1], Phone.text());
    }

    @Test
    public void extremeQuickRace() throws Exception {
        // Extreme list entries follow the nine GP tracks, so the third is track 11. Up (17) moves
        // from Track back to Start.
        startRace(19, 20, 20, 19, 20, 19, 19, 20, 17, 20); // Extreme, Quick race, track 11, Start
        assertEquals(11, RaceLogic.trackIndex);
        assertTrue(RaceLogic.isArcadeMode());
        crossStartLine();
        finish();
        assertTrue(RaceLogic.isRaceOver());
        Game.keys(22);
        // Exit from an Extreme quick race returns to its menu 15.
        assertEquals(15, Menu.currentMenu);
    }

    @Test
    public void pauseResumeAndQuitThroughTheConfirmScreen() throws Exception {
        startRace(20, 20, 20);
        crossStartLine();
        Game.keys(22);                                   // Pause
        // While paused, a 1000 ms frame leaves the position unchanged, and the first soft label
        // reads Exit.
        final int at = RaceLogic.pos[0];
        Game.frame(1000);
        assertEquals(at, RaceLogic.pos[0]);
        assertEquals("Exit", Phone.softLabel(0));
        Game.keys(22);                                   // on
        Game.frame(100);
        assertTrue(RaceLogic.pos[0] > at);
        Game.keys(22, 21);                               // Pause, Exit: quit this race?
        Game.frame(100);
        assertEquals("Yes", Phone.softLabel(0));
        // Back on the confirm screen is No: the race returns to its paused state 1, and then Exit
        // and Yes end it.
        Game.keys(22);                                   // No
        assertEquals(1, RaceLogic.getPauseState());
        Game.keys(21, 21);                               // Exit, Yes
        assertEquals(1, GameCanvas.state);
        assertTrue(GameCanvas.currentScene instanceof Menu);
    }

    @Test
    public void leavingTheRoadAtSpeedCrashesAndTheBikeRestartsAtTheEdgeAfterThreeSeconds() throws Exception {
        startRace(20, 20, 20);
        crossStartLine();
        Phone.key(0, 18);
        // Right held at racing speed leaves the road within 30 frames, and raceState 2 is the
        // crash.
        for (int i = 0; i < 30 && RaceLogic.raceState == 1; ++i) {
            Game.frame(100);
        }
        Phone.key(1, 18);
        assertEquals(2, RaceLogic.raceState);
        int frames = 0;
        for (; frames < 50 && RaceLogic.raceState == 2; ++frames) {
            Game.frame(100);
        }
        // At least 29 frames of 100 ms, about three seconds, pass before raceState is 1 again,
        // with the bike put at offset -132.
        assertTrue(frames >= 29);
        assertEquals(1, RaceLogic.raceState);
        assertEquals(-132, RaceLogic.offset[0]);
    }

    @Test
    public void qualifyingGivesAGridPlace() throws Exception {
        // Championship list entry 0 is track 1, and 19 steps past Practice to Qualifying in the
        // session menu.
        startRace(20, 19, 20, 20, 20, 19, 20);           // GP, Championship, Next race, track 1, Qualifying
        assertEquals(1, RaceLogic.trackIndex);
        assertTrue(RaceLogic.isSoloRace());
        crossStartLine();
        finish();
        // A solo qualifying run sets promoted and a grid place from 1 to 7.
        assertTrue(RaceLogic.promoted);
        assertTrue(RaceLogic.promotionRank >= 1 && RaceLogic.promotionRank <= 7);
    }

    @Test
    public void championshipRaceStartsFromTheGridPlaceAndGivesPoints() throws Exception {
        RaceLogic.promoted = true;                       // as qualifying leaves it
        RaceLogic.promotionRank = 3;
        startRace(20, 19, 20, 20, 20, 19, 19, 20);       // GP, Championship, Next race, track 1, Race
        // Grid place 3 starts from startPositions[2], on the finer position scale.
        assertEquals(RaceLogic.startPositions[2] << 4, RaceLogic.pos[0]);
        crossStartLine();
        RaceLogic.pos[1] = 1 << 30;
        finish();                                        // second
        // Second place gives 20 championship points in entry 1, the round goes from 0 to 1 (1001),
        // and bike setup holds 20 points before Exit opens it.
        assertEquals(20, Menu.items[29].entries[1].value);
        assertEquals(1001, Menu.items[29].entries[0].value);
        assertEquals(20, Menu.items[8].entries[1].value);
        Game.keys(22);
        assertEquals(8, Menu.currentMenu);
    }

    @Test
    public void theNinthRoundEndsTheChampionshipWithTheFinalStandings() throws Exception {
        Menu.items[29].entries[0].value = 1008;
        Menu.items[29].entries[1].value = 100;
        // 1008 is round 8 with money 100, so the confirm screen appears, and No keeps the round.
        startRace(20, 19, 20, 19, 20, 20, 20, 19, 19, 20); // Championship: keep it; track 1, Race
        crossStartLine();
        finish();                                        // first: 125 points, third overall
        assertTrue(RaceLogic.championshipComplete);
        // Winning the ninth round adds 25 points and completes the championship.
        assertEquals(125, Menu.items[29].entries[1].value);
        assertEquals(3, RaceLogic.currentRank);
        Game.keys(22);
        assertEquals(0, Menu.currentMenu);
        // Leaving the finished championship resets the round (1000) and the points (0).
        assertEquals(1000, Menu.items[29].entries[0].value);
        assertEquals(0, Menu.items[29].entries[1].value);
        assertFalse(RaceLogic.championshipComplete);
    }

    // Track 9 pays the prize once, the others twice less 1000; the round digit stays.
    @Test
    public void careerRacesEarnPrizeMoney() throws Exception {
        startRace(19, 20, 19, 20, 20, 20, 19, 19, 20);   // Extreme, Career, Next race, track 9, Race
        assertEquals(9, RaceLogic.trackIndex);
        crossStartLine();
        finish();                                        // first: 1000
        // Money 100 plus the 1000 prize gives 1100, stored as 11000, and the second track becomes
        // visible.
        assertEquals(11000, Menu.items[29].entries[0].value);
        assertEquals(20, Menu.currentMenu);
        assertTrue(Menu.items[20].entries[1].visible);
        assertFalse(Menu.items[20].entries[2].visible);
        // A fresh launch, halted again, for the second career race.
        Game.start();
        Game.halt();
        Menu.items[29].entries[0].value = 10003;
        startRace(19, 20, 19, 20, 19, 20, 20, 19, 20, 19, 19, 20); // Career: keep the money; track 10
        assertEquals(10, RaceLogic.trackIndex);
        crossStartLine();
        for (int i = 1; i < 8; ++i) {
            RaceLogic.pos[i] = 1 << 30;
        }
        finish();                                        // last: 100 * 2 - 1000
        // Money 1000 plus (100 * 2 - 1000) leaves 200, stored with round 3 as 2003.
        assertEquals(2003, Menu.items[29].entries[0].value);
        Menu.items[29].entries[0].value = 100000;
        // At money 10000 the sixth Extreme track, entry 5, becomes visible.
        RaceLogic.refreshCreditsMenu();
        assertTrue(Menu.items[20].entries[5].visible);
    }

    @Test
    public void timeTrialBestLapGoesIntoTheBestLapsAndIsSaved() throws Exception {
        RaceLogic.highScores[0][0] = 100000;
        RaceLogic.highScores[0][1] = 200000;
        startRace(20, 19, 19, 20, 20);                   // GP, Time trial, Start: track 0
        crossStartLine();
        // Braking while standing for 15 frames of 10 s puts the lap between 150 s and 160 s.
        Phone.key(0, 19);                                // 150 s standing
        for (int i = 0; i < 15; ++i) {
            Game.frame(10000);
        }
        Phone.key(1, 19);
        finish();
        assertTrue(RaceLogic.bestLapTime > 150000 && RaceLogic.bestLapTime < 160000);
        // Between 100000 and 200000 ms, the lap takes second place under the padded name, pushing
        // 200000 to third.
        assertEquals("PLAYER  ", RaceLogic.highScoreNames[0][1]);
        assertEquals(200000, RaceLogic.highScores[0][2]);
        Game.frame(5000);                                // stopped: the best laps of the track
        assertEquals(28, Menu.currentMenu);
        assertTrue(Menu.items[28].entries[2].text.startsWith("2 PLAYER   - 2:3"));
        RaceLogic.highScores[0][1] = 0;
        // With the score wiped in memory, a relaunch that downloads nothing restores it, so it was
        // saved to the scratchpad.
        Game.run(Game.app(Game.url("/check"), Game.deadUrl())::start);
        assertEquals(RaceLogic.bestLapTime, RaceLogic.highScores[0][1]);
    }

    @Test
    public void aFrameDrawsTheRoadInACurveWithSceneryOpponentsRainAndHud() throws Exception {
        startRace(20, 20, 20);
        crossStartLine();
        RaceLogic.raining = true;
        // The player is placed 500 into the first segment, an opponent 300 ahead, and slot 1 (type
        // 25) 400 ahead at offset -150.
        RaceLogic.pos[0] = RaceLogic.trackSegments[0] + 500;
        RaceLogic.offset[0] = 0;
        RaceLogic.pos[1] = RaceLogic.pos[0] + 300;
        RaceLogic.slotx[1] = RaceLogic.pos[0] + 400;
        RaceLogic.slottype[1] = 25;
        RaceLogic.slotOffset[1] = -150;
        for (int i = 0; i < 4; ++i) {                    // rain falls in streaks over frames
            Game.frame(0);
        }
        final BufferedImage screen = Phone.screen();
        assertTrue(count(screen, 0xc02020, 0, 178) > 0);   // the bike
        assertTrue(count(screen, 0x2040c0, 0, 178) > 0);   // an opponent
        assertTrue(count(screen, 0x206020, 0, 178) > 0);   // a tree
        assertTrue(count(screen, 0x808080, 0, 178) > 0);   // rain
        assertTrue(count(screen, 0xffffff, 0, 60) > 0);    // the HUD
        // the road bends: its far end lies right of its near end
        assertTrue(meanX(screen, 0x404040, 100, 101) > meanX(screen, 0x404040, 175, 176) + 20);
        // a new lap, on to the first bump: the road heaves
        RaceLogic.totalLaps = 2;
        // Two laps, so crossing the line continues the race into the next lap.
        RaceLogic.pos[0] = RaceLogic.lapLengths[0] - 100;
        for (int i = 0; i < 100 && RaceLogic.waveOffset(500) == 0; ++i) {
            Game.frame(100);
        }
        assertTrue(RaceLogic.waveOffset(500) != 0);
    }

    // the slot's place at any index of the layout: a board of checkers mid-road, 200 ahead
    @Test
    public void checkersStandOnTheRoadAtTheirSlotsPlace() throws Exception {
        startRace(20, 20, 20);
        RaceLogic.offset[0] = 0;
        // Slot 9 holds type 38 200 ahead in the road's middle, and its pixels must centre within
        // 10 columns of x 96.
        RaceLogic.slottype[9] = 38;
        RaceLogic.slotx[9] = RaceLogic.pos[0] + 200;
        RaceLogic.slotOffset[9] = 0;
        Game.frame(0);
        final BufferedImage screen = Phone.screen();
        assertTrue(count(screen, 0xc00000, 0, 178) > 0);
        assertTrue(Math.abs(meanX(screen, 0xc00000, 0, 178) - 96) < 10);
    }

    /**
     * Counts pixels of the exact RGB, alpha ignored, across all 176 columns of rows top to bottom
     * - 1.
     */
    private static int count(final BufferedImage screen, final int rgb, final int top, final int bottom) {
        int n = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < 176; ++x) {
                n += (screen.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // the mean column of a colour over rows top to bottom - 1 (0x404040: the road)
    private static int meanX(final BufferedImage screen, final int rgb, final int top, final int bottom) {
        int sum = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < 176; ++x) {
                sum += (screen.getRGB(x, y) & 0xffffff) == rgb ? x : 0;
            }
        }
        // Dividing by at least 1 makes an absent colour give 0.
        return sum / Math.max(count(screen, rgb, top, bottom), 1);
    }

    @Test
    public void timesAndRanking() throws Exception {
        // Times read as minutes:seconds:hundredths, but 700000 ms, over ten minutes, shows only
        // 11:40.
        assertEquals("1:23:45", RaceRenderer.formatTime(83450));
        assertEquals("0:05:07", RaceRenderer.formatTime(5070));
        assertEquals("11:40", RaceRenderer.formatTime(700000));
        startRace(20, 20, 20);
        crossStartLine();
        // ordered as if speed + 100 ahead; ranked by position alone
        for (int i = 1; i < 8; ++i) {
            RaceLogic.pos[i] = 0;
            RaceLogic.speed[i] = 0;
        }
        RaceLogic.pos[0] = 5000;
        RaceLogic.speed[0] = 300;
        RaceLogic.pos[3] = 5200;
        // The player at 5000 with speed 300 sorts before opponent 3 at 5200, but by position
        // opponent 3 leads, so the player ranks 2nd.
        Game.frame(10);
        assertEquals(0, RaceLogic.order[0]);
        assertEquals(3, RaceLogic.order[1]);
        assertEquals(2, RaceLogic.currentRank);
    }
}
