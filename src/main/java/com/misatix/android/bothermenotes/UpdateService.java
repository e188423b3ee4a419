/*
 * Keeps the app's home-screen widgets showing note images, and steps revolving widgets through the
 * notes. An ACTION_UPDATE start runs a worker thread that re-renders the composite image of the
 * newest notes when needed, refreshes every widget through updateWidgetView, reschedules the
 * revolve runnable and asks NotificationService to update. The revolve runnable advances the
 * shared static position currentRevolvePos, redraws the widgets of both providers and reposts
 * itself while the screen is on and a widget revolves. ACTION_DOGEAR cancels the wait and runs the
 * next step at once. runnablePending, read and set under the UpdateService.class lock, records
 * whether a revolve step is already queued so a second one is not posted.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.util.List;

public class UpdateService extends Service {

  /**
   * Every post and removal of revolve goes through this one static handler, so removeCallbacks
   * finds posts made by earlier calls.
   */
  private static Handler myHandler = new Handler();
  
  /**
   * True while a revolve step is queued on myHandler; checked and set under the class lock before
   * each post.
   */
  static volatile boolean runnablePending = false;
  
  /**
   * Steps back from the newest note for revolving widgets; revolve wraps it to 0 at the note
   * count, and updateWidgetView also takes it modulo the count.
   */
  static volatile int currentRevolvePos = 0;
  
  /**
   * Set by updateWidgetView for each widget whose setting is 0; only onStartCommand clears it, so
   * once set the revolve loop keeps reposting until the next start.
   */
  static boolean anyRevolvingWidget = false;
  
  /**
   * One revolve step: advance the position, redraw all widgets, then repost itself nine seconds
   * later.
   */
  private Runnable revolve = new Runnable() {

    @SuppressLint("NewApi")
    @Override
    public void run() {
      // Cleared first because this step is no longer queued; the repost check at the end relies on
      // it.
      runnablePending = false;
  
      ++currentRevolvePos;
      DataAdapter dataAdapter = new DataAdapter();
      dataAdapter.open(true);
      Cursor c = dataAdapter.fetchAllBotherMeNotesSorted();
      int noteCount = c.getCount();
      // Example: with 3 notes the position runs 1, 2, then 3 wraps to 0; with no notes it stays 0.
      if (currentRevolvePos >= noteCount)
        currentRevolvePos = 0;
      c.close();
      dataAdapter.close();

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
      // Widgets of both providers are drawn the same way; each reads its own note setting.
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(UpdateService.this,
          AppWidget.class));
      for (int appWidgetId : appWidgetIds)
        updateWidgetView(appWidgetId);
      int[] appWidget2Ids = appWidgetManager.getAppWidgetIds(new ComponentName(UpdateService.this,
          AppWidget2.class));
      for (int appWidgetId : appWidget2Ids)
        updateWidgetView(appWidgetId);
      
      if (anyRevolvingWidget) {
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // Reposting only while the screen is on ends the loop when the device sleeps; the next
        // ACTION_UPDATE starts it again.
        if (powerManager.isInteractive() || powerManager.isScreenOn()) {
          // The check and the set share the class lock so a concurrent onStartCommand pass cannot
          // queue a second step.
          synchronized (UpdateService.class) {
            if (!runnablePending) {
              runnablePending = true;
              myHandler.postDelayed(revolve, 9000);
            }
          }
        }
      }
    }
    
  };
  
  /**
   * Returns a content URI from the app's FileProvider. A file outside the app's files directory is
   * copied there under name, only when the copy is missing or older than f, and the copy's URI is
   * returned. If anything in the try throws, the URI of f built on the first line is returned.
   */
  final Uri uriToShow(File f, String name) {
    Uri uri = FileProvider.getUriForFile(App.getContext(), "com.misatix.android.bothermenotes.fileprovider", f);
    try {
      if (!f.getAbsolutePath().contains(App.getContext().getFilesDir().getPath())) {
        // files outside data/files are copied over into data/files as cache
        File cacheFile = new File(App.getContext().getFilesDir().getPath() + File.separator + name);
        // Example: a cache copy last modified before f is copied again; an equal or newer one is
        // reused.
        boolean copyFile = !cacheFile.exists() || (cacheFile.lastModified() < f.lastModified());
        if (copyFile) {
          // MODE_PRIVATE output truncates any existing cache file before the copy begins.
          FileOutputStream cacheOutput = App.getContext().openFileOutput(name, MODE_PRIVATE);
          DataAdapter da = new DataAdapter();
          da.open(true);
          FileInputStream is = null;
          try {
            is = da.openFileInput(name);
            // a cache copy that failed is dropped, so the next update copies again
            if (!SettingsActivity.copyFile(is, cacheOutput))
              cacheFile.delete();
          } finally {
            // The streams and the adapter are closed even when the copy throws; the outer catch
            // then returns the URI of f.
            if (is != null)
              is.close();
            cacheOutput.close();
            da.close();
          }
        }
        uri = FileProvider.getUriForFile(App.getContext(), "com.misatix.android.bothermenotes.fileprovider", cacheFile); 
      }
    } catch (Exception e) {
      Log.d("UpdateService", "uriToShow(): " + e);
    }
    return uri;
  }
  
  /**
   * Builds and pushes the RemoteViews for one widget. Its preference "widget" plus id selects the
   * image: 0 revolves through notes, a positive value is a fixed note id, a negative value shows
   * the composite BotherMeNote.png. Without a usable file the sticky note icon resource is shown.
   * Any exception is logged and the widget is left unchanged.
   */
  final void updateWidgetView(int appWidgetId) {
    try {
      Uri uriToShow = null;
      long noteId = -1;
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      boolean defaultRevolvingWidget = sp.getBoolean("revolvingWidget", true);
      // A widget with no own setting falls back to the global revolvingWidget preference: true
      // gives 0 (revolve), false gives -1 (composite).
      noteId = sp.getLong("widget" + appWidgetId, defaultRevolvingWidget ? 0 : -1);
      Log.d("UpdateService", "updateWidgetView(" + appWidgetId + "): noteId=" + noteId);
      // id of the note actually shown; noteId keeps the widget's setting
      long id = noteId;
      DataAdapter dataAdapter = new DataAdapter();
      dataAdapter.open(true);
      Cursor c = dataAdapter.fetchAllBotherMeNotesSorted();
      try {
        int noteCount = c.getCount();
        // Starts at the last row; the revolving branch steps back from it.
        c.moveToLast();
        if (noteCount > 0) {
          File f;
          if (noteId == 0) {
            anyRevolvingWidget = true;
            // Example: 5 notes and currentRevolvePos 7 give 7 % 5 = 2, so the cursor moves two
            // rows back from the last one.
            for (int i = currentRevolvePos % noteCount; i > 0; --i)
              c.moveToPrevious();
            DataAdapter.BotherMeNoteInfo bmni = DataAdapter.createBotherMeNoteInfoFromCursor(c);
            if (bmni != null) {
              f = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(bmni.getId()));
              // A note with no rendered file is drawn now, so the existence check below can
              // succeed.
              if (!f.exists()) 
                DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, bmni);
              if (f.exists() && f.isFile()) 
                uriToShow = uriToShow(f, DataAdapter.getResultFileName(bmni.getId()));
              // The click intents carry the note shown, not the 0 setting.
              id = bmni.getId();
            }
          }
          else if (noteId > 0) {
            f = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteId));
            if (f.exists() && f.isFile()) 
              uriToShow = uriToShow(f, DataAdapter.getResultFileName(noteId));
          }
          else {
            f = dataAdapter.getFileStreamPath("BotherMeNote.png");
            if (f.exists() && f.isFile()) 
              uriToShow = uriToShow(f, "BotherMeNote.png");
          }
        }
      } finally {
        c.close();
        dataAdapter.close();
      }
      // Also reached when there are no notes, since each branch above needs noteCount > 0.
      if (uriToShow == null) 
        uriToShow = Uri.parse("android.resource://com.misatix.android.bothermenotes/" + R.drawable.sticky_note_icon);
    
      // Construct the RemoteViews object.
      RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
      views.setImageViewUri(R.id.noteImageView, Uri.parse(""));

      // let every home screen launcher read the image URI
      {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // Each package that handles the home intent gets read access to the URI, so any launcher
        // hosting the widget can load the image.
        List<ResolveInfo> launchers = getPackageManager().queryIntentActivities(homeIntent, 0);
        for (ResolveInfo launcher : launchers)
          grantUriPermission(launcher.activityInfo.packageName, uriToShow, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      views.setImageViewUri(R.id.noteImageView, uriToShow);
      
      // Broadcast a click on the note to the widget provider.
      Intent ni = new Intent("ACTION_CLICK", null, this, AppWidget.class);
      ni.putExtra("EXTRA_ID", id);
      ni.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // The widget id as request code gives each widget its own PendingIntent, and
      // FLAG_UPDATE_CURRENT replaces its extras with the current note id.
      PendingIntent pendingNoteIntent = PendingIntent.getBroadcast(this, appWidgetId, ni, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.noteImageView, pendingNoteIntent);

      // Bind the click intent for the "dog-ear" on the layout to the widget provider
      if (noteId == 0) {
        ni = new Intent("ACTION_DOGEAR", null, this, AppWidget.class);
        ni.putExtra("EXTRA_ID", id);
        ni.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Same request code as the click intent, but the different action makes it a separate
        // PendingIntent.
        pendingNoteIntent = PendingIntent.getBroadcast(this, appWidgetId, ni, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.dogear, pendingNoteIntent);
        views.setViewVisibility(R.id.dogear, View.VISIBLE);
      }
      else
        views.setViewVisibility(R.id.dogear, View.GONE);
      // Tell the AppWidgetManager to perform an update on the current app widget
      AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
    } catch (Exception e) {
      Log.d("UpdateService", "updateWidgetView(): " + e);
    }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent myIntent, int flags, int startId) {
    String action = null;
    if (myIntent != null)
      action = myIntent.getAction();
    Log.d("UpdateService", String.format("onStartCommand() - intent: %s", action));
    // Cleared before each pass; updateWidgetView sets it again if a widget still revolves.
    anyRevolvingWidget = false;
    if (action != null && action.equals("ACTION_UPDATE")) {
      new Thread(new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
          int[] appWidgetIds = null;
          if (myIntent != null) {
            // Ids of the App Widgets to update, passed in an extra
            appWidgetIds = myIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            if (appWidgetIds != null) {
              Log.d("UpdateService", "onStartCommand_appWidgetIds: " + appWidgetIds.length);
              for (int appWidgetId : appWidgetIds) 
                Log.d("UpdateService", "onStartCommand_appWidgetId: " + appWidgetId);
            }
          }
          
          // With no ids passed, all widgets of both providers are updated; example: [3] and [7, 9]
          // combine to [3, 7, 9].
          if (null == appWidgetIds) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
            int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(new ComponentName(
                getPackageName(), AppWidget.class.getName()));
            int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(
                getPackageName(), AppWidget2.class.getName()));
            int[] combinedAppWidgetIds = new int[appWidgetIds1.length + appWidgetIds2.length];
            System
                .arraycopy(appWidgetIds1, 0, combinedAppWidgetIds, 0, appWidgetIds1.length);
            System.arraycopy(appWidgetIds2, 0, combinedAppWidgetIds, appWidgetIds1.length,
                appWidgetIds2.length);
            appWidgetIds = combinedAppWidgetIds;
          }
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpdateService.this);
          
          try {
            // remove previous pending runnable (is any)
            synchronized (UpdateService.class) {
              // Dropping the queued step first lets the reschedule below start a fresh nine-second
              // interval.
              myHandler.removeCallbacks(revolve);
              runnablePending = false;
            }
            
            DataAdapter dataAdapter = new DataAdapter();
            dataAdapter.open(true);
            Cursor c = dataAdapter.fetchAllBotherMeNotesSorted();
            DataAdapter.BotherMeNoteInfo bmni = null;
            c.moveToLast();
            // The newest note; its text becomes the notification ticker below.
            bmni = DataAdapter.createBotherMeNoteInfoFromCursor(c);
            int noteCount = c.getCount();
            boolean needToUpdateBitmap = false;
            File f = dataAdapter.getFileStreamPath("BotherMeNote.png");
            if (noteCount > 0) {
              int bmniCount = Math.min(noteCount, 3); // show at most 3 notes,
                                                      // newest at the end

              DataAdapter.BotherMeNoteInfo[] bmnis = new DataAdapter.BotherMeNoteInfo[bmniCount];
              // load Notes from the end back
              for (int k = bmniCount - 1; k >= 0; --k) {
                bmnis[k] = DataAdapter.createBotherMeNoteInfoFromCursor(c);
                // File.lastModified() is 0 for a missing file, so with no composite image every
                // shown note counts as new.
                if (bmnis[k].getCreationTime() > f.lastModified()) // new Note
                                                                   // created,
                                                                   // check if
                                                                   // included in
                                                                   // composite
                                                                   // image
                  needToUpdateBitmap = true;
                // A note expiring later than the image's last write forces a redraw only once the
                // image is over a day old; example: written 25 hours ago redraws, 2 hours ago does
                // not.
                if (bmnis[k].getExpirationTime() > f.lastModified()) {
                  // don't bother updating bitmap more than once a day
                  long currentTimeMillis = System.currentTimeMillis();
                  if (f.lastModified() + DateUtils.DAY_IN_MILLIS < currentTimeMillis)
                    needToUpdateBitmap = true;
                }
                // The cursor steps back only between reads, so bmnis[0] ends as the oldest shown
                // note and no move goes past the rows read.
                if (k > 0) {
                  c.moveToPrevious();
                }
              }
              
              // A null bitmap leaves the old image file in place.
              if ((!f.exists()) || needToUpdateBitmap) {
                Bitmap bmp = DrawingHelpers.renderBotherMeNote(UpdateService.this, dataAdapter,
                    bmnis);
                if (bmp != null) {
                  FileOutputStream fos = dataAdapter.openFileOutput("BotherMeNote.png");
                  bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                  fos.close();
                }
              }
            }
            // Closed before updateWidgetView opens its own adapter for each widget.
            c.close();
            dataAdapter.close();

            // Each call may set anyRevolvingWidget, which decides the reschedule below.
            for (int appWidgetId : appWidgetIds) 
              updateWidgetView(appWidgetId);

            if (anyRevolvingWidget) {
              PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
              if (powerManager.isInteractive() || powerManager.isScreenOn()) {
                synchronized (UpdateService.class) {
                  if (!runnablePending) {
                    runnablePending = true;
                    myHandler.postDelayed(revolve, 9000);
                  }
                }
              }
            }
            
            boolean disableNotifications = sp.getBoolean(
                "disableNotifications", false);
            if (!disableNotifications) {
              Intent updateNotification = new Intent("com.misatix.android.bothermenotes.ACTION_UPDATE", null, UpdateService.this,
                  NotificationService.class);
              // With no notes, no notification update is sent.
              if (noteCount > 0) {
                updateNotification.putExtra("EXTRA_TEXT", getResources()
                    .getString(R.string.app_name));
                updateNotification.putExtra("EXTRA_TICKER_TEXT", bmni.getText());
                startService(updateNotification);
              }
            }
          } catch (Exception e) {
            Log.d("UpdateService", "onStartCommand(): " + e);
          }
        }

      }).start();
      return START_STICKY;
    }
    else if (action != null && action.equals("ACTION_DOGEAR")) {
      // runnablePending is set at once so a concurrent update's repost check sees a step already
      // queued.
      synchronized (UpdateService.class) {
        myHandler.removeCallbacks(revolve);
        runnablePending = true;
        myHandler.post(revolve);
      }
    }
    return START_NOT_STICKY;
  }
}
