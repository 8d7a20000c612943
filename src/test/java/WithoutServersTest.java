import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** HelloMIDlet on a phone that reaches neither the promotion server nor the picture feed. */
public class WithoutServersTest {

    @Test
    public void theGameOpensAtOnceAndWalksFromLogoToSplashToTitle() throws Exception {
        Phone.start(false);
        ChaosTheory theory = Phone.current(ChaosTheory.class);
        List<Integer> states = new ArrayList<>();
        Phone.until(() -> {
            if (states.isEmpty() || states.get(states.size() - 1) != theory.currentState) {
                states.add(theory.currentState);
            }
            return theory.currentState == theory.STATE_SPLASH;
        });
        assertEquals(List.of(-1, 0, 1), states);
    }

    @Test
    public void onTheLoadingScreenTheRightSoftKeyOrATapAtTheBottomRightExits() throws Exception {
        ChaosTheory theory = toLoadingScreen();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());

        theory = toLoadingScreen();
        Phone.tap(230, 310);
        assertTrue(Phone.destroyed());
        assertEquals(theory.STATE_IMAGE_LOADING, theory.currentState);
    }

    /** The feed never answers here, so the loading screen stays. */
    private static ChaosTheory toLoadingScreen() throws Exception {
        Phone.start(false);
        ChaosTheory theory = Phone.current(ChaosTheory.class);
        Phone.until(() -> theory.currentState == theory.STATE_SPLASH);
        Phone.key('1');
        Phone.until(() -> theory.currentState == theory.STATE_IMAGE_LOADING);
        Thread.sleep(500);
        assertTrue(!Phone.destroyed() && theory.currentState == theory.STATE_IMAGE_LOADING);
        return theory;
    }
}
