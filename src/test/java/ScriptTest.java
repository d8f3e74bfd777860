/*
 * Checks scripted parts of a battle: the tutorial's opening tips, a stage script that brings
 * reinforcements, trigger zones and the condition codes of UnitAi scripts. Some tests play by keys
 * from GameTest.battle and wait for the engine state those keys lead to. Others write a script as
 * bytes with scripts, run UnitAi.tryScripts for one enemy directly and read the result off enemy
 * 1's aiMode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The tutorial's dialog and tips, stage scripts and trigger zones. */
public class ScriptTest extends GameTest {

    @Test
    public void tutorialOpensWithItsDialogAndTips() throws Exception {
        battle(0);
        GameEngine g = game();
        assertTrue(waitFor(() -> g.dialogVisible, 3000));
        // Compared by prefix, as the dialog's first item holds the start of the tip.
        assertTrue(GameCanvas.tips[0].startsWith((String) field(g.dialog.items.elementAt(0), "value")));
        assertTrue(g.dialog.canScroll());
        int offset = g.dialog.scrollOffset;
        key(DOWN);
        waitUntil(() -> g.dialog.scrollOffset < offset);
        // FIRE scrolls while the dialog can still scroll; the one after closes it.
        while (g.dialog.canScroll()) {
            key(FIRE);
        }
        key(FIRE);
        // The next tip follows once the first dialog is closed
        assertTrue(waitFor(() -> g.dialogVisible && g.dialog != null
                && GameCanvas.tips[1].startsWith((String) field(g.dialog.items.elementAt(0), "value")), 3000));
        key(FIRE);
        key(FIRE);
        assertTrue(waitFor(() -> g.dialogVisible
                && GameCanvas.tips[2].startsWith((String) field(g.dialog.items.elementAt(0), "value")), 3000));
        // The tutorial's team slots are the very objects in sprites 4, 1 and 5.
        Unit[] team = units("friendlyUnits");
        assertSame(GameEngine.sprites[4], team[0]);
        assertSame(GameEngine.sprites[1], team[1]);
        assertSame(GameEngine.sprites[5], team[2]);
    }

    @Test
    public void stageScriptBringsReinforcements() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        Unit[] enemies = units("enemyUnits");
        // Enemy 2 with 1 health is put next to unit 0 and struck; the other three units then wait,
        // which ends the player's turn.
        Unit victim = enemies[2];
        victim.health = 1;
        place(victim, 6, col(unit) + 1, row(unit));
        key(FIRE, FIRE);
        cursorTo(col(victim), row(victim));
        key(FIRE);
        for (int i = 1; i < 4; i++) {
            ready(0);
            key(FIRE, FIRE, FIRE);
        }
        // Focus is in pixels, 22 per tile, so tile column 5, row 4 is 110, 88.
        assertTrue("camera on the reinforcements", waitFor(() -> (Integer) field(game(), "focusX") == 5 * 22
                && (Integer) field(game(), "focusY") == 4 * 22, 60000));
        Unit[] now = units("enemyUnits");
        assertEquals(4, now.length);
        assertEquals(1, now[3].type);
        // The old array's first enemy has also switched to AI mode 1.
        assertEquals(1, enemies[0].aiMode);
    }

    @Test
    public void triggerZoneActsOnceUnlessRepeatable() throws Exception {
        battle(1);
        ready(0);
        Unit unit = units("friendlyUnits")[0];
        // Unit 0 is selected on column 8, row 11 and walked to row 9; phase 3 follows the walk, by
        // then the zone has given agility +5, maxHealth +10 and one bonus turn.
        place(unit, 0, 8, 11);
        int agility = unit.agility;
        int maxHealth = unit.maxHealth;
        cursorTo(8, 11);
        key(FIRE);
        cursorTo(8, 9);
        key(FIRE);
        ready(3);
        assertEquals(agility + 5, unit.agility);
        assertEquals(maxHealth + 10, unit.maxHealth);
        assertEquals(1, unit.bonusTurns);
        // A second trigger of the same tile adds nothing.
        TriggerZone.trigger(8, 9);
        assertEquals(agility + 5, unit.agility);
        // A repeatable zone acts each time
        TriggerZone.zones = new TriggerZone[] {new TriggerZone((short) 1, (short) 1, (byte) 2, (byte) 1, (byte) 2, true, true)};
        TriggerZone.trigger(2, 1);
        assertEquals(2, GameEngine.battleState);
        GameEngine.battleState = 0;
        TriggerZone.trigger(1, 1);
        assertEquals(2, GameEngine.battleState);
    }

    /**
     * Writes a short 1, a byte 0, the script length as a short, then each value as one byte (low 8
     * bits), loads that as the script data and sets the id list to the single id 0.
     */
    static void scripts(int... script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(0);
        out.writeShort(script.length);
        for (int b : script) {
            out.writeByte(b);
        }
        UnitAi.loadScripts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        UnitAi.setScriptIds(new short[] {0});
    }

    /** Each condition, then action 10 (enemy 1 takes AI mode 3) */
    static boolean fires(UnitAi ai, Unit unit, int... condition) throws Exception {
        // fires(ai, actor, 5, 0), for example, writes 5, 0, 10, 1, 3.
        int[] script = new int[condition.length + 3];
        System.arraycopy(condition, 0, script, 0, condition.length);
        script[condition.length] = 10;
        script[condition.length + 1] = 1;
        script[condition.length + 2] = 3;
        scripts(script);
        // Reset first, so a mode 3 left by an earlier call can't count as a hit.
        units("enemyUnits")[1].aiMode = 0;
        ai.tryScripts(unit);
        return units("enemyUnits")[1].aiMode == 3;
    }

    @Test
    public void scriptConditions() throws Exception {
        battle(1);
        ready(0);
        UnitAi ai = (UnitAi) field(game(), "ai");
        Unit[] enemies = units("enemyUnits");
        Unit[] team = units("friendlyUnits");
        Unit actor = enemies[1];
        // Condition 0 alone always fires, condition 1 alone does not.
        assertTrue(fires(ai, actor, 0));
        assertFalse(fires(ai, actor, 1));
        assertFalse(fires(ai, actor, 2, 0));
        assertFalse(fires(ai, actor, 3, 1));
        assertFalse(fires(ai, actor, 4, 1));
        assertFalse(fires(ai, actor, 5, 0));
        // Condition 5 with 0 fires once enemy 0 is at half its maxHealth, condition 6 with 0 only
        // at a quarter.
        enemies[0].health = (byte) (enemies[0].maxHealth / 2);
        assertTrue(fires(ai, actor, 5, 0));
        assertFalse(fires(ai, actor, 6, 0));
        enemies[0].health = (byte) (enemies[0].maxHealth / 4);
        assertTrue(fires(ai, actor, 6, 0));
        // With enemy 0 at health -1, conditions 2 with 0 and 3 with 1 hold but 3 with 2 does not;
        // 4 with 1 holds only after team unit 3 falls too.
        enemies[0].health = -1;
        assertTrue(fires(ai, actor, 2, 0));
        assertTrue(fires(ai, actor, 3, 1));
        assertFalse(fires(ai, actor, 3, 2));
        team[3].health = -1;
        assertTrue(fires(ai, actor, 4, 1));
        // A block that has run is not run again
        scripts(0, 10, 1, 3);
        ai.tryScripts(actor);
        // The mode is cleared between the two runs, so a 0 after the second shows the block did
        // not run again.
        enemies[1].aiMode = 0;
        ai.tryScripts(actor);
        assertEquals(0, enemies[1].aiMode);
    }
}
