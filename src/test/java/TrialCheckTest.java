import static org.junit.Assert.*;

import org.junit.Test;

import app.game.GameCanvas;

/**
 * The start behind an unpaid trial, in a JVM of its own: the emulator may show the canvas after
 * the MIDlet has already ended, and the game's threads then run on with nothing to draw to.
 */
public class TrialCheckTest {

    @Test
    public void unpaidStartEndsAtTheTrialCheck() throws Exception {
        GameDriver.wipeStore();
        GameDriver game = GameDriver.start(false);
        assertNull("the MIDlet has ended", game.midlet);
        game.frames(15);
        assertNotEquals("no menu opens", 5, GameCanvas.screenState);
    }
}
