/*
 * Drives the game through sending its pet to the HTTP server started with the phone, then through
 * More games. Tests run in name order and share the phone, the server and the save: a_ makes the
 * table's only entry, b_ resends it, c_ stops the server for good, and d_ needs no server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Sending the pet to the high-score table of the stand-in server, and More games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
    static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void startPhone() throws Exception {
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        // The server starts before the phone so the first send reaches it; a new pet is then made
        // and the game left at the main menu.
        Phone.startServer();
        Phone.start();
        Phone.startGame(0);
        Phone.newPet();
        Phone.quitToMainMenu();
    }

    /** Chooses Send score in the main menu (Continue is chosen when it opens) and waits for the answer. */
    static void send(int screen) throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(screen);
    }

    /** The id kept in the save: after the times, position, mode, stats, items and the hour. */
    static long savedId() throws Exception {
        RecordStore store = RecordStore.openRecordStore("VPG", false);
        // ByteBuffer reads big-endian, and opening with false throws if the game has not saved
        // yet.
        long id = ByteBuffer.wrap(store.getRecord(1)).getLong(678);
        store.closeRecordStore();
        return id;
    }

    static String field(String name) throws Exception {
        return Phone.get(Phone.screen(), name).toString();
    }

    /**
     * Two awaited soft-left presses end on screen 4, where the next test's key presses start.
     */
    static void back() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(83);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(4);
    }

    @Test
    public void a_sendingShowsTheServersMessageAndKeepsTheNewId() throws Exception {
        send(82);
        assertEquals("1", field("userId"));
        assertEquals("PLACE 1 OF 1", field("serverMessage"));
        assertEquals(1, savedId());
        back();
    }

    @Test
    public void b_sendingAgainUpdatesTheSameEntry() throws Exception {
        // Place 1 of 1 again means the server updated entry 1 instead of adding a second pet.
        send(82);
        assertEquals("1", field("userId"));
        assertEquals("still one pet in the table", "PLACE 1 OF 1", field("serverMessage"));
        back();
    }

    @Test
    public void c_withoutTheServerSendingFailsAndThePetKeepsItsId() throws Exception {
        // Kills the server process and waits for its exit, so this send surely fails and ends on
        // screen 81 instead of 82.
        Phone.server.destroy();
        Phone.server.waitFor();
        send(81);
        assertEquals("1", field("userId"));
        assertEquals(1, savedId());
        back();
    }

    @Test
    public void d_moreGamesHandsTheWapPageToThePhone() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Polls the recorded message texts until the More games page address appears.
        Phone.waitFor("the request", () -> requests.toString().contains("http://www.game.example/wap/index.html"));
        assertTrue(Phone.screenId() == 4);
    }
}
