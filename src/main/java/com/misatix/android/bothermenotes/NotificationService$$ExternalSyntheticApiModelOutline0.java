/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.misatix.android.bothermenotes;

public final class NotificationService$$ExternalSyntheticApiModelOutline0 {}
