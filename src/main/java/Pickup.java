/**
 * Implements two launch pickups: type 0 throws the player straight up and type 1 throws them
 * diagonally in the pickup's facing direction. onHit calls isReady, which refuses while the player
 * is invulnerable or not moving the required way, and only then calls launch. launch moves the
 * player onto the pickup, sets the player's speed and switches the pickup to state 4, and update
 * returns it to state 0 once that animation ends. For type 0, counter holds the player's walking
 * lock for two ticks.
 */
public class Pickup extends Actor
{
	public int counter;	// used to block movements for a few frames
	
	static public int facingMask = 1;
	
	public Pickup(SpriteData spriteData, short spawnId, short type, int x, int y, int specialByte)
	{
		super(spriteData, spawnId, type, x, y);

		animations = new Animation[6];
		switch (type)
		{
		case 0:
			facing = 1;
			animations[0] = spriteData.createInstance(73, 1); // sitting
			animations[4] = spriteData.createInstance(75, 0); // winged up
			break;

		case 1:
			if ((specialByte & facingMask) == 1)
				facing = -1;
			else
				facing = 1;
			animations[0] = spriteData.createInstance(74, 1); // flowing
			animations[4] = spriteData.createInstance(76, 0); // dead
			break;

		default:
			throw new IllegalArgumentException("Unknown sub-type of Award type");
		}
		
		setState(0);
	}
	
	public void update()
	{
		if (!active || stateIndex == 6)
			return;	
		
		//### animate ###
		currentAnimation.advance();
		
		//### specific behaviour ###
		switch (type)
		{
		// Type 0 falls through into the type 1 state check, and counter drops on every tick, so
		// canWalk is restored only on the tick it reaches exactly 0, which is two ticks after
		// launch sets it to 2.
		case 0:
			counter--;
			if (counter == 0)
				world.player.canWalk = true;
			
		case 1:	
			if (stateIndex == 4)
			{
				if (currentAnimation.finished)
				{
					this.setState(0);
					this.canAct = true;
				}
			}
			break;
		}
	}
	
	public boolean isReady()
	{
		final Player2 player = world.player;
		
		if (player.invulnTimer > 0)
			return false;
		
		switch (type)
		{
		// cape feather
		case 0:
			// The feather fires only while the player is rising (negative speedY), and the boots
			// fire on any nonzero vertical speed.
			if (player.speedY < 0)
				return true;
			break;

		// jet boots
		case 1:
			if (player.speedY == 0)
				break;
			else
				return true;
		}
		return false;
	}
	
	public void launch()
	{
		final Player2 player = world.player;
		final short[] box = player.getCollisionBox();
		
		// The centre of the player's collision box is placed on the centre of the pickup's hit
		// box, and w << 15 is half the width in 16.16. With frame x = 10 and w = 20 the centre is
		// 20 px in; with box x = 2 and w = 8 the player's centre is 6 px in, so player.posX ends
		// 14 px right of posX.
		player.posX = this.posX + (frameOffsets[0] << 16) + (frameOffsets[2] << 15) - ((box[0] + (box[2] >> 1)) << 16);
		player.posY = this.posY + (frameOffsets[1] << 16) + (frameOffsets[3] << 15) - ((box[1] + (box[3] >> 1)) << 16);
		
		switch (type)
		{
		// cape feather
		case 0:
			player.speedX = 0;
			player.speedY = -17 << 16;
			player.setState(6);
			
			counter = 2;	// block player movements for a few ticks
			player.canWalk = false;
				
			setState(4);
			canAct = false;
			break;

		// jet boots
		case 1:
			player.speedX = (facing == -1) ? -787797 : 787797;
			player.speedY = -787797;
			player.setState(6);
			player.facing = facing;
			
			setState(4);
			canAct = false;
			break;
		}
	}
	
	public void onHit()
	{
		if (isReady())
		{
			world.setSnapMode(1);
			launch();
		}
	}
	
}
