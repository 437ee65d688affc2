package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class PlayerItemsTest {
    @Test
    public void dartsSmokeGrappleAndGlide() throws Exception {
        playLevel(13);
        Actor player = Actor.player;
        GameEngine.hintsOn = false; // hints off
        // darts: each throw spends one; at 0 nothing is thrown
        assertEquals(1, Actor.selectedItem);
        // There are 3 darts at the start, and each throw leaves one fewer, down to 0.
        for (int left = 2; left >= 0; left--) {
            press(KEY_1);
            waitUntil(() -> player.state == 94, "the throw's end");
            assertEquals(left, Actor.ammoA);
        }
        assertNotNull(Actor.effects[0]);
        // With no darts left, the player stays standing.
        press(KEY_1);
        assertEquals(94, player.state);
        // smoke: the stun flash
        press(LEFT_SOFT);
        assertEquals(2, Actor.selectedItem);
        press(KEY_1);
        waitUntil(() -> Actor.stunned, "the flash");
        // One smoke is used, taking it from 3 to 2.
        assertEquals(2, Actor.ammoB);
        waitUntil(() -> player.state == 94 && !Actor.stunned, "the end of the smoke");
        // no grapple until its key, at column 7
        press(LEFT_SOFT);
        assertEquals(1, Actor.selectedItem);
        assertFalse(Actor.climbUnlocked);
        holdUntil(RIGHT, () -> col() == 7, "the grapple's key");
        assertTrue(Actor.climbUnlocked);
        waitUntil(() -> player.state == 94, "standing");
        // With the grapple, two presses go from darts to the grapple (3).
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(3, Actor.selectedItem);
        // the line goes up to the ceiling, is drawn and climbed
        holdUntil(RIGHT, () -> col() == 13, "the shelf");
        waitUntil(() -> player.state == 94, "standing");
        press(KEY_1);
        waitUntil(() -> player.state == 133, "the line");
        assertEquals(GameEngine.tileSizeFixed - 1, Actor.climbY);
        holdUntil(UP, () -> player.state == 134, "the top of the line");
        assertTrue(row() < 9);
        holdUntil(RIGHT, () -> player.state == 94, "the shelf");
        assertEquals(8, row());
        // the glider, from the shelf's edge
        holdUntil(RIGHT, () -> player.state == 96, "a fall");
        press(UP);
        // UP during a fall opens the glider at once (129).
        assertEquals(129, player.state);
        waitUntil(() -> player.state == 94, "the landing");
        assertTrue(row() > 19);
        assertTrue(player.health >= 90); // a fall of 13 rows without it kills
    }
}
