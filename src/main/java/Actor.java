import javax.microedition.lcdui.Graphics;

/**
 * The world of a level: every object of the level records, the player, the script actors, the
 * message markers and the two screen effects are Actors. The static part holds the world
 * (objects by id, paths, the lists the camera and the tile cache read) and runs it once per frame
 * through updateAll; GameCanvas draws it through drawWorld.
 *
 * Positions are 8.8 fixed point (pos >> 8 is pixels); records and scripts give pixels.
 *
 * Kinds (record field 0):
 *   0   character; p0 = type (below).
 *   1   pickup: x,y top-left 8x8; p0 what (0 supplies, 1 ammo), p1 amount.
 *   2   message trigger: zone x,y,p0 x p1; p2 message id, p3 value (showMessage). Kind 103 is
 *       built as kind 2 with subtype 9: script trigger, p2 = script index.
 *   4   checkpoint: x,y top-left 8x12 flag; zone p0 x p1 from x,y.
 *   6   marker or effect drawn with sprite 6 (the three GameCanvas.markers, the message marker).
 *   8   exit: x,y top-left 16x16 door; zone p0 x p1 from x,y.
 *   202 scenery: x,y top-left 16x16 crate, p0 = animation on sprite 3; drawn into the tile cache.
 *   -1  script actor (opcode 21; its sprite is the kind the script gives).
 * Types:
 *   0   scenery, markers, script actors: a checkpoint keeps them whatever it says.
 *   1   the player (kind 0, p0 1).
 *   2   pickups, triggers, checkpoints, exits: a checkpoint keeps them only while alive, so used
 *       ones stay used.
 *   100 enemy soldier (kind 0): p1 path id, p2 group, p3 1 = starts disabled, p4 health (0 -> 30).
 *   104 path walker (kind 0): follows its path like an enemy but never fights.
 */
public final class Actor {
    static final int KIND_CHARACTER = 0, KIND_PICKUP = 1, KIND_TRIGGER = 2, KIND_CHECKPOINT = 4, KIND_MARKER = 6,
            KIND_EXIT = 8, KIND_SCENERY = 202, KIND_SCRIPT = -1;
    static final int TYPE_PLAYER = 1, TYPE_ITEM = 2, TYPE_ENEMY = 100, TYPE_WALKER = 104;
    static final int SUBTYPE_SCRIPT_TRIGGER = 9;
    // Subtypes of the two screen effects (kind 6, no animation).
    static final int SUBTYPE_FLASH = 1, SUBTYPE_SIGHT = 2;
    // Animations shared by the character sheets (spr 0, 1, 4).
    static final int ANIM_STAND = 0, ANIM_WALK = 1, ANIM_DEAD = 2;

    // Player flag set by script command 43 0 3: enemies hold fire.
    static final int FLAG_HOLD_FIRE = 0x800000;

    // Pixels per frame; shot and sight ranges in pixels; frames between enemy shots.
    static final int PLAYER_SPEED = 2, SHOT_RANGE = 100, SHOT_DAMAGE = 10, ENEMY_RANGE = 80, ENEMY_FIRE_DELAY = 10;

    // ---- the world ----
    public static Actor[] objects;
    public static int[][] paths;
    /** Enabled living characters other than the player: what the camera looks at. */
    public static Actor[] activeActors = new Actor[64];
    public static int activeCount;
    /** Scenery drawn into the tile cache by GameCanvas.redrawTiles. */
    public static Actor[] scenery = new Actor[64];
    public static int sceneryCount;
    public static Actor player;
    public static Actor hero;
    public static Actor marker;
    /** Health at the start of a level, by difficulty (GameCanvas.selectedDifficulty). */
    public static final int[] maxHealth = {120, 100, 80, 60};

    // ---- camera and screen ----
    public static int cameraFocus;
    /** Camera position minus the player's, per even direction (x, y): a small lead ahead. */
    public static final int[] cameraOffsets = {-64, -78, -44, -58, -64, -38, -84, -58};
    public static int cameraSmoothing = 2;
    public static boolean directionLocked;
    public static int lockedDirection;
    /** 3 while a cutscene runs: GameCanvas draws the letterbox, the player is held. */
    public static int screenMode;
    public static int flashTimer;
    public static int hitTimer;
    public static Actor hitSource;
    public static Actor hitTarget;
    public static boolean exitReached;
    public static boolean cheatEnabled;
    public static Actor primaryEffect;
    public static Actor secondaryEffect;
    public static boolean primaryEffectOn;
    public static boolean secondaryEffectOn;

    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static boolean gameOverShown;
    /** The enemy a shot would hit now (the sight is drawn on it). */
    private static Actor aimTarget;
    private static Actor[] drawList;
    private static final int[] footBox = new int[4];
    private static final int[] probeBox = new int[4];
    // Direction for key steps dx, dy in -1..1, indexed (dy + 1) * 3 + dx + 1.
    private static final int[] keyDirections = {7, 0, 1, 6, -1, 2, 5, 4, 3};

    // ---- one actor ----
    private int kind;
    public int type;
    public int subtype;
    public int id = -1;
    public int[] pos = new int[2];
    public int[] bounds = new int[4];
    public boolean enabled = true;
    public boolean visible = true;
    public int health = 1;
    public int state;
    public int flags;
    public int direction = 4;
    public int destX;
    public int destY;
    public int[] ammo;
    public int[] supplies;

    private int[] params;
    private int sprite = -1;
    private int anim = -1;
    private int step;
    private boolean animDone;
    private int palette;
    private int drawFlags;
    /** Pixels from pos x to the left edge of the drawing (items keep pos x at their centre). */
    private int originX;
    private int group;
    private int[] path;
    private int pathPoint;
    private int timer;
    private boolean moving;
    private boolean listed;

    /** A level object from a record of "/b" (spawnObjects). type is known on return. */
    public Actor(int kind, int x, int y, int[] params) {
        this.kind = kind;
        this.params = params;
        pos[0] = x << 8;
        pos[1] = y << 8;
        switch (kind) {
            case KIND_CHARACTER:
                type = param(0);
                sprite = type == TYPE_PLAYER ? 0 : 1;
                anim = ANIM_STAND;
                group = param(2);
                enabled = param(3) != 1;
                health = param(4) > 0 ? param(4) : 30;
                timer = ENEMY_FIRE_DELAY / 2;
                break;
            case KIND_PICKUP:
                type = TYPE_ITEM;
                sprite = 2;
                anim = param(0) == 0 ? 0 : 1;
                placeItem(x, y, 8, 8, 8, 8);
                break;
            case KIND_TRIGGER:
                type = TYPE_ITEM;
                visible = false;
                setBox(bounds, x, y, x + param(0), y + param(1));
                break;
            case KIND_CHECKPOINT:
                type = TYPE_ITEM;
                sprite = 2;
                anim = 2;
                placeItem(x, y, 8, 12, param(0), param(1));
                break;
            case KIND_EXIT:
                type = TYPE_ITEM;
                sprite = 2;
                anim = 3;
                placeItem(x, y, 16, 16, param(0), param(1));
                break;
            case KIND_MARKER:
                sprite = 6;
                anim = param(0);
                break;
            case KIND_SCENERY:
                sprite = 3;
                anim = param(0);
                setBox(bounds, x, y, x + 16, y + 16);
                break;
            default:
                // Unknown kinds stay in the id table but do nothing.
                visible = false;
                break;
        }
    }

    /** A script actor (opcode 21): kind is its sprite, param its animation; x, y the foot point. */
    public Actor(int kind, int x, int y, int param) {
        this.kind = KIND_SCRIPT;
        sprite = kind;
        anim = param;
        pos[0] = x << 8;
        pos[1] = y << 8;
        destX = pos[0];
        destY = pos[1];
    }

    /** A marker or effect: kind 6 draws animation c of sprite 6 with palette a and draw flags b. */
    public Actor(int kind, int x, int y, int a, int b, int c) {
        this.kind = kind;
        sprite = kind;
        pos[0] = x << 8;
        pos[1] = y << 8;
        palette = a;
        drawFlags = b;
        anim = c;
    }

    private int param(int index) {
        if (params == null || index >= params.length) {
            return 0;
        }
        return params[index];
    }

    private static void setBox(int[] box, int left, int top, int right, int bottom) {
        box[0] = left << 8;
        box[1] = top << 8;
        box[2] = right << 8;
        box[3] = bottom << 8;
    }

    // Items keep pos x at their centre so the message marker points at their middle; the zone
    // (or the drawing when the record gives none) starts at the record's top-left.
    private void placeItem(int x, int y, int w, int h, int zoneW, int zoneH) {
        originX = w / 2;
        pos[0] = x + originX << 8;
        if (zoneW <= 0 || zoneH <= 0) {
            zoneW = w;
            zoneH = h;
        }
        setBox(bounds, x, y, x + zoneW, y + zoneH);
    }

    // ================= level life =================

    public static void initMap(int width, int height, int tileWidth, int tileHeight, byte[] collisionMask) {
        // Collision itself is read through GameCanvas.isBlockedAt; only the size is kept here,
        // to keep walkers on the map.
        mapPixelWidth = width * tileWidth;
        mapPixelHeight = height * tileHeight;
    }

    public static void releaseTiles() {
        mapPixelWidth = 0;
        mapPixelHeight = 0;
    }

    /** Empties the world lists before a level (re)spawns; old paths go so none leak between levels. */
    public static void clearObjects() {
        for (int i = 0; i < scenery.length; i++) {
            scenery[i] = null;
        }
        for (int i = 0; i < activeActors.length; i++) {
            activeActors[i] = null;
        }
        sceneryCount = 0;
        activeCount = 0;
        paths = null;
        aimTarget = null;
    }

    /** Per-level state back to the start of play (loadLevel itself clears flashTimer and exitReached). */
    public static void resetState() {
        screenMode = 0;
        hitTimer = 0;
        hitSource = null;
        hitTarget = null;
        gameOverShown = false;
        cameraFocus = 0;
        cameraSmoothing = 2;
        directionLocked = false;
        lockedDirection = 0;
    }

    /** After the objects are spawned (and restored): the lists the camera reads are filled now. */
    public static void prepareLevel() {
        collectActive();
        if (primaryEffect == null) {
            primaryEffect = new Actor(KIND_MARKER, 0, 0, 0, 0, -1);
            primaryEffect.subtype = SUBTYPE_FLASH;
        }
        if (secondaryEffect == null) {
            secondaryEffect = new Actor(KIND_MARKER, 0, 0, 0, 0, -1);
            secondaryEffect.subtype = SUBTYPE_SIGHT;
        }
    }

    public static void onLevelStart() {
        primaryEffectOn = true;
        secondaryEffectOn = screenMode != 3;
        if (player != null) {
            player.moving = false;
        }
    }

    /** Brings an enabled object into play (restoreState, enableGroup). */
    public void activate() {
        if (kind == KIND_SCENERY) {
            if (!listed && sceneryCount < scenery.length) {
                scenery[sceneryCount++] = this;
                listed = true;
            }
        } else if (kind == KIND_CHARACTER && health > 0) {
            play(ANIM_STAND);
        }
    }

    /** Actors hold no images (they draw through GameCanvas.sprites); only the draw list goes. */
    public static void releaseSprites() {
        drawList = null;
    }

    /** What GameCanvas.releaseActors leaves: it has already dropped the objects, player and effects. */
    public static void releaseAll() {
        marker = null;
        hitSource = null;
        hitTarget = null;
        primaryEffectOn = false;
        secondaryEffectOn = false;
        screenMode = 0;
    }

    /** A path: the record's point and then (p0, p1), (p2, p3) ... in pixels. */
    public static int[] buildPath(int x, int y, int[] params) {
        int count = 1 + params.length / 2;
        int[] points = new int[count * 2];
        points[0] = x;
        points[1] = y;
        for (int i = 2; i < points.length; i++) {
            points[i] = params[i - 2];
        }
        return points;
    }

    /** Types 100 and 104: p1 names the path (a kind 100 record); none means standing still. */
    public void linkPath() {
        int index = param(1);
        path = null;
        if (paths != null && index >= 0 && index < paths.length) {
            path = paths[index];
        }
        pathPoint = 0;
    }

    public static void enableGroup(int n) {
        setGroup(n, true);
    }

    public static void disableGroup(int n) {
        setGroup(n, false);
    }

    private static void setGroup(int n, boolean on) {
        // Group 0 means "no group", so it is never switched as a whole.
        if (objects == null || n == 0) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            Actor a = objects[i];
            if (a != null && a.kind == KIND_CHARACTER && a.group == n) {
                a.enabled = on;
                if (on) {
                    a.activate();
                }
            }
        }
    }

    /** Script command 43 3 n. 0 shakes the camera, 1 pans it to the exit. */
    public static void runEvent(int n) {
        if (n == 0) {
            GameCanvas.startShake(10);
        } else if (n == 1 && objects != null) {
            for (int i = 0; i < objects.length; i++) {
                Actor exit = objects[i];
                if (exit != null && exit.kind == KIND_EXIT) {
                    // pos x is the door's centre; its top is the zone's.
                    GameCanvas.setCameraMode(2);
                    GameCanvas.startPan(exit.pos[0] >> 8, (exit.bounds[1] >> 8) + 8, 15);
                    return;
                }
            }
        }
    }

    public static void beginCutscene() {
        screenMode = 3;
        secondaryEffectOn = false;
        if (player != null) {
            player.moving = false;
            player.play(ANIM_STAND);
        }
    }

    public static void endCutscene() {
        screenMode = 0;
        secondaryEffectOn = true;
    }

    // ================= the player =================

    public void initAsPlayer() {
        player = this;
        hero = this;
        type = TYPE_PLAYER;
        sprite = 0;
        int difficulty = GameCanvas.selectedDifficulty;
        if (difficulty < 0 || difficulty >= maxHealth.length) {
            difficulty = 0;
        }
        health = maxHealth[difficulty];
        // ammo[0] reserve (unused, kept >= 0 so a checkpoint restores flags and weapon level),
        // ammo[1] rounds, ammo[2] weapon level (damage is SHOT_DAMAGE per level).
        ammo = new int[] {0, 20, 1};
        // supplies[1] is the HUD's supplies counter.
        supplies = new int[2];
        direction = 4;
        flags = 0;
        moving = false;
    }

    /** ammo[index] = value (restoreState: weapon level; cheat 18: weapon level 2). */
    public void setSlot(int value, int index) {
        if (ammo != null && index >= 0 && index < ammo.length) {
            ammo[index] = value;
        }
    }

    public static boolean isPlayerMoving() {
        return player != null && player.moving;
    }

    /** The application is hidden: the player stops and held direction keys are forgotten. */
    public void onHide() {
        moving = false;
        play(ANIM_STAND);
        GameCanvas.clearDirectionKeys();
    }

    private static boolean playerHeld() {
        return GameCanvas.scriptControl || screenMode == 3 || GameCanvas.loadProgress > 0;
    }

    private void updatePlayer() {
        if (health <= 0) {
            // Dying: the dead animation plays, then the game-over screen opens once.
            moving = false;
            play(ANIM_DEAD);
            if (++timer > 12 && animDone && !gameOverShown) {
                gameOverShown = true;
                GameCanvas.showGameOver();
            }
            return;
        }
        if (exitReached || playerHeld()) {
            moving = false;
            aimTarget = null;
            play(ANIM_STAND);
            return;
        }
        int dx = 0;
        int dy = 0;
        // Keypad diagonals: '1' = 2, '3' = 8, '7' = 128, '9' = 512.
        if (GameCanvas.isKeyDown(1028 | 2 | 8)) {
            dy = -1;
        }
        if (GameCanvas.isKeyDown(2304 | 128 | 512)) {
            dy = 1;
        }
        if (GameCanvas.isKeyDown(4112 | 2 | 128)) {
            dx = -1;
        }
        if (GameCanvas.isKeyDown(8256 | 8 | 512)) {
            dx = 1;
        }
        int dir = keyDirections[(dy + 1) * 3 + dx + 1];
        moving = false;
        if (dir >= 0) {
            direction = dir;
            // Axis by axis, so the player slides along a wall it meets at an angle.
            int stepX = GameCanvas.directionVectors[dir][0] * PLAYER_SPEED;
            int stepY = GameCanvas.directionVectors[dir][1] * PLAYER_SPEED;
            if (stepX != 0 && canStand(pos[0] + stepX, pos[1])) {
                pos[0] += stepX;
                moving = true;
            }
            if (stepY != 0 && canStand(pos[0], pos[1] + stepY)) {
                pos[1] += stepY;
                moving = true;
            }
        }
        play(moving ? ANIM_WALK : ANIM_STAND);

        aimTarget = findTarget();
        if (GameCanvas.wasPressed(32 | 16384) && ammo[1] > 0) {
            ammo[1]--;
            if (aimTarget != null) {
                aimTarget.hurt(SHOT_DAMAGE * Math.max(1, ammo[2]));
                hitSource = this;
                hitTarget = aimTarget;
                hitTimer = 5;
                if (aimTarget.health <= 0) {
                    aimTarget = null;
                }
            }
        }
    }

    // The player's foot box at (x, y) in 8.8: 8 px wide, 4 px tall above the foot point.
    private static void setFootBox(int[] box, int x, int y) {
        box[0] = x - (4 << 8);
        box[1] = y - (4 << 8);
        box[2] = x + (4 << 8);
        box[3] = y;
    }

    private boolean canStand(int x, int y) {
        int left = (x >> 8) - 4;
        int right = (x >> 8) + 3;
        int top = (y >> 8) - 4;
        int bottom = (y >> 8) - 1;
        if (mapPixelWidth > 0 && (left < 0 || top < 0 || right >= mapPixelWidth || bottom >= mapPixelHeight)) {
            return false;
        }
        if (GameCanvas.isBlockedAt(left, top, 8) || GameCanvas.isBlockedAt(right, top, 8)
                || GameCanvas.isBlockedAt(left, bottom, 8) || GameCanvas.isBlockedAt(right, bottom, 8)) {
            return false;
        }
        // Crates are not in the collision map; they block too, unless the player already stands
        // in one (so a crate placed on the player cannot trap it).
        setFootBox(probeBox, x, y);
        setFootBox(footBox, pos[0], pos[1]);
        for (int i = 0; i < sceneryCount; i++) {
            if (scenery[i].visible && overlaps(probeBox, scenery[i].bounds) && !overlaps(footBox, scenery[i].bounds)) {
                return false;
            }
        }
        return true;
    }

    /** The nearest enemy a shot can hit: on screen, within SHOT_RANGE px and in line of sight. */
    private Actor findTarget() {
        if (objects == null) {
            return null;
        }
        Actor best = null;
        int bestDistance = SHOT_RANGE;
        int px = pos[0] >> 8;
        int py = (pos[1] >> 8) - 4;
        for (int i = 0; i < objects.length; i++) {
            Actor a = objects[i];
            if (a == null || a.type != TYPE_ENEMY || !a.isVisibleTarget()) {
                continue;
            }
            int ex = a.pos[0] >> 8;
            int ey = (a.pos[1] >> 8) - 4;
            int distance = GameCanvas.approxDistance(ex - px, ey - py);
            if (distance < bestDistance && GameCanvas.hasLineOfSight(px, py, ex, ey, 4)) {
                best = a;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Takes damage; a character at 0 starts dying (an enemy's death counts as a kill). */
    private void hurt(int damage) {
        if (health <= 0) {
            return;
        }
        health -= damage;
        if (this == player && cheatEnabled && health < 1) {
            health = 1;
        }
        if (health <= 0) {
            health = 0;
            timer = 0;
            moving = false;
            play(ANIM_DEAD);
            if (this != player) {
                GameCanvas.killCount++;
            }
        }
    }

    /** Foot box of the living player, or null (nothing is touched by a dead player). */
    private static int[] playerFeet() {
        if (player == null || player.health <= 0) {
            return null;
        }
        setFootBox(footBox, player.pos[0], player.pos[1]);
        return footBox;
    }

    // ================= enemies and walkers =================

    private void updateEnemy() {
        if (health <= 0) {
            // The body shows the dead animation, then leaves play.
            if (animDone) {
                visible = false;
                enabled = false;
            }
            return;
        }
        if (type == TYPE_ENEMY && canSeePlayer()) {
            direction = GameCanvas.direction8(player.pos, pos);
            play(ANIM_STAND);
            if (--timer <= 0) {
                timer = ENEMY_FIRE_DELAY;
                fireAtPlayer();
            }
            return;
        }
        // Half a delay to react once the player comes into view.
        timer = ENEMY_FIRE_DELAY / 2;
        if (path == null || path.length < 2) {
            play(ANIM_STAND);
            return;
        }
        int points = path.length / 2;
        if (pathPoint >= points) {
            pathPoint = 0;
        }
        if (moveToward(path[pathPoint * 2] << 8, path[pathPoint * 2 + 1] << 8)) {
            // A one-point path is a post: reach it, then stand.
            if (points > 1) {
                pathPoint = (pathPoint + 1) % points;
            }
        }
        play(moving ? ANIM_WALK : ANIM_STAND);
    }

    private boolean canSeePlayer() {
        if (player == null || player.health <= 0 || (player.flags & FLAG_HOLD_FIRE) != 0 || playerHeld() || exitReached) {
            return false;
        }
        int px = player.pos[0] >> 8;
        int py = (player.pos[1] >> 8) - 4;
        int ex = pos[0] >> 8;
        int ey = (pos[1] >> 8) - 4;
        return GameCanvas.approxDistance(px - ex, py - ey) < ENEMY_RANGE && GameCanvas.hasLineOfSight(ex, ey, px, py, 4);
    }

    private void fireAtPlayer() {
        player.hurt(4 + 2 * GameCanvas.selectedDifficulty);
        flashTimer = 3;
        hitSource = this;
        hitTarget = player;
        hitTimer = 5;
    }

    /** One pixel per frame toward (x, y), axis by axis; true once there. */
    private boolean moveToward(int x, int y) {
        int dx = clampStep(x - pos[0]);
        int dy = clampStep(y - pos[1]);
        moving = dx != 0 || dy != 0;
        if (!moving) {
            return true;
        }
        pos[0] += dx;
        pos[1] += dy;
        direction = GameCanvas.direction8(GameCanvas.vector(dx, dy));
        return pos[0] == x && pos[1] == y;
    }

    private static int clampStep(int d) {
        return Math.max(-256, Math.min(256, d));
    }

    // ================= things the player touches =================

    private void updatePickup() {
        int[] feet = playerFeet();
        if (health > 0 && feet != null && overlaps(feet, bounds)) {
            if (param(0) == 0) {
                hero.supplies[1] += param(1);
            } else {
                hero.ammo[1] += param(1);
            }
            GameCanvas.pickupCount++;
            health = 0;
            visible = false;
        }
    }

    private void updateTrigger() {
        int[] feet = playerFeet();
        if (health <= 0 || feet == null || !overlaps(feet, bounds)) {
            return;
        }
        if (subtype == SUBTYPE_SCRIPT_TRIGGER) {
            // A running script is not cut short; the trigger waits until it ends.
            if (GameCanvas.scriptActive) {
                return;
            }
            health = 0;
            GameCanvas.startScript(param(2));
        } else {
            health = 0;
            GameCanvas.showMessage(param(2), param(3));
        }
    }

    private void updateCheckpoint() {
        int[] feet = playerFeet();
        if (state == 0 && feet != null && overlaps(feet, bounds)) {
            state = 1;
            GameCanvas.saveCheckpoint();
        }
    }

    private void updateExit() {
        int[] feet = playerFeet();
        if (!exitReached && feet != null && overlaps(feet, bounds)) {
            exitReached = true;
            player.moving = false;
            GameCanvas.showResults();
        }
    }

    // ================= per frame =================

    /** Runs and animates the level's enabled actors, then refreshes activeActors. */
    public static void updateAll() {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            // A game-over or results screen opened this frame stops the world at once.
            if (GameCanvas.gameState != 3) {
                return;
            }
            Actor a = objects[i];
            if (a != null && a.enabled) {
                a.update();
                a.animate();
            }
        }
        if (marker != null && GameCanvas.messageTarget >= 0) {
            marker.animate();
        }
        for (int i = 0; i < GameCanvas.markers.length; i++) {
            if (GameCanvas.markers[i] != null && GameCanvas.markers[i].enabled) {
                GameCanvas.markers[i].animate();
            }
        }
        collectActive();
    }

    private static void collectActive() {
        activeCount = 0;
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length && activeCount < activeActors.length; i++) {
            Actor a = objects[i];
            if (a != null && a.enabled && a.kind == KIND_CHARACTER && a.type != TYPE_PLAYER && a.health > 0) {
                activeActors[activeCount++] = a;
            }
        }
        for (int i = activeCount; i < activeActors.length && activeActors[i] != null; i++) {
            activeActors[i] = null;
        }
    }

    /** One frame of behaviour (also called by runScript for script actors). */
    public void update() {
        switch (kind) {
            case KIND_CHARACTER:
                if (type == TYPE_PLAYER) {
                    updatePlayer();
                } else {
                    updateEnemy();
                }
                break;
            case KIND_PICKUP:
                updatePickup();
                break;
            case KIND_TRIGGER:
                updateTrigger();
                break;
            case KIND_CHECKPOINT:
                updateCheckpoint();
                break;
            case KIND_EXIT:
                updateExit();
                break;
            case KIND_SCRIPT:
                // State 1 walks to destX/destY, then stands (state 0).
                if (state == 1 && moveToward(destX, destY)) {
                    state = 0;
                    moving = false;
                    if (anim == ANIM_WALK) {
                        play(ANIM_STAND);
                    }
                }
                break;
            default:
                break;
        }
        if (kind == KIND_CHARACTER || kind == KIND_SCRIPT) {
            // The sheets face right; left-facing directions draw mirrored.
            drawFlags = direction >= 5 ? 1 : 0;
        }
    }

    /** Advances the animation one step; looping anims loop, the dead animation holds its end. */
    public void animate() {
        if (kind == KIND_SCENERY) {
            // Scenery is drawn once into the tile cache; a changing step would tear it.
            return;
        }
        int length = animLength();
        if (length <= 1) {
            step = 0;
            animDone = true;
            return;
        }
        if (++step >= length) {
            animDone = true;
            step = anim == ANIM_DEAD && (kind == KIND_CHARACTER) ? length - 1 : 0;
        }
    }

    /** Starts animation n from its first step (scripts, showMessage). */
    public void setAnimation(int n) {
        anim = n;
        step = 0;
        animDone = false;
    }

    // Like setAnimation, but keeps a running animation going.
    private void play(int n) {
        if (anim != n) {
            setAnimation(n);
        }
    }

    /** True once the last step of the current animation has shown. */
    public boolean isAnimDone() {
        return animDone;
    }

    private int animLength() {
        if (anim < 0 || sprite < 0 || GameCanvas.sprites == null) {
            return 0;
        }
        SpriteSheet sheet = GameCanvas.getSprite(sprite);
        if (sheet == null) {
            return 0;
        }
        return sheet.getAnimLength(anim);
    }

    /** An enemy the camera may frame and a shot may hit: enabled, alive and on screen. */
    public boolean isVisibleTarget() {
        return kind == KIND_CHARACTER && (type == TYPE_ENEMY || type == TYPE_WALKER) && enabled && visible
                && health > 0 && GameCanvas.containsPoint(GameCanvas.viewBounds, pos[0], pos[1]);
    }

    /** l, t, r, b in 8.8: the body of a character, otherwise the object's zone or box. */
    public int[] getBounds() {
        if (kind == KIND_CHARACTER || kind == KIND_SCRIPT) {
            bounds[0] = pos[0] - (6 << 8);
            bounds[1] = pos[1] - (16 << 8);
            bounds[2] = pos[0] + (6 << 8);
            bounds[3] = pos[1];
        }
        return bounds;
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // ================= drawing =================

    /** Draws this actor with the view's top-left at map pixel (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (anim < 0 || sprite < 0 || GameCanvas.sprites == null || GameCanvas.getSprite(sprite) == null) {
            return;
        }
        int length = animLength();
        if (length <= 0) {
            return;
        }
        GameCanvas.drawSprite(g, sprite, anim, step % length, (pos[0] >> 8) - originX - x, (pos[1] >> 8) - y, palette, drawFlags);
    }

    /**
     * Draws the level's objects (flat things first, then characters and script actors by depth),
     * the message marker and the enabled markers. GameCanvas passes x = cameraX, y = cameraY - 20.
     */
    public static void drawWorld(Graphics g, int x, int y) {
        int count = 0;
        if (drawList == null) {
            drawList = new Actor[400 + 150];
        }
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                Actor a = objects[i];
                // Scenery is already in the tile cache.
                if (a == null || !a.enabled || !a.visible || a.kind == KIND_SCENERY) {
                    continue;
                }
                if (a.kind == KIND_CHARACTER && count < drawList.length) {
                    drawList[count++] = a;
                } else {
                    a.draw(g, x, y);
                }
            }
        }
        Actor[] scripted = GameCanvas.scriptObjects;
        if (scripted != null) {
            for (int i = 0; i < scripted.length && count < drawList.length; i++) {
                if (scripted[i] != null) {
                    drawList[count++] = scripted[i];
                }
            }
        }
        // Insertion sort by foot y: whoever stands lower is drawn in front.
        for (int i = 1; i < count; i++) {
            Actor a = drawList[i];
            int j = i - 1;
            while (j >= 0 && drawList[j].pos[1] > a.pos[1]) {
                drawList[j + 1] = drawList[j];
                j--;
            }
            drawList[j + 1] = a;
        }
        for (int i = 0; i < count; i++) {
            drawList[i].draw(g, x, y);
            drawList[i] = null;
        }
        if (marker != null && GameCanvas.messageTarget >= 0) {
            marker.draw(g, x, y);
        }
        for (int i = 0; i < GameCanvas.markers.length; i++) {
            if (GameCanvas.markers[i] != null && GameCanvas.markers[i].enabled) {
                GameCanvas.markers[i].draw(g, x, y);
            }
        }
    }

    /**
     * The screen effects, drawn through GameCanvas.g over the play area: the hit flash (a red
     * frame while flashTimer runs) and the aim sight (on the enemy a shot would hit, else 20 px
     * ahead of the hero).
     */
    public void render() {
        Graphics g = GameCanvas.g;
        if (g == null) {
            return;
        }
        if (subtype == SUBTYPE_FLASH) {
            if (flashTimer > 0) {
                g.setColor(0xff0000);
                g.drawRect(0, 20, 127, 115);
                g.drawRect(1, 21, 125, 113);
            }
            return;
        }
        if (subtype != SUBTYPE_SIGHT || hero == null || hero.health <= 0 || screenMode == 3) {
            return;
        }
        int sx;
        int sy;
        if (aimTarget != null && aimTarget.health > 0) {
            sx = aimTarget.pos[0] >> 8;
            sy = (aimTarget.pos[1] >> 8) - 8;
            g.setColor(0xff4040);
        } else {
            int[] ahead = GameCanvas.directionVectors[hero.direction];
            sx = (hero.pos[0] + ahead[0] * 20) >> 8;
            sy = ((hero.pos[1] + ahead[1] * 20) >> 8) - 8;
            g.setColor(0xffff00);
        }
        sx -= GameCanvas.cameraX;
        sy -= GameCanvas.cameraY - 20;
        g.drawLine(sx - 4, sy, sx - 2, sy);
        g.drawLine(sx + 2, sy, sx + 4, sy);
        g.drawLine(sx, sy - 4, sx, sy - 2);
        g.drawLine(sx, sy + 2, sx, sy + 4);
    }

    /** Drawn on the hero after the world: the last shot's tracer and the spark where it hit. */
    public void drawOverlay() {
        Graphics g = GameCanvas.g;
        if (g == null || hitTimer <= 0 || hitSource == null || hitTarget == null) {
            return;
        }
        int x = GameCanvas.cameraX;
        int y = GameCanvas.cameraY - 20;
        int tx = (hitTarget.pos[0] >> 8) - x;
        int ty = (hitTarget.pos[1] >> 8) - 8 - y;
        g.setClip(0, 20, 128, 116);
        if (hitTimer >= 4) {
            g.setColor(0xffff80);
            g.drawLine((hitSource.pos[0] >> 8) - x, (hitSource.pos[1] >> 8) - 8 - y, tx, ty);
        }
        SpriteSheet sparks = GameCanvas.sprites == null ? null : GameCanvas.getSprite(5);
        if (sparks != null) {
            int length = sparks.getAnimLength(0);
            if (length > 0) {
                GameCanvas.drawSprite(g, 5, 0, hitTimer % length, tx, ty, 0, 0);
            }
        }
    }
}
