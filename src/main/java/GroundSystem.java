import java.util.Vector;

public final class GroundSystem {
    static GameScreen screen;
    static Vector objects;

    public static void bindScreen(GameScreen game) {
        screen = game;
    }

    public static void bindList(Vector list) {
        objects = list;
    }
}
