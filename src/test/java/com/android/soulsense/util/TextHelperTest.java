/*
 * Pins TextHelper's validators at their boundaries. An 11-digit number starting 13 or 17 passes,
 * while a 12 prefix, 10 or 12 digits, or null fail; null gives false rather than throwing.
 */
package com.android.soulsense.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextHelperTest {
    @Test
    public void phoneNumbersFollowTheMobilePattern() {
        assertTrue(TextHelper.isPhoneNumber("13812345678"));
        assertTrue(TextHelper.isPhoneNumber("17012345678"));
        assertFalse(TextHelper.isPhoneNumber("12012345678"));
        assertFalse(TextHelper.isPhoneNumber("1381234567"));
        assertFalse(TextHelper.isPhoneNumber("138123456789"));
        assertFalse(TextHelper.isPhoneNumber(null));
        // With mode 1 the pattern accepts six characters and rejects five.
        assertTrue(TextHelper.matchesPhonePattern(1, "123456"));
        assertFalse(TextHelper.matchesPhonePattern(1, "12345"));
    }

    @Test
    public void passwordsAreSixToEighteenLatinCharacters() {
        assertTrue(TextHelper.isValidPassword("abc123"));
        assertTrue(TextHelper.isValidPassword("a!b@c#d$e%f^g&h*i("));
        // Lengths 5 and 19 fail on either side of 6..18. Six CJK characters fail even though their
        // count is in range.
        assertFalse(TextHelper.isValidPassword("abc12"));
        assertFalse(TextHelper.isValidPassword("abcdefghij123456789"));
        assertFalse(TextHelper.isValidPassword("密码密码密码"));
        assertTrue(TextHelper.isAlphanumeric("abc123"));
        assertFalse(TextHelper.isAlphanumeric("abc 123"));
        assertFalse(TextHelper.isAlphanumeric(""));
    }
}
