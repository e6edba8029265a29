package com.bratebex.listen.model.migration;

/**
 * A promotion of the replacement app, as the init feed describes it.
 */
public class MigrationPromoItem {

    public String title;
    public String description;
    public String heroImageUrl;
    public String imageUrl;
    public String iconImageUrl;
    public String promoUrl;
    public String promoButtonText;
    public String cancelButtonText;
}
