import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A level: its ground, start, exit and contents, loaded from the resource at its id, laid on a grid
 * of 240 px cells, and drawn around the camera in the view's rotation.
 * <p>
 * The level format (tools/make_levels.py writes it), big-endian shorts, pixels with y downwards:
 * <ul>
 * <li>the item total (GameScreen reads it alone to seed the next level's record);</li>
 * <li>cols, rows (each at least 2), originX, originY: the grid of 240 px cells and its top left;</li>
 * <li>startX, startY, exitX, exitY;</li>
 * <li>the ground: a count of convex polygons, then per polygon a count of shorts and the shorts in
 * the layout Outline.getPolyData builds (a header 5, min x, max x, min y, max y, then per edge its
 * endpoints, x-min, x-max, y-min, y-max and 5), edges in order round the polygon;</li>
 * <li>the contents: a count of entries, then per entry its kind, a count of numbers and the numbers.
 * Kind 1 is a loose blob at x, y; entries of other kinds are skipped.</li>
 * </ul>
 * loadNext reads it in 25 steps: the header, the ground spread over 23 steps, the contents.
 */
public final class Track {
    /** The part of the level beyond the screen that still counts as in view, in pixels. */
    private static final int VIEW_MARGIN = 200;
    private static final int[] GROUND_COLOURS = {0x5A8A3A, 0x4A6A9A, 0xA07840, 0x6A4A8A, 0x9A4A4A};

    int cols = 2, rows = 2, minCol, maxCol, minRow, maxRow, originX, originY, startX, startY, itemCount;
    private final int trackId;
    private final GameScreen game;
    private final Vector objects;
    private final int theme;
    private byte[] source;
    private int sourcePos, step, shapesLeft, exitX, exitY, cameraX, cameraY, time;
    private final Vector shapes = new Vector();
    /**
     * Loose blobs not yet in play, as x, y pairs; each comes into play, sticky, once its place is in
     * view.
     */
    private final Vector pending = new Vector();

    public Track(GameScreen game, int trackId, Vector objects, int theme) {
        this.game = game;
        this.trackId = trackId;
        this.objects = objects;
        this.theme = theme;
        this.source = ResourceLoader.loadResource(trackId);
        GroundSystem.clear();
    }

    public int getTrackId() {
        return trackId;
    }

    /** One of the 25 load steps. */
    public void loadNext() {
        SaveData.data = source;
        SaveData.position = sourcePos;
        if (step == 0) {
            itemCount = SaveData.readShort();
            cols = SaveData.readShort();
            rows = SaveData.readShort();
            originX = SaveData.readShort();
            originY = SaveData.readShort();
            startX = SaveData.readShort() << 12;
            startY = SaveData.readShort() << 12;
            exitX = SaveData.readShort();
            exitY = SaveData.readShort();
            shapesLeft = SaveData.readShort();
        } else if (step < 24) {
            for (int n = (shapesLeft + 23 - step) / (24 - step); n > 0; --n, --shapesLeft) {
                short[] poly = new short[SaveData.readShort()];
                for (int i = 0; i < poly.length; ++i) {
                    poly[i] = SaveData.readShort();
                }
                shapes.addElement(poly);
                GroundSystem.addShape(poly);
            }
        } else if (step == 24) {
            for (int n = SaveData.readShort(); n > 0; --n) {
                int kind = SaveData.readShort();
                int count = SaveData.readShort();
                if (kind == 1) {
                    pending.addElement(new int[] {SaveData.readShort(), SaveData.readShort()});
                } else {
                    SaveData.position += count << 1;
                }
            }
            source = null;
        }
        sourcePos = SaveData.position;
        SaveData.data = null;
        ++step;
    }

    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /** The cells within VIEW_MARGIN of the camera, whatever the view's rotation. */
    public void updateVisibleArea(int frame) {
        minCol = cell(cameraX - VIEW_MARGIN - originX, cols);
        maxCol = cell(cameraX + VIEW_MARGIN - originX, cols);
        minRow = cell(cameraY - VIEW_MARGIN - originY, rows);
        maxRow = cell(cameraY + VIEW_MARGIN - originY, rows);
    }

    private static int cell(int offset, int count) {
        return offset < 0 ? 0 : Math.min(offset / 240, count - 1);
    }

    /** Brings into play the loose blobs whose place has come into view. */
    public void update(int delta) {
        time += delta;
        for (int i = pending.size() - 1; i >= 0; --i) {
            int[] blob = (int[]) pending.elementAt(i);
            if (Math.abs(blob[0] - cameraX) < VIEW_MARGIN && Math.abs(blob[1] - cameraY) < VIEW_MARGIN) {
                GameObject loose = game.spawnObject(blob[0] << 12, blob[1] << 12, 40960);
                loose.type = GameObject.TYPE_LOOSE;
                loose.sticky = true;
                pending.removeElementAt(i);
            }
        }
    }

    /** What falls out of the bottom of the level starts dying. */
    public void updateObjects() {
        int bottom = originY + rows * 240 + 60 << 12;
        for (int i = 0; i < objects.size(); ++i) {
            GameObject obj = (GameObject) objects.elementAt(i);
            if (obj.y > bottom && !obj.isRemoved()) {
                obj.setState(4);
            }
        }
    }

    /** The lead touching the exit wins the level. */
    public void checkGoals() {
        GameObject lead = (GameObject) objects.elementAt(0);
        if (!lead.isRemoved() && TrigMath.hypot((lead.x >> 12) - exitX, (lead.y >> 12) - exitY) < (lead.radius >> 12) + 12) {
            game.endLevel(true);
        }
    }

    public int getExitX() {
        return exitX;
    }

    public int getExitY() {
        return exitY;
    }

    /** Whether the point (pixels) is inside the ground. */
    public boolean isBlocked(int x, int y) {
        return GroundSystem.isInside(x, y);
    }

    /** Whether the cell (row * cols + col) holds ground. */
    public boolean isBlockedTile(int tile) {
        int left = originX + tile % cols * 240;
        int top = originY + tile / cols * 240;
        for (int i = 0; i < shapes.size(); ++i) {
            short[] poly = (short[]) shapes.elementAt(i);
            if (poly[1] < left + 240 && poly[2] > left && poly[3] < top + 240 && poly[4] > top) {
                return true;
            }
        }
        return false;
    }

    /** Joints come with the level contents. */
    public void addJoint(Joint joint) {
    }

    public void dispose() {
        shapes.removeAllElements();
        pending.removeAllElements();
        GroundSystem.clear();
    }

    /** The levels hold no far scenery: the backdrop GameScreen tiles is all there is. */
    public void renderBackground(Graphics g, int cx, int cy, int rot, int frame) {
    }

    /** The exit: a post with a waving flag. */
    public void renderBackLayer(Graphics g, int cx, int cy, int rot, int frame) {
        int sin = TrigMath.sin(rot);
        int cos = TrigMath.cos(rot);
        int dx = exitX - cx;
        int dy = exitY + 12 - cy;
        int bx = (dx * cos - dy * sin + 2048 >> 12) + ScreenSize.centerX;
        int by = (dx * sin + dy * cos + 2048 >> 12) + ScreenSize.centerY;
        // the post is 40 px up from the floor; the flag's tip swings with time
        int tx = bx + (40 * sin >> 12);
        int ty = by - (40 * cos >> 12);
        int wave = TrigMath.sin(time >> 2) * 4 >> 12;
        g.setColor(0x604020);
        SaveData.fillShape(g, bx - 2, by, bx + 2, by, tx + 2, ty);
        SaveData.fillShape(g, bx - 2, by, tx - 2, ty, tx + 2, ty);
        g.setColor(0xFF3030);
        int fx = tx + (22 * cos - (8 + wave) * sin >> 12);
        int fy = ty + (22 * sin + (8 + wave) * cos >> 12);
        SaveData.fillShape(g, tx, ty, fx, fy, tx - (16 * sin >> 12), ty + (16 * cos >> 12));
    }

    public void renderMidLayer(Graphics g, int cx, int cy, int rot, int frame) {
    }

    public void renderDecals(Graphics g, int cx, int cy, int rot) {
    }

    /** The ground within reach of the screen. */
    public void queueTiles(RenderQueue q, int frame, int cx, int cy, int rot) {
        for (int i = 0; i < shapes.size(); ++i) {
            short[] poly = (short[]) shapes.elementAt(i);
            if (poly[1] < cx + VIEW_MARGIN && poly[2] > cx - VIEW_MARGIN && poly[3] < cy + VIEW_MARGIN && poly[4] > cy - VIEW_MARGIN) {
                q.add(poly, GROUND_COLOURS[theme]);
            }
        }
    }

    /** Items come with the level contents. */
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
