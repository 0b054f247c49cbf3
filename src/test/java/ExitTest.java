/*
 * Two UPs keep the launcher's cursor on top, three 8s reach Exit (the fourth entry while no
 * sign-in is saved), and 5 chooses it; the running flag must then be false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launcher's Exit quits the MIDlet. */
public class ExitTest {
    @Test
    public void exitQuitsTheMidlet() throws Exception {
        Phone.start();
        Object wrapper = Phone.midlet();
        Phone.press(Phone.UP, Phone.UP);
        Phone.press('8', '8', '8', '5');
        Phone.waitFor("the phone's own launcher", () -> !Phone.name(Phone.screen()).equals("GameMenuCanvas"));
        assertEquals(false, Phone.get(wrapper, "running"));
    }
}
