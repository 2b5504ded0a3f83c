/**
 * Screen metrics, written by GameScreen.updateScreenSize whenever the canvas size changes.
 */
public final class ScreenSize {
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static int softKeyWidth;
    public static int softKeyY;
    public static int rightSoftKeyX;
}
