package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The type of CLIENT_HASHES: hash to the epoch milliseconds it was stored.
 */
public final class ClientHashesMapTypeToken extends TypeToken<HashMap<String, Long>> {
}
