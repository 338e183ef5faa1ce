/*
 * Checks how an address splits into host and port: the text after the colon is the port, and 8765
 * is used when there is no colon or the port is not a number.
 */
package com.ixdador.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BulucuTest {

    @Test
    public void splitsIpAndPort() {
        assertEquals("10.77.0.1", Bulucu.ip("10.77.0.1:9100"));
        assertEquals(9100, Bulucu.port("10.77.0.1:9100"));
        assertEquals("10.77.0.1", Bulucu.ip("10.77.0.1"));
        assertEquals(8765, Bulucu.port("10.77.0.1"));
        assertEquals(8765, Bulucu.port("10.77.0.1:x"));
    }
}
