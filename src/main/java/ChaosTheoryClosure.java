/**
 * Loads the picture at the theory's pictureUrl and rescales bg to 240x400. It copies the pixels
 * into data, fills an equal-sized renderedData with opaque black, and only then switches
 * currentState to STATE_IN_LEVEL. On any exception it prints the trace and leaves the state
 * unchanged.
 */
class ChaosTheoryClosure extends Thread {
    private final ChaosTheory theory;

    ChaosTheoryClosure(ChaosTheory theory) {
        this.theory = theory;
    }

    public void run() {
        try {
            theory.getImage(theory.pictureUrl);
            theory.bg = theory.rescaleImage(theory.bg, 240, 400);
            theory.data = new int[theory.bg.getWidth() * theory.bg.getHeight()];
            theory.bg.getRGB(theory.data, 0, theory.bg.getWidth(), 0, 0, theory.bg.getWidth(), theory.bg.getHeight());

            theory.renderedData = new int[theory.bg.getWidth() * theory.bg.getHeight()];

            for (int i = 0; i < theory.bg.getHeight() * theory.bg.getWidth(); i++) {
                theory.renderedData[i] = 0xff000000;
            }
            theory.currentState = theory.STATE_IN_LEVEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
