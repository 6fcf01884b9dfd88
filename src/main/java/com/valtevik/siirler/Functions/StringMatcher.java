package com.valtevik.siirler.Functions;

/** The letter index's match: the value starts with the keyword, case ignored. */
public class StringMatcher {
    public static boolean match(String value, String keyword) {
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
