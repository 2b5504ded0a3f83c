import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {

    private SaveData renderer;
    private Sprite[] arrows;
    private int lineHeight = 0;
    private String[] lines;
    private int yOffset = 0;
    private int[] lineX;
    private int x, y, width, height, visibleLines = 0, firstLine = 0;

    static {
        new Vector<>();
    }

    public WrappedText(
            SaveData renderer,
            Sprite[] arrows,
            String text,
            int x,
            int y,
            int width,
            int height,
            int format) {
        this.layout(renderer, arrows, text, x, y, width, height, format, true);
    }

    /**
     * Breaks text into lines no wider than width, then precomputes each line's x and the block's y
     * offset from the format bits.
     */
    private void layout(SaveData renderer,
            Sprite[] arrows, String text,
            int x, int y, int width, int height,
            int format, boolean center) {
        
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.arrows = arrows;
        
        String src = text;
        int max_width = width;
        Sprite[] rt_fonts =arrows;
        WrappedText text_line = this;      
        System.out.println("breakText : " + max_width);
        SaveData engine = text_line.renderer;        
        engine.setFont(rt_fonts);
        int idx = 0;
        int line_width = 0;
        Vector lines = new Vector<String>();
        StringBuffer line = new StringBuffer();
        while (idx < src.length()) {
            
            line_width += GameScreen.defaultFont.charWidth(src.charAt(idx));
            
            // The overflowing character is not consumed; it is measured again at the start of the
            // next line, so width must exceed every single character's width.
            if (line_width > max_width) {
                
                lines.addElement(line.toString());                
                line_width = 0;               
                line = new StringBuffer();
                
            } else if (src.charAt(idx) == '|') {
                
                // A bar forces a break and is never drawn; empty lines from consecutive bars are
                // dropped.
                if (line.length() > 0) {                    
                    lines.addElement(line.toString());
                }                
                line_width = 0;
                ++idx;
                line = new StringBuffer();                
            } else {              
                line.append(src.charAt(idx));
                ++idx;
            }
        }
     
        if (idx >= src.length()) {            
            if (line.length() > 0) {               
                lines.addElement(line.toString());
            }            
        }
        
        String[] text2 = new String[lines.size()];
        for (int i = 0; i < text2.length; ++i) {
            text2[i] = (String) lines.elementAt(i);
        }
        
        for (int i = 0; i < text2.length; ++i) {
            System.out.println(text2[i]);
        }
        
        this.lines = text2;
        this.lineHeight = this.renderer.getLineHeight();
        // Lines beyond the box height are reached only by scrolling.
        this.visibleLines = Math.min(height / this.lineHeight, this.lines.length);
        this.lineX = new int[this.lines.length];
        
        // Bit 2 centres vertically, e.g. height 100, lineHeight 12 and 5 lines give (100-60)>>1 =
        // 20; bit 32 lifts the block by its own height so y marks its bottom edge.
        if ((format & 2) != 0) {
            this.yOffset = (height - (this.visibleLines * this.lineHeight)) >> 1;
        } else {
            
            if ((format & 32) != 0) {
                this.yOffset -= this.visibleLines * this.lineHeight;
                
            }
        }
        
        for (int i = 0; i < this.lines.length; ++i) {
            
            // Bit 1 centres each line and bit 8 right-aligns it; otherwise lineX stays 0,
            // left-aligned.
            if ((format & 1) != 0) {                
                this.lineX[i] = (width - this.renderer.getTextWidth(this.lines[i])) >> 1;
                
            } else {                
                if ((format & 8) != 0) {
                    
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

        // Centres a 240-pixel-wide layout on wider screens, e.g. width 320 gives a 40-pixel shift.
        int shift = (ScreenSize.width - 240) >> 1;
        renderer.setFont(arrows);
        // Only the window firstLine to firstLine+visibleLines-1 is drawn; scroll keeps that window
        // inside lines.
        for (int i = this.firstLine; i < this.visibleLines + this.firstLine; ++i) {            
            renderer.drawText(g, this.lines[i], this.x + lineX[i] + shift, this.y + this.yOffset + (i - this.firstLine) * this.lineHeight, 0);
        }
        
        // Arrows appear only when lines are hidden above or below, and only if given.
        if (this.firstLine > 0 && topArrow != null) {            
            topArrow.draw(g, this.x + this.width / 2 + shift, this.y, 0);
        }
        
        if (this.firstLine + this.visibleLines < this.lines.length && bottomArrow != null) {            
            bottomArrow.draw(g, this.x + this.width / 2 + shift - 5, this.y + this.height, 0);
        }
    }

    public final void scroll(int amount) {
        
        // Amount 1 scrolls up and 2 scrolls down by one line; any other value is ignored.
        if (amount == 1 && this.firstLine > 0) {
            --this.firstLine;
        }
        
        if (amount == 2 && this.firstLine + this.visibleLines < this.lines.length) {
            ++this.firstLine;
        }
    }
}
