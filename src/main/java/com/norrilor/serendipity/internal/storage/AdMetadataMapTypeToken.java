package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The type of AD_METADATA.
 */
public final class AdMetadataMapTypeToken extends TypeToken<HashMap<String, String>> {
}
