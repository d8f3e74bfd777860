/*
 * Drives the menus by key presses on the game's canvas and reads back panel modes, labels and the
 * sound and vibration flags. Each test starts from firstStart, which ends on the main menu (panel
 * 2), or from a reset record store, then waits for the panel each key leads to before the next
 * press. restart starts the game again with the record stores kept, so a test can check what a
 * first start saved. Some menu items are chosen by setting the panel's selected index directly
 * instead of pressing DOWN.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Start, settings, info panels, exit and the resume hint. */
public class MenuTest extends GameTest {

    /**
     * The old canvas is kept so the wait ends only on the new start's canvas; panels 0 and 1 are
     * both accepted, so the caller asserts which of them it expects.
     */
    static void restart() throws Exception {
        GameCanvas old = canvas();
        start();
        assertTrue(waitFor(() -> canvas() != old && (mode() == 0 || mode() == 1), 30000));
    }

    @Test
    public void firstStartChoosesLanguageAndAsksForSound() throws Exception {
        resetRms();
        start();
        waitPanel(0);
        // Panel 0 offers two choices; DOWN then FIRE picks the second, and the label check below
        // shows it switched the labels to German.
        assertEquals(2, canvas().currentPanel.items.size());
        key(DOWN, FIRE);
        waitPanel(1);
        assertEquals("Neues Spiel", GameCanvas.labels[1]);
        // SOFT_LEFT answers the sound question the other way from firstStart's SOFT_RIGHT, so
        // sound stays on.
        key(SOFT_LEFT);
        waitPanel(2);
        assertTrue(GameCanvas.soundOn);
        // With no save yet, Continue is disabled.
        assertFalse(((MenuItem) field(canvas(), "btnContinue")).getEnabled());
    }

    @Test
    public void laterStartSkipsLanguageChoice() throws Exception {
        firstStart();
        // The first start's saved choice makes a later start open on panel 1 instead of the choice
        // on panel 0.
        restart();
        assertEquals(1, mode());
        assertEquals("New game", GameCanvas.labels[1]);
    }

    @Test
    public void settingsChangeAndAreKeptAfterRestart() throws Exception {
        firstStart();
        key(DOWN, FIRE);
        waitPanel(6);
        // firstStart left sound off, so FIRE turns it on; the next two presses turn vibration off
        // and step the language to German.
        key(FIRE);
        waitUntil(() -> GameCanvas.soundOn);
        key(DOWN, FIRE);
        waitUntil(() -> !GameCanvas.vibrationOn);
        key(DOWN, RIGHT);
        waitUntil(() -> "Neues Spiel".equals(GameCanvas.labels[1]));
        key(SOFT_RIGHT);
        waitPanel(2);
        // Only values that were stored come back after the new start.
        restart();
        assertEquals("Neues Spiel", GameCanvas.labels[1]);
        assertFalse(GameCanvas.vibrationOn);
    }

    @Test
    public void helpAboutAndHighScores() throws Exception {
        firstStart();
        key(DOWN, DOWN, DOWN, FIRE);
        waitPanel(3);
        assertTrue(canvas().currentPanel.items.size() > 5);
        // The build tag code, then About scrolls by itself
        key('#', '2', '8', '4', '5', '3', '*', SOFT_RIGHT);
        waitPanel(2);
        // Item 5 opens About (panel 4), whose offset then falls with no key pressed.
        canvas().currentPanel.selected = 5;
        key(FIRE);
        waitPanel(4);
        Menu about = canvas().currentPanel;
        int offset = about.scrollOffset;
        waitUntil(() -> about.scrollOffset < offset);
        boolean tagged = false;
        for (int i = 0; i < about.items.size(); i++) {
            tagged |= "PAT SMITH".equals(field(about.items.elementAt(i), "value"));
        }
        assertTrue(tagged);
        key(SOFT_RIGHT);
        waitPanel(2);
        // Item 3 opens panel 7, which holds six items.
        canvas().currentPanel.selected = 3;
        key(FIRE);
        waitPanel(7);
        assertEquals(6, canvas().currentPanel.items.size());
        key(SOFT_RIGHT);
        waitPanel(2);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        firstStart();
        // Item 6 opens the exit question (panel 22); SOFT_RIGHT backs out, SOFT_LEFT ends the
        // game, seen as a change of the emulator's current MIDlet.
        canvas().currentPanel.selected = 6;
        key(FIRE);
        waitPanel(22);
        key(SOFT_RIGHT);
        waitPanel(2);
        canvas().currentPanel.selected = 6;
        key(FIRE);
        waitPanel(22);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 10000));
    }

    @Test
    public void leavingTheAppShowsTheResumeHint() throws Exception {
        firstStart();
        // hideNotify is called as the platform would when the app is hidden; panel 31 follows and
        // FIRE returns to the main menu.
        canvas().hideNotify();
        waitPanel(31);
        key(FIRE);
        waitPanel(2);
    }
}
