package com.bratebex.listen.model.search;

/**
 * The pages of the search screen: everything, or one kind of result.
 */
public enum SearchType {
    ALL,
    STATIONS,
    PODCASTS,
    SHOWS
}
