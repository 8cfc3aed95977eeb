/*
 * Draws and measures text with a sprite-based font whose glyphs are frames spread over several
 * pages of one resource. charIndex maps a character to a frame and, as a side effect, sets the
 * page field, which drawChar and charAdvance then read. A string's width is the sum of each
 * character's advance plus spacing, matching how drawString moves its cursor.
 */
package unnamed;

public final class BitmapFont {
    
    private SpriteLibrary sprites;
    
    public int spacing;
    public boolean monoSpacing = false;

    public int fontId;
    private int page;

    public int spaceWidth = 6;
    private int monoWidth = 8;
    private int monoHeight = 8;
    
    public BitmapFont() {
        this.sprites = SpriteLibrary.getInstance();
    }
    
    public final int getLineHeight() {
        if (monoSpacing) {
            return monoHeight;
        } 
        // In proportional mode the height is value 3 of frame 0 on page 0.
        return sprites.getResourceValueAt(fontId, 0, 0, 3);
    }
    
    public final int getStringWidth(String text) {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; ++i) {
            width += (charAdvance(text.charAt(i)) + spacing);
        }
        // spacing is added after every character, so one is taken off for the last; an empty
        // string gives -spacing.
        return width - spacing;
    }
    
    public final int getStringWidth(String text, int start, int count) {
        int width = 0;
        final int length = text.length();
        
        // Clamps count to the end of the text: with length 10, start 7 and count 5, count becomes
        // 3.
        if (start + count >= length) {
            count = length - start;
        }
        for (int i = start; i < start + count; ++i) {
            width += (charAdvance(text.charAt(i)) + spacing);
        }
        return width - spacing;
    }
    
    public final void drawString(Painter gg, int x, int y, String text) {
        final int length = text.length();
        int cursorX = x;
        
        for (int i = 0; i < length; ++i) {
            drawChar(gg, cursorX, y, text.charAt(i));
            cursorX += charAdvance(text.charAt(i));
            cursorX += spacing;
        }
    }
    
    private void drawChar(Painter gg, int x, int y, char ch) {
        int id;
        if ((id = charIndex(ch)) >= 0) {
            sprites.drawResource(gg, fontId, page, id, x, y);
        }
    }
    
    /**
     * Characters without a glyph, such as a space, advance by spaceWidth. getResourceValueAt reads
     * page, which charIndex has just set, so the charIndex call must come first.
     */
    private int charAdvance(char ch) {
        int charId = charIndex(ch);
        int advance = spaceWidth;
        
        if (charId >= 0) {
            if (!monoSpacing) {
                advance = sprites.getResourceValueAt(fontId, page, charId, 2);
            } else {
                advance = monoWidth;
            }
        }
        return advance;
    }
    
    /**
     * Returns -1 for characters outside the mapped ranges or on an empty page. Example: 'C' maps
     * to frame 67 - 65 = 2 on page 0, and '5' maps to frame 5 on page 2.
     */
    private int charIndex(char ch) {
        int firstFrame = -1;
        
        if (ch < 'A' || ch > ']') {
            if (ch < 'a' || ch > '}') {
                if (ch < '0' || ch > '9') {
                    if (ch < '!' || ch > '/') {
                        if (ch < ':' || ch > '@') {
                            if (ch == '|') {
                                page = 3;
                                firstFrame = 14;
                            } else if (ch == '~' || ch == '©') {  
                                page = 4;
                                firstFrame = 7;
                            } else if (ch == 'Â') {
                                // 'Â' maps to no glyph, like any unlisted character, and such
                                // characters leave page unchanged.
                                firstFrame = -1;
                            }
                        } else {
                            page = 4;
                            firstFrame = ch - 58;
                        }
                    } else {
                        page = 3;
                        firstFrame = ch - 33;
                    }
                } else {
                    page = 2;
                    firstFrame = ch - 48;
                }
            } else {
                page = 1;
                // Lower case falls back to page 0 when page 1 has a value of 0 or less; upper case
                // falls back from page 0 to page 1 below.
                if ((firstFrame = sprites.getResourceValue(fontId, page)) <= 0) {
                    page = 0;
                }
                firstFrame = ch - 97;
            }
        } else {
            page = 0;
            if ((firstFrame = sprites.getResourceValue(fontId, page)) <= 0) {
                page = 1;
            }
            firstFrame = ch - 65;
        }
        
        // an empty page has no glyphs to draw
        if (sprites.getResourceValue(fontId, page) <= 0) {
            firstFrame = -1;
        }
        
        return firstFrame;
    }
    
}
