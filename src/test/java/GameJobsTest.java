import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

import app.game.GameCanvas;

/** One test for each job of the game, played through GameMidlet in MicroEmulator. */
public class GameJobsTest {
    GameDriver game;

    @Before
    public void freshPhone() {
        GameDriver.wipeStore();
    }

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    static int menuRow(GameDriver game, String label) {
        for (int i = 0; i < game.view.menuItems.length; i++) {
            if (game.view.menuItems[i].startsWith(label)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void unpaidStartEndsAtTheTrialCheck() throws Exception {
        game = GameDriver.start(false);
        assertNull("the MIDlet has ended", game.midlet);
        game.waitEnded();
        game.frames(15);
        assertNotEquals("no menu opens", 5, GameCanvas.pendingFrame);
    }

    @Test
    public void splashThenLoadingThenMenu() throws Exception {
        game = GameDriver.start(true);
        boolean splash = false;
        boolean menu = false;
        while (!menu) {
            int[] screen = game.screen();
            if (GameDriver.pixel(screen, 88, 104) == 0xFFFFFF && GameDriver.pixel(screen, 4, 4) == 0) {
                assertFalse("the splash comes before the menu", menu);
                splash = true;
            }
            menu = GameCanvas.pendingFrame == 5;
        }
        assertTrue("the splash logo was shown", splash);
        assertEquals("the menu opens with its intro", 0, game.view.menuBox[3]);
        game.waitMenuIdle();
        assertEquals(game.text(0, 0), game.currentRow());
    }

    @Test
    public void mainMenuStepsWrapsAndOpensRows() throws Exception {
        game = GameDriver.startToMenu();
        String[] rows = game.view.menuItems;
        game.up();
        assertEquals("up from the first row wraps", rows[rows.length - 1], game.currentRow());
        game.down();
        assertEquals(rows[0], game.currentRow());
        game.down();
        assertEquals(rows[1], game.currentRow());

        game.openMenuRow(game.text(0, 17));
        GameDriver.waitUntil("high scores", () -> GameCanvas.pendingFrame == 11);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
        while (!game.currentRow().equals(game.text(0, 6))) {
            game.down();
        }
        game.tap(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the about page", () -> GameCanvas.pendingFrame == 7);
    }

    @Test
    public void soundToggleIsSavedByTheExitRowAndReadAtTheNextStart() throws Exception {
        game = GameDriver.startToMenu();
        String sound = game.text(0, 3);
        int row = menuRow(game, sound);
        game.openMenuRow(sound);
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[row]);
        assertFalse(game.view.isSoundEnabled());
        game.fire();
        assertEquals(sound + " " + game.text(0, 8), game.view.menuItems[row]);
        game.fire();
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[row]);

        game.openMenuRow(game.text(0, 7));
        game.waitEnded();

        game = GameDriver.startToMenu();
        assertFalse("the sound setting is read at the start", game.view.isSoundEnabled());
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[menuRow(game, sound)]);
    }

    @Test
    public void textPagesOpenScrollAndClose() throws Exception {
        game = GameDriver.startToMenu();
        int[] pages = {5, 6, 19};
        int[] frames = {6, 7, 3};
        for (int p = 0; p < pages.length; p++) {
            final int frame = frames[p];
            game.openMenuRow(game.text(0, pages[p]));
            GameDriver.waitUntil("page " + frame, () -> GameCanvas.pendingFrame == frame
                    && game.view.transitionState != null && SpriteRenderer.isFinished(game.view.transitionBox));
            game.frames(2);
            int[] lines = game.view.transitionState;
            assertEquals("the down arrow while lines remain below", lines[4] != lines[2], game.view.transitionRight != null);
            int downs = 0;
            while (lines[4] != lines[2]) {
                game.down();
                downs++;
                assertEquals(downs, lines[3]);
            }
            assertNull(game.view.transitionRight);
            if (downs > 0) {
                assertNotNull("the up arrow while lines remain above", game.view.transitionLeft);
                game.up();
                assertEquals(downs - 1, lines[3]);
            }
            game.tap(GameDriver.SOFT_RIGHT);
            game.waitMenuIdle();
        }
    }

    @Test
    public void highScoresShowTheStoredScores() throws Exception {
        game = GameDriver.startToMenu();
        int[] scores = {900, 700, 500, 300, 100};
        for (int i = 0; i < 5; i++) {
            game.view.recordStore.putInt("rank" + i, scores[i]);
        }
        game.openMenuRow(game.text(0, 17));
        GameDriver.waitUntil("high scores", () -> GameCanvas.pendingFrame == 11
                && SpriteRenderer.isFinished(game.view.rankListBox));
        for (int i = 0; i < 5; i++) {
            assertEquals(game.text(12, i) + scores[i], game.view.rankNames[i]);
        }
        assertEquals(4, game.view.rankLines[4]);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
    }

    @Test
    public void newGameStoryThenModeSelect() throws Exception {
        game = GameDriver.startToMenu();
        game.view.recordStore.putInt("max", 1);
        game.openMenuRow(game.text(0, 0));
        GameDriver.waitUntil("the story", () -> GameCanvas.pendingFrame == 10 && game.view.settingsLines != null
                && SpriteRenderer.isFinished(game.view.settingsBox));
        int[] lines = game.view.settingsLines;
        assertTrue("the story is longer than its box", lines[4] < lines[2]);
        game.down();
        assertEquals(1, lines[3]);
        game.fire();
        assertEquals(2, lines[3]);
        while (GameCanvas.pendingFrame == 10) {
            game.fire();
        }
        GameDriver.waitUntil("mode select", () -> GameCanvas.pendingFrame == 9 && game.view.rankCursor != null);
        assertEquals(1, game.view.maxUnlocked);
        game.down();
        assertEquals(1, game.view.rankIndex);
        game.down();
        assertEquals("only the unlocked modes", 0, game.view.rankIndex);
        game.up();
        assertEquals(1, game.view.rankIndex);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();

        game.newGame(1);
        assertEquals(1, game.view.gameMode);
    }

    @Test
    public void modeZeroServeSeatsRestAndClearTheStages() throws Exception {
        game = GameDriver.startToMenu();
        game.newGame(0);
        GameScreen view = game.view;

        game.choose(0);
        game.fire();
        assertEquals(game.text(5, 9), GameDriver.join(view.hintText));
        game.fire();
        game.choose(4);
        game.fire();
        assertEquals(game.text(5, 10), GameDriver.join(view.hintText));
        game.fire();
        assertEquals(0, view.playerSprite[17]);

        view.spawnCounter = 100;
        GameDriver.waitUntil("a customer sits down", () -> view.enemies.size() > 0
                && ((short[]) view.enemies.elementAt(0))[17] == 2);
        short[] customer = (short[]) view.enemies.elementAt(0);
        int seat = customer[19];
        assertEquals(1, view.enemySprites[seat][17]);
        game.choose(3);
        game.fire();
        game.waitState(10);
        game.ring(seat);
        game.fire();
        game.waitState(11);
        GameDriver.waitUntil("the customer leaves", () -> customer[17] == 3);
        assertEquals(0, view.enemySprites[seat][17]);
        game.waitState(10);
        game.tap(Canvas.KEY_NUM1);
        game.waitState(0);

        view.spawnCounter = 100;
        GameDriver.waitUntil("another customer sits down", () -> view.enemies.size() > 0
                && ((short[]) view.enemies.lastElement())[17] == 2);
        int late = ((short[]) view.enemies.lastElement())[19];
        int score = view.score;
        view.enemySprites[late][18] = 10;
        GameDriver.waitUntil("the seat is lost", () -> view.killCount == 1);
        int lost = GameScreen.ENEMY_VALUES[late][1];
        assertEquals(game.text(5, 8).replace("N", String.valueOf(lost)), GameDriver.join(view.hintText));
        GameDriver.waitUntil("the points are taken", () -> view.score == score - lost);
        game.fire();

        view.playerSprite[20] = 600;
        game.choose(5);
        game.fire();
        game.waitState(7);
        game.waitState(0);
        assertEquals("rest refills health", 1000, view.playerSprite[20]);

        view.timerTicks = 55;
        view.timerSeconds = 17;
        GameDriver.waitUntil("stage 2", () -> view.stageIndex == 1 && view.bannerSprite != null);
        game.passBanner();
        view.timerTicks = 55;
        view.timerSeconds = 17;
        GameDriver.waitUntil("mode 1", () -> view.gameMode == 1);
        assertEquals(1, view.recordStore.getInt("max", 0));
    }
}
