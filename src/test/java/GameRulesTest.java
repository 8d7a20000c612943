/*
 * Sets ChaosTheory fields directly and calls its rule methods on one instance built once for the
 * class, so each test sets every field it reads before asserting. It also checks
 * MathTwistLib.sqrt, AFont drawing and the soft key lookup of KeyEvent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on a ChaosTheory canvas of the running MIDlet. */
public class GameRulesTest {

    private static ChaosTheory theory;

    @BeforeClass
    public static void startPhone() throws Exception {
        theory = new ChaosTheory(Phone.start(false));
    }

    @Test
    public void targetRisesOnePointEveryFourLevelsFrom51ForAKeyAnd61ForTheTapAndStaysAfterLevel100() {
        // Rows are {level, target with touchMode 0, target with touchMode 1}; the key targets fit
        // 51 + (level - 1) / 4 in integer division, so level 4 gives 51, 5 gives 52 and 100 gives
        // 75, and the tap adds 10.
        int[][] levelKeyTap = {{1, 51, 61}, {4, 51, 61}, {5, 52, 62}, {100, 75, 85}};
        for (int[] expected : levelKeyTap) {
            for (int v = 0; v <= 1; v++) {
                theory.LEVEL = expected[0];
                theory.touchMode = v;
                theory.targetScore();
                assertEquals("level " + expected[0] + ", touchMode " + v, expected[1 + v], theory.targetScore);
            }
        }
        // touchMode is still 1 from the last loop pass, so 85 at level 101 repeats the level 100
        // tap target.
        theory.LEVEL = 101;
        theory.targetScore();
        assertEquals(85, theory.targetScore);
    }

    /**
     * Index 0 is x and 1 is y; index 2 is the velocity, negative here for a falling ball.
     */
    private static int[] ball(int y, int velocity, int state) {
        return new int[] {100, y, velocity, 5, state, 5};
    }

    private static boolean over(int[]... balls) {
        theory.BALL = balls;
        theory.START_TOTAL_BALL = balls.length;
        return theory.levelOver();
    }

    @Test
    public void levelIsOverOnceEveryFallingBallNotDeadIsBelow110PercentOfTheScreen() {
        int live = theory.BALL_STATE_LIVE;
        // For a height of 320 this is 320 * 110 / 100 = 352.
        int bottom = theory.getHeight() * 110 / 100;
        // A ball in EXPLOSION_2 one pixel above the line keeps the level going, while one in
        // EXPLOSION on the line does not.
        assertFalse(over(ball(bottom, -100, live), ball(bottom - 1, -100, theory.BALL_STATE_EXPLOSION_2)));
        assertTrue(over(ball(bottom, -100, live), ball(bottom, -100, theory.BALL_STATE_EXPLOSION)));
        // The rising live ball and the dead ball do not hold the level open here, yet a rising
        // ball alone, as below, does not end it.
        assertTrue(over(ball(bottom, -100, live), ball(100, 100, live), ball(100, -100, theory.BALL_STATE_DEAD)));
        assertFalse(over(ball(100, 100, live)));
    }

    @Test
    public void pixelScoreIsTheFlooredPercentOfPixelsThatAreNotBlackWhateverTheirAlpha() {
        // A 3 by 1 background gives three pixels, so one non-black pixel scores 100 / 3 floored to
        // 33; transparent 0x00000000 counts as black, 0xff000001 does not.
        theory.bg = Image.createImage(3, 1);
        theory.renderedData = new int[] {0xff000000, 0x00000000, 0xff000001};
        assertEquals(33, theory.calculatePixelScore());
        // Only the RGB bits count, so transparent white and single low bits in green or red are
        // all non-black: 3 of 3 gives 100.
        theory.renderedData = new int[] {0x00ffffff, 0xff000100, 0xff010000};
        assertEquals(100, theory.calculatePixelScore());
    }

    @Test
    public void sqrtIsTheIntegerSquareRootRoundedDown() {
        // 46340 squared is 2147395600 and 46341 squared is 2147488281, past Integer.MAX_VALUE.
        int[][] nRoot = {{0, 0}, {1, 1}, {8, 2}, {9, 3}, {99, 9}, {Integer.MAX_VALUE, 46340}};
        for (int[] expected : nRoot) {
            assertEquals(expected[1], MathTwistLib.sqrt(expected[0]));
        }
    }

    @Test
    public void theSmallFontDrawsFromItsOwnStrip() {
        AFont font = new AFont();
        assertTrue(font.getHeight(0) > 0);
        // Phone.paint draws on a new mutable image, which MIDP fills white, so a non-white
        // top-left pixel shows the glyph was drawn.
        assertFalse((Phone.paint(g -> font.drawString(g, "A", 0, 0, 0, 0))[0] & 0xffffff) == 0xffffff);
    }

    /** A handset that names only the given codes and refuses any other. */
    private static Canvas handset(Map<Integer, String> names) {
        return new Canvas() {
            protected void paint(Graphics g) {
            }

            public String getKeyName(int code) {
                if (!names.containsKey(code)) {
                    throw new IllegalArgumentException();
                }
                return names.get(code);
            }
        };
    }

    @Test
    public void softKeysAreTheCodesTheHandsetNamesSoftElseMinus6AndMinus7() {
        // -6 has an empty name, so the lookup moves on to -21, whose upper-cased name contains
        // SOFT; on the right, -7 throws and -22 matches.
        Canvas motorola = handset(Map.of(-6, "", -21, "Soft Left", -22, "Soft Right", -1, "Up", -4, "Right"));
        assertEquals(-21, KeyEvent.getLeftSoftkeyCode(motorola));
        assertEquals(-22, KeyEvent.getRightSoftkeyCode(motorola));
        // Here -6, -21, -7 and -22 throw, and the lower-case names match after toUpperCase.
        Canvas siemens = handset(Map.of(-1, "soft1", -4, "soft2"));
        assertEquals(-1, KeyEvent.getLeftSoftkeyCode(siemens));
        assertEquals(-4, KeyEvent.getRightSoftkeyCode(siemens));
        Canvas unknown = handset(Map.of());
        assertEquals(-6, KeyEvent.getLeftSoftkeyCode(unknown));
        assertEquals(-7, KeyEvent.getRightSoftkeyCode(unknown));
    }
}
