/*
 * Checks StringUtil's ASCII encode and decode round trip, and its width rules in which a Chinese
 * character counts as two.
 */
package cn.com.selmelin.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void asciiRoundTrip() {
        // Covers every printable ASCII character from space (32) to '~' (126), along with a short
        // mixed-case string.
        StringBuilder printable = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            printable.append(c);
        }
        for (String s : new String[]{"Ab", printable.toString()}) {
            assertEquals(s, StringUtil.asciiToString(StringUtil.stringToAscii(s)));
        }
    }

    @Test
    public void chineseCountsTwo() {
        // Each of "中文" counts 2, so a limit of 5 keeps 4 + 1 = "中文a". The full width of "中文abc" is
        // 2 + 2 + 3 = 7.
        assertEquals("中文a", StringUtil.subStr("中文abc", 5));
        assertEquals(7, StringUtil.getEnLen("中文abc"));
    }
}
