/*
 * Changes every setting through the in-game settings menu, reopens the game and checks that each
 * value comes back. Menu entries are found by the string id they show (171 language, 172-177 the
 * three on/off pairs, 178-182 the volumes), so the test holds whatever order the menu has.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings: language, sound, music, vibration and volume, kept after a restart. */
public class SettingsTest {
    static Object game() {
        return Phone.screen();
    }

    /** Moves the settings menu's cursor to the entry with one of these string ids and chooses it. */
    static void choose(int first, int last) throws Exception {
        // Loops until the selected entry's id falls in the range, so the menu must hold such an
        // entry.
        while (true) {
            Object menu = Phone.get(game(), "settingsMenu");
            short value = ((short[]) Phone.get(menu, "values"))[(Integer) Phone.get(menu, "selected")];
            if (value >= first && value <= last) {
                break;
            }
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void settingsToggleAndAreKeptAfterARestart() throws Exception {
        Phone.start();
        Phone.startGame(0);
        Phone.newPet();
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(8);
        // The three toggles are expected to start on, since they must read off after the reopen.
        choose(172, 173);
        choose(174, 175);
        choose(176, 177);
        int volume = (Integer) Phone.get(game(), "volume");
        choose(178, 182);
        // Volume steps by one and wraps: 4 becomes 0.
        assertEquals((volume + 1) % 5, Phone.get(game(), "volume"));
        choose(171, 171);
        Phone.waitScreen(95);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(8);
        // The fifth language's strings start at 4 × 47 = 188 in the string table.
        assertEquals("Italiano", 188, Phone.get(game(), "languageOffset"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(7);
        Phone.quitToMainMenu();
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitMenu();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        assertEquals(false, Phone.get(game(), "soundEnabled"));
        assertEquals(false, Phone.get(game(), "musicEnabled"));
        assertEquals(false, Phone.get(game(), "vibrationEnabled"));
        assertEquals((volume + 1) % 5, Phone.get(game(), "volume"));
        assertEquals(188, Phone.get(game(), "languageOffset"));
    }
}
