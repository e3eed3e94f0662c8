/*
 * Drives enemies of five types over a map of 22-pixel columns and 14-pixel rows. The animation and
 * hit tables are static and shared: resLoad allocates each one once and fills them from two
 * resources. Per call, e_action gates on distance to the player and calls e_move for gravity,
 * landing, the player bounce and a probe of the column ahead. It then applies knockback or runs
 * the AI for the current type, which reacts to the falStop, ceilHit and setStop flags that e_move
 * has just set. e_anim advances frames through frameNum and animSpd under the phase rule, e_draw
 * maps the frame ID to an image and offset, and setting type to E_NONE frees the enemy.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Actor
{

    // アクション状態
    private static final byte A_MOVE = 0; // 移動状態
    /**
     * Action states index the second dimension of frameIds, frameNum and animSpd, so those tables
     * are sized A_DIE + 1, which is 6.
     */
    private static final byte A_WALK = 1; // 歩行
    private static final byte A_JUMP = 2;
    private static final byte A_ATTACK = 3; // 攻撃オブジェクトを出す時
    private static final byte A_STUN = 4; // 攻撃を受けて吹っ飛ぶ
    private static final byte A_DIE = 5;

    // 攻撃状態
    private static final byte ATK_WALK = 0; // 歩いている状態
    private static final byte ATK_ATTACK = 1; // 攻撃中

    // キャラクター
    private static final byte E_NONE = -1;
    /**
     * Types index the per-type tables (E_MOVE_TICK, E_MOVE_SPEED, E_WAIT_SHOT and the loaded hit
     * tables), each of which is sized E_MAX. E_NONE is -1, and e_anim checks for it before
     * indexing.
     */
    private static final byte E_GARIGARI = 0; // ガリガリ(ドレリ)
    private static final byte E_BURNER = 1; // バーナー
    private static final byte E_PROMINENCE = 2; // プロミネンス
    private static final byte E_TWINKLE = 3; // トゥインクル
    private static final byte E_DOM_BOW = 4; // ドム弓
    private static final byte E_MAX = 5;

    // 攻撃の範囲(X)
    public static final byte[] E_ATK_RANGE = {6,10,16, 5, 8,10, 5, 5, 5,15,15,15,22,22,22,5,5,5,5,5,5,5,5,5,3,0,0};

    // 攻撃のダメージ
    public static final byte[] E_ATK_DAMAGE = {1, 3, 4, 4, 5, 6, 1, 3, 1, 1, 3, 1, 1, 3, 1, 1, 3, 4, 2, 3, 4, 2, 3, 4, 0, 2, 2};

    // 歩行アニメスピード
    public static final byte[] E_WALK_ANIM = {1,2,3, 1, 2, 3, 1, 1, 1, 2, 2, 2, 3, 3, 3, 1, 1, 1, 2, 2, 2, 3, 3, 3, 0};

    /**
      攻撃の回数
    */
    public static final byte[] E_ATK_WAIT = {0,0,0,0,0,0,3,1,1,3,1,1,3,1,1,3,1,1,3,1,1,3,1,1};

    // ふらふら状態の時間
    public static final byte[] E_MOVE_TICK = {10,10,10,10,10};

    // 移動スピード
    public static final short[] E_MOVE_SPEED = {0x0400, 0x0200, 0x0300, 0, 0x0200};

    // 弾を撃つまでのウエイト
    public static final byte[] E_WAIT_SHOT = { 0, 20, 5,5,0};

    // アニメパターンID
    public static byte[][][] frameIds = null;

    // アニメフレーム数
    public static byte[][]   frameNum = null;

    // アニメフレームスピード
    public static byte[][]   animSpd  = null;

    /**
     * Pixel draw offsets {x, y} used by e_draw. Set 0 applies when mode is 0 and the enemy faces
     * right, and set 1 applies otherwise; both are indexed by frame ID, plus 2 for charged attack
     * frames. Sets 2 and 3 hold the uncharged and charged attack offsets for modes other than 0,
     * indexed by uk + (frame - 8).
     */
    public static final byte[][][] frameOffsets =
    {
        {
          {6,5},{3,8},{6,7},{2,2},{4,2},{4,2},{4,2},{0,0},{0,4},{0,4},{0,1},{0,4},{7,6},{7,8},{8,4},{7,2},{3,11},{3,11}},
        {         
          {5,5},{2,8},{3,7},{1,2},{3,2},{3,2},{3,2},{1,0},{0,4},{3,4},{5,1},{5,4},{8,6},{7,8},{7,4},{5,2},{2,11},{2,11}},
        {
          {0,0},{0,0},{0,0},{3,0},{4,0},{4,3},{4,0},{4,0},{0,0},{0,3},{0,0},{0,0}},
        {
          {0,0},{0,0},{5,0},{5,0},{1,5},{4,5},{1,0},{4,0},{0,5},{0,5},{0,0},{0,0}},
    };


    // オフセットX左
    public static byte[] E_LEFT_OFFSET_X = null;

    // オフセットY左
    public static byte[] E_LEFT_OFFSET_Y = null;

    // あたり幅左
    public static byte[] E_LEFT_HIT_WIDTH = null;

    // あたり高さ左
    public static byte[] E_LEFT_HIT_HEIGHT = null;

    // オフセットX
    public static byte[] E_SHOT_LEFT_OFFSET_X = null;

    // オフセットY
    public static byte[] E_SHOT_LEFT_OFFSET_Y = null;

    // あたり幅
    public static byte[] E_SHOT_LEFT_WIDTH = null;

    // あたり高さ
    public static byte[] E_SHOT_LEFT_HEIGHT = null;

    /**
     * Game context that supplies the tile map, blocks, player, random source, shot spawning and
     * images.
     */
    private Game GM;

    /**
     * Starts as E_NONE. resLoad must have filled the static tables before a typed enemy is
     * animated, moved or drawn, because they stay null until then.
     */
    public Enemy(Game gm)
    {
        GM = gm;
        type = E_NONE;
        mode = 0;
        
        countTimer = 0;
        facingRight = true;
        charge = false;
        falStop = false;
        setStop = false;
        ceilHit = false;
        cwTimer = 0;
    }

    /**
     * Allocates a table only while it is still null, so many enemies share one set. Every call
     * still rereads "/p" and "/q" and overwrites their contents. The allocation must come first,
     * because both loaders copy into these arrays.
     */
    public void resLoad()
    {
        if (frameIds == null)
        {
            frameIds = new byte[E_MAX][A_DIE+1][5];
        }
        if (frameNum == null)
        {
            frameNum = new byte[E_MAX][A_DIE+1];
        }
        if (animSpd == null)
        {
            animSpd = new byte[E_MAX][A_DIE+1];
        }
        if(E_LEFT_OFFSET_X == null)
        {
            E_LEFT_OFFSET_X = new byte[E_MAX];
        }
        if(E_LEFT_OFFSET_Y == null)
        {
            E_LEFT_OFFSET_Y = new byte[E_MAX];
        }
        if(E_LEFT_HIT_WIDTH == null)
        {
            E_LEFT_HIT_WIDTH = new byte[E_MAX];
        }
        if(E_LEFT_HIT_HEIGHT == null)
        {
            E_LEFT_HIT_HEIGHT= new byte[E_MAX];
        }
        if (E_SHOT_LEFT_OFFSET_X == null)
        {
            E_SHOT_LEFT_OFFSET_X = new byte[E_MAX];
        }
        if (E_SHOT_LEFT_OFFSET_Y == null)
        {
            E_SHOT_LEFT_OFFSET_Y = new byte[E_MAX];
        }
        if (E_SHOT_LEFT_WIDTH == null)
        {
            E_SHOT_LEFT_WIDTH = new byte[E_MAX];
        }
        if (E_SHOT_LEFT_HEIGHT == null)
        {
            E_SHOT_LEFT_HEIGHT = new byte[E_MAX];
        }
        
        // アニメパターンのデータをロードする
        loadAnimData("/p");

        // あたり判定等のデータをロードする
        loadAnimHitData("/q");
    }

    public short getY()
    {
        // Gives the top of a 22-pixel box whose bottom sits on the bottom of the current row. For
        // example, tileRow 3 and subY 0x200 give 42 + 2 + 14 - 22 = 36.
        return (short)(tileRow * 14 + (subY >> 8) + 14 - 22);
    }

    public short getX()
    {
        return (short)(posX>>8);
    }

    public byte getColumnAhead()
    {
        // Gives the column of the point 10 px right of the centre, which e_move uses as its probe
        // when facing right. For example, pixel X 50 gives 60 / 22 = 2.
        return(byte)(((posX >> 8) + 10) / 22);
    }

    public byte getColumnBehind()
    {
        // Gives the column 10 px to the left, so pixel X 50 gives 40 / 22 = 1. Below pixel X 10
        // the negative sum truncates toward zero, which gives column 0.
        return(byte)(((posX >> 8) - 10) / 22);
    }

    /**
     * Returns the pixel Y of the nearest floor below the current row. It takes the first solid
     * tile, or else 252 (18 rows × 14), and then raises that floor to any nearer block under the
     * enemy. For example, the first solid bit at row 8 gives 112, and an overlapping block at Y 98
     * lowers the result to 98. Callers divide by 14 to get a row.
     */
    public int getFloorY(boolean check)
    {
        int ux = (posX >> 8) / 22;
        int ue = 4;
        int uw = 16;
        int uu = 0;
        boolean uc = false;
        // Only e_move's first call passes true, so footChip always describes the tile at the
        // enemy's own column and row, not the probed column.
        if (check)
        {
            footChip = GM.tileMap.tileAt(ux, tileRow);
        }
        int uk = tileRow + 1;
        // solidRows[ux] is a bitmask of solid rows, and rows 0 to 17 are scanned from the row
        // below the enemy downward.
        for (int ui = uk; ui < 18; ui++)
        {
            if ((TileMap.solidRows[ux] & (1 << ui)) > 0)
            {
                uu = ui * 14;
                uc = true;
                break;
            }
        }
        if (!uc)
        {
            uu = 18 * 14;
        }
        uk = posX >> 8;
        for (int uj = 0; uj < 20; uj++)
        {
            if (GM.blockType[uj] == -1)
            {
                continue;
            }
            // A block counts when its 16-pixel span overlaps the enemy's centre ±4 px and its top
            // lies strictly between the top of the current row and the floor found so far.
            if (GM.blockX[uj] <= uk + ue &&
                GM.blockX[uj] + uw >= uk - ue &&
                GM.blockY[uj] < uu &&
                GM.blockY[uj] > tileRow * 14)
            {
                uu = GM.blockY[uj];
            }
        }
        return uu;
    }

    /**
     * Returns true on the first active block within 22 px horizontally whose top equals uy, the
     * top of the enemy's lowest 14-pixel row. Because this is an exact Y match, only blocks
     * aligned to that row can block it.
     */
    public boolean hitsBlock()
    {
        int uw = 16;
        int uv = 16;
        int uh = 22;
        int uu = 14;
        int ue = 4;

        int ux = posX >> 8;
        int uy = getY() + 22 - uu;
        int uz = ue << 1;
        for (int ui = 19; ui >= 0; ui--)
        {
            if (GM.blockType[ui] < 0)
            {
                continue;
            }
            if (Math.abs(GM.blockX[ui] - ux) > uh)
            {
                continue;
            }
            if (GM.blockY[ui] == uy &&
                GM.hitCheck(GM.blockX[ui], GM.blockY[ui], uw, uv, ux - ue, uy, uz, uu - 1))
            {
                return true;
            }
        }
        return false;
    }

    public void e_move()
    {
        // The floor row u is read once before any movement. It also refreshes footChip for the AI
        // that runs after this call.
        int u = getFloorY(true) / 14;
        ceilHit = false;
        falStop = false;
        setStop = false;

        // Falling starts when the floor is more than one row below, which never happens for
        // E_TWINKLE. A jump already in progress continues whatever the floor. Gravity adds 0x100
        // (1 px per tick) to velY each call.
        if ((tileRow + 1 < u && type != E_TWINKLE) || state == A_JUMP)
        {
            setState(A_JUMP);
            velY += 0x100;
            subY += velY;
            normalizeSubY();
            // Landing means the enemy has reached the row directly above the floor. subY snaps to
            // 0 so that it rests exactly on that floor.
            if (tileRow + 1 == u)
            {
                velY = 0;
                subY = 0;
                setState(A_MOVE);
            }

            // プレイヤーにあたったら跳ね返す
            if (GM.hitCheck(getX() - E_LEFT_OFFSET_X[type],
                     getY() + E_LEFT_OFFSET_Y[type],
                     E_LEFT_HIT_WIDTH[type], E_LEFT_HIT_HEIGHT[type],
                     GM.player.getPixelX() - 6,
                     GM.player.getCellY() - 6 + 3, 12, 20))
            {
                // When the enemy falls onto the player, velY is halved and reversed, and velX
                // becomes 0x1FE (just under 2 px per tick) pointing away from the player. While
                // rising, velY is only reversed.
                velX = 0;
                if (velY > 0)
                {
                    velY = (short)(-velY/2);
                    if (GM.player.getPixelX() < getX())
                    {
                        velX = 0x1FE;
                        facingRight = false;
                    }
                    else
                    {
                        velX = -0x1FE;
                        facingRight = true;
                    }
                }
                else
                {
                    velY = (short)(-velY);
                }
            }
        }

        if (velX != 0)
        {
            // The probe is taken from the position before this call's horizontal move.
            probeX = (facingRight) ? getColumnAhead() : getColumnBehind();
            probeY = tileRow;

            int uw = 11;
            int uz = posX;
            if (facingRight)
            {
                // posX is shifted 11 px toward the facing direction only to measure the floor
                // there. A lower floor row ahead (v > u) sets setStop.
                posX = posX + (uw << 8);
            }
            else
            {
                posX = posX - (uw << 8);
            }
            int v = getFloorY(false) / 14;
            setStop = false;
            if (v > u)
            {
                setStop = true;
            }

            // ふらふらしている時は段差の手前で止まる
            if (knockback != 0)
            {
                if (setStop)
                {
                    velX = 0;
                }
            }

            // Restores posX, so the ledge test never moves the enemy.
            posX = uz;
            // A probe column outside 1 to 26, or not open at the current row, blocks the move and
            // raises ceilHit instead.
            if (probeX > 0 && probeX < 27 && GM.tileMap.isOpen(probeX, probeY))
            {
                posX += velX;
                // A block hit undoes the step. falStop is raised only when not jumping, so jumps
                // pass along blocks without turning the enemy.
                if (hitsBlock())
                {
                    posX -= velX;
                    if (state != A_JUMP)
                    {
                        falStop = true;
                    }
                }
            }
            else
            {
                ceilHit = true;
            }
        }
    }

    public void e_action()
    {
        int ux, uz, uh, uv;
        // A dying enemy only waits for its animation to reach phase 2, and then frees its slot.
        if (state == A_DIE)
        {
            if (phase == 2)
            {
                type = E_NONE;
            }
            return;
        }
        else if (state == A_STUN && knockback == 0)
        {
            // Recovery after knockback: once stuckTicks passes E_MOVE_TICK[type] (10 for every
            // type), the enemy returns to A_MOVE with phase 2, which freezes that animation.
            stuckTicks++;
            if (stuckTicks > E_MOVE_TICK[type])
            {
                velX = 0;
                phase = 2;
                setState(A_MOVE);
            }
            return;
        }
        // Beyond 110 px horizontally or 112 px vertically the enemy freezes in place and skips
        // movement entirely, including gravity.
        if (Math.abs(GM.player.getPixelX() - getX()) > 110 ||
            Math.abs(GM.player.getCellY() - getY()) > 112)
        {
            velY = 0;
            velX = 0;
            return;
        }
        else if (type == E_TWINKLE)
        {
            // E_TWINKLE acts only within a tighter 77 × 70 window.
            if (Math.abs(GM.player.getPixelX() - getX()) > 77 ||
                Math.abs(GM.player.getCellY() - getY()) > 70)
            {
                return;
            }
        }

        // 移動処理によるフラグ更新
        e_move();

        // Knockback overrides the type AI, and its speed shrinks with the count. For example,
        // knockback 3 gives 3, 2, then 1 px per tick toward its sign, and a wall cancels it.
        if (knockback != 0 && type != E_TWINKLE)
        {
            velX = (short)(knockback<<8);
            velY = 0;
            setState(A_STUN);

            // ふらふらしているかぎりの処理
            if (knockback > 0)
            {
                knockback--;
                facingRight = true;
            }
            else
            {
                knockback++;
                facingRight = false;
            }

            if (ceilHit)
            {
               velX = 0;
            }
            return;
        }

        // ux is the signed horizontal gap to the player. uz applies getY's 14 - 22 shift to the
        // player's Y, so uz is 0 when both stand on the same row height. uh (22) is one column and
        // uv (66) is three.
        ux = GM.player.getPixelX() - getX();
        uz = GM.player.getCellY() + 14 - 22;

        uz = uz - getY();
        uh = 22;
        uv = 66;
        if (type == E_GARIGARI)
        {
            // Flag priority is falStop, then ceilHit, then setStop. Each turn sets countTimer to
            // 10, which suppresses dashes until it counts back to 0.
            if (falStop)
            {
                facingRight = !facingRight;
                countTimer = 10;
            }
            else if (ceilHit)
            {
                if (footChip == -96)
                {
                    velY = -510;
                    setState(A_JUMP);
                    return;
                }
                facingRight = !facingRight;
                countTimer = 10;
            }
            else if (setStop)
            {
                if (footChip == -97)
                {
                    velY = -768;
                    // Leaps off a drop at four times the walk speed. For example, 0x400 << 2 =
                    // 0x1000, which is 16 px per tick.
                    velX = (short)(E_MOVE_SPEED[type] << 2);
                    if (!facingRight)
                    {
                        velX *= -1;
                    }
                    setState(A_JUMP);
                    return;
                }
                if (footChip == -96)
                {
                    // なにもしない
                }
                else
                {
                    facingRight = !facingRight;
                    countTimer = 10;
                }
            }

            if (state == A_JUMP)
            {
                return;
            }

            // Dashes right when the player is 23 to 65 px ahead and within 13 px vertically, and
            // only once the turn cooldown has expired.
            if (ux < uv && ux > uh && Math.abs(uz) < 14 &&
                countTimer == 0)
            {
                // 右ダッシュ
                if (state!=A_WALK)
                {
                    setState(A_WALK);
                }
                velX = E_MOVE_SPEED[type];
                facingRight = true;
            }
            else if (ux < -uh && ux > -uv && Math.abs(uz) < 14 &&
                     countTimer == 0)
            {
                // 左ダッシュ
                if (state != A_WALK)
                {
                    setState(A_WALK);
                }
                velX = (short)-E_MOVE_SPEED[type];
                facingRight = false;
            }
            else if (Math.abs(ux) <= uh && uz == 0)
            {
                // 接触したら攻撃オブジェクトを出して消える
                velX = 0;
                GM.addShot(posX, (getY() + 7) << 8, 21,
                         facingRight, false, 0, variant);
                type = E_NONE;
            }
            else
            {
                e_walk();
            }
            if (countTimer != 0)
            {
                countTimer--;
            }
        }
        else if (type == E_BURNER && state != A_JUMP)
        {
            // On a -95 foot chip, a player above and more than 11 px away makes the enemy jump
            // straight up at -3584. If nothing stops it, it rises 13 + 12 + … + 1 = 91 px before
            // velY reaches 0.
            if (footChip == -95)
            {
                if (uz < 0)
                {
                    if (Math.abs(ux) > 11)
                    {
                        velY = -3584;
                        velX = 0;
                        setState(A_JUMP);
                    }
                }
            }
            else if (falStop)
            {
                facingRight = !facingRight;
            }
            else if (ceilHit)
            {
                if (footChip == -96)
                {
                    velY = -1700;
                    setState(A_JUMP);
                    return;
                }
                facingRight = !facingRight;
            }
            else if (setStop)
            {
                if (footChip == -97)
                {
                    velY = -3584;
                    velX = (short)(E_MOVE_SPEED[type] << 2);
                    if (!facingRight)
                    {
                        velX *= -1;
                    }
                    setState(A_JUMP);
                    return;
                }
                else if (footChip == -96)
                {
                    // なにもしない
                }
                else
                {
                    facingRight = !facingRight;
                }
            }

            if (state == A_JUMP)
            {
                return;
            }

            // Attacks when the player is within 22 px horizontally and fewer than 14 px
            // vertically, and otherwise keeps walking.
            if (Math.abs(ux) <= uh && Math.abs(uz) <= uh &&
                  Math.abs(uz) < 14)
            {
                velX = 0;
                attackShot();
            }
            else
            {
                e_walk();
            }
        }
        else if (type == E_PROMINENCE)
        {
            // Whichever probe flag fires, the enemy stops, turns and plays A_MOVE once (phase 1).
            // While it plays, the state != A_MOVE test below keeps it from walking.
            if (ceilHit)
            {
                velX = 0;
                phase = 1;
                setState(A_MOVE);
                facingRight = !facingRight;
            }
            else if (falStop)
            {
                velX = 0;
                phase = 1;
                setState(A_MOVE);
                facingRight = !facingRight;
            }
            else if (setStop)
            {
                velX = 0;
                phase = 1;
                setState(A_MOVE);
                facingRight = !facingRight;
            }
            // homeX is an anchor in the same 8.8 units as posX, while distance is in pixels.
            int distance = Math.abs(homeX - posX)>>8;
            // ATK_WALK patrols within 66 px of homeX. ATK_ATTACK fires E_ATK_WAIT[variant] shots,
            // each counted in countTimer by attack(), then waits for A_MOVE to finish (phase 2)
            // before patrolling again. With a count of 0 no shot is fired.
            if (at == ATK_WALK)
            {
                // 攻撃前
                if (((ux > 0 && facingRight) ||
                     (ux < 0 && !facingRight)) &&
                    Math.abs(uz) < 14 && Math.abs(ux) < 66)
                {
                    velX = 0;
                    at = ATK_ATTACK;
                    countTimer = 0;
                    cwTimer = 0;
                }
                else if (((homeX > posX && !facingRight) ||
                          (homeX < posX && facingRight)) &&
                         distance >= 66)
                {
                    // homeXから66以上離れる方向なら向きを変える
                    velX = 0;
                    phase = 1;
                    setState(A_MOVE);
                    facingRight = !facingRight;
                }
                else if (state != A_MOVE || (phase == 2 && state ==A_MOVE))
                {
                    // Walking resumes only once the turn animation has frozen on its last frame.
                    e_walk();
                }
            }
            else if (at == ATK_ATTACK)
            {
                if (countTimer < E_ATK_WAIT[variant])
                {
                    attack();
                }
                else
                {
                    // 攻撃モーションおわり
                    if (phase == 2 && state == A_MOVE)
                    {
                        at = ATK_WALK;
                    }
                    else if (state != A_MOVE)
                    {
                        phase = 1;
                        setState(A_MOVE);
                    }
                }
            }
        }
        else if (type == E_TWINKLE)
        {
            // Alternates a burst of E_ATK_WAIT[variant] shots with a pause.
            if (at == ATK_WALK)
            {
                if (countTimer < E_ATK_WAIT[variant])
                {
                    attack();
                }
                else
                {
                    countTimer = 0;
                    at = ATK_ATTACK;
                }
            }
            if (at == ATK_ATTACK)
            {
                // The pause lasts until countTimer passes 10, counting from the call where the
                // burst ended. Facing then cycles right, right charged, left, then right again.
                if (countTimer++ > 10)
                {
                    if (facingRight && !charge)
                    {
                        charge = true;
                    }
                    else if (facingRight)
                    {
                        facingRight = false;
                        charge = false;
                    }
                    else
                    {
                        facingRight = true;
                    }
                    at = ATK_WALK;
                    countTimer = 0;
                }
            }
        }
        else if (type == E_DOM_BOW)
        {
            if (falStop)
            {
                facingRight=!facingRight;
            }
            else if (ceilHit)
            {
                facingRight = !facingRight;
            }
            else if (setStop)
            {
                facingRight = !facingRight;
            }
            // On top of the probe flags, the enemy turns at random with roughly a 1-in-20 chance
            // per call.
            int ur = Math.abs(this.GM.rand.nextInt());
            if (ur % 20==0)
            {
                facingRight = !facingRight;
            }
            e_walk();
        }
    }

    public void e_anim()
    {
        // Phase 2 freezes the animation on its current frame until a caller changes phase. An
        // empty slot only clears its counters.
        if (phase == 2)
        {
            return;
        }
        if (type == E_NONE)
        {
            frameTimer = 0;
            frameIndex = 0;
            return;
        }
        frameTimer++;
        // A frame lasts animSpd + 1 calls, so a speed of 2 advances every third call.
        if (frameTimer > animSpd[type][state])
        {
            frameTimer = 0;
            frameIndex++;
            if (frameIndex >= frameNum[type][state])
            {
                // Phase 0 loops back to frame 0. Any other phase holds the last frame and sets
                // phase 2, the signal the Prominence logic waits for.
                if (phase == 0)
                {
                    frameIndex = 0;
                }
                else
                {
                    frameIndex--;
                    phase = 2;
                }
                // Finishing an attack animation always returns to A_MOVE. A Burner also turns
                // around and sets countTimer to 20.
                if (state == A_ATTACK)
                {
                    setState(A_MOVE);
                    if (type == E_BURNER)
                    {
                        facingRight = !facingRight;
                        countTimer = 20;
                    }
                }
            }
            // dirty is raised only when the frame index changes.
            GM.dirty = true;
        }
    }

    public void e_draw(Graphics ug, int utick)
    {
        byte uk;
        Image uim;
        int uh;
        boolean uke;
        byte[] uo;

        // Screen position is the world position plus the camera. The 11 px shift takes X from the
        // enemy's centre to the left edge of its 22-pixel sprite.
        int ux = getX() + Game.cameraX - 11;
        int uy = getY() + Game.cameraY;
        if (ux < -22 || ux > 132)
        {
            return;
        }
        if (uy < -22 || uy > 176)
        {
            return;
        }
        // Skips any sprite whose bottom is at or above screen Y 20.
        if (uy+22 <= 20 || uy >= 176)
        {
            return;
        }
        // Draws only when frameTick's lowest bit is set. frameTick is not changed in this file.
        if ((frameTick & 1)> 0)
        {
            byte frame = frameIds[type][state][frameIndex];
            // Frame IDs 8 and 9 are attack frames drawn from the attack image sets, and every
            // other ID comes from enemyImages.
            if (frame==8 || frame==9)
            {
                uh = 1;
            }
            else
            {
                uh = 0;
            }

            uke = false;
            if (mode == 0 && facingRight)
            {
                uke = true;
            }
            if (uh == 0)
            {
                uo = frameOffsets[uke ? 0 : 1][frame];
                // enemyImages holds 14 right-facing images followed by 14 left-facing ones, and
                // IDs from 8 up are shifted down by 4. For example, frame 10 maps to image 6
                // facing right and to image 20 facing left.
                uim = this.GM.enemyImages[(frame < 8 ? frame : frame - 4) + (uke ? 0 : 14)];
            }
            else
            {
                if (uke)
                {
                    uo = frameOffsets[0][frame + (charge ? 2 : 0)];
                    if (charge)
                    {
                        uim = this.GM.chargeAttackImages[frame - 8];
                    }
                    else
                    {
                        uim = this.GM.attackImages[frame - 8];
                    }
                }
                else
                {
                    switch (mode)
                    {
                        case 0:
                            uo = frameOffsets[1][frame + (charge ? 2 : 0)];
                            if (charge)
                            {
                                uim = this.GM.chargeAttackImages[frame - 8 + 2];
                            }
                            else
                            {
                                uim = this.GM.attackImages[frame - 8 + 2];
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        default:
                            // Modes 1 to 3 choose a base uk per mode and direction (0/2, 8/10,
                            // 4/6). For example, mode 2 facing left on frame 9 gives uk 10, offset
                            // set 2 index 11 and image 15.
                            uk = 0;
                            if (mode == 1)
                            {
                                if (facingRight)
                                {
                                    uk = 0;
                                }
                                else
                                {
                                    uk = 2;
                                }
                            }
                            else if (mode == 2)
                            {
                                if (facingRight)
                                {
                                    uk = 8;
                                }
                                else
                                {
                                    uk = 10;
                                }
                            }
                            else if (mode == 3)
                            {
                                if (facingRight)
                                {
                                    uk = 4;
                                }
                                else
                                {
                                    uk = 6;
                                }
                            }
                            uo = frameOffsets[charge ? 3 : 2][uk + (frame - 8)];
                            if (charge)
                            {
                                uim = this.GM.chargeAttackImages[uk + (frame - 8) + 4];
                            }
                            else
                            {
                                uim = this.GM.attackImages[uk + (frame - 8) + 4];
                            }
                            break;
                    }
                }
            }
            // 上端のクリッピング判定
            if (uy + uo[1] + uim.getHeight() > 20)
            {
                ug.drawImage(uim, ux + uo[0], uy + uo[1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void e_walk()
    {
        // setState is skipped when already walking, so the walk cycle is not restarted every call.
        // Phase 0 makes it loop.
        if (state != A_WALK)
        {
            setState(A_WALK);
        }
        phase = 0;
        // velX is the type speed signed by facing. For example, 0x200 is 2 px per tick.
        velX = (short)((facingRight) ? (E_MOVE_SPEED[type]) : (0 - E_MOVE_SPEED[type]));
    }

    /**
     * Turns toward the player. Once cwTimer drops below 0 it is reset to E_WAIT_SHOT[type], so a
     * value of 20 gives one hit test every 21 calls. A player in state 10 or with invincibility above
     * 0 takes no hit.
     */
    public void attackShot()
    {
        if (state == A_ATTACK)
        {
            return;
        }
        // プレイヤーの状態が10のときは攻撃しない
        if (GM.player.state == 10)
        {
            return;
        }
        // A player exactly level in X leaves the enemy facing left.
        facingRight = false;
        if (GM.player.getPixelX() - getX() > 0)
        {
            facingRight = true;
        }
        cwTimer--;
        if (cwTimer < 0)
        {
            cwTimer = E_WAIT_SHOT[type];
            // GM.attackFlag gates both the attack animation and the damage below. cwTimer still
            // resets when the flag is off.
            if (GM.attackFlag!=0)
            {
                setState(A_ATTACK);
            }

            // 無敵状態に対しては判定を行わない
            if (GM.player.invincibility > 0)
            {
                return;
            }

            // オブジェクトとプレイヤーのヒット判定処理をする
            if (GM.hitCheck(GM.player.getPixelX() - 6,
                       GM.player.getCellY() + 3 - 6, 12, 20,
                       getX() + ((facingRight) ? (E_SHOT_LEFT_OFFSET_X[type]) : (0-E_SHOT_LEFT_OFFSET_X[type] - E_SHOT_LEFT_WIDTH[type])),
                       getY() + E_SHOT_LEFT_OFFSET_Y[type], E_SHOT_LEFT_WIDTH[type], E_SHOT_LEFT_HEIGHT[type]))
            {
                // A hit needs attackFlag, but noDamage only suppresses the hp loss; the player
                // still gets state 9, stuckTicks 0 and the playerHit flag.
                if (GM.attackFlag!=0)
                {
                    if (!GM.noDamage)
                    {
                        // Damage is indexed by variant, not by type.
                        GM.player.hp -= E_ATK_DAMAGE[variant];
                    }
                    GM.player.setState((byte)9);
                    GM.player.stuckTicks = 0;
                    // A jumpPhase of 2 is dropped to 1, and other jump phases are left unchanged.
                    if (GM.player.jumpPhase == 2)
                    {
                        GM.player.jumpPhase = 1;
                    }
                    GM.playerHit = true;
                }
            }
        }
    }

    /**
     * Fires one shot each time cwTimer drops below 0, and countTimer counts these shots against
     * E_ATK_WAIT[variant]. Shots leave 11 px below the top.
     */
    public void attack()
    {
        cwTimer--;
        if (cwTimer < 0)
        {
            // phase 1 plays the attack animation once. On its last frame e_anim returns the enemy
            // to A_MOVE with phase 2.
            setState(A_ATTACK);
            phase = 1;

            // Variants map to shot arguments 0, 6, 18 or 3. Any other variant fires nothing here,
            // yet countTimer still counts the attempt.
            if (variant == 6 || variant == 9 || variant == 12 || variant == 15 || variant == 18 || variant == 21)
            {
                GM.addShot(posX, (getY() + 11) << 8, 0, facingRight, charge, mode, variant);
            }
            else if (variant == 7 || variant == 10 || variant == 13 || variant == 16 || variant == 19 || variant == 22)
            {
                GM.addShot(posX, (getY() + 11) << 8, 6, facingRight, charge, mode, variant);
            }
            else if (variant == 8 || variant == 11 || variant == 14)
            {
                GM.addShot(posX, (getY() + 11) << 8, 18, facingRight, charge, mode, variant);
            }
            else if (variant == 17 || variant == 20 || variant == 23)
            {
                GM.addShot(posX, (getY() + 11) << 8, 3, facingRight, charge, mode, variant);
            }

            // cwTimer reloads from E_WAIT_SHOT[type], so a type value of 5 fires on every sixth
            // call. Because Prominence zeroes cwTimer when it starts attacking, its first shot
            // fires on the very next call.
            cwTimer = E_WAIT_SHOT[type];

            countTimer++;
        }
    }

    /** ファイルからデータをロードする */
    private void loadAnimData(String fileName)
    {
        // Per-action frame lists are copied from this 5-byte buffer into frameIds slots of length
        // 5, so each record can hold up to 5 frame IDs.
        byte[] readBuff = new byte[E_MAX];
        byte fn, as;

        try
        {
            InputStream dis = getClass().getResourceAsStream(fileName);

            // Records come in type-major order, 5 types × 6 actions. Each holds a frame count, a
            // speed byte and then that many frame IDs.
            for (int ui = 0; ui < E_MAX; ui++)
            {
                for (int uj = 0; uj < A_DIE+1; uj++)
                {
                    //　フレーム数
                    fn = (byte)dis.read();

                    // アニメスピード
                    as = (byte)dis.read();

                    // フレーム保存
                    frameNum[ui][uj] = fn;

                    // スピード保存
                    animSpd[ui][uj]  = as;

                    // アニメID読み込み
                    readArray(dis, readBuff, fn);

                    // アニメIDコピー
                    System.arraycopy(readBuff, 0, frameIds[ui][uj], 0, fn);

                }
            }

            dis.close();
        }
        catch (IOException e)
        {
        }
    }

    /** ファイルからデータをロードする(あたり判定) */
    public void loadAnimHitData(String fileName)
    {
        // The resource holds eight rows of 5 values, read in the order the assignments below
        // follow. Each row is scaled before it is copied.
        byte[] readBuff = new byte[E_MAX];

        try
        {
            InputStream dis = getClass().getResourceAsStream(fileName);

            // X,Yオフセット
            readScalingArray(dis, readBuff, E_MAX, true);
            System.arraycopy(readBuff, 0, E_LEFT_OFFSET_X, 0, readBuff.length);
            readScalingArray(dis, readBuff, E_MAX, false);
            System.arraycopy(readBuff, 0, E_LEFT_OFFSET_Y, 0, readBuff.length);

            // あたり判定横幅
            readScalingArray(dis, readBuff, E_MAX, true);
            System.arraycopy(readBuff, 0, E_LEFT_HIT_WIDTH, 0, readBuff.length);
            // あたり判定高さ
            readScalingArray(dis, readBuff, E_MAX, false);
            System.arraycopy(readBuff, 0, E_LEFT_HIT_HEIGHT, 0, readBuff.length);

            // ショットX,Yオフセット
            readScalingArray(dis, readBuff, E_MAX, true);
            System.arraycopy(readBuff, 0, E_SHOT_LEFT_OFFSET_X, 0, readBuff.length);
            readScalingArray(dis, readBuff, E_MAX, false);
            System.arraycopy(readBuff, 0, E_SHOT_LEFT_OFFSET_Y, 0, readBuff.length);

            // ショット横幅
            readScalingArray(dis, readBuff, E_MAX, true);
            System.arraycopy(readBuff, 0, E_SHOT_LEFT_WIDTH, 0, readBuff.length);
            // ショット高さ
            readScalingArray(dis, readBuff, E_MAX, false);
            System.arraycopy(readBuff, 0, E_SHOT_LEFT_HEIGHT, 0, readBuff.length);


            dis.close();
        }
        catch (IOException e)
        {
        }
    }


    /** 読み込んだ値を 22/44 にスケーリングする */
    private void readScalingArray(InputStream dis, byte[] byped, int wid, boolean widFlag)
    {
        int imgSta;
        if (widFlag)
        {
            imgSta = 22;
        }
        else
        {
            imgSta = 22;
        }
        // Each value is multiplied by 22 and then divided by 44, which halves it with truncation
        // toward zero. For example, 15 becomes 7, and a stored 200 reads as byte -56 and becomes
        // -28.
        int sBase  = 44;

        try
        {
            for (int ui = 0; ui < wid; ui++)
            {
                byped[ui] = (byte)dis.read();
                byped[ui] = (byte)((byped[ui] * imgSta) / sBase);
            }
        }
        catch (IOException e)
        {
        }
    }

    /** 配列読み込み */
    private void readArray(InputStream dis, byte[] readBuff, int wid)
    {
        try
        {
            for (int ui = 0; ui < wid; ui++)
            {
                // Stores the low 8 bits of each read, so an end-of-stream -1 is stored as -1.
                readBuff[ui] = (byte)dis.read();
            }
        }
        catch (IOException e)
        {
        }
    }

    public byte zaneTick;
    /**
     * Selects the charged image and offset sets in e_draw and is passed to each spawned shot.
     * E_TWINKLE toggles it between bursts.
     */
    public boolean charge;
    /**
     * Indexes E_ATK_DAMAGE and E_ATK_WAIT and picks the shot argument in attack().
     */
    public byte variant;
    public byte knockback;      // ふらふら状態の残りカウント(符号が向き)
    /**
     * Reset at the start of every e_move. falStop marks a horizontal step undone by a block while
     * not jumping, and setStop marks a lower floor one step ahead.
     */
    public boolean falStop;
    public boolean setStop;
    /**
     * Also reset in e_move; it marks a probe column that is out of range or not open.
     */
    public boolean ceilHit;
    public short footChip;      // 足元のチップ
    /**
     * Countdown to the next shot or hit test, reloaded from E_WAIT_SHOT[type] once it drops below
     * 0.
     */
    public short cwTimer;
    public byte phase2;
    /**
     * Holds ATK_WALK or ATK_ATTACK for E_PROMINENCE and E_TWINKLE.
     */
    public byte at;
    /**
     * Shared by three uses: the Garigari turn cooldown, the shot count in attack(), and the
     * Twinkle pause counter.
     */
    public short countTimer;
    public int homeX;


}
