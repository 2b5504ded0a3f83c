import javax.microedition.lcdui.Graphics;

public final class Ball implements Entity {
    private int[] faceDiscs;
    private int state;
    private int posX;
    private int stateTick;
    private int[] bodyLines;
    private int tick;
    private int[] info;
    private static final int[] bodyLinesTemplate;
    private static final int[] bodyDotsTemplate;
    private static final int[] faceLinesTemplate;
    private static final int[] faceDotsTemplate;
    private int swayX;
    private int posY;
    private int swayY;
    private int[] faceLines;
    private int[] bodyDots;
    private int anchorX;
    private int anchorY;

    public final void release() {
        this.faceLines = null;
        this.faceDiscs = null;
        this.bodyLines = null;
        this.bodyDots = null;
        this.info = null;
    }

    static {
        int[] ball = new int[] {0, 1, 2, 3, 2, 3, 2, 1, 0};

        // triangles as x1, y1, x2, y2, x3, y3
        bodyLinesTemplate = new int[] {
            2, 10, 2, 14, 20, 12, 2, 14, 22, 14, 22, 10, 46, 10, 46, 14, 28, 12, 26, 10, 46, 14, 26, 14,
            32, 40, 26, 40, 24, 24, 32, 36, 28, 38, 28, 33, 33, 22, 30, 37, 22, 22, 16, 40, 22, 40, 24, 24,
            16, 36, 20, 38, 20, 33, 15, 22, 18, 37, 26, 22
        };

        faceLinesTemplate = new int[] {
            15, 22, 17, 6, 24, 14, 33, 22, 31, 6, 24, 14, 22, 1, 22, -14, 25, 1, 25, 1, 26, -14, 26, 1,
            22, 1, 24, 1, 19, -11, 24, 1, 26, 1, 29, -11
        };

        // discs as centre x, centre y, diameter
        bodyDotsTemplate = new int[] {
            2, 12, 4,
            5, 10, 2,
            43, 10, 2,
            46, 12, 4,
            16, 38, 4,
            32, 38, 4
        };

        faceDotsTemplate = new int[] {
            24, 7, 14,
            24, 21, 18,
            22, 6, 3,
            26, 6, 3,
            24, 10, 3
        };
    }

    public Ball(final int posX, final int posY) {
        this.state = 0;
        this.info = new int[3];
        this.posX = posX;
        this.posY = posY + 3;
        this.info[0] = this.posX;
        this.info[1] = this.posY - 24;
        this.info[2] = 10;
        this.faceLines = new int[faceLinesTemplate.length];
        this.faceDiscs = new int[faceDotsTemplate.length];
        this.bodyLines = new int[bodyLinesTemplate.length];
        this.bodyDots = new int[bodyDotsTemplate.length];
        System.arraycopy(faceLinesTemplate, 0, this.faceLines, 0, faceLinesTemplate.length);
        System.arraycopy(faceDotsTemplate, 0, this.faceDiscs, 0, faceDotsTemplate.length);
        System.arraycopy(bodyLinesTemplate, 0, this.bodyLines, 0, bodyLinesTemplate.length);
        System.arraycopy(bodyDotsTemplate, 0, this.bodyDots, 0, bodyDotsTemplate.length);
        this.rotateParts(40, 1);
    }

    public final int[] getInfo() {
        return this.info;
    }

    @Override
    public final void paintWhenIdle(final Graphics graphics, final int cameraX, final int cameraY, final int angle) {
        if (this.state != 0) {
            return;
        }
        this.drawShape(graphics, cameraX, cameraY, angle);
    }

    // rotates every part by angle around the camera point, in 12-bit fixed point
    private void drawShape(final Graphics graphics, final int cameraX, final int cameraY, final int angle) {
        final int left = this.posX - 18;
        final int top = this.posY - 48 + 4;
        final int dx = left - cameraX;
        final int dy = top - cameraY;
        final int sin = TrigMath.sin(angle);
        final int cos = TrigMath.cos(angle);
        final int originX = (dx * cos - dy * sin + 2048 >> 12) + ScreenSize.centerX;
        final int originY = (dx * sin + dy * cos + 2048 >> 12) + ScreenSize.centerY;
        graphics.setColor(2766666);
        for (int i = 0; i < this.faceLines.length; i += 6) {
            SaveData.fillShape(graphics, (this.faceLines[i] * cos - this.faceLines[i + 1] * sin + 2048 >> 12) + originX, (this.faceLines[i] * sin + this.faceLines[i + 1] * cos + 2048 >> 12) + originY, (this.faceLines[i + 2] * cos - this.faceLines[i + 3] * sin + 2048 >> 12) + originX, (this.faceLines[i + 2] * sin + this.faceLines[i + 3] * cos + 2048 >> 12) + originY, (this.faceLines[i + 4] * cos - this.faceLines[i + 5] * sin + 2048 >> 12) + originX, (this.faceLines[i + 4] * sin + this.faceLines[i + 5] * cos + 2048 >> 12) + originY);
        }
        for (int j = 0; j < this.bodyLines.length; j += 6) {
            SaveData.fillShape(graphics, (this.bodyLines[j] * cos - this.bodyLines[j + 1] * sin + 2048 >> 12) + originX, (this.bodyLines[j] * sin + this.bodyLines[j + 1] * cos + 2048 >> 12) + originY, (this.bodyLines[j + 2] * cos - this.bodyLines[j + 3] * sin + 2048 >> 12) + originX, (this.bodyLines[j + 2] * sin + this.bodyLines[j + 3] * cos + 2048 >> 12) + originY, (this.bodyLines[j + 4] * cos - this.bodyLines[j + 5] * sin + 2048 >> 12) + originX, (this.bodyLines[j + 4] * sin + this.bodyLines[j + 5] * cos + 2048 >> 12) + originY);
        }
        for (int k = 0; k < this.faceDiscs.length; k += 3) {
            if (k >= 6) {
                graphics.setColor(16777215);
            }
            final int discX = (this.faceDiscs[k] * cos - this.faceDiscs[k + 1] * sin + 2048 >> 12) + originX;
            final int discY = (this.faceDiscs[k] * sin + this.faceDiscs[k + 1] * cos + 2048 >> 12) + originY;
            graphics.fillArc(discX - (this.faceDiscs[k + 2] >> 1), discY - (this.faceDiscs[k + 2] >> 1), this.faceDiscs[k + 2], this.faceDiscs[k + 2], 0, 360);
        }
        graphics.setColor(2766666);
        for (int l = 0; l < this.bodyDots.length; l += 3) {
            final int dotX = (this.bodyDots[l] * cos - this.bodyDots[l + 1] * sin + 2048 >> 12) + originX;
            final int dotY = (this.bodyDots[l] * sin + this.bodyDots[l + 1] * cos + 2048 >> 12) + originY;
            graphics.fillArc(dotX - (this.bodyDots[l + 2] >> 1), dotY - (this.bodyDots[l + 2] >> 1), this.bodyDots[l + 2], this.bodyDots[l + 2], 0, 360);
        }
    }

    public final void update(final int delta) {
        this.tick += delta;
        if (this.state == 0) {
            this.swayX = 30 * TrigMath.sinRaw(this.tick >> 3) >> 12;
            this.anchorX = this.posX;
            this.anchorY = this.posY;
            this.rotateParts(-this.swayX, 2);
            return;
        }
        if (this.state != 1) {
            return;
        }
        this.stateTick += delta;
        if (this.stateTick < 1000) {
            this.posX += (delta >> 4) * 5;
            final int step = this.posX - this.anchorX >> 3;
            this.posY = this.anchorY + step * (step - 5);
            this.swayX = 10 + (10 * TrigMath.sinRaw(this.stateTick / 20) >> 12);
            this.swayY = 10 + (10 * TrigMath.sinRaw(this.stateTick / 20) >> 12);
            this.rotateParts(this.swayX, 2);
            this.rotateParts(-this.swayX, 1);
            this.rotateParts(this.swayY, 4);
            this.rotateParts(-this.swayY, 3);
            return;
        }
        this.state = 2;
    }

    // rotates one limb of the template around its joint into the working copies
    private void rotateParts(final int angle, final int part) {
        final int sinRaw = TrigMath.sinRaw(angle);
        final int cosRaw = TrigMath.cosRaw(angle);
        int pivotX = 0;
        int pivotY = 0;
        int lineStart = 0;
        int lineCount = 0;
        int dotStart = 0;
        int dotCount = 0;
        switch (part) {
            case 1: {
                pivotX = 28;
                pivotY = 12;
                lineStart = 12;
                lineCount = 2;
                dotStart = 6;
                dotCount = 2;
                break;
            }
            case 2: {
                pivotX = 20;
                pivotY = 12;
                lineStart = 0;
                lineCount = 2;
                dotStart = 0;
                dotCount = 2;
                break;
            }
            case 3: {
                pivotX = 22;
                pivotY = 24;
                lineStart = 24;
                lineCount = 3;
                dotStart = 15;
                dotCount = 1;
                break;
            }
            case 4: {
                pivotX = 22;
                pivotY = 24;
                lineStart = 42;
                lineCount = 3;
                dotStart = 12;
                dotCount = 1;
                break;
            }
        }
        for (int i = lineStart; i < lineStart + lineCount * 6; i += 2) {
            final int rotX = (bodyLinesTemplate[i] - pivotX) * cosRaw - (bodyLinesTemplate[i + 1] - pivotY) * sinRaw + 2048 >> 12;
            final int rotY = (bodyLinesTemplate[i] - pivotX) * sinRaw + (bodyLinesTemplate[i + 1] - pivotY) * cosRaw + 2048 >> 12;
            this.bodyLines[i] = rotX + pivotX;
            this.bodyLines[i + 1] = rotY + pivotY;
        }
        for (int j = dotStart; j < dotStart + dotCount * 3; j += 3) {
            final int dotRotX = (bodyDotsTemplate[j] - pivotX) * cosRaw - (bodyDotsTemplate[j + 1] - pivotY) * sinRaw + 2048 >> 12;
            final int dotRotY = (bodyDotsTemplate[j] - pivotX) * sinRaw + (bodyDotsTemplate[j + 1] - pivotY) * cosRaw + 2048 >> 12;
            this.bodyDots[j] = dotRotX + pivotX;
            this.bodyDots[j + 1] = dotRotY + pivotY;
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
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
