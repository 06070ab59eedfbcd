/*
 * Holds one channel's identity and display data. The constructor fixes the identifying fields,
 * while freeboxId, canalPlusId, previewUrl, program and the two flags stay mutable fields that
 * other code may set after construction.
 */
package tv.albelix.app.model;

public final class Channel {
    public final String id;
    public final int number;
    public final String name;
    public final String categoryId;
    public final String iconUrl;
    public final String color;
    public final boolean freeAccess;
    public final String dashStreamId;
    /**
     * Both external ids start as empty strings rather than null.
     */
    public String freeboxId = "";
    public String canalPlusId = "";
    public String previewUrl;
    public ProgramInfo program;
    public boolean startOverAllowed;
    public boolean fromCanalPlus;

    public Channel(
        String id,
        int number,
        String name,
        String categoryId,
        String iconUrl,
        String color,
        boolean freeAccess,
        String dashStreamId
    ) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.categoryId = categoryId;
        this.iconUrl = iconUrl;
        this.color = color;
        this.freeAccess = freeAccess;
        // A null stream id is stored as an empty string, so readers of dashStreamId never see
        // null.
        this.dashStreamId = dashStreamId == null ? "" : dashStreamId;
    }
}
