package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class PlayerMovesTest {
    @Test
    public void runTurnCrouchClimbJumpFallAndPassACheckpoint() throws Exception {
        playLevel(13);
        Actor player = Actor.player;
        GameEngine.hintsOn = false; // hints off
        // run, and stop on letting go
        holdUntil(RIGHT, () -> player.state == 153 && col() == 6, "a run");
        // 230 ticks after letting go, the player must be back in state 94, the standing state
        // every later wait uses.
        waitFor(230);
        assertEquals(94, player.state);
        // turn, crouch and stand up
        press(LEFT);
        assertTrue(player.facingLeft);
        waitUntil(() -> player.state == 94, "the turn's end");
        press(RIGHT);
        waitUntil(() -> player.state == 94, "the turn's end");
        press(DOWN);
        assertEquals(95, player.state);
        press(UP);
        assertEquals(94, player.state);
        // up to the ledges of one, two and three tiles, and over each
        int[] climbs = {102, 101, 100, 102};
        int[] rowsAfter = {20, 18, 15, 14};
        for (int i = 0; i < climbs.length; i++) {
            // Flag 1 in the next column is a wall, so UP climbs here; UP in the open below jumps.
            holdUntil(RIGHT, () -> player.state == 94 && Actor.flagAt(row(), col() + 1) == 1, "a wall ahead");
            press(UP);
            assertEquals(climbs[i], player.state);
            waitUntil(() -> player.state == 94, "standing on the ledge");
            assertEquals(rowsAfter[i], row());
        }
        // on the way to the 7-row drop, which hurts, the checkpoint at column 49 moves the respawn point
        assertEquals(3 * 2560 + 1280, Actor.respawnX);
        holdUntil(RIGHT, () -> player.state == 96, "a fall");
        assertEquals(49 * 2560 + 1280, Actor.respawnX);
        assertEquals(14 * 2560 + 2559, Actor.respawnY);
        waitUntil(() -> player.state == 94, "the landing");
        assertEquals(21, row());
        assertTrue(player.health < 100);
        // a jump in the open leaves the ground and lands
        press(UP);
        waitUntil(() -> player.state == 142, "a jump");
        waitUntil(() -> player.state == 94, "the landing");
        assertEquals(21, row());
    }
}
