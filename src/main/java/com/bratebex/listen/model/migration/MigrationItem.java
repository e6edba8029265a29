package com.bratebex.listen.model.migration;

/**
 * The replacement app of an announced migration, as the init feed describes it.
 */
public class MigrationItem {

    public String title;
    public String description;
    public String appIconUrl;
    public String appName;
    public String appPublisher;
    public String playStoreUrl;
    public String playStoreButtonText;
}
