/*
 * Draws one rectangular region of an Image, placed by a signed offset from an anchor point and
 * flipped by MIDP transform bits. load fills the fields from a record of shorts. draw computes the
 * top-left corner and calls Graphics.drawRegion. drawClipped narrows the region by changing these
 * same fields for a single draw and then restores them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Sprite() {
    }
 
    Image image;
    
    public short offsetX;
    public short offsetY;

    short regionX;
    short regionY;

    public short width;
    public short height;

    public short marginLeft;
    public short marginTop;

    public short extent;
 
    Sprite(Image image) {
        this();
        this.image = image;
    }

    /**
     * The record needs at least 10 entries: slots 0 to 7 give offset, region origin, size and
     * margins, slot 8 is not read, and slot 9 gives extent.
     */
    void load(short[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.regionX = data[2];
        this.regionY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.marginLeft = data[6];
        this.marginTop = data[7];
        this.extent = data[9];
    }

    public void draw(Graphics g, int x, int y, int transform) {
        // Bit 2 (TRANS_MIRROR) and bit 1 (TRANS_MIRROR_ROT180, a vertical flip) mirror the box
        // about the anchor, e.g. offsetX -4 and width 20 at x 100 span 96..116 normally but
        // 84..104 mirrored.
        x += (transform & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX;
        y += (transform & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY;
        int w = this.width;
        int h = this.height;
        int sx = this.regionX;
        int sy = this.regionY;

        // Nothing is drawn for a zero or negative size, e.g. when drawClipped insets use up the
        // whole width.
        if (w > 0 && h > 0) {          
            g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Temporarily shrinks the source region by the insets, draws, then restores the fields; e.g.
     * width 50 with insets 10 and 5 draws 35 pixels from regionX+10 at x0+10. A mirrored draw
     * moves the inset the other way, so the shown part stays where it is in the whole mirrored
     * sprite.
     */
    public void drawClipped(Graphics g, int x0, int y0, int transform, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom) {
        this.regionX = (short) (this.regionX + offsetLeft);
        this.regionY = (short) (this.regionY + offsetTop);
        this.width = (short) (this.width - (offsetLeft + offsetRight));
        this.height = (short) (this.height - (offsetTop + offsetBottom));
        this.draw(g, (transform & 2) != 0 ? x0 - offsetLeft : x0 + offsetLeft, (transform & 1) != 0 ? y0 - offsetTop : y0 + offsetTop, transform);
        this.regionX = (short) (this.regionX - offsetLeft);
        this.regionY = (short) (this.regionY - offsetTop);
        this.width = (short) (this.width + (offsetLeft + offsetRight));
        this.height = (short) (this.height + (offsetTop + offsetBottom));
    }
    
    /**
     * The index is ignored, so every index returns the same offset; getOffsetY does the same.
     */
    public int getOffsetX(int index){       
        return this.offsetX;
    }
    public int getOffsetY(int index){
        return this.offsetY;
    }
    
    public int getWidth(){
        return this.width;
    }
    public int getHeight(){
        return this.height;
    }
}
