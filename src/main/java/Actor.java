/*
 * Provides the shared base for level objects, which hold 16.16 fixed-point positions and
 * velocities and one animation slot per state in six-entry arrays that subclasses fill. Every
 * actor reads the same static stage for the view origin and screen size. setState must run once
 * the animations exist, because render draws currentAnimation and a null slot makes setState
 * throw. wake, deactivate and reset move the active, visible and canAct flags together, and
 * subclasses supply update and may override onHit.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor
{    
	public static int[] stateLooping = new int[] { 1, 1, 1, 0, 0, 0 };

	// Global reference to the stage
	public static Stage world;
	
	public short spawnId;
	public short type;
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int facing;
	
	public boolean canAct;			// is the actor currently in a state where it can interact with the environment
	public boolean active;			// is the actor currently in use in the level
	public boolean visible;			// is the actor currently visible
	public boolean solid;			// solid object to the player?
	
	public short[] frameOffsets;
	public short[] frame;
	
	public Animation[] animations;
	public Animation currentAnimation;
	public int stateIndex;
	
	public Actor(SpriteData spriteData, short spawnId, short type, int x, int y)
	{
		this.spawnId = spawnId;
		this.type = type;
		// Shifting left by 16 stores whole pixels as 16.16 fixed point, so x = 5 becomes 327680,
		// and render shifts right by 16 to get pixels back.
		posX = x << 16;
		posY = y << 16;
		
		active = true;
		visible = true;
		canAct = true;
		facing = 1;
		
		solid = true;
	}
	
	public abstract void update();

	/**
	 * Only states 0 to 5 are accepted, each mapped to the animation slot of the same index; any
	 * other value, or an empty slot, throws before stateIndex changes.
	 */
	public void setState(int state)
	{
		switch (state)
		{
		case 0:
			currentAnimation = animations[0];
			break;

		case 1:
			currentAnimation = animations[1];
			break;
		
		case 2:
			currentAnimation = animations[2];
			break;
		
		case 3:
			currentAnimation = animations[3];
			break;
		
		case 4:
			currentAnimation = animations[4];
			break;
			
		case 5:
			currentAnimation = animations[5];
			break;
		
		default:
			throw new IllegalArgumentException("Try to set an unknown actor state");
		}
		
		if (currentAnimation == null)
			throw new IllegalArgumentException("Try to set a state without an animation");

		stateIndex = state;
		
		currentAnimation.setFrame(0);
		// The animation restarts at frame 0, and its hit box is taken mirrored when facing is -1;
		// frame and frameOffsets then refer to the same array.
		frame = frameOffsets = currentAnimation.getHitBox(facing == -1, false);
	}
	
	public void render(Graphics g)
	{
		if (!visible)
			return;

		final int x = posX >> 16;
		final int y = posY >> 16;
		
		final int screenX = x - world.viewX;
		final int screenY = y - world.viewY;
		
		// Drawing is skipped only past one extra screen beyond each edge, so with screenWidth 240
		// an actor is drawn for screenX from -240 to 480.
		if (screenX < -world.screenWidth || screenX > world.screenWidth << 1
		|| screenY < -world.screenHeight || screenY > world.screenHeight << 1)
			return;
		
		currentAnimation.draw(g, screenX, screenY, facing == -1, false);
	}
	
	public void wake()
	{
		if (!active)
		{
			active = true;
			visible = true;
			canAct = true;
		}
	}
	
	public void deactivate()
	{
		active = false;
		visible = false;
		canAct = false;
	}
	
	/**
	 * After deactivating, spawnId 3 becomes visible and interactive again with zero velocity but
	 * stays inactive, while spawnId 7 of type 31 is fully woken.
	 */
	public void reset()
	{
		deactivate();
		
		if (spawnId == 3)
		{
			visible = true;
			canAct = true;
			velocityX = 0;
			velocityY = 0;
		}
		else if (spawnId == 7 && type == 31)
		{
			wake();
		}
	}
	
	public void onHit()
	{
	}
}
