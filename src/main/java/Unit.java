/*
 * Runs the behaviour of seven kinds of battle actor (100, 101, 103, 104, 105, 106 and 107). The
 * constructor, tick() and paint() each branch on kind to a separate group of init, update and draw
 * methods. Kinds 100, 101 and 104 follow waypoints from Actor.pathTable. loadConfig unpacks them,
 * and setupSlot, stepSlot and applySlot step through them. Kinds 100 and 101 switch into attack
 * states through setState and setMode when hasFoeNear or scoutHasFoeNear finds a target, while the
 * other kinds run smaller machines of their own. Per-state work happens in one update method per
 * tick, and each state is entered through a begin or set method that chooses the animation with
 * turnTo or playBossAnim. Statics such as alertLevel, focusTarget, boss and the scratch vector
 * impactPoint are shared by every unit, so one unit's sighting or hit changes what the others do
 * on their next tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Actor {
    /**
     * Set only through markDone and read only through isDone. No other method in this class
     * touches it.
     */
    public boolean done;
    /**
     * Static table handed to BattleUnit.initHealthBar and paintHealthBar when paint draws the bar
     * over the leader's leaderActor.
     */
    static int[] frameTable;
    /**
     * Bit set filled by applyFlags or applyTraits from the decimal digits of stats[1], plus bit 4
     * from loadConfig when a squad member is assigned. hasFlag tests it through Game.testFlag.
     */
    private int flags;
    /**
     * Actor specs for the drop spawned in updateExpire, indexed by stats[2] - 1. With a single
     * row, only a stats[2] of 1 selects an existing spec.
     */
    public static final int[][] debrisSpecs = {{22, 1, 1, 0, 5}};
    /**
     * Weapon profiles from Actor.frameOf. Element 0 is the weapon id passed to frameCount, and
     * element 6 is read by drawOverlay. isInReach overwrites currentWeapon with the chooseWeapon
     * result on every check and puts defaultWeapon back when that result is null.
     */
    private int[] currentWeapon = null;
    private int[] defaultWeapon = null;
    private int[] altWeapon = null;
    /**
     * Sub-state of worker state 2, dispatched in updateAttack and set by the begin methods: 0
     * engage, 1 reload, 2 reposition, 3 suppress, 4 back off. For kind 107 it holds instead the
     * bossPhases row chosen by chooseBossAttack.
     */
    private int phase;
    /**
     * Up to four pathTable indices unpacked by loadConfig, with -1 for an empty slot. slotActions
     * and slotDelays hold the current waypoint's actions, each packed as command * 8 + facing, and
     * the cooldown loaded after each action.
     */
    public short[] slotIds = new short[4];
    public byte[] slotActions = new byte[4];
    public byte[] slotDelays = new byte[4];
    /**
     * slotIndex walks slotIds and slotCursor walks slotActions. The two booleans give each walk's
     * direction, and stepSlot flips them at either end, so both walks run back and forth.
     */
    public int slotIndex = 0;
    public boolean slotForward = false;
    public int slotCursor = 0;
    public boolean cycleForward = false;
    /**
     * Tick of the last turnTo or setupSlot call. Several Game.chance waits are measured from it.
     * Kind 106 reuses it as a countdown.
     */
    public int lastTick = 0;
    /**
     * Wait for stepSlot and tryFight, normally the delay byte of the last applied slot action.
     * tryFight treats 0 as 100, while stepSlot makes no progress while it is 0 or less. initSentry
     * loads it from stats[2].
     */
    public int cooldown = 0;
    /**
     * Current pathTable row as set by setupSlot. Entries 0 and 1 are its position and entries 2 to
     * 4 are the packed action and delay pairs.
     */
    public int[] waypoint = null;
    /**
     * Read from params[4] in the constructor. setupSlot packs it as the command part of the single
     * action built for a unit with no waypoint.
     */
    public int rank = 0;
    /**
     * Ticks during which takeDamage drops hits. onExpired loads it with the length of the
     * animation it just started, and updateWorker counts it down to 0.
     */
    public int hitTimer = 0;
    public int lastDamage = 0;
    /**
     * Tick of the last grenade throw, the base for the throw-rate waits in chooseWeapon.
     */
    public int lastThrowTick = 0;
    /**
     * While true, updateWorker returns at once, so neither the state machine nor hitTimer moves
     * on.
     */
    public boolean sleeping = false;
    /**
     * Shared by every unit. Sightings set it to 100, above 50 counts as urgent, and at 0 or below
     * tick() clears engaged and foe.
     */
    public static int alertLevel = 0;
    /**
     * canEngage sets it the first time this unit accepts a non-worker target, showing icon 0 only
     * on that first time. tick() clears it once alertLevel is 0 or below.
     */
    public boolean engaged = false;
    /**
     * Last target accepted by canEngage, or null after any failed check. Other units read it
     * through Actor.focus in tryAdvance and findAlarmTarget to aim at the same target.
     */
    public Actor lockTarget = null;
    /**
     * Read only in updateSkirmish, which deactivates it and drops the reference when it is a kind
     * 100 actor.
     */
    public Actor mate = null;
    /**
     * Value returned by getMode. setState resets it to 2, and the state it enters may change it to
     * 3 or 0. setMode, beginPatrolPath and initFlyer leave it at 4.
     */
    public int mode = 0;
    /**
     * Index into Actor.units of the target from the last scan. hasFoeNear, hasReachableTarget,
     * findNearbyPlayer and findAlarmTarget all start it at 0 and count only values above 0 as a
     * find, so 0 means no target.
     */
    private int nearestIdx = -1;
    /**
     * Unit being fought. canEngage, beginChase, updateBlock and beginCarry set it. beginWander and
     * tick() clear it, and updateCharge falls back to state 10 when it is null.
     */
    private Actor foe = null;
    /**
     * Squad member tied to this unit while it holds in state 14. setState clears it on any new
     * state other than 2, 5, 10 and 14, and canSeeTarget clears it once that member's hp is 0 or
     * less.
     */
    public Actor carried = null;
    /**
     * For kind 100 it is an index into Actor.squad taken from stats[5], or -1. Scouts reuse it as
     * the sweep direction, and flyers use it for the 32-step aim angle stored by chooseDiveAngle.
     */
    public int targetSlot = -1;
    /**
     * Counted up by onExpired while carried is set, and reset by beginCarry. tryFight only
     * re-enters state 14 with a carried member while the count is 0 or less.
     */
    public int waitCount = 0;
    /**
     * Number of facing steps: 8 for kinds 100 and 105, 32 for scouts, 1 otherwise. turnTo halves
     * it to find which facings reuse a mirrored animation.
     */
    public byte facingCount = 1;
    /**
     * For kinds 100 and 101, the tick when an icon animation last held back firing, used as the
     * base of the hit-chance test. For the boss it is a wait or a count of remaining slams or
     * leaps, taken from bossPhases.
     */
    public int pendingSeq = 0;
    /**
     * Tick when the current attack phase began, the base for Game.chance waits in the worker
     * attack phases, chooseBossAttack, bossShoot and bossLeap.
     */
    public int actTick = 0;
    /**
     * Accuracy percentage for the next fireAt shot. It is loaded from frameCount(weapon, 7) and
     * zeroed when a Game.chance test fails. initFlyer can set it to -1.
     */
    public int hitChance = 0;
    /**
     * Tick used as a Game.chance base while sweeping, fetching and suppressing. The boss stores
     * its starting y here instead, and bossDive lands back on it.
     */
    private int lastSeenTick;
    /**
     * Route buffer from Actor.newRoute, filled by Actor.setupRoute in claimPath. Entries 5 and 6
     * are read as the route's end point.
     */
    public int[] routeData = null;
    /**
     * Path from Actor.currentPath after the last accepted claimPath. The route-following states
     * keep walking while it is non-null.
     */
    public int[] routeNodes = null;
    /**
     * Shared buffer that findExit rewrites with the escape spot. loadConfig allocates it when a
     * squad member is assigned; otherwise it is allocated on first use.
     */
    private int[] exitPoint = null;
    /**
     * 512 is 2 px per tick, the knockback speed used by beginStagger and tryCarry.
     */
    private static int snapStep = 512;
    /**
     * Destination for states 12 and 13. Several callers assign this.pos itself, which makes it the
     * same array as the position, not a copy.
     */
    private int[] rallyPoint = null;
    private static final int[] scoutWeaponIds = {1, 1, 7, 1, 1, 7, 1, 1};
    /**
     * Hit box offsets in pixels. Row 0 is the 10 x 10 px box of kinds 100 and 101, and row 1 is
     * the zero-size box.
     */
    static final byte[][] offsetTable = {
        {-5, -5, 5, 5},
        {0, 0, 0, 0}
    };
    /**
     * Output array of getHitBox for kinds 100, 101, 103 and 107, allocated on the first call. Each
     * call returns the same array with new contents.
     */
    int[] hitBox = null;
    public static final byte[] flyerBoxOffsets = {
        -40, -25, 40, 28
    };
    /**
     * Set once any flyer's canEngage accepts the hero. Until then flyerHeroSide returns -2 and
     * flyers idle.
     */
    public static boolean heroSpotted = false;
    /**
     * Last attacker passed to takeHit. beginStagger pushes units away from it and faceAttacker
     * turns toward it.
     */
    public static Actor focusTarget = null;
    public int lastHitTick = 0;
    /**
     * Pixel ranges for scatterImpact. Row 0 adds no spread and row 1 spreads up to 16 px each way.
     */
    static final byte[][] spreadTable = {{0, 0}, {-16, 16}};
    int muzzleRow = -1;
    static int[] impactPoint = new int[2];
    /**
     * Icon actor shown above the unit, created by showIcon. tick() steps it after the unit's
     * update, and paint draws it after the body.
     */
    public Actor effect;
    /**
     * Result of the last path request: -1 after result 1, 0 after result 3, and the tick of the
     * failure after result 2. After a failure, claimPath only retries once
     * Game.chance(blockedTick, 20) holds.
     */
    public int blockedTick = -1;
    /**
     * Shared by every unit. alertAllies sets it, and any later alertAllies call with once set to
     * true returns without alerting anyone.
     */
    public static boolean rallying = false;
    public static final int[][] explosionOffsets = {{0, 0}, {0, -41 * 256}, {0, -20 * 256}};
    /**
     * For kind 105, the carrier actor created in initRelay. The relay follows its hp and height.
     * deactivate clears it for that kind.
     */
    public Actor proxy = null;
    /**
     * One row per boss phase. Column 0 is the minimum hp percent. Columns 1 and 2 enable shooting
     * and give its wait. Columns 3 and 4 enable slams (a negative 3 forces them) and give the slam
     * count. Columns 5 and 6 do the same for leaps. Column 7 is an extra wait. Column 8 is copied
     * to the linked squad actor's stats[3].
     */
    public static final int[][] bossPhases = {{80, 1, 50, 1, 1, 0, 2, 50, 1}, {50, 1, 50, 1, 3, 1, 2, 30, 2},
            {20, 1, 50, 1, 3, 1, 3, 10, 3}, {0, 0, 0, -1, 3, 0, 0, 10, 3}};
    public static final byte[] bossBoxOffsets = {
        -35, -10, 35, 10
    };
    /**
     * Starts true and initBoss sets it false. updateBoss sets it again once hp falls below 20%.
     * After that, playBossAnim swaps in the enraged animations and bossIdle no longer walks toward
     * the hero.
     */
    public static boolean bossEnraged = true;
    /**
     * Set by initBoss and cleared by clearTargets. drawHealthBar reads it.
     */
    public static Actor boss = null;
    /**
     * Number of leaps since the last slam. chooseBossAttack only leaps while it is below 1, and a
     * slam resets it to 0.
     */
    public static int cycleCount = 0;
    private static int[] walkSubFrames = {2, 3, 4, 7, 8, 9};
    /**
     * Tick of the last slam impact or dive landing, the base for the waits that end bossSlam and
     * bossDive.
     */
    private static int cmdTick = 0;

    final boolean isDone() {
        return done;
    }

    final void markDone() {
        done = true;
    }

    final int turnDirection() {
        // Only scouts turn. The sign follows which half of facingCount the facing lies in, and a
        // facing of exactly half gives 0.
        if (this.kind == 101) {
            if (this.facing < this.facingCount >> 1) {
                return -1024;
            }
            if (this.facing > this.facingCount >> 1) {
                return 1024;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns a fixed value per kind. Every kind other than 101, 104 and 107 gets -6144.
     */
    final int speedCost() {
        if (this.kind == 101) {
            return -3584;
        }
        if (this.kind == 104) {
            return -12800;
        }
        if (this.kind == 107) {
            return -15872;
        }
        return -6144;
    }

    /**
     * True only for kind 100 in state 1, 3 or 6, whatever animation is playing.
     */
    public final boolean isIdleState() {
        if (kind == 100 && (this.state == 1 || this.state == 6 || this.state == 3)) {
            return true;
        }
        return false;
    }

    private boolean hasFlag(int mask) {
        return Game.testFlag(flags, mask);
    }

    private void addFlag(int mask) {
        flags = flags | mask;
    }

    /**
     * Each kind group tests a different stats slot for zero: kinds 100, 101, 104 and 105 use
     * stats[8], and kind 103 uses stats[5]. Kind 107 always qualifies and any other kind never
     * does.
     */
    public final boolean isTargetable() {
        switch (kind) {
            case 100:
            case 101:
            case 104:
            case 105:
                if (stats[8] == 0) {
                    return true;
                }
                return false;
            case 103:
                if (stats[5] == 0) {
                    return true;
                }
                return false;
            case 107:
                return true;
            default:
                return false;
        }
    }

    public Unit() {
    }

    /**
     * rank comes from params[4] before the kind init runs. A kind with no branch here gets no
     * init, and tick() runs no update for it.
     */
    Unit(int type, int x, int y, int[] params) {
        super(type, x, y, params);
        rank = params[4];
        if (kind == 100) {
            initWorker();
        } else if (kind == 101) {
            initScout();
        } else if (kind == 103) {
            initFlyer();
        } else if (kind == 104) {
            initTower();
        } else if (kind == 105) {
            initRelay();
        } else if (kind == 106) {
            initSentry();
        } else if (kind == 107) {
            initBoss();
        }
    }

    public static void resetAlertLevel() {
        alertLevel = 0;
    }

    /**
     * Reads stats[1] one decimal digit at a time, lowest first. Digits 1, 2, 3, 4 and 5 set flags
     * 1, 2, 8, 16 and 32, and other digits are ignored. Example: 41 yields digit 1 and then 4, so
     * flags becomes 1 | 16 = 17.
     */
    private void applyFlags() {
        for (int v = stats[1]; v > 0; v /= 10) {
            if (v % 10 == 1) {
                addFlag(1);
            } else if (v % 10 == 2) {
                addFlag(2);
            } else if (v % 10 == 3) {
                addFlag(8);
            } else if (v % 10 == 4) {
                addFlag(16);
            } else if (v % 10 == 5) {
                addFlag(32);
            }
        }
    }

    public static void clearTargets() {
        boss = null;
        focusTarget = null;
    }

    /**
     * Flag 8 workers draw on layer 1 and always get the second weapon, as does any worker with a
     * positive stats[0]. The starting frame picks the first state: frame 0 starts idle (state 1),
     * frame 64 starts asleep (state 6), and any other frame leaves the state as it was.
     */
    private void initWorker() {
        applyFlags();
        if (hasFlag(8)) {
            this.layer = 1;
        }
        defaultWeapon = Actor.frameOf(5);
        if (this.stats[0] > 0 || hasFlag(8)) {
            altWeapon = Actor.frameOf(2);
        } else {
            altWeapon = null;
        }
        currentWeapon = defaultWeapon;
        routeData = Actor.newRoute();
        this.mode = 2;
        this.facingCount = 8;
        this.renderFlags = this.renderFlags | 3;
        muzzleRow = 1;
        // hitChance starts at the current weapon's accuracy, frameCount(weapon, 7).
        hitChance = frameCount(currentWeapon[0], 7);
        switch (this.frame) {
            case 0:
                setState(1);
                return;
            case 64:
                setState(6);
                break;
            default:
                break;
        }
    }

    private void drawOverlay(Graphics graphics, int offsetX, int offsetY) {
        // The weapon overlay is drawn under the body, 16 px left of and 5 px above the position.
        // It shows only while attacking or holding (states 2 and 14) and once weapon element 6
        // passes 4. Its sub-frame is clamped to the overlay's last frame.
        if (this.kind == 100 && Actor.hasFrames(currentWeapon) && (this.state == 2 || this.state == 14)
                && currentWeapon[6] > 4) {
            Game.drawSprite(graphics, 7, 5, Math.min(currentWeapon[6], frameCount(currentWeapon[0], 6) - 1),
                    (this.pos[0] >> 8) - Game.camX - 16, (this.pos[1] >> 8) - Game.camY - 5, 0, 0);
        }
        super.paint(graphics, offsetX, offsetY);
        if (this.kind == 101 && !Game.testFlag(this.drawFlags, 8388608)) {
            int spriteFrame = 0;
            int sub = this.subFrame;
            // Maps three scout animation blocks onto layer sprite frames: 135-151 to 0-16 with
            // sub-frame 0, 118-134 to 17-33, and 101-117 to 0-16. Example: frame 120 gives sprite
            // 19 with the body's own sub-frame. Any other frame draws sprite 0.
            if (this.frame >= 135 && this.frame < 152) {
                spriteFrame = 0 + (this.frame - 135);
                sub = 0;
            } else if (this.frame >= 118 && this.frame < 135) {
                spriteFrame = 17 + (this.frame - 118);
            } else if (this.frame >= 101 && this.frame < 118) {
                spriteFrame = 0 + (this.frame - 101);
            }
            this.drawSprite(graphics, offsetX, offsetY, spriteFrame, sub, 0, this.drawFlags);
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        // In debug mode the unit's hp is printed 30 px above its position before anything else is
        // drawn.
        if (Actor.debugOn) {
            Game.hud.setAlpha(1);
            Game.hud.drawText(graphics, "HP:" + this.hp, (this.pos[0] >> 8) - offsetX, (this.pos[1] >> 8) - offsetY - 30, 0);
        }
        switch (this.kind) {
            case 100:
            case 101:
                drawOverlay(graphics, offsetX, offsetY);
                // A downed scout shows marker 62 when it is the leader's targetObject and the
                // leader is in retreat, otherwise marker 61. Both are drawn 22 px left of its
                // position, and neither shows while the game is paused.
                if (this.state == 5 && this.kind == 101 && !Game.paused[Game.playerIdx]) {
                    if (this == BattleUnit.leader.targetObject && BattleUnit.leader.inRetreat) {
                        Game.drawSprite(graphics, 2, 62, Game.frameCounter % spriteFrameCount(2, 62, true),
                                (this.pos[0] >> 8) - 22 - Game.camX, (this.pos[1] >> 8) - Game.camY, 0, 0);
                        break;
                    }
                    Game.drawSprite(graphics, 2, 61, Game.frameCounter % spriteFrameCount(2, 61, true),
                            (this.pos[0] >> 8) - 22 - Game.camX, (this.pos[1] >> 8) - Game.camY, 0, 0);
                }
                break;
            case 103:
                drawShot(graphics, offsetX, offsetY);
                break;
            case 105:
                drawCarry(graphics, offsetX, offsetY);
                break;
            case 106:
                break;
            case 107:
                drawBoss(graphics, offsetX, offsetY);
                break;
            default:
                super.paint(graphics, offsetX, offsetY);
                break;
        }
        if (this.effect != null && this.effect.active) {
            this.effect.paint(graphics, offsetX, offsetY);
        }
        // The bar is drawn only for the living leaderActor and never for the boss, which uses
        // drawHealthBar. When a carrier exists, the bar shows the carrier's hp, since updateRelay
        // copies that hp into this unit.
        if (this.hp > 0 && this == BattleUnit.leader.leaderActor && this.kind != 107) {
            Actor carrier;
            if ((carrier = this.proxy) == null) {
                BattleUnit.initHealthBar(frameTable, this.box, this.hp, this.maxHp, this.pos[0]);
            } else {
                BattleUnit.initHealthBar(frameTable, this.box, carrier.hp, carrier.maxHp, this.pos[0]);
            }
            BattleUnit.paintHealthBar(frameTable, graphics, offsetX, offsetY);
        }
    }

    public final void turnTo(int baseAnim) {
        int anim;
        // Only facings up to half of facingCount have their own animation. The rest reuse the
        // animation for facingCount - facing and set bit 1 of drawFlags. Example with facingCount 8:
        // facing 6 plays baseAnim + 2 with bit 1 set.
        if (facing <= this.facingCount / 2) {
            anim = baseAnim + facing;
            this.drawFlags = this.drawFlags & -2;
        } else {
            anim = baseAnim + (this.facingCount - facing);
            this.drawFlags = this.drawFlags | 1;
        }
        // Because lastTick is stamped here, Game.chance(lastTick, n) waits count from the latest
        // animation change.
        lastTick = Game.tick;
        setAnimation(anim);
    }

    public final void tick() {
        if (alertLevel <= 0) {
            engaged = false;
            foe = null;
        }
        switch (this.kind) {
            case 100:
                updateWorker();
                break;
            case 101:
                updateScout();
                break;
            case 103:
                updateFlyer();
                break;
            case 104:
                updateTower();
                break;
            case 105:
                updateRelay();
                break;
            case 106:
                updateSentry();
                break;
            case 107:
                updateBoss();
                break;
            default:
                break;
        }
        // The icon advances after the unit's own update, in the same tick.
        if (this.effect != null && this.effect.active) {
            this.effect.step();
        }
    }

    private void updateWorker() {
        // A sleeping worker skips everything, including the hitTimer countdown.
        if (this.sleeping) {
            return;
        }
        // On a tick when the animation is done, onExpired runs instead of the state machine.
        // hitTimer then counts down with a floor of 0.
        if (this.animDone) {
            onExpired();
        } else {
            updateMode();
        }
        hitTimer = hitTimer > 0 ? hitTimer - 1 : 0;
    }

    private void updateMode() {
        // States 0, 8 and 9 do nothing here. State 0 is what updateExpire and updateHalt leave
        // behind before deactivating.
        switch (this.state) {
            case 0:
                return;
            case 1:
                updateSpawn();
                return;
            case 2:
                updateAttack();
                return;
            case 3:
                updatePatrol();
                return;
            case 4:
                updateCharge();
                return;
            case 5:
                updateStagger();
                return;
            case 6:
                updateRoam();
                return;
            case 7:
                updateExpire();
                return;
            case 10:
                tryFight();
                return;
            case 11:
                updateSkirmish();
                return;
            case 12:
            case 13:
                updateMove();
                return;
            case 14:
                updateBlock();
                return;
            case 15:
                updateEscape();
                return;
            case 16:
                updateHalt();
                break;
            default:
                break;
        }
    }

    private void tryFight() {
        // State 10. With a foe in sight it picks state 16 for flag 32 units, state 14 when a squad
        // member can be guarded and any carried member has waited long enough, and state 2
        // otherwise.
        if (hasFoeNear()) {
            if (hasEnemyNear()) {
                setState(16);
                return;
            }
            if (canFightHere() && (this.carried == null || this.carried != null && this.waitCount <= 0)) {
                setState(14);
                return;
            }
            setState(2);
            return;
        }
        // With no foe it first answers an alarm through tryAdvance. Otherwise it waits for
        // cooldown (0 counts as 100) from lastTick and then starts fetching in state 11.
        if (isAllyInTrouble() && tryAdvance()) {
            return;
        }
        int wait = this.cooldown;
        if (wait == 0) {
            wait = 100;
        }
        if (Game.chance(lastTick, wait)) {
            setState(11);
        }
    }

    private void updateRoam() {
        // State 6 reacts only to an alarm. Otherwise it keeps showing icon 2 and steps through its
        // slot actions.
        if (isAllyInTrouble()) {
            tryAdvance();
            return;
        }
        showIcon(2);
        walkRoute();
    }

    private void updatePatrol() {
        // State 3. A foe is handled like tryFight, but with commitMove run before the switch.
        if (hasFoeNear()) {
            commitMove();
            if (hasEnemyNear()) {
                setState(16);
                return;
            }
            if (canFightHere()) {
                setState(14);
                return;
            }
            setState(2);
            return;
        }
        if (isAllyInTrouble()) {
            tryAdvance();
            return;
        }
        int[] target = slotPosition(slotIds[slotIndex]);
        // Arrival tests waypoint, the current pathTable entry loaded by setupSlot.
        if (Actor.containsPoint(waypoint[0], waypoint[1], getHitBox())) {
            commitMove();
            applySlot(slotCursor);
            return;
        }
        // Walks toward the current slot waypoint at 204 (0.8 px) per tick while facing it.
        steerToward(this.pos, target, 204);
        setFlag(false);
        commitMove();
        facing = (byte) Game.dirIndex(target, this.pos);
    }

    private void updateAttack() {
        // The begin methods change phase without leaving state 2, so all attack sub-states share
        // one entry here.
        switch (phase) {
            case 0:
                updateEngage();
                return;
            case 1:
                updateReload();
                return;
            case 2:
                updateReposition();
                return;
            case 3:
                updateSuppress();
                return;
            case 4:
                updateBackOff();
                break;
            default:
                break;
        }
    }

    /**
     * reach is in 1/256-pixel units; updateEngage passes 9011, about 35 px. The target must also
     * be in pixel line of sight.
     */
    private boolean canMelee(int reach) {
        Actor target;
        if ((target = Actor.units[nearestIdx]) == null) {
            return false;
        }
        if (!withinReach(target.pos[0], target.pos[1], reach)) {
            return false;
        }
        return Game.lineOfSight(this.pos[0] >> 8, this.pos[1] >> 8, target.pos[0] >> 8, target.pos[1] >> 8, 8);
    }

    /**
     * Waits for the 5-9 animation block to finish and for canEngage to pass again. The 20 damage
     * lands only on a tick when a 59-63 strike animation has just finished. The strike animation
     * restarts and makes noise on every call that gets this far.
     */
    private void meleeAttack() {
        Actor target = Actor.units[nearestIdx];
        if (hasLink(5) && !this.animFinished) {
            return;
        }
        if (!canEngage(target)) {
            return;
        }
        if (hasLink(59) && this.animFinished) {
            target.takeHit(this, 20);
        }
        turnTo(59);
        Actor.makeNoise(this);
    }

    // Picks the weapon profile for a target at the given distance, or null when out of range.
    private int[] chooseWeapon(Actor target, int distance) {
        // Base range is the default weapon's frameCount(id, 4). A flag 4 worker carrying nothing
        // uses 90% of it; otherwise a flag 1 unit uses 80%. With 10000 these give 9000 and 8000. A
        // flag 4 worker that is carrying gets no cut.
        int range = frameCount(defaultWeapon[0], 4);
        if (kind == 100 && hasFlag(4)) {
            if (carried == null) {
                range = range * 90 / 100;
            }
        } else if (hasFlag(1)) {
            range = range * 80 / 100;
        }
        int altRange = 0;
        if (altWeapon != null) {
            altRange = frameCount(altWeapon[0], 4);
        }
        // Flag 8 units throw on the lastThrowTick wait of 15 alone. Others also need
        // hasNearbyRival, a wait of 30, and the target's own lastActionTick wait of 80. Both cases
        // need the distance inside the second weapon's range, and otherwise fall through to the
        // default weapon.
        if (hasFlag(8) && altWeapon != null) {
            if (Game.chance(lastThrowTick, 15) && distance < altRange) {
                return altWeapon;
            }
        } else if (altWeapon != null && hasNearbyRival(target) && Game.chance(lastThrowTick, 30)
                && distance < altRange && Game.chance(((BattleUnit) target).lastActionTick, 80)) {
            return altWeapon;
        }
        if (distance < range) {
            return defaultWeapon;
        }
        return null;
    }

    /**
     * Acts on Actor.units[nearestIdx] once isInReach has chosen a weapon. Out of reach, it holds
     * in state 12 at its own position when it can guard, charges in state 4 with flag 1, and
     * otherwise backs off in phase 4.
     */
    private void attackTarget() {
        if (hasLink(5) && !this.animFinished) {
            return;
        }
        Actor target = Actor.units[nearestIdx];
        facing = (byte) Game.dirIndex(target.pos, this.pos);
        if (isInReach(target, true)) {
            // With the second weapon chosen it shows icon 3 and idles in animation 0 until that
            // icon's animation has finished.
            if (currentWeapon == altWeapon && currentWeapon != null) {
                showIcon(3);
            }
            if (currentWeapon == altWeapon && currentWeapon != null && !isEffectClear()) {
                turnTo(0);
                return;
            }
            int weapon = currentWeapon[0];
            // hitChance is later read by fireAt. It drops to 0 unless
            // Game.chance(pendingSeq, 5) holds.
            hitChance = frameCount(weapon, 7);
            if (!Game.chance(pendingSeq, 5)) {
                hitChance = 0;
            }
            // With the main weapon, once Game.chance(actTick, 16) holds after a finished
            // animation, the unit repositions instead of firing.
            if (currentWeapon != altWeapon && currentWeapon != null && Game.chance(actTick, 16)
                    && this.animFinished) {
                beginFlee();
                return;
            }
            // A shot plays firing animation 15. A throw (weapon 2) also switches to the reposition
            // phase and plays 5. With no shot fired it advances loading, or enters the reload
            // phase when the weapon has frames to finish.
            if (fireAt(target)) {
                if (weapon != 2) {
                    turnTo(15);
                    return;
                }
                beginFlee();
                turnTo(5);
                return;
            }
            if (Actor.isLoading(currentWeapon)) {
                Actor.advanceLoad(currentWeapon);
                return;
            }
            if (Actor.hasFrames(currentWeapon)) {
                beginGuard();
            }
            return;
        }
        if (canFightHere()) {
            rallyPoint = this.pos;
            setState(12);
            return;
        }
        if (hasFlag(1)) {
            setState(4);
            return;
        }
        beginRetreat();
    }

    /**
     * Phase 1 keeps facing the foe until Actor.finishFrames reports the weapon done, then goes
     * back to phase 0.
     */
    private void updateReload() {
        if (nearestIdx > 0 && Actor.units[nearestIdx] != null) {
            facing = (byte) Game.dirIndex(Actor.units[nearestIdx].pos, this.pos);
        }
        if (Actor.finishFrames(currentWeapon)) {
            beginFollow();
        }
    }

    private void updateEngage() {
        // Phase 0. While an icon outside the link-3 block is still playing and the game isn't
        // paused, it only stamps pendingSeq. attackTarget's hit-chance test counts from that
        // stamp.
        if (this.effect != null && this.effect.active && !this.effect.hasLink(3) && !this.effect.animFinished
                && !Game.paused[Game.playerIdx]) {
            pendingSeq = Game.tick;
            return;
        }
        // With the foe lost: flag 1 units charge while the alarm is above 50, flag 2 units and
        // guards hold in state 12 at their own position, and the rest seek in state 10 with a 100
        // cooldown.
        if (!hasFoeNear()) {
            if (foe != null) {
                facing = (byte) Game.dirIndex(foe.pos, this.pos);
            }
            if (hasFlag(1) && alertLevel > 50) {
                setState(4);
                return;
            }
            if (hasFlag(2)) {
                rallyPoint = this.pos;
                setState(12);
                return;
            }
            if (canFightHere()) {
                rallyPoint = this.pos;
                setState(12);
                return;
            }
            setState(10);
            cooldown = 100;
            return;
        }
        // A foe in sight alerts the group once. Then the unit strikes in melee inside about 35 px,
        // or attacks with a weapon.
        foe = Actor.units[nearestIdx];
        alertAllies(true);
        if (canMelee(9011)) {
            meleeAttack();
            return;
        }
        attackTarget();
    }

    private void updateSuppress() {
        // Phase 3 fires along its facing with no target until a foe is seen. A flag 16 unit leaves
        // for state 10 with cooldown 1 once the lastSeenTick wait of 100 passes.
        if (hasFoeNear()) {
            foe = Actor.units[nearestIdx];
            beginFollow();
            return;
        }
        if (currentWeapon != altWeapon && currentWeapon != null && Game.chance(actTick, 16)
                && this.animFinished) {
            beginFlee();
            return;
        }
        if (fireForward()) {
            turnTo(15);
            if (hasFlag(16) && Game.chance(lastSeenTick, 100)) {
                setState(10);
                cooldown = 1;
            }
            return;
        }
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
            return;
        }
        if (Actor.hasFrames(currentWeapon)) {
            Actor.finishFrames(currentWeapon);
            turnTo(152);
        }
    }

    /**
     * Phase 4 holds animation 152. It resumes engaging only when a seen foe is back in weapon
     * reach, and drops to state 10 with a 100 cooldown when none is seen.
     */
    private void updateBackOff() {
        if (hasLink(5) && !this.animFinished) {
            return;
        }
        if (!hasFoeNear()) {
            setState(10);
            cooldown = 100;
        } else {
            Actor target = Actor.units[nearestIdx];
            facing = (byte) Game.dirIndex(target.pos, this.pos);
            if (isInReach(target, true)) {
                beginFollow();
            }
        }
        turnTo(152);
    }

    /**
     * Phase 2 repeats updateEngage's choices for a lost foe. Then, after the actTick wait of 24,
     * it guards a squad member, follows a live foe, or wanders into phase 3.
     */
    private void updateReposition() {
        if (hasLink(5) && !this.animFinished) {
            return;
        }
        if (nearestIdx > 0 && Actor.units[nearestIdx] != null) {
            if (!hasFoeNear()) {
                if (foe != null) {
                    facing = (byte) Game.dirIndex(foe.pos, this.pos);
                }
                if (hasFlag(1) && alertLevel > 50) {
                    setState(4);
                    return;
                }
                if (hasFlag(2)) {
                    rallyPoint = this.pos;
                    setState(12);
                    return;
                }
                if (canFightHere()) {
                    rallyPoint = this.pos;
                    setState(12);
                    return;
                }
                setState(10);
                cooldown = 100;
                return;
            }
            facing = (byte) Game.dirIndex(Actor.units[nearestIdx].pos, this.pos);
        }
        turnTo(152);
        if (Game.chance(actTick, 24)) {
            if (canFightHere()) {
                setState(14);
                return;
            }
            if (nearestIdx > 0 && Actor.units[nearestIdx] != null) {
                beginFollow();
                return;
            }
            beginWander();
        }
    }

    /**
     * Actor.tryFire must accept the shot first. Weapon 2 throws a grenade from the top of the box
     * to a point up to 4 px (1024) off the target on each axis. Every other id resolves a direct
     * shot whose damage is frameCount(id, 1).
     */
    private boolean fireAt(Actor target) {
        if (!Actor.tryFire(currentWeapon)) {
            return false;
        }
        int weapon;
        if ((weapon = currentWeapon[0]) != 2) {
            // hitChance is a percentage.
            resolveShot(this.pos[0], this.pos[1], target, frameCount(weapon, 1), hitChance);
            Actor.makeNoise(this);
            Game.playSound(0);
        } else {
            throwGrenade(this.pos[0], this.box[1], target.pos[0] + Game.randRange(-1024, 1024),
                    target.pos[1] + Game.randRange(-1024, 1024), facing);
            lastThrowTick = Game.tick;
        }
        return true;
    }

    private boolean fireForward() {
        if (!Actor.tryFire(currentWeapon)) {
            return false;
        }
        int weapon = currentWeapon[0];
        int spread = 5;
        if (kind == 107) {
            spread = 2;
        }
        // The shot falls short of full range by a random amount up to spread * 16 px: 0 to 80 px
        // for most kinds, 0 to 32 px for the boss. Example: a range of 40960 (160 px) and a roll
        // of -8192 give 32768 (128 px).
        int distance = Game.randRange(-(spread * 4096), 0) + frameCount(weapon, 4);
        int targetX;
        int targetY;
        // Scouts project along their 32-step facing and flyers along the aim angle in targetSlot,
        // with up to 8 px of vertical jitter. Other kinds project along the 8-step facing.
        if (kind == 101) {
            targetX = Actor.projectX32(this.pos[0], facing, distance);
            targetY = Actor.projectY32(this.pos[1], facing, distance);
        } else if (kind == 103) {
            int jitter = Game.randRange(-2048, 2048);
            targetX = Actor.projectX32(this.pos[0], targetSlot, distance);
            targetY = Actor.projectY32(this.pos[1], targetSlot, distance) + jitter;
        } else {
            targetX = Actor.projectX(this.pos[0], getFacing(), distance);
            targetY = Actor.projectY(this.pos[1], getFacing(), distance);
        }
        // A blocked line puts the impact at the pixel hit point that lineOfSight writes to impactPoint.
        if (!Game.lineOfSight(this.pos[0] >> 8, this.pos[1] >> 8, targetX >> 8, targetY >> 8, 4, impactPoint)) {
            impactAt(impactPoint[0] << 8, impactPoint[1] << 8);
        } else {
            impactAt(targetX, targetY);
        }
        Actor.makeNoise(this);
        Game.playSound(0);
        return true;
    }

    private void updateExpire() {
        // After the death animation ends, the unit is unlinked and rolls once, at 30%, for a drop
        // when stats[2] is positive. Zeroing stats[2] stops the roll from repeating. Leaving
        // Game.camRect ends the unit.
        if (this.animFinished) {
            this.linkId = -1;
            this.renderFlags = this.renderFlags | 0x10;
            int drop;
            if ((drop = stats[2]) > 0) {
                if (Game.randRange(0, 100) < 30) {
                    Actor.addActor(new Actor(4, this.pos[0] >> 8, (this.pos[1] >> 8) + 1, debrisSpecs[drop - 1]));
                }
                stats[2] = 0;
            }
        }
        if (!Actor.inView(this, Game.camRect)) {
            this.state = 0;
            deactivate();
        }
    }

    private void updateStagger() {
        // Knockback velocity halves every tick. The move is committed once both parts are near
        // zero and again when the stagger animation ends, after which the unit turns to its
        // attacker.
        velX /= 2;
        velY /= 2;
        if (Game.nearZero(velX) && Game.nearZero(velY)) {
            commitMove();
        }
        if (this.animFinished) {
            commitMove();
            faceAttacker();
        }
    }

    private void updateSpawn() {
        // State 1 reacts to a foe like tryFight but without the carried-member condition.
        // Otherwise it answers an alarm or steps through its slot actions.
        if (hasFoeNear()) {
            if (hasEnemyNear()) {
                setState(16);
                return;
            }
            if (canFightHere()) {
                setState(14);
                return;
            }
            setState(2);
            return;
        }
        if (isAllyInTrouble()) {
            tryAdvance();
            return;
        }
        walkRoute();
    }

    private void updateMove() {
        if (hasFoeNear()) {
            commitMove();
            if (canFightHere()) {
                setState(14);
                return;
            }
            setState(2);
            return;
        }
        if (isAllyInTrouble() && tryAdvance()) {
            return;
        }
        int[] next = Game.newPos();
        // The route is followed while routeSameBlock does not return 1 and either a path exists or
        // the last claim was not result 3. The unit faces and walks to the next point written into
        // next.
        if (Actor.routeSameBlock(routeNodes, 768, routeData, next) != 1 && (routeNodes != null || blockedTick != 0)) {
            facing = (byte) Game.dirOfVec(Game.subPos(next, this.pos));
            turnTo(10);
            walkTo(next);
            return;
        }
        // On arrival, state 12 turns to fetching in state 11, while state 13 moves onto rallyPoint
        // and applies its slot action.
        if (this.state == 12) {
            setState(11);
        } else {
            walkTo(this.rallyPoint);
            applySlot(slotCursor);
        }
        commitMove();
    }

    private void updateSkirmish() {
        if (hasFoeNear()) {
            commitMove();
            if (canFightHere()) {
                setState(14);
                return;
            }
            setState(2);
            return;
        }
        if (isAllyInTrouble()) {
            tryAdvance();
            return;
        }
        commitMove();
        // After the lastSeenTick wait of 100, once icon 1 has finished, the unit returns to its
        // slot waypoint through state 13 and drops a worker mate.
        if (Game.chance(lastSeenTick, 100) && this.isEffectDone(1)) {
            if (mate != null && mate.kind == 100) {
                mate.deactivate();
                mate = null;
            }
            rallyPoint = slotPosition(slotIds[slotIndex]);
            setState(13);
            return;
        }
        // While waiting, Game.rand(lastTick) % 30 == 0 turns it to a random facing, and the
        // lastSeenTick wait of 90 shows icon 1.
        if (Game.rand(lastTick) % 30 == 0) {
            commitMove();
            facing = Game.randRange(0, 7);
            turnTo(0);
            return;
        }
        if (Game.chance(lastSeenTick, 90)) {
            showIcon(1);
        }
    }

    private void updateEscape() {
        // State 15 follows the route to exitPoint, then holds there in state 14. Losing sight of
        // the squad member sends it back to state 2.
        if (!canSeeTarget(targetSlot)) {
            setState(2);
            return;
        }
        int[] next = Game.newPos();
        if (Actor.routeSameBlock(routeNodes, 768, routeData, next) != 1 && (routeNodes != null || blockedTick != 0)) {
            facing = (byte) Game.dirOfVec(Game.subPos(next, this.pos));
            turnTo(164);
            walkTo(next);
            return;
        }
        walkTo(exitPoint);
        commitMove();
        setState(14);
    }

    private void updateBlock() {
        if (!canSeeTarget(targetSlot)) {
            setState(2);
            return;
        }
        boolean held = false;
        // held is true while any battle unit that names this unit as its leaderActor is engaged.
        // In that case the unit stays in state 14 even with the foe in reach.
        for (int i = 0; i < Actor.units.length; i++) {
            if (Actor.units[i] != null && ((BattleUnit) Actor.units[i]).leaderActor == this
                    && ((BattleUnit) Actor.units[i]).engaged) {
                held = true;
                break;
            }
        }
        if (hasFoeNear()) {
            this.foe = Actor.units[nearestIdx];
            facing = (byte) Game.dirIndex(this.foe.pos, this.pos);
            // Even with the foe in view nothing more happens before the lastTick wait of 15. Then
            // a weapon with frames is finished first, and only after that can the unit leave to
            // attack.
            if (!Game.chance(lastTick, 15)) {
                return;
            }
            if (Actor.hasFrames(currentWeapon)) {
                Actor.finishFrames(currentWeapon);
                return;
            }
            if (!held && isInReach(this.foe, true)) {
                setState(2);
                return;
            }
        } else if (alertLevel <= 50) {
            setState(10);
        }
    }

    private void updateCharge() {
        Actor target;
        if ((target = this.foe) == null) {
            setState(10);
            return;
        }
        int[] targetPos = target.pos;
        // Any reachable unit ends the charge in state 2. The check also resets nearestIdx and
        // currentWeapon.
        if (hasReachableTarget()) {
            setState(2);
            commitMove();
            return;
        }
        // A gap of more than 128 px (32768) between the foe and the route end, while alerted,
        // re-enters state 4. That plans a new path to the foe's current position.
        if (Game.lengthOf(Game.subPos(targetPos, Game.makeVec(routeData[5], routeData[6]))) > 32768
                && alertLevel > 50) {
            setState(4);
            return;
        }
        int[] next = Game.newPos();
        if (Actor.routeSameBlock(routeNodes, 768, routeData, next) != 1 && (routeNodes != null || blockedTick != 0)) {
            facing = (byte) Game.dirOfVec(Game.subPos(next, this.pos));
            turnTo(10);
            walkTo(next);
            if (this.animFinished) {
                turnTo(10);
            }
            return;
        }
        setState(11);
    }

    /**
     * Sets velocity to the from-to direction scaled to speed. Example: speed 204 toward a target
     * straight to the right gives velX 204 (0.8 px per tick) and velY 0.
     */
    private void steerToward(int[] from, int[] to, int speed) {
        int[] dir = Game.subPos(to, from);
        Game.normalize(dir);
        Game.scaleVec(speed, dir);
        this.velX = dir[0];
        this.velY = dir[1];
    }

    private void beginChase() {
        if (hasEnemyNear()) {
            setState(16);
            return;
        }
        // State and animation are set directly, and actTick and lastThrowTick are both restamped,
        // so every phase wait starts now. With no target index the unit opens in the suppress
        // phase.
        this.state = 2;
        turnTo(0);
        this.mode = 3;
        this.actTick = Game.tick;
        this.lastThrowTick = Game.tick;
        if (nearestIdx <= 0) {
            phase = 3;
            this.lastSeenTick = Game.tick;
            this.foe = null;
            return;
        }
        phase = 0;
        this.foe = Actor.units[nearestIdx];
    }

    private void beginRetreat() {
        phase = 4;
        turnTo(152);
        this.actTick = Game.tick;
    }

    private void beginGuard() {
        phase = 1;
        turnTo(152);
        this.actTick = Game.tick;
    }

    private void beginFlee() {
        phase = 2;
        turnTo(152);
        this.actTick = Game.tick;
    }

    private void beginFollow() {
        phase = 0;
        this.facing = (byte) Game.dirIndex(this.foe.pos, this.pos);
        this.actTick = Game.tick;
    }

    private void beginWander() {
        phase = 3;
        this.foe = null;
        this.actTick = Game.tick;
    }

    private void beginCarry() {
        // When exitPoint is set and differs from the position, the unit heads there in state 15.
        // Otherwise it faces the foe and ties itself to the squad member at targetSlot.
        if (hasExitPoint()) {
            setState(15);
            return;
        }
        this.state = 14;
        this.foe = Actor.units[nearestIdx];
        if (this.foe != null) {
            this.facing = (byte) Game.dirIndex(this.foe.pos, this.pos);
        }
        turnTo(159);
        this.mode = 3;
        this.carried = Actor.squad[this.targetSlot];
        this.waitCount = 0;
    }

    private boolean canFightHere() {
        // Only units given a squad member by loadConfig carry flag 4.
        if (!hasFlag(4)) {
            return false;
        }
        if (!canSeeTarget(targetSlot)) {
            return false;
        }
        return true;
    }

    private boolean canSeeTarget(int index) {
        // Needs a valid, living squad member inside Game.activeRect and a free exit spot, which
        // findExit computes as a side effect. A dead member also clears targetSlot, and clears
        // carried if it was that member.
        if (index >= 0 && index < Actor.squad.length && Actor.squad[index] != null) {
            if (Actor.squad[index].hp <= 0) {
                if (Actor.squad[index] == carried) {
                    carried = null;
                }
                targetSlot = -1;
                return false;
            }
            if (!Actor.inView(Actor.squad[index], Game.activeRect)) {
                return false;
            }
            if (findExit(index) == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Computes a free spot just outside the span of the player units beside the given squad member.
    private int[] findExit(int index) {
        Actor member = Actor.squad[index];
        if (exitPoint == null) {
            exitPoint = new int[2];
        }
        // A positive stats[2] on the member works along x, otherwise along y. min and max span
        // units 1 onward, so units[1] must be set.
        int axis = member.stats[2] > 0 ? 0 : 1;
        int min = Actor.units[1].pos[axis];
        int max = Actor.units[1].pos[axis];
        for (int i = 2; i < Actor.units.length; i++) {
            if (Actor.units[i] != null) {
                min = Math.min(Actor.units[i].pos[axis], min);
                max = Math.max(Actor.units[i].pos[axis], max);
            }
        }
        // A spot is made only when this unit and the member are both past the same end of that
        // span. Along x it lies 8 px (2048) plus half of the half-width beyond the member and half
        // of the half-height up. Along y it lies height + 4 px above, or 8 px below.
        if (axis == 0) {
            int halfWidth = member.getHalfWidth() >> 1 << 8;
            int halfHeight = member.getHalfHeight() >> 1 << 8;
            if (this.pos[0] < min) {
                if (member.pos[0] + halfWidth < min) {
                    Game.copyVec(exitPoint, member.pos);
                    exitPoint[0] -= 2048 + halfWidth;
                    exitPoint[1] -= halfHeight;
                    // The spot must be open on the 16 px tile grid, or null is returned.
                    if (!Actor.isOpen((exitPoint[0] >> 8) / 16, (exitPoint[1] >> 8) / 16)) {
                        return null;
                    }
                    return exitPoint;
                }
            } else if (this.pos[0] > max && member.pos[0] - halfWidth > max) {
                Game.copyVec(exitPoint, member.pos);
                exitPoint[0] += 2048 + halfWidth;
                exitPoint[1] -= halfHeight;
                if (!Actor.isOpen((exitPoint[0] >> 8) / 16, (exitPoint[1] >> 8) / 16)) {
                    return null;
                }
                return exitPoint;
            }
        } else {
            int height = member.getHalfHeight();
            if (this.pos[1] < min) {
                if (member.pos[1] < min) {
                    Game.copyVec(exitPoint, member.pos);
                    exitPoint[1] -= height + 4 << 8;
                    if (!Actor.isOpen((exitPoint[0] >> 8) / 16, (exitPoint[1] >> 8) / 16)) {
                        return null;
                    }
                    return exitPoint;
                }
            } else if (this.pos[1] > max && member.pos[1] - (height << 8) > max) {
                Game.copyVec(exitPoint, member.pos);
                exitPoint[1] += 2048;
                if (!Actor.isOpen((exitPoint[0] >> 8) / 16, (exitPoint[1] >> 8) / 16)) {
                    return null;
                }
                return exitPoint;
            }
        }
        return null;
    }

    private boolean hasExitPoint() {
        // False when exitPoint is unset or the unit already stands on it.
        if (exitPoint == null) {
            return false;
        } else if (exitPoint[0] == this.pos[0] && exitPoint[1] == this.pos[1]) {
            return false;
        } else {
            return true;
        }
    }

    private void beginEscape() {
        // State 15 is entered only when the route to exitPoint is claimed, but foe and mode are
        // set either way.
        if (!Game.paused[Game.playerIdx] && claimPath(exitPoint)) {
            this.state = 15;
            turnTo(164);
        }
        this.foe = Actor.units[nearestIdx];
        this.mode = 3;
    }

    private boolean hasEnemyNear() {
        // Flag 32 comes from digit 5 of stats[1].
        if (hasFlag(32)) {
            return true;
        }
        return false;
    }

    private void updateHalt() {
        // State 16. While paused, the unit walks up at 204 per tick facing 0 and ends once it
        // leaves Game.camRect.
        if (Game.paused[Game.playerIdx]) {
            if (!Actor.inView(this, Game.camRect)) {
                this.state = 0;
                deactivate();
            }
            velX = 0;
            velY = -204;
            setFlag(true);
            commitMove();
            facing = 0;
            turnTo(164);
            return;
        }
        // Otherwise, after the lastHitTick wait of 8, it guards in place in state 12 or seeks in
        // state 10 with a 100 cooldown.
        if (Game.chance(this.lastHitTick, 8)) {
            if (canFightHere()) {
                rallyPoint = this.pos;
                setState(12);
            } else {
                setState(10);
                cooldown = 100;
            }
        }
        turnTo(164);
    }

    private void onExpired() {
        // Runs on each tick the animation is done. A living unit staggers unless it is escaping. A
        // dead one enters state 7 and plays a death animation chosen from lastDamage, or 169 while
        // paused without a carrier. hitTimer then covers the new animation.
        if (this.carried != null) {
            this.waitCount++;
        }
        if (this.hp > 0) {
            if (this.kind == 100 && this.state == 15) {
                return;
            }
            this.setState(5);
        } else {
            if (this.lastDamage != 90001) {
                Game.playSound(2);
            }
            // State 7 is set before the death animation because beginExpire sets no animation;
            // lastDamage picks which one plays.
            this.setState(7);
            if (Game.paused[Game.playerIdx] && this.proxy == null) {
                this.turnTo(169);
                return;
            }
            if (this.lastDamage == 88888) {
                this.turnTo(79);
            } else if (this.lastDamage == 250) {
                this.turnTo(74);
            } else if (this.lastDamage == 90001) {
                this.turnTo(186);
            } else {
                this.turnTo(38);
            }
        }
        hitTimer = animDuration(this.frame);
    }

    private void faceAttacker() {
        // Raises the shared alarm to 100, turns toward the last attacker or else the foe, and
        // seeks in state 10.
        alertLevel = 100;
        if (focusTarget != null) {
            facing = (byte) Game.dirIndex(focusTarget.pos, pos);
        } else if (foe != null) {
            facing = (byte) Game.dirIndex(foe.pos, pos);
        }
        setState(10);
        turnTo(0);
    }

    private void setState(int newState) {
        // Mode 2 is the default for every new state; the begin methods overwrite it where needed.
        this.mode = 2;
        if (newState != 2 && newState != 10 && newState != 5 && newState != 14) {
            carried = null;
        }
        // beginMove, beginEscape and beginCharge set the state only when claimPath succeeds. On
        // failure the old state remains, with mode 3.
        switch (newState) {
            case 1:
                beginIdle();
                break;
            case 2:
                beginChase();
                break;
            case 3:
                beginPatrol();
                break;
            case 4:
                beginCharge();
                break;
            case 5:
                beginStagger();
                break;
            case 6:
                beginSleep();
                break;
            case 7:
                beginExpire();
                break;
            case 10:
                beginSeek();
                break;
            case 11:
                beginFetch();
                break;
            case 12:
            case 13:
                beginMove(newState);
                break;
            case 14:
                beginCarry();
                break;
            case 15:
                beginEscape();
                break;
            case 16:
                beginStun();
                break;
            default:
                break;
        }
        // Entering any state except 6 hides the icon when it is active and its hasLink(2) holds.
        if (newState != 6 && Actor.hasEffect(this.effect) && this.effect.hasLink(2)) {
            Actor.setEffectActive(this.effect, false);
        }
    }

    private void beginStagger() {
        // Pushes the unit away from the last attacker at 2 px per tick. With no attacker recorded
        // it keeps its current velocity.
        if (Unit.focusTarget != null) {
            int[] dir = Game.subPos(this.pos, Unit.focusTarget.pos);
            Game.normalize(dir);
            Game.scaleVec(snapStep, dir);
            this.velX = dir[0];
            this.velY = dir[1];
        }
        this.state = 5;
        turnTo(43);
        this.mode = 3;
    }

    private void beginIdle() {
        this.state = 1;
        turnTo(0);
    }

    private void beginExpire() {
        // Stops the unit and hides its icon before the death animation chosen by onExpired plays.
        Actor.setEffectActive(this.effect, false);
        this.state = 7;
        commitMove();
        this.renderFlags = this.renderFlags | 16;
    }

    private void beginStun() {
        this.state = 16;
    }

    private void beginSleep() {
        this.state = 6;
        turnTo(64);
        // Only this state and beginScoutSleep set mode 0.
        this.mode = 0;
    }

    private void beginSeek() {
        this.state = 10;
        turnTo(0);
        this.mode = 3;
    }

    private void beginPatrol() {
        this.state = 3;
        turnTo(86);
    }

    private void beginMove(int newState) {
        // States 12 and 13 need a claimed route to rallyPoint. Pausing or a failed claim keeps the
        // previous state.
        if (!Game.paused[Game.playerIdx] && claimPath(rallyPoint)) {
            this.state = newState;
            turnTo(10);
        }
        this.mode = 3;
    }

    private void beginFetch() {
        this.state = 11;
        turnTo(0);
        this.mode = 3;
        this.lastSeenTick = Game.tick;
    }

    private void beginCharge() {
        // With no foe it falls back to fetching in state 11. A failed claim with a foe keeps the
        // old state.
        Actor target = this.foe;
        if (!Game.paused[Game.playerIdx] && target != null && claimPath(target.pos)) {
            this.state = 4;
            turnTo(10);
        } else if (target == null) {
            setState(11);
            return;
        }
        this.mode = 3;
    }

    private boolean isUrgent() {
        // True while the alarm is above 50 and a worker is attacking or guarding. canEngage then
        // drops the facing cone.
        if (alertLevel > 50 && this.kind == 100 && (this.state == 2 || this.state == 14)) {
            return true;
        }
        return false;
    }

    private boolean hasFoeNear() {
        // Scans units 0 to 2, skipping any in state 1, within 800 px (204800). The nearest one
        // that canEngage accepts becomes nearestIdx.
        this.nearestIdx = 0;
        int best = 204800;
        for (int i = 0; i < 3; i++) {
            if (Actor.units[i] != null && Actor.units[i].state != 1) {
                int distance = Game.distance(Actor.units[i].pos[0] - this.pos[0], Actor.units[i].pos[1] - this.pos[1]);
                // canEngage runs before the distance test. It updates lockTarget, foe, engaged
                // and alertLevel for every candidate, not just the nearest.
                if (canEngage(Actor.units[i]) && distance < best) {
                    best = distance;
                    this.nearestIdx = i;
                }
            }
        }
        if (this.nearestIdx > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only a target on the same team as this unit. While this unit is outside Game.camRect
     * it needs alwaysActive or an alarm of 50 or more, and a flag 32 unit never engages from
     * there.
     */
    private boolean canEngage(Actor target) {
        if (target == null) {
            return false;
        } else if (this.team != target.team) {
            return false;
        } else {
            boolean visible = Actor.inView(this, Game.camRect);
            if (!visible && !this.alwaysActive && alertLevel < 50) {
                this.lockTarget = null;
                return false;
            } else if (!visible && hasFlag(32)) {
                this.lockTarget = null;
                return false;
            } else {
                int[] targetPos = target.pos;
                boolean urgent = isUrgent();
                // The target must be within 224 px (57344), inside the facing cone unless isUrgent
                // holds, and in line of sight. A worker target counts only in state 7, and then
                // without raising the alarm or setting foe.
                if (!isInRange(targetPos, 57344, urgent)) {
                    this.lockTarget = null;
                    return false;
                } else if (!Game.lineOfSight(this.pos[0] >> 8, this.pos[1] >> 8, targetPos[0] >> 8, targetPos[1] >> 8, 4)) {
                    this.lockTarget = null;
                    return false;
                } else if (target.kind == 100) {
                    if (target.state == 7) {
                        this.lockTarget = target;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // A target covered by a rival is ignored while the alarm is 0. Otherwise
                    // accepting it marks the unit engaged, records the foe and sets the alarm to
                    // 100.
                    if (hasNearbyRival(target) && alertLevel == 0) {
                        this.lockTarget = null;
                        return false;
                    } else {
                        if (!this.engaged) {
                            showIcon(0);
                            this.engaged = true;
                        }
                        this.lockTarget = target;
                        if (target != null) {
                            this.foe = target;
                        }
                        alertLevel = 100;
                        return true;
                    }
                }
            }
        }
    }

    /**
     * With ignoreFacing false, the target's 8-way direction must equal the facing or be one step
     * either side. Example: facing 0 accepts directions 7, 0 and 1.
     */
    private boolean isInRange(int[] targetPos, int range, boolean ignoreFacing) {
        if (!Game.inRange(this.pos, targetPos, range)) {
            return false;
        } else if (ignoreFacing) {
            return true;
        } else {
            int dir = Game.dirIndex(targetPos, this.pos);
            int right = (this.facing + 1) % 8;
            int left = (this.facing + 7) % 8;
            if (dir != this.facing && dir != right && dir != left) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Scout counterpart of setState. It sets mode 4, enters the scout state, and hides an icon
     * whose hasLink(2) holds unless the new mode is 4.
     */
    public final void setMode(int newMode) {
        this.mode = 4;
        switch (newMode) {
            case 1:
                beginScoutFire();
                break;
            case 2:
                beginScoutReload();
                break;
            case 3:
                beginScoutWatch();
                break;
            case 4:
                beginScoutSleep();
                break;
            case 5:
                beginScoutDown();
                break;
            case 6:
                beginScoutSweep();
                break;
            default:
                break;
        }
        if (newMode != 4 && Actor.hasEffect(this.effect) && this.effect.hasLink(2)) {
            Actor.setEffectActive(this.effect, false);
        }
    }

    private void beginScoutWatch() {
        this.state = 3;
        beginWaitMove(101);
    }

    private void beginScoutFire() {
        this.state = 1;
        beginWaitMove(118);
    }

    private void beginScoutSleep() {
        this.state = 4;
        beginWaitMove(101);
        this.mode = 0;
    }

    private void beginScoutReload() {
        this.state = 2;
        beginWaitMove(101);
    }

    private void beginScoutDown() {
        this.state = 5;
        Actor.setEffectActive(this.effect, false);
        this.renderFlags = this.renderFlags | 16;
        beginWaitMove(135);
        // An hp below 0 jumps straight to the last frame of the down animation and clamps hp to 0.
        if (this.hp < 0) {
            this.subFrame = this.frameSheet.frameCount(this.frame) - 1;
            this.hp = 0;
        }
    }

    private void beginScoutSweep() {
        // Only flag 1 scouts sweep; any other scout goes back to watching. Coming from reload
        // keeps the sweep direction and lastSeenTick.
        if (hasFlag(1)) {
            if (this.state != 2) {
                this.lastSeenTick = Game.tick;
                // Scouts reuse targetSlot as the sweep direction in updateScoutSweep, and -1 starts
                // the sweep toward smaller facings. It is kept when coming from state 2.
                targetSlot = -1;
            }
            this.state = 6;
            return;
        }
        beginScoutWatch();
    }

    private void initScout() {
        this.facingCount = 32;
        this.renderFlags = this.renderFlags | 3;
        // scoutWeaponIds is indexed by Game.playerIdx, which must be 0..7.
        this.currentWeapon = Actor.frameOf(scoutWeaponIds[Game.playerIdx]);
        muzzleRow = 2;
        applyTraits();
        beginPatrolPath();
    }

    private void applyTraits() {
        // Scouts read only digits 1 and 2 of stats[1]; applyFlags describes the digit scheme.
        for (int v = stats[1]; v > 0; v /= 10) {
            if (v % 10 == 1) {
                addFlag(1);
            } else if (v % 10 == 2) {
                addFlag(2);
            }
        }
    }

    private void beginPatrolPath() {
        // Starts watching, advances loading once, and copies the weapon's accuracy.
        mode = 4;
        setMode(3);
        Actor.advanceLoad(currentWeapon);
        hitChance = frameCount(currentWeapon[0], 7);
    }

    private void updateScout() {
        // A scout whose hp reaches 0 outside state 5 is put down once. The sound is skipped for
        // the 90001 damage.
        if (hp <= 0 && state != 5) {
            setMode(5);
            if (lastDamage != 90001) {
                Game.playSound(2);
            }
        }
        switch (this.state) {
            case 1:
                updateScoutFire();
                return;
            case 2:
                updateScoutReload();
                return;
            case 3:
                updateScoutWatch();
                return;
            case 4:
                updateScoutSleep();
                return;
            case 5:
                // Every tick in state 5 sets Game.scoutDown and checks the leader link again.
                Game.scoutDown = true;
                claimLane();
                return;
            case 6:
                updateScoutSweep();
                break;
            default:
                break;
        }
    }

    private void claimLane() {
        // After the down animation ends, a same-team scout within 20 px (5120) of the hero on both
        // axes becomes the leader's targetObject in two cases: its facing bucket is 3 to 5 and it
        // is below the hero, or the bucket is under 2 or above 6 and it is above. Otherwise it
        // drops itself if it was the target.
        if (this.animFinished) {
            this.renderFlags = this.renderFlags | 0x10;
            if (team == Actor.hero.team && getFacing() > 2 && getFacing() < 6
                    && Math.abs(pos[0] - Actor.hero.pos[0]) < 5120 && Math.abs(pos[1] - Actor.hero.pos[1]) < 5120
                    && pos[1] - Actor.hero.pos[1] > 0) {
                BattleUnit.leader.targetObject = this;
                return;
            }
            if (team == Actor.hero.team && (getFacing() < 2 || getFacing() > 6)
                    && Math.abs(pos[0] - Actor.hero.pos[0]) < 5120 && Math.abs(pos[1] - Actor.hero.pos[1]) < 5120
                    && pos[1] < Actor.hero.pos[1]) {
                BattleUnit.leader.targetObject = this;
                return;
            }
            if (BattleUnit.leader.targetObject == this) {
                BattleUnit.leader.targetObject = null;
            }
        }
    }

    private void updateScoutSweep() {
        // A sweeping scout turns to a seen foe and switches to firing once it lines up. Otherwise
        // it fires blind along its facing. The lastSeenTick wait of 100 ends the sweep.
        if (scoutHasFoeNear()) {
            Actor target;
            if ((target = Actor.units[nearestIdx]) != null) {
                facing = calcFacing(target.pos, pos);
            }
            if (isFoeInLine()) {
                setMode(1);
                return;
            }
        }
        if (fireForward()) {
            beginWaitMove(118);
        } else {
            beginWaitMove(101);
            if (Actor.isLoading(currentWeapon)) {
                Actor.advanceLoad(currentWeapon);
                return;
            }
            if (Actor.finishFrames(currentWeapon)) {
                setMode(1);
                return;
            }
        }
        if (Game.chance(lastSeenTick, 100)) {
            setMode(3);
            return;
        }
        // Sweeps the view back and forth between the allowed facings.
        if (Game.rand(lastTick) % 5 == 0) {
            // targetSlot's sign gives the direction. Leaving 12 to 20 flips it, and clampRange
            // pulls the facing back. Example: a step down from 12 gives 11, the sign turns
            // positive, and the facing is clamped to 12.
            if (targetSlot < 0) {
                facing--;
            } else {
                facing++;
            }
            if (facing < 12 || facing > 20) {
                targetSlot *= -1;
            }
            facing = clampRange(facing);
        }
    }

    private void updateScoutWatch() {
        // Watching fires at a foe in line, turns toward the noise on an alarm, and otherwise walks
        // its slot actions.
        if (scoutHasFoeNear()) {
            Actor target;
            if ((target = Actor.units[nearestIdx]) != null) {
                facing = calcFacing(target.pos, pos);
            }
            if (isFoeInLine()) {
                setMode(1);
                return;
            }
        }
        if (isAllyInTrouble()) {
            turnToNoise();
            return;
        }
        walkRoute();
    }

    private void updateScoutSleep() {
        if (isAllyInTrouble()) {
            turnToNoise();
            return;
        }
        walkRoute();
        showIcon(2);
    }

    private void updateScoutReload() {
        // Reloading keeps turning toward a seen foe within the allowed arc. When the weapon
        // finishes, a flag 1 scout with no target sweeps and any other scout fires.
        if (scoutHasFoeNear()) {
            facing = calcFacing(Actor.units[nearestIdx].pos, this.pos);
            facing = clampRange(facing);
        }
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
            return;
        }
        if (Actor.finishFrames(currentWeapon)) {
            if (nearestIdx <= 0 && hasFlag(1)) {
                setMode(6);
                return;
            }
            setMode(1);
        }
    }

    /**
     * Works on the 32-step facing. Values outside 12 to 20 are pinned to that arc, and a flag 2
     * scout ignores the input and always gets stats[2].
     */
    private int clampRange(int dir) {
        if (dir > 20) {
            dir = 20;
        } else if (dir < 12) {
            dir = 12;
        }
        if (hasFlag(2)) {
            dir = this.stats[2];
        }
        return dir;
    }

    private void turnToNoise() {
        // Shows icon 1 unless engaged, faces Actor.noisePos within the arc, raises the alarm to
        // 100, and starts sweeping.
        if (!engaged) {
            showIcon(1);
        }
        facing = calcFacing(Actor.noisePos, this.pos);
        facing = clampRange(facing);
        alertLevel = 100;
        setMode(6);
    }

    private void updateScoutFire() {
        // Waits while an icon outside the link-3 block plays. A target that is lost or out of line
        // sends the scout back to watching, and a shot that doesn't fire sends it to reloading.
        if (this.effect != null && this.effect.active && !this.effect.hasLink(3) && !this.effect.animFinished) {
            this.pendingSeq = Game.tick;
            return;
        }
        if (!scoutHasFoeNear()) {
            setMode(3);
            return;
        }
        Actor target = Actor.units[nearestIdx];
        facing = calcFacing(target.pos, this.pos);
        facing = clampRange(facing);
        if (!isFoeInLine()) {
            setMode(3);
            return;
        }
        hitChance = frameCount(currentWeapon[0], 7);
        if (!Game.chance(pendingSeq, 24)) {
            hitChance = 0;
        }
        if (fireAt(target)) {
            beginEngage(118);
            return;
        }
        setMode(2);
    }

    /**
     * The target must be within weapon range. While paused, the 32-step facing must equal the fine
     * angle; otherwise the 8-way bucket must equal the 8-way direction.
     */
    private boolean isFoeInLine() {
        Actor target = Actor.units[nearestIdx];
        int distance = Game.distance(target.pos[0] - pos[0], target.pos[1] - pos[1]);
        if (distance > frameCount(currentWeapon[0], 4)) {
            return false;
        } else {
            boolean misaligned;
            if (Game.paused[Game.playerIdx]) {
                misaligned = this.facing != Game.angleOf(target.pos, pos);
            } else {
                misaligned = getFacing() != Game.dirIndex(target.pos, pos);
            }
            if (misaligned) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns the angle Game.angleOf gives for the pair, clamped to the scout's arc.
     */
    private byte calcFacing(int[] targetPos, int[] fromPos) {
        return (byte) clampRange((byte) Game.angleOf(targetPos, fromPos));
    }

    private void beginEngage(int anim) {
        turnTo(anim);
    }

    private void beginWaitMove(int anim) {
        beginEngage(anim);
    }

    private boolean scoutHasFoeNear() {
        // isInRange and hasFoeNear work with 8 directions. During the scan the scout's 32-step
        // facing is swapped for its bucket, then restored so the scout keeps its fine value.
        int savedFacing = this.facing;
        this.facing = facingBucket();
        boolean found = hasFoeNear();
        facing = savedFacing;
        return found;
    }

    /**
     * Always returns true. Only kind 100 changes state here.
     */
    public final boolean onAnimEnd() {
        if (this.kind == 100) {
            // turnTo runs before setState(7) because beginExpire sets no animation of its own.
            if (this.animDone && this.hp == 0) {
                turnTo(74);
                setState(7);
            } else {
                setState(5);
            }
            this.animDone = false;
        }
        return true;
    }

    public final void onTouch() {
    }

    final int[] getHitBox() {
        int[] result = null;
        // Kinds 104, 105 and 106 return their stored box, and a relay returns its carrier's box
        // when it has one. The other kinds get the shared hitBox rebuilt from offsets.
        if (this.kind != 100 && this.kind != 101 && this.kind != 103 && this.kind != 107) {
            if (this.kind == 105) {
                if (this.proxy != null) {
                    result = this.proxy.box;
                } else {
                    result = this.box;
                }
            } else {
                result = this.box;
            }
        } else {
            if (this.hitBox == null) {
                this.hitBox = new int[4];
            }
            result = this.hitBox;
            byte[] offsets = Unit.offsetTable[1];
            if (this.kind == 100 || this.kind == 101) {
                if (this.kind == 100 && this.state == 16) {
                    offsets = Unit.offsetTable[1];
                } else {
                    offsets = Unit.offsetTable[0];
                }
            } else if (this.kind == 103) {
                offsets = Unit.flyerBoxOffsets;
            } else if (this.kind == 107) {
                offsets = Unit.bossBoxOffsets;
            }
            // Offsets are pixels shifted into 1/256-pixel units. offsetTable[0] gives a 10 x 10 px
            // box, flyerBoxOffsets 80 x 53 px and bossBoxOffsets 70 x 20 px. Workers in state 16 get a
            // zero-size box at their position.
            result[0] = this.pos[0] + (offsets[0] << 8);
            result[1] = this.pos[1] + (offsets[1] << 8);
            result[2] = this.pos[0] + (offsets[2] << 8);
            result[3] = this.pos[1] + (offsets[3] << 8);
        }
        return result;
    }

    /**
     * True when the animation id lies from firstAnim to firstAnim + 4. turnTo adds at most half of
     * facingCount, which is 4 for eight facings, so the range covers every facing of one
     * animation. Example: 59 through 63 match hasLink(59).
     */
    public final boolean hasLink(int firstAnim) {
        if (this.frame >= firstAnim && this.frame < firstAnim + 5) {
            return true;
        }
        return false;
    }

    private void placeAtWaypoint(int index) {
        // Places the unit on a valid waypoint. An invalid index leaves the position alone but
        // still refreshes the frame.
        if (index > -1 && Actor.pathTable != null && index < Actor.pathTable.length && Actor.pathTable[index] != null) {
            setPosition(Actor.pathTable[index][0], Actor.pathTable[index][1]);
        }
        updateFrame();
    }

    public final void loadConfig() {
        // stats[3] and stats[4] each pack two waypoint indices, higher byte first, with 255
        // meaning none. Example: stats[3] = 0x0203 gives slotIds 2 and 3. A stats[5] of 0 or more
        // names a squad member, which also sets flag 4 and layer 2 and allocates exitPoint.
        for (int i = 0; i < this.slotIds.length; i++) {
            this.slotIds[i] = -1;
        }
        this.slotIds[0] = (this.stats[3] >> 8 & 255) == 255 ? -1 : (short) (this.stats[3] >> 8 & 255);
        this.slotIds[1] = (this.stats[3] & 255) == 255 ? -1 : (short) (this.stats[3] & 255);
        this.slotIds[2] = (this.stats[4] >> 8 & 255) == 255 ? -1 : (short) (this.stats[4] >> 8 & 255);
        this.slotIds[3] = (this.stats[4] & 255) == 255 ? -1 : (short) (this.stats[4] & 255);
        this.targetSlot = this.stats[5];
        if (this.targetSlot >= 0) {
            this.addFlag(4);
            this.layer = 2;
            this.exitPoint = new int[2];
        }
        this.slotIndex = 0;
        this.slotForward = true;
        // The order matters. setupSlot loads the waypoint's actions, placeAtWaypoint places the unit on
        // that waypoint, and only then does applySlot run the first action from there.
        setupSlot(this.slotIds[this.slotIndex]);
        placeAtWaypoint(this.slotIds[this.slotIndex]);
        applySlot(this.slotCursor);
    }

    private void setupSlot(int pathIndex) {
        // A negative index builds one action from rank and facing, with delay 0. Otherwise entries
        // 0 to 2 come from waypoint[2..4], bits 8 to 15 as the action and the low byte as the
        // delay, and the cursor restarts forward. A null row returns early and keeps the previous
        // actions.
        if (pathIndex < 0) {
            for (int i = 0; i < this.slotActions.length; i++) {
                this.slotActions[i] = -1;
                this.slotDelays[i] = -1;
            }
            this.slotActions[0] = (byte) (this.rank * 8 + this.facing);
            this.slotDelays[0] = 0;
        } else {
            this.waypoint = Actor.pathTable[pathIndex];
            if (this.waypoint == null) {
                return;
            } else {
                for (int i = 2; i < 5; i++) {
                    this.slotActions[i - 2] = (byte) (this.waypoint[i] >> 8);
                    this.slotDelays[i - 2] = (byte) (this.waypoint[i] & 255);
                }
            }
            this.lastTick = Game.tick;
            this.slotCursor = 0;
            this.cycleForward = true;
        }
    }

    private void walkRoute() {
        // Result 1 applies the new action in place. Result 2 faces the next waypoint and walks
        // there in state 3.
        int step = stepSlot();
        if (step == 1) {
            applySlot(this.slotCursor);
        } else if (step == 2) {
            facing = (byte) Game.dirIndex(slotPosition(this.slotIds[this.slotIndex]), this.pos);
            setState(3);
        }
    }

    // Returns 1 when the next slot action is due, 2 when the next waypoint is due, 0 otherwise.
    private int stepSlot() {
        // Nothing moves until cooldown is positive and Game.chance(lastTick, cooldown) holds.
        if (!Game.chance(this.lastTick, cooldown) || cooldown <= 0) {
            return 0;
        }
        // Non-scouts with a second waypoint use up each action of the current waypoint before
        // moving on, then turn around at either end of slotIds. Example with slotIds {5, 6, 7,
        // -1}: slotIndex runs 0, 1, 2, 1, 0, 1 and so on.
        if (this.slotIds[1] >= 0 && this.kind != 101) {
            if (this.slotCursor < 3 && this.slotActions[this.slotCursor + 1] >= 0) {
                this.slotCursor++;
                return 1;
            }
            if (this.slotForward) {
                if (this.slotIndex >= 3 || this.slotIds[this.slotIndex + 1] < 0) {
                    this.slotForward = !this.slotForward;
                }
            } else if (this.slotIndex <= 0 || this.slotIds[this.slotIndex - 1] < 0) {
                this.slotForward = !this.slotForward;
            }
            int step = this.slotForward ? 1 : -1;
            this.slotIndex += step;
            this.setupSlot(this.slotIds[this.slotIndex]);
            return 2;
        } else {
            // Otherwise the cursor cycles back and forth over the filled actions, and a lone
            // positive action keeps it at 0. Every step in this branch reports 1.
            if (this.slotActions[1] < 0 && this.slotActions[0] > 0) {
                this.slotCursor = 0;
            } else {
                if (this.cycleForward) {
                    if (this.slotCursor >= 3 || this.slotActions[this.slotCursor + 1] < 0) {
                        this.cycleForward = !this.cycleForward;
                    }
                } else if (this.slotCursor <= 0 || this.slotActions[this.slotCursor - 1] < 0) {
                    this.cycleForward = !this.cycleForward;
                }
                int step = this.cycleForward ? 1 : -1;
                this.slotCursor += step;
            }
            return 1;
        }
    }

    private int[] slotPosition(int pathIndex) {
        // Returns a new vector holding the waypoint's position, or a copy of the unit's own
        // position when the index is invalid.
        int[] result = Game.newPos();
        if (pathIndex >= 0 && pathIndex < Actor.pathTable.length && Actor.pathTable[pathIndex] != null) {
            result[0] = Actor.pathTable[pathIndex][0];
            result[1] = Actor.pathTable[pathIndex][1];
        } else {
            result[0] = this.pos[0];
            result[1] = this.pos[1];
        }
        return result;
    }

    private void applySlot(int cursor) {
        if (cursor < 0) {
            return;
        }
        // Actions are packed as command * 8 + facing. Example: 19 gives facing 3 and command 2,
        // which puts a worker into attack. A worker already in state 2 ignores the action and
        // keeps its cooldown.
        byte action = this.slotActions[cursor];
        if (action < 0) {
            return;
        }
        this.facing = action % 8;
        int command = action / 8;
        if (this.kind == 100) {
            if (this.state == 2) {
                return;
            }
            switch (command) {
                case 1:
                    setState(1);
                    break;
                case 2:
                    setState(2);
                    break;
                case 6:
                    setState(6);
                    break;
                default:
                    setState(1);
                    break;
            }
        } else if (this.kind == 101) {
            // Scouts scale the facing to 32 steps and clamp it to the arc, except for command 5,
            // which zeroes hp and puts the scout down.
            this.facing = facingScaled();
            if (command != 5) {
                this.facing = clampRange(this.facing);
            }
            switch (command) {
                case 3:
                    this.setMode(3);
                    break;
                case 4:
                    this.setMode(4);
                    break;
                case 5:
                    this.hp = 0;
                    this.setMode(5);
                    break;
                default:
                    this.setMode(3);
                    break;
            }
        } else if (this.kind == 104) {
            switch (command) {
                case 1:
                    this.setTowerState(1);
                    break;
                default:
                    this.setTowerState(1);
                    break;
            }
        }
        // The action's delay byte becomes the wait before stepSlot's next step.
        this.cooldown = this.slotDelays[cursor];
    }

    private boolean hasNearbyRival(Actor target) {
        BattleUnit rival;
        // Counts only a BattleUnit target with a nonzero stance. When the rival's facingDir is not
        // the reverse of this unit's facing or one step beside it, the result is false in four
        // cases: facing 0 with a smaller rival y, 2 with a larger x, 4 with a larger y, or 6 with
        // a smaller x.
        if ((rival = (BattleUnit) target).stance == 0) {
            return false;
        }
        if (!isOppositeSector(rival.facingDir, getFacing())) {
            switch (rival.facingDir) {
                case 0:
                    if (rival.pos[1] < this.pos[1]) {
                        return false;
                    }
                    break;
                case 2:
                    if (rival.pos[0] > this.pos[0]) {
                        return false;
                    }
                    break;
                case 4:
                    if (rival.pos[1] > this.pos[1]) {
                        return false;
                    }
                    break;
                case 6:
                    if (rival.pos[0] < this.pos[0]) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private boolean tryAdvance() {
        // A flag 2 unit inside Game.camRect moves to the noise. It skips this when it already has
        // a target, or when it is in state 12 or 13 and its route ends within 128 px (32768) of
        // the noise.
        if (hasFlag(2) && Actor.inView(this, Game.camRect)) {
            if (nearestIdx > 0 && Actor.units[nearestIdx] != null) {
                return false;
            }
            if (this.state == 12 || this.state == 13) {
                int[] routeEnd = Game.makeVec(this.routeData[5], this.routeData[6]);
                int distance = Game.lengthOf(Game.subPos(Actor.noisePos, routeEnd));
                if (distance < 32768) {
                    return false;
                }
            }
            commitMove();
            this.rallyPoint = Actor.noisePos;
            setState(12);
            if (!this.engaged) {
                showIcon(1);
            }
        } else if (hasFlag(16)) {
            setState(2);
        } else {
            if ((this.state == 10 || this.state == 4 || this.state == 12 || this.state == 13) && nearestIdx > 0
                    && Actor.units[nearestIdx] != null) {
                return false;
            }
            commitMove();
            this.facing = (byte) Game.dirIndex(Actor.noisePos, this.pos);
            setState(10);
            // The seek wait is twice the current animation's length. It becomes 100 when the focus
            // actor has kindType 0, or is a kindType 1 or 5 unit with a lockTarget, which this
            // unit then faces.
            this.cooldown = 2 * animDuration(this.frame);
            if (Actor.focus != null && Actor.focus.kindType == 0) {
                this.cooldown = 100;
            } else if (Actor.focus != null && (Actor.focus.kindType == 1 || Actor.focus.kindType == 5)
                    && ((Unit) Actor.focus).lockTarget != null) {
                this.facing = (byte) Game.dirIndex(((Unit) Actor.focus).lockTarget.pos, this.pos);
                this.cooldown = 100;
            }
            this.turnTo(96);
            if (!this.engaged) {
                showIcon(1);
            }
            Unit.alertLevel = 100;
        }
        return true;
    }

    private boolean isAllyInTrouble() {
        // True when Actor.focus is not this unit and Actor.alive is positive.
        if (Actor.focus == null || Actor.focus != this) {
            if (Actor.alive > 0) {
                return true;
            }
        }
        return false;
    }

    private void drawShot(Graphics graphics, int offsetX, int offsetY) {
        super.paint(graphics, offsetX, offsetY);
        // Frames 8, 9 and 10 add sprites 52, 53 and 54 over the body, using the sub-frame from
        // Actor.frameSub. Any other frame draws only the body.
        int sprite = -1;
        if (this.frame == 9) {
            sprite = 53;
        } else if (this.frame == 10) {
            sprite = 54;
        } else if (this.frame == 8) {
            sprite = 52;
        }
        if (sprite < 0) {
            return;
        }
        this.drawSprite(graphics, offsetX, offsetY, sprite, Actor.frameSub(this.frameSheet, this.frame, this.subFrame), 0,
                this.drawFlags);
    }

    private void setFlyerState(int newState, int anim) {
        this.state = newState;
        changeState(anim, 2);
    }

    private void initFlyer() {
        // Facing snaps to 2 when below 6, and to 6 otherwise.
        if (this.facing < 6) {
            this.facing = 2;
        } else {
            this.facing = 6;
        }
        // heroSpotted is static, so a new flyer makes every flyer wait to see the hero again.
        heroSpotted = false;
        this.currentWeapon = Actor.frameOf(4);
        // stats[0] and stats[1] become the upper and lower x limits in 1/256-pixel units, the
        // bounds that updateDive and updateFlyerMove clamp to.
        this.stats[0] = this.stats[0] << 8;
        this.stats[1] = this.stats[1] << 8;
        this.mode = 2;
        // Frame 4 starts in state 3, which moves to animation 4 once its animation finishes; any
        // other frame starts idle.
        if (this.frame == 4) {
            this.state = 3;
            changeState(4, 2);
        } else {
            setFlyerState(0, 0);
        }
        hitChance = frameCount(currentWeapon[0], 7);
        this.mode = 4;
        // A positive stats[3] becomes the detection range. A negative one is used by its absolute
        // value and also sets hitChance to -1.
        if (this.stats[3] > 0) {
            this.stats[3] = this.stats[3] << 8;
        } else if (this.stats[3] < 0) {
            this.stats[3] = -1 * this.stats[3] << 8;
            hitChance = -1;
        }
    }

    private void updateFlyer() {
        // A dead flyer enters state 3 on a tick its animation is done. Every tick, a same-team
        // flyer that touches the hero deals 9999 damage.
        if (this.animDone) {
            alignFlyer();
        }
        switch (this.state) {
            case 0:
                updateFlyerIdle();
                break;
            case 1:
                updateFlyerFire();
                break;
            case 2:
                updateFlyerMove();
                break;
            case 3:
                if (this.animFinished) {
                    changeState(4, 2);
                }
                break;
            case 4:
                updateDive();
                break;
            default:
                break;
        }
        if (this.team == Actor.hero.team && Actor.intersects(getHitBox(), Actor.hero.getHitBox())) {
            Actor.hero.takeHit(this, 9999);
        }
        updateFrame();
    }

    private void updateDive() {
        // Slides toward the hero's x at stats[4] or 1152 (4.5 px) per tick, never past it, and
        // within the x limits. Touching the hero deals 9999 damage. It then reloads, or fires at
        // the hero in range or else forward, playing the chosen aim animation.
        Actor hero = Actor.hero;
        int dir;
        int side;
        if (facing >= 5) {
            dir = 1;
            side = 6;
        } else {
            dir = -1;
            side = 2;
        }
        int speed = 1152;
        if (this.stats[4] > 0) {
            speed = this.stats[4];
        }
        this.pos[0] -= dir * speed;
        if (side == 6) {
            if (this.pos[0] < hero.pos[0]) {
                this.pos[0] = hero.pos[0];
            }
        } else if (this.pos[0] > hero.pos[0]) {
            this.pos[0] = hero.pos[0];
        }
        if (this.pos[0] >= stats[0]) {
            this.pos[0] = stats[0];
        }
        if (this.pos[0] <= stats[1]) {
            this.pos[0] = stats[1];
        }
        if (Actor.intersects(getHitBox(), hero.getHitBox())) {
            hero.takeHit(this, 9999);
        }
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
        } else if (Actor.hasFrames(currentWeapon)) {
            Actor.finishFrames(currentWeapon);
            changeState(2, 2);
            return;
        }
        int anim = chooseDiveAngle();
        if (Game.inRange(this.pos, hero.pos, frameCount(currentWeapon[0], 4))) {
            if (fireAt(Actor.hero)) {
                changeState(anim, 2);
                return;
            }
            changeState(2, 2);
            return;
        }
        if (fireForward()) {
            changeState(anim, 2);
            return;
        }
        changeState(2, 2);
    }

    private void updateFlyerIdle() {
        // A stats[2] of 1 dives at once. Otherwise side 0 fires, side 1 or -1 moves, and -2 stays
        // idle.
        int side = flyerHeroSide();
        if (this.stats[2] == 1) {
            setFlyerState(4, 2);
        } else if (side == 0) {
            setFlyerState(1, 0);
        } else if (side == 1 || side == -1) {
            setFlyerState(2, 2);
        } else {
            setFlyerState(0, 0);
        }
    }

    private void updateFlyerFire() {
        // Fires only at a hero on the same team and inside range. Finishing the weapon's frames
        // plays animation 1 instead.
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
        } else if (Actor.hasFrames(currentWeapon)) {
            Actor.finishFrames(currentWeapon);
            changeState(1, 2);
            return;
        }
        int side = flyerHeroSide();
        if (side != 0) {
            setFlyerState(2, 2);
        } else {
            int anim = chooseDiveAngle();
            if (this.team == Actor.hero.team && fireAt(Actor.hero)) {
                changeState(anim, 2);
            } else {
                changeState(0, 2);
            }
        }
    }

    private void updateFlyerMove() {
        int side = flyerHeroSide();
        int dir;
        int facingSide;
        if (this.facing >= 5) {
            dir = 1;
            facingSide = 6;
        } else {
            dir = -1;
            facingSide = 2;
        }
        boolean backedOff = false;
        int speed = 1152;
        if (this.stats[4] > 0) {
            speed = this.stats[4];
        }
        // Side 1 advances. Side -1 backs off only when the hero stays on the facing side after the
        // step, and otherwise resets to state 2 with animation 1. While backing off the flyer
        // fires forward.
        if (side == 1) {
            this.pos[0] += dir * speed;
        } else if (side == -1) {
            int[] probe = new int[2];
            probe[0] = this.pos[0] - dir * speed;
            probe[1] = this.pos[1];
            if (Game.sideOf(Actor.hero.pos, probe) != facingSide) {
                setFlyerState(2, 1);
                return;
            } else {
                this.pos[0] -= dir * speed;
                backedOff = true;
            }
        } else {
            setFlyerState(0, 0);
            return;
        }
        if (this.pos[0] >= stats[0]) {
            this.pos[0] = stats[0];
        }
        if (this.pos[0] <= stats[1]) {
            this.pos[0] = stats[1];
        }
        if (backedOff) {
            if (Actor.isLoading(currentWeapon)) {
                Actor.advanceLoad(currentWeapon);
            } else if (Actor.hasFrames(currentWeapon)) {
                Actor.finishFrames(currentWeapon);
                return;
            }
            int anim = chooseDiveAngle();
            if (fireForward()) {
                changeState(anim, 2);
            }
        } else {
            setFlyerState(2, 2);
        }
    }

    private int flyerHeroSide() {
        // Returns -2 until the hero has been spotted. With facing 5 or more, 1 means the hero's x
        // is larger; with a smaller facing, 1 means it is smaller. Otherwise 0 means inside range
        // (stats[3] or else the weapon's range) and -1 means beyond it.
        if (canEngage(Actor.hero) && !heroSpotted) {
            heroSpotted = true;
        }
        if (!heroSpotted) {
            return -2;
        }
        Game.sideOf(Actor.hero.pos, pos);
        int range;
        if (this.stats[3] > 0) {
            range = this.stats[3];
        } else {
            range = frameCount(currentWeapon[0], 4);
        }
        if (facing >= 5) {
            if (Actor.hero.pos[0] > pos[0]) {
                return 1;
            } else if (Game.inRange(pos, Actor.hero.pos, range)) {
                return 0;
            } else {
                return -1;
            }
        } else if (Actor.hero.pos[0] < this.pos[0]) {
            return 1;
        } else if (Game.inRange(this.pos, Actor.hero.pos, range)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Stores the raw 32-step angle in targetSlot for fireForward, sets facing to its 8-way bucket,
     * and returns animation 8, 9 or 10. Example: angle 22 gives facing 6 and, lying between 21 and
     * 25, animation 9.
     */
    private int chooseDiveAngle() {
        int angle = Game.angleOf(Actor.hero.pos, pos);
        facing = angle;
        this.targetSlot = facing;
        if (facing >= 16) {
            facing = facingBucket();
            if (angle >= 26) {
                return 8;
            } else if (angle <= 20) {
                return 10;
            } else {
                return 9;
            }
        } else {
            facing = facingBucket();
            if (angle <= 6) {
                return 8;
            } else if (angle >= 12) {
                return 10;
            } else {
                return 9;
            }
        }
    }

    private void alignFlyer() {
        // A living flyer is left alone; a dead one enters falling state 3 once.
        if (hp > 0) {
            return;
        }
        if (this.state != 3) {
            setFlyerState(3, 3);
        }
    }

    /**
     * True when other is the reverse of dir or one step beside it. Example: dir 1 reverses to 5,
     * so 4, 5 and 6 are accepted.
     */
    private static boolean isOppositeSector(int dir, int other) {
        int opposite = (dir + 4) % 8;
        int right = (opposite + 1) % 8;
        int left = (opposite + 7) % 8;
        if (other != opposite && other != right && other != left) {
            return false;
        } else {
            return true;
        }
    }

    public final void takeHit(Actor attacker, int damage) {
        // The boss ignores hits while leaping (state 4) and while diving except on frame 11, and
        // takes triple damage while slamming. Every call that gets past this records the attacker,
        // even when hitTimer then drops the damage.
        if (this.kind == 107 && (this.state == 4 || this.state == 7 && this.frame != 11)) {
            return;
        }
        if (this.kind == 107 && this.state == 3) {
            damage = 3 * damage;
        }
        focusTarget = attacker;
        takeDamage(damage);
    }

    public final void takeDamage(int damage) {
        // Hits during the animation started by onExpired are dropped while hitTimer counts down.
        if (hitTimer > 0) {
            return;
        }
        // The raw damage amount is kept in lastDamage. 90001, 88888 and 250 pick the death
        // animation in onExpired, and 90001 counts as a special kill.
        this.lastDamage = damage;
        super.takeDamage(damage);
        if (this.hp <= 0) {
            if (this.lastDamage == 90001) {
                Game.specialKills++;
            } else {
                Game.kills++;
            }
            // The kill that Game.isLastKill accepts ends the battle.
            if (Game.isLastKill(this)) {
                Game.endBattle();
            }
        }
    }

    public final Actor getCarried() {
        if (this.kind == 100 && this.state == 14) {
            return this.carried;
        }
        return null;
    }

    public final int getSpeedScale() {
        // Returns 50 while a worker attacks with a carried member. resolveShot scales accuracy
        // against this unit by this percentage.
        if (this.kind == 100 && this.state == 2 && this.carried != null) {
            return 50;
        }
        return 100;
    }

    public final int getFacing() {
        if (this.kind == 101) {
            return facingBucket();
        }
        return this.facing;
    }

    /**
     * Rounds the 32-step facing to an 8-way bucket, with halves rounding up. Example: 5 gives 1, 6
     * gives 2, and 30 or 31 give 8.
     */
    private int facingBucket() {
        int bucket = this.facing >> 2;
        if (this.facing % 4 >= 2) {
            bucket++;
        }
        return bucket;
    }

    private int facingScaled() {
        // Turns an 8-way facing into 32 steps; 3 becomes 12.
        return this.facing << 2;
    }

    public final void tryCarry(Actor source) {
        if (this.kind == 100) {
            // Only a flag 4 worker holding a member reacts: it is knocked away from source at 2 px
            // per tick and stunned in state 16. When the two overlap it gets a positive velY with
            // facing 0 instead. Every worker shows icon 4.
            if (hasFlag(4) && this.carried != null && source != null) {
                lastHitTick = Game.tick;
                int[] away = Game.subPos(this.pos, source.pos);
                int length = Game.lengthOf(away);
                Game.normalize(away);
                Game.scaleVec(snapStep, away);
                if (length == 0) {
                    this.velY = snapStep;
                    this.facing = 0;
                } else {
                    this.velX = away[0];
                    this.velY = away[1];
                    this.facing = (byte) Game.dirIndex(this.pos, source.pos);
                }
                setState(16);
            }
            showIcon(4);
        }
    }

    public final boolean canInteract() {
        // kindType 1 actors can interact unless a worker is in state 7, a scout is in state 5, or
        // a relay is sinking in state 3; any other kind under kindType 1 cannot. kindType 5 always
        // can, and kindType 205 can except on frame 21.
        switch (this.kindType) {
            case 1:
                if (this.kind == 100) {
                    if (this.state != 7) {
                        return true;
                    }
                } else if (this.kind == 101) {
                    if (this.state != 5) {
                        return true;
                    }
                } else if (this.kind == 105) {
                    if (this.state == 3) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            case 5:
                return true;
            case 205:
                if (this.frame == 21) {
                    return false;
                } else {
                    return true;
                }
            default:
                return false;
        }
    }

    private void impactAt(int x, int y) {
        // trackStep runs before impactPoint is written and reads only x and y.
        trackStep(x, y);
        // impactPoint is a static scratch shared by every unit. Its contents are only good until the
        // next call that writes it.
        impactPoint[0] = x;
        impactPoint[1] = y;
        weaponImpact(impactPoint, false);
    }

    private void resolveShot(int fromX, int fromY, Actor target, int damage, int accuracy) {
        // A blocked line spawns effect 4 exactly where it stopped. Otherwise a kind 1 target with
        // a rival may pass the shot to the farthest unit in the way.
        if (!Game.lineOfSight(this.pos[0] >> 8, this.pos[1] >> 8, target.pos[0] >> 8, target.pos[1] - 5 >> 8, 4, impactPoint)) {
            impactPoint[0] = impactPoint[0] << 8;
            impactPoint[1] = impactPoint[1] << 8;
            impactEffect(4, impactPoint, true);
            return;
        }
        Actor victim;
        if (target != null && target.kind == 1 && hasNearbyRival(target)) {
            if ((victim = findBlocker(target, fromX, fromY, target.pos[0], target.pos[1])) == null) {
                victim = target;
            }
        } else {
            victim = target;
        }
        // The hit chance is halved when the victim's carrier is raised (damage is halved too) or
        // when the victim moves, then scaled by the victim's speed scale unless the shooter is the
        // boss.
        if (victim != null) {
            if (victim.getCarrier() != null) {
                if (victim.getCarrier().sleepDelay != 0) {
                    accuracy = accuracy * 50 / 100;
                    damage = damage >> 1 > 0 ? damage >> 1 : 0;
                }
            } else if (victim.velX != 0 || victim.velY != 0) {
                accuracy = accuracy * 50 / 100;
            }
        }
        if (victim != null && this.kind != 107) {
            accuracy = accuracy * victim.getSpeedScale() / 100;
        }
        if (this.carried != null) {
            accuracy = accuracy * 100 / 100;
        }
        // Kind 28 victims are always hit. Otherwise the shot hits when randRange(0, 100) <=
        // accuracy. Example: 80 halved for a moving victim and scaled by 50 gives 20. A hit on a
        // kind 1 or 9 target adds effect 3 20 px above it, and a miss scatters a weapon impact at
        // the victim.
        if (victim.kind == 28 || (victim != null && Game.randRange(0, 100) <= accuracy)) {
            victim.takeHit(this, damage);
            if (victim == target && (victim != null && victim.kind == 1 || victim.kind == 9)) {
                impactPoint[0] = victim.pos[0];
                impactPoint[1] = victim.pos[1] - 5120;
                impactEffect(3, impactPoint, true);
            }
        } else {
            weaponImpact(victim.pos, false);
        }
        // After a clear line, a tracer is drawn to the victim on both hits and misses.
        trackStep(victim.pos[0], victim.pos[1]);
    }

    private void trackStep(int x, int y) {
        // muzzleRow is 1 for workers and 2 for scouts. It stays -1 for other kinds, which skip
        // tracking.
        if (muzzleRow > 0) {
            Game.trackPoint(2, x - this.pos[0] >> 8, y - this.pos[1] >> 8,
                    (this.pos[0] + (Actor.dirTable[this.muzzleRow][this.facing * 2] << 8) >> 8 << 16)
                            + (this.pos[1] + (Actor.dirTable[this.muzzleRow][this.facing * 2 + 1] << 8) >> 8));
        }
    }

    private Actor findBlocker(Actor target, int fromX, int fromY, int toX, int toY) {
        // Among the first BattleUnit.count entries of target.getAllUnits, looks at those whose box
        // meets the from-to rectangle and returns the one farthest from the shooter, or null.
        Actor[] candidates = target.getAllUnits();
        Actor found = null;
        int bestIndex = -1;
        int bestDistance = 0;
        for (int i = 0; i < BattleUnit.count; i++) {
            if (candidates[i] != null) {
                if (Actor.inRect(candidates[i].box, fromX, fromY, toX, toY)) {
                    int distance = Game.distance(this.pos[0] - candidates[i].pos[0], this.pos[1] - candidates[i].pos[1]);
                    if (distance > bestDistance) {
                        bestDistance = distance;
                        bestIndex = i;
                    }
                }
            }
        }
        if (bestIndex >= 0) {
            found = candidates[bestIndex];
        }
        return found;
    }

    private void impactEffect(int effectType, int[] point, boolean exact) {
        // Row 0 of spreadTable is zero, so a non-exact effect moves by at most one pixel each way.
        scatterImpact(effectType, point, exact, Unit.spreadTable[0]);
    }

    private void weaponImpact(int[] point, boolean exact) {
        // No weapon spawns no effect. Weapons 1 and 5 pick effect 0 or 7 with randRange(-1, 1),
        // and any other roll spawns nothing. Weapon 8 forces the 16 px spread and falls through to
        // effect 7, as every other id does.
        if (this.currentWeapon == null) {
            return;
        }
        byte[] spread = Unit.spreadTable[0];
        int effectType;
        switch (this.currentWeapon[0]) {
            case 1:
            case 5:
                switch (Game.randRange(-1, 1)) {
                    case 0:
                        effectType = 0;
                        scatterImpact(effectType, point, exact, spread);
                        return;
                    case 1:
                        effectType = 7;
                        scatterImpact(effectType, point, exact, spread);
                        return;
                    default:
                        return;
                }
            case 8:
                spread = Unit.spreadTable[1];
                exact = false;
            case 3:
            case 4:
            case 7:
                effectType = 7;
                break;
            default:
                effectType = 7;
                break;
        }
        scatterImpact(effectType, point, exact, spread);
    }

    private void scatterImpact(int effectType, int[] point, boolean exact, byte[] spread) {
        if (!exact) {
            // point may be impactPoint itself, so each coordinate is read before it is overwritten. The
            // offset is a spread in pixels plus up to one pixel either way, shifted into
            // 1/256-pixel units.
            impactPoint[0] = point[0] + (Game.randRange(spread[0], spread[1]) << 8) + (Game.randRange(-1, 1) << 8);
            impactPoint[1] = point[1] + (Game.randRange(spread[0], spread[1]) << 8) + (Game.randRange(-1, 1) << 8);
        } else {
            impactPoint[0] = point[0];
            impactPoint[1] = point[1];
        }
        Actor.spawnImpact(impactPoint[0], impactPoint[1], effectType);
    }

    public final void setSleeping(boolean value) {
        this.sleeping = value;
    }

    private boolean hasReachableTarget() {
        this.nearestIdx = 0;
        int best = 204800;
        for (int i = 0; i < 3; i++) {
            if (Actor.units[i] != null && Actor.units[i].state != 1) {
                int distance = Game.distance(Actor.units[i].pos[0] - this.pos[0], Actor.units[i].pos[1] - this.pos[1]);
                // canReach replaces currentWeapon through chooseWeapon for each candidate it
                // checks.
                if (canReach(Actor.units[i]) && distance < best) {
                    best = distance;
                    this.nearestIdx = i;
                }
            }
        }
        if (this.nearestIdx > 0) {
            return true;
        }
        return false;
    }

    private boolean canReach(Actor target) {
        return isInReach(target, false);
    }

    /**
     * skipSightCheck true bypasses canEngage. Either way the chosen weapon replaces currentWeapon,
     * and when no weapon fits the default is put back and false is returned.
     */
    private boolean isInReach(Actor target, boolean skipSightCheck) {
        if (target == null) {
            return false;
        }
        if (!skipSightCheck && !canEngage(target)) {
            return false;
        }
        currentWeapon = chooseWeapon(target, Game.distance(target.pos[0] - this.pos[0], target.pos[1] - this.pos[1]));
        if (currentWeapon == null) {
            currentWeapon = defaultWeapon;
            return false;
        }
        return true;
    }

    private boolean isEffectClear() {
        if (isEffectDone(3)) {
            return true;
        }
        return false;
    }

    private boolean isEffectDone(int firstAnim) {
        // True when there is no effect, when it is inactive, or when its firstAnim animation has
        // finished.
        if (effect == null) {
            return true;
        }
        if (effect.active && (!effect.hasLink(firstAnim) || !effect.animFinished)) {
            return false;
        }
        return true;
    }

    private void showIcon(int icon) {
        // Works only inside Game.activeRect. A negative icon hides the effect. Otherwise the
        // effect actor is created once, switched to the icon's animation, and reactivated if it
        // was hidden.
        if (!Actor.inView(this, Game.activeRect)) {
            return;
        }
        if (icon < 0) {
            if (effect != null) {
                Actor.setEffectActive(effect, false);
            }
            return;
        }
        if (effect == null) {
            effect = new Actor(7, icon, this, 0, 37);
        } else if (effect.frame != icon) {
            effect.turnTo(icon);
        }
        if (!Actor.hasEffect(effect)) {
            Actor.setEffectActive(effect, true);
            effect.turnTo(icon);
        }
    }

    final int[] getBox() {
        return this.box;
    }

    final int getMode() {
        return mode;
    }

    private boolean claimPath(int[] target) {
        // Needs pathfinding on and a target. Result 1 or 3 stores the route, any other result
        // fails, and result 2 also records the failure tick.
        if (!Actor.pathfindingOn) {
            return false;
        }
        if (target == null) {
            return false;
        }
        if (blockedTick > 0 && !Game.chance(blockedTick, 20)) {
            return false;
        }
        int result;
        if ((result = Actor.findPath(this.pos, target)) != 1 && result != 3) {
            if (result == 2) {
                blockedTick = Game.tick;
            }
            return false;
        }
        if (result == 1) {
            blockedTick = -1;
        } else if (result == 3) {
            blockedTick = 0;
        }
        routeNodes = Actor.currentPath();
        Actor.setupRoute(routeData, this.pos, target);
        return true;
    }

    // Wakes the nearby allies of the same group that are not busy with a target yet.
    private void alertAllies(boolean once) {
        // Needs Actor.units and a target index from 0 to 2. Allies are workers in the same group
        // (stats[7]) not in state 7, and scouts not in state 5, 1 or 2, all inside
        // Game.activeRect.
        if (Actor.units == null) {
            return;
        }
        if (nearestIdx >= 0 && nearestIdx < 3) {
            if (Actor.units[nearestIdx] == null) {
                return;
            }
            if (rallying && once) {
                return;
            }
            rallying = true;
            for (int i = 0; i < Actor.actorCount; i++) {
                if (Actor.actors[i] != null && Actor.actors[i] != this && Actor.actors[i].kind == 100
                        && Actor.actors[i].state != 7 && Actor.actors[i].stats[7] == stats[7]
                        && Actor.inView(Actor.actors[i], Game.activeRect)) {
                    Unit ally = (Unit) Actor.actors[i];
                    // A worker joins only when it is not charging and has no live target. Then a
                    // flag 2 ally moves to this unit, a flag 1 ally charges the same foe, and a
                    // flag 16 ally attacks.
                    if (ally.state != 4 && (ally.state != 12 && ally.state != 2 && ally.state != 5 && ally.state != 10
                            && ally.state != 15 && ally.state != 14 || ally.nearestIdx <= 0
                            || Actor.units[ally.nearestIdx] == null)
                            && (ally.nearestIdx <= 0 || Actor.units[ally.nearestIdx] == null)) {
                        if (ally.hasFlag(2)) {
                            ally.rallyPoint = this.pos;
                            ally.setState(12);
                        } else if (ally.hasFlag(1)) {
                            ally.foe = Actor.units[nearestIdx];
                            ally.setState(4);
                        } else if (ally.hasFlag(16)) {
                            ally.setState(2);
                        }
                    }
                } else if (Actor.actors[i] != null && Actor.actors[i] != this && Actor.actors[i].kind == 101
                        && Actor.actors[i].state != 5 && Actor.actors[i].state != 1 && Actor.actors[i].state != 2
                        && Actor.inView(Actor.actors[i], Game.activeRect)) {
                    Unit scout = (Unit) Actor.actors[i];
                    // A scout that already has a target stops the whole scan, so later actors are
                    // not alerted.
                    if (scout.nearestIdx > 0 && Actor.units[scout.nearestIdx] != null) {
                        return;
                    }
                    // Other scouts face the foe within their arc and start sweeping.
                    Actor.actors[i].facing = scout.calcFacing(Actor.units[nearestIdx].pos, Actor.actors[i].pos);
                    scout.facing = scout.clampRange(Actor.actors[i].facing);
                    scout.setMode(6);
                }
            }
        }
    }

    private void initTower() {
        // Types 1 and 2 in stats[1] add render flags 3. Every tower starts in state 1 facing 0.
        if (stats[1] != 0) {
            this.renderFlags = this.renderFlags | 3;
        }
        setTowerState(1);
        updateTowerAnim();
    }

    private void updateTowerAnim() {
        // stats[1] of 0, 1 or 2 plays 157, 184 or 185. Facing is kept at 0, so turnTo adds no
        // offset.
        if (stats[1] == 0) {
            turnTo(157);
            return;
        }
        if (stats[1] == 1) {
            turnTo(184);
            return;
        }
        if (stats[1] == 2) {
            turnTo(185);
        }
    }

    private void updateTower() {
        // A tower at 0 hp is put into state 2, which spawns its explosion and deactivates it on
        // the same tick.
        if (hp <= 0) {
            setTowerState(2);
        }
        switch (state) {
            case 0:
                return;
            case 1:
                towerIdle();
                return;
            case 2:
                towerExplode();
                break;
            case 3:
                towerMove();
                return;
            case 10:
                towerChase();
                return;
            default:
                break;
        }
    }

    private void setTowerState(int newState) {
        switch (newState) {
            case 10:
                // Entering state 10 plays sound 6 only while the alarm is not yet raised.
                if (alertLevel <= 0) {
                    Game.playSound(6);
                }
                break;
            default:
                break;
        }
        state = newState;
        facing = 0;
        updateTowerAnim();
    }

    private void towerFollowRoute() {
        int step;
        // Within 1 px (256) of the slot waypoint the next action is applied. Otherwise, or when
        // the next waypoint is due, the tower moves in state 3.
        if ((step = stepSlot()) == 1) {
            int[] target = slotPosition(slotIds[slotIndex]);
            if (!Game.inRange(this.pos, target, 256)) {
                setTowerState(3);
                return;
            }
            applySlot(slotCursor);
            return;
        }
        if (step == 2) {
            setTowerState(3);
        }
    }

    private void towerExplode() {
        commitMove();
        // stats[1] must be 0..2 to index explosionOffsets. Type 1 bursts 41 px and type 2 20 px above
        // the tower.
        Actor.spawnExplosion(this.pos[0] + explosionOffsets[stats[1]][0], this.pos[1] + explosionOffsets[stats[1]][1], 1);
        state = 0;
        deactivate();
    }

    private void towerIdle() {
        // A nearby or alarm target sends the tower to state 10.
        if (!findNearbyPlayer() && !findAlarmTarget()) {
            towerFollowRoute();
            return;
        }
        setTowerState(10);
        commitMove();
    }

    private void towerMove() {
        // Moves at 2 px (512) per tick toward the current waypoint and applies its action within 1
        // px.
        if (!findNearbyPlayer() && !findAlarmTarget()) {
            int[] target = slotPosition(slotIds[slotIndex]);
            if (Game.inRange(this.pos, target, 256)) {
                commitMove();
                applySlot(slotCursor);
                return;
            }
            steerToward(this.pos, target, 512);
            setFlag(false);
            commitMove();
            return;
        }
        setTowerState(10);
        commitMove();
    }

    private void towerChase() {
        Actor target = Actor.units[nearestIdx];
        int reach = 4096 * stats[2];
        // Within 27 px (6912) of its target the tower raises the alarm, alerts allies and makes
        // noise every tick.
        if (target != null && Game.inRange(this.pos, target.pos, 6912)) {
            alertLevel = 100;
            alertAllies(false);
            Actor.makeNoise(this);
        }
        boolean inZone = false;
        // It chases only a same-team target within stats[2] * 16 px of the first waypoint, so
        // slotIds[0] must be a valid index.
        if (target != null && team == target.team) {
            inZone = Game.withinDistance(Actor.pathTable[slotIds[0]][0], Actor.pathTable[slotIds[0]][1], target.pos[0],
                    target.pos[1], reach);
        }
        if (!inZone) {
            commitMove();
            if (!findNearbyPlayer()) {
                if (findAlarmTarget()) {
                    return;
                }
                // Outside the zone it goes back to its route only once the alarm is below 50.
                if (alertLevel < 50) {
                    towerFollowRoute();
                }
            }
            return;
        }
        int speed;
        if (stats[1] == 2) {
            speed = 1280;
        } else {
            speed = 614;
        }
        // The arrival radius is half the step, rounded up: 307 for speed 614 and 640 for 1280.
        // Type 2 blows up there; other types snap onto the target.
        if (Game.inRange(this.pos, target.pos, speed + 1 >> 1)) {
            if (stats[1] == 2) {
                setTowerState(2);
            } else {
                setPosition(target.pos[0], target.pos[1]);
            }
        } else {
            steerToward(this.pos, target.pos, speed);
            setFlag(false);
            commitMove();
        }
        updateTowerAnim();
    }

    private boolean findNearbyPlayer() {
        // Picks the nearer of units 1 and 2, or unit 1 when unit 2 is missing. It succeeds only
        // within 27 px and on the same team, and leaves nearestIdx at 0 on failure.
        nearestIdx = 0;
        if (Actor.units[2] == null) {
            nearestIdx = 1;
        } else if (Game.distance(Actor.units[1].pos[0] - this.pos[0], Actor.units[1].pos[1] - this.pos[1])
                <= Game.distance(Actor.units[2].pos[0] - this.pos[0], Actor.units[2].pos[1] - this.pos[1])) {
            nearestIdx = 1;
        } else {
            nearestIdx = 2;
        }
        Actor target;
        if ((target = Actor.units[nearestIdx]) != null && Game.inRange(this.pos, target.pos, 6912)) {
            if (team != target.team) {
                nearestIdx = 0;
                return false;
            }
            return true;
        }
        nearestIdx = 0;
        return false;
    }

    private boolean findAlarmTarget() {
        nearestIdx = 0;
        // With no alarm, nearestIdx is still 0 here, so the result is false.
        if (!isAllyInTrouble()) {
            if (nearestIdx > 0) {
                return true;
            }
            return false;
        }
        Actor target = null;
        // Takes the focus actor itself when its kindType is 0, or the lockTarget or else the
        // nearest target of a kindType 1 focus unit. It succeeds only when that is unit 1 on the
        // same team, or unit 2.
        if (Actor.focus != null && Actor.focus.kindType == 0) {
            target = Actor.focus;
        } else if (Actor.focus != null && Actor.focus.kindType == 1) {
            if (((Unit) Actor.focus).lockTarget != null) {
                target = ((Unit) Actor.focus).lockTarget;
            } else if (((Unit) Actor.focus).nearestIdx > 0 && Actor.units[((Unit) Actor.focus).nearestIdx] != null) {
                target = Actor.units[((Unit) Actor.focus).nearestIdx];
            }
        }
        if (target != null) {
            if (Actor.units[1] == target) {
                if (team != target.team) {
                    if (nearestIdx > 0) {
                        return true;
                    }
                    return false;
                }
                nearestIdx = 1;
            } else if (Actor.units[2] == target) {
                nearestIdx = 2;
            }
        }
        if (nearestIdx > 0) {
            return true;
        }
        return false;
    }

    final void deactivate() {
        // Sets hp to 0 and turns the actor off; a relay also lets go of its carrier.
        hp = 0;
        this.active = false;
        if (kind == 105) {
            proxy = null;
        }
    }

    final Actor getCarrier() {
        return proxy;
    }

    private void adjustElevation(int delta) {
        // proxy.sleepDelay serves as the carrier's height. Each step is capped at heightLimits[1]
        // and the total is kept between 0 and heightLimits[0]. Example: with limits 3840 and 384,
        // a delta of 500 adds 384.
        proxy.sleepDelay += delta > proxy.heightLimits[1] ? proxy.heightLimits[1] : delta;
        if (proxy.sleepDelay > proxy.heightLimits[0]) {
            proxy.sleepDelay = proxy.heightLimits[0];
        }
        if (proxy.sleepDelay <= 0) {
            proxy.sleepDelay = 0;
        }
        proxy.refresh();
    }

    private void driftCarrier() {
        // Moves the carrier by stats[0] every tick, except while it is grounded inside
        // Game.camRect.
        if (stats[0] != 0) {
            if (proxy.sleepDelay <= 0 && Actor.inView(this, Game.camRect)) {
                return;
            }
            proxy.pos[0] += stats[0];
        }
    }

    private void setCarrierState(int newState) {
        // State 3 stops the drift. State 5 matches the hero's sleepDelay.
        switch (newState) {
            case 3:
                stats[0] = 0;
                break;
            case 5:
                proxy.sleepDelay = Actor.hero.sleepDelay;
                break;
            default:
                break;
        }
        state = newState;
    }

    private void initRelay() {
        facingCount = 8;
        // Type 4 in stats[1] gets a low carrier on layer 2; other types climb higher on layer 1.
        // Type 1 gets weapon 3 and animation 179.
        proxy = Actor.createActor(13, 0, this.pos[0], this.pos[1], 0, -1, this);
        if (stats[1] == 4) {
            proxy.heightLimits[0] = 1280;
            proxy.heightLimits[1] = 128;
            proxy.layer = 2;
        } else {
            proxy.heightLimits[0] = 3840;
            proxy.heightLimits[1] = 384;
            proxy.layer = 1;
        }
        proxy.renderFlags |= 3;
        this.renderFlags = this.renderFlags | 3;
        if (stats[1] == 1) {
            defaultWeapon = Actor.frameOf(3);
            currentWeapon = defaultWeapon;
            turnTo(179);
        }
        proxy.hp = hp;
        proxy.maxHp = hp;
        // The carrier shares this unit's position array, so in-place changes such as
        // driftCarrier's show on both. stats[7] is overwritten with the start x.
        proxy.pos = this.pos;
        stats[7] = this.pos[0];
        facing = 0;
        setCarrierState(1);
        updateFrame();
    }

    private void drawCarry(Graphics graphics, int offsetX, int offsetY) {
        if (proxy != null) {
            proxy.paint(graphics, offsetX, offsetY);
            if (stats[1] == 1) {
                // Type 1 draws its gunner over the carrier, except on carrier frames 32 to 79 or
                // while sinking. Animations 179-183 and 174-178 map to sprites 61-65 and 56-60.
                if (proxy.frame / 16 == 3 || proxy.frame / 16 == 2 || proxy.frame / 16 == 4) {
                    return;
                }
                if (state == 3) {
                    return;
                }
                super.paint(graphics, offsetX, offsetY);
                int sprite = -1;
                if (hasLink(179)) {
                    sprite = 61 + (frame - 179);
                } else if (hasLink(174)) {
                    sprite = 56 + (frame - 174);
                }
                if (sprite < 0) {
                    return;
                }
                if (Actor.spriteOf(proxy) == null) {
                    return;
                }
                int drawX = (this.pos[0] >> 8) - offsetX + Actor.drawOffset[0];
                int drawY = (this.pos[1] >> 8) - offsetY + Actor.drawOffset[1];
                Game.drawSprite(graphics, 9, sprite, subFrame, drawX, drawY, 0, drawFlags);
            }
        }
    }

    private void updateRelay() {
        // hp mirrors the carrier's, and a carrier at 0 hp starts sinking. The carrier is refreshed
        // and advanced after the state update unless it was dropped in the meantime.
        updateFrame();
        if (proxy == null) {
            return;
        }
        if (proxy.hp <= 0 && state != 3) {
            setCarrierState(3);
        }
        if (stats[2] == 3) {
            driftCarrier();
        }
        hp = proxy.hp;
        switch (state) {
            case 1:
                carrierRise();
                break;
            case 3:
                carrierSink();
                break;
            case 5:
                carrierAttack();
                break;
            default:
                break;
        }
        if (proxy == null) {
            return;
        }
        proxy.refresh();
        proxy.advance();
    }

    private void carrierSink() {
        // Descends by heightLimits[1] each tick and ends once outside Game.camRect. Touching the
        // hero spawns explosions 10 px above and below.
        adjustElevation(-proxy.heightLimits[1]);
        if (!Actor.inView(this, Game.camRect)) {
            deactivate();
            return;
        }
        if (Actor.intersects(getHitBox(), Actor.hero.getHitBox())) {
            Actor.spawnExplosion(this.pos[0], this.pos[1] - 2560, 0);
            Actor.spawnExplosion(this.pos[0], this.pos[1] + 2560, 0);
        }
    }

    private void carrierRise() {
        // Type 1 pursues. Other types climb every tick unless stats[2] is negative.
        if (stats[1] == 1) {
            carrierPursue();
            return;
        }
        if (stats[2] >= 0) {
            adjustElevation(proxy.heightLimits[1]);
        }
    }

    private void carrierPursue() {
        // 120 px (30720) counts as far vertically, 50 px (12800) as far horizontally, and 90 px
        // (23040) as close. When it can't shoot, the carrier shifts its height by 288 toward the
        // hero's carrier and, while airborne, closes 3 px (768) per tick horizontally.
        Actor heroCarrier = Actor.hero.getCarrier();
        if (stats[2] == 3) {
            facing = 4;
        } else {
            facing = (byte) Game.dirIndex(heroCarrier.pos, this.pos);
        }
        turnTo(179);
        boolean visible = Actor.inView(proxy, Game.camRect);
        boolean farVertical = Math.abs(this.pos[1] - heroCarrier.pos[1]) > 30720;
        boolean farHorizontal = Math.abs(proxy.pos[0] - heroCarrier.pos[0]) > 12800;
        boolean closeVertical = Math.abs(this.pos[1] - heroCarrier.pos[1]) < 23040;
        int relation = verticalRelation(heroCarrier);
        // A chance to shoot starts the attack state unless the animation is done.
        if (canCarrierShoot()) {
            if (!this.animDone) {
                setCarrierState(5);
                return;
            }
        } else {
            if (farVertical || !visible) {
                if (relation == 0) {
                    if (Math.abs(this.pos[1] - heroCarrier.pos[1]) > 30720) {
                        adjustElevation(-288);
                    } else if (stats[2] == 3 && closeVertical) {
                        adjustElevation(288);
                    } else {
                        proxy.sleepDelay = heroCarrier.sleepDelay - 288;
                    }
                } else if (relation == 2) {
                    if (Math.abs(this.pos[1] - heroCarrier.pos[1]) > 30720) {
                        adjustElevation(288);
                    } else {
                        proxy.sleepDelay = heroCarrier.sleepDelay + 288;
                    }
                }
            }
            if (farHorizontal && proxy.sleepDelay > 0) {
                if (heroCarrier.pos[0] > proxy.pos[0]) {
                    proxy.pos[0] += 768;
                    return;
                }
                proxy.pos[0] -= 768;
            }
        }
    }

    private boolean canCarrierShoot() {
        Actor heroCarrier = Actor.hero.getCarrier();
        int relation = verticalRelation(heroCarrier);
        // Only type 1 can shoot. The carrier must be inside Game.camRect, within 120 px
        // vertically, and within 50 px horizontally (waived when stats[2] is 3). stats[2] must
        // also be negative, equal to verticalRelation, or 3 with the hero's carrier below.
        if (stats[1] == 1) {
            boolean visible = Actor.inView(proxy, Game.camRect);
            boolean farVertical = Math.abs(this.pos[1] - heroCarrier.pos[1]) > 30720;
            boolean farHorizontal = Math.abs(proxy.pos[0] - heroCarrier.pos[0]) > 12800;
            if (stats[2] == 3) {
                farHorizontal = false;
            }
            if (visible && !farVertical && !farHorizontal) {
                if (stats[2] < 0) {
                    return true;
                }
                if (stats[2] == -1) {
                    return true;
                }
                if (relation == stats[2]) {
                    return true;
                }
                if (relation == 0 && stats[2] == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void carrierAttack() {
        // Keeps facing the hero's carrier and matching its height while firing. With stats[2] of 3
        // it faces 4 and fires aimed only when the hero lies in that direction, and otherwise
        // fires forward.
        if (this.animDone) {
            setCarrierState(1);
            return;
        }
        if (!canCarrierShoot()) {
            setCarrierState(1);
            return;
        }
        Actor heroCarrier = Actor.hero.getCarrier();
        if (stats[2] == 3) {
            facing = 4;
        } else {
            facing = (byte) Game.dirIndex(heroCarrier.pos, this.pos);
        }
        boolean closeVertical = Math.abs(this.pos[1] - heroCarrier.pos[1]) < 23040;
        if (stats[2] == 3 && closeVertical) {
            adjustElevation(288);
        } else {
            proxy.sleepDelay = heroCarrier.sleepDelay;
        }
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
        } else if (Actor.hasFrames(currentWeapon)) {
            Actor.finishFrames(currentWeapon);
            turnTo(179);
            return;
        }
        if (stats[2] == 3 && Game.dirIndex(Actor.hero.pos, this.pos) == facing || stats[2] != 3) {
            hitChance = frameCount(currentWeapon[0], 7);
            if (fireAt(Actor.hero)) {
                turnTo(174);
                return;
            }
        } else if (fireForward()) {
            turnTo(174);
        }
    }

    private int verticalRelation(Actor other) {
        // Returns 2 when other is more than 40 px above (its y plus 20 px is still below this y
        // minus 20 px), 0 when it is lower, and 1 otherwise. Example: other at y 100 px and this
        // at 150 px gives 120 < 130, so 2.
        if (other.pos[1] + 5120 < this.pos[1] - 5120) {
            return 2;
        }
        if (other.pos[1] > this.pos[1]) {
            return 0;
        }
        return 1;
    }

    private void initSentry() {
        // The cooldown comes first: setSentryState loads the countdown from it.
        cooldown = stats[2];
        if (stats[1] > 0) {
            setSentryState(2);
        } else {
            setSentryState(1);
        }
        updateFrame();
    }

    private void setSentryState(int newState) {
        // Restarts the countdown in lastTick from cooldown.
        lastTick = cooldown;
        state = newState;
    }

    private void updateSentry() {
        switch (state) {
            case 1:
                sentryWait();
                return;
            case 2:
                sentryAlert();
                break;
            default:
                break;
        }
    }

    private void sentryWait() {
        // Joins any alarm of 99 or more.
        if (alertLevel >= 99) {
            setSentryState(2);
        }
    }

    private void sentryAlert() {
        // The countdown in lastTick runs only while there is no alarm, and at 0 the sentry goes
        // back to waiting; the rest of the tick still runs. A sentry with cooldown 0 keeps the
        // alarm at 100. Every tick it alerts allies toward the nearer player unit and makes noise.
        if (lastTick <= 0 && alertLevel == 0) {
            setSentryState(1);
        }
        if (Actor.units[2] == null) {
            nearestIdx = 1;
        } else if (Game.distance(Actor.units[1].pos[0] - this.pos[0], Actor.units[1].pos[1] - this.pos[1])
                <= Game.distance(Actor.units[2].pos[0] - this.pos[0], Actor.units[2].pos[1] - this.pos[1])) {
            nearestIdx = 1;
        } else {
            nearestIdx = 2;
        }
        alertAllies(false);
        if (alertLevel == 0) {
            lastTick--;
        }
        if (cooldown == 0) {
            alertLevel = 100;
        }
        Actor.makeNoise(this);
    }

    private void playBossAnim(int anim) {
        // Once enraged, 17 and 11 play as 18 and 19.
        if (bossEnraged) {
            if (anim == 17) {
                setAnimation(18);
                return;
            }
            if (anim == 11) {
                setAnimation(19);
                return;
            }
            setAnimation(anim);
            return;
        }
        setAnimation(anim);
    }

    private void drawBoss(Graphics graphics, int offsetX, int offsetY) {
        super.paint(graphics, offsetX, offsetY);
        // Frame 15 adds sprite 55 over the body.
        if (frame == 15) {
            this.drawSprite(graphics, offsetX, offsetY, 55, subFrame, 0, drawFlags);
        }
    }

    private void setBossState(int newState) {
        // Picks the animation for death (1), idle (5), dive (7) and roar (8). Other states keep
        // the current animation.
        switch (newState) {
            case 1:
                Actor.resetCamera();
                playBossAnim(20);
                this.renderFlags = this.renderFlags | 0x10;
                break;
            case 5:
                playBossAnim(11);
                break;
            case 7:
                playBossAnim(12);
                break;
            case 8:
                playBossAnim(16);
                break;
            default:
                break;
        }
        state = newState;
    }

    private void initBoss() {
        // Clears frame layers 0 and 1 when present and turns stats[0] and stats[1] into the upper
        // and lower x limits. The start y is kept in lastSeenTick for landings, and the boss
        // starts idle.
        if (frameSheet.hasLayer(0)) {
            frameSheet.setLayer(0, 0, -1, -1);
        }
        if (frameSheet.hasLayer(1)) {
            frameSheet.setLayer(1, 0, -1, -1);
        }
        boss = this;
        bossEnraged = false;
        currentWeapon = Actor.frameOf(8);
        stats[0] = stats[0] << 8;
        stats[1] = stats[1] << 8;
        Actor.resetCamera();
        this.renderFlags = this.renderFlags | 3;
        lastSeenTick = this.pos[1];
        setBossState(5);
    }

    private void updateBoss() {
        layer = 0;
        // When an animation ends, layer blinks on for two of every four ticks, and the boss either
        // dies at 0 hp or enrages once below 20%. Example: maxHp 500 and hp 99 give 19, which
        // triggers event 0 and the roar.
        if (this.animDone) {
            if (Game.tick % 4 < 2) {
                layer = 1;
            }
            if (hp <= 0) {
                setBossState(1);
            } else if (hp * 100 / maxHp < 20 && !bossEnraged) {
                Game.triggerEvent(0);
                bossEnraged = true;
                setBossState(8);
            }
        }
        switch (state) {
            case 1:
                return;
            case 2:
                bossShoot();
                return;
            case 3:
                bossSlam();
                return;
            case 4:
                bossLeap();
                return;
            case 5:
                bossIdle();
                return;
            case 6:
                bossMove();
                return;
            case 7:
                bossDive();
                break;
            case 8:
                bossRoar();
                return;
            default:
                break;
        }
    }

    private boolean isHeroAligned() {
        if (heroSide() == 0) {
            return true;
        }
        return false;
    }

    private int heroSide() {
        // Returns 0 within 32 px (8192) of the hero's x, 1 when the boss's x is larger, and -1
        // when it is smaller.
        int dx;
        if (Math.abs(dx = this.pos[0] - Actor.hero.pos[0]) < 8192) {
            return 0;
        }
        if (dx > 0) {
            return 1;
        }
        return -1;
    }

    private void chooseBossAttack() {
        BattleUnit hero = (BattleUnit) Actor.hero;
        int hpPercent = hp * 100 / maxHp;
        int phaseIdx = 0;
        int i = 0;
        // Takes the first row whose threshold the hp percent reaches. Example: 60% passes over 80
        // and picks row 1; 10% picks row 3. That row's column 8 goes to the squad actor at
        // stats[4] when it is kind 48.
        while (i < bossPhases.length) {
            if (hpPercent < bossPhases[i][0]) {
                i++;
                continue;
            }
            if (Actor.squad[stats[4]] != null && Actor.squad[stats[4]].kind == 48) {
                Actor.squad[stats[4]].stats[3] = bossPhases[i][8];
            }
            phaseIdx = i;
            break;
        }
        phase = phaseIdx;
        actTick = Game.tick;
        // A leap needs a leap-enabled phase, no leap since the last slam, and a hero in retreat
        // with retreatTicks above 10.
        if (bossPhases[phaseIdx][5] > 0 && cycleCount < 1 && hero.inRetreat && hero.retreatTicks > 10) {
            cycleCount++;
            pendingSeq = bossPhases[phase][6];
            setBossState(4);
            return;
        }
        // A slam follows a hero stance change after the lastActionTick wait of 10, a retreat with
        // retreatTicks above 10, or a phase whose column 3 is negative.
        if (bossPhases[phaseIdx][3] > 0 && hero.stance != 0 && Game.chance(hero.lastActionTick, 10)
                || hero.inRetreat && hero.retreatTicks > 10 || bossPhases[phaseIdx][3] < 0) {
            cycleCount = 0;
            pendingSeq = bossPhases[phase][4];
            setBossState(3);
            playBossAnim(17);
            return;
        }
        // A shot needs shooting enabled and a hero with stance 0. If no branch matches, the state
        // stays as it is.
        if (bossPhases[phaseIdx][1] > 0 && hero.stance == 0) {
            cycleCount = 0;
            pendingSeq = bossPhases[phase][2];
            setBossState(2);
        }
    }

    private void bossIdle() {
        Actor.resetCamera();
        // Walks toward the hero until aligned, unless enraged, then chooses an attack.
        if (!isHeroAligned() && !bossEnraged) {
            setBossState(6);
            return;
        }
        chooseBossAttack();
    }

    private void bossMove() {
        Actor.resetCamera();
        Actor.resetCamera();
        int side;
        // Steps toward the hero and returns to idle once aligned. Reaching an x limit chooses an
        // attack from there.
        if ((side = heroSide()) == 0) {
            setBossState(5);
            return;
        }
        if (side == -1) {
            for (int i = 0; i < walkSubFrames.length; i++) {
                // The boss steps 896 (3.5 px) only on the subFrames listed in walkSubFrames, so its
                // travel follows the walk animation.
                if (walkSubFrames[i] == subFrame) {
                    this.pos[0] += 896;
                    break;
                }
            }
            playBossAnim(23);
        } else if (side == 1) {
            for (int i = 0; i < walkSubFrames.length; i++) {
                if (walkSubFrames[i] == subFrame) {
                    this.pos[0] -= 896;
                    break;
                }
            }
            playBossAnim(22);
        }
        if (this.pos[0] >= stats[0]) {
            this.pos[0] = stats[0];
            chooseBossAttack();
            return;
        }
        if (this.pos[0] <= stats[1]) {
            this.pos[0] = stats[1];
            chooseBossAttack();
        }
    }

    private void bossShoot() {
        if (Actor.isLoading(currentWeapon)) {
            Actor.advanceLoad(currentWeapon);
        } else if (Actor.hasFrames(currentWeapon)) {
            Actor.finishFrames(currentWeapon);
            playBossAnim(11);
            return;
        }
        // Fires at an aligned hero, or forward, until the pendingSeq wait on actTick passes. The
        // boss returns to idle only after the further column 7 wait.
        if (Game.chance(actTick, pendingSeq)) {
            if (Game.chance(actTick, pendingSeq + bossPhases[phase][7])) {
                setBossState(5);
            }
            playBossAnim(11);
            return;
        }
        if (isHeroAligned()) {
            hitChance = frameCount(currentWeapon[0], 7);
            if (fireAt(Actor.hero)) {
                playBossAnim(15);
                return;
            }
            playBossAnim(11);
            return;
        }
        if (fireForward()) {
            playBossAnim(15);
            return;
        }
        playBossAnim(11);
    }

    private void bossSlam() {
        // Restarts the slam until pendingSeq slams are done. Sub-frame 5 shakes the camera and
        // stamps cmdTick. Afterwards the camera resets after the wait of 10, and the boss idles
        // after column 7 plus 20.
        if (frame != 17 && frame != 18 && pendingSeq > 0) {
            if (bossEnraged) {
                playBossAnim(18);
                return;
            }
            playBossAnim(17);
            return;
        }
        if (frame == 17 || frame == 18) {
            if (5 == subFrame) {
                cmdTick = Game.tick;
                Actor.shakeCamera();
            } else if (this.animFinished) {
                pendingSeq--;
                if (bossEnraged) {
                    playBossAnim(19);
                } else {
                    playBossAnim(11);
                }
            }
        }
        if (pendingSeq > 0) {
            return;
        }
        if (Game.chance(cmdTick, 10)) {
            Actor.resetCamera();
        }
        if (Game.chance(cmdTick, bossPhases[phase][7] + 20)) {
            setBossState(5);
        }
    }

    private void bossLeap() {
        // Each leap rises on 12, follows the hero while airborne on 21 (copying its position on
        // sub-frame 1), and lands on 13, dealing 9999 damage on contact and shaking on sub-frame
        // 2. Between leaps it waits 10 on actTick, and after the last it moves on to the dive.
        if (frame != 12 && frame != 13 && frame != 21 && pendingSeq > 0) {
            if (Game.chance(actTick, 10)) {
                actTick = Game.tick;
                playBossAnim(12);
            }
            return;
        }
        if (frame == 12) {
            if (!Actor.inView(this, Game.camRect) || this.animFinished) {
                playBossAnim(21);
            }
        } else if (frame == 21) {
            if (subFrame == 1) {
                Game.copyVec(this.pos, Actor.hero.pos);
            }
            if (this.animFinished) {
                playBossAnim(13);
            }
        } else if (frame == 13) {
            if (Actor.intersects(getHitBox(), Actor.hero.getHitBox())) {
                Actor.hero.takeHit(this, 9999);
            }
            if (subFrame == 2) {
                Game.shake(6);
                Game.playSound(7);
            }
            if (this.animFinished) {
                pendingSeq--;
                playBossAnim(11);
            }
        }
        if (pendingSeq > 0) {
            return;
        }
        cmdTick = Game.tick;
        setBossState(7);
    }

    private void bossDive() {
        // Like a leap, but it lands at the hero's x clamped to the limits and at the start y.
        // After landing it idles once the column 7 wait from cmdTick passes.
        if (frame == 12) {
            if (!Actor.inView(this, Game.camRect) || this.animFinished) {
                playBossAnim(21);
                return;
            }
        } else if (frame == 21) {
            if (subFrame == 1) {
                if (Actor.hero.pos[0] >= stats[0]) {
                    this.pos[0] = stats[0];
                } else if (Actor.hero.pos[0] <= stats[1]) {
                    this.pos[0] = stats[1];
                } else {
                    this.pos[0] = Actor.hero.pos[0];
                }
                this.pos[1] = lastSeenTick;
            }
            if (this.animFinished) {
                playBossAnim(13);
                return;
            }
        } else if (frame == 13) {
            if (Actor.intersects(getHitBox(), Actor.hero.getHitBox())) {
                Actor.hero.takeHit(this, 9999);
            }
            if (subFrame == 2) {
                Game.shake(6);
                Game.playSound(7);
            }
            if (this.animFinished) {
                pendingSeq--;
                cmdTick = Game.tick;
                playBossAnim(11);
                return;
            }
        } else if (frame == 11 && Game.chance(cmdTick, bossPhases[phase][7])) {
            setBossState(5);
        }
    }

    private void bossRoar() {
        // Returns to idle when the roar ends. The camera is reset every tick.
        if (this.animFinished) {
            setBossState(5);
        }
        Actor.resetCamera();
    }

    public static void drawHealthBar(Graphics graphics) {
        // Green fill (0x00FF00) inside a yellow 80 x 8 px outline (0xFFFF00) at 45, 15.
        graphics.setColor(65280);
        // boss must have been set by initBoss. The fill is hp / maxHp of 80 px; for example,
        // 300 of 400 gives 60.
        graphics.fillRect(45, 15, boss.hp * 80 / boss.maxHp, 8);
        graphics.setColor(16776960);
        graphics.drawRect(45, 15, 80, 8);
    }
}
