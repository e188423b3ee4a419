/*
 * Declares an empty public final class that has no fields or methods of its own.
 */
package com.misatix.android.bothermenotes;

public final class ChooseSheetActivity$$ExternalSyntheticApiModelOutline0 {
}
