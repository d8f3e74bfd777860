public final class Unit extends Sprite {

    public static final byte[] deltaTableA = {-1, 1, 4, -1, 2, -1, -1, -1, 2, 1, 1, 4, 4, -1, -1, 2, 2, 2};
    public static final byte[] deltaTableB = {-1, 2, 0, -1, 1, -1, -1, -1, 1, 2, 2, 0, 0, -1, -1, 1, 1, 1};
    public static final byte[] frameTableA = {0, 11, 12, 19, 13, 17, 16, 15, 18, 11, 11, 12, 12, 19, 19, 13, 13, 13};
    public static final byte[] frameTableB = {0, 17, 18, 19, 20, 21, 22, 23, 24, 17, 17, 18, 18, 19, 19, 20, 20, 20};
    public byte status;
    public boolean selected;
    public boolean converted;
    byte strength;
    byte hunger;
    byte agility;
    byte health;
    byte accessory;
    byte maxHealth;
    byte prevTimer;
    byte prevHunger;
    byte prevFatigue;
    byte index;
    byte spriteOffset;
    Sprite effect = null;
    public byte weapon;
    public byte armor;
    public boolean isLocal;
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
    public int posX2;
    public int posY2;
    public byte targetIndex = -1;
    byte bonusTurns;
    byte agilityBonus;
    byte maxHealthBonus;
    byte healthBonus;
    byte enduranceBonus;
    public short attackPower;
    public short regenRate;
    public byte byteAh;
    public byte byteAi;
    public int gridX;
    public int gridY;

    public Unit(int x, int y) {
        super(x, y);
        super.handler = this;
    }

    // Positions are stored as fixed point with 10 fractional bits.
    public final void draw(int x, int y) {
        super.posX = posX2 >> 10;
        super.posY = posY2 >> 10;
        super.draw(x, y);
    }

    public final void reset() {
        int extra = -(agility & 0xff);
        if (accessory >= 0) {
            extra += GameEngine.tileTypes[accessory].requiredAgility & 0xff;
        }
        if (extra < 0) {
            extra = 0;
        }
        defense = 110 - (hunger & 0xff) + extra;
        if (weapon >= 0) {
            TileType factor1;
            int gain;
            if ((gain = ((factor1 = GameEngine.tileTypes[weapon]).requiredAgility & 0xff) - (agility & 0xff)) < 0) {
                gain = 0;
            }
            defense += gain;
        }
        if (armor >= 0) {
            TileType factor1;
            int gain;
            if ((gain = ((factor1 = GameEngine.tileTypes[armor]).requiredAgility & 0xff) - (agility & 0xff)) < 0) {
                gain = 0;
            }
            defense += gain;
        }
    }

    // Grid cells are 22 pixels wide.
    public final void computeGridPosition() {
        gridX = (posX2 >> 10) / 22;
        gridY = (posY2 >> 10) / 22;
    }

    public final void strikeTarget(int damage, int targetX, int targetY) {
        int dx = targetX - posX2;
        int dy = targetY - posY2;
        int absDx = dx;
        int absDy = dy;
        if (dx < 0) {
            absDx = -dx;
        }
        if (dy < 0) {
            absDy = -dy;
        }
        if (handler.status != 7) {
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
        // In debug mode only the local unit takes damage.
        if (!GameCanvas.debugMode || isLocal) {
            if (health - damage <= 0) {
                health = -1;
            } else {
                health -= damage;
            }
        }
        if (!isLocal && health <= maxHealth >> 1) {
            effect.start(1);
        }
        if (health <= 0 && frameCount != 1) {
            frameIndex = super.frameOffset(sequence) - 1;
        }
        GameEngine.actionTicks = super.frameSize(sequence) + 1;
        if (!isLocal && GameCanvas.musicOn) {
            Main.vibrate(300);
        }
    }

    final void initEffect() {
        if (effect == null) {
            effect = new Sprite(27 + spriteOffset);
        }
        effect.start(0);
        effect.frameIndex = GameEngine.random(0, 3);
    }

    final void applyBattleResult() {
        prevFatigue = agility;
        int excess = 0;
        int leftCount = 0;
        TileType factor1;
        if (weapon >= 0 && ((factor1 = GameEngine.tileTypes[weapon]).requiredAgility & 0xff) > agility) {
            excess = 0 + ((factor1.requiredAgility & 0xff) - agility);
            leftCount = 0 + 1;
        }
        int count;
        if (armor >= 0 && ((factor1 = GameEngine.tileTypes[armor]).requiredAgility & 0xff) > agility) {
            excess += (factor1.requiredAgility & 0xff) - agility;
            count = leftCount + 1;
        } else {
            count = leftCount;
        }
        if (accessory >= 0 && ((factor1 = GameEngine.tileTypes[accessory]).requiredAgility & 0xff) > agility) {
            excess += (factor1.requiredAgility & 0xff) - agility;
            count++;
        }
        int gain;
        if ((gain = excess / 10) < count) {
            gain = count;
        }
        int increase;
        if ((increase = (regenRate << 1) + gain) == 0) {
            increase = 1;
        }
        if ((agility & 0xff) + increase > 100) {
            agility = 100;
        } else {
            agility += increase;
        }
        prevHunger = hunger;
        int hungerGain = attackPower - (attackPower >> 2);
        if (hunger >= 50) {
            hungerGain = attackPower >> 1;
        }
        if (hungerGain == 0) {
            hungerGain = 1;
        }
        if ((hunger & 0xff) + hungerGain > 100) {
            hunger = 100;
        } else {
            hunger += hungerGain;
        }
        prevTimer = strength;
        if (++strength > 50) {
            strength = 50;
        }
        maxHealth = (byte) (((agility & 0xff) >> 1) + 10);
    }

    public final void recover() {
        if ((agility & 0xff) + 1 > 100) {
            agility = 100;
        } else {
            agility += 1;
        }
        if ((hunger & 0xff) + 1 > 100) {
            hunger = 100;
        } else {
            hunger += 1;
        }
        if (++strength > 50) {
            strength = 50;
        }
        maxHealth = (byte) (((agility & 0xff) >> 1) + 10);
    }
}
