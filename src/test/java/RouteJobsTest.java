import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** Compute, show and travel routes, with turn arrows and sounds, and what stops them (issue 5). */
public class RouteJobsTest {

    NavCanvas canvas;

    @Before
    public void home() throws Exception {
        canvas = MidletHarness.start();
        NavCanvas.unitMode = 0;
        MidletHarness.set("routeLength", (short) 0);
    }

    static void points(int sx, int sy, int ex, int ey) throws Exception {
        MidletHarness.set("startX", sx);
        MidletHarness.set("startY", sy);
        MidletHarness.set("endX", ex);
        MidletHarness.set("endY", ey);
        MidletHarness.show(3, sx, sy);
    }

    /**
     * Picks menu row 5 (Route) and returns the info lines seen until the travel ends; while a turn
     * is signalled, the signal and the pixel at the left arrow's tip instead. The lines that the
     * search leaves are taken when computeRoute logs its cost, right after the search, since the
     * travel soon replaces them.
     */
    static List<String> route() throws Exception {
        final List<String> seen = new Vector<>();
        NavCanvas canvas = MidletHarness.start();
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                if (line.startsWith("Cost ")) {
                    seen.add(info());
                }
                super.println(line);
            }
        });
        try {
            canvas.commandAction((Command) MidletHarness.get("routeCommand"), canvas);
            for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until; Thread.yield()) {
                String info = info();
                if ((Byte) MidletHarness.get("turnState") != -3) {
                    info = "turn " + MidletHarness.get("turnState") + " "
                            + Integer.toHexString(MidletHarness.pixel(88 - 8, (Integer) MidletHarness.get("cursorY") - 46));
                }
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(info)) {
                    seen.add(info);
                }
                if (!MidletHarness.loading()) {
                    break;
                }
            }
        } finally {
            System.setOut(out);
        }
        return seen;
    }

    static String info() {
        try {
            return MidletHarness.get("infoTop") + " / " + MidletHarness.get("infoBottom");
        } catch (Exception e) {
            return e.toString();
        }
    }

    static int[][] vertices() throws Exception {
        ChunkIndex r = (ChunkIndex) MidletHarness.get("route");
        int[][] v = new int[r.count][];
        for (int i = 0; i < r.count; i++) {
            v[i] = new int[] {r.xs[i], r.ys[i]};
        }
        return v;
    }

    @Test
    public void aRouteIsFoundDrawnAndTravelled() throws Exception {
        // Church Street north from its south end, then left into Station Road: 160 + 60 units.
        points(1040, 1000, 980, 1160);
        List<String> seen = route();

        assertTrue(seen.contains(NavCanvas.readMessage(22) + " / " + NavCanvas.readMessage(23) + "2.200 km"));
        int[][] expected = {{1040, 1000}, {1040, 1000}, {1040, 1000}, {1040, 1040}, {1040, 1100}, {1040, 1160},
            {980, 1160}, {980, 1160}, {980, 1160}};
        int[][] route = vertices();
        assertEquals(expected.length, route.length);
        for (int i = 0; i < route.length; i++) {
            assertEquals(expected[i][0], route[i][0]);
            assertEquals(expected[i][1], route[i][1]);
        }
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("CHURCH STREET / ")));
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("STATION ROAD / ")));
        assertEquals(NavCanvas.readMessage(17), MidletHarness.get("infoTop"));
        assertEquals("980,1160", MidletHarness.cursorPoint());
        // The route is drawn in colors[10].
        MidletHarness.show(3, 1040, 1100);
        assertEquals(0xFF0033, MidletHarness.pixel(88, 60));
    }

    @Test
    public void aRouteHeadingEastOrSouthShowsItsTurnArrow() throws Exception {
        NavCanvas.showFlags = true;
        // East on Main Street, then left (north) into Church Street at (1040, 1100); and back.
        points(980, 1100, 1040, 1160);
        List<String> seen = route();
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("turn -2 ")));
        assertTrue(seen.toString(), seen.stream().noneMatch(s -> s.startsWith("turn 2 ")));
        MidletHarness.set("routeLength", (short) 0);
        points(1040, 1160, 980, 1100);
        seen = route();
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("turn 2 ")));
        assertTrue(seen.toString(), seen.stream().noneMatch(s -> s.startsWith("turn -2 ")));
    }

    @Test
    public void aKeyStopsTheTravelAndRouteResumesIt() throws Exception {
        points(1040, 1000, 980, 1160);
        canvas.commandAction((Command) MidletHarness.get("routeCommand"), canvas);
        for (long until = System.currentTimeMillis() + 20000; !"CHURCH STREET".equals(MidletHarness.get("infoTop"))
                && System.currentTimeMillis() < until; ) {
            Thread.sleep(5);
        }
        Thread.sleep(300);
        canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM1);
        MidletHarness.idle();
        ChunkIndex r = (ChunkIndex) MidletHarness.get("route");
        int stoppedAt = r.position;
        assertTrue(stoppedAt > 0 && stoppedAt < r.count - 1);
        assertTrue(!"980,1160".equals(MidletHarness.cursorPoint()));
        route();
        assertEquals("980,1160", MidletHarness.cursorPoint());
        assertEquals(NavCanvas.readMessage(17), MidletHarness.get("infoTop"));
    }

    @Test
    public void whatStopsARouteIsNamed() throws Exception {
        // A paint while the loader runs may write the distance to the end over a message, so the
        // distance line is hidden here.
        MidletHarness.set("statusEnabled", (byte) 0);
        MidletHarness.set("endX", -1);
        MidletHarness.set("startX", -1);
        route();
        assertEquals(NavCanvas.readMessage(28), MidletHarness.get("infoTop"));
        MidletHarness.set("startX", 1040);
        route();
        assertEquals(NavCanvas.readMessage(29), MidletHarness.get("infoTop"));
        points(1040, 1000, 980, 1160);
        MidletHarness.show(2, 1040, 1000);
        route();
        assertEquals(NavCanvas.readMessage(30), MidletHarness.get("infoTop"));

        points(1000, 1000, 2300, 1900);
        route();
        assertEquals(NavCanvas.readMessage(7), MidletHarness.get("infoTop"));
        assertEquals(NavCanvas.readMessage(8), MidletHarness.get("infoBottom"));
        points(1040, 1000, 1330, 1000);
        route();
        assertEquals(NavCanvas.readMessage(9), MidletHarness.get("infoTop"));
        assertEquals(NavCanvas.readMessage(10), MidletHarness.get("infoBottom"));
        points(1330, 1000, 1040, 1000);
        route();
        assertEquals(NavCanvas.readMessage(13), MidletHarness.get("infoTop"));
        // Quarry Road is not joined to the town.
        points(1040, 1000, 1290, 1270);
        route();
        assertEquals(NavCanvas.readMessage(24), MidletHarness.get("infoTop"));
        MidletHarness.set("statusEnabled", (byte) 1);
    }

    @Test
    public void theCheaperPathWinsAndTheFasterClassWinsOnTime() throws Exception {
        // With an estimate weight of 100 % the search keeps to the cheaper path: from the south
        // ends of Church Street to Park Avenue, north and along Mill Lane (200 units) beats the
        // curved South Road (216).
        NavCanvas.distanceWeight = 100;
        points(1040, 1000, 1160, 1000);
        List<String> seen = route();
        assertTrue(seen.toString(), seen.contains(NavCanvas.readMessage(22) + " / " + NavCanvas.readMessage(23) + "2.000 km"));
        assertTrue(onRoute(1100, 1040));
        assertTrue(!onRoute(1100, 910));

        // In time mode South Road's faster class wins: 216 / 2 s plus 20 s for its one edge,
        // against 200 s plus four edges.
        NavCanvas.unitMode = 1;
        MidletHarness.set("routeLength", (short) 0);
        points(1040, 1000, 1160, 1000);
        seen = route();
        assertTrue(seen.toString(), seen.contains(NavCanvas.readMessage(19) + " / " + NavCanvas.readMessage(20) + "0:2" + NavCanvas.readMessage(21)));
        assertTrue(onRoute(1100, 910));
        NavCanvas.distanceWeight = 150;
    }

    @Test
    public void theGraphInMemoryGivesTheSameRoute() throws Exception {
        points(1040, 1000, 980, 1160);
        route();
        int[][] fromFiles = vertices();

        MidletHarness.pick("settingsCommand", SearchForm.class);
        SearchForm.settingsChoice.setSelectedIndex(12, true);
        MidletHarness.press("saveCommand");
        assertTrue(NavCanvas.routeCached);
        MidletHarness.set("routeLength", (short) 0);
        points(1040, 1000, 980, 1160);
        route();
        int[][] fromMemory = vertices();
        assertEquals(fromFiles.length, fromMemory.length);
        for (int i = 0; i < fromFiles.length; i++) {
            assertEquals(fromFiles[i][0], fromMemory[i][0]);
            assertEquals(fromFiles[i][1], fromMemory[i][1]);
        }
    }

    static boolean onRoute(int x, int y) throws Exception {
        for (int[] v : vertices()) {
            if (v[0] == x && v[1] == y) {
                return true;
            }
        }
        return false;
    }
}
