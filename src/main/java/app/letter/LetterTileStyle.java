package app.letter;

/**
 * Background colours for letter tiles.
 */
public enum LetterTileStyle {

    DEFAULT(new int[] {
            0xFFE53935, // red 600
            0xFFD81B60, // pink 600
            0xFF8E24AA, // purple 600
            0xFF5E35B1, // deep purple 600
            0xFF3949AB, // indigo 600
            0xFF1E88E5, // blue 600
            0xFF0277BD, // light blue 800
            0xFF00838F, // cyan 800
            0xFF00796B, // teal 700
            0xFF2E7D32, // green 800
            0xFFEF6C00, // orange 800
            0xFF6D4C41  // brown 600
    });

    private final int[] palette;

    LetterTileStyle(int[] palette) {
        this.palette = palette;
    }

    /**
     * Returns a palette colour picked from the key's hash code, the same for equal keys.
     */
    public int getColor(Object key) {
        // The remainder lies between -11 and 11, so abs keeps the index in range. For example,
        // hash -13 gives 1. A null key throws.
        return palette[Math.abs(key.hashCode() % palette.length)];
    }
}
