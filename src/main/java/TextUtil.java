/*
 * Draws and measures text in MIDP fonts chosen by a style id: bit 32 selects bold, and low five
 * bits of zero select medium size, otherwise small. A '~' toggles highlighting: drawing splits the
 * text at each marker and alternates two fonts and colours, while measuring strips the markers.
 * wrapText breaks text into lines at spaces and '|', and prepareLines then balances the markers
 * per line. The face comes from setLanguage, and graphics must be assigned before any draw call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text drawing: a font per style id (0 normal, 1 and 2 small; +32 the highlighted variant),
// '|' breaks a line and '~' switches between the normal and the highlighted style
public final class TextUtil {

    public static Graphics graphics;
    private static int face = Font.FACE_PROPORTIONAL;
    private static int normalStyle = 1;
    private static int highlightStyle = 33;

    public static void setLanguage(int fontSet) {
        // Only font sets 10 and 11 switch to the system face; every other value gives the
        // proportional face.
        face = fontSet == 10 || fontSet == 11 ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
    }

    private static Font font(int style) {
        // Example: style 33 has bit 32 set and 33 & 31 = 1, so bold small; style 0 is plain
        // medium; style 32 is bold medium.
        return Font.getFont(face, (style & 32) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                (style & 31) == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static int getLineHeight(int style) {
        return font(style).getHeight();
    }

    public static int getAscent(int style) {
        return font(style).getBaselinePosition();
    }

    public static int getWidth(int style, String text) {
        // Markers are stripped so they add no width.
        return font(style).stringWidth(strip(text));
    }

    private static String strip(String text) {
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '~') {
                plain.append(text.charAt(i));
            }
        }
        return plain.toString();
    }

    // Sets the style pair that drawStyledText switches between
    public static void advance(int normal, int highlight) {
        normalStyle = normal;
        highlightStyle = highlight;
    }

    public static void drawText(int style, String text, int x, int y, int anchor) {
        // The highlight is the same style with the bold bit, e.g. 1 becomes 33.
        drawSegments(style, style | 32, text, x, y, anchor);
    }

    public static void drawStyledText(String text, int x, int y, int anchor) {
        drawSegments(normalStyle, highlightStyle, text, x, y, anchor);
    }

    private static void drawSegments(int style, int highlight, String text, int x, int y, int anchor) {
        // The shift is measured once, with the base style's font, over the whole stripped text.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getWidth(style, text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getWidth(style, text);
        }
        // x now marks the left edge, so each segment is drawn left-anchored and placed by hand.
        anchor = (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT;
        // The first segment is highlighted when the base style itself carries bit 32.
        boolean lit = (style & 32) != 0;
        int start = 0;
        // The <= lets the part after the last marker be drawn: "a~b~c" draws "a", "b" lit, then
        // "c". Empty text draws one empty segment.
        while (start <= text.length()) {
            int end = text.indexOf('~', start);
            if (end < 0) {
                end = text.length();
            }
            Font f = font(lit ? highlight : style);
            String part = text.substring(start, end);
            graphics.setFont(f);
            graphics.setColor(lit ? 0xffd040 : 0xffffff);
            graphics.drawString(part, x, y, anchor);
            x += f.stringWidth(part);
            lit = !lit;
            start = end + 1;
        }
    }

    // Word wrap to a width; '|' forces a line break
    public static String[] wrapText(String text, int width, int style) {
        Font f = font(style);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int pos = 0;
        // Trace "ab|cd": "ab" is flushed at '|', then "cd" at the end, giving {"ab", "cd"}. Empty
        // text gives {""}.
        while (pos <= text.length()) {
            int end = pos;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
                end++;
            }
            String word = text.substring(pos, end);
            String joined = line.length() == 0 ? word : line.toString() + " " + word;
            // A word wider than the width on its own is still kept, because a break needs a
            // non-empty line.
            if (line.length() > 0 && f.stringWidth(strip(joined)) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(joined);
            }
            if (end >= text.length() || text.charAt(end) == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            pos = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Carries an open '~' highlight over to the next line
    public static String[] prepareLines(String[] lines) {
        // The array is changed in place and returned. Example: {"a ~b", "c~ d"} becomes {"a ~b~",
        // "~c~ d"}.
        boolean open = false;
        for (int i = 0; i < lines.length; i++) {
            if (open) {
                lines[i] = "~" + lines[i];
            }
            // the marker carried over from the line before is not counted again
            for (int c = open ? 1 : 0; c < lines[i].length(); c++) {
                if (lines[i].charAt(c) == '~') {
                    open = !open;
                }
            }
            // Closing the open highlight here keeps each line's markers paired for drawSegments.
            if (open) {
                lines[i] = lines[i] + "~";
            }
        }
        return lines;
    }
}
