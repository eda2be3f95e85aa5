/*
 * Menu screens of the game: a static text table, a static tree of MenuData built by the
 * constructor, and the Scene that paints the current menu and moves through the tree on keys. An
 * entry either opens the menu its link names, goes back, or with any other negative link is an
 * action passed to GameCanvas.dispatchState. Each menu's selected index doubles as its stored
 * setting. items and currentMenu are static and shared with the rest of the game, and
 * setCommandHandler must be called before paint or any action, since both use the handler.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import java.util.Vector;

public final class Menu implements Scene
{
    public static MenuData[] items;
    public static int currentMenu;
    // texts[id][0] is the text
    public static String[][] texts;
    private static final Font font = Font.getDefaultFont();
    private GameCanvas commandHandler;

    static {
        final String[] labels = {
            "GP", "Extreme", "Sound", "Quick race", "Championship", "Time trial", "Start", "Track", "Rider", "Difficulty", "Laps",
            "Coast", "Valley", "Desert", "Forest", "Harbour", "Hills", "Lakeside", "Canyon", "Riverside",
            "Docks", "Quarry", "Bridge", "Dunes", "Old town", "Airfield",
            "V.Rossi", "S.Gibernau", "A.Barros", "C.Edwards", "M.Tamada", "T.Bayliss", "A.Hofmann", "N.Hodgson",
            "P.Archer", "R.Benton", "T.Carver", "W.Dalton", "H.Ellis", "B.Foster", "N.Grant", "E.Hayes",
            "Easy", "Normal", "Hard", "Next race", "Bike setup", "Done", "Points", "Handling", "Brakes", "Top speed", "Acceleration",
            "Practice", "Qualifying", "Race", "Best laps", "Career", "1 lap", "2 laps", "3 laps", "4 laps", "5 laps",
            "On", "Off", "Erase saved progress?", "Select", "Back"
        };
        // There are 117 slots: labels fill ids 0–67, the lines below fill a few higher ids, and
        // the rest stay null, so an entry using one of those ids must carry its own text, because
        // paint looks ids up here.
        Menu.texts = new String[117][];
        for (int i = 0; i < labels.length; ++i) {
            Menu.texts[i] = new String[] { labels[i] };
        }
        Menu.texts[98] = new String[] { "Exit" };
        Menu.texts[107] = new String[] { "Pause" };
        Menu.texts[110] = new String[] { "Yes" };
        Menu.texts[111] = new String[] { "No" };
        Menu.texts[112] = new String[] { "Quit this race?" };
        Menu.texts[114] = new String[] { "Lap" };
        Menu.texts[115] = new String[] { "Time" };
        Menu.texts[116] = new String[] { "Speed" };
    }

    public Menu() {
        final int back = MenuEntry.BACK;
        final int action = MenuEntry.ACTION;
        Menu.items = new MenuData[31];
        // Every slot starts as an empty menu, so ids never assigned below, such as 11 and 12,
        // still hold a MenuData.
        for (int i = 0; i < Menu.items.length; ++i) {
            Menu.items[i] = list(0, 0, back);
        }
        // Links are menu ids: menu 0 opens GP (1), Extreme (14) and Sound (24), and GP's Quick
        // race opens 2, whose Track opens list 3.
        Menu.items[0] = menu(new int[] { 0, 1, 2 }, new int[] { 1, 14, 24 });
        Menu.items[1] = menu(new int[] { 3, 4, 5 }, new int[] { 2, action, 13 });
        Menu.items[2] = menu(new int[] { 6, 7, 8, 9, 10 }, new int[] { action, 3, 4, 5, 23 });
        Menu.items[3] = list(11, 9, back);
        Menu.items[4] = list(26, 8, back);
        Menu.items[5] = list(42, 3, back);
        Menu.items[6] = menu(new int[] { 45, 0, 46, 9, 10 }, new int[] { 9, back, 8, 7, 23 });
        Menu.items[7] = list(42, 3, back);
        Menu.items[8] = menu(new int[] { 47, 48, 49, 50, 51, 52 }, new int[] { back, back, action, action, action, action });
        // Championship track list: texts 12–19, all opening the session menu 10, so entry i is
        // track i + 1.
        Menu.items[9] = list(12, 8, 10);
        Menu.items[10] = list(53, 3, action);
        Menu.items[13] = menu(new int[] { 6, 7, 10, 8, 56 }, new int[] { action, 3, 23, 4, action });
        Menu.items[14] = menu(new int[] { 3, 57, 5 }, new int[] { 15, action, 21 });
        Menu.items[15] = menu(new int[] { 6, 7, 8, 9, 10 }, new int[] { action, 16, 17, 5, 23 });
        Menu.items[16] = list(20, 6, back);
        Menu.items[17] = list(34, 8, back);
        Menu.items[18] = menu(new int[] { 45, 0, 9, 10 }, new int[] { 20, back, 19, 23 });
        Menu.items[19] = list(42, 3, action);
        // Six Extreme tracks, each opening session menu 10, then a money line that goes back.
        Menu.items[20] = menu(new int[] { 20, 21, 22, 23, 24, 25, 0 }, new int[] { 10, 10, 10, 10, 10, 10, back });
        Menu.items[21] = menu(new int[] { 6, 7, 10, 8, 56 }, new int[] { action, 16, 23, 17, action });
        Menu.items[23] = list(58, 5, back);
        Menu.items[24] = list(63, 2, back);
        Menu.items[28] = list(56, 9, back);
        Menu.items[29] = list(0, 2, back);
        // Confirm screen: texts 65, 111 and 110 give the question, No and Yes.
        Menu.items[30] = menu(new int[] { 65, 111, 110 }, new int[] { action, action, action });
        Menu.items[6].entries[1].text = "PLAYER";
        Menu.items[18].entries[1].text = "PLAYER";
        Menu.items[20].entries[6].text = "$";
        for (int i = 1; i < 9; ++i) {
            Menu.items[28].entries[i].text = "";
        }
        // Points on the bike setup menu: 18 to spend on upgrades.
        Menu.items[8].entries[1].value = 18;
        // money * 10 + championship round
        Menu.items[29].entries[0].value = 1000;
        Menu.currentMenu = 0;
    }

    private static MenuData menu(final int[] textIds, final int[] links) {
        final MenuData menu = new MenuData();
        menu.entries = new MenuEntry[textIds.length];
        for (int i = 0; i < textIds.length; ++i) {
            menu.entries[i] = new MenuEntry();
            menu.entries[i].textId = textIds[i];
            menu.entries[i].link = links[i];
        }
        return menu;
    }

    // count entries with consecutive texts, all leading to the same place
    private static MenuData list(final int firstText, final int count, final int link) {
        // For example, list(42, 3, back) gives Easy, Normal and Hard (ids 42–44), each going back.
        final int[] textIds = new int[count];
        final int[] links = new int[count];
        for (int i = 0; i < count; ++i) {
            textIds[i] = firstText + i;
            links[i] = link;
        }
        return menu(textIds, links);
    }

    // the chosen option of a menu
    public static final int settingValue(final int menu) {
        // selected is kept per MenuData, so a choice survives leaving the list: picking the third
        // track leaves settingValue(3) at 2.
        return Menu.items[menu].selected;
    }

    // Lines end with '+'; a line wider than width in that font is wrapped further.
    public static final String[] decodeMessages(final String text, final Font font, final int width) {
        final Vector lines = new Vector();
        int start = 0;
        // Each pass takes the text up to the next '+' or the end and skips the '+': "A+B" gives
        // "A" and "B", and a final '+' adds no empty line.
        while (start < text.length()) {
            int end = text.indexOf('+', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (font.getBBoxWidth(line) > width) {
                int cut = line.length() - 1;
                // Shortens the candidate one character at a time until it fits, stopping at one
                // character.
                while (cut > 1 && font.getBBoxWidth(line.substring(0, cut)) > width) {
                    --cut;
                }
                // A break at the last space at or before the cut is preferred. A space at index 0
                // is ignored so the piece is not empty, and the space itself is dropped, because
                // it ends the piece and trim strips it from the rest.
                final int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void paint(final Graphics g) {
        final MenuData menu = Menu.items[Menu.currentMenu];
        g.setColor(Graphics.getColorOfName(0));
        g.fillRect(0, 0, 176, 178);
        // Visible entries stack down from y = 4, one font height each, and hidden ones take no
        // row, so an entry's index and its row can differ.
        int y = 4;
        for (int i = 0; i < menu.entries.length; ++i) {
            final MenuEntry entry = menu.entries[i];
            if (!entry.visible) {
                continue;
            }
            if (i == menu.selected) {
                g.setColor(Graphics.getColorOfName(4));
                g.fillRect(0, y, 176, font.getHeight());
            }
            // An entry's own text wins over the table. A non-zero value is appended, as in "Points
            // 18", while zero shows nothing.
            final StringBuffer label = new StringBuffer().append(entry.text != null ? entry.text : Menu.texts[entry.textId][0]);
            if (entry.value != 0) {
                label.append(" ").append(entry.value);
            }
            g.setColor(Graphics.getColorOfName(7));
            g.drawString(label.toString(), 4, y + font.getAscent());
            y += font.getHeight();
        }
        this.commandHandler.setSoftLabel(0, Menu.texts[66][0]);
        this.commandHandler.setSoftLabel(1, Menu.texts[67][0]);
    }

    public final void onKeyPressed(final int key) {
        final MenuData menu = Menu.items[Menu.currentMenu];
        // Up and down step over hidden entries. Running off either end leaves the selection as it
        // was, so down on Hard stays on Hard.
        if (key == 17 || key == 19) {
            int i = menu.selected;
            do {
                i += key == 17 ? -1 : 1;
            } while (i >= 0 && i < menu.entries.length && !menu.entries[i].visible);
            if (i >= 0 && i < menu.entries.length) {
                menu.selected = i;
            }
        }
        else if (key == 20 || key == 21) {
            this.choose(menu);
        }
        else if (key == 22) {
            // returnMenu is set by choose to the menu that opened this one, so a shared list such
            // as Laps (23) returns to whichever menu opened it, and menu 0 keeps 0.
            Menu.currentMenu = menu.returnMenu;
        }
    }

    private void choose(final MenuData menu) {
        final MenuEntry entry = menu.entries[menu.selected];
        menu.state = menu.selected;
        if (entry.link >= 0) {
            Menu.items[entry.link].returnMenu = Menu.currentMenu;
            Menu.items[entry.link].parentId = Menu.currentMenu;
            Menu.currentMenu = entry.link;
        }
        else if (entry.link == MenuEntry.BACK) {
            Menu.currentMenu = menu.returnMenu;
        }
        else {
            // handling, brakes, top speed, acceleration follow the bike setup
            for (int k = 0; k < 4; ++k) {
                RaceLogic.upgradeEffects[k] = Menu.items[8].entries[k + 2].value;
            }
            // dispatchState may change currentMenu. Only when bike setup is still shown afterwards
            // does the press move one point from Points to the chosen upgrade. The upgrades were
            // copied above before this increment, so they hold the points of earlier presses.
            final int chosenIn = Menu.currentMenu;
            this.commandHandler.dispatchState();
            if (chosenIn == 8 && Menu.currentMenu == 8) {
                --Menu.items[8].entries[1].value;
                ++entry.value;
            }
        }
    }

    public final void onKeyReleased(final int key) {
    }

    public final void update() {
        // a trial player has finished a race: the trial ends here
        if (GameCanvas.resumePending) {
            // Cleared before the message is shown, so the message appears once per finished race.
            GameCanvas.resumePending = false;
            AppLauncher.showMessage(AppLauncher.texts[1], false);
        }
    }

    public final void setCommandHandler(final GameCanvas handler) {
        this.commandHandler = handler;
    }
}
