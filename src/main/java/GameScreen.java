/*
 * Runs one game screen on a MIDP canvas. screenState picks which update and paint method
 * updateGame and renderGame call: splash, main menu, story, mode select, play, pause, text pages,
 * rank list, ending or credits. During play, update runs a fixed sequence each tick: timers, enemy
 * spawning and movement, order creation, the player state machine in updateSprites, the game-over
 * and stage-clear checks, then input. Player, enemies, slots and orders are short arrays made by
 * SpriteRenderer, and their fields from 15 up hold game state; paintObject, paintBar and paintItem
 * draw the custom layout elements picked by a type code. Text screens wrap their strings while
 * painting and keep a seven-int line state that the scroll helpers move, while scores, settings
 * and the highest unlocked mode are kept in a PrefsStore.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.io.PrefsStore;
import app.io.ResourceLoader;

/**
 * Game screen: holds all per-screen state, dispatches update and paint by screenState, and
 * carries the tables for player states, stages, orders and scoring.
 */
public class GameScreen extends GameBase {
    static final boolean DEBUG = false;
    /**
     * These constants equal the number in their name; a trailing letter only tells apart names
     * that share a value.
     */
    static final short  KIND_0              = 0;
    static final short  KIND_1              = 1;
    static final short  KIND_2              = 2;
    static final short  KIND_3              = 3;
    static final short  KIND_4              = 4;
    static final short  KIND_5              = 5;
    static final short  KIND_6              = 6;
    static final short  KIND_7              = 7;
    static final short  KIND_8              = 8;
    static final short  KIND_9              = 9;
    static final short  NO_KIND             = -1;
    static final int    NO_INDEX            = -1;
    static final short  PART_0              = 0;
    static final short  PART_1              = 1;
    static final short  PART_4              = 4;
    static final short  PART_5              = 5;
    static final short  PART_6              = 6;
    static final short  PART_7              = 7;
    static final short  PART_11             = 11;
    static final short  PART_3              = 3;
    static final short  PART_2              = 2;
    static final short  PART_8              = 8;
    static final short  PART_9              = 9;
    static final short  PART_10             = 10;
    static final int    ZERO                = 0;

    int savedMode;      // Game state to go back to from the menu
    int returnMode;     // Game state to go back to from the pause screen

    /**
     * Obtained from getStore in initGame. It holds the sound flag, the vibration flag, the highest
     * unlocked mode under MAX_KEY and five scores under RANK_KEY followed by 0 to 4. Stage unlocks
     * and saveScore call save right after their writes.
     */
    PrefsStore recordStore;
    /**
     * Created on the first renderGame call. The centering math in paintItem, paintMenuLines and
     * drawTitle measures with it, so text layout cannot happen before the first paint.
     */
    Font font;
    SpriteRenderer renderer;

    // Record store keys
    static final String SOUND_KEY = "snd";       // Sound enabled
    static final String VIBRATE_KEY = "vab";      // Vibration enabled
    static final String RANK_KEY = "rank";        // Leaderboard scores
    static final String MAX_KEY = "max";          // Highest mode unlocked
    static final short  ITEM_0              = 0;
    static final short  ITEM_0_B            = 0;
    static final short  ITEM_1              = 1;
    static final short  ITEM_2              = 2;
    static final short  ITEM_3              = 3;
    static final short  ITEM_4              = 4;
    static final short  ITEM_5              = 5;
    static final short  STEP_1              = 1;
    static final short  STEP_0              = 0;
    static final short  STEP_1_B            = 1;
    static final short  STEP_2              = 2;
    static final short  STEP_2_B            = 2;
    static final short  STEP_0_B            = 0;
    static final short  STEP_1_C            = 1;
    static final short  STEP_3              = 3;
    static final short  STEP_14             = 14;
    static final short  LAYER_0             = 0;
    static final short  LAYER_1             = 1;
    static final short  LAYER_2             = 2;
    static final short  LAYER_3             = 3;
    static final short  LAYER_4             = 4;
    static final short  ROW_0               = 0;
    static final short  ROW_1               = 1;
    static final short  ROW_2               = 2;
    static final short  ROW_3               = 3;
    static final short  ROW_4               = 4;
    static final short  ROW_5               = 5;
    static final short  ROW_6               = 6;
    static final short  ROW_7               = 7;
    static final short  ROW_8               = 8;
    static final short  ROW_9               = 9;
    static final short  ROW_10              = 10;
    static final short  ROW_11              = 11;
    static final short  ROW_12              = 12;
    static final short  ROW_13              = 13;
    static final short  ROW_14              = 14;
    static final short  ROW_15              = 15;
    static final short  ROW_16              = 16;
    static final short  ROW_17              = 17;
    static final short  ROW_18              = 18;
    static final short  ROW_19              = 19;
    static final short  ROW_20              = 20;
    static final short  ROW_21              = 21;
    static final short  ROW_22              = 22;
    static final short  ROW_23              = 23;
    static final short  ROW_24              = 24;
    static final short  COL_5               = 5;
    static final short  COL_0               = 0;
    static final short  COL_1               = 1;
    static final short  COL_2               = 2;
    static final short  COL_3               = 3;
    static final short  COL_4               = 4;
    static final short  COL_5_B             = 5;
    static final short  COL_6               = 6;
    static final short  COL_9               = 9;
    static final short  TILE_0              = 0;
    static final short  TILE_1              = 1;
    static final short  TILE_2              = 2;
    static final short  TILE_3              = 3;
    static final short  TILE_4              = 4;
    static final short  TILE_5              = 5;
    static final short  TILE_6              = 6;
    static final short  TILE_7              = 7;
    static final short  TILE_7_B            = 7;
    static final short  SLOT_0              = 0;
    static final short  SLOT_1              = 1;
    static final short  SLOT_2              = 2;
    static final short  SLOT_8              = 8;
    static final short  FLAG_0              = 0;
    static final short  FLAG_1              = 1;
    static final short  FLAG_2              = 2;
    static final short  FLAG_3              = 3;
    static final short  FLAG_4              = 4;
    static final short  FLAG_5              = 5;
    static final short  FLAG_6              = 6;
    static final short  FLAG_7              = 7;
    static final short  FLAG_10             = 10;
    static final short  WAIT_0              = 0;
    static final short  WAIT_1              = 1;
    static final short  WAIT_11             = 11;
    static final short  WAIT_10             = 10;
    static final short  WAIT_11_B           = 11;
    static final short  WAIT_12             = 12;
    static final short  ENDING_0            = 0;
    static final short  ENDING_1            = 1;
    static final short  ENDING_2            = 2;
    static final short  ENDING_3            = 3;
    static final short  ENDING_4            = 4;
    static final short  ENDING_13           = 13;
    static final short  ENDING_15           = 15;
    static final short  ENDING_16           = 16;
    static final short  ENDING_17           = 17;
    static final short  ENDING_0_B          = 0;
    static final short  ENDING_18           = 18;
    static final short  ENDING_0_C          = 0;
    static final short  ENDING_1_B          = 1;
    static final short  ENDING_19           = 19;
    static final short  ENDING_3_B          = 3;
    static final short  ENDING_0_D          = 0;
    static final short  ENDING_20           = 20;
    static final short  ENDING_0_E          = 0;
    static final short  ENDING_21           = 21;
    static final short  ENDING_0_F          = 0;
    static final short  ENDING_1_C          = 1;
    static final short  ENDING_22           = 22;
    static final short  ENDING_0_G          = 0;
    static final short  PAGE_0              = 0;
    static final short  PAGE_1              = 1;
    static final short  PAGE_2              = 2;
    static final short  PAGE_3              = 3;
    static final short  PAGE_4              = 4;
    static final short  PAGE_5              = 5;
    static final short  PAGE_7              = 7;
    static final short  PAGE_8              = 8;
    static final short  PAGE_6              = 6;
    static final short  PAGE_9              = 9;
    static final short  PAGE_10             = 10;
    static final short  PAGE_11             = 11;
    static final short  PAGE_12             = 12;
    static final short  PAGE_13             = 13;
    static final short  PAGE_14             = 14;
    static final short  PAGE_15             = 15;
    static final short  PAGE_0_B            = 0;
    static final short  PAGE_1_B            = 1;
    static final short  PAGE_2_B            = 2;
    static final short  PAGE_3_B            = 3;
    static final short  PAGE_4_B            = 4;
    static final short  PAGE_5_B            = 5;
    static final short  PAGE_6_B            = 6;
    static final short  PAGE_7_B            = 7;
    static final short  PAGE_8_B            = 8;
    static final short  PAGE_9_B            = 9;
    static final short  PAGE_10_B           = 10;
    static final short  PAGE_11_B           = 11;
    static final short  PAGE_12_B           = 12;
    static final short  PAGE_13_B           = 13;
    static final short  PAGE_14_B           = 14;
    static final short  PAGE_15_B           = 15;
    static final short  PAGE_16             = 16;
    static final short  PAGE_17             = 17;
    static final short  PAGE_18             = 18;
    static final short  PAGE_19             = 19;
    static final short  PAGE_20             = 20;
    static final short  PAGE_21             = 21;
    static final short  PAGE_22             = 22;
    static final short  PHASE_0             = 0;
    static final short  PHASE_1             = 1;
    static final short  PHASE_2             = 2;
    static final short  PHASE_3             = 3;
    static final short  PHASE_4             = 4;
    static final short  PHASE_5             = 5;
    static final short  BUTTON_0            = 0;
    static final short  BUTTON_0_B          = 0;
    static final short  BUTTON_1            = 1;
    static final short  BUTTON_2            = 2;
    static final short  BUTTON_3            = 3;
    static final short  BUTTON_4            = 4;
    static final short  BUTTON_5            = 5;
    static final short  BUTTON_6            = 6;
    static final short  BUTTON_7            = 7;
    static final short  BUTTON_8            = 8;
    static final short  BUTTON_9            = 9;
    static final short  BUTTON_10           = 10;
    static final short  BUTTON_11           = 11;
    static final short  ICON_0              = 0;
    static final short  ICON_1              = 1;
    static final short  ICON_2              = 2;
    static final short  ICON_3              = 3;
    static final short  MENU_0              = 0;
    static final short  MENU_1              = 1;
    static final short  MENU_2              = 2;
    static final short  MENU_3              = 3;
    static final short  MENU_4              = 4;
    static final short  MENU_5              = 5;
    static final short  MENU_6              = 6;
    static final short  MENU_7              = 7;
    static final short  MENU_8              = 8;
    static final short  MENU_9              = 9;
    static final short  MENU_10             = 10;
    static final short  MENU_11             = 11;
    static final short  MENU_12             = 12;
    static final short  SCROLL_0            = 0;
    static final short  SCROLL_1            = 1;
    static final short  SCROLL_2            = 2;
    static final short  SCROLL_3            = 3;
    static final short  SCROLL_4            = 4;
    static final short  SCROLL_5            = 5;
    static final short  SCROLL_6            = 6;
    static final short  SCROLL_7            = 7;
    static final short  SCROLL_8            = 8;
    static final short  SCROLL2_0           = 0;
    static final short  SCROLL2_1           = 1;
    static final short  SCROLL2_2           = 2;
    static final short  SCROLL2_3           = 3;
    static final short  SCROLL2_4           = 4;
    static final short  SCROLL2_5           = 5;
    static final short  SCROLL2_6           = 6;
    static final short  SCROLL2_7           = 7;
    static final short  SCROLL2_8           = 8;
    static final short  SCROLL2_9           = 9;
    static final short  SCROLL2_10          = 10;
    static final short  SCROLL2_11          = 11;
    static final short  LIST_0              = 0;
    static final short  LIST_1              = 1;
    static final short  LIST_2              = 2;
    static final short  LIST_3              = 3;
    static final short  LIST_4              = 4;
    static final short  LIST_10             = 10;
    static final short  LIST_11             = 11;
    static final short  LIST_12             = 12;
    static final short  VALUE_20            = 20;
    static final short  VALUE_30            = 30;
    static final short  VALUE_40            = 40;
    static final short  VALUE_50            = 50;
    static final short  VALUE_51            = 51;
    static final short  VALUE_52            = 52;
    static final short  VALUE_60            = 60;
    static final short  VALUE_70            = 70;
    static final short  VALUE_80            = 80;
    static final short  VALUE_21            = 21;
    static final short  VALUE_90            = 90;
    static final short  VALUE_19            = 19;
    static final short  VALUE_101           = 101;
    static final short  VALUE_102           = 102;
    static final short  VALUE_1             = 1;
    static final short  VALUE_2             = 2;
    static final short  VALUE_8             = 8;
    static final short  VALUE_10            = 10;
    static final short  VALUE_41            = 41;
    static final short  VALUE_1_B           = 1;
    static final short  VALUE_10_B          = 10;
    static final short  VALUE_20_B          = 20;
    static final short  VALUE_21_B          = 21;
    static final short  VALUE_30_B          = 30;
    static final short  VALUE_40_B          = 40;
    static final short  VALUE_50_B          = 50;
    static final short  VALUE_60_B          = 60;
    static final short  VALUE_61            = 61;
    static final short  VALUE_70_B          = 70;
    static final short  VALUE_71            = 71;
    static final short  VALUE_72            = 72;
    static final short  VALUE_73            = 73;
    static final short  VALUE_80_B          = 80;
    static final short  VALUE_81            = 81;
    static final short  VALUE_90_B          = 90;
    static final short  VALUE_91            = 91;
    static final short  VALUE_101_B         = 101;
    static final short  VALUE_102_B         = 102;
    static final short  CHOICE_2            = 2;
    static final short  CHOICE_3            = 3;
    static final short  CHOICE_4            = 4;
    static final short  CHOICE_5            = 5;
    static final short  CHOICE_6            = 6;
    static final short  TEXT_FIRST          = 110;
    static final short  TEXT_LAST           = 118;

    /**
     * Height of font, cached with it in renderGame. Single-line items are centered vertically as y
     * + (height - fontHeight) / 2.
     */
    int fontHeight;

    static final short  ID_15               = 15;
    static final short  ID_16               = 16;
    static final short  ID_17               = 17;
    static final short  ID_18               = 18;
    static final short  ID_4                = 4;
    static final short  ID_19               = 19;
    static final short  ID_20               = 20;
    static final short  ID_21               = 21;
    static final short  ID_22               = 22;
    static final short  ID_23               = 23;
    static final short  ID_9                = 9;
    static final short  ID_19_B             = 19;
    static final short  ID_20_B             = 20;
    static final short  ID_6                = 6;
    static final short  ID_19_C             = 19;
    static final short  ID_20_C             = 20;
    static final short  ID_21_B             = 21;
    static final short  ID_22_B             = 22;
    static final short  ID_23_B             = 23;
    static final short  ID_24               = 24;
    static final short  ID_10               = 10;
    static final short  ID_19_D             = 19;
    static final short  ID_20_D             = 20;
    static final short  ID_21_C             = 21;
    static final short  ID_22_C             = 22;
    static final short  ID_8                = 8;
    static final short  ID_19_E             = 19;
    static final short  ID_20_E             = 20;
    static final short  ID_21_D             = 21;
    static final short  ID_22_D             = 22;
    static final short  ID_23_C             = 23;
    static final short  ID_24_B             = 24;
    static final short  ID_25               = 25;
    static final short  ID_26               = 26;
    static final short  ID_27               = 27;
    static final short  ID_13               = 13;
    static final short  ID_0                = 0;
    static final short  ID_1                = 1;
    static final short  ID_2                = 2;
    static final short  ID_3                = 3;
    static final short  ID_4_B              = 4;
    static final short  ID_0_B              = 0;
    static final short  ID_1_B              = 1;
    static final short  ID_2_B              = 2;
    static final short  ID_3_B              = 3;
    static final short  ID_4_C              = 4;
    static final short  ID_5                = 5;
    static final short  ID_6_B              = 6;
    static final short  ID_7                = 7;
    static final short  ID_0_C              = 0;
    static final short  ID_1_C              = 1;
    static final short  ID_2_C              = 2;
    static final short  ID_3_C              = 3;
    static final short  ID_4_D              = 4;
    static final short  ID_5_B              = 5;
    static final short  ID_0_D              = 0;
    static final short  ID_1_D              = 1;
    static final short  ID_2_D              = 2;
    static final short  ID_3_D              = 3;
    static final short  ID_0_E              = 0;
    static final short  ID_1_E              = 1;
    static final short  ID_2_E              = 2;
    static final short  ID_3_E              = 3;
    static final short  ID_4_E              = 4;
    static final short  ID_5_C              = 5;
    static final short  ID_6_C              = 6;
    static final short  ID_7_B              = 7;
    static final short  ID_8_B              = 8;
    static final short  ID_9_B              = 9;
    static final short  ID_10_B             = 10;
    static final short  ID_11               = 11;
    static final short  ID_12               = 12;
    static final short  ID_13_B             = 13;
    static final short  ID_14               = 14;
    static final short  NO_ID               = -1;
    /**
     * Same value that STATE_NEXT holds for states 3 to 5. Those interrupt states never read their
     * next state from the table; updateSprites sends them back to the state saved in player field
     * 19.
     */
    static final short  ID_MAX              = 32760;
    static final short  ID_1_F              = 1;
    static final short  ID_2_F              = 2;
    static final short  ID_3_F              = 3;
    static final short  ID_1_G              = 1;
    static final short  ID_2_G              = 2;
    static final short  ID_0_F              = 0;
    static final short  ID_1_H              = 1;
    static final short  ID_2_H              = 2;
    static final short  ID_0_G              = 0;
    static final short  ID_20_F             = 20;
    static final short  ID_21_E             = 21;
    static final short  ID_22_E             = 22;

    /** Slot frames per slot, indexed by the slot's flag */
    static final short[][] SLOT_FRAMES = {
        {4, 4}, {0, 1}, {2, 3}, {5, 5}, {7, 7}, {6, 6}
    };

    /** Player animation per state: [frame for sub-state 0, frame for sub-state 1, play mode] */
    static final short[][] ANIM_FRAMES = {
        {0, 1, 2}, {19, 20, 2}, {22, 23, 2}, {2, 2, 1}, {21, 21, 1}, {24, 24, 1},
        {3, 4, 2}, {5, 5, 1}, {6, 6, 2}, {7, 8, 2}, {9, 10, 2}, {11, 12, 2},
        {13, 13, 1}, {15, 16, 2}, {17, 18, 1}
    };

    /** Selectable choices per player state */
    static final short[][] STATE_CHOICES = {
        {0, 3, 4, 5}, {1, 2}, {1, 2}, null, null, null, null, null, null, null, null, null, null, null, null
    };

    /** States that use the ring selection */
    static final boolean[] STATE_SELECTABLE = {false, false, false, false, false, false, false, false, false, false, true, false, false, true, false};

    /** State that follows each player state */
    static final short[] STATE_NEXT = {-1, -1, -1, 32760, 32760, 32760, 0, 0, 12, 12, -1, 10, 0, -1, 1};

    /** Target state after a choice: [state][choice] = target state */
    static final short[][] STATE_TARGETS = {
        {13, 10, 2, 7}, {8, 9}, {6, 6}, null, null, null, null, null, null, null, {11, 11, 11, 11, 11, 11, 11, 11}, null, null, {14, 14, 14, 14, 14, 14, 14, 14}, null
    };

    /** Per-state step values:
     *  [progress for sub-state 0, progress for sub-state 1, threshold, health cost factor, slot drain] */
    static final short[][] STATE_PHYSICS = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {8, 5, 50, 3}, {0, 0, 0, 0}, {4, 3, 50, 3, 2}, {4, 3, 50, 3, 2}, {0, 0, 0, 0},
        {4, 3, 10, 3}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
    };

    // ---- Stage configuration tables: [mode][stage] ----

    /** Maximum enemy count per mode and stage */
    static final short[][] STAGE_MAX_ENEMIES = {{7, 9}, {0, 1, 2}, {0, 1, 2}};
    /** Seconds between spawns per mode and stage */
    static final short[][] STAGE_SPAWN_TICKS = {{8, 3}, {1000, 5, 8}, {1000, 5, 8}};
    /** Goal per mode and stage */
    static final short[][] STAGE_GOALS = {{18, 18}, {20, 30, 40}, {15, 20, 25}};
    /**
     * Mode 2 bonus indexed by stageIndex. checkPurchaseMode2 queues it as pendingPoints only on
     * the hit that reaches the stage goal, and update adds it to the score when the flash ends.
     */
    static final short[] STAGE_REWARDS = {1000, 2000, 5000};
    /**
     * Seconds per mode 2 stage. tickTimers lowers timeLeft once per second and ends the game with
     * reason 2 on the tick after it reaches 0, so a stage lasts 351 ticks.
     */
    static final short TIME_LIMIT = 350;
    /**
     * Indexed by ring slot 0 to 7. Column 0 is the mode 1 reward for an order filled with that
     * slot, and column 1 is the points lost when an enemy stays in that slot too long; slot 2, for
     * example, pays 40 and costs 30.
     */
    static final short[][] ENEMY_VALUES = {{30, 25}, {10, 8}, {40, 30}, {30, 25}, {10, 8}, {20, 15}, {30, 25}, {40, 30}};
    /**
     * One row per possible order, picked at random by createOrder. Columns 0 and 1 index text
     * tables 4 and 3 for the order text. Column 3 must equal the flag set by finishing state 9,
     * column 4 the flag set by state 8, and column 6 the ring slot picked in state 14. Row 1, for
     * example, needs no state 9, a state 8 and slot 2.
     */
    static final short[][] ITEM_DEFS = {{0, 0, 1, 0, 0, 1, 0}, {1, 1, 1, 0, 1, 1, 2}, {2, 2, 1, 1, 0, 1, 5},
            {3, 3, 1, 1, 0, 1, 3}, {3, 4, 1, 1, 0, 1, 7}, {3, 5, 1, 0, 1, 1, 1}, {3, 6, 1, 1, 0, 1, 4},
            {3, 7, 1, 1, 0, 1, 6}, {3, 8, 1, 0, 1, 1, 7}, {3, 9, 1, 1, 0, 1, 4}, {3, 10, 1, 1, 0, 1, 2},
            {3, 11, 1, 0, 0, 1, 5}};
    /** Order timers: [sprite frame, warning frame, duration] */
    static final short[][] TIMER_DEFS = {{0, 1, 45}, {2, 3, 50}, {4, 5, 60}};
    /**
     * Wall-clock length of one game second for the timers that update drives.
     */
    static final short TICK_INTERVAL_MS = 1000;
    /**
     * Health out of 1000. Falling below it in sub-state 0 switches the player to sub-state 1,
     * which selects the second column of ANIM_FRAMES and STATE_PHYSICS (slower progress) and sound
     * 3 at the top of update.
     */
    static final short LOW_HEALTH = 500;

    // ---- Stage labels ----
    static final short[][] MENU_LABELS = {{0, 9}, {1, 10}, {2, 11}};
    /**
     * [mode][stage] gives {title row in text table 7, body row in text table 8} for the next-stage
     * banner drawn by paintItem types 20 and 21. MENU_LABELS holds the same pair for the first
     * banner of a mode.
     */
    static final short[][][] STAGE_LABELS = {{{3, 0}, {4, 1}, {5, 2}}, {{3, 3}, {4, 4}, {5, 5}}, {{6, 6}, {7, 7}, {8, 8}}};
    /**
     * Added to timerTicks each second in mode 0. The ticks run 0, 5, … 55 and then roll over, so
     * twelve seconds make one timerSeconds.
     */
    static final short FRAME_ADVANCE = 5;

    /**
     * Indexed by the number passed to showHint. A 1 keeps the automatic hints in updateSprites
     * from showing again, but direct showHint calls show a hint whatever its flag.
     */
    short[] hintShown = new short[13];
    /**
     * One flag per ITEM_DEFS row, set by showHintIndex so each order row's hint in state 1 appears
     * once. Nothing in this class clears it.
     */
    short[] hintShownByIndex = new short[12];
    short[] backgroundSprite;
    short[] glowSprite;
    short[] panelSprite;
    short[] borderSprite;
    short[] hudSprite;
    /**
     * Eight slot sprites, one per ring position. Field 16 is the slot's index, 17 its state (0
     * empty, 1 occupied, 2 warning), 18 seconds occupied, and 20 to 23 its bounds once
     * computeBounds runs.
     */
    short[][] enemySprites;
    short[][] spareSprites;
    short[][] enemyIcons;
    short[] playerSprite;
    short[][] slotSprites;
    /**
     * Ten sprites, one per decimal digit, built in initMenu. The length 10 also bounds the
     * creation loop in startStage.
     */
    short[][] digitSprites = new short[10][];
    short[][] selectIcons;
    short[] coinSprite;
    /**
     * Two picked choices, -1 when empty, filled in order by addSelection. Entry 0 is the item slot
     * drained in states 8 and 9, and entry 1 the slot refilled by state 6; paintObject hides any
     * slot listed here.
     */
    short[] selectedSlots = new short[2];
    short[] bannerSprite;      // Stage start overlay
    short[] overlay;
    /**
     * Wrapped banner body text. dialogState is its line state and is nulled whenever the banner
     * changes, so paintItem type 21 rebuilds both on the next paint.
     */
    String[] dialogText;
    int[] dialogState;
    short[] orderSprite;       // Current order
    short[] flashSprite;
    short[] modePanelSprite;
    short[] barFillSprite;
    String[] infoText;
    short[] hintSprite;
    String[] hintText;
    int[] hintLines;
    int[] infoLines;
    /**
     * Counts updates and wraps to 0 after 60000. Only its parity is read, to blink slot sprites in
     * the warning state.
     */
    int tickCounter;
    /**
     * Ring slot picked in state 13, or -1. Enemies arriving there turn to leave instead of
     * landing, paintObject hides that slot's sprite, and in state 14 its icon is drawn.
     */
    short hoveredSlot;
    /**
     * Index into selectIcons for the cursor marker: 0 for ring state 10, 1 for ring state 13, 2
     * for item menus.
     */
    short iconIndex;
    /**
     * 0 means no selector, 20 the item menu over STATE_CHOICES, 21 the eight-position ring, and 22
     * a committed action. updateSprites switches to 20 or 21 whenever the player state calls for
     * it.
     */
    short focusMode;
    short ringFocus;
    short itemFocus;
    /**
     * Points waiting to be applied. A finished flash adds them to the score, while an open hint
     * takes them off, which is how an escaped enemy is charged. paintObject type 51 also shows
     * them.
     */
    short pendingPoints;
    /**
     * Orders filled correctly this stage, compared with STAGE_GOALS in modes 1 and 2 and shown by
     * paintObject type 52.
     */
    short hitCount;
    /**
     * Mode 0 clock: whole units and 5-step ticks. startStage and stage advance set them to 8 and
     * 0.
     */
    int timerSeconds;
    int timerTicks;
    int timeLeft;            // Countdown timer
    long lastTickTime;       // Last timer tick timestamp
    int spawnCounter;        // Seconds since last enemy spawn
    int score;               // Player score
    /**
     * Enemies lost to a full slot timer this stage, shown by paintObject type 12 without leading
     * zeros.
     */
    int killCount;
    int stageIndex;          // Current stage
    int gameMode;            // Game mode (0, 1 or 2)
    boolean gameOverPending; // Whether the overlay ends the game
    String statusText;
    Vector enemies;          // Active enemies
    /**
     * Index into ENDING_TYPES and text table 1: 1 score below zero, 2 mode 2 time out, 3 health
     * gone, 4 mode 1 order expired, 5 wrong order in mode 1.
     */
    short endReason;         // Why the game ended
    boolean showStart;       // Show stage start overlay
    boolean showNextStage;   // Show next stage overlay
    Image backBuffer;        // Cached background for scene
    /**
     * Reset by each screen opener; renderMenu counts it up to hold back its loading text.
     */
    int frameCounter;
    /**
     * Set when a mode 1 order is filled, so checkGameOver ignores that order's timer running out.
     * Each new order clears it.
     */
    boolean itemUsed;
    /**
     * Health restored per update in state 7, recomputed on the update where player fields 6 and 8
     * match.
     */
    int timerStep;
    short[] helpSprite;
    short[] popupSprite;      // Popup overlay
    short spareState;
    /**
     * True from startStage until an ending, the credits or mode select clears it. buildMenuItems
     * offers continue only while it is set.
     */
    boolean hasContinue = false;
    short[] menuBox;            // Main menu overlay
    int[] menuCursor;
    String[] menuItems;
    int[] spareLines;
    short[] modeSelectBox;
    short[] modeCursor;
    /**
     * Highest mode index unlocked, read from MAX_KEY with 0 as default. Mode select wraps
     * modeIndex over 0 to this value, and paintItem types 72 and 73 show the labels for modes 1
     * and 2 only when reached.
     */
    short maxUnlocked;
    short modeIndex;
    static final int RANK_COUNT = 5;
    short[] rankListBox;
    String[] rankNames;
    int[] rankLines;
    /**
     * Row of the newest score in the rank table, or RANK_COUNT if it did not place. On screen 11
     * the paint helpers swap color and shadow for this row.
     */
    int highlightRank;
    short[] textPageBox;
    int[] textPageLines;
    short[] upArrow;
    short[] storyBox;
    String[] storyText;
    int[] storyLines;
    short[] downArrow;
    short[] endingBox;
    String[] endingText;
    int[] endingLines;

    // Ending scene type per ending ID
    static final short[] ENDING_TYPES = {
        -1, 16, 15, 16, 16, 16
    };

    short[] creditsBox;
    String[] creditsText;
    int[] creditsLines;
    /**
     * Typewriter position shared by the ending and the credits: scrollLine is the row being typed
     * and scrollChar how many of its characters show. lastScrollTime paces it at one character per
     * 100 ms or more.
     */
    long lastScrollTime;
    int scrollLine;
    int scrollChar;
    short[] pauseIconBox;
    short[] pauseBox;
    short[] pauseIcon;
    short[] selectedSprite;
    /**
     * Where paintObject type 21 drew the picked slot icon. Type 8 draws its line from here, so
     * type 21 must be painted before type 8 within a frame.
     */
    short lineStartX;
    short lineStartY;
    static final int CODE_0 = 0;
    static final int CODE_1 = 1;
    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_4 = 4;
    static final int CODE_5 = 5;
    static final int CODE_6 = 6;
    static final int CODE_7 = 7;
    Random random = new Random();

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Begins mode 0, 1 or 2 at stage 0, rebuilds every gameplay sprite and field, and leaves
     * screenState at 1 with the start banner up. Mode select calls it, and so does update with the
     * next mode index when a mode's last stage is cleared. The work runs between setPaused(true)
     * and setPaused(false), as in the other screen openers.
     */
    public void startStage(int mode) {
        setPaused(true);
        frameCounter = 0;
        gameMode = mode;
        stageIndex = 0;
        hitCount = 0;
        showStart = true;
        showNextStage = false;
        hasContinue = true;
        enemies = new Vector();
        orderSprite = null;
        setPendingSound(4);
        stopMusic();

        // Create start overlay and render background to backBuffer
        bannerSprite = renderer.createSprite(0, 0, 3, 3, 1, 0, -1, 0);
        // The back buffer is reused across stages. The mode's stage art is drawn into it once
        // here, and paintScene copies it to the screen each frame instead of drawing it again.
        if (backBuffer == null) backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        renderer.setViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Graphics bg = backBuffer.getGraphics();
        renderer.drawSprite(bg, null, 0, 0, 3, mode, 0);

        // Hint 11 shows only on the first stage start while this object lives; later starts drop
        // any leftover hint.
        if (hintShown[11] == 0) {
            showHint(11);
        } else {
            hintSprite = null;
        }

        backgroundSprite = renderer.createSprite(0, 0, 14, mode, 1, 0, -1, 0);
        glowSprite = renderer.createSprite(0, 0, 0, 0, 1, 0, -1, 0);
        panelSprite = renderer.createSprite(0, 0, 0, 1, 1, 0, -1, 0);
        borderSprite = renderer.createSprite(0, 0, 0, 2, 1, 0, -1, 0);
        hudSprite = renderer.createSprite(0, 0, 0, 3, 1, 0, -1, 0);

        // Player character sprite
        playerSprite = renderer.createSprite(0, 0, 4, 0, 2, 0, -1, 0, 8);
        playerSprite[15] = 4;
        playerSprite[20] = 1000;   // Health = maximum
        playerSprite[21] = 0;      // Action progress
        playerSprite[22] = 0;      // Sub-state index
        playerSprite[17] = 0;      // State
        coinSprite = renderer.createSprite(0, 0, 12, 2, 2, 0, -1, 0);

        // Fixed counts: 8 ring slots, each with a slot sprite and an icon, 3 selector icons and 6
        // item slots.
        enemySprites = new short[8][];
        enemyIcons = new short[8][];
        selectIcons = new short[3][];
        slotSprites = new short[6][];
        killCount = 0;

        // Create sprites for each enemy icon and slot
        for (short i = 0; i < digitSprites.length; i++) {
            if (i < enemySprites.length) {
                enemySprites[i] = renderer.createSprite(0, 0, 6, i, 1, 0, -1, 0, 9);
                enemySprites[i][15] = 0;
                enemySprites[i][16] = i;
                enemyIcons[i] = renderer.createSprite(0, 0, 9, i, 1, 0, -1, 0);
            }
            if (i < selectIcons.length) {
                selectIcons[i] = renderer.createSprite(0, 0, 7, i, 2, 0, -1, 0);
            }
            // Mode 0 starts every item slot at level 0 with frame column 1; the other modes start
            // at level 100 with column 0. Field 19 is the level that states 8 and 9 drain and
            // state 6 restores to 100.
            if (i < slotSprites.length) {
                short slotType;
                int vel;
                if (gameMode == 0) {
                    slotType = SLOT_FRAMES[i][1];
                    vel = 0;
                } else {
                    slotType = SLOT_FRAMES[i][0];
                    vel = 100;
                }
                slotSprites[i] = renderer.createSprite(0, 0, 8, slotType, 1, 0, -1, 0, 6);
                slotSprites[i][19] = (short) vel;
            }
        }

        // These resets run after all sprites exist, because resetPlayer animates playerSprite.
        clearSelection();
        resetCursor();
        resetPlayer();
        gameOverPending = false;
        // Screen state 1 makes updateGame call update and renderGame call paintScene.
        screenState = 1;

        // Initialize mode-specific features
        switch (mode) {
            // Mode 0 plays against the clock from 8, with a score of 100 that escaped enemies
            // reduce.
            case 0:
                timerSeconds = 8;
                timerTicks = 0;
                score = 100;
                modePanelSprite = null;
                break;
            // Modes 1 and 2 open with an order. Mode 1 also gets the bar fill that paintBar cuts
            // to the order's remaining time, and mode 2 the stage countdown.
            case 1:
                createOrder();
                modePanelSprite = renderer.createSprite(0, 0, 0, 5, 1, 0, -1, 0);
                barFillSprite = renderer.createSprite(0, 0, 12, 4, 1, 0, -1, 0);
                break;
            case 2:
                createOrder();
                modePanelSprite = renderer.createSprite(0, 0, 0, 5, 1, 0, -1, 0);
                timeLeft = TIME_LIMIT;
                break;
            default:
                break;
        }

        setPaused(false);
    }

    /**
     * Creates a random order when none exists, outside mode 0. Order fields: 16 is the TIMER_DEFS
     * row, 17 the timer phase (1 running, 2 warning), 18 seconds left, 19 to 21 flags set by
     * states 14, 9 and 8 (22 is cleared with them), 23 the ITEM_DEFS row and 24 the ring slot
     * picked.
     */
    private void createOrder() {
        if (orderSprite == null && gameMode != 0) {
            // randomInt returns 0 to length - 1, so both picks are valid rows.
            short randTimer = (short) randomInt(TIMER_DEFS.length);
            short randItem = (short) randomInt(ITEM_DEFS.length);
            orderSprite = renderer.createSprite(0, 0, 5, TIMER_DEFS[randTimer][0], 1, 0, -1, 0, 10);
            orderSprite[15] = 3;
            orderSprite[16] = randTimer;
            orderSprite[23] = randItem;
            infoText = new String[1];
            // Mode 1 joins a prefix from text table 4 with the text from table 3; mode 2 shows
            // only the table 3 text.
            if (gameMode == 1) {
                infoText[0] = renderer.texts[4][ITEM_DEFS[randItem][0]]
                        + renderer.texts[3][ITEM_DEFS[randItem][1]];
            } else if (gameMode == 2) {
                infoText[0] = renderer.texts[3][ITEM_DEFS[randItem][1]];
            }
            // Nulling infoLines makes paintItem type 10 wrap the new text and rebuild its line
            // state on the next paint.
            infoLines = null;
            // Duration in seconds from TIMER_DEFS column 2 (45, 50 or 60). tickTimers counts it
            // down in mode 1 only.
            orderSprite[18] = TIMER_DEFS[randTimer][2];
            orderSprite[17] = 1;
            itemUsed = false;
        }
    }

    private void releaseSprites() {
        // Passes each entry of the inherited saveBuffer to renderer.releaseResource.
        for (short i = 0; i < saveBuffer.length; i++) {
            renderer.releaseResource(saveBuffer[i]);
        }
    }

    private void checkGameOver() {
        // Ends mode 1 with reason 4 when the order's seconds reach 0 or below and it was not
        // filled. update counts down the overlay made here and then calls showEnding.
        if (orderSprite != null && gameMode == 1 && orderSprite[18] <= 0 && !itemUsed) {
            infoText = new String[1];
            infoText[0] = renderer.texts[6][1];
            infoLines = null;
            gameOverPending = true;
            overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
            endReason = 4;
        }
    }

    private void clearSelection() {
        selectedSlots[0] = -1;
        selectedSlots[1] = -1;
    }

    private void resetCursor() {
        hoveredSlot = -1;
    }

    /**
     * Render the main game scene including player, enemies,
     * slot icons, item selectors, and HUD elements.
     */
    public void paintScene(Graphics g) {
        // Overlay states (no background graphics)
        if (bannerSprite != null) {
            // The stage banner, the # popup and the help panel each replace the whole scene,
            // checked in that order.
            renderer.drawSprite(g, bannerSprite);
            return;
        }
        if (popupSprite != null) {
            renderer.drawSprite(g, popupSprite);
            return;
        }
        if (helpSprite != null) {
            renderer.drawSprite(g, helpSprite);
            return;
        }

        // dimBackground is a static flag on SpriteRenderer that every draw shares. It is set while
        // a hint or end overlay is up, cleared just before the overlay, and cleared again at the
        // end so the next paint starts without it.
        if (hintSprite != null || overlay != null) {
            SpriteRenderer.dimBackground = true;
        }

        // In-game: background + gameplay elements
        if (backgroundSprite != null) {
            // The cached stage art goes down first, with the clip reset to the full screen so an
            // earlier clip cannot cut it.
            if (backBuffer != null) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            renderer.drawSprite(g, backgroundSprite);
        }
        if (modePanelSprite != null) renderer.drawSprite(g, modePanelSprite);
        if (panelSprite != null) renderer.drawSprite(g, panelSprite);
        if (borderSprite != null) renderer.drawSprite(g, borderSprite);
        if (glowSprite != null) renderer.drawSprite(g, glowSprite);

        // Enemies are drawn from the end of the list toward the front at their own position,
        // fields 20 and 21, so the oldest enemy ends up on top.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            short[] enemy = (short[]) enemies.elementAt(i);
            renderer.drawSprite(g, enemy, enemy[20], enemy[21]);
        }

        // HUD, reward flash and hint come after the enemies so they cover them.
        if (hudSprite != null) renderer.drawSprite(g, hudSprite);
        if (flashSprite != null) renderer.drawSprite(g, flashSprite);
        if (hintSprite != null) renderer.drawSprite(g, hintSprite);
        if (overlay != null) {
            SpriteRenderer.dimBackground = false;
            renderer.drawSprite(g, overlay);
        }

        SpriteRenderer.dimBackground = false;
    }

    // ----------------------------------------------------------------
    // Sprite updates
    // ----------------------------------------------------------------
    private void updateSprites() {
        // Player out of health
        if (playerSprite[20] <= 0) {
            // Advances the player state machine once per update. States 3 to 5 are interrupts that
            // return to a saved state; 6, 8, 9 and 11 are timed actions that add progress and cost
            // health on steps where player fields 7 and 8 match; 7 restores health, 12 checks the
            // order, 14 records the picked slot. The selector mode is then matched to the new
            // state. Health at or below 0 instead ends the game with reason 3 and skips the rest.
            setPendingSound(8);
            gameOverPending = true;
            overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
            endReason = 3;
            renderer.setAnimation(playerSprite, 2, 2, 0, -1, 0);
            return;
        }

        // State-specific behavior
        switch (playerSprite[17]) {
            // State 1 follows a ring pick in state 14. Its hint depends on the order: text 1 when
            // ITEM_DEFS column 3 asks for state 9, else text 2 when column 4 asks for state 8,
            // else text 12. Each order row's hint shows once.
            case 1:
                if (orderSprite != null) {
                    if (ITEM_DEFS[orderSprite[23]][3] == 1) {
                        if (hintShownByIndex[orderSprite[23]] == 0) {
                            showHintIndex(orderSprite[23], 1);
                        }
                    } else if (ITEM_DEFS[orderSprite[23]][4] == 1) {
                        if (hintShownByIndex[orderSprite[23]] == 0) {
                            showHintIndex(orderSprite[23], 2);
                        }
                    } else if (hintShownByIndex[orderSprite[23]] == 0) {
                        showHintIndex(orderSprite[23], 12);
                    }
                }
                break;

            // Interrupt states entered on low health show hint 5 once. When their animation
            // finishes, they restore the state saved in field 19 and play its sub-state 1 frame.
            case 3:
            case 4:
            case 5:
                if (hintShown[5] == 0) showHint(5);
                if (SpriteRenderer.isFinished(playerSprite)) {
                    playerSprite[17] = playerSprite[19];
                    renderer.setAnimation(playerSprite,
                        ANIM_FRAMES[playerSprite[19]][playerSprite[22]],
                        ANIM_FRAMES[playerSprite[19]][2], 0, -1, 0);
                }
                break;

            // State 6 refills the item slot in selectedSlots[1]. At sub-state 0 each step adds 8
            // progress and costs 3 × 8 = 24 health, so the threshold of 50 is passed on the
            // seventh step (56) after 168 health. At sub-state 1 it takes ten steps of 5 and 150
            // health. Completion sets the slot level to 100, clears its low flag and returns to
            // state 0.
            case 6:
                // Only updates where player fields 7 and 8 are equal count as steps.
                if (playerSprite[7] == playerSprite[8]) {
                    playerSprite[21] += STATE_PHYSICS[6][playerSprite[22]];
                    playerSprite[20] -= STATE_PHYSICS[6][3] * STATE_PHYSICS[6][playerSprite[22]];
                    if (playerSprite[21] >= STATE_PHYSICS[6][2]) {
                        slotSprites[selectedSlots[1]][19] = 100;
                        slotSprites[selectedSlots[1]][20] = 0;
                        playerSprite[17] = STATE_NEXT[playerSprite[17]];
                        renderer.setAnimation(slotSprites[selectedSlots[1]],
                            SLOT_FRAMES[selectedSlots[1]][slotSprites[selectedSlots[1]][20]], 2, 0, -1, 0);
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[STATE_NEXT[6]][playerSprite[22]],
                            ANIM_FRAMES[STATE_NEXT[6]][2], 0, -1, 0);
                        itemFocus = -1;
                        playerSprite[21] = 0;
                        clearSelection();
                    }
                    // Falling below LOW_HEALTH here saves the state in field 19 and plays
                    // interrupt state 5, or state 3 if the action already finished this update.
                    // Sub-state 1 stays until state 7 or a stage reset clears it.
                    if (playerSprite[20] < LOW_HEALTH && playerSprite[22] == 0) {
                        playerSprite[22] = 1;
                        playerSprite[19] = playerSprite[17];
                        final short newState;
                        if (playerSprite[17] == 6) {
                            newState = 5;
                        } else {
                            newState = 3;
                        }
                        playerSprite[17] = newState;
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[newState][playerSprite[22]],
                            ANIM_FRAMES[newState][2], 0, -1, 0);
                    }
                }
                break;

            // State 7 refills health over its animation. When fields 6 and 8 match, the step
            // becomes the missing health divided by renderer.lookupValue(4, 5); at 400 health and
            // a value of 20, each update adds 30, capped at 1000. When the animation finishes,
            // health is set to 1000, sub-state 1 is cleared and the player returns to state 0.
            case 7:
                if (playerSprite[6] == playerSprite[8]) {
                    timerStep = (1000 - playerSprite[20]) / renderer.lookupValue(4, 5);
                }
                if (playerSprite[20] + timerStep < 1000) {
                    playerSprite[20] += timerStep;
                } else {
                    playerSprite[20] = 1000;
                }
                if (SpriteRenderer.isFinished(playerSprite)) {
                    itemFocus = -1;
                    clearSelection();
                    focusMode = 0;
                    playerSprite[20] = 1000;
                    playerSprite[22] = 0;
                    playerSprite[17] = STATE_NEXT[playerSprite[17]];
                    renderer.setAnimation(playerSprite,
                        ANIM_FRAMES[STATE_NEXT[7]][playerSprite[22]],
                        ANIM_FRAMES[STATE_NEXT[7]][2], 0, -1, 0);
                }
                break;

            // States 8 and 9 work the item slot in selectedSlots[0], draining its level by 2 per
            // step. Each step adds 4 progress (3 at sub-state 1) and costs 12 (or 9) health. The
            // threshold of 50 is passed on step 13, so one action drains 26: a full slot goes 100,
            // 74, 48 and falls under 40 during the third action. That sets its low flag, swaps its
            // frame and shows hint 0 once.
            case 8:
            case 9:
                if (playerSprite[7] == playerSprite[8]) {
                    playerSprite[21] += STATE_PHYSICS[playerSprite[17]][playerSprite[22]];
                    playerSprite[20] -= STATE_PHYSICS[playerSprite[17]][3] * STATE_PHYSICS[playerSprite[17]][playerSprite[22]];
                    slotSprites[selectedSlots[0]][19] -= STATE_PHYSICS[playerSprite[17]][4];
                    if (slotSprites[selectedSlots[0]][19] < 40 && slotSprites[selectedSlots[0]][20] == 0) {
                        slotSprites[selectedSlots[0]][20] = 1;
                        renderer.setAnimation(slotSprites[selectedSlots[0]],
                            SLOT_FRAMES[selectedSlots[0]][slotSprites[selectedSlots[0]][20]], 1, 0, -1, 0);
                        if (hintShown[0] == 0) showHint(0);
                    }
                    // On completion the order records which action was done (8 sets field 21, 9
                    // sets field 20) and the player moves to the order check, state 12. Hint 0
                    // shows again if the slot ran low.
                    if (playerSprite[21] >= STATE_PHYSICS[playerSprite[17]][2]) {
                        if (slotSprites[selectedSlots[0]][20] == 1) {
                            showHint(0);
                        }
                        ringFocus = -1;
                        playerSprite[21] = 0;
                        clearSelection();
                        if (orderSprite != null) {
                            if (playerSprite[17] == 8) orderSprite[21] = 1;
                            else if (playerSprite[17] == 9) orderSprite[20] = 1;
                        }
                        // The animation is looked up through STATE_NEXT of the current state, so
                        // it has to be set before field 17 is overwritten on the next line.
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][playerSprite[22]],
                            ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][2], 0, -1, 0);
                        playerSprite[17] = STATE_NEXT[playerSprite[17]];
                    }
                    // Low health during these actions interrupts into state 4.
                    if (playerSprite[20] < LOW_HEALTH && playerSprite[22] == 0) {
                        playerSprite[22] = 1;
                        playerSprite[19] = playerSprite[17];
                        playerSprite[17] = 4;
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[4][playerSprite[22]],
                            ANIM_FRAMES[4][2], 0, -1, 0);
                    }
                }
                break;

            // State 10 is the ring that leads to state 11; it shows hint 7 once.
            case 10:
                if (hintShown[7] == 0) showHint(7);
                break;

            // State 11 frees the enemies of slot ringFocus. Progress of 4 per step (3 at sub-state
            // 1) against a threshold of 10 means three steps or four, both costing 36 health. It
            // then returns to ring state 10 for the next pick; low health interrupts into state 3.
            case 11:
                if (playerSprite[7] == playerSprite[8]) {
                    playerSprite[21] += STATE_PHYSICS[11][playerSprite[22]];
                    playerSprite[20] -= STATE_PHYSICS[11][3] * STATE_PHYSICS[11][playerSprite[22]];
                    if (playerSprite[21] >= STATE_PHYSICS[11][2]) {
                        releaseEnemy(ringFocus);
                        itemFocus = -1;
                        playerSprite[21] = 0;
                        playerSprite[17] = STATE_NEXT[playerSprite[17]];
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[STATE_NEXT[11]][playerSprite[22]],
                            ANIM_FRAMES[STATE_NEXT[11]][2], 0, -1, 0);
                    }
                    if (playerSprite[20] < LOW_HEALTH && playerSprite[22] == 0) {
                        playerSprite[22] = 1;
                        playerSprite[19] = playerSprite[17];
                        playerSprite[17] = 3;
                        renderer.setAnimation(playerSprite,
                            ANIM_FRAMES[3][playerSprite[22]],
                            ANIM_FRAMES[3][2], 0, -1, 0);
                    }
                }
                break;

            // State 12 checks the order on every update until its animation finishes. The success
            // branches skip when their message already shows, so a reward counts once. Afterwards
            // the picked slot and selector are reset and the player returns to state 0.
            case 12:
                if (gameMode == 1) checkPurchaseMode1();
                else if (gameMode == 2) checkPurchaseMode2();
                if (SpriteRenderer.isFinished(playerSprite)) {
                    // Clearing the order lets createOrder, called each update, create the next one
                    // on the following update.
                    orderSprite = null;
                    hoveredSlot = -1;
                    focusMode = 0;
                    renderer.setAnimation(playerSprite,
                        ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][playerSprite[22]],
                        ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][2], 0, -1, 0);
                    playerSprite[17] = STATE_NEXT[playerSprite[17]];
                }
                break;

            // State 13 is the ring that leads to state 14; it shows hint 6 once.
            case 13:
                if (hintShown[6] == 0) showHint(6);
                break;

            // State 14 waits for its animation, then sends away the enemies bound for the picked
            // slot, stores that slot in order field 24 with field 19 set, and moves the player to
            // state 1 to finish the order.
            case 14:
                if (SpriteRenderer.isFinished(playerSprite)) {
                    releaseEnemy(ringFocus);
                    if (orderSprite != null) {
                        orderSprite[24] = ringFocus;
                        orderSprite[19] = 1;
                    }
                    renderer.setAnimation(playerSprite,
                        ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][playerSprite[22]],
                        ANIM_FRAMES[STATE_NEXT[playerSprite[17]]][2], 0, -1, 0);
                    playerSprite[17] = STATE_NEXT[playerSprite[17]];
                    clearSelection();
                }
                break;

            default:
                break;
        }

        // Update selector focus based on current state
        if (STATE_CHOICES[playerSprite[17]] != null) {
            // Item selection mode
            if (focusMode != 20) {
                // Entering an item-menu state (0, 1 or 2) sets icon 2 and focuses item 1.
                // focusMode 20 marks this done, so later updates keep the player's cursor.
                iconIndex = 2;
                focusMode = 20;
                itemFocus = 1;
            }
        } else if (STATE_SELECTABLE[playerSprite[17]]) {
            // Ring selection mode
            if (focusMode != 21) {
                // Ring states pick their marker, icon 0 for state 10 and icon 1 for state 13;
                // ringFocus keeps its earlier position.
                switch (playerSprite[17]) {
                    default:
                        iconIndex = 2;
                        break;
                    case 10:
                        iconIndex = 0;
                        break;
                    case 13:
                        iconIndex = 1;
                        break;
                }
                focusMode = 21;
            }
        }
    }

    /**
     * Mode 1 order check, run on each update in state 12. The order is right when fields 20, 21
     * and 24 equal ITEM_DEFS columns 3, 4 and 6. The first match counts a hit, queues ENEMY_VALUES
     * column 0 for the slot as a reward paid when the flash ends, and sets itemUsed. Any mismatch
     * ends the game with reason 5.
     */
    private void checkPurchaseMode1() {
        if (orderSprite != null) {
            if (orderSprite[20] == ITEM_DEFS[orderSprite[23]][3]
                && orderSprite[21] == ITEM_DEFS[orderSprite[23]][4]
                && orderSprite[24] == ITEM_DEFS[orderSprite[23]][6]) {
                // The info text doubles as a done flag: once it is the success message, later
                // calls in this state do nothing.
                if (!infoText[0].equals(renderer.texts[6][2])) {
                    infoText = new String[1];
                    infoText[0] = renderer.texts[6][2];
                    infoLines = null;
                    hitCount++;
                    setPendingSound(6);
                    pendingPoints = ENEMY_VALUES[orderSprite[24]][0];
                    flashSprite = renderer.createSprite(0, 0, 0, 4, 2, 0, -1, 3);
                    itemUsed = true;
                }
            } else {
                infoText = new String[1];
                infoText[0] = renderer.texts[6][0];
                infoLines = null;
                gameOverPending = true;
                endReason = 5;
                overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
            }
        }
    }

    /**
     * Mode 2 uses the same match test but pays only on the hit that reaches the stage goal,
     * STAGE_REWARDS for the stage. A wrong order shows text 4 and plays sound 7 once, without
     * ending the game.
     */
    private void checkPurchaseMode2() {
        if (orderSprite != null) {
            if (orderSprite[20] == ITEM_DEFS[orderSprite[23]][3]
                && orderSprite[21] == ITEM_DEFS[orderSprite[23]][4]
                && orderSprite[24] == ITEM_DEFS[orderSprite[23]][6]) {
                if (!infoText[0].equals(renderer.texts[6][3])) {
                    infoText = new String[1];
                    infoText[0] = renderer.texts[6][3];
                    infoLines = null;
                    hitCount++;
                    setPendingSound(6);
                    // Example: stage 0 needs 15, so the fifteenth correct order queues 1000
                    // points.
                    if (hitCount >= STAGE_GOALS[gameMode][stageIndex]) {
                        pendingPoints = STAGE_REWARDS[stageIndex];
                        flashSprite = renderer.createSprite(0, 0, 0, 4, 2, 0, -1, 3);
                    }
                }
            } else {
                if (!infoText[0].equals(renderer.texts[6][4])) {
                    setPendingSound(7);
                    infoText = new String[1];
                    infoText[0] = renderer.texts[6][4];
                    infoLines = null;
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Logic update
    // ----------------------------------------------------------------
    public void update() {
        // One play update. While neither the # popup nor help is up, it handles, each returning
        // early: the end or stage-clear overlay, the stage banners, an open hint, and otherwise
        // the full gameplay step. With either up, any key closes help and handleInput runs so the
        // popup can clear when # is released. tickCounter wraps here.
        tickCounter++;
        if (tickCounter > 60000) tickCounter = 0;

        // Sub-state 1 selects sound 3 on every update; the mode music further down is chosen only
        // at sub-state 0.
        if (playerSprite[22] == 1) {
            selectSound(3);
        }

        if (popupSprite == null && helpSprite == null) {
            // Overlay countdown (stage complete or game over)
            if (overlay != null) {
                // When the overlay's animation ends it is dropped, and either the ending for
                // endReason opens or the stage moves on.
                if (SpriteRenderer.isFinished(overlay)) {
                    overlay = null;
                    if (gameOverPending) {
                        showEnding(endReason);
                    } else {
                        switch (gameMode) {
                            case 0:  // Advance to next stage or to the next mode
                                // Mode 0 has two stages. Moving on resets the clock, the score to
                                // 100, the kills, and the player's health and sub-state, then
                                // shows the next-stage banner.
                                if (stageIndex < STAGE_GOALS[gameMode].length - 1) {
                                    stageIndex++;
                                    timerSeconds = 8;
                                    timerTicks = 0;
                                    score = 100;
                                    killCount = 0;
                                    hintSprite = null;
                                    showNextStage = true;
                                    dialogState = null;
                                    playerSprite[20] = 1000;
                                    playerSprite[22] = 0;
                                    resetPlayer();
                                    bannerSprite = renderer.createSprite(0, 0, 3, 3, 1, 0, -1, 0);
                                    break;
                                }
                                showNextStage = false;
                                showStart = true;
                                killCount = 0;
                                hitCount = 0;
                                dialogState = null;
                                bannerSprite = renderer.createSprite(0, 0, 3, 3, 1, 0, -1, 0);
                                // Unlocks the next mode for the mode-select screen, keeping a higher
                                // one that is already open. A failed save is swallowed so play
                                // still moves on, and startStage then resets the stage, hits and
                                // sprites.
                                recordStore.putInt(MAX_KEY, Math.max(gameMode + 1, recordStore.getInt(MAX_KEY, 0)));
                                try { recordStore.save(true); } catch (Exception e) { }
                                startStage(gameMode + 1);
                                break;
                            case 1:
                            case 2:  // Advance, go to the next mode or show the credits
                                // Modes 1 and 2 have three stages. The next stage resets hits,
                                // kills and the mode 2 time, keeping the score.
                                if (stageIndex < STAGE_GOALS[gameMode].length - 1) {
                                    stageIndex++;
                                    hitCount = 0;
                                    killCount = 0;
                                    timeLeft = TIME_LIMIT;
                                    showNextStage = true;
                                    dialogState = null;
                                    bannerSprite = renderer.createSprite(0, 0, 3, 3, 1, 0, -1, 0);
                                    break;
                                }
                                showNextStage = false;
                                showStart = true;
                                hitCount = 0;
                                killCount = 0;
                                dialogState = null;
                                bannerSprite = renderer.createSprite(0, 0, 3, 3, 1, 0, -1, 0);
                                // STAGE_GOALS.length - 1 is 2, so clearing the last stage of mode
                                // 2 opens the credits; clearing mode 1 unlocks and starts mode 2.
                                if (gameMode == STAGE_GOALS.length - 1) {
                                    openCredits();
                                    break;
                                }
                                recordStore.putInt(MAX_KEY, gameMode + 1);
                                try { recordStore.save(true); } catch (Exception e) { }
                                startStage(gameMode + 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Stage start / stage next text handling
                if (bannerSprite != null) {
                    // Start banner: once its animation finishes and a key is pressed, it switches
                    // to the stage text and plays banner animation 3 again.
                    if (showStart) {
                        if (SpriteRenderer.isFinished(bannerSprite) && consumeAllKeys()) {
                            showNextStage = true;
                            showStart = false;
                            dialogState = null;
                            renderer.setAnimation(bannerSprite, 3, 1, 0, -1, 0);
                        }
                    } else if (showNextStage && SpriteRenderer.isFinished(bannerSprite) && consumeAllKeys()) {
                        // A key press pages the stage text forward by one screenful,
                        // dialogState[6] rows, until the last row is visible. The press after that
                        // closes the banner; in mode 1 stage 0 the help panel then opens.
                        if (dialogState[4] != dialogState[2]) {
                            for (int s = 0; s < dialogState[6]; s++) {
                                scrollForward(dialogState);
                            }
                            return;
                        }
                        showNextStage = false;
                        bannerSprite = null;
                        if (gameMode == 1 && stageIndex == 0) {
                            helpSprite = renderer.createSprite(0, 0, 22, 0, 2, 0, -1, 0);
                        }
                    }
                    return;
                }

                // --- Hint message handling ---
                if (hintSprite != null) {
                    // While a hint is up, pending points come off the score at once, which is how
                    // an escaped enemy is charged; going below 0 ends the game with reason 1. Only
                    // fire closes the hint, and no other gameplay runs meanwhile.
                    if (pendingPoints > 0) {
                        score -= pendingPoints;
                        pendingPoints = 0;
                        if (score < 0) {
                            gameOverPending = true;
                            endReason = 1;
                            overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
                        }
                    }
                    if (consumeKey(KEY_FIRE)) hintSprite = null;
                    return;
                }

                // --- Timer ticks (every 1000ms) ---
                if (System.currentTimeMillis() - lastTickTime >= TICK_INTERVAL_MS) {
                    lastTickTime = System.currentTimeMillis();
                    spawnCounter++;
                    tickTimers(gameMode);
                }

                // --- Flash sprite completion ---
                if (flashSprite != null && SpriteRenderer.isFinished(flashSprite)) {
                    score += pendingPoints;
                    pendingPoints = 0;
                    flashSprite = null;
                }

                // --- Score check for game over ---
                if (score < 0) {
                    gameOverPending = true;
                    overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
                    endReason = 1;
                }

                // --- Background music ---
                if (playerSprite[22] == 0) {
                    if (gameMode == 0) selectSound(2);
                    else if (gameMode == 1) selectSound(11);
                    else if (gameMode == 2) selectSound(1);
                }

                // The gameplay step runs in this order: spawn and move enemies, make sure an order
                // exists, run the player states, test the end and clear conditions, then read
                // keys. The state machine sees key effects on the next update.
                spawnEnemy();
                moveEnemies();
                createOrder();
                updateSprites();
                checkGameOver();
                checkStageComplete();
                handleInput();
            }
            return;
        }
        // Any key closes help. handleInput still runs so the popup clears when # is released.
        if (helpSprite != null && consumeAllKeys()) {
            helpSprite = null;
        }
        handleInput();
    }

    private void checkStageComplete() {
        // Raises the stage-clear overlay once the goal is met and no overlay is up; update
        // advances the stage when its animation ends. In mode 0 the goal is a clock value: from 8,
        // reaching 18 takes ten units of twelve seconds each, two minutes.
        switch (gameMode) {
            case 0:
                if (timerSeconds >= STAGE_GOALS[gameMode][stageIndex] && overlay == null) {
                    setPendingSound(5);
                    overlay = renderer.createSprite(0, 0, 21, 0, 1, 0, -1, 0);
                }
                break;
            case 1:
            case 2:  // Reach target hit count with idle player
                // Modes 1 and 2 also wait for the player to be back in state 0, so an action in
                // progress finishes before the stage-clear overlay appears.
                // They wait for the reward flash too, so its points are in the score by then.
                if (hitCount >= STAGE_GOALS[gameMode][stageIndex]
                    && playerSprite[17] == 0 && flashSprite == null && overlay == null) {
                    setPendingSound(5);
                    overlay = renderer.createSprite(0, 0, 21, 0, 1, 0, -1, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per second from update. Mode 0 advances the clock, mode 1 counts down the order
     * and switches it to its warning frame at 5 seconds left, and mode 2 counts down the stage
     * time. Every mode then ages the occupied enemy slots.
     */
    private void tickTimers(int mode) {
        switch (mode) {
            case 0:
                // timerTicks goes 0, 5, … 55, and the next second rolls it to 0 while timerSeconds
                // rises.
                if (timerTicks < 55) {
                    timerTicks += FRAME_ADVANCE;
                } else {
                    timerTicks = 0;
                    timerSeconds++;
                }
                break;
            case 1:
                // The count stops below 0: from 0 it goes to -1 and stays there, and checkGameOver
                // fires at 0 or below.
                if (orderSprite != null && orderSprite[18] >= 0) {
                    orderSprite[18]--;
                    if (orderSprite[18] == 5) {
                        orderSprite[17] = 2;
                        renderer.setAnimation(orderSprite, TIMER_DEFS[orderSprite[16]][1], 1, 0, -1, 0);
                    }
                }
                break;
            case 2:
                if (timeLeft > 0) {
                    --timeLeft;
                } else {
                    gameOverPending = true;
                    overlay = renderer.createSprite(0, 0, 21, 1, 1, 0, -1, 0);
                    endReason = 2;
                }
                break;
            default:
                break;
        }

        // A slot in state 1 or 2 gains one per second. At 7 it turns to state 2, which paintObject
        // blinks. On the eleventh second the enemy counts as lost: hint 8 opens, killCount rises,
        // the slot's ENEMY_VALUES column 1 is queued as pendingPoints for the hint to charge, and
        // that slot's enemies leave.
        for (short slot = 0; slot < enemySprites.length; slot++) {
            if (enemySprites[slot][17] == 1 || enemySprites[slot][17] == 2) {
                enemySprites[slot][18]++;
            }
            if (enemySprites[slot][18] == 7) {
                enemySprites[slot][17] = 2;
            }
            if (enemySprites[slot][18] > 10) {
                showHint(8);
                killCount++;
                pendingPoints = ENEMY_VALUES[slot][1];
                // Put the lost points into the hint text
                final int markerPos = hintText[0].indexOf("N");
                hintText[0] = hintText[0].substring(0, markerPos) + pendingPoints + hintText[0].substring(markerPos + 1);
                enemySprites[slot][18] = 0;
                enemySprites[slot][17] = 0;
                releaseEnemy(slot);
            }
        }
    }

    // ----------------------------------------------------------------
    // Key handling
    // ----------------------------------------------------------------
    public void handleInput() {
        // Reads play keys once per update. Directions move the item or ring cursor, and fire
        // commits the focused choice by setting the player's target state and animation. Key 1
        // cancels to state 0 outside busy states, key 3 sends state 1 to the order check, and the
        // soft keys open the menu or pause. While the # popup is up, only its release is checked.
        if (popupSprite == null) {
            // Holding # shows the popup. It stays until # reads 0 again, at the end of
            // this method.
            if (getKeyState(KEY_POUND) != 0) {
                popupSprite = renderer.createSprite(0, 0, 22, 0, 2, 0, -1, 0);
                return;
            }

            // Left and right step the item cursor, wrapping over the current state's choices, or
            // step the ring cursor over its 8 positions.
            if (consumeKey(KEY_LEFT)) {
                switch (focusMode) {
                    case 20: // Item menu
                        // In the item menu the cursor wraps; with the four choices of state 0,
                        // left from 0 goes to 3.
                        if (itemFocus > 0) itemFocus--;
                        else itemFocus = (short) (STATE_CHOICES[playerSprite[17]].length - 1);
                        break;
                    case 21: // Selection ring
                        // The ring has eight positions, 0 to 7, and wraps at both ends.
                        if (ringFocus > 0) ringFocus--;
                        else ringFocus = 7;
                        break;
                    default:
                        break;
                }
            } else if (consumeKey(KEY_UP)) {
                if (focusMode == 21) {
                    // Up and down jump the ring by 4, wrapping modulo 8. Worked: 6 + 4 gives
                    // 10, which wraps to 2; 1 - 4 gives -3, which wraps to 5.
                    ringFocus -= 4;
                    if (ringFocus < 0) ringFocus += 8;
                }
            } else if (consumeKey(KEY_RIGHT)) {
                switch (focusMode) {
                    case 20: // Item menu
                        if (STATE_CHOICES[playerSprite[17]] != null) {
                            if (itemFocus < STATE_CHOICES[playerSprite[17]].length - 1) {
                                itemFocus++;
                            } else {
                                itemFocus = 0;
                            }
                        }
                        break;
                    case 21: // Selection ring
                        if (ringFocus < 7) ringFocus++;
                        else ringFocus = 0;
                        break;
                    default:
                        break;
                }
            } else if (consumeKey(KEY_DOWN)) {
                if (focusMode == 21) {
                    ringFocus += 4;
                    if (ringFocus > 7) ringFocus -= 8;
                }
            }

            // The player state decides what fire commits: an item choice in states 0 to 2, a ring
            // slot in states 10 and 13.
            if (consumeKey(KEY_FIRE)) {
                switch (playerSprite[17]) {
                    case 0:
                        if (focusMode == 20) {
                            // In mode 0, choices 0 and 4 only show hints 9 and 10 and change
                            // nothing.
                            if (STATE_CHOICES[playerSprite[17]][itemFocus] == 0 && gameMode == 0) {
                                showHint(9);
                                break;
                            }
                            if (STATE_CHOICES[playerSprite[17]][itemFocus] == 4 && gameMode == 0) {
                                showHint(10);
                                break;
                            }
                            // Nulling selectedSprite makes paintObject type 1 create it again.
                            selectedSprite = null;
                            addSelection(STATE_CHOICES[playerSprite[17]][itemFocus]);
                            // The animation is looked up from the target state before field 17
                            // changes. oldControl keeps the old state so the switch below can read
                            // the choice that was made.
                            renderer.setAnimation(playerSprite,
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][playerSprite[22]],
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][2], 0, -1, 0);
                            short oldControl = playerSprite[17];
                            playerSprite[17] = STATE_TARGETS[playerSprite[17]][itemFocus];
                            // Choice 0 leads to ring state 13 with icon 1 and the ring at 0.
                            // Choice 3 leads to ring state 10 with icon 0, keeping an earlier ring
                            // position. Choice 4 leads to item state 2 with its first item
                            // focused, and choice 5 to state 7 with the selector off.
                            switch (STATE_CHOICES[oldControl][itemFocus]) {
                                case 0:
                                    iconIndex = 1;
                                    focusMode = 21;
                                    ringFocus = 0;
                                    break;
                                case 3:
                                    iconIndex = 0;
                                    focusMode = 21;
                                    if (ringFocus == -1) ringFocus = 0;
                                    break;
                                case 4:
                                    iconIndex = 2;
                                    focusMode = 20;
                                    itemFocus = 0;
                                    break;
                                case 5:
                                    focusMode = 22;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;

                    case 1:
                        if (focusMode == 20) {
                            // A slot whose low flag is set cannot be picked; hint 0 shows instead.
                            // Otherwise the selection is cleared and the slot becomes
                            // selectedSlots[0], which states 8 and 9 drain.
                            if (slotSprites[STATE_CHOICES[playerSprite[17]][itemFocus]][20] == 1) {
                                showHint(0);
                                break;
                            }
                            focusMode = 22;
                            clearSelection();
                            addSelection(STATE_CHOICES[playerSprite[17]][itemFocus]);
                            renderer.setAnimation(playerSprite,
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][playerSprite[22]],
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][2], 0, -1, 0);
                            playerSprite[17] = STATE_TARGETS[playerSprite[17]][itemFocus];
                        }
                        break;

                    case 2:
                        if (focusMode == 20) {
                            focusMode = 22;
                            // This adds to the selection begun by choice 4 in state 0, so the pick
                            // lands in selectedSlots[1], the slot state 6 refills.
                            addSelection(STATE_CHOICES[playerSprite[17]][itemFocus]);
                            renderer.setAnimation(playerSprite,
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][playerSprite[22]],
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][itemFocus]][2], 0, -1, 0);
                            playerSprite[17] = STATE_TARGETS[playerSprite[17]][itemFocus];
                        }
                        break;

                    // Ring picks: state 10 goes to 11 for any slot, since STATE_TARGETS row 10 is
                    // all 11.
                    case 10:
                        if (focusMode == 21) {
                            focusMode = 22;
                            renderer.setAnimation(playerSprite,
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][ringFocus]][playerSprite[22]],
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][ringFocus]][2], 0, -1, 0);
                            playerSprite[17] = STATE_TARGETS[playerSprite[17]][ringFocus];
                        }
                        break;

                    case 13:
                        if (focusMode == 21) {
                            focusMode = 22;
                            // Recording the slot in hoveredSlot keeps enemies from landing there
                            // and lets state 14 draw its icon.
                            hoveredSlot = ringFocus;
                            renderer.setAnimation(playerSprite,
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][ringFocus]][playerSprite[22]],
                                ANIM_FRAMES[STATE_TARGETS[playerSprite[17]][ringFocus]][2], 0, -1, 0);
                            playerSprite[17] = STATE_TARGETS[playerSprite[17]][ringFocus];
                        }
                        break;

                    default:
                        break;
                }
            } else if (consumeKey(KEY_1)) {
                // KEY_1 cancels back to state 0, except in the states that run timed actions.
                switch (playerSprite[17]) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 14:
                        // Player busy — ignore
                        break;
                    default:
                        resetPlayer();
                        break;
                }
            } else if (consumeKey(KEY_3)) {
                // KEY_3 in state 1 moves to state 12, where the order is checked.
                if (playerSprite[17] == 1) {
                    focusMode = 0;
                    clearSelection();
                    playerSprite[17] = 12;
                    renderer.setAnimation(playerSprite,
                        ANIM_FRAMES[12][playerSprite[22]],
                        ANIM_FRAMES[12][2], 0, -1, 0);
                }
            }
            // The soft keys are checked even after a direction or fire key this update. Left opens
            // the menu, which remembers play for continue; right pauses.
            if (consumeKey(KEY_LEFT_SOFT)) {
                initMenu();
            } else if (consumeKey(KEY_RIGHT_SOFT)) {
                openPause();
            }
            return;
        }
        // Reached only while the popup is up.
        if (getKeyState(KEY_POUND) == 0) {
            popupSprite = null;
        }
    }

    private void showHint(int index) {
        // Opens hint index from text table 5 and records it in hintShown. Nulling hintLines makes
        // paintItem type 30 wrap the new text; update then holds play until fire closes the hint.
        hintSprite = renderer.createSprite(0, 0, 13, 0, 1, 0, -1, 0);
        hintLines = null;
        hintText = new String[1];
        hintText[0] = renderer.texts[5][index];
        hintShown[index] = 1;
    }

    private void showHintIndex(int slot, int textIndex) {
        // Like showHint, but the shown flag is kept per order row (slot is an ITEM_DEFS row) and
        // the text comes from textIndex.
        hintSprite = renderer.createSprite(0, 0, 13, 0, 1, 0, -1, 0);
        hintLines = null;
        hintText = new String[1];
        hintText[0] = renderer.texts[5][textIndex];
        hintShownByIndex[slot] = 1;
    }

    private void resetPlayer() {
        // Returns the player to idle state 0 with the state 0 frame of its current sub-state. It
        // clears action progress, the order's fields 19 to 22, the focus, the picked slot and the
        // selection; health and sub-state are kept.
        renderer.setAnimation(playerSprite, ANIM_FRAMES[0][playerSprite[22]], 2, 0, -1, 0);
        playerSprite[21] = 0;
        playerSprite[17] = 0;
        if (orderSprite != null) {
            orderSprite[19] = 0;
            orderSprite[20] = 0;
            orderSprite[21] = 0;
            orderSprite[22] = 0;
        }
        focusMode = 0;
        resetCursor();
        clearSelection();
    }

    private void addSelection(short value) {
        // Stores value in the first empty selection entry; when both are taken it is dropped.
        for (int slot = 0; slot < selectedSlots.length; slot++) {
            if (selectedSlots[slot] == -1) {
                selectedSlots[slot] = value;
                return;
            }
        }
    }

    private void spawnEnemy() {
        // Adds one enemy once spawnCounter reaches the stage interval and fewer than the stage
        // maximum exist, then restarts the count; with a maximum of 0, as in stage 0 of modes 1
        // and 2, none appear. Enemy fields: 17 movement state (1 moving, 2 landed, 3 leaving), 19
        // target slot 0 to 7, 20 and 21 position, 22 and 23 the current waypoint, 24 wander legs
        // left (1 to 3), 25 and 26 speed per axis.
        if (spawnCounter >= STAGE_SPAWN_TICKS[gameMode][stageIndex]
            && enemies.size() < STAGE_MAX_ENEMIES[gameMode][stageIndex]) {

            short[] enemy = renderer.createSprite(0, 0, 10, 0, 2, 0, -2, 0, 13);
            enemy[17] = 1;
            enemy[18] = (short) (randomInt(50) + 50);
            enemy[19] = (short) randomInt(8);
            enemy[21] = (short) randomInt(SCREEN_HEIGHT);

            // Randomize spawn X: start off-left or off-right
            enemy[20] = (short) randomInt(20);
            // Values 0 to 9 become x 0 to -9, and 10 to 19 become x 176 to 185.
            if (enemy[20] < 10) {
                enemy[20] = (short) -enemy[20];
            } else {
                enemy[20] = (short) (166 + enemy[20]);
            }

            // Random movement target
            enemy[22] = (short) randomInt(SCREEN_WIDTH);
            enemy[23] = (short) randomInt(SCREEN_HEIGHT);

            // Each axis gets its own speed of 5 to 8, signed toward the waypoint; a waypoint to
            // the left gives -5 to -8.
            if (enemy[22] > enemy[20]) {
                enemy[25] = (short) (5 + randomInt(4));
            } else {
                enemy[25] = (short) -(5 + randomInt(4));
            }
            if (enemy[23] > enemy[21]) {
                enemy[26] = (short) (5 + randomInt(4));
            } else {
                enemy[26] = (short) -(5 + randomInt(4));
            }

            enemy[24] = (short) (randomInt(3) + 1);

            enemies.addElement(enemy);
            spawnCounter = 0;
        }
    }

    private void moveEnemies() {
        // Steps each enemy once per update. A moving enemy covers its speed on each axis and snaps
        // when within 9 pixels. While wander legs remain, arriving on one axis also ends the
        // other, so a leg can end early. At a waypoint it picks another random point, heads inside
        // its slot's bounds on the last leg, or, with none left, lands unless the player has that
        // slot picked, and then turns to leaving.
        for (int i = 0; i < enemies.size(); i++) {
            short[] enemy = (short[]) enemies.elementAt(i);

            if (enemy[17] == 1) {
                // Already at target
                if (enemy[20] == enemy[22] && enemy[21] == enemy[23]) {
                    // Landing sets the enemy to state 2 and starts its slot's counter (state 1) if
                    // the slot was empty; another enemy landing in an occupied slot does not
                    // restart it.
                    if (enemy[24] == 0) {
                        // Final destination reached
                        if (hoveredSlot != enemy[19]) {
                            enemy[17] = 2;
                            renderer.setAnimation(enemy, 1, 1, 0, -1, 0);
                            if (enemySprites[enemy[19]][17] == 0) {
                                enemySprites[enemy[19]][17] = 1;
                            }
                        } else {
                            enemy[17] = 3;
                        }
                    } else if (enemy[24] == 1) {
                        // Last wander step: head for the target slot
                        enemy[24]--;
                        // computeBounds fills slot fields 20 to 23 with its x and y ranges, and
                        // randomInt of each width picks a point inside; an x range of 40 to 60
                        // gives 40 to 59.
                        computeBounds(enemySprites[enemy[19]], 0);
                        enemy[22] = (short) (randomInt(enemySprites[enemy[19]][21] - enemySprites[enemy[19]][20]) + enemySprites[enemy[19]][20]);
                        enemy[23] = (short) (randomInt(enemySprites[enemy[19]][23] - enemySprites[enemy[19]][22]) + enemySprites[enemy[19]][22]);
                        if (enemy[22] > enemy[20]) {
                            enemy[25] = (short) (5 + randomInt(4));
                        } else {
                            enemy[25] = (short) -(5 + randomInt(4));
                        }
                        if (enemy[23] > enemy[21]) {
                            enemy[26] = (short) (5 + randomInt(4));
                        } else {
                            enemy[26] = (short) -(5 + randomInt(4));
                        }
                    } else {
                        // Wander to new random position
                        enemy[24]--;
                        enemy[22] = (short) randomInt(SCREEN_WIDTH);
                        enemy[23] = (short) randomInt(SCREEN_HEIGHT);
                        if (enemy[22] > enemy[20]) {
                            enemy[25] = (short) (5 + randomInt(4));
                        } else {
                            enemy[25] = (short) -(5 + randomInt(4));
                        }
                        if (enemy[23] > enemy[21]) {
                            enemy[26] = (short) (5 + randomInt(4));
                        } else {
                            enemy[26] = (short) -(5 + randomInt(4));
                        }
                    }
                } else {
                    // Moving toward target
                    if (Math.abs(enemy[20] - enemy[22]) > 9) {
                        enemy[20] += enemy[25];
                    } else {
                        enemy[20] = enemy[22];
                        if (enemy[24] != 0) enemy[23] = enemy[21];
                    }
                    if (Math.abs(enemy[21] - enemy[23]) > 9) {
                        enemy[21] += enemy[26];
                    } else {
                        enemy[21] = enemy[23];
                        if (enemy[24] != 0) enemy[22] = enemy[20];
                    }
                }
            } else if (enemy[17] == 3) {
                // Leaving: fly to screen bounds then remove
                if (enemy[20] < SCREEN_WIDTH && enemy[21] < SCREEN_HEIGHT && enemy[21] > 0 && enemy[20] > 0) {
                    if (Math.abs(enemy[20] - enemy[22]) > 9) {
                        enemy[20] += enemy[25];
                    } else {
                        enemy[20] = enemy[22];
                    }
                    if (Math.abs(enemy[21] - enemy[23]) > 9) {
                        enemy[21] += enemy[26];
                    } else {
                        enemy[21] = enemy[23];
                    }
                } else {
                    // An enemy at x or y of 0 or less, or at or past the screen size, is dropped
                    // from the list.
                    enemies.removeElement(enemy);
                }
            }
        }
    }

    private void releaseEnemy(short slot) {
        // Sends every enemy bound for slot toward a random exit off the left edge (x 0 to -10) or
        // the right (182 to 190) at a random height, and sets the slot's state and counter to 0.
        // The reset sits inside the loop, so it happens only when the list holds an enemy.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            short[] enemy = (short[]) enemies.elementAt(i);
            enemySprites[slot][17] = 0;
            enemySprites[slot][18] = 0;
            if (enemy[19] == slot) {
                enemy[17] = 3;
                renderer.setAnimation(enemy, 0, 2, 0, -1, 0);
                enemy[23] = (short) randomInt(SCREEN_HEIGHT);
                enemy[22] = (short) randomInt(20);
                if (enemy[22] <= 10) {
                    enemy[22] = (short) -enemy[22];
                } else {
                    enemy[22] = (short) (171 + enemy[22]);
                }
                if (enemy[22] > enemy[20]) {
                    enemy[25] = (short) (5 + randomInt(4));
                } else {
                    enemy[25] = (short) -(5 + randomInt(4));
                }
                if (enemy[23] > enemy[21]) {
                    enemy[26] = (short) (5 + randomInt(4));
                } else {
                    enemy[26] = (short) -(5 + randomInt(4));
                }
            }
        }
    }

    public boolean computeBounds(short[] sprite, int offset) {
        // Looks up the frame entry at offset plus frameOffsets of the sprite's field 6; field 6 of
        // -1 skips the lookup. When that entry's field 0 is 17, its fields 1 to 4 are added to the
        // sprite position: at (30, 50) with 2, 4, 20 and 10, x spans 32 to 52 and y 54 to 64,
        // stored in fields 20 to 23, and true is returned. Otherwise an empty range, minimum 32767
        // and maximum -32768, is stored and false returned.
        if (sprite[6] != -1) {
            short[] frame = renderer.frameData[offset + renderer.frameOffsets[sprite[6]]];
            if (renderer.getFrameField(frame, 0) == 17) {
                sprite[20] = (short) (sprite[0] + renderer.getFrameField(frame, 1));
                sprite[21] = (short) (sprite[20] + renderer.getFrameField(frame, 3));
                sprite[22] = (short) (sprite[1] + renderer.getFrameField(frame, 2));
                sprite[23] = (short) (sprite[22] + renderer.getFrameField(frame, 4));
                return true;
            }
        }
        sprite[20] = 32767;
        sprite[21] = -32768;
        sprite[22] = 32767;
        sprite[23] = -32768;
        return false;
    }

    /**
     * Open the main menu.
     */
    public void initMenu() {
        // Opens the main menu from any screen. It rebuilds the item list and the digit sprites and
        // picks the box animation by origin: 0 from the splash, 1 from play or pause, 2 played
        // backwards from other screens. Play or pause is remembered in savedMode for continue;
        // nulling menuCursor makes paintItem rebuild it.
        setPaused(true);
        frameCounter = 0;
        menuItems = buildMenuItems();
        menuCursor = null;
        // The digit sprites are built here, so the play HUD depends on the menu having opened
        // first, which updateGame does from screen 0.
        for (int i = 0; i < digitSprites.length; i++) {
            digitSprites[i] = renderer.createSprite(0, 0, 11, i, 1, 0, -1, 0);
        }

        if (screenState == 0) {
            menuBox = renderer.createSprite(0, 0, 1, 0, 1, 0, -1, 0);
        } else if (screenState == 1 || screenState == 4) {
            menuBox = renderer.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        } else {
            menuBox = renderer.createSprite(0, 0, 1, 2, -1, 0, -1, 0);
        }

        if (screenState == 1 || screenState == 4) {
            savedMode = screenState;
        }

        selectSound(0);
        screenState = 5;
        setPaused(false);
    }

    /**
     * Build the menu items list from localized text.
     */
    public String[] buildMenuItems() {
        // Entries in order: story (texts[0][0]), sound toggle, vibration toggle when loaded,
        // ranks, two text pages, a third page and quit. handleMenuInput and handleMenuSelect match
        // entries by these texts, not by position.
        Vector items = new Vector();
        items.addElement(renderer.texts[0][0]);
        items.addElement(formatToggle(renderer.texts[0][3], isSoundEnabled()));
        if (loaded) {
            items.addElement(formatToggle(renderer.texts[0][4], vibrationEnabled));
        }
        items.addElement(renderer.texts[0][17]);
        items.addElement(renderer.texts[0][5]);
        items.addElement(renderer.texts[0][6]);
        items.addElement(renderer.texts[0][19]);
        items.addElement(renderer.texts[0][7]);

        // Add or remove the "continue" option
        final String firstItem = (String) items.firstElement();
        // firstItem is always texts[0][0] here. Continue (texts[0][1]) is removed only when those
        // two texts are equal and inserted at the top when hasContinue is set and they differ.
        if (firstItem.equals(renderer.texts[0][1])
            && !hasContinue) {
            items.removeElementAt(0);
        }
        if (hasContinue && !firstItem.equals(renderer.texts[0][1])) {
            items.insertElementAt(renderer.texts[0][1], 0);
        }

        // Copy items into an array
        String[] items2 = new String[items.size()];
        for (int i = 0; i < items2.length; i++) {
            items2[i] = (String) items.elementAt(i);
        }
        return items2;
    }

    /**
     * Handle main menu state transitions and menu navigation.
     */
    public void handleMenuInput() {
        // Drives the menu by menuBox field 3, which follows its animation number: 0 opening, 1
        // navigable, 2 closing. When animation 2 finishes playing forward (field 11 is 1), the
        // selected entry opens its screen. When it finishes backward, as initMenu starts it from
        // other screens, the navigable animation resumes.
        if (menuBox[3] == PHASE_0) {
            if (SpriteRenderer.isFinished(menuBox)) {
                renderer.setAnimation(menuBox, 1, 2, 0, -1, 0);
            }
        } else if (menuBox[3] == PHASE_1) {
            handleMenuSelect();
        } else if (menuBox[3] == PHASE_2 && menuBox[11] == 1
                   && SpriteRenderer.isFinished(menuBox)) {
            // menuCursor[0] is the highlighted row. Toggles and continue never get here, since
            // handleMenuSelect handles them without closing the box.
            String selected = menuItems[menuCursor[0]];
            if (selected.equals(renderer.texts[0][7])) {
                onDestroy();
            } else if (selected.equals(renderer.texts[0][6])) {
                openTextPage(7);
            } else if (selected.equals(renderer.texts[0][17])) {
                openRankList();
            } else if (selected.equals(renderer.texts[0][5])) {
                openTextPage(6);
            } else if (selected.equals(renderer.texts[0][19])) {
                openTextPage(3);
            } else if (selected.equals(renderer.texts[0][0])) {
                openStory();
            }
        } else if (menuBox[3] == PHASE_2 && menuBox[11] == -1
                   && SpriteRenderer.isFinished(menuBox)) {
            renderer.setAnimation(menuBox, 1, 2, 0, -1, 0);
        }
    }

    /**
     * Handle a menu selection.
     */
    public void handleMenuSelect() {
        // Up and down move the cursor through menuCursor with wrap-around. Fire or the left soft
        // key acts on the highlighted entry: toggles flip in place and rewrite their label,
        // continue jumps back to savedMode, and every other entry plays the closing animation that
        // handleMenuInput then dispatches.
        if (consumeKey(KEY_UP)) {
            scrollUp(menuCursor);
        } else if (consumeKey(KEY_DOWN)) {
            scrollDown(menuCursor);
        } else if (consumeKey(KEY_FIRE) || consumeKey(KEY_LEFT_SOFT)) {
            // Toggle items are found by prefix. Every item must be at least as long as the sound
            // and vibration labels, or substring throws before a match is tried. The new values
            // are put into the store, which is saved when the game is left.
            String selected = menuItems[menuCursor[0]];
            // Sound setting
            if (selected.substring(0, renderer.texts[0][3].length())
                    .equals(renderer.texts[0][3])) {
                setSoundEnabled(!isSoundEnabled());
                recordStore.putBoolean(SOUND_KEY, isSoundEnabled());
                menuItems[menuCursor[0]] = formatToggle(renderer.texts[0][3], isSoundEnabled());
            } else if (selected.substring(0, renderer.texts[0][4].length())
                           .equals(renderer.texts[0][4])) {
                vibrationEnabled = !vibrationEnabled;
                recordStore.putBoolean(VIBRATE_KEY, vibrationEnabled);
                menuItems[menuCursor[0]] = formatToggle(renderer.texts[0][4], vibrationEnabled);
            } else if (selected.equals(renderer.texts[0][1])) {
                // Continue changes only screenState; the game objects stay as they were.
                setMode(savedMode);
            } else {
                // Any other selection starts the closing animation
                renderer.setAnimation(menuBox, 2, 1, 0, -1, 0);
            }
        }
    }

    /**
     * Render the main menu.
     */
    public void paintMenu(Graphics g) {
        renderer.drawSprite(g, menuBox);
    }

    /**
     * Format a toggle setting string: label followed by the on or off text.
     */
    public String formatToggle(String label, boolean active) {
        // The label comes first, then a space and texts[0][8] when on or texts[0][9] when off; the
        // prefix test in handleMenuSelect relies on the label coming first.
        return label + " " + (active ? renderer.texts[0][8] : renderer.texts[0][9]);
    }

    /**
     * Open the mode selection screen.
     */
    public void openModeSelect() {
        // Clears continue and the score that modes 1 and 2 add to, and reads the highest unlocked
        // mode from the store, 0 when nothing is stored. modeCursor and dialogState are nulled so
        // they are rebuilt.
        frameCounter = 0;
        setPaused(true);
        modeSelectBox = renderer.createSprite(0, 0, 19, 3, 1, 0, -1, 0);
        hasContinue = false;
        maxUnlocked = (short) recordStore.getInt(MAX_KEY, 0);
        modeIndex = 0;
        score = 0;
        modeCursor = null;
        dialogState = null;
        screenState = 9;
        setPaused(false);
    }

    /**
     * Update the mode selection screen.
     */
    public void updateModeSelect() {
        // Waits for the box animation. The cursor sprite is made on the first finished update, a
        // box that finished backward returns to the main menu, and input is read.
        if (SpriteRenderer.isFinished(modeSelectBox)) {
            if (modeCursor == null) {
                modeCursor = renderer.createSprite(0, 0, 19, 0, 1, 0, -1, 0);
            }
            if (modeSelectBox[11] == -1) {
                initMenu();
            }
            handleModeSelectNav();
        }
    }

    /**
     * Handle mode selection input.
     */
    public void handleModeSelectNav() {
        // Up and down cycle modeIndex over 0 to maxUnlocked; with maxUnlocked 1, up from 0 gives 1
        // and down from 1 gives 0. The cursor's animation index equals the mode.
        if (consumeKey(KEY_UP)) {
            modeIndex--;
            if (modeIndex < 0) modeIndex = maxUnlocked;
            if (modeCursor != null) {
                renderer.setAnimation(modeCursor, modeIndex, 1, 0, -1, 0);
            }
        } else if (consumeKey(KEY_DOWN)) {
            modeIndex++;
            if (modeIndex > maxUnlocked) modeIndex = 0;
            if (modeCursor != null) {
                renderer.setAnimation(modeCursor, modeIndex, 1, 0, -1, 0);
            }
        } else if (consumeKey(KEY_FIRE) || consumeKey(KEY_LEFT_SOFT)) {
            // Fire or the left soft key starts the highlighted mode.
            startStage(modeIndex);
        } else if (consumeKey(KEY_RIGHT_SOFT)) {
            // Playing animation 3 backwards (-1) makes updateModeSelect reopen the main menu when it
            // finishes.
            modeCursor = null;
            if (modeSelectBox != null) {
                renderer.setAnimation(modeSelectBox, 3, -1, 0, -1, 0);
            }
        }
    }

    /**
     * Render the mode selection screen.
     */
    public void paintModeSelect(Graphics g) {
        if (modeSelectBox != null) {
            renderer.drawSprite(g, modeSelectBox);
        }
        if (modeCursor != null) {
            renderer.drawSprite(g, modeCursor);
        }
    }

    /**
     * Opens screen 11 with the stored scores. Reached from the menu and after an ending or the
     * credits, where saveScore has just set highlightRank.
     */
    public void openRankList() {
        setPaused(true);
        frameCounter = 0;
        rankListBox = renderer.createSprite(0, 0, 2, 1, 1, 0, -1, 0);
        loadRankNames();
        renderer.setViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenState = 11;
        setPaused(false);
    }

    public void updateRankList() {
        // A box that finished playing backward returns to the main menu.
        if (SpriteRenderer.isFinished(rankListBox)) {
            if (rankListBox[11] == -1) {
                initMenu();
            }
            handleRankBack();
        }
    }

    public void handleRankBack() {
        // The right soft key plays the box backward; updateRankList then opens the menu.
        if (consumeKey(KEY_RIGHT_SOFT)) {
            renderer.setAnimation(rankListBox, 1, -1, 0, -1, 0);
        }
    }

    /**
     * Render the ranking list.
     */
    public void paintRankList(Graphics g) {
        renderer.drawSprite(g, rankListBox);
    }

    public void loadRankNames() {
        // Each row is the label texts[12][i] followed by the stored score, 0 when none is stored.
        rankNames = new String[RANK_COUNT];
        for (int i = 0; i < RANK_COUNT; i++) {
            rankNames[i] = renderer.texts[12][i] + recordStore.getInt(RANK_KEY + i, 0);
        }
    }

    public void saveScore(int score) {
        // Merges score into the five stored scores. The six values are sorted by
        // ResourceLoader.sortDescending and the top five written back. With 500, 400, 300, 200,
        // 100 stored and 350 scored, rows become 500, 400, 350, 300, 200, highlightRank is 2 and
        // 100 drops out. A score that does not place leaves highlightRank at RANK_COUNT.
        highlightRank = RANK_COUNT;
        int[] ranks = new int[RANK_COUNT + 1];
        for (int i = 0; i < RANK_COUNT; i++) {
            ranks[i] = recordStore.getInt(RANK_KEY + i, 0);
        }
        ranks[RANK_COUNT] = score;
        ResourceLoader.sortDescending(ranks);
        for (int i = 0; i < RANK_COUNT; i++) {
            if (ranks[i] == score && highlightRank == RANK_COUNT) {
                highlightRank = i;
            }
            recordStore.putInt(RANK_KEY + i, ranks[i]);
        }
        // Save errors are swallowed.
        try { recordStore.save(true); } catch (Exception e) { }
    }

    /**
     * Open a scrolling text page in the given scene.
     */
    public void openTextPage(int nextState) {
        // nextState picks the page, 7, 6 or 3, each with its own text table and title in paintItem
        // types 101 and 102. The arrows are cleared here and made by updateTextPage; the line
        // state is built during paint while the box opens.
        upArrow = null;
        downArrow = null;
        textPageBox = renderer.createSprite(0, 0, 2, 0, 1, 0, -1, 0);
        renderer.setViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenState = nextState;
    }

    /**
     * Update the text page.
     */
    public void updateTextPage() {
        // After the box opens forward, an up arrow appears when the first visible row is past row
        // 0 and a down arrow when the last row is hidden; a box that finished backward returns to
        // the menu.
        if (SpriteRenderer.isFinished(textPageBox)) {
            if (textPageBox[11] == 1) {
                if (textPageLines[3] != textPageLines[1]
                    && upArrow == null) {
                    upArrow = renderer.createSprite(0, 0, 12, 0, 2, 0, -1, 0);
                }
                if (textPageLines[4] != textPageLines[2]
                    && downArrow == null) {
                    downArrow = renderer.createSprite(0, 0, 12, 1, 2, 0, -1, 0);
                }
            }
            if (textPageBox[11] == -1) {
                initMenu();
                return;
            }
            handleTextPageNav();
        }
    }

    /**
     * Handle text page navigation.
     */
    public void handleTextPageNav() {
        // Up and down move the window a row and drop the arrow at an end just reached;
        // updateTextPage makes it again once that end is left.
        if (consumeKey(KEY_UP)) {
            scrollBack(textPageLines);
            if (textPageLines[3] == textPageLines[1]) {
                upArrow = null;
            }
        } else if (consumeKey(KEY_DOWN)) {
            scrollForward(textPageLines);
            if (textPageLines[4] == textPageLines[2]) {
                downArrow = null;
            }
        } else if (consumeKey(KEY_RIGHT_SOFT)) {
            renderer.setAnimation(textPageBox, 0, -1, 0, -1, 0);
        }
    }

    /**
     * Render the text page.
     */
    public void paintTextPage(Graphics g) {
        renderer.drawSprite(g, textPageBox);
    }

    /**
     * Open the text screen shown before mode selection.
     */
    public void openStory() {
        // Opens screen 10 with a down arrow. storyLines stays null until paint builds it while the
        // box opens, and handleStoryNav ignores keys until then.
        setPaused(true);
        frameCounter = 0;
        storyBox = renderer.createSprite(0, 0, 20, 0, 1, 0, -1, 0);
        downArrow = renderer.createSprite(0, 0, 12, 1, 2, 0, -1, 0);
        storyLines = null;
        screenState = 10;
        setPaused(false);
    }

    /**
     * Update the text screen shown before mode selection.
     */
    public void updateStory() {
        // When the box finishes backward, mode select opens; handleStoryNav still runs after that
        // and finds storyBox null.
        if (SpriteRenderer.isFinished(storyBox)) {
            if (storyBox[11] == -1) {
                storyBox = null;
                openModeSelect();
            }
            handleStoryNav();
        }
    }

    /**
     * Scroll the text, or close the screen at its end.
     */
    public void handleStoryNav() {
        // Down or fire scrolls a row until the last row shows, then closes the box by playing it
        // backward.
        if ((consumeKey(KEY_DOWN) || consumeKey(KEY_FIRE)) && storyLines != null) {
            if (storyLines[4] != storyLines[2]) {
                scrollForward(storyLines);
                if (storyLines[4] == storyLines[2]) {
                    downArrow = null;
                }
            } else if (storyBox != null) {
                renderer.setAnimation(storyBox, 0, -1, 0, -1, 0);
            }
        }
    }

    /**
     * Render the text screen shown before mode selection.
     */
    public void paintStory(Graphics g) {
        renderer.drawSprite(g, storyBox);
    }

    /**
     * Initialize an ending scene.
     */
    public void showEnding(int endingId) {
        // Opens screen 8 for endingId, the endReason 1 to 5. The box sprite set is
        // ENDING_TYPES[endingId], 15 for reason 2 and 16 otherwise, and the text is row endingId
        // of table 1. Typing restarts at row 0, character 0, and endingLines stays null until
        // paintItem type 60 wraps the text.
        setPaused(true);
        frameCounter = 0;
        hasContinue = false;
        int fontRow = 15;
        short type = ENDING_TYPES[endingId];
        endingBox = renderer.createSprite(0, 0, type, 0, 2, 0, -1, 0);
        endingText = new String[1];
        endingText[0] = renderer.texts[1][endingId];
        endingLines = null;
        scrollLine = 0;
        scrollChar = 0;

        setPendingSound(8);
        stopMusic();
        screenState = 8;
        setPaused(false);
    }

    /**
     * Type out the ending text.
     */
    public void updateEnding() {
        // Nothing runs until the text is laid out. After 100 ms or more one more character shows,
        // and at a row's end typing moves to the next row. The window scrolls once that row passes
        // the last visible one: with 5 visible rows, reaching row 5 brings rows 1 to 5 into view.
        // After the last row, finishEnding is polled on each tick.
        if (endingLines == null) return;

        long now = System.currentTimeMillis();
        if (now - lastScrollTime > 100L) {
            lastScrollTime = now;
            if (scrollChar < endingText[scrollLine].length()) {
                scrollChar++;
            } else {
                if (scrollLine < endingText.length - 1) {
                    scrollLine++;
                    scrollChar = 0;
                } else {
                    finishEnding();
                }
                if (scrollLine > endingLines[4]) {
                    scrollForward(endingLines);
                }
            }
        }
    }

    /**
     * Handle ending scene exit.
     */
    public void finishEnding() {
        // Any key saves the score into the rank table and opens it with the new entry highlighted.
        if (consumeAllKeys()) {
            saveScore(score);
            openRankList();
        }
    }

    /**
     * Render the ending scene.
     */
    public void paintEnding(Graphics g) {
        renderer.drawSprite(g, endingBox);
    }

    /**
     * Initialize the credits/scroll scene.
     */
    public void openCredits() {
        // Opens screen 2 after mode 2's last stage. paintItem type 50 rebuilds the text and line
        // state from table 2, and typing starts 100 ms after now.
        setPaused(true);
        frameCounter = 0;
        hasContinue = false;
        creditsBox = renderer.createSprite(0, 0, 17, 0, 1, 0, -1, 0);
        creditsText = null;
        creditsLines = null;
        scrollLine = 0;
        scrollChar = 0;
        setPendingSound(9);
        stopMusic();
        lastScrollTime = System.currentTimeMillis();
        screenState = 2;
        setPaused(false);
    }

    /**
     * Update credits scroll.
     */
    public void updateCredits() {
        if (creditsLines == null) return;
        long now = System.currentTimeMillis();
        // Same timing as updateEnding; nothing runs until paintItem has built creditsLines.
        if (now - lastScrollTime > 100L) {
            lastScrollTime = now;
            if (scrollChar < creditsText[scrollLine].length()) {
                scrollChar++;
            } else {
                if (scrollLine < creditsText.length - 1) {
                    scrollLine++;
                    scrollChar = 0;
                } else {
                    finishCredits();
                }
                if (scrollLine > creditsLines[4]) {
                    scrollForward(creditsLines);
                }
            }
        }
    }

    /**
     * Handle credits scroll completion.
     */
    public void finishCredits() {
        // Same exit as finishEnding: any key saves the score and shows the ranks.
        if (consumeAllKeys()) {
            saveScore(score);
            openRankList();
        }
    }

    /**
     * Render credits/scroll scene.
     */
    public void paintCredits(Graphics g) {
        renderer.drawSprite(g, creditsBox);
    }

    /**
     * Show the pause scene.
     */
    public void openPause() {
        // Builds the pause box, its icon box and a random picture from sprite set 4, index 0 to
        // frameCount(4), which paintObject type 2 draws.
        pauseBox = renderer.createSprite(0, 0, 18, 0, 1, 0, -1, 0);
        pauseIconBox = renderer.createSprite(0, 0, 18, 1, 2, 0, -1, 0);
        pauseIcon = renderer.createSprite(0, 0, 4, randomInt(renderer.frameCount(4) + 1), 2, 0, -1, 0);
        // Remembers the current screen state, so the right soft key on the pause screen returns to
        // it; the left one goes to the menu instead.
        returnMode = screenState;
        setPendingSound(10);
        screenState = 4;
    }

    /**
     * Update the pause scene.
     */
    public void updatePause() {
        // Music is stopped on every pause update; after resuming, play's update selects it again.
        stopMusic();
        handlePauseInput();
    }

    /**
     * Handle pause scene input.
     */
    public void handlePauseInput() {
        if (consumeKey(KEY_RIGHT_SOFT)) {
            setMode(returnMode);
        } else if (consumeKey(KEY_LEFT_SOFT)) {
            initMenu();
        }
    }

    /**
     * Render the pause scene.
     */
    public void paintPause(Graphics g) {
        renderer.drawSprite(g, pauseBox);
        renderer.drawSprite(g, pauseIconBox);
    }

    public void setMode(int newMode) {
        screenState = newMode;
    }

    // ================================================================
    // GameCanvas abstract implementations
    // ================================================================

    public void initGame() {
        // Loads everything on the first show, while still on screen 0: the renderer and its
        // tables, the store, the sound setting (on when none is stored), the sounds and the
        // animation data. The frame delay uses loadingFps during loading and targetFps afterwards.
        screenState = 0;
        renderer = new SpriteRenderer(this);
        renderer.loadTables(null);
        setFrameDelay(loadingFps);
        recordStore = getStore();
        setVolume(defaultVolume);
        setSoundEnabled(recordStore.getBoolean(SOUND_KEY, true));
        loadSounds(SOUND_PATHS);
        renderer.loadAnimation(GAME_DATA_PATH);
        renderer.setViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        setFrameDelay(targetFps);
    }

    public void onHide() {
        // Losing the display pauses only during play; other screens stay as they are.
        if (screenState == 1) {
            openPause();
        }
    }

    public void onShow() {
        // Initialisation runs only while screenState is still 0. The next updateGame moves on to
        // the menu, so later shows do not reload.
        if (screenState == 0) {
            initGame();
        }
    }

    public void onStop() {
    }

    public void updateGame() {
        // Screen states: 0 start, 1 play, 2 credits, 3, 6 and 7 text pages, 4 pause, 5 menu, 8
        // ending, 9 mode select, 10 story, 11 rank list. State 0 moves to the menu on its first
        // update.
        if (screenState == 0) {
            initMenu();
        } else if (screenState == 1) {
            update();
        } else if (screenState == 4) {
            updatePause();
        } else if (screenState == 5) {
            handleMenuInput();
        } else if (screenState == 11) {
            updateRankList();
        } else if (screenState == 7) {
            updateTextPage();
        } else if (screenState == 6) {
            updateTextPage();
        } else if (screenState == 3) {
            updateTextPage();
        } else if (screenState == 8) {
            updateEnding();
        } else if (screenState == 2) {
            updateCredits();
        } else if (screenState == 10) {
            updateStory();
        } else if (screenState == 9) {
            updateModeSelect();
        }
    }

    public void renderGame(Graphics g) {
        // The font is made on the first paint; text layout in paintItem needs font and fontHeight,
        // so it cannot run before this.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontHeight = font.getHeight();
        }
        if (font != null) {
            g.setFont(font);
        }

        // Render based on current state
        if (screenState == 0) {
            drawSplash(g);
        } else if (screenState == 1) {
            paintScene(g);
        } else if (screenState == 4) {
            paintPause(g);
        } else if (screenState == 5) {
            paintMenu(g);
        } else if (screenState == 3) {
            paintTextPage(g);
        } else if (screenState == 11) {
            paintRankList(g);
        } else if (screenState == 7) {
            paintTextPage(g);
        } else if (screenState == 6) {
            paintTextPage(g);
        } else if (screenState == 9) {
            paintModeSelect(g);
        } else if (screenState == 8) {
            paintEnding(g);
        } else if (screenState == 2) {
            paintCredits(g);
        } else if (screenState == 10) {
            paintStory(g);
        }
    }

    // ================================================================
    /**
     * Draw custom sprite elements by element type.
     */
    public void paintObject(Graphics g, short[] obj, int objX, int objY, int ox, int oy, int index1, int index2) {
        // Draws a custom element chosen by index1, with index2 as a digit position or slot. Types
        // 10, 11, 19 and 50 show clock, ticks, mode 2 time and score; 12, 51 and 52 kills, pending
        // points and hits; 20 and 30 enemy and item slots; 40 the player; 70 and 80 the ring and
        // item cursors; 21 and 8 the picked icon and its line; 90 the order; 101 and 102 arrows; 1
        // and 2 the selection mark and pause picture. Elements sit at objX + ox, objY + oy.
        if (index1 == 10) {
            // digitAt counts positions from the right. A missing digit is drawn as 0 so the clock
            // keeps leading zeros: 8 at position 1 shows 0.
            int digit = digitAt(timerSeconds, index2);
            if (digit == -1) digit = 0;
            renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
        } else if (index1 == 11) {
            int digit = digitAt(timerTicks, index2);
            if (digit == -1) digit = 0;
            renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
        } else if (index1 == 12) {
            // Kills and hits skip missing leading digits instead of padding them.
            int digit = digitAt(killCount, index2);
            if (digit != -1) {
                renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
            }
        } else if (index1 == 20) {
            // A slot sprite still at (0, 0) takes its position from the layout on its first paint;
            // computeBounds later uses that position to aim landing enemies.
            if (enemySprites[index2][0] == 0 && enemySprites[index2][1] == 0) {
                enemySprites[index2][0] = (short) (objX + ox);
                enemySprites[index2][1] = (short) (objY + oy);
            }
            // Slot states 0 and 1 draw normally unless that slot is picked; state 2 flips on odd
            // updates so it blinks.
            switch (enemySprites[index2][17]) {
                case 0:
                case 1:
                    if (index2 != hoveredSlot) {
                        renderer.drawSprite(g, enemySprites[index2]);
                    }
                    break;
                case 2:
                    renderer.drawSpriteFlipped(g, enemySprites[index2], 0, 0, (tickCounter & 1) == 1, true);
                    break;
                default:
                    break;
            }
        } else if (index1 == 30) {
            // Item slots in the selection are hidden while in use.
            if (index2 != selectedSlots[0] && index2 != selectedSlots[1]) {
                renderer.drawSprite(g, slotSprites[index2], objX + ox, objY + oy);
            }
        } else if (index1 == 40) {
            renderer.drawSprite(g, playerSprite, objX + ox, objY + oy);
        } else if (index1 == 50) {
            // A negative score is set to 0 here before drawing, since a minus sign has no digit
            // sprite.
            if (score < 0) score = 0;
            int digit = digitAt(score, index2);
            if (digit > -1) {
                renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
            }
        } else if (index1 == 60) {
            if (coinSprite != null) {
                renderer.drawSprite(g, coinSprite, objX + ox, objY + oy);
            }
        } else if (index1 == 70) {
            if (focusMode == 21 && ringFocus == index2) {
                renderer.drawSprite(g, selectIcons[iconIndex], objX + ox, objY + oy);
            }
        } else if (index1 == 21 && playerSprite[17] == 14) {
            // Only in state 14: the picked slot's icon is drawn, and its position is kept for type
            // 8.
            lineStartX = (short) (objX + ox);
            lineStartY = (short) (objY + oy);
            renderer.drawSprite(g, enemyIcons[hoveredSlot], lineStartX, lineStartY);
        } else if (index1 == 8) {
            // Draws a blue (0x0000FF) line two pixels thick from the picked icon to this element,
            // with the clip reset to the full screen.
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0xFF);
            g.drawLine(lineStartX, lineStartY, objX + ox, objY + oy);
            g.drawLine(lineStartX + 1, lineStartY + 1, objX + ox + 1, objY + oy + 1);
        } else if (index1 == 80) {
            // The item cursor shows on the element whose index2 equals the focused choice value,
            // not its position in the menu.
            if (focusMode == 20 && STATE_CHOICES[playerSprite[17]][itemFocus] == index2) {
                renderer.drawSprite(g, selectIcons[iconIndex], objX + ox, objY + oy);
            }
        } else if (index1 == 51) {
            // With pendingPoints 30, two digits long, index2 2 and 3 give positions 0 and 1
            // (digits 0 and 3), while index2 4 or above, or 1 or below, gives nothing.
            int digit = digitAt(pendingPoints, index2 - 4 + ("" + pendingPoints).length());
            if (digit != -1) {
                renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
            }
        } else if (index1 == 52) {
            int digit = digitAt(hitCount, index2);
            if (digit != -1) {
                renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
            }
        } else if (index1 == 90) {
            if (orderSprite != null) {
                renderer.drawSprite(g, orderSprite, objX + ox, objY + oy);
            }
        } else if (index1 == 19) {
            int digit = digitAt(timeLeft, index2);
            // Mode 2 time pads with zeros like the clock.
            if (digit <= -1) digit = 0;
            renderer.drawSprite(g, digitSprites[digit], objX + ox, objY + oy);
        } else if (index1 == 101) {
            if (downArrow != null) {
                renderer.drawSprite(g, downArrow, objX + ox, objY + oy);
            }
        } else if (index1 == 102) {
            if (upArrow != null) {
                renderer.drawSprite(g, upArrow, objX + ox, objY + oy);
            }
        } else if (index1 == 1) {
            // The selection mark is created on demand and nulled by the state 0 fire handler, so
            // each commit gets a new one.
            if (selectedSprite == null) {
                selectedSprite = renderer.createSprite(0, 0, 12, 3, 2, 0, -1, 0);
            }
            renderer.drawSprite(g, selectedSprite, objX + ox, objY + oy);
        } else if (index1 == 2 && pauseIcon != null) {
            renderer.drawSprite(g, pauseIcon, objX + ox, objY + oy);
        }
    }

    public void paintBar(Graphics g, short[] obj, int objX, int objY, int ox, int oy, int width, int height, int type, int index) {
        // Type 10 is the order timer bar. The viewport cuts barFillSprite to its bottom part in
        // proportion to seconds left: 30 of 60 seconds with a height of 40 shows the bottom 20
        // pixels. With no order the whole bar shows, and the full-screen viewport is restored
        // afterward.
        if (type == 10) {
            if (orderSprite != null) {
                int h = orderSprite[18] * height / TIMER_DEFS[orderSprite[16]][2];
                renderer.setViewport(ox, oy + height - h, width, h);
            } else {
                renderer.setViewport(ox, oy, width, height);
            }
            renderer.drawSprite(g, barFillSprite, ox, oy);
            renderer.setViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else if (type == 41) {
            // Type 41 is the health gauge: four yellow columns, with red drawn up from the bottom
            // for current health. A height of 50 gives 1000 / 50 = 20 health per pixel, so 600
            // health is 30 red pixels.
            int h = height;
            int step = playerSprite[20] / (1000 / h);
            for (int x = 0; x < 4; x++) {
                g.setColor(0xFFFF00);
                g.drawLine(objX + ox + x, objY + oy, objX + ox + x, objY + oy + h);
                g.setColor(0xFF0000);
                g.drawLine(objX + ox + x, objY + oy + h - step, objX + ox + x, objY + oy + h);
            }
        }
    }

    public void paintPlaceholder(Graphics g, short[] obj, int objX, int objY, int ox, int oy, int index) {
    }

    public void paintNoop(Graphics g, short[] obj, int objX, int objY, int ox, int oy, int index) {
    }

    /**
     * Draw text and menu elements by element type.
     */
    public void paintItem(Graphics g, int areaId, short[] obj, int offsetX, int offsetY, int x, int y, int width, int height, int subId, int extra1, int extra2, int extra3, int type) {
        // Draws text elements by type. Most types center one string at x + (width - text width) /
        // 2 and y + (height - fontHeight) / 2; a 60-pixel string in a 176-pixel box starts 58
        // pixels in. Multi-line types wrap their text and build a line state the first time they
        // paint with a null state, so the rest of the class nulls that state to request a new
        // layout.
        if (type == 1) {
            if (menuCursor == null) {
                // Menu lines are built from menuItems without wrapping; initMenu nulls menuCursor
                // to rebuild them.
                menuCursor = createLineState(font, menuItems, width, height);
            }
            paintMenuLines(g, menuItems, menuCursor, x, y, width, height, subId, extra1, extra2, extra3);
        } else if (type == 10) {
            if (infoText != null) {
                if (infoLines == null) {
                    infoText = wrapText(font, infoText, width, true);
                    infoLines = createLineState(font, infoText, width, height);
                }
                paintTextLines(g, infoText, infoLines, x, y, width, height, true, false, subId, extra1, extra2, extra3, false);
            }
        } else if (type == 20) {
            // Type 20 is the banner title: the mode title on the start banner, the stage title on
            // the next-stage banner. Type 21 is the banner body, which update pages.
            if (showStart) {
                renderer.drawText(g, renderer.texts[7][MENU_LABELS[gameMode][0]], x + (width - font.stringWidth(renderer.texts[7][MENU_LABELS[gameMode][0]])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            } else if (showNextStage) {
                renderer.drawText(g, renderer.texts[7][STAGE_LABELS[gameMode][stageIndex][0]], x + (width - font.stringWidth(renderer.texts[7][STAGE_LABELS[gameMode][stageIndex][0]])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
        } else if (type == 21) {
            if (dialogState == null) {
                dialogText = new String[1];
                if (showStart) {
                    dialogText[0] = renderer.texts[8][MENU_LABELS[gameMode][1]];
                } else if (showNextStage) {
                    dialogText[0] = renderer.texts[8][STAGE_LABELS[gameMode][stageIndex][1]];
                }
                dialogText = wrapText(font, dialogText, width, true);
                dialogState = createLineState(font, dialogText, width, height);
            }
            // Only the first banner body is centered, through showStart.
            paintTextLines(g, dialogText, dialogState, x, y, width, height, showStart, false, subId, extra1, extra2, extra3, false);
        } else if (type == 30) {
            if (hintLines == null) {
                hintText = wrapText(font, hintText, width, true);
                hintLines = createLineState(font, hintText, width, height);
            }
            paintTextLines(g, hintText, hintLines, x, y, width, height, false, false, subId, extra1, extra2, extra3, false);
        } else if (type == 40) {
            renderer.drawText(g, renderer.texts[0][18], x + (width - font.stringWidth(renderer.texts[0][18])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 50) {
            if (creditsText == null) {
                creditsText = wrapText(font, renderer.texts[2], width, true);
            }
            if (creditsLines == null) {
                creditsLines = createLineState(font, creditsText, width, height);
            }
            // Scrolled types draw from the window's first row down to scrollLine, cutting that row
            // at scrollChar.
            paintTextLinesScrolled(g, creditsText, creditsLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false, scrollLine, scrollChar);
        } else if (type == 60) {
            if (endingLines == null) {
                endingText = wrapText(font, endingText, width, true);
                endingLines = createLineState(font, endingText, width, height);
            }
            paintTextLinesScrolled(g, endingText, endingLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false, scrollLine, scrollChar);
        } else if (type == 61) {
            renderer.drawText(g, renderer.texts[1][0], x + (width - font.stringWidth(renderer.texts[1][0])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 81) {
            if (storyText == null) {
                storyText = wrapText(font, renderer.texts[9], width, true);
            }
            // Story lines are rebuilt on every paint while the box opens, so the final layout
            // comes from the last opening frame.
            if (!SpriteRenderer.isFinished(storyBox) && storyBox[11] == 1) {
                storyLines = createLineState(font, storyText, width, height);
            }
            paintTextLines(g, storyText, storyLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false);
        } else if (type == 80) {
            renderer.drawText(g, renderer.texts[0][20], x + (width - font.stringWidth(renderer.texts[0][20])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 70) {
            renderer.drawText(g, renderer.texts[0][10], x + (width - font.stringWidth(renderer.texts[0][10])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 71) {
            renderer.drawText(g, renderer.texts[8][9], x + (width - font.stringWidth(renderer.texts[8][9])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 72) {
            // The labels for modes 1 and 2 appear only once those modes are unlocked.
            if (maxUnlocked >= 1) {
                renderer.drawText(g, renderer.texts[8][10], x + (width - font.stringWidth(renderer.texts[8][10])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
        } else if (type == 73) {
            if (maxUnlocked >= 2) {
                renderer.drawText(g, renderer.texts[8][11], x + (width - font.stringWidth(renderer.texts[8][11])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
        } else if (type == 90) {
            renderer.drawText(g, renderer.texts[0][16], x + (width - font.stringWidth(renderer.texts[0][16])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 91) {
            renderer.drawText(g, renderer.texts[0][15], x + (width - font.stringWidth(renderer.texts[0][15])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 101) {
            if (screenState == 7) {
                renderer.drawText(g, renderer.texts[0][6], x + (width - font.stringWidth(renderer.texts[0][6])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
            else if (screenState == 6) {
                renderer.drawText(g, renderer.texts[0][5], x + (width - font.stringWidth(renderer.texts[0][5])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
            else if (screenState == 3) {
                renderer.drawText(g, renderer.texts[0][19], x + (width - font.stringWidth(renderer.texts[0][19])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
            }
        } else if (type == 102) {
            if (screenState == 7) {
                if (!SpriteRenderer.isFinished(textPageBox) && textPageBox[11] == 1) {
                    // Each page's table is wrapped back into renderer.texts itself on every paint
                    // while the box opens, and its line state rebuilt.
                    renderer.texts[11] = wrapText(font, renderer.texts[11], width, true);
                    textPageLines = createLineState(font, renderer.texts[11], width, height);
                }
                paintTextLines(g, renderer.texts[11], textPageLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false);
            }
            else if (screenState == 6) {
                if (!SpriteRenderer.isFinished(textPageBox) && textPageBox[11] == 1) {
                    renderer.texts[10] = wrapText(font, renderer.texts[10], width, true);
                    textPageLines = createLineState(font, renderer.texts[10], width, height);
                }
                paintTextLines(g, renderer.texts[10], textPageLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false);
            }
            else if (screenState == 3) {
                if (!SpriteRenderer.isFinished(textPageBox) && textPageBox[11] == 1) {
                    renderer.texts[13] = wrapText(font, renderer.texts[13], width, true);
                    textPageLines = createLineState(font, renderer.texts[13], width, height);
                }
                paintTextLines(g, renderer.texts[13], textPageLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false);
            }
        } else if (type == 3) {
            renderer.drawText(g, renderer.texts[0][17], x + (width - font.stringWidth(renderer.texts[0][17])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 2) {
            // The rank rows get their line state on each paint while the box opens.
            if (!SpriteRenderer.isFinished(rankListBox) && rankListBox[11] == 1) {
                rankLines = createLineState(font, rankNames, width, height);
            }
            paintTextLines(g, rankNames, rankLines, offsetX + x, offsetY + y, width, height, false, false, subId, extra1, extra2, extra3, false);
        } else if (screenState == 3 && type == 4) {
            renderer.drawText(g, renderer.texts[14][0], x + (width - font.stringWidth(renderer.texts[14][0])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 6) {
            renderer.drawText(g, renderer.texts[0][22], x + (width - font.stringWidth(renderer.texts[0][22])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type == 5) {
            renderer.drawText(g, renderer.texts[0][21], x + (width - font.stringWidth(renderer.texts[0][21])) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        } else if (type >= TEXT_FIRST && type <= TEXT_LAST) {
            String text = renderer.texts[15][type - TEXT_FIRST];
            renderer.drawText(g, text, x + (width - font.stringWidth(text)) / 2, y + (height - fontHeight) / 2, subId, extra1, extra2, extra3, Graphics.LEFT | Graphics.TOP);
        }
    }

    public String[] wrapText(Font font, String[] text, int maxWidth, boolean wrapWords) {
        // Wraps greedily: each string is cut into rows that fit maxWidth by per-character widths,
        // so rows can break mid-word. With wrapWords, when a row ends inside a string before a
        // listed punctuation mark, characters move to the next row until it no longer starts with
        // one; if "abc." fits three characters, the rows are "ab" and "c.". Empty strings produce
        // no rows.
        Vector lines = new Vector();
        for (int row = 0; row < text.length; row++) {
            String current = text[row];
            for (int i = 0; i < current.length(); ) {
                int lineWidth = 0;
                String lineBuffer = "";
                for (; i < current.length(); i++) {
                    char ch = current.charAt(i);
                    int charWidth = font.charWidth(ch);
                    if (charWidth + lineWidth > maxWidth) {
                        break;
                    }
                    lineWidth += charWidth;
                    lineBuffer += ch;
                }
                // Keep punctuation from starting a line
                if (wrapWords && i > 0 && i < current.length()) {
                    String noWrapChars = ".,!?;，：、？！。”》；";
                    while (i > 0 && noWrapChars.indexOf(current.charAt(i)) != -1) {
                        i--;
                        lineBuffer = lineBuffer.substring(0, lineBuffer.length() - 1);
                    }
                }
                lines.addElement(lineBuffer);
            }
        }
        String[] wrapped = new String[lines.size()];
        for (int row = 0; row < wrapped.length; row++) {
            wrapped[row] = (String) lines.elementAt(row);
        }
        return wrapped;
    }

    public int[] createLineState(Font font, String[] lines, int width, int height) {
        // Line state: [0] cursor row, [1] first row (0), [2] last row, [3] first visible row, [4]
        // last visible row, [5] row height, [6] rows that fit. Ten lines in 60 pixels with a
        // 12-pixel font fit 5 rows, showing rows 0 to 4. With no lines, [2] and [4] are -1 and
        // nothing is drawn.
        int[] state = new int[7];
        state[1] = 0;
        state[2] = lines.length - 1;
        state[3] = 0;
        state[6] = height / font.getHeight();
        state[4] = state[6] - 1 > state[2] ? state[2] : state[6] - 1;
        state[5] = font.getHeight();
        state[0] = 0;
        return state;
    }

    public void resetScroll(int[] state) {
        // Back to the first screenful with the cursor on row 0.
        state[3] = 0;
        state[4] = state[6] - 1 > state[2] ? state[2] : state[6] - 1;
        state[0] = 0;
    }

    public void paintMenuLines(Graphics g, String[] text, int[] state, int x, int y, int width, int height, int dx, int dy, int color, int shadow) {
        // Draws the visible menu rows. Each is centered in the full width and height at its own y,
        // which advances by the row height, and the clip is reset to that box for every row.
        for (int row = state[3]; row <= state[4]; row++) {
            g.setClip(x, y, width, height);
            renderer.drawText(g, text[row], x + (width - font.stringWidth(text[row])) / 2, y + (height - fontHeight) / 2, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
            y += state[5];
        }
    }

    public void paintTextLines(Graphics g, String[] text, int[] state, int x, int y, int width, int height, boolean centered, boolean rightAligned, int dx, int dy, int color, int shadow, boolean spread) {
        // Draws the visible rows left aligned, centered or right aligned inside the clip. With
        // spread set and fewer lines than fit, the rows are spaced out: 3 rows of 12 pixels in 60
        // give 12 + 24 / 3 - 1 = 19 pixels apart. On screen 11 the new score row swaps color and
        // shadow.
        g.setClip(x, y, width, height);
        int step;
        if (state[6] > text.length && spread) {
            step = state[5] + (height - state[5] * text.length) / text.length - 1;
        } else {
            step = state[5];
        }
        for (int row = state[3]; row <= state[4]; row++) {
            if (centered) {
                if (screenState == 11 && row == highlightRank) {
                    // Highlighted rank
                    renderer.drawText(g, text[row], x + (width - font.stringWidth(text[row])) / 2, y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
                } else {
                    renderer.drawText(g, text[row], x + (width - font.stringWidth(text[row])) / 2, y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
                }
            } else if (rightAligned) {
                if (screenState == 11 && row == highlightRank) {
                    // Highlighted rank
                    renderer.drawText(g, text[row], x + width - font.stringWidth(text[row]), y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
                } else {
                    renderer.drawText(g, text[row], x + width - font.stringWidth(text[row]), y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
                }
            } else if (screenState == 11 && row == highlightRank) {
                // Highlighted rank
                renderer.drawText(g, text[row], x, y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
            } else {
                renderer.drawText(g, text[row], x, y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
            }
            y += step;
        }
    }

    public void paintTextLinesScrolled(Graphics g, String[] text, int[] state, int x, int y, int width, int height, boolean centered, boolean rightAligned, int dx, int dy, int color, int shadow, boolean spread, int lineIdx, int charIdx) {
        g.setClip(x, y, width, height);
        int step;
        if (state[6] > text.length && spread) {
            step = state[5] + (height - state[5] * text.length) / text.length - 1;
        } else {
            step = state[5];
        }
        // Draws rows up to lineIdx and cuts that row at charIdx, giving the typing effect used by
        // updateEnding and updateCredits. charIdx must not exceed the length of that row.
        for (int row = state[3]; row <= lineIdx; row++) {
            String line;
            if (row != lineIdx) {
                line = text[row];
            } else {
                line = text[row].substring(0, charIdx);
            }
            if (centered) {
                if (screenState == 11 && row == highlightRank) {
                    // Highlighted rank
                    renderer.drawText(g, line, x + (width - font.stringWidth(line)) / 2, y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
                } else {
                    renderer.drawText(g, line, x + (width - font.stringWidth(line)) / 2, y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
                }
            } else if (rightAligned) {
                if (screenState == 11 && row == highlightRank) {
                    // Highlighted rank
                    renderer.drawText(g, line, x + width - font.stringWidth(line), y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
                } else {
                    renderer.drawText(g, line, x + width - font.stringWidth(line), y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
                }
            } else if (screenState == 11 && row == highlightRank) {
                // Highlighted rank
                renderer.drawText(g, line, x, y, dx, dy, shadow, color, Graphics.LEFT | Graphics.TOP);
            } else {
                renderer.drawText(g, line, x, y, dx, dy, color, shadow, Graphics.LEFT | Graphics.TOP);
            }
            y += step;
        }
    }

    public void scrollBack(int[] state) {
        // Moves the window up a row unless it already starts at the first row; the cursor does not
        // move.
        if (state[3] > state[1]) {
            state[3]--;
            state[4]--;
        }
    }

    public boolean scrollForward(int[] state) {
        // Moves the window down a row and returns true, or returns false when the last row already
        // shows.
        if (state[4] < state[2]) {
            state[3]++;
            state[4]++;
            return true;
        }
        return false;
    }

    public void scrollUp(int[] state) {
        // Moves the menu cursor up within the window, scrolls the window when the cursor is on its
        // top row, and from the very first row wraps to the last with the window ending there.
        // Eight items with 5 visible go from row 0 to row 7, showing rows 3 to 7.
        if (state[0] > state[3] && state[0] <= state[4]) {
            state[0]--;
        } else if (state[0] == state[3] && state[3] > state[1]) {
            state[0]--;
            state[3]--;
            state[4]--;
        } else if (state[0] == state[3] && state[3] == state[1]) {
            // Wrap to the last line
            state[0] = state[2];
            state[3] = state[2] - state[6] + 1;
            if (state[3] < 0) {
                state[3] = 0;
            }
            state[4] = state[2];
        }
    }

    public void scrollDown(int[] state) {
        // Mirror of scrollUp; past the last row it wraps to row 0 through resetScroll.
        if (state[0] >= state[3] && state[0] < state[4]) {
            state[0]++;
        } else if (state[0] == state[4] && state[4] < state[2]) {
            state[0]++;
            state[3]++;
            state[4]++;
        } else if (state[0] == state[4] && state[4] == state[2]) {
            // Wrap to the first line
            resetScroll(state);
        }
    }

    public void drawTitle(Graphics g, String text, int align) {
        // Draws text on the bottom row of the screen, at the left edge when align is HCENTER | TOP
        // and flush right otherwise.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawString(text, align == (Graphics.HCENTER | Graphics.TOP) ? 0 : SCREEN_WIDTH - font.stringWidth(text), SCREEN_HEIGHT - fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    private int randomInt(int max) {
        // Returns 0 to max - 1 from the remainder of a random int with its sign dropped, and 0
        // when max is 0 or less.
        if (max <= 0) return 0;
        int n = random.nextInt() % max;
        if (n < 0) n = -n;
        return n;
    }

    private static int digitAt(int number, int position) {
        // Digit at a position counted from the right, 0 for ones: 305 gives 5, 0 and 3 at
        // positions 0, 1 and 2, and -1 at position 3 or at a negative position.
        String str = "" + number;
        if (position < str.length() && position >= 0) {
            return str.charAt(str.length() - position - 1) - '0';
        }
        return -1;
    }

    public void updateAnimation() {
    }

    /**
     * Render a loading screen, once more than four frames have passed
     * while the renderer exists.
     */
    public void renderMenu(Graphics g) {
        // Once the renderer exists, its text is drawn only after frameCounter has passed 4, from
        // the sixth call after a reset. Before the renderer exists, the screen is drawn with plain
        // drawString.
        if (renderer != null) {
            if (frameCounter++ > 4) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(255, 255, 255);
                renderer.drawText(g, "\u5904\u7406\u4e2d", 88, 104, 0, 0, 32767, 0, Graphics.HCENTER | Graphics.BASELINE);
            }
        } else {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(255, 255, 255);
            g.drawString("\u8f7d\u5165\u4e2d", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Load the cached resource at the given index.
     */
    public boolean loadSoundAt(int index) {
        // Builds one flag per soundCache entry, 1 for entries already present plus the requested
        // one, and passes them to loadTables. It then reports whether that entry is non-null.
        byte[] flags = new byte[renderer.soundCache.length];
        for (int j = 0; j < flags.length; j++) {
            flags[j] = (renderer.soundCache[j] != null) ? (byte) 1 : (byte) 0;
        }
        flags[index] = 1;
        renderer.loadTables(flags);
        return renderer.soundCache[index] != null;
    }

    /**
     * Clear all cached resources.
     */
    public void clearSounds() {
        // Empties every soundCache entry while keeping the array.
        if (renderer.soundCache != null) {
            for (int i = 0; i < renderer.soundCache.length; i++) {
                renderer.soundCache[i] = null;
            }
        }
    }
}
