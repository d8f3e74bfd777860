/*
 * JUnit tests that start a battle through GameTest helpers, then check engine statics, unit
 * positions and colours in the painted frame. Units are moved with place and cursorTo, and the
 * turns advance through key presses and teamWaits. After each step the test polls with waitFor or
 * waitUntil, since the game runs on its own thread.
 */
import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.*;

/** The battle: its start, the player's turn, the enemies' turn, its end and the pause menu. */
public class BattleTest extends GameTest {

    /**
     * Ignores alpha and returns at the first exact match, otherwise scanning every pixel, 76800
     * for 240x320.
     */
    static boolean shows(BufferedImage shot, int rgb) {
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void battleStartsWithTheTeamAndTheEnemies() throws Exception {
        battle(1);
        ready(0);
        Unit[] team = units("friendlyUnits");
        for (int i = 0; i < 4; i++) {
            // The team follows the order of the equipped slots.
            assertSame(GameEngine.sprites[GameCanvas.equipped[i]], team[i]);
        }
        assertEquals(3, units("enemyUnits").length);
        waitFrame(1000);
        BufferedImage shot = screenshot();
        // Each check accepts a colour or its half-brightness shade: 0x3060e0 halved per channel is
        // 0x183070, and 0xd03030 is 0x681818.
        assertTrue(shows(shot, 0x3060e0) || shows(shot, 0x183070));
        assertTrue(shows(shot, 0xd03030) || shows(shot, 0x681818));
        // The view follows the cursor
        TileMap map = (TileMap) field(game(), "map");
        int scroll = map.scrollY;
        cursorTo(col(team[0]), 3);
        // Moving the cursor to row 3 must lower scrollY.
        assertTrue(waitFor(() -> map.scrollY < scroll, 3000));
    }

    @Test
    public void emptySlotsAndAFallenFirstUnitLeaveTheOthersInTheBattle() throws Exception {
        CampaignTest.regularStageBriefing();
        key(SOFT_LEFT);
        waitPanel(16);
        key(SOFT_LEFT);
        waitUntil(() -> !(Boolean) field(canvas(), "tutorialShown"));
        byte fallen = GameCanvas.equipped[0];
        byte live = GameCanvas.equipped[1];
        GameEngine.sprites[fallen].health = 0;
        System.arraycopy(new byte[] {fallen, -1, -1, live}, 0, GameCanvas.equipped, 0, 4);
        key(SOFT_LEFT);
        waitPhase(7);
        assertArrayEquals(new byte[] {fallen, live, -1, -1}, GameCanvas.equipped);
        Unit unit = GameEngine.sprites[live];
        assertSame(unit, units("friendlyUnits")[0]);
        int cols = ((TileMap) field(game(), "map")).getMapCols();
        // The occupancy grid is row-major, so a tile's index is row * cols + col.
        assertEquals(0, game().occupancy[row(unit) * cols + col(unit)]);
    }

    @Test
    public void playerUnitWalksThenAttacks() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        Unit enemy = units("enemyUnits")[0];
        int startRow = row(unit);
        key(FIRE);
        // Phase 1 together with rangeShown marks a selected unit.
        waitUntil(() -> enginePhase() == 1 && GameEngine.rangeShown);
        cursorTo(col(unit) + 2, startRow - 2);
        key(FIRE);
        // step by step: between two tiles first
        assertTrue(waitFor(() -> unit.fixedY % (22 << 10) != 0 || unit.fixedX % (22 << 10) != 0, 3000));
        ready(3);
        assertEquals(startRow - 2, row(unit));
        // The enemy is put one column right of the unit, next to it.
        place(enemy, 4, col(unit) + 1, row(unit));
        int health = enemy.health;
        cursorTo(col(enemy), row(enemy));
        key(FIRE);
        waitUntil(() -> enemy.health < health);
        ready(0);
        assertTrue(unit.turnDone);
    }

    @Test
    public void enemiesTakeTheirTurnOneAfterAnother() throws Exception {
        battle(1);
        Unit[] enemies = units("enemyUnits");
        int[] rows = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            rows[i] = enemies[i].fixedY;
        }
        teamWaits();
        assertTrue(waitFor(() -> enginePhase() == 5, 5000));
        ready(0);
        boolean moved = false;
        for (int i = 0; i < enemies.length; i++) {
            // The test passes if at least one enemy's fixedY changed.
            moved |= enemies[i].fixedY != rows[i];
        }
        assertTrue(moved);
    }

    @Test
    public void enemyNextToTheTeamStrikesInItsTurn() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        Unit enemy = units("enemyUnits")[0];
        // aiMode 0 is checked before the enemy is put directly above the unit.
        assertEquals(0, enemy.aiMode);
        place(enemy, 4, col(unit), row(unit) - 1);
        int health = unit.health;
        teamWaits();
        waitUntil(() -> unit.health < health);
    }

    @Test
    public void battleIsWonWhenNoEnemyIsLeft() throws Exception {
        battle(1);
        int enemies = units("enemyUnits").length;
        // a unit of the team that falls costs 2500 points
        units("friendlyUnits")[1].health = -1;
        win();
        assertNull(game());
        assertEquals(-2500, GameEngine.unitsLost);
        // Each enemy killed is worth 1000 points.
        assertEquals(enemies * 1000, GameEngine.enemyKills);
        // The result panel's first line is labels[54].
        assertEquals(GameCanvas.labels[54], field(canvas().currentPanel.items.elementAt(0), "value"));
    }

    @Test
    public void pauseMenuResumesTheBattle() throws Exception {
        battle(1);
        ready(0);
        key(FIRE);
        waitUntil(() -> enginePhase() == 1);
        key(SOFT_LEFT);
        waitPanel(5);
        key(FIRE);
        waitPhase(7);
        // Resuming leaves no panel, and the engine stays in phase 1.
        assertNull(canvas().currentPanel);
        assertEquals(1, enginePhase());
    }
}
