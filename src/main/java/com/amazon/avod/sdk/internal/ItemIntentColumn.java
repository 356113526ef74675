/*
 * Lists the item columns of the intent provider, each carrying its column name string.
 */
package com.amazon.avod.sdk.internal;

/** Columns of an item's intents. */
enum ItemIntentColumn implements IntentColumn {
    PURCHASE("purchase");

    private final String mColumnName;

    ItemIntentColumn(final String columnName) {
        mColumnName = columnName;
    }

    @Override
    public String getColumnName() {
        return mColumnName;
    }
}
