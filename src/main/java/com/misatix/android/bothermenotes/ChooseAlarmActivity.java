/*
 * A screen for editing one note's alarm: date, time, repetition, sound, snooze interval and
 * whether a calendar event is created. onCreate reads the current settings from the launching
 * intent's extras and the default preferences and wires the widgets. Each listener writes into the
 * shared fields, chiefly the static calendar and the alarmType bit field. Listeners that change
 * the calendar or sound act only while bAcceptTimeChanges is true, which onResume sets and onPause
 * clears, so setup calls in onCreate and onResume don't write back. Back, Up and the save button
 * all go through onSaveButtonClick, which returns everything to the caller as result extras.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Also receives DatePicker date changes itself, through the init call in onCreate and in the
 * CalendarView listener.
 */
public class ChooseAlarmActivity extends Activity implements DatePicker.OnDateChangedListener {

	/**
	 * Note id from EXTRA_ID, passed back unchanged as EXTRA_ID so the caller knows which note the
	 * result is for; -1 when absent.
	 */
	private long idFromIntent;
	/**
	 * Static, so it outlives the activity instance until onDestroy sets it to null; onCreate
	 * builds a new one only when it is null.
	 */
	private static Calendar calendar;
	/**
	 * Ringtone URI as a string, or null when none is chosen; also static and returned as
	 * EXTRA_ALARM_SOUND.
	 */
	private static String chosenRingtone;
	/**
	 * Bit field: 0 means alarm off, the low three bits hold the sound method (1 default, 2
	 * ringtone) and the bits from 3 up hold the repetition index. For example 17 is repetition 2
	 * with method 1.
	 */
	private int alarmType;
	/**
	 * Minutes between snoozes; 0 means snooze is off.
	 */
	private int snoozeInterval = 10;
	private boolean createCalendarEvent = false;
    DatePicker datepicker;
    TimePicker timepicker;
    CheckBox checkboxCalendar;
	/**
	 * True only when some installed activity can handle an ACTION_EDIT intent for the calendar
	 * event type.
	 */
	boolean checkboxCalendarAllowed = false;
	/**
	 * False until onResume ends, and false again from onPause, so listener calls fired while
	 * widgets are being set up don't change the stored values.
	 */
	boolean bAcceptTimeChanges;
    
    public ChooseAlarmActivity() {
    	idFromIntent = -1;
    	alarmType = 0;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
    		int dayOfMonth) {
    	// Called by the DatePicker; copies the picked day into the calendar and moves the
    	// CalendarView to match.
    	if(calendar != null && bAcceptTimeChanges) {
    		calendar.set(Calendar.YEAR, year);
    		calendar.set(Calendar.MONTH, monthOfYear);
    		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        	CalendarView c = (CalendarView) findViewById(R.id.calendarView1);
        	if(c != null) {
        		// Cleared while the CalendarView is moved, so its onSelectedDayChange does not
        		// call datepicker.init back into this method.
        		bAcceptTimeChanges = false;
        		// jump to another date first so the view refreshes
        		c.setDate(calendar.getTimeInMillis() - 1702967296L);
        		c.setDate(calendar.getTimeInMillis());
        		bAcceptTimeChanges = true;
        	}
    	}
    }
    
    /**
     * Fills the method spinner from the string array and appends the chosen ringtone's title as an
     * extra last entry, then selects an entry. It runs again after every ringtone pick or method
     * reset.
     */
    void setAlarmMethods() {
		Spinner alarmMethod = (Spinner) findViewById(R.id.alarmMethod);
        String[] alarmMethods = getResources().getStringArray(R.array.alarm_methods);   
        if(chosenRingtone != null) {
        	String[] amethods = new String[alarmMethods.length + 1];
        	System.arraycopy(alarmMethods, 0, amethods, 0, alarmMethods.length);
        	Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(chosenRingtone));
        	if(ringtone != null) {
                amethods[alarmMethods.length] = ringtone.getTitle(this);
                alarmMethods = amethods;
        	} else {
        		// A URI that RingtoneManager can't resolve is dropped, so the list and the saved
        		// result both lose it.
        		chosenRingtone = null;
        	}
        }
        ArrayAdapter<CharSequence> arrayAdapter1 = new ArrayAdapter<CharSequence>(
        			this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, alarmMethods);
        alarmMethod.setAdapter(arrayAdapter1);
        arrayAdapter1.notifyDataSetChanged();
    	// Selects entry 0 when there is no ringtone or the method bits are 1, and entry 2
    	// otherwise.
    	alarmMethod.setSelection((chosenRingtone==null || (alarmType & 7)==1 ? 0 : 2));
    }    
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChooseAlarmActivity", "onCreate()");
        setContentView(R.layout.choose_alarm);

        Bundle extras = getIntent().getExtras();
        // Every value from the launching intent is read here; the snooze fallback is the stored
        // default, which starts at 10.
        idFromIntent = extras.getLong("EXTRA_ID", -1L);
        alarmType = extras.getInt("EXTRA_ALARM_TYPE", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int defaultSnoozeInterval = prefs.getInt("defaultSnoozeInterval", 10);
        snoozeInterval = extras.getInt("EXTRA_SNOOZE_INTERVAL", defaultSnoozeInterval);
        long timeFromExtras = extras.getLong("EXTRA_ALARM_TIME", 0);
    	chosenRingtone = extras.getString("EXTRA_ALARM_SOUND");
        // An existing calendar is kept as is. A new one uses EXTRA_ALARM_TIME when it is positive,
        // and otherwise the current time plus 60000 ms, one minute ahead.
        if(calendar == null) {
    		calendar = new GregorianCalendar();
    		if(timeFromExtras > 0) {
        		calendar.setTimeInMillis(timeFromExtras);
    		} else {
        		calendar.setTimeInMillis(System.currentTimeMillis() + 60000);
    		}
    	}
        datepicker = (DatePicker) findViewById(R.id.date);
        timepicker = (TimePicker) findViewById(R.id.time);

        TextView alarmText = (TextView) findViewById(R.id.alarmText);
        // Each control starts enabled only when the alarm is on (alarmType > 0); the on/off
        // handlers below toggle the same set.
        alarmText.setEnabled(alarmType > 0);

        final Spinner alarmMethod = (Spinner) findViewById(R.id.alarmMethod);
		setAlarmMethods();
		// Same rule as the last line of setAlarmMethods, repeated only when the alarm is on.
		if(alarmType > 0) {
			alarmMethod.setSelection(((alarmType&7)==1 || chosenRingtone==null) ? 0 : 2);
		}
		alarmMethod.setEnabled(alarmType > 0);
		alarmMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
				// The method spinner reacts only after onResume and only while enabled, so the
				// setSelection calls during setup don't start the ringtone picker.
				if(bAcceptTimeChanges) {
					if(!alarmMethod.isEnabled()) return;
					// Position 0 selects the default sound. Masking with 0xf8 keeps the repetition
					// bits, so 18 (repetition 2, ringtone) becomes 17.
					if(position == 0 && (alarmType & 7) != 1) {
				    	alarmType = (alarmType & 0xf8) | 1;
						// Rebuilding the list drops any appended ringtone title from the
						// selection. Only on a change: the rebuilt list selects 0 again.
						setAlarmMethods();
					} else if(position == 1) {
				    	// Position 1 opens the system ringtone picker; onActivityResult stores the
				    	// pick and rebuilds the list.
				    	alarmType = (alarmType & 0xf8) | 2;
						try {
							Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
							startActivityForResult(intent, RINGTONE_PICKER);
						} catch(Exception e) {
					    	// If the picker can't be started, the method falls back to 1 and the
					    	// list is rebuilt.
					    	alarmType = (alarmType & 0xf8) | 1;
							setAlarmMethods();
						}
					} else if(position == 2) {
						// the chosen ringtone's title: keep that ringtone
						alarmType = (alarmType & 0xf8) | 2;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        TextView repetitionText = (TextView) findViewById(R.id.repetitionText);
        repetitionText.setEnabled(alarmType > 0);

        final Spinner repetitionType = (Spinner) findViewById(R.id.repetitionType);
        String[] repetitionTypes = getResources().getStringArray(R.array.repetition_types);   
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(
        			this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, repetitionTypes);
        repetitionType.setAdapter(arrayAdapter);
        repetitionType.setEnabled(alarmType > 0);
		if(alarmType > 0) {
			// Shifting right by 3 drops the method bits, so 17 selects repetition entry 2.
			repetitionType.setSelection(alarmType >> 3);
		}
		repetitionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
		    	// Sets the repetition bits and keeps the method bits: position 3 with alarmType 17
		    	// gives 24 | 1 = 25.
		    	alarmType = (position << 3) | (alarmType & 7);
		    	// The date picker is disabled while repetition entry 1 is selected.
		    	datepicker.setEnabled(alarmType > 0 && position != 1 );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        if(datepicker != null) {
		    int year = calendar.get(Calendar.YEAR);
		    int month = calendar.get(Calendar.MONTH);
		    int day = calendar.get(Calendar.DAY_OF_MONTH);

		    datepicker.setEnabled(alarmType > 0);
		    // Registers this activity as the date listener, so later changes reach onDateChanged.
		    datepicker.init(year, month, day, this);
		}
        if(timepicker != null) {
	        timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
	            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	                Log.d("ChooseAlarmActivity", "timepicker.onTimeChanged");
	            	// Reads hour and minute from the picker rather than the callback arguments;
	            	// ignored during setup, when the flag is false.
	            	if(bAcceptTimeChanges && calendar != null) {
			            calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			            calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
	            	}
	            }
	        });
        }
        
        CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
        if(calendarView != null) {
        	calendarView.setEnabled(alarmType > 0);
        	calendarView.setDate(calendar.getTimeInMillis());
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
				@Override
				public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
	                // Copies the tapped day into the calendar, then re-inits the date picker to
	                // the same day so the two views agree.
	                if(bAcceptTimeChanges) {
			            calendar.set(Calendar.YEAR, year);
			            calendar.set(Calendar.MONTH, month);
			            calendar.set(Calendar.DAY_OF_MONTH, day);
			            datepicker.init(year, month, day, ChooseAlarmActivity.this);
	                }
				}
            });
        }

		TextView snoozeText = (TextView) findViewById(R.id.snoozeText);
		final Spinner snoozeSpinner = (Spinner) findViewById(R.id.snoozeInterval);
        String[] snoozeIntervals = getResources().getStringArray(R.array.snooze_interval);   
        ArrayAdapter<CharSequence> arrayAdapter2 = new ArrayAdapter<CharSequence>(
        			this, R.layout.multiline_spinner_dropdown_item, R.id.TextView01, snoozeIntervals);
        snoozeSpinner.setAdapter(arrayAdapter2);
    	// The snooze spinner and its label start enabled only when the alarm is on and snooze has
    	// a non-zero interval.
    	snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
    	snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
        snoozeSpinner.setBackgroundColor(0xffcbcbcb);
		if(snoozeInterval > 0) {
			// Maps minutes to a spinner position: 120, 60, 45 and 30 take positions 7 to 4, and
			// other values take minutes / 5 - 1, so 10 gives 1 and 20 gives 3.
			snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : snoozeInterval == 60 ? 6 : snoozeInterval == 45 ? 5 : snoozeInterval == 30 ? 4 : snoozeInterval / 5 - 1);
		}
		snoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
				// Positions 0 to 3 give 5, 10, 15 and 20 minutes. Positions 4 to 7 give 30, 45, 60
				// and 120. Snooze off (0) stays off when the first layout selects position 0.
				if(snoozeInterval > 0)
					snoozeInterval = (position == 7 ? 120 : position == 6 ? 60 : position == 5 ? 45 : position == 4 ? 30 : 5 * (1 + position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

    	// The last saved checkbox state; the checkbox is set and enabled only when a calendar app
    	// can take the event.
    	createCalendarEvent = prefs.getBoolean("alarmCreateCalendarEvent", false);
    	checkboxCalendar = (CheckBox) findViewById(R.id.checkboxCalendar);
    	if(checkboxCalendar != null) {
			final PackageManager mgr = getPackageManager();
			final Intent eventIntent = new Intent(Intent.ACTION_EDIT);
			eventIntent.setType("vnd.android.cursor.item/event");
			List<ResolveInfo> list = mgr.queryIntentActivities(eventIntent, 0);
			if (list.size() > 0) {
				checkboxCalendarAllowed = true;
				checkboxCalendar.setChecked(createCalendarEvent);
				checkboxCalendar.setEnabled(alarmType > 0);
			}
      	}

        // Layouts with a ToggleButton use toggle buttons for alarm on/off and snooze. Otherwise
        // the Switch branch below is used, and its exceptions are swallowed.
        ToggleButton tb = (ToggleButton) findViewById(R.id.toggleButton);
    	if(tb != null) {
    		tb.setChecked(alarmType > 0);
    		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        
            	@Override
            	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if(isChecked) {
    					// Turning the alarm on keeps an existing type and uses 1 (default sound,
    					// repetition 0) only when it was off. Turning it off sets 0 and loses the
    					// method and repetition bits.
    					if(alarmType < 1) {
    						alarmType = 1;
    					}
    				} else {
    					alarmType = 0;
    				}
            		TextView alarmText = (TextView) findViewById(R.id.alarmText);
            		alarmText.setEnabled(alarmType > 0);
            		alarmMethod.setEnabled(alarmType > 0);
            		repetitionText.setEnabled(alarmType > 0);
            		repetitionType.setEnabled(alarmType > 0);
			        datepicker.setEnabled(alarmType > 0);
	        		CalendarView c = (CalendarView) findViewById(R.id.calendarView1);
	        		if(c != null) {
	        			c.setEnabled(alarmType > 0);
	        		}
			        timepicker.setEnabled(alarmType > 0);
    				// The calendar checkbox needs both an active alarm and a calendar app.
    				checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);
            		ToggleButton t = (ToggleButton) findViewById(R.id.toggleSnooze);
            		t.setEnabled(alarmType > 0);
            		t.setChecked(snoozeInterval > 0);
        	    	snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
        	    	snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
				}
    		});
    	
    		tb = (ToggleButton) findViewById(R.id.toggleSnooze);
	    	tb.setEnabled(alarmType > 0);
    		tb.setChecked(snoozeInterval > 0);
    		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        
            	@Override
            	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	// Turning snooze on restores the default read in onCreate, not the last
	            	// interval chosen; off stores 0.
	            	snoozeInterval = (isChecked ? defaultSnoozeInterval : 0);
        	    	snoozeSpinner.setEnabled(snoozeInterval > 0);
        	    	snoozeText.setEnabled(snoozeInterval > 0);
        	    	if(snoozeInterval > 0) {
            	    	snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : snoozeInterval == 60 ? 6 : snoozeInterval == 45 ? 5 : snoozeInterval == 30 ? 4 : snoozeInterval / 5 - 1);
        	    	}
				}
    		});
    	} else try {
        	// Same on/off and snooze handling as the ToggleButton branch, for layouts that use
        	// Switch widgets.
        	Switch sw = (Switch) findViewById(R.id.onOffSwitch);
        	if(sw != null) {
        		sw.setChecked(alarmType > 0);
        		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            		@Override
            		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        				if(isChecked) {
        					if(alarmType < 1) {
        						alarmType = 1;
        					}
        				} else {
        					alarmType = 0;
        				}
                		TextView alarmText = (TextView) findViewById(R.id.alarmText);
                		alarmText.setEnabled(alarmType > 0);
                		alarmMethod.setEnabled(alarmType > 0);
                		repetitionText.setEnabled(alarmType > 0);
                		repetitionType.setEnabled(alarmType > 0);
                        datepicker.setEnabled(alarmType > 0);
		        		CalendarView c = (CalendarView) findViewById(R.id.calendarView1);
		        		if(c != null) {
		        			c.setEnabled(alarmType > 0);
		        		}
                        timepicker.setEnabled(alarmType > 0);
        				checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);
                		Switch sw = (Switch) findViewById(R.id.onOffSnooze);
                		sw.setEnabled(alarmType > 0);
                		sw.setChecked(snoozeInterval > 0);
            	    	snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
            	    	snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
    				}
        		});
        	}
	        	
        	// Snooze switch, with the same behavior as the snooze toggle button above.
        	sw = (Switch) findViewById(R.id.onOffSnooze);
	    	sw.setEnabled(alarmType > 0);
    		sw.setChecked(snoozeInterval > 0);
    		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        
            	@Override
            	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	snoozeInterval = (isChecked ? defaultSnoozeInterval : 0);
        	    	snoozeSpinner.setEnabled(snoozeInterval > 0);
        	    	snoozeText.setEnabled(snoozeInterval > 0);
        	    	if(snoozeInterval > 0) {
            	    	snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : snoozeInterval == 60 ? 6 : snoozeInterval == 45 ? 5 : snoozeInterval == 30 ? 4 : snoozeInterval / 5 - 1);
        	    	}
				}
    		});
		} catch (Exception e) {
		    // layout without the expected switches
		}
		// show the up button
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
    	super.onStart();
    	// Records this activity's local class name with App each time it becomes visible.
    	App.setCurrentActivity( getLocalClassName() );
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			// The Up button saves and returns, just like Back.
    			onSaveButtonClick(null);
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
	}

    @SuppressLint("NewApi")
	@Override
    public void onResume() {
		super.onResume();
        Log.d("ChooseAlarmActivity", "onResume()");
        // The time picker follows the system 12/24-hour setting. It is set one hour and one minute
        // off and then to the calendar's time, so 23:59 first shows 0:00 and then 23:59.
        if(timepicker != null && calendar != null) {
			timepicker.setIs24HourView(DateFormat.is24HourFormat(App.getContext()));
			// set a different time first so the picker refreshes
			timepicker.setCurrentHour((calendar.get(Calendar.HOUR_OF_DAY) + 1) % 24);
			timepicker.setCurrentMinute((calendar.get(Calendar.MINUTE) + 1) % 60);
			timepicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timepicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			timepicker.setEnabled(alarmType > 0);
        }
    	
    	CalendarView c = (CalendarView) findViewById(R.id.calendarView1);
    	if(c != null && calendar != null) {
    		// Same two-step jump as in onDateChanged, so the CalendarView redraws on the
    		// calendar's date.
    		c.setDate(calendar.getTimeInMillis() - 1702967296L);
    		c.setDate(calendar.getTimeInMillis());
		}
		// Set last, so the refresh calls above don't write into the calendar through the
		// listeners.
		bAcceptTimeChanges = true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        Log.d("ChooseAlarmActivity", "onPause()");
    	// From here on, widget callbacks no longer change the calendar or the sound.
    	bAcceptTimeChanges = false;
    	timepicker.clearFocus();
    }
    
	/**
	 * Request code matching the ringtone picker's result in onActivityResult.
	 */
	static final private int RINGTONE_PICKER = 1631;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case RINGTONE_PICKER:
            Uri pickedUri = null;
            // OK with a URI stores it, and OK with no URI clears the ringtone. A cancel leaves
            // chosenRingtone as it was.
            if (resultCode == RESULT_OK)
                pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (pickedUri != null)
                chosenRingtone = pickedUri.toString();
            else if (resultCode == RESULT_OK)
                chosenRingtone = null;
            // Rebuilt in every case, so the list and its selection reflect the current ringtone.
            setAlarmMethods();
            break;
        }
    }
          
    public void onSaveButtonClick(View view) {
        Log.d("ChooseAlarmActivity", "onSaveButtonClick()");
        // Used only to carry the result extras back to the caller through setResult.
        Intent i = new Intent(ChooseAlarmActivity.this, ChooseAlarmActivity.class );
        // The alarm time is returned only when the alarm is on; otherwise EXTRA_ALARM_TIME is left
        // out.
        if(calendar != null && alarmType > 0) {
    		// Clearing focus makes each picker commit a value still being typed before it is read.
    		datepicker.clearFocus();
            calendar.set(Calendar.YEAR, datepicker.getYear());
            calendar.set(Calendar.MONTH, datepicker.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, datepicker.getDayOfMonth());
            timepicker.clearFocus();
            calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
            // Seconds are zeroed, so the alarm fires on the exact minute.
            calendar.set(Calendar.SECOND, 0);
            i.putExtra("EXTRA_ALARM_TIME", calendar.getTimeInMillis());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The checkbox state is saved as the new default only when the checkbox is visible.
        if(checkboxCalendar != null && checkboxCalendar.getVisibility() == View.VISIBLE) {
        	createCalendarEvent = checkboxCalendar.isChecked();
        	prefs.edit().putBoolean("alarmCreateCalendarEvent", createCalendarEvent).apply();
        }
        // The interval becomes the default for the next alarm; 0 (snooze off) is not stored.
        if(snoozeInterval > 0)
        	prefs.edit().putInt("defaultSnoozeInterval", snoozeInterval).apply();
        // The result always carries the type, sound, calendar flag, snooze interval and id, even
        // when the alarm is off.
        i.putExtra("EXTRA_ALARM_TYPE", alarmType);
        i.putExtra("EXTRA_ALARM_SOUND", chosenRingtone);
        i.putExtra("EXTRA_ALARM_CALENDAR", createCalendarEvent);
        i.putExtra("EXTRA_SNOOZE_INTERVAL", snoozeInterval);
        i.putExtra("EXTRA_ID", idFromIntent);
    	setResult(RESULT_OK, i);
    	finish();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Back saves the settings before the default key handling runs.
	    	onSaveButtonClick(null); // back button should finish and save
	        break;
	    default:
	        break;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d("ChooseAlarmActivity", "onDestroy()");
        // Dropping the static calendar makes the next onCreate build it again from the intent.
        calendar = null;
	}
	    
}
