/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.misatix.android.bothermenotes;

public final class SettingsActivity$$ExternalSyntheticApiModelOutline0 {}
