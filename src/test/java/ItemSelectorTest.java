import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menus' cursor and scrolling (ItemSelector) when entries are hidden. */
public class ItemSelectorTest {
    @Test
    public void aScrollingMenuWithEveryEntryHiddenStillFindsItsFirstRow() {
        // Three entries with ids 171 to 173, of which two rows are visible, so the scrolling path
        // is taken.
        ItemSelector menu = new ItemSelector(3, 171, null);
        menu.visibleCount = 2;
        for (int id = 171; id < 174; id++) {
            menu.setHidden(id, true);
        }
        // the search for the next shown entry went round and round
        menu.resetCursor(true);
        // With every entry hidden, the first row is 0 instead of a search that never ends.
        assertEquals(0, menu.firstFree);
    }
}
