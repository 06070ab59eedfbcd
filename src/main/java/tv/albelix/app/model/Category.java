package tv.albelix.app.model;

/**
 * One channel category: its API id, its display name and its position in the screen order.
 */
public final class Category {
    public final String id;
    public final String name;
    public final int order;

    public Category(String id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }
}
