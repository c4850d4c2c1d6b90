// Stand-in for the host platform: localized texts: the text itself, formatted with the args when given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        // Key and project are ignored here, unlike the platform, which looks up the localized text
        // by them.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
