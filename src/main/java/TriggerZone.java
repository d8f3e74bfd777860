/**
 * Maps grid cells to actions: each zone is a rectangle of columns and rows that runs its
 * EffectTrigger action when trigger is given a cell inside it, once or every time. zones must be
 * filled before trigger or indexAt is called.
 */
public final class TriggerZone {

    public static TriggerZone[] zones;

    private short x, y;
    private byte width, height;
    private byte action;
    private boolean repeatable;
    public boolean active;

    public TriggerZone(short x, short y, byte width, byte height, byte action, boolean repeatable, boolean active) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.action = action;
        this.repeatable = repeatable;
        this.active = active;
    }

    public static void trigger(int col, int row) {
        int i;
        if ((i = indexAt(col, row)) < 0) {
            return;
        }
        if (!zones[i].active) {
            return;
        }
        if (!zones[i].repeatable) {
            zones[i].active = false;
        }
        EffectTrigger.run(zones[i].action);
    }

    public static int indexAt(int col, int row) {
        int pos = zones.length;
        // Scans from the end, so the highest-index zone holding the cell wins; ranges are
        // half-open, x 4 with width 3 covering columns 4 to 6.
        while (--pos >= 0) {
            TriggerZone z = zones[pos];
            if (col >= z.x && col < z.x + z.width && row >= z.y && row < z.y + z.height) {
                return pos;
            }
        }
        return -1;
    }
}
