package com.lorlelia.app.enumandconstants;

public class Enums {

    public enum EnumCallingCardType {
        GENERIC_CALLING_CARD
    }

    /**
     * Stored by ordinal, so the order must not change.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps a stored ordinal back; an unknown value gives CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length)
                return CANCELED;
            return values[index];
        }
    }
}
