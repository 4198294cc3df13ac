/*
 * One class stands for every object in a level, and tick sends each one to its behaviour by type
 * and by the persistent flag. The scroll actor (type 0) moves along the path points, places the
 * camera from its own position and runs the level clock. The player reads the keys, while its gun
 * and options add shots to the actor pool through GameCanvas.spawnEffect and then set up the new
 * actor through lastEffect. Player shots test the visible actors in drawList, and enemies follow
 * fly.bin segments and fire attack.bin volleys. When enemies die they leave explosions, pickups,
 * score and combos. Static fields hold the state that all actors of the level share: power,
 * weapon, message pages, combo and level-end timers, and the loop jump of the view.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level: the scroll actor, the player, its gun and options, enemies, bosses,
 * triggers, shots and effects. Positions are 8.8 fixed point, world (x, y) and screen (screenX,
 * screenY) kept in step by refresh.
 *
 * A scene.bin actor record (bytes after the length byte): +1 type, +2 subtype, +3 record flags
 * (RECORD_*), +4 and +6 signed 16-bit x and y in pixels (world position, or the spawn position
 * on screen for deferred actors), +8 next (file index, 255 none), +9 layer (255 none), +10 health
 * in tens (0 takes TYPE_HIT_POINTS), +11 the parameter count, then the parameters.
 */
public final class Actor {
    /**
     * load tests these bits in record byte +3. A persistent type 5, 7 or 9 takes the player, gun
     * or option branch in tick. A deferred enemy moves in screen space, so the scrolling leaves
     * its place in the view unchanged.
     */
    static final int RECORD_PERSISTENT = 1;
    static final int RECORD_DEFERRED = 2;
    static final int RECORD_CHAINED = 4;
    // the actor whose death completes the level
    static final int RECORD_BOSS = 8;
    // spawnEffect flags: a type 7 shot fired by an enemy carries SHOT_ENEMY, one of the player's
    // its weapon; bits 16..23 make a type 22 effect
    static final int SHOT_ENEMY = 0x100;
    /**
     * These bits come back on the spawned actor's flags: tickEffect and draw test them, and
     * collect takes the pickup kind from the low byte of flags.
     */
    static final int EFFECT_EXPLOSION = 0x10000;
    static final int EFFECT_BIG_EXPLOSION = 0x20000;
    // the low bits hold the pickup kind: 0 power, 1..3 weapon 0..2, 4 medal
    static final int EFFECT_PICKUP = 0x40000;
    static final int EFFECT_MESSAGE = 0x80000;
    // a revived player's short invulnerability (GameCanvas adds it on continue)
    static final int FLAG_REVIVED = 0x100000;
    static final int PICKUP_MEDAL = 4;
    // key masks: up ('2' or up), down ('8' or down), left ('4' or left), right ('6' or right)
    static final int KEYS_UP = 1025;
    static final int KEYS_DOWN = 65538;
    static final int KEYS_LEFT = 4100;
    static final int KEYS_RIGHT = 16392;

    /**
     * powerUp raises it in steps of 66 and caps it at 202, so three steps give 198. tickGun counts
     * pips as power / 66, which is 0 to 3, and options turn on from 132. hurtPlayer and
     * resetLevelState set it back to 0.
     */
    public static int power;
    /**
     * collect sets it to 0, 1 or 2. It picks tickGun's pattern and is both the spawn flag and the
     * animation of a player shot. resetLevelState leaves it unchanged.
     */
    public static int weapon;
    /**
     * While this is set, hurtPlayer returns before anything happens.
     */
    public static boolean invincible;
    // [0]: the player's gun fired this frame, [1]: an option did
    public static boolean[] fireFlags = new boolean[2];
    // [0]: a boss blast is showing
    public static boolean[] bombFlags = new boolean[2];
    public static boolean messageDone;
    /**
     * The screen position (8.8) of the last player shot that struck, written together with
     * GameCanvas.sparkTimer = 4.
     */
    public static int hitX;
    public static int hitY;
    /**
     * The code reads this right after each GameCanvas.spawnEffect call as the actor just spawned,
     * then sets its position, velocity, box and animation through it.
     */
    public static Actor lastEffect;
    /**
     * Set by every call to damage, even on a blocking actor. Options aim at it while it is not
     * removed and sits above them on screen.
     */
    public static Actor currentTarget;
    public static int comboCount;
    public static boolean altTerrain;
    /**
     * Path speed in 8.8 pixels a frame: the path point's +2 value shifted left by 8, so 1 gives
     * 256.
     */
    public static int scrollSpeed;
    /**
     * advance sets these when a path point loops. jumpRow and jumpTargetRow are tile rows, and
     * jumpFrom and jumpTo are the pixel rows one tile above them. Only resetLevelState clears
     * jumpPending here.
     */
    public static boolean jumpPending;
    public static int jumpFrom;
    public static int jumpTo;
    public static int jumpTargetY;
    public static int jumpRow;
    public static int jumpTargetRow;
    /**
     * Frames left to chain the next kill into a combo. die sets it to 10 and tickLevel counts it
     * down.
     */
    static int comboTimer;
    /**
     * Frames from a boss's death to completeLevel. die sets it to 20 and tickLevel counts it down.
     */
    static int levelEndTimer;
    /**
     * Only one message runs at a time. Each script byte picks a string from index 135 on,
     * messagePage is the byte being shown, messageTimer counts frames on that page, and messageBox
     * is the effect that draws it.
     */
    static byte[] messageScript;
    static int messagePage;
    static int messageTimer;
    static Actor messageBox;

    public int type;
    public int subType;
    /**
     * The record's parameter bytes. The GameCanvas TYPE_*_PARAM tables give, per type, which index
     * holds the sprite, path, speed, attack or drop (-1 for none).
     */
    public byte[] params;
    /**
     * For enemies: [0] and [1] are the velocity in 8.8 per frame, [2] and [3] the moveTo target,
     * [4] the path, [5] the segment, [6] the segment's frames left, and [7] the frames until the
     * next volley. For shots, [0] and [1] are the velocity and [2] the damage.
     */
    public int[] vars;
    /**
     * World position in 8.8 fixed point: 256 is one pixel.
     */
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    /**
     * load copies the record's start position here.
     */
    public int offsetX;
    public int offsetY;
    /**
     * The area GameCanvas culls by. overlaps uses frame sizes instead.
     */
    public int[] box = GameCanvas.SMALL_BOX;
    public boolean removed;
    public boolean seen;
    public boolean persistent;
    public boolean deferred;
    public boolean chained;
    /**
     * File index of the next record, -1 for none.
     */
    public int next = -1;
    /**
     * When this is set and is not the player, tickEnemy keeps the actor at the offset from its
     * parent that start recorded.
     */
    public Actor parent;
    public int index;
    public int layer;
    /**
     * Hit points. fullHealth keeps the loaded value for the boss bar and for the size of the
     * explosion.
     */
    public int health;
    public int flags;
    public boolean enabled;
    public boolean entering;
    /**
     * Set by damage, cleared at the start of the next tickEnemy, and passed to the sheet as 1
     * while it is set.
     */
    public boolean flashing;
    /**
     * A blocking actor still becomes currentTarget but loses no health.
     */
    public boolean blocking;
    public int targetIndex = -1;
    public int timer;
    public int phase;
    public int animFrame;
    boolean boss;
    /**
     * -1 means currentAnimation takes the sprite parameter, or the action for the player.
     */
    int animation = -1;
    int action;
    int mode;
    /**
     * Frames in which hurtPlayer ignores the player. tickPlayer counts it down and draw blinks the
     * sprite during it.
     */
    int invulnerable;
    /**
     * Offset from the parent in 8.8, taken once in start.
     */
    int relativeX;
    int relativeY;
    int fullHealth;

    /**
     * Reads record fileIndex of the level's scene data.
     */
    public void load(int fileIndex) {
        // Offsets point at a record's length byte, so every field is read relative to it.
        byte[] data = GameCanvas.sceneData;
        int at = GameCanvas.recordOffsets[fileIndex];
        type = data[at + 1];
        subType = data[at + 2];
        int recordFlags = data[at + 3];
        persistent = (recordFlags & RECORD_PERSISTENT) != 0;
        deferred = (recordFlags & RECORD_DEFERRED) != 0;
        chained = (recordFlags & RECORD_CHAINED) != 0;
        boss = (recordFlags & RECORD_BOSS) != 0;
        // The cast to short before the shift keeps the sign: 0xFFF0 becomes -16, which is -4096 in
        // 8.8.
        x = (short) GameCanvas.readU16(data, at + 4) << 8;
        y = (short) GameCanvas.readU16(data, at + 6) << 8;
        offsetX = x;
        offsetY = y;
        // Java bytes are signed, so 255 reads as -1 and means none. Any other value is taken
        // unsigned, so 200 stays 200.
        next = data[at + 8] == -1 ? -1 : data[at + 8] & 0xff;
        layer = data[at + 9];
        // A health byte of 3 gives 30 points. A byte of 0 takes the type's default from
        // TYPE_HIT_POINTS.
        health = data[at + 10] != 0 ? (data[at + 10] & 0xff) * 10 : GameCanvas.TYPE_HIT_POINTS[type];
        fullHealth = health;
        params = new byte[data[at + 11]];
        // The parameters are copied, so changes to an actor's params leave sceneData as it was.
        System.arraycopy(data, at + 12, params, 0, params.length);
        vars = new int[8];
        box = type == 14 || type == 25 || type == 26 || type == 27 || type == 18 ? GameCanvas.LARGE_BOX
                : type == 5 ? GameCanvas.SHOT_BOX : GameCanvas.SMALL_BOX;
        // The player's own hit box is 4 pixels each side of its centre. Every other type 5 uses
        // SHOT_BOX.
        if (type == 5 && persistent) {
            box = new int[] {-4, -4, 4, 4};
        }
        enabled = true;
    }

    /**
     * Copies the record fields into a new actor with zeroed vars of the same length. next, parent,
     * index, flags, boss, timers and removed keep their defaults, and box is the same array, not a
     * copy.
     */
    public Actor copy() {
        Actor copy = new Actor();
        copy.type = type;
        copy.subType = subType;
        copy.params = new byte[params.length];
        System.arraycopy(params, 0, copy.params, 0, params.length);
        copy.vars = new int[vars.length];
        copy.x = x;
        copy.y = y;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.box = box;
        copy.persistent = persistent;
        copy.deferred = deferred;
        copy.chained = chained;
        copy.layer = layer;
        copy.health = health;
        copy.fullHealth = fullHealth;
        copy.enabled = enabled;
        return copy;
    }

    /**
     * fromScreen false: the screen position follows the world position and the camera; true: the
     * world position follows the screen position.
     */
    public void refresh(boolean fromScreen) {
        // Every move in one space must be followed by this call. overlaps and draw use the screen
        // position and isWall uses the world one. Example: cameraX 100<<8 and x 164<<8 give
        // screenX 64<<8.
        if (fromScreen) {
            x = GameCanvas.cameraX + screenX;
            y = GameCanvas.cameraY + screenY;
        } else {
            screenX = x - GameCanvas.cameraX;
            screenY = y - GameCanvas.cameraY;
        }
    }

    public void tick() {
        if (removed) {
            return;
        }
        switch (type) {
            case 0:
                // The skip request is taken once. It is cleared before completeLevel so it cannot
                // fire again.
                if (GameCanvas.skipLevel) {
                    GameCanvas.skipLevel = false;
                    completeLevel();
                }
                // The camera moves first, then the level clock counts down combos and the level
                // end.
                advance();
                tickLevel();
                return;
            case 3:
                // keeps the two options (params[1], params[2]) on while power allows
                for (int i = 1; i <= 2; i++) {
                    // -1 means no option. Other bytes are taken unsigned as actor indexes.
                    if (params[i] != -1) {
                        GameCanvas.actors[params[i] & 0xff].enabled = power >= 132;
                    }
                }
                return;
            // A type 5 that is not persistent is an ordinary enemy and falls through to tickEnemy.
            case 5:
                if (persistent) {
                    tickPlayer();
                    return;
                }
                break;
            case 7:
                if (persistent) {
                    tickGun();
                } else {
                    tickShot();
                }
                return;
            case 9:
                if (persistent) {
                    tickOption();
                    return;
                }
                break;
            case 22:
                tickEffect();
                return;
            // Type 4 actors do nothing when ticked, and canBeHit also skips them.
            case 4:
                return;
            default:
                break;
        }
        tickEnemy();
    }

    /**
     * The scroll actor's step along the path: toward the current target at scrollSpeed, then on to
     * the next path point; the camera follows.
     */
    public void advance() {
        int dx = vars[2] - x;
        int dy = vars[3] - y;
        // Each path point is 6 ints: +0 y in pixels, +1 x in pixels, +2 speed, +3 loops left, +4
        // rows to jump back.
        int point = (GameCanvas.pathIndex + 1) * 6;
        if (jumpPending) {
            // on until the view takes the jump, at the next tile row
            x += vars[0];
            y += vars[1];
        } else if (abs(dx) <= abs(vars[0]) && abs(dy) <= abs(vars[1])) {
            x = vars[2];
            y = vars[3];
            if (point < GameCanvas.pathCount * 6 && GameCanvas.pathPoints[point + 3] > 0) {
                // a loop: the view jumps pathPoints[point + 4] rows back down, where the map
                // repeats, and flies up to this point again
                GameCanvas.pathPoints[point + 3]--;
                int rows = GameCanvas.pathPoints[point + 4];
                // y minus 68<<8 is cameraY, and the shift by 11 divides by 256 * 8, which gives
                // the top tile row. Example: camera at pixel 800, rows 20: top 100, jumpRow 120,
                // jumpFrom 952, jumpTo 792, jumpTargetY (1028)<<8.
                int top = (y - 17408) >> 11;
                jumpTargetY = ((top + rows) * 8 + 68) << 8;
                jumpFrom = (top - 1 + rows) * 8;
                jumpTo = (top - 1) * 8;
                jumpRow = top + rows;
                jumpTargetRow = top;
                jumpPending = true;
                // The last velocity is kept, so the view goes on moving while the jump is pending.
                x += vars[0];
                y += vars[1];
            } else if (GameCanvas.pathIndex + 1 < GameCanvas.pathCount) {
                GameCanvas.pathIndex++;
                // The next point becomes the current one and its speed byte sets scrollSpeed.
                scrollSpeed = GameCanvas.pathPoints[GameCanvas.pathIndex * 6 + 2] << 8;
                if (GameCanvas.pathIndex + 1 < GameCanvas.pathCount) {
                    int target = (GameCanvas.pathIndex + 1) * 6;
                    moveTo(GameCanvas.pathPoints[target + 1] << 8, GameCanvas.pathPoints[target] << 8, scrollSpeed, true);
                } else {
                    // At the last point the velocity is zeroed and the scroll stops there.
                    vars[0] = 0;
                    vars[1] = 0;
                }
            }
        } else {
            x += vars[0];
            y += vars[1];
        }
        // The camera keeps the scroll actor at pixel (65, 68) of the view, since 16640 is 65<<8
        // and 17408 is 68<<8.
        GameCanvas.cameraX = x - 16640;
        GameCanvas.cameraY = y - 17408;
    }

    public void draw(Graphics graphics, boolean animate) {
        if (removed) {
            return;
        }
        if (animate) {
            // The frame counter moves only when the caller asks for it, so a redraw without
            // animate shows the same frame.
            animFrame++;
        }
        if (type == 22 && (flags & EFFECT_MESSAGE) != 0) {
            drawMessage(graphics);
            return;
        }
        if (type == 5 && persistent) {
            // The player is hidden while it explodes or waits, and during invulnerability it is
            // hidden on even frames, which makes it blink.
            if (mode != 0 || invulnerable > 0 && animFrame % 2 == 0) {
                return;
            }
            // The options are drawn before the player, with sheet 9, animation 0. Each draw also
            // moves the option's animFrame on.
            for (int i = 0; i < 2; i++) {
                Actor option = GameCanvas.actors[i == 0 ? GameCanvas.optionIndex1 : GameCanvas.optionIndex2];
                if (option != null && option.enabled && GameCanvas.sprites[9] != null) {
                    GameCanvas.sprites[9].drawAnimFrame(graphics, 0, option.animFrame++, option.screenX >> 8, option.screenY >> 8, 0, 0, 0);
                }
            }
        }
        SpriteSheet sheet = GameCanvas.sprites[type];
        if (sheet != null) {
            sheet.drawAnimFrame(graphics, currentAnimation(), animFrame, screenX >> 8, screenY >> 8, 0, flashing ? 1 : 0, 0);
        }
        // The bar appears only once the boss has been seen, is enabled and is still alive.
        if (boss && enabled && seen && health > 0) {
            drawBossEnergy(graphics);
        }
    }

    /**
     * Heads for targetX, targetY (8.8) at speed (8.8 a frame); restart also resets the path
     * segment.
     */
    public void moveTo(int targetX, int targetY, int speed, boolean restart) {
        vars[2] = targetX;
        vars[3] = targetY;
        int dx = targetX - x;
        int dy = targetY - y;
        // Both deltas are shifted right by 4 before squaring, which keeps the sum inside an int,
        // and the root is shifted back. Example: dx 48 px and dy 64 px give 768 and 1024, root
        // 1280, length 20480, which is 80 px.
        int length = sqrt(((dx >> 4) * (dx >> 4)) + ((dy >> 4) * (dy >> 4))) << 4;
        // With speed 512 the example gives vx = 12288*512/20480 = 307 and vy = 409. The long
        // product keeps these from overflowing, and a zero length gives no movement.
        vars[0] = length == 0 ? 0 : (int) ((long) dx * speed / length);
        vars[1] = length == 0 ? 0 : (int) ((long) dy * speed / length);
        if (restart) {
            timer = 0;
        }
    }

    /**
     * -1 goes back to the animation the type's sprite parameter names.
     */
    public void setAnimation(int animation) {
        this.animation = animation;
        // The new animation always starts from its first frame.
        animFrame = 0;
        if (type == 26 && animation > 0) {
            // the core opens: from now on it takes damage
            blocking = false;
        }
    }

    /**
     * The player's action: 0 level flight, 1 banking left, 2 banking right.
     */
    public void setAction(int action) {
        this.action = action;
        // Changing the action clears both fire flags, so no shot is reported until the next fire.
        fireFlags[0] = false;
        fireFlags[1] = false;
    }

    /**
     * The player's mode: 0 flying, 1 exploding, 2 waiting to come back.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // tickPlayer's explosion and waiting count from this zero.
        timer = 0;
    }

    public void addFlags(int added) {
        flags |= added;
        // Only a flag set that contains FLAG_REVIVED uses up a continue. It then gives 30 frames
        // of invulnerability and control back.
        if ((added & FLAG_REVIVED) != 0) {
            // a continue was taken
            GameCanvas.continues--;
            invulnerable = 30;
            enabled = true;
        }
    }

    /**
     * A message trigger: shows the pages of script params[3] while the scroll goes on.
     */
    public void startMessage() {
        messageScript = GameCanvas.scripts[params[3]];
        messagePage = 0;
        messageTimer = 0;
        // An empty or missing script ends the message at once, and nothing is shown.
        messageDone = messageScript == null || messageScript.length == 0;
        messageBox = null;
        // The box is made only if the pool has a free slot, using the same test as fire. Without a
        // slot the pages still run, but nothing draws them.
        if (GameCanvas.freeSlot > GameCanvas.actorCount) {
            GameCanvas.spawnEffect(index, EFFECT_MESSAGE);
            messageBox = lastEffect;
            messageBox.persistent = true;
        }
    }

    /**
     * One power step (a pip of 66); 202 is full.
     */
    public static void powerUp(int amount) {
        // Example: from 0, one step gives 66, two give 132 (which turns on the options), three
        // give 198, and a fourth is capped at 202.
        power += amount * 66;
        if (power > 202) {
            power = 202;
        }
    }

    /**
     * Pages last 30 frames; '5' or fire turns one at once.
     */
    public static void updateMessage() {
        if (messageDone) {
            return;
        }
        // A page turns after 31 frames, or on a press once it has shown for at least 3 frames, so
        // one press cannot skip pages. Passing the last byte sets messageDone.
        if (++messageTimer > 30 || messageTimer > 2 && GameCanvas.isPressed(8208)) {
            messageTimer = 0;
            if (++messagePage >= messageScript.length) {
                messageDone = true;
            }
        }
    }

    public static void endMessage() {
        // Removing the box lets the pool reuse its slot. The script is dropped and messageDone
        // cleared for the next message.
        if (messageBox != null) {
            messageBox.removed = true;
        }
        messageBox = null;
        messageScript = null;
        messageDone = false;
    }

    /**
     * Clears the per-level state. weapon, lives and score are left as they are.
     */
    public static void resetLevelState() {
        power = 0;
        currentTarget = null;
        comboCount = 0;
        comboTimer = 0;
        levelEndTimer = 0;
        jumpPending = false;
        messageDone = false;
        messageBox = null;
        fireFlags[0] = false;
        fireFlags[1] = false;
        bombFlags[0] = false;
        GameCanvas.blastX = -49;
        GameCanvas.sparkTimer = 0;
        GameCanvas.beamTimer = 0;
        GameCanvas.energyLabelState = 0;
    }

    // ---- the player, its gun and its options ----

    private void tickPlayer() {
        if (invulnerable > 0) {
            invulnerable--;
        }
        if (mode == 1) {
            // exploding, then either back from below or the game is over
            if (++timer > 15) {
                // Once the 15 frames of the explosion are over, a player with no health left ends
                // the game (state 6). Otherwise the player comes back with 40 frames of
                // invulnerability.
                if (health <= 0) {
                    GameCanvas.updateScore(false);
                    GameCanvas.menuTimer = 0;
                    GameCanvas.state = 6;
                    GameCanvas.playSound(1);
                    return;
                }
                mode = 0;
                entering = true;
                enabled = false;
                timer = 0;
                removed = false;
                invulnerable = 40;
            }
            return;
        }
        if (entering) {
            // flies in from below the view, then takes the keys
            if (timer++ == 0) {
                // The first entering frame puts the player below the view at (64, 160). At 3 px a
                // frame it reaches 110 after 17 frames.
                screenX = 64 << 8;
                screenY = 160 << 8;
            }
            screenY -= 3 << 8;
            if (screenY <= 110 << 8) {
                entering = false;
                enabled = true;
            }
            refresh(true);
            return;
        }
        if (!enabled) {
            refresh(true);
            return;
        }
        int dx = 0;
        int dy = 0;
        // Left wins over right and up wins over down when both are held. Each move is 3 pixels.
        if (GameCanvas.isHeld(KEYS_LEFT)) {
            dx = -3;
        } else if (GameCanvas.isHeld(KEYS_RIGHT)) {
            dx = 3;
        }
        if (GameCanvas.isHeld(KEYS_UP)) {
            dy = -3;
        } else if (GameCanvas.isHeld(KEYS_DOWN)) {
            dy = 3;
        }
        // The action for banking follows the horizontal key, even when a wall stops the move.
        action = dx < 0 ? 1 : dx > 0 ? 2 : 0;
        // The player is kept between 8 and 120 pixels across and between 16 and 128 down the view.
        int newX = clamp(screenX + (dx << 8), 8 << 8, 120 << 8);
        int newY = clamp(screenY + (dy << 8), 16 << 8, 128 << 8);
        // Each axis is tested on its own, so a wall blocking one direction still lets the player
        // slide along it.
        if (!blockedByWall(newX, screenY)) {
            screenX = newX;
        }
        if (!blockedByWall(screenX, newY)) {
            screenY = newY;
        }
        refresh(true);
    }

    private boolean blockedByWall(int newScreenX, int newScreenY) {
        int worldX = GameCanvas.cameraX + newScreenX;
        int worldY = GameCanvas.cameraY + newScreenY;
        // Only the left and right edges of the box are tested, at the centre row, in world
        // coordinates.
        return GameCanvas.isWall(worldX + (box[0] << 8), worldY) || GameCanvas.isWall(worldX + (box[2] << 8), worldY);
    }

    private void tickGun() {
        Actor player = GameCanvas.player;
        fireFlags[0] = false;
        // Nothing fires while the player explodes, waits or enters, or outside game state 5.
        if (player.mode != 0 || !player.enabled || GameCanvas.state != 5) {
            return;
        }
        // A volley goes every third frame.
        if (++timer < 3) {
            return;
        }
        timer = 0;
        fireFlags[0] = true;
        // pips run from 0 to 3. Damage is 5 at power 0 and 11 at 202, since 202 / 33 is 6.
        int pips = power / 66;
        int damage = 5 + power / 33;
        int px = player.screenX;
        int py = player.screenY - (6 << 8);
        if (weapon == 1) {
            // Weapon 1 fans shots 1 pixel a frame apart across: 3 shots below two pips, 5 from two
            // pips on.
            int fan = pips >= 2 ? 2 : 1;
            for (int i = -fan; i <= fan; i++) {
                fire(px, py, i * 256, -10 << 8, damage, 0);
            }
        } else if (weapon == 2) {
            // Weapon 2 fires faster shots (14 px a frame) with double damage: one shot, or three
            // side by side from two pips on.
            fire(px, py, 0, -14 << 8, damage * 2, 0);
            if (pips >= 2) {
                fire(px - (6 << 8), py, 0, -14 << 8, damage * 2, 0);
                fire(px + (6 << 8), py, 0, -14 << 8, damage * 2, 0);
            }
        } else {
            // Weapon 0: one shot without pips, two 3 px apart with pips, and a third in front from
            // three pips on.
            if (pips == 0) {
                fire(px, py, 0, -10 << 8, damage, 0);
            } else {
                fire(px - (3 << 8), py, 0, -10 << 8, damage, 0);
                fire(px + (3 << 8), py, 0, -10 << 8, damage, 0);
                if (pips >= 3) {
                    fire(px, py - (4 << 8), 0, -10 << 8, damage, 0);
                }
            }
        }
    }

    private void tickOption() {
        Actor player = GameCanvas.player;
        // The first option sits 16 px left of the player and the other 16 px right, both 6 px
        // lower.
        int side = index == GameCanvas.optionIndex1 ? -1 : 1;
        screenX = player.screenX + side * (16 << 8);
        screenY = player.screenY + (6 << 8);
        refresh(true);
        fireFlags[1] = false;
        // The option moves even when it cannot fire. It fires every fourth frame, and not while a
        // message actor is set.
        if (!enabled || player.mode != 0 || !player.enabled || GameCanvas.messageActor != null || ++timer < 4) {
            return;
        }
        timer = 0;
        fireFlags[1] = true;
        int vx = 0;
        int vy = -10 << 8;
        // options with an aim parameter home on the last enemy hit
        if (params[GameCanvas.TYPE_AIM_PARAM[9]] != 0 && currentTarget != null && !currentTarget.removed
                && currentTarget.screenY < screenY) {
            int dx = currentTarget.screenX - screenX;
            int dy = currentTarget.screenY - screenY;
            // The length is in whole pixels while dx and dy are in 8.8, so the next lines give a
            // velocity of 10 px a frame in 8.8. This matches the straight shot of -10<<8.
            int length = sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
            if (length > 0) {
                vx = dx * 10 / length;
                vy = dy * 10 / length;
            }
        }
        fire(screenX, screenY, vx, vy, 4, 0);
    }

    /**
     * Fires a shot from a free pool slot. enemyAnimation 0 is a player shot by the weapon, else
     * sheet 7's animation enemyAnimation for an enemy shot.
     */
    private static void fire(int fromX, int fromY, int vx, int vy, int damage, int enemyAnimation) {
        // The pool is full when freeSlot is not above actorCount. The shot is then dropped without
        // any notice.
        if (GameCanvas.freeSlot <= GameCanvas.actorCount) {
            return;
        }
        // A player shot carries the weapon as its flags, and an enemy shot carries SHOT_ENEMY with
        // its animation.
        GameCanvas.spawnEffect(GameCanvas.playerIndex, enemyAnimation == 0 ? weapon : SHOT_ENEMY | enemyAnimation);
        Actor shot = lastEffect;
        shot.screenX = fromX;
        shot.screenY = fromY;
        shot.vars[0] = vx;
        shot.vars[1] = vy;
        shot.vars[2] = damage;
        shot.animation = enemyAnimation == 0 ? weapon : enemyAnimation;
        shot.animFrame = 0;
        // Enemy shots get a 2-pixel box. overlaps, though, measures by frame size.
        shot.box = enemyAnimation == 0 ? GameCanvas.SMALL_BOX : new int[] {-2, -2, 2, 2};
        shot.refresh(true);
    }

    // ---- shots and effects ----

    private void tickShot() {
        screenX += vars[0];
        screenY += vars[1];
        refresh(true);
        // A shot is removed once it is more than 8 px outside the view or inside a wall.
        if (screenY < -8 << 8 || screenY > 145 << 8 || screenX < -8 << 8 || screenX > 136 << 8
                || GameCanvas.isWall(x, y)) {
            removed = true;
            return;
        }
        // Enemy shots test only the player, and hurtPlayer decides whether the hit counts.
        if ((flags & SHOT_ENEMY) != 0) {
            if (overlaps(GameCanvas.player)) {
                removed = true;
                hurtPlayer();
            }
            return;
        }
        // Player shots test only the visible actors in drawList order. The first one that can be
        // hit takes the damage and the shot is spent.
        for (int i = GameCanvas.updateStart; i < GameCanvas.visibleCount; i++) {
            Actor target = GameCanvas.actors[GameCanvas.drawList[i]];
            if (target.canBeHit() && overlaps(target)) {
                removed = true;
                hitX = screenX;
                hitY = screenY;
                GameCanvas.sparkTimer = 4;
                target.damage(vars[2]);
                return;
            }
        }
    }

    private void tickEffect() {
        if ((flags & EFFECT_MESSAGE) != 0) {
            return;
        }
        if ((flags & EFFECT_PICKUP) != 0) {
            // Pickups fall 1 px a frame in screen space, so they drift down the view, and they are
            // removed below pixel 145.
            screenY += 1 << 8;
            refresh(true);
            if (screenY > 145 << 8) {
                removed = true;
            } else if (GameCanvas.player.mode == 0 && overlaps(GameCanvas.player)) {
                removed = true;
                collect(flags & 0xff);
            }
            return;
        }
        // explosions move with the ground and end with their animation
        refresh(false);
        if (++timer >= GameCanvas.sprites[22].animationLength(animation)) {
            removed = true;
        }
    }

    /**
     * kind 0 power, 1..3 weapon 0..2, 4 medal.
     */
    static void collect(int kind) {
        if (kind == PICKUP_MEDAL) {
            GameCanvas.medalCount++;
            return;
        }
        GameCanvas.pickupCount++;
        // Kind 0 adds a power step. Kinds 1 to 3 set the weapon to kind - 1, so kind 2 gives
        // weapon 1.
        if (kind == 0) {
            powerUp(1);
        } else {
            weapon = kind - 1;
        }
    }

    private void spawnExplosion(boolean big) {
        // No effect is made when the pool is full or the actor has no layer (layer below 0).
        if (GameCanvas.freeSlot <= GameCanvas.actorCount || layer < 0) {
            return;
        }
        GameCanvas.spawnEffect(index, big ? EFFECT_BIG_EXPLOSION : EFFECT_EXPLOSION);
        lastEffect.x = x;
        lastEffect.y = y;
        lastEffect.box = GameCanvas.SHOT_BOX;
        lastEffect.animation = big ? 1 : 0;
        lastEffect.animFrame = 0;
        lastEffect.refresh(false);
    }

    private void dropPickup(int kind) {
        if (GameCanvas.freeSlot <= GameCanvas.actorCount || layer < 0) {
            return;
        }
        GameCanvas.spawnEffect(index, EFFECT_PICKUP | kind);
        lastEffect.screenX = screenX;
        lastEffect.screenY = screenY;
        // The pickup's animation is 2 + kind, so a medal (4) shows animation 6.
        lastEffect.animation = 2 + kind;
        lastEffect.box = GameCanvas.SMALL_BOX;
        lastEffect.refresh(true);
    }

    // ---- enemies and bosses ----

    private boolean canBeHit() {
        // Pickups (type 20), type 4, dead, disabled and off-screen actors are never hit by shots.
        return !removed && enabled && health > 0 && type != 4 && type != 20 && GameCanvas.isOnScreen(this);
    }

    private void tickEnemy() {
        if (!seen) {
            return;
        }
        // a hit shows white until the next frame's tick
        flashing = false;
        // start runs on the first frame the actor has been seen, since timer goes from 0 to 1
        // here.
        if (timer++ == 0) {
            start();
        }
        // A carried part follows its parent's world position. When the parent is removed, the part
        // dies with it and scores too.
        if (parent != null && parent != GameCanvas.player) {
            if (parent.removed) {
                // parts go down with what carries them
                health = 0;
                die();
                return;
            }
            x = parent.x + relativeX;
            y = parent.y + relativeY;
            refresh(false);
        } else if (deferred) {
            moveOnPath();
            screenX += vars[0];
            screenY += vars[1];
            refresh(true);
        } else {
            moveOnPath();
            x += vars[0];
            y += vars[1];
            refresh(false);
        }
        // A type 20 actor is a pickup: touching it collects the kind named by its sprite
        // parameter. It neither attacks nor hurts.
        if (type == 20) {
            if (GameCanvas.player.mode == 0 && overlaps(GameCanvas.player)) {
                removed = true;
                collect(params[GameCanvas.TYPE_SPRITE_PARAM[20]]);
            }
            return;
        }
        if (boss) {
            tickBoss();
        }
        if (type == 18 || type == 14 && subType == 0) {
            // invulnerable while any part it carries is left
            blocking = false;
            // Type 18 checks parameters 2 to the end, and type 14 subtype 0 checks parameters 1
            // and 2. Each one that names a part not yet removed keeps the carrier blocking.
            for (int i = type == 18 ? 2 : 1; i < (type == 18 ? params.length : 3); i++) {
                if (params[i] != -1 && !GameCanvas.actors[params[i] & 0xff].removed) {
                    blocking = true;
                }
            }
        }
        attack();
        if (GameCanvas.player.mode == 0 && overlaps(GameCanvas.player)) {
            hurtPlayer();
            // Running into an ordinary enemy also kills it. Bosses and type 24 take no damage from
            // touching the player.
            if (!boss && health > 0 && type != 24) {
                damage(health);
            }
        }
    }

    /**
     * First frame on screen: the flight path and the first shot's delay.
     */
    private void start() {
        int move = GameCanvas.TYPE_MOVE_PARAM[type];
        // A path index outside the params leaves vars[4] at -1, and the enemy then has no path.
        vars[4] = move >= 0 && move < params.length ? params[move] : -1;
        vars[5] = 0;
        vars[6] = 0;
        setSegment(0);
        // The first shot waits 20 frames scaled by the difficulty: a delay of 150 gives 30 frames.
        vars[7] = 20 * GameCanvas.DIFFICULTY_DELAYS[GameCanvas.difficulty] / 100;
        int speedParam = GameCanvas.TYPE_SPEED_PARAM[type];
        if (vars[4] < 0 && speedParam >= 0 && speedParam < params.length) {
            // no path: drift down at the type's speed
            vars[1] = params[speedParam] << 6;
        }
        if (parent != null) {
            // The offset is taken at start, so a part keeps where it stood relative to its parent
            // when first seen.
            relativeX = x - parent.x;
            relativeY = y - parent.y;
        }
        if (type == 26) {
            // A type 26 core starts blocking unless an opening animation was already set.
            blocking = animation <= 0;
        }
    }

    /**
     * vars[4] path (fly.bin set, -1 none), vars[5] its segment, vars[6] the segment's frames left.
     * A segment's bytes: dx and dy in 1/16 pixel a frame and its length in frames, scaled by the
     * type's speed parameter (4 = as written). A set's extra byte is the segment to loop back to
     * after the last (255 keeps the last velocity).
     */
    private void moveOnPath() {
        int path = vars[4];
        if (path < 0 || path >= GameCanvas.frameSetCount) {
            return;
        }
        // The segment goes on until its frame count runs out. A count of 0 or 1 moves on at the
        // next tick.
        if (--vars[6] > 0) {
            return;
        }
        int first = GameCanvas.frameOffsets[path];
        // frameOffsets[path] gives the first segment entry of the set, and the next set's entry,
        // or the table end, bounds it.
        int end = path + 1 < GameCanvas.frameSetCount ? GameCanvas.frameOffsets[path + 1] : GameCanvas.frameOffsets.length;
        int segment = vars[5] + 1;
        if (first + segment >= end) {
            int loop = GameCanvas.frameExtraData[GameCanvas.frameExtraOffsets[path]] & 0xff;
            if (loop == 255) {
                // With 255 the last velocity is kept for good, since the count hardly ever reaches
                // zero again.
                vars[6] = Integer.MAX_VALUE;
                return;
            }
            segment = loop;
        }
        setSegment(segment);
    }

    private void setSegment(int segment) {
        int path = vars[4];
        if (path < 0 || path >= GameCanvas.frameSetCount) {
            return;
        }
        // Two steps of lookup: the set's first entry plus the segment gives the entry, and that
        // entry is the byte offset into frameData.
        int at = GameCanvas.frameOffsets[GameCanvas.frameOffsets[path] + segment];
        int speedParam = GameCanvas.TYPE_SPEED_PARAM[type];
        int speed = speedParam >= 0 && speedParam < params.length && params[speedParam] > 0 ? params[speedParam] : 4;
        vars[5] = segment;
        // Bytes are in 1/16 pixel and 16 of them make 8.8. Example: byte 3 with speed 8 gives
        // 3*16*8/4 = 96, which is 0.375 px a frame.
        vars[0] = GameCanvas.frameData[at] * 16 * speed / 4;
        vars[1] = GameCanvas.frameData[at + 1] * 16 * speed / 4;
        vars[6] = GameCanvas.frameData[at + 2] & 0xff;
    }

    /**
     * Fires the attack group in the type's aim parameter (attack.bin, 1-based, 0 none): one
     * volley a record, in turn. Record bytes: 0 shot animation, 1 shot count, 2 spread, 3 speed in
     * 1/16 pixel, 4 aimed at the player (else along 8, 9), 5 frames to the next volley, 6 and 7
     * muzzle offset, 8 and 9 direction. The difficulty scales the delays and how often a volley
     * goes.
     */
    private void attack() {
        // the bosses of types 14 and 26 keep their attack in parameters 4 and 2
        int aim = type == 14 ? 4 : type == 26 ? 2 : GameCanvas.TYPE_AIM_PARAM[type];
        // Enemies fire only while the player is flying and only when the vars[7] countdown reaches
        // zero. A parameter of 0 means no attack group.
        if (aim < 0 || aim >= params.length || params[aim] <= 0 || GameCanvas.player.mode != 0 || --vars[7] > 0) {
            return;
        }
        byte[][] group = GameCanvas.attacks[params[aim] - 1];
        if (group == null || group.length == 0) {
            return;
        }
        // The group's records are used one after another and start again after the last.
        byte[] volley = group[vars[6] % group.length];
        vars[6]++;
        // The delay is reset even when the volley below is skipped, so skipped volleys keep the
        // same rhythm.
        vars[7] = (volley[5] & 0xff) * GameCanvas.DIFFICULTY_INTERVALS[GameCanvas.difficulty] / 100;
        // The enemy stays silent unless it is on screen and at least 16 px above the player. Even
        // then only DIFFICULTY_RATES percent of volleys fire: with 70, seven in ten.
        if (screenY > GameCanvas.player.screenY - (16 << 8) || screenY < 0
                || GameCanvas.random.nextInt(100) >= GameCanvas.DIFFICULTY_RATES[GameCanvas.difficulty]) {
            return;
        }
        int fromX = screenX + (volley[6] << 8);
        int fromY = screenY + (volley[7] << 8);
        int dx = volley[8] << 8;
        int dy = volley[9] << 8;
        if (volley[4] != 0) {
            dx = GameCanvas.player.screenX - fromX;
            dy = GameCanvas.player.screenY - fromY;
        }
        int length = sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
        if (length == 0) {
            return;
        }
        int speed = volley[3] * 16;
        // dx / length is the unit direction in 8.8. Multiplying by speed (byte * 16) and shifting
        // by 8 gives the velocity. Example: a target 40 px straight down with speed byte 32 gives
        // vy = 256*512 >> 8 = 512, which is 2 px a frame.
        int vx = dx / length * speed >> 8;
        int vy = dy / length * speed >> 8;
        int count = volley[1];
        for (int i = 0; i < count; i++) {
            // Shots are spread around the middle one: a count of 3 uses -1, 0 and 1 times the
            // spread. With 4 the steps are -1, 0, 1 and 2.
            int spread = (i - (count - 1) / 2) * volley[2] * 16;
            // the spread goes across the direction of flight
            fire(fromX, fromY, vx - (vy * spread >> 8) / 8, vy + (vx * spread >> 8) / 8, 1, volley[0]);
        }
    }

    private void tickBoss() {
        // Phase 0 means the first boss frame: it starts the boss music and the energy label once.
        if (phase == 0) {
            phase = 1;
            GameCanvas.bossMusic = true;
            GameCanvas.energyLabelState = 1;
            GameCanvas.hudDirty = true;
        }
        if (type == 27) {
            // two beams from the wing cannons every 60 frames, 20 frames long
            if (GameCanvas.beamTimer <= 0 && timer % 60 == 30) {
                GameCanvas.beamOwner = this;
                GameCanvas.beamTimer = 20;
                GameCanvas.beamOffsetX1 = -20 << 8;
                GameCanvas.beamOffsetY1 = 10 << 8;
                GameCanvas.beamOffsetX2 = 20 << 8;
                GameCanvas.beamOffsetY2 = 10 << 8;
            }
            if (GameCanvas.beamTimer > 0 && GameCanvas.beamOwner == this) {
                GameCanvas.beamEndX1 = screenX + GameCanvas.beamOffsetX1;
                GameCanvas.beamEndY1 = 137 << 8;
                GameCanvas.beamEndX2 = screenX + GameCanvas.beamOffsetX2;
                GameCanvas.beamEndY2 = 137 << 8;
                Actor player = GameCanvas.player;
                // The beam hurts only a player below the boss and within 5 px across of either
                // beam's line.
                if (player.mode == 0 && player.screenY > screenY
                        && (abs(player.screenX - GameCanvas.beamEndX1) < 5 << 8 || abs(player.screenX - GameCanvas.beamEndX2) < 5 << 8)) {
                    hurtPlayer();
                }
            }
        }
    }

    private void damage(int amount) {
        // The enemy becomes the options' target even when blocking stops the damage.
        currentTarget = this;
        if (blocking) {
            return;
        }
        flashing = true;
        health -= amount;
        if (health <= 0) {
            die();
        }
    }

    private void die() {
        removed = true;
        health = 0;
        GameCanvas.score += GameCanvas.TYPE_SCORE[type];
        // Counting towards killedTargets, a type 10 kill counts 2, a type 27 kill 3, a type 14
        // subtype 0 kill 2, and every other listed type 1.
        int weight = type == 10 ? 2 : type == 27 ? 3 : type == 14 && subType == 0 ? 2 : 1;
        switch (type) {
            case 6:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 21:
            case 25:
            case 27:
                GameCanvas.killedTargets += weight;
                break;
            default:
                break;
        }
        // kills in quick succession add a growing bonus
        if (comboTimer > 0) {
            comboCount++;
            GameCanvas.bonusPoints += comboCount * 10;
        } else {
            comboCount = 0;
        }
        comboTimer = 10;
        // Bosses and enemies that started with 60 or more health leave the big explosion.
        spawnExplosion(boss || fullHealth >= 60);
        int spawn = GameCanvas.TYPE_SPAWN_PARAM[type];
        // A drop parameter of 1 to 5 leaves pickup kind 0 to 4, and 0 leaves nothing.
        if (spawn >= 0 && spawn < params.length && params[spawn] > 0) {
            dropPickup(params[spawn] - 1);
        }
        // A boss's death stops the music and the beams and starts the blast. levelEndTimer then
        // ends the level 20 frames later.
        if (boss) {
            GameCanvas.bossMusic = false;
            GameCanvas.playSound(-1);
            GameCanvas.beamTimer = 0;
            GameCanvas.blastX = screenX;
            GameCanvas.blastY = screenY;
            bombFlags[0] = true;
            GameCanvas.flashTimer = 5;
            levelEndTimer = 20;
        }
    }

    /**
     * The level's clock, run by the scroll actor: combos time out, and the boss blast leads to the
     * level's end.
     */
    private static void tickLevel() {
        if (comboTimer > 0) {
            comboTimer--;
        }
        // The level completes on the tick where the countdown reaches zero, and the blast is
        // cleared first.
        if (levelEndTimer > 0 && --levelEndTimer == 0) {
            GameCanvas.blastX = -49;
            bombFlags[0] = false;
            completeLevel();
        }
    }

    static void completeLevel() {
        if (GameCanvas.totalTargets == 0) {
            // the tutorial has no targets and ends only from its pages
            return;
        }
        // The score is recorded before the state turns to 14. menuTimer keeps the frame on which
        // that happened.
        GameCanvas.updateScore(true);
        if (GameCanvas.level == 6 && GameCanvas.gameMode == 0) {
            // finishing the game unlocks level select and the hardest difficulty
            GameCanvas.saveData[120] = 1;
            GameCanvas.syncSave(true);
        }
        GameCanvas.bossMusic = false;
        GameCanvas.playSound(-1);
        GameCanvas.menuTimer = GameCanvas.frameCount;
        GameCanvas.state = 14;
    }

    // ---- the player's hits ----

    static void hurtPlayer() {
        Actor player = GameCanvas.player;
        // Hits do nothing during invincibility or invulnerability, and while the player explodes,
        // waits, enters or is disabled.
        if (invincible || player.invulnerable > 0 || player.mode != 0 || !player.enabled) {
            return;
        }
        GameCanvas.borderFlash = 12;
        if (GameCanvas.vibrationOn) {
            // Vibration errors are ignored, so devices without vibration still play.
            try {
                Display.getDisplay(GameCanvas.midlet).vibrate(300);
            } catch (Exception e) {}
        }
        player.spawnExplosion(true);
        player.setMode(1);
        player.enabled = false;
        power = 0;
        // A lost life costs one of the lives left. When none are left, health 0 makes tickPlayer
        // end the game once the explosion is over.
        if (GameCanvas.lives > 0) {
            GameCanvas.lives--;
        } else {
            player.health = 0;
        }
    }

    /**
     * Hits go by the drawn frames' sizes around the actors' positions (box is the wider area
     * GameCanvas culls by); the player's own is a 4-pixel core.
     */
    private boolean overlaps(Actor other) {
        // Each side adds its half frame size, so two 16-wide frames overlap when their centres are
        // less than 16 px apart across.
        return !other.removed && abs(screenX - other.screenX) < extent(false) + other.extent(false)
                && abs(screenY - other.screenY) < extent(true) + other.extent(true);
    }

    private int extent(boolean vertical) {
        if (type == 5 && persistent) {
            return 4 << 8;
        }
        SpriteSheet sheet = GameCanvas.sprites[type];
        if (sheet == null) {
            return 0;
        }
        int frame = sheet.animationFrame(currentAnimation(), animFrame);
        // Shifting by 7 is size * 128, half the size in 8.8 units.
        return (vertical ? sheet.frameHeight(frame) : sheet.frameWidth(frame)) << 7;
    }

    private int currentAnimation() {
        // An animation set by setAnimation or fire wins. Otherwise the player shows its action,
        // and other actors their sprite parameter or 0.
        if (animation >= 0) {
            return animation;
        }
        if (type == 5 && persistent) {
            return action;
        }
        int spriteParam = GameCanvas.TYPE_SPRITE_PARAM[type];
        return spriteParam >= 0 && spriteParam < params.length ? params[spriteParam] : 0;
    }

    // ---- drawing of the boss's energy and of messages ----

    private void drawBossEnergy(Graphics graphics) {
        int full = fullHealth > 0 ? fullHealth : 1;
        SpriteSheet.setViewport(0, 0, 128, 137);
        for (int i = 0; i < 12; i++) {
            // Pip i shows frame 13 while i * fullHealth < health * 12, otherwise frame 14.
            // Example: 60 of 120 lights pips 0 to 5.
            GameCanvas.sprites[11].drawFrame(graphics, i * full < health * 12 ? 13 : 14, 6 + i * 10, 128, 0, 0, 0);
        }
    }

    private void drawMessage(Graphics graphics) {
        if (messageScript == null || messagePage >= messageScript.length) {
            return;
        }
        // Each script byte picks a string counted from index 135.
        String text = GameCanvas.strings[135 + messageScript[messagePage]];
        graphics.setClip(0, 0, 128, 137);
        graphics.setColor(0x203070);
        graphics.fillRect(4, 16, 120, 40);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 16, 119, 39);
        SpriteSheet.setViewport(0, 0, 128, 137);
        SpriteSheet font = GameCanvas.sprites[15];
        font.setPalette(0);
        int lineX = 8;
        int lineY = 20;
        int wordStart = 0;
        // word wrap at the box's inner width
        while (wordStart < text.length()) {
            int wordEnd = text.indexOf(' ', wordStart);
            if (wordEnd < 0) {
                wordEnd = text.length();
            }
            int width = 0;
            for (int i = wordStart; i < wordEnd; i++) {
                // Each glyph takes its frame width plus 1 px. Characters with no glyph take 2.
                width += glyphWidth(font, text.charAt(i)) + 1;
            }
            if (lineX + width > 120 && lineX > 8) {
                lineX = 8;
                lineY += 9;
            }
            for (int i = wordStart; i < wordEnd; i++) {
                int glyph = glyph(text.charAt(i));
                if (glyph >= 0) {
                    font.drawFrame(graphics, glyph, lineX, lineY, 0, 0, 0);
                }
                lineX += glyphWidth(font, text.charAt(i)) + 1;
            }
            // Words are spaced 3 px apart on top of the last glyph's 1 px.
            lineX += 3;
            wordStart = wordEnd + 1;
        }
    }

    private static int glyph(char c) {
        // Printable characters map from '!' (frame 0) to '~' (frame 93). Space and everything else
        // give -1 and are not drawn.
        return c > ' ' && c <= '~' ? c - 33 : -1;
    }

    private static int glyphWidth(SpriteSheet font, char c) {
        int glyph = glyph(c);
        return glyph < 0 ? 2 : font.frameWidth(glyph);
    }

    // ---- arithmetic ----

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Newton steps from the value itself down to the floor of the root: 1638400 gives 1280,
        // and 10 gives 3.
        int root = value;
        int last;
        do {
            last = root;
            root = (root + value / root) >> 1;
        } while (root < last);
        return last;
    }
}
