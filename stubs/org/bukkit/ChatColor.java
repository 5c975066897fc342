// Stand-in for Bukkit's ChatColor: colours and section-sign colour codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only AQUA and RED exist in this stub; Bukkit's enum has every colour and format.
     */
    AQUA('b'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", Pattern.CASE_INSENSITIVE)
            .matcher(text).replaceAll(m -> "\u00a7" + m.group(1).toLowerCase());
    }
}
