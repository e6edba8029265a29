/*
 * Holds a name together with an ArrayList of items; the list is kept as passed, not copied.
 */
package app.model;

import java.util.ArrayList;

public final class NamedList {
    public final String name;
    public final ArrayList items;

    public NamedList(String name, ArrayList items) {
        this.name = name;
        this.items = items;
    }
}
