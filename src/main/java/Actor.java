import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level: the scroll actor, the player, its options and shots, enemies, bosses,
 * triggers and effects. Positions are 8.8 fixed point.
 */
public final class Actor {
    public static int power;
    public static int weapon;
    public static boolean invincible;
    public static boolean[] fireFlags = new boolean[2];
    public static boolean[] bombFlags = new boolean[2];
    public static boolean messageDone;
    public static int hitX;
    public static int hitY;
    public static Actor lastEffect;
    public static Actor currentTarget;
    public static int comboCount;
    public static boolean altTerrain;
    public static int scrollSpeed;
    public static boolean jumpPending;
    public static int jumpFrom;
    public static int jumpTo;
    public static int jumpTargetY;
    public static int jumpRow;
    public static int jumpTargetRow;

    public int type;
    public int subType;
    public byte[] params;
    public int[] vars;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public int[] box = GameCanvas.SMALL_BOX;
    public boolean removed;
    public boolean seen;
    public boolean persistent;
    public boolean deferred;
    public boolean chained;
    public int next = -1;
    public Actor parent;
    public int index;
    public int layer;
    public int health;
    public int flags;
    public boolean enabled;
    public boolean entering;
    public boolean flashing;
    public boolean blocking;
    public int targetIndex = -1;
    public int timer;
    public int phase;
    public int animFrame;

    public void load(int fileIndex) {}

    public Actor copy() {
        return new Actor();
    }

    public void refresh(boolean fromScreen) {}

    public void tick() {}

    public void advance() {}

    public void draw(Graphics graphics, boolean animate) {}

    public void moveTo(int targetX, int targetY, int speed, boolean restart) {}

    public void setAnimation(int animation) {}

    public void setAction(int action) {}

    public void setMode(int mode) {}

    public void addFlags(int added) {}

    public void startMessage() {}

    public static void powerUp(int amount) {}

    public static void updateMessage() {}

    public static void endMessage() {}

    public static void resetLevelState() {}
}
