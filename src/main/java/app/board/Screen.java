package app.board;

import javax.microedition.lcdui.Graphics;

/**
 * A screen MainCanvas runs: entered once, updated and drawn once a frame, told when the canvas is
 * shown or hidden, and disposed of before the next screen is created.
 */
public interface Screen {

    void onEnter();

    /**
     * Returns the id of the screen to show next; the current screen's own id keeps it.
     */
    int update(int delta);

    void draw(Graphics g);

    void onShow();

    void onHide();

    /**
     * Called before the next screen is created, so anything this screen holds should be released
     * here.
     */
    void dispose();
}
