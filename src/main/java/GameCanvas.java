/*
 * Runs a MIDP game canvas in which one thread loops update, repaint and sleep at about frameDelay
 * ms. The loop drives a screen state machine kept in gameState, whose numbered states cover the
 * intro, the menus, loading, play, story text and the result screens. Key events arrive on the
 * event thread and are stored per slot in keyState and keyPending; update reads them, then
 * updateKeys ages them once per frame, so the two arrays act as a small edge-detecting input
 * queue. Resources load one step per frame from bundled images and binary tables. Progress,
 * settings and scores live in a single 50-byte record, and play state shared with SpriteManager
 * and Hero is backed up and restored around each level.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the body of the game thread (run) and as the listener of every loaded Player. Almost
 * all state is static, so the static loaders, drawing helpers and sound routines reach it without
 * an instance.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Gates the key-sequence counter in keyPressed; while false, keys 1, 3, 7 and 9 leave
     * cheatCount unchanged.
     */
    static boolean cheatArmed;
    /**
     * While true, #, * and 0 in control schemes 0, 3 and 4 cycle cheatSpeed, cheatMode and
     * cheatLevel.
     */
    static boolean cheatEnabled = true;
    /**
     * True while playing a level that was already completed. It is decided when the level starts,
     * and on completion it puts back the earlier items and sends the result screen to the level
     * list.
     */
    static boolean replayMode = false;
    /**
     * Copy of Hero.items taken as a level starts. It is copied back on failure, after a replay, on
     * returning to the main menu and when quitting from the pause menu, so items gathered in an
     * abandoned or failed attempt are discarded.
     */
    static byte[] backupSave = new byte[10];
    /**
     * When set, shutdown copies backupSave back into Hero.items before saving.
     */
    static boolean saveDirty = false;
    /**
     * Step counter for the key sequences in keyPressed; while cheatArmed, every press first moves
     * it one step toward 0.
     */
    static int cheatCount;
    static int cheatMode;
    static int cheatSpeed;
    static int cheatLevel;
    static long[] levelTimes = new long[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    cMIDlet midlet;
    static SpriteManager engine;
    /**
     * The main loop in run continues while this is nonzero; shutdown sets it to 0 so the thread
     * leaves the loop and destroys the MIDlet.
     */
    static byte running = 1;
    static int soundSlots;
    /**
     * Per-slot key state: 0 up, 1 pressed this frame, 2 held, -1 released this frame, 3 double
     * tap. Slots 0 to 3 are up, down, left and right, slot 4 is the in-game action key, and 5 and
     * 6 are the left and right soft keys; slot 6 also receives the select key outside play.
     */
    static byte[] keyState = new byte[8];
    /**
     * Holds a press (1) or release (-1) that arrived while the slot still showed the opposite
     * edge. updateKeys applies it one frame later, so update sees both edges even when they arrive
     * within one frame.
     */
    static byte[] keyPending = new byte[8];
    /**
     * Slot of the most recent press, or -1 after resetInput; paged text screens turn a page when
     * it is 4 or 6.
     */
    static byte lastKey = -1;
    /**
     * Frames since the last accepted press or resetInput, incremented by updateKeys. It times
     * state changes and the double-tap window, and as a byte it wraps past 127.
     */
    static byte stateTicks;
    /**
     * While true, keyPressed and keyReleased drop events. update clears it at the start of each
     * frame, and the level-start, legal-page and loading states set it again, so it holds for most
     * of those frames.
     */
    static boolean inputLocked = false;
    static boolean inputDelayed = false;
    /**
     * Time at which startInputDelay began its 300 ms window; 0 when no window is open.
     */
    static long inputDelayStart = 0L;
    static Graphics screenGraphics;
    /**
     * Slot 0 holds the intro logo, then the image shown at the bottom of the legal page, then the
     * story backdrop loaded during loading. Slots 1 and 2 hold the two images that drawBackdrop(2)
     * stacks at the top of menu screens.
     */
    static Image[] backgroundImages = new Image[3];
    static Image fireImage;
    static Image waterImage;
    static Image miscImage;
    static Image clockImage;
    static Image princeImage;
    static Image sandmanImage;
    static Font fontSmall;
    static Font fontLarge;
    static short lineHeight;
    static short lineHeightLarge;
    /**
     * Wrapping off-screen copy of the visible map, bufferWidth by bufferHeight pixels, filled by
     * drawTileRange and copied to the screen by drawTiles.
     */
    static Image levelBuffer;
    static Graphics levelBufferGraphics;
    /**
     * 16×16 scratch image that a flipped tile is drawn into before drawRegion applies the flip.
     */
    Image tileBuffer;
    Graphics tileBufferGraphics;
    /**
     * Index into tileImages for the current level, chosen in the level-start state from the level
     * number.
     */
    static int tileSetIndex;
    static Image[] tileImages = new Image[3];
    /**
     * Per level, two bytes per map cell in row-major order: a flags byte (0xFF marks an empty
     * cell, bit 0 is the ninth tile-number bit, bits 1 to 5 the collision type, bits 6 and 7 the
     * flips) followed by the low eight bits of the tile number.
     */
    static byte[][] tileData = new byte[8][];
    static int[] levelWidths = new int[8];
    static int[] levelHeights = new int[8];
    static int tileWidth = 16;
    static int tileHeight = 16;
    /**
     * Set when a level starts, so the next drawTiles repaints the whole visible range instead of
     * only the edge that scrolled in.
     */
    static boolean mapDirty;
    static int levelFlags;
    int tilesPerRow;
    /**
     * Together with the three fields below, the inclusive tile range that levelBuffer currently
     * holds; drawTiles compares it with the camera's range to find what to redraw.
     */
    int mapLeftTile;
    int mapRightTile;
    int mapTopTile;
    int mapBottomTile;
    /**
     * Size of levelBuffer in pixels, set once in loadImageStep; drawTileRange and drawTiles wrap
     * coordinates by these values.
     */
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Strings read from s.bin, indexed by storyIndex. An entry that starts with (--) is
     * word-wrapped the first time it is shown and replaced in place.
     */
    static String[] storyTexts;
    static boolean storyShown;
    /**
     * Index of the story text shown over play, or -1 when none is shown. While it is 0 or more,
     * the level clock is frozen, the engine does not update and keys turn the text's pages.
     */
    static int storyIndex;
    /**
     * Page of the current story text, two lines per page; -1 before the first page turn.
     */
    static int storyScroll;
    static long blockTime;
    /**
     * Progress counter for the loading state; loadStep() advances it once per frame through 31
     * steps.
     */
    static int loadStep;
    /**
     * Number of text lines scrolled off the top of a paged screen; drawPage adds 12 on every page
     * turn.
     */
    static int menuScroll;
    /**
     * Set by drawPage once the last line of its text has been drawn; update waits for it before
     * leaving a paged screen.
     */
    static boolean pageEnd;
    final String[] mainMenuItems = { "Continue", "New game", "Levels", "Settings", "Instructions", "About", "Exit" };
    final String[] pauseMenuItems = { "Resume", "Main menu", "Settings", "Exit" };
    final String[] optionItems = { "Hints: ", "Sound: ", "Controls", "Back" };
    final String[] helpItems = { "Type ", "Back" };
    final String introText = "You are the Prince, and your^mission is to seek out^the Sands of Time which,^when set free, spelled^doom for your people.^^To thrive in the adventure,^you'll have to shift chests^and find potions, while^avoiding sly, lethal traps^^^like sharp stakes that^spring up on your path.^Pit your wits against the^many puzzles and prove your^skill in handling the sword^and the dagger when^confronting guards, bowmen^and bats - and emerge^victorious from^these epic conflicts!";
    final String versionPrefix = "Version ";
    static String creditsText;
    final String infoText = "^^^Info and support:^www.acme-mobile.example^support@acme-mobile.example^^^^^^^^Prince of Persia^The Sands of Time^^";
    final String creditsFull = "^^Copyright 2004^\u00a9Acme Mobile SA^^^^^Credits^^SonyEricsson version^^Port Team^Acme Mobile Vietnam^^^Producer^Sam Rivers^^^Exec. Producer^Dana Brooks^^Studio Manager^Chris Lane^^Programming^Robin Hale^^Sound Designer^Taylor Stone^^Artist^Casey Wood^^QA Manager^P.R. Ashford^^QA Lead^Morgan Reed^^Quality Assurance^Riley Park^Quinn Harper^Avery Lake^^^^^^^^^^^^^Orignal Team^^Producer^Drew Carter^^Game Designer^Lee Summers^^Programming^Pat Fields^^^Kim Archer^Sky Bennett^^Sound Designer^Taylor Stone^^Artists^Jo Marsh^Lou Grant^Max Hill^^^QA Manager^P.R. Ashford^^QA Lead^Ray Dunn^^Quality Assurance^Ash Cole^Kit Lowe^Eli Grove^^^Ari-Noel^Westbrook^Sean Price^Theo Banks^Nico Shaw^Jules Ford^Evan Pryce^Bo Lin";
    final String[] controlsText = { "2: jump, climb up^8: climb down^4: move left^6: move right^Right Soft Key: Pause In Game^5: Attack In Game", "Move Player: Pad or^Keys 2,4,6,8^^Strike: Key 5^^Jump: Pad Up or Key 2^^Cancel: Left Soft Key^^Select, Pause In Game:^Right Soft Key", "Move Player:^Pad^Strike:^Keys 1 to 0^Jump:^Pad Up,^Keys * or #", "Move Player:^Pad^Strike:^Key 7^Jump:^Pad Up or Key 5", "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2",
            "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2" };
    final String storyText = "Many moons ago, in the^ancient kingdom of Persia,^King Shahraman and his^young son, the Prince,^were at war with the^Maharajah of India. They^were helped by a Vizier^who betrayed the Maharajah^and allowed the Persian army^to sack the palace.^^^When the palace was plundered,^the Vizier asked the Prince^to steal a magic dagger which^was locked up in the^Maharajah's vaults, under^heavy guard. Little did the^Prince know, however, that the^Vizier had his greedy^eye on quite another^prize: the Sands of Time!";
    final String endingText = "And so it was the^Prince's Dagger that struck^home and the Vizier^breathed his last.^The Sands of Time came back^to bless the people of^India. And long may those^good souls continue to live^in peace and felicity,^for our hero^- the Prince -^dwells on, forever^in their hearts!";
    final String[] rankNames = new String[] { "Qualified", "Skilled", "Expert", "Master", "GrandMaster" };
    /**
     * RGB colors for rankNames, by the same index.
     */
    final int[] rankColors = new int[] { 65278, 8322814, 16711168, 16678526, 16646144 };
    /**
     * Bonus points added to the score of each level, indexed by level number.
     */
    static final int[] levelBonuses = new int[] { 50, 60, 60, 70, 100, 160, 160, 220 };
    /**
     * Per-level completion flag, set to 1 when the level is finished. The menus treat the leading
     * run of nonzero entries as the levels that can be replayed.
     */
    static byte[] levelUnlocked = new byte[8];
    /**
     * 0 is off and 1 to 3 are low to high; setVolume scales it to a VolumeControl level.
     */
    static byte soundLevel = 2;
    static byte hintsOn = 1;
    /**
     * In-memory image of the 50-byte saved record, shared by loadRecords and saveRecords.
     */
    static byte[] recordBuffer = new byte[50];
    /**
     * Last score earned on each level, stored little-endian in the record.
     */
    static short[] levelScores = new short[8];
    /**
     * Current screen: 0 play, 1 quit prompt, 2 main menu, 3 pause menu, 4 level start, 5 level
     * result, 6 intro animation, 7 reset prompt, 8 level list, 9 story, 10 ending, 11 about, 12
     * level failed, 13 legal page, 14 loading, 15 press any key, 16 and 17 settings, 18 and 19
     * controls help, 20 instructions, 21 back-to-menu prompt. In the pairs 16/17 and 18/19 the
     * first returns to the main menu and the second to the pause menu.
     */
    static int gameState;
    /**
     * Level being loaded, played or highlighted in the level list.
     */
    static int currentLevel;
    /**
     * Level that was actually started; it is fixed in the level-start state, so the result screen
     * can move currentLevel on to the next level.
     */
    static int selectedLevel;
    static int mainMenuIndex;
    /**
     * Pause menu cursor, or -1 while the pause menu is not in use. The quit prompt uses it to tell
     * whether it was reached from the pause menu.
     */
    static int subMenuIndex = -1;
    static int settingsIndex = -1;
    static int helpIndex = -1;
    /**
     * Hits taken in the current level, reset when a level starts; each one costs 30 points in
     * endLevel.
     */
    static int hurtCount;
    /**
     * Key layout 0 to 4. It is chosen from the platform name in init, then replaced by the saved
     * value in loadRecords, and it selects both the key mapping and the help text.
     */
    static byte controlScheme = 0;
    /**
     * Set for two platforms in init; it adds an input delay after each page turn of text.
     */
    static boolean slowDevice = false;
    static boolean skipIntro = false;
    /**
     * Target frame length in ms for the main loop; it is 0 during loading so loading steps run
     * back to back.
     */
    static long frameDelay = 80L;
    static long frameTime;
    static long now;
    /**
     * Level clock with three meanings. While play runs it holds the start time, so now - timerBase
     * is the elapsed ms; while paused or while story text is up it holds the elapsed ms itself;
     * after completion it holds whole seconds for the result screen.
     */
    static long timerBase;
    static byte spareFlag = 0;
    static byte[] saveBackup = new byte[10];
    static byte[][] levelTable = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 0, 0, 1, 0, 0, 0 }, { 2, 1, 1, 1, 1, 0, 1, 1, 0, 0 }, { 3, 1, 1, 1, 1, 1, 1, 1, 1, 0 }, { 4, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 4, 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
    /**
     * paint draws nothing while this is false. run raises it for the intro and lowers it again
     * before init, and init raises it when setup is done.
     */
    boolean initialized;
    static Font menuFont;
    static final Random random = new Random();
    /**
     * Frame counter for the intro animation, stepped from -1 up to 38 in run.
     */
    static int introPhase = -1;
    static int[] starColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    /**
     * Left and right insets for each line of the intro bands: 8 bands × 20 lines × 2 values,
     * filled by initStars.
     */
    static int[] starPositions = new int[320];
    static boolean firstFrame = true;
    static Font currentFont;
    /**
     * Clock value last drawn by drawHud(1), reused while timerBase holds an elapsed time rather
     * than a start time.
     */
    static long lastTimeShown = 0;
    static byte[] readBuffer = new byte[4];
    /**
     * Player for each sound number passed to playSound, or null when that sound could not be
     * loaded.
     */
    static Player[] players = new Player[19];
    private static boolean soundStarted = false;
    private static int soundCheck = -1;
    /**
     * Index of the player that playSound last started, or -1; stopSound acts only on this one.
     */
    static int currentSound = -1;

    /**
     * Fonts and line heights are fixed here because every drawing routine places its text by
     * lineHeight and lineHeightLarge. Full-screen mode lets the canvas cover the whole display.
     */
    public GameCanvas(cMIDlet midlet) {
        this.midlet = midlet;
        fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = (short) fontSmall.getHeight();
        lineHeightLarge = (short) fontLarge.getHeight();
        loadStep = 0;
        this.initialized = false;
        this.setFullScreenMode(true);
    }

    /**
     * Runs once, on the game thread, after the intro. While it runs initialized is false so paint
     * skips drawing, and it ends by entering the legal page state.
     */
    void init() {
        // The prefix of the platform property picks controlScheme, and two platforms also set
        // slowDevice; any other platform uses scheme 0. loadRecords below replaces the scheme with
        // the saved one when a valid record exists.
        String platform = System.getProperty("microedition.platform");
        if (platform.startsWith("Nokia3650")) {
            controlScheme = 1;
        } else if (platform.startsWith("NokiaN-Gage")) {
            controlScheme = 2;
        } else if (platform.startsWith("Nokia6600")) {
            slowDevice = true;
            controlScheme = 3;
        } else if (platform.startsWith("Nokia3660")) {
            slowDevice = true;
            controlScheme = 4;
        } else {
            controlScheme = 0;
        }

        // The menu images are loaded only if they are still missing.
        if (backgroundImages[1] == null) {
            loadImage(1, "/menu.png");
        }

        if (backgroundImages[2] == null) {
            loadImage(2, "/splash.png");
        }

        // Progress must be loaded before the default main menu item is chosen below.
        loadRecords();

        // All 19 sounds are created here, so playSound later only prefetches and starts them.
        for (int sound = 0; sound < 19; ++sound) {
            loadSound(sound);
            System.out.println(sound);
        }

        selectedLevel = -1;
        // The about text gets the version from the MIDlet-Version property of the application
        // descriptor between its two fixed parts.
        creditsText = infoText + versionPrefix + this.midlet.getAppProperty("MIDlet-Version") + creditsFull;
        tileBuffer = Image.createImage(16, 16);
        tileBufferGraphics = tileBuffer.getGraphics();
        // Slot 0 now takes the image that the legal page shows at its bottom through drawHud(2).
        loadImage(0, "/ubilogo.png");
        menuScroll = 0;
        gameState = 13;
        // The main menu cursor starts on New game when no level is done, on Levels when every
        // level is done, and on Continue otherwise.
        if (levelUnlocked[0] == 0) {
            mainMenuIndex = 1;
        } else if (levelUnlocked[7] > 0) {
            mainMenuIndex = 2;
        } else {
            mainMenuIndex = 0;
        }

        initialized = true;
    }

    static void initStars() {
        int index = 0;

        for (int band = 0; band < 8; ++band) {
            for (int line = 0; line < 20; ++line) {
                int distance = line - 10;
                if (distance < 0) {
                    distance = -distance;
                }

                int curve = distance * distance;
                starPositions[index++] = band * 20 + curve + Math.abs(random.nextInt() % 50);
                starPositions[index++] = band * 20 + curve + Math.abs(random.nextInt() % 50);
            }
        }

    }

    /**
     * Draws the first bands bands as 20 horizontal lines at y 150 to 169, each band in its own
     * color and later bands over earlier ones. spread × 10 moves both ends of every line outward,
     * and a line whose ends cross is skipped. For example with spread 14 an inset of 60 gives a
     * left end of 60 - 140 = -80.
     */
    static void drawStars(int bands, int spread) {
        int index = 0;

        for (int band = 0; band < bands; ++band) {
            screenGraphics.setColor(starColors[band]);

            for (int line = 0; line < 20; ++line) {
                int left = starPositions[index++] - spread * 10;
                // The right inset is measured from x 240, the width of the screen.
                int right = 240 - starPositions[index++] + spread * 10;
                if (left < right) {
                    screenGraphics.drawLine(left, 150 + line, right, 150 + line);
                }
            }
        }

    }

    /**
     * Draws one intro frame chosen by introPhase. Phase 10 clears the screen and seeds the bands.
     * Phases 11 to 14 show 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2, and 15 to 18 show 2 to
     * 8 bands again with spread equal to the band count. Phase 19 draws image slot 0 centered.
     * Other phases draw nothing.
     */
    static void drawIntro() {
        if (introPhase == 10) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }

        if (introPhase == 10) {
            initStars();
        }

        // Each band phase first blacks out y 140 to 179, so lines from the previous phase don't
        // remain beside the new ones.
        if (introPhase >= 11 && introPhase <= 19) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140, 240, 40);
        }

        if (introPhase >= 11 && introPhase <= 14) {
            int bands = (introPhase - 10) * 2;
            drawStars(bands, 2 * (9 - bands));
        }

        if (introPhase >= 15 && introPhase <= 18) {
            int bands = (introPhase - 14) * 2;
            drawStars(bands, bands);
        }

        if (introPhase == 19) {
            screenGraphics.drawImage(backgroundImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (introPhase >= 38 && introPhase <= 42) {
        }

    }

    /**
     * Thread body. The first call plays the intro at about one phase per 20 ms, then calls init
     * and waits one second; after that it loops until running becomes 0.
     */
    public void run() {
        if (!initialized) {
            // initialized is raised only so that paint draws the intro; it is lowered again before
            // init, which raises it once setup is done.
            initialized = true;
            inputLocked = true;
            gameState = 6;
            long frameStart = System.currentTimeMillis();
            loadImage(0, "/gameloft.png");
            // Each intro phase is painted synchronously, then the thread yields until 20 ms have
            // passed since the previous frame started.
            while (introPhase < 38) {
                repaint();
                serviceRepaints();
                ++introPhase;

                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - frameStart < 20L);

                frameStart = System.currentTimeMillis();
            }

            initialized = false;
            init();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            // Drops any keys pressed during the intro and setup.
            resetInput();
        }

        // A frame updates and paints only while the canvas is shown, then sleeps out the rest of
        // frameDelay. For example with an 80 ms delay a 30 ms frame sleeps 50 ms, while a frame
        // measured at 0 ms or at frameDelay or more does not sleep.
        while (running != 0) {
            now = System.currentTimeMillis();
            if (this.isShown()) {
                update();
                repaint();
                serviceRepaints();
            }

            try {
                frameTime = System.currentTimeMillis() - now;
                if (frameTime > 0L && frameTime < frameDelay) {
                    Thread.sleep(frameDelay - frameTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached once shutdown has set running to 0.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    /**
     * Only the play state can pause. Outside story text timerBase switches from start time to
     * elapsed time: a level started at 10000 and paused at 25000 keeps 15000, and resuming at
     * 40000 sets it to 25000, so the clock still reads 15 s. During story text the clock is
     * already frozen, so timerBase is left alone.
     */
    void pauseGame() {
        if (gameState == 0) {
            subMenuIndex = 0;
            gameState = 3;
            if (storyIndex < 0) {
                timerBase = now - timerBase;
            }
        }
    }

    /**
     * Ends the current level. Completion marks it done, scores it, saves and shows the result
     * screen; failure puts back the items held at level start and shows the failed screen.
     */
    void endLevel(boolean completed) {
        if (completed) {
            levelUnlocked[currentLevel] = 1;
            // Play is running here, so now - timerBase is elapsed ms; dividing by 1000 leaves the
            // whole seconds that the result screen shows.
            timerBase = (now - timerBase) / 1000L;
            // Score = 500 - seconds - 30 per hurt + the level's bonus from levelBonuses, floored at
            // 0 below. For example, level 1 in 120 s with 2 hurts gives 500 - 120 - 60 + 50 = 370.
            // The largest possible value, 500 + 220, fits in a short.
            levelScores[currentLevel] = (short) (500L - timerBase - hurtCount * 30 + levelBonuses[selectedLevel]);
            if (levelScores[currentLevel] < 0) {
                levelScores[currentLevel] = 0;
            }

            // A replay puts back the items held before it, so replaying a level cannot add items.
            if (replayMode) {
                System.out.println("khi gio 1");
                System.arraycopy(backupSave, 0, Hero.items, 0, 10);
            }

            // The record is saved after the score, so completion, score and current items are all
            // written together.
            playSound(8, false);
            saveRecords();
            gameState = 5;
        } else {
            // Items gathered during the failed attempt are discarded; nothing is saved here.
            System.arraycopy(backupSave, 0, Hero.items, 0, 10);
            if (saveDirty) {
                saveDirty = false;
            }

            gameState = 12;
        }

    }

    /**
     * Ages key edges once per frame after update has read them. For slots 0 to 4, a press (1)
     * becomes held (2) and a release (-1) becomes up (0), unless a queued edge is waiting, which
     * replaces the state instead. Slots 5 to 7 are cleared, so a soft key counts for exactly one
     * update. For example a tap of left inside one frame reads 1, then -1 from keyPending, then 0.
     */
    static void updateKeys() {
        ++stateTicks;

        for (int key = 0; key <= 4; ++key) {
            if (keyPending[key] == 0) {
                if (keyState[key] == 1) {
                    keyState[key] = 2;
                } else if (keyState[key] == -1) {
                    keyState[key] = 0;
                }
            } else {
                keyState[key] = keyPending[key];
                keyPending[key] = 0;
            }
        }

        keyState[5] = 0;
        keyState[6] = 0;
        keyState[7] = 0;
    }

    /**
     * Per-frame logic for the current gameState, run before each repaint; updateKeys runs last so
     * that every branch sees this frame's key edges.
     */
    void update() {
        if (inputLocked) {
            // Input is unlocked at the start of each frame; the level-start, legal-page and
            // loading states lock it again below.
            inputLocked = false;
        }

        switch (gameState) {
            case 0:
                if (storyIndex < 0) {
                    // Either soft key opens the pause menu. Input is cleared and delayed so that
                    // the same press cannot also pick a menu item.
                    if (keyState[6] >= 1 || keyState[7] >= 1) {
                        resetInput();
                        startInputDelay();
                        pauseGame();
                        break;
                    }

                    engine.update();
                    break;
                }

                // While story text is up, the action or select key turns the page, and the next
                // paint decides whether the text has ended. On slow devices input is also locked
                // and delayed, so that one press cannot turn several pages.
                if (blockTime == 0L && (lastKey == 4 || lastKey == 6)) {
                    ++storyScroll;
                    if (slowDevice) {
                        inputLocked = true;
                        startInputDelay();
                    }
                } else if (now > blockTime) {
                    blockTime = 0L;
                }

                resetInput();
                break;
            case 1:
                // The left soft key answers No and returns to whichever menu led here.
                if (keyState[5] >= 1) {
                    gameState = subMenuIndex < 0 ? 2 : 3;
                    break;
                }

                if (keyState[6] >= 1) {
                    // Quitting from the pause menu restores the items from level start before
                    // shutdown saves; from the main menu the items are already the saved ones.
                    if (subMenuIndex >= 0) {
                        System.arraycopy(backupSave, 0, Hero.items, 0, 10);
                    }
                    if (saveDirty) {
                        saveDirty = false;
                    }

                    shutdown();
                }
                break;
            case 2:
                if (keyState[6] >= 1) {
                    switch (mainMenuIndex) {
                        case 0:
                            // Continue starts the first level not yet completed; currentLevel is
                            // left unchanged when every level is done, but Continue is hidden
                            // then.
                            for (int level = 0; level < 8; ++level) {
                                if (levelUnlocked[level] == 0) {
                                    currentLevel = level;
                                    System.out.println(level);
                                    break;
                                }
                            }

                            gameState = 4;
                            stateTicks = 0;
                            break;
                        case 1:
                            // New game asks first when there is any progress; otherwise it goes
                            // straight to the story, whose end clears progress.
                            if (levelUnlocked[0] > 0) {
                                gameState = 7;
                                break;
                            }

                            menuScroll = 0;
                            gameState = 9;
                            break;
                        case 2:
                            // The list opens on the last level of the leading run of completed
                            // levels.
                            for (int level = 0; level < 8 && levelUnlocked[level] > 0; ++level) {
                                currentLevel = level;
                            }

                            gameState = 8;
                            break;
                        case 3:
                            // Settings opens with Back highlighted.
                            settingsIndex = 3;
                            gameState = 16;
                            break;
                        case 4:
                            menuScroll = 0;
                            gameState = 20;
                            break;
                        case 5:
                            menuScroll = 0;
                            gameState = 11;
                            break;
                        case 6:
                            gameState = 1;
                            break;
                        default:
                            break;
                    }

                    playSound(14, false);
                    resetInput();
                    break;
                }

                // Up or left moves up and down or right moves down, wrapping over seven items and
                // skipping hidden ones: Continue is hidden when no level or every level is done,
                // and Levels when none is. For example with no progress, moving down from New game
                // (1) reaches 2, which is hidden, and lands on Settings (3).
                if (keyState[0] != 1 && keyState[2] != 1) {
                    if (keyState[1] != 1 && keyState[3] != 1) {
                        break;
                    }

                    playSound(9, false);
                    mainMenuIndex = (mainMenuIndex + 1) % 7;
                    if (mainMenuIndex == 0 && (levelUnlocked[7] > 0 || levelUnlocked[0] == 0)) {
                        mainMenuIndex = 1;
                    }

                    if (mainMenuIndex == 2 && levelUnlocked[0] == 0) {
                        mainMenuIndex = 3;
                    }

                    startInputDelay();
                    break;
                }

                playSound(9, false);
                mainMenuIndex = (mainMenuIndex + 7 - 1) % 7;
                // Moving up, a hidden Continue wraps to Exit, and a hidden Levels falls back to
                // New game.
                if (mainMenuIndex == 0 && (levelUnlocked[7] > 0 || levelUnlocked[0] == 0)) {
                    mainMenuIndex = 6;
                }

                if (mainMenuIndex == 2 && levelUnlocked[0] == 0) {
                    mainMenuIndex = 1;
                }

                startInputDelay();
                break;
            case 3:
                if (keyState[6] >= 1) {
                    switch (subMenuIndex) {
                        case 0:
                            // Resume closes any open input delay and switches the clock back from
                            // elapsed time to a start time.
                            inputDelayed = false;
                            inputDelayStart = 0L;
                            subMenuIndex = -1;
                            gameState = 0;
                            if (storyIndex < 0) {
                                timerBase = now - timerBase;
                            }

                            skipIntro = true;
                            break;
                        case 1:
                            subMenuIndex = -1;
                            // Going back to the main menu asks first in the back-to-menu prompt,
                            // which puts back the start-of-level items on Yes.
                            gameState = 21;
                            break;
                        case 2:
                            settingsIndex = 3;
                            gameState = 17;
                            break;
                        case 3:
                            gameState = 1;
                            break;
                        default:
                            break;
                    }

                    playSound(14, false);
                    resetInput();
                    break;
                }

                if (keyState[0] != 1 && keyState[2] != 1) {
                    if (keyState[1] != 1 && keyState[3] != 1) {
                        break;
                    }

                    playSound(9, false);
                    // The pause menu cursor wraps over its four items in both directions.
                    subMenuIndex = (subMenuIndex + 1) % 4;
                    startInputDelay();
                    break;
                }

                playSound(9, false);
                subMenuIndex = (subMenuIndex + 4 - 1) % 4;
                startInputDelay();
                break;
            case 4:
                // The level start runs for about 21 frames with input locked. stateTicks is 1 on
                // the first frame, because the press or the caller zeroed it and updateKeys then
                // counted one frame.
                inputLocked = true;
                if (stateTicks == 1) {
                    engine.reset();
                    engine.restart();
                    mapDirty = true;
                    // Levels 0 and 1 use tile set 0, levels 2 to 4 tile set 1 and levels 5 to 7
                    // tile set 2.
                    if (currentLevel < 2) {
                        tileSetIndex = 0;
                    } else if (currentLevel > 4) {
                        tileSetIndex = 2;
                    } else {
                        tileSetIndex = 1;
                    }

                    // Tiles per row in the sheet; for example a 256-pixel-wide sheet of 16-pixel
                    // tiles holds 16 per row.
                    tilesPerRow = tileImages[tileSetIndex].getWidth() / tileWidth;
                    loadStep = 0;
                    storyIndex = -1;
                    storyScroll = -1;
                    blockTime = 0L;
                    hurtCount = 0;
                    // The clock starts here, before the loading delay below runs out.
                    timerBase = now;
                    selectedLevel = currentLevel;
                    playSound(7, true);
                    break;
                }

                // After about 20 more frames (roughly 1.7 s at 80 ms) play begins. Items are
                // copied to backupSave first, and replayMode is decided from whether this level
                // was completed before.
                if (stateTicks > 20) {
                    startInputDelay();
                    resetInput();
                    gameState = 0;
                    System.arraycopy(Hero.items, 0, backupSave, 0, 10);
                    replayMode = levelUnlocked[selectedLevel] > 0;
                    if (replayMode) {
                        SpriteManager.player.clearPowerups(selectedLevel);
                        System.out.println("here");
                        break;
                    }

                    System.out.println("bm");
                }
                break;
            case 5:
                // Right soft key (Next, or Levels in a replay). A replay returns to the level list
                // on the following level; finishing the last level for the first time plays the
                // ending with credits; otherwise the next level starts loading.
                if (keyState[6] >= 1) {
                    if (replayMode) {
                        if (selectedLevel != 7) {
                            currentLevel = selectedLevel + 1;
                        }

                        gameState = 8;
                    } else if (selectedLevel == 7) {
                        currentLevel = 0;
                        menuScroll = 0;
                        resetInput();
                        gameState = 10;
                        playSound(13, true);
                    } else {
                        currentLevel = selectedLevel + 1;
                        gameState = 4;
                    }
                } else if (keyState[5] >= 1) {
                    if (selectedLevel != 7) {
                        currentLevel = selectedLevel + 1;
                        gameState = 2;
                    } else if (replayMode) {
                        gameState = 2;
                    }
                }
                break;
            case 7:
                // Yes on the reset prompt goes to the story page, whose end does the wipe; No
                // returns to the main menu.
                if (keyState[6] >= 1) {
                    menuScroll = 0;
                    gameState = 9;
                    resetInput();
                } else if (keyState[5] >= 1) {
                    gameState = 2;
                }
                break;
            case 8: {
                if (keyState[5] >= 1) {
                    playSound(14, false);
                    gameState = 2;
                    break;
                }

                // Select starts the highlighted level only if that level is completed.
                if (keyState[6] >= 1) {
                    if (levelUnlocked[currentLevel] > 0) {
                        playSound(14, false);
                        gameState = 4;
                        stateTicks = 0;
                    }
                    break;
                }

                // unlockedCount is the length of the leading run of completed levels, the same
                // rows that drawLevelList shows, and the cursor wraps within it. For example with
                // 3 levels listed, moving up from level 0 gives (0 + 3 - 1) % 3 = 2.
                int unlockedCount;
                for (unlockedCount = 0; unlockedCount < 8 && levelUnlocked[unlockedCount] != 0; ++unlockedCount) {
                }

                if (unlockedCount > 0) {
                    if (keyState[0] == 1) {
                        playSound(9, false);
                        currentLevel = (currentLevel + unlockedCount - 1) % unlockedCount;
                        startInputDelay();
                        break;
                    }

                    if (keyState[1] == 1) {
                        playSound(9, false);
                        currentLevel = (currentLevel + 1) % unlockedCount;
                        startInputDelay();
                    }
                }
                break;
            }
            case 9:
                // At the end of the story page, the select key clears items and completion flags
                // in memory, without saving them, and starts level 0.
                if (pageEnd && (lastKey == 4 || lastKey == 6)) {
                    clearRecords();
                    currentLevel = 0;
                    gameState = 4;
                    stateTicks = 0;
                }
                break;
            case 10:
                // After the ending, the press-any-key screen leads to the main menu with Levels
                // preselected.
                if (pageEnd && (lastKey == 4 || lastKey == 6)) {
                    gameState = 15;
                    mainMenuIndex = 2;
                    resetInput();
                }
                break;
            case 11:
                if (pageEnd && (lastKey == 4 || lastKey == 6)) {
                    gameState = 2;
                }
                break;
            case 12:
                // Again reloads the same level with a fresh level start; Menu returns to the main
                // menu.
                if (keyState[6] >= 1) {
                    gameState = 4;
                    stateTicks = 0;
                    break;
                }

                if (keyState[5] >= 1) {
                    gameState = 2;
                    playSound(11, false);
                }
                break;
            case 13:
                // The legal page turns a page every 21 frames on its own. Once the last page is
                // shown, the next tick frees image slot 0, sets the frame delay to 0 so loading
                // runs flat out, and starts loading.
                inputLocked = true;
                if (stateTicks > 20) {
                    stateTicks = 0;
                    if (pageEnd) {
                        backgroundImages[0] = null;
                        frameDelay = 0L;
                        gameState = 14;
                        break;
                    }

                    // simulate a key press so the page scrolls on
                    lastKey = 4;
                }
                break;
            case 14:
                // One loading step runs per frame. Any exception abandons loading and goes to the
                // main menu with the step counter reset.
                try {
                    inputLocked = true;
                    loadStep();
                } catch (Exception e) {
                    loadStep = 0;
                    gameState = 2;
                }
                break;
            case 15:
                // Any accepted press sets lastKey, which leaves this screen and restores the 80 ms
                // frame delay.
                if (lastKey != -1) {
                    playSound(11, false);
                    gameState = 2;
                    frameDelay = 80L;
                }
                break;
            case 16:
            case 17:
                // Hint and sound changes are saved at once. Sound cycles through 0 to 3 and wraps,
                // and reaching Off stops the sound that is playing.
                if (keyState[6] >= 1) {
                    switch (settingsIndex) {
                        case 0:
                            hintsOn = (byte) (1 - hintsOn);
                            saveRecords();
                            break;
                        case 1:
                            try {
                                soundLevel = (byte) ((soundLevel + 1) % 4);
                                if (soundLevel == 0) {
                                    stopSound();
                                }
                                saveRecords();
                            } catch (Exception e) {
                                System.out.println("ex here");
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            // The controls screen opens with Back highlighted.
                            helpIndex = 1;
                            if (gameState == 16) {
                                gameState = 18;
                            } else {
                                gameState = 19;
                            }
                            break;
                        case 3:
                            // Back returns to the main menu from state 16 or to the pause menu
                            // from state 17.
                            settingsIndex = -1;
                            if (gameState == 16) {
                                gameState = 2;
                            } else {
                                gameState = 3;
                            }
                            break;
                        default:
                            break;
                    }

                    resetInput();
                    break;
                }

                // The settings cursor wraps over its four items in both directions.
                if (keyState[0] != 1 && keyState[2] != 1) {
                    if (keyState[1] == 1 || keyState[3] == 1) {
                        playSound(9, false);
                        settingsIndex = (settingsIndex + 1) % 4;
                    }
                    break;
                }

                playSound(9, false);
                settingsIndex = (settingsIndex + 4 - 1) % 4;
                break;
            case 18:
            case 19:
                if (keyState[6] >= 1) {
                    switch (helpIndex) {
                        case 0:
                            controlScheme = (byte) ((controlScheme + 1) % 5);
                            break;
                        case 1:
                            // Back returns to the settings screen of the same pair.
                            helpIndex = -1;
                            if (gameState == 18) {
                                gameState = 16;
                            } else {
                                gameState = 17;
                            }
                            break;
                        default:
                            break;
                    }

                    playSound(14, false);
                    resetInput();
                }
                break;
            case 20:
                if (pageEnd && (lastKey == 4 || lastKey == 6)) {
                    gameState = 2;
                }
                break;
            case 21:
                // No returns to the pause menu with Main menu still highlighted; Yes puts back the
                // start-of-level items and leaves the level.
                if (keyState[5] >= 1) {
                    gameState = 3;
                    subMenuIndex = 1;
                } else if (keyState[6] >= 1) {
                    System.arraycopy(backupSave, 0, Hero.items, 0, 10);
                    gameState = 2;
                    playSound(11, false);
                }
                break;
            default:
                break;
        }

        updateKeys();
    }

    /**
     * Draws the current state. screenGraphics is set for the length of this call and cleared
     * afterwards, so the static drawing helpers work only from inside paint.
     */
    public void paint(Graphics g) {
        if (this.initialized && g != null) {
            screenGraphics = g;
            switch (gameState) {
                case 0:
                case 1:
                case 3:
                case 17:
                case 19:
                case 21:
                    // The overlay states draw over the game scene: the map in the 260-pixel play
                    // area at y 30, black bars above and below, the HUD and the sprites. The quit
                    // prompt reached from the main menu uses the menu backdrop instead.
                    if (gameState == 1 && subMenuIndex < 0) {
                        drawBackdrop(2);
                        System.out.println("exit");
                    } else {
                        drawTiles(SpriteManager.cameraX, SpriteManager.cameraY);
                        screenGraphics.setClip(0, 0, 240, 30);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 30);
                        drawHud(1);
                        engine.drawSprites();
                        screenGraphics.setClip(0, 290, 240, 30);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 290, 240, 30);
                        drawHud(1);
                    }

                    if (gameState == 1) {
                        drawText("Do you want to", -1, (320 - 3 * lineHeight) / 2, 16711422, 0, 1);
                        drawText("quit the game?", -1, (320 - lineHeight) / 2, 16711422, 0, 1);
                        drawSoftKeys("No", "Yes");
                        break;
                    }

                    if (gameState == 21) {
                        drawText("BACK TO MENU?", -1, (320 - 3 * lineHeight) / 2, 16711422, 0, 1);
                        drawSoftKeys("No", "Yes");
                        break;
                    }

                    switch (gameState) {
                        case 0:
                            if (storyIndex >= 0) {
                                if (firstFrame) {
                                    // The first paint of a story text turns timerBase into elapsed
                                    // time, freezing the clock, and the paint that finds the text
                                    // finished turns it back. firstFrame makes each conversion
                                    // happen once per text.
                                    timerBase = now - timerBase;
                                    firstFrame = false;
                                }

                                boolean finished = drawStoryText(storyTexts, storyIndex, storyScroll);
                                // Some index ranges of story text carry side effects, applied when
                                // the text is shown or when it finishes.
                                if (storyIndex >= 19 && storyIndex <= 21) {
                                    storyShown = true;
                                }

                                if (finished) {
                                    firstFrame = true;
                                    timerBase = now - timerBase;
                                    if (storyIndex >= 16 && storyIndex <= 18) {
                                        SpriteManager.player.setState(6, 1);
                                    }

                                    if (storyIndex >= 13 && storyIndex <= 15) {
                                        Hero.inputLocked = true;
                                    }

                                    storyIndex = -1;
                                    storyScroll = -1;
                                }
                            }
                            break;
                        case 3:
                            drawMenu(120, subMenuIndex, 16711422);
                            break;
                        case 17:
                            drawMenu(120, settingsIndex, 16711422);
                            break;
                        case 19:
                            drawMenu(60, helpIndex, 16711422);
                            break;
                        default:
                            break;
                    }

                    // Adds the corner marker from miscImage when no story text is up.
                    drawHud(0);
                    break;
                case 2:
                    // Continue is hidden once every level is done, so a cursor left on it moves to
                    // Levels.
                    if (mainMenuIndex == 0 && levelUnlocked[7] > 0) {
                        mainMenuIndex = 2;
                    }

                    drawBackdrop(2);
                    // With Continue visible, the menu has all seven rows and starts higher, at y
                    // 80; otherwise it has five or six rows and starts at y 120.
                    if (levelUnlocked[7] <= 0 && levelUnlocked[0] != 0) {
                        drawMenu(80, mainMenuIndex, 16711422);
                    } else {
                        drawMenu(120, mainMenuIndex, 16711422);
                    }

                    drawHud(0);
                    break;
                case 4:
                    drawBackdrop(2);
                    drawText("\u00a9Acme Mobile 2004", -1, 298, 16711168, 0, 0);
                    drawText("Level " + (currentLevel + 1), -1, 150, 16711422, 0, 1);
                    drawText("Loading...", -1, 150 + lineHeightLarge, 16711422, 0, 1);
                    break;
                case 5: {
                    drawBackdrop(1);
                    drawText("TIME:  " + timerBase + "s", -1, 100 - lineHeightLarge, 16711422, 0, 1);
                    drawText("HURT:  " + hurtCount, -1, 100, 16711422, 0, 1);
                    drawText("SCORE:  " + levelScores[selectedLevel], -1, 100 + lineHeightLarge, 16711422, 0, 1);
                    // Rank is the score in hundreds, capped at the last rank. For example 370
                    // points give rank 3.
                    int rank = levelScores[selectedLevel] / 100;
                    if (rank > 4) {
                        rank = 4;
                    }

                    // The rank text blinks, shown during the second half of every second.
                    if (now % 1000L > 500L) {
                        drawText(rankNames[rank], -1, 100 + lineHeightLarge * 2, rankColors[rank], 0, 1);
                    }

                    if (replayMode) {
                        drawSoftKeys("Menu", "Levels");
                        break;
                    }

                    if (selectedLevel == 7) {
                        drawSoftKeys(null, "Next");
                        break;
                    }

                    drawSoftKeys("Menu", "Next");
                    break;
                }
                case 6:
                    drawIntro();
                    break;
                case 7:
                    drawBackdrop(2);
                    drawText("Do you want to", -1, (320 - 3 * lineHeight) / 2, 16711422, 0, 1);
                    drawText("reset data?", -1, (320 - lineHeight) / 2, 16711422, 0, 1);
                    drawSoftKeys("No", "Yes");
                    break;
                case 8:
                    drawBackdrop(1);
                    drawLevelList(39);
                    drawSoftKeys("Menu", "Select");
                    break;
                case 9:
                    drawBackdrop(1);
                    drawPage(storyText, 39, 12, 16770143);
                    drawHud(0);
                    break;
                case 10:
                    drawBackdrop(1);
                    drawPage(endingText + "^^^^^^^^^^^^" + creditsText, 39, 12, 16770143);
                    drawHud(0);
                    break;
                case 11:
                    drawBackdrop(1);
                    drawPage(creditsText, 39, 12, 16770143);
                    drawHud(0);
                    break;
                case 12:
                    drawBackdrop(1);
                    drawText("Level Failed", -1, 70, 16711422, 0, 0);
                    drawSoftKeys("Menu", "Again");
                    break;
                case 13:
                    drawBackdrop(0);
                    drawPage("^\u00a9 Acme Mobile 2004.^Based on Prince of Persia^created by Owen Tate.^All Rights Reserved.^Acme Mobile and^the Acme Mobile logo^are trademarks of Acme Mobile^in the US and/or^other countries.^^^Prince of Persia^ The Sandsof Time is a^trademark of Owen Tate^used under license by Acme Mobile.^Available on PlayStation 2,^PC CD-ROM^and GameBoyAdvance^www.sands-game.example^",
                            39, 12, 16770143);
                    if (pageEnd) {
                        drawHud(2);
                    }
                    break;
                case 14:
                    drawBackdrop(2);
                    drawText("\u00a9Acme Mobile 2004", -1, 298, 16711168, 0, 0);
                    if (loadStep < 30) {
                        // The percentage counts steps out of 30 while the bar uses 31; for example
                        // step 15 shows 50%.
                        drawText("Loading (" + loadStep * 100 / 30 + "%)", -1, 150 + lineHeight, 16711422, 0, 0);
                        drawProgressBar(loadStep, 31);
                    }
                    break;
                case 15:
                    drawBackdrop(2);
                    drawText("\u00a9Acme Mobile 2004", -1, 298, 16711168, 0, 0);
                    if (System.currentTimeMillis() % 200L < 100L) {
                        drawText("Press any key", -1, 150, 16770143, 0, 1);
                    }
                    break;
                case 16:
                    drawBackdrop(2);
                    drawMenu(120, settingsIndex, 16711422);
                    drawHud(0);
                    break;
                case 18:
                    drawBackdrop(2);
                    drawMenu(60, helpIndex, 16711422);
                    drawHud(0);
                    break;
                case 20:
                    drawBackdrop(1);
                    drawPage(introText, 39, 7, 16770143);
                    drawHud(0);
                    break;
                default:
                    break;
            }
            screenGraphics = null;
        }

    }

    /**
     * Draws text in the small font (fontType 0) or the large one. An x of -1 centers the text on
     * the 240-pixel width. An outline color of 0 or more first draws four copies one pixel left,
     * right, up and down, giving a one-pixel outline; -1 skips them. The clip is reset to the
     * whole screen because other routines leave narrow clips behind.
     */
    static void drawText(String text, int x, int y, int color, int outlineColor, int fontType) {
        if (fontType == 0) {
            currentFont = fontSmall;
        } else {
            currentFont = fontLarge;
        }

        if (x == -1) {
            x = (240 - currentFont.stringWidth(text)) / 2;
        }

        screenGraphics.setFont(currentFont);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.clipRect(0, 0, 240, 320);
        if (outlineColor >= 0) {
            screenGraphics.setColor(outlineColor);
            screenGraphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }

        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Backdrop 0 is plain black, 1 is image slot 0 covering the screen, and 2 is black with the
     * two menu images centered near the top.
     */
    private void drawBackdrop(int type) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.clipRect(0, 0, 240, 320);
        switch (type) {
            case 0:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                break;
            case 1:
                screenGraphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImages[2], 120, 30, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawImage(backgroundImages[1], 120, 13, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

    }

    void setClip(int x, int y, int width, int height) {
        screenGraphics.setClip(0, 0, 240, 260);
        screenGraphics.clipRect(0, 0, 240, 320);
    }

    private void drawMenu(int y, int index, int color) {
        if (gameState != 3 && gameState != 17 && gameState != 19) {
            drawText("\u00a9Acme Mobile 2004", -1, 298, 16711168, 0, 0);
        }

        switch (gameState) {
            case 2: {
                // These hiding rules match the cursor rules in update: Levels needs progress, and
                // Continue needs progress with the last level not done.
                int levelsHidden = levelUnlocked[0] == 0 ? 1 : 0;
                int continueHidden = levelUnlocked[7] <= 0 && levelUnlocked[0] != 0 ? 0 : 1;
                int clipHeight;
                if (continueHidden != 0 && levelsHidden != 0) {
                    clipHeight = 6 * lineHeightLarge;
                } else if (continueHidden == 0 && levelsHidden == 0) {
                    clipHeight = 8 * lineHeightLarge;
                } else {
                    clipHeight = 7 * lineHeightLarge;
                }

                this.setClip(40, 120 - (lineHeight >> 1), 160, clipHeight);
                // (index + 7) % 7 maps a cursor of -1 to the last row.
                int selected = (index + 7) % 7;

                for (int item = 0; item < 7; ++item) {
                    // Hidden rows are skipped without taking up space, so the rows below move up.
                    if ((item != 0 || continueHidden == 0) && (item != 2 || levelsHidden == 0)) {
                        if (item == selected) {
                            drawText(this.mainMenuItems[item], -1, y, 16770143, 0, 1);
                        } else {
                            drawText(this.mainMenuItems[item], -1, y, color, 0, 1);
                        }

                        y += lineHeightLarge;
                    }
                }
                break;
            }
            case 3: {
                this.setClip(40, 120 - (lineHeight >> 1), 160, 5 * lineHeight);
                int selected = (index + 4) % 4;

                for (int item = 0; item < 4; ++item) {
                    String label = this.pauseMenuItems[item];
                    if (item == selected) {
                        drawText(label, -1, y, 16770143, 0, 1);
                    } else {
                        drawText(label, -1, y, color, 0, 1);
                    }

                    y += lineHeight;
                }
                break;
            }
            case 16:
            case 17: {
                this.setClip(40, 120 - (lineHeight >> 1), 160, 5 * lineHeight);
                int selected = (index + 4) % 4;

                for (int item = 0; item < 4; ++item) {
                    String label = this.optionItems[item];
                    if (item == 0) {
                        // The hints and sound rows show their current values after the label.
                        label = label + (hintsOn != 0 ? "On" : "Off");
                    } else if (item == 1) {
                        try {
                            switch (soundLevel) {
                                case 0:
                                    label = label + "Off";
                                    break;
                                case 1:
                                    label = label + "Low";
                                    break;
                                case 2:
                                    label = label + "Medium";
                                    break;
                                case 3:
                                    label = label + "High";
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (item == selected) {
                        drawText(label, -1, y, 16770143, 0, 1);
                    } else {
                        drawText(label, -1, y, color, 0, 1);
                    }

                    y += lineHeight;
                }
                break;
            }
            case 18:
            case 19: {
                // Shows Type <name> for the current scheme, then that scheme's help text split at
                // ^ with large-font spacing, then Back, highlighted when index is 1.
                this.setClip(40, 60 - (lineHeight >> 1), 160, 10 * lineHeight);
                String typeText = this.helpItems[0] + "<";
                String typeLabel;
                switch (controlScheme) {
                    case 0:
                        typeLabel = typeText + "7650";
                        break;
                    case 1:
                        typeLabel = typeText + "3650";
                        break;
                    case 2:
                        typeLabel = typeText + "N-Gage";
                        break;
                    case 3:
                        typeLabel = typeText + "6600";
                        break;
                    case 4:
                        typeLabel = typeText + "3660";
                        break;
                    default:
                        typeLabel = typeText + "7650";
                        break;
                }
                typeLabel = typeLabel + ">";

                int lineY = y + lineHeight;
                int start = 0;
                String text = this.controlsText[controlScheme];

                while (true) {
                    // The loop ends after the last segment, when start passes the text length.
                    int end = text.indexOf('^', start);
                    if (end == -1) {
                        end = text.length();
                    }

                    drawText(text.substring(start, end), -1, lineY, color, 0, 0);
                    lineY += lineHeightLarge;
                    start = end + 1;
                    if (start > text.length()) {
                        break;
                    }
                }

                drawText(typeLabel, -1, y, color, 0, 0);
                drawText(this.helpItems[1], -1, lineY, index == 1 ? 16770143 : color, 0, 0);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Lists the levels of the leading run of completed levels, one small-font row each, with
     * currentLevel highlighted.
     */
    private void drawLevelList(int y) {
        for (int level = 0; level < levelUnlocked.length && levelUnlocked[level] != 0; ++level) {
            if (level == currentLevel) {
                drawText("Level " + (level + 1), -1, y + lineHeight * level, 16770143, 0, 0);
            } else {
                drawText("Level " + (level + 1), -1, y + lineHeight * level, 16711422, 0, 0);
            }
        }
    }

    /**
     * Either label may be null to leave that side empty; the right label is right-aligned with a
     * 2-pixel margin, and both sit on the bottom row.
     */
    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            drawText(left, 3, 320 - lineHeightLarge, 16711422, 0, 1);
        }

        if (right != null) {
            drawText(right, 240 - fontLarge.stringWidth(right) - 2, 320 - lineHeightLarge, 16711422, 0, 1);
        }

    }

    /**
     * Type 0 draws a corner marker at the bottom right when no story text is up; type 1 draws the
     * top bar with an icon, the clock and the elapsed time; type 2 draws image slot 0 at the
     * bottom center while it is still loaded. Parts of the shared miscImage are picked by clipping
     * and drawing the whole image at a negative offset.
     */
    private static void drawHud(int type) {
        switch (type) {
            case 0:
                if (storyIndex < 0 || gameState != 0) {
                    screenGraphics.setClip(224, 310, 14, 8);
                    screenGraphics.clipRect(224, 310, 14, 8);
                    screenGraphics.drawImage(miscImage, 124, 286, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1: {
                screenGraphics.setClip(2, 4, 18, 22);
                screenGraphics.clipRect(2, 4, 18, 22);
                screenGraphics.drawImage(miscImage, -108, -87, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(190, 2, 50, clockImage.getHeight());
                screenGraphics.clipRect(190, 2, 50, clockImage.getHeight());
                screenGraphics.drawImage(clockImage, 240 - clockImage.getWidth() - 2, 5, Graphics.TOP | Graphics.LEFT);
                long elapsed = now - timerBase;
                // an implausibly large value keeps the previous reading
                if (elapsed > 1000000L) {
                    elapsed = lastTimeShown;
                }

                lastTimeShown = elapsed;
                // The clock shows minutes and two-digit seconds; for example 125000 ms shows 2:05.
                long seconds = elapsed / 1000L;
                String secondsText = ":";
                if (seconds % 60L < 10L) {
                    secondsText = secondsText + "0";
                }

                secondsText = secondsText + seconds % 60L;
                String timeText = "" + seconds / 60L + secondsText;
                drawText(timeText, 240 - clockImage.getWidth() - fontLarge.stringWidth(timeText) - 5, (clockImage.getHeight() - fontLarge.getHeight()) / 2 + 4, 16777215, 0, 1);
                break;
            }
            case 2:
                if (backgroundImages[0] != null) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.clipRect(0, 0, 240, 320);
                    screenGraphics.drawImage(backgroundImages[0], 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the outline of a 208-pixel bar and fills value/total of it; for example step 15 of 31
     * fills 15 × 208 / 31 = 100 pixels.
     */
    private void drawProgressBar(int value, int total) {
        screenGraphics.setClip(16, 150 + lineHeight * 2, 208, 5);
        screenGraphics.clipRect(16, 150 + lineHeight * 2, 208, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(16, 150 + lineHeight * 2, 208, 5);
        if (value > 0) {
            screenGraphics.fillRect(16, 150 + lineHeight * 2, value * 208 / total, 5);
        }

    }

    /**
     * Draws up to 12 lines of ^-separated text from y 39, skipping the menuScroll lines above the
     * page, each with a shadow copy one pixel right and down. With lineHeight 15, lines step by 16
     * and a page spans y 39 to 231; on the second page (menuScroll 12) drawing starts at 39 - 192
     * = -153, so the first 12 lines are skipped.
     */
    void drawPage(String text, int top, int lineCount, int color) {
        int start = 0;
        int pageLines = 12;
        int y = 39 - menuScroll * (lineHeight + 1);
        pageEnd = false;

        while (true) {
            // When the page is full, a select or action press turns it here rather than in update,
            // and resetInput stops the same press from turning the next page.
            if (y >= 39 + (lineHeight + 1) * pageLines) {
                // page is full: a key press scrolls to the next one
                if (lastKey == 6 || lastKey == 4) {
                    menuScroll += pageLines;
                    if (slowDevice) {
                        startInputDelay();
                    }

                    resetInput();
                }
                return;
            }

            int end = text.indexOf('^', start);
            if (end == -1) {
                end = text.length();
            }

            String line = text.substring(start, end);
            if (y >= 39) {
                drawText(line, (240 - fontSmall.stringWidth(line)) / 2 + 1, y + 1, 4473924, -1, 0);
                drawText(line, -1, y, color, -1, 0);
            }

            y += lineHeight + 1;
            start = end + 1;
            // Running out of text before the page fills marks the last page, which update waits
            // for before leaving the screen.
            if (start > text.length()) {
                pageEnd = true;
                return;
            }
        }
    }

    /**
     * Returns the text from position[0] up to the next space and moves position[0] past that
     * space. At the last word position[0] becomes -1, so the next call returns null. Two spaces in
     * a row give an empty word.
     */
    private static String nextWord(String text, int[] position) {
        if (text != null && text.length() > 0 && position[0] < text.length() && position[0] >= 0) {
            int start = position[0];
            position[0] = text.indexOf(" ", position[0]);
            return position[0] < 0 ? text.substring(start) : text.substring(start, position[0]++);
        } else {
            return null;
        }
    }

    /**
     * Greedy word wrap. A word joins the current line while the line, a space and the word still
     * fit maxWidth in font; otherwise the line is closed and the word starts a new one. A word
     * wider than maxWidth still gets a line of its own. Lines are joined with ^, and blank input
     * gives an empty string.
     */
    private static String wrapText(String text, Font font, int maxWidth) {
        int[] position = new int[1];
        Vector lines = new Vector();
        position[0] = 0;
        int count = 0;
        String line = null;
        String trimmed = text.trim();
        String word = null;

        do {
            word = nextWord(trimmed, position);
            if (word == null) {
                if (line != null) {
                    lines.addElement(line);
                }
                break;
            }

            if (line == null) {
                line = word;
            } else if (font.stringWidth(line + " " + word) > maxWidth) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
        } while (word != null);

        String result = "";
        for (; count < lines.size(); ++count) {
            result = result + "^" + (String) lines.elementAt(count);
        }

        if (count > 0) {
            // Removes the ^ placed before the first line.
            result = result.substring(1);
        }

        lines.removeAllElements();
        return result;
    }

    /**
     * Draws the given page of story text index and returns true once the page is past the end of
     * the text; a missing text counts as finished straight away.
     */
    static boolean drawStoryText(String[] texts, int index, int page) {
        if (texts != null && texts.length > index && texts[index] != null) {
            if (texts[index].startsWith("(--)") && fontSmall != null) {
                // wrap once and keep the wrapped text for later frames
                texts[index] = wrapText(texts[index].substring("(--)".length()), fontSmall, 215);
            }

            return drawPagedText(texts[index], page);
        }
        return true;
    }

    /**
     * Shows lines page × 2 and page × 2 + 1 on the bottom two rows with the corner marker, and
     * returns true when the text has no line page × 2. For example with "a^b^c", page 1 shows only
     * "c" and returns false, while page 2 returns true.
     */
    static boolean drawPagedText(String text, int page) {
        int start = 0;
        boolean finished = true;
        int line = 0;

        while (true) {
            int end = text.indexOf('^', start);
            if (end == -1) {
                end = text.length();
            }

            if (line == page * 2) {
                drawText(text.substring(start, end), -1, 320 - 2 * lineHeight - 1, 16777215, 0, 0);
                screenGraphics.setClip(224, 310, 14, 8);
                screenGraphics.clipRect(224, 310, 14, 8);
                screenGraphics.drawImage(miscImage, 124, 286, Graphics.TOP | Graphics.LEFT);
                start = end + 1;
                if (start < text.length()) {
                    end = text.indexOf('^', start);
                    if (end == -1) {
                        end = text.length();
                    }

                    drawText(text.substring(start, end), -1, 320 - lineHeight - 1, 16777215, 0, 0);
                }

                finished = false;
                break;
            }

            start = end + 1;
            if (start > text.length()) {
                break;
            }

            ++line;
        }

        return finished;
    }

    /**
     * On failure the slot keeps its previous image and false is returned.
     */
    static boolean loadImage(int slot, String path) {
        try {
            backgroundImages[slot] = Image.createImage(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Advances loadStep and does that step's share of the loading; steps 0 and 2 do nothing. Steps
     * 5 to 14 map to the ten cases of loadImageStep, each of steps 15 to 22 calls loadLevelData,
     * each of 23 to 30 calls loadScripts, and step 31 resets the counter and shows press any key.
     */
    void loadStep() {
        switch (++loadStep) {
            case 1:
                engine = new SpriteManager();
                break;
            case 3:
                loadStrings();
                break;
            case 4:
                loadSheets();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                loadImageStep();
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                loadLevelData();
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                loadScripts();
                break;
            case 31:
                loadStep = 0;
                startInputDelay();
                resetInput();
                gameState = 15;
                break;
            default:
                break;
        }

    }

    /**
     * Record 1 of POP2RECORD is 50 bytes. It holds items at 0 to 9, completed flags at 10 to 17,
     * sound level at 20, hints at 21 and control scheme at 22, with eight little-endian scores at
     * 30 to 45. Any other content, including a new empty store, clears progress while settings and
     * scores keep their current values. The store is created here, and saveRecords relies on that.
     */
    static synchronized void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
            // getRecord returns the number of bytes copied into recordBuffer, so a record of any
            // other length clears progress. An exception from the store leaves every field as it
            // was.
            if (store.getNumRecords() > 0 && store.getRecord(1, recordBuffer, 0) == 50) {
                int i;
                for (i = 0; i < 10; ++i) {
                    Hero.items[i] = recordBuffer[i];
                }

                for (i = 0; i < 8; ++i) {
                    levelUnlocked[i] = recordBuffer[i + 10];
                }

                soundLevel = recordBuffer[20];
                hintsOn = recordBuffer[21];
                controlScheme = recordBuffer[22];

                for (i = 0; i < 8; ++i) {
                    // The low byte is made unsigned and the high byte keeps its sign; for example
                    // bytes 114 and 1 give 114 + 256 = 370.
                    levelScores[i] = (short) ((recordBuffer[i * 2 + 30] & 255) + (recordBuffer[i * 2 + 31] << 8));
                }
            } else {
                clearRecords();
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Clears only items and completion flags in memory; the record is unchanged until the next
     * saveRecords.
     */
    static void clearRecords() {
        int i;
        for (i = 0; i < 10; ++i) {
            Hero.items[i] = 0;
        }

        for (i = 0; i < 8; ++i) {
            levelUnlocked[i] = 0;
        }

    }

    /**
     * Writes items, completion flags, settings and scores into recordBuffer and stores it as
     * record 1. Bytes 18, 19, 23 to 29 and 46 to 49 keep whatever the buffer last held.
     */
    static synchronized void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);

            int i;
            for (i = 0; i < 10; ++i) {
                recordBuffer[i] = Hero.items[i];
            }

            for (i = 0; i < 8; ++i) {
                recordBuffer[i + 10] = levelUnlocked[i];
            }

            recordBuffer[20] = soundLevel;
            recordBuffer[21] = hintsOn;
            recordBuffer[22] = controlScheme;

            for (i = 0; i < 8; ++i) {
                // Scores are stored low byte first; for example 370 is written as 114, then 1.
                recordBuffer[i * 2 + 30] = (byte) levelScores[i];
                recordBuffer[i * 2 + 31] = (byte) (levelScores[i] >> 8);
            }

            // The first record added to a new store gets ID 1, the same ID that loadRecords reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, recordBuffer, 0, 50);
            } else {
                store.addRecord(recordBuffer, 0, 50);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Save Record Exception: " + e);
        }

    }

    /**
     * Big-endian unsigned 16-bit read. For example bytes 1 and 0xF4 give 256 - 12 + 256 = 500;
     * adding 256 undoes the sign of a negative byte.
     */
    static final int readUnsignedShort(byte[] data, int offset) {
        int high = data[offset++];
        if (high < 0) {
            high += 256;
        }

        int value = (high << 8) + data[offset];
        if (data[offset] < 0) {
            value += 256;
        }

        return value;
    }

    /**
     * Big-endian 32-bit read, high byte first, with each negative byte made unsigned by adding
     * 256. For example bytes 0, 0, 4, 0xBA give 1024 - 70 + 256 = 1210.
     */
    static final int readInt(byte[] data, int offset) {
        int value = 0;

        for (int i = 0; i < 4; ++offset) {
            value = (value << 8) + data[offset];
            if (data[offset] < 0) {
                value += 256;
            }

            ++i;
        }

        return value;
    }

    /**
     * Reads two stream bytes and combines them big-endian. At end of stream each read gives -1, so
     * the result is 65535; -1 comes back only when read throws.
     */
    static int readShort(InputStream stream) {
        try {
            for (int i = 0; i < 2; ++i) {
                readBuffer[i] = (byte) stream.read();
            }

            return readUnsignedShort(readBuffer, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    static int readByte(InputStream stream) {
        try {
            return stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Copies length bytes one at a time and returns length; bytes past the end of the stream are
     * stored as -1.
     */
    static int readBytes(InputStream stream, byte[] target, int offset, int length) {
        try {
            for (int i = 0; i < length; ++i) {
                target[offset + i] = (byte) stream.read();
            }

            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Discards count bytes by reading them one at a time.
     */
    static int skipBytes(InputStream stream, int count) {
        try {
            for (int i = 0; i < count; ++i) {
                stream.read();
            }

            return -1;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * s.bin holds a 2-byte count, a table of count 4-byte entries that is skipped, then each
     * string as a 2-byte length followed by its bytes. The result is the number of bytes consumed,
     * or 0 on an exception.
     */
    int loadStrings() {
        try {
            int total = 0;
            InputStream stream = this.getClass().getResourceAsStream("/s.bin");
            int count = readShort(stream);
            skipBytes(stream, count * 4);
            total += 2 + count * 4;
            // Each string is read into this 256-byte buffer, so a string may be at most 256 bytes
            // long.
            byte[] buffer = new byte[256];
            int length = 0;
            // The array is kept once created, so a later load overwrites the texts in place.
            if (storyTexts == null) {
                storyTexts = new String[count];
            }

            for (int i = 0; i < count; ++i) {
                length = readShort(stream);
                readBytes(stream, buffer, 0, length);
                // The bytes are decoded with the platform's default character encoding.
                storyTexts[i] = new String(buffer, 0, length);
                total += length;
            }

            stream.close();
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * p.bin holds a 2-byte count, then count big-endian 4-byte running end offsets, then each
     * level as five 2-byte fields (flags, width, height, tile width, tile height) followed by its
     * cell bytes. A level's cell byte count is its end minus the previous end minus 10; for
     * example ends 1210 and 2420 give level 1 1200 bytes, 600 cells such as 40 × 15.
     */
    int loadLevelData() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/p.bin");
            int count = readShort(stream);
            byte[] offsets = new byte[count * 4];
            readBytes(stream, offsets, 0, count * 4);
            int total = 2 + count * 4;

            for (int level = 0; level < count; ++level) {
                int previousEnd;
                if (level > 0) {
                    previousEnd = readInt(offsets, (level - 1) * 4);
                } else {
                    previousEnd = 0;
                }

                int size = readInt(offsets, level * 4) - previousEnd;
                levelFlags = readShort(stream);
                levelWidths[level] = readShort(stream);
                levelHeights[level] = readShort(stream);
                // levelFlags and the tile size are shared by all levels, so they keep the values
                // of the last level read.
                tileWidth = readShort(stream);
                tileHeight = readShort(stream);
                total += 10;
                size -= 10;
                tileData[level] = new byte[size];
                total += readBytes(stream, tileData[level], 0, size);
            }

            stream.close();
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * c.bin uses the same count and end-offset table as p.bin, and each level's bytes are passed
     * to engine.load with their size.
     */
    int loadScripts() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/c.bin");
            int count = readShort(stream);
            byte[] offsets = new byte[count * 4];
            readBytes(stream, offsets, 0, count * 4);
            int total = 2 + count * 4;

            for (int level = 0; level < count; ++level) {
                // currentLevel is set to each index before engine.load reads that level's bytes,
                // and it is left at the last index afterwards.
                currentLevel = level;
                int previousEnd;
                if (level > 0) {
                    previousEnd = readInt(offsets, (level - 1) * 4);
                } else {
                    previousEnd = 0;
                }

                int size = readInt(offsets, level * 4) - previousEnd;
                total += engine.load(stream, size);
            }

            stream.close();
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * a.bin holds a 2-byte count, then for each sheet a 2-byte value that is read and dropped,
     * followed by the data that SpriteSheet.load reads.
     */
    int loadSheets() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/a.bin");
            int count = readShort(stream);
            int total = 2;
            SpriteManager.sheets = new SpriteSheet[count];

            for (int i = 0; i < count; ++i) {
                readShort(stream);
                total += 2;
                SpriteSheet sheet = new SpriteSheet();
                SpriteManager.sheets[i] = sheet;
                total += sheet.load(stream);
            }

            stream.close();
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Does the loading step loadStep - 5, one image or buffer per step. Each image is loaded only
     * if still missing, and a failure leaves it null without stopping loading.
     */
    static void loadImageStep() {
        try {
            switch (loadStep - 5) {
                case 0:
                    // scroll buffer: screen plus a two-tile margin, rounded to whole tiles
                    bufferWidth = 240 + tileWidth * 2 & ~(tileWidth - 1);
                    // + binds tighter than &, so the mask rounds down the sum, and only for
                    // power-of-two tile sizes. With 16-pixel tiles the width 272 is already 17
                    // columns, and the height 292 rounds down to 288, 18 rows, exactly the span
                    // that drawTiles keeps.
                    bufferHeight = 260 + tileHeight * 2 & ~(tileHeight - 1);
                    levelBuffer = Image.createImage(bufferWidth, bufferHeight);
                    levelBufferGraphics = levelBuffer.getGraphics();
                    break;
                case 1:
                    if (backgroundImages[0] == null) {
                        loadImage(0, "/story.png");
                    }
                    break;
                case 2:
                    if (miscImage == null) {
                        miscImage = Image.createImage("/misc.png");
                    }

                    if (clockImage == null) {
                        clockImage = Image.createImage("/clp.png");
                    }
                    break;
                case 3:
                    if (princeImage == null) {
                        princeImage = Image.createImage("/prince.png");
                    }
                    break;
                case 4:
                    if (sandmanImage == null) {
                        sandmanImage = Image.createImage("/sandman.png");
                    }
                    break;
                case 5:
                    if (tileImages[0] == null) {
                        tileImages[0] = Image.createImage("/level1_tile.png");
                    }
                    break;
                case 6:
                    if (tileImages[1] == null) {
                        tileImages[1] = Image.createImage("/level2_tile.png");
                    }
                    break;
                case 7:
                    if (tileImages[2] == null) {
                        tileImages[2] = Image.createImage("/level3_tile.png");
                    }
                    break;
                case 8:
                    if (fireImage == null) {
                        fireImage = Image.createImage("/fire.png");
                    }
                    break;
                case 9:
                    if (waterImage == null) {
                        waterImage = Image.createImage("/water.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sounds are /0.s to /18.s. Only the first byte is peeked, then the resource is opened again
     * so the player gets the whole file. A missing file leaves its player null.
     */
    static void loadSound(int sound) {
        try {
            InputStream stream = cMIDlet.canvas.getClass().getResourceAsStream("/" + sound + ".s");
            if (stream != null) {
                int firstByte = stream.read();
                stream.close();
                stream = cMIDlet.canvas.getClass().getResourceAsStream("/" + sound + ".s");
                // 'M' starts a MIDI header, anything else is played as WAV
                if (firstByte == 'M') {
                    players[sound] = Manager.createPlayer(stream, "audio/midi");
                } else {
                    players[sound] = Manager.createPlayer(stream, "audio/x-wav");
                }

                // A failed realize is ignored; a later prefetch or start realizes the player as
                // part of its own work.
                try {
                    players[sound].realize();
                } catch (MediaException e) {
                }

                // The canvas listens to every player so that playerUpdate can track whether a
                // sound is playing.
                players[sound].addPlayerListener(cMIDlet.canvas);
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // No sound counts as current after loading.
        currentSound = -1;
    }

    /**
     * Sets soundStarted when a player starts and clears it at end of media.
     */
    public synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            soundStarted = true;
        } else if (event == PlayerListener.END_OF_MEDIA) {
            soundStarted = false;
        }

    }

    /**
     * Plays sound 0 to 18, or stops the current sound for -1; nothing happens while sound is off.
     * Replaying the current sound stops and restarts that player. Any other sound first stops and
     * releases the current one, then prefetches and starts the new one, and becomes current only
     * if its player exists.
     */
    public static void playSound(int sound, boolean loop) {
        if (soundLevel != 0) {
            if (sound >= -1 && sound < 19) {
                if (sound == -1) {
                    stopSound();
                } else if (currentSound == sound) {
                    if (players[currentSound].getState() == Player.STARTED) {
                        try {
                            players[currentSound].stop();
                        } catch (Exception e) {
                        }
                    }

                    try {
                        players[currentSound].start();
                        setVolume(players[currentSound]);
                    } catch (Exception e) {
                    }
                } else {
                    if (currentSound >= 0 && currentSound < 19) {
                        stopSound();
                    }

                    try {
                        players[sound].prefetch();
                    } catch (Exception e) {
                    }

                    if (players[sound] != null) {
                        currentSound = sound;
                    }

                    try {
                        players[sound].start();
                        // The volume is set after start so that it follows the current soundLevel.
                        setVolume(players[currentSound]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Does nothing when no sound is current, and clears currentSound otherwise.
     */
    public static void stopSound() {
        if (currentSound >= 0 && currentSound < 19) {
            // Deallocating after the stop leaves only the current sound holding prefetched
            // resources.
            if (players[currentSound].getState() == Player.STARTED) {
                try {
                    players[currentSound].stop();
                } catch (Exception e) {
                }
            }

            if (players[currentSound].getState() == Player.PREFETCHED) {
                players[currentSound].deallocate();
            }

            currentSound = -1;
        }
    }

    /**
     * The volume is soundLevel × 31 on the 0 to 100 VolumeControl scale (31, 62, 93), or
     * soundLevel × 27 when soundCheck is 0 or 12; soundCheck starts at -1. Players without a
     * VolumeControl keep their volume.
     */
    static void setVolume(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            int level;
            if (soundCheck != 0 && soundCheck != 12) {
                level = soundLevel * 31;
            } else {
                level = soundLevel * 27;
            }

            if (control != null) {
                control.setLevel(level);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Brings levelBuffer up to date with the camera, then copies the visible 240 × 260 area to the
     * screen at y 30. With 16-pixel tiles the inclusive range left to left + 16 spans 17 columns
     * and top to top + 17 spans 18 rows, the size of the buffer.
     */
    void drawTiles(int cameraX, int cameraY) {
        Graphics bufferGraphics = levelBufferGraphics;
        int left = cameraX / tileWidth;
        int right = left + 240 / tileWidth + 1;
        int top = cameraY / tileHeight;
        int bottom = top + 260 / tileHeight + 1;
        // A dirty map repaints every visible tile and records the range held.
        if (mapDirty) {
            mapDirty = false;
            drawTileRange(bufferGraphics, left, top, right, bottom);
            this.mapLeftTile = left;
            this.mapTopTile = top;
            this.mapRightTile = right;
            this.mapBottomTile = bottom;
        }

        // draw only the columns and rows that scrolled into view
        if (this.mapLeftTile != left) {
            int fromX;
            int toX;
            // Scrolling right draws the columns from one past the old right edge to the new right
            // edge; scrolling left draws from the new left edge up to the old one. The new rows
            // top to bottom are used.
            if (this.mapLeftTile < left) {
                fromX = this.mapRightTile + 1;
                toX = right;
            } else {
                fromX = left;
                toX = this.mapLeftTile - 1;
            }

            drawTileRange(bufferGraphics, fromX, top, toX, bottom);
            this.mapLeftTile = left;
            this.mapRightTile = right;
        }

        if (this.mapTopTile != top) {
            int fromY;
            int toY;
            // Rows are handled the same way, over the new columns left to right.
            if (this.mapTopTile < top) {
                fromY = this.mapBottomTile + 1;
                toY = bottom;
            } else {
                fromY = top;
                toY = this.mapTopTile - 1;
            }

            drawTileRange(bufferGraphics, left, fromY, right, toY);
            this.mapTopTile = top;
            this.mapBottomTile = bottom;
        }

        // the buffer wraps around, so the view may need up to four pieces
        int srcX = cameraX % bufferWidth;
        int srcY = cameraY % bufferHeight;
        int endX = (cameraX + 240) % bufferWidth;
        int endY = (cameraY + 260) % bufferHeight;
        // When the end of the view wraps past the buffer edge, the view is split there. For
        // example cameraX 100 in a 272-pixel buffer gives srcX 100 and endX 68, so 172 pixels come
        // from x 100 and the last 68 from x 0, drawn at screen x 172.
        if (endX > srcX) {
            if (endY > srcY) {
                this.copyLevelRegion(srcX, srcY, 240, 260, 0, 30);
            } else {
                this.copyLevelRegion(srcX, srcY, 240, 260 - endY, 0, 30);
                this.copyLevelRegion(srcX, 0, 240, endY, 0, 290 - endY);
            }
        } else if (endY > srcY) {
            this.copyLevelRegion(srcX, srcY, 240 - endX, 260, 0, 30);
            this.copyLevelRegion(0, srcY, endX, 260, 240 - endX, 30);
        } else {
            this.copyLevelRegion(srcX, srcY, 240 - endX, 260 - endY, 0, 30);
            this.copyLevelRegion(srcX, 0, 240 - endX, endY, 0, 290 - endY);
            this.copyLevelRegion(0, srcY, endX, 260 - endY, 240 - endX, 30);
            this.copyLevelRegion(0, 0, endX, endY, 240 - endX, 290 - endY);
        }

    }

    /**
     * Paints cells fromX to toX and fromY to toY, both inclusive, into the buffer at their wrapped
     * positions; cells outside the map and empty cells are painted black.
     */
    void drawTileRange(Graphics g, int fromX, int fromY, int toX, int toY) {
        int level = currentLevel;
        int destY = fromY * tileHeight % bufferHeight;

        for (int row = fromY; row <= toY; ++row) {
            int destX = fromX * tileWidth % bufferWidth;

            for (int col = fromX; col <= toX; ++col) {
                int index = this.tileIndex(col, row);
                g.setClip(destX, destY, tileWidth, tileHeight);
                g.clipRect(destX, destY, tileWidth, tileHeight);
                byte flags;
                if (index >= 0 && (flags = tileData[level][index]) != -1) {
                    // low bit of the first byte extends the tile number past 255
                    int tile = (tileData[level][index + 1] & 0xff) + ((flags & 1) << 8);
                    // For example tile 300 in a sheet 16 tiles wide sits in row 18, column 12, at
                    // source (192, 288).
                    int srcY = tile / tilesPerRow * tileHeight;
                    int srcX = tile % tilesPerRow * tileWidth;
                    if ((flags & 0xc0) == 0) {
                        // The whole tile sheet is drawn offset so that the wanted tile lands on
                        // the cell, and the clip set above cuts away the rest.
                        g.drawImage(tileImages[tileSetIndex], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // flipped tiles go through the scratch image first
                        tileBufferGraphics.drawImage(tileImages[tileSetIndex], -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                        // Transform 2 is a mirror (bit 6 alone), 1 is a mirror turned 180 degrees,
                        // a vertical flip (bit 7 alone), and 3 is a 180-degree turn, both flips
                        // together.
                        int transform = 0;
                        if ((flags & 0x40) != 0) {
                            if ((flags & 0x80) != 0) {
                                transform |= 3;
                            } else {
                                transform |= 2;
                            }
                        } else if ((flags & 0x80) != 0) {
                            transform |= 1;
                        }

                        g.drawRegion(tileBuffer, 0, 0, tileBuffer.getWidth(), tileBuffer.getHeight(), transform, destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(destX, destY, tileWidth, tileHeight);
                }

                // Target positions wrap around the buffer edges, matching the modulo used when
                // drawTiles copies the buffer out.
                destX += tileWidth;
                if (destX >= bufferWidth) {
                    destX -= bufferWidth;
                }
            }

            destY += tileHeight;
            if (destY >= bufferHeight) {
                destY -= bufferHeight;
            }
        }
    }

    /**
     * Byte offset of the cell's flags byte in the current level's tileData, or -1 outside the map.
     */
    int tileIndex(int x, int y) {
        int level = currentLevel;
        return x >= 0 && x < levelWidths[level] && y >= 0 && y < levelHeights[level] ? (y * levelWidths[level] + x) * 2 : -1;
    }

    /**
     * Collision type from bits 1 to 5 of the cell's flags, with type 2 reported as 1 and type 1 as
     * 3; cells outside the map report 3. For example flags 0x05 give (5 & 62) >> 1 = 2, reported
     * as 1.
     */
    static byte tileType(int x, int y) {
        int level = currentLevel;
        byte type;
        if (x >= 0 && x < levelWidths[level] && y >= 0 && y < levelHeights[level]) {
            type = tileData[level][(y * levelWidths[level] + x) * 2];
            type = (byte) ((type & 62) >> 1);
            if (type == 2) {
                type = 1;
            } else if (type == 1) {
                type = 3;
            }
        } else {
            type = 3;
        }

        return type;
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so that the source area
     * lands there.
     */
    void copyLevelRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        screenGraphics.setClip(destX, destY, width, height);
        screenGraphics.clipRect(destX, destY, width, height);
        screenGraphics.drawImage(levelBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears every key slot, the queued edges, lastKey and stateTicks, so no press carries over
     * into the next screen.
     */
    static void resetInput() {
        stateTicks = 0;
        lastKey = -1;

        for (int key = 0; key < 8; ++key) {
            keyState[key] = 0;
            keyPending[key] = 0;
        }

    }

    /**
     * Opens the 300 ms window in which keyPressed discards presses.
     */
    void startInputDelay() {
        inputDelayStart = System.currentTimeMillis();
        inputDelayed = true;
    }

    protected void keyPressed(int keyCode) {
        if (!inputLocked) {
            if (inputDelayed) {
                // For 300 ms after startInputDelay, presses are dropped. This stops the press that
                // changed screens from also acting on the next one.
                if (System.currentTimeMillis() - inputDelayStart <= 300L) {
                    return;
                }

                inputDelayed = false;
                inputDelayStart = 0L;
            }

            byte key = -1;
            // While armed, every press moves cheatCount one step toward 0 before the key's own
            // handling.
            if (cheatArmed) {
                if (cheatCount > 0) {
                    --cheatCount;
                } else if (cheatCount < 0) {
                    ++cheatCount;
                }
            }

            // Negative key codes are the device's own keys. The control scheme decides which keys
            // feed which slot.
            switch (controlScheme) {
                case 0:
                case 3:
                case 4:
                    switch (keyCode) {
                        case -7:
                            key = 6;
                            break;
                        case -6:
                            key = 5;
                            break;
                        case -5:
                        // The select key and 5 act as the action key in play and as select
                        // elsewhere.
                        case KEY_NUM5:
                            lastKey = -1;
                            if (gameState == 0) {
                                key = 4;
                            } else {
                                key = 6;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            key = 3;
                            break;
                        case -3:
                        case KEY_NUM4:
                            key = 2;
                            break;
                        case -2:
                        case KEY_NUM8:
                            key = 1;
                            break;
                        case -1:
                        case KEY_NUM2:
                            key = 0;
                            break;
                        case KEY_POUND:
                            if (cheatEnabled) {
                                cheatSpeed = (cheatSpeed + 1) % 3;
                            }
                            break;
                        case KEY_STAR:
                            if (cheatEnabled) {
                                cheatMode = (cheatMode + 1) % 3;
                            }
                            break;
                        case KEY_NUM0:
                            if (cheatEnabled) {
                                cheatLevel = (cheatLevel + 1) % 5;
                                if (cheatMode == 1) {
                                }
                            }
                            break;
                        case KEY_NUM1:
                            // Traced from 0 while armed: 1 gives 2, 9 decays it to 1 and sets 3, 7
                            // decays it to 2 and sets 4, then 1 decays it to 3 and adds 2,
                            // reaching 5 and granting powerups in play. Four presses of 3
                            // similarly step from 0 through -2, -3 and -4 to -5, which completes
                            // the level.
                            if (cheatArmed && cheatCount < 5) {
                                cheatCount += 2;
                            }

                            if (cheatArmed && cheatCount == 5 && gameState == 0) {
                                SpriteManager.player.grantPowerups(currentLevel);
                                cheatCount = 0;
                            }
                            break;
                        case KEY_NUM3:
                            if (cheatArmed && cheatCount > -5) {
                                cheatCount -= 2;
                            }

                            if (cheatArmed && cheatCount == -5 && gameState == 0) {
                                this.endLevel(true);
                                cheatCount = 0;
                            }
                            break;
                        case KEY_NUM7:
                            if (cheatArmed && cheatCount == 2) {
                                cheatCount = 4;
                            } else if (cheatArmed && cheatCount == 7) {
                                cheatCount = 8;
                            }
                            break;
                        case KEY_NUM9:
                            if (cheatArmed && cheatCount == 1) {
                                cheatCount = 3;
                            } else if (cheatArmed && cheatCount == 6) {
                                cheatCount = 7;
                            }
                    }
                    break;
                case 1:
                    switch (keyCode) {
                        case -7:
                            key = 6;
                            break;
                        case -6:
                            key = 5;
                            break;
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM5:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            lastKey = -1;
                            if (gameState == 0) {
                                key = 4;
                            } else {
                                key = 6;
                            }
                            break;
                        case -4:
                            key = 3;
                            break;
                        case -3:
                            key = 2;
                            break;
                        case -2:
                            key = 1;
                            break;
                        case -1:
                        case KEY_POUND:
                        case KEY_STAR:
                            key = 0;
                    }
                    break;
                case 2:
                    switch (keyCode) {
                        case -7:
                            key = 6;
                            break;
                        case -6:
                            key = 5;
                            break;
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            lastKey = -1;
                            if (gameState == 0) {
                                key = 4;
                            } else {
                                key = 6;
                            }
                            break;
                        case -4:
                            key = 3;
                            break;
                        case -3:
                            key = 2;
                            break;
                        case -2:
                            key = 1;
                            break;
                        case -1:
                            key = 0;
                            break;
                        case KEY_NUM5:
                            if (gameState == 0) {
                                key = 0;
                            } else {
                                key = 6;
                            }
                    }
            }

            // A second press of left or right within 4 frames in play is marked as a double tap
            // (3) instead of a fresh press.
            if (key > -1) {
                // a quick second press of left or right in game is a double tap
                if (gameState == 0 && lastKey == key && (lastKey == 2 || lastKey == 3) && stateTicks <= 4) {
                    keyState[key] = 3;
                } else {
                    lastKey = key;
                    stateTicks = 0;
                    // A press arriving while the release is still visible is queued, so update
                    // sees the release for one frame before the new press.
                    if (keyState[key] == -1) {
                        keyPending[key] = 1;
                    } else {
                        keyState[key] = 1;
                        keyPending[key] = 0;
                    }
                }

            }
        }
    }

    /**
     * Maps a release the same way as keyPressed maps a press, except that soft keys have no
     * release, because updateKeys clears slots 5 to 7 every frame; the action key counts as
     * released only during play.
     */
    protected void keyReleased(int keyCode) {
        if (!inputLocked) {
            byte key = -1;
            switch (controlScheme) {
                case 0:
                case 3:
                case 4:
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM3:
                        case KEY_NUM5:
                        case KEY_NUM7:
                        case KEY_NUM9:
                            if (gameState == 0) {
                                key = 4;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            key = 3;
                            break;
                        case -3:
                        case KEY_NUM4:
                            key = 2;
                            break;
                        case -2:
                        case KEY_NUM8:
                            key = 1;
                            break;
                        case -1:
                        case KEY_NUM2:
                            key = 0;
                    }
                    break;
                case 1:
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM5:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            if (gameState == 0) {
                                key = 4;
                            }
                            break;
                        case -4:
                            key = 3;
                            break;
                        case -3:
                            key = 2;
                            break;
                        case -2:
                            key = 1;
                            break;
                        case -1:
                        case KEY_POUND:
                        case KEY_STAR:
                            key = 0;
                    }
                    break;
                case 2:
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            if (gameState == 0) {
                                key = 4;
                            }
                            break;
                        case -4:
                            key = 3;
                            break;
                        case -3:
                            key = 2;
                            break;
                        case -2:
                            key = 1;
                            break;
                        case -1:
                            key = 0;
                            break;
                        case KEY_NUM5:
                            if (gameState == 0) {
                                key = 0;
                            }
                    }
            }

            // A release of a slot still at 1 is queued, so update sees the press for one frame
            // before the release.
            if (key > -1) {
                if (keyState[key] == 1) {
                    keyPending[key] = -1;
                } else {
                    keyState[key] = -1;
                    keyPending[key] = 0;
                }

            }
        }
    }

    /**
     * Losing the display during play opens the pause menu with the clock frozen.
     */
    protected void hideNotify() {
        this.pauseGame();
    }

    protected void showNotify() {
    }

    /**
     * Saves the record, drops the large images, the engine and the players, and sets running to 0
     * so that run leaves its loop and destroys the MIDlet.
     */
    void shutdown() {
        if (saveDirty) {
            System.arraycopy(backupSave, 0, Hero.items, 0, 10);
            saveDirty = false;
        }

        saveRecords();
        int i;
        for (i = 0; i < 3; ++i) {
            backgroundImages[i] = null;
        }

        engine = null;

        for (i = 0; i < 19; ++i) {
            stopSound();
        }

        // Each player is closed and its slot cleared, ignoring failures from close.
        for (i = 0; i < soundSlots; ++i) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Exception e) {
                }

                players[i] = null;
            }
        }

        // A collection is requested after the large objects have been released, before the loop
        // ends.
        System.gc();
        running = 0;
    }
}
