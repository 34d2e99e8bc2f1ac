/*
 * Stand-in for the platform's resource texts: the text in the call is the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
