/*
 * Drives the last level, the ending and level select through Phone, with skipLevel using the skip
 * cheat to finish each level quickly. The ending test restarts the phone to check what the
 * finished game leaves in the save and in the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EndingTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Completes the current level with the skip cheat and confirms its results. */
    private static void skipLevel() throws Exception {
        Phone.play();
        Phone.keys("521125");
        Phone.waitFor("menu", 7);
        // Thirty frames pass on the results before '5' confirms them.
        Phone.frames(30);
        Phone.press("5");
    }

    @Test
    public void finishingTheGameEndsWithNameEntryAndTheEndingThenUnlocks() throws Exception {
        Phone.continueAt(6, 0, 2, 127);
        skipLevel();
        Phone.waitFor("menu", 44);
        // Save byte 120 is set once the last level is done.
        assertEquals(1, Phone.save()[120]);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 70);
        assertEquals(0, Phone.save()[4]);
        Phone.press("5");
        Phone.waitFor("menu", 72);
        Phone.until("the main menu after the ending's text", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("menu") == 23;
            }
        });
        Phone.stop();
        // The restart reads the save written by the ending.
        Phone.start(false);
        Phone.waitFor("menu", 19);
        Phone.press("SOFT2");
        Phone.press("5");
        Phone.waitFor("menu", 23);
        Phone.choose(1);
        Phone.waitFor("menu", 76);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 23);
        Phone.choose(0);
        Phone.waitFor("menu", 39);
        Phone.choose(3);
        Phone.waitFor("menu", 66);
        // Difficulty 3 is selectable afterwards and starts with one continue.
        assertEquals(3, Phone.num("difficulty"));
        assertEquals(1, Phone.num("continues"));
    }

    @Test
    public void theEndingOnTheHardestDifficultyWithoutARankingScore() throws Exception {
        Phone.continueAt(6, 3, 2, 1);
        // a full table of the highest scores: the run doesn't rank
        byte[] save = Phone.save();
        // Each of the ten 11-byte records from byte 10 gets its used flag and a score whose two
        // top bytes are 0x7f and 0xff, so the run's score can't beat any of them.
        for (int rank = 0; rank < 10; rank++) {
            save[10 + rank * 11] = 1;
            save[10 + rank * 11 + 7] = 0x7f;
            save[10 + rank * 11 + 8] = -1;
        }
        skipLevel();
        // There is no name entry: the run goes straight to menu 70.
        Phone.waitFor("menu", 70);
        assertEquals(3, Phone.num("difficulty"));
        assertTrue(Phone.string(91).length() > 0);
    }

    @Test
    public void levelSelectPlaysTheLevelThenAsksForTheNextOrTheList() throws Exception {
        Phone.selectLevel(1, 2);
        assertEquals(2, Phone.num("level"));
        assertEquals(1, Phone.num("gameMode"));
        skipLevel();
        Phone.waitFor("menu", 87);
        Phone.press("SOFT2");
        Phone.waitFor("loadStep", 10);
        assertEquals(3, Phone.num("level"));
        skipLevel();
        Phone.waitFor("menu", 87);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 11);
        // Level select adds no record to the score table.
        assertEquals(0, Phone.save()[10]);
        // After entry 6 is chosen from the list, its level's results lead back to menu 11 with no
        // prompt.
        Phone.choose(6);
        Phone.waitFor("loadStep", 10);
        skipLevel();
        Phone.waitFor("menu", 11);
    }
}
