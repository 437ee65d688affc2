/*
 * Plays level 13 once across six tests run in name order, each starting from the game state the
 * previous one left. a_ loads the level from a first start, and b_ to d_ move, punch and use items
 * in the running level. e_ pauses, restarts and leaves for the main menu; f_ starts the level
 * again from that menu and quits the MIDlet through the pause menu. Checks read engine fields
 * directly or replay a paint into Phone's Recorder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Level 13 in one running game: loading, hints, punches, the status bar and the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @Test
    public void a_loadingShowsTitleIntroductionLivesAndProgressThenTheCameraFollows() throws Exception {
        chooseLevel(13);
        waitUntil(() -> GameEngine.loadProgress >= 50, "half the bar");
        int text = GameEngine.colorText;
        assertTrue(pixels(text, 0, 12) > 50); // the title
        assertTrue(pixels(text, 85, 135) > 150); // the introduction and the lives
        // 5 * 146 / 3 is 243 in integer arithmetic.
        assertTrue(pixels(text, 210, 220) > 5 * 146 / 3); // the bar, about half full
        waitFor(230);
        assertEquals(3, col());
        assertTrue(painted().images.size() > 4); // the map buffer's parts and the player
        int cameraX = GameEngine.cameraX;
        holdUntil(RIGHT, () -> col() == 6, "a run");
        assertTrue(GameEngine.cameraX > cameraX);
    }

    @Test
    public void b_aHintShowsInAMessageBoxWhenHintsAreOnAndNotWhenOff() {
        holdUntil(RIGHT, () -> GameEngine.state == 250, "the hint at column 8");
        assertEquals("You found the grapple. Select it and press 1 under a high ceiling.", String.join(" ", shown()));
        press(FIRE);
        waitFor(230);
        assertTrue(Actor.climbUnlocked);
        // With hints off, passing the hint at column 30 leaves the game in the level state 230
        // instead of the message box 250.
        GameEngine.hintsOn = false;
        holdUntil(RIGHT, () -> col() == 31, "past the hint at column 30");
        assertEquals(230, GameEngine.state);
        GameEngine.hintsOn = true;
        waitUntil(() -> Actor.player.state == 94, "standing");
    }

    @Test
    public void c_fireOrFivePunches() {
        moves.clear();
        press(FIRE);
        waitUntil(() -> Actor.player.state == 94, "standing");
        press(KEY_5);
        waitUntil(() -> moves.size() >= 6, "two punches");
        // moves was cleared before FIRE, so FIRE gives one punch (84, 85, then standing 94) and
        // KEY_5 the second; the whole list must match, so no other state may slip in.
        assertEquals(List.of(84, 85, 94, 84, 85, 94), moves);
    }

    @Test
    public void d_theStatusBarShowsHealthItemsAndAmmo() {
        GameEngine.hudDirty = true;
        Recorder hud = painted();
        assertTrue(hud.boxes.contains(List.of(1, 1, 24, 3))); // full health
        assertTrue(hud.images.contains(List.of(50, 211, 51, 0))); // darts: selected
        assertTrue(hud.images.contains(List.of(69, 211, 95, 0))); // smoke: not selected
        assertTrue(hud.images.contains(List.of(50, 213, 38, 13))); // 3 darts
        assertTrue(hud.images.contains(List.of(80, 213, 38, 13))); // 3 smoke
        // LEFT_SOFT selects smoke and KEY_1 spends one, 3 down to 2, as the paint below shows.
        press(LEFT_SOFT);
        press(KEY_1);
        waitUntil(() -> Actor.player.state == 94, "standing");
        GameEngine.hudDirty = true;
        hud = painted();
        assertTrue(hud.images.contains(List.of(50, 211, 65, 0))); // darts: not selected
        assertTrue(hud.images.contains(List.of(69, 211, 79, 0))); // smoke: selected
        assertTrue(hud.images.contains(List.of(80, 213, 34, 13))); // 2 smoke
        press(LEFT_SOFT);
    }

    @Test
    public void e_pauseMenuContinuesOpensOptionsRestartsAndLeaves() throws Exception {
        press(RIGHT_SOFT);
        waitFor(170);
        press(FIRE); // continue
        waitFor(230);
        press(RIGHT_SOFT);
        waitFor(170);
        press(DOWN);
        press(FIRE);
        // State 101 is the options screen opened from the pause menu; LEFT_SOFT goes back to the
        // pause menu, 170.
        waitFor(101);
        press(LEFT_SOFT);
        waitFor(170);
        press(DOWN);
        press(DOWN);
        press(FIRE); // restart
        waitFor(200);
        waitFor(230);
        assertEquals(3, col());
        assertEquals(3, Actor.ammoA);
        // Hiding the screen during the level brings up the pause menu, 170, which the three DOWN
        // taps below leave for the main menu, 60.
        GameEngine.screen.hideNotify();
        waitFor(170);
        GameEngine.screen.showNotify();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE); // main menu
        waitFor(60);
        GameEngine.screen.hideNotify(); // a pause hides the game
        // The pause and resume go through MicroEmulator's MIDletAccess, as the phone calls them.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameEngine.app);
        phone.pauseApp();
        phone.startApp(); // and the resume starts the engine again
        assertTrue(GameEngine.task != null);
    }

    @Test
    public void f_pauseMenuExitEndsTheMidlet() {
        press(FIRE);
        waitFor(80);
        press(FIRE);
        waitFor(200);
        waitFor(230);
        press(RIGHT_SOFT);
        waitFor(170);
        // From the first item, UP wraps to the last one, which asks whether to quit (161).
        press(UP); // the last item
        press(FIRE);
        waitFor(161);
        press(DOWN);
        press(FIRE); // no
        waitFor(170);
        press(UP);
        press(FIRE);
        waitFor(161);
        press(FIRE); // yes
        waitUntil(() -> GameEngine.timer == null, "the end of the MIDlet");
    }
}
