package com.bratebex.listen.model;

/**
 * The brand a station list entry belongs to.
 */
public class StationListBrandItem {

    public String brandCode;
    public String brandName;
}
