import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// One short test for each thing a player does, in the order a player meets them in one session
// with sound on; each test after the first starts from the main menu, as the one before left it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    // keys for the directions 0-3 of GameEngine: up, down, left, right
    private static final int[] DIRECTION_KEYS = {Host.UP, Host.DOWN, Host.LEFT, Host.RIGHT};

    // the canvas of the MIDlet that every test drives
    private static SnakeCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Host.start();
    }

    // the song player
    private static Player player() throws Exception {
        return ((Player[]) Host.get(canvas, "songPlayers"))[0];
    }

    // the colour of the title image's first pixel
    private static int titleColour() throws Exception {
        int[] pixel = new int[1];
        ((Image) Host.get(canvas, "titleImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    // the snake's y on the screen
    private static int snakeY() throws Exception {
        return ((Sprite) Host.get(canvas, "snakeSprite")).getY();
    }

    // opens a main-menu item from the top of the menu
    private static void openMenuItem(int item, int state) throws Exception {
        Host.awaitState(0, 5);
        for (int i = 0; i < item; ++i) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(state, 5);
    }

    // YES on the sound prompt shows the two splash images for about 2 s each, then the menu, with music
    @Test
    public void t01_soundPromptYesShowsSplashThenMenu() throws Exception {
        Host.awaitState(-2, 5);
        assertNotEquals(Player.STARTED, player().getState());
        long start = System.currentTimeMillis();
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(-1, 5);
        Host.awaitState(0, 10);
        assertTrue(System.currentTimeMillis() - start >= 3900);
        Host.await("music plays", 5, () -> player().getState() == Player.STARTED);
    }

    // the main menu wraps at both ends and opens the item with FIRE
    @Test
    public void t02_mainMenuWrapsAndOpens() throws Exception {
        Host.key(Host.UP);
        assertEquals(6, Host.get(canvas, "selectedItem"));
        Host.key(Host.DOWN);
        assertEquals(0, Host.get(canvas, "selectedItem"));
        Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.awaitState(6, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
    }

    // BACK in the game options keeps the highlighted level
    @Test
    public void t03_gameOptionsKeepLevel() throws Exception {
        openMenuItem(1, 5);
        assertEquals(0, Host.get(canvas, "selectedItem"));
        Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
        assertEquals(5, Host.get(canvas, "level"));
    }

    // a game at FASTEST, played with hits, ends after 50 arrows with results that add up
    @Test
    public void t04_playGameToResults() throws Exception {
        Object song = player();
        int songIndex = (Integer) Host.get(canvas, "lastSongIndex");
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(20, 5);
        GameEngine game = Host.game();
        assertEquals(7, Host.get(game, "levelStep"));
        assertEquals(5000, game.getTotal());
        assertNotSame(song, player());
        assertNotEquals(songIndex, Host.get(canvas, "lastSongIndex"));
        int lowY = snakeY();

        // arrows 0-5 and 7-8 are hit, the others are let pass
        int pressed = -1;
        int bestCombo = 0;
        while (canvas.state == 20) {
            int current = game.getProcessed();
            if ((current <= 5 || current == 7 || current == 8) && current != pressed
                    && (Boolean) Host.get(game, "moving") && (Integer) Host.get(game, "arrowX") <= 30) {
                Host.key(DIRECTION_KEYS[((int[]) Host.get(game, "directions"))[current]]);
                pressed = current;
            }
            bestCombo = Math.max(bestCombo, game.getCombo());
            if (current == 6) {
                assertTrue("the snake rises with the score", snakeY() < lowY - 10);
            }
            Thread.sleep(2);
        }
        assertEquals(21, canvas.state);
        assertEquals(6, bestCombo);
        assertEquals(6, game.getMaxCombo());
        assertEquals(42, game.getMisses());
        assertEquals(8, game.getPerfects() + game.getGreats() + game.getGoods() + game.getOkays());
        assertEquals(100 * game.getPerfects() + 75 * game.getGreats() + 50 * game.getGoods()
                + 25 * game.getOkays(), game.getScore());
    }

    // CONTINUE asks for a name, typed by multi-tap; NEXT saves it into both tables
    @Test
    public void t05_nameEntrySavesIntoTables() throws Exception {
        int score = Host.game().getScore();
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(12, 5);
        Host.keys('2', '2');
        Thread.sleep(1100);
        Host.keys('7', Host.LEFT_SOFT);
        assertEquals("B     ", new String((char[]) Host.get(canvas, "nameBuffer")));
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(6, 5);
        assertEquals("B     ", ((String[]) Host.get(canvas, "highScoreNames"))[0]);
        assertEquals(score, ((int[]) Host.get(canvas, "highScores"))[0]);
        assertEquals("B     ", ((String[]) Host.get(canvas, "comboNames"))[0]);
        assertEquals(6, ((int[]) Host.get(canvas, "comboScores"))[0]);
    }

    // SELECT shows the chosen table, BACK returns to the main menu
    @Test
    public void t06_highScoresShowTables() throws Exception {
        Host.key(Host.LEFT_SOFT);
        assertTrue((Boolean) Host.get(canvas, "showHighScores"));
        Host.keys(Host.DOWN, Host.LEFT_SOFT);
        assertTrue((Boolean) Host.get(canvas, "showComboScores"));
        assertTrue(!(Boolean) Host.get(canvas, "showHighScores"));
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
    }

    // the tables are in their record stores and a new start reads them back
    @Test
    public void t07_recordsAreReadBackAtNextStart() throws Exception {
        int score = ((int[]) Host.get(canvas, "highScores"))[0];
        RecordStore store = RecordStore.openRecordStore("HighScoreSnake", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();

        SnakeCanvas next = new SnakeCanvas((GameMidlet) MIDletBridge.getCurrentMIDlet());
        assertEquals(score, ((int[]) Host.get(next, "highScores"))[0]);
        assertEquals("B     ", ((String[]) Host.get(next, "highScoreNames"))[0]);
        assertEquals(6, ((int[]) Host.get(next, "comboScores"))[0]);
        assertEquals(0, ((int[]) Host.get(next, "comboScores"))[1]);
    }

    // the sound menu applies its highlight at once, OFF stops the music
    @Test
    public void t08_soundsApplyAtOnce() throws Exception {
        openMenuItem(3, 2);
        assertEquals(1, Host.get(canvas, "selectedItem"));
        Host.key(Host.DOWN);
        // MicroEmulator's VolumeControl keeps no level, so the canvas's volume step is read
        assertEquals(2, Host.get(canvas, "volumeLevel"));
        Host.keys(Host.UP, Host.UP);
        Host.await("music stops", 5, () -> player().getState() != Player.STARTED);
        Host.key(Host.DOWN);
        Host.await("music plays", 5, () -> player().getState() == Player.STARTED);
        assertEquals(1, Host.get(canvas, "volumeLevel"));
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
    }

    // the language menu applies its highlight at once, to the title and the help
    @Test
    public void t09_languageAppliesAtOnce() throws Exception {
        int english = titleColour();
        openMenuItem(4, 3);
        assertEquals(2, Host.get(canvas, "selectedItem"));
        Host.keys(Host.UP, Host.UP);
        assertEquals(0, canvas.language);
        assertNotEquals(english, titleColour());
        Host.key(Host.RIGHT_SOFT);
        openMenuItem(5, 10);
        assertTrue(((String[]) Host.get(canvas, "wrappedLines"))[0].startsWith("\u4ecb\u7d39"));
        Host.key(Host.RIGHT_SOFT);
        openMenuItem(4, 3);
        Host.keys(Host.DOWN, Host.DOWN, Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
        assertEquals(english, titleColour());
    }

    // help shows the text wrapped at each '~' with no empty line, and does not scroll past it
    @Test
    public void t10_helpWrapsAndStops() throws Exception {
        openMenuItem(5, 10);
        String[] lines = (String[]) Host.get(canvas, "wrappedLines");
        int count = (Integer) Host.get(canvas, "lineCount");
        assertTrue(lines[0].startsWith("INTRODUCTION"));
        assertTrue(lines[count - 1].endsWith("PERFECTLY."));
        for (int i = 0; i < count; ++i) {
            assertTrue("line " + i + " has text", lines[i].trim().length() > 0);
        }
        // the whole text fits on this screen, so neither key scrolls
        assertTrue(count <= (Integer) Host.get(canvas, "visibleLines"));
        Host.keys(Host.DOWN, Host.UP, Host.UP);
        assertEquals(0, Host.get(canvas, "scrollOffset"));
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
    }

    // PAUSE opens RESUME, SOUNDS, QUIT; QUIT asks to confirm
    @Test
    public void t11_inGameMenu() throws Exception {
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(20, 5);
        GameEngine game = Host.game();
        Host.await("an arrow is judged", 20, () -> game.getProcessed() > 0);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(1, 5);
        Host.await("music stops", 5, () -> player().getState() != Player.STARTED);
        int processed = game.getProcessed();
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(20, 5);
        assertTrue(game.getProcessed() >= processed);
        Host.key(Host.RIGHT_SOFT);
        Host.keys(Host.DOWN, Host.LEFT_SOFT);
        Host.awaitState(2, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(1, 5);
        Host.keys(Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        Host.awaitState(22, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(1, 5);
        Host.keys(Host.DOWN, Host.DOWN, Host.LEFT_SOFT, Host.LEFT_SOFT);
        Host.awaitState(0, 5);
    }

    // a pause from the host drops play into the in-game menu and parks other screens
    @Test
    public void t12_interruption() throws Exception {
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(20, 5);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.awaitState(1, 5);
        Host.keys(Host.DOWN, Host.DOWN, Host.LEFT_SOFT, Host.LEFT_SOFT);
        Host.awaitState(0, 5);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.awaitState(30, 5);
        Host.key(Host.LEFT_SOFT);
        Host.awaitState(0, 5);
    }
}
