import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Test helper: starts GameMidlet in MicroEmulator headless and drives it with keys as a player does.
final class Host {

    // key codes as MicroEmulator sends them
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    // the display that takes the keys
    static DisplayAccess display;
    // the game canvas
    static SnakeCanvas canvas;

    // a condition to wait for
    interface Condition {
        boolean holds() throws Exception;
    }

    // something a test does
    interface Action {
        void run() throws Exception;
    }

    // Runs the action while the game loop waits at the start of a frame, before it reads a key or
    // paints: a state set while a menu is painted would index the menu rows out of bounds, and
    // paint switches the font metrics that wrapText reads. The loop is held by a pending key of
    // code 0, which no state acts on.
    static void betweenFrames(Action action) throws Exception {
        Thread loop = (Thread) get(canvas, "gameThread");
        synchronized (canvas) {
            set(canvas, "lastKeyCode", 0);
            set(canvas, "keyPending", true);
            await("the loop waits", 2, () -> loop.getState() == Thread.State.BLOCKED
                    && "run".equals(loop.getStackTrace()[0].getMethodName()));
            action.run();
        }
        await("the loop goes on", 2, () -> !(Boolean) get(canvas, "keyPending"));
    }

    // starts the MIDlet, emulator options before its class name, and waits for its canvas
    static SnakeCanvas start(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "GameMidlet";
        Headless.main(args);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await("the canvas is shown", 10, () -> display.getCurrent() instanceof SnakeCanvas);
        canvas = (SnakeCanvas) display.getCurrent();
        return canvas;
    }

    // presses a key until the game loop has taken it, then releases it
    static void key(int code) throws Exception {
        display.keyPressed(code);
        Thread.sleep(60);
        await("the key is taken", 2, () -> !(Boolean) get(canvas, "keyPending"));
        display.keyReleased(code);
        Thread.sleep(60);
    }

    // presses keys one after another
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    // waits until the condition holds, and fails after the given seconds
    static void await(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }

    // waits for the canvas state
    static void awaitState(int state, int seconds) throws Exception {
        await("state " + state + " (now " + canvas.state + ")", seconds, () -> canvas.state == state);
    }

    // a field of an object, private and static ones included
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // sets a field of an object, private ones included
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    // calls a private method of the canvas by its name
    static Object call(String name, Object... args) throws Exception {
        for (Method method : SnakeCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // the canvas's game engine
    static GameEngine game() throws Exception {
        return (GameEngine) get(canvas, "game");
    }
}
