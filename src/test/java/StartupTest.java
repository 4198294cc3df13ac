/*
 * Checks launch from a fresh save: loading up to the sound question, the effect of each answer on
 * sound, the title, and wrapping selection on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartupTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void logoLoadingSoundQuestionTitleAndMainMenuWithMusic() throws Exception {
        Phone.start(true);
        Phone.waitFor("menu", 19);
        // the loading bar ran through all of its steps, loading every common sheet
        Object[] sprites = (Object[]) Phone.value("sprites");
        int[] common = {11, 15, 7, 22, 5, 19, 20, 28};
        for (int i = 0; i < common.length; i++) {
            assertNotNull("sheet " + common[i], sprites[common[i]]);
        }
        assertTrue(((String[]) Phone.value("strings")).length >= 135);
        // SOFT2 answers yes: soundOn becomes 1, and sound 0 plays on the title and on into the
        // main menu.
        Phone.press("SOFT2");
        Phone.waitFor("menu", 21);
        assertEquals(1, Phone.num("soundOn"));
        assertEquals(0, Phone.num("currentSound"));
        Phone.press("5");
        Phone.waitFor("menu", 23);
        assertEquals(0, Phone.num("currentSound"));
        assertEquals(0, Phone.num("selection"));
        // Selection wraps both ways over eight entries: LEFT from 0 gives 7, and key 6 acts like
        // RIGHT, taking 7 back to 0.
        Phone.press("RIGHT");
        assertEquals(1, Phone.num("selection"));
        Phone.press("LEFT");
        Phone.press("LEFT");
        assertEquals(7, Phone.num("selection"));
        Phone.press("6");
        assertEquals(0, Phone.num("selection"));
    }

    @Test
    public void noToTheSoundQuestionTurnsSoundOff() throws Exception {
        Phone.toTitle(false);
        assertEquals(0, Phone.num("soundOn"));
        // Answering no clears soundOn and byte 5 of menu table entry 47, and leaves currentSound
        // negative.
        assertEquals(0, Phone.menuByte(47, 5));
        assertTrue(Phone.num("currentSound") < 0);
    }
}
