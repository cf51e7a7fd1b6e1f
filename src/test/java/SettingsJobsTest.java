/*
 * Tests for the settings form. Its 13 check rows mirror NavCanvas's static flags in a fixed order.
 * Picking a colour slot loads that slot into the text field as six hex digits. Save applies the
 * flags and the typed colour and redraws the map, while Home drops every change. Colour schemes
 * replace the whole palette. A change of distance unit drops the route, while a change of offset
 * keeps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/** The settings form: its Save and Home (issue 7). */
public class SettingsJobsTest {

    @Before
    public void home() throws Exception {
        MidletHarness.start();
        MidletHarness.show(3, 1100, 1100);
    }

    /**
     * A new form is fetched after each Save or Home, since the test goes on to check a fresh view
     * of the settings.
     */
    static SearchForm openSettings() throws Exception {
        return (SearchForm) MidletHarness.pick("settingsCommand", SearchForm.class);
    }

    /**
     * Reporting the choice loads the slot's colour into the search field, for example "CCFFCC" for
     * slot 0.
     */
    static void pickColour(SearchForm form, int slot) {
        SearchForm.colorChoice.setSelectedIndex(slot, true);
        form.itemStateChanged(SearchForm.colorChoice);
    }

    @Test
    public void saveAppliesAChangedFlagAndColourToTheRedrawnMap() throws Exception {
        // Map to screen: x = mapX * 3 - viewX and y = viewY - mapY * 3. Map y grows upward while
        // screen y grows downward, so (1085, 1135) lands inside the park.
        int park = MidletHarness.pixel(1085 * 3 - (Integer) MidletHarness.get("viewX"), (Integer) MidletHarness.get("viewY") - 1135 * 3);
        assertEquals(0x99CC66, park);
        SearchForm form = openSettings();
        boolean[] flags = {NavCanvas.centered, NavCanvas.uppercaseNames, NavCanvas.showLabels, NavCanvas.showLength,
            NavCanvas.showTrail, NavCanvas.showAreas, NavCanvas.showFlagStart, NavCanvas.showTurns, NavCanvas.useMiles,
            NavCanvas.showFlags, NavCanvas.autoTracking, NavCanvas.voiceAlerts, NavCanvas.routeCached};
        // Row i matches flags[i]. Row 5 is showAreas, the flag cleared below.
        for (int i = 0; i < 13; i++) {
            assertEquals(flags[i], SearchForm.settingsChoice.isSelected(i));
        }
        pickColour(form, 0);
        assertEquals("CCFFCC", SearchForm.searchField.getString());
        SearchForm.searchField.setString("FFFFFF");
        // Turning off row 5 hides the areas, so the park spot must show the background after Save.
        SearchForm.settingsChoice.setSelectedIndex(5, false);
        MidletHarness.press("saveCommand");

        assertFalse(NavCanvas.showAreas);
        // With areas hidden, the park pixel shows slot 0, now white, as does the open spot at
        // (150, 170).
        assertEquals(0xFFFFFF, MidletHarness.pixel(1085 * 3 - (Integer) MidletHarness.get("viewX"), (Integer) MidletHarness.get("viewY") - 1135 * 3));
        assertEquals(0xFFFFFF, MidletHarness.pixel(150, 170));

        // An invalid hex value changes nothing; Home leaves everything as it was.
        form = openSettings();
        assertEquals("FFFFFF", SearchForm.searchField.getString());
        // "XYZ" is not hex, so Save keeps colors[0] at 0xFFFFFF.
        SearchForm.searchField.setString("XYZ");
        MidletHarness.press("saveCommand");
        assertEquals(0xFFFFFF, NavCanvas.colors[0]);
        form = openSettings();
        pickColour(form, 0);
        SearchForm.searchField.setString("000000");
        SearchForm.settingsChoice.setSelectedIndex(5, true);
        // Home keeps neither the black colour nor showAreas turned back on.
        MidletHarness.press("homeCommand");
        assertEquals(0xFFFFFF, NavCanvas.colors[0]);
        assertFalse(NavCanvas.showAreas);
    }

    @Test
    public void theSchemesSetTheirPalettesAndAUnitChangeDropsTheRoute() throws Exception {
        SearchForm form = openSettings();
        // Slots 12 and 13 are schemes, not single colours. The field stays empty, and Save sets
        // the whole palette, both colors[0] and colors[11].
        pickColour(form, 12);
        assertEquals("", SearchForm.searchField.getString());
        MidletHarness.press("saveCommand");
        assertEquals(0x333333, NavCanvas.colors[0]);
        assertEquals(0xFF0000, NavCanvas.colors[11]);
        assertEquals(0x333333, MidletHarness.pixel(150, 170));
        form = openSettings();
        pickColour(form, 13);
        MidletHarness.press("saveCommand");
        assertEquals(0xCCFFCC, NavCanvas.colors[0]);
        assertEquals(0x333333, NavCanvas.colors[11]);

        // By distance the offset per junction keeps the route; a change of unit drops it.
        NavCanvas.unitMode = 0;
        MidletHarness.set("routeLength", (short) 7);
        form = openSettings();
        // Offset row 1 sets unitOffset to 10 and leaves routeLength at 7.
        SearchForm.offsetChoice.setSelectedIndex(1, true);
        MidletHarness.press("saveCommand");
        assertEquals(7, ((Short) MidletHarness.get("routeLength")).intValue());
        assertEquals(10, NavCanvas.unitOffset);
        form = openSettings();
        // Mode row 1 switches unitMode to 1, and this unit change resets routeLength to 0.
        SearchForm.modeList.setSelectedIndex(1, true);
        MidletHarness.press("saveCommand");
        assertEquals(0, ((Short) MidletHarness.get("routeLength")).intValue());
        assertEquals(1, NavCanvas.unitMode);
    }
}
