/*
 * Plays shipped levels through Game.play and drives frames with held key bits to check map
 * loading, tile collision, triggers, death and retry, the camera, particle limits, the finish and
 * saving, and a boss drop. The helpers write straight into the loaded Stage. put places the player
 * in 16.16 fixed point with motion cleared, find looks up an actor by spawn id and type, and tile
 * edits the byte map in 16-pixel cells. Each test calls Game.play first, but the canvas and
 * GameScreen statics carry over from earlier tests in the same JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class LevelTest {

    /**
     * Feet at y 256 rest on top of cell row 16, so FLOOR - 16 addresses row 15, the first cell
     * above the floor.
     */
    private static final int FLOOR = 256;   // feet on the floor of the 18-row levels

    private static void put(Player2 player, int x, int y) {
        // A shift of 16 gives 16.16 fixed point, so pixel 40 becomes 40 << 16 = 2621440, and >> 16
        // reads it back.
        player.posX = x << 16;
        player.posY = y << 16;
        player.speedX = 0;
        player.speedY = 0;
        // A zero invulnTimer lets damage land at once, and state 1 is the state a landed player is
        // shown to return to further on.
        player.invulnTimer = 0;
        player.setState(1);
    }

    /**
     * Returns the first match in sprites order and fails the test if there is none.
     */
    private static Actor find(Stage world, int spawnId, int type) {
        for (int i = 0; i < world.sprites.length; i++) {
            if (world.sprites[i].spawnId == spawnId && world.sprites[i].type == type) {
                return world.sprites[i];
            }
        }
        throw new AssertionError("no actor " + spawnId + "/" + type);
    }

    private static void tile(Stage world, int x, int y, int id) {
        // Pixels become cells by >> 4. For example, pixel (96, 240) is column 6, row 15, at index
        // 15 * mapWidth + 6.
        world.tiles[(y >> 4) * world.mapWidth + (x >> 4)] = (byte) id;
    }

    @Test
    public void aShippedMapLoadsItsActorsGroupsTriggersAndTileset() {
        // Level 3 is the map most tests here use, and the counts below are what that map holds.
        Stage world = Game.play(3);
        assertEquals(3, Stage.tile);
        assertEquals(24, world.player.posX >> 16);
        assertEquals(FLOOR, world.player.posY >> 16);
        assertEquals(2, GameScreen.screenState);

        int[] kinds = new int[10];
        int platforms = 0;
        for (int i = 0; i < world.sprites.length; i++) {
            // The array of 10 assumes every spawnId in the map is below 10.
            kinds[world.sprites[i].spawnId]++;
            if (world.sprites[i].spawnId == 3) {
                assertSame("platforms keep the platforms in map order", world.sprites[i], world.platforms[platforms++]);
            }
        }
        assertEquals(2, kinds[1]);
        assertEquals(9, kinds[2]);
        assertEquals(2, kinds[3]);
        assertEquals(10, kinds[7]);
        assertEquals(platforms, world.platforms.length);
        assertEquals("one more than the bolts", 7, world.switchCount);
        assertEquals(2, world.spriteGroups.length);
        assertEquals(4, world.spriteGroups[1].length);
        assertEquals(2, world.triggerRects.length);
        assertFalse("trigger groups wait", world.spriteGroups[1][0].active);
        assertArrayEquals(new byte[] { 0, 2, 1, 6, 10 }, world.tileSolid);
        assertEquals(16, world.tileImages[4].getWidth());
        assertNotNull(world.sprites[0].frame);
    }

    @Test
    public void tileImagesLoadInGroupsWithRecordsBetweenThem() throws IOException {
        // Level 5 loads tile set 1, so its own tile images serve as the reference.
        Stage world = Game.play(5);
        assertEquals(1, world.tileSetIndex);
        Image[] images = new Image[7];
        // slots 1-2 take the first two tiles of set 0, slots 5-6 those of set 1 (records 4 and 5)
        GameCanvas.loadSprites(images, new int[][] { { 1, 2 }, { 5, 6 } }, new int[] { 0, 4 }, "/ti", "/tp", "/td");
        // Compares the 16x16 pixels of tiles 1 and 2 loaded for the level with the images
        // loadSprites put in slots 5 and 6.
        for (int t = 1; t <= 2; t++) {
            int[] expected = new int[256], actual = new int[256];
            // With a scan length of 16, the call fills all 256 ints of the array.
            world.tileImages[t].getRGB(expected, 0, 16, 0, 0, 16, 16);
            images[t + 4].getRGB(actual, 0, 16, 0, 0, 16, 16);
            assertArrayEquals("tile " + t + " of set 1", expected, actual);
        }
    }

    @Test
    public void tilesStopFallsAndRunsLetJumpsThroughLedgesAndHurt() {
        Stage world = Game.play(3);
        Player2 player = world.player;

        // Placed at y 200 in state 7, the player is 56 pixels above the floor, and 30 idle frames
        // give it time to land.
        put(player, 40, 200);
        player.setState(7);
        Game.frames(0, 30);
        assertEquals("landed on the floor", FLOOR, player.posY >> 16);
        assertEquals(1, player.state);

        // Two tile-1 cells stacked at x 96 on the floor make a 32-pixel wall in the way of the
        // run.
        tile(world, 96, FLOOR - 16, 1);
        tile(world, 96, FLOOR - 32, 1);
        Game.frames(Game.RIGHT, 30);
        assertEquals("the wall stops the run at its edge", 96 - 8, player.posX >> 16);
        Game.frames(0, 5);

        // Tile-2 cells over x 64 to 95, 48 pixels above the floor, form the ledge the jump must
        // pass up through.
        for (int x = 64; x < 96; x += 16) {
            tile(world, x, FLOOR - 48, 2);
        }
        put(player, 80, FLOOR);
        // One frame of UP starts the jump, and 40 idle frames let it rise and come down on the
        // ledge.
        Game.frames(Game.UP, 1);
        Game.frames(0, 40);
        assertEquals("jumped up through the one-way ledge and stands on it", FLOOR - 48, player.posY >> 16);

        put(player, 40, FLOOR);
        // A tile-4 cell just above the floor at x 64 lies in the run's path, and touching it costs
        // 10 health.
        tile(world, 64, FLOOR - 16, 4);
        int health = player.health;
        Game.frames(Game.RIGHT, 8);
        assertEquals(health - 10, player.health);
        assertEquals(12, player.state);
        assertTrue("knocked back", player.speedX < 0);
    }

    @Test
    public void aTriggerWakesItsGroupOnceAndRespawnRearmsIt() {
        Stage world = Game.play(3);
        Player2 player = world.player;
        // triggerRects and triggerGroups share an index, so rectangle 1 wakes the actor group
        // spriteGroups[triggerGroups[1]].
        short[] rect = world.triggerRects[1];
        Actor[] lava = world.spriteGroups[world.triggerGroups[1]];
        Award rock = (Award) lava[1];
        int startX = rock.startX, startY = rock.startY;
        assertEquals("the map's lava waits ahead of its trigger", rect[0] + 300, startX >> 16);
        // Before it wakes, the rock sits exactly at its fixed-point start.
        assertEquals(startX, rock.posX);
        assertEquals(startY, rock.posY);

        // The player stands 8 pixels inside the rectangle's left edge, so a single frame sets it
        // off.
        put(player, rect[0] + 8, FLOOR);
        Game.frames(0, 1);
        assertTrue(rock.active);
        assertTrue("the woken lava is marked at the screen edge", GameScreen.actors[0] != null);
        Game.frames(0, 10);
        assertTrue("it rolls toward the player", rock.posX < startX);
        // lava[0] is switched off while the player is still inside the rectangle, and five more
        // frames must not switch it back on.
        lava[0].deactivate();
        Game.frames(0, 5);
        assertFalse("the trigger fired once", lava[0].active);

        // respawn must send the group's actors back to their starts and re-arm the trigger.
        player.respawn();
        assertFalse(rock.active);
        assertEquals("back at its own start", startX, rock.posX);
        assertEquals(startY, rock.posY);
        // A clear 0x8000 bit in the trigger's group entry is how the test sees the trigger
        // re-armed.
        assertEquals(0, world.triggerGroups[1] & 0x8000);
    }

    @Test
    public void aDeathLeadsToTheRetryPromptAndBackToTheLastCheckpoint() {
        Stage world = Game.play(3);
        Player2 player = world.player;
        // The checkpoint is the actor with spawn id 2 and type 1.
        Actor checkpoint = find(world, 2, 1);
        // Standing 4 pixels before the checkpoint for two frames lets the player touch it.
        put(player, (checkpoint.posX >> 16) - 4, FLOOR);
        Game.frames(0, 2);
        // The player is moved to x 600, so the retry must carry it back to the checkpoint instead
        // of leaving it here.
        put(player, 600, FLOOR);
        // Damage equal to the remaining health is fatal, which leads to state 18, the retry
        // prompt.
        player.takeDamage(player.health, 1);
        assertTrue(Game.runUntil(18, 200));
        Game.press(Game.FIRE);
        assertEquals(2, GameScreen.screenState);
        assertEquals(1, GameScreen.retryCount);
        assertEquals(checkpoint.posX, player.posX);
        assertEquals(FLOOR, player.posY >> 16);
        assertEquals(player.maxHealth, player.health);
    }

    @Test
    public void aDeathDuringTheClocksSlowMotionLeavesNoFlashForLaterLaunches() {
        // In level 2 the clock is the actor with spawn id 2 and type 6, and the player is put on
        // it at its own floor height.
        Stage world = Game.play(2);
        Player2 player = world.player;
        int floor = player.posY >> 16;
        put(player, find(world, 2, 6).posX >> 16, floor);
        Game.frames(0, 1);
        assertTrue(world.flashing);
        player.takeDamage(player.health, 1);
        assertTrue(Game.runUntil(18, 200));
        Game.press(Game.FIRE);
        // The retry must clear the flash that the death left on.
        assertFalse(world.flashing);

        // A combo of 20 lets 40 frames of SPECIAL charge the player into state 21, which also sets
        // the flash.
        player.combo = 20;
        Game.frames(Game.SPECIAL, 40);
        assertEquals("charged", 21, player.state);
        assertTrue(world.flashing);
        // After 120 idle frames the launch has ended, and its flash with it.
        Game.frames(0, 120);
        assertFalse(player.launching);
        assertFalse("the launch ends its flash", world.flashing);
    }

    @Test
    public void theViewFollowsThePlayer() {
        Stage world = Game.play(3);
        put(world.player, 590, FLOOR);
        Game.frames(0, 100);
        // Facing right, the view's left edge sits viewWidth pixels behind the player, and the view
        // is pinned to the map bottom at pixelHeight - screenHeight.
        assertEquals(590 - world.viewWidth, world.viewX);
        assertEquals(world.pixelHeight - world.screenHeight, world.viewY);
        Game.frames(Game.LEFT, 20);
        Game.frames(0, 30);
        int x = world.player.posX >> 16;
        assertTrue(x < 530);
        // Facing left, the player sits screenWidth - viewWidth pixels from the view's left edge,
        // so the wider part of the screen lies ahead.
        assertEquals("facing left, the wider side stays ahead", x - world.screenWidth + world.viewWidth, world.viewX);
    }

    /** Fills every particle slot with a resting shot that touches nobody. */
    private static void fillParticles(Stage world, int type) {
        for (int i = 0; i < world.particles.length; i++) {
            // Each slot gets x 100 + i and y 100, so assertParticlesKept can tell whether any slot
            // was reused by its position.
            world.particles[i].configure((short) type, 100 + i, 100, 1);
            world.particles[i].velocityX = 0;
            // Zero speed and canAct false keep each shot where it was placed.
            world.particles[i].canAct = false;
        }
    }

    private static void assertParticlesKept(Stage world, int type) {
        for (int i = 0; i < world.particles.length; i++) {
            assertEquals(type, world.particles[i].type);
            assertEquals(100 + i, world.particles[i].posX >> 16);
        }
    }

    @Test
    public void shootersAndTheBossHoldTheirShotsWhileEveryParticleSlotIsTaken() {
        int[] levels = { 3, 5 }, subtypes = { 0, 2 };   // one standing and one walking shooter
        for (int l = 0; l < levels.length; l++) {
            Stage world = Game.play(levels[l]);
            Shooter shooter = (Shooter) find(world, 1, subtypes[l]);
            // Every slot holds a shot of the shooter's own type, so any new shot would have to
            // overwrite one and change its x.
            fillParticles(world, shooter.projectileType);
            boolean firing = false;
            for (int f = 0; f < 300; f++) {
                Game.frame(0);
                // A shot is attempted when stateIndex is 3 and fired is set, and 300 frames give
                // the shooter time to reach that point.
                firing |= shooter.stateIndex == 3 && shooter.fired;
            }
            assertTrue("level " + levels[l] + " reached its shot", firing);
            assertParticlesKept(world, shooter.projectileType);
        }

        Stage world = Game.play(12);
        fillParticles(world, 9);
        // Frames run until rightSpawnTimer reaches 0, with a limit of 400, and one more frame must
        // restart it at 200.
        for (int f = 0; f < 400 && world.boss.rightSpawnTimer > 0; f++) {
            Game.frame(0);
        }
        Game.frame(0);
        assertEquals("both spawn timers ran out and started again", 200, world.boss.rightSpawnTimer);
        for (int i = 0; i < world.particles.length; i++) {
            assertEquals(9, world.particles[i].type);
        }
    }

    @Test
    public void aFlyerCrossesOpenAir() {
        Stage world = Game.play(3);
        Shooter flyer = (Shooter) find(world, 1, 5);
        flyer.wake();
        // Setting y 200 puts the flyer in open air, clear of the floor.
        flyer.posY = 200 << 16;
        int x = flyer.posX >> 16;
        Game.frames(0, 10);
        // The flyer must move 50 pixels left in 10 frames, 5 pixels per frame.
        assertEquals(x - 50, flyer.posX >> 16);
    }

    @Test
    public void theFirstAndLastColumnsReadNoCellsOfOtherRows() {
        Stage world = Game.play(3);
        int last = world.pixelWidth - 16, rows = world.mapHeight;
        // In the last column, row rows-3 gets tile 1 and the row above it gets tile 0, yet with no
        // column beyond the map, canMove must still answer false.
        tile(world, last, (rows - 3) * 16, 1);
        tile(world, last, (rows - 4) * 16, 0);
        assertFalse("no column right of the map to climb into", world.canMove(last >> 4, rows - 3, -1));
        // The same pair is placed in column 0 at rows 13 and 12, checked in the other direction.
        tile(world, 0, 13 * 16, 1);
        tile(world, 0, 12 * 16, 0);
        assertFalse("no column left of the map to climb into", world.canMove(0, 13, 1));

        world = Game.play(12);
        Bullet hand = world.particles[0];
        hand.configure((short) 9, 2, 8, 1);
        // In 16.16, -0x38000 is -3.5 pixels per frame, so from x 2 the shot would pass the left
        // edge within two frames.
        hand.velocityX = -0x38000;
        Game.frames(0, 2);
        assertEquals("bounced back off the left edge", 0, hand.posX >> 16);
    }

    /** Records what the results screen writes. */
    static class RecordingFont extends BitmapFont {
        /**
         * Collects each text passed to drawText, in order.
         */
        final Vector texts = new Vector();

        RecordingFont(BitmapFont font) {
            // Shares the original font's font field with the recorder.
            this.font = font.font;
        }

        /**
         * Records the text without drawing anything.
         */
        public void drawText(Graphics g, String text, int x, int y, int width, int bottom, int anchor) {
            texts.addElement(text);
        }
    }

    @Test
    public void theFinishLeadsToTheResultsAndSavesANewLevel() {
        Stage world = Game.play(3);
        Player2 player = world.player;
        // Starting 80 pixels from the right edge, 20 frames running right reach the finish, state
        // 26, and later the results, state 4.
        put(player, world.pixelWidth - 80, FLOOR);
        Game.frames(Game.RIGHT, 20);
        assertEquals(26, GameScreen.screenState);
        assertTrue(Game.runUntil(4, 400));

        RecordingFont font = new RecordingFont(GameScreen.smallFont);
        GameScreen.smallFont = font;
        GameScreen.tickCounter = 20;
        Game.frame(0);
        // a quick run with no retries: 25 + 0 + 35 = 60 of 100, the fourth of the five ranks
        assertTrue(font.texts.contains(GameScreen.getText(GameScreen.rankTextIds[3])));

        // With level 3 as the level reached, finishing level 3 must save level 4 and move
        // Stage.tile to 4.
        world.level = 3;
        Game.press(Game.FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(4, Stage.tile);
        // The level is set back to 1 before loadProgress, so a 4 can only have come from the save.
        world.level = 1;
        world.loadProgress();
        assertEquals("the new level was saved", 4, world.level);

        world = Game.play(2);
        // The level reached (4) is already past level 2, so finishing level 2 moves on to 3 but
        // leaves the save at 4.
        world.level = 4;
        put(world.player, world.pixelWidth - 80, world.player.posY >> 16);
        Game.frames(Game.RIGHT, 20);
        assertTrue(Game.runUntil(4, 400));
        Game.press(Game.FIRE);
        assertEquals(3, Stage.tile);
        world.loadProgress();
        assertEquals("a level already reached is not saved again", 4, world.level);
    }

    @Test
    public void aBeatenBossDropsTheHeartThatEndsTheLevel() {
        Stage world = Game.play(8);
        Player2 player = world.player;
        assertEquals(80, player.maxHealth);
        Award2 heart = world.boss.heart;
        assertFalse(heart.active);

        // Health 10 and a 10-point hit bring the boss to zero.
        world.boss.health = 10;
        world.boss.takeDamage(10);
        Game.frames(0, 40);
        // After 40 frames the boss is in stateIndex 7 and its heart is active.
        assertEquals(7, world.boss.stateIndex);
        assertTrue(heart.active);
        Game.frames(0, 60);
        assertEquals("the heart falls to the floor", FLOOR, heart.posY >> 16);

        // Standing on the fallen heart for one frame collects it.
        put(player, heart.posX >> 16, FLOOR);
        Game.frames(0, 1);
        assertEquals(100, player.maxHealth);
        assertEquals(100, player.health);
        assertTrue(Game.runUntil(4, 400));
    }
}
