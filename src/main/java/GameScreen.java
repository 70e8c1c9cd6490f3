/*
 * Runs every screen of the game as a state machine keyed by the static screenState. setState
 * switches the state and does the setup for the new one, updateState reads keys and advances the
 * current state once per tick, and render draws it. Loading states 0, 1 and 25 spread their work
 * over successive ticks, one step per even stateFrame, and then call setState with the next
 * screen; their render draws a progress bar from the same stateFrame. setState resets shared
 * statics such as menuIndex, selectedLevel and, for some states, stateFrame, so callers set their
 * own values after calling it. Text comes from the strings table that loadTexts fills and getText
 * reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen
{

	/**
	 * The play area is 240x284, which is the 320 px screen minus the 36 px strip that render keeps
	 * for the HUD by translating the world down 36 px.
	 */
	public Stage world;
	public GameCanvas canvas;
	public static SpriteData resources;
	/**
	 * Screen id that both updateState and render switch on; change it only through setState so
	 * that previousScreenState and the per-state setup stay consistent.
	 */
	public static int screenState;
	/**
	 * Written by setState before each change. The quit dialog's No option returns to it, and the
	 * help screen and overlay dialogs use it to decide whether the paused game is drawn
	 * underneath.
	 */
	public static int previousScreenState;
	/**
	 * Per-state counter whose meaning depends on the state: the step of a loading sequence, the
	 * title's vertical offset, the credits scroll y, the help page, a text id for the retry
	 * dialog, or a countdown.
	 */
	public static int stateFrame;
	/**
	 * Only state 12 reads it, halved, as the gradient tile index for its overlay; setState(12)
	 * zeroes it.
	 */
	public static int scrollOffset;
	/**
	 * Sixteen translucent black 16x16 tiles built by createGradientTiles; a higher index gives a
	 * darker overlay.
	 */
	public static Image[] gradientTiles;
	public static boolean finished;
	/**
	 * State 12 switches straight to this state on its first update.
	 */
	public static int pendingState;
	/**
	 * General tick counter. The constructor sets it to 90, the post-splash delay that state 8
	 * counts down; other states use it for blinking or for timing.
	 */
	public static int tickCounter;
	/**
	 * When set, the main menu reapplies the sound mode and restarts its music on its next update,
	 * then clears the flag.
	 */
	public static boolean pendingSound;
	public static Graphics graphics;
	public static Actor[] actors;
	public Animation edgeTopArrow;
	public Animation edgeSideArrow;
	public static Image comboImage;
	public Animation[] comboDigits;
	public Animation comboPulse;
	/**
	 * Counts down while the combo digits jitter; its parity shifts the digits left or right by 1
	 * px.
	 */
	public static int comboAnimTimer;
	public static boolean comboActive;
	/**
	 * drawActors shows the combo display only while this is above zero.
	 */
	public static int comboTimer;
	public static int bonusTimer;
	public Animation bonusSprite;
	/**
	 * Forces drawHud to redraw the panel and all meters on its next call; drawHud clears it.
	 * Overlay screens set it because their overlay covers the HUD area.
	 */
	public static boolean hudDirty;
	public static Image coolImage;
	public static Image greatImage;
	public static Image perfectImage;
	public Animation hudFrame;
	public Animation[] hudPanels;
	public Animation hudMeterBase;
	public Animation hudHeartFull;
	public Animation hudHeartHalf;
	public Animation hudHeartEmpty;
	public Animation hudMeterPip;
	public Animation hudMeterFlash;
	public Animation hudMeterAlert;
	public Animation hudCoin;
	/**
	 * Full-meter animation phase: 1 plays the flash for meterFlashTimer draws, then 2 loops the
	 * alert animation. Any combo below 20 re-arms it to 1.
	 */
	public int meterState;
	public int meterFlashTimer;
	/**
	 * The last* fields cache what drawHud last drew, so it redraws only when a value changes.
	 */
	public int lastPanelIndex;
	public int lastHealth;
	public int lastCombo;
	public int lastBoltCount;
	public static BitmapFont[] boldFonts;
	public static BitmapFont smallFont;
	/**
	 * Read from the MIDlet-Version application property in the static initializer.
	 */
	public static final String appVersion;
	public static String[] strings;
	/**
	 * Text ids for the sound label, indexed by soundIndex.
	 */
	public static final int soundOnOffTextIds[] = {
       117, 116
   };
	/**
	 * Volume passed to MusicPlayer.setVolume for each soundIndex; index 0 gives volume 0.
	 */
	public static final int soundModes[] = {
      0, 70
   };
	/**
	 * Index into soundModes; setSoundMode clamps it and cycleSoundMode wraps it.
	 */
	public static int soundIndex;
	public static Animation mainMenuArrow;
	public static Animation subMenuArrow;
	public static Animation backdropSprite;
	public static Image introLogo;
	public static Image introLogoAlt;
	private static Image carrierLogo;
	public static int menuIndex;
	/**
	 * Screen that loading state 0 opens at its last step. Callers set it after setState(0), which
	 * is early enough because step 4 and step 50 read it only on later ticks.
	 */
	public static int targetState;
	public static Image pressImage;
	/**
	 * Growing fall speed of the title in state 9.
	 */
	public static int titleDropSpeed;
	public static Animation loadingSprite;
	/**
	 * Outline colours of the loading bar; the outlines are drawn as nested rectangles, each inset
	 * 1 px more than the one before.
	 */
	public static final int loadingBarColors[] = {
        10636557, 15368997, 15521049
   };
	public static int pauseReturnState;
	/**
	 * Text ids in the order that updateState case 5 maps to pause actions. Render replaces entry 2
	 * with the composed sound on/off label.
	 */
	public static int pauseMenuTextIds[] = {
        0, 1, 115, 114, 2, 142
   };
	public static boolean getMoreEnabled;
	public static String getMoreMenuText;
	/**
	 * Text ids in the order that updateState case 6 maps to menuIndex actions. Render draws entry
	 * 3 from getMoreMenuText and entry 4 as the sound label instead of their ids.
	 */
	public static int mainMenuItems[] = {
        24, 25, 26, 151, 115, 114, 27, 142
   };
	public static Animation levelSelectArrow;
	public static Animation levelTile;
	public static Animation levelPreviews[];
	public static int selectedLevel;
	/**
	 * Number of level groups in level select, copied from Stage.gridCol.
	 */
	public static int levelCount;
	/**
	 * Number of stage rows listed for the selected group; down and up in level select wrap within
	 * it.
	 */
	public static int menuItemCount;
	public static int levelNameIds[] = {
		143, 144, 145
	};
	public static int stageNameIds[] = {
		146, 147, 148, 149
	};
	public static String dialogLines[];
	public static String dialogLinesBottom[];
	/**
	 * Paging state for the two dialog panels: the *Index fields are the first wrapped line of the
	 * current page, the *Visible fields the number of lines shown on it, where 0 means the panel
	 * is exhausted, and dialogPageSize is the page height in lines.
	 */
	public static int dialogTopIndex;
	public static int dialogBottomIndex;
	public static int dialogTopVisible;
	public static int dialogBottomVisible;
	public static int dialogPageSize;
	public static Animation itemIcons[];
	/**
	 * Speaker code from ActorTables.storySpeakers. Codes 3 and 4 pick speaker pairs and show text;
	 * any other code draws only the narrator.
	 */
	public static int speakerKind;
	/**
	 * Hit box of the active speaker animation, used as a text box: [0] and [1] offset the text
	 * from (120, 200), [2] is the wrap width and [3] the height that sets the page size.
	 */
	public static short speakerLayout[];
	public static Animation dialogNarrator;
	public static Animation dialogSpeakerA;
	public static Animation dialogSpeakerB;
	public static Animation dialogSpeakerC;
	public static Animation dialogSpeakerD;
	/**
	 * Gameplay ticks counted in state 2; the results screen converts them to seconds at 30 ms per
	 * tick.
	 */
	public static int elapsedTicks;
	/**
	 * Retries in the current level; the results screen shows it and it feeds the rank.
	 */
	public static int retryCount;
	public static final int rankTextIds[] = {
		11, 12, 13, 14, 15
	};
	/**
	 * Dialog titles for states 13 to 19, indexed by screenState - 13. State 18 takes its title
	 * from stateFrame instead.
	 */
	public static final int menuTitleIds[] = {
		110, 109, 124, 125, 5, 6, 111
	};
	/**
	 * State that the backdrop animation (state 20) opens when it finishes.
	 */
	public static int backdropNextState;
	public static boolean trialMode;
	/**
	 * In trial mode, clearing any level with Stage.tile at or above this leads to the demo end
	 * page.
	 */
	public static int trialLevelLimit;
	public static Image boltImage;
	public static Image boyImage;
	public static Image dashImage;
	public static Image goodImage;
	public static Image jumpImage;
	/**
	 * Length of the animated part of the splash, which follows a fixed 2000 ms logo phase.
	 */
	public static long splashDurationMs = 6000L;
	/**
	 * ARGB fill colours of the splash tint images. The tint index counts down through them, so a
	 * revealed piece steps from the last colour to the first.
	 */
	public static int splashColors[] = {
		841238173, 1680098973, -1776007523, -937146723
	};
	public static boolean splashDone;
	/**
	 * One row per splash piece, holding groups of four ints that give x, y, width and height
	 * relative to the splash origin; each group is one rectangle to tint.
	 */
	public static final int splashFrameRects[][] = {
		{
			65, 10, 28, 20, 71, 30, 8, 26
		}, {
			79, 30, 24, 26
		}, {
			104, 27, 20, 29, 102, 36, 2, 20
		}, {
			125, 31, 21, 8, 125, 39,
			17, 18
		}, {
			145, 30, 22, 27, 142, 42, 3, 15, 138, 57,
			15, 18
		}, {
			50, 64, 15, 21
		}, {
			66, 64, 14, 15
		}, {
			82, 64, 22, 15
		}, {
			105, 64, 14, 15
		}, {
			120, 64, 10, 15
		}
	};
	/**
	 * Index of the splash piece being revealed; pieces below it are drawn in full.
	 */
	public static int splashFrame;
	public static int splashColorIndex;
	/**
	 * Time loadSplash ran; drawSplash measures both of its phases from it.
	 */
	public static long splashStartMs;
	public static SpriteData splashPack;
	public static Animation splashSprites[];
	public static Image splashTints[];

	/**
	 * Starts at the splash (state 8) with a 90-tick post-splash delay and a two-int saveData
	 * array. Any exception while loading the splash or the logos is swallowed, which leaves the
	 * affected field null.
	 */
	public GameScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
		screenState = 8;
		resources = new SpriteData("a");
		world = new Stage(resources, 240, 284);
		world.saveData = new int[2];
		finished = false;
		try
		{
			tickCounter = 90;
			loadSplash();
			carrierLogo = Image.createImage("/cmcc.png");
			introLogoAlt = Image.createImage("/enorbus.png");
		}
		catch(Exception e) { }
	}

	/**
	 * Records the previous state, resets menuIndex and selectedLevel, and then runs the setup for
	 * the new state. Because of that reset, callers that need other values, such as the
	 * level-select counts or targetState, assign them after calling this.
	 */
	public static void setState(int state)
	{
		previousScreenState = screenState;
		screenState = state;
		menuIndex = 0;
		selectedLevel = 0;
		switch(state)
		{
			// Bit 0x4000 in a menu entry hides it; the main-menu navigation skips and render omits
			// hidden entries. "Continue" shows only with a save, entry 3 only when getMoreEnabled.
			case 6: // '\006'
				if(Stage.saved)
					mainMenuItems[1] &= ~0x4000;
				else
					mainMenuItems[1] |= 0x4000;
				if(getMoreEnabled)
					mainMenuItems[3] &= ~0x4000;
				else
					mainMenuItems[3] |= 0x4000;
				break;

			case 26: // '\032'
				// The value above 240 encodes the band opening. Render uses a half height of 4 +
				// lineHeight/2 - (stateFrame - 240), so with a 16 px line the band starts at 252
				// with height 0 and grows 1 px per tick until 240; after that the text slides in
				// from x 239.
				stateFrame = 4 + (smallFont.getLineHeight() >> 1) + 240;
				// Once the text reaches the centre, render decrements this every frame, and state
				// 26 goes to the results screen when it hits 0.
				tickCounter = 50;
				MusicPlayer.play(9, 1);
				break;

			case 0: // '\0'
			case 1: // '\001'
			case 25: // '\031'
				stateFrame = 0;
				break;

			case 2: // '\002'
				hudDirty = true;
				break;

			case 9: // '\t'
				// The title starts shifted 320 px up and falls back with a growing speed:
				// 20+4=24 first, then 28, 32 and so on, reaching 0 in about nine frames.
				stateFrame = 320;
				titleDropSpeed = 20;
				break;

			case 11: // '\013'
				stateFrame = 0;
				break;

			case 12: // '\f'
				// Same 320 start as the title drop; the state leaves on its first update anyway.
				stateFrame = 320;
				scrollOffset = 0;
				break;

			case 18: // '\022'
				// The retry dialog uses this value as the text id of its title.
				stateFrame = GameCanvas.randomRange(6, 9);
				break;

			case 23: // '\027'
				stateFrame = 0;
				// The demo end page runs without music.
				MusicPlayer.stopAll();
				break;

			case 21: // '\025'
				stateFrame = 0;
				break;

			case 20: // '\024'
				// Rewinds the backdrop so that state 20 plays it from the start and can detect its
				// end again.
				backdropSprite.setFrame(0);
				break;

			case 10: // '\n'
			case 24: // '\030'
				// menuIndex was just reset to 0, so the dialog starts at the first entry of its
				// sequence.
				loadDialog(state);
				break;

			case 22: // '\026'
				// The credits start at y 305, the lower edge of the visible band, and update
				// scrolls them up 2 px per tick.
				stateFrame = 305;
				dialogLines = smallFont.wrapText(getText(113), 200);
				break;

			case 14: // '\016'
			case 15: // '\017'
			case 16: // '\020'
			case 17: // '\021'
				// Preselects the second option of these yes/no dialogs.
				menuIndex = 1;
				break;
		}
	}

	/**
	 * Drops screen resources before each loading sequence and is called at step 2 of every loader.
	 * It also clears the text table, so getText returns nothing useful until the loader's
	 * loadTexts step has run.
	 */
	public void releaseResources()
	{
		MusicPlayer.release();
		world.release();
		actors = null;
		if(resources != null)
			resources.clearFrames();
		if(gradientTiles != null)
		{
			for(int i = 0; i < gradientTiles.length; i++)
				gradientTiles[i] = null;

			gradientTiles = null;
		}
		introLogoAlt = null;
		introLogo = null;
		pressImage = null;
		edgeSideArrow = null;
		edgeTopArrow = null;
		comboImage = null;
		coolImage = null;
		greatImage = null;
		perfectImage = null;
		boltImage = null;
		boyImage = null;
		dashImage = null;
		goodImage = null;
		jumpImage = null;
		boldFonts = null;
		smallFont = null;
		unloadTexts();
	}

	/**
	 * Updates keys first so that every isKeyPressed check in this tick sees the same input, then
	 * advances the current state once.
	 */
	public void updateState(int delta)
	{
		GameCanvas.updateKeys();
		switch(screenState)
		{
			case 6: // '\006'
				if(pendingSound)
				{
					setSoundMode(soundIndex);
					MusicPlayer.play(7, -1);
					pendingSound = false;
				}
				GameCanvas.checkCheatSequence();
				if(GameCanvas.isKeyPressed(2))
				{
					// The do-while wraps around the ends and keeps moving past hidden entries.
					// setState only hides entries 1 and 3, so entry 0 always stops the loop.
					do
					{
						menuIndex--;
						if(menuIndex < 0)
							menuIndex = mainMenuItems.length - 1;
					} while((mainMenuItems[menuIndex] & 0x4000) != 0);
				} else
				if(GameCanvas.isKeyPressed(32))
				{
					do
					{
						menuIndex++;
						if(menuIndex >= mainMenuItems.length)
							menuIndex = 0;
					} while((mainMenuItems[menuIndex] & 0x4000) != 0);
				} else
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					if(menuIndex == 0)
					{
						// An existing save goes through the confirm dialog (state 14) before
						// world.reset clears it.
						if(Stage.saved)
							setState(14);
						else
						{
							world.reset();
							setState(25);
						}
					} else
					if(menuIndex == 1)
					{
						// Continue loads the furthest level reached.
						world.setTile(world.level);
						setState(25);
					} else
					if(menuIndex == 2)
					{
						setState(7);
						// Stage.splitIndex is called with the level reached, before levelCount and
						// menuItemCount read Stage.gridCol, gridRow and groupSizes.
						Stage.splitIndex(world.level);
						// Level select lists gridCol groups; the last group shows only gridRow
						// stages, the rest their full groupSizes.
						levelCount = Stage.gridCol;
						selectedLevel = 0;
						menuIndex = 0;
						if(selectedLevel == levelCount - 1)
							menuItemCount = Stage.gridRow;
						else
							menuItemCount = Stage.groupSizes[selectedLevel];
					} else
					if(menuIndex == 3)
						setState(19);
					else
					if(menuIndex == 4)
					{
						// The label changes right away, and setSoundMode applies the new volume.
						cycleSoundMode(true);
						setSoundMode(soundIndex);
					} else
					if(menuIndex == 5)
						setState(21);
					else
					if(menuIndex == 6)
						setState(22);
					else
					if(menuIndex == 7)
						setState(15);
				} else
				if(GameCanvas.isKeyPressed(2048))
					setState(15);
				break;

			case 0: // '\0'
				// Main loading sequence: one stateFrame per tick, with work only on the even steps
				// listed. Each tick collects garbage and sleeps 30 ms. An exception skips the
				// increment, so that step runs again on the next tick.
				try
				{
					switch(stateFrame)
					{
						case 2: // '\002'
							// Step 2 frees everything and loads only the loading sprite with a
							// group size of 1, so render has its animation for the remaining
							// steps.
							releaseResources();
							loadingSprite = resources.createInstance(185, 1);
							resources.setGroupSize(1);
							resources.loadFrames();
							resources.buildAllBounds();
							break;

						case 4: // '\004'
							introLogo = Image.createImage("/logo02.png");
							if(targetState == 13 || targetState == 28)
							{
								introLogoAlt = Image.createImage("/logo01.png");
								pressImage = Image.createImage("/press5.png");
							}
							break;

						case 6: // '\006'
							mainMenuArrow = resources.createInstance(132, 1);
							subMenuArrow = resources.createInstance(143, 1);
							levelTile = resources.createInstance(136, 1);
							levelSelectArrow = resources.createInstance(134, 1);
							break;

						case 8: // '\b'
							levelPreviews = new Animation[3];
							levelPreviews[0] = resources.createInstance(137, 1);
							levelPreviews[1] = resources.createInstance(138, 1);
							levelPreviews[2] = resources.createInstance(139, 1);
							break;

						case 10: // '\n'
							backdropSprite = resources.createInstance(113, 0);
							break;

						case 12: // '\f'
							// Loads the frames of every instance created in steps 6 to 10 in
							// groups of 10; steps 14 to 32 then spread buildAllBounds over ten
							// ticks.
							resources.setGroupSize(10);
							resources.loadFrames();
							break;

						case 14: // '\016'
						case 16: // '\020'
						case 18: // '\022'
						case 20: // '\024'
						case 22: // '\026'
						case 24: // '\030'
						case 26: // '\032'
						case 28: // '\034'
						case 30: // '\036'
						case 32: // ' '
							resources.buildAllBounds();
							break;

						case 34: // '"'
							boldFonts = new BitmapFont[2];
							boldFonts[0] = new BitmapFont();
							boldFonts[0].loadFont("/font_b.chw", Image.createImage("/font_b_n.png"));
							boldFonts[0].setLineSpacing(-1);
							boldFonts[1] = new BitmapFont();
							boldFonts[1].loadFont("/font_b.chw", Image.createImage("/font_b_h.png"));
							boldFonts[1].setLineSpacing(-1);
							break;

						case 36: // '$'
							smallFont = new BitmapFont();
							smallFont.loadFont("/font_s.chw", Image.createImage("/font_s.png"));
							smallFont.setLineSpacing(2);
							break;

						case 38: // '&'
							loadTexts(false);
							break;

						case 50: // '2'
							// Step 50 matches the bar's divisor in render, so the bar is full at
							// the moment the target screen opens.
							setState(targetState);
							break;
					}
					System.gc();
					Thread.sleep(30L);
					stateFrame++;
				}
				catch(Exception e) { }
				break;

			case 1: // '\001'
				try
				{
					// Level loading sequence of 74 steps, one per tick, with the same gc, sleep
					// and retry pattern as state 0.
					switch(stateFrame)
					{
						case 2: // '\002'
							releaseResources();
							loadingSprite = resources.createInstance(185, 1);
							resources.setGroupSize(1);
							resources.loadFrames();
							resources.buildAllBounds();
							break;

						case 4: // '\004'
							// Level 12 has no scrolling background. For other levels, the
							// background frame's size gives world.wrapWidth and bottomLimit.
							if(Stage.tile != 12)
							{
								world.background = resources.createInstance(169 + world.tileCol, 0);
								resources.setGroupSize(1);
								resources.loadFrames();
								resources.buildAllBounds();
								world.wrapWidth = world.background.frameWidth(0, 0);
								world.bottomLimit = world.background.frameHeight(0, 0);
							}
							break;

						case 6: // '\006'
							loadHudSprites();
							loadGameSprites();
							break;

						case 8: // '\b'
							world.loadMap(Stage.tile);
							break;

						case 12: // '\f'
							subMenuArrow = resources.createInstance(143, 1);
							break;

						case 14: // '\016'
							// Creates every animation the level's actors use, before the
							// loadFrames at step 16; the other steps use the same order of
							// creating instances first and then loading their frames.
							for(int i = 0; i < ActorTables.animationIds[Stage.tile].length; i++)
								resources.createInstance(ActorTables.animationIds[Stage.tile][i], 0);

							break;

						case 16: // '\020'
							resources.setGroupSize(20);
							resources.loadFrames();
							break;

						case 58: // ':'
							world.loadTileset();
							break;

						case 60: // '<'
							createGradientTiles();
							smallFont = new BitmapFont();
							smallFont.loadFont("/font_s.chw", Image.createImage("/font_s.png"));
							smallFont.setLineSpacing(2);
							break;

						case 62: // '>'
							boltImage = Image.createImage("/bolt.png");
							boyImage = Image.createImage("/boy.png");
							dashImage = Image.createImage("/dash.png");
							goodImage = Image.createImage("/good.png");
							jumpImage = Image.createImage("/jump.png");
							break;

						case 74: // 'J'
							// The case order differs from the step order: step 70 loads texts and
							// step 72 sets the hit boxes, both before this final step 74 opens the
							// level intro.
							setState(11);
							break;

						case 70: // 'F'
							loadTexts(true);
							break;

						case 72: // 'H'
							// Stores each sprite's hit box, mirrored when it faces -1, in
							// frameOffsets and frame. drawActors uses frameOffsets to aim the
							// off-screen arrows at the box centre.
							for(int i = 0; i < world.sprites.length; i++)
							{
								Actor actor = world.sprites[i];
								actor.frameOffsets = actor.currentAnimation.getHitBox(actor.facing == -1, false);
								actor.frame = actor.frameOffsets;
							}

							break;

						case 18: // '\022'
						case 20: // '\024'
						case 22: // '\026'
						case 24: // '\030'
						case 26: // '\032'
						case 28: // '\034'
						case 30: // '\036'
						case 32: // ' '
						case 34: // '"'
						case 36: // '$'
						case 38: // '&'
						case 40: // '('
						case 42: // '*'
						case 44: // ','
						case 46: // '.'
						case 48: // '0'
						case 50: // '2'
						case 52: // '4'
						case 54: // '6'
						case 56: // '8'
							resources.buildAllBounds();
							break;
					}
					System.gc();
					Thread.sleep(30L);
					stateFrame++;
				}
				catch(Exception e) { }
				break;

			case 2: // '\002'
				// Pausing mutes the music and remembers state 2, so the pause menu's resume
				// returns to gameplay.
				if(GameCanvas.isKeyPressed(1024))
				{
					MusicPlayer.setVolume(0);
					pauseReturnState = 2;
					setState(5);
					return;
				}
				// Skipping to the results screen is only offered when GameCanvas.cheatMode is on.
				if(GameCanvas.cheatMode && GameCanvas.isKeyPressed(64))
				{
					setState(4);
					return;
				}
				// elapsedTicks advances once per gameplay tick and feeds the time shown on the
				// results screen.
				world.update(delta);
				elapsedTicks++;
				break;

			case 4: // '\004'
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// In trial mode, clearing a level at or past the trial limit ends on the demo
					// page instead.
					if(trialMode && Stage.tile >= trialLevelLimit)
					{
						setState(23);
						break;
					}
					// After the last level, finished makes the story loader play the ending
					// sequence (storySpeakers[0]).
					if(Stage.tile + 1 > Stage.totalCols)
					{
						finished = true;
						setState(25);
					} else
					{
						world.setTile(Stage.tile + 1);
						// Progress is saved only when the new level exceeds the best level
						// reached, so replaying an earlier level never lowers it.
						if(Stage.tile > world.level)
						{
							world.level = Stage.tile;
							world.saveProgress();
						}
						setState(25);
					}
				}
				// Drives the blinking of the rank text on the results screen.
				tickCounter++;
				break;

			case 5: // '\005'
				if(GameCanvas.isKeyPressed(2))
				{
					menuIndex--;
					if(menuIndex < 0)
						menuIndex = pauseMenuTextIds.length - 1;
				} else
				if(GameCanvas.isKeyPressed(32))
				{
					menuIndex++;
					if(menuIndex >= pauseMenuTextIds.length)
						menuIndex = 0;
				} else
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					if(menuIndex == 0)
					{
						// The pause muted the music, so setSoundMode restores the volume of the
						// current mode.
						MusicPlayer.resume();
						setSoundMode(soundIndex);
						setState(pauseReturnState);
					} else
					if(menuIndex == 1)
						setState(17);
					else
					if(menuIndex == 2)
						cycleSoundMode(true);
					else
					if(menuIndex == 3)
						setState(21);
					else
					if(menuIndex == 4)
						setState(16);
					else
					if(menuIndex == 5)
						setState(15);
				}
				break;

			case 7: // '\007'
				tickCounter++;
				if(GameCanvas.isKeyPressed(8))
				{
					// Changing the group wraps around, recomputes how many stages it lists and
					// returns the cursor to the first stage.
					selectedLevel++;
					if(selectedLevel >= levelCount)
						selectedLevel = 0;
					if(selectedLevel == levelCount - 1)
						menuItemCount = Stage.gridRow;
					else
						menuItemCount = Stage.groupSizes[selectedLevel];
					menuIndex = 0;
				} else
				if(GameCanvas.isKeyPressed(128))
				{
					selectedLevel--;
					if(selectedLevel < 0)
						selectedLevel = levelCount - 1;
					if(selectedLevel == levelCount - 1)
						menuItemCount = Stage.gridRow;
					else
						menuItemCount = Stage.groupSizes[selectedLevel];
					menuIndex = 0;
				} else
				if(GameCanvas.isKeyPressed(32))
				{
					menuIndex++;
					if(menuIndex >= menuItemCount)
						menuIndex = 0;
				} else
				if(GameCanvas.isKeyPressed(2))
				{
					menuIndex--;
					if(menuIndex < 0)
						menuIndex = menuItemCount - 1;
				} else
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// Both arguments are one-based: group 0, row 0 becomes setTileAt(1, 1).
					world.setTileAt(selectedLevel + 1, menuIndex + 1);
					setState(25);
				} else
				if(GameCanvas.isKeyPressed(2048))
					setState(6);
				break;

			case 8: // '\b'
				try
				{
					// splashDone is set by drawSplash from render. After that, the 90 ticks count
					// down: at 90 the splash data is released, and at 0 or on key mask 256 loading
					// starts, with targetState pointing to the trial notice or the sound question.
					if(splashDone)
					{
						if(tickCounter == 90)
						{
							releaseSplash();
							System.gc();
							Thread.sleep(50L);
						}
						if(tickCounter == 0 || GameCanvas.isKeyPressed(256))
						{
							introLogoAlt = null;
							System.gc();
							Thread.sleep(50L);
							setState(0);
							if(trialMode)
								targetState = 28;
							else
								targetState = 13;
						}
						tickCounter--;
					}
				}
				catch(Exception e) { }
				break;

			case 9: // '\t'
				try
				{
					// While the title is still above its place, the offset shrinks by a speed that
					// grows by 4 each tick. Once it lands, the offset is pinned to 0 and the ticks
					// drive the blinking prompt.
					if(stateFrame > 0)
					{
						titleDropSpeed += 4;
						stateFrame -= titleDropSpeed;
					} else
					{
						tickCounter++;
						stateFrame = 0;
						if(GameCanvas.isKeyPressed(256))
						{
							introLogoAlt = null;
							// setState(20) does not touch backdropNextState, so assigning it
							// afterwards is enough for the backdrop to open the main menu.
							setState(20);
							backdropNextState = 6;
							world.loadProgress();
						}
					}
				}
				catch(Exception e) { }
				break;

			case 10: // '\n'
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// Each confirm pages the top panel first and the bottom panel only after the
					// top is exhausted. For example, 7 lines with a page size of 3 show 3, 3 and
					// then 1 line; the next press leaves 0 visible.
					if(dialogTopVisible > 0)
					{
						dialogTopIndex += dialogTopVisible;
						if(dialogTopIndex + dialogPageSize >= dialogLines.length)
							dialogTopVisible = dialogLines.length - dialogTopIndex;
						else
							dialogTopVisible = dialogPageSize;
					} else
					if(dialogBottomVisible > 0)
					{
						dialogBottomIndex += dialogBottomVisible;
						if(dialogBottomIndex + dialogPageSize >= dialogLinesBottom.length)
							dialogBottomVisible = dialogLinesBottom.length - dialogBottomIndex;
						else
							dialogBottomVisible = dialogPageSize;
					}
					// When both panels are exhausted, the next pair of briefing entries is loaded;
					// after the last pair, the level itself starts loading.
					if(dialogTopVisible == 0 && dialogBottomVisible == 0)
					{
						menuIndex += 2;
						if(menuIndex >= ActorTables.briefingIcons[Stage.tile].length)
							setState(1);
						else
							loadDialog(10);
					}
				}
				break;

			case 11: // '\013'
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// Starting play resets the per-level counters that the results screen reports
					// and starts the level's music.
					setState(2);
					retryCount = 0;
					elapsedTicks = 0;
					hudDirty = true;
					setSoundMode(soundIndex);
					MusicPlayer.play(ActorTables.levelMusic[Stage.tile], -1);
				}
				// Drives the slide-in of the level and stage names in render.
				stateFrame += 8;
				break;

			case 12: // '\f'
				setState(pendingState);
				break;

			case 13: // '\r'
			case 14: // '\016'
			case 15: // '\017'
			case 16: // '\020'
			case 17: // '\021'
			case 18: // '\022'
			case 19: // '\023'
				// Shared yes/no dialogs: the cursor wraps between 0 and 1, and confirm runs the
				// action of the current screen.
				if(GameCanvas.isKeyPressed(2))
				{
					menuIndex--;
					if(menuIndex < 0)
						menuIndex = 1;
				} else
				if(GameCanvas.isKeyPressed(32))
				{
					menuIndex++;
					if(menuIndex > 1)
						menuIndex = 0;
				} else
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
					switch(screenState)
					{
						default:
							break;

						case 18: // '\022'
							if(menuIndex == 0)
							{
								// A retry respawns the player in place and restarts the music, so
								// the level is not reloaded.
								world.player.respawn();
								setSoundMode(soundIndex);
								MusicPlayer.play(ActorTables.levelMusic[Stage.tile], -1);
								setState(2);
								retryCount++;
							} else
							{
								// Leaving goes through a full reload into the main menu;
								// pendingSound makes the menu restart its music.
								setState(0);
								targetState = 6;
								pendingSound = true;
							}
							break;

						case 17: // '\021'
							if(menuIndex == 0)
								setState(25);
							else
								setState(5);
							break;

						case 16: // '\020'
							if(menuIndex == 0)
							{
								setState(0);
								targetState = 6;
								pendingSound = true;
							} else
							{
								setState(5);
							}
							break;

						case 15: // '\017'
							if(menuIndex == 0)
							{
								if(trialMode)
									setState(23);
								else
									GameCanvas.stop();
							} else
							{
								// No returns to whichever screen opened the quit dialog.
								setState(previousScreenState);
							}
							break;

						case 14: // '\016'
							if(menuIndex == 0)
							{
								world.reset();
								setState(25);
							} else
							{
								setState(6);
							}
							break;

						case 13: // '\r'
							if(menuIndex == 0)
								setSoundMode(1);
							else
								setSoundMode(0);
							setState(9);
							pendingSound = false;
							MusicPlayer.play(7, -1);
							break;

						case 19: // '\023'
							if(menuIndex == 0)
							{
								// Opens the URL from the GetMoreURL application property and then
								// stops, whether or not the request succeeded.
								String appUrl = GameMIDlet.instance.getAppProperty("GetMoreURL");
								try
								{
									GameMIDlet.instance.platformRequest(appUrl);
								}
								catch(Exception e) { }
								GameCanvas.stop();
							} else
							{
								setState(6);
							}
							break;
					}
				break;

			case 20: // '\024'
				backdropSprite.advance();
				if(backdropSprite.finished)
				{
					setState(backdropNextState);
					backdropSprite.setFrame(0);
				}
				break;

			case 21: // '\025'
				if(GameCanvas.isKeyPressed(2048))
				{
					// Help opened from the pause menu returns there; from anywhere else it returns
					// to the main menu.
					if(previousScreenState == 5)
						setState(5);
					else
						setState(6);
				} else
				if(GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(256))
				{
					// Confirm steps through the eight help pages and wraps back to the first.
					stateFrame++;
					if(stateFrame >= 8)
						stateFrame = 0;
				}
				break;

			case 22: // '\026'
				if(GameCanvas.isKeyPressed(2048))
					setState(6);
				// Scroll speed of the credits; render resets the position once the text has gone
				// past the top.
				stateFrame -= 2;
				break;

			case 23: // '\027'
				// While stateFrame is positive, keys are ignored; setState(23) sets it to 0, so
				// input is accepted at once unless it is raised elsewhere.
				if(stateFrame > 0)
				{
					stateFrame--;
				} else
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// Like the get-more option, this opens a property URL (DemoURL) and then
					// stops.
					String appUrl = ((MIDlet)GameMIDlet.instance).getAppProperty("DemoURL");
					try
					{
						((MIDlet)GameMIDlet.instance).platformRequest(appUrl);
					}
					catch(Exception e) { }
					GameCanvas.stop();
				} else
				if(GameCanvas.isKeyPressed(2048))
					GameCanvas.stop();
				break;

			case 24: // '\030'
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
				{
					// The story screen has a single text panel. Once it is exhausted, or when the
					// speaker has no text, a press moves to the next entry of the sequence.
					if(dialogTopVisible > 0)
					{
						dialogTopIndex += dialogTopVisible;
						if(dialogTopIndex + dialogPageSize >= dialogLines.length)
							dialogTopVisible = dialogLines.length - dialogTopIndex;
						else
							dialogTopVisible = dialogPageSize;
					}
					if(dialogTopVisible == 0)
					{
						menuIndex++;
						int seqIndex = Stage.tile;
						// The ending always uses sequence 0 rather than the current level's.
						if(finished)
							seqIndex = 0;
						if(menuIndex >= ActorTables.storySpeakers[seqIndex].length)
						{
							// After the ending, the game loads the credits screen and clears
							// finished; otherwise the level's briefing follows.
							if(finished)
							{
								setState(0);
								targetState = 22;
								pendingSound = true;
								finished = false;
							} else
							{
								setState(10);
							}
						} else
						{
							loadDialog(24);
						}
					}
				}
				break;

			case 25: // '\031'
				// Story loading sequence of 30 steps, matching the divisor in render, with the
				// same gc, sleep and retry pattern as the other loaders.
				try
				{
					switch(stateFrame)
					{
						case 2: // '\002'
							releaseResources();
							loadingSprite = resources.createInstance(185, 1);
							resources.setGroupSize(1);
							resources.loadFrames();
							resources.buildAllBounds();
							break;

						case 6: // '\006'
							dialogNarrator = resources.createInstance(182, 1);
							dialogSpeakerA = resources.createInstance(186, 1);
							dialogSpeakerB = resources.createInstance(187, 1);
							dialogSpeakerC = resources.createInstance(196, 1);
							dialogSpeakerD = resources.createInstance(197, 1);
							break;

						case 8: // '\b'
							itemIcons = new Animation[6];
							itemIcons[0] = resources.createInstance(122, 1);
							itemIcons[1] = resources.createInstance(155, 1);
							itemIcons[2] = resources.createInstance(156, 1);
							itemIcons[3] = resources.createInstance(183, 1);
							itemIcons[4] = resources.createInstance(184, 1);
							itemIcons[5] = resources.createInstance(195, 1);
							break;

						case 10: // '\n'
							resources.setGroupSize(5);
							resources.loadFrames();
							break;

						case 30: // '\036'
							setState(24);
							break;

						case 24: // '\030'
							smallFont = new BitmapFont();
							smallFont.loadFont("/font_s.chw", Image.createImage("/font_s.png"));
							smallFont.setLineSpacing(2);
							break;

						case 26: // '\032'
							loadTexts(false);
							break;

						case 12: // '\f'
						case 14: // '\016'
						case 16: // '\020'
						case 18: // '\022'
						case 20: // '\024'
							resources.buildAllBounds();
							break;
					}
					System.gc();
					Thread.sleep(30L);
					stateFrame++;
				}
				catch(Exception e) { }
				break;

			case 26: // '\032'
				// world.update(0) keeps the scene drawn and animated with no time passing while
				// the clear banner plays.
				if(GameCanvas.isKeyPressed(256) || tickCounter == 0)
					setState(4);
				world.update(0);
				if(stateFrame < 240)
					stateFrame -= 10;
				else
					stateFrame--;
				break;

			case 27: // '\033'
				if(GameCanvas.isKeyPressed(1024))
				{
					MusicPlayer.setVolume(0);
					pauseReturnState = 27;
					setState(5);
				} else
				if(stateFrame > 0)
				{
					stateFrame--;
					world.update(delta);
				} else
				{
					setState(2);
					world.player.controlsEnabled = true;
					// Player states 2 and 4 are switched to state 1 as control is handed over.
					Stage.pause();
					if(world.player.state == 2 || world.player.state == 4)
						world.player.setState(1);
				}
				break;

			case 28: // '\034'
				if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024))
					setState(13);
				else
				if(GameCanvas.isKeyPressed(2048))
					setState(15);
				break;
		}
	}

	/**
	 * Draws the current state. States shown over gameplay first draw the world, actors and HUD,
	 * then a gradient overlay and their own text.
	 */
	public void render(Graphics g)
	{
		graphics = g;
		switch(screenState)
		{
			case 0: // '\0'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int color = g.getColor();
				g.setClip(0, 0, 240, 320);
				g.setColor(0xff9900);
				g.drawString("读取中...", 90, 190, Graphics.TOP | Graphics.LEFT);
				g.setColor(color);
				// The bar width scales stateFrame over the 50 steps of this loader across the 220
				// px between the 10 px margins; at step 25 the bar is 110 px wide.
				int len = ((240 - 2 * 10) * stateFrame) / 50;
				int barX = 10;
				int barY = 320 - 6 - 20;
				g.setColor(0xffff84);
				g.fillRect(barX, barY, len, 6);
				for(int i = 0; i < loadingBarColors.length; i++)
				{
					g.setColor(loadingBarColors[i]);
					// Each outline shrinks by 2 px per ring, so the three colours form nested
					// frames inside the filled bar.
					g.drawRect(barX + i, barY + i, len - i * 2, 6 - i * 2);
				}

				if(loadingSprite != null)
				{
					loadingSprite.draw(g, 120, 160, false, false);
					loadingSprite.advance();
				}
				break;

			case 25: // '\031'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int color2 = g.getColor();
				g.setClip(0, 0, 240, 320);
				g.setColor(0xff9900);
				g.drawString("读取中...", 90, 190, Graphics.TOP | Graphics.LEFT);
				g.setColor(color2);
				// Same bar as state 0, but scaled to the 30 steps of the story loader.
				int len2 = ((240 - 2 * 10) * stateFrame) / 30;
				int barX2 = 10;
				int barY2 = 320 - 6 - 20;
				g.setColor(0xffff84);
				g.fillRect(barX2, barY2, len2, 6);
				for(int i = 0; i < loadingBarColors.length; i++)
				{
					g.setColor(loadingBarColors[i]);
					g.drawRect(barX2 + i, barY2 + i, len2 - i * 2, 6 - i * 2);
				}

				if(loadingSprite != null)
				{
					loadingSprite.draw(g, 120, 160, false, false);
					loadingSprite.advance();
				}
				break;

			case 1: // '\001'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int color3 = g.getColor();
				g.setClip(0, 0, 240, 320);
				g.setColor(0xff9900);
				g.drawString("读取中...", 90, 190, Graphics.TOP | Graphics.LEFT);
				g.setColor(color3);
				// Scaled to the 74 steps of the level loader: at step 37 the bar is 220*37/74 =
				// 110 px.
				int len3 = ((240 - 2 * 10) * stateFrame) / 74;
				int barX3 = 10;
				int barY3 = 320 - 6 - 20;
				g.setColor(0xffff84);
				g.fillRect(barX3, barY3, len3, 6);
				for(int i = 0; i < loadingBarColors.length; i++)
				{
					g.setColor(loadingBarColors[i]);
					g.drawRect(barX3 + i, barY3 + i, len3 - i * 2, 6 - i * 2);
				}

				if(loadingSprite != null)
				{
					loadingSprite.draw(g, 120, 160, false, false);
					loadingSprite.advance();
				}
				break;

			case 2: // '\002'
				// The world is clipped to the area below the HUD and translated 36 px down, so
				// world and actor coordinates start at the top of the play area.
				g.setClip(0, 36, 240, 284);
				g.translate(0, 36);
				world.render(g);
				drawActors(g);
				g.translate(0, -36);
				drawHud(g);
				drawSoftKeys(g, getText(3), null);
				break;

			case 5: // '\005'
				g.translate(0, 36);
				world.render(g);
				drawActors(g);
				g.translate(0, -36);
				hudDirty = true;
				drawHud(g);
				g.setClip(0, 0, 240, 320);
				drawTiledBackground(g, 320, 10);
				int lineH = smallFont.getLineHeight();
				// Centres the menu vertically: with a 16 px line and 6 items, the items start at
				// 160 - 48 = 112 and the title sits two lines higher, at 80.
				int menuY = 160 - (lineH * pauseMenuTextIds.length >> 1);
				int titleY = menuY - (lineH << 1);
				String text = getText(4);
				smallFont.drawText(g, text, 0, titleY, 240, 320, 2);
				for(int i = 0; i < pauseMenuTextIds.length; i++)
				{
					String text2 = getText(pauseMenuTextIds[i]);
					if(i == 2)
						text2 = (new StringBuffer()).append(getText(115)).append(getText(118)).append(" ").append(getText(soundOnOffTextIds[soundIndex])).toString();
					int itemY = menuY + i * lineH;
					try
					{
						smallFont.drawText(g, text2, 0, itemY, 240, 320, 2);
					}
					catch(RuntimeException e)
					{
						System.out.println((new StringBuffer()).append("error:").append(i).toString());
						continue;
					}
					if(i == menuIndex)
					{
						// The selection arrows sit 20 px beyond each end of the centred text; the
						// right one is mirrored.
						subMenuArrow.draw(g, 120 - (smallFont.getTextWidth(text2) >> 1) - 20, itemY, false, false);
						subMenuArrow.draw(g, 120 + (smallFont.getTextWidth(text2) >> 1) + 20, itemY, true, false);
						subMenuArrow.advance();
					}
				}

				drawSoftKeys(g, getText(121), null);
				break;

			case 21: // '\025'
				int hintX = 17;
				int hintWidth = 206;
				int infoY = 45;
				if(previousScreenState == 5)
				{
					g.translate(0, 36);
					world.render(g);
					drawActors(g);
					g.translate(0, -36);
					hudDirty = true;
					drawHud(g);
					drawTiledBackground(g, 320, 10);
				} else
				{
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				String hintTitle;
				// Pages 0 and 1 have their own titles and every later page shares one. The body
				// text id is 131 + page, which covers ids 131 to 138 for the eight pages.
				if(stateFrame == 0)
					hintTitle = getText(128);
				else
				if(stateFrame == 1)
					hintTitle = getText(129);
				else
					hintTitle = getText(130);
				smallFont.drawText(g, hintTitle, 0, infoY, 240, 320, 2);
				int hintY = infoY + (smallFont.getLineHeight() << 1);
				String hintBody = getText(131 + stateFrame);
				smallFont.drawWrappedText(g, hintBody, hintX, hintY, hintWidth, 320, 1);
				drawSoftKeys(g, getText(119), getText(122));
				break;

			case 13: // '\r'
			case 14: // '\016'
			case 15: // '\017'
			case 16: // '\020'
			case 17: // '\021'
			case 18: // '\022'
			case 19: // '\023'
				int titleY2 = 50;
				int textWidth = 240;
				int textX = 0;
				// The reset, main-menu and pause-quit dialogs are drawn over the frozen game; the
				// others use a black screen.
				if(screenState == 17 || screenState == 16 || screenState == 15 && previousScreenState == 5)
				{
					g.translate(0, 36);
					world.render(g);
					drawActors(g);
					g.translate(0, -36);
					hudDirty = true;
					drawHud(g);
					drawTiledBackground(g, 320, 10);
				} else
				{
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
				if(screenState == 18)
				{
					// The retry dialog reuses the loading sprite as its picture.
					loadingSprite.draw(g, 120, 160, false, false);
					loadingSprite.advance();
				}
				String title;
				if(screenState == 18)
					title = getText(stateFrame);
				else
					title = getText(menuTitleIds[screenState - 13]);
				smallFont.drawWrappedText(g, title, textX, titleY2, textWidth, 320, 2);
				int lineH2 = smallFont.getLineHeight();
				String opt0;
				if(screenState == 18)
					opt0 = getText(20);
				else
					opt0 = getText(126);
				int optY = 190;
				smallFont.drawWrappedText(g, opt0, 0, optY, 240, 320, 2);
				if(menuIndex == 0)
				{
					subMenuArrow.draw(g, 120 - (smallFont.getTextWidth(opt0) >> 1) - 20, optY, false, false);
					subMenuArrow.draw(g, 120 + (smallFont.getTextWidth(opt0) >> 1) + 20, optY, true, false);
					subMenuArrow.advance();
				}
				optY += lineH2;
				String opt1;
				if(screenState == 18)
					opt1 = getText(2);
				else
					opt1 = getText(127);
				smallFont.drawWrappedText(g, opt1, 0, optY, 240, 320, 2);
				if(menuIndex == 1)
				{
					subMenuArrow.draw(g, 120 - (smallFont.getTextWidth(opt1) >> 1) - 20, optY, false, false);
					subMenuArrow.draw(g, 120 + (smallFont.getTextWidth(opt1) >> 1) + 20, optY, true, false);
					subMenuArrow.advance();
				}
				drawSoftKeys(g, getText(121), null);
				break;

			case 12: // '\f'
				g.translate(0, 36);
				world.render(g);
				drawActors(g);
				g.translate(0, -36);
				hudDirty = true;
				drawHud(g);
				drawTiledBackground(g, 320, scrollOffset >> 1);
				break;

			case 22: // '\026'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int creditLineH = smallFont.getLineHeight();
				// Once the last line has scrolled above the 15 px top band, the text restarts at y
				// 305.
				if((stateFrame + creditLineH * dialogLines.length) < 15)
					stateFrame = 305;
				int scrollY = stateFrame;
				int textWidth2 = 200;
				int textX2 = 20;
				for(int i = 0; i < dialogLines.length; i++)
				{
					String line = dialogLines[i];
					smallFont.drawText(g, line, textX2, scrollY + i * creditLineH, textWidth2, 320, 2);
				}

				// Black bands at the top and bottom hide lines as they enter and leave the credits
				// area.
				g.setColor(0);
				g.fillRect(0, 0, 240, 15);
				g.fillRect(0, 305, 240, 15);
				drawSoftKeys(g, null, getText(120));
				break;

			case 23: // '\027'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int lineH3 = smallFont.getLineHeight();
				int demoY = 110;
				String demoLine = getText(139);
				smallFont.drawWrappedText(g, demoLine, 0, demoY, 240, 320, 2);
				demoY += lineH3 + 20;
				demoLine = getText(140);
				smallFont.drawWrappedText(g, demoLine, 0, demoY, 240, 320, 2);
				demoY += lineH3 + 10;
				demoLine = getText(141);
				smallFont.drawWrappedText(g, demoLine, 0, demoY, 240, 320, 2);
				// The soft keys appear only once the input delay has run out.
				if(stateFrame <= 0)
					drawSoftKeys(g, getText(150), getText(142));
				break;

			case 20: // '\024'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				backdropSprite.draw(g, 240 / 2, 0, false, false);
				break;

			case 10: // '\n'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Briefing entries come in pairs: menuIndex selects the top panel's icon and text
				// and menuIndex + 1 the bottom panel's. An icon index below 0 means no icon.
				int topIcon = ActorTables.briefingIcons[Stage.tile][menuIndex];
				g.setColor(4391);
				g.fillRect(10, 40, 220, 110);
				g.setColor(12885);
				g.drawRect(10, 40, 220, 110);
				if(topIcon >= 0)
					itemIcons[topIcon].draw(g, 15, 45, false, false);
				int lineH4 = smallFont.getLineHeight();
				for(int i = 0; i < dialogTopVisible; i++)
				{
					String line = dialogLines[dialogTopIndex + i];
					smallFont.drawText(g, line, 55, 48 + i * lineH4, 165, 320, 1);
				}

				int bottomIcon = ActorTables.briefingIcons[Stage.tile][menuIndex + 1];
				g.setColor(4391);
				g.fillRect(10, 170, 220, 110);
				g.setColor(12885);
				g.drawRect(10, 170, 220, 110);
				if(bottomIcon >= 0)
					itemIcons[bottomIcon].draw(g, 190, 175, false, false);
				for(int i = 0; i < dialogBottomVisible; i++)
				{
					String line = dialogLinesBottom[dialogBottomIndex + i];
					smallFont.drawText(g, line, 20, 178 + i * lineH4, 165, 320, 1);
				}

				drawSoftKeys(g, getText(119), null);
				break;

			case 24: // '\030'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Codes 3 and 4 draw a pair of speakers, one at y 300 and one at y 200; text is
				// laid out in the upper speaker's hit box through speakerLayout.
				if(speakerKind == 3)
				{
					dialogSpeakerA.draw(g, 120, 300, false, false);
					dialogSpeakerA.advance();
					dialogSpeakerC.draw(g, 120, 200, false, false);
					dialogSpeakerC.advance();
				} else
				if(speakerKind == 4)
				{
					dialogSpeakerB.draw(g, 120, 300, false, false);
					dialogSpeakerB.advance();
					dialogSpeakerD.draw(g, 120, 200, false, false);
					dialogSpeakerD.advance();
				} else
				{
					dialogNarrator.draw(g, 120, 300, false, false);
					dialogNarrator.advance();
				}
				if(speakerKind == 3 || speakerKind == 4)
				{
					int lineH5 = smallFont.getLineHeight();
					for(int i = 0; i < dialogTopVisible; i++)
					{
						String line = dialogLines[dialogTopIndex + i];
						smallFont.drawText(g, line, 120 + speakerLayout[0], 200 + speakerLayout[1] + i * lineH5, speakerLayout[2], 320, 2);
					}

				}
				drawSoftKeys(g, getText(119), null);
				break;

			case 4: // '\004'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				smallFont.drawText(g, getText(10), 0, 40, 240, 320, 2);
				int lineH6 = smallFont.getLineHeight();
				// Ticks are converted at 30 ms each: 4000 ticks give 120 s, which is shown as 2,
				// the separator, then 00. Minutes are capped at 99.
				int totalSeconds = elapsedTicks * 30 / 1000;
				int seconds = totalSeconds % 60;
				int minutes = totalSeconds / 60;
				if(minutes > 99)
					minutes = 99;
				String value = (new StringBuffer()).append("").append(minutes).toString();
				value = (new StringBuffer()).append(value).append(" ").append(getText(118)).append(" ").toString();
				if(seconds < 10)
					value = (new StringBuffer()).append(value).append("0").append(seconds).toString();
				else
					value = (new StringBuffer()).append(value).append(seconds).toString();
				int yPos = 110;
				String label = getText(16);
				smallFont.drawText(g, label, 15, yPos, 240, 320, 1);
				smallFont.drawText(g, value, 140, yPos, 240, 320, 1);
				yPos += lineH6;
				label = getText(17);
				value = (new StringBuffer()).append("").append(world.player.boltCount).toString();
				smallFont.drawText(g, label, 15, yPos, 240, 320, 1);
				smallFont.drawText(g, value, 140, yPos, 240, 320, 1);
				yPos += lineH6;
				label = getText(18);
				value = (new StringBuffer()).append("").append(retryCount).toString();
				smallFont.drawText(g, label, 15, yPos, 240, 320, 1);
				smallFont.drawText(g, value, 140, yPos, 240, 320, 1);
				// The rank text is visible 39 of every 50 ticks, which makes it blink.
				if(tickCounter % 50 > 10)
				{
					int rankValue = 0;
					// All three terms use integer division, so each adds its whole weight or
					// nothing (the time term also when the level's score value is 0 or negative).
					// The sum can be 0, 30, 35... up to 90, then divided by 20 per rank text and
					// clamped to 0..4.
					rankValue += 25 * ((3 - totalSeconds / ActorTables.parSeconds[Stage.tile]) / 3);
					rankValue += 30 * (world.player.boltCount / world.switchCount);
					rankValue += 35 * ((2 - retryCount / ActorTables.retryLimits[Stage.tile]) / 2);
					// 100/5 = 20, so for example rank 55 gives 55/20 = 2, the third rank text.
					int rankIndex = rankValue / (100 / rankTextIds.length);
					rankIndex = GameCanvas.clamp(rankIndex, 0, rankTextIds.length - 1);
					String rankText = getText(rankTextIds[rankIndex]);
					smallFont.drawText(g, rankText, 0, 240, 240, 320, 2);
				}
				drawSoftKeys(g, getText(119), null);
				break;

			case 11: // '\013'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int lineH7 = smallFont.getLineHeight();
				g.setColor(3804160);
				g.fillRect(0, 110 - lineH7, 240, 100 + (lineH7 << 1));
				g.setColor(6684689);
				g.drawRect(-1, 110 - lineH7, 242, 100 + (lineH7 << 1));
				String levelTitle = getText(levelNameIds[world.tileCol]);
				int xPos = 95;
				// The level name slides right with stateFrame until its centre reaches x 95, while
				// the stage name slides left from 240 until its centre reaches x 145. At
				// stateFrame 40 the centres are at 40 and 200.
				if(stateFrame < xPos)
					xPos = stateFrame;
				xPos -= smallFont.getTextWidth(levelTitle) >> 1;
				String stageName = getText(stageNameIds[world.tileRow]);
				int xPos2 = 290 >> 1;
				if(240 - stateFrame > xPos2)
					xPos2 = 240 - stateFrame;
				xPos2 -= smallFont.getTextWidth(stageName) >> 1;
				smallFont.drawText(g, levelTitle, xPos, 135 - (lineH7 >> 1), 240, 320, 1);
				smallFont.drawText(g, stageName, xPos2, 185 - (lineH7 >> 1), 240, 320, 1);
				drawSoftKeys(g, getText(119), null);
				break;

			case 26: // '\032'
				g.setClip(0, 36, 240, 284);
				g.translate(0, 36);
				world.render(g);
				drawActors(g);
				g.translate(0, -36);
				drawHud(g);
				int lineH8 = smallFont.getLineHeight();
				int bandHalfHeight;
				if(stateFrame < 240)
					bandHalfHeight = 4 + (lineH8 >> 1);
				else
					bandHalfHeight = 4 + (lineH8 >> 1) - (stateFrame - 240);
				int bandX = -1;
				int bandWidth = 241;
				int bandY = 160 - bandHalfHeight;
				int bandHeight = bandHalfHeight << 1;
				g.setColor(2953987);
				g.fillRect(bandX, bandY, bandWidth, bandHeight);
				g.setColor(15583831);
				g.drawRect(bandX, bandY, bandWidth, bandHeight);
				if(stateFrame < 240)
				{
					String text3 = getText(19);
					int textX3 = 120 - (smallFont.getTextWidth(text3) >> 1);
					// The slide stops at the centred position, and every frame spent there counts
					// tickCounter down towards the automatic move to the results screen.
					if(stateFrame < textX3)
					{
						stateFrame = textX3;
						tickCounter--;
					}
					smallFont.drawText(g, text3, stateFrame, 160 - (lineH8 >> 1), 240, 320, 1);
				}
				break;

			case 27: // '\033'
				g.setClip(0, 36, 240, 284);
				g.translate(0, 36);
				world.render(g);
				drawActors(g);
				g.translate(0, -36);
				hudDirty = true;
				drawHud(g);
				int lineH9 = smallFont.getLineHeight();
				int stageBoxHeight = lineH9 + 32;
				int stageBoxX = -1;
				int stageBoxWidth = 241;
				int stageBoxY = 160 - (lineH9 >> 1) - 16;
				g.setColor(2953987);
				g.fillRect(stageBoxX, stageBoxY, stageBoxWidth, stageBoxHeight);
				g.setColor(15583831);
				g.drawRect(stageBoxX, stageBoxY, stageBoxWidth, stageBoxHeight);
				if(stateFrame < 110)
				{
					String warningText;
					// Above 50 the first text shows; from 21 to 50 the second blinks, shown when
					// stateFrame % 5 is 3 or 4; at 20 and below the third shows. Nothing is shown
					// at 110 and above.
					if(stateFrame > 50)
						warningText = getText(21);
					else
					if(stateFrame > 20)
					{
						if(stateFrame % 5 > 2)
							warningText = getText(22);
						else
							warningText = "";
					} else
					{
						warningText = getText(23);
					}
					int textHeight = smallFont.getTextHeight(warningText, 160);
					smallFont.drawWrappedText(g, warningText, 40, 160 - (textHeight >> 1), 160, 320, 2);
				}
				drawSoftKeys(g, getText(3), null);
				break;

			case 28: // '\034'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				smallFont.getLineHeight();
				int trialY = 50;
				String trialText = getText(112);
				smallFont.drawWrappedText(g, trialText, 40, trialY, 160, 320, 2);
				drawSoftKeys(g, getText(25), getText(142));
				break;

			case 9: // '\t'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// The backdrop and logo move together by the title's drop offset.
				backdropSprite.draw(g, 240 / 2, 0 - stateFrame, false, false);
				g.drawImage(introLogoAlt, 240 / 2, 75 - stateFrame, Graphics.HCENTER | Graphics.TOP);
				if(stateFrame == 0 && tickCounter % 20 < 17)
					g.drawImage(pressImage, 240 / 2, 270, Graphics.HCENTER | Graphics.TOP);
				break;

			case 8: // '\b'
				if(splashDone)
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, 240, 320);
					// During the post-splash delay, the second logo is shown centred on white.
					g.drawImage(introLogoAlt, 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
				} else
				{
					drawSplash(g, 240, 320);
				}
				break;

			case 6: // '\006'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				backdropSprite.draw(g, 240 / 2, 0, false, false);
				int logoX = 240 / 2;
				int logoY = 56;
				g.drawImage(introLogo, logoX, logoY, Graphics.HCENTER | Graphics.TOP);
				int menuLineSpacing = boldFonts[0].getLineHeight() - 2;
				int menuY2 = logoY + introLogo.getHeight() + 2;
				for(int i = 0; i < mainMenuItems.length; i++)
				{
					// Hidden entries take no row, so the visible items close up.
					if((mainMenuItems[i] & 0x4000) != 0)
						continue;
					String menuItem;
					if(i == 3)
						menuItem = getMoreMenuText;
					else
					if(i == 4)
						menuItem = (new StringBuffer()).append(getText(115)).append(getText(118)).append(" ").append(getText(soundOnOffTextIds[soundIndex])).toString();
					else
						menuItem = getText(mainMenuItems[i]);
					boldFonts[0].drawText(g, menuItem, 0, menuY2, 240, 320, 2);
					if(i == menuIndex)
					{
						// The highlighted item is drawn again in the highlight font over the
						// normal one, with arrows 30 px beyond each end.
						boldFonts[1].drawText(g, menuItem, 0, menuY2, 240, 320, 2);
						mainMenuArrow.draw(g, 120 - (boldFonts[0].getTextWidth(menuItem) >> 1) - 30, menuY2, false, false);
						mainMenuArrow.draw(g, 120 + (boldFonts[0].getTextWidth(menuItem) >> 1) + 30, menuY2, true, false);
						mainMenuArrow.advance();
					}
					menuY2 += menuLineSpacing;
				}

				drawSoftKeys(g, getText(121), getText(142));
				if(GameCanvas.cheatMode)
				{
					g.setClip(0, 0, 240, 320);
					g.setColor(0xffffff);
					g.drawString("Cheat mode enabled.", 0, 0, 0);
				}
				break;

			case 7: // '\007'
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				int tileWidth = levelTile.frameWidth(0, 0);
				int tileHeight = levelTile.frameHeight(0, 0);
				int previewHeight = levelPreviews[selectedLevel].frameHeight(0, 0);
				int textH = smallFont.getLineHeight();
				int selectorY = 40;
				// The selector box holds two tile strips, the group name, the preview and padding.
				// Its height is computed first so the background is filled before anything is
				// drawn on it.
				int selectorHeight = 20 + (tileHeight << 1) + previewHeight + textH;
				int selectorX = 0;
				int selectorWidth = 240;
				g.setColor(3804160);
				g.fillRect(selectorX, selectorY, selectorWidth, selectorHeight);
				g.setColor(0xffffff);
				g.fillRect(selectorX, selectorY, selectorWidth, tileHeight);
				for(int x = 0; x < 240; x += tileWidth)
					levelTile.draw(g, x, selectorY, false, false);

				selectorY += tileHeight + 5;
				smallFont.drawText(g, getText(levelNameIds[selectedLevel]), 0, selectorY, 240, 320, 2);
				selectorY += textH + 5;
				levelPreviews[selectedLevel].draw(g, 120 - (levelPreviews[selectedLevel].frameWidth(0, 0) >> 1), selectorY, false, false);
				// Side arrows appear only when there is more than one group to switch between.
				if(levelCount > 1)
				{
					levelSelectArrow.draw(g, 30, selectorY + (previewHeight >> 1), false, false);
					levelSelectArrow.draw(g, 240 - 30, selectorY + (previewHeight >> 1), true, false);
					levelSelectArrow.advance();
				}
				selectorY += previewHeight + 10;
				g.setColor(0xffffff);
				g.fillRect(selectorX, selectorY, selectorWidth, tileHeight);
				for(int x = 0; x < 240; x += tileWidth)
					levelTile.draw(g, x, selectorY, false, false);

				selectorY += tileHeight + 20;
				// Stage names come from stageNameIds by row, so menuItemCount must not exceed its
				// four entries.
				for(int i = 0; i < menuItemCount; i++)
				{
					String stageTitle = getText(stageNameIds[i]);
					int itemY = selectorY + i * textH;
					smallFont.drawText(g, stageTitle, 0, itemY, 240, 320, 2);
					if(i == menuIndex)
					{
						subMenuArrow.draw(g, 120 - (smallFont.getTextWidth(stageTitle) >> 1) - 20, itemY, false, false);
						subMenuArrow.draw(g, 120 + (smallFont.getTextWidth(stageTitle) >> 1) + 20, itemY, true, false);
						subMenuArrow.advance();
					}
				}

				drawSoftKeys(g, getText(121), getText(120));
				break;
		}
	}

	/**
	 * Covers the screen from y 160 - height/2 in 16 px rows of the chosen gradient tile; with a
	 * height of 320 that starts at y 0.
	 */
	public static void drawTiledBackground(Graphics g, int height, int tile)
	{
		int x;
		for(int y = 160 - (height >> 1); y < height; y += 16)
		{
			for(x = 0; x < 240; x += 16)
				g.drawImage(gradientTiles[tile], x, y, Graphics.TOP | Graphics.LEFT);

		}

	}

	/**
	 * Each tile is uniform black with alpha t*16 + 15: tile 0 is almost clear, tile 10 has alpha
	 * 175 and tile 15 is opaque.
	 */
	public static void createGradientTiles()
	{
		gradientTiles = new Image[16];
		int tileW = 16;
		int tileH = 16;
		for(int t = 0; t < 16; t++)
		{
			int pixels[] = new int[tileW * tileH];
			int idx = 0;
			for(int y = 0; y < tileH; y++)
			{
				if(y == 0)
				{
					// black pixels whose alpha grows with the tile index
					for(int x = 0; x < tileW; x++)
						pixels[idx++] = t << 28 | 0xf000000;

				} else
				{
					// Rows after the first copy row 0, which is the first 16 entries of the pixel
					// array.
					for(int x = 0; x < tileW; x++)
						pixels[idx++] = pixels[x];

				}
			}

			gradientTiles[t] = Image.createRGBImage(pixels, tileW, tileH, true);
		}

	}

	/**
	 * Sets up the actor slots and the combo and bonus displays for a level; comboDigits[i] shows
	 * digit i. Image load failures are swallowed, which leaves those images null.
	 */
	public void loadGameSprites()
	{
		actors = new Actor[16];
		edgeTopArrow = resources.createInstance(121, 1);
		edgeSideArrow = resources.createInstance(225, 1);
		comboDigits = new Animation[10];
		for(int i = 0; i < comboDigits.length; i++)
			comboDigits[i] = resources.createInstance(202 + i, 1);

		comboPulse = resources.createInstance(212, 0);
		try
		{
			comboImage = Image.createImage("/combo.png");
			coolImage = Image.createImage("/cool.png");
			greatImage = Image.createImage("/great.png");
			perfectImage = Image.createImage("/perfect.png");
		}
		catch(Exception e) { }
		comboActive = false;
		comboTimer = 0;
		bonusSprite = resources.createInstance(227, 1);
		bonusTimer = 0;
	}

	/**
	 * Draws edge arrows for the actors in the 16 slots that lie outside the view, then the combo
	 * counter and the bonus popup over the play area.
	 */
	public void drawActors(Graphics g)
	{
		for(int i = 0; i < 16; i++)
		{
			Actor actor = actors[i];
			if(actor == null)
				continue;
			// Actor positions are 16.16 fixed point, so >> 16 gives pixels, which are then made
			// relative to the view.
			int drawX = (actor.posX >> 16) - world.viewX;
			int drawY = (actor.posY >> 16) - world.viewY;
			if(actor.frameOffsets != null)
			{
				drawX += actor.frameOffsets[0] + (actor.frameOffsets[2] >> 1);
				drawY += actor.frameOffsets[1] + (actor.frameOffsets[3] >> 1);
			}
			// An actor off to one side gets a side arrow pinned 1 px inside that edge, with its y
			// clamped to stay on screen; the left arrow is mirrored. For example, an actor at x
			// -30 and y 100 gets a mirrored arrow at (1, 100).
			if(drawX < 0)
			{
				edgeSideArrow.draw(g, 1, GameCanvas.clamp(drawY, 1, world.screenHeight - 1 - 1), true, false);
				edgeSideArrow.advance();
			} else
			if(drawX >= world.screenWidth)
			{
				edgeSideArrow.draw(g, world.screenWidth - 1, GameCanvas.clamp(drawY, 1, world.screenHeight - 1 - 1), false, false);
				edgeSideArrow.advance();
			}
			if(drawY < 0)
			{
				edgeTopArrow.draw(g, GameCanvas.clamp(drawX, 1, world.screenWidth - 1 - 1), 1, false, false);
				edgeTopArrow.advance();
			} else
			if(drawY >= world.screenHeight)
			{
				edgeTopArrow.draw(g, GameCanvas.clamp(drawX, 1, world.screenWidth - 1 - 1), world.screenHeight - 1, false, true);
				edgeTopArrow.advance();
			}
		}

		int combo = world.player.kills;
		// The counter shows only from two kills up, while comboTimer is running.
		if(combo > 1 && comboTimer > 0)
		{
			g.drawImage(comboImage, 10, 10, Graphics.TOP | Graphics.LEFT);
			int digitX = 10 + comboImage.getWidth() + 8;
			int digitY = 10;
			if(comboActive && comboAnimTimer > 0)
				digitX += (comboAnimTimer % 2 != 0) ? -1 : 1;
			// For 10 or more kills the tens digit is drawn first, and the ones digit goes after it
			// at the tens digit's frame width.
			if(combo >= 10)
			{
				int tens = combo / 10;
				if(comboActive && !comboPulse.finished)
					comboPulse.draw(g, digitX, digitY, false, false);
				comboDigits[tens].draw(g, digitX, digitY, false, false);
				digitX += comboDigits[tens].frameWidth(0, 0);
			}
			if(comboActive)
			{
				if(comboAnimTimer > 0)
					comboAnimTimer--;
				// The pulse plays once per combo step; when it ends, the display stops jittering
				// and the pulse rewinds for the next step.
				if(comboPulse.finished)
				{
					comboActive = false;
					comboPulse.setFrame(0);
				} else
				{
					comboPulse.draw(g, digitX, digitY, false, false);
					comboPulse.advance();
				}
			} else
			if(!world.player.launching)
			{
				if(comboTimer > 0)
					comboTimer--;
				else
					world.player.clearKill();
			}
			int ones = combo % 10;
			comboDigits[ones].draw(g, digitX, digitY, false, false);
			Image rankImage;
			// The praise image depends on the kill count: 8 or more shows perfectImage, 4 to 7
			// greatImage and 2 or 3 coolImage.
			if(combo >= 8)
				rankImage = perfectImage;
			else
			if(combo >= 4)
				rankImage = greatImage;
			else
				rankImage = coolImage;
			// While the player is launching the image stays on; otherwise it blinks with
			// comboTimer and shakes by up to 1 px.
			if(world.player.launching || comboTimer % 5 > 2)
				g.drawImage(rankImage, 10 + GameCanvas.randomRange(-1, 1), digitY + comboImage.getHeight() + 8 + GameCanvas.randomRange(-1, 1), Graphics.TOP | Graphics.LEFT);
		}
		// The bonus popup runs for bonusTimer frames at the centre of the play area, with its two
		// images shaking by up to 1 px.
		if(bonusTimer > 0)
		{
			bonusTimer--;
			int cx = world.screenWidth / 2;
			int cy = world.screenHeight / 2;
			bonusSprite.draw(g, cx, cy, false, false);
			bonusSprite.advance();
			g.drawImage(goodImage, cx - 35 + GameCanvas.randomRange(-1, 1), cy - 12 + GameCanvas.randomRange(-1, 1), Graphics.TOP | Graphics.LEFT);
			g.drawImage(boyImage, cx - 19 + GameCanvas.randomRange(-1, 1), cy + 4 + GameCanvas.randomRange(-1, 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void loadHudSprites()
	{
		hudFrame = resources.createInstance(123, 1);
		hudPanels = new Animation[2];
		hudPanels[0] = resources.createInstance(122, 1);
		hudPanels[1] = resources.createInstance(122, 1);
		hudMeterBase = resources.createInstance(126, 1);
		hudMeterPip = resources.createInstance(127, 1);
		hudMeterFlash = resources.createInstance(128, 1);
		hudMeterAlert = resources.createInstance(129, 1);
		hudCoin = resources.createInstance(130, 1);
		hudHeartFull = resources.createInstance(125, 1);
		hudHeartHalf = resources.createInstance(131, 1);
		hudHeartEmpty = resources.createInstance(124, 1);
	}

	/**
	 * Redraws only what changed since the last call, or everything when hudDirty is set. The panel
	 * depends on whether the player is in state 1; the rest is redrawn while combo is 20 or more
	 * so that the full-meter animation keeps running.
	 */
	public void drawHud(Graphics g)
	{
		Player2 player = world.player;
		int panelIndex = player.state != 1 ? 1 : 0;
		if(lastPanelIndex != panelIndex || hudDirty)
		{
			g.setClip(0, 0, 240, 320);
			hudPanels[panelIndex].draw(g, 0, 0, false, false);
			lastPanelIndex = panelIndex;
		}
		if(lastHealth != player.health || lastCombo != player.combo || player.combo >= 20 || lastBoltCount != player.boltCount || hudDirty)
		{
			lastHealth = player.health;
			lastCombo = player.combo;
			lastBoltCount = player.boltCount;
			hudDirty = false;
			g.setClip(0, 0, 240, 320);
			hudFrame.draw(g, 35, 0, false, false);
			// Health is counted in half hearts of 10 points. For example, health 50 gives 5
			// halves, drawn as 2 full hearts plus a half heart in slot 2, while maxHealth 60 draws
			// 3 heart slots.
			int halfHearts = player.health / 10;
			int fullHearts = halfHearts >> 1;
			int maxHearts = player.maxHealth / 20;
			for(int i = 0; i < maxHearts; i++)
			{
				int hx = 40 + i * 15;
				hudHeartEmpty.draw(g, hx, 3, false, false);
				if(i < fullHearts)
					hudHeartFull.draw(g, hx, 3, false, false);
			}

			if(halfHearts % 2 == 1)
				hudHeartHalf.draw(g, 40 + fullHearts * 15, 3, false, false);
			int meterMax = 20;
			// With a maximum of 20 this is one pip per combo point, spaced 4 px apart.
			int meterFill = player.combo * 20 / meterMax;
			hudMeterBase.draw(g, 40, 17, false, false);
			if(player.combo == 20)
			{
				// A full meter first plays the flash for 20 draws and then loops the alert
				// animation until the combo drops again.
				switch(meterState)
				{
					case 1: // '\001'
						if(meterFlashTimer > 0)
						{
							hudMeterFlash.draw(g, 40, 17, false, false);
							hudMeterFlash.advance();
							meterFlashTimer--;
						} else
						{
							meterState = 2;
						}
						break;

					case 2: // '\002'
						hudMeterAlert.draw(g, 40, 17, false, false);
						hudMeterAlert.advance();
						break;
				}
			} else
			{
				for(int i = 0; i < meterFill; i++)
					hudMeterPip.draw(g, 46 + i * 4, 20, false, false);

				meterState = 1;
				meterFlashTimer = 20;
			}
			hudCoin.draw(g, 200, 12, false, false);
			// Shown as two digits, so a count of 7 is drawn as 07.
			int tens = player.boltCount / 10;
			int ones = player.boltCount % 10;
			smallFont.drawText(g, (new StringBuffer()).append("").append(tens).append("").append(ones).toString(), 215, 12, 240, 320, 1);
		}
	}

	public void unloadTexts()
	{
		strings = null;
	}

	/**
	 * Fills the 151-entry table that getText reads; the numeric ids used throughout this class
	 * index into it.
	 */
	public void loadTexts(boolean trial)
	{
		try
		{
			strings = new String[151];
		}
		catch(Exception e) { }
		strings[0] = new String("继续");
		strings[1] = new String("重开");
		strings[2] = new String("主菜单");
		strings[3] = new String("暂停");
		strings[4] = new String("暂停");
		strings[5] = new String("确定要重新开始么？");
		strings[6] = new String("请等待，重置中．．");
		strings[7] = new String("任务失败。");
		strings[8] = new String("别放弃。");
		strings[9] = new String("你能够做到的。");
		strings[10] = new String("关卡通过");
		strings[11] = new String("还不赖！");
		strings[12] = new String("还可以！");
		strings[13] = new String("干得不错！");
		strings[14] = new String("太完美了！！");
		strings[15] = new String("难以置信！！！");
		strings[16] = new String("时间");
		strings[17] = new String("伯尔特");
		strings[18] = new String("重试");
		strings[19] = new String("祝贺！");
		strings[20] = new String("重试");
		strings[21] = new String("寻找彭妮的指令！");
		strings[22] = new String("准备");
		strings[23] = new String("开始！");
		strings[24] = new String("新游戏");
		strings[25] = new String("继续游戏");
		strings[26] = new String("选择关卡");
		strings[27] = new String("关于");
		strings[28] = new String("多惊人的表演啊^！");
		strings[29] = new String("哦天啊！");
		strings[30] = new String("此后伯尔特和彭^妮过上了快乐的^生活 。");
		strings[31] = new String("瑞诺！演播开始^了！");
		strings[32] = new String("难道是我的眼睛^在欺骗我么？我^的天，是只狗！");
		strings[33] = new String("一只超级的狗！");
		strings[34] = new String("快开始吧！");
		strings[35] = new String("伯尔特！凯力克坐 上一辆火车逃走了 ，去找到那火车并 抓住他！");
		strings[36] = new String("汪呜！(出发)");
		strings[37] = new String("希望爸爸一切都好 ．．．");
		strings[38] = new String("他太令人吃惊了^！没有什么能拦^住伯尔特前进的^道路！甚至是猫^也不能。真是只^超级的狗！");
		strings[39] = new String("什么？我可不这^么认为。等着瞧^吧。");
		strings[40] = new String("伯尔特，凯力克就 在那火车里。");
		strings[41] = new String("汪呜！汪呜！(别 担心！我会留意的。)");
		strings[42] = new String("去车顶伯尔特，注 意别被发现。");
		strings[43] = new String("汪呜！(收到！)");
		strings[44] = new String("这太难以置信了^！！他正在一辆^飞驰的火车上奔^跑");
		strings[45] = new String("确实，我敢打赌^他们甚至没有使^用特效。");
		strings[46] = new String("嘘！！．．专心^致志些，演播又^开始了。");
		strings[47] = new String("一架直升机！凯力 克又要逃走！快点 伯尔特，快到那大 楼的楼顶上去！");
		strings[48] = new String("汪呜！(不用急。 )");
		strings[49] = new String("我希望还来的及。");
		strings[50] = new String("怎么了瑞诺？");
		strings[51] = new String("这些高速动作看^得我恶心");
		strings[52] = new String("那狗太勇敢了。");
		strings[53] = new String("给我讲讲。");
		strings[54] = new String("我希望他没受伤。");
		strings[55] = new String("不必为此担惊，^伯尔特会释放他^的绝技的。");
		strings[56] = new String("你追上他了。");
		strings[57] = new String("汪呜！(我会给他 们尝尝我的绝技的 )");
		strings[58] = new String("这是如何的景象^啊。");
		strings[59] = new String("他做到了么？");
		strings[60] = new String("是的，他一到玻^利维亚就把视线^范围内的敌人都^消灭了。");
		strings[61] = new String("这里充斥着大量的 恶魔。");
		strings[62] = new String("汪呜！汪呜！(别 担心，我会清理这个 区域的。)");
		strings[63] = new String("难以置信！凯力^克的军队被一只^狗给消灭了，一^只超级的狗。");
		strings[64] = new String("说详细些。一只^瘦弱绵软的狗就^消灭了整支军队^。这有点不太容^易相信。");
		strings[65] = new String("不，伯尔特不属^于这个世界！");
		strings[66] = new String("好吧，那我们继^续看吧。");
		strings[67] = new String("伯尔特我们分头行 动，到山顶集合。");
		strings[68] = new String("汪呜！(好！)");
		strings[69] = new String("太神奇了。");
		strings[70] = new String("什么这么神奇？");
		strings[71] = new String("为什么上一幕中^那个绿眼睛的家^伙没有出场？");
		strings[72] = new String("你个白痴。他是^头目，谁都知道^头目只有到最后^结局的时候才会^登场。");
		strings[73] = new String("苦痛的命运正等^待着凯力克！！");
		strings[74] = new String("哦瑞诺，你个白^痴！");
		strings[75] = new String("博士，我们的军队 已经被那个女孩和 她的狗给消灭了。 她们就要到总部来 了！");
		strings[76] = new String("哈！这些小爬虫， 叫她们尝尝我的厉 害。");
		strings[77] = new String("遵命长官！");
		strings[78] = new String("你的绿眼偶像出^场了。");
		strings[79] = new String("确实。看起来伯^尔特要有大麻烦^了。");
		strings[80] = new String("这难不倒那超级^狗。");
		strings[81] = new String("等下，摆在我们^面前的是个传说^，伯尔特，一只^超级狗。他能冲^垮桥梁，在空中^自由飞旋，还会^使用威力巨大的^绝技，即使是火^焰也拦不住他！");
		strings[82] = new String("那女孩和她的狗已 经制造了够多的麻 烦了，我已经厌倦 了这个游戏，部署 更多的机器人消灭 那只狗！");
		strings[83] = new String("遵命长官！");
		strings[84] = new String("好极了！");
		strings[85] = new String("哈哈，即使是机^器人拿伯尔特也^没办法。");
		strings[86] = new String("他的绝技无可匹^敌！");
		strings[87] = new String("安静。演播又要^开始了。");
		strings[88] = new String("干得好伯尔特，你 已经处理了那些机 器人了。");
		strings[89] = new String("汪呜！(没什么)");
		strings[90] = new String("我想我们已经接近 凯力克的本部了， 小心。");
		strings[91] = new String("是个生化岛，我^想知道她们在那^里吃什么。");
		strings[92] = new String("我猜那不是个和^谐的地方。");
		strings[93] = new String("我也不认为他们^在那会做什么善^事。");
		strings[94] = new String("伯尔特，在山腰的 某处有个秘密入口。");
		strings[95] = new String("汪呜！(我已经想 到了。)");
		strings[96] = new String("现在他们到目的^地了。");
		strings[97] = new String("结局就要上演了。");
		strings[98] = new String("伯尔特让我感到^很兴奋！！");
		strings[99] = new String("没必要，放松些。");
		strings[100] = new String("博士，她们到了。");
		strings[101] = new String("什么？你们这些没 用的废物。你们让 仅仅一只狗就闯到 我的总部来？启动 红色装置。");
		strings[102] = new String("遵命长官。");
		strings[103] = new String("哦我的天！");
		strings[104] = new String("哦呜！");
		strings[105] = new String("来访者啊，幸运的 来访者，你们有幸 见证我ＢＧ２５０ ６项目的收尾。今 天正是检验的时候 。如果成功，人类 将成为历史。");
		strings[106] = new String("那只是你所想的。 伯尔特，上吧！！");
		strings[107] = new String("汪呜！(是你将成 为历史！)");
		strings[108] = new String("按５键继续");
		strings[109] = new String("所有记录将被清除，是^否继续？");
		strings[110] = new String("是否开启声音？");
		strings[111] = new String("确定退出游戏么？");
		strings[112] = new String("您好！体验版您能体验两大关，尽情游戏吧。");
		strings[113] = new String("^^示例工作室^^www.studio.example^^客服电话：^^４０００００００００^^客服邮箱：^^help@studio.example");
		strings[114] = new String("帮助");
		strings[115] = new String("声音");
		strings[116] = new String("开启");
		strings[117] = new String("关闭");
		strings[118] = new String(":");
		strings[119] = new String("继续");
		strings[120] = new String("返回");
		strings[121] = new String("选择");
		strings[122] = new String("菜单");
		strings[123] = new String("加载中．．．");
		strings[124] = new String("退出游戏？");
		strings[125] = new String("返回主菜单？");
		strings[126] = new String("是");
		strings[127] = new String("否");
		strings[128] = new String("游戏控制");
		strings[129] = new String("菜单控制");
		strings[130] = new String("道具");
		strings[131] = new String("４/６/左/右：跑/爬行^１/３/２/上：跳起^８/下：趴^２/上：站起^５/中间键：冲击^０(长按)：绝技^左软键：暂停/选择^右软键：返回");
		strings[132] = new String("上/下/２/８: 移动光标^中间键/５：确定^左软键：选择^右软键：返回");
		strings[133] = new String("闪光伯尔特：^在关卡中可以通过收集闪^光伯尔特来填充伯尔特的^绝技条。");
		strings[134] = new String("闪光伯尔特力量球：^收集一个闪光伯尔特力量^球就能将伯尔特的绝技条^填充满。");
		strings[135] = new String("绝技之力：^当收集足够的闪光伯尔特^来填充满伯尔特的绝技条^时，就可以按下“０”键^来释放绝技，并且抬起“^０”键前时间流逝会变慢。");
		strings[136] = new String("时钟：^时钟能在短时间内延缓时^间流逝。");
		strings[137] = new String("忍犬徽章：^创建储存点。当伯尔特到^达忍犬徽章时会使生命恢^复至最大值。");
		strings[138] = new String("升级之心：^为伯尔特的生命条增加一^颗心。只在击倒头目时掉^落。");
		strings[139] = new String("感谢您的支持");
		strings[140] = new String("受限演示版");
		strings[141] = new String("按中间键购买完整版游戏");
		strings[142] = new String("退出");
		strings[143] = new String("洛杉矶");
		strings[144] = new String("玻利维亚");
		strings[145] = new String("生化岛");
		strings[146] = new String("关卡　１");
		strings[147] = new String("关卡　２");
		strings[148] = new String("关卡　３");
		strings[149] = new String("关卡　４");
		strings[150] = new String("购买");
	}

	/**
	 * Ids outside 0 to 150 return null, which loadDialog treats as no text.
	 */
	public static String getText(int id)
	{
		if(id >= 0 && id < 151)
			return strings[id];
		else
			return null;
	}

	/**
	 * Wraps in either direction; with two modes, each call toggles between them.
	 */
	public static void cycleSoundMode(boolean forward)
	{
		if(forward)
		{
			soundIndex++;
			if(soundIndex >= soundModes.length)
				soundIndex = 0;
		} else
		{
			soundIndex--;
			if(soundIndex < 0)
				soundIndex = soundModes.length - 1;
		}
	}

	/**
	 * Clamps an out-of-range index, so 5 selects mode 1, and stores it before applying the volume.
	 */
	public static void setSoundMode(int index)
	{
		int idx = GameCanvas.clamp(index, 0, soundModes.length - 1);
		soundIndex = idx;
		MusicPlayer.setVolume(soundModes[idx]);
	}

	/**
	 * Left label at x 3 and right label right-aligned to x 237, both 25 px above the bottom edge;
	 * a null label is skipped.
	 */
	public static void drawSoftKeys(Graphics g, String left, String right)
	{
		if(left != null)
			smallFont.drawText(g, left, 3, 320 - 20 - 5, 240, 320, 1);
		if(right != null)
			smallFont.drawText(g, right, (240 - 3) - smallFont.getTextWidth(right), 320 - 20 - 5, 240, 320, 1);
	}

	/**
	 * Mode 10 wraps the briefing pair at menuIndex and menuIndex + 1 into the two panels, using a
	 * fixed 95 px page. Any other mode prepares the story entry at menuIndex, using the speaker's
	 * hit box as the text area.
	 */
	public static void loadDialog(int mode)
	{
		if(mode == 10)
		{
			// With a 16 px line this gives 95/16 = 5 lines per page; the wrap width of 165 matches
			// the width render draws at.
			dialogPageSize = 95 / smallFont.getLineHeight();
			dialogTopIndex = 0;
			dialogBottomIndex = 0;
			String dialog = getText(ActorTables.briefingTextIds[Stage.tile][menuIndex]);
			if(dialog == null)
			{
				dialogLines = null;
			} else
			{
				dialogLines = smallFont.wrapText(dialog, 165);
				if(dialogTopIndex + dialogPageSize >= dialogLines.length)
					dialogTopVisible = dialogLines.length - dialogTopIndex;
				else
					dialogTopVisible = dialogPageSize;
			}
			dialog = getText(ActorTables.briefingTextIds[Stage.tile][menuIndex + 1]);
			if(dialog == null)
			{
				dialogLinesBottom = null;
			} else
			{
				dialogLinesBottom = smallFont.wrapText(dialog, 165);
				if(dialogBottomIndex + dialogPageSize >= dialogLinesBottom.length)
					dialogBottomVisible = dialogLinesBottom.length - dialogBottomIndex;
				else
					dialogBottomVisible = dialogPageSize;
			}
		} else
		{
			int seqIndex = Stage.tile;
			if(finished)
				seqIndex = 0;
			speakerKind = ActorTables.storySpeakers[seqIndex][menuIndex];
			if(speakerKind == 3)
				speakerLayout = dialogSpeakerC.getHitBox(false, false);
			else
			if(speakerKind == 4)
			{
				speakerLayout = dialogSpeakerD.getHitBox(false, false);
			} else
			{
				speakerLayout = null;
				dialogPageSize = 0;
				dialogLines = null;
				dialogTopIndex = 0;
				dialogTopVisible = 0;
				return;
			}
			// The hit box height gives the page size in lines, and its width is the wrap width.
			dialogPageSize = speakerLayout[3] / smallFont.getLineHeight();
			dialogTopIndex = 0;
			String dialog = getText(ActorTables.storyTextIds[seqIndex][menuIndex]);
			if(dialog == null)
			{
				dialogLines = null;
			} else
			{
				dialogLines = smallFont.wrapText(dialog, speakerLayout[2]);
				if(dialogTopIndex + dialogPageSize >= dialogLines.length)
					dialogTopVisible = dialogLines.length - dialogTopIndex;
				else
					dialogTopVisible = dialogPageSize;
			}
		}
	}

	/**
	 * Creates an instance for every frame of the splash pack, loads them, and builds one 27x45
	 * tint image per splash colour before starting the splash clock.
	 */
	public static void loadSplash()
	{
		splashPack = new SpriteData("da", new ImageBank("di", "dp", "dd"));
		int cnt = splashPack.getFrameCount();
		splashSprites = new Animation[cnt];
		for(int i = 0; i < cnt; i++)
			splashSprites[i] = splashPack.createInstance(i, 0);

		splashPack.setGroupSize(1);
		splashPack.loadFrames();
		int colorCount = splashColors.length;
		splashTints = new Image[colorCount];
		int w = 27;
		int h = 45;
		int pix[] = new int[w * h];
		for(int i = 0; i < colorCount; i++)
		{
			for(int p = 0; p < pix.length; p++)
				pix[p] = splashColors[i];

			splashTints[i] = Image.createRGBImage(pix, w, h, true);
		}

		splashPack.buildAllBounds();
		splashFrame = 0;
		// splashColorIndex counts from the last colour down each step, so a newly revealed piece
		// fades in through the colours.
		splashColorIndex = colorCount - 1;
		splashStartMs = System.currentTimeMillis();
		splashDone = false;
	}

	/**
	 * Draws part of one tint image: the clip limits it to the rectangle, and the previous clip is
	 * restored afterwards so later drawing is not cut off.
	 */
	public static void drawSplashTint(Graphics g, int color, int originX, int originY, int regionWidth, int regionHeight)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(originX, originY, regionWidth, regionHeight);
		g.drawImage(splashTints[color], originX, originY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * For the first 2000 ms a logo is shown centred on white. After that, sprite 0 plays, and once
	 * its frame index passes 35 the pieces are revealed one after another.
	 */
	public static void drawSplash(Graphics g, int screenWidth, int screenHeight)
	{
		if(System.currentTimeMillis() - splashStartMs <= 2000L)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(carrierLogo, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		} else
		{
			g.setColor(2377373);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int dx = (screenWidth >>> 1) - 88;
			int dy = (screenHeight >>> 1) - 56;
			splashSprites[0].draw(g, dx, dy, false, false);
			if(splashSprites[0].frameIndex > 35)
			{
				// Pieces below splashFrame are drawn in full. Pieces after index 4 keep a tint
				// that fades by one colour per frame, 1 and then 0 with four colours, until the
				// index goes negative.
				for(int i = 0; i < (splashFrame < splashFrameRects.length ? splashFrame : splashFrameRects.length); i++)
				{
					splashSprites[i + 1].draw(g, dx, dy, false, false);
					if(i > 4)
					{
						int color = (splashColors.length >> 1) - (splashFrame - i);
						if(color > -1)
						{
							for(int f = 0; f < splashFrameRects[i].length; f += 4)
								drawSplashTint(g, color, dx + splashFrameRects[i][f], dy + splashFrameRects[i][f + 1], splashFrameRects[i][f + 2], splashFrameRects[i][f + 3]);

						}
					}
				}

				if(splashFrame < splashSprites.length - 1)
				{
					// The piece being revealed is tinted with splashColorIndex, which drops by one
					// each frame.
					splashSprites[splashFrame + 1].draw(g, dx, dy, false, false);
					for(int f = 0; f < splashFrameRects[splashFrame].length; f += 4)
						drawSplashTint(g, splashColorIndex, dx + splashFrameRects[splashFrame][f], dy + splashFrameRects[splashFrame][f + 1], splashFrameRects[splashFrame][f + 2], splashFrameRects[splashFrame][f + 3]);

					splashColorIndex--;
					// With four colours, pieces 0 to 4 advance after four frames (indices 3 down
					// to 0), while later pieces except the last advance as soon as the index falls
					// below 3, which takes one frame.
					if(splashColorIndex < 0 || splashFrame > 4 && splashFrame != splashSprites.length - 1 && splashColorIndex < (splashColors.length >> 1) + 1)
					{
						splashColorIndex = splashColors.length - 1;
						splashFrame++;
					}
				} else
				{
					splashFrame++;
				}
			}
			splashSprites[0].advance();
		}
		// splashDone lets state 8 start its post-splash countdown, 2000 ms plus splashDurationMs
		// after loadSplash.
		if(System.currentTimeMillis() - splashStartMs > splashDurationMs + 2000L)
			splashDone = true;
	}

	/**
	 * Drops all splash data and marks the splash done; state 8 calls it when its countdown starts.
	 */
	public static void releaseSplash()
	{
		carrierLogo = null;
		splashSprites = null;
		splashPack.clearFrames();
		splashPack = null;
		splashTints = null;
		splashColors = null;
		splashDone = true;
	}

	/**
	 * Runs when the class is first initialised, so GameMIDlet.instance must already be set by
	 * then.
	 */
	static 
	{
		appVersion = GameMIDlet.instance.getAppProperty("MIDlet-Version");
	}
}
