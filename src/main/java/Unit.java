/**
 * A battle unit drawn as a sprite, with a fixed-point position, stats, equipment slots and element
 * tables. reset derives defense from endurance and equipment shortfalls, and strikeTarget applies
 * damage, picks a hit animation from the attacker's direction and sets GameEngine.actionTicks to
 * the length of that animation. applyBattleResult and recover raise agility, endurance and
 * strength within their caps and recompute maxHealth from agility; initEffect must create the
 * effect sprite before a non-enemy unit is struck.
 */
public final class Unit extends Sprite {

    /**
     * Four parallel tables of 18 entries each; the shown code does not read them.
     */
    public static final byte[] weakElement = {-1, 1, 4, -1, 2, -1, -1, -1, 2, 1, 1, 4, 4, -1, -1, 2, 2, 2};
    public static final byte[] resistedElement = {-1, 2, 0, -1, 1, -1, -1, -1, 1, 2, 2, 0, 0, -1, -1, 1, 1, 1};
    public static final byte[] frameTableA = {0, 11, 12, 19, 13, 17, 16, 15, 18, 11, 11, 12, 12, 19, 19, 13, 13, 13};
    public static final byte[] frameTableB = {0, 17, 18, 19, 20, 21, 22, 23, 24, 17, 17, 18, 18, 19, 19, 20, 20, 20};
    public byte status;
    public boolean selected;
    public boolean converted;
    byte strength;
    byte endurance;
    byte agility;
    byte health;
    /**
     * A negative slot value means nothing is equipped; every use checks for zero or more before
     * indexing GameEngine.tileTypes.
     */
    byte accessory;
    byte maxHealth;
    byte prevStrength;
    byte prevEndurance;
    byte prevAgility;
    byte index;
    byte spriteOffset;
    /**
     * Created lazily by initEffect; strikeTarget starts it on non-enemy units without a null
     * check.
     */
    Sprite effect = null;
    public byte weapon;
    public byte armor;
    public boolean isEnemy;
    public byte facing;
    public int defense;
    public int levelL;
    public int levelM;
    public boolean turnDone;
    public boolean flagO;
    public boolean flagP;
    public int specialPoints;
    public int rewardPoints;
    public byte type;
    public boolean attacked;
    public byte aiMode;
    public int valueV;
    public int valueW;
    public int fixedX;
    public int fixedY;
    public byte targetIndex = -1;
    byte bonusTurns;
    byte agilityBonus;
    byte maxHealthBonus;
    byte healthBonus;
    byte enduranceBonus;
    public short enduranceGrowth;
    public short agilityGrowth;
    public byte byteAh;
    public byte byteAi;
    public int gridX;
    public int gridY;

    public Unit(int x, int y) {
        super(x, y);
        // Pointing owner at this unit makes strikeTarget's owner.status read this unit's own
        // status.
        super.owner = this;
    }

    // Positions are stored as fixed point with 10 fractional bits.
    public final void draw(int x, int y) {
        super.posX = fixedX >> 10;
        super.posY = fixedY >> 10;
        // posX and posY are refreshed on every draw, so the sprite follows fixedX and fixedY.
        super.draw(x, y);
    }

    /**
     * Each equipped item adds how far its requiredAgility exceeds agility, or nothing if it
     * doesn't. For example, endurance 40, agility 30, an accessory needing 50 and a weapon needing
     * 20 give 110 - 40 + 20 + 0 = 90.
     */
    public final void reset() {
        int extra = -(agility & 0xff);
        if (accessory >= 0) {
            extra += GameEngine.tileTypes[accessory].requiredAgility & 0xff;
        }
        if (extra < 0) {
            extra = 0;
        }
        defense = 110 - (endurance & 0xff) + extra;
        if (weapon >= 0) {
            int gain;
            if ((gain = (GameEngine.tileTypes[weapon].requiredAgility & 0xff) - (agility & 0xff)) < 0) {
                gain = 0;
            }
            defense += gain;
        }
        if (armor >= 0) {
            int gain;
            if ((gain = (GameEngine.tileTypes[armor].requiredAgility & 0xff) - (agility & 0xff)) < 0) {
                gain = 0;
            }
            defense += gain;
        }
    }

    // Grid cells are 22 pixels wide.
    public final void computeGridPosition() {
        // For example, fixedX 50176 is 49 pixels, which is grid cell 2.
        gridX = (fixedX >> 10) / 22;
        gridY = (fixedY >> 10) / 22;
    }

    public final void strikeTarget(int damage, int targetX, int targetY) {
        int dx = targetX - fixedX;
        int dy = targetY - fixedY;
        int absDx = dx;
        int absDy = dy;
        if (dx < 0) {
            absDx = -dx;
        }
        if (dy < 0) {
            absDy = -dy;
        }
        // The animation is 34, or 37 for a surviving hit larger than a quarter of maxHealth. The
        // quadrant adds 0 to 2, with the upper quadrants adding 1 when horizontal distance
        // dominates. For example, base 34 with the target down-right and vertical distance
        // dominating gives 36. When dx and dy are both zero, the first branch is taken.
        if (owner.status != 7) {
            int animation = 34;
            if (damage > maxHealth >> 2 && health - damage > 0) {
                animation = 37;
            }
            if (dx >= 0 && dy <= 0) {
                anchor = 3;
                if (absDx > absDy) {
                    animation += 1;
                }
            } else if (dx >= 0 && dy >= 0) {
                anchor = 3;
                if (absDx < absDy) {
                    animation++;
                }
                animation += 1;
            } else if (dx <= 0 && dy >= 0) {
                anchor = 2;
                if (absDx < absDy) {
                    animation++;
                }
                animation += 1;
            } else if (dx <= 0 && dy <= 0) {
                anchor = 2;
                if (absDx > absDy) {
                    animation += 1;
                }
            }
            start(animation);
        } else {
            int animation = 35;
            if (anchor == 0) {
                animation = 34;
            }
            if (anchor == 4) {
                animation = 36;
            }
            start(animation);
        }
        attacked = true;
        // In god mode only the enemies take damage.
        if (!GameCanvas.godMode || isEnemy) {
            // A lethal hit sets health to -1 rather than a larger negative value.
            if (health - damage <= 0) {
                health = -1;
            } else {
                health -= damage;
            }
        }
        if (!isEnemy && health <= maxHealth >> 1) {
            effect.start(1);
        }
        if (health <= 0 && frameCount != 1) {
            // A dead unit jumps to the last frame of its sequence unless it has a single frame.
            frameIndex = super.frameOffset(sequence) - 1;
        }
        GameEngine.actionTicks = super.frameSize(sequence) + 1;
        if (!isEnemy && GameCanvas.vibrationOn) {
            Main.vibrate(300);
        }
    }

    final void initEffect() {
        if (effect == null) {
            effect = new Sprite(27 + spriteOffset);
        }
        effect.start(0);
        // Start on a random frame so that several units' effects don't animate in step.
        effect.frameIndex = GameEngine.random(0, 3);
    }

    final void applyBattleResult() {
        prevAgility = agility;
        int excess = 0;
        int leftCount = 0;
        TileType item;
        // Each item whose requirement exceeds agility adds its shortfall to excess and adds one to
        // count.
        if (weapon >= 0 && ((item = GameEngine.tileTypes[weapon]).requiredAgility & 0xff) > agility) {
            excess = (item.requiredAgility & 0xff) - agility;
            leftCount = 1;
        }
        int count;
        if (armor >= 0 && ((item = GameEngine.tileTypes[armor]).requiredAgility & 0xff) > agility) {
            excess += (item.requiredAgility & 0xff) - agility;
            count = leftCount + 1;
        } else {
            count = leftCount;
        }
        if (accessory >= 0 && ((item = GameEngine.tileTypes[accessory]).requiredAgility & 0xff) > agility) {
            excess += (item.requiredAgility & 0xff) - agility;
            count++;
        }
        int gain;
        // The gain is at least one per short item. For example, agility 40 with a weapon needing
        // 65 and armor needing 50 gives excess 35 and count 2, so the gain is 3; with
        // agilityGrowth 2 the increase is 7.
        if ((gain = excess / 10) < count) {
            gain = count;
        }
        int increase;
        if ((increase = (agilityGrowth << 1) + gain) == 0) {
            increase = 1;
        }
        if ((agility & 0xff) + increase > 100) {
            agility = 100;
        } else {
            agility += increase;
        }
        prevEndurance = endurance;
        // Below endurance 50 the gain is growth minus a quarter of it, and at 50 or more it is
        // half. For example, growth 6 gives 5 or 3.
        int enduranceGain = enduranceGrowth - (enduranceGrowth >> 2);
        if (endurance >= 50) {
            enduranceGain = enduranceGrowth >> 1;
        }
        if (enduranceGain == 0) {
            enduranceGain = 1;
        }
        if ((endurance & 0xff) + enduranceGain > 100) {
            endurance = 100;
        } else {
            endurance += enduranceGain;
        }
        prevStrength = strength;
        if (++strength > 50) {
            strength = 50;
        }
        // maxHealth is half of agility plus 10, reaching 60 at agility 100.
        maxHealth = (byte) (((agility & 0xff) >> 1) + 10);
    }

    /**
     * Like applyBattleResult, but each stat rises by exactly one, with the same caps of 100 and
     * 50.
     */
    public final void recover() {
        if ((agility & 0xff) + 1 > 100) {
            agility = 100;
        } else {
            agility += 1;
        }
        if ((endurance & 0xff) + 1 > 100) {
            endurance = 100;
        } else {
            endurance += 1;
        }
        if (++strength > 50) {
            strength = 50;
        }
        maxHealth = (byte) (((agility & 0xff) >> 1) + 10);
    }
}
