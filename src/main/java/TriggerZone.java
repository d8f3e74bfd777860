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

    public static void trigger(int idx, int arg1) {
        int i;
        if ((i = indexAt(idx, arg1)) < 0) {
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

    public static int indexAt(int idx, int arg1) {
        int pos = zones.length;
        while (--pos >= 0) {
            TriggerZone z = zones[pos];
            if (idx >= z.x && idx < z.x + z.width && arg1 >= z.y && arg1 < z.y + z.height) {
                return pos;
            }
        }
        return -1;
    }
}
