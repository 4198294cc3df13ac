/*
 * Checks enemy waves, enemy fire by difficulty, scoring a kill, pickups and the power cheat by
 * reading actor fields through Phone. Most tests type the invincibility cheat right after play, so
 * the player survives long enough for the effect to be observed. enemyFire runs a whole game of
 * its own and stops it, so a caller must stop any earlier game first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CombatTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Sums the enemy shots alive over a number of frames, the player kept safe by the cheat. */
    private static int enemyFire(int difficulty) throws Exception {
        Phone.newGame(difficulty);
        Phone.play();
        Phone.keys("8283194");
        int sum = 0;
        // Counts every live enemy shot in every frame, so one shot alive for ten frames adds 10;
        // the sum measures shots on screen over 120 frames, not shots fired. Flag 0x100 marks the
        // enemy shots among type 7 actors.
        for (int frame = 0; frame < 120; frame++) {
            for (Object shot : Phone.actorsOf(7)) {
                if (Phone.actorInt(shot, "removed") == 0 && (Phone.actorInt(shot, "flags") & 0x100) != 0) {
                    sum++;
                }
            }
            Phone.frames(1);
        }
        Phone.stop();
        return sum;
    }

    @Test
    public void enemiesComeInFlyTheirPathsAndFireMoreOftenOnHarderDifficulties() throws Exception {
        Phone.newGame(2);
        Phone.play();
        // the first wave: a chain of three type 6 enemies at x 30, flying its path down
        Phone.until("the first wave", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("spawnListSize") >= 3;
            }
        });
        int[] spawnList = (int[]) Phone.value("spawnList");
        // spawnList holds indices into the actors array; entry 0 is taken as the chain's head.
        Object head = ((Object[]) Phone.value("actors"))[spawnList[0]];
        assertEquals(6, Phone.actorInt(head, "type"));
        int y = Phone.actorInt(head, "screenY");
        Phone.frames(3);
        // The head may already be removed after three frames, which also counts as moving on.
        assertTrue(Phone.actorInt(head, "removed") == 1 || Phone.actorInt(head, "screenY") > y);
        // enemyFire starts its own game, so this one is stopped first.
        Phone.stop();
        int easy = enemyFire(0);
        int hard = enemyFire(2);
        assertTrue(easy + " < " + hard, easy < hard);
    }

    @Test
    public void shootingAnEnemyDownScoresByItsType() throws Exception {
        Phone.newGame(0);
        Phone.play();
        Phone.keys("8283194");
        assertEquals(1, Phone.actorStatic("invincible"));
        // the type 13 turret at world x 30, y 330
        final Object turret = Phone.actorsOf(13).get(0);
        // Positions are fixed-point, so x 30 is 30 << 8 = 7680.
        assertEquals(30 << 8, Phone.actorInt(turret, "x"));
        Phone.moveTo(30);
        final int score = Phone.num("score");
        final int killed = Phone.num("killedTargets");
        final boolean[] flashed = new boolean[1];
        // The flash and the lowest health are gathered on every check, since both may pass before
        // the turret is removed.
        final int[] lowest = {Phone.actorInt(turret, "health")};
        Phone.until("the turret shot down", new Phone.Check() {
            public boolean ok() throws Exception {
                flashed[0] |= Phone.actorInt(turret, "flashing") == 1;
                lowest[0] = Math.min(lowest[0], Phone.actorInt(turret, "health"));
                return Phone.actorInt(turret, "removed") == 1;
            }
        });
        assertTrue(flashed[0] && lowest[0] <= 0);
        // The kill must add at least 150 points.
        assertTrue(Phone.num("score") >= score + 150);
        assertTrue(Phone.num("killedTargets") > killed);
        boolean exploding = false;
        for (Object effect : Phone.actorsOf(22)) {
            // Explosion effects are type 22 actors with any of the 0x30000 flag bits set.
            exploding |= Phone.actorInt(effect, "removed") == 0 && (Phone.actorInt(effect, "flags") & 0x30000) != 0;
        }
        assertTrue(exploding);
    }

    @Test
    public void powerWeaponAndMedalPickups() throws Exception {
        Phone.newGame(0);
        Phone.play();
        Phone.keys("8283194");
        assertEquals(1, Phone.actorStatic("invincible"));
        // power at x 64 and 20 (y 230), the weapon at 100 (y 180) and a medal at 64 (y 130)
        catchAt(64, "pickupCount", 1);
        assertEquals(66, Phone.actorStatic("power"));
        // Displayed power lags the stored value; two frames let it catch up.
        Phone.frames(2);
        assertEquals(66, Phone.num("shownPower"));
        catchAt(100, "pickupCount", 2);
        assertEquals(1, Phone.actorStatic("weapon"));
        Phone.frames(2);
        assertEquals(1, Phone.num("shownWeapon"));
        catchAt(64, "medalCount", 1);
    }

    /** Waits at the top of the view above x for a count to reach a value. */
    private static void catchAt(int x, String count, int value) throws Exception {
        Phone.moveTo(x);
        Phone.hold("2");
        try {
            Phone.waitFor(count, value);
        } finally {
            // Released even if the wait fails, so the key isn't left held for the next step.
            Phone.release("2");
        }
    }

    @Test
    public void powerCheatFillsThePower() throws Exception {
        Phone.newGame(0);
        Phone.play();
        Phone.keys("3141592");
        assertEquals(200, Phone.actorStatic("power"));
        // full power fires three shots at once
        Phone.frames(4);
        int shots = 0;
        for (Object shot : Phone.actorsOf(7)) {
            // Player shots are the type 7 actors with no flags at all.
            if (Phone.actorInt(shot, "removed") == 0 && Phone.actorInt(shot, "flags") == 0) {
                shots++;
            }
        }
        assertTrue(shots >= 3);
    }
}
