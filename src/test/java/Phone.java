import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The handset for the tests: MicroEmulator headless in this JVM, starting HelloMIDlet as a phone does. */
final class Phone {
    /**
     * Sent unchanged to keyPressed.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;
    private static final String PLATFORM_REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** The URLs the MIDlet handed to platformRequest. */
    static final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** The stand-in servers, when the test started them. */
    static StandInServer standIn;
    static HelloMIDlet midlet;

    /**
     * Starts HelloMIDlet anew, as the phone does; the record store stays. The first start points the
     * JVM's http proxy at the stand-in, or else at a closed port.
     */
    static HelloMIDlet start(boolean servers) throws IOException {
        // The emulator starts only once per JVM. The first caller's servers flag sets the proxy
        // for every later test, and standIn stays null if that flag was false.
        if (midlet == null) {
            int port;
            if (servers) {
                standIn = new StandInServer(0);
                port = standIn.port();
            } else {
                // The port is bound and then released, so connections to it are refused.
                try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    port = closed.getLocalPort();
                }
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            // A platformRequest is seen only as the emulator's message text, so the URL is cut out
            // from after the prefix.
            Message.addListener((level, title, text, error) -> {
                if (text.startsWith(PLATFORM_REQUEST)) {
                    platformRequests.add(text.substring(PLATFORM_REQUEST.length()));
                }
            });
            // The device size is 240x320, the same size paint draws.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "HelloMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        MIDlet before = midlet;
        // Waits for a HelloMIDlet other than the previous one. Otherwise the old instance could be
        // returned before the restart.
        midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof HelloMIDlet
                ? (HelloMIDlet) MIDletBridge.getCurrentMIDlet() : null);
        return midlet;
    }

    /** Waits for the screen of the given kind to be current on the MIDlet's display. */
    static <T> T current(Class<T> type) {
        return waitFor(() -> type.isInstance(Display.getDisplay(midlet).getCurrent())
                ? type.cast(Display.getDisplay(midlet).getCurrent()) : null);
    }

    static boolean destroyed() {
        // A null context means the MIDlet has been destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int code) {
        send(() -> display().keyPressed(code));
    }

    static void tap(int x, int y) {
        send(() -> display().pointerPressed(x, y));
    }

    /** Sends an input and waits until the screen has handled it. */
    private static void send(Runnable input) {
        Display display = Display.getDisplay(midlet);
        CountDownLatch handled = new CountDownLatch(1);
        input.run();
        // callSerially runs after the queued input has been handled. Destruction is also accepted
        // because a destroyed MIDlet never runs the callback.
        display.callSerially(handled::countDown);
        until(() -> handled.getCount() == 0 || destroyed());
    }

    /** What a screen draws, as 240x320 ARGB pixels. */
    static int[] paint(Consumer<Graphics> screenPaint) {
        // A new mutable image starts out white.
        Image screen = Image.createImage(240, 320);
        screenPaint.accept(screen.getGraphics());
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static <T> T waitFor(Supplier<T> value) {
        // Polls every 20 ms for up to 20 s. Null means not yet.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    static void until(BooleanSupplier condition) {
        waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private Phone() {
    }
}
