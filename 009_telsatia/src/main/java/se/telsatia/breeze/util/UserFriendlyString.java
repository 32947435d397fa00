package se.telsatia.breeze.util;

public class UserFriendlyString {

    private final String string;

    public UserFriendlyString(final String string) {
        this.string = string;
    }

    /**
     * Returns a user-readable string limited in length to specified maximum
     * characters, with three dots appended to truncated strings.
     *
     * @param maxCharacters the maximum number of initial characters to return.
     * @return the resulting string.
     */
    public String getFirst(final int maxCharacters) {
        if (string == null) {
            return "";
        } else if (string.length() <= maxCharacters) {
            return string;
        } else {
            // The result can be three characters longer than maxCharacters. A negative limit
            // throws.
            return string.substring(0, maxCharacters) + "...";
        }
    }
}
