/*
 * Plays the game through the Phone test helper to check a level's opening message, every level's
 * boss fight and what follows a boss's death. boss finds the level's boss actor, parts lists the
 * actors that must go before it, and defeatBoss steers the player under them frame by frame until
 * the boss is removed. tearDown stops the phone after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BossTest {
    /**
     * Actor type of each level's boss, indexed by level 0 to 6; levels 1 and 3 share type 14, so
     * the boss flag tells the boss apart from other actors of that type.
     */
    private static final int[] BOSS_TYPES = {8, 14, 18, 14, 25, 27, 26};

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void aMessageShowsWhileTheScrollGoesOnThenPlayResumes() throws Exception {
        Phone.newGame(0);
        Phone.press("5");
        Phone.until("the level's message", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("messageActor") == 1;
            }
        });
        // The camera keeps scrolling during the message while the player's screen position stays
        // fixed.
        int cameraY = Phone.num("cameraY");
        int playerY = Phone.playerInt("screenY");
        Phone.frames(5);
        assertTrue(Phone.num("cameraY") < cameraY);
        assertEquals(playerY, Phone.playerInt("screenY"));
        Phone.waitFor("messageActor", 0);
        Phone.until("the player to move again", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.playerInt("enabled") == 1;
            }
        });
        // Moving works again once the player is enabled.
        Phone.moveTo(30);
    }

    /** The boss of the level: the actor whose record marks it. */
    private static Object boss(int level) throws Exception {
        for (Object actor : Phone.actorsOf(BOSS_TYPES[level])) {
            if (Phone.actorInt(actor, "boss") == 1) {
                return actor;
            }
        }
        throw new AssertionError("no boss on level " + level);
    }

    /** Plays the level with both cheats, under whatever part of the boss is left, until it dies. */
    private static void defeatBoss(final int level) throws Exception {
        Phone.play();
        // The invincibility cheat, then the power cheat, so the player neither dies nor runs short
        // of fire.
        Phone.keys("8283194");
        Phone.keys("3141592");
        // Looked up once before the fight; the same actor object is then watched until its removed
        // flag is set.
        final Object boss = boss(level);
        Phone.until("the boss of level " + level, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("bossMusic") == 1;
            }
        });
        assertEquals(1, Phone.num("energyLabelState") == 0 ? 0 : 1);
        int full = Phone.actorInt(boss, "health");
        boolean attacked = false;
        boolean damaged = false;
        // A real-time cap of 90 seconds, so a boss that never dies fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 90000;
        while (Phone.actorInt(boss, "removed") == 0) {
            assertTrue("the boss of level " + level + " still stands", System.currentTimeMillis() < end);
            // The attack is recorded if either signal appears at any point, since both may be over
            // by the time the boss dies.
            attacked |= ((int[]) Phone.actorValue(boss, "vars"))[6] > 0 || Phone.num("beamTimer") > 0;
            damaged |= Phone.actorInt(boss, "health") < full;
            // screenX is fixed-point with 8 fraction bits, so >> 8 gives pixels. The last living
            // part in the list overrides the boss as the target.
            int x = Phone.actorInt(boss, "screenX") >> 8;
            for (Object part : parts(level)) {
                if (Phone.actorInt(part, "removed") == 0) {
                    x = Phone.actorInt(part, "screenX") >> 8;
                }
            }
            // Steers only when more than 4 pixels off and in mode 0, and keeps the target within
            // 10 to 118.
            if (Math.abs((Phone.playerInt("screenX") >> 8) - x) > 4 && Phone.playerInt("mode") == 0) {
                Phone.moveTo(Math.max(10, Math.min(118, x)));
            }
            Phone.frames(1);
        }
        assertTrue("the boss of level " + level + " attacks", attacked);
        assertTrue(damaged);
        if (level == 5) {
            assertEquals(1, Phone.num("beamOwner"));
        }
    }

    /** What has to go before the boss takes damage. */
    private static List<Object> parts(int level) throws Exception {
        // Levels 1 and 3 use type 14 actors and level 2 uses types 17 and 23; other levels have no
        // parts, so their list is cleared.
        List<Object> parts = Phone.actorsOf(level == 2 ? 17 : 14);
        if (level == 2) {
            parts.addAll(Phone.actorsOf(23));
        }
        if (level != 1 && level != 2 && level != 3) {
            parts.clear();
        }
        // Walks backwards so a removal doesn't skip the next element; drops the boss itself and,
        // on level 2, actors with no parent.
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (Phone.actorInt(parts.get(i), "boss") == 1 || level == 2 && Phone.actorValue(parts.get(i), "parent") == null) {
                parts.remove(i);
            }
        }
        return parts;
    }

    @Test
    public void eachLevelsBossAttacksTakesDamageAndDies() throws Exception {
        for (int level = 0; level <= 6; level++) {
            // Every level starts with the same continueAt arguments, and the phone is stopped
            // after each, so no state carries between levels.
            Phone.continueAt(level, 0, 2, 127);
            defeatBoss(level);
            Phone.waitFor("state", 14);
            Phone.stop();
        }
    }

    @Test
    public void theBossesDeathCompletesTheLevelWithResultsAndTheNextLevel() throws Exception {
        Phone.continueAt(0, 0, 2, 127);
        defeatBoss(0);
        Phone.waitFor("state", 14);
        assertTrue(Phone.num("killedTargets") > 0);
        // The score at the results is kept to compare after the next level loads.
        int score = Phone.num("score");
        assertTrue(Phone.num("levelBonus") > 0);
        assertTrue(Phone.num("killPercent") > 0);
        Phone.waitFor("menu", 7);
        // the results screen counts the next level
        Phone.waitFor("level", 1);
        Phone.frames(30);
        Phone.press("5");
        Phone.waitFor("loadStep", 10);
        assertEquals(1, Phone.num("level"));
        assertEquals(score, Phone.num("score"));
        // Save byte 0 is checked against 1, the level number after advancing.
        assertEquals(1, Phone.save()[0]);
    }

    @Test
    public void theSkipLevelCheatCompletesTheLevel() throws Exception {
        Phone.newGame(0);
        Phone.play();
        // The skip cheat alone completes the level, with no boss fight.
        Phone.keys("521125");
        Phone.waitFor("state", 14);
        Phone.waitFor("menu", 7);
    }
}
