/*
 * Plays level 14, downs its six guards from behind with LevelRulesTest.counterFromBehind and reads
 * the countdown message after each of the first five. It then walks to the exit, checks the end
 * screen and leaves it for the credits, state 150.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Level 14's rule: six guards down, counted down, then the exit; the credits follow the last level. */
public class LastLevelTest {
    @Test
    public void levelFourEndsOnceSixGuardsAreDownCountingDownAndTheCreditsFollow() throws Exception {
        playLevel(14);
        GameEngine.hintsOn = false;
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Actor foe = Actor.enemies[i];
            LevelRulesTest.counterFromBehind(foe);
            waitUntil(() -> foe.action == 1, "the guard down");
            // After the sixth guard the test walks straight on to the exit, so only five messages
            // are read and dismissed.
            if (i < 5) {
                waitFor(250);
                messages.add(String.join(" ", shown()));
                dismiss();
            }
        }
        assertEquals(List.of("5 guards left.", "4 guards left.", "3 guards left.", "2 guards left.", "One guard left."), messages);
        assertEquals(6, Actor.takedownCount);
        holdUntil(RIGHT, () -> GameEngine.state == 220, "the level's end at the exit");
        assertEquals(List.of("Level 4 complete", "The rooftops are clear. Well done!", "Next"), shown());
        press(RIGHT_SOFT);
        waitFor(150);
    }
}
