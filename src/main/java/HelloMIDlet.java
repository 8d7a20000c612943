import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class HelloMIDlet extends MIDlet {
    private Command exitCommand; // The exit command
    public Display display;     // The display for this MIDlet

    /** Shows the ad screen and starts its thread. */
    public void startApp() {
        // MIDP may call startApp again after pauseApp, which creates another ShowAd and thread
        // each time. If ShowAd's constructor throws, setCurrent is never reached.
        try {
            this.display = Display.getDisplay(this);
            ShowAd ad = new ShowAd(this);
            display.setCurrent(ad);
            Thread tt = new Thread(ad);
            tt.start();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /** Called when the MIDlet is suspended. */
    public void pauseApp() { }

    /** Called when the MIDlet is terminated. */
    public void destroyApp(boolean unconditional) { }
}
