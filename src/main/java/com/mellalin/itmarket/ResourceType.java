package com.mellalin.itmarket;

public class ResourceType {
    public static final int AppStore = 0;
    public static final int Document = 4;
    public static final int Enterprise = 1;
    public static final int Media = 5;
    public static final int UNCShareDoc = 6;
    public static final int URLExternal = 2;
    public static final int URLInternal = 3;
    public static final int Unknown = -1;

    public static String Get(int ResourceType) {
        // Any value outside 0 to 6, including Unknown (-1), returns this fallback string.
        String result = "Unkown";
        // The branches compare raw literals rather than the constants, so renumbering a constant
        // above also needs its branch here changed.
        if (ResourceType == 0) {
            result = "AppStore";
        } else if (ResourceType == 1) {
            result = "Enterprise";
        } else if (ResourceType == 2) {
            result = "URLExternal";
        } else if (ResourceType == 3) {
            result = "URLInternal";
        } else if (ResourceType == 4) {
            result = "Document";
        } else if (ResourceType == 5) {
            result = "Media";
        } else if (ResourceType == 6) {
            result = "UNCShareDoc";
        }
        return result;
    }
}
