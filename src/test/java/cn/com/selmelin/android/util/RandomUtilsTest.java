/*
 * Checks that RandomUtils.getRandom(10000) always returns exactly four decimal digits with no
 * repeated digit. It samples 200 calls, since a single call could pass by chance.
 */
package cn.com.selmelin.android.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomUtilsTest {

    @Test
    public void fourDistinctDigits() {
        for (int i = 0; i < 200; i++) {
            String r = RandomUtils.getRandom(10000);
            // The value is passed as the assertion message so that a failing draw shows what came
            // back.
            assertTrue(r, r.matches("\\d{4}") && r.chars().distinct().count() == 4);
        }
    }
}
