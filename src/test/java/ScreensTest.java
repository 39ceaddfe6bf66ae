/*
 * Covers start-up, the main menu, settings, paged text screens, exit, sounds and the stored
 * record, by driving Harness taps and reading GameCanvas statics. Helpers walk the menu with DOWN:
 * visits records the order entries are reached in, and select stops on one entry and confirms it.
 * Restart-based checks show which values come back from storage and which are kept only in memory.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, the main menu and every screen outside play. */
public class ScreensTest {
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

    /** The menu entries that down visits from the first one, in order. */
    static String visits() {
        // Records eight indices starting from the current entry, so skipped entries never appear
        // and the wrap-around shows as a repeat.
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            seen.append(GameCanvas.mainMenuIndex);
            Harness.tap(DOWN);
        }
        return seen.toString();
    }

    static void select(int entry) {
        // Gives up after eight DOWN taps, then confirms whatever entry is selected.
        for (int i = 0; i < 8 && GameCanvas.mainMenuIndex != entry; i++) {
            Harness.tap(DOWN);
        }
        Harness.tap(RIGHT_SOFT);
    }

    @Test
    public void startGoesFromTheLegalPageThroughLoadingToTheMenu() {
        Harness.start();
        assertEquals(13, GameCanvas.gameState);
        Harness.until(14);
        int lastStep = 0;
        while (GameCanvas.gameState == 14) {
            Harness.frame();
            // During loading, each frame leaves loadStep at 0 or one past its previous value.
            assertTrue(GameCanvas.loadStep == 0 || GameCanvas.loadStep == lastStep + 1);
            lastStep = GameCanvas.loadStep;
        }
        assertEquals(15, GameCanvas.gameState);
        assertEquals(8, SpriteManager.entryCount.length);
        assertNotNull(GameCanvas.storyTexts[0]);
        Harness.frame();
        Harness.tap(FIVE);
        assertEquals(2, GameCanvas.gameState);
        // With nothing unlocked, entries 0 and 2 are skipped and DOWN from 6 wraps to 1:
        // "13456134".
        assertEquals("13456134", visits());
    }

    @Test
    public void menuWrapsBothWaysStepsOverHiddenEntriesAndPlaysASound() {
        Harness.menu();
        // UP from entry 1 wraps to 6 and plays sound 9.
        Harness.tap(UP);
        assertEquals(6, GameCanvas.mainMenuIndex);
        assertEquals(9, GameCanvas.currentSound);
        Harness.tap(DOWN);
        Harness.tap(DOWN);
        assertEquals(3, GameCanvas.mainMenuIndex);
        Harness.tap(UP);
        assertEquals(1, GameCanvas.mainMenuIndex);

        GameCanvas.levelUnlocked[0] = 1;
        GameCanvas.mainMenuIndex = 0;
        // Once levelUnlocked[0] is set, all seven entries 0 to 6 are visited, wrapping to 0.
        assertEquals("01234560", visits());
        GameCanvas.levelUnlocked[7] = 1;
        GameCanvas.mainMenuIndex = 6;
        // With levelUnlocked[7] also set, DOWN from 6 goes to 1 and UP goes back to 6.
        Harness.tap(DOWN);
        assertEquals(1, GameCanvas.mainMenuIndex);
        Harness.tap(UP);
        assertEquals(6, GameCanvas.mainMenuIndex);
        Harness.tap(RIGHT_SOFT);
        // Confirming entry 6 opens state 1, the exit question, and plays sound 14.
        assertEquals(1, GameCanvas.gameState);
        assertEquals(14, GameCanvas.currentSound);
    }

    @Test
    public void aMissingSoundPlaysNothingAndTheNextSoundStillPlays() {
        Harness.menu();
        // With no player for sound 9, two calls do nothing, and sound 14 still becomes current.
        GameCanvas.players[9] = null;
        GameCanvas.playSound(9, false);
        GameCanvas.playSound(9, false);
        GameCanvas.playSound(14, false);
        assertEquals(14, GameCanvas.currentSound);
    }

    @Test
    public void settingsChangeOnSelectAndAreKeptAfterAStartAgain() {
        Harness.menu();
        select(3);
        assertEquals(16, GameCanvas.gameState);
        Harness.tap(DOWN);
        Harness.tap(RIGHT_SOFT);
        // The first DOWN and confirm sets hintsOn to 0; the next entry needs two confirms to bring
        // soundLevel to 0.
        assertEquals(0, GameCanvas.hintsOn);
        Harness.tap(DOWN);
        Harness.tap(RIGHT_SOFT);
        Harness.tap(RIGHT_SOFT);
        assertEquals(0, GameCanvas.soundLevel);
        Harness.tap(DOWN);
        Harness.tap(RIGHT_SOFT);
        // The third entry opens state 18, and confirming returns to settings; the last entry
        // returns to the menu.
        assertEquals(18, GameCanvas.gameState);
        Harness.tap(RIGHT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        Harness.tap(DOWN);
        Harness.tap(RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);

        // Values changed only in memory are replaced by the stored zeros after a restart.
        GameCanvas.hintsOn = 1;
        GameCanvas.soundLevel = 2;
        Harness.restart();
        assertEquals(0, GameCanvas.hintsOn);
        assertEquals(0, GameCanvas.soundLevel);
    }

    static void pagesToTheEndAndBack(int entry, int state) {
        Harness.menu();
        select(entry);
        assertEquals(state, GameCanvas.gameState);
        // At most 20 FIVE taps are allowed to reach the last page; the state stays the same while
        // paging.
        for (int i = 0; i < 20 && !GameCanvas.pageEnd; i++) {
            Harness.tap(FIVE);
        }
        assertTrue(GameCanvas.pageEnd);
        assertEquals(state, GameCanvas.gameState);
        Harness.tap(FIVE);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void instructionsAndAboutPageToTheirEndThenReturn() {
        pagesToTheEndAndBack(4, 20);
        pagesToTheEndAndBack(5, 11);
        assertTrue(GameCanvas.creditsText.indexOf("^Version 1.0.0^") > 0);
    }

    @Test
    public void exitAsksNoReturnsYesSavesAndEnds() {
        Harness.menu();
        select(6);
        assertEquals(1, GameCanvas.gameState);
        // LEFT_SOFT answers no and returns to the menu; confirming twice ends with running at 0.
        Harness.tap(LEFT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        GameCanvas.levelUnlocked[0] = 1;
        Harness.tap(RIGHT_SOFT);
        assertEquals(1, GameCanvas.gameState);
        Harness.tap(RIGHT_SOFT);
        assertEquals(0, GameCanvas.running);
        GameCanvas.levelUnlocked[0] = 0;
        Harness.restart();
        // The unlock set just before exiting comes back after the restart, so exiting stores it.
        assertEquals(1, GameCanvas.levelUnlocked[0]);
    }

    @Test
    public void theRecordKeepsItemsLevelsSettingsAndScoresAndAnotherSizeClearsProgress() throws Exception {
        Harness.start();
        // Values are saved, cleared in memory and loaded back, including a negative score.
        Hero.items[4] = 1;
        GameCanvas.levelUnlocked[2] = 1;
        GameCanvas.levelScores[2] = 370;
        GameCanvas.levelScores[3] = -2;
        GameCanvas.controlScheme = 3;
        GameCanvas.saveRecords();
        Hero.items[4] = 0;
        GameCanvas.levelUnlocked[2] = 0;
        GameCanvas.levelScores[2] = GameCanvas.levelScores[3] = 0;
        GameCanvas.controlScheme = 0;
        GameCanvas.loadRecords();
        assertEquals(1, Hero.items[4]);
        assertEquals(1, GameCanvas.levelUnlocked[2]);
        assertEquals(370, GameCanvas.levelScores[2]);
        assertEquals(-2, GameCanvas.levelScores[3]);
        assertEquals(3, GameCanvas.controlScheme);

        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        // Replaces record 1 with 49 zero bytes.
        store.setRecord(1, new byte[49], 0, 49);
        store.closeRecordStore();
        GameCanvas.soundLevel = 1;
        GameCanvas.loadRecords();
        // After loading that record, items and unlocks are cleared, while soundLevel keeps its
        // in-memory 1 and levelScores[2] keeps 370.
        assertEquals(0, Hero.items[4]);
        assertEquals(0, GameCanvas.levelUnlocked[2]);
        assertEquals(1, GameCanvas.soundLevel);
        assertEquals(370, GameCanvas.levelScores[2]);
    }
}
