/*
 * Checks that URIManager.actionURI turns a link into the Intent for its scheme: a string without a
 * scheme gives null, tel gives a view intent, sms a view of the address with the messaging type,
 * and mailto a send intent with recipient, subject and text.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URIManagerTest {

    @Test
    public void linksBecomeTheIntentOfTheirScheme() {
        assertNull(URIManager.actionURI("no-scheme", null, null));
        assertEquals(Intent.ACTION_VIEW, URIManager.actionURI("tel:0123", null, null).getAction());

        Intent sms = URIManager.actionURI("sms:07700900123", null, null);
        assertEquals("07700900123", sms.getStringExtra("address"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());

        // The body is given as HTML; the intent's text keeps only its plain text, "Body".
        Intent mail = URIManager.actionURI("mailto:studio@example.com", "Hi", "<b>Body</b>");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"studio@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
