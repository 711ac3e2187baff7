/*
 * Runs the start-up sequence as a Screen: in state 1 each update performs one loading step until
 * step 10, then opens the language menu (state 2) or the sound menu (state 3). Confirming a
 * language opens the sound menu; confirming sound loads the splash and enters state 5, where
 * loading continues one step per frame for 3000 ms. State 6 then shows a text page until a key or
 * 15000 ms, and once loading has passed step 17 update saves the settings and returns 2 instead of
 * 1. All state lives in static fields, so it persists across instances until dispose drops the
 * menu and image.
 */
package app.game;

import app.board.MainCanvas;
import app.board.Screen;
import app.util.DebugLog;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartScreen implements Screen {

    private boolean newRecord;
    private static long elapsedTime;

    private static int screenState;
    private static int selectedIndex;
    private static int step;
    private static int[] menuItems;

    private static Image splashImage;

    private void advanceStep() {

        // Each call runs the action for the current step and then advances; steps without a
        // branch, such as 0, 9, 10, 12, 13, 15 and any past 17, only advance.
        if (step == 1) {


            // Settings and high scores are read from an existing record. A new record, which
            // loadRecords reports as true, gets the defaults instead.
            newRecord = MainCanvas.loadRecords(true);

            if (newRecord) {
                GameData2.resetSave();
            } else {

                GameData2.loadSettings();
                GameData2.loadHighScores();
            }
        } else if (step == 2) {

            MainCanvas.flush();
        } else if (step == 3) {

            MainCanvas.loadLanguage(GameData2.language);
        } else if (step == 4) {

            MainCanvas.initFonts();
        } else if (step == 5) {

            MainCanvas.loadFont(0);
        } else if (step == 6) {

            MainCanvas.reset();
        } else if (step == 7) {

            MainCanvas.setChannelCount(1);
        } else if (step == 8) {


        } else if (step == 11) {

            MainCanvas.loadFont(0);
            MainCanvas.loadFont(0);
        } else if (step == 14) {

            MainCanvas.loadSpriteTables();
        } else if (step == 16) {

            MainCanvas.seedRandom();
        } else if (step == 17) {

            MainCanvas.loadIcons(5);
        }

        step++;
    }

    public void onEnter() {

        // Every entry restarts at state 1, so the loading steps run from update.
        setState(1);
    }

    public void onHide() {
    }

    public void onShow() {
    }

    private void setState(int index) {
        switch (index) {
            case 2:
                // Items 154-158 pick languages 0-4 by their offset from 154.
                menuItems = new int[]{154, 155, 156, 157, 158, 159};
                break;
            case 3:
                menuItems = new int[]{239, 238};
                break;
            case 5:

                splashImage = MainCanvas.loadImage(19, 0);

                if (GameData2.soundEnabled) {
                }
                break;
        }

        screenState = index;
        // A garbage collection runs after each state change, once menus or images are swapped.
        System.gc();
    }

    public int update(int delta) {

        if (screenState == 1) {

            if (step < 10) {
                advanceStep();
            } else {

                // The icons needed by drawIconPair are loaded before any menu appears.
                MainCanvas.loadIcons(5);

                if (newRecord) {
                    // With a new record, the language menu (state 2) is shown only when the JAD
                    // names no default language. Otherwise the screen goes straight to the sound menu.
                    setState(GameData2.defaultLanguage >= 0 ? 3 : 2);
                } else {
                    setState(3);
                }

                DebugLog.log("FirstScreen");
            }
        } else {

            // States 5 and 6 reach here: the first 3000 ms run one loading step per frame behind
            // the splash, and the page follows after that.
            if (screenState != 2 && screenState != 3) {

                elapsedTime += delta;

                if (elapsedTime >= 3000L) {
                    screenState = 6;
                    // A key matching this mask jumps the timer to 15000 so the page can close at
                    // once.
                    if (MainCanvas.consumeKey(1048575)) {
                        elapsedTime = 15000L;
                    }

                    // Leaving also needs step 17 (loadIcons) done, even after 15000 ms.
                    if (elapsedTime >= 15000L && step > 17) {

                        GameData2.storeSettings();
                        GameData2.selectedIndex = 25;
                        return 2;
                    }
                } else {
                    advanceStep();
                }
            } else {

                if (MainCanvas.consumeKey(1)) {
                    selectedIndex--;
                } else if (MainCanvas.consumeKey(4)) {
                    selectedIndex++;
                } else if (MainCanvas.consumeKey(32) || MainCanvas.consumeKey(16)) {

                    switch (menuItems[selectedIndex]) {
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                            MainCanvas.loadLanguage((byte) (menuItems[selectedIndex] - 154));
                            setState(3);
                            break;
                        case 238:
                        case 239:
                            GameData2.soundEnabled = menuItems[selectedIndex] == 239;
                            setState(5);
                            break;
                    }


                    // The selection goes back to the first item for the next menu.
                    selectedIndex = 0;
                }

                // Selection wraps around: -1 becomes the last item and menuItems.length becomes 0.
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                } else {
                    selectedIndex %= menuItems.length;
                }
            }
        }

        return 1;
    }

    public void draw(Graphics graphics) {


        // Both menu states share the list drawing below; state 1 draws nothing and state 5 shows
        // the splash.
        if (screenState != 2 && screenState != 3) {

            if (screenState == 6) {

                MainCanvas.fillScreen(0);

                MainCanvas.setFont(0);
                MainCanvas.setFrame(0);
                MainCanvas.drawStringWrapped(MainCanvas.getString(94), MainCanvas.sixteenthW, 0,
                        MainCanvas.screenW - MainCanvas.eighthW,
                        MainCanvas.height, 0, 5);

                // The prompt blinks, shown for the upper 256 ms of each 512 ms cycle of elapsed.
                if ((MainCanvas.elapsed & 511) >= 256) {

                    MainCanvas.drawStr(MainCanvas.getString(225), MainCanvas.halfScreenWidth,
                            MainCanvas.fullHVal2 - MainCanvas.curFontHeight, 1);
                }
            } else if (screenState != 1) {

                MainCanvas.fillScreen(0);

                graphics.drawImage(splashImage,
                        MainCanvas.halfScreenWidth - (splashImage.getWidth() >> 1),
                        MainCanvas.halfHVal2 - (splashImage.getHeight() >> 1), 0);
            }
        } else {


            MainCanvas.fillScreen(0);

            // The list is centred vertically on halfHVal2, one font height per item, with "<" and
            // ">" around the selected one.
            int i = MainCanvas.halfHVal2 - (((MainCanvas.curFontHeight * menuItems.length) >> 1));

            for (int j = 0; j < menuItems.length; j++) {

                MainCanvas.drawStr(
                        (j == selectedIndex ? "< " : "") + MainCanvas.getString(menuItems[j])
                                + (j == selectedIndex ? " >" : ""), MainCanvas.halfScreenWidth, i, 1);

                i += MainCanvas.curFontHeight;
            }

            MainCanvas.drawIconPair(graphics, 5, -1);
        }
    }

    public void dispose() {
        menuItems = null;
        splashImage = null;
    }
}
