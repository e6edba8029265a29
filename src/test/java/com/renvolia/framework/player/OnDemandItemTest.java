/*
 * Checks that OnDemandItem survives a parcel round trip with its playable fields, drops imageUrl
 * in the parcel, and compares equal and hashes equal while ignoring imageUrl but not lqUrl.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDemandItemTest {

    @Test
    public void parcelKeepsPlayableFieldsAndEqualityIgnoresImage() {
        OnDemandItem item = new OnDemandItem();
        item.id = "ep1";
        item.title = "Episode";
        item.hqUrl = "http://127.0.0.1/a.mp3";
        item.imageUrl = "http://127.0.0.1/a.png";
        item.mimeType = "audio/aac";

        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        // The parcel is rewound so reading starts at the first written field.
        p.setDataPosition(0);
        OnDemandItem back = OnDemandItem.CREATOR.createFromParcel(p);
        p.recycle();

        // The items are equal although imageUrl differs, set on one and null on the other.
        assertEquals(item, back);
        assertEquals(item.hashCode(), back.hashCode());
        assertEquals("audio/aac", back.mimeType);
        assertNull(back.imageUrl);

        back.lqUrl = "http://127.0.0.1/b.mp3";
        // Changing lqUrl breaks equality, so it is part of the comparison.
        assertNotEquals(item, back);
    }
}
