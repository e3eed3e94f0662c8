import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled actor. Handles manual input, path moves,
 * shooting, melee, death, weapon systems, and rendering.
 */
public class Hero extends Actor {

    /** Reference to the game for map access and shared state. */
    private Game game;

    /* --- Movement state --- */
    public byte jumpPhase;       // -1 = on the ground, 0 = airborne, 1 = after the second jump, 2 = gliding
    public byte pauseTicks;      // Countdown that blocks latching onto slopes; decremented each frame while > 0
    public byte pathState;       // Path state: -2 = inactive, 0-5 = steps of the path move
    public byte stunTimer;       // Ticks left of the input lock
    public int targetX;          // Waypoint X in pixels<<8 for the path move
    public int targetY;          // Waypoint Y in pixels<<8 for the path move
    public int pixelX;           // Current X in pixels<<8 for the path move
    public int pixelY;           // Current Y in pixels<<8 for the path move
    public int velocityX;        // Per-tick X step for pathState transitions toward a waypoint
    public int velocityY;        // Per-tick Y step for pathState transitions toward a waypoint
    public byte hopTimer;        // Ticks since the timer started; -1 = inactive
    public byte attackIndex;     // Index into attackOffsetX/Y/Width/Height[] for the current attack box
    public byte frameCounter;    // Blink counter; the sprite is drawn on even values
    public short verticalSpeed;  // 1/256 pixel per tick, up is positive
    public short horizontalSpeed; // 1/256 pixel per tick, right is positive
    public byte immunity;        // While non-zero, gravity and enemy stomps are skipped
    public byte invincibility;   // Invincibility ticks after a hit; enemy hits are ignored while > 0

    /**
     * Speeds are in 1/256 pixel per tick; 2560 is 10 pixels per tick.
     */
    public final short jumpStrength = 2560; // Full jump velocity
    public final short hopStrength = 1920;  // Short hop velocity
    /**
     * 384 is 1.5 pixels per tick, per tick.
     */
    private final short gravity = 384;
    private final short minStep = 32;
    private final short friction = 98;

    public byte moveKind;        // Kind of the current path move
    public boolean landed;
    public short slip;           // Horizontal drift applied on landing

    /* --- Collision state --- */
    private boolean blocked;  // Set on landing or on reaching the level bounds
    public boolean attacked;     // True once a melee hit has landed this attack swing

    /* --- Animation state --- */
    public static byte[][][] frameIndexTable; // Per-character, per-state, per-frame sprite variant indices
    public static byte[][] frameLimits;       // Frame count of each animation
    public static byte[][] frameDelays;       // Ticks each animation cell holds before advancing

    /* --- Weapon / ammo --- */
    public byte weaponIndex;          // Currently equipped weapon slot, 0-7
    public short[] ammo;              // Current ammo/energy per weapon slot
    public short[] energy;
    public byte weaponMask;           // Bitmask of weapons that have been collected
    public byte[] weaponLevels;       // Upgrade level per weapon slot, 0-2
    public int stepX;                 // Per-tick X step while sliding
    public int stepY;                 // Per-tick Y step while sliding
    public int groundY;               // Y at which the slide ends

    /** Horizontal pixel offsets for each animation frame, used to position weapon sprites. */
    public static final byte[] offsetsX = {-1, 0, -1, 0, -1, 44, 44, 44, 44, -2, 0, 0, 44, 44, 44};
    /** Vertical pixel offsets for each animation frame. */
    public static final byte[] offsetsY = {9, 8, 8, 6, 7, 44, 44, 44, 44, 9, 8, 8, 44, 44, 44};

    /** Anchor pixel positions (x, y) for each animation frame of the hero sprite. */
    public static final byte[][] frameOffsets = {
        {7,4},{4,4},{3,3},{6,2},{7,3},{0,0},{0,1},{3,2},{3,0},{5,5},
        {1,0},{1,0},{5,5},{4,5},{1,17},{6,4},{5,4},{5,3},{6,2},{4,3},
        {7,0},{0,1},{7,2},{1,0},{5,5},{6,0},{6,0},{5,5},{3,5},{1,17}
    };

    /** Vertical pixel offset applied when drawing each weapon's sprite. */
    public static final byte[] itemOffsets = {2, 3, 3, 3, 1, 2, 3};
    /** Maximum ammo per weapon per level [weapon][level]. */
    public static final short[] limits = {0,0,0, 100,150,200, 35,45,60, 25,30,40, 40,55,70, 200,250,300, 1,1,1, 70,90,110};
    public static final short[] rewards = {0, 50, 20, 15, 20, 100, 1, 30};
    /** Ammo restored per weapon slot, used by restoreEnergy(). */
    public static final short[] rates = {0, 15, 7, 5, 8, 30, 1, 10};

    public static final byte[][] animTable = {{0,4,16,20,16,5,4,5},{0,4,16,20,16,5,4,5},{0,4,16,20,16,5,4,5}};
    public static final short[] thresholds = {0, 0, 250, 400, 700, 950, 1650, 0};
    /** Damage dealt to enemies per weapon damage level. */
    public static final byte[] damages = {3, 6, 6};

    public static short speedCap; // Maximum falling speed
    public static short turnSpeed;  // Current horizontal move speed

    /* --- Attack box geometry, indexed by attackIndex --- */
    public static final byte[] attackOffsetX  = {4, -7};
    public static final byte[] attackOffsetY  = {3, 10};
    public static final byte[] attackWidth    = {5, 8};
    public static final byte[] attackHeight   = {16, 13};

    /** Creates the hero with default game state. */
    public Hero(Game g) {
        game = g;
        turnSpeed = 1280;    // Full walk speed on start
        jumpPhase = -1;
        pathState = -2;
        hopTimer = -1;
        attackIndex = 0;
        landed = false;
        pauseTicks = 0;
        slip = 0;
        blocked = false;

        ammo = new short[8];
        energy = new short[8];
        weaponLevels = new byte[8];
        verticalSpeed = 0;
        horizontalSpeed = 0;
        immunity = 0;
        facingRight = true;
        // This matches the 20-life cap in collectItems().
        hp = 20;

        // 1792 is 7 pixels per tick.
        speedCap = 1792;
    }

    /** Allocates animation tables and loads sprite/frame data from the resource file. */
    public void initTables() {
        // The tables are static and allocated once, but loadResource() refills them on every call.
        if (frameIndexTable == null)  frameIndexTable = new byte[1][15][4];
        if (frameLimits == null)   frameLimits = new byte[1][15];
        if (frameDelays == null)   frameDelays = new byte[1][15];
        loadResource("/r");
    }

    /** Returns the hero's X position in whole pixels. */
    public short getPixelX() { return (short)(posX >> 8); }
    /** Returns the hero's Y position in whole pixels. */
    public short getCellY() { return (short)(tileRow * 14 + (subY >> 8)); }
    /** Returns the tile column under the hero's right edge. */
    public byte getColumnAhead() { return (byte)(((posX >> 8) + 4) / 22); }
    /** Returns the tile column under the hero's left edge. */
    public byte getColumnBehind() { return (byte)(((posX >> 8) - 4) / 22); }

    /**
     * Finds the Y pixel of the next solid floor below the hero.
     * Probes the current or next tile row depending on the offset inside the row.
     * @param dropping when true, a larger offset is tolerated before probing the next row
     */
    public short findFloor(boolean dropping) {
        // 238 is 17 rows of 14 pixels.
        int probed = 238; // Default when no solid row is found
        int probe = 1;
        if (dropping) probe = 5;
        // Bit r + 1 of solidRows marks a floor at y = r * 14. The probe tolerance is 1 pixel, or 5
        // pixels when dropping.
        if (subY > probe << 8) {
            // Hero is below the top of its row; look one row down
            if ((TileMap.solidRows[getColumnAhead()] & 1 << tileRow + 2) > 0 || (TileMap.solidRows[getColumnBehind()] & 1 << tileRow + 2) > 0) {
                probed = (tileRow + 1) * 14;
            }
        } else {
            // Hero is at the top of its row; look at the current row
            if ((TileMap.solidRows[getColumnAhead()] & 1 << tileRow + 1) > 0 || (TileMap.solidRows[getColumnBehind()] & 1 << tileRow + 1) > 0) {
                probed = tileRow * 14;
            }
        }
        short limit = game.getSurfaceLimit();
        short clamped = (short) game.clampSurface(probed, limit);
        short floor = game.getSafeY();
        landed = false;
        // A safe Y above the row floor wins and sets landed.
        if (floor < clamped) {
            landed = true;
            return floor;
        }
        return clamped;
    }

    /** Returns true if the hero is adjacent to a climbable tile at the feet row. */
    public boolean isClimbable() {
        int x = posX >> 8;
        int column = x / 22;
        int offset = x % 22;
        // Near a column edge (within 5 pixels), the neighbouring column must also be tile 4.
        if (offset < 5) {
            if (game.tileMap.cells[column - 1][tileRow + 1] != 4) return false;
        } else if (offset > 17) {
            if (game.tileMap.cells[column + 1][tileRow + 1] != 4) return false;
        }
        if (game.tileMap.cells[column][tileRow + 1] == 4) return true;
        return false;
    }

    /** Returns true if the tile to the left is solid and the hero's left edge is near it. */
    public boolean isLeftOpen() {
        // The result is true only when the tile to the left is solid and the left edge is within 4
        // pixels of its column start.
        if (!game.tileMap.isOpen(getTileX() - 1, tileRow + 1) && ((posX >> 8) - 4) % 22 < 4) return true;
        return false;
    }

    /** Returns true if the tile to the right is solid and the hero's right edge is near it. */
    public boolean isRightOpen() {
        // The result is true only when the tile to the right is solid and the right edge is in the
        // last 3 pixels of its column.
        if (!game.tileMap.isOpen(getTileX() + 1, tileRow + 1) && ((posX >> 8) + 4) % 22 > 18) return true;
        return false;
    }

    /** Moves the hero along the slide and checks if the slide ends. */
    public void updateSlide() {
        if (game.actionState == 1) {
            // Pressing jump during the slide ends it and starts a jump
            setState((byte) 2);
            game.actionState = facingRight ? 5 : 2;
            verticalSpeed = jumpStrength;
            horizontalSpeed = 0;
            jumpPhase = 0;
            game.applyAction(0, 1);
            return;
        }
        posX += stepX;
        subY += stepY;
        normalizeSubY();
        // The slide ends once the point 22 pixels below the position passes groundY.
        if (getCellY() + 22 > groundY) {
            // Slide has carried past the end of the surface
            setState((byte) 3);
            horizontalSpeed = 0;
            game.actionState = game.nextAction = 0;
        }
    }

    /**
     * Overrides normal input while a path move is active.
     * Walks the hero through the path states and resumes normal play at the end.
     */
    public void updateFlight() {
        if (pathState == 0) {
            // Rise phase: move the path point toward the target
            short cellY = findFloor(true);
            verticalSpeed -= 128; // Rising step; lower than normal gravity
            subY -= verticalSpeed;
            normalizeSubY();
            // Clamps onto the floor so the rise never sinks below it.
            if (getCellY() >= cellY) {
                tileRow = (byte)(cellY / 14);
                subY = cellY % 14 << 8;
            }
            pixelX += velocityX;
            pixelY += velocityY;
            // Leaves the rise once the path point is above the target or within 5 pixels (1280) of
            // it on both axes.
            if (pixelY < targetY || Math.abs(pixelX - targetX) < 1280 && Math.abs(pixelY - targetY) < 1280) {
                if (moveKind == 'a') {
                    // Move kind 'a': go straight to moving toward the target
                    pathState = 1;
                } else {
                    pathState = 3;
                    if (jumpPhase == -1) {
                        verticalSpeed = 420;
                        pathState = 2;
                    }
                }
                // Step from a point in front of the hero toward the target
                int handX = 4;
                if (!facingRight) handX = -handX;
                int handY = 1;
                // Shift binds looser than addition, so this is ((x >> 8) + handX) << 8: a point 4
                // pixels ahead of the hero, in 1/256 pixel units.
                int startX = (posX >> 8) + handX << 8;
                int startY = tileRow * 14 + (subY >> 8) + handY << 8;
                // Dividing by 10 covers the gap in about ten ticks; for example, a 100-pixel gap
                // (25600) gives 2560 per tick, which is 10 pixels.
                velocityX = (targetX - startX) / 10;
                velocityY = (targetY - startY) / 10;
            }
        } else if (pathState == 1) {
            // Move toward the target, stop on arrival
            frameIndex = 1;
            posX += velocityX;
            subY += velocityY;
            normalizeSubY();
            verticalSpeed = 0;
            if (getCellY() << 8 < targetY || Math.abs((getPixelX() << 8) - targetX) < 1280 && Math.abs((getCellY() << 8) - targetY) < 1280) {
                // Reached the target; end the path move
                setState((byte) 3);
                pathState = -2;
                stunTimer = 0;
                Game.locked = false;
                game.actionState = game.nextAction = 0;
            }
        } else if (pathState == 2) {
            // Rise at reduced speed until the upward speed runs out
            frameIndex = 1;
            verticalSpeed -= 128;
            subY -= verticalSpeed;
            normalizeSubY();
            // From 420 the speed becomes negative after four ticks (292, 164, 36, -92).
            if (verticalSpeed < 0)
                pathState = 3;
        } else if (pathState == 3) {
            // Aiming phase: check if the target is far enough to warrant a full dash
            int dy = (targetY >> 8) - getCellY();
            int dx = (targetX >> 8) - getPixelX();
            // This is the squared distance, about 39 pixels.
            int threshold = 1530; // Squared distance above which the hero dashes first
            pathState = 5;
            horizontalSpeed = 0;
            verticalSpeed = 0;
            if (dx * dx + dy * dy > threshold) {
                // The speed is set once: 16 per pixel of distance, which covers 1/16 of the
                // starting distance per tick.
                horizontalSpeed = (short)(dx << 4);
                verticalSpeed = (short)(dy << 4);
                pathState = 4;
            }
        } else if (pathState == 4) {
            // Chasing phase: move toward the target until close enough
            int dy = (targetY >> 8) - getCellY();
            int dx = (targetX >> 8) - getPixelX();
            if (dx * dx + dy * dy > 1530) {
                posX += horizontalSpeed;
                subY += verticalSpeed;
                normalizeSubY();
            } else {
                pathState = 5;
                verticalSpeed = 0;
                horizontalSpeed = 0;
            }
        } else if (pathState == 5) {
            // Step along the nearest of a few fixed directions toward the target
            frameIndex = 1;
            int moveX = 0;
            int moveY = 0;
            int rise = getCellY() - (targetY >> 8) + 1;
            int run = facingRight ? (targetX >> 8) - (getPixelX() + 9) : getPixelX() - 9 - (targetX >> 8);
            int slope;
            // 2000 lies outside the ±1945 band, so a zero run takes the horizontal step.
            if (run == 0) {
                slope = 2000;
            } else {
                // rise and run are in pixels; slope is rise/run in 1/256 units. For example, rise
                // 10 and run 20 give 128.
                slope = (rise << 8) / run;
            }
            if (slope >= -1945 && slope <= 1945) {
                if (slope > 616) {
                    moveX = 2781;
                    moveY = 447;
                } else if (slope > 333) {
                    moveX = 2494;
                    moveY = 864;
                } else if (slope > -10) {
                    moveX = 2036;
                    moveY = 1222;
                } else if (slope > -334) {
                    moveX = 2036;
                    moveY = -1222;
                } else if (slope > -617) {
                    moveX = 2494;
                    moveY = -864;
                } else if (slope > -1946) {
                    moveX = 2781;
                    moveY = -447;
                }
            } else {
                moveX = 2880;
                moveY = 0;
            }
            if (facingRight) posX += moveX; else posX -= moveX;
            subY += moveY;
            verticalSpeed = 447;
            normalizeSubY();
            // Ends with pathState = -1 and a 15-tick lock that checkTile() counts down before setting
            // pathState back to -2.
            if (slope < 0 && slope > -150) {
                // Close enough to the target Y; return to normal play
                setState((byte) 2);
                phase = 0;
                pathState = -1;
                stunTimer = 15;
                game.actionState = 0;
                game.nextAction = 0;
            }
        }
    }

    /** Switches to the airborne state and clears the immunity counter. */
    public void beginFall() {
        setState((byte) 2);
        jumpPhase = 0;
        immunity = 0;
    }

    /**
     * Full update tick for the hero. Applies gravity, wall collision, input,
     * landing, enemy stomp, item pickup, slope latching and tile checks.
     */
    public void update() {
        game.dirty = true;

        // Clamp the falling speed
        if (verticalSpeed <= -speedCap) verticalSpeed = (short)-speedCap;
        // Phase 2 means the one-shot death animation has finished (see updateAnimation()).
        if (state == 10 && phase == 2) { // 10 = dying state
            game.endLevel();
            if (game.exitReached) game.exitReached = false;
            return;
        }
        if (state == 10) { // 10 = dying state
            // Death animation is playing; suppress all input
            game.actionState = game.nextAction = 0;
            // Clears bit 7 of flags.
            game.flags &= ~0x80;
        } else {
            if (hp <= 0 && state != 10) { // 10 = dying state
                if (Game.sound.enabled && Game.sound.player != null) {
                    Game.sound.player.play(3, 1);
                }
                hp = 0;
                phase = 1;
                setState((byte) 10); // 10 = dying state
                Game.deathCount++;
                return;
            }
            // The path move runs whenever pathState is 0-5; both -1 and -2 count as inactive.
            if (pathState >= 0) {
                // Path move is active; hand off input entirely to updateFlight()
                updateFlight();
                collectItems();
            } else if (state == 6) { // 6 = slide state
                updateSlide();
                checkTile();
                collectItems();
            } else {
                if (state == 11 && !attacked) { // 11 = melee state
                    // Melee attack in progress; stop moving and attempt a hit
                    game.actionState = game.nextAction = 0;
                    horizontalSpeed = 0;
                    attackIndex = 1;
                    attackNearby();
                } else if (state == 9) {
                    // Clear to the next state after enough ticks have elapsed
                    if (++stuckTicks > 6) {
                        if (jumpPhase == -1) setState((byte) 0);
                        else {
                            horizontalSpeed = 0;
                            verticalSpeed = 0;
                            setState((byte) 3);
                            jumpPhase = 0;
                        }
                    } else {
                        game.actionState = 0;
                    }
                }
                // State 8 keeps the hero drifting in the facing direction without input.
                if (game.actionState == 5 || game.nextAction == 5 || state == 8 && facingRight) { // 5 = right
                    // Rightward input: move the hero to the right
                    if (state == 4) game.actionState = 0;
                    if (!facingRight || state != 1) {
                        // Per-tick speeds: 512 (2 pixels) while gliding, 256 (1 pixel) in state 8,
                        // and 1280 (5 pixels) otherwise.
                        if (jumpPhase == 2) turnSpeed = 512;
                        else if (state == 8) turnSpeed = 256;
                        else if (jumpPhase > -1) turnSpeed = 1280;
                        else {
                            setState((byte) 1);
                            turnSpeed = 1280;
                            phase = 0;
                        }
                        horizontalSpeed = turnSpeed;
                        facingRight = true;
                    }
                } else if (game.actionState == 2 || game.nextAction == 2 || state == 8 && !facingRight) { // 2 = left
                    // Leftward input: mirror of the rightward branch
                    if (state == 4) game.actionState = 0;
                    if (facingRight || state != 1) {
                        if (jumpPhase == 2) turnSpeed = 512;
                        else if (state == 8) turnSpeed = 256;
                        else if (jumpPhase > -1) turnSpeed = 1280;
                        else {
                            setState((byte) 1);
                            turnSpeed = 1280;
                            phase = 0;
                        }
                        horizontalSpeed = (short)-turnSpeed;
                        facingRight = false;
                    }
                } else if (game.actionState == 0) {
                    // No directional input: decelerate by friction
                    if (jumpPhase == 2) horizontalSpeed = facingRight ? (short)512 : (short)-512;
                    else if (jumpPhase >= 0) {
                        // Airborne drift decays by 98 per tick; from 1280 it stops after 13 ticks.
                        if (horizontalSpeed > 0) horizontalSpeed -= friction;
                        else if (horizontalSpeed < 0) horizontalSpeed += friction;
                        if (horizontalSpeed <= friction && horizontalSpeed >= -friction)
                            horizontalSpeed = 0;
                    } else {
                        horizontalSpeed = 0;
                    }
                    if (state == 1) setState((byte) 0);
                }
                if (game.actionState == 1) {
                    // Jump pressed: full jump from the ground, second jump in the air
                    if (jumpPhase == -1) {
                        // The jump moves the hero by 2176, 1792, 1408, 1024, 640 and 256 after
                        // gravity, a peak of about 28 pixels.
                        verticalSpeed = jumpStrength;
                        jumpPhase++;
                    } else if (jumpPhase == 0) {
                        if (Game.hardMode) verticalSpeed = jumpStrength;
                        else {
                            // Short hop; states 8 and 11 keep their animation
                            verticalSpeed = hopStrength;
                            if (state != 8 && state != 11) {
                                phase = 1;
                                setState((byte) 13);
                            }
                        }
                        jumpPhase = (byte)(jumpPhase + 1);
                    }
                    game.applyAction(0, 1);
                }
                // On the first ticks after landing, this returns before collision, gravity,
                // pickups and checkTile() run.
                if (state == 4 && jumpPhase >= 0) {
                    if (frameTimer > 2) setState((byte) 2);
                    phase = 0;
                    return;
                }
                if (horizontalSpeed != 0) {
                    // Collision probe: find the wall column in the direction of travel
                    probeX = facingRight ? getColumnAhead() : getColumnBehind();
                    // Chooses the current row or the next one by comparing the in-row offset with
                    // the walk speed.
                    if (subY < turnSpeed)
                        probeY = tileRow;
                    else
                        probeY = (byte)(tileRow + 1);
                    // Columns 0-27 span 616 pixels. Below row 17, only the exact top of row 17
                    // allows horizontal movement.
                    if (probeX < 0 || probeX > 27 || !game.tileMap.isOpen(probeX, probeY) || !(tileRow < 17 || tileRow == 17 && subY == 0)) {
                        horizontalSpeed = 0;
                        if (facingRight) {
                            // Puts the right edge 1 pixel short of the wall column; for example,
                            // probeX 5 gives x 105, edge 109, with the wall starting at 110.
                            if (getColumnAhead() == probeX) posX = (probeX * 22 - 4) - 1 << 8;
                        } else {
                            // For example, probeX 5 gives x 137 with the left edge at 133, while
                            // the wall covers pixels 110-131.
                            if (getColumnBehind() == probeX) posX = (probeX * 22 + 22 + 4) + 1 << 8;
                        }
                    } else {
                        // Moves first, then undoes the step if a platform, a blocker or a solid
                        // column is found at the new spot.
                        posX += horizontalSpeed;
                        probeX = facingRight ? getColumnAhead() : getColumnBehind();
                        if (game.findBlock() != -1 || game.isBlockedAhead() || !game.tileMap.isOpen(probeX, probeY))
                            posX -= horizontalSpeed;
                    }
                    if (probeX >= 27) blocked = true;
                    if (probeX == 0) blocked = true;
                }
                if (hopTimer >= 0 && state != 11) updateHopTimer();
                short cellY = findFloor(false);
                // A floor more than 7 pixels below does not count as standing on it.
                if (cellY - getCellY() > 7) landed = false;
                if (landed && jumpPhase == -1) {
                    // Standing on the surface: snap to it and apply the drift
                    if (state == 3) state = 0;
                    // The +1 rounds onto the row grid; for example, floor 41 gives row 3 with
                    // offset 0, which is y 42.
                    tileRow = (byte)((cellY + 1) / 14);
                    subY = (cellY + 1) % 14 << 8;
                    posX += slip << 8;
                    verticalSpeed = 0;
                    // Pushes 1 pixel out of a solid column on either side after the drift.
                    if (!game.tileMap.isOpen(getColumnBehind(), tileRow)) {
                        posX += 256;
                    } else if (!game.tileMap.isOpen(getColumnAhead(), tileRow))
                        posX -= 256;
                } else {
                    if ((jumpPhase >= 0 || getCellY() < cellY) && immunity == 0) {
                        // Airborne: apply gravity
                        if (jumpPhase == 2) verticalSpeed = -768;
                        else verticalSpeed -= gravity;
                        subY -= verticalSpeed;
                        // While rising, a solid tile in the current row at either edge cancels
                        // this tick's move and the upward speed.
                        if (verticalSpeed > 0 && (!game.tileMap.isOpen(getColumnAhead(), tileRow) || !game.tileMap.isOpen(getColumnBehind(), tileRow))) {
                            subY += verticalSpeed;
                            verticalSpeed = 0;
                        }
                        // A single wrap per tick is enough while a tick's move stays under one row
                        // (3584 = 14 pixels << 8). Falls are capped at 1792 and jumps start at
                        // 2560.
                        if (subY < 0) {
                            // Stepped into the row above; adjust tile coordinates
                            subY += 3584;
                            tileRow--;
                            if (tileRow < 0) {
                                tileRow = 0;
                                subY = 0;
                            }
                            if (tileRow == 0) blocked = true;
                        } else if (subY > 3584) {
                            subY -= 3584;
                            tileRow++;
                        }
                        if (jumpPhase == -1)
                            jumpPhase = 0;
                        if (state != 11 && state != 14) {
                            if (jumpPhase == 0 && state != 8) setState((byte) 2);
                            // The net effect is that facingRight stays true only if it was already
                            // true and actionState is not 2.
                            if (game.actionState != 2 && facingRight) {
                                if (game.actionState == 5 || facingRight)
                                    facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            // State 13 from the short hop becomes state 12 in resetAttack(), so
                            // gliding starts only after a second jump whose animation has
                            // finished.
                            if (verticalSpeed <= 0 && jumpPhase == 1 && !Game.hardMode && state == 12) {
                                // Enter the slow, fixed-speed descent
                                jumpPhase = 2;
                            } else if (verticalSpeed <= -1024 && jumpPhase != 2) {
                                // Falling fast: switch to state 3
                                setState((byte) 3);
                            }
                        }
                    }
                    if (immunity == 0) {
                        if (state != 11 && verticalSpeed < 0 && state != 10) { // 11 = melee state, 10 = dying state
                            // Landing on an enemy while falling
                            for (int i = 0; i < Game.actorCount; i++) {
                                // There is no break, so each enemy below the hero is processed in
                                // the same tick.
                                if (game.actors[i].state != 2 && game.isTargetable(i)) {
                                    // Falling hero above the enemy: bounce off it
                                    if (game.actors[i].getY() > getCellY()) {
                                        verticalSpeed = 0;
                                        horizontalSpeed = 0;
                                        setState((byte) 3);
                                        jumpPhase = 0;
                                        if (getPixelX() > game.actors[i].getX()) {
                                            // Enemy is to the left; push it to the left
                                            game.actors[i].knockback = -10;
                                            // The second test runs after the first move, so a step
                                            // into a solid column is undone. If the column ahead
                                            // was already solid, the hero instead moves 510 (about
                                            // 2 pixels) back.
                                            if (game.tileMap.isOpen(getColumnAhead(), tileRow))
                                                posX += 510;
                                            if (!game.tileMap.isOpen(getColumnAhead(), tileRow))
                                                posX -= 510;
                                        } else {
                                            // Enemy is to the right; push it to the right
                                            game.actors[i].knockback = 10;
                                            if (game.tileMap.isOpen(getColumnBehind(), tileRow))
                                                posX -= 510;
                                            if (!game.tileMap.isOpen(getColumnBehind(), tileRow))
                                                posX += 510;
                                        }
                                    }
                                }
                            }
                        }
                        if (getCellY() >= cellY && verticalSpeed < 0) {
                            // Reached the floor while falling; land
                            tileRow = (byte)(cellY / 14);
                            subY = cellY % 14 << 8;
                            blocked = true;
                            verticalSpeed = 0;
                            jumpPhase = -1;
                            if (state == 3 || state == 2 || state >= 11 && state <= 14) {
                                if (jumpPhase == 2) jumpPhase = 1;
                                setState((byte) 4);
                                phase = 1;
                            }
                        }
                    }
                }
                if (state == 10) return; // 10 = dying state
                collectItems();

                if (pauseTicks == 0) {
                    int x = posX >> 8;
                    // Latch onto a sloped platform when falling onto it
                    if (jumpPhase >= 0 && verticalSpeed < 0) {
                        // Platforms are tried from index 3 down, and the first one that matches
                        // wins.
                        for (int i = 3; i >= 0; i--) {
                            if (game.platformStart[i] == -1) continue;
                            boolean movingPositive = (game.platformEnd[i] - game.platformStart[i]) > 0;
                            boolean insidePlatformX = movingPositive
                                    ? (x > game.platformStart[i] && x < game.platformEnd[i])
                                    : (x < game.platformStart[i] && x > game.platformEnd[i]);
                            if (!insidePlatformX) continue;
                            // platformY is a line through the platform in 1/256 pixel units. It is
                            // compared with the point 11 pixels below the hero.
                            int platformY = game.platformRise[i] * x / game.platformRun[i] + game.platformOffset[i];
                            // Latches only if the platform is closer than this tick's fall, so a
                            // slow fall cannot skip over it.
                            if (Math.abs(platformY - (getCellY() + 11 << 8)) >= -verticalSpeed) continue;
                            // 5632 is 22 << 8, which places the hero's position 22 pixels above
                            // the platform line.
                            int newY = platformY - 5632;
                            tileRow = (byte)((newY >> 8) / 14);
                            subY = (newY >> 8) % 14 << 8;
                            jumpPhase = -1;
                            setState((byte) 6); // 6 = slide state
                            verticalSpeed = 0;
                            horizontalSpeed = 0;
                            facingRight = movingPositive;
                            // Ticks for the slide at 1920 per tick; for example, a 96-pixel span
                            // gives 24576 / 1920 = 12 ticks. stepX and stepY spread the platform's
                            // rise and run over those ticks.
                            int duration = (Math.abs(game.platformEnd[i] - game.platformStart[i]) << 8) / 1920;
                            stepX = (game.platformRun[i] << 8) / duration;
                            stepY = game.platformRise[i] / duration;
                            groundY = game.platformEndY[i];
                            break;
                        }
                    }
                } else {
                    pauseTicks--; // Count down and skip slope latching
                }

                checkTile();
            }
        }
    }

    /** Checks what special tile the hero is standing on and triggers the appropriate effect. */
    public void checkTile() {
        byte cellX = getTileX();
        // The row is taken 22 pixels below the hero position.
        byte cellY = (byte)((getCellY() + 22) / 14);
        if (stunTimer > 0) {
            game.hudDirty = true;
            Game.locked = true;
            if (--stunTimer <= 0) {
                pathState = -2;
                stunTimer = 0;
                Game.locked = false;
            }
        }
        short tileId = game.tileMap.tileAt(cellX, cellY);
        Game.inputBlocked = false;
        if (tileId >= 56 && tileId <= 61) {
            if (game.level == 10 && cellX == 17 && cellY == 12 && tileId == 58) { // level 10 special tile; skip all effects
            } else {
                // Lock input for a few ticks
                pathState = -1;
                // The decrement above runs before this reset, so standing on these tiles keeps the
                // lock armed. It expires 10 ticks after the hero leaves them.
                stunTimer = 10;
            }
        } else if (tileId == 8) { // damaging tile
            verticalSpeed = jumpStrength;
            jumpPhase = 0;
            phase = 1;
            setState((byte) 2);
            game.spawnShot(posX, getCellY() << 8, 30);
            if (!Game.infinite) hp--;
            game.hudDirty = true;
        } else if (tileId == -125 || tileId == -122) { // tiles that block input
            Game.inputBlocked = true;
            Game.fireHeld = false;
            Game.lastFired = -1;
            if (game.holdingItem) {
                game.dropItem();
            }
        } else {
            byte baseRow = (byte)(cellY - 1);
            byte maxRow = (byte)(baseRow + 2);
            // Scans three rows, one below the feet row, the feet row and one above, from the
            // lowest up. A weapon tile returns early and skips the exit check below.
            while (maxRow >= baseRow) {
                short target = game.tileMap.tileAt(cellX, maxRow);
                if (target != 99 && target != 100) {
                    if (target >= 77 && target <= 96 && game.hasWeapon(target - 77)) {
                        game.bonusTimer = Game.weaponDelay[target - 77];
                        game.startAnim(Game.hitDelays[target - 77], game.level == 3 ? 11 : game.level == 10 ? 9 : -1);
                        game.collectItem(target - 77);
                        return;
                    }
                    maxRow--;
                    continue;
                }
                // Checkpoint tile: remember the respawn position and scroll
                game.respawnMarker = game.currentMarker;
                game.respawnColumn = cellX;
                game.respawnRow = baseRow;
                if (cellX < 1) {
                    game.respawnScrollX = 0;
                } else {
                    // Keeps one column to the left of the checkpoint on screen; for example,
                    // column 5 gives -88.
                    game.respawnScrollX = (short)(-22 * (cellX - 1));
                }
                if (baseRow < 6) {
                    game.respawnScrollY = 0;
                    break;
                }
                // Rows 0-5 need no vertical scroll; for example, row 8 scrolls by -42, which is
                // three rows.
                game.respawnScrollY = (short)(-14 * (baseRow - 5));
                break;
            }
        }

        // Reaching the bottom row with finishReady enters state 10 with phase 1. After the
        // animation holds (phase 2), update() calls endLevel().
        if (tileRow >= 17 && game.finishReady) {
            game.exitReached = true;
            setState((byte) 10); // 10 = dying state
            phase = 1;
            return;
        }
    }

    /** Advances the animation cycle, handling looping, one-shot completion, and the final hold. */
    public void updateAnimation() {
        if (phase == 2) return;
        if (state == 14) verticalSpeed = 0;
        frameTimer++;
        // A frame advances only when frameTimer exceeds the delay, so a delay of 2 holds each
        // frame for 3 ticks.
        if (frameTimer > frameDelays[type][state]) {
            frameTimer = 0;
            frameIndex++;
            if (frameIndex >= frameLimits[type][state]) {
                // Phase 0 loops. Phase 1 is one-shot: it holds the last frame, marks phase 2 and
                // lets resetAttack() pick the next state.
                if (phase == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex--;
                    phase = 2;
                    resetAttack();
                }
            }
            game.dirty = true;
        }
    }

    /** Draws the path segments, the hero sprite body and the weapon sprite. */
    public void paint(Graphics g) {
        int drawX = (posX >> 8) - 11 + Game.cameraX;
        int drawY = tileRow * 14 + (subY >> 8) + Game.cameraY - 6;
        if (state == 6) drawY += 7; // 6 = slide state; draw lower
        if (pathState >= 0) {
            int sy = 8;
            int sx = 8;
            int dx = 13;
            if (!facingRight) dx = 22 - dx;
            int dy = 3;
            // Start and end points of the segment chain
            int ix0 = ((drawX + dx) - (sx >> 1)) << 8;
            int iy0 = ((drawY + dy) - (sy >> 1)) << 8;
            int ix1 = pixelX + (Game.cameraX << 8);
            int iy1 = pixelY + (Game.cameraY << 8);
            if (pathState == 0) iy0 += 2304;
            // Shifts the end point 2 pixels (sx << 6) when facing right and 4 pixels when facing
            // left.
            int rx = facingRight ? ix1 - (sx << 6) : ix1 - (sx << 7);
            int ry = iy1;
            // Ten pieces with nine gaps: the first sits at the start and the tenth at the end.
            int tx = (rx - ix0) / 9;
            int ty = (ry - iy0) / 9;
            // Draw 10 segments toward the path point, clipped below the status bar
            for (int l = 0; l < 10; l++) {
                int yClip = 0;
                int y1 = iy0;
                // Pieces whose top is above y 20 are cropped at the status bar and skipped once
                // fully hidden.
                if (y1 >> 8 < 20) {
                    yClip = 20 - (y1 >> 8);
                    y1 = 5120;
                }
                if (yClip < sy && yClip >= 0) {
                    g.setClip(ix0 >> 8, y1 >> 8, sx, sy - yClip);
                    // The clip exposes one 8x8 cell of the sprite sheet, 48 pixels down.
                    g.drawImage(Game.sprites, ix0 >> 8, (y1 >> 8) - sy * 6 - yClip, 0);
                }
                ix0 += tx;
                iy0 += ty;
            }
            // Draw the end piece at the last segment position
            int fcx = (targetX >> 8) + Game.cameraX;
            int fcy = (targetY >> 8) + Game.cameraY;
            int lx = (ix0 - tx) >> 8;
            int ly = (iy0 - ty) >> 8;
            int cy = 0;
            int cy1 = ly - (sy >> 1);
            if (cy1 < 20) { cy = 20 - cy1; cy1 = 20; }
            if (cy < sy && cy >= 0) {
                g.setClip(lx, cy1, sx, sy - cy);
                if (facingRight)
                    g.drawImage(Game.sprites, lx, cy1 - sy * 5 - cy, 0);
                else
                    g.drawImage(Game.sprites, lx - 8, cy1 - cy, 0);
            }
        }
        // Odd frameCounter values skip the body, which makes it blink. Nothing is drawn above the
        // 20-pixel status bar.
        if (drawY + 22 > 20 && drawY < 176 && frameCounter % 2 == 0) {
            g.setClip(0, 20, 132, 156);
            int frame = frameIndexTable[type][state][frameIndex];
            if (!facingRight) frame += 15; // Frames 15-29 are the mirrored set
            int dy1 = drawY + frameOffsets[frame][1];
            if (dy1 + Game.heroFrames[frame].getHeight() > 20)
                g.drawImage(Game.heroFrames[frame], drawX + frameOffsets[frame][0], drawY + frameOffsets[frame][1], Graphics.TOP | Graphics.LEFT);
        }
        if (weaponIndex == 0) return;
        int wox = offsetsX[frameIndexTable[type][state][frameIndex]];
        int woy = offsetsY[frameIndexTable[type][state][frameIndex]];
        if (state == 6) woy += 7; // 6 = slide state; same Y correction as the body sprite
        // An offset of 44 marks frames that show no weapon.
        if (wox == 44 || woy == 44) return;
        int w2 = 12;
        // Facing left mirrors the 12-pixel weapon sprite to the other side of x.
        int weaponX = (posX >> 8) + Game.cameraX - wox - w2;
        if (facingRight) weaponX = (posX >> 8) + Game.cameraX + wox;
        int weaponY = tileRow * 14 + (subY >> 8) + Game.cameraY - 6 + woy;
        int weaponFrame = weaponIndex - 1;
        // There are seven weapon frames per direction.
        if (!facingRight) weaponFrame += 7;
        if (weaponY + itemOffsets[weaponIndex - 1] + Game.weaponFrames[weaponFrame].getHeight() > 20)
            g.drawImage(Game.weaponFrames[weaponFrame], weaponX, weaponY + itemOffsets[weaponIndex - 1], Graphics.TOP | Graphics.LEFT);
    }

    /** Triggers the first tile of kind 97 or 98 found in front of the hero. */
    public void throwHook() {
        boolean flag = true;
        if (facingRight) {
            int startColumn = getColumnAhead();
            if ((posX >> 8) % 22 > 11)
                startColumn++;
            // Searches three columns outward and four rows upward from the hero's row. It starts
            // one column further past the tile midpoint, and only the first tile of kind 97 or 98
            // found is broken.
            for (int column = startColumn; column < startColumn + 3 && flag; column++) {
                for (int row = tileRow; row >= tileRow - 3 && flag; row--)
                    if (column >= 0 && row >= 0) {
                        short tile = game.tileMap.tileAt(column, row);
                        if (tile == 97 || tile == 98) {
                            game.hookTo(column, row, tile);
                            flag = false;
                        }
                    }

            }

        } else {
            int startColumn = getColumnBehind();
            if ((posX >> 8) % 22 < 11)
                startColumn--;
            for (int column = startColumn; column > startColumn - 3 && flag; column--) {
                for (int row = tileRow; row >= tileRow - 3 && flag; row--)
                    if (column >= 0 && row >= 0) {
                        short tile = game.tileMap.tileAt(column, row);
                        if (tile == 97 || tile == 98) {
                            game.hookTo(column, row, tile);
                            flag = false;
                        }
                    }

            }

        }
    }

    /** Fires the current weapon; returns false when it has no ammo. */
    public boolean fireWeapon() {
        byte level = weaponLevels[weaponIndex];
        if (ammo[weaponIndex] <= 0)
            return false;
        // Slide, shooting and jump animations are kept rather than replaced by state 7.
        if (state != 6 && state != 7 && state != 12 && state != 13) {
            setState((byte) 7); // 7 = shooting state
            phase = 0;
        }
        switch (weaponIndex) {
            case 1:
                // The shot kind is 3 * (weapon - 1) + level. It spawns 11 pixels (2816) ahead for
                // weapons 1 and 4, otherwise 1 pixel, and 4 pixels below the top.
                game.spawnShot(posX + (facingRight ? 2816 : -2816), (getCellY() << 8) + 1024, 0 + level);
                break;

            case 2:
                game.spawnShot(posX + (facingRight ? 256 : -256), (getCellY() << 8) + 1024, 3 + level);
                break;

            case 3:
                game.spawnShot(posX + (facingRight ? 256 : -256), (getCellY() << 8) + 1024, 6 + level);
                break;

            case 4:
                game.spawnShot(posX + (facingRight ? 2816 : -2816), (getCellY() << 8) + 1024, 9 + level);
                // At level 2 this weapon fires two shots per call.
                if (ammo[weaponIndex] > 0 && level == 2)
                    game.spawnShot(posX + (facingRight ? 2816 : -2816), (getCellY() << 8) + 1024, 9 + level);
                break;

            case 5:
                // Alternates between two heights 4 pixels apart by ammo parity.
                game.spawnShot(posX + (facingRight ? 256 : -256), (getCellY() << 8) + 1024 + (ammo[weaponIndex] % 2) * 1024, 12 + level);
                break;

            case 6:
                game.spawnShot(posX + (facingRight ? 256 : -256), (getCellY() << 8) + 1024, 15 + level);
                break;

            case 7:
                game.spawnShot(posX + (facingRight ? 256 : -256), (getCellY() << 8) + 1024, 18 + level);
                break;
        }
        return true;
    }

    /** Melee-strikes every eligible enemy within the attack box. */
    public void attackNearby() {
        // Only states 0-3 start a swing, and state 11 continues one.
        if (state >= 4 && state != 11) return;
        game.setMusic(-1);
        if (state != 11) { // 11 = melee state; first tick, set up the animation
            phase = 1;
            setState((byte) 8);
        }
        int height = 8;
        int width = 8;
        for (int i = Game.actorCount - 1; i >= 0; i--) {
            byte enemyType = game.actors[i].type;
            if (enemyType == -1 || game.actors[i].state == 5) continue;
            int enemyX = game.actors[i].getX() - Enemy.E_LEFT_OFFSET_X[enemyType];
            int enemyY = game.actors[i].getY() + Enemy.E_LEFT_OFFSET_Y[enemyType];
            byte enemyWidth = Enemy.E_LEFT_HIT_WIDTH[enemyType];
            byte enemyHeight = Enemy.E_LEFT_HIT_HEIGHT[enemyType];
            // A cheap range check (33 pixels across, 14 pixels down) runs before hitCheck.
            if (Math.abs(enemyX - getPixelX()) <= 33 && Math.abs(enemyY - getCellY()) <= 14 && game.hitCheck(enemyX, enemyY, enemyWidth, enemyHeight, (posX >> 8) + (facingRight ? attackOffsetX[attackIndex] : - attackOffsetX[attackIndex] - attackWidth[attackIndex]),
                            getCellY() + attackOffsetY[attackIndex], attackWidth[attackIndex], attackHeight[attackIndex])) {
                attacked = true;
                if (state == 11) { // 11 = melee state
                    // State 11 uses weaponLevels[1] and other states use weaponLevels[0]. damages
                    // has 3 entries, for levels 0-2.
                    game.actors[i].hp -= damages[weaponLevels[1]];
                } else {
                    game.actors[i].hp -= damages[weaponLevels[0]];
                }
                hitEnemy(i);
            }
        }

        if (game.level == 12) { // Level 12 also checks the attack box against the level
            // Facing left mirrors the box; for example, box 0 spans x - 9 to x - 4.
            int boxX = (posX >> 8) + (facingRight ? attackOffsetX[attackIndex] : - attackOffsetX[attackIndex] - attackWidth[attackIndex]);
            int boxY = getCellY() + attackOffsetY[attackIndex];
            width = attackWidth[attackIndex];
            height = attackHeight[attackIndex];
            game.hitArea(boxX, boxY, width, height);
        }
        if (jumpPhase == -1)
            game.actionState = 0;
    }

    /**
     * Knocks enemy i away from the hero after its lives were lowered, and kills it at 0 lives.
     * Melee swings and weapon shots share this.
     */
    public void hitEnemy(int i) {
        byte enemyType = game.actors[i].type;
        if (game.actors[i].posX > posX)
            game.actors[i].knockback = 10;
        else
            game.actors[i].knockback = -10;
        if (game.actors[i].hp <= 0) {
            if (Game.sound.enabled && Game.sound.player != null) {
                Game.sound.player.play(3, 1);
            }
            game.actors[i].setState((byte) 5); // 5 = destroyed state
            game.actors[i].phase = 1;
            // Type 4 is not counted as a kill. Level 0 drops nothing.
            if (enemyType != 4) {
                Game.kills++;
                Game.totalKills++;
                if (game.level != 0) {
                    for (int drop = 0; drop < Enemy.E_WALK_ANIM[game.actors[i].variant]; drop++)
                        game.spawnPickup(game.actors[i].getX(), game.actors[i].getY(), 0);

                }
            }
        } else {
            game.actors[i].setState((byte) 4); // 4 = hit state
            game.actors[i].stuckTicks = 0;
        }
    }

    /** Picks the follow-up state when a one-shot animation ends. */
    public void resetAttack() {
        attackIndex = 0;
        // Maps the follow-up states: 7, 8, 9, 0 and 4 go to 0; 13 goes to 12; 14 goes to 11.
        if (state == 7 || state == 8 || state == 9 || state == 0 || state == 4) {
            phase = 0;
            setState((byte) 0);
        } else if (state == 13) {
            phase = 0;
            setState((byte) 12);
        } else if (state == 14) {
            phase = 0;
            setState((byte) 11);
        }
    }

    /** Advances the hop-timer and clears it after 16 ticks. */
    public void updateHopTimer() {
        hopTimer = (byte)(hopTimer + 1);
        // The timer runs from 0 to 15, then returns to -1 after 16 ticks.
        if (hopTimer > 15) {
            hopTimer = -1;
            attackIndex = 0;
        }
    }

    /** Pulls nearby pickups toward the hero and collects one that reaches him. */
    public void collectItems() {
        int pickupY = getCellY() + 3 + 20;
        for (int i = 5; i >= 0; i--) {
            byte kind = game.coinKind[i];
            int itemX = game.coinX[i];
            short speed = game.coinSpeed[i];
            // Hearts (kind 2) are left alone while lives are at the 20 cap.
            if (kind == -1 || hp == 20 && kind == 2) continue;
            if (speed == 0) {
                // Item is resting; only attract it if it is close on both axes
                if (Math.abs(itemX - posX) > 14080 || Math.abs((game.coinY[i] >> 8) - pickupY) > 22)
                    continue;
            }
            if (itemX > posX) {
                // The speed builds by 128 per tick toward the hero, up to 1536 (6 pixels per tick)
                // either way.
                if (speed > -1536)
                    speed = (short)(speed - 128);
            } else if (speed < 1536) {
                speed = (short)(speed + 128);
            }
            itemX += speed;
            // 154880 is 605 << 8, the centre of column 27.
            if (itemX >= 154880)
                itemX = 154880;
            int distance = Math.abs(itemX - posX);
            // Within 5.5 pixels (1408) horizontally counts as reaching the hero.
            if (distance <= 1408) {
                game.hudDirty = true;
                if (kind <= 1) {
                    game.score += 10;
                    Game.bonus += 10;
                    if (game.score > 99999)
                        game.score = 99999;
                } else if (kind == 2) {
                    hp += 4;
                    if (hp > 20)
                        hp = 20;
                } else {
                    restoreEnergy(1);
                }
                game.coinKind[i] = -1;
                // Only one pickup is collected per tick.
                return;
            }
            int dy = game.coinY[i] - (getCellY() + 7 << 8);
            if (distance != 0)
                game.coinY[i] += (dy * speed * (speed < 0 ? 1 : -1)) / distance;
            game.coinX[i] = itemX;
            game.coinSpeed[i] = speed;
        }

    }

    /** Refills the collected weapon with the least ammo that is not yet full. */
    private void restoreEnergy(int amount) {
        int slot = 1;
        short lowest = 9999;
        for (int index = 1; index < 8; index++)
            if (index != 6 && (weaponMask & 1 << index) > 0 && ammo[index] < lowest && ammo[index] !=  limits[index * 3 + weaponLevels[index]]) {
                lowest = ammo[index];
                slot = index;
            }

        ammo[slot] = (short)(ammo[slot] + amount * rates[slot]);
        // limits is indexed by slot * 3 + level; for example, slot 2 at level 1 caps at 45, and
        // each refill adds 7 there.
        if (ammo[slot] > limits[slot * 3 + weaponLevels[slot]])
            ammo[slot] =  limits[slot * 3 + weaponLevels[slot]];
    }

    /** Loads animation frame counts, delays and frame indices from the named resource. */
    private void loadResource(String path) {
        byte buffer[] = new byte[4];

        try {
            InputStream stream = getClass().getResourceAsStream(path);
            for (int i = 0; i < 15; i++) {
                // Record layout: frame count, delay, then count frame indices. buffer holds 4
                // bytes, matching the 4 frames per animation in frameIndexTable. read() returns -1
                // at end of stream, which becomes byte -1.
                byte count = (byte)stream.read();
                byte delay = (byte)stream.read();
                frameLimits[0][i] = count;
                frameDelays[0][i] = delay;
                try {
                    for (int j = 0; j < count; j++)
                        buffer[j] = (byte)stream.read();

                } catch (IOException e) { }
                System.arraycopy(buffer, 0, frameIndexTable[0][i], 0, count);
            }

            stream.close();
            stream = null;
            buffer = null;
        } catch (IOException e) { }
    }
}
