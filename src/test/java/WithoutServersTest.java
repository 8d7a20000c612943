/*
 * Runs HelloMIDlet through Phone.start(false), with the proxy at a closed port, and checks that
 * the game opens, plays on its bundled picture, and can exit while a picture is still loading. For
 * that last case the proxy is moved for a moment to a socket that accepts connections but never
 * replies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** HelloMIDlet on a phone that reaches neither the promotion server nor the picture feed. */
public class WithoutServersTest {

    @Test
    public void theGameOpensAtOnceWalksFromLogoToSplashToTitleAndPlaysOnABundledPicture() throws Exception {
        Phone.start(false);
        ChaosTheory theory = Phone.current(ChaosTheory.class);
        List<Integer> states = new ArrayList<>();
        // Polls every 20 ms and records each new state, so a state held for less time than that
        // could be missed.
        Phone.until(() -> {
            if (states.isEmpty() || states.get(states.size() - 1) != theory.currentState) {
                states.add(theory.currentState);
            }
            return theory.currentState == theory.STATE_SPLASH;
        });
        assertEquals(List.of(-1, 0, 1), states);

        Phone.key('1');
        Phone.until(() -> theory.currentState == theory.STATE_IN_LEVEL);
        // The bundled resource, read at 240x320, must match the game's picture pixels exactly.
        Image bundled = Image.createImage("/image/2.png");
        int[] pixels = new int[240 * 320];
        bundled.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        assertArrayEquals(pixels, theory.data);
    }

    @Test
    public void onTheLoadingScreenTheRightSoftKeyOrATapAtTheBottomRightExits() throws Exception {
        // Nothing accepts from this socket, yet the system queues connections up to the backlog,
        // so a request sent there gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            ChaosTheory theory = toLoadingScreen(silent);
            Phone.key(Phone.RIGHT_SOFT);
            assertTrue(Phone.destroyed());

            theory = toLoadingScreen(silent);
            Phone.tap(230, 310);
            assertTrue(Phone.destroyed());
            // The exit happened on the loading screen, with no picture loaded.
            assertEquals(theory.STATE_IMAGE_LOADING, theory.currentState);
        }
    }

    /** The picture is asked through a proxy that never answers, so the loading screen stays. */
    private static ChaosTheory toLoadingScreen(ServerSocket silent) throws Exception {
        Phone.start(false);
        ChaosTheory theory = Phone.current(ChaosTheory.class);
        Phone.until(() -> theory.currentState == theory.STATE_SPLASH);
        String closed = System.getProperty("http.proxyPort");
        // Only the picture request goes to the silent port; the closed port is put back before
        // returning, so later starts fail at once again.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        Phone.key('1');
        Phone.until(() -> theory.currentState == theory.STATE_IMAGE_LOADING);
        // Half a second later the screen must still be loading and the MIDlet alive.
        Thread.sleep(500);
        System.setProperty("http.proxyPort", closed);
        assertTrue(!Phone.destroyed() && theory.currentState == theory.STATE_IMAGE_LOADING);
        return theory;
    }
}
