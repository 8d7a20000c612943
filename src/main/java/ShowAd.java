/*
 * Shows a sponsored-app ad screen before the game starts. Construction reads the last ad id from
 * record 1 of the "Myrs" record store and requests a new ad over HTTP with that id. It then parses
 * the '#'-separated reply, saves the new id back, downloads the ad image and switches from the
 * loading state to the ad state. Any failure on that path sets nextScreen instead, which the run
 * loop polls every 80 ms to hand the display to ChaosTheory. While the ad shows, soft keys or taps
 * on the bottom bar open the app URL or skip to the game, and UP/DOWN or the arrow images scroll
 * the description.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Repainting and the nextScreen handoff only happen while some thread is executing run().
 */
public class ShowAd extends Canvas implements Runnable {

    /**
     * Set by any request, parse or image failure; run() reads it, calls showGame and clears it.
     */
    boolean nextScreen = false;
    // RecordStore object
    RecordStore recordStore = null;
    MIDlet mid;
    HttpConnection connection = null;
    InputStream inputstream = null;
    Image image = null;
    // Variables to store URL parameters
    int myappid;
    String url;
    String response;
    // States
    final static int STATE_LOADING = 0,
            STATE_AD = 1;
    /**
     * Stays STATE_LOADING until writeResponse has parsed, stored the id and loaded the image, so
     * paint never reads a null image in STATE_AD.
     */
    int currentState = STATE_LOADING;
    int SCREEN_WIDTH, SCREEN_HEIGHT;
    /**
     * Pixel shift added to the description's y position; each scroll step changes it by 20, so it
     * is zero or negative.
     */
    int scrollOffset = 0;
    Image upArr, DnArr;
    /**
     * Scroll steps taken, from 0 up to font.lastline + 1, because a step down is allowed while
     * count <= lastline.
     */
    int count = 0;
    // Variables to store API response
    String gameid;
    String recommededgame;
    String imageurl;
    String gamedescr;
    String gameurl;
    String update;
    int X1 = 0, X2 = 10;
    int stringlength;
    AFont font;

    /**
     * The ad request, record store update and image download all run before this constructor
     * returns; the arrow image is loaded only afterwards, and only the scroll drawing uses it.
     */
    public ShowAd(MIDlet midlet) throws RecordStoreException {
        // Get screen dimensions.
        setFullScreenMode(true);
        SCREEN_WIDTH = getWidth();
        SCREEN_HEIGHT = getHeight();
        // Specify URL to be called
        url = "http://promo.example/promotion/promotion2.aspx?screentype="
                + "1";
        // Specify application id
        myappid = 18;
        System.out.println("url" + url + " " + "appid" + myappid);
        font = new AFont();
        // Open database
        recordStore = RecordStore.openRecordStore("Myrs", true);
        mid = midlet;
        currentState = STATE_LOADING;
        // Call URL
        Createurl();
        try {
            upArr = Image.createImage("/Uponselect.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Arrow positions saved by paint for hit tests in pointerPressed; they stay 0 until a paint
     * runs with font.scroll true.
     */
    int scrly = 0, scrollupx = 0, scrollDnx = 0;
    Display display;

    protected void paint(Graphics g) {
        switch (currentState) {
            case STATE_LOADING:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(255, 0, 0);
                font.drawString(g, "PLEASE WAIT....", SCREEN_WIDTH / 2 - 50,
                        SCREEN_HEIGHT / 2, 0, 1);
                break;
            case STATE_AD:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30);
                int w1 = font.stringWidth("Sponssored Apps", 1);
                // The description is drawn first so the header and footer fills below cover any
                // text scrolled outside the middle area. Example: height 320 and an 80-pixel image
                // start the text at 40+80+32 = 152, while the header band covers rows 0 to 134.
                font.wrapTextBIGScrollable(g, gamedescr, 10, SCREEN_HEIGHT / 8 + image.getHeight() + SCREEN_HEIGHT / 10 + scrollOffset, getWidth() - 10, getHeight() - 50, 1);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT / 8 + image.getHeight() + 15);
                font.drawString(g, " Sponsored Apps", (SCREEN_WIDTH - w1) / 2, 5, 0, 1);
                g.setColor(255, 0, 0);
                g.drawImage(image, (SCREEN_WIDTH - image.getWidth()) / 2, font.BIG_FONT_STRIP.getHeight() + 10, 0);
                font.wrapTextBIG(g, recommededgame, (SCREEN_WIDTH - font.stringWidth(recommededgame, 1)) / 2, font.BIG_FONT_STRIP.getHeight() + 15 + image.getHeight(), getWidth() - 50, getHeight(), 1);
                g.setColor(0);
                g.fillRect(0, SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30);
                g.setColor(255, 255, 255);
                g.setColor(255, 0, 0);
                font.drawString(g, "Download", 10, SCREEN_HEIGHT - 20, 0, 1);
                font.drawString(g, "Skip", SCREEN_WIDTH - 10 - font.stringWidth("Skip", 1), SCREEN_HEIGHT - 20, 0, 1);
                if (font.scroll == true) {
                    if (count > 0) {
                        g.drawImage(upArr, SCREEN_WIDTH / 3 + upArr.getWidth(), SCREEN_HEIGHT - upArr.getHeight(), 0);
                    }
                    // The down arrow is upArr drawn mirrored and rotated 180 degrees, shown while
                    // another downward step is still allowed.
                    if (count <= font.lastline) {
                        g.drawRegion(upArr, 0, 0, upArr.getWidth(), upArr.getHeight(), Sprite.TRANS_MIRROR_ROT180, SCREEN_WIDTH / 3 + 3 * upArr.getWidth(), SCREEN_HEIGHT - upArr.getHeight(), 0);
                    }
                    // Example: width 240 and a 20-pixel arrow put the up arrow at x 100–120 and
                    // the down arrow at x 140–160.
                    scrly = SCREEN_HEIGHT - upArr.getHeight();
                    scrollupx = SCREEN_WIDTH / 3 + upArr.getWidth();
                    scrollDnx = SCREEN_WIDTH / 3 + 3 * upArr.getWidth();
                }
                break;
        }
    }

    /**
     * Calls the next screen in our case game screen
     */
    void showGame() {
        try {
            display = Display.getDisplay(mid);
            ChaosTheory t = new ChaosTheory(mid);
            display.setCurrent(t);
            Thread tt = new Thread(t);
            tt.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pointerPressed(int x, int y) {
        if (currentState == STATE_AD) {
            // Arrow hits are tested before the Download and Skip areas; the arrows start right of
            // SCREEN_WIDTH / 3, so they never overlap the Download area.
            if (x > scrollDnx && x < scrollDnx + upArr.getWidth() && font.scroll == true) {
                if (y > scrly && font.scroll == true && count <= font.lastline) {
                    count++;
                    scrollOffset = scrollOffset - 20;
                }
            } else if (x > scrollupx && x < scrollupx + upArr.getWidth() && font.scroll == true) {
                if (y > scrly && count > 0) {
                    count--;
                    scrollOffset = scrollOffset + 20;
                }
            } else if (x > 0 && x < SCREEN_WIDTH / 3) {
                if (y > SCREEN_HEIGHT - 30) {
                    url = gameurl;
                    try {
                        mid.platformRequest(url);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (x > SCREEN_WIDTH - 15 - font.stringWidth("Skip", 1) && x < SCREEN_WIDTH && y > SCREEN_HEIGHT - 30) {
                showGame();
            }
        }
    }

    /**
     * Polls every 80 ms, so a failure flagged during construction switches to the game on the
     * first pass.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(80);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (nextScreen) {
                showGame();
                nextScreen = false;
            }
            // Redraw the screen periodically.
            repaint();
        }
    }

    /**
     * Requests the ad from the server and handles the response.
     *
     * @param url the complete request URL
     */
    private void CreateConnection(String url) {
        try {
            // Open connection
            connection = (HttpConnection) Connector.open(url);
            // Specify method
            connection.setRequestMethod(HttpConnection.GET);
            // The message text is discarded; only the status code below decides whether the body
            // is read.
            connection.getResponseMessage();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                response = "";
                inputstream = connection.openInputStream();
                int c = 0;
                while ((c = inputstream.read()) != -1) {
                    // Each byte becomes one char, so only single-byte text survives unchanged.
                    response = response + (char) c;
                }
                inputstream.close();
                connection.close();
            }
            // If the status was not 200, response keeps its earlier value; while it is still null,
            // indexOf throws and the catch sets nextScreen. A reply containing "Could not connect"
            // also skips to the game.
            if (response.indexOf("Could not connect") < 0) {
                writeResponse(response);
            } else {
                nextScreen = true;
            }
        } catch (Exception ex) {
            nextScreen = true;
        }
    }

    //Parse the response, store the game id and load the image
    private void writeResponse(String recstr) {
        // Any parse, store or image exception lands in the catch, so the screen either reaches
        // STATE_AD with every field set or flags nextScreen.
        try {
            gameid = parseValue(recstr, "id");
            recommededgame = parseValue(recstr, "title");
            imageurl = parseValue(recstr, "imageurl");
            gamedescr = parseValue(recstr, "description");
            gameurl = parseValue(recstr, "appurl");
            //Check if already an id is stored.If yes then update
            if (recordStore.getNumRecords() != 0) {
                updaterecord(gameid);
            } else {
                writeRecord(gameid);
            }
            //Download image
            getImage(imageurl);
            currentState = STATE_AD;
        } catch (Exception e) {
            nextScreen = true;
        }
    }

    //Store the game id as a new record in RS
    private void writeRecord(String id) {
        try {
            recordStore = RecordStore.openRecordStore("Myrs", true);
            try {
                byte[] bytes = id.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    //Update Record
    private void updaterecord(String gameid) {
        try {
            recordStore = RecordStore.openRecordStore("Myrs", true);
            //Add data to Record
            byte[] bytes = gameid.getBytes();
            // Replaces record 1, the same record Createurl reads as lastid.
            recordStore.setRecord(1, bytes, 0, bytes.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the text after the first occurrence of key plus one separator character, up to the
     * next '#'. Example: "id=205#title=Foo#" with key "id" gives start 0+2+1 = 3 and end 6,
     * returning "205". If no '#' follows, substring throws, and writeResponse catches it.
     */
    public String parseValue(String serverString, String key) {
        serverString = serverString.trim();
        key = key.trim();
        int initialLocation = serverString.indexOf(key);
        initialLocation += key.length() + 1;
        int endLocation = serverString.indexOf("#", initialLocation);
        return (serverString.substring(initialLocation, endLocation));
    }

    /**
     * Reads the whole body byte by byte into memory before decoding it. The stream and connection
     * are closed in finally even when decoding fails.
     */
    private void getImage(String imageurl) throws IOException {
        try {
            ContentConnection connection1 = (ContentConnection) Connector.open(imageurl);
            DataInputStream iStrm = connection1.openDataInputStream();
            try {
                ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                int ch;
                while ((ch = iStrm.read()) != -1) {
                    bStrm.write(ch);
                }
                byte[] imageData = bStrm.toByteArray();
                bStrm.close();
                image = Image.createImage(imageData, 0, imageData.length);
            } finally {
                if (iStrm != null) {
                    iStrm.close();
                }
                if (connection1 != null) {
                    connection1.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Rethrown so writeResponse abandons the ad and flags nextScreen.
            throw ex;
        }
    }//end of method getImage()

    /**
     * Record store exceptions are only printed, so when one occurs no request is sent and neither
     * the state nor nextScreen changes.
     */
    private void Createurl() {
        try {
            String lastid = "";
            //check if number of records=0,then assig 101 else get from rec store
            if (recordStore.getNumRecords() == 0) {
                // "101" is sent when no ad id has been stored yet.
                lastid = "101";
            } else {
                byte[] b = recordStore.getRecord(1);
                lastid = new String(b, 0, b.length);
            }
            //Create complete URl
            CreateConnection(url + "&appid=" + myappid + "&lastid=" + lastid);
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public void keyPressed(int keyCode) {
        boolean querty = false, keyChanged = false;
        int gameAction = getGameAction(keyCode);
        // Applies only when none of the number keys map to a game action; then certain raw game
        // action values are remapped to key constants.
        if (getGameAction(Canvas.KEY_NUM0) == 0 && getGameAction(Canvas.KEY_NUM1) == 0 && getGameAction(Canvas.KEY_NUM2) == 0 && getGameAction(Canvas.KEY_NUM3) == 0 && getGameAction(Canvas.KEY_NUM4) == 0 && getGameAction(Canvas.KEY_NUM5) == 0 && getGameAction(Canvas.KEY_NUM6) == 0 && getGameAction(Canvas.KEY_NUM7) == 0 && getGameAction(Canvas.KEY_NUM8) == 0 && getGameAction(Canvas.KEY_NUM9) == 0) {
            querty = true;
            // keyChanged makes the first match win, so each key is remapped at most once.
            if (gameAction == 106 && querty == true) {
                gameAction = Canvas.KEY_POUND;
                keyChanged = true;
            }
            if (gameAction == 117 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_STAR;
                keyChanged = true;
            }
            if (gameAction == 109 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM0;
                keyChanged = true;
            }
            if (gameAction == 114 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM1;
                keyChanged = true;
            }
            if (gameAction == 116 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM2;
                keyChanged = true;
            }
            if (gameAction == 121 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM3;
                keyChanged = true;
            }
            if (gameAction == 102 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM4;
                keyChanged = true;
            }
            if (gameAction == 103 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM5;
                keyChanged = true;
            }
            if (gameAction == 104 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM6;
                keyChanged = true;
            }
            if (gameAction == 118 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM7;
                keyChanged = true;
            }
            if (gameAction == 98 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM8;
                keyChanged = true;
            }
            if (gameAction == 110 && querty == true && keyChanged != true) {
                gameAction = Canvas.KEY_NUM9;
                keyChanged = true;
            }

        }
        switch (currentState) {
            case STATE_AD:
                // Compared against the raw keyCode, not the remapped game action.
                if (keyCode == KeyEvent.getLeftSoftkeyCode(this)) {
                    url = gameurl;
                    try {
                        mid.platformRequest(url);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }

                } if (gameAction == Canvas.DOWN && font.scroll == true) {
                    // The remapped gameAction is tested only against UP and DOWN here, mirroring
                    // the arrow taps in pointerPressed.
                    if (count <= font.lastline) {
                        count++;
                        scrollOffset = scrollOffset - 20;
                    }
                } if (gameAction == Canvas.UP && font.scroll == true) {
                    if (count > 0) {
                        count--;
                        scrollOffset = scrollOffset + 20;
                    }
                }
                break;
        }
        // Checked after the switch but still limited to STATE_AD, so the right soft key does
        // nothing while loading.
        if (currentState == STATE_AD && keyCode == KeyEvent.getRightSoftkeyCode(this)) {
            showGame();
        }
    }
}
