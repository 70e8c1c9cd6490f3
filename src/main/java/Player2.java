/*
 * Runs one player character frame by frame through a numbered state machine. tick reads the keys,
 * advances timers and picks the next state. moveWithCollision applies the speeds against the
 * stage's tile flags and platforms, then sets the camera target, and draw renders the current
 * animation with a blink while invulnerable. Every state change goes through setState, which needs
 * the animation slots that loadAnimations fills, so loadAnimations must run, with stage already
 * set, before any frame. Positions and speeds share the 16.16 format with posY on the feet line,
 * and the stage, GameScreen statics and Award2.pending are read and written as shared state;
 * respawn restores the player and resets the stage's actors.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player character - handles input, physics, tile and platform collision,
 * the launch effect, camera logic and checkpoint respawn.
 *
 * Positions and speeds are stored in 16.16 fixed point.
 */
public class Player2 {

    /**
     * Stage holding the tiles, platforms, sprites and the view; nearly every method reads it, and
     * loadAnimations already reads stage.tileCol, so it must be assigned before that call.
     */
    public Stage stage;
    /**
     * Current state number; setState accepts only 1 to 21, and tick and moveWithCollision branch
     * on it every frame.
     */
    public int state;
    /**
     * Horizontal position in 16.16; the pixel column posX >> 16 is the single column the ground
     * and ceiling sensors test, and hit box offsets are added to it.
     */
    public int posX;
    /**
     * Vertical position in 16.16 of the feet line: landings set it to a tile or platform top, and
     * the hit box y offset is added to it to reach the head.
     */
    public int posY;
    /**
     * Per-frame speeds in 16.16 that moveWithCollision adds to posX and posY; a negative speedY
     * moves up.
     */
    public int speedX;
    public int speedY;

    /**
     * Either 1 or -1; besides choosing the mirrored hit box and drawing, it is used as a sign, for
     * example -facing as a knockback direction.
     */
    public int facing;

    /** false = not drawn */
    public boolean visible;
    /**
     * Cleared by die and disable, set by enable; nothing in this class reads it.
     */
    public boolean active;
    /**
     * Gates both tick and moveWithCollision; die leaves it set, so the death animation keeps
     * running until state 11 hands over to GameScreen.
     */
    public boolean updating;
    /**
     * Not a plain standing flag: a jump keeps it true, and only grabbing or dropping from a wall
     * clears it, while landing, climbing and enable set it again. The wall grab in
     * moveWithCollision requires it, so a stay in the air allows one grab.
     */
    public boolean onGround;

    /**
     * 29 slots filled by loadAnimations; setState maps each state to a slot, and slot 0 also gives
     * the standing box for the crouch head-room test.
     */
    public Animation[] animations = new Animation[29];
    /**
     * Animation of the current state; setState replaces it and rewinds it to frame 0, and its hit
     * box drives all collision.
     */
    public Animation currentAnim;

    /** optional animation drawn over the player */
    public Animation overlay;

    /** invulnerability / cooldown frames */
    public int jumpLockTimer;
    /**
     * Frames a long run keeps its speed after release; setState(1) sets it to 4, and it is cleared
     * whenever a wall stops the player.
     */
    public int slideTimer;
    /**
     * Frames of blinking after damage or respawn; draw hides the sprite when invulnTimer % 4 is 2
     * or 3.
     */
    public int invulnTimer;

    /** index of the platform the player stands on, -1 = none */
    public int platformIndex;

    /** duration counter of the dash states */
    public int attackTimer;
    /** knockback countdown */
    public int knockTimer;
    /** x position where the current run started */
    public int runStartX;
    /** frames the player hangs on a wall before falling */
    public int hangTimer;

    /**
     * Read only by the gravity step: when false and moveWithCollision is called with force,
     * gravity is not applied.
     */
    public boolean canWalk;
    /** hit combo counter */
    public int combo;
    /**
     * Total raised by addBolts without an upper limit, zeroed in loadAnimations.
     */
    public int boltCount;
    /** countdown of state 14 */
    public int idleTimer;
    /** frames until the next launch trail effect */
    public int fireDelay;

    /**
     * Every key branch of tick and the crouch exit require it; with it false, tick runs the no-key
     * branch on each frame. respawn sets it.
     */
    public boolean controlsEnabled;

    /** launch effect position */
    public int baseX;
    /**
     * Head of the launch trail, in pixels; particles spawn here, and baseX follows once the gap
     * reaches DEFEAT_DIST.
     */
    public int trailX;
    public int baseY;
    /**
     * Copy of facing taken at launch, so turning during the launch does not change its direction.
     */
    public int launchDir;
    /**
     * True from beginLaunch until baseX leaves the view; while set, takeDamage and the release of
     * state 20 leave the flash on.
     */
    public boolean launching;

    /**
     * Hit points; takeDamage subtracts, die follows at zero or below, and saveCheckpoint and
     * respawn refill it to maxHealth.
     */
    public int health;
    /** maximum health for this level */
    public int maxHealth;

    public static int mirrorFlag = 1;
    /**
     * Frames of plain idle left before setState(1) picks a random idle variant, after which it is
     * reset to a random 100 to 200.
     */
    public int waitCounter;
    /**
     * Slot chosen by setState(1) only; the state 1 logic in tick tells the slide (22), the idle
     * variants (25 to 27) and plain idle (0) apart by it, and in other states it keeps a stale
     * value.
     */
    public int animIndex;

    /**
     * In 16.16, JUMP_SPEED is 14 pixels per frame upward, WALK_VEL 4, SLOW_VEL 2, FAST_VEL 8 and
     * SLIP_VEL 1 pixel per frame; GRAVITY_1 adds 1.5 each frame up to GRAVITY_MAX, 15. From a
     * jump, speedY reaches 1 after ten gravity steps (-14 + 10 * 1.5), which turns state 6 into 7.
     */
    static final int JUMP_SPEED = -917504;
    static final int WALK_VEL = 262144;
    static final int SLOW_VEL = 131072;
    static final int FAST_VEL = 524288;
    static final int SLIP_VEL = 65536;
    static final int GRAVITY_1 = 98304;
    static final int GRAVITY_MAX = 983040;

    /**
     * Raised by addKill and zeroed by clearKill.
     */
    public int kills;
    /** set when a dash was started, cleared once no key is held */
    public boolean fireHeld;
    /**
     * Pixel gap kept between the trail head and baseX in updateLaunch, also the base for its step
     * size.
     */
    private static final int DEFEAT_DIST = 100;
    /**
     * Checkpoint position in the same 16.16 units as posX and posY, with savedDir as facing; -1 in
     * savedX or savedY means no checkpoint, and respawn then uses spawnX, spawnY and spawnDir.
     */
    public int savedX;
    public int savedY;
    public int savedDir;
    public int spawnX;
    public int spawnY;
    public int spawnDir;

    /** add character to combo */
    public void addKill() {
        // Every kill restarts GameScreen's combo display by setting comboAnimTimer to 2 and
        // comboTimer to 20 again, so a run of kills keeps it alive.
        ++kills;
        GameScreen.comboActive = true;
        GameScreen.comboAnimTimer = 2;
        GameScreen.comboTimer = 20;
    }

    /** cleanup character combo info */
    public void clearKill() {
        // beginLaunch and respawn call this, zeroing the kill count and turning the combo display
        // flag off.
        kills = 0;
        GameScreen.comboActive = false;
    }

    /**
     * Starts the launch effect at the player's pixel position: baseX and trailX both begin there
     * in pixels, not 16.16, the direction is frozen from facing, and the combo spent on the charge
     * is zeroed with the kill count. fireDelay 0 makes the first updateLaunch call spawn a
     * particle at once.
     */
    public void beginLaunch() {
        if (facing == 1) {
            baseX = (posX >> 16) + 0;
        } else {
            baseX = (posX >> 16) - 0;
        }
        baseY = (posY >> 16) + 0;
        trailX = baseX;
        launchDir = facing;
        fireDelay = 0;
        launching = true;
        combo = 0;
        clearKill();
    }

    /**
     * Advances the launch one step: trailX moves stepX pixels in launchDir, and once it is
     * DEFEAT_DIST ahead of baseX, baseX moves too, so the pair travels with a fixed 100-pixel gap.
     * The launch ends when baseX passes the view edge it heads for, stopping the flash unless
     * Award2.pending is set. Independently, a trail particle is spawned on every third call.
     */
    public void updateLaunch() {
        if (!launching) {
            return;
        }
        int velocityPerFrame = 4;
        // 100 / (100 / 4) = 100 / 25 = 4 pixels per call.
        int stepX = DEFEAT_DIST / (DEFEAT_DIST / velocityPerFrame);

        if (launchDir == -1) {
            trailX -= stepX;
            if (baseX - trailX >= DEFEAT_DIST) {
                baseX -= stepX;
                // A leftward launch ends once baseX is left of the view's left edge, stage.viewX.
                if (baseX < stage.viewX) {
                    launching = false;
                    if (!Award2.pending) {
                        stage.stopFlash();
                    }
                }
            }
        } else {
            trailX += stepX;
            if (trailX - baseX >= DEFEAT_DIST) {
                baseX += stepX;
                // A rightward launch ends once baseX reaches the view's right edge, viewX +
                // screenWidth.
                if (baseX >= (stage.viewX + stage.screenWidth)) {
                    launching = false;
                    if (!(Award2.pending)) {
                        stage.stopFlash();
                    }
                }
            }
        }

        // fireDelay counts 2, 1, 0 between spawns, so after the first call a particle appears on
        // every third call.
        if (fireDelay > 0) {
            fireDelay--;
        } else {
            fireDelay = 2;
            int i;
            // The first effect slot with type 0 is taken as free; with every slot in use no
            // particle is spawned this time and the method returns.
            for (i = 0; i < stage.effects.length; i++) {
                if (stage.effects[i].type == 0) {
                    break;
                }
            }
            if (i >= stage.effects.length) {
                return;
            }
            // Particles start at trailX, scatter within 15 pixels of baseY, and get launchDir as
            // their last argument.
            int particleY = GameCanvas.randomRange(baseY - 15, baseY + 15);
            if (launchDir == 1) {
                stage.effects[i].configure((short) 1, trailX, particleY, 1);
            } else {
                stage.effects[i].configure((short) 1, trailX, particleY, -1);
            }
        }
    }

    /** create animation instances */
    public void loadAnimations(SpriteData data) {
        // Fills the slots setState refers to; slots 14 and 28 share sprite 17. Afterwards it puts
        // the player into idle, resets the flags for a fresh start and sets maxHealth, which reads
        // stage. health itself is not set here; saveCheckpoint and respawn set it.
        animations[0] = data.createInstance(83, 1);
        animations[1] = data.createInstance(12, 0);
        animations[2] = data.createInstance(9, 1);
        animations[3] = data.createInstance(13, 1);
        animations[4] = data.createInstance(7, 0);
        animations[5] = data.createInstance(4, 0);
        animations[6] = data.createInstance(5, 0);
        animations[7] = data.createInstance(6, 0);
        animations[8] = data.createInstance(3, 0);
        animations[9] = data.createInstance(0, 0);
        animations[10] = data.createInstance(1, 0);
        animations[11] = data.createInstance(2, 0);
        animations[12] = data.createInstance(10, 1);
        animations[13] = data.createInstance(11, 0);
        animations[14] = data.createInstance(17, 0);
        animations[15] = data.createInstance(57, 0);
        animations[16] = data.createInstance(8, 0);
        animations[17] = data.createInstance(16, 0);
        animations[18] = data.createInstance(14, 1);
        animations[20] = data.createInstance(15, 1);
        animations[19] = data.createInstance(37, 0);
        animations[21] = data.createInstance(36, 0);
        animations[22] = data.createInstance(60, 1);

        animations[23] = data.createInstance(68, 0);
        animations[24] = data.createInstance(58, 1);

        animations[25] = data.createInstance(18, 0);
        animations[26] = data.createInstance(19, 0);
        animations[27] = data.createInstance(20, 0);
        animations[28] = data.createInstance(17, 0);

        // setState(1) reads speedX, runStartX and waitCounter, so the idle variant chosen here
        // depends on whatever values those fields still hold.
        setState(1);
        jumpLockTimer = 0;
        platformIndex = -1;
        // invulnTimer 30 starts the blink running, as after a respawn.
        invulnTimer = 30;
        updating = true;
        visible = true;
        active = true;
        onGround = true;
        facing = 1;
        canWalk = true;
        launching = false;
        // -1 marks that no checkpoint is saved yet, so respawn uses the spawn point.
        savedX = -1;
        savedY = -1;
        combo = 0;
        boltCount = 0;
        // Health capacity grows by 20 per level group already passed, for example 60 + 2 * 20 = 100
        // in the third group.
        maxHealth = 60 + stage.tileCol * 20;
    }

    /**
     * Switch to a new state and reset the current animation.
     */
    public void setState(int newState) {
        // Each state picks its animation slot; states 5 to 8 choose a still or a moving variant by
        // whether speedX is zero, and state 9 also starts the 60-frame hang. An unknown state
        // throws IllegalArgumentException before anything is written, so state and currentAnim
        // stay as they were. Since states 1 and 5 to 8 read speedX, callers must order speed
        // changes against this call.
        switch (newState) {
            case 1:
                // after a long run play animation 22, otherwise an idle animation now and then
                if ((speedX != 0) && (Math.abs(posX - runStartX) >= 3145728)) {
                    animIndex = 22;
                    slideTimer = 4;
                } else {
                    // When the wait has run out, one of the idle variants 25 to 27 is picked and a
                    // new wait of 100 to 200 frames begins; otherwise plain idle slot 0 is used.
                    if (waitCounter <= 0) {
                        waitCounter = GameCanvas.randomRange(100, 200);
                        animIndex = GameCanvas.randomRange(25, 27);
                    } else {
                        animIndex = 0;
                    }
                }
                currentAnim = animations[animIndex];
                break;
            case 2:
                currentAnim = animations[1];
                break;
            case 3:
                currentAnim = animations[2];
                break;
            case 4:
                currentAnim = animations[3];
                break;
            case 5:
                if (speedX == 0) {
                    currentAnim = animations[4];
                } else {
                    currentAnim = animations[8];
                }
                break;
            case 6:
                if (speedX == 0) {
                    currentAnim = animations[5];
                } else {
                    currentAnim = animations[9];
                }
                break;
            case 7:
                if (speedX == 0) {
                    currentAnim = animations[6];
                } else {
                    currentAnim = animations[10];
                }
                break;
            case 8:
                if (speedX == 0) {
                    currentAnim = animations[7];
                } else {
                    currentAnim = animations[11];
                }
                break;
            case 9:
                hangTimer = 60;
                currentAnim = animations[12];
                break;
            case 10:
                currentAnim = animations[13];
                break;
            case 11:
                currentAnim = animations[28];
                break;
            case 12:
                currentAnim = animations[14];
                break;
            case 13:
                currentAnim = animations[15];
                break;
            case 14:
                currentAnim = animations[16];
                break;
            case 15:
                currentAnim = animations[17];
                break;
            case 16:
                currentAnim = animations[18];
                break;
            case 17:
                currentAnim = animations[20];
                break;
            case 18:
                currentAnim = animations[19];
                break;
            case 19:
                currentAnim = animations[21];
                break;
            case 20:
                currentAnim = animations[23];
                break;
            case 21:
                currentAnim = animations[24];
                break;
            default:
                throw new IllegalArgumentException("Unknown state of the player - " + newState);
        }
        // state is written only after a valid slot was found, and setFrame(0) restarts the
        // animation even when the state is unchanged, so setState(1) in state 1 replays from the
        // first frame.
        state = newState;
        currentAnim.setFrame(0);
    }

    /**
     * Hit box of the current frame, mirrored when facing is -1; the collision code reads [0] and
     * [1] as x and y offsets from the position and [2] and [3] as width and height.
     */
    public short[] getCollisionBox() {
        return currentAnim.getHitBox(facing == -1, false);
    }

    /**
     * Only the fast dash phase, state 16, has an attack box; every other state returns null, which
     * callers must check.
     */
    public short[] getAttackBox() {
        if (state == 16) {
            return currentAnim.getHitBox(facing == -1, false);
        } else {
            return null;
        }
    }

    /**
     * One frame of input and state logic: the animation advances, timers count down, then at most
     * one key branch runs, tested in a fixed priority order, and the per-state logic follows for
     * whatever state the input left. When no branch condition holds, controls off included, the
     * last branch handles the release. The overlay, if set, is advanced last.
     */
    public void tick() {
        if (!updating) {
            return;
        }
        currentAnim.advance();
        // jumpLockTimer blocks jumps while above zero, and invulnTimer drives the blinking in draw.
        if (jumpLockTimer > 0) {
            jumpLockTimer--;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }

        // Key 128 sets facing -1 and a negative speed: standing or dash end (17) starts a walk and
        // records runStartX, crouch (2) becomes the slow crouch walk (4), and a hang (9) facing
        // that way climbs. Ignored while Stage.paused.
        if ((controlsEnabled) && GameCanvas.isKeyDown(128) && (!Stage.paused)) {
            switch (state) {
                case 1:
                case 17:
                    setState(3);
                    facing = -1;
                    speedX = -WALK_VEL;
                    // runStartX records where the run began; setState(1) measures the run length
                    // from it.
                    runStartX = posX;
                    break;
                case 2:
                    setState(4);
                    facing = -1;
                    speedX = -SLOW_VEL;
                    break;
                case 3:
                    facing = -1;
                    speedX = -WALK_VEL;
                    break;
                case 9:
                    if (facing == -1) {
                        setState(10);
                    }
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyDown(8) && (!Stage.paused)) {
            switch (state) {
                case 1:
                case 17:
                    setState(3);
                    facing = 1;
                    speedX = WALK_VEL;
                    runStartX = posX;
                    break;
                case 2:
                    setState(4);
                    facing = 1;
                    speedX = SLOW_VEL;
                    break;
                case 3:
                    facing = 1;
                    speedX = WALK_VEL;
                    break;
                case 9:
                    if (facing == 1) {
                        setState(10);
                    }
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyDown(2)) {
            switch (state) {
                case 1:
                case 3:
                case 17:
                    // Jumping from the ground is refused while jumpLockTimer is still running after
                    // a climb or after leaving the crouch.
                    if (jumpLockTimer == 0) {
                        setState(5);
                        speedY = JUMP_SPEED;
                        platformIndex = -1;
                    }
                    break;
                case 9:
                    setState(10);
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyPressed(32)) {
            switch (state) {
                case 1:
                case 17:
                    if (!Stage.paused) {
                        speedX = 0;
                        setState(2);
                    }
                    break;
                case 9:
                    setState(7);
                    onGround = false;
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyDown(1)) {
            if (Stage.paused && (facing != -1)) {
                //ignore turn to other side
            } else {
                switch (state) {
                    case 1:
                    case 3:
                    case 17:
                        if (jumpLockTimer == 0) {
                            facing = -1;
                            speedY = JUMP_SPEED;
                            speedX = -WALK_VEL;
                            platformIndex = -1;
                            setState(5);
                        }
                        break;
                    case 9:
                        if (facing == -1) {
                            setState(10);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyDown(4)) {
            if (Stage.paused && (facing != 1)) {
                //ignore turn to other side
            } else {
                switch (state) {
                    case 1:
                    case 3:
                    case 17:
                        if (jumpLockTimer == 0) {
                            facing = 1;
                            speedY = JUMP_SPEED;
                            speedX = WALK_VEL;
                            platformIndex = -1;
                            setState(5);
                        }
                        break;
                    case 9:
                        if (facing == 1) {
                            setState(10);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyPressed(512) && (!Stage.paused)) {
            switch (state) {
                case 1:
                case 17:
                    speedX = 0;
                    setState(13);
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyDown(512) && (!Stage.paused)) {
            // With key 512 held: at the end of the charge animation a combo below 20 returns to
            // idle, while a full combo (addCombo caps at 20) enters state 20 and starts the flash.
            // State 20 moves to 21 when its animation ends, and both keep stage.flashing set each
            // frame.
            switch (state) {
                case 13:
                    if (currentAnim.finished) {
                        if (combo < 20) {
                            setState(1);
                        } else {
                            setState(20);
                            stage.startFlash();
                        }
                    }
                    break;
                case 20:
                    if (currentAnim.finished) {
                        setState(21);
                    }
                    stage.flashing = true;
                    break;
                case 21:
                    stage.flashing = true;
                    break;
                default:
                    break;
            }
        } else if ((controlsEnabled) && GameCanvas.isKeyPressed(256)) {
            switch (state) {
                case 1:
                case 3:
                    if (!fireHeld) {
                        setState(15);
                        fireHeld = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Reached on any frame where no earlier branch applied, including every frame with
            // controls off.
            fireHeld = false;
            switch (state) {
                // Releasing a walk returns to idle, where setState(1) may choose the slide; the
                // slow crouch walk returns to crouch, and a finished charge returns to idle.
                case 3:
                    if (!Stage.paused) {
                        setState(1);
                    }
                    break;
                case 4:
                    speedX = 0;
                    setState(2);
                    break;
                case 13:
                    if (currentAnim.finished) {
                        setState(1);
                    }
                    break;
                // Releasing in state 20 cancels the charge; the flash stops unless an award is
                // pending or a launch runs.
                case 20:
                    setState(1);
                    if ((!Award2.pending) && (!launching)) {
                        stage.stopFlash();
                    }
                    break;
                case 21:
                    // Releasing in state 21 fires: the player pauses 10 frames in state 14 while
                    // beginLaunch starts the trail and zeroes the combo.
                    setState(14);
                    idleTimer = 10;
                    beginLaunch();
                    break;
                default:
                    break;
            }
        }

        // per state logic
        switch (state) {
            // While Stage.paused, idle does not stand still but walks in the facing direction.
            case 1:
                if (Stage.paused) {
                    setState(3);
                    // direction of movement is defined by the facing
                    if (facing == -1) {
                        speedX = -WALK_VEL;
                    } else {
                        speedX = WALK_VEL;
                    }
                } else {
                    // slideTimer keeps the speed of a long run for a few frames so the player
                    // slides before stopping.
                    if (slideTimer > 0) {
                        slideTimer--;
                    } else {
                        // Once the slide is over the player stops. A finished idle variant, an
                        // expired wait or a finished slide (animIndex 22) then calls setState(1)
                        // with speedX 0, so the idle path picks the next animation. Example:
                        // waitCounter 1 drops to 0, and on the next frame setState(1) picks a
                        // variant and a new 100 to 200 frame wait.
                        speedX = 0;
                        if ((animIndex >= 25) && (animIndex <= 27)) {
                            // just cycle waiting animations, but after ending them return to normal
                            if (currentAnim.finished) {
                                setState(1);
                            }
                        } else {
                            if (animIndex == 0) {
                                if (waitCounter > 0) {
                                    waitCounter--;
                                } else {
                                    setState(1);
                                }
                            } else {
                                if (animIndex == 22) {
                                    setState(1);
                                }
                            }

                        }
                    }
                }
                break;
            case 5: // just enter to air, apply move to air animation
                // State 5 never outlasts its tick: the tick that set it switches to rising state 6
                // here after the jump speed was applied, and while paused the horizontal speed is
                // forced to the facing direction.
                if (Stage.paused) {
                    if (facing == -1) {
                        speedX = -WALK_VEL;
                    } else {
                        speedX = WALK_VEL;
                    }
                }
                setState(6);
                break;
            case 8: // just landed
                if (currentAnim.finished) {
                    setState(1);
                }
                break;
            case 9: // hanging on a wall
                // A hang lasts hangTimer frames, 60 from setState(9), then the player falls with
                // onGround cleared, so that fall cannot grab again.
                if (hangTimer > 0) {
                    hangTimer--;
                } else {
                    setState(7);
                    onGround = false;
                }
                break;
            case 10:
                // After the climb animation the player moves 15 pixels (983040 in 16.16) forward
                // onto the ledge and gets a 5-frame jump lock.
                if (currentAnim.finished) {
                    setState(1);
                    if (facing == -1) {
                        posX -= 983040;
                    } else {
                        posX += 983040;
                    }

                    onGround = true;
                    jumpLockTimer = 5;
                }
                break;
            case 11: // die end
                // When the death animation ends, control passes to GameScreen with these state
                // numbers.
                if (currentAnim.finished) {
                    GameScreen.setState(12);
                    GameScreen.pendingState = 18;
                }
                break;
            case 12: // hurt
                if (currentAnim.finished) {
                    speedX = 0;
                    setState(1);
                }
                break;
            case 14:
                // State 14 holds for idleTimer frames, 10 after a launch, before returning to
                // idle.
                if (idleTimer > 0) {
                    idleTimer--;
                } else {
                    setState(1);
                }
                break;
            case 15:
                // Phase 1 (15) waits for its animation, then phase 2 (16) runs at 8 pixels per
                // frame with the attack box active until attackTimer, starting at 15, runs out.
                if (currentAnim.finished) {
                    // start second phase
                    speedX = (facing == -1 ? -FAST_VEL : FAST_VEL);
                    attackTimer = 15;
                    setState(state + 1);
                }
                break;
            case 16:
                // After the fast phase, phase 3 (17) slows to 2 pixels per frame for 7 frames;
                // walk, jump and charge keys already act in 17 as in idle.
                if (attackTimer > 0) {
                    attackTimer--;
                } else {
                    setState(state + 1);
                    attackTimer = 7;
                    speedX = (facing == -1 ? -SLOW_VEL : SLOW_VEL);
                }
                break;
            case 17:
                if (attackTimer > 0) {
                    attackTimer--;
                } else {
                    speedX = 0;
                    setState(1);

                }
                break;
            case 18:
                // After the state 18 animation, state 19 slips 1 pixel per frame opposite facing
                // until its own animation ends.
                if (currentAnim.finished) {
                    setState(19);
                    speedX = facing == -1 ? SLIP_VEL : -SLIP_VEL;
                }
                break;
            case 19:
                if (currentAnim.finished) {
                    setState(1);
                    speedX = 0;
                }
                break;
            default:
                break;
        }

        // A finished overlay is removed and the player frozen through disable but kept visible,
        // while GameScreen switches to state 26.
        if (overlay != null) {
            if (overlay.finished) {
                overlay = null;
                disable();
                visible = true;
                GameScreen.setState(26);
            } else {
                overlay.advance();
            }
        }
    }

    /**
     * Moves the player one frame, resolving tiles and platforms. force adds the carried platform's
     * velocity; while canWalk is false, it also holds gravity off.
     */
    public void moveWithCollision(boolean force) {
        // Steps run in order: crouch exit, platform carry, horizontal tiles, gravity, vertical
        // tiles and platforms, wall and platform-side grabs, the ground check under walking
        // states, then the camera target. realSpeedX is the speed applied this frame, platform
        // velocity included, and is zeroed wherever movement is blocked, so the later
        // platform-side scan sees the real step.
        if (!updating) {
            return;
        }

        switch (state) {
            case 2:
                // leave the crouch once there is room above the player
                if ((controlsEnabled) && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(256))) {
                    short[] hitBox = animations[0].getHitBox(facing == -1, false);
                    boolean allow = true;
                    int playerX = posX >> 16;
                    int headY = (posY >> 16) + hitBox[1];
                    int leftX = playerX + hitBox[0];
                    int rightX = leftX + hitBox[2] - 1;
                    if (leftX >= 0 && leftX < stage.pixelWidth && rightX >= 0 && rightX < stage.pixelWidth && headY >= 0 && headY < stage.pixelHeight) {
                        int type1 = stage.tiles[(leftX >> 4) + ((headY >> 4) * (stage.mapWidth))] & 0xff;
                        int type2 = stage.tiles[(rightX >> 4) + ((headY >> 4) * (stage.mapWidth))] & 0xff;
                        allow = ((stage.tileSolid[type1] & 2) == 0) && ((stage.tileSolid[type2] & 2) == 0);
                    }

                    if (allow) {
                        // Fire leaves the crouch straight into a dash; the other keys stand up.
                        if (GameCanvas.isKeyPressed(256)) {
                            if (!fireHeld) {
                                setState(15);
                                fireHeld = true;
                            }
                        } else {
                            setState(1);
                            // set a minimal delay before the next jump
                            jumpLockTimer = 5;
                        }
                    }
                }
                break;
        }

        // process horizontal movement
        int nextX;
        int realSpeedX = speedX;
        // While carried, the platform's velocityX is added only with force, but posY is snapped to
        // one pixel above the platform's top every frame, so the player follows it vertically as
        // well.
        if (platformIndex >= 0) {
            Actor platform = stage.platforms[platformIndex];
            if (force) {
                realSpeedX += platform.velocityX;
            }
            int platformTopY = (platform.posY >> 16) + platform.frameOffsets[1] - 1;
            posY = platformTopY << 16;
        }

        if (realSpeedX != 0) {
            nextX = posX + realSpeedX;
            int nextPixelX = nextX >> 16;

            // The target pixel is clamped into the level's width, with both speeds zeroed, before
            // the tile test.
            if (nextPixelX < 0) {
                // hit left edge of the level
                nextPixelX = 0;
                nextX = 0;
                speedX = 0;
                realSpeedX = 0;
            } else if (nextPixelX >= stage.pixelWidth) {
                // hit right edge of the level
                nextPixelX = stage.pixelWidth - 1;
                nextX = nextPixelX << 16;
                speedX = 0;
                realSpeedX = 0;
            }

            // Two sensors on the leading side of the box test the head row (posY plus hitBox[1])
            // and the row one pixel above the feet. Tiles are 16 pixels, indexed row * mapWidth +
            // column; flag bit 2 blocks and bit 8 hurts.
            short[] hitBox = currentAnim.getHitBox(facing == -1, false);
            int sensor1X = nextPixelX + hitBox[0];
            int sensorY = (posY >> 16) + hitBox[1];
            int sensor0Y = (posY >> 16) - 1;

            if (realSpeedX < 0) {
                // moving toward the origin of the world
                if (sensor1X >= 0) {
                    int contBlock = sensor1X >> 4;
                    boolean solid = false;
                    boolean hurts = false;
                    if ((sensorY >= 0) && (sensorY < stage.pixelHeight)) {
                        int type = stage.tiles[(sensorY >> 4) * stage.mapWidth + contBlock] & 0xff;
                        solid = (stage.tileSolid[type] & 2) != 0;
                        hurts = (stage.tileSolid[type] & 8) != 0;
                    }
                    if ((sensor0Y >= 0) && (sensor0Y < stage.pixelHeight)) {
                        int type = stage.tiles[(sensor0Y >> 4) * stage.mapWidth + contBlock] & 0xff;
                        solid = solid || (stage.tileSolid[type] & 2) != 0;
                        hurts = hurts || (stage.tileSolid[type] & 8) != 0;
                    }
                    if (solid) {
                        speedX = 0;
                        realSpeedX = 0;
                        // Snaps the box's left edge onto the right side of the blocking tile.
                        // Example: contBlock 5 and hitBox[0] -6 give posX pixel 6 * 16 + 6 = 102
                        // and a box edge at 96.
                        posX = (((contBlock + 1) << 4) - hitBox[0]) << 16;
                        slideTimer = 0;
                    } else {
                        posX = nextX;
                    }
                    if (hurts) {
                        // Damage pushes in direction 1, away from the tile touched on the left.
                        takeDamage(10, 1);
                    }
                } else {
                    // stop at the left border of the world
                    posX = (-hitBox[0]) << 16;
                    speedX = 0;
                    realSpeedX = 0;
                    slideTimer = 0;
                }
            } else {
                // hitBox[0] + hitBox[2] is one past the box's last pixel, so the column just
                // beyond the box is tested.
                if ((sensor1X + hitBox[2]) >= stage.pixelWidth) {
                    // stop at the right border of the world
                    int pixelX = stage.pixelWidth - 1;
                    posX = (pixelX - (hitBox[0] + hitBox[2])) << 16;
                    speedX = 0;
                    realSpeedX = 0;
                    slideTimer = 0;
                } else {
                    boolean solid = false;
                    boolean hurts = false;
                    int contBlock = (sensor1X + hitBox[2]) >> 4;
                    if ((sensorY >= 0) && (sensorY < stage.pixelHeight)) {
                        int type = stage.tiles[(sensorY >> 4) * stage.mapWidth + contBlock] & 0xff;
                        solid = (stage.tileSolid[type] & 2) != 0;
                        hurts = (stage.tileSolid[type] & 8) != 0;
                    }
                    if ((sensor0Y >= 0) && (sensor0Y < stage.pixelHeight)) {
                        int type = stage.tiles[(sensor0Y >> 4) * stage.mapWidth + contBlock] & 0xff;
                        solid = solid || ((stage.tileSolid[type] & 2) != 0);
                        hurts = hurts || (stage.tileSolid[type] & 8) != 0;
                    }
                    if (solid) {
                        speedX = 0;
                        realSpeedX = 0;
                        // Puts the box's last pixel at contBlock * 16 - 1, against the blocking
                        // tile. Example: contBlock 7, hitBox[0] -6 and width 12 give posX pixel
                        // 112 - 12 + 6 = 106 and a box from 100 to 111.
                        posX = (((contBlock << 4) - 1) - hitBox[2] + 1 - hitBox[0]) << 16;
                        slideTimer = 0;
                    } else {
                        posX = nextX;
                    }
                    if (hurts) {
                        takeDamage(10, -1);
                    }
                }
            }

        }

        // Gravity applies only in the rising (6) and falling (7) states, capped at 15 pixels per
        // frame.
        if ((canWalk || !force) && (state == 7 || state == 6)) {
            speedY += GRAVITY_1;
            if (speedY > GRAVITY_MAX) {
                speedY = GRAVITY_MAX;
            }
        }

        // Rising turns into falling once speedY is no longer negative.
        if (state == 6 && speedY >= 0) {
            setState(7);
        }

        // vertical movement - collisions with platforms and solid tiles
        if (speedY != 0) {
            // Vertical tests use only the tile column under the posX pixel, not the full box
            // width.
            int playerX = posX >> 16;
            int contBlock = playerX >> 4;
            int hotBlock;
            if (speedY >= 0) {
                // -----------------------------below the player-------------------------------
                int nextY = posY + speedY;
                int nextPixelY = nextY >> 16;

                // Dropping below the level kills the player and hides it.
                if (nextPixelY >= stage.pixelHeight) {
                    // fell out of the level
                    die();
                    visible = false;
                    realSpeedX = 0;
                } else {
                    if (nextPixelY >= 0) {
                        hotBlock = nextPixelY >> 4;
                        int type = stage.tiles[hotBlock * stage.mapWidth + contBlock] & 0xff;

                        // Any nonzero flag is handled here, so platforms are checked only over
                        // empty tiles. Bit 8 hurts with a push against facing. A bit 1 tile is
                        // landed on only if the feet were above its top before the step, and
                        // otherwise the fall goes on through it; a bit 2 tile is landed on from
                        // any position.
                        if (stage.tileSolid[type] != 0) {
                            if ((stage.tileSolid[type] & 8) != 0) {
                                takeDamage(10, -facing);
                            }

                            if ((stage.tileSolid[type] & 1) != 0) {
                                // land on the top only when coming from above it
                                int hotBlockY = hotBlock << 4 << 16;
                                if (posY < hotBlockY) {
                                    setState(8);
                                    posY = hotBlockY;
                                    speedX = 0;
                                    speedY = 0;
                                    realSpeedX = 0;
                                    onGround = true;
                                } else {
                                    posY = nextY;
                                }
                            } else if ((stage.tileSolid[type] & 2) != 0) {
                                // the player stopped by the top side of the tile
                                setState(8);
                                posY = (hotBlock << 4 << 16);
                                speedX = 0;
                                speedY = 0;
                                realSpeedX = 0;
                                onGround = true;
                            }
                        } else {
                            // check for platforms
                            if (stage.platforms != null) {
                                // prevPixelY steps back from posY by the speed before this frame's
                                // gravity; a platform top lying between it and nextPixelY counts
                                // as crossed.
                                int prevPixelY = (posY - (speedY - GRAVITY_1)) >> 16;

                                // platformIndex is recomputed here and stays -1 unless a platform
                                // is landed on; only then is posY not advanced to nextY.
                                platformIndex = -1;
                                for (int i = 0; i < stage.platforms.length; i++) {
                                    PlatformEntity platform = stage.platforms[i];
                                    if (!platform.canAct) {
                                        continue;
                                    }
                                    int yPlat = (platform.posY >> 16) + platform.frameOffsets[1];
                                    int xPlat1 = (platform.posX >> 16) + platform.frameOffsets[0];
                                    int xPlat2 = xPlat1 + platform.frameOffsets[2] - 1;

                                    // A platform is hit when the posX pixel lies within its width
                                    // and its top lies between the earlier and next feet rows.
                                    // Damage and attack reactions come before landing, and flying
                                    // platforms damage but are never stood on.
                                    if ((playerX >= xPlat1) && (playerX <= xPlat2) && (prevPixelY <= yPlat) && (nextPixelY >= yPlat)) {
                                        // A platform with positive damage hurts the player by
                                        // that amount and knocks it away from the platform's
                                        // position.
                                        if (platform.damage > 0) {
                                            takeDamage(platform.damage, platform.posX > posX ? -1 : 1);
                                        }
                                        if (platform.isFlying) {
                                            continue;
                                        }
                                        if (platform.isAttackType()) {
                                            platform.onHit();
                                        }
                                        // The feet go one pixel above the top, matching the carry
                                        // snap; platform types other than 3 and 4 become the
                                        // carried platform and switch to state 8.
                                        posY = (yPlat - 1) << 16;
                                        speedX = 0;
                                        realSpeedX = 0;
                                        if ((platform.type != 3) && (platform.type != 4)) {
                                            platformIndex = i;
                                            setState(8);
                                            speedY = 0;
                                        }
                                        break;
                                    }
                                }
                                if (platformIndex < 0) {
                                    posY = nextY;
                                }
                            } else {
                                posY = nextY;
                            }
                        }

                    } else {
                        posY = nextY;
                    }
                }
            } else {
                // ------------------------above the player---------------------------------
                short[] hitBox = currentAnim.getHitBox(facing == -1, false);
                // Rising tests the head row after the step in the same column; a bit 2 tile stops
                // the jump with the head against the tile's bottom and switches to falling.
                int headY = ((posY + speedY) >> 16) + hitBox[1];
                if (headY >= 0) {
                    hotBlock = headY >> 4;
                    int type = stage.tiles[hotBlock * stage.mapWidth + contBlock] & 0xff;
                    if ((stage.tileSolid[type] & 8) != 0) {
                        takeDamage(10, -facing);
                    }
                    if ((stage.tileSolid[type] & 2) != 0) {
                        // hit a solid tile with the head
                        posY = (((hotBlock + 1) << 4) - hitBox[1]) << 16;
                        speedX = 0;
                        speedY = 0;
                        realSpeedX = 0;
                        setState(7);
                    } else {
                        posY += speedY;
                    }
                } else {
                    posY += speedY;
                }
            }

        }

        // grab a wall or a platform side while in the air
        if (onGround && (state == 7 || state == 6)) {
            short[] hitBox = currentAnim.getHitBox(facing == -1, false);

            int sensorX;
            if (facing == -1) {
                sensorX = (posX >> 16) + hitBox[0] - 1;
            } else {
                sensorX = (posX >> 16) + hitBox[0] + hitBox[2];
            }

            int aimX = sensorX >> 4;
            int aimY = ((posY >> 16) + hitBox[1] + (hitBox[3] >> 1)) >> 4;
            int boxTop = (posY >> 16) + hitBox[1];
            int boxBottom = (posY >> 16) + hitBox[1] + hitBox[3];

            // try the middle, top and bottom sensor in turn
            if (!stage.canMove(aimX, aimY, facing)) {
                aimY = boxTop >> 4;
                if (!stage.canMove(aimX, aimY, facing)) {
                    aimY = boxBottom >> 4;
                    if (!stage.canMove(aimX, aimY, facing)) {
                        aimY = -1;
                    }
                }
            }

            // Grabbing snaps posX to the tile's near edge and the feet to the top of the accepted
            // row, then hangs in state 9.
            if (aimY >= 0) {
                onGround = false;
                setState(9);
                if (facing == -1) {
                    posX = (aimX + 1) << 4 << 16;
                } else {
                    posX = aimX << 4 << 16;
                }
                posY = aimY << 4 << 16;
                speedX = 0;
                speedY = 0;
            } else if (stage.platforms != null) {
                // realSpeedX >> 14 is four times the horizontal step in pixels, so at walking
                // speed the side test reaches 16 pixels back; a platform edge between prevSensorX
                // and sensorX counts as crossed.
                int prevSensorX = sensorX - (realSpeedX >> 14);
                if (facing == -1) {
                    // scan for the right side of platforms
                    for (int i = 0; i < stage.platforms.length; i++) {
                        PlatformEntity platform = stage.platforms[i];
                        if (!platform.canAct) {
                            continue;
                        }
                        int yPlat1 = (platform.posY >> 16) + platform.frameOffsets[1];
                        int yPlat2 = yPlat1 + platform.frameOffsets[3];

                        int xPlat = (platform.posX >> 16) + platform.frameOffsets[0] + platform.frameOffsets[2] - 1;

                        // Facing -1, the platform's right edge must be crossed with the box
                        // overlapping it vertically; grabbed platforms are hung on at their side
                        // and carried through platformIndex.
                        if ((prevSensorX >= xPlat) && (sensorX <= xPlat) && (yPlat2 >= boxTop) && (yPlat1 <= boxBottom)) {
                            if (platform.damage > 0) {
                                takeDamage(platform.damage, platform.posX > posX ? -1 : 1);
                            }
                            if (platform.isFlying) {
                                continue;
                            }
                            if (platform.isAttackType()) {
                                platform.onHit();
                            }
                            if ((platform.type != 3) && (platform.type != 4)) {
                                onGround = false;
                                setState(9);
                                posX = ((xPlat + 1) << 16);
                                posY = (yPlat1 << 16);
                                speedX = 0;
                                speedY = 0;
                                platformIndex = i;
                            }
                            break;
                        }
                    }
                } else {
                    // scan for the left side of platforms
                    for (int i = 0; i < stage.platforms.length; i++) {
                        PlatformEntity platform = stage.platforms[i];
                        if (!platform.canAct) {
                            continue;
                        }
                        int yPlat1 = (platform.posY >> 16) + platform.frameOffsets[1];
                        int yPlat2 = yPlat1 + platform.frameOffsets[3];

                        int xPlat = (platform.posX >> 16) + platform.frameOffsets[0];

                        // Facing 1, the same test uses the platform's left edge.
                        if ((prevSensorX <= xPlat) && (sensorX >= xPlat) && (yPlat2 >= boxTop) && (yPlat1 <= boxBottom)) {
                            if (platform.damage > 0) {
                                takeDamage(platform.damage, platform.posX > posX ? -1 : 1);
                            }
                            if (platform.isFlying) {
                                continue;
                            }
                            if (platform.isAttackType()) {
                                platform.onHit();
                            }
                            if ((platform.type != 3) && (platform.type != 4)) {
                                onGround = false;
                                setState(9);
                                posX = ((xPlat - 1) << 16);
                                posY = (yPlat1 << 16);
                                speedX = 0;
                                speedY = 0;
                                platformIndex = i;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // check the ground below a walking player
        if (state == 1 || state == 2 || state == 3 || state == 4 || state == 16 || state == 17) {
            int sensorY = (posY >> 16) + 1;
            int sensorX = posX >> 16;
            int tileX = sensorX >> 4;
            int tileY = sensorY >> 4;
            int tileType = stage.tiles[(tileX + tileY * stage.mapWidth)] & 0xff;
            boolean leftPlatform = false;

            // Walking off the carried platform's width, or a platform without frameOffsets, ends
            // the carry; leftPlatform lets the last branch align the feet with tile ground.
            if (platformIndex >= 0) {
                Actor platform = stage.platforms[platformIndex];
                if (platform.frameOffsets == null) {
                    platformIndex = -1;
                    leftPlatform = true;
                } else {
                    int xPlat1 = (platform.posX >> 16) + platform.frameOffsets[0];
                    int xPlat2 = xPlat1 + platform.frameOffsets[2] - 1;
                    if ((sensorX < xPlat1) || (sensorX > xPlat2)) {
                        platformIndex = -1;
                        leftPlatform = true;
                    }
                }
            }

            if (stage.tileSolid[tileType] == 0) {
                // nothing below - grab the wall behind the player or start falling
                int nextTileX = facing == -1 ? tileX + 1 : tileX - 1;
                int nextTileType = stage.tiles[nextTileX + tileY * stage.mapWidth] & 0xff;

                if (((stage.tileSolid[nextTileType] & 4) != 0) && onGround && stage.canMove(nextTileX, tileY, -facing)) {
                    onGround = false;
                    facing = -facing;
                    setState(9);
                    if (facing == -1) {
                        posX = nextTileX + 1 << 4 << 16;
                    } else {
                        posX = nextTileX << 4 << 16;
                    }
                    posY = (tileY << 4 << 16);

                    speedX = 0;
                    speedY = 0;
                } else {
                    if (platformIndex < 0) {
                        setState(7);
                    }
                }

            } else if (((stage.tileSolid[tileType] & 4) != 0)) {
                // A bit 4 tile under the fast dash ends phase 2 early into phase 3.
                if (state == 16) {
                    setState(state + 1);
                    attackTimer = 7;
                    speedX = (facing == -1 ? -SLOW_VEL : SLOW_VEL);
                }
            } else if (((stage.tileSolid[tileType] & 3) != 0) && leftPlatform) {
                // Stepping from a platform onto ground with flag bit 1 or 2 aligns the feet to the
                // top of that tile row.
                posY = (tileY << 4) << 16;
            }
        }
        updateCamera();
    }

    /**
     * Update the camera scroll based on the player position.
     * In snap mode the player is kept in the center of the screen; otherwise
     * the view is shifted to the facing side. A focus actor limits the scroll
     * depending on the stage layout.
     */
    public void updateCamera() {
        // Works in pixels: ax and ay are the screen point where the player should appear, and the
        // scroll is the player pixel minus that point. Example: screenWidth 240, viewWidth 80 and
        // the player at pixel 500 give scrollX 420 facing 1, and with anchor 160, scrollX 340
        // facing -1.
        int px = posX >> 16;
        int py = posY >> 16;
        int ax;
        int ay;
        if (stage.snapMode == 1) {
            ax = stage.screenWidth >> 1;
            ay = stage.screenHeight >> 1;
        } else {
            if (facing == -1) {
                ax = stage.screenWidth - stage.viewWidth;
            } else {
                ax = stage.viewWidth;
            }
            ay = stage.viewHeight;
        }
        int scrollX = px - ax;
        int scrollY = py - ay;

        // The focus actor bounds one side of the view: layout 1 keeps the view's bottom at or
        // above its y and 2 keeps the top at or below it, while 3 and 4 do the same for the right
        // and left edges with its x.
        if (stage.focus != null) {
            Actor follow = stage.focus;
            switch (stage.layout) {
                case 1:
                    int refY1 = (follow.posY >> 16);
                    if (py > (refY1 - (stage.screenHeight - ay))) {
                        scrollY = (refY1 - stage.screenHeight);
                    }
                    break;
                case 2:
                    int refY2 = (follow.posY >> 16);
                    if (py < (refY2 + ay)) {
                        scrollY = refY2;
                    }
                    break;
                case 3:
                    int refX1 = (follow.posX >> 16);
                    if (px > (refX1 - (stage.screenWidth - ax))) {
                        scrollX = (refX1 - stage.screenWidth);
                    }
                    break;
                case 4:
                    int refX2 = (follow.posX >> 16);
                    if (px < (refX2 + ax)) {
                        scrollX = (refX2);
                    }
                    break;
            }
        }

        // keep the view inside the level
        if (scrollX < 0) {
            // The level clamp runs after the focus limit, so the level bounds take precedence.
            scrollX = 0;
        } else if ((scrollX + stage.screenWidth - 1) >= stage.pixelWidth) {
            scrollX = stage.pixelWidth - stage.screenWidth;
        }

        if (scrollY < 0) {
            scrollY = 0;
        } else if ((scrollY + stage.screenHeight - 1) >= stage.pixelHeight) {
            scrollY = stage.pixelHeight - stage.screenHeight;
        }
        // Only the targets are written; respawn hands them to stage.setTarget right after.
        stage.targetX = scrollX;
        stage.targetY = scrollY;
    }

    public void draw(Graphics graphics) {
        if (!visible) {
            return;
        }

        // blink while invulnerable
        if ((invulnTimer % 4) < 2) {
            // Screen coordinates relative to the view; off a platform the sprite is drawn 4 pixels
            // below posY.
            int x = (posX >> 16) - stage.viewX;
            int y;

            if (platformIndex < 0) {
                y = (posY >> 16) + 4 - stage.viewY;
            } else {
                y = (posY >> 16) - stage.viewY;
            }
            boolean mirror = facing == -1;
            currentAnim.draw(graphics, x, y, mirror, false);

            if (overlay != null) {
                // The overlay shares the player's anchor and is never mirrored.
                overlay.draw(graphics, x, y, false, false);
            }
        }
    }

    /**
     * Apply damage to the player. Knockback direction is given by dir.
     */
    public void takeDamage(int amount, int dir) {
        // Damage applies whatever invulnTimer holds. Surviving it stops the flash unless an award
        // is pending or a launch runs, enters hurt state 12, restarts the 30-frame blink and
        // pushes the player 2 pixels per frame, toward -x for dir -1 and toward +x for any other
        // value.
        health -= amount;
        if (health <= 0) {
            die();
        } else {
            if ((!Award2.pending) && (!launching)) {
                launching = false;
                stage.stopFlash();
            }

            setState(12);
            invulnTimer = 30;
            speedX = (dir == -1 ? -SLOW_VEL : SLOW_VEL);
            speedY = 0;
        }
    }

    /**
     * Starts the knockback of states 18 and 19 from a standstill; their logic in tick waits for
     * animations rather than knockTimer.
     */
    public void knockBack() {
        setState(18);
        knockTimer = 5;
        speedX = 0;
        speedY = 0;
    }

    /**
     * Acts only while updating is false, so respawn calls disable first to force all four flags
     * back on.
     */
    public void enable() {
        if (!updating) {
            updating = true;
            visible = true;
            active = true;
            onGround = true;
        }
    }

    public void disable() {
        visible = false;
        active = false;
        updating = false;
        onGround = false;
    }

    /**
     * The checkpointY argument is unused; savedY takes the player's own y. checkpointX becomes the
     * respawn x as given.
     */
    public void saveCheckpoint(int checkpointX, int checkpointY) {
        // Reaching a checkpoint also refills health.
        health = maxHealth;
        savedX = checkpointX;
        savedY = posY;
        savedDir = facing;
    }

    /**
     * Restores the player at the checkpoint, or at the spawn point when none is saved, and resets
     * the stage. A type 6 platform becomes the camera focus, spawnOffset away in the layout's
     * direction: 200 pixels from a checkpoint, 120 from the spawn, on the side updateCamera
     * bounds. Attack platforms, sprites by spawnId and trigger groups are reset, the boss restarts
     * unless in state 7, and the player's state, flash, combo and camera are restored.
     */
    public void respawn() {
        int spawnOffset;
        // Both saved values must be non-negative; loadAnimations stores -1 in each.
        if (savedX >= 0 && savedY >= 0) {
            posX = savedX;
            posY = savedY;
            facing = savedDir;
            spawnOffset = 200 << 16;
        } else {
            posX = spawnX;
            posY = spawnY;
            facing = spawnDir;
            spawnOffset = 120 << 16;
        }

        stage.focus = null;
        if ((stage.layout == 1)
                || (stage.layout == 2)
                || (stage.layout == 3)
                || (stage.layout == 4)) {
            // place the focus actor at a fixed distance from the player
            if (stage.platforms != null) {
                for (int i = 0; i < stage.platforms.length; i++) {
                    Actor actor = stage.platforms[i];
                    // Every type 6 platform is moved, and the last one found remains the focus.
                    if (actor.type == 6) {
                        stage.focus = actor;
                        switch (stage.layout) {
                            case 1:
                                actor.posY = (posY + spawnOffset);
                                break;
                            case 2:
                                actor.posY = (posY - spawnOffset);
                                break;
                            case 3:
                                actor.posX = (posX + spawnOffset);
                                break;
                            case 4:
                                actor.posX = (posX - spawnOffset);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        if (stage.platforms != null) {
            for (int i = 0; i < stage.platforms.length; i++) {
                PlatformEntity platform = stage.platforms[i];
                // Attack-type platforms that left state index 0 are woken and their sequence
                // restarted.
                if (platform.isAttackType() && platform.stateIndex != 0) {
                    platform.wake();
                    platform.initSequence();
                }
            }
        }
        if (stage.sprites != null) {
            for (int i = 0; i < stage.sprites.length; i++) {
                Actor actor = stage.sprites[i];
                switch (actor.spawnId) {
                    case 1: { // shooter
                        ((Shooter) actor).resetState();
                        break;
                    }

                    // BONUSTRIGGER awards are re-armed visible with countdown 0 and LIFE awards
                    // woken with countdown 20; other types besides BONUS and SLOWDOWN stay as they
                    // are, and BONUS or SLOWDOWN awards in state 6 are woken but hidden.
                    case 2: { // award
                        Award2 award = (Award2) actor;
                        if ((award.type != Award2.BONUS) && (award.type != Award2.SLOWDOWN)) {
                            if (award.type == Award2.BONUSTRIGGER) {
                                award.canAct = true;
                                award.active = false;
                                award.visible = true;
                                award.countdown = 0;
                                award.setState(0);
                                break;
                            }
                            if (award.type == Award2.LIFE) {
                                award.active = false;
                                award.wake();
                                award.setState(0);
                                award.countdown = 20;
                            }
                            break;
                        }
                        if (award.stateIndex == 6) {
                            award.wake();
                            award.visible = false;
                            award.setState(0);
                        }
                        break;
                    }

                    case 7: {
                        if (actor.type == 31) {
                            if (actor.stateIndex != 0) {
                                actor.active = false;
                                actor.wake();
                                actor.setState(0);
                            }
                        }
                        break;
                    }

                    case 9: { // spinner
                        ((Spinner) actor).onHurt();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
        if (stage.triggerRects != null) {
            // reset all trigger rects groups
            for (int i = 0; i < stage.triggerGroups.length; i++) {
                // Bit 0x8000 is cleared from each group entry first, and the remaining value
                // indexes spriteGroups; each member gets reset() plus restoring chosen by its
                // spawnId.
                stage.triggerGroups[i] &= ~0x8000;
                Actor[] group = stage.spriteGroups[stage.triggerGroups[i]];
                for (int j = 0; j < group.length; j++) {
                    group[j].reset();
                    if (group[j].spawnId == 3) {
                        PlatformEntity platform = (PlatformEntity) group[j];
                        platform.posX = platform.homeX;
                        platform.posY = platform.homeY;
                        platform.playForward = true;
                    } else if (group[j].spawnId == 7) {
                        Award award = (Award) group[j];
                        if (award.type >= 6 && award.type <= 9 || award.type == 10 || award.type == 11
                                || award.type == 27 || award.type == 26
                                || award.type == 29 || award.type == 36 || award.type == 37) {
                            // These award types get their start coordinates back.
                            award.posX = award.startX;
                            award.posY = award.startY;
                        }
                    } else if (group[j].spawnId == 1) {
                        Shooter shooter = (Shooter) group[j];
                        if (shooter.stateIndex != 6) {
                            shooter.resetState();
                        }
                        shooter.reset();
                    } else if (group[j].spawnId == 9) {
                        Spinner spin = (Spinner) group[j];
                        spin.onHurt();
                        spin.reset();
                    }

                }
            }
        }

        // Restarting the boss also drops the combo to 0.
        if ((stage.boss != null) && (stage.boss.stateIndex != 7)) {
            stage.boss.restart();
            combo = 0;
        }
        stage.clearSprites();
        health = maxHealth;
        speedX = 0;
        speedY = 0;

        platformIndex = -1;
        invulnTimer = 30;
        controlsEnabled = true;
        launching = false;
        // The flash is off, so no award keeps it pending any more; a clock cut short by a death
        // or by the end of the level would otherwise keep every later launch's flash on.
        Award2.pending = false;
        stage.stopFlash();
        clearKill();
        Stage.fadeBar = -1;
        Stage.resume();
        GameScreen.bonusTimer = 0;
        // disable then enable forces updating, visible, active and onGround on, since enable skips
        // when updating is already set.
        disable();
        enable();
        stage.setSnapMode(0);

        // The camera target is computed from the restored position and handed to the stage, then
        // setState(1), with speedX 0, takes the idle path.
        updateCamera();
        stage.setTarget(stage.targetX, stage.targetY);
        setState(1);
    }

    /**
     * Player death - play the death music.
     */
    public void die() {
        // Stops motion and enters the death state; updating stays set, so tick plays the death
        // animation until state 11 hands over to GameScreen.
        speedX = 0;
        speedY = 0;
        active = false;
        setState(11);
        MusicPlayer.play(6, 1);
    }

    /**
     * Adds without any upper limit.
     */
    public void addBolts(int count) {
        boltCount += count;
    }

    /**
     * Caps combo at 20, the value state 13 needs to enter the charged state; only the upper bound
     * is clamped.
     */
    public void addCombo(int val) {
        combo += val;
        if (combo > 20) {
            combo = 20;
        }

    }

}
