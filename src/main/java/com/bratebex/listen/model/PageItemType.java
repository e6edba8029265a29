package com.bratebex.listen.model;

/**
 * The kinds of rows of the home and search lists.
 */
public enum PageItemType {
    STATION,
    SHOW,
    AUDIBLE,
    DIVIDER,
    TITLE,
    LOAD_MORE_BUTTON,
    PROMO_TOP,
    PROMO_LIST,
    CURRENT_STATION,
    MORE_STATIONS,
    PROMO_GENERIC,
    PROMO_AUDIO,
    PROMO_PREMIUM,
    VIDEO_EVENT,
    CONTINUE_LISTENING,
    AD
}
