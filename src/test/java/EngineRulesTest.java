import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the battle rests on: damage, line of fire, reach, turn order and the end of a battle. */
public class EngineRulesTest extends GameTest {

    @Test
    public void damageFollowsItemsElementsAndArmour() throws Exception {
        battle(1);
        GameEngine g = game();
        Unit attacker = units("friendlyUnits")[0];
        Unit defender = units("enemyUnits")[0];
        defender.type = 0;
        int plain = g.computeDamage(attacker, defender, 17, false);
        // Without the random part (false) the same strike always does the same damage.
        assertEquals(plain, g.computeDamage(attacker, defender, 17, false));
        assertTrue(g.computeDamage(attacker, defender, 16, false) > g.computeDamage(attacker, defender, 0, false));
        // type 1 is weak against element 1 (item 17) and resists element 2 (item 18)
        defender.type = 1;
        assertTrue(g.computeDamage(attacker, defender, 17, false) > plain);
        int resisted = g.computeDamage(attacker, defender, 18, false);
        defender.type = 0;
        assertTrue(resisted < g.computeDamage(attacker, defender, 18, false));
        int unprotected = g.computeDamage(attacker, defender, 0, false);
        defender.armor = 39;
        assertTrue(g.computeDamage(attacker, defender, 0, false) < unprotected);
        // armour and accessory that take more than the strike's power: the least damage, also with the random part
        attacker.strength = 0;
        defender.defense = 100;
        defender.accessory = 30;
        // With strength 0 and defence 100 the damage is held at the least value, 1, even with the
        // random part.
        assertEquals(1, g.computeDamage(attacker, defender, 0, true));
        // Support items do no damage; an item's reach decides computeDamageAt, and at the end of the reach a strike
        // still meets the AI's threshold of 40
        assertEquals(0, g.computeDamage(attacker, defender, 40, false));
        // Item 0 reaches one tile. From column 3, pixel x 88 is column 4, in reach, and 110 is
        // column 5, out of it.
        place(attacker, 0, 3, 12);
        assertEquals(100, g.computeDamageAt(attacker, 4 * 22, 12 * 22, 0));
        assertEquals(0, g.computeDamageAt(attacker, 5 * 22, 12 * 22, 0));
        assertTrue(g.computeDamageAt(attacker, 5 * 22, 12 * 22, 9) >= 40);
    }

    @Test
    public void lineOfFireStopsAtUnitsAndWalls() throws Exception {
        battle(1);
        Unit shooter = units("friendlyUnits")[0];
        Unit[] enemies = units("enemyUnits");
        place(shooter, 0, 2, 12);
        place(enemies[0], 4, 4, 12);
        place(enemies[1], 5, 8, 8);
        // A unit off the line, at column 8, row 8, does not block.
        assertTrue((Boolean) call("inLineOfFire", shooter, enemies[0], 9));
        place(enemies[1], 5, 3, 12);
        // A unit at column 3 stands between the shooter at column 2 and the target at column 4.
        assertFalse((Boolean) call("inLineOfFire", shooter, enemies[0], 9));
        // the wall at column 3, row 13 stands between rows 12 and 14
        place(enemies[1], 5, 8, 8);
        place(shooter, 0, 2, 13);
        place(enemies[0], 4, 5, 13);
        assertFalse((Boolean) call("inLineOfFire", shooter, enemies[0], 12));
        // area weapons from 18 on need no line of fire
        assertTrue((Boolean) call("inLineOfFire", shooter, enemies[0], 18));
    }

    @Test
    public void unitsInTheWayBlockTheReachUntilDead() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        Unit enemy = units("enemyUnits")[0];
        place(enemy, 4, col(unit) + 1, row(unit));
        TileMap map = (TileMap) field(game(), "map");
        // The enemy is one column right of the unit, so cell - 1 is the unit's own tile.
        int cell = row(enemy) * map.getMapCols() + col(enemy);
        key(FIRE);
        waitUntil(() -> enginePhase() == 1);
        assertFalse(map.reachable[cell]);
        assertTrue(map.reachable[cell - 1]);
        key(SOFT_RIGHT);
        // SOFT_RIGHT cancels the move. A unit with health 0 no longer blocks once the reach is
        // worked out again.
        ready(0);
        enemy.health = 0;
        key(FIRE);
        waitUntil(() -> map.reachable[cell]);
    }

    @Test
    public void enemiesActInTheirOrderAfterThePlayersUnits() throws Exception {
        battle(1);
        Unit[] team = units("friendlyUnits");
        Unit[] enemies = units("enemyUnits");
        for (int i = 0; i < 4; i++) {
            ready(0);
            assertFalse(team[i].turnDone);
            Unit unit = team[i];
            key(FIRE, FIRE, FIRE);
            waitUntil(() -> unit.turnDone);
        }
        List<Unit> order = new ArrayList<>();
        assertTrue(waitFor(() -> {
            Unit active = (Unit) field(game(), "activeUnit");
            // An enemy is listed once per stretch it stays active.
            if (active.isEnemy && (order.isEmpty() || order.get(order.size() - 1) != active)) {
                order.add(active);
            }
            return enginePhase() == 0;
        }, 60000));
        assertArrayEquals(enemies, order.toArray());
        // The new round clears turnDone for the whole team.
        for (Unit unit : team) {
            assertFalse(unit.turnDone);
        }
    }

    @Test
    public void battleIsLostWhenTheTeamIsGone() throws Exception {
        battle(1);
        lose();
        assertEquals(GameCanvas.labels[55], field(canvas().currentPanel.items.elementAt(0), "value"));
    }
}
