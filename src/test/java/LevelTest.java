/*
 * Drives level play through Phone. Each test starts the emulated game and reaches a level through
 * the menus or the level-select cheat. It then steers the level with pressed and held buttons and
 * asserts on the game's static fields, read by reflection. Positions are fixed point with 8
 * fractional bits, so 120 << 8 means 120 pixels. The game thread keeps running while a test reads,
 * so two reads can come from different frames. tearDown stops the MIDlet after every test so the
 * next one can start it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LevelTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void newGameLoadsScrollsAndThePlayerFliesInMovesStopsAndFires() throws Exception {
        // Difficulty 1. newGame stops at "press 5" with level 0 already loaded, so its tileset and
        // actor count can be checked before play.
        Phone.newGame(1);
        assertEquals(0, Phone.num("level"));
        assertTrue(Phone.num("tileset") == 1 && Phone.num("actorCount") > 6);
        // 5 starts play (state 5) with the player still marked as entering, before it has control.
        Phone.press("5");
        Phone.waitFor("state", 5);
        assertEquals(1, Phone.playerInt("entering"));
        // Read before play(), so the assertion below shows the camera scrolls toward lower cameraY
        // once the player has control.
        int cameraY = Phone.num("cameraY");
        Phone.play();
        assertTrue(Phone.num("cameraY") < cameraY);
        Phone.hold("RIGHT");
        Phone.frames(25);
        Phone.release("RIGHT");
        // After 25 frames of RIGHT, screenX must be exactly 120 << 8 = 30720, so any change in how
        // far those frames carry the player fails here.
        assertEquals(120 << 8, Phone.playerInt("screenX"));
        // Key 2 moves the player up. After 40 frames, screenY must be exactly 16 px (4096).
        Phone.hold("2");
        Phone.frames(40);
        Phone.release("2");
        assertEquals(16 << 8, Phone.playerInt("screenY"));
        // actorStatic gives 1 for any non-null object, so the first test only needs the fireFlags
        // array to exist. Slot 0 must then be set, and it is waited for because the test presses
        // no fire key.
        Phone.until("a shot of the player's", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.actorStatic("fireFlags") == 1 && ((boolean[]) Phone.value(Phone.type("Actor"), "fireFlags"))[0];
            }
        });
    }

    @Test
    public void levelFiveFliesItsMiddleSectionTwiceThroughAMapJump() throws Exception {
        // Difficulty 0, level 5, reached through the level-select cheat.
        Phone.selectLevel(0, 5);
        Phone.play();
        int[] previous = cameraAndFrame();
        int jumps = 0;
        // Steps one frame at a time until cameraY reaches 0. Any rise between two readings counts
        // as a jump, and exactly one jump is allowed.
        while (previous[0] > 0) {
            Phone.frames(1);
            int[] now = cameraAndFrame();
            // Example: two readings 2 frames apart whose cameraY rose by 124 px give 124 + 2 * 2 =
            // 128 px, inside the 3 px tolerance.
            if (now[0] > previous[0]) {
                // The level scrolls 2 px a frame, so each frame counted between the two readings
                // is added back. A reading may come before or after its frame's paint: one frame
                // either way.
                assertEquals(128 << 8, now[0] - previous[0] + (now[1] - previous[1]) * (2 << 8), 3 << 8);
                jumps++;
            }
            previous = now;
        }
        assertEquals(1, jumps);
        // mapJumped set and jumpPending back at 0 show the game made its own map jump and has none
        // left queued.
        assertEquals(1, Phone.num("mapJumped"));
        assertEquals(0, Phone.actorStatic("jumpPending"));
    }

    /** cameraY and the frame count it was read in, read again until no frame ends in between. */
    private static int[] cameraAndFrame() throws Exception {
        int frame;
        int cameraY;
        // If frameCount changes between the two reads, cameraY could belong to either frame, so
        // both are read again. The jump check depends on the pair matching.
        do {
            frame = Phone.num("frameCount");
            cameraY = Phone.num("cameraY");
        } while (frame != Phone.num("frameCount"));
        return new int[] {cameraY, frame};
    }

    @Test
    public void wallsStopThePlayerOnLevelTwo() throws Exception {
        // Level 2 at difficulty 0. Thirty frames of LEFT must leave the player at 20 px or more
        // (5120).
        Phone.selectLevel(0, 2);
        Phone.play();
        Phone.hold("LEFT");
        Phone.frames(30);
        Phone.release("LEFT");
        assertTrue(Phone.playerInt("screenX") >= 20 << 8);
    }

    @Test
    public void pauseResumesTogglesAndQuitsToTheMainMenu() throws Exception {
        Phone.newGame(0);
        Phone.play();
        // SOFT2 during play opens menu 0 with state 3, the pause menu.
        Phone.press("SOFT2");
        Phone.waitFor("menu", 0);
        assertEquals(3, Phone.num("state"));
        // 5 on the first row resumes play (state 5).
        Phone.press("5");
        Phone.waitFor("state", 5);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 0);
        // Each DOWN then 5 acts on the next row in turn: sound off, vibration off, then the row
        // that quits to main menu 23 with state still 3.
        Phone.press("DOWN");
        Phone.press("5");
        assertEquals(0, Phone.num("soundOn"));
        Phone.press("DOWN");
        Phone.press("5");
        assertEquals(0, Phone.num("vibrationOn"));
        Phone.press("DOWN");
        Phone.press("5");
        Phone.waitFor("menu", 23);
        assertEquals(3, Phone.num("state"));
    }

    @Test
    public void savedAtLevelStartAndContinuedAfterARestart() throws Exception {
        Phone.newGame(2);
        // Byte 4 of saveData is the flag continueAt sets for a saved game. A new game has it
        // written by the time level 0 has loaded.
        assertEquals(1, Phone.save()[4]);
        Phone.set("score", Integer.valueOf(1234));
        // start(false) keeps the file record store, so the restarted game finds the save.
        Phone.stop();
        Phone.start(false);
        Phone.waitFor("menu", 19);
        Phone.press("SOFT2");
        Phone.press("5");
        Phone.waitFor("menu", 23);
        // With a save present, the main menu opens on entry 8. Pressing 5 there continues with the
        // difficulty, lives and continues the game was saved with.
        assertEquals(8, Phone.num("selection"));
        Phone.press("5");
        Phone.waitFor("loadStep", 10);
        assertEquals(0, Phone.num("level"));
        assertEquals(2, Phone.num("difficulty"));
        assertEquals(2, Phone.num("lives"));
        assertEquals(5, Phone.num("continues"));
        Phone.stop();
        Phone.start(false);
        Phone.waitFor("menu", 19);
        Phone.press("SOFT2");
        Phone.press("5");
        Phone.waitFor("menu", 23);
        // New game over a save shows menu 37 first. SOFT2 there reaches difficulty menu 39 and
        // clears byte 4.
        Phone.choose(0);
        Phone.waitFor("menu", 37);
        Phone.press("SOFT2");
        Phone.waitFor("menu", 39);
        assertEquals(0, Phone.save()[4]);
    }

    @Test
    public void hidingMidLevelStopsSoundClearsKeysAndBringsBackThePause() throws Exception {
        Phone.newGame(0);
        // Making a Form current hides the game canvas, and hidden becomes 1 once hideNotify runs.
        // The same canvas is shown again afterwards.
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.until("hideNotify", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.num("hidden") == 1;
            }
        });
        display.setCurrent(canvas);
        Phone.waitFor("hidden", 0);
        Phone.frames(2);
        // Hidden before play began, the game comes back still at "press 5": state 4 with loadStep
        // 10.
        assertEquals(4, Phone.num("state"));
        assertEquals(10, Phone.num("loadStep"));
        Phone.play();
        Phone.hold("RIGHT");
        Phone.frames(2);
        // Hidden during play with RIGHT held: keysHeld must be cleared, and sound must be either
        // stopped or recorded for resuming.
        display.setCurrent(new Form("call"));
        Phone.waitFor("hidden", 1);
        assertEquals(0, Phone.num("keysHeld"));
        assertTrue(Phone.num("currentSound") < 0 || Phone.num("resumeSound") >= 0);
        display.setCurrent(canvas);
        // Showing the canvas after a hide mid-level brings up the pause menu (menu 0, state 3)
        // instead of resuming play.
        Phone.release("RIGHT");
        Phone.waitFor("menu", 0);
        assertEquals(3, Phone.num("state"));
    }

    /**
     * 5 keeps the selected difficulty. At menu 66, SOFT2 accepts the tutorial, which loads as
     * level 7.
     */
    private static void startTutorial() throws Exception {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitFor("menu", 39);
        Phone.press("5");
        Phone.waitFor("menu", 66);
        Phone.press("SOFT2");
        Phone.waitFor("loadStep", 10);
        assertEquals(7, Phone.num("level"));
        Phone.play();
    }

    @Test
    public void tutorialPagesAndBothWaysOut() throws Exception {
        startTutorial();
        // Each SOFT2 turns a page, showing strings 21 to 23. A fourth SOFT2 leaves for menu 68
        // with level 0 set.
        for (int page = 21; page <= 23; page++) {
            Phone.press("SOFT2");
            assertEquals(page, Phone.num("tutorialString"));
        }
        Phone.press("SOFT2");
        Phone.waitFor("menu", 68);
        assertEquals(0, Phone.num("level"));
        // Restarted so SOFT1 can be tried from the first page. It leaves at once, and 5 on menu 68
        // loads level 0.
        Phone.stop();
        startTutorial();
        Phone.press("SOFT1");
        Phone.waitFor("menu", 68);
        Phone.press("5");
        Phone.waitFor("loadStep", 10);
        assertEquals(0, Phone.num("level"));
    }
}
