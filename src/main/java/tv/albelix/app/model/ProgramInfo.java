/*
 * Describes one broadcast programme with its text, picture URL and start and end times, and
 * computes how far into it a given moment lies.
 */
package tv.albelix.app.model;

public final class ProgramInfo {
    public final String title;
    public final String subtitle;
    public final String description;
    public final String pictureUrl;
    public final String category;
    public final String subCategory;
    public final long start;
    public final long end;

    public ProgramInfo(
        String title,
        String subtitle,
        String description,
        String pictureUrl,
        String category,
        String subCategory,
        long start,
        long end
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.pictureUrl = pictureUrl;
        this.category = category;
        this.subCategory = subCategory;
        this.start = start;
        this.end = end;
    }

    /**
     * Returns 0 to 100 for where epochSeconds falls between start and end. Times before start give
     * 0, times after end give 100, and a zero or negative duration gives 0. For start 1000, end
     * 4600 and now 1900, elapsed is 900 and the result is 900 * 100 / 3600 = 25.
     */
    public int progressPercent(long epochSeconds) {
        long duration = end - start;
        if (duration <= 0) return 0;
        long elapsed = Math.max(0, Math.min(duration, epochSeconds - start));
        return (int) (elapsed * 100 / duration);
    }
}
