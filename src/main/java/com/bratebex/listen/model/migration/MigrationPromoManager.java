package com.bratebex.listen.model.migration;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The promotion of a replacement app that the init feed announces. Its status says how it shows,
 * "full_screen" or "drawer"; it shows to the app ids of its segments on every frequency-th start.
 */
public class MigrationPromoManager {

    public enum PromotionType {
        NONE, FULL_SCREEN, DRAWER
    }

    private static MigrationPromoManager instance;

    private String status;
    private int frequency = 1;
    private MigrationPromoItem item;
    private final List<String> segmentsOn = new ArrayList<>();

    public static MigrationPromoManager getInstance() {
        if (instance == null) {
            instance = new MigrationPromoManager();
        }
        return instance;
    }

    /**
     * Forgets the promotion read before; a new one follows from the feed.
     */
    public void init() {
        status = null;
        frequency = 1;
        item = new MigrationPromoItem();
        segmentsOn.clear();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        item.title = title;
    }

    public void setDescription(String description) {
        item.description = description;
    }

    public void setHeroImageUrl(String heroImageUrl) {
        item.heroImageUrl = heroImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        item.imageUrl = imageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        item.iconImageUrl = iconImageUrl;
    }

    /**
     * @param frequency the number of app starts from one showing to the next
     */
    public void setFrequency(String frequency) {
        try {
            this.frequency = Math.max(1, Integer.parseInt(frequency.trim()));
        } catch (NumberFormatException e) {
            this.frequency = 1;
        }
    }

    public void setPromoUrl(String promoUrl) {
        item.promoUrl = promoUrl;
    }

    public void setPromoButtonText(String promoButtonText) {
        item.promoButtonText = promoButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        item.cancelButtonText = cancelButtonText;
    }

    public void addSegmentOn(String segment) {
        segmentsOn.add(segment.trim());
    }

    public MigrationPromoItem getItem() {
        return status != null ? item : null;
    }

    /**
     * How the promotion shows on this start, NONE when it does not.
     */
    public PromotionType showDialog() {
        if (status == null || !segmentsOn.contains(APIManager.getAppId())
                || ListenMainApplication.getInstance().settings.getInt("appStarts") % frequency != 0) {
            return PromotionType.NONE;
        }
        try {
            return PromotionType.valueOf(status.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return PromotionType.NONE;
        }
    }
}
