/*
 * Tests Settings stored under the name "test": changes reach storage only through save(), so each
 * open() reads what was last saved, and a Settings never loaded answers empty.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Settings open() {
        Settings s = new Settings();
        // Each call loads a new instance, so reads through it show only saved values.
        s.load(RuntimeEnvironment.getApplication(), "test");
        return s;
    }

    @Test
    public void savedValuesPersistAndUnsavedDeletesDoNot() {
        Settings s = open();
        s.set("volume", 7);
        s.set("name", "Radio");
        s.save();
        assertEquals(7, open().getInt("volume"));
        assertEquals("Radio", open().getString("name"));

        s.delete("name");
        // The delete is not saved yet, so storage still holds "Radio".
        assertEquals("Radio", open().getString("name"));
        s.save();
        assertNull(open().getString("name"));
        assertFalse(open().contains("name"));
        // A missing int key reads as -1.
        assertEquals(-1, open().getInt("missing"));
    }

    @Test
    public void unloadedSettingsAnswerEmpty() {
        Settings s = new Settings();
        // Saving a Settings that was never loaded must not throw.
        s.save();
        assertNull(s.getString("x"));
        assertFalse(s.contains("x"));
    }
}
