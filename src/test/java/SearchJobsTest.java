/*
 * End-to-end checks of the search form's three jobs: street search, place search, and the
 * waypoints list with its start and end points. Before each test the program starts and the map is
 * centred on point (1100, 1100) at 3 pixels per map unit. Each test then gets a SearchForm by
 * picking a menu command through MidletHarness. It imitates the user by setting an item's value,
 * reporting the edit through itemStateChanged and then issuing a command. The outcome is read back
 * from SearchForm's static items, from values the harness returns by name, and from screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

import org.junit.Before;
import org.junit.Test;

/** Find a street, find a place, the waypoints list, start and end points (issue 4). */
public class SearchJobsTest {

    @Before
    public void home() throws Exception {
        MidletHarness.start();
        // Later pixel checks rely on this scale: 120 units seen from another point come out as 360
        // px, so 3 px per unit.
        MidletHarness.show(3, 1100, 1100);
    }

    /** What the host does when the user edits an item. */
    static void edit(SearchForm form, Item item) {
        // Setting a value on an item from code does not by itself make the form react. This call
        // does, so every change in these tests is followed by it.
        form.itemStateChanged(item);
    }

    /** Types a text into the search field and gives the form its List command. */
    static void list(SearchForm form, String text) throws Exception {
        SearchForm.searchField.setString(text);
        edit(form, SearchForm.searchField);
        // The command is fetched by its name and sent to this form, so the search runs on the text
        // just reported by edit.
        MidletHarness.command((Command) MidletHarness.get("listCommand"), form);
    }

    /**
     * Copies the result rows in their shown order, so the assertions compare by index.
     */
    static String[] results() {
        String[] r = new String[SearchForm.resultList.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = SearchForm.resultList.getString(i);
        }
        return r;
    }

    @Test
    public void findAStreetByAPartOfItsNameAndOpenIt() throws Exception {
        SearchForm form = (SearchForm) MidletHarness.pick("findStreetCommand", SearchForm.class);
        // An empty text produces no count: the list label is message 59 on its own.
        list(form, "");
        assertEquals(NavCanvas.readMessage(59), SearchForm.resultList.getLabel());

        // Mixed case still finds three streets, so matching ignores case. The label is the count
        // followed by message 62.
        list(form, "sTreet");
        assertEquals("3" + NavCanvas.readMessage(62), SearchForm.resultList.getLabel());
        // Church Street's point is its middle vertex (1040, 1100), 60 units of 10 m from the cursor.
        assertEquals("MAIN STREET | 0.000 km", results()[0]);
        assertEquals("CHURCH STREET | 0.600 km", results()[1]);
        // The rows are not sorted by distance: Market Street at 0.000 km comes after Church Street
        // at 0.600 km.
        assertEquals("MARKET STREET | 0.000 km", results()[2]);

        SearchForm.resultList.setSelectedIndex(1, true);
        // Reporting the list selection copies the row's name, without the distance suffix, into
        // the search field.
        edit(form, SearchForm.resultList);
        assertEquals("CHURCH STREET", SearchForm.searchField.getString());

        // Opening loads Church Street's five vertices into the route, all at x 1040, moves the
        // cursor to its middle vertex, and paints a pixel on the street in colour 0xFF0033.
        MidletHarness.press("openCommand");
        ChunkIndex route = (ChunkIndex) MidletHarness.get("route");
        assertEquals(5, route.count);
        int[] churchYs = {1000, 1040, 1100, 1160, 1200};
        for (int i = 0; i < 5; i++) {
            assertEquals(1040, route.xs[i]);
            assertEquals(churchYs[i], route.ys[i]);
        }
        assertEquals("1040,1100", MidletHarness.cursorPoint());
        assertEquals(0xFF0033, MidletHarness.pixel(88, 60));

        form = (SearchForm) MidletHarness.pick("findStreetCommand", SearchForm.class);
        list(form, "zzz");
        // With no match the label is message 61 rather than a count.
        assertEquals(NavCanvas.readMessage(61), SearchForm.resultList.getLabel());
        list(form, "park");
        // The end point becomes the found place (1160, 1100), not the cursor at (1040, 1100).
        MidletHarness.press("setEndCommand");
        assertEquals(1160, (int) (Integer) MidletHarness.get("endX"));
        assertEquals(1100, (int) (Integer) MidletHarness.get("endY"));
        assertEquals(NavCanvas.readMessage(44), MidletHarness.get("infoTop"));
    }

    @Test
    public void findAPlaceByNameWithinItsCategoryAndByDistance() throws Exception {
        SearchForm form = (SearchForm) MidletHarness.pick("findPlaceCommand", SearchForm.class);
        // Mode row 3 limits the place search to category 3 once the change is reported.
        SearchForm.modeList.setSelectedIndex(3, true);
        edit(form, SearchForm.modeList);
        list(form, "o");
        // Category 3 holds Town Hall, Old Museum and Castle Hotel; Post Office (1) is left out.
        assertEquals(3, results().length);
        assertEquals("TOWN HALL | 0.450 km", results()[0]);
        assertEquals("OLD MUSEUM | 0.450 km", results()[1]);
        assertEquals("CASTLE HOTEL | 2.900 km", results()[2]);

        // By distance: the text field gives way to the distances; within 1 km leaves the hotel out.
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // Switching item 1 to row 1 empties the results and puts a ChoiceGroup subclass where the
        // text field stood at index 2, which is why its superclass is checked.
        edit(form, form.get(1));
        assertEquals(0, SearchForm.resultList.size());
        assertSame(javax.microedition.lcdui.ChoiceGroup.class, form.get(2).getClass().getSuperclass());
        MidletHarness.command((Command) MidletHarness.get("listCommand"), form);
        assertEquals(2, results().length);
        assertEquals("TOWN HALL | 0.450 km", results()[0]);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
        // Distance row 2 widens the range enough to bring back Castle Hotel at 2.900 km.
        edit(form, form.get(2));
        MidletHarness.command((Command) MidletHarness.get("listCommand"), form);
        assertEquals(3, results().length);

        // No edit call is made here: Open reads the list's selected row directly.
        SearchForm.resultList.setSelectedIndex(2, true);
        MidletHarness.press("openCommand");
        assertEquals("1300,1280", MidletHarness.cursorPoint());
    }

    @Test
    public void waypointsAreSetSwappedAndCleared() throws Exception {
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        // With neither point set, the label is this fixed text rather than a numbered message.
        assertEquals("No waypoints", SearchForm.resultList.getLabel());
        // The start is taken from the cursor, (1100, 1100), as the later Open of row 0 confirms.
        MidletHarness.press("setStartCommand");
        assertEquals(NavCanvas.readMessage(40), MidletHarness.get("infoTop"));
        MidletHarness.show(3, 1160, 1160);
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        // The end is taken from the new cursor position, (1160, 1160). After the swap its x, 1160,
        // becomes startX.
        MidletHarness.press("setEndCommand");
        assertEquals(NavCanvas.readMessage(44), MidletHarness.get("infoTop"));
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        // With both points set there are two rows, start (message 66) and then end (message 67).
        assertEquals(2, results().length);
        assertEquals(NavCanvas.readMessage(66), results()[0]);
        assertEquals(NavCanvas.readMessage(67), results()[1]);

        // The start flag (a blank white placeholder) stands at the start, seen from there.
        SearchForm.resultList.setSelectedIndex(0, true);
        MidletHarness.press("openCommand");
        assertEquals("1100,1100", MidletHarness.cursorPoint());
        // The checked pixel is 4 px right of and 6 px above the cursor at screen (88, 110).
        assertEquals(0xFFFFFF, MidletHarness.pixel(88 + 4, 110 - 6));
        // Seen from (1040, 1160) the end point lies 120 units (360 px) to the right, off screen: an
        // arrow at the right edge points to it.
        MidletHarness.show(3, 1040, 1160);
        // The arrow's column depends on the font height, so it is read from the running program
        // instead of being fixed.
        int fontHeight = (Byte) MidletHarness.get("fontHeight");
        assertEquals(0x0000FF, MidletHarness.pixel(176 - fontHeight - 14, 110));

        MidletHarness.pick("waypointsCommand", SearchForm.class);
        MidletHarness.press("swapCommand");
        assertEquals(NavCanvas.readMessage(54), MidletHarness.get("infoTop"));
        assertEquals(1160, (int) (Integer) MidletHarness.get("startX"));
        assertEquals(1100, (int) (Integer) MidletHarness.get("endX"));
        MidletHarness.pick("waypointsCommand", SearchForm.class);
        // Clearing sets both x values to -1, the value that marks a point as unset.
        MidletHarness.press("clearCommand");
        assertEquals(NavCanvas.readMessage(49), MidletHarness.get("infoTop"));
        assertEquals(-1, (int) (Integer) MidletHarness.get("startX"));
        assertEquals(-1, (int) (Integer) MidletHarness.get("endX"));
    }
}
