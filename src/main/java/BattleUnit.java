/*
 * Runs the player's battle unit (kind 1, the leader) and its squad followers (kind 9) on
 * fixed-point positions where 256 units are one pixel. tick sends the leader through updateBrain
 * and each follower through updateStateMachine. Both paths pick a target with findNearestTarget,
 * set hitChance with applyStrike and fire through issueOrder and applyDamage, while returnToIdle,
 * trySnapToEdge and the climb and drop probes move units between state codes. beginAttackOn and
 * beginCancel script the hero over several ticks, and a cursor and taunt crosshair are layered on
 * top. Most battle, cursor, taunt and squad data are static and shared by all instances, so leader
 * must exist before followers tick, and resetSquad and resetBattle clear that state.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Actor {

    /**
     * Counts down by one at the end of each tick; takeHit ignores damage while it is above zero.
     * runAttackCommand and steerToward refresh it to 3, an accepted hit sets 4 and the end of a
     * drop sets 5.
     */
    public int delay = 0;
    /**
     * True from beginRetreat to endRetreat; while set, updateBrain sends input to updateRetreat,
     * targeting uses sixteen-step angles and paintUnit also draws the label.
     */
    boolean inRetreat;
    /**
     * Actor this unit hides behind; a fresh 16416 press in updateFacing starts a retreat when it
     * is non-null, and endRetreat clears it.
     */
    Actor targetObject;
    int phaseTicks;
    public static int SIDE_LEFT = 0;
    public static int SIDE_RIGHT = 1;
    /**
     * Holds SIDE_LEFT or SIDE_RIGHT, chosen in beginRetreat from the target's facing, and selects
     * which turning arc updateRetreat allows.
     */
    int sideState;
    /**
     * Copy of pos taken on entering a retreat; endRetreat walks back to it.
     */
    int[] savedPos;
    /**
     * True from beginAttackOn until the last tick of runAttackCommand; while set, tick skips
     * refreshRoute and updateFacing ignores the 262144 cursor key.
     */
    public static boolean inBattle = false;
    /**
     * Set by beginCancel; it diverts every later updateAttackPhase tick to runAttackCommand.
     */
    private static boolean pendingAttack = false;
    private static int attackMode;
    private static int attackIndex;
    /**
     * Sign of the hero's position relative to the anchor when the approach began: 1 when larger,
     * -1 when smaller, 0 when equal. steerToward uses them to stop pushing once the hero has
     * passed the anchor.
     */
    private static int dirX = 0, dirY = 0;
    /**
     * Index into Game.markers that the leader walks to from tick 10 of updateAttackPhase.
     */
    public static int pendingPower;
    public static int idleCount = 0;
    /**
     * Ticks since beginAttackOn or beginCancel, read by both updateAttackPhase and
     * runAttackCommand.
     */
    private static int battleTimer;
    /**
     * Set by steerToward once the hero's x or y equals the anchor's, and cleared only by
     * beginAttackOn.
     */
    private static boolean reachedTarget = false;
    private static boolean blockedPath = false;
    Actor chaseTarget;
    /**
     * lockedFacing makes takeHit ignore every hit. actedThisTick is cleared at the start of tick
     * and set when issueOrder lands a strike.
     */
    boolean lockedFacing, actedThisTick;
    Actor companion;
    boolean hasCompanion;
    /**
     * Actor created in state 133 that follows 35 px above the unit; while it exists issueOrder
     * does nothing.
     */
    Actor routeMarker;
    static Actor[] allUnits = new Actor[10];
    static int spare, cursorMode;
    static boolean isSurrendered;
    /**
     * Action flags read by updateFacing: bit 4 toggles surrender, bit 8 fires the linked actor's
     * trigger and bit 16 drives the taunt.
     */
    static int flagBits = 0;
    Actor pendingEffect, cursorObject;
    static Actor cursorMarker;
    static int lastRange;
    /**
     * cursorActive puts the leader in cursor mode, where direction keys move cursorObject.
     * marchBlocked means commitMove heads for cursorMarker instead.
     */
    static boolean cursorVisible, cursorActive, marchBlocked;
    /**
     * Extra per-tick cursor speed that steerCursor builds up while a direction is held.
     */
    static int offsetX, offsetY;
    /**
     * idleTicks is 1 in edge states 135 and 137, 2 in 136 and 138 and 0 elsewhere. commandSlot
     * holds Game.ticks from when the edge stance began, or -1.
     */
    int idleTicks = 0, commandSlot;
    /**
     * Receives the pixel where Game.lineOfSight stopped, for placeCursor and steerCursor.
     */
    static int[] pathBuffer = new int[2];
    /**
     * Set true at the start of every updateBrain; the moving states clear it before refreshRoute
     * passes it to applyMotion.
     */
    boolean forceStop;
    /**
     * Up to 5 followers, filled in construction order by kind 9 units.
     */
    public static BattleUnit squadMembers[];
    static int squadCount;
    public int stats[], moveTiles[];
    public static BattleUnit leader = null;
    /**
     * facingTarget is the direction the input asks for and pendingAction is the request that
     * chooseNextState turns into a state. stepOffset counts the 5-tick cursor shake while
     * staggered.
     */
    int facingTarget, pendingAction, stepOffset;
    boolean attackHeld = false;
    static int sameFacingTicks, prevDir;
    /**
     * Counts ticks spent stepping in state 129 (or riding in updateCompanion); returnToIdle resets
     * it.
     */
    int stallCount;
    public int stateTicks;
    Actor targetUnit;
    /**
     * Edge direction (0, 2, 4 or 6) stored by trySnapToEdge and used by the climb and side-step
     * checks.
     */
    int facingDir;
    /**
     * True while snapped to an edge; returnToIdle then calls stopMoving so the unit stays on the
     * edge.
     */
    public boolean busy;
    public int selectedDir = -1;
    int reloadTicks;
    /**
     * Index k is the eight-step direction that updateFacing stores in facingTarget when
     * toggleMasks[k] is held or pressed.
     */
    static final int[] toggleMasks = {1028, 8, 8256, 512, 2304, 128, 4112, 2};
    public static boolean autoAttack = false;
    /**
     * Two-tick throttle shared by updateRetreat and updateCompanionInput so a held key turns one
     * step every second tick.
     */
    public static int cooldownTicks;
    public int followState = 0;
    /**
     * hitboxOffsets give a box from 10 px left to 10 px right of pos and from 10 px above pos down
     * to pos itself.
     */
    static final int[] moveOffsets = {-15 * 8, -28 * 8, -9 * 8, -22 * 8, -15 * 8, -12 * 8, -21 * 8, -22 * 8}, hitboxOffsets = {-10 * 128, -10 * 128, 10 * 128, 0};
    /**
     * Shared scratch arrays; hitboxRect returns hitboxBuffer itself, so a second call by any unit
     * overwrites the previous result.
     */
    static int[] hitboxBuffer = new int[4], moveBuffer = new int[4];
    /**
     * Static probe distances for climbing and dropping; every construction recomputes them for all
     * units.
     */
    static int climbOffset, dropOffset;
    /**
     * Percentage from 0 to 100 set by applyStrike for the current best target and then scaled in
     * applyDamage.
     */
    int hitChance;
    /**
     * Attack mode passed to applyDamage: 2 for a charge, 3 for an intercept, 0 otherwise.
     */
    int attackCharge = 0;
    Actor rangedTarget;
    boolean hitSuccess;
    /**
     * Key mask forced each tick by updateFacing when moveFlag is 0 or more.
     */
    static final int[] directionMasks = {1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
    /**
     * -1 leaves input alone, -2 (setSkipMode) makes updateFacing ignore it, and 0 or more forces
     * directionMasks[moveFlag].
     */
    static int moveFlag;
    public Actor nextObject = null;
    int[] effectFrames;
    int lastMode;
    Actor labelObject;
    public static BattleUnit mainUnit;
    public int routeData[] = null, routeBuffer[] = null;
    /**
     * Follower behaviour: 0 follows and fights only while retargetTimer runs, 1 keeps away from
     * the leader on a free tile, 2 stays idle.
     */
    public int commandMode = 0;
    /**
     * Set to 15 whenever a strike is dealt by the leader or received; commandMode 0 followers keep
     * targets until it reaches 0.
     */
    public static int retargetTimer;
    /**
     * barFrames is this follower's health bar array; escapeTarget is the free tile found by
     * findFreeTile.
     */
    int barFrames[], escapeTarget[];
    /**
     * Set by requestRegroup; it blocks follower route planning and walking states.
     */
    public static boolean autoMode;
    int routeKind;
    /**
     * Revive bar shared by every unit, created when a unit dies and cleared when it fills or
     * empties.
     */
    public static int healthBarData[];
    public static boolean isRetreatingUnit;
    public static boolean companionReady;
    public static final int flagColors[] = {0xffffff, 0xff0000};
    /**
     * 0 idle, 1 crosshair line sweeping vertically, 2 sweeping horizontally, 3 markers falling.
     */
    static int tauntState;
    /**
     * Crosshair position in screen pixels, allocated by initTaunt and nulled by resetTaunt.
     */
    static int cameraPos[];
    static Actor tauntMarkerA, tauntMarkerB, tauntTarget;
    static int tauntIndex;
    static Actor tauntUnit;

    /**
     * Sets bit 0x800000 on targetObject, which BattleUnit.paintUnit treats as "draw nothing". It
     * saves the position for endRetreat and places this unit 256 (1 px) from the target.
     */
    private void beginRetreat() {
        // Motion is zeroed first so the next refreshRoute does not carry the unit off its placed
        // spot.
        velY = velX = speed = 0;
        phaseTicks = 0;
        inRetreat = true;
        targetObject.drawFlags = Game.setBit(targetObject.drawFlags, 0x800000);
        savedPos = Game.copyVec(super.pos);
        // A target facing of 0 selects SIDE_RIGHT, placing the unit 1 px below the target (y +
        // 256); any other facing selects SIDE_LEFT, 1 px above.
        if (targetObject.facing == 0) {
            sideState = SIDE_RIGHT;
        } else {
            sideState = SIDE_LEFT;
        }
        // facing starts at 8 on the left and 0 on the right. These are the middles of the ranges
        // updateRetreat allows: 5 to 11 on the left, and 13 to 15 plus 0 to 3 on the right.
        if (sideState == SIDE_LEFT) {
            setPosition(targetObject.pos[0], targetObject.pos[1] - 256);
            facing = 8;
        } else {
            setPosition(targetObject.pos[0], targetObject.pos[1] + 256);
            facing = 0;
        }
    }

    /**
     * Reverses beginRetreat. targetObject is nulled last because the clearBit line and
     * walkTo(savedPos) still follow it.
     */
    private void endRetreat() {
        phaseTicks = 0;
        inRetreat = false;
        facing = 0;
        returnToIdle();
        targetObject.drawFlags = Game.clearBit(targetObject.drawFlags, 0x800000);
        walkTo(savedPos);
        targetObject = null;
    }

    /**
     * Runs each tick while inRetreat. It turns within the arc for sideState, fires through
     * issueOrder with state 130 and pendingAction 3, and ends the retreat while 16416 is held.
     */
    private void updateRetreat() {
        phaseTicks++;
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        // (facing + 15) % 16 steps down with wrap, so 0 becomes 15. A cooldown of 2 gives one step
        // every second tick while the key is held.
        if (Game.held(8256)) {
            if (sideState == SIDE_LEFT) {
                if (facing > 5) {
                    if (cooldownTicks == 0) {
                        facing = (facing + 15) % 16;
                        turnTo(87);
                        cooldownTicks = 2;
                    }
                }
            } else {
                // On the right only facings 0 to 2 and 13 to 15 reach the turn, so 15 wraps to 0
                // and the arc stops at 3.
                if (facing >= 3 && (facing < 13 || facing > 15)) {
                } else {
                    if (cooldownTicks == 0) {
                        facing = (facing + 1) % 16;
                        turnTo(87);
                        cooldownTicks = 2;
                    }
                }
            }
        } else if (Game.held(4112)) {
            if (sideState == SIDE_LEFT) {
                if (facing < 11) {
                    if (cooldownTicks == 0) {
                        facing = (facing + 1) % 16;
                        turnTo(87);
                        cooldownTicks = 2;
                    }
                }
            } else {
                // The other key steps down from 0 to 3 or 14 to 15, so 0 wraps to 15 and the arc
                // stops at 13.
                if (facing <= 3 || (facing > 13 && facing <= 15)) {
                    if (cooldownTicks == 0) {
                        facing = (facing + 15) % 16;
                        turnTo(87);
                        cooldownTicks = 2;
                    }
                }
            }
        }
        // Every retreat tick orders a shot, so applyDamage runs against targetUnit or the cursor
        // unless cursor mode or a routeMarker takes the order.
        state = 130;
        pendingAction = 3;
        issueOrder();

        if (Game.held(16416)) {
            endRetreat();
            Game.releaseKeys();
        }
    }

    /**
     * Starts the scripted approach to Actor.anchors[index], resetting timers and flags. dirY
     * compares against the anchor y minus 5, while steerToward aims for y plus 5. Example: hero x
     * 3000 and anchor x 2000 give dirX = 1.
     */
    public static void beginAttackOn(int index) {
        attackIndex = index;
        inBattle = true;
        battleTimer = 0;
        pendingAttack = false;
        reachedTarget = false;
        blockedPath = false;
        int targetX = ((Actor) Actor.anchors[index]).pos[0], targetY = ((Actor) Actor.anchors[index]).pos[1];
        targetY -= 5;
        int playerX = Actor.hero.pos[0], playerY = Actor.hero.pos[1];
        if (playerX < targetX) dirX = -1;
        else if (playerX > targetX) dirX = 1;
        else dirX = 0;
        if (playerY < targetY) {
            dirY = -1;
            return;
        }
        if (playerY > targetY) {
            dirY = 1;
            return;
        }
        dirY = 0;
    }

    /**
     * From the next updateAttackPhase tick runAttackCommand takes over, and battleTimer restarts
     * so its 17 ticks count from here.
     */
    public static void beginCancel() {
        pendingAttack = true;
        battleTimer = 0;
        Game.playSound(7);
    }

    /**
     * runAttackCommand acts on modes 0, 1 and 2; any other value pushes nothing and the sequence
     * only releases keys at tick 17.
     */
    public static void setAttackMode(int mode) {
        attackMode = mode;
    }

    public static void setPendingPower(int power) {
        pendingPower = power;
    }

    /**
     * Ticks 1 to 14 push in the attackMode direction. Ticks 15 and 16 push with velY = -640 for modes
     * 0 and 2 only, and tick 17 releases the keys and leaves battle. delay is refreshed every
     * tick, so takeHit ignores hits throughout.
     */
    private void runAttackCommand() {
        delay = 3;
        battleTimer++;
        if (battleTimer < 15) {
            if (attackMode == 0) {
                Game.keyState |= 0x1010;
                // velX is swapped in only for this one applyMotion(false) call and then restored,
                // so the hero's own velocity survives the scripted push.
                int saved = Actor.hero.velX;
                Actor.hero.velX = -640;
                Actor.hero.applyMotion(false);
                Actor.hero.velX = saved;
                return;
            }
            if (attackMode == 2) {
                Game.keyState |= 0x2040;
                Actor.hero.d(12, 2);
                int saved = Actor.hero.velX;
                Actor.hero.velX = 640;
                Actor.hero.applyMotion(false);
                Actor.hero.velX = saved;
                return;
            }
            if (attackMode == 1) {
                Game.keyState |= 0x900;
                Actor.hero.d(14, 4);
                int saved = Actor.hero.velY;
                Actor.hero.velY = 640;
                Actor.hero.applyMotion(false);
                Actor.hero.velY = saved;
                return;
            }
        } else if (battleTimer < 17) {
            if (attackMode == 0 || attackMode == 2) {
                Game.keyState |= 0x404;
                Actor.hero.d(10, 0);
                int saved = Actor.hero.velY;
                Actor.hero.velY = -640;
                Actor.hero.applyMotion(false);
                Actor.hero.velY = saved;
                return;
            }
        } else {
            Game.releaseKeys();
            inBattle = false;
        }
    }

    /**
     * Pushes the hero 640 units per axis toward the anchor (y + 5) and ORs the key mask for that
     * direction into Game.keyState.
     */
    private void steerToward(int slot) {
        delay = 3;
        int targetX = ((Actor) Actor.anchors[slot]).pos[0], targetY = ((Actor) Actor.anchors[slot]).pos[1];
        targetY += 5;
        int playerX = Actor.hero.pos[0], playerY = Actor.hero.pos[1];
        int dx = 0, dy = 0;
        if (playerX < targetX) dx = 640;
        else if (playerX > targetX) dx = -640;
        else if (playerX == targetX) {
            dx = 0;
            reachedTarget = true;
        }
        if (playerY < targetY) dy = 640;
        else if (playerY > targetY) dy = -640;
        else if (playerY == targetY) {
            dy = 0;
            reachedTarget = true;
        }
        // An axis keeps its push only while it points back toward the side recorded at the start.
        // With dirX = 1, dx = -640 is kept, but dx = 640 is zeroed once the hero has passed the
        // anchor.
        if ((dx >= 0 || dirX <= 0) && (dx <= 0 || dirX >= 0)) dx = 0;
        if ((dy >= 0 || dirY <= 0) && (dy <= 0 || dirY >= 0)) dy = 0;
        // key mask that matches the direction toward the anchor
        int mask;
        if (playerX < targetX) {
            if (playerY < targetY) mask = 512;
            else if (playerY > targetY) mask = 8;
            else mask = 8256;
        } else if (playerX > targetX) {
            if (playerY < targetY) mask = 128;
            else if (playerY > targetY) mask = 2;
            else mask = 4112;
        } else {
            if (playerY < targetY) mask = 2304;
            else if (playerY > targetY) mask = 1028;
            else mask = 0;
        }
        // Once either axis has matched, reachedTarget stays set, x motion stops for the rest of
        // the approach and the diagonal masks below fall back to one-axis masks.
        if (reachedTarget) dx = 0;
        if (blockedPath) dx = 0;
        if (mask == 2) {
            if (reachedTarget && blockedPath) {
                mask = 0;
            } else if (blockedPath) {
                mask = 4112;
            } else if (reachedTarget) {
                mask = 1028;
            }
        } else if (mask == 8) {
            if (reachedTarget && blockedPath) {
                mask = 0;
            } else if (blockedPath) {
                mask = 8256;
            } else if (reachedTarget) {
                mask = 1028;
            }
        } else if (mask == 128) {
            if (reachedTarget && blockedPath) {
                mask = 0;
            } else if (blockedPath) {
                mask = 4112;
            } else if (reachedTarget) {
                mask = 2304;
            }
        } else if (mask == 512) {
            if (reachedTarget && blockedPath) {
                mask = 0;
            } else if (blockedPath) {
                mask = 8256;
            } else if (reachedTarget) {
                mask = 2304;
            }
        }
        // A zero mask releases all keys instead of adding one.
        if (mask == 0) Game.releaseKeys();
        else Game.keyState |= mask;
        // Actor.hero's velX and velY are overridden only for this applyMotion(false) call and then restored. 640 is
        // 2.5 px in fixed point.
        int savedVelX = Actor.hero.velX, savedVelY = Actor.hero.velY;
        Actor.hero.velY = dy;
        Actor.hero.velX = dx;
        Actor.hero.applyMotion(false);
        Actor.hero.velY = savedVelY;
        Actor.hero.velX = savedVelX;
    }

    /**
     * Called from updateBrain while inBattle. Ticks 1 to 9 steer toward the anchor, tick 10
     * releases keys and plays sound 7, and later ticks walk the leader toward marker pendingPower
     * (y + 5). After beginCancel every tick goes to runAttackCommand, which clears inBattle.
     */
    private void updateAttackPhase() {
        if (pendingAttack) {
            Game.releaseKeys();
            runAttackCommand();
            return;
        }
        battleTimer++;
        if (battleTimer < 10) {
            steerToward(attackIndex);
            Game.i();
            return;
        }
        if (battleTimer == 10) {
            Game.releaseKeys();
            Game.playSound(7);
        }
        leader.walkTo(Game.point(((Actor) Game.markers[pendingPower]).pos[0], ((Actor) Game.markers[pendingPower]).pos[1] + 5));
        Game.i();
    }

    final Actor getCompanion() {
        if (hasCompanion) return companion;
        return null;
    }

    /**
     * mainUnit is the first active member with hp above zero, or null when none qualifies.
     */
    private static void updateMainUnit() {
        for (int i = 0; i < squadCount; i++) {
            if (squadMembers[i].active && squadMembers[i].hp > 0) {
                mainUnit = squadMembers[i];
                return;
            }
        }
        mainUnit = null;
    }

    /**
     * Clears the shared squad state; squadMembers is rebuilt with 5 slots by initStatics in the
     * next constructor.
     */
    public static void resetSquad() {
        squadCount = 0;
        squadMembers = null;
        leader = null;
        mainUnit = null;
        cursorMarker = null;
        for (int i = 0; i < allUnits.length; i++) allUnits[i] = null;
        resetTaunt();
        inBattle = false;
        pendingAttack = false;
    }

    /**
     * kind 1 becomes the shared leader; kind 9 joins squadMembers while fewer than 5 are listed
     * and gets its own route and health bar.
     */
    BattleUnit(int type, int x, int y, int[] data) {
        super(type, x, y, data);
        flags |= 4;
        speed = 1280;
        moveFlag = -1;
        stats = Actor.newStats(0);
        moveTiles = Actor.newStats(2);
        initMoveTiles();
        initStatics();
        if (kind == 1) {
            leader = this;
            // squadCount restarts when a leader is built, so members built before it are no longer
            // counted.
            squadCount = 0;
        } else if (kind == 9) {
            if (squadCount < 5) squadMembers[squadCount++] = this;
            routeData = Actor.newRoute();
            barFrames = Actor.newBar(25600, -1, super.box, 0xff0000);
            initHealthBar(barFrames, super.box, hp, maxHp, super.pos[0]);
            // The bar above used the earlier hp; tick() recomputes it every frame.
            if (data[4] == 39) hp = 0;
        }
        // params[5] of 0 shows the unit and 1 hides it through the 0x800000 bit that paintUnit
        // checks; other values leave drawFlags unchanged.
        if (params[5] == 0) drawFlags = Game.clearBit(drawFlags, 0x800000);
        else if (params[5] == 1) drawFlags = Game.setBit(drawFlags, 0x800000);
        // 1664 (8 × 13 × 16) per step of attr(36) above 1, the same figure state 141 passes to
        // moveForward(). A value of 1 gives 0, so the climb probe tests the current spot.
        climbOffset = 8 * 13 * 16 * (attr(36) - 1);
        // Drop probe of 1689 per step of attr(97) above 1, matching moveForward(1689) in state 153.
        dropOffset = 1689 * (attr(97) - 1);
        // Built once and kept in Unit.frameTable for later units.
        if (Unit.frameTable == null) Unit.frameTable = Actor.newBar(25600, -1, super.box, 0xff0000);
        if (cursorObject == null) cursorObject = new Actor(2, 0, 0, 0, 0, 102);
    }

    private void initMoveTiles() {
        moveTiles[1] = 0;
        moveTiles[2] = 0;
        moveTiles[3] = 1;
        moveTiles[4] = 1;
    }

    private static void initStatics() {
        if (cursorMarker == null) cursorMarker = new Actor(2, 0, 0, 0, 0, 0);
        if (squadMembers == null) squadMembers = new BattleUnit[5];
    }

    /**
     * facingDir 2 clears bit 0x1 of drawFlags and 6 sets it; others leave it.
     */
    private void applyStateChange(int anim) {
        m(anim);
        if (facingDir == 2) drawFlags &= ~0x1;
        else if (facingDir == 6) drawFlags |= 0x1;
    }

    /**
     * Per-frame entry. While mounted, the leader runs updateBrain and updateCompanion and returns
     * before refreshRoute and the delay countdown. A unit with bit 0x20000 or any other kind still
     * gets those two final steps.
     */
    public final void tick() {
        actedThisTick = false;
        if (Game.hasBit(drawFlags, 0x20000)) Actor.d(this);
        else if (kind == 1) {
            if (hasCompanion) {
                updateBrain();
                updateCompanion();
                companion.G();
                B();
                return;
            }
            updateBrain();
            // sameFacingTicks counts consecutive ticks with facing unchanged.
            if (facing == prevDir) sameFacingTicks++;
            else sameFacingTicks = 0;
            if (isSurrendered) setAnimation(77);
            prevDir = facing;
        } else if (kind == 9) {
            initHealthBar(barFrames, super.box, hp, maxHp, super.pos[0]);
            updateStateMachine();
        }
        if (!inBattle) refreshRoute();
        delay = delay > 0 ? delay - 1 : 0;
    }

    /**
     * Charge (mode 2) is offered only on foot, outside a retreat, while Unit.alertLevel is 0, for
     * a kind 100 target that passes inRange with 4915.
     */
    private boolean canCharge(Actor target) {
        if (target.kind == 100 && Unit.alertLevel == 0 && !inRetreat && !hasCompanion) return inRange(target.pos[0], target.pos[1], 4915);
        return false;
    }

    /**
     * Intercept (mode 3) needs a kind 100 or 101 target within inRange 9011; a kind 101 is refused
     * when this unit's y is greater. Callers test canCharge first, so a kind 100 in both ranges is
     * charged.
     */
    private boolean canIntercept(Actor target) {
        if (target.kind != 100 && target.kind != 101) return false;
        if (hasCompanion || inRetreat) return false;
        if (target.kind == 101 && super.pos[1] > target.pos[1]) return false;
        return inRange(target.pos[0], target.pos[1], 9011);
    }

    /**
     * Strikes every kind 100 actor whose box overlaps this unit's hitbox with 88888; it runs at
     * the end of a climb and when a surrender ends.
     */
    private void aggroNearby() {
        for (int i = 0; i < Actor.actorCount; i++) {
            if (Actor.actors[i] != null) if (Actor.actors[i].kind == 100) {
                if (Actor.intersects(hitboxRect(), Actor.actors[i].box)) Actor.actors[i].receiveStrike(this, 88888);
            }
        }
    }

    /**
     * Leader's per-tick logic. The order is input, target choice and cursor placement, companion
     * facing, hit reaction, routeMarker upkeep and revive bar, then the state switch. Most states
     * fall through to chooseNextState, which turns pendingAction into the next state.
     */
    private void updateBrain() {
        forceStop = true;
        updateMainUnit();
        if (!hasCompanion) {
            updateCommandState();
            if (cursorActive) {
                centerCamera(true);
                // In cursor mode only two buttons count: 16416 becomes pendingAction 3, which
                // issueOrder turns into commitMove, and 262144 becomes 4, which switches cursor
                // mode off.
                if (Game.pressed(16416)) pendingAction = 3;
                else if (Game.pressed(262144)) pendingAction = 4;
                else pendingAction = 0;
            } else {
                cursorVisible = false;
                marchBlocked = false;
                if (inRetreat) updateRetreat();
                else if (inBattle) {
                    updateAttackPhase();
                    updateFacing();
                } else updateFacing();
                advanceTauntCamera();
            }
        }
        if (!cursorActive) {
            attackHeld = false;
            Actor target;
            if ((target = findNearestTarget()) == null) {
                cursorVisible = false;
                if (hasCompanion) attackHeld = placeCursor(213);
                else attackHeld = placeCursor(120);
            } else if (target != null) {
                // bindTarget runs only when the target changes, so lastRange keeps the hitChance
                // computed on the first tick against that target.
                if (target != targetUnit) bindTarget(target);
                target.e(cursorObject);
                cursorObject.pos[0] = target.pos[0] + target.aimOffsetX();
                cursorObject.pos[1] = target.pos[1] + target.aimOffsetY();
                if (state == 131) {
                    int range = Actor.statOf(stats, 4);
                    // While staggered the cursor is pushed toward this unit. A 40 px gap in x at a
                    // range of 80 px gives 1536 × 10240 / 20480 = 768, applied in full at
                    // stepOffset 5 and shrinking by fifths as stepOffset counts down.
                    cursorObject.pos[0] += stepOffset * (1536 * (super.pos[0] - target.pos[0]) / range) / 5;
                    cursorObject.pos[1] += stepOffset * (1536 * (super.pos[1] - target.pos[1]) / range) / 5;
                    if (stepOffset > 0) stepOffset--;
                }
                cursorVisible = Game.inRect(Game.viewRect, cursorObject.pos[0], cursorObject.pos[1]);
                // The cursor animation shows which attack the next issueOrder will use, and
                // attackCharge carries that mode into applyDamage.
                if (canCharge(target)) {
                    if (cursorObject.frame != 2) {
                        cursorObject.setAnimation(2);
                        cursorObject.pos[0] = target.pos[0];
                        cursorObject.pos[1] = target.pos[1] - 24 * 256;
                    }
                    attackCharge = 2;
                } else if (canIntercept(target)) {
                    if (cursorObject.frame != 44) {
                        cursorObject.setAnimation(44);
                        cursorObject.pos[0] = target.pos[0];
                        cursorObject.pos[1] = target.pos[1] - 24 * 256;
                    }
                    attackCharge = 3;
                } else {
                    if (cursorObject.frame != 43) {
                        cursorObject.setAnimation(43);
                        cursorObject.flags |= 0x10;
                        if (stats[4] == 1) {
                            cursorVisible = false;
                            cursorObject.subFrame = 0;
                        }
                    }
                    attackCharge = 0;
                }
            }
            targetUnit = target;
        }
        cursorObject.tick();
        if (hasCompanion) {
            if (targetUnit == null) {
                // While mounted and not in state 130, facing resets to 0 with no target or turns
                // to the sixteen-step angle toward targetUnit.
                if (Game.triggers[Game.playerIdx] && state != 130) {
                    facing = 0;
                    turnTo(87);
                }
            } else if (Game.triggers[Game.playerIdx] && state != 130) {
                facing = Game.angleOf(targetUnit.pos, super.pos);
                turnTo(87);
            }
            if (companion.hp <= 0) r(2);
        }
        // wasHit is consumed once. It ends a retreat, then hp at or below zero enters state 1; otherwise
        // the unit enters 131 unless already there.
        if (super.wasHit) {
            Game.hitFlash = 7;
            super.wasHit = false;
            z();
            if (inRetreat) endRetreat();
            if (hp <= 0) {
                facing = 0;
                playAnim(39);
                state = 1;
                return;
            }
            if (state != 131) {
                state = 131;
                playAnim(44);
                return;
            }
        }
        // The marker follows 35 px above the unit and keeps stateTicks at 0; once Actor.e(stats)
        // is true it is removed and sound 4 plays.
        if (routeMarker != null) {
            if (Actor.e(stats)) {
                routeMarker.i();
                routeMarker.D();
                routeMarker = null;
                Game.playSound(4);
            } else {
                routeMarker.active = true;
                stateTicks = 0;
                routeMarker.pos[0] = super.pos[0];
                routeMarker.pos[1] = super.pos[1] - 35 * 256;
            }
        }
        updateBarEffect();
        switch (state) {
        // Dead: once the death animation ends, each tick decrements subFrame and calls Game.c;
        // nothing after the switch runs.
        case 1:
            if (super.animFinished) {
                subFrame--;
                Game.c();
            }
            return;
        case 128:
            stateTicks++;
            checkGuard();
            break;
        // Stepping, entered from chooseNextState with pendingAction 2. Each tick moves 1280 while
        // the direction is still requested and restarts animation 10 on a turn. When the animation
        // ends it tries an edge snap, then a climb.
        case 129:
            stallCount++;
            if (pendingAction != 2) {
                returnToIdle();
                break;
            }
            moveForward(1280);
            // The request is consumed here, so updateFacing must raise pendingAction 2 again next
            // tick or the unit idles.
            pendingAction = 0;
            if (facingTarget != facing) {
                facing = facingTarget;
                stallCount = 0;
                playAnim(10);
            }
            if (super.animFinished) {
                if (trySnapToEdge(true)) {
                    returnToIdle();
                    break;
                }
                if (canWalkUp()) {
                    forceStop = false;
                    l(36);
                    return;
                }
            }
            return;
        // Fires every tick while 16416 is held on foot, while mounted with a target and
        // autoAttack, or while retreating; otherwise it idles when the animation ends. After an
        // order, state 133 starts when Actor.d(stats) is false and Actor.c(stats) is true.
        case 130:
            attackCharge = 0;
            if (Game.held(16416) && !hasCompanion || targetUnit != null && hasCompanion && autoAttack || inRetreat) {
                issueOrder();
                if (!Actor.d(stats)) if (Actor.c(stats)) {
                    state = 133;
                    playAnim(0);
                    return;
                }
            } else if (super.animFinished) returnToIdle();
            return;
        // Stagger: stepOffset starts the cursor shake above and is cleared when the animation
        // ends.
        case 131:
            if (stepOffset == 0) stepOffset = 5;
            if (super.animFinished) {
                stepOffset = 0;
                returnToIdle();
            }
            break;
        // Creates the marker once and idles at once; the routeMarker block above later removes it.
        case 133:
            if (routeMarker == null) {
                routeMarker = new Actor(14, 44, super.pos[0], super.pos[1] - 35 * 256, 0, 21);
                Actor.addActor(routeMarker);
                routeMarker.S = 3;
            }
            returnToIdle();
            return;
        // Snapped to an edge. A direction next to facingDir tries a climb through canStepDir, the
        // opposite side steps away as state 129, and a sideways direction tries a drop or leaves
        // through chooseNextState with selectedDir set.
        case 135:
        case 136:
            stateTicks++;
            checkGuard();
            if (pendingAction == 2) {
                if (Math.abs(facingDir - facingTarget) > 1 && Math.abs(facingDir - facingTarget) != 7) {
                    if (Math.abs((facingDir + 4) % 8 - facingTarget) > 1 && Math.abs((facingDir + 4) % 8 - facingTarget) != 7) {
                        if (!tryDrop()) {
                            selectedDir = facingTarget;
                            pendingAction = 2;
                            chooseNextState();
                            return;
                        }
                        break;
                    }
                    pendingAction = 2;
                    state = 129;
                    clearBusy();
                    flags &= ~0x10;
                    chooseNextState();
                    return;
                }
                if (!canStepDir()) {
                    pendingAction = 0;
                    facing = facingTarget;
                    break;
                }
                flags &= ~0x10;
                chooseNextState();
                clearBusy();
                return;
            }
            if (super.animFinished && (flags & 0x10) == 0) {
            }
            break;
        // Sliding along an edge: a sideways direction keeps sliding 1280 per tick and tests for a
        // drop, the opposite side steps away, and facingDir tries a climb; with no request the
        // unit idles.
        case 137:
        case 138:
            stallCount++;
            if (pendingAction == 2) {
                if (Math.abs(facingDir - facingTarget) > 1 && Math.abs(facingDir - facingTarget) != 7) {
                    if (Math.abs((facingDir + 4) % 8 - facingTarget) > 1 && Math.abs((facingDir + 4) % 8 - facingTarget) != 7) {
                        facing = facingTarget;
                        state = Game.tileHas(super.pos[0] >> 8, super.pos[1] >> 8, 128) ? 138 : 137;
                        applyStateChange(state == 137 ? 26 : 24);
                        moveForward(1280);
                        pendingAction = 0;
                        tryDrop();
                        return;
                    }
                    pendingAction = 2;
                    state = 129;
                    flags &= ~0x10;
                    chooseNextState();
                    return;
                }
                selectedDir = facingTarget;
                if (!canStepDir()) {
                    pendingAction = 0;
                    break;
                }
                flags &= ~0x10;
                chooseNextState();
                return;
            }
            returnToIdle();
            break;
        // Climb: moves 1664 per tick until the animation ends, then stands and strikes overlapping
        // kind 100 actors. takeHit and receiveStrike discard damage in this state.
        case 141:
            pendingAction = 0;
            if (super.animFinished) {
                standStill();
                aggroNearby();
                return;
            }
            pendingAction = 0;
            forceStop = false;
            moveForward(1664);
            return;
        case 144:
            if (super.animFinished) returnToIdle();
            return;
        // Charge takedown. After animation 55 the target is hidden and animation 54 plays with
        // sound 1. When 54 ends the target is shown again, struck with 90001 and released.
        case 146:
            pendingAction = 0;
            if (super.animFinished && frame != 54) {
                rangedTarget.drawFlags = Game.setBit(rangedTarget.drawFlags, 0x800000);
                setAnimation(54);
                Game.playSound(1);
            }
            if (super.animFinished && frame == 54) {
                returnToIdle();
                rangedTarget.drawFlags = Game.clearBit(rangedTarget.drawFlags, 0x800000);
                rangedTarget.receiveStrike(this, 90001);
                rangedTarget.setHeld(false);
                rangedTarget = null;
            }
            return;
        // Waits until updateEffect reports the effect bar done, then idles.
        case 149:
            pendingAction = 0;
            if (!updateEffect()) return;
            returnToIdle();
            break;
        // When the animation ends the leader leaves or enters surrender; entering also moves this
        // unit to linked.linked. Flag bit 4 is cleared either way.
        case 150:
            if (super.animFinished) {
                if (isSurrendered) {
                    leader.leaveSurrender();
                    flagBits = Game.clearBit(flagBits, 4);
                } else {
                    leader.enterSurrender();
                    setPosition(super.linked.linked.pos[0], super.linked.linked.pos[1]);
                    flagBits = Game.clearBit(flagBits, 4);
                }
                returnToIdle();
            }
            return;
        // Held only while 16416 is held; updateBarEffect advances the revive bar during this
        // state.
        case 152:
            if (Game.held(16416)) return;
            returnToIdle();
            break;
        // Drop: moves 1689 per tick until animation 96 ends, then stands with 5 ticks of hit
        // immunity through delay.
        case 153:
            pendingAction = 0;
            if (super.animFinished) {
                standStill();
                delay = 5;
                return;
            }
            pendingAction = 0;
            forceStop = false;
            moveForward(1689);
            return;
        default:
            break;
        }
        // Mounted with autoAttack and a target, every tick that reaches here fires again.
        if (autoAttack && hasCompanion && targetUnit != null) {
            state = 130;
            issueOrder();
        }
        // States 130, 133 and 141 hold until animFinished is set; others reach chooseNextState every tick.
        if (super.animFinished || !isBusyState()) {
            flags &= ~0x10;
            chooseNextState();
        }
    }

    private boolean isBusyState() {
        if (state == 133 || state == 141 || state == 130) return true;
        return false;
    }

    /**
     * Turns pendingAction into the next state and always clears it: 2 walk, 3 fire, 4 cursor
     * toggle, 5 climb animation, 10 drop, 8 effect, 9 hold. Any other value idles and may start
     * 133. While mounted and not retreating, every request is dropped.
     */
    private void chooseNextState() {
        if (hasCompanion && !inRetreat) {
            pendingAction = 0;
            return;
        }
        if (pendingAction == 2) {
            // stallCount grows when the request repeats the current facing.
            if (facing == facingTarget) stallCount++;
            if (state != 135 && state != 136 && state != 137 && state != 138) {
                facing = facingTarget;
                state = 129;
                playAnim(10);
            } else {
                facing = facingTarget;
                applyStateChange(state != 137 && state != 135 ? 24 : 26);
                // The flag 128 states (136, 138) keep walking as 138, matching animation 24.
                state = state != 137 && state != 135 ? 138 : 137;
            }
        } else if (pendingAction == 3) {
            if (state == 136) attackCharge = 0;
            issueOrder();
        } else if (pendingAction == 4 && !isSurrendered) {
            cursorActive = !cursorActive;
            if (cursorActive) {
                cursorVisible = true;
                // With no target the cursor starts 70 px ahead along facing; otherwise it starts
                // on the target.
                if (targetUnit == null) placeCursor(70);
                else {
                    cursorObject.pos[0] = targetUnit.pos[0];
                    cursorObject.pos[1] = targetUnit.pos[1];
                }
            } else {
                cursorVisible = false;
                marchBlocked = false;
                Game.setCameraMode(3);
            }
        } else if (pendingAction == 5) {
            facing = facingDir;
            forceStop = false;
            l(36);
        } else if (pendingAction == 10) {
            state = 153;
            l(96);
        } else if (pendingAction == 8) {
            state = 149;
            // state 149 ticks this bar through updateEffect until it completes.
            effectFrames = Actor.newBar(0, 256 * 3, super.box, 0xff00);
        } else if (pendingAction == 9) state = 152;
        else {
            returnToIdle();
            if (routeMarker == null && !Actor.d(stats) && Actor.c(stats)) {
                state = 133;
                playAnim(0);
            }
        }
        pendingAction = 0;
    }

    final boolean isStalled() {
        if (stallCount >= 1) return true;
        return false;
    }

    /**
     * Stops the unit and idles. A busy edge unit goes through stopMoving so it stays snapped; a
     * leader standing still, or a follower in commandMode 1, then tries to snap to a nearby edge.
     */
    final void returnToIdle() {
        stallCount = 0;
        speed = 0;
        effectFrames = null;
        if (kind == 1) {
            if (busy) stopMoving();
            else {
                standStill();
                trySnapToEdge(true);
            }
        } else if (busy) stopMoving();
        else {
            standStill();
            if (commandMode == 1) trySnapToEdge(false);
        }
        pendingAction = 0;
    }

    /**
     * After 18 ticks, the unit enters 133 when stats[1] is below Actor.statOf(leader.stats[0], 2) and
     * Actor.d(stats) is false.
     */
    private void checkGuard() {
        if (stateTicks >= 18) {
            int range = Actor.statOf(leader.stats[0], 2);
            if (stats[1] < range && !Actor.d(stats)) {
                state = 133;
                if (busy) {
                    setAnimation(22);
                    return;
                }
                playAnim(0);
            }
        }
    }

    /**
     * stateTicks restarts only on entering 128, so checkGuard's 18-tick count keeps running across
     * repeated calls. Mounted or retreating units turn with turnTo(87) instead of animation 0, and
     * facing resets to 0 only without a target.
     */
    private void standStill() {
        clearBusy();
        if (state != 128) stateTicks = 0;
        state = 128;
        if (!hasCompanion && !inRetreat) playAnim(0);
        else {
            if (!Actor.riding && targetUnit == null && !inRetreat) facing = 0;
            turnTo(87);
        }
        velX = velY = 0;
        speed = 1280;
    }

    /**
     * Keeps stateTicks in states 135 and 136 and stays snapped when trySnapToEdge succeeds,
     * mirroring the sprite for selectedDir 6; otherwise it stands.
     */
    private void stopMoving() {
        if (state != 135 && state != 136) stateTicks = 0;
        velX = velY = 0;
        if (trySnapToEdge(false)) {
            switch (selectedDir) {
            case 6:
                drawFlags |= 0x1;
                break;
            default:
                break;
            }
            return;
        }
        standStill();
    }

    /**
     * Marches the leader from its x and box top toward the cursor, or toward cursorMarker when
     * marchBlocked, using animation 31 when idleTicks is 1 and 5 otherwise.
     */
    private void commitMove() {
        // Without Actor.canAct(moveTiles), no move is made and Game.setCameraMode(3) runs instead.
        if (!Actor.canAct(moveTiles)) {
            Game.setCameraMode(3);
            return;
        }
        if (idleTicks == 1) playAnim(31);
        else playAnim(5);
        if (marchBlocked) a(super.pos[0], super.box[1], cursorMarker.pos[0], cursorMarker.pos[1], facing);
        else a(super.pos[0], super.box[1], cursorObject.pos[0], cursorObject.pos[1], facing);
        if (Game.cameraMode == 2) Game.setCameraMode(0);
    }

    /**
     * Coordinates are pixels. The tile at the point needs flag 64, and a tile 16 px away with flag
     * 8 gives 0 (y - 16), 4 (y + 16), 2 (x + 16) or 6 (x - 16), tested in that order; otherwise
     * -1.
     */
    private static int findDirection(int x, int y) {
        int tileX = x >> 8, tileY = y >> 8;
        int dir = -1;
        if (Game.tileHas(tileX, tileY, 64) && Game.tileHas(tileX, tileY - 16, 8)) dir = 0;
        else if (Game.tileHas(tileX, tileY, 64) && Game.tileHas(tileX, tileY + 16, 8)) dir = 4;
        else if (Game.tileHas(tileX, tileY, 64) && Game.tileHas(tileX + 16, tileY, 8)) dir = 2;
        else if (Game.tileHas(tileX, tileY, 64) && Game.tileHas(tileX - 16, tileY, 8)) dir = 6;
        return dir;
    }

    /**
     * Presses the unit against the edge from findDirection, snapping one coordinate to the 16-px
     * (4096-unit) tile boundary less the hitbox offset, 2 px inside. For dir 0 at pixel y 37: tile
     * 2, 8192 + 1280 + 512 = 9984 (39 px), so the hitbox top at 34 px sits 2 px below the tile top
     * at 32.
     */
    private boolean trySnapToEdge(boolean steer) {
        int tileX = super.pos[0] >> 8, tileY = super.pos[1] >> 8;
        int px = super.pos[0], py = super.pos[1];
        int dir = findDirection(super.pos[0], super.pos[1]);
        int anim = 0;
        if (dir == 0) {
            drawFlags &= ~0x1;
            py = tileY / 16 * 4096 - hitboxOffsets[1] + 512;
            anim = 22;
        } else if (dir == 4) {
            drawFlags &= ~0x1;
            py = (tileY / 16 + 1) * 4096 - hitboxOffsets[3] - 512;
            anim = 22;
        } else if (dir == 2) {
            drawFlags &= ~0x1;
            px = (tileX / 16 + 1) * 4096 - hitboxOffsets[2] - 512;
            anim = 23;
        } else if (dir == 6) {
            px = tileX / 16 * 4096 - hitboxOffsets[0] + 512;
            anim = 23;
            drawFlags |= 0x1;
        }
        if (dir != -1) {
            setPosition(px, py);
            moveForward(0);
            facingDir = dir;
            facingTarget = dir;
            facing = dir;
            if (!busy) {
                facingTarget = dir;
                facing = dir;
                Game.e();
            }
            // Tile flag 128 picks the animation two below and state 136; otherwise state 135.
            if (Game.tileHas(tileX, tileY, 128)) {
                setAnimation(anim - 2);
                state = 136;
            } else {
                setAnimation(anim);
                state = 135;
            }
            if (steer) Game.g();
            // markBusy makes later returnToIdle calls go through stopMoving, which keeps the unit
            // on the edge.
            markBusy();
            return true;
        }
        return false;
    }

    private void markBusy() {
        busy = true;
    }

    private void clearBusy() {
        busy = false;
        selectedDir = -1;
    }

    /**
     * On-foot leader input. Direction keys become facingTarget with pendingAction 2, then the
     * action key, cursor key and key 1 are handled.
     */
    private void updateFacing() {
        if (state == 1) {
            Game.releaseKeys();
            pendingAction = 0;
            return;
        } else if (moveFlag == -2) return;
        else if (moveFlag >= 0) Game.forceKey(directionMasks[moveFlag]);
        byte hit = -1;
        if (!inBattle) {
            // Among held keys the last wins, unless the key matching facing is held, which stops the
            // scan. A fresh press then overrides both.
            for (byte k = 0; k < toggleMasks.length; k++) {
                if (Game.held(toggleMasks[k])) {
                    hit = k;
                    if (k == facing) break;
                }
            }
            for (byte k = 0; k < toggleMasks.length; k++) {
                if (Game.pressed(toggleMasks[k])) {
                    hit = k;
                }
            }
        } else {
            for (byte k = 0; k < toggleMasks.length; k++) {
                if (Game.held(toggleMasks[k])) {
                    {
                        hit = k;
                        if (k == facing) break;
                    }
                }
            }
            for (byte k = 0; k < toggleMasks.length; k++) {
                if (Game.pressed(toggleMasks[k])) {
                    {
                        hit = k;
                    }
                }
            }
        }
        if (hit >= 0) {
            facingTarget = hit;
            pendingAction = 2;
        }
        if (reloadTicks > 0) reloadTicks--;
        if (Game.pressed(16416)) {
            // The action key is resolved by priority: retreat behind targetObject, taunt (bit 16),
            // hold (isRetreatingUnit), effect (pendingEffect), surrender toggle (bit 4, which
            // fires instead when a target exists), linked trigger (bit 8), and otherwise fire.
            if (targetObject != null) {
                beginRetreat();
                Game.releaseKeys();
            } else if (Game.hasBit(flagBits, 16)) updateTaunt();
            else if (isRetreatingUnit) pendingAction = 9;
            else if (pendingEffect != null) pendingAction = 8;
            else if (Game.hasBit(flagBits, 4)) {
                if (targetUnit != null && !isSurrendered) {
                    pendingAction = 3;
                    return;
                }
                pendingAction = 0;
                state = 150;
                if (isSurrendered) {
                    super.linked = null;
                    aggroNearby();
                } else setAnimation(76);
                flagBits = Game.clearBit(flagBits, 4);
                Game.releaseKeys();
            } else if (Game.hasBit(flagBits, 8)) {
                pendingAction = 0;
                Game.trigger(super.linked.params[5]);
                flagBits = Game.clearBit(flagBits, 8);
                super.linked.i();
                Actor.g(super.linked.params[4]);
                super.linked = null;
            } else pendingAction = 3;
            // While surrendered, whatever the action key produced is dropped.
            if (isSurrendered) {
                pendingAction = 0;
                return;
            }
        } else if (Game.pressed(262144) && Actor.moveCount(moveTiles) > 0) {
            // Cursor mode needs Actor.moveCount(moveTiles) above 0 and is refused during a taunt
            // or a scripted battle.
            if (Game.hasBit(flagBits, 16) || inBattle) return;
            pendingAction = 4;
        } else {
            if (Game.pressed(1)) {
                // Key 1 flips mainUnit between commandMode 0 and 1; a passive unit (2) stays as it
                // is.
                if (mainUnit != null) if (mainUnit.commandMode < 2) {
                    mainUnit.commandMode = (mainUnit.commandMode + 1) % 2;
                }
                Game.releaseKeys();
                return;
            }
        }
    }

    /**
     * Mounted input. When riding, the two keys turn this unit one sixteenth step per 2 ticks.
     * Otherwise they call companion.s with -1 or 1 only while companion.facing >> 8 is near 0, and
     * with no key a nonzero facing is eased back the same way. Each such call returns before the
     * fire check; otherwise the method ends with s(0).
     */
    private void updateCompanionInput() {
        // Saves the companion's facing before this tick changes it.
        companion.vars[7] = companion.facing;
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        if (Game.held(8256)) {
            if (Actor.riding) {
                if (cooldownTicks == 0) {
                    facing = (facing + 1) % 16;
                    turnTo(87);
                    cooldownTicks = 2;
                }
            } else {
                if (companion.facing >> 8 < 2 || companion.facing >> 8 >= 14) {
                    companion.s(-1);
                    return;
                }
            }
        } else if (Game.held(4112)) {
            if (Actor.riding) {
                if (cooldownTicks == 0) {
                    facing = (facing + 15) % 16;
                    turnTo(87);
                    cooldownTicks = 2;
                }
            } else {
                if (companion.facing >> 8 <= 2 || companion.facing >> 8 > 14) {
                    companion.s(1);
                    return;
                }
            }
        } else {
            if (companion.facing != 0) {
                if (companion.facing >> 8 <= 2) {
                    companion.s(1);
                    return;
                } else if (companion.facing >> 8 >= 14) {
                    companion.s(-1);
                    return;
                }
            }
        }
        if (Game.held(16416) || autoAttack) {
            if (autoAttack) {
                state = 130;
                issueOrder();
            } else {
                state = 130;
                issueOrder();
            }
        }
        companion.s(0);
    }

    /**
     * Keeps targetUnit while canKeepTarget holds. Otherwise it scans actors that are alive, have
     * bit 0 or 1 of flags set, share this unit's team, are in sight, lie on a valid side and are
     * nearer than the range stat. hitChance then comes from applyStrike, or is 0 when nothing
     * qualifies.
     */
    private Actor findNearestTarget() {
        Actor best = null;
        int bestSide = -1, bestDist = Actor.statOf(stats, 4), bestRank = 0, px = super.pos[0], py = super.pos[1];
        if (canKeepTarget(targetUnit)) {
            bestDist = Actor.distance((best = targetUnit).pos[0], best.pos[1], px, py);
        } else {
            for (int idx = 0; idx < Actor.actorCount; idx++) {
                Actor cand;
                if ((cand = Actor.actors[idx]) == null) continue;
                if (cand.hp <= 0) continue;
                if ((cand.flags & 3) == 0) continue;
                if (team != cand.team) continue;
                if (cand == this) continue;
                if (!Game.lineOfSight(px >> 8, py >> 8, cand.pos[0] >> 8, cand.pos[1] >> 8, 4)) continue;
                int rank = 0;
                // rank 1 when cand.T is 1 or cand.f() is true; candidates ranked below the best so
                // far are skipped.
                if (cand.T == 1) rank = 1;
                else if (cand.f()) rank = 1;
                if (rank < bestRank) continue;
                int ox = cand.pos[0], oy = cand.pos[1];
                int side;
                if (!Actor.riding && !hasCompanion && !inRetreat) {
                    side = directionTo(ox, oy, true);
                } else side = Game.angleOf(cand.pos, super.pos);
                if (!isValidTarget(side)) continue;
                // dist is capped at 0x3e700 (255744, 999 px) before the range test.
                int dist = 0x3e700;
                int d2;
                if ((d2 = Actor.distance(cand.pos[0], cand.pos[1], px, py)) < dist) dist = d2;
                if (dist >= Actor.statOf(stats, 4)) continue;
                cand.noteCandidate();
                // A candidate whose side equals facing beats one that does not. Within the same class
                // the nearer one wins, and a higher rank beats both. Once a match on facing is held, a
                // non-matching candidate can replace it only by rank.
                if (bestSide != facing && side == facing || (bestSide != facing && side != facing || bestSide == facing && side == facing) && dist < bestDist || rank > bestRank) {
                    {
                        best = cand;
                        bestSide = side;
                        bestDist = dist;
                        bestRank = rank;
                    }
                }
            }
        }
        if (best != null) applyStrike(best, bestDist);
        else hitChance = 0;
        return best;
    }

    private boolean isValidTarget(int side) {
        if (!Actor.riding && !hasCompanion && !inRetreat) {
            // Eight-step check: it rejects a side whose opposite, (side + 4) % 8, is facing or next to
            // it, with 7 as the wrap. For facing = 0, side 4 is rejected and side 0 accepted.
            if (Math.abs((side + 4) % 8 - facing) > 1 && Math.abs((side + 4) % 8 - facing) != 7) return true;
        } else if (autoAttack && (Actor.riding || inRetreat) && ((facing - side + 16) % 16 <= 1 || (facing - side + 16) % 16 == 15)
                || !Actor.riding && !inRetreat && Math.abs((side + 8) % 16 - facing) > 3 && Math.abs((side + 8) % 16 - facing) != 15
                || !autoAttack && !inRetreat && !Actor.riding && Math.abs((side + 8) % 16 - facing) > 3 && Math.abs((side + 8) % 16 - facing) != 15
                || !autoAttack && (inRetreat || Actor.riding) && ((facing - side + 16) % 16 <= 1 || (facing - side + 16) % 16 == 15)) {
            // Sixteen-step checks for riding, companion or retreat. Depending on autoAttack,
            // either (facing - side + 16) % 16 must be 0, 1 or 15, or (side + 8) % 16 must be more than
            // 3 steps from facing.
            return true;
        }
        return false;
    }

    /**
     * Same tests as a scan candidate for the current target, except a target at exactly the range
     * stat is kept here while the scan needs strictly less.
     */
    private boolean canKeepTarget(Actor target) {
        if (target != null && target.hp > 0) {
            int px = super.pos[0], py = super.pos[1];
            if (Game.lineOfSight(px >> 8, py >> 8, target.pos[0] >> 8, target.pos[1] >> 8, 4)) {
                int tx = target.pos[0], ty = target.pos[1];
                if (Actor.distance(tx, ty, px, py) > Actor.statOf(stats, 4)) return false;
                int side;
                if (!Actor.riding && !hasCompanion && !inRetreat) side = directionTo(tx, ty, true);
                else side = Game.angleOf(target.pos, super.pos);
                if (isValidTarget(side)) return true;
            }
        }
        return false;
    }

    /**
     * Builds hitChance in 8.8 fixed point. Full range share 25600 scaled by (range - dist) /
     * range, plus 8960 and ±3 jitter; a moving target and states 131 and 130 each apply x × 4/5 +
     * 2560, pulling toward 50%. At half range: 12800 + 8960 = 21760, 85%; with a moving target
     * 19968, 78%. At distance 0: 34560 → 135, clamped to 100.
     */
    private void applyStrike(Actor target, int dist) {
        hitChance = 25 * 1024;
        int range = Actor.statOf(stats, 4);
        hitChance = (range - dist) * hitChance / range + 8960;
        hitChance += (Game.random(-3, 3) << 8);
        if (target.velX != 0 || target.velY != 0) {
            hitChance = hitChance * 4 / 5 + 2560;
            hitChance += (Game.random(-3, 3) << 8);
        }
        if (state == 131) {
            hitChance = hitChance * 4 / 5 + 2560;
            hitChance += (Game.random(-3, 3) << 8);
        } else if (state == 130) {
            hitChance = hitChance * 4 / 5 + 2560;
            hitChance += (Game.random(-3, 3) << 8);
        }
        hitChance >>= 8;
        if (hitChance < 0) {
            hitChance = 0;
            return;
        } else if (hitChance > 100) hitChance = 100;
    }

    /**
     * The result is the shared hitboxBuffer, so it must be used before the next hitboxRect call;
     * pathBlocked copies it into moveBuffer at once.
     */
    final int[] hitboxRect() {
        hitboxBuffer[0] = super.pos[0] + hitboxOffsets[0];
        hitboxBuffer[1] = super.pos[1] + hitboxOffsets[1];
        hitboxBuffer[2] = super.pos[0] + hitboxOffsets[2];
        hitboxBuffer[3] = super.pos[1] + hitboxOffsets[3];
        return hitboxBuffer;
    }

    private void drawLabel(Graphics graphics, int cameraX, int cameraY) {
        int spriteFrame = -1;
        // frame 78 to 86 maps to sprite frames 34 to 42, and frame 87 to 95 to sprite frames 43 to 51. Any
        // other frame draws nothing.
        if (frame >= 78 && frame <= 86) spriteFrame = 34 + (frame - 78);
        else if (frame >= 87 && frame <= 95) spriteFrame = 43 + (frame - 87);
        if (spriteFrame < 0) return;
        // With no rider on companion the frame is drawn as this unit's sprite; otherwise sheet 9
        // is drawn at the unit's pixel position plus Actor.drawOffset.
        if (Actor.riderOf(companion) == null) {
            drawSprite(graphics, cameraX, cameraY, spriteFrame, subFrame, 0, drawFlags);
            return;
        }
        int screenX = (super.pos[0] >> 8) - cameraX + Actor.drawOffset[0];
        int screenY = (super.pos[1] >> 8) - cameraY + Actor.drawOffset[1];
        Game.drawSprite(graphics, 9, spriteFrame, subFrame, screenX, screenY, 0, drawFlags);
    }

    /**
     * Debug HP text is drawn 30 px above the unit before the hidden-bit check, so it shows even
     * while hidden. kind 9 units draw their own bar except in state 1, and also the shared
     * healthBarData bar, which draws nothing when null.
     */
    public final void paintUnit(Graphics graphics, int cameraX, int cameraY) {
        if (Actor.debug) {
            Game.font.setStyle(1);
            Game.font.drawText(graphics, new StringBuffer().append("HP:").append(hp).toString(), (super.pos[0] >> 8) - cameraX, (super.pos[1] >> 8) - cameraY - 30, 0);
        }
        if (Game.hasBit(drawFlags, 0x800000)) return;
        if (!hasCompanion && !inRetreat) super.paintUnit(graphics, cameraX, cameraY);
        else {
            if (hasCompanion) companion.paintUnit(graphics, cameraX, cameraY);
            // For facing from 6 to 11 the label is drawn over the unit, otherwise under it.
            if (facing > 5 && facing < 12) {
                super.paintUnit(graphics, cameraX, cameraY);
                drawLabel(graphics, cameraX, cameraY);
            } else {
                drawLabel(graphics, cameraX, cameraY);
                super.paintUnit(graphics, cameraX, cameraY);
            }
        }
        if (kind == 9) {
            if (state != 1) drawHealthBar(barFrames, graphics, cameraX, cameraY);
            drawHealthBar(healthBarData, graphics, cameraX, cameraY);
        }
        Actor.drawBar(effectFrames, graphics, cameraX, cameraY);
    }

    /**
     * Forces stagger state 131 unless already staggered or dead and reports whether it did; only a
     * leader plays animation 44 here.
     */
    public final boolean hasPendingMove() {
        if (state != 131 && state != 1) {
            if (kind == 1) playAnim(44);
            state = 131;
            return true;
        }
        return false;
    }

    public final void resetState() {
        returnToIdle();
    }

    /**
     * Returns true when Actor.collides is false for the hitbox moved by dx, dy; climb and drop
     * callers read true as room to move there.
     */
    private boolean pathBlocked(int dx, int dy) {
        int[] box = hitboxRect();
        moveBuffer[0] = box[0] + dx;
        moveBuffer[1] = box[1] + dy;
        moveBuffer[2] = box[2] + dx;
        moveBuffer[3] = box[3] + dy;
        if (!Actor.collides(moveBuffer)) return true;
        return false;
    }

    /**
     * Climb test on an edge. The key for facingDir must be held, the tile 16 px ahead must have
     * flag 32, the hitbox moved climbOffset that way must pass pathBlocked, and the current tile
     * must lack flag 128. Success queues climb state 141 with pendingAction 5.
     */
    private boolean canStepDir() {
        int tileX = super.pos[0] >> 8, tileY = super.pos[1] >> 8;
        int offX = 0, offY = 0;
        switch (facingDir) {
        case 0:
            if (!Game.anyBit(1028, Game.heldKeys)) return false;
            offY = -16;
            break;
        case 2:
            if (!Game.anyBit(8256, Game.heldKeys)) return false;
            offX = 16;
            break;
        case 4:
            if (!Game.anyBit(2304, Game.heldKeys)) return false;
            offY = 16;
            break;
        case 6:
            if (!Game.anyBit(4112, Game.heldKeys)) return false;
            offX = -16;
            break;
        default:
            break;
        }
        if (Game.tileHas(tileX + offX, tileY + offY, 32) && pathBlocked(climbOffset * offX / 16, climbOffset * offY / 16) && !Game.tileHas(tileX, tileY, 128)) {
            pendingAction = 5;
            state = 141;
            facing = facingDir;
            return true;
        }
        return false;
    }

    /**
     * Same probe for facingTarget from step state 129, without the key or flag 128 checks; odd
     * directions return false.
     */
    private boolean canWalkUp() {
        int tileX = super.pos[0] >> 8, tileY = super.pos[1] >> 8;
        int offX = 0, offY = 0;
        switch (facingTarget) {
        case 0:
            offY = -16;
            break;
        case 2:
            offX = 16;
            break;
        case 4:
            offY = 16;
            break;
        case 6:
            offX = -16;
            break;
        default:
            return false;
        }
        if (Game.tileHas(tileX + offX, tileY + offY, 32) && pathBlocked(climbOffset * offX / 16, climbOffset * offY / 16)) {
            pendingAction = 5;
            state = 141;
            forceStop = false;
            return true;
        }
        return false;
    }

    /**
     * Looks 1280 (5 px) sideways for facingTarget 2 or 6 and acts only when that spot lacks tile
     * flag 76. A free box dropOffset away with an edge there starts drop state 153; otherwise it
     * falls back to stepping as 129. facingTarget 0 or 4 probes the current spot.
     */
    private boolean tryDrop() {
        int offset = 0;
        switch (facingTarget) {
        case 2:
            offset = 1280;
            break;
        case 6:
            offset = -1280;
            break;
        default:
            break;
        }
        if (!Game.tileHas(super.pos[0] + offset >> 8, super.pos[1] + 0 >> 8, 76)) {
            if (pathBlocked(dropOffset * (offset == 0 ? 0 : offset > 0 ? 1 : -1), dropOffset * 0)
                    && findDirection(super.pos[0] + dropOffset * (offset == 0 ? 0 : offset > 0 ? 1 : -1), super.pos[1] + dropOffset * 0) != -1) {
                pendingAction = 10;
                state = 153;
                l(96);
                facing = facingTarget;
                Game.releaseKeys();
                return true;
            }
            pendingAction = 2;
            clearBusy();
            state = 129;
            playAnim(10);
        }
        return false;
    }

    public final void refreshRoute() {
        applyMotion(forceStop);
    }

    private void bindTarget(Actor target) {
        // Replaces the low byte of cursorObject.facing with 0x32.
        cursorObject.facing = cursorObject.facing & ~0xff | 0x32;
        target.e(cursorObject);
        lastRange = hitChance;
        cursorObject.subFrame = 0;
    }

    /**
     * Resolves one attack. Mode 0 enters firing state 130, though a leader on foot without
     * Actor.canAct(stats) idles and returns false. Only victims with T 1 or 205 roll: base damage
     * scaled by hitChance, cut for cover and angle, then a 0 to 99 roll; other victims take the
     * base damage. Returns true only when the victim or its companion received the strike.
     */
    private boolean applyDamage(Actor victim, int mode) {
        if (hasCompanion && !autoAttack) facing = Game.angleOf(victim.pos, super.pos);
        else if (victim.T != 2 && !Actor.riding && !hasCompanion && !inRetreat) facing = directionTo(victim.pos[0], victim.pos[1], true);
        int damage = Actor.statOf(stats[0], 1);
        switch (mode) {
        case 0:
            if (!hasCompanion && !inRetreat && kind == 1 && !Actor.canAct(stats)) {
                returnToIdle();
                return false;
            }
            state = 130;
            if (!hasCompanion && !inRetreat) playAnim(15);
            else turnTo(78);
            break;
        default:
            break;
        }
        if (victim.T != 1 && victim.T != 205) {
            if (victim.T == 2) Actor.makeNoise(this);
        } else {
            // mainUnit in autoMode keeps only a tenth of hitChance and skips the speed scaling and
            // clamp.
            if (this == mainUnit && autoMode) hitChance /= 10;
            else {
                // getSpeedBonus doubles the chance on an edge; a BattleUnit victim halves it on an
                // edge, and its -1 drives the product negative so the clamp gives 0.
                hitChance = hitChance * getSpeedBonus() / 100;
                hitChance = hitChance * victim.getSpeedPercent() / 100;
                if (hitChance < 0) hitChance = 0;
                else if (hitChance > 100) hitChance = 100;
            }
            int raw = damage * hitChance;
            // Example: damage 20 at hitChance 80 gives raw 1600; against a kind 101 above this
            // unit it drops to 106.
            if ((victim.kind == 101 && victim.pos[1] < super.pos[1]) || (victim.kind == 100 && victim.state == 15)) raw /= 15;
            if (victim.kind == 107) {
                if (inRetreat) raw /= 15;
                else raw /= 30;
            }
            int reduced;
            // Relative-facing cut. When facing and victim.facing are within one step (7 counts as the wrap
            // between 0 and 7), 2% is taken off. When victim.facing turned around by 4 is within one
            // step of facing, 20% is taken off, and any other angle takes 10%. A raw of 5000 gives
            // 4900, 4000 or 4500 before the /100.
            if (Math.abs(facing - victim.facing) > 1 && Math.abs(facing - victim.facing) != 7) {
                if (Math.abs((victim.facing + 4) % 8 - facing) > 1 && Math.abs((victim.facing + 4) % 8 - facing) != 7) reduced = raw - raw * 10 / 100;
                else reduced = raw - raw * 20 / 100;
            } else reduced = raw - raw * 2 / 100;
            // Dividing by 100 turns points × percent back into points: raw 1600 less 10% is 1440,
            // giving 14 damage. A result of 0 counts as a miss below.
            if ((damage = reduced / 100) < 0) damage = 0;
            // When victim.a() is true the hit is forced: 99999 damage at 100%.
            if (victim.a()) {
                damage = 99999;
                hitChance = 100;
            }
            if (Game.random(0, 99) <= hitChance && damage != 0) hitSuccess = true;
            else {
                hitSuccess = false;
                damage = 0;
            }
            // Mounted or retreating attackers fall back to mode 0, and canCharge and canIntercept
            // both refuse them, so they stay there.
            if (hasCompanion || inRetreat) mode = 0;
            if (canCharge(victim)) {
                mode = 2;
                rangedTarget = victim;
            } else if (canIntercept(victim)) mode = 3;
            switch (mode) {
            case 2:
                state = 146;
                playAnim(55);
                rangedTarget.setHeld(true);
                return false;
            case 3:
                state = 144;
                playAnim(60);
                victim.receiveStrike(this, 90001);
                Game.playSound(1);
                return false;
            default:
                Actor.makeNoise(this);
                if (this == leader) resetMainDelay();
                break;
            }
        }
        // On even frames a shot is spawned from the muzzle offset in Actor.dirTable row 0 on foot
        // or row 3 otherwise. packed holds the origin pixel x in the high 16 bits and y in the low
        // 16.
        if (mode != 2 && mode != 3 && (Game.frameCount & 1) == 0) {
            int dir = facing;
            int padX = 0, padY = 0;
            int ox, oy;
            if (!Actor.riding && !hasCompanion && !inRetreat) {
                ox = Actor.dirTable[0][dir * 2] << 8;
                oy = Actor.dirTable[0][dir * 2 + 1] << 8;
            } else {
                ox = Actor.dirTable[3][dir * 2] << 8;
                oy = Actor.dirTable[3][dir * 2 + 1] << 8;
                if (Actor.riderOf(companion) != null) {
                    ox = ox + (Actor.drawOffset[0] << 8);
                    oy = oy + (Actor.drawOffset[1] << 8);
                }
            }
            int dxPx = victim.pos[0] - (super.pos[0] + ox) >> 8;
            int dyPx = victim.pos[1] - (super.pos[1] + oy) >> 8;
            int packed = (super.pos[0] + ox >> 8 << 16) + (super.pos[1] + oy >> 8);
            if (victim.T == 1) dyPx -= 20;
            Game.spawnShot(2, dxPx, dyPx, packed);
        }
        Actor next;
        // A victim with a next object passes the full damage to it and returns false, so
        // issueOrder skips its noise and hit reaction.
        if ((next = victim.getNextObject()) != null) {
            next.receiveStrike(this, damage);
            if (inRetreat) Game.playSound(0);
            else Game.playSound(3);
            return false;
        }
        Actor other;
        if ((other = victim.getCompanion()) != null) other.receiveStrike(this, damage);
        else if (damage > 0) victim.receiveStrike(this, damage);
        return true;
    }

    /**
     * Single fire entry. In leader cursor mode it commits the march and closes cursor mode, and
     * with a routeMarker alive nothing happens. Otherwise it attacks targetUnit with attackCharge,
     * or the cursor in mode 0, and on a landed strike calls p on the target: 3 on a hit, 0 on a
     * miss, and for kind 107 only 0 on a hit.
     */
    private void issueOrder() {
        if (cursorActive && this == leader) {
            commitMove();
            Game.releaseKeys();
            cursorActive = false;
            marchBlocked = false;
            return;
        }
        if (routeMarker != null) return;
        if (targetUnit != null && !cursorActive) {
            if (applyDamage(targetUnit, attackCharge)) {
                Actor.makeNoise(this);
                if (inRetreat) Game.playSound(0);
                else Game.playSound(3);
                cursorObject.facing = 271;
                if (hitSuccess) {
                    if (targetUnit.kind == 107) targetUnit.p(0);
                    else {
                        targetUnit.p(3);
                    }
                } else if (targetUnit.kind != 107) targetUnit.p(0);
                actedThisTick = true;
            }
        } else {
            if (applyDamage(cursorObject, 0)) {
                Actor.makeNoise(this);
                if (inRetreat) Game.playSound(0);
                else Game.playSound(3);
                if (!hasCompanion && !inRetreat) cursorObject.p(attackHeld ? 4 : 0);
                else cursorObject.p(6);
                actedThisTick = true;
            }
        }
    }

    /**
     * Puts the cursor frames px ahead of the muzzle point along facing, in eight steps on foot and
     * sixteen otherwise.
     */
    private boolean placeCursor(int frames) {
        if (!Actor.riding && !hasCompanion && !inRetreat) {
            cursorObject.pos[0] = Actor.projectX(super.pos[0] + (Actor.dirTable[0][facing * 2] << 8), facing, frames << 8);
            cursorObject.pos[1] = Actor.projectY(super.pos[1] + (Actor.dirTable[0][facing * 2 + 1] << 8), facing, frames << 8);
        } else {
            cursorObject.pos[0] = Actor.projectX16(super.pos[0] + (Actor.dirTable[3][facing * 2] << 8), facing, frames << 8);
            cursorObject.pos[1] = Actor.projectY16(super.pos[1] + (Actor.dirTable[3][facing * 2 + 1] << 8), facing, frames << 8);
        }
        // When Game.lineOfSight returns false, the cursor is pulled back to the point left in pathBuffer and
        // true is returned, which callers store in attackHeld.
        if (!Game.lineOfSight(super.pos[0] >> 8, super.pos[1] >> 8, cursorObject.pos[0] >> 8, cursorObject.pos[1] >> 8, 4, pathBuffer)) {
            {
                cursorObject.pos[0] = pathBuffer[0] << 8;
                cursorObject.pos[1] = pathBuffer[1] << 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor one 1280 step in the first held direction, in the order tested, plus an
     * extra speed.
     */
    private void steerCursor(Actor target, boolean steer) {
        int dir = -1;
        if (Game.held(1028)) {
            dir = 0;
        } else if (Game.held(8)) {
            dir = 1;
        } else if (Game.held(8256)) {
            dir = 2;
        } else if (Game.held(512)) {
            dir = 3;
        } else if (Game.held(2304)) {
            dir = 4;
        } else if (Game.held(128)) {
            dir = 5;
        } else if (Game.held(4112)) {
            dir = 6;
        } else if (Game.held(2)) {
            dir = 7;
        }
        if (dir == -1) return;
        target.facing = dir;
        target.moveForward(1280);
        // movement accelerates while a direction is held
        if (target.velX == 0) {
            offsetX = 0;
        } else {
            if (target.velX < 0) {
                if (offsetX > 0) offsetX = 0;
                if (offsetX > -9 * 256) offsetX -= 1 * 256;
            } else {
                if (offsetX < 0) offsetX = 0;
                if (offsetX < 9 * 256) offsetX += 1 * 256;
            }
            target.velX += offsetX;
        }
        if (target.velY == 0) offsetY = 0;
        else {
            if (target.velY < 0) {
                if (offsetY > 0) offsetY = 0;
                if (offsetY > -9 * 256) offsetY -= 1 * 256;
            } else {
                if (offsetY < 0) offsetY = 0;
                if (offsetY < 9 * 256) offsetY += 1 * 256;
            }
            target.velY += offsetY;
        }
        // From here velX and velY hold the candidate position. They are zeroed at the end so nothing
        // carries into the next call.
        target.velX += target.pos[0];
        target.velY += target.pos[1];
        // The view test reads cursorObject's candidate, which is target itself in the only call,
        // from centerCamera.
        if (Game.inRect(Game.viewRect, cursorObject.velX, cursorObject.velY)) {
            if (steer) {
                // With steer, a blocked line of sight parks cursorMarker at the stop point with
                // animation 11 and sets marchBlocked, so commitMove heads for the marker.
                if (!Game.lineOfSight(super.pos[0] >> 8, super.pos[1] >> 8, target.velX >> 8, target.velY >> 8, 2, pathBuffer)) {
                    cursorMarker.pos[0] = pathBuffer[0] << 8;
                    cursorMarker.pos[1] = pathBuffer[1] << 8;
                    marchBlocked = true;
                    cursorMarker.setAnimation(11);
                } else {
                    marchBlocked = false;
                    cursorMarker.setAnimation(12);
                }
            }
            target.pos[0] = target.velX;
            target.pos[1] = target.velY;
        } else {
            // Outside the view, the cursor is clamped to the 240 × 320 window at Game.camX, Game.camY.
            target.pos[0] = Math.max(target.pos[0], Game.camX << 8);
            target.pos[0] = Math.min(target.pos[0], (Game.camX + 240) << 8);
            target.pos[1] = Math.max(target.pos[1], Game.camY << 8);
            target.pos[1] = Math.min(target.pos[1], (Game.camY + 320) << 8);
        }
        target.velX = 0;
        target.velY = 0;
    }

    /**
     * Aims the camera at the pixel midpoint of leader and cursor, at most 110 px from the leader
     * in x; leader x 100 and cursor x 400 give 250, clamped to 210. midY is capped at leader y +
     * 136.
     */
    private void centerCamera(boolean steer) {
        steerCursor(cursorObject, steer);
        facing = directionTo(cursorObject.pos[0], cursorObject.pos[1], true);
        cursorObject.setAnimation(12);
        int midX = leader.pos[0] + cursorObject.pos[0] >> 8 >> 1;
        int midY = leader.pos[1] + cursorObject.pos[1] >> 8 >> 1;
        if (Math.abs(midX - (leader.pos[0] >> 8)) > 110) midX = (leader.pos[0] >> 8) + (midX > leader.pos[0] >> 8 ? 110 : -110);
        if (leader.pos[1] >> 8 <= midY - 160 + 24) {
            midY = (leader.pos[1] >> 8) - 24 + 160;
        } else if (leader.pos[1] > Game.viewRect[3]) {
            midY += leader.pos[1] - Game.viewRect[3] >> 8;
        }
        Game.setCameraMode(2);
        Game.moveCamera(midX, midY, 3);
    }

    /**
     * Feeds getSpeedBonus and getSpeedPercent: idleTicks tracks the edge stance, and commandSlot
     * stamps Game.ticks once when a stance begins and returns to -1 off the edge.
     */
    private void updateCommandState() {
        if (state == 135 || state == 137 || state == 135) {
            idleTicks = 1;
            if (commandSlot < 0) {
                commandSlot = Game.ticks;
                return;
            }
        } else if (state == 136 || state == 138) {
            idleTicks = 2;
            if (commandSlot < 0) {
                commandSlot = Game.ticks;
                return;
            }
        } else {
            idleTicks = 0;
            commandSlot = -1;
        }
    }

    public static void setSkipMode() {
        moveFlag = -2;
    }

    public static void clearSkipMode() {
        moveFlag = -1;
    }

    public final Actor getNextObject() {
        return nextObject;
    }

    public final Actor[] getAllUnits() {
        return allUnits;
    }

    /**
     * Factor the attacker's chance is scaled by: 50 on an edge, otherwise 100, or -1 while
     * climbing, dropping, retreating or with autoAttack, which the clamp turns into 0.
     */
    public final int getSpeedPercent() {
        if (idleTicks == 1 || idleTicks == 2) return 50;
        else if (state != 153 && state != 141 && !inRetreat && !autoAttack) return 100;
        else return -1;
    }

    private int getSpeedBonus() {
        if (idleTicks == 1 || idleTicks == 2) return 200;
        else return 100;
    }

    /**
     * Mode 2 goes to moveTiles and every other mode to stats, both through Actor.a.
     */
    public final void setRoute(int value, int mode) {
        switch (mode) {
        case 2:
            Actor.a(moveTiles, value, mode);
            return;
        default:
            Actor.a(stats, value, mode);
            return;
        }
    }

    /**
     * An accepted hit sets 4 ticks of immunity; tick decrements delay each frame.
     */
    public final void takeHit(int amount) {
        if (!lockedFacing && delay <= 0 && state != 153 && state != 141) {
            delay = 4;
            super.takeHit(amount);
        }
    }

    /**
     * Ticks effectFrames. Once Actor.f reports it done, it calls Actor.a at the unit, clears the
     * label, removes pendingEffect and returns true so state 149 idles.
     */
    private boolean updateEffect() {
        Actor.tickBar(effectFrames);
        if (Actor.f(effectFrames)) {
            Actor.a(2, 34, super.pos[0], super.pos[1], 3000, 3, lastMode);
            clearLabel();
            effectFrames = null;
            Actor.g(pendingEffect.params[4]);
            pendingEffect.i();
            pendingEffect = null;
            return true;
        }
        return false;
    }

    /**
     * Draws the label centred above the box, its frame advancing every 2 ticks, then forgets
     * labelObject, so a label shows only on the draw after it is set.
     */
    public final void drawOverlay(Graphics graphics, int cameraX, int cameraY) {
        if (labelObject != null) {
            Animation label = Actor.getAnimation(labelObject.params[1]);
            int frame = Game.ticks / 2 % label.frameCount(labelObject.params[0]);
            label.a(graphics, labelObject.params[0], frame, ((super.box[0] + super.box[2]) / 2 >> 8) - cameraX + labelObject.params[4], (super.box[1] >> 8) - cameraY - 10, 0, 0, 0);
        }
        labelObject = null;
    }

    private void clearLabel() {
        if (labelObject != null) {
            labelObject.i();
            labelObject = null;
        }
    }

    /**
     * A kind 9 unit without a target turns to its attacker and adopts it. Every strike restarts
     * the retarget timer and counts toward Game.damageTaken for the leader, even when a climb then
     * discards it; mounted units pass damage to the companion.
     */
    public final void receiveStrike(Actor attacker, int amount) {
        if (targetUnit == null && kind == 9) {
            targetUnit = attacker;
            facing = directionTo(attacker.pos[0], attacker.pos[1], true);
            state = 128;
            playAnim(0);
        }
        resetMainDelay();
        if (kind == 1) Game.damageTaken += amount;
        if (state == 141) return;
        if (hasCompanion) companion.takeHit(amount);
        else takeHit(amount);
    }

    private static void resetMainDelay() {
        if (mainUnit != null) retargetTimer = 15;
    }

    /**
     * Follower state setter with entry actions: 1 starts the revive bar, 128 idles, 129 routes to
     * the leader, 135 snaps, 151 routes to escapeTarget. In autoMode, 129 and 151 are refused
     * unless the unit is in state 1.
     */
    private void setState(int newState) {
        if (autoMode && state != 1 && (newState == 129 || newState == 151)) return;
        switch (newState) {
        case 1:
            flags |= 0x10;
            spawnBarEffect();
            break;
        case 128:
            returnToIdle();
            break;
        case 129:
            applyRoute(leader.pos);
            break;
        case 135:
            trySnapToEdge(false);
            break;
        case 151:
            applyRoute(escapeTarget);
            break;
        default:
            break;
        }
        state = newState;
    }

    /**
     * Searches rings 1 to 3 around the leader's 16-px tile for flag 64, with eight probes per
     * step; the first hit becomes escapeTarget at that tile's centre. Leader tile (5, 7): ring 1,
     * step 0 first tests (4, 6), giving (72 px, 104 px).
     */
    private boolean findFreeTile() {
        int tileX = (leader.pos[0] >> 8) / 16, tileY = (leader.pos[1] >> 8) / 16;
        if (escapeTarget == null) escapeTarget = new int[2];
        for (int ring = 1; ring < 4; ring++) {
            for (int step = 0; step < 4; step++) {
                if (Game.tileFlag(tileX - ring + step, tileY - ring, 64)) {
                    escapeTarget[0] = (tileX - ring + step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX - ring - step, tileY - ring, 64)) {
                    escapeTarget[0] = (tileX - ring - step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX - ring + step, tileY + ring, 64)) {
                    escapeTarget[0] = (tileX - ring + step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY + ring) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX - ring - step, tileY + ring, 64)) {
                    escapeTarget[0] = (tileX - ring - step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY + ring) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX + step, tileY - ring + step, 64)) {
                    escapeTarget[0] = (tileX + step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring + step) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX + step, tileY - ring - step, 64)) {
                    escapeTarget[0] = (tileX + step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring - step) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX - step, tileY - ring + step, 64)) {
                    escapeTarget[0] = (tileX - step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring + step) * 16 + 8 << 8;
                    return true;
                }
                if (Game.tileFlag(tileX - step, tileY - ring - step, 64)) {
                    escapeTarget[0] = (tileX - step) * 16 + 8 << 8;
                    escapeTarget[1] = (tileY - ring - step) * 16 + 8 << 8;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * mainUnit goes idle in commandMode 1 and autoMode blocks its walking states; the edge snap
     * here applies to this unit, not to mainUnit.
     */
    public final void requestRegroup() {
        if (mainUnit != null) {
            mainUnit.commandMode = 1;
            mainUnit.setState(128);
            autoMode = true;
            trySnapToEdge(false);
        }
    }

    public static void clearAutoMode() {
        autoMode = false;
    }

    /**
     * Requires mainUnit to be set; it walks to the marker's position.
     */
    public static void commandUnit(int index) {
        mainUnit.walkTo(Game.point(((Actor) Game.markers[index]).pos[0], ((Actor) Game.markers[index]).pos[1]));
    }

    /**
     * Outside autoMode the follower idles when routeKind is 2, Actor.routeSameBlock reports 1 or a
     * kind 3 route has no buffer. It also idles within 32 px of the leader; otherwise it faces and
     * walks toward Game.targetPoint().
     */
    private void updateRouteTarget() {
        int[] route = Game.targetPoint();
        if (!autoMode && (routeKind == 2 || Actor.routeSameBlock(routeBuffer, 1280, routeData, route) == 1 || routeBuffer == null && routeKind == 3)) {
            setState(128);
            return;
        }
        if (Game.magnitude(Game.delta(leader.pos, super.pos)) < 32 * 256) {
            setState(128);
            return;
        }
        facing = Game.direction(Game.delta(route, super.pos));
        playAnim(10);
        walkTo(route);
    }

    /**
     * Follower brain. commandMode first decides whether to keep a target, then hits and death are
     * handled, then the state switch moves the unit, and finally a unit with a target in a free
     * state fires.
     */
    private void updateStateMachine() {
        Actor best = findNearestTarget();
        switch (commandMode) {
        case 0:
            if (retargetTimer > 0) retargetTimer--;
            if (retargetTimer > 0) {
                if (targetUnit == null) targetUnit = best;
                break;
            }
            // When the timer has run out mode 0 drops the target, so followers fight only within
            // 15 ticks of the last strike.
            targetUnit = null;
            break;
        case 1:
            if (busy) {
                if (targetUnit == null) targetUnit = best;
                break;
            }
            if (state == 151) {
                targetUnit = null;
                break;
            }
            if (findFreeTile()) {
                setState(151);
                break;
            }
            if (targetUnit == null) targetUnit = best;
            break;
        default:
            break;
        }
        if (super.wasHit) {
            super.wasHit = false;
            z();
            if (hp <= 0) {
                facing = 0;
                playAnim(39);
                setState(1);
                return;
            }
            if (state != 131) {
                setState(131);
                playAnim(44);
                return;
            }
        }
        // Catches hp lost without a fresh hit flag, as long as the unit is active.
        if (hp <= 0 && state != 1 && super.active) {
            playAnim(39);
            setState(1);
            return;
        }
        switch (state) {
        case 1:
            if (super.animFinished) flags |= 0x10;
            return;
        case 128:
            switch (commandMode) {
            case 0:
            case 1:
                facing = Game.direction(Game.delta(leader.pos, super.pos));
                // commandMode 1 turns facing around (+4 mod 8).
                if (commandMode == 1) facing = (facing + 4) % 8;
                // Beyond 32 px (8192) from the leader the follower plans a route back.
                if (Game.magnitude(Game.delta(leader.pos, super.pos)) > 32 * 256) setState(129);
                break;
            case 2:
                returnToIdle();
                break;
            default:
                break;
            }
            break;
        case 129: {
            // routeData[5] and [6] hold the route's end; when the leader is over 32 px from it,
            // setState(129) replans before the step.
            int[] route = Game.point(routeData[5], routeData[6]);
            if (Game.magnitude(Game.delta(leader.pos, route)) > 32 * 256) {
                setState(129);
                updateRouteTarget();
                return;
            }
            updateRouteTarget();
            break;
        }
        // Keeps firing each tick while the target lives; a dead target is dropped and the unit
        // acts again next tick.
        case 130:
            attackCharge = 0;
            if (targetUnit != null) {
                if (targetUnit.hp > 0) {
                    issueOrder();
                    return;
                }
                targetUnit = null;
                return;
            }
            if (super.animFinished) returnToIdle();
            return;
        case 131:
            if (super.animFinished) returnToIdle();
            break;
        // On an edge, mode 0 leaves at once to rejoin. Mode 1 stays unless over 80 px from the
        // leader or out of view, checks skipped in autoMode; mode 2 idles.
        case 135:
            switch (commandMode) {
            case 0:
                setState(129);
                clearBusy();
                break;
            case 1:
                facing = Game.direction(Game.delta(leader.pos, super.pos));
                if (commandMode == 1) facing = (facing + 4) % 8;
                if (!autoMode && (Game.magnitude(Game.delta(leader.pos, super.pos)) > 80 * 256 || !Actor.inView(this, Game.viewRect))) {
                    setState(129);
                    clearBusy();
                }
                break;
            case 2:
                returnToIdle();
                break;
            default:
                break;
            }
            break;
        case 151: {
            int[] route = Game.targetPoint();
            // The unit walks the route until Actor.routeSameBlock reports 1, then goes to escapeTarget and
            // snaps (state 135).
            if (Actor.routeSameBlock(routeBuffer, 1280, routeData, route) != 1 && (routeBuffer != null || routeKind != 3)) {
                facing = Game.direction(Game.delta(route, super.pos));
                playAnim(10);
                walkTo(route);
                // Fleeing continues while within 80 px of the leader and in view; otherwise the
                // follower reroutes to the leader.
                if (Game.magnitude(Game.delta(leader.pos, super.pos)) <= 80 * 256 && Actor.inView(this, Game.viewRect)) break;
                setState(129);
                clearBusy();
                break;
            }
            walkTo(escapeTarget);
            setState(135);
            return;
        }
        default:
            returnToIdle();
            break;
        }
        // A unit with a target attacks once animFinished is set or its state is not held by isBusyState.
        if ((super.animFinished || !isBusyState()) && targetUnit != null) {
            state = 130;
            issueOrder();
        }
    }

    /**
     * Needs Actor.pathing and a goal, and accepts only routeKind 1 or 3 from Actor.findRoute,
     * storing Actor.currentPath() in routeBuffer and filling routeData.
     */
    private boolean planRoute(int[] route) {
        if (!Actor.pathing) return false;
        if (route == null) return false;
        routeKind = Actor.findRoute(super.pos, route);
        if (routeKind == 1 || routeKind == 3) {
            routeBuffer = Actor.currentPath();
            Actor.setupRoute(routeData, super.pos, route);
            return true;
        }
        return false;
    }

    /**
     * In autoMode nothing is planned and the old route stays; otherwise a planned route also sets
     * facing toward its goal.
     */
    private void applyRoute(int[] route) {
        if (autoMode) return;
        if (planRoute(route)) {
            facing = Game.dirIndex(route, super.pos);
        }
    }

    /**
     * [0] is the fill where 25600 means full, [4] and [5] are an 18 × 4 px size, and [2], [3] the
     * top-left in pixels, centred on x, with the bar's bottom 3 px above position[1]. hp 30 of 60
     * gives 12800, drawn 9 px wide.
     */
    public static void initHealthBar(int statBar[], int[] position, int current, int maximum, int x) {
        statBar[4] = 18;
        statBar[5] = 4;
        statBar[0] = 25 * 1024 * current / maximum;
        statBar[2] = (x >> 8) - (statBar[4] >> 1);
        statBar[3] = (position[1] >> 8) - statBar[5] - 3;
    }

    /**
     * Fills width [4] × [0] / 25600 in colour [6] and outlines the full width; a null array draws
     * nothing.
     */
    public static void drawHealthBar(int statBar[], Graphics graphics, int cameraX, int cameraY) {
        if (statBar == null) return;
        graphics.setColor(statBar[6]);
        graphics.fillRoundRect(statBar[2] - cameraX, statBar[3] - cameraY, statBar[4] * statBar[0] / 25600, statBar[5], 2, 2);
        graphics.setColor(65492);
        graphics.drawRoundRect(statBar[2] - cameraX, statBar[3] - cameraY, statBar[4], statBar[5], 2, 2);
    }

    /**
     * On death, starts the shared revive bar only when none exists, 24 × 4 px at the box's left,
     * and links a new actor to this unit both ways.
     */
    private void spawnBarEffect() {
        if (healthBarData == null) {
            healthBarData = Actor.newBar(25600, 3 * 256, super.box, 0xff0000);
            healthBarData[2] = super.box[0] >> 8;
            healthBarData[3] = (super.box[3] >> 8) - healthBarData[5] + 3;
            healthBarData[4] = 24;
            healthBarData[5] = 4;
            super.linked = new Actor(2, 45, super.pos[0], super.pos[1], 0, 47);
            Actor.addActor(super.linked);
            super.linked.linked = this;
        }
    }

    /**
     * Holding 16416 in state 152 passes the bar to Actor.tickBar; otherwise its value minus 181
     * goes to Actor.setBar. Reaching 25600 revives chaseTarget; full or empty ends the bar,
     * removes chaseTarget's linked actor and clears isRetreatingUnit.
     */
    private void updateBarEffect() {
        if (healthBarData == null) return;
        if (Game.held(16416) && state == 152) {
            Actor.tickBar(healthBarData);
            pendingAction = 0;
        } else {
            int step = (int) (healthBarData[0] - 181L);
            Actor.setBar(healthBarData, step);
        }
        if (healthBarData[0] >= 25 * 1024 || healthBarData[0] <= 0) {
            if (healthBarData[0] >= 25 * 1024 && chaseTarget != null) chaseTarget.onRevived();
            if (chaseTarget != null) {
                chaseTarget.linked.i();
                chaseTarget.linked = null;
            }
            healthBarData = null;
            isRetreatingUnit = false;
            chaseTarget = null;
        }
    }

    /**
     * Comes back with half of maxHp, rounded down, and routes back to the leader.
     */
    public final void onRevived() {
        hp = maxHp / 2;
        setState(129);
        healthBarData = null;
        flags &= ~0x10;
    }

    /**
     * team -1 changes which actors findNearestTarget accepts, since candidates must share this
     * unit's team; the target is dropped.
     */
    final void enterSurrender() {
        isSurrendered = true;
        team = -1;
        Game.j();
        Game.o();
        targetUnit = null;
        Game.n();
    }

    final void leaveSurrender() {
        isSurrendered = false;
        team = 0;
        Game.j();
        Game.o();
        Game.n();
    }

    /**
     * Turns a companion hit into the screen flash and calls t(1) until companionReady, unless
     * frame group 2. Frame groups 1 and 4 (frame / 16) go to r with speed 3000; other groups read
     * mounted input, and stallCount counts moving ticks up to 8 and then restarts.
     */
    private void updateCompanion() {
        if (companion.wasHit) {
            Game.hitFlash = 7;
            companion.wasHit = false;
        }
        if (companion.frame / 16 != 2 && !companionReady) companion.t(1);
        if (companion.frame / 16 != 1 && companion.frame / 16 != 4) {
            updateCompanionInput();
            if (companion.speed != 0) {
                if (stallCount < 8) {
                    stallCount++;
                    return;
                }
                stallCount = 0;
            }
            return;
        }
        r(companion.frame / 16);
        companion.speed = 3000;
    }

    /**
     * In commandMode 2 follower states 128 and 135 only idle.
     */
    public final void setPassiveMode() {
        setState(128);
        commandMode = 2;
    }

    final boolean isNotLeader() {
        if (this != leader) return true;
        return false;
    }

    /**
     * Clears shared battle state and the leader's targets; leader must be set. A mounted leader
     * gets followState 2.
     */
    static void resetBattle() {
        retargetTimer = 0;
        cooldownTicks = 0;
        tauntUnit = null;
        healthBarData = null;
        autoMode = false;
        leader.targetUnit = null;
        if (mainUnit != null) mainUnit.targetUnit = null;
        Game.hitFlash = 0;
        leader.targetObject = null;
        flagBits = 0;
        isSurrendered = false;
        cursorActive = false;
        isRetreatingUnit = false;
        leader.pendingEffect = null;
        Game.h();
        if (leader.hasCompanion) leader.followState = 2;
        Game.setCameraMode(0);
        resetTaunt();
        companionReady = false;
    }

    private static void initTaunt() {
        tauntState = 0;
        cameraPos = new int[2];
    }

    /**
     * Clearing bit 16 returns the action key to its other uses.
     */
    public static void resetTaunt() {
        flagBits = Game.clearBit(flagBits, 16);
        tauntState = 0;
        cameraPos = null;
        tauntTarget = null;
    }

    /**
     * Axis 1 pins x and axis 2 pins y, both in screen pixels relative to Game.camX and Game.camY.
     */
    private static void updateTauntCamera(int axis) {
        if (cameraPos == null || tauntUnit == null) return;
        if (axis == 1) {
            cameraPos[0] = (tauntUnit.pos[0] >> 8) - Game.camX;
            return;
        } else {
            if (axis == 2) {
                cameraPos[1] = (tauntUnit.pos[1] >> 8) - Game.camY;
                return;
            }
        }
    }

    private void startTaunt() {
        // The markers start 100 px and 180 px above the crosshair. State 3 lasts until
        // tauntMarkerA is no longer active.
        tauntMarkerA = new Actor(12, 8, (Game.camX + cameraPos[0]) << 8, ((Game.camY + cameraPos[1]) << 8) - 100 * 256, 0, 49);
        tauntMarkerB = new Actor(12, 12, (Game.camX + cameraPos[0]) << 8, ((Game.camY + cameraPos[1]) << 8) - 180 * 256, 0, 49);
        Actor.addActor(tauntMarkerA);
        Actor.addActor(tauntMarkerB);
        tauntState = 3;
        Game.playSound(8);
        // A target with params[4] of 1 also sets Game.setDelay to the marker animation length plus
        // 15.
        if (tauntTarget.params[4] == 1) Game.setDelay(Actor.spriteFrameCount(12, 8, false) + 15);
    }

    /**
     * One step per action-key press. The first press starts the crosshair; tauntIndex 1 or 2 needs
     * a living tauntUnit and otherwise falls back to 0. Index 0 takes two more presses (lock y,
     * then fire); indexes 1 and 2 fire on the second press while the unit pins the other axis.
     */
    private void updateTaunt() {
        switch (tauntState) {
        case 0:
            initTaunt();
            switch (tauntIndex) {
            case 0:
                tauntState = 1;
                break;
            case 1:
                if (tauntUnit != null && tauntUnit.hp > 0) {
                    updateTauntCamera(tauntIndex);
                    tauntState = 1;
                    break;
                }
                tauntIndex = 0;
                tauntState = 1;
                break;
            case 2:
                if (tauntUnit != null && tauntUnit.hp > 0) {
                    updateTauntCamera(tauntIndex);
                    tauntState = 2;
                    break;
                }
                tauntIndex = 0;
                tauntState = 1;
                break;
            default:
                break;
            }
            return;
        case 1:
            switch (tauntIndex) {
            case 0:
                tauntState = 2;
                break;
            case 1:
                startTaunt();
                break;
            default:
                break;
            }
            return;
        case 2:
            switch (tauntIndex) {
            case 0:
                startTaunt();
                return;
            case 1:
                return;
            case 2:
                startTaunt();
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Runs each on-foot leader tick. It ends the taunt when tauntTarget goes inactive, re-pins the
     * crosshair to tauntUnit, and sweeps y 6 px per tick wrapping at 320 in state 1 (318 becomes
     * 4) or x wrapping at 240 in state 2; state 3 returns to 0 when marker A deactivates.
     */
    private void advanceTauntCamera() {
        if (tauntTarget != null && !tauntTarget.active) {
            resetTaunt();
            return;
        }
        updateTauntCamera(tauntIndex);
        switch (tauntState) {
        case 0:
            return;
        case 1:
            cameraPos[1] = (cameraPos[1] + 6) % 320;
            return;
        case 2:
            cameraPos[0] = (cameraPos[0] + 6) % 240;
            return;
        case 3:
            if (!tauntMarkerA.active) {
                tauntMarkerA = null;
                tauntState = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Axis 1 is the horizontal line at cameraPos[1] and axis 0 the vertical line at cameraPos[0].
     * The locked or pinned line blinks between flagColors by frameCount % 2, and the sweeping line
     * stays flagColors[0].
     */
    public final void paintTaunt(Graphics graphics) {
        switch (tauntState) {
        case 0:
            return;
        case 1:
            switch (tauntIndex) {
            case 0:
                drawTauntLine(true, 1, 0, graphics);
                break;
            case 1:
                drawTauntLine(true, 0, Game.frameCount % 2, graphics);
                drawTauntLine(true, 1, 0, graphics);
                break;
            default:
                break;
            }
            drawTauntTarget(graphics);
            return;
        case 2:
            switch (tauntIndex) {
            case 0:
                drawTauntLine(true, 1, Game.frameCount % 2, graphics);
                drawTauntLine(true, 0, 0, graphics);
                break;
            case 2:
                drawTauntLine(true, 0, 0, graphics);
                drawTauntLine(true, 1, Game.frameCount % 2, graphics);
                break;
            default:
                break;
            }
            drawTauntTarget(graphics);
            return;
        case 3:
            drawTauntTarget(graphics);
            break;
        default:
            break;
        }
    }

    /**
     * Lines span the 240 × 320 screen.
     */
    private static void drawTauntLine(boolean show, int axis, int colorIdx, Graphics graphics) {
        if (show) {
            graphics.setColor(flagColors[colorIdx]);
            if (axis == 0) graphics.drawLine(cameraPos[0], 0, cameraPos[0], 320);
            else {
                if (axis == 1) graphics.drawLine(0, cameraPos[1], 240, cameraPos[1]);
            }
        }
    }

    /**
     * Marks a living tauntUnit with sprite 12/9 at its screen position, then calls c on any
     * tauntUnit, alive or not.
     */
    private void drawTauntTarget(Graphics graphics) {
        if (tauntUnit != null && tauntUnit.hp > 0) Game.drawSprite(graphics, 12, 9, Game.frameCount % Actor.spriteFrameCount(12, 9, true), (tauntUnit.pos[0] >> 8) - Game.camX, (tauntUnit.pos[1] >> 8) - Game.camY, 0, 0);
        if (tauntUnit != null) tauntUnit.c(graphics);
    }

    /**
     * Turns on the shared riding and autoAttack flags and resets facing.
     */
    public final void enableCompanion() {
        Actor.riding = true;
        autoAttack = true;
        facing = 0;
    }

    /**
     * Clears the mount flags and restores fresh stats. The unit is placed 12 px left of the
     * companion's hitbox, the companion gets a new position array, and companion is dropped.
     */
    public final void disableCompanion() {
        hasCompanion = false;
        Actor.riding = false;
        facing = 0;
        autoAttack = false;
        stats = Actor.newStats(0);
        setPosition(companion.hitboxRect()[0] - 12 * 256, super.pos[1]);
        companion.pos = Game.point(companion.pos[0], companion.pos[1]);
        companion = null;
        followState = 0;
    }

    /**
     * companionReady stops updateCompanion's t(1) calls; the companion is halted.
     */
    public final void detachCompanion() {
        if (companion != null) {
            companionReady = true;
            companion.velY = 0;
            companion.velX = 0;
            companion.speed = 0;
        }
    }
}
