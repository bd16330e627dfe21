/*
 * Checks that a HumidityState built from 50 and 20 gives a dew point near 9.3 and an absolute
 * humidity near 8.7.
 */
package com.ml.planik.measure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HumidityStateTest {
    @Test
    public void dewPointAndAbsoluteHumidityFollowTheDocumentedExample() {
        HumidityState state = new HumidityState(50, 20);
        assertEquals(9.3, state.dewPoint, 0.1);
        assertEquals(8.7, state.absoluteHumidity, 0.1);
    }
}
