package de.galdebex.android.toolbox.core.util;

public class StringUtils {

    /**
     * True for a string that holds text: not null, not blank and not the text "null".
     */
    public static boolean isValidString(String string) {
        return string != null && !string.trim().isEmpty() && !string.equals("null");
    }

    /**
     * True for a string that is not null and not empty.
     */
    public static boolean isNotEmpty(String string) {
        return string != null && !string.isEmpty();
    }
}
