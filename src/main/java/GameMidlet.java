import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    GameScreen view;
    private static boolean isMasTrialStarted = false;
    /**
     * The trial check runs only on the first start. startApp is called again when resuming after
     * pauseApp, and the static flag skips the check then.
     */
    protected void startApp()
        throws MIDletStateChangeException
    {
		// A failed check ends the MIDlet before startGame, so no frame updates are ever enabled.
		if(!isMasTrialStarted) {
			if(!TrialOnLaunches.checkOnLaunchesBilling(this))
			{
				notifyDestroyed();
				return;
			}
			isMasTrialStarted = true;
		}
        startGame();
    }

    protected void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
		view.onDestroy();
    }

    protected void pauseApp()
    {
        view.onIdle();
    }

    protected void startGame()
        throws MIDletStateChangeException
    {
		view.enableUpdates();
    }

    public GameMidlet()
    {
        view = new GameScreen(this);
        Display.getDisplay(this).setCurrent(view);
    }
}
