/*
 * Maps integer resource-type codes to their display names: the constants hold the codes 0 through
 * 6 plus -1, and Get turns one code into the matching name.
 */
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

    /**
     * Compares the code against each constant in turn; for example, Get(5) returns "Media", while
     * Unknown (-1) or any code outside 0 to 6 keeps the initial default string.
     */
    public static String Get(int ResourceType) {
        String result = "Unkown";
        if (ResourceType == AppStore) {
            result = "AppStore";
        } else if (ResourceType == Enterprise) {
            result = "Enterprise";
        } else if (ResourceType == URLExternal) {
            result = "URLExternal";
        } else if (ResourceType == URLInternal) {
            result = "URLInternal";
        } else if (ResourceType == Document) {
            result = "Document";
        } else if (ResourceType == Media) {
            result = "Media";
        } else if (ResourceType == UNCShareDoc) {
            result = "UNCShareDoc";
        }
        return result;
    }
}
