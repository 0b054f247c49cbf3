/*
 * Walks one phone session through the game's start, the tests running in name order with each
 * beginning where the last stopped. The session starts the game with the second language and
 * checks that the save-dependent main-menu entries are hidden. It then scrolls the About screen
 * and reads its version words from the game's glyph tables. Finally it leaves the game, starts a
 * new one and exits the launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the launcher's Start: loading, language, splash, main menu, About, and Exit back to the launcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** The text of word n of a string, as the game's glyphs spell it. */
    static String word(Object game, int stringId, int n) throws Exception {
        // stringStart gives the string's first slot in stringWords, and adding n picks the word;
        // wordStart and wordLength then bound its glyphs, each of which is an index into charset.
        short word = ((short[]) Phone.get(game, "stringWords"))[((short[]) Phone.get(game, "stringStart"))[stringId] + n];
        int start = ((short[]) Phone.get(game, "wordStart"))[word];
        byte[] glyphs = (byte[]) Phone.get(game, "wordGlyphs");
        String charset = (String) Phone.get(game, "charset");
        StringBuilder text = new StringBuilder();
        // A glyph of 126 ends the word before wordLength is reached.
        for (int i = 0; i < ((byte[]) Phone.get(game, "wordLength"))[word] && glyphs[start + i] != 126; i++) {
            text.append(charset.charAt(glyphs[start + i]));
        }
        return text.toString();
    }

    @Test
    public void a_firstStartAsksTheLanguageThenSplashThenMenuWithoutSavedPetEntries() throws Exception {
        // Language index 1 means one DOWN in the language menu, which startGame handles only when
        // screen 95 appears.
        Phone.startGame(1);
        Object game = Phone.screen();
        assertEquals("Deutsch", 47, Phone.get(game, "languageOffset"));
        // Entries 1 and 2 of the main menu are hidden while nothing is saved.
        byte[] hidden = (byte[]) Phone.get(Phone.get(game, "mainMenu"), "flags");
        assertEquals("continue hidden", 1, hidden[1]);
        assertEquals("send score hidden", 1, hidden[2]);
    }

    @Test
    public void b_aboutScrollsAndShowsThePetTypeAndVersion() throws Exception {
        // The fourth main-menu entry leads to screen 5, About.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(5);
        Object game = Phone.screen();
        assertTrue((Integer) Phone.get(game, "scrollMax") > 1);
        Phone.press(Phone.DOWN);
        assertTrue((Integer) Phone.get(game, "scrollLine") > 0);
        assertTrue((Integer) Phone.get(game, "scrollOffset") > 0);
        assertEquals("PUPPY", word(game, 200, 2));
        assertEquals("1.0.0", word(game, 200, 5));
        // the German about text shares the two words
        assertEquals("PUPPY", word(game, 247, 3));
        assertEquals("1.0.0", word(game, 247, 5));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4);
    }

    @Test
    public void c_exitReturnsToTheLauncherWhichStartsANewGameOrQuits() throws Exception {
        Object game = Phone.screen();
        Object wrapper = Phone.midlet();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new game", () -> Phone.screenId() >= 0 && Phone.screen() != game);
        assertNotSame(game, Phone.screen());
        // The static launch, given the MIDlet, brings the launcher's menu back without going
        // through the game.
        Phone.call("WRAPPER", "launch", wrapper);
        Phone.waitMenu();
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the phone's own launcher", () -> !Phone.name(Phone.screen()).equals("GameMenuCanvas"));
        assertEquals(false, Phone.get(wrapper, "running"));
    }
}
