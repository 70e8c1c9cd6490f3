/**
 * A projectile actor whose behaviour depends on type. configure() picks the animations and
 * starting velocity for each type. update() runs once per tick: it advances the animation, applies
 * the per-type rules (removal beyond bounds, gravity, tile and platform landing, bouncing) and
 * then adds velocity to position in 16.16 fixed point. onCollide() reacts to hits per type, and
 * setting type to 0 marks the bullet as spent. computeLob and isqrt are static helpers for aiming
 * type 3 arcs, and they leave their result in shared static fields.
 */
public class Bullet extends Actor
{
  public int damage;
  public SpriteData sheet;
  public int frameHeight;
  public int bounceDir;
  public int bounceCount;
  
  /**
   * Outputs of computeLob, shared by all bullets; they are only meaningful after a type 3 call
   * returns true.
   */
  public static int lobVelocityX, lobVelocityY;

  public Bullet(SpriteData data)
  {
    super(data, (short)4, (short)0, 0, 0);
    this.animations = new Animation[6];
    sheet = data;
  }
  
  public void configure(short type, int x, int y, int dir) {
    this.type = type;
    
    // Positions are 16.16 fixed point, so pixel 10 is stored as 655360; velocities use the same
    // scale, making 262144 four pixels per tick.
    this.posX = x << 16;
    this.posY = y << 16;
    this.facing = dir;
    this.canAct = true;
    damage = 10;
    frameHeight = 0;
    
    switch (type) {
    case 1:
      animations[0] = sheet.createInstance(59, 0);
      velocityX = 0;
      velocityY = 0;
      break;
      
    case 2:
      animations[0] = sheet.createInstance(41, 1);
      velocityX = (dir == -1) ? -262144 : 262144;
      velocityY = 0;
      break;
      
    case 3:
      animations[0] = sheet.createInstance(34, 1);
      // Slot 5 gets a second animation; onCollide switches this type to state 5.
      animations[5] = sheet.createInstance(35, 0);
      break;
      
    case 4:
      animations[0] = sheet.createInstance(64, 1);
      velocityX = (dir == -1) ? -262144 : 262144;
      velocityY = 0;
      break;
      
    case 5:
      animations[0] = sheet.createInstance(119, 1);
      animations[5] = sheet.createInstance(35, 0);
      velocityX = (dir == -1) ? -589824 : 589824;
      velocityY = 0;
      // Lets update keep the bullet alive until it is this many pixels below the map bottom.
      frameHeight = animations[0].frameSpan(0);
      break;
      
    case 6:
      animations[0] = sheet.createInstance(120, 1);
      animations[5] = sheet.createInstance(35, 0);
      this.facing = 1;
      velocityX = 0;
      velocityY = 655360;
      frameHeight = animations[0].frameSpan(0);
      break;
      
    case 7:
      animations[0] = sheet.createInstance(105, 1);
      velocityX = (dir == -1) ? -262144 : 262144;
      velocityY = 0;
      break;
      
    case 8:
      animations[0] = sheet.createInstance(104, 1);
      this.facing = 1;
      velocityX = 0;
      velocityY = 1310720;
      frameHeight = animations[0].frameSpan(0);
      break;
      
    case 9:
      animations[0] = sheet.createInstance(148, 1);
      this.facing = 1;
      velocityX = 0;
      velocityY = 0;
      break;
      
    case 10:
      animations[0] = sheet.createInstance(45, 1);
      velocityX = (dir == -1) ? -262144 : 262144;
      velocityY = 0;
      break;
      
    default:
      // Any type outside 1 to 10 throws.
      throw new IllegalArgumentException("Unknown sub-type of Bullet type");
    }
    
    setState(0);
  }
  
  // fixed-point square root by Newton iteration
  public static int isqrt(int x) {
    // Each step converges on sqrt(256*x), i.e. 16*sqrt(x), and the loop returns the older estimate
    // once two estimates differ by under 256. Tracing x=15360: 15360, 7808, 4032, 2400, 1968, then
    // 1880, so the result is 1968. A zero input returns at once, which avoids dividing by zero.
    if (x == 0) return 0;
    int r = x;
    while (true) {
      int next = (r + ((x / r) << 8)) >> 1;
      if ((r >= next ? r - next : next - r) < 256)
        return r;
      r = next;
    }
  }
  
  /**
   * Sets lobVelocityX and lobVelocityY for bullet type 3 only. Any other type returns true
   * and leaves the previous values in place.
   */
  public static boolean computeLob(int bulletType, int playerX, int playerY, int shooterX, int shooterY) {
    switch (bulletType) {
    case 3:
      int rx = playerX - shooterX;
      int ry = playerY - shooterY;
      // dy is negated so a shooter below the player gives a positive height.
      int dx = Math.abs(rx >> 16);
      int dy = -ry >> 16;
      
      if (dx >= 0x1000000 || Math.abs(dy) >= 0x1000000)
        return false;
      
      // A non-positive denominator means no lob can reach the target, so none is applied.
      int denom = (126 * dx) - (34 * dy);
      if (denom <= 0)
        return false;
      
      // Example with dx=100, dy=0: denom=12600, dsq=60, and mag=isqrt(15360)=1968.
      int dsq = (76 * dx * dx) / denom;
      int mag = isqrt(dsq << 8);
      
      // Continuing the example: X=66*1968>>8=507 and Y=-486096>>8=-1899. After the <<8 below,
      // these are 129792 and -486144, about 2 pixels right and 7.4 pixels up per tick.
      lobVelocityX = ((66 * mag) >> 8);
      if (rx < 0)
        lobVelocityX = -lobVelocityX;
        
      lobVelocityY = ((-mag * 247) >> 8);
      
      lobVelocityX <<= 8;
      lobVelocityY <<= 8;
      break;
    }
    return true;
  }
  
  public void update() {
    // The animation advances before the type rules run, so the finished checks see this tick's
    // frame.
    currentAnimation.advance();
    switch (type) {
    case 1:
      if (currentAnimation.finished) {
        type = 0;
        return;
      }
      break;
            
    case 2:
    case 4:
    case 10: {
      // Types 2, 4 and 10 are spent once they are more than 20 pixels outside the visible screen
      // on either axis.
      int screenX = (posX >> 16) - world.viewX;
      if (screenX < -20 || screenX >= world.screenWidth + 20) {
        type = 0;
        return;
      }
      
      int screenY = (posY >> 16) - world.viewY;
      if (screenY < -20 || screenY >= world.screenHeight + 20) {
        type = 0;
        return;
      }
      break;
    }
    
    case 3: {
      if (stateIndex == 5) {
        if (currentAnimation.finished) {
          type = 0;
          return;
        }
      }
      else {
        // Gravity of about 0.3 pixels per tick per tick.
        velocityY += 19660;
        
        int testX = (posX >> 16);
        if (testX < 0 || testX >= world.pixelWidth) {
          type = 0;
          return;
        }
        // Tiles are 16 pixels square; the map is indexed as row*mapWidth+column and read as an
        // unsigned byte.
        int tileX = testX >> 4;
        
        // While rising, the hit box top is tested against tiles with solid bit 2. On a hit, the
        // bullet is set so that the box top sits just under that tile row: for tileY 3 and a box
        // offset of -6, the pixel y becomes 70.
        if (velocityY < 0) {
          short[] missileHitBox = currentAnimation.getHitBox(facing == -1, false);
          int testY = (posY + velocityY) >> 16;
          testY += missileHitBox[1]; // y + off
          if (testY >= 0 && testY < world.pixelHeight) {
            int tileY = testY >> 4;
            int tile = world.tiles[(tileY * world.mapWidth) + tileX] & 0xFF;
            if ((world.tileSolid[tile] & 2) != 0) {
              onCollide();
              posY = ((tileY + 1) << 4) - missileHitBox[1];
              posY = posY << 16;
            }
          }
        }
        else {
          int testY = (posY + velocityY) >> 16;
          if (testY >= 0 && testY < world.pixelHeight) {
            int tileY = testY >> 4;
            int tile = world.tiles[(tileY * world.mapWidth) + tileX] & 0xFF;
            if (world.tileSolid[tile] != 0) {
              // Bit 1 only stops a bullet that is still above the tile's top edge; bit 2 stops it
              // whatever its position.
              if ((world.tileSolid[tile] & 1) != 0) {
                int surface = ((tileY << 4) << 16);
                if (posY < surface) {
                  onCollide();
                  posY = surface;
                }
              }
              else if ((world.tileSolid[tile] & 2) != 0) {
                onCollide();
                posY = (tileY << 4) << 16;
              }
            }
            else if (world.platforms != null) {
              int hitYStart = (posY >> 16);
              int hitYEnd = (posY + velocityY) >> 16;
              
              for (int i = 0; i < world.platforms.length; i++) {
                Actor b = world.platforms[i];
                if (b.canAct) {
                  int hitRight = (b.posX >> 16) + b.frameOffsets[0] + b.frameOffsets[2] - 1;
                  int hitTopSurface = (b.posY >> 16) + b.frameOffsets[1];
                  if ((testX >= (b.posX >> 16) + b.frameOffsets[0]) && (testX <= hitRight)) {
                    if (hitYStart <= hitTopSurface && hitYEnd >= hitTopSurface) {
                      onCollide();
                      posY = ((hitTopSurface - 1)<<16);
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      // Type 3 gets a full screen of margin beyond each edge before it is spent.
      int screenX = (posX >> 16) - world.viewX;
      if (screenX < -world.screenWidth || screenX >= world.screenWidth<<1) {
        type = 0;
        return;
      }
      
      int screenY = (posY >> 16) - world.viewY;
      if (screenY < -world.screenHeight || screenY >= world.screenHeight<<1) {
        type = 0;
        return;
      }
      break;
    }
    
    case 5:
    case 6:
      // After impact, types 5 and 6 are spent once the impact animation ends.
      if (stateIndex == 5 && currentAnimation.finished) {
        type = 0;
        Actor.world.removeSprite(this);
        break;
      }
      // a missile still in flight falls through to the bounds checks
    case 8: {
      int col = posX >> 16;
      if (col < 0 || col >= world.pixelWidth) {
        type = 0;
        Actor.world.removeSprite(this);
        return;
      }
      int row = posY >> 16;
      // The lower limit is extended by frameHeight, which was taken from frameSpan in configure.
      if (row < 0 || row >= world.pixelHeight+frameHeight) {
        type = 0;
        Actor.world.removeSprite(this);
        return;
      }
      // Here only removeSprite is called; type is left unchanged, so updates continue.
      if (((type == 8) || (type == 6)) && (row > world.viewY)) {
        Actor.world.removeSprite(this);
      }
      break;
    }
    
    case 7: {
      int x = posX >> 16; 
      short[] bananaHitBox = currentAnimation.getHitBox(false, false);
      // Facing right, the bullet turns back past x 176, is set to 18 pixels per tick between x 90
      // and 176 while still heading right, and is spent once it leaves the left edge heading left.
      // Facing left mirrors this against pixelWidth.
      if (facing == 1) {
        if (x > 176) {
          velocityX = -velocityX;
        }
        else if (x > 90) {
          if (velocityX > 0) {
            velocityX = 0x120000;
          }
        }
        else if ((x < 0) && (velocityX < 0)) {
          type = 0;
        }
        if ((x + bananaHitBox[0] + bananaHitBox[2]) > world.viewX) {
          Actor.world.removeSprite(this);
        }
      }
      else {
        if (x < world.pixelWidth - 176) {
          velocityX = -velocityX;
        }
        else if (x < world.pixelWidth - 90) {
          if (velocityX < 0) {
            velocityX = -0x120000;
          }
        }
        else if ((x > world.pixelWidth) && (velocityX > 0)) {
          type = 0;
        }
        if ((x + bananaHitBox[0]) <= (world.viewX + world.screenWidth)) {
          Actor.world.removeSprite(this);
        }
      }
      break;
    }
          
    case 9: {
      // Gravity of 1.5 pixels per tick per tick.
      velocityY += 0x18000;
      if (velocityY >= 0) {
        int testY = posY + velocityY;
        
        testY = (testY >> 16);
        int x = posX >> 16;
        // A shot carried past a side edge is put back by the bounce below before it meets the
        // ground.
        if ((testY >= 0) && (testY < world.pixelHeight) && (x >= 0) && (x < world.pixelWidth)) {
          int tempTileX = (x >> 4); 
          int tempTileY = (testY >> 4);
          int tile = world.tiles[(tempTileY * world.mapWidth) + tempTileX] & 0xFF;
          if (world.tileSolid[tile] != 0) {
            if ((world.tileSolid[tile] & 1) != 0) {
              if (posY < (((tempTileY << 4) << 16))) {
                // bounceDir 0 with bounceCount -1 tells onCollide this is a floor bounce.
                bounceDir = 0;
                bounceCount = -1;
                posY = ((tempTileY << 4) << 16);
                onCollide();
              }
            }
            else if ((world.tileSolid[tile] & 2) != 0) {
              bounceDir = 0;
              bounceCount = -1;
              posY = ((tempTileY << 4) << 16);
              onCollide();
            }
          }
        }
      }
      
      // At a side edge the bullet is clamped to the map, and bounceDir points back inward with
      // bounceCount 0, so onCollide treats it as a wall bounce.
      int testX = (posX >> 16);
      if (testX < 0) {
        bounceDir = 1;
        bounceCount = 0;
        posX = 0;
        onCollide();
      }
      else if (testX >= world.pixelWidth) {
        bounceDir = -1;
        bounceCount = 0;
        posX = ((world.pixelWidth - 1) << 16);
        onCollide();
      }
      break;
    }
    }
    
    // Velocity is applied last, so every check above used the start-of-tick position; the branches
    // that return do not move this tick.
    posX += velocityX;
    posY += velocityY;
  }

  public void onCollide() {
    // Types 2, 4 and 10 are spent at once. Types 3, 5 and 6 switch to state 5 and stop. Type 1
    // credits the player with a kill. Type 9 bounces and returns without stopping.
    switch (type) {
    case 1:
      world.player.addKill();
      break;
      
    case 2:
    case 4:
    case 10:
      type = 0;
      return;
      
    case 3:
    case 5:
    case 6:
      setState(5);
      break;
      
    case 9: {
      if ((bounceDir == 0) && (bounceCount < 0)) {
        // Launches the bullet upward at about 14.2 pixels per tick and lifts it by that amount at
        // once. Its horizontal speed is reset to 3.5 pixels per tick, keeping its direction.
        velocityY = -0xE3333;
        posY -= velocityY;
        if (velocityX > 0) {
          velocityX = 0x38000;
        }
        else {
          velocityX = -0x38000;
        }
      }
      
      // A wall bounce sets the horizontal speed to 3.5 pixels per tick, pointing away from the
      // wall.
      if (bounceCount == 0) {
        if (bounceDir < 0) {
          velocityX = -0x38000;
          posX -= velocityX;
        }
        else if (bounceDir > 0) {
          velocityX = 0x38000;
          posX -= velocityX;
        }
      }
      
      return;
    }
    
    default:
      break;
    }
    canAct = false;

    // Of the types that reach this point, 7 and 8 keep their velocity after being stopped from
    // acting.
    if ((type != 7) && (type != 8) && (type != 9)) {
      velocityX = 0;
      velocityY = 0;
    }
  }
}
