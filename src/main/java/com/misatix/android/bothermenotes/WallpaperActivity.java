/*
 * Lets the user set the note wallpaper: none, one note, or tiles of the newest notes, plus an
 * opacity. onCreate reads the stored settings from default shared preferences and wires two seek
 * bars and a mode spinner, which all write the fields mode, tiles and alpha and update the preview
 * image. onSaveButtonClick writes them back to preferences and returns them in the result intent.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends Activity {

  /**
   * Note used in single-note mode: EXTRA_ID, or when that is -1 the newest note, staying -1 if
   * there is none.
   */
  long id;

  /**
   * 0 none, 1 this note, 2 top notes; equal to the spinner position.
   */
  int mode;

  /**
   * 0 in mode 0, 1 in mode 1, and the tile bar's value (1 or more) in mode 2; saved as
   * wallpaperTiles.
   */
  int tiles;

  /**
   * Opacity for preview and wallpaper, default 128; the bar listener never lets it fall below 1.
   */
  int alpha;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("WallpaperActivity", "onCreate()");
    setContentView(R.layout.wallpaper_settings);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    Intent intent = getIntent();
    long extraId = intent.getLongExtra("EXTRA_ID", -1);
    this.id = extraId;
    if (id == -1) {
      DataAdapter dataAdapter = new DataAdapter();
      dataAdapter.open(true);
      DataAdapter.BotherMeNoteInfo bmni = dataAdapter.getLastBotherMeNote();
      if (bmni != null)
        id = bmni.getId();
      dataAdapter.close();
    }
    this.alpha = sp.getInt("wallpaperAlpha", 128);
    SeekBar alphaSeekbar = (SeekBar) findViewById(R.id.alphaSeekbar);
    alphaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alpha = progress;
        // A zero from the bar becomes 1, so the preview and the value text keep some opacity.
        if (alpha < 1) 
          alpha = 1;
        TextView tv = (TextView) findViewById(R.id.alphaValue);
        tv.setTextColor(tv.getTextColors().withAlpha(alpha));
        tv.setText("" + alpha);
        ImageView noteImage = (ImageView) findViewById(R.id.noteImage);
        noteImage.setImageAlpha(alpha);
      }
    });
    alphaSeekbar.setProgress(alpha);

    tiles = sp.getInt("wallpaperTiles", 0);
    // Example: stored 4 opened with a note id gives mode 1, opened without one gives mode 2;
    // stored 0 gives mode 0 either way.
    mode = (tiles == 0) ? 0 : ((extraId >= 0) ? 1 : 2);
    // A stored 0 or 1 becomes 1 when a note was passed, else a default of 6 for the tile bar.
    if (tiles <= 1)
      tiles = (extraId >= 0) ? 1 : 6;

    final ProgressBar tilesSeekbar = (ProgressBar) findViewById(R.id.tilesSeekbar);
    ((SeekBar)tilesSeekbar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Bar progress is zero-based, so progress 0 means one tile.
        tiles = progress + 1;
        TextView tv = (TextView) findViewById(R.id.tilesValue);
        tv.setText("" + tiles);
      }
    });
    tilesSeekbar.setProgress((tiles > 0) ? tiles - 1 : 0);

    final Spinner modeSpinner = (Spinner) findViewById(R.id.wallpaperMode);
    List<String> list = new ArrayList<String>();    
    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
       android.R.layout.simple_spinner_item, list);
    modeAdapter.add(getResources().getString(R.string.none));
    modeAdapter.add(getResources().getString(R.string.this_note));
    modeAdapter.add(getResources().getString(R.string.top_notes));
    modeSpinner.setAdapter(modeAdapter);
    modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
        Log.d("WallpaperActivity", "onSizeItemSelected()");
        mode = position; // 0, 1, or 2 currently
        // Modes 0 and 1 reuse the mode as the tile count; mode 2 takes it from the bar.
        if (mode != 2)
          tiles = mode;
        else
          tiles = tilesSeekbar.getProgress() + 1;
        ImageView noteImage = (ImageView) findViewById(R.id.noteImage);
        if (noteImage != null) {
          noteImage.setVisibility((mode >= 1) ? View.VISIBLE : View.INVISIBLE);
          noteImage.setImageResource(R.drawable.sticky_note_icon);
          if (mode == 1) {
            DataAdapter dataAdapter = new DataAdapter();
            try {
              // A missing preview file or an undecodable one leaves the sticky note icon set
              // above.
              FileInputStream is = dataAdapter.openPreviewFileInput(id);
              Bitmap bmp = BitmapFactory.decodeStream(is);
              is.close();
              if (bmp != null)
                noteImage.setImageBitmap(bmp);
            } catch (Throwable e) {
              Log.d("WallpaperActivity", "modeSpinner$onItemSelected(): " + e);
            }
          }
          else 
            noteImage.setImageResource(R.drawable.multipletiles);
        }
        // Keeps the bar in step with tiles; only mode 2 lets the user move it.
        tilesSeekbar.setProgress((tiles > 0) ? tiles - 1 : 0);
        tilesSeekbar.setEnabled(mode == 2);
      }
    });
    modeSpinner.setSelection(mode);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    App.setCurrentActivity(getLocalClassName());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onSaveButtonClick(View v) {
    Log.d("WallpaperActivity", "onSaveButtonClick()");
    if (mode == 0)
      tiles = 0;
    // wallpaperId is kept only in single-note mode; other modes store -1.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("wallpaperId", (mode == 1 ? id : -1)).
        putInt("wallpaperAlpha", alpha).putInt("wallpaperTiles", tiles).apply();
    Intent i = new Intent(this, WallpaperActivity.class);
    i.putExtra("EXTRA_ID", id);
    i.putExtra("EXTRA_WALLPAPER_MODE", mode);
    i.putExtra("EXTRA_ALPHA", alpha);
    i.putExtra("EXTRA_TILES", tiles);
    setResult(RESULT_OK, i);
    finish();
  }
}
