import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.io.ResourceLoader;

/**
 * Draws the sprites of the game's jAni data, and holds its text tables and cached sounds.
 *
 * A sprite is a short[]: 0 x, 1 y, 2 set, 3 run, 4 mode, 5 start step, 6 current frame id,
 * 7 frame id of the step entered on the last tick (-1 when none), 8 frame id of the step the run
 * started on, 9 step index, 10 ticks left on the step, 11 direction, 12 loops left, 13 finished,
 * 14 start option; the caller's own fields follow.
 */
public class SpriteRenderer {
    /** While set, boxes are drawn at half brightness. */
    public static boolean dimBackground = false;

    public String[][] texts;
    /** Every frame element, frame after frame: {kind, fields...} */
    public short[][] frameData;
    /** Frame id to the index of its first element in frameData, plus one closing entry */
    public int[] frameOffsets;
    public byte[][] soundCache;

    GameScreen screen;
    /** [set][run] = {frame, ticks, frame, ticks, ...} */
    short[][][] runs;
    int viewX, viewY, viewWidth, viewHeight;

    public SpriteRenderer(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Reads the text rows and caches the sounds whose flag is 1; null flags cache none.
     */
    public void loadTables(byte[] flags) {
        String[] lines = readLines("/res/text.txt");
        Vector rows = new Vector();
        Vector row = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // One empty line separates two rows
            if (lines[i].length() == 0) {
                rows.addElement(toArray(row));
                row = new Vector();
            } else {
                row.addElement(lines[i]);
            }
        }
        rows.addElement(toArray(row));
        texts = new String[rows.size()][];
        rows.copyInto(texts);

        soundCache = new byte[GameBase.SOUND_PATHS.length][];
        for (int i = 0; i < soundCache.length; i++) {
            if (flags != null && flags[i] == 1) {
                soundCache[i] = ResourceLoader.readResource(GameBase.SOUND_PATHS[i] + ".nokia");
            }
        }
    }

    public void releaseResource(byte index) {
        soundCache[index] = null;
    }

    /**
     * Parses the jAni text: "frame" starts a frame, "anim set run frame ticks ..." lists a run's
     * steps, and any other line is one element of the current frame. "#" starts a comment.
     */
    public void loadAnimation(String path) {
        String[] lines = readLines(path);
        Vector elements = new Vector();
        Vector offsets = new Vector();
        Vector sets = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.indexOf('#') != -1) {
                line = line.substring(0, line.indexOf('#'));
            }
            String[] words = splitWords(line);
            if (words.length == 0) {
                continue;
            }
            if (words[0].equals("frame")) {
                offsets.addElement(new Integer(elements.size()));
            } else if (words[0].equals("anim")) {
                int set = Integer.parseInt(words[1]);
                int run = Integer.parseInt(words[2]);
                while (sets.size() <= set) {
                    sets.addElement(new Vector());
                }
                Vector setRuns = (Vector) sets.elementAt(set);
                while (setRuns.size() <= run) {
                    setRuns.addElement(null);
                }
                setRuns.setElementAt(parseShorts(words, 3), run);
            } else {
                elements.addElement(parseShorts(words, 0));
            }
        }
        offsets.addElement(new Integer(elements.size()));

        frameData = new short[elements.size()][];
        elements.copyInto(frameData);
        frameOffsets = new int[offsets.size()];
        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = ((Integer) offsets.elementAt(i)).intValue();
        }
        runs = new short[sets.size()][][];
        for (int i = 0; i < runs.length; i++) {
            Vector setRuns = (Vector) sets.elementAt(i);
            runs[i] = new short[setRuns.size()][];
            setRuns.copyInto(runs[i]);
        }
    }

    public short[] createSprite(int x, int y, int set, int anim, int mode, int a, int b, int loops) {
        return createSprite(x, y, set, anim, mode, a, b, loops, 0);
    }

    /**
     * mode 1 plays the run once, -1 once backwards, 2 in a loop loops times (0 endlessly). a is
     * the step to start on; b -2 starts on a random step. extra fields follow the first 15.
     */
    public short[] createSprite(int x, int y, int set, int anim, int mode, int a, int b, int loops, int extra) {
        short[] sprite = new short[15 + extra];
        sprite[0] = (short) x;
        sprite[1] = (short) y;
        sprite[2] = (short) set;
        setAnimation(sprite, anim, mode, a, b, loops);
        return sprite;
    }

    public void setAnimation(short[] sprite, int anim, int mode, int a, int b, int loops) {
        int steps = runs[sprite[2]][anim].length / 2;
        int step = (mode == -1) ? steps - 1 - a : a;
        if (b == -2) {
            step = ResourceLoader.randomInt(steps);
        }
        sprite[3] = (short) anim;
        sprite[4] = (short) mode;
        sprite[5] = (short) a;
        sprite[11] = (short) ((mode == -1) ? -1 : 1);
        sprite[12] = (short) loops;
        sprite[13] = 0;
        sprite[14] = (short) b;
        enterStep(sprite, step);
        sprite[7] = -1;
        sprite[8] = sprite[6];
    }

    public static boolean isFinished(short[] sprite) {
        return sprite[13] == 1;
    }

    private void enterStep(short[] sprite, int step) {
        short[] steps = runs[sprite[2]][sprite[3]];
        sprite[9] = (short) step;
        sprite[6] = steps[step * 2];
        sprite[10] = steps[step * 2 + 1];
        sprite[7] = sprite[6];
    }

    /**
     * One tick: the step's ticks count down, then the next step is entered. A run that has
     * played out keeps its last step and is marked finished.
     */
    private void advance(short[] sprite) {
        sprite[7] = -1;
        if (sprite[13] == 1 || --sprite[10] > 0) {
            return;
        }
        int next = sprite[9] + sprite[11];
        if (next < 0 || next >= runs[sprite[2]][sprite[3]].length / 2) {
            // Only a loop starts again, until its count of loops (0 = endless) runs out
            if (sprite[4] != 2 || (sprite[12] > 0 && --sprite[12] == 0)) {
                sprite[13] = 1;
                return;
            }
            next = 0;
        }
        enterStep(sprite, next);
    }

    public void drawSprite(Graphics g, short[] sprite) {
        drawSpriteFlipped(g, sprite, 0, 0, false, false);
    }

    public void drawSprite(Graphics g, short[] sprite, int x, int y) {
        drawSpriteFlipped(g, sprite, x, y, false, false);
    }

    public void drawSpriteFlipped(Graphics g, short[] sprite, int x, int y, boolean flipX, boolean flipY) {
        drawFrame(g, sprite, sprite[6], sprite[0] + x, sprite[1] + y, flipX, flipY);
        advance(sprite);
    }

    /**
     * Draws one step of a run at x, y without any sprite state.
     */
    public void drawSprite(Graphics g, short[] sprite, int x, int y, int set, int anim, int step) {
        drawFrame(g, sprite, runs[set][anim][step * 2], x, y, false, false);
    }

    private void drawFrame(Graphics g, short[] sprite, int frame, int x, int y, boolean flipX, boolean flipY) {
        for (int i = frameOffsets[frame]; i < frameOffsets[frame + 1]; i++) {
            short[] e = frameData[i];
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            switch (e[0]) {
                case 17: // box: x y w h colour
                    if (e[5] != -1) {
                        g.setColor(dimBackground ? (toRgb(e[5]) >> 1) & 0x7F7F7F : toRgb(e[5]));
                        g.fillRect(x + (flipX ? -e[1] - e[3] : e[1]), y + (flipY ? -e[2] - e[4] : e[2]), e[3], e[4]);
                    }
                    break;
                case 18: // object: x y index1 index2
                    screen.paintObject(g, sprite, x, y, e[1], e[2], e[3], e[4]);
                    break;
                case 19: // bar: x y w h type index
                    screen.paintBar(g, sprite, x, y, e[1], e[2], e[3], e[4], e[5], e[6]);
                    break;
                case 20: // text area: x y w h type dx dy colour shadow
                    screen.paintItem(g, i, sprite, x, y, e[1], e[2], e[3], e[4], e[6], e[7], e[8], e[9], e[5]);
                    break;
                default:
                    break;
            }
        }
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Colours are RGB555. Where dx or dy is not 0 the text is first drawn in the shadow colour.
     */
    public void drawText(Graphics g, String text, int x, int y, int dx, int dy, int color, int shadow, int anchor) {
        if (dx != 0 || dy != 0) {
            g.setColor(toRgb(shadow));
            g.drawString(text, x + dx, y + dy, anchor);
        }
        g.setColor(toRgb(color));
        g.drawString(text, x, y, anchor);
    }

    /** The run's length in ticks */
    public int lookupValue(int set, int anim) {
        int ticks = 0;
        for (int i = 1; i < runs[set][anim].length; i += 2) {
            ticks += runs[set][anim][i];
        }
        return ticks;
    }

    /** The index of the set's last run */
    public int frameCount(int set) {
        return runs[set].length - 1;
    }

    public short getFrameField(short[] element, int index) {
        return element[index];
    }

    private static int toRgb(int color) {
        int r = (color >> 10) & 31;
        int g = (color >> 5) & 31;
        int b = color & 31;
        return (((r << 3) | (r >> 2)) << 16) | (((g << 3) | (g >> 2)) << 8) | ((b << 3) | (b >> 2));
    }

    private static String[] readLines(String path) {
        String text = "";
        try {
            text = new String(ResourceLoader.readResource(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        return toArray(lines);
    }

    private static String[] toArray(Vector strings) {
        String[] array = new String[strings.size()];
        strings.copyInto(array);
        return array;
    }

    private static String[] splitWords(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                words.addElement(line.substring(start, i));
            }
        }
        return toArray(words);
    }

    private static short[] parseShorts(String[] words, int from) {
        short[] values = new short[words.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Short.parseShort(words[from + i]);
        }
        return values;
    }
}
