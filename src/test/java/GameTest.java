/*
 * Plays ChaosTheory end to end through Phone with the StandInServer as proxy. title() skips the ad
 * with the right soft key and waits for STATE_SPLASH, and level() presses a key from there and
 * waits for STATE_IN_LEVEL. The tests then set balls or pixel arrays directly and watch state,
 * level, target and the count of feed requests change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game, from HelloMIDlet through the ad's Skip, on pictures from the stand-in feed. */
public class GameTest {

    /**
     * Opaque black in ARGB, the colour of each pixel of renderedData not yet uncovered.
     */
    private static final int BLACK = 0xff000000;

    /** Starts the MIDlet, skips the ad and waits for the title screen. */
    private static ChaosTheory title() throws Exception {
        Phone.start(true);
        Phone.current(ShowAd.class);
        Phone.key(Phone.RIGHT_SOFT);
        ChaosTheory theory = Phone.current(ChaosTheory.class);
        Phone.until(() -> theory.currentState == theory.STATE_SPLASH);
        return theory;
    }

    private static ChaosTheory level() throws Exception {
        ChaosTheory theory = title();
        Phone.key('1');
        Phone.until(() -> theory.currentState == theory.STATE_IN_LEVEL);
        return theory;
    }

    /** Sends every ball down off the screen at once and waits for the score screen. */
    private static void dropBalls(ChaosTheory theory) {
        for (int[] ball : theory.BALL) {
            // A large negative velocity takes each ball past the bottom line that levelOver
            // checks, ending the level whatever its score.
            ball[2] = -50000;
        }
        Phone.until(() -> theory.currentState == theory.STATE_IN_SCORE_DISPLAY);
    }

    /**
     * The log keeps every request made in the JVM, so tests compare counts taken before and after
     * a step.
     */
    private static long feedRequests() {
        return Phone.standIn.requests.stream().filter(url -> url.contains("imagefeed")).count();
    }

    private static void assertAllBlack(int[] pixels) {
        for (int pixel : pixels) {
            assertEquals(BLACK, pixel);
        }
    }

    @Test
    public void anyKeyOnTheTitleStartsWithTheLowerTargetsATapOnPlayWithTheHigherOnes() throws Exception {
        ChaosTheory theory = title();
        long asked = feedRequests();
        Phone.key('1');
        // A key press gives the key target, 51 at level 1.
        Phone.until(() -> theory.currentState == theory.STATE_IN_LEVEL && theory.targetScore == 51);
        // StandInServer draws only pictures 1 to 100 and answers 404 for any other number.
        assertTrue(theory.pictureUrl, theory.pictureUrl.matches(
                "http://www\\.imagefeed\\.example/explode/image/([1-9]|[1-9][0-9]|100)_HOT_360X640\\.jpeg"));
        assertEquals(asked + 1, feedRequests());
        assertTrue(Phone.standIn.requests.contains(theory.pictureUrl));
        assertAllBlack(theory.renderedData);

        ChaosTheory tapped = title();
        // A tap at the centre of the 240x320 screen starts with the tap target, 61.
        Phone.tap(120, 160);
        Phone.until(() -> tapped.currentState == tapped.STATE_IN_LEVEL && tapped.targetScore == 61);
    }

    @Test
    public void theSelectedBallIsLargeAndYellowAndABlastSetsOffAChainThatUncoversThePicture() throws Exception {
        ChaosTheory theory = level();
        // A ball falling from far above the screen keeps the level going while the test plays.
        theory.BALL[2] = new int[] {200, -30000, -1, 5, theory.BALL_STATE_LIVE, 5};
        // yellowWidth spans the columns of yellow pixels, so the wait ends once the selected ball
        // is drawn at least 10 pixels wide.
        Phone.until(() -> yellowWidth(Phone.paint(theory::paint)) >= 10);

        // FIRE puts U_X and U_Y on a ball: same x and y within 30 pixels.
        Phone.key(Phone.FIRE);
        int x = theory.U_X;
        int y = theory.U_Y;
        boolean atABall = false;
        for (int[] ball : theory.BALL) {
            atABall |= ball[0] == x && Math.abs(ball[1] - y) <= 30;
        }
        assertTrue(atABall);
        // The blast circle grows to at least 50 and U_X then returns to -1 before the next tap.
        Phone.until(() -> theory.U_CIRCLE >= 50);
        Phone.until(() -> theory.U_X == -1);

        // The second ball stands 48 px off: the blast's radius stops short of 48, the first ball's
        // explosion peaks at 49.
        int[] first = {40, 60, 0, 9, theory.BALL_STATE_LIVE, 9};
        int[] second = {88, 60, 0, 9, theory.BALL_STATE_LIVE, 9};
        theory.BALL[0] = first;
        theory.BALL[1] = second;
        Phone.tap(40, 60);
        assertEquals(40, theory.U_X);
        assertEquals(60, theory.U_Y);
        // The second ball leaves LIVE only through the first ball's explosion, since the blast
        // falls short of it.
        Phone.until(() -> second[4] != theory.BALL_STATE_LIVE);
        // renderedData and data share the picture's row layout, so (40, 60) sits at 60 times the
        // width plus 40.
        int centre = 60 * theory.bg.getWidth() + 40;
        Phone.until(() -> theory.renderedData[centre] == theory.data[centre]);
        assertTrue(theory.calculatePixelScore() > 0);
        // Uncovering only copies picture pixels in, so each pixel is either still black or the
        // picture's own.
        for (int i = 0; i < theory.data.length; i++) {
            assertTrue(theory.renderedData[i] == BLACK || theory.renderedData[i] == theory.data[i]);
        }
    }

    @Test
    public void aFeedPictureSentWithoutItsLengthStartsTheLevel() throws Exception {
        ChaosTheory theory = title();
        Phone.standIn.server.removeContext("/");
        Phone.standIn.server.createContext("/", exchange -> {
            byte[] body = StandInServer.draw(360, 640, 7, "jpeg");
            // A length of 0 makes HttpServer send a chunked body with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            Phone.key('1');
            Phone.until(() -> theory.currentState == theory.STATE_IN_LEVEL);
            assertEquals(96, theory.bg.getWidth());
        } finally {
            // Restores the usual handler even when an assertion fails, since later tests share the
            // server.
            Phone.standIn.server.removeContext("/");
            Phone.standIn.server.createContext("/", Phone.standIn::answer);
        }
    }

    /**
     * With no yellow pixel, left stays 240 and right -1, giving -240, below any width checked.
     */
    private static int yellowWidth(int[] screen) {
        int left = 240;
        int right = -1;
        for (int i = 0; i < screen.length; i++) {
            if ((screen[i] & 0xffffff) == 0xffff00) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        return right - left + 1;
    }

    @Test
    public void atTheTargetTheLevelGoesUpOnANewPictureUnderItTheSamePictureIsPlayedAgain() throws Exception {
        ChaosTheory theory = level();
        Image first = theory.bg;
        // Uncovering the whole picture lifts the score past the target, so ending the level raises
        // LEVEL to 2.
        System.arraycopy(theory.data, 0, theory.renderedData, 0, theory.data.length);
        dropBalls(theory);
        assertEquals(2, theory.LEVEL);
        long asked = feedRequests();
        // On the score screen the right soft key goes on to the next level: one more feed request
        // and a new picture.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until(() -> theory.currentState == theory.STATE_IN_LEVEL);
        assertEquals(asked + 1, feedRequests());
        assertNotSame(first, theory.bg);

        Image second = theory.bg;
        // This time renderedData is still black, so the score misses the target and LEVEL stays 2.
        dropBalls(theory);
        assertEquals(2, theory.LEVEL);
        // A tap at the bottom right replays at once: same picture, no feed request, every pixel
        // covered again.
        Phone.tap(230, 310);
        assertEquals(theory.STATE_IN_LEVEL, theory.currentState);
        assertSame(second, theory.bg);
        assertEquals(asked + 1, feedRequests());
        assertAllBlack(theory.renderedData);
    }

    @Test
    public void onTheScoreScreenTheLeftSoftKeyExitsATapAtTheBottomLeftAsksFirst() throws Exception {
        dropBalls(level());
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.destroyed());

        ChaosTheory theory = level();
        dropBalls(theory);
        // The first tap at the bottom left only raises STATE_ALERT; a second tap there exits.
        Phone.tap(20, 305);
        assertEquals(theory.STATE_ALERT, theory.currentState);
        assertFalse(Phone.destroyed());
        Phone.tap(20, 305);
        assertTrue(Phone.destroyed());
    }
}
