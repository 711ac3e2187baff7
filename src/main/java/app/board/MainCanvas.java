/*
 * Runs the game on a full-screen MIDP canvas and holds the static services its screens call. A
 * thread started in showNotify loops: it measures the frame time, lets the active Screen update,
 * switches to the screen id that update returns via GameData2.createScreen, then repaints and
 * waits until paint has drawn that frame. Keys reach screens as bits in a shared mask built by
 * mapKeyCode. The same class also serves bitmap-font text (wrapping, paging, a
 * character-by-character reveal), language strings, PNG chunk swapping, a record-store save, sound
 * channels and a seeded random generator. The drawing helpers work through drawGraphics, which is
 * set only while paint runs, and the text helpers need initFonts and loadFont to have filled the
 * glyph tables and line height first.
 */
package app.board;

import app.util.DebugLog;

import app.game.GameData2;

import sound.SoundChannel;

import app.gfx.Animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * True from a pointerPressed that arrives while not paused until the next pointerReleased.
     */
    public static boolean pointer = false;
    public static String catalogUrl = null;
    public static boolean hasCatalogUrl = false;
    /**
     * Set at the start of paint and nulled at its end, including the paused early return, so
     * fillScreen, drawStr and the other static draw helpers only work while a paint call is in
     * progress, for instance from Screen.draw.
     */
    public static Graphics drawGraphics;
    public static Image sheet = null;
    public static Image overlay2 = null;
    private boolean visible = false;
    public static boolean isLoading = false;
    public static boolean exitFlag = false;
    public static int offXVal = 0;
    public static int offYVal = 0;
    private int repeatKey = 0;
    private int repeatCount = 0;
    public static long startMillis = 0;
    public static int offset = 0;
    public static long frameBegin = 0;
    public static int frameCount = 0;
    public static MainMIDlet midlet;
    public Display display;
    private static Screen activeScreen;
    private static int activeScreenId;
    private long lastFrame;
    /**
     * Milliseconds between the last two loop ticks; run caps it at 70 before an unpaused screen
     * update, and paint's shake, drawScrolling and updateMessage read the same value.
     */
    public static int delta = 1;
    /**
     * Running total of the capped deltas given to screen updates; it grows only while a screen
     * exists and the game is not paused.
     */
    public static int elapsed = 0;
    private Command[] commands;
    public static boolean isPaused;
    public static boolean destroyed;
    private static boolean asleep = false;
    /**
     * Handshake between run and paint: run sets it after each update and then only sleeps until
     * paint has drawn the frame and cleared it, so updates cannot outrun drawing. setScreen and
     * showNotify also clear it, which lets the loop go on without that frame being drawn.
     */
    private boolean needRedraw;
    private Image backBuf;
    public static MainCanvas instance;
    Thread gameThread = null;
    public static boolean isRunning = true;
    public static boolean sound = false;
    public static boolean isReady = false;
    public static int pageIdx = 0;
    public static int pageCount = 0;
    int extra = 0;
    /**
     * Horizontal shake offset with 10 fractional bits; paint translates by shake >> 10, so the
     * 10240 set by shake() is 10 pixels.
     */
    private static int shake = 0;
    private static int shakeLeft = 0;
    private static int shakeDur = 0;
    /**
     * Counts down by delta in paint; each time it drops below zero, 33 ms are added back and the
     * shake swings to the other side.
     */
    private static int shakeCounter = 0;
    public static int charKey;
    /**
     * Bitmask of held keys, written under the MainCanvas.class lock in keyPressed, clearKey and
     * consumeKey. From the mappings: game actions UP, RIGHT, DOWN, LEFT and FIRE give bits 1, 2,
     * 4, 8 and 16; codes -6, -20 and -7 give 32, 64 and 128; digit n gives 256 << n, '*' 262144
     * and '#' 524288. Some digit keys carry a direction bit as well.
     */
    private static int keyBits;
    public static int keyCode;
    /**
     * Chooses one of the three digit and raw-direction tables in mapKeyCode; with a value outside
     * 0 to 2, digits and direction codes fall through to mapGameAction.
     */
    public static int keyLayout = 0;
    public static int screenW;
    public static int halfW;
    public static int quarterW;
    public static int eighthW;
    public static int sixteenthW;
    public static int height;
    public static int halfH;
    public static int halfHVal2;
    public static int quarterHCopy;
    public static int quarterH;
    public static int eighthH;
    public static int eighthHCopy;
    public static int sixteenthH;
    public static int sixteenthHCopy;
    public static int fullScreenWidth;
    public static int halfScreenWidth;
    public static int quarterScreenWidth;
    public static int eighthScreenWidth;
    public static int sixteenthScreenWidth;
    public static int fullHVal2;

    /**
     * Filled by loadSpriteTables from /IMGZ: entry i pairs the byte in spriteImageIds[i] with the
     * 4-byte value in spriteOffsets[i].
     */
    public static int spriteCount;
    private static byte[][] pngData;
    public static int[] spriteOffsets;
    public static int[] spriteImageIds;
    public static int gameVersion = 2;
    public static String message;
    public static boolean scrollPaused;

    private static int clipW;
    private static int clipH;
    private static int clipX;
    private static int clipY;

    private static int textFont;
    private static int textFrame;
    /**
     * scrollPos and scrollEnd are pixel positions with 10 fractional bits; drawMessage draws at
     * scrollPos >> 10.
     */
    private static int scrollPos;
    private static int scrollEnd;
    static Image icon;
    static int[] iconArr;
    private static int count;
    private static int offCnt;
    /**
     * offArr[k] is the byte offset inside the language s file of string count + k, read on demand
     * by getString.
     */
    private static int[] offArr;
    private static String[] strArr;
    /**
     * One-entry cache for getString's on-demand strings; lastId -1 means it is empty.
     */
    private static int lastId;
    private static String lastStr;
    /**
     * State of the linear congruential generator in nextRandom, set by setSeed or seedRandom.
     */
    private static long randomSeed;
    private static final int[] lineLengths = { 0, 36, 71, 107, 143, 178, 213, 248, 282, 316, 350, 384, 416, 449, 481,
            512, 543, 573, 602, 630, 658, 685, 711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920, 935, 949, 962,
            974, 984, 994, 1002, 1008, 1014, 1018, 1022, 1023, 1024 };
    private static final int[] buffer = new int[2];
    private static RecordStore recStore;
    public static byte[] recBytes;

    public static int lastPlayed = -1;
    private static SoundChannel[] channels;
    private static long lastSoundTime = -1L;
    private static int pendingSound = -1;
    private static int queueCount = 0;
    private static int currentSound = -1;
    private static boolean loopFlag = false;
    private static int channelCount;

    public static int[] fontWidthTable;
    public static int[] fontHeightTable;
    public static int curFontWidth;
    public static int curFontHeight;
    public static int curFont = 0;
    public static int curFrame = 0;

    private static int[] glyphCounts;
    private static short[][] glyphX;
    private static short[][] glyphY;
    /**
     * Glyph advance widths indexed by font and then by character code, 256 entries per font, so
     * text passed to the measure, wrap and draw methods must use characters below 256.
     */
    public static byte[][] glyphWidths;
    private static Image[][] fontImageTable;
    /**
     * Output of wrapText, one string per line with lineCount entries valid, out of 256 slots.
     */
    private static String[] wrappedLines = new String[256];
    private static StringBuffer lineBld = new StringBuffer();
    private static StringBuffer wordBld = new StringBuffer();
    public static int lineCount;
    public static int pageOffset;
    public static int textAreaHeight;
    private static int wrappedWidth;
    public static int lineH;
    /**
     * Extra spacing per character used by measuring, wrapping and drawing alike; each glyph
     * advances by its width minus 1 plus charGap.
     */
    private static int charGap;
    private static int lineCountPerPage;
    /**
     * Milliseconds between two revealed characters in drawScrolling.
     */
    public static int delay = 60;
    private static int scrollCounter = 0;
    /**
     * Reveal position: -1 draws every character; otherwise drawStringWrapped sets limit from it
     * and only characters up to index, counted across the page's lines, are drawn, so index + 1
     * characters show.
     */
    public static int index = -1;
    public static int limit = -1;
    /**
     * Set by drawScrolling for the one draw that follows and cleared at the end of
     * drawStringWrapped, so the reveal applies only to text drawn through drawScrolling.
     */
    private static boolean active = false;
    /**
     * The text last wrapped, compared by reference in wrapText to skip rewrapping.
     */
    private static String wrappedText;
    private static boolean keyHandled=false;
    public static final int[] fontSizeArr = {12, 12, 12};
    private static int currentKeyIndex;
    /**
     * Multi-tap tables chosen by currentKeyIndex: lower case, upper case and digits only; entry n
     * holds the characters of digit key n in cycling order.
     */
    private static final String[][] keyMaps = {{" 0", ".?!,()1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"}, {" 0", ".?!,()1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"}, {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}};
    private static String input;
    /**
     * Time of the last accepted digit tap, 0 when there is none; a tap within 1000 ms of it may
     * cycle the last character.
     */
    private static long inputMillis;
    /**
     * 1 means the next tap appends a character; 2 means a tap on the same key replaces the last
     * one.
     */
    public static int inputMode = 1;

    /**
     * Order matters: sizeChanged fills the dimension fields first, and instance is set before
     * GameData2.initialize and setScreen(1), so getResource, which goes through instance, already
     * works during them. The game thread is started later, in showNotify.
     */
    public MainCanvas(MainMIDlet midlet) {
        this.setFullScreenMode(true);
        MainCanvas.midlet = midlet;
        this.sizeChanged(this.getWidth(), this.getHeight());
        this.loadAppProperties();
        activeScreen = null;
        instance = this;
        GameData2.initialize();
        isReady = true;
        isRunning = true;
        this.setScreen(1);
    }

    /**
     * Resolves the path against this class, so a path beginning with '/' names a resource at the
     * root of the application jar; before the constructor has set instance this throws
     * NullPointerException.
     */
    public static InputStream getResource(String path) {
        return instance.getClass().getResourceAsStream(path);
    }

    /**
     * A missing or non-numeric default-lang leaves defaultLanguage at -1, since a
     * NumberFormatException lands in the catch; hasCatalogUrl becomes true only when the catalog
     * attribute is present.
     */
    private void loadAppProperties() {
        try {
            if (midlet.getAppProperty("MIDlet-Version") != null) {
                GameData2.version = midlet.getAppProperty("MIDlet-Version");
            }

            if (midlet.getAppProperty("default-lang") != null) {
                GameData2.defaultLanguage = (byte)Integer.parseInt(midlet.getAppProperty("default-lang"));
            } else {
                GameData2.defaultLanguage = -1;
            }

            String appProperty = null;
            if ((appProperty = midlet.getAppProperty("UNITYGAMECATALOGURL")) != null) {
                catalogUrl = appProperty.trim();
            }

            if (catalogUrl != null) {
                hasCatalogUrl = true;
            }
        } catch (Exception e) {
            GameData2.defaultLanguage = -1;
        }

    }

    /**
     * Asks the platform to open catalogUrl; any exception is ignored.
     */
    public static void openCatalogUrl() {
        try {
            midlet.platformRequest(catalogUrl);
        } catch (Exception e) {
        }

    }

    public static final void reset() {
    }

    /**
     * Tears down in order: the screen is disposed and the sound channels released, then destroyed
     * ends the run loop before the MIDlet is asked to finish.
     */
    public final void shutdown() {
        if (activeScreen != null) {
            activeScreen.dispose();
        }

        backBuf = null;
        commands = null;
        releaseAllChannels();
        instance = null;
        destroyed = true;
        midlet.destroyApp(false);
    }

    public void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Derives the fractions by right shifts; e.g. a 240x320 canvas gives halfW 120, quarterW 60,
     * eighthW 30, sixteenthW 15 and halfH 160. Each value is stored under two names.
     */
    protected void sizeChanged(int width, int height) {
        screenW = width;
        fullScreenWidth = width;
        halfScreenWidth = halfW = screenW >> 1;
        quarterScreenWidth = quarterW = screenW >> 2;
        eighthScreenWidth = eighthW = screenW >> 3;
        sixteenthScreenWidth = sixteenthW = screenW >> 4;
        MainCanvas.height = height;
        fullHVal2 = height;
        halfHVal2 = halfH = height >> 1;
        quarterHCopy = quarterH = height >> 2;
        eighthHCopy = eighthH = height >> 3;
        sixteenthHCopy = sixteenthH = height >> 4;
    }

    /**
     * The first show starts the game thread; later shows only repaint. lastFrame is reset so time
     * spent hidden is not counted in the next delta, and the last played sound is queued to
     * resume. While paused it only silences sound; a key or pointer press later clears isPaused
     * and calls this again.
     */
    protected void showNotify() {
        if (!isPaused) {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            } else {
                repaint();
            }

            lastFrame = System.currentTimeMillis();
            resumeSound();
            if (activeScreen != null) {
                activeScreen.onShow();
            }

            needRedraw = false;
            System.gc();
        } else {
            stopAllSounds();
        }

    }

    /**
     * pause() calls back into this method after setting isPaused, so the inner call only clears
     * the keys while the outer one draws the paused frame at once; clearing keyBits keeps keys
     * held while hidden from staying pressed.
     */
    protected void hideNotify() {
        if (!isPaused) {
            pause();
            repaint();
            serviceRepaints();
        }

        keyBits = 0;
    }

    /**
     * Screen updates and sound stop until a key or pointer press clears isPaused.
     */
    public void pause() {
        isPaused = true;
        if (activeScreen != null) {
            activeScreen.onHide();
        }

        stopAllSounds();
        hideNotify();
    }

    /**
     * One tick per drawn frame: once paint has consumed the last frame it computes delta, updates
     * the screen, plays any queued sound and requests a repaint, then yields and sleeps 5 ms
     * before checking again. It ends when shutdown sets destroyed. While paused, paint returns
     * before clearing needRedraw, so ticking stops until showNotify clears it.
     */
    public final void run() {
        try {
            while(!destroyed) {
                if (!needRedraw) {
                    long now = System.currentTimeMillis();
                    delta = (int)(now - lastFrame);
                    lastFrame = now;
                    needRedraw=true;
                    if (!isPaused && activeScreen != null) {
                        // an update takes the time since the last one, at most 70 ms
                        if (delta > 70) {
                            delta = 70;
                        }

                        elapsed += delta;

                            try {
                                int next = activeScreen.update(delta);
                                // Soft-key bits 32 and 128 are cleared after every update, so a
                                // screen sees one soft-key press in a single update even if it
                                // only tests isKeyHeld.
                                clearKey(160);
                                // Returning its own id keeps the screen; an id for which
                                // GameData2.createScreen gives null ends the application through
                                // shutdown.
                                if (next != MainCanvas.activeScreenId) {
                                    setScreen(next);
                                }
                            } catch (Exception e) {
                                DebugLog.record(e, "MainCanvas.run()");
                            } catch (Throwable t) {
                                DebugLog.record(t, "MainCanvas.run()");
                            }
                    }

                    updateSound();
                    repaint();
                    serviceRepaints();
                }

                Thread.yield();

                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Starts a 10-pixel horizontal shake that changes side every 33 ms of frame time and shrinks
     * with the time left, ending after duration ms.
     */
    public static void shake(int duration) {
        shake = 10240;
        shakeDur = duration;
        shakeLeft = shakeDur;
    }

    public static void vibrate(int duration) {
        instance.display.vibrate(duration);
    }

    /**
     * The canvas is cleared to black first, so a paint that arrives while needRedraw is false
     * shows a black frame; the shake is applied by translating the graphics and undone afterwards.
     */
    public synchronized final void paint(Graphics g) {
        drawGraphics = g;
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (shakeLeft > 0) {
            shakeCounter -= delta;
            shakeLeft -= delta;
            if (shakeCounter < 0) {
                shakeCounter += 33;
                // Each swing reverses and shrinks: with shake(300) and delta 33 the first swing
                // leaves shakeLeft 267 and shake = -10240 * 267 / 300 = -9113, drawn at -9113 >>
                // 10 = -9 pixels.
                shake = -shake * shakeLeft / shakeDur;
            }
        } else {
            shake = 0;
        }

        g.translate(shake >> 10, 0);

            try {
                // Flags 5 centre string 225 both ways on the screen middle.
                if (isPaused) {
                    setFont(0);
                    setFrame(0);
                    fillScreen(0);
                    drawIdText(225, halfScreenWidth, halfHVal2, 5);
                    drawGraphics = null;
                    return;
                } else {
                    Graphics gr = g;
                    int kl = keyLayout;

                    if (needRedraw) {

                        // With no screen, string 167 is drawn centred instead.
                        if (activeScreen == null) {
                            setFont(0);
                            setFrame(0);
                            drawIdText(167, halfScreenWidth, halfHVal2, 5);
                        } else {
                            try {
                                Animation.setGraphics(g);
                                // A RuntimeException in a screen's draw is logged under the
                                // screen's class name and the frame still counts as drawn.
                                activeScreen.draw(g);
                            } catch (RuntimeException e) {
                                DebugLog.record(e, activeScreen.getClass().toString() + ".paint()");
                            }
                        }

                        needRedraw = false;
                    }

                }
            }
            catch (Exception exception) {
                DebugLog.record(exception, "MainCanvas.paint()");
            }

        g.translate(-(shake >> 10), 0);
        drawGraphics = null;
    }

    public final void onSuspend(boolean b) {

    }

    /**
     * The old screen is disposed and dropped before the next is created; needRedraw is cleared so
     * the loop goes straight to the new screen's first update.
     */
    public final void setScreen(int id) {
        if (activeScreen != null) {
            activeScreen.dispose();
            activeScreen = null;
            System.gc();
        } else {
            onSuspend(false);
        }

        activeScreen = GameData2.createScreen(id);
        if (activeScreen != null) {
            activeScreen.onEnter();
        } else {
            shutdown();
        }

        lastFrame = (int)System.currentTimeMillis();
        activeScreenId = id;
        needRedraw = false;
    }

    /**
     * While paused, a press only resumes and is not recorded. Otherwise letter codes and codes of
     * magnitude 8 also go to charKey for text entry before the code becomes key bits.
     */
    protected void keyPressed(int code) {
        if (isPaused) {
            isPaused = false;
            showNotify();
        } else if (isPaused) {
        } else {
            int mapped = 0;
            charKey = 0;
            if (code >= 'A' && code <= 'Z'|| code >= 'a' && code <= 'z'|| Math.abs(code) == 8) {
                charKey = code;
            }
            mapped = mapKeyCode(code);
            // soft keys replace the held keys, everything else is added
            synchronized (MainCanvas.class) {
                // mapped & 224 tests bits 32, 64 and 128, which codes -6, -20, -7, -202 and -203
                // produce; e.g. pressing -7 while a direction is held leaves keyBits at exactly
                // 128.
                if ((mapped & 224) == 0) {
                    keyBits |= mapped;
                } else {
                    keyBits = mapped;
                }
            }
        }
    }

    /**
     * Clears only the bits this code maps to; keyCode keeps the mapped value of the last released
     * key.
     */
    protected void keyReleased(int code) {
        if (!isPaused) {
            int mapped = 0;
            MainCanvas.charKey = 0;
            mapped = mapKeyCode(code);
            keyCode = mapped;
            clearKey(mapped);
        }

    }

    public void pointerPressed(int x, int y) {
        if (isPaused) {
            isPaused = false;
            showNotify();
        } else {
            pointer = true;
        }

    }

    public void pointerReleased(int x, int y) {
        pointer = false;
    }

    /**
     * Each stage runs only while nothing has matched: fixed soft-key codes, then '#', '*', '0' and
     * '5', then the keyLayout table with the remaining fixed codes, and last the MIDP game action.
     */
    private int mapKeyCode(int code) {
        int mapped = 0;
        if(code == -6) {
            mapped = 32;
        } else if(code == -7) {
            mapped = 128;
        } else if(code == -202) {
            mapped = 32;
        } else if(code == -203) {
            mapped = 128;
        }
        if (mapped == 0) {
            switch(code) {
                case '#':
                    mapped = 524288;
                    break;
                case '*':
                    mapped = 262144;
                    break;
                case '0':
                    mapped = 256;
                    break;
                case '5':
                    mapped = 8208;
                    break;
                default:
            }
        }

        if (mapped == 0) {
            if (MainCanvas.keyLayout == 0) {
                // In layout 0 a digit key sets its own digit bit plus a direction bit: '2' gives
                // 1025 = 1024 + 1, '4' 4104 = 4096 + 8, '6' 16386 = 16384 + 2, '8' 65540 = 65536 +
                // 4.
                switch(code) {
                    case -4:
                        mapped = 2;
                        break;
                    case -3:
                        mapped = 8;
                        break;
                    case -2:
                        mapped = 4;
                        break;
                    case -1:
                        mapped = 1;
                        break;
                    case '1':
                        mapped = 512;
                        break;
                    case '2':
                        mapped = 1025;
                        break;
                    case '3':
                        mapped = 2048;
                        break;
                    case '4':
                        mapped = 4104;
                        break;
                    case '6':
                        mapped = 16386;
                        break;
                    case '7':
                        mapped = 32768;
                        break;
                    case '8':
                        mapped = 65540;
                        break;
                    case '9':
                        mapped = 131072;
                        break;
                }
            } else if(MainCanvas.keyLayout == 1) {
                switch(code) {
                    case -4:
                        mapped = 4;
                        break;
                    case -3:
                        mapped = 1;
                        break;
                    case -2:
                        mapped = 8;
                        break;
                    case -1:
                        mapped = 2;
                        break;
                    case '1':
                        mapped = 2048;
                        break;
                    case '2':
                        mapped = 16386;
                        break;
                    case '3':
                        mapped = 131072;
                        break;
                    case '4':
                        mapped = 1025;
                        break;
                    case '6':
                        mapped = 65540;
                        break;
                    case '7':
                        mapped = 512;
                        break;
                    case '8':
                        mapped = 4104;
                        break;
                    case '9':
                        mapped = 32768;
                }
            } else if(MainCanvas.keyLayout == 2) {
                switch(code) {
                    case -4:
                        mapped = 1;
                        break;
                    case -3:
                        mapped = 4;
                        break;
                    case -2:
                        mapped = 2;
                        break;
                    case -1:
                        mapped = 8;
                        break;
                    case '1':
                        mapped = 32768;
                        break;
                    case '2':
                        mapped = 4104;
                        break;
                    case '3':
                        mapped = 512;
                        break;
                    case '4':
                        mapped = 65540;
                        break;
                    case '6':
                        mapped = 1025;
                        break;
                    case '7':
                        mapped = 131072;
                        break;
                    case '8':
                        mapped = 16386;
                        break;
                    case '9':
                        mapped = 2048;
                }
            }

            // Of these codes only -20 and -5 can still match here; the others were mapped by the
            // earlier stages.
            switch(code) {
                case -20:
                    mapped = 64;
                    break;
                case -7:
                    mapped = 128;
                    break;
                case -6:
                    mapped = 32;
                    break;
                case -5:
                    mapped = 16;
                    break;
                case '#':
                    mapped = 524288;
                    break;
                case '*':
                    mapped = 262144;
                    break;
                case '0':
                    mapped = 256;
                    break;
                case '5':
                    mapped = 8208;
            }
        }

        if (mapped == 0) {
            mapped = this.mapGameAction(code);
        }

        return mapped;
    }

    /**
     * Codes 52 and 54 are the characters '4' and '6', reached here only when keyLayout is outside
     * 0 to 2, and they get the layout 0 values. Game actions UP, LEFT, RIGHT, DOWN and FIRE give
     * 1025, 8, 2, 65540 and 8208; anything else gives 0.
     */
    private int mapGameAction(int code) {
        switch(code) {
            case 52:
                return 4104;
            case 54:
                return 16386;
            default:
                switch(getGameAction(code)) {
                    case 1:
                        return 1025;
                    case 2:
                        return 8;
                    case 5:
                        return 2;
                    case 6:
                        return 65540;
                    case 8:
                        return 8208;
                    default:
                        return 0;
                }
        }
    }

    public static final void onKey(int code) {
    }

    /**
     * True if any bit of code is held, so a mask such as 20 tests several keys at once.
     */
    public static final boolean isKeyHeld(int code) {
        return (keyBits & code) != 0;
    }

    /**
     * XOR with the 20-bit mask 1048575 turns off code's bits; it also clears bits above bit 19,
     * which no key mapping sets.
     */
    public static final synchronized void clearKey(int code) {
        keyBits &= 1048575 ^ code;
    }

    /**
     * Reads and clears in one locked step, so one press is reported to only one caller.
     */
    public static final synchronized boolean consumeKey(int code) {
        boolean held = (keyBits & code) != 0;
        keyBits &= 1048575 ^ code;
        return held;
    }

    /**
     * Format: a 4-byte big-endian count, then that many 4-byte big-endian values. An IOException
     * returns null if it comes before the array exists, otherwise the partly filled array.
     */
    public static int[] readIntArray(InputStream in) {
        int[] ret = null;

            try {
                byte[] buf = new byte[4];
                in.read(buf);
                int size = readInt(buf, 0);
                buf = new byte[size * 4];
                ret = new int[size];
                in.read(buf);

                for(int i = 0; i < size; ++i) {
                    ret[i] = readInt(buf, i * 4);
                }
            } catch (IOException e) {
            }

        return ret;
    }

    /**
     * A matrix is a 4-byte row count followed by that many arrays in readIntArray's format, read
     * back to back from the same stream.
     */
    public static int[][] readIntMatrix(InputStream in) {
        int[][] ret = null;

            try {
                byte[] buf = new byte[4];
                in.read(buf);
                int size = readInt(buf, 0);
                buf = new byte[size * 4];
                ret = new int[size][];

                for(int i = 0; i < size; ++i) {
                    ret[i] = readIntArray(in);
                }
            } catch (IOException e) {
            }

        return ret;
    }

    /**
     * Big-endian: the most significant byte goes to buf[offset], so 0x01020304 becomes 01 02 03
     * 04.
     */
    public static void writeInt(byte[] buf, int offset, int value) {
        buf[offset + 3] = (byte)(value & 255);
        buf[offset + 2] = (byte)(value >> 8 & 255);
        buf[offset + 1] = (byte)(value >> 16 & 255);
        buf[offset + 0] = (byte)(value >> 24 & 255);
    }

    /**
     * Writes a field of length bytes: the string's default-encoding bytes, cut off or padded with
     * zeros; a length of 0 or less writes exactly the string's bytes.
     */
    public static void writeString(byte[] buf, int offset, String string, int length) {
        byte[] strBytes = string.getBytes();
        length = length > 0 ? length : strBytes.length;

        for(int i = 0; i < length; ++i) {
            if (i < strBytes.length) {
                buf[i + offset] = strBytes[i];
            } else {
                buf[i + offset] = 0;
            }
        }

    }

    public static void writeShort(byte[] buf, int offset, short value) {
        buf[offset + 1] = (byte)(value & 255);
        buf[offset + 0] = (byte)(value >> 8 & 255);
    }

    public static int readInt(byte[] buf, int offset) {
        return readBytesInt(buf, offset, 4);
    }

    /**
     * The cast keeps the sign: bytes FF FE read as -2.
     */
    public static short readShort(byte[] buf, int offset) {
        return (short)readBytesInt(buf, offset, 2);
    }

    /**
     * Big-endian read of len bytes; bytes past the end of buf are left out, which reads like zero
     * low bytes, e.g. {1, 2} read as 4 bytes gives 0x01020000.
     */
    public static int readBytesInt(byte[] buf, int offset, int len) {
        int result = 0;

        for(int i = 0; i < len && i + offset < buf.length; ++i) {
            result |= (buf[i + offset] & 255) << 8 * (len - 1 - i);
        }

        return result;
    }

    /**
     * Each byte becomes one char by a plain cast, with no decoding; it stops after len bytes or at
     * the end of buf.
     */
    public static String readString(byte[] buf, int offset, int len) {
        String result = new String();

        for(int i = offset; i < offset + len && i < buf.length; ++i) {
            result = new StringBuffer(String.valueOf(result)).append((char)buf[i]).toString();
        }

        return result;
    }

    public static final void clearArray(Object[] array) {
        if (array != null) {
            int i = array.length;

            while(--i >= 0) {
                array[i] = null;
            }
        }

    }

    public static void flush() {
    }

    /**
     * mod 0 keeps the chunk patchPng uses for a negative mod; mod n of 1 or more selects the chunk
     * of type 1782666863 + n - 1, since patchPng gets mod - 1. Any failure returns null.
     */
    public static final Image loadImage(int resourceId, int mod) {
        Image result = null;

        try {
            byte[] image = null;
            InputStream is;
            // With no preloaded pngData every image is read from its own resource; available()
            // is taken as the full length of the stream.
            if (pngData == null) {
                is = getResource(new StringBuffer("/PNG_").append(resourceId).toString());
                image = new byte[is.available()];
                is.read(image);
                is.close();
            } else {
                image = pngData[resourceId];
            }

            if (image != null) {
                byte[] buf = patchPng(image, mod - 1);
                result = Image.createImage(buf, 0, buf.length);
            }
        } catch (Exception e) {
        }

        return result;
    }

    // Copies the PNG chunks; a non-negative mod picks which extra chunk is written as the palette.
    public static byte[] patchPng(byte[] data, int mod) throws Exception {
        int pos = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The 8-byte signature is copied unchanged; chunks start at offset 8.
        dos.write(data, pos, 8);

        pos = 8;

        int len;
        int type;
        // The loop stops only after writing the chunk of type 1229278788, so the input must
        // contain one.
        do {
            // Each chunk is a 4-byte length, a 4-byte type, len data bytes and a 4-byte trailer,
            // so a whole chunk is len + 12 bytes starting at pos - 4.
            len = readInt(data, pos);
            pos += 4;
            type = readInt(data, pos);
            // The selected variant is written with type 1347179589 in place of its own, and its
            // type is put back in data right after, so the caller's array ends up unchanged.
            if (type == 1782666863 + mod && mod >= 0) {
                writeInt(data, pos, 1347179589);
                dos.write(data, pos - 4, len + 12);
                writeInt(data, pos, 1782666863 + mod);
            } else if (type == 1347179589 && mod < 0) {
                // With mod negative the chunk of type 1347179589 is kept as it is; with mod 0 or
                // more it is dropped, so only the substituted variant carries that type.
                dos.write(data, pos - 4, len + 12);
            } else if (type == 1229472850 || type == 1229209940 || type == 1951551059 || type == 1229278788) {
                dos.write(data, pos - 4, len + 12);
            }

            // Skips the data and the 4-byte trailer to reach the next chunk's length field.
            pos += 4 + len;
            pos += 4;
        } while(type != 1229278788);

        return baos.toByteArray();
    }

    /**
     * Reads one unsigned count byte, then per entry an unsigned id byte and a 4-byte offset;
     * errors are swallowed, leaving the arrays filled only as far as reading got.
     */
    public static void loadSpriteTables() {
        DebugLog.mark(null);

        try {
            InputStream is = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
            DataInputStream dis = new DataInputStream(is);
            spriteCount = dis.readUnsignedByte();
            spriteOffsets = new int[spriteCount];
            spriteImageIds = new int[spriteCount];
            for(int i = 0; i < spriteCount; ++i) {
                spriteImageIds[i] = dis.readUnsignedByte();
                spriteOffsets[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
        }

        DebugLog.mark("AnimatedSprite.initialized");
    }

    /**
     * Returns a new Animation initialised with id, image and animType; the two helpers below fix
     * the type to 0 or the image to null.
     */
    public static final Animation newSprite(int id, Image image, int animType) {
        Animation sprite = null;
        sprite = new Animation();
        sprite.init(id, image, animType);
        return sprite;
    }

    public static final Animation newSpriteDefault(int id, Image image) {
        return newSprite(id, image, 0);
    }

    public static final Animation newSpriteNoImage(int id, int anim) {
        return newSprite(id, null, anim);
    }

    /**
     * The clip is placed at the device origin by undoing the current translation, so it covers the
     * whole screen even while paint has shifted the graphics for a shake.
     */
    public static final void fillScreen(int color) {
        drawGraphics.setColor(color);
        drawGraphics.setClip(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY(), screenW, height);
        drawGraphics.fillRect(0, 0, screenW, height);
    }

    public static final void resetClip() {
        drawGraphics.setClip(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY(), fullScreenWidth, fullHVal2);
    }

    /**
     * Unlike fillScreen this fills from the device origin and leaves the clip as it is.
     */
    public static final void fillClip(int color) {
        drawGraphics.setColor(color);
        drawGraphics.fillRect(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY(), fullScreenWidth, fullHVal2);
    }

    public static void clearText() {
        message = null;
    }

    /**
     * Sets up a self-scrolling box for updateMessage and drawMessage. scrollPos starts one box
     * height below zero, so the text begins below the box and moves up into it, and scrollEnd is
     * the wrapped text height in the same fixed point; e.g. a 60-pixel box starts at -61440, and 7
     * lines of 12 pixels end at 86016.
     */
    public static void setText(String text, int x, int y, int w, int h, int font, int frame) {
        message = text;
        scrollPaused = false;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        scrollPos = -(clipH << 10);
        textFont = font;
        textFrame = frame;
        scrollEnd = wrapText(message, clipW) * fontHeightTable[textFont] << 10;
    }

    /**
     * Advances the message one frame and reports 3 when key 128 was pressed, 2 when key 32 toggled
     * the pause, 1 once the text has passed its end, and 0 otherwise.
     */
    public static int updateMessage() {
        if (consumeKey(128)) {
            return 3;
        } else {
            // Mask 20 is bits 16 and 4, FIRE and DOWN; holding either adds delta * 1024 / 12, at
            // least 10, so delta 36 adds 3072, three pixels.
            if (isKeyHeld(20)) {
                scrollPos += Math.max((delta << 10) / 12, 10);
            }

            // Key 32 is only tested here, but run clears it after every update, so one press
            // toggles the pause once.
            if (isKeyHeld(32)) {
                scrollPaused = !scrollPaused;
                return 2;
            } else {
                if (!scrollPaused) {
                    // Normal speed is (delta << 9) >> 5 = delta * 16, a sixty-fourth of a pixel
                    // per ms; delta 32 moves 512, half a pixel.
                    int temp = delta << 9;
                    scrollPos += temp >> 5;
                }

                // On passing the end every key is cleared and scrollEnd is set to twice the
                // position, so 1 comes back once and not again until scrollPos doubles.
                if (scrollPos > scrollEnd) {
                    clearKey(1048575);
                    scrollEnd = scrollPos * 2;
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Draws at the scroll position rounded down to pixels with flags 17: each line is centred in
     * the box and glyphs are clipped within the box clip set just before.
     */
    public static void drawMessage(Graphics g, int a, int b, int c, int d) {
        setFont(textFont);
        setFrame(textFrame);
        g.setClip(clipX, clipY, clipW, clipH);
        drawStringWrapped(message, clipX, clipY, clipW, clipH, scrollPos >> 10, 17);
    }

    /**
     * The left icon is 0 while paused and 3 while scrolling; the right icon is 4.
     */
    public static void drawMessageIcons(Graphics g) {
        drawIconPair(g, scrollPaused ? 0 : 3, 4);
    }

    /**
     * The sheet loads only once; later calls keep the first image whatever resourceId they pass.
     */
    public static void loadIcons(int resourceId) {
        if (iconArr == null) {
            iconArr = new int[2];
            iconArr[1] = iconArr[0] = -1;
        }

        if (icon == null) {
            icon = loadImage(resourceId, 0);
        }

    }

    public static final void setIcons(int i1, int i2) {
        iconArr[0] = i1;
        iconArr[1] = i2;
    }

    public static final void drawIcons(Graphics g) {
        drawIconPair(g, iconArr[0], iconArr[1]);
    }

    /**
     * Negative indices are skipped; icons sit 2 pixels in from the bottom corners.
     */
    public static final void drawIconPair(Graphics g, int icon1, int icon2) {
        if (icon1 >= 0) {
            drawIcon(g, icon1, 2, fullHVal2 - 10 - 2);
        }

        if (icon2 >= 0) {
            drawIcon(g, icon2, fullScreenWidth - 10 - 2, fullHVal2 - 10 - 2);
        }

    }

    /**
     * The sheet is a grid of 10x10 cells, two per row: index & 1 is the column and index >> 1 the
     * row, so index 3 shifts the image 10 pixels left and 10 up under a 10x10 clip.
     */
    public static final void drawIcon(Graphics g, int index, int x, int y) {
        g.setClip(x, y, 10, 10);
        if (icon != null) {
            g.drawImage(icon, x - 10 * (index & 1), y - 10 * (index >> 1), 0);
        }

    }

    /**
     * The f file holds a 2-byte count and that many strings, each a 2-byte length and ISO-8859-1
     * bytes; the s file starts with a 2-byte count of offsets used by getString for later ids. On
     * failure the stack trace is printed and the tables may be left half filled.
     */
    public static final void loadLanguage(byte lang) {
        try {
            DebugLog.mark(null);
            InputStream is = new StringBuffer().getClass().getResourceAsStream(new StringBuffer("/FLANG_").append(lang).append("f").toString());
            DataInputStream dis = new DataInputStream(is);
            // Old tables are dropped and gc requested before the new ones are allocated, so both
            // sets need not fit in memory together.
            offArr = null;
            strArr = null;
            System.gc();
            count = dis.readUnsignedShort();
            strArr = new String[count];

            for(int i = 0; i < count; ++i) {
                byte[] buf = new byte[dis.readUnsignedShort()];
                dis.readFully(buf);
                strArr[i] = new String(buf, "ISO-8859-1");
            }
            is.close();

            is = new StringBuffer().getClass().getResourceAsStream(new StringBuffer("/FLANG_").append(lang).append("s").toString());
            dis = new DataInputStream(is);
            offCnt = dis.readUnsignedShort();
            offArr = new int[offCnt];

            for(int i = 0; i < offCnt; ++i) {
                offArr[i] = dis.readUnsignedShort();
            }
            is.close();

            // The language number is kept in GameData2.language, and getString uses it to reopen
            // the s file.
            GameData2.language = lang;
            // Resetting lastId keeps getString's cache from returning a string of the previous
            // language.
            lastId = -1;
            DebugLog.mark("MainCanvas.initialized");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Ids below count come from memory, higher ids from the s file at offArr[id - count]; with 300
     * preloaded strings, id 305 reads at offArr[5].
     */
    public static final String getString(int id) {
        String result;
        if (id >= count) {
            // A repeated request for the same on-demand id reuses the last string instead of
            // reopening the resource.
            if (lastId == id && lastStr != null) {
                result = lastStr;
                return result;
            }

            // strings past the preloaded ones are read on demand from the offset file
            try {
                InputStream is = new StringBuffer().getClass().getResourceAsStream(new StringBuffer("/FLANG_").append(GameData2.language).append("s").toString());
                DataInputStream dis = new DataInputStream(is);
                // The offset counts from the start of the file, offset table included; there sits
                // a 2-byte length followed by the string bytes.
                dis.skipBytes(offArr[id - count]);
                byte[] buf = new byte[dis.readUnsignedShort()];
                dis.readFully(buf);
                is.close();
                lastId = id;
                lastStr = new String(buf, "ISO-8859-1");
                result = lastStr;
                return result;
            } catch (Exception e) {
                System.out.println(new StringBuffer("LANG GET ERROR! ID: ").append(id).toString());
                e.printStackTrace();
                result = null;
                return result;
            }
        }

        result = strArr[id];
        return result;
    }

    /**
     * Seeds from the clock and draws one value, so the first value a caller gets is not derived
     * from the raw seed alone.
     */
    public static final void seedRandom() {
        setSeed(System.currentTimeMillis());
        randomRange(0, 1);
    }

    /**
     * Returns a + nextRandom() % (b - a), within a to b - 1 when a < b; equal bounds return a
     * without advancing the generator, and randomRange(0, 1) is always 0.
     */
    public static final int randomRange(int a, int b) {
        if (b - a == 0) {
            return a;
        } else {
            int value = (int)(a + nextRandom() % (long)(b - a));
            return value;
        }
    }

    /**
     * Advances the seed as seed * 1664525 + 1013904223 in 64-bit arithmetic, then returns the
     * absolute value of (seed << 16) / 2147483647.
     */
    public static final long nextRandom() {
        randomSeed = 1664525L * randomSeed + 1013904223L;
        long value = (randomSeed << 16) / 2147483647L;
        if (value < 0L) {
            value = -value;
        }

        return value;
    }

    public static final void setSeed(long seed) {
        randomSeed = seed;
    }

    /**
     * Integer square root by up to 11 Newton steps, keeping the value after the last step; some
     * inputs alternate, e.g. 24 goes 12, 7, 5, 4, 5, 4 and ends on 5. The inputs 3, 24 and 35 get
     * 1 subtracted, giving 1, 4 and 5; 0 returns 0 without dividing because the loop does not
     * start.
     */
    public static final int isqrt(int a) {
        int root = a;
        int previous = 0;

        int steps;
        for(steps = 0; previous != root && steps <= 10; ++steps) {
            previous = root;
            root = (a / root + root) >> 1;
        }

        return a != 3 && a != 24 && a != 35 ? root : root - 1;
    }

    /**
     * load true loads record 1 into recBytes, and load false writes recBytes to it; an empty store
     * gets one 191-byte record and reports true.
     */
    public static boolean loadRecords(boolean load) {
        // Opens or creates the store gfrec, does one read or write of record 1, and closes it
        // again.
        boolean created = false;
        DebugLog.mark(null);

        try {
            recStore = RecordStore.openRecordStore("gfrec",true);
            if (recStore.getNumRecords() <= 0) {
                // A record is added only while recBytes is null; with recBytes already set the
                // store stays empty, yet true is still returned.
                if (recBytes == null) {
                    recBytes = new byte[191];
                    recStore.addRecord(recBytes, 0, 191);
                }

                created = true;
            } else if (load) {
                // Record ids start at 1, so id 1 is the record added to the empty store.
                recBytes = recStore.getRecord(1);
            } else {
                recStore.setRecord(1, recBytes, 0, 191);
            }

            recStore.closeRecordStore();
        } catch (Throwable t) {
            if (load) {
                GameData2.resetSave();
            }
        }

        return created;
    }

    /**
     * Replaces the channel table with count empty slots; the channels of the old table are not
     * released here.
     */
    public static void setChannelCount(int count) {
        channelCount = count;
        channels = new SoundChannel[channelCount];
    }

    private static SoundChannel newChannel() {
        SoundChannel channel = null;
        channel = new SoundChannel();
        return channel;
    }

    /**
     * Only records the request; run plays it on its next tick through updateSound. A newer request
     * before then replaces it, and nothing is queued while sound is disabled.
     */
    public static void queueSound(int index, boolean loop) {
        if (GameData2.soundEnabled) {
            pendingSound = index;
            loopFlag = loop;
        }

    }

    /**
     * Index 0 stops every channel first; other indices start without stopping the rest. True is
     * returned even when the index is out of range, sound is off or the channel is not loaded, so
     * updateSound drops the request after one try.
     */
    public static boolean playSound(int index, boolean loop) {
        lastSoundTime = System.currentTimeMillis();
        if (index >= 0 && index < channelCount && GameData2.soundEnabled && channels[index] != null) {
            if (index <= 0) {
                stopAllSounds();
            }

            currentSound = index;
            channels[index].play(-1, -1, loop);
        }

        return true;
    }

    public static void stopChannel(int index) {
        if (index >= 0 && index < channelCount && channels != null && channels[index] != null) {
            channels[index].stop();
        }

    }

    public static void stopAllSounds() {
        for(int i = 0; i < channelCount; ++i) {
            stopChannel(i);
        }

    }

    /**
     * Queues the last played sound again as a loop, whatever loop flag it was started with.
     */
    public static void resumeSound() {
        queueCount = -1;
        if (currentSound >= 0) {
            queueSound(currentSound, true);
        }

    }

    public static void updateSound() {
        if (pendingSound >= 0) {
            boolean result = playSound(pendingSound, loopFlag);
            if (result) {
                pendingSound = -1;
            }
        }

    }

    /**
     * Loads the channel for index once, using GameData2.musicNames[index] and passing a and b to
     * init; returns 0 when created now and 1 when it existed already.
     */
    public static int startSound(int index, int a, int b) {
        String name = GameData2.musicNames[index];
        if (channels[index] == null) {
            channels[index] = newChannel();
            channels[index].init(a, b, name);
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Stops, releases and empties one slot, so startSound can load it again later.
     */
    public static int releaseChannel(int index) {
        if (channels[index] != null) {
            stopChannel(index);
            channels[index].release();
            channels[index] = null;
        }

        return 0;
    }

    public static int releaseAllChannels() {
        for(int i = 0; i < channelCount; ++i) {
            releaseChannel(i);
        }

        return 0;
    }

    /**
     * Allocates tables for a single font, which is why setFont maps every id of 1 or more to 0.
     */
    public static final void initFonts() {
        DebugLog.mark(null);
        glyphCounts = new int[1];
        glyphX = new short[1][];
        glyphY = new short[1][];
        glyphWidths = new byte[1][];
        fontImageTable = new Image[1][];
        fontWidthTable = new int[1];
        fontHeightTable = new int[1];
        DebugLog.mark("MainCanvas.initialized");
    }

    /**
     * Frames come from resource 10 + id with mods 0, 1, 2 and so on, so frame 0 keeps the image's
     * own chunk and frame n uses variant n - 1 in patchPng. Glyph metrics come from /FON<id>.fnt,
     * and the font becomes current at the end.
     */
    public static final void loadFont(int id) {
        DebugLog.mark(null);
        // A font is loaded only once; each of its FONT_FRAME_COUNTS[id] colour frames is the same image
        // resource with a different palette chunk.
        if (fontImageTable[id] != null) {
            return;
        } else {
            fontImageTable[id] = new Image[GameData2.FONT_FRAME_COUNTS[id]];

            for(int flag = 0; flag < GameData2.FONT_FRAME_COUNTS[id]; ++flag) {
                fontImageTable[id][flag] = loadImage(10 + id, flag);
            }

            InputStream dirIs = new StringBuffer().getClass().getResourceAsStream(new StringBuffer("/FON").append(id).append(".fnt").toString());
            DataInputStream dirDis = new DataInputStream(dirIs);

            try {
                glyphCounts[id] = dirDis.readUnsignedByte();
                glyphX[id] = new short[256];
                glyphY[id] = new short[256];
                glyphWidths[id] = new byte[256];

                // Each glyph record is 5 bytes: character code, x and y of the glyph in the image,
                // advance width, and one skipped byte; codes missing from the file keep width 0.
                for(int i = 0; i < glyphCounts[id]; ++i) {
                    int cmd = dirDis.readUnsignedByte();
                    glyphX[id][cmd] = (short)dirDis.readUnsignedByte();
                    glyphY[id][cmd] = (short)dirDis.readUnsignedByte();
                    glyphWidths[id][cmd] = (byte)dirDis.readUnsignedByte();
                    dirDis.readUnsignedByte();
                }

                // The nominal width is taken from character 42, '*'; the height is fixed at 12
                // pixels.
                fontWidthTable[id] = glyphWidths[id][42];
                fontHeightTable[id] = 12;
                dirIs.close();
            } catch (Exception e) {
            }

            setFont(id);
            DebugLog.mark(new StringBuffer("Font.load: ").append(id).toString());
        }

    }

    /**
     * Does nothing before initFonts. It also sets lineH, which the wrapping and paging code
     * divides by, so a font must be loaded and set before wrapped text is drawn.
     */
    public static void setFont(int font) {
        if (fontWidthTable == null) {
        } else {
            if (font >= 1) {
                font = 0;
            }

            curFont = font;
            curFontWidth = fontWidthTable[curFont];
            curFontHeight = fontHeightTable[curFont];
            lineH = fontHeightTable[curFont];
        }
    }

    /**
     * Clamps to the last colour frame of the current font, so call it after setFont.
     */
    public static void setFrame(int frame) {
        if (frame >= GameData2.FONT_FRAME_COUNTS[curFont]) {
            frame = GameData2.FONT_FRAME_COUNTS[curFont] - 1;
        }

        curFrame = frame;
    }

    public static final int stringWidth(int id) {
        int width = measureString(getString(id));
        return width;
    }

    /**
     * Sums width - 1 + charGap per character, the advance drawStr uses; glyph widths 6 and 5 with
     * charGap 0 give 9.
     */
    public static final int measureString(String text) {
        byte[] widths = glyphWidths[curFont];
        int width = 0;

        int ch;
        for(int textLen = text.length(); textLen-- > 0; width += widths[ch] - 1 + charGap) {
            ch = text.charAt(textLen);
        }

        return width;
    }

    public static final int measureStringId(int id, int font) {
        int width = measureStringFont(getString(id), font);
        return width;
    }

    public static final int measureStringFont(String text, int font) {
        byte[] widths = glyphWidths[font];
        int width = 0;

        int ch;
        for(int textLen = text.length(); textLen-- > 0; width += widths[ch] - 1 + charGap) {
            ch = text.charAt(textLen);
        }

        return width;
    }

    public static final int countChars() {
        int perPage = textAreaHeight / lineH;
        int start = perPage * pageOffset;
        int next = start + perPage;
        if (next > lineCount) {
            next = lineCount;
        }

        int total = 0;

        int i;
        for(i = start; i < next; ++i) {
            total += wrappedLines[i].length();
        }

        return total;
    }

    /**
     * While the reveal is still running, a call shows the whole page at once and returns false; on
     * a complete page it moves to the next one. True comes back only when there is no further
     * page.
     */
    public static final boolean advancePage(boolean clear) {
        int last = countChars() - 1;
        if (index < last && index != -1) {
            index = last;
            return false;
        } else {
            boolean done = advancePageCheck(clear);
            return done;
        }
    }

    private static final boolean advancePageCheck(boolean clear) {
        int perPage = textAreaHeight / lineH;
        boolean result;
        // A next page exists when (pageOffset + 1) * perPage is below lineCount; 12 lines at 5 per
        // page give pages 0, 1 and 2, and on page 2 the test 15 < 12 fails. Each new page restarts
        // the reveal.
        if (lineCount > perPage && (pageOffset + 1) * perPage < lineCount) {
            ++pageOffset;
            if (MainCanvas.index >= 0) {
                resetScroll();
            }

            result = false;
            return result;
        } else {
            if (clear) {
                clearLines();
            }

            result = true;
            return result;
        }
    }

    /**
     * Clears 64 slots of wrappedLines, both builders and the paging state; with wrappedText null
     * the next wrapText call always rewraps.
     */
    public static final void clearLines() {
        for(int i = 0; i < 64; ++i) {
            wrappedLines[i] = null;
        }

        lineBld.delete(0, lineBld.length());
        wordBld.delete(0, wordBld.length());
        lineCount = 0;
        pageOffset = 0;
        wrappedText = null;
        resetScroll();
    }

    /**
     * Restarts the reveal at 0 when called during a drawScrolling draw, and otherwise switches it
     * off with -1.
     */
    public static final void resetScroll() {
        scrollCounter = 0;
        if (active) {
            MainCanvas.index = 0;
        } else {
            MainCanvas.index = -1;
        }

        limit = -1;
    }

    /**
     * True once index reaches the last character of the current page; with index -1 this holds
     * only for an empty page.
     */
    public static final boolean isScrollDone() {
        int last = countChars() - 1;
        return MainCanvas.index >= last;
    }

    /**
     * Needs a call every frame, since active is cleared after each draw. Each time more than delay
     * ms have gathered one more character shows: with delta 33 and delay 60 the counter reaches 66
     * on the second frame, about one character per two frames.
     */
    public static final boolean drawScrolling(String text, int x, int y, int width, int areaHeight, int scroll, int flags) {
        active = true;
        scrollCounter += delta;
        if (MainCanvas.index < 0) {
            MainCanvas.index = 0;
        }

        if (scrollCounter > delay) {
            if (!isScrollDone()) {
                ++MainCanvas.index;
            }

            scrollCounter = 0;
        }

        boolean result = drawStringWrapped(text, x, y, width, areaHeight, scroll, flags);
        return result;
    }

    public static final boolean drawStringId(int id, int x, int y, int width, int areaHeight, int flags) {
        boolean result = drawStringWrapped(getString(id), x, y, width, areaHeight, 0, flags);
        return result;
    }

    public static final boolean drawStringAt(String text, int x, int y, int width, int areaHeight, int flags) {
        boolean result = drawStringWrapped(text, x, y, width, areaHeight, 0, flags);
        return result;
    }

    public static final int wrapText(String text, int width) {
        int lines = wrapText(text, width, curFont);
        return lines;
    }

    /**
     * Wraps text to width and draws the lines that fall in the area, starting at scroll pixels or,
     * when pageOffset is above 0, at the top of that page. Returns true once scroll has passed the
     * end of all lines.
     */
    public static final boolean drawStringWrapped(String text, int x, int y, int width, int areaHeight, int scroll, int flags) {
        if (text == null) {
            return false;
        } else {
            lineCountPerPage = areaHeight / lineH;
            wrapText(text, width);
            // textAreaHeight holds the area height, and countChars and advancePageCheck divide it by
            // lineH to get lines per page.
            textAreaHeight = areaHeight;
            wrappedWidth = width;
            if (pageOffset > 0) {
                scroll = lineH * lineCountPerPage * pageOffset;
            }

            int first = scroll >= 0 ? scroll / lineH : 0;
            // When scrolling smoothly on page 0, two extra lines are drawn so partly visible lines
            // at the bottom still show.
            int last = first + lineCountPerPage + (scroll != 0 && pageOffset == 0 ? 2 : 0);
            if (last > lineCount) {
                last = lineCount;
            }

            // Flag 1 moves x to the middle of width and flag 2 to its right edge; drawStr then
            // centres or right-aligns each line on that x.
            if (flags > 0) {
                if ((flags & 1) != 0) {
                    x += width >> 1;
                } else if ((flags & 2) != 0) {
                    x += width;
                }

                // vertically center a page that is not full
                if ((flags & 4) != 0) {
                    int shown = last - first;
                    if (shown != lineCountPerPage) {
                        // The shift halves the whole difference: a 60-pixel area with 5 lines per
                        // page and 3 shown moves y by (60 - 36) >> 1 = 12.
                        y += areaHeight - areaHeight * shown / lineCountPerPage >> 1;
                    }

                    // Bit 4 is cleared so drawStr does not also centre each line on its own y.
                    flags &= ~4;
                }
            }

            int line;
            // limit starts at index and is reduced by each full line; the first line longer than
            // the remainder is drawn only up to it and drawing stops, so the lines after it stay
            // hidden.
            if (active) {
                limit = MainCanvas.index;

                for(line = first; line < last; ++line) {
                    if (wrappedLines[line].length() > limit) {
                        drawStr(wrappedLines[line], x, y + line * lineH - scroll, flags);
                        break;
                    }

                    drawStr(wrappedLines[line], x, y + line * lineH - scroll, flags);
                    limit -= wrappedLines[line].length();
                }
            } else {
                for(line = first; line < last; ++line) {
                    drawStr(wrappedLines[line], x, y + line * lineH - scroll, flags);
                }
            }

            active = false;
            return lineH * lineCount < scroll;
        }
    }

    /**
     * Splits text into wrappedLines and returns the line count; it needs lineCountPerPage set
     * first, which drawStringWrapped does, and a '|' with lineCountPerPage at 0 divides by zero.
     */
    public static final int wrapText(String text, int width, int font) {
        // the same text wrapped to the same width keeps its lines
        if (wrappedText == text && width == wrappedWidth) {
            return lineCount;
        }

        // clearLines also resets pageOffset, wrappedText and the scroll position, so wrapping new
        // text always starts on page 0.
        clearLines();
        int pos = 0;
        int lineWidth = 0;
        lineCount = 0;
        int spaces = 0;
        int length = text.length();
        while (pos < length) {
            char ch = text.charAt(pos);
            // A character's width is added before the fit test, so the character being tested is
            // the one that overflows.
            lineWidth += glyphWidths[font][ch] - 1 + charGap;
            if (ch == '|') {
                // '|' fills the lines up to the next page
                boolean pageStart = lineCount % lineCountPerPage == 0;
                lineWidth = 0;
                while (lineCount % lineCountPerPage != 0) {
                    wrappedLines[lineCount] = "";
                    lineCount++;
                }

                // If lineCount was already on a page boundary nothing is padded and both '|' and
                // the character after it are skipped; otherwise empty lines are added up to the
                // boundary and lineCount steps back one, so the next stored line, with anything
                // still in wordBld, lands in the last padded slot. With 5 lines per page and
                // lineCount 2, slots 2 to 4 are padded and lineCount ends at 4.
                if (!pageStart) {
                    lineCount--;
                } else {
                    pos++;
                }

                pos++;
                continue;
            }

            // Spaces are counted so an overflow knows whether there is a word boundary to go back
            // to.
            if (lineWidth <= width && ch != '\n') {
                if (text.charAt(pos) == ' ') {
                    spaces++;
                }

                pos++;
                wordBld.append(ch);
                continue;
            }

            // An overflow inside a word moves back to the last space: with 'ab cd' overflowing at
            // 'd', wordBld 'ab c' loses 'c' and the space, the stored line is 'ab', and pos
            // restarts at 'c'. With no space on the line the word is cut there, and the
            // overflowing character begins the next line.
            if (ch != ' ' && ch != '\n') {
                if (spaces > 0) {
                    // step back to the last space so the cut word starts the next line
                    for (; text.charAt(pos) != ' ' && pos > 0; pos--) {
                        if (wordBld.length() != 0) {
                            wordBld.deleteCharAt(wordBld.length() - 1);
                        }
                    }

                    pos++;
                }
            } else {
                // A space or newline that ends a line is consumed and not stored.
                pos++;
            }

            spaces = 0;
            lineWidth = 0;
            wrappedLines[lineCount] = wordBld.toString();
            lineCount++;
            wordBld.delete(0, wordBld.length());
        }

        // What remains becomes the final line, so even empty text yields one empty line.
        wrappedLines[lineCount] = wordBld.toString();
        lineCount++;
        wordBld.delete(0, wordBld.length());
        wrappedText = text;
        wrappedWidth = width;
        return lineCount;
    }

    /**
     * Heights are line count times line height; 4 lines in a 12-pixel font give 48.
     */
    public static final int wrappedHeight(String text, int width, int font) {
        return wrapText(text, width) * fontHeightTable[font];
    }

    public static final int wrappedHeightId(int id, int width) {
        return wrapText(getString(id), width) * curFontHeight;
    }

    public static final int wrappedHeightIdFont(int id, int width, int font) {
        return wrapText(getString(id), width, font) * fontHeightTable[font];
    }

    public static final int drawIdText(int id, int x, int y, int flags) {
        return drawStr(getString(id), x, y, flags);
    }

    /**
     * Draws glyph by glyph, clipping to each glyph's cell and drawing the whole font image shifted
     * so the glyph's x, y in the image lands there. Returns the x where drawing stopped, or -1 for
     * empty text or a font without images.
     */
    public static final int drawStr(String text, int x, int y, int flags) {
        if (text.length() != 0 && fontImageTable != null && fontImageTable[curFont] != null) {
            Image img = fontImageTable[curFont][curFrame];
            if (img == null) {
                return -1;
            } else {
                int pos = 0;
                boolean forward = true;
                boolean replaceClip = true;
                int length = text.length();
                if (flags > 0) {
                    // Flag 16 intersects each glyph with the clip already set and restores it
                    // afterwards; without it each glyph replaces the clip, discarding any clip the
                    // caller set.
                    if ((flags & 16) != 0) {
                        replaceClip = false;
                    }

                    // Flag 1 centres on x by half the measured width; flag 2 right-aligns by
                    // drawing from the last character leftwards, starting one glyph width left of
                    // x.
                    if ((flags & 1) != 0) {
                        x -= measureString(text) >> 1;
                    } else if ((flags & 2) != 0) {
                        forward = false;
                        pos = length - 1;
                        x -= glyphWidths[curFont][text.charAt(pos)];
                    }

                    // Flag 8 puts y at the bottom of the text, flag 4 at its middle.
                    if ((flags & 8) != 0) {
                        y -= fontHeightTable[curFont];
                    } else if ((flags & 4) != 0) {
                        y -= fontHeightTable[curFont] >> 1;
                    }
                }

                // while scrolling, characters past the current limit are not drawn
                while (!active || index < 0 || pos <= limit) {
                    char ch = text.charAt(pos);
                    byte charWidth = glyphWidths[curFont][ch];
                    if (replaceClip) {
                        drawGraphics.setClip(x, y, charWidth, fontHeightTable[curFont]);
                        drawGraphics.drawImage(img, x - glyphX[curFont][ch], y - glyphY[curFont][ch], 0);
                    } else {
                        int oldClipX = drawGraphics.getClipX();
                        int oldClipY = drawGraphics.getClipY();
                        int oldClipWidth = drawGraphics.getClipWidth();
                        int oldClipHeight = drawGraphics.getClipHeight();
                        drawGraphics.clipRect(x, y, charWidth, fontHeightTable[curFont]);
                        drawGraphics.drawImage(img, x - glyphX[curFont][ch], y - glyphY[curFont][ch], 0);
                        drawGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    }

                    // Forward steps add width - 1 + charGap, matching measureString; backward
                    // steps subtract the width of the next glyph to the left.
                    if (forward) {
                        if (++pos < length) {
                            x += charWidth + charGap - 1;
                            continue;
                        }
                    } else if (--pos >= 0) {
                        x -= glyphWidths[curFont][text.charAt(pos)] + charGap - 1;
                        continue;
                    }

                    break;
                }

                return x;
            }
        } else {
            return -1;
        }
    }

    /**
     * Starts an edit with the given text, the lower-case table and no recent tap, so the first
     * digit press appends.
     */
    public static void setInput(String input) {
        MainCanvas.input = input;
        currentKeyIndex = 0;
        inputMillis = 0L;
    }

    public static String getInput() {
        return input;
    }

    /**
     * Clearing inputMillis makes the next tap append instead of cycling the character now at the
     * end.
     */
    public static void backspace() {
        if (input.length() > 0) {
            input = input.substring(0, input.length() - 1);
        }

        inputMillis = 0L;
    }

    public static void resetInput() {
        inputMillis = 0L;
        inputMode = 1;
    }

    /**
     * Needs regular calls: once 1000 ms have passed since the last tap, the next tap appends a new
     * character instead of cycling.
     */
    public static synchronized void updateInputTime(long currentTime) {
        if (inputMillis == 0L || inputMillis + 1000L < currentTime) {
            inputMode = 1;
        }

    }

    // Multi-tap text entry: a repeated digit key within a second cycles the last character.
    private static synchronized boolean handleKey(int keys, int maxLength) {
        // Letters from charKey are appended directly, digit bits go through the multi-tap tables,
        // and any other key resets the input mode; the result tells whether input changed.
        String previous = input;
        if (charKey != 0) {
            if (inputMode == 1 && input.length() < maxLength) {
                input = new StringBuffer(String.valueOf(input)).append((char)charKey).toString();
                inputMode = 1;
            }
        } else if (keys >= 256 && keys <= 131072) {
            char lastChar = 0;
            int lastGroup = -1;
            int group = -1;

            for(int bit = 8; bit <= 17; ++bit) {
                if (keys == 1 << bit) {
                    group = bit - 8;
                    break;
                }
            }

            String[] map = keyMaps[currentKeyIndex];
            long now = System.currentTimeMillis();
            // Within 1000 ms of the last tap, on a key with more than one character, the group
            // holding the last typed character is looked up, and the same group switches to
            // cycling.
            if (inputMillis != 0L && inputMillis + 1000L >= now) {
                if (map[group].length() != 1) {
                    lastChar = input.charAt(input.length() - 1);

                    for(int i = 0; i < map.length; ++i) {
                        if (map[i].indexOf(lastChar) != -1) {
                            lastGroup = i;
                            break;
                        }
                    }

                    inputMode = group == lastGroup ? 2 : 1;
                } else {
                    inputMode = 1;
                }
            } else {
                inputMode = 1;
            }

            inputMillis = now;
            // Appending needs room under maxLength; cycling only replaces a character, so it works
            // even at the limit.
            if (inputMode == 1 && input.length() < maxLength) {
                // Key 0 on empty input gives '0'; otherwise the group's first character is
                // appended, 'a' for key 2, and a quick second tap cycles it.
                if (input.length() == 0 && keys == 256) {
                    input = "0";
                } else {
                    input = new StringBuffer(String.valueOf(input)).append(map[group].charAt(0)).toString();
                    inputMode = 2;
                }
            } else if (inputMode == 2) {
                int charIndex = map[lastGroup].indexOf(lastChar);
                if (input.length() == 1 && keys == 256) {
                    input = "0";
                } else if (charIndex != -1) {
                    // Cycling wraps around the group: in 'abc2', 'c' becomes '2' and '2' becomes
                    // 'a'.
                    int nextIndex = (charIndex + 1) % map[lastGroup].length();
                    char nextChar = map[lastGroup].charAt(nextIndex);
                    input = new StringBuffer(String.valueOf(input.substring(0, input.length() - 1))).append(nextChar).toString();
                }
            }

            // Input made only of spaces is reset to empty.
            if (input.trim().length() == 0) {
                input = "";
            }
        } else {
            resetInput();
        }

        boolean changed = !input.equals(previous);
        return changed;
    }

    /**
     * Shares the MainCanvas.class lock with handleKey and updateInputTime, so a tap and the
     * timeout check cannot interleave.
     */
    public static synchronized boolean handleKeyDown(int keys, int maxLength) {
        boolean changed = handleKey(keys, maxLength);
        return changed;
    }
}
