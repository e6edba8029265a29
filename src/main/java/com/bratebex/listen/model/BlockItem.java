package com.bratebex.listen.model;

import java.util.ArrayList;

/**
 * A promo block of the home page. Its url is a web page (http...) or an app link; an audio block
 * has buttons, each with its own app link.
 */
public class BlockItem {

    public static final String TYPE_TOP = "top";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_PREMIUM = "premium";

    public int id;
    /**
     * "top" (closable, above everything), "audio" (buttons), "premium" (upsell) or any other
     * value for a plain block.
     */
    public String type;
    public String title;
    public String description;
    public String imageUrl;
    public String url;
    public boolean isPremiumOnly;
    public ArrayList<String> buttonTitles = new ArrayList<>();
    public ArrayList<String> buttonUrls = new ArrayList<>();
    public boolean closed;

    public String getButtonUrl(Integer idx) {
        return idx != null && idx >= 0 && idx < buttonUrls.size() ? buttonUrls.get(idx) : null;
    }
}
