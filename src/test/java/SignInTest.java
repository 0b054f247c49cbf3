/*
 * Checks the launcher's sign-in against the HTTPS sign-in handler of the server started with the
 * phone. A test opens the launcher's Login form, types a name and password and confirms. Success
 * saves the credentials and adds Community to the game menu; a refusal shows an alert and keeps
 * the saved user. The tests share the phone and the server's registered users, and each signs in
 * its own user.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Login against the stand-in sign-in service, and Community once signed in. */
public class SignInTest {
    static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void startPhone() throws Exception {
        // the headless phone reports platformRequest as a message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        Phone.startServer();
        Phone.start();
    }

    static void signIn(String user, String password) throws Exception {
        // Relaunches the launcher; one DOWN and FIRE must land on the Login form, which the title
        // check guards.
        Phone.call("WRAPPER", "launch", Phone.midlet());
        Phone.waitMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        // Items 0 and 1 of this form are the name and password fields that OK submits.
        Form form = (Form) Phone.screen();
        assertEquals("Login", form.getTitle());
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        Phone.command("OK");
    }

    static boolean hasCommunity() throws Exception {
        for (Object item : (Object[]) Phone.get(Phone.screen(), "items")) {
            if ("cmd:community".equals(Phone.get(item, "commandKey"))) {
                return true;
            }
        }
        return false;
    }

    static String savedUser() throws Exception {
        String[] cols = (String[]) Phone.call("StorageUtil", "loadCredentials");
        // Null when nothing is saved; otherwise the first column is the user name.
        return cols == null ? null : cols[0];
    }

    @Test
    public void signInGreetsTheUserAndOpensCommunity() throws Exception {
        signIn("ALICE", "secret");
        Phone.waitFor("Community in the menu",
                () -> Phone.name(Phone.screen()).equals("GameMenuCanvas") && hasCommunity());
        assertEquals("ALICE", savedUser());
        // back in the launcher later: the saved sign-in is read again
        Phone.call("WRAPPER", "launch", Phone.midlet());
        Phone.waitMenu();
        assertTrue(hasCommunity());
        // Three DOWNs reach Community, and choosing it shows up as the page address among the
        // recorded messages.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the community page",
                () -> requests.toString().contains("http://www.game.example/community/index.html"));
    }

    @Test
    public void refusedSignInShowsTheErrorAndKeepsTheMenu() throws Exception {
        // A fresh name is registered with the password it first sends, so "right" becomes BOB's
        // password and "wrong" is refused with 403.
        signIn("BOB", "right");
        Phone.waitFor("BOB signed in", () -> "BOB".equals(savedUser()) && hasCommunity());
        // twice: the first error is slower to show than the menu behind it, the second is not
        for (int i = 0; i < 2; i++) {
            signIn("BOB", "wrong");
            Phone.waitFor("the error", () -> Phone.screen() instanceof Alert);
            // it stays until the user dismisses it, then the menu is back
            Phone.sleep(1500);
            assertTrue(Phone.screen() instanceof Alert);
            assertTrue(((Alert) Phone.screen()).getString().contains("refused"));
            // A refusal leaves BOB's saved credentials in place.
            assertEquals("BOB", savedUser());
            Phone.command("OK");
            Phone.waitMenu();
        }
    }
}
