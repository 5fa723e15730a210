import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

// In a JVM of its own: a suite whose JAD has a past Expiry-Date shows GAME EXPIRED.
public class ExpiryTest {

    @Test
    public void expiredSuiteShowsExpiredAndExitEndsIt() throws Exception {
        File jad = new File("target/expired.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Snake Charmer\nMIDlet-Vendor: Snake Charmer\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Snake Charmer, , GameMidlet\nExpiry-Date: 20000101\n");
        out.close();
        SnakeCanvas canvas = Host.start("--propertiesjad", jad.getPath());
        Thread.sleep(200);
        assertEquals(50, canvas.state);
        // no other key leaves the expired screen
        Host.keys(Host.LEFT_SOFT, Host.FIRE, Host.DOWN);
        assertEquals(50, canvas.state);
        Host.key(Host.RIGHT_SOFT);
        Host.await("the MIDlet ends", 5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
