package com.lanberio.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MiscUtilsTest {

    @Test
    public void digestHexIsMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MiscUtils.digestHex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MiscUtils.digestHex(""));
    }
}
