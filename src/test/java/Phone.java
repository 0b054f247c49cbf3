import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The packaged MIDlet in MicroEmulator's headless phone, driven by its keys, as a player would. */
final class Phone {
    /**
     * Game-key codes as the headless phone takes them. Digit keys are sent as their chars, for
     * example '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Process server;

    /** Starts the game's stand-in server (stubs/) and points the phone's HTTP and HTTPS proxies at it. */
    static void startServer() throws Exception {
        int port, tlsPort;
        // Both sockets close before the server starts, so the server can take the free ports they
        // found.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket tls = new ServerSocket(0)) {
            port = socket.getLocalPort();
            tlsPort = tls.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
                String.valueOf(port), String.valueOf(tlsPort)).redirectErrorStream(true).start();
        // Reading the server's first line waits until it is up, before any proxy use.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The shutdown hook ends the child server with the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tlsPort));
        // HTTPS through the proxy is accepted only against this trust store.
        System.setProperty("javax.net.ssl.trustStore", "target/game-example.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    static void start() throws Exception {
        // Boots the packaged jar as WRAPPER, with the JAD properties taken from the manifest.
        Headless.main(new String[] {"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclasspath",
                "target/petgame.jar", "WRAPPER"});
        waitMenu();
    }

    static void waitMenu() throws Exception {
        waitFor("the launcher's menu", () -> name(screen()).equals("GameMenuCanvas"));
    }

    /** From the pet's wheel: the game menu's Quit, yes, saved, the main menu. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT, DOWN, DOWN, FIRE);
        // Screen 23 is the saved notice, and soft left goes on to the main menu.
        waitScreen(23);
        press(SOFT_LEFT);
        waitScreen(4);
    }

    /** Moves the longs at these offsets of the saved pet (record store VPG) back by so many hours. */
    static void shiftSave(int[] offsets, int[] hours) throws Exception {
        // false: the store must already exist, meaning a pet was saved.
        RecordStore store = RecordStore.openRecordStore("VPG", false);
        ByteBuffer save = ByteBuffer.wrap(store.getRecord(1));
        for (int i = 0; i < offsets.length; i++) {
            // ByteBuffer reads and writes big-endian longs. For example, 2 hours move a long back
            // by 7,200,000 ms.
            save.putLong(offsets[i], save.getLong(offsets[i]) - hours[i] * 3600000L);
        }
        store.setRecord(1, save.array(), 0, save.capacity());
        store.closeRecordStore();
    }

    static int screenId() throws Exception {
        // -1 for anything but the game, so a screen wait never matches the launcher.
        return name(screen()).equals("PetGame") ? (Integer) get(screen(), "screenId") : -1;
    }

    static void waitScreen(int id) throws Exception {
        waitFor("game screen " + id, () -> screenId() == id);
    }

    /** From the launcher's menu: Start, the language at the first start, the splash, the main menu. */
    static void startGame(int language) throws Exception {
        press(FIRE);
        // The language menu, 95, comes only at the first start. Otherwise the splash, 15, comes
        // straight away.
        waitFor("the language menu or the splash", () -> screenId() == 95 || screenId() == 15);
        if (screenId() == 95) {
            for (int i = 0; i < language; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        waitScreen(15);
        // '0' leaves the splash for the main menu, 4.
        press('0');
        waitScreen(4);
    }

    /** The main menu's New pet, through the form: name and description typed by multi-tap. */
    static void newPet() throws Exception {
        press(FIRE);
        // If screen 70 comes before the form, soft left goes past it.
        if (screenId() == 70) {
            press(SOFT_LEFT);
        }
        waitScreen(47);
        // The sleeps let each multi-tap letter be taken before the cursor leaves the field.
        press(FIRE, '7', '7', '7', '8');
        sleep(900);
        press(SOFT_LEFT, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, '4', '4', '4');
        sleep(900);
        press(SOFT_LEFT, DOWN, FIRE);
        waitScreen(7);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    static String name(Object o) {
        return o == null ? "" : o.getClass().getName();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Both the press and the release are waited on, so a game frame sees each key state.
            display().keyPressed(key);
            sleep(130);
            taken();
            display().keyReleased(key);
            sleep(130);
            taken();
        }
    }

    /** Waits for the phone to hand on the keys, then, in the game, for a frame (which reads them) to begin. */
    static void taken() throws Exception {
        CountDownLatch handedOn = new CountDownLatch(1);
        // callSerially runs after the events already queued. A 5 s timeout lets a stuck phone go
        // on instead of hanging.
        display().getDisplay().callSerially(handedOn::countDown);
        handedOn.await(5, TimeUnit.SECONDS);
        Object game = screen();
        if (name(game).equals("PetGame")) {
            // A changed nextFrameTime means a new frame has begun and read the keys. The wait
            // gives up after 1 s.
            Object frame = get(game, "nextFrameTime");
            long end = System.currentTimeMillis() + 1000;
            while (frame.equals(get(game, "nextFrameTime")) && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
    }

    /** Chooses the command of the current screen with this label, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = screen();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + name(screen));
    }

    static Object get(Object o, String field) throws Exception {
        // Fields may be declared in a superclass, so each class up the chain is searched.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** Calls a static method of one of the MIDlet's classes, as loaded by the phone. */
    static Object call(String className, String method, Object... args) throws Exception {
        // The MIDlet's own class loader is used because the phone loads the app classes apart from
        // the test's. The first static method matching the name and argument count is called.
        for (Method m : midlet().getClass().getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 50 ms for up to 20 s. Exceptions from the condition end the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + name(screen()));
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so callers and lambdas need not declare it.
            throw new RuntimeException(e);
        }
    }
}
