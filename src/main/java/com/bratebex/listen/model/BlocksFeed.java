/*
 * Parses both block lists and, in each, carries the closed flag over from the previous list by
 * matching block ids. Observers then get the new blocks list, with closed blocks still marked.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The home page's promo blocks: {"highlighted": [BlockItem...], "blocks": [BlockItem...]}. A block
 * the user closed stays closed when the feed reloads.
 */
public class BlocksFeed extends JSONFeed {

    private volatile List<BlockItem> highlightedBlocks = new ArrayList<>();
    private volatile List<BlockItem> blocks = new ArrayList<>();

    @Override
    public void parseData(JSONObject data) {
        highlightedBlocks = parse(data, "highlighted", highlightedBlocks);
        blocks = parse(data, "blocks", blocks);
        setChanged();
        notifyObservers(blocks);
    }

    private List<BlockItem> parse(JSONObject data, String name, List<BlockItem> previous) {
        if (data.optJSONArray(name) == null) {
            // A missing array yields an empty list, which drops the previous blocks and their
            // closed flags.
            return new ArrayList<>();
        }
        List<BlockItem> parsed = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.optJSONArray(name).toString(), BlockItem[].class)));
        for (BlockItem block : parsed) {
            for (BlockItem old : previous) {
                // Each new block is compared with every old one. It is marked closed only when a
                // closed old block has the same id; an id found only in the new list stays open.
                if (old.id == block.id && old.closed) block.closed = true;
            }
        }
        return parsed;
    }

    public List<BlockItem> getHighlightedBlocks() {
        return highlightedBlocks;
    }

    public List<BlockItem> getBlocks() {
        return blocks;
    }
}
