/*
 * Drives a 240 by 320 MIDP game: a background thread handles the one key code recorded since the
 * last frame, advances a numeric state machine, repaints, keeps one MIDI player in step with the
 * state and sleeps to pad each frame to 40 ms. States -2 and -1 are the sound prompt and splash, 0
 * to 6 index the per-language menu tables, 10, 22 and 23 show wrapped text, 12 is name entry, 20
 * and 21 are play and results, and 30 is pause. All layout reads the shared charWidth and
 * lineHeight, so each drawing step reselects its font first. Scores and combos persist in two
 * record stores that are rewritten whole on each save and read back sorted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Main game-canvas, controller and menu drawer.
public final class SnakeCanvas extends GameCanvas implements Runnable, RecordComparator {

    // parent
    private GameMidlet midlet;

    // keep-alive flag
    public boolean running;
    // background thread
    private Thread gameThread;

    // game state, also set by hideNotify on the event thread
    public volatile int state;

    // soft-key pixel positions
    private int leftX;
    /**
     * Recomputed in drawSoftKeys from each right label's estimated width, so it only holds the
     * last right label's position.
     */
    private int rightX;
    /**
     * Set once in the constructor; drawSoftKeys places both labels 2 pixels below it.
     */
    private int bottomY;
    // splash animation counter
    private int splashFrame;
    // splash screen images
    private Image[] splashImages;
    // time at start of current state
    private long stateStartTime;
    // scrolling offset for text view
    private static int scrollOffset;
    // number of visible text lines
    private static int visibleLines;
    // total wrapped lines
    private static int lineCount;

    // last pressed key code
    private int lastKeyCode;
    // flag: key awaiting processing
    private volatile boolean keyPending;

    // plain small font (loaded, not used for drawing)
    private static Font titleFont;
    // bold small font (used for text & menus)
    private Font mainFont;
    // bold medium font for headings
    private Font headingFont;

    // width of a reference char in the selected font (pixels)
    private static int charWidth;
    // line height of the selected font (pixels)
    private static int lineHeight;

    // array of wrapped lines for text view
    private static String[] wrappedLines;

    // show high-scores?
    private boolean showHighScores = false;
    // show combo-score records?
    private boolean showComboScores = false;

    // current UI language code
    public int language = 2;

    // menu strings for Chinese (traditional)
    private String[][] menuTextTraditional = {
        {"\u904a\u6232", "\u9078\u64c7", "\u5206\u6578", "\u8072\u97f3", "\u8a9e\u8a00", "\u5e6b\u52a9", "\u9000\u51fa"},
        {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
        {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
        {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
        {"\u958b\u59cb\u904a\u6232", "\u904a\u6232\u7d1a\u5225"},
        {"\u6700\u6162\u901f", "\u6162\u901f", "\u4e2d\u901f", "\u5feb\u901f", "\u6700\u5feb\u901f"},
        {"\u6700\u9ad8\u5f97\u5206", "\u6700\u5927\u9023\u64ca\u6b21\u6578"}
    };

    // menu strings for Chinese (simplified)
    private String[][] menuTextSimplified = {
        {"\u6e38\u620f", "\u9009\u62e9", "\u5206\u6570", "\u58f0\u97f3", "\u8a9e\u8a00", "\u5e2e\u52a9", "\u9000\u51fa"},
        {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
        {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
        {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
        {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u7ea7\u522b"},
        {"\u6700\u6162\u901f", "\u6162\u901f", "\u4e2d\u901f", "\u5feb\u901f ", "\u6700\u5feb\u901f"},
        {"\u6700\u9ad8\u5f97\u5206", "\u6700\u5927\u8fde\u51fb\u6b21\u6570"}
    };

    // menu strings for English
    private String[][] menuTextEnglish = {
        {"GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "LANGUAGE", "HELP", "EXIT"},
        {"RESUME", "SOUNDS", "QUIT"},
        {"OFF", "LOW", "MEDIUM", "HIGH"},
        {"TRADITIONAL", "SIMPLIFIED", "ENGLISH"},
        {"PLAY GAME", "GAME LEVEL"},
        {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
        {"MAX SCORES", "MAX COMBOS"}
    };

    // help text paragraphs indexed by language
    private String[] helpTexts = {
        "\u4ecb\u7d39\uff5e ~ \u9069\u7576\u5730\u5f48\u594f\u60a8\u7684\u6a02\u5668, \u4ee5\u9806\u5229\u5b89\u5168\u5730\u8ff7\u4f4f\u773c\u93e1\u86c7\u738b .~ \u5982\u4f55\u73a9 ~ \u5617\u8a66\u6309\u4e0b\u65b9\u5411\u6216\u6578\u5b57\u9375, \u8b93\u76f8\u61c9\u7684\u7bad\u982d\u5b8c\u7f8e\u91cd\u758a\u3002",
        "\u4ecb\u7ecd ~ \u9002\u5f53\u5730\u5f39\u594f\u60a8\u7684\u4e50\u5668, \u4ee5\u987a\u5229\u5b89\u5168\u5730\u8ff7\u4f4f\u773c\u955c\u86c7\u738b.~\u5982\u4f55\u73a9 ~ \u5c1d\u8bd5\u6309\u4e0b\u65b9\u5411\u6216\u6570\u5b57\u952e, \u8ba9\u76f8\u5e94\u7684\u7bad\u5934\u5b8c\u7f8e\u91cd\u8fed\u3002",
        "INTRODUCTION ~ PLAY YOUR INSTRUMENT PROPERLY TO SAFELY CHARM THE BLACK COBRA.~ HOW TO PLAY ~ TRY TO PRESS THE DIRECTION OR NUMBER KEY WHEN THE CORRESPONDING ARROWS OVERLAP PERFECTLY."
    };

    // quit-confirm prompt texts
    private String[] quitConfirmTexts = {
        "\u78ba\u8a8d\u96e2\u958b\u904a\u6232?",
        "\u786e\u8ba4\u79bb\u5f00\u6e38\u620f?",
        "ARE YOU SURE YOU WANT TO QUIT THE GAME?"
    };

    // exit-confirm prompt texts
    private String[] exitConfirmTexts = {
        "\u78ba\u8a8d\u9000\u51fa\u904a\u6232?",
        "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?",
        "ARE YOU SURE YOU WANT TO EXIT THE GAME?"
    };

    // sound-enable prompt texts
    private String[] soundPromptTexts = {
        "\u904a\u6232\u9032\u884c\u4e2d\u958b\u8072\u97f3?",
        "\u6e38\u620f\u8fdb\u884c\u4e2d\u5f00\u58f0\u97f3?",
        "DO YOU WANT SOUND IN THE GAME?"
    };

    // current menu item count
    private int itemCount;
    // menu vertical start position
    private int menuTopY;
    // currently selected menu item
    private int selectedItem;

    // storage for high-score names and values
    private String[] highScoreNames;
    /**
     * Parallel to highScoreNames. After readScores, index 0 holds the best score and index 4 the
     * lowest, which isHighScore compares against and saveHighScore overwrites.
     */
    private int[] highScores;
    // storage for combo-score names and values
    private String[] comboNames;
    /**
     * Same layout as highScores, for the best combos.
     */
    private int[] comboScores;

    // high-score record store
    private RecordStore highScoreStore;
    // combo-score record store
    private RecordStore comboScoreStore;

    // current three-letter name letters
    private char[] nameLetters = {'A', 'A', 'A'};
    // cursor position (0-2)
    private byte nameCursor = 0;
    // mapping of digits to letter groups
    private char[][] letterGroups = {
        {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
        {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'},
        {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
    };

    // up/down arrow icon
    private Image arrowsImage;
    // icon image (loaded, not drawn)
    private Image a2Image;
    // icon image (loaded, not drawn)
    private Image a1Image;
    // line decoration images
    private Image line1Image;
    /**
     * line2Image is tiled every 2 pixels in drawResults, while line1Image marks the top and bottom
     * edges of the results panel.
     */
    private Image line2Image;

    // sound setting chosen in the sound menu (0 = off)
    private int soundSetting;
    // all loaded song players
    private Player[] songPlayers;
    // paths to MIDI files
    private String[] songFiles = {"/scabs.mid", "/scatter.mid", "/spunky.mid"};
    // index of the playing player, -1 if none
    private int currentSongIndex;

    // resume-play flag
    private int resumeFlag;
    // saved state before pause
    private int savedState;

    // cursor indicator on menu
    private Sprite cursorSprite;
    // main background image
    private Image backgroundImage;
    // title logo image
    private Image titleImage;

    // maximum name length (chars)
    private static int maxNameLength = 6;
    // name entry mode active
    private boolean nameInputActive;
    // buffer of entered name chars
    private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' '};
    // current number of chars in buffer
    private int nameLength = 0;
    // counts repeated key presses on one digit
    private int repeatCount;
    // last digit key pressed
    private int lastDigitKey = -1;
    // deadline to advance to next letter
    private long nameDeadline;
    // time window for repeated digit presses (ms)
    private static long repeatWindowMs = 1000L;

    // last song index, to avoid playing the same song twice in a row
    private int lastSongIndex;

    // volume control for MIDI
    private VolumeControl volumeControl;
    // volume step, 1 = low .. 3 = high
    private int volumeLevel;
    // temporary storage of previously selected language
    private int savedLanguage;

    // layer manager for game sprites
    private LayerManager layerManager;

    // reference to the actual game logic object
    private GameEngine game;
    // key state bitmask for polling
    private int keysNow;
    // previous key state bitmask
    private int keysPrevious;

    // sprite representing the basket
    private Sprite basketSprite;
    // sprite representing the snake
    private Sprite snakeSprite;

    // frames elapsed in the current game
    private int frameCounter;

    // font for combo overlay
    private Font comboFont;

    // current difficulty level (1 to 5)
    private int level;

    // seed used by nextRandom() pseudo-random generator
    private static int randomSeed;

    /**
     * The order of setup matters: images and fonts first, then metrics, the game engine, the score
     * stores, the wrapped sound prompt and finally the music.
     */
    public SnakeCanvas(GameMidlet midlet) {
        // Passing false keeps keyPressed and keyReleased events flowing to this canvas; the soft
        // keys and name entry rely on them, while play polls getKeyStates.
        super(false);
        this.midlet = midlet;

        setFullScreenMode(true);

        splashImages = new Image[2];
        // Loading image set 1 also creates the three fonts, so it has to come before the
        // selectFont call below.
        loadImages(1);

        selectFont(0);
        // bottomY is fixed here from the heading font's height; with a 16-pixel line the soft-key
        // line sits at 320 - 16 - 3 = 301.
        bottomY = 320 - lineHeight - 3;
        leftX = 3;
        rightX = 234;

        // The time in milliseconds is truncated to int; nextRandom masks the seed to 24 bits on
        // every call, so the sign of this start value does not matter.
        randomSeed = (int) System.currentTimeMillis();

        // initGame runs while level still holds its default 0, so configureLevel sees 0 here (step
        // 2, delay 12). The level 1 set below takes effect when a game starts, because
        // resetGameState applies level again.
        initGame();

        highScoreNames = new String[5];
        highScores = new int[5];

        comboNames = new String[5];
        comboScores = new int[5];

        // Both stores are opened with create set to true, so a first run makes empty stores.
        try {
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            comboScoreStore = RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException e) {
            // no record store found; ignore
        } catch (RecordStoreException e) {
            System.out.println("Record Store Exception " + e);
        } finally {
            // The reads sit in finally so they run even when opening fails; a store left null then
            // throws inside readScores, which catches it, and the arrays keep their defaults of
            // null names and zero scores.
            readScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
            readScores("HighCombosSnake", comboNames, comboScores, comboScoreStore);
        }

        // The sound prompt shown in state -2 is drawn from wrappedLines, so its text is wrapped
        // now, at 230 pixels, before the first frame.
        lineCount = wrapText(soundPromptTexts[language], 230, 1);
        scrollOffset = 0;
        state = -2; // splash-to-prompt

        // The player must exist before run starts, since the loop reads songPlayers[0] on every
        // frame.
        loadSounds();

        level = 1;
    }

    // launch the game thread
    public final void start() {
        // Each call makes a new thread; running is set before start so the loop condition already
        // holds when the thread begins.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * Game loop on its own thread: input, per-state update, paint and flush, music control, then a
     * sleep that pads the frame. It ends when running turns false, from the exit confirmation or
     * the expired screen, and then shuts the app down.
     */
    public final void run() {
        // GameCanvas hands back its off-screen buffer; drawing into it shows nothing until
        // flushGraphics pushes it to the display.
        Graphics g = getGraphics();

        try {
            while (running) {
                long startTime = System.currentTimeMillis();

                // keyPressed only records the latest code. It is acted on here, on the game
                // thread, once per frame, so several presses within one frame collapse to the
                // last. It is taken and cleared before it is handled, so a press that comes in
                // meanwhile waits for the next frame.
                if (keyPending) {
                    int lastKeyCode;
                    // Locking on this matches the synchronized keyPressed, so the code read here
                    // is the one that set the flag.
                    synchronized (this) {
                        lastKeyCode = this.lastKeyCode;
                        keyPending = false;
                    }
                    // Code -6 reaches handleSelect in every state, unlike the FIRE action further
                    // down, which is filtered by state. In name entry handleSelect has no branch
                    // for state 12, so there -6 only acts through keyReleased, as CLEAR.
                    if (lastKeyCode == -6) {  // SELECT soft key
                        handleSelect();
                    } else if (lastKeyCode == -7) {  // BACK soft key
                        // Code -7 is the right soft key. In the help states 10 and 11 it returns
                        // straight to the main menu through the final else.
                        if (state != 10 && state != 11) {
                            // During the game, open the in-game menu
                            if (state == 20) {
                                // During play this opens the in-game menu rather than the pause
                                // screen; RESUME there sets state 20 again without resetting the
                                // game.
                                state = 1;
                                resetMenu();
                            } else if ((state == 12) && (nameLength > 0)) {
                                // Name entry confirmed
                                resumeFlag = 1;
                                // Both tables are checked separately, so one name can land in the
                                // score table, the combo table or both. The save methods take the
                                // name from nameBuffer, which still holds the typed text at this
                                // point.
                                if (isHighScore(game.getScore())) {
                                    saveHighScore(game.getScore());
                                }
                                if (isComboRecord(game.getMaxCombo())) {
                                    saveComboScore(game.getMaxCombo());
                                }
                                // Show the high scores menu
                                state = 6;
                                showHighScores = false;
                                showComboScores = false;
                                resetMenu();
                            } else if (state == 6) {
                                // From high scores, return to main menu
                                state = 0;
                                showHighScores = false;
                                showComboScores = false;
                                resetMenu();
                            } else if (state == 50) {
                                // On the expired screen the only way forward is to stop the loop,
                                // which then destroys the app.
                                running = false;
                            } else if (state == 22) {
                                state = 1;
                                resetMenu();
                            } else if (state != 23 && state != 4) {
                                if (state == -2) {
                                    // sound-enable prompt
                                    soundSetting = 0;
                                    state = -1;
                                    splashFrame = 0;
                                    stateStartTime = System.currentTimeMillis();
                                } else if (state == 2) {
                                    // resumeFlag is 1 when the sound menu was opened from the
                                    // in-game menu, so BACK returns there; 0 means it came from
                                    // the main menu.
                                    if (resumeFlag == 1) {
                                        state = 1;
                                        resetMenu();
                                    } else {
                                        state = 0;
                                        resetMenu();
                                    }
                                } else if ((state == 3) ) {
                                    if (resumeFlag == 1) {
                                        state = 1;
                                        resetMenu();
                                    } else {
                                        state = 0;
                                        resetMenu();
                                    }
                                } else if (state == 21) {
                                    // After continuing from results, check for high score entry
                                    switchSong();
                                    // A new song is picked before choosing the next screen. Name
                                    // entry opens when either the score or the best combo would
                                    // enter its table.
                                    if (isHighScore(game.getScore()) || isComboRecord(game.getMaxCombo())) {
                                        // Go to name entry
                                        nameCursor = 0;
                                        state = 12;
                                        // Reset name buffer
                                        for (int i = maxNameLength - 1; i >= 0; --i) {
                                            nameBuffer[i] = ' ';
                                        }
                                        nameLength = 0;
                                        // nameInputActive lets keyReleased accept digit presses;
                                        // it stays true until code 8 clears it.
                                        nameInputActive = true;
                                    } else {
                                        // No record, show the high scores menu
                                        state = 6;
                                        showHighScores = false;
                                        showComboScores = false;
                                        resetMenu();
                                    }
                                } else if ((state == 5)) {
                                    // The level menu is confirmed with BACK, since SELECT has no
                                    // action in state 5. Item 0 maps to level 1 and item 4 to
                                    // level 5; configureLevel reads it when the next game starts.
                                    level = selectedItem + 1;
                                    state = 0;
                                    resetMenu();
                                }
                            } else {
                                state = 0;
                                resetMenu();
                            }
                        } else {
                            state = 0;
                            resetMenu();
                        }
                    } else if ((state == 12)
                            && (lastKeyCode >= KEY_NUM2)
                            && (lastKeyCode <= KEY_NUM9)) {

                        // letterGroups is indexed from KEY_NUM2 (code 50): key 2 gives row 0 and
                        // 'A', key 7 gives row 5 and 'P', key 9 gives row 7 and 'W'. This sets the
                        // letter under nameCursor in nameLetters; keyReleased also appends to
                        // nameBuffer for the same press.
                        nameLetters[nameCursor] = letterGroups[lastKeyCode - KEY_NUM2][0];

                    } else if (state != 20) {
                        // Play (state 20) is skipped because the game reads held keys through
                        // getKeyStates instead; every other state maps the code to a game action
                        // here.
                        switch (getGameAction(lastKeyCode)) {
                            case UP:
                                // Selection wraps: UP on item 0 jumps to the last item, itemCount
                                // - 1, which resetMenu set for this state.
                                if ((state >= 0 && state <= 6)) {
                                    if (selectedItem <= 0) {
                                        selectedItem = itemCount - 1;
                                    } else {
                                        --selectedItem;
                                    }
                                    // In the sound menu the highlighted row is the setting itself:
                                    // row 0 is off, and rows 1 to 3 also become the volume level,
                                    // so landing on row 3 sets 3 * 30 = 90.
                                    if (this.state == 2) {
                                        soundSetting = selectedItem;
                                        if (soundSetting >= 1) {
                                            this.volumeLevel = this.selectedItem;
                                            this.applyVolume(0);
                                        }
                                    }

                                    // In the language menu moving the highlight switches language
                                    // at once and reloads the title art; the menu text follows on
                                    // the next paint, since it is looked up by language each
                                    // frame.
                                    if (this.state == 3) {
                                        this.language = selectedItem;
                                        this.loadTitleImage();

                                        if (this.language >= 1) {
                                            savedLanguage = this.language;
                                            this.applyVolume(0);
                                        }
                                    }
                                }

                                //HELP
                                if (((state == 10) || (state == 11) )){
                                    // Scrolling up stops at the first wrapped line.
                                    if (scrollOffset > 0) {
                                        --scrollOffset;
                                    }
                                }

                                if (state == 12) {
                                    // Letters cycle through A to Z, wrapping at both ends.
                                    if (nameLetters[nameCursor] == 'A') {
                                        nameLetters[nameCursor] = 'Z';
                                    } else {
                                        --nameLetters[nameCursor];
                                    }
                                }

                                break;

                            case DOWN:

                                if ((state >= 0 && state <= 6)) {
                                    if (selectedItem >= itemCount - 1) {
                                        selectedItem = 0;
                                    } else {
                                        ++selectedItem;
                                    }
                                    if (this.state == 2) {
                                        soundSetting = selectedItem;
                                        if (soundSetting >= 1) {
                                            this.volumeLevel = this.selectedItem;
                                            this.applyVolume(0);
                                        }
                                    }

                                    if (this.state == 3) {
                                        this.language = selectedItem;
                                        this.loadTitleImage();
                                        if (this.language >= 1) {
                                            this.savedLanguage = this.language;
                                        }
                                    }
                                }

                                //HELP
                                if (((state == 10) || (state == 11) )){
                                    // visibleLines comes from the last drawWrappedLines call. With
                                    // 12 wrapped lines and 8 visible, scrollOffset stops at 4,
                                    // where the last line sits at the bottom.
                                    if (scrollOffset + visibleLines < lineCount) {
                                        ++scrollOffset;
                                    }
                                }

                                if (state == 12) {
                                    if (nameLetters[nameCursor] == 'Z') {
                                        nameLetters[nameCursor] = 'A';
                                    } else {
                                        ++nameLetters[nameCursor];
                                    }
                                }
                                break;

                            case LEFT:
                                if (state == 12) {
                                    // nameCursor moves over three slots, wrapping from 0 to 2 and
                                    // back.
                                    --nameCursor;
                                    if (nameCursor < 0) {
                                        nameCursor = 2;
                                    }
                                }
                                break;

                            case RIGHT:
                                if (state == 12) {
                                    ++nameCursor;
                                    if (nameCursor > 2) {
                                        nameCursor = 0;
                                    }
                                }
                                break;

                            case FIRE:

                                // FIRE acts as select except during play, name entry, the two
                                // confirm screens and the sound prompt, where only the soft keys
                                // decide.
                                if ((state != 20)
                                        && (state != 12) && (state != 22) && (state != 23)
                                        && (state != -2)) {
                                    handleSelect();
                                }
                                break;
                        }
                    }
                }

                switch (state) {
                    case -1:  // SPLASH
                        // Each splash image stays for 2 seconds. After the second, splashFrame
                        // reaches 2 but state becomes 0 in the same pass, so paint never indexes
                        // splashImages[2]; the splash images are then released.
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            ++splashFrame;
                            if (splashFrame >= 2) {
                                state = 0;
                                resetMenu();
                                unloadImages(1);
                            }
                            stateStartTime = System.currentTimeMillis();
                        }
                        break;
                    case 6:
                    case 5:
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                    case 0:
                        // Every menu state animates the cursor sprite by one frame per loop pass.
                        cursorSprite.nextFrame();
                        break;
                        // game running
                    case 20:
                        // Results (state 21) begin only when getRemaining() is zero and
                        // getProcessed() is non-zero; from then on game.update() is no longer
                        // called and frameCounter stops, freezing the snake's sway.
                        if ((game.getRemaining() == 0) && (game.getProcessed() != 0)) { // game over
                            state = 21;
                        } else {
                            ++frameCounter;
                            // keysPrevious must take the old keysNow before polling, so
                            // isKeyNewlyPressed sees this frame's changes during game.update().
                            keysPrevious = keysNow;
                            keysNow = getKeyStates();
                            game.update();
                        }
                        break;

                    default:
                        break;
                }

                // paint draws into the off-screen buffer from getGraphics, and flushGraphics then
                // shows the finished frame.
                paint(g);
                flushGraphics();

                // Music runs only while the canvas is shown and sound is on, and is kept stopped
                // on the sound prompt, the in-game menu and the pause screen.
                if (isShown() && soundSetting >= 1) {
                    if ((state != -2) && (state != 1) && (state != 30)) {
                        // Only songPlayers[0] is used. A player that is not STARTED is prefetched
                        // if needed and started, and currentSongIndex becomes 0 so stopSound can
                        // find it; a song that reaches its end drops out of STARTED and is started
                        // again on a later frame.
                        if (songPlayers[0].getState() != Player.STARTED) {
                            int songIndex = 0;
                            if (currentSongIndex != -1 && songIndex != currentSongIndex) {
                                stopSound();
                            }
                            try {
                                if (songPlayers[0].getState() != Player.PREFETCHED) {
                                    songPlayers[0].prefetch();
                                }
                                songPlayers[0].start();
                                currentSongIndex = 0;
                            } catch (Exception ex) {
                                System.out.println(" Play sound exception " + ex.getMessage());
                            }
                        }
                    } else if (songPlayers[0].getState() == Player.STARTED) {
                        // Entering a state where music is kept off stops a playing song.
                        stopSound();
                    }
                }

                // With sound off the song is stopped even while the canvas is hidden, a case the
                // block above does not reach.
                if (soundSetting == 0
                        && currentSongIndex != -1
                        && songPlayers[0].getState() == Player.STARTED) {
                    stopSound();
                }

                // A frame with 15 ms of work sleeps 25 ms; a frame that takes longer than 40 ms is
                // followed at once, with no catch-up.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed <= 40) {
                    try {
                        Thread.sleep(40 - elapsed);
                    } catch (Exception ex) {
                        System.out.println(" Thread Sleep Problem" + ex.getMessage());
                    }
                }
            }

            // The player is silenced first, then control goes to destroyApp, then unloadImages(2),
            // which for set 2 only requests garbage collection.
            stopSound();
            midlet.destroyApp(true);
            unloadImages(2);
        } catch (Exception ex) {
            System.out.println(" Exception in the main thread " + ex.getMessage());
        }
    }

    /**
     * Redraws the whole 240 by 320 screen for the current state on every frame; a state without a
     * case leaves only the black fill.
     */
    public final void paint(Graphics g) {
        // Clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        switch (state) {
            // The prompt, help and confirm screens share this layout. The help branch adds a
            // heading and a taller text area; the others show the wrapped prompt with yes/no
            // labels, whose left key is -6 and right key -7.
            case -2:  // sound prompt, help and confirm dialogs
            case 10:
            case 22:
            case 23: {
                selectFont(1);

                // The title sits higher in English.
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 2) {
                    g.drawImage(titleImage, 120, 5, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(titleImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
                }

                if ((state == 10) || (state == 11)) {

                    String text = "";

                    if (state == 10) {
                        if (language == 0) {
                            text = "\u5e6b\u52a9";
                        } else if (language == 1) {
                            text = "\u5e2e\u52a9";
                        } else {
                            text = "HELP";
                        }
                    }
                    if (state == 11) {
                        if (language == 0) {
                            text = "\u95dc\u65bc";
                        } else if (language == 1) {
                            text = "\u5173\u4e8e";
                        } else {
                            text = "ABOUT";
                        }
                    }
                    
                    // The 5-pixel shift right applies to both the heading and the text lines and
                    // is undone before the soft keys are drawn.
                    g.translate(5,0);

                    selectFont(0);
                    drawText(g, text, 120, 135, Graphics.HCENTER | Graphics.TOP, 0);

                    selectFont(1);
                    // The text area runs from below the heading to 3 pixels above the screen
                    // bottom. With a 15-pixel line it is 320 - 158 = 162 pixels, and with a step
                    // of 18 that gives 9 visible lines.
                    drawWrappedLines(g, 120, 140 + lineHeight, Graphics.HCENTER | Graphics.TOP, 1, 0, (320 - (140 + lineHeight + 3)));
                    
                    g.translate(-5,0);
                    
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                } else {
                    g.translate(5,0);
                    // Prompts start higher, at 160 - lineHeight, and get 320 - (125 + lineHeight +
                    // 3) pixels; with a 15-pixel line that is 177 pixels, or 9 lines of 18.
                    drawWrappedLines(g, 120, 160 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, 0, (320 - (125 + lineHeight + 3)));
                     
                    g.translate(-5,0);
                    if (language == 0) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                }

                // The arrow image is split by clipping: when scrolled down, only its left half
                // shows, just left of x 120; when more lines remain below, only its right half
                // shows, just right of it.
                if (scrollOffset > 0) {
                    g.setClip(115 - arrowsImage.getWidth() / 2, 320 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 115 + arrowsImage.getWidth() / 2, 320 - arrowsImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }

                if (scrollOffset + visibleLines < lineCount) {
                    g.setClip(125, 320 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 125 - arrowsImage.getWidth() / 2, 320 - arrowsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                
                // The clip is reset because the same Graphics is reused every frame, and later
                // draws would otherwise be cut to the arrow region.
                g.setClip(0, 0, 240, 320);
                

                break;
            }

            case -1:  // SPLASH
                // splashImages[splashFrame] is valid only for 0 and 1; the title is laid over the
                // second image.
                g.drawImage(splashImages[splashFrame], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                if (splashFrame == 1) {
                    g.drawImage(titleImage, 120, 50, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 0:  // MAIN MENU
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // States 0 to 5 are plain menus over the background; drawMenuItems takes the rows
                // from the table for this state.
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 2) {
                    g.drawImage(titleImage, 120, 5, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(titleImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
                }
                drawMenuItems(g);
                break;

            case 6:  {
                // High scores view
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g);

                // Only entries scoring above zero are drawn, so the placeholder rows written for
                // an empty store stay hidden. Rows are lineHeight + 4 apart; with a 15-pixel line
                // the first is at 105 + 45 - 4 = 146 and the next at 165.
                if (showHighScores) {

                    selectFont(1);
                    for (int i = 0; i < 5; ++i) {
                        if (highScores[i] > 0) {
                            drawText(g, "" + highScoreNames[i], 90, (105 + 3 * lineHeight - 4) + i * (lineHeight + 4), 0, 1);
                            drawText(g, "" + highScores[i], 150, (105 + 3 * lineHeight - 4) + i * (lineHeight + 4), 0, 1);
                        }
                    }
                } else if (showComboScores) {
                    drawComboScores(g);
                }

                if (language == 0) {
                    drawSoftKeys(g, "\u9078\u64c7", "\u56de\u4e0a\u9801");
                } else if (language == 1) {
                    drawSoftKeys(g, "\u9009\u62e9", "\u56de");
                } else {
                    drawSoftKeys(g, "SELECT", "BACK");
                }
                break;
            }

            case 12:  // NAME ENTRY
            {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                selectFont(0);

                if (language == 0) {
                    drawText(g, "\u9078\u64c7\u7e7c\u7e8c\u4e26\u8f38\u5165\u4f60\u7684\u540d\u5b57 ", 120, 160 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (language == 1) {
                    drawText(g, "\u9009\u62e9\u7ee7\u7eed\u5e76\u8f93\u5165\u4f60\u7684\u540d\u5b57 ", 120, 160 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    drawText(g, "ENTER  YOUR NAME ", 120, 160 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0);
                }

                selectFont(1);

                // nameBuffer always holds six characters, padded with spaces, so the centred
                // string keeps one length. The underscore starts at the centre and moves 3 pixels
                // per typed character: after two characters it is at x 126.
                drawText(g, new String(nameBuffer), 120, 160 - lineHeight / 2, Graphics.HCENTER | Graphics.TOP, 1);
                drawText(g, "_", 120 + nameLength * 3, 160 - (lineHeight / 2) + 3, Graphics.HCENTER | Graphics.TOP, 1);

                g.setClip(0, 0, 240, 320);

                // The labels appear only once a character is typed, in line with the BACK handler
                // in run, which accepts the name only when nameLength is above zero.
                if (nameLength > 0) {
                    if (language == 0) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;
            }

            case 20:   // GAME RUNNING
            case 21: {
                int px, py;
                int color;

                // the snake sways along an ellipse and rises as the score grows
                int angle = FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(frameCounter % 50), FixedPoint.toFixed(50)),
                        FixedPoint.mul(FixedPoint.toFixed(2), FixedPoint.PI));
                // The sway offsets combine cosine and sine terms, so the snake traces a small
                // tilted ellipse, at most about 6.4 pixels from its base sideways and 3.6 pixels
                // up or down.
                int swayX = FixedPoint.mul(FixedPoint.toFixed(4), FixedPoint.cos(angle))
                        - FixedPoint.mul(FixedPoint.toFixed(5), FixedPoint.sin(angle));
                int swayY = FixedPoint.mul(FixedPoint.toFixed(2), FixedPoint.cos(angle))
                        + FixedPoint.mul(FixedPoint.toFixed(3), FixedPoint.sin(angle));

                // The base height falls from 220 toward 0 as the score nears the total: a score of
                // 0 gives 220, and half the total gives 110.
                px = swayX + FixedPoint.toFixed(140);
                py = swayY + FixedPoint.mul(FixedPoint.toFixed(220), FixedPoint.toFixed(1)
                        - FixedPoint.div(FixedPoint.toFixed(game.getScore()), FixedPoint.toFixed(game.getTotal())));

                // The fixed-point values become whole pixels only here, so the sway keeps its
                // fractions until the end.
                snakeSprite.setPosition(FixedPoint.toInt(px), FixedPoint.toInt(py));
                // The sprite advances one animation frame every third game frame, about every 120
                // ms.
                if (frameCounter % 3 == 0) {
                    snakeSprite.nextFrame();
                }

                g.drawImage(backgroundImage, 0, 0, 0);

                // The combo banner appears from a combo of 5 and brightens in steps: grey below
                // 10, lighter grey below 20, white below 30, pale green below 40, then full green.
                // The font is saved and restored so the combo font does not carry into later text.
                if ((state != 21) && (game.getCombo() >= 5)) {
                    if (game.getCombo() < 10) {
                        color = 0x888888;
                    } else if (game.getCombo() < 20) {
                        color = 0xaaaaaa;
                    } else if (game.getCombo() < 30) {
                        color = 0xffffff;
                    } else if (game.getCombo() < 40) {
                        color = 0x55cc55;
                    } else {
                        color = 0x00ff00;
                    }

                    Font origFont = g.getFont();

                    g.setColor(color);
                    g.setFont(comboFont);

                    if (language == 0) {
                        g.drawString("\u7d44\u5408: " + game.getCombo(), 30, 160, 0);
                    } else if (language == 1) {
                        g.drawString("\u7ec4\u5408: " + game.getCombo(), 30, 160, 0);
                    } else {
                        g.drawString("Combo: " + game.getCombo(), 30, 160, 0);
                    }

                    g.setFont(origFont);
                    g.setColor(0xffffff);
                }

                // Draw order sets the layering: background, combo banner, snake, basket, the
                // game's own drawing, then the layer manager on top.
                snakeSprite.paint(g);
                basketSprite.paint(g);
                
                // During results the game's own drawing is left out, and the results panel is
                // drawn over the sprites instead.
                if (state != 21) {
                     game.draw(g);
                }
                layerManager.paint(g, 0, 0);

                if (state == 21) {
                    drawResults(g);
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u7e7c\u7e8c");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u7ee7\u7eed");
                    } else {
                        drawSoftKeys(g, null, "CONTINUE");
                    }
                    
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u9813");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u987f");
                    } else {
                        drawSoftKeys(g, null, "PAUSE");
                    }
                }

                break;
            }

            case 30:   // GAME PAUSED
            {
                selectFont(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 2) {
                    g.drawImage(titleImage, 120, 5, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(titleImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
                }
                if (language == 0) {
                    drawText(g, "\u6309\u9078\u64c7\u9375\u7e7c\u7e8c\u904a\u6232", 120, 160 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "\u9078\u64c7", null);
                } else if (language == 1) {
                    drawText(g, "\u6309\u9009\u62e9\u952e\u7ee7\u7eed\u6e38\u620f", 120, 160 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "\u9009\u62e9", null);
                } else {
                    drawText(g, "PRESS SELECT TO", 120, 160 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawText(g, "CONTINUE GAME", 120, 160 + lineHeight + 4, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "SELECT", null);
                }
                break;
            }

            case 50:   // GAME EXPIRED
            {
                if (language == 0) {
                    drawText(g, "\u904a\u6232\u5df2\u8d85\u904e\u6642\u9593", 120, 160, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else if (language == 1) {
                    drawText(g, "\u6e38\u620f\u5df2\u8d85\u8fc7\u65f6\u95f4", 120, 160, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else {
                    drawText(g, "GAME EXPIRED", 120, 160, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;
            }

            default:
                break;
        }
    }

    // Input handling
    protected final synchronized void keyPressed(int keyCode) {
        // Runs on the event thread and only records the code; a second press before the game
        // thread takes it replaces the first.
        keyPending = true;
        lastKeyCode = keyCode;
    }

    // Multi-tap name entry on the digit keys
    protected final void keyReleased(int keyCode) {
        // Multi-tap runs on the event thread on key release, outside play and only while
        // nameInputActive; the game thread draws nameBuffer and nameLength each frame.
        if (state != 20 && nameInputActive) {
            if ((keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9)) {
                // A repeat is the same digit again within repeatWindowMs of the last press, with
                // at least one character typed: the last character is removed and rewritten with
                // the next choice, and the window restarts. For key 3 (code 51) the cycle is D, E,
                // F, then the digit 3, then D again.
                if ((lastDigitKey == keyCode) && (nameDeadline > System.currentTimeMillis()) && (nameLength > 0)) {
                    --nameLength;
                    ++repeatCount;
                    nameDeadline = System.currentTimeMillis() + repeatWindowMs;
                    lastDigitKey = keyCode;

                    switch (keyCode) {
                        case KEY_NUM1:
                            // Key 1 carries only '-': the second press gives the digit and the
                            // third wraps back to '-'.
                            if (repeatCount == 1) {
                                // The digit comes from the key code itself, since KEY_NUM0 to
                                // KEY_NUM9 equal the character codes of '0' to '9'.
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = '-';
                                ++nameLength;
                            }
                            break;

                        case KEY_NUM7:
                            if (repeatCount < 4) {
                                // Multi-tap letters come from keyCode + 15 + 2 * (keyCode - KEY_NUM2) +
                                // repeatCount. Key 2 (50) gives 65 'A', key 4 (52) gives 71 'G'
                                // and key 7 (55) gives 80 'P'. Further presses give 'Q', 'R' and
                                // 'S' as repeatCount rises to 3.
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                ++nameLength;
                            }
                            break;

                        case KEY_NUM8:
                            if (repeatCount < 3) {
                                // Key 8 cannot use the shared formula, which would give 56 + 15 +
                                // 12 = 83, 'S', so it counts up from 'T': T, U, V, then the digit
                                // 8, then T again.
                                nameBuffer[nameLength] = (char) ('T' + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = 'T';
                                ++nameLength;
                            }
                            break;

                        case KEY_NUM9:

                            if (repeatCount < 4) {
                                // Key 9 has four letters from 'W': W, X, Y, Z, then the digit 9,
                                // then W again.
                                nameBuffer[nameLength] = (char) ('W' + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = 'W';
                                ++nameLength;
                            }
                            break;

                        default:
                            // Keys 2 to 6 have three letters each: the formula gives the first and
                            // repeatCount adds 0 to 2; the fourth press gives the digit and the
                            // fifth wraps back.
                            if (repeatCount < 3) {
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                ++nameLength;
                            }
                            break;
                    }
                } else if (nameLength < maxNameLength) {
                    // repeatCount restarts at 0, and the window opens for one second from this
                    // press.
                    repeatCount = 0;
                    nameDeadline = System.currentTimeMillis() + repeatWindowMs;
                    lastDigitKey = keyCode;

                    switch (keyCode) {
                        case KEY_NUM1:
                            nameBuffer[nameLength] = '-';
                            ++nameLength;
                            break;

                        case KEY_NUM8:
                            nameBuffer[nameLength] = 'T';
                            ++nameLength;
                            break;

                        case KEY_NUM9:
                            nameBuffer[nameLength] = 'W';
                            ++nameLength;
                            break;

                        default:
                            // Key 2 gives 50 + 15 + 0 = 65, 'A'; key 6 gives 54 + 15 + 8 = 77,
                            // 'M'.
                            nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                            ++nameLength;
                            break;

                    }
                }
            } else if ((keyCode == -8) || (keyCode == -6)) {
                // Codes -8 and -6 delete the last character and blank its slot; closing the window
                // makes the next press of the same digit append rather than cycle. Deleting from
                // an empty name does nothing.
                if (nameLength > 0) {
                    --nameLength;
                    nameBuffer[nameLength] = ' ';
                    nameDeadline = System.currentTimeMillis();
                }
            } else if (keyCode == -4) {
                // Code -4 only ends the repeat window, so the same digit next adds a new letter.
                nameDeadline = System.currentTimeMillis();
            } else if ((keyCode == 8) && (nameLength >= 1)) {
                // Code 8 with at least one character ends name input, and keyReleased then ignores
                // keys until a new entry sets the flag again.
                nameInputActive = false;
            }
        }
    }

    /**
     * When the canvas comes back while the in-game menu is up, the menu layout is rebuilt and the
     * highlight returns to the first item, RESUME.
     */
    protected final void showNotify() {
        if (state == 1) {
            resetMenu();
        }
    }

    /**
     * Called on the event thread when the canvas is hidden, hence the volatile state. Play jumps
     * to the in-game menu instead of pause. Other states are saved and replaced by pause (30),
     * which handleSelect undoes; the guard keeps a second hide from overwriting savedState with
     * 30.
     */
    protected final void hideNotify() {
        stopSound();
        if (state == 20) {
            state = 1;
            resetMenu();
            return;
        }
        if (state != 30 && state != 1) {
            savedState = state;
            state = 30;
        }
    }

    /**
     * Picks the title art by language: 0 and 1 have their own files, and any other value uses the
     * English one. The field is cleared first so the old image is no longer referenced while the
     * new one loads.
     */
    private void loadTitleImage() {
        this.titleImage = null;
        try {
            if (this.language == 0) {
                this.titleImage = Image.createImage("/title_t.png");
            } else if (this.language == 1) {
                this.titleImage = Image.createImage("/title_s.png");
            } else {
                this.titleImage = Image.createImage("/title_e.png");
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Only set 1 loads anything; any other set, such as the 2 passed when a game starts, falls to
     * the empty default. The splash images are loaded on every call, the rest only while still
     * null.
     */
    private void loadImages(int imageSet) {
        try {

            switch (imageSet) {
                case 1:
                    splashImages[0] = Image.createImage("/rz2.png");
                    splashImages[1] = Image.createImage("/splashscreen.png");

                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/background.png");
                    }

                    if (titleImage == null) {
                        loadTitleImage();
                    }

                    if (this.arrowsImage == null) {
                        this.arrowsImage = Image.createImage("/arrows.png");
                    }

                    if (this.a2Image == null) {
                        this.a2Image = Image.createImage("/a2.png");
                    }

                    if (this.a1Image == null) {
                        this.a1Image = Image.createImage("/a1.png");
                    }

                    if (cursorSprite == null) {
                        // The cursor sheet is cut into 15 by 15 frames, which nextFrame cycles in
                        // the menu states.
                        cursorSprite = new Sprite(Image.createImage("/splash.png"), 15, 15);
                    }

                    // This inner try keeps a missing line image from skipping the font setup
                    // below.
                    try {
                        line1Image = Image.createImage("/line1.png");
                        line2Image = Image.createImage("/line2.png");
                    } catch (Exception ex) {
                        System.out.println("Error opening font image");
                    }
                    
                    // selectFont needs these fonts, so this must run before its first call.
                    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in imageSet " + imageSet);
        }
    }

    /**
     * Set 1 drops the splash images once the splash ends; every call then requests garbage
     * collection.
     */
    private void unloadImages(int imageSet) {
        try {
            switch (imageSet) {
                case 1:
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;

                default:
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in imageSet " + imageSet);
        }
    }

    // Handle menu/select actions
    private void handleSelect() { // change state
        // Runs on the game thread from the left soft key or FIRE. Pause returns to whatever state
        // hideNotify saved.
        if (state == 30) {
            state = savedState;
        } else if (state == 0) {
            switch (selectedItem) {
                case 0:  // Start game
                    // Starting a game: a new song is picked, the level settings are applied and
                    // the engine reset before game.start(), and then play begins.
                    switchSong();
                    loadImages(2);
                    resetGameState();
                    game.start();
                    state = 20;
                    break;

                case 1:  {// GAME OPTIONS
                    state = 5;
                    resetMenu();
                    // Set after resetMenu, which clears the selection, so the highlight lands on
                    // the current level: level 3 shows row 2.
                    selectedItem = level - 1;
                    break;
                }

                case 2: // SCORES
                    resumeFlag = 0;
                    state = 6;
                    resetMenu();
                    break;

                case 3: // SOUND SETTINGS
                    state = 2;
                    resetMenu();
                    resumeFlag = 0;
                    // The highlight starts on the current sound setting; a setting of 1 is
                    // replaced by volumeLevel.
                    selectedItem = soundSetting;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    break;

                case 4: // LANGUAGE SETTINGS
                    state = 3;
                    resetMenu();
                    resumeFlag = 0;
                    // Same pattern for language: a value of 1 is swapped for savedLanguage.
                    selectedItem = language;
                    if (selectedItem == 1) {
                        selectedItem = savedLanguage;
                    }
                    break;

                case 5:  // HELP PAGE
                {
                    final int TEXT_WIDTH = 230;

                    // The help text is rewrapped in the current language each time the page opens,
                    // and the view starts at the top.
                    lineCount = wrapText(helpTexts[language], TEXT_WIDTH  , 1);
                    scrollOffset = 0;
                    state = 10;
                }  
                break;

                case 6:
                    // Exit asks first: state 23 shows the wrapped prompt, SELECT stops the loop
                    // and BACK returns to the main menu.
                    lineCount = wrapText(exitConfirmTexts[language], 230, 1);
                    scrollOffset = 0;
                    state = 23;
                    break;
            }
        } // IN GAME MENU
        else if (state == 1) {
            switch (selectedItem) {
                case 0:
                    // RESUME goes straight back to play, leaving the game object as it was.
                    state = 20;
                    break;
                case 1: // SOUND SETTINGS

                    state = 2;
                    resetMenu();
                    selectedItem = soundSetting;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    resumeFlag = 1;
                    break;
                case 2:
                    // QUIT asks first in state 22; SELECT there leaves the game and opens the main
                    // menu.
                    lineCount = wrapText(quitConfirmTexts[language], 230, 1);
                    scrollOffset = 0;
                    state = 22;
                    break;
            }
        } else if ((state != 4)) {
            if (state == 22) {
                state = 0;
                resetMenu();
            } else if (state == 23) {
                running = false;
            } else if (state == -2) { // sound decision
                // Yes on the sound prompt turns sound on at level 1, while BACK sets it to 0; both
                // continue to the splash.
                soundSetting = 1;
                state = -1;
                splashFrame = 0;
                stateStartTime = System.currentTimeMillis();
            } else if (state == 6) {
                // Row 0 lists high scores and row 1 combo records; paint reads the two flags to
                // decide which list to draw.
                if (selectedItem == 0) {
                    showHighScores = true;
                    showComboScores = false;
                } else if (selectedItem == 1) {
                    showHighScores = false;
                    showComboScores = true;
                }
            }
        }
    }

    /**
     * This sets the shared charWidth and lineHeight for font 0 (headingFont) or 1 (mainFont). Every
     * layout calculation uses whichever font was selected last. Outside English (language 2) the
     * width comes from a CJK reference character.
     */
    private void selectFont(int fontType) {

        // Any fontType other than 0 or 1 leaves both metrics unchanged. Widths elsewhere multiply
        // this one glyph's width by string length, so the choice of reference glyph sizes every
        // estimate.
        if (fontType == 0) {
            if (language == 2) {
                charWidth = headingFont.charWidth('B');
            } else {
                charWidth = headingFont.charWidth('\u56de');
            }
            lineHeight = headingFont.getHeight();
        } else if (fontType == 1) {
            lineHeight = mainFont.getHeight();
            if (language == 2) {
                charWidth = mainFont.charWidth('B');
            } else {
                charWidth = mainFont.charWidth('\u56de');
            }
        }
    }

    // Splits text into lines; '~' forces a line break
    private int wrapText(String text, int widthPx, int align) {
        // Width is estimated, not measured: each character counts charWidth + 1 pixels. With
        // charWidth 7, a 230-pixel line holds 28 characters, since the 29th makes 232. Lines go
        // into a fresh 150-slot wrappedLines and the count is returned; empty text gives 0.
        int segments = 0;
        int breakLength = 0;
        int currentLen = 0;
        int lastBreakIndex = 0;
        String segment = "";
        // The metrics must match mainFont, which drawWrappedLines uses to draw these lines.
        selectFont(1);

        wrappedLines = new String[150];

        for (int i = 0; i < text.length(); ++i) {
            char currentChar = text.charAt(i);
            ++currentLen;
            segment = segment + text.charAt(i);
            int segmentWidth = segment.length() * (charWidth + 1);

            // A line may break after a space or one of these punctuation marks. breakLength is the
            // segment length just past the latest one.
            if ((currentChar == ' ') || (currentChar == '.') || (currentChar == '!')
                    || (currentChar == '?') || (currentChar == ',') || (currentChar == '-') || (currentChar == '=')) {
                lastBreakIndex = i;
                breakLength = currentLen;
            }

            if (currentChar == '~') {
                // A '~' at the very start of a segment emits no empty line. Otherwise the line
                // ends just before the '~', and the next one starts after it.
                if (currentLen != 1) {
                    if (segment.length() > 0) {
                        wrappedLines[segments] = segment.substring(0, segment.length() - 1);
                    } else {
                        wrappedLines[segments] = "";
                    }
                    ++segments;
                }
                segment = "";
                currentLen = 0;
                breakLength = 0;
                lastBreakIndex = 0;
                continue;
            }

            // A line closes when the estimate reaches widthPx or at the last character. If it is
            // the last character and the text still fits, the rest is kept whole and wrapping
            // ends.
            if (segmentWidth >= widthPx || i >= text.length() - 1) {
                if (breakLength <= 0) {
                    if (segmentWidth < widthPx) {
                        wrappedLines[segments] = segment;
                        ++segments;
                        break;
                    }

                    // With no break point the line is cut just before the character that
                    // overflowed, and i is stepped back so that character starts the next line.
                    if (segment.length() > 0) {
                        wrappedLines[segments] = segment.substring(0, segment.length() - 1);
                    } else {
                        wrappedLines[segments] = "";
                    }
                    --i;
                    ++segments;
                    segment = "";
                    currentLen = 0;
                    breakLength = 0;
                    lastBreakIndex = 0;

                } else {
                    if (segmentWidth < widthPx) {
                        wrappedLines[segments] = segment;
                        ++segments;
                        break;
                    }

                    // With a break point the line keeps everything up to and including that space
                    // or mark, and i jumps to it so the loop resumes on the next character.
                    // Breaking "HOW TO PLAY" at the second space gives the line "HOW TO " and the
                    // next begins at P.
                    wrappedLines[segments] = segment.substring(0, breakLength);
                    i = lastBreakIndex;
                    ++segments;
                    segment = "";
                    currentLen = 0;
                    breakLength = 0;
                    lastBreakIndex = 0;

                }
            }
        }

        return segments;
    }

    /**
     * Draws the wrapped lines from scrollOffset on, in mainFont, lineHeight + 3 apart and centred
     * on x 120. visibleLines is recomputed from areaHeight on every draw, and the scroll handlers
     * in run use that value. Empty slots past the last line are skipped.
     */
    private void drawWrappedLines(Graphics g, int centerX, int startY, int anchor, int fontIndex, int charW, int areaHeight) {
        selectFont(1);
        g.setFont(mainFont);
        int step = lineHeight + 3;
        visibleLines = areaHeight / step;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                drawText(g, wrappedLines[i], 120, startY + (i - scrollOffset) * step, Graphics.HCENTER | Graphics.TOP, 1);

            }
        }

    }

    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontType) {
        // Font 0 draws headingFont in orange and font 1 draws mainFont in yellow. Metrics are
        // reselected so callers see the matching lineHeight.
        selectFont(fontType);
        if (fontType == 0) {
            g.setFont(headingFont);
            g.setColor(0xe17e0b);
        } else {
            g.setFont(mainFont);
            g.setColor(0xfdfa04);
        }
        g.drawString(text, x, y, anchor);
    }

    // Reset menu layout
    private void resetMenu() {
        // state indexes the menu tables directly, so this must only run while state is 0 to 6;
        // every caller sets such a state first.
        if (language == 0) {
            itemCount = menuTextTraditional[state].length;
        } else if (language == 1) {
            itemCount = menuTextSimplified[state].length;
        } else {
            itemCount = menuTextEnglish[state].length;
        }

        selectFont(1);

        // Items are centred on the screen middle. For the English main menu, 7 items with a
        // 15-pixel line give (7 - 1) * 15 = 90, so menuTopY = 160 - 45 + 40 = 155.
        int totalTextHeight = (itemCount - 1) * lineHeight;

        if (language == 2) {
            menuTopY = (320 ) / 2 - (totalTextHeight / 2) + 40;
        } else {
            menuTopY = (320) / 2 - (totalTextHeight / 2);
        }
        // Each reset puts the highlight on the first item; callers that need another row set
        // selectedItem afterwards.
        selectedItem = 0;
    }

    // Draw soft-key labels
    private void drawSoftKeys(Graphics g, String leftLabel,
            String rightLabel) {
        // Right labels are right-aligned using the estimate length * charWidth: BACK with
        // charWidth 8 starts at 240 - 32 - 2 = 206. The heading font is reselected at the end, so
        // later layout in the frame sees its metrics.
        selectFont(1);
        g.setFont(mainFont);
        if (leftLabel != null) {
            leftX = 2;
            drawText(g, leftLabel, leftX, bottomY + 2, Graphics.TOP | Graphics.LEFT, 1);
        }

        if (rightLabel != null) {
            rightX = 240 - rightLabel.length() * charWidth - 2;
            drawText(g, rightLabel, rightX, bottomY + 2, Graphics.TOP | Graphics.LEFT, 1);
        }

        selectFont(0);
    }

    // Draw the current menu
    private void drawMenuItems(Graphics g) {
        int i;
        int savedMenuTopY = menuTopY;
        final String[] SOUND_MENU_TITLES = {"\u8072\u97f3", "\u58f0\u97f3", "SOUNDS"};
        final String[] LANGUAGE_MENU_TITLES = {"\u8a9e\u8a00", "\u8a9e\u8a00", "LANGUAGE"};
        final String[] SCORE_MENU_TITLES = {"\u5206\u6578", "\u5206\u6570", "HIGH SCORE"};
        final String[] GAME_OPTIONS_TITLES = {"\u9078\u64c7", "\u9009\u62e9", "GAME OPTIONS"};

        selectFont(0);
        // Sound and language menus push their items down below a title. menuTopY is restored from
        // savedMenuTopY at the end, otherwise it would grow every frame.
        if (state == 2) {
            drawText(g, SOUND_MENU_TITLES[language], 120, menuTopY - 20, Graphics.HCENTER | Graphics.TOP, 0);
            savedMenuTopY = menuTopY;
            menuTopY += lineHeight + 5;
            selectFont(1);
        }

        if (state == 3) {
            drawText(g, LANGUAGE_MENU_TITLES[language], 120, menuTopY, Graphics.HCENTER | Graphics.TOP, 0);
            savedMenuTopY = menuTopY;
            menuTopY += lineHeight + 5;
            selectFont(1);
        }

        if (state == 5) {
            drawText(g, GAME_OPTIONS_TITLES[language], 120, (menuTopY - 20) - 16, Graphics.HCENTER | Graphics.TOP, 0);
            selectFont(1);
        }

        // The score view is lifted two lines above menuTopY; English rows subtract 40 more,
        // cancelling the 40 that resetMenu adds for English.
        if (state == 6) {

            if (language == 2) {
                drawText(g, SCORE_MENU_TITLES[language], 120, -16 - 2 * lineHeight + menuTopY - 40 - 10, Graphics.HCENTER | Graphics.TOP, 0);
            } else {
                drawText(g, SCORE_MENU_TITLES[language], 120, -16 - 2 * lineHeight + menuTopY - 10, Graphics.HCENTER | Graphics.TOP, 0);
            }

            // Once the high-score list is open only its heading is drawn, and the cursor is
            // painted where it was last placed; otherwise both choices are drawn with the cursor
            // beside the highlighted one.
            if (showHighScores) {
                if (language == 0) {
                    drawText(g, menuTextTraditional[state][0], 120, -2 * lineHeight + menuTopY, Graphics.HCENTER | Graphics.TOP, 1);
                } else if (language == 1) {
                    drawText(g, menuTextSimplified[state][0], 120, -2 * lineHeight + menuTopY, Graphics.HCENTER | Graphics.TOP, 1);
                } else {
                    drawText(g, menuTextEnglish[state][0], 120, -2 * lineHeight + menuTopY - 40, Graphics.HCENTER | Graphics.TOP, 1);
                }
            }
            for (i = 0; i < itemCount; ++i) {
                if (showHighScores) {
                    if (i == selectedItem) {
                        cursorSprite.paint(g);
                    }
                } else {
                    if (i == selectedItem) {
                        if (language == 0) {
                            // The cursor sits 15 pixels left of the estimated start of the centred
                            // text and 5 pixels above its top.
                            cursorSprite.setPosition(120 - menuTextTraditional[state][i].length() * charWidth / 2 - 15, -2 * lineHeight + menuTopY + i * (lineHeight + 4) - 5);
                        } else if (language == 1) {
                            cursorSprite.setPosition(120 - menuTextSimplified[state][i].length() * charWidth / 2 - 15, -2 * lineHeight + menuTopY + i * (lineHeight + 4) - 5);
                        } else {
                            cursorSprite.setPosition(120 - (menuTextEnglish[state][i].length() * charWidth) / 2 - 15, -2 * lineHeight + menuTopY - 40 + i * (lineHeight + 4) - 5);
                        }
                        cursorSprite.paint(g);

                        if (language == 0) {
                            drawText(g, menuTextTraditional[state][i], 120, -2 * lineHeight + menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                        } else if (language == 1) {
                            drawText(g, menuTextSimplified[state][i], 120, -2 * lineHeight + menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                        } else {
                            drawText(g, menuTextEnglish[state][i], 120, -2 * lineHeight + menuTopY - 40 + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                        }
                    } else if (language == 0) {
                        drawText(g, menuTextTraditional[state][i], 120, -2 * lineHeight + menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                    } else if (language == 1) {
                        drawText(g, menuTextSimplified[state][i], 120, -2 * lineHeight + menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                    } else {
                        drawText(g, menuTextEnglish[state][i], 120, -2 * lineHeight + menuTopY - 40 + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                    }
                }
            }
        } else {
            // The other menus put row i at menuTopY + i * (lineHeight + 4).
            for (i = 0; i < itemCount; ++i) {
                if (i == selectedItem) {
                    if (language == 0) {
                        cursorSprite.setPosition(120 - menuTextTraditional[state][i].length() * charWidth / 2 - 15, menuTopY + i * (lineHeight + 4) - 5);
                    } else if (language == 1) {
                        cursorSprite.setPosition(120 - menuTextSimplified[state][i].length() * charWidth / 2 - 15, menuTopY + i * (lineHeight + 4) - 5);
                    } else {
                        cursorSprite.setPosition(120 - menuTextEnglish[state][i].length() * charWidth / 2 - 15, menuTopY + i * (lineHeight + 4) - 5);
                    }
                    cursorSprite.paint(g);
                }

                if (language == 0) {
                    drawText(g, menuTextTraditional[state][i], 120, menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                } else if (language == 1) {
                    drawText(g, menuTextSimplified[state][i], 120, menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                } else {
                    drawText(g, menuTextEnglish[state][i], 120, menuTopY + i * (lineHeight + 4), Graphics.HCENTER | Graphics.TOP, 1);
                }
            }
        }

        // Main and in-game menus show only SELECT on the left, state 4 shows both labels, and
        // every other menu shows only BACK on the right.
        if ((state == 0) || (state == 1)) {
            if (language == 0) {
                drawSoftKeys(g, "\u9078\u64c7", null);
            } else if (language == 1) {
                drawSoftKeys(g, "\u9009\u62e9", null);
            } else {
                drawSoftKeys(g, "SELECT", null);
            }
        } else if (state == 4) {
            if (language == 0) {
                drawSoftKeys(g, "\u9078\u64c7", "\u56de\u4e0a\u9801");
            } else if (language == 1) {
                drawSoftKeys(g, "\u9009\u62e9", "\u56de");
            } else {
                drawSoftKeys(g, "SELECT", "BACK");
            }
        } else {
            if (language == 0) {
                drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
            } else if (language == 1) {
                drawSoftKeys(g, null, "\u56de");
            } else {
                drawSoftKeys(g, null, "BACK");
            }

        }

        if ((state == 2) || (state == 3)) {
            menuTopY = savedMenuTopY;
        }
    }

    // Read scores from a record store
    private void readScores(String storeName,
            String[] nameArr,
            int[] scoreArr,
            RecordStore store) {
        // An empty store is seeded by writeScores with five "XXX" entries scored 0. Otherwise
        // records come back sorted by compare, lowest score first, and fill the arrays from index
        // 4 down, so index 0 ends with the best. The store is closed in both paths.
        try {
            if (store.getNumRecords() == 0) {
                writeScores(true, storeName, nameArr, scoreArr, store);
            } else {
                RecordEnumeration re = store.enumerateRecords(null, this, false);

                for (int i = 4; re.hasNextElement(); --i) {
                    byte[] rec = re.nextRecord();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
                    scoreArr[i] = in.readInt();
                    nameArr[i] = in.readUTF();
                    in.close();
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * With newStore false the whole store is deleted and recreated, then the five array entries
     * are written as records of an int score followed by a UTF name. The reopened handle is local,
     * so callers open the store again before reading. With newStore true the arrays are first
     * filled with placeholders.
     */
    private static void writeScores(boolean newStore, String recordName, String[] nameArr, int[] scoreArr, RecordStore store) {
        try {
            if (!newStore) {
                RecordStore.deleteRecordStore(recordName);
                store = RecordStore.openRecordStore(recordName, true);
            }

            for (int i = 0; i < 5; ++i) {
                if (newStore) {
                    nameArr[i] = "XXX";
                    scoreArr[i] = 0;
                }

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeInt(scoreArr[i]);
                out.writeUTF(nameArr[i]);
                out.close();
                byte[] rec = bout.toByteArray();
                store.addRecord(rec, 0, rec.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    private boolean isHighScore(int score) {
        // Slot 4 holds the lowest entry, so a tie with it still qualifies; while it is a 0
        // placeholder, any score of 0 or more does.
        return (score >= highScores[4]);
    }

    private boolean isComboRecord(int combo) {
        // A combo of 0 never qualifies, even against a 0 placeholder.
        return ((combo !=0) && (combo >= comboScores[4]));
    }

    private void saveHighScore(int score) {
        // The new entry replaces the lowest one, all five are written back, and reading the
        // reopened store re-sorts them so the new score moves to its rank. The name is the
        // six-character buffer, trailing spaces included.
        highScores[4] = score;
        highScoreNames[4] = new String(nameBuffer);

        try {
            writeScores(false, "HighScoreSnake", highScoreNames, highScores, highScoreStore);

            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            readScores("HighScoreSnake", highScoreNames, highScores, highScoreStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    private void saveComboScore(int combo) {
        // Same replace, rewrite and reread cycle as saveHighScore, on the combo store.
        comboScores[4] = combo;
        comboNames[4] = new String(nameBuffer);

        try {
            writeScores(false, "HighCombosSnake", comboNames, comboScores, comboScoreStore);
            comboScoreStore = RecordStore.openRecordStore("HighCombosSnake", true);
            readScores("HighCombosSnake", comboNames, comboScores, comboScoreStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    private void drawComboScores(Graphics g) {
        selectFont(1);

        // Rows start at 105 + 4 * lineHeight, which is lineHeight + 4 lower than the high-score
        // rows; zero entries are hidden in the same way.
        for (int i = 0; i < 5; ++i) {
            if (comboScores[i] > 0) {
                drawText(g, "" + comboNames[i], 90, 105 + 4 * lineHeight + i * (lineHeight + 4), 0, 1);
                drawText(g, "" + comboScores[i], 150, 105 + 4 * lineHeight + i * (lineHeight + 4), 0, 1);
            }
        }
    }

    // RecordComparator for sorting scores
    public final int compare(byte[] rec1, byte[] rec2) {
        // Orders records by their leading int in ascending order, so readScores receives the
        // lowest score first. A record that cannot be read compares as 0.
        DataInputStream in1 = new DataInputStream(new ByteArrayInputStream(rec1));
        DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(rec2));
        int s1 = 0;
        int s2 = 0;

        try {
            s1 = in1.readInt();
            s2 = in2.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        if (s1 == s2) {
            return RecordComparator.EQUIVALENT;
        } else {
            return (s1 < s2 ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS);
        }
    }


    /**
     * Creates the single MIDI player from one of the three files chosen by nextRandom, realized
     * and prefetched. currentSongIndex of -1 marks that nothing has been started, and the volume
     * begins at level 1, which is 30. lastSongIndex is stored even if loading failed.
     */
    private void loadSounds() {
        int songIndex = nextRandom(3);

        try {
            songPlayers = new Player[1];

            for (int i = 0; i < 1; i++) {
                InputStream is = getClass().getResourceAsStream(songFiles[songIndex]);
                songPlayers[i] = Manager.createPlayer(is, "audio/midi");
                songPlayers[i].realize();
                songPlayers[i].prefetch();
            }

            currentSongIndex = -1;
            this.volumeLevel = 1;
            this.applyVolume(0);
        } catch (Exception ex) {
            System.out.println(" Exception at loading sound " + ex.getMessage());
        }

        lastSongIndex = songIndex;
    }

    /**
     * Draws song indexes until one differs from the last; with three files each draw has a
     * two-in-three chance. The old player is stopped and closed before a new one takes slot 0, and
     * the volume is reapplied because the control belongs to the new player.
     */
    private void switchSong() {
        int songIndex = nextRandom(3);

        while (songIndex == lastSongIndex) {
            songIndex = nextRandom(3);
        }

        try {
            songPlayers[0].stop();
            songPlayers[0].close();
            InputStream s = getClass().getResourceAsStream(songFiles[songIndex]);
            songPlayers[0] = Manager.createPlayer(s, "audio/midi");
            songPlayers[0].realize();
            songPlayers[0].prefetch();
            this.applyVolume(0);
        } catch (Exception e) {
            System.out.println(" Exception in reinitialising sounds " + e.getMessage());
        }

        lastSongIndex = songIndex;
    }
  
    /**
     * Levels 1 to 3 map to 30, 60 and 90 on the VolumeControl 0 to 100 scale; at 0 the control is
     * left alone.
     */
    private void applyVolume(int idx) {
        if (volumeLevel != 0) {
            volumeControl = (VolumeControl) songPlayers[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    /**
     * currentSongIndex is left unchanged here, so later calls still target the same slot.
     */
    private void stopSound() {
        try {
            // stop() is called only on an open player.
            if ((currentSongIndex != -1) && (songPlayers[currentSongIndex].getState() != Player.CLOSED)) {
                songPlayers[currentSongIndex].stop();
            }
        } catch (Exception ex) {
            System.out.println(" Stop sound exception " + ex.getMessage());
        }
    }

    /**
     * Builds the game engine and the two sprites. configureLevel is called before game.init(), and
     * resetGameState at the end applies the level again.
     */
    private void initGame() {
        try {
            layerManager = new LayerManager();

            // Initialize game instance
            game = new GameEngine(this);
            // Configure difficulty
            configureLevel(level);

            game.init();

            Image basketImg = Image.createImage("/basket.png");
            basketSprite = new Sprite(basketImg);
            // The basket is placed so it runs 16 pixels past the right edge and 48 past the
            // bottom.
            basketSprite.setPosition(240 - basketSprite.getWidth() + 16,
                    320 - basketSprite.getHeight() + 48);

            Image snakeImg = Image.createImage("/Sname_Wiggle_V2_Anim.png");
            // The snake sheet is cut into 100 by 300 frames and placed 8 pixels past the right
            // edge and 32 past the bottom, before paint moves it each frame.
            snakeSprite = new Sprite(snakeImg, 100, 300);
            snakeSprite.setPosition(240 - snakeSprite.getWidth() + 8,
                    320 - snakeSprite.getHeight() + 32);

            frameCounter = 0;
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);

            // reset all
            resetGameState();

        } catch (Exception ex) {
            System.err.println(ex);
            ex.printStackTrace();
        }
    }

    // Reset game state and input
    private void resetGameState() {
        // Applies the level, resets the engine and seeds keysNow with keys already held, so a key
        // held at the start does not count as a new press on the first frame.
        configureLevel(level);
        game.reset();
        keysPrevious = 0;
        keysNow = getKeyStates();
    }

    // Configure level-specific parameters
    private void configureLevel(int lvl) {
        // Levels 1 to 5 give a step of 3 to 7 and a delay of 10, 8, 6, 4 and 2; level 3 gives step
        // 5 and delay 6.
        game.setBaseValue(100);
        game.setLevelStep(lvl + 2);
        game.setLevelDelay(12 - (lvl << 1));
    }

    // Pseudo-random generator based on seed
    public static int nextRandom(int maxValue) {
        // A linear congruential step, kept to 24 bits by the mask so the seed stays non-negative;
        // the top 16 of those bits, 0 to 65535, are reduced modulo maxValue, giving 0 to maxValue
        // - 1. A maxValue of 0 throws ArithmeticException.
        randomSeed = randomSeed * -554899859 + 11;
        randomSeed &= 0xffffff;
        return (randomSeed >>> 8) % maxValue;
    }

    // Draw game results
    private void drawResults(Graphics g) {
        // The panel spans y 110 to 262: line1Image at both edges and line2Image every 2 pixels
        // between. Labels are centred near x 120, and values are drawn at x 180 with anchor 0,
        // which MIDP treats as top-left.
        g.drawImage(line1Image, 0, 152 + 110, 0);
        for (int i = 1; i < 152; i += 2) {
            g.drawImage(line2Image, 0, i + 110, 0);
        }
        g.drawImage(line1Image, 0, 110, 0);

        //from 110 to 262
        if (language == 0) {
            drawText(g, "\u5206\u6578: " + game.getScore() + " \u81ea " + game.getTotal() + ".", 120, 120, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, "\u6700\u5927\u9023\u64ca\u6b21\u6578 :", 120, 143, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1);
            drawText(g, "\u5b8c\u7f8e  :", 117, 159, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getPerfects(), 180, 159, 0, 1);
            drawText(g, "\u5049\u5927\u7684    :", 120, 175, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGreats(), 180, 175, 0, 1);
            drawText(g, "\u826f\u597d\u7684     :", 117, 191, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGoods(), 180, 191, 0, 1);
            drawText(g, "\u5967\u51f1     :", 120, 208, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getOkays(), 180, 208, 0, 1);
            drawText(g, "\u932f\u904e    :", 117, 224, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMisses(), 180, 224, 0, 1);
        } else if (language == 1) {
            drawText(g, "\u5206\u6570: " + game.getScore() + " \u81ea " + game.getTotal() + ".", 120, 120, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, "\u6700\u5927\u8fde\u51fb\u6b21\u6570 :", 120, 143, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1);
            drawText(g, "\u5b8c\u7f8e  :", 117, 159, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getPerfects(), 180, 159, 0, 1);
            drawText(g, "\u4f1f\u5927\u7684    :", 120, 175, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGreats(), 180, 175, 0, 1);
            drawText(g, "\u826f\u597d\u7684     :", 117, 191, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGoods(), 180, 191, 0, 1);
            drawText(g, "\u5965\u51ef     :", 120, 208, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getOkays(), 180, 208, 0, 1);
            drawText(g, "\u9519\u8fc7    :", 117, 224, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMisses(), 180, 224, 0, 1);
        } else {
            drawText(g, "SCORE: " + game.getScore() + " FROM " + game.getTotal() + ".", 120, 120, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, "MAX COMBO :", 120, 143, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMaxCombo(), 180, 143, 0, 1);
            drawText(g, "PERFECTS  :", 117, 158, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getPerfects(), 180, 158, 0, 1);
            drawText(g, "GREATS    :", 120, 173, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGreats(), 180, 173, 0, 1);
            drawText(g, "GOODS     :", 117, 186, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getGoods(), 180, 186, 0, 1);
            drawText(g, "OKAYS     :", 120, 200, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getOkays(), 180, 200, 0, 1);
            drawText(g, "MISSES    :", 117, 215, Graphics.HCENTER | Graphics.TOP, 1);
            drawText(g, " " + game.getMisses(), 180, 215, 0, 1);
        }

    }

    // Layer manager holding the game sprites
    public final LayerManager getLayerManager() {
        // Returned so other code can add layers; paint draws this manager last, over the sprites.
        return layerManager;
    }

    // Key state tracking helper
    public final boolean isKeyNewlyPressed(int mask) {
        // True only on the frame a key goes from up to down; mask takes GameCanvas key-state bits
        // such as FIRE_PRESSED.
        return ((keysNow & mask) != 0) && ((keysPrevious & mask) == 0);
    }

}
