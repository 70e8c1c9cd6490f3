/**
 * Implements a flying enemy whose only defined variant is subtype 0. It waits at its spawn point
 * until its position lies inside the visible view, then for 40 ticks follows a point 40 px behind
 * the player. It then flies to where the player stood when that phase ended and dissolves on
 * arrival. onHurt returns it to its spawn point and idle state, and the constructor also uses it
 * as setup; onHit does nothing. Movement is applied directly to the position, with no tile checks.
 */
public class Spinner extends Actor {
    public static int flipBit = 1;
    // Target position and values saved for reset
    public int targetX, savedX;
    /**
     * dashTimer counts the ticks left in state 4, and damage is set to 20.
     */
    public int targetY, savedY, savedDirection, dashTimer, damage;

    public Spinner(SpriteData data, short typeId, short subType, int px, int py, int flags, int unused) {
        super(data, typeId, subType, px, py);

        // The masked flags are compared with 1, so the test works only while flipBit is 1.
        if ((flags & flipBit) == 1) {
            facing = -1; // facing left
        } else {
            facing = 1; // facing right (default)
        }

        // Store for reset
        savedX = posX;
        savedY = posY;
        savedDirection = facing;

        // Only states 0, 1, 4 and 5 of subtype 0 get animations; any other subtype gets none.
        animations = new Animation[6];

        // Load type-specific sprites
        switch (subType) {
            case 0:
                animations[0] = data.createInstance(55, 1);
                animations[1] = data.createInstance(56, 0);
                animations[4] = data.createInstance(55, 1);
                animations[5] = data.createInstance(35, 0);
                break;
        }

        onHurt();
    }

    // Back to the start position and idle state
    public void onHurt() {
        active = false;
        wake();
        posX = savedX;
        posY = savedY;
        facing = savedDirection;

        switch (type) {
            case 0:
                velocityX = 0;
                velocityY = 0;
                damage = 20;
                break;
        }

        // State 0 is the idle wait for the view.
        setState(0);
    }

    /**
     * The arguments are not read, and because the trigger fires only from state 0, repeated calls
     * during the chase are ignored.
     */
    public void onTrigger(int unused1, int unused2, int unused3) {
        switch (type) {
            case 0:
                if (stateIndex == 0) {
                    damage = 20;
                    dashTimer = 40;
                    setState(4);
                }
                break;
        }
    }

    public void update() {
        int px;
        int py;

        if (active && stateIndex != 6) {
            currentAnimation.advance();

            switch (type) {
                case 0: // Spinner enemy - dash toward player
                    switch (stateIndex) {
                        case 0: // Idle - wait until inside the visible area
                            px = posX >> 16;
                            py = posY >> 16;
                            // Pixel coordinates are tested against the view rectangle, with the
                            // left and top edges inclusive and the right and bottom edges
                            // exclusive.
                            if (px >= world.viewX &&
                                    px < world.viewX + world.screenWidth &&
                                    py >= world.viewY &&
                                    py < world.viewY + world.screenHeight) {
                                onTrigger(-1, -1, -1);
                            }
                            break;
                        case 1: // Approaching target
                            // 327680 is 5 px in 16.16, so the target counts as reached when it is
                            // within 5 px on both axes.
                            if (targetX >= posX - 327680 && targetX < posX + 327680 &&
                                    targetY >= posY - 327680 && targetY < posY + 327680) {
                                // Reached target
                                setState(5);
                                canAct = false;
                                velocityX = 0;
                                velocityY = 0;
                                damage = 20;
                            } else {
                                // Move toward target
                                if (targetY >= posY - 327680 && targetY < posY + 327680) {
                                    velocityX = targetX - posX;
                                    velocityY = targetY - posY;
                                } else {
                                    velocityX = 0;
                                    velocityY = targetY - posY;
                                }

                                // Clamp velocity X
                                if (velocityX > 0) {
                                    // 458752 is 7 px in 16.16.
                                    if (velocityX > 458752) {
                                        velocityX = 458752; // max 7.0 px/frame
                                    }
                                } else if (velocityX < -458752) {
                                    velocityX = -458752;
                                }

                                // Clamp velocity Y
                                if (velocityY > 0) {
                                    if (velocityY > 458752) {
                                        velocityY = 458752;
                                    }
                                } else if (velocityY < -458752) {
                                    velocityY = -458752;
                                }

                                posX += velocityX;
                                posY += velocityY;
                            }
                            break;
                        case 4: // Following a point behind the player until the dash timer runs out
                            if (dashTimer > 0) {
                                dashTimer--;

                                // Facing comes from the previous tick's velocity, before it is
                                // recomputed; a zero velocity faces left.
                                if (velocityX > 0) {
                                    facing = 1;
                                } else {
                                    facing = -1;
                                }

                                // Target: 40px behind the player based on facing direction
                                targetX = world.player.posX + (world.player.facing == 1 ? -2621440 : 2621440);

                                // Target: 0px above player's Y
                                targetY = world.player.posY - 0;

                                // Move toward that position
                                velocityX = targetX - posX;
                                velocityY = targetY - posY;

                                // Clamp velocity to max 3.5 px/frame
                                if (velocityX > 0) {
                                    if (velocityX > 229376) {
                                        velocityX = 229376;
                                    }
                                } else if (velocityX < -229376) {
                                    velocityX = -229376;
                                }

                                if (velocityY > 0) {
                                    if (velocityY > 229376) {
                                        velocityY = 229376;
                                    }
                                } else if (velocityY < -229376) {
                                    velocityY = -229376;
                                }

                                // Position changes directly, so the spinner passes through tiles.
                                posX += velocityX;
                                posY += velocityY;
                            } else {
                                // Dash complete - approach the player's current position
                                setState(1);
                                targetX = world.player.posX;
                                targetY = world.player.posY;
                            }
                            break;
                        case 5: // Dissolve animation - deactivate when finished
                            if (currentAnimation.finished) {
                                // State 6 stops any further updates.
                                stateIndex = 6;
                                deactivate();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    
    /**
     * Hits have no effect on a spinner.
     */
    public void onHit() {
    }
}
