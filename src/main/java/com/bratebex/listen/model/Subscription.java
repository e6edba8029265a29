package com.bratebex.listen.model;

/**
 * One entry of the user's subscriptions list: a followed show, a bookmarked ("listen later")
 * episode, or how far an episode was listened to. Two entries are equal when their ids are.
 */
public class Subscription {

    private int id;
    public String type;
    public String value;
    private AudibleItem audible;

    public Subscription(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The episode the entry is about; null for a show.
     */
    public AudibleItem getAudible() {
        return audible;
    }

    public boolean isAudible() {
        return audible != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Subscription && ((Subscription) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Subscription{id=" + id + ", type='" + type + "', value='" + value + "', audible=" + audible + '}';
    }
}
