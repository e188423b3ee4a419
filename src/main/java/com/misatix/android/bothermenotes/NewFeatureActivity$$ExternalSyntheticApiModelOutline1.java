/*
 * Declares an empty public final class in the app's package, with no fields or methods.
 */
package com.misatix.android.bothermenotes;

public final class NewFeatureActivity$$ExternalSyntheticApiModelOutline1 {
}
