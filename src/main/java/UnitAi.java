/*
 * Decides each computer-controlled unit's turn on a tile grid: active scripts get the first
 * chance, and if none takes over, the unit's type and aiMode pick a plan. The plans share one
 * scoring pass, scoreTargets, which rates every eligible unit with both of this unit's item slots
 * and leaves the winner in bestScore, attackScore, targetIndex and targetFriendly.
 * scoreEnemyBlockers separately rates wounded units in enemyUnits into bestMoveScore and
 * bestMoveIndex. Movement helpers turn these fields into a tile for setMoveTarget and commitMove,
 * and executeAction later turns them into an attack, a heal or finishTurn.
 */
import java.io.DataInputStream;

/**
 * Holds per-turn working state in instance fields. chooseAction resets the scores it relies on
 * before scoring, so the fields from one unit's turn do not carry into the next decision.
 */
public final class UnitAi {
    private GameEngine battleView;
    private TileMap grid;
    private int mapWidth;
    private int mapHeight;
    /**
     * Target lists addressed by targetIndex. Indexes below friendlyUnits.length, or below 4 in
     * some lookups, read friendlyUnits; higher indexes read enemyUnits after that offset is
     * subtracted.
     */
    private Unit[] friendlyUnits;
    private Unit[] enemyUnits;
    private Unit[] allUnits;
    private Unit unit;
    /**
     * Index in allUnits of the first living unit with selected set, found by selectActiveUnit. It
     * keeps its old value when no unit qualifies, and scoreTargets gives that unit a 25 point
     * bonus.
     */
    private byte selectedIndex;
    /**
     * Pixel position and tile of the unit being evaluated. tryReposition and moveTowardTarget
     * overwrite these while testing other tiles.
     */
    private int posX;
    private int posY;
    private int tileX;
    private int tileY;
    /**
     * Best target over the combined friendly-then-enemy index. targetFriendly is true when the
     * weapon slot won and false when the armor slot won.
     */
    private byte targetIndex = 0;
    /**
     * Highest slot total found by scoreTargets. It is compared against bestMoveScore to choose
     * between attacking and approaching.
     */
    private int bestScore = 0;
    private boolean targetFriendly;
    /**
     * Hit value behind bestScore, taken from ownScore or enemyScore of the winning slot.
     * Thresholds of 20, 40 and 60 on it gate attacks.
     */
    private int attackScore = 0;
    /**
     * Per-candidate hit values: enemyScore belongs to the armor slot and ownScore to the weapon
     * slot. Both are reset for each candidate.
     */
    private int enemyScore;
    private int ownScore;
    /**
     * Spot in the << 10 position form chosen by the area search in scoreTargets. It stays 0 when
     * no spot is found.
     */
    static int targetX;
    static int targetY;
    /**
     * Guard for targetX and targetY. chooseAction sets it to -32767 so that the first area spot
     * found is stored.
     */
    private int bestSpotScore;
    /**
     * True when a script move took the turn; executeAction then only finishes the turn.
     */
    private boolean busy;
    /**
     * Best heal-or-approach rating from scoreEnemyBlockers, together with the enemyUnits index it
     * belongs to.
     */
    private int bestMoveScore = 0;
    private byte bestMoveIndex = 0;
    /**
     * Loaded script programs and the read position of each. Positions are stored as bytes and read
     * with & 255, so they range from 0 to 255. scriptIds lists the scripts active in the current
     * battle.
     */
    private static short scriptCount;
    private static byte[][] scripts;
    private static byte[] scriptPos;
    private static short[] scriptIds;

    /**
     * mapWidth and mapHeight are counted in tiles. They define the row-major index, row * mapWidth
     * + col, used for the occupancy and reachable arrays.
     */
    public UnitAi(GameEngine battleView, TileMap grid, int mapWidth, int mapHeight) {
        this.battleView = battleView;
        this.grid = grid;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /**
     * Both this list and the one from setEnemyUnits must be set before chooseAction, since every
     * scoring pass indexes both arrays.
     */
    public final void setFriendlyUnits(Unit[] units) {
        this.friendlyUnits = units;
    }

    public final void setEnemyUnits(Unit[] units) {
        this.enemyUnits = units;
    }

    /**
     * Entry point for one unit's turn; units is the list that selectActiveUnit searches. Scripts
     * get the first chance. Only when tryScripts returns false are the scores reset and a plan
     * picked, first by unit type 6 and then by aiMode.
     */
    public final void chooseAction(Unit unit, Unit[] units) {
        this.unit = unit;
        this.allUnits = units;
        // positions are stored as fixed point (<< 10); tiles are 22 pixels wide
        this.posX = unit.fixedX >> 10;
        this.posY = unit.fixedY >> 10;
        this.tileX = this.posX / 22;
        this.tileY = this.posY / 22;
        // A true result means a script move command ran this turn, so the normal AI is skipped.
        this.busy = this.tryScripts(unit);
        if (!this.busy) {
            this.bestScore = 0;
            this.bestMoveScore = 0;
            this.attackScore = 0;
            targetX = 0;
            targetY = 0;
            // Starts below any real spot score so that the first area spot found by scoreTargets
            // is recorded.
            this.bestSpotScore = -32767;
            // Type 6 units only consider candidates inside their facing cone. They attack when
            // attackScore exceeds 40 and never move in this branch.
            if (unit.type == 6) {
                this.scoreTargets(true, false);
                if (this.attackScore > 40) {
                    // The slot that won scoring supplies the item: weapon when targetFriendly is
                    // true, armor otherwise.
                    byte weapon = this.targetFriendly ? unit.weapon : unit.armor;
                    Unit target;
                    if (this.targetIndex < this.friendlyUnits.length) {
                        target = this.friendlyUnits[this.targetIndex];
                    } else {
                        target = this.enemyUnits[this.targetIndex - this.friendlyUnits.length];
                    }
                    this.battleView.beginAction(target, weapon);
                    return;
                }
                this.finishTurn();
                return;
            }
            // Modes 0, 2 and 3 weigh attacking against approaching a wounded ally. Mode 1 needs a
            // stronger hit, mode 4 looks at healing first, and mode 5 never calls a movement
            // helper.
            switch (unit.aiMode) {
                case 0:
                case 2:
                case 3:
                    this.selectActiveUnit();
                    // tryReposition returns true once it has already moved the unit or acted,
                    // which ends the decision here.
                    if (!this.tryReposition()) {
                        // The scores are cleared because an accepted trial in tryReposition leaves
                        // the values it measured on another tile.
                        this.bestScore = 0;
                        this.attackScore = 0;
                        this.bestMoveScore = 0;
                        this.scoreTargets(false, true);
                        this.scoreEnemyBlockers();
                        // Example: mode 2 with attackScore 30 and bestMoveScore 150 skips this
                        // branch. Mode 0 with the same values moves toward the target, since 30 is
                        // below 40.
                        if (this.bestMoveScore < 200 && (unit.aiMode == 2 && this.attackScore < 20 || unit.aiMode != 2 && this.attackScore < 40)) {
                            this.moveTowardTarget();
                            return;
                        }
                        if (this.bestScore > this.bestMoveScore) {
                            byte weapon;
                            // Items 21 to 27 need the target on a neighbouring tile, so
                            // attackFromRange closes in first when the target is not there yet.
                            if ((weapon = this.targetFriendly ? unit.weapon : unit.armor) >= 21 && weapon < 28) {
                                this.attackFromRange(weapon);
                                return;
                            }
                            Unit target;
                            if (this.targetIndex < this.friendlyUnits.length) {
                                target = this.friendlyUnits[this.targetIndex];
                            } else {
                                target = this.enemyUnits[this.targetIndex - this.friendlyUnits.length];
                            }
                            this.battleView.beginAction(target, weapon);
                            return;
                        }
                        // On an exact tie between the two scores, neither plan wins and the turn
                        // ends.
                        if (this.bestMoveScore > this.bestScore) {
                            this.approachTarget();
                            return;
                        }
                        this.finishTurn();
                        return;
                    }
                    break;
                case 1:
                    this.selectActiveUnit();
                    this.scoreTargets(false, true);
                    byte weapon = this.targetFriendly ? unit.weapon : unit.armor;
                    // Mode 1 attacks only when attackScore is 60 or more. In this mode
                    // scoreTargets also lifts attackScore to the best single hit it saw, even from
                    // a candidate that did not win.
                    if (this.attackScore >= 60) {
                        if (weapon >= 21 && weapon < 28) {
                            this.attackFromRange(weapon);
                            return;
                        }

                        // Other items first try a repositioning step. Only when that step declines
                        // does the unit attack from its current tile.
                        if (!this.tryReposition()) {
                            if (this.targetIndex >= this.friendlyUnits.length) {
                                this.battleView.beginAction(this.enemyUnits[this.targetIndex - this.friendlyUnits.length], weapon);
                            } else {
                                this.battleView.beginAction(this.friendlyUnits[this.targetIndex], weapon);
                            }
                            return;
                        }
                        break;
                    }

                    this.moveTowardTarget();
                    return;
                case 4:
                    this.selectActiveUnit();
                    this.scoreEnemyBlockers();
                    // Approach a wounded ally first when its rating is 100 or more and it is not
                    // this unit. scoreEnemyBlockers only gives 100 or more when a tile beside that
                    // ally is reachable.
                    if (this.bestMoveScore >= 100 && this.bestMoveIndex >= 0 && !unit.equals(this.enemyUnits[this.bestMoveIndex])) {
                        this.approachTarget();
                        return;
                    }

                    if (!this.tryReposition()) {
                        this.bestScore = 0;
                        this.attackScore = 0;
                        this.scoreTargets(false, true);
                        // Reaching here with bestMoveScore of 100 or more means the best patient
                        // is this unit itself. approachTarget then calls executeAction, which
                        // heals it.
                        if (this.bestMoveScore >= 100) {
                            this.approachTarget();
                            return;
                        }

                        if (this.attackScore < 40) {
                            this.moveTowardTarget();
                            return;
                        }

                        // This attack always uses the weapon slot, whichever slot won scoring.
                        if (this.bestScore > this.bestMoveScore) {
                            if (this.targetIndex >= this.friendlyUnits.length) {
                                this.battleView.beginAction(this.enemyUnits[this.targetIndex - this.friendlyUnits.length], unit.weapon);
                            } else {
                                this.battleView.beginAction(this.friendlyUnits[this.targetIndex], unit.weapon);
                            }

                            return;
                        }

                        this.finishTurn();
                        return;
                    }
                    break;
                case 5:
                    // On stage 16, mode-5 units strike the first friendly unit with their weapon
                    // without any scoring. executeAction repeats the same rule.
                    if (GameCanvas.currentStage == 16) {
                        this.battleView.beginAction(this.friendlyUnits[0], unit.weapon);
                        return;
                    }

                    this.selectActiveUnit();
                    this.scoreTargets(false, false);
                    // Mode 5 acts only when the total is 100 or more and the hit value is 40 or
                    // more.
                    if (this.bestScore >= 100 && this.attackScore >= 40) {
                        byte chosen;
                        if ((chosen = this.targetFriendly ? unit.weapon : unit.armor) >= 21 && chosen < 28) {
                            break;
                        }
                        if (this.targetIndex >= this.friendlyUnits.length) {
                            this.battleView.beginAction(this.enemyUnits[this.targetIndex - this.friendlyUnits.length], chosen);
                            return;
                        }

                        this.battleView.beginAction(this.friendlyUnits[this.targetIndex], chosen);
                        return;
                    }

                    this.finishTurn();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Scans in array order and stops at the first match, so when several units are selected the
     * lowest index wins.
     */
    private void selectActiveUnit() {
        for (int index = 0; index < this.allUnits.length; ++index) {
            Unit current;
            if ((current = this.allUnits[index]).selected && current.health > 0) {
                this.selectedIndex = (byte) index;
                return;
            }
        }

    }

    /**
     * Rates every living candidate with both of this unit's slots and keeps the best in the shared
     * target fields. Eligible candidates are friendly units that are not converted and enemy units
     * that are converted. facingOnly limits candidates to the facing cone, and ignoreAdjacency
     * lets items 21 to 27 count targets that are not beside the unit. The best is replaced only by
     * a strictly higher score, so callers reset bestScore before calling.
     */
    private void scoreTargets(boolean facingOnly, boolean ignoreAdjacency) {
        int friendlyCount = this.friendlyUnits.length;

        for (int index = 0; index < this.friendlyUnits.length + this.enemyUnits.length; ++index) {
            Unit candidate;
            // Combined index: 0 to friendlyCount-1 reads friendlyUnits and requires converted to
            // be false. Higher indexes read enemyUnits and require converted to be true.
            if ((index < friendlyCount ? !(candidate = this.friendlyUnits[index]).converted : (candidate = this.enemyUnits[index - friendlyCount]).converted)
                    && candidate != null && candidate.health > 0) {
                if (facingOnly) {
                    int otherX = candidate.fixedX >> 10;
                    int otherY = candidate.fixedY >> 10;
                    int otherTileX = otherX / 22;
                    int otherTileY = otherY / 22;
                    // dx and dy are the own tile minus the candidate tile, so a positive dy means
                    // the candidate is in a lower-numbered row.
                    int dx = this.tileX - otherTileX;
                    int dy = this.tileY - otherTileY;
                    // only keep candidates inside the cone the unit is facing
                    switch (this.unit.facing) {
                        // Facing 0 keeps candidates with dy >= 0 and |dx| <= dy. Example: a unit
                        // at tile (5,5) and a candidate at (3,2) give dx 2 and dy 3, so the
                        // candidate stays. Facings 2, 4 and 6 apply the same rule toward higher
                        // columns, higher rows and lower columns. Other facings keep every
                        // candidate.
                        case 0:
                            if (dy >= 0) {
                                if (dx < 0) {
                                    dx = -dx;
                                }
                                if (dx > dy) {
                                    continue;
                                }
                                break;
                            }
                            continue;
                        case 2:
                            if (dx <= 0) {
                                if (dy < 0) {
                                    dy = -dy;
                                }
                                if (dy <= -dx) {
                                    break;
                                }
                            }
                            continue;
                        case 4:
                            if (dy <= 0) {
                                if (dx < 0) {
                                    dx = -dx;
                                }
                                if (dx > -dy) {
                                    continue;
                                }
                                break;
                            }
                            continue;
                        case 6:
                            if (dx >= 0) {
                                if (dy < 0) {
                                    dy = -dy;
                                }
                                if (dy > dx) {
                                    continue;
                                }
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                }

                int rightBonus = 0;
                int leftBonus = 0;
                this.enemyScore = 0;
                this.ownScore = 0;
                int candidateX = candidate.fixedX >> 10;
                int candidateY = candidate.fixedY >> 10;
                int candidateTileX = candidateX / 22;
                int candidateTileY = candidateY / 22;
                // The unit found by selectActiveUnit gets a 25 point head start in both slot
                // totals.
                if (candidate.equals(this.allUnits[this.selectedIndex])) {
                    rightBonus = 25;
                    leftBonus = 25;
                }

                // highest damage the candidate can deal back to this unit
                int threat = 0;
                // Slot 0 is the candidate's weapon and slot 1 its armor; the larger damage of the
                // two becomes threat.
                for (int slot = 0; slot < 2; ++slot) {
                    int damage = 0;
                    byte weapon;
                    // For items 21 to 27, reach is computed from the candidate's position. Its
                    // damage counts only when it can reach one of the four tiles beside this unit.
                    // This call replaces the shared reachable grid.
                    if ((weapon = slot == 0 ? candidate.weapon : candidate.armor) >= 21 && weapon < 28) {
                        this.grid.computeReachable(candidateX, candidateY, false);
                        int ownTile;
                        // The bounds tests stop neighbour lookups at the map edges. The row above
                        // needs ownTile - mapWidth >= 0, the row below must stay under mapWidth *
                        // mapHeight, and the columns need tileX > 0 or tileX + 1 < mapWidth.
                        if ((ownTile = this.tileY * this.mapWidth + this.tileX) - this.mapWidth >= 0 && this.grid.reachable[ownTile - this.mapWidth]
                                || ownTile + this.mapWidth < this.mapWidth * this.mapHeight && this.grid.reachable[ownTile + this.mapWidth]
                                || this.tileX > 0 && this.grid.reachable[ownTile - 1] || this.tileX + 1 < this.mapWidth && this.grid.reachable[ownTile + 1]) {
                            damage = this.battleView.computeDamage(candidate, this.unit, weapon, false);
                        }
                    } else {
                        damage = this.battleView.computeDamage(candidate, this.unit, weapon, false);
                    }

                    if (damage > threat) {
                        threat = damage;
                    }
                }

                // Each slot total starts as bonus plus threat, so a dangerous candidate ranks
                // higher whichever slot would attack it. The cast to short keeps the totals in 16
                // bits for the packing below.
                short rightTotal = (short) (rightBonus + threat);
                short leftTotal = (short) (leftBonus + threat);

                for (int slot = 0; slot < 2; ++slot) {
                    int score = 0;
                    int usable = 1;
                    boolean obstructed = false;
                    byte weapon;
                    // A slot holding -1 is empty. Its total is set to 0 further down, which drops
                    // even the bonus and the threat.
                    if ((weapon = slot == 0 ? this.unit.weapon : this.unit.armor) > -1) {
                        // Item 28 scores twice the damage that computeDamageAt reports at the
                        // candidate's position, unless the candidate's status is 4.
                        if (weapon == 28 && candidate.status != 4) {
                            int splash = this.battleView.computeDamageAt(this.unit, candidateX, candidateY, weapon);
                            score = 0 + (splash << 1);
                            if (slot == 0) {
                                this.ownScore = splash;
                            } else {
                                this.enemyScore = splash;
                            }
                        }

                        if (weapon >= 0 && weapon < 21) {
                            // Region ids of both positions, used later by isObstructed.
                            int ownRegion = this.grid.regionAt(this.posX, this.posY);
                            int targetRegion = this.grid.regionAt(candidateX, candidateY);
                            int hit;
                            // Items 0 to 20 use direct damage, with two exceptions that take the
                            // area search below instead. Item 18 always does. Items 19 and 20 do
                            // when this unit is an enemy, or when it is selected and has
                            // specialPoints left.
                            if (weapon != 18 && (weapon < 19 || weapon > 20 || !this.unit.isEnemy && (!this.unit.selected || this.unit.specialPoints <= 0))) {
                                // A damage result of zero marks the slot unusable, so its score is
                                // not added.
                                if ((hit = this.battleView.computeDamageAt(this.unit, candidateX, candidateY, weapon)) == 0) {
                                    usable = 0;
                                }
                            } else {
                                // search the area around the candidate for the spot covering most units
                                int bestCol = -1;
                                int bestRow = -1;
                                int bestCount = 0;
                                int bestWeight = 0;

                                // Tries each tile within two of the candidate as a centre and
                                // weighs the 5 by 5 window around it. Occupants 0 to 3 count 3 on
                                // the centre, 2 on the inner ring and 1 on the outer ring. Any
                                // occupant 4 to 29, or this unit's own tile, inside the window
                                // rules that centre out. Example: one such unit on the centre and
                                // another two tiles away weigh 3 + 1 = 4, with a count of 2.
                                for (int row = candidateTileY - 2; row <= candidateTileY + 2; ++row) {
                                    for (int col = candidateTileX - 2; col <= candidateTileX + 2; ++col) {
                                        int safe = 1;
                                        int count = 0;
                                        int weight = 0;

                                        for (int y = row - 2; y <= row + 2; ++y) {
                                            for (int x = col - 2; x <= col + 2; ++x) {
                                                if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
                                                    byte occupant;
                                                    if ((occupant = this.battleView.occupancy[y * this.mapWidth + x]) >= 0 && occupant < 4) {
                                                        ++count;
                                                        if (x == col && y == row) {
                                                            weight += 3;
                                                        } else if (x >= col - 1 && x <= col + 1 && y >= row - 1 && y <= row + 1) {
                                                            weight += 2;
                                                        } else {
                                                            ++weight;
                                                        }
                                                    } else if (occupant >= 4 && occupant < 30) {
                                                        safe = 0;
                                                    }

                                                    if (x == this.tileX && y == this.tileY) {
                                                        safe = 0;
                                                    }
                                                }
                                            }
                                        }

                                        if (safe == 0) {
                                            count = 0;
                                            weight = 0;
                                        }

                                        // The test is strictly greater, so among equal weights the
                                        // first centre scanned, top row first and then left to
                                        // right, is kept.
                                        if (weight > bestWeight) {
                                            bestCount = count;
                                            bestWeight = weight;
                                            bestCol = col;
                                            bestRow = row;
                                        }
                                    }
                                }

                                // Every unit the best spot covers adds 100, and the slot's hit
                                // value is then set to 40.
                                score += bestCount * 100;
                                int spotX = bestCol * 22;
                                int spotY = bestRow * 22;
                                hit = 40;
                                // A spot is stored only when some centre had positive weight.
                                // Otherwise bestCol stays -1 and spotX is -22, so nothing is
                                // stored.
                                if (40 >= this.bestSpotScore && spotX >= 0 && spotY >= 0) {
                                    this.bestSpotScore = 40;
                                    targetX = spotX << 10;
                                    targetY = spotY << 10;
                                }
                            }

                            // Items 0 to 17 with a hit must have a clear line to the target. The
                            // unit turns toward the candidate, except type 6, which keeps its
                            // facing. A line is then traced from the edge of its tile to the
                            // centre of the candidate's tile.
                            if (weapon >= 0 && weapon < 18 && hit > 0) {
                                int deltaX = candidate.fixedX - this.unit.fixedX;
                                int deltaY = candidate.fixedY - this.unit.fixedY;
                                if (this.unit.type != 6) {
                                    GameEngine.setFacingDirection(this.unit, deltaX, deltaY);
                                }

                                // The engine's tile fields are set to this unit's tile before the
                                // trace.
                                this.battleView.tileX = (short) (this.posX / 22);
                                this.battleView.tileY = (short) (this.posY / 22);
                                int fromX = this.posX;
                                // The start point depends on facing. Facing 0 starts at the top
                                // middle of the tile, 2 at the right middle, 4 at the bottom
                                // middle and 6 at the left middle. Facings 1 and 3 start at the
                                // right edge, and 3 and 5 at the bottom edge.
                                switch (this.unit.facing) {
                                    case 0:
                                    case 4:
                                        fromX += 11;
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        fromX += 22;
                                        break;
                                    default:
                                        break;
                                }

                                int fromY = this.posY;
                                switch (this.unit.facing) {
                                    case 2:
                                    case 6:
                                        fromY += 11;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        fromY += 22;
                                        break;
                                    default:
                                        break;
                                }

                                this.battleView.traceLine(fromX, fromY, candidateX + 11, candidateY + 11);
                                // When isObstructed reports the two regions as blocked, mode 1
                                // loses half the hit, mode 2 loses none and other modes lose a
                                // quarter. Example: a hit of 25 becomes 13 or 19. The whole slot
                                // score is halved again further down.
                                if (obstructed = this.battleView.isObstructed(ownRegion, targetRegion)) {
                                    if (this.unit.aiMode == 1) {
                                        hit -= hit >> 1;
                                    } else if (this.unit.aiMode != 2) {
                                        hit -= hit >> 2;
                                    }
                                } else {
                                    // Otherwise the tile where the trace ends must hold a unit.
                                    // Occupant codes 0 to 3 map to friendlyUnits and 4 to 29 to
                                    // enemyUnits[code - 4]. An enemy there that is not converted,
                                    // an empty tile, or an end outside the tested bounds sets the
                                    // hit to zero.
                                    byte blocker = -1;
                                    if (this.battleView.traceTileX >= 0 && this.battleView.traceTileX < this.mapWidth - 1
                                            && this.battleView.traceTileY >= 0 && this.battleView.traceTileY < this.mapHeight - 1) {
                                        blocker = this.battleView.occupancy[this.battleView.traceTileY * this.mapWidth + this.battleView.traceTileX];
                                    }

                                    if (blocker >= 0 && blocker < 30) {
                                        Unit blocking;
                                        if (blocker < 4) {
                                            blocking = this.friendlyUnits[blocker];
                                        } else {
                                            blocking = this.enemyUnits[blocker - 4];
                                        }

                                        if (blocking.isEnemy && (!blocking.isEnemy || !blocking.converted)) {
                                            hit = 0;
                                            usable = 0;
                                        }
                                    } else {
                                        hit = 0;
                                        usable = 0;
                                    }
                                }
                            }

                            // The slot score gains twice the hit, and the raw hit becomes the
                            // slot's attack value.
                            score += hit << 1;
                            if (slot == 0) {
                                this.ownScore = hit;
                            } else {
                                this.enemyScore = hit;
                            }
                        } else if (weapon >= 21 && weapon < 28) {
                            // Items 21 to 27 need a target one tile away along a row or column,
                            // unless ignoreAdjacency is set.
                            int adjacent = 0;
                            if (!ignoreAdjacency && (candidateTileX == this.tileX - 1 && candidateTileY == this.tileY
                                    || candidateTileX == this.tileX + 1 && candidateTileY == this.tileY
                                    || candidateTileY == this.tileY - 1 && candidateTileX == this.tileX
                                    || candidateTileY == this.tileY + 1 && candidateTileX == this.tileX)) {
                                adjacent = 1;
                            }

                            // The test reduces to: adjacency is not ignored and the candidate is
                            // not adjacent.
                            if (!ignoreAdjacency && (ignoreAdjacency || adjacent == 0)) {
                                usable = 0;
                            } else {
                                // A tile beside the target must also be reachable from here, with
                                // map edges counting as blocked. A usable slot earns 200 and an
                                // attack value of 100.
                                this.grid.computeReachable(this.posX, this.posY, false);
                                int targetTile = candidateTileY * this.mapWidth + candidateTileX;
                                if ((candidateTileY == 0 || !this.grid.reachable[targetTile - this.mapWidth]) && (candidateTileY + 1 == this.mapHeight || !this.grid.reachable[targetTile + this.mapWidth])
                                        && (candidateTileX == 0 || !this.grid.reachable[targetTile - 1]) && (candidateTileX + 1 == this.mapWidth || !this.grid.reachable[targetTile + 1])) {
                                    usable = 0;
                                } else {
                                    score += 200;
                                    if (slot == 0) {
                                        this.ownScore = 100;
                                    } else {
                                        this.enemyScore = 100;
                                    }
                                }
                            }
                        }

                        // A hit that computeDamage says would finish the candidate adds 50. Items
                        // 19 and 20 never get this bonus.
                        if (usable != 0 && weapon != 19 && weapon != 20
                                && this.battleView.computeDamage(this.unit, candidate, weapon, false) >= candidate.health) {
                            score += 50;
                        }

                        // Candidates carrying item 28 or 29 in either slot are worth 50 more.
                        if (candidate.weapon == 28 || candidate.weapon == 29 || candidate.armor == 28 || candidate.armor == 29) {
                            score += 50;
                        }
                    } else if (slot == 0) {
                        leftTotal = 0;
                    } else {
                        rightTotal = 0;
                    }

                    // An obstructed line halves the whole slot score, on top of the reduction of
                    // the hit itself.
                    if (obstructed) {
                        score >>= 1;
                    }

                    // Unusable slots add nothing and clear their attack value, so they cannot lift
                    // attackScore.
                    if (slot == 0) {
                        if (usable != 0) {
                            leftTotal += score;
                        } else {
                            this.ownScore = 0;
                        }
                    } else if (usable != 0) {
                        rightTotal += score;
                    } else {
                        this.enemyScore = 0;
                    }
                }

                int packed;
                // Both totals are packed into one int and split again: right is the upper 16 bits
                // and left the lower 16. Example: right 70 and left 130 pack to 70 * 65536 + 130,
                // so the weapon slot wins. Ties also go to the weapon slot.
                int right = (packed = rightTotal << 16 | leftTotal) >>> 16;
                int left;
                if ((left = packed & 0xffff) >= right) {
                    // A candidate replaces the current best only with a strictly higher score, so
                    // earlier indexes win ties across candidates.
                    if (left > this.bestScore) {
                        this.bestScore = left;
                        this.attackScore = this.ownScore;
                        this.targetIndex = (byte) index;
                        this.targetFriendly = true;
                    }
                } else if (right > this.bestScore) {
                    this.bestScore = right;
                    this.attackScore = this.enemyScore;
                    this.targetIndex = (byte) index;
                    this.targetFriendly = false;
                }

                // In mode 1, attackScore is lifted to this candidate's weapon hit if that is
                // larger, otherwise to its armor hit if that is larger. This happens even when the
                // candidate did not become the target.
                if (this.unit.aiMode == 1) {
                    if (this.ownScore > this.attackScore) {
                        this.attackScore = this.ownScore;
                    } else if (this.enemyScore > this.attackScore) {
                        this.attackScore = this.enemyScore;
                    }
                }
            }
        }

        // Mode 3 raises the final best by half; for example, 120 becomes 180.
        if (this.unit.aiMode == 3) {
            this.bestScore += this.bestScore >> 1;
        }

    }

    /**
     * Runs only when the armor slot holds an item from 40 to 44, and rates each wounded, living
     * unit in enemyUnits as one to move to. The rating adds 100 if a tile beside it is reachable,
     * its missing health, the larger power of its items 0 to 27, 100 for carrying item 28 or 29,
     * and 100 if a living friendly unit could finish it. Example: reachable, 30 health missing and
     * power 20 give 150.
     */
    private void scoreEnemyBlockers() {
        if (this.unit.armor >= 40 && this.unit.armor <= 44) {
            // Reachability is computed once, with the flag set to true, and shared by all the
            // candidates below.
            this.grid.computeReachable(this.posX, this.posY, true);

            for (int index = 0; index < this.enemyUnits.length; ++index) {
                Unit wounded = this.enemyUnits[index];
                int woundedX = wounded.fixedX >> 10;
                int woundedY = wounded.fixedY >> 10;
                int woundedTileX = woundedX / 22;
                int woundedTileY = woundedY / 22;
                if (wounded.health > 0 && wounded.health < wounded.maxHealth) {
                    int score = 0;
                    int reachable = 0;
                    if (woundedTileY > 0 && this.grid.reachable[(woundedTileY - 1) * this.mapWidth + woundedTileX] || woundedTileY + 1 < this.mapHeight && this.grid.reachable[(woundedTileY + 1) * this.mapWidth + woundedTileX]
                            || woundedTileX > 0 && this.grid.reachable[woundedTileY * this.mapWidth + woundedTileX - 1] || woundedTileX + 1 < this.mapWidth && this.grid.reachable[woundedTileY * this.mapWidth + woundedTileX + 1]) {
                        reachable = 1;
                        score += 100;
                    }

                    // The health fields are masked to 0 to 255, so they are read as unsigned
                    // bytes.
                    score += (wounded.maxHealth & 255) - (wounded.health & 255);
                    int power = 0;
                    if (wounded.weapon >= 0 && wounded.weapon < 28 && (GameEngine.tileTypes[wounded.weapon].power & 255) > 0) {
                        // tileTypes is indexed by the item code, and its power is also masked to 0
                        // to 255.
                        power = GameEngine.tileTypes[wounded.weapon].power & 255;
                    }

                    if (wounded.armor >= 0 && wounded.armor < 28 && (GameEngine.tileTypes[wounded.armor].power & 255) > power) {
                        power = GameEngine.tileTypes[wounded.armor].power & 255;
                    }

                    score += power;
                    if (wounded.weapon == 28 || wounded.weapon == 29 || wounded.armor == 28 || wounded.armor == 29) {
                        score += 100;
                    }

                    // Only the first friendly unit able to finish the wounded one counts; the
                    // break keeps this bonus at 100.
                    for (int other = 0; other < this.friendlyUnits.length; ++other) {
                        Unit attacker;
                        if ((attacker = this.friendlyUnits[other]).health > 0) {
                            int leftDamage = this.battleView.computeDamage(attacker, wounded, attacker.weapon, false);
                            int rightDamage = this.battleView.computeDamage(attacker, wounded, attacker.armor, false);
                            if (leftDamage >= wounded.health || rightDamage >= wounded.health) {
                                score += 100;
                                break;
                            }
                        }
                    }

                    // Capping at 99 means any rating of 100 or more implies a reachable neighbour,
                    // which the 100 thresholds in chooseAction and executeAction rely on.
                    if (reachable == 0 && score >= 100) {
                        score = 99;
                    }

                    // The test is strictly greater, so the lowest index wins ties. The caller must
                    // reset bestMoveScore first.
                    if (score > this.bestMoveScore) {
                        this.bestMoveScore = score;
                        this.bestMoveIndex = (byte) index;
                    }
                }
            }

        }
    }

    /**
     * Moves the unit part of the way toward a chosen unit. That unit is the attack target when
     * bestScore wins or both scores are 0, otherwise the rated ally at bestMoveIndex. It follows a
     * path when findPath succeeds and otherwise picks the nearby reachable tile closest to the
     * target. For weapon-slot attacks it then shortens the queued move to the first tile where an
     * attack scores well enough.
     */
    private void moveTowardTarget() {
        TileMap.reachOnly = false;
        Unit target;
        if (this.bestScore > this.bestMoveScore || this.bestScore == 0 && this.bestMoveScore == 0) {
            if (this.targetIndex < this.friendlyUnits.length) {
                target = this.friendlyUnits[this.targetIndex];
            } else {
                target = this.enemyUnits[this.targetIndex - this.friendlyUnits.length];
            }
        } else {
            target = this.enemyUnits[this.bestMoveIndex];
        }

        int destX = target.fixedX >> 10;
        int destY = target.fixedY >> 10;
        int destTileX = destX / 22;
        int destTileY = destY / 22;
        int destTile = destTileY * this.mapWidth + destTileX;
        // free the target's tile while searching a path to it
        byte occupant = this.battleView.occupancy[destTile];
        this.battleView.occupancy[destTile] = -1;
        // reachOnly is false during the search and set back to true afterwards. The reachable grid
        // from this call limits how far along the path the unit goes.
        this.grid.computeReachable(this.posX, this.posY, false);
        boolean found = this.grid.findPath(this.posX, this.posY, destX, destY);
        this.battleView.occupancy[destTile] = occupant;
        TileMap.reachOnly = true;
        int startCol = this.tileX + 3;
        int startRow = this.tileY + 3;
        int stepX = 0;
        int stepY = 0;
        int bestDistance = Integer.MAX_VALUE;
        if (found) {
            int size = this.grid.pathNodes.size();
            // Walks the path nodes from the last element down to element 1, keeping the last one
            // reachable this turn and stopping at the first that is not. Each node packs the tile
            // column in its low byte and the row in the next byte.
            while (--size >= 1) {
                short node;
                int nodeX = (node = (Short) this.grid.pathNodes.elementAt(size)) & 0xff;
                int nodeY = node >> 8 & 0xff;
                if (!this.grid.reachable[nodeY * this.mapWidth + nodeX]) {
                    break;
                }
                stepX = nodeX;
                stepY = nodeY;
            }
        } else {
            // Without a path, searches columns tileX-4 to tileX+2 and rows tileY-4 to tileY+2. It
            // keeps the reachable tile with the smallest column-plus-row distance to the target,
            // and the first such tile, scanned from the high end, wins ties.
            int row = startRow;
            while (true) {
                row--;
                if (row < startRow - 7) {
                    break;
                }
                int col = startCol;
                while (true) {
                    col--;
                    if (col < startCol - 7) {
                        break;
                    }
                    if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
                        int tile = row * this.mapWidth + col;
                        if (this.grid.reachable[tile]) {
                            int distX;
                            if ((distX = col - destTileX) < 0) {
                                distX = -distX;
                            }
                            int distY;
                            if ((distY = row - destTileY) < 0) {
                                distY = -distY;
                            }
                            if (distX + distY < bestDistance) {
                                bestDistance = distX + distY;
                                stepX = col;
                                stepY = row;
                            }
                        }
                    }
                }
            }
        }

        this.battleView.setMoveTarget(stepX * 22, stepY * 22);
        // Only weapon-slot attacks trim the move. Armor-slot moves and approach moves commit the
        // full route.
        if (this.bestScore > this.bestMoveScore && this.targetFriendly) {
            int x = this.posX;
            int y = this.posY;
            int step = 24;
            byte weapon;
            // walk the queued moves and stop as soon as an attack becomes worthwhile
            do {
                if (--step < 0) {
                    this.battleView.commitMove();
                    return;
                }
                byte command;
                // commandQueue is consumed from index 23 downward. Codes 0 to 3 move 22 pixels
                // left, right, up or down. A negative code ends the route, and then the whole move
                // is committed.
                if ((command = GameEngine.commandQueue[step]) < 0) {
                    this.posX = this.unit.fixedX >> 10;
                    this.posY = this.unit.fixedY >> 10;
                    this.grid.computeReachable(this.posX, this.posY, false);
                    this.battleView.commitMove();
                    return;
                }

                switch (command) {
                    case 0:
                        x -= 22;
                        break;
                    case 1:
                        x += 22;
                        break;
                    case 2:
                        y -= 22;
                        break;
                    case 3:
                        y += 22;
                        break;
                    default:
                        break;
                }

                int stepTileX = x / 22;
                int stepTileY = y / 22;
                // The trial step is stored in posX, posY, tileX and tileY so that scoreTargets
                // measures from it.
                this.posX = x;
                this.posY = y;
                this.tileX = stepTileX;
                this.tileY = stepTileY;
                // The unit is placed on each step only for scoring, and its position is restored
                // right after.
                int savedX = this.unit.fixedX;
                int savedY = this.unit.fixedY;
                this.unit.fixedX = this.posX << 10;
                this.unit.fixedY = this.posY << 10;
                this.bestScore = 0;
                this.attackScore = 0;
                this.bestMoveScore = 0;
                this.scoreTargets(false, false);
                this.unit.fixedX = savedX;
                this.unit.fixedY = savedY;
            } while (this.bestScore <= 0 || (this.unit.aiMode != 1 || this.attackScore < 60) && (this.unit.aiMode == 1 || this.attackScore < 40)
                    || (weapon = this.targetFriendly ? this.unit.weapon : this.unit.armor) >= 21 && weapon < 28);

            // Reaching here means a step was found where bestScore is positive, attackScore
            // reaches 60 in mode 1 or 40 otherwise, and the winning slot's item is not 21 to 27.
            this.posX = this.unit.fixedX >> 10;
            this.posY = this.unit.fixedY >> 10;
            this.grid.computeReachable(this.posX, this.posY, false);
            // Writing -1 into the next queue slot ends the route on the current step. Example:
            // stopping at step 20 marks index 19, so only moves 23 to 20 remain.
            if (step - 1 >= 0) {
                GameEngine.commandQueue[step - 1] = -1;
            }
        }

        this.battleView.commitMove();
    }

    /**
     * Turns the stored scores into the final action, after a move or instead of one. A scripted
     * turn finishes, mode 4 heals a patient rated 100 or more, and a good attack is started. A
     * heal rating above 200 that beats bestScore heals; anything else finishes the turn.
     */
    public final void executeAction() {
        if (GameCanvas.currentStage == 16 && this.unit.aiMode == 5) {
            this.battleView.beginAction(this.friendlyUnits[0], this.unit.weapon);
        } else if (this.busy) {
            this.finishTurn();
        } else if (this.unit.aiMode == 4 && this.bestMoveScore >= 100) {
            this.battleView.heal(this.enemyUnits[this.bestMoveIndex], this.unit.armor);
        } else {
            // The attack thresholds match chooseAction: 20 for mode 2 and 40 for other modes.
            if (this.bestScore > this.bestMoveScore && (this.unit.aiMode != 2 && this.attackScore >= 40 || this.unit.aiMode == 2 && this.attackScore >= 20)) {
                byte weapon = this.targetFriendly ? this.unit.weapon : this.unit.armor;
                TileType weaponType;
                // Items with a positive range attack from here. Other items need the target
                // exactly one tile away along a row or column, since 22528 is 22 pixels in the <<
                // 10 form.
                if ((weaponType = GameEngine.tileTypes[weapon]).range > 0) {
                    Unit target;
                    if (this.targetIndex < this.friendlyUnits.length) {
                        target = this.friendlyUnits[this.targetIndex];
                    } else {
                        target = this.enemyUnits[this.targetIndex - this.friendlyUnits.length];
                    }

                    this.battleView.beginAction(target, weapon);
                } else {
                    int leftX = this.unit.fixedX - 22528;
                    int rightX = this.unit.fixedX + 22528;
                    int upY = this.unit.fixedY - 22528;
                    int downY = this.unit.fixedY + 22528;
                    Unit target;
                    if (this.targetIndex < this.friendlyUnits.length) {
                        target = this.friendlyUnits[this.targetIndex];
                    } else {
                        target = this.enemyUnits[this.targetIndex - this.friendlyUnits.length];
                    }

                    if (target.fixedX != leftX || target.fixedY != this.unit.fixedY) {
                        if (target.fixedX != rightX || target.fixedY != this.unit.fixedY) {
                            if (target.fixedX != this.unit.fixedX || target.fixedY != upY) {
                                if (target.fixedX != this.unit.fixedX || target.fixedY != downY) {
                                    this.finishTurn();
                                    return;
                                }
                            }
                        }
                    }

                    if (this.targetIndex < 4) {
                        target = this.friendlyUnits[this.targetIndex];
                    } else {
                        target = this.enemyUnits[this.targetIndex - 4];
                    }

                    this.battleView.beginAction(target, weapon);
                }
            } else {
                // Heals only when bestMoveScore beats bestScore and exceeds 200. Example: 250
                // against 180 heals, while 150 against 0 finishes the turn.
                if (this.bestMoveScore <= this.bestScore || this.bestMoveScore <= 200) {
                    this.finishTurn();
                    return;
                }

                this.battleView.heal(this.enemyUnits[this.bestMoveIndex], this.unit.armor);
            }

        }
    }

    /**
     * Ends this unit's turn and hands control back to the engine.
     */
    private void finishTurn() {
        if (this.unit.weapon >= 0) {
            // The speed of the weapon item, masked to 0 to 255, is added to rewardPoints; an empty
            // weapon slot adds nothing.
            this.unit.rewardPoints += GameEngine.tileTypes[this.unit.weapon].speed & 255;
        }
        // The turn is marked done for every status except 5 and 6.
        if (this.unit.status <= 4 || this.unit.status >= 7) {
            this.unit.turnDone = true;
        }

        GameEngine.advanceFrame(this.unit, 0);
        this.battleView.endUnitTurn();
    }

    /**
     * Looks for item tiles within three tiles: occupancy 30 to 126 whose item typeId is 47 to 68.
     * For each it picks a free tile next to the item, rates standing there with scoreTargets, and
     * moves to the best tile. It returns true when it moved the unit or acted. An accepted trial
     * leaves its scoring fields in place, and a rejected trial restores them.
     */
    private boolean tryReposition() {
        int bestTileX = 0;
        int bestTileY = 0;
        int bestReposScore = 0;
        byte bestFreeSides = 0;
        int bestDistX = 32767;
        int bestDistY = 32767;
        int bestDistance = 32767;
        // Outside modes 2 and 4, the current target sets a baseline. Only weapon-slot targets
        // qualify, and their pixel Manhattan distance is the distance a new tile may not exceed.
        if (this.unit.aiMode != 2 && this.unit.aiMode != 4) {
            this.scoreTargets(false, true);
            if (!this.targetFriendly) {
                return false;
            }

            Unit target;
            if (this.targetIndex < 4) {
                target = this.friendlyUnits[this.targetIndex];
            } else {
                target = this.enemyUnits[this.targetIndex - 4];
            }

            int targetPosX = target.fixedX >> 10;
            int targetPosY = target.fixedY >> 10;
            int distX;
            if ((distX = this.posX - targetPosX) < 0) {
                distX = -distX;
            }

            int distY;
            if ((distY = this.posY - targetPosY) < 0) {
                distY = -distY;
            }

            bestDistance = distX + distY;
            this.bestScore = 0;
            this.attackScore = 0;
        }

        // Trial tiles are checked against reachability from the unit's real position.
        this.grid.computeReachable(this.posX, this.posY, false);

        for (int row = this.tileY - 3; row <= this.tileY + 3; ++row) {
            for (int col = this.tileX - 3; col <= this.tileX + 3; ++col) {
                int tile;
                byte occupant;
                short itemType;
                // Occupancy codes of 30 and up index the engine's items list at code - 30.
                if ((tile = col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight ? row * this.mapWidth + col : -1) >= 0
                        && (occupant = this.battleView.occupancy[tile]) >= 30 && occupant < 127
                        && (itemType = this.battleView.items[occupant - 30].typeId) >= 47 && itemType < 69) {
                    // quadrant places the item relative to the unit; when the item shares a row or
                    // column with the unit, the first matching case wins.
                    int quadrant = 0;
                    if (this.tileX <= col && this.tileY <= row) {
                        quadrant = 0;
                    } else if (this.tileX >= col && this.tileY <= row) {
                        quadrant = 1;
                    } else if (this.tileX <= col && this.tileY >= row) {
                        quadrant = 2;
                    } else if (this.tileX >= col && this.tileY >= row) {
                        quadrant = 3;
                    }

                    // Each living unit among the first unitCount friendly units is sorted into one
                    // of four diagonal sides around the item. A unit on the item's row joins the
                    // upper or lower half that this unit lies in, and one on its column joins this
                    // unit's left or right half. A unit on the item tile itself counts as side 0.
                    byte upperLeft = 0;
                    byte upperRight = 0;
                    byte lowerLeft = 0;
                    byte lowerRight = 0;

                    for (int index = 0; index < this.battleView.unitCount; ++index) {
                        Unit other;
                        if ((other = this.friendlyUnits[index]).health > 0) {
                            int otherX = other.fixedX >> 10;
                            int otherY = other.fixedY >> 10;
                            int otherTileX = otherX / 22;
                            int otherTileY = otherY / 22;
                            int side = 0;
                            if (otherTileX < col && otherTileY < row) {
                                side = 0;
                            }

                            if (otherTileX > col && otherTileY < row) {
                                side = 1;
                            }

                            if (otherTileX < col && otherTileY > row) {
                                side = 2;
                            }

                            if (otherTileX > col && otherTileY > row) {
                                side = 3;
                            }

                            if (otherTileX < col && otherTileY == row) {
                                if (quadrant != 0 && quadrant != 1) {
                                    side = 2;
                                } else {
                                    side = 0;
                                }
                            } else if (otherTileX > col && otherTileY == row) {
                                if (quadrant != 0 && quadrant != 1) {
                                    side = 3;
                                } else {
                                    side = 1;
                                }
                            } else if (otherTileX == col && otherTileY < row) {
                                if (quadrant != 0 && quadrant != 2) {
                                    side = 1;
                                } else {
                                    side = 0;
                                }
                            } else if (otherTileX == col && otherTileY > row) {
                                if (quadrant != 0 && quadrant != 2) {
                                    side = 3;
                                } else {
                                    side = 2;
                                }
                            }

                            if (side == 0) {
                                ++upperLeft;
                            } else if (side == 1) {
                                ++upperRight;
                            } else if (side == 2) {
                                ++lowerLeft;
                            } else if (side == 3) {
                                ++lowerRight;
                            }
                        }
                    }

                    // freeSides counts the diagonal sides with no unit. Example: units only
                    // upper-left and upper-right leave 2 free sides, so the tile below the item is
                    // tried.
                    byte freeSides = 4;
                    if (upperLeft != 0) {
                        --freeSides;
                    }

                    if (upperRight != 0) {
                        --freeSides;
                    }

                    if (lowerLeft != 0) {
                        --freeSides;
                    }

                    if (lowerRight != 0) {
                        --freeSides;
                    }

                    if (freeSides > 0) {
                        int moveX = -1;
                        int moveY = -1;
                        // With two free sides, the orthogonal neighbour between them is chosen,
                        // and a later match overrides an earlier one. With one free side, the
                        // diagonal in that corner is chosen. With three, the diagonal opposite the
                        // occupied corner is chosen.
                        if (freeSides == 2) {
                            if (upperLeft == 0 && upperRight == 0 && this.grid.reachable[(row - 1) * this.mapWidth + col]) {
                                moveX = col;
                                moveY = row - 1;
                            } else if (upperLeft == 0 && lowerLeft == 0 && this.grid.reachable[row * this.mapWidth + col - 1]) {
                                moveX = col - 1;
                                moveY = row;
                            }

                            if (lowerLeft == 0 && lowerRight == 0 && this.grid.reachable[(row + 1) * this.mapWidth + col]) {
                                moveX = col;
                                moveY = row + 1;
                            } else if (upperRight == 0 && lowerRight == 0 && this.grid.reachable[row * this.mapWidth + col + 1]) {
                                moveX = col + 1;
                                moveY = row;
                            }
                        } else if (freeSides == 1) {
                            if (upperLeft == 0 && upperRight != 0 && lowerLeft != 0 && lowerRight != 0 && this.grid.reachable[(row - 1) * this.mapWidth + col - 1]) {
                                moveX = col - 1;
                                moveY = row - 1;
                            } else if (upperLeft != 0 && upperRight == 0 && lowerLeft != 0 && lowerRight != 0 && this.grid.reachable[(row - 1) * this.mapWidth + col + 1]) {
                                moveX = col + 1;
                                moveY = row - 1;
                            }

                            if (upperLeft != 0 && upperRight != 0 && lowerLeft == 0 && lowerRight != 0 && this.grid.reachable[(row + 1) * this.mapWidth + col - 1]) {
                                moveX = col - 1;
                                moveY = row + 1;
                            }

                            if (upperLeft != 0 && upperRight != 0 && lowerLeft != 0 && lowerRight == 0 && this.grid.reachable[(row + 1) * this.mapWidth + col + 1]) {
                                moveX = col + 1;
                                moveY = row + 1;
                            }
                        } else if (freeSides == 3) {
                            if (upperLeft != 0 && this.grid.reachable[(row + 1) * this.mapWidth + col + 1]) {
                                moveX = col + 1;
                                moveY = row + 1;
                            } else if (upperRight != 0 && this.grid.reachable[(row + 1) * this.mapWidth + col - 1]) {
                                moveX = col - 1;
                                moveY = row + 1;
                            }

                            if (lowerLeft != 0 && this.grid.reachable[(row - 1) * this.mapWidth + col + 1]) {
                                moveX = col + 1;
                                moveY = row - 1;
                            }

                            if (lowerRight != 0 && this.grid.reachable[(row - 1) * this.mapWidth + col - 1]) {
                                moveX = col - 1;
                                moveY = row - 1;
                            }
                        }

                        // A value of -1 means no matching neighbour was reachable, so this item is
                        // skipped.
                        if (moveX > -1 && moveY > -1) {
                            // evaluate the candidate tile as if the unit stood there
                            int savedPosX = this.posX;
                            int savedPosY = this.posY;
                            int savedTileX = this.tileX;
                            int savedTileY = this.tileY;
                            int savedUnitX = this.unit.fixedX;
                            int savedUnitY = this.unit.fixedY;
                            this.tileX = moveX;
                            this.tileY = moveY;
                            this.posX = this.tileX * 22;
                            this.posY = this.tileY * 22;
                            this.unit.setPosition(this.posX << 10, this.posY << 10);
                            // The current best is saved so that a rejected trial can be undone.
                            // The trial uses scoreTargets without ignoring adjacency.
                            int savedBest = this.bestScore;
                            int savedAttack = this.attackScore;
                            byte savedTarget = this.targetIndex;
                            boolean accepted = false;
                            this.bestScore = 0;
                            this.attackScore = 0;
                            this.scoreTargets(false, false);
                            // An armor-slot winner on the trial tile counts as no attack.
                            if (!this.targetFriendly) {
                                this.attackScore = 0;
                            }

                            int distance = 0;
                            // Distance to the new target is measured from the trial position, in
                            // pixels.
                            if (this.unit.aiMode != 2 && this.unit.aiMode != 4) {
                                Unit target;
                                if (this.targetIndex < 4) {
                                    target = this.friendlyUnits[this.targetIndex];
                                } else {
                                    target = this.enemyUnits[this.targetIndex - 4];
                                }

                                int targetPosX = target.fixedX >> 10;
                                int targetPosY = target.fixedY >> 10;
                                int distX;
                                if ((distX = this.posX - targetPosX) < 0) {
                                    distX = -distX;
                                }

                                int distY;
                                if ((distY = this.posY - targetPosY) < 0) {
                                    distY = -distY;
                                }

                                distance = distX + distY;
                            }

                            this.posX = savedPosX;
                            this.posY = savedPosY;
                            this.tileX = savedTileX;
                            this.tileY = savedTileY;
                            this.unit.setPosition(savedUnitX, savedUnitY);
                            // Reachability must be rebuilt from the real position, because
                            // scoreTargets may have replaced it during the trial.
                            this.grid.computeReachable(this.posX, this.posY, false);
                            evaluate: {
                                // Mode 1 accepts a tile that scores at least as well and is no
                                // farther from the target, or any tile with attackScore of 60 or
                                // more.
                                if (this.unit.aiMode == 1) {
                                    if (this.bestScore >= bestReposScore && distance <= bestDistance || this.attackScore >= 60) {
                                        bestReposScore = this.bestScore;
                                        bestTileX = moveX;
                                        bestTileY = moveY;
                                        accepted = true;
                                    }
                                } else {
                                    // Modes other than 1, 2 and 4 accept a tile with attackScore
                                    // 40 or more, or one that scores at least as well and is no
                                    // farther away.
                                    if (this.unit.aiMode != 2 && this.unit.aiMode != 4) {
                                        if ((this.bestScore < bestReposScore || distance > bestDistance) && this.attackScore < 40) {
                                            break evaluate;
                                        }
                                    } else {
                                        // Modes 2 and 4 prefer more free sides, then a tile closer
                                        // to the unit on both axes. On an exact distance tie, the
                                        // tile is taken only when the stored score is higher than
                                        // the new one.
                                        int distX;
                                        if ((distX = this.tileX - moveX) < 0) {
                                            distX = -distX;
                                        }

                                        int distY;
                                        if ((distY = this.tileY - moveY) < 0) {
                                            distY = -distY;
                                        }

                                        if (freeSides > bestFreeSides) {
                                            bestDistX = distX;
                                            bestDistY = distY;
                                            bestFreeSides = freeSides;
                                        } else {
                                            if (freeSides != bestFreeSides) {
                                                break evaluate;
                                            }
                                            if (distX < bestDistX && distY < bestDistY) {
                                                bestDistX = distX;
                                                bestDistY = distY;
                                            } else if (distX != bestDistX || distY != bestDistY || bestReposScore <= this.bestScore) {
                                                break evaluate;
                                            }
                                        }
                                    }

                                    bestReposScore = this.bestScore;
                                    bestTileX = moveX;
                                    bestTileY = moveY;
                                    accepted = true;
                                }
                            }

                            // A rejected trial restores bestScore, attackScore and targetIndex,
                            // and an accepted one becomes the new distance baseline.
                            if (!accepted) {
                                this.bestScore = savedBest;
                                this.attackScore = savedAttack;
                                this.targetIndex = savedTarget;
                            } else {
                                bestDistance = distance;
                            }
                        }
                    }
                }
            }
        }

        // A best score of 0 means nothing was accepted, or only tiles scoring 0, so nothing
        // happens. Staying on the current tile acts only in mode 2 or with attackScore of 40 or
        // more.
        if (bestReposScore > 0) {
            if (bestTileX == this.tileX && bestTileY == this.tileY && this.unit.aiMode != 2 && this.attackScore < 40) {
                return false;
            } else if (bestTileX == this.tileX && bestTileY == this.tileY) {
                // The best tile is the current one, so the action runs at once.
                this.executeAction();
                return true;
            } else {
                // The move goes to the chosen tile's pixel corner.
                this.battleView.setMoveTarget(bestTileX * 22, bestTileY * 22);
                this.battleView.commitMove();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Stream layout: a short count, then for each script one skipped byte, an unsigned short
     * length and that many bytes. Any read failure is swallowed, leaving the remaining entries
     * null.
     */
    public static void loadScripts(DataInputStream stream) {
        try {
            scripts = new byte[scriptCount = stream.readShort()][];
            scriptPos = new byte[scriptCount];

            for (int index = 0; index < scriptCount; ++index) {
                stream.skipBytes(1);
                scripts[index] = new byte[stream.readUnsignedShort()];
                stream.readFully(scripts[index]);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Selects which scripts run in the current battle and rewinds every script to position 0.
     * loadScripts must have run first.
     */
    public static void setScriptIds(short[] ids) {
        scriptIds = ids;

        for (int index = 0; index < scriptCount; ++index) {
            scriptPos[index] = 0;
        }

    }

    /**
     * Moves the first active script's position to its length, which tryScripts treats as finished.
     * The argument is not used.
     */
    public static void rewindScript(int unused) {
        short id = scriptIds[0];
        scriptPos[id] = (byte) scripts[id].length;
    }

    /**
     * Checks the active scripts in order and runs the first whose condition at its stored position
     * holds, returning runScript's result. A script whose condition fails keeps its position, so
     * it is tested again next turn. Condition 1 and unknown codes never fire.
     */
    public final boolean tryScripts(Unit current) {
        this.unit = current;

        for (int index = 0; index < scriptIds.length; ++index) {
            short id = scriptIds[index];
            byte[] script = scripts[id];
            int pos;
            byte condition;
            // opcodes below 8 are trigger conditions
            if ((pos = scriptPos[id] & 255) < script.length - 1 && (condition = script[pos++]) < 8) {
                switch (condition) {
                    case 0:
                        return this.runScript(script, pos, id);
                    case 2: {
                        // Conditions 2, 5 and 6 read an enemyUnits index operand; condition 2
                        // fires once that unit is down.
                        byte target = script[pos++];
                        if (this.enemyUnits[target].health <= 0) {
                            return this.runScript(script, pos, id);
                        }
                        break;
                    }
                    case 3: {
                        // Conditions 3 and 4 fire once at least the given number of enemy or
                        // friendly units are at 0 health or below.
                        byte needed = script[pos++];
                        byte dead = 0;
                        int remaining = this.enemyUnits.length;
                        while (--remaining >= 0) {
                            if (this.enemyUnits[remaining].health <= 0) {
                                dead++;
                            }
                        }

                        if (dead >= needed) {
                            return this.runScript(script, pos, id);
                        }
                        break;
                    }
                    case 4: {
                        byte needed = script[pos++];
                        byte dead = 0;
                        int remaining = this.friendlyUnits.length;
                        while (--remaining >= 0) {
                            if (this.friendlyUnits[remaining].health <= 0) {
                                dead++;
                            }
                        }

                        if (dead >= needed) {
                            return this.runScript(script, pos, id);
                        }
                        break;
                    }
                    case 5: {
                        byte target = script[pos++];
                        if (this.enemyUnits[target].health > 0) {
                            // Example: maxHealth 90 gives a limit of 45 here and 22 for condition
                            // 6, since integer division truncates.
                            int limit = this.enemyUnits[target].maxHealth * 50 / 100;
                            if (this.enemyUnits[target].health <= limit) {
                                return this.runScript(script, pos, id);
                            }
                        }
                        break;
                    }
                    case 6: {
                        byte target = script[pos++];
                        if (this.enemyUnits[target].health > 0) {
                            int limit = this.enemyUnits[target].maxHealth * 25 / 100;
                            if (this.enemyUnits[target].health <= limit) {
                                return this.runScript(script, pos, id);
                            }
                        }
                        break;
                    }
                    case 7:
                        // Condition 7 fires when the engine's ownCount is 0.
                        if (this.battleView.ownCount == 0) {
                            return this.runScript(script, pos, id);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return false;
    }

    /**
     * Executes action opcodes from start until a condition byte or the end, then stores where to
     * resume. It returns true only when a move command ran, which tells chooseAction that the turn
     * is taken.
     */
    private boolean runScript(byte[] script, int start, int id) {
        boolean advance = true;
        boolean idle = true;
        int pos = start;
        byte command;

        // opcodes from 8 upwards are actions; a lower one ends the block
        while (pos <= script.length - 1 && (command = script[pos++]) >= 8) {
            switch (command) {
                case 8:
                    // Opcode 8 runs in two passes. The first sets isLocked and stops without
                    // advancing, so the same block runs again later. Once locked, it reads a kind,
                    // a column, a row and two more bytes and spawns a unit.
                    if (!this.battleView.isLocked) {
                        this.battleView.isLocked = true;
                        advance = false;
                        pos = Short.MAX_VALUE;
                        continue;
                    } else {
                        byte kind = script[pos++];
                        int spawnX = script[pos++] & 255;
                        int spawnY = script[pos++] & 255;
                        byte first = script[pos++];
                        byte second = script[pos++];
                        this.battleView.spawnUnit(kind, spawnX, spawnY, first, second);
                        continue;
                    }
                case 9: {
                    // Opcode 9 moves the enemyUnits entry named by its operand toward a tile. If
                    // the current unit is a different one, the script stops without advancing, so
                    // it can run on that unit's turn. The position advances only after the unit
                    // arrives.
                    byte unitIndex = script[pos++];
                    int destCol = script[pos++] & 255;
                    int destRow = script[pos++] & 255;
                    if (this.unit.equals(this.enemyUnits[unitIndex])) {
                        boolean arrived = this.moveUnitTo(this.unit, destCol, destRow);
                        advance = false;
                        idle = false;
                        if (arrived) {
                            advance = true;
                        }
                        continue;
                    }

                    return false;
                }
                case 10: {
                    byte unitIndex = script[pos++];
                    byte mode = script[pos++];
                    // Opcode 10 changes a unit's aiMode, which later chooseAction calls follow.
                    this.enemyUnits[unitIndex].aiMode = mode;
                    continue;
                }
                case 11:
                    // The operands are read left to right, first byte then second, because Java
                    // evaluates arguments in order.
                    GameEngine.setFlag(script[pos++], script[pos++]);
                    continue;
                case 12: {
                    // Opcode 12 activates the trigger zone found at the given coordinates.
                    int zone = TriggerZone.indexAt(script[pos++], script[pos++]);
                    TriggerZone.zones[zone].active = true;
                    continue;
                }
                case 13: {
                    byte col = script[pos++];
                    byte row = script[pos++];
                    // Opcode 13 scrolls to a tile; 22528 is 22 << 10.
                    this.battleView.scrollTo(col * 22, row * 22, 22528);
                    continue;
                }
                case 14:
                    this.battleView.scrollTo(this.unit.fixedX >> 10, this.unit.fixedY >> 10, 22528);
                    // Opcode 14 scrolls to the current unit and moves game state 17 to 18 or 19 to
                    // 20.
                    if (GameEngine.gameState == 17) {
                        GameEngine.gameState = 18;
                        continue;
                    }
                    if (GameEngine.gameState == 19) {
                        GameEngine.gameState = 20;
                    }
                    continue;
                case 15:
                    // Opcodes 15 and 16 end with a delay byte copied to actionTicks. Opcode 15
                    // first reads a camera flag, where a value of 1 passes true.
                    this.battleView.lockCamera(script[pos++] == 1);
                    break;
                case 16:
                    break;
                default:
                    // Other opcodes of 17 and up take no operands and do nothing.
                    continue;
            }

            // Only opcodes 15 and 16 reach this line, because every other case continues or
            // returns.
            GameEngine.actionTicks = script[pos++];
        }

        // Past the end, the stored position marks the script finished and clears busy. Otherwise
        // it is pos - 1, the condition byte that stopped the loop, so the next block is checked
        // next time.
        if (advance) {
            if (pos > script.length - 1) {
                scriptPos[id] = (byte) pos;
                this.busy = false;
            } else {
                scriptPos[id] = (byte) (pos - 1);
            }
        }

        return !idle;
    }

    /**
     * Moves mover toward a tile given in tile units, at most as far as it can reach this turn. It
     * returns true when the unit is already there, when this step lands on the destination, or
     * when the path is empty.
     */
    private boolean moveUnitTo(Unit mover, int col, int row) {
        TileMap.reachOnly = false;
        int destX = col * 22;
        int destY = row * 22;
        int startX = mover.fixedX >> 10;
        int startY = mover.fixedY >> 10;
        // When the unit already stands on the destination, nothing moves and reachOnly is simply
        // set back to true.
        if (startX != destX || startY != destY) {
            this.grid.findPath(startX, startY, destX, destY);
            TileMap.reachOnly = true;
            this.grid.computeReachable(startX, startY, false);
            int stepX = -1;
            int stepY = -1;
            int size = this.grid.pathNodes.size();
            // take the furthest path node that is reachable this turn
            while (--size >= 0) {
                short node;
                stepX = (node = (Short) this.grid.pathNodes.elementAt(size)) & 0xff;
                stepY = node >> 8 & 0xff;
                if (this.grid.reachable[stepY * this.mapWidth + stepX]) {
                    continue;
                }
                // At the first unreachable node, the step goes back to the node after it, the last
                // reachable one, but only when size + 1 is below the last index. Otherwise the
                // unreachable node's coordinates stay. If every node is reachable, the loop ends
                // on node 0.
                if (size + 1 < this.grid.pathNodes.size() - 1) {
                    short next;
                    stepX = (next = (Short) this.grid.pathNodes.elementAt(size + 1)) & 0xff;
                    stepY = next >> 8 & 0xff;
                }
                break;
            }

            // Node coordinates are masked bytes and never negative, so -1 remains only when the
            // path had no nodes.
            if (stepX >= 0 && stepY >= 0) {
                this.battleView.setMoveTarget(stepX * 22, stepY * 22);
                this.battleView.commitMove();
                return stepX == col && stepY == row;
            }
            return true;
        }
        TileMap.reachOnly = true;
        return true;
    }

    /**
     * Moves next to the unit at bestMoveIndex so that a later executeAction can heal it. If that
     * unit is this one, it acts immediately instead.
     */
    private void approachTarget() {
        Unit target;
        int targetPosX = (target = this.enemyUnits[this.bestMoveIndex]).fixedX >> 10;
        int targetPosY = target.fixedY >> 10;
        if (!target.equals(this.unit)) {
            this.grid.computeReachable(this.posX, this.posY, false);
            int targetCol = targetPosX / 22;
            int targetRow = targetPosY / 22;
            int bestCol = -1;
            int bestRow = -1;
            int bestDx = Integer.MAX_VALUE;
            int bestDy = Integer.MAX_VALUE;
            int col = 0;
            int row = 0;

            // Tries the tiles above, below, left and right of the target, in that order. The first
            // reachable tile becomes the pick. A later tile replaces it only when it is closer to
            // the unit on both axes.
            for (int side = 0; side < 4; ++side) {
                switch (side) {
                    case 0:
                        col = targetCol;
                        row = targetRow - 1;
                        break;
                    case 1:
                        col = targetCol;
                        row = targetRow + 1;
                        break;
                    case 2:
                        col = targetCol - 1;
                        row = targetRow;
                        break;
                    case 3:
                        col = targetCol + 1;
                        row = targetRow;
                        break;
                    default:
                        break;
                }

                // Tiles off the map or out of reach this turn are skipped.
                if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight && this.grid.reachable[row * this.mapWidth + col]) {
                    int dx = this.tileX - col;
                    int dy = this.tileY - row;
                    if (dx < 0) {
                        dx = -dx;
                    }

                    if (dy < 0) {
                        dy = -dy;
                    }

                    if (dx < bestDx && dy < bestDy) {
                        bestDx = dx;
                        bestDy = dy;
                        bestCol = col;
                        bestRow = row;
                    }
                }
            }

            if (bestCol < 0) {
                // no side of the target can be reached this turn
                this.finishTurn();
                return;
            }
            // The move target is the chosen tile's pixel corner.
            this.battleView.setMoveTarget(bestCol * 22, bestRow * 22);
            this.battleView.commitMove();
        } else {
            this.executeAction();
        }
    }

    /**
     * Attacks with weapon only when the target sits exactly one tile away along a row or column.
     * Otherwise it calls moveTowardTarget to close in.
     */
    private void attackFromRange(int weapon) {
        int leftX = this.unit.fixedX - 22528;
        int rightX = this.unit.fixedX + 22528;
        int upY = this.unit.fixedY - 22528;
        int downY = this.unit.fixedY + 22528;
        Unit target;
        if (this.targetIndex < 4) {
            target = this.friendlyUnits[this.targetIndex];
        } else {
            target = this.enemyUnits[this.targetIndex - 4];
        }

        // The four tests compare whole positions in the << 10 form, so the target must match
        // exactly, not merely share a tile.
        if (target.fixedX == leftX && target.fixedY == this.unit.fixedY || target.fixedX == rightX && target.fixedY == this.unit.fixedY || target.fixedX == this.unit.fixedX && target.fixedY == upY || target.fixedX == this.unit.fixedX && target.fixedY == downY) {
            this.battleView.beginAction(target, weapon);
        } else {
            this.moveTowardTarget();
        }

    }
}
