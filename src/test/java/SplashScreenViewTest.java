/*
 * Shows a SplashScreenView on the running MIDlet's display three times: with a long timeout, where
 * only a key or tap moves to the next image; with a 300 ms timeout that moves on alone; and with
 * no images. Each time the given next screen becomes current after the last image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** SplashScreenView shown by the running MIDlet, as any MIDlet would show it. */
public class SplashScreenViewTest {

    private static Image plain(int colour) {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 20, 20);
        return image;
    }

    private static int centre(SplashScreenView splash) {
        // Pixel (120, 160), the centre of the 240x320 screen, without its alpha byte.
        return Phone.paint(splash::paint)[160 * 240 + 120] & 0xffffff;
    }

    @Test
    public void showsItsImagesInOrderAKeyATapOrTheTimeoutMovesOnThenTheNextScreenIsShownAlsoWithNoImages() throws Exception {
        Display display = Display.getDisplay(Phone.start(false));
        // Waits until the MIDlet's start has reached its game screen before the test takes over
        // the display.
        Phone.current(ChaosTheory.class);
        Form next = new Form("next");
        Image[] images = {plain(0xff0000), plain(0x00ff00), plain(0x0000ff)};

        // A 60-second timeout leaves the key and the tap as the only ways on within the test.
        SplashScreenView splash = new SplashScreenView(display, next, images, 60000);
        display.setCurrent(splash);
        Phone.current(SplashScreenView.class);
        assertEquals(0xff0000, centre(splash));
        Phone.key('1');
        assertEquals(0x00ff00, centre(splash));
        Phone.tap(5, 5);
        assertEquals(0x0000ff, centre(splash));
        Phone.key('1');
        assertSame(next, Phone.current(Form.class));

        SplashScreenView timed = new SplashScreenView(display, next, images, 300);
        display.setCurrent(timed);
        Phone.current(SplashScreenView.class);
        Phone.until(() -> centre(timed) == 0x00ff00);
        Phone.until(() -> centre(timed) == 0x0000ff);
        assertSame(next, Phone.current(Form.class));

        display.setCurrent(new SplashScreenView(display, next, null, 300));
        Phone.current(SplashScreenView.class);
        assertSame(next, Phone.current(Form.class));
    }
}
