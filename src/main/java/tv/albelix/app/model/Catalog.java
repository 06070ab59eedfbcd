/*
 * Bundles a channel list, a category list and a source string, storing the given references as
 * they are without copying.
 */
package tv.albelix.app.model;

import java.util.List;

public final class Catalog {
    public final List<Channel> channels;
    public final List<Category> categories;
    public final String source;

    public Catalog(List<Channel> channels, List<Category> categories, String source) {
        this.channels = channels;
        this.categories = categories;
        this.source = source;
    }
}
