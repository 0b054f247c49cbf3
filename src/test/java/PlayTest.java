/*
 * Plays one new pet at noon through four ordered tests that share the phone and the pet. The first
 * is the catch game, steered by catchDrops from the game's drop fields. The next spins the slot
 * machine until a win, with each payout recomputed from the reels. Then one caught item is used,
 * and finally, after the save's timestamps are moved back, the pet walks onto an item placed on a
 * map. Each later test needs what the earlier ones left: coins, items, and the wheel screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: the catch game and the slot machine; using what was caught; picking up an item on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Clock.setHour(12);
        Phone.start();
        Phone.startGame(0);
        Phone.newPet();
    }

    static Object game() {
        return Phone.screen();
    }

    static int get(String field) throws Exception {
        return ((Number) Phone.get(game(), field)).intValue();
    }

    static int coins() throws Exception {
        return ((int[]) Phone.get(game(), "profileStats"))[2];
    }

    static int inventory() throws Exception {
        int sum = 0;
        for (byte n : (byte[]) Phone.get(game(), "itemInventory")) {
            sum += n;
        }
        return sum;
    }

    /** Holds the key that moves the catcher under the lowest good drop, away from a bad one. */
    static void catchDrops() throws Exception {
        // held is the key now down (0 for none); a key is pressed or released only when the wanted
        // key changes.
        int held = 0;
        while (Phone.screenId() == 36) {
            // drops holds four ints per drop, of which the first three are used: an index into
            // dropItemIds (negative entries are skipped), a position compared with catcherX, and a
            // depth. Only drops with depth under 185 are weighed, and ids 3 to 5 count as bad.
            int[] drops = (int[]) Phone.get(game(), "drops");
            int[] ids = (int[]) Phone.get(game(), "dropItemIds");
            int catcher = get("catcherX");
            int target = catcher;
            int lowest = -100;
            for (int i = 0; i < get("dropCount"); i++) {
                int id = drops[i * 4];
                if (id >= 0 && drops[i * 4 + 2] < 185) {
                    boolean bad = ids[id] >= 3 && ids[id] < 6;
                    // A bad drop deeper than 150 and within 14 of the catcher forces a dodge of
                    // 30. The dodge goes left if the drop lies to the right or the catcher is past
                    // 150, and lowest becomes 1000 so no good drop overrides it. For example,
                    // catcher 100 with a bad drop at 108 and depth 160 gives target 70 and LEFT.
                    if (bad && drops[i * 4 + 2] > 150 && Math.abs(drops[i * 4 + 1] - catcher) < 14) {
                        target = catcher + (drops[i * 4 + 1] > catcher || catcher > 150 ? -30 : 30);
                        lowest = 1000;
                    } else if (!bad && drops[i * 4 + 2] > lowest) {
                        lowest = drops[i * 4 + 2];
                        target = drops[i * 4 + 1];
                    }
                }
            }
            int key = Math.abs(target - catcher) < 4 ? 0 : target < catcher ? Phone.LEFT : Phone.RIGHT;
            if (key != held) {
                if (held != 0) {
                    Phone.display().keyReleased(held);
                }
                if (key != 0) {
                    Phone.display().keyPressed(key);
                }
                held = key;
            }
            Phone.sleep(15);
        }
        if (held != 0) {
            Phone.display().keyReleased(held);
        }
    }

    @Test
    public void a_catchGameAddsTheCaughtItemsAndCoins() throws Exception {
        PetTest.choose(2);
        Phone.waitScreen(11);
        PetTest.choose(0);
        Phone.waitScreen(36);
        catchDrops();
        Phone.waitScreen(60);
        assertTrue("lives left", get("livesLeft") > 0);
        assertTrue("caught something", get("foodCaught") + get("coinsCaught") > 0);
        assertEquals(get("coinsCaught"), coins());
        assertEquals(get("foodCaught"), inventory());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(11);
    }

    @Test
    public void b_slotMachineSpinCostsACoinAndAWinPaysOut() throws Exception {
        PetTest.choose(1);
        Phone.waitScreen(35);
        boolean won = false;
        // Spinning ends at the first win or when coins run out; running out fails the assertion
        // below.
        while (!won && coins() > 0) {
            int before = coins();
            Phone.press(Phone.FIRE);
            Phone.waitFor("the reels to stop and the coins to fall",
                    () -> !(Boolean) Phone.get(game(), "animating") && !(Boolean) Phone.get(game(), "spinning")
                            && !(Boolean) Phone.get(game(), "roundActive"));
            short[][] reels = (short[][]) Phone.get(game(), "slotSeq");
            int pay = 0;
            // A spin wins when the first two reels show the same first symbol; it pays (symbol −
            // 218), times 5 if the third reel matches too. So 220, 220, 221 pays 2 and 220, 220,
            // 220 pays 10; with the coin spent, the count moves by pay − 1.
            if (reels[0][0] == reels[1][0]) {
                pay = (reels[1][0] == reels[2][0] ? 5 : 1) * (reels[0][0] - 219 + 1);
                won = true;
            }
            assertEquals(before - 1 + pay, coins());
        }
        assertTrue("a spin won", won);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the wheel", () -> Phone.screenId() == 7);
    }

    @Test
    public void c_usingAnItemTakesItFromTheInventoryAndChangesTheStats() throws Exception {
        byte[] stats = ((byte[]) Phone.get(game(), "petStats")).clone();
        int items = inventory();
        PetTest.choose(1);
        Phone.waitScreen(27);
        short[] counts = (short[]) Phone.get(game(), "menuValues");
        int category = 0;
        // Picks the first category with any items, relying on the food caught in a; if every count
        // is zero, the loop runs past the array.
        while (counts[category] == 0) {
            category++;
        }
        int inCategory = counts[category];
        PetTest.choose(category);
        Phone.waitScreen(28);
        Phone.press(Phone.FIRE);
        assertEquals(items - 1, inventory());
        Phone.waitFor("the stats to change",
                () -> !java.util.Arrays.equals(stats, (byte[]) Phone.get(game(), "petStats")));
        // after the category's last item, the categories are back
        Phone.waitScreen(inCategory == 1 ? 27 : 28);
        // Inside a category that still holds items, one extra SOFT_RIGHT returns to the categories
        // first.
        if (inCategory > 1) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the wheel", () -> Phone.screenId() == 7);
    }

    @Test
    public void d_walkingOntoAnItemThatAppearedPicksItUp() throws Exception {
        // quit with a save, made an hour ago and twelve hours after the last item appeared
        Phone.quitToMainMenu();
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitMenu();
        // Takes 3,600,000 and 43,200,000 ms off the longs at byte offsets 0 and 24 of the saved
        // pet.
        Phone.shiftSave(new int[] {0, 24}, new int[] {1, 12});
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        Phone.press('0');
        Phone.waitScreen(4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(7);
        // placedItems holds four bytes per slot: a marker (negative for an empty slot, -1 once the
        // item is picked up), then map, column and row. Slot 0 is skipped, and with no filled slot
        // this loop runs past the array.
        byte[] placed = (byte[]) Phone.get(game(), "placedItems");
        int slot = 1;
        while (placed[slot * 4] < 0) {
            slot++;
        }
        if (placed[slot * 4 + 1] != get("currentMap")) {
            PetTest.choose(4);
            Phone.waitScreen(14);
            PetTest.choose(placed[slot * 4 + 1]);
            Phone.waitScreen(7);
        }
        int owned = inventory() + coins();
        PetTest.choose(5);
        Phone.waitScreen(19);
        int col = placed[slot * 4 + 2];
        int row = placed[slot * 4 + 3];
        // Even rows sit 11 further left: column 3, row 2 gives (66, 33), and column 3, row 3 gives
        // (77, 44).
        int x = col * 22 + 11 - (row % 2 == 0 ? 11 : 0);
        int y = row * 11 + 11;
        long end = System.currentTimeMillis() + 30000;
        // The loop re-reads placed, the array object that reflection returned, so it ends when
        // that array's marker goes negative, or after 30 s.
        while (placed[slot * 4] >= 0 && System.currentTimeMillis() < end) {
            // diagonal steps: right and down (RIGHT), left and up (LEFT), right and up (UP), left and down (DOWN)
            int dx = x - get("petX");
            int dy = y - get("petY");
            // along and across split the offset onto the two diagonals: dx 44 and dy 0 give 22 and
            // 22, a tie, so RIGHT is pressed.
            int along = (dx + dy) / 2;
            int across = (dx - dy) / 2;
            int key = Math.abs(along) >= Math.abs(across) ? (along > 0 ? Phone.RIGHT : Phone.LEFT)
                    : (across > 0 ? Phone.UP : Phone.DOWN);
            Phone.display().keyPressed(key);
            // The key is held for a third of the larger diagonal distance, times 62 ms, less 62,
            // with a minimum of 70 ms. Distance 22 gives 7 × 62 − 62 = 372 ms, and distance 5
            // gives 70 ms.
            Phone.sleep(Math.max(70, Math.max(Math.abs(along), Math.abs(across)) / 3 * 62 - 62));
            Phone.display().keyReleased(key);
            Phone.sleep(100);
        }
        assertEquals("picked up", -1, placed[slot * 4]);
        assertTrue("into the inventory or the coins", inventory() + coins() > owned);
    }
}
