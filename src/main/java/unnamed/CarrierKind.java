package unnamed;

/**
 * The three carrier kinds and their wire names in the carrier authority.
 */
public enum CarrierKind {
    NAIVE2("naive2"),
    NAIVE3("naive3"),
    HYSTERIA2("hysteria2");

    public static final CarrierKindCompanion Companion = new CarrierKindCompanion();
    private static final EntryList ENTRIES = new EntryList(values());

    private final String wireName;

    CarrierKind(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() {
        return wireName;
    }

    public static OrderedEntries entries() {
        return ENTRIES;
    }
}
