/*
 * Drives whole levels through Harness key presses and frames, then checks the hero's position,
 * state, energy and the camera, plus the pause flow, the clock, frame drawing and entity save and
 * load. Most tests start from Harness.play, then call at to put the hero at rest at a known pixel
 * and run hold or until to advance frames. All checks read the shared static state of GameCanvas,
 * SpriteManager and Hero, so each test resets the fields it depends on before acting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level in play: Sprite's moves through the shipped sheets and maps, the hero, pausing. */
public class PlayTest {
    /**
     * Key codes passed to Harness. UPPER and LOWER are the pixel rows the tests expect the hero's
     * feet to rest on, 64 pixels apart.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UPPER = 271, LOWER = 335;

    /** Puts the hero standing at a pixel position of the level, facing left or right. */
    static Hero at(int x, int y, boolean left) {
        // Positions are fixed point with 8 fraction bits, so pixel 300 is stored as 300 << 8 =
        // 76800 and posX >> 8 reads it back. Setting state 0, zero vertical speed, cleared input
        // and a forced camera update puts the hero at rest, whatever the previous step left
        // behind.
        Hero hero = SpriteManager.player;
        hero.posX = x << 8;
        hero.posY = y << 8;
        hero.launch(left);
        hero.setState(0, 1);
        hero.verticalSpeed = 0;
        GameCanvas.resetInput();
        SpriteManager.updateCamera(true);
        return hero;
    }

    /**
     * Presses the key for the given number of frames, releases it, then runs one more frame with
     * the key up.
     */
    static void hold(int key, int frames) {
        Harness.press(key);
        Harness.frames(frames);
        Harness.release(key);
        Harness.frame();
    }

    /** Runs frames until the hero is in the state, at most 60. */
    static void until(Hero hero, int state) {
        // Stops as soon as the state is reached; the assertion fails if 60 frames pass without it.
        for (int i = 0; i < 60 && hero.state != state; i++) {
            Harness.frame();
        }
        assertEquals(state, hero.state);
    }

    @Test
    public void newGameLoadsLevelOneWhereTheCameraFollowsTheHero() {
        Harness.menu();
        Harness.tap(RIGHT_SOFT);
        assertEquals(9, GameCanvas.gameState);
        // The number of FIVE taps needed to leave state 9 is not fixed, so the test keeps tapping
        // while it holds.
        while (GameCanvas.gameState == 9) {
            Harness.tap(FIVE);
        }
        Harness.until(0);
        Harness.frame();
        Hero hero = SpriteManager.player;
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(3, hero.lives);
        assertEquals(UPPER, hero.posY >> 8);
        assertEquals(2, hero.phase);
        // Hints are switched off before the hero is moved and walked.
        GameCanvas.hintsOn = 0;
        at(300, UPPER, false);
        int camera = SpriteManager.cameraX;
        hold(RIGHT, 30);
        assertTrue(SpriteManager.cameraX > camera);
        // The elapsed play clock, now minus timerBase, must not be negative once play runs.
        assertTrue(GameCanvas.now - GameCanvas.timerBase >= 0);
    }

    @Test
    public void theHeroWalksTurnsJumpsAndLands() {
        Hero hero = Harness.play(0);
        at(300, UPPER, false);
        hold(RIGHT, 10);
        // Ten frames of RIGHT from pixel 300 must carry the hero past 310.
        assertTrue(hero.posX >> 8 > 310);
        hold(LEFT, 3);
        // Three frames of LEFT set flags[0], the same flag launch(true) sets in the round-trip
        // test.
        assertTrue(hero.flags[0]);
        Harness.press(UP);
        Harness.frame();
        Harness.release(UP);
        // A single frame of UP on open floor enters state 3; eight frames later the hero is more
        // than 20 pixels above UPPER.
        assertEquals(3, hero.state);
        Harness.frames(8);
        assertTrue(hero.posY >> 8 < UPPER - 20);
        until(hero, 0);
        assertEquals(UPPER, hero.posY >> 8);
    }

    @Test
    public void theHeroClimbsALedgeHangsAtAnEdgeClimbsDownAndDrops() {
        Hero hero = Harness.play(0);
        at(205, UPPER, false);
        Harness.tap(UP);
        until(hero, 0);
        // Climbing from x 205 ends on the ledge, 271 - 32 = 239, at x 224 or more.
        assertEquals(UPPER - 32, hero.posY >> 8);
        assertTrue(hero.posX >> 8 >= 224);

        at(266, UPPER - 32, false);
        Harness.tap(DOWN);
        until(hero, 9);
        // Hanging at the edge moves x from 266 to 272.
        assertEquals(272, hero.posX >> 8);
        Harness.tap(UP);
        until(hero, 0);
        assertEquals(UPPER - 32, hero.posY >> 8);

        at(266, UPPER - 32, false);
        Harness.tap(DOWN);
        until(hero, 9);
        // A second DOWN while hanging drops the hero to the lower floor rather than climbing back.
        Harness.tap(DOWN);
        until(hero, 0);
        assertEquals(UPPER, hero.posY >> 8);
    }

    @Test
    public void aDoubleTapWithoutTheItemOnlyWalks() {
        Hero hero = Harness.play(0);
        at(560, LOWER, false);
        Harness.tap(RIGHT);
        Harness.press(RIGHT);
        Harness.frame();
        // A tap then a press counts as a double tap, so keyState[3] reads 3, yet without items[4]
        // the hero only reaches state 1.
        assertEquals(3, GameCanvas.keyState[3]);
        assertEquals(1, hero.state);
    }

    @Test
    public void eachMoveIsReachedOnceItsItemIsOwned() {
        Hero hero = Harness.play(1);
        at(330, UPPER, false);
        Harness.tap(FIVE);
        assertEquals(0, hero.state);
        // FIVE gives nothing until items[1] is owned; after that it enters state 6.
        Hero.items[1] = 1;
        Harness.tap(FIVE);
        assertEquals(6, hero.state);

        Hero.items[4] = 1;
        at(560, LOWER, false);
        int energy = hero.energy;
        Harness.tap(RIGHT);
        Harness.press(RIGHT);
        // With items[4] owned, the same double tap reaches state 7, which spends energy over the
        // following frames.
        until(hero, 7);
        Harness.frames(3);
        assertTrue(hero.energy < energy);
        Harness.release(RIGHT);

        Hero.items[2] = 1;
        at(790, LOWER, false);
        Harness.press(RIGHT);
        Harness.frame();
        Harness.tap(UP);
        Harness.frames(3);
        Harness.press(UP);
        // Holding RIGHT, tapping UP and then holding UP reaches state 11, which keeps carrying the
        // hero right from 790 past 820 after RIGHT is released.
        until(hero, 11);
        Harness.release(RIGHT);
        Harness.frames(10);
        assertTrue(hero.posX >> 8 > 820);
        Harness.release(UP);

        Hero.items[3] = 1;
        // Energy is refilled because the state-7 move above drained it.
        hero.energy = hero.maxEnergy;
        at(697, LOWER, true);
        Harness.tap(UP);
        Harness.frames(2);
        Harness.tap(UP);
        // Facing left at 697, two UP taps two frames apart reach state 21, which moves the hero
        // below x 690.
        until(hero, 21);
        Harness.frames(6);
        assertTrue(hero.posX >> 8 < 690);
    }

    @Test
    public void pauseResumesWithTheClockWhereItStoppedAndLeadsToSettingsMenuAndExit() throws Exception {
        Harness.play(0);
        // Sets the clock to read 5000 ms just before pausing.
        GameCanvas.timerBase = GameCanvas.now - 5000;
        Harness.tap(RIGHT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        // The 300 ms spent paused must not count: after resuming the clock reads 5000 to 5249 ms,
        // the margin covering the frames and taps.
        Thread.sleep(300);
        Harness.frames(3);
        Harness.tap(RIGHT_SOFT);
        assertEquals(0, GameCanvas.gameState);
        long shown = GameCanvas.now - GameCanvas.timerBase;
        assertTrue(shown >= 5000 && shown < 5250);

        // Entry n of the pause menu is reached by n DOWN taps; states[0] is never used.
        int[] states = { 0, 21, 17, 1 };
        for (int entry = 1; entry < 4; entry++) {
            Harness.tap(RIGHT_SOFT);
            for (int i = 0; i < entry; i++) {
                Harness.tap(DOWN);
            }
            Harness.tap(RIGHT_SOFT);
            assertEquals(states[entry], GameCanvas.gameState);
            // Resets to play so the next round opens the pause menu from state 0.
            GameCanvas.gameState = 0;
        }

        Hero.items[1] = 1;
        // Enters the pause menu directly with submenu entry 1 selected.
        GameCanvas.gameState = 3;
        GameCanvas.subMenuIndex = 1;
        Harness.tap(RIGHT_SOFT);
        Harness.tap(LEFT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(1, Hero.items[1]);
        Harness.tap(RIGHT_SOFT);
        Harness.tap(RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        // LEFT_SOFT backs out with items[1] kept, while confirming twice ends in state 2 with
        // items[1] cleared.
        assertEquals(0, Hero.items[1]);
    }

    @Test
    public void losingTheDisplayPausesPlay() {
        Harness.play(0);
        Harness.canvas.hideNotify();
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void aSpriteLandsOnTheFloorAndIsStoppedByAWall() {
        Hero hero = Harness.play(0);
        at(330, UPPER - 40, false);
        // Starting in state 16 from 40 pixels above the floor, the hero ends in state 0 on UPPER.
        hero.setState(16, 1);
        until(hero, 0);
        assertEquals(UPPER, hero.posY >> 8);
        at(208, UPPER, false);
        hold(RIGHT, 10);
        // Ten frames of RIGHT from 208 stop at 217 against the wall, with rightContact set to 3.
        assertEquals(217, hero.posX >> 8);
        assertEquals(3, hero.rightContact);
    }

    @Test
    public void aWallTooHighHasNoLedgeAndAHighOneIsJumpedTo() {
        Hero hero = Harness.play(0);
        at(8, UPPER, true);
        // At x 8 facing left, UP finds no ledge and gives an ordinary jump, state 3.
        Harness.tap(UP);
        assertEquals(3, hero.state);
        at(440, LOWER, true);
        Harness.tap(UP);
        // At x 440 on the lower floor facing left, UP enters state 2, then hangs in state 9 at x
        // 416 on the UPPER row.
        assertEquals(2, hero.state);
        until(hero, 9);
        assertEquals(416, hero.posX >> 8);
        assertEquals(UPPER, hero.posY >> 8);
    }

    @Test
    public void aFramePartTurnedAQuarterShowsItsRegionTurned() {
        Harness.start();
        int[] pixels = new int[32];
        for (int i = 0; i < 32; i++) {
            // Each component step stays under 256 over 32 pixels, so every pixel gets a distinct
            // opaque colour.
            pixels[i] = 0xff000000 | i * 0x070503;
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = Image.createRGBImage(pixels, 8, 4, false);
        // The region's pixel (0, 0) is image index 10, row 1 column 2 of the 8-wide image, and (1,
        // 0) is index 11, as the assertions check.
        sheet.regions = new byte[] { 2, 1, 2, 2 };
        Image screen = Image.createImage(240, 320);
        GameCanvas.screenGraphics = screen.getGraphics();
        // Where the region's pixels (0, 0) and (1, 0) land from the part's top left, transforms 4 to 7.
        int[][] land = { { 1, 0, 1, 1 }, { 0, 0, 0, 1 }, { 1, 1, 1, 0 }, { 0, 1, 0, 0 } };
        int[] seen = new int[2];
        for (int t = 4; t < 8; t++) {
            sheet.frames = new byte[][] { { 0, (byte) t, 0, 0 } };
            sheet.drawFrame(100, 100, false, false, 0);
            // For t 4, bit 0 is clear and bit 1 is clear, so the part starts at (98, 100); land[0]
            // then puts pixel 10 at (99, 100) and pixel 11 at (99, 101).
            int left = (t & 1) == 0 ? 98 : 100, top = (t & 2) != 0 ? 98 : 100;
            screen.getRGB(seen, 0, 1, left + land[t - 4][0], top + land[t - 4][1], 1, 1);
            screen.getRGB(seen, 1, 1, left + land[t - 4][2], top + land[t - 4][3], 1, 1);
            assertEquals(pixels[10], seen[0]);
            assertEquals(pixels[11], seen[1]);
        }
    }

    @Test
    public void anEntityRecordRoundTripsThroughSaveAndLoad() {
        Harness.play(0);
        byte[] record = SpriteManager.workData[0];
        // The record is the level's work data, read from the offset SpriteManager keeps for entity
        // 5.
        int at = SpriteManager.offsets[0][5];
        Sprite sprite = new Sprite();
        sprite.loadState(record, at);
        sprite.posX = 123 << 8;
        sprite.posY = 45 << 8;
        sprite.launch(true);
        // The changed position, facing and flags[3] must survive saveState then loadState, while
        // type and values[0] stay as loaded.
        sprite.flags[3] = false;
        sprite.saveState(record, at);
        Sprite again = new Sprite();
        again.loadState(record, at);
        assertEquals(123, again.posX >> 8);
        assertEquals(45, again.posY >> 8);
        assertTrue(again.flags[0]);
        assertFalse(again.flags[3]);
        assertEquals(sprite.type, again.type);
        assertEquals(sprite.values[0], again.values[0]);
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        Harness.play(0);
        at(10, UPPER, false);
        // Near the left edge the camera is clamped at 0.
        assertEquals(0, SpriteManager.cameraX);
        at(1020, 380, false);
        // At the far corner the camera is clamped to 64 * 16 - 240 = 784 across and 24 * 16 - 260
        // = 124 down.
        assertEquals(64 * 16 - 240, SpriteManager.cameraX);
        assertEquals(24 * 16 - 260, SpriteManager.cameraY);
    }
}
