import org.junit.Test;

import static org.junit.Assert.*;

/** New game, Continue, the briefing, the equipment panel and the saves. */
public class CampaignTest extends GameTest {

    /** From the main menu: New game, its intro text, then the tutorial's briefing. */
    static void newGame() throws Exception {
        key(FIRE);
        // Panel 27 is the intro text and panel 15 is the briefing.
        waitPanel(27);
        key(SOFT_LEFT);
        waitPanel(15);
    }

    /** The briefing of campaign step 1, the first regular stage, through Continue. */
    static void regularStageBriefing() throws Exception {
        firstStart();
        newGame();
        key(SOFT_RIGHT);
        waitPanel(2);
        // As after the tutorial, with its team
        setField(GameCanvas.class, "stageIndex", (byte) 1);
        // The campaign state is changed on the main menu, before Continue reads it.
        System.arraycopy(new byte[] {4, 1, 5, -1}, 0, GameCanvas.equipped, 0, 4);
        key(FIRE);
        waitPanel(15);
    }

    static String line(Menu panel, int i) throws Exception {
        return (String) field(panel.items.elementAt(i), "value");
    }

    @Test
    public void newGameStartsWithTheTutorialOrAsksToOverwrite() throws Exception {
        firstStart();
        newGame();
        // The tutorial is stage 16.
        assertEquals(16, GameCanvas.currentStage);
        assertEquals("Stage: ~Tutorial~", line(canvas().currentPanel, 0));
        key(SOFT_RIGHT);
        waitPanel(2);
        // With a save present, entry 1 asks about overwriting it in panel 25 instead of starting
        // at once.
        canvas().currentPanel.selected = 1;
        key(FIRE);
        waitPanel(25);
        key(SOFT_RIGHT);
        waitPanel(2);
    }

    @Test
    public void continueOpensTheStagesBriefing() throws Exception {
        firstStart();
        newGame();
        key(SOFT_RIGHT);
        waitPanel(2);
        assertTrue(((MenuItem) field(canvas(), "btnContinue")).getEnabled());
        // The main menu opens with Continue selected.
        assertEquals(0, canvas().currentPanel.selected);
        key(FIRE);
        waitPanel(15);
        assertEquals(16, GameCanvas.currentStage);
        // At the last stage, About from the main menu leaves the campaign as it is
        key(SOFT_RIGHT);
        waitPanel(2);
        setField(GameCanvas.class, "stageIndex", (byte) 3);
        key(FIRE);
        waitPanel(15);
        // Stage index 3 maps to stage 15, the last one.
        assertEquals(15, GameCanvas.currentStage);
        key(SOFT_RIGHT);
        waitPanel(2);
        // Entry 5 is About, which opens panel 4.
        canvas().currentPanel.selected = 5;
        key(FIRE);
        waitPanel(4);
        key(SOFT_RIGHT);
        waitPanel(2);
        assertEquals(15, GameCanvas.currentStage);
        assertTrue(((MenuItem) field(canvas(), "btnContinue")).getEnabled());
    }

    @Test
    public void briefingShowsStageDifficultyAndText() throws Exception {
        regularStageBriefing();
        Menu panel = canvas().currentPanel;
        assertEquals(0, GameCanvas.currentStage);
        assertEquals("Stage: ~1~", line(panel, 0));
        assertEquals("Difficulty: ~Normal~", line(panel, 1));
        assertTrue(panel.items.size() > 4);
        // a highlight that runs over a line break is closed at its end and opened again on the next line
        assertArrayEquals(new String[] {"a ~b~", "~c~ d", "e"}, TextUtil.prepareLines(new String[] {"a ~b", "c~ d", "e"}));
        key(SOFT_RIGHT);
        waitPanel(2);
    }

    @Test
    public void equipmentPanelChoosesUnitsAndItems() throws Exception {
        regularStageBriefing();
        key(SOFT_LEFT);
        waitPanel(16);
        GameCanvas c = canvas();
        assertTrue((Boolean) field(c, "tutorialShown"));
        key(SOFT_LEFT);
        waitUntil(() -> !(Boolean) field(c, "tutorialShown"));
        byte first = GameCanvas.equipped[0];
        key(DOWN);
        waitUntil(() -> GameCanvas.equipped[0] != first);
        Unit unit = GameEngine.sprites[GameCanvas.equipped[0]];
        // The tutorial's reward, a weapon too heavy for the unit, keeps the item chosen and blocks the battle
        byte heavy = (byte) (GameCanvas.campaignSteps[0] >> 8);
        ((boolean[]) field(GameCanvas.class, "unlocked"))[heavy] = true;
        assertTrue(unit.strength < GameEngine.tileTypes[heavy].requiredStrength);
        key(FIRE, LEFT);
        waitUntil(() -> unit.weapon == heavy);
        key(FIRE);
        // Trying to start with that weapon makes the panel flash.
        waitUntil(() -> (Byte) field(c, "flashTimer") > 0);
        waitUntil(() -> (Byte) field(c, "flashTimer") == 0);
        key(SOFT_LEFT);
        waitUntil(() -> (Byte) field(c, "flashTimer") > 0);
        // Starting is refused, so the phase stays at 6.
        assertEquals(6, c.phase);
        savePng("target/equipment.png");
        // The automatic equipment gives every unit items it can use
        key(SOFT_RIGHT);
        waitUntil(() -> unit.weapon != heavy);
        key(SOFT_LEFT);
        waitPhase(7);
    }

    @Test
    public void progressIsSavedAndLoaded() throws Exception {
        regularStageBriefing();
        key(SOFT_LEFT);
        waitPanel(16);
        key(SOFT_LEFT, SOFT_LEFT);
        waitPhase(7);
        // Cloned, because equipped is changed in place.
        byte[] team = GameCanvas.equipped.clone();
        Unit unit = GameEngine.sprites[team[0]];
        byte weapon = unit.weapon;
        byte armor = unit.armor;
        restartAndContinue();
        assertEquals(0, GameCanvas.currentStage);
        assertArrayEquals(team, GameCanvas.equipped);
        unit = GameEngine.sprites[team[0]];
        assertEquals(weapon, unit.weapon);
        assertEquals(armor, unit.armor);
    }
}
