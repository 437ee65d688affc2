/*
 * Plays level 12 once across seven tests that JUnit runs in name order, so each test starts where
 * the previous one left the player, the foes and the selected item. The first test reads the three
 * foes from Actor.enemies into static fields, and the restart test re-points them to the new foe
 * objects. Each step taps or holds keys through Phone, then polls engine fields until a state is
 * reached or ten seconds pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 12's foes in one running game: a patrol between limits (A), a walker on the 3-tile ledge
 * (W) and a guard on the 1-tile ledge (G).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FoesTest {
    /**
     * Static because JUnit makes a new instance for each test; f_ re-points a and g after the
     * restart, while w keeps the walker from before it.
     */
    static Actor a, w, g;

    @Test
    public void a_aPatrolTurnsAtItsLimitAndSeeingThePlayerRaisesTheAlarm() throws Exception {
        playLevel(12);
        GameEngine.hintsOn = false; // hints off
        a = Actor.enemies[0];
        w = Actor.enemies[1];
        g = Actor.enemies[2];
        waitUntil(() -> a.facingLeft, "a turn at the patrol's right limit");
        assertTrue(a.posX >= a.rightLimit);
        holdUntil(RIGHT, () -> col() == 6, "a few steps on");
        waitUntil(() -> Actor.energy >= 60, "the alarm rising");
        assertTrue(a.action == 5 || a.action == 26); // after the player, or winding up
        GameEngine.hudDirty = true;
        // hudDirty makes the recorded paint include the status bar; the alarm counts as raised
        // when a filled box at x 151 has a width above zero.
        assertTrue(painted().boxes.stream().anyMatch(box -> box.get(0) == 151 && box.get(2) > 0)); // the alarm bar
    }

    @Test
    public void b_aFoeStrikesTheHealthDropsAndThePlayerIsKnockedBack() {
        int x = Actor.player.posX;
        waitUntil(() -> Actor.player.health < 100, "a blow");
        // From the full 100, one blow leaves 85.
        assertEquals(85, Actor.player.health);
        waitUntil(() -> Actor.player.state == 116, "the blow's reaction");
        waitUntil(() -> Actor.player.state == 94, "standing again");
        assertTrue(Actor.player.posX < x); // knocked back
    }

    @Test
    public void c_aDartAndPunchesPutItDownForGoodAndCrouchedDownCuffsIt() {
        press(KEY_1);
        // Foes start at health 4, as f_ checks after the restart, so the dart takes 2 and
        // punchDown finishes the rest.
        waitUntil(() -> a.health == 2, "a dart's hit");
        punchDown(a);
        waitUntil(() -> a.action == 1, "the foe down");
        // The foe must still be down a second later, which is what "for good" checks.
        sleep(1000);
        assertEquals(1, a.action);
        holdUntil(RIGHT, () -> near(a, 1), "beside the foe");
        press(DOWN);
        press(DOWN);
        assertEquals(155, Actor.player.state);
        waitUntil(() -> a.action == 13, "the foe cuffed");
        assertEquals(0, Actor.cuffCount); // counted in level 11 alone
    }

    @Test
    public void d_aWalkerTurnsAtAWallAndAnEdgeAndSmokeStunsIt() {
        waitUntil(() -> Actor.player.state == 95, "crouched");
        press(UP);
        holdUntil(RIGHT, () -> col() == 28, "the walker in view");
        boolean facing = w.facingLeft;
        waitUntil(() -> w.facingLeft != facing, "a turn");
        int first = w.posX / TILE;
        waitUntil(() -> w.facingLeft == facing, "a turn back");
        // The two turning tiles are compared as min and max, so the check holds whichever end the
        // walker reached first; posX counts 2560 units per tile.
        assertEquals(List.of(38, 41), List.of(Math.min(first, w.posX / TILE), Math.max(first, w.posX / TILE)));
        press(LEFT_SOFT);
        press(KEY_1);
        waitUntil(() -> w.action == 11, "the walker stunned");
        press(LEFT_SOFT);
    }

    @Test
    public void e_glidingOntoAFoeStompsIt() {
        holdUntil(LEFT, () -> col() == 13, "the grapple's place");
        waitUntil(() -> Actor.player.state == 94, "standing");
        while (Actor.selectedItem != 3) press(LEFT_SOFT);
        press(RIGHT);
        waitUntil(() -> Actor.player.state == 94, "the turn's end");
        press(KEY_1);
        waitUntil(() -> Actor.player.state == 133, "the line");
        holdUntil(UP, () -> Actor.player.state == 134, "the top of the line");
        holdUntil(RIGHT, () -> Actor.player.state == 94, "the shelf");
        holdUntil(RIGHT, () -> Actor.player.state == 96, "a fall");
        moves.clear();
        press(UP);
        // Also waits for two recorded moves, so subList below cannot fail on a shorter list.
        waitUntil(() -> g.health <= 0 && moves.size() >= 2, "the stomp's hit");
        assertEquals(List.of(129, 121), moves.subList(0, 2));
    }

    @Test
    public void f_aRestartFromThePauseMenuResetsEveryFoe() {
        waitUntil(() -> Actor.player.state == 94, "standing");
        press(RIGHT_SOFT);
        waitFor(170);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(200);
        waitFor(230);
        Actor[] foes = {Actor.enemies[0], Actor.enemies[1], Actor.enemies[2]};
        assertTrue(foes[0] != a && foes[1] != w && foes[2] != g);
        // The new foes stand on their starting tiles 16, 39 and 35 with full health, not where the
        // earlier tests left them.
        assertEquals(List.of(16, 39, 35), List.of(foes[0].posX / TILE, foes[1].posX / TILE, foes[2].posX / TILE));
        for (Actor foe : foes) assertEquals(4, foe.health);
        a = foes[0];
        g = foes[2];
    }

    @Test
    public void g_theExitEndsTheLevelAndTheNextIsUnlockedAndSaved() throws Exception {
        holdUntil(RIGHT, () -> Actor.player.state == 94 && col() == 33, "the ledge");
        press(UP);
        waitUntil(() -> Actor.player.state == 94, "on the ledge");
        exitTo(13, "Level 2 complete", "You made it through the old town.", "Next");
    }
}
