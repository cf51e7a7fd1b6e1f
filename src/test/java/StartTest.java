import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSampleMapWithItsInfoLinesAndPlayers() throws Exception {
        NavCanvas canvas = MidletHarness.start();

        assertSame(canvas, MidletHarness.current());
        assertEquals(NavCanvas.readMessage(0), MidletHarness.get("infoTop"));
        assertEquals(NavCanvas.readMessage(1), MidletHarness.get("infoBottom"));
        assertEquals("VGPS map", MidletHarness.get("infoTop"));
        assertNotNull(MidletHarness.get("leftPlayer"));
        assertNotNull(MidletHarness.get("rightPlayer"));
        assertTrue(NavCanvas.voiceAlerts);

        // First view at zoom 3 around map point (1100, 1100): Main Street (type 4, colors[5]) runs
        // across at y 1100, Market Street (type 2, colors[3]) up at x 1100, the park (area type 0,
        // colors[1]) lies above-left of the cursor.
        int zoom = (Byte) MidletHarness.get("zoomLevel");
        int viewX = (Integer) MidletHarness.get("viewX"), viewY = (Integer) MidletHarness.get("viewY");
        assertEquals(3, zoom);
        int mainY = viewY - 1100 * zoom, marketX = 1100 * zoom - viewX;
        assertTrue(MidletHarness.count(0, mainY, 1, 0, 176, 0xFFCC33) > 120);
        assertTrue(MidletHarness.count(marketX, 0, 0, 1, 100, 0xFFFFCC) > 40);
        assertEquals(0x99CC66, MidletHarness.pixel(1085 * zoom - viewX, viewY - 1135 * zoom));
        assertEquals(0xCCFFCC, MidletHarness.pixel(1120 * zoom - viewX, viewY - 1080 * zoom));
    }
}
