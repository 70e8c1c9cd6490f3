/*
 * Holds one loaded level and runs it: loadMap reads a stage resource into a tile grid, path
 * groups, actors, actor groups and trigger rectangles, and loadTileset, which needs the tile set
 * index that loadMap reads, then loads solidity bytes and tile images. Each update advances the
 * bullet pools, actors and player, resolves overlaps between the player, actors and both bullet
 * pools, fires at most one trigger, eases the camera toward its target and scrolls the background.
 * render draws from that same state. The static tile, gridCol and gridRow hold the current stage
 * as a 1-based index split over three groups of four, which saveProgress and loadProgress keep in
 * a record store. Actor.world points back at the loaded stage, and GameScreen.actors is a shared
 * 16-slot list edited by addSprite, removeSprite and clearSprites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Stage {
    private static int baseSize = 256;
    private static int maxSize = 336;
    /**
     * Map size in pixels, since each cell is 16 pixels square (mapWidth << 4): a 40-cell-wide map
     * is 640 pixels wide.
     */
    public int pixelWidth, pixelHeight;
    public int mapWidth, mapHeight;
    /**
     * Row-major grid with one byte per cell at row * mapWidth + col. It is read as unsigned
     * through & 0xFF, and id 0 is never drawn.
     */
    public byte[] tiles;
    public short[][] pathGroups;
    public Image[] tileImages;
    public int tileCount, tileSetIndex;
    /**
     * Indexed by unsigned tile id and holding tileCount + 1 entries. canMove treats any non-zero
     * entry as solid.
     */
    public byte[] tileSolid;
    /**
     * Camera top-left in map pixels. render takes its first cell and pixel offset from these, and
     * update eases them toward targetX and targetY.
     */
    public int viewX, viewY;
    public int screenWidth, screenHeight;
    public int targetX, targetY;
    public Player2 player;
    public Actor[] sprites;
    public PlatformEntity[] platforms;
    public Bullet[] effects;
    public Bullet[] particles;
    public Boss boss;
    public int tileCol, tileRow;
    public Actor focus;
    public SpriteData spriteData;
    public Animation background;
    /**
     * scrollMode comes from bit 0 of the map flags. scrollX and scrollY are the background draw
     * offset, and wrapWidth is the distance at which the background repeats horizontally.
     */
    public int scrollMode, scrollX, scrollY, wrapWidth, level, bottomLimit;
    public Actor[][] spriteGroups;
    /**
     * Each rectangle is {x, y, width, height} in pixels. The group entry at the same index picks a
     * row of spriteGroups, and its bit 0x8000 is set once the trigger has fired.
     */
    public short[][] triggerRects;
    public short[] triggerGroups;
    /**
     * layout comes from bits 1 to 3 of the map flags and picks viewWidth and viewHeight in
     * loadMap.
     */
    public int layout, viewWidth, viewHeight, switchCount;
    public static boolean paused;
    /**
     * Height in pixels of the black bars render draws at the top and bottom. A negative value
     * turns the bars off.
     */
    public static int fadeBar;
    public static boolean fadingIn;
    /**
     * Three groups of four give stage indices 1 to 12, so totalCols is 12.
     */
    public static final int[] groupSizes = new int[]{4, 4, 4};
    public static final int totalCols = groupSizes[0] + groupSizes[1] + groupSizes[2];
    /**
     * Outputs of splitIndex, both 1-based, shared by every caller because they are static.
     */
    public static int gridCol;
    public static int gridRow;
    /**
     * Current 1-based stage index. The value 12 makes render fill the screen black and makes
     * update skip the background scroll.
     */
    public static int tile;
    /**
     * Counts updates while flashing, so update can run the full step on every fifth one.
     */
    public int flashTimer;
    public boolean flashing;
    /**
     * Mode 1 moves the camera 20 pixels per update instead of 7 until it is within 7 pixels of its
     * target on both axes.
     */
    public int snapMode;
    /**
     * Filled by loadProgress with the saved stage index and level, so it must hold at least two
     * ints.
     */
    public int[] saveData;
    public static boolean saved;
    public static Image overlayImage;
    public static Graphics overlayGraphics;

    /**
     * Sets the static stage index and keeps zero-based copies of its group and row. For example,
     * tile 6 splits into gridCol 2 and gridRow 2, giving tileCol 1 and tileRow 1.
     */
    public void setTile(int tile) {
        Stage.tile = tile;
        splitIndex(tile);
        tileCol = gridCol - 1;
        tileRow = gridRow - 1;
    }

    /**
     * Splits a 1-based stage index into a 1-based group and a position within that group. For tile
     * 6: after the decrement it is 5; group 0 (offset 0) matches with row 5, then group 1 (offset
     * 4) matches with row 1, and group 2 (offset 8) does not. The result is gridCol 2 and gridRow
     * 2.
     */
    public static void splitIndex(int tile) {
        tile--;
        int offset = 0;
        gridCol = 0;
        for (int i = 0; i < groupSizes.length; i++) {
            // Groups are tested in order and a later match overwrites an earlier one, so the last
            // group whose start offset is at or below the index wins.
            if (tile >= offset) {
                gridCol = i;
                gridRow = tile - offset;
            }
            offset += groupSizes[i];
        }
        // Both results are stored 0-based during the loop and shifted to 1-based here.
        gridCol++;
        gridRow++;
    }

    public void setTileAt(int col, int row) {
        tileCol = col - 1;
        tileRow = row - 1;
        tile = toIndex(col, row);
    }

    /**
     * Inverse of splitIndex. For col 2 and row 2, it adds the size of group 0 (4) to row 1 and
     * adds 1, giving 6. The inputs are not range-checked.
     */
    public static int toIndex(int col, int row) {
        col--;
        row--;
        int index = 0;
        for (int i = 0; i < col; i++) {
            index += groupSizes[i];
        }
        return index + row + 1;
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Besides unpausing, clearing fadingIn makes later render calls shrink the fade bars back to
     * 0.
     */
    public static void resume() {
        paused = false;
        fadingIn = false;
    }

    /**
     * Drops the map, actor, trigger and image references along with the static overlay. player,
     * boss, focus and spriteData are kept. loadMap and loadTileset must run again before render or
     * update, since both read these arrays.
     */
    public void release() {
        overlayImage = null;
        overlayGraphics = null;
        background = null;
        tiles = null;
        pathGroups = null;
        tileImages = null;
        tileSolid = null;
        sprites = null;
        platforms = null;
        effects = null;
        particles = null;
        spriteGroups = null;
        triggerRects = null;
        triggerGroups = null;
    }

    /**
     * A new stage starts at level 1, stage index 1, scroll mode 0 and snap mode 0, and holds no
     * map data until loadMap runs.
     */
    public Stage(SpriteData spriteData, int screenWidth, int screenHeight) {
        level = 1;
        setTile(1);
        this.spriteData = spriteData;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        scrollMode = 0;
        // saved is static, so building a stage clears it for every instance.
        saved = false;
        focus = null;
        setSnapMode(0);
    }

    public void loadMap(int mapId) throws IOException {
        // The resource name is built from the map id, so mapId 3 reads "/Stage3.a2m".
        String fileName = "/Stage" + mapId + ".a2m";
        InputStream raw = getClass().getResourceAsStream(fileName);
        DataInputStream in = new DataInputStream(raw);
        // The first int must equal this constant. Otherwise an IOException is thrown before any
        // field is changed.
        int magic = in.readInt();
        if (magic != 1347236417) {
            throw new IOException("Invalid Act2D map");
        }
        // Four header bytes are skipped without being read.
        in.skip(4L);
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        pixelWidth = mapWidth << 4;
        pixelHeight = mapHeight << 4;
        in.skip(4L);
        int flags = in.readInt();
        // Bit 0 selects the scroll mode, and bits 1 to 3 give a layout from 0 to 7. Any layout
        // other than 1 or 2 uses the default. On a 240x320 screen the default gives 80x213, layout
        // 1 gives 120x213 and layout 2 gives 120x106.
        scrollMode = flags & 1;
        layout = (flags & 14) >> 1;
        switch (layout) {
            default: {
                viewWidth = screenWidth / 3;
                viewHeight = screenHeight * 2 / 3;
                break;
            }
            case 1: {
                viewWidth = screenWidth / 2;
                viewHeight = screenHeight * 2 / 3;
                break;
            }
            case 2: {
                viewWidth = screenWidth / 2;
                viewHeight = screenHeight / 3;
            }
        }
        // One byte names the tile set that loadTileset later reads, so loadTileset must be called
        // after this method.
        tileSetIndex = in.read();
        // The whole grid is read in one call: mapWidth * mapHeight bytes in row-major order.
        tiles = new byte[mapWidth * mapHeight];
        in.readFully(tiles);
        int j;
        // Patch specific map cells for stages 1 and 2
        if (mapId == 2) {
            int[] cells1 = new int[]{12075, 12076, 12077, 12115, 12116, 12117, 12155, 12156, 12157, 12195, 12196, 12197, 12235, 12236, 12237};
            for (j = 0; j < cells1.length; j++) {
                // Only cells that still hold one of the three listed ids are rewritten. Cells
                // holding any other value are left as loaded.
                if (tiles[cells1[j]] != 71 && tiles[cells1[j]] != 72 && tiles[cells1[j]] != 70) continue;
                tiles[cells1[j]] = 69;
            }
            int[] cells2 = new int[]{12695, 12696, 12697, 12735, 12736, 12737, 12775, 12776, 12777, 12815, 12816, 12817, 12855, 12856, 12857};
            for (j = 0; j < cells2.length; j++) {
                if (tiles[cells2[j]] != 88 && tiles[cells2[j]] != 89 && tiles[cells2[j]] != 90) continue;
                tiles[cells2[j]] = 69;
            }
        } else if (mapId == 1) {
            int[] cells = new int[]{5562, 5563, 5564, 5618, 5619, 5620};
            for (j = 0; j < cells.length; j++) {
                if (tiles[cells[j]] != 72 && tiles[cells[j]] != 73 && tiles[cells[j]] != 74) continue;
                tiles[cells[j]] = 17;
            }
        }
        // Path groups are stored as a short count, then for each group a short length followed by
        // that many shorts.
        short groupCount = in.readShort();
        pathGroups = new short[groupCount][];
        int playerIndex = -1;
        for (j = 0; j < groupCount; j++) {
            short groupLen = in.readShort();
            pathGroups[j] = new short[groupLen];
            for (int k = 0; k < groupLen; k++) {
                pathGroups[j][k] = in.readShort();
            }
        }
        // Set before any actor is constructed, so every actor built below already sees this stage
        // as Actor.world.
        Actor.world = this;
        int spriteCount = in.readShort();
        // The array is one shorter than the record count, so the map must contain exactly one
        // player record (id 0), which is kept in player instead.
        sprites = new Actor[spriteCount - 1];
        boss = null;
        switchCount = 1;
        int platformCount = 0;
        int effectCount = 0;
        int s = 0;
        short ent;
        // Each record is 14 bytes: id, type, x and y as shorts, an int of flags and a short of
        // extra data. Records with an id not listed below create no actor.
        for (int t = 0; t < spriteCount; t++) {
            short spawnId = in.readShort();
            short spawnType = in.readShort();
            short spawnX = in.readShort();
            short spawnY = in.readShort();
            int spawnFlags = in.readInt();
            short spawnData = in.readShort();
            switch (spawnId) {
                case 0: {
                    playerIndex = t;
                    player = new Player2();
                    player.stage = this;
                    player.loadAnimations(spriteData);
                    // Spawn coordinates are shifted into 16.16 fixed point, matching the >> 16
                    // conversions back to pixels in update.
                    player.spawnX = spawnX << 16;
                    player.spawnY = spawnY << 16;
                    if ((spawnFlags & Player2.mirrorFlag) == 1) {
                        player.facing = -1;
                    } else {
                        player.facing = 1;
                    }
                    // The starting direction is kept separately from facing, which changes during
                    // play.
                    player.spawnDir = player.facing;
                    break;
                }
                case 1: {
                    sprites[s] = new Shooter(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags);
                    ++s;
                    break;
                }
                case 2: {
                    sprites[s] = new Award2(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags);
                    ++s;
                    // For id 2 records, type 1 adds to effectCount and type 0 adds to switchCount,
                    // which starts at 1.
                    if (spawnType == 1) {
                        ++effectCount;
                    }
                    if (spawnType != 0) break;
                    ++switchCount;
                    break;
                }
                case 3: {
                    sprites[s] = new PlatformEntity(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags, spawnData);
                    ++s;
                    ++platformCount;
                    break;
                }
                case 7: {
                    sprites[s] = new Award(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags);
                    ++s;
                    break;
                }
                case 9: {
                    sprites[s] = new Spinner(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags, spawnData);
                    ++s;
                    break;
                }
                case 6: {
                    sprites[s] = new Pickup(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags);
                    ++s;
                    break;
                }
                case 5: {
                    boss = new Boss(spriteData, spawnId, spawnType, spawnX, spawnY, spawnFlags);
                    sprites[s] = boss;
                    ++s;
                }
            }
        }
        player.overlay = null;
        // When a boss exists, the last id 2, type 5 actor in sprites order becomes its heart.
        if (boss != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].spawnId != 2 || sprites[i].type != 5) continue;
                boss.heart = (Award2) sprites[i];
            }
        }
        platforms = null;
        // platforms holds the PlatformEntity sprites in sprites order. player.platformIndex, set in
        // update, indexes this array.
        if (platformCount > 0) {
            int b = 0;
            platforms = new PlatformEntity[platformCount];
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].spawnId != 3) continue;
                platforms[b++] = (PlatformEntity) sprites[i];
            }
        }
        // Actor groups are stored as a byte count, then for each group a byte size followed by
        // short record indices. The indices are counted over all records, player included.
        int groups = in.read();
        if (groups > 0) {
            spriteGroups = new Actor[groups][];
            for (int g = 0; g < groups; g++) {
                int groupSize = in.read();
                spriteGroups[g] = new Actor[groupSize];
                for (int s2 = 0; s2 < groupSize; s2++) {
                    ent = in.readShort();
                    // The player entry is not stored in sprites, so later indices shift down
                    if (ent > playerIndex) {
                        --ent;
                    }
                    spriteGroups[g][s2] = sprites[ent];
                    // Every grouped actor is reset at load, which puts it in the state a trigger
                    // later wakes it from.
                    spriteGroups[g][s2].reset();
                }
            }
        }
        triggerRects = null;
        triggerGroups = null;
        // Triggers are stored as a short count, then for each trigger four shorts and one group
        // byte. The byte is read as 0 to 255, so no trigger starts with the fired bit set.
        short triggerCount = in.readShort();
        if (triggerCount > 0) {
            triggerRects = new short[triggerCount][4];
            triggerGroups = new short[triggerCount];
            for (ent = 0; ent < triggerCount; ent++) {
                triggerRects[ent][0] = in.readShort();
                triggerRects[ent][1] = in.readShort();
                triggerRects[ent][2] = in.readShort();
                triggerRects[ent][3] = in.readShort();
                triggerGroups[ent] = (short) in.read();
            }
        }
        in.close();
        in = null;
        // Fixed pools of 10 effects and 16 particles. render and update skip any slot whose type
        // is 0.
        effects = new Bullet[10];
        for (ent = 0; ent < effects.length; ent++) {
            effects[ent] = new Bullet(spriteData);
        }
        particles = new Bullet[16];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Bullet(spriteData);
        }
        // Makes the map id the current stage index. respawn runs last, after the player, actors
        // and pools all exist.
        setTile(mapId);
        player.respawn();
    }

    /**
     * Puts the actor in the first empty slot of the 16. When every slot is taken the actor is
     * silently not added, and the same actor can be added twice.
     */
    public void addSprite(Actor actor) {
        for (int i = 0; i < 16; i++) {
            if (GameScreen.actors[i] != null) continue;
            GameScreen.actors[i] = actor;
            break;
        }
    }

    /**
     * Matches by reference and clears only the first slot holding that actor.
     */
    public void removeSprite(Actor actor) {
        for (int i = 0; i < 16; i++) {
            if (GameScreen.actors[i] != actor) continue;
            GameScreen.actors[i] = null;
            break;
        }
    }

    /**
     * For stage 12 the screen is filled black. Otherwise the background is drawn at scrollX, plus
     * a second copy one wrapWidth to the left when scrollX is positive, or to the right when the
     * first copy ends inside the screen, so the gap is covered.
     */
    public void render(Graphics g) {
        int startX;
        int col;
        int row;
        if (tile == 12) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            background.draw(g, scrollX, scrollY, false, false);
            if (scrollX > 0) {
                background.draw(g, scrollX - wrapWidth, scrollY, false, false);
            } else if (scrollX + wrapWidth <= screenWidth) {
                background.draw(g, scrollX + wrapWidth, scrollY, false, false);
            }
        }
        // Tiles start at the camera's cell and sub-cell offset. With viewX 37, startCol is 2 and
        // the first column is drawn at x = -5.
        int drawX = startX = -(viewX & 0xF);
        int drawY = -(viewY & 0xF);
        int startCol = col = viewX >> 4;
        int startRow = row = viewY >> 4;
        while (drawY < screenHeight) {
            int tileId;
            // Cells outside the map and cells with id 0 are skipped. The & 0xFF makes ids 128 to
            // 255 index tileImages rather than go negative.
            if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && (tileId = tiles[row * mapWidth + col]) != 0) {
                g.drawImage(tileImages[tileId & 0xFF], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            drawX += 16;
            ++col;
            // A row ends once drawX reaches screenWidth, and the loop ends once drawY reaches
            // screenHeight, so partly visible cells at the right and bottom edges are still drawn.
            if (drawX < screenWidth) continue;
            drawX = startX;
            drawY += 16;
            col = startCol;
            ++row;
        }
        // Draw order: actors whose solid flag is clear, the flash overlay, the player, then actors
        // whose solid flag is set. The latter therefore appear over the player.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Actor s = sprites[i];
                if (s.solid) continue;
                s.render(g);
            }
        }
        if (flashing) {
            GameScreen.drawTiledBackground(g, 320, 6);
        }
        player.draw(g);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Actor s = sprites[i];
                if (!s.solid) continue;
                s.render(g);
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].type == 0) continue;
            effects[i].render(g);
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].type == 0) continue;
            particles[i].render(g);
        }
        // While fadingIn, the bars grow by one pixel per frame up to 16; otherwise they shrink to
        // 0. Once fadeBar is at 0 or above, this code keeps it at 0 or above.
        if (fadeBar >= 0) {
            if (fadingIn) {
                ++fadeBar;
                if (fadeBar > 16) {
                    fadeBar = 16;
                }
            } else {
                --fadeBar;
                if (fadeBar < 0) {
                    fadeBar = 0;
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, fadeBar);
            g.fillRect(0, screenHeight - fadeBar, screenWidth, fadeBar);
        }
    }

    /**
     * Sets both view and target, so the camera jumps there with no easing.
     */
    public void setTarget(int x, int y) {
        targetX = x;
        viewX = x;
        targetY = y;
        viewY = y;
    }

    /**
     * Resetting the timer makes the first update after this a full update, since 0 % 5 is 0.
     */
    public void startFlash() {
        flashing = true;
        flashTimer = 0;
    }

    public void stopFlash() {
        flashing = false;
    }

    public void update(int frameCount) {
        boolean doUpdate = true;
        if (flashing) {
            // While flashing, only updates where flashTimer is 0, 5, 10 and so on run particles,
            // most actors and the full player step. Effects still update every time.
            doUpdate = flashTimer % 5 == 0;
            ++flashTimer;
        }
        int i = 0;
        while (i < effects.length) {
            if (effects[i].type != 0) {
                effects[i].update();
            }
            ++i;
        }
        if (doUpdate) {
            i = 0;
            while (i < particles.length) {
                if (particles[i].type != 0) {
                    particles[i].update();
                }
                ++i;
            }
        }
        player.tick();
        player.updateLaunch();
        for (i = 0; i < sprites.length; i++) {
            Actor s = sprites[i];
            // Actors with id 7 and type 0 update every time, even while flashing.
            if (doUpdate || s.spawnId == 7 && s.type == 0) {
                s.update();
            }
            // The landing test applies only to non-flying platforms that can act and have offsets,
            // and only while the player is not moving up.
            if (s.spawnId != 3 || s.frameOffsets == null || !s.canAct || player.speedY < 0 || ((PlatformEntity) s).isFlying) continue;
            // Addition binds tighter than the shift, so this is the player's next position in
            // pixels: (posX + speedX) >> 16.
            int px = player.posX + player.speedX >> 16;
            int py = player.posY + player.speedY >> 16;
            int sy = (s.posY >> 16) + s.frameOffsets[1];
            int sx = (s.posX >> 16) + s.frameOffsets[0];
            int swidth = s.frameOffsets[2];
            // The player must be inside the platform's width and between its top and its top minus
            // its vertical speed. With velocityY of -3 << 16 that window covers pixels sy to sy +
            // 3. The match is stored as an index into platforms.
            if (px < sx || px > sx + swidth - 1 || py < sy || py > sy - (s.velocityY >> 16)) continue;
            int k = 0;
            while (k < platforms.length) {
                if (platforms[k] == s) {
                    player.platformIndex = k;
                    break;
                }
                ++k;
            }
        }
        // Runs after platformIndex has been chosen so that movement can use it. doUpdate is passed
        // through for the flash-frame case.
        player.moveWithCollision(doUpdate);
        if (player.active) {
            short[] pb = player.getCollisionBox();
            int pbx = (player.posX >> 16) + pb[0];
            int pby = (player.posY >> 16) + pb[1];
            for (int i2 = 0; i2 < sprites.length; i2++) {
                if (!sprites[i2].canAct) continue;
                Actor s = sprites[i2];
                int sx = (s.posX >> 16) + s.frame[0];
                int sy = (s.posY >> 16) + s.frame[1];
                // Boxes are {x, y, width, height} offsets from the pixel position. The strict
                // comparisons mean boxes that only touch at an edge do not overlap.
                if (pbx >= sx + s.frame[2] || pbx + pb[2] <= sx || pby >= sy + s.frame[3] || pby + pb[3] <= sy) continue;
                // Knockback direction is -1 when the actor is right of the player and 1 otherwise.
                switch (s.spawnId) {
                    case 3: {
                        if (player.invulnTimer > 0) break;
                        PlatformEntity p = (PlatformEntity) s;
                        if (p.damage > 0) {
                            player.takeDamage(p.damage, p.posX > player.posX ? -1 : 1);
                        }
                        if (p.isAttackType()) continue;
                        break;
                    }
                    case 5: {
                        if (player.invulnTimer > 0 || player.state == 16) break;
                        Boss b = (Boss) s;
                        player.takeDamage(b.damage, b.posX > player.posX ? -1 : 1);
                        break;
                    }
                    case 7: {
                        if (player.invulnTimer > 0) break;
                        Award item = (Award) s;
                        if (item.damage <= 0 || item.type == 31 && player.state == 16) break;
                        player.takeDamage(item.damage, item.posX > player.posX ? -1 : 1);
                        break;
                    }
                    case 9: {
                        if (player.invulnTimer > 0) break;
                        Spinner sp = (Spinner) s;
                        player.takeDamage(sp.damage, sp.posX > player.posX ? -1 : 1);
                        if (s.type != 0) break;
                        break;
                    }
                    case 1: {
                        if (player.invulnTimer > 0 || player.state == 16) break;
                        Shooter sh = (Shooter) s;
                        if (sh.type == 3 && (player.state == 18 || player.state == 19 || player.state == 17) && sh.stateIndex != 4 && sh.stateIndex != 5) break;
                        player.takeDamage(sh.damage, sh.posX > player.posX ? -1 : 1);
                        break;
                    }
                }
                // A break leaves only the switch, so onHit runs for every overlapping actor even
                // when no damage was dealt. Only the continue for attack-type platforms skips it.
                s.onHit();
            }
            // Particles can hurt the player only while it is not invulnerable. Their bounce fields
            // are cleared before onCollide.
            if (player.invulnTimer <= 0) {
                i = 0;
                while (i < particles.length) {
                    if (particles[i].type != 0 && particles[i].canAct) {
                        Bullet h = particles[i];
                        int hx = (h.posX >> 16) + h.frame[0];
                        int hy = (h.posY >> 16) + h.frame[1];
                        if (pbx < hx + h.frame[2] && pbx + pb[2] > hx && pby < hy + h.frame[3] && pby + pb[3] > hy) {
                            player.takeDamage(h.damage, h.posX > player.posX ? -1 : 1);
                            h.bounceDir = 0;
                            h.bounceCount = 0;
                            h.onCollide();
                        }
                    }
                    ++i;
                }
            }
        }
        if (triggerRects != null) {
            int px = player.posX >> 16;
            int py = player.posY >> 16;
            for (int t = 0; t < triggerRects.length; t++) {
                // Bit 0x8000 marks a trigger that has already fired
                if ((triggerGroups[t] & 0x8000) != 0) continue;
                short[] tr = triggerRects[t];
                if (px < tr[0] || px >= tr[0] + tr[2] || py < tr[1] || py >= tr[1] + tr[3]) continue;
                // Fired triggers were skipped above, so the group value here has no high bit and
                // indexes spriteGroups directly.
                Actor[] group = spriteGroups[triggerGroups[t]];
                for (int k = 0; k < group.length; k++) {
                    Actor s = group[k];
                    if (s.spawnId == 3) {
                        PlatformEntity p = (PlatformEntity) s;
                        if (p.segmentCount > 0) {
                            p.startSegment(0);
                        }
                        s.wake();
                        continue;
                    }
                    if (s.spawnId == 1) {
                        if (s.stateIndex == 6) continue;
                        if (s.type == 0) {
                            s.canAct = false;
                        }
                        s.wake();
                        continue;
                    }
                    if (s.spawnId == 7) {
                        Award item = (Award) s;
                        s.wake();
                        item.applyTypeDefaults();
                        // After applyTypeDefaults, items of types 6 to 9, 36 and 37 are also
                        // placed on the shared GameScreen.actors list.
                        if (item.type >= 6 && item.type <= 9 || item.type == 36 || item.type == 37) {
                            addSprite(s);
                        }
                        if (item.type != 31) continue;
                        item.onHit();
                        continue;
                    }
                    s.wake();
                }
                // Marks the trigger as fired, and the break lets at most one trigger fire per
                // update.
                triggerGroups[t] = (short) (triggerGroups[t] | 0x8000);
                break;
            }
        }
        // Each active effect is tested against the boss, shooters and id 7 items of type 31, then
        // against every particle.
        for (int i3 = 0; i3 < effects.length; i3++) {
            if (effects[i3].type == 0 || !effects[i3].canAct) continue;
            Bullet h = effects[i3];
            int hx = (h.posX >> 16) + h.frame[0];
            int hy = (h.posY >> 16) + h.frame[1];
            int bossIndex = -1;
            int j2 = 0;
            while (j2 < sprites.length) {
                if (sprites[j2].canAct) {
                    switch (sprites[j2].spawnId) {
                        case 5: {
                            Boss b = (Boss) sprites[j2];
                            int sx = (b.posX >> 16) + b.frameOffsets[0];
                            int sy = (b.posY >> 16) + b.frameOffsets[1];
                            if (hx < sx + b.frameOffsets[2] && hx + h.frame[2] > sx && hy < sy + b.frameOffsets[3] && hy + h.frame[3] > sy) {
                                b.takeDamage(h.damage);
                                h.onCollide();
                            }
                            break;
                        }
                        case 1: {
                            if (sprites[j2].canAct) {
                                Shooter sh = (Shooter) sprites[j2];
                                int sx = (sh.posX >> 16) + sh.frameOffsets[0];
                                int sy = (sh.posY >> 16) + sh.frameOffsets[1];
                                if (hx < sx + sh.frameOffsets[2] && hx + h.frame[2] > sx && hy < sy + sh.frameOffsets[3] && hy + h.frame[3] > sy) {
                                    sh.onHurt();
                                    sh.facing = h.posX > sh.posX ? 1 : -1;
                                    h.onCollide();
                                    if (sh.type == 3) {
                                        sh.setState(5);
                                        sh.canAct = false;
                                    }
                                }
                            }
                            break;
                        }
                        case 7: {
                            Award item = (Award) sprites[j2];
                            if (item.type != 31) break;
                            int sx = (item.posX >> 16) + item.frameOffsets[0];
                            int sy = (item.posY >> 16) + item.frameOffsets[1];
                            if (hx < sx + item.frameOffsets[2] && hx + h.frame[2] > sx && hy < sy + item.frameOffsets[3] && hy + h.frame[3] > sy) {
                                item.onHit();
                                h.onCollide();
                                break;
                            }
                            break;
                        }
                    }
                    // This break leaves the whole actor scan, so once the effect reaches state 5
                    // it hits nothing further in this update.
                    if (h.stateIndex == 5) break;
                }
                // Records the id 5, type 2 actor, but only among the actors reached before the
                // scan stops.
                if (sprites[j2].spawnId == 5 && sprites[j2].type == 2) {
                    bossIndex = j2;
                }
                ++j2;
            }
            j2 = 0;
            // An effect overlapping a type 9 particle passes its damage to the actor recorded in
            // bossIndex, if one was found. Other particles it overlaps receive onCollide
            // themselves.
            while (j2 < particles.length) {
                Bullet f = particles[j2];
                if (f.frameOffsets != null) {
                    int fx = (f.posX >> 16) + f.frameOffsets[0];
                    int fy = (f.posY >> 16) + f.frameOffsets[1];
                    boolean hit = hx < fx + f.frameOffsets[2] && hx + h.frame[2] > fx && hy < fy + f.frameOffsets[3] && hy + h.frame[3] > fy;
                    if (hit) {
                        if (f.type == 9) {
                            if (bossIndex >= 0) {
                                ((Boss) sprites[bossIndex]).takeDamage(h.damage);
                                h.onCollide();
                            }
                        } else {
                            f.onCollide();
                        }
                    }
                }
                ++j2;
            }
        }
        // getAttackBox gives null when there is no attack. The first actor hit ends the scan, so
        // one attack affects at most one actor per update.
        short[] ab = player.getAttackBox();
        if (ab != null) {
            int bx = (player.posX >> 16) + ab[0];
            int by = (player.posY >> 16) + ab[1];
            boolean hit = false;
            int t = 0;
            while (t < sprites.length) {
                if (sprites[t].canAct) {
                    switch (sprites[t].spawnId) {
                        case 5: {
                            if (!sprites[t].canAct) break;
                            Boss b = (Boss) sprites[t];
                            int sx = (b.posX >> 16) + b.frameOffsets[0];
                            int sy = (b.posY >> 16) + b.frameOffsets[1];
                            if (bx >= sx + b.frameOffsets[2] || bx + ab[2] <= sx || by >= sy + b.frameOffsets[3] || by + ab[3] <= sy) break;
                            player.knockBack();
                            hit = true;
                            break;
                        }
                        case 7: {
                            Actor it;
                            if (!sprites[t].canAct || (it = sprites[t]).type != 31 && it.type != 33) break;
                            int sx = (it.posX >> 16) + it.frameOffsets[0];
                            int sy = (it.posY >> 16) + it.frameOffsets[1];
                            if (bx >= sx + it.frameOffsets[2] || bx + ab[2] <= sx || by >= sy + it.frameOffsets[3] || by + ab[3] <= sy) break;
                            ((Award) it).onCancel();
                            hit = true;
                            break;
                        }
                        case 1: {
                            if (!sprites[t].canAct) break;
                            Shooter sh = (Shooter) sprites[t];
                            int sx = (sh.posX >> 16) + sh.frameOffsets[0];
                            int sy = (sh.posY >> 16) + sh.frameOffsets[1];
                            if (bx >= sx + sh.frameOffsets[2] || bx + ab[2] <= sx || by >= sy + sh.frameOffsets[3] || by + ab[3] <= sy) break;
                            sh.onHurt();
                            sh.facing = player.posX <= sh.posX ? -1 : 1;
                            player.knockBack();
                            hit = true;
                        }
                    }
                    if (hit) break;
                }
                ++t;
            }
        }
        // The camera moves at most speed pixels per axis per update. With dx 50 it moves 7, and
        // with dx 3 it lands on the target.
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        if (dx != 0) {
            int speed = 7;
            if (snapMode == 1) {
                // The snap test reads the raw distances on both axes, so snap mode ends only when
                // both are within 7 pixels.
                if (Math.abs(dx) <= 7 && Math.abs(dy) <= 7) {
                    snapMode = 0;
                }
                speed = 20;
            }
            if (dx > 0) {
                if (dx < speed) {
                    viewX = targetX;
                } else {
                    viewX += speed;
                    // dx is clamped to the step actually taken, because the background scroll
                    // below uses it.
                    dx = speed;
                }
            } else if (-dx < speed) {
                viewX = targetX;
            } else {
                viewX -= speed;
                dx = -speed;
            }
        }
        if (dy != 0) {
            int speed = 7;
            if (snapMode == 1) {
                if (Math.abs(dx) <= 7 && Math.abs(dy) <= 7) {
                    snapMode = 0;
                }
                speed = 20;
            }
            if (dy > 0) {
                if (dy < speed) {
                    viewY = targetY;
                } else {
                    viewY += speed;
                }
            } else if (-dy < speed) {
                viewY = targetY;
            } else {
                viewY -= speed;
            }
        }
        if (tile != 12) {
            // Background scrolls at half the camera speed (parallax)
            if (scrollMode == 0) {
                // Half of the camera step, rounded down by the arithmetic shift. A step of 7 moves
                // the background 3 pixels left, and a step of -7 moves it 4 pixels right.
                scrollX += -(dx * 32768 >> 16);
                // Java's % keeps the sign of scrollX, and wrapWidth must be non-zero here.
                scrollX %= wrapWidth;
            } else if (scrollMode == 1) {
                // Mode 1 also drifts the background 3 pixels left on every update, wrapping once a
                // full width has passed.
                scrollX -= 3 + (dx * 32768 >> 16);
                if (scrollX <= -wrapWidth) {
                    scrollX += wrapWidth;
                }
            }
            // Maps the camera's vertical range onto the background's range. With bottomLimit 400,
            // screenHeight 200, pixelHeight 1200 and viewY 500, this gives 200 * 500 / 1000 = 100,
            // so scrollY becomes -100.
            scrollY = (bottomLimit - screenHeight) * viewY / (pixelHeight - screenHeight);
            scrollY = 0 - scrollY;
        }
        // The player dies once its pixel y is 80 or more below the bottom of the view.
        if ((player.posY >> 16) >= viewY + screenHeight + 80) {
            player.die();
        }
    }

    public void setSnapMode(int mode) {
        snapMode = mode;
    }

    /**
     * Returns true only when cell (x, y) is solid, the cell above it is not, and the neighbouring
     * column is clear for the three rows from y to y + 2.
     */
    public boolean canMove(int x, int y, int direction) {
        int tileIdx;
        int tileUp;
        int sideBelow;
        int sideBelow2;
        // The row limits keep the reads of row y-1 and row y+2 inside the tile array, and the
        // column limits keep the neighbouring column inside the map.
        if (x < 0 || x >= mapWidth || x - direction < 0 || x - direction >= mapWidth || y >= mapHeight - 2 || y <= 0) {
            return false;
        }
        int tileDown = tiles[tileIdx = y * mapWidth + x] & 0xFF;
        if (tileSolid[tileUp = tiles[tileIdx - mapWidth] & 0xFF] != 0 || tileSolid[tileDown] == 0) {
            return false;
        }
        // Direction -1 checks column x + 1, and any other direction checks column x - 1.
        if (direction == -1) {
            tileDown = tiles[tileIdx + 1] & 0xFF;
            sideBelow = tiles[tileIdx + 1 + mapWidth] & 0xFF;
            sideBelow2 = tiles[tileIdx + 1 + mapWidth + mapWidth] & 0xFF;
        } else {
            tileDown = tiles[tileIdx - 1] & 0xFF;
            sideBelow = tiles[tileIdx - 1 + mapWidth] & 0xFF;
            sideBelow2 = tiles[tileIdx - 1 + mapWidth + mapWidth] & 0xFF;
        }
        if (tileSolid[tileDown] != 0 || tileSolid[sideBelow] != 0 || tileSolid[sideBelow2] != 0) {
            return false;
        }
        return true;
    }

    /**
     * The header gives its length and then one tile count per set. Each set holds tileCount + 1
     * solidity bytes, index 0 included, so this set's bytes start count + tileSetIndex bytes after
     * the header. The skip does not take off the tileSetIndex count bytes read before it; they
     * make up the one byte that each earlier set adds.
     */
    public void loadTileset() throws IOException {
        InputStream raw = getClass().getResourceAsStream("/t.tsl");
        int headerLen = raw.read();
        int count = 0;
        for (int i = 0; i < tileSetIndex; i++) {
            count += raw.read();
        }
        // With earlier sets of 10 and 20 tiles, count is 30 and the skip is headerLen - 1 + 30
        // bytes.
        tileCount = raw.read();
        raw.skip(headerLen - 1 + count);
        // Both arrays hold tileCount + 1 entries so tile ids 1 to tileCount index them directly,
        // with slot 0 standing for empty.
        tileSolid = new byte[tileCount + 1];
        new DataInputStream(raw).readFully(tileSolid);
        raw.close();
        raw = null;
        tileImages = new Image[tileCount + 1];
        // A single id range from 1 to tileCount is passed, with the earlier sets' tile total as
        // its offset.
        int[][] groups = new int[1][2];
        groups[0][0] = 1;
        groups[0][1] = tileCount;
        GameCanvas.loadSprites(tileImages, groups, new int[]{count}, "/ti", "/tp", "/td");
    }

    public void saveProgress() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // The record holds two ints, 8 bytes in all: the stage index, then the level.
            out.writeInt(tile);
            out.writeInt(level);
            byte[] data = buf.toByteArray();
            out.close();
            buf.close();
            buf = null;
            out = null;
            RecordStore rs = RecordStore.openRecordStore("bolt", true);
            try {
                // A record store's first record gets id 1, so the first save adds it and every
                // later save overwrites record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            // saved is set only after a successful write. Any exception is dropped, leaving saved
            // unchanged.
            saved = true;
        } catch (Exception e) {
        }
    }

    public void loadProgress() {
        try {
            // Opening with false fails when no store exists. The catch then leaves tile, level and
            // saved as they were.
            RecordStore rs = RecordStore.openRecordStore("bolt", false);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            rs = null;
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buf);
            // Reads the two ints in the order saveProgress wrote them: stage index, then level.
            for (int i = 0; i < 2; i++) {
                saveData[i] = in.readInt();
            }
            setTile(saveData[0]);
            level = saveData[1];
            in.close();
            buf.close();
            data = null;
            buf = null;
            in = null;
            saved = true;
        } catch (Exception e) {
        }
    }

    /**
     * Returns to level 1 and stage index 1, and zeroes the loaded save values. The record store
     * itself is not touched.
     */
    public void reset() {
        level = 1;
        setTile(1);
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
    }

    /**
     * Setting type to 0 frees every bullet slot, since render and update skip type 0. All 16
     * shared actor slots are emptied as well.
     */
    public void clearSprites() {
        for (int i = 0; i < particles.length; i++) {
            particles[i].type = 0;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i].type = 0;
        }
        for (int i = 0; i < 16; i++) {
            GameScreen.actors[i] = null;
        }
    }
}
