import app.game.GameCanvas;

import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends GameCanvas {
	
    public static final String GAME_DATA_PATH = "/res/game.jAni";
    public static boolean debugMode = false;
    public static int defaultVolume = 100;
    public static int targetFps = 150;
    public static int loadingFps = 100;
    /**
     * Integer division computed once at class load: 1000 / 150 = 6 ms, not 6.67. Changing
     * targetFps later does not update this value.
     */
    public static int frameDelayMs = 1000 / targetFps;
    public boolean loaded = false;
    /**
     * 17 and 18 equal GameCanvas.KEY_SOFT_LEFT_MAP and KEY_SOFT_RIGHT_MAP, which index keyState,
     * so they must stay in step with those.
     */
    static final byte KEY_LEFT_SOFT = 17;
    static final byte KEY_RIGHT_SOFT = 18;
    static final byte KEY_LEFT_SOFT_ALT = 17;
    static final byte KEY_RIGHT_SOFT_ALT = 18;
    static final byte KEY_BACK2 = 18;
    static final boolean verbose = false;
    byte levelData[][] = null;
    static final boolean cheatsEnabled = false;
    byte saveBuffer[] = null;
    static final boolean musicEnabled = true;
    static final boolean vibrateEnabled = false;
    /**
     * Paths carry no extension; GameCanvas.loadSounds appends ".nokia" to each one.
     */
    public static final String SOUND_PATHS[] = {
        "/snd/01", "/snd/02", "/snd/03", "/snd/04", "/snd/05", "/snd/06", "/snd/07", "/snd/08", "/snd/09", "/snd/10", 
        "/snd/11", "/snd/12"
    };
    static final short TILE_EMPTY = 0;
    static final short TILE_WALL = 1;
    static final short TILE_DOOR = 2;
    static final short TILE_KEY = 3;
    static final short TILE_COIN = 4;
    static final short TILE_SPIKE = 5;
    static final short TILE_EXIT = 6;
    static final short TILE_PLAYER = 7;
    static final short TILE_ENEMY = 8;
    static final short TILE_ITEM = 9;
    static final short TILE_BOX = 10;
    static final short TILE_GOAL = 11;

    public GameBase(MIDlet midlet) {
        super(midlet);
    }
}
