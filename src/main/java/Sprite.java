/**
 * One entity of a level: its record, its place on the map and its animation from a SpriteSheet.
 * Positions are fixed point with 8 fraction bits, and posY is the row of the feet. Hero extends it,
 * and SpriteManager pools 100 of them for the other entries of a level.
 */
public class Sprite {
    int posX;
    int posY;
    /** Pixels actually moved in the last update, in fixed point; the camera reads them. */
    int velocityX;
    int velocityY;
    /** Horizontal speed, signed in map direction. */
    int moveSpeed;
    /** Vertical speed, below 0 while rising. */
    int verticalSpeed;
    /** Frames spent falling, 0 on the floor and while rising. */
    int airTime;
    /** 0 in the air, 1 in the air in front of a wall to run along, 2 on a floor, 3 at a ledge's edge. */
    int phase;
    /** Tile type beside the body on each side: 0 free, 1 wall to run along, 3 solid, 4 shield wall. */
    int leftContact;
    int rightContact;
    int targetX;
    int targetY;
    /** The animation of the sheet, with the cell shown in it. */
    int state;
    int frame;
    boolean animEnd;
    SpriteSheet sheet;
    int timer;
    /** The sheet's index in SpriteManager.sheets, -1 while the sprite is cleared. */
    int slot = -1;
    int type;
    int subType;
    /** 0 facing left (mirrored), 2 kept alive out of view, 3 active: updated, drawn and hit. */
    boolean[] flags = new boolean[4];
    /** values[0] above 0: can be pushed; the item of a potion; the text of a story entry. */
    int[] values = new int[2];
    Sprite link;
    Sprite target;
    /** The body box of the frame shown, relative to the position and mirrored with the sprite. */
    byte[] hitBox = new byte[4];
    int checkpointX;
    int checkpointY;
    int lives;
    int maxLives;
    private int tick;

    /**
     * Animation flags in SpriteSheet.cellGroups: the animation loops, holds the sprite in the air,
     * sets moveSpeed forward from its first offset, sets verticalSpeed from its second.
     */
    private static final int LOOP = 1, FLOAT = 2, SETS_SPEED = 4, SETS_RISE = 8;
    private static final int GRAVITY = 128, MAX_FALL = 2048;

    /**
     * Back to the values of a new Sprite, with no sheet and slot -1, so nothing from the last
     * entry carries over.
     */
    void clear() {
        posX = posY = velocityX = velocityY = moveSpeed = verticalSpeed = airTime = phase = 0;
        leftContact = rightContact = targetX = targetY = state = frame = tick = timer = 0;
        type = subType = checkpointX = checkpointY = lives = maxLives = 0;
        animEnd = false;
        sheet = null;
        slot = -1;
        link = target = null;
        for (int i = 0; i < 4; i++) {
            flags[i] = false;
            hitBox[i] = 0;
        }
        values[0] = values[1] = 0;
    }

    /**
     * The record of an entry: +2 type, +3 subType, +4 flags (1 mirrored, 2 kept alive, 4 bound
     * to staticSprite, 8 gone), +5 sheet, +6 x and +8 y in pixels, +10 to +17 the bounds,
     * +18 state, +19 and +20 values.
     */
    void loadState(byte[] data, int offset) {
        // Record bytes are signed, so a byte above 127 reads as a negative type, subType or value.
        type = data[offset + 2];
        subType = data[offset + 3];
        int bits = data[offset + 4];
        flags[0] = (bits & 1) != 0;
        flags[2] = (bits & 2) != 0;
        // The gone bit is inverted: a record without bit 8 loads active. Bit 4 is not read here.
        flags[3] = (bits & 8) == 0;
        slot = data[offset + 5];
        sheet = SpriteManager.sheets[slot];
        // Record pixels become fixed point, so x 610 loads as 156160.
        posX = GameCanvas.readUnsignedShort(data, offset + 6) << 8;
        posY = GameCanvas.readUnsignedShort(data, offset + 8) << 8;
        values[0] = data[offset + 19];
        values[1] = data[offset + 20];
        moveSpeed = verticalSpeed = 0;
        // Forces setState to see a change, so the animation restarts even when the record's state
        // equals the previous one.
        state = -1;
        setState(data[offset + 18], 0);
    }

    void saveState(byte[] data, int offset) {
        // Only bits 1 and 8 are rewritten; the kept-alive and bound bits stay as the record had
        // them.
        int bits = data[offset + 4] & ~9;
        if (flags[0]) {
            bits |= 1;
        }
        if (!flags[3]) {
            bits |= 8;
        }
        data[offset + 4] = (byte) bits;
        // High byte, then low byte, of the pixel; the fraction is dropped. posX 0x2A180 (pixel 673
        // plus a half) stores 0x02, 0xA1.
        data[offset + 6] = (byte) (posX >> 16);
        data[offset + 7] = (byte) (posX >> 8);
        data[offset + 8] = (byte) (posY >> 16);
        data[offset + 9] = (byte) (posY >> 8);
        data[offset + 18] = (byte) state;
        // values[1], type, sheet and bounds are never written back and keep the record's bytes.
        data[offset + 19] = (byte) values[0];
    }

    void activate(boolean on) {
        flags[3] = on;
        if (on) {
            respawn();
        }
    }

    /** Hero sets lives and energy here. */
    void respawn() {
    }

    /**
     * Mode 0 only shows the animation; any other mode also takes its speeds. The animation
     * restarts only when the state changes.
     */
    void setState(int newState, int mode) {
        if (newState != state) {
            state = newState;
            restartAnim(false);
        }
        if (mode != 0) {
            // Needs a sheet; cellOffsets holds four entries per state.
            int group = sheet.cellGroups[state];
            if ((group & SETS_SPEED) != 0) {
                // The first offset is a forward speed, negated when facing left.
                moveSpeed = flags[0] ? -sheet.cellOffsets[state * 4] : sheet.cellOffsets[state * 4];
            }
            if ((group & SETS_RISE) != 0) {
                verticalSpeed = sheet.cellOffsets[state * 4 + 1];
            }
        }
    }

    /** From the first cell, or from the last one with the animation ended. */
    void restartAnim(boolean toEnd) {
        frame = toEnd ? sheet.cellCounts[state] - 1 : 0;
        tick = 0;
        animEnd = toEnd;
        frameBox();
    }

    /** Steps the animation one tick, or on to the next cell whatever its duration. */
    void stepAnim(boolean wholeCell) {
        // wholeCell skips the tick count; otherwise a cell of duration 3 advances on every third
        // call.
        if (sheet == null || !wholeCell && ++tick < sheet.getCellDuration(state, frame)) {
            return;
        }
        tick = 0;
        if (frame < sheet.cellCounts[state] - 1) {
            frame++;
        } else if ((sheet.cellGroups[state] & LOOP) != 0) {
            frame = 0;
        } else {
            // A non-looping animation stays on its last cell until restartAnim clears animEnd.
            animEnd = true;
        }
        frameBox();
    }

    /** Turns the sprite (true faces left) and pushes it backward; a new state sets its own speed. */
    void launch(boolean left) {
        flags[0] = left;
        // 512 is two pixels per update, backward from the new facing.
        moveSpeed = left ? 512 : -512;
        frameBox();
    }

    void setTarget(Sprite sprite) {
        // This sets the shared SpriteManager.target; this sprite's own target field is left as it
        // is.
        SpriteManager.target = sprite;
    }

    /** Refreshes hitBox from the frame shown and returns it. */
    byte[] frameBox() {
        box(0, hitBox);
        return hitBox;
    }

    /** Copies the frame's body box (part 0) or attack box (part 4), mirrored with the sprite. */
    private void box(int part, byte[] into) {
        if (sheet == null) {
            return;
        }
        // frameOffsets has 8 bytes per frame: left, top, right, bottom of the body, then the same
        // four for the attack.
        int at = sheet.getCellFrame(state, frame) * 8 + part;
        byte[] boxes = sheet.frameOffsets;
        // Mirroring swaps and negates the horizontal edges, so left stays below right: -4..6
        // becomes -6..4.
        into[0] = flags[0] ? (byte) -boxes[at + 2] : boxes[at];
        into[1] = boxes[at + 1];
        into[2] = flags[0] ? (byte) -boxes[at] : boxes[at + 2];
        into[3] = boxes[at + 3];
    }

    public void render(int x, int y) {
        if (sheet != null) {
            sheet.drawFrame((posX >> 8) - x, (posY >> 8) - y, flags[0], false, sheet.getCellFrame(state, frame));
        }
        stepAnim(false);
    }

    /** The attack box of this frame, or the body when it has none, against the other's body. */
    boolean hitTest(Sprite other) {
        // A separate array, so reading the attack box leaves hitBox untouched.
        byte[] mine = new byte[4];
        box(4, mine);
        // Equal left and right edges mark a frame with no attack box.
        if (mine[0] == mine[2]) {
            mine = frameBox();
        }
        byte[] theirs = other.frameBox();
        int x = posX >> 8, y = posY >> 8, ox = other.posX >> 8, oy = other.posY >> 8;
        // Inclusive comparisons, so boxes that only share an edge pixel still hit.
        return x + mine[0] <= ox + theirs[2] && ox + theirs[0] <= x + mine[2]
                && y + mine[1] <= oy + theirs[3] && oy + theirs[1] <= y + mine[3];
    }

    /** Within three tiles both ways. */
    boolean isNear(Sprite other) {
        return Math.abs(other.posX - posX) < 48 << 8 && Math.abs(other.posY - posY) < 48 << 8;
    }

    void handleEvent(int eventType, Sprite other) {
    }

    private static boolean solid(int tileX, int tileY) {
        int tile = GameCanvas.tileType(tileX, tileY);
        // Type 1 is not solid; it only counts as a wall to run along.
        return tile == 3 || tile == 4;
    }

    private static int tileX(int pixel) {
        // Integer division rounds toward zero, so without this test pixel -5 would land in column
        // 0 instead of off the map.
        return pixel < 0 ? -1 : pixel / GameCanvas.tileWidth;
    }

    private static int tileY(int pixel) {
        return pixel < 0 ? -1 : pixel / GameCanvas.tileHeight;
    }

    /** Whether a solid tile lies in the pixel row y between columns x0 and x1. */
    private static boolean solidRow(int y, int x0, int x1) {
        for (int c = tileX(x0); c <= tileX(x1); c++) {
            if (solid(c, tileY(y))) {
                return true;
            }
        }
        return false;
    }

    /** The strongest tile type in the pixel column x between rows y0 and y1: 4, 3, 1 or 0. */
    private static int column(int x, int y0, int y1) {
        int found = 0;
        for (int r = tileY(y0); r <= tileY(y1); r++) {
            int tile = GameCanvas.tileType(tileX(x), r);
            // && binds tighter than ||: 4 always wins, 3 wins over 1 and 0, 1 only over 0; other
            // types such as 2 never count.
            if (tile == 4 || tile == 3 && found != 4 || tile == 1 && found == 0) {
                found = tile;
            }
        }
        return found;
    }

    private boolean onFloor() {
        return solidRow((posY >> 8) + hitBox[3] + 1, (posX >> 8) + hitBox[0], (posX >> 8) + hitBox[2]);
    }

    /**
     * A drop beside the feet on the left (true) or right side gives 2 and the place to hang from
     * its edge in targetX and targetY; anything else gives 0.
     */
    int probeSide(boolean left) {
        int x = (posX >> 8) + (left ? hitBox[0] - 1 : hitBox[2] + 1);
        int floor = tileY((posY >> 8) + hitBox[3] + 1);
        int c = tileX(x);
        int edge = c + (left ? 1 : -1);
        // Only a real drop counts: floor under the edge column, and the column beyond open at the
        // floor row and the row above.
        if (!solid(edge, floor) || solid(c, floor) || solid(c, floor - 1)) {
            return 0;
        }
        // The pixel of the open column right next to the edge.
        targetX = (left ? edge * GameCanvas.tileWidth - 1 : (edge + 1) * GameCanvas.tileWidth) << 8;
        // The shift applies after the subtraction: floor row 5 with tiles 16 high gives (80 - 1)
        // << 8, the row just above the floor.
        targetY = floor * GameCanvas.tileHeight - 1 << 8;
        return 2;
    }

    /** Settles on a floor at most that many tiles below the feet; false when there is none. */
    boolean moveTo(int tiles, boolean settle) {
        frameBox();
        int y = posY >> 8;
        // Pixel by pixel, up to and including a drop of tiles * tileHeight, so the first floor
        // found is the nearest.
        for (int d = 0; d <= tiles * GameCanvas.tileHeight; d++) {
            if (solidRow(y + d + hitBox[3] + 1, (posX >> 8) + hitBox[0], (posX >> 8) + hitBox[2])) {
                if (settle) {
                    // Addition comes before the shift: the feet land at y + d with the fraction
                    // cleared.
                    posY = y + d << 8;
                    verticalSpeed = airTime = 0;
                    phase = 2;
                }
                return true;
            }
        }
        return false;
    }

    /** Puts the feet on the floor below, stopped; stop also ends the horizontal move. */
    void land(boolean stop) {
        // The result is ignored; fall speed and air time are cleared below even with no floor
        // within a tile.
        moveTo(1, true);
        verticalSpeed = airTime = 0;
        if (stop) {
            moveSpeed = 0;
        }
    }

    /** Gravity, the move through the map pixel by pixel, and the contacts it ends with. */
    private void move() {
        boolean floats = (sheet.cellGroups[state] & FLOAT) != 0;
        frameBox();
        // A rise always slows under gravity, even starting from a floor; a downward speed on a
        // floor is cut to 0. GRAVITY 128 adds half a pixel per update, and MAX_FALL 2048 caps the
        // fall at 8 pixels per update, reached after 16 updates from rest.
        if (!floats && (verticalSpeed < 0 || !onFloor())) {
            verticalSpeed = Math.min(verticalSpeed + GRAVITY, MAX_FALL);
        } else if (!floats && verticalSpeed > 0) {
            verticalSpeed = 0;
        }
        int startX = posX, startY = posY;
        int top = hitBox[1], bottom = hitBox[3];
        int to = posX + moveSpeed;
        // Steps whole pixels, testing the column just past the leading side; a block stops on the
        // last free pixel and loses the fraction. A move inside one pixel tests nothing.
        for (int x = posX >> 8, dir = moveSpeed > 0 ? 1 : -1; x != to >> 8; x += dir) {
            // Only types 3 and 4 block; a wall to run along does not.
            if (column(x + dir + (dir > 0 ? hitBox[2] : hitBox[0]), (posY >> 8) + top, (posY >> 8) + bottom) >= 3) {
                to = x << 8;
                break;
            }
        }
        posX = to;
        // Horizontal first, at the old height; the vertical pass then uses the new x.
        to = posY + verticalSpeed;
        for (int y = posY >> 8, dir = verticalSpeed > 0 ? 1 : -1; y != to >> 8; y += dir) {
            if (solidRow(y + dir + (dir > 0 ? bottom : top), (posX >> 8) + hitBox[0], (posX >> 8) + hitBox[2])) {
                to = y << 8;
                verticalSpeed = 0;
                break;
            }
        }
        posY = to;
        // The displacement after blocking, not the requested speeds.
        velocityX = posX - startX;
        velocityY = posY - startY;
        int y0 = (posY >> 8) + top, y1 = (posY >> 8) + bottom;
        leftContact = column((posX >> 8) + hitBox[0] - 1, y0, y1);
        rightContact = column((posX >> 8) + hitBox[2] + 1, y0, y1);
        if (onFloor()) {
            airTime = 0;
            // || stops at a drop on the left, so targetX and targetY hold the left edge when both
            // sides drop.
            phase = probeSide(true) == 2 || probeSide(false) == 2 ? 3 : 2;
        } else {
            // Air time counts only while falling; rising resets it.
            airTime = verticalSpeed > 0 ? airTime + 1 : 0;
            // Running along a wall needs a type 1 tile in the middle column with no solid tile in
            // it.
            phase = column((posX >> 8) + (hitBox[0] + hitBox[2]) / 2, y0, y1) == 1 ? 1 : 0;
        }
    }

    /** Plays the sprite's part by type against the hero where the last frame left both, then moves it. */
    public boolean update(int x, int y) {
        // Inactive or sheetless sprites neither act nor move.
        if (!flags[3] || sheet == null) {
            return false;
        }
        Hero hero = SpriteManager.player;
        switch (type) {
            case 0: // a story or hint text; hints show only with Hints on
                if (hitTest(hero)) {
                    // The text is used up on touch even when a hint is not shown, so a hint passed
                    // with hints off never shows later.
                    flags[3] = false;
                    if (subType == 0 || GameCanvas.hintsOn != 0) {
                        GameCanvas.storyIndex = values[0];
                        GameCanvas.storyScroll = 0;
                    }
                }
                break;
            case 1: // a checkpoint, taken once
                if (hitTest(hero)) {
                    flags[3] = false;
                    hero.handleEvent(4, this);
                }
                break;
            case 2: // a potion: subType 1 gives a life back, else the item values[0]
                if (hitTest(hero) && (subType == 1 ? hero.recharge() : hero.activateItem(values[0]))) {
                    // The potion stays when the hero's call gives false.
                    flags[3] = false;
                }
                break;
            case 3: // a chest, grabbed while touched
                if (hitTest(hero)) {
                    hero.handleEvent(1, this);
                } else if (this == hero.target) {
                    // Released once no longer touched while still the hero's target.
                    hero.handleEvent(2, this);
                }
                break;
            case 4: // stakes spring up (state 1) while someone is near; type 5 always hurts
            case 5:
                if (type == 4) {
                    // Mode 1 restarts the animation only on a change of state, but applies its
                    // speeds on every update.
                    setState(SpriteManager.hasThreat(this) ? 1 : 0, 1);
                }
                if ((type == 5 || state == 1) && SpriteManager.findTarget(this) == hero) {
                    hero.handleEvent(3, this);
                }
                break;
            case 6: // enemies: 0 waits, 1 walks at the hero, 2 falls and is gone
            case 8:
                if (state == 2) {
                    // A falling enemy stays active only until its animation ends.
                    flags[3] = !animEnd;
                } else if ((hero.state == 6 || hero.state == 7 || hero.state == 8) && hero.hitTest(this)) {
                    setState(2, 1);
                } else {
                    // Once walking, it keeps turning toward the hero however far away it is.
                    if (state == 1 || isNear(hero)) {
                        launch(hero.posX < posX);
                        setState(1, 1);
                    }
                    if (SpriteManager.findTarget(this) == hero) {
                        hero.handleEvent(3, this);
                    }
                }
                break;
            case 9: // the exit
                if (hitTest(hero)) {
                    cMIDlet.canvas.endLevel(true);
                }
                break;
            default:
                break;
        }
        // Runs also for a sprite deactivated above, so it still makes this update's move.
        move();
        return true;
    }
}
