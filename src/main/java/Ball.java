/*
 * Animates and draws a shape made of filled triangles and discs. Static templates hold the rest
 * pose; the constructor copies them into per-instance working arrays, and rotateParts rewrites one
 * limb of those copies from the template around a joint. update drives the state: in state 0 it
 * swings one limb with a sine of elapsed time, and in state 1 it moves the shape along a parabolic
 * arc while swinging four limbs, switching to state 2 once 1000 has accumulated. drawShape rotates
 * everything about the camera into screen space, and each paint method draws only in one state.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball implements Entity {
    private int[] faceDiscs;
    /**
     * 0 while idle, 1 during the arc, 2 afterwards; set from outside through setState, and update
     * moves 1 to 2.
     */
    private int state;
    private int posX;
    /**
     * Time accumulated in state 1; reaching 1000 ends the arc. setState does not reset it.
     */
    private int stateTick;
    private int[] bodyTriangles;
    /**
     * Total of every delta passed to update, in any state; drives the idle sway.
     */
    private int tick;
    private int[] circle;
    /**
     * Template coordinates are relative to the shape's top-left corner and are never written after
     * the static initializer, so rotateParts can always rebuild a limb from them.
     */
    private static final int[] bodyTrianglesTemplate;
    private static final int[] bodyDiscsTemplate;
    private static final int[] faceTrianglesTemplate;
    private static final int[] faceDiscsTemplate;
    private int swayX;
    private int posY;
    private int swayY;
    private int[] faceTriangles;
    private int[] bodyDiscs;
    /**
     * Origin of the arc in state 1, captured by setState.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Drops the working arrays; update and drawShape dereference them, so this must only be called
     * once the ball is no longer updated or drawn.
     */
    public final void release() {
        this.faceTriangles = null;
        this.faceDiscs = null;
        this.bodyTriangles = null;
        this.bodyDiscs = null;
        this.circle = null;
    }

    static {
        // triangles as x1, y1, x2, y2, x3, y3
        bodyTrianglesTemplate = new int[] {
            2, 10, 2, 14, 20, 12, 2, 14, 22, 14, 22, 10, 46, 10, 46, 14, 28, 12, 26, 10, 46, 14, 26, 14,
            32, 40, 26, 40, 24, 24, 32, 36, 28, 38, 28, 33, 33, 22, 30, 37, 22, 22, 16, 40, 22, 40, 24, 24,
            16, 36, 20, 38, 20, 33, 15, 22, 18, 37, 26, 22
        };

        // Same six-int triangle layout; negative y values reach above the top edge used by
        // drawShape.
        faceTrianglesTemplate = new int[] {
            15, 22, 17, 6, 24, 14, 33, 22, 31, 6, 24, 14, 22, 1, 22, -14, 25, 1, 25, 1, 26, -14, 26, 1,
            22, 1, 24, 1, 19, -11, 24, 1, 26, 1, 29, -11
        };

        // discs as centre x, centre y, diameter
        bodyDiscsTemplate = new int[] {
            2, 12, 4,
            5, 10, 2,
            43, 10, 2,
            46, 12, 4,
            16, 38, 4,
            32, 38, 4
        };

        // The first two discs are drawn in the body colour and the last three in white (see
        // drawShape).
        faceDiscsTemplate = new int[] {
            24, 7, 14,
            24, 21, 18,
            22, 6, 3,
            26, 6, 3,
            24, 10, 3
        };
    }

    /**
     * Shifts y three units down, copies the templates so each instance can bend its own limbs, and
     * pre-rotates part 1 by 40 so it starts away from the rest pose.
     */
    public Ball(final int posX, final int posY) {
        this.state = 0;
        this.circle = new int[3];
        this.posX = posX;
        this.posY = posY + 3;
        this.circle[0] = this.posX;
        // Centre 24 above the shifted y, with 10 as third value; derived once from the constructor
        // position.
        this.circle[1] = this.posY - 24;
        this.circle[2] = 10;
        this.faceTriangles = new int[faceTrianglesTemplate.length];
        this.faceDiscs = new int[faceDiscsTemplate.length];
        this.bodyTriangles = new int[bodyTrianglesTemplate.length];
        this.bodyDiscs = new int[bodyDiscsTemplate.length];
        System.arraycopy(faceTrianglesTemplate, 0, this.faceTriangles, 0, faceTrianglesTemplate.length);
        System.arraycopy(faceDiscsTemplate, 0, this.faceDiscs, 0, faceDiscsTemplate.length);
        System.arraycopy(bodyTrianglesTemplate, 0, this.bodyTriangles, 0, bodyTrianglesTemplate.length);
        System.arraycopy(bodyDiscsTemplate, 0, this.bodyDiscs, 0, bodyDiscsTemplate.length);
        this.rotateParts(40, 1);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public final int[] getCircle() {
        return this.circle;
    }

    @Override
    public final void paintWhenIdle(final Graphics graphics, final int cameraX, final int cameraY, final int angle) {
        // Draws only in state 0, while paintWhenActive draws only in state 1.
        if (this.state != 0) {
            return;
        }
        this.drawShape(graphics, cameraX, cameraY, angle);
    }

    // rotates every part by angle around the camera point, in 12-bit fixed point
    private void drawShape(final Graphics graphics, final int cameraX, final int cameraY, final int angle) {
        // Top-left of the template frame is 18 left of posX and 44 above posY, so template point
        // (18,44) lands exactly on (posX,posY).
        final int left = this.posX - 18;
        final int top = this.posY - 48 + 4;
        final int dx = left - cameraX;
        final int dy = top - cameraY;
        final int sin = TrigMath.sin(angle);
        final int cos = TrigMath.cos(angle);
        // Adding 2048 before the 12-bit shift rounds to nearest: if cos is 4096 and sin 0, dx 10
        // gives (40960+2048)>>12 = 10, then centerX is added.
        final int originX = (dx * cos - dy * sin + 2048 >> 12) + ScreenSize.centerX;
        final int originY = (dx * sin + dy * cos + 2048 >> 12) + ScreenSize.centerY;
        graphics.setColor(2766666);
        for (int i = 0; i < this.faceTriangles.length; i += 6) {
            // Each vertex is rotated by the same angle around the corner and offset by the rotated
            // corner, so the whole shape turns rigidly about the camera point.
            SaveData.fillShape(graphics, (this.faceTriangles[i] * cos - this.faceTriangles[i + 1] * sin + 2048 >> 12) + originX, (this.faceTriangles[i] * sin + this.faceTriangles[i + 1] * cos + 2048 >> 12) + originY, (this.faceTriangles[i + 2] * cos - this.faceTriangles[i + 3] * sin + 2048 >> 12) + originX, (this.faceTriangles[i + 2] * sin + this.faceTriangles[i + 3] * cos + 2048 >> 12) + originY, (this.faceTriangles[i + 4] * cos - this.faceTriangles[i + 5] * sin + 2048 >> 12) + originX, (this.faceTriangles[i + 4] * sin + this.faceTriangles[i + 5] * cos + 2048 >> 12) + originY);
        }
        for (int j = 0; j < this.bodyTriangles.length; j += 6) {
            SaveData.fillShape(graphics, (this.bodyTriangles[j] * cos - this.bodyTriangles[j + 1] * sin + 2048 >> 12) + originX, (this.bodyTriangles[j] * sin + this.bodyTriangles[j + 1] * cos + 2048 >> 12) + originY, (this.bodyTriangles[j + 2] * cos - this.bodyTriangles[j + 3] * sin + 2048 >> 12) + originX, (this.bodyTriangles[j + 2] * sin + this.bodyTriangles[j + 3] * cos + 2048 >> 12) + originY, (this.bodyTriangles[j + 4] * cos - this.bodyTriangles[j + 5] * sin + 2048 >> 12) + originX, (this.bodyTriangles[j + 4] * sin + this.bodyTriangles[j + 5] * cos + 2048 >> 12) + originY);
        }
        for (int k = 0; k < this.faceDiscs.length; k += 3) {
            // From index 6 on, the third face disc onward, the colour becomes white; the first two
            // keep the body colour set above.
            if (k >= 6) {
                graphics.setColor(16777215);
            }
            final int discX = (this.faceDiscs[k] * cos - this.faceDiscs[k + 1] * sin + 2048 >> 12) + originX;
            final int discY = (this.faceDiscs[k] * sin + this.faceDiscs[k + 1] * cos + 2048 >> 12) + originY;
            // fillArc takes a bounding box, so the rotated centre is moved back by half the
            // diameter, e.g. 7 for diameter 14; only the centre is rotated since a disc looks the
            // same at any angle.
            graphics.fillArc(discX - (this.faceDiscs[k + 2] >> 1), discY - (this.faceDiscs[k + 2] >> 1), this.faceDiscs[k + 2], this.faceDiscs[k + 2], 0, 360);
        }
        // Restores the body colour after the white face discs.
        graphics.setColor(2766666);
        for (int l = 0; l < this.bodyDiscs.length; l += 3) {
            final int discX = (this.bodyDiscs[l] * cos - this.bodyDiscs[l + 1] * sin + 2048 >> 12) + originX;
            final int discY = (this.bodyDiscs[l] * sin + this.bodyDiscs[l + 1] * cos + 2048 >> 12) + originY;
            graphics.fillArc(discX - (this.bodyDiscs[l + 2] >> 1), discY - (this.bodyDiscs[l + 2] >> 1), this.bodyDiscs[l + 2], this.bodyDiscs[l + 2], 0, 360);
        }
    }

    public final void update(final int delta) {
        this.tick += delta;
        if (this.state == 0) {
            // Sway stays within about ±30 as tick grows; tick>>3 slows the phase eightfold.
            this.swayX = 30 * TrigMath.sinRaw(this.tick >> 3) >> 12;
            this.anchorX = this.posX;
            this.anchorY = this.posY;
            // Only part 2 swings while idle; part 1 keeps the constructor's 40 and parts 3 and 4
            // stay at the template.
            this.rotateParts(-this.swayX, 2);
            return;
        }
        if (this.state != 1) {
            return;
        }
        this.stateTick += delta;
        if (this.stateTick < 1000) {
            // Moves 5 per whole 16 of delta: a delta of 32 moves 10, and any delta below 16 moves
            // nothing.
            this.posX += (delta >> 4) * 5;
            final int step = this.posX - this.anchorX >> 3;
            // Parabola over distance travelled in units of 8: step 0 and step 5 give anchorY, step
            // 2 gives anchorY - 6, and past step 5 y grows beyond the anchor.
            this.posY = this.anchorY + step * (step - 5);
            this.swayX = 10 + (10 * TrigMath.sinRaw(this.stateTick / 20) >> 12);
            this.swayY = 10 + (10 * TrigMath.sinRaw(this.stateTick / 20) >> 12);
            // Each pair of parts is turned by the same angle in opposite directions.
            this.rotateParts(this.swayX, 2);
            this.rotateParts(-this.swayX, 1);
            this.rotateParts(this.swayY, 4);
            this.rotateParts(-this.swayY, 3);
            return;
        }
        // After 1000 the ball leaves state 1, and neither paint method draws it in state 2.
        this.state = 2;
    }

    // rotates one limb of the template around its joint into the working copies
    private void rotateParts(final int angle, final int part) {
        // Same 12-bit scale as drawShape; because each call starts from the template, the angle
        // sets an absolute pose and repeated calls do not accumulate.
        final int sin = TrigMath.sinRaw(angle);
        final int cos = TrigMath.cosRaw(angle);
        int pivotX = 0;
        int pivotY = 0;
        int triangleStart = 0;
        int triangleCount = 0;
        int discStart = 0;
        int discCount = 0;
        // Starts are array indices: triangle index 12 is the third triangle, disc index 6 the
        // third disc. A part outside 1 to 4 leaves the counts at zero and changes nothing.
        switch (part) {
            case 1: {
                pivotX = 28;
                pivotY = 12;
                triangleStart = 12;
                triangleCount = 2;
                discStart = 6;
                discCount = 2;
                break;
            }
            case 2: {
                pivotX = 20;
                pivotY = 12;
                triangleStart = 0;
                triangleCount = 2;
                discStart = 0;
                discCount = 2;
                break;
            }
            case 3: {
                pivotX = 22;
                pivotY = 24;
                triangleStart = 24;
                triangleCount = 3;
                discStart = 15;
                discCount = 1;
                break;
            }
            case 4: {
                pivotX = 22;
                pivotY = 24;
                triangleStart = 42;
                triangleCount = 3;
                discStart = 12;
                discCount = 1;
                break;
            }
        }
        // Steps by 2 over every x,y pair of the chosen triangles: translate to the pivot, rotate
        // with rounding, translate back.
        for (int i = triangleStart; i < triangleStart + triangleCount * 6; i += 2) {
            final int rotX = (bodyTrianglesTemplate[i] - pivotX) * cos - (bodyTrianglesTemplate[i + 1] - pivotY) * sin + 2048 >> 12;
            final int rotY = (bodyTrianglesTemplate[i] - pivotX) * sin + (bodyTrianglesTemplate[i + 1] - pivotY) * cos + 2048 >> 12;
            this.bodyTriangles[i] = rotX + pivotX;
            this.bodyTriangles[i + 1] = rotY + pivotY;
        }
        // Disc diameters at j+2 stay as copied from the template.
        for (int j = discStart; j < discStart + discCount * 3; j += 3) {
            final int discRotX = (bodyDiscsTemplate[j] - pivotX) * cos - (bodyDiscsTemplate[j + 1] - pivotY) * sin + 2048 >> 12;
            final int discRotY = (bodyDiscsTemplate[j] - pivotX) * sin + (bodyDiscsTemplate[j + 1] - pivotY) * cos + 2048 >> 12;
            this.bodyDiscs[j] = discRotX + pivotX;
            this.bodyDiscs[j + 1] = discRotY + pivotY;
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
        // Assigns first; entering state 1 records the current position as the arc's origin.
        if ((this.state = state) == 1) {
            this.anchorX = this.posX;
            this.anchorY = this.posY;
        }
    }

    @Override
    public final void paintWhenActive(final Graphics graphics, final int cameraX, final int cameraY, final int angle) {
        if (this.state != 1) {
            return;
        }
        this.drawShape(graphics, cameraX, cameraY, angle);
    }
}
