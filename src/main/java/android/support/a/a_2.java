package android.support.a;

public final class a_2 {

    public static final class a_3 {

        /**
         * Attribute ids of the FontFamily styleable; the index constants below point into this
         * array.
         */
        public static final int[] FontFamily = {
                2130968728,
                2130968729,
                2130968730,
                2130968731,
                2130968732,
                2130968733
        };
        /**
         * Indexes into FontFamily, in the same order as its entries; reordering the array means
         * renumbering these.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
                2130968726,
                2130968734,
                2130968735
        };
        /**
         * Indexes into FontFamilyFont, matching its three entries in order.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    }
}
