import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it creates the game canvas and hands it the life-cycle events.
public final class GameMidlet extends MIDlet {

    // the game canvas, created on the first start
    private SnakeCanvas canvas;

    // The first start creates the canvas and its loop; every start shows it.
    protected void startApp() {
        if (canvas == null) {
            canvas = new SnakeCanvas(this);
            // An expired suite is parked on GAME EXPIRED before the canvas is first shown.
            if (isExpired()) {
                canvas.state = 50;
            }
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // A pause from the phone parks the game as hiding the canvas does.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    // Ends the canvas's loop and tells the phone that the MIDlet is done.
    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        notifyDestroyed();
    }

    // True when the suite attribute Expiry-Date (yyyymmdd) is present and today is after it.
    private boolean isExpired() {
        String expiry = getAppProperty("Expiry-Date");
        if (expiry == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
                + now.get(Calendar.DAY_OF_MONTH);
        return today > Integer.parseInt(expiry.trim());
    }
}
