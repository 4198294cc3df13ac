/*
 * Covers losing a life, the invincibility cheat and what follows the last life: game over, name
 * entry, the score table in the save, and continuing or ending the run. The level 4 hazard
 * supplies the hit every time. toNameEntry chains the game over screen into name entry for the
 * tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class DeathTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Level 4's hazard at x 30 drifts down onto a player waiting under it. */
    private static void hitByTheHazard() throws Exception {
        Phone.play();
        Phone.moveTo(30);
        Phone.until("a hit", new Phone.Check() {
            public boolean ok() throws Exception {
                // Any non-zero mode marks the player as hit.
                return Phone.playerInt("mode") != 0;
            }
        });
    }

    @Test
    public void aCollisionCostsALifeAndThePlayerComesBack() throws Exception {
        Phone.continueAt(4, 1, 2, 15);
        hitByTheHazard();
        // One life is gone from the two this start gives, the count the cheat test keeps.
        assertEquals(1, Phone.num("lives"));
        assertTrue(Phone.num("borderFlash") > 0);
        // The shown lives catch up after two frames.
        Phone.frames(2);
        assertEquals(1, Phone.num("shownLives"));
        Phone.until("the player back", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.playerInt("enabled") == 1;
            }
        });
        assertEquals(1, Phone.playerInt("health"));
    }

    @Test
    public void theInvincibilityCheatLetsTheHazardPass() throws Exception {
        Phone.continueAt(4, 1, 2, 15);
        Phone.play();
        Phone.keys("8283194");
        Phone.moveTo(30);
        final Object hazard = Phone.actorsOf(24).get(0);
        Phone.until("the hazard to pass the player", new Phone.Check() {
            public boolean ok() throws Exception {
                // The hazard counts as passed once it is more than 20 pixels below the player, 20
                // << 8 in fixed point.
                return Phone.actorInt(hazard, "screenY") > Phone.playerInt("screenY") + (20 << 8);
            }
        });
        assertEquals(2, Phone.num("lives"));
        assertEquals(0, Phone.playerInt("mode"));
    }

    /** The last life lost on level 4, the game over screen, then '5'. */
    private static void toNameEntry(int difficulty, int continues, int score) throws Exception {
        Phone.continueAt(4, difficulty, 0, continues);
        // The score is set before the hit so the table entry can be checked; it must survive to
        // the game over screen.
        Phone.set("score", Integer.valueOf(score));
        hitByTheHazard();
        Phone.waitFor("state", 6);
        assertTrue(Phone.num("score") >= score);
        Phone.press("5");
        Phone.waitFor("menu", 44);
    }

    @Test
    public void gameOverNameEntryAndTheTableAfterARestart() throws Exception {
        toNameEntry(1, 15, 4321);
        // AAA, then '2' twice gives a fourth letter B, '*' erases it, '3' gives D
        Phone.keys("22");
        Phone.press("*");
        Phone.keys("3");
        Phone.press("SOFT2");
        Phone.waitFor("menu", 89);
        byte[] save = Phone.save();
        // The save is read as records from byte 10: a used flag, the name at 11 to 14 and the
        // score as a big-endian int at 17 to 20.
        assertEquals(1, save[10]);
        assertEquals("AAAD", new String(save, 11, 4, "ISO-8859-1"));
        // 4321 is stored as the bytes 00 00 10 E1.
        assertTrue(((save[17] & 0xff) << 24 | (save[18] & 0xff) << 16 | (save[19] & 0xff) << 8 | save[20] & 0xff) >= 4321);
        Phone.stop();
        // A restart from the stored save shows the name persisted.
        Phone.start(false);
        Phone.waitFor("menu", 19);
        assertEquals("AAAD", new String(Phone.save(), 11, 4, "ISO-8859-1"));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        toNameEntry(1, 15, 0);
        // Four erasures leave no letters, and confirming leads to menu 91 instead of 89.
        Phone.keys("****");
        Phone.press("SOFT2");
        Phone.waitFor("menu", 91);
    }

    @Test
    public void continueRevivesInPlaceUsingOneContinue() throws Exception {
        toNameEntry(3, 2, 0);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 89);
        // The score set here must be reset to 0 by the continue.
        Phone.set("score", Integer.valueOf(99));
        Phone.press("SOFT2");
        Phone.waitFor("state", 5);
        // Two continues become one; lives and health refill and the player is back in mode 0.
        assertEquals(1, Phone.num("continues"));
        assertEquals(0, Phone.num("score"));
        assertEquals(2, Phone.num("lives"));
        assertEquals(1, Phone.playerInt("health"));
        assertEquals(0, Phone.playerInt("mode"));
    }

    @Test
    public void refusingToContinueEndsTheRunAndClearsTheSave() throws Exception {
        toNameEntry(1, 15, 0);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 89);
        Phone.press("SOFT1");
        Phone.waitFor("menu", 85);
        // Save byte 4 is cleared once the run ends.
        assertEquals(0, Phone.save()[4]);
        Phone.press("5");
        Phone.waitFor("menu", 23);
        assertEquals(8, Phone.menuByte(23, 2));
    }

    @Test
    public void withNoContinuesLeftTheRunEnds() throws Exception {
        toNameEntry(3, 0, 0);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 112);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 85);
    }
}
