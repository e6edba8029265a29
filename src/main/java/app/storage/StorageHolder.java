/*
 * Builds and holds a ContextStorage from the given Context, passing the SerendipityStorage on to
 * its constructor.
 */
package app.storage;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

public final class StorageHolder {
  public final ContextStorage storage;
  public StorageHolder(Context context, SerendipityStorage serendipityStorage) {
    this.storage = new ContextStorage(context, serendipityStorage);
  }
}
