import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Drives the game through its own canvas: key presses, and its state read back (private members by reflection). */
abstract class GameTest extends EmulatorHarness {
    /**
     * Key codes the canvas gets for the arrows, fire and the two soft keys; character keys are
     * sent as their char values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * A Class target reads a static field, any other object an instance field. Only fields
     * declared on that exact class are found, not inherited ones.
     */
    static Object field(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls a method of the battle engine by name. */
    static Object call(String name, Object... args) throws Exception {
        // The first declared method with this name and number of parameters is invoked; argument
        // types are not compared.
        for (Method m : GameEngine.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static GameCanvas canvas() {
        return (GameCanvas) field(GameCanvas.class, "instance");
    }

    static GameEngine game() {
        return (GameEngine) field(canvas(), "game");
    }

    static int mode() {
        GameCanvas c = canvas();
        return c == null || c.currentPanel == null ? -1 : c.currentPanel.mode;
    }

    /** No panel animation, loading or fade: the canvas takes keys. */
    static boolean idle() {
        // Keys are pressed only while this holds, so none lands during an animation, loading or
        // fade.
        return canvas() != null && !(Boolean) field(canvas(), "moving") && !GameCanvas.loading
                && !(Boolean) field(GameCanvas.class, "fadingIn") && !(Boolean) field(GameCanvas.class, "fadingOut");
    }

    static void waitPanel(int mode) throws Exception {
        assertTrue("panel " + mode + ", not " + mode(), waitFor(() -> mode() == mode && idle(), 30000));
        Thread.sleep(100);
    }

    static void waitPhase(int phase) throws Exception {
        assertTrue("phase " + phase, waitFor(() -> canvas().phase == phase && idle(), 30000));
    }

    /** Waits for the state that the keys pressed before lead to. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        assertTrue(waitFor(condition, 30000));
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Each key waits for its own idle moment, so a sequence may span several panel
            // changes.
            assertTrue(waitFor(GameTest::idle, 30000));
            press(code);
            Thread.sleep(80);
        }
    }

    /**
     * Starts the game as in a new VM: the game thread of an earlier start is ended and the static fields of the game's
     * classes get the values of a fresh load of those classes. The record stores stay.
     */
    @SuppressWarnings("deprecation")
    static void start() throws Exception {
        // The game thread of the earlier start is stopped and given up to five seconds to end
        // before statics are overwritten.
        Thread old = GameCanvas.gameThread;
        if (old != null) {
            stopMidlet();
            old.stop();
            old.join(5000);
        }
        // Classes with no package are loaded again from target/classes by this loader itself. All
        // others, such as the emulator's and the JDK's, come from the parent, so both copies share
        // them. findLoadedClass keeps a class from being defined twice in this loader.
        URLClassLoader fresh = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, GameTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : name.indexOf('.') < 0 ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        for (String name : new String[] {"GameCanvas", "GameEngine", "SoundPlayer", "TileMap", "TriggerZone", "UnitAi",
                "ParticleSystem", "Animation", "TextUtil", "EffectTrigger", "MapEvent", "Main"}) {
            // Initialising the fresh copy runs its static initialisers, which give the values a
            // new VM would have.
            Class<?> pristine = Class.forName(name, true, fresh);
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    Object value = field(pristine, f.getName());
                    // An array counts by its component type. Primitive arrays, strings and null
                    // have no class from the fresh loader and are copied over.
                    Class<?> type = value == null ? null : value.getClass().isArray() ? value.getClass().getComponentType() : value.getClass();
                    // A value built from the fresh loader's own classes is an instance of the
                    // wrong class for the field, and Field.set would throw. Such fields keep their
                    // old value.
                    if (type == null || type.getClassLoader() != fresh) {
                        f.setAccessible(true);
                        f.set(null, value);
                    }
                }
            }
        }
        startMidlet();
    }

    /** A first start with no saves: English, no sound, up to the main menu. */
    static void firstStart() throws Exception {
        resetRms();
        start();
        waitPanel(0);
        // Picks the first language, English; SOFT_RIGHT on the next panel declines sound.
        key(FIRE);
        waitPanel(1);
        key(SOFT_RIGHT);
        waitPanel(2);
    }

    /** From a first start to the battle of a campaign step (0 the tutorial), with the tutorial's team. */
    static void battle(int step) throws Exception {
        firstStart();
        key(FIRE);
        waitPanel(27);
        key(SOFT_LEFT);
        waitPanel(15);
        // The stage is set while on the briefing. The team then goes back to the main menu and
        // reopens the briefing so the new stage is shown.
        if (step > 0) {
            setField(GameCanvas.class, "stageIndex", (byte) step);
            // The tutorial's team, sprites 4, 1 and 5, as ScriptTest checks.
            System.arraycopy(new byte[] {4, 1, 5, -1}, 0, GameCanvas.equipped, 0, 4);
            key(SOFT_RIGHT);
            waitPanel(2);
            key(FIRE);
            waitPanel(15);
            key(SOFT_LEFT);
            waitPanel(16);
            key(SOFT_LEFT);
        }
        key(SOFT_LEFT);
        waitPhase(7);
    }

    static int enginePhase() {
        return (Integer) field(game(), "phase");
    }

    static Unit[] units(String side) {
        return (Unit[]) field(game(), side);
    }

    static int col(Unit unit) {
        // Positions are fixed-point with 10 fraction bits and 22-pixel tiles. For example, fixedX
        // 67584 >> 10 = 66 pixels, / 22 = column 3.
        return (unit.fixedX >> 10) / 22;
    }

    static int row(Unit unit) {
        return (unit.fixedY >> 10) / 22;
    }

    /** Waits until the battle is in the phase with nothing running; dialogs are closed on the way. */
    static void ready(int phase) throws Exception {
        // Dialogs that open while waiting are closed with FIRE. The phase counts only once no
        // dialog is up and no action is running (actionTicks 0).
        assertTrue("engine phase " + phase, waitFor(() -> {
            if (game() != null && game().dialogVisible && idle()) {
                try {
                    press(FIRE);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return game() != null && !game().dialogVisible && enginePhase() == phase && GameEngine.actionTicks == 0;
        }, 60000));
    }

    /** Every unit of the team waits on its tile; then the enemies take their turn. */
    static void teamWaits() throws Exception {
        for (int i = 0; i < 4; i++) {
            ready(0);
            key(FIRE, FIRE, FIRE);
        }
    }

    static void cursorTo(int col, int row) throws Exception {
        // One step at a time, columns before rows, each waiting for the cursor to move so no key
        // overshoots.
        while ((Integer) field(game(), "cursorX") != col || (Integer) field(game(), "cursorY") != row) {
            int x = (Integer) field(game(), "cursorX");
            int y = (Integer) field(game(), "cursorY");
            key(x < col ? RIGHT : x > col ? LEFT : y < row ? DOWN : UP);
            waitUntil(() -> (Integer) field(game(), "cursorX") != x || (Integer) field(game(), "cursorY") != y);
        }
    }

    /** Puts a unit on a tile, as a walk there would. */
    static void place(Unit unit, int id, int col, int row) {
        int cols = ((TileMap) field(game(), "map")).getMapCols();
        // Frees the unit's old cell and claims the new one without checking it. A unit already on
        // either cell loses its entry.
        game().occupancy[row(unit) * cols + col(unit)] = -1;
        // * binds before <<, so column 3 gives (3 * 22) << 10 = 67584.
        unit.fixedX = col * 22 << 10;
        unit.fixedY = row * 22 << 10;
        game().occupancy[row * cols + col] = (byte) id;
    }

    /** Wins the battle: the other enemies fall, the first unit strikes the last one. */
    static void win() throws Exception {
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        Unit[] enemies = units("enemyUnits");
        for (int i = 1; i < enemies.length; i++) {
            // Health -1 counts as fallen. Enemy 0 keeps 1 so the single strike ends the battle.
            enemies[i].health = -1;
        }
        enemies[0].health = 1;
        place(enemies[0], 4, col(unit), row(unit) - 1);
        key(FIRE, FIRE);
        cursorTo(col(unit), row(unit) - 1);
        key(FIRE);
        waitPanel(11);
    }

    /** Loses the battle: the team falls, the last of it to a strike of the first enemy. */
    static void lose() throws Exception {
        ready(0);
        Unit[] team = units("friendlyUnits");
        for (int i = 1; i < 4; i++) {
            team[i].health = -1;
        }
        team[0].health = 1;
        Unit enemy = units("enemyUnits")[0];
        // The enemy is made the active unit so the strike is its action.
        setField(game(), "activeUnit", enemy);
        game().beginAction(team[0], enemy.weapon);
        waitPanel(11);
    }

    /** A later start, no sound, then Continue: the briefing of the saved stage. */
    static void restartAndContinue() throws Exception {
        start();
        // A later start skips the language panel; SOFT_RIGHT again declines sound.
        waitPanel(1);
        key(SOFT_RIGHT);
        waitPanel(2);
        key(FIRE);
        waitPanel(15);
    }
}
