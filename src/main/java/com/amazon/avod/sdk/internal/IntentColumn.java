/*
 * Declares the column name that each intent provider column supplies.
 */
package com.amazon.avod.sdk.internal;

/** A column of the video app's intent provider. */
interface IntentColumn {
    String getColumnName();
}
