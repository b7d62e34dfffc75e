import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.GameCanvas;

public class GameJobsTest {
    GameDriver game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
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
        game = GameDriver.startToMenu();
        assertEquals(game.text(0, 0), game.currentRow());
    }
}
