/*
 * JUnit tests that play a battle to its end through GameTest helpers and then check stage, score,
 * saves and unit stats. They read and set game statics, some of them private ones through
 * reflection. Each key press is followed by a wait for a panel or phase id, because the game
 * reacts on its own thread.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** After the battle: results, rewards and growth, defeat, the pause menu and the end of the campaign. */
public class AfterBattleTest extends GameTest {

    static boolean[] unlocked() {
        // unlocked is private in GameCanvas, so it is read by reflection.
        return (boolean[]) field(GameCanvas.class, "unlocked");
    }

    @Test
    public void wonBattleRewardsAndLeadsToTheNextStage() throws Exception {
        battle(1);
        Unit fighter = units("friendlyUnits")[1];
        Unit idle = GameEngine.sprites[2];
        int fighterAgility = fighter.agility;
        int idleAgility = idle.agility;
        assertEquals(0, GameEngine.sprites[8].health);
        // a turn passes: turns cost no points
        teamWaits();
        win();
        assertTrue(fighter.agility > fighterAgility);
        // A unit that did not fight gains exactly one agility point, while the fighter gains more.
        assertEquals(idleAgility + 1, idle.agility);
        assertTrue(unlocked()[52] && unlocked()[22]);
        assertTrue(GameEngine.sprites[8].health > 0);
        key(SOFT_LEFT);
        waitPanel(10);
        // 3000 is three enemies at 1000 points each, and the score equals it.
        assertEquals(3000, GameEngine.enemyKills);
        assertEquals(3000, field(GameCanvas.class, "score"));
        key(SOFT_RIGHT);
        waitPanel(28);
        key(SOFT_LEFT);
        waitPanel(15);
        assertEquals(1, GameCanvas.currentStage);
        // After a restart the stage and sprite 8's health are still there, so both were saved.
        restartAndContinue();
        assertEquals(1, GameCanvas.currentStage);
        assertTrue(GameEngine.sprites[8].health > 0);
    }

    @Test
    public void lostBattleRetriesOrEndsTheGame() throws Exception {
        battle(1);
        lose();
        // After a loss the right command is enabled, and the left one leads to a retry.
        assertTrue(canvas().currentPanel.rightCommand.getEnabled());
        key(SOFT_LEFT);
        waitPanel(15);
        assertEquals(0, GameCanvas.currentStage);
        key(SOFT_LEFT);
        waitPanel(16);
        key(SOFT_LEFT);
        waitPhase(7);
        // Sprites 0 to 9 are set to -1 health before the second loss, which ends with Continue
        // disabled and currentStage -1.
        for (int i = 0; i < 10; i++) {
            GameEngine.sprites[i].health = -1;
        }
        lose();
        key(SOFT_RIGHT);
        waitPanel(12);
        key(SOFT_LEFT);
        waitPanel(2);
        assertFalse(((MenuItem) field(canvas(), "btnContinue")).getEnabled());
        assertEquals(-1, GameCanvas.currentStage);
    }

    /**
     * Opens panel 5, picks entry 5, confirms on panel 23 and waits for panel 2.
     */
    static void quitBattle() throws Exception {
        key(SOFT_LEFT);
        waitPanel(5);
        choose(5);
        waitPanel(23);
        key(SOFT_LEFT);
        waitPanel(2);
    }

    static void choose(int index) throws Exception {
        // The selection is set directly, so no cursor keys are needed before FIRE.
        canvas().currentPanel.selected = index;
        key(FIRE);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        key(SOFT_LEFT);
        waitPanel(5);
        // Entries 1, 3, 4 and 6 each open a panel, and SOFT_RIGHT returns to panel 5.
        choose(1);
        waitPanel(17);
        key(SOFT_RIGHT);
        waitPanel(5);
        choose(3);
        waitPanel(6);
        key(SOFT_RIGHT);
        waitPanel(5);
        choose(4);
        waitPanel(3);
        key(SOFT_RIGHT);
        waitPanel(5);
        choose(6);
        waitPanel(22);
        key(SOFT_RIGHT);
        waitPanel(5);
        // Restart: a zone's bonus is taken back and health is full
        unit.bonusTurns = 1;
        unit.agilityBonus = 5;
        int agility = unit.agility;
        unit.agility += 5;
        unit.health = 3;
        GameEngine before = game();
        choose(2);
        waitPanel(32);
        key(SOFT_LEFT);
        waitPhase(7);
        // A restart builds a new GameEngine.
        assertNotSame(before, game());
        assertEquals(agility, unit.agility);
        assertEquals(unit.maxHealth, unit.health);
        // Quit battle: back to the main menu with full health
        unit.health = 3;
        quitBattle();
        assertNull(game());
        assertEquals(unit.maxHealth, unit.health);
    }

    @Test
    public void finalStageEndsWithStoryAboutAndHighScore() throws Exception {
        battle(3);
        assertEquals(15, GameCanvas.currentStage);
        win();
        key(SOFT_LEFT);
        waitPanel(33);
        // The left command is enabled only after a delay, so the wait allows up to 60 s.
        assertTrue(waitFor(() -> canvas().currentPanel.leftCommand.getEnabled(), 60000));
        key(SOFT_LEFT);
        waitPanel(4);
        assertTrue(waitFor(() -> canvas().currentPanel.leftCommand.getEnabled(), 60000));
        int score = (Integer) field(GameCanvas.class, "score");
        assertTrue(score > 100);
        key(SOFT_LEFT);
        waitPanel(34);
        key(SOFT_LEFT);
        waitPanel(2);
        start();
        waitPanel(1);
        // The campaign's score becomes the first high score.
        assertEquals(score, ((int[]) field(GameCanvas.class, "highScores"))[0]);
    }

    @Test
    public void newGameAfterQuittingShowsItemIcons() throws Exception {
        battle(1);
        ready(0);
        quitBattle();
        choose(1);
        waitPanel(25);
        key(SOFT_LEFT);
        waitPanel(27);
        key(SOFT_LEFT);
        waitPanel(15);
        key(SOFT_LEFT);
        waitPhase(7);
        ready(0);
        key(SOFT_LEFT);
        waitPanel(5);
        choose(1);
        waitPanel(17);
        // Images 49 to 93, 45 in all, are loaded again after quitting.
        for (int i = 49; i < 94; i++) {
            assertNotNull(GameCanvas.images[i]);
        }
        int frames = frames();
        // More than three new frames within 3 s show the game still paints.
        assertTrue(waitFor(() -> frames() > frames + 3, 3000));
    }
}
