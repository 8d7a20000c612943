import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays one or more splash screen images at startup.
 * 
 * <p>When the last splash screen is dismissed or timed out, the next
 * Displayable is set as current on the display.
 */
public class SplashScreenView extends Canvas {

	/** The images that will be shown. */
	private Image[] images;

	/** The next Displayable to be shown, when done with splash screen. */
	private Displayable next;

	/** The display, needed to set next Displayable. */
	private Display display;

	/** The timeout in milliseconds. */
	private int timeout;

	/** The current image to be shown. */
	private int currentImage = -1;

	/** The timer that advances to the next image. */
	private Timer timer;

	/**
	 * Create a new splash screen. When no more images are to be shown, the
	 * next Displayable is shown.
	 * 
	 * @param display
	 *            The display used to show the next Displayable.
	 * @param next
	 *            The Displayable to be called when the last splash screen is
	 *            dismissed.
	 * @param images
	 *            The images to display (in order).
	 * @param timeout
	 *            The time to wait between each image.
	 */
	public SplashScreenView(Display display, Displayable next, Image[] images,
			int timeout) {
		// currentImage is reset again in showNotify, so every time the view is shown it starts
		// from the first image.
		this.images = images;
		this.timeout = timeout;
		this.next = next;
		this.display = display;
		setFullScreenMode(true);
		if (images != null && images.length > 0) {
			currentImage = 0;
		} else {
			currentImage = -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		// -1 means there is nothing to draw (no images, or the splash is closed), and the screen
		// is left untouched.
		if (currentImage != -1) {
			// clear screen...
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			// and draw splash image
			g.drawImage(images[currentImage], getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	protected void pointerPressed(int x, int y) {
		showNextImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected void keyPressed(int keyCode) {
		showNextImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Displayable#showNotify()
	 */
	protected void showNotify() {
		if (images != null && images.length > 0) {
			currentImage = 0;
		} else {
			currentImage = -1;
		}
		// Scheduled even when there are no images: the countdown then calls showNextImage, which
		// closes at once because 0 >= 0.
		scheduleTimer();
	}

	private void scheduleTimer() {
		try {
			// Only one countdown may be pending at a time
			if (timer != null) {
				// A cancelled java.util.Timer cannot schedule again, so a new one is created each
				// time.
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new CountDown(this), timeout);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void closeSplashScreen() {
		timer.cancel();
		// Once reset to -1, later key, pointer or timer events find the else branch with -1 and do
		// nothing (non-empty image arrays).
		currentImage = -1;
		repaint();
		display.setCurrent(next);
	}

	private void showNextImage() {
		if (images == null || currentImage + 1 >= images.length) {
			closeSplashScreen();
		} else {
			if (currentImage != -1) {
				// Rescheduling gives each newly shown image the full timeout.
				currentImage++;
				repaint();
				scheduleTimer();
			}
		}
	}

	/**
	 * Runs on the Timer thread, not on the UI event thread.
	 */
	private static class CountDown extends TimerTask {
		private final SplashScreenView splashView;

		private CountDown(SplashScreenView view) {
			splashView = view;
		}

		public void run() {
			splashView.showNextImage();
		}
	}

}
