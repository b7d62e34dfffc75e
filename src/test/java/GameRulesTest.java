import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameCanvas;
import app.io.PrefsStore;

/** The rules the jobs rest on, tried on the canvas, renderer and store of a game that has stopped. */
public class GameRulesTest {
    static GameDriver game;
    static GameScreen view;
    static Font font;

    @BeforeClass
    public static void stoppedGame() throws Exception {
        GameDriver.wipeStore();
        game = GameDriver.startToMenu();
        game.stop();
        view = game.view;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void tick() throws Exception {
        Method tickKeys = GameCanvas.class.getDeclaredMethod("tickKeys");
        tickKeys.setAccessible(true);
        tickKeys.invoke(view);
    }

    @Test
    public void keyStatesSeeShortTapsHoldsAndRepeats() throws Exception {
        view.clearKeys();
        view.keyPressed(Canvas.KEY_NUM5);
        assertEquals("5 is fire in the default layout", 1, view.getKeyState(GameCanvas.KEY_FIRE));
        view.keyReleased(Canvas.KEY_NUM5);
        assertEquals("a tap shorter than a frame", -2, view.getKeyState(GameCanvas.KEY_FIRE));
        tick();
        assertEquals(-1, view.getKeyState(GameCanvas.KEY_FIRE));
        assertTrue("a quick tap fires once", view.checkKeyRepeat(GameCanvas.KEY_FIRE, 3));
        assertEquals(0, view.getKeyState(GameCanvas.KEY_FIRE));

        view.keyPressed(Canvas.KEY_NUM2);
        assertTrue("the first press", view.checkKeyRepeat(GameCanvas.KEY_UP, 3));
        tick();
        tick();
        assertFalse(view.checkKeyRepeat(GameCanvas.KEY_UP, 3));
        tick();
        assertTrue("again every 3 frames", view.checkKeyRepeat(GameCanvas.KEY_UP, 3));
        view.keyReleased(Canvas.KEY_NUM2);
        assertEquals("a held key is released at once", 0, view.getKeyState(GameCanvas.KEY_UP));

        view.keyPressed(Canvas.KEY_NUM1);
        view.keyPressed(GameDriver.SOFT_RIGHT);
        assertEquals("1 keeps its own index", 1, view.getKeyState(GameCanvas.KEY_1));
        assertTrue(view.consumeKey(GameCanvas.KEY_SOFT_RIGHT_MAP));
        assertFalse(view.consumeKey(GameCanvas.KEY_SOFT_RIGHT_MAP));
        assertTrue(view.consumeAllKeys());
        assertFalse(view.consumeAllKeys());
    }

    static SpriteRenderer testRenderer() {
        SpriteRenderer renderer = new SpriteRenderer(view);
        renderer.loadAnimation("/res/test.jAni");
        renderer.setViewport(0, 0, 176, 208);
        return renderer;
    }

    /** Draws until the sprite's run has finished; returns the number of draws. */
    static int drawsToFinish(SpriteRenderer renderer, short[] sprite, Graphics g) {
        int draws = 0;
        while (!SpriteRenderer.isFinished(sprite) && draws < 100) {
            renderer.drawSprite(g, sprite);
            draws++;
        }
        return draws;
    }

    @Test
    public void runsPlayOnceBackwardsOrInLoopsOneTickPerDraw() {
        SpriteRenderer renderer = testRenderer();
        Graphics g = Image.createImage(8, 8).getGraphics();
        assertEquals(6, renderer.lookupValue(0, 0));
        assertEquals(1, renderer.frameCount(0));

        short[] once = renderer.createSprite(0, 0, 0, 0, 1, 0, -1, 0);
        assertEquals(0, once[6]);
        assertEquals(-1, once[7]);
        renderer.drawSprite(g, once);
        assertEquals("no step entered yet", -1, once[7]);
        renderer.drawSprite(g, once);
        assertEquals(1, once[6]);
        assertEquals(1, once[7]);
        assertEquals(6, 2 + drawsToFinish(renderer, once, g));
        assertEquals("a finished run keeps its last frame", 2, once[6]);
        renderer.drawSprite(g, once);
        assertEquals(2, once[6]);

        short[] backwards = renderer.createSprite(0, 0, 0, 0, -1, 0, -1, 0);
        assertEquals(2, backwards[6]);
        assertEquals(-1, backwards[11]);
        assertEquals(6, drawsToFinish(renderer, backwards, g));
        assertEquals(0, backwards[6]);

        short[] fromStep = renderer.createSprite(0, 0, 0, 0, 1, 1, -1, 0, 4);
        assertEquals(19, fromStep.length);
        assertEquals(1, fromStep[6]);
        assertEquals(4, drawsToFinish(renderer, fromStep, g));

        short[] twice = renderer.createSprite(0, 0, 0, 0, 2, 0, -1, 2);
        assertEquals("a loop of 2 plays the run twice", 12, drawsToFinish(renderer, twice, g));

        short[] endless = renderer.createSprite(0, 0, 0, 0, 2, 0, -1, 0);
        int starts = 0;
        for (int i = 0; i < 18; i++) {
            renderer.drawSprite(g, endless);
            if (endless[7] == endless[8]) {
                starts++;
            }
        }
        assertFalse(SpriteRenderer.isFinished(endless));
        assertEquals("once each time the loop comes round", 3, starts);

        renderer.setAnimation(endless, 1, 1, 0, -1, 0);
        assertEquals(2, endless[6]);
        assertEquals(1, drawsToFinish(renderer, endless, g));

        short[] still = renderer.createSprite(0, 0, 0, 0, 1, 0, -1, 0);
        renderer.drawSprite(g, still, 0, 0, 0, 0, 2);
        assertEquals("a drawn step advances no sprite", 2, still[10]);
    }

    @Test
    public void boxesAreClippedMirroredAndDimmed() {
        SpriteRenderer renderer = testRenderer();
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        renderer.setViewport(0, 0, 1, 1);
        renderer.drawSprite(g, renderer.createSprite(0, 0, 0, 0, 1, 0, -1, 0));
        int[] rgb = GameDriver.pixels(image);
        assertEquals(0xFFFFFF, rgb[0]);
        assertEquals("outside the viewport", 0xFFFFFF, rgb[9]);

        renderer.setViewport(0, 0, 8, 8);
        renderer.drawSprite(g, null, 0, 4, 0, 0, 1);
        renderer.drawSpriteFlipped(g, renderer.createSprite(4, 4, 0, 1, 1, 0, -1, 0), 0, 0, true, false);
        rgb = GameDriver.pixels(image);
        assertEquals("the step's red box", 0xFF0000, rgb[4 * 8]);
        assertEquals("mirrored about x 4", 0x00FF00, rgb[3 * 8 + 5]);
        assertEquals(0xFFFFFF, rgb[3 * 8 + 3]);

        SpriteRenderer.dimBackground = true;
        renderer.drawSprite(g, renderer.createSprite(0, 0, 0, 0, 1, 0, -1, 0), 6, 6);
        SpriteRenderer.dimBackground = false;
        assertEquals("half brightness", 0x7F7F7F, GameDriver.pixels(image)[6 * 8 + 6]);
    }

    @Test
    public void textIsDrawnInRgb555WithItsShadow() {
        SpriteRenderer renderer = testRenderer();
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 40, 20);
        renderer.drawText(g, "WW", 2, 2, 0, 0, 32767, 0, Graphics.LEFT | Graphics.TOP);
        assertFalse("no shadow without an offset", contains(GameDriver.pixels(image), 0));
        renderer.drawText(g, "WW", 2, 2, 1, 1, 32767, 0, Graphics.LEFT | Graphics.TOP);
        assertTrue(contains(GameDriver.pixels(image), 0));
        assertTrue(contains(GameDriver.pixels(image), 0xFFFFFF));
    }

    /** Whether anything but the background colour is there. */
    static boolean drawnOver(int[] rgb, int background) {
        for (int value : rgb) {
            if (value != background) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(int[] rgb, int color) {
        for (int value : rgb) {
            if (value == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textRowsAndSoundCacheLoad() {
        SpriteRenderer renderer = new SpriteRenderer(view);
        renderer.loadTables(null);
        assertEquals(16, renderer.texts.length);
        assertEquals(GameBase.SOUND_PATHS.length, renderer.soundCache.length);
        assertNull(renderer.soundCache[3]);
        int shortest = Math.max(renderer.texts[0][3].length(), renderer.texts[0][4].length());
        String[] menu = view.buildMenuItems();
        for (String row : menu) {
            assertTrue("a menu row as long as the toggles: " + row, row.length() >= shortest);
        }
        assertEquals("hint 8 holds one N", renderer.texts[5][8].indexOf('N'), renderer.texts[5][8].lastIndexOf('N'));

        byte[] flags = new byte[GameBase.SOUND_PATHS.length];
        flags[3] = 1;
        renderer.loadTables(flags);
        assertNotNull(renderer.soundCache[3]);
        assertNull(renderer.soundCache[4]);
        renderer.releaseResource((byte) 3);
        assertNull(renderer.soundCache[3]);
    }

    @Test
    public void lineStatesPageScrollAndWrap() {
        String[] lines = new String[10];
        int height = font.getHeight() * 4;
        int[] state = view.createLineState(font, lines, 100, height);
        assertEquals(4, state[6]);
        assertEquals(3, state[4]);
        assertEquals(9, state[2]);
        int forward = 0;
        while (view.scrollForward(state)) {
            forward++;
        }
        assertEquals(6, forward);
        assertEquals(9, state[4]);
        view.scrollBack(state);
        assertEquals(5, state[3]);

        view.resetScroll(state);
        view.scrollUp(state);
        assertEquals("up from the first row wraps to the last page", 9, state[0]);
        assertEquals(6, state[3]);
        view.scrollDown(state);
        assertEquals(0, state[0]);
        assertEquals(0, state[3]);
        view.scrollDown(state);
        view.scrollDown(state);
        view.scrollDown(state);
        view.scrollDown(state);
        assertEquals(4, state[0]);
        assertEquals("the page follows the cursor", 1, state[3]);

        int[] one = view.createLineState(font, new String[3], 100, font.getHeight() + 2);
        assertEquals(0, one[4]);
        view.scrollDown(one);
        assertEquals(1, one[3]);
        int[] none = view.createLineState(font, new String[0], 100, height);
        assertEquals(-1, none[4]);
    }

    @Test
    public void wrapTextKeepsPunctuationOffTheStartOfALine() {
        int width = font.stringWidth("abc");
        String[] wrapped = view.wrapText(font, new String[] {"abc,def", "xy"}, width, true);
        assertEquals("ab", wrapped[0]);
        assertEquals("abc,defxy", GameDriver.join(wrapped));
        for (String line : wrapped) {
            assertTrue(font.stringWidth(line) <= width);
            assertFalse(line.startsWith(","));
        }
        assertEquals("abc", view.wrapText(font, new String[] {"abc,def"}, width, false)[0]);
    }

    @Test
    public void preferencesRecordSavesAndLoads() throws Exception {
        PrefsStore store = view.recordStore;
        store.putString("word", "tea");
        store.putInt("count", 42);
        store.putBoolean("flag", true);
        store.putString("one", "1");
        store.putString("other", "yes");
        store.putString("number", "x");
        assertFalse("no null value", store.putString("word", null));
        assertFalse("no null key", store.putString(null, "tea"));
        store.save(false);

        GameDriver.setStatic(PrefsStore.class, "instance", null);
        PrefsStore loaded = PrefsStore.getInstance(game.midlet);
        assertNotSame(store, loaded);
        assertEquals("tea", loaded.getString("word", null));
        assertEquals(42, loaded.getInt("count", 0));
        assertTrue(loaded.getBoolean("flag", false));
        assertTrue(loaded.getBoolean("one", false));
        assertFalse("other text reads false, not the default", loaded.getBoolean("other", true));
        assertTrue(loaded.getBoolean("missing", true));
        assertEquals(7, loaded.getInt("number", 7));
        view.recordStore = loaded;
    }

    @Test
    public void saveScoreKeepsTheTopFive() throws Exception {
        int[] stored = {900, 700, 500, 300, 100};
        for (int i = 0; i < 5; i++) {
            view.recordStore.putInt("rank" + i, stored[i]);
        }
        view.saveScore(600);
        assertEquals(2, view.highlightRank);
        assertRanks(900, 700, 600, 500, 300);
        view.saveScore(50);
        assertEquals("off the list", 5, view.highlightRank);
        assertRanks(900, 700, 600, 500, 300);
        view.saveScore(700);
        assertEquals("the first equal row", 1, view.highlightRank);
        assertRanks(900, 700, 700, 600, 500);
        view.saveScore(1000);
        assertEquals(0, view.highlightRank);
    }

    static void assertRanks(int... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], view.recordStore.getInt("rank" + i, -1));
        }
    }

    @Test
    public void soundsAreReleased() throws Exception {
        view.releaseSounds();
        assertNull(GameDriver.getField(view, GameCanvas.class, "sounds"));
    }

    /** A thread that is none of the canvas's workers only enters and leaves the count in run(). */
    @Test
    public void workersAreCountedFromEveryThread() throws Exception {
        Thread[] workers = new Thread[2];
        for (int t = 0; t < workers.length; t++) {
            workers[t] = new Thread(() -> {
                for (int i = 0; i < 2000000; i++) {
                    view.run();
                }
            });
            workers[t].start();
        }
        for (Thread worker : workers) {
            worker.join();
        }
        assertEquals(0, GameCanvas.activeThreads);
    }

    @Test
    public void loadingScreenBeforeTheRendererAndProcessingScreenInALongPause() throws Exception {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        new GameScreen(game.midlet).renderMenu(g);
        int[] rgb = GameDriver.pixels(image);
        assertEquals(0, rgb[0]);
        assertTrue("the loading text", drawnOver(rgb, 0));

        g.setColor(0xFF0000);
        g.fillRect(0, 0, 176, 208);
        view.frameCounter = 0;
        for (int i = 0; i < 5; i++) {
            view.renderMenu(g);
        }
        assertEquals("nothing in a short pause", 0xFF0000, GameDriver.pixels(image)[0]);
        view.renderMenu(g);
        rgb = GameDriver.pixels(image);
        assertEquals(0, rgb[0]);
        assertTrue("the processing text", drawnOver(rgb, 0));
    }
}
