import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sincetimes.billing.midp.TrialOnLaunches;

import app.game.GameCanvas;
import app.io.PrefsStore;

/**
 * Starts GameMidlet in MicroEmulator in this JVM, as a phone would, and plays it through the
 * canvas's key events. Record stores are files under a home folder of the test's own, so they
 * survive a restart; each start is a new start of the program (the VM's statics set back).
 */
public class GameDriver {
    static final File HOME = new File("target/phone-home");
    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    GameMidlet midlet;
    GameScreen view;

    /** Empties the phone's record stores. */
    static void wipeStore() {
        deleteTree(new File(HOME, ".microemulator"));
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Starts the program as the phone does; an unpaid start ends within Headless.main. */
    static GameDriver start(boolean paid) throws Exception {
        // A new start of the program: the statics a fresh VM would have
        setStatic(GameMidlet.class, "isMasTrialStarted", false);
        setStatic(PrefsStore.class, "instance", null);
        TrialOnLaunches.setPaid(paid);
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        GameDriver game = new GameDriver();
        game.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game.view = game.midlet == null ? null : game.midlet.view;
        return game;
    }

    /** Starts behind the trial check in a new game of the mode, with the modes up to it open. */
    static GameDriver startInMode(int mode) throws Exception {
        GameDriver game = startToMenu();
        game.view.recordStore.putInt("max", mode);
        game.play(mode);
        return game;
    }

    /** Starts behind the trial check and waits for the main menu to take keys. */
    static GameDriver startToMenu() throws Exception {
        GameDriver game = start(true);
        game.waitMenuIdle();
        return game;
    }

    void waitMenuIdle() {
        waitUntil("the main menu", () -> GameCanvas.screenState == 5 && view.menuBox != null
                && view.menuBox[3] == 1 && view.menuCursor != null);
    }

    /** The high-score list takes keys only once its box has opened. */
    void waitHighScores() {
        waitUntil("high scores", () -> GameCanvas.screenState == 11 && SpriteRenderer.isFinished(view.rankListBox));
    }

    /** Leaves as the phone does: destroyApp, then waits for the game's threads to end. */
    void stop() throws Exception {
        if (view != null && GameCanvas.activeThreads > 0) {
            view.onDestroy();
        }
        waitEnded();
    }

    /** The last thread leaves the count just before it ends the MIDlet, so both are waited for. */
    void waitEnded() {
        waitUntil("the game's threads end", () -> GameCanvas.activeThreads == 0);
        waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a few updates of the render loop. */
    void frames(int count) {
        sleep(count * 170L);
    }

    void press(int key) {
        view.keyPressed(key);
    }

    void release(int key) {
        view.keyReleased(key);
    }

    /** A short tap, then time for the game to act on it. */
    void tap(int key) {
        press(key);
        release(key);
        frames(2);
    }

    int action(int gameAction) {
        return view.getKeyCode(gameAction);
    }

    void up() { tap(action(Canvas.UP)); }
    void down() { tap(action(Canvas.DOWN)); }
    void left() { tap(action(Canvas.LEFT)); }
    void right() { tap(action(Canvas.RIGHT)); }
    void fire() { tap(action(Canvas.FIRE)); }

    /** Moves the menu cursor to the row with this text and opens it. */
    void openMenuRow(String label) {
        for (int i = 0; i < view.menuItems.length && !currentRow().startsWith(label); i++) {
            down();
        }
        if (!currentRow().startsWith(label)) {
            throw new AssertionError("no menu row " + label);
        }
        fire();
    }

    /** From the main menu: the story, then mode select, then the mode's first stage. */
    void newGame(int mode) {
        openMenuRow(text(0, 0));
        waitUntil("the story", () -> GameCanvas.screenState == 10 && view.storyLines != null);
        while (GameCanvas.screenState == 10) {
            fire();
        }
        waitUntil("mode select", () -> GameCanvas.screenState == 9 && view.modeCursor != null);
        for (int i = 0; i < mode; i++) {
            down();
        }
        fire();
        waitUntil("mode " + mode, () -> GameCanvas.screenState == 1 && view.gameMode == mode);
    }

    /** A new game in the mode, with the banner, the help and the hint passed. */
    void play(int mode) {
        newGame(mode);
        passBanner();
        while (view.helpSprite != null || view.hintSprite != null) {
            fire();
        }
    }

    /** Pages through the stage banner with keys until it closes. */
    void passBanner() {
        while (view.bannerSprite != null) {
            waitUntil("the banner to open", () -> view.bannerSprite == null
                    || SpriteRenderer.isFinished(view.bannerSprite));
            fire();
        }
    }

    /** Waits while the game plays on, closing each hint and help that it shows. */
    void playUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            if (view.hintSprite != null || view.helpSprite != null) {
                fire();
            }
            return condition.getAsBoolean();
        });
    }

    /** Reaches the goal of the stage: the clock in mode 0, the hit count in the others. */
    void reachGoal() {
        if (view.gameMode == 0) {
            view.timerTicks = 55;
            view.timerSeconds = GameScreen.STAGE_GOALS[0][view.stageIndex] - 1;
        } else {
            view.hitCount = GameScreen.STAGE_GOALS[view.gameMode][view.stageIndex];
        }
    }

    /** Clears each stage left in the mode; after the last the game moves on by itself. */
    void clearMode() {
        toLastStage();
        reachGoal();
    }

    /** Clears each stage before the mode's last, and passes the last stage's banner. */
    void toLastStage() {
        int last = GameScreen.STAGE_GOALS[view.gameMode].length - 1;
        for (int stage = view.stageIndex; stage < last; stage++) {
            final int next = stage + 1;
            reachGoal();
            playUntil("stage " + next, () -> view.stageIndex == next && view.bannerSprite != null);
            passBanner();
        }
    }

    /** Sets back each seated customer's wait: none leaves, or takes the pending points, for a while. */
    void keepCustomers() {
        for (short[] seat : view.enemySprites) {
            seat[18] = 0;
        }
    }

    /** Waits for the typing of the ending or the credits to reach the last character. */
    void waitTyped(Supplier<String[]> text) {
        waitUntil("the text typed out", () -> view.scrollLine == text.get().length - 1
                && view.scrollChar == text.get()[view.scrollLine].length());
    }

    /** Choice 0, then the seat on the ring: the player takes the order there and waits for a slot. */
    void takeOrderAt(int seat) {
        choose(0);
        fire();
        waitState(13);
        ring(seat);
        fire();
        waitState(1);
    }

    /** Makes the current order: choice 0, its seat (the next one when wrong), its slot or key 3. */
    void makeOrder(boolean right) {
        waitUntil("an order", () -> view.orderSprite != null && view.playerSprite[17] == 0);
        short[] item = GameScreen.ITEM_DEFS[view.orderSprite[23]];
        view.playerSprite[20] = 1000;
        takeOrderAt(right ? item[6] : (item[6] + 1) % 8);
        if (right && item[4] == 1) {
            choose(1);
            fire();
        } else if (right && item[3] == 1) {
            choose(2);
            fire();
        } else {
            closeHint();
            tap(Canvas.KEY_NUM3);
        }
    }

    /** Lets the player's new state show its hint, and closes it. */
    void closeHint() {
        frames(2);
        while (view.hintSprite != null) {
            fire();
        }
    }

    /** Moves the item cursor to the choice with this id, in the player's state. */
    void choose(int choice) {
        closeHint();
        short[] choices = GameScreen.STATE_CHOICES[view.playerSprite[17]];
        for (int i = 0; i < 8 && choices[view.itemFocus] != choice; i++) {
            right();
        }
        assertEquals(choice, choices[view.itemFocus]);
    }

    /** Moves the ring cursor to the seat. */
    void ring(int seat) {
        closeHint();
        for (int i = 0; i < 8 && view.ringFocus != seat; i++) {
            right();
        }
        assertEquals(seat, view.ringFocus);
    }

    void waitState(int state) {
        waitUntil("player state " + state, () -> view.playerSprite[17] == state);
    }

    String currentRow() {
        return view.menuItems[view.menuCursor[0]];
    }

    String text(int row, int entry) {
        return view.renderer.texts[row][entry];
    }

    /** The lines of a wrapped text joined again. */
    static String join(String[] lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line);
        }
        return text.toString();
    }

    /** What the game paints now, as RGB values of the 176x208 screen. */
    int[] screen() {
        Image image = Image.createImage(176, 208);
        view.paint(image.getGraphics());
        return pixels(image);
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 176 + x];
    }

    /** The image's RGB values, row after row. */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static Object getField(Object target, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
