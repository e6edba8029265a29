package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type of AD_METADATA.
 */
public final class AdMetadataTypeToken extends TypeToken<Map<String, String>> {
}
