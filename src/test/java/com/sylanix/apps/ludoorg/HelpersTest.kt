/*
 * Fixes the cut-off rules of chatShorten, String.shorten and Long.rankText at their edges. The
 * cases are 256 and 257 chat characters, a 16-letter name against a short one, and the ranks 0,
 * 9999 and 12345.
 */
package com.sylanix.apps.ludoorg

import org.junit.Assert.assertEquals
import org.junit.Test

class HelpersTest {

    @Test
    fun chatTextOver256IsCutTo255PlusDots() {
        assertEquals("a".repeat(256), chatShorten("a".repeat(256)))
        assertEquals("a".repeat(255) + "...", chatShorten("a".repeat(257)))
    }

    @Test
    fun nameIsCutTo14SoTwoDigitsKeepItWithin16() {
        assertEquals("Abcdefghijklmn", "Abcdefghijklmnop".shorten())
        assertEquals("FirstLast", "FirstLast".shorten())
    }

    @Test
    fun rankTextShowsThousandsAndUnknownRank() {
        assertEquals("100K+", 0L.rankText())
        assertEquals("9999", 9999L.rankText())
        assertEquals("12K+", 12345L.rankText())
    }
}
