/**
 * An actor for pickups and level triggers whose behaviour is chosen by the type code given to the
 * constructor, which throws on unknown codes. The constructor fills animation slot 0 (idle) and
 * usually slot 4 (collected), sets the solid, canAct and visible flags, then enters state 0.
 * update advances the current animation each frame and runs per-type timers, gravity for BOSS and
 * cleanup once a collected animation ends. onHit applies the effect to world.player, then enters
 * state 4 or deactivates. State 6 marks a spent award, and update does no per-type work in it.
 */
public class Award2 extends Actor
{
static final byte
LIFE		= 4,
CHECKPOINT	= 1,
FINISH		= 3,
PRIZE		= 0,
BOSS		= 5,
BONUSTRIGGER= 6,
BONUS		= 7,
SLOWDOWN	= 8;

public SpriteData sheet;
/**
 * Its meaning depends on type: frames of pickup delay or hiding for LIFE, the gravity step added
 * to velocityY for BOSS, and the remaining flash time for BONUSTRIGGER.
 */
public int countdown;
/**
 * Static, so every instance shares it; true from a trigger's hit until its flash countdown runs
 * out, and reset whenever a BONUSTRIGGER is constructed.
 */
public static boolean pending;

public Award2( SpriteData spriteData, short spawnId, short type, int x, int y, int spawnFlags )
{
	super( spriteData, spawnId, type, x, y );
	sheet = spriteData;
	animations = new Animation[ 6 ];
	switch( type ) {
	case PRIZE:
		animations[ 0 ] = sheet.createInstance( 54, 1 );
		animations[ 4 ] = sheet.createInstance( 40, 0 );
		break;

	case CHECKPOINT:
		animations[ 0 ] = sheet.createInstance( 43, 1 );
		animations[ 4 ] = sheet.createInstance( 42, 0 );
		animations[ 5 ] = sheet.createInstance( 181, 1 );
		solid = false;
		break;

	case FINISH:
		animations[ 0 ] = sheet.createInstance( 189, 1 );
		animations[ 4 ] = sheet.createInstance( 190, 1 );
		canAct = true;
		solid = false;
		break;

	case LIFE:
		animations[ 0 ] = sheet.createInstance( 46, 1 );
		animations[ 4 ] = sheet.createInstance( 39, 0 );
		// pickup delay
		countdown = 20;
		break;

	case BOSS:
		animations[ 0 ] = sheet.createInstance( 201, 1 );
		animations[ 4 ] = sheet.createInstance( 39, 0 );
		solid = false;
		// Positions are 16.16 fixed point, so pixel values are shifted left by 16; the prize is
		// centred horizontally, 200 pixels above the bottom.
		super.posX = ( world.pixelWidth / 2 ) << 16;
		super.posY = ( world.pixelHeight - 200 ) << 16;
		velocityX = 0;
		velocityY = 0;

		// Used as gravity: 32768 is half a pixel per frame in 16.16, added to velocityY every
		// update.
		countdown = 32768;
		deactivate();
		break;

	case BONUSTRIGGER:
		animations[ 0 ] = sheet.createInstance( 213, 1 );
		canAct = true;
		solid = false;
		active = false;
		countdown = 0;
		pending = false;
		break;

	case BONUS:
		animations[ 0 ] = sheet.createInstance( 135, 1 );
		canAct = true;
		visible = false; // invisible
		solid = false;
		break;

	case SLOWDOWN:
		animations[ 0 ] = sheet.createInstance( 134, 1 );
		canAct = true;
		visible = false; // invisible
		solid = false;
		break;

	default:
		throw new IllegalArgumentException( "Unknown sub-type of Award type" );
	}

	setState( 0 );
} // Award2

public void update()
{
	if( active && stateIndex != 6 ) {
		currentAnimation.advance();

		switch( type ) {
		case PRIZE:
			if( stateIndex == 4 && currentAnimation.finished ) {
				visible = false;
				stateIndex = 6;
			}
			break;

		case CHECKPOINT:
			if( stateIndex == 4 && currentAnimation.finished ) {
				setState( 5 );
			}
			break;

		case LIFE:
			// After collection, a LIFE hides for the countdown set in onHit, then returns to state
			// 0 with a fresh 20-frame delay during which canAct stays false.
			if( stateIndex == 4 && currentAnimation.finished ) {
				// re-activate pickup
				if( countdown > 0 ) {
					visible = false;
					--countdown;
				} else {
					setState( 0 );
					visible = true;
					countdown = 20;
				}

			} else if( stateIndex == 0 ) {
				if( countdown > 0 ) {
					canAct = false;
					--countdown;
				} else
					canAct = true;
			}
			break;


		case BONUS:
			break;

		case SLOWDOWN:
			break;

		case FINISH:
			break;

		case BOSS:
			if( stateIndex == 4 ) {
				if( currentAnimation.finished ) {
					visible = false;
					stateIndex = 6;
				}
				break;
			}

			velocityY += countdown;
			if( velocityY >= 0 ) {
				// Pixel row after this frame's step; tiles are 16 pixels, so a row of 164 gives
				// tile row 10.
				int cy = ( super.posY + velocityY ) >> 16;
				if( cy >= 0 && cy < world.pixelHeight ) {
					int tx = ( posX >> 16 ) >> 4;
					int ty = cy >> 4;		

					int tile = world.tiles[ ty * world.mapWidth + tx ] & 0xFF;
					if( world.tileSolid[ tile ] != 0 ) {
						// Bit 1 tiles catch the prize only if it is still above the tile top; bit
						// 2 tiles snap it to the top unconditionally.
						if( ( world.tileSolid[ tile ] & 1 ) != 0 ) {
							int tileTop = ( ty << 4 ) << 16;

							if( super.posY < tileTop ) {
								super.posY = tileTop;
								velocityY = 0;
								countdown = 0;
							}
						}
						else if( ( world.tileSolid[ tile ] & 2 ) != 0 ) {

							super.posY = ( ty << 4 ) << 16;
							velocityY = 0;
							countdown = 0;
						}
					}
				}
			}

			super.posY += velocityY;
			break;

		case BONUSTRIGGER: // flash runs until the countdown ends
			if( countdown > 0 ) {
				// onHit sets 300, so the flash lasts 60 frames at 5 per frame.
				countdown -= 5;
			} else {
				pending = false;
				// The flash is left running if the player is launching.
				if( !world.player.launching )
					world.stopFlash();

				deactivate();
				stateIndex = 6;
			}
			break;
		}

	} else if( !active && type == BONUSTRIGGER ) {
		// An untriggered BONUSTRIGGER is inactive, yet its animation still plays.
		currentAnimation.advance();
	}
} // Award2::update()


public void onHit()
{
	switch( type ) {
	case FINISH:
		world.player.disable();
		setState( 4 );
		canAct = false;

		world.clearSprites();
		GameScreen.setState( 26 );
		break;

	case CHECKPOINT:
		world.player.saveCheckpoint( posX, super.posY );

		setState( 4 );
		canAct = false;
		break;

	case LIFE:
		world.player.addCombo( 20 );
		// 400 frames of hiding before the pickup reappears.
		countdown = 20 * 20;

	// LIFE falls through into this case on purpose; the type check keeps a life pickup from also
	// adding a bolt and a one-point combo.
	case PRIZE:
		if( type != LIFE ) {
			world.player.addBolts( 1 );
			world.player.addCombo( 1 );
		}
		setState( 4 );
		canAct = false;
		break;

	case BOSS:
		world.player.maxHealth += 20;
		world.player.health = world.player.maxHealth;
		// Shows animation 200 on the player as the health boost is applied.
		world.player.overlay = sheet.createInstance( 200, 0 );
		setState( 4 );
		canAct = false;
		world.clearSprites();
		break;

	case BONUSTRIGGER:
		visible = false;
		active = true;
		canAct = false;
		countdown = 5 * 60;
		world.startFlash();
		pending = true;
		break;

	case BONUS:
		deactivate();
		stateIndex = 6;
		world.player.controlsEnabled = false;
		// stateFrame and the fade are set after setState so they are not reset by it.
		GameScreen.setState( 27 );
		GameScreen.stateFrame = 140;
		Stage.fadeBar = 0;
		Stage.fadingIn = true;
		break;

	case SLOWDOWN:
		deactivate();
		stateIndex = 6;
		world.player.controlsEnabled = true;

		Stage.resume();
		GameScreen.bonusTimer = 50;

		break;
	}
} // Award2::onHit()

}
