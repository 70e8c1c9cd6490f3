/*
 * Implements a ground enemy with five variants chosen by subtype: a stationary turret that faces
 * the player and fires, a patroller that walks back and forth, two walkers that alternate idling,
 * walking and firing, and a flyer that crosses the level in a straight line. The constructor picks
 * the variant's frame tables, builds one animation per state and stores the spawn position;
 * resetState restores that position and sets the variant's timers, speed and projectile. update
 * advances the animation, moves horizontally in 16.16 fixed point with edge, ledge and wall
 * checks, then runs the variant's state machine. onHurt and onHit drive the hurt and dying states,
 * and render blinks while dying.
 */
import javax.microedition.lcdui.Graphics;

public class Shooter extends Actor {
    /**
     * The constructor compares the masked flags with 1, so the facing test works only while this
     * is 1.
     */
    public static int flipBit = 1;
    /**
     * Each table has six entries, one for each state index 0 to 5, and -1 leaves that state
     * without an animation; each flag table gives createInstance its second argument for the same
     * state.
     */
    public static int[] frameIdsType0 = new int[] { 44, -1, 152, 153, 44, 154 };
    public static int[] frameFlagsType0 = new int[] { 1, 1, 0, 0, 0, 0 };
    public static int[] frameIdsType1 = new int[] { 21, 22, 21, -1, 21, 38 };
    public static int[] frameIdsType2 = new int[] { 25, 26, 25, 23, 24, 38 };
    public static int[] frameIdsType3 = new int[] { 61, 62, 65, 63, 214, 215 };
    public static int[] frameFlagsType3 = new int[] { 1, 1, 0, 0, 1, 0 };
    public static int[] frameIdsType5 = new int[] { -1, 163, -1, -1, -1, 164 };
    // Shared state
    public int damage, blinkCounter, cooldown, walkDelay, walkTimer, speed;
    public boolean fired;
    /**
     * triggerFrame is the animation frame that spawns the shot; waitFrames refills cooldown after
     * firing, walkDelayFrames refills walkDelay, and walkFrames sets the length of a walk.
     */
    public int triggerFrame, waitFrames, walkDelayFrames, walkFrames;
    public short projectileType;
    /**
     * Pixel offsets from the actor's position; the X offset is mirrored when facing left.
     */
    public int projectileOffsetX, projectileOffsetY;
    // Saved for reset
    public int savedX, savedY, savedDirection;

    public Shooter(SpriteData spriteData, short spawnId, short subType, int x, int y, int flags) {
        super(spriteData, spawnId, subType, x, y);

        int[] spriteIds;
        // Subtypes 1, 2 and 5 have no flag table of their own, so they keep the inherited
        // stateLooping.
        int[] spriteFlags = stateLooping;

        if ((flags & flipBit) == 1) {
            facing = -1; // facing left
        } else {
            facing = 1; // facing right (default)
        }

        // Store scaled position for restore on reset
        savedX = posX;
        savedY = posY;
        savedDirection = facing;
        damage = 10;

        // Load sprites
        switch (subType) {
            case 0:
                spriteIds = frameIdsType0;
                spriteFlags = frameFlagsType0;
                break;
            case 1: // Patrol
                spriteIds = frameIdsType1;
                break;
            case 2:
                spriteIds = frameIdsType2;
                break;
            case 3:
                spriteIds = frameIdsType3;
                spriteFlags = frameFlagsType3;
                break;
            case 5:
                spriteIds = frameIdsType5;
                break;
            default:
                // Any other subtype, 4 included, is rejected here, so only the listed frame tables
                // are ever used.
                throw new IllegalArgumentException("Unknown sub-type of Human type");
        }

        // Create animations (null entries = no animation)
        animations = new Animation[6];
        int i = 0;
        // A slot gets an animation only where the frame id is non-negative; the other slots stay
        // null.
        while (i < 6) {
            if (spriteIds[i] >= 0) {
                animations[i] = spriteData.createInstance(spriteIds[i], spriteFlags[i]);
            }
            i++;
        }

        // resetState ends with setState, so it runs after the animations are built.
        resetState();
    }

    /**
     * Puts the actor back at its spawn position, facing and default damage, then enters the
     * variant's starting state; the constructor also uses it as first-time setup.
     */
    public void resetState() {
        int nextState = -1;

        active = false;
        wake();
        posX = savedX;
        posY = savedY;
        facing = savedDirection;
        blinkCounter = 0;
        damage = 10;

        // Per-type initial state and config
        switch (type) {
            case 3: // Walks and fires
                nextState = 0;
                triggerFrame = 3;
                waitFrames = 50;
                walkDelayFrames = 50;
                walkFrames = 50;
                // Both counters start at 50, so an idle walker reaches zero on both on the same
                // tick.
                cooldown = waitFrames;
                walkDelay = walkDelayFrames;
                speed = 65536;
                projectileType = 4;
                projectileOffsetX = 24;
                projectileOffsetY = -27;
                damage = 20;
                break;
            case 1: // Patrol enemy - walks continuously
                nextState = 0;
                break;
            case 2: // Walks and fires
                nextState = 0;
                triggerFrame = 2;
                waitFrames = 50;
                walkDelayFrames = 50;
                walkFrames = 50;
                cooldown = waitFrames;
                walkDelay = walkDelayFrames;
                speed = 65536;
                projectileType = 2;
                projectileOffsetX = 21;
                projectileOffsetY = -35;
                break;
            case 0: // Stationary, tracks + fires
                // The turret starts in state 2, its intro, and cannot act until update sees the
                // intro finish.
                nextState = 2;
                triggerFrame = 2;
                projectileOffsetX = 23;
                projectileOffsetY = -27;
                projectileType = 10;
                canAct = false;
                break;
            case 5: // Flies in a direction
                nextState = 1;
                if (facing == 1) {
                    velocityX = 327680; // 5.0 px/frame right
                } else {
                    velocityX = -327680; // 5.0 px/frame left
                }
                break;
            default:
                break;
        }

        fired = false;
        setState(nextState);
    }

    public void update() {
        int boxLeft;
        int nextPosX;
        boolean collisionOccurred;

        // State 6 means finished; an inactive or finished actor is not updated.
        if (active && stateIndex != 6) {
            currentAnimation.advance();

            // Dying state: blink until the animation ends
            if (stateIndex == 5) {
                if (currentAnimation.finished) {
                    stateIndex = 6;
                    visible = false;
                    // Only subtype 3 is deactivated here; the others stay active but hidden in
                    // state 6.
                    if (type == 3) {
                        deactivate();
                    }
                    return;
                }
                blinkCounter++;
                return;
            }

            collisionOccurred = false;

            if (velocityX != 0) {
                int nextPixelX;
                int pixelY;
                int tileRow;
                // For example, posX 100<<16 with velocityX -65536 gives nextPixelX 99.
                nextPosX = posX + velocityX;
                nextPixelX = nextPosX >> 16;

                // At a world edge the flyer is removed, while the others are clamped to the edge
                // and turn.
                if (nextPixelX < 0) {
                    if (type == 5) {
                        stateIndex = 6;
                        deactivate();
                        return;
                    }
                    nextPixelX = 0;
                    nextPosX = 0;
                    collisionOccurred = true;
                } else if (nextPixelX >= world.pixelWidth) {
                    if (type == 5) {
                        stateIndex = 6;
                        deactivate();
                        return;
                    }
                    nextPixelX = world.pixelWidth - 1;
                    nextPosX = nextPixelX << 16;
                    collisionOccurred = true;
                }

                // No ground below the next position: turn around
                pixelY = posY >> 16;
                // + binds tighter than >>, so this is the tile row just below the feet. A
                // non-solid tile there is a ledge, so the walker turns instead of stepping off;
                // subtype 5 flies on over it.
                int groundTile = world.tiles[(pixelY + 1 >> 4) * world.mapWidth + (nextPixelX >> 4)] & 255;
                if (world.tileSolid[groundTile] == 0 && type != 5) {
                    collisionOccurred = true;
                } else {
                    short[] hitBox;
                    // By how the arithmetic uses them, [0] and [1] are the box's x and y offsets
                    // and [2] and [3] are its width and height; the box is mirrored when facing
                    // left.
                    hitBox = currentAnimation.getHitBox(facing == -1, false);
                    boxLeft = nextPixelX + hitBox[0];
                    // This is the row at the box's vertical middle. For example, pixelY 100,
                    // hitBox[1] -32 and hitBox[3] 32 give (100-32+16)>>4 = 5.
                    tileRow = pixelY + hitBox[1] + (hitBox[3] >> 1) >> 4;

                    if (velocityX < 0) {
                        int newTileX = boxLeft >> 4;
                        int tileId = world.tiles[tileRow * world.mapWidth + newTileX] & 255;
                        // Bit 2 of tileSolid marks a wall, while the ground check only needs a
                        // nonzero value.
                        if ((world.tileSolid[tileId] & 2) != 0) {
                            // Puts the box's left edge on the wall tile's right edge. For example,
                            // newTileX 5 with hitBox[0] -8 gives pixel 104, so the box starts at
                            // 96.
                            posX = (newTileX + 1 << 4) - hitBox[0] << 16;
                            collisionOccurred = true;
                        } else {
                            posX = nextPosX;
                        }
                    } else {
                        int newTileX = boxLeft + hitBox[2] >> 4;
                        int tileId = world.tiles[tileRow * world.mapWidth + newTileX] & 255;
                        if ((world.tileSolid[tileId] & 2) != 0) {
                            // Reduces to newTileX*16 - width - hitBox[0], which puts the box's
                            // right edge on the wall tile's left edge. For example, tile 10, width
                            // 16 and hitBox[0] -8 give 152, so the box spans 144 to 160.
                            posX = (newTileX << 4) - 1 - hitBox[2] + 1 - hitBox[0] << 16;
                            collisionOccurred = true;
                        } else {
                            posX = nextPosX;
                        }
                    }
                }

                // Flip direction + enter walk state
                if (collisionOccurred) {
                    // After a ledge hit posX was not advanced, so the actor turns where it stands;
                    // after a wall hit it has already been snapped.
                    facing = -facing;
                    velocityX = -velocityX;
                    setState(1);
                }
            }

            // Per-type update
            switch (type) {
                case 0: // Tracks player + fires projectiles
                    switch (stateIndex) {
                        case 0: // Idle - face player
                            // Compares 16.16 positions; when they are equal the turret faces left.
                            if (world.player.posX > posX) {
                                facing = 1;
                            } else {
                                facing = -1;
                            }
                            if (cooldown > 0) {
                                cooldown--;
                            } else {
                                setState(3);
                                cooldown = 50;
                            }
                            break;
                        case 2: // Intro animation
                            if (currentAnimation.finished) {
                                setState(0);
                                cooldown = 50;
                                canAct = true;
                            }
                            break;
                        case 3: // Firing animation
                            if (currentAnimation.finished) {
                                setState(0);
                                cooldown = 50;
                                fired = false;
                            } else if (!fired && currentAnimation.frameIndex == triggerFrame) {
                                int slotIdx;
                                slotIdx = 0;
                                // Takes the first particle whose type is 0 (free); with none free,
                                // nothing is fired.
                                while (slotIdx < world.particles.length && world.particles[slotIdx].type != 0) {
                                    slotIdx++;
                                }
                                int spawnX;
                                if (facing == -1) {
                                    // For example, pixel X 200 with offset 23 spawns at 177 when
                                    // facing left and at 223 when facing right.
                                    spawnX = (posX >> 16) - projectileOffsetX;
                                } else {
                                    spawnX = (posX >> 16) + projectileOffsetX;
                                }
                                if (slotIdx < world.particles.length) {
                                    world.particles[slotIdx].configure(projectileType, spawnX, (posY >> 16) + projectileOffsetY, facing);
                                }
                                // fired is set even when no particle was free, so a missed shot is
                                // not retried within the same animation.
                                fired = true;
                            }
                            break;
                    }
                    break;
                case 1: // Patrol enemy - walks back and forth
                    switch (stateIndex) {
                        case 0:
                            // The patroller leaves state 0 at once and walks at 1 px per tick.
                            // After that, only collisions change its direction.
                            setState(1);
                            if (facing == -1) {
                                velocityX = -65536;
                            } else {
                                velocityX = 65536;
                            }
                            break;
                    }
                    break;
                case 3:
                case 2: // Walks, pauses and fires
                    // cooldown (firing) and walkDelay (walking) tick together. If both run out
                    // on the same tick, the later setState(1) is the one that remains.
                    if (stateIndex == 0) { // Idle - cooldown until shoot
                        // For example, an idle walker waits 51 ticks and then walks for 51 ticks.
                        // When it stops, walkDelay is refilled but cooldown is still 0, so it
                        // fires on the next idle tick. After firing, cooldown is 50 and walkDelay
                        // is still 50, so both run out together again and it walks.
                        if (cooldown > 0) {
                            cooldown--;
                        } else {
                            setState(3);
                        }
                        if (walkDelay > 0) { // Walk delay
                            walkDelay--;
                        } else {
                            // A walk lasts walkFrames ticks, then stops and refills walkDelay.
                            walkTimer = walkFrames;
                            if (facing == -1) {
                                velocityX = -speed;
                            } else {
                                velocityX = speed;
                            }
                            setState(1);
                        }
                    } else if (stateIndex == 1) { // Walking forward
                        if (walkTimer > 0) {
                            walkTimer--;
                        } else {
                            walkDelay = walkDelayFrames;
                            // The walk stops here and walkDelay is refilled, but cooldown is left
                            // unchanged.
                            velocityX = 0;
                            setState(0);
                        }
                    } else if (stateIndex == 3) { // Firing - spawn projectile at trigger frame
                        if (currentAnimation.finished) {
                            cooldown = waitFrames;
                            setState(0);
                            fired = false;
                        } else if (!fired && currentAnimation.frameIndex == triggerFrame) {
                            int slotIdx;
                            slotIdx = 0;
                            while (slotIdx < world.particles.length && world.particles[slotIdx].type != 0) {
                                slotIdx++;
                            }
                            int spawnX;
                            if (facing == -1) {
                                spawnX = (posX >> 16) - projectileOffsetX;
                            } else {
                                spawnX = (posX >> 16) + projectileOffsetX;
                            }
                            if (slotIdx < world.particles.length) {
                                world.particles[slotIdx].configure(projectileType, spawnX, (posY >> 16) + projectileOffsetY, facing);
                            }
                            fired = true;
                        }
                    } else if (stateIndex == 2) { // Hurt animation
                        // Only subtype 3 reaches state 2, through onHurt.
                        if (currentAnimation.finished) {
                            setState(4);
                            cooldown = 20;
                            // resetState sets damage back to its default.
                            damage = 999;
                        }
                    } else if (stateIndex == 4) { // Countdown, then enter the dying state
                        // A 20-tick countdown before dying, which onHit can cut short.
                        if (cooldown > 0) {
                            cooldown--;
                        } else {
                            setState(5);
                        }
                    }
                    break;
            }
        }
    }

    public void render(Graphics g) {
        // While dying, counter values 0 and 1 draw the sprite and 2 and 3 hide it, repeating every
        // 4 ticks; outside the dying state the counter stays 0, so the actor is always drawn.
        if (blinkCounter % 4 < 2) {
            super.render(g);
        }
    }

    /**
     * Has an effect only for subtype 3 during its countdown, where it starts dying at once.
     */
    public void onHit() {
        if (type == 3 && stateIndex == 4) {
            setState(5);
        }
    }

    /**
     * Subtype 3 enters its hurt state. If it is already counting down, it dies at once, and a hurt
     * while it is dying is ignored. Every other subtype dies at once and stops acting. Velocity is
     * cleared in every case, so a hit flyer stops.
     */
    public void onHurt() {
        if (type == 3) {
            if (stateIndex == 4) {
                setState(5);
            } else if (stateIndex != 5) {
                setState(2);
            }
        } else {
            setState(5);
            canAct = false;
        }
        velocityX = 0;
        velocityY = 0;
    }
}
