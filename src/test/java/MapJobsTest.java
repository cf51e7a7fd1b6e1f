import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** Move, pan, touch, menu, zoom and the item under the cursor, on the sample map (issue 3). */
public class MapJobsTest {

    static final int MAIN = 0xFFCC33, MINOR = 0xFFFFCC, NAMES = 0x0000FF;
    NavCanvas canvas;

    @Before
    public void home() throws Exception {
        canvas = MidletHarness.start();
        NavCanvas.centered = false;
        MidletHarness.set("endX", -1);
        MidletHarness.show(3, 1100, 1100);
    }

    static int view(String axis) throws Exception {
        return (Integer) MidletHarness.get("view" + axis);
    }

    static int cursor(String axis) throws Exception {
        return (Integer) MidletHarness.get("cursor" + axis);
    }

    static int zoom() throws Exception {
        return (Byte) MidletHarness.get("zoomLevel");
    }

    /** FIRE opens the menu on the row highlighted last; UP steps back to row 0. */
    void openMenuAtRow0() throws Exception {
        MidletHarness.key(Canvas.KEY_NUM5);
        while (((Byte) MidletHarness.get("menuSelected")) != 0) {
            MidletHarness.key(Canvas.KEY_NUM2);
        }
    }

    @Test
    public void keysMoveTheCursorThenPanTheMapInItsColours() throws Exception {
        MidletHarness.key(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(108, cursor("X"));
        MidletHarness.key(Canvas.KEY_NUM8);
        assertEquals(130, cursor("Y"));
        int viewX = view("X");
        for (int i = 0; i < 4; i++) {
            MidletHarness.key(Canvas.KEY_NUM6);
        }
        // 168 + 20 leaves the screen: the cursor pins to the edge and the view pans a quarter.
        assertEquals(176, cursor("X"));
        assertEquals(viewX + 44, view("X"));
        assertTrue(MidletHarness.count(1100 * 3 - view("X"), 0, 0, 1, 100, MINOR) > 40);
        assertTrue(MidletHarness.count(0, view("Y") - 1100 * 3, 1, 0, 176, MAIN) > 100);

        // With "centered" the view pans instead and the cursor stays.
        NavCanvas.centered = true;
        MidletHarness.key(Canvas.KEY_NUM4);
        assertEquals(176, cursor("X"));
        assertEquals(viewX, view("X"));
    }

    @Test
    public void panningStopsAtTheMapBounds() throws Exception {
        NavCanvas.centered = true;
        for (int i = 0; i < 60; i++) {
            MidletHarness.key(Canvas.KEY_NUM4);
            MidletHarness.key(Canvas.KEY_NUM2);
        }
        assertEquals(900 * 3, view("X"));
        assertEquals(1980 * 3, view("Y"));
        for (int i = 0; i < 120; i++) {
            MidletHarness.key(Canvas.KEY_NUM6);
            MidletHarness.key(Canvas.KEY_NUM8);
        }
        assertEquals(2376 * 3 - 176, view("X"));
        assertEquals(900 * 3 + 220, view("Y"));
    }

    @Test
    public void aTapMovesTheCursorADragPansAndTheButtonsWork() throws Exception {
        canvas.pointerPressed(50, 60);
        canvas.pointerReleased(50, 60);
        assertEquals(50, cursor("X"));
        assertEquals(60, cursor("Y"));

        int viewX = view("X"), viewY = view("Y");
        canvas.pointerPressed(100, 100);
        canvas.pointerDragged(80, 110);
        canvas.pointerReleased(80, 110);
        MidletHarness.idle();
        assertEquals(viewX + 20, view("X"));
        assertEquals(viewY + 10, view("Y"));
        assertTrue(MidletHarness.count(1100 * 3 - view("X"), 0, 0, 1, 100, MINOR) > 40);

        // Bottom right: the left half of the zoom button zooms out, the right half in.
        int charWidth = (Byte) MidletHarness.get("charWidth");
        int y = 220 - charWidth - 12;
        canvas.pointerReleased(176 - charWidth - 60, y);
        assertEquals(2, zoom());
        canvas.pointerReleased(176 - charWidth - 20, y);
        assertEquals(3, zoom());
        // Bottom left: the menu button opens the menu; a tap on a row picks it (row 1, zoom out).
        canvas.pointerReleased(charWidth + 12, y);
        assertTrue((Boolean) MidletHarness.get("menuOpen"));
        int fontHeight = (Byte) MidletHarness.get("fontHeight");
        canvas.pointerReleased(20, 220 - fontHeight * 8 - 5 + fontHeight / 2);
        MidletHarness.idle();
        assertFalse((Boolean) MidletHarness.get("menuOpen"));
        assertEquals(2, zoom());
    }

    @Test
    public void theMenuOpensWrapsAndPicksItsRows() throws Exception {
        openMenuAtRow0();
        assertTrue((Boolean) MidletHarness.get("menuOpen"));
        MidletHarness.key(canvas.getKeyCode(Canvas.UP));
        assertEquals(8, ((Byte) MidletHarness.get("menuSelected")).intValue());
        MidletHarness.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(0, ((Byte) MidletHarness.get("menuSelected")).intValue());
        MidletHarness.key(canvas.getKeyCode(Canvas.DOWN));
        MidletHarness.key(canvas.getKeyCode(Canvas.FIRE));
        assertFalse((Boolean) MidletHarness.get("menuOpen"));
        assertEquals(2, zoom());

        // The per-row commands sit on the canvas and open and pick their row.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(canvas);
        Command zoomIn = (Command) MidletHarness.get("zoomInCommand");
        assertTrue(commands.contains(zoomIn));
        assertTrue(commands.contains(MidletHarness.get("exitCommand")));
        MidletHarness.command(zoomIn, canvas);
        assertEquals(3, zoom());
        assertTrue(MidletHarness.pick("findStreetCommand", SearchForm.class) instanceof SearchForm);
        MidletHarness.press("homeCommand");
        assertTrue(MidletHarness.current() == canvas);
    }

    @Test
    public void zoomKeepsTheMapPointAndSwitchesTheDrawing() throws Exception {
        int namePixels = MidletHarness.count(0, 0, 1, 1, 176, NAMES) + MidletHarness.count(88, 0, 0, 1, 220, NAMES);
        assertTrue(namePixels > 0);
        openMenuAtRow0();
        MidletHarness.key(Canvas.KEY_NUM5);
        assertEquals(4, zoom());
        assertEquals(1100, (view("X") + cursor("X")) / 4);
        assertEquals(1100, (view("Y") - cursor("Y")) / 4);

        // Level 2: double scale, no names; level 1: only the large ways (not the short Hill Road).
        MidletHarness.show(2, 1100, 1160);
        assertEquals(0, MidletHarness.count(88, 0, 0, 1, 220, NAMES));
        int hillX = 1130 * 2 - view("X"), hillY = view("Y") - 1200 * 2;
        assertEquals(MINOR, MidletHarness.pixel(hillX, hillY));
        MidletHarness.show(1, 1100, 1160);
        hillX = 1130 - view("X");
        hillY = view("Y") - 1200;
        assertEquals(0xCCFFCC, MidletHarness.pixel(hillX, hillY));
        assertEquals(MAIN, MidletHarness.pixel(30, view("Y") - 1100));
    }

    @Test
    public void theInfoBoxNamesTheWayUnderTheCursorAndTheDistanceToTheEnd() throws Exception {
        MidletHarness.key(Canvas.KEY_NUM6);
        assertEquals("MAIN STREET", MidletHarness.get("infoTop"));
        assertTrue((Boolean) MidletHarness.get("snapped"));

        // A junction, with "show turns" on: Main (type 4) and Church Street meet at (1040, 1100).
        NavCanvas.showTurns = true;
        MidletHarness.show(3, 1033, 1100);
        MidletHarness.key(Canvas.KEY_NUM6);
        assertEquals(NavCanvas.readMessage(25) + "4" + NavCanvas.readMessage(26), MidletHarness.get("infoTop"));
        // A place, while place names are not drawn: Town Hall at (1070, 1130).
        NavCanvas.showLabels = false;
        MidletHarness.show(3, 1063, 1130);
        MidletHarness.key(Canvas.KEY_NUM6);
        assertEquals("TOWN HALL", MidletHarness.get("infoTop"));
        assertEquals(1070 * 3 - view("X"), (int) (Integer) MidletHarness.get("targetX"));

        MidletHarness.show(3, 1107, 1100);
        MidletHarness.set("endX", 1160);
        MidletHarness.set("endY", 1100);
        MidletHarness.key(Canvas.KEY_NUM4);
        // 60 map units of 10 m from the cursor to the end point.
        assertEquals(NavCanvas.readMessage(27) + "0.600 km", MidletHarness.get("infoBottom"));
    }
}
