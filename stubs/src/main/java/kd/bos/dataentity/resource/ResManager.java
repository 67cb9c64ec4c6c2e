/*
 * Stand-in for the platform's kd.bos.dataentity.resource.ResManager, written from its callers: the
 * stand-in has one language, so a text is its own translation.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String systemType, Object... args) {
        return text;
    }
}
