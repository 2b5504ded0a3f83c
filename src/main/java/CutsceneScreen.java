import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro (0) and ending (1) cutscenes: a timed sequence of frames drawn on a backdrop, each
 * cutscene from its own three resources in group 3 (backdrop image, frame sprites, the animation
 * that times them). It ends after its last frame, or at once on the left soft key (skip).
 */
public final class CutsceneScreen {
    /** Animation slot 93, the one GameScreen leaves free. */
    private static final int SLOT = 93;

    private final GameScreen game;
    private Image backdrop;
    private Sprite[] frames;
    private boolean finished;

    public CutsceneScreen(GameScreen game) {
        this.game = game;
    }

    public void start(int which) {
        int id = 3072 + which * 3;
        backdrop = ResourceLoader.loadImage(id);
        frames = ResourceLoader.loadSprites(id + 1);
        game.loadAnimationSet(id + 2);
        game.startAnimation(SLOT, id + 2, 0);
    }

    public void update(int delta) {
        if (game.isLeftSoftKey() || !game.updateAnimation(SLOT, delta)) {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        g.drawImage(backdrop, ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.VCENTER);
        game.drawAnimation(g, frames, SLOT, ScreenSize.centerX, ScreenSize.centerY, 0);
    }

    public void dispose() {
        TrigMath.clearSprites(frames);
        frames = null;
        backdrop = null;
    }
}
