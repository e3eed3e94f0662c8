/*
 * Runs a side-scrolling tile game on a MIDP canvas. The constructor loads and cuts every image
 * once, builds the two shot pools and calls loadLevel. loadLevel reads a level resource into the
 * tile map, the enemy array and the fixed slot arrays for blocks, slopes and pickups, then places
 * the hero and the camera. A thread from start calls tick about every 70 ms and repaints only when
 * dirty or hudDirty is set. tick reads the key bits that keyPressed and keyReleased gather, steps
 * the hero, the enemies and both shot pools, resolves shot hits and moves the camera last. Shot
 * reads the static camera and actorCount and calls back into addShot, addBlast and getGroundY.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: it owns the world (tile map, hero, enemies, shots, blocks, slopes and
 * pickups), runs the loop and paints it. The screen is 132 x 176 with a 20-px status bar on top.
 * Positions are 8.8 fixed point; cameraX and cameraY are added to world pixels to get screen
 * pixels, so they are 0 or negative.
 */
public class Game extends Canvas implements Runnable
{
    /**
     * Target length of one tick in ms. run sleeps for whatever the tick left over, at least 1 ms:
     * a tick that took 50 ms is followed by a 20 ms sleep, and time lost to a slow tick is never
     * made up.
     */
    private static final int TICK_MS = 70;
    /**
     * tick sets the hero's invincibility to this when playerHit is raised and counts it down by
     * one each tick. shotHits skips enemy-shot damage while it is above 0, so at 70 ms a tick the
     * hero is spared for 1.4 s.
     */
    private static final int INVINCIBILITY_TICKS = 20;  // after a hit
    /**
     * readKeys fires again once ticks - lastFired reaches this: a press at tick 10 fires at once,
     * and holding the key fires again at ticks 14, 18 and so on.
     */
    private static final int FIRE_REPEAT = 4;   // ticks between shots while fire is held
    /**
     * When every slot of a pool is busy, put returns null and the new shot or blast is dropped.
     */
    private static final int SHOTS = 12;        // slots in each shot pool

    // held-key bits
    private static final int K_LEFT = 1;
    private static final int K_RIGHT = 2;
    private static final int K_JUMP = 4;
    private static final int K_MELEE = 8;
    private static final int K_FIRE = 16;
    private static final int K_WEAPON = 32;
    private static final int K_HOOK = 64;

    /**
     * follow keeps cameraX in -484..0 and cameraY in -76..0: the map's 616 x 252 px minus the 132
     * x 176 screen.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The number of enemies read for the current level and the length of actors. tick, paint, the
     * hit checks and Shot.seek all loop up to it.
     */
    public static int actorCount;
    public static boolean locked;        // a path move or a lock tile holds the keys
    public static boolean inputBlocked;  // set by tiles -125 and -122: no key acts
    public static boolean fireHeld;
    public static int lastFired = -1;    // tick of the last shot while fire is held
    public static boolean hardMode;
    public static boolean infinite;
    public static int kills;             // this level's kills
    public static int totalKills;
    public static int deathCount;
    public static int bonus;
    /**
     * Static, so a second Game reuses the Sound that the first one made.
     */
    public static Sound sound;

    /**
     * The frame arrays and sheets are static so other classes can draw from them without a Game
     * reference; the constructor fills all of them.
     */
    public static Image[] heroFrames;
    public static Image[] weaponFrames;
    public static Image sprites;
    /**
     * Shot.render draws blast states 21-30 from shotsImage and the sprite-sized shots from
     * weaponsImage.
     */
    public static Image shotsImage;
    public static Image weaponsImage;

    /** By weapon item 0-19 (tiles 77-96): the bonusTimer it starts, and the ticks play holds. */
    public static final byte[] weaponDelay = {40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40};
    public static final byte[] hitDelays = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};

    public Hero player;
    public TileMap tileMap;
    /**
     * Replaced by loadLevel with one Enemy per level record. Slots whose type is -1 are skipped by
     * the update, hit and draw loops.
     */
    public Enemy[] actors = new Enemy[0];
    public Random rand = new Random();
    public Image[] enemyImages;
    public Image[] attackImages;
    public Image[] chargeAttackImages;
    /**
     * Fixed pools of reusable Shot objects; a slot with state -1 is free. Hero shots are tested
     * against enemies and enemy shots against the hero, so the pool a shot lands in decides whom
     * it can hurt.
     */
    public Shot[] heroShots = new Shot[SHOTS];
    public Shot[] enemyShots = new Shot[SHOTS];

    public int actionState;   // 0 none, 1 jump, 2 left, 5 right
    public int nextAction;    // the direction held
    public int flags;         // the hero clears bit 7 while he dies
    /**
     * run clears dirty before repainting, while hudDirty is cleared only by paint when it redraws
     * the bar. run repaints while either one is set.
     */
    public boolean dirty;     // something moved: repaint
    public boolean hudDirty;  // the status bar needs drawing
    public boolean playerHit;
    /**
     * While set, an enemy shot still puts the hero in his hit state but takes no HP.
     */
    public boolean noDamage;
    public boolean holdingItem;
    public boolean finishReady;
    public boolean exitReached;
    /**
     * startAnim sets it to 0, and tick sets it back to 1 when the hold ends. shotHits deals
     * enemy-shot damage only while it is non-zero.
     */
    public int attackFlag;    // non-zero while play runs
    public int level;
    public int score;
    /**
     * Counted down at the start of every tick, before the hold check, so it runs down even while
     * play holds.
     */
    public int bonusTimer;
    public int currentMarker;
    /**
     * The checkpoint. A fresh loadLevel stores the start column, row, marker and the camera it
     * settles on; a non-fresh reload puts the hero and the camera back there.
     */
    public int respawnMarker;
    public int respawnColumn;
    public int respawnRow;
    public int respawnScrollX;
    public int respawnScrollY;

    // blocks: 16 x 16 at (blockX, blockY), type -1 = empty slot
    public byte[] blockType = new byte[20];
    /**
     * Block corners in world pixels. loadLevel puts a block's left edge at column * 22 + 3, so the
     * 16-px block sits centred in its 22-px cell.
     */
    public int[] blockX = new int[20];
    public int[] blockY = new int[20];

    // sloped platforms, start -1 = empty slot: the line y = platformRise * x / platformRun +
    // platformOffset (8.8) from x = platformStart to platformEnd, ending at y platformEndY
    public int[] platformStart = new int[4];
    /**
     * Filled by loadLevel in world pixels. platformRise and platformOffset are 8.8, while
     * platformEndY stays in plain pixels for paint.
     */
    public int[] platformEnd = new int[4];
    public int[] platformRise = new int[4];
    public int[] platformRun = new int[4];
    public int[] platformOffset = new int[4];
    public int[] platformEndY = new int[4];

    // pickups, kind -1 = empty slot: 0-1 coin, 2 heart, 3 energy
    public byte[] coinKind = new byte[6];
    /**
     * coinX and coinY are the 8.8 world positions of each pickup's centre; coinSpeed is set by
     * spawnPickup.
     */
    public int[] coinX = new int[6];
    public int[] coinY = new int[6];
    public short[] coinSpeed = new short[6];

    /**
     * keyPressed sets bits and keyReleased clears them. pressed keeps every bit pressed since the
     * last readKeys, so a key pressed and released within one tick still acts once.
     */
    private int keys;           // held-key bits
    private int pressed;        // bits of keys pressed since the last tick
    /**
     * Set by applyAction. While it is 1, holding jump does not jump again; a new jump press in
     * keyPressed clears it.
     */
    private int latchedAction;  // an action whose key needs a new press
    private int ticks;
    /**
     * While this is above 0, tick counts it down and returns before reading keys or moving
     * anything. Presses made meanwhile stay in pressed and act on the first tick after the hold.
     */
    private int holdTicks;      // play holds while > 0
    /**
     * Cleared by each loadLevel. It holds one bit per weapon item 0-19, read by hasWeapon and set
     * by collectItem.
     */
    private int itemsTaken;     // bit i: weapon item i of this level is taken
    /**
     * An off-screen 132 x 20 image that drawBar redraws only when hudDirty is set; paint copies it
     * over the top of every frame.
     */
    private Image bar;
    private Thread thread;

    /**
     * The order of steps matters: tileMap, player and the shot pools must exist before loadLevel,
     * which writes the hero's fields and resets every shot. A missing image stops construction
     * with a RuntimeException naming the resource.
     */
    public Game()
    {
        setFullScreenMode(true);
        if (sound == null)
        {
            sound = new Sound();
        }
        heroFrames = new Image[30];
        weaponFrames = new Image[14];
        enemyImages = new Image[28];
        attackImages = new Image[16];
        chargeAttackImages = new Image[16];
        Image hero = image("/hero.png");
        Image weapon = image("/weapon.png");
        Image enemy = image("/enemy.png");
        Image attack = image("/attack.png");
        Image charge = image("/charge.png");
        // One loop to 30, the hero's frame count, cuts every sheet. The smaller weapon, attack and
        // enemy sheets are guarded by their own counts.
        for (int i = 0; i < 30; i++)
        {
            heroFrames[i] = cut(hero, i, 22, 22, Hero.frameOffsets[i]);
            if (i < 14)
            {
                weaponFrames[i] = cut(weapon, i, 12, 12, null);
            }
            if (i < 16)
            {
                attackImages[i] = cut(attack, i, 22, 18, null);
                chargeAttackImages[i] = cut(charge, i, 22, 18, null);
            }
            // For i = 23 the facing is 23 / 14 = 1 and k = 9, so the offsets of frame id 13 trim
            // that image.
            if (i < 28)
            {
                // 14 images a facing; image k shows frame id k, or k + 4 from k = 8 on
                enemyImages[i] = cut(enemy, i, 22, 22, Enemy.frameOffsets[i / 14][i % 14 < 8 ? i % 14 : i % 14 + 4]);
            }
        }
        sprites = image("/sprites.png");
        shotsImage = image("/shots.png");
        weaponsImage = image("/weapons.png");
        tileMap = new TileMap(image("/tiles.png"));
        bar = Image.createImage(132, 20);
        player = new Hero(this);
        player.initTables();
        new Enemy(this).resLoad();
        for (int i = 0; i < SHOTS; i++)
        {
            heroShots[i] = new Shot(this);
            enemyShots[i] = new Shot(this);
        }
        loadLevel(0, true);
    }

    /**
     * Turns the checked IOException into an unchecked one carrying the resource name, so a missing
     * picture ends start-up.
     */
    private static Image image(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (IOException e)
        {
            throw new RuntimeException(name);
        }
    }

    /**
     * Cell i of a picture sheet whose cells stand in a row, cellW x cellH each. A frame drawn at
     * a draw offset (x, y) is cellW - 2x wide and cellH - y tall, so it sits centred.
     */
    private static Image cut(Image sheet, int i, int cellW, int cellH, byte[] offset)
    {
        // The source rectangle always starts at the cell's left edge. Cell 5 of a 22-px sheet
        // starts at x 110, and a draw offset of (2, 3) gives an 18 x 19 image.
        int w = offset == null ? cellW : cellW - 2 * offset[0];
        int h = offset == null ? cellH : cellH - offset[1];
        return Image.createImage(sheet, i * cellW, 0, w, h, 0);
    }

    /**
     * Reads level n from the resource "/l" + n, byte by byte: the hero's start column and row,
     * 18 rows of 28 tile ids, then four lists, each a count and its records: enemies (type,
     * column, row, variant, mode, lives), blocks (column, row of the top), slopes (start column,
     * start row, end column, end row: tile corners, downhill from start to end) and pickups
     * (kind, column, row). A fresh level puts the hero at its start, else at the last
     * checkpoint.
     */
    public void loadLevel(int n, boolean fresh)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/l" + n);
            // The start column and row come first in the resource, but they are only used when
            // fresh is true.
            int column = in.read();
            int row = in.read();
            // tileMap.load consumes the tile rows, leaving the stream at the enemy count.
            tileMap.load(in);
            actorCount = in.read();
            actors = new Enemy[actorCount];
            for (int i = 0; i < actorCount; i++)
            {
                Enemy e = new Enemy(this);
                e.type = (byte)in.read();
                // + binds tighter than <<, so the whole pixel value is shifted. Column 3 gives 3 *
                // 22 + 11 = 77 px, the cell's centre, which is 19712 in 8.8.
                e.posX = e.homeX = in.read() * 22 + 11 << 8;
                // Enemies keep their vertical place as a tile row, not in pixels.
                e.tileRow = (byte)in.read();
                e.variant = (byte)in.read();
                e.mode = (byte)in.read();
                e.hp = (byte)in.read();
                e.frameTick = 1;
                // enemies start walking: one standing still waits for a standing animation to end
                e.e_walk();
                actors[i] = e;
            }
            // At most 20 block records are read; every slot from count on is marked empty with -1.
            int count = in.read();
            for (int i = 0; i < 20; i++)
            {
                blockType[i] = -1;
                if (i < count)
                {
                    blockType[i] = 0;
                    blockX[i] = in.read() * 22 + 3;
                    // Row times 14 is the top of that tile row.
                    blockY[i] = in.read() * 14;
                }
            }
            count = in.read();
            for (int i = 0; i < 4; i++)
            {
                platformStart[i] = -1;
                if (i < count)
                {
                    // The slope's ends sit on tile corners, converted here to world pixels.
                    int x0 = in.read() * 22;
                    int y0 = in.read() * 14;
                    int x1 = in.read() * 22;
                    int y1 = in.read() * 14;
                    platformStart[i] = x0;
                    platformEnd[i] = x1;
                    platformRun[i] = x1 - x0;
                    platformRise[i] = y1 - y0 << 8;
                    // The offset makes the line pass through (x0, y0), and the integer division
                    // truncates. Example: start (44, 28) and end (110, 56) give run 66, rise 7168
                    // and offset 7168 - 315392 / 66 = 7168 - 4778 = 2390. At x 44 the line then
                    // gives 4778 + 2390 = 7168, which is 28 px. The run must not be 0, or this
                    // division throws.
                    platformOffset[i] = (y0 << 8) - platformRise[i] * x0 / platformRun[i];
                    platformEndY[i] = y1;
                }
            }
            count = in.read();
            for (int i = 0; i < 6; i++)
            {
                coinKind[i] = -1;
                if (i < count)
                {
                    coinKind[i] = (byte)in.read();
                    // Column 2 gives x 55 px, the cell's centre, and row 3 gives y 55 px, 13 px
                    // down its 14-px row.
                    coinX[i] = in.read() * 22 + 11 << 8;
                    coinY[i] = in.read() * 14 + 13 << 8;
                    coinSpeed[i] = 0;
                }
            }
            in.close();
            // Only a fresh load moves the checkpoint to the level's start; a reload after a death
            // keeps the one already stored.
            if (fresh)
            {
                respawnColumn = column;
                respawnRow = row;
                respawnMarker = currentMarker;
            }
        }
        catch (IOException e)
        {
            // The exception carries the resource name of the level that failed to read.
            throw new RuntimeException("/l" + n);
        }
        // Per-level state is cleared on both a fresh load and a reload: kills, the finish flags,
        // taken items and any hold.
        level = n;
        kills = 0;
        finishReady = false;
        exitReached = false;
        itemsTaken = 0;
        attackFlag = 1;
        holdTicks = 0;
        // Every shot returns to idle, so no shot keeps a targetIndex into the enemy array just
        // replaced.
        for (int i = 0; i < SHOTS; i++)
        {
            heroShots[i].reset();
            enemyShots[i].reset();
        }
        Hero h = player;
        // The hero stands at the centre of his respawn column, on his respawn row.
        h.posX = respawnColumn * 22 + 11 << 8;
        h.tileRow = (byte)respawnRow;
        h.subY = 0;
        h.hp = 20;
        h.phase = 0;
        h.setState((byte)0);
        h.jumpPhase = -1;
        h.pathState = -2;
        h.verticalSpeed = h.horizontalSpeed = 0;
        h.stunTimer = h.invincibility = h.frameCounter = 0;
        locked = inputBlocked = false;
        actionState = nextAction = 0;
        // A fresh level centres the hero on screen. 66 is half of the 132-px width, and 98 is the
        // middle of the play area below the bar, 20 + 156 / 2. A hero at x 77 gives cameraX -11,
        // which follow then clamps. A reload takes back the stored camera instead.
        cameraX = fresh ? 66 - h.getPixelX() : respawnScrollX;
        cameraY = fresh ? 98 - h.getCellY() : respawnScrollY;
        follow();
        // The camera is stored only after follow has clamped it, so a reload returns to exactly
        // the same view.
        if (fresh)
        {
            respawnScrollX = cameraX;
            respawnScrollY = cameraY;
        }
        else
        {
            currentMarker = respawnMarker;
        }
        hudDirty = dirty = true;
    }

    /**
     * After the dying animation: through the exit the next level loads (after the last, the
     * first again); otherwise the level is restored and the hero comes back at the checkpoint.
     */
    public void endLevel()
    {
        // The next level exists when its resource opens. Past the last one, the game wraps to
        // level 0 as a fresh load.
        if (exitReached)
        {
            InputStream next = getClass().getResourceAsStream("/l" + (level + 1));
            loadLevel(next == null ? 0 : level + 1, true);
        }
        else
        {
            loadLevel(level, false);
        }
    }

    public void start()
    {
        // Only one loop thread runs at a time.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Ends the loop and waits for its last tick. */
    public void stop()
    {
        // Clearing thread first makes run's loop test fail at its next pass, and the join waits
        // for that tick to finish. The join is skipped when stop runs on the loop thread, which
        // could not wait for itself. After stop, start can create a new thread.
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void run()
    {
        // The loop keeps going only while thread still names this thread, so a cleared or replaced
        // field ends it.
        while (thread == Thread.currentThread())
        {
            long begin = System.currentTimeMillis();
            tick();
            if (dirty || hudDirty)
            {
                dirty = false;
                repaint();
                // serviceRepaints waits for the pending paint to finish, so the next tick never
                // changes state while paint is reading it.
                serviceRepaints();
            }
            long wait = TICK_MS - (System.currentTimeMillis() - begin);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** One step of the game: keys, hero, enemies, shots, hits and the camera. */
    public void tick()
    {
        // ticks drives the fire repeat and is passed to enemy drawing.
        ticks++;
        if (bonusTimer > 0)
        {
            bonusTimer--;
        }
        if (holdTicks > 0)
        {
            if (--holdTicks == 0)
            {
                attackFlag = 1;
            }
            return;
        }
        // The steps run in a fixed order: keys, hero, enemies, shots, hits, then the camera. Enemy
        // animation runs even for slots whose type is -1.
        readKeys();
        player.update();
        player.updateAnimation();
        for (int i = 0; i < actorCount; i++)
        {
            if (actors[i].type != -1)
            {
                actors[i].e_action();
            }
            actors[i].e_anim();
        }
        for (int i = 0; i < SHOTS; i++)
        {
            heroShots[i].update(false);
            enemyShots[i].update(true);
        }
        // shotHits raises playerHit. Starting invincibility, the bar redraw and the flag reset
        // happen here, so a hit is handled once per tick.
        shotHits();
        if (playerHit)
        {
            player.invincibility = INVINCIBILITY_TICKS;
            hudDirty = true;
            playerHit = false;
        }
        if (player.invincibility > 0)
        {
            player.invincibility--;
        }
        // frameCounter mirrors the remaining invincibility on every tick.
        player.frameCounter = player.invincibility;
        // The level counts as ready to finish when every enemy has type -1, has type 4 or is in
        // state 5. A level with no enemies is ready at once.
        boolean ready = true;
        for (int i = 0; i < actorCount; i++)
        {
            if (actors[i].type != -1 && actors[i].type != 4 && actors[i].state != 5)
            {
                ready = false;
            }
        }
        finishReady = ready;
        // The camera moves last, after every position has changed this tick.
        follow();
    }

    /** Keeps the hero between 55 and 77 px across and 50 and 120 px down, inside the map. */
    private void follow()
    {
        // A hero drawn at screen x 80 lowers cameraX by 3, so he is back at 77; at screen y 40,
        // cameraY rises by 10. The clamp then stops the view at the map edges, so near them the
        // hero may leave the band.
        int x = player.getPixelX() + cameraX;
        int y = player.getCellY() + cameraY;
        if (x < 55)
        {
            cameraX += 55 - x;
        }
        else if (x > 77)
        {
            cameraX -= x - 77;
        }
        if (y < 50)
        {
            cameraY += 50 - y;
        }
        else if (y > 120)
        {
            cameraY -= y - 120;
        }
        cameraX = Math.max(132 - 616, Math.min(0, cameraX));
        cameraY = Math.max(176 - 252, Math.min(0, cameraY));
    }

    private void readKeys()
    {
        // down includes keys pressed and already released since the last tick. pressed is cleared
        // before the lock test, so presses made during a lock are dropped.
        int down = keys | pressed;
        int fresh = pressed;
        pressed = 0;
        if (locked || inputBlocked)
        {
            return;
        }
        // Left wins when both directions are held. Jump then overrides the direction unless it is
        // latched.
        nextAction = (down & K_LEFT) != 0 ? 2 : (down & K_RIGHT) != 0 ? 5 : 0;
        actionState = nextAction;
        if ((down & K_JUMP) != 0 && latchedAction != 1)
        {
            actionState = 1;
        }
        // Melee, weapon change and hook act only on a fresh press, never while a key is held.
        if ((fresh & K_MELEE) != 0)
        {
            player.attackNearby();
        }
        // A first press, or a hold after a release, fires at once; a continued hold then fires
        // every FIRE_REPEAT ticks.
        if ((down & K_FIRE) == 0)
        {
            fireHeld = false;
        }
        else if ((fresh & K_FIRE) != 0 || !fireHeld || ticks - lastFired >= FIRE_REPEAT)
        {
            fireHeld = true;
            lastFired = ticks;
            player.fireWeapon();
            hudDirty = true;
        }
        if ((fresh & K_WEAPON) != 0)
        {
            // Scans the seven other weapon slots after the current one, wrapping past 7. With
            // weaponIndex 2 and weaponMask bits 0, 2 and 5 set, it picks 5. With no other weapon
            // owned, the index stays.
            for (int i = 1; i < 8; i++)
            {
                int w = (player.weaponIndex + i) % 8;
                if ((player.weaponMask & 1 << w) != 0)
                {
                    player.weaponIndex = (byte)w;
                    hudDirty = true;
                    break;
                }
            }
        }
        if ((fresh & K_HOOK) != 0)
        {
            player.throwHook();
        }
    }

    /** Sets actionState, and makes the key of the given action (1 = jump) need a new press. */
    public void applyAction(int state, int action)
    {
        actionState = state;
        latchedAction = action;
    }

    private int keyBit(int keyCode)
    {
        // The numeric keys 1 and 3 are tested before getGameAction, so they keep their own
        // meaning. Note that the device's FIRE action is melee here and DOWN fires.
        if (keyCode == KEY_NUM1)
        {
            return K_HOOK;
        }
        if (keyCode == KEY_NUM3)
        {
            return K_WEAPON;
        }
        switch (getGameAction(keyCode))
        {
            case LEFT:
                return K_LEFT;
            case RIGHT:
                return K_RIGHT;
            case UP:
                return K_JUMP;
            case FIRE:
                return K_MELEE;
            case DOWN:
                return K_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        // A new jump press ends the latch, so the next tick can jump.
        if (bit == K_JUMP)
        {
            latchedAction = 0;
        }
        keys |= bit;
        pressed |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // Only the held bit goes; a bit still in pressed acts once at the next tick.
        keys &= ~keyBit(keyCode);
    }

    /** True when the boxes (x, y, w, h) overlap. */
    public boolean hitCheck(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges that only touch do not count: (0, 0, 10, 10) and (10, 0, 10, 10) give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** True when enemy i's hit box overlaps the box (x, y, w, h). */
    private boolean touches(int i, int x, int y, int w, int h)
    {
        Enemy e = actors[i];
        // The E_LEFT_ tables, indexed by enemy type, give the box for every enemy; its left edge
        // is the enemy's x minus the offset.
        return hitCheck(e.getX() - Enemy.E_LEFT_OFFSET_X[e.type], e.getY() + Enemy.E_LEFT_OFFSET_Y[e.type],
                Enemy.E_LEFT_HIT_WIDTH[e.type], Enemy.E_LEFT_HIT_HEIGHT[e.type], x, y, w, h);
    }

    private boolean isLive(int i)
    {
        // Live means type is not -1 and state is not 5.
        return actors[i].type != -1 && actors[i].state != 5;
    }

    /** Enemy i is live and its box overlaps the hero's. */
    public boolean isTargetable(int i)
    {
        // The hero's box here is 12 x 20, from 6 px left of his x and 3 px above his cell y. Enemy
        // shots are tested against the same box.
        return isLive(i) && touches(i, player.getPixelX() - 6, player.getCellY() - 3, 12, 20);
    }

    /** A live enemy overlaps the hero's body on the side he faces. */
    public boolean isBlockedAhead()
    {
        // Uses a narrower 8 x 14 body box, and counts an enemy only when its x lies strictly on
        // the side the hero faces.
        int x = player.getPixelX();
        for (int i = 0; i < actorCount; i++)
        {
            if (isLive(i) && touches(i, x - 4, player.getCellY(), 8, 14)
                    && (player.facingRight ? actors[i].getX() > x : actors[i].getX() < x))
            {
                return true;
            }
        }
        return false;
    }

    /** The index of a block that overlaps the hero's body, else -1. */
    public int findBlock()
    {
        // The first overlapping block in slot order wins.
        for (int i = 0; i < 20; i++)
        {
            if (blockType[i] != -1 && hitCheck(blockX[i], blockY[i], 16, 16, player.getPixelX() - 4, player.getCellY(), 8, 14))
            {
                return i;
            }
        }
        return -1;
    }

    /** The hero's y on the highest block under his feet, or 252, below the map, when none. */
    public short getSafeY()
    {
        int x = player.getPixelX();
        int best = 252;
        for (int i = 0; i < 20; i++)
        {
            // A block counts when it overlaps the hero's 8-px body across and its top is at or
            // below his feet (cell y + 14). The highest such top wins. Example: hero cell y 50 and
            // block top 70 give 55.
            if (blockType[i] != -1 && blockX[i] < x + 4 && blockX[i] + 16 > x - 4
                    && blockY[i] >= player.getCellY() + 14 && blockY[i] - 15 < best)
            {
                best = blockY[i] - 15;
            }
        }
        return (short)best;
    }

    /** The lowest y the hero can stand at. */
    public short getSurfaceLimit()
    {
        // With the 18 rows a level holds, this is 238.
        return (short)((TileMap.ROWS - 1) * 14);
    }

    public int clampSurface(int y, short limit)
    {
        return Math.min(y, limit);
    }

    /**
     * The top of the first solid tile in column x / 22 whose top is no higher than tolerance
     * px above y; 252 when none.
     */
    public int getGroundY(int x, int y, int tolerance)
    {
        // solidRows keeps one bit per row for each column. Rows are tried from the top, so the
        // first solid tile whose top is at or below y - tolerance wins. Example: y 60 and
        // tolerance 14 accept tops of 46 or more, so row 4 at 56 is returned. x must lie in 0..615
        // for the column lookup.
        int column = x / 22;
        for (int row = 0; row < TileMap.ROWS; row++)
        {
            if ((TileMap.solidRows[column] & 1 << row) != 0 && row * 14 >= y - tolerance)
            {
                return row * 14;
            }
        }
        return 252;
    }

    /**
     * Slots are tried in order; the first with state -1 is returned, else null.
     */
    private static Shot free(Shot[] pool)
    {
        for (int i = 0; i < SHOTS; i++)
        {
            if (pool[i].state == -1)
            {
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Only the fields below are set. A slot with state -1 has been through reset, so everything
     * else already starts from zero. speeds is in px per tick, so state 0 at 12 gives velX 3072 or
     * -3072.
     */
    private static Shot put(Shot[] pool, int x, int y, int state, boolean facingRight)
    {
        Shot a = free(pool);
        if (a != null)
        {
            a.state = (byte)state;
            a.posX = x;
            a.posY = y;
            a.facingRight = facingRight;
            a.velX = (facingRight ? 1 : -1) * (Shot.speeds[state] << 8);
        }
        return a;
    }

    /**
     * A hero shot, flying the way the hero faces. targetX is the hero's x (the razor wing is drawn
     * ahead of it) and xOffset the distance from him (a beam is drawn from him). The weapon states
     * 0-20 take one ammo of the current weapon.
     */
    public void spawnShot(int x, int y, int state)
    {
        Shot a = put(heroShots, x, y, state, player.facingRight);
        if (a == null)
        {
            return;
        }
        a.targetX = player.posX;
        // xOffset is the gap to the hero in whole pixels, used to draw a beam from the hero's
        // side.
        a.xOffset = Math.abs(x - player.posX) >> 8;
        // the razor wing's trail starts where it is thrown
        a.lastX = a.olderX = x;
        a.lastY = a.olderY = y;
        // States 0-20 cost one ammo of the weapon selected now. Blasts and effects, 21 and up,
        // cost nothing.
        if (state <= 20)
        {
            player.ammo[player.weaponIndex]--;
            hudDirty = true;
        }
    }

    /** A blast of the hero's shots (states 21-29), or the hit effect 30. */
    public void addBlast(int x, int y, int state)
    {
        // speeds is 0 for states 21-30, so a blast stays where it was put.
        put(heroShots, x, y, state, true);
    }

    public void addBallBlast(int x, int y)
    {
        addBlast(x, y, 30);
    }

    /** An enemy shot or blast; variant is the variant of the enemy that fired it. */
    public void addShot(int x, int y, int state, boolean facingRight, boolean charge, int mode, byte variant)
    {
        Shot a = put(enemyShots, x, y, state, facingRight);
        if (a != null)
        {
            // variant picks the hero's damage from E_ATK_DAMAGE when this shot hits him.
            a.mode = mode;
            a.variant = variant;
        }
    }

    /** The box of a shot: the 110-px beams reach ahead, the others are 2 * halfSizes square. */
    private int[] shotBox(Shot a)
    {
        int x = a.posX >> 8;
        int y = a.posY >> 8;
        // Kinds 4 and 6 are states 9-11 and 15-17, and their box runs 110 px from x in the
        // direction of velX. Any other shot gets a square: state 21, with half size 20, gives a 40
        // x 40 box centred on the shot.
        if (a.getKind() == 4 || a.getKind() == 6)
        {
            return new int[] {a.velX > 0 ? x : x - 110, y - 7, 110, 14};
        }
        int half = Shot.halfSizes[a.state];
        return new int[] {x - half, y - half, half * 2, half * 2};
    }

    private void shotHits()
    {
        for (int s = 0; s < SHOTS; s++)
        {
            Shot a = heroShots[s];
            // explode marks the shot dead at its first hit, which ends this loop, so a shot or
            // blast hurts at most one enemy.
            for (int i = 0; i < actorCount && a.state != -1 && a.isAlive(); i++)
            {
                int[] b = shotBox(a);
                if (isLive(i) && actors[i].state != 4 && touches(i, b[0], b[1], b[2], b[3]))
                {
                    a.explode(false);
                    // Kind 0 does no damage itself. States 3-8 and 18-20 only explode here, and
                    // their blasts 21-29 deal the damage on a later tick. Enemies in state 4 are
                    // passed over.
                    if (a.getKind() != 0)
                    {
                        actors[i].hp -= Shot.damages[a.state];
                        player.hitEnemy(i);
                    }
                }
            }
            a = enemyShots[s];
            if (a.state != -1 && a.isAlive())
            {
                int[] b = shotBox(a);
                if (hitCheck(player.getPixelX() - 6, player.getCellY() - 3, 12, 20, b[0], b[1], b[2], b[3]))
                {
                    a.explode(true);
                    // The shot explodes on any touch. The hero takes the hit only when he is not
                    // invincible, not in state 10 and play is not held; noDamage keeps the
                    // reaction and drops only the HP loss.
                    if (player.invincibility <= 0 && player.state != 10 && attackFlag != 0)
                    {
                        if (!noDamage)
                        {
                            player.hp -= Enemy.E_ATK_DAMAGE[a.variant];
                        }
                        player.setState((byte)9);
                        player.stuckTicks = 0;
                        if (player.jumpPhase == 2)
                        {
                            player.jumpPhase = 1;
                        }
                        playerHit = true;
                    }
                }
            }
        }
    }

    /** A pickup at pixel (x, y) in a free slot, thrown off at a random speed. */
    public void spawnPickup(int x, int y, int kind)
    {
        for (int i = 0; i < 6; i++)
        {
            if (coinKind[i] == -1)
            {
                coinKind[i] = (byte)kind;
                coinX[i] = x << 8;
                coinY[i] = y << 8;
                // The sign is -1 or +1 and the size is 128 to 767, from half a pixel to just under
                // 3 px per tick in 8.8. For example, draws of 0 and 200 give -328. With all six
                // slots busy, no pickup is made.
                coinSpeed[i] = (short)((rand.nextInt(2) * 2 - 1) * (128 + rand.nextInt(640)));
                return;
            }
        }
    }

    /** True while weapon item i of this level has not been taken. */
    public boolean hasWeapon(int i)
    {
        // True for every item right after loadLevel, which clears itemsTaken.
        return (itemsTaken & 1 << i) == 0;
    }

    /** Gives the hero the weapon of item i (weapon i % 7 + 1) with its ammo, and removes the item. */
    public void collectItem(int i)
    {
        itemsTaken |= 1 << i;
        // Items map to weapons 1-7 in turn, so item 9 gives weapon 3. Ammo grows by the weapon's
        // reward but stops at the limit for its current level; there are three limits per weapon.
        int w = i % 7 + 1;
        player.weaponMask |= 1 << w;
        player.ammo[w] = (short)Math.min(player.ammo[w] + Hero.rewards[w], Hero.limits[w * 3 + player.weaponLevels[w]]);
        // Every tile 77 + i in the map is cleared, not only the one touched.
        for (int x = 0; x < TileMap.COLUMNS; x++)
        {
            for (int y = 0; y < TileMap.ROWS; y++)
            {
                if (tileMap.cells[x][y] == 77 + i)
                {
                    tileMap.setTile(x, y, 0);
                }
            }
        }
        hudDirty = true;
    }

    /** Holds play for ticks ticks; music >= 0 plays that music. */
    public void startAnim(int ticks, int music)
    {
        // During the hold, tick only counts holdTicks and bonusTimer down.
        holdTicks = ticks;
        attackFlag = 0;
        if (music >= 0)
        {
            setMusic(music);
        }
    }

    /** Plays music id over and over; -1 stops it. */
    public void setMusic(int id)
    {
        // Without sound enabled or a player, music requests do nothing.
        if (sound.enabled && sound.player != null)
        {
            if (id < 0)
            {
                sound.player.stop();
            }
            else
            {
                sound.player.play(id, -1);
            }
        }
    }

    public void dropItem()
    {
        holdingItem = false;
    }

    /** Clears each breakable tile 13 inside the box (x, y, w, h). */
    public void hitArea(int x, int y, int w, int h)
    {
        // The last pixel decides the last cell. Example: x 20 and w 30 cover columns 0 to 2, since
        // (20 + 30 - 1) / 22 = 2.
        for (int column = x / 22; column <= (x + w - 1) / 22; column++)
        {
            for (int row = y / 14; row <= (y + h - 1) / 14; row++)
            {
                if (tileMap.tileAt(column, row) == 13)
                {
                    tileMap.setTile(column, row, 0);
                }
            }
        }
    }

    /**
     * The hook reached the anchor tile at (column, row): starts the path move toward the tile's
     * centre from the hero's hand. Tile 97 is the straight pull 'a'.
     */
    public void hookTo(int column, int row, short tile)
    {
        Hero h = player;
        h.moveKind = (byte)tile;
        // The target is the anchor tile's centre in 8.8. The start point is 4 px in front of the
        // hero's x and 1 px below his cell y, also in 8.8, since the shift applies to the whole
        // sum.
        h.targetX = column * 22 + 11 << 8;
        h.targetY = row * 14 + 7 << 8;
        h.pixelX = h.getPixelX() + (h.facingRight ? 4 : -4) << 8;
        h.pixelY = h.getCellY() + 1 << 8;
        // Each velocity is a tenth of the gap, so ten steps of it cover the distance. locked then
        // keeps readKeys from acting during the move.
        h.velocityX = (h.targetX - h.pixelX) / 10;
        h.velocityY = (h.targetY - h.pixelY) / 10;
        h.pathState = 0;
        locked = true;
    }

    protected void paint(Graphics g)
    {
        // The whole canvas is blacked out first; drawing is then clipped to the play area under
        // the 20-px bar.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int cx = cameraX;
        int cy = cameraY;
        g.setClip(0, 20, 132, 156);
        g.drawImage(tileMap.picture, cx, cy, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xc08040);
        for (int i = 0; i < 4; i++)
        {
            if (platformStart[i] != -1)
            {
                // The line equation is evaluated at its start to get the first end's y. Three
                // lines one pixel apart make the slope 3 px thick.
                int y0 = platformOffset[i] + platformRise[i] * platformStart[i] / platformRun[i] >> 8;
                for (int d = 0; d < 3; d++)
                {
                    g.drawLine(platformStart[i] + cx, y0 + cy + d, platformEnd[i] + cx, platformEndY[i] + cy + d);
                }
            }
        }
        for (int i = 0; i < 20; i++)
        {
            if (blockType[i] != -1)
            {
                g.setColor(0x806040);
                g.fillRect(blockX[i] + cx, blockY[i] + cy, 16, 16);
            }
        }
        for (int i = 0; i < 6; i++)
        {
            if (coinKind[i] != -1)
            {
                // Kinds 0 and 1 share one colour; kinds 2 and 3 each get their own.
                g.setColor(coinKind[i] <= 1 ? 0xffd700 : coinKind[i] == 2 ? 0xff3030 : 0x30c0ff);
                g.fillRect((coinX[i] >> 8) + cx - 3, (coinY[i] >> 8) + cy - 3, 6, 6);
            }
        }
        for (int i = 0; i < actorCount; i++)
        {
            if (actors[i].type != -1)
            {
                // The clip is set again before every enemy and every shot, because their drawing
                // may change it.
                g.setClip(0, 20, 132, 156);
                actors[i].e_draw(g, ticks);
            }
        }
        g.setClip(0, 20, 132, 156);
        player.paint(g);
        for (int i = 0; i < SHOTS; i++)
        {
            if (heroShots[i].state != -1)
            {
                g.setClip(0, 20, 132, 156);
                heroShots[i].render(g, false);
            }
            if (enemyShots[i].state != -1)
            {
                g.setClip(0, 20, 132, 156);
                enemyShots[i].render(g, true);
            }
        }
        // The bar image is redrawn only when hudDirty is set. It is always drawn last, so nothing
        // covers it.
        if (hudDirty)
        {
            hudDirty = false;
            drawBar();
        }
        // shots set clips of their own: a wider screen is cut back to 132 x 176
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(132, 0, getWidth() - 132, getHeight());
        g.fillRect(0, 176, getWidth(), getHeight() - 176);
        g.drawImage(bar, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The status bar: score, lives, and the weapon with its ammo. */
    private void drawBar()
    {
        Graphics g = bar.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 132, 20);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int w = player.weaponIndex;
        // Example: score 150, 20 HP and weapon 3 with 12 ammo read "150  HP 20  W3:12". Weapon 0
        // shows no ammo.
        g.drawString(score + "  HP " + player.hp + "  W" + w + (w == 0 ? "" : ":" + player.ammo[w]), 2, 3, Graphics.TOP | Graphics.LEFT);
    }
}
