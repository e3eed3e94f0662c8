/*
 * Models one pooled projectile or effect for Game: Game.put fills an idle slot (state -1),
 * Game.tick calls update on every tick and Game.paint calls render. The state number picks the
 * behaviour. States 0-2 fly straight, 3-5 fall under gravity, 6-8 fly and blow up off screen, 9-11
 * and 15-17 are short beams, 12-14 and 18-20 home on enemies through seek, 21-30 are blast frames,
 * 31 flies straight and 32 bobs in place. explode turns a shot into its blast through
 * Game.addBlast or Game.addShot, and the dead flag marks a slot that update frees on its next
 * call. Static tables indexed by state give speed, damage, hit size and sprite row.
 */
import javax.microedition.lcdui.Graphics;

/*
*Objects that interact with enemies
*/
public class Shot {
    public boolean facingRight; // for player attacks
    /**
     * spawnShot sets it to the hero's posX, and render keeps the razor wing at least 12 px ahead
     * of it.
     */
    public int targetX; // for player attacks

    /**
     * Counts updates for the beam and blast lifetimes and picks the blast frame; state 32 cycles
     * it through 0-2.
     */
    public byte frame;
    public byte state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * The razor wing's last two turn points in 8.8, drawn as its trail. spawnShot starts both at
     * the throw point.
     */
    public int lastX;
    public int lastY;
    public int olderX;
    public int olderY;

    /**
     * The gap in pixels from the shooter at spawn. The pulse wave and the enemy fury beam are
     * drawn from that far behind posX.
     */
    public int xOffset;

    /**
     * Game reads it to pick the damage an enemy shot does to the hero.
     */
    public byte variant;

    public int mode;

    /**
     * -1 while no enemy is locked, else an index into game.actors. Game resets every shot on each
     * level load, so the index never outlives the array it points into.
     */
    private short targetIndex;
    /**
     * Set by explode. update resets a dead slot on its next call, except blasts 21-30, which play
     * out their frames.
     */
    private boolean dead;
    public int time;
    private boolean hasTarget;

    /**
     * These tables are indexed by state, 0 to 32. A size of -1 means the actor is drawn with lines
     * and rectangles instead of the weapons image.
     */
    public static final byte sizes[] = {8,8,8,11,11,11,10,10,10,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,9,9,9,0,0,0,0,0,0,0,0,0,0,12,-1};
    /**
     * In pixels per tick. Game.put shifts it into 8.8 for velX, and seek uses it as the homing
     * speed.
     */
    public static final byte[] speeds = {12,12,12,3,3,3,8,8,8,1,1,1,4,4,4,1,1,1,8,8,8,0,0,0,0,0,0,0,0,0,0,6,8};
    /**
     * Taken from an enemy's hp by Game.shotHits, but only for states whose getKind is not 0.
     */
    public static final byte[] damages = {1,2,3,0,0,0,0,0,0,12,12,12,1,2,3,1,2,2,0,0,0,5,8,
        10,6,11,17,4,6,8,0,0,0};
    /**
     * Half the side of the square hit box that Game.shotBox builds around the shot.
     */
    public static final byte[] halfSizes = {6,6,6,3,3,3,3,3,3,0,0,0,3,3,3,0,0,0,3,3,3,20,30,30,10,10,20,10,10,10,0,8,6};
    /**
     * For states 3-5, how far below posY the shot's bottom lies when update checks the ground.
     */
    public static final byte[] heights = 	   {3,3,3,2,2,2,2,2,2,0,0,0,2,2,2,0,0,0,2,2,2,20,30,30,10,10,20,10,10,10,0,8,6};

    private Game game;

    // hero shot frames: source x, source y, width, height, x offset, y offset
    public static final byte[][] frameOffsets = {
        {21, 0, 14, 14, 4, 0, },
        {0, 4, 21, 21, 1, 2, },
        {21, 14, 14, 11, 5, 1, },
    };

    public Shot(Game g){
        game = g;
        state = -1;
        posY = posX = velY = velX = xOffset = time = frame = 0;
        dead = false;
        targetIndex = -1;
        lastX = olderX = lastY = olderY = 0;
        variant = 0;
    }

    /**
     * State -1 marks an idle slot, and update and explode do nothing for it.
     */
    public void reset(){
        // Every field is cleared. Game.put relies on this, because it sets only state, position,
        // facing and velX.
        state = -1;
        posY = posX = velY = velX = xOffset = time = frame = 0;
        dead = false;
        targetIndex = -1;
        lastX = olderX = lastY = olderY = 0;
        variant = 0;
    }

    public boolean isAlive(){
        return !dead;
    }

    /**
     * State 32 and actors already dead never explode a second time.
     */
    public void explode(boolean fromEnemy) {
        // Dead states other than 3-8, 18-20 and 31 die with no follow-up effect.
        if (dead || state==32) {
            return;
        }

        dead = true;
        switch (state) {
            case 6:
            case 7:
            case 8: {
                // Effect ids follow the state in groups of three: 3-5 give 21-23, 6-8 give 24-26
                // and 18-20 give 27-29.
                int i = state - 6;
                if (fromEnemy) {
                    // A blast placed in the enemy pool can hurt the hero; one placed in the hero
                    // pool can hurt enemies.
                    game.addShot(posX, posY, 24 + i, true, false, 0, variant);
                } else {
                    game.addBlast(posX, posY, 24 + i);
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                int i = state - 3;
                if (fromEnemy) {
                    game.addShot(posX, posY, 21 + i, true, false, 0, variant);
                } else {
                    game.addBlast(posX, posY, 21 + i);
                }
                break;
            }
            case 18:
            case 19:
            case 20: {
                int i = state - 18;
                if (fromEnemy) {
                    game.addShot(posX, posY, 27 + i, true, false, 0, variant);
                } else {
                    game.addBlast(posX, posY, 27 + i);
                }
                break;
            }
            case 31: {
                // The hit effect always goes into the hero pool, even for an enemy shot. Its kind
                // is 0, so it deals no damage.
                game.addBallBlast(posX, posY);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each group of three states maps to one kind; states outside these groups return 0.
     */
    public byte getKind(){
        // Game.shotBox treats kinds 4 and 6 as beams, and Game.shotHits lets kind 0 do no damage.
        // For example, state 13 is kind 5.
        if (state >= 0 && state <= 2) {
            return 1;
        } else if (state >= 24 && state <= 26) {
            return 3;
        } else if (state >= 21 && state <= 23) {
            return 2;
        } else if (state >= 9 && state <= 11) {
            return 4;
        } else if (state >= 15 && state <= 17) {
            return 6;
        } else if (state >= 12 && state <= 14) {
            return 5;
        } else if (state >= 27 && state <= 29) {
            return 7;
        }
        return 0;
    }

    public void update(boolean fromEnemy){
        // sx and sy are 0 or negative, so -sx and -sy give the left and top of the visible world.
        int sx = Game.cameraX, sy = Game.cameraY;
        // Dead hero shots (states 21 to 30) are not reset here, so they play their frames to the
        // end; every other dead actor is cleared on the next tick.
        if (dead && (state < 21 || state > 30)) {
            reset();
            return;
        }
        // Only live shots get past this point; idle slots stop here.
        if (state==-1) {
            return;
        }

        int x,y;

        //power up pickup
        if(state==32) {
            // velX is a pause counter here. The pickup bobs between olderY and lastY, waits 15
            // ticks after turning at olderY and 1 tick after turning at lastY.
            if(velX!=0)
                --velX;
            if(velX==0)
                posY += velY;
            if(posY<olderY && velX==0) {
                velY *= -1;
                velX = 15;
            } else if(posY>lastY && velX==0) {
                velY *= -1;
                velX = 1;
            }
            // The frame cycles 0, 1, 2.
            ++frame;
            if(frame>=3)
                frame = 0;
        }
        else if (state >= 6 && state <= 8) {
            posX += velX;
            x = posX >> 8;
            posY += velY;
            y = posY >> 8;
            // cameraX and cameraY are subtracted, so the visible area is -sx..-sx+132 by
            // -sy..-sy+176. The margin is one tile, 22 by 14.
            if (x < -sx - 22 || x > -sx + 132 + 22 || y < -sy - 14 || y > -sy + 176 + 14) {
                // For example, cameraX -100 shows x 100 to 232, so the shot blows up left of 78 or
                // right of 254.
                explode(fromEnemy);
            }
        }
        // normal supernova's
        else if (state >= 0 && state <= 2) {
            posX += velX;
            x = posX >> 8;
            posY += velY;
            y = posY >> 8;
            if (x < -sx - 22 || x > -sx + 132 + 22 || y < -sy - 14 || y > -sy + 176 + 14) {
                // Straight shots that leave the screen are freed without a blast.
                reset();
            }
        }
        // falling shots that explode on the ground
        else if (state>=3 && state<=5) {
            posX += velX;
            x = posX >> 8;
            y = posY >> 8;
            // The shot blows up when it leaves the 0..594 by 0..238 pixel area, before any ground
            // lookup is done.
            if (x < 0 || y < 0 || y > 238 || x > 594) {
                explode(fromEnemy);
            } else {
                // Example: state 3 (height 2) at y 50 asks for ground whose top is no higher than
                // 38. A solid top at 42 blows it up, since 52 >= 42; with the top at 56 it waits
                // until y reaches 54.
                if (y + heights[state] >= game.getGroundY(x, y, 14 - heights[state])) {
                    explode(fromEnemy);
                }
            }
            // velY counts upward. Subtracting 256 each tick is a gravity of 1 pixel per tick
            // squared in 8.8 fixed point.
            posY -= velY;
            // x moves before the ground check and y after it, so the ground is tested at the old
            // height. A shot starting with velY 768 rises 3, 2 and 1 px, then hangs for a tick,
            // then falls.
            velY -= 256;
        }
        // pulse wave
        else if (state >= 9 && state <= 11) {
            // The compare happens before the increment: frames 0 and 1 pass, and the third update
            // sees 2 and frees the slot.
            if(frame++==2)
                reset();
        }
        // razor wing
        else if (state >= 12 && state <= 14) {
            seek(1);
            x = posX >> 8;
            y = posY >> 8;
            if (x < -sx - 22 || x > -sx + 132 + 22 || y < -sy - 14 || y > -sy + 176 + 14) {
                reset();
            }
        }
        // fury blast
        else if (state >= 15 && state <= 17) {
            // The same rule with 3: the fury beam lasts four updates.
            if(frame++==3)
                reset();
        }
        // lightning ball
        else if (state >= 18 && state <= 20) {
            // With fromEnemy set, the lightning ball neither moves nor checks terrain this
            // tick.
            if(fromEnemy)
                return;
            // Unlike the razor wing, the ball explodes rather than vanishes when it leaves the
            // screen.
            seek(4);
            x = posX >> 8;
            y = posY >> 8;
            if (x < -sx - 22 || x > -sx + 132 + 22 || y < -sy - 14 || y > -sy + 176 + 14) {
                explode(fromEnemy);
            }
        }
        // hero shot
        else if(state >= 21 && state <=30) {
            ++frame;
            if(frame==3) // frames 0 to 2
                reset();
        } else if(state==31) {
            // moves in a straight line
            posX += velX;
            posY += velY;
        }

        //terrain collision detection
        if ((state != 15 && state != 16 && state != 17 && state != 9 && state != 10 && state != 11) && state < 21 || state == 31) {
            // Pixels become tile cells of 22 by 14; for example posX 0x2C00 is 44 pixels, which is
            // column 2.
            x = (posX >> 8) / 22;
            y = (posY >> 8) / 14;
            // By precedence, the test above covers states 0-8, 12-14, 18-20 and 31. Beams, blasts
            // and state 32 pass through walls. A shot in a cell that is not open explodes.
            if (!game.tileMap.isOpen(x, y)) {
                explode(fromEnemy);
                // Only a razor wing clears tile 13, and only after it has exploded on it. The
                // tile, its bit in solidRows and the drawn tile all change together.
                if (state>=12 && state<=14 && game.tileMap.tileAt(x,y)==13) {
                    game.tileMap.cells[x][y]=0;
                    TileMap.solidRows[x] &= ~(1<<y);
                    game.tileMap.refreshTile(x,y);
                }
            }
        }
    }

    public void seek(final int speed) {
        // This turns pixels per tick into 8.8 fixed point, for example speed 8 becomes 2048.
        final int speedv = speeds[state] << 8;
        // A search runs only while nothing is locked. A lost target is dropped, and the next call
        // searches again.
        if(targetIndex==-1) {
            int x = posX >> 8;
            int y = posY >> 8;
            int v,w;
            for (int i = Game.actorCount - 1; i >= 0; i--) {
                if (game.actors[i].type==-1 || game.actors[i].state==5) continue;
                v = game.actors[i].getX();
                w = game.actors[i].getY();
                // 4356 is 66 squared, so only enemies within 66 pixels are taken. The scan runs
                // from the last enemy down and locks onto the first one found ahead in the
                // direction of velX.
                if ((v-x)*(v-x)+(w-y)*(w-y)<=4356) {
                    if (velX>0?v>x:v<x) {
                        targetIndex = (short)i;
                        hasTarget = true;
                        break;
                    }
                }
            }
        } else {
            // Until a new target is found, the shot keeps moving at its current velocity.
            if (game.actors[targetIndex].type==-1 || game.actors[targetIndex].state==5) {
                targetIndex = -1;
            } else {
                int v = game.actors[targetIndex].getX();
                // This aims at the vertical middle of the enemy's hit box, not its origin.
                int w = game.actors[targetIndex].getY() + Enemy.E_LEFT_OFFSET_Y[game.actors[targetIndex].type] + (Enemy.E_LEFT_HIT_HEIGHT[game.actors[targetIndex].type]>>1);
                int x = posX >> 8;
                int y = posY >> 8;
                int d,e;
                d = v-x;
                e = w-y;
                // The lightning ball chases only the target's height; its velX stays as Game.put
                // set it.
                if (state>=18 && state<=20) {
                    if (e>0) {
                        velY = speedv;
                        // The ball stops instead of stepping past the target's height. With speed
                        // 8 the step is 2048, so any gap under 8 pixels sets velY to 0.
                        if (e<<8<velY) velY = 0;
                    } else {
                        velY = -speedv;
                        if (e<<8>velY) velY = 0;
                    }
                } else {
                    // hasTarget is cleared after one turn and only set again when a new target is
                    // found, so each target makes the wing turn once. The last two turn points are
                    // kept for the trail drawn in render.
                    if (Math.abs(d) <= 10 && hasTarget) { //we meet a target, so push in a different direction...
                        hasTarget = false;

                        olderX = lastX;
                        olderY = lastY;

                        lastX = posX;
                        lastY = posY;

                        // The wing turns along the larger gap: d 8 and e -30 set velY to -speedv
                        // and velX to 0. Since a turn needs |d| <= 10, a sideways turn happens
                        // only when the height gap is smaller still.
                        if (Math.abs(d)>Math.abs(e)) {
                            velX = d>0 ? speedv : -speedv;
                            velY = 0;
                        } else {
                            velY = e>0?speedv:-speedv;
                            velX = 0;
                        }
                        frame = 0;
                    }
                }
            }
        }
        // Movement comes after steering, so a new velocity applies in the same tick. frame counts
        // every call, and a turn restarts it at 0.
        ++frame;
        posX += velX;
        posY += velY;
    }

    public void render(Graphics g, boolean fromEnemy){
        int sx = Game.cameraX;
        int sy = Game.cameraY;
        if (state>=21 && state<=30) {
            int x,y;
            x = (posX >> 8) + sx - 11;
            // Frame 1 is 14 pixels tall around its centre and the other frames 7, giving (14*2)>>1
            // = 14 against 7.
            y = (posY >> 8) + sy - ((14*((frame==1)?2:1)) >> 1);
            // frame is 0-2 here, since update frees the slot when it reaches 3.
            byte[] offsets = frameOffsets[frame];
            // Nothing is drawn above screen row 20. A shot that crosses it is clipped to start at
            // row 20 and keeps its image offset.
            if (y + offsets[5] <= 20) {
                if (y + offsets[5] + offsets[3] > 20) {
                    g.setClip(x + offsets[4],
                            20,
                            offsets[2],
                            offsets[3] - (20 - (y + offsets[5])));
                    // The &0xff reads the source offsets as unsigned bytes.
                    g.drawImage(Game.shotsImage, x + offsets[4] - (offsets[0]&0xff), 20 - (20 - (y + offsets[5])) - (offsets[1]&0xff), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // The clip shows only the frame's own cell. Frame 0 draws its 14 x 14 cell from
                // source (21, 0) at x + 4; the sheet is shifted 21 px left so that cell lands
                // there.
                g.setClip(x + offsets[4], y + offsets[5], offsets[2], offsets[3]);
                g.drawImage(Game.shotsImage, x + offsets[4] - (offsets[0]&0xff), y + offsets[5] - (offsets[1]&0xff), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int size = 8;
            // The sprite row is size times 8 pixels, for example state 3 gives 11*8 = 88.
            int type = sizes[state]*size;
            // A negative size marks states 9-17 and 32, which are drawn with primitives. Only
            // state 32 reaches the last branch, the plain square.
            if (type<0) {
                int x = (posX>>8) + sx;
                int y = (posY>>8) + sy;
                int a,b,c,d;
                if (state>=9 && state<=11) { // pulse wave
                    // The origin is moved back xOffset against the direction of flight, to where
                    // the beam started.
                    a = x - (velX>0?xOffset:-xOffset); // source
                    g.setClip(0, 20, 132, 156);
                    // Frame 0 of the pulse wave is white and later frames are blue; the four lines
                    // fan 110 pixels toward velX.
                    if (frame==0)
                        g.setColor(255,255,255);
                    else
                        g.setColor(0,0,255);
                    // Hero shots are drawn 4 px lower than enemy shots in every branch below.
                    if (!fromEnemy)
                        y += 4;
                    g.drawLine(a, y, velX>0?(a+110):(a-110), y+7);
                    g.drawLine(a, y, velX>0?(a+110):(a-110), y+3);
                    g.drawLine(a, y, velX>0?(a+110):(a-110), y-3);
                    g.drawLine(a, y, velX>0?(a+110):(a-110), y-7);
                } else if (state>=12 && state<=14) { // razor wing
                    a = (lastX >> 8) + sx;
                    b = (lastY >> 8) + sy;
                    c = (olderX >> 8) + sx;
                    d = (olderY >> 8) + sy;
                    if (!fromEnemy) {
                        y += 4;
                        b += 4;
                        d += 4;
                    }
                    g.setClip(0, 20, 132, 156);
                    g.setColor(255,255,0);
                    int dc = 12;
                    int ax = (targetX>>8) + sx;
                    if (facingRight) {
                        // The wing's points are held at least 12 pixels in front of targetX on the
                        // facing side.
                        a = Math.max(a,ax+dc);
                        c = Math.max(c,ax+dc);
                        x = Math.max(x,ax+dc);
                    } else {
                        a = Math.min(a,ax-dc);
                        c = Math.min(c,ax-dc);
                        x = Math.min(x,ax-dc);
                    }
                    g.drawLine(x,y,a,b);
                    g.drawLine(a,b,c,d);
                    g.fillRect(x-1,y-1,3,3);
                } else if (state>=15 && state<=17) { // fury
                    if (fromEnemy) {
                        x = velX>0?(x-xOffset):(x+xOffset);
                    } else {
                        // The hero's fury beam is drawn from his current x, so it moves with him;
                        // an enemy's beam is drawn xOffset back from the shot.
                        x = game.player.getPixelX() + sx;
                        y += 4;
                    }
                    g.setClip(0, 20, 132, 156);
                    g.setColor(0,0,255);
                    // Both directions draw the same 110 x 14 beam, mirrored around x.
                    if(velX >0) {
                        // The fury beam is 110 by 14 pixels and starts 8 pixels ahead of its
                        // origin.
                        g.fillRoundRect(x + 8, y - 7, 110, 14, 12, 12);
                        g.setColor(255,255,255);
                        g.fillRect(x + 12, y - 7 + 6, 110, 2);
                    } else {
                        g.fillRoundRect(x - 8 - 110, y - 7, 110, 14, 12, 12);
                        g.setColor(255,255,255);
                        g.fillRect(x - 12 - 110, y - 7 + 6, 110, 2);
                    }
                } else {
                    if (!fromEnemy)
                        y += 4;
                    g.setClip(0, 20, 132, 156);
                    g.setColor(255,255,255);
                    g.fillRect(x-3,y-3,6,6);
                }
            } else {
                int x,y;
                // Every sprite is drawn through an 8 x 8 window centred on the shot, because size
                // stays 8 whatever sizes says.
                x = (posX >> 8) + sx - (size>>1);
                y = (posY >> 8) + sy - (size>>1);
                if (!fromEnemy)
                    y += 4;
                int clip=0;
                // clip is how many rows fall above row 20, so clip >= size means nothing is left
                // to draw.
                if(y<20) {
                    clip=20-y;
                    y = 20;
                }
                // clip is never negative, so this test only drops shots that lie wholly above the
                // bar.
                if(clip<size && clip>=0) {
                    g.setClip(x, y, size, size-clip);
                    // Sprites with sizes 8 to 11 keep their left, up and down frames in rows 1, 2
                    // and 3 of each three-row group, shifted 8 pixels left in the source.
                    if(velX <=0 && sizes[state]>7 && sizes[state]<12) {
                        if(velX ==0) {
                            if(velY <0) {
                                // Example: size 9 moving up uses row (2 + 3) * 8 = 40.
                                g.drawImage(Game.weaponsImage, x - 8, y - (2 + (sizes[state] - 8) * 3)*size - clip, 0);
                            } else {
                                g.drawImage(Game.weaponsImage, x - 8, y - (3 + (sizes[state] - 8) * 3)*size - clip, 0);
                            }
                        } else {
                            g.drawImage(Game.weaponsImage, x - 8, y - (1 + (sizes[state] - 8) * 3)*size - clip, 0);
                        }
                    } else {
                        if (state == 31) {
                            int dx = 304 - ((posX>>8) - (size>>1));
                            int dy = 122 - ((posY>>8) - (size>>1));
                            // State 31 is not drawn within 25 pixels of world point (304,122).
                            if (dx*dx+dy*dy < 625 && Math.abs(dx) < 22 && Math.abs(dy) < 22) {
                                return;
                            }
                        }
                        // The normal sprite row lies sizes[state] * 8 px down the sheet.
                        g.drawImage(Game.weaponsImage, x, y - type - clip, 0);
                    }
                }
            }
        }
    }
}
