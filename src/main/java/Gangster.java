/**
 * Gangster is one class for every moving or placed thing in the world: on-foot characters, the
 * input-driven player (kind 2), AI and player-driven vehicles (kinds 8 to 12, with 9 for the one
 * being driven), dropped pickups (kind 13) and overhead markers (kinds 14 and 16). The numeric
 * kind picks the branch in each dispatching method. Each tick the caller runs advance(delta) to
 * update and draw(g) to render, and handleAction(code) feeds input to kinds 2 and 9. Position is
 * kept in pose as 16.16 fixed point, and syncCoords derives posX, posY and sortY from it.
 * prevVector holds the previous step's pose for rollback, speed limiting and drift. Static fields
 * hold the state of the single player: the selected vehicle, weapon, gear, U-turn and crash
 * timers. resetKind reads stats and kind, so stats, kind and position must be set before
 * refreshBody, resetTo or placeAt runs.
 */
public final class Gangster {

    /**
     * Shared scratch vectors for collidesWith, isWithinRange, findFreeSpot and pullTowardLane. A
     * caller must read a result out before any of these runs again on any instance.
     */
    public static int[] tempVecA = new int[4];
    public static int[] tempVecB = new int[4];
    /**
     * Index of this actor, passed to GameCanvas callbacks such as onActorDied, onWalkArrived and
     * handleKeyPress.
     */
    public int slot;
    /**
     * Behaviour selector checked by every dispatching switch. enterVehicle changes it to 9, and
     * dropSelected restores it from stats[0].
     */
    public int kind;
    /**
     * Subtype inside a kind. 38 and 39 are two-layer vehicles, and 25 and 41 are the markers
     * handled by updateGarageWidget.
     */
    public int typeCode;
    /**
     * Palette index applied around drawing and then reset to 0. setupAs derives it from the gang
     * (13 + gang), and the player uses 11.
     */
    public int paletteVariant;
    /**
     * Per-type table. [0] is the kind to restore, [1] the base clip, [2] the maximum health, [3]
     * to [5] go to setBodyMassAndSize, [4] and [5] are the half extents along and across the
     * heading, and [6] selects the gear table.
     */
    public int[] stats;
    public int posX;
    public int posY;
    /**
     * Draw-order key. It tracks posY unless flag 0x20000 is set. It is forced to MIN_VALUE for
     * corpses and knocked-down units and to MAX_VALUE while vaulting.
     */
    public int sortY;
    public int tag;
    // 16.16 fixed-point x, y and heading (index 3)
    public int[] pose;
    /**
     * Pose captured before this step's movement. Rollback copies from it, drift measures the
     * heading change against it, and the collision speed cap measures distance from it.
     */
    public int[] prevVector;
    /**
     * Wander state for stepForward: [0] and [1] are the probe offset from the body centre, and [3]
     * is the chosen wander heading.
     */
    private int[] savedOffset;
    /**
     * Current speed in 16.16 units per 1024 time units. For example, 2949120 is 45.0 units per
     * 1024.
     */
    public int speed;
    /**
     * Speed that updateSpeed ramps towards: it falls at 200.0 and rises at 100.0 per 1024 time
     * units.
     */
    public int targetSpeed;
    /**
     * Route id for followRoute. -1 means there is no route.
     */
    public int pathId;
    public int[][] path;
    /**
     * Remaining path length at which advancePath ends the path. It doubles as the stopping
     * distance for steerTowards when walking to a companion.
     */
    private int pathMargin;
    private Gangster companionUnit;
    /**
     * Distance already travelled along path, in the same 16.16 units that pathLength reports.
     */
    private int pathPos;
    /**
     * Bit set. 1 is disabled, 2 is dead, 0x80 is non-collidable, 0x4000 locks input and path
     * motion after death, 0x10000 marks path or trail following, 0x20000 freezes sortY, 0x400
     * halves damage, 0x1000 blocks damage, 0x2000 locks a vehicle, and 0x200 unlocks a sixth gear.
     */
    public int flags;
    public int mode;
    /**
     * Time spent in the current mode. setMode resets it, and advance adds delta before each
     * update.
     */
    public int modeTime;
    public int health;
    /**
     * Gang id. -1 is none, 0 is the player's gang, and kinds 6 and 12 use 5.
     */
    public int gang;
    /**
     * Shared scratch that depends on kind: weapon in attack modes, pickup type, follow range,
     * terrain type for road AI, or marker rise distance.
     */
    private int subType;
    /**
     * AI state, read by updateGangster and updateFollow. Its meaning differs between the two.
     */
    public int aiState;
    public Gangster targetUnit;
    private int bodyType;
    public Object userData;
    /**
     * Vehicle the on-foot player is standing next to, or the one being driven (mode 8). Only one
     * exists at a time.
     */
    public static Gangster selected;
    /**
     * Index into GameCanvas.links. links[w][0] is the ammo slot in scratch, and links[w][4] is the
     * range used by AI.
     */
    public static int currentWeapon;
    public static boolean invulnerable;
    /**
     * Set by onEvent when the player touches a stationary body while holding a direction.
     * updateOnFoot consumes it every step.
     */
    public static boolean pushing;
    public static int pushTime;
    public static boolean autoAimOff;
    /**
     * Rotation index passed to findTarget, so that repeated target presses step through
     * candidates.
     */
    public static int targetCycle = 0;
    /**
     * Round-robin cursor: gang-0 members inspect one sprite per update instead of scanning all.
     */
    public static int scanIndex;
    public int weaponIndex;
    public boolean slipping;
    /**
     * Angle offset added to the travel heading while sliding.
     */
    public int driftAngle;
    private boolean turning;
    /**
     * Counter-steer still owed after a drift. stepPhysics pays it out at a bounded rate.
     */
    public int counterSteer;
    /**
     * Ring of 30 recorded positions. It exists only while a follower trails this unit.
     */
    private int[][] trail;
    private int trailStart;
    private int trailCount;
    private int trailDistance;
    /**
     * Countdown for the blood-mark trail left after running someone over.
     */
    private int flashTime;
    /**
     * Speed per gear for the driven vehicle. enterVehicle loads it from
     * GameCanvas.gearTables[stats[6]].
     */
    public static int[] gearSpeeds;
    public static int gear;
    /**
     * U-turn sequence, armed by shifting down to gear 0. After uTurnDelay reaches 0, the vehicle
     * steers until uTurnAngle (a half turn) is used up.
     */
    public static boolean uTurn;
    public static int uTurnDelay;
    public static int uTurnAngle;
    /**
     * Speed of the driven vehicle at the start of its update. handleDriverAction compares gear
     * targets against it.
     */
    public static int driverSpeed;
    /**
     * Set by handleCrash on a frontal or static hit. The next processDriverVehicle caps speed to
     * the distance actually covered.
     */
    public static boolean collided;
    public static int crashCooldown;
    /**
     * Chooses between overlay clips 8 and 18 for vehicle types 38 and 39, and between spawn types
     * 14 and 15.
     */
    private boolean variant;
    public static boolean paused = false;
    /**
     * Last visibility decision of updateGarageWidget. Tiles are rewritten only when it changes.
     */
    public boolean widgetActive = true;

    /**
     * Allocates the pose vectors only. Stats, position and kind state are filled in later by
     * refreshBody, resetTo or placeAt.
     */
    public Gangster(int type) {
        this.pose = new int[4];
        this.prevVector = new int[4];
        this.savedOffset = new int[4];
        this.kind = type;
    }

    /**
     * Restores all per-life state from stats and kind, then applies setup for the kind. Health
     * refills to stats[2], and flags clear to 0, so this also revives a dead or disabled unit.
     */
    private void resetKind() {
        // Re-applies the current pixel position so that pose drops any sub-pixel part left from
        // earlier motion.
        this.setPosition(this.posX, this.posY);
        this.paletteVariant = 0;
        this.speed = 0;
        this.targetSpeed = 0;
        this.path = null;
        this.pathMargin = 0;
        this.companionUnit = null;
        this.pathPos = 0;
        this.flags = 0;
        this.mode = 0;
        this.modeTime = 0;
        this.health = this.stats[2];
        this.gang = -1;
        this.subType = 0;
        this.aiState = 0;
        this.targetUnit = null;
        switch (this.kind) {
            case 1:
            case 3: {
                this.paletteVariant = 12 + GameCanvas.randomInt(1);
                return;
            }
            case 4: {
                this.paletteVariant = 12 + GameCanvas.randomInt(1);
                this.setEnabled(false);
                return;
            }
            case 6: {
                this.gang = 5;
                return;
            }
            case 7: {
                this.paletteVariant = 12 + GameCanvas.randomInt(1);
                // A unit with a route walks it at 45.0 in mode 10. Without one it stands still
                // (aiState 3).
                if (this.followRoute()) {
                    this.aiState = 2;
                    this.setMode(10);
                    this.speed = 2949120;
                    break;
                }
                this.aiState = 3;
                return;
            }
            case 10: {
                // Kind 10 is road traffic. It starts disabled until placeAt finds a free road
                // spot.
                this.initType();
                this.setEnabled(false);
                return;
            }
            case 11: {
                this.disable();
                return;
            }
            case 13: {
                this.setEnabled(false);
                break;
            }
            case 2: {
                this.gang = 0;
                this.paletteVariant = 11;
                if (GameCanvas.tier == 5) {
                    // Tier 5 switches automatic firing off, and every other tier switches it on.
                    Gangster.setAutoAim(false);
                } else {
                    Gangster.setAutoAim(true);
                }
                // The loop body is empty. trySelectWeapon sets currentWeapon to the first weapon with
                // ammo. If none has ammo, currentWeapon is left unchanged.
                for (int i = 0; i < GameCanvas.links.length && !Gangster.trySelectWeapon(i); ++i) {
                }
                // A level parameter, when present, overrides the weapon chosen by the ammo scan.
                if (GameCanvas.levelParamSet[6]) {
                    Gangster.currentWeapon = GameCanvas.levelParams[6];
                }
                return;
            }
            case 5: {
                // Gang membership comes from the area the unit stands in. setupAs disables the
                // unit when no gang owns that spot.
                this.setupAs(GameCanvas.gangAreaAt(this.posX, this.posY));
                this.weaponIndex = 16;
                return;
            }
            case 8: {
                this.initType();
                return;
            }
            case 12: {
                this.gang = 5;
                this.disable();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Resets the unit and assigns its collision shape: 1 is a circle, 0 is an oriented box, and -1
     * never collides. Only kind 2 and kinds 8 to 12 register a physics body with GameCanvas. Kinds
     * 1 and 3 to 7 get a circle type for collidesWith only.
     */
    public final void refreshBody() {
        this.resetKind();
        this.bodyType = -1;
        switch (this.kind) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.bodyType = 1;
                break;
            }
            case 2: {
                this.bodyType = 1;
                GameCanvas.addShape(this, 1);
                GameCanvas.setBodyMassAndSize(this, this.stats[3], this.stats[4], this.stats[5]);
                return;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.bodyType = 0;
                GameCanvas.addShape(this, 0);
                GameCanvas.setBodyMassAndSize(this, this.stats[3], this.stats[4], this.stats[5]);
                return;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Clears the selected vehicle and falls back to weapon 0.
     */
    public static void clearSelection() {
        selected = null;
        Gangster.currentWeapon = 0;
    }

    /**
     * Disabled units neither update nor advance modeTime.
     */
    public final void advance(int delta) {
        if (0 != (this.flags & 1)) {
            return;
        }
        // modeTime is increased before dispatch, so mode timeouts see the time that includes this
        // step.
        this.modeTime += delta;
        switch (this.kind) {
            case 2: {
                this.updateOnFoot(delta);
                return;
            }
            case 1: {
                this.applyMotion(delta);
                return;
            }
            case 9: {
                this.processDriverVehicle(delta);
                return;
            }
            case 3:
            case 4: {
                this.stepForward(delta);
                return;
            }
            case 5:
            case 6:
            case 7: {
                this.updateGangster(delta);
                return;
            }
            case 8: {
                this.updateKinematics(delta);
                return;
            }
            case 10: {
                this.updateApproach(delta);
                return;
            }
            case 11:
            case 12: {
                this.updateFollow(delta);
                return;
            }
            case 14: {
                if (this.typeCode == 41) {
                    this.updateGarageWidget();
                }
                // Kind 14 in mode 1 returns to mode 0 after 120000 time units.
                if (this.mode == 1 && this.modeTime >= 120000) {
                    this.setMode(0);
                }
                return;
            }
            case 16: {
                this.updateGarageWidget();
                return;
            }
            case 13: {
                this.processPickup();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Player on-foot update: auto-fire, push-to-vault, walking from the held direction, then
     * picking the vehicle to board. Death (0x4000) and knock-down or dead modes (applyMotion
     * returns true) skip all of it.
     */
    private void updateOnFoot(int delta) {
        if (0 != (this.flags & 0x4000) || this.applyMotion(delta)) {
            return;
        }
        // Firing needs unblocked input and input flag 4, and only in standing, walking or
        // recovering modes.
        if (!GameCanvas.inputBlocked && GameCanvas.clearedFlags[4]) {
            switch (this.mode) {
                case 0:
                case 1:
                case 2:
                case 5:
                    if (!autoAimOff) {
                        this.refreshTarget();
                        // An attack needs ammo for the current weapon, counted in scratch. Melee
                        // weapons do not spend it.
                        if (GameCanvas.scratch[GameCanvas.links[currentWeapon][0]] > 0 && this.tryFire(currentWeapon, this.targetUnit)) {
                            if (!GameCanvas.isMeleeWeapon(currentWeapon)) {
                                GameCanvas.scratch[GameCanvas.links[currentWeapon][0]]--;
                            }
                            // Re-run after a shot, because the shot may have killed the target,
                            // and the next step should aim at a living one.
                            this.refreshTarget();
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        boolean pushedLong;
        // pushing is set by contact events during physics. Clearing it here means pushTime only
        // grows across consecutive contact steps while standing or walking. For example, with
        // delta 50, nine such steps give 450 > 400 and start a vault.
        if (2 != this.mode && 1 != this.mode || !pushing) {
            pushTime = 0;
            pushedLong = false;
        } else {
            pushing = false;
            pushedLong = (pushTime += delta) > 400;
        }
        if (pushedLong) {
            // Vault: mode 9 passes through bodies at 90.0, drawn above everything (sortY MAX)
            // until no Gangster is under it.
            this.setMode(9);
            this.setCollidable(false);
            this.speed = 5898240;
            this.flags |= 0x20000;
            this.sortY = Integer.MAX_VALUE;
            if (null != GameCanvas.currentActor && !GameCanvas.isScreenPinned()) {
                GameCanvas.setScreen(-1);
            }
            // The vaulting player cannot hold a vehicle selection.
            selected = null;
            return;
        }
        switch (this.mode) {
            case 0:
            case 5: {
                int angle;
                // From standing or recovering, a held direction faces that way and walks at 60.0.
                // Clearing the target makes refreshTarget pick a fresh one.
                if ((angle = Gangster.pickAngle()) != Integer.MIN_VALUE) {
                    this.pose[3] = angle;
                    this.speed = 3932160;
                    this.setMode(2);
                    this.targetUnit = null;
                    targetCycle = 0;
                }
                break;
            }
            case 1:
            case 2: {
                int angle;
                // Releasing the direction while walking stops in place.
                if ((angle = Gangster.pickAngle()) == Integer.MIN_VALUE) {
                    this.speed = 0;
                    this.setMode(0);
                    break;
                }
                this.pose[3] = angle;
                break;
            }
            case 9: {
                this.moveAlongHeading(delta, this.speed);
                this.syncCoords();
                // The vault continues while another Gangster still overlaps the player. On clear
                // ground the player lands, becomes collidable again and sorts by Y again.
                Object hit = GameCanvas.findOtherActorAt(this, 64, 1);
                if (null != hit && hit instanceof Gangster) {
                    break;
                }
                this.speed = 0;
                this.setMode(0);
                this.setCollidable(true);
                this.flags &= ~0x20000;
                break;
            }
            default:
                break;
        }
        switch (this.mode) {
            case 0:
            case 1:
            case 2: {
                // In fastMode the walk step is five times longer.
                this.moveAlongHeading(delta, this.speed * (GameCanvas.fastMode ? 5 : 1));
                this.syncCoords();
                boolean hadSelection = null != selected;
                selected = null;
                // Selects the first vehicle kind (8, 10, 11 or 12) that is alive and enabled and
                // whose centre lies within 35 px on both axes. This is the first match in sprite
                // order, not the nearest.
                for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                    Gangster other = GameCanvas.sprites[i];
                    if ((other.kind == 8 || other.kind == 10 || other.kind == 11 || other.kind == 12)
                            && 0 == (other.flags & 3) && Math.abs(other.posX - this.posX) < 35
                            && Math.abs(other.posY - this.posY) < 35) {
                        selected = other;
                        break;
                    }
                }
                // The sound plays only when a selection appears where there was none.
                if (!hadSelection && null != selected) {
                    GameCanvas.playSound(169);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Update for the vehicle the player drives: crash speed cap, steering from input or the U-turn
     * sequence, drift-free axis settling, destructible tiles around the vehicle, then physics. The
     * player's on-foot object is moved onto the vehicle last.
     */
    private void processDriverVehicle(int delta) {
        if (collided) {
            collided = false;
            // The cap is the distance really moved last step, converted to speed units per 1024.
            // For example, 46080 covered in delta 16 gives 2880 << 10 = 2949120.
            int limit = GameCanvas.distance(this.pose, this.prevVector) / delta << 10;
            if (Math.abs(this.speed) > limit) {
                this.speed = GameCanvas.sign(this.speed) * limit;
            }
        }
        driverSpeed = this.speed;
        // crashCooldown counts down to 0. handleCrash deals ram damage only at 0.
        if ((crashCooldown -= delta) < 0) {
            crashCooldown = 0;
        }
        // Must run before steering changes pose[3], so that stepPhysics can measure this step's
        // heading change for drift.
        this.savePrevPos();
        switch (this.mode) {
            case 0:
            case 1:
            case 3:
                this.targetSpeed = 0;
                // enterVehicle leaves the vehicle in mode 1, so the first driven step moves it
                // into driving mode 2 with a target speed of 0.
                this.setMode(2);
                break;
            case 2:
                if (this.speed != 0) {
                    int turn = 0;
                    if (!GameCanvas.inputBlocked) {
                        int steer;
                        if (GameCanvas.relativeSteering) {
                            // Relative steering turns with input flags 1 and 3, and reverses the
                            // sense when speed is negative, so left stays left when backing up.
                            steer = GameCanvas.clearedFlags[1] ? this.speed < 0 ? -1 : 1 : GameCanvas.clearedFlags[3] ? this.speed < 0 ? 1 : -1 : 0;
                        } else if (uTurn && 0 == uTurnDelay) {
                            // The automatic U-turn uses up the half-turn budget at 2.0 per 1024
                            // time units while always steering in one direction.
                            uTurnAngle -= delta * 131072 >> 10;
                            steer = 1;
                        } else {
                            int angle = Gangster.pickAngle();
                            int diff = GameCanvas.angleDiff(angle, this.pose[3]);
                            int abs = Math.abs(diff);
                            // Absolute steering turns only when the held direction is between a
                            // sixteenth turn (25736) and a quarter turn (102944) off the heading.
                            // Larger differences are handled as braking in handleDriverAction.
                            steer = Integer.MIN_VALUE == angle ? 0 : abs >= 25736 && abs <= 102944 ? GameCanvas.sign(diff) : 0;
                        }
                        if (steer != 0) {
                            // Turn rate is 2.0 plus 0.01 of forward speed, per 1024 time units.
                            // Reversing gets the base rate only. For example, speed 3276800 gives
                            // 32750 + 131072 = 163822, and over delta 16 that is a turn of 2559.
                            turn = steer * ((this.speed < 0 ? 0 : GameCanvas.mulFixed(this.speed, 655)) + 131072) * delta >> 10;
                        }
                    }
                    if (!GameCanvas.relativeSteering && uTurn) {
                        uTurnDelay = Math.max(0, uTurnDelay - delta);
                        // When the U-turn budget is spent, the sequence ends and two upshifts pull
                        // away from gear 0.
                        if (uTurnAngle <= 0) {
                            uTurn = false;
                            this.speedUp();
                            this.speedUp();
                        }
                    }
                    int diff;
                    // settle towards the nearest axis-aligned heading
                    if (0 == turn && Math.abs(turn = GameCanvas.sign(diff = GameCanvas.angleDiff(102944 * ((this.pose[3] + 51472) / 102944),
                            this.pose[3])) * (delta * 65536) >> 10) > Math.abs(diff)) {
                        turn = diff;
                    }
                    if (turn != 0) {
                        // floorMod keeps the heading in [0, 411776) after the turn.
                        this.pose[3] = GameCanvas.floorMod(this.pose[3] + turn, 411776);
                    }
                    // Checks the 3-tile cell under the vehicle and its four neighbours. Pass 0 is
                    // the centre, and passes 1 to 4 are left, right, up and down.
                    for (int side = 0; side < 5; ++side) {
                        int col = (this.posX >> GameCanvas.tileShift) / 3;
                        int row = (this.posY >> GameCanvas.tileShift) / 3;
                        switch (side) {
                            case 1:
                                col--;
                                break;
                            case 2:
                                col++;
                                break;
                            case 3:
                                row--;
                                break;
                            case 4:
                                row++;
                                break;
                            default:
                                break;
                        }
                        if (col >= 0 && row >= 0 && col < GameCanvas.mapCols && row < GameCanvas.mapRows) {
                            // Only tile types 34 to 36 react. 34 and 35 become type 0, 36 becomes
                            // 9, and 34 also rewrites four cell values around the cell centre.
                            // Other types skip to the next neighbour.
                            int tile = GameCanvas.tileTypes[row * GameCanvas.mapCols + col] - 34;
                            int newTile;
                            switch (tile) {
                                case 0: {
                                    newTile = 0;
                                    int px = (col << GameCanvas.tileShift) * 3 + (GameCanvas.tileWidth >> 1);
                                    int py = (row << GameCanvas.tileShift) * 3 + (GameCanvas.tileHeight >> 1);
                                    GameCanvas.setCellValue(px, py, 567);
                                    GameCanvas.setCellValue(px - GameCanvas.tileWidth, py, 393);
                                    GameCanvas.setCellValue(px, py + GameCanvas.tileHeight, 393);
                                    GameCanvas.setCellValue(px - GameCanvas.tileWidth, py + GameCanvas.tileHeight, 393);
                                    break;
                                }
                                case 1:
                                    newTile = 0;
                                    break;
                                case 2:
                                    newTile = 9;
                                    break;
                                default:
                                    continue;
                            }
                            GameCanvas.setTileType(col * 3 << GameCanvas.tileShift, row * 3 << GameCanvas.tileShift, newTile);
                            // Decorations are stored as triples with x at p+1 and y at p+2. The
                            // first one inside the changed cell spawns the effect for the tile and
                            // is marked removed with -1.
                            int end = GameCanvas.decorationCount * 3;
                            for (int p = 0; p < end; p += 3) {
                                if (col == (GameCanvas.decorations[p + 1] >> GameCanvas.tileShift) / 3
                                        && row == (GameCanvas.decorations[p + 2] >> GameCanvas.tileShift) / 3) {
                                    GameCanvas.spawnEffectAt(GameCanvas.tileSizes[tile], this.posX, this.posY, 0, null);
                                    GameCanvas.decorations[p] = -1;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        this.stepPhysics(delta);
        // The player's hidden on-foot object copies the vehicle's raw position and heading, so
        // exiting starts from where the vehicle is.
        GameCanvas.player.setPositionRaw(this.pose[0], this.pose[1]);
        GameCanvas.player.pose[3] = this.pose[3];
    }

    /**
     * A pickup expires once modeTime passes 10000. dropPickup resets that timer. It is collected
     * only while the player is on foot and within stats[4] (Chebyshev distance, 16.16) of it.
     */
    private void processPickup() {
        if (this.modeTime > 10000) {
            this.setEnabled(false);
            return;
        }
        if (null == selected && this.distanceTo(GameCanvas.player) < this.stats[4]) {
            this.setEnabled(false);
            switch (this.subType) {
                case 0:
                    GameCanvas.addScore(15);
                    return;
                case 1:
                    GameCanvas.addScore(30);
                    return;
                case 2:
                    GameCanvas.addScore(35);
                    return;
                case 3:
                    // Subtype 3 adds an item through the entry of weapon 4 in links. Subtypes 0 to
                    // 2 add score.
                    GameCanvas.addItem(GameCanvas.links[4][0], GameCanvas.links[4][5]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws by kind, then the status overlays. Disabled units draw nothing.
     */
    public final void draw(Painter graphics) {
        if (0 != (this.flags & 1)) {
            return;
        }
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.drawSprite(graphics);
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                this.drawUnit(graphics);
                break;
            }
            case 12: {
                this.drawUnit(graphics);
                // Kind 12 adds an extra frame only while alive and chasing (aiState 1).
                if (0 != (this.flags & 2) || 1 != this.aiState) break;
                short[][] frames = GameCanvas.tileClip[31];
                short frame = frames[GameCanvas.wrapAngle(this.pose[3], frames.length, false)][0];
                GameCanvas.drawFrame(graphics, frame, this.posX, this.posY);
                break;
            }
            case 14: {
                if (this.typeCode == 41) {
                    this.drawLabel(graphics);
                }
                if (this.mode == 1) {
                    GameCanvas.drawFrame(graphics, 1368, this.posX, this.posY);
                }
                break;
            }
            case 16: {
                this.drawLabel(graphics);
                break;
            }
            case 13: {
                switch (this.subType) {
                    case 0:
                    case 1:
                    case 2: {
                        GameCanvas.drawFrame(graphics, 993, this.posX, this.posY);
                        break;
                    }
                    case 3: {
                        GameCanvas.drawFrame(graphics, 1048, this.posX, this.posY);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Flag 4 takes precedence over 0x800 when both are set, so only one overlay frame is
        // drawn.
        if (0 != (this.flags & 4)) {
            GameCanvas.drawFrame(graphics, 994, this.posX, this.posY);
        } else if (0 != (this.flags & 0x800)) {
            GameCanvas.drawFrame(graphics, 1082, this.posX, this.posY);
        }
        // The selection marker shows only on the selected vehicle and only while the player is on
        // foot.
        if (this != selected || GameCanvas.player.isDriving()) return;
        GameCanvas.drawFrame(graphics, 984, this.posX, this.posY);
    }

    /**
     * Routes an input code to the player (kind 2) or the driven vehicle (kind 9). Every other
     * kind, and any disabled unit, ignores input.
     */
    public final boolean handleAction(int code) {
        if (0 != (this.flags & 1)) {
            return false;
        }
        switch (this.kind) {
            case 2: {
                return this.handleOnFootAction(code);
            }
            case 9: {
                return this.handleDriverAction(code);
            }
            default:
                return false;
        }
    }

    /**
     * Handles player input on foot. The result is always false, so callers see these codes as
     * unconsumed.
     */
    private boolean handleOnFootAction(int code) {
        if (0 == (this.flags & 0x4000) && !GameCanvas.inputBlocked) {
            switch (code) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (9 == this.mode) {
                        // Direction codes change the vault heading in mid-air.
                        this.pose[3] = Gangster.pickAngle();
                    }
                    break;
                case 5:
                    // Cycles from the next weapon onwards and wraps through links. The first index
                    // with ammo wins. If none has ammo after a full loop, the current weapon
                    // stays.
                    for (int i = 1; i < GameCanvas.links.length && !Gangster.trySelectWeapon((currentWeapon + i) % GameCanvas.links.length); ++i) {
                    }
                    break;
                case 6:
                    targetCycle++;
                    this.targetUnit = GameCanvas.findTarget(currentWeapon, this, targetCycle);
                    break;
                case 11:
                    // Boarding needs a selected vehicle and is refused while already driving or
                    // vaulting.
                    if (null != selected && this.mode != 8 && this.mode != 9) {
                        this.enterVehicle(false);
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Handles driving input. Code 11 exits. The direction codes either shift gears directly
     * (relative mode) or accelerate or brake depending on how they compare with the heading
     * (absolute mode).
     */
    private boolean handleDriverAction(int code) {
        if (!GameCanvas.inputBlocked) {
            if (code == 11) {
                boolean canExit;
                if (GameCanvas.player.isDriving()) {
                    canExit = true;
                    for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                        Gangster other = GameCanvas.sprites[i];
                        // Exit is refused while any marker of type 25 or 41 is raised (subType not
                        // 0) or has the vehicle in its zone.
                        if ((other.typeCode == 25 || other.typeCode == 41) && (0 != other.subType || other.isSelectedNear())) {
                            canExit = false;
                            break;
                        }
                    }
                } else {
                    canExit = false;
                }
                if (canExit) {
                    GameCanvas.player.dropSelected();
                    uTurn = false;
                }
            } else if (GameCanvas.relativeSteering) {
                switch (code) {
                    case 0: {
                        boolean changed = false;
                        // Keeps shifting up while each new gear's target is still at or below the
                        // current speed. changed is set only by those shifts, so a single shift
                        // that moves past the current speed returns false.
                        while (this.speedUp() && this.targetSpeed <= driverSpeed) {
                            changed = true;
                        }
                        return changed;
                    }
                    case 2: {
                        boolean changed = false;
                        while (this.speedDown() && this.targetSpeed >= driverSpeed) {
                            changed = true;
                        }
                        return changed;
                    }
                    default:
                        break;
                }
            } else {
                switch (code) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // A direction within a quarter turn of the vehicle's heading accelerates.
                        // Anything further round brakes, and braking down to gear 0 arms a U-turn.
                        if (Math.abs(GameCanvas.angleDiff(Gangster.pickAngle(), selected.pose[3])) <= 102944) {
                            return this.speedUp();
                        }
                        return this.speedDown();
                    }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * True when every requiredFlags bit is set and no excludedFlags bit is set. A required mask of
     * 0 matches anything.
     */
    public final boolean hasFlags(int requiredFlags, int excludedFlags) {
        if ((this.flags & requiredFlags) == requiredFlags && (this.flags & excludedFlags) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests a pixel point against this unit's oriented box. A Chebyshev pre-check against the
     * larger extent rejects far points cheaply. The offset is then projected onto the heading
     * (limit stats[4]) and onto its perpendicular (limit stats[5]).
     */
    public final boolean isWithinRange(int targetX, int targetY) {
        int xDif = targetX - this.posX;
        int yDif = targetY - this.posY;
        if (Math.max(Math.abs(xDif), Math.abs(yDif)) > Math.max(this.stats[4], this.stats[5]) >> 16) {
            return false;
        }
        tempVecA[0] = xDif << 16;
        tempVecA[1] = yDif << 16;
        tempVecB[0] = GameCanvas.cosOf(this.pose[3]);
        tempVecB[1] = GameCanvas.sinOf(this.pose[3]);
        int dist = Math.abs(GameCanvas.dotProduct2(tempVecA, tempVecB));
        GameCanvas.rotate90(tempVecB, tempVecB);
        int distL = Math.abs(GameCanvas.dotProduct2(tempVecA, tempVecB));
        if (dist < this.stats[4] && distL < this.stats[5]) {
            return true;
        }
        return false;
    }

    /**
     * Body type 0 is an oriented box from computeBounds, and 1 is a circle from computeCircle. Mixed
     * pairs always pass the box first. Results go through the static temp vectors, so this must
     * not be re-entered during a call. Unknown body types build a discarded message and never
     * collide.
     */
    public final boolean collidesWith(Gangster other) {
        if (-1 == this.bodyType || -1 == other.bodyType) {
            return false;
        }
        if (1 != this.bodyType && 0 != this.bodyType) {
            new StringBuffer().append("Unknown intersection body type: ").append(this.bodyType).toString();
            return false;
        }
        if (1 != other.bodyType && 0 != other.bodyType) {
            new StringBuffer().append("Unknown intersection body type: ").append(other.bodyType).toString();
            return false;
        }
        switch (this.bodyType) {
            case 0: {
                this.computeBounds(tempVecA);
                switch (other.bodyType) {
                    case 0: {
                        other.computeBounds(tempVecB);
                        return GameCanvas.rectsIntersect(tempVecA, tempVecB);
                    }
                    case 1: {
                        other.computeCircle(tempVecB);
                        return GameCanvas.rectsOverlap(tempVecA, tempVecB);
                    }
                    default:
                        return false;
                }
            }
            case 1: {
                this.computeCircle(tempVecA);
                switch (other.bodyType) {
                    case 0: {
                        other.computeBounds(tempVecB);
                        return GameCanvas.rectsOverlap(tempVecB, tempVecA);
                    }
                    case 1: {
                        other.computeCircle(tempVecB);
                        return GameCanvas.circlesOverlap(tempVecA, tempVecB);
                    }
                    default:
                        return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Writes an axis-aligned box {minX, minY, maxX, maxY} in 16.16. Stats 4 and 5 swap when the
     * heading is within an eighth turn (51472) of a quarter or three-quarter turn, so the long
     * side follows the vehicle. Each side grows by 1 so that touching boxes overlap.
     */
    private void computeBounds(int[] dst) {
        int xOffsetIx = 4;
        int yOffsetIx = 5;
        int angle = this.pose[3];
        if (angle > 51472 && angle < 154416 || angle > 257360 && angle < 360304) {
            xOffsetIx = 5;
            yOffsetIx = 4;
        }
        dst[0] = this.pose[0] - this.stats[xOffsetIx] - 1;
        dst[2] = this.pose[0] + this.stats[xOffsetIx] + 1;
        dst[1] = this.pose[1] - this.stats[yOffsetIx] - 1;
        dst[3] = this.pose[1] + this.stats[yOffsetIx] + 1;
    }

    /**
     * Writes {centreX, centreY, radius} with radius stats[4] + 1, in 16.16.
     */
    private void computeCircle(int[] outVec) {
        outVec[0] = this.pose[0];
        outVec[1] = this.pose[1];
        outVec[2] = this.stats[4] + 1;
    }

    /**
     * Takes whole pixels and stores them as 16.16 with no fraction.
     */
    public final void setPosition(int x, int y) {
        this.pose[0] = x << 16;
        this.pose[1] = y << 16;
        this.syncCoords();
    }

    /**
     * The arithmetic shift floors, so pixel coordinates round towards negative infinity. sortY
     * stays put while 0x20000 is set (vaulting).
     */
    private void syncCoords() {
        this.posX = this.pose[0] >> 16;
        this.posY = this.pose[1] >> 16;
        if (0 == (this.flags & 0x20000)) {
            this.sortY = this.posY;
        }
    }

    /**
     * Takes coordinates that are already in 16.16, keeping the fraction.
     */
    public final void setPositionRaw(int x, int y) {
        this.pose[0] = x;
        this.pose[1] = y;
        this.syncCoords();
    }

    public final void setHeading(int direction) {
        this.pose[3] = GameCanvas.normalizeAngle(direction);
    }

    public final void setHeadingFromDelta(int deltaX, int deltaY) {
        this.setHeading(GameCanvas.atan2Fixed(deltaX, deltaY));
    }

    /**
     * Chebyshev distance in 16.16: the larger of the axis differences, not the straight-line
     * length.
     */
    public final int distanceTo(Gangster other) {
        return Math.max(Math.abs(other.pose[0] - this.pose[0]), Math.abs(other.pose[1] - this.pose[1]));
    }

    public final int distanceToPoint(int[] point) {
        return Math.max(Math.abs(point[0] - this.pose[0]), Math.abs(point[1] - this.pose[1]));
    }

    /**
     * Starts a path from its beginning. turnDistance is the remaining length at which advancePath
     * stops.
     */
    private void startPath(int[][] waypoints, int turnDistance) {
        this.path = waypoints;
        this.pathMargin = turnDistance;
        this.pathPos = 0;
        this.flags |= 0x10000;
    }

    /**
     * Loads the route named by pathId. It returns false and leaves the path untouched when pathId
     * is -1.
     */
    public final boolean followRoute() {
        if (-1 == this.pathId) {
            return false;
        }
        this.startPath(GameCanvas.getRoute(this.pathId), 0);
        return true;
    }

    /**
     * Clearing 0x10000 drops the path-following flag. Kind 7 goes back to standing (aiState 3)
     * rather than wandering.
     */
    public final void endPath(boolean fullStop) {
        this.path = null;
        this.flags &= 0xFFFEFFFF;
        // A non-full stop only drops the path and keeps mode and speed. A full stop also resets
        // the walker or releases the 0x2000 lock on kind 8.
        if (!fullStop) return;
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                if (null != this.companionUnit) {
                    // The companion callback fires before companionUnit is cleared, because it
                    // needs both slots.
                    GameCanvas.onWalkArrived(this.slot, this.companionUnit.slot);
                }
                this.companionUnit = null;
                this.setMode(0);
                this.speed = 0;
                if (7 != this.kind) {
                    this.aiState = 0;
                    break;
                }
                this.aiState = 3;
                return;
            }
            case 8: {
                this.setMode(0);
                this.flags &= 0xFFFFDFFF;
                break;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Moves one step along the path. It returns false and ends the path when the rest is within
     * pathMargin or when no heading exists at the new position. A dead unit (0x4000) stays where
     * it is.
     */
    private boolean advancePath(int stepTime) {
        if (null == this.path) {
            return false;
        }
        if (0 != (this.flags & 0x4000)) {
            return false;
        }
        if (GameCanvas.pathLength(this.path) - this.pathPos <= this.pathMargin) {
            this.endPath(true);
            return false;
        }
        // Progress is speed per 1024 time units. For example, 2949120 over step 16 adds 46080,
        // about 0.7 px.
        this.pathPos += this.speed * stepTime >> 10;
        int dir = GameCanvas.pathHeadingAt(this.path, this.pathPos, 0);
        if (dir == Integer.MIN_VALUE) {
            this.endPath(true);
            return false;
        }
        this.pose[3] = dir;
        GameCanvas.moveAlongPath(this.pose, this.path, this.pathPos);
        this.syncCoords();
        return true;
    }

    public final void setEnabled(boolean value) {
        if (value) {
            this.flags &= 0xFFFFFFFE;
            return;
        }
        this.flags |= 1;
    }

    public final boolean isEnabled() {
        if (0 == (this.flags & 1)) {
            return true;
        }
        return false;
    }

    /**
     * Dead means flag 0x2, which die sets and resetKind clears.
     */
    public final boolean isAlive() {
        if (0 == (this.flags & 2)) {
            return true;
        }
        return false;
    }

    /**
     * true clears 0x80, and canCollideWith allows contact only when neither side has it.
     */
    private void setCollidable(boolean collidable) {
        if (collidable) {
            this.flags &= 0xFFFFFF7F;
            return;
        }
        this.flags |= 0x80;
    }

    /**
     * A null other stands for static scenery and always collides.
     */
    public final boolean canCollideWith(Gangster other) {
        if (null == other) {
            return true;
        }
        if (0 == ((other.flags | this.flags) & 0x80)) {
            return true;
        }
        return false;
    }

    /**
     * Contact callback from physics, with the other body (null for scenery) and the contact
     * impulse.
     */
    public final void onEvent(Gangster subject, int impulseX, int impulseY) {
        switch (this.kind) {
            case 2: {
                if (null != subject && 0 == subject.speed) {
                    // The player's push counter runs only against a stationary body while a
                    // direction is held.
                    Gangster.pushing = Integer.MIN_VALUE != Gangster.pickAngle();
                }
                break;
            }
            case 9: {
                this.handleCrash(subject, impulseX, impulseY);
                return;
            }
            case 11: {
                if (null != this.targetUnit && subject == this.targetUnit) {
                    // Kind 11 stops dead when it touches the unit it is pursuing.
                    this.speed = 0;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Crash response of the driven vehicle: sets collided for the speed cap in the next step,
     * throws sparks on hard hits, and rams other vehicles.
     */
    private void handleCrash(Gangster other, int dx, int dy) {
        if (null != other) {
            if (!collided) {
                GameCanvas.subVec2(GameCanvas.scratchVecA, this.pose, other.pose);
                GameCanvas.setFromPolar(GameCanvas.scratchVecB, this.pose[3], 65536);
                // (this - other) · heading < 0 means the other body lies ahead, so only frontal
                // hits cap speed. Being hit from behind does not.
                collided = GameCanvas.dotProduct2(GameCanvas.scratchVecA, GameCanvas.scratchVecB) < 0;
            }
        } else {
            collided = true;
        }
        int impact;
        // Above 40.0 impact, an effect is placed on the body's edge. The impact direction relative
        // to the heading scales the local extents, and the result is rotated back to world space.
        if ((impact = GameCanvas.approxLength(dx, dy)) > 2621440) {
            int relative = GameCanvas.atan2Fixed(dx, dy) - this.pose[3];
            int offX = GameCanvas.mulFixed(GameCanvas.cosOf(relative), this.stats[4]);
            int offY = GameCanvas.mulFixed(GameCanvas.sinOf(relative), this.stats[5]);
            int cos = GameCanvas.cosOf(this.pose[3]);
            int sin = GameCanvas.sinOf(this.pose[3]);
            GameCanvas.spawnEffectAt(6, this.posX - (GameCanvas.mulFixed(offX, cos) - GameCanvas.mulFixed(offY, sin) >> 16),
                    this.posY - (GameCanvas.mulFixed(offX, sin) + GameCanvas.mulFixed(offY, cos) >> 16), 5, null);
        }
        if (null == other) {
            // Against scenery the heading reverts to its value before the step, which undoes any
            // turn into the wall.
            this.pose[3] = this.prevVector[3];
            return;
        }
        switch (other.kind) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Ram damage is the impact in whole units, and the 1000 cooldown allows one hit
                // per second of time units across all collisions.
                if (impact > 2621440 && crashCooldown == 0) {
                    crashCooldown = 1000;
                    other.receiveAttack(GameCanvas.mulFixed(65536, impact) >> 16, this);
                }
                break;
            default:
                break;
        }
    }

    public final void setType(int value) {
        if (value == this.kind) {
            return;
        }
        this.kind = value;
    }

    /**
     * modeTime restarts only on a real mode change.
     */
    public final void setMode(int mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        this.modeTime = 0;
    }

    /**
     * Ranks how much this unit wants subject: a base by kind, with a larger base for the current
     * target, minus Chebyshev distance. A dead or disabled unit with a positive base scores 0.
     * Kinds with no base return only the negative distance.
     */
    public final int targetScore(Gangster subject) {
        // maxDist is a bound built from the map size, so the base bonuses exceed any in-map
        // distance.
        int maxDist = GameCanvas.mapCols * GameCanvas.originX + GameCanvas.mapRows * GameCanvas.originY;
        int targetDist = 0;
        if (this.targetUnit == subject) {
            switch (this.kind) {
                case 3:
                case 4:
                    targetDist = maxDist * 3;
                    break;
                case 5:
                case 6:
                case 7:
                    targetDist = maxDist << 2;
                    break;
                case 8:
                case 10:
                    targetDist = maxDist;
                    break;
                case 11:
                case 12:
                    targetDist = maxDist << 1;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.kind) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                    targetDist = maxDist;
                    break;
                default:
                    break;
            }
        }
        if (targetDist > 0 && 0 != (this.flags & 3)) {
            return 0;
        }
        targetDist -= Math.max(Math.abs(this.pose[0] - subject.pose[0]), Math.abs(this.pose[1] - subject.pose[1]));
        return targetDist;
    }

    /**
     * Searches for actors at a pixel point while excluding this unit. It tags itself with
     * 0x10000000 and excludes that bit, then clears the tag, so it must not be interrupted between
     * the two writes.
     */
    public final Object queryObjects(int x, int y, int requiredFlags, int excludedFlags) {
        this.flags |= 0x10000000;
        Object found = GameCanvas.findActorAt(x, y, requiredFlags, excludedFlags | 0x10000000);
        this.flags &= 0xEFFFFFFF;
        return found;
    }

    /**
     * Palette slot of a template's first frame. hasPaletteVariant uses it to check whether a
     * palette exists.
     */
    public static int paletteSpriteOf(int templateIndex) {
        short[][] frames = GameCanvas.tileClip[GameCanvas.objectTemplates[templateIndex][1]];
        return GameCanvas.findFrameIndex(frames[0][0]);
    }

    /**
     * Effect 9 for characters and 5 for vehicles, each with parameter 10.
     */
    public final void playEffect() {
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                GameCanvas.spawnEffectAt(9, this.posX, this.posY, 10, null);
                return;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                GameCanvas.spawnEffectAt(5, this.posX, this.posY, 10, null);
                break;
            }
            default:
                break;
        }
        return;
    }

    public final void spawnBloodEffect() {
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                GameCanvas.spawnEffectAt(9, this.posX, this.posY, 10, null);
                break;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Applies an attack with the kind's reaction. Flag 0x400 halves damage (30 becomes 15).
     * Rewards and a broadcast follow only when the hit kills.
     */
    public final boolean receiveAttack(int damage, Gangster attacker) {
        if (this.health == 0) {
            return false;
        }
        if (0 != (this.flags & 0x400)) {
            damage = damage * 50 / 100;
        }
        switch (this.kind) {
            case 12: {
                // A kind-12 vehicle that is moving and below half health spawns a unit that chases
                // its current target, then stops (mode 0).
                if (0 != this.mode && 50 > this.health * 100 / this.stats[2]) {
                    Gangster unit = null;
                    if (this.findFreeSpot(tempVecA, 0)) {
                        unit = this.spawnUnit(tempVecA[0], tempVecA[1]);
                    }
                    if (unit != null) {
                        unit.startChase(this.targetUnit);
                    }
                    this.setMode(0);
                    break;
                }
                this.pursue(attacker);
                break;
            }
            case 11: {
                this.pursue(attacker);
                break;
            }
            case 5:
            case 6:
            case 7: {
                this.checkGangstersAttack(attacker);
                break;
            }
            case 3:
            case 4: {
                this.fleeFrom(attacker);
                break;
            }
            default:
                break;
        }
        boolean result = this.takeDamage(damage);
        if (this.health != 0) return result;
        // Kills by the player on foot or in a vehicle raise gang power (vehicles) or healthValue
        // (characters), and adjust gang relations.
        if (2 == attacker.kind || 9 == attacker.kind) {
            if (this.isVehicle()) {
                GameCanvas.addGangPower(5, 196608);
            } else {
                ++GameCanvas.healthValue;
            }
            GameCanvas.onGangChange(attacker.gang, this.gang);
        }
        GameCanvas.broadcastToSprites(attacker);
        return result;
    }

    /**
     * Returns true only when positive damage was applied. Dead units, 0x1000 and the
     * invulnerability of kinds 2 and 9 absorb everything.
     */
    public final boolean takeDamage(int damage) {
        if (this.health == 0) {
            return false;
        }
        if (0 != (this.flags & 0x1000)) {
            return false;
        }
        if ((this.kind == 2 || this.kind == 9) && Gangster.invulnerable) {
            return false;
        }
        // Health clamps to 0, so die runs once. Later calls return early on health 0.
        if ((this.health -= damage) <= 0) {
            this.health = 0;
            this.die();
        }
        if (damage > 0) {
            return true;
        }
        return false;
    }

    private void die() {
        // 0x4082 sets dead (2), non-collidable (0x80) and the 0x4000 lock in one step.
        this.flags |= 0x4082;
        switch (this.kind) {
            case 2: {
                this.dieOnFoot();
                Gangster.currentWeapon = 0;
                GameCanvas.playerDied();
                GameCanvas.queuePopup(GameCanvas.stringTable[152]);
                GameCanvas.vibrate(500);
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.dieOnFoot();
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.speed = 0;
                this.setMode(3);
                GameCanvas.spawnEffect(23, this.pose, null);
                GameCanvas.shakeScreen(1000, 15);
                // Destroying the driven vehicle kills the player as well. The player's prevVector
                // is set to its current pose before it is placed beside the wreck.
                if (this == selected) {
                    GameCanvas.player.prevVector[0] = GameCanvas.player.pose[0];
                    GameCanvas.player.prevVector[1] = GameCanvas.player.pose[1];
                    GameCanvas.player.prevVector[3] = GameCanvas.player.pose[3];
                    GameCanvas.player.dropSelected();
                    GameCanvas.player.health = 0;
                    GameCanvas.player.die();
                }
                // Vehicle types 38 and 39 are removed on death rather than left as wrecks.
                if (this.typeCode == 38 || this.typeCode == 39) {
                    this.setEnabled(false);
                }
                GameCanvas.explode(3276800, 100, this.pose, false);
                break;
            }
            default:
                break;
        }
        // Notifies the level after any kind-specific handling, so state such as mode 3 is already
        // set.
        GameCanvas.onActorDied(this.slot);
    }

    /**
     * For each living character of kinds 1 and 3 to 7 not already knocked down, looks for a
     * vehicle (flag 32, not disabled) at its position. Damage is a lerp from 0 to full health as
     * the vehicle's absolute speed goes from 0 to 60.0, capped there.
     */
    public static void applyRunOverDamage() {
        for (int i = 0; i < GameCanvas.sprites.length; ++i) {
            Gangster gangster = GameCanvas.sprites[i];
            if (0 != (gangster.flags & 3)) continue;
            switch (gangster.kind) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    Gangster vehicle;
                    if (4 != gangster.mode
                            && (vehicle = (Gangster) gangster.queryObjects(gangster.posX, gangster.posY, 32, 1)) != null
                            && gangster.receiveAttack(GameCanvas.lerp(0, gangster.stats[2], 0, 3932160, Math.min(3932160, Math.abs(vehicle.speed))), vehicle)) {
                        // Survivors are knocked down in mode 4, drawn under everything, and get up
                        // after 3000 in applyMotion. A kill sprays an effect and leaves a
                        // 500-time-unit blood trail behind the vehicle.
                        if (gangster.health > 0) {
                            gangster.setMode(4);
                            gangster.sortY = Integer.MIN_VALUE;
                            break;
                        }
                        GameCanvas.spawnEffectAt(9, gangster.posX, gangster.posY, 10, null);
                        vehicle.flashTime = 500;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final boolean isVehicle() {
        switch (this.kind) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Handles shared character timers and the path step. It returns true when the caller must skip
     * its own movement: dead (mode 3) or knocked down (mode 4).
     */
    private boolean applyMotion(int stepTime) {
        if (this.mode == 3) {
            return true;
        }
        // prevVector is saved every step so that callers can roll back a blocked move.
        this.prevVector[0] = this.pose[0];
        this.prevVector[1] = this.pose[1];
        this.prevVector[3] = this.pose[3];
        switch (this.mode) {
            case 4: {
                if (this.modeTime > 3000) {
                    this.setMode(0);
                }
                return true;
            }
            case 5: {
                // Mode 5 is a short alert pause that returns to standing after 1000.
                if (this.modeTime > 1000) {
                    this.setMode(0);
                }
                break;
            }
            case 6: {
                // The attack modes last as long as exceedsCapacity allows for the weapon stored in
                // subType. A ranged attack (6) ends in the alert pause, and melee (7) ends
                // standing.
                if (GameCanvas.exceedsCapacity(this.subType, this.modeTime)) {
                    this.setMode(5);
                }
                break;
            }
            case 7: {
                if (GameCanvas.exceedsCapacity(this.subType, this.modeTime)) {
                    this.setMode(0);
                }
                break;
            }
            default:
                break;
        }
        if (null != this.path) {
            this.advancePath(stepTime);
        }
        return false;
    }

    /**
     * The clip is chosen by mode, and mode 10 reuses walk clip 2. The animation loops every 700:
     * with 4 frames and modeTime 350, frame 2 is shown. The filter is reset after drawing so it does
     * not affect later sprites.
     */
    private void drawSprite(Painter g) {
        if (8 == this.mode) {
            return;
        }
        int clipIx = this.mode;
        if (10 == this.mode) {
            clipIx = 2;
        }
        short[][] frames = GameCanvas.tileClip[this.stats[1] + clipIx];
        int frameIx = GameCanvas.wrapAngle(this.pose[3], frames.length, false);
        short[] fps = frames[frameIx];
        int fIx = this.modeTime * fps.length / 700 % fps.length;
        short frame = fps[fIx];
        int clut = GameCanvas.findFrameIndex(frame);
        GameCanvas.applyPalette(clut, this.paletteVariant);
        GameCanvas.drawFrame(g, frame, this.posX, this.posY);
        GameCanvas.applyPalette(clut, 0);
    }

    /**
     * For example, speed 2949120 at delta 16 moves 46080, about 0.7 px. The product overflows int
     * once velocity times stepTime passes 2^31, which happens past delta 728 at this speed.
     */
    private void moveAlongHeading(int stepTime, int velocity) {
        if (velocity == 0) {
            return;
        }
        int stepSize = velocity * stepTime >> 10;
        this.pose[0] += GameCanvas.mulFixed(stepSize, GameCanvas.cosOf(this.pose[3]));
        this.pose[1] += GameCanvas.mulFixed(stepSize, GameCanvas.sinOf(this.pose[3]));
    }

    /**
     * Attacks through GameCanvas.fireWeapon. It returns false only when the weapon did not fire. A
     * living shooter stops, faces the aim point and enters the melee (7) or ranged (6) attack
     * mode.
     */
    private boolean tryFire(int weapon, Gangster target) {
        int[] targetPosition = GameCanvas.fireWeapon(weapon, this, target);
        if (null == targetPosition) {
            return false;
        }
        if (this.mode == 3) {
            return true;
        }
        this.speed = 0;
        this.setHeadingFromDelta(targetPosition[0] - this.pose[0], targetPosition[1] - this.pose[1]);
        // The weapon is stored so that applyMotion can time the attack mode.
        this.subType = weapon;
        if (GameCanvas.isMeleeWeapon(weapon)) {
            this.setMode(7);
        } else {
            this.setMode(6);
        }
        return true;
    }

    /**
     * Walks towards target and faces it. It returns true only when already standing within
     * distance, which callers treat as ready to attack. Moving into range stops the unit, and the
     * next call returns true.
     */
    private boolean steerTowards(int stepTime, Gangster target, int distance) {
        int distToTarget = this.distanceTo(target);
        this.setHeadingFromDelta(target.pose[0] - this.pose[0], target.pose[1] - this.pose[1]);
        if (this.mode == 0) {
            this.speed = 0;
            if (distToTarget < distance) {
                return true;
            }
            // Out of range while standing switches to walking, and the step below moves in the
            // same call.
            this.setMode(2);
        }
        if (this.mode == 2) {
            if (distToTarget < distance) {
                this.setMode(0);
            } else {
                this.speed = 2949120;
                this.moveAlongHeading(stepTime, this.speed);
                Object colliding = this.queryObjects(this.pose[0] >> 16, this.pose[1] >> 16, 64, 1);
                if (null != colliding) {
                    // A blocked step rolls back to the saved pose and stands.
                    this.setMode(0);
                    this.pose[0] = this.prevVector[0];
                    this.pose[1] = this.prevVector[1];
                    // If a vehicle still covers the rolled-back spot, the unit steps 2 px away
                    // from its centre on each axis to get free.
                    if (colliding != GameCanvas.instance && ((Gangster) colliding).isVehicle()
                            && colliding.equals(this.queryObjects(this.pose[0] >> 16, this.pose[1] >> 16, 64, 1))) {
                        Gangster collidingUnit = (Gangster) colliding;
                        this.pose[0] -= 131072 * GameCanvas.sign(collidingUnit.pose[0] - this.prevVector[0]);
                        this.pose[1] -= 131072 * GameCanvas.sign(collidingUnit.pose[1] - this.prevVector[1]);
                    }
                }
                this.syncCoords();
            }
        }
        return false;
    }

    /**
     * Makes this unit walk in a straight line to other's current position in mode 10, stopping
     * distance short. The companion is recorded for the arrival callback in endPath.
     */
    public final void linkWith(Gangster other, int distance) {
        int[][] waypoints = new int[2][5];
        System.arraycopy(this.pose, 0, waypoints[0], 0, 3);
        System.arraycopy(other.pose, 0, waypoints[1], 0, 3);
        // Fills in segment data in the spare slots of each waypoint before the path is used.
        GameCanvas.computeSegmentDistances(waypoints);
        this.aiState = 2;
        this.companionUnit = other;
        this.setMode(10);
        this.speed = 2949120;
        this.startPath(waypoints, distance);
    }

    /**
     * Pickups dropped on death: kinds 5 and 6 drop two, 1179648 (18 px) either side.
     */
    private void dieOnFoot() {
        this.speed = 0;
        this.setMode(3);
        switch (this.kind) {
            case 1:
            case 3:
            case 4: {
                Gangster.dropPickup(0, this.pose[0], this.pose[1]);
                break;
            }
            case 5: {
                Gangster.dropPickup(1, this.pose[0] - 1179648, this.pose[1]);
                Gangster.dropPickup(3, this.pose[0] + 1179648, this.pose[1]);
                break;
            }
            case 6: {
                Gangster.dropPickup(2, this.pose[0] - 1179648, this.pose[1]);
                Gangster.dropPickup(3, this.pose[0] + 1179648, this.pose[1]);
                break;
            }
            default:
                break;
        }
        // The corpse draws under all living units.
        this.sortY = Integer.MIN_VALUE;
    }

    /**
     * Boards the selected vehicle. A locked vehicle (0x2000) refuses with a popup unless restoring
     * is set. An occupied vehicle (mode not 0) either starts a robbery (50%) or ejects its driver,
     * and counts as a theft.
     */
    public final void enterVehicle(boolean restoring) {
        if (null == selected) {
            return;
        }
        if (!restoring && 0 != (selected.flags & 0x2000)) {
            GameCanvas.queuePopup(GameCanvas.stringTable[157]);
            return;
        }
        // The player's mode 8 marks it as driving, and it is disabled at the end of this method,
        // so it stops updating and drawing.
        this.setMode(8);
        if (!restoring) {
            GameCanvas.handleKeyPress(selected.slot);
            // Only an occupied vehicle (mode not 0), outside activeMode 5 and not of kind 8,
            // triggers the robbery-or-eject roll. Kinds 11 and 12 and type 39 always eject.
            if (5 != GameCanvas.activeMode && selected.kind != 8 && 0 != selected.mode) {
                if (11 != selected.kind && 12 != selected.kind && selected.typeCode != 39 && GameCanvas.randomInt(100) < 50) {
                    GameCanvas.startHostageDrive(false, 30000);
                } else {
                    selected.spawnUnit(this.posX, this.posY);
                    if (12 == selected.kind) {
                        GameCanvas.addGangPower(5, 196608);
                    }
                }
                GameCanvas.broadcastToSprites(this);
                GameCanvas.theftCount++;
            }
        }
        this.targetUnit = null;
        GameCanvas.retargetObjects(this, selected);
        if (null != GameCanvas.currentActor && !GameCanvas.isScreenPinned()) {
            GameCanvas.setScreen(-1);
        }
        Gangster vehicle = selected;
        int gangId = this.gang;
        // The vehicle becomes the player-driven kind 9 in mode 1 with the player's gang, starting
        // in gear 1 of its own gear table.
        vehicle.setType(9);
        vehicle.setMode(1);
        vehicle.gang = gangId;
        Gangster.gearSpeeds = GameCanvas.gearTables[vehicle.stats[6]];
        Gangster.gear = 1;
        this.speed = 0;
        this.setEnabled(false);
        // Types 38 and 39 take the player's palette, and their overlay clip comes from
        // profileFlag.
        if (selected.typeCode == 38 || selected.typeCode == 39) {
            selected.variant = !GameCanvas.profileFlag;
            selected.paletteVariant = this.paletteVariant;
        }
    }

    public final void enterVehicleChecked() {
        this.enterVehicle(false);
    }

    public final boolean isDriving() {
        if (this.mode == 8) {
            return true;
        }
        return false;
    }

    /**
     * Puts the player down at a free spot beside the selected vehicle, checked with clearance
     * stats[4]. If no side is free, nothing changes and the player stays inside.
     */
    public final void dropSelected() {
        if (null == selected || !selected.findFreeSpot(tempVecA, this.stats[4])) {
            return;
        }
        this.setPosition(tempVecA[0], tempVecA[1]);
        this.setMode(0);
        GameCanvas.retargetObjects(selected, this);
        if (5 == GameCanvas.activeMode) {
            GameCanvas.finishHostageDrive(false);
        }
        Gangster vehicle = selected;
        // The vehicle goes back to its base kind from stats[0], standing and without a gang.
        vehicle.setType(vehicle.stats[0]);
        vehicle.setMode(0);
        vehicle.gang = -1;
        // The slot is read before selected is cleared, because the key-release callback needs it.
        int slot = selected.slot;
        selected = null;
        this.setEnabled(true);
        GameCanvas.handleKeyRelease(slot);
    }

    /**
     * Maps the held direction flag to a heading: flag 1 gives 0, 2 a quarter turn, 3 a half turn
     * and 0 three quarters, checked in that order. It returns MIN_VALUE when nothing is held or
     * input is blocked.
     */
    private static int pickAngle() {
        int direction = Integer.MIN_VALUE;
        if (GameCanvas.inputBlocked) {
            return direction;
        }
        if (GameCanvas.clearedFlags[1]) {
            direction = 0;
        } else if (GameCanvas.clearedFlags[2]) {
            direction = 102944;
        } else if (GameCanvas.clearedFlags[3]) {
            direction = 205888;
        } else if (GameCanvas.clearedFlags[0]) {
            direction = 308832;
        }
        return direction;
    }

    /**
     * Keeps the current target while it is alive, enabled and on screen. Otherwise it restarts the
     * target rotation from 0.
     */
    private void refreshTarget() {
        if (null != this.targetUnit && 0 == (this.targetUnit.flags & 3) && GameCanvas.isPointInView(this.targetUnit.posX, this.targetUnit.posY)) {
            return;
        }
        Gangster.targetCycle = 0;
        this.targetUnit = GameCanvas.findTarget(Gangster.currentWeapon, this, Gangster.targetCycle);
    }

    /**
     * Accepts a weapon whose ammo slot exists (not -1) and holds a non-zero count.
     */
    public static boolean trySelectWeapon(int weapon) {
        int ammoSlot;
        if ((ammoSlot = GameCanvas.links[weapon][0]) != -1 && GameCanvas.scratch[ammoSlot] != 0) {
            Gangster.currentWeapon = weapon;
            return true;
        }
        return false;
    }

    private static void setAutoAim(boolean val) {
        Gangster.autoAimOff = !val;
    }

    /**
     * Wandering and fleeing for pedestrians. It returns true when applyMotion says the unit cannot
     * move.
     */
    private boolean stepForward(int stepTime) {
        if (this.applyMotion(stepTime)) {
            return true;
        }
        switch (this.mode) {
            case 0: {
                // A new wander leg picks a speed from 15.0 upwards, plus a random amount, and one
                // of four axis directions. The probe offset is the body extent in that direction.
                this.speed = 983040 + GameCanvas.randomInt(983040);
                int direction = GameCanvas.randomInt(4) * 102944;
                this.savedOffset[0] = GameCanvas.mulFixed(this.stats[4], GameCanvas.cosOf(direction));
                this.savedOffset[1] = GameCanvas.mulFixed(this.stats[5], GameCanvas.sinOf(direction));
                this.savedOffset[3] = direction;
                this.setMode(1);
            }
            // falls through
            case 1: {
                // The wander direction replaces the heading for the step. On success the body is
                // left facing the wander direction.
                int heading = this.pose[3];
                this.pose[3] = this.savedOffset[3];
                this.moveAlongHeading(stepTime, this.speed);
                // The step is undone and a new direction is picked when the point one extent ahead
                // is not a sidewalk tile or when any body is there.
                if (!GameCanvas.isSidewalkTile(this.pose[0] + this.savedOffset[0] >> 16, this.pose[1] + this.savedOffset[1] >> 16)
                        || null != this.queryObjects(this.pose[0] >> 16, this.pose[1] >> 16, 64, 1)) {
                    this.pose[0] = this.prevVector[0];
                    this.pose[1] = this.prevVector[1];
                    this.pose[3] = heading;
                    this.setMode(0);
                }
                this.syncCoords();
                break;
            }
            case 2: {
                // Fleeing runs at 45.0. A blocked step, or game state 35, undoes it and picks a
                // random heading across the full 411776 range.
                this.speed = 2949120;
                this.moveAlongHeading(stepTime, this.speed);
                boolean free = null == this.queryObjects(this.pose[0] >> 16, this.pose[1] >> 16, 64, 1) && 35 != GameCanvas.gameState;
                if (!free) {
                    this.pose[0] = this.prevVector[0];
                    this.pose[1] = this.prevVector[1];
                    this.pose[3] = GameCanvas.randomInt(411776);
                }
                this.syncCoords();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Moves to a pixel position and rebuilds the unit's state there. It always returns true.
     */
    public final boolean resetTo(int x, int y) {
        this.setPosition(x, y);
        this.resetKind();
        return true;
    }

    /**
     * Flees when other is within 105 px on both axes (6881280). A unit already fleeing keeps its
     * heading.
     */
    public final void fleeIfNear(Gangster other) {
        if (this.mode == 2) {
            return;
        }
        int distance = Math.max(Math.abs(this.pose[0] - other.pose[0]), Math.abs(this.pose[1] - other.pose[1]));
        int MAX_CHASE = 6881280;
        if (distance > MAX_CHASE) {
            return;
        }
        this.fleeFrom(other);
    }

    public final void fleeFrom(Gangster other) {
        if (this.mode == 2) {
            return;
        }
        if (0 != (this.flags & 3)) {
            return;
        }
        // The heading points from other towards this unit, so it moves away.
        this.setHeadingFromDelta(this.pose[0] - other.pose[0], this.pose[1] - other.pose[1]);
        this.setMode(2);
    }

    /**
     * aiState is 0 for wander, 3 to stand still, 1 to chase, and 2 to walk a linked path.
     */
    private void updateGangster(int stepTime) {
        switch (this.aiState) {
            case 0:
            case 3: {
                // A unit with a companion walks to it until within pathMargin, instead of
                // wandering.
                if (null != this.companionUnit) {
                    if (this.applyMotion(stepTime)) {
                        return;
                    }
                    this.steerTowards(stepTime, this.companionUnit, this.pathMargin);
                } else if (3 != this.aiState && this.stepForward(stepTime)) {
                    return;
                }
                Gangster enemy;
                // Enemy choice: no gang means none. A rival gang hunts the player target only when
                // its gang level is non-zero. The player's gang (0) inspects one sprite per
                // update, round robin.
                if (this.gang == -1) {
                    enemy = null;
                } else if (this.gang != 0) {
                    enemy = GameCanvas.getGangLevel(this.gang) == 0 ? null : GameCanvas.getPlayerTarget();
                } else {
                    Gangster candidate = GameCanvas.sprites[Gangster.scanIndex++ % GameCanvas.sprites.length];
                    enemy = GameCanvas.getGangLevel(candidate.gang) == 0 ? null : candidate;
                }
                // The chase starts when the enemy is alive and within 120 px (7864320) on both
                // axes.
                if (null != enemy && 0 == (enemy.flags & 3) && Math.max(Math.abs(this.pose[0] - enemy.pose[0]),
                        Math.abs(this.pose[1] - enemy.pose[1])) <= 7864320) {
                    this.startChase(enemy);
                }
                return;
            }
            case 1: {
                if (!this.applyMotion(stepTime)) {
                    // A chase ends when the target is gone or dead, and the unit goes back to
                    // wandering.
                    if (null == this.targetUnit || 0 != (this.targetUnit.flags & 3)) {
                        this.aiState = 0;
                        this.targetUnit = null;
                        this.setMode(0);
                        break;
                    }
                    switch (this.kind) {
                        case 5:
                            // Stronger gangs (higher level) arm kinds 5 and 6 with better weapon
                            // indices. Levels outside the listed cases keep the previous weapon.
                            switch (GameCanvas.getGangLevel(this.gang)) {
                                case 1:
                                    this.weaponIndex = 0;
                                    break;
                                case 2:
                                    this.weaponIndex = 2;
                                    break;
                                case 3:
                                case 4:
                                    this.weaponIndex = 4;
                                    break;
                                case 5:
                                    this.weaponIndex = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (GameCanvas.getGangLevel(this.gang)) {
                                case 1:
                                case 2:
                                    this.weaponIndex = 16;
                                    break;
                                case 3:
                                case 4:
                                    this.weaponIndex = 4;
                                    break;
                                case 5:
                                    this.weaponIndex = 13;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Approaches to the weapon's range from links[w][4] and attacks once standing
                    // in range.
                    if (this.steerTowards(stepTime, this.targetUnit, GameCanvas.links[this.weaponIndex][4])) {
                        this.tryFire(this.weaponIndex, this.targetUnit);
                    }
                }
                return;
            }
            case 2: {
                switch (this.mode) {
                    case 0:
                        this.speed = 0;
                        break;
                    case 1:
                        // On a linked path, mode 1 moves at 30.0 and mode 2 at 45.0. applyMotion
                        // then advances the path at that speed.
                        this.speed = 1966080;
                        break;
                    case 2:
                        this.speed = 2949120;
                        break;
                    default:
                        break;
                }
                this.applyMotion(stepTime);
                break;
            }
            default:
                break;
        }
    }

    public final void setupAs(int gangId) {
        if (gangId == -1) {
            new StringBuffer().append("Can't init gangster at: ").append(this.posX).append(", ").append(this.posY).toString();
            this.setEnabled(false);
            return;
        }
        this.gang = gangId;
        this.paletteVariant = 13 + this.gang;
    }

    /**
     * Mode 5 makes the chaser pause briefly (1000) before moving.
     */
    public final void startChase(Gangster target) {
        this.aiState = 1;
        this.targetUnit = target;
        this.setMode(5);
    }

    public final void setCompanion(Gangster other) {
        this.companionUnit = other;
        // Walking to a companion stops 30 px (1966080) short.
        this.pathMargin = 1966080;
    }

    /**
     * Gang reaction to other within 120 px. For an ally, it joins the fight against the ally's
     * target, or does nothing if the ally has none.
     */
    public final void considerTarget(Gangster other) {
        if (this.aiState == 1) {
            return;
        }
        if (this.gang == -1) {
            return;
        }
        int distance = Math.max(Math.abs(this.pose[0] - other.pose[0]), Math.abs(this.pose[1] - other.pose[1]));
        int MAX_CHASE = 7864320;
        if (distance > MAX_CHASE) {
            return;
        }
        if (other.gang == this.gang) {
            if (other.targetUnit == null) {
                return;
            }
            other = other.targetUnit;
        }
        this.checkGangstersAttack(other);
    }

    /**
     * Starts a chase unless already chasing, dead or disabled, walking a linked path (mode 10), or
     * target is in the same gang.
     */
    private void checkGangstersAttack(Gangster target) {
        if (this.aiState == 1) {
            return;
        }
        if (0 != (this.flags & 3)) {
            return;
        }
        if (10 == this.mode) {
            return;
        }
        if (this.gang == target.gang) {
            return;
        }
        this.startChase(target);
    }

    public final void reactTo(Gangster other) {
        this.considerTarget(other);
    }

    /**
     * Vehicle setup: sets flags 0x60, clears drift state, and picks a palette for some types.
     */
    private void initType() {
        this.flags |= 0x60;
        this.slipping = false;
        this.driftAngle = 0;
        this.counterSteer = 0;
        this.flashTime = 0;
        switch (this.typeCode) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 16:
            case 17:
            case 30: {
                int val = GameCanvas.randomInt(2);
                if (val < 10) {
                    this.paletteVariant = val + 1;
                }
                break;
            }
            case 38:
            case 39: {
                // Types 38 and 39 pick their overlay variant at random.
                this.variant = GameCanvas.randomInt(2) == 0;
                this.paletteVariant = 12 + GameCanvas.randomInt(1);
                return;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Movement for idle or path-driven vehicles. Modes 0, 1 and 3 coast to a stop. With a path,
     * speed ramps (unless dead) and motion follows the path. Otherwise free physics carries
     * momentum.
     */
    private void updateKinematics(int stepTime) {
        this.savePrevPos();
        switch (this.mode) {
            case 0:
            case 1:
            case 3: {
                this.targetSpeed = 0;
                break;
            }
            default:
                break;
        }
        if (null != this.path) {
            if (0 == (this.flags & 0x4000)) {
                this.updateSpeed(stepTime);
            }
            this.advancePath(stepTime);
        } else {
            this.stepPhysics(stepTime);
        }
    }

    /**
     * Types 38 and 39 draw a base frame plus a palette overlay while active. Other vehicles hold
     * lastTickTime at zero while they move no more than 5242 per step, which freezes their animation.
     * The saved time is restored afterwards.
     */
    private void drawUnit(Painter g) {
        if (this.typeCode == 38 || this.typeCode == 39) {
            short[][] frames = GameCanvas.tileClip[this.stats[1]];
            int frameI = GameCanvas.wrapAngle(this.pose[3], frames.length, false);
            short[] frame = frames[frameI];
            GameCanvas.drawFrame(g, frame[0], this.posX, this.posY);
            if (!this.variant && !GameCanvas.isPaletteLoaded(GameCanvas.findFrameIndex(GameCanvas.tileClip[18][0][0]), this.paletteVariant)) {
                this.variant = true;
            }
            if (this.mode != 0) {
                frames = GameCanvas.tileClip[this.variant ? 8 : 18];
                frame = frames[frameI];
                int clut = GameCanvas.findFrameIndex(frame[0]);
                GameCanvas.applyPalette(clut, this.paletteVariant);
                GameCanvas.drawFrame(g, frame[0], this.posX, this.posY);
                GameCanvas.applyPalette(clut, 0);
            }
            return;
        }
        if (0 != (this.flags & 2)) {
            short[][] frames = GameCanvas.tileClip[41];
            short frame = frames[GameCanvas.wrapAngle(this.pose[3], frames.length, false)][0];
            GameCanvas.drawFrame(g, frame, this.posX, this.posY);
            return;
        }
        int maxDist = Math.max(Math.abs(this.pose[0] - this.prevVector[0]), Math.abs(this.pose[1] - this.prevVector[1]));
        long saveTime = maxDist > 5242 || GameCanvas.animateAlways ? 0L : GameCanvas.lastTickTime;
        if (0L != saveTime) {
            GameCanvas.lastTickTime = 0L;
        }
        short[][] frames = GameCanvas.tileClip[this.stats[1]];
        int clut = GameCanvas.findFrameIndex(frames[2][0]);
        GameCanvas.applyPalette(clut, this.paletteVariant);
        GameCanvas.drawFrame(g, frames[GameCanvas.wrapAngle(this.pose[3], frames.length, false)][0], this.posX, this.posY);
        GameCanvas.applyPalette(clut, 0);
        if (0L != saveTime) {
            GameCanvas.lastTickTime = saveTime;
        }
    }

    /**
     * Records the pose for this step, before any steering, so that stepPhysics and drawUnit can
     * compare against it.
     */
    private void savePrevPos() {
        this.prevVector[0] = this.pose[0];
        this.prevVector[1] = this.pose[1];
        this.prevVector[3] = this.pose[3];
    }

    /**
     * Moves a driven or AI vehicle one step and models drifting. Below speed 7864320 (120.0), when
     * not slipping, it travels along its heading. Above that speed, a heading change of at least
     * 32768 per 1024 time units that opposes the current driftAngle builds drift. driftAngle
     * is an angle offset added to the travel heading. It is capped at ±102891, and slipping starts
     * once its size passes 17039.
     */
    private void stepPhysics(int stepTime) {
        // A stopped vehicle does nothing more: no movement, trail points or marks.
        if (!this.updateSpeed(stepTime)) return;
        int heading;
        drift: {
            if (!this.slipping && this.speed < 7864320) {
                heading = this.pose[3];
            } else {
                int angleDelta = GameCanvas.angleDiff(this.pose[3], this.prevVector[3]);
                // Heading change converted to a rate per 1024 time units. For example, 1024 over
                // step 16 gives 65536, which exceeds the 32768 threshold.
                int angularSpeed = (Math.abs(angleDelta) << 10) / stepTime;
                boolean applyDrift = angularSpeed >= 32768 && angleDelta * this.driftAngle <= 0;
                if (applyDrift) {
                    this.turning = false;
                } else {
                    // Automatic counter-steer from counterSteer is used only when the player is not
                    // steering this vehicle in relative mode.
                    this.turning = !(this == selected && GameCanvas.relativeSteering) && this.counterSteer != 0;
                    if (this.turning) {
                        applyDrift = true;
                        int maxTurnRate = 131072 + GameCanvas.mulFixed(this.speed, 655);
                        if (this.counterSteer > 0) {
                            // counterSteer is the counter-steer still owed. It is paid out at no more
                            // than the speed-dependent turn rate per step, then reduced by what
                            // was applied.
                            angleDelta = Math.min(this.counterSteer, maxTurnRate * stepTime >> 10);
                        } else {
                            angleDelta = Math.max(this.counterSteer, -maxTurnRate * stepTime >> 10);
                        }
                        this.pose[3] = GameCanvas.floorMod(this.prevVector[3] + angleDelta, 411776);
                        this.counterSteer -= angleDelta;
                    } else {
                        if (this.driftAngle > 0) {
                            // Without new steering input, drift decays towards 0 by 205783 per
                            // 1024 time units. At 0, slipping ends and the car travels along its
                            // heading again.
                            this.driftAngle = Math.max(0, this.driftAngle - (stepTime * 205783 >> 10));
                        } else if (this.driftAngle < 0) {
                            this.driftAngle = Math.min(0, this.driftAngle + (stepTime * 205783 >> 10));
                        }
                        if (this.driftAngle == 0) {
                            this.slipping = false;
                            heading = this.pose[3];
                            break drift;
                        }
                    }
                }
                if (applyDrift) {
                    if (angleDelta > 0) {
                        // Half of the heading change is taken off driftAngle, so the body slides
                        // against the turn. The result is clamped to just under a quarter turn
                        // (102891 of the 411776 wrap range).
                        this.driftAngle = Math.max(-102891, this.driftAngle - (angleDelta >> 1));
                    } else {
                        this.driftAngle = Math.min(102891, this.driftAngle - (angleDelta >> 1));
                    }
                    if (!this.turning) {
                        // A new drift owes a counter-steer of half the drift in the opposite
                        // direction.
                        this.counterSteer = -(this.driftAngle >> 1);
                    }
                }
                if (this.slipping) {
                    // While slipping the car sheds 70.0 of speed per 1024 time units. Reaching 0
                    // clears all drift state.
                    this.speed -= stepTime * 4587520 >> 10;
                    if (this.speed <= 0) {
                        this.slipping = false;
                        this.driftAngle = 0;
                        this.counterSteer = 0;
                    }
                } else {
                    // Slipping begins once the drift passes 17039 in either direction.
                    this.slipping = Math.abs(this.driftAngle) > 17039;
                }
                heading = this.pose[3] + this.driftAngle;
            }
        }
        // The position moves along heading plus drift, so a sliding car travels sideways to where
        // it points.
        int delta = this.speed * stepTime >> 10;
        this.pose[0] += GameCanvas.mulFixed(delta, GameCanvas.cosOf(heading));
        this.pose[1] += GameCanvas.mulFixed(delta, GameCanvas.sinOf(heading));
        this.syncCoords();
        if (null != this.trail) {
            this.trailDistance += GameCanvas.distance(this.pose, this.prevVector);
            // Every 1966080 (30.0) of distance travelled, a point is recorded into a 30-slot ring.
            // trailStart is the oldest slot and trailCount the count. When the ring is full, the oldest
            // point is overwritten and trailStart advances.
            if (this.trailDistance >= 1966080) {
                int steps = this.trailDistance / 1966080;
                this.trailDistance %= 1966080;
                for (int i = 0; i < steps; ++i) {
                    int idx = (this.trailStart + this.trailCount) % 30;
                    System.arraycopy(this.pose, 0, this.trail[idx], 0, 3);
                    if (this.trailCount == 30) {
                        this.trailStart = (this.trailStart + 1) % 30;
                        continue;
                    }
                    this.trailCount = Math.min(this.trailCount + 1, 30);
                }
            }
        }
        // A blood trail takes priority while flashTime runs and gore is on. Otherwise a strong
        // drift (over 39321) leaves skid marks.
        if (this.flashTime > 0 && GameCanvas.goreOn) {
            this.flashTime -= stepTime;
            GameCanvas.addTrail(this, 8388608);
        } else if (Math.abs(this.driftAngle) > 39321) {
            GameCanvas.addTrail(this, 3158064);
        }
    }

    /**
     * Ramps speed towards targetSpeed: braking at 200.0 and accelerating at 100.0 per 1024 time
     * units, with no acceleration while slipping. Step 16 gives 204800 braking or 102400
     * acceleration. It returns whether the vehicle is still moving.
     */
    private boolean updateSpeed(int stepTime) {
        if (this.speed > this.targetSpeed) {
            this.speed = Math.max(this.targetSpeed, this.speed - (stepTime * 13107200 >> 10));
        } else if (this.speed < this.targetSpeed && !this.slipping) {
            this.speed = Math.min(this.targetSpeed, this.speed + (stepTime * 6553600 >> 10));
        }
        if (0 != this.speed) {
            return true;
        }
        return false;
    }

    /**
     * Rotates the heading towards angle by at most 4.0 per 1024 time units (4096 at step 16). It
     * returns false once already aligned, which callers use to pick a higher cruise speed.
     */
    private boolean turnToward(int stepTime, int angle) {
        int heading = this.pose[3];
        int delta = GameCanvas.angleDiff(heading, angle);
        int direction = 0;
        if (delta < 0) {
            direction = heading + Math.min(-delta, stepTime * 262144 >> 10);
        } else {
            if (delta <= 0) return false;
            direction = heading - Math.min(delta, stepTime * 262144 >> 10);
        }
        this.pose[3] = GameCanvas.normalizeAngle(direction);
        return true;
    }

    /**
     * Types 38, 39, 3 and 7 are excluded. Other types report whether their sprite has the given
     * palette loaded.
     */
    public final boolean hasPaletteVariant(int palette) {
        if (this.typeCode != 38 && this.typeCode != 3 && this.typeCode != 7 && this.typeCode != 39
                && GameCanvas.isPaletteLoaded(Gangster.paletteSpriteOf(this.typeCode), palette)) {
            return true;
        }
        return false;
    }

    /**
     * Probes four points around the body relative to its heading, in the order three-quarter turn,
     * quarter turn, half turn and straight ahead. Each point is 12 px past the extent on that
     * side. The first one clear of bodies wins, and it is written into vec as pixels, not 16.16.
     */
    public final boolean findFreeSpot(int[] vec, int fallback) {
        int[] angles = {308832, 102944, 205888, 0};
        int[] radii = {this.stats[5], this.stats[5], this.stats[4], this.stats[4]};
        for (int i = 0; i < angles.length; ++i) {
            int angle = angles[i];
            int dist = 786432;
            GameCanvas.computeSinCos(angle + this.pose[3], radii[i] + dist);
            int xd = GameCanvas.polarX + this.pose[0] >> 16;
            int yd = GameCanvas.polarY + this.pose[1] >> 16;
            Object actor = GameCanvas.findActorAt(xd, yd, 64, 1);
            if (null != actor) continue;
            // A positive fallback also requires a second point, further out by twice fallback in
            // 16.16, to be clear.
            if (fallback > 0) {
                GameCanvas.computeSinCos(angle + this.pose[3], radii[i] + (fallback << 1));
                actor = GameCanvas.findActorAt(GameCanvas.polarX + this.pose[0] >> 16, GameCanvas.polarY + this.pose[1] >> 16, 64, 1);
                if (null != actor) continue;
            }
            vec[0] = xd;
            vec[1] = yd;
            return true;
        }
        return false;
    }

    /**
     * Produces the occupant of an occupied vehicle at a pixel spot. A standing vehicle (mode 0)
     * and kind 11 yield none. Kind 12 uses a free kind-6 object, types 38 and 39 a disabled type
     * 14 or 15 matching variant, and others a free kind-4 object that starts fleeing.
     */
    public final Gangster spawnUnit(int x, int y) {
        if (this.mode == 0) {
            return null;
        }
        switch (this.kind) {
            case 11: {
                return null;
            }
            case 12: {
                Gangster vehicle = GameCanvas.findFreeObjectOfKind(6);
                if (null == vehicle) return vehicle;
                vehicle.resetKind();
                vehicle.setPosition(x, y);
                vehicle.setEnabled(true);
                vehicle.setMode(0);
                return vehicle;
            }
            default:
                break;
        }
        if (this.typeCode == 38 || this.typeCode == 39) {
            Gangster vehicle = null;
            for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                Gangster g = GameCanvas.sprites[i];
                if (!g.isEnabled() && (this.variant && g.typeCode == 14 || !this.variant && g.typeCode == 15)) {
                    vehicle = g;
                    break;
                }
            }
            if (vehicle == null) return vehicle;
            vehicle.resetKind();
            vehicle.setPosition(x, y);
            vehicle.setEnabled(true);
            vehicle.setMode(2);
            vehicle.paletteVariant = this.paletteVariant;
            return vehicle;
        } else {
            Gangster vehicle = GameCanvas.findFreeObjectOfKind(4);
            if (null == vehicle) return vehicle;
            vehicle.resetKind();
            vehicle.setPosition(x, y);
            vehicle.setEnabled(true);
            vehicle.setMode(2);
            return vehicle;
        }
    }

    /**
     * Shifts up one gear, to at most gear 5, or 6 with flag 0x200, and cancels any armed U-turn.
     * While the U-turn is steering, it reports success without changing anything.
     */
    private boolean speedUp() {
        if (Gangster.isBoostActive()) {
            return true;
        }
        int maxSpeedLevel = 0 == (this.flags & 0x200) ? 5 : 6;
        if (Gangster.gear < maxSpeedLevel) {
            ++Gangster.gear;
            this.targetSpeed = Gangster.gearSpeeds[Gangster.gear];
            Gangster.uTurn = false;
            return true;
        }
        return false;
    }

    /**
     * Shifts down one gear. Reaching gear 0 arms a U-turn: after 1000 time units the car steers a
     * half turn, then upshifts twice.
     */
    private boolean speedDown() {
        if (Gangster.isBoostActive()) {
            return true;
        }
        if (Gangster.gear > 0) {
            --Gangster.gear;
            this.targetSpeed = Gangster.gearSpeeds[Gangster.gear];
            if (!Gangster.uTurn && 0 == Gangster.gear) {
                Gangster.uTurn = true;
                Gangster.uTurnDelay = 1000;
                Gangster.uTurnAngle = 205888;
            }
            return true;
        }
        return false;
    }

    private static boolean isBoostActive() {
        if (Gangster.uTurn && Gangster.uTurnDelay == 0) {
            return true;
        }
        return false;
    }

    /**
     * Road traffic (kind 10) and cruising followers. In mode 2 it follows the road heading only
     * when the point ahead is reachable, otherwise it brakes to a stop. It eases towards the lane
     * centre in every mode-2 step.
     */
    private void updateApproach(int stepTime) {
        this.savePrevPos();
        switch (this.mode) {
            case 0:
            case 1:
            case 3: {
                this.targetSpeed = 0;
                break;
            }
            case 2: {
                this.targetSpeed = 0;
                int roadAngle = GameCanvas.roadHeadingAt(this.posX, this.posY);
                if (Integer.MIN_VALUE != roadAngle && this.canReach(this.pose[3])) {
                    // It drives at 25.0 while turning onto the road heading and 50.0 once aligned.
                    this.targetSpeed = 1638400;
                    if (!this.turnToward(stepTime, roadAngle)) {
                        this.targetSpeed = 3276800;
                    }
                    // terrainType is read right after roadHeadingAt and kept for the isPassable
                    // check in canReach.
                    this.subType = GameCanvas.terrainType;
                }
                this.pullTowardLane(stepTime);
                break;
            }
            default:
                break;
        }
        this.stepPhysics(stepTime);
    }

    /**
     * Probes 1.5 body lengths (stats[4]) ahead along direction. The point must be passable for the
     * stored terrain type and free of other bodies.
     */
    private boolean canReach(int direction) {
        int distance = 3 * this.stats[4] >> 1;
        int x = this.pose[0] + GameCanvas.mulFixed(distance, GameCanvas.cosOf(direction));
        int y = this.pose[1] + GameCanvas.mulFixed(distance, GameCanvas.sinOf(direction));
        if (!GameCanvas.isPassable(x >> 16, y >> 16, this.subType)) {
            return false;
        }
        if (!GameCanvas.isFreeSpot(this, x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Moves the pose straight towards the lane point given by alignToPassage, by at most 10.0 per
     * 1024 time units. It leaves the position alone when there is no lane.
     */
    private void pullTowardLane(int stepTime) {
        if (!GameCanvas.alignToPassage(this.posX, this.posY, tempVecA)) {
            return;
        }
        tempVecA[0] = tempVecA[0] << 16;
        tempVecA[1] = tempVecA[1] << 16;
        GameCanvas.subVec2(tempVecB, tempVecA, this.pose);
        int distance = GameCanvas.lengthOf(tempVecB);
        int speed = Math.min(distance, stepTime * 655360 >> 10);
        GameCanvas.lerpVec2(this.pose, this.pose, tempVecA, 0, distance, speed);
    }

    /**
     * pullTowardLane(1000) pulls the spawn up to 640000 (about 9.8 px) towards its lane
     * before the road heading is read.
     */
    public final boolean placeAt(int x, int y) {
        if (!GameCanvas.isFreeSpot(this, x << 16, y << 16)) {
            return false;
        }
        this.setPosition(x, y);
        this.resetKind();
        this.pullTowardLane(1000);
        this.syncCoords();
        this.pose[3] = GameCanvas.roadHeadingAt(this.posX, this.posY);
        this.subType = GameCanvas.terrainType;
        if (!this.canReach(this.pose[3])) {
            return false;
        }
        this.setEnabled(true);
        this.setMode(2);
        return true;
    }

    /**
     * Sets flags 0x60 and disables the unit until something enables it.
     */
    private void disable() {
        this.flags |= 0x60;
        this.setEnabled(false);
    }

    /**
     * Behaviour is chosen by aiState: 0 cruises and hunts a hostile player within 4915200, 1
     * chases, and 2 trails a leader's recorded points. Idle and dead vehicles only coast.
     */
    private void updateFollow(int stepTime) {
        // Idle (0) and dead (3) vehicles only coast under updateKinematics.
        if (this.mode == 3 || this.mode == 0) {
            this.updateKinematics(stepTime);
            return;
        }
        switch (this.aiState) {
            case 0: {
                this.updateApproach(stepTime);
                Gangster player = GameCanvas.getPlayerTarget();
                // A cruiser starts pursuing the player target within 75.0 only when it is in a
                // different gang, its own gang is active, and the player is alive.
                if (player.gang != this.gang && GameCanvas.getGangLevel(this.gang) != 0 && 0 == (player.flags & 3)) {
                    this.followUnit(player, 4915200);
                }
                return;
            }
            case 1: {
                if (null == this.targetUnit || 0 != (this.targetUnit.flags & 3)) {
                    this.stopTrailing();
                    return;
                }
                int distance = this.distanceTo(this.targetUnit);
                this.savePrevPos();
                switch (this.mode) {
                    case 0:
                    case 3: {
                        this.targetSpeed = 0;
                        break;
                    }
                    case 1: {
                        this.targetSpeed = 0;
                        // Stopped near the target (mode 1), the vehicle restarts the pursuit if
                        // the target gets beyond range. After 1000 in range, it spawns a unit that
                        // chases the target on foot, then goes idle.
                        if (distance > this.subType) {
                            this.setMode(2);
                            break;
                        }
                        if (this.modeTime < 1000) {
                            break;
                        }
                        Gangster unit = null;
                        if (this.findFreeSpot(tempVecA, 0)) {
                            unit = this.spawnUnit(tempVecA[0], tempVecA[1]);
                        }
                        if (unit != null) {
                            unit.startChase(this.targetUnit);
                        }
                        this.setMode(0);
                        break;
                    }
                    case 2: {
                        this.targetSpeed = 0;
                        if (distance < this.subType) {
                            this.setMode(1);
                            break;
                        }
                        int heading = GameCanvas.atan2Fixed(this.targetUnit.pose[0] - this.pose[0], this.targetUnit.pose[1] - this.pose[1]);
                        if (Integer.MIN_VALUE != heading) {
                            // Pursuit speed is at least 50.0, or 1.2 times the target's speed,
                            // capped by gear 5 of this vehicle's gear table.
                            this.targetSpeed = Math.max(3276800, GameCanvas.mulFixed(this.targetUnit.speed, 78643));
                            this.targetSpeed = Math.min(this.targetSpeed, GameCanvas.gearTables[this.stats[6]][5]);
                            this.turnToward(stepTime, heading);
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.stepPhysics(stepTime);
                return;
            }
            case 2: {
                this.savePrevPos();
                switch (this.mode) {
                    case 0:
                    case 1:
                    case 3: {
                        this.targetSpeed = 0;
                        break;
                    }
                    case 2: {
                        int traceDist = 0;
                        boolean targetHasTrace = false;
                        // skip trail points that are already close
                        while (true) {
                            Gangster leader = this.targetUnit;
                            if (null != leader.trail && 0 != leader.trailCount) {
                                System.arraycopy(leader.trail[leader.trailStart], 0, tempVecA, 0, 3);
                                targetHasTrace = true;
                            } else {
                                targetHasTrace = false;
                            }
                            // Trail points within 40 px (2621440) are consumed from the leader's
                            // ring, so the follower always aims at the oldest point still ahead of
                            // it.
                            if (!targetHasTrace || (traceDist = GameCanvas.distance(this.pose, tempVecA)) > 2621440) break;
                            leader.trailStart = (leader.trailStart + 1) % 30;
                            leader.trailCount = Math.max(0, leader.trailCount - 1);
                        }
                        if (!targetHasTrace) {
                            this.targetSpeed = 0;
                            break;
                        }
                        // Backlog is the remaining distance in 30 px trail spacings plus
                        // unconsumed points. Up to 2 it lerps from 0 to the leader's speed, and
                        // from 2 to 30 it lerps from the leader's speed to this vehicle's gear-5
                        // speed, to close the gap.
                        int steps = traceDist / 1966080 + this.targetUnit.trailCount;
                        if (steps <= 2) {
                            this.targetSpeed = GameCanvas.lerp(0, this.targetUnit.speed, 0, 2, steps);
                        } else {
                            this.targetSpeed = GameCanvas.lerp(this.targetUnit.speed, GameCanvas.gearTables[this.stats[6]][5], 2, 30, Math.min(steps, 30));
                        }
                        int trailHeading = GameCanvas.atan2Fixed(tempVecA[0] - this.pose[0], tempVecA[1] - this.pose[1]);
                        if (Integer.MIN_VALUE == trailHeading) break;
                        this.turnToward(stepTime, trailHeading);
                        break;
                    }
                    default:
                        break;
                }
                this.stepPhysics(stepTime);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pursues other and stops in mode 1 once within range. range is kept in subType.
     */
    public final void followUnit(Gangster other, int range) {
        this.aiState = 1;
        this.targetUnit = other;
        this.subType = range;
        this.setMode(2);
    }

    /**
     * Allocates the leader's trail ring. trailDistance starts at 30 px, so the leader's next
     * moving step records a point at once.
     */
    public final void startTrailing(Gangster other) {
        this.flags |= 0x10000;
        this.aiState = 2;
        this.targetUnit = other;
        this.setMode(2);
        this.targetUnit.trail = new int[30][4];
        this.targetUnit.trailStart = 0;
        this.targetUnit.trailCount = 0;
        this.targetUnit.trailDistance = 1966080;
    }

    /**
     * Frees the leader's trail only when this unit was trailing. Either way it returns to
     * cruising.
     */
    public final void stopTrailing() {
        if (2 == this.aiState && null != this.targetUnit) {
            this.targetUnit.trail = null;
        }
        this.aiState = 0;
        this.targetUnit = null;
        this.flags &= 0xFFFEFFFF;
    }

    /**
     * Vehicles that are idle, dead, or already pursuing or trailing ignore the attacker.
     */
    private void pursue(Gangster target) {
        if (this.mode == 3 || this.mode == 0) {
            return;
        }
        if (this.aiState == 1 || this.aiState == 2) return;
        this.followUnit(target, 4915200);
    }

    /**
     * Activates a free kind-13 object as a pickup at a 16.16 position. It draws beneath almost
     * everything, and modeTime 0 restarts its 10000 lifetime. If no free object exists, nothing
     * drops.
     */
    private static void dropPickup(int subType, int x, int y) {
        Gangster hazard;
        if ((hazard = GameCanvas.findFreeObjectOfKind(13)) == null) {
            return;
        }
        hazard.setEnabled(true);
        hazard.subType = subType;
        hazard.modeTime = 0;
        hazard.setPositionRaw(x, y);
        hazard.sortY = -2147483647;
    }

    public static void setPausedState(boolean isPaused) {
        Gangster.paused = isPaused;
    }

    /**
     * The marker is active only while the player drives and the game is not paused. Type 41 also
     * stays inactive while waiting (mode 1).
     */
    private void updateGarageWidget() {
        boolean show = GameCanvas.player.isDriving() && !Gangster.paused;
        if (41 == this.typeCode) {
            show &= !this.isWaiting();
        }
        if (this.widgetActive != show) {
            // Tiles are rewritten only on a visibility change: blocked when shown, open when
            // hidden.
            this.setBlocked(show);
        }
        this.widgetActive = show;
        if (!show) {
            this.subType = 0;
            return;
        }
        int xDif = selected.posX - this.posX;
        int yDif = selected.posY - this.posY;
        // subType is how high the label rises: 32 minus the vehicle's Chebyshev pixel distance,
        // not below 0. For example, 10 px away gives 22.
        this.subType = Math.max(0, 32 - Math.max(Math.abs(xDif), Math.abs(yDif)));
        if (this.isSelectedNear()) {
            switch (this.typeCode) {
                case 25: {
                    // Type 25 publishes the vehicle's type, flags and palette before showing its
                    // widget.
                    GameCanvas.hoverIndex = selected.typeCode;
                    GameCanvas.flags = selected.flags;
                    GameCanvas.garageCarPalette = selected.paletteVariant;
                    GameCanvas.showWidget(this);
                    return;
                }
                case 41: {
                    GameCanvas.openWidget(this);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void drawLabel(Painter g) {
        // Draws the label raised by subType pixels, so it lifts as the vehicle approaches.
        GameCanvas.drawFrame(g, 1385, this.posX, this.posY - this.subType);
    }

    /**
     * Sets tile types in a 3-wide, 4-high block of 3-tile cells directly above the marker's cell.
     * 0 is written when blocked and 1 otherwise.
     */
    public final void setBlocked(boolean blocked) {
        int col = this.posX >> GameCanvas.tileShift;
        int row = this.posY >> GameCanvas.tileShift;
        col /= 3;
        row /= 3;
        for (int x = col - 1; x <= col + 1; ++x) {
            for (int y = row - 4; y <= row - 1; ++y) {
                GameCanvas.tileTypes[y * GameCanvas.mapCols + x] = blocked ? (byte) 0 : (byte) 1;
            }
        }
    }

    /**
     * True when the label is fully lowered (subType 0) and the vehicle is within 32 px
     * horizontally and above the marker, within 12 tiles. Because subType 0 means at least 32 px
     * away, the vehicle must be at least 32 px above.
     */
    private boolean isSelectedNear() {
        int xDif = selected.posX - this.posX;
        int yDif = selected.posY - this.posY;
        if (0 == this.subType && Math.abs(xDif) < 32 && yDif < 0 && yDif >= -((4 << GameCanvas.tileShift) * 3)) {
            return true;
        }
        return false;
    }

    public final boolean isWaiting() {
        if (this.mode == 1) {
            return true;
        }
        return false;
    }
}
