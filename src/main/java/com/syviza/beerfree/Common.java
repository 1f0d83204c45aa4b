package com.syviza.beerfree;

/**
 * Helpers shared by the screens.
 */
public class Common {

    private static final String[] CENSORED = {"fuck", "shit", "cunt", "bitch", "bastard", "asshole", "dick", "piss"};

    /**
     * Masks each whole word of the list with asterisks, whatever its case: "Holy shit stout"
     * becomes "Holy **** stout".
     */
    public static String doCensor(String text) {
        for (String word : CENSORED) {
            text = text.replaceAll("(?i)\\b" + word + "\\b", word.replaceAll(".", "*"));
        }
        return text;
    }
}
