/*
 * Drives the menus through real key presses while the launched game loop runs, then reads
 * Menu.items, currentMenu and GameCanvas.state. Each test starts from a fresh first launch. Stored
 * values such as the championship entry (money * 10 + round) are set directly to reach states a
 * player would take long to reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Keys in (17 up, 19 down, 20 select, 22 back), menus and GameCanvas.state out; the game loop runs.
public class MenuTest
{
    @Before
    public void launch() throws Exception {
        Game.start();
    }

    @Test
    public void menusLeadOnAndBackAndOptionListsHoldTheSetting() throws Exception {
        Game.keys(20, 20);                    // GP, Quick race
        assertEquals(2, Menu.currentMenu);
        Game.keys(19, 20, 19, 19, 20);        // Track: the third
        assertEquals(2, Menu.currentMenu);
        // Down to Track, open list 3, down twice and select: the list returns to menu 2 with index
        // 2 stored.
        assertEquals(2, Menu.settingValue(3));
        Game.keys(19, 20, 19, 22);            // Rider: the second, soft key 2 back
        assertEquals(2, Menu.currentMenu);
        assertEquals(1, Menu.settingValue(4));
        Game.keys(19, 20, 19, 19, 19, 20);    // Difficulty: down past Hard stays there
        assertEquals(2, Menu.settingValue(5));
        Game.keys(19, 20, 19, 19, 20);        // Laps: 3
        assertEquals(2, Menu.settingValue(23));
        Game.keys(22, 22);
        assertEquals(0, Menu.currentMenu);
        // The game loop runs on its own thread, so the test polls musicPlaying. Sound is the third
        // entry of menu 0, and Off the second entry of list 24.
        Game.waitFor(() -> GameCanvas.musicPlaying);
        Game.keys(19, 19, 20, 19, 20);        // Sound: Off
        assertEquals(1, Menu.settingValue(24));
        Game.waitFor(() -> !GameCanvas.musicPlaying);
    }

    @Test
    public void championshipUnderWayIsConfirmedBeforeItIsErased() throws Exception {
        Game.keys(20, 19, 20);                // GP, Championship: none under way
        assertEquals(6, Menu.currentMenu);
        Game.keys(22);
        // 1003 is money 100 with round 3 under way, so Championship now opens confirm menu 30 with
        // GameCanvas.state 4.
        Menu.items[29].entries[0].value = 1003;
        Game.keys(20);                        // Championship: round 3 under way
        assertEquals(30, Menu.currentMenu);
        assertEquals(4, GameCanvas.state);
        Game.keys(19, 20);                    // No
        // No keeps the round. Yes, entry 2, sets the value back to 1000 (round 0) and the state
        // back to 1.
        assertEquals(6, Menu.currentMenu);
        assertEquals(1003, Menu.items[29].entries[0].value);
        Game.keys(22, 20, 19, 20);            // again, Yes
        assertEquals(6, Menu.currentMenu);
        assertEquals(1, GameCanvas.state);
        assertEquals(1000, Menu.items[29].entries[0].value);
    }

    @Test
    public void careerWithChangedMoneyIsConfirmedAndShowsTheTracksTheMoneyAllows() throws Exception {
        Game.keys(19, 20, 19, 20, 20);        // Extreme, Career, Next race: 100, one track
        assertEquals(20, Menu.currentMenu);
        assertTrue(Menu.items[20].entries[0].visible);
        assertFalse(Menu.items[20].entries[1].visible);
        // 25004 is money 2500 with round 4.
        Menu.items[29].entries[0].value = 25004;
        Game.keys(22, 22, 20);                // Career again
        assertEquals(30, Menu.currentMenu);
        assertEquals(5, GameCanvas.state);
        Game.keys(19, 20, 20);                // No, Next race: 2500, three tracks
        assertEquals(20, Menu.currentMenu);
        assertTrue(Menu.items[20].entries[2].visible);
        assertFalse(Menu.items[20].entries[3].visible);
        assertEquals("$ 2500", Menu.items[20].entries[6].text);
        Game.keys(22, 22, 20, 19, 20);        // Career, Yes: the money starts again, the round stays
        assertEquals(18, Menu.currentMenu);
        // Yes resets the money to 100 but keeps round 4, giving 1004, and leads on to the Career
        // menu 18.
        assertEquals(1004, Menu.items[29].entries[0].value);
    }

    @Test
    public void difficultyInCareerRefreshesTheMoneyOfItsTracks() throws Exception {
        Game.keys(19, 20, 19, 20);            // Extreme, Career
        // 30000 is money 3000 with no round. Choosing a difficulty refreshes the track list, which
        // now shows four tracks.
        Menu.items[29].entries[0].value = 30000;
        Game.keys(19, 19, 20, 19, 20);        // Difficulty: Normal
        assertEquals(19, Menu.currentMenu);
        assertEquals(1, Menu.settingValue(19));
        assertTrue(Menu.items[20].entries[3].visible);
        assertEquals("$ 3000", Menu.items[20].entries[6].text);
    }

    @Test
    public void bikeSetupMovesAPointPerUpgradeThenLeadsToTheRace() throws Exception {
        // Only one point, so the second upgrade cannot be bought.
        Menu.items[8].entries[1].value = 1;
        Game.keys(20, 19, 20, 19, 19, 20);    // GP, Championship, Bike setup
        assertEquals(8, Menu.currentMenu);
        Game.keys(19, 19, 20);                // Handling
        assertEquals(8, Menu.currentMenu);
        // Handling took the point: Points went from 1 to 0 and Handling from 0 to 1, and the menu
        // stays on bike setup.
        assertEquals(0, Menu.items[8].entries[1].value);
        assertEquals(1, Menu.items[8].entries[2].value);
        Game.keys(19, 20);                    // Brakes, no point left
        // With no point left, the action moves on to session menu 10, whose return is 8.
        // upgradeEffects were copied on this press and so hold the Handling point.
        assertEquals(10, Menu.currentMenu);
        assertEquals(8, Menu.items[10].returnMenu);
        assertEquals(0, Menu.items[8].entries[3].value);
        assertEquals(1, RaceLogic.upgradeEffects[0]);
    }

    @Test
    public void bestLapsOpenFilledForTheChosenTrack() throws Exception {
        // 61230 ms shows as 1:01:23 (minutes, seconds, hundredths), and the name keeps its
        // eight-character padding.
        RaceLogic.highScores[2][0] = 61230;
        RaceLogic.highScoreNames[2][0] = "ACE     ";
        Game.keys(20, 19, 19, 20, 19, 20, 19, 19, 20, 19, 19, 19, 20); // GP, Time trial, track 2, Best laps
        assertEquals(28, Menu.currentMenu);
        assertEquals(13, Menu.items[28].returnMenu);
        assertEquals("1 ACE      - 1:01:23", Menu.items[28].entries[1].text);
        RaceLogic.highScoreNames[10][1] = "BOB     ";
        // The Extreme list's second track is track 10, after the nine GP tracks 0–8, and Best laps
        // now returns to menu 21.
        Game.keys(22, 22, 22, 19, 20, 19, 19, 20, 19, 20, 19, 20, 19, 19, 19, 20); // Extreme: track 10
        assertEquals(21, Menu.items[28].returnMenu);
        assertTrue(Menu.items[28].entries[2].text.startsWith("2 BOB "));
    }

    @Test
    public void startInARaceMenuPutsARaceOnTheCanvas() throws Exception {
        Game.keys(20, 20, 20);                // GP, Quick race, Start
        assertEquals(2, GameCanvas.state);
        assertTrue(GameCanvas.currentScene instanceof RaceRenderer);
        Game.keys(22, 21, 21);                // Pause, Exit, Yes
        assertEquals(1, GameCanvas.state);
        // The Championship list starts at track 1, so its second entry races on track 2.
        Game.keys(22, 19, 20, 20, 19, 20, 19, 19, 20); // Championship, Next race, track 2, Race
        assertEquals(2, GameCanvas.state);
        assertEquals(2, RaceLogic.trackIndex);
        assertTrue(RaceLogic.isChampionship());
    }
}
