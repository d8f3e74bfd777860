import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertTrue;

/** Drives the game through its own canvas: key presses, and its state read back (private members by reflection). */
abstract class GameTest extends EmulatorHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) field(GameCanvas.class, "instance");
    }

    static GameEngine game() throws Exception {
        return (GameEngine) field(canvas(), "game");
    }

    static int mode() throws Exception {
        GameCanvas c = canvas();
        return c == null || c.currentPanel == null ? -1 : c.currentPanel.mode;
    }

    /** No panel animation, loading or fade: the canvas takes keys. */
    static boolean idle() {
        try {
            return canvas() != null && !(Boolean) field(canvas(), "moving") && !GameCanvas.loading
                    && !(Boolean) field(GameCanvas.class, "fadingIn") && !(Boolean) field(GameCanvas.class, "fadingOut");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitPanel(int mode) throws Exception {
        assertTrue("panel " + mode + ", not " + mode(), waitFor(() -> {
            try {
                return mode() == mode && idle();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000));
        Thread.sleep(100);
    }

    static void waitPhase(int phase) throws Exception {
        assertTrue("phase " + phase, waitFor(() -> {
            try {
                return canvas().phase == phase && idle();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30000));
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            assertTrue(waitFor(GameTest::idle, 30000));
            press(code);
            Thread.sleep(80);
        }
    }

    /** A first start with no saves: English, no sound, up to the main menu. */
    static void firstStart() throws Exception {
        resetRms();
        startMidlet();
        waitPanel(0);
        key(FIRE);
        waitPanel(1);
        key(SOFT_RIGHT);
        waitPanel(2);
    }
}
