/*
 * Splits a string into lines that fit a pixel width, works out each line's horizontal offset and a
 * vertical offset for the block, then paints a window of those lines through a SaveData renderer.
 * The constructor does all the layout once; paint and paintWithArrows draw rows firstLine to
 * firstLine+visibleLines-1, and scroll moves that window one line at a time. The renderer's font
 * is set again in paint because other code may change it in between.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {

    private SaveData renderer;
    private Sprite[] font;
    private int lineHeight = 0;
    /**
     * lines and lineX are parallel: lineX[i] is the horizontal offset of lines[i] from x.
     */
    private String[] lines;
    private int yOffset = 0;
    private int[] lineX;
    /**
     * firstLine is the index of the top row shown; scroll keeps it between 0 and lines.length -
     * visibleLines.
     */
    private int x, y, width, height, visibleLines = 0, firstLine = 0;

    static {
        new Vector<>();
    }

    public WrappedText(
            SaveData renderer,
            Sprite[] font,
            String text,
            int x,
            int y,
            int width,
            int height,
            int format) {
        this.layout(renderer, font, text, x, y, width, height, format, true);
    }

    private void layout(SaveData renderer,
            Sprite[] font, String text,
            int x, int y, int width, int height,
            int format, boolean center) {
        
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        
        System.out.println("breakText : " + width);
        this.renderer.setFont(font);
        int idx = 0;
        int lineWidth = 0;
        Vector lineList = new Vector<String>();
        StringBuffer line = new StringBuffer();
        while (idx < text.length()) {
            
            // Breaking measures with GameScreen.defaultFont, while alignment later measures with
            // the renderer's getTextWidth.
            lineWidth += GameScreen.defaultFont.charWidth(text.charAt(idx));
            
            // The overflowing character is not consumed, so it begins the next line, e.g. width 20
            // and 8-pixel characters turn "abcd" into "ab" and "cd"; lines break mid-word.
            if (lineWidth > width) {
                
                lineList.addElement(line.toString());                
                lineWidth = 0;               
                line = new StringBuffer();
                
            } else if (text.charAt(idx) == '|') {
                
                // A '|' forces a break and is itself dropped; the empty lines that come from
                // adjacent '|' characters are skipped.
                if (line.length() > 0) {                    
                    lineList.addElement(line.toString());
                }                
                lineWidth = 0;
                ++idx;
                line = new StringBuffer();                
            } else {              
                line.append(text.charAt(idx));
                ++idx;
            }
        }
     
        // Any text after the last break becomes the final line.
        if (idx >= text.length()) {            
            if (line.length() > 0) {               
                lineList.addElement(line.toString());
            }            
        }
        
        String[] lineArray = new String[lineList.size()];
        for (int i = 0; i < lineArray.length; ++i) {
            lineArray[i] = (String) lineList.elementAt(i);
        }
        
        for (int i = 0; i < lineArray.length; ++i) {
            System.out.println(lineArray[i]);
        }
        
        this.lines = lineArray;
        this.lineHeight = this.renderer.getLineHeight();
        // e.g. height 100 and lineHeight 12 allow 8 rows, so 5 lines show all 5; the renderer must
        // report a nonzero line height or this divides by zero.
        this.visibleLines = Math.min(height / this.lineHeight, this.lines.length);
        this.lineX = new int[this.lines.length];
        
        // VCENTER centres vertically, e.g. height 100, lineHeight 12 and 5 lines give
        // (100-60)>>1 = 20; BOTTOM lifts the block by its own height so y marks its bottom edge.
        if ((format & Graphics.VCENTER) != 0) {
            this.yOffset = (height - (this.visibleLines * this.lineHeight)) >> 1;
        } else {
            
            if ((format & Graphics.BOTTOM) != 0) {
                this.yOffset -= this.visibleLines * this.lineHeight;
                
            }
        }
        
        for (int i = 0; i < this.lines.length; ++i) {
            
            // HCENTER centres each line and RIGHT right-aligns it; otherwise lineX stays 0,
            // left-aligned.
            if ((format & Graphics.HCENTER) != 0) {                
                this.lineX[i] = (width - this.renderer.getTextWidth(this.lines[i])) >> 1;
                
            } else {                
                if ((format & Graphics.RIGHT) != 0) {
                    
                    this.lineX[i] = width - this.renderer.getTextWidth(this.lines[i]);
                } 
            }             
        }
    }

    public final void paint(Graphics g) {
        this.paintWithArrows(g, null, null);
    }

    public final void paintWithArrows(Graphics g,
            Sprite topArrow,
            Sprite bottomArrow) {

        // Centres a layout made for a 240-pixel-wide screen, e.g. width 320 gives an extra 40
        // pixels on the left.
        int shift = (ScreenSize.width - 240) >> 1;
        renderer.setFont(font);
        for (int i = this.firstLine; i < this.visibleLines + this.firstLine; ++i) {            
            renderer.drawText(g, this.lines[i], this.x + lineX[i] + shift, this.y + this.yOffset + (i - this.firstLine) * this.lineHeight, 0);
        }
        
        // The top arrow appears only when lines are hidden above, centred on the top edge.
        if (this.firstLine > 0 && topArrow != null) {            
            topArrow.draw(g, this.x + this.width / 2 + shift, this.y, 0);
        }
        
        // The bottom arrow appears only when lines are hidden below, 5 pixels left of centre on
        // the bottom edge.
        if (this.firstLine + this.visibleLines < this.lines.length && bottomArrow != null) {            
            bottomArrow.draw(g, this.x + this.width / 2 + shift - 5, this.y + this.height, 0);
        }
    }

    /**
     * 1 scrolls up one line and 2 scrolls down one line; any other value, or a step past either
     * end, leaves the window unchanged.
     */
    public final void scroll(int amount) {
        
        if (amount == 1 && this.firstLine > 0) {
            --this.firstLine;
        }
        
        if (amount == 2 && this.firstLine + this.visibleLines < this.lines.length) {
            ++this.firstLine;
        }
    }
}
