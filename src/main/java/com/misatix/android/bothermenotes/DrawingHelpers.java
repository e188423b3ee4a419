/*
 * Renders notes into bitmaps and keeps the device wallpaper in step with them. A note is drawn by
 * loading its template sheet, recoloring and aging it, merging any photo in one of four ways,
 * stacking up to three sheets and then drawing freehand strokes and text on top. Sizes and
 * coordinates come from a 458 by 407 master picture and are scaled by the target width.
 * renderAndSaveNoteAndPreview writes the result and preview PNG files, calls
 * checkWallpaperCompetence and may then call generateWallpaper, which paints one note or a grid of
 * notes and records a sample pixel. The default shared preferences hold the state these steps
 * share: wallpaperId, wallpaperTiles, wallpaperAlpha, ourWallPaperPix and templateWasUnavailable.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every field, nested class and method here is static, so the class is used without an instance
 * and holds no per-object state.
 */
@SuppressLint("ServiceCast")
public class DrawingHelpers {

	/**
	 * Log tag passed to every Log.d call in this class, including the one inside
	 * DrawingPath.readObject.
	 */
	private static String TAG = "DrawingHelpers";

	// width and height of master picture that all size-dependent data is in
	static final int[] masterSize = { 458, 407 };

	// per template: sheet drawable, mask drawable, hue, writable area x, y, width, height
	static final int[][] templates = {
			{R.drawable.note, 0, 58, 11, 14, 418, 364},
			{R.drawable.lovenote1, 0, 314, 66, 92, 332, 157}, {0, 0, 355, 23, 69, 411, 241},
			{0, 0, 33, 24, 137, 382, 205}, {0, 0, 199, 65, 38, 334, 331}, {0, 0, 32, 103, 56, 258, 288},
			{0, 0, 333, 145, 28, 297, 201}, {0, 0, 340, 10, 13, 307, 363}, {0, 0, 15, 167, 87, 187, 170},
			{R.drawable.christmas1, 0, 198, 12, 4, 434, 385}, {R.drawable.christmas2, 0, 113, 78, 179, 295, 118},
			{R.drawable.christmas3, 0, 354, 33, 208, 277, 132}, {R.drawable.christmas4, 0, 355, 18, 111, 430, 238},
			{R.drawable.christmas5, 0, 40, 19, 136, 419, 205}, {0, 0, 0, 14, 14, 422, 365},
			{0, 0, 349, 87, 123, 281, 146}, {0, 0, 342, 12, 10, 430, 311}, {R.drawable.note2, 0, 107, 6, 5, 445, 384},
			{R.drawable.note3, 0, 44, 8, 45, 436, 343}, {R.drawable.note4, 0, 360, 11, 6, 426, 385},
			{0, 0, 291, 68, 67, 323, 220}, {0, 0, 292, 84, 92, 296, 169}, {0, 0, 349, 101, 79, 242, 234},
			{0, 0, 343, 77, 71, 304, 255}, {0, 0, 25, 62, 99, 332, 148}, {R.drawable.note5, 0, 42, 13, 8, 432, 383},
			{R.drawable.note6, 0, 205, 19, 47, 420, 334}, {R.drawable.note7, 0, 44, 15, 153, 415, 224},
			{R.drawable.note8, 0, 53, 17, 142, 416, 234}, {0, 0, 0, 130, 86, 203, 192},
			{R.drawable.note9, 0, 195, 21, 12, 418, 229}, {R.drawable.valentines1, 0, 357, 63, 141, 335, 162},
			{R.drawable.valentines2, 0, 359, 15, 64, 425, 212}, {R.drawable.valentines3, 0, 0, 18, 64, 425, 319},
			{R.drawable.valentines4, 0, 331, 58, 129, 352, 184}, {R.drawable.valentines5, 0, 41, 179, 116, 261, 265},
			{R.drawable.valentines6, 0, 212, 15, 145, 428, 241}, {R.drawable.valentines7, 0, 0, 210, 120, 221, 253},
			{R.drawable.valentines8, 0, 0, 57, 152, 255, 201}, {R.drawable.design10, 0, 360, 20, 69, 420, 281},
			{R.drawable.design11, 0, 24, 27, 89, 407, 290}, {R.drawable.design12, 0, 77, 49, 94, 378, 257},
			{R.drawable.design13, 0, 215, 94, 83, 293, 294}, {R.drawable.design14, 0, 64, 73, 132, 305, 210},
			{0, 0, 199, 192, 131, 246, 246}, {0, 0, 357, 107, 49, 261, 303},
			{R.drawable.frame1, R.drawable.frame1_mask, 360, 38, 38, 380, 326},
			{R.drawable.frame2, R.drawable.frame2_mask, 44, 83, 57, 293, 293},
			{R.drawable.frame3, R.drawable.frame3_mask, 360, 83, 95, 291, 212},
			{R.drawable.frame4, R.drawable.frame4_mask, 31, 91, 83, 275, 237},
			{R.drawable.frame5, R.drawable.frame5_mask, 33, 66, 65, 324, 274},
			{R.drawable.frame6, R.drawable.frame6_mask, 360, 29, 24, 407, 358}, {0, 0, 49, 82, 72, 299, 261},
			{0, 0, 44, 117, 140, 226, 193}, {0, 0, 105, 96, 178, 285, 139}, {0, 0, 294, 103, 110, 243, 210},
			{0, 0, 313, 118, 165, 312, 200}, {0, 0, 55, 131, 152, 242, 111}, {0, 0, 205, 130, 107, 221, 245},
			{0, 0, 52, 84, 110, 277, 202}, {0, 0, 207, 192, 93, 222, 218}, {0, 0, 0, 129, 95, 194, 228},
			{0, 0, 311, 108, 134, 257, 131}, {0, 0, 311, 23, 94, 413, 290}, {0, 0, 215, 14, 130, 435, 262},
			{0, 0, 44, 17, 146, 370, 245}, {0, 0, 45, 41, 66, 225, 322}, {0, 0, 62, 39, 122, 268, 235},
			{0, 0, 286, 143, 94, 244, 150}, {0, 0, 28, 128, 132, 204, 178}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 38, 14, 8, 290, 339}, {0, 0, 80, 14, 168, 432, 225},
			{0, 0, 352, 11, 64, 290, 324}, {0, 0, 188, 12, 53, 433, 336}, {0, 0, 75, 129, 54, 318, 225},
			{0, 0, 28, 143, 61, 295, 218}, {0, 0, 360, 17, 124, 429, 266}, {0, 0, 360, 15, 107, 340, 246},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 0, 19, 129, 425, 258}, {0, 0, 0, 29, 86, 412, 192},
			{0, 0, 38, 21, 133, 417, 253}, {0, 0, 16, 61, 116, 346, 230}, {0, 0, 359, 187, 78, 254, 307},
			{0, 0, 213, 6, 5, 444, 209}, {0, 0, 30, 71, 169, 314, 191},
			{R.drawable.thanksgiving_autumn_leaves, 0, 47, 16, 46, 422, 241}, {0, 0, 207, 105, 140, 335, 242},
			{0, 0, 42, 18, 129, 420, 189}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 220, 25, 61, 411, 317}, {0, 0, 48, 20, 18, 395, 351}, {0, 0, 187, 64, 103, 336, 139},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 332, 11, 142, 436, 251},
			{0, 0, 360, 22, 44, 419, 336}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 203, 19, 63, 419, 324},
			{R.drawable.todo_brown_paper, 0, 43, 33, 76, 394, 302}, {0, 0, 325, 85, 18, 225, 377},
			{R.drawable.palm_tree_frame, R.drawable.palm_tree_frame_mask, 28, 29, 49, 306, 295},
			{R.drawable.vacation_travel, R.drawable.vacation_travel_mask, 49, 197, 38, 234, 347},
			{R.drawable.sun, R.drawable.sun_mask, 44, 156, 124, 155, 147},
			{R.drawable.beach_frame, R.drawable.beach_frame_mask, 360, 83, 53, 271, 319}, {0, 0, 110, 21, 23, 395, 348},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 77, 12, 8, 376, 383},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 315, 20, 70, 419, 311}, {0, 0, 7, 103, 105, 327, 214}, {0, 0, 176, 57, 14, 381, 372},
			{0, 0, 61, 57, 14, 381, 372}, {0, 0, 45, 57, 14, 381, 372}, {0, 0, 292, 57, 14, 381, 372},
			{0, 0, 229, 57, 14, 381, 372}, {0, 0, 29, 57, 14, 381, 372}, {0, 0, 314, 57, 14, 381, 372},
			{0, 0, 158, 57, 14, 381, 372}, {0, 0, 270, 57, 14, 381, 372}, {0, 0, 79, 57, 14, 381, 372},
			{0, 0, 129, 57, 14, 381, 372}, {0, 0, 198, 57, 14, 381, 372}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.wishing_you_were_here, R.drawable.wishing_you_were_here_mask, 360, 56, 60, 335, 280},
			{R.drawable.heart_frame, R.drawable.heart_frame_mask, 351, 115, 103, 232, 163},
			{0, 0, 31, 28, 128, 403, 249}, {0, 0, 352, 92, 77, 236, 210},
			{R.drawable.frame_with_hearts, R.drawable.frame_with_hearts_mask, 353, 89, 76, 241, 212},
			{0, 0, 0, 93, 120, 353, 272}, {R.drawable.maple_leaf, 0, 16, 117, 193, 227, 134},
			{R.drawable.leaf, 0, 9, 65, 67, 290, 272}, {R.drawable.leaf2, 0, 13, 137, 149, 196, 130},
			{R.drawable.leaf3, 0, 108, 93, 138, 248, 196}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 26, 135, 56, 318, 331},
			{0, 0, 19, 185, 10, 267, 393}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.keep_calm, 0, 13, 21, 263, 415, 122}, {0, 0, 202, 14, 180, 430, 212},
			{0, 0, 312, 62, 167, 380, 222}, {0, 0, 94, 148, 53, 293, 333}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 0, 20, 51, 422, 334}, {0, 0, 328, 19, 121, 424, 266}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 5, 19, 134, 424, 207}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 0, 107, 255, 231, 123}, {R.drawable.marriage, 0, 0, 107, 255, 231, 123},
			{0, 0, 360, 17, 177, 422, 212}, {R.drawable.bacon3, 0, 360, 17, 177, 422, 212},
			{0, 0, 204, 16, 65, 426, 255}, {R.drawable.humor_unicorn, 0, 204, 16, 65, 426, 255},
			{0, 0, 360, 129, 125, 313, 266}, {R.drawable.humor_wine, 0, 360, 129, 125, 313, 266},
			{R.drawable.infinite, 0, 360, 17, 98, 421, 196}, {0, 0, 360, 17, 98, 421, 196},
			{R.drawable.lemons, 0, 360, 12, 101, 433, 291}, {0, 0, 360, 12, 101, 433, 291}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 10, 24, 69, 408, 213}, {0, 0, 48, 26, 166, 406, 222}, {0, 0, 360, 62, 131, 324, 181},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 15, 24, 157, 412, 226}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 161, 65, 277, 236}, {0, 0, 360, 70, 125, 327, 209}, {0, 0, 360, 125, 189, 228, 204},
			{0, 0, 20, 21, 126, 418, 261}, {0, 0, 360, 191, 159, 249, 229},
			{R.drawable.promo, 0, 360, 270, 310, 174, 80}, {R.drawable.halloween_pumpkin, 0, 30, 71, 169, 314, 191},
			{R.drawable.halloween_ghosts2, 0, 15, 24, 157, 412, 226},
			{R.drawable.spooktacular_halloween, 0, 360, 125, 189, 228, 204},
			{R.drawable.scary_halloween2, 0, 20, 21, 126, 418, 261}, {0, 0, 27, 62, 146, 337, 194},
			{0, 0, 18, 107, 75, 328, 233}, {0, 0, 360, 57, 111, 325, 171}, {0, 0, 31, 18, 60, 417, 325},
			{0, 0, 30, 75, 136, 191, 169}, {0, 0, 25, 13, 8, 257, 383}, {0, 0, 32, 96, 183, 341, 206},
			{0, 0, 50, 162, 172, 275, 220}, {0, 0, 22, 145, 91, 235, 295}, {0, 0, 33, 15, 63, 427, 113},
			{0, 0, 37, 71, 125, 350, 178}, {R.drawable.thanksgiving1, 0, 2, 18, 66, 422, 323},
			{R.drawable.thanksgiving_turkey, 0, 50, 67, 130, 285, 171},
			{R.drawable.thanksgiving_pumpkin, 0, 19, 56, 53, 389, 338},
			{R.drawable.pumpkins_and_leaves, 0, 360, 15, 64, 423, 235}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.first, 0, 0, 5, 5, 450, 400}, {R.drawable.birthday_promo, 0, 332, 11, 142, 436, 251},
			{R.drawable.thanksgiving_promo, 0, 19, 56, 53, 389, 338},
			{R.drawable.christmas_promo, 0, 198, 12, 4, 434, 385}, {R.drawable.love_promo, 0, 340, 10, 13, 307, 363},
			{R.drawable.love_promo2, 0, 357, 107, 49, 261, 303},
			{R.drawable.thanksgiving_turkey_day, 0, 359, 235, 116, 198, 267},
			{R.drawable.give_thanks, 0, 91, 20, 114, 420, 136}, {R.drawable.turkey_and_leaves, 0, 0, 21, 63, 314, 319},
			{R.drawable.thanksgiving_leaves, 0, 27, 147, 160, 235, 177},
			{R.drawable.time_to_give_thanks, 0, 360, 229, 112, 215, 280},
			{R.drawable.thanksgiving_frame, R.drawable.thanksgiving_frame_mask, 19, 57, 81, 346, 274},
			{R.drawable.thanksgiving_frame2, R.drawable.thanksgiving_frame2_mask, 360, 68, 69, 323, 273},
			{R.drawable.i_am_thankful, 0, 57, 216, 138, 220, 242},
			{R.drawable.thanksgiving_tree, 0, 10, 232, 123, 157, 224},
			{R.drawable.give_thanks_leaves, 0, 18, 117, 22, 274, 272}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.thanksgiving_leaves2, 0, 38, 1, 1, 456, 405}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.thanksgiving_owl, 0, 23, 51, 179, 356, 199}, {R.drawable.big_leaf, 0, 33, 122, 27, 220, 185},
			{R.drawable.give_thanks2, 0, 21, 19, 84, 421, 305}, {R.drawable.acorn, 0, 31, 240, 37, 181, 335},
			{R.drawable.happy_thanksgiving_pilgrim_hat, 0, 35, 35, 133, 387, 239},
			{R.drawable.gobble_gobble, 0, 27, 101, 92, 204, 195}, {R.drawable.leaves_border, 0, 23, 86, 193, 290, 125},
			{R.drawable.thanksgiving_pumpkin2, 0, 360, 60, 197, 306, 146},
			{R.drawable.thanksgiving_gobble_gobble, 0, 12, 75, 31, 214, 360},
			{R.drawable.thanksgiving_with_bow, 0, 9, 17, 63, 270, 255},
			{R.drawable.thanksgiving_scenery, 0, 360, 221, 100, 223, 195},
			{R.drawable.thanksgiving_big_turkey, 0, 360, 77, 54, 276, 63}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 17, 7, 424, 117}, {0, 0, 250, 14, 83, 427, 177},
			{R.drawable.christmas_tree, 0, 360, 99, 175, 249, 142},
			{R.drawable.a_christmas_wish, 0, 360, 23, 59, 269, 329}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.ornament, 0, 4, 117, 122, 218, 217},
			{R.drawable.seasons_greetings_snow, 0, 212, 23, 97, 411, 284},
			{R.drawable.christmas_snowflakes, 0, 211, 15, 124, 427, 263},
			{R.drawable.christmas_gift, 0, 360, 44, 270, 387, 92},
			{R.drawable.holly_frame, R.drawable.holly_frame_mask, 360, 102, 72, 265, 274},
			{R.drawable.tree_and_ornaments, 0, 360, 35, 11, 211, 379},
			{R.drawable.christmas_tree2, 0, 85, 219, 24, 217, 345}, {R.drawable.santa, 0, 360, 230, 298, 219, 96},
			{R.drawable._1_advent, 0, 360, 15, 14, 428, 204}, {R.drawable._2_advent, 0, 360, 17, 14, 427, 191},
			{R.drawable._3_advent, 0, 360, 14, 13, 431, 160}, {R.drawable._4_advent, 0, 360, 15, 12, 426, 137},
			{R.drawable.christmas_santa_reindeer, 0, 208, 48, 136, 363, 193},
			{R.drawable.merry_christmas, 0, 360, 20, 47, 419, 332},
			{R.drawable.happy_holidays, 0, 352, 63, 53, 374, 299},
			{R.drawable.snowflake_shape, 0, 200, 138, 170, 168, 66},
			{R.drawable.cartoon_tree, 0, 360, 194, 54, 249, 330}, {R.drawable.tree, 0, 360, 127, 146, 195, 162},
			{R.drawable.snowman, 0, 191, 131, 151, 231, 156}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.fireworks, 0, 298, 23, 139, 210, 248}, {R.drawable.new_year_gold, 0, 43, 21, 98, 416, 261},
			{R.drawable.orange, 0, 15, 27, 124, 400, 252}, {R.drawable.christmas_heart, 0, 0, 74, 77, 277, 182},
			{R.drawable.angel, 0, 37, 137, 131, 163, 209}, {R.drawable.simple_with_snow, 0, 224, 13, 116, 433, 193},
			{R.drawable.red_santa, 0, 0, 51, 17, 385, 365}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.star, 0, 282, 157, 211, 154, 78}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable._2014, 0, 55, 145, 291, 300, 107}, {R.drawable.balloons, 0, 360, 6, 292, 440, 108},
			{R.drawable.champagne_bottle, 0, 360, 17, 44, 423, 229}, {R.drawable.golden, 0, 121, 20, 97, 422, 213},
			{R.drawable.champagne_glasses, 0, 360, 50, 129, 345, 185},
			{R.drawable._2014_sparklers, 0, 360, 9, 10, 442, 385},
			{R.drawable.champagne_and_glasses, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.cat, 0, 36, 142, 146, 198, 226}, {0, 0, 36, 142, 146, 198, 226},
			{R.drawable.thought_bubble_blue, 0, 211, 80, 44, 313, 163},
			{R.drawable.potato_chip, 0, 360, 68, 68, 297, 286}, {0, 0, 204, 121, 140, 186, 115},
			{R.drawable.fish2, 0, 204, 121, 140, 186, 115}, {0, 0, 40, 139, 169, 181, 179},
			{R.drawable.bear2, 0, 40, 139, 169, 181, 179}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 0, 21, 38, 415, 316},
			{0, 0, 0, 25, 79, 247, 246}, {0, 0, 360, 18, 11, 188, 270},
			{R.drawable.valentines_day, 0, 0, 21, 12, 379, 336}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {R.drawable.roses, 0, 360, 9, 166, 221, 234},
			{R.drawable.two_bears, 0, 360, 56, 49, 354, 150}, {R.drawable.the_one_i_love, 0, 335, 81, 113, 295, 103},
			{R.drawable.valentines_roses, 0, 351, 30, 220, 408, 160},
			{R.drawable.valentines_cats, 0, 360, 52, 122, 365, 96},
			{R.drawable.i_love_you_bears, 0, 360, 50, 54, 348, 117}, {R.drawable.glasses, 0, 0, 23, 19, 411, 351},
			{R.drawable.i_love_u, 0, 317, 67, 199, 303, 142}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.fancy_shape, 0, 0, 120, 178, 230, 117}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 140, 75, 93, 280, 156},
			{0, 0, 360, 15, 87, 428, 154}, {0, 0, 114, 23, 50, 412, 326}, {0, 0, 360, 16, 76, 426, 308},
			{0, 0, 360, 19, 56, 423, 327}, {0, 0, 360, 177, 97, 264, 276}, {0, 0, 95, 244, 19, 196, 221},
			{0, 0, 93, 101, 99, 243, 227}, {0, 0, 94, 16, 12, 422, 221},
			{R.drawable.sp_promo, 0, 360, 16, 76, 426, 308}, {R.drawable.sp_promo2, 0, 360, 177, 97, 264, 276},
			{R.drawable.sp_promo3, 0, 95, 244, 69, 196, 171}, {R.drawable.sp_promo_main, 0, 0, 5, 5, 450, 400},
			{0, 0, 76, 77, 167, 310, 132}, {0, 0, 99, 12, 10, 432, 182}, {0, 0, 84, 47, 72, 368, 258},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 30, 73, 139, 256, 117},
			{R.drawable.dog2, 0, 30, 73, 139, 256, 117}, {R.drawable.husk, 0, 360, 39, 122, 368, 235},
			{0, 0, 305, 193, 117, 238, 252}, {0, 0, 340, 130, 129, 188, 126}, {0, 0, 48, 75, 147, 317, 145},
			{0, 0, 322, 16, 57, 322, 217}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 185, 21, 108, 182, 279}, {0, 0, 28, 91, 172, 277, 151}, {0, 0, 330, 21, 97, 413, 205},
			{0, 0, 0, 114, 88, 215, 106}, {0, 0, 48, 16, 43, 423, 263},
			{R.drawable.love_frame, R.drawable.love_frame_mask, 8, 82, 77, 291, 258}, {0, 0, 164, 22, 82, 413, 212},
			{0, 0, 17, 17, 38, 424, 157}, {0, 0, 360, 6, 3, 444, 378}, {0, 0, 38, 18, 129, 423, 248},
			{0, 0, 172, 116, 61, 234, 326}, {0, 0, 345, 16, 54, 189, 336}, {0, 0, 322, 96, 149, 263, 123},
			{0, 0, 192, 119, 53, 227, 335}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 53, 22, 64, 417, 106},
			{0, 0, 38, 83, 126, 280, 174}, {0, 0, 1, 21, 72, 417, 254}, {0, 0, 172, 15, 76, 426, 207},
			{0, 0, 19, 21, 161, 415, 125}, {0, 0, 303, 16, 205, 426, 160}, {0, 0, 48, 127, 98, 271, 259},
			{0, 0, 1, 69, 146, 315, 144}, {R.drawable.promo2, 0, 330, 21, 97, 413, 205},
			{R.drawable.promo3, 0, 360, 41, 66, 225, 322}, {R.drawable.promo4, 0, 19, 21, 161, 415, 125},
			{R.drawable.promo5, R.drawable.promo5_mask, 185, 21, 108, 182, 279},
			{R.drawable.promo6, 0, 360, 5, 5, 450, 400}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 357, 15, 88, 428, 146},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 199, 16, 9, 425, 268}, {0, 0, 360, 60, 71, 334, 278}, {0, 0, 98, 276, 9, 168, 315},
			{0, 0, 360, 17, 210, 427, 128}, {0, 0, 44, 212, 47, 194, 345}, {0, 0, 45, 16, 60, 426, 318},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 20, 68, 418, 289}, {0, 0, 360, 22, 57, 411, 290},
			{0, 0, 360, 53, 89, 351, 261}, {0, 0, 360, 25, 188, 414, 155}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.new_year_in_japan, 0, 26, 10, 10, 430, 150},
			{R.drawable.fly_with_umbrella, 0, 52, 166, 4, 288, 399}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.umbrella_revolution_hk, 0, 54, 26, 205, 404, 185},
			{R.drawable.umbrella_revolution_hk2, 0, 360, 10, 10, 430, 390},
			{R.drawable.umbrella_revolution_hk3, 0, 58, 45, 35, 370, 220},
			{R.drawable.umbrella_revolution_hk4, 0, 54, 61, 46, 290, 270},
			{R.drawable.umbrella_revolution_hk5, 0, 96, 58, 47, 294, 269},
			{R.drawable.umbrella_revolution_hk6, 0, 360, 10, 10, 440, 390},
			{R.drawable.umbrella_revolution_hk7, 0, 360, 10, 10, 440, 390},
			{R.drawable.umbrella_revolution_hk8, 0, 38, 10, 10, 440, 390},
			{R.drawable.umbrella_revolution_hk9, 0, 62, 90, 77, 265, 239},
			{R.drawable.umbrella, 0, 46, 51, 40, 326, 288}, {R.drawable.umbrella2, 0, 39, 48, 132, 365, 219},
			{R.drawable.umbrella3, 0, 47, 49, 39, 327, 283}, {R.drawable.umbrella4, 0, 46, 10, 10, 438, 386},
			{R.drawable.all_saints_daqy, 0, 42, 5, 5, 413, 347}, {R.drawable.all_saints_daqy2, 0, 189, 5, 5, 413, 347},
			{R.drawable.all_saints_daqy3, 0, 15, 5, 5, 413, 347}, {R.drawable.all_saints_daqy4, 0, 28, 5, 5, 413, 347},
			{R.drawable.guy_fawkes_night1, 0, 250, 5, 5, 413, 347},
			{R.drawable.guy_fawkes_night2, 0, 37, 5, 5, 413, 347},
			{R.drawable.guy_fawkes_night3, 0, 360, 5, 5, 413, 347},
			{R.drawable.guy_fawkes_night4, 0, 45, 5, 5, 413, 347}, {R.drawable.cross, 0, 0, 56, 107, 345, 107},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable._2015_, 0, 41, 11, 8, 434, 382},
			{R.drawable._2015_2, 0, 301, 17, 8, 425, 205}, {R.drawable._2015_3, 0, 32, 13, 11, 426, 379},
			{R.drawable._2015_4, 0, 1, 11, 8, 434, 380}, {R.drawable._2015_5, 0, 1, 49, 20, 362, 362},
			{0, 0, 22, 13, 219, 185, 169}, {0, 0, 43, 11, 10, 346, 127}, {0, 0, 201, 17, 22, 218, 360},
			{0, 0, 34, 70, 293, 257, 92}, {0, 0, 23, 14, 142, 427, 249}, {R.drawable._2015_8, 0, 45, 14, 8, 427, 376},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable._2015_9, 0, 200, 303, 11, 135, 376},
			{R.drawable.lanch, 0, 61, 227, 220, 192, 145}, {R.drawable.foods1, 0, 29, 34, 8, 401, 386},
			{R.drawable.foods2, 0, 36, 87, 127, 265, 255}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.foods3, 0, 68, 5, 5, 450, 100}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.foods4, 0, 27, 13, 10, 434, 132}, {R.drawable.day_valenties, 0, 24, 10, 10, 430, 380},
			{R.drawable.day_valenties2, 0, 217, 10, 10, 430, 180},
			{R.drawable.day_valenties3, 0, 327, 10, 10, 430, 180},
			{R.drawable.day_valenties4, 0, 358, 10, 10, 430, 380},
			{R.drawable.day_valenties5, 0, 358, 10, 10, 430, 380}, {R.drawable.day_valenties6, 0, 6, 14, 140, 400, 245},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.sofi1, 0, 30, 14, 14, 424, 366}, {R.drawable.sofi2, 0, 219, 14, 14, 424, 366},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 42, 141, 7, 300, 150}, {0, 0, 202, 202, 10, 236, 180},
			{R.drawable.powered1, 0, 205, 19, 47, 420, 334}, {R.drawable.powered2, 0, 314, 66, 92, 332, 157},
			{R.drawable.powered3, 0, 215, 94, 83, 293, 294}, {R.drawable.powered4, 0, 24, 27, 89, 407, 290},
			{R.drawable.powered5, 0, 58, 11, 14, 418, 364}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.powered6, 0, 204, 121, 140, 186, 115}, {R.drawable.powered7, 0, 42, 18, 129, 420, 189},
			{R.drawable.powered8, 0, 359, 187, 78, 254, 307}, {R.drawable.powered9, 0, 315, 20, 70, 419, 311},
			{R.drawable.powered10, 0, 207, 105, 140, 335, 242}, {R.drawable.powered11, 0, 211, 80, 44, 313, 163},
			{R.drawable.powered12, 0, 64, 73, 132, 305, 210}, {R.drawable.powered13, 0, 0, 29, 86, 412, 192},
			{R.drawable.powered14, 0, 68, 5, 5, 450, 100}, {R.drawable.powered15, 0, 25, 62, 99, 332, 148},
			{R.drawable.powered16, 0, 44, 117, 140, 226, 193}, {R.drawable.powered17, 0, 357, 107, 49, 261, 303},
			{R.drawable.powered18, 0, 340, 10, 13, 307, 363}, {R.drawable.powered19, 0, 32, 103, 56, 258, 288},
			{R.drawable.powered20, 0, 44, 8, 45, 436, 343}, {R.drawable.powered21, 0, 44, 15, 153, 415, 224},
			{R.drawable.powered22, 0, 360, 20, 69, 420, 281}, {R.drawable.powered23, 0, 53, 17, 142, 416, 234},
			{R.drawable.powered24, 0, 195, 21, 12, 418, 229}, {0, 0, 350, 18, 13, 424, 371},
			{0, 0, 357, 13, 8, 429, 382}, {0, 0, 360, 0, 0, 0, 0}, {R.drawable.st_george_day, 0, 357, 13, 8, 429, 382},
			{R.drawable.st_george_day2, 0, 350, 18, 13, 424, 371}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.powered25, 0, 303, 16, 205, 426, 160}, {R.drawable.powered26, 0, 44, 212, 47, 194, 345},
			{R.drawable.powered27, 0, 0, 93, 120, 353, 272}, {R.drawable.powered28, 0, 325, 85, 18, 225, 377},
			{R.drawable.powered29, 0, 52, 166, 4, 288, 399},
			{R.drawable.powered_by_frame, R.drawable.powered_by_frame_mask, 360, 83, 95, 291, 212},
			{R.drawable.powered_by_frame2, R.drawable.powered_by_frame2_mask, 8, 82, 77, 291, 258},
			{R.drawable.powered_by_frame3, R.drawable.powered_by_frame3_mask, 28, 29, 49, 306, 295},
			{R.drawable.powered_by_frame4, R.drawable.powered_by_frame4_mask, 44, 156, 124, 155, 147},
			{R.drawable.powered30, R.drawable.powered30_mask, 33, 66, 65, 324, 274},
			{R.drawable.powered31, R.drawable.powered31_mask, 360, 38, 38, 380, 326},
			{R.drawable.powered32, R.drawable.powered32_mask, 353, 89, 76, 241, 212},
			{R.drawable.powered33, 0, 43, 33, 76, 394, 302}, {R.drawable.powered34, 0, 360, 39, 122, 368, 235},
			{R.drawable.powered35, 0, 29, 34, 8, 401, 386}, {R.drawable.powered36, 0, 229, 57, 14, 381, 372},
			{R.drawable.powered37, 0, 36, 142, 146, 198, 226}, {R.drawable.powered38, 0, 360, 25, 188, 414, 155},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable._20150730, 0, 26, 135, 56, 318, 331},
			{R.drawable._2, 0, 19, 185, 10, 267, 393}, {R.drawable._3, 0, 77, 49, 94, 378, 257},
			{R.drawable._4, 0, 38, 1, 1, 456, 405}, {R.drawable._5, 0, 77, 12, 8, 376, 383},
			{R.drawable._6, 0, 219, 14, 14, 424, 366}, {R.drawable._7, 0, 13, 137, 149, 196, 130},
			{R.drawable._8, 0, 9, 65, 67, 290, 272}, {R.drawable._9, 0, 16, 117, 193, 227, 134},
			{R.drawable._10, R.drawable._10_mask, 360, 83, 53, 271, 319},
			{R.drawable._11, R.drawable._11_mask, 44, 83, 57, 293, 293},
			{R.drawable._12, R.drawable._12_mask, 351, 115, 103, 232, 163},
			{R.drawable._13, R.drawable._13_mask, 360, 56, 60, 335, 280}, {R.drawable._14, 0, 48, 20, 18, 395, 351},
			{R.drawable._15, 0, 110, 21, 23, 395, 348}, {R.drawable._16, 0, 349, 101, 79, 242, 234},
			{R.drawable._17, 0, 0, 130, 86, 203, 192}, {R.drawable._18, 0, 220, 25, 61, 411, 317},
			{R.drawable._19, 0, 349, 87, 123, 281, 146}, {R.drawable._20, 0, 49, 82, 72, 299, 261},
			{R.drawable._21, 0, 16, 61, 116, 346, 230}, {R.drawable._22, 0, 15, 24, 157, 412, 226},
			{R.drawable._23, 0, 7, 103, 105, 327, 214}, {R.drawable._24, 0, 61, 227, 220, 192, 145},
			{R.drawable._25, 0, 0, 19, 129, 425, 258}, {R.drawable._26, 0, 48, 26, 166, 406, 222},
			{R.drawable._27, 0, 360, 62, 131, 324, 181}, {R.drawable._28, 0, 94, 148, 53, 293, 333},
			{R.drawable._29, 0, 202, 14, 180, 430, 212}, {R.drawable._30, 0, 29, 57, 14, 381, 372},
			{R.drawable._31, 0, 158, 57, 14, 381, 372}, {R.drawable._32, 0, 176, 57, 14, 381, 372},
			{R.drawable._33, 0, 38, 21, 133, 417, 253}, {R.drawable._20151027, 0, 50, 162, 172, 275, 220},
			{R.drawable._34, 0, 33, 15, 63, 427, 113}, {R.drawable._35, 0, 31, 18, 60, 417, 325},
			{R.drawable._36, 0, 20, 21, 126, 418, 261}, {R.drawable._37, 0, 37, 71, 125, 350, 178},
			{R.drawable._38, 0, 360, 125, 189, 228, 204}, {R.drawable._39, 0, 25, 13, 8, 257, 383},
			{R.drawable._40, 0, 22, 145, 91, 235, 295}, {R.drawable._41, 0, 15, 24, 157, 412, 226},
			{R.drawable._42, 0, 30, 71, 169, 314, 191}, {R.drawable._43, R.drawable._43_mask, 27, 62, 146, 337, 194},
			{0, 0, 0, 20, 160, 420, 225}, {0, 0, 0, 10, 10, 425, 372}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 188, 10, 10, 425, 372}, {0, 0, 202, 10, 10, 425, 372},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable.thanksgiving2, 0, 33, 10, 10, 425, 372},
			{R.drawable.thanksgiving3, 0, 36, 108, 80, 245, 186}, {R.drawable.thanksgiving4, 0, 36, 108, 80, 245, 186},
			{R.drawable.thanksgiving5, 0, 27, 101, 92, 204, 195}, {R.drawable.thanksgiving6, 0, 9, 17, 63, 270, 255},
			{R.drawable.thanksgiving7, 0, 23, 86, 193, 290, 125},
			{R.drawable.thanksgiving8, 0, 360, 221, 100, 223, 195},
			{R.drawable.thanksgiving9, 0, 23, 51, 179, 356, 199},
			{R.drawable.christmas2015_, 0, 200, 138, 170, 168, 66},
			{R.drawable.christmas2015_2, 0, 0, 74, 77, 277, 182}, {R.drawable.christmas2015_3, 0, 198, 12, 4, 434, 385},
			{R.drawable.christmas2015_4, 0, 354, 33, 208, 277, 132},
			{R.drawable.christmas2015_5, 0, 355, 18, 111, 430, 238},
			{R.drawable.christmas2015_6, 0, 352, 63, 53, 374, 299},
			{R.drawable.christmas2015_7, 0, 45, 14, 8, 427, 376},
			{R.drawable.christmas2015_8, 0, 200, 303, 11, 135, 376},
			{R.drawable.christmas2015_9, 0, 208, 48, 10, 363, 193}, {0, 0, 210, 48, 21, 359, 359},
			{0, 0, 202, 15, 10, 424, 372}, {0, 0, 37, 159, 20, 270, 363}, {R.drawable.santa2, 0, 208, 48, 10, 363, 193},
			{R.drawable.ny2016, 0, 210, 48, 21, 359, 359}, {R.drawable.ny2, 0, 360, 9, 10, 442, 385},
			{R.drawable.ny3, 0, 41, 11, 8, 434, 382}, {R.drawable.ny4, 0, 282, 157, 211, 154, 78},
			{R.drawable.ny5, 0, 183, 13, 234, 428, 154}, {R.drawable.ny6, 0, 202, 15, 10, 424, 372},
			{R.drawable.ny7, 0, 37, 159, 20, 270, 363}, {R.drawable.ny8, 0, 32, 13, 11, 426, 379},
			{R.drawable.ny9, 0, 301, 17, 8, 425, 205}, {R.drawable.season_greeting, 0, 193, 18, 48, 417, 103},
			{0, 0, 38, 178, 25, 252, 237}, {0, 0, 37, 14, 10, 425, 377}, {0, 0, 14, 45, 102, 376, 190},
			{0, 0, 19, 29, 102, 397, 97}, {R.drawable._2016_chinese_new_year, 0, 19, 29, 102, 397, 97},
			{R.drawable._2016_chinese_new_year2, 0, 38, 178, 25, 252, 237},
			{R.drawable._2016_chinese_new_year3, 0, 37, 14, 10, 425, 377},
			{R.drawable._2016_chinese_new_year4, 0, 14, 45, 102, 376, 190},
			{R.drawable._2016_valenties, 0, 360, 9, 166, 221, 234},
			{R.drawable._2016_valenties2, 0, 24, 10, 10, 430, 380},
			{R.drawable._2016_valenties3, 0, 217, 10, 10, 430, 180},
			{R.drawable._2016_valenties4, 0, 327, 10, 10, 430, 180},
			{R.drawable._2016_valenties5, 0, 358, 10, 10, 430, 380},
			{R.drawable._2016_valenties6, 0, 358, 10, 10, 430, 380},
			{R.drawable._2016_valenties7, 0, 6, 14, 140, 400, 245},
			{R.drawable._2016_valenties8, 0, 0, 23, 19, 411, 351},
			{R.drawable._2016_valenties9, 0, 317, 67, 199, 303, 142},
			{R.drawable._2016_valenties10, 0, 360, 50, 54, 348, 117},
			{R.drawable._2016_miscellaneous, 0, 0, 10, 10, 425, 372},
			{R.drawable._2016_miscellaneous2, 0, 0, 20, 160, 420, 225},
			{R.drawable._2016_food, 0, 36, 87, 127, 265, 255}, {R.drawable._2016_food2, 0, 27, 13, 10, 434, 132},
			{R.drawable._2016_holiday, 0, 202, 10, 10, 425, 372}, {R.drawable._2016_holiday2, 0, 188, 10, 10, 425, 372},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {R.drawable._2016_love, 0, 15, 167, 87, 187, 170},
			{R.drawable._2016_love2, 0, 0, 14, 14, 422, 365}, {R.drawable._2016_love3, 0, 343, 77, 71, 304, 255},
			{R.drawable._2016_love4, 0, 291, 68, 67, 323, 220}, {R.drawable._2016_love5, 0, 342, 12, 10, 430, 311},
			{R.drawable._2016_love6, 0, 199, 192, 131, 246, 246}, {R.drawable._2016_love7, 0, 199, 65, 38, 334, 331},
			{R.drawable._2016_love8, 0, 33, 24, 137, 382, 205}, {R.drawable._2016_love9, 0, 355, 23, 69, 411, 241},
			{R.drawable._2016_love10, 0, 352, 92, 77, 236, 210}, {R.drawable._2016_love11, 0, 333, 145, 28, 297, 201},
			{0, 0, 24, 15, 10, 270, 375}, {0, 0, 53, 15, 10, 428, 380}, {0, 0, 65, 15, 10, 429, 380},
			{0, 0, 21, 40, 35, 375, 240}, {0, 0, 35, 15, 10, 430, 370},
			{R.drawable.chinesenewyear, 0, 24, 15, 10, 270, 375}, {R.drawable.chinesenewyear2, 0, 53, 15, 10, 428, 380},
			{R.drawable.chinesenewyear3, 0, 65, 15, 10, 429, 380},
			{R.drawable.chinesenewyear4, 0, 21, 40, 35, 375, 240},
			{R.drawable.chinesenewyear5, 0, 35, 15, 10, 430, 370}, {0, 0, 0, 10, 8, 433, 222},
			{0, 0, 20, 14, 8, 178, 377}, {R.drawable.saru3, 0, 0, 10, 8, 433, 222},
			{R.drawable.saru4, 0, 20, 14, 8, 178, 377}, {R.drawable.valentine2016, 0, 12, 13, 13, 248, 375},
			{R.drawable.valentine2, 0, 188, 13, 13, 422, 365}, {R.drawable.valentine3, 0, 25, 13, 13, 428, 253},
			{R.drawable.valentine4, 0, 201, 13, 13, 428, 377}, {R.drawable.valentine5, 0, 23, 13, 13, 428, 380},
			{R.drawable.valentine2016_, 0, 12, 13, 13, 248, 375},
			{R.drawable.valentine2016_2, 0, 188, 13, 13, 422, 365},
			{R.drawable.valentine2016_3, 0, 25, 13, 13, 428, 253},
			{R.drawable.valentine2016_4, 0, 201, 13, 13, 428, 377},
			{R.drawable.valentine2016_5, 0, 23, 13, 13, 428, 380}, {R.drawable.easter9, 0, 105, 96, 178, 285, 139},
			{R.drawable.easter10, 0, 205, 130, 107, 221, 24}, {R.drawable.easter11, 0, 164, 22, 82, 413, 212},
			{R.drawable.easter12, 0, 17, 17, 38, 424, 157}, {R.drawable.easter13, 0, 38, 18, 129, 423, 248},
			{R.drawable.easter14, 0, 192, 119, 53, 227, 335}, {R.drawable.easter15, 0, 202, 202, 10, 236, 180},
			{R.drawable.easter16, 0, 42, 141, 7, 300, 150}, {R.drawable.easter17, 0, 311, 23, 94, 413, 290},
			{R.drawable.easter18, 0, 313, 118, 165, 312, 200}, {R.drawable.easter19, 0, 52, 84, 110, 277, 202},
			{R.drawable.easter20, 0, 207, 192, 93, 222, 218}, {R.drawable.speech_bubble, 0, 119, 59, 73, 338, 191},
			{R.drawable.speech_bubble2, 0, 213, 59, 73, 338, 191},
			{R.drawable.speech_bubble3, 0, 295, 59, 73, 338, 191},
			{R.drawable.speech_bubble4, 0, 330, 37, 23, 381, 269}, {R.drawable.speech_bubble5, 0, 18, 37, 23, 381, 269},
			{R.drawable.speech_bubble6, 0, 271, 37, 23, 381, 269}, {0, 0, 201, 11, 8, 433, 325},
			{0, 0, 182, 173, 88, 268, 302}, {0, 0, 106, 14, 13, 428, 254}, {0, 0, 125, 14, 7, 428, 245},
			{0, 0, 149, 14, 155, 428, 230}, {0, 0, 74, 13, 8, 428, 379}, {0, 0, 23, 14, 10, 248, 342},
			{0, 0, 123, 14, 10, 427, 377}, {0, 0, 131, 14, 8, 427, 377}, {0, 0, 131, 22, 190, 411, 191},
			{0, 0, 178, 34, 31, 387, 335}, {0, 0, 360, 0, 0, 0, 0}, {R.drawable.love_summer12, 0, 201, 11, 8, 433, 325},
			{R.drawable.love_summer13, 0, 182, 173, 88, 268, 302}, {R.drawable.love_summer14, 0, 106, 14, 13, 428, 254},
			{R.drawable.love_summer15, 0, 149, 14, 155, 428, 230}, {R.drawable.love_summer16, 0, 74, 13, 8, 428, 379},
			{R.drawable.love_summer17, 0, 23, 14, 10, 248, 342}, {R.drawable.love_summer18, 0, 123, 14, 10, 427, 377},
			{R.drawable.love_summer19, 0, 131, 14, 8, 427, 377}, {R.drawable.love_summer20, 0, 131, 22, 190, 411, 191},
			{R.drawable.love_summer21, 0, 178, 34, 31, 387, 335}, {R.drawable.love_summer22, 0, 125, 14, 7, 428, 245},
			{0, 0, 24, 16, 13, 425, 371}, {0, 0, 31, 13, 10, 208, 375}, {0, 0, 68, 16, 11, 425, 375},
			{0, 0, 36, 16, 11, 425, 375}, {0, 0, 42, 14, 10, 428, 215}, {0, 0, 51, 17, 74, 425, 256},
			{0, 0, 340, 16, 8, 426, 375}, {0, 0, 155, 14, 11, 430, 368}, {0, 0, 69, 16, 10, 420, 374},
			{0, 0, 206, 17, 14, 295, 375}, {0, 0, 20, 92, 10, 349, 375}, {0, 0, 32, 164, 10, 278, 377},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable.powered39, 0, 24, 16, 13, 425, 371},
			{R.drawable.powered40, 0, 31, 13, 10, 208, 375}, {R.drawable.powered41, 0, 68, 16, 11, 425, 375},
			{R.drawable.powered42, 0, 36, 16, 11, 425, 375}, {R.drawable.powered43, 0, 42, 14, 10, 428, 215},
			{R.drawable.powered44, 0, 51, 17, 74, 425, 256}, {R.drawable.powered45, 0, 340, 16, 8, 426, 375},
			{R.drawable.powered46, 0, 155, 14, 11, 430, 368}, {R.drawable.powered47, 0, 69, 16, 10, 420, 374},
			{R.drawable.powered48, 0, 206, 17, 14, 295, 375}, {R.drawable.powered49, 0, 20, 92, 10, 349, 375},
			{R.drawable.powered50, 0, 32, 164, 10, 278, 377}, {0, 0, 218, 16, 10, 423, 377},
			{0, 0, 214, 13, 8, 428, 256}, {0, 0, 43, 19, 8, 422, 377}, {0, 0, 148, 13, 8, 431, 371},
			{0, 0, 42, 58, 100, 309, 233}, {0, 0, 202, 14, 8, 425, 376}, {0, 0, 180, 10, 7, 435, 381},
			{0, 0, 38, 11, 7, 431, 380}, {0, 0, 60, 71, 136, 310, 168}, {0, 0, 38, 14, 7, 427, 380},
			{0, 0, 58, 188, 47, 208, 257}, {R.drawable.holiday3, 0, 202, 14, 8, 425, 376},
			{R.drawable.holiday4, 0, 180, 10, 7, 435, 381}, {R.drawable.holiday5, 0, 38, 11, 7, 431, 380},
			{R.drawable.holiday6, 0, 38, 14, 7, 427, 380}, {R.drawable.holiday7, 0, 148, 13, 8, 431, 371},
			{R.drawable.holiday8, 0, 58, 188, 47, 208, 257}, {R.drawable.holiday9, 0, 60, 71, 136, 310, 168},
			{R.drawable.bon_voyage, 0, 43, 19, 8, 422, 377}, {R.drawable.bon_voyage2, 0, 42, 58, 100, 309, 233},
			{R.drawable.summer_solstice, 0, 214, 13, 8, 428, 256},
			{R.drawable.summer_solstice2, 0, 218, 16, 10, 423, 377}, {0, 0, 36, 0, 0, 458, 407},
			{0, 0, 227, 0, 0, 458, 407}, {0, 0, 7, 0, 0, 458, 407}, {0, 0, 265, 0, 0, 458, 407},
			{0, 0, 37, 0, 0, 458, 407}, {0, 0, 159, 0, 0, 458, 407}, {0, 0, 31, 0, 0, 458, 407},
			{0, 0, 148, 0, 0, 458, 407}, {0, 0, 214, 0, 0, 458, 407}, {0, 0, 196, 0, 0, 458, 407},
			{0, 0, 26, 0, 0, 458, 407}, {0, 0, 5, 0, 0, 458, 407}, {0, 0, 313, 0, 0, 458, 407},
			{0, 0, 353, 0, 0, 458, 407}, {0, 0, 76, 0, 0, 458, 407}, {0, 0, 215, 0, 0, 458, 407},
			{0, 0, 318, 0, 0, 458, 407}, {0, 0, 360, 0, 0, 0, 0}, {R.drawable.flag19, 0, 7, 0, 0, 458, 407},
			{R.drawable.flag20, 0, 265, 0, 0, 458, 407}, {R.drawable.flag21, 0, 37, 0, 0, 458, 407},
			{R.drawable.flag22, 0, 159, 0, 0, 458, 407}, {R.drawable.flag23, 0, 31, 0, 0, 458, 407},
			{R.drawable.flag24, 0, 148, 0, 0, 458, 407}, {R.drawable.flag25, 0, 214, 0, 0, 458, 407},
			{R.drawable.flag26, 0, 196, 0, 0, 458, 407}, {R.drawable.flag27, 0, 227, 0, 0, 458, 407},
			{R.drawable.flag28, 0, 5, 0, 0, 458, 407}, {R.drawable.flag29, 0, 313, 0, 0, 458, 407},
			{R.drawable.flag30, 0, 353, 0, 0, 458, 407}, {R.drawable.flag31, 0, 76, 0, 0, 458, 407},
			{R.drawable.flag32, 0, 215, 0, 0, 458, 407}, {R.drawable.flag33, 0, 36, 0, 0, 458, 407},
			{R.drawable.flag34, 0, 318, 0, 0, 458, 407}, {R.drawable.flag35, 0, 26, 0, 0, 458, 407},
			{0, 0, 35, 16, 7, 425, 377}, {0, 0, 37, 61, 101, 300, 122}, {0, 0, 75, 11, 8, 430, 380},
			{R.drawable.bmframe, R.drawable.bmframe_mask, 33, 66, 65, 324, 274},
			{R.drawable.bmframe2, R.drawable.bmframe2_mask, 360, 29, 24, 407, 358},
			{R.drawable.bmframe3, R.drawable.bmframe3_mask, 360, 83, 95, 291, 212},
			{R.drawable.bmframe4, R.drawable.bmframe4_mask, 31, 91, 83, 275, 237},
			{R.drawable.bmframe5, R.drawable.bmframe5_mask, 360, 83, 53, 271, 319},
			{R.drawable.bmframe6, R.drawable.bmframe6_mask, 8, 82, 77, 291, 258},
			{R.drawable.bmframe7, R.drawable.bmframe7_mask, 360, 38, 38, 380, 326},
			{R.drawable.bmframe8, R.drawable.bmframe8_mask, 28, 29, 49, 306, 295},
			{R.drawable.bmframe9, R.drawable.bmframe9_mask, 44, 156, 124, 155, 147},
			{R.drawable.bmframe10, R.drawable.bmframe10_mask, 49, 197, 38, 234, 347},
			{R.drawable.bmframe11, R.drawable.bmframe11_mask, 353, 89, 76, 241, 212},
			{R.drawable.bmframe12, R.drawable.bmframe12_mask, 351, 115, 103, 232, 163},
			{R.drawable.pet, 0, 0, 16, 11, 425, 208}, {0, 0, 0, 16, 11, 425, 208}, {0, 0, 160, 13, 7, 429, 381},
			{0, 0, 160, 13, 7, 429, 381}, {0, 0, 160, 13, 7, 429, 381}, {0, 0, 160, 13, 7, 429, 381},
			{0, 0, 360, 0, 0, 0, 0}, {R.drawable.pic_frame, R.drawable.pic_frame_mask, 235, 11, 7, 431, 381},
			{R.drawable.pic_frame2, R.drawable.pic_frame2_mask, 188, 11, 7, 431, 381},
			{R.drawable.muscle, R.drawable.muscle_mask, 17, 14, 5, 428, 383},
			{R.drawable.christmas2016, 0, 357, 179, 23, 254, 353}, {R.drawable.christmas6, 0, 158, 13, 9, 270, 379},
			{R.drawable.christmas7, 0, 43, 14, 8, 428, 380}, {R.drawable.christmas8, 0, 43, 13, 275, 428, 113},
			{R.drawable.christmas9, 0, 8, 172, 14, 261, 148}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{R.drawable.rooster, 0, 24, 17, 10, 422, 378}, {R.drawable.newyear, 0, 48, 14, 7, 425, 378},
			{R.drawable.newyear2, 0, 48, 14, 7, 425, 378}, {R.drawable.newyear3, 0, 38, 14, 7, 425, 378},
			{R.drawable.newyear4, 0, 38, 14, 7, 425, 378}, {0, 0, 41, 14, 10, 427, 377}, {0, 0, 12, 17, 7, 422, 380},
			{0, 0, 36, 17, 11, 425, 377}, {0, 0, 24, 17, 10, 422, 378}, {0, 0, 24, 17, 10, 422, 378},
			{0, 0, 20, 11, 213, 433, 177}, {0, 0, 24, 17, 10, 422, 378}, {0, 0, 5, 13, 7, 429, 381},
			{0, 0, 27, 11, 8, 433, 379}, {R.drawable.valenties_2017_, 0, 353, 55, 49, 347, 300},
			{R.drawable.valenties_2017_2, 0, 355, 20, 11, 419, 371},
			{R.drawable.valenties_2017_3, 0, 2, 20, 11, 419, 371},
			{R.drawable.valenties_2017_4, 0, 11, 11, 184, 431, 203}, {0, 0, 111, 13, 8, 429, 382},
			{0, 0, 79, 13, 8, 429, 382}, {0, 0, 98, 13, 8, 429, 382}, {0, 0, 78, 13, 8, 429, 382},
			{0, 0, 60, 16, 8, 428, 272}, {0, 0, 174, 115, 65, 209, 244}, {0, 0, 249, 113, 35, 229, 328},
			{0, 0, 176, 14, 212, 428, 172}, {0, 0, 35, 16, 11, 423, 376}, {0, 0, 22, 194, 92, 244, 125},
			{0, 0, 100, 16, 8, 425, 382}, {0, 0, 81, 14, 8, 428, 382}, {0, 0, 97, 13, 152, 431, 110},
			{0, 0, 28, 91, 172, 277, 151}, {0, 0, 1, 69, 146, 315, 144}, {0, 0, 303, 16, 205, 426, 160},
			{0, 0, 48, 75, 147, 317, 145}, {0, 0, 340, 130, 129, 188, 126}, {0, 0, 215, 14, 130, 435, 262},
			{0, 0, 62, 39, 122, 268, 235}, {0, 0, 286, 143, 94, 244, 150}, {0, 0, 28, 128, 132, 204, 178},
			{0, 0, 185, 21, 108, 182, 279}, {0, 0, 0, 114, 88, 215, 106}, {0, 0, 48, 127, 98, 271, 259},
			{0, 0, 322, 16, 57, 322, 217}, {0, 0, 357, 15, 88, 428, 146}, {0, 0, 48, 16, 43, 423, 263},
			{0, 0, 360, 0, 0, 0, 0}, {0, 0, 202, 13, 8, 434, 380}, {0, 0, 58, 221, 10, 220, 378},
			{0, 0, 82, 13, 7, 428, 380}, {0, 0, 55, 13, 7, 428, 380}, {0, 0, 24, 11, 168, 433, 220},
			{0, 0, 0, 76, 71, 309, 129}, {0, 0, 0, 20, 205, 416, 184}, {0, 0, 360, 0, 0, 0, 0}, {0, 0, 360, 0, 0, 0, 0},
			{0, 0, 225, 29, 25, 394, 344}, {0, 0, 291, 11, 10, 430, 378}, {0, 0, 212, 11, 5, 433, 383},
			{0, 0, 335, 56, 139, 386, 254}, {0, 0, 11, 11, 58, 308, 281}, {0, 0, 111, 8, 7, 437, 383},
			{0, 0, 2, 16, 10, 427, 376}, {0, 0, 236, 12, 8, 429, 380}, {0, 0, 7, 16, 9, 426, 377},
			{0, 0, 32, 14, 7, 429, 380}, {0, 0, 38, 14, 7, 430, 382}
	};

	/**
	 * Counts every row of templates, including rows whose drawable ids are 0. Each row's writable
	 * area is in master pixels: the first row starts at x 11, y 14 and spans 418 by 364, so it
	 * ends at 429 and 378, inside 458 by 407.
	 */
	public static final int numOfSheetTypes = templates.length;

	/**
	 * One straight stroke segment of a drawing, stored as start and end points. The points are in
	 * master coordinates until drawPaths rescales them in place for a smaller canvas.
	 */
	public static class Line implements Serializable {

		/**
		 * Fixed at 0 so that the custom four-float stream format below is what decides
		 * compatibility, rather than the class layout.
		 */
		private static final long serialVersionUID = 0;

		/**
		 * The four coordinates are public and changed directly by drawPaths, which multiplies them
		 * by the canvas scale.
		 */
		public float x0;
		public float y0;
		public float x1;
		public float y1;

		public Line(float x0, float y0, float x1, float y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}

		/**
		 * Writes exactly four floats in the order x0, y0, x1, y1; readObject must read them back
		 * in the same order, so the order must not change while stored drawing files exist.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {

			stream.writeFloat(x0);
			stream.writeFloat(y0);
			stream.writeFloat(x1);
			stream.writeFloat(y1);

		}

		/**
		 * Mirror of writeObject: reads the four floats in the order they were written, with no
		 * version marker of its own.
		 */
		private void readObject(ObjectInputStream stream)
				throws IOException, ClassNotFoundException {

			x0 = stream.readFloat();
			y0 = stream.readFloat();
			x1 = stream.readFloat();
			y1 = stream.readFloat();

		}

	}

	/**
	 * One freehand path: a list of segments drawn with one color and one stroke width. The stream
	 * format carries a marker so files written before the stroke width was stored can still be
	 * read.
	 */
	public static class DrawingPath implements Serializable {

		private static final long serialVersionUID = 0;

		/**
		 * Written and read as a whole ArrayList, so each Line inside goes through its own
		 * writeObject and readObject.
		 */
		public ArrayList<Line> lines = new ArrayList<Line>();

		// default: opaque black
		int paintColor = Color.BLACK;

		/**
		 * Always writes the newer layout: the segment list, the marker 1, then the color and the
		 * stroke width. readObject tells this layout from the old one by that marker.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {

			stream.writeObject(lines);
			stream.writeInt(1); // indicates second format
			stream.writeInt(paintColor);
			stream.writeFloat(paintStrokeWidth);

		}

		/**
		 * Reads the segment list and then one int that is either an old opaque color or the marker
		 * 1.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream stream)
				throws IOException, ClassNotFoundException {

			lines = (ArrayList<Line>) stream.readObject();
			// Any opaque color has 0xff in its top byte, while the marker 1 has 0 there, so this
			// single int is enough to pick the layout.
			int x = stream.readInt();

			// Example: old data holding opaque black 0xff000000 matches this test. New data
			// holding 1 fails it and goes to the next branch.
			if ((x & 0xff000000) == 0xff000000) {

				// old format: only an opaque color was stored
				paintColor = x;
				// Old files never stored a width, so the same 8 as the field default is used.
				paintStrokeWidth = 8;

			} else if (x == 1) {

				// new format stores color and stroke width
				paintColor = stream.readInt();
				// Order matches writeObject: the color int comes first, then the width float.
				paintStrokeWidth = stream.readFloat();

			} else {

				// Field initializers do not run when a Serializable object is read back, so in
				// this branch paintColor and paintStrokeWidth stay 0 and nothing further is read.
				Log.d(TAG, "severe error in DrawingPath.readObject()");

			}

		}

		/**
		 * Width in master pixels for new paths; drawPaths scales it by the canvas width when asked
		 * to.
		 */
		float paintStrokeWidth = 8;

	}

	/**
	 * Draws every DrawingPath in dpaths onto c with a fresh paint per path. When
	 * useLowResStrokeWidth is set and the canvas is not 458 wide, it scales widths and coordinates
	 * by canvas width over 458 and turns on anti-aliasing. A nonzero age fades the color through
	 * getAgedColor.
	 */
	@SuppressWarnings("unchecked")
	public static void drawPaths(Canvas c, ArrayList dpaths, float ageInDays, boolean useLowResStrokeWidth) {
		Paint p;
		
		// The raw list is cast to DrawingPath elements; any other element type makes the loop
		// throw ClassCastException.
		for(DrawingPath dpath : (ArrayList<DrawingPath>) dpaths){

			// A new paint per path keeps one path's width and color from carrying over to the
			// next.
			p = getDefaultPaint();
			
			float strokeWidth = dpath.paintStrokeWidth;
			
			if((c.getWidth() != masterSize[0]) && useLowResStrokeWidth){
				// Example: on a 229-wide canvas the factor is 229/458 = 0.5, so a stroke width of
				// 8 becomes 4.
				strokeWidth *= ((float)c.getWidth()/(float)masterSize[0]);
			}
			
			p.setStrokeWidth(strokeWidth);
			
			// Anti-aliasing is tied to the same flag, so full-size renders drawn with the flag off
			// are not anti-aliased.
			if (useLowResStrokeWidth) {
				p.setAntiAlias(true);
			}

			// An age of exactly 0 keeps the stored color unchanged, including its alpha.
			if(ageInDays != 0.0f){
				
				p.setColor(getAgedColor(dpath.paintColor, ageInDays));
				
			} else {

				p.setColor(dpath.paintColor);

			}
			
			for (Line line : dpath.lines) {
				// the line coordinates are scaled in place to the canvas size
				if ((c.getWidth() != masterSize[0]) && useLowResStrokeWidth) {
					// The same width-based factor is applied to x and y, so the aspect ratio of
					// the drawing is kept. Because it writes into the Line objects, the list
					// afterwards holds canvas coordinates rather than master coordinates.
					line.x0 *= ((float)c.getWidth()/(float)masterSize[0]);
					line.x1 *= ((float)c.getWidth()/(float)masterSize[0]);
					line.y0 *= ((float)c.getWidth()/(float)masterSize[0]);
					line.y1 *= ((float)c.getWidth()/(float)masterSize[0]);

				}

				// Euclidean length of the segment after scaling, used only to choose between a
				// point and a line.
				float lineLength = (float) Math.sqrt((line.x0 - line.x1) * (line.x0 - line.x1)
						+ (line.y0 - line.y1) * (line.y0 - line.y1));
				// A tap gives a segment of zero length. With the round cap set in getDefaultPaint,
				// drawPoint still paints a dot as wide as the stroke.
				if (lineLength < 1) {
					// draw a small 'dot' if swipe length is less than one
					// pixel.
					c.drawPoint(line.x0, line.y0, p);
				} else {
					// draw the line
					c.drawLine(line.x0, line.y0, line.x1, line.y1, p);
				}

			}

		}

	}

	/**
	 * Base stroke paint shared by the drawing code: black, width 8, round joins and caps,
	 * dithered. Callers override color and width afterwards.
	 */
	public static Paint getDefaultPaint() {
		Paint p;
		p = new Paint();
		p.setDither(true);
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(8);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		return p;
	}

	/**
	 * Clears the wallpaper and, when tiles is at least 1, paints either the single note id or, for
	 * id -1, a grid of up to tiles result bitmaps. Each is drawn with the given alpha into a
	 * bitmap sized like the current wallpaper. It then stores a sample pixel of the new wallpaper
	 * in ourWallPaperPix for checkWallpaperCompetence to compare against. Any failure is logged
	 * and the cursor and adapter are closed.
	 */
	@SuppressLint({ "ServiceCast", "NewApi" })
	public static void generateWallpaper(Context context, long id, int alpha, int tiles){
		Bitmap wallPaper;
		// Created up front so the catch block can close it whichever step fails.
		DataAdapter data = new DataAdapter();
		Cursor cur = null;
		try {
			WallpaperManager wpManager = WallpaperManager.getInstance(context);
			// Runs before the tiles check, so a call with tiles 0 only clears the wallpaper and
			// paints nothing.
			wpManager.clear();
			if(tiles >= 1) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				int screenWidth = size.x;
				int screenHeight = size.y;
				
				Drawable currentWallpaper = wpManager.getDrawable();
				// Measured after clear(), so the size comes from the wallpaper that clear() leaves
				// in place. This size becomes the size of the new wallpaper bitmap.
				int maxWallpaperSizeX = currentWallpaper.getMinimumWidth();
				int maxWallpaperSizeY = currentWallpaper.getMinimumHeight();
				
				// with the TouchWiz launcher, use the device's screen resolution
				if(DetectHomeScreen.hasThatHome("com.sec.android.app.twlauncher")){
					// In this case the screen size replaces the measured size, so the new bitmap
					// exactly fills the display.
					wpManager.suggestDesiredDimensions(screenWidth, screenHeight);
					maxWallpaperSizeX = screenWidth;
					maxWallpaperSizeY = screenHeight;
				}

				// Bitmaps are drawn into a transparent ARGB bitmap, so the areas outside the notes
				// stay transparent.
				wallPaper = Bitmap.createBitmap(maxWallpaperSizeX, maxWallpaperSizeY, Bitmap.Config.ARGB_8888);
				wallPaper.setDensity(DisplayMetrics.DENSITY_HIGH);
				Canvas c = new Canvas(wallPaper);
				Matrix m = new Matrix();
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				// The same alpha applies to every bitmap drawn through p; with the preference
				// default of 128 passed in by renderAndSaveNoteAndPreview, the notes come out
				// about half opaque.
				p.setAlpha(alpha);
				// An id of -1 means a grid of several notes; any other id draws just that note's
				// result file.
				if(id == -1){
					// if height > width we have to deduct the UI Height
					// from the height
					if(screenHeight > screenWidth){
						final float UI_HEIGHT = 60.0f;
						// Example: a 1080 by 1920 portrait screen is treated as 1080 by 1860. This
						// applies only to the grid; the single-note branch uses the full height.
						screenHeight -= UI_HEIGHT;
					}

					// Starting scale fits one master-sized note across the full screen width.
					float scale = (float)screenWidth/(float)masterSize[0];
					// Divides the screen height in master heights by that scale to get how many
					// notes fit vertically, then takes the square root of tiles over that.
					// Example: 1080 by 1860 gives scale 2.358 and a ratio of 1.938, and 4 tiles
					// give sqrt(2.064), so xCount 1.
					int xCount = (int) (float) Math.sqrt((float)tiles/((float)screenHeight/(float)masterSize[1]/scale));
					// Guards against 0 columns when the screen is tall compared with the tile
					// count.
					if(xCount < 1) xCount = 1;
					// Rounded-up division: 4 tiles in 1 column need 4 rows, and 4 tiles in 3
					// columns need (4+3-1)/3 = 2 rows.
					int yCount = (int)(((float)tiles + (float)xCount - 1f)/(float)xCount);
					
					// Tries one more column as well, because the truncated square root can pick
					// too few columns.
					int altXCount = xCount + 1;
					int altYCount = (int)(((float)tiles + (float)altXCount - 1f)/(float)altXCount);
					// Each scale is the largest that fits both the columns across the width and
					// the rows down the height. In the 1080 by 1860 example, 1 by 4 gives
					// min(2.358, 1.142) = 1.142, and 2 by 2 gives min(1.179, 2.285) = 1.179.
					float scale1 = Math.min((float)screenWidth/(float)masterSize[0]/(float)xCount, (float)screenHeight/(float)masterSize[1]/(float)yCount);
					float scale2 = Math.min((float)screenWidth/(float)masterSize[0]/(float)altXCount, (float)screenHeight/(float)masterSize[1]/(float)altYCount);
					
					// The layout with the larger tiles wins, so the example uses 2 columns and 2
					// rows at scale 1.179.
					if(scale2 > scale1){
						scale = scale2;
						yCount = altYCount;
						xCount = altXCount;
					} else {
						scale = scale1;
					}					
					
					m.setScale(scale, scale);
					// Centers the grid inside the wallpaper bitmap rather than the screen.
					// Example: 2 columns at 1.179 span 1080 pixels, so in a 2160-wide wallpaper
					// the grid starts at x 540.
					m.postTranslate((maxWallpaperSizeX - masterSize[0]*scale*(float)xCount)/2.0f, (maxWallpaperSizeY - masterSize[1]*scale*(float)yCount)/2.0f);
					data.open(true);
					cur = data.fetchAllBotherMeNotesSorted();
					// Tiles are filled starting at the cursor's last row and walking back toward
					// the first.
					cur.moveToLast();
					for(int i = 0; i < tiles; ++i){
						DataAdapter.BotherMeNoteInfo noteInfo = DataAdapter.createBotherMeNoteInfoFromCursor(cur);
						// Any decode or draw failure here jumps to the catch below, so setBitmap
						// is skipped and the wallpaper stays cleared.
						Bitmap photo = BitmapFactory.decodeFile(data.getFileStreamPath(DataAdapter.getResultFileName(noteInfo.getId())).getAbsolutePath());
						c.drawBitmap(photo, m, p);
						// Steps right by the drawn bitmap's own scaled width, so each tile's size
						// follows its result file rather than masterSize.
						m.postTranslate((float)photo.getWidth()*scale, 0f);
						// After the last column of a row, moves back by xCount tile widths and
						// down one tile height to start the next row.
						if(i % xCount == xCount - 1){
							m.postTranslate((float)(-photo.getWidth()*xCount)*scale, (float)photo.getHeight()*scale);
						}
						// Stops when the first row is reached, so with fewer notes than tiles the
						// remaining grid cells stay empty.
						if(cur.isFirst()) break;
						cur.moveToPrevious();
					}
					cur.close();
					data.close();
				} else {
					Bitmap photo = BitmapFactory.decodeFile(data.getFileStreamPath(DataAdapter.getResultFileName(id)).getAbsolutePath());
					// Fits the note inside the full screen. Example: a 458 by 407 result on a 1080
					// by 1920 screen gives min(2.358, 4.717) = 2.358, so it is drawn 1080 by 960.
					float scale = Math.min((float)screenWidth/(float)photo.getWidth(), (float)screenHeight/(float)photo.getHeight());

					m.setScale(scale, scale);
					// Centers the scaled note in the wallpaper bitmap, which can be larger than
					// the screen.
					m.postTranslate((maxWallpaperSizeX - photo.getWidth()*scale)/2.0f, (maxWallpaperSizeY - photo.getHeight()*scale)/2.0f);
					c.drawBitmap(photo, m, p);
				}

				// Comes after all drawing so that a failure in drawing leaves the cleared
				// wallpaper instead of a partial one.
				wpManager.setBitmap(wallPaper);

				// remember a sample pixel of our wallpaper to detect later whether it was replaced
				Drawable wallpaperDrawable = wpManager.peekDrawable();
				BitmapDrawable wallpaperBitmapDrawable;
				Bitmap wallpaperBitmap;
				int ourPix = 0xff000000;
				// Reads the sample back from the manager rather than from wallPaper, so it is
				// taken the same way checkWallpaperCompetence takes it later. Wallpapers no larger
				// than 299 pixels in either direction keep the fallback 0xff000000, the same
				// fallback the check uses.
				if(wallpaperDrawable != null && (wallpaperBitmapDrawable = (BitmapDrawable)wallpaperDrawable) != null && (wallpaperBitmap = wallpaperBitmapDrawable.getBitmap()) != null && wallpaperBitmap.getHeight() > 299 && wallpaperBitmap.getWidth() > 299 ) {
					ourPix = wallpaperBitmap.getPixel(299, 299);
				} 

				Log.d(TAG, "generateWallpaper(): ourPix="+Integer.toHexString(ourPix));

				// apply() updates the in-memory preferences at once and writes to disk later, so a
				// following check in the same process already sees the new sample.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ourWallPaperPix", ourPix).apply();
			}
		} catch (Throwable e) {
			// Closes the cursor only if the query was reached, then closes the adapter, so a
			// failed tiling run does not leave them open.
			Log.d(TAG,"generateWallpaper(): "+e); 
			if(cur != null)
				cur.close();
			data.close();
		} 
	}


	/**
	 * Resets the wallpaper preferences to wallpaperId -1 and wallpaperTiles 0 when the app's
	 * wallpaper no longer seems to be in place. That is the case when a live wallpaper is set, no
	 * wallpaper bitmap can be read, or the pixel at (299, 299) differs from the stored sample. It
	 * does nothing unless tiles are enabled and, from API 23 on, READ_EXTERNAL_STORAGE has been
	 * granted.
	 */
	static void checkWallpaperCompetence() {
		WallpaperManager wpManager;
		BitmapDrawable wallpaperBitmapDrawable;
		Bitmap wallpaperBitmap;
		Drawable wallpaperDrawable;
		SharedPreferences prefData;
		SharedPreferences.Editor prefsEditor;
		int ourPix;
		int currentPix = 0;
		int tiles;

		prefData = PreferenceManager.getDefaultSharedPreferences(App.getContext());

		// Tiles of 0 mean no app wallpaper was requested, so there is nothing to check; the
		// permission test applies only from API level 23 (M).
		if((tiles = prefData.getInt("wallpaperTiles", 0)) > 0 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || App.getContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {

			wpManager = (WallpaperManager)App.getContext().getSystemService(Context.WALLPAPER_SERVICE);

			wallpaperDrawable = wpManager.peekDrawable();

			// The default 0xfe000000 differs from the 0xff000000 fallback below, so if no sample
			// was ever stored a readable wallpaper almost always counts as a mismatch.
			ourPix = prefData.getInt("ourWallPaperPix", 0xfe000000);

			// Mirrors the sampling in generateWallpaper: a missing bitmap, or one no larger than
			// 299 in either direction, gives 0xff000000 on both sides, so two such reads compare
			// equal.
			if(wallpaperDrawable == null || (wallpaperBitmapDrawable = (BitmapDrawable)wallpaperDrawable) == null || (wallpaperBitmap = wallpaperBitmapDrawable.getBitmap()) == null || wallpaperBitmap.getHeight() <= 299 || wallpaperBitmap.getWidth() <= 299 ) {
				currentPix = 0xff000000;
			} else {
				currentPix = wallpaperBitmap.getPixel(299, 299);
			}


			Log.d(TAG, "checkWallpaperCompetence(): ourPix="+Integer.toHexString(ourPix)+", currentPix="+Integer.toHexString(currentPix));

			// A non-null WallpaperInfo means a live wallpaper is active.
			WallpaperInfo wallpaperInfo = wpManager.getWallpaperInfo();

			// A stored sample equal to 0x00ffffff turns the whole reset off. Otherwise any one of
			// the three conditions triggers it. Example: stored 0xff336699 against a current
			// 0xff000000 resets the preferences.
			if(ourPix != 0x00ffffff && (wallpaperInfo != null || wallpaperDrawable == null || (currentPix != ourPix))) {

				// we have to fallback to the app in the following cases:
				// 1. It is in fact a live wallpaper as denoted by a non-null wallpaperInfo
				// 2. Our wallpaper is not applied.
				prefsEditor = prefData.edit();
				prefsEditor.putLong("wallpaperId", -1); // select app for wallpaper
				prefsEditor.putInt("wallpaperTiles", 0); // do not tile
				// Because apply() changes the in-memory values at once,
				// renderAndSaveNoteAndPreview reads the reset values right after this call.
				prefsEditor.apply();

			}

		}

	}


	/**
	 * Writes the result and preview files for one note and returns the preview-sized bitmap, or
	 * null when rendering fails. A photo-only note (sheet type -1 with a photo) returns early. It
	 * skips the wallpaper check and regeneration and returns the bitmap that was written to the
	 * preview file.
	 */
	public static Bitmap renderAndSaveNoteAndPreview(Context context, DataAdapter data, DataAdapter.BotherMeNoteInfo noteInfo) {
		int templateIndex;
		Bitmap result;

		// Wraps the single note in a one-element array so renderBotherMeNote draws one sheet, with
		// this note as both base and top.
		DataAdapter.BotherMeNoteInfo noteInfos[] = new DataAdapter.BotherMeNoteInfo[1];

		noteInfos[0] = noteInfo;

		// A sheet type of -1 without a photo does not return here; it falls through to the normal
		// template render below.
		if((templateIndex = noteInfo.getSheetType()) == -1){
			if(noteInfo.hasPhoto()){
				// Get bitmap from file and compose Bitmap from it
				result = App.decodeFile(data.getDataPath()+File.separator+DataAdapter.getPhotoFileName(noteInfo.getId()), 500);

				FileOutputStream thumbOut = null;
				try {
					thumbOut = data.openResultFileOutput(noteInfo.getId());
					// PNG is lossless, so the quality value 100 has no effect on the output.
					result.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
				} catch (Exception e) {
					Log.d(TAG, "renderAndSaveNoteAndPreview3(): "+e);
				} finally {
					if (thumbOut != null) {
						try {
							thumbOut.close();
						} catch (IOException e) {}
					}
				}

				// The photo file is decoded a second time with the size argument 96 for the
				// preview, and that second bitmap is the one returned.
				result = App.decodeFile(data.getDataPath()+File.separator+DataAdapter.getPhotoFileName(noteInfo.getId()), 96);

				thumbOut = null;
				try {
					thumbOut = data.openPreviewFileOutput(noteInfo.getId());
					result.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
				} catch (Exception e) {
					Log.d(TAG, "renderAndSaveNoteAndPreview4(): "+e);
				} finally {
					if (thumbOut != null) {
						try {
							thumbOut.close();
						} catch (IOException e) {}
					}
				}

				return result;		
			}
		}
		// A null result means the template could not be loaded, the bitmap could not be allocated
		// or the note array was invalid; no files are written in that case.
		result = renderBotherMeNote(context, data, noteInfos);
		if(result == null) {
			Log.d(TAG, "renderAndSaveNoteAndPreview(): renderBotherMeNote failed");
			return null;
		}

		FileOutputStream photoResultOut = null;
		try {
			photoResultOut = data.openResultFileOutput(noteInfo.getId());
			result.compress(Bitmap.CompressFormat.PNG, 100, photoResultOut);
		} catch (Exception e) {
			Log.d(TAG, "renderAndSaveNoteAndPreview1(): "+e);
		} finally {
			if (photoResultOut != null) {
				try {
					photoResultOut.close();
				} catch (IOException e) {}
			}
		}

		// Preview size follows the display density: at density 2.0 it is 192 by 170 pixels, at 3.0
		// it is 288 by 255. The false flag turns bitmap filtering off while scaling.
		Bitmap thumb = Bitmap.createScaledBitmap(result, (int)(context.getResources().getDisplayMetrics().density*96.0f), (int)(context.getResources().getDisplayMetrics().density*85.0f), false);
		// From here result refers to the preview; the full-size bitmap is only kept in the result
		// file.
		result = thumb;

		photoResultOut = null;
		try {
			photoResultOut = data.openPreviewFileOutput(noteInfo.getId());
			result.compress(Bitmap.CompressFormat.PNG, 100, photoResultOut);
		} catch (Exception e) {
			Log.d(TAG, "renderAndSaveNoteAndPreview2(): "+e);
		} finally {
			if (photoResultOut != null) {
				try {
					photoResultOut.close();
				} catch (IOException e) {}
			}
		}

		// Runs before the preferences are read, so a reset made by the check (tiles 0, id -1)
		// already applies to the decision below.
		checkWallpaperCompetence();

		SharedPreferences prefData;
		prefData = PreferenceManager.getDefaultSharedPreferences(context);
		long wpId = prefData.getLong("wallpaperId", -1);
		// 128 is the default alpha when none was saved, about half opaque.
		int wpAlpha = prefData.getInt("wallpaperAlpha", 128);
		int wpTiles = prefData.getInt("wallpaperTiles", 0);

		// && binds tighter than ||, so this means: any grid of 2 or more tiles, or this note is
		// the chosen wallpaper, or a 1-tile grid is selected. Example: tiles 1 with wallpaperId 42
		// while saving note 17 does not regenerate; after a reset to tiles 0 and id -1 nothing
		// regenerates either.
		if(wpTiles > 1 || wpId == noteInfo.getId() || wpTiles == 1 && wpId == -1){
			generateWallpaper(context, wpId, wpAlpha, wpTiles);
		} 

		return thumb;
	} 

	/**
	 * Convenience overload with a transparent background, used when saving the result file.
	 */
	public static Bitmap renderBotherMeNote(Context context, DataAdapter data, DataAdapter.BotherMeNoteInfo[] noteInfos) {
		return renderBotherMeNote(context, data, noteInfos, false);
	}



	/**
	 * Builds a new ARGB copy of the sheet pixel by pixel, using an integer RGB to HSV conversion
	 * and the HSV to color conversion in ChooseSheetColorActivity.
	 */
	public static Bitmap getColoredBitmap(Bitmap sheetBitmap, int color, boolean adjustSaturation, int targetSaturation, float ageInDays) {

		// Returns a copy of the sheet whose hue is shifted by 'color'. When
		// adjustSaturation is true, hue, saturation and brightness of all
		// non-transparent or colored pixels are replaced by 'color',
		// targetSaturation and full brightness; otherwise the saturation is
		// blended with targetSaturation. Aged notes lose saturation and
		// brightness.

		Bitmap thisSheetBitmap = sheetBitmap;

		// A null sheet is passed back as null, so callers get null rather than an exception.
		if (sheetBitmap == null) {
			return sheetBitmap;
		}

		// just return the unchanged sheet if there is nothing to change
		if (color == 0 && !adjustSaturation) {
			// This early return also skips the aging step below, so the sheet comes back unchanged
			// whatever ageInDays is.
			return sheetBitmap;
		}

		int r, g, b, h, s, v, a;

		// get the bitmap width and height
		int w = sheetBitmap.getWidth();
		int h1 = sheetBitmap.getHeight();

		try {
			// If this allocation fails, the catch leaves thisSheetBitmap pointing at the input
			// sheet; a failure later in the loop returns the partly filled copy.
			thisSheetBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);

			for (int x = 0; x < w; ++x) {
				for (int y = 0; y < h1; ++y) {
					// obtain the rgb value for the position
					int pix = sheetBitmap.getPixel(x, y);
					// The top byte is alpha, so the shifts and masks split the packed ARGB int
					// into four 0 to 255 channels.
					a = pix >> 24 & 0xff;
					r = pix >> 16 & 0xff;
					g = pix >> 8 & 0xff;
					b = pix >> 0 & 0xff;

					// convert to HSV: hue in degrees, saturation and value
					// scaled to 255 for getColorFromHSV(h,s,v,a)
					if (r >= g && r >= b) {
						// Each branch takes the largest channel as the value; the +1 in the
						// divisors keeps gray pixels such as (128,128,128) from dividing by zero.
						// Example: pure red (255,0,0) gives h 0, s 255 and v 255, and that gray
						// gives h 0, s 0 and v 128.
						if (b <= g) {
							h = (g - b) * 60 / (r - b + 1);
							s = r == 0 ? 0 : 255 - b * 255 / r;
						} else {
							h = (r - b) * 60 / (r - g + 1) + 300;
							s = r == 0 ? 0 : 255 - g * 255 / r;
						}
						v = r;
					} else if (g >= r && g >= b) {
						if (b <= r) {
							h = (g - r) * 60 / (g - b + 1) + 60;
							s = g == 0 ? 0 : 255 - b * 255 / g;
						} else {
							h = (b - r) * 60 / (g - r + 1) + 120;
							s = g == 0 ? 0 : 255 - r * 255 / g;
						}
						v = g;
					} else {
						if (r <= g) {
							h = (b - g) * 60 / (b - r + 1) + 180;
							s = b == 0 ? 0 : 255 - r * 255 / b;
						} else {
							h = (r - g) * 60 / (b - g + 1) + 240;
							s = b == 0 ? 0 : 255 - g * 255 / b;
						}
						v = b;
					}

					// nearly transparent gray pixels remain as they are.
					// The hue shift is done in steps of fifteen degrees.
					if (a >= 250 || s != 0) {
						// Solid-color mode replaces hue, saturation and brightness outright, so
						// the sheet keeps only its shape and alpha.
						if (adjustSaturation) {
							h = color;
							s = targetSaturation;
							v = 255;
						} else {
							// Adding 368 and truncating to a multiple of 15 turns the shift into
							// 15-degree steps. Example: a shift of 62 gives 430/15*15 = 420, so a
							// hue of 58 becomes (58+420)%360 = 118. Shifts from -8 to 6 give 360,
							// which leaves the hue unchanged.
							h = (h + (color + 368) / 15 * 15) % 360;
							// Averages the pixel's own saturation with the target: 200 and 100
							// give 150.
							s = (s + targetSaturation) / 2;
						}
					}

					// for aged notes use grayer and darker values
					int saturationAgedGrayingFactor = 5;
					int brightnessAgedGrayingFactor = 4;

					// The age factors apply to every pixel, including those skipped by the test
					// above. Example at 10 days: saturation is multiplied by 80/130 (about 0.62)
					// and brightness by 215/255 (about 0.84). The saturation factor reaches 0 at
					// 26 days.
					s = (int) (s * (130.0f - saturationAgedGrayingFactor * ageInDays) / 130.0f);
					v = (int) (v * (255.0f - brightnessAgedGrayingFactor * ageInDays) / 255.0f);

					// Alpha is passed through unchanged from the sheet pixel, so the note keeps
					// its outline.
					pix = ChooseSheetColorActivity.getColorFromHSV(h, s, v, a);
					thisSheetBitmap.setPixel(x, y, pix);

				}
			}

		} catch (Throwable e) {
			// Logged and swallowed; the caller gets whichever bitmap thisSheetBitmap refers to at
			// this point.
			Log.d(TAG, "getColoredBitmap(): "+e);
		} 

		return thisSheetBitmap;
	}


	/**
	 * Makes a same-size copy of the sheet whose hue, saturation and brightness come mostly from
	 * the photo and whose alpha comes from the sheet. The photo is center-cropped to the sheet's
	 * aspect ratio, and the sheet's own saturation and brightness shift the result by between -32
	 * and -1.
	 */
	public static Bitmap getPhotoedBitmap(Bitmap sheetBitmap, Bitmap photoBitmap, float ageInDays){

		Bitmap thisSheetBitmap = sheetBitmap;

		if (sheetBitmap == null) {
			return sheetBitmap;
		}

		// just return the unchanged sheet if there is no photo
		if (photoBitmap == null) {
			return sheetBitmap;
		}

		int r, g, b, h, s, v, a, rp, gp, bp, ps, pv;

		// get the bitmap width and height
		int w = sheetBitmap.getWidth();
		int h1 = sheetBitmap.getHeight();

		// Photo pixels per sheet pixel, using the smaller ratio so the sheet is covered without
		// stretching. Example: a 1000 by 1000 photo on a 458 by 407 sheet gives min(2.183, 2.457)
		// = 2.183.
		double scale = Math.min((double)photoBitmap.getWidth()/(double)w, (double)photoBitmap.getHeight()/(double)h1);

		// The int cast happens before the division by 2. In the example, x gives (1000-1000)/2 = 0
		// and y gives (int)(111.4)/2 = 55, which centers the crop vertically.
		int xOffs = (int)(photoBitmap.getWidth() - w*scale) / 2;
		int yOffs = (int)(photoBitmap.getHeight() - h1*scale) / 2;

		try {
			thisSheetBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);

			for (int x = 0; x < w; ++x) {
				for (int y = 0; y < h1; ++y) {
					// obtain the rgb value for the position
					int pix = sheetBitmap.getPixel(x, y);
					a = pix >> 24 & 0xff;
					r = pix >> 16 & 0xff;
					g = pix >> 8 & 0xff;
					b = pix >> 0 & 0xff;                               

					// convert the sheet pixel to HSV
					if (r >= g && r >= b) {
						if (b <= g) {
							h = (g - b) * 60 / (r - b + 1);
							s = r == 0 ? 0 : 255 - b * 255 / r;
						} else {
							h = (r - b) * 60 / (r - g + 1) + 300;
							s = r == 0 ? 0 : 255 - g * 255 / r;
						}
						v = r;
					} else if (g >= r && g >= b) {
						if (b <= r) {
							h = (g - r) * 60 / (g - b + 1) + 60;
							s = g == 0 ? 0 : 255 - b * 255 / g;
						} else {
							h = (b - r) * 60 / (g - r + 1) + 120;
							s = g == 0 ? 0 : 255 - r * 255 / g;
						}
						v = g;
					} else {
						if (r <= g) {
							h = (b - g) * 60 / (b - r + 1) + 180;
							s = b == 0 ? 0 : 255 - r * 255 / b;
						} else {
							h = (r - g) * 60 / (b - g + 1) + 240;
							s = b == 0 ? 0 : 255 - g * 255 / b;
						}
						v = b;
					}

					// Mostly transparent gray sheet pixels skip the photo and keep the sheet's own
					// hue, saturation and brightness before the blend below.
					if (a < 250 && s == 0) {
						// the pixel is nearly transparent, keep the sheet values
						ps = s;
						pv = v;
					} else {

						// convert the corresponding photo pixel to HSV
						pix = photoBitmap.getPixel((int)(x*scale+xOffs), (int)(y*scale+yOffs));
						// Only RGB is taken from the photo; the photo's alpha is ignored and the
						// sheet's alpha a is used below.
						rp = pix >> 16 & 0xff;
						gp = pix >> 8 & 0xff;
						bp = pix >> 0 & 0xff;                               

						if (rp >= gp && rp >= bp) {
							if (bp <= gp) {
								h = (gp - bp) * 60 / (rp - bp + 1);
								ps = rp == 0 ? 0 : 255 - bp * 255 / rp;
							} else {
								h = (rp - bp) * 60 / (rp - gp + 1) + 300;
								ps = rp == 0 ? 0 : 255 - gp * 255 / rp;
							}
							pv = rp;
						} else if (gp >= rp && gp >= bp) {
							if (bp <= rp) {
								h = (gp - rp) * 60 / (gp - bp + 1) + 60;
								ps = gp == 0 ? 0 : 255 - bp * 255 / gp;
							} else {
								h = (bp - rp) * 60 / (gp - rp + 1) + 120;
								ps = gp == 0 ? 0 : 255 - rp * 255 / gp;
							}
							pv = gp;
						} else if (rp <= gp) {
							h = (bp - gp) * 60 / (bp - rp + 1) + 180;
							ps = bp == 0 ? 0 : 255 - rp * 255 / bp;
							pv = bp;
						} else {
							h = (rp - gp) * 60 / (bp - gp + 1) + 240;
							ps = bp == 0 ? 0 : 255 - gp * 255 / bp;
							pv = bp;
						}

					}

					// blend in a part of the sheet's saturation and brightness
					int newS = ps + (s / 8 - 32);
					// newS is the photo saturation plus s/8 - 32, clamped to 0..255. A fully
					// saturated sheet pixel adds 31-32 = -1, a gray one adds -32, so the sheet
					// only lowers the photo's saturation.
					if(newS > 255){
						newS = 255;
					} else if(newS < 0){
						newS = 0;
					}
					// Same blend for brightness: a white sheet pixel (v 255) lowers the photo
					// brightness by 1 and a black one (v 0) by 32, so the sheet's dark lines stay
					// faintly visible.
					int newV = pv + (v / 8 - 32);
					if(newV > 255){
						newV = 255;
					} else if(newV < 0){
						newV = 0;
					}

					// Alpha comes from the sheet pixel, so the photo only shows where the sheet is
					// opaque.
					pix = ChooseSheetColorActivity.getColorFromHSV(h, newS, newV, a);
					thisSheetBitmap.setPixel(x, y, pix);

				}
			}

		} catch (Throwable e) {
			Log.d(TAG, "getPhotoedBitmap(): "+e);
		} 

		return thisSheetBitmap;

	}

	/**
	 * Draws the sheet, then the photo on top of it, rotated, scaled and centered as the note
	 * stores it in master coordinates. With no stored placement it fits the photo into the sheet
	 * instead. Returns the input sheet when either bitmap is null.
	 */
	public static Bitmap getBitmapWithScaledPhoto(Bitmap sheetBitmap, Bitmap photoBitmap, DataAdapter.BotherMeNoteInfo info){
		Bitmap resultBitmap = sheetBitmap;
		if (sheetBitmap == null) {
			return sheetBitmap;
		}

		if (photoBitmap == null) {
			return sheetBitmap;
		}

		// get the bitmap width and height
		int w = sheetBitmap.getWidth();
		int h1 = sheetBitmap.getHeight();

		try {
			resultBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);
			Canvas rendererCanvas = new Canvas(resultBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Matrix m1 = new Matrix();
			// The identity matrix draws the sheet unchanged at the origin, as the layer under the
			// photo.
			rendererCanvas.drawBitmap(sheetBitmap, m1, paint);

			Matrix m2 = new Matrix();

			// Moves the photo's center to the origin first, so the rotation that follows turns it
			// about its own center.
			m2.setTranslate(-photoBitmap.getWidth()/2, -photoBitmap.getHeight()/2);
			m2.postRotate(info.getPhotoAngle());

			// Converts master coordinates to this sheet's pixels: a 916-wide sheet gives factor 2,
			// so a stored center of (229, 203) becomes (458, 406).
			float currentMasterSizeFactor = (float)sheetBitmap.getWidth()/(float)DrawingHelpers.masterSize[0];

			int centerX = (int)(info.getPhotoCenterX()*currentMasterSizeFactor);
			int centerY = (int)(info.getPhotoCenterY()*currentMasterSizeFactor);

			// A stored photo scale of 0.5 on that 916-wide sheet becomes 1.0.
			float scale = info.getPhotoScale()*currentMasterSizeFactor;

			// no placement stored yet: fit the photo into the sheet
			if(info.getPhotoScale() == 1f && centerX == 0f){
				// Fits the whole photo inside the sheet: a 900 by 600 photo on a 458 by 407 sheet
				// uses min(0.509, 0.678) = 0.509 and is centered at (229, 203).
				scale = Math.min((float)w/(float)photoBitmap.getWidth(), (float)h1/(float)photoBitmap.getHeight());
				centerX = w/2;
				centerY = h1/2;
			} 

			m2.postTranslate(centerX, centerY);
			// Scaling about the center after moving there keeps the photo centered on (centerX,
			// centerY) while it grows or shrinks.
			m2.postScale(scale, scale, centerX, centerY);

			rendererCanvas.drawBitmap(photoBitmap, m2, paint);

		} catch (Throwable e) {
			Log.d(TAG, "getBitmapWithScaledPhoto(): "+e);
		} 

		return resultBitmap;

	}

	/**
	 * Places the photo the same way getBitmapWithScaledPhoto does, but keeps only the parts where
	 * frameMask is opaque and then draws the sheet over it. The photo therefore shows through the
	 * transparent opening of the frame. frameMask must be at least as large as the sheet, since it
	 * is read at every sheet coordinate.
	 */
	public static Bitmap getPhotoBehindFrame(Bitmap sheetBitmap, Bitmap frameMask, Bitmap photoBitmap, DataAdapter.BotherMeNoteInfo info){

		Bitmap thisSheetBitmap = sheetBitmap;

		if (sheetBitmap == null) {
			return sheetBitmap;
		}

		// just return the unchanged sheet if there is no photo
		if (photoBitmap == null) {
			return sheetBitmap;
		}   		

		// get the bitmap width and height
		int w = sheetBitmap.getWidth();
		int h1 = sheetBitmap.getHeight();
		Bitmap scaledPhotoBitmap;

		try {

			// Intermediate layer of sheet size holding the placed photo before masking.
			scaledPhotoBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);
			Canvas rendererCanvas = new Canvas(scaledPhotoBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Matrix m2 = new Matrix();

			m2.setTranslate(-photoBitmap.getWidth()/2, -photoBitmap.getHeight()/2);
			m2.postRotate(info.getPhotoAngle());

			float currentMasterSizeFactor = (float)sheetBitmap.getWidth()/(float)DrawingHelpers.masterSize[0];

			int centerX = (int)(info.getPhotoCenterX()*currentMasterSizeFactor);
			int centerY = (int)(info.getPhotoCenterY()*currentMasterSizeFactor);

			float scale = info.getPhotoScale()*currentMasterSizeFactor;

			// no placement stored yet: fit the photo into the sheet
			if(info.getPhotoScale() == 1f && centerX == 0f){
				scale = Math.min((float)w/(float)photoBitmap.getWidth(), (float)h1/(float)photoBitmap.getHeight());
				centerX = w/2;
				centerY = h1/2;
			}

			m2.postTranslate(centerX, centerY);
			m2.postScale(scale, scale, centerX, centerY);

			rendererCanvas.drawBitmap(photoBitmap, m2, paint);

			// The masked result starts as a new transparent bitmap; failures after this point
			// return it partly filled.
			thisSheetBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);

			for (int x = 0; x < w; ++x) {
				for (int y = 0; y < h1; ++y) {
					// take the photo color with the alpha of the frame mask
					int pix = scaledPhotoBitmap.getPixel(x, y);
					// Keeps the photo's RGB and replaces its alpha with the mask's alpha at the
					// same pixel. A mask alpha of 0 hides the photo there, 255 shows it fully.
					pix &= 0x00ffffff;
					int alpha = (frameMask.getPixel(x, y) >> 24) & 0xff;

					pix |= alpha << 24;

					thisSheetBitmap.setPixel(x, y, pix);

				}
			}

			// The sheet is drawn last with an identity matrix, so the frame artwork covers the
			// photo wherever the sheet is opaque.
			Matrix m1 = new Matrix();
			rendererCanvas = new Canvas(thisSheetBitmap);
			rendererCanvas.drawBitmap(sheetBitmap, m1, paint);


		} catch (Throwable e) {
			Log.d(TAG, "getPhotoBehindFrame(): "+e);
		} 

		return thisSheetBitmap;

	}



	/**
	 * Cuts the photo to the shape of frameBitmap's opaque area and draws it over a copy of the
	 * sheet. The photo is center-cropped to the bounding box of that area and takes its alpha from
	 * the frame pixel there. With no photo, the area is filled with white RGB at the frame's
	 * alpha. frameBitmap must not be null.
	 */
	public static Bitmap getFramedBitmap(Bitmap sheetBitmap, Bitmap frameBitmap, Bitmap photoBitmap) {

		if (sheetBitmap == null) {
			return sheetBitmap;
		}

		Bitmap thisSheetBitmap = sheetBitmap;

		// get the bitmap width and height
		int w = sheetBitmap.getWidth();
		int h1 = sheetBitmap.getHeight();

		Bitmap thisFrameBitmap = frameBitmap;

		// Frame width over sheet width; a frame wider than the sheet is drawn down to sheet size
		// first, so after that the ratio is treated as 1.
		float frameScaleFactor = (float)frameBitmap.getWidth()/w;
		// Example: a 916-wide frame on a 458-wide sheet gives 2.0 and is drawn at 0.5 into a
		// sheet-sized bitmap. Frames no wider than the sheet are used as they are.
		if(frameScaleFactor > 1.0f){
			thisFrameBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			m.postScale(1/frameScaleFactor, 1/frameScaleFactor);
			Canvas rendererCanvas = new Canvas(thisFrameBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			rendererCanvas.drawBitmap(frameBitmap, m, paint);
		}

		// get a bounding box for the available writable area by fishing for
		// the smallest rectangle that contains all non-transparent pixels. Only
		// alpha is relevant.

		int frameTransparentAreaLeft = thisFrameBitmap.getWidth();
		int frameTransparentAreaTop = thisFrameBitmap.getHeight();
		int frameTransparentAreaRight = 0;
		int frameTransparentAreaBottom = 0;

		// Scans every frame pixel, so the cost grows with the frame's area; only alpha above 0
		// counts as part of the area.
		for(int x = 0; x < thisFrameBitmap.getWidth(); ++x){
			for(int y = 0; y < thisFrameBitmap.getHeight(); ++y){
				if(((thisFrameBitmap.getPixel(x, y)>>24)&255) > 0){
					if(x < frameTransparentAreaLeft){
						frameTransparentAreaLeft = x;
					} else if (x > frameTransparentAreaRight){
						frameTransparentAreaRight = x;
					}
					if(y < frameTransparentAreaTop){
						frameTransparentAreaTop = y;
					} else if (y > frameTransparentAreaBottom){
						frameTransparentAreaBottom = y;
					}
				}
			}
		}

		// Inclusive bounds, hence the +1: opaque pixels from x 83 to 375 give a width of 293.
		int frameTransparentAreaWidth = frameTransparentAreaRight - frameTransparentAreaLeft + 1;
		int frameTransparentAreaHeight = frameTransparentAreaBottom - frameTransparentAreaTop + 1;

		// 1.0 after the downscale above; for a frame narrower than the sheet it is below 1, e.g.
		// 229 over 458 gives 0.5.
		double photoScaleFactor = (double)thisFrameBitmap.getWidth()/(double)sheetBitmap.getWidth();

		double scale = 1;
		int xOffs = 0;
		int yOffs = 0;

		if(photoBitmap != null){
			// Center-crops the photo to the box: a 600 by 400 photo in a 293 by 293 box uses
			// min(2.048, 1.365) = 1.365.
			scale = Math.min((double)photoBitmap.getWidth()/(double)frameTransparentAreaWidth, (double)photoBitmap.getHeight()/(double)frameTransparentAreaHeight);

			// In that example the crop starts at x (600-400)/2 = 100 and y 0, so the middle of the
			// photo fills the box.
			xOffs = (int)(photoBitmap.getWidth() - (double)frameTransparentAreaWidth*scale) / 2;
			yOffs = (int)(photoBitmap.getHeight() - (double)frameTransparentAreaHeight*scale) / 2;
		} 

		try {
			thisSheetBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);
			Canvas rendererCanvas = new Canvas(thisSheetBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Matrix m = new Matrix();

			rendererCanvas.drawBitmap(sheetBitmap, m, paint);

			Bitmap scaledPhotoBitmap = Bitmap.createBitmap(w, h1, Bitmap.Config.ARGB_8888);

			// The loops cover the box in sheet pixels: with ratio 0.5 a 293-wide frame box spans
			// 586 sheet pixels.
			for(int xRel = 0; xRel < (int)((double)frameTransparentAreaWidth/photoScaleFactor); xRel++){
				for(int yRel = 0; yRel < (int)((double)frameTransparentAreaHeight/photoScaleFactor); yRel++){

					int photoPixel;
					if(photoBitmap != null){
						// Photo pixels per sheet pixel within the box, combining the crop scale
						// with the frame-to-sheet ratio.
						double photoStep = scale*photoScaleFactor;
						int xRef = (int)((double)xRel*photoStep+xOffs);
						int yRef = (int)(photoStep*(double)yRel+yOffs);

						photoPixel = photoBitmap.getPixel(xRef, yRef);
					} else {
						// Without a photo only the RGB white is used; the alpha below comes from
						// the frame.
						photoPixel = 0x00ffffff;
					}

					// Writes at the box origin converted to sheet pixels plus the offset, and
					// takes the alpha from the frame pixel at the matching frame position. With
					// ratio 0.5, sheet offset 10 reads frame pixel left+5. The photo's own alpha
					// is dropped.
					scaledPhotoBitmap.setPixel((int)((double)frameTransparentAreaLeft/photoScaleFactor)+xRel, (int)((double)frameTransparentAreaTop/photoScaleFactor)+yRel, ((thisFrameBitmap.getPixel((int)((double)xRel*photoScaleFactor+(double)frameTransparentAreaLeft), (int)((double)yRel*photoScaleFactor+(double)frameTransparentAreaTop))>>24)&0x000000ff)<<24 | photoPixel & 0x00ffffff);


				}
			}

			// The masked photo layer is drawn over the sheet copy, so inside the frame's area it
			// covers the sheet.
			rendererCanvas.drawBitmap(scaledPhotoBitmap, m, paint);


		} catch (Throwable e) {
			Log.d(TAG, "getFramedBitmap(): "+e);
		} 

		return thisSheetBitmap;

	}


	/**
	 * Builds one note's sheet: for sheet type -1 it uses baseSheet as is, otherwise it recolors
	 * the template by the note's hue, saturation and age. If the note has a photo, it merges it by
	 * one of four routes chosen by hasScaledPhoto and by whether a mask exists. Without a photo, a
	 * masked template still gets its opening filled through getFramedBitmap.
	 */
	public static Bitmap getSheetBitmap(DataAdapter data, Bitmap baseSheet, Bitmap baseSheetMask, DataAdapter.BotherMeNoteInfo noteInfo) {   	

		Bitmap result;

		boolean solidColor = noteInfo.hasSolidColor();
		int targetSaturation = noteInfo.getTargetSaturation();

		// Sheet type -1 skips the recoloring, so no hue or age change is applied to this layer.
		if(noteInfo.getSheetType() == -1) {
			result = baseSheet;
		} else {
			// calculate paint color for base sheet
			int paintColor = noteInfo.getHueValue();

			// Solid color passes the hue itself; the tinted mode below passes the hue relative to
			// the template's own hue.
			if (solidColor)
				result = getColoredBitmap(baseSheet, paintColor, true, targetSaturation, noteInfo.getAgeInDays());
			else {
				int templateHue = TemplateManager.getHueValue(noteInfo.getSheetType());
				// Example: a note hue of 120 on a template hue of 58 gives a shift of 62, which
				// getColoredBitmap rounds to a 60-degree shift.
				result = getColoredBitmap(baseSheet, paintColor - templateHue, false, targetSaturation, noteInfo.getAgeInDays());
			}
		}

		if (noteInfo.hasPhoto()) {
			FileInputStream bmIn = null;
			try {

				// photo exists. Now get the photo from local storage and put it into compound bitmap.
				File photo = data.getPhotoFile(noteInfo.getId());
				// The whole photo file is read into a buffer sized by the file's length and then
				// decoded from memory.
				byte[] byteBuffer = new byte[(int) photo.length()];
				bmIn = data.openPhotoFileInput(noteInfo.getId());
				bmIn.read(byteBuffer);

				ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer); 
				Bitmap photoBitmap = BitmapFactory.decodeStream(bais);

				// Scaled photos keep the note's stored placement, either over the sheet or behind
				// a masked frame.
				if(noteInfo.hasScaledPhoto()){
					if(baseSheetMask == null){
						result = getBitmapWithScaledPhoto(result, photoBitmap, noteInfo);
					} else {
						result = getPhotoBehindFrame(result, baseSheetMask, photoBitmap, noteInfo);
					}
				} else  {
					if(baseSheetMask == null){
						// This route works from the uncolored baseSheet and takes hue and most of
						// saturation and brightness from the photo.
						result = getPhotoedBitmap(baseSheet, photoBitmap, noteInfo.getAgeInDays());
					} else {
						// Unscaled photos on masked templates are cropped into the frame opening
						// and drawn over the recolored sheet.
						result = getFramedBitmap(result, baseSheetMask, photoBitmap);
					}
				}

			} catch (Throwable e) {
				// Any failure while reading or merging the photo is logged, and the sheet computed
				// so far is returned.
				Log.d(TAG, "getSheetBitmap(): "+e);
			} finally {
				if (bmIn != null) {
					try {
						bmIn.close();
					} catch (IOException e) {}
				}
			}     	    
		} else {
			// Without a photo, a masked template still has its opening filled with white at the
			// mask's alpha.
			if(baseSheetMask != null) result = getFramedBitmap(result, baseSheetMask, null);
		}

		return result;

	}

	/**
	 * Builds a share image from a note's saved file: the note on a white background with a
	 * 50-pixel strip below carrying an icon, a small caption line and the app name. Any failure is
	 * swallowed and returns null if it happens before the bitmap exists, or the partly drawn
	 * bitmap after that.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getPoweredByFromResultBitmap(long noteId){
		DataAdapter data;
		Bitmap base, result = null;
		Canvas c;

		try {

			data = new DataAdapter();
			data.open(true);
			// get the DataAdapter.BotherMeNoteInfo
			DataAdapter.BotherMeNoteInfo noteInfo;
			// The note is fetched and the adapter closed at once; only file paths are needed from
			// it afterwards.
			noteInfo = data.fetchBotherMeNote(noteId);
			data.close();

			// get the bitmap for the note
			if(noteInfo.getSheetType() == -1 && noteInfo.hasPhoto()){
				// for photos, the result is the photo itself not the base layer
				base = BitmapFactory.decodeFile(data.getFileStreamPath(DataAdapter.getPhotoFileName(noteId)).getAbsolutePath());
			} else {
				base = BitmapFactory.decodeFile(data.getFileStreamPath(DataAdapter.getResultFileName(noteId)).getAbsolutePath());
			}
			// Extra 50 pixels of height hold the footer below the note.
			result = Bitmap.createBitmap(base.getWidth(), base.getHeight()+50, Bitmap.Config.ARGB_8888);
			c = new Canvas(result);
			c.drawColor(Color.WHITE);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Drawn at its own size at the top left, over the white fill.
			c.drawBitmap(base, null, new Rect(0, 0, base.getWidth(), base.getHeight()), paint);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDensity = DisplayMetrics.DENSITY_HIGH;
			// inSampleSize 4 decodes the icon at a quarter of its width and height, and the rect
			// below then stretches it to 64 by 64.
			options.inSampleSize = 4;

			// note stack icon in the lower left corner
			c.drawBitmap(BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.notestack, options), null, new Rect(1, base.getHeight()-15, 65, base.getHeight()+49), paint);

			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			textPaint.setTextAlign(Paint.Align.LEFT);
			int xOffs = 68;
			int textSizeY;
			// The two cases meet at width 308, where (308-68)/6 = 40. Example: a 229-wide note
			// gives (229-68)/6 = 26.
			if(base.getWidth() < 308) {
				textSizeY = (base.getWidth() - xOffs)/6;
			} else {
				textSizeY = 40;
			}

			// Ensures the half-size caption line is still at least 3 pixels.
			if(textSizeY < 6) textSizeY = 6; // ensure a reasonable minimum pixel size of the font
			textPaint.setTextSize(textSizeY/2);
			// The caption uses half the size, with its baseline textSizeY above the name line: for
			// 26 it sits at base height + 20 at size 13.
			c.drawText("Powered by", xOffs, base.getHeight()+46-textSizeY, textPaint);

			textPaint.setTextSize(textSizeY);
			c.drawText(App.getContext().getResources().getString(R.string.app_name), xOffs, base.getHeight()+47, textPaint);

		} catch (Throwable e) {
		}

		// Null when any step before the bitmap was created failed, for example a missing file that
		// decodes to null.
		return result;
	}

	/**
	 * Lays out text (the note's text, or the error text in its place) in the template's writable
	 * area with the note's font, scaled from masterSize to the canvas width. thisMatrix is changed
	 * in place and applied to the canvas.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("RtlHardcoded")
	public static void renderTextOnIt(Canvas c, DataAdapter.BotherMeNoteInfo noteInfo, Matrix thisMatrix, String text){
		// add note text
		int foregroundColor;
		// The text color is the note's own color; the aging applied to strokes is not applied
		// here.
		foregroundColor = noteInfo.getPaintColor();

		int sheet = noteInfo.getSheetType();
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setColor(foregroundColor);
		String path = null;
		int fontType = noteInfo.getFontType();
		int ts = noteInfo.getFontSize(); 
		int align = noteInfo.getFontAlign();
		int tw;
		float scale = c.getWidth()/(float)masterSize[0];
		// ts is an int, so the scaled size is truncated: a font size of 30 on a 916-wide canvas
		// becomes 60, and 45 on a 229-wide canvas becomes 22.
		ts *= scale;

		textPaint.setTextSize(ts);
		// Wrapping width in canvas pixels: a writable width of 418 becomes 836 on a 916-wide
		// canvas.
		tw = (int)(TemplateManager.getWritableAreaWidth(sheet)*scale);

		// Indexes past the built-in font arrays (16 entries) select a font file from the note's
		// stored path.
		if(fontType >= typeFace.length){
			path = noteInfo.getFontPath();
			if(path != null){
				try {
					textPaint.setTypeface(Typeface.createFromFile(path));
				} catch(Exception e) {
					// Falling back to 0 means index 0's spacing values (0.95 and 6) are used,
					// while the typeface stays the paint's default.
					fontType = 0;
				}
			} else {
				fontType = 0;
			}
		} else {
			// Index 0 has no asset, so it keeps the default typeface and gets no shadow.
			if(typeFace[fontType] != null){
				textPaint.setTypeface(Typeface.createFromAsset(App.getContext().getAssets(), typeFace[fontType]));
				// A black shadow of radius 8 is set only for the entry whose fontName starts with
				// that prefix; all other built-in fonts set radius 0.
				textPaint.setShadowLayer(fontName[fontType].startsWith("Impact")?8:0 , 0, 0, Color.BLACK);
			}
		}

		Layout.Alignment alignment;
		
		// Alignment code 1 centers, 3 uses ALIGN_NORMAL, and every other value, including 0, uses
		// ALIGN_OPPOSITE.
		if(align == 1) alignment = Layout.Alignment.ALIGN_CENTER;
		else if(align == 3){
			alignment = Layout.Alignment.ALIGN_NORMAL;
		}
		else alignment = Layout.Alignment.ALIGN_OPPOSITE;

		StaticLayout textLayout;

		// Wraps at width tw with a per-font line-spacing multiplier, no extra spacing and
		// include-pad on; fonts outside the table use a multiplier of 1.0.
		textLayout = new StaticLayout(EmojiSupport.getEmotifiedText(text, ts), textPaint, tw, alignment, fontType < lineSpaceMult.length? lineSpaceMult[fontType] : 1.0f, 0.0f, true);

		// preTranslate applies the writable-area offset in the sheet's own coordinates before the
		// existing stack transform, so the text follows the top sheet's rotation. The vertical
		// lift is int arithmetic: font offset 17 at size 60 gives 17*60/30 = 34 pixels.
		thisMatrix.preTranslate(TemplateManager.getWritableAreaX(sheet)*scale, TemplateManager.getWritableAreaY(sheet)*scale - (fontType < lineSpaceAdd.length ? lineSpaceAdd[fontType] : 0)*ts/30);
		// The matrix is replaced on the canvas, so the StaticLayout below draws in the translated
		// sheet coordinates.
		c.setMatrix(thisMatrix);

		textLayout.draw(c);
	}
	
	
	/**
	 * Stacks up to three sheets from noteInfos, entry 0 at the bottom and later ones shifted,
	 * rotated and shrunk on top. It then draws the last entry's strokes and text through the final
	 * transform. With noteInfos null it draws template 0 with a placeholder text. It returns null
	 * if the first or last entry is null, a template cannot be loaded or the bitmap cannot be
	 * allocated.
	 */
	public static Bitmap renderBotherMeNote(Context context, DataAdapter data, DataAdapter.BotherMeNoteInfo[] noteInfos, boolean whiteBackground){
		Bitmap result, baseSheet;
		Bitmap baseResultSheet;
		Bitmap baseSheetMask;
		int baseSheetIndex = 0;
		String text;
		Canvas rendererCanvas;
		int topIndex = 0;
		ArrayList paths = null;
		BitmapFactory.Options opt;
		Paint paint;
		Matrix m;

		opt = new BitmapFactory.Options();
		opt.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		
		// get the note texts and sheet types
		if(noteInfos != null){
			// The last entry supplies the text and drawing; the first entry decides the base
			// template.
			topIndex = noteInfos.length-1;
			if(noteInfos[topIndex] == null) return null;
			if(noteInfos[0] != null) baseSheetIndex = noteInfos[0].getSheetType();
			else return null;
		} 

		// Only the base sheet uses the three-argument call with true; the second and third sheets
		// use the two-argument call.
		baseSheet = TemplateManager.getSheetBitmap(context, baseSheetIndex, true);
		
		if(baseSheet == null){ 
			Log.d(TAG, "renderBotherMeNote(): getSheetBitmap failed");
			// Records the missing template so other code can read templateWasUnavailable, then
			// gives up without a bitmap.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("templateWasUnavailable", true).apply();
			return null;
		}

		// compose the result
		int w = baseSheet.getWidth();
		int h = baseSheet.getHeight();

		try {
			// Allocation can fail with an OutOfMemoryError, which is a Throwable rather than an
			// Exception, hence the broad catch.
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			Log.d(TAG,"renderBotherMeNote(): "+e);
			return null;
		} 

		rendererCanvas = new Canvas(result);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		// Filled before the sheet is drawn, so transparent parts of the template come out white
		// instead of transparent.
		if(whiteBackground){
			rendererCanvas.drawColor(Color.WHITE);
		}
		m = new Matrix();
		
		if(noteInfos != null){
			// The mask belongs to the first entry's sheet type and is null for templates without
			// one.
			baseSheetMask = TemplateManager.getMaskBitmap(context, noteInfos[0].getSheetType());				
			baseResultSheet = getSheetBitmap(data, baseSheet, baseSheetMask, noteInfos[0]);
		} else {
			baseSheetMask = null;
			baseResultSheet = baseSheet;
		}

		// The base sheet is drawn with the identity matrix at full size.
		rendererCanvas.drawBitmap(baseResultSheet, m, paint);

		// add second sheet if at least two notes are collected
		if(noteInfos != null &&  noteInfos.length >= 2){
			int sheetType = noteInfos[1].getSheetType();
			
			// reuse the previous template if the sheet type is the same
			if(sheetType != noteInfos[0].getSheetType()){
				// The template and mask are reloaded only when the type differs from the previous
				// entry; otherwise the previous ones are reused.
				baseSheet = TemplateManager.getSheetBitmap(context, sheetType);
				if(baseSheet == null) return null;
				baseSheetMask = TemplateManager.getMaskBitmap(context, sheetType);
			}

			// Each upper sheet is recolored and merged with its photo on its own, just like the
			// base.
			Bitmap base = getSheetBitmap(data, baseSheet, baseSheetMask, noteInfos[1]);

			m.setTranslate(18, 3);
			m.postRotate(3);
			// Order is translate, rotate 3 degrees about the origin, then scale 0.95. The corner
			// (0,0) ends up at about (16.9, 3.7).
			m.postScale(0.95f, 0.95f);

			rendererCanvas.drawBitmap(base, m, paint);

		}

		// add third sheet if at least three notes are collected
		if(noteInfos != null &&  noteInfos.length >= 3){
			int sheetType = noteInfos[2].getSheetType();
			
			// Compared only with the entry right below it, so a third sheet matching the first but
			// not the second is loaded again.
			if(sheetType != noteInfos[1].getSheetType()){
				baseSheet = TemplateManager.getSheetBitmap(context, sheetType);
				if(baseSheet == null) return null;
				baseSheetMask = TemplateManager.getMaskBitmap(context, sheetType);
			}

			Bitmap base = getSheetBitmap(data, baseSheet, baseSheetMask, noteInfos[2]);

			// post calls add to the second sheet's matrix, so the third sheet's net rotation is
			// 3-6 = -3 degrees and its net scale is 0.95*0.95 = 0.9025.
			m.postTranslate(8, 16);
			m.postRotate(-6);
			m.postScale(0.95f, 0.95f);
			rendererCanvas.drawBitmap(base, m, paint);

		}

		// Placeholder text, kept only when noteInfos is null.
		text = context.getResources().getString(R.string.tapToCreateNote);

		if(noteInfos != null) {
			boolean error;
			try {
				// A null text with a drawing is not an error; the drawing is still drawn and no
				// text is laid out.
				text = noteInfos[topIndex].getText();
				if(noteInfos[topIndex].hasDrawing()){
					// get the drawing paths; render an error if they cannot be obtained
					paths = data.getPathsFromDrawingFile(noteInfos[topIndex].getId());
					// A drawing note is an error only when its paths cannot be read; its text is
					// not checked.
					error = (paths == null);

				} else {
					// render an error sheet if neither text nor photo is available
					error = (text == null && !noteInfos[topIndex].hasPhoto());
					paths = null;
				}

			} catch (Exception e) {
				paths = null;
				error = true;
			}

			// The error string replaces the text on the top sheet instead of returning null.
			if(error) text = context.getResources().getString(R.string.error);
			
		}
		
		// Strokes and text share the matrix of the last sheet drawn; with a single entry it is
		// still the identity.
		rendererCanvas.setMatrix(m);
		
		// Strokes are aged with the top note's age and scaled to the canvas width.
		if(noteInfos != null && noteInfos[topIndex].hasDrawing() && paths != null) drawPaths(rendererCanvas, paths, noteInfos[topIndex].getAgeInDays(), true);
		
		// Null text, for a drawing or photo note without text, skips layout entirely.
		if(noteInfos != null && text != null)renderTextOnIt(rendererCanvas, noteInfos[topIndex], m, text);

		return result;
	}

	/**
	 * Fades a stroke color with age. RGB moves toward white by 3.57% of the remaining distance per
	 * day, and alpha drops by 1.43% per day. After 7 days a black channel becomes 63 and alpha 255
	 * becomes 229. From about 28 days on the channels stay at 255, and from 70 days on alpha stays
	 * at 0.
	 */
	public static int getAgedColor(int paintColor, float ageInDays) {
		// Despite the names, the first factor fades RGB toward white and the second lowers alpha,
		// both in percent per day.
		double saturationAgedGrayingFactor = 3.57;
		double brightnessAgedGrayingFactor = 1.43;

		int a = paintColor >> 24 & 0xff;
		int r = paintColor >> 16 & 0xff;
		int g = paintColor >> 8 & 0xff;
		int b = paintColor >> 0 & 0xff;

		// A mid channel of 128 at 14 days uses a remaining factor of 50.02, giving 255 -
		// 50.02*127/100 = 191. Only an upper clamp is needed because for nonnegative ages the
		// channel only rises.
		r = Math.min(255, (int)(255.0 - (100.0 - saturationAgedGrayingFactor * (double)ageInDays)*(255.0 - (double)r)/100.0));
		g = Math.min(255, (int)(255.0 - (100.0 - saturationAgedGrayingFactor * (double)ageInDays)*(255.0 - (double)g)/100.0));
		b = Math.min(255, (int)(255.0 - (100.0 - saturationAgedGrayingFactor * (double)ageInDays)*(255.0 - (double)b)/100.0));

		// At 14 days an alpha of 255 becomes (int)(255*79.98/100) = 203. The clamp at 0 keeps the
		// value from going negative after about 70 days.
		a = Math.max(0, (int)((double)a * (100.0 - brightnessAgedGrayingFactor * (double)ageInDays)/100.0));

		// Repacks as ARGB; shifting alpha into the top byte can make the int negative, which is
		// the normal form for colors with high alpha.
		return a << 24 | r << 16 | g << 8 | b;

	}

	/**
	 * Per-font upward shift of the first text line, indexed by fontType and scaled by font size
	 * over 30 in renderTextOnIt. It must keep as many entries as typeFace.
	 */
	static final int[] lineSpaceAdd = { 6, 11, 1, 5, 2, 6, 9, 3, 17, 6, 5, 6, 4, 4, 6, 12};
	/**
	 * Per-font line-spacing multiplier for StaticLayout, indexed by fontType; index 9's 1.15 is
	 * the only value above 1.
	 */
	static final float[] lineSpaceMult = { 0.95f, 0.7f, 0.96f, 0.96f, 0.9f, 0.88f, 0.64f, 0.96f, 0.74f, 1.15f, 0.78f, 0.86f, 0.92f, 0.8f, 0.84f, 0.82f};

	/**
	 * Display names indexed by fontType; renderTextOnIt checks an entry's prefix to decide on a
	 * text shadow.
	 */
	static final String[] fontName = { "system default", "Segoe Print", "Lucida Calligraphy", "Eras Medium", 
		"BlackJack", "Caudex", "Coda", "Devroye",
		"Michroma", "SF Burlington Script", "Umbrage", "20db",
		"Amerika", "Capture it", "Days", "Impact" };

	/**
	 * Asset paths indexed by fontType. Entry 0 is null and keeps the default typeface. fontType
	 * values of 16 or more read a font file from the note's path instead.
	 */
	static final String[] typeFace = { null, "fonts/segoepr.ttf", "fonts/lcallig.ttf", "fonts/erasmd.ttf",
		"fonts/black_jack.ttf", "fonts/Caudex-Regular.ttf", "fonts/Coda-Heavy.ttf", "fonts/DEVROYE_.ttf",
		"fonts/Michroma.ttf", "fonts/SF_Burlington_Script.ttf", "fonts/umbrage2.ttf", "fonts/20db.otf",
		"fonts/AMERIKA_.ttf", "fonts/Capture_it.ttf", "fonts/Days.otf", "fonts/Impact.ttf"};
}
