/*
 * Each test plays GameMidlet through GameDriver on a phone whose record stores were just emptied,
 * and checks one job of the game. A test starts the program, taps keys, and polls the canvas's
 * public state (GameCanvas.screenState, the view's sprites, texts, score and record store) until
 * it changes or 20 seconds pass. It then asserts on what it sees. The game runs on its own
 * threads, so every check after a key press waits rather than reading once. The one driver lives
 * in the shared field and is stopped after each test, so the game's threads have ended before the
 * next test resets the statics and starts again.
 */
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
        // Deleting the emulator's store folder means no saved ranks, "max" or sound setting carry
        // over from another test. Tests that need them write them with recordStore.putInt after
        // the start.
        GameDriver.wipeStore();
    }

    @After
    public void stopGame() throws Exception {
        // Null when the start threw before returning. stop calls onDestroy only while game threads
        // remain, then waits for them and the MIDlet to end.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Matches by prefix because some rows carry a suffix, such as the sound row's "label on/off"
     * text. Returns the first match, or -1 when no row starts with the label.
     */
    static int menuRow(GameDriver game, String label) {
        for (int i = 0; i < game.view.menuItems.length; i++) {
            if (game.view.menuItems[i].startsWith(label)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void splashThenLoadingThenMenu() throws Exception {
        game = GameDriver.start(true);
        boolean splash = false;
        boolean menu = false;
        while (!menu) {
            int[] screen = game.screen();
            // The splash is recognised by a white centre pixel with a black corner. Each pass
            // paints the view into a fresh 176x208 image, so the loop samples whatever state the
            // game is in at that moment.
            if (GameDriver.pixel(screen, 88, 104) == 0xFFFFFF && GameDriver.pixel(screen, 4, 4) == 0) {
                assertFalse("the splash comes before the menu", menu);
                splash = true;
            }
            menu = GameCanvas.screenState == 5;
        }
        assertTrue("the splash logo was shown", splash);
        // Field 3 of a sprite is its run. Right after the state turns 5 the menu box is still on
        // run 0, and waitMenuIdle then waits for run 1 before any key is sent.
        assertEquals("the menu opens with its intro", 0, game.view.menuBox[3]);
        game.waitMenuIdle();
        assertEquals(game.text(0, 0), game.currentRow());

        // showSplash is given 3 ticks. Comparing tickTime before and after waitForSplash shows
        // that the wait did not return early.
        long ticks = GameCanvas.tickTime;
        game.view.showSplash("/png/logo-1.png", 0, 3);
        game.view.waitForSplash();
        assertTrue("the splash waits its ticks", GameCanvas.tickTime >= ticks + 3);
    }

    @Test
    public void mainMenuStepsWrapsAndOpensRows() throws Exception {
        game = GameDriver.startToMenu();
        String[] rows = game.view.menuItems;
        // From the first row, up wraps to the last, and the two downs then walk back through rows
        // 0 and 1.
        game.up();
        assertEquals("up from the first row wraps", rows[rows.length - 1], game.currentRow());
        game.down();
        assertEquals(rows[0], game.currentRow());
        game.down();
        assertEquals(rows[1], game.currentRow());

        game.openMenuRow(game.text(0, 17));
        game.waitHighScores();
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
        // Walks down by text rather than by index, so the test does not depend on where the row
        // sits. SOFT_LEFT then opens it and leads to screen state 7.
        while (!game.currentRow().equals(game.text(0, 6))) {
            game.down();
        }
        game.tap(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the about page", () -> GameCanvas.screenState == 7);
    }

    @Test
    public void soundToggleIsSavedByTheExitRowAndReadAtTheNextStart() throws Exception {
        game = GameDriver.startToMenu();
        String sound = game.text(0, 3);
        int row = menuRow(game, sound);
        game.openMenuRow(sound);
        // After the first open the row reads the label plus text(0,9) and sound is off. Each
        // further fire flips the suffix between text(0,8) and text(0,9). Two fires leave it where
        // it started.
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[row]);
        assertFalse(game.view.isSoundEnabled());
        game.fire();
        assertEquals(sound + " " + game.text(0, 8), game.view.menuItems[row]);
        game.fire();
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[row]);

        // The exit row ends the MIDlet. The setting must be in the record store by then, because
        // the next start reads it from there; the store is not wiped between the two starts.
        game.openMenuRow(game.text(0, 7));
        game.waitEnded();

        game = GameDriver.startToMenu();
        assertFalse("the sound setting is read at the start", game.view.isSoundEnabled());
        assertEquals(sound + " " + game.text(0, 9), game.view.menuItems[menuRow(game, sound)]);
    }

    @Test
    public void textPagesOpenScrollAndClose() throws Exception {
        game = GameDriver.startToMenu();
        // Page i is opened by menu entry pages[i] and shows as screen state frames[i]. The two
        // arrays are walked together.
        int[] pages = {5, 6, 19};
        int[] frames = {6, 7, 3};
        for (int p = 0; p < pages.length; p++) {
            // A copy the lambda can capture, because p changes on each pass.
            final int frame = frames[p];
            game.openMenuRow(game.text(0, pages[p]));
            GameDriver.waitUntil("page " + frame, () -> GameCanvas.screenState == frame
                    && game.view.textPageLines != null && SpriteRenderer.isFinished(game.view.textPageBox));
            game.frames(2);
            int[] lines = game.view.textPageLines;
            // In textPageLines, index 3 counts the lines scrolled and the loop stops once index 4
            // equals index 2. The down arrow must exist exactly while they differ.
            assertEquals("the down arrow while lines remain below", lines[4] != lines[2], game.view.downArrow != null);
            int downs = 0;
            while (lines[4] != lines[2]) {
                game.down();
                downs++;
                // Each down scrolls one line, so after n downs index 3 is n.
                assertEquals(downs, lines[3]);
            }
            assertNull(game.view.downArrow);
            if (downs > 0) {
                assertNotNull("the up arrow while lines remain above", game.view.upArrow);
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
            // The ranks are stored best first. rankNames joins each place's label, text(12, i),
            // with its score, for example text(12,0) followed by 900.
            game.view.recordStore.putInt("rank" + i, scores[i]);
        }
        game.openMenuRow(game.text(0, 17));
        game.waitHighScores();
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
        // With "max" at 1, mode select offers only modes 0 and 1.
        game.view.recordStore.putInt("max", 1);
        game.openMenuRow(game.text(0, 0));
        GameDriver.waitUntil("the story", () -> GameCanvas.screenState == 10 && game.view.storyLines != null
                && SpriteRenderer.isFinished(game.view.storyBox));
        int[] lines = game.view.storyLines;
        // Index 4 below index 2 means the story has more lines than its box shows. Down and fire
        // each scroll one line, so index 3 goes 1, then 2.
        assertTrue("the story is longer than its box", lines[4] < lines[2]);
        game.down();
        assertEquals(1, lines[3]);
        game.fire();
        assertEquals(2, lines[3]);
        while (GameCanvas.screenState == 10) {
            game.fire();
        }
        GameDriver.waitUntil("mode select", () -> GameCanvas.screenState == 9 && game.view.modeCursor != null);
        assertEquals(1, game.view.maxUnlocked);
        game.down();
        assertEquals(1, game.view.modeIndex);
        game.down();
        // Down from mode 1 wraps to 0 instead of reaching mode 2, because only modes up to
        // maxUnlocked can be chosen.
        assertEquals("only the unlocked modes", 0, game.view.modeIndex);
        game.up();
        assertEquals(1, game.view.modeIndex);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();

        // "max" is still 1, so newGame can reach mode 1 after SOFT_RIGHT has returned to the menu.
        game.newGame(1);
    }

    @Test
    public void modeZeroServeSeatsRestAndClearTheStages() throws Exception {
        game = GameDriver.startInMode(0);
        GameScreen view = game.view;
        // sounds and musicSound are private to GameCanvas and are read by reflection. Element 2
        // must be the music playing in mode 0.
        Vector sounds = (Vector) GameDriver.getField(view, GameCanvas.class, "sounds");
        assertSame("the mode's sound", sounds.elementAt(2), GameDriver.getField(view, GameCanvas.class, "musicSound"));
        assertFalse("the stage's start sound plays", view.isSoundFinished());

        game.choose(0);
        game.fire();
        // Choices 0 and 4 in the idle state 0 only show a hint. Each hint is closed with fire, and
        // the player stays in state 0.
        assertEquals(game.text(5, 9), GameDriver.join(view.hintText));
        game.fire();
        game.choose(4);
        game.fire();
        assertEquals(game.text(5, 10), GameDriver.join(view.hintText));
        game.fire();
        assertEquals(0, view.playerSprite[17]);

        // Raising spawnCounter brings a customer soon. Field 17 of a customer at 2 means seated,
        // and field 19 is its seat, whose seat sprite then reads 1.
        view.spawnCounter = 100;
        GameDriver.waitUntil("a customer sits down", () -> view.enemies.size() > 0
                && ((short[]) view.enemies.elementAt(0))[17] == 2);
        short[] customer = (short[]) view.enemies.elementAt(0);
        int seat = customer[19];
        assertEquals(1, view.enemySprites[seat][17]);
        game.choose(3);
        game.fire();
        // Serving runs through states 10 (pick a seat on the ring) and 11. The seat sprite returns
        // to 0 once the customer's field 17 is 3. Key 1 then cancels state 10 back to 0.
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
        // Customers also come by themselves: none may leave now, and one that has left is told.
        game.keepCustomers();
        // closeHint clears any hint that showed up while waiting, so the hint asserted below is
        // the lost seat's.
        game.closeHint();
        int kills = view.killCount;
        int score = view.score;
        // Field 18 of a seat is the wait that keepCustomers resets. Pushing only this seat's to 10
        // makes exactly this customer leave and costs ENEMY_VALUES[late][1] points. The hint shows
        // that amount in place of N.
        view.enemySprites[late][18] = 10;
        GameDriver.waitUntil("the seat is lost", () -> view.killCount == kills + 1);
        int lost = GameScreen.ENEMY_VALUES[late][1];
        assertEquals(game.text(5, 8).replace("N", String.valueOf(lost)), GameDriver.join(view.hintText));
        GameDriver.waitUntil("the points are taken", () -> view.score == score - lost);
        game.fire();

        // Health is field 20 of the player. Resting (state 7) from 600 must end at 1000.
        view.playerSprite[20] = 600;
        game.choose(5);
        game.fire();
        game.waitState(7);
        game.waitState(0);
        assertEquals("rest refills health", 1000, view.playerSprite[20]);

        // "max" is set above the mode about to open. After mode 0 is cleared and mode 1 starts,
        // "max" must still read 2, not 1.
        view.recordStore.putInt("max", 2);
        game.clearMode();
        game.playUntil("mode 1", () -> view.gameMode == 1);
        assertEquals("a mode opened before stays open", 2, view.recordStore.getInt("max", 0));
    }

    @Test
    public void modeOneOrdersScoreAndAnEmptiedSlotWaitsForARefill() throws Exception {
        game = GameDriver.startInMode(1);
        GameScreen view = game.view;
        int slot = -1;
        // Orders are served right until one needs slot 1 or 2, chosen the same way makeOrder picks
        // its choice.
        while (slot == -1) {
            GameDriver.waitUntil("an order", () -> view.orderSprite != null && view.playerSprite[17] == 0);
            short[] order = view.orderSprite;
            short[] item = GameScreen.ITEM_DEFS[order[23]];
            assertEquals(game.text(4, item[0]) + game.text(3, item[1]), GameDriver.join(view.infoText));
            // Field 18 of the order is its timer. It starts from TIMER_DEFS[order[16]][2], so a
            // smaller value means it is already counting down.
            assertTrue("the order's timer runs", order[18] < GameScreen.TIMER_DEFS[order[16]][2]);
            slot = item[4] == 1 ? 1 : item[3] == 1 ? 2 : -1;
            if (slot != -1) {
                // Field 19 of the slot is lowered before the order is made, so that serving it
                // leaves field 20 at 1. The test reads that as the slot having run dry.
                view.slotSprites[slot][19] = 41;
            }
            int hits = view.hitCount;
            int score = view.score;
            game.makeOrder(true);
            game.playUntil("the hit", () -> view.hitCount == hits + 1);
            // A right order adds one hit and the points of its seat's ENEMY_VALUES entry. Both are
            // polled, because they may arrive on different updates.
            game.playUntil("its points", () -> view.score == score + GameScreen.ENEMY_VALUES[item[6]][0]);
        }
        assertEquals("the slot ran dry", 1, view.slotSprites[slot][20]);

        game.playUntil("the next order", () -> view.orderSprite != null && view.playerSprite[17] == 0);
        game.takeOrderAt(0);
        game.choose(slot);
        game.fire();
        // Choosing the dry slot shows hint text(5,0) and keeps the player in state 1. Key 1 then
        // backs out to state 0.
        assertEquals(game.text(5, 0), GameDriver.join(view.hintText));
        assertEquals("an empty slot is refused", 1, view.playerSprite[17]);
        game.closeHint();
        game.tap(Canvas.KEY_NUM1);
        game.waitState(0);

        game.choose(4);
        game.fire();
        // Choice 4 leads to state 2, where choosing the slot starts the refill (state 6). The
        // refill ends with field 20 at 0, field 19 at 100 and the player idle again.
        game.waitState(2);
        game.choose(slot);
        game.fire();
        game.waitState(6);
        // A final copy for the lambda, because slot was reassigned in the loop.
        final int refilled = slot;
        game.playUntil("the refill", () -> view.slotSprites[refilled][20] == 0 && view.playerSprite[17] == 0);
        assertEquals(100, view.slotSprites[slot][19]);

        game.clearMode();
        game.playUntil("mode 2", () -> view.gameMode == 2);
        assertEquals(2, view.recordStore.getInt("max", 0));
    }

    @Test
    public void modeOneWrongOrderOrTimeOutEndsTheGame() throws Exception {
        game = GameDriver.startInMode(1);
        GameScreen view = game.view;
        // makeOrder(false) takes the order at the next seat round the ring and presses key 3. In
        // mode 1 that ends the game with reason 5.
        game.makeOrder(false);
        game.playUntil("the ending", () -> GameCanvas.screenState == 8 && view.endingLines != null);
        assertEquals(5, view.endReason);
        assertEquals(game.text(1, 5), GameDriver.join(view.endingText));

        game.waitTyped(() -> view.endingText);
        game.fire();
        game.waitHighScores();
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
        // The same view goes through the ending, the high scores and the menu, then into a new
        // mode 1 game. Setting the order's timer to 1 lets it expire, which ends the game with
        // reason 4.
        game.play(1);
        GameDriver.waitUntil("an order", () -> view.orderSprite != null);
        view.orderSprite[18] = 1;
        game.playUntil("the ending", () -> GameCanvas.screenState == 8);
        assertEquals(4, view.endReason);
    }

    @Test
    public void modeTwoWrongOrdersCostNothingTheGoalPaysAndCreditsRoll() throws Exception {
        game = GameDriver.startInMode(2);
        GameScreen view = game.view;
        int score = view.score;
        game.makeOrder(false);
        // In mode 2 a wrong order only shows text(6,4). Play goes on with the score and hit count
        // unchanged.
        game.playUntil("the wrong order is told", () -> GameDriver.join(view.infoText).equals(game.text(6, 4)));
        game.playUntil("the next order", () -> view.orderSprite != null && view.playerSprite[17] == 0);
        assertEquals(1, GameCanvas.screenState);
        assertEquals(score, view.score);
        assertEquals(0, view.hitCount);

        // One hit below the stage goal, so the next right order clears stage 0 and
        // STAGE_REWARDS[0] is added after the banner.
        view.hitCount = (short) (GameScreen.STAGE_GOALS[2][0] - 1);
        game.makeOrder(true);
        game.playUntil("stage 2", () -> view.stageIndex == 1 && view.bannerSprite != null);
        game.passBanner();
        game.playUntil("the reward", () -> view.score == score + GameScreen.STAGE_REWARDS[0]);

        game.toLastStage();
        view.hitCount = (short) (GameScreen.STAGE_GOALS[2][2] - 1);
        // With score 500 the saved rank must be 500 plus STAGE_REWARDS[2]. Resetting the
        // customers' waits on every poll keeps a leaving customer from taking points first.
        view.score = 500;
        game.keepCustomers();
        game.makeOrder(true);
        game.playUntil("the last goal", () -> {
            game.keepCustomers();
            return view.overlay != null;
        });
        game.playUntil("the credits", () -> GameCanvas.screenState == 2 && view.creditsLines != null);
        game.waitTyped(() -> view.creditsText);
        game.fire();
        game.waitHighScores();
        assertEquals("the last stage's reward is saved", game.text(12, 0) + (500 + GameScreen.STAGE_REWARDS[2]),
                view.rankNames[0]);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
        game.play(0);
        game.frames(5);
        // The score of the finished game does not carry over. The new game starts at 100.
        assertEquals("the next game starts at its own score", 100, view.score);
    }

    @Test
    public void gameOverTypesTheEndingAndSavesTheScoreIntoTheTopFive() throws Exception {
        game = GameDriver.startToMenu();
        GameScreen view = game.view;
        int[] scores = {900, 700, 500, 300, 100};
        for (int i = 0; i < 5; i++) {
            view.recordStore.putInt("rank" + i, scores[i]);
        }
        view.recordStore.putInt("max", 2);
        game.play(2);
        // 600 ranks between 700 and 500. So highlightRank is 2, 500 and 300 move down one place,
        // 100 drops out, and place 4 holds 300.
        view.score = 600;
        view.timeLeft = 0;
        game.playUntil("the ending", () -> GameCanvas.screenState == 8 && view.endingLines != null);
        assertEquals("time is up", 2, view.endReason);
        assertEquals(15, view.endingBox[2]);
        int typed = view.scrollChar;
        // The ending types itself out: first the test waits for any progress of scrollChar or
        // scrollLine, then for the last character.
        GameDriver.waitUntil("typing", () -> view.scrollChar > typed || view.scrollLine > 0);
        game.waitTyped(() -> view.endingText);
        game.fire();
        game.waitHighScores();
        assertEquals(2, view.highlightRank);
        assertEquals(game.text(12, 2) + 600, view.rankNames[2]);
        assertEquals(game.text(12, 4) + 300, view.rankNames[4]);
    }

    @Test
    public void creditsTypeOutThenSaveTheScore() throws Exception {
        game = GameDriver.startInMode(2);
        GameScreen view = game.view;
        view.score = 1234;
        // clearMode starts its loop of stages from stageIndex, so moving it to 2 plays only the
        // stages from there on.
        view.stageIndex = 2;
        game.clearMode();
        game.playUntil("the credits", () -> GameCanvas.screenState == 2 && view.creditsLines != null);
        // The credits are the whole of text row 2. The store is empty, so 1234 takes place 0.
        assertEquals(GameDriver.join(view.renderer.texts[2]), GameDriver.join(view.creditsText));
        game.waitTyped(() -> view.creditsText);
        game.fire();
        game.waitHighScores();
        assertEquals(0, view.highlightRank);
        assertEquals(game.text(12, 0) + 1234, view.rankNames[0]);
    }

    @Test
    public void pauseAndMenuReturnToPlay() throws Exception {
        game = GameDriver.startInMode(0);
        game.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("the pause screen", () -> GameCanvas.screenState == 4);
        game.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("play", () -> GameCanvas.screenState == 1);

        // SOFT_LEFT during play opens the menu with text(0,1) as the current row, and fire on it
        // resumes play.
        game.tap(GameDriver.SOFT_LEFT);
        game.waitMenuIdle();
        assertEquals(game.text(0, 1), game.currentRow());
        game.fire();
        GameDriver.waitUntil("play", () -> GameCanvas.screenState == 1);

        Display display = Display.getDisplay(game.midlet);
        // Making a Form current hides the canvas, which must pause the game (state 4). Putting the
        // canvas back and pressing SOFT_RIGHT resumes it.
        display.setCurrent(new Form("call"));
        GameDriver.waitUntil("the pause screen", () -> GameCanvas.screenState == 4);
        display.setCurrent(game.view);
        game.frames(3);
        game.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("play", () -> GameCanvas.screenState == 1);

        // hideNotify waits on the host's event thread for the workers. The test holds the count
        // as a worker still in run() does, and repaints once hideNotify has begun: the game's own
        // workers leave run() only then.
        synchronized (GameCanvas.class) {
            GameCanvas.activeThreads++;
        }
        display.callSerially(game.view::hideNotify);
        // The count falls to 1 once every game worker has left. Only the test's own increment
        // remains, and hideNotify is still waiting on it.
        GameDriver.waitUntil("the game's workers to leave", () -> GameCanvas.activeThreads == 1);
        Thread worker = new Thread(game.view::repaintNow);
        worker.start();
        worker.join(5000);
        // A repaint on another thread must return within 5 seconds while hideNotify holds the
        // event thread. A worker still alive after join means it is blocked.
        boolean waited = worker.isAlive();
        synchronized (GameCanvas.class) {
            // Dropping the held count lets hideNotify finish and pause, and lets stop's wait for 0
            // threads succeed later.
            GameCanvas.activeThreads--;
        }
        assertFalse("a worker waits for a paint that hideNotify holds up", waited);
        GameDriver.waitUntil("the pause screen", () -> GameCanvas.screenState == 4);
        display.callSerially(game.view::showNotify);
        game.frames(3);
        game.tap(GameDriver.SOFT_RIGHT);
        GameDriver.waitUntil("play", () -> GameCanvas.screenState == 1);
    }

    @Test
    public void helpPopupWhileHashIsHeldAndAfterModeOneBanner() throws Exception {
        game = GameDriver.startToMenu();
        GameScreen view = game.view;
        view.recordStore.putInt("max", 1);
        game.newGame(1);
        game.passBanner();
        GameDriver.waitUntil("the help", () -> view.helpSprite != null);
        game.frames(5);
        // The help popup after the mode 1 banner stays until a key is pressed, not for a fixed
        // time.
        assertNotNull("the help stays until a key", view.helpSprite);
        game.fire();
        assertNull(view.helpSprite);
        game.closeHint();

        game.press(Canvas.KEY_POUND);
        GameDriver.waitUntil("the popup", () -> view.popupSprite != null);
        game.frames(5);
        // The # popup is tied to the key being held: it stays while # is down and closes after
        // release.
        assertNotNull("the popup stays while # is held", view.popupSprite);
        game.release(Canvas.KEY_POUND);
        GameDriver.waitUntil("the popup closes", () -> view.popupSprite == null);

        game.tap(GameDriver.SOFT_LEFT);
        game.waitMenuIdle();
        game.play(0);
        // Returning to the menu and starting mode 0 must drop the sprite that only mode 1 uses.
        assertNull("mode 1's order panel is gone in mode 0", view.modePanelSprite);
    }

    @Test
    public void keyOneCancelsExceptDuringTimedActions() throws Exception {
        game = GameDriver.startInMode(0);
        game.choose(3);
        game.fire();
        game.waitState(10);
        game.closeHint();
        game.tap(Canvas.KEY_NUM1);
        game.waitState(0);
        game.choose(5);
        game.fire();
        game.waitState(7);
        game.tap(Canvas.KEY_NUM1);
        // Key 1 cancels state 10, but not rest (state 7), which runs on to its end.
        assertEquals("rest goes on", 7, game.view.playerSprite[17]);
    }

    @Test
    public void exitRowStopsTheSoundsAndEndsTheMidlet() throws Exception {
        game = GameDriver.startToMenu();
        Sound menuSound = (Sound) ((Vector) GameDriver.getField(game.view, GameCanvas.class, "sounds")).elementAt(0);
        assertSame(menuSound, GameDriver.getField(game.view, GameCanvas.class, "musicSound"));
        GameDriver.waitUntil("the menu sound", () -> menuSound.getState() == Sound.SOUND_PLAYING);
        // gain is private to Sound and read by reflection. The menu music is element 0 of the
        // sounds and must play at 255, with no effect sound running.
        assertEquals("the music plays at the set volume", 255, GameDriver.getField(menuSound, Sound.class, "gain"));
        assertTrue("no sound effect in the menu", game.view.isSoundFinished());
        game.openMenuRow(game.text(0, 7));
        game.waitEnded();
        assertEquals(Sound.SOUND_STOPPED, menuSound.getState());
    }

    @Test
    public void unlockedModesScoresAndSoundSurviveARestart() throws Exception {
        game = GameDriver.startToMenu();
        // Opening the sound row once turns sound off, as the toggle test shows. The setting is
        // saved when the program ends.
        game.openMenuRow(game.text(0, 3));
        game.play(0);
        GameScreen view = game.view;
        game.clearMode();
        game.playUntil("mode 1", () -> view.gameMode == 1);
        int score = view.score;
        game.passBanner();
        GameDriver.waitUntil("an order", () -> view.orderSprite != null);
        // An order timer of 1 ends the game, so the score after mode 0's clear becomes the only
        // rank.
        view.orderSprite[18] = 1;
        game.playUntil("the ending", () -> GameCanvas.screenState == 8 && view.endingLines != null);
        game.waitTyped(() -> view.endingText);
        game.fire();
        game.waitHighScores();
        game.stop();

        game = GameDriver.startToMenu();
        assertFalse(game.view.isSoundEnabled());
        game.openMenuRow(game.text(0, 17));
        game.waitHighScores();
        assertEquals(game.text(12, 0) + score, game.view.rankNames[0]);
        game.tap(GameDriver.SOFT_RIGHT);
        game.waitMenuIdle();
        game.openMenuRow(game.text(0, 0));
        GameDriver.waitUntil("the story", () -> GameCanvas.screenState == 10);
        while (GameCanvas.screenState == 10) {
            game.fire();
        }
        GameDriver.waitUntil("mode select", () -> GameCanvas.screenState == 9);
        // The restart must read back the sound setting, the rank and "max" at 1 from the record
        // store that survived stop.
        assertEquals(1, game.view.maxUnlocked);
    }
}
