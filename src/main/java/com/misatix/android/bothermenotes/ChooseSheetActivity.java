/*
 * Lets the user pick a template sheet for one note, or upload one of their own notes, from an
 * expandable list: row 0 is the upload section and row i shows TemplateManager category i-1.
 * Tapping a header opens that section and closes the previous one, and starts DownloadPreviewsTask
 * for its previews. Tapping a sheet row goes through onSheetClick, which checks the row and sets
 * the activity result. For an existing note it then runs CommitChangesTask, which downloads the
 * template if needed, rewrites the note and re-renders it. The shared clickInProgress flag blocks
 * a second pick until a dialog or task ends, and previousSheetType lets UndoInvalidChoice roll
 * back the checkbox and the result when a step fails.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ChooseSheetActivity extends ListActivity {
	/**
	 * Static flag for the template download in CommitChangesTask: cleared in onPreExecute, set
	 * when downloadTemplate returns an error, and read in onPostExecute to choose between the
	 * no-connection dialog and a retry toast.
	 */
	private static boolean networkError;
	static Handler myHandler = new Handler();
	/**
	 * Static, so the no-connection dialog appears at most once across instances while the class
	 * stays loaded; nothing in this class sets it back to false.
	 */
	static boolean alreadyAskedForNetworkSettings = false;
	/**
	 * Read once in onCreate; when true the list holds only the upload row, and onResume opens it.
	 */
	private boolean showUploadOnly = false;
	CategoryAdapter adapter;
	/**
	 * Its entries stay null because the adapter uses only the position, so the array just fixes
	 * the row count: 4 categories give 5 rows (row 0 is upload), and upload-only mode gives 1.
	 */
	Integer[] categories;
	/**
	 * Note whose template is changed; it is -1 until onResume reads EXTRA_ID. A value of 0 or more
	 * makes a pick commit to the database, while a negative one only returns the pick as the
	 * result.
	 */
	private long idFromIntent = -1;
	/**
	 * Id of the checked template; onSheetClick also passes it as the result code.
	 */
	int sheetType;
	/**
	 * Sheet type at the first onResume, restored by UndoInvalidChoice when a pick fails.
	 */
	int previousSheetType;
	/**
	 * Layout searched by tag to flip checkboxes in onSheetClick and UndoInvalidChoice; a sheet row
	 * outside it is not updated.
	 */
	LinearLayout currentCategoryView = null;
	/**
	 * -1 means no section is open, 0 the upload section, and i >= 1 the category at index i-1.
	 */
	private int openCategoryIndex = -1;
	/**
	 * Set when a commit must wait for the storage permission; it is cleared by the denial branch
	 * in onRequestPermissionsResult or by DownloadPreviewsTask.onPostExecute, which then commits
	 * or undoes.
	 */
	private boolean commitSheetChoiceAfterPreviewDownload;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChooseSheetActivity","onCreate()");

		setContentView(R.layout.choose_sheet);
		commitSheetChoiceAfterPreviewDownload = false;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();
		Bundle intentExtras = intent.getExtras();
		showUploadOnly = intentExtras.getBoolean("EXTRA_SHOW_UPLOAD_ONLY", false);
		// One row per category plus the upload row at position 0; the length is fixed here and not
		// rebuilt later.
		categories = new Integer[(showUploadOnly ? 0 : TemplateManager.sheetCategories.size())+1];
		adapter = new CategoryAdapter(this,categories);
		setListAdapter(adapter);

		// Show the "up" button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
          // Request code 2313 is the one onRequestPermissionsResult checks before reinitialising
          // templates.
          requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2313);
      }
    }
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // An empty result means the request was interrupted. Either way a choice that waited for
      // the permission is undone and the click lock is released so another sheet can be picked.
      if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
        if (commitSheetChoiceAfterPreviewDownload) {
          commitSheetChoiceAfterPreviewDownload = false;
          UndoInvalidChoice();
        }
        clickInProgress = false;
        return;
      }
      // permission was granted
      if (requestCode == 2313) {
        // permission request was for the storage read/write permission.
        TemplateManager.reInit();
				DownloadPreviewsTask task = new DownloadPreviewsTask();
				App.startAsyncTask(task);
        setSelection(openCategoryIndex);
        adapter.notifyDataSetChanged();
      }
  }

	class CategoryAdapter extends ArrayAdapter<Integer> {
		public CategoryAdapter(Context context, Integer[] items) {
			super(context, R.layout.category_row, items);
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("ChooseSheet$CatAdapter","getView()");
			View v;
			// Views are recycled, which is why templateList is emptied further down before the
			// sheet rows are rebuilt.
			if(convertView==null){
				v = inflater.inflate(R.layout.category_row, parent,false);
			}
			else{
				v=convertView;
			}
			// A position past the last category, e.g. position 4 with 3 categories, keeps whatever
			// the view already shows and gets tag 0, so clicking its header opens the upload
			// section.
			if (position > TemplateManager.sheetCategories.size()) {
				v.setTag(Integer.valueOf(0));
				return v;
			}
			// onCategoryClick reads this tag back from the header's parent to know which section
			// was clicked.
			v.setTag(Integer.valueOf(position));
			ImageView ci = (ImageView) v.findViewById(R.id.categoryImage);
 			if (position == 0) {
 				ci.setImageResource(R.drawable.uploadcat);
 			}
 			else if (TemplateManager.sheetCategories.get(position-1).resourceId != 0) {
 				ci.setImageResource(TemplateManager.sheetCategories.get(position-1).resourceId);
 			}
 			else {
 				ci.setImageBitmap(TemplateManager.getPreviewCore(ChooseSheetActivity.this,TemplateManager.sheetCategories.get(position-1).id+1000));
 			}
 			TextView ct = (TextView) v.findViewById(R.id.categoryName);
			if (position == 0)
			{
				ct.setText(R.string.upload);
			}
			else
				ct.setText(TemplateManager.sheetCategories.get(position-1).name);
			LinearLayout categoryHeader = (LinearLayout) v.findViewById(R.id.categoryHeader);
			LinearLayout templateList = (LinearLayout) v.findViewById(R.id.templateList);
			// Emptied on every call, so a closed section shows no sheet rows.
			templateList.removeAllViews();
			if (position == openCategoryIndex) {
				// Filled here only while still null; onSheetClick later points it at the parent of
				// the clicked sheet row.
				if (currentCategoryView == null)
					currentCategoryView = (LinearLayout)v;
				if (position == 0) {
					// This is the special upload section - show all user's own
					// drawings as list
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					Cursor cursor = dataAdapter.fetchAllBotherMeNotes();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
						if (info != null && (info.getSheetType() != -1 || info.hasPhoto() || info.hasDrawing()) && info.getMsgGroup() == null ) {
							// Show only notes with a template, a photo or a
							// drawing that belong to no message group
							View sheetView = inflater.inflate(R.layout.sheet_row, templateList, false);
							// The note id becomes the tag that onSheetClick hands to UploadTask.
							sheetView.setTag(Long.valueOf(info.getId()));
							CheckBox chkbox = (CheckBox) sheetView.findViewById(R.id.useThisSheet);
							chkbox.setEnabled(false);
							ImageView iv = (ImageView) sheetView.findViewById(R.id.sheetImage);
							String previewFileName = DataAdapter.getPreviewFileName(info.getId());
							FileInputStream fis = null;
							// The row is added only if the preview file opens and decodes; any
							// Throwable is logged and the note is left out.
							try {
								fis = dataAdapter.openFileInput(previewFileName);
								iv.setImageBitmap(BitmapFactory.decodeStream(fis));
								templateList.addView(sheetView);
							}
							catch (Throwable ex) {
								Log.d("ChooseSheet$CatAdapter","getView(): "+ex);
							}
							finally {
								if (fis!=null) {
									try {
										fis.close();
									} catch (IOException ex) {
									}
								}
							}
							iv = (ImageView) sheetView.findViewById(R.id.upDownButton);
							iv.setImageResource(R.drawable.upload);
							iv.setVisibility(View.VISIBLE);
						}
						cursor.moveToNext();
					}
					// Cursor and adapter are closed only after the loop, because each row reads
					// its preview through the same adapter.
					cursor.close();
					dataAdapter.close();
				}
				else {
					// This is a regular section - show all templates of this
					// category as list
					List<Integer> sheets = TemplateManager.sheetCategories.get(position-1).sheets;
					int n = sheets.size();
					for (int i = 0; i<n; i++) {
						int sheetId = sheets.get(i);
						View sheetView = inflater.inflate(R.layout.sheet_row, templateList, false);
						// A Long tag, so findViewWithTag(Long.valueOf(sheetType)) in onSheetClick
						// and UndoInvalidChoice matches it; an Integer tag would not equal a Long.
						sheetView.setTag(Long.valueOf(sheetId));
						ImageView iv = (ImageView) sheetView.findViewById(R.id.sheetImage);
						CheckBox chkbox = (CheckBox) sheetView.findViewById(R.id.useThisSheet);
						ImageView premium = (ImageView) sheetView.findViewById(R.id.premiumImage);
						ImageView upDownIcon = (ImageView) sheetView.findViewById(R.id.upDownButton);
						if (TemplateManager.isSheetAvailable(ChooseSheetActivity.this, sheetId, false)) {
							for (int j = 0; j < TemplateManager.sheetTemplates.size(); j++) {
								if (TemplateManager.sheetTemplates.get(j).id == sheetId) {
									// Templates whose name starts with + or ! get the unlocked
									// premium badge once they are available locally.
									if (TemplateManager.sheetTemplates.get(j).name.startsWith("+") ||
											TemplateManager.sheetTemplates.get(j).name.startsWith("!")) {
										premium.setVisibility(View.VISIBLE);
										premium.setImageResource(R.drawable.premium_unlocked);
									}
									break;
								}
							}
						}
						else {
							// Not available locally: the row is darkened, the download icon shown,
							// the checkbox disabled and the preview drawn at alpha 160 of 255.
							sheetView.setBackgroundColor(0xff202020);
							upDownIcon.setVisibility(View.VISIBLE);
							chkbox.setEnabled(false);
							iv.setOnClickListener(null);
							iv.setImageAlpha(160);
						}
						// A negative id, such as the -1 that onSheetClick treats as the more
						// entry, gets the text icon and no visible checkbox.
						if (sheetId >= 0) {
							iv.setImageBitmap(TemplateManager.getPreviewBitmap(ChooseSheetActivity.this, sheetId));
						}
						else {
							iv.setImageResource(R.drawable.text);
							chkbox.setVisibility(View.INVISIBLE);
						}
						// The checkbox follows sheetType, so a redraw after notifyDataSetChanged
						// shows the current pick.
						chkbox.setChecked(sheetId == sheetType);
						// The row is added only when at least one of the premium badge and the
						// download icon is INVISIBLE; a row where both are in any other state is
						// left out.
						if (premium.getVisibility() == View.INVISIBLE ||
								upDownIcon.getVisibility() == View.INVISIBLE) {
							templateList.addView(sheetView);
						}
					}
				}
				categoryHeader.setBackgroundResource(R.drawable.backcolorsel);
			}
			else
				categoryHeader.setBackgroundResource(R.drawable.backcolor);
			return v;
		}
	}

	LayoutInflater inflater;

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ChooseSheetActivity","onResume()");
		Intent intent = getIntent();
		Bundle intentExtras = intent.getExtras();
		// While idFromIntent is still -1, including when the intent carries no EXTRA_ID, each
		// resume reloads sheetType and previousSheetType from the intent.
		if (idFromIntent == -1) {
			idFromIntent = intentExtras.getLong("EXTRA_ID", -1);
			sheetType = intentExtras.getInt("EXTRA_SHEET", 0);
			previousSheetType = sheetType;
		}
		if (showUploadOnly) {
			openCategoryIndex=0;
		}
		else {
			// The loop starts at 1 because 0 is the upload row, and ends at the last row that still
			// has a category. If no category holds the current sheet, none is opened and no
			// previews are fetched.
			if (openCategoryIndex == -1) {
				for (int i = 1; i<categories.length && i <= TemplateManager.sheetCategories.size(); i++) {
					if (TemplateManager.sheetCategories.get(i-1).sheets.contains(sheetType)) {
						openCategoryIndex = i;
						setSelection(openCategoryIndex);
						DownloadPreviewsTask task = new DownloadPreviewsTask();
						App.startAsyncTask(task);
						break;
					}
				}
			}
		}
		// Registered on every resume and removed in onPause, so this receiver acts only between
		// the two.
		IntentFilter filt = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filt.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mNetworkStateReceiver, filt);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(mNetworkStateReceiver);
		} catch (RuntimeException ex) {
			// fails if never registered before onPause
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onCopyrightTextViewClick(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(getResources().getString(R.string.nosltd_url));
		// If no app handles the link, the exception is logged and the screen stays as is.
		browserIntent.setDataAndType(uri, "text/html");
		try {
			startActivity(browserIntent);
		} catch(Exception ex) {
			Log.d("ChooseSheetActivity","onCopyrightTextViewClick(): "+ex);
		}
	}

	/**
	 * Click lock set by onSheetClick. It is released by cancelled dialogs, the more entry,
	 * permission denial, runFail and the task error paths, while a successful commit finishes the
	 * activity instead.
	 */
	private boolean clickInProgress = false;

	public void onSheetClick(View v) {
		Log.d("ChooseSheetActivity","onSheetClick()");
		if (clickInProgress) return;
		clickInProgress = true;
		// The tag is a note id in the upload section and a template id elsewhere, as set in
		// getView.
		final long sheetId = (Long)v.getTag();
		// Here the lock stays held until the dialog is cancelled or UploadTask's onPostExecute
		// runs.
		if (openCategoryIndex == 0) {
			// This is the upload section

			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAlert.setTitle(R.string.upload);
			dlgAlert.setMessage(R.string.upload_explanation);
			dlgAlert.setPositiveButton(android.R.string.ok,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    App.startAsyncTask(new UploadTask(sheetId));
		                }
		            });
			dlgAlert.setNegativeButton(android.R.string.cancel,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	clickInProgress = false;
		                }
		            });
			dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					clickInProgress = false;
				}
			});
			dlgAlert.show();
			return;
		}
		if (sheetId == -1) {
			// more button clicked. We don't offer more categories, yet.
			Log.d("ChooseSheetActivity", "TODO: download more...");
			clickInProgress = false;
			return;
		}
 		// The clicked row's parent is the section's templateList, where the previous pick's
 		// checkbox is looked up.
 		currentCategoryView = (LinearLayout)v.getParent();
 		if (currentCategoryView != null) {
 			View sel = currentCategoryView.findViewWithTag(Long.valueOf(sheetType));
 			if (sel != null) {
 				CheckBox chk = (CheckBox) sel.findViewById(R.id.useThisSheet);
 				chk.setChecked(false);
 			}
 		}
 		sheetType = (int) sheetId;
 		CheckBox chkbox = (CheckBox) v.findViewById(R.id.useThisSheet);
 		chkbox.setChecked(true);
 		Intent intentResult = new Intent(this, ChooseSheetActivity.class);
 		intentResult.putExtra("EXTRA_ID", idFromIntent);
 		// The result is set before any commit, so leaving now returns this pick; UndoInvalidChoice
 		// overwrites it if a later step fails.
 		setResult(sheetType, intentResult);
 		// Only an existing note (id 0 or more) is rewritten; without one the activity finishes and
 		// the result alone carries the pick.
 		if (idFromIntent >= 0) {
 			// Storage permission matters only on M and later, and only for a template that is not
 			// yet available locally and would be downloaded by CommitChangesTask.
 			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
 			 			TemplateManager.isSheetAvailable(this, sheetType, false) ||
 						checkSelfPermission(
 				                Manifest.permission.WRITE_EXTERNAL_STORAGE)
 				                == PackageManager.PERMISSION_GRANTED) {
         	App.startAsyncTask(new CommitChangesTask());
 			}
 			else {
 				// After a grant, the flagged commit runs from DownloadPreviewsTask.onPostExecute;
 				// a denial undoes the pick and releases the lock.
 				commitSheetChoiceAfterPreviewDownload=true;
         requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2313);
      }
 		}
 		else
 			finish();
	}

	public void onUpDownClick(View v) {
		Log.d("ChooseSheetActivity","onUpDownClick()");
		// The icon sits inside the sheet row, whose tag onSheetClick needs.
		View parent = (View) v.getParent();	// sheetsLayout
		onSheetClick(parent);	// Now redirect to general onSheetClick() handler
	}

	public void onCheckboxClick(View v) {
		Log.d("ChooseSheetActivity","onCheckboxClick()");
		View parent = (View) v.getParent();	// sheetsLayout
		onSheetClick(parent);	// Now redirect to general onSheetClick() handler
	}

	public void onCategoryClick(View v) {
		Log.d("ChooseSheetActivity","onCategoryClick()");
		// The clicked header's parent is the row view tagged with its position in getView.
		LinearLayout parent = (LinearLayout)v.getParent();
		int i = ((Integer)parent.getTag()).intValue();
		// Clicking the open section closes it and any other click opens that section, so at most
		// one section is open.
		if (openCategoryIndex == i)
			openCategoryIndex = -1;
		else {
			openCategoryIndex = i;
			// The upload section (0) has no remote previews, so no download starts for it.
			if (openCategoryIndex > 0) {
				DownloadPreviewsTask task = new DownloadPreviewsTask();
				App.startAsyncTask(task);
			}
			setSelection(openCategoryIndex);
		}
		// Redraws all rows so the newly opened or closed section rebuilds its sheet list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
	     default:
	         return super.onOptionsItemSelected(item);
		}       
	}

	/**
	 * Starts a commit directly and leaves clickInProgress to the commit task's onPostExecute.
	 */
	Runnable runPaid = new Runnable() {
			public void run() {
		    App.startAsyncTask(new CommitChangesTask());
			}
 	};

 	 /**
 	  * Rolls back the pick and releases the click lock.
 	  */
 	 Runnable runFail = new Runnable() {
     public void run() {
 	    UndoInvalidChoice();
 	    clickInProgress = false;
     }
 };

 /**
  * Unchecks the current pick and checks previousSheetType instead, both looked up by Long tag
  * within currentCategoryView only. It then sets previousSheetType as the result code with no
  * data, so EXTRA_ID is not returned.
  */
 void UndoInvalidChoice() {
	 if (currentCategoryView != null) {
		 View sel = currentCategoryView.findViewWithTag(Long.valueOf(sheetType));
		 if (sel != null) {
			 CheckBox chk = (CheckBox) sel.findViewById(R.id.useThisSheet);
			 chk.setChecked(false);
		 }
	 }
	 sheetType = previousSheetType;
	 if (currentCategoryView != null) {
		 View sel = currentCategoryView.findViewWithTag(Long.valueOf(sheetType));
		 if (sel != null) {
			 CheckBox chk = (CheckBox) sel.findViewById(R.id.useThisSheet);
			 chk.setChecked(true);
		 }
	 }
     setResult(sheetType,null); 
 }

 /**
  * On a connectivity or Bluetooth state change while resumed, refreshes categories through
  * TemplateManager.actualizeCategories if an active network is connected; with no connection
  * nothing happens.
  */
 private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
     @SuppressLint("NewApi")
	@Override
     public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) ChooseSheetActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if ((ni != null) && (ni.isConnected())) {
					TemplateManager.actualizeCategories(context);
				}
			}
     }
 };

 @Override
  protected void onStart () {
  	super.onStart();
	   App.setCurrentActivity(getLocalClassName());
  }

 public void showNoConnectionDialog() {
  	if (!ChooseSheetActivity.alreadyAskedForNetworkSettings) {
			ChooseSheetActivity.alreadyAskedForNetworkSettings = true;
			// ask to activate mobile data or Wifi
			XMPPTransfer.writeNetworkErrToLogFile("ChooseSheetActivity showNoConnectionDialog: no_network: ");
			// The Settings button opens the system settings screen; the No button and cancelling
			// only close the dialog.
			new AlertDialog.Builder(ChooseSheetActivity.this)
			.setCancelable(true)
			.setTitle(R.string.no_network)
			.setPositiveButton(R.string.settings,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					} catch(Exception ex) {
						Log.d("ChooseSheetActivity","showNoConnectionDialog.onClick(PositiveButton): "+ex);
					}
				}
			})
			.setNegativeButton(android.R.string.no,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			})
			.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			})
			.show();
		}
 }

 /**
  * Applies the chosen template to note idFromIntent in three stages: it downloads the template if
  * needed, updates the note row, then rebuilds and saves the note images. A failure up to loading
  * the sheet bitmap returns false so onPostExecute undoes the pick, while later failures only set
  * errorMessage.
  */
 private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
 		private String errorMessage;
		private boolean downloading = false;

 		public CommitChangesTask() {
 		}

 		@Override
		protected void onPreExecute() {
 			Log.d("ChooseSheet$CommitTask","onPreExecute()");
 			networkError = false;
 			// Decided on the UI thread before the work starts; it also picks the dialog text,
 			// update or saving.
 			downloading = !TemplateManager.isSheetAvailable(ChooseSheetActivity.this, sheetType, false);
 			progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, ChooseSheetActivity.this.getResources().getString(downloading ? R.string.update : R.string.saving), true);
 			errorMessage=null;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			Log.d("ChooseSheet$CommitTask","doInBackground()");
			if (downloading) {
				errorMessage = TemplateManager.downloadTemplate(sheetType);
				// networkError was cleared in onPreExecute, so after this it reflects only this
				// download.
				networkError |= errorMessage != null;
				downloading = false;
				if (networkError)
					return false;
				// From here on errorMessage shall tell the problem; errorMessage=null is ok
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							progressDialog.setTitle(R.string.saving);
						}
						catch(Exception ex) {}
					}
				});
			}
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo noinfo = dataAdapter.fetchBotherMeNote(idFromIntent);
			if (noinfo == null) {
				errorMessage = "Unable to get the note of which the template shall be changed";
				dataAdapter.close();
				return false;
			}
			noinfo.setSheetType(sheetType);
			noinfo.setHueValue(TemplateManager.getHueValue(sheetType));
			noinfo.setSolidColor(false);
			noinfo.setCreationTime(System.currentTimeMillis());
			if (!dataAdapter.updateBotherMeNote(noinfo)) {
				errorMessage = "Unable to update notes database";
				dataAdapter.close();
				return false;
			}
	    dataAdapter.updateBotherMeNote(noinfo);
			dataAdapter.close();
			// The note row already holds the new template at this point, yet a missing sheet
			// bitmap still returns false and triggers UndoInvalidChoice in onPostExecute.
			Bitmap sheet = TemplateManager.getSheetBitmap(ChooseSheetActivity.this, sheetType);
			if (sheet == null) {
				errorMessage = "Unable to load a template that is supposed to be available locally";
				return false;
			}
			Bitmap mask = TemplateManager.getMaskBitmap(ChooseSheetActivity.this, sheetType);
			Bitmap bm = DrawingHelpers.getSheetBitmap(dataAdapter, sheet, mask, noinfo);
			try {
				// createBitmap(width, height, config) returns a mutable bitmap, so the Canvas can
				// draw the sheet and the saved paths onto it.
				Bitmap bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm2);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(bm, new Matrix(), paint);
				if (noinfo.hasDrawing()) {
					try {
						// Paint the edited sheet previously saved
						DrawingHelpers.drawPaths(canvas, dataAdapter.getPathsFromDrawingFile(idFromIntent), noinfo.getAgeInDays(), true);
					} catch (Exception ex) {
						Log.d("ChooseSheet$CommitTask","paint drawing on sheet:"+ex);
						errorMessage = "Applying drawing to newly chosen template failed: " + ex;
					}
				}
				// Save sheet with drawing as background for text editing
				FileOutputStream fos = null;
				try {
					fos = dataAdapter.openSheetFileOutput(idFromIntent);
		      bm2.compress(Bitmap.CompressFormat.PNG,100, fos);
				} catch (Exception ex) {
					Log.d("ChooseSheet$CommitTask", "doInBackground(): " + ex);
					errorMessage = "Saving sheet+drawing (background for text editing) failed: " + ex;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ex) {
						}
					}
				}
			}
			catch (OutOfMemoryError ex) {
				errorMessage = "Create background image failed: " + ex;
			}
			// remember the user's choice
			PreferenceManager.getDefaultSharedPreferences(ChooseSheetActivity.this)
							 .edit()
			                 .putInt("defaultSheetType", sheetType)
			                 .apply();
		    // A null preview only sets errorMessage; the update service is still started.
		    Bitmap scaledBm = DrawingHelpers.renderAndSaveNoteAndPreview(ChooseSheetActivity.this, dataAdapter, noinfo);
		    if (scaledBm == null) {
		        errorMessage = "Creating final note with newly chosen template failed";
		    }
			startService(new Intent("ACTION_UPDATE", null, ChooseSheetActivity.this, UpdateService.class));
			// Also true when errorMessage was set after the update: onPostExecute then shows the
			// message and releases the lock without undoing or finishing, so the note keeps the
			// new template.
			return true;
 		}

		@Override
		protected void onPostExecute(Boolean result) {
 			Log.d("ChooseSheet$CommitTask","onPostExecute()");
 		    try {
 		    	progressDialog.dismiss();
 		    	progressDialog = null;
 		    } catch (Exception ex) {	// Cannot dismiss when not running (e.g. in landscape mode)
 		    }
 		    // A false result rolls back the pick; for example, a failed database update gives
 		    // false plus its message, so the pick is undone, the message is toasted and the
 		    // activity stays open.
 		    if (!result) {
 		    	// Undo invalid selection
 		    	UndoInvalidChoice();
 		    }
			// A download failure is told apart by whether any network is connected: with none the
			// settings dialog appears, otherwise a retry toast.
			if (networkError) {
				ConnectivityManager cm = (ConnectivityManager) ChooseSheetActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean noconn = false;
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					noconn = !((ni != null) && (ni.isConnected()));
				}
				if (noconn) {
					showNoConnectionDialog();
				}
				else {
					Toast.makeText(ChooseSheetActivity.this,
								ChooseSheetActivity.this.getResources().getString(android.R.string.dialog_alert_title) +
							 ": " + ChooseSheetActivity.this.getResources().getString(R.string.network_problem_retry),
							 Toast.LENGTH_LONG).show();
				}
 			}
			// Any message keeps the activity open and frees the lock for another pick; only a run
			// without a message finishes.
			if (errorMessage!=null) {
				Toast.makeText(ChooseSheetActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				clickInProgress = false;
			}
			else
				finish();
		}
 }

 /**
  * Posts the note's result file as the request body. The server reply is only logged; an
  * exception is logged and reported as an error.
  */
 private class UploadTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		long id;

		private UploadTask(long id) {
				super();
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			Log.d("UploadTask","onPreExecute()");
			progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, ChooseSheetActivity.this.getResources().getString(R.string.upload), true);
		}

		@SuppressLint("TrulyRandom")
		@Override
		protected Boolean doInBackground(Void... unused) {
			Log.d("UploadTask","doInBackground()");
			try {
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
				// A missing note makes info null; the resulting exception is caught below and
				// reported as false.
				DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(id);
				dataAdapter.close();
				URL url = new URL("https://templates.example/templates/index.php?option=com_app&request=upload&sheet="+info.getSheetType());
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				String authorization = "UPLOAD_USER:UPLOAD_PASSWORD";
				// Basic authentication; trim drops the line break that Base64.DEFAULT appends.
				con.setRequestProperty("Authorization", "Basic " +
						Base64.encodeToString(authorization.getBytes(),Base64.DEFAULT).trim());
				con.setAllowUserInteraction(false);
				con.setInstanceFollowRedirects(true);
				// The file is read in 8192-byte chunks and written as the raw POST body.
				FileInputStream fis = dataAdapter.openResultFileInput(id);
				con.setDoOutput(true);
   	    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	      con.setRequestMethod("POST");
        OutputStream os = con.getOutputStream();
		    byte[] buffer = new byte[8192];
        int length;
        while ((length = fis.read(buffer)) > -1) {
					os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        fis.close();
				// Reading the reply completes the request; its lines are joined and only logged.
				InputStreamReader reader = new InputStreamReader(con.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(reader,8192);
				StringBuilder sb = new StringBuilder();
				String buf;
				while ((buf = bufferedReader.readLine()) != null) {
		    	sb.append(buf).append("\n");
		    }
				Log.d("UploadTask", sb.toString());
			    reader.close();
			    bufferedReader.close();
			} catch (Exception ex) {
				Log.d("UploadTask", "UploadTask.doInBackground: "+ex);
				return false;
			}
			return true;
 		}

		@Override
		protected void onPostExecute(Boolean result) {
 			Log.d("UploadTask","onPostExecute()");
 		    try {
 		    	progressDialog.dismiss();
 		    	progressDialog = null;
 		    } catch (Exception ex) {	// Cannot dismiss when not running (e.g. in landscape mode)
 		    }
			// Reports OK or the error and releases the click lock for every outcome of doInBackground.
			Toast.makeText(ChooseSheetActivity.this, result ? android.R.string.ok : R.string.error, Toast.LENGTH_LONG).show();
			clickInProgress = false;
		}
 }

 /**
  * Fetches remote previews for the open regular category, then carries out or cancels a commit
  * that waited on it and redraws the list.
  */
 private class DownloadPreviewsTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;
		String errorMessage;

		@Override
		protected void onPreExecute() {
			Log.d("DownloadPreviewsTask","onPreExecute()");
			errorMessage = null;
			progressDialog = ProgressDialog.show(ChooseSheetActivity.this, null, ChooseSheetActivity.this.getResources().getString(R.string.update), true);
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			Log.d("DownloadPreviewsTask","doInBackground()");
			// For the upload section or no open section nothing is fetched, but onPostExecute
			// still handles a pending commit.
			if ((openCategoryIndex > 0) && (openCategoryIndex <= TemplateManager.sheetCategories.size())) {
				List<Integer> sheets = TemplateManager.sheetCategories.get(openCategoryIndex-1).sheets;
				// Walks the whole template list and keeps the templates listed in the open
				// category, in template-list order.
				for (int si = 0; si < TemplateManager.sheetTemplates.size(); si++) {
					TemplateManager.Template template = TemplateManager.sheetTemplates.get(si);
					if (sheets.contains(template.id)) {
						if (template.resourceId == 0) {
							// Only load preview from remote site when there is not a loadable local resource
							String fileName = template.url;
							int id = template.id;
							String error;
							error = TemplateManager.downloadPreview(fileName, id);
							if (error != null) {
								// Errors that mention IOException are skipped and the loop goes
								// on; any other error is stored and stops the loop.
								if (!error.contains("IOException")) {
									errorMessage = error;
									return null;
								}
							}
						}
					}
				}
			}
			// The result is always null; onPostExecute decides by errorMessage.
			return null;
 		}

		@Override
		protected void onPostExecute(Boolean result) {
 			Log.d("DownloadPreviewsTask","onPostExecute()");
 		    try {
 		    	progressDialog.dismiss();
 		    	progressDialog = null;
 		    } catch (Exception ex) {	// Cannot dismiss when not running (e.g. in landscape mode)
 		    }
			if (errorMessage != null) {
				Toast.makeText(ChooseSheetActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				ConnectivityManager cm = (ConnectivityManager) ChooseSheetActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean noconn = false;
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					noconn = !((ni != null) && (ni.isConnected()));
				}
				if (noconn) {
					showNoConnectionDialog();
				}
				else {
					Toast.makeText(ChooseSheetActivity.this,
								ChooseSheetActivity.this.getResources().getString(android.R.string.dialog_alert_title) +
							 ": " + ChooseSheetActivity.this.getResources().getString(R.string.network_problem_retry),
							 Toast.LENGTH_LONG).show();
				}
				// A commit waiting on this download is cancelled: the pick is rolled back and the
				// lock released.
				if (commitSheetChoiceAfterPreviewDownload) {
					commitSheetChoiceAfterPreviewDownload = false;
					UndoInvalidChoice();
					clickInProgress = false;
				}
			}
			else if (commitSheetChoiceAfterPreviewDownload) {
				commitSheetChoiceAfterPreviewDownload = false;
    			App.startAsyncTask(new CommitChangesTask());
			}
			// Redraws the rows so freshly downloaded previews show.
			adapter.notifyDataSetChanged();
		}
 }

}
