/** Integer maths for the game's distances. */
public class MathTwistLib {

    /** The integer square root: the largest r with r * r <= n (0 for n <= 0). */
    public static int sqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
