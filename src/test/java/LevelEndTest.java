/*
 * Tests what follows the exit of a level: the results and score, the next level, Continue, the
 * Levels screen with a replay, failure after too many deaths, a new game over saved progress, the
 * ending, and progress kept across a restart. Most tests start a level with Harness, call
 * reachTheExit, then tap soft keys and check gameState, the level chosen and the items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A level's end: the exit, results, failure, the next level, the ending, Levels and Continue. */
public class LevelEndTest {
    /**
     * Key codes as handed to keyPressed; FIVE is the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIVE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Walks the hero into the exit of the level in play. */
    static void reachTheExit() {
        // Shared by the tests below; it fails the calling test when the results screen, state 5,
        // is not reached.
        PlayTest.at(975, PlayTest.LOWER, false);
        PlayTest.hold(RIGHT, 6);
        assertEquals(5, GameCanvas.gameState);
    }

    @Test
    public void theExitShowsTheResultsAndNextLoadsLevelTwo() {
        Harness.play(0);
        GameCanvas.hurtCount = 2;
        // Backdating timerBase makes 120.5 s of play; after the exit it holds 120, the whole
        // seconds.
        GameCanvas.timerBase = GameCanvas.now - 120500;
        reachTheExit();
        assertEquals(120, GameCanvas.timerBase);
        // The expected score is 370: 500 less the 120 seconds, less 60, plus 50.
        assertEquals(500 - 120 - 60 + 50, GameCanvas.levelScores[0]);
        assertEquals(1, GameCanvas.levelUnlocked[0]);
        Harness.tap(RIGHT_SOFT);
        Harness.until(0);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(40, SpriteManager.player.posX >> 8);
    }

    @Test
    public void menuAfterTheResultsShowsContinueAndLevelsAndContinueStartsTheFirstLevelNotDone() {
        Harness.play(0);
        reachTheExit();
        Harness.tap(LEFT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        GameCanvas.mainMenuIndex = 6;
        assertEquals("60123456", ScreensTest.visits());
        // Continue must pick level 1, the first level not done once level 0 is.
        Harness.tap(RIGHT_SOFT);
        Harness.until(0);
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void theScoreHasAFloorAtZeroAndTheRankItsBounds() {
        Harness.play(7);
        // 900 s of play would push the score below zero, and it must stay at 0.
        GameCanvas.timerBase = GameCanvas.now - 900000;
        reachTheExit();
        assertEquals(0, GameCanvas.levelScores[7]);
        // No asserts follow: both paints, with the score at 0 and then 720, only have to run
        // without throwing.
        GameCanvas.now = 600;
        Harness.canvas.paint(Harness.screen);
        GameCanvas.levelScores[7] = 720;
        Harness.canvas.paint(Harness.screen);
    }

    @Test
    public void losingEveryLifePastTheThirdRespawnFailsAndAgainRestoresTheStartItems() {
        Hero hero = Harness.play(2);
        Hero.items[1] = 1;
        GameCanvas.backupSave[1] = 1;
        Hero.items[3] = 1;
        // Four deaths in a row, each with the grace timer cleared and one life; each inner wait
        // ends at hero state 23, when play leaves state 0, or after 60 frames.
        for (int death = 0; death < 4; death++) {
            hero.timer = 0;
            hero.lives = 1;
            PlayTest.at(630, PlayTest.LOWER, false);
            for (int i = 0; i < 60 && hero.state != 23 && GameCanvas.gameState == 0; i++) {
                Harness.frame();
            }
        }
        assertEquals(12, GameCanvas.gameState);
        assertEquals(0, Hero.items[3]);
        // Again must restart level 2 with items[1] back, as backupSave[1] holds it, and deaths
        // counted from 1.
        Harness.tap(RIGHT_SOFT);
        Harness.until(0);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(1, Hero.items[1]);
        assertEquals(hero.maxLives, hero.lives);
        assertEquals(1, hero.deaths);
    }

    @Test
    public void newGameWithProgressAsksThenClearsItAfterTheStory() {
        Harness.play(0);
        Hero.items[1] = 1;
        reachTheExit();
        Harness.tap(LEFT_SOFT);
        GameCanvas.mainMenuIndex = 1;
        Harness.tap(RIGHT_SOFT);
        assertEquals(7, GameCanvas.gameState);
        Harness.tap(RIGHT_SOFT);
        assertEquals(9, GameCanvas.gameState);
        // Taps until the story leaves state 9; this loop has no bound.
        while (GameCanvas.gameState == 9) {
            Harness.tap(FIVE);
        }
        Harness.until(0);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.levelUnlocked[0]);
        assertEquals(0, Hero.items[1]);
    }

    @Test
    public void aReplayFromLevelsTakesTheLaterItemsAndGivesThemBackAtItsEnd() {
        Harness.play(0);
        for (int level = 0; level < 3; level++) {
            GameCanvas.levelUnlocked[level] = 1;
        }
        Hero.items[1] = Hero.items[2] = Hero.items[3] = 1;
        GameCanvas.gameState = 2;
        GameCanvas.mainMenuIndex = 2;
        Harness.tap(RIGHT_SOFT);
        assertEquals(8, GameCanvas.gameState);
        assertEquals(2, GameCanvas.currentLevel);
        // The selection wraps: DOWN from 2 gives 0, and two UPs from 0 give 2, then 1.
        Harness.tap(DOWN);
        assertEquals(0, GameCanvas.currentLevel);
        Harness.tap(UP);
        Harness.tap(UP);
        assertEquals(1, GameCanvas.currentLevel);
        Harness.tap(RIGHT_SOFT);
        Harness.until(0);
        assertTrue(GameCanvas.replayMode);
        // The replay keeps item 1 but takes items 2 and 3 away, and the exit gives them back.
        assertEquals(1, Hero.items[1]);
        assertEquals(0, Hero.items[2]);
        assertEquals(0, Hero.items[3]);
        reachTheExit();
        assertEquals(1, Hero.items[2]);
        assertEquals(1, Hero.items[3]);
        Harness.tap(RIGHT_SOFT);
        assertEquals(8, GameCanvas.gameState);
        assertEquals(2, GameCanvas.currentLevel);
    }

    @Test
    public void theLastLevelDoneTheFirstTimeShowsTheEndingThenTheMenuOnLevels() {
        Harness.play(7);
        reachTheExit();
        Harness.tap(RIGHT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        for (int i = 0; i < 40 && GameCanvas.gameState == 10; i++) {
            Harness.tap(FIVE);
        }
        assertEquals(15, GameCanvas.gameState);
        Harness.tap(FIVE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(2, GameCanvas.mainMenuIndex);
    }

    @Test
    public void progressIsKeptAfterQuittingAndStartingAgain() {
        Harness.play(0);
        Hero.items[1] = 1;
        reachTheExit();
        Harness.tap(LEFT_SOFT);
        GameCanvas.mainMenuIndex = 6;
        Harness.tap(RIGHT_SOFT);
        // With index 6 two RIGHT_SOFT taps stop the game loop; restart keeps the record store,
        // unlike start, so the progress must come back.
        Harness.tap(RIGHT_SOFT);
        assertEquals(0, GameCanvas.running);
        Harness.restart();
        assertEquals(1, GameCanvas.levelUnlocked[0]);
        assertEquals(1, Hero.items[1]);
        assertTrue(GameCanvas.levelScores[0] > 0);
        assertEquals(0, GameCanvas.mainMenuIndex);
    }
}
