/*
 * Runs a touch and keypad game on a full-screen canvas. A timer loop in run() moves through logo,
 * splash, loading, play, score and exit-alert screens held in currentState, and paint() and the
 * input handlers branch on that same value. During play, a set of balls rises and falls under a
 * simple integer gravity. A tap or fire key starts a growing blast circle, and any ball it touches
 * explodes and can set off its neighbours. At peak size each explosion copies the matching pixels
 * of a level picture onto a black buffer, and the level's score is the share of that buffer no
 * longer black, compared against a target that rises with the level. The picture is fetched over
 * HTTP on a worker thread, and a bundled image is used when no picture has been loaded yet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class ChaosTheory extends Canvas implements Runnable {

    /**
     * frameStart and frameTime time the repaint request so the sleep at the end of each tick can
     * be shortened by that amount.
     */
    long frameStart;
    long frameTime = 0;
    int id;
    int touchMode;
    MIDlet mid;
    AFont af = new AFont();
    /**
     * Scales 50 balls on a 320x240 canvas by screen area, e.g. 360x640 gives 360*640*50/76800 =
     * 150. It is a field initializer, so it runs before the constructor body calls
     * setFullScreenMode and uses the canvas size at that moment.
     */
    int START_TOTAL_BALL = getWidth() * getHeight() * 50 / (320 * 240);
    //[][]Data--> 0th=X 1th=Y 2th=Velocity 3th=originalRadiousNumber 4th=State 5th=RadiousNumber
    /* Data traced in this way
    [0][0]X:-
    [0][1]Y:-
    [0][2]Velocity:-
    [0][3]:Original Radious Number:-
    [0][4]:Ball State:-
    [0][5]:Radious Number:-
    [1] [2] ..... etc
     */
    int[][] BALL;
    /**
     * Values stored in BALL[i][4]. checkCollision moves a ball from LIVE to EXPLOSION (growing),
     * then EXPLOSION_2 (shrinking), then DEAD.
     */
    int BALL_STATE_LIVE = 1;
    int BALL_STATE_DEAD = 0;
    int BALL_STATE_EXPLOSION = 2;
    int BALL_STATE_EXPLOSION_2 = 3;
    /**
     * Screen codes for currentState; run, paint, pointerPressed and keyPressed each switch on
     * them.
     */
    final int STATE_LOGO = -1;
    final int STATE_PRE_SPLASH = 0;
    final int STATE_SPLASH = 1;
    final int STATE_IN_LEVEL = 2;
    final int STATE_IN_SCORE_DISPLAY = 3;
    final int STATE_IMAGE_LOADING = 4;
    final int STATE_INHOUSE_ADS = 5;
    final int STATE_ALERT = 6;
    /**
     * Velocities in BALL[i][2] are kept multiplied by this, so gravity steps of 20 or 200 can be
     * finer than a pixel; a velocity of 6000 moves a ball 6 pixels per tick.
     */
    int MULTIPLY = 1000;//For Increase Precesion Of Gravity
    int currentState = STATE_LOGO;
    /**
     * The blast centre, with -1 in both coordinates meaning no blast is active; input handlers
     * only start a new blast in that case.
     */
    int U_X = -1;
    int U_Y = -1;
    /**
     * Diameter of the blast, grown by 5 per tick in run until it reaches U_CIRCLE_LIMIT, then
     * cleared back to -1.
     */
    int U_CIRCLE = -1;
    int U_CIRCLE_LIMIT = 100;
    /**
     * bg is the level picture; data holds its ARGB pixels, and renderedData is the revealed copy
     * drawn on screen, which starts fully opaque black.
     */
    Image bg = null;
    int[] data;
    int[] renderedData;
    /**
     * run copies LEVEL into PRE_LEVEL when a level ends and then increments LEVEL only on success,
     * so createNewLevel can tell a retry (equal) from a new level (different).
     */
    int LEVEL = 1;
    int PRE_LEVEL = 1;
    /**
     * Index of the ball that the fire key aims at, re-picked every 10 ticks of play.
     */
    int selectedBall = 0;
    private byte[] imageData;
    private int datalength;
    private DataInputStream dis;
    private HttpConnection hc = null;
    private String url = "http://www.imagefeed.example/explode/image/";
    String pictureUrl;
    /**
     * Bounds of the picture index used by getUrl, inclusive on both ends.
     */
    int max = 100;
    int min = 1;
    Random r = new Random();
    /**
     * loadingFrame indexes loadingx; loadingDotOffset cycles through 0, 10 and 20 pixels to move
     * one dot.
     */
    int loadingFrame = 0;
    int loadingDotOffset = 0;
    Image BgImage;
    Image button;
    Image playbutton;
    Image loadingstrip;
    Image helpimage;
    Image heart;
    Image topimage;
    Image text;
    Image logo;
    Image splash;
    /**
     * Percentage of revealed pixels needed to pass, recomputed by targetScore() on every play
     * tick.
     */
    int targetScore;
    boolean exit;
    /**
     * Left edges of the eight 42-pixel-spaced animation frames inside loadingstrip.
     */
    int loadingx[] = {0, 42, 84, 126, 168, 210, 252, 294};

    /**
     * Loads all bundled images in one try block; if one fails, the stack trace is printed and that
     * image and every one after it stay null.
     */
    ChaosTheory(MIDlet m) {
        setFullScreenMode(true);
        mid = m;
        try {
            BgImage = Image.createImage("/bg.png");
            button = Image.createImage("/button.png");
            playbutton = Image.createImage("/playbutton.png");
            loadingstrip = Image.createImage("/loadingstrip.png");
            splash = Image.createImage("/splash.png");
            logo = Image.createImage("/twistlogo.png");
            heart = Image.createImage("/heart.png");
            topimage = Image.createImage("/topimage.png");
            text = Image.createImage("/text.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the picture at imageurl into bg. When the server gives a length, exactly that many
     * bytes are read; otherwise the body is read byte by byte until end of stream. IOExceptions
     * reach the caller, which in createNewLevel is the loader thread's catch.
     */
    final void getImage(String imageurl) throws IOException {
        try {
            hc = (HttpConnection) Connector.open(imageurl);
            datalength = (int) hc.getLength();
            dis = hc.openDataInputStream();
            // HttpConnection.getLength returns -1 when the length is unknown, which selects the
            // read-until-end path.
            if (datalength < 0) {
                ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                int ch;
                while ((ch = dis.read()) != -1) {
                    bStrm.write(ch);
                }
                imageData = bStrm.toByteArray();
                datalength = imageData.length;
            } else {
                imageData = new byte[datalength];
                dis.readFully(imageData);
            }
            // An empty body leaves bg as it was, so the fallback or the previous picture is used
            // instead.
            if (datalength > 0) {
                bg = Image.createImage(imageData, 0, datalength);
            }
        } finally {
            // Both the connection and the stream are closed in finally, so they are released on
            // failure as well as on success.
            if (hc != null) {
                hc.close();
            }
            if (dis != null) {
                dis.close();
            }
        }
    }

    /**function for url generator **/
    public void getUrl() {
        // Builds pictureUrl from a random nonnegative id.
        id = r.nextInt();
        if (id < 0) {
            id = -id;
        }
        // Maps id into min..max, e.g. id 250 gives 250 % 100 + 1 = 51.
        int imageIndex = id % (max - min + 1) + min;
        pictureUrl = url + imageIndex+"_HOT_360X640.jpeg";
    }

    /**
     * Starts or restarts a level and always regenerates the balls. A retry with an existing
     * picture only blacks out renderedData again and keeps data. Any other case switches to the
     * loading screen and prepares the picture on a new thread.
     */
    public void createNewLevel() {
        try {
            // Retry path: LEVEL was not incremented, so the same picture is reused and only the
            // revealed pixels are reset.
            if (PRE_LEVEL == LEVEL && bg != null) {
                renderedData = new int[bg.getWidth() * bg.getHeight()];
                for (int i = 0; i < bg.getHeight() * bg.getWidth(); i++) {
                    renderedData[i] = 0xff000000;
                }
                currentState = STATE_IN_LEVEL;
            } else {
                // The loading state is set before the thread starts, so run animates the loading
                // screen while the download runs.
                currentState = STATE_IMAGE_LOADING;
                getUrl();
                // The network read runs off the calling event thread; the thread alone switches
                // currentState to play once the buffers exist.
                Thread t1 = new Thread() {
                    public void run() {
                        try {
                            try {
                                getImage(pictureUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        // bg is never set back to null, so this fallback applies only before any
                        // picture has loaded; later, a failed download keeps the previous picture.
                        // The bundled file is chosen by level, e.g. LEVEL 20 gives 20 % 18 + 1 =
                        // 3, so "/image/3.png".
                        if(bg==null){
                            bg = Image.createImage("/image/" +( (LEVEL) % 18 + 1) + ".png");
                        }
                            // Pictures with more pixels than 240x320 are shrunk to a fixed 96x128,
                            // e.g. 360x640 = 230400 > 76800. Smaller ones are used at their own
                            // size.
                            if ((bg.getWidth() * bg.getHeight()) > (240 * 320)) {
                                bg = rescaleImage(bg, 96, 128);
                                renderedData = new int[bg.getWidth() * bg.getHeight()];
                                data = new int[bg.getWidth() * bg.getHeight()];
                                // Copies the whole picture into data with a scan length equal to
                                // its width, so index = y * width + x, matching renderedData.
                                bg.getRGB(data, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
                                for (int i = 0; i < bg.getHeight() * bg.getWidth(); i++) {
                                    renderedData[i] = 0xff000000;
                                }
                                // Set only after renderedData and data are filled, because paint
                                // and run read both arrays in the play state.
                                currentState = STATE_IN_LEVEL;
                            } else {
                                renderedData = new int[bg.getWidth() * bg.getHeight()];
                                data = new int[bg.getWidth() * bg.getHeight()];
                                bg.getRGB(data, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
                                for (int i = 0; i < bg.getHeight() * bg.getWidth(); i++) {
                                    renderedData[i] = 0xff000000;
                                }
                                currentState = STATE_IN_LEVEL;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };//new Thread
                t1.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on both paths, so the balls are rebuilt at once even while the picture is still
        // loading.
        BALL = new int[START_TOTAL_BALL][6];
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            // The absolute value of the remainder puts x in 0..width-1.
            BALL[i][0] = Math.abs(r.nextInt() % getWidth());
            // The remainder lies strictly between -height/2 and height/2, so each ball starts
            // between half the screen height and one and a half times it, mostly below the visible
            // area.
            BALL[i][1] = Math.abs(getHeight() + r.nextInt() % (getHeight() / 2));
            // Upward speed of 5 to 7 pixels per tick, kept scaled by MULTIPLY.
            BALL[i][2] = (Math.abs(r.nextInt() % 3) + 5) * MULTIPLY;
            // Base size 5 to 9, copied into the current size in BALL[i][5], which the explosion
            // phases change.
            BALL[i][3] = Math.abs(r.nextInt() % 5) + 5;
            BALL[i][4] = BALL_STATE_LIVE;
            BALL[i][5] = BALL[i][3];
        }
    }

    protected void paint(Graphics g) {
        // Clears the canvas to white on every frame before the state's drawing.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        switch (currentState) {
            case STATE_LOGO:
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_PRE_SPLASH:
                g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_SPLASH:
                g.drawImage(BgImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Two slices of playbutton are drawn centred on the same point, one over the
                // other.
                g.drawRegion(playbutton, 0, 0, 112, playbutton.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(playbutton, 233, 0, 67, playbutton.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_IN_LEVEL:
                // Draws the revealed buffer at the top-left corner at the picture's size, with
                // alpha ignored. Ball coordinates are screen pixels, and convertToImage uses them
                // as picture pixels, so the two line up.
                g.drawRGB(renderedData, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight(), false);
                for (int i = 0; i < START_TOTAL_BALL; i++) {
                    if (BALL[i][4] == BALL_STATE_LIVE) {
                        // While no blast is active, the ball the fire key would target is drawn in
                        // yellow at twice its size. Other live balls are drawn in red.
                        if (selectedBall == i && U_X == -1 && U_Y == -1) {
                            g.setColor(0xFFFF00);
                            g.fillArc(BALL[i][0] - BALL[i][5], BALL[i][1] - BALL[i][5], BALL[i][5] * 2, BALL[i][5] * 2, 0, 360);
                        } else {
                            g.setColor(0xFF0000);
                            g.fillArc(BALL[i][0] - BALL[i][5] / 2, BALL[i][1] - BALL[i][5] / 2, BALL[i][5], BALL[i][5], 0, 360);
                        }
                    }
                    // The explosion colour comes from the size: green = 155 + size, clamped to
                    // 0..255. For size 60 that gives 215, so the colour is 0xFFD700, and bigger
                    // explosions look yellower.
                    int val = 255 - (100 - BALL[i][5]);
                    if (val < 0) {
                        val = 0;
                    }
                    if (val > 255) {
                        val = 255;
                    }
                    g.setColor(0xFF << 16 | val << 8 | 0x00 << 0);
                    if (BALL[i][4] == BALL_STATE_EXPLOSION) {
                        g.fillArc(BALL[i][0] - BALL[i][5] / 2, BALL[i][1] - BALL[i][5] / 2, BALL[i][5], BALL[i][5], 0, 360);
                    }
                    if (BALL[i][4] == BALL_STATE_EXPLOSION_2) {
                        g.fillArc(BALL[i][0] - BALL[i][5] / 2, BALL[i][1] - BALL[i][5] / 2, BALL[i][5], BALL[i][5], 0, 360);
                    }
                }
                if (U_X != -1 && U_Y != -1) {
                    // The blast's green component is 255 - (limit - size + 1), e.g. size 50 gives
                    // 204, so the circle turns yellower as it grows.
                    g.setColor(0xFF << 16 | (0xFF - (U_CIRCLE_LIMIT - U_CIRCLE + 1)) << 8 | 0x00 << 0);
                    g.fillArc(U_X - U_CIRCLE / 2, U_Y - U_CIRCLE / 2, U_CIRCLE, U_CIRCLE, 0, 360);
                }
                af.drawString(g, "Target: " + targetScore + "%", 10, 10, 0, 1);
                // calculatePixelScore scans the whole buffer, so this costs one full pass per
                // frame.
                af.drawString(g, "Your: " + calculatePixelScore() + "%", 10, 25, 0, 1);
                int swidth = AFont.stringWidth("LEVEL: " + LEVEL, 1);
                af.drawString(g, "LEVEL: " + LEVEL, getWidth() - swidth, 10, 0, 1);
                break;
            case STATE_IN_SCORE_DISPLAY:
                g.drawImage(BgImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                af.drawString(g, "TARGET: " + targetScore + "%", 10, 10, 0, 1);
                af.drawString(g, "YOUR: " + calculatePixelScore() + "%", 10, 25, 0, 1);
                int swidth1 = AFont.stringWidth("LEVEL: " + LEVEL, 1);
                // On success LEVEL has already been incremented, so the level just played is shown
                // as LEVEL - 1.
                if (LEVEL - PRE_LEVEL == 0) {
                    af.drawString(g, "LEVEL: " + LEVEL, getWidth() - swidth1, 10, 0, 1);
                } else {
                    af.drawString(g, "LEVEL: " + (LEVEL - 1), getWidth() - swidth1, 10, 0, 1);
                }
                // The text slice depends on pass or fail. The right button is drawn after a fail
                // and after any pass except at level 100.
                if (calculatePixelScore() < targetScore) {
                    g.drawRegion(text, 0, 0, 115, text.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawRegion(button, 0, 0, 48, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawRegion(button, 131, 0, 18, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawRegion(text, 118, 0, 77, text.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    if (LEVEL != 100) {
                        g.drawRegion(button, 0, 0, 48, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawRegion(button, 102, 0, 25, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // The left button appears on every score screen; pointerPressed maps taps in the
                // left 100 pixels of the bottom strip to the exit alert.
                g.drawRegion(button, 51, 0, 48, button.getHeight(), Sprite.TRANS_NONE, 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(button, 153, 0, 19, button.getHeight(), Sprite.TRANS_NONE, 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_IMAGE_LOADING:
                g.drawImage(BgImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Shows the current animation frame from loadingstrip, selected by loadingFrame.
                g.drawRegion(loadingstrip, loadingx[loadingFrame], 0, 39, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(loadingstrip, 339, 0, 88, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, getHeight() / 2 + loadingstrip.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(loadingstrip, 429, 0, 5, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2 + 50, getHeight() / 2 + loadingstrip.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(loadingstrip, 429, 0, 5, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2 + 60, getHeight() / 2 + loadingstrip.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(loadingstrip, 429, 0, 5, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2 + 70, getHeight() / 2 + loadingstrip.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                // One dot slice is drawn over the three fixed dots at +50, +60 and +70, shifted by
                // loadingDotOffset so it steps across them.
                g.drawRegion(loadingstrip, 436, 0, 5, loadingstrip.getHeight(), Sprite.TRANS_NONE, getWidth() / 2 + 50 + loadingDotOffset, getHeight() / 2 + loadingstrip.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(topimage, 0, 0, 234, topimage.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, topimage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(topimage, 300, 0, 141, topimage.getHeight(), Sprite.TRANS_NONE, getWidth() / 2, topimage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // The two hearts sit at mirrored positions about the screen centre.
                g.drawImage(heart, getWidth() / 2 - heart.getWidth() - 71, topimage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(heart, getWidth() - ((getWidth() / 2 - heart.getWidth() - 71)), topimage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // A tap on this bottom-right button in the loading state ends the MIDlet.
                g.drawRegion(button, 51, 0, 48, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(button, 153, 0, 19, button.getHeight(), Sprite.TRANS_NONE, getWidth() - 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case STATE_INHOUSE_ADS:
                break;
            case STATE_ALERT:
                // The alert screen is black, with two centred lines of text and the left button.
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                int width1 = AFont.stringWidth("Are you sure ?", 1);
                int width2 = AFont.stringWidth(" you want to exit! ", 1);
                int height = af.getHeight(1);
                af.drawString(g, "Are you sure ?", (getWidth() / 2) - (width1 / 2), getHeight() / 2, 0, 1);
                af.drawString(g, " you want to exit! ", (getWidth() / 2) - (width2 / 2), (getHeight() / 2 + height), 0, 1);
                g.drawRegion(button, 51, 0, 48, button.getHeight(), Sprite.TRANS_NONE, 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawRegion(button, 195, 0, 22, button.getHeight(), Sprite.TRANS_NONE, 24, getHeight() - button.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
        }

    }

    /**
     * Game loop: each pass advances the current screen's logic, requests a repaint and sleeps to
     * about 80 ms per tick. Logo and pre-splash each last 26 ticks, roughly two seconds, before
     * moving on.
     */
    public void run() {
        int n = 0;
        Random rnd = new Random();
        int logoTicks = 0;
        int preSplashTicks = 0;
        while (true) {
            if (currentState == STATE_LOGO) {
                logoTicks++;
            }
            if (logoTicks > 25) {
                currentState = STATE_PRE_SPLASH;
                logoTicks = 0;
            }
            if (currentState == STATE_PRE_SPLASH) {
                preSplashTicks++;
            }
            if (preSplashTicks > 25) {
                currentState = STATE_SPLASH;
                preSplashTicks = 0;
            }
            if (currentState == STATE_IN_LEVEL) {
                // Resets loadingFrame so the loading animation starts from its first frame next
                // time.
                id = 0;
                loadingFrame = 0;
                // Every 10 ticks selectedBall is re-chosen from the live balls inside the screen.
                // Each candidate is taken when a random remainder modulo liveBall/2 is zero, e.g.
                // about one chance in ten with 20 candidates. If none is taken, the old choice
                // stays.
                if (n % 10 == 0) {
                    int liveBall = 0;
                    for (int i = 0; i < START_TOTAL_BALL; i++) {
                        if (BALL[i][4] == BALL_STATE_LIVE && BALL[i][0] > 0 && BALL[i][0] < getWidth() && BALL[i][1] > 0 && BALL[i][1] < getHeight()) {
                            liveBall++;
                        }
                    }
                    // Raising a count of 0 to 2 keeps liveBall/2 at least 1, so the modulo below
                    // never divides by zero; with 2 or fewer candidates the first one is always
                    // taken.
                    if (liveBall < 3) {
                        liveBall = 2;
                    }
                    for (int i = 0; i < START_TOTAL_BALL; i++) {
                        if (BALL[i][4] == BALL_STATE_LIVE && BALL[i][0] > 0 && BALL[i][0] < getWidth() && BALL[i][1] > 0 && BALL[i][1] < getHeight()) {
                            int f = rnd.nextInt() % (liveBall / 2);
                            if (f == 0) {
                                selectedBall = i;
                                break;
                            }
                        }
                    }
                    n = 0;
                }
                n++;
                /*BALL[i][0]=X
                BALL[i][1]=Y
                BALL[i][2]=Velocity Change with gravity
                BALL[i][3]=Original Radious
                BALL[i][4]=Ball State
                BALL[i][5]=Ball Radious change by explosion and implosion
                 */
                /*Gravity Creation
                getHeight()/4 is used as the gravity center*/
                for (int i = 0; i < START_TOTAL_BALL; i++) {
                    // Rising balls lose 20 per tick, while falling balls gain 200 per tick
                    // downward, so the descent is much faster than the climb.
                    if (BALL[i][2] > 0) {
                        BALL[i][2] = BALL[i][2] - 20;//Velocity change with gravity
                    } else {
                        BALL[i][2] = BALL[i][2] - 200;//Velocity change with gravity
                    }
                    // Positive velocity decreases y, moving the ball up the screen.
                    BALL[i][1] = BALL[i][1] - BALL[i][2] / MULTIPLY;//Y value change with velocity
                    int VAL_H = 4;//For Gavity Center
                    // For example, with height 640 and velocity 6000 the ball turns at y < 160 -
                    // 60 = 100, so faster balls overshoot the quarter line further.
                    if (BALL[i][1] < (getHeight() / VAL_H) - (Math.abs(BALL[i][2]) * 10) / MULTIPLY) {//Gravity Center
                        BALL[i][2] = Math.abs(BALL[i][2]) * -1;//Velocity With Direction
                    }
                }
                // Starting from 1, the blast reaches 101 after 20 growth steps and is then
                // cleared, which lets a new tap or key press start another.
                if (U_CIRCLE < U_CIRCLE_LIMIT && U_CIRCLE != -1) {
                    U_CIRCLE += 5;
                }
                if (U_CIRCLE >= U_CIRCLE_LIMIT) {
                    U_X = -1;
                    U_Y = -1;
                    U_CIRCLE = -1;
                }
                // Collisions run before the target and end checks, so explosions from this tick
                // already count toward the score used below.
                checkCollision();
                targetScore();
                // On level end, the score is compared before LEVEL changes; the equality of LEVEL
                // and PRE_LEVEL then records a fail for paint and createNewLevel.
                if (levelOver()) {
                    n = 0;
                    PRE_LEVEL = LEVEL;
                    if (calculatePixelScore() >= targetScore) {
                        LEVEL++;
                    }
                    currentState = STATE_IN_SCORE_DISPLAY;
                    U_X = -1;
                    U_Y = -1;
                    U_CIRCLE = 0;
                }

            }
            // Advances the loading animation once per tick, wrapping after the eighth frame and
            // after the 20-pixel offset.
            if (currentState == STATE_IMAGE_LOADING) {
                if (loadingFrame < loadingx.length - 1) {
                    loadingFrame++;
                } else {
                    loadingFrame = 0;
                }
                if (loadingDotOffset < 20) {
                    loadingDotOffset += 10;
                } else {
                    loadingDotOffset = 0;
                }
            }
            // The sleep is shortened by the time spent in the repaint request, aiming at an 80 ms
            // tick.
            frameStart = System.currentTimeMillis();
            repaint();
            frameTime = System.currentTimeMillis() - frameStart;
            try {
                Thread.sleep(80 - frameTime);
            } catch (Exception e) {
            }
        }
    }

    public void pointerPressed(int x, int y) {
        switch (currentState) {
            case STATE_PRE_SPLASH:
                break;
            case STATE_SPLASH:
                touchMode = 1;
                // The play hit box is 210 pixels wide around the centre and as tall as playbutton.
                // touchMode is set to 1 on any splash tap, even outside the box, which selects the
                // higher targets.
                if (x < (getWidth() / 2) + 105 && x >= (getWidth() / 2) - 105 && y <= ((getHeight()) / 2) + (playbutton.getHeight()) / 2 && y >= (getHeight() / 2) - (playbutton.getHeight()) / 2) {
                    createNewLevel();
                }
                break;
            case STATE_IN_LEVEL:
                // The blast starts at the touch point, but only when no blast is running.
                if (U_X == -1 && U_Y == -1) {
                    U_X = x;
                    U_Y = y;
                    U_CIRCLE = 1;
                }
                break;
            case STATE_IN_SCORE_DISPLAY:
                // The left hit area is x 0..99 across the bottom button-high strip; it opens the
                // exit alert.
                if (x < 100 && x >= 0 && y <= getHeight() - button.getHeight() / 2 + (button.getHeight()) / 2 && y >= getHeight() - button.getHeight() / 2 - (button.getHeight()) / 2) {
                    currentState = STATE_ALERT;
                }
                // The right hit area is the last 100 pixels of the bottom strip; createNewLevel
                // then retries or advances depending on LEVEL and PRE_LEVEL.
                if (x <= (getWidth() - 50) + 50 && x >= (getWidth() - 50) - 50 && y <= getHeight() - button.getHeight() / 2 + (button.getHeight()) / 2 && y >= getHeight() - button.getHeight() / 2 - (button.getHeight()) / 2) {
                    createNewLevel();
                }
                break;
            case STATE_INHOUSE_ADS:

                break;
            case STATE_IMAGE_LOADING:
                if (x <= (getWidth() - 50) + 50 && x >= (getWidth() - 50) - 50 && y <= getHeight() - button.getHeight() / 2 + (button.getHeight()) / 2 && y >= getHeight() - button.getHeight() / 2 - (button.getHeight()) / 2) {
                    mid.notifyDestroyed();
                }
                break;
            case STATE_ALERT:
                if (x < 100 && x >= 0 && y <= getHeight() - button.getHeight() / 2 + (button.getHeight()) / 2 && y >= getHeight() - button.getHeight() / 2 - (button.getHeight()) / 2) {
                    mid.notifyDestroyed();
                }
                break;
        }
    }

    public void keyPressed(int key) {
        switch (currentState) {
            case STATE_PRE_SPLASH:

                break;
            case STATE_SPLASH:
                // Any key on the splash screen starts the game with touchMode 0, which selects the
                // lower target scores.
                touchMode = 0;
                createNewLevel();
                break;
            case STATE_IN_LEVEL:
                // The blast is centred on the currently selected ball, so keypad players aim
                // through selectedBall instead of a touch point.
                if (key == Canvas.KEY_NUM5 || getGameAction(key) == Canvas.FIRE) {
                    if (U_X == -1 && U_Y == -1) {
                        U_X = BALL[selectedBall][0];
                        U_Y = BALL[selectedBall][1];
                        U_CIRCLE = 1;
                    }
                }
                break;
            case STATE_IN_SCORE_DISPLAY:
                // On the score screen, the left soft key ends the MIDlet and the right one starts
                // the next level or the retry.
                if (key == KeyEvent.getLeftSoftkeyCode(this)) {
                    mid.notifyDestroyed();
                }
                if (key == KeyEvent.getRightSoftkeyCode(this)) {
                    createNewLevel();
                }
                break;
            case STATE_INHOUSE_ADS:

                break;
            case STATE_IMAGE_LOADING:
                if (key == KeyEvent.getRightSoftkeyCode(this)) {
                    mid.notifyDestroyed();
                }
                break;
            case STATE_ALERT:

                break;
        }
    }

    /**
     * Returns false as soon as any falling ball that is not dead is still above 110% of the screen
     * height, e.g. 704 on a 640-pixel screen. It returns true only if at least one such ball
     * exists and every one is below that line. Rising balls are not checked, so the level cannot
     * end while no ball is falling.
     */
    public boolean levelOver() {
        boolean ret = false;
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            if (BALL[i][2] < 0 && (BALL[i][4] == BALL_STATE_LIVE || BALL[i][4] == BALL_STATE_EXPLOSION || BALL[i][4] == BALL_STATE_EXPLOSION_2)) {
                if (BALL[i][1] < ((getHeight() * 110) / 100)) {
                    return false;
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }

    //Returns true if the pixel is not black
    public boolean render(int pickColor) {
        // Alpha is ignored; only an RGB of zero counts as black, so pure black pixels in the
        // picture are counted and treated the same as unrevealed ones.
        int red = ((pickColor >> 16) & 0xff);
        int green = ((pickColor >> 8) & 0xff);
        int blue = ((pickColor >> 0) & 0xff);
        if (red == 0 && green == 0 && blue == 0) {
            return false;
        } else {
            return true;
        }
    }

    //This function converts this ball to image
    public void convertToImage(int i) {
        // Scans the square of side BALL[i][5] centred on the ball. It copies picture pixels into
        // renderedData only where the buffer is still black and the pixel lies within half the
        // size of the centre, by the distance MathTwistLib.sqrt returns. The bounds check drops
        // pixels outside the picture, so on a 96x128 picture explosions further right or lower
        // reveal nothing.
        for (int m = BALL[i][1] - BALL[i][5] / 2; m < BALL[i][1] + BALL[i][5] / 2; m++) {
            for (int n = BALL[i][0] - BALL[i][5] / 2; n < BALL[i][0] + BALL[i][5] / 2; n++) {
                if (m >= 0 && m < bg.getHeight() && n >= 0 && n < bg.getWidth()) {
                    if (!render(renderedData[m * bg.getWidth() + n])) {
                        if (BALL[i][5] / 2 > MathTwistLib.sqrt((BALL[i][0] - n) * (BALL[i][0] - n) + (BALL[i][1] - m) * (BALL[i][1] - m))) {
                            renderedData[m * bg.getWidth() + n] = data[m * bg.getWidth() + n];
                        }
                    }
                }
            }
        }
    }

    //This will check the collision of 2 balls
    public void checkCollision() {
        // Peak size is BALL[i][3] * col. With base 7, growth of 25 per tick goes 7, 32, 57, 82,
        // 107, so the peak of 84 is passed on the fourth tick.
        int col = 12; //How big the balls will get
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            // A live ball explodes when its centre lies within half the blast diameter of the
            // blast centre. Its velocity is cut to a fifth so it lingers near the spot.
            if (BALL[i][4] == BALL_STATE_LIVE && U_CIRCLE > -1) {
                if (U_CIRCLE / 2 > MathTwistLib.sqrt((BALL[i][0] - U_X) * (BALL[i][0] - U_X) + (BALL[i][1] - U_Y) * (BALL[i][1] - U_Y))) {
                    BALL[i][4] = BALL_STATE_EXPLOSION;
                    BALL[i][2] = BALL[i][2] / 5;
                }
            }
            if (BALL[i][4] == BALL_STATE_EXPLOSION || BALL[i][4] == BALL_STATE_EXPLOSION_2) {
                if (BALL[i][4] == BALL_STATE_EXPLOSION) {
                    if (BALL[i][5] < BALL[i][3] * col) {
                        BALL[i][5] = BALL[i][5] + 25;
                    }

                    // The reveal happens once per ball, at the tick its size first reaches the
                    // peak.
                    if (BALL[i][5] >= BALL[i][3] * col) {
                        BALL[i][4] = BALL_STATE_EXPLOSION_2;
                        //Here we need to convert the ball to level image
                        convertToImage(i);
                    }
                }

                // This check also runs on the tick the ball switched phase, so shrinking starts at
                // once. With base 7 it goes 107, 97, ..., 17 and becomes DEAD when the size is at
                // most 21.
                if (BALL[i][4] == BALL_STATE_EXPLOSION_2) {
                    if (BALL[i][5] > BALL[i][3] * 3) {
                        BALL[i][5] = BALL[i][5] - 10;
                    }
                    if (BALL[i][5] <= BALL[i][3] * 3) {
                        BALL[i][4] = BALL_STATE_DEAD;
                    }
                }
            }
        }
        // Chain reaction: each ball that is growing or shrinking ignites any live ball within half
        // its size. Balls ignited here with a higher index than i are reached later in the same
        // pass, so a chain can spread through several balls in one tick.
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            for (int j = 0; j < START_TOTAL_BALL; j++) {
                if (i != j) {
                    if (BALL[i][4] == BALL_STATE_EXPLOSION || BALL[i][4] == BALL_STATE_EXPLOSION_2) {
                        if (BALL[j][4] == BALL_STATE_LIVE) {
                            if (BALL[i][5] / 2 > MathTwistLib.sqrt((BALL[i][0] - BALL[j][0]) * (BALL[i][0] - BALL[j][0]) + (BALL[i][1] - BALL[j][1]) * (BALL[i][1] - BALL[j][1]))) {
                                BALL[j][4] = BALL_STATE_EXPLOSION;
                                BALL[j][2] = BALL[j][2] / 5;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each ball with a different x, pushes it away from (x, y) by 200 / d pixels vertically.
     * It then recomputes x on the line y = m * x + c through both points. m is an integer slope,
     * so when the vertical gap is smaller than the horizontal one it is 0 and only y changes. For
     * example, a ball at (110, 120) from (100, 100) with d = 22 gets m = 2 and c = -100, moves to
     * y = 129 and then x = 114.
     */
    public void moveAway(int x, int y) {
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            int d = MathTwistLib.sqrt((x - BALL[i][0]) * (x - BALL[i][0]) + (y - BALL[i][1]) * (y - BALL[i][1]));
            if (BALL[i][0] - x != 0) {
                int m = (BALL[i][1] - y) / (BALL[i][0] - x);
                int c = BALL[i][1] - m * (BALL[i][0]);
                if (BALL[i][1] - y > 0) {
                    BALL[i][1] = BALL[i][1] + 200 / d;
                } else {
                    BALL[i][1] = BALL[i][1] - 200 / d;
                }
                if (m != 0) {
                    BALL[i][0] = (BALL[i][1] - c) / m;
                }
            }
        }
    }

    /**
     * Counts the balls that have finished exploding.
     */
    public int calculateScore() {
        int score = 0;
        for (int i = 0; i < START_TOTAL_BALL; i++) {
            if (BALL[i][4] == BALL_STATE_DEAD) {
                score++;
            }
        }
        return score;
    }

    /**
     * Integer percentage of non-black pixels in renderedData, rounded down, e.g. 30000 of 76800
     * gives 39.
     */
    public int calculatePixelScore() {
        int score = 0;
        for (int i = 0; i < bg.getHeight() * bg.getWidth(); i++) {
            if (render(renderedData[i])) {
                score++;
            }
        }
        score = (score * 100) / (bg.getHeight() * bg.getWidth());
        return score;
    }

    //This function determines average of 2 colours
    public int avg(int pickColor, int pickColor1) {
        // Averages each colour channel separately and forces full alpha, e.g. 0xFF0000 and
        // 0x0000FF give 0xFF7F007F.
        int red = ((pickColor >> 16) & 0xff);
        int green = ((pickColor >> 8) & 0xff);
        int blue = ((pickColor >> 0) & 0xff);

        int red1 = ((pickColor1 >> 16) & 0xff);
        int green1 = ((pickColor1 >> 8) & 0xff);
        int blue1 = ((pickColor1 >> 0) & 0xff);

        return 0xff << 24 | ((red + red1) / 2) << 16 | ((green + green1) / 2) << 8 | ((blue + blue1) / 2);
    }

    /**function for target score **/
    public void targetScore() {
        // Levels fall into blocks of four: 1-4 use k = 0, 5-8 use k = 1, up to 97-100 with k = 24.
        // Touch play targets 61 + k (61..85) and key play 51 + k (51..75), e.g. level 10 with
        // touch gives 63. Above level 100 no block matches and the previous target stays.
        int i = 1, j = 4, k = 0;
        if (touchMode == 1) {
            while (j <= 100) {
                if (LEVEL >= i && LEVEL <= j) {
                    targetScore = 61 + k;
                }
                i += 4;
                j += 4;
                k++;
            }
        }
        if (touchMode == 0) {
            while (j <= 100) {
                if (LEVEL >= i && LEVEL <= j) {
                    targetScore = 51 + k;
                }
                i += 4;
                j += 4;
                k++;
            }
        }
    }

    /**function for rescale image **/
    final Image rescaleImage(Image image, int width, int height) {
        // Nearest-neighbour scaling: for each target pixel, the whole source is drawn through a
        // 1x1 clip, offset so source pixel (dx, dy) lands there. From a 360-wide source to 96, x =
        // 10 gives dx = 37, drawn at -27. The aspect ratio is not kept, and the result is an
        // immutable copy of the drawn image.
        final int sourceWidth = image.getWidth();
        final int sourceHeight = image.getHeight();

        final Image newImage = Image.createImage(width, height);
        final Graphics g = newImage.getGraphics();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                g.setClip(x, y, 1, 1);

                final int dx = x * sourceWidth / width;
                final int dy = y * sourceHeight / height;
                g.drawImage(image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
            }
        }
        return Image.createImage(newImage);
    }
}
