/*
 * Tests the entities of a level through real play: each test starts a level with Harness, puts the
 * hero somewhere with PlayTest, feeds keys and frames, then checks the hero, the sprites and the
 * GameCanvas counters. The entities are what SpriteManager loads and Sprite.update drives: traps,
 * enemies, a chest, potions, texts and a checkpoint. first() finds the active sprite of a type,
 * and null from it means none is still in play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A level's entities, as SpriteManager loads and drives them from the shipped tables. */
public class EntitiesTest {
    /**
     * FIVE is the character code of '5'; the negative values are the direction key codes as handed
     * to keyPressed.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;
    static final int UPPER = PlayTest.UPPER, LOWER = PlayTest.LOWER;

    /** The first active sprite of that type in the level. */
    static Sprite first(int type) {
        int level = GameCanvas.currentLevel;
        // Only the current level's entries are scanned, up to its entry count; null slots and
        // inactive sprites (flags[3] false) are passed over.
        for (int i = 0; i < SpriteManager.entryCount[level]; i++) {
            Sprite sprite = SpriteManager.sprites[level][i];
            if (sprite != null && sprite.type == type && sprite.flags[3]) {
                return sprite;
            }
        }
        return null;
    }

    @Test
    public void aTrapHurtsInPlaceAndAnEnemyKnocksTheHeroBack() {
        Hero hero = Harness.play(0);
        PlayTest.at(610, LOWER, false);
        Harness.press(RIGHT);
        // The wait stops as soon as a life is lost, or after 30 frames, and the asserts then fail
        // if no hit came.
        for (int i = 0; i < 30 && hero.lives == 3; i++) {
            Harness.frame();
        }
        Harness.release(RIGHT);
        assertEquals(2, hero.lives);
        assertEquals(1, GameCanvas.hurtCount);
        assertEquals(17, hero.state);
        assertEquals(0, hero.moveSpeed);

        // Clearing the timer ends the grace time left by the first hit; without it the second hit
        // would not count.
        hero.timer = 0;
        PlayTest.at(545, LOWER, false);
        for (int i = 0; i < 40 && hero.lives == 2; i++) {
            Harness.frame();
        }
        assertEquals(1, hero.lives);
        assertEquals(2, GameCanvas.hurtCount);
        int x = hero.posX;
        Harness.frames(3);
        assertTrue(hero.posX < x);
    }

    @Test
    public void afterAHitTheHeroBlinksAndCannotBeHitUntilItsTimeRunsOut() {
        Hero hero = Harness.play(0);
        // A bare sprite with only its type set is enough: it is never placed in the level, and
        // handleEvent is called on the hero directly.
        Sprite stakes = new Sprite();
        stakes.type = 4;
        hero.handleEvent(3, stakes);
        assertEquals(2, hero.lives);
        assertEquals(30, hero.timer);
        hero.handleEvent(3, stakes);
        assertEquals(2, hero.lives);
        boolean drawnOnce = false, hiddenOnce = false;
        for (int i = 0; i < 30; i++) {
            Harness.frame();
            // The timer must fall to 0 within 30 frames, and its parity must take both values on
            // the way.
            drawnOnce |= hero.timer % 2 == 0;
            hiddenOnce |= hero.timer % 2 == 1;
        }
        assertTrue(drawnOnce && hiddenOnce);
        assertEquals(0, hero.timer);
        hero.handleEvent(3, stakes);
        assertEquals(1, hero.lives);
    }

    @Test
    public void withNoLivesTheHeroDiesAndComesBackAtTheLastCheckpoint() {
        Hero hero = Harness.play(0);
        PlayTest.at(440, LOWER, false);
        Harness.press(RIGHT);
        // checkpointX is fixed point, so shifting it by 8 gives pixels.
        for (int i = 0; i < 20 && hero.checkpointX >> 8 != 460; i++) {
            Harness.frame();
        }
        Harness.release(RIGHT);
        assertEquals(460, hero.checkpointX >> 8);
        hero.lives = 1;
        PlayTest.at(630, LOWER, false);
        PlayTest.until(hero, 19);
        PlayTest.until(hero, 23);
        assertEquals(460, hero.posX >> 8);
        assertEquals(LOWER, hero.posY >> 8);
        assertEquals(hero.maxLives, hero.lives);
        assertEquals(2, hero.deaths);
    }

    @Test
    public void theStrikeDefeatsAnEnemyThatStaysDefeatedWhenMetAgain() {
        Hero hero = Harness.play(0);
        Hero.items[1] = 1;
        PlayTest.at(545, LOWER, false);
        Harness.frame();
        Sprite enemy = first(6);
        // Frames run until the enemy is within 24 pixels (24 << 8 in fixed point) of the hero;
        // this wait has no bound.
        while (enemy.posX - hero.posX > 24 << 8) {
            Harness.frame();
        }
        Harness.tap(FIVE);
        Harness.frames(10);
        assertFalse(enemy.flags[3]);
        assertEquals(3, hero.lives);
        PlayTest.at(100, UPPER, false);
        Harness.frame();
        assertNull(first(6));
        PlayTest.at(545, LOWER, false);
        Harness.frame();
        assertNull(first(6));
        int entry = 0;
        // Reads byte +2 of each record in level 0's data, the type as loadState reads it, to find
        // the enemy's entry even though first() no longer sees it.
        while (SpriteManager.workData[0][SpriteManager.offsets[0][entry] + 2] != 6) {
            entry++;
        }
        assertFalse(SpriteManager.sprites[0][entry].flags[3]);
    }

    @Test
    public void aChestIsGrabbedPushedAndPulledWithTheCameraOnBoth() {
        Hero hero = Harness.play(0);
        PlayTest.at(140, UPPER, false);
        Sprite chest = first(3);
        int x = chest.posX;
        PlayTest.hold(RIGHT, 20);
        assertEquals(4, hero.state);
        assertTrue(chest.posX > x);
        assertSame(chest, SpriteManager.target);
        x = chest.posX;
        PlayTest.hold(LEFT, 10);
        assertTrue(chest.posX < x);
        assertSame(chest, hero.target);
        PlayTest.until(hero, 4);
        x = hero.posX;
        Harness.tap(DOWN);
        assertEquals(0, hero.state);
        // The hero ends a quarter tile back: tileWidth >> 2 << 8 in fixed point, so a width of 16
        // gives 4 pixels, 1024.
        assertEquals(x - (GameCanvas.tileWidth >> 2 << 8), hero.posX);
    }

    @Test
    public void potionsGiveTheirItemOrALifeBack() {
        Hero hero = Harness.play(1);
        assertEquals(0, Hero.items[2]);
        PlayTest.at(90, UPPER, false);
        PlayTest.hold(RIGHT, 8);
        assertEquals(1, Hero.items[2]);
        assertEquals(24, hero.state);
        // Passes unless the first active potion still holds item 2.
        assertFalse(first(2) != null && first(2).values[0] == 2 && first(2).flags[3]);

        hero.lives = 2;
        PlayTest.at(655, LOWER, false);
        PlayTest.hold(RIGHT, 8);
        assertEquals(3, hero.lives);
    }

    @Test
    public void aTextFreezesPlayAndTheClockPagesAndClosesAndHintsFollowTheSetting() throws Exception {
        Hero hero = Harness.play(0);
        GameCanvas.hintsOn = 1;
        PlayTest.at(135, UPPER, false);
        Harness.press(RIGHT);
        for (int i = 0; i < 20 && GameCanvas.storyIndex < 0; i++) {
            Harness.frame();
        }
        Harness.release(RIGHT);
        assertEquals(3, GameCanvas.storyIndex);
        long shown = GameCanvas.now - GameCanvas.timerBase;
        int x = hero.posX;
        Thread.sleep(200);
        Harness.frames(3);
        assertEquals(x, hero.posX);
        for (int i = 0; i < 6 && GameCanvas.storyIndex >= 0; i++) {
            Harness.tap(FIVE);
        }
        assertEquals(-1, GameCanvas.storyIndex);
        // Over 200 ms of real time passed under the text, yet the clock moved less than 150 ms, so
        // that time is left out of play time.
        assertTrue(GameCanvas.now - GameCanvas.timerBase < shown + 150);

        GameCanvas.hintsOn = 0;
        PlayTest.at(190, UPPER, false);
        PlayTest.hold(RIGHT, 10);
        assertEquals(-1, GameCanvas.storyIndex);
    }

    @Test
    public void aRespawnRestoresTheEntitiesAsTheCheckpointSavedThem() {
        Hero hero = Harness.play(4);
        PlayTest.at(440, LOWER, false);
        PlayTest.hold(RIGHT, 12);
        assertEquals(460, hero.checkpointX >> 8);
        hero.lives = 2;
        PlayTest.at(655, LOWER, false);
        PlayTest.hold(RIGHT, 8);
        assertEquals(3, hero.lives);
        assertNull(first(2));
        // With false, every one of the 100 pool slots must be freed; the next frame must bring the
        // potion back active, as the checkpoint saved it before it was taken.
        SpriteManager.backupState(false);
        for (int slot = 0; slot < 100; slot++) {
            assertFalse(SpriteManager.poolInUse[slot]);
        }
        Harness.frame();
        Sprite potion = first(2);
        assertEquals(665, potion.posX >> 8);
        assertTrue(potion.flags[3]);
    }
}
