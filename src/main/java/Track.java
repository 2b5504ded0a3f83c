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
 * <li>the contents: a count of entries, then per entry its kind, a count of numbers and the numbers
 * (pixels); entries of other kinds are skipped:
 * <ol>
 * <li>a captive (Joint): a loose blob hanging from the point x, y on a rope of the given length;</li>
 * <li>fruit (ItemSystem) at x, y;</li>
 * <li>bonus fruit at x, y;</li>
 * <li>a secret, a friend (Ball) standing on the floor at x, y; at most three a level;</li>
 * <li>a hint (Hint) at x, y, and its type;</li>
 * <li>a leaf (Outline), its stalk at x, y, arching up to 15 px above it from x - 59 to x + 57;</li>
 * <li>a path object: a loose blob moving along the points x, y, ... (at least two, back to the first
 * after the last) at a speed (px/s), waiting a pause (ms) at each;</li>
 * <li>an obstacle (ObstacleSystem) at x, y crawling at a speed (px/s, its sign the way it first
 * goes), 1 if it is thorny, and how far it goes either way (px).</li>
 * </ol>
 * The item total is the count of fruit and bonus fruit. Captives and path objects come into play
 * once their place is in view. Every level holds captives, fruit and one to three secrets. Level 1,
 * the tutorial, holds one of each kind (its monster a pushing one) and nine hints; level 2 holds the
 * hint that monsters push, level 4 those that hits hurt and that merged is stronger. Bonus fruit:
 * levels 1, 3, 5, 7, 10, 12, 15, 18, 20. Leaves: 1, 3, 5, 6, 7, 10, 11, 12, 15, 17, 19, 20. Path
 * objects: 1, 3, 6, 8, 11, 13, 16, 18. Pushing monsters: 1, 2, 5, 7, 9, 11, 12, 14, 16, 17, 19;
 * thorny ones: 4, 6, 8, 10, 12 to 20.</li>
 * </ul>
 * loadNext reads it in 25 steps: the header, the ground spread over 23 steps, the contents.
 * <p>
 * The contents are drawn in these layers: hint markers with the exit (back layer); leaves, the
 * friends and the captives' ropes (mid layer); items and the stops of the paths (queued); obstacles
 * (front layer); the sparkle of a friend found (overlays).
 */
public final class Track {
    /** The part of the level beyond the screen that still counts as in view, in pixels. */
    private static final int VIEW_MARGIN = 200;
    private static final int[] GROUND_COLOURS = {0x5A8A3A, 0x4A6A9A, 0xA07840, 0x6A4A8A, 0x9A4A4A};
    private static final int[] LEAF_COLOURS = {0x3AB040, 0x40A070, 0x80B030, 0x50A050, 0x70A040};
    private static final int CAPTIVE = 1, FRUIT = 2, BONUS = 3, SECRET = 4, HINT = 5, LEAF = 6, PATH = 7;
    private static final int OBSTACLE = 8;
    /** How near the lead must come to a hint's place (or pass it), in pixels across. */
    private static final int HINT_REACH = 60;
    /** Where the last point that project was given shows on the screen. */
    static int projectedX, projectedY;

    int cols = 2, rows = 2, minCol, maxCol, minRow, maxRow, originX, originY, startX, startY, itemCount;
    private final int trackId;
    private final GameCallbacks game;
    private final Vector objects;
    private final int theme;
    private byte[] source;
    private int sourcePos, step, shapesLeft, exitX, exitY, cameraX, cameraY, time;
    private final Vector shapes = new Vector();
    /** Captives and path objects not yet in play: their kind, then their numbers. */
    private final Vector pending = new Vector();
    private final Vector secrets = new Vector();
    private final Vector hints = new Vector();
    /** Each leaf, followed by its stalk's place. */
    private final Vector leaves = new Vector();
    private final Vector joints = new Vector();
    private final Vector paths = new Vector();

    public Track(GameCallbacks game, int trackId, Vector objects, int theme) {
        this.game = game;
        this.trackId = trackId;
        this.objects = objects;
        this.theme = theme;
        this.source = ResourceLoader.loadResource(trackId);
        GroundSystem.clear();
        ItemSystem.clear();
        ObstacleSystem.clear();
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
                int[] v = new int[SaveData.readShort() + 1];
                v[0] = kind;
                for (int i = 1; i < v.length; ++i) {
                    v[i] = SaveData.readShort();
                }
                add(v);
            }
            source = null;
        }
        sourcePos = SaveData.position;
        SaveData.data = null;
        ++step;
    }

    /** Takes one entry of the contents: its kind, then its numbers. */
    private void add(int[] v) {
        switch (v[0]) {
            case CAPTIVE:
            case PATH:
                pending.addElement(v);
                break;
            case FRUIT:
            case BONUS:
                ItemSystem.add(v[1], v[2], v[0] == BONUS ? 1 : 0);
                break;
            case SECRET:
                if (secrets.size() < 3) {
                    secrets.addElement(new Ball(v[1], v[2]));
                }
                break;
            case HINT:
                hints.addElement(new Hint(v[1], v[2], v[3]));
                break;
            case LEAF:
                Outline leaf = new Outline(v[1], v[2], LEAF_COLOURS[theme]);
                leaves.addElement(leaf);
                leaves.addElement(new int[] {v[1], v[2]});
                GroundSystem.addShape(leaf.getPolyData());
                break;
            case OBSTACLE:
                ObstacleSystem.add(v[1], v[2], v[3], v[4], v[5]);
                break;
            default:
                break;
        }
    }

    /** Brings a captive or a path object into play. */
    private void spawn(int[] v) {
        if (v[0] == CAPTIVE) {
            GameObject captive = game.spawnObject(v[1] << 12, v[2] + v[3] << 12, 40960);
            captive.type = GameObject.TYPE_LOOSE;
            captive.sticky = true;
            game.attachJoint(captive, new Joint(captive, v[1], v[2], v[3]));
        } else {
            int[] points = new int[v.length - 3];
            System.arraycopy(v, 1, points, 0, points.length);
            paths.addElement(game.spawnPathObject(v[1] << 12, v[2] << 12, 40960, GameObject.TYPE_LOOSE,
                    points, v[v.length - 2], v[v.length - 1]));
        }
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

    /**
     * Brings into play the captives and path objects whose place has come into view; moves the
     * obstacles, the friends and the animations of the contents (slot 7 the items, 8..10 the friends'
     * sparkles).
     */
    public void update(int delta) {
        time += delta;
        for (int i = pending.size() - 1; i >= 0; --i) {
            int[] v = (int[]) pending.elementAt(i);
            if (Math.abs(v[1] - cameraX) < VIEW_MARGIN && Math.abs(v[2] - cameraY) < VIEW_MARGIN) {
                pending.removeElementAt(i);
                spawn(v);
            }
        }
        ObstacleSystem.move(game, this, delta);
        SaveData screen = GameScreen.getInstance();
        for (int slot = 7; slot <= 10; ++slot) {
            screen.updateAnimation(slot, delta);
        }
        for (int i = 0; i < secrets.size(); ++i) {
            ((Ball) secrets.elementAt(i)).update(delta);
        }
    }

    /** The cell (row * cols + col) that holds the point. */
    int tile(int x, int y) {
        return (y - originY) / 240 * cols + (x - originX) / 240;
    }

    /** Sets projectedX, projectedY to where the point (pixels) shows from the camera cx, cy turned by rot. */
    static void project(int x, int y, int cx, int cy, int rot) {
        int sin = TrigMath.sin(rot);
        int cos = TrigMath.cos(rot);
        projectedX = ((x - cx) * cos - (y - cy) * sin + 2048 >> 12) + ScreenSize.centerX;
        projectedY = ((x - cx) * sin + (y - cy) * cos + 2048 >> 12) + ScreenSize.centerY;
    }

    /**
     * What falls out of the bottom of the level starts dying. After the objects have moved: items
     * are picked up, obstacles push and hit, captives touched are freed, friends touched are found,
     * and the first hint that the lead has come near or passed is shown.
     */
    public void updateObjects() {
        int bottom = originY + rows * 240 + 60 << 12;
        for (int i = 0; i < objects.size(); ++i) {
            GameObject obj = (GameObject) objects.elementAt(i);
            if (obj.y > bottom && !obj.isRemoved()) {
                obj.setState(4);
            }
        }
        ItemSystem.collect(game, time);
        ObstacleSystem.touch(game, time);
        for (int i = joints.size() - 1; i >= 0; --i) {
            if (((Joint) joints.elementAt(i)).update()) {
                joints.removeElementAt(i);
            }
        }
        for (int i = 0; i < secrets.size(); ++i) {
            Ball friend = (Ball) secrets.elementAt(i);
            int[] circle = friend.getCircle();
            for (int j = 0; j < objects.size() && friend.getState() == 0; ++j) {
                GameObject o = (GameObject) objects.elementAt(j);
                if (o.type == GameObject.TYPE_PLAYER && !o.isRemoved()
                        && TrigMath.hypot((o.x >> 12) - circle[0], (o.y >> 12) - circle[1]) < (o.radius >> 12) + circle[2] + 4) {
                    friend.setState(1);
                    game.onSecretFound();
                    GameScreen.getInstance().startAnimation(8 + i, 2048, 1);
                }
            }
        }
        if (objects.size() == 0) {
            return;
        }
        GameObject lead = (GameObject) objects.elementAt(0);
        for (int i = 0; i < hints.size(); ++i) {
            Hint hint = (Hint) hints.elementAt(i);
            if (hint.dismissed) {
                hints.removeElementAt(i--);
            } else if ((lead.x >> 12) > hint.x - HINT_REACH) {
                game.showHint(hint);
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

    public void addJoint(Joint joint) {
        joints.addElement(joint);
    }

    public void dispose() {
        for (int i = 0; i < secrets.size(); ++i) {
            ((Ball) secrets.elementAt(i)).release();
        }
        for (int i = 0; i < leaves.size(); i += 2) {
            ((Outline) leaves.elementAt(i)).release();
        }
        shapes.removeAllElements();
        pending.removeAllElements();
        secrets.removeAllElements();
        hints.removeAllElements();
        leaves.removeAllElements();
        joints.removeAllElements();
        paths.removeAllElements();
        GroundSystem.clear();
        ItemSystem.clear();
        ObstacleSystem.clear();
    }

    /** The levels hold no far scenery: the backdrop GameScreen tiles is all there is. */
    public void renderBackground(Graphics g, int cx, int cy, int rot, int frame) {
    }

    /** The exit: a post with a waving flag; and, while the tutorial setting is on, the hints' markers. */
    public void renderBackLayer(Graphics g, int cx, int cy, int rot, int frame) {
        for (int i = 0; i < hints.size() && GameScreen.isTutorialOn(); ++i) {
            Hint hint = (Hint) hints.elementAt(i);
            if (game.isRectVisible(hint.x - 10, hint.y - 40, hint.x + 10, hint.y + 10, cx, cy, rot)) {
                project(hint.x, hint.y + 10, cx, cy, rot);
                GameScreen.markerSprites[0].draw(g, projectedX, projectedY, 0);
                GameScreen.markerSprites[1].draw(g, projectedX, projectedY, 0);
            }
        }
        int sin = TrigMath.sin(rot);
        int cos = TrigMath.cos(rot);
        project(exitX, exitY + 12, cx, cy, rot);
        int bx = projectedX;
        int by = projectedY;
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

    /** Leaves on their stalks (stalkSprites), friends waiting or leaping away (behind the ground), ropes. */
    public void renderMidLayer(Graphics g, int cx, int cy, int rot, int frame) {
        for (int i = 0; i < leaves.size(); i += 2) {
            int[] stalk = (int[]) leaves.elementAt(i + 1);
            if (game.isRectVisible(stalk[0] - 60, stalk[1] - 16, stalk[0] + 60, stalk[1] + 30, cx, cy, rot)) {
                project(stalk[0], stalk[1], cx, cy, rot);
                GameScreen.stalkSprites[0].draw(g, projectedX, projectedY, 0);
                ((Outline) leaves.elementAt(i)).draw(g, cx, cy, rot);
            }
        }
        for (int i = 0; i < secrets.size(); ++i) {
            Ball friend = (Ball) secrets.elementAt(i);
            int[] circle = friend.getCircle();
            if (game.isRectVisible(circle[0] - 30, circle[1] - 40, circle[0] + 30, circle[1] + 30, cx, cy, rot)) {
                friend.paintWhenIdle(g, cx, cy, rot);
            }
            friend.paintWhenActive(g, cx, cy, rot);
        }
        for (int i = 0; i < joints.size(); ++i) {
            ((Joint) joints.elementAt(i)).render(g, cx, cy, rot);
        }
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

    public void queueItems(RenderQueue q, int cx, int cy, int rot) {
        ItemSystem.queue(q, game, cx, cy, rot);
    }

    /** The stops of the paths (pathStopSprites) while their objects are in play. */
    public void queueProps(RenderQueue q, int frame, int cx, int cy, int rot) {
        for (int i = 0; i < paths.size(); ++i) {
            GameObject o = (GameObject) paths.elementAt(i);
            for (int p = 0; p < o.path.length && objects.contains(o); p += 2) {
                q.add(GameScreen.pathStopSprites, 7, o.path[p], o.path[p + 1]);
            }
        }
    }

    public void renderFrontLayer(Graphics g, int cx, int cy, int rot) {
        ObstacleSystem.render(g, game, cx, cy, rot, time);
    }

    /** The sparkle (sparkleSprites in slot 8 + its index) where a friend was found, while it leaps away. */
    public void renderOverlays(Graphics g, int cx, int cy, int rot) {
        for (int i = 0; i < secrets.size(); ++i) {
            Ball friend = (Ball) secrets.elementAt(i);
            if (friend.getState() == 1) {
                project(friend.getCircle()[0], friend.getCircle()[1], cx, cy, rot);
                GameScreen.getInstance().drawAnimation(g, GameScreen.sparkleSprites, 8 + i, projectedX, projectedY, 0);
            }
        }
    }

    public void renderForeground(Graphics g, int cx, int cy, int rot) {
    }
}
