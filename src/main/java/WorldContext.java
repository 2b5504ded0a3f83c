import java.util.Vector;

/**
 * The running game and its object list, for the level contents; set at level load.
 */
public final class WorldContext {
    public static GameScreen screen;
    public static Vector objects;
}
