import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Turn arrow and sound while travelling with the map turned (issue 5). A class of its own, so it
 * has a fresh start: MicroEmulator's WAV player closes itself after it has played once.
 */
public class TurnGuidanceTest {

    @Test
    public void aSharpLeftShowsItsArrowAndPlaysTheLeftSound() throws Exception {
        MidletHarness.start();
        final Vector<String> played = new Vector<>();
        for (final String name : new String[] {"leftPlayer", "rightPlayer"}) {
            ((Player) MidletHarness.get(name)).addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    played.add(name + " " + event);
                }
            });
        }
        NavCanvas.showFlags = true;
        // North on Church Street, then sharp left into Station Road at (1040, 1160).
        RouteJobsTest.points(1040, 1000, 980, 1160);
        List<String> seen = RouteJobsTest.route();
        assertTrue(seen.toString(), seen.contains("turn -2 ff"));
        assertFalse(seen.contains("turn 2 ff"));
        Thread.sleep(1000);
        assertTrue(played.toString(), played.contains("leftPlayer " + PlayerListener.END_OF_MEDIA));
        assertFalse(played.toString(), played.contains("rightPlayer " + PlayerListener.END_OF_MEDIA));
    }
}
