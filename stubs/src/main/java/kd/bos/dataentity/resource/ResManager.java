/*
 * Stand-in for the host platform's ResManager: gives back the text it is handed, with "{0}"-style
 * (and "%1$s"-style) placeholders filled in from the arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i])).replace("%" + (i + 1) + "$s", String.valueOf(args[i]));
        }
        return result;
    }
}
