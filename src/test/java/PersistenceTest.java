/*
 * Checks that exiting saves the map state, waypoints and settings, and that a restart brings them
 * back. The test sets a start and an end point, a colour, the miles setting, zoom 4 and a moved
 * cursor, then exits and restarts through MidletHarness. restart puts every static back as it was
 * before the first start but keeps the in-memory record stores, so each restored value must come
 * from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Exit saves the map state and waypoints; the next start restores them (issue 7). */
public class PersistenceTest {

    @Test
    public void afterExitTheNextStartComesBackAsItWas() throws Exception {
        NavCanvas canvas = MidletHarness.start();
        // A start point, an end point, zoom 4, another cursor and view, no miles, a colour.
        MidletHarness.show(3, 1040, 1100);
        // Each waypoint command takes the map point shown under the cursor, here 1040,1100 and
        // then 1160,1160.
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        MidletHarness.press("setStartCommand");
        MidletHarness.show(3, 1160, 1160);
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        MidletHarness.press("setEndCommand");
        SearchForm settings = (SearchForm) MidletHarness.pick("settingsCommand", SearchForm.class);
        SearchForm.colorChoice.setSelectedIndex(4, true);
        // The colour choice reads the search field; "123456" is stored as 0x123456 in colors[4].
        settings.itemStateChanged(SearchForm.colorChoice);
        SearchForm.searchField.setString("123456");
        // Settings row 8 is expected to come back as useMiles true.
        SearchForm.settingsChoice.setSelectedIndex(8, true);
        MidletHarness.press("saveCommand");
        MidletHarness.command((Command) MidletHarness.get("zoomInCommand"), canvas);
        // Zoom goes from 3 to 4, and key 4 moves the cursor, so cursor and view differ from what
        // show set.
        MidletHarness.key(Canvas.KEY_NUM4);
        int viewX = (Integer) MidletHarness.get("viewX"), viewY = (Integer) MidletHarness.get("viewY");
        int cursorX = (Integer) MidletHarness.get("cursorX");

        MidletHarness.command((Command) MidletHarness.get("exitCommand"), canvas);
        // The exit command saves the state before restart resets the statics.
        NavCanvas next = MidletHarness.restart();

        assertNotSame(canvas, next);
        assertEquals(4, ((Byte) MidletHarness.get("zoomLevel")).intValue());
        assertEquals(cursorX, MidletHarness.get("cursorX"));
        assertEquals(viewX, MidletHarness.get("viewX"));
        assertEquals(viewY, MidletHarness.get("viewY"));
        assertEquals(0x123456, NavCanvas.colors[4]);
        assertEquals(true, NavCanvas.useMiles);
        // The start and end points are the two saved points.
        assertEquals(2, NavCanvas.savedPointCount);
        assertEquals(1040, MidletHarness.get("startX"));
        assertEquals(1100, MidletHarness.get("startY"));
        assertEquals(1160, MidletHarness.get("endX"));
        assertEquals(1160, MidletHarness.get("endY"));
        assertEquals(NavCanvas.readMessage(66), NavCanvas.pointNames[0]);
        assertEquals(NavCanvas.readMessage(4) + "1", NavCanvas.pointNames[20]);
        // The map is drawn there, Station Road (type 3) in the restored colour.
        assertEquals(true, MidletHarness.count(0, viewY - 1160 * 4, 1, 0, 176, 0x123456) > 100);
    }
}
