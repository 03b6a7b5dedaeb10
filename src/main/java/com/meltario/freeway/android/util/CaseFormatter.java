/*
 * Converts text between letter-case styles. applyCase picks one CaseMode and hands the work either
 * to the JDK upper or lower case calls or to one of three helpers that work one character at a
 * time. Each helper decides a character's case from the character before it: a space for initial
 * caps, and end-of-sentence punctuation for title case. No state is shared, so the static methods
 * can be called in any order.
 */
package com.meltario.freeway.android.util;

import android.text.TextUtils;

import java.util.Locale;

public class CaseFormatter {

    /**
     * NO_FORMATTING has no case in applyCase's switch, so text in that mode comes back unchanged.
     */
    public enum CaseMode {
        NO_FORMATTING, UPPER_CASE, LOWER_CASE, TOGGLE_CASE, INITAL_CAPS_CASE, TITLE_CASE
    }

    /**
     * Null or empty text comes back as an empty string, so the helpers, which call text.length()
     * directly, never get null from here. Upper and lower case use Locale.US so that device
     * language rules, such as the Turkish dotted and dotless i, don't change the result.
     */
    public static String applyCase(String text, CaseMode mode) {
        if (! TextUtils.isEmpty(text)) {
            switch (mode) {
                case UPPER_CASE:
                    text = text.toUpperCase(Locale.US);
                    break;

                case LOWER_CASE:
                    text = text.toLowerCase(Locale.US);
                    break;

                case TOGGLE_CASE:
                    text = toggleCase(text);
                    break;

                case INITAL_CAPS_CASE:
                    text = toInitialCaps(text);
                    break;

                case TITLE_CASE:
                    text = toTitleCase(text);
                    break;

            }

        } else {
            text = "";

        }

        return text;
    }
    /**
     * Convert uppercase character to lowercase and vice versa
     */
    public static String toggleCase(String text) {
        String toggled = "";

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // Characters with no case, such as digits, pass through toUpperCase unchanged, e.g.
            // "aB1" becomes "Ab1".
            if (Character.isUpperCase(ch)) {
                toggled += Character.toLowerCase(ch);

            } else {
                toggled += Character.toUpperCase(ch);

            }
        }

        return toggled;
    }

    /**
     * Capitalize the first letter of each word and convert the rest of the letters to lowercase
     */
    public static String toInitialCaps(String text) {
        String capitalized = "";

        // Only the space character counts as a word break; tabs and newlines do not. For example,
        // "hELLO wORLD" becomes "Hello World".
        if (text.length() != 0) {
            capitalized += Character.toUpperCase(text.charAt(0));

            for (int i = 1; i < text.length(); i++) {
                char ch = text.charAt(i);

                if (text.charAt(i - 1) == ' ') {
                    capitalized += Character.toUpperCase(ch);

                } else {
                    capitalized += Character.toLowerCase(ch);

                }
            }
        }

        return capitalized;
    }

    /**
     * Capitalize the first letter of each sentence and convert the rest of the letters to lowercase
     */
    public static String toTitleCase(String text) {
        String capitalized = "";

        if (text.length() != 0) {
            capitalized += Character.toUpperCase(text.charAt(0));

            // Set by '.', '?' or '!' and cleared by the next non-space character, which is
            // upper-cased; spaces in between are copied. "a.b" gives "A.B", and "hello. wORLD! ok"
            // gives "Hello. World! Ok".
            boolean encountersSpace = false;
            char[] endOfSentencePanctuations = {'.', '?', '!'};

            for (int i = 1; i < text.length(); i++) {
                char ch = text.charAt(i);

                if (encountersSpace) {
                    if (ch != ' ') {
                        capitalized += Character.toUpperCase(ch);

                        encountersSpace = false;
                    } else {
                        capitalized += ch;

                    }
                } else {
                    capitalized += Character.toLowerCase(ch);

                }

                // Runs after the character is appended, so the punctuation itself is copied and
                // only the characters that follow it are affected.
                for (int j = 0; j < endOfSentencePanctuations.length; j++) {
                    if (ch == endOfSentencePanctuations[j]) {
                        encountersSpace = true;

                        break;
                    }
                }
            }
        }

        return capitalized;
    }
}
