package app.game;

import app.io.PrefsStore;
import app.io.ResourceLoader;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The logo loader, render loop and input loop all run this one run(). Each dispatches by comparing
 * the current thread to its field, then clears that field.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {

	private static final boolean debugEnabled = false;

	public static final String PLATFORM_NOKIA = "NOKIA";
	public static final String DEVICE_N60 = "N60";

	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	public static final int STATE_NONE = 0;
	public static final int STATE_MENU = 0;
	public static final int STATE_GAME = 0;

	public static final int KEY_MENU = -10;
	public static final int KEY_BACK = -11;

	public static final int SCREEN_WIDTH = 176;

	public static final int SCREEN_HEIGHT = 208;

	private static final int MIN_SLEEP_MS = 25;

	public static final boolean DRAW_ENABLED = true;

	public static final boolean SHOW_FPS = false;

	public static boolean vibrationEnabled = false;

	private MIDlet midlet;

	private PrefsStore store;

	private int frameDelay = 200;

	public int renderCount = 0;

	public int loadCount = 0;

	public int inputLoopCount = 0;

	public int busyCount = 0;

	private Thread logoThread, renderThread, inputThread;

	private static boolean logoDone = false;

	private static boolean updateEnabled = false;

	private static boolean gameStarted = false;

	private static boolean logoFailed = false;

	private static boolean paused = false;

	private static volatile boolean running; // false ends the worker loops and their paint waits

	private static boolean firstRun = false;
	
	private static boolean needsReload;

	public static final int KEY_0_UNUSED_PLACEHOLDER_NONE = -1;

	public static int screenState = -1;

	private static Vector pendingTasks;

	private static Vector logoFrames;

	// Number of worker threads currently inside run()
	public static int activeThreads = 0;

	public static long tickTime = 0;

	/* Standard key mapping */
	public static final byte KEY_0 = 0;
	public static final byte KEY_1 = 1;
	public static final byte KEY_2 = 2;
	public static final byte KEY_3 = 3;
	public static final byte KEY_4 = 4;
	public static final byte KEY_5 = 5;
	public static final byte KEY_6 = 6;
	public static final byte KEY_7 = 7;
	public static final byte KEY_8 = 8;
	public static final byte KEY_9 = 9;
	public static final byte KEY_POUND = 10;
	public static final byte KEY_STAR = 11;
	public static final byte KEY_UP = 12;
	public static final byte KEY_DOWN = 13;
	public static final byte KEY_LEFT = 14;
	public static final byte KEY_RIGHT = 15;
	public static final byte KEY_FIRE = 16;
	public static final byte KEY_SOFT_LEFT_MAP = 17;
	public static final byte KEY_SOFT_RIGHT_MAP = 18;

	/* Key states and the keypad direction layout */
	static byte keyState[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };

	static byte keyMap[] = { -1, -1, KEY_UP, -1, KEY_LEFT, KEY_FIRE, KEY_RIGHT,
			-1, KEY_DOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, };

	static final int MODE_DEFAULT = 0;
	static final int MODE_NUMERIC = 1;
	static final int MODE_ALPHA = 2;

	private int keyLayout = MODE_DEFAULT;

	private Image splashImage;

	private int splashColor = -1;

	private int progress;

	private long deadline;

	private static final String SOUND_EXTENSION = ".nokia";

	private Vector sounds = null;

	private int volume = -1;

	private boolean soundEnabled = true;

	private Sound effectSound = null, musicSound = null;

	private int pendingSoundIndex = -1, currentSoundIndex = -1;

	boolean loopMusic;

	/**
	 * Called once the logo images are loaded.
	 */
	public abstract void initGame();

	/**
	 * Called when the canvas is hidden.
	 */
	public abstract void onHide();

	/**
	 * Called when the canvas is shown again.
	 */
	public abstract void onShow();

	/**
	 * Called before the preferences are saved on exit.
	 */
	public abstract void onStop();

	/**
	 * Draws the running game.
	 * 
	 * @param g
	 *            Graphic context
	 */
	public abstract void renderGame(Graphics g);

	/**
	 * Draws the screen shown while paused or before the game starts.
	 * 
	 * @param g
	 *            Graphic context
	 */
	public abstract void renderMenu(Graphics g);

	/**
	 * Updates the game state once per frame.
	 */
	public abstract void updateGame();

	/**
	 * Advances animations once per tick.
	 */
	public abstract void updateAnimation();

	/**
	 * These flags are static and survive from a previous instance, so they are reset here.
	 */
	public GameCanvas(MIDlet m) {
		midlet = m;
		needsReload = true;
		
		logoDone = false;
		updateEnabled = false;
		gameStarted = false;
		logoFailed = false;
		paused = false;
		
		screenState = -1;
	}

	public void vibrate(int duration) {
		if (!vibrationEnabled)
			return;
		// Negative durations are clamped to 0. Nothing happens unless vibrationEnabled is set.
		if (duration < 0) {
			duration = 0;
		}
		DeviceControl.startVibra(100, duration);
	}

	public void flashLights(int duration) {
		if (duration < 0) {
			duration = 0;
		}
		DeviceControl.flashLights(duration);
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	public void requestRestart() {
		needsReload = true;
	}

	public Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	// Loads the store on demand.
	public PrefsStore getStore() {
		if (store == null) {
			try {
				store = PrefsStore.getInstance(midlet);
			} catch (Exception e) {
			}
		}
		return store;
	}

	public void repaintNow() {
		repaint();
		// Once hideNotify has begun, the host's event thread waits there for the workers and runs
		// no paint, so a worker does not wait for one.
		if (DRAW_ENABLED && running)
			serviceRepaints();
	}

	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	/**
	 * Repaints only when the state actually changes.
	 */
	public void setPaused(boolean paused) {
		if (GameCanvas.paused != paused) {
			GameCanvas.paused = paused;

			repaintNow();
		}
	}

	private void saveOnExit() {
		onStop();

		try {
			if (store != null) {
				store.save(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The splash is drawn until gameStarted. The game is drawn only when not paused and logo
	 * loading is done; otherwise the menu is drawn.
	 */
	public void paint(Graphics g) {

		if (!gameStarted)
			drawSplash(g);
		else if (!paused && logoDone)
			renderGame(g);
		else
			renderMenu(g);
	}

	private void queueTask(int task) {
		int taskData[] = new int[1];
		taskData[0] = task;
		pendingTasks.addElement(taskData);
		new Thread(this).start();
	}

	public void showNotify() {
		running = true;
		
		if (needsReload) {
			needsReload = false;

			logoFrames = new Vector();

			logoThread = new Thread(this);

			gameStarted = false;
			logoFailed = false;
			// This large deadline holds off nextSplashFrame until the logo thread resets deadline
			// to 0.
			deadline = 10000000;
			logoThread.start();
		} else {
			onShow();
		}

		// Input and render threads are started on every show, because hideNotify ends their loops
		// through running = false.
		inputThread = new Thread(this);
		inputThread.start();

		renderThread = new Thread(this);
		renderThread.start();
	}

	public void hideNotify() {
		running = false;

		// Waits until every worker loop has left run(), so sounds are stopped and onHide runs with
		// no worker active.
		while (activeThreads > 0) {
			Thread.yield();
		}
		
		if (!needsReload) {
			silenceSound(musicSound);
			stopSound(effectSound);
			
			onHide();
		}
	}

	public void enableUpdates() {
		updateEnabled = true;
	}

	public void onIdle() {
	}

	public void run() {
		synchronized (GameCanvas.class) {
			activeThreads++;
		}
		boolean exit = false;

		if (Thread.currentThread() == renderThread) {
			renderThread = null;

			renderCount++;
			long n = System.currentTimeMillis();
			while (running) {
				// Render section
				long t = System.currentTimeMillis() + frameDelay;

				if (updateEnabled) {
					// Rendering all type of animation and logo screen before
					// game
					if (!gameStarted) {
						if (deadline <= tickTime) {
							nextSplashFrame(0, 10);
						}
					} else {
						if (logoDone) {
							updateGame();

							repaintNow();

							updateSound();
						}
					}
				}

				tickKeys();

				// This is the remaining frame budget. Sleep is never below 25 ms. With frameDelay
				// 200, 30 ms of work sleeps 170 ms; 190 ms of work sleeps 25 ms.
				t -= System.currentTimeMillis();
				try {

					if (t <= MIN_SLEEP_MS)
						Thread.sleep(MIN_SLEEP_MS);
					else
						Thread.sleep(t);
				} catch (Exception e) {
				}

				// Set by onDestroy or requestRestart. It stops sound and both loops, then ends the
				// MIDlet.
				if (needsReload) {
					stopSound(effectSound);
					
					stopSound(musicSound);
					running = false;
					exit = true;
				}
			}
			renderCount--;
		} else if (Thread.currentThread() == logoThread) {
			logoThread = null;

			int i = 1;
			loadCount++;

			try {
				deadline = 0;

				// Loads logo images until the next one is missing
				while (true) {
					Image logo = Image.createImage("/png/logo-" + i + ".png");
					logoFrames.addElement(logo);
					i++;
				}
			} catch (Exception ex) {
				// This marks the frame list as complete. nextSplashFrame starts the game once the
				// list is drained.
				logoFailed = true;

				initGame();

				logoDone = true;

				loadCount--;
			}
		} else if (Thread.currentThread() == inputThread) {
			inputThread = null;

			inputLoopCount++;
			while (running) {
				// Animation section
				long t = System.currentTimeMillis() + 100;

				t -= System.currentTimeMillis();
				try {
					if (t <= MIN_SLEEP_MS)
						Thread.sleep(MIN_SLEEP_MS);
					else
						Thread.sleep(t);
				} catch (Exception e) {
				}

				// Counts ticks of about 100 ms each; showSplash and nextSplashFrame deadlines are
				// measured in these ticks.
				tickTime++;

				if (paused || !gameStarted)
					repaintNow();
				else if (logoDone) {
					updateAnimation();
				}
			}
			inputLoopCount--;
		}
		synchronized (GameCanvas.class) {
			activeThreads--;
		}
		// The MIDlet is ended only once this thread has left the count, because the host may call
		// hideNotify from notifyDestroyed, and hideNotify waits for every worker to leave run().
		if (exit) {
			midlet.notifyDestroyed();
		}
	}

	public void onDestroy() {
		needsReload = true;
		saveOnExit();
	}

	public void setKeyLayout(int layout) {
		keyLayout = layout;
	}

	/**
	 * State 1 means just pressed. tickKeys then raises it once per render frame, so the value
	 * equals frames held plus one.
	 */
	private void pressKey(int key) {
		keyState[key] = 1;
	}

	private void releaseKey(int key) {
		// A release before any tick (state 1) becomes -2. It ticks to -1, then 0, so a tap shorter
		// than one frame is still seen.
		if ((keyState[key] > 0) && (keyState[key] < 2))
			keyState[key] = -2;
		else
			keyState[key] = 0;
	}

	private void tickKeys() {
		for (int i = 0; i < keyState.length; i++) {
			if (keyState[i] != 0 && keyState[i] < Byte.MAX_VALUE)
				keyState[i]++;
		}
	}

	public boolean consumeAllKeys() {
		boolean keyHeld = false;
		for (int i = 0; i < keyState.length; i++) {
			keyHeld |= (keyState[i] != 0);
			keyState[i] = 0;
		}
		return keyHeld;
	}

	public int getKeyState(int key) {
		return keyState[key];
	}

	public boolean consumeKey(int key) {
		if (keyState[key] != 0) {
			keyState[key] = 0;
			return true;
		}
		return false;
	}

	/**
	 * Returns true on the first press (state 1 or 2), then once every rept frames. With rept 3,
	 * the state is reset to 2 and fires again on reaching 5. A quick tap at -1 fires once.
	 */
	public boolean checkKeyRepeat(int key, int rept) {
		if (((keyState[key] >= 1) && (keyState[key] <= 2))
				|| (keyState[key] >= (2 + rept))) {
			keyState[key] = 2;
			return true;
		}

		if (keyState[key] == -1) {
			keyState[key] = 0;
			return true;
		}
		return false;
	}

	public void clearKeys() {
		for (int i = 0; i < keyState.length; i++)
			keyState[i] = 0;
	}

	public void keyPressed(int key) {
		int gameCode = 0;

		try {
			gameCode = getGameAction(key);
		} catch (Exception e) {
		}

		if (key == KEY_SOFT_LEFT) {
			pressKey(KEY_SOFT_LEFT_MAP);
		} else if (key == KEY_SOFT_RIGHT) {
			pressKey(KEY_SOFT_RIGHT_MAP);
		} else if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
			int index = KEY_0 + (key - Canvas.KEY_NUM0);
			// In the default layout, digits 2, 4, 5, 6 and 8 act as directions and fire. Other
			// digits, and every digit in other layouts, keep their own index.
			if ((keyLayout != MODE_DEFAULT) || (keyMap[index] == -1))
				pressKey(index);
			else
				pressKey(keyMap[index]);
		} else {
			if (gameCode == UP)
				pressKey(KEY_UP);
			else if (gameCode == DOWN)
				pressKey(KEY_DOWN);

			if (gameCode == LEFT)
				pressKey(KEY_LEFT);
			else if (gameCode == RIGHT)
				pressKey(KEY_RIGHT);
			else if (gameCode == FIRE)
				pressKey(KEY_FIRE);
			else if (key == Canvas.KEY_STAR)
				pressKey(KEY_STAR);
			else if (key == Canvas.KEY_POUND)
				pressKey(KEY_POUND);
		}
	}

	public void keyReleased(int key) {
		int gameCode = 0;

		try {
			gameCode = getGameAction(key);
		} catch (Exception e) {
		}

		if (key == KEY_SOFT_LEFT) {
			releaseKey(KEY_SOFT_LEFT_MAP);
		} else if (key == KEY_SOFT_RIGHT) {
			releaseKey(KEY_SOFT_RIGHT_MAP);
		} else if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
			int index = KEY_0 + (key - Canvas.KEY_NUM0);
			if ((keyLayout != MODE_DEFAULT) || (keyMap[index] == -1))
				releaseKey(index);
			else
				releaseKey(keyMap[index]);
		} else {
			if ((gameCode == UP) || (key == Canvas.KEY_NUM2))
				releaseKey(KEY_UP);
			else if ((gameCode == DOWN) || (key == Canvas.KEY_NUM8))
				releaseKey(KEY_DOWN);

			if ((gameCode == LEFT) || (key == Canvas.KEY_NUM4))
				releaseKey(KEY_LEFT);
			else if ((gameCode == RIGHT) || (key == Canvas.KEY_NUM6))
				releaseKey(KEY_RIGHT);
			else if ((gameCode == FIRE) || (key == Canvas.KEY_NUM5))
				releaseKey(KEY_FIRE);
			else if (key == Canvas.KEY_STAR)
				releaseKey(KEY_STAR);
			else if (key == Canvas.KEY_POUND)
				releaseKey(KEY_POUND);
		}
	}

	public void showSplash(String imagePath, int color, int duration) {
		splashImage = null;
		deadline = 0;

		splashColor = color;

		try {
			splashImage = Image.createImage(imagePath);
			deadline = tickTime + duration;
		} catch (Exception ex) {
		}
	}

	private boolean nextSplashFrame(int color, int duration) {
		splashImage = null;
		deadline = 0;

		splashColor = color;

		if (logoFrames.size() > 0) {
			splashImage = (Image) logoFrames.firstElement();
			logoFrames.removeElement(splashImage);

			repaintNow();

			deadline = tickTime + duration;
			return true;
		} else if (logoFailed) {
			gameStarted = true;

			repaintNow();
		}
		return false;
	}

	public void waitForSplash() {
		repaintNow();

		while (deadline > tickTime) {
			Thread.yield();
		}

		splashImage = null;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		repaintNow();
	}

	public void drawSplash(Graphics g) {
		if (splashImage != null) {
			g.setColor(splashColor);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// 88, 104 is the centre of the 176x208 screen.
			g.drawImage(splashImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		} else
			renderMenu(g);

		if (progress > 0) {
			final int size = 5;

			g.setColor(0xffffff);
			g.fillRect(0, SCREEN_HEIGHT - size, SCREEN_WIDTH, size);
			g.setColor(0xff0000);
			// The bar is inset 1 px in a 5 px white strip. For example, progress 50 gives
			// 176*50/100 - 2 = 86 px.
			g.fillRect(1, SCREEN_HEIGHT - size + 1, (SCREEN_WIDTH * progress)
					/ 100 - 2, size - 2);
		}
	}

	public void loadSounds(String path[]) {
		sounds = new Vector();

		for (int i = 0; i < path.length; i++) {
			Sound sound = null;

			byte content[] = ResourceLoader.readResource(path[i]
					+ SOUND_EXTENSION);

			try {
				sound = new Sound(content, Sound.FORMAT_TONE);
			} catch (Exception ex) {
				sound = null;
			}

			sounds.addElement(sound);
		}
	}

	public void releaseSounds() {
		if (sounds != null) {
			for (int i = 0; i < sounds.size(); i++) {
				Sound sound = (Sound) sounds.elementAt(i);

				if (sound != null) {
					sound.release();
				}
			}

			sounds = null;
			effectSound = null;
			musicSound = null;
		}
	}

	public void setVolume(int volume) {
		// Values outside 0..100 are stored as -1.
		if (volume < 0 || volume > 100)
			volume = -1;

		this.volume = volume;
	}

	private void updateSound() {
		// A pending index takes priority: both sounds are stopped and the new one is played once.
		if (pendingSoundIndex != -1) {
			stopSound(effectSound);
			stopSound(musicSound);

			effectSound = (Sound) sounds.elementAt(pendingSoundIndex);

			playSound(effectSound, 1, true);

			pendingSoundIndex = -1;
		} else if (effectSound != null) {
			// A finished effect is dropped, and the music can only restart once no effect
			// remains.
			if (effectSound.getState() != Sound.SOUND_PLAYING)
				effectSound = null;
		} else if ((musicSound != null)
				&& (musicSound.getState() != Sound.SOUND_PLAYING)) {
			if (!loopMusic)
				playSound(musicSound, -1, true);
			else
				resumeSound(musicSound);
		}
	}

	public void selectSound(int index) {
		// Selecting the current index again does nothing, so repeated calls do not restart the
		// music.
		if (currentSoundIndex != index) {
			stopMusic();
			
			currentSoundIndex = index;
	
			musicSound = (Sound) sounds.elementAt(currentSoundIndex);
	
			loopMusic = false;
		}
	}

	public void stopMusic() {
		currentSoundIndex = -1;

		if (musicSound != null) {
			stopSound(musicSound);

			musicSound = null;
		}
	}

	public void setPendingSound(int index) {
		pendingSoundIndex = index;
	}

	private void stopSound(Sound sound) {
		try {
			if (sound != null) {
				sound.stop();
			}
		} catch (Exception x) {
		}
	}

	private void playSound(Sound sound, int iLoop, boolean force) {
		if (sound == null || !isSoundEnabled()) {
			return;
		}

		if (force) {
			stopSound(effectSound);
			silenceSound(musicSound);
		}

		try {
			applyVolume(sound);

			// Negative loop counts are passed as 0.
			if (iLoop <= 0)
				iLoop = 0;

			sound.play(iLoop);
		} catch (Exception err) {

		}
	}

	private void silenceSound(Sound sound) {
		try {
			if (sound != null) {
				sound.stop();
			}
		} catch (Exception x) {
		}
	}

	private void resumeSound(Sound sound) {
		try {
			if (sound != null) {
				sound.resume();
			}
		} catch (Exception x) {
		}
	}

	public int getVolume() {
		return volume;
	}

	public boolean isSoundFinished() {
		if (effectSound != null
				&& (effectSound.getState() == Sound.SOUND_PLAYING))
			return false;
		else
			return true;
	}

	private void applyVolume(Sound sound) {
		if (sound != null)
			sound.setGain(volume * 255 / 100);
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		if (!this.soundEnabled) {
			stopSound(effectSound);
			stopSound(musicSound);
		}
	}
}
