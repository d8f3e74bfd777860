/*
 * Loads the campaign tables and each stage's record, then runs a turn-based battle on a grid of
 * 22-pixel tiles, with unit positions kept in fixed point as pixels times 1024. Each update
 * animates the units and eases the camera, then, unless a dialog or actionTicks holds it, advances
 * a phase machine: pick a player unit, pick a destination, walk the queued path, pick a target,
 * resolve the strike or heal. When every player unit has acted, a banner leads into the enemy
 * phase, where UnitAi drives each enemy through the same walk and action code. The occupancy array
 * marks which unit or object holds each tile and is shared by selection, movement and the
 * line-of-fire trace. loadResources must fill sprites and tileTypes, and loadStage must fill the
 * start tiles, enemies, objects and script ids, before loadLevel builds the battle.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The campaign data (roster, item table, stages, scripts) and the battle: map, units, turns, walks,
// attacks, the enemies' turn through UnitAi and the battle dialog
public final class GameEngine {

    static GameEngine instance;
    public static Unit[] sprites;
    public static TileType[] tileTypes;
    /**
     * Frames still to wait before input or the phase machine runs again; units, particles and the
     * camera keep moving meanwhile.
     */
    public static int actionTicks;
    /**
     * Path steps for the walking unit, filled from the end by setMoveTarget and read backwards by
     * walk: 0 left, 1 right, 2 up, 3 down, -1 stop.
     */
    public static byte[] commandQueue = new byte[24];
    /**
     * Battle flags as a bit mask; setFlag changes the music only when the mask goes between zero
     * and non-zero.
     */
    public static int gameState;
    public static int battleState;
    public static boolean campaignMode;
    public static int enemyKills;
    public static int unitsLost;
    public static int damageTaken;
    public static int[] fillColors = {0x3060e0, 0x30c060, 0xe0c030, 0xc060e0};
    public static int[] borderColors = {0x102060, 0x106030, 0x605010, 0x502060};
    /**
     * Filled with one ARGB colour by showRange; 0x50 in the top byte makes the range overlay
     * translucent.
     */
    public static int[] colorTable = new int[484];
    public static boolean debugMode;
    public static boolean rangeShown;
    public static boolean dialogClosed;
    public static int currentLevel;
    private static Random rng = new Random();

    /**
     * Phases of the battle, held in phase; THINK is set around AI calls so that a call which
     * starts a walk or an action can be told from one that does nothing.
     */
    private static final int SELECT = 0;
    private static final int MOVE = 1;
    private static final int WALK = 2;
    private static final int TARGET = 3;
    private static final int ACTION = 4;
    private static final int ENEMY = 5;
    private static final int BANNER = 6;
    private static final int THINK = 7;

    private GameCanvas canvas;
    private TileMap map;
    private UnitAi ai;
    public int heldKeys;
    /**
     * Key bits pressed since the last update, so a tap that starts and ends between two updates is
     * still seen once.
     */
    private int pressed;
    private int holdFrames;
    public boolean dialogVisible;
    public Menu dialog;
    /**
     * One byte per map cell: -1 empty, 0..3 a player unit, 4 and up an enemy by index plus 4, 30
     * and up the object at index minus 30.
     */
    public byte[] occupancy;
    public MapEvent[] items;
    public boolean isLocked;
    public int unitCount;
    public int ownCount;
    public short tileX;
    public short tileY;
    public int traceTileX;
    public int traceTileY;
    private Unit[] friendlyUnits = new Unit[4];
    private Unit[] enemyUnits;
    Unit activeUnit;
    private int phase;
    private int enemyTurn;
    private boolean enemyReady;
    private int cursorX;
    private int cursorY;
    /**
     * The item being aimed in the TARGET phase: the weapon or armor slot value of the active unit.
     */
    private byte item;
    private int cameraX;
    private int focusX;
    private int focusY;
    private int cameraY;
    private int cameraSpeed = 11;
    /**
     * Frames during which the focus set by scrollTo is kept instead of following the cursor or the
     * acting unit.
     */
    private int cameraHold;
    private boolean cameraLocked;
    /**
     * Index one past the next command to read; commitMove sets it to 24 so walk reads index 23
     * first.
     */
    private int walkStep;
    private int walkFrames;
    private int bannerTicks;
    /**
     * Next tutorial tip that may be shown; tip raises it so each tip appears once and in order.
     */
    private int tutorialStep = 1;
    /**
     * Two bytes per start tile, column then row; loadLevel reads the first four pairs for the
     * team.
     */
    private byte[] starts;
    private short[] scriptIds;

    public GameEngine(GameCanvas canvas) {
        this.canvas = canvas;
        instance = this;
    }

    /**
     * Reads the resource /d in a fixed order: the unit roster, the item table of six bytes per
     * entry, the campaign step ints, then UnitAi's scripts from the same stream. A read error is
     * caught and ends loading, so tables after the failing point stay unset.
     */
    public static void loadResources() {
        try {
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d"));
            sprites = new Unit[in.readUnsignedByte()];
            for (int i = 0; i < sprites.length; i++) {
                byte type = in.readByte();
                Unit unit = new Unit(Unit.frameTableA[type], 0);
                unit.type = type;
                unit.index = (byte) i;
                unit.spriteOffset = in.readByte();
                unit.status = in.readByte();
                readStats(unit, in);
                unit.weapon = in.readByte();
                unit.armor = in.readByte();
                unit.accessory = in.readByte();
                unit.enduranceGrowth = in.readByte();
                unit.agilityGrowth = in.readByte();
                sprites[i] = unit;
            }
            tileTypes = new TileType[in.readUnsignedByte()];
            for (int i = 0; i < tileTypes.length; i++) {
                TileType type = new TileType();
                type.requiredStrength = in.readByte();
                type.requiredAgility = in.readByte();
                type.power = in.readByte();
                type.element = in.readByte();
                type.range = in.readByte();
                type.speed = in.readByte();
                tileTypes[i] = type;
            }
            GameCanvas.campaignSteps = new int[in.readUnsignedByte()];
            for (int i = 0; i < GameCanvas.campaignSteps.length; i++) {
                GameCanvas.campaignSteps[i] = in.readInt();
            }
            UnitAi.loadScripts(in);
            in.close();
        } catch (Exception e) {
        }
    }

    // Strength, endurance and agility; the maximum health follows agility as in Unit
    private static void readStats(Unit unit, DataInputStream in) throws IOException {
        // Agility is read as unsigned for the health rule: agility 30 gives 30 >> 1 plus 10, so 25
        // maximum health.
        unit.strength = in.readByte();
        unit.endurance = in.readByte();
        unit.agility = in.readByte();
        unit.maxHealth = (byte) (((unit.agility & 0xff) >> 1) + 10);
        unit.health = unit.maxHealth;
    }

    // The rest of a map record: start tiles, enemies, objects and the stage's scripts
    public void loadStage(DataInputStream in) throws IOException {
        // The count byte gives start tiles, and each takes two bytes.
        this.starts = new byte[in.readUnsignedByte() * 2];
        in.readFully(this.starts);
        this.enemyUnits = new Unit[in.readUnsignedByte()];
        for (int i = 0; i < this.enemyUnits.length; i++) {
            // Arguments are evaluated left to right, so the record order is type, column, row,
            // weapon, armor, AI mode, then the three stats.
            Unit unit = createEnemy(in.readByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readByte(), in.readByte(), in.readByte());
            readStats(unit, in);
            this.enemyUnits[i] = unit;
        }
        this.items = new MapEvent[in.readUnsignedByte()];
        for (int i = 0; i < this.items.length; i++) {
            short typeId = (short) in.readUnsignedByte();
            // The type byte comes before the tile; the tile is stored as pixels, column times 22.
            this.items[i] = new MapEvent((short) (in.readUnsignedByte() * 22), (short) (in.readUnsignedByte() * 22), typeId, null);
        }
        this.scriptIds = new short[in.readUnsignedByte()];
        for (int i = 0; i < this.scriptIds.length; i++) {
            this.scriptIds[i] = (short) in.readUnsignedByte();
        }
    }

    /**
     * Builds an enemy with no accessory at a tile; multiplication binds tighter than the shift, so
     * column 3 gives 66 pixels, stored as 66 << 10.
     */
    private static Unit createEnemy(byte type, int col, int row, byte weapon, byte armor, byte aiMode) {
        Unit unit = new Unit(Unit.frameTableA[type], 1);
        unit.type = type;
        unit.isEnemy = true;
        unit.weapon = weapon;
        unit.armor = armor;
        unit.accessory = -1;
        unit.aiMode = aiMode;
        unit.fixedX = col * 22 << 10;
        unit.fixedY = row * 22 << 10;
        return unit;
    }

    public void loadLevel(int viewWidth, int viewHeight) {
        // The three setProgress calls advance the loading display while the map and units are
        // built.
        TileMap.setViewSize(viewWidth, viewHeight);
        GameCanvas.setProgress(20480);
        if (GameCanvas.currentStage == 16) {
            // The tutorial's fixed team
            GameCanvas.equipped[1] = 1;
            GameCanvas.equipped[2] = 5;
        }
        this.map = new TileMap(GameCanvas.currentStage);
        int cols = this.map.getMapCols();
        int rows = this.map.getMapRows();
        this.map.setRegionBounds((short) 0, (short) 0, (short) (cols * 22), (short) (rows * 22));
        // Every cell starts empty at -1; units and objects are marked below.
        this.occupancy = new byte[cols * rows];
        for (int i = 0; i < this.occupancy.length; i++) {
            this.occupancy[i] = -1;
        }
        GameCanvas.setProgress(61440);
        this.unitCount = 0;
        for (int i = 0; i < 4; i++) {
            byte id = GameCanvas.equipped[i];
            Unit unit;
            // A slot counts as filled only with a roster id whose unit still has health; otherwise
            // a dead placeholder unit fills the slot so friendlyUnits always holds four entries.
            if (id >= 0 && sprites[id].health > 0) {
                unit = sprites[id];
                // the team's live units come first
                this.friendlyUnits[i] = this.friendlyUnits[this.unitCount];
                this.unitCount++;
            } else {
                unit = new Unit(0, 0);
                unit.health = 0;
            }
            unit.isEnemy = false;
            unit.fixedX = this.starts[i * 2] * 22 << 10;
            unit.fixedY = this.starts[i * 2 + 1] * 22 << 10;
            this.friendlyUnits[unit.health > 0 ? this.unitCount - 1 : i] = unit;
        }
        // Resets and places the live team first, then the enemies, and records each in occupancy
        // with its id: team index, or enemy index plus 4.
        for (int i = 0; i < this.unitCount + this.enemyUnits.length; i++) {
            Unit unit = i < this.unitCount ? this.friendlyUnits[i] : this.enemyUnits[i - this.unitCount];
            unit.reset();
            unit.attach();
            unit.start(0);
            this.occupancy[this.cellOf(unit)] = (byte) (i < this.unitCount ? i : i - this.unitCount + 4);
        }
        for (int i = 0; i < this.items.length; i++) {
            // Objects mark their cell with 30 plus their index, above any unit id, which unitAt
            // ignores.
            this.occupancy[this.items[i].y / 22 * cols + this.items[i].x / 22] = (byte) (30 + i);
        }
        this.ai = new UnitAi(this, this.map, cols, rows);
        this.ai.setFriendlyUnits(this.friendlyUnits);
        this.ai.setEnemyUnits(this.enemyUnits);
        UnitAi.setScriptIds(this.scriptIds);
        ParticleSystem.init();
        ParticleSystem.setSprites(new Sprite(25), new Sprite(26), new Sprite(42));
        enemyKills = 0;
        unitsLost = 0;
        damageTaken = 0;
        battleState = 0;
        actionTicks = 0;
        // startPlayerTurn puts the cursor on the first ready unit, and the camera is set there
        // before moveCamera so the battle does not open with a pan from the map origin.
        this.startPlayerTurn();
        this.cameraX = this.cursorX * 22;
        this.cameraY = this.cursorY * 22;
        this.moveCamera();
        GameCanvas.setProgress(92160);
    }

    private int cellOf(Unit unit) {
        // Drops the 10 fraction bits to get pixels, then divides by 22 for the tile; a unit at
        // pixel (44, 66) on a 20-column map is cell 3 * 20 + 2 = 62.
        return (unit.fixedY >> 10) / 22 * this.map.getMapCols() + (unit.fixedX >> 10) / 22;
    }

    // Occupancy id of a unit: 0..3 the player's, 4.. the enemies'
    private int idOf(Unit unit) {
        // Compares by identity; returns -1 for a unit on neither side.
        for (int i = 0; i < 4; i++) {
            if (this.friendlyUnits[i] == unit) {
                return i;
            }
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i] == unit) {
                return i + 4;
            }
        }
        return -1;
    }

    private Unit unitAt(int col, int row) {
        int id = this.occupancy[row * this.map.getMapCols() + col];
        // Empty cells, objects and dead units all give null, so callers only need a null test.
        if (id < 0 || id >= 30 || !this.isUnitAlive(id)) {
            return null;
        }
        return this.byId(id);
    }

    private Unit byId(int id) {
        return id < 4 ? this.friendlyUnits[id] : this.enemyUnits[id - 4];
    }

    public boolean isUnitAlive(int id) {
        if (id < 4) {
            return this.friendlyUnits[id].health > 0;
        }
        // An id past the enemy list counts as not alive instead of failing the lookup.
        return id - 4 < this.enemyUnits.length && this.enemyUnits[id - 4].health > 0;
    }

    public static int random(int min, int max) {
        // Masking off the sign bit keeps the remainder non-negative, so the result spans min to
        // max inclusive; random(0, 3) gives 0, 1, 2 or 3.
        return min + (rng.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    // Facing 0..7 clockwise from north; sideways moves also turn the body left or right
    public static void setFacingDirection(Unit unit, int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // An axis wins only when it is more than twice the other: (5, 2) faces 2 because 5 > 4,
        // while (3, 2) is diagonal and faces 3.
        if (ax > ay << 1) {
            unit.facing = (byte) (dx > 0 ? 2 : 6);
        } else if (ay > ax << 1) {
            unit.facing = (byte) (dy > 0 ? 4 : 0);
        } else {
            unit.facing = (byte) (dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7));
        }
        // A purely vertical move keeps the unit's current left or right anchor.
        if (dx != 0) {
            unit.anchor = (byte) (dx < 0 ? 2 : 3);
        }
    }

    public static void advanceFrame(Unit unit, int seq) {
        unit.start(seq);
    }

    // Battle flags: each raised flag makes the battle tense and switches to the other track
    public static void setFlag(byte flag, byte value) {
        int old = battleState;
        // Flag 2 raised on mask 0 gives 4 and switches the music; raising flag 0 next gives 5 and
        // leaves it alone.
        battleState = value != 0 ? battleState | 1 << flag : battleState & ~(1 << flag);
        if (GameCanvas.soundOn && (old == 0) != (battleState == 0)) {
            SoundPlayer.play(battleState == 0 ? 1 : 0, -1);
        }
    }

    public static void showTip(int tip, int stage) {
        if (GameCanvas.currentStage == stage) {
            // The tip strings are loaded on the first tip and kept for later ones.
            if (GameCanvas.tips == null) {
                GameCanvas.tips = instance.canvas.loadStrings(5);
            }
            instance.showDialog(GameCanvas.tips[tip]);
        }
    }

    void showDialog(String text) {
        this.dialog = new Menu(0, 20, 240, 96, 1);
        // The text is wrapped to 210 pixels to sit inside the 240-pixel dialog.
        this.dialog.addEntry((byte) 2, TextUtil.wrapText(text, 210, 1));
        this.dialog.layoutMode = 2;
        this.dialog.confirmMode = 1;
        this.dialog.scrollable = false;
        this.dialog.controller = this.canvas;
        this.dialog.prepare();
        this.dialogVisible = true;
        // The key that led here does not also close the dialog
        this.canvas.keyCode = 0;
        this.canvas.gameAction = 0;
    }

    // Shows the area between two map events, the corners of a rectangle
    void showArea(int first) {
        // reachable is reused here as the highlight mask, so the previous range is wiped first.
        for (int i = 0; i < this.map.reachable.length; i++) {
            this.map.reachable[i] = false;
        }
        this.map.markBlocked(MapEvent.events[first], MapEvent.events[first + 1]);
        this.showRange(0x50ffff40);
    }

    private void tip(int step) {
        // Tutorial stage only; tip(3) does nothing until tips 1 and 2 have been shown.
        if (GameCanvas.currentStage == 16 && step == this.tutorialStep) {
            this.tutorialStep++;
            showTip(step, 16);
        }
    }

    public void handleCheat(String code) {
        // God mode also stops the stage's script
        if (code.equals("4636633")) {
            UnitAi.rewindScript(0);
        }
    }

    public void keyDown(int keyCode, int gameAction) {
        // Held keys feed the auto-repeat in update, while pressed records the press until update
        // takes it.
        int bit = keyBit(keyCode, gameAction);
        this.heldKeys |= bit;
        this.pressed |= bit;
    }

    public void keyUp(int keyCode, int gameAction) {
        this.heldKeys &= ~keyBit(keyCode, gameAction);
    }

    private static int keyBit(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            return 1;
        }
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            return 2;
        }
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            return 4;
        }
        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            return 8;
        }
        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            return 16;
        }
        // Bit 32 is the key that cancels a move or switches the aimed item in update.
        return keyCode == -22 ? 32 : 0;
    }

    public void update() {
        if (this.dialogVisible) {
            // The closing key press is thrown away so it does not also act on the battle.
            if (dialogClosed) {
                dialogClosed = false;
                this.dialogVisible = false;
                this.pressed = 0;
                // Targeting is rebuilt because showArea, which can run while a dialog is up,
                // overwrites reachable and the overlay colour.
                if (this.phase == TARGET) {
                    this.chooseTarget(this.item);
                }
            }
            return;
        }
        // All four team slots and every enemy animate, including dead ones whose last animation is
        // still playing.
        for (int i = 0; i < 4 + this.enemyUnits.length; i++) {
            this.byId(i).advance();
        }
        ParticleSystem.update();
        this.moveCamera();
        if (actionTicks > 0) {
            actionTicks--;
            return;
        }
        int keys = this.pressed;
        this.pressed = 0;
        // A direction held past five frames repeats on every second frame: with the key held from
        // frame 1, repeats come on frames 6, 8, 10 and so on.
        if ((this.heldKeys & 15) != 0 && ++this.holdFrames > 5 && (this.holdFrames & 1) == 0) {
            keys |= this.heldKeys & 15;
        } else if ((this.heldKeys & 15) == 0) {
            this.holdFrames = 0;
        }
        switch (this.phase) {
            case SELECT: {
                this.tip(1);
                this.moveCursor(keys);
                Unit unit = this.unitAt(this.cursorX, this.cursorY);
                // Only a player unit that has not yet acted this turn can be picked.
                if ((keys & 16) != 0 && unit != null && !unit.isEnemy && !unit.turnDone) {
                    this.activeUnit = unit;
                    // Reachable tiles are computed from the unit's pixel position, then tinted as
                    // the move range.
                    this.map.computeReachable(unit.fixedX >> 10, unit.fixedY >> 10, false);
                    this.showRange(0x506090ff);
                    this.phase = MOVE;
                    this.tip(2);
                }
                break;
            }
            case MOVE: {
                this.tip(3);
                this.moveCursor(keys);
                int cell = this.cursorY * this.map.getMapCols() + this.cursorX;
                // Bit 32 cancels the selection and returns to picking a unit.
                if ((keys & 32) != 0) {
                    rangeShown = false;
                    this.phase = SELECT;
                } else if ((keys & 16) != 0 && cell == this.cellOf(this.activeUnit)) {
                    this.chooseTarget(this.activeUnit.weapon);
                } else if ((keys & 16) != 0 && this.map.isRevealed(this.cursorX * 22 << 10, this.cursorY * 22 << 10)
                        && this.unitAt(this.cursorX, this.cursorY) == null) {
                    rangeShown = false;
                    this.setMoveTarget(this.cursorX * 22, this.cursorY * 22);
                    this.commitMove();
                }
                break;
            }
            case WALK:
                this.walk();
                break;
            case TARGET: {
                this.moveCursor(keys);
                Unit target = this.unitAt(this.cursorX, this.cursorY);
                if ((keys & 32) != 0) {
                    // Bit 32 switches between the weapon and armor slots, but only to a value that
                    // is a weapon (0..29) or a support item (40..44).
                    byte other = this.item == this.activeUnit.weapon ? this.activeUnit.armor : this.activeUnit.weapon;
                    if (other >= 0 && other < 30 || other >= 40 && other < 45) {
                        this.chooseTarget(other);
                    }
                } else if ((keys & 16) != 0 && target == this.activeUnit) {
                    this.endUnitTurn();
                } else if ((keys & 16) != 0 && target != null && this.map.reachable[this.cursorY * this.map.getMapCols() + this.cursorX]
                        && target.isEnemy != (this.item >= 40) && this.inLineOfFire(this.activeUnit, target, this.item)) {
                    rangeShown = false;
                    this.beginAction(target, this.item);
                }
                break;
            }
            case ACTION:
                this.finishAction();
                break;
            case ENEMY:
                this.enemyStep();
                break;
            case BANNER:
                // The banner stays for bannerTicks frames, then the enemy phase starts from the
                // first enemy.
                if (--this.bannerTicks <= 0) {
                    GameCanvas.bannerShown = false;
                    this.canvas.setFade(true);
                    this.enemyTurn = 0;
                    this.enemyReady = false;
                    this.phase = ENEMY;
                    this.tip(5);
                }
                break;
        }
    }

    private void moveCursor(int keys) {
        int x = this.cursorX + ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
        int y = this.cursorY + ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        // The cursor stays put when the step would leave the map.
        if (this.map.isInside(x * 22, y * 22)) {
            this.cursorX = x;
            this.cursorY = y;
        }
    }

    private void moveCamera() {
        if (this.cameraHold > 0) {
            this.cameraHold--;
        } else if (!this.cameraLocked) {
            int x = this.cursorX * 22;
            int y = this.cursorY * 22;
            // During walks, actions and the enemy phase the camera follows the acting unit instead
            // of the cursor.
            if (this.phase != SELECT && this.phase != MOVE && this.phase != TARGET && this.activeUnit != null) {
                x = this.activeUnit.fixedX >> 10;
                y = this.activeUnit.fixedY >> 10;
            }
            this.focusX = x;
            this.focusY = y;
            this.cameraSpeed = 11;
        }
        // Each axis moves at most cameraSpeed pixels a frame, so a jump of 50 pixels at speed 11
        // takes five frames.
        this.cameraX += clamp(this.focusX - this.cameraX, this.cameraSpeed);
        this.cameraY += clamp(this.focusY - this.cameraY, this.cameraSpeed);
        this.map.setFocus(this.cameraX, this.cameraY);
        this.map.updateScroll();
    }

    private static int clamp(int value, int limit) {
        return value > limit ? limit : value < -limit ? -limit : value;
    }

    // A camera pan; the battle waits while it runs
    public void scrollTo(int px, int py, int speed) {
        this.focusX = px;
        this.focusY = py;
        // speed is in the same fixed point as positions: 8192 gives 8 pixels a frame.
        this.cameraSpeed = speed >> 10;
        this.cameraHold = 20;
        // The battle is held at least as long as the pan keeps its focus, without cutting short a
        // longer wait already set.
        if (actionTicks < 20) {
            actionTicks = 20;
        }
    }

    // While set, the camera stays where the script put it
    public void lockCamera(boolean locked) {
        this.cameraLocked = locked;
    }

    private void showRange(int colour) {
        for (int i = 0; i < colorTable.length; i++) {
            colorTable[i] = colour;
        }
        rangeShown = true;
    }

    private void startPlayerTurn() {
        for (int i = 0; i < 4; i++) {
            // All four slots are cleared, dead placeholders included; selectNextUnit skips the
            // dead.
            this.friendlyUnits[i].turnDone = false;
        }
        this.phase = SELECT;
        this.selectNextUnit();
    }

    private boolean selectNextUnit() {
        // Takes the first live unit that has not acted, in slot order, and moves the cursor onto
        // it; false when none is left.
        for (int i = 0; i < 4; i++) {
            Unit unit = this.friendlyUnits[i];
            if (unit.health > 0 && !unit.turnDone) {
                this.cursorX = (unit.fixedX >> 10) / 22;
                this.cursorY = (unit.fixedY >> 10) / 22;
                return true;
            }
        }
        return false;
    }

    // Marks the tiles the item reaches from the active unit
    private void chooseTarget(byte chosen) {
        this.item = chosen;
        int cols = this.map.getMapCols();
        for (int i = 0; i < this.map.reachable.length; i++) {
            // reachable is reused as the strike range, measured in tile steps from the unit.
            this.map.reachable[i] = inReach(chosen, distance(this.activeUnit, i % cols, i / cols));
        }
        this.showRange(chosen >= 40 ? 0x5040ff40 : 0x50ff4040);
        // The cursor returns to the unit, where fire ends its turn.
        this.cursorX = (this.activeUnit.fixedX >> 10) / 22;
        this.cursorY = (this.activeUnit.fixedY >> 10) / 22;
        this.phase = TARGET;
        this.tip(4);
    }

    // Steps from a unit's tile to a tile
    private static int distance(Unit unit, int col, int row) {
        int dx = col - (unit.fixedX >> 10) / 22;
        int dy = row - (unit.fixedY >> 10) / 22;
        // Manhattan distance: from tile (2, 3) to (5, 1) is 3 + 2 = 5.
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    // Range 0 reaches the four neighbours only
    private static boolean inReach(int weapon, int distance) {
        int range = tileTypes[weapon].range & 0xff;
        // The unit's own tile, distance 0, is never in reach; range 3 covers distances 1 to 3.
        return distance >= 1 && distance <= (range == 0 ? 1 : range);
    }

    // The two stand on different levels
    private boolean onOtherLevels(Unit attacker, Unit target) {
        // Regions are sampled at tile centres, 11 pixels in from the corner.
        return this.isObstructed(this.map.regionAt((attacker.fixedX >> 10) + 11, (attacker.fixedY >> 10) + 11),
                this.map.regionAt((target.fixedX >> 10) + 11, (target.fixedY >> 10) + 11));
    }

    // Weapons 0..17 need a free line of fire, unless the two stand on different levels
    private boolean inLineOfFire(Unit attacker, Unit target, int weapon) {
        // Items 18 and up, and shots between levels, skip the trace.
        if (weapon >= 18 || this.onOtherLevels(attacker, target)) {
            return true;
        }
        int x = (attacker.fixedX >> 10) + 11;
        int y = (attacker.fixedY >> 10) + 11;
        // The shooter's own tile is stored so traceLine does not stop on the shooter.
        this.tileX = (short) (x / 22);
        this.tileY = (short) (y / 22);
        this.traceLine(x, y, (target.fixedX >> 10) + 11, (target.fixedY >> 10) + 11);
        // The shot is clear only when the trace stopped on the target's own cell, which then holds
        // the target's id; stopping earlier on another unit, an object or a wall gives false.
        return this.occupancy[this.traceTileY * this.map.getMapCols() + this.traceTileX] == this.idOf(target);
    }

    // Traces a line of fire from the shooter's tile and stops on the first unit, object or wall
    public void traceLine(int x0, int y0, int x1, int y1) {
        // Samples about every 4 pixels along the longer axis: a 66-pixel shot has 17 steps,
        // checking 18 points from start to end.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            this.traceTileX = x / 22;
            this.traceTileY = y / 22;
            if (this.traceTileX != this.tileX || this.traceTileY != this.tileY) {
                // Any occupied cell or a region 1 tile ends the trace, and traceTileX and
                // traceTileY keep the stopping tile.
                if (this.occupancy[this.traceTileY * this.map.getMapCols() + this.traceTileX] >= 0 || this.map.regionAt(x, y) == 1) {
                    return;
                }
            }
        }
    }

    // Shooter and target on different levels (0, 3, 5; 4 is a ramp): partial cover
    public boolean isObstructed(int regionA, int regionB) {
        return regionA != regionB && regionA != 4 && regionB != 4;
    }

    public int computeDamage(Unit attacker, Unit defender, int weapon, boolean apply) {
        // Items outside 0..29, such as support items, do no damage.
        if (weapon < 0 || weapon >= 30) {
            return 0;
        }
        TileType type = tileTypes[weapon];
        // Example: power 20 and strength 10 give 25; against a weak defender 25 + 12 = 37; defense
        // 80 makes that 29.
        int power = (type.power & 0xff) + (attacker.strength >> 1);
        if (type.element >= 0 && type.element == Unit.weakElement[defender.type]) {
            power += power >> 1;
        } else if (type.element >= 0 && type.element == Unit.resistedElement[defender.type]) {
            power -= power >> 1;
        }
        // defense is a percentage, so 100 lets the full power through.
        int damage = power * defender.defense / 100;
        // Armor 36..39 takes off half its power and an accessory 30..35 its whole power.
        if (defender.armor >= 36 && defender.armor < 40) {
            damage -= (tileTypes[defender.armor].power & 0xff) >> 1;
        }
        if (defender.accessory >= 30 && defender.accessory < 36) {
            damage -= tileTypes[defender.accessory].power & 0xff;
        }
        if (apply && damage > 0) {
            // Only a real strike adds up to a quarter more at random, so estimates stay fixed; 29
            // damage gains 0 to 7.
            damage += random(0, damage >> 2);
        }
        // Every hit that gets here deals at least 1.
        return damage < 1 ? 1 : damage;
    }

    // What a strike at a tile is worth to the AI, on the scale of its thresholds (40 strikes, adjacent-only items 100):
    // 100 next to the attacker, less towards the end of the item's range
    public int computeDamageAt(Unit attacker, int px, int py, int weapon) {
        int distance = distance(attacker, px / 22, py / 22);
        if (weapon < 0 || weapon >= 30 || !inReach(weapon, distance)) {
            return 0;
        }
        // Range 3: distance 1 gives 100 and distance 3 gives 100 - 2 * 50 / 4 = 75; range 0
        // reaches only distance 1, which gives 100.
        return 100 - (distance - 1) * 50 / ((tileTypes[weapon].range & 0xff) + 1);
    }

    public void beginAction(Unit target, int weapon) {
        if (target.health <= 0) {
            // a fallen target (the tutorial's guard always aims at the first unit): the turn ends
            this.endUnitTurn();
            return;
        }
        // Support items 40..44 heal instead of striking.
        if (weapon >= 40 && weapon < 45) {
            this.heal(target, weapon);
            return;
        }
        Unit attacker = this.activeUnit;
        setFacingDirection(attacker, target.fixedX - attacker.fixedX, target.fixedY - attacker.fixedY);
        int damage = this.computeDamage(attacker, target, weapon, true);
        if (this.onOtherLevels(attacker, target)) {
            // Across levels a quarter is taken off: 20 becomes 15.
            damage -= damage >> 2;
        }
        this.hit(target, damage, attacker);
        if (weapon >= 18 && weapon <= 20 || weapon == 28) {
            // Area weapons also hit the units next to the target
            for (int i = 0; i < 4 + this.enemyUnits.length; i++) {
                Unit other = this.byId(i);
                int dx = (other.fixedX - target.fixedX) >> 10;
                int dy = (other.fixedY - target.fixedY) >> 10;
                // The splash reaches every live unit within one tile on both axes, diagonals
                // included and on either side, the attacker too if it stands next to the target,
                // for half damage.
                if (other != target && other.health > 0 && dx >= -22 && dx <= 22 && dy >= -22 && dy <= 22) {
                    this.hit(other, damage >> 1, attacker);
                }
            }
        }
        // finishAction runs on the next frame that actionTicks leaves free.
        this.phase = ACTION;
    }

    private void hit(Unit target, int damage, Unit attacker) {
        int before = target.health;
        target.strikeTarget(damage, attacker.fixedX, attacker.fixedY);
        if (!target.isEnemy) {
            // Counts only player health lost; health below zero is counted as zero, so overkill is
            // not added.
            damageTaken += before - (target.health < 0 ? 0 : target.health);
        }
        int x = (target.fixedX >> 10) + 11;
        int y = (target.fixedY >> 10) + 11;
        ParticleSystem.spawn(x, y, 0, 0, 0, 0, 18, 24, 7);
        for (int i = 0; i < 6; i++) {
            // Six sparks fly out to the four diagonals from the hit point.
            ParticleSystem.spawn(x, y, 0, (i & 1) == 0 ? 3 : -3, 0, (i & 2) == 0 ? 3 : -3, 4, 10, i % 3);
        }
    }

    // A support item (40..44) heals an ally
    public void heal(Unit target, int weapon) {
        int health = target.health + (tileTypes[weapon].power & 0xff);
        // Healing stops at maximum health: 18 of 20 plus 5 gives 20.
        target.health = (byte) (health > target.maxHealth ? target.maxHealth : health);
        int x = (target.fixedX >> 10) + 11;
        int y = (target.fixedY >> 10) + 11;
        for (int i = 0; i < 8; i++) {
            ParticleSystem.spawn(x, y, 0, (i & 1) == 0 ? 2 : -2, 0, -3, 6, 12, 5 + (i & 1));
        }
        // The wait lets the particles play before finishAction.
        actionTicks = 10;
        this.phase = ACTION;
    }

    // After the hit animations: the dead leave the map, then the battle ends or the next unit acts
    private void finishAction() {
        boolean friendsAlive = false;
        boolean enemiesAlive = false;
        for (int i = 0; i < 4 + this.enemyUnits.length; i++) {
            Unit unit = this.byId(i);
            int cell = this.cellOf(unit);
            // The cell is cleared only while it still holds this unit's id, so each death is
            // counted once even though finishAction runs after every action.
            if (unit.health <= 0 && this.occupancy[cell] == i) {
                this.occupancy[cell] = -1;
                if (unit.isEnemy) {
                    enemyKills++;
                } else {
                    unitsLost++;
                }
            } else if (unit.health > 0) {
                // Live units whose animation has stopped go back to their idle sequence.
                if (!unit.playing) {
                    unit.start(0);
                }
                if (unit.isEnemy) {
                    enemiesAlive = true;
                } else {
                    friendsAlive = true;
                }
            }
        }
        // The battle ends as soon as either side has no live unit, reporting a win when no enemy
        // remains.
        if (!enemiesAlive || !friendsAlive) {
            rangeShown = false;
            this.canvas.onBattleEnd(!enemiesAlive);
            return;
        }
        this.endUnitTurn();
    }

    public void endUnitTurn() {
        rangeShown = false;
        // An enemy's turn hands over to the next enemy index; enemyStep skips the dead.
        if (this.activeUnit.isEnemy) {
            this.enemyTurn++;
            this.enemyReady = false;
            this.phase = ENEMY;
            return;
        }
        this.activeUnit.turnDone = true;
        if (this.selectNextUnit()) {
            this.phase = SELECT;
            return;
        }
        // When no player unit is left to act, the banner phase leads into the enemy phase.
        this.canvas.startBanner();
        this.bannerTicks = 12;
        this.phase = BANNER;
    }

    private void enemyStep() {
        // The first call picks the next live enemy and waits 6 frames; the following call lets the
        // AI act.
        if (!this.enemyReady) {
            while (this.enemyTurn < this.enemyUnits.length && this.enemyUnits[this.enemyTurn].health <= 0) {
                this.enemyTurn++;
            }
            if (this.enemyTurn >= this.enemyUnits.length) {
                this.startPlayerTurn();
                return;
            }
            this.activeUnit = this.enemyUnits[this.enemyTurn];
            this.enemyReady = true;
            actionTicks = 6;
            return;
        }
        this.phase = THINK;
        this.ai.chooseAction(this.activeUnit, this.friendlyUnits);
        // If chooseAction started a walk or an action, the phase has changed and that phase
        // finishes the turn; otherwise the enemy passes.
        if (this.phase == THINK) {
            this.endUnitTurn();
        }
    }

    // Fills the command queue from index 23 down with the steps of the path, -1 after the last
    public void setMoveTarget(int px, int py) {
        int x = (this.activeUnit.fixedX >> 10) / 22;
        int y = (this.activeUnit.fixedY >> 10) / 22;
        int step = 23;
        // Pixel positions go to findPath; each node packs the column in its low byte and the row
        // in the next.
        if (this.map.findPath(this.activeUnit.fixedX >> 10, this.activeUnit.fixedY >> 10, px, py)) {
            // Nodes are taken from the last to the first, writing indices 23 down to 1, so at most
            // 23 steps fit.
            for (int i = this.map.pathNodes.size() - 1; i >= 0 && step > 0; i--) {
                short node = ((Short) this.map.pathNodes.elementAt(i)).shortValue();
                int nx = node & 0xff;
                int ny = node >> 8 & 0xff;
                commandQueue[step--] = (byte) (nx < x ? 0 : nx > x ? 1 : ny < y ? 2 : 3);
                x = nx;
                y = ny;
            }
        }
        // If no path is found, index 23 holds -1 and the walk ends at once.
        commandQueue[step] = -1;
    }

    public void commitMove() {
        int cell = this.cellOf(this.activeUnit);
        // The old cell is freed only while it holds this unit, so an object's or another unit's
        // mark stays.
        if (this.occupancy[cell] == this.idOf(this.activeUnit)) {
            this.occupancy[cell] = -1;
        }
        this.walkStep = 24;
        this.walkFrames = 0;
        this.phase = WALK;
    }

    // One quarter of a tile each frame
    private void walk() {
        Unit unit = this.activeUnit;
        // With walkStep at 0 no index is left to read, so the walk ends.
        byte command = this.walkStep > 0 ? commandQueue[this.walkStep - 1] : -1;
        if (command < 0) {
            unit.computeGridPosition();
            // The unit is written to the cell it ended on before any zone or AI step runs.
            this.occupancy[unit.gridY * this.map.getMapCols() + unit.gridX] = (byte) this.idOf(unit);
            if (unit.isEnemy) {
                TriggerZone.trigger(unit.gridX, unit.gridY);
                this.phase = THINK;
                this.ai.executeAction();
                // Same pass rule as in enemyStep: an unchanged phase means the AI took no action
                // after moving.
                if (this.phase == THINK) {
                    this.endUnitTurn();
                }
            } else {
                // A player unit goes straight to aiming its weapon after moving.
                this.chooseTarget(unit.weapon);
                TriggerZone.trigger(unit.gridX, unit.gridY);
            }
            return;
        }
        int dx = command == 0 ? -1 : command == 1 ? 1 : 0;
        int dy = command == 2 ? -1 : command == 3 ? 1 : 0;
        if (this.walkFrames == 0) {
            // Facing and the dust puff are set once, at the start of each tile.
            setFacingDirection(unit, dx, dy);
            ParticleSystem.spawn((unit.fixedX >> 10) + 11, (unit.fixedY >> 10) + 18, 0, 1, 0, -1, 4, 7, 10);
        }
        // 5632 is 5.5 pixels in fixed point, so four frames cover one 22-pixel tile.
        unit.fixedX += dx * 5632;
        unit.fixedY += dy * 5632;
        if (++this.walkFrames == 4) {
            this.walkFrames = 0;
            this.walkStep--;
        }
    }

    // Reinforcements from a stage script: like the stage's first enemy, at a tile
    public void spawnUnit(byte kind, int x, int y, byte weapon, byte aiMode) {
        Unit unit = createEnemy(kind, x, y, weapon, (byte) -1, aiMode);
        // Stats copy the stage's first enemy; health follows agility as in readStats.
        Unit model = this.enemyUnits[0];
        unit.strength = model.strength;
        unit.endurance = model.endurance;
        unit.agility = model.agility;
        unit.health = unit.maxHealth = (byte) (((unit.agility & 0xff) >> 1) + 10);
        unit.reset();
        unit.attach();
        unit.start(0);
        // The enemy array grows by one each call and the AI gets the new array.
        Unit[] grown = new Unit[this.enemyUnits.length + 1];
        System.arraycopy(this.enemyUnits, 0, grown, 0, this.enemyUnits.length);
        grown[this.enemyUnits.length] = unit;
        this.enemyUnits = grown;
        this.ai.setEnemyUnits(grown);
        // The new enemy's id is its index plus 4: with three enemies before, it is index 3 and id
        // 7.
        this.occupancy[this.cellOf(unit)] = (byte) (grown.length + 3);
        this.isLocked = false;
    }

    public void releaseResources(boolean all, boolean images) {
        ParticleSystem.clear();
        for (int i = 0; i < 4 + this.enemyUnits.length; i++) {
            Unit unit = this.byId(i);
            // Enemies and the live team units, which loadLevel placed first, are detached; the
            // dead placeholders are skipped.
            if (i >= 4 || i < this.unitCount) {
                unit.detach();
            }
        }
        rangeShown = false;
        TileMap.reachOnly = true;
        if (images) {
            TileMap.clearImages();
        }
        if (all) {
            instance = null;
        }
    }

    public void render() {
        Graphics g = GameCanvas.graphics;
        this.map.render();
        int cx = -this.map.scrollX;
        int cy = -this.map.scrollY;
        g.setColor(0x7a5230);
        for (int i = 0; i < this.items.length; i++) {
            // Objects are drawn as 16-pixel squares set 3 pixels into their tile.
            g.fillRect(this.items[i].x + cx + 3, this.items[i].y + cy + 3, 16, 16);
        }
        for (int i = 0; i < 4 + this.enemyUnits.length; i++) {
            Unit unit = this.byId(i);
            // Dead units are still drawn while their last animation plays.
            if (unit.health > 0 || unit.playing) {
                unit.draw(cx + 11, cy + 11);
                if (i < 4) {
                    // The bar under each team unit shows its colour, or grey once it has acted.
                    g.setColor(unit.turnDone ? 0x404040 : fillColors[i]);
                    g.fillRect((unit.fixedX >> 10) + cx + 3, (unit.fixedY >> 10) + cy + 19, 16, 3);
                }
            }
        }
        // The cursor is drawn only in the phases that use it, red while aiming.
        if (this.phase == SELECT || this.phase == MOVE || this.phase == TARGET) {
            g.setColor(this.phase == TARGET ? 0xff4040 : 0xffffff);
            g.drawRect(this.cursorX * 22 + cx, this.cursorY * 22 + cy, 21, 21);
            g.drawRect(this.cursorX * 22 + cx + 1, this.cursorY * 22 + cy + 1, 19, 19);
        }
        ParticleSystem.render(g, cx, cy);
        this.drawStatus(g);
        if (this.dialogVisible) {
            this.canvas.drawPanelBox(5, 8, 230, 104, false);
            this.dialog.paint(g);
        }
    }

    // The unit under the cursor, or the acting one
    private void drawStatus(Graphics g) {
        int y = GameCanvas.screenHeight - 22;
        this.canvas.drawPanelBox(0, y, 240, 22, false);
        // The SELECT test comes first so activeUnit, null until a unit is first picked, is not
        // read at the start of the battle.
        boolean playerTurn = this.phase == SELECT || !this.activeUnit.isEnemy;
        TextUtil.drawText(1, GameCanvas.labels[playerTurn ? 28 : 51], 6, y + 4, 20);
        // In the player's phases the unit under the cursor is shown, in the enemy phase the acting
        // enemy.
        Unit unit = playerTurn ? this.unitAt(this.cursorX, this.cursorY) : this.activeUnit;
        if (unit != null && unit.health > 0) {
            String name = unit.isEnemy ? GameCanvas.labels[77] : GameCanvas.menuTexts[unit.index];
            TextUtil.drawText(1, new StringBuffer().append(name).append("  ").append(GameCanvas.labels[30]).append(" ")
                    .append(unit.health).append("/").append(unit.maxHealth).toString(), 234, y + 4, 24);
        }
    }
}
