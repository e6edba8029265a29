package com.norrilor.serendipity.internal.storage;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The type of IP_USER_ACORN_CODE_LIST.
 */
public final class IpAcornCodesTypeToken extends TypeToken<List<Integer>> {
}
