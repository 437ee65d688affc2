package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

/** Deaths in level 12: lives, the checkpoint, the alarm, and the game-over question. */
public class DeathTest {
    /** A full alarm bar, as after half a minute in a foe's sight. */
    static String caught() {
        // Waits for the player to be back in play (230) and running, so that the alarm is filled
        // only after any earlier message has been dismissed.
        waitUntil(() -> Actor.running && GameEngine.state == 230, "the player back");
        // Filling the alarm straight to its maximum skips the half minute in a foe's sight.
        Actor.energy = Actor.maxEnergy;
        waitFor(250);
        // The text is read before the paging below, because FIRE moves past it.
        String message = String.join(" ", shown());
        while (GameEngine.state == 250) press(FIRE);
        return message;
    }

    @Test
    public void livesThenTheGameOverQuestionYesPlaysAgainNoLeaves() throws Exception {
        playLevel(12);
        GameEngine.hintsOn = false; // hints off
        holdUntil(RIGHT, () -> col() == 10, "past the checkpoint");
        waitFor(250); // the foe's blows, with no fight back
        assertEquals("You fell. 2 lives left.", String.join(" ", shown()));
        dismiss();
        assertEquals(Actor.respawnX, Actor.player.posX);
        assertEquals(9, col());
        assertEquals(100, Actor.player.health);
        punchDown(Actor.enemies[0]);
        assertEquals("The alarm is full: you were seen too often and caught.", caught());
        // This is the third loss after the fall and the first catch, and it uses up the last life.
        caught();
        waitFor(340);
        assertEquals("Game over. Play the level again?", shown().get(0));
        press(FIRE); // yes
        waitFor(200);
        // Yes reloads the level (200), and play starts again at column 3 rather than at the
        // checkpoint.
        waitFor(230);
        assertEquals(3, col());
        assertEquals(2, Actor.retryCount);
        // Three more catches use up the lives of the retry.
        for (int life = 0; life < 3; life++) caught();
        waitFor(340);
        press(DOWN);
        press(FIRE); // no
        waitFor(60);
    }
}
