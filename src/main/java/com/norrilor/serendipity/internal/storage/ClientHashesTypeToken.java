package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type of CLIENT_HASHES: hash to the epoch milliseconds it was stored.
 */
public final class ClientHashesTypeToken extends TypeToken<Map<String, Long>> {
}
