/*
 * Drives the whole MIDlet from one game thread. run() offers a language choice on first start,
 * then loads texts, images and saves behind a progress bar, and then enters runLoop. runLoop picks
 * up the key state that keyPressed leaves, carries out one-shot phase requests and repaints at a
 * fixed frame time. Menus are Menu objects whose controller is this canvas, and their selections
 * come back through onPanelAction. That method usually sets panelNext and calls startClose, so
 * paint shrinks the frame box, finishPanelMove swaps in the next panel and setFocus grows a new
 * box. Battles run in a GameEngine while phase is 7 and end in onBattleEnd, which scores, unlocks
 * items and saves. Shared campaign state sits in static fields (slot units, unlocked items, stage
 * index, score, settings) that saveRecord and loadRecord copy to and from record stores in one
 * fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * paint is called by the platform, but refresh and runLoop also force it synchronously through
 * serviceRepaints, so drawing normally happens on the thread that changed the state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Main midlet;
    /**
     * Set at the start of run() before anything is loaded; refresh, and through it setProgress,
     * setFade and startBanner, dereference it, so none of them may run earlier.
     */
    private static GameCanvas instance;
    public static Thread gameThread;
    static Graphics graphics;
    private GameEngine game;
    /**
     * Screen state read by paint, runLoop and the key handlers: -1 plain black, 0 to 4 splash
     * screens, 6 a Menu held in currentPanel, 7 a running battle. Values 8, 11, 13, 14, 17 and 18
     * are requests that runLoop's switch carries out once and then replaces with another phase; 15
     * instead ends the loop by setting finished.
     */
    byte phase = -1;
    /**
     * Ends runLoop when set; the language menu sets it to end the first loop, so run() clears it
     * again before the second one.
     */
    private boolean finished;
    public static int screenHeight;
    private static int midY;
    /**
     * Shared image table. Entries 1 to 93 are read in table order from the "/i" resource; entries
     * 49 to 93 hold the item pictures, so paint code finds the picture of item id n at images[49 +
     * n]. Entry 0 holds the current splash picture and is released once loading is done.
     */
    public static Image[] images = new Image[94];
    /**
     * Incremented once for each splash screen actually shown, so it ends at 3 after initialize;
     * phases 11 and 17 add it to their skip counts to step past the splash records at the start of
     * "/i".
     */
    public static byte loadStep = -1;
    /**
     * Characters typed after '#' collect here while cheatEntry is set; '*' ends the entry, and
     * keyPressed compares the text and then empties the buffer.
     */
    private StringBuffer cheatInput = new StringBuffer(10);
    private boolean cheatEntry;
    public static boolean godMode = false;
    /**
     * When set, the about text built by createInfoPanel gets buildTag appended.
     */
    private static boolean infoOverlay = false;
    /**
     * Every SoundPlayer call in this class is guarded by this flag; it is set by the start-up
     * question (case 1) and flipped by the settings toggle.
     */
    public static boolean soundOn;
    public static boolean vibrationOn = true;
    /**
     * Last key code and game action recorded by keyPressed and read by runLoop on the game thread;
     * keyReleased zeroes both, and handlers zero them after acting so one press does not act
     * twice.
     */
    public int keyCode;
    public int gameAction;
    /**
     * Set when a key arrives while a panel is shown; runLoop handles that key once per press and
     * clears the flag.
     */
    private boolean keyPending = false;
    /**
     * Panel being painted and fed keys. It is null while the battle runs without a menu, and
     * keyPressed uses that to send keys straight to the game.
     */
    Menu currentPanel;
    private Menu panelMain;
    private Menu panelSettings;
    private Menu panelPause;
    private Menu panelHighScores;
    private Menu panelStats;
    private Menu panelResult;
    private Menu panelStage;
    private Menu panelEquip;
    private Menu panelEquipPause;
    private Menu panelTeam;
    private Menu panelNotice;
    private Menu panelInfo;
    private Menu panelBuild;
    /**
     * Panel that was showing when hideNotify put up the resume notice; FIRE on the notice makes it
     * current again.
     */
    private Menu panelPrevious;
    /**
     * Panel that finishPanelMove makes current once the closing animation of currentPanel has
     * finished.
     */
    private Menu panelNext;
    private MenuItem btnNewGame;
    private MenuItem btnContinue;
    private MenuItem btnSettings;
    private MenuItem btnHelp;
    private MenuItem btnAbout;
    private MenuItem btnExit;
    private MenuItem btnHighScores;
    private MenuItem btnResume;
    private MenuItem btnRestart;
    private MenuItem btnEquip;
    private MenuItem btnQuitBattle;
    private MenuItem toggleSound;
    private MenuItem toggleVibration;
    private MenuItem langSelector;
    private MenuItem iconNext;
    private MenuItem iconBack;
    /**
     * Kept in descending order by the insertion in onPanelAction case 3/4, stored in the settings
     * record and listed by createHighScorePanel.
     */
    private static int[] highScores = new int[]{100, 75, 50, 25, 0};
    private static byte language = 0;
    private byte languageCount = 0;
    /**
     * One font id per language, read from the "/li" resource in run() and handed to
     * TextUtil.setLanguage for the chosen language.
     */
    private static byte[] languageFonts;
    /**
     * String arrays of the per-language text resource, filled by loadTexts; the fixed indexes used
     * throughout this class depend on the order of entries in that resource.
     */
    public static String[] labels;
    private static String titleText;
    private static String versionText;
    public static String[] menuTexts;
    private static String[] itemNames;
    public static String[] tips;
    private static String[] pairTexts;
    private static String[] messages;
    public static String[] helpTexts;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static byte fadeStep;
    private static boolean fadingBlack;
    /**
     * -1 while no campaign is in progress, which disables Continue; 16 marks the tutorial stage;
     * otherwise it is the top byte of campaignSteps[stageIndex]. 15 marks the final stage, after
     * which the story and score screens follow.
     */
    public static int currentStage = -1;
    /**
     * Game saves go to storeNames[saveSlot + 1]. saveSlot itself is not part of any record, so
     * after a restart it starts at 0 and slot 1 is used.
     */
    private static byte saveSlot = 0;
    /**
     * Running campaign score. It is stored in the settings record (slot 0), not with the game
     * progress, and resetProfile sets it back to 0.
     */
    private static int score;
    /**
     * Unit ids, as indexes into GameEngine.sprites, for the four team slots, with -1 marking an
     * empty slot. Cycling keeps slot 0 to ids 0 to 9, and phase 8 moves the empty slots 1 and 2
     * behind filled ones before a battle.
     */
    public static byte[] equipped = new byte[4];
    private static Sprite spinner;
    /**
     * One flag per item id, 57 in all; autoEquip and moveSelection only choose unlocked items, and
     * a won battle unlocks the stage's two reward ids.
     */
    private static boolean[] unlocked = new boolean[57];
    public static boolean loading = false;
    /**
     * Bar geometry in pixels: barFill is barWidth scaled by the progress value out of 102400,
     * computed in setProgress.
     */
    private static short barFill;
    private static short barWidth;
    /**
     * One packed int per stage: bits 24 to 31 are the stage number, bits 16 to 23 a value v that
     * selects labels[70 + v], bits 8 to 15 leftItem and bits 0 to 7 rightItem. For 0x05020A0B the
     * stage is 5, the caption is labels[72], leftItem is 10 and rightItem is 11.
     */
    public static int[] campaignSteps;
    /**
     * Frame counter for the auto-scroll of modes 4 and 33; with its limit of 1 the text moves one
     * pixel on every frame.
     */
    private byte idleTicks;
    /**
     * Copied into fadeStep while the final story screen is dimmed; it counts down from 7 by one
     * per frame and stays at 3.
     */
    private byte slideSpeed;
    /**
     * Both flags are recomputed on every paint of the equipment slots. blockedRight is set when an
     * item needs 11 or more agility above the unit's, and blockedLeft when it needs more strength
     * than the unit has. Either one stops the battle from starting and stops the cursor from
     * leaving item selection.
     */
    private boolean blockedLeft;
    private boolean blockedRight;
    /**
     * Blink steps left for the warning icons. drawEquipSlots takes one off every sixth frame and
     * toggles flashOn each time, leaving flashOn set when the count reaches 0.
     */
    private byte flashTimer;
    private boolean flashOn;
    /**
     * Extra text appended to the about panel when infoOverlay is on.
     */
    private static final String buildTag = new StringBuffer().append("~||Mo_E1000 13-05-2009 10:31".toUpperCase())
            .append("|Pat Smith".toUpperCase()).append("|ACME STUDIO").toString();
    /**
     * Record store names indexed by the slot argument of saveRecord and loadRecord: index 0 holds
     * settings and high scores, 1 to 3 game progress, and index 4 gets no fields in either method.
     */
    private static final String[] storeNames = new String[]{"COMMON", "SLOT_1",
        "SLOT_2", "SLOT_3", "QUICK_SLOT"};
    /**
     * Reward item ids from the low two bytes of the current campaign step. A byte of 0xFF becomes
     * -1, and every use checks for >= 0, so -1 means no reward.
     */
    public static byte leftItem;
    public static byte rightItem;
    /**
     * Team slot 0 to 3 under the cursor on the equipment panels, wrapping at both ends.
     */
    private byte slotIndex = 0;
    /**
     * Item row of the selected slot: 0 weapon, 1 armor, 2 accessory, both in drawEquipSlots and in
     * moveSelection.
     */
    private byte subSlot = 0;
    /**
     * false while the cursor chooses the unit of a slot, true while it chooses that unit's items;
     * FIRE toggles it in runLoop.
     */
    private boolean selecting = false;
    /**
     * Set when a battle starts, so the in-battle equipment panel only browses: FIRE no longer
     * toggles modes, and LEFT/RIGHT move between slots instead of changing items.
     */
    private boolean confirmed = false;
    /**
     * Cursor offset bouncing between 0 and 2 pixels; wobbleDir flips at either end, and the value
     * moves every sixth frame.
     */
    private byte wobble = 0;
    private byte wobbleDir = 1;
    /**
     * Shared frame counter that limits wobble and blink updates to one in six calls of
     * drawEquipSlots.
     */
    private static byte animFrame = 0;
    private boolean tutorialShown;
    /**
     * One-time tutorial flags saved with the game: entries 2 to 4 select equipment-panel tips in
     * phase 11, and entry 5 the team-overview hint of the tutorial.
     */
    private static boolean[] hintsShown = new boolean[6];
    /**
     * Index into campaignSteps of the next stage; onBattleEnd advances it only after a win, and it
     * is saved with the game.
     */
    private static byte stageIndex;
    private int frameColor = 7339620;
    private int lineColor = 3900491;
    /**
     * Current frame box, animated in paint toward the target fields below: setFocus grows it from
     * a point at the target's centre, and startClose shrinks it back to its own centre.
     */
    public static short focusX;
    public static short focusWidth;
    private short focusY;
    private short focusHeight;
    /**
     * Goal of the box animation: its final rectangle while growing, or the collapse point while
     * shrinking.
     */
    private short targetX;
    private short targetY;
    private short targetWidth;
    private short targetHeight;
    /**
     * moving is true while the box animates, which keeps keys away from the panel and limits
     * painting to the soft buttons; animating tells paint whether the box grows (true) or shrinks
     * (false).
     */
    private boolean moving;
    private boolean animating;
    /**
     * Vertical position of the banner text; startBanner moves it up from below the screen.
     */
    private int bannerY;
    /**
     * bannerShown keeps the banner text drawn, and bannerUnderFade draws it before the fade
     * overlay rather than after it.
     */
    public static boolean bannerShown;
    /**
     * bannerStarted makes phase 7 paint plain black instead of the game once the banner has begun
     * its slide.
     */
    public static boolean bannerUnderFade;
    private static boolean bannerSliding;
    private static boolean bannerStarted;

    /**
     * Only stores the MIDlet and publishes it as Main.instance; all loading happens later in run()
     * on the game thread.
     */
    public GameCanvas(Main main) {
        this.midlet = main;
        Main.instance = main;
    }

    /**
     * Every timed wait in this class goes through here; an interruption only ends the sleep early.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Millisecond clock truncated to int, so only differences between nearby readings carry
     * meaning.
     */
    public static int now() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Game-thread entry point: switches to full screen, reads the language list, runs the language
     * menu on first start, loads everything in initialize, asks about sound and then runs the main
     * loop until exit, after which the MIDlet is destroyed.
     */
    public final void run() {
        this.setFullScreenMode(true);
        sleep(250);

        // The height is read only after the pause above, since switching to full screen can change
        // it; midY and most layout code depend on this value.
        screenHeight = this.getHeight();
        midY = screenHeight >> 1;

        instance = this;
        // barFill is scaled from barWidth, so this must be set before the first setProgress call.
        barWidth = 200;

        // An existing settings record means a language was chosen before: loadRecord(0) restores
        // the language (and the other settings) so initialize loads the matching texts. "/li"
        // still supplies the font id for each language.
        if (hasSave()) {
            loadRecord(0);
            // The "/li" layout is a language count byte, one font id byte per language, and then
            // one image record per language.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/li"));

            try {
                this.languageCount = in.readByte();
                languageFonts = new byte[this.languageCount];
                in.readFully(languageFonts);
                in.close();
            } catch (Exception e) {
            }
        } else {
            // Language selection for first-time users
            Menu menu = new Menu(0, 0, 240, screenHeight, -1);
            // Same header read as above, but here the stream stays open so the per-language images
            // that follow it can be read for the menu.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/li"));

            try {
                this.languageCount = in.readByte();
                languageFonts = new byte[this.languageCount];
                in.readFully(languageFonts);
            } catch (Exception e) {
            }

            for (int i = 0; i < this.languageCount; i++) {
                // One image item per language, read with optional records included; the item's row
                // index later becomes the language number.
                menu.addItem(new MenuItem((byte) 3, readImage(in, 0, true)));
            }
            try {
                in.close();
            } catch (Exception e) {
            }

            menu.leftCommand = new MenuItem((byte) -1, (Image) null);
            // Mode 0 sends the choice to onPanelAction case 0, which stores the language and sets
            // finished to end this first loop.
            menu.mode = 0;
            menu.controller = this;
            menu.prepare();
            // Centres the list vertically: on a 320-pixel screen with 90 pixels of content the
            // list starts at 115.
            menu.scrollOffset = (screenHeight - menu.contentHeight) >> 1;
            this.phase = 6;
            this.currentPanel = menu;
            // Blocks until a language is chosen; paint draws this menu through the mode-0 branch
            // of phase 6.
            this.runLoop();
        }

        // Load main resources
        this.finished = false;
        // finished was just cleared because the language loop ends by setting it. initialize needs
        // language to be set, either by the record or by that menu.
        this.initialize();
        // Releases the last splash picture; phase 6 painting never reads images[0].
        images[0] = null;
        this.phase = 6;

        // Sound on/off question
        Menu menu = new Menu(0, 0, 240, screenHeight, 1);
        // The question text is labels[9], shown as a single item in style 32.
        MenuItem title = new MenuItem((byte) 5, labels[9]);
        title.style = 32;
        menu.addItem(title);
        // The left command (images[3]) turns sound on and the right command (images[4]) turns it
        // off, both handled in onPanelAction case 1, which then opens the main menu.
        menu.leftCommand = new MenuItem((byte) 3, images[3]);
        menu.rightCommand = new MenuItem((byte) 3, images[4]);
        menu.mode = 1;
        menu.controller = this;
        menu.prepare();
        menu.scrollOffset = (screenHeight - menu.contentHeight) >> 1;
        this.currentPanel = menu;
        // Starts the grow animation of the frame box around the question. setFocus writes
        // currentPanel.offsetY, so currentPanel must be assigned first.
        this.setFocus(10, this.currentPanel.scrollOffset - 10, 220, this.currentPanel.contentHeight + 14);

        // setFade blocks for the whole fade-in; runLoop then runs until the exit phase 15 sets
        // finished.
        this.setFade(true);
        this.runLoop();
        // The loop has ended: the MIDlet is told to clean up and then reports itself destroyed.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Loads the chosen language's texts, shows the splash screens, reads all images and engine
     * data under a progress bar, restores or creates the saves, and builds the persistent panels.
     * Runs on the game thread before the first runLoop, drawing through refresh because no loop is
     * repainting yet.
     */
    private void initialize() {
        this.phase = -1;
        // Phase -1 paints black, which needs neither texts nor images, so the screen is valid
        // before anything is loaded.
        refresh();
        this.loadTexts();
        // language must already be valid here, because it indexes languageFonts.
        TextUtil.setLanguage(languageFonts[language]);

        // "/i" begins with the splash picture read next, then one further splash picture after
        // each of splash phases 0 to 2, and then images 1 to 93 in table order.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/i"));

        // Splash logo
        images[0] = readImage(in, 0, false);

        // Splash screens
        for (int i = 0; i < 5; i++) {
            // phase runs through 0 to 4. Phase 3 gets no screen and does not count in loadStep;
            // phase 4 fades in without a timed wait and stays up while the rest loads beneath it.
            this.phase++;

            if (this.phase != 3) {
                this.setFade(true);
                int start = (int) System.currentTimeMillis();

                // Phases 0 to 2 stay up for two seconds and then fade out; phase 4 is faded out
                // only at the end of initialize.
                if (i != 4) {
                    // Polls every 100 ms until two seconds have passed since the fade-in finished.
                    while ((int) System.currentTimeMillis() < start + 2000) {
                        sleep(100);
                    }
                    this.setFade(false);
                }

                if (this.phase < 3) {
                    // The next picture is read while the screen is black, so the next phase fades
                    // in with it.
                    images[0] = readImage(in, 0, false);
                }

                // Ends at 3 after phases 0, 1, 2 and 4; phase 11 and phase 17 rely on that count.
                loadStep++;
            }
        }

        setProgress(0);

        for (int i = 1; i < 94; i++) {
            images[i] = readImage(in, 0, false);
            // Progress is counted out of 102400: after 93 images it reaches 93 * 653 = 60729, just
            // under the 61440 set next.
            setProgress(i * 653);
        }

        try {
            in.close();
        } catch (Exception e) {
        }
        // 61440 of 102400 is 60 percent; with barWidth 200 the bar is 120 pixels wide.
        setProgress(61440);

        Animation.init();
        spinner = new Sprite(41);
        spinner.start(0);

        setProgress(71680);
        EffectTrigger.init();

        setProgress(81920);
        GameEngine.loadResources();

        // resetUnlocks writes into GameEngine.sprites, so it must follow loadResources above.
        resetUnlocks();
        setProgress(92160);
        // First start: an empty settings record is written so hasSave succeeds next time, and
        // resetProfile then writes fresh settings and a fresh game slot.
        if (!hasSave()) {
            // Generate empty save file
            saveRecord(0);
            // resetProfile also reloads engine data and resets unlocks, so it repeats the two
            // calls above before writing the records.
            this.resetProfile(true, true);
        } else {
            // Load saved settings, then the saved game
            loadRecord(0);
            // Settings come first, then the game slot; saveSlot is not part of the settings
            // record, so this reads the slot saveSlot holds at this point.
            loadRecord(saveSlot + 1);
        }
        setProgress(97280);

        // Shared soft-key items. onPanelAction recognises Back on the settings panel by identity
        // with iconBack, so the settings panel must keep these exact objects.
        this.iconNext = new MenuItem((byte) 3, images[3]);
        this.iconBack = new MenuItem((byte) 3, images[5]);

        // Settings panel
        this.panelSettings = new Menu(0, 0, 240, screenHeight, 1);
        // Adds the sound, vibration and language rows; languageCount must already have been read
        // from "/li", because the language row has one value per language.
        this.createSettingsPanel();
        this.panelSettings.leftCommand = this.iconNext;
        this.panelSettings.rightCommand = this.iconBack;
        this.panelSettings.mode = 6;
        this.panelSettings.controller = this;
        this.panelSettings.prepare();
        this.panelSettings.scrollOffset = (screenHeight - this.panelSettings.contentHeight) >> 1;

        // Must come before the link to panelHighScores.rightCommand set further down, because it
        // creates that command.
        this.createHighScorePanel();

        // Main menu buttons
        this.btnNewGame = new MenuItem((byte) 0, 1);
        // Button ids are label indexes for the items; onPanelAction matches these objects by
        // identity, not by position in a list.
        this.btnContinue = new MenuItem((byte) 0, 2);
        this.btnSettings = new MenuItem((byte) 0, 3);
        this.btnHelp = new MenuItem((byte) 0, 4);
        this.btnAbout = new MenuItem((byte) 0, 5);
        this.btnExit = new MenuItem((byte) 0, 7);
        this.btnHighScores = new MenuItem((byte) 0, 19);

        // Continue is disabled while there is no campaign to resume; case 27 enables it when a new
        // game starts.
        if (saveSlot == -1 || currentStage == -1) {
            this.btnContinue.setEnabled(false);
        }

        // Main menu panel
        this.panelMain = new Menu(0, 0, 240, screenHeight, 1);
        // The order of addItem calls is the order of the menu rows; Continue comes first.
        this.panelMain.addItem(this.btnContinue);

        if (currentStage == -1) {
            this.btnContinue.setEnabled(false);
        }

        this.panelMain.addItem(this.btnNewGame);
        this.panelMain.addItem(this.btnSettings);
        this.panelMain.addItem(this.btnHighScores);
        this.panelMain.addItem(this.btnHelp);
        this.panelMain.addItem(this.btnAbout);
        this.panelMain.addItem(this.btnExit);
        this.panelMain.leftCommand = this.iconNext;
        this.panelMain.rightCommand = this.iconBack;
        this.panelMain.mode = 2;
        this.panelMain.controller = this;
        this.panelMain.prepare();

        // In-game pause menu
        this.btnResume = new MenuItem((byte) 0, 8);
        // btnSettings, btnHelp and btnExit below are the same objects that the main menu uses.
        // onPanelAction tells the two menus apart by the panel's mode (2 or 5), not by the item.
        this.btnRestart = new MenuItem((byte) 0, 40);
        this.btnQuitBattle = new MenuItem((byte) 0, 21);
        // The pause menu is shown at a fixed place; phase 8 sizes its frame box before every
        // battle.
        this.panelPause = new Menu(0, 0, 240, screenHeight, 1);
        this.panelPause.addItem(this.btnResume);
        this.btnEquip = new MenuItem((byte) 0, 39);
        this.panelPause.addItem(this.btnEquip);
        this.panelPause.addItem(this.btnRestart);
        this.panelPause.addItem(this.btnSettings);
        this.panelPause.addItem(this.btnHelp);
        this.panelPause.addItem(this.btnQuitBattle);
        this.panelPause.addItem(this.btnExit);
        this.panelPause.leftCommand = this.iconNext;
        this.panelPause.mode = 5;
        this.panelPause.controller = this;
        this.panelPause.prepare();
        this.panelPause.scrollOffset = (screenHeight - this.panelPause.contentHeight) >> 1;

        // Links the high-score panel's back command to the main menu. createHighScorePanel
        // replaces that command with a new MenuItem each time it rebuilds the panel.
        this.panelHighScores.rightCommand.panel = this.panelMain;

        // Team overview panel
        this.panelTeam = new Menu(0, midY + 10, 240, midY - 10, 1);
        // The team overview occupies the lower half of the screen, cannot scroll, and holds only
        // the tutorial hint that onBattleEnd places in it; drawTeam paints the unit boxes around
        // it.
        this.panelTeam.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelTeam.leftCommand.panel = this.panelTeam;
        this.panelTeam.mode = 28;
        this.panelTeam.scrollable = false;
        this.panelTeam.controller = this;
        this.panelTeam.prepare();

        // Battle statistics panel
        this.panelStats = new Menu(0, 0, 240, screenHeight, 1);
        // The left command of the statistics panel opens the next briefing in onPanelAction case
        // 10; onBattleEnd disables it after the tutorial battle.
        this.panelStats.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelStats.rightCommand = new MenuItem((byte) 3, images[36]);
        this.panelStats.leftCommand.panel = this.panelStats;
        this.panelStats.rightCommand.panel = this.panelTeam;
        this.panelStats.mode = 10;
        this.panelStats.controller = this;
        this.panelStats.prepare();

        // Battle result panel
        this.panelResult = new Menu(0, 0, 240, screenHeight, 1);
        // Both commands point back to this panel until onBattleEnd rewires them. Case 11 reads
        // leftCommand.panel: if it still equals panelResult the battle was lost.
        this.panelResult.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelResult.rightCommand = new MenuItem((byte) 3, images[4]);
        this.panelResult.leftCommand.panel = this.panelResult;
        this.panelResult.rightCommand.panel = this.panelResult;
        this.panelResult.mode = 11;
        this.panelResult.controller = this;
        this.panelResult.prepare();

        // Stage briefing panel
        this.panelStage = new Menu(0, 0, 240, screenHeight, -1);
        // alignMode -1 makes paint skip the header picture; prepareStagePanel refills the items
        // before each showing.
        this.panelStage.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelStage.rightCommand = new MenuItem((byte) 3, images[5]);
        this.panelStage.leftCommand.panel = this.panelStage;
        this.panelStage.rightCommand.panel = this.panelStage;
        this.panelStage.mode = 15;
        this.panelStage.controller = this;
        // The briefing text is placed at a fixed scrollOffset of 20 by prepareStagePanel and does
        // not scroll.
        this.panelStage.scrollable = false;
        this.panelStage.prepare();

        // Equipment panel before a battle
        this.panelEquip = new Menu(0, 0, 240, screenHeight, 1);
        // Pre-battle equipment panel: the left command starts the battle or closes the tutorial
        // tip, and the right command runs auto-equipment (case 16).
        this.panelEquip.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelEquip.rightCommand = new MenuItem((byte) 3, images[37]);
        this.panelEquip.leftCommand.panel = this.panelEquip;
        this.panelEquip.rightCommand.panel = this.panelEquip;
        this.panelEquip.mode = 16;
        this.panelEquip.controller = this;
        this.panelEquip.prepare();

        // Equipment panel opened from the pause menu
        this.panelEquipPause = new Menu(0, 0, 240, screenHeight, 1);
        // In-battle equipment panel with no left command, so it cannot start a battle; its right
        // command's panel is the pause menu.
        this.panelEquipPause.rightCommand = new MenuItem((byte) 3, images[5]);
        this.panelEquipPause.rightCommand.panel = this.panelPause;
        this.panelEquipPause.mode = 17;
        this.panelEquipPause.controller = this;
        this.panelEquipPause.prepare();

        // Panel of mode 29; mode 29 has no case in onPanelAction, so selections on it do nothing
        // there.
        this.panelNotice = new Menu(0, 0, 240, screenHeight, 1);
        this.panelNotice.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelNotice.rightCommand = new MenuItem((byte) 3, images[4]);
        this.panelNotice.leftCommand.panel = this.panelNotice;
        this.panelNotice.rightCommand.panel = this.panelNotice;
        this.panelNotice.mode = 29;
        this.panelNotice.controller = this;
        this.panelNotice.prepare();

        // Panel of mode 30 with only a left command and no scrolling; mode 30 has no case in
        // onPanelAction either.
        this.panelInfo = new Menu(0, 0, 240, screenHeight, 1);
        this.panelInfo.leftCommand = new MenuItem((byte) 3, images[3]);
        this.panelInfo.mode = 30;
        this.panelInfo.scrollable = false;
        this.panelInfo.controller = this;
        this.panelInfo.prepare();

        // Built last because it needs labels and screenHeight; onOptionChange rebuilds it after a
        // language change.
        this.createBuildPanel();

        // A full bar, then the fade-out of the last splash screen; clearing loading lets
        // keyPressed accept keys again.
        setProgress(102400);
        this.setFade(false);
        loading = false;
    }

    /**
     * Reads the text resource "/l" followed by the language number. Its layout is a version
     * string, a title string, and then string arrays that loadStrings numbers from 2. Sections 2,
     * 3, 4, 7 and 8 are kept here; 5 and 6 are read later through loadStrings, and 9 is skipped.
     * Any failure leaves the remaining fields as they were.
     */
    private void loadTexts() {
        try {
            // The language number is appended as decimal text, so language 2 opens "/l2".
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/l").append(language).toString()));

            // Version
            versionText = new StringBuffer().append(in.readUTF()).append(" ").append(this.midlet.getAppProperty("MIDlet-Version")).toString();

            // titleText is the text that the help panel (type 3) shows.
            titleText = in.readUTF();
            labels = readStringArray(in);
            menuTexts = readStringArray(in);
            itemNames = readStringArray(in);
            // Sections 5 and 6 are skipped here; loadStrings(5) supplies tips and loadStrings(6)
            // the stage texts.
            skipStringArray(in);
            skipStringArray(in);
            messages = readStringArray(in);
            helpTexts = readStringArray(in);
            skipStringArray(in);

            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a short count and then that many UTF strings. A failure part way leaves the later
     * entries null; a failure on the count returns null.
     */
    private static String[] readStringArray(DataInputStream in) {
        String[] result = null;
        try {
            // A negative count makes the array constructor throw, and the catch then returns null.
            short size = in.readShort();
            result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Opens the language resource again and seeks to the given section by skipping everything
     * before it. Returns null if the stream cannot be read; callers index the result directly.
     */
    public final String[] loadStrings(int section) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/l").append(language).toString()));

            // Seek to requested section
            in.skipBytes(in.readUnsignedShort());
            // The two leading strings are skipped through their two-byte length prefixes, so
            // counting starts at section 2; loadStrings(6) skips sections 2 to 5 and reads the
            // fifth array.
            in.skipBytes(in.readUnsignedShort());

            // Each skipped section costs a read of every length prefix, so later sections take
            // longer to reach.
            for (int i = 2; i < section; ++i) {
                skipStringArray(in);
            }

            String[] result = readStringArray(in);
            in.close();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips a short count of UTF strings through their two-byte length prefixes without decoding
     * them; errors are swallowed, which can leave the stream part way through a section.
     */
    private static void skipStringArray(DataInputStream in) {
        try {
            short size = in.readShort();
            for (int i = 0; i < size; i++) {
                in.skipBytes(in.readUnsignedShort());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the notice (mode 31) that hideNotify puts up; FIRE or 5 in runLoop returns from it to
     * panelPrevious. It has no soft commands and is centred on the screen.
     */
    private void createBuildPanel() {
        this.panelBuild = new Menu(0, 0, 240, screenHeight, 1);
        // labels[86] is wrapped to 210 pixels for a 240-pixel-wide screen.
        String[] lines = TextUtil.wrapText(labels[86], 210, 1);
        this.panelBuild.addEntry((byte) 2, lines);
        this.panelBuild.mode = 31;
        this.panelBuild.controller = this;
        this.panelBuild.prepare();
        this.panelBuild.scrollOffset = (screenHeight - this.panelBuild.contentHeight) >> 1;
    }

    /**
     * Creates the three option rows and adds them to panelSettings. onOptionChange calls this
     * again after clearing the panel's items, so the old row objects are replaced and their
     * choices must be restored.
     */
    private void createSettingsPanel() {
        this.toggleSound = new MenuItem((byte) 4, new int[]{18, 17});
        this.toggleSound.setLabelId(22);
        this.panelSettings.addItem(this.toggleSound);
        this.toggleVibration = new MenuItem((byte) 4, new int[]{18, 17});
        this.toggleVibration.setLabelId(15);
        // Vibration starts from the saved setting, while the sound row's choice is set elsewhere:
        // by case 1 at start-up and by onOptionChange after a rebuild.
        this.toggleVibration.choice = (byte) (vibrationOn ? 1 : 0);
        this.panelSettings.addItem(this.toggleVibration);
        // One value per language; the row's choice is used directly as the language number.
        int[] values = new int[this.languageCount];
        for (int i = 1; i < this.languageCount; i++) {
            values[i] = 0;
        }
        this.langSelector = new MenuItem((byte) 4, values);
        // The language row's choice index equals the language number.
        this.langSelector.choice = language;
        this.langSelector.setLabelId(16);
        this.panelSettings.addItem(this.langSelector);
    }

    /**
     * Builds a confirmation panel showing labels[labelPage] through createTextPanel. The two Menu
     * arguments become the panels of the left and right commands, and modeType selects the
     * onPanelAction case that handles it.
     */
    private Menu createStagePanel(int x, int y, int maxWidth, int maxHeight, int alignMode, int labelPage, Menu leftPanel, Menu rightPanel, byte modeType) {
        return this.createTextPanel(240, 1, labels[labelPage], leftPanel, rightPanel, modeType);
    }

    /**
     * Wraps text to maxWidth minus 30 pixels, adds it as one item, gives both commands their
     * target panels and centres the content vertically. Cases 22, 23, 25 and 32 send the right
     * command back to its panel and treat the left command as confirmation.
     */
    private Menu createTextPanel(int maxWidth, int alignMode, String text, Menu leftPanel, Menu rightPanel, byte modeType) {
        Menu menu = new Menu(0, 0, 240, screenHeight, alignMode);
        // With maxWidth 240 the text wraps at 210 pixels, the width the other text panels use.
        String[] lines = TextUtil.wrapText(text, maxWidth - 30, 1);
        menu.addItem(new MenuItem((byte) 2, lines));
        MenuItem leftButton = new MenuItem((byte) 3, images[3]);
        MenuItem rightButton = new MenuItem((byte) 3, images[4]);
        leftButton.panel = leftPanel;
        rightButton.panel = rightPanel;
        menu.leftCommand = leftButton;
        menu.rightCommand = rightButton;
        menu.controller = this;
        menu.mode = modeType;
        menu.prepare();
        menu.scrollOffset = (screenHeight - menu.contentHeight) >> 1;
        return menu;
    }

    /**
     * Builds a non-scrolling text panel starting 20 pixels down: type 3 shows titleText, 4 the
     * version text, 27 labels[85] and 33 messages[17]. The type becomes the panel's mode, which
     * runLoop uses for auto-scroll and onPanelAction for the response.
     */
    private Menu createInfoPanel(byte panelType) {
        Menu menu = new Menu(0, 20, 240, screenHeight - 20, 1);
        String text = "";

        if (panelType == 3) {
            text = titleText;
        } else if (panelType == 4) {
            text = versionText;
            // The version text starts 40 pixels above the bottom edge, 280 on a 320-pixel screen,
            // so runLoop can scroll it up.
            menu.scrollOffset = screenHeight - 24 - 16;

            // buildTag is appended only while the key-sequence toggle for infoOverlay is on.
            if (infoOverlay) {
                text = new StringBuffer().append(text).append(buildTag).toString();
            }
        } else if (panelType == 27) {
            text = labels[85];
        } else if (panelType == 33) {
            text = messages[17];
        }

        menu.addEntry((byte) 2, TextUtil.wrapText(text, 210, 1));
        menu.scrollable = false;

        // The intro (27) and story (33) texts, and the about text built while phase is still 18,
        // get a left command; other info panels get only Back. Phase 17 and 18 disable that left
        // command until the text has scrolled through.
        if (panelType != 27 && panelType != 33 && this.phase != 18) {
            menu.rightCommand = new MenuItem((byte) 3, images[5]);
        } else {
            menu.leftCommand = new MenuItem((byte) 3, images[3]);
        }

        menu.controller = this;
        menu.mode = panelType;
        menu.layoutMode = 2;
        menu.prepare();
        return menu;
    }

    /**
     * Fills the briefing panel for stageIndex: sets currentStage from the step, loads section 6 of
     * the texts and builds the stage line, the caption line and the stage's two texts. Callers
     * then show panelStage with its frame box set directly.
     */
    private void prepareStagePanel() {
        // & ~0xffffff keeps the top byte and >>> 24 shifts it down without sign, so 0x10000000
        // gives 16 and 0xFF000000 gives 255.
        currentStage = (campaignSteps[stageIndex] & ~0xffffff) >>> 24;
        this.panelStage.items.removeAllElements();

        // Each stage has two consecutive texts in section 6, at 2 * stageIndex and the one after
        // it; the tutorial stage 16 uses the first pair.
        int pairIndex = stageIndex << 1;
        if (currentStage == 16) {
            pairIndex = 0;
        }

        // Section 6 is read from the resource on every briefing.
        pairTexts = this.loadStrings(6);

        // The wrapped text must give at least two lines, because lines[0] and lines[1] are
        // overwritten just below.
        String joinedText = new StringBuffer().append("| | |").append(pairTexts[pairIndex]).append(" |").append(pairTexts[pairIndex + 1]).toString();
        String[] lines = TextUtil.prepareLines(TextUtil.wrapText(joinedText, 210, 1));

        // Regular stages print stageIndex between the '~' marks; the tutorial prints labels[76]
        // instead.
        if (currentStage < 16) {
            lines[0] = new StringBuffer().append(labels[53]).append(": ~").append(stageIndex).append("~").toString();
        } else {
            lines[0] = new StringBuffer().append(labels[53]).append(": ~").append(labels[76]).append("~").toString();
        }

        // Bits 16 to 23 of the step pick the caption: a value of 1 shows labels[71] and 2 shows
        // labels[72].
        lines[1] = new StringBuffer().append(labels[75]).append(": ~").append(labels[71 + (campaignSteps[stageIndex] >> 16 & 0xff) - 1]).append("~").toString();
        this.panelStage.addEntry((byte) 2, lines);
        this.panelStage.prepare();
        // The briefing is not centred: its text always starts 20 pixels from the top.
        this.panelStage.scrollOffset = 20;
        TextUtil.advance(1, 33);
    }

    /**
     * Reads one image record: a flags byte, a frame count if bit 2 is set, a length-prefixed base
     * image, and that many length-prefixed frame chunks. frameIndex 0 returns the base image;
     * frameIndex n writes chunk n into the base bytes from index 41 before decoding. Returns null
     * for empty or skipped records and on any read or decode failure.
     */
    public static Image readImage(DataInputStream in, int frameIndex, boolean loadOptional) {
        byte frameCount = 0;

        try {
            byte flags = in.readByte();
            // Bit 0x80 marks an empty record that has nothing after the flags byte.
            if ((flags & 0x80) != 0) {
                return null;
            }
            // Bit 2 means a frame count byte follows the flags; without it the record has only the
            // base image.
            if ((flags & 2) != 0) {
                frameCount = in.readByte();
            }
            // Optional image, skipped unless requested
            if ((flags & 1) != 0 && !loadOptional) {
                // The base image and every chunk must be skipped so the stream ends at the start
                // of the next record.
                in.skipBytes(in.readUnsignedShort());
                for (int i = 0; i < frameCount; i++) {
                    in.skipBytes(in.readUnsignedShort());
                }
                return null;
            }
            // The base length is an unsigned short, so one image holds at most 65535 bytes.
            byte[] imageData = new byte[in.readUnsignedShort()];
            in.readFully(imageData);
            for (int i = 0; i < frameCount; i++) {
                int frameSize = in.readUnsignedShort();
                // Chunks are numbered from 1: frameIndex 2 copies the second chunk over imageData
                // from index 41. A chunk longer than the base length minus 41 throws, and the
                // catch returns null.
                if (i + 1 == frameIndex) {
                    // Frame data replaces the base image bytes from offset 41
                    in.readFully(imageData, 41, frameSize);
                } else {
                    in.skipBytes(frameSize);
                }
            }
            // Decodes the possibly patched bytes; a decode failure also ends in the catch and
            // returns null.
            return Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves past count records in the readImage format without decoding any, including optional
     * ones. A read error on one record is swallowed and the loop goes on to the next; a count of 0
     * or less does nothing.
     */
    public static void skipImages(DataInputStream in, int count) {
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            byte frameCount = 0;

            try {
                // Empty records (bit 0x80) consist of this byte alone, so continue leaves the
                // stream at the next record.
                byte flags = in.readByte();
                if ((flags & 0x80) != 0) {
                    continue;
                }
                if ((flags & 2) != 0) {
                    frameCount = in.readByte();
                }
                in.skipBytes(in.readUnsignedShort());
                for (int j = 0; j < frameCount; j++) {
                    in.skipBytes(in.readUnsignedShort());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Main loop of the game thread. Each pass hands a pending key to the equipment logic and the
     * current panel, runs one step of the current phase, repaints synchronously and sleeps out the
     * rest of a 55 ms frame. It returns once finished is set, by case 0 or by phase 15.
     */
    private void runLoop() {
        long frameStart = System.currentTimeMillis();

        while (!this.finished) {
            // Keys go to the in-game dialog while it is shown
            if (this.phase == 7 && this.game.dialogVisible) {
                // With the in-game dialog up, soft key -22 always closes it, while -21, FIRE and 5
                // close it only when the dialog cannot scroll further. Every other key, including
                // code 0 when nothing is pressed, goes to the dialog on each frame.
                if ((this.keyCode != -21 && this.gameAction != Canvas.FIRE && this.keyCode != Canvas.KEY_NUM5 || this.game.dialog.canScroll()) && this.keyCode != -22) {
                    this.game.dialog.onKey(this.keyCode, this.gameAction);
                    this.keyCode = 0;
                    this.gameAction = 0;
                } else {
                    GameEngine.dialogClosed = true;
                    this.keyCode = 0;
                    this.gameAction = 0;
                }
            }

            // keyPending is cleared first, so a key that arrives during the handling below is kept
            // for the next frame.
            if (this.keyPending && this.currentPanel != null) {
                this.keyPending = false;

                // Only FIRE or 5 leaves the notice; other keys go on to the panel's own onKey
                // below.
                if (this.currentPanel.mode == 31 && (this.gameAction == Canvas.FIRE || this.keyCode == Canvas.KEY_NUM5)) {
                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }

                    // Return from the resume hint
                    this.currentPanel = this.panelPrevious;
                    // Zeroing the codes keeps the restored panel from also acting on this key.
                    this.keyCode = 0;
                    this.gameAction = 0;
                } else if (this.currentPanel.mode == 16 && !this.tutorialShown || this.currentPanel.mode == 17) {
                    // Equipment panel navigation
                    if (this.gameAction == Canvas.RIGHT) {
                        // Slot editing runs on the pre-battle equipment panel once its tip is
                        // closed, and always on the in-battle one. In item mode before the battle,
                        // LEFT/RIGHT change the item of the current row; otherwise they move
                        // between the four slots.
                        if (this.selecting && !this.confirmed) {
                            this.moveSelection(true);
                        } else {
                            // slotIndex wraps 3 to 0 and 0 to 3, matching the four entries of
                            // equipped.
                            ++this.slotIndex;
                            if (this.slotIndex == 4) {
                                this.slotIndex = 0;
                            }
                        }
                    } else if (this.gameAction == Canvas.LEFT) {
                        if (this.selecting && !this.confirmed) {
                            this.moveSelection(false);
                        } else {
                            --this.slotIndex;
                            if (this.slotIndex < 0) {
                                this.slotIndex = 3;
                            }
                        }
                    } else if (this.gameAction == Canvas.DOWN) {
                        // In unit mode DOWN cycles the slot's unit and UP cycles it backwards; in
                        // item mode both move between the three item rows.
                        if (!this.selecting) {
                            // Searches upward for a unit that is alive and not already in a slot.
                            // Slot 0 wraps from 9 to 0 and so only ever holds ids 0 to 9; the
                            // other slots run to the last sprite and then become empty (-1).
                            // Reaching the slot's own unit again ends the search with nothing
                            // changed.
                            byte old = equipped[this.slotIndex];
                            int unitId = old;
                            boolean validUnit = false;

                            // Next unit that is alive and not yet in a slot
                            while (true) {
                                // For slot 2 holding 3, with 4 in slot 0 and unit 5 alive and
                                // free, the search tries 4 (taken) and stops at 5.
                                unitId++;
                                if (this.slotIndex == 0 && unitId > 9) {
                                    unitId = 0;
                                } else if (unitId >= GameEngine.sprites.length) {
                                    unitId = -1;
                                    break;
                                }

                                if (old == unitId) {
                                    break;
                                }

                                if (unitId != equipped[0] && unitId != equipped[1] && unitId != equipped[2] && unitId != equipped[3]
                                        && GameEngine.sprites[unitId].health > 0) {
                                    validUnit = true;
                                    break;
                                }
                            }

                            // Units 10 and above can be placed but keep their stored gear instead
                            // of being auto-equipped.
                            if (unitId >= 10) {
                                validUnit = false;
                            }

                            // When the search ended on the old unit this writes the same id back,
                            // and autoEquip is skipped because validUnit stayed false.
                            equipped[this.slotIndex] = (byte) unitId;

                            if (validUnit) {
                                autoEquip(GameEngine.sprites[unitId]);
                            }
                        } else {
                            ++this.subSlot;
                            if (this.subSlot >= 3) {
                                this.subSlot = 0;
                            }
                        }
                    } else if (this.gameAction == Canvas.UP) {
                        if (!this.selecting) {
                            // Mirror of the DOWN search, going downward through the unit ids.
                            byte old = equipped[this.slotIndex];
                            int unitId = old;
                            boolean validUnit = false;

                            // Previous unit that is alive and not yet in a slot
                            while (true) {
                                // Slots other than 0 step from unit 0 to empty (-1) and from empty
                                // to the last sprite, so empty sits between the two ends of the
                                // cycle; slot 0 wraps from 0 to 9 and never becomes empty here.
                                if (--unitId < 0) {
                                    if (this.slotIndex == 0) {
                                        unitId = 9;
                                    } else {
                                        if (unitId == -1) {
                                            break;
                                        }
                                        unitId = GameEngine.sprites.length - 1;
                                    }
                                }

                                if (old == unitId) {
                                    break;
                                }

                                if (unitId != equipped[0] && unitId != equipped[1] && unitId != equipped[2] && unitId != equipped[3]
                                        && GameEngine.sprites[unitId].health > 0) {
                                    validUnit = true;
                                    break;
                                }
                            }

                            // Same rule as for DOWN: only units below 10 are auto-equipped.
                            if (unitId >= 10) {
                                validUnit = false;
                            }

                            equipped[this.slotIndex] = (byte) unitId;
                            if (validUnit) {
                                autoEquip(GameEngine.sprites[unitId]);
                            }
                        } else {
                            --this.subSlot;
                            if (this.subSlot < 0) {
                                this.subSlot = 2;
                            }
                        }
                    } else if ((this.gameAction == Canvas.FIRE || this.keyCode == Canvas.KEY_NUM5) && !this.confirmed) {
                        // The key is consumed here, so the panel's onKey below receives code 0 for
                        // this press.
                        this.gameAction = 0;
                        this.keyCode = 0;
                        byte unitId = equipped[this.slotIndex];
                        // Only a unit with status 0 can switch between unit and item mode; empty
                        // slots ignore FIRE.
                        if (unitId >= 0 && GameEngine.sprites[unitId].status == 0) {
                            // Item mode cannot be left while the gear is blocked; instead the
                            // warning icons blink for eight steps.
                            if (this.selecting && (this.blockedRight || this.blockedLeft)) {
                                // Invalid item selection
                                this.flashTimer = 8;
                            } else {
                                // Each switch starts on the weapon row with the icons steadily
                                // shown.
                                this.selecting = !this.selecting;
                                this.subSlot = 0;
                                this.flashOn = true;
                                this.flashTimer = 0;
                            }
                        }
                    }
                }

                // Pass the key to the panel unless it is animating or loading
                if (!this.moving && !loading) {
                    // Direction keys reach both the slot logic above and the panel; the panel gets
                    // no key while the box animates or data is loading.
                    this.currentPanel.onKey(this.keyCode, this.gameAction);
                }
            }

            switch (this.phase) {
                case 6: {
                    // These text panels get the current game action once per frame, with key code
                    // 0, until keyReleased clears it.
                    if (this.currentPanel.mode == 3
                            || this.currentPanel.mode == 4
                            || this.currentPanel.mode == 33
                            || this.currentPanel.mode == 27) {
                        this.currentPanel.onKey(0, this.gameAction);
                    }

                    // Only the about (4) and story (33) texts scroll on their own; other panels
                    // stop here.
                    if (this.currentPanel.mode != 33 && this.currentPanel.mode != 4) {
                        break;
                    }

                    // The text moves up one pixel per frame while the panel reports it can still
                    // scroll.
                    if (this.currentPanel.canScroll()) {
                        // Auto-scroll the text
                        if (++this.idleTicks >= 1) {
                            this.currentPanel.scrollOffset--;
                            this.idleTicks = 0;
                        }
                    } else if (this.currentPanel.leftCommand != null && !this.currentPanel.leftCommand.getEnabled()) {
                        // Show the button once the text is fully scrolled
                        this.currentPanel.leftCommand.setEnabled(true);
                        // The revealed button starts 24 pixels lowered, the same start setFocus
                        // gives soft buttons.
                        this.currentPanel.offsetY = 24;
                    }

                    // Once the story text has risen 24 pixels from its start at screenHeight, the
                    // screen behind it is dimmed with the striped overlay; paint draws the text
                    // after that overlay.
                    if (this.currentPanel.mode == 33 && this.currentPanel.scrollOffset <= screenHeight - 24) {
                        fadingBlack = true;
                        fadeStep = this.slideSpeed;
                        if (this.slideSpeed >= 4) {
                            this.slideSpeed--;
                        }
                    }
                    break;
                }
                case 7:
                    this.game.update();
                    break;

                case 8: // Prepare battle
                {
                    // Phase 6 during the fade-out keeps the current panel on screen, then -1 gives
                    // a black screen while the level loads.
                    this.phase = 6;
                    this.setFade(false);
                    this.phase = -1;
                    if (soundOn) {
                        SoundPlayer.stop();
                    }

                    // A new engine is created for every battle. The tutorial uses units 1, 4 and
                    // 5, so their effects are set up here, because it skips phase 11, where all
                    // units are set up.
                    this.game = new GameEngine(this);
                    if (currentStage == 16) {
                        GameEngine.sprites[1].initEffect();
                        GameEngine.sprites[4].initEffect();
                        GameEngine.sprites[5].initEffect();
                    } else {
                        tips = null;
                    }

                    // Reward items of this step, shown on the statistics panel and unlocked by
                    // onBattleEnd after a win.
                    leftItem = (byte) (campaignSteps[stageIndex] >> 8 & 0xff);
                    rightItem = (byte) campaignSteps[stageIndex];

                    // Move empty slots to the end
                    for (int i = 2; i > 0; i--) {
                        // Moves the empty slots 2 and 1 behind the filled ones: [4, -1, 7, -1]
                        // becomes [4, 7, -1, -1], and [4, -1, -1, 8] needs both passes to become
                        // [4, 8, -1, -1]. Slot 0 is not moved.
                        byte unitId = equipped[i];
                        if (unitId == -1) {
                            for (int j = i; j < 3; j++) {
                                equipped[j] = equipped[j + 1];
                            }
                            equipped[3] = -1;
                        }
                    }

                    // The level is laid out for a 240-pixel-wide screen of the measured height.
                    this.game.loadLevel(240, screenHeight);
                    // Saved after the level is set up; a lost battle's retry in case 11 reloads
                    // this state.
                    saveRecord(saveSlot + 1);
                    setProgress(102400);
                    loading = false;

                    if (soundOn) {
                        SoundPlayer.stop();
                    }

                    // Sizes the pause menu's frame box now and marks it finished, so later
                    // openings of the pause menu during this battle show it at once without the
                    // grow animation.
                    this.currentPanel = this.panelPause;
                    this.currentPanel.prepare();
                    this.setFocus(30, this.currentPanel.scrollOffset - 10, 180, this.currentPanel.contentHeight + 14);
                    focusX = 30;
                    this.focusY = (short) (this.currentPanel.scrollOffset - 10);
                    focusWidth = 180;
                    this.focusHeight = (short) (this.currentPanel.contentHeight + 14);
                    this.moving = false;
                    // The equipment cursor stays in item mode with changes locked for the whole
                    // battle.
                    this.selecting = true;
                    this.confirmed = true;
                    // The battle runs with no panel; keyPressed then sends keys to the game
                    // directly.
                    this.phase = 7;
                    this.currentPanel = null;

                    if (soundOn) {
                        SoundPlayer.play(1, -1);
                    }

                    // The battle fades in with its track already started.
                    this.setFade(true);

                    // The tutorial stage shows an engine tip as soon as the battle appears.
                    if (currentStage == 16) {
                        GameEngine.showTip(0, 16);
                    }

                    this.keyCode = 0;
                    this.gameAction = 0;

                    break;
                }
                case 11: // Load stage resources and open the equipment panel
                {
                    // Same fade-out pattern as phase 8: the current panel fades, then the screen
                    // is black while loading.
                    this.phase = 6;
                    this.setFade(false);
                    this.phase = -1;

                    setProgress(0);
                    // Every unit's effect is set up because any of them can appear on the
                    // equipment panel.
                    for (int i = 0; i < GameEngine.sprites.length; i++) {
                        GameEngine.sprites[i].initEffect();
                    }

                    Animation.reset();
                    setProgress(10240);

                    try {
                        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/i"));

                        // Skips the four splash records and images 1 to 48: with loadStep at 3
                        // that is 52 records, so reading resumes at the record of images[49].
                        skipImages(in, 49 + loadStep);

                        setProgress(30720);

                        // Reads the 45 item pictures again with optional records included;
                        // progress runs from 30720 to 100768.
                        for (int i = 0; i < 45; i++) {
                            images[i + 49] = readImage(in, 0, true);
                            setProgress(30720 + i * 1592);
                        }
                        in.close();
                    } catch (Exception e) {
                    }

                    // Slot 0 is filled only when it is empty.
                    if (equipped[0] == -1) {
                        byte first = -1;
                        // Each unit that is alive with status 0 overwrites first with its index,
                        // or with -1 when it already has a slot, so the last such unit decides the
                        // result.
                        for (int i = 0; i < GameEngine.sprites.length; i++) {
                            Unit unit = GameEngine.sprites[i];
                            if (unit.health > 0 && unit.status == 0) {
                                first = (byte) i;

                                for (int j = 0; j < 4; j++) {
                                    if (equipped[j] == i) {
                                        first = -1;
                                        break;
                                    }
                                }
                            }
                        }

                        // No candidate: the highest-numbered slot whose unit is alive with status
                        // 0 moves to slot 0 and leaves its own slot empty.
                        if (first < 0) {
                            // Move an already equipped usable unit to the first slot
                            for (int i = 3; i >= 0; i--) {
                                // Empty slots are skipped because -1 cannot index sprites.
                                byte slotUnit = equipped[i];
                                if (slotUnit < 0) {
                                    continue;
                                }

                                Unit unit = GameEngine.sprites[slotUnit];
                                if (unit.health > 0 && unit.status == 0) {
                                    equipped[0] = equipped[i];
                                    equipped[i] = -1;
                                    break;
                                }
                            }
                        } else {
                            // A free unit takes slot 0 and gets its best available gear.
                            equipped[0] = first;
                            autoEquip(GameEngine.sprites[first]);
                        }
                    }

                    // Fill the remaining empty slots
                    for (int i = 1; i < 4; i++) {
                        // Each empty slot 1 to 3 takes the lowest-numbered living unit not yet
                        // placed; units with a non-zero status are placed without auto-equipment.
                        byte id = equipped[i];
                        if (id < 0) {
                            for (int j = 0; j < GameEngine.sprites.length; j++) {
                                Unit unit = GameEngine.sprites[j];
                                if (unit.health > 0) {
                                    boolean free = true;
                                    for (int k = 0; k < 4; k++) {
                                        if (equipped[k] == j) {
                                            free = false;
                                            break;
                                        }
                                    }

                                    if (free) {
                                        equipped[i] = (byte) j;
                                        if (unit.status == 0) {
                                            autoEquip(unit);
                                        }
                                    }
                                }

                                if (equipped[i] >= 0) {
                                    break;
                                }
                            }
                        }
                    }

                    // The equipment panel opens in unit mode on slot 0 with changes allowed.
                    this.confirmed = false;
                    this.slotIndex = 0;
                    this.subSlot = 0;
                    this.selecting = false;

                    // Tips are loaded for the tutorial texts below and stay loaded for the battle.
                    tips = this.loadStrings(5);

                    // At most one tip per visit: tip 2 first, then tip 3 once any of units 10 to
                    // 12 is alive, then tip 4 once unit 13 is alive.
                    int tutorial = -1;

                    if (!hintsShown[2]) {
                        tutorial = 2;
                    } else if (!hintsShown[3]) {
                        if (GameEngine.sprites[11].health > 0 || GameEngine.sprites[10].health > 0 || GameEngine.sprites[12].health > 0) {
                            tutorial = 3;
                        }
                    } else if (!hintsShown[4] && GameEngine.sprites[13].health > 0) {
                        tutorial = 4;
                    }

                    // Show each tutorial text once
                    if (tutorial >= 0) {
                        // Marked as shown when displayed; the flag is saved with the next game
                        // save.
                        hintsShown[tutorial] = true;
                        // The tip index is tutorial + 22: tutorial 2 reads tips[24] and tutorial 4
                        // reads tips[26].
                        String[] tutorialText = TextUtil.prepareLines(TextUtil.wrapText(tips[tutorial + 24 - 2], 210, 1));
                        this.panelEquip.addEntry((byte) 2, tutorialText);
                        // The panel starts at y 209, below the slot boxes, and its right command
                        // is disabled; case 16 re-enables the command and removes the text when
                        // the tip is closed.
                        this.panelEquip.y = 209;
                        this.panelEquip.height = screenHeight - this.panelEquip.y;
                        this.panelEquip.y = screenHeight - this.panelEquip.height;
                        this.panelEquip.rightCommand.setEnabled(false);
                        this.panelEquip.scrollable = false;
                        this.panelEquip.prepare();
                        // While this is set runLoop ignores slot editing on this panel, and paint
                        // advances the text style each frame.
                        this.tutorialShown = true;
                    }

                    setProgress(102400);
                    loading = false;

                    // The panel fades in with the slots already filled and equipped.
                    this.currentPanel = this.panelEquip;
                    this.phase = 6;
                    this.setFade(true);
                    break;
                }

                case 13: // Back to the main menu
                {
                    // Phase 6 during the fade-out keeps the current panel drawn; the main menu
                    // then grows in.
                    this.phase = 6;
                    this.setFade(false);
                    this.currentPanel = this.panelMain;
                    this.setFocus(30, this.currentPanel.scrollOffset - 10, 180, this.currentPanel.contentHeight + 14);
                    this.setFade(true);
                    break;
                }
                case 14: // New game
                {
                    // The fade-out runs while phase is still 14, which paint draws with no case,
                    // so only the fade itself is painted.
                    this.setFade(false);
                    // Wipes progress, unlocks and score and writes both records before the intro
                    // text appears.
                    this.resetProfile(true, false);

                    // Intro text of type 27; its left command starts the tutorial briefing in case
                    // 27.
                    this.currentPanel = this.createInfoPanel((byte) 27);
                    this.phase = 6;
                    // Box for full-screen text: 5 pixels from the sides and 10 from the top,
                    // ending 21 + 8 pixels above the bottom for the soft-key row.
                    this.setFocus(5, 10, 230, screenHeight - 10 - 21 - 8);
                    this.setFade(true);
                    break;
                }
                // Fades to black and ends runLoop; run() then destroys the MIDlet.
                case 15: { // Exit
                    this.setFade(false);
                    this.finished = true;
                    break;
                }
                case 17: // Final story screen
                {
                    this.setFade(false);

                    try {
                        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/i"));
                        // Skips 50 records with loadStep at 3, landing on the record of
                        // images[47], which is read with optional records included.
                        skipImages(in, 47 + loadStep);
                        images[47] = readImage(in, 0, true);
                        in.close();
                    } catch (Exception e) {
                    }

                    this.currentPanel = this.createInfoPanel((byte) 33);
                    this.currentPanel.scrollOffset = screenHeight; // start below the screen
                    // The continue command stays hidden until the text has scrolled through;
                    // runLoop then enables it.
                    this.currentPanel.leftCommand.setEnabled(false);
                    this.currentPanel.prepare();
                    this.phase = 6;
                    // First dimming step for the story screen; runLoop lowers it toward 3.
                    this.slideSpeed = 7;
                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }
                    this.setFade(true);
                    break;
                }

                case 18: // Scrolling about text after the story
                {
                    this.setFade(false);

                    // The story picture is released once the story is left.
                    images[47] = null;
                    // The about text shown here gets a left command because phase is still 18 when
                    // it is built; its case 4 handling then records the score.
                    this.currentPanel = this.createInfoPanel((byte) 4);
                    this.currentPanel.leftCommand.setEnabled(false);
                    this.currentPanel.prepare();

                    this.phase = 6;

                    // The frame box is set straight to its final size with target equal to it, so
                    // paint neither grows nor shrinks it.
                    focusX = 5;
                    this.focusY = 10;
                    focusWidth = 230;
                    this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                    this.targetX = focusX;
                    this.targetY = this.focusY;
                    this.targetWidth = focusWidth;
                    this.targetHeight = this.focusHeight;
                    this.setFade(true);
                    break;
                }
                default:
                    break;
            }

            // repaint followed by serviceRepaints paints the frame before the loop goes on.
            this.repaint();
            this.serviceRepaints();

            // About 18 frames per second
            int sleepMs = (int) (55L - (System.currentTimeMillis() - frameStart));
            // A frame whose work took 20 ms sleeps 35 ms; one that took 55 ms or longer does not
            // sleep.
            if (sleepMs > 0) {
                sleep(sleepMs);
            }

            // The next frame's time is measured from here, after the sleep.
            frameStart = System.currentTimeMillis();
        }
    }

    /**
     * Nothing is resumed when the canvas returns; the player leaves the notice with FIRE.
     */
    protected final void showNotify() {
    }

    /**
     * Called when the canvas loses the screen. After start-up it stops sound, turns a running
     * battle into the pause menu, and covers the panel with the resume notice.
     */
    protected final void hideNotify() {
        // Phases 0 to 4 (splash screens) and -1 (loading) are left alone.
        if (this.phase > 5) {
            if (soundOn) {
                SoundPlayer.stop();
            }

            if (this.game != null) {
                // Pause the running game
                if (this.currentPanel == null) {
                    // A battle running without a menu gets the pause menu; a menu already open is
                    // kept.
                    this.currentPanel = this.panelPause;
                }

                // The pause menu's layout is refreshed even when another panel is current.
                this.panelPause.prepare();
                this.phase = 6;

                // A banner in progress is dropped so it does not stay drawn over the menu.
                if (bannerShown) {
                    bannerShown = false;
                }
            }

            // The language menu (mode 0) is never covered, and the notice is never stacked on
            // itself.
            if (this.currentPanel.mode != 0 && !this.currentPanel.equals(this.panelBuild)) {
                // Show the resume hint, remembering the current panel
                this.panelPrevious = this.currentPanel;
                // panelPrevious lets runLoop return to exactly this panel.
                this.currentPanel = this.panelBuild;
            }
        }
    }

    /**
     * Draws the screen for the current phase, then the overlays in a fixed order: story dimming,
     * the story text, the loading bar, a banner under the fade, the fade, and a banner above it.
     */
    public final void paint(Graphics g) {
        // Stored statically so drawPanelBox and helpers can draw outside paint's parameter.
        graphics = g;
        TextUtil.graphics = g;

        switch (this.phase) {
            case -1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, screenHeight);
                break;
            }

            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, screenHeight);
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the splash picture is centred on the
                // screen.
                graphics.drawImage(images[0], 120, midY, 3);
                break;
            }

            case 1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, screenHeight);
                graphics.drawImage(images[0], 120, midY, 3);
                break;
            }

            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, screenHeight);
                graphics.drawImage(images[0], 120, midY, 3);
                break;
            }

            case 4: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, screenHeight);
                graphics.drawImage(images[0], 120, midY, 3);
                break;
            }

            case 6: {
                // The language menu has its own drawing: a black screen, a highlight bar and a
                // small marker, with no frame box.
                if (this.currentPanel.mode == 0) {
                    // Language selection
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(5234244);
                    // Each language row is 18 pixels high, so row 2 is highlighted from
                    // scrollOffset + 36.
                    graphics.fillRect(0, this.currentPanel.scrollOffset + this.currentPanel.selected * 18, 240, 18);
                    graphics.setColor(10682010);

                    // Draws a small marker near the bottom-left corner from pairs of vertical
                    // lines, growing out from x 9 on both sides.
                    for (int pos = 0; pos < 7; pos++) {
                        graphics.drawLine(9 - pos, screenHeight - 7 - 3, 9 - pos, screenHeight - 3 - pos);
                        graphics.drawLine(pos + 9, screenHeight - 7 - 3, pos + 9, screenHeight - 3 - pos);
                    }
                } else {
                    // The story screen keeps what is behind it; every other panel starts from a
                    // black screen.
                    if (this.currentPanel.mode != 33) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, screenHeight);

                        // Panels with a negative alignMode, such as the briefing, have no header
                        // picture; anchor 17 is Graphics.HCENTER | TOP.
                        if (this.currentPanel.alignMode >= 0) {
                            graphics.drawImage(images[1], 120, 1, 17);
                        }
                    }

                    // Opening grows the width first and then the height. For setFocus(30, y, 180,
                    // h) the box starts at x 120 with width 1 and steps to 104, 88, 72, 56, 40,
                    // 24, so it is clamped to x 30 with width 180 on the sixth frame.
                    if (this.animating) {
                        // Opening: widen first, then grow in height
                        if (focusX != this.targetX) {
                            // Each frame moves the left edge 16 pixels and widens by 32, keeping
                            // the box centred.
                            focusX -= 16;
                            focusWidth += 32;

                            if (focusX <= this.targetX) {
                                focusX = this.targetX;
                                focusWidth = this.targetWidth;
                            }
                        } else if (this.focusY != this.targetY) {
                            this.focusY -= 16;
                            this.focusHeight += 32;

                            if (this.focusY <= this.targetY) {
                                this.focusY = this.targetY;
                                this.focusHeight = this.targetHeight;
                                // The box has its full size: moving is cleared so the whole panel
                                // is painted and receives keys again.
                                this.finishPanelMove(true);
                                this.moving = false;
                            }
                        } else if (this.currentPanel.offsetY > 0) {
                            // The soft buttons then rise 4 pixels per frame from offsetY 24 to 0.
                            this.currentPanel.offsetY -= 4;
                            if (this.currentPanel.offsetY < 0) {
                                this.currentPanel.offsetY = 0;
                            }
                        }
                    } else {
                        // Closing: hide buttons, shrink height, then width
                        if (this.currentPanel.offsetY < 24) {
                            // Closing first lowers the buttons 4 pixels per frame, up to 24, while
                            // the box shrinks.
                            this.currentPanel.offsetY += 4;

                            if (this.currentPanel.offsetY > 24) {
                                this.currentPanel.offsetY = 24;
                            }
                        }

                        // The height shrinks by 32 per frame toward the centre, then the width; -1
                        // marks each side collapsed. When the width is collapsed,
                        // finishPanelMove(false) makes panelNext current.
                        if (this.focusY < this.targetY) {
                            this.focusY += 16;
                            this.focusHeight -= 32;

                            if (this.focusY >= this.targetY) {
                                this.focusY = this.targetY;
                                this.focusHeight = -1;
                            }
                        } else if (focusX < this.targetX) {
                            // For a box at x 30, width 180, the target is 120: x steps 46, 62 and
                            // so on, reaching 126 on the sixth frame and being clamped.
                            focusX += 16;
                            focusWidth -= 32;

                            if (focusX >= this.targetX) {
                                focusX = this.targetX;
                                focusWidth = -1;
                                this.moving = false;
                                this.finishPanelMove(false);
                            }
                        }
                    }

                    switch (this.currentPanel.mode) {
                        // Battle statistics: counters on the upper box, reward items on the lower
                        // box.
                        case 10: {
                            // Battle statistics
                            this.drawPanelBox(5, 5, 230, 100, false);
                            TextUtil.drawText(32, labels[56], 120, 10, 17);
                            int y = 10 + (TextUtil.getLineHeight(32) + 10);
                            TextUtil.drawText(0, labels[57], 20, y, 20);
                            // The counters are shown as onBattleEnd converted them into score
                            // parts: 7 kills show as 7000 and one lost unit as -2500.
                            TextUtil.drawText(32, new StringBuffer().append("").append(GameEngine.enemyKills).toString(), 220, y, 24);
                            y += TextUtil.getLineHeight(32);
                            TextUtil.drawText(0, labels[58], 20, y, 20);
                            TextUtil.drawText(32, new StringBuffer().append("").append(GameEngine.unitsLost).toString(), 220, y, 24);
                            y += TextUtil.getLineHeight(32);
                            TextUtil.drawText(0, labels[59], 20, y, 20);
                            TextUtil.drawText(32, new StringBuffer().append("").append(GameEngine.damageTaken).toString(), 220, y, 24);
                            y += TextUtil.getLineHeight(32);
                            TextUtil.drawText(0, labels[60], 20, y, 20);
                            TextUtil.drawText(32, new StringBuffer().append("").append(score).toString(), 220, y, 24);

                            // The lower box fills the screen down to 28 pixels above the bottom
                            // edge, and its two halves show leftItem and rightItem.
                            int boxHeight = screenHeight - 140;
                            this.drawPanelBox(5, 112, 230, boxHeight, false);
                            TextUtil.drawText(0, labels[61], 120, 120, 17);
                            y = 120 + TextUtil.getLineHeight(0);
                            if (leftItem >= 0) {
                                TextUtil.drawText(32, itemNames[leftItem], 120, y, 17);
                                // Only ids below 45 have a picture, at images[49 + id].
                                if (leftItem < 45) {
                                    graphics.drawImage(images[49 + leftItem], 120, y + (TextUtil.getLineHeight(0) + 5), 17);
                                }
                            } else {
                                TextUtil.drawText(32, labels[63], 120, y, 17);
                            }

                            // The second caption starts at the middle of the lower box.
                            y = 110 + (boxHeight >> 1);
                            TextUtil.drawText(0, labels[62], 120, y, 17);
                            y += TextUtil.getLineHeight(0);
                            if (rightItem >= 0) {
                                TextUtil.drawText(32, itemNames[rightItem], 120, y, 17);
                                if (rightItem < 45) {
                                    graphics.drawImage(images[49 + rightItem], 120, y + (TextUtil.getLineHeight(0) + 5), 17);
                                }
                                break;
                            }
                            TextUtil.drawText(32, labels[63], 120, y, 17);
                            break;
                        }
                        case 16:
                        case 17:
                            // The equipment panels are drawn entirely by drawEquipSlots, without
                            // the frame box.
                            this.drawEquipSlots();

                            // While the tip is up, paint advances the text style each frame, as
                            // the other tip panels do.
                            if (this.tutorialShown) {
                                TextUtil.advance(1, 33);
                            }
                            break;
                        case 28:
                            this.drawTeam();
                            break;
                        case 31:
                        case 35:
                            // The notice and mode 35 get a fixed box around their content instead
                            // of the animated one.
                            this.drawPanelBox(15, this.currentPanel.scrollOffset - 10, 210, this.currentPanel.contentHeight + 14, false);
                            TextUtil.advance(1, 33);
                            break;
                        case 33:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, screenHeight);
                            // Full-screen story picture; its text is painted later, after the
                            // dimming.
                            graphics.drawImage(images[47], 120, midY, 3);
                            break;
                        default:
                            // Every other panel shows the animated frame box.
                            this.drawPanelBox(focusX, this.focusY, focusWidth, this.focusHeight, false);
                            break;
                    }
                }

                // While the box animates only the soft buttons are drawn, lowered by offsetY.
                if (!this.moving) {
                    if (this.currentPanel.mode != 33) {
                        this.currentPanel.paint(graphics);
                    }
                    break;
                }

                // While animating only the soft buttons are drawn
                Menu menu = this.currentPanel;
                if (menu.leftCommand != null && menu.leftCommand.getEnabled()) {
                    // Button boxes 58 by 21 pixels sit in the bottom corners; anchor 36 is
                    // Graphics.LEFT | BOTTOM and 40 is RIGHT | BOTTOM.
                    menu.controller.drawPanelBox(0, screenHeight - 21 + menu.offsetY, 58, 21, false);
                    menu.leftCommand.paint(graphics, menu.x + 16, menu.y + menu.height - 1 + menu.offsetY, 36);
                }
                if (menu.rightCommand != null && menu.rightCommand.getEnabled()) {
                    menu.controller.drawPanelBox(182, screenHeight - 21 + menu.offsetY, 58, 21, false);
                    menu.rightCommand.paint(graphics, menu.x + menu.width - 16, menu.y + menu.height - 1 + menu.offsetY, 40);
                }
                break;
            }
            case 7: {
                // Once the banner has begun, the battle is hidden behind black.
                if (bannerShown && bannerStarted) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, screenHeight);
                    break;
                }
                this.game.render();
                break;
            }
            default:
                break;
        }

        // The striped story dimming is drawn before the text, the loading bar and the banner; the
        // normal fade is drawn after them.
        if (fadingBlack) {
            drawFade(graphics);
        }

        // The story text goes on top of the dimming so the stripes do not cover it.
        if (this.currentPanel != null && this.currentPanel.mode == 33 && fadeStep != -1) {
            this.currentPanel.paint(graphics);
        }

        // Loading progress bar
        if (loading) {
            // The bar below is drawn with the same framing as drawPanelBox: fill, rectangle,
            // rounded rectangle one pixel out and four lines two pixels out.
            int width = barWidth;
            int barY;

            // During splash phase 4, or while a banner is shown, the bar sits alone near the
            // bottom edge; otherwise it sits in a centred 50-pixel box under the caption
            // labels[20].
            if (this.phase != 4 && !bannerShown) {
                // Info box with progress bar
                int y = (screenHeight - 50) >> 1;
                drawPanelBox(10, y, 220, 50, false);
                TextUtil.drawText(32, labels[20], 120, y + 10, 17);
                // The bar sits 20 pixels above the bottom of its box.
                barY = y + 50 - 10 - 10;
            } else {
                barY = screenHeight - 14;
            }

            int barX = 20;

            // The empty bar is drawn full width first and then overdrawn up to barFill pixels.
            graphics.setColor(16384);
            graphics.fillRect(barX, barY, width, 10);

            graphics.setColor(40960);
            graphics.fillRect(barX, barY, barFill, 10);

            graphics.setColor(this.lineColor);
            graphics.drawRect(barX, barY, width, 10);

            graphics.setColor(this.frameColor);
            graphics.drawRoundRect(barX - 1, barY - 1, width + 1, 11, 2, 2);

            graphics.setColor(this.lineColor);
            graphics.drawLine(barX + 1, barY - 2, barX + width - 1, barY - 2);
            graphics.drawLine(barX + 1, barY + 10 + 2, barX + width - 1, barY + 10 + 2);
            graphics.drawLine(barX - 2, barY + 1, barX - 2, barY + 10 - 1);
            graphics.drawLine(barX + width + 2, barY + 1, barX + width + 2, barY + 10 - 1);
        }

        // This banner text is drawn before the fade, so the fade covers it.
        if (bannerShown && bannerUnderFade) {
            TextUtil.drawText(32, new StringBuffer().append(labels[51]).append(" ").toString(), 120, this.bannerY, 17);
        }

        // The normal fade is painted here; the story dimming was painted earlier.
        if (!fadingBlack) {
            drawFade(graphics);
        }

        // This banner text stays visible through the fade, but only while no panel is shown.
        if (bannerShown && !bannerUnderFade && this.currentPanel == null) {
            TextUtil.drawText(32, new StringBuffer().append(labels[51]).append(" ").toString(), 120, this.bannerY, 17);
        }
    }

    /**
     * Paints one fade frame and advances fadeStep. Step 0 is a full black screen, and steps 1 to 7
     * black out 8 - fadeStep rows of every 8-pixel band. The story dimming instead draws every
     * second line and leaves fadeStep unchanged.
     */
    private static void drawFade(Graphics g) {
        // Nothing is drawn once a fade has finished and no dimming is active.
        if (fadingIn || fadingOut || fadingBlack) {
            if (fadeStep == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, screenHeight);
            } else if (!fadingBlack) {
                g.setColor(0);

                // At step 1 each 8-pixel band gets 7 black rows, and at step 7 only one.
                for (int i = 0; i < screenHeight; i += 8) {
                    g.fillRect(0, i, 240, 8 - fadeStep);
                }
            } else {
                g.setColor(0);
                // Dimming blacks out every second line, which keeps the text drawn afterwards
                // readable.
                for (int i = 0; i < screenHeight; i += 2) {
                    g.drawLine(0, i, 240, i);
                }
            }

            if (!fadingBlack) {
                // Each painted frame moves one step. Leaving 0 to 7 ends the fade, so eight paints
                // complete one: a fade-in runs steps 0 to 7, and a fade-out runs 7 down to 0 and
                // finishes on the black frame.
                fadeStep += fadingIn ? 1 : -1;

                if (fadeStep >= 8 || fadeStep < 0) {
                    fadingIn = false;
                    fadingOut = false;
                }
            }
        }
    }

    /**
     * Paints now and waits for the paint to finish; instance must already be set.
     */
    private static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Ignores keys while loading or fading, except during the dimmed story. It collects cheat
     * entry, records the key for runLoop, and either queues it for the shown panel or, in a
     * battle, sends it to the game directly.
     */
    public final void keyPressed(int code) {
        // During story dimming keys are still accepted so the story can be left.
        if (!loading && !fadingIn && !fadingOut && (!fadingBlack || this.currentPanel.mode == 33)) {
            // Cheat codes are entered between '#' and '*'
            if (code == Canvas.KEY_STAR && this.cheatEntry) {
                // The collected text is compared with fixed digit strings: two of them flip
                // infoOverlay and godMode. A running game gets every entry through handleCheat.
                String input = this.cheatInput.toString();
                if (input.equals("28453")) {
                    infoOverlay = !infoOverlay;
                } else if (input.equals("4636633")) {
                    godMode = !godMode;
                }

                if (this.game != null) {
                    this.game.handleCheat(input);
                } else if (this.currentPanel.mode == 3 && !input.equals("865625") && input.equals("48367")) {
                    // Outside a game, on the panel of mode 3, one of the sequences unlocks every
                    // item at once.
                    for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = true;
                    }
                }

                // Entry ends after '*' whether or not the text matched.
                this.cheatEntry = false;
                this.cheatInput.setLength(0);
            } else if (this.cheatEntry) {
                // Digit keys have codes equal to their characters ('0' is 48), so the cast stores
                // the typed digit.
                this.cheatInput.append((char) code);
            } else if (code == Canvas.KEY_POUND && !this.cheatEntry) {
                // '#' starts entry; the '#' itself is not stored.
                this.cheatEntry = true;
            }

            // The key is also recorded as a normal press, so keys typed during entry act as usual.
            this.keyCode = code;
            this.gameAction = 0;

            // Soft keys -21 and -22 keep game action 0, so they never count as a direction or
            // FIRE.
            if (code != -21 && code != -22) {
                this.gameAction = this.getGameAction(code);
            }

            // With a panel shown, runLoop handles the key on the game thread.
            if (this.currentPanel != null) {
                this.keyPending = true;
                return;
            }

            // During a battle with no dialog, keys go straight to the engine here, not through
            // runLoop; an open dialog reads them in runLoop.
            if (this.phase == 7 && !this.game.dialogVisible) {
                // Soft key -21 opens the pause menu, except while a banner is shown.
                if (this.keyCode == -21 && !bannerShown) {
                    // Left soft key opens the pause menu
                    this.currentPanel = this.panelPause;
                    // The pause menu was sized in phase 8, so it appears at once without the grow
                    // animation.
                    this.panelPause.prepare();
                    this.phase = 6;

                    if (soundOn) {
                        SoundPlayer.stop();
                        SoundPlayer.play(2, -1);
                    }
                } else {
                    // Every other key goes to the game together with its game action.
                    this.game.keyDown(this.keyCode, this.gameAction);
                }
            }
        }
    }

    /**
     * Releasing a key clears the recorded key, which ends the per-frame repeat that runLoop gives
     * the text panels.
     */
    public final void keyReleased(int code) {
        // Only a running battle gets release events.
        if (this.phase == 7) {
            this.game.keyUp(code, this.getGameAction(code));
        }

        this.keyCode = 0;
        this.gameAction = 0;
    }

    /**
     * Called by a Menu, as its controller, when an item or soft command is chosen, and dispatches
     * on the panel's mode. Cases 1 and 34 break to the last two lines, which return to the main
     * menu; every other case returns on its own.
     */
    public final void onPanelAction(Menu panel, MenuItem item) {
        switch (panel.mode) {
            case 0: {
                // Language chosen
                this.finished = true;
                // The chosen row index becomes the language number.
                language = (byte) panel.selected;
                for (int i = 0; i < panel.items.size(); i++) {
                    ((MenuItem) panel.items.elementAt(i)).release();
                    panel.leftCommand = null;
                    panel.rightCommand = null;
                }
                return;
            }

            case 1: {
                // Sound on/off question
                if (item.equals(panel.rightCommand)) {
                    // The right command leaves sound off; anything else turns it on, plays track 2
                    // and sets the settings row to match.
                    soundOn = false;
                    break;
                }
                soundOn = true;
                SoundPlayer.play(2, -1);
                this.toggleSound.choice = 1;
                break;
            }

            case 2: {
                // Main menu
                if (item.equals(this.btnContinue)) {
                    // Continue shows the briefing with its frame box set straight to its final
                    // size, skipping the grow animation.
                    this.panelStage.items.removeAllElements();
                    this.prepareStagePanel();
                    this.currentPanel = this.panelStage;
                    focusX = 5;
                    this.focusY = 10;
                    focusWidth = 230;
                    this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                    this.targetX = focusX;
                    this.targetY = this.focusY;
                    this.targetWidth = focusWidth;
                    this.targetHeight = this.focusHeight;
                    return;
                }

                if (item.equals(this.btnNewGame)) {
                    // With no campaign in progress a new game starts at once; otherwise the
                    // confirmation of labels[36] comes first (mode 25).
                    if (currentStage == -1) {
                        this.phase = 14;
                        return;
                    }
                    // Confirm overwriting the saved game
                    this.panelNext = this.createTextPanel(240, 1, labels[36], this.panelMain, this.panelMain, (byte) 25);
                    this.startClose();
                    return;
                }

                if (item.equals(this.btnSettings)) {
                    this.startClose();
                    // panelNext may be set after startClose, since it is read only when the close
                    // animation ends.
                    this.panelNext = this.panelSettings;
                    this.langSelector.setEnabled(true);
                    this.panelSettings.prepare();
                    return;
                }

                if (item.equals(this.btnHelp)) {
                    this.startClose();
                    this.panelNext = this.createInfoPanel((byte) 3);
                    return;
                }

                if (item.equals(this.btnAbout)) {
                    this.startClose();
                    this.panelNext = this.createInfoPanel((byte) 4);
                    return;
                }

                // Exit and the right command both lead to the exit confirmation, built from
                // labels[12] with mode 22; other unlisted items do nothing.
                if (!item.equals(this.btnExit) && !item.equals(panel.rightCommand)) {
                    if (item.equals(this.btnHighScores)) {
                        this.startClose();
                        this.currentPanel = panel;
                        this.panelNext = this.panelHighScores;
                    }
                    return;
                }

                // Confirmation text comes from labels[12]; the left command confirms in case 22.
                this.panelNext = this.createStagePanel(0, 0, 240, screenHeight, 1, 12, this.panelMain, this.panelMain, (byte) 22);
                this.startClose();
                return;
            }

            case 3:
            case 4: {
                // Help or about text
                if (panel.leftCommand != null && !panel.leftCommand.getEnabled()) {
                    // Choices are ignored while the left command is still hidden during
                    // auto-scroll.
                    return;
                }

                // Help opened from the pause menu returns there.
                if (this.game != null) {
                    this.panelNext = this.panelPause;
                } else if (currentStage == 15 && panel.leftCommand != null) {
                    // Game finished: record the score
                    this.btnContinue.setEnabled(false);
                    // After the final stage, Continue is disabled and the score is entered into
                    // the table.
                    this.panelMain.prepare();

                    // A score that is not above an entry does not displace it, so ties stay below
                    // the earlier score.
                    int finalScore = score;
                    int i = 0;
                    // Inserts into the descending table: with [100, 75, 50, 25, 0] and 60, i stops
                    // at 2, entries 3 and 4 become 50 and 25, and the table ends as [100, 75, 60,
                    // 50, 25].
                    while (i < 5) {
                        if (finalScore <= highScores[i]) {
                            i++;
                            continue;
                        }

                        int j = 5;
                        while (--j > i) {
                            highScores[j] = highScores[j - 1];
                        }

                        highScores[i] = finalScore;
                        break;
                    }

                    // The high-score panel is rebuilt so it shows the new table.
                    this.createHighScorePanel();
                    currentStage = -1;
                    // Clears the campaign in the game slot and stores the table in the settings
                    // record.
                    saveRecord(saveSlot + 1);
                    saveRecord(0);

                    Menu scoreMenu = new Menu(0, 0, 240, screenHeight, 1);
                    // The score panel (mode 34) shows labels[88] with the final score; case 34 and
                    // the final lines of this method then return to the main menu.
                    scoreMenu.addEntry((byte) 5, new StringBuffer().append(labels[88]).append(" ").append(finalScore).toString());
                    scoreMenu.scrollOffset = (screenHeight - TextUtil.getLineHeight(32) * 3) >> 1;
                    scoreMenu.mode = 34;
                    scoreMenu.leftCommand = new MenuItem((byte) 3, images[3]);
                    scoreMenu.leftCommand.panel = scoreMenu;
                    scoreMenu.controller = this;
                    scoreMenu.prepare();
                    this.panelNext = scoreMenu;
                    this.phase = 6;
                } else {
                    this.panelNext = this.panelMain;
                }

                this.startClose();
                return;
            }

            case 5: {
                // Pause menu
                if (item.equals(this.btnResume)) {
                    // Resume goes back to phase 7 with no panel and clears the keys the game still
                    // thinks are held.
                    this.phase = 7;
                    this.currentPanel = null;
                    this.game.heldKeys = 0;
                    if (soundOn) {
                        int track = 0;
                        // Track 1 plays while battleState is 0, otherwise track 0.
                        if (GameEngine.battleState == 0) {
                            track = 1;
                        }

                        SoundPlayer.stop();
                        SoundPlayer.play(track, -1);
                    }
                    return;
                }

                if (item.equals(this.btnHelp)) {
                    this.startClose();
                    this.panelNext = this.createInfoPanel((byte) 3);
                    return;
                }

                if (item.equals(this.btnSettings)) {
                    this.panelNext = this.panelSettings;
                    this.startClose();
                    this.langSelector.setEnabled(false);
                    this.panelSettings.prepare();
                    return;
                }

                if (item.equals(this.btnEquip)) {
                    // The in-battle equipment panel replaces the pause menu at once, without the
                    // box animation.
                    this.currentPanel = this.panelEquipPause;
                    return;
                }

                // Restart asks first (mode 32); case 32 restarts the battle.
                if (item.equals(this.btnRestart)) {
                    this.panelNext = this.createStagePanel(0, 0, 240, screenHeight, 1, 12, this.panelPause, this.panelPause, (byte) 32);
                    this.startClose();
                    return;
                }

                // Exit from the pause menu uses the same confirmation as the main menu, but
                // cancelling returns to the pause menu.
                if (item.equals(this.btnExit)) {
                    this.panelNext = this.createStagePanel(0, 0, 240, screenHeight, 1, 12, this.panelPause, this.panelPause, (byte) 22);
                    this.startClose();
                    return;
                }

                // Quit battle asks with labels[13] (mode 23); case 23 leaves the battle.
                if (item.equals(this.btnQuitBattle)) {
                    this.panelNext = this.createStagePanel(0, 0, 240, screenHeight, 1, 13, this.panelPause, this.panelPause, (byte) 23);
                    this.startClose();
                    return;
                }
                return;
            }

            case 6: {
                // Settings
                if (item.equals(this.iconBack)) {
                    // Leaving settings saves them at once, and returns to the pause menu if a game
                    // exists or to the main menu otherwise.
                    saveRecord(0);

                    if (this.game != null) {
                        this.panelNext = this.panelPause;
                    } else {
                        this.panelNext = this.panelMain;
                    }

                    this.startClose();
                    return;
                }

                // Choosing an option row advances it as the 6 key would, then applies the new
                // choice.
                MenuItem option = (MenuItem) panel.items.elementAt(panel.selected);
                option.cycle(Canvas.KEY_NUM6);
                this.onOptionChange(option, option.choice);
                return;
            }

            case 7: {
                // High scores
                this.startClose();
                this.panelNext = this.panelMain;
                this.currentPanel = panel;
                return;
            }

            case 10: {
                // Battle statistics
                if (item.equals(panel.leftCommand)) {
                    // The statistics panel's left command leads to the next briefing, shown with
                    // its box already at final size.
                    this.panelStage.items.removeAllElements();
                    this.prepareStagePanel();
                    this.currentPanel = this.panelStage;
                    focusX = 5;
                    this.focusY = 10;
                    focusWidth = 230;
                    this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                    this.targetX = focusX;
                    this.targetY = this.focusY;
                    this.targetWidth = focusWidth;
                    this.targetHeight = this.focusHeight;
                    return;
                }
                return;
            }

            case 11: {
                // Battle result
                if (item.equals(panel.leftCommand)) {
                    // A leftCommand.panel still equal to panelResult marks a lost battle: the
                    // saved slot is reloaded and the same stage is briefed again.
                    if (panel.leftCommand.panel.equals(this.panelResult)) {
                        // Lost battle: reload the saved game and retry the stage
                        loadRecord(saveSlot + 1);
                        // stageIndex comes back from the save, so the briefing is for the stage
                        // that was lost.
                        this.prepareStagePanel();
                        this.currentPanel = this.panelStage;
                        focusX = 5;
                        this.focusY = 10;
                        focusWidth = 230;
                        this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                        this.targetX = focusX;
                        this.targetY = this.focusY;
                        this.targetWidth = focusWidth;
                        this.targetHeight = this.focusHeight;
                        return;
                    }

                    // After the final stage won, the story screen follows instead of statistics.
                    if (currentStage == 15) {
                        this.phase = 17;
                        return;
                    }

                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }

                    // Statistics appear without the box animation.
                    this.currentPanel = this.panelStats;
                    return;
                }

                // The right command is enabled only after a loss; it points to the main menu when
                // every unit 0 to 9 is dead.
                if (panel.rightCommand.panel.equals(this.panelMain)) {
                    // All units lost: the game is over
                    this.btnContinue.setEnabled(false);
                    this.panelMain.prepare();
                    // The campaign is over: the slot is saved with no current stage and a
                    // game-over notice (mode 12) follows.
                    currentStage = -1;
                    saveRecord(saveSlot + 1);

                    Menu gameOverMenu = new Menu(0, 0, 240, screenHeight, 1);
                    gameOverMenu.addEntry((byte) 2, TextUtil.wrapText(messages[20], 210, 1));
                    gameOverMenu.mode = 12;
                    gameOverMenu.controller = this;
                    // The notice's left command is the shared iconNext item; case 12 then returns
                    // to the main menu.
                    gameOverMenu.leftCommand = this.iconNext;
                    gameOverMenu.prepare();
                    gameOverMenu.scrollOffset = (screenHeight - gameOverMenu.contentHeight) >> 1;
                    this.panelNext = gameOverMenu;

                    this.currentPanel = panel;
                    this.startClose();
                    return;
                }

                // Continuing after a loss with some units alive: the current state, with fallen
                // units removed from their slots, is saved, and the same stage is briefed again,
                // since stageIndex only advances on a win.
                saveRecord(saveSlot + 1);
                this.prepareStagePanel();

                this.currentPanel = this.panelStage;
                focusX = 5;
                this.focusY = 10;
                focusWidth = 230;
                this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                this.targetX = focusX;
                this.targetY = this.focusY;
                this.targetWidth = focusWidth;
                this.targetHeight = this.focusHeight;
                return;
            }

            case 12: {
                // Game over notice
                this.panelNext = this.panelMain;
                // The main menu fades back in and its music is restarted.
                this.startClose();
                if (soundOn) {
                    SoundPlayer.stop();
                    SoundPlayer.play(2, -1);
                    return;
                }
                return;
            }

            case 15: {
                // Stage briefing
                if (item.equals(panel.leftCommand)) {
                    // Recomputes currentStage from the step; every stage but the tutorial goes
                    // through the equipment panel (phase 11).
                    if ((currentStage = (campaignSteps[stageIndex] & ~0xffffff) >>> 24) != 16) {
                        this.phase = 11;
                        return;
                    }

                    // Tutorial stage uses a fixed team
                    GameEngine.sprites[4].weapon = 0;
                    // The tutorial uses fixed gear for units 1, 4 and 5.
                    GameEngine.sprites[4].armor = 36;
                    GameEngine.sprites[4].accessory = 30;
                    GameEngine.sprites[1].weapon = 0;
                    GameEngine.sprites[1].armor = 21;
                    GameEngine.sprites[1].accessory = 30;
                    GameEngine.sprites[5].weapon = 0;
                    GameEngine.sprites[5].armor = 19;
                    GameEngine.sprites[5].accessory = 30;
                    // Only unit 4 takes part; phase 8 is entered directly, so the slot fill of
                    // phase 11 does not run.
                    equipped[0] = 4;
                    equipped[1] = -1;
                    equipped[2] = -1;
                    equipped[3] = -1;
                    this.phase = 8;
                    return;
                }

                // The right command returns to the main menu through phase 13.
                this.phase = 13;
                return;
            }

            case 16: {
                // Equipment panel
                if (item.equals(panel.leftCommand)) {
                    // The first press of the left command only closes the tip and re-enables the
                    // right command.
                    if (this.tutorialShown) {
                        // Close the tutorial text
                        this.tutorialShown = false;
                        panel.rightCommand.setEnabled(true);
                        panel.items.removeAllElements();
                        panel.prepare();
                        return;
                    }

                    // The battle starts only when no item is blocked; blocked gear makes the
                    // warning icons blink for eight steps.
                    if (!this.blockedRight && !this.blockedLeft) {
                        this.phase = 8;
                        return;
                    }

                    // Invalid equipment
                    this.flashTimer = 8;
                    this.flashOn = true;
                    return;
                }

                // Automatic equipment for the whole team
                byte strongest = -1;
                // Every ready unit's weapon is cleared first, and the unit with the highest
                // agility equips first, so when it picks, no other ready unit holds weapons 16 to
                // 18.
                int bestAgility = 0;

                // Units with a non-zero status keep their gear and are not considered.
                for (int i = 0; i < 4; i++) {
                    byte unitId = equipped[i];
                    if (unitId >= 0 && GameEngine.sprites[unitId].status == 0) {
                        Unit unit = GameEngine.sprites[unitId];
                        unit.weapon = -1;

                        if ((unit.agility & 0xff) > bestAgility) {
                            bestAgility = unit.agility & 0xff;
                            strongest = unitId;
                        }
                    }
                }

                // No ready unit in any slot: nothing is equipped here.
                if (strongest >= 0) {
                    autoEquip(GameEngine.sprites[strongest]);
                }

                // Armor is then cleared for all ready units, and the lowest endurance plus agility
                // equips next, finding no ready unit holding armor 36 to 39.
                byte weakest = -1;
                int lowestSum = 32767;

                // For units with agility 30 and endurance 20 against 25 and 20, the second one
                // (sum 45) is chosen.
                for (int i = 0; i < 4; i++) {
                    byte unitId = equipped[i];
                    if (unitId >= 0 && GameEngine.sprites[unitId].status == 0) {
                        Unit unit = GameEngine.sprites[unitId];
                        unit.armor = -1;
                        int sum = (unit.endurance & 0xff) + (unit.agility & 0xff);

                        if (sum < lowestSum) {
                            lowestSum = sum;
                            weakest = unitId;
                        }
                    }
                }

                if (weakest >= 0) {
                    autoEquip(GameEngine.sprites[weakest]);
                }

                // Finally every slotted unit below 10 except the weakest equips again in slot
                // order, including the first one, which then sees the others' new gear.
                for (int i = 0; i < 4; i++) {
                    byte unitId = equipped[i];

                    if (unitId >= 0 && unitId != weakest && unitId < 10) {
                        autoEquip(GameEngine.sprites[unitId]);
                    }
                }
                return;
            }

            case 22: {
                // Exit confirmation
                if (item.equals(panel.rightCommand)) {
                    // Cancel returns to the panel stored in the right command.
                    this.panelNext = panel.rightCommand.panel;
                    this.currentPanel = panel;
                    this.startClose();
                    return;
                }

                // Confirmation ends the program through phase 15.
                this.phase = 15;
                this.currentPanel = panel;
                return;
            }

            case 23: {
                // Quit battle confirmation
                if (item.equals(panel.rightCommand)) {
                    this.panelNext = panel.rightCommand.panel;
                    this.currentPanel = panel;
                    this.startClose();
                    return;
                }

                // Quitting returns to the main menu and abandons the battle.
                this.panelNext = this.panelMain;
                this.currentPanel = panel;
                this.startClose();
                // Both arguments true free the engine fully; the engine is then dropped.
                this.game.releaseResources(true, true);
                this.game = null;

                // Slotted units are healed to full, so the abandoned battle leaves no damage.
                for (int i = 0; i < 4; i++) {
                    byte unitId = equipped[i];
                    if (unitId >= 0) {
                        Unit unit = GameEngine.sprites[unitId];
                        unit.health = unit.maxHealth;
                    }
                }
                return;
            }

            case 25: {
                // New game confirmation
                if (item.equals(panel.rightCommand)) {
                    // Cancel returns to the main menu stored in the right command.
                    this.panelNext = panel.rightCommand.panel;
                    this.currentPanel = panel;
                    this.startClose();
                    return;
                }

                // Confirmation starts a new game through phase 14.
                this.phase = 14;
                this.currentPanel = panel;
                return;
            }

            case 27: {
                // Intro text of a new game: start the tutorial stage
                stageIndex = 0;
                // A new game starts with the tutorial stage at step 0; Continue becomes available
                // at once.
                currentStage = 16;
                this.panelStage.items.removeAllElements();
                this.prepareStagePanel();
                this.currentPanel = this.panelStage;
                focusX = 5;
                this.focusY = 10;
                focusWidth = 230;
                this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                this.targetX = focusX;
                this.targetY = this.focusY;
                this.targetWidth = focusWidth;
                this.targetHeight = this.focusHeight;
                this.btnContinue.setEnabled(true);
                this.panelMain.prepare();
                return;
            }

            case 28: {
                // Team overview
                if (!hintsShown[5] && currentStage == 16) {
                    // The first press in the tutorial only removes the hint text; drawTeam then
                    // shows four boxes instead of two.
                    hintsShown[5] = true;
                    panel.items.removeAllElements();
                    panel.prepare();
                    return;
                }

                // Any later press opens the next stage's briefing.
                this.panelStage.items.removeAllElements();
                this.prepareStagePanel();
                this.currentPanel = this.panelStage;
                focusX = 5;
                this.focusY = 10;
                focusWidth = 230;
                this.focusHeight = (short) (screenHeight - 10 - 21 - 8);
                this.targetX = focusX;
                this.targetY = this.focusY;
                this.targetWidth = focusWidth;
                this.targetHeight = this.focusHeight;
                return;
            }

            case 32: {
                // Restart battle confirmation
                if (item.equals(panel.rightCommand)) {
                    // Cancel returns to the pause menu.
                    this.panelNext = panel.rightCommand.panel;
                    this.currentPanel = panel;
                    this.startClose();
                    return;
                }

                // Active bonuses are taken off before healing, so every stat returns to its value
                // without the bonus.
                for (int i = 0; i < equipped.length; i++) {
                    byte unitId = equipped[i];
                    if (unitId >= 0) {
                        Unit unit = GameEngine.sprites[unitId];
                        if (unit.bonusTurns > 0) {
                            // Remove the active bonus
                            unit.bonusTurns = 0;
                            // Each bonus field is subtracted from its stat once, and bonusTurns is
                            // zeroed so this is not repeated.
                            unit.agility -= unit.agilityBonus;
                            unit.maxHealth -= unit.maxHealthBonus;
                            unit.health -= unit.healthBonus;
                            unit.endurance -= unit.enduranceBonus;
                        }

                        unit.health = unit.maxHealth;
                    }
                }

                // When the pause menu's selected row is Restart, phase 8 restarts the battle with
                // some engine resources kept; otherwise everything is freed and phase 10 is set.
                if (((MenuItem) this.panelPause.items.elementAt(this.panelPause.selected)).equals(this.btnRestart)) {
                    this.phase = 8;
                    this.game.releaseResources(false, false);
                } else {
                    this.phase = 10;
                    this.game.releaseResources(true, true);
                    this.game = null;
                }

                this.currentPanel = panel;

                // The tutorial's fixed one-unit team is restored before the restart.
                if (currentStage == 16) {
                    equipped[0] = 4;
                    equipped[1] = -1;
                    equipped[2] = -1;
                    equipped[3] = -1;
                    return;
                }
                return;
            }

            case 33: {
                // Final story screen
                if (panel.leftCommand.getEnabled()) {
                    // The story can only be left once its continue command has appeared.
                    this.phase = 18;
                    return;
                }
                return;
            }

            case 34:
                break;

            case 35: {
                if (item.equals(panel.leftCommand)) {
                    // Stores the selected row of the right command's panel as the save slot.
                    saveSlot = (byte) this.currentPanel.rightCommand.panel.selected;
                    return;
                }
                return;
            }

            default:
                return;
        }

        this.panelNext = this.panelMain;
        this.startClose();
    }

    /**
     * Applies a changed settings row. Sound flips soundOn regardless of value; vibration follows
     * value; language reloads all texts and rebuilds the panels that hold text.
     */
    public final void onOptionChange(MenuItem item, int value) {
        if (item.equals(this.toggleSound)) {
            boolean oldState = soundOn;

            // soundOn flips and the matching start or stop follows: switching on plays track 2,
            // switching off stops playback.
            if ((soundOn = !soundOn) && !oldState) {
                SoundPlayer.play(2, -1);
                return;
            }

            if (!soundOn && oldState) {
                SoundPlayer.stop();
                return;
            }
        } else if (item.equals(null)) {
            SoundPlayer.category = (byte) value;

            if (soundOn) {
                if (SoundPlayer.category != 0 && SoundPlayer.category != 2) {
                    SoundPlayer.stop();
                    return;
                }

                SoundPlayer.play(2, -1);
                return;
            }
        } else {
            if (item.equals(this.toggleVibration)) {
                // Turning vibration on gives a 500 ms vibration as feedback; turning it off calls
                // Main.vibrate with 0.
                if (vibrationOn = value != 0) {
                    Main.vibrate(500);
                    return;
                }

                Main.vibrate(0);
                return;
            }

            if (item.equals(this.langSelector)) {
                byte oldLanguage = language;
                language = (byte) value;
                // The sound row's choice is kept because createSettingsPanel below makes a new
                // row.
                byte soundValue = this.toggleSound.choice;

                byte newFont = languageFonts[language];
                byte oldFont = languageFonts[oldLanguage];
                // TextUtil switches fonts only when font 10 or 11 is involved on either side.
                if (newFont == 10 || newFont == 11 || oldFont == 10 || oldFont == 11) {
                    TextUtil.setLanguage(newFont);
                }

                // Rebuild panels with the new texts
                this.loadTexts();
                // The old rows are removed before createSettingsPanel adds new ones, which would
                // otherwise appear twice.
                this.panelSettings.items.removeAllElements();
                this.createSettingsPanel();
                this.createHighScorePanel();
                this.createBuildPanel();
                // The new sound row gets back the choice it had before the rebuild.
                this.toggleSound.choice = soundValue;
            }
        }
    }

    /**
     * Opens the settings store, creating it if absent, and reports whether it holds a record; any
     * failure counts as no save.
     */
    private static boolean hasSave() {
        boolean exists = false;

        try {
            // storeNames[0] is the settings store, the one saveRecord(0) writes.
            RecordStore rs = RecordStore.openRecordStore(storeNames[0], true);

            if (rs.getNumRecords() > 0) {
                exists = true;
            }
            rs.closeRecordStore();
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Serialises settings (slot 0) or game progress (other slots) and writes them as record 1 of
     * storeNames[slot]. The field order must match loadRecord exactly. Errors are swallowed, and a
     * failed serialisation writes nothing.
     */
    private static void saveRecord(int slot) {
        byte[] blockData = null;

        try {
            // The stream grows past its initial 1000 bytes if needed, but loadRecord reads into a
            // 1000-byte buffer.
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream(1000);
            DataOutputStream out = new DataOutputStream(dataStream);

            if (slot == 0) {
                // Settings and high scores
                out.writeByte(language);
                // Settings take 27 bytes: language, sound category, vibration flag, score, and
                // five high scores of four bytes each.
                out.writeByte(SoundPlayer.category);
                out.writeBoolean(vibrationOn);
                out.writeInt(score);

                for (int i = 0; i < 5; i++) {
                    out.writeInt(highScores[i]);
                }
            } else if (slot != 4) {
                // Game progress
                out.writeByte(currentStage);
                // A game record is 2 stage bytes, 8 bytes per unit, 4 slot bytes, 57 unlock flags
                // and 6 hint flags; with 16 units that is 2 + 128 + 67 = 197 bytes.
                out.writeByte(stageIndex);

                for (int i = 0; i < GameEngine.sprites.length; i++) {
                    Unit unit = GameEngine.sprites[i];
                    // Each unit field is stored as one byte, so values keep only their low 8 bits.
                    out.writeByte(unit.strength);
                    out.writeByte(unit.health);
                    out.writeByte(unit.maxHealth);
                    out.writeByte(unit.agility);
                    out.writeByte(unit.endurance);
                    out.writeByte(unit.accessory);
                    out.writeByte(unit.weapon);
                    out.writeByte(unit.armor);
                }

                // The four slot bytes go in slot order, -1 included.
                out.write(equipped);

                // Array lengths are not stored; loadRecord relies on the same fixed lengths.
                for (int i = 0; i < unlocked.length; i++) {
                    out.writeBoolean(unlocked[i]);
                }

                for (int i = 0; i < hintsShown.length; i++) {
                    out.writeBoolean(hintsShown[i]);
                }
            }

            out.close();
            dataStream.close();
            // The bytes are taken after close, so everything written is included.
            blockData = dataStream.toByteArray();
        } catch (Exception e) {
        }

        if (blockData != null) {
            byte[] data = blockData;
            int slotId = slot;

            try {
                RecordStore rs = RecordStore.openRecordStore(storeNames[slotId], true);

                // A new store gets its first record, which has id 1 in a new record store; later
                // saves replace record 1 in place.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }

                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads record 1 into a 1000-byte buffer and parses it in saveRecord's order. If the read
     * fails the buffer stays zero-filled and is parsed as zeros; a parse failure stops part way,
     * leaving the later fields unchanged.
     */
    private static void loadRecord(int slot) {
        byte[] blockData = new byte[1000];

        byte[] data = blockData;
        int slotId = slot;

        try {
            // Opening with create set makes an empty store when none exists; getRecord then fails
            // and the buffer stays zero.
            RecordStore rs = RecordStore.openRecordStore(storeNames[slotId], true);
            rs.getRecord(1, data, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blockData));

            // Slot 0 restores settings, high scores and the running score.
            if (slot == 0) {
                language = in.readByte();
                SoundPlayer.category = in.readByte();
                vibrationOn = in.readBoolean();
                score = in.readInt();

                for (int i = 0; i < 5; i++) {
                    highScores[i] = in.readInt();
                }
            } else if (slot != 4) {
                // Other slots restore the campaign position, every unit, the slots, unlocks and
                // hints.
                currentStage = in.readByte();
                stageIndex = in.readByte();

                for (int i = 0; i < GameEngine.sprites.length; i++) {
                    Unit unit = GameEngine.sprites[i];
                    unit.strength = in.readByte();
                    unit.health = in.readByte();
                    unit.maxHealth = in.readByte();
                    unit.agility = in.readByte();
                    unit.endurance = in.readByte();
                    unit.accessory = in.readByte();
                    unit.weapon = in.readByte();
                    unit.armor = in.readByte();
                }

                // Fills all four slots from the next four bytes.
                in.readFully(equipped);

                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = in.readBoolean();
                }

                for (int i = 0; i < hintsShown.length; i++) {
                    hintsShown[i] = in.readBoolean();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called when a battle ends. A win adds score, applies unit results and rewards, advances the
     * stage and saves; a loss prepares a retry or game-over choice. Both free the engine and show
     * the result panel with a grow animation.
     */
    public final void onBattleEnd(boolean won) {
        // The battle fades out and the screen stays black during the work below.
        this.setFade(false);
        this.phase = -1;

        if (won) {
            // Compute battle score
            GameEngine.enemyKills *= 1000;
            // Score parts: 1000 per kill, minus 2500 per unit lost, minus the damage taken. With 7
            // kills, 1 loss and 300 damage that is 7000 - 2500 - 300 = 4200; a negative battle
            // total adds nothing.
            GameEngine.unitsLost = -GameEngine.unitsLost * 2500;
            GameEngine.damageTaken = -GameEngine.damageTaken;

            int gainedScore = GameEngine.enemyKills + GameEngine.unitsLost + GameEngine.damageTaken;
            if (gainedScore < 0) {
                gainedScore = 0;
            }

            // The running score cannot go below 0.
            score += gainedScore;

            if (score < 0) {
                score = 0;
            }

            // Slotted living units other than index 13 take their battle result; other living
            // units, again except 13, recover.
            for (int i = 0; i < GameEngine.sprites.length; i++) {
                Unit unit = GameEngine.sprites[i];
                boolean idle = true;

                for (int k = 0; k < 4; k++) {
                    if (equipped[k] >= 0 && GameEngine.sprites[equipped[k]].equals(unit) && unit.health > 0 && unit.index != 13) {
                        unit.applyBattleResult();
                        idle = false;
                        break;
                    }
                }

                if (idle && unit.health > 0 && unit.index != 13) {
                    unit.recover();
                }
            }

            // The step's reward bytes: a byte of 0xFF becomes -1 and is skipped below.
            leftItem = (byte) (campaignSteps[stageIndex] >> 8 & 0xff);
            rightItem = (byte) campaignSteps[stageIndex];

            // Unlock the stage rewards
            if (leftItem >= 0) {
                // unlocked has 57 entries, so reward ids must stay below 57.
                unlocked[leftItem] = true;
            }
            if (rightItem >= 0) {
                unlocked[rightItem] = true;
            }

            // Some rewards restore a unit to full health, at unit index equal to the id minus 44:
            // 52 restores unit 8, 53 unit 9, 54 unit 10, 56 unit 12, and 55 through rightItem unit
            // 11.
            if (leftItem == 52) {
                GameEngine.sprites[8].health = GameEngine.sprites[8].maxHealth;
            } else if (leftItem == 53) {
                GameEngine.sprites[9].health = GameEngine.sprites[9].maxHealth;
            } else if (leftItem == 54) {
                GameEngine.sprites[10].health = GameEngine.sprites[10].maxHealth;
            } else if (leftItem == 56) {
                GameEngine.sprites[12].health = GameEngine.sprites[12].maxHealth;
            }

            // Reward 50 or 51 raises units 13 to 15 by 5 strength, 10 endurance, 10 agility and 15
            // health, and gives them weapon 8 (for 50) or accessory 33 (for 51).
            if (rightItem != 50 && rightItem != 51) {
                if (rightItem == 55) {
                    GameEngine.sprites[11].health = GameEngine.sprites[11].maxHealth;
                    unlocked[28] = true;
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    GameEngine.sprites[i + 13].strength += 5;
                    GameEngine.sprites[i + 13].endurance += 10;
                    GameEngine.sprites[i + 13].agility += 10;
                    GameEngine.sprites[i + 13].health += 15;
                    if (rightItem == 50) {
                        GameEngine.sprites[i + 13].weapon = 8;
                    } else {
                        GameEngine.sprites[i + 13].accessory = 33;
                    }
                }
            }

            // The result panel is rebuilt from a title and a wrapped message.
            this.panelResult.items.removeAllElements();

            MenuItem title = new MenuItem((byte) 5, labels[54]);
            title.style = 32;
            this.panelResult.addItem(title);

            byte messageId;
            // The message is chosen by stageIndex, except that 24 maps to messages[9] and 25 to
            // messages[20].
            if ((messageId = stageIndex) == 24) {
                messageId = 9;
            }

            if (messageId == 25) {
                messageId = 20;
            }

            String[] messageLines = TextUtil.wrapText(messages[messageId], 210, 1);
            this.panelResult.addEntry((byte) 2, messageLines);
            int messageHeight = messageLines.length * TextUtil.getLineHeight(1);
            this.panelResult.scrollOffset = (screenHeight - messageHeight) >> 1;
            // The left command now points to statistics, which case 11 reads as a win; the right
            // command is hidden after a win.
            this.panelResult.leftCommand.panel = this.panelStats;
            this.panelResult.rightCommand.setEnabled(false);
            this.panelResult.prepare();
            this.panelResult.scrollOffset = (screenHeight - this.panelResult.contentHeight) >> 1;

            this.currentPanel = this.panelResult;
            // stageIndex advances before saving, so the save holds the next stage.
            stageIndex++;

            // With item 49 unlocked, units 13 to 15 are healed to full after every battle.
            if (unlocked[49]) {
                for (int i = 0; i < 3; i++) {
                    GameEngine.sprites[i + 13].health = GameEngine.sprites[i + 13].maxHealth;
                }
            }

            // Dead units leave their slots
            for (int i = 0; i < 4; i++) {
                // Dead units leave their slots so the next battle does not include them.
                byte unitId = equipped[i];
                if (unitId >= 0 && GameEngine.sprites[unitId].health <= 0) {
                    equipped[i] = -1;
                }
            }

            // A won battle is saved at once, together with the new unlocks.
            saveRecord(saveSlot + 1);
        } else {
            int messageId = 19;
            // The game is over only when all of units 0 to 9 are dead; otherwise messages[18]
            // allows a retry.
            boolean allDead = true;

            for (int i = 0; i < 10; ++i) {
                if (GameEngine.sprites[i].health > 0) {
                    allDead = false;
                }
            }

            if (!allDead) {
                messageId = 18;
            }

            this.panelResult.items.removeAllElements();

            MenuItem title = new MenuItem((byte) 5, labels[55]);
            title.style = 32;
            this.panelResult.addItem(title);

            String[] messageLines = TextUtil.wrapText(messages[messageId], 210, 1);
            this.panelResult.addEntry((byte) 2, messageLines);
            int messageHeight = messageLines.length * TextUtil.getLineHeight(1);
            this.panelResult.scrollOffset = (screenHeight - messageHeight) >> 1;
            // Left command still on panelResult marks the loss for case 11, which then reloads the
            // save.
            this.panelResult.leftCommand.panel = this.panelResult;

            // Right command: to the game-over path when every unit is lost, otherwise to continue
            // with the current losses.
            if (allDead) {
                this.panelResult.rightCommand.panel = this.panelMain;
            } else {
                this.panelResult.rightCommand.panel = this.panelResult;
            }

            this.panelResult.rightCommand.setEnabled(true);
            this.panelResult.prepare();
            this.panelResult.scrollOffset = (screenHeight - this.panelResult.contentHeight) >> 1;

            this.currentPanel = this.panelResult;

            // Units 13 to 15 are healed even after a loss when item 49 is unlocked.
            if (unlocked[49]) {
                for (int i = 0; i < 3; i++) {
                    GameEngine.sprites[i + 13].health = GameEngine.sprites[i + 13].maxHealth;
                }
            }

            for (int i = 0; i < 4; i++) {
                byte unitId = equipped[i];
                if (unitId >= 0 && GameEngine.sprites[unitId].health <= 0) {
                    equipped[i] = -1;
                }
            }
        }

        // The engine is freed and dropped for both outcomes; the next battle creates a new one in
        // phase 8.
        this.game.releaseResources(true, true);
        this.game = null;
        GameEngine.campaignMode = true;
        // Tips are reloaded because phase 8 sets them to null for regular stages.
        tips = this.loadStrings(5);

        if (won) {
            // After the tutorial, statistics cannot go on to the briefing, and the team panel
            // shows tips[26] until case 28 removes it.
            if (currentStage == 16) {
                this.panelStats.leftCommand.setEnabled(false);
                this.panelTeam.items.removeAllElements();
                String[] lines = TextUtil.wrapText(tips[26], 210, 1);
                this.panelTeam.addEntry((byte) 2, lines);
                this.panelTeam.prepare();
            } else {
                this.panelStats.leftCommand.setEnabled(true);
                this.panelTeam.items.removeAllElements();
            }
        }

        if (soundOn) {
            if (won) {
                // The win and loss tracks are started with a second argument of 1, unlike the -1
                // used for menu and battle music.
                SoundPlayer.play(3, 1);
            } else {
                SoundPlayer.play(4, 1);
            }
        }

        // The result panel grows from its centre; phase 6 makes runLoop and paint treat it as a
        // menu.
        this.setFocus(10, this.currentPanel.scrollOffset - 10, 220, this.currentPanel.contentHeight + 14);
        this.phase = 6;
        this.setFade(true);
    }

    /**
     * Restores the starting campaign state: five starting items, no current stage, fixed gear for
     * units 10 to 15, no tips seen, and zero health for units 8 and up. Needs GameEngine.sprites
     * to be loaded.
     */
    private static void resetUnlocks() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }

        // Items available from the start
        unlocked[0] = true;
        // Items 0, 19, 21, 30 and 36 are available from the start, one in each equipment range
        // used by moveSelection.
        unlocked[19] = true;
        unlocked[21] = true;
        unlocked[36] = true;
        unlocked[30] = true;

        // No campaign is in progress, so Continue stays disabled.
        currentStage = -1;

        // Default equipment
        GameEngine.sprites[10].weapon = 17;
        // Units 10 to 15 get fixed gear; -1 means no item in that row.
        GameEngine.sprites[10].armor = 41;
        GameEngine.sprites[10].accessory = 35;

        GameEngine.sprites[11].weapon = 28;
        GameEngine.sprites[11].armor = 41;
        GameEngine.sprites[11].accessory = 35;

        GameEngine.sprites[12].weapon = 8;
        GameEngine.sprites[12].armor = 24;
        GameEngine.sprites[12].accessory = -1;

        for (int i = 0; i < 3; ++i) {
            GameEngine.sprites[i + 13].weapon = 5;
            GameEngine.sprites[i + 13].armor = -1;
            GameEngine.sprites[i + 13].accessory = 31;
        }

        // All tips show again in a new game.
        for (int i = 0; i < hintsShown.length; i++) {
            hintsShown[i] = false;
        }

        // Units from index 8 on start locked
        for (int i = 8; i < GameEngine.sprites.length; ++i) {
            // Zero health keeps these units out of every slot search until a reward restores them.
            GameEngine.sprites[i].health = 0;
        }
    }

    /**
     * Draws the four unit boxes, the four item boxes and the details box of the equipment panels.
     * It also recomputes blockedLeft and blockedRight, which runLoop and case 16 read, so those
     * reflect the last painted frame.
     */
    private void drawEquipSlots() {
        int x = 10;
        // The spinner stands in for empty slots and advances once per paint.
        spinner.advance();

        // animFrame limits the wobble and blink updates to every sixth paint.
        if (++animFrame > 5) {
            animFrame = 0;

            // wobble moves 0, 1, 2, 1, 0 as wobbleDir flips at either end.
            this.wobble += this.wobbleDir;

            if (this.wobble == 2 || this.wobble == 0) {
                this.wobbleDir = (byte) (-this.wobbleDir);
            }

            // Each blink step toggles flashOn; the last step leaves it on.
            if (this.flashTimer > 0) {
                this.flashTimer--;
                this.flashOn = !this.flashOn;

                if (this.flashTimer == 0) {
                    this.flashOn = true;
                }
            }
        }

        // Unit slots
        for (int i = 0; i < 4; i++) {
            // The highlighted unit box marks the cursor while in unit mode.
            if (this.slotIndex == i && !this.selecting) {
                drawPanelBox(x, 3, 48, 103, true);
            } else {
                drawPanelBox(x, 3, 48, 103, false);
            }

            // Slot color marker
            int markerX = x + 48;
            // Each slot shows a colour marker taken from GameEngine.fillColors and borderColors by
            // slot index.
            graphics.drawImage(images[13], markerX, 7, 20);

            int fillColor = GameEngine.fillColors[i];
            int borderColor = GameEngine.borderColors[i];

            graphics.setColor(fillColor);
            graphics.fillRect(markerX + 1, 11, 3, 11);

            graphics.setColor(borderColor);
            graphics.drawRect(markerX, 10, 3, 12);

            byte unitId = equipped[i];
            // Empty slots and fallen units show the spinner instead of the unit.
            if (unitId >= 0 && GameEngine.sprites[unitId].health > 0) {
                Unit unit = GameEngine.sprites[unitId];
                unit.effect.setFrame(0, 0);
                unit.effect.draw(x + 24, 43);
            } else {
                spinner.draw(x + 24, 43);
            }

            if (unitId >= 0) {
                Unit unit = GameEngine.sprites[unitId];

                // menuTexts is indexed by unit id to give the caption of each slot.
                TextUtil.drawText(2, menuTexts[equipped[i]], x + 24, 6, 17);

                // Unit stats
                TextUtil.drawText(2, labels[42], x + 24, 48, 17);
                // Each stat is a caption in font 2 followed by its value in font 1, stacked by
                // ascent.
                int yStat = 48 + (TextUtil.getAscent(1) - 2);
                TextUtil.drawText(1, new StringBuffer().append("").append(unit.strength & 0xff).toString(), x + 24, yStat, 17);
                yStat += TextUtil.getAscent(2) + 2;
                TextUtil.drawText(2, labels[43], x + 24, yStat, 17);
                yStat += TextUtil.getAscent(1) - 2;
                TextUtil.drawText(1, new StringBuffer().append("").append(unit.endurance & 0xff).toString(), x + 24, yStat, 17);
                yStat += TextUtil.getAscent(2) + 2;
                TextUtil.drawText(2, labels[44], x + 24, yStat, 17);
                yStat += TextUtil.getAscent(1) - 2;
                TextUtil.drawText(1, new StringBuffer().append("").append(unit.agility & 0xff).toString(), x + 24, yStat, 17);
            }

            // Slot cursor
            if (!this.selecting && this.slotIndex == i) {
                Image arrow = images[2];
                // images[25] holds two 8 x 14 arrows side by side: the part at x 0 is drawn left
                // of the box and the part at x 8 right of it, both moving out by wobble.
                graphics.drawRegion(images[25], 0, 0, 8, 14, 0, x - 5 - this.wobble, 36, 20);
                graphics.drawRegion(images[25], 8, 0, 8, 14, 0, x + 48 - 2 + this.wobble, 36, 20);
                // The upper half of images[2] is drawn above the box and the lower half below it.
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight() >> 1, 0,
                        x + 24 - (arrow.getWidth() >> 1), 5 - this.wobble - (arrow.getHeight() >> 1), 20);
                graphics.drawRegion(arrow, 0, arrow.getHeight() >> 1, arrow.getWidth(), arrow.getHeight() >> 1, 0,
                        x + 24 - (arrow.getWidth() >> 1), 105 + this.wobble, 20);
            }

            x += 57;
        }

        // Item slots; too high requirements mark the equipment as invalid
        x = 10;
        // Cleared before the item loop, so the flags reflect only the gear drawn in this frame.
        this.blockedRight = false;
        this.blockedLeft = false;
        for (int i = 0; i < 4; i++) {
            // In item mode the highlighted item box marks the slot being edited.
            if (this.selecting && this.slotIndex == i) {
                drawPanelBox(x, 113, 48, 84, true);
            } else {
                drawPanelBox(x, 113, 48, 84, false);
            }

            byte unitId = equipped[i];
            if (unitId >= 0) {
                Unit unit = GameEngine.sprites[unitId];
                Image slotImage = images[29];

                // Weapon
                graphics.drawRegion(slotImage, 0, 0, slotImage.getWidth(), slotImage.getHeight() >> 1, 0, x + 2, 115, 20);
                // Gaps between requirement and unit stat: a weapon needing 30 agility on a unit
                // with 25 gives 5, which shows only a warning icon. A gap of 11 or more blinks and
                // sets blockedRight, and any strength shortfall sets blockedLeft.
                int agilityGap = (GameEngine.tileTypes[unit.weapon].requiredAgility & 0xff) - (unit.agility & 0xff);
                int strengthGap = (GameEngine.tileTypes[unit.weapon].requiredStrength & 0xff) - (unit.strength & 0xff);
                if (agilityGap > 0 && agilityGap < 11 && strengthGap <= 0) {
                    graphics.drawImage(images[19], x + 48 - 2, 115, 24);
                } else if (agilityGap >= 11) {
                    if (this.flashOn) {
                        graphics.drawImage(images[15], x + 48 - 2, 115, 24);
                    }
                    this.blockedRight = true;
                }
                if (strengthGap > 0) {
                    if (this.flashOn && agilityGap < 11) {
                        graphics.drawImage(images[15], x + 48 - 2, 115, 24);
                    }
                    this.blockedLeft = true;
                }

                // Weapons are drawn unchecked for -1, so every slotted unit needs a weapon id of 0
                // or more here.
                graphics.drawImage(images[49 + unit.weapon], x + 24, 129, 3);

                // Armor
                graphics.drawRegion(slotImage, 0, slotImage.getHeight() >> 1, slotImage.getWidth(), slotImage.getHeight() >> 1, 0, x + 2, 140, 20);
                // Armor -1 means none and shows the empty picture images[30].
                if (unit.armor >= 0) {
                    agilityGap = (GameEngine.tileTypes[unit.armor].requiredAgility & 0xff) - (unit.agility & 0xff);
                    strengthGap = (GameEngine.tileTypes[unit.armor].requiredStrength & 0xff) - (unit.strength & 0xff);
                    if (agilityGap > 0 && agilityGap < 11 && strengthGap <= 0) {
                        graphics.drawImage(images[19], x + 48 - 2, 140, 24);
                    } else if (agilityGap >= 11) {
                        if (this.flashOn) {
                            graphics.drawImage(images[15], x + 48 - 2, 140, 24);
                        }
                        this.blockedRight = true;
                    }
                    if (strengthGap > 0) {
                        if (this.flashOn && agilityGap < 11) {
                            graphics.drawImage(images[15], x + 48 - 2, 140, 24);
                        }
                        this.blockedLeft = true;
                    }

                    graphics.drawImage(images[49 + unit.armor], x + 24, 154, 3);
                } else {
                    graphics.drawImage(images[30], x + 24, 154, 3);
                }

                // Accessory
                graphics.drawImage(images[14], x + 2, 165, 20);
                // Accessory -1 shows nothing and has no requirement check.
                if (unit.accessory >= 0) {
                    agilityGap = (GameEngine.tileTypes[unit.accessory].requiredAgility & 0xff) - (unit.agility & 0xff);
                    strengthGap = (GameEngine.tileTypes[unit.accessory].requiredStrength & 0xff) - (unit.strength & 0xff);
                    if (agilityGap > 0 && agilityGap < 11 && strengthGap <= 0) {
                        graphics.drawImage(images[19], x + 48 - 2, 165, 24);
                    } else if (agilityGap >= 11) {
                        if (this.flashOn) {
                            graphics.drawImage(images[15], x + 48 - 2, 165, 24);
                        }
                        this.blockedRight = true;
                    }
                    if (strengthGap > 0) {
                        if (this.flashOn && agilityGap < 11) {
                            graphics.drawImage(images[15], x + 48 - 2, 165, 24);
                        }
                        this.blockedLeft = true;
                    }
                }

                if (unit.accessory >= 0) {
                    graphics.drawImage(images[49 + unit.accessory], x + 24, 179, 3);
                }

                // Item cursor
                if (this.selecting && this.slotIndex == i) {
                    // Rows are 25 pixels apart, so the cursor centres at y 129, 154 or 179; anchor
                    // 6 is Graphics.LEFT | VCENTER.
                    int y = 113 + this.subSlot * 25 + 12 + 4;

                    if (!this.confirmed) {
                        Image arrows = images[25];

                        // Grey arrows when no alternative items are unlocked
                        if (this.subSlot != 1) {
                            // The armor row always shows active arrows; weapons and accessories
                            // show the grey ones (images[27]) when none of the two items checked
                            // for that row is unlocked.
                            boolean available;
                            if (this.subSlot == 0) {
                                if (unlocked[5] || unlocked[7]) {
                                    available = true;
                                } else {
                                    available = false;
                                }
                            } else if (this.subSlot == 2 && (unlocked[31] || unlocked[32])) {
                                available = true;
                            } else {
                                available = false;
                            }

                            if (!available) {
                                arrows = images[27];
                            }
                        }

                        graphics.drawRegion(arrows, 0, 0, 8, 14, 0, x - 5 - this.wobble, y, 6);
                        graphics.drawRegion(arrows, 8, 0, 8, 14, 0, x + 48 - 2 + this.wobble, y, 6);
                    } else {
                        // With changes locked the arrow halves are swapped, so they point inward.
                        graphics.drawRegion(images[25], 8, 0, 8, 14, 0, x - 5 - this.wobble, y, 6);
                        graphics.drawRegion(images[25], 0, 0, 8, 14, 0, x + 48 - 2 + this.wobble, y, 6);
                    }
                }
            }

            x += 57;
        }

        // Properties of the selected item
        drawPanelBox(10, 204, 219, 68, false);

        byte unitId;
        // The details box shows the item of the current row while in item mode.
        if (this.selecting && (unitId = equipped[this.slotIndex]) >= 0) {
            Unit unit = GameEngine.sprites[unitId];

            byte itemId = 0;
            if (this.subSlot == 0) {
                itemId = unit.weapon;
            } else if (this.subSlot == 1) {
                itemId = unit.armor;
            } else if (this.subSlot == 2) {
                itemId = unit.accessory;
            }

            // An empty armor or accessory row leaves the details box blank.
            if (itemId >= 0) {
                TileType type = GameEngine.tileTypes[itemId];

                // Anchor 17 is Graphics.HCENTER | TOP, centring the name at x 119.
                TextUtil.drawText(32, itemNames[itemId], 119, 209, 17);
                int y = 209 + (TextUtil.getLineHeight(32) - 1);

                TextUtil.advance(1, 33);
                TextUtil.drawStyledText(new StringBuffer().append(labels[42]).append(": ~").append(type.requiredStrength & 0xff).toString(), 14, y, 20);
                y += TextUtil.getLineHeight(1);
                TextUtil.advance(1, 33);
                TextUtil.drawStyledText(new StringBuffer().append(labels[49]).append(": ~").append(type.requiredAgility & 0xff).toString(), 14, y, 20);
                y += TextUtil.getLineHeight(1);

                // Ids below 28 show power, speed, element and range; for ids 21 to 27 the shown
                // power adds half the unit's agility, so power 12 with agility 40 shows 32. Ids 30
                // to 35 show one value, and other ids show range.
                if (itemId >= 0 && itemId < 28) {
                    TextUtil.advance(1, 33);

                    if (itemId >= 21) {
                        TextUtil.drawStyledText(new StringBuffer().append(labels[45]).append(": ~").append((type.power & 0xff) + ((GameEngine.sprites[equipped[this.slotIndex]].agility & 0xff) >> 1)).toString(), 14, y, 20);
                    } else {
                        TextUtil.drawStyledText(new StringBuffer().append(labels[45]).append(": ~").append(type.power & 0xff).toString(), 14, y, 20);
                    }
                    y += TextUtil.getLineHeight(1);
                    TextUtil.advance(1, 33);
                    TextUtil.drawStyledText(new StringBuffer().append(labels[47]).append(": ~").append(type.speed & 0xff).toString(), 14, y, 20);

                    // y does not change here, so the element goes on the speed row and range on
                    // the strength row, both in the right column at x 169.
                    y = y + TextUtil.getLineHeight(1) - TextUtil.getLineHeight(1);
                    TextUtil.advance(1, 33);
                    TextUtil.drawStyledText(new StringBuffer().append(labels[48]).append(": ~").append(labels[65 + type.element]).toString(), 169, y, 17);

                    y -= TextUtil.getLineHeight(1) * 3;
                    TextUtil.advance(1, 33);
                    TextUtil.drawStyledText(new StringBuffer().append(labels[46]).append(": ~").append(type.range & 0xff).toString(), 169, y, 17);
                } else if (itemId >= 30 && itemId < 36) {
                    // Ids 30 to 35 show labels[50] with their power.
                    TextUtil.advance(1, 33);
                    TextUtil.drawStyledText(new StringBuffer().append(labels[50]).append(": ~").append(type.power & 0xff).toString(), 14, y, 20);
                } else {
                    TextUtil.advance(1, 33);
                    TextUtil.drawStyledText(new StringBuffer().append(labels[46]).append(": ~").append(type.range & 0xff).toString(), 14, y, 20);
                }

                // The item picture sits in the right part of the details box.
                graphics.drawImage(images[itemId + 49], 169, 244, 3);
            }
        }
    }

    /**
     * Starts the grow animation toward (x, y, w, h): the box restarts as a 1 x 1 point at the
     * target's centre and the soft buttons drop 24 pixels, to rise once the box is complete.
     * setFocus(30, 100, 180, 120) starts at (120, 160). Needs currentPanel to be set.
     */
    private void setFocus(int x, int y, int w, int h) {
        this.targetX = (short) x;
        this.targetY = (short) y;
        this.targetWidth = (short) w;
        this.targetHeight = (short) h;
        focusX = (short) (x + (w >> 1));
        this.focusY = (short) (y + (h >> 1));
        focusWidth = 1;
        this.focusHeight = 1;
        this.moving = true;
        this.animating = true;
        this.currentPanel.offsetY = 24;
    }

    /**
     * Starts the shrink animation: the target becomes the box's current centre. paint calls
     * finishPanelMove(false) once it has collapsed, and panel keys are blocked meanwhile.
     */
    private void startClose() {
        this.moving = true;
        this.animating = false;
        // For a box at x 30 and width 180 the collapse point is x 120.
        this.targetX = (short) (focusX + (focusWidth >> 1));
        this.targetY = (short) (this.focusY + (this.focusHeight >> 1));
    }

    /**
     * Called by paint when an animation ends. After a close it makes panelNext current and, for
     * the listed modes, starts that panel's grow animation with the geometry its mode uses; after
     * an opening it changes nothing.
     */
    private void finishPanelMove(boolean opened) {
        if (!opened) {
            this.currentPanel = this.panelNext;
        }

        // Modes 2, 5 and 6 use a 180-pixel box, 3 and 4 a full-screen box, the confirmations a
        // 220-pixel box, and 34 a box of three title lines.
        switch (this.currentPanel.mode) {
            case 2:
            case 5:
            case 6:
                if (!opened) {
                    this.setFocus(30, this.currentPanel.scrollOffset - 10, 180, this.currentPanel.contentHeight + 14);
                    return;
                }
                break;
            case 3:
            case 4:
                if (!opened) {
                    this.setFocus(5, 10, 230, screenHeight - 10 - 21 - 8);
                    return;
                }
                break;
            case 7:
            case 12:
            case 22:
            case 23:
            case 25:
            case 32:
                if (!opened) {
                    this.setFocus(10, this.currentPanel.scrollOffset - 10, 220, this.currentPanel.contentHeight + 14);
                    return;
                }
                break;
            case 34:
                if (!opened) {
                    // The score panel's box height comes from the line height of three title lines
                    // plus 14 pixels of margin.
                    this.setFocus(10, this.currentPanel.scrollOffset - 10, 220, TextUtil.getLineHeight(32) * 3 + 14);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the box with horizontal lines in two alternating colours (a brighter pair when
     * highlight is set), from the bottom row upward. It then draws the frame: a rectangle, a
     * rounded rectangle one pixel outside it, and four lines two pixels outside that leave the
     * corners open. The clip is reset to the whole screen.
     */
    public final void drawPanelBox(int x, int y, int w, int h, boolean highlight) {
        int pattern = 1;

        // Alternating line colors
        for (int row = y + h; --row >= y;) {
            // For h = 3 the rows y + 2, y + 1 and y get the first, second and first colour, so the
            // bottom row always uses the first colour.
            if (pattern != 0) {
                if (highlight) {
                    graphics.setColor(7851393);
                } else {
                    graphics.setColor(3765312);
                }
            } else if (highlight) {
                graphics.setColor(1804328);
            } else {
                graphics.setColor(475918);
            }

            graphics.drawLine(x, row, x + w, row);
            pattern = pattern == 0 ? 1 : 0;
        }

        // Later drawing is left with a clip covering the whole screen.
        graphics.setClip(0, 0, 240, screenHeight);

        graphics.setColor(this.lineColor);
        graphics.drawRect(x, y, w, h);

        graphics.setColor(this.frameColor);
        graphics.drawRoundRect(x - 1, y - 1, w + 1, h + 1, 2, 2);

        // Outer borders
        graphics.setColor(this.lineColor);
        // The outer lines stop one pixel short of each corner, so the corners stay open.
        graphics.drawLine(x + 1, y - 2, x + w - 1, y - 2);
        graphics.drawLine(x + 1, y + h + 2, x + w - 1, y + h + 2);
        graphics.drawLine(x - 2, y + 1, x - 2, y + h - 1);
        graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h - 1);
    }

    /**
     * Draws the team overview in two columns of two unit boxes, each with name, effect and three
     * stats. In the tutorial, until hint 5 is seen, only the top two boxes are drawn and a wide
     * box below holds the hint.
     */
    private void drawTeam() {
        TextUtil.drawText(0, labels[64], 120, 10, 17);
        int smallHeight = TextUtil.getLineHeight(1);
        int smallAscent = TextUtil.getAscent(1);

        int x = 5;
        // The boxes start below the title line.
        int y = 10 + TextUtil.getLineHeight(32);
        spinner.advance();

        // Shift binds after the subtractions, so with a 320-pixel screen and y at 30 each box is
        // (320 - 16 - 30 - 21) >> 1 = 126 pixels high.
        int boxHeight = screenHeight - 16 - y - 21 >> 1;
        int boxCount = 4;

        // The tutorial hint box takes the place of the lower row.
        if (!hintsShown[5] && currentStage == 16) {
            boxCount = 2;
            drawPanelBox(5, y + boxHeight + 8, 230, boxHeight, false);
        }

        for (int i = 0; i < boxCount; i++) {
            drawPanelBox(x, y, 111, boxHeight, false);
            // column is the centre of a 111-pixel box.
            int column = x + 55;
            byte unitId = equipped[i];

            if (unitId >= 0) {
                Unit unit = GameEngine.sprites[unitId];

                // A unit at 0 health is still shown; only negative health leaves the box empty.
                if (unit.health >= 0) {
                    int row = y + 5;
                    TextUtil.drawText(32, menuTexts[unitId], column, row, 17);

                    row += 28 + TextUtil.getAscent(32);
                    unit.effect.draw(column, row);
                    row += 5;

                    TextUtil.drawText(33, labels[42], column, row, 17);
                    row += smallAscent;
                    // Each stat prints the unit's prev field, then " + ", then the current field.
                    TextUtil.drawText(1, new StringBuffer().append(unit.prevStrength).append(" + ").append(unit.strength).toString(), column, row, 17);

                    row += smallHeight;
                    TextUtil.drawText(33, labels[43], column, row, 17);
                    row += smallAscent;
                    TextUtil.drawText(1, new StringBuffer().append(unit.prevEndurance & 0xff).append(" + ").append(unit.endurance & 0xff).toString(), column, row, 17);

                    row += smallHeight;
                    TextUtil.drawText(33, labels[44], column, row, 17);
                    TextUtil.drawText(1, new StringBuffer().append(unit.prevAgility & 0xff).append(" + ").append(unit.agility & 0xff).toString(), column, row + smallAscent, 17);
                }
            } else {
                // An empty slot shows the spinner where a unit's effect would be.
                int row = y + 5 + TextUtil.getAscent(32) + 28;
                spinner.draw(column, row);
            }

            // Two boxes per row
            if (i != 0 && i != 2) {
                // After box 0 move right, after box 1 go to the next row on the left, after box 2
                // move right again.
                if (i == 1) {
                    x = 5;
                    y += boxHeight + 8;
                }
            } else {
                x += 119;
            }
        }

        // The text style advances once per frame, as on the other tip panels.
        TextUtil.advance(1, 33);
    }

    /**
     * Sets loading and the bar fill, then paints at once; a negative value hides the bar. The bar
     * is full at 102400: 51200 with barWidth 200 fills 100 pixels.
     */
    public static void setProgress(int progress) {
        if (progress >= 0) {
            loading = true;
            // barWidth times progress stays within int range: 200 x 102400 is 20480000.
            barFill = (short) (barWidth * progress / 102400);
        } else {
            loading = false;
        }

        // The paint happens right away, so the bar updates even when no loop is running.
        refresh();
    }

    /**
     * Steps the current row's item of the selected unit to the next or previous unlocked item.
     * Weapons run over 0 to 18, armor over none (-1), 19 to 29 and 36 to 44, and accessories over
     * 30 to 35, each wrapping around.
     */
    private void moveSelection(boolean forward) {
        // Only called in item mode, where slot units are known to be present.
        Unit unit = GameEngine.sprites[equipped[this.slotIndex]];
        int itemId = 0;

        // The search starts from the item the row holds now.
        if (this.subSlot == 0) {
            itemId = unit.weapon;
        } else if (this.subSlot == 1) {
            itemId = unit.armor;
        } else if (this.subSlot == 2) {
            itemId = unit.accessory;
        }

        // Step through the item ranges of the slot, skipping locked items
        do {
            if (forward) {
                itemId++;

                // Going forward, weapons wrap 18 to 0; armor jumps from 29 to 36 and from 44 to
                // none, and from none to 19; accessories wrap 35 to 30.
                if (this.subSlot == 0 && itemId == 19) {
                    itemId = 0;
                } else if (this.subSlot == 1 && itemId == 30) {
                    itemId = 36;
                } else if (this.subSlot == 1 && itemId > 44) {
                    itemId = -1;
                } else if (this.subSlot == 1 && itemId == 0) {
                    itemId = 19;
                } else if (this.subSlot == 2 && itemId == 36) {
                    itemId = 30;
                }
            } else {
                itemId--;

                // Going back, weapons wrap 0 to 18; armor goes from none to 44, below 19 to none,
                // and from 36 to 29; accessories wrap 30 to 35.
                if (this.subSlot == 0 && itemId < 0) {
                    itemId = 18;
                } else if (this.subSlot == 1 && itemId == -2) {
                    itemId = 44;
                } else if (this.subSlot == 1 && itemId < 19) {
                    itemId = -1;
                } else if (this.subSlot == 1 && itemId == 35) {
                    itemId = 29;
                } else if (this.subSlot == 2 && itemId < 30) {
                    itemId = 35;
                }
            }
        } while ((this.subSlot != 0 || !unlocked[itemId])
                && (this.subSlot == 1 && itemId != 28 ? itemId != -1 && (itemId < 0 || !unlocked[itemId]) : this.subSlot != 2 || !unlocked[itemId] || itemId == 35));

        // The loop above stops on an unlocked weapon; for armor on none or an unlocked id other
        // than 28; for accessories on an unlocked id other than 35.
        if (this.subSlot == 0) {
            unit.weapon = (byte) itemId;
            return;
        }
        if (this.subSlot == 1) {
            unit.armor = (byte) itemId;
            return;
        }
        if (this.subSlot == 2) {
            unit.accessory = (byte) itemId;
        }
    }

    /**
     * Picks the strongest gear the unit can use among unlocked items and writes weapon, armor and
     * accessory. An item is usable when the unit's agility is at most 10 below its requirement and
     * its strength meets its requirement. Weapons 16 to 18 and armor 36 to 39 are given only when
     * no other slotted unit holds one.
     */
    private static void autoEquip(Unit unit) {
        // Weapons 16..18 are only given to one unit of the team
        boolean specialWeaponTaken = false;
        // The unit's own gear is excluded by comparing unit.index with the slot's id.
        for (int i = 0; i < 4; i++) {
            byte id = equipped[i];
            if (id >= 0 && GameEngine.sprites[id].weapon >= 16 && GameEngine.sprites[id].weapon <= 18 && id != unit.index) {
                specialWeaponTaken = true;
                break;
            }
        }

        // Falls back to weapon 0 when nothing qualifies.
        byte bestWeapon = 0;
        int bestPower = 0;
        int limit = 16;
        if (!specialWeaponTaken) {
            limit = 19;
        }

        for (int i = 0; i < limit; i++) {
            if (unlocked[i]) {
                TileType type = GameEngine.tileTypes[i];
                // The same limits the equipment display checks, so auto-equipped gear never blinks
                // as blocked.
                if ((unit.agility & 0xff) + 11 > (type.requiredAgility & 0xff) && unit.strength >= type.requiredStrength) {
                    int power = type.power & 0xff;

                    // A weapon whose element is Unit.weakElement[0] gets half its power again: 20
                    // becomes 30. A resisted element loses half, rounded toward the item: 21
                    // becomes 11.
                    if (type.element == Unit.weakElement[0]) {
                        power += power >> 1;
                    }

                    if (type.element == Unit.resistedElement[0]) {
                        power -= power >> 1;
                    }

                    // Only strictly higher power replaces the choice, so among equal ones the
                    // lowest id wins.
                    if (power > bestPower) {
                        bestWeapon = (byte) i;
                        bestPower = power;
                    }
                }
            }
        }

        unit.weapon = bestWeapon;

        // Armor 36..39 is only given to one unit of the team
        boolean specialArmorTaken = false;
        for (int i = 0; i < 4; i++) {
            byte id = equipped[i];
            if (id >= 0 && GameEngine.sprites[id].armor >= 36 && GameEngine.sprites[id].armor <= 39 && id != unit.index) {
                specialArmorTaken = true;
                break;
            }
        }

        byte bestArmor;
        // With the special armor taken, units with endurance at least as high as agility get armor
        // 19, or 20 when it is unlocked and usable; other units get the strongest usable unlocked
        // armor from 21 to 27, or none.
        if (specialArmorTaken) {
            if ((unit.endurance & 0xff) >= (unit.agility & 0xff) && (unit.agility & 0xff) + 11 > (GameEngine.tileTypes[19].requiredAgility & 0xff)) {
                bestArmor = 19;
                if (unlocked[20] && (unit.agility & 0xff) + 11 > (GameEngine.tileTypes[20].requiredAgility & 0xff)) {
                    bestArmor = 20;
                }
            } else {
                bestArmor = -1;

                for (int i = 21; i < 28; i++) {
                    if (unlocked[i]) {
                        TileType type = GameEngine.tileTypes[i];
                        if ((unit.agility & 0xff) + 11 > (type.requiredAgility & 0xff) && unit.strength >= type.requiredStrength
                                && (bestArmor == -1 || (type.power & 0xff) > (GameEngine.tileTypes[bestArmor].power & 0xff))) {
                            bestArmor = (byte) i;
                        }
                    }
                }
            }
        } else {
            // Falls back to 36; the highest qualifying unlocked id from 36 to 39 replaces it.
            bestArmor = 36;
            for (int i = 36; i <= 39; i++) {
                if (unlocked[i]) {
                    TileType type = GameEngine.tileTypes[i];
                    if ((unit.agility & 0xff) + 11 > (type.requiredAgility & 0xff) && unit.strength >= type.requiredStrength) {
                        bestArmor = (byte) i;
                    }
                }
            }
        }

        unit.armor = bestArmor;

        // Starts from accessory 30 and takes a later one only when its power is strictly higher.
        byte bestAccessory = 30;
        for (int i = 30; i < 36; i++) {
            if (unlocked[i]) {
                TileType type = GameEngine.tileTypes[i];
                if ((unit.agility & 0xff) + 11 > (type.requiredAgility & 0xff) && unit.strength >= type.requiredStrength
                        && (type.power & 0xff) > (GameEngine.tileTypes[bestAccessory].power & 0xff)) {
                    bestAccessory = (byte) i;
                }
            }
        }

        unit.accessory = bestAccessory;
    }

    /**
     * Blocks while the banner text slides up 10 pixels every 30 ms from 10 pixels below the screen
     * until it is at most 10 pixels below the centre. With screenHeight 320 it starts at 330 and
     * stops at 170 after 16 steps. The fade-out runs first, and phase 7 paints black behind the
     * text from then on.
     */
    public final void startBanner() {
        this.bannerY = screenHeight + 10;
        bannerShown = true;
        bannerUnderFade = false;
        bannerSliding = true;
        bannerStarted = false;

        // The fade-out runs before bannerStarted is set, so the battle stays visible while it
        // fades.
        this.setFade(false);

        bannerStarted = true;

        // Scroll the text up to the screen center
        do {
            if (bannerSliding) {
                this.bannerY -= 10;
            }

            refresh();
            sleep(30);

            // The last step may pass the stop line by up to 9 pixels.
            if (this.bannerY <= midY + 10) {
                bannerSliding = false;
            }
        } while (bannerSliding);

        // The banner stays shown after the slide; clearing it is left to other code, such as
        // hideNotify.
        bannerShown = true;
    }

    /**
     * Reloads engine data, restores the starting unlocks, zeroes the score, and writes both the
     * settings record and the current game slot.
     */
    private void resetProfile(boolean resetSettings, boolean resetGame) {
        GameEngine.loadResources();
        resetUnlocks();
        score = 0;
        saveRecord(0);
        saveRecord(saveSlot + 1);
    }

    /**
     * Rebuilds the high-score panel from highScores, a title followed by five ranked lines; called
     * after every change to the table and after a language change.
     */
    private void createHighScorePanel() {
        this.panelHighScores = new Menu(0, 0, 240, screenHeight, 1);

        MenuItem title = new MenuItem((byte) 5, labels[19]);
        title.style = 32;
        this.panelHighScores.addItem(title);

        for (int i = 0; i < 5; ++i) {
            // A line reads like "3. ... 50".
            String line = new StringBuffer().append(i + 1).append(".").append(" ... ").append(highScores[i]).toString();
            MenuItem entry = new MenuItem((byte) 5, line);
            this.panelHighScores.addItem(entry);
        }

        // The new back command has no target panel set here.
        this.panelHighScores.rightCommand = new MenuItem((byte) 3, images[5]);
        this.panelHighScores.mode = 7;
        this.panelHighScores.controller = this;
        this.panelHighScores.prepare();
        this.panelHighScores.scrollOffset = (screenHeight - this.panelHighScores.contentHeight) >> 1;
    }

    /**
     * Runs a complete fade in (true) or out (false) before returning: eight paints 30 ms apart,
     * each advancing fadeStep through drawFade. During the story dimming the fade picks up from
     * the current fadeStep instead of resetting it, and the dimming ends.
     */
    public final void setFade(boolean fadeIn) {
        // A fade-in starts fully black (step 0); a fade-out starts at step 7 with the thinnest
        // bands.
        if (fadeIn) {
            fadingIn = true;
            fadingOut = false;
            if (!fadingBlack) {
                fadeStep = 0;
            }
        } else {
            fadingOut = true;
            fadingIn = false;
            if (!fadingBlack) {
                fadeStep = 7;
            }
        }

        byte firstStep = 0;
        // The dimming's step becomes the start of the loop, so fewer paints run: from step 5 only
        // three.
        if (fadingBlack) {
            firstStep = fadeStep;
            fadingBlack = false;
        }

        // Run the fade animation
        for (int i = firstStep; i < 8; i++) {
            // Each call paints synchronously, so the fade is on screen before setFade returns.
            refresh();
            sleep(30);
        }

        // After a fade-in one more paint shows the screen with no overlay, since the eighth paint
        // still drew step 7.
        if (fadeIn) {
            refresh();
        }
    }
}
