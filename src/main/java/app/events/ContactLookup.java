package app.events;

/**
 * Phone number helpers.
 */
public class ContactLookup {

    /**
     * Keeps only the digits of the number and returns the last eight of them, or all of them
     * when there are fewer, so national and international forms of a number match.
     */
    public static String lastEightDigits(String number) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        // For example, "+1 555 123 4567" and "555-123-4567" both give "51234567". A null number
        // throws.
        int start = Math.max(0, digits.length() - 8);
        return digits.substring(start);
    }
}
