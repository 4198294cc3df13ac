/*
 * Walks the main menu's entries and their sub-menus, checking what each changes in the game's
 * fields, the saveData bytes, the string table and the recorded platform requests. Several tests
 * restart the MIDlet with start(false), which keeps the record store, to show that a setting
 * survives in the save. Navigation relies on choose pressing RIGHT through wrapping horizontal
 * menus, and on DOWN moving between the rows of the options menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void soundAndVibrationTogglesWithVibrationKeptInTheSave() throws Exception {
        Phone.toMainMenu();
        // Entry 3 opens options menu 46. Its first row is sound, and each 5 toggles it.
        Phone.choose(3);
        Phone.waitFor("menu", 46);
        Phone.press("5");
        assertEquals(0, Phone.num("soundOn"));
        Phone.press("5");
        assertEquals(1, Phone.num("soundOn"));
        Phone.press("DOWN");
        Phone.press("5");
        assertEquals(0, Phone.num("vibrationOn"));
        // Vibration is kept in saveData byte 121. After the restart it is still off, and byte 5 of
        // menu table entry 48 also reads 0.
        assertEquals(0, Phone.save()[121]);
        Phone.stop();
        Phone.start(false);
        Phone.waitFor("menu", 19);
        assertEquals(0, Phone.num("vibrationOn"));
        assertEquals(0, Phone.menuByte(48, 5));
    }

    @Test
    public void languageReloadsStringsAndHoldsAfterRestartUntilReset() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitFor("menu", 46);
        // Two DOWNs reach the row that opens language menu 105. Three more DOWNs and 5 pick the
        // language whose string 4 is German, stored as 3 in save byte 123.
        Phone.keys("88");
        Phone.press("5");
        Phone.waitFor("menu", 105);
        Phone.keys("888");
        Phone.press("5");
        Phone.waitFor("menu", 46);
        assertEquals("Neues Spiel", Phone.string(4));
        assertEquals(3, Phone.save()[123]);
        Phone.stop();
        Phone.start(false);
        Phone.waitFor("menu", 19);
        assertEquals("Neues Spiel", Phone.string(4));
        // String 52 holds the JAD version even after the strings were reloaded in another
        // language.
        assertTrue(Phone.string(52).indexOf("1.0.0") > 0);
        // reset settings: vibration back on, the language from the device's locale
        Phone.press("SOFT2");
        Phone.press("5");
        Phone.waitFor("menu", 23);
        // Three DOWNs in options reach the reset row. Menu 83 asks to confirm, and SOFT2 accepts
        // and returns to options.
        Phone.choose(3);
        Phone.keys("888");
        Phone.press("5");
        Phone.waitFor("menu", 83);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 46);
        assertEquals("New game", Phone.string(4));
        assertEquals(1, Phone.num("vibrationOn"));
        assertEquals(0, Phone.save()[123]);
    }

    @Test
    public void highScoresHelpAndAboutWithTheJadVersion() throws Exception {
        Phone.toMainMenu();
        // Entry 4 opens menu 53. A fresh save has 0 in byte 10.
        Phone.choose(4);
        Phone.waitFor("menu", 53);
        assertEquals(0, Phone.save()[10]);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 23);
        Phone.choose(5);
        Phone.waitFor("menu", 51);
        // menuTimer must keep advancing while help (menu 51) is shown. Leaving keeps the selection
        // on entry 5.
        int start = Phone.num("menuTimer");
        Phone.frames(4);
        assertTrue(Phone.num("menuTimer") > start);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 23);
        assertEquals(5, Phone.num("selection"));
        Phone.choose(6);
        Phone.waitFor("menu", 55);
        assertTrue(Phone.string(52).indexOf("Version 1.0.0") > 0);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 23);
    }

    @Test
    public void promoStepsMarksVisitedAndRequestsTheEntrysUrl() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, Phone.num("promoVisited"));
        // Entering entry 2 (menu 97) marks it visited at once, in promoVisited and in save byte
        // 122.
        Phone.choose(2);
        Phone.waitFor("menu", 97);
        assertEquals(1, Phone.num("promoVisited"));
        assertEquals(1, Phone.save()[122]);
        // The list wraps: LEFT from 0 gives 4, and two RIGHTs from 4 give 1, so it has five
        // entries.
        Phone.press("LEFT");
        assertEquals(4, Phone.num("selection"));
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        assertEquals(1, Phone.num("selection"));
        Phone.press("SOFT2");
        Phone.waitFor("menu", 103);
        // Cleared so that index 0 is the request sent by the SOFT2 on menu 103.
        Phone.requests.clear();
        Phone.press("SOFT2");
        Phone.waitFor("menu", 97);
        assertEquals("http://localhost/brar", Phone.requests.get(0));
        Phone.stop();
        Phone.start(false);
        Phone.waitFor("menu", 19);
        assertEquals(1, Phone.num("promoVisited"));
    }

    @Test
    public void lockedItemsUntilTheMenuCheat() throws Exception {
        Phone.toMainMenu();
        // Before the cheat, entry 1 only shows menu 95. LEFT on the difficulty menu wraps to a
        // locked difficulty, and 5 there shows menu 93.
        Phone.choose(1);
        Phone.waitFor("menu", 95);
        Phone.press("5");
        Phone.waitFor("menu", 23);
        Phone.choose(0);
        Phone.waitFor("menu", 39);
        Phone.press("LEFT");
        Phone.press("5");
        Phone.waitFor("menu", 93);
        Phone.press("5");
        Phone.waitFor("menu", 39);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 23);
        // The menu cheat is typed as key presses on the main menu. Afterwards, entry 1 opens level
        // select menu 76.
        Phone.keys("8162080");
        assertEquals(1, Phone.num("allUnlocked"));
        Phone.choose(1);
        Phone.waitFor("menu", 76);
    }

    @Test
    public void newGameShowsContinuesPerDifficultyThenTheTutorialQuestion() throws Exception {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitFor("menu", 39);
        // Two RIGHTs select difficulty 2, which starts with 2 lives and 5 continues.
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        Phone.press("5");
        Phone.waitFor("menu", 66);
        assertEquals(2, Phone.num("difficulty"));
        assertEquals(5, Phone.num("continues"));
        assertEquals(0, Phone.num("gameMode"));
        assertEquals(2, Phone.num("lives"));
    }

    @Test
    public void exitClosesTheProgram() throws Exception {
        Phone.toMainMenu();
        // Entry 7 exits. tearDown's stop then does nothing, because midlet is already 0.
        Phone.choose(7);
        Phone.until("the MIDlet to be destroyed", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("midlet") == 0;
            }
        });
        assertEquals(0, Phone.num("running"));
    }
}
