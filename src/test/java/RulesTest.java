import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the game rests on, reached through the canvas's private state where no key reaches them.
public class RulesTest {

    // the canvas of the MIDlet, parked on the main menu between tests
    private static SnakeCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Host.start();
        Host.awaitState(-2, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 10);
    }

    @Before
    public void backToMenu() throws Exception {
        Host.betweenFrames(() -> {
            canvas.state = 0;
            Host.call("resetMenu");
        });
    }

    // one frame of the engine with the given keys newly pressed, the arrow first put at x
    private static void frame(GameEngine game, int x, int keys) throws Exception {
        if (x >= 0) {
            Host.set(game, "arrowX", x);
        }
        Host.set(canvas, "keysPrevious", 0);
        Host.set(canvas, "keysNow", keys);
        game.update();
    }

    // an engine at step 4 and delay 3 whose arrows all point up
    private static GameEngine engine() throws Exception {
        GameEngine game = new GameEngine(canvas);
        game.setBaseValue(100);
        game.setLevelStep(4);
        game.setLevelDelay(3);
        game.init();
        game.reset();
        game.start();
        int[] directions = (int[]) Host.get(game, "directions");
        for (int i = 0; i < directions.length; ++i) {
            directions[i] = 0;
        }
        return game;
    }

    // sends a key press and release, as a player's tap
    private static void tap(int code) throws Exception {
        Host.display.keyPressed(code);
        Host.display.keyReleased(code);
        Thread.sleep(30);
    }

    @Test
    public void judgementWindowsPointsAndCombo() throws Exception {
        GameEngine game = engine();
        int up = GameCanvas.UP_PRESSED;
        // target at x 24; 4 steps off is too far, and the press is ignored
        frame(game, 24 + 16, up);
        assertEquals(0, game.getProcessed());
        int[] distances = {0, 4, -8, 15};
        int[] scores = {100, 175, 225, 250};
        for (int i = 0; i < 4; ++i) {
            frame(game, 24 + distances[i], up);
            assertEquals(scores[i], game.getScore());
            assertEquals(i + 1, game.getCombo());
            for (int wait = 0; wait < 3; ++wait) {
                frame(game, -1, 0);
            }
        }
        assertEquals(1, game.getPerfects());
        assertEquals(1, game.getGreats());
        assertEquals(1, game.getGoods());
        assertEquals(1, game.getOkays());
        // another direction within the window is a MISS: no points, the combo ends, the best run stays
        frame(game, 24, GameCanvas.DOWN_PRESSED);
        assertEquals(1, game.getMisses());
        assertEquals(250, game.getScore());
        assertEquals(0, game.getCombo());
        assertEquals(4, game.getMaxCombo());
        assertEquals(5, game.getProcessed());
        assertEquals(45, game.getRemaining());
    }

    @Test
    public void arrowsSetOutAfterTheDelayAndPassingIsAMiss() throws Exception {
        GameEngine game = engine();
        frame(game, 24, GameCanvas.UP_PRESSED);
        frame(game, -1, 0);
        frame(game, -1, 0);
        assertFalse((Boolean) Host.get(game, "moving"));
        frame(game, -1, 0);
        assertTrue((Boolean) Host.get(game, "moving"));
        assertEquals(240, Host.get(game, "arrowX"));
        // the arrow is missed once it is 4 steps past the target, at x 8
        while (game.getProcessed() == 1) {
            frame(game, -1, 0);
        }
        assertEquals(8, Host.get(game, "arrowX"));
        assertEquals(1, game.getMisses());
        while (game.getRemaining() > 0) {
            frame(game, -1, 0);
        }
        assertEquals(50, game.getProcessed());
        assertEquals(49, game.getMisses());
    }

    @Test
    public void highScoreTableOrderAndQualification() throws Exception {
        RecordStore.deleteRecordStore("HighScoreSnake");
        RecordStore store = RecordStore.openRecordStore("HighScoreSnake", true);
        for (int score : new int[] {30, 90, 10, 70, 50}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(score);
            out.writeUTF("P" + score);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        int[] scores = (int[]) Host.get(canvas, "highScores");
        String[] names = (String[]) Host.get(canvas, "highScoreNames");
        Host.call("readScores", "HighScoreSnake", names, scores, store);
        assertArrayEquals(new int[] {90, 70, 50, 30, 10}, scores);
        assertEquals("P90", names[0]);
        assertEquals("P10", names[4]);
        // a tie with the lowest entry qualifies
        assertTrue((Boolean) Host.call("isHighScore", 10));
        assertFalse((Boolean) Host.call("isHighScore", 9));
        // a new entry replaces the lowest and is read back into its place
        Host.set(canvas, "nameBuffer", "NEW   ".toCharArray());
        Host.call("saveHighScore", 60);
        assertArrayEquals(new int[] {90, 70, 60, 50, 30}, scores);
        assertEquals("NEW   ", names[2]);
        // a combo of 0 never qualifies, not even for a table of zeros
        int[] combos = (int[]) Host.get(canvas, "comboScores");
        for (int i = 0; i < 5; ++i) {
            combos[i] = 0;
        }
        assertFalse((Boolean) Host.call("isComboRecord", 0));
        assertTrue((Boolean) Host.call("isComboRecord", 1));
    }

    @Test
    public void gameOutOfBothTablesGoesStraightToHighScores() throws Exception {
        int[] scores = (int[]) Host.get(canvas, "highScores");
        scores[4] = 10;
        GameEngine game = Host.game();
        game.reset();
        game.start();
        Host.betweenFrames(() -> canvas.state = 21);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(6, 5);
    }

    @Test
    public void multiTapCyclesLettersThenTheDigitAndClears() throws Exception {
        Host.set(canvas, "nameBuffer", "      ".toCharArray());
        Host.set(canvas, "nameLength", 0);
        Host.set(canvas, "nameInputActive", true);
        Host.betweenFrames(() -> canvas.state = 12);
        char[] buffer = (char[]) Host.get(canvas, "nameBuffer");
        // key 2: A, B, C, then the digit, then A again
        for (int i = 0; i < 5; ++i) {
            tap('2');
            Thread.sleep(50);
            assertEquals("ABC2A".charAt(i), buffer[0]);
        }
        // after a second the same key starts a new letter; key 7 has four letters
        Thread.sleep(1100);
        for (int i = 0; i < 5; ++i) {
            tap('7');
        }
        Thread.sleep(50);
        assertEquals("A7    ", new String(buffer));
        // another key starts a new letter at once, and CLEAR takes the last one off
        tap('9');
        tap(Host.LEFT_SOFT);
        tap('8');
        Thread.sleep(50);
        assertEquals("A7T   ", new String(buffer));
        // six letters at most
        for (int key = '3'; key <= '6'; ++key) {
            tap(key);
        }
        Thread.sleep(50);
        assertEquals("A7TDGJ", new String(buffer));
        Host.set(canvas, "nameInputActive", false);
    }

    @Test
    public void helpWrapsAtTildeAndSpacesAndScrollStops() throws Exception {
        // paint switches the font metrics that wrapText reads, so it is checked between frames
        Host.betweenFrames(() -> {
            assertEquals(2, Host.call("wrapText", "AAA BBB~CCC", 230, 1));
            String[] lines = (String[]) Host.get(canvas, "wrappedLines");
            assertEquals("AAA BBB", lines[0]);
            assertEquals("CCC", lines[1]);
            // a '~' that falls on the width limit gives no empty line
            int perChar = (Integer) Host.get(canvas, "charWidth") + 1;
            StringBuffer full = new StringBuffer();
            while ((full.length() + 1) * perChar < 230) {
                full.append('X');
            }
            assertEquals(2, Host.call("wrapText", full + "~Y", 230, 1));
            // long text breaks after the last space that fits, and words stay whole
            String words = "";
            for (int i = 0; i < 30; ++i) {
                words += "WORD" + i + " ";
            }
            int count = (Integer) Host.call("wrapText", words.trim(), 230, 1);
            lines = (String[]) Host.get(canvas, "wrappedLines");
            String joined = "";
            for (int i = 0; i < count; ++i) {
                assertTrue(lines[i].length() * perChar < 230);
                assertTrue(i == count - 1 || lines[i].endsWith(" "));
                joined += lines[i];
            }
            assertEquals(words.trim(), joined);
        });

        // in help, more lines than the screen holds scroll down to the last and back to the first
        Host.keys(Host.UP, Host.UP, Host.LEFT_SOFT);
        Host.awaitState(10, 5);
        String many = "1";
        for (int i = 2; i <= 30; ++i) {
            many += "~" + i;
        }
        Host.set(canvas, "lineCount", Host.call("wrapText", many, 230, 1));
        int visible = (Integer) Host.get(canvas, "visibleLines");
        for (int i = 0; i <= 30 - visible; ++i) {
            Host.key(Host.DOWN);
        }
        assertEquals(30 - visible, Host.get(canvas, "scrollOffset"));
        for (int i = 0; i <= 30 - visible; ++i) {
            Host.key(Host.UP);
        }
        assertEquals(0, Host.get(canvas, "scrollOffset"));
    }
}
