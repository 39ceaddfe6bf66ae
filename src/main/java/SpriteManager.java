/*
 * Keeps per-level tables of entity records read from a binary block and streams sprites in and out
 * of a fixed pool of 100 as each record's bounding box enters or leaves a 240x260 camera window. A
 * sprite's live state is written back into workData when it is removed and read again when it is
 * spawned. backupData holds a checkpoint and rawData the loaded copy that restart copies back. The
 * player and staticSprite are shared objects placed in the tables and never given back to the
 * pool. Every method indexes by GameCanvas.currentLevel, so load must have run for that level
 * first.
 */
import java.io.InputStream;

public class SpriteManager {
    static Hero player = new Hero();
    static Sprite staticSprite = new Sprite();

    /**
     * The per-level arrays below each have eight slots, indexed by level.
     */
    static int[] entryCount = new int[8];
    static Sprite[][] sprites = new Sprite[8][];
    /**
     * Per entry, four values read from record bytes 10, 12, 14 and 16; inView uses them as min X,
     * min Y, max X and max Y.
     */
    static int[][][] bounds = new int[8][][];
    /**
     * Byte offset of each entry's record within workData, used by loadState and saveState.
     */
    static int[][] offsets = new int[8][];
    /**
     * rawData keeps the bytes as loaded, workData the live state, and backupData the last
     * checkpoint.
     */
    static byte[][] rawData = new byte[8][];
    static byte[][] workData = new byte[8][];
    static byte[][] backupData = new byte[8][];
    static SpriteSheet[] sheets;
    static boolean ready;
    private int barWidth;
    private int energyWidth;
    static int cameraX;
    static int cameraY;
    static int shakeTicks;
    static Sprite target;
    /**
     * Sprites for the remaining entries come from this pool; poolOwner holds the entry index a
     * slot serves and poolInUse whether it is taken.
     */
    static Sprite[] pool = new Sprite[100];
    static short[] poolOwner = new short[100];
    static boolean[] poolInUse = new boolean[100];

    public SpriteManager() {
        for (int i = 0; i < 100; i++) {
            pool[i] = new Sprite();
            poolOwner[i] = -1;
            poolInUse[i] = false;
        }
    }

    public int load(InputStream stream, int size) throws Exception {
        int level = GameCanvas.currentLevel;
        // All three buffers are reallocated at the stream's size, so loading a level again
        // discards its earlier state and checkpoint.
        rawData[level] = new byte[size];
        workData[level] = new byte[size];
        backupData[level] = new byte[size];
        GameCanvas.readBytes(stream, workData[level], 0, size);
        System.arraycopy(workData[level], 0, rawData[level], 0, size);
        // The first two bytes give the entry count, and records start at offset 2.
        entryCount[level] = GameCanvas.readUnsignedShort(workData[level], 0);
        bounds[level] = new int[entryCount[level]][];
        sprites[level] = new Sprite[entryCount[level]];
        offsets[level] = new int[entryCount[level]];
        // Every sprite slot is still null here, so this only copies the freshly read bytes into
        // backupData as the first checkpoint.
        backupState(true);
        int pos = 2;
        for (int i = 0; i < entryCount[level]; i++) {
            offsets[level][i] = pos;
            // Byte 2 of a record is its type. Type 7 maps to the shared player. Type 6 with bit 4
            // of byte 4 set maps to staticSprite, but not on level 0.
            if (workData[level][pos + 2] == 7) {
                sprites[level][i] = player;
            } else if (level != 0 && workData[level][pos + 2] == 6 && (workData[level][pos + 4] & 4) != 0) {
                sprites[level][i] = staticSprite;
            }
            bounds[level][i] = new int[4];
            bounds[level][i][0] = GameCanvas.readUnsignedShort(workData[level], pos + 10);
            bounds[level][i][1] = GameCanvas.readUnsignedShort(workData[level], pos + 12);
            bounds[level][i][2] = GameCanvas.readUnsignedShort(workData[level], pos + 14);
            bounds[level][i][3] = GameCanvas.readUnsignedShort(workData[level], pos + 16);
            // Each record starts with a two-byte length that excludes itself. Example: a record at
            // pos 2 with length 20 puts the next one at 24.
            pos += 2 + GameCanvas.readUnsignedShort(workData[level], pos);
        }
        // Returns the offset just past the last record.
        return pos;
    }

    /**
     * Drops sheet images and every pooled sprite without saving its state, keeping only the shared
     * player and staticSprite in the tables.
     */
    public void reset() {
        int level = GameCanvas.currentLevel;
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].image = null;
            }
        }
        if (sprites[level] != null) {
            for (int i = 0; i < entryCount[level]; i++) {
                if (sprites[level][i] != null && !sprites[level][i].equals(player) && !sprites[level][i].equals(staticSprite)) {
                    sprites[level][i] = null;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            poolOwner[i] = -1;
            poolInUse[i] = false;
        }
    }

    /**
     * Takes a pool sprite for the entry and fills it from the entry's record. This needs a free
     * pool slot.
     */
    static Sprite spawn(int index) {
        int level = GameCanvas.currentLevel;
        Sprite sprite = allocSprite(index);
        sprites[level][index] = sprite;
        sprite.loadState(workData[level], offsets[level][index]);
        // Type 6 sprites with subType 8 to 12 or 16 are linked to staticSprite, and type 8 sprites
        // start with setState(1, 1).
        if (sprite.type == 6 && (sprite.subType >= 8 && sprite.subType <= 12 || sprite.subType == 16)) {
            sprite.link = staticSprite;
        } else if (sprite.type == 8) {
            sprite.setState(1, 1);
        }
        return sprite;
    }

    public void remove(int index) {
        int level = GameCanvas.currentLevel;
        // State is saved before the slot is cleared, so a later spawn of the same entry resumes
        // where it left off.
        sprites[level][index].saveState(workData[level], offsets[level][index]);
        // Clears the camera target if it is this sprite, so updateCamera stops following a sprite
        // that has gone back to the pool.
        if (target != null && target.equals(sprites[level][index])) {
            target = null;
        }
        sprites[level][index] = null;
        freeSprite(index);
    }

    /**
     * With save true, writes every live sprite into workData and copies the result to backupData
     * as a checkpoint. With false, restores workData from the checkpoint and drops all pooled
     * sprites; they respawn from the restored records on the next update.
     */
    static void backupState(boolean save) {
        int level = GameCanvas.currentLevel;
        if (save) {
            if (staticSprite != null) {
                // flags[3] is the flag drawSprites and findTarget check before using a sprite.
                staticSprite.flags[3] = false;
            }
            for (int i = 0; i < entryCount[level]; i++) {
                if (sprites[level][i] != null) {
                    sprites[level][i].saveState(workData[level], offsets[level][i]);
                }
            }
            System.arraycopy(workData[level], 0, backupData[level], 0, workData[level].length);
            return;
        }
        System.arraycopy(backupData[level], 0, workData[level], 0, workData[level].length);
        for (int i = 0; i < entryCount[level]; i++) {
            if (sprites[level][i] != null && !sprites[level][i].equals(player) && !sprites[level][i].equals(staticSprite)) {
                sprites[level][i] = null;
                freeSprite(i);
            }
        }
        if (staticSprite != null) {
            staticSprite.flags[3] = false;
        }
        target = null;
    }

    /**
     * Starts the level over from the loaded data. It reattaches sheet images, resets both buffers
     * from rawData, resets the shared sprites, snaps the camera and spawns whatever is already in
     * view.
     */
    public void restart() {
        int level = GameCanvas.currentLevel;
        for (int i = 0; i < sheets.length; i++) {
            sheets[i].selectImage();
        }
        System.arraycopy(rawData[level], 0, workData[level], 0, rawData[level].length);
        System.arraycopy(rawData[level], 0, backupData[level], 0, rawData[level].length);
        staticSprite.clear();
        player.clear();
        player.reset();
        for (int i = 0; i < entryCount[level]; i++) {
            Sprite sprite = sprites[level][i];
            if (sprite != null) {
                // Sprites still in the table, such as the player and staticSprite after reset,
                // reload their state from the fresh records.
                sprite.loadState(workData[level], offsets[level][i]);
            }
        }
        target = null;
        // The camera must be placed before the inView loop below, which tests against it.
        updateCamera(true);
        for (int i = 0; i < entryCount[level]; i++) {
            if (inView(cameraX, cameraY, i) && sprites[level][i] == null) {
                spawn(i);
            }
        }
        barWidth = 0;
        energyWidth = 0;
        player.activate(true);
    }

    public void drawSprites() {
        int level = GameCanvas.currentLevel;
        for (int i = 0; i < entryCount[level]; i++) {
            Sprite sprite = sprites[level][i];
            if (sprite != null && sprite.flags[3]) {
                // Passing cameraY - 30 puts world row cameraY at screen row 30, below the 30-pixel
                // HUD strip drawn by drawHud.
                sprite.render(cameraX, cameraY - 30);
            }
        }
        // drawFrame leaves a narrow clip set, so the full 240x320 clip is restored before the HUD
        // is drawn.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        if (player != null) {
            drawHud();
        }
    }

    /**
     * Draws the health bar and, when allowed, the energy bar in a black strip across the top 30
     * rows.
     */
    private void drawHud() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 30);
        int startX = 24;
        int y = 9;
        int barH = 6;
        int maxWidth = 95;
        // Both health widths scale 95 pixels over 7 lives. Example: lives 3 gives barWidth 95*3/7
        // = 40, and maxLives 7 gives the 95-pixel outline.
        int curMax = maxWidth * player.maxLives / 7;
        barWidth = maxWidth * player.lives / 7;
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.fillRect(startX, y, barWidth, barH);
        GameCanvas.screenGraphics.setColor(2097152);
        // The part from the current to the maximum width is filled in a second color, so lost
        // health stays visible.
        GameCanvas.screenGraphics.fillRect(startX + barWidth, y, curMax - barWidth, barH);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.drawRect(startX - 1, y - 1, curMax, barH);
        if (Hero.items[2] <= 0) {
            return;
        } else {
            // Energy widths scale 95 pixels over 100. Example: energy 50 gives 47.
            int maxEnergyWidth = maxWidth * player.maxEnergy / 100;
            int newEnergyWidth = maxWidth * player.energy / 100;
            if (Hero.items[2] <= 0) {
                return;
            }
            // Blinks the energy bar every 600 time units when it is below 40% of its maximum or
            // gameState is 19. Divides by maxEnergyWidth, so a maxEnergy that gives 0 throws.
            if (GameCanvas.now % 600L > 300L && (newEnergyWidth * 10 / maxEnergyWidth < 4 || GameCanvas.gameState == 19)) {
                System.out.println("not draw energy1");
                return;
            }
            // The energy bar is drawn when gameState is outside 1, 21, 3, 17 and 19, or the
            // level's unlock entry is 0, or the level is above 1.
            if (GameCanvas.gameState != 1 && GameCanvas.gameState != 21 && GameCanvas.gameState != 3 && GameCanvas.gameState != 17 && GameCanvas.gameState != 19
                    || GameCanvas.levelUnlocked[GameCanvas.currentLevel] == 0 || GameCanvas.currentLevel > 1) {
                if (GameCanvas.gameState == 0) {
                    if (Hero.items[2] <= 0 && GameCanvas.currentLevel <= 1) {
                        return;
                    }
                }
                try {
                    // Energy bar sits below the health bar
                    int offsetY = 10;
                    energyWidth = newEnergyWidth;
                    GameCanvas.screenGraphics.setColor(33008);
                    GameCanvas.screenGraphics.fillRect(startX, y + offsetY, energyWidth, barH);
                    GameCanvas.screenGraphics.setColor(4128);
                    GameCanvas.screenGraphics.fillRect(startX + energyWidth, y + offsetY, maxEnergyWidth - energyWidth, barH);
                    GameCanvas.screenGraphics.setColor(16777215);
                    GameCanvas.screenGraphics.drawRect(startX - 1, y - 1 + offsetY, maxEnergyWidth, barH);
                    System.out.println("draw energy");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
            System.out.println("not draw energy2");
        }
    }

    /**
     * Scans entries from last to first and returns the highest-indexed flagged sprite of type 3,
     * 4, 6 or 7, other than the given one, that hitTest reports touching. Returns null if none
     * does.
     */
    static Sprite findTarget(Sprite sprite) {
        int level = GameCanvas.currentLevel;
        for (int i = entryCount[level] - 1; i >= 0; i--) {
            Sprite other = sprites[level][i];
            if (other != null && other.flags[3] && other != sprite && (other.type == 3 || other.type == 7 || other.type == 4 || other.type == 6) && sprite.hitTest(other)) {
                return other;
            }
        }
        return null;
    }

    static boolean hasThreat(Sprite sprite) {
        int level = GameCanvas.currentLevel;
        for (int i = entryCount[level] - 1; i >= 0; i--) {
            Sprite other = sprites[level][i];
            // Positions are fixed point with 8 fractional bits, so 2048 is 8 pixels. A sprite more
            // than 8 pixels below the given one does not count.
            if (other != null && other.flags[3] && (other.type == 7 || other.type == 8 || other.type == 6) && sprite.isNear(other) && other.posY - sprite.posY < 2048) {
                return true;
            }
        }
        return false;
    }

    public void update() {
        int level = GameCanvas.currentLevel;
        // Each entry is spawned when its box enters the view and removed when it leaves. The
        // exceptions are sprites with flags[2] set and the shared player and staticSprite, which
        // stay.
        for (int i = entryCount[level] - 1; i >= 0; i--) {
            Sprite sprite = sprites[level][i];
            boolean inView = inView(cameraX, cameraY, i);
            if (inView) {
                if (sprite == null) {
                    sprite = spawn(i);
                }
            } else if (sprite != null && !sprite.flags[2] && !sprite.equals(player) && !sprite.equals(staticSprite)) {
                // Before a type 8, subType 3 sprite is removed, its partner's link back to it is
                // cleared.
                if (sprite.type == 8 && sprite.subType == 3 && sprite.link != null) {
                    sprite.link.link = null;
                }
                remove(i);
                sprite = null;
            }
            if (sprite != null) {
                sprite.update(cameraX, cameraY);
            }
        }
        // The camera moves only after all sprites have updated, so it follows this frame's player
        // position.
        updateCamera(false);
    }

    boolean inView(int x, int y, int index) {
        int level = GameCanvas.currentLevel;
        // True when the window from x to x+240 and y to y+260 overlaps the entry's box, edges
        // included. Example: x 100 and a min X of 340 still counts, since 100+240 is not below
        // 340.
        return !(x > bounds[level][index][2] || y > bounds[level][index][3] || x + 240 < bounds[level][index][0] || y + 260 < bounds[level][index][1]);
    }

    /**
     * x and y are in pixels. The test zone is 28 pixels wide, left of x when not mirrored and
     * right of it when mirrored, and runs from y to y+54 vertically. Only flagged sprites of type
     * 8 or 6 are checked.
     */
    static boolean hitsEnemy(int y, int x, boolean mirrored) {
        int level = GameCanvas.currentLevel;
        for (int i = 0; i < entryCount[level]; i++) {
            Sprite sprite = sprites[level][i];
            if (sprite != null && sprite.flags[3]) {
                if (sprite.type == 8) {
                    int spriteX = sprite.posX >> 8;
                    int spriteY = sprite.posY >> 8;
                    // Example: with x 200 and not mirrored, a type 8 sprite hits when spriteX+34
                    // is between 172 and 200, that is spriteX 139 to 165.
                    if (spriteY > y && spriteY - 32 < y + 54 && (!mirrored && spriteX + 34 < x && spriteX + 34 > x - 28 || mirrored && spriteX > x && spriteX < x + 28)) {
                        return true;
                    }
                } else if (sprite.type == 6) {
                    int spriteX = sprite.posX >> 8;
                    int spriteY = sprite.posY >> 8;
                    if (spriteY > y && spriteY - 44 < y + 54 && (!mirrored && spriteX - 12 < x && spriteX + 12 > x - 28 || mirrored && spriteX + 12 > x && spriteX - 12 < x + 28)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Claims the lowest free slot, records the owning entry index and clears the sprite. Returns
     * null when all 100 slots are taken.
     */
    static Sprite allocSprite(int entityIndex) {
        for (int i = 0; i < 100; i++) {
            if (!poolInUse[i]) {
                poolOwner[i] = (short) entityIndex;
                poolInUse[i] = true;
                pool[i].clear();
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Releases the first slot recorded for this entry index. An index that owns no slot leaves the
     * pool unchanged.
     */
    static void freeSprite(int entityIndex) {
        for (int i = 0; i < 100; i++) {
            if (poolOwner[i] == entityIndex) {
                poolInUse[i] = false;
                pool[i].clear();
                return;
            }
        }
    }

    // Ease camera movement - returns step size based on how far from target
    private static int smoothStep(int delta, int speed) {
        // A delta no larger than the speed is returned whole, so the camera snaps onto a close
        // target. Example: delta 40 and speed 0 give 4. Delta 40 and speed 3 become 37, then 4,
        // then 4+3 = 7.
        if (Math.abs(delta) > Math.abs(speed)) {
            // Affect delta with speed for momentum
            if (speed != 0 && delta / speed > 0) {
                delta -= speed;
            }
            if (delta > 0) {
                // Gradual acceleration based on distance
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 32) {
                    delta = 2;
                } else {
                    delta = 4;
                }
                if (speed > 0) {
                    delta += speed;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -32) {
                    delta = -2;
                } else {
                    delta = -4;
                }
                if (speed < 0) {
                    delta += speed;
                }
            }
        }
        return delta;
    }

    // Adjust camera position based on player and target locations
    static void updateCamera(boolean instant) {
        int targetX = -1;
        int targetY = -1;

        if (target != null) {
            // Distance between player and target
            int dx = player.posX - target.posX >> 8;
            // The shift comes after the subtraction, so dx and dy are pixel distances.
            int dy = player.posY - target.posY >> 8;

            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }

            // The midpoint view is used only while both sprites can fit on screen together.
            // Otherwise the camera falls back to following the player.
            if (dx < 180 && dy < 195) {
                // Center between player and target
                targetX = ((player.posX + target.posX) / 2 >> 8) - 120 - cameraX;
                targetY = ((player.posY + target.posY) / 2 >> 8)
                        + (player.frameBox()[3] + player.frameBox()[1]) / 2
                        - 130 - cameraY;
            } else {
                targetX = -1;
                targetY = -1;
            }
        }

        // Default follow player if not using target
        if (targetX == -1) {
            targetX = (player.posX >> 8) - 120;
            targetY = (player.posY >> 8)
                    + (player.frameBox()[3] + player.frameBox()[1]) / 2
                    - 130;

            targetX += Hero.cameraOffsetX - cameraX;

            targetY += Hero.cameraOffsetY - cameraY;
        }

        if (instant) {
            GameCanvas.mapDirty = true;
            // An instant move adds the whole delta and sets mapDirty.
            cameraX += targetX;
            cameraY += targetY;
        } else {
            if (!Hero.stunned) {
                cameraX += smoothStep(targetX, player.velocityX >> 8);
                cameraY += smoothStep(targetY, player.velocityY >> 8);

                if (shakeTicks > 0) {
                    // Shake alternates +8 and -8 pixels each tick until shakeTicks reaches 0.
                    cameraY += shakeTicks % 2 == 1 ? 8 : -8;
                    shakeTicks--;
                }
            }
        }

        // Clamp to level bounds
        int level = GameCanvas.currentLevel;
        if (cameraX < 0) {
            cameraX = 0;
        }
        // Level sizes are in tiles, so multiplying by the tile size gives pixels. Subtracting the
        // view size keeps the whole window inside the level.
        if (cameraX > GameCanvas.levelWidths[level] * GameCanvas.tileWidth - 240) {
            cameraX = GameCanvas.levelWidths[level] * GameCanvas.tileWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > GameCanvas.levelHeights[level] * GameCanvas.tileHeight - 260) {
            cameraY = GameCanvas.levelHeights[level] * GameCanvas.tileHeight - 260;
        }
    }
}
