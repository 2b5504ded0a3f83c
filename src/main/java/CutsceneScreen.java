import javax.microedition.lcdui.Graphics;

public final class CutsceneScreen {
    public CutsceneScreen(GameScreen game) {
    }

    public void start(int which) {
    }

    public void update(int delta) {
    }

    public boolean isFinished() {
        return true;
    }

    public void render(Graphics g) {
    }

    public void dispose() {
    }
}
