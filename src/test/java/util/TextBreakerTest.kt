/*
 * Checks TextBreaker: Chinese, Japanese and Korean text may break between any characters, while
 * Latin and Cyrillic text may not.
 */
package util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextBreakerTest {
    @Test
    fun onlyChineseJapaneseAndKoreanBreakAnywhere() {
        assertTrue(TextBreaker.isAsianText("東京"))
        // Latin text that also holds kana still counts as Asian.
        assertTrue(TextBreaker.isAsianText("Tokyo とうきょう"))
        assertTrue(TextBreaker.canBreakAnywhere('한'))
        assertFalse(TextBreaker.isAsianText("Москва"))
        assertFalse(TextBreaker.canBreakAnywhere('a'))
    }
}
