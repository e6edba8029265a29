/*
 * Bundles a vendor id with the ContentResolver and SerendipityStorage used alongside it, as three
 * final fields set once by the constructor.
 */
package app.vendor;

import android.content.ContentResolver;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

public final class ContentProviderBinding {
  public ContentProviderBinding(SerendipityStorage storage, ContentResolver contentResolver, String vendorId) {
    this.vendorId = vendorId;
    this.resolver = contentResolver;
    this.storage = storage;
  }
  public final String vendorId;
  public final ContentResolver resolver;
  public final SerendipityStorage storage;
}
