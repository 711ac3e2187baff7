/*
 * Drives MainCanvas's static text input directly. handleKeyDown takes a key bit mask and the
 * length limit 8, charKey feeds a typed letter, and backspace removes the last letter. The input
 * is static, so each test sets it before use.
 */
package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Name entry: keypad multi-tap and typed letters, as MenuScreen.processInput feeds them. */
public class TextEntryTest {

    /**
     * Digit key d is bit 8 + d of the mask, so KEY2 is 1 << 10.
     */
    static final int KEY0 = 1 << 8, KEY2 = 1 << 10, KEY3 = 1 << 11;

    @Test
    public void repeatedKeyCyclesItsLettersAndAnotherKeyAddsOne() {
        MainCanvas.charKey = 0;
        MainCanvas.setInput("");
        MainCanvas.handleKeyDown(KEY2, 8);
        assertEquals("a", MainCanvas.getInput());
        MainCanvas.handleKeyDown(KEY2, 8);
        MainCanvas.handleKeyDown(KEY2, 8);
        assertEquals("c", MainCanvas.getInput());
        MainCanvas.handleKeyDown(KEY2, 8);
        // Five taps run a, b, c, then the digit 2, then a again.
        MainCanvas.handleKeyDown(KEY2, 8);
        assertEquals("the cycle wraps after the digit", "a", MainCanvas.getInput());
        MainCanvas.handleKeyDown(KEY3, 8);
        assertEquals("ad", MainCanvas.getInput());
        MainCanvas.backspace();
        assertEquals("a", MainCanvas.getInput());
    }

    @Test
    public void typedLettersStopAtTheLimitAndZeroStartsWithADigit() {
        MainCanvas.setInput("");
        MainCanvas.handleKeyDown(KEY0, 8);
        assertEquals("0", MainCanvas.getInput());
        MainCanvas.setInput("abcdefg");
        MainCanvas.charKey = 'x';
        // The text holds 7 of 8 letters, so 'x' fits and the second call leaves it at 8. charKey
        // is cleared afterwards so later input is not fed 'x'.
        MainCanvas.handleKeyDown(0, 8);
        MainCanvas.resetInput();
        MainCanvas.handleKeyDown(0, 8);
        MainCanvas.charKey = 0;
        assertEquals("abcdefgx", MainCanvas.getInput());
    }
}
