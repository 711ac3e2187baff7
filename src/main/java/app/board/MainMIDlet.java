/*
 * Builds the MainCanvas in the constructor, shows it on this MIDlet's display in startApp,
 * forwards pause to the canvas and drops it on destroy.
 */
package app.board;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

    MainCanvas canvas = null;

    public MainMIDlet() {
        try {
            this.canvas = new MainCanvas(this);
            resumeRequest();
        } catch (Exception e) {
        }
    }

    public void pauseApp() {
        this.canvas.pause();
        notifyPaused();
    }

    public void startApp() {
        this.canvas.display = Display.getDisplay(this);
        this.canvas.display.setCurrent(this.canvas);
    }

    public void destroyApp(boolean unconditional) {
        this.canvas = null;
        notifyDestroyed();
    }
}
