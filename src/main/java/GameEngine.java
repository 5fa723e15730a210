import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game logic: arrows travel left towards their targets, and the matching direction pressed as they
// overlap is judged PERFECT, GREAT, GOOD, OKAY or MISS.
public final class GameEngine {

    // arrows in one game
    private static final int ARROW_COUNT = 50;
    // x where a moving arrow sets out, the right edge of the screen
    private static final int START_X = 240;
    // x of the target arrow, near the left edge
    private static final int TARGET_X = 24;
    // y of the arrow row, near the top
    private static final int ROW_Y = 24;
    // half the width of an arrow (pixels)
    private static final int HALF_SIZE = 10;
    // key-state masks of the directions 0-3 that nextRandom(4) draws
    private static final int[] DIRECTION_MASKS = {
        GameCanvas.UP_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.LEFT_PRESSED, GameCanvas.RIGHT_PRESSED
    };
    // x and y of a unit step in each direction, up, down, left, right
    private static final int[] DIRECTION_X = {0, 0, -1, 1};
    private static final int[] DIRECTION_Y = {-1, 1, 0, 0};

    // canvas that hands over the key states
    private SnakeCanvas canvas;

    // points of a PERFECT hit
    private int baseValue;
    // pixels the moving arrow travels each frame
    private int levelStep;
    // frames after a judged arrow before the next sets out
    private int levelDelay;

    // directions of the game's arrows; the one at index processed is judged next
    private int[] directions;
    // x of the moving arrow
    private int arrowX;
    // is an arrow on its way?
    private boolean moving;
    // frames left before the next arrow sets out
    private int waitFrames;

    // score so far and the best possible score
    private int score;
    private int total;
    // arrows not yet judged and arrows judged
    private int remaining;
    private int processed;
    // hits in a row and the longest such run
    private int combo;
    private int maxCombo;
    // judged arrows by grade: PERFECT, GREAT, GOOD, OKAY, MISS
    private int[] gradeCounts = new int[5];

    // keeps the canvas
    public GameEngine(SnakeCanvas canvas) {
        this.canvas = canvas;
    }

    // points of a PERFECT hit
    public void setBaseValue(int value) {
        baseValue = value;
    }

    // pixels the moving arrow travels each frame
    public void setLevelStep(int step) {
        levelStep = step;
    }

    // frames after a judged arrow before the next sets out
    public void setLevelDelay(int delay) {
        levelDelay = delay;
    }

    // one-time set-up
    public void init() {
        directions = new int[ARROW_COUNT];
    }

    // clears the results, with no arrows left and none on the screen
    public void reset() {
        score = 0;
        combo = 0;
        maxCombo = 0;
        processed = 0;
        remaining = 0;
        for (int i = 0; i < 5; ++i) {
            gradeCounts[i] = 0;
        }
        moving = false;
    }

    // a new game: draws the arrows' directions and sends the first one out
    public void start() {
        for (int i = 0; i < ARROW_COUNT; ++i) {
            directions[i] = SnakeCanvas.nextRandom(4);
        }
        total = ARROW_COUNT * baseValue;
        remaining = ARROW_COUNT;
        waitFrames = 0;
        moving = true;
        arrowX = START_X;
    }

    // one frame of play, after the canvas has read the key states
    public void update() {
        if (!moving) {
            // The next arrow sets out once the level delay has passed.
            if (remaining > 0 && --waitFrames <= 0) {
                moving = true;
                arrowX = START_X;
            }
            return;
        }

        // A press counts only within 4 steps of the target, judged where the player saw the arrow.
        int distance = Math.abs(arrowX - TARGET_X);
        if (distance < 4 * levelStep) {
            boolean match = false;
            boolean other = false;
            for (int i = 0; i < 4; ++i) {
                if (canvas.isKeyNewlyPressed(DIRECTION_MASKS[i])) {
                    if (i == directions[processed]) {
                        match = true;
                    } else {
                        other = true;
                    }
                }
            }
            if (other) {
                judge(4);
                return;
            }
            if (match) {
                judge(distance / levelStep);
                return;
            }
        }

        arrowX -= levelStep;
        // An arrow that passes 4 steps beyond its target without a hit is missed.
        if (TARGET_X - arrowX >= 4 * levelStep) {
            judge(4);
        }
    }

    // Grade 0-3 is a hit worth 4/4 to 1/4 of the base value, and grade 4 a MISS.
    private void judge(int grade) {
        ++gradeCounts[grade];
        score += baseValue * (4 - grade) / 4;
        if (grade < 4) {
            ++combo;
            if (combo > maxCombo) {
                maxCombo = combo;
            }
        } else {
            combo = 0;
        }
        ++processed;
        --remaining;
        moving = false;
        waitFrames = levelDelay;
    }

    // draws the target arrow and the moving arrow
    public void draw(Graphics g) {
        if (remaining == 0) {
            return;
        }
        g.setColor(0xffffff);
        drawArrow(g, TARGET_X, directions[processed]);
        if (moving) {
            g.setColor(0xff4020);
            drawArrow(g, arrowX, directions[processed]);
        }
    }

    // a filled triangle on the arrow row, centred on x, pointing in the direction
    private void drawArrow(Graphics g, int x, int direction) {
        int dx = DIRECTION_X[direction] * HALF_SIZE;
        int dy = DIRECTION_Y[direction] * HALF_SIZE;
        g.fillTriangle(x + dx, ROW_Y + dy,
                x - dx - dy, ROW_Y - dy - dx,
                x - dx + dy, ROW_Y - dy + dx);
    }

    // score so far
    public int getScore() {
        return score;
    }

    // best possible score of the game
    public int getTotal() {
        return total;
    }

    // arrows not yet judged
    public int getRemaining() {
        return remaining;
    }

    // arrows judged
    public int getProcessed() {
        return processed;
    }

    // hits in a row
    public int getCombo() {
        return combo;
    }

    // longest run of hits
    public int getMaxCombo() {
        return maxCombo;
    }

    // PERFECT hits
    public int getPerfects() {
        return gradeCounts[0];
    }

    // GREAT hits
    public int getGreats() {
        return gradeCounts[1];
    }

    // GOOD hits
    public int getGoods() {
        return gradeCounts[2];
    }

    // OKAY hits
    public int getOkays() {
        return gradeCounts[3];
    }

    // missed arrows
    public int getMisses() {
        return gradeCounts[4];
    }
}
