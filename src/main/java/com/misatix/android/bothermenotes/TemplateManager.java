/*
 * Keeps the static lists of note categories and sheet templates, decides where downloaded template
 * files live, and loads template, mask and preview bitmaps for drawing. Class loading runs reInit,
 * which builds a hard-coded category list chosen by package name, adds the built-in templates from
 * DrawingHelpers.templates and picks templatePath. It then overlays the cat.txt, pics.txt and
 * flowerb.html that earlier server runs saved there. FromServerTask refreshes those three files
 * and the category previews in the background, then starts DownloadAndRenderMissingTask, which
 * fetches missing template pictures and re-renders notes whose template or result file is absent.
 * The sheet, preview and mask getters look templates up by id in sheetTemplates and fall back to
 * its first entry, trying cached "_opt" files, built-in drawables and downloaded files under
 * templatePath.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles templates + categories + preloadable strings
 */
@SuppressLint("NewApi")
public class TemplateManager {
	/**
	 * updateCategories replaces the whole list whenever a parse yields at least one row; each
	 * entry's sheets list holds the template ids shown in that category.
	 */
	public static ArrayList<Category> sheetCategories;
	/**
	 * buildCategories creates a new list, reInit fills it with built-ins and updatePics adds
	 * server templates; lookups scan it linearly by id, and several getters fall back to index 0,
	 * so it must not be empty when they run.
	 */
	public static ArrayList<Template> sheetTemplates;
	/**
	 * The server-template constructor raises this to one past the highest id it has seen.
	 */
	private static int sheetIdMaximum = DrawingHelpers.numOfSheetTypes;
	/**
	 * reInit sets this when the shorter screen side exceeds 700 px; it selects the larger download
	 * folders for pictures and masks and turns on the width checks for existing HD files.
	 */
	public static boolean wantHD;
	/**
	 * Largest template bitmap height in pixels kept in memory; reInit sets it from the shorter
	 * screen side, and downscaleThisIfNeeded shrinks anything taller.
	 */
	public static int maxLines = 407;
	/**
	 * HTML banner snippet; reInit and FromServerTask replace it with the contents of flowerb.html
	 * when that text ends with '>'.
	 */
	public static String html1800flowers = "<center><a href=\"http://click.linksynergy.com/fs-bin/click?id=YOUR_AFFILIATE_ID&offerid=216823.10003852&type=4&subid=0\"><IMG alt=\"Save up to 30% on Valentine's Day Flowers & Gifts at 1800flowers.com\" border=\"0\" src=\"http://www.opmpros.com/host/1800flowers/images/banners/promo_5_160x600.jpg\"></a><IMG border=\"0\" width=\"1\" height=\"1\" src=\"http://ad.linksynergy.com/fs-bin/show?id=YOUR_AFFILIATE_ID&bids=216823.10003852&type=4&subid=0\"></center>";

	/**
	 * A zero entry means no built-in icon, so Category.resourceId stays 0 and FromServerTask
	 * downloads a preview for that category instead; ids at or beyond the array length also keep
	 * 0. The array is initialized above the static block because reInit reads it.
	 */
	static final int[] CATicons = // resource IDs of built-in category icons, indexed by category ID
	{ 0, 0, R.drawable.general, 0, 0, 0, 0, 0,
			0, 0, R.drawable.valentines, R.drawable.saint_patricks_day, 0, R.drawable.mothersday, 0, 0, R.drawable.halloween, 0,
			0, 0, 0, 0, 0, R.drawable.frame, 0, R.drawable.reminder, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, R.drawable.humor, R.drawable.humor, 0, R.drawable.halloween, R.drawable.love_notes_promo,
			0, 0, 0, 0, R.drawable.animals, R.drawable.animals, R.drawable.chinese_new_year, 0, 0, R.drawable.saint_patricks_day, 0, R.drawable.mothers_day_promo_category,
			0, 0,
			R.drawable.umbrella_revolution, R.drawable.all_saints_day, R.drawable.guy_fawkes_night, R.drawable.selfiecat,

			R.drawable.foods, R.drawable.sofi, R.drawable.powered, R.drawable.st_georges_day,
			R.drawable.miscellaneous, R.drawable.holiday, R.drawable.summer, R.drawable.drinks, R.drawable.flags, R.drawable.mothers_day_uk };

	/**
	 * The null initializer sits above the static block, so it runs before reInit sets the path; an
	 * initializer placed below the block would run afterwards and overwrite the chosen path.
	 */
	private static String templatePath = null;
	static {
		// Runs once when the class loads, so App.getContext() must already return a context the
		// first time any member of this class is used.
		reInit();
	}

	/**
	 * An existing category list is kept, but the template list always starts empty, so reInit has
	 * to add the built-in templates after this call and before any lookup.
	 */
	static void buildCategories(String sheetsResources) {
		//init categories...
		if (sheetCategories == null)
			sheetCategories = new ArrayList<>();
		//...and templates
		sheetTemplates = new ArrayList<>();

		//parse cat.txt or CATarray, compile category info
		updateCategories(sheetsResources);
	}

	/**
	 * Update caregories. Accept defaults and server category info, whereby second one dominates over the first one.
	 */
	static void updateCategories(String sheetsResources) //replacing the categories via lines like "id,name,url,sheet,sheet,..." (loaded cat.txt or hardcoded CATarray)
	{
		// Each line has the form 'id,name,url,sheet,sheet,...'; the regex treats any run of CR and
		// LF as one break, so blank lines vanish. Numbers are parsed without trimming, so a stray
		// space throws NumberFormatException out of this method; the callers catch it and delete
		// the source file.
		String[] categoriesText = sheetsResources.split("[\\r\\n]+");  //splits into lines
		String[] catRow;
		List<Integer> catSheets;
		ArrayList<Category> tmpSheetCategories = new ArrayList<>(); //tmp in this update round
		int f, catId, h, i;

		for (f = 0; f < categoriesText.length; f++) {
			catRow = categoriesText[f].split(",");
			// A row needs at least one sheet id after the three header fields; shorter rows,
			// including a header alone, are skipped. A name cannot contain a comma because the row
			// is split on commas.
			if (catRow.length > 3) {
				catId = Integer.parseInt(catRow[0]); //category ID;
				catSheets = new ArrayList<>(); //records of category's contents
				for (h = 3; h < catRow.length; h++) {
					i = Integer.parseInt(catRow[h]);
					catSheets.add(i);
				}
				// The Category constructor turns an empty url field into null, and FromServerTask
				// tests for null before it downloads a preview.
				Category cuTmp = new Category(catId, catRow[1], catRow[2], catSheets); //name on (catRow[1]) url on (catRow[2])
				// Example: category 10 gets CATicons[10], a built-in drawable, while category 4
				// hits a zero entry and category 70 lies past the end; both of those keep
				// resourceId 0.
				if (catId < CATicons.length) {
					cuTmp.resourceId = CATicons[catId];
				}
				tmpSheetCategories.add(cuTmp);
			}
		}

		// The new list is built on the side and swapped in only when at least one row parsed, so
		// empty input keeps the current categories, and a parse error thrown earlier leaves them
		// untouched.
		if (tmpSheetCategories.size() > 0) {
			sheetCategories = tmpSheetCategories; //overwrite whole category list
		}

	}

	/**
	 * add or modify templates
	 */
	static void updatePics(String sheetsResources) {
		// Each line has exactly eight fields: id, url, hue, writable X, Y, width, height, and a
		// name with optional '+', '*' and '.' prefixes; other lines are skipped. Unlike
		// updateCategories, this edits sheetTemplates in place, so an exception midway keeps the
		// lines already applied.
		String[] sbk = sheetsResources.split("[\\r\\n]+");  //splits into lines
		String[] skItems;
		int i, templateId, resourceId, maskId, m;
		Template template;

		// go through lines
		for (i = 0; i < sbk.length; i++) {
			skItems = sbk[i].split(",");
			if (skItems.length == 8) {
				templateId = Integer.parseInt(skItems[0]); // template ID
				// check if the template already exists
				template = null;
				resourceId = 0;
				maskId = 0;
				// The built-in drawable and mask ids of an existing entry are carried over to its
				// replacement.
				for (int loop = 0; loop < sheetTemplates.size(); loop++) {
					if (sheetTemplates.get(loop).id == templateId) {
						template = sheetTemplates.get(loop);
						resourceId = template.resourceId;
						maskId = template.maskId;
						break;
					}
				}

				// A template is rebuilt when it is new, already marked HD, or the incoming name
				// contains '.', so that the HD and mask flags are derived again from the name.
				// Otherwise only url and name change and the flags stay as they were. Example: an
				// existing built-in named 'Rose' just gets a new url and name, while '*Rose' under
				// a new id creates an HD template.
				if (template == null || template.hdAvailable || skItems[7].contains(".")) {
					// remove existing template, it gets replaced
					if (template != null) {
						sheetTemplates.remove(template);
					}
					// add/re-add template
					m = Integer.parseInt(skItems[2].trim());
					int n = Integer.parseInt(skItems[3].trim());
					int o = Integer.parseInt(skItems[4].trim());
					int p = Integer.parseInt(skItems[5].trim());
					int q = Integer.parseInt(skItems[6].trim());
					template = new Template(templateId, skItems[1].trim(), m, n, o, p, q, skItems[7].trim());
					template.resourceId = resourceId;
					template.maskId = maskId;
					sheetTemplates.add(template);
				} else {
					if (template != null) { // template without HD exists, so just update url and name
						template.url = skItems[1].trim();
						// The name is stored with any prefix characters, as the replacing
						// constructor also does.
						template.name = skItems[7].trim();

					}
				}
			}
		}


	}

	/**
	 * Returns the string resource baseval from the application context; name is not read.
	 */
	static String getDynamicString(String name, int baseval) {
		Resources resources = App.getContext().getResources();
		return (resources.getString(baseval));
	}

	/**
	 * init at startup
	 */
	public static void reInit() {
		// Init sheet categories and resources

		String packageName = App.getContext().getPackageName();
		// The package name picks one of three hard-coded category sets, each in the same
		// 'id,name,url,sheets' format that a saved cat.txt later replaces.
		if (packageName.contains("com.misatix.android.lovenotes")) {
			// Love Notes
			buildCategories("3,Love,,1,0,7,29,45,5,6,8,14,20,956,21,957,15,22,119,16,23,864,24,865,2,866,44,3,52,53,4,129,169"
					+ "\n23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888"
					+ "\n64,Holidays,,642,643,809,810,811,812,813,814,815,816,817"
					+ "\n63,Miscellaneous,,637,638,881,882,883,884"
					+ "\n67,Flags,,829,830,831,832,833,834,835,836,837,838,839,840,841,842,843,844,845"
					+ "\n68,Mother's Day UK,,954,951,953,952,935,936,937,938,939,940,941,942,943,944,945,946,947,948,949,955"
					+ "\n62,St George's Day,,568,569"
					+ "\n12,Easter,,932,927,930,931,929,928,542,541,59,60,58,56,57,61,62,63,380,381,382,383,384,385,386,387,54,55"
					+ "\n4,Birthday,,115,128,131,182,183,184,186,187,189"
					+ "\n51,May 1st,,389,390,391,392"
					+ "\n13,Mother's Day,,64,65,66,67,68,69,368,369,370,371,374,375,376,377,378,393,394,395,396,403"
					+ "\n28,Thank You,,146,171"
					+ "\n32,Get Well,,151,152"
					+ "\n14,Father's Day,,72,73,74,75,76,77,78,79,452,453,454,455,456,457"
					+ "\n34,I'm Sorry,,168"
					+ "\n6,Invitation,,109"
					+ "\n7,Congratulations,,110"
					+ "\n8,Good Luck,,114" + "\n19,Engagement,,106" + "\n20,Wedding,,107" + "\n5,Anniversary,,108,133"
					+ "\n21,Photo,,111,120,121,138"
					+ "\n31,Astrology,,153,154,155,156,157,158,159,160,161,162,163,164"
					+ "\n55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482"
					+ "\n15,4th of July,,459,460,461,462,960,961,962,963,964,965"
					+ "\n66,Drinks,,782,783,784,785,786,787,788,789,790,791,792,793"
					+ "\n65,Summer,,759,760,761,762,763,764,765,766,767,768,769,807,808"
					+ "\n59,Foods,,506,507,508,510,512"
					+ "\n46,Animals,,314,317,319,365,880"
					+ "\n37,Humor and fun,,193,195,197,199,202,204"
					+ "\n38,Canadian Thanksgiving,,206,207,208"
					+ "\n35,Yom Kippur,,177,178"
					+ "\n16,Halloween,,112,210,212,213,214,215,216,222,223,224,225,226,227,228,229,230,231,232"
					+ "\n57,Guy Fawke's Night,,487,488,489,490"
					+ "\n17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646"
					+ "\n56,All Saints Day,,483,484,485,486,491"
					+ "\n41,Hanukkah,,270,271"
					+ "\n18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301"
					+ ",9,10,287,288,289,290,291,292,293,298,299,283,284,285,286"
					+ "\n42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303"
					+ "\n10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335"
					+ "\n47,Chinese New Year,,966,967,968,969,970,917,909,910,911,912,913,914,915,916,728,717,718,663,719,664,720,662,721,727,676,677,678,679,498,501,502,499,500,322,323,324"
					+ "\n11,St. Patrick's Day,,934,933,922,923,924,925,926,347,346,348,349,350,351,352,353,354,359,360,361");
		} else {
			// Standard BotherME Notes
			if (packageName.contains("com.misatix.android.selfiecheckr")) {
				// SelfieCheckr
				buildCategories(
						"58,SelfieCheckr,,1,46,0,170,167,134,136,135,43,49,51,173,50,137,166,48,47,379,886,887,888,282,298");
			} else {
				// plain BotherMe Notes
				buildCategories("40,Love Notes Promo,,238,239,240,241,242,243"
						+ "\n2,Plain Paper,,1,0,17,19,26,40,42,43,173,175,25,172,174,181,315,316,753,754,755,756,757,758"
						+ "\n23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888"
						+ "\n26,Todo lists,,18,27,41,132" + "\n25,Reminders,,28,30,39,367"
						+ "\n52,Mother's Day Promo,,397,398,399,400,401"
						+ "\n55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482"
						+ "\n59,Foods,,506,507,508,510,512"
						+ "\n60,Total Solar Eclipse,,538,539"
						+ "\n45,Animal shapes,,313,318,320,366"
						+ "\n36,Humor,,194,196,198,200,201,203"
						+ "\n39,Halloween Notes,,217,218,219,220,221"
						+ "\n57,Guy Fawke's Night,,487,488,489,490"
						+ "\n17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646"
						+ "\n56,All Saints Day,,483,484,485,486,491"
						+ "\n18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301"
						+ ",9,10,287,288,289,290,291,292,293,298,299,283,284,285,286"
						+ "\n42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303"
						+ "\n10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335"
						+ "\n50,St. Patrick's Day Notes,,355,356,357,358"
						+ "\n61,Powered by,,543,544,545,546,547,549,550,551,552,553,554,555,556,557,558,559,560,561,562,563,564,565,566,567,571,572,574,575,576,577,578,579,580,581,582,583,584,585,586,587,588,589,590,591,593,594,595,596,597,598,599,600,601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620,621,622,623,624,625,626,627,628,629,630,631,632,633,634,635,636,647,648,649,650,651,652,653,654,655,656,657,658,659,660,661,666,667,668,669,670,671,672,673,674,680,681,682,683,684,685,686,687,688,689,690,691,692,693,694,695,696,697,698,699,706,707,708,709,710,711,712,713,714,715,716,722,723,724,725,726,729,730,736,737,738,739,740,741,742,743,744,745,746,747,748,749,750,751,752,771,772,773,774,775,776,777,778,779,780,781,795,796,797,798,799,800,801,802,803,804,805,806,818,819,820,821,822,823,824,825,826,827,828,847,848,849,850,851,852,853,854,855,856,857,858,859,860,861,862,863,867,868,869,870,871,872,873,874,875,876,877,878,879");
			}

		}

		// ****fetch the available height (portrait always) of screen

		DisplayMetrics metrics = new DisplayMetrics();
		// getSize reports the current orientation, so the shorter side is used as the portrait
		// width.
		WindowManager wm = (WindowManager)App.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		// Example: 1080x1920 gives 1080, so wantHD is true and maxLines becomes 789; 720x1280 also
		// sets wantHD and gives 490; 480x800 sets neither and keeps 407.
		wantHD = (Math.min(size.x, size.y) > 700);

		if (Math.min(size.x, size.y) >= 1200)
			maxLines = 937;
		else if (Math.min(size.x, size.y) >= 1080)
			maxLines = 789;
		else if (Math.min(size.x, size.y) >= 750)
			maxLines = 570;
		else if (Math.min(size.x, size.y) >= 720)
			maxLines = 490;
		else
			maxLines = 407;

		// ****build (built-in) templates
		int f, k, l, m, n, o, p, q;

		// The row index becomes the template id. Column 0 is the drawable id, 1 the mask id, 2 the
		// hue and 3 to 6 the writable area. Rows with drawable 0 are skipped, which leaves gaps in
		// the ids.
		for (f = 0; f < DrawingHelpers.templates.length; f++) {
			k = DrawingHelpers.templates[f][0];
			l = DrawingHelpers.templates[f][1];
			m = DrawingHelpers.templates[f][2];
			n = DrawingHelpers.templates[f][3];
			o = DrawingHelpers.templates[f][4];
			p = DrawingHelpers.templates[f][5];
			q = DrawingHelpers.templates[f][6];
			if (k != 0) {
				sheetTemplates.add(new Template(f,k,l,m,n,o,p,q));
			}
		}

		// ****choose the template path
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(App.getContext());

		// Only 'approvedTemplatePath' is read back as the stored location. It is written after a
		// cat.txt or a preview was saved there, so a path that never held a successful download is
		// chosen afresh on the next start.
		SP.edit().remove("templatePath").apply();
		templatePath = SP.getString("approvedTemplatePath", null);
		String S;
		// A stored path ending in 'emulated' is not reused, and the choice below is made again.
		if (templatePath==null || templatePath.endsWith("emulated")) {
			// internal sdcard if known, else external sdcard if the app's files dir has less than 50MB free, else the app's files dir

			long freeMB;
			StatFs statFsLld = new StatFs(App.getContext().getFilesDir().getPath());
			// Free space in MB, with each factor shifted before multiplying. Example: 100000
			// blocks of 4096 bytes give 24 * 16 = 384, close to the exact 390 MiB; a block size
			// under 256 bytes yields 0.
			freeMB = (statFsLld.getAvailableBlocksLong() >> 12) * (statFsLld.getBlockSizeLong() >> 8);

			if (DataAdapter.internalSdcard != null)
				templatePath = DataAdapter.internalSdcard + File.separator + "bothermenotes";
			else {
				// Order of preference: the internal card when DataAdapter knows one, then the
				// external card but only if the files directory has under 50 MB free, else the
				// files directory.
				if (DataAdapter.externalSdcard != null && freeMB < 50)
					templatePath = DataAdapter.externalSdcard + File.separator + "bothermenotes";
				else
					templatePath = App.getContext().getFilesDir().getPath();
			}
		}
		// Uses the same MB formula as above. Any failure creating or measuring the path counts as
		// 0 MB, which only logs a warning and leaves the path as it is.
		long freeMBPath;
		try {
			(new File(templatePath)).mkdirs();
			StatFs statFsLld = new StatFs(templatePath);
			freeMBPath = (statFsLld.getAvailableBlocksLong() >> 12) * (statFsLld.getBlockSizeLong() >> 8);
		} catch (Exception e) {
			Log.d("TemplateManager", "static(): " + e); //log to logcat only
			freeMBPath = 0;
		}

		if (freeMBPath < 50)
			Log.d("TemplateManager", "attention: less then 50MB free in your template path");

		// add nomedia file to tell Android not to look here for any image file
		File nomediafile = new File(templatePath + "/.nomedia");
		// A failed create is ignored and tried again on the next reInit.
		if (!nomediafile.exists()) {
			try {
				nomediafile.createNewFile();
			} catch (IOException e) {
			}
		}

		// load sheet info stored by a previous server update
		File loadCat = new File(templatePath + "/cat.txt");
		if (loadCat.exists()) {
			try {
				// The buffer is sized by the byte length; a multi-byte charset yields fewer chars,
				// so only the len characters actually read are used.
				char[] ck = new char[(int) loadCat.length()];
				BufferedReader br = new BufferedReader(new FileReader(loadCat), 8192);
				int len = br.read(ck);
				br.close();
				S = new String(ck, 0, len);
			} catch (Exception e) {
				Log.d("TemplateManager", "static(LoadCat): " + e);
				S = "";
			}
		} else
			S = "";
		// Text containing '<' is ignored. A parse error deletes cat.txt, and FromServerTask then
		// downloads it again because a missing file skips the 12-hour wait.
		if (S.length() > 0 && !S.contains("<")) {
			try {
				updateCategories(S);
			} catch (Exception e) {
				loadCat.delete();
			}
		}

		loadCat = new File(templatePath + "/pics.txt");
		if (loadCat.exists()) {
			try {
				char[] ck = new char[(int) loadCat.length()];
				BufferedReader br = new BufferedReader(new FileReader(loadCat), 8192);
				int len = br.read(ck);
				br.close();
				S = new String(ck, 0, len);
			} catch (Exception e) {
				Log.d("TemplateManager", "static(LoadPics): " + e);
				S = "";
			}
		} else
			S = "";
		// pics.txt is rejected only when it starts with '<', unlike cat.txt. A parse error deletes
		// it, so the next server run fetches it whether or not cat.txt changed.
		if (S.length() > 0 && !S.startsWith("<")) {
			try {
				updatePics(S);
			} catch (Exception e) {
				loadCat.delete();
			}
		}

		String htmlCode = "";
		loadCat = new File(templatePath + "/flowerb.html");
		if (loadCat.exists()) {
			try {
				char[] ck = new char[(int) loadCat.length()];
				BufferedReader br = new BufferedReader(new FileReader(loadCat), 8192);
				int len = br.read(ck);
				br.close();
				htmlCode = new String(ck, 0, len);
			} catch (Exception e) {
				Log.d("TemplateManager", "static(LoadHtml): " + e);
			}
		}
		// The saved text becomes the banner only when it ends with '>'; a read failure keeps the
		// built-in string.
		if (htmlCode.length() > 0 && htmlCode.endsWith(">")) {
			html1800flowers = htmlCode;
		}
	}

	/**
	 * The flag is set before starting and cleared only in onPostExecute, so calls made while a run
	 * is in progress do nothing.
	 */
	static void actualizeCategories(Context context) {
		// start the server update unless it is already running
		if (!serverTaskRunning) {
			serverTaskRunning = true;
			App.startAsyncTask(new FromServerTask(context));
		}
	}

	/**
	 * Same single-run guard for the render task; FromServerTask calls this from its worker thread
	 * at the end of each run.
	 */
	static void downloadAndRenderMissingStuff(Context context) {
		if (!renderTaskRunning) {
			renderTaskRunning = true;
			App.startAsyncTask(new DownloadAndRenderMissingTask(context));
		}
	}

	/**
	 * Shared by all download steps of one FromServerTask run: cleared in onPreExecute, set by any
	 * failed connection or read, and checked to decide whether lastCategoryCheckTime advances and
	 * whether an error line is logged.
	 */
	private static boolean networkError = false;

	// update kit (pics, cats and html strings) from server
	private static class FromServerTask extends AsyncTask<Void, Long, Boolean> {
		private Context context;

		public FromServerTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d("FromServerTask", "onPreExecute()");
			networkError = false;
		}

		/**
		 * Works in order: cat.txt, then category previews, then pics.txt, then flowerb.html. A
		 * file is read only when the server's Last-Modified is newer than the stored time or its
		 * Content-Length differs from the stored size. It is kept only when the bytes read match
		 * Content-Length. Always returns true; failures show up only through networkError.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.d("FromServerTask", "doInBackground()");

			int m, n, o, p, q;
			long u, t;
			String SS = "";
			URL urL;
			HttpURLConnection urLConnection = null;
			byte[] ck = new byte[8192];
			int[] reads = new int[2];
			SharedPreferences SP;
			InputStream x;
			boolean ur;
			long lastCheck, v, w, y;
			int catLo, picsLo, htmlLo;

			SP = PreferenceManager.getDefaultSharedPreferences(context);
			// 0 means the server was never checked, and the 'lastCategoryUpdateTime' key is then
			// removed.
			lastCheck = SP.getLong("lastCategoryCheckTime", 0); // milliseconds as in Unix time
			if (lastCheck == 0) {
				SP.edit().remove("lastCategoryUpdateTime").apply();
			}

			// last modification times and sizes of the downloaded files
			w = SP.getLong("lastCatTime", 0);
			v = SP.getLong("lastPicsTime", 0);
			y = SP.getLong("lastHtmlTime", 0);
			SP.getLong("lastDynStrTime", 0);
			catLo = SP.getInt("lastCatSize", 0);
			picsLo = SP.getInt("lastPicsSize", 0);
			htmlLo = SP.getInt("lastHtmlSize", 0);
			SP.getInt("lastDynStrSize", 0);
			m = 0;
			n = 0;
			p = 0;
			q = 0;
			t = 0;
			// The current time is compared with lastCheck, so cat.txt and flowerb.html are checked
			// at most once per 12 hours unless the file is missing.
			u = System.currentTimeMillis(); // don't check this file every app start...
			ur = false; // "update required"?!
			SS = "";
			// ...cat.txt
			File finalFile = new File(templatePath + "/cat.txt");
			// 43200000 ms is 12 hours. Example: a last check 13 hours ago, or no cat.txt on disk,
			// means the server is contacted.
			if (!finalFile.exists() || (u - lastCheck) >= 43200000) {
				// Zeroing the stored time and size makes any positive Last-Modified count as
				// newer.
				if (!finalFile.exists()) {
					catLo = 0;
					w = 0; // imperative to trigger update
				}
				try {
					Locale loc;
					Configuration con;
					con = context.getResources().getConfiguration();
					loc = con.locale;
					String language = loc.getLanguage();
					// English locales get their own category list; every other language gets the
					// second one.
					if (language.equals("en"))
						urL = new URL("https://www.notes-server.example/templates/cat_bothermenotes_en_prem.txt");
					else
						urL = new URL("https://www.notes-server.example/templates/cat_bothermenotes_prem.txt");

					urLConnection = (HttpURLConnection) urL.openConnection();
					urLConnection.setRequestMethod("GET");
					urLConnection.setDoOutput(true);
					urLConnection.setConnectTimeout(8000);
					urLConnection.setReadTimeout(8000);
					urLConnection.connect();
					// Both headers default to 0 when absent. With no Last-Modified, t stays 0, t >
					// w fails and nothing is read.
					t = urLConnection.getHeaderFieldDate("Last-Modified", 0);
					m = urLConnection.getHeaderFieldInt("Content-Length", 0);
					// Example: a stored size of 1200 and a server size of 1250 reset w to 0, so
					// the file is read even if its date is not newer.
					if (m != catLo)
						w = 0; // size changed: download in any case
					if (t > w) {
						SS = "";
						n = 0;
						x = urLConnection.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						while ((reads[0] = x.read(ck)) != -1) {
							n += reads[0];
							bytes.write(ck, 0, reads[0]);
						}
						x.close();
						SS = bytes.toString("UTF-8");
						urLConnection.disconnect();
					}
				} catch (Exception e) {
					networkError = true;
				}
				// A body shorter than announced is dropped: reading 1200 bytes for a
				// Content-Length of 1250 empties SS. When nothing was read, SS is already empty.
				if (n != m)
					SS = "";
				
				// save file (and update sheet list)
				if (SS.length() > 0 && !SS.contains("<")) {
					// This is only true here after a fresh download, so pics.txt is checked again
					// exactly when cat.txt changed.
					ur = t > w; // a new cat.txt makes pics.txt get checked as well
					try {
						if (!finalFile.getParentFile().exists())
							finalFile.getParentFile().mkdirs();
						File file = new File(templatePath + "/cat.txt");
						FileWriter writer_ = new FileWriter(file, false);
						BufferedWriter out = new BufferedWriter(writer_, 8192);
						out.append(SS);
						out.close();
						// Storing the path marks it approved, so reInit reuses it after a restart.
						SP.edit().putLong("lastCatTime", t).putInt("lastCatSize", m).putString("approvedTemplatePath", templatePath).apply();
					} catch (Exception e) {
						Log.d("FromServerTask", "doInBackground(SaveCat): " + e);
					}
					// The new categories are applied in memory even when saving the file failed. A
					// list that does not parse leaves the old one, and its file is deleted as in reInit.
					try {
						updateCategories(SS);
					} catch (Exception e) {
						finalFile.delete();
					}
				} else {
					ur = false;
				}

				// After a failed attempt the 12-hour window does not restart, so the next run
				// tries again.
				if (!networkError)
					SP.edit().putLong("lastCategoryCheckTime", u).apply(); // only after the server could be reached
			}

			// download preview pictures for categories without a built-in icon

			int i;
			// Runs on every task run, even when cat.txt was not due; downloadPreview skips files
			// that already exist. Adding 1000 to the category id names the file
			// T<id+1000>_preview.png, apart from the template preview with the same number.
			for (i = 0; i < sheetCategories.size(); i++) {
				if (sheetCategories.get(i).resourceId == 0 && sheetCategories.get(i).url != null) {
					downloadPreview(sheetCategories.get(i).url, sheetCategories.get(i).id + 1000);
				}
			}

			// ...pics.txt
			q = 0;
			p = 0;
			SS = "";
			finalFile = new File(templatePath + "/pics.txt");
			// pics.txt is fetched only when it is missing or when a new cat.txt was just accepted;
			// the 12-hour rule does not apply to it on its own.
			if (!finalFile.exists() || ur) {
				if (!finalFile.exists()) {
					picsLo = 0;
					v = 0; // imperative to trigger update
				}
				try {
					SS = "";
					urL = new URL("https://www.notes-server.example/templates/pics.txt");
					urLConnection = (HttpURLConnection) urL.openConnection();
					urLConnection.setRequestMethod("GET");
					urLConnection.setDoOutput(true);
					urLConnection.setConnectTimeout(8000);
					urLConnection.setReadTimeout(8000);
					urLConnection.connect();
					t = urLConnection.getHeaderFieldDate("Last-Modified", 0);
					try {
						p = urLConnection.getHeaderFieldInt("Content-Length", 0);
						if (p != picsLo)
							v = 0; // size changed: download in any case
						if (t > v) {
							x = urLConnection.getInputStream();
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							while ((reads[0] = x.read(ck)) != -1) {
								q += reads[0];
								bytes.write(ck, 0, reads[0]);
							}
							x.close();
							SS = bytes.toString("UTF-8");
						}
						urLConnection.disconnect();
					} catch (Exception e) {
						networkError = true;
					}
					// Same length check as for cat.txt: the q bytes read must equal the
					// Content-Length p.
					if (q != p)
						SS = "";
				} catch (Exception e) {
					networkError = true;
				}

				// save file (and update sheet list)
				if (SS.length() > 0 && !SS.startsWith("<")) {
					// The in-memory update runs even if writing failed; a parse error deletes the
					// file so the next run downloads it again.
					try {
						File file = new File(templatePath + "/pics.txt");
						FileWriter writer_ = new FileWriter(file, false);
						BufferedWriter out = new BufferedWriter(writer_, 8192);
						out.append(SS);
						out.close();
						SP.edit().putLong("lastPicsTime", t).putInt("lastPicsSize", p).apply();
					} catch (Exception e) {
						Log.d("FromServerTask", "doInBackground(SavePics): " + e);
					}
					try {
						updatePics(SS);
					} catch (Exception e) {
						finalFile.delete();
					}
				}
			}

			// ...flowerb.html
			if (App.eitherSimOrTowerIsInUSorCanada()) {
				finalFile = new File(templatePath + "/flowerb.html");
				if (!finalFile.exists() || (u - lastCheck) >= 43200000)
				{
					if (!finalFile.exists()) {
						htmlLo = 0;
						y = 0; // imperative to trigger update
					}
					try {
						SS = "";
						int iStrlen = 0;
						urL = new URL("https://www.notes-server.example/templates/flowerb.html");
						urLConnection = (HttpURLConnection) urL.openConnection();
						urLConnection.setRequestMethod("GET");
						urLConnection.setDoOutput(true);
						urLConnection.setConnectTimeout(8000);
						urLConnection.setReadTimeout(8000);
						urLConnection.connect();
						t = urLConnection.getHeaderFieldDate("Last-Modified", 0);
						o = urLConnection.getHeaderFieldInt("Content-Length", 0);
						if (o != htmlLo)
							y = 0; // size changed: download in any case
						// Unlike the other files, a missing flowerb.html is read even when
						// Last-Modified is absent, because the existence test stands on its own
						// here.
						if (!finalFile.exists() || t > y) {
							x = urLConnection.getInputStream();
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							while ((reads[0] = x.read(ck)) != -1) {
								iStrlen += reads[0];
								bytes.write(ck, 0, reads[0]);
							}
							x.close();
							SS = bytes.toString("UTF-8").trim();
							// iStrlen counts raw bytes against Content-Length, while the emptiness
							// and '>' checks use the trimmed text. The in-memory banner changes
							// even if saving fails.
							if (iStrlen == o && SS.length() > 0 && SS.endsWith(">")) {
								try {
									File file = new File(templatePath + "/flowerb.html");
									FileWriter writer_ = new FileWriter(file, false);
									BufferedWriter out = new BufferedWriter(writer_, 8192);
									out.append(SS);
									out.close();
									SP.edit().putLong("lastHtmlTime", t).putInt("lastHtmlSize", o).apply();
								} catch (Exception e) {
									Log.d("FromServerTask", "doInBackground(SaveHtml): " + e);
								}
								html1800flowers = SS;
							}
						}
						urLConnection.disconnect();
					} catch (Exception e) {
						networkError = true;
					}
				}
			}
			
			// render missing stuff - just to make sure all notes look nice in case something went wrong
			downloadAndRenderMissingStuff(context);
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean x) {
			if (networkError)
				XMPPTransfer.writeNetworkErrToLogFile("FromServerTask FromServerTask: onPostExecute: networkError: ");
			Log.d("FromServerTask", "onPostExecute(): FromServerTask finished.");
			// Cleared on the main thread after the whole run, which lets actualizeCategories start
			// a new one.
			serverTaskRunning = false;
		}
	}

	private static boolean serverTaskRunning = false;

	// render missing stuff - just in case something went wrong: check all templates and sheets
	private static class DownloadAndRenderMissingTask extends AsyncTask<Void, Long, Boolean> {
		private Context context;

		public DownloadAndRenderMissingTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d("RenderMissingTask", "onPreExecute()");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.d("RenderMissingTask", "doInBackground()");

			// Two passes: the first collects notes whose template or rendered result is missing
			// and downloads the template picture at once; the second reopens the database and
			// renders each collected note.
			List<BotherMeNoteInfo> allNotesIfTemplateOrResultMissing = new ArrayList<>();
			
			DataAdapter dataAdapter = new DataAdapter();
			Cursor cursor;
			BotherMeNoteInfo botherMeNoteInfo;
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// open sql DB
			dataAdapter.open(true);
			// get all Notes
			cursor = dataAdapter.fetchAllBotherMeNotes();
			cursor.moveToFirst();
			
			sharedPreferences.edit().putBoolean("templateWasUnavailable", false).apply();
			
			while (!cursor.isAfterLast()) {
				botherMeNoteInfo = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
				if (botherMeNoteInfo != null) {
					// Notes with sheet type -1 have no template and are skipped.
					if (botherMeNoteInfo.getSheetType() != -1) {
						// test if template and result file are existing.
						// if one of them is missing the note gets re-rendered
						if (!TemplateManager.isSheetAvailable(context, botherMeNoteInfo.getSheetType(), wantHD)) {
							// The download runs synchronously before the note is queued, so
							// rendering later finds the picture if the download succeeded; its
							// returned error text is not used.
							TemplateManager.downloadTemplate(botherMeNoteInfo.getSheetType());
							allNotesIfTemplateOrResultMissing.add(botherMeNoteInfo);
						}
						else if (!dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(botherMeNoteInfo.getId())).exists()){
							// The template is present but the result file is missing, so the note
							// is only rendered again.
							allNotesIfTemplateOrResultMissing.add(botherMeNoteInfo);
						}
					}
				}
				cursor.moveToNext();
			}
			cursor.close();

			// close sql DB
			dataAdapter.close();

			// do render now
			Intent chatViewIntent = null;
			// With the empty default, startsWith matches every non-null message group when no chat
			// partner is stored.
			final String chatWith = sharedPreferences.getString("currentChatWith", "");

			// open sql DB again
			dataAdapter.open(true);
			// Only the first note that belongs to the open chat builds the intent. The activity is
			// started once, after all notes are rendered, not once per note.
			for (BotherMeNoteInfo note : allNotesIfTemplateOrResultMissing) {
				DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataAdapter, note);
				// reopen the active chat window if one of its notes was re-rendered
				if (App.getChatViewActivityStarted()) {
					if (ChatViewActivity.isActive && chatViewIntent == null) {
						if (note.getMsgGroup() != null && note.getMsgGroup().startsWith(chatWith)) {
							chatViewIntent = new Intent(App.getContext(), ChatViewActivity.class);
							// NEW_TASK is required to start an activity from the application
							// context; SINGLE_TOP reuses the chat activity if it is already on
							// top.
							chatViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							chatViewIntent.putExtra("EXTRA_CHAT_WITH", chatWith);
						}
					}
				}
			}
			// close sql DB
			dataAdapter.close();

			if (chatViewIntent != null) {
				App.getContext().startActivity(chatViewIntent);
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean x) {
			// Cleared on the main thread, so downloadAndRenderMissingStuff can start another pass.
			renderTaskRunning = false;
		}
	}

	private static boolean renderTaskRunning = false;

	// download the preview picture of a category; returns an error text or null
	static String downloadPreview(String urlsuffix, int previewId) {
		// Writes T<previewId>_preview.png under templatePath. An existing file counts as done and
		// returns null without using the network. A successful download also records templatePath
		// as approved.
		String errorText = null;
		InputStream x;
		HttpURLConnection urLConnection = null;
		FileOutputStream fileOutput = null;
		URL urL;
		File finalFile;
		byte[] ck = new byte[8192];
		int n;

		finalFile = new File(templatePath + "/T" + previewId + "_preview.png");
		try {
			if (!finalFile.getParentFile().exists())
				finalFile.getParentFile().mkdirs();
			if (!finalFile.exists()) {
				// urlsuffix is the category's url field, appended to the thumbnail folder.
				urL = new URL("https://www.notes-server.example/templates/images/joomgallery/appthumbs/" + urlsuffix);

				urLConnection = (HttpURLConnection) urL.openConnection();
				urLConnection.setRequestMethod("GET");
				urLConnection.setDoOutput(true);
				urLConnection.setConnectTimeout(8000);
				urLConnection.setReadTimeout(8000);
				urLConnection.connect();
				x = urLConnection.getInputStream();
				fileOutput = new FileOutputStream(finalFile);
				while ((n = x.read(ck)) != -1) {
					fileOutput.write(ck, 0, n);
				}
				fileOutput.close();
				x.close();

				urLConnection.disconnect();
				SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(App.getContext());
				SP.edit().putString("approvedTemplatePath", templatePath).apply();
			}
		} catch (Exception e) {
			Log.d("TemplateManager","downloadPreview(): " + e);
			// A broken download leaves nothing open and no partly written preview.
			if (fileOutput != null)
				try { fileOutput.close(); } catch (IOException ignored) {}
			if (urLConnection != null)
				urLConnection.disconnect();
			finalFile.delete();
			errorText = "Unable to download template preview: "+e;
		}
		return errorText;
	}

	/**
	 * If the passed bitmap is missing or narrower than DrawingHelpers.masterSize[0], the source
	 * file is decoded instead. A result taller than maxLines is scaled uniformly to that height
	 * and written beside the source with '_opt' before '.png'. Example: 1200x1600 with maxLines
	 * 789 gives a factor of 0.493, about 592x789. A failed save is only logged, and the scaled
	 * bitmap is still returned.
	 */
	static Bitmap downscaleThisIfNeeded(Bitmap bmp, File sourceFile) {
		Bitmap scaledBmp = bmp;

		// if no bitmap or a too small one was passed, load it from source file
		if (scaledBmp == null || scaledBmp.getWidth() < DrawingHelpers.masterSize[0]) {
			scaledBmp = BitmapFactory.decodeFile(sourceFile.getPath());
		}

		if (scaledBmp != null) {
			if (scaledBmp.getHeight() > maxLines) {
				Matrix matrix = new Matrix();
				float scaleFactor = ((float)maxLines) / scaledBmp.getHeight();
				matrix.postScale(scaleFactor, scaleFactor);
				scaledBmp = Bitmap.createBitmap(scaledBmp, 0, 0, scaledBmp.getWidth(), scaledBmp.getHeight(), matrix, true);

				// save it as "_opt" version
				File destFile = new File(sourceFile.getPath().replace(".png", "_opt.png"));
				FileOutputStream filestream;
				try {
					filestream = new FileOutputStream(destFile);
					scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, filestream);
					filestream.close();
				} catch (Exception e) {
					Log.d("TemplateManager", "downscaleThisIfNeeded(): " + e);
				}
			}
		}
		return scaledBmp;
	}

	// returns an error text or null
	static String downloadTemplate(int sheetId) {
		// Looks the id up in sheetTemplates; built-ins have an empty url and so return 'Template
		// URL unknown.'. Returns null on success, when the picture already exists, or when only
		// the mask step failed after the picture was saved.
		int f;

		Template template = null;
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				template = sheetTemplates.get(f);
				break;
			}

		// only templates with a download URL can be fetched
		if (template == null || template.url == null || template.url.length() <= 0)
			return "Template URL unknown.";

		String errorText = null;
		int u = 0; // 1 once the template picture itself has been downloaded
		File finalFile;
		FileOutputStream fileOutput = null;
		HttpURLConnection urLConnection = null;

		finalFile = new File(templatePath + "/T" + sheetId + "_mask.png");

		try {
			// hasMask starts from whether a mask file is already on disk.
			template.hasMask = finalFile.exists();

			finalFile = new File(templatePath + "/T" + sheetId + ".png");
			if (!finalFile.getParentFile().exists())
				finalFile.getParentFile().mkdirs();

			// if it exists but is too small for HD then delete, so it can be downloaded again
			if (template.hdAvailable && wantHD && finalFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				FileInputStream fis = null;
				try {
					options.inJustDecodeBounds = true;
					fis = new FileInputStream(finalFile);
					BitmapFactory.decodeStream(fis, null, options);
				} catch (Throwable e) {
					Log.d("TemplateManager", "downloadTemplate1(): " + e);
				} finally {
					if (fis != null){
						try{
							fis.close();
						} catch(IOException ignored){}
					}
				}
				if (options.outWidth < 916) {
					finalFile.delete();
				}
			}

			// All mask handling sits inside this branch, so a template whose picture already
			// exists gets no mask check or download here.
			if (!finalFile.exists()) {
				int n;
				URL url;
				// wantHD picks the originals folder, otherwise the details folder; both use the
				// template's url as the file name.
				if (wantHD)
					url = new URL("https://www.notes-server.example/templates/images/joomgallery/originals/" + template.url);
				else
					url = new URL("https://www.notes-server.example/templates/images/joomgallery/details/" + template.url);

				urLConnection = (HttpURLConnection) url.openConnection();
				urLConnection.setRequestMethod("GET");
				urLConnection.setDoOutput(true);
				urLConnection.setConnectTimeout(8000);
				urLConnection.setReadTimeout(8000);
				urLConnection.connect();
				InputStream inputStream;
				inputStream = urLConnection.getInputStream();
				fileOutput = new FileOutputStream(finalFile);
				byte[] ck = new byte[8192];
				int[] reads = new int[2];
				while ((reads[0] = inputStream.read(ck)) != -1) {
					fileOutput.write(ck, 0, reads[0]);
				}
				fileOutput.close();
				inputStream.close();
				urLConnection.disconnect();
				// From here on a failure yields no error text, because the picture itself is in
				// place.
				u = 1;

				// resize if necessary
				if (wantHD && finalFile.exists()) {
					try {
						downscaleThisIfNeeded(null, finalFile);
					} catch (Throwable e) {
						Log.d("TemplateManager", "downloadTemplate2(): " + e);
					}
				}

				// download mask, if needed
				finalFile = new File(templatePath + "/T" + sheetId + "_mask.png");
				// The same 916-px check applies to an existing mask of an HD template; a small one
				// is deleted and hasMask cleared so it is fetched again.
				if (template.maskAvailable && wantHD && template.hdAvailable && finalFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					FileInputStream fis = null;
					try {
						options.inJustDecodeBounds = true;
						fis = new FileInputStream(finalFile);
						BitmapFactory.decodeStream(fis, null, options);

					} catch (Throwable e) {
						Log.d("TemplateManager", "downloadTemplate3(): " + e);
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ignored) {
							}
						}
					}
					if (options.outWidth < 916) {
						finalFile.delete();
						template.hasMask = false;
					}
				}
				// A mask is downloaded only when the template is marked as offering one and none
				// is usable; without wantHD the plain framemasks folder is used.
				if (!template.hasMask && template.maskAvailable) {
					if (wantHD)
						url = new URL("https://www.notes-server.example/templates/images/joomgallery/framemaskshd/"
								+ template.url);
					else
						url = new URL("https://www.notes-server.example/templates/images/joomgallery/framemasks/" + template.url);

					urLConnection = (HttpURLConnection) url.openConnection();
					urLConnection.setRequestMethod("GET");
					urLConnection.setDoOutput(true);
					urLConnection.setConnectTimeout(8000);
					urLConnection.setReadTimeout(8000);
					urLConnection.connect();
					inputStream = urLConnection.getInputStream();
					fileOutput = new FileOutputStream(finalFile);
					n = 0;
					while ((reads[0] = inputStream.read(ck)) != -1) {
						fileOutput.write(ck, 0, reads[0]);
						n += reads[0];
					}
					fileOutput.close();
					inputStream.close();
					urLConnection.disconnect();
					// Fewer than 100 bytes do not count as a mask: the file is removed and hasMask
					// stays false.
					if (n < 100)
						finalFile.delete();
					else
						template.hasMask = true;
				}
				// resize if necessary
				if (wantHD && finalFile.exists()) {
					try {
						downscaleThisIfNeeded(null, finalFile);
					} catch (Throwable e) {
						Log.d("TemplateManager", "downloadTemplate4(): " + e);
					}
				}
			}
		} catch (Exception e) {
			Log.d("TemplateManager","downloadTemplate(): " + e);
			// A broken download leaves nothing open and no partly written picture or mask.
			if (fileOutput != null)
				try { fileOutput.close(); } catch (IOException ignored) {}
			if (urLConnection != null)
				urLConnection.disconnect();
			finalFile.delete();
			if (u == 0)
				errorText = "Unable to download a template: " + e;
		}
		return errorText;
	}

	/**
	 * Unknown ids report false. A built-in drawable counts only when it is at least masterSize[0]
	 * wide, or twice that with isHD; only its bounds are decoded, at high density. Otherwise the
	 * result is whether T<id>.png exists.
	 */
	public static boolean isSheetAvailable(Context context, int sheetId, boolean isHD) {
		// fetch sheet by id
		Template template = null;
		for (int f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				template = sheetTemplates.get(f);
				break;
			}
		if (template == null) {
			return false;
		}

		// built-in sheets: invalid if too small for HD version
		if (template.resourceId != 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), template.resourceId, opts);
			// The factor is 2 for HD and 1 otherwise; a drawable that is too small still passes
			// when a downloaded file exists.
			if (opts.outWidth >= ((isHD) ? 2 : 1) * DrawingHelpers.masterSize[0]) {
				return true;
			}
		}

		// downloaded sheets: invalid if not existing in file system
		File file = new File(templatePath + "/T" + sheetId + ".png");
		return file.exists();
	}

	public static Bitmap getSheetBitmap(Context context, int sheetId) {
		return getSheetBitmap(context,sheetId,false);
	}
	/**
	 * Returns null when nothing could be decoded. Tries the cached _opt.png, then the built-in
	 * drawable, then the downloaded T<id>.png through downscaleThisIfNeeded. Unknown ids fall back
	 * to the first entry of sheetTemplates.
	 */
	public static Bitmap getSheetBitmap(Context context, int sheetId, boolean downloadIfMissing) {
	Bitmap bitmap = null;
		int f;

		// switch to default sheet if sheetId is -1
		if (sheetId == -1) {
			sheetId = 0;
		}

		// The download runs synchronously on the calling thread, before any decoding.
		if (downloadIfMissing) {
			if (!isSheetAvailable(context, sheetId, wantHD)) {
				downloadTemplate(sheetId);
			}
		}

		// fetch sheet by id
		Template template = sheetTemplates.get(0);
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				template = sheetTemplates.get(f);
				break;
			}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inTargetDensity, with inScaled left at its default, scales density-bound resources to
		// high density.
		options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;

		try {
			// first try to return optimized version
			File checkFile = new File(templatePath + "/T" + template.id + "_opt.png");
			if (checkFile.exists()) {
				bitmap = BitmapFactory.decodeFile(templatePath + "/T" + template.id + "_opt.png",options);
			}
		} catch (Throwable ignored) {}

		if (bitmap == null) {
			// otherwise try to return internal drawable
			if (template.resourceId != 0) {
				try {
					bitmap = BitmapFactory.decodeResource(context.getResources(), template.resourceId, options);
				} catch (Throwable ignored) {}
			}
		}

		// load the downloaded file if needed and downscale it if it is too big
		try {
			// Passing the bitmap found so far keeps it when it is wide enough, or reloads
			// T<id>.png when it is null or narrower than masterSize[0]; either result is then
			// capped at maxLines height.
			bitmap = downscaleThisIfNeeded(bitmap, new File(templatePath + "/T" + template.id + ".png"));
		} catch (Throwable ignored) {}

		// remove the unusable downloaded file
		if (bitmap == null) {
			(new File(templatePath + "/T" + template.id + ".png")).delete();
		}
		return bitmap;
	}

	/**
	 * Decodes the cached T<id>_preview.png at its stored pixel size. A file that does not decode
	 * is deleted and null returned; a missing file also gives null.
	 */
	public static Bitmap getPreviewCore(Context context, int sheetId) {
		BitmapFactory.Options optionsBmp;
		optionsBmp = new BitmapFactory.Options();
		optionsBmp.inDensity = DisplayMetrics.DENSITY_HIGH;
		optionsBmp.inScaled = false; // no density scaling
		Bitmap bitmap = null;

		File previewFile;
		previewFile = new File(templatePath + "/T" + sheetId + "_preview.png");

		if (previewFile.exists()) {
			try {
				bitmap = BitmapFactory.decodeFile(templatePath + "/T" + sheetId + "_preview.png",
						optionsBmp);
				if (bitmap==null)
					previewFile.delete();
			} catch (Throwable t) {
				Log.d("TemplateManager","getPreviewCore(): " + t);
			}
		}
		return bitmap;
	}

	/**
	 * The cached preview comes first. Otherwise the drawable or downloaded picture is scaled to
	 * 96x85, saved as the cache file and decoded back from it. A source 96 px wide or less is
	 * returned unscaled and not cached, so it is rebuilt on each call.
	 */
	public static Bitmap getPreviewBitmap(Context context, int sheetId) {
		BitmapFactory.Options options;
		Bitmap bitmap = null;
		int f;

		// fetch sheet by id
		Template template = sheetTemplates.get(0);
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				template = sheetTemplates.get(f);
				break;
			}

		try {
			bitmap = getPreviewCore(context, template.id);
		} catch (Throwable ignored) {
		}

		if (bitmap == null) {
			// create the preview from the template picture
			options = new BitmapFactory.Options();
			options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
			try {
				if (template.resourceId != 0) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), template.resourceId, options);
				} else {
					// load the downloaded template picture without density scaling
					options.inDensity = DisplayMetrics.DENSITY_HIGH;
					options.inScaled = false;
					bitmap = BitmapFactory.decodeFile(templatePath + "/T" + template.id + ".png", options);
				}
			} catch (Throwable ignored) {
			}
			// scale it down to preview size and cache it as file
			File finalFile = new File(templatePath + "/T" + template.id + "_preview.png");
			if (bitmap != null) {
				options = new BitmapFactory.Options();
				if (bitmap.getWidth() > 96) {
					if (!finalFile.getParentFile().exists())
						finalFile.getParentFile().mkdirs();

					// The output is always 96x85, whatever the source's aspect ratio.
					bitmap = Bitmap.createScaledBitmap(bitmap, 96, 85, true);
					// save image
					File file = null;
					FileOutputStream filestream = null;
					try {
						file = new File(templatePath + "/T" + template.id + "_preview.png");
						filestream = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, filestream);
						filestream.close();
					} catch (Exception e) {
						Log.d("TemplateManager","getPreviewBitmap(): " + e);
					}
					options.inDensity = DisplayMetrics.DENSITY_HIGH;
					options.inScaled = false; // no density scaling
					// Decoding back from the saved file returns the same pixels that
					// getPreviewCore returns on later calls.
					bitmap = BitmapFactory.decodeFile(finalFile.getPath(), options);
				}
			}
		}
		return bitmap;
	}

	/**
	 * The built-in mask drawable comes first. The result then passes through downscaleThisIfNeeded
	 * with T<id>_mask.png as source, which also reloads that file when the bitmap is narrower than
	 * masterSize[0]. Returns null when no mask is available.
	 */
	public static Bitmap getMaskBitmap(Context context, int sheetId) {
		BitmapFactory.Options options;
		Bitmap bitmap = null;
		int f;

		// fetch sheet by id
		Template template = sheetTemplates.get(0);
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				template = sheetTemplates.get(f);
				break;
			}

		options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		// try to return internal drawable
		if (template.maskId != 0) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), template.maskId, options);
			} catch (Throwable ignored) {
			}
		}

		// fall back to the downloaded mask if there is no internal one or it is too small for HD
		if (bitmap == null || (wantHD && bitmap.getWidth() <= 458)) {
			try {
				File file = new File(templatePath + "/T" + template.id + "_mask.png");
				if (file.exists()) {
					if (new File(templatePath + "/T" + template.id + "_mask_opt.png").exists()) {
						bitmap = BitmapFactory.decodeFile(templatePath + "/T" + template.id + "_mask_opt.png", options);
					} else {
						bitmap = BitmapFactory.decodeFile(templatePath + "/T" + template.id + "_mask.png", options);
					}
					// A mask file that does not decode is deleted.
					if (bitmap == null)
						file.delete();
				}
			} catch (Throwable ignored) {}
		}

		try {
			bitmap = downscaleThisIfNeeded(bitmap, new File(templatePath + "/T" + template.id + "_mask.png"));
		} catch (Throwable ignored) {}

		return bitmap;
	}

	/**
	 * The four writable-area getters and getHueValue each scan sheetTemplates by id and return the
	 * first entry's value for an unknown id.
	 */
	public static int getWritableAreaX(int sheetId) {
		int f;
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId)
				return sheetTemplates.get(f).writableAreaX;
		return sheetTemplates.get(0).writableAreaX;
	}

	public static int getWritableAreaY(int sheetId) {
		int f;
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId)
				return sheetTemplates.get(f).writableAreaY;
		return sheetTemplates.get(0).writableAreaY;
	}

	public static int getWritableAreaWidth(int sheetId) {
		int f;
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId)
				return sheetTemplates.get(f).writableAreaWidth;
		return sheetTemplates.get(0).writableAreaWidth;
	}

	public static int getWritableAreaHeight(int sheetId) {
		int f;
		for (f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId)
				return sheetTemplates.get(f).writableAreaHeight;
		return sheetTemplates.get(0).writableAreaHeight;
	}

	public static int getHueValue(int sheetId) {
		// fetch sheet by id
		for (int f = 0; f < sheetTemplates.size(); f++)
			if (sheetTemplates.get(f).id == sheetId) {
				return sheetTemplates.get(f).hue;
			}
		return sheetTemplates.get(0).hue;

	}

	// ****classes
	public static class Category {
		int id;
		String name, url; // preview picture, if given
		public List<Integer> sheets;
		int resourceId;

		/**
		 * An empty url string becomes null; resourceId starts at 0, and updateCategories sets it
		 * afterwards from CATicons.
		 */
		Category(int x, String n, String u, List<Integer> s) {
			id = x;
			name = n;
			if (u.length() == 0)
				u = null;
			url = u;
			sheets = s;
			resourceId = 0;
		}
	}

	/**
	 * maskAvailable lets downloadTemplate fetch a mask, hdAvailable makes it replace stored
	 * pictures narrower than 916 px, and hasMask records that a mask file was found on disk or
	 * that a mask drawable is built in.
	 */
	public static class Template {
		public int id;
		public String name;
		int resourceId, maskId;
		String url; // picture to download, if given
		boolean hasMask, maskAvailable, hdAvailable;
		int hue, writableAreaX, writableAreaY, writableAreaWidth, writableAreaHeight;

		// internal
		Template(int i, int r, int m, int h, int x, int y, int w, int hi) {
			// Built-in template: url stays empty so downloadTemplate refuses it, and hasMask
			// follows the mask drawable id.
			id = i;
			url = "";
			hasMask = (m != 0);
			hue = h;
			writableAreaX = x;
			writableAreaY = y;
			writableAreaWidth = w;
			writableAreaHeight = hi;
			resourceId = r;
			maskId = m;
			name = "";
		}

		// external; name prefixes: "+" (skipped), "*" HD available, "." mask available
		Template(int i, String u, int h, int x, int y, int w, int hi, String n) {
			// Prefixes are stripped in a fixed order, '+' then '*' then '.', so '+*.Rose' sets
			// both flags, while '.*Rose' sets only maskAvailable; name keeps the raw text with its
			// prefixes.
			id = i;
			// Keeps sheetIdMaximum one past the largest server template id seen so far.
			if (id >= sheetIdMaximum)
				sheetIdMaximum = id + 1;

			url = u;
			hasMask = false;
			hue = h;
			writableAreaX = x;
			writableAreaY = y;
			writableAreaWidth = w;
			writableAreaHeight = hi;
			resourceId = 0;
			maskId = 0;
			name = n;
			if (n.startsWith("+"))
				n = n.substring(1);
			if (n.startsWith("*")) {
				hdAvailable = true;
				n = n.substring(1);
			}
			if (n.startsWith("."))
				maskAvailable = true;
		}
	}

}
