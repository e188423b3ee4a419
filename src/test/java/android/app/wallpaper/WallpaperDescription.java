/*
 * Test stand-in for a framework class of Android 16 (API 36) that Robolectric 4.18.1's
 * ShadowWallpaperManager names in its method signatures. The SDK 35 jar the tests run on lacks
 * it, so without this class WallpaperManager cannot load in the tests at all. Nothing calls it.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
	public SparseArray<Rect> getCropHints() {
		return new SparseArray<Rect>();
	}
}
