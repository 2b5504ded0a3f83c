/*
 * Builds a filled wedge whose far edge is an arc: 11 vertices on a radius-115 arc spanning 43 of
 * 256 angle steps, each taken relative to a pivot 100 units out at angle 192, so the pivot becomes
 * the shape's origin. The constructor stores the position in 12-bit fixed point and fills
 * basePoints, which include GameScreen.viewRotation. buildPolygon then turns basePoints into a
 * world-space edge list in polyData, which other code reads through getPolyData. draw recomputes
 * the vertices for its rotation into screenPoints, maps the stored position to screen space and
 * fills a fan of triangles from that point.
 */
import javax.microedition.lcdui.Graphics;

public final class Outline {

    /**
     * fixedX and fixedY hold the position shifted left by 12, e.g. x 30 becomes 122880; readers
     * round back by adding 1 << 11 before shifting right by 12.
     */
    private int fixedX, fixedY, colour;
    /**
     * Both arrays interleave x,y for the 11 vertices; basePoints stays fixed after construction,
     * while each draw call overwrites screenPoints.
     */
    private int[] basePoints, screenPoints;
    private short[] polyData;

    public Outline(int x, int y, int colour) {
        fixedX = x << 12;
        fixedY = y << 12;
        this.colour = colour;

        // tri-fan around origin (0,0)
        basePoints = new int[22];
        screenPoints = new int[22];

        // generate point offsets for centre-origin polygon
        {
            int pivotDx = 100;
            int pivotDy = 0;

            int startAngle = 170;
            int vertexDx = 115;
            int vertexDy = 0;

            int pivotAngle = 192;

            // sinRaw and cosRaw give 12-bit fixed-point values, so every product is shifted right
            // by 12 to get back to whole units.
            int sin = TrigMath.sinRaw(pivotAngle);
            int cos = TrigMath.cosRaw(pivotAngle);

            int pivotX = ((((cos * pivotDx) - (sin * pivotDy)) >> 12));
            int pivotY = ((((sin * pivotDx) + (cos * pivotDy)) >> 12));

            for (int i = 0; i < 11; ++i) {
                // Integer division gives offsets 0, 4, 8, ..., 38, 43 past startAngle, so the 11
                // vertices span 43 of 256 steps.
                int angle = startAngle + i * 43 / 10 + GameScreen.viewRotation;
                sin = TrigMath.sinRaw(angle);
                cos = TrigMath.cosRaw(angle);

                // Adding 1 << 11 rounds to the nearest unit; subtracting the pivot makes each
                // offset relative to the pivot point.
                int px = ((((cos * vertexDx) - (sin * vertexDy)) + (1 << 11)) >> 12) - pivotX;
                int py = ((((sin * vertexDx) + (cos * vertexDy)) + (1 << 11)) >> 12) - pivotY;

                this.basePoints[i << 1] = px;
                this.basePoints[(i << 1) + 1] = py;
            }
        }

        // 5-short header followed by 9 shorts per edge
        this.polyData = new short[104];
        // Must run after basePoints and fixedX/fixedY are set, because buildPolygon reads both.
        this.buildPolygon();
    }

    /**
     * After this, draw and buildPolygon throw NullPointerException and getPolyData returns null.
     */
    public final void release() {
        this.basePoints = null;
        this.screenPoints = null;
        this.polyData = null;
    }

    public final void draw(Graphics g, int x0, int y0,int rotation) {
        // recalculate rotated vertices
        {
            // Uses the given rotation where the constructor used viewRotation, and truncates
            // instead of rounding, so screenPoints need not equal basePoints even for the same
            // angle.
            int sin = TrigMath.sin(rotation + 192);
            int cos = TrigMath.cos(rotation + 192);

            int pivotX = ((((cos * 100) - (sin * 0)) >> 12));
            int pivotY = ((((sin * 100) + (cos * 0)) >> 12));

            int angle = rotation;

            for (int i = 0; i < 11; ++i) {
                sin = TrigMath.sin(170 + i * 43 / 10 + angle);
                cos = TrigMath.cos(170 + i * 43 / 10 + angle);
               

                int px = (((cos * 115) - (sin * 0)) >> 12) - pivotX;
                int py = (((sin * 115) + (cos * 0)) >> 12) - pivotY;

                this.screenPoints[i << 1] = px;
                this.screenPoints[(i << 1) + 1] = py;
            }
        }

        // draw triangle fan
        g.setColor(this.colour);
        {
            int centreX = this.fixedX;
            int centreY = this.fixedY;
            // Rounded world position minus the view origin, e.g. fixedX 122880 is 30, and with x0
            // 10 that gives 20.
            x0 = ((centreX + (1 << 11)) >> 12) - x0;
            y0 = ((centreY + (1 << 11)) >> 12) - y0;

            int sin = TrigMath.sin(rotation);
            int cos = TrigMath.cos(rotation);

            // Rotates that relative vector by the same rotation as the vertices, then moves it to
            // the screen centre.
            centreX = (((cos * x0) - (sin * y0)) >> 12) + ScreenSize.centerX;
            centreY = (((sin * x0) + (cos * y0)) >> 12) + ScreenSize.centerY;

            // Each triangle joins the centre to vertices i and i+1, so the 11 vertices give 10
            // triangles and the two arc ends are not joined to each other.
            for (int i = 0; i < 10; ++i) {
                SaveData.fillShape(g, 
                        centreX, centreY, centreX + this.screenPoints[i << 1],
                        centreY + this.screenPoints[(i << 1) + 1],
                        centreX + this.screenPoints[(i << 1) + 2],
                        centreY + this.screenPoints[(i << 1) + 3]);
            }
        }
    }
    
    /**
     * Returns the live array, so any change a caller makes alters this outline's edge data.
     */
    public final short[] getPolyData(){
        return this.polyData;
    }

    private void buildPolygon() {
        int offset = 5;

        int originX = (this.fixedX + (1 << 11)) >> 12;
        int originY = (this.fixedY + (1 << 11)) >> 12;

        // Pairs consecutive vertices into 11 edges, the last back to the first, each a 9-short
        // record: endpoints, then x-min, x-max, y-min, y-max, then 5.
        for (int i = 0; i < this.basePoints.length; i += 2) {
            int p0X = originX + this.basePoints[i];
            int p0Y = originY + this.basePoints[i + 1];

            // The modulo wraps the last vertex back to the first, e.g. i 20 reads indices 0 and 1,
            // which closes the polygon.
            int p1X = originX + this.basePoints[(i + 2) % this.basePoints.length];
            int p1Y = originY + this.basePoints[(i + 3) % this.basePoints.length];

            // Slot 0 stays -1 while the records are written and becomes 5 only after the overall
            // bounds are stored.
            this.polyData[0] = -1;
            this.polyData[offset] = (short) p0X;
            this.polyData[offset + 1] = (short) p0Y;
            this.polyData[offset + 2] = (short) p1X;
            this.polyData[offset + 3] = (short) p1Y;
            this.polyData[offset + 8] = 5;

                // hypot takes absolute values, so the swapped and negated arguments give the same
                // estimate; it returns 0 for very close endpoints, e.g. a difference of 0,1 gives
                // (441+512)>>10 = 0, and that record's bound slots keep their previous values
                // (zero in a new array).
                int length = TrigMath.hypot(p1Y - p0Y, -(p1X - p0X));

                // global space bounds (x0, x1, y0, y1)
                if (length > 0) {
                    // The endpoints are ordered so that slot 4 holds the smaller x and slot 5 the
                    // larger.
                    if (p1X < p0X) {
                        this.polyData[offset + 4] = (short) p1X;
                        this.polyData[offset + 5] = (short) p0X;                        
                    } else {
                        this.polyData[offset + 5] = (short) p1X;
                        this.polyData[offset + 4] = (short) p0X;                        
                    }

                    if (p1Y < p0Y) {
                        this.polyData[offset + 6] = (short) p1Y;
                        this.polyData[offset + 7] = (short) p0Y;
                    } else {
                        this.polyData[offset + 7] = (short) p1Y;
                        this.polyData[offset + 6] = (short) p0Y;
                    }
                }

            offset += 9;
        }

        int minX = Integer.MAX_VALUE;
        int  maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int  maxY = Integer.MIN_VALUE;

        int k = 5;
        // (104 - 5) / 9 = 11 edge records, each contributing its own bounds to the overall box.
        int edges = (this.polyData.length - 5) / 9;
        while (edges-- > 0) {
            minX = Math.min(minX, this.polyData[k + 4]);
            maxX = Math.max(maxX, this.polyData[k + 5]);
            minY = Math.min(minY, this.polyData[k + 6]);
            maxY = Math.max(maxY, this.polyData[k + 7]);
            k += 9;
        }

        // The header stores the overall box as shorts, so coordinates outside the short range
        // wrap.
        this.polyData[1] = (short) minX;
        this.polyData[2] = (short) maxX;
        this.polyData[3] = (short) minY;
        this.polyData[4] = (short) maxY;

        this.polyData[0] = 5;
    }
}
