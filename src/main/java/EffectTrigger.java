import java.io.DataInputStream;

// The actions of the trigger zones, loaded from /e: kind, a, b per action
public final class EffectTrigger {

    private static byte[] kinds;
    private static byte[] argA;
    private static byte[] argB;

    public static void init() {
        try {
            // The record is an unsigned count, then kind, a and b as signed bytes for each action.
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/e"));
            int count = in.readUnsignedByte();
            kinds = new byte[count];
            argA = new byte[count];
            argB = new byte[count];
            for (int i = 0; i < count; i++) {
                kinds[i] = in.readByte();
                argA[i] = in.readByte();
                argB[i] = in.readByte();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void run(int action) {
        byte a = argA[action];
        byte b = argB[action];
        switch (kinds[action]) {
            case 0: {
                // Bonus for the unit on the zone; a restart of the battle takes it back
                Unit unit = GameEngine.instance.activeUnit;
                unit.bonusTurns = 1;
                // a raises agility and endurance and b raises maximum and current health, each by
                // the same amount. The bonus fields keep these amounts.
                unit.agilityBonus = a;
                unit.enduranceBonus = a;
                unit.maxHealthBonus = b;
                unit.healthBonus = b;
                unit.agility += a;
                unit.endurance += a;
                unit.maxHealth += b;
                unit.health += b;
                break;
            }
            case 1:
                // A text, and the area between two map events that it speaks of
                GameEngine.instance.showDialog(GameCanvas.helpTexts[a]);
                // A negative b shows the text only; otherwise events b and b + 1 mark the corners.
                if (b >= 0) {
                    GameEngine.instance.showArea(b);
                }
                break;
            case 2:
                // Kind 2 sets battle flag a on for a non-zero b and off for zero.
                GameEngine.setFlag(a, b);
                break;
        }
    }
}
