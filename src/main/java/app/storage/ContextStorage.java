/*
 * Wraps a Context in a final field and is built by StorageHolder.
 */
package app.storage;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

public final class ContextStorage {
  public final Context context;
  public ContextStorage(Context context, SerendipityStorage serendipityStorage) {
    this.context = context;
  }
}
