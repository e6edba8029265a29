package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The type of LINKED_AUDIENCES.
 */
public final class LinkedAudiencesListTypeToken extends TypeToken<List<String>> {
}
