/**
 * Runs a level platform whose behaviour depends on its sub-type number. The constructor picks up
 * to six state animations from the sub-type tables, and initSequence sets the speed, the damage
 * and the path to follow. A path is a list of direction and distance pairs from world.pathGroups:
 * startSegment turns one pair into a fixed-point velocity. update advances the animation, runs
 * per-type state changes, switches segment once the distance is covered and then moves. onHit
 * launches a falling player off sub-types 3 and 4, and on attack types starts a timed collapse
 * that drops the player and deactivates the platform.
 */
public class PlatformEntity extends Actor {
   /**
    * Each table holds one animation id per state 0 to 5 for the sub-type in its name, with -1 for
    * a state without animation; only 3 and 4 have a state 4 entry, and only 7, 8, 11 and 12 have
    * states 1 and 5.
    */
   public static short[] subtype32Anims = new short[]{229, -1, -1, -1, -1, -1};
   public static short[] subtype31Anims = new short[]{228, -1, -1, -1, -1, -1};
   public static short[] subtype0Anims = new short[]{52, -1, -1, -1, -1, -1};
   public static short[] subtype1Anims = new short[]{50, -1, -1, -1, -1, -1};
   public static short[] subtype2Anims = new short[]{51, -1, -1, -1, -1, -1};
   public static short[] subtype27Anims = new short[]{140, -1, -1, -1, -1, -1};
   public static short[] subtype28Anims = new short[]{141, -1, -1, -1, -1, -1};
   public static short[] subtype29Anims = new short[]{142, -1, -1, -1, -1, -1};
   public static short[] subtype13Anims = new short[]{49, -1, -1, -1, -1, -1};
   public static short[] subtype14Anims = new short[]{47, -1, -1, -1, -1, -1};
   public static short[] subtype15Anims = new short[]{48, -1, -1, -1, -1, -1};
   public static short[] subtype20Anims = new short[]{108, -1, -1, -1, -1, -1};
   public static short[] subtype10Anims = new short[]{107, -1, -1, -1, -1, -1};
   public static short[] subtype3Anims = new short[]{69, -1, -1, -1, 70, -1};
   public static short[] subtype4Anims = new short[]{71, -1, -1, -1, 72, -1};
   public static short[] subtype5Anims = new short[]{77, -1, -1, -1, -1, -1};
   public static short[] subtype9Anims = new short[]{93, -1, -1, -1, -1, -1};
   public static short[] subtype16Anims = new short[]{103, -1, -1, -1, -1, -1};
   public static short[] subtype17Anims = new short[]{104, -1, -1, -1, -1, -1};
   public static short[] subtype18Anims = new short[]{106, -1, -1, -1, -1, -1};
   public static short[] subtype19Anims = new short[]{105, -1, -1, -1, -1, -1};
   public static short[] subtype6Anims = new short[]{78, -1, -1, -1, -1, -1};
   public static short[] subtype7Anims = new short[]{84, 86, -1, -1, -1, 88};
   public static short[] subtype8Anims = new short[]{85, 87, -1, -1, -1, 89};
   public static short[] subtype11Anims = new short[]{94, 96, -1, -1, -1, 98};
   public static short[] subtype12Anims = new short[]{95, 97, -1, -1, -1, 99};
   public static short[] subtype21Anims = new short[]{92, -1, -1, -1, -1, -1};
   public static short[] subtype22Anims = new short[]{101, -1, -1, -1, -1, -1};
   public static short[] subtype23Anims = new short[]{80, -1, -1, -1, -1, -1};
   public static short[] subtype24Anims = new short[]{79, -1, -1, -1, -1, -1};
   public static short[] subtype25Anims = new short[]{82, -1, -1, -1, -1, -1};
   public static short[] subtype26Anims = new short[]{81, -1, -1, -1, -1, -1};
   public int[] wideBounds = new int[]{4, 160, 0, 160};
   public int[] narrowBounds = new int[]{6, 128, 2, 128};
   /**
    * Set from the low two spawn-flag bits: 0 runs the path once and stops, 1 runs it back and
    * forth, 2 restarts it from the home position.
    */
   public int playMode;
   /**
    * Pairs of direction (0 to 7) and distance in pixels, taken from world.pathGroups; null when
    * the platform has no path.
    */
   public short[] path;
   public int segmentCount;
   public int segmentIndex;
   public boolean playForward;
   public int direction;
   /**
    * Length of the current segment in 16.16 fixed point, compared with the distance moved since
    * anchorX and anchorY.
    */
   public int moveThreshold;
   public int anchorX;
   public int anchorY;
   public int homeX;
   public int homeY;
   /**
    * Speed per update in 16.16 fixed point, so 65536 moves one pixel.
    */
   public int moveSpeed;
   public int diagonalSpeed;
   public int damage;
   public int pauseTimer;
   public int spawnFlags;
   /**
    * One-based index into world.pathGroups; 0 or less means no path.
    */
   public int sequenceId;
   public boolean isFlying;

   /**
    * Stores the spawn position as home, sets facing to 1 and makes the platform non-solid before
    * loading animations; a sub-type not listed below, such as 30, throws IllegalArgumentException.
    */
   public PlatformEntity(SpriteData spriteData, short spawnId, short subType, int x, int y, int spawnFlags, int sequenceId) {
      super(spriteData, spawnId, subType, x, y);
      this.spawnFlags = spawnFlags;
      this.sequenceId = sequenceId;
      this.facing = 1;
      this.homeX = super.posX;
      this.homeY = super.posY;
      this.isFlying = this.isFlyingType();
      super.solid = false;
      short[] animIds = null;
      switch (subType) {
         case 0:
         case 13:
            animIds = subType == 0 ? subtype0Anims : subtype13Anims;
            break;
         case 1:
         case 14:
            animIds = subType == 1 ? subtype1Anims : subtype14Anims;
            break;
         case 2:
         case 15:
            animIds = subType == 2 ? subtype2Anims : subtype15Anims;
            break;
         case 3:
            animIds = subtype3Anims;
            break;
         case 4:
            animIds = subtype4Anims;
            break;
         case 5:
         case 9:
         case 16:
         case 17:
         case 18:
         case 19:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
            animIds = subType == 5 ? subtype5Anims : (
                  subType == 9 ? subtype9Anims : (
                        subType == 17 ? subtype17Anims : (
                              subType == 18 ? subtype18Anims : (
                                    subType == 19 ? subtype19Anims : (
                                          subType == 16 ? subtype16Anims : (
                                                subType == 24 ? subtype24Anims : (
                                                      subType == 23 ? subtype23Anims : (
                                                            subType == 26 ? subtype26Anims : (
                                                                  subType == 25 ? subtype25Anims : (
                                                                        subType == 29 ? subtype29Anims : (subType == 28 ? subtype28Anims : (subType == 27 ? subtype27Anims : null))
                                                                     )
                                                               )
                                                         )
                                                   )
                                             )
                                       )
                                 )
                           )
                     )
               );
            break;
         case 6:
            animIds = subtype6Anims;
            break;
         case 7:
         case 11:
            animIds = subType == 7 ? subtype7Anims : subtype11Anims;
            break;
         case 8:
         case 12:
            animIds = subType == 8 ? subtype8Anims : subtype12Anims;
            break;
         case 10:
            animIds = subtype10Anims;
            break;
         case 20:
            animIds = subtype20Anims;
            break;
         case 21:
            animIds = subtype21Anims;
            break;
         case 22:
            animIds = subtype22Anims;
            break;
         case 31:
         case 32:
            animIds = subType == 31 ? subtype31Anims : subtype32Anims;
            break;
         default:
            throw new IllegalArgumentException("Unknown sub-type of Platform type");
      }

      // Animations exist only for states with an id, so the other entries stay null; the looping
      // flag comes from the inherited per-state table.
      this.animations = new Animation[6];

      for (int state = 0; state < 6; state++) {
         if (animIds[state] >= 0) {
            this.animations[state] = spriteData.createInstance(animIds[state], this.stateLooping[state]);
         }
      }

      // When sequenceId is 1 or more, initSequence reads super.world here, so world must already
      // be non-null.
      this.initSequence();
   }

   /**
    * Resets speed, damage and the path. It can be called again to restart a platform from where
    * it is now.
    */
   public void initSequence() {
      this.damage = 0;
      super.canAct = true;
      int flags = this.spawnFlags;
      int sequence = this.sequenceId;
      short kind = this.type;
      switch (kind) {
         case 0:
         case 13:
            // 131072 moves two pixels per update.
            this.moveSpeed = 131072;
            break;
         case 1:
         case 14:
            this.moveSpeed = 131072;
            break;
         case 2:
         case 15:
            this.moveSpeed = 131072;
            break;
         case 3:
            this.moveSpeed = 65536;
            break;
         case 4:
            this.moveSpeed = 65536;
            break;
         case 5:
         case 9:
         case 16:
         case 17:
         case 18:
         case 19:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
            if (kind == 5) {
               // Types 27 to 29 get no damage, so they keep the 0 set above.
               this.damage = 40;
            } else if (kind == 9) {
               this.damage = 40;
            } else if (kind == 17) {
               this.damage = 40;
            } else if (kind == 18) {
               this.damage = 40;
            } else if (kind == 19) {
               this.damage = 40;
            } else if (kind == 16) {
               this.damage = 40;
            } else if (kind == 24) {
               this.damage = 40;
            } else if (kind == 23) {
               this.damage = 40;
            } else if (kind == 26) {
               this.damage = 40;
            } else if (kind == 25) {
               this.damage = 40;
            }

            // bits 3..5 of the flags select the speed
            switch ((flags & 56) >> 3) {
               // E.g. flags 0x18 give (24 & 56) >> 3 = 3, so 131072, two pixels per update.
               case 0:
                  this.moveSpeed = 32768;
                  break;
               case 1:
                  this.moveSpeed = 65536;
                  break;
               case 2:
                  this.moveSpeed = 98304;
                  break;
               case 3:
                  this.moveSpeed = 131072;
                  break;
               case 4:
                  this.moveSpeed = 163840;
                  break;
               case 5:
                  this.moveSpeed = 196608;
                  break;
               case 6:
                  this.moveSpeed = 262144;
                  break;
               case 7:
                  this.moveSpeed = 458752;
                  break;
               default:
                  break;
            }
            break;
         case 6:
            this.moveSpeed = 65536;
            this.damage = 9999;
            break;
         case 7:
         case 11:
            // Speed 0 keeps these sub-types in place, since startSegment then sets a zero velocity
            // in every direction.
            this.moveSpeed = 0;
            break;
         case 8:
         case 12:
            this.moveSpeed = 0;
            break;
         case 10:
            this.moveSpeed = 32768;
            this.damage = 10;
            break;
         case 20:
            this.moveSpeed = 196608;
            break;
         case 21:
            this.moveSpeed = 65536;
            // canAct starts false for 21 and 22; the other sub-types keep the true set at the top.
            super.canAct = false;
            break;
         case 22:
            this.moveSpeed = 65536;
            super.canAct = false;
            break;
         case 31:
         case 32:
            this.moveSpeed = 131072;
            break;
         default:
            break;
      }

      // diagonal speed component: moveSpeed / sqrt(2) in 16.16 fixed point
      this.diagonalSpeed = 362 * (this.moveSpeed >> 8) / 2;
      this.segmentIndex = 0;
      this.path = null;
      this.segmentCount = 0;
      this.moveThreshold = 0;
      this.playForward = true;
      this.playMode = 0;
      // E.g. sequenceId 3 reads pathGroups[2]; with no path segmentCount stays 0 and update never
      // moves the platform.
      int groupIndex = sequence - 1;
      if (groupIndex >= 0) {
         this.path = super.world.pathGroups[groupIndex];
         this.segmentCount = this.path.length / 2;
         this.playMode = flags & 3;
         this.startSegment(0);
      }

      this.setState(0);
   }

   /**
    * Records the current position as the segment start, then sets velocity from the direction: 0
    * is +x, 2 is +y, 4 is -x, 6 is -y, and odd values are diagonals at diagonalSpeed on both axes.
    * A direction outside 0 to 7 leaves velocity unchanged.
    */
   public void startSegment(int index) {
      this.segmentIndex = index;
      this.direction = this.path[this.segmentIndex << 1];
      if (!this.playForward) {
         // Backward play turns the direction around, e.g. 1 becomes 5 and 6 becomes 2.
         this.direction = (this.direction + 4) % 8;
      }

      // The distance in pixels is shifted into 16.16 so it compares directly with position
      // differences.
      this.moveThreshold = this.path[(this.segmentIndex << 1) + 1] << 16;
      this.anchorX = super.posX;
      this.anchorY = super.posY;
      switch (this.direction) {
         case 0:
            super.velocityX = this.moveSpeed;
            super.velocityY = 0;
            break;
         case 1:
            super.velocityX = this.diagonalSpeed;
            super.velocityY = this.diagonalSpeed;
            break;
         case 2:
            super.velocityX = 0;
            super.velocityY = this.moveSpeed;
            break;
         case 3:
            super.velocityX = -this.diagonalSpeed;
            super.velocityY = this.diagonalSpeed;
            break;
         case 4:
            super.velocityX = -this.moveSpeed;
            super.velocityY = 0;
            break;
         case 5:
            super.velocityX = -this.diagonalSpeed;
            super.velocityY = -this.diagonalSpeed;
            break;
         case 6:
            super.velocityX = 0;
            super.velocityY = -this.moveSpeed;
            break;
         case 7:
            super.velocityX = this.diagonalSpeed;
            super.velocityY = -this.diagonalSpeed;
      }
   }

   public void update() {
      // State 6 is set once a collapse finishes, so a collapsed platform stops updating.
      if (!super.active || super.stateIndex == 6) {
         return;
      }

      super.currentAnimation.advance();
      switch (super.type) {
         case 3:
         case 4:
            // Once the state 4 launch animation has played out, the platform returns to state 0
            // and can act again.
            if (super.stateIndex == 4 && super.currentAnimation.finished) {
               this.setState(0);
               super.canAct = true;
            }
            break;
         case 7:
         case 8:
         case 11:
         case 12:
            // Attack types first wait out pauseTimer after onHit, then go from state 1 to 5, drop
            // a player standing on them into state 7, and when state 5's animation finishes set
            // state 6 and deactivate.
            if (this.pauseTimer > 0) {
               this.pauseTimer--;
            } else if (super.stateIndex == 1) {
               this.setState(5);
               super.canAct = false;
               // The player is released only when the platform they stand on is this one.
               if (super.world.player.platformIndex >= 0 && super.world.platforms[super.world.player.platformIndex] == this) {
                  super.world.player.platformIndex = -1;
                  super.world.player.setState(7);
               }
            } else if (super.stateIndex == 5 && super.currentAnimation.finished) {
               super.stateIndex = 6;
               this.deactivate();
            }
            break;
         case 21:
         case 22:
            // Faces along horizontal movement; zero velocity counts as facing -1.
            if (super.velocityX > 0) {
               super.facing = 1;
            } else {
               super.facing = -1;
            }
      }

      if (this.segmentCount == 0) {
         return;
      }

      boolean segmentDone = false;
      // Vertical segments are measured on y and every other direction, diagonals included, on x,
      // so a diagonal's distance is its horizontal extent.
      if (this.direction == 6 || this.direction == 2) {
         if (Math.abs(this.anchorY - super.posY) >= this.moveThreshold) {
            segmentDone = true;
         }
      } else if (Math.abs(this.anchorX - super.posX) >= this.moveThreshold) {
         segmentDone = true;
      }

      if (segmentDone) {
         switch (this.playMode) {
            case 0:
               this.segmentIndex++;
               if (this.segmentIndex >= this.segmentCount) {
                  // At the end of a one-shot path the platform stops; the distance stays covered,
                  // so this branch repeats each update and keeps velocity at 0.
                  this.segmentIndex = this.segmentCount - 1;
                  super.velocityX = 0;
                  super.velocityY = 0;
               } else {
                  this.startSegment(this.segmentIndex);
               }
               break;
            case 1:
               // At either end the index stays put and the same segment replays the other way,
               // e.g. two segments run as 0, 1, 1 reversed, 0 reversed, 0, and so on.
               if (!this.playForward) {
                  this.segmentIndex--;
                  if (this.segmentIndex < 0) {
                     this.segmentIndex = 0;
                     this.playForward = true;
                  }
               } else {
                  this.segmentIndex++;
                  if (this.segmentIndex >= this.segmentCount) {
                     this.segmentIndex = this.segmentCount - 1;
                     this.playForward = false;
                  }
               }

               this.startSegment(this.segmentIndex);
               break;
            case 2:
               // After the last segment the platform jumps back to home and restarts at segment 0,
               // dropping any player standing on it.
               this.segmentIndex++;
               if (this.segmentIndex >= this.segmentCount) {
                  this.segmentIndex = 0;
                  super.posX = this.homeX;
                  super.posY = this.homeY;
                  if (super.world.player.platformIndex >= 0 && super.world.platforms[super.world.player.platformIndex] == this) {
                     super.world.player.platformIndex = -1;
                     super.world.player.setState(7);
                  }
               }

               this.startSegment(this.segmentIndex);
               break;
            default:
               break;
         }
      }

      // Movement comes after the segment check, so the update that switches segment already moves
      // with the new velocity.
      super.posX += super.velocityX;
      super.posY += super.velocityY;
   }

   public boolean isAttackType() {
      return super.type == 8 || super.type == 7 || super.type == 11 || super.type == 12;
   }

   /**
    * Called once in the constructor, so isFlying keeps the result for the type set at that time.
    */
   public boolean isFlyingType() {
      return super.type == 6
         || super.type == 10
         || super.type == 16
         || super.type == 17
         || super.type == 18
         || super.type == 19
         || super.type == 21
         || super.type == 22
         || super.type == 24
         || super.type == 23
         || super.type == 26
         || super.type == 25
         || super.type == 5
         || super.type == 9;
   }

   public void onHit() {
      // Sub-types other than 3, 4 and the attack types ignore the hit.
      if (super.type != 3 && super.type != 4) {
         if (this.isAttackType()) {
            this.setState(1);
            this.pauseTimer = 30;
         }
      } else {
         Player2 player = super.world.player;
         if (player.speedY > 0) {
            // Left, right and top edges in pixels, from the integer part of the position plus
            // frameOffsets.
            int left = (super.posX >> 16) + super.frameOffsets[0];
            int right = left + super.frameOffsets[2] - 1;
            int top = (super.posY >> 16) + super.frameOffsets[1];
            // (left + right) << 15 is their midpoint in 16.16, e.g. left 10 and right 19 give 29
            // << 15, 14.5 pixels; the player is centred on the platform and put one pixel above
            // its top.
            player.posX = right + left << 15;
            player.posY = top - 1 << 16;
            player.speedX = 0;
            // -1376256 is -21 pixels per update in 16.16; the platform then plays state 4 and
            // cannot act until update returns it to state 0.
            player.speedY = -1376256;
            player.setState(5);
            this.setState(4);
            super.canAct = false;
         }
      }
   }
}
