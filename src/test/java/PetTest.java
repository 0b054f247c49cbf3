/*
 * Plays one pet through a single phone session, the tests running in name order after the clock is
 * set to 23. The tests cover the new-pet form's cursor and the wheel's status, travel and sleep.
 * They then quit from the game menu with a save and continue after the save is moved five hours
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new pet, its wheel, the game menu, and continuing it after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // 23 o'clock, when a pet may sleep
        Clock.setHour(23);
        Phone.start();
        // Language index 0, the first, so no DOWN is pressed.
        Phone.startGame(0);
    }

    static Object game() {
        return Phone.screen();
    }

    static int get(String field) throws Exception {
        return ((Number) Phone.get(game(), field)).intValue();
    }

    /** Turns the pet's wheel to an entry and chooses it. */
    static void choose(int entry) throws Exception {
        // This loop has no limit: if menuCursor never reaches the entry it never ends. Each RIGHT
        // is followed by 300 ms before menuCursor is read again.
        while (get("menuCursor") != entry) {
            Phone.press(Phone.RIGHT);
            Phone.sleep(300);
        }
        // a key that comes while the wheel turns is not taken
        Phone.waitFor("the wheel to stop", () -> !(Boolean) Phone.get(game(), "turning"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_formSendsTheCursorToAnEmptyFieldThenStartsTheGame() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitScreen(47);
        Phone.press(Phone.FIRE, '2');
        // Waits 900 ms between the multi-tap key and the soft key, as newPet does after each typed
        // letter.
        Phone.sleep(900);
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(75);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(47);
        assertEquals("the gender is the first empty field", 1, get("formCursor"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
        Phone.newPet();
        // newPet typed 7 three times and 8 once, R and T on a standard keypad, then 4 three times
        // for I.
        assertEquals("RT", Phone.get(game(), "petName"));
        assertEquals("I", Phone.get(game(), "description"));
        assertEquals("saved", 1, get("saveState"));
    }

    @Test
    public void b_wheelShowsStatusTravelsAndSleeps() throws Exception {
        choose(0);
        Phone.waitScreen(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(7);
        // Visits maps 1, 2 and 3 and ends on 0, so the later tests start on the first map.
        for (int map : new int[] {1, 2, 3, 0}) {
            choose(4);
            Phone.waitScreen(14);
            choose(map);
            Phone.waitScreen(7);
            assertEquals(map, get("currentMap"));
        }
        choose(3);
        // Entry 3 starts sleep, seen as gameMode 3; FIRE wakes the pet, and each step is waited
        // for up to 20 s by waitFor.
        Phone.waitFor("sleep", () -> get("gameMode") == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("awake", () -> get("gameMode") != 3);
    }

    @Test
    public void c_gameMenuGoesBackToSettingsAndQuitsWithASave() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(10);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(7);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(10);
        // Read on screen 10, so the save made when quitting must move autoSaveTime past it.
        long before = (Long) Phone.get(game(), "autoSaveTime");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(7);
        Phone.quitToMainMenu();
        assertTrue("saved again", (Long) Phone.get(game(), "autoSaveTime") > before);
    }

    @Test
    public void d_continueAfterARestartAppliesTheHoursSinceTheSave() throws Exception {
        // Cloned so that later changes to the game's array leave the baseline alone.
        byte[] stats = ((byte[]) Phone.get(game(), "petStats")).clone();
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitMenu();
        // the save, made five hours ago
        Phone.shiftSave(new int[] {0}, new int[] {5});
        // With the long at offset 0 now 18,000,000 ms (5 × 3,600,000) earlier, Start reopens the
        // game at its splash.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        Phone.press('0');
        Phone.waitScreen(4);
        assertEquals("continue is chosen", 1, ((Number) Phone.get(Phone.get(game(), "mainMenu"), "selected")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(7);
        assertEquals("RT", Phone.get(game(), "petName"));
        byte[] now = (byte[]) Phone.get(game(), "petStats");
        // Each of the first five stats must be strictly lower after the five hours are applied.
        for (int i = 0; i < 5; i++) {
            assertTrue("stat " + i + " fell: " + stats[i] + " -> " + now[i], now[i] < stats[i]);
        }
    }
}
