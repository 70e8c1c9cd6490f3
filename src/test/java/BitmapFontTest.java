/*
 * Checks how BitmapFont.wrapText splits text for a pixel width: a caret forces a break, and spaces
 * break where the next word would overflow. Over-wide words and trailing spaces must still end in
 * a finite list of lines.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BitmapFontTest {

    @Test
    public void caretForcesABreakAndSpacesBreakWhereTheLineIsFull() {
        BitmapFont font = new BitmapFont();
        // A width of 200 fits either half, so the caret alone makes the break.
        assertArrayEquals(new String[] { "ab", "cd" }, font.wrapText("ab^cd", 200));

        // The width is one pixel wider than "aaa bbb" in the plain small system font, so two words
        // fit on a line but three do not.
        int width = Font.getFont(0, 0, 8).stringWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, font.wrapText("aaa bbb ccc", width));
        // the space before a caret and the caret itself start no line of their own
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, font.wrapText("aaa bbb ^ccc", width));
        // The caret ends "aaa" early, and "bbb ccc" then fits on one line.
        assertArrayEquals(new String[] { "aaa", "bbb ccc" }, font.wrapText("aaa^bbb ccc", width));
    }

    /**
     * The timeout turns a wrap loop that never moves past a word into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void aWordWiderThanTheLineAndTrailingSpacesStillWrap() {
        BitmapFont font = new BitmapFont();
        int width = Font.getFont(0, 0, 8).stringWidth("aaa bbb") + 1;
        // A word too wide for any line takes a line of its own, unsplit.
        assertArrayEquals(new String[] { "aaaaaaaaaaaa", "bbb" }, font.wrapText("aaaaaaaaaaaa bbb", width));
        assertArrayEquals(new String[] { "aaa bbb" }, font.wrapText("aaa bbb    ", width));
    }
}
