/*
 * Runs a virtual-pet game on one full-screen Canvas driven by its own thread. run() wakes every 50
 * ms and executes a frame once 62 ms have passed: it turns the held-key bitmask kept by keyPressed
 * and keyReleased into actions for the current screen, advances the pet simulation and that
 * screen, then paints synchronously. Every screen switch goes through changeState, which cleans up
 * the old screen, prepares the new one, fills the rotating wheel menu through setupState and
 * assigns the two soft-key actions. Resources load in five stages on screen 3 through loadStage.
 * Pet stats, stock, items placed on four tile maps and the clocks live in fields and static arrays
 * that saveGame writes to a record store and loadGame reads back, replaying the hours that passed
 * since the save. Text is drawn from packed word tables with two bitmap fonts, and two minigames,
 * a slot machine and a catching game, feed credits and food back into the pet's stock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PetGame extends Canvas implements Runnable {
    // screen to show after the save message
    private int nextScreen;
    /**
     * Current screen number. The constructor and changeState are its only writers, and both run()
     * and paint() switch on it to choose input handling, per-frame updates and drawing.
     */
    private int screenId;
    /**
     * The screen that was active before the most recent changeState. Back actions on screens 4, 5,
     * 49, 50 and 95 return to it, and screen 95 checks it for 3 to tell whether it was reached
     * straight from loading.
     */
    private int prevScreen;
    /**
     * Set when leaving screens 4, 10, 11, 49 or 50. The settings back action returns here, and
     * screens 8 and 95 draw the plain background instead of the map when it holds 4.
     */
    private int lastScreen;
    /**
     * run() keeps looping only while the executing thread is this one, so setting it to null on
     * the exit path ends the loop after the current pass.
     */
    private Thread gameThread;
    private boolean stopRequested;
    private boolean paused = false;
    /**
     * Stage counter of the loading screen. Each tick passes it to loadStage, and the bar is drawn
     * 76 * loadingStep / 4 pixels wide, so stages 0 to 4 fill it before the screen moves on at 5.
     */
    private int loadingStep;

    // slot machine: lever animation
    private int animStep;
    /**
     * +1 while the lever moves down; it is negated when animStep reaches 2, so the lever goes back
     * to its rest image.
     */
    private int animDelta;
    /**
     * Ticks left before the next lever step. During the return it is raised by one after each
     * step, so the way back takes two ticks per step instead of one.
     */
    private int animCounter;
    /**
     * True while the lever animation runs. Together with spinning and roundActive it keeps the
     * select key from starting a new spin.
     */
    private boolean animating;
    /**
     * True from the moment the lever reaches its lowest step until every reel counter has run out.
     */
    private boolean spinning;
    private boolean roundActive;
    /**
     * Ticks until the reels shift again; it is reset to 3. paint also draws a reel that is still
     * moving 15 px higher while this is above 1.
     */
    private int reelTimer;
    /**
     * Shifts left per reel, set to 5, 7 and 9 by spinSlots. A reel keeps shifting while its
     * counter is still at least 0 after the decrement, so the reels stop from left to right.
     */
    private byte[] reelStops = new byte[3];
    /**
     * Coins to pay for the last spin: 1 for two matching reels or 5 for three, multiplied by the
     * symbol value (image index minus 219, plus one). Each landed coin decrements it.
     */
    private int roundScore;
    /**
     * Coins of the payout that have not been launched yet. A new coin starts when a falling one
     * reaches step 4 while this is positive.
     */
    private int roundRemaining;
    /**
     * Palette of the score number. It flips between 0 and the highlight palette on every paint
     * during a payout, so the number flashes.
     */
    private int highlightState;
    /**
     * For each reel, [0] is the symbol that counts and [1] the one drawn above it. Both hold image
     * indices 219 to 221, and each shift moves [0] into [1] and draws a new [0].
     */
    private static short[][] slotSeq = new short[3][2];
    // two bytes per falling coin: animation step, x offset
    private byte[] coinDrops = new byte[20];
    /**
     * Percent chance that the second reel is forced to match the first at its final shift. A
     * forced match lowers it by 49 and a miss raises it by 27, and entering screen 35 resets it to
     * 30. Example: 30 followed by a hit gives -19, which no roll of 0 to 99 can beat, so the next
     * stop is a miss and lifts it to 8.
     */
    private int secondReelChance;
    /**
     * Same rule for the third reel, tried only when the first two already match. A forced match
     * lowers it by 61 and a miss raises it by 21.
     */
    private int thirdReelChance;

    /**
     * Set by paint once the message of screen 90 has been drawn. run() waits for it before saving,
     * so the message is on screen while the blocking save runs.
     */
    private boolean saveMessageShown;
    /**
     * Clock in milliseconds, read at the top of every loop pass. All timers of the game compare
     * against this one value, so they all agree within a frame.
     */
    private long now;
    /**
     * Frames run only once now reaches this value, and each frame pushes it 62 ms ahead.
     */
    private long nextFrameTime;
    /**
     * The splash screen ends when now passes this, 10 s after the screen is entered. A key press
     * sets it to 0 to skip the splash.
     */
    private long splashEndTime;
    /**
     * returnToGame goes through the save screen once now passes this. saveGame sets it three
     * minutes ahead, and its initial 0 makes the first return of a session save.
     */
    private long autoSaveTime;
    /**
     * Index of the map shown, -1 until a level is loaded. loadLevel repositions the pet only when
     * the index changes or on the continue screen, so setting it to -1 forces a fresh placement.
     */
    private int currentMap = -1;
    private Image imgLoadingLogo;
    private Image imgLoadingText;
    private Image imgLoadingBase;
    private Image imgLoadingBar;
    private Image imgPet;
    private Image imgBackground;
    private Image imgSplash;
    /**
     * Shared generator seeded from the clock; randomInt wraps it.
     */
    private static Random random = new Random(System.currentTimeMillis());

    // pet simulation
    private int gameMode = -1;
    /**
     * Mode that a one-shot animation mode (4, 5, 6, 11 or 13) falls back to when its animation
     * completes. Modes 1, 2 and 3 store themselves here, and leaving mode 1 resets it to 2.
     */
    private int returnMode;
    /**
     * Sickness flag. Status 2 sets it, and care item 5 or a new pet clears it. While it is set,
     * the minute checks play the sick animation for an idle pet.
     */
    private boolean sick;
    /**
     * True when the last applyStats left all five stats at 0. Once that state has lasted longer
     * than 432000000 ms (five days), the pet dies in mode 14.
     */
    private boolean neglected;
    /**
     * Start of the current neglect period. applyStats stamps it on the first all-zero result, and
     * simulateHours backdates it to the replayed hour in which neglect began.
     */
    private long neglectStart = 0L;
    /**
     * Set when mode 14 starts; updateAge measures the age up to this time, so a dead pet stops
     * ageing.
     */
    private long deathTime = 0L;
    /**
     * While true, drawMap shows a bubble with the last picked-up item above the pet. It is cleared
     * when mode 11 ends.
     */
    private boolean showItemIcon;
    /**
     * Type (0 to 59) of the last item picked up, drawn as images[36 + type].
     */
    private int lastItemType;
    /**
     * Hour (1 to 24) whose hourly update has been done. The hourly logic runs whenever the current
     * hour differs, and it is retried every 5 s until a branch marks the hour handled.
     */
    private int lastHour;
    /**
     * Next time the idle pet may play a mood animation; it is set one minute ahead after each
     * check.
     */
    private long nextStatusCheck;
    /**
     * Next time a sick idle pet shows the sick animation; checks run one minute apart.
     */
    private long nextMessageCheck;
    /**
     * Earliest time of the hourly sickness roll. It is set 201600000 ms (56 hours) after a cure, a
     * birth or a sickness, and pushed 3 hours on after a failed roll.
     */
    private long nextSickTime;
    /**
     * Next time an item may spawn. spawnEvent sets it 15 minutes after the time it is given.
     */
    private long nextItemTime;
    /**
     * Hour of day with 0 mapped to 24, so the hour ranges tested in run() cover 1 to 24.
     */
    private int currentHour;
    /**
     * Toggled every four ticks. Items that are about to expire are hidden during one phase, so
     * they blink.
     */
    private boolean blinkPhase;
    private int blinkCounter;
    /**
     * Counts how often the idle check has played the plain complaint (mode 5) since the last
     * feeding or happy animation. From the fourth check on, mode 6 plays instead.
     */
    private int noFoodCount;
    /**
     * The slower part of the simulation (expiry, hours, moods, spawns) runs once now passes this;
     * the value then moves 5 s ahead.
     */
    private long nextUpdateTime;
    /**
     * Output of tileAt. Every call overwrites both tileCol and tileRow, so callers read them right
     * after the call.
     */
    private int tileCol;
    private int tileRow;
    // gender, country, credits
    private static int[] profileStats = new int[3];
    /**
     * The five pet stats. applyStats keeps each within 0 to 99, which also keeps them safe in a
     * byte.
     */
    private static byte[] petStats = new byte[5];
    /**
     * Pet position in map pixels; walking moves it 3 px per axis per tick.
     */
    private int petX = 50;
    private int petY = 100;
    /**
     * Tile the pet last stood on. drawMap draws the pet after this row of tiles, so lower rows
     * cover it, and spawnEvent never drops an item here.
     */
    private int lastTileCol;
    private int lastTileRow;
    /**
     * Walking direction, each component ±3 px per tick, so the pet always moves diagonally. The
     * signs also choose which side of the screen updateCamera leaves free ahead of the pet.
     */
    private int moveDX = -3;
    private int moveDY = 3;
    /**
     * Birth time in ms; the age in days is counted from it.
     */
    private long birthTime;
    // pet mode started by each food category
    private static int[] careModes = {10, 17, 15, 9, 8, 7, 16};
    // five stat changes per entry
    private static byte[] foodEffects = {10, 5, 5, 0, 0, 0, 15, -10, 0, 0, 0, 0, 0, 0, 10, 0, 5, 0, 20, 0, -5, 0, 20,
            0, -5, 0, 40, 40, 0, 0};
    /**
     * Five stat changes per entry, like foodEffects, indexed by applyStatus. Entry 7, the hourly
     * decay, takes 10 from every stat, and entry 2, sickness, takes 50 from stats 1 and 2.
     */
    private static byte[] statusEffects = {0, 5, 5, 0, 0, 0, 5, 0, 0, 0, 0, -50, -50, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0,
            0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, -10, -10, -10, -10, -10, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0};

    // map
    private int viewRadiusX = 9;
    /**
     * With viewRadiusX these are the loop bounds of drawMap: it draws 10 tile columns by 20 tile
     * rows (each count plus one), starting one tile up and left of the view corner.
     */
    private int viewRadiusY = 19;
    /**
     * Map size used by updateCamera to clamp the view. loadLevel sets 176 by 440, and the
     * horizontal clamp uses twice the width.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * -1 while no game has been saved, 1 after the first save. It is kept in the settings record,
     * hides entries 160 and 161 of the main menu while negative, and decides whether loading ends
     * in the language menu or the splash.
     */
    private int saveState;
    /**
     * Start pixel position of each level: x at index 2 * level, y right after it. Both are found
     * from the tile marked -2.
     */
    private static int[] startLoc = new int[8];
    /**
     * Four levels of 17 columns by 41 rows, indexed col + row * 17. -1 blocks walking, -2 marks
     * the start, other values up to 0 are walkable, and a positive value is a placed-item slot
     * plus one.
     */
    private static byte[][] mapTiles = new byte[4][697];
    /**
     * Where the view should end up; updateCamera moves scrollX and scrollY toward it.
     */
    private int scrollTargetX;
    private int scrollTargetY;
    /**
     * Current top-left corner of the view in map pixels; drawing subtracts it from map positions.
     */
    private int scrollX;
    private int scrollY;
    /**
     * All packed images, stored at their packed index plus one. Several ranges have fixed roles,
     * such as 115 onwards for map objects and 36 + type for items.
     */
    private Image[] images;
    // three shorts per object: image, x, y
    private short[][] mapObjects;
    /**
     * Width and height of the map object images: object o uses entries 2o and 2o + 1. They are
     * copied from images 115 to 195 for the visibility test in drawMap.
     */
    private int[] objectSizes = new int[162];
    /**
     * Fill colour behind each of the four maps.
     */
    private static int[] backgroundColor = {15529719, 10786686, 13877886, 8045023};
    private static int[] mainMenuIcons = {204, 201, 206, 205, 202, 200, 203};
    /**
     * paint draws the screens that do not animate only when this is set, then clears it.
     */
    private boolean repaintNeeded;
    /**
     * Age in whole days, recomputed by updateAge before it is shown or sent.
     */
    private int petAge;
    private String petSort;

    // input
    private int[] keyCodes = {KEY_NUM4, -3, KEY_NUM6, -4, KEY_NUM2, -1, KEY_NUM8, -2, KEY_NUM5, -5, KEY_NUM1, KEY_NUM3,
            KEY_NUM7, KEY_NUM9, -6, -7, KEY_POUND, KEY_STAR, KEY_NUM0, -11, -8};
    /**
     * Bit for each entry of keyCodes at the same index. run() tests pairs of bits together: 0x2004
     * is KEY_NUM2 or code -1, 0x4200 KEY_NUM8 or -2, 0x810 KEY_NUM4 or -3, 0x1080 KEY_NUM6 or -4,
     * and 0x8020 KEY_NUM5 or -5. 0x40000 and 0x80000 are the codes -6 and -7.
     */
    private int[] keyMasks = {16, 2048, 128, 4096, 4, 8192, 512, 16384, 32, 32768, 2, 8, 256, 1024, 262144, 524288,
            65536, 131072, 1, 1048576, 2097152};
    /**
     * Bits of the keys held now, kept up to date by keyPressed and keyReleased on the event
     * thread.
     */
    private int keyState;
    /**
     * keyState as seen on the previous frame. Comparing the two gives the keys pressed or released
     * since.
     */
    private int prevKeyState;
    /**
     * Auto-repeat for the country list. A held up or down key repeats after repeatDelay ms, which
     * starts at 300 and halves after every repeat (300, 150, 75 ...) until any key is released.
     */
    private long repeatTime;
    private int repeatDelay;
    // soft key slot for each action
    private static byte[] actionSlotMap = {0, 0, 1, 0, 1, 1, 1, 0, 1, 1};
    /**
     * Actions shown on the two soft keys: index 0 for code -6 and index 1 for code -7. 0 means no
     * action, and changeState clears both before assigning the new screen's actions.
     */
    private int[] pendingActions = new int[2];

    // audio
    private boolean soundBusy;
    /**
     * While set, run() calls start on the current player every frame. It lapses at musicStopTime
     * or when stopSound runs.
     */
    private boolean musicActive;
    /**
     * End of the music period, durations[0] ms after startMusic.
     */
    private long musicStopTime;
    private static int[] durations = {55000};
    /**
     * Four clips loaded from /0.wav to /3.wav in loading stage 4. Clip 0 is started by startMusic,
     * 1 by loseLife, 2 on every pick-up or catch, and 3 by spinSlots.
     */
    private Player[] players = new Player[4];
    private int playerIndex = 0;
    /**
     * Volume step from 0 to 4. Players get setLevel(volume * 99 / 5), which gives levels 0 to 79.
     */
    private int volume = 3;
    /**
     * Sound, vibration and music switches, stored in the settings record.
     */
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean musicEnabled;

    /**
     * Store opened by openRecord or createRecord, and closed again by closeRecord or saveRecord,
     * which also null this field.
     */
    private RecordStore recordStore;
    /**
     * Server user id as decimal text, -1 when none has been assigned. saveGame writes it with
     * Long.parseLong, so it must always hold a number, which setUserId ensures.
     */
    private StringBuffer userId;
    /**
     * Message text of the last successful upload reply, shown on screen 82.
     */
    private StringBuffer serverMessage;
    /**
     * Hour counter used by simulateHours, from 1 to 24. loadGame reads it from the saved lastHour.
     */
    private int hourCounter;

    // menus
    private ItemSelector currentMenu;
    /**
     * Top-left corner where the current list menu is drawn.
     */
    private int menuX;
    private int menuY;
    /**
     * While set, layoutMenu keeps the menu's selection instead of resetting its cursor. layoutMenu
     * clears it after each use, so it must be set again before every layout that should keep the
     * selection.
     */
    private boolean suppressMenuScroll;
    private ItemSelector mainMenu;
    private ItemSelector settingsMenu;
    private ItemSelector gameMenu;
    private ItemSelector languageMenu;
    /**
     * Index of the chosen language. languageOffset is added to every string id above 157.
     */
    private int language;
    private int languageOffset;
    // added to string ids above 157 for each language
    private static int[] languageOffsets = {0, 47, 94, 141, 188, 235};

    // rotating menu wheel
    private int menuCursor = 0;
    /**
     * Wheel position of the pet screen, kept so that returning to screen 7 shows the same entry.
     */
    private int savedMenuCursor = 0;
    /**
     * Number of entries on the wheel now; setupState sets it for each screen.
     */
    private int menuLength = 4;
    /**
     * Image index of each wheel entry.
     */
    private int[] menuItems = new int[20];

    // items
    private static byte[] itemGroupSizes = {23, 6, 11, 6, 7, 3, 1, 1, 1, 1};
    /**
     * Food categories of the feeding menus: category c covers item types categoryStart[c] to
     * categoryStart[c] + categorySizes[c] - 1, together types 0 to 55.
     */
    private static byte[] categorySizes = {18, 5, 6, 11, 6, 7, 3};
    /**
     * Spawn groups: group g covers item types itemGroupStart[g] to itemGroupStart[g] +
     * itemGroupSizes[g] - 1. Groups 6 to 9 are the single types 56 to 59, which give credits
     * instead of stock.
     */
    private static byte[] itemGroupStart = {0, 23, 29, 40, 46, 53, 56, 57, 58, 59};
    private static byte[] categoryStart = {0, 18, 23, 29, 40, 46, 53};
    /**
     * Stock per item type, capped at 99 on pick-up.
     */
    private static byte[] itemInventory = new byte[60];
    /**
     * Copies of each group in a fresh event deck. 12+5+12+5+5+1+6+5+5+2 = 58 of the 60 places are
     * filled, so groups 0 and 2 are drawn most often.
     */
    private static byte[] groupWeights = {12, 5, 12, 5, 5, 1, 6, 5, 5, 2};
    /**
     * Indices into eventDeckGroups of the cards not yet drawn, eventDeckSize of them. It is
     * rebuilt after every draw.
     */
    private static byte[] eventDeck = new byte[60];
    /**
     * Group of each card, -1 once the card is drawn or the place is unused. This is the deck state
     * that is saved with the game.
     */
    private static byte[] eventDeckGroups = new byte[60];
    private int eventDeckSize;
    // four bytes per placed item: type, map, column, row
    private static byte[] placedItems = new byte[160];
    /**
     * Expiry time of each of the 40 placed-item slots.
     */
    private static long[] itemExpireTimes = new long[40];
    /**
     * Count shown on each wheel entry of the food screens.
     */
    private short[] menuValues = new short[20];
    /**
     * Food category chosen on screen 27, used to build screen 28.
     */
    private int selectedCategory;
    /**
     * Image for each stat on the status screen; statIconPositions holds its x and y.
     */
    private static short[] statIconIds = {101, 99, 100, 106, 102};
    private static short[] statIconPositions = {7, 125, 95, 125, 7, 154, 95, 154, 38, 179};
    /**
     * Wheel icons of the pet screen. Entry 3 is switched between 30 and 31 depending on whether
     * the pet sleeps.
     */
    private static byte[] petMenuIcons = {25, 26, 28, 30, 27, 32};
    /**
     * Step 0 to 4 of the wheel turn animation. It moves by turnDirection each frame, and the turn
     * ends when it leaves that range.
     */
    private int turnFrame;
    private int turnDirection;
    private int turnTimer;
    private boolean turning;
    /**
     * Icons of the two arrows drawn beside the wheel, at arrowOffsets from its centre.
     */
    private static byte[] arrowIcons = {19, 20};
    private static byte[] arrowOffsets = {-30, -53, 30, -53};
    // resting positions of the six wheel slots
    private static byte[] wheelSlots = {0, -61, 53, -30, 53, 30, 0, 61, -53, 30, -53, -30};
    // positions while the wheel turns, five steps per slot
    private static byte[] wheelSteps = {10, -60, 21, -57, 30, -53, 39, -47, 47, -39, 57, -21, 60, -10, 61, 0, 60, 10,
            57, 21, 47, 39, 39, 47, 30, 53, 21, 57, 10, 60, -10, 60, -21, 57, -30, 53, -39, 47, -47, 39, -57, 21, -60,
            10, -61, 0, -60, -10, -57, -21, -47, -39, -39, -47, -30, -53, -21, -57, -10, -60};

    // font
    private Image fontImage;
    /**
     * fontRects and fontSprites belong to fontImage. setFont switches all three together between
     * the normal and the highlight font.
     */
    private byte[] fontRects;
    private byte[] fontSprites;
    private Image normalFontImage;
    private byte[] normalFontRects;
    private byte[] normalFontSprites;
    private Image highlightFontImage;
    private byte[] highlightFontRects;
    private byte[] highlightFontSprites;
    /**
     * Palette values. setFont treats 0 as the normal font and any other value as the highlight
     * font.
     */
    private static int normalPalette = 0;
    private static int highlightPalette = 1;
    /**
     * Length of the text cursor line in pixels.
     */
    private int cursorHeight = 13;
    /**
     * The last two glyph indices of the text data, used as control codes. escapeCode starts a
     * palette or icon code, and a word that starts with wrapCode is a conditional break point for
     * findLineBreak.
     */
    private byte escapeCode;
    private byte wrapCode;
    /**
     * Palette for escape codes 0 and 1.
     */
    private static int[] colorTable = {normalPalette, highlightPalette};
    /**
     * Scratch buffer, used while loading the charset and by drawNumber.
     */
    private static StringBuffer textBuffer;
    /**
     * Characters in glyph order; charToGlyph maps a char to its position here.
     */
    private static String charset;
    /**
     * String i is stringLength[i] word ids starting at stringWords[stringStart[i]]. Word w is
     * wordLength[w] glyph bytes starting at wordGlyphs[wordStart[w]], so one word can be shared by
     * several strings.
     */
    private short[] stringStart;
    private short[] stringWords;
    private short[] stringLength;
    private short[] wordStart;
    private byte[] wordGlyphs;
    private byte[] wordLength;

    // text box
    private int textStringId;
    /**
     * Number of scroll positions of the text page, or -1 when the box does not scroll. The scroll
     * bar is drawn only when this is above 1.
     */
    private int scrollMax;
    /**
     * Word index where the visible text starts. It is recomputed from scrollLine by walking that
     * many line breaks.
     */
    private int scrollOffset;
    private int scrollLine;
    /**
     * Width available to text and height of the text area, both in pixels; each line takes 13 px.
     */
    private int textWidth;
    private int textHeight;

    // pet animation
    private byte[] frameSprites;
    /**
     * For animation a, frameIndex[frameStart[a]] holds its entry count, and the entries that
     * follow hold cumulative sprite starts. Frame f draws the sprites from entry f up to the next
     * entry, so there is one entry more than there are frames.
     */
    private static short[] frameIndex = new short[240];
    private static short[] frameStart = new short[20];
    private static byte[] frameRects;
    private int currentAnimation;
    /**
     * Frame of the current animation. It counts down from frameCount - 2 to 0 and then wraps, so
     * frames play from the last to the first.
     */
    private int frameProgress;
    private int frameIdx;
    private int frameCount;
    /**
     * Number of completed passes through the current animation.
     */
    private int loopCounter;
    /**
     * Two-tick divider: the animation frame steps on every second tick.
     */
    private int tickCounter;

    // registration form
    private static int[] digitKeyMasks = {1, 2, 4, 8, 16, 32, 128, 256, 512, 1024};
    /**
     * Pet name as last confirmed; nameInput holds the text while it is being edited.
     */
    private String petName;
    private MultiTapInput nameInput;
    private String description;
    private MultiTapInput descriptionInput;
    /**
     * Profile values copied before the registration form opens, and put back if the form is
     * cancelled.
     */
    private int savedCountry;
    private int savedGender;
    private String savedDescription;
    private String savedPetName;
    private static int popupColor = 10526880;
    /**
     * Frames during which missing form fields blink. -1 means off; 50 is set when the form is
     * rejected, and drawForm counts it down.
     */
    private int blinkTimer = -1;
    /**
     * Selected form row: 0 name, 1 gender, 2 country, 3 description, 4 confirm.
     */
    private int formCursor = 0;
    private ItemSelector countryMenu;
    private ItemSelector genderMenu;

    // harvest game
    private int roundTimerMax;
    // four ints per falling drop: item slot, x, y, speed
    private int[] drops = new int[60];
    /**
     * Drop slots in use in drops, capped at 15. Free slots inside that range are marked with -1
     * and reused.
     */
    private int dropCount;
    private int roundTimer;
    private int spawnTimer;
    /**
     * Lives in the harvest game, 3 at the start; losing the last one ends the round.
     */
    private int livesLeft;
    /**
     * Paint calls during which the catcher blinks after a lost life.
     */
    private int flashTimer;
    /**
     * Catcher x. Held keys move it by 5 px, but never to 12 or below or to 164 or above, so from
     * 88 it stays between 13 and 163.
     */
    private int catcherX;
    private int catcherY = 183;
    /**
     * Vertical catch window: a drop counts as caught while its y is strictly between 173 and 188.
     */
    private int catchTop = catcherY - 10;
    private int catchBottom = catcherY + 5;
    /**
     * Current spawn interval in ticks, lowered by 3 per spawn down to 15.
     */
    private int spawnDelay;
    /**
     * Per-mille weights of the spawn groups 0 to 5 for the two rare drops of a round. They add up
     * to 1000.
     */
    private static int[] rarityWeights = {300, 125, 300, 125, 125, 25};
    /**
     * Image of each of the 20 drops of a round, -1 when empty. Both the shuffle and the final
     * count work on this array.
     */
    private int[] dropItemIds = new int[20];
    /**
     * Results of the last round, shown on screen 60.
     */
    private int foodCaught;
    private int coinsCaught;
    /**
     * Drops launched this round; launching stops at 20.
     */
    private int dropsSpawned;
    /**
     * Column (0 to 7) of the last drop; the next drop lands 2 to 5 columns away from it.
     */
    private int lastSpawnColumn = 4;

    public PetGame() {
        screenId = 0;
    }

    /**
     * Starts the loop thread, enters screen 2, switches to full screen and shows this canvas.
     * Screen 2 loads the loading-screen images on the next frame. Any exception is swallowed.
     */
    public final void startGame() {
        try {
            gameThread = new Thread(this);
            stopRequested = false;
            gameThread.start();
            changeState(2);
            setFullScreenMode(true);
            Display.getDisplay(GM.instance).setCurrent(this);
        } catch (Exception e) {
        }
    }

    /**
     * Loads one loading stage per call. Screen 3 drives stages 0 to 4 in order, and later stages
     * rely on earlier ones: stage 3 reads image sizes from stage 0 and fills the text buffers made
     * in stage 2. Each stage ends with a collection and a 300 ms pause, and a failure inside a
     * stage leaves the affected fields null or at their defaults instead of stopping the load.
     */
    private void loadStage(int stageId) {
        switch (stageId) {
            case 0:
                images = new Image[237];
                try {
                    // Header layout: a count, then for each image its index, a skipped long and
                    // its byte length.
                    DataInputStream header = new DataInputStream(getClass().getResourceAsStream("/i.hdr"));
                    short count = header.readShort();
                    short[] indexes = new short[count];
                    short[] lengths = new short[count];
                    for (int i = 0; i < count; i++) {
                        indexes[i] = header.readShort();
                        header.readLong();
                        lengths[i] = header.readShort();
                    }
                    header.close();
                    // One buffer, sized by the first entry's length, is reused for every image, so
                    // no later entry may be longer than the first.
                    byte[] data = new byte[lengths[0]];
                    DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/i.pak"));
                    for (int i = 0; i < count; i++) {
                        int total = 0;
                        short length = lengths[i];
                        int read;
                        // read may return fewer bytes than asked, so it loops until the whole
                        // image is in; a -1 from the stream ends the loop early.
                        do {
                            read = pack.read(data, total, length - total);
                            total += read;
                        } while (read != -1 && total < length);
                        images[indexes[i] + 1] = Image.createImage(data, 0, length);
                        // Images at most one pixel wide are dropped, leaving that index null.
                        if (images[indexes[i] + 1].getWidth() <= 1) {
                            images[indexes[i] + 1] = null;
                        }
                    }
                    pack.close();
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    imgPet = Image.createImage("/a.png");
                } catch (Exception e) {
                }
                break;
            case 2: {
                try {
                    textBuffer = new StringBuffer(10);
                    // The highlight font is loaded first and is active only until the normal font
                    // is loaded and setFont(0) selects it.
                    highlightFontImage = Image.createImage("/chy.png");
                    InputStream highlightData = getClass().getResourceAsStream("/chy.dat");
                    highlightFontRects = readFrameRects(highlightData);
                    highlightFontSprites = readSpriteTable(highlightData);
                    fontImage = highlightFontImage;
                    fontRects = highlightFontRects;
                    fontSprites = highlightFontSprites;
                    highlightData.close();
                    normalFontImage = Image.createImage("/chb.png");
                    InputStream normalData = getClass().getResourceAsStream("/chb.dat");
                    normalFontRects = readFrameRects(normalData);
                    normalFontSprites = readSpriteTable(normalData);
                    setFont(0);
                    normalData.close();
                    // The charset is built in textBuffer, so this must come after textBuffer is
                    // created above.
                    loadStrings("/txt", "/abc");
                    nameInput = new MultiTapInput();
                    descriptionInput = new MultiTapInput();
                    descriptionInput.maxLength = 45;
                    userId = new StringBuffer();
                    serverMessage = new StringBuffer();
                } catch (Exception e) {
                }
                // write the version and pet type into the about text
                String version = GM.instance.getAppProperty("MIDlet-Version");
                int versionLength = version.length();
                // Word 5 of string 200 is rewritten with the glyphs of the MIDlet-Version
                // property. The word's stored length caps the copy, and a shorter value is ended
                // with glyph 126, which drawWord treats as the end of the word. Example: a stored
                // length of 8 and a 5-character version put 126 at offset 5.
                int versionWord = getStringWord(200, 5);
                byte versionMax = wordLength[versionWord];
                if (versionLength >= versionMax) {
                    versionLength = versionMax;
                } else {
                    wordGlyphs[wordStart[versionWord] + versionLength] = 126;
                }
                for (int i = 0; i < versionLength; i++) {
                    wordGlyphs[wordStart[versionWord] + i] = charToGlyph(version.charAt(i));
                }
                // Same patch for word 2, with the PetType property in upper case.
                String typeName = GM.instance.getAppProperty("PetType").toUpperCase();
                int typeLength = typeName.length();
                int typeWord = getStringWord(200, 2);
                byte typeMax = wordLength[typeWord];
                if (typeLength >= typeMax) {
                    typeLength = typeMax;
                } else {
                    wordGlyphs[wordStart[typeWord] + typeLength] = 126;
                }
                petSort = GM.instance.getAppProperty("PetSort");
                for (int i = 0; i < typeLength; i++) {
                    wordGlyphs[wordStart[typeWord] + i] = charToGlyph(typeName.charAt(i));
                }
                break;
            }
            case 3: {
                try {
                    loadAnimations();
                } catch (Exception e) {
                }
                // Levels are read from 3 down to 0; each file holds exactly 697 tile bytes.
                for (int level = 3; level >= 0; level--) {
                    try {
                        InputStream input = getClass().getResourceAsStream("/" + level + ".lvl");
                        int total = 0;
                        int read;
                        do {
                            read = input.read(mapTiles[level], total, 697 - total);
                            total += read;
                        } while (read != -1 && total < 697);
                        input.close();
                        // the start tile is marked with -2
                        for (int i = 696; i >= 0; i--) {
                            if (mapTiles[level][i] == -2) {
                                int col = i % 17;
                                int row = i / 17;
                                // Converts the tile to pixels: columns are 22 px apart, rows 11 px
                                // apart, even rows are shifted 11 px left, and 11 is added to
                                // reach the middle. Example: index 35 is column 1, row 2, which
                                // gives x = 33 - 11 = 22 and y = 22 + 11 = 33.
                                int x = col * 22 + 11;
                                int y = row * 22 / 2 + 11;
                                if (row % 2 == 0) {
                                    x -= 11;
                                }
                                startLoc[level << 1] = x;
                                startLoc[(level << 1) + 1] = y;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Object ids 0 to 80 use images 115 to 195.
                for (int i = 80; i >= 0; i--) {
                    Image image;
                    if ((image = images[i + 115]) != null) {
                        objectSizes[(i << 1) + 1] = image.getHeight();
                        objectSizes[i << 1] = image.getWidth();
                    }
                }
                try {
                    // Map object file layout: a count of maps, then for each map its object count
                    // and three shorts per object.
                    InputStream input = getClass().getResourceAsStream("/map");
                    DataInputStream data = new DataInputStream(input);
                    short mapCount = data.readShort();
                    mapObjects = new short[mapCount][];
                    for (int i = 0; i < mapCount; i++) {
                        short objectCount = data.readShort();
                        int index = 0;
                        mapObjects[i] = new short[objectCount * 3];
                        for (int n = objectCount * 3 - 1; n >= 0; n--) {
                            mapObjects[i][index] = data.readShort();
                            index++;
                        }
                    }
                    input.close();
                } catch (Exception e) {
                }
                ByteArrayInputStream stream = null;
                try {
                    // Settings record layout: the sound, music and vibration flags, the volume,
                    // saveState and the language, one byte each.
                    stream = openRecord("VPS");
                    soundEnabled = stream.read() != 0;
                    musicEnabled = stream.read() != 0;
                    vibrationEnabled = stream.read() != 0;
                    volume = stream.read();
                    // saveState -1 was written as the byte 0xff, so read returns 255 and the cast
                    // to byte restores -1, while 1 stays 1.
                    saveState = (byte) (0xff & stream.read());
                    language = stream.read();
                    languageOffset = languageOffsets[language];
                    closeRecord(stream);
                } catch (Exception e) {
                    // Without a readable settings record the defaults apply, including saveState
                    // -1, so the game starts as a first run.
                    if (stream != null) {
                        try {
                            closeRecord(stream);
                        } catch (Exception e1) {
                        }
                    }
                    language = 0;
                    languageOffset = languageOffsets[language];
                    soundEnabled = true;
                    musicEnabled = true;
                    saveState = -1;
                    vibrationEnabled = true;
                    volume = 3;
                }
                // With a save the pet is restored; otherwise the profile fields are reset to
                // unset.
                if (saveState >= 0) {
                    loadGame();
                    break;
                }
                clearNames();
                break;
            }
            case 4:
                mainMenu = new ItemSelector(7, 159, mainMenuIcons);
                settingsMenu = new ItemSelector(12, 171, null);
                languageMenu = new ItemSelector(6, 0, null);
                gameMenu = new ItemSelector(3, 168, null);
                countryMenu = new ItemSelector(151, 6, null);
                countryMenu.visibleCount = 6;
                genderMenu = new ItemSelector(2, 166, null);
                // The five entries 178 to 182 stand for volume 0 to 4; only the one that matches
                // the current volume stays visible.
                for (int i = 4; i >= 0; i--) {
                    settingsMenu.setHidden(i + 178, i != volume);
                }
                players = new Player[4];
                for (int i = 3; i >= 0; i--) {
                    // Clip i comes from /i.wav; a clip that fails to load stays null.
                    players[i] = createPlayer("/" + i + ".wav", "audio/x-wav");
                }
                break;
            default:
                break;
        }
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the view toward the pet and leaves more room ahead of it. Moving left, the pet sits
     * 117 px from the left edge, otherwise 59 px; moving up, it sits 83 px from the top, otherwise
     * 125 px. The target is clamped to the map, then the view moves at most 6 px per axis per call
     * and snaps to the target when a step would overshoot. Example: scrollX 0 heading for 10 goes
     * to 6; the next step would reach 12 and pass the target, so it becomes 10.
     */
    private void updateCamera() {
        scrollTargetX = petX - (moveDX < 0 ? 117 : 59);
        scrollTargetY = petY - (moveDY < 0 ? 83 : 125);
        if (scrollTargetX < 0) {
            scrollTargetX = 0;
        }
        if (scrollTargetX + 176 > mapWidth << 1) {
            scrollTargetX = (mapWidth << 1) - 176;
        }
        if (scrollTargetY < 0) {
            scrollTargetY = 0;
        }
        if (scrollTargetY + 208 > mapHeight) {
            scrollTargetY = mapHeight - 208;
        }
        if (scrollX != scrollTargetX) {
            byte direction = sign(scrollTargetX - scrollX);
            scrollX += direction * 6;
            if (direction != sign(scrollTargetX - scrollX)) {
                scrollX = scrollTargetX;
            }
        }
        if (scrollY != scrollTargetY) {
            byte direction = sign(scrollTargetY - scrollY);
            scrollY += direction * 6;
            if (direction != sign(scrollTargetY - scrollY)) {
                scrollY = scrollTargetY;
            }
        }
    }

    /**
     * Takes one credit and starts the lever; without credits it only vibrates. Reel counters 5, 7
     * and 9 make the reels stop in order, and both soft keys are cleared until the spin and any
     * payout are finished.
     */
    private void spinSlots() {
        if (profileStats[2] > 0) {
            profileStats[2]--;
            playSound(3, 1);
            animating = true;
            for (int i = 2; i >= 0; i--) {
                reelStops[i] = (byte) (5 + (i << 1));
            }
            animDelta = 1;
            animCounter = 1;
            animStep = 0;
            clearSlot(3);
            clearSlot(8);
            return;
        }
        vibrate();
    }

    /**
     * Returns to the pet screen. Once the autosave time has passed, it goes through the save
     * message screen 90 first.
     */
    private void returnToGame() {
        if (now > autoSaveTime) {
            nextScreen = 7;
            changeState(90);
        } else {
            changeState(7);
        }
    }

    /**
     * Switches screens in three steps: clean up the screen being left, prepare the one being
     * entered, then record both ids, rebuild the wheel menu and set the soft keys. setupState
     * reads screenId, so the assignment must come before it. Every call first clears currentMenu,
     * so a screen without a list menu never receives list input.
     */
    private void changeState(int id) {
        currentMenu = null;
        suppressMenuScroll = false;
        switch (screenId) {
            case 3:
                // Leaving the loading screen frees its four images before the splash image is
                // loaded.
                imgLoadingLogo = null;
                imgLoadingText = null;
                imgLoadingBase = null;
                imgLoadingBar = null;
                System.gc();
                try {
                    imgSplash = Image.createImage("/s.png");
                } catch (Exception e) {
                }
                break;
            case 4:
            case 10:
            case 11:
            case 49:
            case 50:
                // Remembers where the settings menu was opened from, for its back action and
                // background.
                lastScreen = screenId;
                break;
            case 5:
                suppressMenuScroll = true;
                break;
            case 8:
                suppressMenuScroll = true;
                // Leaving settings writes them to the settings record.
                saveSettings();
                break;
            case 15:
                // Leaving the splash swaps its image for the shared background.
                imgSplash = null;
                System.gc();
                try {
                    imgBackground = Image.createImage("/c.png");
                } catch (Exception e) {
                }
                break;
            case 19:
                // Leaving the walk screen stops movement, and a walking pet goes back to idle.
                moveDX = 0;
                moveDY = 0;
                if (gameMode == 1) {
                    setMode(2);
                }
                break;
            case 47:
                blinkTimer = -1;
                break;
            case 48:
                // Typed text is copied back when its editor closes.
                petName = nameInput.text.toString();
                break;
            case 51:
                description = descriptionInput.text.toString();
                break;
            default:
                break;
        }
        switch (id) {
            case 3:
                loadingStep = 0;
                break;
            case 4:
                currentMenu = mainMenu;
                System.gc();
                // images[0] is reloaded from its own file each time the main menu opens.
                try {
                    images[0] = Image.createImage("/0.png");
                } catch (Exception e) {
                }
                menuY = 50;
                // Entries 160 and 161 need a saved game, and 161 is also hidden while the pet is
                // dead (mode 14).
                mainMenu.setHidden(160, saveState < 0);
                mainMenu.setHidden(161, gameMode == 14 || saveState < 0);
                // Coming back from the splash, the save message or the upload result, the cursor
                // starts on entry 1.
                if (saveState >= 0 && (screenId == 15 || screenId == 90 || screenId == 83)) {
                    currentMenu.selected = 1;
                    suppressMenuScroll = true;
                }
                layoutMenu(mainMenu, false);
                menuX = (176 - currentMenu.width) / 2;
                suppressMenuScroll = true;
                break;
            case 5:
                // Screen 5 pages string 200 at 155 px. 12 lines fit in its 156 px, so a 30-line
                // text gives 30 - 12 + 1 = 19 scroll positions.
                scrollOffset = 0;
                scrollLine = 0;
                textStringId = 200;
                textWidth = 155;
                textHeight = 156;
                scrollMax = countLines(200 + languageOffset, 155) - 12 + 1;
                break;
            case 8:
                currentMenu = settingsMenu;
                settingsMenu.visibleCount = 12;
                refreshSettings(true);
                layoutMenu(settingsMenu, true);
                menuX = (176 - currentMenu.width) / 2 + 2;
                menuY = (208 - currentMenu.height) / 2;
                suppressMenuScroll = false;
                break;
            case 10:
                currentMenu = gameMenu;
                layoutMenu(gameMenu, true);
                menuX = (176 - currentMenu.width) / 2;
                menuY = (208 - currentMenu.height) / 2;
                break;
            case 15:
                startMusic(0);
                splashEndTime = now + 10000L;
                break;
            case 18:
                updateAge();
                break;
            case 23:
                setTextBox(203, 100);
                break;
            case 35:
                animating = false;
                spinning = false;
                for (int i = 1; i >= 0; i--) {
                    // Fresh random symbols from 219 to 221 for both rows of all three reels.
                    slotSeq[0][i] = (short) (219 + randomInt(3));
                    slotSeq[1][i] = (short) (219 + randomInt(3));
                    slotSeq[2][i] = (short) (219 + randomInt(3));
                }
                secondReelChance = 30;
                thirdReelChance = 30;
                break;
            case 36: {
                // Sets up a harvest round: 20 drop images are placed, nine from 210 to 212, five
                // of the bad drops 3 to 5, four coins (92) and two rare items. Each group starts
                // at a random variant and then rotates through its range.
                dropCount = 0;
                livesLeft = 3;
                flashTimer = 0;
                catcherX = 88;
                roundTimerMax = 0;
                spawnDelay = 45;
                for (int i = 0; i < 20; i++) {
                    dropItemIds[i] = -1;
                    // Summing the 20 delays also leaves spawnDelay at its floor, so it is reset to
                    // 45 afterwards.
                    roundTimerMax += nextSpawnDelay();
                }
                roundTimerMax += 79;
                spawnDelay = 45;
                spawnTimer = 0;
                roundTimer = roundTimerMax;
                int variant = randomInt(3);
                int slot = 0;
                for (int n = 0; n < 9; n++) {
                    placeDrop(slot, 210 + variant % 3);
                    variant++;
                    slot++;
                }
                variant = randomInt(3);
                for (int n = 0; n < 5; n++) {
                    placeDrop(slot, 3 + variant % 3);
                    variant++;
                    slot++;
                }
                for (int n = 0; n < 4; n++) {
                    placeDrop(slot, 92);
                    slot++;
                }
                for (int n = 0; n < 2; n++) {
                    // Picks a group by weight: the tier is the one at which the running sum first
                    // passes the roll. Example: a roll of 350 passes 300 but not 425, so tier 1,
                    // which gives an item of group 1.
                    int roll = randomInt(1000);
                    int sum = 0;
                    int tier = 0;
                    while (tier < rarityWeights.length && (sum += rarityWeights[tier]) <= roll) {
                        tier++;
                    }
                    int clamped = Math.min(tier, rarityWeights.length - 1);
                    placeDrop(slot, 36 + itemGroupStart[clamped] + randomInt(itemGroupSizes[clamped]));
                    slot++;
                }
                // 80 random swaps among slots 2 to 19 mix the order; slots 0 and 1 keep their
                // first two images.
                for (int n = 0; n < 80; n++) {
                    int first = randomInt(18) + 2;
                    int second = randomInt(18) + 2;
                    int swap = dropItemIds[first];
                    dropItemIds[first] = dropItemIds[second];
                    dropItemIds[second] = swap;
                }
                dropsSpawned = 0;
                break;
            }
            case 47:
            case 48:
            case 51:
                nameInput.setText(petName);
                descriptionInput.setText(description);
                break;
            case 49:
                repeatDelay = 300;
                currentMenu = countryMenu;
                layoutMenu(currentMenu, false);
                menuX = (176 - currentMenu.width) / 2;
                menuY = (208 - currentMenu.height) / 2;
                // An earlier country choice is preselected and scrolled into view.
                if (profileStats[1] >= 0) {
                    countryMenu.selected = profileStats[1];
                    suppressMenuScroll = true;
                    countryMenu.resetCursor(false);
                    break;
                }
                countryMenu.selected = 0;
                break;
            case 50:
                currentMenu = genderMenu;
                layoutMenu(currentMenu, false);
                menuX = (176 - currentMenu.width) / 2;
                menuY = (208 - currentMenu.height) / 2;
                suppressMenuScroll = true;
                if (profileStats[0] >= 0) {
                    genderMenu.selected = profileStats[0];
                    break;
                }
                genderMenu.selected = 0;
                break;
            case 70:
                setTextBox(198, 117);
                break;
            case 75:
                blinkTimer = 50;
                setTextBox(199, 117);
                break;
            case 80:
                setTextBox(189, 146);
                break;
            case 81:
                setTextBox(194, 117);
                break;
            case 82:
                setTextBox(190, 164);
                break;
            case 83:
                setTextBox(191, 164);
                break;
            case 90:
                saveMessageShown = false;
                break;
            case 95:
                currentMenu = languageMenu;
                layoutMenu(languageMenu, true);
                // Opened straight from loading, the list starts at the top; otherwise it starts on
                // the current language.
                if (prevScreen != 3) {
                    currentMenu.selected = language;
                    suppressMenuScroll = true;
                }
                menuX = (176 - currentMenu.width) / 2 + 2;
                menuY = (208 - currentMenu.height) / 2;
                break;
            default:
                break;
        }
        if (currentMenu != null) {
            layoutMenu(currentMenu, false);
        }
        repaintNeeded = true;
        prevScreen = screenId;
        screenId = id;
        setupState();
        // Both soft keys are cleared, then the switch below gives each screen its actions. setSlot
        // puts an action on the key chosen by actionSlotMap, so action 3 lands on the left key
        // (-6) and action 8 on the right key (-7).
        pendingActions[0] = 0;
        pendingActions[1] = 0;
        switch (screenId) {
            case 4:
            case 60:
            case 75:
            case 81:
            case 82:
            case 83:
                setSlot(3);
                break;
            case 5:
            case 18:
            case 19:
            case 36:
                setSlot(8);
                break;
            case 7:
                setSlot(4);
                // The pet screen offers action 3 only while the pet lives.
                if (gameMode != 14) {
                    setSlot(3);
                }
                break;
            case 8:
            case 10:
            case 11:
            case 14:
            case 27:
            case 28:
            case 35:
            case 47:
            case 49:
            case 50:
                setSlot(8);
                setSlot(3);
                break;
            case 23:
            case 70:
                setSlot(1);
                setSlot(2);
                break;
            case 48:
            case 51:
                setSlot(9);
                setSlot(3);
                break;
            case 95:
                setSlot(3);
                if (prevScreen != 3) {
                    setSlot(8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops frame updates. run() keeps looping but skips frames while paused.
     */
    public final void pauseGame() {
        paused = true;
    }

    /**
     * Forgets held keys, whose releases may have been missed while paused, and asks for a full
     * redraw.
     */
    public final void resumeGame() {
        repaintNeeded = true;
        paused = false;
        keyState = 0;
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Sets the bit of a known key code; unknown codes are ignored.
     */
    public final void keyPressed(int keyCode) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == keyCodes[i]) {
                keyState |= keyMasks[i];
                return;
            }
        }
    }

    /**
     * Clears the bit of a known key code.
     */
    public final void keyReleased(int keyCode) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == keyCodes[i]) {
                keyState &= ~keyMasks[i];
                return;
            }
        }
    }

    /**
     * Game loop. It sleeps 50 ms per pass and runs a frame only when 62 ms have passed and the
     * game is not paused, so frames come on about every second pass. A frame handles held keys,
     * then newly pressed keys, then released keys, then advances the pet simulation and the
     * current screen, and paints synchronously with repaint and serviceRepaints.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        while (!stopRequested && current == gameThread) {
            now = System.currentTimeMillis();
            if (now >= nextFrameTime && !paused) {
                nextFrameTime = now + 62L;
                // At most one sound may start per frame.
                soundBusy = false;
                if (musicActive && now > musicStopTime) {
                    musicActive = false;
                }
                // Screen 1 ends the loop, stops sound and hands control to WRAPPER.launch.
                if (screenId == 1) {
                    stopRequested = true;
                    stopSound();
                    gameThread = null;
                    WRAPPER.launch(GM.instance);
                } else {
                    if (musicActive) {
                        try {
                            players[playerIndex].start();
                        } catch (Exception e) {
                        }
                    }

                    // keys that repeat while held
                    boolean handled = false;
                    if (keyState != 0) {
                        switch (screenId) {
                            // Holding up or down on the text page moves one line per frame. The
                            // start word is then found again by walking scrollLine line breaks
                            // from the beginning.
                            case 5: {
                                if ((keyState & 0x2004) != 0) {
                                    if (--scrollLine < 0) {
                                        scrollLine = 0;
                                    }
                                } else if ((keyState & 0x4200) != 0) {
                                    if (++scrollLine >= scrollMax) {
                                        scrollLine = scrollMax - 1;
                                    }
                                } else {
                                    break;
                                }
                                repaintNeeded = true;
                                int lines = scrollLine;
                                scrollOffset = 0;
                                int stringId;
                                // Ids above 157 are per language.
                                if ((stringId = textStringId) > 157) {
                                    stringId += languageOffset;
                                }
                                for (int line = 0; line < lines; line++) {
                                    scrollOffset = findLineBreak(stringId, scrollOffset, textWidth);
                                }
                                // handled keeps the same key from also being treated as a new
                                // press below.
                                handled = true;
                                break;
                            }
                            case 36:
                                // Holding left or right moves the catcher 5 px per frame; a move
                                // that reaches an edge is undone.
                                if ((keyState & 0x810) != 0) {
                                    catcherX -= 5;
                                    if (catcherX <= 12) {
                                        catcherX += 5;
                                    }
                                    break;
                                }
                                if ((keyState & 0x1080) != 0) {
                                    catcherX += 5;
                                    if (catcherX >= 164) {
                                        catcherX -= 5;
                                    }
                                }
                                break;
                            case 49:
                                // repeatTime throttles the repeat as described at repeatDelay.
                                if (now > repeatTime && ((keyState & 0x2004) != 0 || (keyState & 0x4200) != 0)) {
                                    handleAction(keyState);
                                    repaintNeeded = true;
                                    handled = true;
                                    repeatTime = now + repeatDelay;
                                    repeatDelay /= 2;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // newly pressed keys
                    int pressed;
                    // pressed keeps only the bits that turned on since the last frame. A new soft
                    // key press that holds an action is handled as that action; any other press
                    // goes to the screen's own handling below.
                    if (prevKeyState != keyState && !handled && (pressed = (keyState ^ prevKeyState) & keyState) != 0) {
                        int action = 0;
                        if ((pressed & 0x40000) != 0) {
                            action = pendingActions[0];
                        } else if ((pressed & 0x80000) != 0) {
                            action = pendingActions[1];
                        }
                        if (action != 0) {
                            switch (screenId) {
                                case 4:
                                case 5:
                                case 49:
                                case 50:
                                case 95:
                                    if (action == 8) {
                                        changeState(prevScreen);
                                    } else if (action == 3) {
                                        handleAction(0x8020);
                                    }
                                    break;
                                case 7:
                                    if (action == 4) {
                                        changeState(10);
                                    } else if (action == 3) {
                                        handleWheel(0x8020);
                                    }
                                    break;
                                case 8:
                                    if (action == 8) {
                                        changeState(lastScreen);
                                    } else if (action == 3) {
                                        handleAction(0x8020);
                                    }
                                    break;
                                case 10:
                                    if (action == 8) {
                                        returnToGame();
                                    } else if (action == 3) {
                                        handleAction(0x8020);
                                    }
                                    break;
                                case 11:
                                case 14:
                                case 27:
                                    if (action == 8) {
                                        returnToGame();
                                    } else if (action == 3) {
                                        handleWheel(0x8020);
                                    }
                                    break;
                                case 18:
                                case 19:
                                    // Back works here only while action 8 is actually on the right
                                    // key.
                                    if (action == 8 && isSlotSet(8)) {
                                        returnToGame();
                                    }
                                    break;
                                case 23:
                                    if (action == 1) {
                                        nextScreen = 4;
                                        changeState(90);
                                    } else if (action == 2) {
                                        changeState(10);
                                    }
                                    break;
                                case 28:
                                    if (action == 8) {
                                        changeState(27);
                                    } else if (action == 3) {
                                        handleWheel(0x8020);
                                    }
                                    break;
                                case 35:
                                    // On the slot screen back works only while action 8 is shown,
                                    // and spinSlots clears it during a spin.
                                    if (action == 8 && isSlotSet(8)) {
                                        changeState(11);
                                    } else if (action == 3) {
                                        spinSlots();
                                    }
                                    break;
                                case 36:
                                    if (action == 8) {
                                        // Backing out of the harvest ends the round as lost.
                                        finishHarvest();
                                    }
                                    break;
                                case 47:
                                    if (action == 8) {
                                        restoreNames();
                                        changeState(4);
                                    } else if (action == 3) {
                                        confirmSelection();
                                    }
                                    break;
                                case 48:
                                    if (action == 9) {
                                        nameInput.backspace();
                                    } else if (action == 3) {
                                        changeState(47);
                                    }
                                    break;
                                case 51:
                                    if (action == 9) {
                                        descriptionInput.backspace();
                                    } else if (action == 3) {
                                        changeState(47);
                                    }
                                    break;
                                case 60:
                                    if (action == 3) {
                                        changeState(11);
                                    }
                                    break;
                                case 70:
                                    if (action == 1) {
                                        changeState(47);
                                    } else if (action == 2) {
                                        restoreNames();
                                        changeState(4);
                                    }
                                    break;
                                case 75:
                                    // The checks run from the last field back to the first, so the
                                    // earliest missing field ends up selected.
                                    if (action == 3) {
                                        // move the cursor to the first missing field
                                        if (descriptionInput.text.length() <= 0) {
                                            formCursor = 3;
                                        }
                                        if (profileStats[1] < 0) {
                                            formCursor = 2;
                                        }
                                        if (profileStats[0] < 0) {
                                            formCursor = 1;
                                        }
                                        if (nameInput.text.length() <= 0) {
                                            formCursor = 0;
                                        }
                                        changeState(47);
                                    }
                                    break;
                                case 81:
                                case 82:
                                    if (action == 3) {
                                        changeState(83);
                                    }
                                    break;
                                case 83:
                                    if (action == 3) {
                                        changeState(4);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (screenId) {
                                case 4:
                                case 8:
                                case 10:
                                case 49:
                                case 50:
                                case 95:
                                    // List screens get the new press, and keyState is then cleared
                                    // so a held key counts only once.
                                    handleAction(pressed);
                                    keyState = 0;
                                    repaintNeeded = true;
                                    break;
                                case 7:
                                case 11:
                                case 14:
                                case 27:
                                case 28:
                                    // Wheel screens get the full held mask, not just the new bits.
                                    handleWheel(keyState);
                                    break;
                                case 15:
                                    splashEndTime = 0L;
                                    break;
                                case 19:
                                    // Only an idle pet starts walking. The direction keys choose
                                    // one of four diagonals by the signs of moveDX and moveDY, and
                                    // KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9 (bits 2, 8, 256
                                    // and 1024) choose a diagonal directly.
                                    if (gameMode == 2) {
                                        if ((keyState & 0x810) != 0 && (keyState & 0x4200) == 0 || (keyState & 2) != 0) {
                                            moveDX = -3;
                                            moveDY = -3;
                                            setMode(1);
                                        } else if ((keyState & 0x1080) != 0 && (keyState & 0x2004) == 0
                                                || (keyState & 0x400) != 0) {
                                            moveDX = 3;
                                            moveDY = 3;
                                            setMode(1);
                                        } else if ((keyState & 0x8020) == 0) {
                                            if ((keyState & 0x2004) != 0 || (keyState & 8) != 0) {
                                                moveDX = 3;
                                                moveDY = -3;
                                                setMode(1);
                                            } else if ((keyState & 0x4200) != 0 || (keyState & 0x100) != 0) {
                                                moveDX = -3;
                                                moveDY = 3;
                                                setMode(1);
                                            }
                                        }
                                    }
                                    break;
                                case 35:
                                    // A spin needs the lever, the reels and the payout all at
                                    // rest.
                                    if ((keyState & 0x8020) != 0 && !animating && !spinning && !roundActive) {
                                        spinSlots();
                                    }
                                    break;
                                case 47:
                                    // Up and down wrap around the five form rows.
                                    if ((keyState & 0x2004) != 0) {
                                        formCursor--;
                                        if (formCursor < 0) {
                                            formCursor = 4;
                                        }
                                    } else if ((keyState & 0x4200) != 0) {
                                        formCursor++;
                                        if (formCursor >= 5) {
                                            formCursor = 0;
                                        }
                                    } else if ((pressed & 0x8020) != 0) {
                                        confirmSelection();
                                    }
                                    break;
                                case 48:
                                    // A digit key goes to the editor as its digit index. Because
                                    // pressed must equal the mask exactly, two digits pressed in
                                    // the same frame are ignored.
                                    for (int k = 0; k < digitKeyMasks.length; k++) {
                                        if (digitKeyMasks[k] == pressed) {
                                            nameInput.selectKey(k);
                                            break;
                                        }
                                    }
                                    // 0x8000 is code -5 and 0x200000 is code -8.
                                    if ((pressed & 0x8000) != 0) {
                                        changeState(47);
                                    } else if ((pressed & 0x200000) != 0) {
                                        nameInput.backspace();
                                    }
                                    break;
                                case 51:
                                    for (int k = 0; k < digitKeyMasks.length; k++) {
                                        if (digitKeyMasks[k] == pressed) {
                                            descriptionInput.selectKey(k);
                                            break;
                                        }
                                    }
                                    if ((pressed & 0x8000) != 0) {
                                        changeState(47);
                                    } else if ((pressed & 0x200000) != 0) {
                                        descriptionInput.backspace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // released keys
                    if (((prevKeyState ^ keyState) & prevKeyState) != 0) {
                        switch (screenId) {
                            // Releasing any key while walking stops the walk.
                            case 19:
                                if (gameMode == 1) {
                                    setMode(2);
                                }
                                break;
                            case 49:
                                // A release restarts the country list repeat at 300 ms.
                                repeatDelay = 300;
                                break;
                            default:
                                break;
                        }
                    }
                    prevKeyState = keyState;

                    // pet simulation
                    if (saveState >= 0 && screenId != 80 && screenId != 81 && screenId != 82 && screenId != 83
                            && screenId != 0 && screenId != 2 && screenId != 1 && screenId != 3) {
                        // The simulation runs only while a save exists and not on the loading or
                        // upload screens. The animation frame steps on every second tick, wrapping
                        // to the last frame and counting one more pass.
                        if (--tickCounter < 0) {
                            tickCounter = 1;
                            frameProgress--;
                            if (frameProgress < 0) {
                                frameProgress = frameCount - 2;
                                loopCounter++;
                            }
                        }
                        switch (gameMode) {
                            case 1: {
                                if (moveDX == 0 && moveDY == 0) {
                                    break;
                                }
                                // Walking: the pet moves first and steps back if the new tile is
                                // -1.
                                petX += moveDX;
                                petY += moveDY;
                                tileAt(petX, petY);
                                byte tile = mapTiles[currentMap][tileCol + tileRow * 17];
                                int itemCol = -1;
                                int itemRow = -1;
                                if (tile == -1) {
                                    petX -= moveDX;
                                    petY -= moveDY;
                                } else {
                                    lastTileCol = tileCol;
                                    lastTileRow = tileRow;
                                    // On a walkable tile, the diagonal neighbours are searched for
                                    // an item within about 14.7 px of the pet (squared distance at
                                    // most 215). Standing on an item tile picks that item up
                                    // directly.
                                    if (tile <= 0) {
                                        // look for an item on a neighbouring tile
                                        int startCol = tileCol;
                                        int startRow = tileRow - 1;
                                        if (tileRow % 2 == 0) {
                                            startCol--;
                                        }
                                        search:
                                        for (int col = startCol; col < startCol + 2; col++) {
                                            for (int row = startRow; row <= startRow + 2; row += 2) {
                                                int checkCol = col;
                                                // The pet's own tile is swapped for its horizontal
                                                // neighbour on the side of the row stagger.
                                                if (col == tileCol && row == tileRow) {
                                                    if (tileRow % 2 != 0) {
                                                        checkCol++;
                                                    } else {
                                                        checkCol--;
                                                    }
                                                }
                                                if (checkCol < 0 || checkCol >= 17 || row < 0 || row >= 41
                                                        || mapTiles[currentMap][checkCol + row * 17] <= 0) {
                                                    continue;
                                                }
                                                int centerX = col * 22 + 11;
                                                int centerY = row * 22 / 2;
                                                if (row % 2 == 0) {
                                                    centerX -= 11;
                                                }
                                                if ((petX - centerX) * (petX - centerX)
                                                        + (petY - centerY) * (petY - centerY) > 215) {
                                                    continue;
                                                }
                                                itemCol = checkCol;
                                                itemRow = row;
                                                break search;
                                            }
                                        }
                                    } else {
                                        itemCol = tileCol;
                                        itemRow = tileRow;
                                    }
                                }
                                if (itemCol >= 0) {
                                    playSound(2, 1);
                                    // The tile value is the item slot plus one; the tile is
                                    // cleared, and slot s uses placedItems[4(s - 1)]. Example: a
                                    // tile value of 3 reads entries 8 to 11.
                                    byte slot = mapTiles[currentMap][itemCol + itemRow * 17];
                                    mapTiles[currentMap][itemCol + itemRow * 17] = 0;
                                    int itemIndex = slot - 1 << 2;
                                    byte itemType = placedItems[itemIndex];
                                    setMode(11);
                                    lastItemType = itemType;
                                    // Types below 56 go to stock, capped at 99; types 56 to 59
                                    // give 1, 2, 5 or 10 credits.
                                    if (lastItemType < 56) {
                                        if (++itemInventory[itemType] > 99) {
                                            itemInventory[itemType] = 99;
                                        }
                                    } else {
                                        switch (lastItemType) {
                                            case 56:
                                                profileStats[2] += 1;
                                                break;
                                            case 57:
                                                profileStats[2] += 2;
                                                break;
                                            case 58:
                                                profileStats[2] += 5;
                                                break;
                                            case 59:
                                                profileStats[2] += 10;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    showItemIcon = true;
                                    // Frees the slot so spawnEvent can reuse it.
                                    placedItems[itemIndex] = -1;
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 11:
                            case 13:
                                // One-shot animations end after one full pass. setAnimation starts
                                // at the last frame with tickCounter 1, and that state comes back
                                // only when the frame wraps.
                                if (frameProgress == frameCount - 2 && tickCounter == 1) {
                                    setMode(returnMode);
                                }
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                // Care and feeding animations go on to mode 11 after one pass.
                                // Leaving the care mode applies its stat effect in setMode.
                                if (frameProgress == frameCount - 2 && tickCounter == 1) {
                                    setMode(11);
                                }
                                break;
                            case 19:
                            case 20:
                                // These two modes need two passes before they end.
                                if (frameProgress == frameCount - 2 && tickCounter == 1 && loopCounter > 1) {
                                    setMode(11);
                                }
                                break;
                            default:
                                break;
                        }
                        if (--blinkCounter < 0) {
                            blinkCounter = 3;
                            blinkPhase = !blinkPhase;
                        }
                        // Every 5 s: expire items, check for death by neglect, and run at most one
                        // of the hourly, mood, sickness or spawn checks.
                        if (now > nextUpdateTime) {
                            nextUpdateTime = now + 5000L;
                            expireEvents();
                            if (gameMode != 14) {
                                if (neglected && now - neglectStart > 432000000L) {
                                    setMode(14);
                                }
                                currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                if (currentHour == 0) {
                                    currentHour = 24;
                                }
                                if (currentHour != lastHour) {
                                    boolean hourHandled = false;
                                    // Once per hour change, a healthy pet that is not asleep and
                                    // is past nextSickTime falls sick with a 40% chance. A
                                    // sickness pushes the next roll 56 hours out, a miss pushes it
                                    // 3 hours.
                                    if (!sick && now > nextSickTime && gameMode != 3) {
                                        if (randomInt(100) < 40) {
                                            nextSickTime = now + 201600000L;
                                            applyStatus(2);
                                        } else {
                                            nextSickTime += 10800000L;
                                        }
                                    }
                                    // At 7 the item deck is refilled and 8 items appear.
                                    if (currentHour == 7) {
                                        fillEvents(now);
                                        hourHandled = true;
                                    }
                                    // Every hour from 7 to 22 takes 10 from every stat (status 7)
                                    // unless the pet sleeps, and from 9 to 20 a sleeping pet wakes
                                    // instead. From 23 to 6 an idle pet decays once more and falls
                                    // asleep, and a sleeping pet is left alone.
                                    if (currentHour >= 7 && currentHour < 9) {
                                        if (gameMode != 3) {
                                            applyStatus(7);
                                        }
                                        hourHandled = true;
                                    } else if (currentHour >= 9 && currentHour < 21) {
                                        if (gameMode == 3) {
                                            setMode(2);
                                        } else {
                                            applyStatus(7);
                                        }
                                        hourHandled = true;
                                    } else if (currentHour >= 21 && currentHour < 23) {
                                        if (gameMode != 3) {
                                            applyStatus(7);
                                        }
                                        hourHandled = true;
                                    } else {
                                        switch (gameMode) {
                                            case 2:
                                                applyStatus(7);
                                                setMode(3);
                                                hourHandled = true;
                                                break;
                                            case 3:
                                                hourHandled = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // In the night branch any other mode leaves the hour
                                    // unhandled, so it is tried again on the next 5 s check.
                                    if (hourHandled) {
                                        lastHour = currentHour;
                                    }
                                } else if (now > nextStatusCheck && screenId != 19) {
                                    // Mood checks run for an idle pet at most once a minute, and
                                    // not on the walk screen. All stats at 50 or more, during the
                                    // day and without sickness, plays mode 13; otherwise mode 5
                                    // plays three times, then mode 6.
                                    if (gameMode == 2) {
                                        boolean allHigh = true;
                                        for (int stat = 4; stat >= 0; stat--) {
                                            if (petStats[stat] < 50) {
                                                allHigh = false;
                                                break;
                                            }
                                        }
                                        if (allHigh && currentHour >= 9 && currentHour < 21 && !sick) {
                                            setMode(13);
                                            noFoodCount = 0;
                                        } else if (noFoodCount < 3) {
                                            setMode(5);
                                            noFoodCount++;
                                        } else {
                                            setMode(6);
                                        }
                                        nextStatusCheck = now + 60000L;
                                        nextMessageCheck = now + 30000L;
                                    }
                                } else if (now > nextMessageCheck) {
                                    if (sick && gameMode == 2) {
                                        setMode(4);
                                    }
                                    nextMessageCheck = now + 60000L;
                                } else if (currentHour >= 8 && currentHour < 18 && now > nextItemTime) {
                                    // Between 8 and 17 an item appears whenever nextItemTime
                                    // passes, and spawnEvent moves that time 15 minutes on.
                                    spawnEvent(now);
                                }
                            }
                        }
                    }

                    switch (screenId) {
                        case 2:
                            // Screen 2 loads the loading screen's own images, then starts the
                            // stages.
                            try {
                                imgLoadingLogo = Image.createImage("/l.png");
                                imgLoadingBar = Image.createImage("/v.png");
                                imgLoadingBase = Image.createImage("/b.png");
                                imgLoadingText = Image.createImage("/p.png");
                            } catch (Exception e) {
                            }
                            changeState(3);
                            break;
                        case 3:
                            loadStage(loadingStep);
                            if (++loadingStep == 5) {
                                // After stage 4, a first run asks for the language; otherwise the
                                // splash follows.
                                if (saveState < 0) {
                                    changeState(95);
                                } else {
                                    changeState(15);
                                }
                            }
                            break;
                        case 7:
                        case 11:
                        case 14:
                        case 27:
                        case 28:
                            // The wheel turn advances one frame per frame (turnTimer is reset to
                            // 0), and the turn ends when the frame leaves 0 to 4. For the +1
                            // direction the cursor moves back only here, at the end, while
                            // handleWheel moves it forward at the start of a -1 turn.
                            if (turning && --turnTimer < 0) {
                                turnFrame += turnDirection;
                                turnTimer = 0;
                                if (turnFrame < 0 || turnFrame > 4) {
                                    turning = false;
                                    if (turnDirection == 1) {
                                        menuCursor--;
                                        if (menuCursor < 0) {
                                            // Wrap-around index: the last entry, or 2 for wheels
                                            // with fewer than three entries. Example: the play
                                            // menu has two entries, so -1 becomes 2, the empty
                                            // slot that the check below turns past.
                                            menuCursor = menuLength > 6 ? menuLength - 1
                                                    : menuLength >= 3 ? menuLength - 1 : 2;
                                        }
                                    }
                                    // the play menu skips its empty third slot
                                    if (screenId == 11 && menuCursor == 2) {
                                        // Landing on slot 2 of the play menu starts another turn
                                        // in the same direction, one step further.
                                        if (turnDirection == -1) {
                                            turning = true;
                                            turnFrame = 4;
                                            turnTimer = 0;
                                            menuCursor++;
                                            if (menuLength > 6) {
                                                if (menuCursor > menuLength - 1) {
                                                    menuCursor = 0;
                                                }
                                            } else if (menuCursor > menuLength - 1 && menuCursor >= 3) {
                                                menuCursor = 0;
                                            }
                                        } else if (turnDirection == 1) {
                                            turning = true;
                                            turnDirection = 1;
                                            turnFrame = 0;
                                            turnTimer = 0;
                                        }
                                    }
                                }
                            }
                            if (screenId == 7) {
                                savedMenuCursor = menuCursor;
                            }
                            updateCamera();
                            break;
                        case 13:
                            // Screen 13 creates the new pet after the form: fresh timers, idle
                            // mode, new stats, the items due since 7 o'clock, then map 0 with the
                            // pet at its start, then the pet screen through the save.
                            resetTimers();
                            setMode(2);
                            resetPet();
                            nextItemTime = 0L;
                            catchUpClock(lastHour);
                            // -1 makes loadLevel place the pet at the start of map 0.
                            currentMap = -1;
                            loadLevel(0);
                            returnToGame();
                            break;
                        case 15:
                            // The splash asks for redraws during its last 3333 ms, so the text
                            // that paint adds in the last 5000 ms reaches the screen.
                            if (splashEndTime - now < 3333L) {
                                repaintNeeded = true;
                            }
                            if (now > splashEndTime) {
                                changeState(4);
                            }
                            break;
                        case 16:
                            // Continue: the mood check is due at once, and loadLevel places the
                            // pet at the start of its map because screenId is 16.
                            nextStatusCheck = now;
                            loadLevel(currentMap);
                            returnToGame();
                            break;
                        case 19:
                            updateCamera();
                            break;
                        case 35:
                            // Lever: one step per tick down to step 2, where the reels start
                            // spinning and the direction flips; the way back takes two ticks per
                            // step, and the lever stops at 0.
                            if (animating && --animCounter <= 0) {
                                animCounter = 1;
                                animStep += animDelta;
                                if (animStep >= 2) {
                                    spinning = true;
                                    for (int reel = 2; reel >= 0; reel--) {
                                        slotSeq[reel][1] = slotSeq[reel][0];
                                        slotSeq[reel][0] = (short) (219 + randomInt(3));
                                    }
                                    reelTimer = 3;
                                    animDelta = -animDelta;
                                }
                                if (animDelta < 0) {
                                    animCounter++;
                                    if (animStep <= 0) {
                                        animating = false;
                                    }
                                }
                            }
                            // Every 3 ticks, each reel with a counter left shifts one symbol: reel
                            // 0 shifts 5 times, reel 1 7 times and reel 2 9 times.
                            if (spinning && --reelTimer <= 0) {
                                reelTimer = 3;
                                boolean stopped = true;
                                for (int reel = 0; reel < 3; reel++) {
                                    if (reelStops[reel] >= 0) {
                                        reelStops[reel]--;
                                    }
                                    if (reelStops[reel] >= 0) {
                                        stopped = false;
                                        slotSeq[reel][1] = slotSeq[reel][0];
                                        slotSeq[reel][0] = (short) (219 + randomInt(3));
                                        // At a reel's last shift the result is biased: reel 1 may
                                        // copy reel 0, and reel 2 may copy reel 1 only if the
                                        // first two already match.
                                        if (reelStops[reel] == 0) {
                                            if (reel == 1) {
                                                if (randomInt(100) < secondReelChance) {
                                                    slotSeq[1][0] = slotSeq[0][0];
                                                    secondReelChance -= 49;
                                                } else {
                                                    // A failed roll redraws until the symbol differs, so
                                                    // a miss never matches by chance.
                                                    while (slotSeq[1][0] == slotSeq[0][0]) {
                                                        slotSeq[1][0] = (short) (219 + randomInt(3));
                                                    }
                                                    secondReelChance += 27;
                                                }
                                            } else if (reel == 2 && slotSeq[1][0] == slotSeq[0][0]) {
                                                if (randomInt(100) < thirdReelChance) {
                                                    slotSeq[2][0] = slotSeq[1][0];
                                                    thirdReelChance -= 61;
                                                } else {
                                                    while (slotSeq[2][0] == slotSeq[1][0]) {
                                                        slotSeq[2][0] = (short) (219 + randomInt(3));
                                                    }
                                                    thirdReelChance += 21;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (stopped) {
                                    spinning = false;
                                    // A win is decided by the first two reels. Example: three 220
                                    // symbols pay 5 * 2 = 10 coins.
                                    if (slotSeq[0][0] == slotSeq[1][0]) {
                                        vibrate();
                                        roundScore = 1;
                                        if (slotSeq[1][0] == slotSeq[2][0]) {
                                            roundScore = 5;
                                        }
                                        roundScore *= slotSeq[0][0] - 219 + 1;
                                        // Coins 1 to 9 are parked at step 50, outside the falling
                                        // range 0 to 9, and coin 0 starts falling; roundRemaining
                                        // more coins will follow.
                                        for (int coin = 9; coin > 0; coin--) {
                                            coinDrops[coin << 1] = 50;
                                            coinDrops[(coin << 1) + 1] = (byte) randomInt(80);
                                        }
                                        coinDrops[0] = 0;
                                        roundRemaining = roundScore - 1;
                                        roundActive = true;
                                    }
                                    // Without a win the soft keys come back now; after a win they
                                    // come back when the last coin lands.
                                    if (roundScore <= 0) {
                                        setSlot(3);
                                        setSlot(8);
                                    }
                                }
                            }
                            if (roundActive) {
                                for (int coin = 9; coin >= 0; coin--) {
                                    // Each falling coin moves one step per tick and is credited at
                                    // step 10. At step 4 the next coin slot (wrapping after 9)
                                    // starts a new coin, so coins fall one after another until
                                    // roundRemaining is used up.
                                    if (coinDrops[coin << 1] < 10 && coinDrops[coin << 1] >= 0) {
                                        byte step = ++coinDrops[coin << 1];
                                        if (step >= 10) {
                                            profileStats[2]++;
                                            coinDrops[coin << 1] = -1;
                                            if (--roundScore <= 0) {
                                                roundActive = false;
                                                setSlot(3);
                                                setSlot(8);
                                            }
                                        } else if (step == 4 && roundRemaining > 0) {
                                            int next;
                                            if ((next = coin + 1) >= 10) {
                                                next = 0;
                                            }
                                            coinDrops[next << 1] = 0;
                                            coinDrops[(next << 1) + 1] = (byte) randomInt(80);
                                            roundRemaining--;
                                        }
                                    }
                                }
                            }
                            break;
                        case 36:
                            harvestTick();
                            break;
                        case 48:
                            nameInput.updateTime(now);
                            break;
                        case 51:
                            descriptionInput.updateTime(now);
                            break;
                        case 80: {
                            // Upload screen: sends the profile as query parameters in one blocking
                            // request, then moves on through the save screen to 82 on success or
                            // 81 on failure.
                            HttpConnection connection = null;
                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            int resultScreen = 82;
                            long previousId = -1L;
                            StringBuffer url = new StringBuffer("http://www.game.example/highscore/_send.php");
                            try {
                                try {
                                    url.append("?cid=YOUR_CLIENT_ID");
                                    url.append("&regName=");
                                    url.append(urlEncode(petName));
                                    updateAge();
                                    url.append("&regPetAge=");
                                    url.append(petAge);
                                    url.append("&regCredits=");
                                    url.append(profileStats[2]);
                                    url.append("&regPetSort=");
                                    url.append(urlEncode(petSort));
                                    url.append("&regGender=");
                                    url.append(profileStats[0]);
                                    url.append("&regCountry=");
                                    url.append(profileStats[1]);
                                    url.append("&regText=");
                                    url.append(urlEncode(description));
                                    // Happiness is the mean of the five stats, rounded down.
                                    int total = 0;
                                    for (int stat = 4; stat >= 0; stat--) {
                                        total += petStats[stat];
                                    }
                                    int happiness = total / 5;
                                    url.append("&regHappiness=");
                                    url.append(happiness);
                                    // A negative stored id, such as the -1 set for a new pet, is
                                    // left out of the request. A non-numeric id throws and fails
                                    // the upload.
                                    if ((previousId = Long.parseLong(userId.toString())) >= 0L) {
                                        url.append("&regUserID=");
                                        url.append(userId.toString());
                                    }
                                    // Opening the connection and the reads below block this
                                    // thread, so no frames run until they finish.
                                    connection = (HttpConnection) Connector.open(url.toString());
                                    connection.setRequestMethod(HttpConnection.POST);
                                    connection.setRequestProperty("Content-Type", "image/jpeg");
                                    outputStream = connection.openOutputStream();
                                    outputStream.flush();
                                    inputStream = connection.openInputStream();
                                    connection.getType();
                                    // reply is "userId,message"
                                    boolean readingId = true;
                                    userId.delete(0, userId.length());
                                    serverMessage.delete(0, serverMessage.length());
                                    int read;
                                    while ((read = inputStream.read()) != -1) {
                                        // A '-' anywhere in the reply fails the upload.
                                        if (read == '-') {
                                            throw new Exception("e1");
                                        }
                                        // CR and LF are dropped; text before the first comma is
                                        // the id, and everything after it is the message.
                                        if (read != 10 && read != 13) {
                                            if (read == ',') {
                                                readingId = false;
                                            } else if (readingId) {
                                                userId.append((char) read);
                                            } else {
                                                serverMessage.append((char) read);
                                            }
                                        }
                                    }
                                    // Both parts of the reply must be present.
                                    if (userId.length() <= 0 || serverMessage.length() <= 0) {
                                        throw new Exception("e2 ");
                                    }
                                } catch (Exception e) {
                                    // On failure the id from before the request is put back, since
                                    // the buffer may already have been cleared.
                                    setUserId(previousId);
                                    resultScreen = 81;
                                } finally {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                    if (connection != null) {
                                        connection.close();
                                    }
                                }
                            } catch (Exception e) {
                                resultScreen = 81;
                            }
                            // Results go through screen 90, so a newly received id is saved.
                            nextScreen = resultScreen;
                            changeState(90);
                            break;
                        }
                        case 90:
                            // Saving waits one frame for paint to show the message.
                            if (saveMessageShown) {
                                saveGame();
                                changeState(nextScreen);
                            }
                            break;
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    // percent-encodes reserved ASCII characters of a query parameter value
    private static String urlEncode(String value) {
        // Letters, digits, '-', '_' and '.' stay as they are; every other char below 0x80 becomes
        // '%' and two hex digits. Example: a space becomes %20 and ',' becomes %2C. A null value
        // is encoded as the text "null".
        String text = String.valueOf(value);
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.') {
                encoded.append(c);
            } else {
                encoded.append('%');
                encoded.append("0123456789ABCDEF".charAt((c >> 4) & 0xF));
                encoded.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return encoded.toString();
    }

    /**
     * Switches to a map. Placement happens only for a new map or on the continue screen; it puts
     * the pet on the map's start tile and snaps the camera there. Item markers are always rebuilt
     * from placedItems, because spawnEvent marks tiles only on the map that is shown.
     */
    private void loadLevel(int map) {
        if (map != currentMap || screenId == 16) {
            mapWidth = 176;
            mapHeight = 440;
            currentMap = map;
            petX = startLoc[currentMap << 1];
            petY = startLoc[(currentMap << 1) + 1];
            tileAt(petX, petY);
            lastTileCol = tileCol;
            lastTileRow = tileRow;
            updateCamera();
            scrollX = scrollTargetX;
            scrollY = scrollTargetY;
        }
        // Clears every item marker but keeps the -1 and -2 tiles.
        for (int i = 696; i >= 0; i--) {
            if (mapTiles[currentMap][i] > 0) {
                mapTiles[currentMap][i] = 0;
            }
        }
        // Marks each live item on this map with its slot plus one.
        for (int i = 39; i >= 0; i--) {
            int offset = i << 2;
            if (placedItems[offset] >= 0 && placedItems[offset + 1] == currentMap) {
                mapTiles[currentMap][placedItems[offset + 2] + placedItems[offset + 3] * 17] = (byte) (i + 1);
            }
        }
    }

    /**
     * Returns 0 for bounds of 0 or less, so an empty deck or group still gives index 0.
     */
    private static int randomInt(int bound) {
        if (bound > 0) {
            return random.nextInt(bound);
        }
        return 0;
    }

    /**
     * Changes the pet mode. The mode being left first applies its deferred effect: leaving a care
     * mode applies that item's foodEffects entry, so feeding takes effect when its animation ends.
     * The new mode's animation then starts; mode 14 keeps the old animation and stamps the death
     * time.
     */
    private void setMode(int mode) {
        // finish the effect of the current mode
        switch (gameMode) {
            case 1:
                returnMode = 2;
                moveDX = -3;
                moveDY = 3;
                break;
            case 3:
                // Leaving sleep puts the normal icon back on the wheel.
                menuItems[3] = 30;
                break;
            case 7:
                applyCareItem(4);
                break;
            case 8:
                applyCareItem(3);
                break;
            case 9:
            case 19:
            case 20:
                applyCareItem(2);
                break;
            case 10:
            case 17:
                applyCareItem(0);
                break;
            case 11:
                applyStatus(9);
                showItemIcon = false;
                break;
            case 15:
                applyCareItem(1);
                break;
            case 16:
            case 18:
                applyCareItem(5);
                break;
            default:
                break;
        }
        switch (mode) {
            case 1:
                // Walking picks one of four animations from the signs of moveDX and moveDY.
                if (moveDX > 0) {
                    setAnimation(moveDY > 0 ? 16 : 18);
                } else {
                    setAnimation(moveDY > 0 ? 15 : 17);
                }
                returnMode = mode;
                break;
            case 2:
                setAnimation(7);
                returnMode = mode;
                break;
            case 3:
                setAnimation(12);
                // The sleep icon is swapped here only while the wheel is shown; setupState sets it
                // when the wheel is entered.
                if (screenId == 7) {
                    menuItems[3] = 31;
                }
                returnMode = mode;
                break;
            case 4:
                setAnimation(13);
                break;
            case 5:
                setAnimation(4);
                break;
            case 6:
                setAnimation(0);
                break;
            case 7:
                setAnimation(14);
                break;
            case 8:
                setAnimation(10);
                break;
            case 9:
                setAnimation(3);
                break;
            case 10:
            case 15:
                setAnimation(5);
                break;
            case 11:
                setAnimation(6);
                break;
            case 13:
                setAnimation(9);
                break;
            case 14:
                deathTime = now;
                break;
            case 16:
                setAnimation(11);
                break;
            case 17:
                setAnimation(19);
                break;
            case 18:
                setAnimation(8);
                break;
            case 19:
                setAnimation(1);
                break;
            case 20:
                setAnimation(2);
                break;
            default:
                break;
        }
        gameMode = mode;
    }

    /**
     * Restarts the clocks from now: the next item in 15 minutes and a mood check at once.
     */
    private void resetTimers() {
        Calendar calendar = Calendar.getInstance();
        lastHour = calendar.get(Calendar.HOUR_OF_DAY);
        nextItemTime = now + 900000L;
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        nextStatusCheck = now;
    }

    // converts a pixel position to a tile of the staggered map
    private void tileAt(int x, int y) {
        // Maps a pixel to a tile of the staggered grid. Each 22 px cell holds the diamond of tile
        // row 2r + 1; the corners outside the diamond belong to rows 2r or 2r + 2, one column
        // further right when the point is right of centre. Example: (50, 100) is cell 2, 4 with
        // offsets -4, 2, inside the diamond, so column 2, row 9; (44, 88) has offsets -10, -10,
        // outside and above, so column 2, row 8.
        int col = x / 22;
        int row = y / 22;
        int dx = x % 22;
        int dy = y % 22;
        dx -= 10;
        dy -= 10;
        // Points exactly on the upper edge of the diamond are pushed outside it.
        if (Math.abs(dx) + Math.abs(dy) == 11 && dy <= 0) {
            dy--;
        }
        int tileRowValue;
        if (Math.abs(dx) + Math.abs(dy) <= 11) {
            tileRowValue = (row << 1) + 1;
        } else {
            tileRowValue = (row << 1) + 1 + sign(dy);
            if (dx > 0) {
                col++;
            }
        }
        tileCol = col;
        tileRow = tileRowValue;
    }

    /**
     * Adds entry index of a five-value table to the stats and keeps each stat within 0 to 99 (100
     * or more becomes 99). An all-zero result sets neglected, and stamps neglectStart only if the
     * pet was not already neglected, so the five-day limit counts from the first such result; any
     * stat above 0 clears the flag.
     */
    private void applyStats(byte[] effects, int index) {
        int base = index * 5;
        boolean allZero = true;
        for (int stat = 4; stat >= 0; stat--) {
            int value;
            if ((value = petStats[stat] + effects[base + stat]) <= 0) {
                value = 0;
            } else {
                allZero = false;
            }
            if (value >= 100) {
                value = 99;
            }
            petStats[stat] = (byte) value;
        }
        if (allZero && !neglected) {
            neglectStart = now;
        }
        neglected = allZero;
    }

    /**
     * Applies foodEffects entry index. Entry 5 also cures sickness and sets the next possible
     * sickness 56 hours out.
     */
    private void applyCareItem(int index) {
        switch (index) {
            case 5:
                sick = false;
                nextSickTime = now + 201600000L;
                break;
            default:
                break;
        }
        applyStats(foodEffects, index);
    }

    /**
     * Applies statusEffects entry index. Status 1 also costs a credit when there is one, and
     * status 2 makes the pet sick.
     */
    private void applyStatus(int index) {
        switch (index) {
            case 1:
                if (profileStats[2] > 0) {
                    profileStats[2]--;
                }
                break;
            case 2:
                sick = true;
                break;
            default:
                break;
        }
        applyStats(statusEffects, index);
    }

    /**
     * Background with the two corner images and the centred title.
     */
    private void drawTopBar(Graphics g) {
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[207], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[208], 176 - images[208].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[209], 88, 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints in three parts: screens that change only on events are drawn when repaintNeeded is
     * set, animated screens are drawn on every call, and the soft key icons come last. A paint
     * without the flag redraws the event-only screens with nothing but the soft keys.
     */
    public final void paint(Graphics g) {
        // screens that only redraw on demand
        if (repaintNeeded) {
            switch (screenId) {
                case 4:
                    drawTopBar(g);
                    drawMenuFull(g, currentMenu, menuX, menuY, true, false);
                    break;
                case 5:
                    drawTopBar(g);
                    drawTextPage(g, 89, 45, 1, 0);
                    break;
                case 8:
                    if (lastScreen == 4) {
                        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawMap(g);
                    }
                    drawMenu(g, currentMenu, menuX, menuY, false);
                    break;
                case 10:
                    drawMap(g);
                    drawMenu(g, currentMenu, menuX, menuY, false);
                    break;
                case 15:
                    g.drawImage(imgSplash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (splashEndTime - now < 5000L) {
                        drawText(g, 158, 5, 180, Graphics.LEFT, highlightPalette);
                    }
                    break;
                case 18: {
                    g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int titleWidth = images[107].getWidth();
                    int titleHeight = images[107].getHeight();
                    g.drawImage(images[107], (176 - titleWidth) / 2, 5, Graphics.TOP | Graphics.LEFT);
                    int panelWidth = images[104].getWidth();
                    int panelHeight = images[104].getHeight();
                    g.drawImage(images[104], (176 - panelWidth) / 2, titleHeight + 5 + 20 + panelHeight / 2,
                            Graphics.LEFT | Graphics.VCENTER);
                    // Frame 6 of animation 16 is drawn as the portrait. drawSprite leaves the clip
                    // changed, so it is reset right after.
                    drawAnimation(g, -73, titleHeight + 5 + 30 + panelHeight / 2 - 115, 16, 6);
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(images[97], 25, titleHeight + 5 + 13 + panelHeight + 20, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, petAge, 62, titleHeight + 5 + 13 + panelHeight + 25, Graphics.LEFT, false,
                            highlightPalette);
                    g.drawImage(images[96], 100, titleHeight + 5 + 13 + panelHeight + 20, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, profileStats[2], 130, titleHeight + 5 + 13 + panelHeight + 25, Graphics.LEFT, false,
                            highlightPalette);
                    for (int i = 4; i >= 0; i--) {
                        short statX = statIconPositions[i << 1];
                        short statY = statIconPositions[(i << 1) + 1];
                        g.drawImage(images[103], statX, statY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(images[statIconIds[i]], statX + 13,
                                statY + 7 + images[statIconIds[i]].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        int barWidth = images[105].getWidth();
                        int barHeight = images[105].getHeight();
                        // The fill width scales with the stat. Example: a stat of 50 on a 40 px
                        // bar shows 20 px.
                        int fill = barWidth * petStats[i] / 100;
                        g.drawImage(images[105], statX + 27, statY + 9, Graphics.TOP | Graphics.LEFT);
                        g.setClip(statX + 27, statY + 9, fill, barHeight);
                        g.drawImage(images[98], statX + 27, statY + 9, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 176, 208);
                    }
                    setFont(highlightPalette);
                    drawString(g, (176 - panelWidth) / 2 + 50, titleHeight + 20 + panelHeight / 2, petName, 0,
                            petName.length());
                    break;
                }
                case 23:
                    drawMap(g);
                    drawTextBox(g, 88, 104, 0);
                    break;
                case 49:
                case 50:
                    drawForm(g, -1, false, false);
                    g.setClip(0, 0, 176, 208);
                    drawMenu(g, currentMenu, menuX, menuY, false);
                    break;
                case 70:
                    drawTopBar(g);
                    drawTextBox(g, 88, 104, 0);
                    break;
                case 75:
                    drawForm(g, -1, false, false);
                    drawTextPage(g, 88, 69, 1, 0);
                    break;
                case 80:
                case 81:
                    drawTopBar(g);
                    drawTextBox(g, 88, 104, 0);
                    break;
                case 82: {
                    drawTopBar(g);
                    // Starts four 13 px lines above the vertical centre of the text box.
                    int y = (208 + textHeight) / 2 - 13 - 13 - 13 - 13;
                    drawTextBox(g, 87, 104, 0);
                    drawText(g, 192, 88, y, Graphics.HCENTER, 0);
                    setFont(highlightPalette);
                    y += 13;
                    // A call with null graphics only measures, which is used to centre the
                    // message.
                    drawString(g, (176 - drawString(null, 0, 0, serverMessage.toString(), 0, serverMessage.length())) / 2,
                            y, serverMessage.toString(), 0, serverMessage.length());
                    y += 13;
                    drawText(g, 193, 88, y, Graphics.HCENTER, 0);
                    setFont(highlightPalette);
                    y += 13;
                    drawString(g, (176 - drawString(null, 0, 0, userId.toString(), 0, userId.length())) / 2, y,
                            userId.toString(), 0, userId.length());
                    break;
                }
                case 83:
                    drawTopBar(g);
                    drawTextBox(g, 87, 104, 0);
                    break;
                default:
                    break;
            }
            repaintNeeded = false;
        }

        // screens that redraw every frame
        switch (screenId) {
            case 3: {
                g.setColor(11066099);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(imgLoadingText, 88, 20, Graphics.TOP | Graphics.HCENTER);
                int y = 20 + (imgLoadingText.getHeight() + 12);
                g.drawImage(imgLoadingLogo, 88, y, Graphics.TOP | Graphics.HCENTER);
                y += imgLoadingLogo.getHeight() + 8;
                g.drawImage(imgLoadingBar, 88, y, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawRect(50, 155, 76, 5);
                g.fillRect(50, 155, 76 * loadingStep / 4, 5);
                g.drawImage(imgLoadingBase, 88, 203, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 4: {
                // the selected icon of the main menu shakes
                ItemSelector menu = currentMenu;
                if (menu.options != null) {
                    int width = menu.width;
                    int y = menuY + 4;
                    // Walks the visible entries as drawMenuFull does, 22 px apart, to find the
                    // selected row. The background under its icon is restored, then the icon is
                    // drawn again up to 1 px off in each direction.
                    int index = menu.firstFree;
                    do {
                        if (menu.flags[index] == 0) {
                            if (index == menu.selected) {
                                int shakeX = randomInt(3) - 1;
                                int shakeY = randomInt(3) - 1;
                                Image image = null;
                                int imageWidth = 0;
                                if (menu.options != null) {
                                    image = images[menu.options[index]];
                                    imageWidth = image.getWidth();
                                }
                                int labelX = menuX + width / 2 + imageWidth / 2 + 2;
                                int labelWidth = stringWidth(menu.values[index]);
                                int imageHeight = image.getHeight();
                                int imageX = labelX - imageWidth - labelWidth / 2 - 5;
                                int imageY = y + (11 - imageHeight) / 2;
                                g.setClip(imageX - 1, imageY - 1, imageWidth + 2, imageHeight + 2);
                                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, 176, 208);
                                g.drawImage(image, imageX + shakeX, imageY + shakeY, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            y += 22;
                        }
                        index++;
                    } while (index < menu.size);
                }
                break;
            }
            case 7:
            case 11:
            case 14:
            case 27:
            case 28: {
                // The wheel's centre is at (88, 238), below the 208 px screen, so only slots with
                // y under 223 are drawn: the top slot (y 177) and the two side slots (y 208).
                // Items are walked backwards from menuCursor + 3 at slot 3, so slot 0 at the top
                // shows the selected entry.
                drawMap(g);
                if (gameMode != 14) {
                    int item = menuCursor + 3;
                    int slot = 3;
                    for (int n = 5; n >= 0; n--) {
                        int x;
                        int y;
                        if (turning) {
                            // During a turn each slot takes one of five in-between positions from
                            // wheelSteps.
                            x = 88 + wheelSteps[slot * 5 + turnFrame << 1];
                            y = 238 + wheelSteps[(slot * 5 + turnFrame << 1) + 1];
                        } else {
                            x = 88 + wheelSlots[slot << 1];
                            y = 238 + wheelSlots[(slot << 1) + 1];
                        }
                        if (y < 223) {
                            int index;
                            if (item < menuLength) {
                                index = item;
                            } else {
                                // Items past the end wrap. With 6 or more entries the length is
                                // subtracted; with 3 to 5 entries the index is taken modulo the
                                // length; with fewer than 3 it is taken modulo 3, giving -1
                                // (empty) for positions past the real entries.
                                index = menuLength < 6 ? (menuLength >= 3 ? item % menuLength : item % 3)
                                        : item - menuLength;
                                if (index >= menuLength) {
                                    index = -1;
                                }
                            }
                            // Empty slots of the play menu get no frame.
                            if (screenId != 11 || index >= 0) {
                                if (item == menuCursor && !turning) {
                                    g.drawImage(images[23], x, y + 2, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                g.drawImage(images[21], x, y + 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (index >= 0) {
                                g.drawImage(images[menuItems[index]], x, y + 2, Graphics.HCENTER | Graphics.VCENTER);
                                // The food screens show stock counts while the wheel is at rest.
                                if (!turning && (screenId == 27 || screenId == 28)) {
                                    drawNumber(g, menuValues[index], x, y, Graphics.HCENTER, false, highlightPalette);
                                }
                            }
                        }
                        if (--item < 0) {
                            item = menuLength > 6 ? menuLength - 1 : menuLength >= 3 ? menuLength - 1 : 2;
                        }
                        if (--slot < 0) {
                            slot = 5;
                        }
                    }
                    if (!turning) {
                        for (int i = 1; i >= 0; i--) {
                            int x = 88 + arrowOffsets[i << 1];
                            int y = 238 + arrowOffsets[(i << 1) + 1];
                            g.drawImage(images[arrowIcons[i]], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                break;
            }
            case 19:
                drawMap(g);
                break;
            case 35: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Right-aligned credit count with the coin image to its left.
                int coinsWidth = drawNumber(g, profileStats[2], 171, 10, Graphics.RIGHT, false, 0);
                g.drawImage(images[96], 168 - coinsWidth, 5, Graphics.TOP | Graphics.RIGHT);
                if (roundActive) {
                    highlightState = highlightState == 0 ? highlightPalette : 0;
                } else {
                    highlightState = 0;
                }
                g.drawImage(images[228], 42, 25, Graphics.TOP | Graphics.LEFT);
                drawText(g, 201, 67, 30, Graphics.LEFT, 0);
                drawNumber(g, roundScore, 99, 30, Graphics.LEFT, false, highlightState);
                g.drawImage(images[1], 27, 40, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[33 + animStep], 143, 40 + images[1].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                // Different images are drawn when the first two reels, or all three, match.
                if (!spinning && slotSeq[0][0] == slotSeq[1][0]) {
                    g.drawImage(images[222], 52, 120, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[224], 80, 120, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images[223], 52, 118, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[225], 80, 118, Graphics.TOP | Graphics.LEFT);
                }
                if (!spinning && slotSeq[0][0] == slotSeq[1][0] && slotSeq[1][0] == slotSeq[2][0]) {
                    g.drawImage(images[226], 104, 120, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images[227], 104, 118, Graphics.TOP | Graphics.LEFT);
                }
                if (roundActive) {
                    for (int i = 9; i >= 0; i--) {
                        int frame = 0;
                        byte step;
                        if ((step = coinDrops[i << 1]) >= 0) {
                            if (step > 7) {
                                frame = 2;
                            } else if (step > 4) {
                                frame = 1;
                            }
                            int coinX = 42 + coinDrops[(i << 1) + 1];
                            // Coins speed up as they fall: y grows by step squared over 2, from 0
                            // to 40 px over steps 0 to 9.
                            int coinY = 171 + step * step / 2;
                            Image coin = images[frame + 14];
                            g.drawImage(coin, coinX, coinY, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(images[229 + step % 7], coinX + coin.getWidth() / 2, coinY + 3,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
                // The reels show through a 69 by 30 window. A reel still moving is drawn 15 px
                // higher while reelTimer is above 1.
                g.setClip(56, 75, 69, 30);
                for (int reel = 2; reel >= 0; reel--) {
                    int reelY = 43;
                    if (spinning && reelStops[reel] >= 0 && reelTimer > 1) {
                        reelY -= 15;
                    }
                    for (int row = 1; row >= 0; row--) {
                        g.drawImage(images[slotSeq[reel][row]], 57 + reel * 23, reelY + 40 + row * 29 + randomInt(1),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 36: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // After a lost life the catcher is hidden on alternate 200 ms periods until
                // flashTimer runs out.
                if (flashTimer > 0 && now / 200L % 2L == 0L) {
                    flashTimer--;
                } else {
                    g.drawImage(images[6], catcherX, catcherY, Graphics.HCENTER | Graphics.VCENTER);
                }
                int offset = 0;
                for (int i = 0; i < dropCount; i++) {
                    if (drops[offset] >= 0) {
                        g.drawImage(images[dropItemIds[drops[offset]]], drops[offset + 1], drops[offset + 2],
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    offset += 4;
                }
                setFont(highlightPalette);
                int heartStep = images[99].getWidth() + 2;
                for (int i = 0; i < livesLeft; i++) {
                    g.drawImage(images[99], 5 + heartStep * i, 6, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                g.drawRect(29, 198, 118, 7);
                g.setColor(65280);
                // Remaining round time as a bar, 116 px wide at the start and shrinking with
                // roundTimer.
                g.fillRect(30, 199, 116 * roundTimer / roundTimerMax, 6);
                break;
            }
            case 47:
                drawForm(g, formCursor, false, false);
                break;
            case 48:
                drawForm(g, -1, true, false);
                break;
            case 51:
                drawForm(g, -1, false, true);
                break;
            case 60: {
                g.setClip(0, 0, 176, 208);
                g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (isGameOver()) {
                    setFont(0);
                    drawFrame(g, 18, 84, 140, 40);
                    drawText(g, 197, 88, 97, Graphics.HCENTER, 0);
                    break;
                }
                drawFrame(g, 8, 74, 160, 82);
                setFont(highlightPalette);
                drawText(g, 195, 88, 89, Graphics.HCENTER, 0);
                drawText(g, 196, 88, 109, Graphics.HCENTER, 0);
                g.setClip(0, 0, 176, 208);
                int total = foodCaught + coinsCaught;
                // Coins 22 px apart, followed by food items 30 px apart, with the whole row
                // centred on x 88.
                int halfWidth = ((coinsCaught - 1) * 22 + foodCaught * 30) / 2;
                int i = 0;
                int x = 0;
                for (; i < coinsCaught; i++) {
                    g.drawImage(images[dropItemIds[i]], 88 - halfWidth + x, 138, Graphics.HCENTER | Graphics.VCENTER);
                    x += 22;
                }
                int foodX = x - 22;
                for (; i < total; i++) {
                    foodX += 30;
                    g.drawImage(images[dropItemIds[i]], 88 - halfWidth + foodX, 138,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 90: {
                int width = stringWidth(202);
                drawFrame(g, (176 - width) / 2 - 10, 93, width + 10 + 10, 22);
                drawText(g, 202, 88, 99, Graphics.HCENTER, highlightPalette);
                // Tells run() that the message is visible.
                saveMessageShown = true;
                break;
            }
            case 95:
                // Straight from loading there is no background image yet, so a plain fill is used.
                if (prevScreen == 3) {
                    g.setColor(11066099);
                    g.fillRect(0, 0, 176, 208);
                } else if (lastScreen == 4) {
                    g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawMap(g);
                }
                drawMenu(g, currentMenu, menuX, menuY, false);
                break;
            default:
                break;
        }

        // soft key icons
        g.setClip(0, 0, 176, 208);
        for (int i = 1; i >= 0; i--) {
            int action;
            // The left key icon sits at x 15 and the right one at 161; an action without an icon
            // draws a small box instead.
            if ((action = pendingActions[i]) != 0) {
                int icon;
                switch (action) {
                    case 1:
                    case 3:
                        icon = 13;
                        break;
                    case 2:
                    case 7:
                        icon = 12;
                        break;
                    case 4:
                        icon = 10;
                        break;
                    case 6:
                        icon = 11;
                        break;
                    case 8:
                        icon = 8;
                        break;
                    case 9:
                        icon = 9;
                        break;
                    default:
                        g.drawRect(88 + 78 * ((i << 1) - 1), 198, 8, 8);
                        return;
                }
                if (icon >= 0) {
                    g.drawImage(images[icon], 88 + 73 * ((i << 1) - 1), 196, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Draws a map view: the background colour, the map's objects, then item markers row by row,
     * with the pet drawn after its own row so rows below overlap it, then the status panel and the
     * item bubble.
     */
    private void drawMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(backgroundColor[currentMap]);
        g.fillRect(0, 0, 176, 208);
        for (int i = mapObjects[currentMap].length / 3 - 1; i >= 0; i--) {
            short object = mapObjects[currentMap][i * 3];
            int x = mapObjects[currentMap][i * 3 + 1] - scrollX;
            int y = mapObjects[currentMap][i * 3 + 2] - scrollY;
            int width = objectSizes[object << 1];
            int height = objectSizes[(object << 1) + 1];
            // The products are negative only when the object overlaps the screen, that is x < 176
            // and x + width > 0, and the same for y.
            if ((176 - x) * (0 - (x + width)) < 0 && (208 - y) * (0 - (y + height)) < 0) {
                g.drawImage(images[object + 115], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The first tile row and column are one before the tile at the view corner, clamped at 0.
        tileAt(scrollX, scrollY);
        int firstCol = tileCol - 1;
        int firstRow = tileRow - 1;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        int col = firstCol;
        int row = firstRow;
        int baseX = col * 22 - scrollX;
        // Rows are 11 px apart and every even row is shifted 11 px left, matching tileAt.
        int y = row * 22 / 2 - 11 - scrollY;
        for (int r = viewRadiusY; r >= 0; r--) {
            int x = baseX;
            if (row % 2 == 0) {
                x -= 11;
            }
            int rowOffset = row * 17;
            for (int c = viewRadiusX; c >= 0; c--) {
                if (mapTiles[currentMap][col + rowOffset] > 0) {
                    int slot = mapTiles[currentMap][col + rowOffset] - 1;
                    long remaining = itemExpireTimes[slot] - now;
                    // items about to expire blink
                    if (remaining > 300000L || !blinkPhase) {
                        g.drawImage(images[215], x + 11 - 1, y + 11 + 8, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawImage(images[214], x + 11, y + 11, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // A row ends at column 17, and the drawing ends at row 41.
                if (++col >= 17) {
                    break;
                }
                x += 22;
            }
            if (row == lastTileRow) {
                if (gameMode == 14) {
                    g.drawImage(images[236], petX - 30 - scrollX, petY - 60 - scrollY, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawAnimation(g, petX - 100 - scrollX, petY - 115 - scrollY, currentAnimation, frameProgress);
                    g.setClip(0, 0, 176, 208);
                }
            }
            if (++row >= 41) {
                break;
            }
            col = firstCol;
            y += 11;
        }
        Image panel = images[24];
        int panelX = 176 - panel.getWidth();
        int barWidth = images[29].getWidth();
        int barHeight = images[29].getHeight();
        g.drawImage(panel, panelX, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0], panelX + 81, 24, Graphics.HCENTER | Graphics.VCENTER);
        int total = 0;
        for (int stat = 4; stat >= 0; stat--) {
            total += petStats[stat];
        }
        // The bar shows the average of the five stats as a share of its width.
        int fill = barWidth * total / 5 / 100;
        g.drawImage(images[29], panelX + 6, 9, Graphics.TOP | Graphics.LEFT);
        g.setClip(panelX + 6, 9, fill, barHeight);
        g.drawImage(images[22], panelX + 6, 9, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
        if (showItemIcon) {
            int iconY = petY - 60 - scrollY;
            Image bubble = images[7];
            // The bubble is kept on screen at the top.
            if (iconY < bubble.getHeight() / 2) {
                iconY = bubble.getHeight() / 2;
            }
            g.drawImage(bubble, petX - scrollX, iconY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[36 + lastItemType], petX - scrollX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * New pet: every stat 51, empty stock, no credits, born now with the first possible sickness
     * 56 hours later, and a fresh item deck with no items placed.
     */
    private void resetPet() {
        for (int i = 4; i >= 0; i--) {
            petStats[i] = 51;
        }
        for (int i = 59; i >= 0; i--) {
            itemInventory[i] = 0;
        }
        profileStats[2] = 0;
        birthTime = System.currentTimeMillis();
        nextSickTime = birthTime + 201600000L;
        sick = false;
        neglected = false;
        resetEventDeck();
    }

    /**
     * Whole days since birth, measured up to the death time for a dead pet.
     */
    private void updateAge() {
        long time = now;
        if (gameMode == 14) {
            time = deathTime;
        }
        petAge = (int) ((time - birthTime) / 1000L / 60L / 60L / 24L);
    }

    private static byte sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Handles keys on wheel screens while no turn is running. KEY_NUM6 or -4 starts a -1 turn and
     * moves the cursor forward at once. KEY_NUM4 or -3 starts a +1 turn whose cursor change
     * happens when it ends in run(). Select acts on the entry at the cursor, depending on the
     * screen.
     */
    private void handleWheel(int keys) {
        if (!turning) {
            if ((keys & 0x1080) != 0) {
                turning = true;
                turnDirection = -1;
                turnFrame = 4;
                turnTimer = 0;
                menuCursor++;
                // Wraps past the last entry when there are more than 6 entries; otherwise only
                // once the cursor is past the last entry and at least 3, so a two-entry wheel can
                // reach index 2, the empty slot.
                if (menuLength > 6 ? menuCursor > menuLength - 1 : menuCursor > menuLength - 1 && menuCursor >= 3) {
                    menuCursor = 0;
                }
                if (screenId == 7) {
                    savedMenuCursor = menuCursor;
                }
            } else if ((keys & 0x810) != 0) {
                turning = true;
                turnDirection = 1;
                turnFrame = 0;
                turnTimer = 0;
            } else if ((keys & 0x8020) != 0) {
                switch (screenId) {
                    case 7:
                        if (gameMode != 14) {
                            switch (menuCursor) {
                                case 0:
                                    changeState(18);
                                    break;
                                case 1:
                                    selectedCategory = 0;
                                    changeState(27);
                                    break;
                                case 2:
                                    changeState(11);
                                    break;
                                case 3:
                                    // Waking a sleeping pet: at hours 7 and 8 it is happy (mode
                                    // 11, and status 5 adds 10 to stat 1); otherwise it complains,
                                    // and status 10 takes 5 from stats 1 and 2. An idle pet sent
                                    // to bed refuses from 7 to 20 and vibrates; at night it
                                    // sleeps, and status 4 adds 5 to stats 1 and 2.
                                    if (gameMode == 3) {
                                        setMode(2);
                                        if (lastHour >= 7 && lastHour < 9) {
                                            setMode(11);
                                            applyStatus(5);
                                        } else {
                                            setMode(5);
                                            applyStatus(10);
                                        }
                                    } else if (gameMode == 2) {
                                        if (lastHour >= 7 && lastHour < 21) {
                                            setMode(5);
                                            vibrate();
                                        } else {
                                            setMode(3);
                                            applyStatus(4);
                                        }
                                    }
                                    break;
                                case 4:
                                    changeState(14);
                                    break;
                                case 5:
                                    changeState(19);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 11:
                        if (menuCursor == 0) {
                            changeState(36);
                        } else if (menuCursor == 1) {
                            changeState(35);
                        }
                        break;
                    case 14:
                        if (menuCursor < 4) {
                            // Wheel entries 0 to 3 are the four maps. The pet wheel then reopens
                            // on entry 5, the one that opens screen 19.
                            loadLevel(menuCursor);
                            savedMenuCursor = 5;
                            returnToGame();
                        }
                        break;
                    case 27:
                        // Only categories with stock open.
                        if (menuValues[menuCursor] > 0) {
                            selectedCategory = menuCursor;
                            menuCursor = 0;
                            changeState(28);
                        }
                        break;
                    case 28:
                        // Feeding needs an idle pet and stock. menuItems hold item images (36 +
                        // type), so the stock index is the image minus 36.
                        if (menuValues[menuCursor] > 0 && gameMode == 2) {
                            noFoodCount = 0;
                            int foodItem = menuItems[menuCursor];
                            itemInventory[foodItem - 36]--;
                            int mode;
                            // The category's care mode is refined by item: in the category of mode
                            // 16, images below 90 use mode 18; in the category of mode 9, images
                            // below 67 use 19 and images from 72 on use 20.
                            if ((mode = careModes[selectedCategory]) == 16) {
                                if (foodItem < 90) {
                                    mode = 18;
                                }
                            } else if (mode == 9) {
                                if (foodItem < 67) {
                                    mode = 19;
                                } else if (foodItem >= 72) {
                                    mode = 20;
                                }
                            }
                            setMode(mode);
                            // setupState rebuilds the list without the used item. An empty list
                            // returns to the categories, and a cursor past the end moves to the
                            // last entry or, on wheels shorter than three, turns back.
                            setupState();
                            if (menuLength <= 0) {
                                changeState(27);
                                break;
                            }
                            if (menuCursor > menuLength - 1) {
                                if (menuLength >= 3) {
                                    menuCursor = menuLength - 1;
                                } else {
                                    turning = true;
                                    turnDirection = 1;
                                    turnFrame = 0;
                                    turnTimer = 0;
                                }
                            }
                            changeState(28);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles list-menu keys. Up and down move the cursor. Select first runs the screen's own
     * action (country, gender, language), then the entry's string id, read before anything
     * changed, picks the general action.
     */
    private void handleAction(int keys) {
        if (currentMenu != null) {
            short value = currentMenu.values[currentMenu.selected];
            if ((keys & 0x2004) != 0) {
                currentMenu.moveCursor(true);
                repaintNeeded = true;
                return;
            }
            if ((keys & 0x4200) != 0) {
                currentMenu.moveCursor(false);
                repaintNeeded = true;
                return;
            }
            if ((keys & 0x8020) != 0) {
                switch (screenId) {
                    case 49:
                        profileStats[1] = countryMenu.selected;
                        changeState(prevScreen);
                        break;
                    case 50:
                        profileStats[0] = genderMenu.selected;
                        changeState(prevScreen);
                        break;
                    case 95:
                        // A new language takes effect at once through languageOffset.
                        if (language != currentMenu.selected) {
                            language = currentMenu.selected;
                            languageOffset = languageOffsets[language];
                        }
                        if (prevScreen == 3) {
                            changeState(15);
                            break;
                        }
                        changeState(8);
                        break;
                    default:
                        break;
                }
                switch (value) {
                    case 159:
                        stopSound();
                        // Starting a new pet: the form opens on the name row, and the old profile
                        // is kept for a cancel before it is cleared. With an existing save, screen
                        // 70 comes first.
                        formCursor = 0;
                        savedCountry = profileStats[1];
                        savedGender = profileStats[0];
                        savedDescription = description;
                        savedPetName = petName;
                        if (saveState >= 0) {
                            changeState(70);
                        } else {
                            changeState(47);
                        }
                        clearNames();
                        return;
                    case 160:
                        stopSound();
                        changeState(16);
                        return;
                    case 161:
                        stopSound();
                        changeState(80);
                        return;
                    case 162:
                    case 169:
                        changeState(8);
                        return;
                    case 163:
                        try {
                            GM.instance.platformRequest("http://www.game.example/wap/index.html");
                        } catch (Exception e) {
                        }
                        return;
                    case 164:
                        changeState(5);
                        return;
                    case 165:
                        changeState(1);
                        return;
                    case 168:
                        returnToGame();
                        return;
                    case 170:
                        changeState(23);
                        return;
                    case 171:
                        changeState(95);
                        return;
                    case 172:
                    case 173:
                        soundEnabled = !soundEnabled;
                        stopSound();
                        refreshSettings(soundEnabled);
                        return;
                    case 174:
                    case 175:
                        musicEnabled = !musicEnabled;
                        stopSound();
                        startMusic(0);
                        refreshSettings(musicEnabled);
                        return;
                    case 176:
                    case 177:
                        vibrationEnabled = !vibrationEnabled;
                        vibrate();
                        refreshSettings(vibrationEnabled);
                        return;
                    case 178:
                    case 179:
                    case 180:
                    case 181:
                    case 182:
                        // cycle through the five volume entries
                        settingsMenu.setHidden(178 + volume, true);
                        // The selection follows the visible volume entry: volume 4 wraps to 0 and
                        // the cursor moves back five entries.
                        volume++;
                        settingsMenu.selected++;
                        if (volume >= 5) {
                            volume = 0;
                            settingsMenu.selected -= 5;
                        }
                        settingsMenu.setHidden(178 + volume, false);
                        // The new level is applied at once only while music plays.
                        if (musicActive) {
                            try {
                                ((VolumeControl) players[playerIndex].getControl("VolumeControl"))
                                        .setLevel(volume * 99 / 5);
                                players[playerIndex].start();
                            } catch (Exception e) {
                            }
                        }
                        repaintNeeded = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts action on the soft key chosen by actionSlotMap, replacing what was there.
     */
    private void setSlot(int action) {
        pendingActions[actionSlotMap[action]] = action;
    }

    /**
     * True only when action is the one currently shown on its key.
     */
    private boolean isSlotSet(int action) {
        if (pendingActions[actionSlotMap[action]] == action) {
            return true;
        }
        return false;
    }

    private void clearSlot(int action) {
        pendingActions[actionSlotMap[action]] = 0;
    }

    /**
     * The player is realized and prefetched at load time so that start does not wait. It is null
     * on failure, which the try blocks around every use absorb.
     */
    private Player createPlayer(String path, String contentType) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), contentType);
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * Plays a clip once from the start, after stopping the current one. It does nothing when sound
     * is off, a sound already started this frame or track is 4 or more.
     */
    private void playSound(int track, int loops) {
        if (soundEnabled && !soundBusy && track < 4) {
            stopSound();
            playerIndex = track;
            try {
                ((VolumeControl) players[playerIndex].getControl("VolumeControl")).setLevel(volume * 99 / 5);
            } catch (Exception e) {
            }
            try {
                players[playerIndex].setMediaTime(0L);
            } catch (Exception e) {
            }
            try {
                players[playerIndex].setLoopCount(1);
            } catch (Exception e) {
            }
            try {
                players[playerIndex].start();
            } catch (Exception e) {
            }
            soundBusy = true;
        }
    }

    /**
     * Starts clip 0 as music and marks it active for durations[0] ms; during that time run() keeps
     * calling start.
     */
    private void startMusic(int track) {
        if (musicEnabled && soundEnabled && !musicActive) {
            playSound(0, 1);
            musicActive = true;
            musicStopTime = System.currentTimeMillis() + durations[0];
        }
    }

    /**
     * Stops the last used player and ends the music period.
     */
    private void stopSound() {
        try {
            if (players[playerIndex] != null) {
                players[playerIndex].stop();
            }
        } catch (Exception e) {
        }
        musicActive = false;
    }

    /**
     * Vibrates for 350 ms if vibration is enabled.
     */
    private void vibrate() {
        try {
            if (vibrationEnabled) {
                Display.getDisplay(GM.instance).vibrate(350);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens an existing store (false means no creation, so a missing store throws) and returns its
     * first record from an enumeration. recordStore stays open until closeRecord.
     */
    private ByteArrayInputStream openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
        RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(enumeration.nextRecord());
    }

    // the old record stays until the new one is complete
    private ByteArrayOutputStream createRecord(String name) throws RecordStoreException {
        // Opens or creates the store; the data reaches it only through saveRecord.
        recordStore = RecordStore.openRecordStore(name, true);
        return new ByteArrayOutputStream();
    }

    /**
     * Writes the data as record 1 when the store already has records, otherwise adds it, then
     * closes the store. This relies on the first record having id 1.
     */
    private void saveRecord(ByteArrayOutputStream stream) throws IOException, RecordStoreException {
        byte[] data = stream.toByteArray();
        if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
        } else {
            recordStore.addRecord(data, 0, data.length);
        }
        stream.close();
        recordStore.closeRecordStore();
        recordStore = null;
    }

    private void closeRecord(ByteArrayInputStream stream) throws IOException, RecordStoreException {
        stream.close();
        recordStore.closeRecordStore();
        recordStore = null;
    }

    /**
     * Writes the six settings bytes in the order loadStage reads them; saveState -1 is stored as
     * 0xff.
     */
    private void saveSettings() {
        ByteArrayOutputStream stream = null;
        try {
            stream = createRecord("VPS");
            stream.write(soundEnabled ? 1 : 0);
            stream.write(musicEnabled ? 1 : 0);
            stream.write(vibrationEnabled ? 1 : 0);
            stream.write(volume);
            stream.write(saveState);
            stream.write(language);
            saveRecord(stream);
        } catch (Exception e) {
            if (stream != null) {
                try {
                    saveRecord(stream);
                } catch (Exception e1) {
                }
            }
        }
    }

    // spawns the items due since 7 o'clock today
    private void catchUpClock(int hour) {
        // Replays item spawns from 7:00 today up to now, and only from hour 7 on. If 7:00 is not
        // before nextItemTime, the deck is refilled with 8 items stamped 7:00; then each later
        // quarter hour spawns one more item if it is due. Example at 9:40: spawns at 7:15, 7:30
        // ... 9:30 are tried, and time ends at 9:45, which becomes nextItemTime if it is later.
        if (hour >= 7) {
            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            int millis = calendar.get(Calendar.MILLISECOND);
            long sevenOClock = 25200000L;
            // Milliseconds since midnight from the calendar fields; now minus this plus 25200000
            // is 7:00 today.
            long sinceMidnight = hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
            long time;
            if ((time = now - sinceMidnight + sevenOClock) >= nextItemTime) {
                fillEvents(time);
            }
            long step = sevenOClock;
            while (true) {
                long nextStep = step + 900000L;
                time += 900000L;
                if (nextStep >= sinceMidnight) {
                    break;
                }
                if (time >= nextItemTime) {
                    spawnEvent(time);
                }
                step = nextStep;
            }
            if (time > nextItemTime) {
                nextItemTime = time;
            }
            expireEvents();
        }
    }

    // replays the hours that passed since the last save
    private void simulateHours(long time) {
        // Replays the time since the save hour by hour. Each full hour before now advances
        // hourCounter (24 wraps to 1) and applies the same rules as the live hourly update. The
        // last step lands at or past now and is undone by stepping the counter back. Example:
        // saved at 20:30 with counter 20, now 23:10: 21:30 and 22:30 each take 10 from every stat,
        // and 23:30 is past now, so the counter returns to 22.
        boolean trackNeglect = !neglected;
        while (time < now) {
            time += 3600000L;
            if (++hourCounter > 24) {
                hourCounter = 1;
            }
            if (time < now) {
                if (hourCounter >= 9 && hourCounter < 21) {
                    if (gameMode != 3) {
                        applyStatus(7);
                    } else {
                        setMode(2);
                    }
                } else if (hourCounter >= 21 && hourCounter < 23) {
                    applyStatus(7);
                } else if (gameMode == 2) {
                    applyStatus(7);
                    setMode(3);
                }
                // Neglect that begins during the replay is dated to that hour rather than to now.
                if (trackNeglect && neglected) {
                    neglectStart = time;
                    trackNeglect = false;
                }
            } else if (--hourCounter < 1) {
                hourCounter = 24;
            }
        }
        lastHour = hourCounter;
        catchUpClock(hourCounter);
        // Overdue sickness and neglect death are caught up after the replay.
        if (now > nextSickTime) {
            applyStatus(2);
        }
        if (neglected && now - neglectStart > 432000000L) {
            setMode(14);
        }
    }

    /**
     * Restores a saved game from the VPG record, field by field in the order saveGame writes them,
     * then replays the time since the save. resetTimers and resetPet run first, so a failed or
     * partial read leaves a usable fresh pet; on failure the profile is cleared too.
     */
    private void loadGame() {
        resetTimers();
        resetPet();
        ByteArrayInputStream stream = null;
        try {
            stream = openRecord("VPG");
            DataInputStream input = new DataInputStream(stream);
            long savedTime = input.readLong();
            birthTime = input.readLong();
            nextSickTime = input.readLong();
            nextItemTime = input.readLong();
            currentMap = input.readByte();
            petX = input.readInt();
            petY = input.readInt();
            tileAt(petX, petY);
            lastTileCol = tileCol;
            lastTileRow = tileRow;
            // The saved mode is 2, 3 or 14, and setMode starts its animation.
            setMode(input.readByte());
            sick = input.readByte() > 0;
            neglected = input.readByte() > 0;
            neglectStart = input.readLong();
            deathTime = input.readLong();
            for (int i = 2; i >= 0; i--) {
                profileStats[i] = input.readInt();
            }
            for (int i = 4; i >= 0; i--) {
                petStats[i] = input.readByte();
            }
            for (int i = 159; i >= 0; i--) {
                placedItems[i] = input.readByte();
            }
            for (int i = 39; i >= 0; i--) {
                itemExpireTimes[i] = input.readLong();
            }
            for (int i = 59; i >= 0; i--) {
                eventDeckGroups[i] = input.readByte();
            }
            for (int i = 59; i >= 0; i--) {
                itemInventory[i] = input.readByte();
            }
            lastHour = currentHour - 1;
            hourCounter = input.readByte();
            // The deck must be rebuilt before simulateHours, because its catch-up may draw from
            // it.
            rebuildEventTable();
            simulateHours(savedTime);
            updateCamera();
            scrollX = scrollTargetX;
            scrollY = scrollTargetY;
            nextStatusCheck = now + 60000L;
            nextMessageCheck = now + 30000L;
            setUserId(input.readLong());
            description = readString(stream);
            petName = readString(stream);
            closeRecord(stream);
        } catch (Exception e) {
            clearNames();
            if (stream != null) {
                try {
                    closeRecord(stream);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Writes the game to the VPG record: the save time, clocks, map and position, mode, flags,
     * profile, stats, placed items, deck, stock, the hour, the user id and the two texts. After a
     * successful write saveState becomes 1 and the settings are saved, so the next start loads
     * this game, and the next autosave is set three minutes ahead.
     */
    private void saveGame() {
        ByteArrayOutputStream stream = null;
        try {
            stream = createRecord("VPG");
            DataOutputStream output = new DataOutputStream(stream);
            output.writeLong(now);
            output.writeLong(birthTime);
            output.writeLong(nextSickTime);
            output.writeLong(nextItemTime);
            output.writeByte(currentMap);
            output.writeInt(petX);
            output.writeInt(petY);
            // Any mode other than sleep (3) and death (14) is stored as idle (2), so a reload
            // never resumes a one-shot animation.
            output.writeByte(gameMode != 3 && gameMode != 14 ? 2 : gameMode);
            output.writeByte(sick ? 1 : 0);
            output.writeByte(neglected ? 1 : 0);
            output.writeLong(neglectStart);
            output.writeLong(deathTime);
            for (int i = 2; i >= 0; i--) {
                output.writeInt(profileStats[i]);
            }
            for (int i = 4; i >= 0; i--) {
                output.writeByte(petStats[i]);
            }
            for (int i = 159; i >= 0; i--) {
                output.writeByte(placedItems[i]);
            }
            for (int i = 39; i >= 0; i--) {
                output.writeLong(itemExpireTimes[i]);
            }
            for (int i = 59; i >= 0; i--) {
                output.writeByte(eventDeckGroups[i]);
            }
            for (int i = 59; i >= 0; i--) {
                output.writeByte(itemInventory[i]);
            }
            // lastHour is read back as hourCounter.
            output.writeByte(lastHour);
            output.writeLong(Long.parseLong(userId.toString()));
            writeString(stream, description);
            writeString(stream, petName);
            saveRecord(stream);
            saveState = 1;
            saveSettings();
            autoSaveTime = now + 180000L;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Fresh deck: all 40 item slots are emptied, and 58 cards are laid out with groups from 9 down
     * to 0, each repeated groupWeights times; places 58 and 59 stay unused.
     */
    private void resetEventDeck() {
        for (int i = 39; i >= 0; i--) {
            placedItems[i << 2] = -1;
        }
        int index = 0;
        for (byte group = 9; group >= 0; group--) {
            for (int n = groupWeights[group] - 1; n >= 0; n--) {
                eventDeckGroups[index] = group;
                index++;
            }
        }
        for (; index < 60; index++) {
            eventDeckGroups[index] = -1;
        }
        eventDeckSize = 0;
        for (byte i = 59; i >= 0; i--) {
            if (eventDeckGroups[i] >= 0) {
                eventDeck[eventDeckSize] = i;
                eventDeckSize++;
            }
        }
    }

    /**
     * Lists the undrawn cards and starts a fresh deck when none are left.
     */
    private void rebuildEventTable() {
        eventDeckSize = 0;
        for (byte i = 59; i >= 0; i--) {
            if (eventDeckGroups[i] >= 0) {
                eventDeck[eventDeckSize] = i;
                eventDeckSize++;
            }
        }
        if (eventDeckSize <= 0) {
            resetEventDeck();
        }
    }

    /**
     * New deck, then 8 items stamped with the given time.
     */
    private void fillEvents(long time) {
        resetEventDeck();
        for (int i = 7; i >= 0; i--) {
            spawnEvent(time);
        }
    }

    /**
     * Draws a random card and picks a random item of its group, then puts it in the highest free
     * slot, on a random map, on a random tile that holds 0 and is not the one the pet stands on.
     * When all 40 slots are used it returns false, and the card is still used up.
     */
    private boolean spawnEvent(long time) {
        int drawn = eventDeck[randomInt(eventDeckSize)];
        byte group = eventDeckGroups[drawn];
        eventDeckGroups[drawn] = -1;
        rebuildEventTable();
        int variant = randomInt(itemGroupSizes[group]);
        int itemType = itemGroupStart[group] + variant;
        int freeSlot = -1;
        int offset = 0;
        for (int i = 39; i >= 0; i--) {
            offset = i << 2;
            if (placedItems[offset] < 0) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot >= 0) {
            placedItems[offset] = (byte) itemType;
            byte map = (byte) randomInt(4);
            placedItems[offset + 1] = map;
            while (true) {
                int col = randomInt(17);
                int row = randomInt(41);
                // The loop ends only when such a tile is found, so every map needs at least one
                // free tile.
                if (mapTiles[map][col + row * 17] == 0 && (col != lastTileCol || row != lastTileRow || map != currentMap)) {
                    placedItems[offset + 2] = (byte) col;
                    placedItems[offset + 3] = (byte) row;
                    if (map == currentMap) {
                        mapTiles[currentMap][col + row * 17] = (byte) (freeSlot + 1);
                    }
                    itemExpireTimes[freeSlot] = time + 10800000L + randomInt(5400000);
                    nextItemTime = time + 900000L;
                    return true;
                }
            }
        }
        return false;
    }

    private void expireEvents() {
        for (int i = 39; i >= 0; i--) {
            int offset = i << 2;
            if (placedItems[offset] >= 0 && itemExpireTimes[i] < now) {
                placedItems[offset] = -1;
                mapTiles[placedItems[offset + 1]][placedItems[offset + 2] + placedItems[offset + 3] * 17] = 0;
            }
        }
    }

    // fills the wheel menu for the current screen
    private void setupState() {
        switch (screenId) {
            case 7:
                menuLength = 6;
                for (int i = 5; i >= 0; i--) {
                    menuItems[i] = petMenuIcons[i];
                }
                menuCursor = savedMenuCursor;
                if (gameMode == 3) {
                    menuItems[3] = 31;
                } else {
                    menuItems[3] = 30;
                }
                break;
            case 11:
                menuLength = 2;
                for (int i = 1; i >= 0; i--) {
                    menuItems[i] = i + 17;
                }
                if (prevScreen == 35) {
                    menuCursor = 1;
                    return;
                }
                menuCursor = 0;
                return;
            case 14:
                menuLength = 4;
                for (int i = 3; i >= 0; i--) {
                    menuItems[i] = i + 196;
                }
                menuCursor = currentMap;
                return;
            case 27:
                menuLength = 7;
                for (int i = 6; i >= 0; i--) {
                    menuItems[i] = i + 108;
                    int sum = 0;
                    byte start = categoryStart[i];
                    for (int n = categorySizes[i] - 1; n >= 0; n--) {
                        sum += itemInventory[start + n];
                    }
                    menuValues[i] = (short) sum;
                }
                menuCursor = selectedCategory;
                return;
            case 28: {
                menuLength = 0;
                for (int i = 19; i >= 0; i--) {
                    menuValues[i] = 0;
                }
                byte start = categoryStart[selectedCategory];
                for (int i = categorySizes[selectedCategory] - 1; i >= 0; i--) {
                    byte count;
                    if ((count = itemInventory[start + i]) > 0) {
                        menuValues[menuLength] = count;
                        menuItems[menuLength] = i + 36 + start;
                        menuLength++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void layoutMenu(ItemSelector menu, boolean allEntries) {
        int rows;
        if ((rows = menu.countVisible(0, menu.size - 1)) > menu.visibleCount) {
            rows = menu.visibleCount;
        }
        int maxWidth = 0;
        for (int i = 0; i < menu.size; i++) {
            int width;
            if ((allEntries || menu.flags[i] == 0) && (width = stringWidth(menu.values[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        menu.width = maxWidth + 8;
        menu.height = rows * 22 + 4;
        if (!suppressMenuScroll) {
            menu.resetCursor(true);
        }
        suppressMenuScroll = false;
    }

    private void drawScrollBar(Graphics g, int x, int y, int height, int position, int count) {
        y += 6;
        height -= 13;
        g.setClip(0, 0, 176, 208);
        g.drawImage(images[218], x, y + height * position / (count - 1), Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[217], x, y - 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[216], x, y + height + 9, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(13163755);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(9026255);
        g.drawLine(x + 4, y + 1, x + w - 1 - 4, y + 1);
        g.drawLine(x + 1, y + 4, x + 1, y + h - 1 - 4);
        g.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 1 - 4);
        g.drawLine(x + 4, y + h - 2, x + w - 1 - 4, y + h - 2);
        g.drawLine(x, y + 4, x + 4, y);
        g.drawLine(x + w - 1 - 4, y, x + w - 1, y + 4);
        g.drawLine(x + w - 1 - 4, y + h - 1, x + w - 1, y + h - 1 - 4);
        g.drawLine(x, y + h - 1 - 4, x + 4, y + h - 1);
        g.setColor(1922414);
        g.drawLine(x + 3, y, x + w - 1 - 3, y);
        g.drawLine(x, y + 3, x, y + h - 1 - 3);
        g.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 1 - 3);
        g.drawLine(x + 3, y + h - 1, x + w - 1 - 3, y + h - 1);
        g.drawLine(x, y + 3, x + 3, y);
        g.drawLine(x + w - 1 - 3, y, x + w - 1, y + 3);
        g.drawLine(x + w - 1 - 3, y + h - 1, x + w - 1, y + h - 1 - 3);
        g.drawLine(x, y + h - 1 - 3, x + 3, y + h - 1);
    }

    private void drawMenu(Graphics g, ItemSelector menu, int x, int y, boolean unused) {
        drawMenuFull(g, menu, x, y, false, true);
    }

    private void drawMenuFull(Graphics g, ItemSelector menu, int x, int y, boolean centered, boolean drawBox) {
        int width = menu.width;
        int height = menu.height;
        int rowY = y + 4;
        int boxX = x - 20 - 3;
        int boxY = y - 11 + 3;
        int boxWidth = width + 40 + 6;
        int boxHeight = height + 11 - 3;
        if (drawBox) {
            drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        }
        int index = menu.firstFree;
        int shown = 0;
        int startY = rowY;
        do {
            if (menu.flags[index] == 0) {
                int palette = 0;
                if (index == menu.selected) {
                    palette = highlightPalette;
                    if (drawBox) {
                        g.drawImage(images[213], x - 20, rowY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (shown < menu.visibleCount) {
                    int labelX = x + 4;
                    int align = Graphics.LEFT;
                    Image icon = null;
                    int iconWidth = 0;
                    if (menu.options != null) {
                        icon = images[menu.options[index]];
                        iconWidth = icon.getWidth();
                    }
                    if (centered) {
                        labelX = x + width / 2 + iconWidth / 2 + 2;
                        align = Graphics.HCENTER;
                    }
                    drawText(g, menu.values[index], labelX, rowY, align, palette);
                    if (menu.options != null) {
                        g.drawImage(icon, labelX - iconWidth - stringWidth(menu.values[index]) / 2 - 5,
                                rowY + (11 - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    rowY += 22;
                }
                shown++;
            }
            index++;
        } while (index < menu.size);
        if (shown + menu.firstFree > menu.visibleCount) {
            g.setClip(0, 0, 176, 208);
            drawScrollBar(g, boxX + boxWidth - 14 - 4, startY, rowY - startY - 22, menu.selected, index);
        }
    }

    private void setToggle(int id, boolean on) {
        settingsMenu.setHidden(id, !on);
        settingsMenu.setHidden(id + 1, on);
    }

    private void refreshSettings(boolean up) {
        repaintNeeded = true;
        setToggle(172, soundEnabled);
        setToggle(174, musicEnabled);
        setToggle(176, vibrationEnabled);
        settingsMenu.moveCursor(up);
        suppressMenuScroll = true;
        settingsMenu.resetCursor(false);
    }

    private void setFont(int palette) {
        if (palette == 0) {
            fontImage = normalFontImage;
            fontRects = normalFontRects;
            fontSprites = normalFontSprites;
        } else {
            fontImage = highlightFontImage;
            fontRects = highlightFontRects;
            fontSprites = highlightFontSprites;
        }
    }

    private void loadStrings(String textPath, String charsetPath) throws IOException {
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream(textPath));
        byte glyphCount = data.readByte();
        escapeCode = (byte) (glyphCount - 1);
        wrapCode = (byte) (glyphCount - 2);
        short stringCount = data.readShort();
        short wordRefCount = data.readShort();
        short wordCount = data.readShort();
        short glyphDataLength = data.readShort();
        stringStart = new short[stringCount];
        stringLength = new short[stringCount];
        stringWords = new short[wordRefCount];
        wordStart = new short[wordCount];
        wordLength = new byte[wordCount];
        wordGlyphs = new byte[glyphDataLength];
        short glyphOffset = 0;
        for (int i = 0; i < wordCount; i++) {
            wordStart[i] = glyphOffset;
            wordLength[i] = data.readByte();
            for (int n = 0; n < wordLength[i]; n++) {
                wordGlyphs[glyphOffset] = data.readByte();
                glyphOffset++;
            }
        }
        short wordOffset = 0;
        for (int i = 0; i < stringCount; i++) {
            stringStart[i] = wordOffset;
            byte length = data.readByte();
            stringLength[i] = length;
            for (int n = 0; n < length; n++) {
                stringWords[wordOffset] = data.readShort();
                wordOffset++;
            }
        }
        data.close();
        InputStream charsetInput = new DataInputStream(getClass().getResourceAsStream(charsetPath));
        charsetInput.read();
        charsetInput.read();
        for (int i = 0; i < glyphCount; i++) {
            int low = charsetInput.read();
            int high = charsetInput.read();
            textBuffer.append((char) ((high & 0xff) << 8 | low));
        }
        charset = textBuffer.toString();
        charsetInput.close();
    }

    private int wordWidth(int word, int unused) {
        if (word < 0) {
            return 0;
        }
        return drawWord(null, word, 0, 0, 0);
    }

    private int stringWidth(int stringId) {
        if (stringId > 157) {
            stringId += languageOffset;
        }
        return measureWords(stringId, 0, stringLength[stringId]);
    }

    private int measureWords(int stringId, int start, int end) {
        return drawWords(null, stringId, start, 0, 0, end, 0, 0, Graphics.LEFT);
    }

    private int drawWord(Graphics g, int word, int offset, int x, int y) {
        int start = wordStart[word] + offset;
        int end = wordStart[word] + wordLength[word];
        int width = 0;
        if (wordGlyphs[start] == wrapCode) {
            return -4;
        }
        for (int p = start; p < end; p++) {
            byte glyph;
            if ((glyph = wordGlyphs[p]) == 127) {
                width += 4;
            } else if (glyph == escapeCode) {
                // escape codes switch the palette or insert a key icon
                if (p + 1 >= end) {
                    continue;
                }
                p++;
                byte code;
                if ((code = wordGlyphs[p]) < 8) {
                    if (g != null) {
                        setFont(colorTable[code]);
                    }
                    continue;
                }
                if (code >= 14) {
                    continue;
                }
                if (g != null) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.setClip(x + width, y, 26, 26);
                    g.drawImage(images[code - 8], x + width, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                width += 13;
            } else {
                if (glyph == 126) {
                    return width;
                }
                if (width > 0) {
                    width++;
                }
                width += drawGlyph(g, x + width, y, glyph);
            }
        }
        return width;
    }

    private int drawWords(Graphics g, int stringId, int start, int palette, int unused, int end, int x, int y,
            int align) {
        int shift = 0;
        if ((align & Graphics.LEFT) == 0) {
            int width = measureWords(stringId, start, end);
            if ((align & Graphics.RIGHT) != 0) {
                shift = width;
            } else if ((align & Graphics.HCENTER) != 0) {
                shift = width / 2 + 1;
            }
        }
        if (g != null) {
            setFont(palette);
        }
        int width = 0;
        short first = stringStart[stringId];
        for (int i = start; i < end; i++) {
            short word;
            if ((word = stringWords[first + i]) >= 0) {
                if (width > 0) {
                    width += 4;
                }
                int drawn;
                if ((drawn = drawWord(g, word, 0, x + width - shift, y)) <= 0 && i != start) {
                    width -= 4;
                }
                width += drawn;
            }
        }
        if (g != null) {
            g.setClip(0, 0, 176, 208);
        }
        return width;
    }

    private int glyphWidth(int glyph) {
        byte frame = fontSprites[glyph * 3];
        return fontRects[frame * 6 + 4];
    }

    private int drawGlyph(Graphics g, int x, int y, int glyph) {
        if (glyph == 127) {
            return 4;
        }
        if (g != null) {
            drawSprite(g, fontImage, x, y, glyph, fontSprites, fontRects);
        }
        return glyphWidth(glyph);
    }

    private int drawText(Graphics g, int stringId, int x, int y, int align, int palette) {
        if (stringId > 157) {
            stringId += languageOffset;
        }
        return drawWords(g, stringId, 0, palette, 0, stringLength[stringId], x, y, align);
    }

    private int drawNumber(Graphics g, int value, int x, int y, int align, boolean unused, int palette) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Math.abs(value));
        int width = 0;
        if ((align & Graphics.LEFT) == 0) {
            for (int i = 0; i < textBuffer.length(); i++) {
                width += glyphWidth(charToGlyph(textBuffer.charAt(i))) + 1;
            }
            width--;
            if (align == Graphics.RIGHT) {
                x -= width;
            } else if (align == Graphics.HCENTER) {
                x -= width / 2;
            }
        }
        int drawn = 0;
        if (g != null) {
            setFont(palette);
        }
        for (int i = 0; i < textBuffer.length(); i++) {
            drawn += drawGlyph(g, x + drawn, y, charToGlyph(textBuffer.charAt(i)));
            drawn++;
        }
        drawn--;
        if (g != null) {
            g.setClip(0, 0, 176, 208);
        }
        return drawn;
    }

    private void setTextBox(int stringId, int width) {
        scrollOffset = 0;
        scrollLine = 0;
        textStringId = stringId;
        if (stringId > 157) {
            stringId += languageOffset;
        }
        textWidth = width;
        textHeight = countLines(stringId, width) * 13;
        scrollMax = -1;
    }

    private void drawTextBox(Graphics g, int x, int y, int palette) {
        drawTextPage(g, x, 104 - textHeight / 2, 1, palette);
    }

    private void drawTextPage(Graphics g, int x, int y, int unused, int palette) {
        int boxWidth = textWidth + 12;
        int boxHeight = textHeight + 12 - 3;
        int boxX = x - (boxWidth / 2 + 1);
        int boxY = y - 6;
        drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        int stringId = textStringId;
        int firstWord = scrollOffset;
        if (stringId > 157) {
            stringId += languageOffset;
        }
        int lineY = 0;
        // the palette is set by the last escape code before the visible text
        for (int w = firstWord - 1; w >= 0; w--) {
            short word = stringWords[stringStart[stringId] + w];
            short start = wordStart[word];
            byte length = wordLength[word];
            int found = -1;
            for (int p = length - 1; p >= 0; p--) {
                byte code;
                if (wordGlyphs[start + p] == escapeCode && p + 1 < length
                        && (code = wordGlyphs[start + p + 1]) < 8) {
                    found = colorTable[code];
                    break;
                }
            }
            if (found >= 0) {
                palette = found;
                break;
            }
        }
        if (g != null) {
            setFont(palette);
        }
        int linePalette = palette;
        while (lineY + 11 <= textHeight) {
            int next = findLineBreak(stringId, firstWord, textWidth);
            if (g != null) {
                linePalette = fontImage == highlightFontImage ? highlightPalette : 0;
            }
            drawWords(g, stringId, firstWord, linePalette, 0, next, x, y + lineY, Graphics.HCENTER);
            firstWord = next;
            lineY += 13;
            if (next >= stringLength[stringId]) {
                break;
            }
        }
        if (scrollMax > 1) {
            drawScrollBar(g, boxX + boxWidth - 8 - 3, y, textHeight - 13, scrollLine, scrollMax);
        }
    }

    private int countLines(int stringId, int width) {
        int lines = 0;
        int position = 0;
        int previous = 0;
        while (position < stringLength[stringId] && (position = findLineBreak(stringId, position, width)) != previous) {
            previous = position;
            lines++;
        }
        return lines;
    }

    private int findLineBreak(int stringId, int start, int maxWidth) {
        int width = 0;
        int lastWidth = 0;
        int i;
        for (i = start; i < stringLength[stringId]; i++) {
            if (wordGlyphs[wordStart[stringWords[stringStart[stringId] + i]]] == wrapCode && i > start
                    && i < stringLength[stringId] - 1) {
                int nextWidth = wordWidth(stringWords[stringStart[stringId] + i + 1], 0);
                if (width + nextWidth - 4 > maxWidth) {
                    if (nextWidth + lastWidth <= maxWidth) {
                        return i - 1;
                    }
                    continue;
                }
            }
            if (i != start) {
                width += 4;
            }
            short first = stringStart[stringId];
            lastWidth = wordWidth(stringWords[first + i], 0);
            if ((width += lastWidth) > maxWidth) {
                return i;
            }
            short previous;
            if (i > start && (previous = stringWords[first + i - 1]) >= 0) {
                if (wordGlyphs[wordStart[previous] + wordLength[previous] - 1] == escapeCode) {
                    return i;
                }
            }
        }
        return i;
    }

    private static byte charToGlyph(char c) {
        int index;
        if ((index = charset.indexOf(c)) < 0) {
            return 127;
        }
        return (byte) index;
    }

    private int drawString(Graphics g, int x, int y, String s, int begin, int end) {
        int width = 0;
        for (int i = begin; i < s.length() && i < end; i++) {
            width += drawGlyph(g, x + width, y, charToGlyph(s.charAt(i)));
            width++;
        }
        return width;
    }

    private int getStringWord(int stringId, int index) {
        return stringWords[stringStart[stringId + languageOffset] + index];
    }

    private void setAnimation(int animation) {
        currentAnimation = animation;
        frameIdx = frameStart[currentAnimation];
        frameCount = frameIndex[frameIdx++];
        frameProgress = frameCount - 2;
        tickCounter = 1;
        loopCounter = 0;
    }

    private static byte[] readFrameRects(InputStream stream) throws IOException {
        stream.read();
        int count = stream.read() & 0xff;
        int total = 0;
        int length = count * 6;
        byte[] data = new byte[length];
        int read;
        do {
            read = stream.read(data, total, length - total);
            total += read;
        } while (read != -1 && total < length);
        return data;
    }

    private static byte[] readSpriteTable(InputStream stream) throws IOException {
        int high = stream.read() & 0xff;
        int count = high << 8 | stream.read() & 0xff;
        byte[] data = new byte[count * 3];
        int total = 0;
        int length = count * 3;
        int read;
        do {
            read = stream.read(data, total, length - total);
            total += read;
        } while (read != -1 && total < length);
        return data;
    }

    private void loadAnimations() throws IOException {
        InputStream input = getClass().getResourceAsStream("/dat");
        frameRects = readFrameRects(input);
        frameSprites = readSpriteTable(input);
        input.close();
        InputStream frames = getClass().getResourceAsStream("/frm");
        int count = frames.read();
        int position = 0;
        int animation = 0;
        for (int a = 0; a < count; a++) {
            frameCount = frames.read();
            frameStart[animation++] = (short) position;
            frameIndex[position++] = (short) frameCount;
            for (int f = 0; f < frameCount; f++) {
                int high = 0xff & frames.read();
                int value = high << 8 | 0xff & frames.read();
                frameIndex[position++] = (short) value;
            }
        }
        frames.close();
    }

    private void drawAnimation(Graphics g, int x, int y, int animation, int frame) {
        int index = frameStart[animation];
        index++;
        int entry = index + frame;
        short first = frameIndex[entry];
        for (int n = frameIndex[entry + 1] - first - 1; n >= 0; n--) {
            drawSprite(g, imgPet, x, y, first + n, frameSprites, frameRects);
        }
    }

    private static void drawSprite(Graphics g, Image image, int x, int y, int sprite, byte[] sprites, byte[] rects) {
        int offset = sprite * 3;
        byte frame = sprites[offset++];
        int left = x + sprites[offset++];
        int top = y + sprites[offset];
        int rect = frame * 6;
        int sourceX = (0xff & rects[rect]) << 8 | 0xff & rects[rect + 1];
        int sourceY = (0xff & rects[rect + 2]) << 8 | 0xff & rects[rect + 3];
        g.setClip(left, top, rects[rect + 4], rects[rect + 5]);
        g.drawImage(image, left - sourceX, top - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    // shows the characters of the pressed key, the current one highlighted
    private void drawKeyChoices(Graphics g, int x, int y, MultiTapInput input) {
        if (input.state == 2) {
            int keyIndex = input.keyIndex;
            int offset = 0;
            setFont(0);
            for (int i = 0; i < MultiTapInput.keyTable[keyIndex].length; i++) {
                if (input.charIndex == i) {
                    setFont(highlightPalette);
                    int width = drawGlyph(null, 0, 0, charToGlyph(MultiTapInput.keyTable[keyIndex][i])) + 2;
                    g.setClip(x + offset - 1, y - 2, width, 13);
                    g.setColor(popupColor);
                    g.fillRect(x + offset - 1, y - 2, width, 13);
                }
                offset += drawGlyph(g, x + offset, y, charToGlyph(MultiTapInput.keyTable[keyIndex][i]));
                offset += 2;
                if (input.charIndex == i) {
                    setFont(0);
                }
            }
        }
    }

    private void drawForm(Graphics g, int selected, boolean editName, boolean editDescription) {
        g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[207], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[208], 176 - images[208].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[2], 88, 6, Graphics.TOP | Graphics.HCENTER);
        drawFrame(g, 5, 45, 166, 153);
        if (blinkTimer >= 0) {
            blinkTimer--;
        }
        // missing fields blink while the timer runs
        if (nameInput.text.length() > 0 || blinkTimer < 0 || now / 500L % 2L == 0L) {
            drawText(g, 184, 18, 53, Graphics.LEFT, selected == 0 ? highlightPalette : 0);
        }
        if (profileStats[0] >= 0 || blinkTimer < 0 || (now + 300L) / 500L % 2L == 0L) {
            drawText(g, 185, 18, 73, Graphics.LEFT, selected == 1 ? highlightPalette : 0);
        }
        if (profileStats[1] >= 0 || blinkTimer < 0 || (now + 600L) / 500L % 2L == 0L) {
            drawText(g, 186, 18, 93, Graphics.LEFT, selected == 2 ? highlightPalette : 0);
        }
        if (descriptionInput.text.length() > 0 || blinkTimer < 0 || (now + 900L) / 500L % 2L == 0L) {
            drawText(g, 187, 18, 113, Graphics.LEFT, selected == 3 ? highlightPalette : 0);
        }
        int okWidth = drawText(g, 188, 88, 179, Graphics.HCENTER, selected == 4 ? highlightPalette : 0);
        if (selected == 4) {
            g.drawImage(images[213], (176 - okWidth) / 2 - 4, 175, Graphics.TOP | Graphics.RIGHT);
        } else if (selected >= 0) {
            g.drawImage(images[213], 16, 50 + selected * 20, Graphics.TOP | Graphics.RIGHT);
        }
        if (profileStats[1] >= 0) {
            drawText(g, 6 + profileStats[1], 83, 93, Graphics.LEFT, highlightPalette);
        }
        if (profileStats[0] >= 0) {
            drawText(g, 166 + profileStats[0], 83, 73, Graphics.LEFT, highlightPalette);
        }
        setFont(highlightPalette);
        int nameWidth = drawString(g, 73, 53, nameInput.text.toString(), 0, nameInput.text.length());
        String text = descriptionInput.text.toString();
        int lineWidth = 0;
        int lineY = 0;
        int lineStart = 0;
        int lineEnd = -1;
        int lines = 0;
        // word-wrapped description, at most nine lines
        while (lineY > 95 || lineStart < text.length()) {
            lines++;
            lineWidth = -1;
            int i = lineStart;
            byte glyph;
            for (; i < text.length() && lineWidth < 150; lineWidth += drawGlyph(null, 0, 0, glyph), i++) {
                lineWidth++;
                if ((glyph = charToGlyph(text.charAt(i))) == 127) {
                    lineEnd = i + 1;
                }
            }
            if (lineEnd < 0) {
                lineEnd = i;
            }
            if (lineWidth >= 150) {
                lineEnd--;
            } else {
                lineEnd = i;
            }
            drawString(g, 13, lineY + 128, text, lineStart, lineEnd);
            lineY += 11;
            while (lineEnd < text.length() && charToGlyph(text.charAt(lineEnd)) == 127) {
                lineEnd++;
            }
            lineStart = lineEnd;
            lineEnd = -1;
            if (lineY > 95) {
                break;
            }
        }
        if (--lines < 0) {
            lines = 0;
        }
        int cursorOffset = lineWidth + lines * 150;
        if (editName) {
            drawKeyChoices(g, 123, 35, nameInput);
            drawCursor(g, nameWidth + 73, 53);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawRect(10, 125, 155, 47);
        if (editDescription) {
            drawKeyChoices(g, 121, 113, descriptionInput);
            drawCursor(g, 13 + cursorOffset % 150, 128 + cursorOffset / 150 * 11);
        }
    }

    private void drawCursor(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        if (now / 500L % 2L == 0L) {
            g.setColor(0);
            g.drawLine(x + 2, y - 3, x + 2, y + cursorHeight);
        }
    }

    private void confirmSelection() {
        switch (formCursor) {
            case 0:
                changeState(48);
                break;
            case 1:
                changeState(50);
                break;
            case 2:
                changeState(49);
                break;
            case 3:
                changeState(51);
                break;
            case 4:
                if (nameInput.text.length() > 0 && profileStats[0] >= 0 && profileStats[1] >= 0
                        && descriptionInput.text.length() > 0) {
                    setUserId(-1L);
                    changeState(13);
                    break;
                }
                changeState(75);
                break;
            default:
                break;
        }
    }

    private static void writeString(ByteArrayOutputStream stream, String s) {
        int length = s.length();
        stream.write(length);
        for (int i = 0; i < length; i++) {
            stream.write(s.charAt(i));
        }
    }

    private static String readString(ByteArrayInputStream stream) {
        int length = stream.read();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buffer.append((char) stream.read());
        }
        return buffer.toString();
    }

    private void clearNames() {
        profileStats[1] = -1;
        profileStats[0] = -1;
        description = "";
        petName = "";
    }

    private void restoreNames() {
        profileStats[1] = savedCountry;
        profileStats[0] = savedGender;
        description = savedDescription;
        petName = savedPetName;
    }

    private int placeDrop(int slot, int itemId) {
        int i = slot;
        do {
            if (dropItemIds[i] == -1) {
                dropItemIds[i] = itemId;
                return i;
            }
            if (++i >= 20) {
                i = 0;
            }
        } while (i != slot);
        return i;
    }

    private void loseLife() {
        playSound(1, 1);
        livesLeft--;
        flashTimer = 10;
        vibrate();
    }

    private boolean isGameOver() {
        if (livesLeft <= 0) {
            return true;
        }
        return false;
    }

    private void finishHarvest() {
        livesLeft = 0;
        changeState(60);
    }

    private void harvestTick() {
        int offset = 0;
        int active = 0;
        for (int i = 0; i < dropCount; i++) {
            if (drops[offset] >= 0) {
                active++;
                drops[offset + 2] += drops[offset + 3];
                if (drops[offset + 2] > 228) {
                    if (!isBadDrop(offset)) {
                        loseLife();
                    }
                    removeDrop(offset);
                } else if (drops[offset + 2] > catchTop && drops[offset + 2] < catchBottom
                        && Math.abs(drops[offset + 1] - catcherX) < 11) {
                    if (isBadDrop(offset)) {
                        loseLife();
                        removeDrop(offset);
                    } else {
                        playSound(2, 1);
                        int item;
                        if ((item = dropItemIds[drops[offset]]) >= 210 && item < 213) {
                            dropItemIds[drops[offset]] = -1;
                        }
                        drops[offset] = -1;
                    }
                }
            }
            offset += 4;
        }
        if (isGameOver()) {
            finishHarvest();
        }
        if (--roundTimer < 0) {
            if (active == 0) {
                // count the caught items, coins first
                foodCaught = 0;
                coinsCaught = 0;
                int kept = 0;
                for (int a = 0; a < 20; a++) {
                    for (int b = a + 1; b < 20; b++) {
                        if (dropItemIds[a] < 0 && dropItemIds[b] >= 0) {
                            dropItemIds[a] = dropItemIds[b];
                            dropItemIds[b] = -1;
                            break;
                        }
                    }
                    if (dropItemIds[a] >= 0) {
                        kept++;
                    }
                }
                for (int a = 0; a < kept; a++) {
                    for (int b = a + 1; b < kept; b++) {
                        if (dropItemIds[a] != 92 && dropItemIds[b] == 92) {
                            dropItemIds[b] = dropItemIds[a];
                            dropItemIds[a] = 92;
                        }
                    }
                    if (dropItemIds[a] == 92) {
                        coinsCaught++;
                        profileStats[2]++;
                    } else {
                        foodCaught++;
                        itemInventory[dropItemIds[a] - 36]++;
                    }
                }
                changeState(60);
            }
        } else if (--spawnTimer < 0) {
            if (dropsSpawned < 20) {
                int dropId = dropsSpawned;
                int slot = 0;
                int n = 0;
                while (n < dropCount && drops[slot] >= 0) {
                    slot += 4;
                    n++;
                }
                if (n == dropCount) {
                    dropCount++;
                }
                if (dropCount >= 15) {
                    dropCount = 15;
                } else {
                    drops[slot] = dropId;
                    int column;
                    do {
                        column = randomInt(8);
                    } while (Math.abs(lastSpawnColumn - column) < 2 || Math.abs(lastSpawnColumn - column) > 5);
                    drops[slot + 1] = 26 + column * 15;
                    drops[slot + 2] = -26;
                    drops[slot + 3] = 3;
                    lastSpawnColumn = column;
                }
            }
            dropsSpawned++;
            spawnTimer = nextSpawnDelay();
        }
    }

    private boolean isBadDrop(int offset) {
        if (dropItemIds[drops[offset]] >= 3 && dropItemIds[drops[offset]] < 6) {
            return true;
        }
        return false;
    }

    private void removeDrop(int offset) {
        dropItemIds[drops[offset]] = -1;
        drops[offset] = -1;
    }

    private int nextSpawnDelay() {
        spawnDelay -= 3;
        if (spawnDelay < 15) {
            spawnDelay = 15;
        }
        return spawnDelay;
    }

    private void setUserId(long id) {
        userId.delete(0, userId.length());
        userId.append(id);
    }
}
