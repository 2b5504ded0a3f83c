/*
 * Runs the whole game screen as one state machine that tick steps and render draws. The states are
 * -1 before start, 1 title menu, 2 play, 3 and 4 cutscenes, 5 boot loading, 6 level loading, 7 and
 * 8 one-tick hops to the cutscenes, 9 results, 10 game over and 11 a storage-error box. Any code
 * may queue a state in nextState; the next tick runs the old state's cleanup, then the new state's
 * setup, then the new state's per-tick logic. onGameEvent(0) has to come first, because it builds
 * the render queue and audio player, binds the shared object Vector into the other systems and
 * queues state 5. In play, element 0 of that Vector is the lead the camera follows, and static
 * fields such as viewRotation, gatherMode and flashActive are read by the object code. Each
 * level's best results are six ints stored under its levelIds entry, and unlock progress is stored
 * under levelIds[19] + 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends SaveData implements Listener, GameCallbacks
{
    /**
     * Key codes for steering, set to 20 and 22 by onGameEvent(0). The held and released helpers
     * read only these two keys, while the pressed helpers also accept them as a third choice for
     * menu left and right.
     */
    private static byte steerLeftKey;
    private static byte steerRightKey;
    /**
     * Set when a menu confirm fires in play or in the results or game-over overlay. It is cleared
     * only in the play tick when key 27 is released, so a confirm made in an overlay stays set
     * until a later play tick sees that release.
     */
    private boolean menuConfirmHeld = false;
    /**
     * While true, neither the long hold of key 27 (gather) nor its short tap (split) has any
     * effect. Play clears it on any track other than levelIds[0] and whenever tutorialOn is false,
     * and a type 5 hint clears it too; nothing in this class sets it back to true.
     */
    public static boolean tutorialActive = true;
    /**
     * Picks the jump control scheme. When true, key 18 charges while held and jumps on release,
     * and the view drifts back to level after 700 ms without steering. When false, holding both
     * steer keys charges, releasing them jumps, and the drift starts after 350 ms. onGameEvent(0)
     * sets it to true.
     */
    private static boolean chargeKeyMode = false;
    public static AudioPlayer musicPlayer;
    /**
     * Set by the constructor to the newest instance and returned by getInstance, so static code
     * such as the indicator restart in play can reach the screen without a reference.
     */
    private static SaveData currentScreen;
    private MenuScreen menuScreen;
    private Sprite[] hudFont;
    static Sprite[] menuFont;
    static Sprite[] dialogFont;
    static Sprite[] softKeyFont;
    private Sprite[] resultIcons;
    private Sprite[] resultSmallFont;
    private Sprite[] resultLargeFont;
    private Sprite[] gameOverFont;
    static Sprite[] trackSprites;
    static Sprite[] effectSprites;
    private Sprite[] flashSprites;
    private Sprite[] mapTiles;
    private Sprite[] scoreSprites;
    static int spareCounter;
    private Sprite[] arrowSprites;
    static Sprite[] markerSprites;
    private static Sprite[] extraSprites;
    static Sprite[] bonusSprites;
    static Sprite[] eyeSprites;
    static Sprite[] pegSprites;
    static Sprite[] pathStopSprites;
    static Sprite[] stalkSprites;
    static Sprite[] sparkleSprites;
    /**
     * Last track index given to setMusicTrack. Level load step 39 picks 1 or 3 by theme and a win
     * switches to 2. Resume (event 5), entering play and the menu's resume item all replay
     * whatever index is stored here.
     */
    private int musicTrack;
    /**
     * Fade phase: 0 none, 1 fading in with alpha falling from 255, 2 fade-in done, 3 fading out
     * with alpha rising to 255, 4 fully covered. The tick turns 1 into 2 and 3 into 4 once
     * transitionTime reaches transitionDuration, and render draws the black cover for 1, 3 and 4.
     */
    private int transitionType;
    private int transitionTime;
    int stateFlag = 0;
    /**
     * Opacity 0..255 of the black fade cover. Example for type 1 with a 500 ms duration after 250
     * ms: 255 * 250 / 500 is 127, so alpha is 255 - 127 = 128.
     */
    private int transitionAlpha = 255;
    /**
     * Counter for staged loading, advanced by one per tick. State 5 climbs to 9 and its progress
     * bar divides by 9; state 6 climbs to 50 and its bar divides by 50. Both entry cases reset it
     * to 0.
     */
    private int loadStep;
    private int transitionDuration = 0;
    public boolean paused = false;
    /**
     * String ids now shown on the left and right soft keys, -1 for none. setLabels compares
     * against them, so the calls some states make every tick with the same pair leave texts and
     * touch zones untouched.
     */
    private int leftLabelIndex = -1;
    private int rightLabelIndex = -1;
    private Sprite[] menuSprites;
    public Sprite[] softKeySprites;
    /**
     * Measured from softKeySprites in boot step 0. render divides each label's text width by
     * softKeyTileWidth to count the tiles of the bar behind it.
     */
    static int softKeyLeftWidth;
    static int softKeyTileWidth;
    int softKeyHeight;
    int softKeyRightWidth;
    private MenuView menuModel;
    private boolean menuOpen = false;
    private boolean infoDialogOpen = false;
    private boolean restartConfirmOpen = false;
    String elapsedTimeText;
    /**
     * Text box of the open info, restart or quit popup, null when none is open. Closing or
     * confirming a popup drops it.
     */
    private WrappedText popupDialog;
    /**
     * One id per level, indexed by selectedLevel 0..19. The same id is the track resource given to
     * Track, the record that holds that level's best results, and, when a level is unlocked, the
     * resource whose first short gives its item count. levelIds[19] + 1 is the record of unlock
     * progress.
     */
    public static final int[] levelIds = {25600, 21504, 33792, 29696, 17408, 26624, 22528, 34816, 30720, 18432, 27648,
            23552, 35840, 31744, 19456, 28672, 24576, 36864, 32768, 20480};
    /**
     * Text of the left ([0]) and right ([1]) soft-key labels, or null when that side is empty;
     * render draws only the non-null sides.
     */
    String[] labelTexts = new String[2];
    private boolean labelBarVisible = false;
    /**
     * Edge indicators use four slots: 0 bottom, 1 left, 2 right, 3 top, chosen in renderGame by
     * comparing each off-screen object with the two screen diagonals. indicatorTimers counts the
     * ms a slot has shown an indicator, and past 20000 the play tick removes that slot's
     * off-screen objects.
     */
    private int[] indicatorTimers = new int[4];
    /**
     * Per slot, the arrow's offset from the screen centre, rebuilt on every render.
     * indicatorPositions keeps the last absolute spot, so an icon can stay in place after the
     * slot's objects are gone.
     */
    private int[][] indicatorOffsets = new int[4][2];
    private int[][] indicatorPositions = new int[4][2];
    /**
     * Per slot, the total size of the off-screen objects sorted into it during the last render.
     * Zero means no indicator is drawn, and the play tick's timers advance only for non-zero
     * slots.
     */
    private int[] indicatorCounts = new int[4];
    /**
     * Animation slot drawn as each indicator's icon: 44 while objects are out, 45 + slot for the
     * icon played after the slot's objects were removed.
     */
    private int[] indicatorIcons = new int[4];
    /**
     * Five emitters built when the finish reaches stage 3. They are updated and drawn only in that
     * stage.
     */
    private Firework[] particleEmitters;
    public int unlockedLevels = 0;
    boolean forceLevelOne = false;
    /**
     * Set to 5 by a win that finds an object of size above 1, then lowered by one per play tick
     * until it reaches 0.
     */
    static int bonusCountdown;
    private long paintStartTime;
    /**
     * Speeds given to grounded player objects by a gather pulse, set by the constructor to 850
     * sideways and 2850 upward in the objects' velocity units.
     */
    private int gatherSpeedX;
    private int gatherSpeedY;
    private static boolean pointerActive = false;
    private static byte pointerZone = -1;
    /**
     * Jump strength built up while charging: each tick adds delta << 4, and the sum stops at 8704.
     * With 35 ms ticks that is 560 per tick, so the cap is reached on the 16th tick. A jump passes
     * it to GameObject.jump and resets it to 0.
     */
    private int chargePower = 0;
    private boolean loadTick = false;
    private int trackId;
    private int themeIndex;
    private int progressBarHeight = 10;
    public boolean musicEnabled = false;
    /**
     * Lowered by delta on every play tick. A jump sets it to 500, and charging only adds power
     * while it is below 0, so a new charge starts about half a second after a jump.
     */
    private int chargeCooldown;
    private Sprite[] progressSprites;
    private int resultCollected;
    private int resultTotal;
    private int resultSecrets;
    private int resultSurvivors;
    private int resultScore;
    private int resultTime;
    private boolean bestCollected;
    private boolean bestSecrets;
    private boolean bestSurvivors;
    private boolean bestScore;
    private boolean bestTime;
    private RenderQueue renderQueue;
    /**
     * The object Vector shared with GameObject, ItemSystem, ObstacleSystem, Joint,
     * CollisionSystem, GroundSystem, WorldContext and the Track, so an add or remove made here is
     * seen by all of them. Play reads element 0 as the lead; an empty list loses the level, and
     * the results entry clears it.
     */
    private Vector objectList = new Vector();
    /**
     * Whole-unit view angle, equal to rotationAngle >> 12. This is the value passed to TrigMath,
     * the Track, the render queue and GameObject.setViewRotation.
     */
    public static int viewRotation;
    /**
     * Milliseconds since a steer key was last released, or since charging last added power in key
     * mode. Once past the drift threshold with no steer key held, the view turns back toward 0.
     */
    private static int steerIdleTime;
    /**
     * Steering angle in 20.12 fixed point, clamped to ±86016, which is ±21 whole units. A held key
     * moves it by delta * 258048 / 1000 per tick: 9031 for a 35 ms tick, so full lock is reached
     * in about ten ticks.
     */
    private static int rotationAngle;
    /**
     * Camera centre in pixels: the lead's 20.12 position rounded to the nearest pixel. Level load
     * step 39 and every play tick overwrite these starting values.
     */
    int cameraX = -1212;
    private int cameraY = -840;
    /**
     * Counts rendered frames in the title and play states. The track receives it for its
     * animations and for its visible-area update.
     */
    private int frameCounter;
    /**
     * On while key 27 is held past 500 ms with more than one object, and objects read it to merge
     * on contact. gatherTimer adds delta on each tick of such a hold and sets the rhythm of the
     * pushes; a win sets both back to off and 0.
     */
    public static boolean gatherMode = false;
    public static int gatherTimer;
    private Track trackView;
    private int levelRecordId;
    private int collectedCount = 0;
    private int secretCount = 0;
    private int bonusCount = 0;
    private static int comboCount = 0;
    /**
     * Start of the current running stretch of the level clock, while totalElapsedMillis holds the
     * sum of the finished stretches. A pause or the win adds now - levelStartTime to the sum, and
     * resuming sets a new start.
     */
    private long levelStartTime = 0L;
    public static long totalElapsedMillis = 0L;
    /**
     * Milliseconds key 27 has been held in play. It is updated after the gather and split checks,
     * so those see the total from earlier ticks. Example: releasing after 300 ms splits; releasing
     * after 600 ms gives gather pushes and no split.
     */
    private int actionHoldTime;
    /**
     * While true, play draws a black screen with flash animations 12 to 14 instead of the
     * background. A split turns it on; the play tick turns it off when no object is in state 2,
     * and a win, a restart or the finish also turn it off.
     */
    public static boolean flashActive = false;
    private Hint pendingHint;
    /**
     * Step of the hint shown for pendingHint: 1 waiting, 2 intro, 3 text shown, 4 outro. Level
     * load resets it to 0 along with pendingHint.
     */
    private int hintState;
    public Sprite[] dialogSprites;
    private WrappedText hintDialog;
    /**
     * Win sequence: 0 none, 1 waiting for the lead to settle, 2 goal animation for 2275 ms, 3
     * fireworks until finishTimer passes 11375 ms, then results. finishTimer is not reset between
     * stages 2 and 3, so the fireworks run about 9100 ms.
     */
    private int finishStage;
    private int finishTimer;
    private Sprite[] goalSprites;
    private boolean levelComplete;
    private CutsceneScreen cutscene;
    /**
     * Current and queued state. nextState -1 means nothing is queued; a queued value is applied at
     * the top of the next tick, so a change made during a tick takes effect one tick later and the
     * last write wins.
     */
    private int state = -1;
    private int nextState = -1;
    private int selectedLevel = 0;
    /**
     * Set when the results are left with the left soft key. After the reload through state 5, the
     * title then highlights the next level, or after level 19 plays the ending cutscene.
     */
    private boolean advanceLevel = false;
    private boolean levelFailed = false;
    private boolean reservedFlag = false;
    private int survivorTotal;
    private int itemTotal;
    public static boolean tutorialOn = true;
    /**
     * Direction 0..7 of the arrow drawn at every indicator as animation 36 + arrowDirection: 0 up,
     * then clockwise to 7 up-left. It comes from the last object the play tick found past the
     * visible window, so all slots share one direction.
     */
    private static int arrowDirection;
    /**
     * While true, tick only clears the touch zones and render only draws a prompt;
     * updateScreenSize clears it.
     */
    private static boolean modeSelectPending = false;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Image loadingImage = null;
    public static Image logoImage = null;
    public static boolean logoShown = false;
    private static Image starImage = null;

    /**
     * Binds the collision and ground systems to this screen and loads the loading and best-result
     * images. The rest of the setup waits for onGameEvent(0).
     */
    public GameScreen(final MIDlet dlet) {
        super(dlet);
        GameScreen.currentScreen = this;
        CollisionSystem.bindScreen(this);
        GroundSystem.bindScreen(this);
        this.gatherSpeedX = 850;
        this.gatherSpeedY = 2850;
        GameScreen.loadingImage = loadImage("loading");
        GameScreen.starImage = loadImage("best");
    }

    /**
     * Shows string ids on the soft keys. A new id other than -1 fetches its text and registers
     * touch zone 27 (left) or 29 (right), a strip 35 px tall at softKeyY and softKeyWidth wide, so
     * a tap there counts as that key. An id of -1 clears the text and removes the zone. A side
     * whose id is unchanged is left alone.
     */
    public final void setLabels(final int left, final int right) {
        if (this.leftLabelIndex == left && this.rightLabelIndex == right) {
            return;
        }
        if (this.leftLabelIndex != left) {
            this.leftLabelIndex = left;
            if (left != -1) {
                this.labelTexts[0] = this.getString(left);
                this.addTouchZone(0, ScreenSize.softKeyY, ScreenSize.softKeyWidth, 35, (byte)27);
            }
            else {
                this.labelTexts[0] = null;
                this.removeTouchZone((byte)27);
            }
        }
        if (this.rightLabelIndex != right) {
            this.rightLabelIndex = right;
            if (right != -1) {
                this.labelTexts[1] = this.getString(right);
                this.addTouchZone(ScreenSize.rightSoftKeyX, ScreenSize.softKeyY, ScreenSize.softKeyWidth, 35, (byte)29);
            }
            else {
                this.labelTexts[1] = null;
                this.removeTouchZone((byte)29);
            }
        }
    }

    /**
     * Decides whether render draws the tiled bar behind each label; the label text is drawn either
     * way.
     */
    public final void setLabelsVisible(final boolean labelBarVisible) {
        this.labelBarVisible = labelBarVisible;
    }

    /**
     * Handles host events, then passes every event on to the superclass. 0 sets up the game; 1
     * closes the running clock stretch in play, opens the menu in play, results and game over, and
     * stops audio; 5 restarts music when no menu is open; 4 re-reads the screen size and redoes
     * the layout. Other events get no handling here.
     */
    public final void onGameEvent(final int event) {
        if (event == 0) {
            GameScreen.steerLeftKey = 20;
            GameScreen.steerRightKey = 22;
            // Reserves animation slots 0..93; the highest slot this class uses is 92, for the
            // popup closing animation.
            this.allocateAnimationSlots(94);
            // Each system is bound to the same Vector, so objects spawned or removed by one system
            // are seen by the others.
            GameObject.bindList(this.objectList);
            TrigMath.initTable();
            ItemSystem.bindList(this.objectList);
            ObstacleSystem.bindList(this.objectList);
            Joint.bindList(this.objectList);
            this.renderQueue = new RenderQueue();
            this.setFrameInterval(35);
            // The first tick then enters boot loading, state 5.
            this.nextState = 5;
            GameScreen.chargeKeyMode = true;
            (GameScreen.musicPlayer = new AudioPlayerImpl(this, 5)).setEnabled(true);
            this.updateScreenSize();
        }
        else if (event == 1) {
            // Time only accrues from gameplay that is not already paused; otherwise the same
            // segment would be counted twice. Once the goal is reached the level's clock stands
            // still.
            if (!this.menuOpen && this.state == 2 && MenuScreen.menuMode == -1) {
                if (!this.levelComplete) {
                    GameScreen.totalElapsedMillis += System.currentTimeMillis() - this.levelStartTime;
                }
                this.elapsedTimeText = formatTime((int)GameScreen.totalElapsedMillis);
            }
            // Play, results and game over come back with the menu open, so play stays paused until
            // the player resumes.
            if (this.state == 2 || this.state == 9 || this.state == 10) {
                this.releaseKeys();
                this.setFrameInterval(35);
                this.setInputDelay(100);
                this.menuOpen = true;
                this.menuScreen.setupTouchZones();
                this.infoDialogOpen = false;
                this.restartConfirmOpen = false;
                MenuScreen.menuMode = -1;
            }
            // Before the first state (-1) there is nothing to stop; after that the player is
            // recreated if missing so that stop has an object to act on.
            if (this.state != -1) {
                if (GameScreen.musicPlayer == null) {
                    GameScreen.musicPlayer = new AudioPlayerImpl(this, 5);
                }
                stopAudio();
            }
        }
        else if (event != 2) {
            if (event == 5) {
                if (this.state != -1) {
                    if (GameScreen.musicPlayer == null) {
                        GameScreen.musicPlayer = new AudioPlayerImpl(this, 5);
                    }
                    // Music restarts on resume only when no menu is open and the title is not in
                    // the music question or its fades.
                    if (!this.menuOpen) {
                        if (this.menuScreen != null) {
                            if (!this.menuScreen.fading) {
                                stopAudio();
                                this.setMusicTrack(this.musicTrack);
                            }
                        }
                        else {
                            stopAudio();
                            this.setMusicTrack(this.musicTrack);
                        }
                    }
                    else {
                        stopAudio();
                    }
                }
            }
            else if (event == 4) {
                this.updateScreenSize();
                this.refreshLayout();
            }
        }
        // Every event also reaches the superclass after the handling above, including the ones
        // with no case here.
        super.onGameEvent(event);
    }

    public static boolean isTutorialOn() {
        return GameScreen.tutorialOn;
    }

    /**
     * Writes a record and returns true on success. On failure it shows the storage-error box as
     * state 11 and returns false. The dialog sprites are loaded here if boot has not loaded them
     * yet, and the box spans from sprite 4's bottom edge, measured up from the screen bottom, to
     * sprite 5's top.
     */
    private boolean saveRecord(final int id, final byte[] bytes) {
        if (!this.writeRecord(id, bytes)) {
            if (this.dialogSprites == null) {
                this.dialogSprites = ResourceLoader.loadSprites(8195);
                this.loadAnimationSet(8193);
            }
            this.startAnimation(91, 8193, 4);
            this.setFont(GameScreen.dialogFont);
            final int dialogY = ScreenSize.height + this.dialogSprites[4].getOffsetY(0) + this.dialogSprites[4].getHeight();
            final int dialogX = this.dialogSprites[4].getOffsetX(0);
            final int dialogHeight = this.dialogSprites[5].getOffsetY(0) - this.dialogSprites[4].getOffsetY(0) - this.dialogSprites[4].getHeight();
            final int dialogWidth = this.dialogSprites[4].getWidth();
            this.hintDialog = this.createDialog(this, GameScreen.dialogFont, this.getString(59), dialogX, dialogY, dialogWidth, dialogHeight);
            this.setLabels(-1, 18);
            // Also queued, so a failed save inside a state's entry code is not undone when the
            // tick sets state from nextState.
            this.state = this.nextState = 11;
            return false;
        }
        return true;
    }

    /**
     * Flips tutorialOn and stores it as record 20, a single byte that is 1 for on and 0 for off. A
     * failed write still leaves the flag flipped in memory and shows the storage-error box.
     */
    public final void toggleTutorial() {
        GameScreen.tutorialOn = !GameScreen.tutorialOn;
        SaveData.buffer = new byte[1];
        SaveData.bufferPos = 0;
        final byte[] array = { 0 };
        if (GameScreen.tutorialOn) {
            array[0] = 1;
        }
        this.saveRecord(20, array);
    }

    /**
     * Runs one frame. After polling input it applies any queued state change, runs the current
     * state's logic with the frame delta, steps the fade and finally routes a pointer press. A
     * drag over an open popup or the storage box ends the tick early with keys cleared.
     */
    public final void tick() {
        this.pollInput();
        if (GameScreen.modeSelectPending) {
            this.clearTouchZones();
            return;
        }
        System.currentTimeMillis();
        // Milliseconds since the previous frame; every timer, animation and rate in this tick is
        // scaled by it.
        final int delta = this.getFrameDelta();
        // Transitions run in two passes: the exit switch frees what the old state owned, then the
        // entry switch builds the new one. The order matters. Leaving 9 disposes menuScreen before
        // entering 5 creates a new MenuScreen, and leaving 2 releases the level sprites before
        // state 6 loads them again.
        if (this.nextState != -1) {
            switch (this.state) {
                // Leaving the title frees its menu and clears the two flags that shaped it, so the
                // next title starts from a plain unlock-based highlight.
                case 1: {
                    this.menuScreen.release();
                    this.menuScreen = null;
                    this.advanceLevel = false;
                    this.levelFailed = false;
                    break;
                }
                // Leaving play frees the Track and every sprite set level loading brought in.
                // objectList is not cleared here; the results entry and level load step 10 clear
                // it.
                case 2: {
                    this.pendingHint = null;
                    this.hintDialog = null;
                    this.trackView.dispose();
                    this.trackView = null;
                    TrigMath.clearSprites(GameScreen.trackSprites);
                    GameScreen.trackSprites = null;
                    TrigMath.clearSprites(this.arrowSprites);
                    this.arrowSprites = null;
                    TrigMath.clearSprites(this.flashSprites);
                    this.flashSprites = null;
                    TrigMath.clearSprites(GameScreen.markerSprites);
                    GameScreen.markerSprites = null;
                    TrigMath.clearSprites(GameScreen.extraSprites);
                    GameScreen.extraSprites = null;
                    TrigMath.clearSprites(GameScreen.effectSprites);
                    GameScreen.effectSprites = null;
                    TrigMath.clearSprites(this.hudFont);
                    this.hudFont = null;
                    TrigMath.clearSprites(this.scoreSprites);
                    this.scoreSprites = null;
                    TrigMath.clearSprites(Firework.sprites);
                    Firework.sprites = null;
                    TrigMath.clearSprites(this.goalSprites);
                    this.goalSprites = null;
                    TrigMath.clearSprites(this.mapTiles);
                    this.mapTiles = null;
                    break;
                }
                case 3: {
                    this.cutscene.dispose();
                    this.cutscene = null;
                    break;
                }
                case 4: {
                    this.cutscene.dispose();
                    this.cutscene = null;
                    break;
                }
                // Leaving results frees their fonts and the in-game menu; boot loading builds a
                // new MenuScreen after this.
                case 9: {
                    TrigMath.clearSprites(this.resultSmallFont);
                    TrigMath.clearSprites(this.resultLargeFont);
                    TrigMath.clearSprites(this.resultIcons);
                    this.resultSmallFont = null;
                    this.resultLargeFont = null;
                    this.resultIcons = null;
                    this.menuScreen.release();
                    this.menuModel = null;
                    this.menuScreen = null;
                    break;
                }
                // Leaving game over frees the font endLevel(false) loaded for it.
                case 10: {
                    TrigMath.clearSprites(this.gameOverFont);
                    this.gameOverFont = null;
                    break;
                }
                default:
                    break;
            }
            switch (this.nextState) {
                // Title entry picks the highlighted level: the unlocked index by default, 0 when
                // forceLevelOne is set, or the level after the one just finished. Example:
                // finishing selectedLevel 3 highlights 4 and navigates to page 11, while finishing
                // 19 queues state 8 and so the ending cutscene.
                case 1: {
                    this.menuScreen.selectedLevel = this.unlockedLevels;
                    if (this.forceLevelOne) {
                        this.menuScreen.selectedLevel = 0;
                    }
                    if (this.advanceLevel) {
                        if (this.selectedLevel < 19) {
                            this.menuScreen.selectedLevel = this.selectedLevel + 1;
                            this.menuScreen.navigate(11);
                        }
                        else {
                            this.setNextState(8);
                        }
                    }
                    else {
                        // The first title after boot asks about music (mode 10) before its menu.
                        this.menuScreen.navigate(GameScreen.logoShown ? 2 : 10);
                        GameScreen.logoShown = true;
                    }
                    this.setMusicTrack(0);
                    // The title menu fills the space from the bottom of its first frame down to
                    // the top of the soft-key strip.
                    final int top = this.menuScreen.menuFrames[0].offsetY + this.menuScreen.menuFrames[0].getHeight();
                    this.menuScreen.layout(ScreenSize.centerX, top, 0, ScreenSize.height - top - this.softKeyHeight);
                    if (this.state == 2 || this.state == 4) {
                        this.menuScreen.navigate(2);
                    }
                    break;
                }
                // Play entry shows labels 62 and 34 without the bar and starts the level's music
                // chosen at load step 39.
                case 2: {
                    this.setLabels(62, 34);
                    this.setLabelsVisible(false);
                    this.setMusicTrack(this.musicTrack);
                    break;
                }
                // Cutscene 0 is the intro before level 0 and cutscene 1 the ending; each shows
                // only the left label, string 27.
                case 3: {
                    this.cutscene = new CutsceneScreen(this);
                    this.cutscene.start(0);
                    this.setLabels(27, -1);
                    break;
                }
                case 4: {
                    this.cutscene = new CutsceneScreen(this);
                    this.cutscene.start(1);
                    this.setLabels(27, -1);
                    break;
                }
                // Boot entry creates a new MenuScreen, whose stages load in steps 1 to 9, and
                // progress sprites tinted by palette 1029. Level loading tints the same sprites
                // with palette 1030, and draws on white where boot draws on black.
                case 5: {
                    this.loadStep = 0;
                    this.menuScreen = new MenuScreen(this);
                    this.progressSprites = ResourceLoader.loadTintedSprites(1025, ResourceLoader.loadPalette(1029));
                    this.setLabels(-1, -1);
                    break;
                }
                case 6: {
                    this.loadStep = 0;
                    this.setInputDelay(100);
                    this.progressSprites = ResourceLoader.loadTintedSprites(1025, ResourceLoader.loadPalette(1030));
                    this.setLabels(-1, -1);
                    break;
                }
                // Results entry counts survivors, computes the score, merges it with the stored
                // best and unlocks the next level.
                case 9: {
                    this.resultIcons = ResourceLoader.loadSprites(4098);
                    ResourceLoader.preload(4108);
                    this.resultSmallFont = ResourceLoader.loadSprites(4097);
                    this.resultLargeFont = ResourceLoader.loadSprites(4096);
                    // Survivors are the summed sizes of all objects that are not loose. The list
                    // is cleared right after, so this loop is the last use of the level's objects.
                    this.survivorTotal = 0;
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        if (((GameObject)this.objectList.elementAt(i)).type != GameObject.TYPE_LOOSE) {
                            this.survivorTotal += ((GameObject)this.objectList.elementAt(i)).size;
                        }
                    }
                    this.objectList.removeAllElements();
                    final int elapsed = (int)GameScreen.totalElapsedMillis;
                    this.setLabels(-1, -1);
                    this.elapsedTimeText = formatTime(elapsed);
                    this.resultTime = elapsed;
                    this.resultCollected = this.collectedCount;
                    this.resultTotal = this.itemTotal;
                    this.resultSecrets = this.secretCount;
                    this.resultSurvivors = this.survivorTotal;
                    // Score: 600 minus whole seconds, plus 300 per survivor, 10 per item, 100 per
                    // combo and 300 per bonus. Example: 95,000 ms, 2 survivors, 30 items, 1 combo
                    // and no bonus give 600 - 95 + 600 + 300 + 100 = 1505. Past 600 s the time
                    // term turns negative.
                    this.resultScore = 600 - elapsed / 1000 + this.resultSurvivors * 300 + this.resultCollected * 10 + GameScreen.comboCount * 100 + this.bonusCount * 300;
                    int time = this.resultTime;
                    int collected = this.resultCollected;
                    int total = this.resultTotal;
                    int secrets = this.resultSecrets;
                    int survivors = this.resultSurvivors;
                    int score = this.resultScore;
                    // The stored record holds six ints in this order: time, collected, total,
                    // secrets, survivors, score. A stored time of 0, as seeded by the unlock
                    // below, counts as no time yet, so this run's time is taken; the other values
                    // keep the larger of stored and new.
                    SaveData.data = this.readRecord(this.levelRecordId);
                    SaveData.position = 0;
                    if (SaveData.data != null) {
                        final int storedTime = SaveData.readInt();
                        if (storedTime == 0) {
                            time = elapsed;
                        }
                        else {
                            time = Math.min(elapsed, storedTime);
                        }
                        collected = Math.max(this.resultCollected, SaveData.readInt());
                        total = Math.max(this.resultTotal, SaveData.readInt());
                        secrets = Math.max(this.resultSecrets, SaveData.readInt());
                        survivors = Math.max(this.resultSurvivors, SaveData.readInt());
                        score = Math.max(this.resultScore, SaveData.readInt());
                    }
                    // Six 4-byte ints make the 24-byte record.
                    SaveData.buffer = new byte[24];
                    SaveData.bufferPos = 0;
                    SaveData.writeInt(time);
                    SaveData.writeInt(collected);
                    SaveData.writeInt(total);
                    SaveData.writeInt(secrets);
                    SaveData.writeInt(survivors);
                    SaveData.writeInt(score);
                    this.saveRecord(this.levelRecordId, SaveData.buffer);
                    // Only a finish of a level beyond unlockedLevels writes progress. The progress
                    // record has two bytes: the unlocked index and, after level 19, a 1 with the
                    // index kept at 19. Example: finishing level 4 with unlockedLevels 4 writes 5
                    // and seeds level 5's record.
                    if (this.selectedLevel + 1 > this.unlockedLevels) {
                        final byte[] array = new byte[2];
                        array[0] = (byte)(this.selectedLevel + 1);
                        if (this.selectedLevel + 1 == 20) {
                            array[0] = 19;
                            array[1] = 1;
                        }
                        this.saveRecord(GameScreen.levelIds[19] + 1, array);
                        if (this.selectedLevel + 1 != 20) {
                            // The seeded record has zero time and zero counts but carries the next
                            // level's item total, read as the first short of its track resource.
                            SaveData.buffer = new byte[24];
                            SaveData.bufferPos = 0;
                            SaveData.writeInt(0);
                            SaveData.writeInt(0);
                            // TrigMath's reader opens the next level's resource only long enough
                            // to take that first short, and is released straight after.
                            TrigMath.openResource(GameScreen.levelIds[this.selectedLevel + 1]);
                            final short itemCount = TrigMath.nextShort();
                            TrigMath.releaseSource();
                            SaveData.writeInt(itemCount);
                            SaveData.writeInt(0);
                            SaveData.writeInt(0);
                            SaveData.writeInt(0);
                            this.saveRecord(GameScreen.levelIds[this.selectedLevel + 1], SaveData.buffer);
                        }
                    }
                    // A best flag is true when the merged value equals this run's value, so ties
                    // count, and a missing stored time makes bestTime true.
                    this.bestTime = (time == elapsed);
                    this.bestCollected = (collected == this.resultCollected);
                    this.bestSecrets = (secrets == this.resultSecrets);
                    this.bestSurvivors = (survivors == this.resultSurvivors);
                    this.bestScore = (score == this.resultScore);
                    this.setLabels(35, 34);
                    this.setLabelsVisible(true);
                    break;
                }
                default:
                    break;
            }
            this.state = this.nextState;
            this.nextState = -1;
        }
        switch (this.state) {
            // Title input maps to menu key bits: 1 up, 2 down, 4 left, 8 right, 16 confirm (keys
            // 8, 34, 21 or the left soft key), 32 right soft key, 64 back. While paused, any key
            // except 15 sends 64.
            case 1: {
                if (!this.paused) {
                    if (this.isDownPressed()) {
                        this.menuScreen.handleKey(2);
                    }
                    if (this.isUpPressed()) {
                        this.menuScreen.handleKey(1);
                    }
                    if (this.isLeftPressed()) {
                        this.menuScreen.handleKey(4);
                    }
                    if (this.isRightPressed()) {
                        this.menuScreen.handleKey(8);
                    }
                    if (this.isKeyPressed((byte)8) || this.isKeyPressed((byte)34) || this.isKeyPressed((byte)21) || this.isLeftSoftKey()) {
                        this.menuScreen.handleKey(16);
                    }
                    if (this.isRightSoftKey()) {
                        this.menuScreen.handleKey(32);
                    }
                    if (this.isLeftSoftKey()) {
                        this.menuScreen.handleKey(64);
                    }
                    // Key 21 also sends 64 unless the left label reads string 22, so in that case
                    // one press sends both 16 and 64 in the same tick.
                    if (this.isKeyPressed((byte)21) && this.labelTexts[0] != null && !this.labelTexts[0].equals(this.getString(22))) {
                        this.menuScreen.handleKey(64);
                    }
                }
                else if (this.anyKeyPressed() && !this.isKeyPressed((byte)15)) {
                    this.menuScreen.handleKey(64);
                }
                // pendingAction is read once per tick and reset to -1 below, so each action is
                // handled once. 3 passes event 3 on; 1 starts the highlighted level, with level 0
                // going through state 7 and the intro cutscene before loading.
                this.menuScreen.update(delta);
                final int result = this.menuScreen.pendingAction;
                if (result == 3) {
                    this.onGameEvent(3);
                }
                if (result == 1) {
                    final int selection = this.menuScreen.getSelectedLevel();
                    if (selection == 0) {
                        this.selectedLevel = 0;
                        this.setNextState(7);
                    }
                    else {
                        this.selectedLevel = selection;
                        this.setNextState(6);
                    }
                }
                this.menuScreen.pendingAction = -1;
                break;
            }
            case 2: {
                boolean inputLocked = false;
                boolean rotationLocked = false;
                // An empty list, or a lead whose radius fell below the 10 px (40960 in 20.12) it
                // spawns with, loses the level and shows labels 56 and 34.
                if (this.objectList.size() == 0) {
                    this.setFont(this.gameOverFont);
                    this.endLevel(false);
                    this.setLabels(56, 34);
                    this.setLabelsVisible(false);
                    break;
                }
                final GameObject lead = (GameObject)this.objectList.elementAt(0);
                if (lead.radius < 40960) {
                    this.endLevel(false);
                    this.setLabels(56, 34);
                    this.setLabelsVisible(false);
                    break;
                }
                // With the pause menu open only the menu runs; objects, camera and clock all stand
                // still.
                if (this.menuOpen) {
                    if (MenuScreen.menuMode == 2 && !this.updateAnimation(92, delta)) {
                        MenuScreen.menuMode = -1;
                    }
                    if (this.isDownPressed()) {
                        this.menuScreen.handleKey(2);
                    }
                    if (this.isUpPressed()) {
                        this.menuScreen.handleKey(1);
                    }
                    if (this.isLeftPressed()) {
                        this.menuScreen.handleKey(4);
                    }
                    if (this.isRightPressed()) {
                        this.menuScreen.handleKey(8);
                    }
                    if (this.isKeyPressed((byte)8) || this.isKeyPressed((byte)34) || this.isKeyPressed((byte)21) || this.isLeftSoftKey()) {
                        this.menuScreen.handleKey(16);
                        // The confirm may be key 27, which also drives split and gather. The flag
                        // holds those off until key 27 is released.
                        this.menuConfirmHeld = true;
                    }
                    if (this.isRightSoftKey()) {
                        this.menuScreen.handleKey(32);
                    }
                    if (this.isLeftSoftKey()) {
                        this.menuScreen.handleKey(64);
                    }
                    if (this.menuOpen) {
                        this.setLabels(-1, -1);
                    }
                    break;
                }
                // Info popup in play: opening animation 90 plays out, then 91 loops while the
                // popup is open. The right soft key closes it back to the menu with animation 92;
                // up and down scroll the text.
                if (this.infoDialogOpen) {
                    if (MenuScreen.menuMode == 0) {
                        if (!this.updateAnimation(90, delta)) {
                            MenuScreen.menuMode = 1;
                        }
                    }
                    else if (MenuScreen.menuMode == 1) {
                        this.updateAnimation(91, delta);
                    }
                    if (this.isRightSoftKey()) {
                        this.menuOpen = true;
                        this.menuScreen.setupTouchZones();
                        this.infoDialogOpen = false;
                        this.popupDialog = null;
                        GameScreen.musicPlayer.stop();
                        MenuScreen.menuMode = 2;
                        this.startAnimation(92, 8193, 5);
                        this.levelStartTime = System.currentTimeMillis();
                    }
                    else if (this.isDownPressed()) {
                        this.popupDialog.scroll(2);
                    }
                    else if (this.isUpPressed()) {
                        this.popupDialog.scroll(1);
                    }
                    break;
                }
                // Restart or quit prompt: the right soft key returns to the menu. The left soft
                // key confirms and queues state 5, boot loading back to the title, for menu id 5,
                // or state 6, reloading the level, for id 3.
                if (this.restartConfirmOpen) {
                    if (MenuScreen.menuMode == 0) {
                        if (!this.updateAnimation(90, delta)) {
                            MenuScreen.menuMode = 1;
                        }
                    }
                    else if (MenuScreen.menuMode == 1) {
                        this.updateAnimation(91, delta);
                    }
                    if (this.isRightSoftKey()) {
                        this.menuOpen = true;
                        this.menuScreen.setupTouchZones();
                        MenuScreen.menuMode = 2;
                        this.startAnimation(92, 8193, 5);
                        this.restartConfirmOpen = false;
                    }
                    else {
                        if (!this.isLeftSoftKey()) {
                            break;
                        }
                        this.menuOpen = false;
                        this.setupGameTouchZones();
                        this.restartConfirmOpen = false;
                        GameScreen.flashActive = false;
                        if (this.menuModel.getSelectedId() == 5) {
                            this.setNextState(5);
                        }
                        else if (this.menuModel.getSelectedId() == 3) {
                            this.setNextState(6);
                        }
                    }
                    this.popupDialog = null;
                    break;
                }
                // Pausing before the goal adds the finished segment to totalElapsedMillis, and
                // pausing freezes the on-screen time text. Resume resets levelStartTime.
                if (this.isRightSoftKey()) {
                    this.menuOpen = true;
                    this.menuScreen.setupTouchZones();
                    GameScreen.musicPlayer.stop();
                    if (!this.levelComplete) {
                        GameScreen.totalElapsedMillis += System.currentTimeMillis() - this.levelStartTime;
                    }
                    this.elapsedTimeText = formatTime((int)GameScreen.totalElapsedMillis);
                    stopAudio();
                    break;
                }
                // Objects in state 2 are the ones a tap split has marked; once none remain, the
                // flash screen ends.
                int splitCount = 0;
                for (int i = 0; i < this.objectList.size(); ++i) {
                    if (((GameObject)this.objectList.elementAt(i)).getState() == 2) {
                        ++splitCount;
                    }
                }
                if (splitCount == 0) {
                    GameScreen.flashActive = false;
                }
                // The world advances only on ticks where key 27, the left soft key, is not newly
                // pressed.
                if (!this.isLeftSoftKey()) {
                    // The tutorial stays active only on the track whose id is levelIds[0], and
                    // only while tutorialOn. A hint of type 5 also ends it.
                    if (this.trackView.getTrackId() != GameScreen.levelIds[0]) {
                        GameScreen.tutorialActive = false;
                    }
                    else if (!isTutorialOn()) {
                        GameScreen.tutorialActive = false;
                    }
                    // The vector passed to applyGravity follows the negated view angle, so turning
                    // the view turns it; its x and y parts are scaled down by 500 and 600.
                    final int sinValue = TrigMath.sin(-GameScreen.viewRotation);
                    final int cosValue = TrigMath.cos(-GameScreen.viewRotation);
                    final int gravityX = -cosValue / 500;
                    final int gravityY = sinValue / 600;
                    // Adding 2048 before >> 12 rounds to the nearest pixel. Example: 100.5 px is
                    // 411648; plus 2048 is 413696, which shifts to 101. The camera is set again at
                    // the end of the tick, after the objects have moved.
                    this.cameraX = lead.x + 2048 >> 12;
                    this.cameraY = lead.y + 2048 >> 12;
                    GameObject.setViewRotation(GameScreen.viewRotation);
                    this.trackView.setCamera(this.cameraX, this.cameraY);
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        ((GameObject)this.objectList.elementAt(i)).applyGravity(gravityX, gravityY, delta);
                    }
                    if (GameScreen.bonusCountdown > 0) {
                        --GameScreen.bonusCountdown;
                    }
                    this.trackView.updateVisibleArea(this.frameCounter);
                    final int minCol = this.trackView.minCol;
                    final int maxCol = this.trackView.maxCol;
                    final int minRow = this.trackView.minRow;
                    final int maxRow = this.trackView.maxRow;
                    // Visible cells are 240 px square, offset by the track origin. The window
                    // spans from the first visible cell's left/top edge to the last visible cell's
                    // right/bottom edge. Each edge marks objects past it only when it is not the
                    // track's own edge on that side.
                    final int left = minCol * 240 + this.trackView.originX;
                    final int right = maxCol * 240 + this.trackView.originX + 240;
                    final int top = minRow * 240 + this.trackView.originY;
                    final int bottom = maxRow * 240 + this.trackView.originY + 240;
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        final GameObject obj = (GameObject)this.objectList.elementAt(i);
                        final int ox = obj.x >> 12;
                        final int oy = obj.y >> 12;
                        // An object past the window on a side that is not the track's own edge
                        // goes to state 8, followed off screen, unless it is in state 4 or 5, and
                        // it sets arrowDirection from its side. A state 1 object inside the window
                        // also goes to 8.
                        if ((ox < left && minCol != 0) || (ox > right && maxCol != this.trackView.cols - 1) || (oy < top && minRow != 0) || (oy > bottom && maxRow != this.trackView.rows - 1)) {
                            if (obj.getState() != 4 && obj.getState() != 5) {
                                obj.setState(8);
                                if (ox < left) {
                                    if (oy < top) {
                                        GameScreen.arrowDirection = 7;
                                    }
                                    else if (oy > bottom) {
                                        GameScreen.arrowDirection = 5;
                                    }
                                    else {
                                        GameScreen.arrowDirection = 6;
                                    }
                                }
                                else if (ox > right) {
                                    if (oy < top) {
                                        GameScreen.arrowDirection = 1;
                                    }
                                    else if (oy > bottom) {
                                        GameScreen.arrowDirection = 3;
                                    }
                                    else {
                                        GameScreen.arrowDirection = 2;
                                    }
                                }
                                else if (oy < top) {
                                    GameScreen.arrowDirection = 0;
                                }
                                else if (oy > bottom) {
                                    GameScreen.arrowDirection = 4;
                                }
                            }
                        }
                        else if (obj.getState() == 1) {
                            obj.setState(8);
                        }
                    }
                    // A state 8 object whose rotated screen position, taken relative to the camera
                    // stored on it at the last render, lies within its own radius of the screen
                    // goes back to state 0.
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        final GameObject obj = (GameObject)this.objectList.elementAt(i);
                        if (obj.getState() == 8) {
                            final int dx = (obj.x >> 12) - (obj.camX >> 12);
                            final int dy = (obj.y >> 12) - (obj.camY >> 12);
                            final int r = obj.radius >> 12;
                            final int sin = TrigMath.sin(GameScreen.viewRotation);
                            final int cos = TrigMath.cos(GameScreen.viewRotation);
                            final int sx = (dx * cos - dy * sin >> 12) + ScreenSize.centerX;
                            final int sy = (dx * sin + dy * cos >> 12) + ScreenSize.centerY;
                            if (sx >= -r && sx <= ScreenSize.width + r && sy >= -r && sy <= ScreenSize.height + r) {
                                obj.setState(0);
                            }
                        }
                    }
                    // Counts come from the previous render, which refills indicatorCounts. A
                    // slot's timer therefore runs only while its edge indicator was drawn.
                    for (int slot = 0; slot < this.indicatorTimers.length; ++slot) {
                        if (this.indicatorCounts[slot] != 0) {
                            this.indicatorTimers[slot] += delta;
                            this.indicatorIcons[slot] = 44;
                        }
                        // After 20 s shown, this slot's objects still in state 1 or 8 are removed;
                        // j-- keeps the index on the next element after a removal. The slot then
                        // shows icon 45 + slot, and render resets the timer once the count is zero
                        // and the icon is back to 44.
                        if (this.indicatorTimers[slot] > 20000) {
                            for (int j = 0; j < this.objectList.size(); ++j) {
                                final GameObject obj = (GameObject)this.objectList.elementAt(j);
                                if (obj.indicatorSlot == slot && (obj.getState() == 1 || obj.getState() == 8)) {
                                    this.objectList.removeElementAt(j--);
                                }
                            }
                            this.indicatorIcons[slot] = slot + 45;
                        }
                        // Whenever the current icon's animation reports it has finished, slot 45 +
                        // slot is restarted and the icon goes back to 44.
                        if (!this.updateAnimation(this.indicatorIcons[slot], delta)) {
                            getInstance().startAnimation(slot + 45, 2052, 9);
                            this.indicatorIcons[slot] = 44;
                        }
                    }
                    // The order matters: the track updates first, then each live object moves
                    // under the current angle while removed ones run their dying step, then the
                    // track's object pass, which may empty the list.
                    this.trackView.update(delta);
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        final GameObject obj = (GameObject)this.objectList.elementAt(i);
                        if (!obj.isRemoved()) {
                            obj.updateMotion(GameScreen.viewRotation);
                        }
                        else {
                            obj.updateDying();
                        }
                    }
                    this.trackView.updateObjects();
                    if (this.objectList.size() == 0) {
                        this.endLevel(false);
                        this.setLabels(56, 34);
                        this.setLabelsVisible(false);
                        break;
                    }
                    this.trackView.checkGoals();
                    // Merging: each player object absorbs at most one overlapping object per tick,
                    // taking its mass and size. j starts at 1, so element 0, the lead, is never
                    // absorbed.
                    for (int i = 0; i < this.objectList.size(); ++i) {
                        final GameObject obj = (GameObject)this.objectList.elementAt(i);
                        if (obj.type == GameObject.TYPE_PLAYER) {
                            final int ox = obj.x >> 12;
                            final int oy = obj.y >> 12;
                            final int r = obj.radius >> 12;
                            for (int j = 1; j < this.objectList.size(); ++j) {
                                if (j != i) {
                                    final GameObject other = (GameObject)this.objectList.elementAt(j);
                                    final int otherX = other.x >> 12;
                                    final int otherY = other.y >> 12;
                                    final int otherR = other.radius >> 12;
                                    // Overlap is tested on squared distances to avoid a square
                                    // root. A loose object can only be picked up after its age
                                    // passes 200. While gatherMode is on, any overlapping
                                    // unjointed object merges.
                                    if (other.joint == null && obj.joint == null && other.getState() != 4 && other.getState() != 5 && (ox - otherX) * (ox - otherX) + (oy - otherY) * (oy - otherY) < (r + otherR) * (r + otherR) && ((other.type == GameObject.TYPE_LOOSE && other.age > 200) || GameScreen.gatherMode)) {
                                        obj.addMass(other.getMass());
                                        obj.addSize(other.size);
                                        obj.sticky = false;
                                        obj.onGround = false;
                                        this.objectList.removeElementAt(j);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (this.objectList.size() == 0) {
                        break;
                    }
                    // A pending hint or a won level locks both steering and actions. A won level
                    // also stops gathering.
                    if (this.pendingHint != null || this.levelComplete) {
                        inputLocked = true;
                        rotationLocked = true;
                    }
                    if (this.hintState == 1) {
                        rotationLocked = true;
                        inputLocked = true;
                    }
                    if (this.levelComplete) {
                        GameScreen.gatherMode = false;
                        GameScreen.gatherTimer = 0;
                    }
                    // Held steer keys turn the angle at the same rate both ways, so holding both
                    // leaves it unchanged.
                    if (!rotationLocked) {
                        if (this.isRightHeld()) {
                            GameScreen.rotationAngle += delta * 258048 / 1000;
                        }
                        if (this.isLeftHeld()) {
                            GameScreen.rotationAngle -= delta * 258048 / 1000;
                        }
                    }
                    // Releasing one steer key while the other is up restarts the idle time, which
                    // then grows on every tick.
                    if ((this.isRightReleased() && !this.isLeftHeld()) || (this.isLeftReleased() && !this.isRightHeld())) {
                        GameScreen.steerIdleTime = 0;
                    }
                    GameScreen.steerIdleTime += delta;
                    // Clamp to ±86016, which is ±21 whole units of viewRotation.
                    if (GameScreen.rotationAngle > 86016) {
                        GameScreen.rotationAngle = 86016;
                    }
                    if (GameScreen.rotationAngle < -86016) {
                        GameScreen.rotationAngle = -86016;
                    }
                    // Drift back to level: after the idle threshold with no steer key held, or at
                    // once while locked, the angle moves toward 0 at the steering rate and stops
                    // at exactly 0 instead of passing it.
                    if (GameScreen.chargeKeyMode) {
                        if ((GameScreen.steerIdleTime > 700 && !this.isRightHeld() && !this.isLeftHeld()) || rotationLocked) {
                            if (GameScreen.rotationAngle > 0) {
                                GameScreen.rotationAngle -= delta * 258048 / 1000;
                                if (GameScreen.rotationAngle < 0) {
                                    GameScreen.rotationAngle = 0;
                                }
                            }
                            else if (GameScreen.rotationAngle < 0) {
                                GameScreen.rotationAngle += delta * 258048 / 1000;
                                if (GameScreen.rotationAngle > 0) {
                                    GameScreen.rotationAngle = 0;
                                }
                            }
                        }
                    }
                    else if ((GameScreen.steerIdleTime > 350 && !this.isRightHeld() && !this.isLeftHeld()) || rotationLocked) {
                        if (GameScreen.rotationAngle > 0) {
                            GameScreen.rotationAngle -= delta * 258048 / 1000;
                            if (GameScreen.rotationAngle < 0) {
                                GameScreen.rotationAngle = 0;
                            }
                        }
                        else if (GameScreen.rotationAngle < 0) {
                            GameScreen.rotationAngle += delta * 258048 / 1000;
                            if (GameScreen.rotationAngle > 0) {
                                GameScreen.rotationAngle = 0;
                            }
                        }
                    }
                    // >> 12 rounds toward minus infinity, so a small negative angle such as -100
                    // gives -1, not 0.
                    GameScreen.viewRotation = GameScreen.rotationAngle >> 12;
                    // The cooldown runs down even while input is locked.
                    this.chargeCooldown -= delta;
                    if (!inputLocked) {
                        if (GameScreen.chargeKeyMode) {
                            // Releasing key 18 jumps every non-loose object touching a wall or
                            // ground, and every object in state 6 or 7, with the charged power.
                            // With more than one object each loses its single flag, and state 6
                            // objects restart the flash animations when getAnimationState(0) is
                            // above 0.
                            if (this.isKeyReleased((byte)18)) {
                                for (int i = 0; i < this.objectList.size(); ++i) {
                                    final GameObject obj = (GameObject)this.objectList.elementAt(i);
                                    if (this.objectList.size() != 1) {
                                        obj.single = false;
                                    }
                                    if ((obj.type != GameObject.TYPE_LOOSE && (obj.touchingWall || obj.onGround)) || obj.getState() == 7 || obj.getState() == 6) {
                                        obj.jump(this.chargePower);
                                    }
                                    if (obj.getState() == 6 && this.getAnimationState(0) > 0) {
                                        this.startAnimation(12, 2050, 0);
                                        this.startAnimation(13, 2050, 1);
                                        this.startAnimation(14, 2050, 2);
                                        obj.flashTimer = 0;
                                    }
                                }
                                this.chargePower = 0;
                                this.chargeCooldown = 500;
                            }
                            // Holding key 18 charges once the cooldown is below 0 and keeps the
                            // idle time at 0, so the view does not drift back meanwhile.
                            if (this.isKeyHeld((byte)18) && this.chargeCooldown < 0) {
                                this.chargePower += delta << 4;
                                if (this.chargePower > 8704) {
                                    this.chargePower = 8704;
                                }
                                GameScreen.steerIdleTime = 0;
                            }
                        }
                        else {
                            // Two-key scheme: a jump fires when one steer key is released while
                            // the other is held, or both are released in the same tick. Charging
                            // needs both held.
                            if ((this.isRightReleased() && this.isLeftHeld()) || (this.isLeftReleased() && this.isRightHeld()) || (this.isLeftReleased() && this.isRightReleased())) {
                                for (int i = 0; i < this.objectList.size(); ++i) {
                                    final GameObject obj = (GameObject)this.objectList.elementAt(i);
                                    if (this.objectList.size() != 1) {
                                        obj.single = false;
                                    }
                                    if ((obj.type != GameObject.TYPE_LOOSE && (obj.touchingWall || obj.onGround)) || obj.getState() == 7 || obj.getState() == 6) {
                                        obj.jump(this.chargePower);
                                    }
                                    if (obj.getState() == 6 && this.getAnimationState(0) > 0) {
                                        this.startAnimation(12, 2050, 0);
                                        this.startAnimation(13, 2050, 1);
                                        this.startAnimation(14, 2050, 2);
                                        obj.flashTimer = 0;
                                    }
                                }
                                this.chargePower = 0;
                                this.chargeCooldown = 500;
                            }
                            if (this.isLeftHeld() && this.isRightHeld() && this.chargeCooldown < 0) {
                                this.chargePower += delta << 4;
                                if (this.chargePower > 8704) {
                                    this.chargePower = 8704;
                                }
                            }
                        }
                        // A hold of key 27 longer than 500 ms turns on gatherMode, but only with
                        // more than one object. menuConfirmHeld and tutorialActive both suppress
                        // it.
                        if (this.actionHoldTime > 500 && !this.menuConfirmHeld && !GameScreen.tutorialActive) {
                            if (this.objectList.size() > 1) {
                                GameScreen.gatherMode = true;
                                // gatherTimer accumulates first and fires while its hundreds
                                // digit is a multiple of 5: the first 100 ms of every 500 ms.
                                // Example: 520 → 5 % 5 = 0, so it fires; 650 → 6, so it does not.
                                if ((GameScreen.gatherTimer += delta) / 100 % 5 == 0) {
                                    final int leadX = lead.x;
                                    lead.sticky = false;
                                    // Each pulse unsticks every object and marks it as gathering;
                                    // only grounded player objects get a push.
                                    for (int i = 0; i < this.objectList.size(); ++i) {
                                        final GameObject obj = (GameObject)this.objectList.elementAt(i);
                                        obj.sticky = false;
                                        obj.gathering = true;
                                        if (obj.getState() != 4 && obj.getState() != 5 && obj.type == GameObject.TYPE_PLAYER && obj.onGround) {
                                            // Grounded player objects are thrown towards the
                                            // lead's x with an upward push of -2850. An object at
                                            // exactly leadX, the lead included, gets no push.
                                            if (obj.x > leadX) {
                                                obj.velocityX = -this.gatherSpeedX;
                                                obj.velocityY = -this.gatherSpeedY;
                                            }
                                            else if (obj.x < leadX) {
                                                obj.velocityX = this.gatherSpeedX;
                                                obj.velocityY = -this.gatherSpeedY;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if (this.actionHoldTime > 0 && !this.isKeyHeld((byte)27) && !this.menuConfirmHeld && !GameScreen.tutorialActive) {
                            for (int i = 0; i < this.objectList.size(); ++i) {
                                final GameObject obj = (GameObject)this.objectList.elementAt(i);
                                if (obj.getState() == 0 && obj.size > 1) {
                                    obj.setState(2);
                                    GameScreen.flashActive = true;
                                }
                            }
                        }
                        else {
                            // Every other case, including no hold at all, turns gather off.
                            GameScreen.gatherMode = false;
                        }
                        // Updated after the checks above, so on the release tick they still see
                        // the full hold time.
                        if (this.isKeyHeld((byte)27)) {
                            this.actionHoldTime += delta;
                        }
                        else {
                            this.actionHoldTime = 0;
                        }
                    }
                    // Keeps the three flash animations looping for as long as the flash lasts.
                    if (GameScreen.flashActive) {
                        if (!this.updateAnimation(12, delta)) {
                            this.startAnimation(12, 2050, 0);
                        }
                        if (!this.updateAnimation(13, delta)) {
                            this.startAnimation(13, 2050, 1);
                        }
                        if (!this.updateAnimation(14, delta)) {
                            this.startAnimation(14, 2050, 2);
                        }
                    }
                    if (this.pendingHint != null && this.objectList.size() != 0) {
                        final GameObject first = (GameObject)this.objectList.elementAt(0);
                        switch (this.hintState) {
                            case 1:
                                // Hint flow. 1 waits for rotation 0 and a slow or resting lead. 2
                                // plays the intro, then builds the text box. 3 waits for any of
                                // the listed keys. 4 plays the outro, then dismisses. Input and
                                // rotation stay locked while pendingHint is set.
                                if (GameScreen.viewRotation == 0 && (TrigMath.hypot(first.velocityX, first.velocityY) < 150 || first.resting)) {
                                    this.hintState = 2;
                                    this.startAnimation(6, 8193, 0);
                                }
                                break;
                            case 2:
                                if (!this.updateAnimation(6, delta)) {
                                    this.hintState = 3;
                                    this.setFont(GameScreen.dialogFont);
                                    // The hint box is placed from dialog sprites 8 and 9: x is
                                    // anchored to the screen's right edge, and the height is the
                                    // gap between sprite 8's bottom and sprite 9's top.
                                    int dialogX = ScreenSize.width + this.dialogSprites[8].getOffsetX(0);
                                    int dialogWidth = this.dialogSprites[8].getWidth();
                                    int dialogY = ScreenSize.height + this.dialogSprites[8].getOffsetY(0) + this.dialogSprites[8].getHeight();
                                    final int dialogHeight = this.dialogSprites[9].getOffsetY(0) - this.dialogSprites[8].getOffsetY(0) - this.dialogSprites[8].getHeight();
                                    final String text = this.pendingHint.getText();
                                    // A frame wider than screen width minus 20 is narrowed by 20
                                    // and moved 10 px right.
                                    if (dialogWidth > ScreenSize.width - 20) {
                                        dialogWidth -= 20;
                                        dialogX += 10;
                                    }
                                    // Shifted left by half of any screen width beyond 240.
                                    // Example: a 320 px screen moves it 40 px.
                                    final int centeredX = dialogX - (ScreenSize.width - 240 >> 1);
                                    if ("s240Taller".equals("s60wide")) {
                                        dialogY += 52;
                                    }
                                    else if ("s240Taller".equals("s60")) {
                                        dialogY += 5;
                                    }
                                    else if ("s240Taller".equals("s40short")) {
                                        dialogY += 54;
                                    }
                                    else if ("s240Taller".equals("s40")) {
                                        dialogY += 40;
                                    }
                                    this.hintDialog = new WrappedText(this, GameScreen.dialogFont, text, centeredX, dialogY, dialogWidth, dialogHeight, Graphics.HCENTER | Graphics.VCENTER);
                                    if (this.pendingHint.getType() == 5) {
                                        GameScreen.tutorialActive = false;
                                    }
                                }
                                break;
                            case 3:
                                this.updateAnimation(6, delta);
                                // Any of these keys closes the hint, which plays its outro frames
                                // before it is dismissed.
                                if (this.isKeyPressed((byte)8) || this.isKeyPressed((byte)27) || this.isKeyPressed((byte)29)
                                        || this.isKeyPressed((byte)1) || this.isKeyPressed((byte)6) || this.isKeyPressed((byte)2)
                                        || this.isKeyPressed((byte)5) || this.isKeyPressed((byte)16) || this.isKeyPressed((byte)17)
                                        || this.isKeyPressed((byte)18) || this.isKeyPressed((byte)19) || this.isKeyPressed((byte)20)
                                        || this.isKeyPressed((byte)21) || this.isKeyPressed((byte)22) || this.isKeyPressed((byte)23)
                                        || this.isKeyPressed((byte)24) || this.isKeyPressed((byte)25) || this.isKeyPressed((byte)15)
                                        || this.isKeyPressed((byte)4)) {
                                    this.hintState = 4;
                                    this.startAnimation(6, 8193, 2);
                                }
                                break;
                            case 4:
                                if (!this.updateAnimation(6, delta)) {
                                    this.pendingHint.dismiss();
                                    this.pendingHint = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    this.updateFinish(delta);
                    // menuConfirmHeld is set when a menu confirm uses key 27. Clearing it only on
                    // release keeps that same press from counting as a split or gather after the
                    // menu closes.
                    if (this.isKeyReleased((byte)27)) {
                        this.menuConfirmHeld = false;
                    }
                    // After a win, releasing the left soft key skips the rest of the finish and
                    // goes straight to results.
                    if (this.levelComplete && this.isLeftSoftKeyReleased()) {
                        this.setNextState(9);
                    }
                    this.cameraX = lead.x + 2048 >> 12;
                    this.cameraY = lead.y + 2048 >> 12;
                    GameObject.setViewRotation(GameScreen.viewRotation);
                    this.trackView.setCamera(this.cameraX, this.cameraY);
                }
                break;
            }
            case 3: {
                // The intro cutscene leads into loading level 0; the ending one returns to the
                // title through boot loading with advanceLevel cleared.
                this.cutscene.update(delta);
                if (this.cutscene.isFinished()) {
                    this.setNextState(6);
                }
                break;
            }
            case 4: {
                this.cutscene.update(delta);
                if (this.cutscene.isFinished()) {
                    this.advanceLevel = false;
                    this.setNextState(5);
                }
                break;
            }
            case 5: {
                this.loadTick = true;
                if (!this.loadTick) {
                    return;
                }
                this.loadTick = false;
                // Step 0 loads the soft-key sprites and the three tinted fonts. The fonts are
                // static and loaded only when still null, so a later boot reuses them.
                switch (this.loadStep) {
                    case 0: {
                        this.softKeySprites = ResourceLoader.loadSprites(1026);
                        this.loadAnimationSet(1031);
                        GameScreen.softKeyLeftWidth = this.softKeySprites[0].getWidth();
                        GameScreen.softKeyTileWidth = this.softKeySprites[1].getWidth();
                        this.softKeyHeight = this.softKeySprites[1].getHeight();
                        this.softKeyRightWidth = this.softKeySprites[2].getWidth();
                        if (GameScreen.dialogFont == null) {
                            GameScreen.dialogFont = ResourceLoader.loadTintedSprites(7168, ResourceLoader.loadPalette(7173));
                        }
                        if (GameScreen.softKeyFont == null) {
                            GameScreen.softKeyFont = ResourceLoader.loadTintedSprites(7168, ResourceLoader.loadPalette(7171));
                        }
                        if (GameScreen.menuFont == null) {
                            GameScreen.menuFont = ResourceLoader.loadTintedSprites(7168, ResourceLoader.loadPalette(7172));
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Steps 1 to 9 load menu stages 0 to 8, one per tick, and the boot bar shows
                // loadStep / 9.
                if (this.loadStep > 0 && this.loadStep < 10) {
                    this.menuScreen.loadStage(this.loadStep - 1);
                }
                // At step 9, in the same tick as the last menu stage, the dialog sprites load and
                // the storage probe runs. A failed write has already switched to state 11 inside
                // saveRecord.
                if (this.loadStep >= 9) {
                    this.dialogSprites = ResourceLoader.loadSprites(8195);
                    this.loadAnimationSet(8193);
                    this.startAnimation(91, 8193, 4);
                    // a large dummy record checks that the record store has room before continuing
                    if (this.saveRecord(21, new byte[50000])) {
                        this.saveRecord(21, null);
                        this.setNextState(1);
                        this.setNextState(1);
                        return;
                    }
                    return;
                }
                if (this.loadStep < 38) {
                    ++this.loadStep;
                }
                break;
            }
            case 6: {
                // Level loading runs one step per tick, and later steps use what earlier ones
                // built: the menu model (1) before its MenuScreen (2), the ids and theme (9) and
                // the cleared list (10) before the Track (15), and Track loading (16 to 40) around
                // the spawn at 39.
                switch (this.loadStep) {
                    case 1: {
                        this.menuSprites = ResourceLoader.loadSprites(5121);
                        this.menuModel = new MenuView();
                        this.menuModel.clear();
                        // The pause menu items use ids 0 resume, 2 info, 3 restart, 7 the tutorial
                        // switch showing its current setting, and 5 quit, all on page 4;
                        // onMenuAction dispatches on these ids.
                        this.menuModel.addItem(this.getString(29), 4, 0, 0);
                        this.menuModel.addItem(this.getString(12), 4, 2, 0);
                        this.menuModel.addItem(this.getString(30), 4, 3, 0);
                        this.menuModel.addItem(new Object[] { this.getString(53), this.getString(54) }, 4, 7, 3, isTutorialOn() ? 0 : 1, 2);
                        this.menuModel.addItem(this.getString(28), 4, 5, 0);
                        this.menuModel.commit();
                        break;
                    }
                    case 2: {
                        // The in-game menu gets its own MenuScreen over the step 1 model, laid out
                        // from one line height down to the screen bottom.
                        this.menuScreen = new MenuScreen(this, this.menuModel);
                        this.menuScreen.menuView.showPage(4);
                        final int lineHeight = this.getLineHeight();
                        this.menuScreen.layout(ScreenSize.centerX, lineHeight, 0, ScreenSize.height - lineHeight);
                        break;
                    }
                    case 3: {
                        // Steps 3 to 8 load the HUD, flash, indicator and object sprites. Steps 4
                        // to 7 start slots 12 to 14 (flash) and 36 to 48 (direction arrows 36 to
                        // 43, indicator icons 44 to 48).
                        this.hudFont = ResourceLoader.loadSprites(2058);
                        this.scoreSprites = ResourceLoader.loadSprites(2057);
                        break;
                    }
                    case 4: {
                        this.flashSprites = ResourceLoader.loadSprites(2060);
                        this.loadAnimationSet(2050);
                        this.startAnimation(12, 2050, 0);
                        this.startAnimation(13, 2050, 1);
                        this.startAnimation(14, 2050, 2);
                        break;
                    }
                    case 5: {
                        this.loadAnimationSet(2052);
                        this.startAnimation(44, 2052, 8);
                        this.startAnimation(45, 2052, 9);
                        this.startAnimation(46, 2052, 9);
                        this.startAnimation(47, 2052, 9);
                        this.startAnimation(48, 2052, 9);
                        this.startAnimation(36, 2052, 0);
                        break;
                    }
                    case 6: {
                        this.startAnimation(37, 2052, 1);
                        this.startAnimation(38, 2052, 2);
                        this.startAnimation(39, 2052, 3);
                        this.startAnimation(40, 2052, 4);
                        break;
                    }
                    case 7: {
                        this.startAnimation(41, 2052, 5);
                        this.startAnimation(42, 2052, 6);
                        this.startAnimation(43, 2052, 7);
                        break;
                    }
                    case 8: {
                        GameScreen.bonusSprites = ResourceLoader.loadSprites(2064);
                        GameScreen.eyeSprites = ResourceLoader.loadSprites(2065);
                        GameScreen.pegSprites = ResourceLoader.loadSprites(2066);
                        GameScreen.pathStopSprites = ResourceLoader.loadSprites(2067);
                        GameScreen.stalkSprites = ResourceLoader.loadSprites(2068);
                        GameScreen.sparkleSprites = ResourceLoader.loadSprites(2062);
                        this.arrowSprites = ResourceLoader.loadSprites(2070);
                        GameScreen.markerSprites = ResourceLoader.loadSprites(2063);
                        GameScreen.extraSprites = ResourceLoader.loadSprites(2069);
                        Firework.init(this);
                        break;
                    }
                    case 9: {
                        // The level id serves as both track id and save record id, and the theme
                        // cycles every five levels. Example: level 7 gives theme 2.
                        this.levelRecordId = GameScreen.levelIds[this.selectedLevel];
                        this.trackId = this.levelRecordId;
                        this.themeIndex = this.selectedLevel % 5;
                        break;
                    }
                    case 10: {
                        // Per-level counters, indicators, angle and the object list are reset
                        // before the Track created at step 15 receives the list.
                        this.collectedCount = 0;
                        this.secretCount = 0;
                        this.bonusCount = 0;
                        GameScreen.comboCount = 0;
                        this.indicatorIcons = new int[4];
                        this.indicatorTimers = new int[4];
                        this.indicatorOffsets = new int[4][2];
                        this.indicatorPositions = new int[4][2];
                        this.indicatorCounts = new int[4];
                        GameScreen.viewRotation = 0;
                        GameScreen.rotationAngle = 0;
                        this.objectList.removeAllElements();
                        break;
                    }
                    case 11: {
                        // WorldContext is pointed at this screen and list before the Track is
                        // built.
                        WorldContext.screen = this;
                        WorldContext.objects = this.objectList;
                        GameScreen.trackSprites = ResourceLoader.loadSprites(2054);
                        this.loadAnimationSet(2048);
                        this.startAnimation(7, 2048, 0);
                        this.startAnimation(8, 2048, 1);
                        this.startAnimation(9, 2048, 1);
                        this.startAnimation(10, 2048, 1);
                        break;
                    }
                    case 12: {
                        this.pendingHint = null;
                        this.hintState = 0;
                        break;
                    }
                    case 13: {
                        this.goalSprites = ResourceLoader.loadSprites(2061);
                        this.loadAnimationSet(2051);
                        this.startAnimation(35, 2051, 0);
                        this.levelComplete = false;
                        break;
                    }
                    case 15: {
                        this.trackView = new Track(this, this.trackId, this.objectList, this.themeIndex);
                        break;
                    }
                    default:
                        break;
                }
                // Steps 16 to 40 each let the Track load one more part, 25 calls in all.
                if (this.loadStep > 15 && this.loadStep <= 40) {
                    this.trackView.loadNext();
                }
                // Step 39 spawns the lead at the track's start, points the camera there, binds
                // collision and ground to the list, starts the level clock and picks tiles and
                // music by theme: themes 0, 1 and 3 play track 1, themes 2 and 4 track 3.
                if (this.loadStep == 39) {
                    this.spawnObject(this.trackView.startX, this.trackView.startY, 40960);
                    this.cameraX = this.trackView.startX >> 12;
                    this.cameraY = this.trackView.startY >> 12;
                    CollisionSystem.bindList(this.objectList);
                    GroundSystem.bindList(this.objectList);
                    GameScreen.totalElapsedMillis = 0L;
                    this.levelStartTime = System.currentTimeMillis();
                    switch (this.themeIndex) {
                        case 0: {
                            this.mapTiles = ResourceLoader.loadSprites(13312);
                            this.musicTrack = 1;
                            break;
                        }
                        case 1: {
                            this.mapTiles = ResourceLoader.loadSprites(12288);
                            this.musicTrack = 1;
                            break;
                        }
                        case 2: {
                            this.mapTiles = ResourceLoader.loadSprites(15360);
                            this.musicTrack = 3;
                            break;
                        }
                        case 3: {
                            this.mapTiles = ResourceLoader.loadSprites(14336);
                            this.musicTrack = 1;
                            break;
                        }
                        case 4: {
                            this.mapTiles = ResourceLoader.loadSprites(11264);
                            this.musicTrack = 3;
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (this.loadStep > 39) {
                    System.gc();
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex) {}
                }
                // At 50 play is queued and the game touch zones are built, which needs menuSprites
                // from step 1. The counter then stays at 50.
                if (this.loadStep == 50) {
                    this.setNextState(2);
                    this.setupGameTouchZones();
                }
                if (this.loadStep < 50) {
                    ++this.loadStep;
                }
                break;
            }
            case 7: {
                // States 7 and 8 only hop on the next tick to the intro (3) and ending (4)
                // cutscenes.
                this.setNextState(3);
                break;
            }
            case 8: {
                this.setNextState(4);
                break;
            }
            case 9: {
                this.updateResults(delta);
                break;
            }
            case 10: {
                // Game over: the right soft key opens the menu. The left soft key retries: it runs
                // the restart menu action, then clears the popup flags that action set, the win,
                // fail and finish state, and queues state 6 to reload the level. With an overlay
                // open, updateOverlay takes the input instead.
                if (!this.menuOpen && !this.infoDialogOpen && !this.restartConfirmOpen) {
                    if (this.isRightSoftKey()) {
                        this.menuOpen = true;
                        this.menuScreen.setupTouchZones();
                        GameScreen.musicPlayer.stop();
                        break;
                    }
                    if (this.isLeftSoftKey()) {
                        this.onMenuAction(1, 4, 3, 0);
                        this.levelFailed = false;
                        this.levelComplete = false;
                        this.finishStage = 0;
                        this.menuOpen = false;
                        this.setupGameTouchZones();
                        this.restartConfirmOpen = false;
                        this.infoDialogOpen = false;
                        this.setNextState(6);
                        GameScreen.flashActive = false;
                    }
                    break;
                }
                this.updateOverlay(delta);
                break;
            }
            case 11: {
                // Storage-error box: the right soft key or key 4 passes event 3 on, and up and
                // down scroll the text. The label is set again each tick, which setLabels turns
                // into a no-op.
                this.updateAnimation(91, delta);
                if (!this.isRightSoftKey() && !this.isKeyPressed((byte)4)) {
                    if (this.isDownPressed()) {
                        this.hintDialog.scroll(2);
                    }
                    else if (this.isUpPressed()) {
                        this.hintDialog.scroll(1);
                    }
                }
                else {
                    this.onGameEvent(3);
                }
                this.setLabels(-1, 18);
                break;
            }
            default:
                break;
        }
        // Fade: alpha moves linearly with transitionTime; at the end type 1 becomes 2 and type 3
        // becomes 4, each with a 100 ms input delay.
        if (this.transitionType != 0) {
            this.transitionTime += delta;
            if (this.transitionTime >= this.transitionDuration) {
                if (this.transitionType == 1) {
                    this.transitionType = 2;
                    this.setInputDelay(100);
                }
                else if (this.transitionType == 3) {
                    this.transitionType = 4;
                    this.setInputDelay(100);
                }
            }
            else if (this.transitionType == 1) {
                this.transitionAlpha = 255 - 255 * this.transitionTime / this.transitionDuration;
            }
            else if (this.transitionType == 3) {
                this.transitionAlpha = 255 * this.transitionTime / this.transitionDuration;
            }
        }
        // Pointer: zone 3 clears the menu's touch highlight; zone 2 over an open popup or the
        // storage box drags the text and ends the tick with keys cleared; zone 1 with only the
        // menu open selects the item under the pointer.
        if (GameScreen.pointerActive = this.isPointerPressed()) {
            if ((GameScreen.pointerZone = this.getPointerZone()) == 3 && this.menuScreen != null) {
                this.menuScreen.resetTouch(-1);
            }
            if (GameScreen.pointerZone == 2 && (MenuScreen.menuMode == 1 || this.infoDialogOpen || this.state == 11)) {
                if (this.menuScreen != null) {
                    this.menuScreen.handleDrag();
                }
                this.clearKeys();
                return;
            }
            if (GameScreen.pointerZone == 1 && this.menuOpen && !this.restartConfirmOpen && !this.infoDialogOpen) {
                if (this.menuScreen != null) {
                    this.menuScreen.selectItemAt();
                    return;
                }
            }
            else if (this.menuScreen != null) {
                this.menuScreen.resetTouch(-1);
            }
        }
    }

    /**
     * Clears the menu's touch highlight when the pointer lifts.
     */
    protected final void pointerReleased(final int x, final int y) {
        super.pointerReleased(x, y);
        if (this.menuScreen != null) {
            this.menuScreen.resetTouch(-1);
        }
    }

    /**
     * Draws the current state, then, once any state exists, the soft-key labels and the fade cover
     * over everything else.
     */
    public final void render(final Graphics graphics) {
        System.out.println(new StringBuffer().append("state : ").append(this.state).toString());
        graphics.setFont(GameScreen.defaultFont);
        if (GameScreen.modeSelectPending) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            graphics.setColor(16777215);
            graphics.drawString("选择", ScreenSize.centerX, ScreenSize.centerY - 10, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("模式.", ScreenSize.centerX, ScreenSize.centerY + 10, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        this.paintStartTime = System.currentTimeMillis();
        switch (this.state) {
            case 1: {
                this.menuScreen.paint(graphics);
                ++this.frameCounter;
                break;
            }
            case 2: {
                this.renderGame(graphics);
                break;
            }
            case 3: {
                this.cutscene.render(graphics);
                break;
            }
            case 4: {
                this.cutscene.render(graphics);
                break;
            }
            // Boot bar 5 px below progress sprite 0: outline, inner fill, then progress of width
            // (w - 2) * loadStep / 9. Level loading uses / 50. Example there: a 102 px frame at
            // step 25 draws 100 * 25 / 50 = 50 px.
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                drawLoadingImage(graphics);
                graphics.setColor(6645093);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0), ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5, this.progressSprites[0].getWidth(), this.progressBarHeight);
                graphics.setColor(15132390);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0) + 1, ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5 + 1, this.progressSprites[0].getWidth() - 2, this.progressBarHeight - 2);
                graphics.setColor(16235037);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0) + 1, ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5 + 1, (this.progressSprites[0].getWidth() - 2) * this.loadStep / 9, this.progressBarHeight - 2);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                drawLoadingImage(graphics);
                graphics.setColor(6645093);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0), ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5, this.progressSprites[0].getWidth(), this.progressBarHeight);
                graphics.setColor(15132390);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0) + 1, ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5 + 1, this.progressSprites[0].getWidth() - 2, this.progressBarHeight - 2);
                graphics.setColor(16235037);
                graphics.fillRect(ScreenSize.centerX + this.progressSprites[0].getOffsetX(0) + 1, ScreenSize.centerY + this.progressSprites[0].getOffsetY(0) + this.progressSprites[0].getHeight() + 5 + 1, (this.progressSprites[0].getWidth() - 2) * this.loadStep / 50, this.progressBarHeight - 2);
                break;
            }
            // Results at fixed positions: rows at y 72 to 232 for survivors, items against the
            // level total, secrets, time and score, with 10 and 3 drawn as fixed second numbers. A
            // star at x 192 marks each best. Hidden while an overlay is open.
            case 9: {
                graphics.setColor(15202303);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                if (!this.menuOpen && !this.infoDialogOpen && !this.restartConfirmOpen) {
                    graphics.setColor(0);
                    this.setFont(this.resultLargeFont);
                    this.drawText(graphics, new StringBuffer().append("").append(this.resultSurvivors).toString(), 116, 72, Graphics.BOTTOM | Graphics.RIGHT);
                    this.resultIcons[3].draw(graphics, 120, 72, 0);
                    this.setFont(this.resultSmallFont);
                    this.drawText(graphics, "10", 124, 72, Graphics.TOP | Graphics.LEFT);
                    this.resultIcons[4].draw(graphics, 48, 72, 0);
                    if (this.bestSurvivors) {
                        graphics.drawImage(GameScreen.starImage, 192, 67, 0);
                    }
                    this.setFont(this.resultLargeFont);
                    this.drawText(graphics, new StringBuffer().append("").append(this.resultCollected).toString(), 116, 112, Graphics.BOTTOM | Graphics.RIGHT);
                    this.resultIcons[3].draw(graphics, 120, 112, 0);
                    this.setFont(this.resultSmallFont);
                    this.drawText(graphics, new StringBuffer().append("").append(this.resultTotal).toString(), 124, 112, Graphics.TOP | Graphics.LEFT);
                    this.resultIcons[5].draw(graphics, 48, 112, 0);
                    if (this.bestCollected) {
                        graphics.drawImage(GameScreen.starImage, 192, 107, 0);
                    }
                    this.setFont(this.resultLargeFont);
                    this.drawText(graphics, new StringBuffer().append("").append(this.resultSecrets).toString(), 116, 152, Graphics.BOTTOM | Graphics.RIGHT);
                    this.resultIcons[3].draw(graphics, 120, 152, 0);
                    this.setFont(this.resultSmallFont);
                    this.drawText(graphics, "3", 124, 152, Graphics.TOP | Graphics.LEFT);
                    this.resultIcons[6].draw(graphics, 48, 152, 0);
                    if (this.bestSecrets) {
                        graphics.drawImage(GameScreen.starImage, 192, 147, 0);
                    }
                    this.setFont(this.resultLargeFont);
                    this.resultIcons[7].draw(graphics, 48, 192, 0);
                    this.drawText(graphics, this.elapsedTimeText, 120, 192 - this.getLineHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    if (this.bestTime) {
                        graphics.drawImage(GameScreen.starImage, 192, 187, 0);
                    }
                    this.drawText(graphics, "分数:", 48, 232 - this.getLineHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    this.drawText(graphics, new StringBuffer().append("").append(this.resultScore).toString(), 120, 232 - this.getLineHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    if (this.bestScore) {
                        graphics.drawImage(GameScreen.starImage, 192, 227, 0);
                    }
                }
                // While the menu closes (menuMode 2) only animation 92 is drawn; otherwise the
                // menu items are.
                if (this.menuOpen) {
                    if (MenuScreen.menuMode == 2) {
                        this.drawAnimation(graphics, this.dialogSprites, 92, ScreenSize.centerX, ScreenSize.height, 0);
                    }
                    else {
                        this.menuScreen.paintItems(graphics);
                    }
                }
                if (!this.infoDialogOpen && !this.restartConfirmOpen) {
                    break;
                }
                if (MenuScreen.menuMode == 0) {
                    this.drawAnimation(graphics, this.dialogSprites, 90, ScreenSize.centerX, ScreenSize.height, 0);
                    break;
                }
                if (MenuScreen.menuMode == 1) {
                    this.drawAnimation(graphics, this.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
                    graphics.setColor(0);
                    this.popupDialog.paintWithArrows(graphics, this.softKeySprites[3], this.softKeySprites[4]);
                }
                break;
            }
            // The game-over text is centred; an open menu first clears a fixed 240 × 320 area
            // behind its items.
            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                this.setFont(this.gameOverFont);
                graphics.setColor(16711935);
                this.drawText(graphics, "游戏结束", ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.BOTTOM);
                if (this.menuOpen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.menuScreen.paintItems(graphics);
                }
                if (!this.infoDialogOpen && !this.restartConfirmOpen) {
                    break;
                }
                if (MenuScreen.menuMode == 0) {
                    this.drawAnimation(graphics, this.dialogSprites, 90, ScreenSize.centerX, ScreenSize.height, 0);
                    break;
                }
                if (MenuScreen.menuMode == 1) {
                    this.drawAnimation(graphics, this.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
                    graphics.setColor(0);
                    this.popupDialog.paintWithArrows(graphics, this.softKeySprites[3], this.softKeySprites[4]);
                }
                break;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                this.drawAnimation(graphics, this.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
                this.hintDialog.paint(graphics);
                this.hintDialog.paintWithArrows(graphics, this.softKeySprites[3], this.softKeySprites[4]);
                break;
            }
            default:
                break;
        }
        // The soft-key font is used unless the title menu is in its state 10, and labels are
        // hidden while menuMode is 0 or 2.
        if (this.state != -1) {
            if (this.menuScreen != null && this.menuScreen.getState() != 10) {
                this.setFont(GameScreen.softKeyFont);
            }
            else if (this.menuScreen == null) {
                this.setFont(GameScreen.softKeyFont);
            }
            graphics.setColor(65535);
            // Labels are hidden while a popup opens or the menu closes (menuMode 0 or 2).
            if (this.labelTexts[0] != null && MenuScreen.menuMode != 0 && MenuScreen.menuMode != 2) {
                String leftPrefix = "";
                if ("".trim().length() > 0) {
                    leftPrefix = new StringBuffer().append(leftPrefix).append(": ").toString();
                }
                // Left bar: (text width + 5) / tile width tiles from x 0, then end cap sprite 2.
                // Example: 50 px of text with 8 px tiles gives 55 / 8 = 6 tiles, 48 px, plus the
                // cap.
                if (this.labelBarVisible) {
                    final int tiles = (this.getTextWidth(new StringBuffer().append(leftPrefix).append(this.labelTexts[0]).toString()) + 5) / GameScreen.softKeyTileWidth;
                    int x = 0;
                    for (int i = 0; i < tiles; ++i) {
                        this.softKeySprites[1].draw(graphics, x, 2 + ScreenSize.height - this.softKeySprites[1].getHeight(), 0);
                        x += this.softKeySprites[1].getWidth();
                    }
                    this.softKeySprites[2].draw(graphics, x, 2 + ScreenSize.height - this.softKeySprites[1].getHeight(), 0);
                }
                this.drawText(graphics, new StringBuffer().append(leftPrefix).append(this.labelTexts[0]).toString(), 5, ScreenSize.height, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.labelTexts[1] != null && MenuScreen.menuMode != 0 && MenuScreen.menuMode != 2) {
                String rightPrefix = "";
                if ("".trim().length() > 0) {
                    rightPrefix = new StringBuffer().append(rightPrefix).append(": ").toString();
                }
                // The right bar is built leftward from the screen edge with at least one tile,
                // then cap sprite 0 to its left.
                if (this.labelBarVisible) {
                    final int tiles = Math.max(1, (this.getTextWidth(new StringBuffer().append(rightPrefix).append(this.labelTexts[1]).toString()) + 5) / GameScreen.softKeyTileWidth);
                    int x = ScreenSize.width;
                    for (int j = 0; j < tiles; ++j) {
                        x -= this.softKeySprites[1].getWidth();
                        this.softKeySprites[1].draw(graphics, x, 2 + ScreenSize.height - this.softKeySprites[1].getHeight(), 0);
                    }
                    final int capX = x - this.softKeySprites[0].getWidth();
                    this.softKeySprites[0].draw(graphics, capX, 2 + ScreenSize.height - this.softKeySprites[1].getHeight(), 0);
                }
                this.drawText(graphics, new StringBuffer().append(rightPrefix).append(this.labelTexts[1]).toString(), ScreenSize.width - 5, ScreenSize.height, Graphics.BOTTOM | Graphics.RIGHT);
            }
            graphics.setColor(0);
            // The cover's alpha is clamped at 0 and masked to 0..255; type 4 stays fully covered
            // and also resets the stored alpha to 255.
            int transitionAlpha = this.transitionAlpha;
            if (transitionAlpha < 0) {
                transitionAlpha = 0;
            }
            final int alpha = transitionAlpha & 0xFF;
            if (this.transitionType == 1 || this.transitionType == 3) {
                this.fillTranslucent(graphics, 0, 0, 0, ScreenSize.height << 1, ScreenSize.width << 1, 0, alpha);
            }
            else if (this.transitionType == 4) {
                this.transitionAlpha = 255;
                this.fillTranslucent(graphics, 0, 0, 0, ScreenSize.height << 1, ScreenSize.width << 1, 0, alpha);
            }
        }
        System.currentTimeMillis();
    }

    /**
     * Rebuilds touch for play: zone 8 covers the screen above the bottom strip, zones 20 and 22
     * the bottom corners sized by menu sprite 2, and zone 18 the centre between the soft-key
     * areas. Zones start 10 px above the strip. Needs menuSprites from level load step 1.
     */
    private void setupGameTouchZones() {
        this.clearTouchZones();
        this.removeTouchZone((byte)8);
        this.removeTouchZone((byte)20);
        this.removeTouchZone((byte)22);
        this.removeTouchZone((byte)18);
        this.clearKeys();
        this.setTouchEnabled(false);
        final int stripY = ScreenSize.height - this.menuSprites[1].height;
        final short cornerWidth = this.menuSprites[2].width;
        final short cornerHeight = this.menuSprites[2].height;
        final int zoneTop = stripY - 10;
        final int jumpWidth = ScreenSize.width - (ScreenSize.softKeyWidth << 1) - 2;
        final int jumpHeight = this.menuSprites[3].height + 10;
        this.addTouchZone(ScreenSize.softKeyWidth + 1, zoneTop, jumpWidth, jumpHeight, (byte)18);
        this.addTouchZone(0, 0, ScreenSize.width, zoneTop, (byte)8);
        this.addTouchZone(0, zoneTop, cornerWidth, cornerHeight, (byte)20);
        this.addTouchZone(ScreenSize.width - cornerWidth, zoneTop, cornerWidth, cornerHeight, (byte)22);
    }

    public final void enableMusic() {
        this.musicEnabled = true;
    }

    public final void disableMusic() {
        this.musicEnabled = false;
    }

    public final void toggleMusic() {
        if (this.musicEnabled) {
            this.disableMusic();
        }
        else {
            this.enableMusic();
        }
    }

    /**
     * Loads music 0..3. Any other value only deselects. Playback starts only while musicEnabled
     * is true.
     */
    public final void setMusicTrack(final int musicTrack) {
        this.musicTrack = musicTrack;
        // Deselects the current track before loading the next one.
        GameScreen.musicPlayer.select(-1);
        switch (musicTrack) {
            case 0: {
                GameScreen.musicPlayer.load(0, 16387, -1, 0);
                break;
            }
            case 1: {
                GameScreen.musicPlayer.load(1, 16386, -1, 0);
                break;
            }
            case 2: {
                GameScreen.musicPlayer.load(2, 16384, 1, 0);
                break;
            }
            case 3: {
                GameScreen.musicPlayer.load(3, 16385, -1, 0);
                break;
            }
            default:
                break;
        }
        if (this.musicEnabled) {
            GameScreen.musicPlayer.play(musicTrack);
        }
    }

    private static void stopAudio() {
        GameScreen.musicPlayer.stop();
    }

    /**
     * Formats ms as minutes:seconds:hundredths, with seconds and hundredths padded to two digits.
     * Example: 83456 gives 1:23:45, and 5070 gives 0:05:07.
     */
    public static String formatTime(final int millis) {
        final int hundredths = millis % 1000 / 10;
        final int seconds = millis / 1000 % 60;
        final int minutes = millis / 1000 / 60;
        String hundredthsText = String.valueOf(hundredths);
        if (hundredths < 10) {
            hundredthsText = new StringBuffer().append("0").append(hundredthsText).toString();
        }
        String secondsText = new StringBuffer().append(String.valueOf(seconds)).append(":").append(hundredthsText).toString();
        if (seconds < 10) {
            secondsText = new StringBuffer().append("0").append(secondsText).toString();
        }
        return new StringBuffer().append(String.valueOf(minutes)).append(":").append(secondsText).toString();
    }

    /**
     * Draws the total size of all non-loose objects beside score sprite 0, centred on its height.
     */
    private void drawSurvivorCount(final Graphics graphics, final int x, final int y) {
        int survivors = 0;
        for (int i = 0; i < this.objectList.size(); ++i) {
            if (((GameObject)this.objectList.elementAt(i)).type != GameObject.TYPE_LOOSE) {
                survivors += ((GameObject)this.objectList.elementAt(i)).size;
            }
        }
        this.setFont(this.hudFont);
        this.drawText(graphics, Integer.toString(survivors), this.scoreSprites[0].offsetX + this.scoreSprites[0].getWidth() + 8, this.scoreSprites[0].offsetY + (this.scoreSprites[0].getHeight() >> 1) - (this.hudFont[0].getHeight() >> 1), 0);
        this.scoreSprites[0].draw(graphics, 0, 0, 0);
    }

    /**
     * Adds a new object at x, y in 20.12 with the given radius to the shared list. It becomes the
     * lead only if the list was empty.
     */
    public final GameObject spawnObject(final int x, final int y, final int radius) {
        final GameObject obj = new GameObject(x, y, radius, this);
        this.objectList.addElement(obj);
        return obj;
    }

    /**
     * Adds a path-following object to the shared list with a radius of 40960, 10 px.
     */
    public final GameObject spawnPathObject(final int x, final int y, final int radius, final int type, final int[] points, final int speed, final int pause) {
        final GameObject obj = new GameObject(x, y, 40960, type, points, speed, pause, this);
        this.objectList.addElement(obj);
        return obj;
    }

    /**
     * Returns the instance the constructor stored, typed as SaveData.
     */
    public static SaveData getInstance() {
        return GameScreen.currentScreen;
    }

    /**
     * Counted into the results and 10 points each in the score.
     */
    public final void onItemCollected() {
        ++this.collectedCount;
    }

    /**
     * Counted into the score at 300 each.
     */
    public final void onBonus() {
        ++this.bonusCount;
    }

    /**
     * Delegates to the track's test at x, y.
     */
    public final boolean isBlocked(final int x, final int layer, final int y) {
        return this.trackView.isBlocked(x, y);
    }

    public final boolean isBlockedTile(final int tile) {
        return this.trackView.isBlockedTile(tile);
    }

    /**
     * Rotates the rectangle's corners about the camera by angle and rejects it when it lies
     * fully past one screen edge. Which corner is tested per edge depends on the sign of the
     * angle. Angle 0 uses plain offsets.
     */
    public final boolean isRectVisible(final int left, final int top, final int right, final int bottom, final int cameraX, final int cameraY, final int angle) {
        final int cx = ScreenSize.centerX;
        final int cy = ScreenSize.centerY;
        final int cos = TrigMath.cos(angle);
        final int sin = TrigMath.sin(angle);
        final int leftX = left - cameraX;
        final int topY = top - cameraY;
        final int rightX = right - cameraX;
        final int bottomY = bottom - cameraY;
        // Each corner is turned about the camera with the rotation matrix in 20.12, rounded by
        // adding 2048 before >> 12, then moved to the screen centre.
        final int topLeftX = (leftX * cos - topY * sin + 2048 >> 12) + cx;
        final int topLeftY = (leftX * sin + topY * cos + 2048 >> 12) + cy;
        final int bottomRightX = (rightX * cos - bottomY * sin + 2048 >> 12) + cx;
        final int bottomRightY = (rightX * sin + bottomY * cos + 2048 >> 12) + cy;
        final int topRightX = (rightX * cos - topY * sin + 2048 >> 12) + cx;
        final int topRightY = (rightX * sin + topY * cos + 2048 >> 12) + cy;
        final int bottomLeftX = (leftX * cos - bottomY * sin + 2048 >> 12) + cx;
        final int bottomLeftY = (leftX * sin + bottomY * cos + 2048 >> 12) + cy;
        if (angle < 0) {
            if (topLeftX > ScreenSize.width) {
                return false;
            }
            if (bottomRightX < 0) {
                return false;
            }
            if (topRightY > ScreenSize.height) {
                return false;
            }
            if (bottomLeftY < 0) {
                return false;
            }
        }
        else if (angle > 0) {
            if (bottomLeftX > ScreenSize.width) {
                return false;
            }
            if (topRightX < 0) {
                return false;
            }
            if (topLeftY > ScreenSize.height) {
                return false;
            }
            if (bottomRightY < 0) {
                return false;
            }
        }
        else {
            // Angle 0 needs no rotation, so the raw offsets from the camera are compared with the
            // screen.
            if (leftX * 100 / 100 + cx > ScreenSize.width) {
                return false;
            }
            if (rightX * 100 / 100 + cx < 0) {
                return false;
            }
            if (topY * 100 / 100 + cy > ScreenSize.height) {
                return false;
            }
            if (bottomY * 100 / 100 + cy < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attaches the joint to the object and also registers it with the Track.
     */
    public final void attachJoint(final GameObject obj, final Joint joint) {
        obj.attach(joint);
        this.trackView.addJoint(joint);
    }

    /**
     * Counted into the results as secrets found.
     */
    public final void onSecretFound() {
        ++this.secretCount;
    }

    /**
     * Ends the level once; after a win, both kinds of call are ignored. false marks failure,
     * queues game over (10) and loads its font. true closes the clock stretch, plays track 2,
     * shows labels 27 and 34, takes the Track's item total and starts the finish at stage 1.
     */
    public final void endLevel(final boolean b) {
        if (this.levelComplete) {
            return;
        }
        if (!b) {
            this.levelFailed = true;
            this.nextState = 10;
            this.gameOverFont = ResourceLoader.loadTintedSprites(7168, ResourceLoader.loadPalette(7170));
            return;
        }
        GameScreen.totalElapsedMillis += System.currentTimeMillis() - this.levelStartTime;
        this.setMusicTrack(2);
        this.levelComplete = true;
        this.setLabels(27, 34);
        this.itemTotal = this.trackView.itemCount;
        this.finishStage = 1;
        // Every object restarts the flash animations; one of size above 1 also goes to state 3,
        // ends the flash and starts bonusCountdown at 5.
        for (int i = 0; i < this.objectList.size(); ++i) {
            if (((GameObject)this.objectList.elementAt(i)).size > 1) {
                ((GameObject)this.objectList.elementAt(i)).setState(3);
                GameScreen.flashActive = false;
                GameScreen.bonusCountdown = 5;
            }
            this.startAnimation(12, 2050, 0);
            this.startAnimation(13, 2050, 1);
            this.startAnimation(14, 2050, 2);
        }
    }

    /**
     * Ignored when the tutorial is off. Only one hint is held at a time; others arriving meanwhile
     * are dropped, but a type 5 still ends the tutorial.
     */
    public final void showHint(final Hint pendingHint) {
        if (!GameScreen.tutorialOn) {
            return;
        }
        if (this.pendingHint == null) {
            this.pendingHint = pendingHint;
            this.hintState = 1;
        }
        if (pendingHint.getType() == 5) {
            GameScreen.tutorialActive = false;
        }
    }

    /**
     * Sends a state 0 object of size above 1 to state 3 and ends the flash screen; any other
     * object is left as it is.
     */
    public final void splitObject(final GameObject obj) {
        if (obj.getState() == 0 && obj.size > 1) {
            obj.setState(3);
            GameScreen.flashActive = false;
        }
    }

    /**
     * Draws play from back to front: background, track layers, goal drop, queued tiles, items and
     * props, objects, overlays, edge indicators, survivor count, hint box, fireworks, then the
     * menu or popup. It also refills the indicator data the next tick reads.
     */
    private void renderGame(final Graphics graphics) {
        if (this.objectList.size() == 0) {
            return;
        }
        this.trackView.setCamera(this.cameraX, this.cameraY);
        if (!GameScreen.flashActive) {
            // spanX and spanY are the track's scrollable span and are used as divisors. The track
            // needs at least two columns and two rows here.
            final int spanX = (this.trackView.cols - 1) * 240;
            final int spanY = (this.trackView.rows - 1) * 240;
            // The background scrolls in step with the camera across the track's span, as if 8
            // tiles wide. Example: 120 px tiles, a 240 px screen, 5 columns and cameraX 480 give
            // -((960 - 240) * 480 / 960) = -360, which wraps to 0.
            int offsetX = -((8 * this.mapTiles[0].getWidth() - ScreenSize.width) * this.cameraX / spanX);
            int offsetY = -((8 * this.mapTiles[0].getWidth() - ScreenSize.height) * this.cameraY / spanY);
            // Wraps the offset into 0..tile size by whole tiles, so the clipped pieces below cover
            // the screen.
            while (offsetX < 0 || offsetX > this.mapTiles[0].getWidth()) {
                if (offsetX < 0) {
                    offsetX += this.mapTiles[0].getWidth();
                }
                if (offsetX > this.mapTiles[0].getWidth()) {
                    offsetX -= this.mapTiles[0].getWidth();
                }
            }
            while (offsetY < 0 || offsetY > this.mapTiles[0].getHeight()) {
                if (offsetY < 0) {
                    offsetY += this.mapTiles[0].getHeight();
                }
                if (offsetY > this.mapTiles[0].getHeight()) {
                    offsetY -= this.mapTiles[0].getHeight();
                }
            }
            // Four clipped copies suffice when the screen is no wider than one tile; wider screens
            // draw six.
            if (ScreenSize.width <= this.mapTiles[0].getWidth()) {
                this.mapTiles[0].drawClipped(graphics, offsetX, offsetY, 0, 0, 0, offsetX, offsetY);
                this.mapTiles[0].drawClipped(graphics, offsetX - this.mapTiles[0].getWidth(), offsetY, 0, this.mapTiles[0].getWidth() - offsetX, 0, 0, offsetY);
                this.mapTiles[0].drawClipped(graphics, offsetX - this.mapTiles[0].getWidth(), offsetY - this.mapTiles[0].getHeight(), 0, this.mapTiles[0].getWidth() - offsetX, this.mapTiles[0].getHeight() - offsetY, 0, 0);
                this.mapTiles[0].drawClipped(graphics, offsetX, offsetY - this.mapTiles[0].getHeight(), 0, 0, this.mapTiles[0].getHeight() - offsetY, offsetX, 0);
            }
            else {
                this.mapTiles[0].drawClipped(graphics, offsetX, offsetY, 0, 0, 0, 0, offsetY);
                this.mapTiles[0].drawClipped(graphics, offsetX - this.mapTiles[0].getWidth(), offsetY, 0, this.mapTiles[0].getWidth() - offsetX, 0, 0, offsetY);
                this.mapTiles[0].drawClipped(graphics, offsetX - this.mapTiles[0].getWidth(), offsetY - this.mapTiles[0].getHeight(), 0, this.mapTiles[0].getWidth() - offsetX, this.mapTiles[0].getHeight() - offsetY, 0, 0);
                this.mapTiles[0].drawClipped(graphics, offsetX, offsetY - this.mapTiles[0].getHeight(), 0, 0, this.mapTiles[0].getHeight() - offsetY, 0, 0);
                this.mapTiles[0].drawClipped(graphics, offsetX + this.mapTiles[0].getWidth(), offsetY, 0, 0, 0, offsetX, offsetY);
                this.mapTiles[0].drawClipped(graphics, offsetX + this.mapTiles[0].getWidth(), offsetY - this.mapTiles[0].getHeight(), 0, 0, this.mapTiles[0].getHeight() - offsetY, offsetX, 0);
            }
            // The track background draws only in this branch; during the flash the screen stays
            // black behind the three flash animations.
            this.trackView.renderBackground(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation, this.frameCounter);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            this.drawAnimation(graphics, this.flashSprites, 12, 30, 0, 0);
            this.drawAnimation(graphics, this.flashSprites, 13, 120, 0, 0);
            this.drawAnimation(graphics, this.flashSprites, 14, 200, 0, 0);
        }
        this.trackView.renderBackLayer(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation, this.frameCounter);
        if (this.levelComplete) {
            final int exitX = this.trackView.getExitX();
            final int exitY = this.trackView.getExitY();
            final int dx = exitX - this.cameraX;
            final int dy = exitY - this.cameraY;
            final int sin = TrigMath.sin(GameScreen.viewRotation);
            final int cos = TrigMath.cos(GameScreen.viewRotation);
            final int sx = (dx * cos - dy * sin + 2048 >> 12) + ScreenSize.centerX;
            final int sy = (dx * sin + dy * cos + 2048 >> 12) + (ScreenSize.height >> 1);
            // After stage 1 the goal drops in over 2275 ms from the combined height of goal
            // sprites 0 and 5. Example: a drop of 80 at 1137 ms gives 80 - 80 * 1137 / 2275 = 80 -
            // 39 = 41 px still to fall.
            if (this.finishStage != 1) {
                final int drop = this.goalSprites[0].getHeight() + this.goalSprites[5].getHeight();
                int offset = 0;
                if (this.finishTimer < 2275) {
                    offset = drop - drop * this.finishTimer / 2275;
                }
                this.drawAnimation(graphics, this.goalSprites, 35, sx, sy + offset, 0);
            }
        }
        this.trackView.renderMidLayer(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation, this.frameCounter);
        this.trackView.renderDecals(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation);
        // Tiles, items and props go through one queue on layer 0 and are drawn together by flush.
        this.renderQueue.begin(graphics);
        this.renderQueue.setCamera(this.cameraX, this.cameraY);
        this.renderQueue.setRotation(GameScreen.viewRotation);
        this.renderQueue.setLayer(0);
        this.trackView.queueTiles(this.renderQueue, this.frameCounter, this.cameraX, this.cameraY, GameScreen.viewRotation);
        this.trackView.queueItems(this.renderQueue, this.cameraX, this.cameraY, GameScreen.viewRotation);
        this.trackView.queueProps(this.renderQueue, this.frameCounter, this.cameraX, this.cameraY, GameScreen.viewRotation);
        this.renderQueue.flush();
        this.trackView.renderFrontLayer(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation);
        final int leadX = ((GameObject)this.objectList.elementAt(0)).x;
        final int leadY = ((GameObject)this.objectList.elementAt(0)).y;
        // Counts and offsets are rebuilt from zero on each frame; timers carry over.
        for (int k = 0; k < this.indicatorCounts.length; ++k) {
            this.indicatorCounts[k] = 0;
            this.indicatorOffsets[k][0] = 0;
            this.indicatorOffsets[k][1] = 0;
        }
        // Each object gets the camera in 20.12 before it draws; the play tick later uses that
        // stored camera to bring state 8 objects back on screen.
        for (int l = 0; l < this.objectList.size(); ++l) {
            final GameObject obj = (GameObject)this.objectList.elementAt(l);
            obj.setCamera(this.cameraX << 12, this.cameraY << 12);
            GameObject.setViewRotation(GameScreen.viewRotation);
            obj.render(graphics);
            // For each off-screen object (state 8 or 1), the position relative to the lead is
            // turned into screen space and sorted into an edge slot.
            if (obj.getState() == 8 || obj.getState() == 1) {
                graphics.setColor(16711680);
                final int relX = (obj.x >> 12) - (leadX >> 12);
                final int relY = (obj.y >> 12) - (leadY >> 12);
                final int sin = TrigMath.sin(GameScreen.viewRotation);
                final int cos = TrigMath.cos(GameScreen.viewRotation);
                final int screenX = (relX * cos - relY * sin >> 12) + ScreenSize.centerX;
                final int screenY = (relX * sin + relY * cos >> 12) + ScreenSize.centerY;
                final int fromCentreX = screenX - ScreenSize.centerX;
                final int fromCentreY = screenY - ScreenSize.centerY;
                // The slope of the screen diagonal shrunk by the arrow size, in 20.12.
                // Example: 240×320 with a 20×20 arrow gives (300 << 12) / 220 = 5585, about 1.36.
                // Comparing against the two diagonals sorts objects into the four edge wedges.
                final int slope = (ScreenSize.height - this.arrowSprites[0].getHeight() << 12) / (ScreenSize.width - this.arrowSprites[0].getWidth());
                final int diagonalDownY = (slope * (screenX - ScreenSize.centerX) + 2048 >> 12) + ScreenSize.centerY;
                final int diagonalUpY = -(slope * (screenX - ScreenSize.centerX) + 2048 >> 12) + ScreenSize.centerY;
                // An object straight above, below or beside the centre is not sorted, which keeps
                // both divisions below away from zero.
                if (fromCentreX != 0 && fromCentreY != 0) {
                    // Ratios in 20.12: xPerY is dx / dy and yPerX is dy / dx, used to slide the
                    // indicator along its edge.
                    final int xPerY = (fromCentreX << 12) / fromCentreY;
                    final int yPerX = (fromCentreY << 12) / fromCentreX;
                    if (screenY >= diagonalDownY && screenY >= diagonalUpY) {
                        // When an object changes slot, the new slot takes over the old slot's
                        // timer, so moving between edges does not restart the 20 s limit.
                        if (obj.indicatorSlot != 0) {
                            this.indicatorTimers[0] = this.indicatorTimers[obj.indicatorSlot];
                        }
                        obj.indicatorSlot = 0;
                        // Bottom slot: y is fixed half an arrow inside the bottom edge, and x
                        // follows the line to the object through xPerY.
                        final int reachY = ScreenSize.centerY - this.arrowSprites[0].getHeight() / 2;
                        this.indicatorOffsets[0][0] = xPerY * reachY + 2048 >> 12;
                        this.indicatorOffsets[0][1] = reachY;
                        this.indicatorCounts[0] += obj.size;
                    }
                    else if (screenY >= diagonalDownY && screenY <= diagonalUpY) {
                        if (obj.indicatorSlot != 1) {
                            this.indicatorTimers[1] = this.indicatorTimers[obj.indicatorSlot];
                        }
                        obj.indicatorSlot = 1;
                        // Left slot: x is fixed half an arrow inside the left edge, and y follows
                        // yPerX.
                        final int reachX = ScreenSize.centerX - this.arrowSprites[0].getWidth() / 2;
                        final int edgeY = yPerX * reachX + 2048 >> 12;
                        this.indicatorOffsets[1][0] = -reachX;
                        this.indicatorOffsets[1][1] = -edgeY;
                        this.indicatorCounts[1] += obj.size;
                    }
                    else if (screenY <= diagonalDownY && screenY >= diagonalUpY) {
                        if (obj.indicatorSlot != 2) {
                            this.indicatorTimers[2] = this.indicatorTimers[obj.indicatorSlot];
                        }
                        obj.indicatorSlot = 2;
                        final int reachX = ScreenSize.centerX - this.arrowSprites[0].getWidth() / 2;
                        final int edgeY = yPerX * reachX + 2048 >> 12;
                        this.indicatorOffsets[2][0] = reachX;
                        this.indicatorOffsets[2][1] = edgeY;
                        this.indicatorCounts[2] += obj.size;
                    }
                    else if (screenY <= diagonalDownY && screenY <= diagonalUpY) {
                        if (obj.indicatorSlot != 3) {
                            this.indicatorTimers[3] = this.indicatorTimers[obj.indicatorSlot];
                        }
                        obj.indicatorSlot = 3;
                        // Top slot: y is fixed half an arrow inside the top edge, and x follows
                        // xPerY with its sign flipped.
                        final int reachY = ScreenSize.centerY - this.arrowSprites[0].getHeight() / 2;
                        final int edgeX = -(xPerY * reachY + 2048 >> 12);
                        this.indicatorOffsets[3][0] = edgeX;
                        this.indicatorOffsets[3][1] = -reachY;
                        this.indicatorCounts[3] += obj.size;
                    }
                }
            }
        }
        this.trackView.renderOverlays(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation);
        this.trackView.renderForeground(graphics, this.cameraX, this.cameraY, GameScreen.viewRotation);
        this.setFont(GameScreen.dialogFont);
        // Slots with objects draw the shared direction arrow, the icon and the count. A slot whose
        // objects were removed keeps drawing its 45..48 icon at the last position; any other empty
        // slot has its timer reset.
        for (int slot = 0; slot < this.indicatorOffsets.length; ++slot) {
            if (this.indicatorCounts[slot] != 0) {
                final int indicatorX = ScreenSize.centerX + this.indicatorOffsets[slot][0];
                final int indicatorY = ScreenSize.centerY + this.indicatorOffsets[slot][1];
                this.indicatorPositions[slot][0] = indicatorX;
                this.indicatorPositions[slot][1] = indicatorY;
                this.drawAnimation(graphics, this.arrowSprites, 36 + GameScreen.arrowDirection, indicatorX, indicatorY, 0);
                this.drawAnimation(graphics, this.arrowSprites, this.indicatorIcons[slot], indicatorX, indicatorY, 0);
                this.drawText(graphics, new StringBuffer().append("").append(this.indicatorCounts[slot]).toString(), indicatorX + 10, indicatorY - 8, 0);
            }
            else if (this.indicatorIcons[slot] >= 45 && this.indicatorIcons[slot] <= 48) {
                this.drawAnimation(graphics, this.arrowSprites, 36 + GameScreen.arrowDirection, this.indicatorPositions[slot][0], this.indicatorPositions[slot][1], 0);
                this.drawAnimation(graphics, this.arrowSprites, this.indicatorIcons[slot], this.indicatorPositions[slot][0], this.indicatorPositions[slot][1], 0);
            }
            else {
                this.indicatorTimers[slot] = 0;
            }
        }
        this.drawSurvivorCount(graphics, 0, 0);
        // The hint frames draw at the screen's bottom-right corner in hint states 2 to 4, with the
        // text box added only in state 3, once it exists.
        if (this.pendingHint != null) {
            switch (this.hintState) {
                case 2: {
                    this.drawAnimation(graphics, this.dialogSprites, 6, ScreenSize.width, ScreenSize.height, 0);
                    break;
                }
                case 3: {
                    this.drawAnimation(graphics, this.dialogSprites, 6, ScreenSize.width, ScreenSize.height, 0);
                    this.hintDialog.paint(graphics);
                    break;
                }
                case 4: {
                    this.drawAnimation(graphics, this.dialogSprites, 6, ScreenSize.width, ScreenSize.height, 0);
                    break;
                }
                default:
                    break;
            }
        }
        // Fireworks are drawn only in finish stage 3, when the emitters exist.
        if (this.levelComplete && this.finishStage == 3) {
            for (int i = 0; i < 5; ++i) {
                this.particleEmitters[i].render(graphics);
            }
        }
        // The menu shows the elapsed time frozen at pause in the top right.
        if (this.menuOpen) {
            this.setFont(this.hudFont);
            this.drawText(graphics, new StringBuffer().append("\u65f6\u95f4: ").append(this.elapsedTimeText).toString(), ScreenSize.width - 10, 10, Graphics.TOP | Graphics.RIGHT);
            if (MenuScreen.menuMode == 2) {
                this.drawAnimation(graphics, this.dialogSprites, 92, ScreenSize.centerX, ScreenSize.height, 0);
            }
            else {
                this.menuScreen.paintItems(graphics);
            }
        }
        if (this.infoDialogOpen || this.restartConfirmOpen) {
            this.setFont(this.hudFont);
            this.drawText(graphics, new StringBuffer().append("\u65f6\u95f4: ").append(this.elapsedTimeText).toString(), ScreenSize.width - 10, 10, Graphics.TOP | Graphics.RIGHT);
            if (MenuScreen.menuMode == 0) {
                this.drawAnimation(graphics, this.dialogSprites, 90, ScreenSize.centerX, ScreenSize.height, 0);
            }
            else if (MenuScreen.menuMode == 1) {
                this.drawAnimation(graphics, this.dialogSprites, 91, ScreenSize.centerX, ScreenSize.height, 0);
                this.popupDialog.paintWithArrows(graphics, this.softKeySprites[3], this.softKeySprites[4]);
            }
        }
        // Counted only when the level was drawn; an empty list returns early without counting.
        ++this.frameCounter;
    }

    public final void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * A held arrow steps the menus and scrolls the help; in play it stays one press, so a key held
     * since before a hint opened does not close it.
     */
    public final void keyRepeated(final int keyCode) {
        if (this.state != 2 || this.menuOpen || this.infoDialogOpen) {
            super.keyRepeated(keyCode);
        }
    }

    /**
     * Overlay input for results and game over, following the play states' flow: menu navigation,
     * the info popup and the restart or quit prompt, each stepped through menuMode's open, loop
     * and close animations.
     */
    private void updateOverlay(final int delta) {
        if (this.menuOpen) {
            if (MenuScreen.menuMode == 2 && !this.updateAnimation(92, delta)) {
                MenuScreen.menuMode = -1;
            }
            if (this.isDownPressed()) {
                this.menuScreen.handleKey(2);
            }
            if (this.isUpPressed()) {
                this.menuScreen.handleKey(1);
            }
            if (this.isLeftPressed()) {
                this.menuScreen.handleKey(4);
            }
            if (this.isRightPressed()) {
                this.menuScreen.handleKey(8);
            }
            if (this.isKeyPressed((byte)8) || this.isKeyPressed((byte)34) || this.isKeyPressed((byte)21) || this.isLeftSoftKey()) {
                this.menuScreen.handleKey(16);
                this.menuConfirmHeld = true;
            }
            if (this.isRightSoftKey()) {
                this.menuScreen.handleKey(32);
            }
            if (this.isLeftSoftKey()) {
                this.menuScreen.handleKey(64);
            }
            // A confirm may have closed the menu through resume, which sets its own labels.
            if (!this.menuOpen) {
                return;
            }
            if (this.menuModel.getSelectedId() == 4 || this.menuModel.getSelectedId() == 7) {
                this.setLabels(-1, -1);
            }
            else {
                this.setLabels(-1, -1);
            }
        }
        else if (this.infoDialogOpen) {
            if (MenuScreen.menuMode == 0) {
                if (!this.updateAnimation(90, delta)) {
                    MenuScreen.menuMode = 1;
                }
            }
            else if (MenuScreen.menuMode == 1) {
                this.updateAnimation(91, delta);
            }
            if (this.isRightSoftKey()) {
                this.menuOpen = true;
                this.menuScreen.setupTouchZones();
                this.infoDialogOpen = false;
                this.popupDialog = null;
                GameScreen.musicPlayer.stop();
                MenuScreen.menuMode = 2;
                this.startAnimation(92, 8193, 5);
                GameScreen.totalElapsedMillis += System.currentTimeMillis() - this.levelStartTime;
            }
            else if (this.isDownPressed()) {
                this.popupDialog.scroll(2);
            }
            else if (this.isUpPressed()) {
                this.popupDialog.scroll(1);
            }
        }
        else if (this.restartConfirmOpen) {
            if (MenuScreen.menuMode == 0) {
                if (!this.updateAnimation(90, delta)) {
                    MenuScreen.menuMode = 1;
                }
            }
            else if (MenuScreen.menuMode == 1) {
                this.updateAnimation(91, delta);
            }
            if (this.isRightSoftKey()) {
                this.menuOpen = true;
                this.menuScreen.setupTouchZones();
                MenuScreen.menuMode = 2;
                this.startAnimation(92, 8193, 5);
                this.restartConfirmOpen = false;
            }
            else {
                if (!this.isLeftSoftKey()) {
                    return;
                }
                this.menuOpen = false;
                this.setupGameTouchZones();
                this.restartConfirmOpen = false;
                GameScreen.flashActive = false;
                // Confirming queues state 5 for id 5 or state 6 for id 3; either takes effect on
                // the next tick.
                if (this.menuModel.getSelectedId() == 5) {
                    this.nextState = 5;
                }
                else if (this.menuModel.getSelectedId() == 3) {
                    this.nextState = 6;
                }
            }
            this.popupDialog = null;
        }
    }

    /**
     * Runs the win sequence while levelComplete, one stage per call from the play tick.
     */
    private void updateFinish(final int delta) {
        if (!this.levelComplete) {
            return;
        }
        if (this.objectList.size() == 0) {
            return;
        }
        final GameObject lead = (GameObject)this.objectList.elementAt(0);
        switch (this.finishStage) {
            case 1: {
                // Stage 1 waits until the lead is grounded, slower than 150 and the view is level;
                // until then the flash stays off.
                if (lead.onGround && TrigMath.hypot(lead.velocityX, lead.velocityY) < 150 && GameScreen.viewRotation == 0) {
                    this.startAnimation(35, 2051, 0);
                    this.finishStage = 2;
                    this.finishTimer = 0;
                }
                GameScreen.flashActive = false;
                break;
            }
            case 2: {
                this.updateAnimation(35, delta);
                this.finishTimer += delta;
                if (this.finishTimer > 2275) {
                    this.finishStage = 3;
                    // After 2275 ms five fireworks launch, each with a first value of seed * (i +
                    // 3) % 500 + 1200, which is 1200..1699 when the product is not negative.
                    final int seed = (int)System.currentTimeMillis();
                    this.particleEmitters = new Firework[5];
                    for (int i = 0; i < 5; ++i) {
                        this.particleEmitters[i] = new Firework(this);
                        this.particleEmitters[i].launch(seed * (i + 3) % 500 + 1200, ScreenSize.centerX, ScreenSize.height / 4, ScreenSize.width, ScreenSize.height / 3 << 1);
                    }
                }
                // Grounded objects are held in state 9 with no velocity, and their spin loses a
                // fifth per tick; for example 100, then 80, then 64.
                for (int j = 0; j < this.objectList.size(); ++j) {
                    final GameObject obj = (GameObject)this.objectList.elementAt(j);
                    if (obj.onGround) {
                        obj.setState(9);
                        obj.velocityX = 0;
                        obj.velocityY = 0;
                        if (obj.spin != 0) {
                            obj.spin -= obj.spin / 5;
                        }
                    }
                }
                break;
            }
            case 3: {
                final int seed = (int)System.currentTimeMillis();
                for (int k = 0; k < 5; ++k) {
                    // An emitter whose update returns true is relaunched; at 11375 ms in total the
                    // results are queued.
                    if (this.particleEmitters[k].update(delta)) {
                        this.particleEmitters[k].launch(seed * (k + 3) % 500 + 1200, ScreenSize.centerX, ScreenSize.height / 4, ScreenSize.width, ScreenSize.height / 3 << 1);
                    }
                }
                this.finishTimer += delta;
                if (this.finishTimer > 11375) {
                    this.nextState = 9;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Results: the left soft key reloads to the title through boot loading with advanceLevel set;
     * the right soft key opens the menu and stops music. With an overlay open, updateOverlay takes
     * input instead.
     */
    private void updateResults(final int delta) {
        if (!this.menuOpen && !this.infoDialogOpen && !this.restartConfirmOpen) {
            if (this.isLeftSoftKey()) {
                this.nextState = 5;
                this.advanceLevel = true;
                return;
            }
            if (this.isRightSoftKey()) {
                this.menuOpen = true;
                this.menuScreen.setupTouchZones();
                GameScreen.musicPlayer.stop();
            }
            return;
        }
        this.updateOverlay(delta);
    }

    /**
     * Queues boot loading, which builds a new title menu.
     */
    public final void requestReload() {
        this.nextState = 5;
    }

    private void setNextState(final int nextState) {
        this.nextState = nextState;
    }

    /**
     * Counted into the score at 100 each.
     */
    public static void onCombo() {
        ++GameScreen.comboCount;
    }

    /**
     * id is the menu item id as added in level load step 1. Id 7 toggles the tutorial, id 4
     * toggles music playback. With flags == 1 and page == 4 it acts on the chosen item: 0 resume,
     * 2 info text, 3 restart prompt, 5 quit prompt, 6 ending cutscene.
     */
    public final void onMenuAction(final int flags, final int page, final int id, final int value) {
        if (id == 7 && page == 4) {
            this.toggleTutorial();
        }
        // The music item toggles on flag bits 2 or 4, not on a plain confirm (flags 1).
        if (id == 4 && (flags & 0x6) != 0x0) {
            this.toggleMusic();
        }
        // Popups span from dialog sprite 4's bottom, measured up from the screen bottom, to sprite
        // 5's top; a frame wider than screen width minus 20 is narrowed by 20 and moved 10 right.
        if (flags == 1 && page == 4) {
            final int dialogY = ScreenSize.height + this.dialogSprites[4].getOffsetY(0) + this.dialogSprites[4].getHeight();
            int dialogX = this.dialogSprites[4].getOffsetX(0);
            final int dialogHeight = this.dialogSprites[5].getOffsetY(0) - this.dialogSprites[4].getOffsetY(0) - this.dialogSprites[4].getHeight();
            int dialogWidth = this.dialogSprites[4].getWidth();
            if (dialogWidth > ScreenSize.width - 20) {
                dialogWidth -= 20;
                dialogX += 10;
            }
            switch (id) {
                // Resume closes the menu, restores the labels for the current state (play, won
                // play, results or game over), restarts music when enabled and starts a new clock
                // stretch.
                case 0: {
                    this.menuOpen = false;
                    this.setupGameTouchZones();
                    this.menuModel.selectedIndex = 0;
                    this.setLabels(62, 34);
                    this.setLabelsVisible(false);
                    if (this.musicEnabled) {
                        this.setMusicTrack(this.musicTrack);
                    }
                    if (this.levelComplete) {
                        this.setLabels(27, 34);
                        this.setLabelsVisible(true);
                    }
                    if (this.state == 9) {
                        this.setLabels(35, 34);
                        this.setLabelsVisible(true);
                    }
                    else if (this.state == 10) {
                        this.setLabels(56, 34);
                        this.setLabelsVisible(false);
                    }
                    this.setFrameInterval(35);
                    this.setInputDelay(100);
                    this.levelStartTime = System.currentTimeMillis();
                    return;
                }
                case 2: {
                    // menuMode drives every popup: -1 none, 0 opening (animation 90), 1 open
                    // (91), 2 closing back to the menu (92).
                    this.startAnimation(90, 8193, 3);
                    MenuScreen.menuMode = 0;
                    this.infoDialogOpen = true;
                    this.menuOpen = false;
                    this.setLabels(-1, 19);
                    this.setLabelsVisible(true);
                    this.setFont(GameScreen.dialogFont);
                    this.popupDialog = this.createDialog(this, GameScreen.dialogFont, this.getString(15), dialogX, dialogY, dialogWidth, dialogHeight);
                    break;
                }
                // The restart and quit prompts share this flow and differ only in their text,
                // strings 58 and 57; the game touch zones are rebuilt when either opens.
                case 3: {
                    this.startAnimation(90, 8193, 3);
                    MenuScreen.menuMode = 0;
                    this.restartConfirmOpen = true;
                    this.menuOpen = false;
                    this.setupGameTouchZones();
                    this.setLabels(22, 23);
                    this.setLabelsVisible(true);
                    this.setFont(GameScreen.dialogFont);
                    this.popupDialog = this.createDialog(this, GameScreen.dialogFont, this.getString(58), dialogX, dialogY, dialogWidth, dialogHeight);
                    return;
                }
                case 5: {
                    this.startAnimation(90, 8193, 3);
                    MenuScreen.menuMode = 0;
                    this.restartConfirmOpen = true;
                    this.menuOpen = false;
                    this.setupGameTouchZones();
                    this.setLabels(22, 23);
                    this.setLabelsVisible(true);
                    this.setFont(GameScreen.dialogFont);
                    this.popupDialog = this.createDialog(this, GameScreen.dialogFont, this.getString(57), dialogX, dialogY, dialogWidth, dialogHeight);
                    return;
                }
                // Menu id 6 queues state 8, the hop to the ending cutscene.
                case 6: {
                    this.nextState = 8;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Starts a fade of the given type and length and blocks input for 1500 ms; type 0 also sets
     * alpha to 0.
     */
    public final void startTransition(final int type, final int duration) {
        this.setInputDelay(1500);
        this.transitionType = type;
        this.transitionTime = 0;
        if (type == 0) {
            this.transitionAlpha = 0;
        }
        this.transitionDuration = duration;
    }

    public final int getTransitionType() {
        return this.transitionType;
    }

    public static void drawFilledShape(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        SaveData.fillShape(graphics, x1, y1, x2, y2, x3, y3);
    }

    /**
     * Needs menuScreen to exist.
     */
    public final WrappedText createDialog(final SaveData owner, final Sprite[] font, final String text, int x, int y, int width, final int height) {
        // Same inset as onMenuAction, so a width that is already inset is not narrowed again.
        // Example: 236 on a 240 screen becomes 216 in onMenuAction, and 216 is within 220, so it
        // is left as is here.
        if (width > ScreenSize.width - 20) {
            width -= 20;
            x += 10;
        }
        if ("s240Taller".equals("s40short")) {
            y += 10;
        }
        if ("s240Taller".equals("s480")) {
            x = ScreenSize.centerX >> 1;
        }
        // Needs menuScreen; during boot the state 5 entry has already created one before
        // saveRecord can get here.
        this.menuScreen.setScreenListRegion();
        return new WrappedText(owner, font, text, x, y, width, height, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The left soft key is key 27, the same key play uses for split and gather.
     */
    public final boolean isLeftSoftKey() {
        boolean pressed = this.isKeyPressed((byte)27);
        if (!pressed && "".trim().length() > 0) {
            if ("".trim().equals("3")) {
                pressed = this.isKeyPressed((byte)19);
            }
            if ("".trim().equals("1")) {
                pressed = this.isKeyPressed((byte)17);
            }
        }
        return pressed;
    }

    private boolean isLeftSoftKeyReleased() {
        boolean released = this.isKeyReleased((byte)27);
        if (!released && "".trim().length() > 0) {
            if ("".trim().equals("3")) {
                released = this.isKeyReleased((byte)19);
            }
            if ("".trim().equals("1")) {
                released = this.isKeyReleased((byte)17);
            }
        }
        return released;
    }

    /**
     * The right soft key accepts key 29 or key 15.
     */
    private boolean isRightSoftKey() {
        boolean pressed = this.isKeyPressed((byte)29);
        if (!pressed && "".trim().length() > 0) {
            if ("".trim().equals("9")) {
                pressed = this.isKeyPressed((byte)25);
            }
            if ("".trim().equals("3")) {
                pressed = this.isKeyPressed((byte)19);
            }
        }
        if (!pressed) {
            pressed = this.isKeyPressed((byte)15);
        }
        return pressed;
    }

    /**
     * Up accepts keys 1, 30 or 18. Key 18 is also the charge key in play, where this helper is
     * read only for menus and scrolling.
     */
    private boolean isUpPressed() {
        boolean pressed = this.isKeyPressed((byte)1);
        if (!pressed) {
            pressed = this.isKeyPressed((byte)30);
        }
        if (!pressed) {
            pressed = this.isKeyPressed((byte)18);
        }
        return pressed;
    }

    /**
     * Down accepts keys 6, 31 or 24.
     */
    private boolean isDownPressed() {
        boolean pressed = this.isKeyPressed((byte)6);
        if (!pressed) {
            pressed = this.isKeyPressed((byte)31);
        }
        if (!pressed) {
            pressed = this.isKeyPressed((byte)24);
        }
        return pressed;
    }

    /**
     * Left accepts keys 2, 32 or the steer-left key, and right mirrors it with keys 5, 33 and
     * steer-right.
     */
    private boolean isLeftPressed() {
        boolean pressed = this.isKeyPressed((byte)2);
        if (!pressed) {
            pressed = this.isKeyPressed((byte)32);
        }
        if (!pressed) {
            pressed = this.isKeyPressed(GameScreen.steerLeftKey);
        }
        return pressed;
    }

    private boolean isRightPressed() {
        boolean pressed = this.isKeyPressed((byte)5);
        if (!pressed) {
            pressed = this.isKeyPressed((byte)33);
        }
        if (!pressed) {
            pressed = this.isKeyPressed(GameScreen.steerRightKey);
        }
        return pressed;
    }

    /**
     * Steering reads only the steer keys, so the arrow keys 2 and 5 move menus but do not steer.
     */
    private boolean isLeftHeld() {
        return this.isKeyHeld(GameScreen.steerLeftKey);
    }

    private boolean isRightHeld() {
        return this.isKeyHeld(GameScreen.steerRightKey);
    }

    private boolean isLeftReleased() {
        return this.isKeyReleased(GameScreen.steerLeftKey);
    }

    private boolean isRightReleased() {
        return this.isKeyReleased(GameScreen.steerRightKey);
    }

    /**
     * Derives all ScreenSize values from the canvas. Example: 240 × 320 gives centres 120 and 160,
     * soft-key width 80, strip top 285 and the right soft key at x 160.
     */
    private void updateScreenSize() {
        final int width = this.getScreenWidth();
        final int height = this.getScreenHeight();
        ScreenSize.width = width;
        ScreenSize.centerX = width >> 1;
        ScreenSize.height = height;
        ScreenSize.centerY = height >> 1;
        ScreenSize.softKeyWidth = ScreenSize.centerX - 40;
        ScreenSize.softKeyY = ScreenSize.height - 35;
        ScreenSize.rightSoftKeyX = ScreenSize.width - ScreenSize.softKeyWidth;
        GameScreen.modeSelectPending = false;
        if (false != false) {
            this.setFrameInterval(50);
        }
        else {
            this.setFrameInterval(10);
        }
        // The title's decorations are rebuilt when the title is showing or queued to show.
        if ((this.menuScreen != null && this.state == 1) || this.nextState == 1) {
            this.menuScreen.resetDecorations();
        }
    }

    /**
     * Loads /name.png from the application resources; a null name or a failed load gives null,
     * after printing the error.
     */
    public static Image loadImage(final String s) {
        Image image = null;
        try {
            if (s != null) {
                image = Image.createImage(new StringBuffer().append("/").append(s).append(".png").toString());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Centres the loading image on the canvas; nothing is drawn if it failed to load.
     */
    private static void drawLoadingImage(final Graphics graphics) {
        if (GameScreen.loadingImage != null) {
            graphics.drawImage(GameScreen.loadingImage, SaveData.canvasWidth - GameScreen.loadingImage.getWidth() >> 1, SaveData.canvasHeight - GameScreen.loadingImage.getHeight() >> 1, 0);
        }
    }
}
