/*
 * Holds one row of a list as a type tag plus the payload that the chosen constructor sets. Each
 * constructor sets type and one or two other fields, and every other field stays null, so code
 * reading a row picks the field that matches its type.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.model.search.SearchType;
import com.bratebex.listen.model.video.VideoEventItem;

import java.util.List;

/**
 * One row of the home or search list; the fields that its type needs are set.
 */
public class PageItem {

    public PageItemType type;
    public StationListItem station;
    public ShowItem show;
    public AudibleOnDemandItem audible;
    public BlockItem block;
    public List<BlockItem> blocks;
    public VideoEventItem videoEvent;
    public String title;
    public SearchType searchType;

    public PageItem(PageItemType type) {
        this.type = type;
    }

    public PageItem(PageItemType type, StationListItem station) {
        this.type = type;
        this.station = station;
    }

    public PageItem(PageItemType type, ShowItem show) {
        this.type = type;
        this.show = show;
    }

    public PageItem(PageItemType type, AudibleOnDemandItem audible) {
        this.type = type;
        this.audible = audible;
    }

    /**
     * A bare null second argument matches several of these overloads and does not compile; cast it
     * to the intended payload type.
     */
    public PageItem(PageItemType type, BlockItem block) {
        this.type = type;
        this.block = block;
    }

    public PageItem(PageItemType type, List<BlockItem> blocks) {
        this.type = type;
        this.blocks = blocks;
    }

    public PageItem(PageItemType type, VideoEventItem videoEvent) {
        this.type = type;
        this.videoEvent = videoEvent;
    }

    public PageItem(PageItemType type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * This is the only constructor that sets two fields besides type: a title row that also
     * carries a search type.
     */
    public PageItem(PageItemType type, String title, SearchType searchType) {
        this.type = type;
        this.title = title;
        this.searchType = searchType;
    }

    @Override
    public String toString() {
        return "PageItem{type=" + type + ", station=" + station + ", show=" + show + ", audible=" + audible + ", title=" + title + "}";
    }
}
