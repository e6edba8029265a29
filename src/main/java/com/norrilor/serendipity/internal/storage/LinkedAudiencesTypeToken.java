package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The type of LINKED_AUDIENCES.
 */
public final class LinkedAudiencesTypeToken extends TypeToken<List<String>> {
}
