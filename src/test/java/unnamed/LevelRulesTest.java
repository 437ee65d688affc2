package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

/** Level 11's rule: four smugglers cuffed, then the exit. */
public class LevelRulesTest {
    /** Up behind a guard facing away: the first blow is a counter, and it closes a gap of over half a tile. */
    static void counterFromBehind(Actor foe) {
        // The player approaches from the guard's side, and nothing here turns the guard, so the
        // guard must already be facing away.
        holdUntil(foe.posX > Actor.player.posX ? RIGHT : LEFT, () -> near(foe, 1), "behind a guard");
        waitUntil(() -> Actor.player.state == 94, "standing");
        int x = Actor.player.posX, gap = foe.posX - x;
        moves.clear();
        press(FIRE);
        waitUntil(() -> !moves.isEmpty(), "a blow");
        // The first move must be the counter (90), not a plain punch (84).
        assertEquals(90, (int) moves.get(0));
        // With TILE at 2560, a gap of up to 1280 units need not move the player. A larger gap must
        // move the player toward the foe.
        if (Math.abs(gap) > TILE / 2) assertEquals(Integer.signum(gap), Integer.signum(Actor.player.posX - x));
    }

    @Test
    public void levelOneEndsAtTheExitOnceFourSmugglersAreCuffedAndLeadsToLevelTwo() throws Exception {
        playLevel(11);
        GameEngine.hintsOn = false; // hints off
        // Starting out at column 16 leaves the player behind the first smuggler as it walks left.
        holdUntil(RIGHT, () -> col() == 16, "past the first smuggler, who walks off to the left");
        for (int i = 0; i < 4; i++) {
            Actor foe = Actor.enemies[i];
            counterFromBehind(foe);
            punchDown(foe);
            waitUntil(() -> foe.action == 1, "the smuggler down");
            // The blows may have knocked the smuggler out of reach.
            if (!near(foe, 1)) holdUntil(foe.posX > Actor.player.posX ? RIGHT : LEFT, () -> near(foe, 1), "the smuggler");
            waitUntil(() -> Actor.player.state == 94, "standing");
            // The first DOWN crouches the player, and the second one cuffs.
            press(DOWN);
            press(DOWN);
            waitUntil(() -> foe.action == 13, "the smuggler cuffed");
            assertEquals(i + 1, Actor.cuffCount);
            // UP stands the player up again before the next smuggler.
            press(UP);
        }
        // Level 11 is shown as "Level 1".
        exitTo(12, "Level 1 complete", "The harbour is quiet again.", "Next");
    }
}
