/*
 * Checks NotificationCommandState.shouldAccept on four argument sets with a stored revision of 5:
 * an incoming 4 is refused, an equal 5 is accepted, and once the second flag is true an incoming 6
 * depends on the last flag.
 */
package ru.evrito.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotificationCommandStateTest {

    @Test
    public void lowerRevisionIsRefusedAndRevocationEndsLifecycle() {
        assertFalse(NotificationCommandState.shouldAccept(5, false, 4, true));
        assertTrue(NotificationCommandState.shouldAccept(5, false, 5, false));
        assertTrue(NotificationCommandState.shouldAccept(5, true, 6, true));
        assertFalse(NotificationCommandState.shouldAccept(5, true, 6, false));
    }
}
