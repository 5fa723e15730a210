import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// In a JVM of its own since it ends the MIDlet; the game is started without sound.
public class ExitTest {

    @Test
    public void exitAsksToConfirmAndYesEndsTheMidlet() throws Exception {
        SnakeCanvas canvas = Host.start();
        Host.awaitState(-2, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 10);
        // NO on the sound prompt leaves the music off
        Thread.sleep(200);
        assertNotEquals(Player.STARTED, ((Player[]) Host.get(canvas, "songPlayers"))[0].getState());

        Host.keys(Host.UP, Host.LEFT_SOFT);
        Host.awaitState(23, 5);
        Host.key(Host.RIGHT_SOFT);
        Host.awaitState(0, 5);
        Host.keys(Host.UP, Host.FIRE, Host.LEFT_SOFT);
        Host.await("the MIDlet ends", 5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertFalse(canvas.running);
        assertTrue(!((Thread) Host.get(canvas, "gameThread")).isAlive());
    }
}
