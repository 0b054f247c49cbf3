/*
 * Checks the launcher's menu from a fresh start with no saved sign-in: its four entries and cursor
 * keys, the Help form with its Back command, and Start opening the game. Before each test the menu
 * is rebuilt through WRAPPER.launch, so the cursor starts on the first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher's jobs: its menu, Start and Help. */
public class LauncherTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void backToMenu() throws Exception {
        // the launcher's own way back, as the game's Exit takes it
        Phone.call("WRAPPER", "launch", Phone.midlet());
        Phone.waitMenu();
    }

    static List<String> menuKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        // Reads each canvas item's commandKey by reflection, in display order.
        for (Object item : (Object[]) Phone.get(Phone.screen(), "items")) {
            keys.add((String) Phone.get(item, "commandKey"));
        }
        return keys;
    }

    static int selected() throws Exception {
        return (Integer) Phone.get(Phone.screen(), "selectedIndex");
    }

    @Test
    public void menuListsTheCommandsAndMovesWithArrowsAndDigits() throws Exception {
        // No sign-in is saved, so Community is absent.
        assertEquals(List.of("cmd:start", "cmd:login", "cmd:help", "cmd:exit"), menuKeys());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, selected());
        // The digit 2 moves up like UP, and 8 moves down like DOWN.
        Phone.press('2');
        assertEquals(1, selected());
        Phone.press('8', '8', '8');
        assertEquals("stops at the last entry", 3, selected());
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, selected());
    }

    @Test
    public void helpShowsTheTextAndBackReturnsToTheMenu() throws Exception {
        // Two DOWNs reach Help, the third entry.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Form help = (Form) Phone.screen();
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().contains("Login"));
        // Back reaches AppLoader.commandAction, which shows the menu canvas again.
        Phone.command("Back");
        Phone.waitMenu();
    }

    @Test
    public void startRunsTheGame() throws Exception {
        // FIRE on the first entry chooses Start.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.name(Phone.screen()).equals("PetGame"));
        assertTrue(Phone.get(Phone.screen(), "gameThread") != null);
    }
}
