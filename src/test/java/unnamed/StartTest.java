/*
 * Starts the game with the --rms memory option, then checks the seen list after a wait alone and
 * again after two FIRE presses with their waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunGoesFromTheSplashThroughTheLanguageListToTheMainMenu() throws Exception {
        start("--rms", "memory");
        waitFor(180);
        assertEquals(List.of(0, 10, 180), seen);
        press(FIRE);
        waitFor(40);
        press(FIRE);
        waitFor(50);
        waitFor(60);
        assertEquals(List.of(0, 10, 180, 40, 50, 60), seen);
    }
}
