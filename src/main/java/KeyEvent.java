import javax.microedition.lcdui.Canvas;

/** Soft key codes of the handset a canvas runs on. */
public class KeyEvent {

    // Left and right soft key codes: most handsets, Motorola, Siemens
    private static final int[] LEFT = {-6, -21, -1};
    private static final int[] RIGHT = {-7, -22, -4};

    public static int getLeftSoftkeyCode(Canvas canvas) {
        return softkey(canvas, LEFT);
    }

    public static int getRightSoftkeyCode(Canvas canvas) {
        return softkey(canvas, RIGHT);
    }

    /** The first code the handset names a soft key, else the most common one. */
    private static int softkey(Canvas canvas, int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            try {
                if (canvas.getKeyName(codes[i]).toUpperCase().indexOf("SOFT") >= 0) {
                    return codes[i];
                }
            } catch (IllegalArgumentException ex) {
                // not a key of this handset
            }
        }
        return codes[0];
    }
}
