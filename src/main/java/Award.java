import javax.microedition.lcdui.Graphics;

/**
 * Non-player scene object whose behaviour is picked by type: decorations, one-shot attack
 * captions, scrolling lava debris and objects that react to a player hit.
 */
public class Award extends Actor {
	public int startX;
	public int startY;
	public int damage;
	
	public Award(SpriteData spriteData, short spawnId, short type, int x, int y, int specialByte) {
		super(spriteData, spawnId, type, x, y);
		
		// Bit 0 of the special byte mirrors the object; every other bit is ignored here.
		if ((specialByte & 1) == 1)
			facing = -1;
		else
			facing = 1;
		startX = posX;
		startY = posY;
		
		canAct = true;
		damage = 0;
		
		// Slots 0, 1, 4 and 5 are the only states setState is asked for below; a type that leaves
		// a slot null throws if that state is ever entered.
		animations = new Animation[6];
		switch (type)
		{
		// Pigeon
		case 0:
			animations[0] = spriteData.createInstance(180, 1); // idle
			animations[4] = spriteData.createInstance(66, 0); // drop straw
			animations[1] = spriteData.createInstance(67, 0); // fly away
			break;

		// Generic static picture
		case 1:
			animations[0] = spriteData.createInstance(100, 1);
			break;

		// Flying footpad
		case 2:
			animations[0] = spriteData.createInstance(90, 1); // idle
			animations[4] = spriteData.createInstance(91, 0); // fly away
			break;

		// Baron
		case 3:
			animations[0] = spriteData.createInstance(149, 1); // idle
			animations[1] = spriteData.createInstance(150, 1); // attack grab
			animations[4] = spriteData.createInstance(151, 1); // flashbang
			break;

		// Ranger front
		case 4:
			animations[0] = spriteData.createInstance(179, 1);
			break;

		// Ranger profile
		case 5:
			animations[0] = spriteData.createInstance(102, 1);
			break;

		// Lava fireball
		case 6:
			animations[0] = spriteData.createInstance(157, 1);
			break;

		// Lava rock large (scrolling only)
		case 7:

		// Lava rock large
		case 36:
			animations[0] = spriteData.createInstance(158, 1);
			break;

		// Lava rock small (scrolling only)
		case 8:

		// Lava rock small
		case 37:
			animations[0] = spriteData.createInstance(159, 1);
			break;

        // Lava smoke fireball streak
        case 9:
            animations[0] = spriteData.createInstance(160, 1);
            break;

        // Lava smoke fireball trail
        case 10:
            animations[0] = spriteData.createInstance(161, 1);
            break;

        // Cracked root
        case 11:
            animations[0] = spriteData.createInstance(166, 1);
            break;

        // Clawstorm
        case 12:
            animations[0] = spriteData.createInstance(172, 1);
            break;

        // Throw
        case 13:
            animations[0] = spriteData.createInstance(173, 1);
            break;

        // Sharp talons
        case 14:
            animations[0] = spriteData.createInstance(174, 1);
            break;

        // Rawr!
        case 15:
            animations[0] = spriteData.createInstance(175, 1);
            break;

        // Wake Up!
        case 16:
            animations[0] = spriteData.createInstance(176, 1);
            break;

        // Foot stomp
        case 17:
            animations[0] = spriteData.createInstance(177, 1);
            break;

        // Down Down
        case 18:
            animations[0] = spriteData.createInstance(178, 1);
            break;

        // Boss roar
        case 19:
            animations[0] = spriteData.createInstance(188, 1);
            break;

        // Snoop Tattoo
        case 20:
            animations[0] = spriteData.createInstance(191, 1);
            break;

        // Ice Trap
        case 21:
            animations[0] = spriteData.createInstance(192, 1);
            break;

        // Fire Flies
        case 22:
            animations[0] = spriteData.createInstance(193, 1);
            break;

        // Bind Roots
        case 23:
            animations[0] = spriteData.createInstance(194, 1);
            break;

		// Ground tendil
		case 24:
			animations[0] = spriteData.createInstance(167, 1); // waiting
			animations[4] = spriteData.createInstance(168, 0); // dead
			break;

		// Spike plate
		case 25:
			animations[0] = spriteData.createInstance(144, 1); // waiting
			animations[4] = spriteData.createInstance(145, 0); // spiking
			break;

		// Open fire moss ball
		case 26:
			animations[0] = spriteData.createInstance(165, 1);
			break;

		// Open fire roller
		case 27:
			animations[0] = spriteData.createInstance(162, 1);
			break;

		// Blue spike
		case 28:
			animations[0] = spriteData.createInstance(109, 1); // waiting
			animations[4] = spriteData.createInstance(110, 0); // spiking
			break;

		// Spike ball
		case 29:
			animations[0] = spriteData.createInstance(111, 0);
			break;

        // Flag left
        case 30:
            animations[0] = spriteData.createInstance(112, 1);
            break;

        // Bat
        case 31:
			animations[0] = spriteData.createInstance(219, 1); // idle
            animations[4] = spriteData.createInstance(221, 0); // landing
            animations[5] = spriteData.createInstance(220, 0); // fly off
            break;

        // Poison Mushroom
        case 33:
			animations[0] = spriteData.createInstance(216, 1); // idle
            animations[4] = spriteData.createInstance(218, 0); // shroom up
            animations[5] = spriteData.createInstance(217, 0); // shroom down
            break;

		// spike dust
		case 34:
			animations[0] = spriteData.createInstance(223, 1);
			break;

		// water drop
		case 35:
			animations[0] = spriteData.createInstance(224, 1);
			break;

		// fireball from baron
		case 38:
		// stun gas from baron
		case 39:
			animations[0] = spriteData.createInstance(226, 1);
			break;
		default:
			// Every valid type must have a case here, so a bad level byte fails at load rather
			// than on the first draw.
			throw new IllegalArgumentException("Unknown sub-type of Award type");
		}

		// Per-type physics and counters sit in a separate method so they can be reapplied to a
		// reused instance without rebuilding its animations.
		applyTypeDefaults();
	}
	
	/**
	 * Ends in setState(0), so animations[0] must be set for every type that reaches it.
	 */
	public void applyTypeDefaults()
	{
		canAct = true;
		
		switch (type)
		{
		// flying footpad
		case 2:
		case 28:
			velocityX = 0;
			solid = false;
			break;
		// generic static picture
		case 1:
		case 29: // spike ball
		case 30: // flag left
			canAct = false;
			solid = false;
			break;

		// baron
		case 3:
			canAct = false;
			velocityX = 0;
			velocityY = 0;
			solid = false;
			break;

		// ranger profile
		case 5:
			canAct = false;
			break;
			
		// ranger front
		case 4:
			solid = false;
			canAct = false;
			break;

		// lava fire ball
		case 6:
			damage = 10;
            // Positions are 16.16 fixed point: -3 << 16 moves three whole pixels left per update.
            velocityX = -3 << 16;
            velocityY = 0;
            solid = false;
			break;

		// lava rock large
		case 7:
		case 36:
			// The scrolling-only variants do 10 damage; the standalone ones do 999.
			if (type == 7)
				damage = 10;
			else
				damage = 999;
			velocityX = -3 << 16;
			velocityY = 0;
			break;

		// lava rock small
		case 8:
		case 37:
			if (type == 8)
				damage = 10;
			else
				damage = 999;
			velocityX = -3 << 16;
			velocityY = 0;
			break;

		// smoke trail fireball
		case 9:
			damage = 10;
			velocityX = -3 << 16;
			velocityY = 0;
			solid = false;
			break;

			// smoke ball 
			case 10:
			canAct = false;
			velocityX = -3 << 16;
			velocityY = 0;
			solid = false;
			break;

        // dragon blue attacks
        case 12: // Claw storm
        case 13: // Throw
        case 14: // Sharp Talons
        case 15: // Rawr!
        case 16:	// Wake up
        case 17: // Foot Stumps
        case 18: // Down Down
        case 19: // Boss roar
        case 20:	// Snoop Tatto
        case 21: // ICe Trap
        case 22: // Fire Flies
        case 23: // Bind Roots
        case 38: // fireball
        case 39: // stun gas
        	velocityX = 0;
        	velocityY = 0;
        	canAct = false;
        	solid = false;
           	break;

			// cracked root
			case 11:
			canAct = false;
			velocityX = -3 << 16;
			velocityY = 0;
			break;

			// open fire moss ball
			case 26:
			// open fire roller
			case 27:
			// The moss ball moves 5 pixels per update against 3 for the roller, signed by facing.
			if (type == 26)
				velocityX = facing == -1 ? -5 << 16 : 5 << 16;
			else
				velocityX = facing == -1 ? -3 << 16 : 3 << 16;
			velocityY = 0;
			canAct = false;
			solid = false;
			break;

		// bat
		case 31:
			// No break: the bat also takes the zero velocity and non-solid settings of the cases
			// below it.
			damage = 999;
			
			// ground tendril
			case 24:
			
			// spike plate
			case 25:
			
			// poison mushroom
			case 33:
			velocityX = 0;
			solid = false;
			break;
			
		// spike dust
		case 34:
		// water drop
        case 35:
			damage = 999;
			break;
		}
		
		setState(0);
	}
	
	public void update() {
		
		// Caption and baron-attack types show only while the player stays inside a box 80 pixels
		// wide and 160 tall around them (x from -40 to +40, y from -60 to +100), and hide
		// otherwise. Type 17 is tested twice.
		if (type == 17 
		|| type == 18
		|| type == 12
		|| type == 13
		|| type == 14
		|| type == 15
		|| type == 17
		|| type == 16
		|| type == 39
		|| type == 38
		|| type == 19)
		{
			final int playerX = world.player.posX;
			final int playerY = world.player.posY;
			
			if (playerX >= posX - (40 << 16) && playerX < posX - (40 << 16) + (80 << 16)
			&& playerY >= posY - (60 << 16) && playerY < posY - (60 << 16) + (160 << 16)) {
				
				wake();
				// Set after wake() because wake() turns canAct back on.
				canAct = false;
			}
			else {
				deactivate();
			}
		}
		
		// State 6 has no animation slot; it marks an object that is finished and is only ever
		// written straight into stateIndex.
		if (!active || stateIndex == 6)
			return;	
		
		//### animate ###
		currentAnimation.advance();
		
		//### specific behaviour ###
		switch (type)
		{
		
		// pigeon
		case 0:

			if (stateIndex == 4)
			{
				
				if (currentAnimation.finished)
				{
					final Player2 player = world.player;
					
					// The player is placed 63 pixels in front of and 71 pixels above the pigeon
					// and thrown forward 4 and up 8 pixels per update.
					player.posX = posX + ((facing == -1) ? -63 << 16 : 63 << 16);
					player.posY = posY - (71 << 16);
					
					player.speedX = (facing == -1) ? -4 << 16 : 4 << 16;
					player.speedY = -8 << 16;
					player.enable();
					player.setState(6);
					
					setState(1);
				}
			}
			else if (stateIndex == 1)
			{	
				
				if (currentAnimation.finished)
				{
					this.setState(0);
					this.canAct = true;
				}
			}
			
			break;
		
		// flying footpad
		case 2:

		case 28: // blue spikes
			
			if (stateIndex == 4)
			{
				if (currentAnimation.finished)
				{
					this.setState(0);
					this.canAct = true;
				}
			}

			break;

		// baron
		case 3:

			final Actor boss = world.boss;

			// State 4 already matches the first branch, so the 4 in the second test can never
			// match.
			if (boss.stateIndex == 2
			|| boss.stateIndex == 4
			|| boss.stateIndex == 3
			|| boss.stateIndex == 5)
				currentAnimation = animations[1];
			else if (boss.stateIndex == 6
			|| boss.stateIndex == 4)
				currentAnimation = animations[4];
			else if (boss.stateIndex == 7)
			{
				// Written directly because setState(6) would throw.
				stateIndex = 6;
				deactivate();
			}
			else
				currentAnimation = animations[0];

			break;

        // Bat
        case 31:

			if ((stateIndex == 5 || stateIndex == 4) && currentAnimation.finished)
			{
				deactivate();
				stateIndex = 6;
			}
			
			break;

		// lava fireball
		case 6:

		// lava rock large scrolling
		case 7:

		// lava rock large
		case 36:

		// lava rock small scrolling
		case 8:

		// lava rock small
		case 37:

		// fire smoke trail
		case 9:

		// fire smoke ball
		case 10:

        // cracked roots
        case 11:

        // Open fire moss ball
        case 26:

        // Open fire roller
		case 27:
			
			// Unlike the other positions here, world.viewX is already in pixels, so posX is
			// shifted down to compare.
			if ((posX >> 16) < world.viewX + world.screenWidth)
			{
				world.removeSprite(this);
			}

			// Leaving the level on either side retires the object before it moves again.
			if ((posX >> 16) < 0 || (posX >> 16) >= world.pixelWidth) {

				stateIndex = 6;
				deactivate();
				break;
			}
			posX += velocityX;
			break;

		// spike ball
		case 29:
			if (currentAnimation.finished) {
				deactivate();
				stateIndex = 6;
			}
			break;
		}
	}
	
	public void render(Graphics g) {
		if (!visible)
			return;
			
		super.render(g);
		
		//### specific effects ###
		if (type == 38)
		{
			final int screenX = (posX >> 16) - world.viewX;
			final int screenY = (posY >> 16) - world.viewY;
			
			// The two images jitter by one pixel each frame around fixed offsets from the object's
			// position.
			g.drawImage(GameScreen.jumpImage, screenX - 35 + GameCanvas.randomRange(-1, 1), screenY - 12 + GameCanvas.randomRange(-1, 1), Graphics.LEFT | Graphics.TOP);
			g.drawImage(GameScreen.boltImage, screenX - 19 + GameCanvas.randomRange(-1, 1), screenY + 4 + GameCanvas.randomRange(-1, 1), Graphics.LEFT | Graphics.TOP);
		}
        else if (type == 39)
		{
			final int screenX = (posX >> 16) - world.viewX;
			final int screenY = (posY >> 16) - world.viewY;
			
			g.drawImage(GameScreen.dashImage, screenX - 35 + GameCanvas.randomRange(-1, 1), screenY - 12 + GameCanvas.randomRange(-1, 1), Graphics.LEFT | Graphics.TOP);
			g.drawImage(GameScreen.boltImage, screenX - 19 + GameCanvas.randomRange(-1, 1), screenY + 4 + GameCanvas.randomRange(-1, 1), Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Only pigeons, footpads, tendrils, spike plates, blue spikes, bats and mushrooms react; any
	 * other type ignores a hit.
	 */
	public void onHit()
	{
		final Player2 player = world.player;
		
		switch (type)
		{
		// pigeon
		case 0:
			// The player stays disabled until the drop animation ends and update() throws them.
			player.disable();
			facing = player.facing;
			this.setState(4);
			this.canAct = false;
			break;

		// footpad
		case 2:
			this.setState(4);
			this.canAct = false;
			break;

		// ground tendril
		case 24:

		// spike plate
		case 25:
			facing = player.facing;
			this.setState(4);
			this.canAct = false;
			break;

		// blue spike
		case 28:
			this.setState(4);
			this.canAct = false;
			break;

		// bat
		case 31:
		
		// Poison mushroom
		case 33:
			facing = player.facing;
			// Checked so repeated hits do not restart the fly-off animation.
			if (stateIndex != 5)
				this.setState(5);	// fly off!
			break;
		}
	}

	/**
	 * Only bats and mushrooms react here; they switch to state 4 and stop interacting.
	 */
	public void onCancel()
	{
		switch (type)
		{
			// Bat
			case 31:

			// Poison Mushroom puffs
			case 33:
			this.setState(4);
			this.canAct = false;
			break;
		}
	}
}
