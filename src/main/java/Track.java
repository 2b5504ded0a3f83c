import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Track {
    int cols = 2, rows = 2, minCol, maxCol, minRow, maxRow, originX, originY, startX, startY, itemCount;
    private final int trackId;

    public Track(GameScreen game, int trackId, Vector objects, int theme) {
        this.trackId = trackId;
    }

    public int getTrackId() {
        return trackId;
    }

    public void loadNext() {
    }

    public void setCamera(int x, int y) {
    }

    public void updateVisibleArea(int frame) {
    }

    public void update(int delta) {
    }

    public void updateObjects() {
    }

    public void checkGoals() {
    }

    public int getExitX() {
        return 0;
    }

    public int getExitY() {
        return 0;
    }

    public boolean isBlocked(int x, int y) {
        return false;
    }

    public boolean isBlockedTile(int tile) {
        return false;
    }

    public void addJoint(Joint joint) {
    }

    public void dispose() {
    }

    public void renderBackground(Graphics g, int cx, int cy, int rot, int frame) {
    }

    public void renderBackLayer(Graphics g, int cx, int cy, int rot, int frame) {
    }

    public void renderMidLayer(Graphics g, int cx, int cy, int rot, int frame) {
    }

    public void renderDecals(Graphics g, int cx, int cy, int rot) {
    }

    public void queueTiles(RenderQueue q, int frame, int cx, int cy, int rot) {
    }

    public void queueItems(RenderQueue q, int cx, int cy, int rot) {
    }

    public void queueProps(RenderQueue q, int frame, int cx, int cy, int rot) {
    }

    public void renderFrontLayer(Graphics g, int cx, int cy, int rot) {
    }

    public void renderOverlays(Graphics g, int cx, int cy, int rot) {
    }

    public void renderForeground(Graphics g, int cx, int cy, int rot) {
    }
}
