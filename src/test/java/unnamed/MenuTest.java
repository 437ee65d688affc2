/*
 * Drives the menus of one MIDlet started with an in-memory record store, in seven tests run in
 * name order that each begin and end at the main menu, state 60. Steps tap keys through Phone,
 * wait for the engine's screen state, then check engine fields, the texts of a recorded paint and
 * the saved record. The asserts read that record's bytes 0 to 3 as sound, language, highest level
 * and hints. g_ ends the MIDlet, so it has to run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens of one running game, each test starting and ending at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Indexed by the engine's language number: the main menu's second entry in each language.
     */
    static final String[] OPTIONS = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};

    @Test
    public void a_eachLanguageCanBeChosenAndSwitchesEveryText() throws Exception {
        start("--rms", "memory");
        waitFor(180);
        // DOWN then FIRE picks language 1, whose texts are the French ones asserted below.
        press(DOWN);
        press(FIRE);
        waitFor(40);
        assertEquals(List.of("Activer le son ?", "Oui", "Non", "Choisir"), shown());
        press(FIRE);
        waitFor(50);
        press(FIRE);
        waitFor(60);
        assertEquals(List.of("Jouer", "Options", "Aide", "Crédits", "Quitter", "Choisir", "Retour"), shown());
        // the other four, from the options' language list (181)
        for (int language : new int[] {2, 3, 4, 0}) {
            // Each pass moves one step down the language list from the one in use, so 1 goes to 2,
            // 3, 4 and wraps to 0, the order of the array.
            press(DOWN);
            press(FIRE);
            waitFor(100);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            waitFor(181);
            press(DOWN); // the next language after the one in use
            press(FIRE);
            waitFor(100);
            assertEquals(language, GameEngine.language);
            assertEquals(language, saved()[1]);
            press(LEFT_SOFT);
            waitFor(60);
            assertEquals(OPTIONS[language], shown().get(1));
        }
    }

    @Test
    public void b_eachMainMenuEntryOpensItsScreenAndBackReturns() {
        int[] screens = {80, 100, 130, 150, 160};
        for (int entry = 0; entry < screens.length; entry++) {
            // Entry i is reached with i DOWN taps, counted from the first entry.
            for (int i = 0; i < entry; i++) press(DOWN);
            press(FIRE);
            waitFor(screens[entry]);
            press(LEFT_SOFT);
            waitFor(60);
        }
        press(LEFT_SOFT); // back from the main menu asks whether to quit
        waitFor(160);
        press(DOWN);
        press(FIRE); // no
        waitFor(60);
    }

    @Test
    public void c_optionsSwitchSoundAndHintsAndAreSavedOnLeaving() throws Exception {
        press(DOWN);
        press(FIRE);
        waitFor(100);
        boolean sound = GameEngine.soundOn;
        press(FIRE);
        assertEquals(!sound, GameEngine.soundOn);
        press(DOWN);
        press(FIRE);
        // Hints start on, so one toggle turns them off; leaving saves byte 0 as 1 for sound on and
        // byte 3 as 0.
        assertFalse(GameEngine.hintsOn);
        press(LEFT_SOFT);
        waitFor(60);
        assertEquals(!sound ? 1 : 0, saved()[0]);
        assertEquals(0, saved()[3]);
    }

    @Test
    public void d_resetSavesNoKeepsThemYesLeavesTheFirstLevelAlone() throws Exception {
        GameEngine.maxLevel = 13; // as if two levels had been completed
        GameEngine.saveSaveData();
        press(FIRE);
        waitFor(80);
        assertEquals(List.of("1. Harbour", "2. Old Town", "3. Factory"), shown().subList(0, 3));
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        waitFor(100);
        // Three DOWN taps reach the reset item, whose question is state 103.
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        waitFor(103);
        press(DOWN);
        press(FIRE); // no
        waitFor(100);
        assertEquals(13, saved()[2]);
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        waitFor(103);
        press(FIRE); // yes
        waitFor(100);
        // Yes deletes the record store, so saved() returns null, and the highest level drops back
        // to 11, the first.
        assertNull(saved());
        assertEquals(11, GameEngine.maxLevel);
        press(LEFT_SOFT);
        waitFor(60);
        press(FIRE);
        waitFor(80);
        assertEquals(List.of("1. Harbour", "Select", "Back"), shown());
        // Level numbers start at 11, so with one level listed DOWN leaves the selection at 11.
        press(DOWN); // the only level stays selected
        assertEquals(11, GameEngine.selection);
        press(LEFT_SOFT);
        waitFor(60);
    }

    @Test
    public void e_helpScrollsToItsLastLineAndBack() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(130);
        // The help's wrapped last line, without its first character, is the text looked for at the
        // bottom.
        String last = GameEngine.getWrappedText(68).substring(1);
        waitUntil(() -> shown().contains("Goal"), "the help's first line");
        assertFalse(shown().contains(last));
        // The key is held rather than tapped, so the help keeps scrolling until its last line is
        // drawn.
        GameEngine.screen.keyPressed(DOWN);
        waitUntil(() -> shown().contains(last), "the help's last line");
        GameEngine.screen.keyReleased(DOWN);
        GameEngine.screen.keyPressed(UP);
        waitUntil(() -> GameEngine.textY == 1, "the help's top");
        GameEngine.screen.keyReleased(UP);
        assertEquals(List.of("Back", "Goal"), shown().subList(0, 2));
        press(LEFT_SOFT);
        waitFor(60);
    }

    @Test
    public void f_creditsScrollByThemselvesShowTheVersionAndChangeSpeed() {
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        waitFor(150);
        waitUntil(() -> shown().contains("Version 1.0.0"), "the version");
        int y = GameEngine.textY;
        sleep(500);
        assertTrue(GameEngine.textY < y);
        press(UP);
        // Two DOWN taps bring the speed from -2 to 0, and an unchanged textY after 300 ms confirms
        // the scroll stopped.
        assertEquals(-2, GameEngine.scrollSpeed);
        press(DOWN);
        press(DOWN);
        assertEquals(0, GameEngine.scrollSpeed);
        y = GameEngine.textY;
        sleep(300);
        assertEquals(y, GameEngine.textY);
        press(LEFT_SOFT);
        waitFor(60);
    }

    @Test
    public void g_exitYesEndsTheMidlet() {
        // From the first entry, UP wraps to Quit; FIRE asks (160), and FIRE again answers yes,
        // ending the MIDlet in state 300.
        press(UP);
        press(FIRE);
        waitFor(160);
        press(FIRE);
        waitUntil(() -> GameEngine.timer == null, "the end of the MIDlet");
        assertEquals(300, GameEngine.state);
    }
}
