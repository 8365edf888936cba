/*
 * Checks digestHex against MD5 test vectors in lowercase hex, and the sign compareVersions returns
 * for dotted versions.
 */
package com.lanberio.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MiscUtilsTest {

    @Test
    public void digestHexIsMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MiscUtils.digestHex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MiscUtils.digestHex(""));
    }

    @Test
    public void versionsWithoutAPointPartCompareAsZero() {
        assertEquals(0, MiscUtils.compareVersions("2.1", "2.1"));
        assertEquals(1, MiscUtils.compareVersions("2.2", "2.1.3"));
        // 2.1 against 2.1.3 treats the missing third part as 0, and 0 < 3 gives -1; 2.2 already
        // wins on its second part.
        assertEquals(-1, MiscUtils.compareVersions("2.1", "2.1.3"));
    }
}
