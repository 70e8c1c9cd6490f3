/*
 * Runs a boss enemy in one of three variants, picked by the sub-type given to the constructor, as
 * a state machine over eight animation slots. The constructor builds the animations from
 * per-variant sprite id and frame tables, stores the spawn point and calls restart. restart resets
 * position, timers and health for the variant and enters its first state. Each tick, update
 * advances the animation and counts down the variant's timers; when one expires it switches state
 * through setState and fills free slots of the world's shared particle array with projectiles.
 * takeDamage saves the state and enters the flash state 6, which update ends by resuming or, at
 * zero health, by ending the fight in state 7.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Actor {
    /**
     * Sprite ids for variant A, one per state slot 0 to 7, passed with the matching frameSetA
     * entry to SpriteData.createInstance.
     */
    public static int[] spriteIdsA;
    public static int[] spriteIdsB;
    /**
     * Bit tested in variant A's constructor flags: when set, the boss starts facing left (-1),
     * otherwise right.
     */
    public static int flipMask = 1; // 翻转标志位
    /**
     * Second argument to createInstance for each slot of spriteIdsA, read index by index alongside
     * it.
     */
    public static int[] frameSetA;
    public static int[] frameSetB;
    /**
     * Countdown in update ticks. When it expires, A throws a lob, B fires its upper shot and C
     * starts a drop wave; the re-armed values are 90, 80 and 500.
     */
    public int attackTimer;
    /**
     * Longest countdown: on expiry A dashes, B leaps off screen and C extends its hands, each in
     * state 5.
     */
    public int stateTimer;
    /**
     * For A, countdown to states 3 then 4. For B, countdown to the lower shot of state 4, and
     * while in state 3 the delay between drop waves.
     */
    public int waitTimer;
    /**
     * Variant A only: countdown to a short step toward the player in state 1.
     */
    public int turnTimer;
    /**
     * Ticks the step of state 1 lasts before A returns to idle.
     */
    public int pauseTimer;
    /**
     * Ticks left in the hurt state 6; each of them also advances blinkTick.
     */
    public int flashTimer;
    public int damage;
    /**
     * Makes A's spawns in states 2 and 4 happen once, even though animation frame 2 can show for
     * several ticks; cleared when the animation finishes.
     */
    public boolean spawned;
    /**
     * True while a hit's saved state and velocity are held, so further hits during the flash keep
     * the first values instead of saving state 6.
     */
    public boolean stateSaved;
    /**
     * Restored when the flash ends without death.
     */
    public int savedState;
    public int savedVelX;
    public int savedVelY;
    /**
     * Can drop below zero; percentages are taken as health * 100 / maxHealth in integer
     * arithmetic.
     */
    public int health;
    public int maxHealth;
    /**
     * Counts flash ticks; render draws the body only when blinkTick % 4 is 0 or 1, so it blinks in
     * two-tick halves.
     */
    public int blinkTick;
    /**
     * Index of the next wave in a drop-mask table row, for B in state 3 and C in state 2; set to 0
     * before each series.
     */
    public int phase;
    /**
     * Variant C: countdowns for the type 7 particles sent in from the left and right map edges.
     */
    public int leftSpawnTimer;
    public int rightSpawnTimer;
    public static int[] frameSetC;
    /**
     * Slot 1 is -1, so variant C has no state 1 animation; the constructor leaves it null and
     * setState(1) would throw.
     */
    public static int[] spriteIdsC;
    /**
     * Particle slot holding C's left hand while it is out, or -1 while the hand rests on the body.
     */
    public int leftHandIndex = -1; // C
    public int rightHandIndex = -1; // C
    /**
     * Spawn point as read from super.posX and super.posY after the Actor constructor, in 16.16
     * fixed point.
     */
    public int startX;
    public int startY;
    public int startDirection;
    /**
     * Variant C only: one animation instance used to draw both resting hands.
     */
    public Animation handSprite; // C
    /**
     * Pixel offsets from the boss position for C's left hand, one row per screen column;
     * columnIndex picks the row.
     */
    public static final short mouthOffsets[][] = {
	                                               { -63, -43 },
	                                               { -59, -43 },
	                                               { -54, -43 } };
    /**
     * Right-hand counterpart of mouthOffsets, used for rightHandIndex and its resting drawing.
     */
    public static final short clawOffsets[][] = {
	                                               { 37, -43 },
	                                               { 41, -43 },
	                                               { 46, -43 } };
    /**
     * Woken when the boss dies and reset on restart; update calls heart.wake() with no null check,
     * so it must be set before a death resolves.
     */
    public Award2 heart;
    public int columnIndex; // C
    /**
     * Width in pixels of each of C's columns: the map width divided by the three offset rows.
     */
    public int columnWidth; // C
    
    
    /**
     * Index i of each table belongs to state i, for variants A, B and C.
     */
    static
    {
    	spriteIdsA = new int[]{ 27, 33, 31, 29, 28, 30, 32, 32 };
    	spriteIdsB = new int[]{ 115, 114, 116, 114, 117, 114, 118, 118 };
    	spriteIdsC = new int[]{ 146, -1, 146, 146, 146, 146, 146, 146 };
    	frameSetA = new int[]{1, 1, 0, 0, 0, 1, 1, 0};
    	frameSetB = new int[]{1, 1, 0, 0, 0, 1, 1, 0};
    	frameSetC = new int[]{ 1, 0, 0, 0, 0, 0, 1, 0};
    }

    /**
     * Builds a boss of sub-type 0, 1 or 2 and throws IllegalArgumentException for any other.
     */
    public Boss(SpriteData set, short id, short type, int posx, int posy, int flags) {
        super(set, id, type, posx, posy);

        int[] ids = null;
        int[] frameSet = null;
       
        switch (type) {
            case 0:
                // With flipMask equal to 1 the masked value is 0 or 1, so comparing with 1 tests
                // the bit.
                if ((flags & flipMask) == 1) {
                    facing = -1;
                } else {
                    facing = 1;
                }
                ids = spriteIdsA;
                frameSet = frameSetA;
                break;
            case 1:
                ids = spriteIdsB;
                frameSet = frameSetB;
                break;
            case 2:
                ids = spriteIdsC;
                frameSet = frameSetC;
                handSprite = set.createInstance(147, 1);
                break;
            default:
                throw new IllegalArgumentException("Unknown sub-type of Boss type");
        }
        // Kept for restart, which returns A to this facing; B and C set their own.
        startDirection = facing;
        animations = new Animation[8];

        // Slots whose sprite id is negative stay null, and setState throws if asked for one.
        for(int i = 0; i < 8; i++) {
        	if(ids[i] >= 0) {
        		animations[i] = set.createInstance(ids[i], frameSet[i]);
        	}
        }
        
        // The spawn point is kept so restart can put the boss back on it. restart must run after
        // it is stored.
        startX = super.posX;
        startY = super.posY;
        
        restart();
    }

    /**
     * Puts the boss back to its start and enters the variant's first state. A returns to its spawn
     * point. B is moved off the left of the screen, walking right in state 1. C is centred and
     * made non-solid, with canAct false. Timers, health and flags are reset.
     */
    public void restart() {   	
        super.posX = startX;
        super.posY = startY;
        facing = startDirection;
        // Stays -1 only for a sub-type outside 0 to 2, in which case setState throws at the end.
        int initialState = -1;
        active = false;
        wake();
        canAct = true;
        
        switch (type) {
            case 0: // A
                initialState = 0;               
                attackTimer = 90;
                waitTimer = 30;
                stateTimer = 180;
                turnTimer = 40;
                flashTimer = 20;
				damage = 20;
				maxHealth = 50;
				health = maxHealth;
                break;

            case 1: // B
                attackTimer = 80;
                waitTimer = 35;
                stateTimer = 300;
                damage = 20; 

                // Example: with a 240 pixel screen, B starts at x -240, one screen left of the
                // map, 80 pixels above its bottom; 2 << 16 moves it 2 pixels a tick in 16.16.
                super.posX = (0 - Actor.world.screenWidth) <<16;
                super.posY = (Actor.world.pixelHeight - 80) <<16;
                velocityX = 2 << 16;
                velocityY = 0;
                facing = 1;

                maxHealth = 80;
                health = maxHealth;
                initialState = 1;
                break;

            case 2: // C
                leftSpawnTimer = 150;
                rightSpawnTimer = 200;
                attackTimer = 500;
                stateTimer = 600;

                // Frees hand particles left out by state 5, by marking their slots type 0, so they
                // don't linger after a restart.
                if (leftHandIndex >= 0) {
                    if (Actor.world.particles != null && leftHandIndex < Actor.world.particles.length) {
                        Actor.world.particles[leftHandIndex].type = 0;
                    }
                    leftHandIndex = -1;
                }

                if (rightHandIndex >= 0) {
                    if (Actor.world.particles != null && rightHandIndex < Actor.world.particles.length) {
                        Actor.world.particles[rightHandIndex].type = 0;
                    }
                    rightHandIndex = -1;
                }
                
                damage = 0;
                
                // The division runs before the shift, since << binds looser than /; a 320 pixel
                // wide map gives x 160.
                super.posX = (0 + Actor.world.pixelWidth) / 2 << 16;
                super.posY = (0 + Actor.world.pixelHeight - 116) << 16;
                velocityX = 0;
                velocityY = 0;

                facing = 1;
                maxHealth = 200;
                health = maxHealth;
                flashTimer = 40; 
                initialState = 0;
                
                // Example: a 240 pixel wide map gives 80 pixel columns.
                columnWidth = Actor.world.pixelWidth / mouthOffsets.length;
                solid = false;
                // Overrides the canAct = true set above for the other variants.
                canAct = false;
                
                break;
            default: break;
        }

        spawned = false;

        stateSaved = false;

        blinkTick = 0;
        
        // heart can still be null on the first restart, called from the constructor.
        if (heart != null) {
            heart.reset();
        }
        setState(initialState);
    }
    

    /**
     * Called once per tick; does nothing once state 7 is reached. After its switch, only variant A
     * falls through to the tile collision move; B moves by its own velocity and returns, and C
     * returns without moving.
     */
    public void update() {
        if(stateIndex ==7) return;
        currentAnimation.advance();
        
        switch (type) {
            case 0: 
                switch (stateIndex) {
                    case 0:
                    	// Idle A turns toward the player every tick.
                    	if(Actor.world.player.posX <= super.posX){
                    		facing = -1;
                    	}
                    	else {
                    		facing = 1;
                    	}
                        // The four counters are checked in order, and the first to expire switches
                        // state and breaks, so later counters are not decremented that tick.
                        // Example: if turnTimer and attackTimer reach zero together, A steps first
                        // and lobs on the next idle tick.
                        if(turnTimer > 0){
                            turnTimer--;
                        } else {
                            turnTimer = 40;
                            // velocityX is set after setState, since setState(0) is the only state
                            // change that clears it.
                            setState(1);
                            if(facing == -1){
                                velocityX = -2 << 16;
                            } else {
                                velocityX = 2 << 16;
                            }
                            // Example: 15 here keeps the step going for 16 ticks, as the zero tick
                            // also counts.
                            pauseTimer = 15;
                            break;
                        }
                        if(attackTimer > 0){
                            attackTimer--;
                        } else {
                            attackTimer = 90;
                            setState(2);
                            break;
                        }
                        if(waitTimer > 0){
                            waitTimer--;
                        } else {
                            waitTimer = 30;
                            setState(3);
                            break;
                        }
                        // The dash runs at 3 pixels a tick until state 5 finds a map edge or the
                        // collision code turns it.
                        if(stateTimer > 0){
                            stateTimer--;
                        } else {
                            stateTimer = 180;
                            setState(5);
                            if(facing == -1){
                                velocityX = -3 << 16;
                            } else {
                                velocityX = 3 << 16;
                            }
                        }
                        break;
                    case 1:
                        if(pauseTimer > 0){
                            pauseTimer--;
                        } else {
                            // setState(0) also zeros velocityX, ending the step.
                            setState(0);
                        }
                        break;
                    case 2:
                    	// Once the animation ends A returns to idle and re-arms the one-shot
                    	// spawn.
                    	if(currentAnimation.finished){
                            setState(0);
                            spawned = false;
                            break;
                        }
                        // spawned is set only when the lob is placed, so a failed aim or a full
                        // pool retries on each tick that frame 2 still shows.
                        if(currentAnimation.frameIndex == 2 && !spawned) {
                        	int i = 0;
                        	// Particle slots with type 0 are free. The scan takes the first free
                        	// slot; with none free, nothing is fired.
                        	while(i < Actor.world.particles.length && Actor.world.particles[i].type != 0) {
                        		i++;
                        	}
                        	// A projectile is configured only if computeLob succeeds, using
                        	// the velocity it leaves in Bullet.lobVelocityX and lobVelocityY.
                        	if(i < Actor.world.particles.length && Bullet.computeLob(3, Actor.world.player.posX, Actor.world.player.posY, super.posX, super.posY)) {
                        		// Spawns 68 pixels above the boss position and 6 pixels ahead of
                        		// it in the facing direction, in pixel coordinates.
                        		Actor.world.particles[i].configure((short)3, (facing == -1) ? ((super.posX>>16) - 6) : ((super.posX>>16) + 6), (super.posY>>16) - 68, facing);
                        		Actor.world.particles[i].velocityX = Bullet.lobVelocityX;
                        		Actor.world.particles[i].velocityY = Bullet.lobVelocityY;
                        		spawned = true;
                        	}
                        }
                        break;
                    case 3:
                    	if(currentAnimation.finished) {
                    		setState(4);
                    	}
                        break;
                    case 4:
                    	if(currentAnimation.finished) {
                    		setState(0);
                    		spawned = false;
                    		break;
                    	}
                    	// Unlike the lob, spawned is set even when no slot was free, so this spawn
                    	// is skipped rather than retried.
                    	if(!spawned && currentAnimation.frameIndex == 2) {
                    		int i = 0;
                    		while(i < Actor.world.particles.length && Actor.world.particles[i].type != 0) {
                    			i++;
                    		}
                    		if(i < Actor.world.particles.length) {
                    			// Type 2 particle, 50 pixels ahead and 15 above the position.
                    			Actor.world.particles[i].configure((short)2, (facing == -1) ? ((super.posX>>16) - 50) : ((super.posX>>16) + 50), (super.posY>>16) - 15, facing);
                    		}
                    		spawned = true;
                    	}
                        break;
                    case 5:
                        // The dash ends within a pixel of either map edge: below x 1 the boss
                        // faces right, beyond pixelWidth - 2 it faces left.
                        int cx = super.posX>>16;
                        if (cx < 1) {
                            facing = 1;
                            velocityX = 0;
                            setState(0);
                        } else if (cx > Actor.world.pixelWidth - 2) {
                            facing = -1;
                            velocityX = 0;
                            setState(0);
                        }
                        break;
                    case 6:
                        // The flash lasts flashTimer ticks, then the fight ends or the saved state
                        // resumes.
                        if(flashTimer > 0){
                            flashTimer--;
                            blinkTick++;
                        } else {
                            if(health <= 0) {
                                // Set directly because setState rejects 7; from here update and
                                // the health bar are skipped.
                                stateIndex = 7;
                                deactivate();
                                Actor.world.clearSprites();
                                heart.wake();
                                return;
                            } else {
                                setState(savedState);
                                velocityX = savedVelX;
                                velocityY = savedVelY;
                                canAct = true;
                                blinkTick = 0;
                                // If the saved state was idle, the zeroed stateTimer brings a dash
                                // on the first idle tick in which no earlier counter fires.
                                stateTimer = 0;
                                stateSaved = false;
                            }
                        }
                        break;
                }
                break;
            case 1: // B
                // Pixel position read before this tick's movement.
                int ax = super.posX>>16;
                int ay = super.posY>>16;
                
                switch (this.stateIndex) {
                    case 0:
                    	// Unlike A, B's counters don't break: all three are decremented each idle
                    	// tick, and when several expire together the last setState wins.
                    	if(attackTimer > 0){
                    		attackTimer--;
                    	} else {
                    		setState(2);
                    	}
                    	if(waitTimer > 0) {
                    		waitTimer--;
                    	} else {
                    		setState(4);
                    	}
                    	if(stateTimer > 0) {
                    		stateTimer--;
                    	} else {
                    		// The leap goes 7 pixels a tick forward and up until state 5 finds the
                    		// boss a screen beyond the map.
                    		if(facing == 1) {
                    			velocityX = 7 << 16;
                    		} else {
                    			velocityX = -7 << 16;
                    		}
                    		velocityY = -7 << 16;
                    		setState(5);
                    	}
                        break;
                    case 1:
                        // Walks in until it is 20 pixels inside the edge it entered from. Example:
                        // entering from the left facing right, it stops once ax reaches 20.
                        if(facing == 1) {
                            if (ax >= 20) { 
                                velocityX = 0; 
                                setState(0); 
                            }
                        } else {
                            if (ax <= Actor.world.pixelWidth - 20) { 
                                velocityX = 0; 
                                setState(0); 
                            }
                        }
                        break;
                    case 2:
                    case 4: 
                        // Each shot fires at a set frame, 5 for state 2 and 8 for state 4, re-arms
                        // its own counter and returns to idle at once.
                        if (currentAnimation.frameIndex == (stateIndex == 2 ? 5 : 8)) { 
                        	int shotOffsetX, shotOffsetY;
                        	if(stateIndex == 2) {
                        		shotOffsetX = 0;
                        		shotOffsetY = 3;
                        		attackTimer = 80;
                        	}
                        	else {
                        		shotOffsetX = 0;
                        		shotOffsetY = 32;
                        		waitTimer = 35;
                        	}
                            int i = 0;
                            while(i < Actor.world.particles.length && Actor.world.particles[i].type != 0) {
                            	i++;
                            }
                            if(i < Actor.world.particles.length) {
                            	// Type 5 particle at the boss x, 3 pixels (upper shot) or 32
                            	// pixels (lower shot) below its position.
                            	Actor.world.particles[i].configure((short)5, (facing == -1) ? ((super.posX>>16) - shotOffsetX) : ((super.posX>>16) + shotOffsetX), (super.posY>>16) + shotOffsetY, facing);
                            }
                            setState(0);
                        }
                        break;
                    case 3:
                    	if(waitTimer > 0) {
                    		waitTimer--;
                    	} else {
                    		boolean[] dropMask;
                    		// Health picks the table row: 60% or more uses row 0, 30% to 59% row
                    		// 1, below that row 2. Example: 40 of 80 is 50%, so row 1.
                    		int healthPercent = health * 100/maxHealth;
                    		int index = 0;
            				int columnCount;
            				int waveCount = 0;
            				if(healthPercent >= 60) {
            					index = 0;
            				}
            				else if(healthPercent >= 30) {
            					index = 1;
            				}
            				else {
            					index = 2;
            				}
            				
            				// The leap direction picks hitMasksB or hitMasksA; waveCount is the
            				// number of masks in the row and phase picks one.
            				if(facing == 1) {
                        		dropMask = ActorTables.hitMasksB[index][phase];
                        		waveCount = ActorTables.hitMasksB[index].length;
                        	}
                        	else {
                        		dropMask = ActorTables.hitMasksA[index][phase];
                        		waveCount = ActorTables.hitMasksA[index].length;
                        	}
            				
                    		columnCount = dropMask.length;
							// The map is split into as many equal columns as the mask has entries,
							// and each true entry drops a type 6 particle from y 0 at its column
							// centre. Example: width 240 with 6 entries gives k 40, and column 2
							// drops at x 100.
							int k = Actor.world.pixelWidth / columnCount;
							for(int i = 0; i < columnCount; i++) {
								if(dropMask[i]) {
									int slot = 0;
									while(slot < Actor.world.particles.length && Actor.world.particles[slot].type != 0) {
										slot++;
									}
									if(slot < Actor.world.particles.length) {
										Actor.world.particles[slot].configure((short)6, i*k+(k>>1), 0, -1);
										Actor.world.addSprite(Actor.world.particles[slot]);
									}
								}
							}
							// Waves follow 60 ticks apart until every mask of the row has dropped;
							// then the timers are re-armed and the boss walks back in.
							phase++;
							if(phase < waveCount) {
								waitTimer = 60;
								break;
							}
							
							attackTimer = 80;
							waitTimer = 35;
							stateTimer = 300;
						
                    		// Re-enter the screen from the opposite boundary
							if(facing == 1) {
			                    // Starts frameOffsets[2] pixels beyond the edge opposite the one
			                    // it leapt toward, and state 1 walks it 20 pixels inside.
			                    super.posX = (Actor.world.pixelWidth + frameOffsets[2]) << 16;
			                    velocityX = -2 << 16;
			                    velocityY = 0;
			                    facing = -1;
							}
							else {
								super.posX = (0 - frameOffsets[2]) << 16;
			                    velocityX = 2 << 16;
			                    velocityY = 0;
			                    facing = 1;
							}
							super.posY = (Actor.world.pixelHeight - 80) << 16;
							
							setState(1);
                    	}
                    	break;
                    case 5: 
                        // The leap ends once the boss is a full screen beyond any map edge; it
                        // stops, restarts the wave series and waits 60 ticks in state 3.
                        if (ax < 0 - Actor.world.screenWidth || ax >= Actor.world.pixelWidth + Actor.world.screenWidth || 
                        		ay < 0 - Actor.world.screenHeight || ay >= Actor.world.pixelHeight + Actor.world.screenHeight) {
                            velocityX = 0;
                            velocityY = 0;
                            waitTimer = 60;
							phase = 0;
                            setState(3);
                        }
                        break;
                    case 6:
                    	// B's flash is 10 ticks; the resumed state keeps its old stateTimer.
                    	if(flashTimer > 0){
                            flashTimer--;
                            blinkTick++;
                        } else {
                            if(health <= 0) {
                                stateIndex = 7;
                                deactivate();
                                Actor.world.clearSprites();
                                heart.wake();
                                return;
                            } else {
                                setState(savedState);
                                velocityX = savedVelX;
                                velocityY = savedVelY;
                                canAct = true;
                                blinkTick = 0;
                                stateSaved = false;
                            }
                        }
                        break;
                }
                // B moves by its velocity every tick without tile checks, then returns to skip the
                // collision move below.
                super.posX += velocityX;
                super.posY += velocityY;
                return;
            case 2: // C
                boolean[] dropMask;
				if(stateIndex != 7) {
					int index = 0;
					int columnCount;
					int waveCount = 0;
					// columnIndex selects which mouth and claw offsets follow the player. Example:
					// with width 240, columnWidth is 80, and a player at x 170 gives column 2. The
					// pixels left over by the division join the last column.
					columnIndex = Math.min((Actor.world.player.posX >>16)/columnWidth, mouthOffsets.length - 1);
					switch(stateIndex) {
						case 0:
							// Two independent spawners send type 7 particles inward 44 pixels
							// above the map bottom at 4 pixels a tick, the left one about every
							// 150 ticks and the right about every 200.
							if(leftSpawnTimer > 0) {
								leftSpawnTimer--;
							} else {
								int i = 0;
								while(i < Actor.world.particles.length && Actor.world.particles[i].type != 0) {
									i++;
								}
								if(i < Actor.world.particles.length) {
									Actor.world.particles[i].configure((short)7, 0, Actor.world.pixelHeight - 44, 1);
									Actor.world.particles[i].velocityX = 4 << 16;
									Actor.world.addSprite(Actor.world.particles[i]);
								}
								leftSpawnTimer = 150;
							}
							if(rightSpawnTimer > 0) {
								rightSpawnTimer--;
							} else {
								int i = 0;
								while(i < Actor.world.particles.length && Actor.world.particles[i].type != 0) {
									i++;
								}
								if(i < Actor.world.particles.length) {
									Actor.world.particles[i].configure((short)7, Actor.world.pixelWidth, Actor.world.pixelHeight - 44, -1);
									Actor.world.particles[i].velocityX = - (4 << 16);
									Actor.world.addSprite(Actor.world.particles[i]);
								}
								rightSpawnTimer = 200;
							}
							// Both this and the stateTimer test below can fire on the same tick;
							// the later setState then wins.
							if(attackTimer > 0) {
								attackTimer--;
							} else {
								setState(2);
								phase = 0;								
							}
							if(stateTimer > 0) {
								stateTimer--;
							} else {
								// Enters state 5 for 250 ticks and sends the resting hands out as
								// type 9 particles at the current column's offsets, the right one
								// only below half health. The second search continues from the
								// left hand's slot, not from 0.
								setState(5);
								stateTimer = 250;
								int slot = 0;
								while(slot < Actor.world.particles.length && Actor.world.particles[slot].type != 0) {
									slot++;
								}
								int handx = (super.posX >> 16) +  mouthOffsets[columnIndex][0];
								int handy = (super.posY >> 16) +  mouthOffsets[columnIndex][1];
								// The hand slot indexes are remembered so state 5 and restart can
								// free those particles. While an index is 0 or above, render skips
								// drawing that hand at rest.
								if(slot < Actor.world.particles.length) {
									Actor.world.particles[slot].configure((short)9, handx, handy, 1);
									leftHandIndex = slot;
								}
								// Example: 99 of 200 health is 49%, so the right hand also goes
								// out.
								if(health * 100/maxHealth < 50) {
									while(slot < Actor.world.particles.length && Actor.world.particles[slot].type != 0) {
										slot++;
									}
									handx = (super.posX >> 16) + clawOffsets[columnIndex][0];
									handy = (super.posY >> 16) + clawOffsets[columnIndex][1];
									if(slot < Actor.world.particles.length) {
										Actor.world.particles[slot].configure((short)9, handx, handy, 1);
										rightHandIndex = slot;
									}
								}
							}
							break;
						case 2:
							if(attackTimer > 0) {
								attackTimer--;
							} else {
								// At 50% health or more row 0 of hitMasksC is used, else row 1.
								// Waves follow 100 ticks apart; after the last one C returns to
								// idle with attackTimer 500.
								int healthPercent = health * 100/maxHealth;
								if(healthPercent >= 50) {
									index = 0;
								}
								else {
									index = 1;
								}
								dropMask = ActorTables.hitMasksC[index][phase];
								waveCount = ActorTables.hitMasksC[index].length;
								columnCount = dropMask.length;
								
								int k = Actor.world.pixelWidth / columnCount;
								for(int i = 0; i < columnCount; i++) {
									if(dropMask[i]) {
										int slot = 0;
										while(slot < Actor.world.particles.length && Actor.world.particles[slot].type != 0) {
											slot++;
										}
										if(slot < Actor.world.particles.length) {
											// Type 8 particles, in the same column layout as B's
											// waves.
											Actor.world.particles[slot].configure((short)8, i*k+(k>>1), 0, -1);
											Actor.world.addSprite(Actor.world.particles[slot]);
										}
									}
								}
								phase++;
								if(phase < waveCount) {
									attackTimer = 100;
								} else {
									setState(0);
									attackTimer = 500;
								}
							}													
							break;
						case 5: 
							// After 250 ticks the hands' slots are marked type 0 and the indexes
							// cleared, so render draws the hands on the body again.
							if(stateTimer > 0) {
								stateTimer--;
							} else {
								setState(0);
								stateTimer = 600;
								if(leftHandIndex >= 0) {
									Actor.world.particles[leftHandIndex].type = 0;
									leftHandIndex = -1;
								}
								if(rightHandIndex >= 0) {
									Actor.world.particles[rightHandIndex].type = 0;
									rightHandIndex = -1;
								}
							}
							break;
						case 6:
							// C's flash is 40 ticks, set by takeDamage.
							if(flashTimer > 0){
                                flashTimer--;
                                blinkTick++;
                            } else {
                                if(health <= 0) {
                                    stateIndex = 7;
                                    deactivate();
                                    Actor.world.clearSprites();
                                    heart.wake();
                                    return;
                                } else {
                                    setState(savedState);
                                    velocityX = savedVelX;
                                    velocityY = savedVelY;
                                    blinkTick = 0;
                                    stateSaved = false;
                                }
                            }
							break;
					}
				}
				// C never reaches the collision move below.
				return;
            default:
                break;
        }

        // Horizontal move with tile collision; turn around when blocked
        boolean turn = false;
        
        // Only A gets here. Positions are 16.16 fixed point and tiles are 16 pixels, so >> 16
        // gives pixels and >> 4 gives tiles.
        if (velocityX != 0) {
            int x = this.posX + velocityX;
            int pixelX = x >> 16;
            
            // Leaving the map clamps x to the edge and turns the boss.
            if (pixelX < 0) {
                x = 0;
                pixelX = 0;
                turn = true;
            } else if (pixelX >= Actor.world.pixelWidth) {
                pixelX = Actor.world.pixelWidth - 1;
                x = pixelX<<16;
                turn = true;
            }
            
            int pixelY = this.posY >> 16;
            
            // The tile one pixel under the feet at the new x; a tileSolid entry of 0 there means
            // no ground, so A turns instead of moving and posX keeps its old value.
            int groundTile = Actor.world.tiles[(pixelY + 1 >> 4) * Actor.world.mapWidth + (pixelX >> 4)]&255;
            if(Actor.world.tileSolid[groundTile] == 0) {
            	turn = true;
            }
            else {
            	// The hit box entries serve as x offset, y offset, width and height; middleRow is
            	// the tile row at the box's vertical centre. Example: y 200, box offset -40 and
            	// height 40 give 180 >> 4 = row 11.
            	short boxA[] = currentAnimation.getHitBox(facing == -1, false);
            	int middleRow = (this.posY >> 16) + boxA[1] + (boxA[3]>>1) >> 4;
               
            	if(velocityX < 0) {                  	
                	int boxAx = pixelX + boxA[0];
                	int wallTile = Actor.world.tiles[middleRow * Actor.world.mapWidth + (boxAx>>4)];
                	
                	// Bit 2 of tileSolid marks a wall. Moving left, the box's left edge is placed
                	// on the right side of the blocking tile: an edge at x 95 is in tile 5, so it
                	// is moved to 96.
                	if((Actor.world.tileSolid[wallTile & 255] & 2) != 0) {
                		super.posX = (((boxAx>>4)+1)<<4) - boxA[0] << 16;  
                		turn = true;	
                	} else {
                		super.posX = x;
                	}
                } else {
                	int boxAx = pixelX + boxA[0];              	
                	int wallTile = Actor.world.tiles[middleRow * Actor.world.mapWidth + ((boxAx + boxA[2])>>4)];	
                	
                	if((Actor.world.tileSolid[wallTile & 255] & 2) != 0) {
                		// Moving right, the box's right edge is placed on the blocking tile's left
                		// side. Example: box offset -10, width 20, edge at 165 in tile 10 gives
                		// posX 160 - 20 + 10 = 150, so the box spans 140 to 160.
                		super.posX = ((((boxAx + boxA[2])>>4)<<4) - 1 - boxA[2] + 1 - boxA[0]) << 16;
                		turn = true;
                		
                	} else {
                		super.posX = x;
                	}
                } 
            }
            
            // Both facing and velocity flip, so a step or dash reverses rather than stopping.
            if (turn) {
                facing = -facing;
                velocityX = -velocityX;
            }
            
        }

        
    }

    /**
     * Switches to one of states 0 to 6, throwing for any other number or for a slot with no
     * animation. State 0 also zeros velocityX. The new animation restarts at frame 0, and its hit
     * box, mirrored when facing left, becomes frameOffsets and frame.
     */
    public void setState(int nextState) {
        switch (nextState) {
            case 0: currentAnimation = animations[0]; velocityX = 0; break;
            case 1: currentAnimation = animations[1]; break;
            case 2: currentAnimation = animations[2]; break;
            case 3: currentAnimation = animations[3]; break;
            case 4: currentAnimation = animations[4]; break;
            case 5: currentAnimation = animations[5]; break;
            case 6: currentAnimation = animations[6]; break;
            default: throw new IllegalArgumentException("Try to set an unknown actor state");
        }

        if (currentAnimation == null) {
            throw new IllegalArgumentException("Try to set a state without an animation");
        }

        this.stateIndex = nextState;
        currentAnimation.setFrame(0);

        // Taken with the facing at the time of the call, so a later turn keeps the old box in
        // frameOffsets until the next setState.
        this.frameOffsets = currentAnimation.getHitBox(this.facing == -1, false);
        frame = this.frameOffsets;
    }

    /**
     * Draws nothing when not visible. The body, and for C each hand whose index is -1, draw only
     * while blinkTick % 4 is 0 or 1, which outside a flash is always. While alive, a health bar is
     * drawn in screen coordinates.
     */
    @Override
    public void render(Graphics g) {
        if (!this.visible) { return; }
        
        if (blinkTick % 4 < 2) { 
            super.render(g);
            if (type == 2) {
            	int mx, my, cx, cy;
            	if(leftHandIndex < 0) {
                	// World position minus the view offset gives the screen position.
                	mx = (super.posX >> 16) + mouthOffsets[columnIndex][0];
                	my = (super.posY >> 16) + mouthOffsets[columnIndex][1];
                	handSprite.draw(g, mx - Actor.world.viewX, my - Actor.world.viewY, false, false);
                }
                if(rightHandIndex < 0) {
                	cx = (super.posX >> 16) + clawOffsets[columnIndex][0];
                	cy = (super.posY >> 16) + clawOffsets[columnIndex][1];
                	handSprite.draw(g, cx - Actor.world.viewX, cy - Actor.world.viewY, false, false);
                }
            } 
            
        } 
        if(stateIndex != 7) {
        	// The clip is widened to the whole screen so the bar draws regardless of earlier
        	// clipping.
        	g.setClip(0, 0, Actor.world.screenWidth, Actor.world.screenHeight);
            
            // The bar is 60 by 7 pixels, 10 pixels from the right edge and 17 from the bottom.
            int barRight = Actor.world.screenWidth - 10;
            int barLeft  = barRight - 60;
            int barY     = Actor.world.screenHeight - 17;           
            
            g.setColor(0x000000);
            g.fillRect(barLeft, barY, 60, 7);
            
            g.setColor(0xAA0000);
            // Example: 50 of 80 health gives 60 * 50 / 80 = 37 pixels; at zero or below, fillRect
            // draws nothing, as it does for any width of zero or less.
            int barLength = 60 * health / maxHealth;
            
            g.fillRect(barLeft, barY, barLength, 7);
            
            g.setColor(0xFFFFFF);
            g.drawRect(barLeft, barY, 60, 7);
        }
    }

    /**
     * Subtracts the hit, enters state 6 and sets the flash length for the variant: 20 for A, 10
     * for B and 40 for C. Each hit restarts the flash. At zero health the world's sprites are
     * cleared at once, and the death itself follows in update when the flash ends.
     */
    public void takeDamage(int amount) {
        // Only the first hit of a flash saves, so the state restored later is never state 6.
        if (!stateSaved) {
            savedState = stateIndex;
            savedVelX = velocityX;
            savedVelY = velocityY;
        }
        stateSaved = true;
        health -= amount;
        setState(6);
        if (this.type == 0) {
            flashTimer = 20; 
        } else if (this.type == 1) {
            flashTimer = 10 ;
        } else {
        	flashTimer = 40;
        }
        if(health <= 0) {
			Actor.world.clearSprites();
		}
        canAct = false;
        // Velocities are zeroed after setState(6), since only state 0 clears velocityX there.
        velocityX = 0;
        velocityY = 0;
    }
    
}
