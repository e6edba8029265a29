/*
 * Parses a Uri once, in the constructor. http and https links become WEB with no segments; any
 * other scheme takes its action from the host and its two segments from the path. The play flag
 * and the url parameter come from the path or the query, and fromBlocksFeed is set afterwards
 * through its setter.
 */
package com.bratebex.listen.model;

import android.net.Uri;

import java.util.List;

/**
 * An app link, scheme://action/segment1/segment2[/play][?url=...&play=true], or a web link. With no
 * path, segment1 is the action's name itself.
 */
public class DeepLink {

    public enum Action {
        NONE, HOME, PREMIUM, EVENT, ALEXA_FLOW, RADIO, STATIONS, SHOWS, MY_LIST, QUEUE, SETTINGS,
        LISTEN_AGAIN, BOX_SET, PODCAST, STATION_CODE, WEB, LOGIN, BRAND
    }

    public Action action = Action.NONE;
    public String segment1;
    public String segment2;
    public boolean play;

    private final Uri uri;
    private boolean fromBlocksFeed = false;

    public DeepLink(Uri uri) {
        this.uri = uri;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            action = Action.WEB;
            // Returning here leaves segment1 and segment2 null and play false for a web link.
            return;
        }
        String host = getHost();
        action = toAction(host);
        List<String> segments = uri.getPathSegments();
        segment1 = segments.size() > 0 ? segments.get(0) : host;
        segment2 = segments.size() > 1 ? segments.get(1) : null;
        play = segments.contains("play") || "true".equalsIgnoreCase(uri.getQueryParameter("play"));
    }

    private static Action toAction(String host) {
        // Case, hyphens and underscores are ignored: "Listen-Again" and "listen_again" both give
        // LISTEN_AGAIN. An unknown or empty host gives NONE.
        switch (host.toLowerCase().replace("-", "").replace("_", "")) {
            case "home": return Action.HOME;
            case "premium": return Action.PREMIUM;
            case "event": return Action.EVENT;
            case "alexa": return Action.ALEXA_FLOW;
            case "radio": return Action.RADIO;
            case "stations": return Action.STATIONS;
            case "shows": return Action.SHOWS;
            case "mylist": return Action.MY_LIST;
            case "queue": return Action.QUEUE;
            case "settings": return Action.SETTINGS;
            case "listenagain": return Action.LISTEN_AGAIN;
            case "boxset": return Action.BOX_SET;
            case "podcast":
            case "podcasts": return Action.PODCAST;
            case "station": return Action.STATION_CODE;
            case "web": return Action.WEB;
            case "login": return Action.LOGIN;
            case "brand": return Action.BRAND;
            default: return Action.NONE;
        }
    }

    public String getHost() {
        // Never returns null, so toAction can lowercase the result for a link that has no host.
        return uri.getHost() != null ? uri.getHost() : "";
    }

    /**
     * The page to open: the url parameter of an app link, or a web link itself.
     */
    public String getUrl() {
        // Uri.getQueryParameter throws on opaque uris such as mailto:..., so only hierarchical
        // uris are asked for the parameter.
        String url = uri.isHierarchical() ? uri.getQueryParameter("url") : null;
        return url != null ? url : (action == Action.WEB ? uri.toString() : null);
    }

    public boolean isFromBlocksFeed() {
        return fromBlocksFeed;
    }

    public void setFromBlocksFeed(boolean fromBlocksFeed) {
        this.fromBlocksFeed = fromBlocksFeed;
    }

    @Override
    public String toString() {
        return "DeepLink{" + uri + ", action=" + action + ", segment1=" + segment1 + ", segment2=" + segment2 + ", play=" + play + "}";
    }
}
