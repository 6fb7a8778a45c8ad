/*
 * Shows a stamina calculator screen in which the user enters current and maximum stamina plus the
 * time left until the next point, and tapping confirm lists the time at which each later point
 * arrives. Confirm also stores those values through StaminaCounterHelper, and a round clock view
 * reads them back to draw a fill level and run a one-second countdown to the next point. Tapping a
 * list row schedules an alarm reminder through TimeDB and AlarmManager. AutoCalcTask uses a root
 * shell to copy the game's preference file, then parses the stamina fields and the stage data from
 * it, fills the inputs and triggers confirm. initialize must run after the view exists, because
 * every field it binds comes from getView().
 */
package com.ralravan.toshealthcalc;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.datatype.TosStage;
import com.ralravan.toshealthcalc.debug.Log;
import com.ralravan.toshealthcalc.widget.WidgetUtils;
import com.qwerjk.better_text.MagicTextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCalcFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener, View.OnLongClickListener {
	EditText etCurHp, etMaxHp;
	Button bConfirm, bReset, bAutoCalc;
	List<TimeHealthData> timeListViewValues;
	ListView lvTimeView;
	Spinner sTimeMin, sTimeSec;
	TimeListViewAdapter timeListViewAdapter;
	Configuration config;
	private TimeDB timeDBHelper;
	private Menu _menu = null;

	// strings are taken from R.array.timeMin and R.array.timeSec
	String[] timeMinArray, timeSecArray;
	// timeMin and timeSec are parsed integer values from both arrays
	int timeMin = 0, timeSec = 0;
	// to record Instantbattle on TosStage
	ArrayList<TosStage> soulStoneArrayList;
	/**
	 * One stamina point recharges every RECHARGE_MIN minutes plus RECHARGE_SEC seconds;
	 * RECHARGE_MILLIS is (8 * 60 + 0) * 1000 = 480000 ms.
	 */
	public static final long RECHARGE_MIN = 8;
	public static final long RECHARGE_SEC = 0;
	public static final long RECHARGE_MILLIS = (RECHARGE_MIN * 60 + RECHARGE_SEC) * 1000;
	/**
	 * Stage ids that isSoulStoneStage accepts when AutoCalcTask scans the stage list for timed
	 * events.
	 */
	public static final int[] TOS_SOULSTONE_ID_ZH = new int[] { 40, 41, 42, 43, 44,
			66, 67,
			77, 78, 79, 80, 81, 82, 83
	};
	// Stamina clock code start
	private CountDownTimer mCountDownTimer;
	View mStaClockView;
	MagicTextView mStaClockText;
	MagicTextView mStaClockTimer;
	ImageView mStaClockImg;
	View mStaClockHint;
	View mStaClockContainer;
	Handler mHandler;
	/**
	 * Cached copy of the clock setting; onLongClick flips it and writes it back through
	 * SettingsActivity.
	 */
	private boolean mStaClockEnabled;

	int COLOR_CLOCK_TEXT = Color.rgb(200, 181, 108);
	int COLOR_CLOCK_TEXT_STROKE = Color.BLACK;

	/**
	 * Results of checkCondition, comparing current with maximum stamina.
	 */
	static final int CONDITION_FAIL = -1;
	static final int CONDITION_EQUAL = 0;
	static final int CONDITION_SUCCESS = 1;

	Context context;
	LayoutInflater inflater;
	InputMethodManager imm;

	/**
	 * Index of the last entry in each time spinner. Reset and initialize select these, and
	 * fillFields uses the minute one to cap its selection.
	 */
	private int mMinuteSpinnerMaxIndex;
	private int mSecondSpinnerMaxIndex;

	/**
	 * Refreshes the list and the clock each time the screen returns, because the stored stamina
	 * values may have changed while it was away.
	 */
	@Override
	public void onResume() {
		if (timeListViewAdapter != null) {
			timeListViewAdapter.notifyDataSetChanged();
			lvTimeView.invalidate();
		}
		// Auto-calc mode puts the read-from-game button where the reset button would be, so only
		// one of the two is ever visible.
		if (SettingsActivity.getIsAutoCalc(context)) {
			bAutoCalc.setVisibility(View.VISIBLE);
			bReset.setVisibility(View.GONE);
		} else {
			bAutoCalc.setVisibility(View.GONE);
			bReset.setVisibility(View.VISIBLE);
		}

		updateStaClockView(0);
		if (_menu != null) {
			onPrepareOptionsMenu(_menu);
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		SettingsActivity.setLanguage(context);
		initialize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.healch_calc_fragment, container, false);
	}

	@SuppressLint("NewApi")
	private void initialize() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		etCurHp = (EditText) getView().findViewById(R.id.etCurHp);
		etMaxHp = (EditText) getView().findViewById(R.id.etMaxHp);

		etCurHp.setOnFocusChangeListener(this);
		etMaxHp.setOnFocusChangeListener(this);
		etCurHp.setSelectAllOnFocus(true);
		etMaxHp.setSelectAllOnFocus(true);

		sTimeMin = (Spinner) getView().findViewById(R.id.sTimeMin);
		sTimeSec = (Spinner) getView().findViewById(R.id.sTimeSec);
		timeMinArray = getResources().getStringArray(R.array.timeMin);
		timeSecArray = getResources().getStringArray(R.array.timeSec);
		ArrayAdapter<String> aaTimeMin = new ArrayAdapter<String>(context,
				R.layout.time_spinner_item, timeMinArray);
		ArrayAdapter<String> aaTimeSec = new ArrayAdapter<String>(context,
				R.layout.time_spinner_item, timeSecArray);
		aaTimeMin.setDropDownViewResource(R.layout.time_spinner_dropdown_item);
		aaTimeSec.setDropDownViewResource(R.layout.time_spinner_dropdown_item);

		// Saves the last indexes so that reset and fillFields can use them without reading the
		// arrays again.
		mMinuteSpinnerMaxIndex = timeMinArray.length-1;
		mSecondSpinnerMaxIndex = timeSecArray.length-1;
		sTimeMin.setAdapter(aaTimeMin);
		sTimeSec.setAdapter(aaTimeSec);
		sTimeMin.setSelection(mMinuteSpinnerMaxIndex);
		sTimeSec.setSelection(mSecondSpinnerMaxIndex);

		sTimeMin.setOnTouchListener(this);
		sTimeSec.setOnTouchListener(this);

		bConfirm = (Button) getView().findViewById(R.id.bConfirm);
		bReset = (Button) getView().findViewById(R.id.bReset);
		bAutoCalc = (Button) getView().findViewById(R.id.bAutoCalc);
		bConfirm.setOnClickListener(this);
		bReset.setOnClickListener(this);
		bAutoCalc.setOnClickListener(this);

		lvTimeView = (ListView) getView().findViewById(R.id.lvTimeHealth);

		mStaClockText = (MagicTextView) getView().findViewById(
				R.id.sta_clock_text);
		mStaClockTimer = (MagicTextView) getView().findViewById(
				R.id.sta_clock_timer);
		mStaClockView = getView().findViewById(
				R.id.sta_clock_countdown_view);
		mStaClockImg = (ImageView) getView().findViewById(R.id.sta_clock_img);
		mStaClockHint = getView().findViewById(R.id.sta_clock_countdown_hint);
		mStaClockContainer = getView()
				.findViewById(R.id.sta_clock_container);

		mStaClockEnabled = SettingsActivity.isStaClockEnabled(context);

		// Use the theme's selectable item background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int[] attrs = new int[] { android.R.attr.selectableItemBackground };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mStaClockView.setBackground(drawableFromTheme); // API 16
			} else {
				mStaClockView.setBackgroundDrawable(drawableFromTheme);
			}
		}
		mStaClockView.setOnClickListener(this);
		mStaClockContainer.setOnLongClickListener(this);
		mStaClockView.setOnLongClickListener(this);
		mStaClockTimer.setTextColor(COLOR_CLOCK_TEXT);
		mStaClockText.setTextColor(COLOR_CLOCK_TEXT);
		mStaClockText.addOuterShadow(0, -1, 0, COLOR_CLOCK_TEXT_STROKE);
		showHideStaClockView(false);

		// On first layout the clock view has no size, and updateStaClockView draws nothing while
		// width or height is 0. So the first draw waits for the layout pass, and the listener
		// removes itself after one run.
		mStaClockView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						updateStaClockView(0);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mStaClockView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mStaClockView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});
		// Stamina clock code end

		mHandler = new Handler();

		timeDBHelper = new TimeDB(context);

		// get TOS package if it's not set
		if (SettingsActivity.getTosPackage(context).equals("undefined")) {
			List<ApplicationInfo> allApp = context.getPackageManager()
					.getInstalledApplications(0);
			String tosPackageName = "";
			int count = 0;
			for (ApplicationInfo app : allApp) {
				if (app.packageName.contains("com.madhead.tos")) {
					tosPackageName = app.packageName;
					count++;
				}
			}

			if (count == 1) {
				SettingsActivity.setTosPackage(context, tosPackageName);
			}
		}

		etCurHp.selectAll();
		etCurHp.requestFocus();
		etMaxHp.requestFocus();
		etCurHp.requestFocus();
		soulStoneArrayList = new ArrayList<TosStage>();

		fillFields(false);
	}

	// Stamina clock code start
	private void showHideStaClockView(boolean show) {
		if (show) {
			mStaClockHint.setVisibility(View.INVISIBLE);
			mStaClockView.setVisibility(View.VISIBLE);
		} else {
			mStaClockHint.setVisibility(View.VISIBLE);
			mStaClockView.setVisibility(View.INVISIBLE);
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
		}
	}

	/**
	 * Replaces any running countdown with one that lasts future milliseconds and ticks once a
	 * second. When it finishes, updateStaClockView recalculates the stamina and starts the next
	 * countdown if the stamina is still below maximum, so the countdowns follow one another point
	 * by point.
	 */
	public synchronized void setAndStartStaClockTimer(long future) {
		if (mCountDownTimer !=null) {
			mCountDownTimer.cancel();
		}
		if (mStaClockEnabled) {
			mCountDownTimer = new CountDownTimer(future, 1000) {
				/**
				 * Callback fired on regular interval.
				 * 
				 * @param millisUntilFinished
				 *            The amount of time until finished.
				 */
				@Override
				public void onTick(long millisUntilFinished) {
					updateStaClockTimer(millisUntilFinished);
				}

				/**
				 * Callback fired when the time is up.
				 */
				@Override
				public void onFinish() {
					cancel();
					mStaClockTimer.setText("00:00");
					updateStaClockView(0);
				}
			};
			mCountDownTimer.start();
		} else {
			if (mCountDownTimer !=null) {
				mCountDownTimer.cancel();
			}
		}
	}

	/**
	 * Converts minutes and seconds to milliseconds, using a long factor: for example, 7 min 30 s
	 * gives (420 + 30) * 1000 = 450000.
	 */
	public void setAndStartStaClockTimer(int min, int sec) {
		long future = (min * 60 + sec) * 1000L;
		setAndStartStaClockTimer(future);
	}

	/**
	 * Reads the stored stamina, adjusts it with WidgetUtils.getRealCurHp from the last recharge
	 * time, and redraws the clock image at the view's current size. When the stamina is below
	 * maximum, it restarts the countdown with the time until the next point from
	 * WidgetUtils.getNextStaDeltatime; otherwise it cancels the countdown. Nothing is drawn before
	 * the view has been measured.
	 */
	private synchronized void updateStaClockView(long delay) {
		if (mStaClockEnabled) {
			int curHp = StaminaCounterHelper.getCurHp(context);
			int maxHp = StaminaCounterHelper.getMaxHp(context);
			long lastRechargeMillis = StaminaCounterHelper
					.getLastRechargeMillis(context);
			curHp = WidgetUtils.getRealCurHp(curHp, maxHp, lastRechargeMillis);
			long currentTime = System.currentTimeMillis();
			updateStaClockText(0);
			int width = mStaClockView.getWidth();
			int height = mStaClockView.getHeight();
			if (width > 0 && height > 0) {
				mStaClockImg.setImageDrawable(drawStaClockDrawable(context,
						width, height, curHp, maxHp));
				showHideStaClockView(mStaClockEnabled);
				if (curHp < maxHp) {
					long deltaTime = WidgetUtils.getNextStaDeltatime(curHp,
							maxHp, lastRechargeMillis, currentTime);
					setAndStartStaClockTimer(deltaTime);
				} else if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
			} else if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
		} else {
			showHideStaClockView(mStaClockEnabled);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts to mHandler, so the text changes on the handler's thread after delay ms. It shows
	 * "cur/max", and when the stamina is full it shows the full text in place of the timer.
	 */
	private void updateStaClockText(long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int curHp = StaminaCounterHelper.getCurHp(context);
				int maxHp = StaminaCounterHelper.getMaxHp(context);
				long lastRechargeMillis = StaminaCounterHelper
						.getLastRechargeMillis(context);
				curHp = WidgetUtils.getRealCurHp(curHp, maxHp,
						lastRechargeMillis);
				StringBuilder sb = new StringBuilder();
				sb.append(curHp);
				sb.append("/");
				sb.append(maxHp);
				mStaClockText.setText(sb);
				if (curHp >= maxHp) {
					mStaClockTimer.setText(R.string.full_hp);
					if (mCountDownTimer !=null) {
						mCountDownTimer.cancel();
					}
				} else {
					long currentTime = System.currentTimeMillis();
					WidgetUtils.getNextStaDeltatime(curHp,
							maxHp, lastRechargeMillis, currentTime);
				}
			}
		}, delay);
	}

	/**
	 * Formats the remaining milliseconds as mm:ss with a leading zero, for example 65432 ms is 65
	 * s and shows "01:05". Minutes are not capped, so 100 or more prints three digits.
	 */
	private void updateStaClockTimer(long countdown) {
		long seconds = countdown / 1000;
		long min = seconds / 60;
		long sec = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (min >= 10) {
			sb.append(min);
		} else {
			sb.append("0").append(min);
		}
		sb.append(":");
		if (sec >= 10) {
			sb.append(sec);
		} else {
			sb.append("0").append(sec);
		}
		mStaClockTimer.setText(sb);
	}

	// Stamina clock code end

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the clock copies the clock's current values into the inputs with the staggered
		// animation.
		case R.id.sta_clock_countdown_view:
			fillFields(true);
			break;
		case R.id.bConfirm:
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("Health", "onClick","Confirm",null).build());
			// Both inputs are saved before parsing, so even invalid text is stored.
			savePrefs("etCurHp", etCurHp.getText().toString());
			savePrefs("etMaxHp", etMaxHp.getText().toString());
			boolean noNumException = true;

			int checkCondition = CONDITION_FAIL;

			// Empty or non-numeric text makes parseInt throw. checkCondition then stays
			// CONDITION_FAIL, nothing is calculated, and focus moves to the field that is probably
			// at fault.
			try {
				checkCondition = checkCondition();
			} catch (NumberFormatException e1) {
				noNumException = false;
				if (etCurHp.getText().toString().contentEquals("")) {
					 etCurHp.requestFocus();
				} else {
					 etMaxHp.requestFocus();
				}
			}

			if (checkCondition != CONDITION_FAIL) {
				// A list is built when current is below maximum. It is also built for an equal
				// (full) value if auto-calc has found timed events or extra rows are set. When
				// current exceeds maximum, nothing happens.
				if (checkCondition == CONDITION_SUCCESS
						|| (SettingsActivity.getIsAutoCalc(context)
								&& soulStoneArrayList.size() > 0)
						// if extra rows are set > 0, noNumException have to be true
						|| (noNumException && (SettingsActivity.getExtraRows(context) > 0))) {
					hideWindowKeyboard();

					int curHp = Integer
							.parseInt(etCurHp.getText().toString());
					int maxHp = Integer
							.parseInt(etMaxHp.getText().toString());

					timeMin = Integer
							.parseInt(timeMinArray[sTimeMin
									.getSelectedItemPosition()]);
					timeSec = Integer
							.parseInt(timeSecArray[sTimeSec
									.getSelectedItemPosition()]);

					// The first row's time is now plus the time chosen in the spinners until the
					// next point.
					Time currentTime = new Time();
					currentTime.setToNow();
					currentTime.set(currentTime.toMillis(false)
							+ (timeMin * 60 + timeSec) * 1000);

					List<TimeHealthData> values = new ArrayList<TimeHealthData>();

					int count = maxHp - curHp;

					StaminaCounterHelper.setCurHp(context, curHp);
					StaminaCounterHelper.setMaxHp(context, maxHp);
					StaminaCounterHelper.setLastUpdateMillis(context,
							System.currentTimeMillis());
					// Works back to the last recharge moment: now minus (480000 - remaining). For
					// example, 3:20 left (200000 ms) stores now - 280000.
					StaminaCounterHelper.setLastRechargeMillis(context,
							System.currentTimeMillis()
									- (RECHARGE_MILLIS - (timeMin * 60 + timeSec)
											* 1000));
					WidgetUtils
							.sendUpdateStaminaWidgetBroadcast(context, false);
					updateStaClockView(0);
					long soulStoneEndTime = -1;

					// calculate count if there are instant battles
					if (soulStoneArrayList.size() > 0) {
						Collections.sort(soulStoneArrayList);
						soulStoneEndTime = soulStoneArrayList.get(soulStoneArrayList.size()-1).endTime;
					}
					
					int showExtraRows = SettingsActivity.getExtraRows(context);
					
					// Rows continue while there are missing points, while the row time is still
					// before the last timed event ends, and while the number of points over
					// maximum stays within the extra row setting. For example, with cur 45, max
					// 50, no events and 2 extra rows, rows i = 0 to 6 are made, which is 7 rows.
					for (int i = 0; i < count
							|| currentTime.toMillis(false) < soulStoneEndTime
							|| (curHp+i+1-maxHp) <= showExtraRows ; i++) {
						// copy the time, currentTime keeps changing in this loop
						Time tempTime = new Time();
						tempTime.set(currentTime);
					
						TimeHealthData thd = new TimeHealthData();
						thd.setTime(tempTime);
						
						// Rows past maximum store the negative of the overshoot: for example, with
						// cur 48 and max 50, i = 2 gives 51, which is stored as -1.
						int health = curHp + i+1;
						if (health>maxHp) {
							health = maxHp - health;
						}
						thd.setHealth(health);
						thd.setMaxHealth(maxHp);
						thd.setInstantBattle(isInstantBattle(tempTime
								.toMillis(false)));
						values.add(thd);
						// Each later row is one recharge period (8 minutes) after the one before.
						currentTime
								.set(currentTime.toMillis(false) + RECHARGE_MILLIS);
					}
					timeListViewValues = values;
					timeListViewAdapter = new TimeListViewAdapter(context,
							R.layout.time_list_row, timeListViewValues);
					View header = inflater.inflate(
							R.layout.time_list_row_header, null);
					// The header is added only once, so confirming again does not stack more
					// headers.
					if (lvTimeView.getHeaderViewsCount() <1) {
						lvTimeView.addHeaderView(header, null, false);
					}
					
					timeListViewAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					lvTimeView.setAdapter(timeListViewAdapter);
					lvTimeView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										final View view, int position, long id) {
									// The position counts the header row, so the row at position 1
									// is values entry 0.
									confirm(context,
											timeListViewValues.get(position-1));
								}
							});
					// Shows one toast listing the found timed events, one per line, in sorted
					// order.
					if (soulStoneArrayList.size() > 0) {
						Collections.sort(soulStoneArrayList);
						StringBuilder sb = new StringBuilder();
						int c = 0;
						for (TosStage s : soulStoneArrayList) {
							if (c==0) {
								c++;
							} else {
								sb.append("\n");
							}
							sb.append(s.toDisplayString(context));
						}
						if (!TextUtils.isEmpty(sb)) {
						Toast.makeText(context,
								sb.toString(),
										Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (checkCondition == CONDITION_EQUAL) {
					Toast.makeText(context, R.string.full_hp,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.bReset:
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("Health", "onClick","Reset",null).build());
			// Clears the stored input values along with the visible fields and moves the spinners
			// back to their last entries.
			savePrefs("etCurHp", "");
			savePrefs("etMaxHp", "");
			sTimeMin.setSelection(mMinuteSpinnerMaxIndex);
			sTimeSec.setSelection(mSecondSpinnerMaxIndex);
			etCurHp.setText("");
			etMaxHp.setText("");
			etCurHp.requestFocus();
			break;
		case R.id.bAutoCalc:
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("Health", "onClick","AutoCalc",null).build());
			AutoCalcTask autoCalcTask = new AutoCalcTask();
			autoCalcTask.execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the inputs from the stored stamina, adjusted by getRealCurHp. The spinners show the
	 * time to the next point; when the stamina is full they fall back to 7 and 50. With animate
	 * set, it first clears everything and then posts five steps 100 ms apart (0 to 400 ms), so the
	 * fields fill one after another.
	 */
	private void fillFields(boolean animate) {
		int curHp = StaminaCounterHelper.getCurHp(context);
		int maxHp = StaminaCounterHelper.getMaxHp(context);
		long lastRechargeMillis = StaminaCounterHelper
				.getLastRechargeMillis(context);
		curHp = WidgetUtils.getRealCurHp(curHp, maxHp,
				lastRechargeMillis);
		long currentTime = System.currentTimeMillis();
		long deltaTime = WidgetUtils.getNextStaDeltatime(curHp,
				maxHp, lastRechargeMillis, currentTime);
		long min = 7, sec = 50;
		if (curHp < maxHp) {
			// For example, a delta of 275000 ms gives min 4 and sec 35. The seconds spinner then
			// gets index 35 / 10 = 3, and the minute index is capped at the spinner's last entry.
			min = deltaTime/60/1000;
			sec = (deltaTime/1000) % 60;
		} 
		
		final int minFinal = (int) min;
		final int secFinal = (int) sec;
		final int curHpFinal = curHp;
		final int maxHpFinal = maxHp;
		
		if (animate) {
			etCurHp.setText("");
			etMaxHp.setText("");
			sTimeMin.setSelection(sTimeMin.getCount()-1);
			sTimeSec.setSelection(sTimeSec.getCount()-1);
			for (int i = 0; i < 5; i++) {
				final int iFinal = i;
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						switch (iFinal) {
						case 0:
							etCurHp.requestFocus();
							etCurHp.setText(String
									.valueOf(curHpFinal));
							break;
						case 1:
							etMaxHp.requestFocus();
							etMaxHp.setText(String
									.valueOf(maxHpFinal));
							break;
						case 2:
							sTimeMin.requestFocus();
							sTimeMin.setSelection(Math.min(mMinuteSpinnerMaxIndex, minFinal),true);
							break;
						case 3:
							sTimeSec.requestFocus();
							sTimeSec.setSelection(secFinal/10,true);
							break;
						case 4:
							bConfirm.requestFocus();
							break;
						}
					}
				}, 100 * i);
			}
		} else {
			etCurHp.setText(String
					.valueOf(curHpFinal));
			etMaxHp.setText(String
					.valueOf(maxHpFinal));
			sTimeMin.setSelection(Math.min(mMinuteSpinnerMaxIndex, minFinal),true);
			sTimeSec.setSelection(secFinal/10,true);
		}
	}

	/**
	 * Returns the id of the first event whose window strictly contains the time, or 0 when none
	 * does. Times exactly at the start or end do not count.
	 */
	private int isInstantBattle(long time) {
		for (TosStage t : soulStoneArrayList) {
			if (time < t.endTime && time > t.startTime) {
				return t._id;
			}
		}
		return 0;
	}

	/**
	 * Hides the keyboard for both inputs, using a local InputMethodManager obtained from the
	 * context.
	 */
	private void hideWindowKeyboard() {

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etCurHp.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etMaxHp.getWindowToken(), 0);

	}

	/**
	 * After 200 ms, selects all text in the current stamina field and forces the soft keyboard
	 * open.
	 */
	private void showWindowKeyboard() {
		etCurHp.postDelayed(new Runnable() {
			public void run() {
				etCurHp.requestFocus();
				etCurHp.selectAll();
				imm.showSoftInput(etCurHp, InputMethodManager.SHOW_FORCED);
				etCurHp.requestFocus();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}, 200);
	}

	/**
	 * Parses both inputs again on every comparison, so empty or non-numeric text throws
	 * NumberFormatException to the caller.
	 */
	private int checkCondition() throws NumberFormatException {
		if (Integer.parseInt(etCurHp.getText().toString()) < Integer
				.parseInt(etMaxHp.getText().toString())) {
			return CONDITION_SUCCESS;
		} else if (Integer.parseInt(etCurHp.getText().toString()) == Integer
				.parseInt(etMaxHp.getText().toString())) {
			return CONDITION_EQUAL;
		} else {
			return CONDITION_FAIL;
		}
	}

	/**
	 * Saves each input when it loses focus, so typed values are kept in the default preferences.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.etCurHp:
			if (!hasFocus) {
				savePrefs("etCurHp", etCurHp.getText().toString());
			}
			break;
		case R.id.etMaxHp:
			if (!hasFocus) {
				savePrefs("etMaxHp", etMaxHp.getText().toString());
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.sTimeMin:
			hideWindowKeyboard();
			break;
		case R.id.sTimeSec:
			hideWindowKeyboard();
			break;
		}
		return false;
	}

	/**
	 * Asks before adding a reminder for one row. Confirming stores the reminder in TimeDB, then
	 * schedules a wake-up broadcast to ReminderReceiver at the row's time.
	 */
	public void confirm(final Context context, final TimeHealthData thd) {

		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getResources().getString(R.string.add_reminder));
		final TimeHealthData thdFinal = thd;
		final Context contextFinal = context;
		String msg = TimeHealthData.getDateTimeHealthDialogString(context, thd);
		dialog.setMessage(msg);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context
				.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {

						timeDBHelper.open();
						long row_id = timeDBHelper
								.createReminder(thdFinal);
						timeDBHelper.close();

						Intent intent = new Intent(contextFinal,
								ReminderReceiver.class);
						intent.putExtra("msg", "remind");
						intent.putExtra("health", thdFinal.getHealth());
						intent.putExtra("maxHealth", thdFinal.getMaxHealth());
						intent.putExtra("time", thdFinal.getTime()
								.toMillis(false));
						intent.putExtra("_id", row_id);

						// The database row id, cast to int, is the request code, so each reminder
						// gets its own PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one
						// that has the same code.
						PendingIntent pi = PendingIntent.getBroadcast(
								contextFinal, (int) row_id, intent,
								PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am = (AlarmManager) getActivity()
								.getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, thdFinal.getTime()
								.toMillis(false), pi);

						Time currentTime = new Time();
						currentTime.setToNow();

						// The toast shows how long remains until the reminder, measured from now.
						long diffMillis = thdFinal.getTime().toMillis(false)
								- currentTime.toMillis(false);

						Toast.makeText(
								contextFinal,
								TimeHealthData.millisToHourMin(contextFinal,
										diffMillis), Toast.LENGTH_SHORT).show();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context
				.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
					}
				});
		dialog.show();

	}

	/**
	 * Copies the saved input strings back into the two fields, using an empty string when a key is
	 * missing.
	 */
	private void loadPrefs() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String etCurHpValue = sp.getString("etCurHp", "");
		String etMaxHpValue = sp.getString("etMaxHp", "");
		etCurHp.setText(etCurHpValue);
		etMaxHp.setText(etMaxHpValue);

		Log.i("loadPrefs", "Prefs loaded");
	}

	/**
	 * commit writes synchronously on the calling thread; the int overload below does the same with
	 * putInt.
	 */
	private void savePrefs(String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	private void savePrefs(String key, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * Draws the stamina clock drawable.
	 */
	private static Drawable drawStaClockDrawable(Context context, int width,
			int height, int curHp, int maxHp) {
		float percentage = (float) curHp / (float) maxHp;
		final int COLOR_LIQUID_START = Color.rgb(90, 150, 214);
		final int COLOR_LIQUID_END = Color.rgb(43, 69, 96);
		final int COLOR_FRAME = Color.rgb(140, 88, 0);
		final int COLOR_CLOCK_BG = Color.rgb(95, 95, 95);
		final int COLOR_DECORATION_START = Color.argb(70, 240, 240, 240);
		final int COLOR_DECORATION_END = Color.argb(10, 240, 240, 240);

		// make the drawing area square
		if (width > height) {
			width = height;
		} else {
			height = width;
		}
		int FRAME_WIDTH = 16;
		// Both centre values simplify to half the side, and radius is half the side minus 8, so a
		// 16 px stroke on that radius reaches exactly the bitmap edge.
		float cx = (width - FRAME_WIDTH) / 2.0f + FRAME_WIDTH / 2.0f;
		float cy = (height - FRAME_WIDTH) / 2.0f + FRAME_WIDTH / 2.0f;
		float radius = (width - FRAME_WIDTH) / 2.0f;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Draw Clock background
		Paint backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(FRAME_WIDTH);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(COLOR_CLOCK_BG);
		Path path = new Path();
		path.reset();
		canvas.clipPath(path);
		// The clip circle has radius + 8, which is half the side, so the background and liquid are
		// clipped to the full round face.
		path.addCircle(cx, cy, 8 + radius, Path.Direction.CW);
		canvas.clipPath(path, Region.Op.REPLACE);
		canvas.drawRect(0, 0, width, height, backgroundPaint);

		// Draw liquid
		Paint liquidPaint = new Paint();
		liquidPaint.setAntiAlias(true);
		liquidPaint.setStrokeWidth(FRAME_WIDTH);
		liquidPaint.setStyle(Paint.Style.FILL);
		Shader liquidShader = new RadialGradient(0.66f * cx, 0.66f * cy,
				1.25f * radius, COLOR_LIQUID_START, COLOR_LIQUID_END,
				Shader.TileMode.CLAMP);
		liquidPaint.setShader(liquidShader);
		// The liquid top is 16 + (h - 32) * (1 - fill). For example, h = 100 at half stamina gives
		// a top of 50, and the bottom is fixed at 84.
		canvas.drawRect(0, FRAME_WIDTH + (height - FRAME_WIDTH * 2)
				* (1 - percentage), width, height - FRAME_WIDTH, liquidPaint);

		// Draw decoration circles
		Paint decorationPaint = new Paint();
		decorationPaint.setAntiAlias(true);
		decorationPaint.setStyle(Paint.Style.FILL);
		Shader decorationShader = new LinearGradient(cx, 0, cx, cy,
				COLOR_DECORATION_START, COLOR_DECORATION_END, Shader.TileMode.CLAMP);
		decorationPaint.setShader(decorationShader);
		// A large circle centred up and left of the bitmap, with a vertical fade that ends at the
		// centre, lights the upper left of the face.
		canvas.drawCircle(-0.31f * width, -0.31f * height, width, decorationPaint);

		// Draw frame
		Paint framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStrokeWidth(FRAME_WIDTH);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(COLOR_FRAME);
		canvas.drawCircle(cx, cy, radius, framePaint);

		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Reads stamina from the game's preference file on a background thread while a cancellable
	 * progress dialog is shown. doInBackground returns either the user JSON text, the "setb4use"
	 * marker when no package is known, or null on failure; onPostExecute acts on each.
	 */
	private class AutoCalcTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		/**
		 * Set false on cancellation and checked only once, at the start of doInBackground.
		 */
		private volatile boolean running = true;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			// Cancelling the dialog cancels the task; onCancelled then shows the cancel toast in
			// place of onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					AutoCalcTask.this.cancel(true);
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			running = false;
			Toast.makeText(context, R.string.cancel_obtain_data,
					Toast.LENGTH_SHORT).show();
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... urls) {

			String xmlData = null;

			try {
				if (running) {
				if (!SettingsActivity.getTosPackage(context).equals(
						"undefined")) {
					String location = Environment.getExternalStorageDirectory()
							.toString()
							+ "/"
							+ "Android"
							+ "/"
							+ "data"
							+ "/"
							+ context.getPackageName();

					String filename = SettingsActivity.getTosPackage(context)
							+ ".v2.playerprefs" + ".xml";

					File locationDir = new File(location);
					locationDir.mkdirs();
					// Two copy commands are sent to the same path. The first lets the shell expand
					// $EXTERNAL_STORAGE; the second uses the path Java built.
					String shellPathCommand = "cat /data/data/"
							+ SettingsActivity.getTosPackage(context)
							+ "/shared_prefs/" + filename + " > "
							+ "$EXTERNAL_STORAGE" + "/" + "Android" + "/"
							+ "data" + "/" + context.getPackageName() + "/"
							+ SettingsActivity.getTosPackage(context)
							+ ".v2.playerprefs" + ".xml";
					String javaPathCommand = "cat /data/data/"
							+ SettingsActivity.getTosPackage(context)
							+ "/shared_prefs/" + filename + " > "
							+ locationDir.toString() + "/" + filename;

					Process suProcess = Runtime.getRuntime().exec("su");

					DataOutputStream os = new DataOutputStream(
							suProcess.getOutputStream());

					// copy the game's preferences file to this app's external data directory
					os.writeBytes(shellPathCommand + "\n");
					os.flush();
					os.writeBytes(javaPathCommand + "\n");
					os.flush();
					os.writeBytes("exit\n");
					os.flush();

					int suProcessRetval = suProcess.waitFor();
					// Closes the shell's streams.
					suProcess.destroy();
					// Exit code 255 is logged as no root. The read still goes ahead: a copy that was
					// never made ends in the catch below, which returns null, and an empty copy of a
					// missing file fails to parse in onPostExecute. Both show the fail toast.
					if (255 != suProcessRetval) {
						// Root access granted
						Log.d("root", "true");
					} else {
						// Root access denied
						Log.d("root", "false");
					}

					StringBuilder text = new StringBuilder();
					StringBuilder apiJsonDataString = new StringBuilder(); 
					File prefsFile = new File(location + "/" + filename);
					BufferedReader br = new BufferedReader(new FileReader(prefsFile));
					// Read only if line begin with correct strings, until
					// both tags are found
					int count = 0;
					// Each line is URL-decoded, and only its first 150 characters are searched for
					// the key names. A match keeps the text from the first brace or bracket,
					// without the closing tag. Reading stops after two matches.
					for (String line; (line = br.readLine()) != null;) {

					line = URLDecoder.decode(line, "UTF-8");
					int endIndex = Math.min(line.length(), 150);
					String subline = line.substring(0, endIndex);
					if (subline.contains("name=\"MH_CACHE_RUNTIME_USER_JSON\"")) {
					line = line.replaceAll("</string>", "");
					line = line.substring(line.indexOf("{"));
					text.append(line);
					text.append('\n');
					count++;
					} else if (subline
					.contains("name=\"MH_CACHE_API_DATA_STAGE_JSON\"")) {
						line = line.replaceAll("</string>", "");
						line = line.substring(line.indexOf("["));
						apiJsonDataString.append(line);
						apiJsonDataString.append('\n');
						count++;
					} 
					if (count >= 2) {
						break;
					}
					}
					br.close();
					xmlData = text.toString();
					
					String apiDataJsonString = apiJsonDataString.toString();
					if (!TextUtils.isEmpty(apiDataJsonString)) {
					JSONArray stageListJSONArray = null;
					try {
						stageListJSONArray = new JSONArray(apiDataJsonString);
					String stageItem;
					int length = stageListJSONArray.length();
					soulStoneArrayList.clear();

					Time currentTime = new Time();
					currentTime.setToNow();
					
					// Each stage entry is a pipe-separated string. Field 0 is the id; fields 7 and
					// 8 are start and end in seconds, stored as milliseconds; field 9 is the name.
					// Only listed ids whose end is still in the future are kept.
					for (int i=0; i<length;i++) {
						stageItem = stageListJSONArray.getString(i);
						String[] stageItems = stageItem.split("\\|");
						int stageId = Integer.parseInt(stageItems[0]);
						if (isSoulStoneStage(stageId)) {
							try {
							TosStage tosStage = new TosStage();
							tosStage._id=stageId;
							// start
							tosStage.startTime = Long
									.parseLong(stageItems[7])*1000;
							// end
							tosStage.endTime = Long
									.parseLong(stageItems[8])*1000;
							tosStage.name = stageItems[9];
							if (tosStage.endTime>currentTime.toMillis(false)) {
							soulStoneArrayList.add(tosStage);
							}
							} catch (NumberFormatException e) {
							}
							catch ( Exception e) {
								
							}
						 } 
					}
					} catch (JSONException e) {
						e.printStackTrace();
						EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null)
						.getDescription(Thread.currentThread().getName(), e), false).build());
					}
					}
					return xmlData;
				} else {
					return "setb4use";
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
			return null;
		}
		
		/**
		 * Linear search of TOS_SOULSTONE_ID_ZH for the id.
		 */
		private boolean isSoulStoneStage(int id) {
			boolean s = false;
			for (int i : TOS_SOULSTONE_ID_ZH) {
				if (i==id) {
					s=true;
					break;
					}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String response) {
			// Any failure comes back as null, which shows the failure toast.
			if (response == null) {
				Toast.makeText(context, R.string.fail_obtain_data,
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else if (response.equals("setb4use")) {
				Toast.makeText(
						context,
						getResources().getString(R.string.setb4use),
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else {
				try {

					// The JSON times are in seconds and are multiplied by 1000.
					JSONObject mainObject = new JSONObject(response);
					JSONObject userObject = mainObject.getJSONObject("user");
					String currentStamina = userObject
							.getString("currentStamina");
					String maxStamina = userObject.getString("maxStamina");
					String lastStaminaRecharge = userObject
							.getString("lastStaminaRecharge");
					String serverTime = userObject.getString("servertime");

					Time parsedServerTime = new Time();
					parsedServerTime.set(Long.parseLong(serverTime) * 1000);
					Log.i("serverTime", parsedServerTime.format3339(false));

					Time currentTime = new Time();
					currentTime.setToNow();
					Log.i("currentTime initialized", currentTime.format3339(false));

					File xmlFile = new File("/data/data/"
							+ SettingsActivity.getTosPackage(context)
							+ "/shared_prefs/"
							+ SettingsActivity.getTosPackage(context)
							+ ".v2.playerprefs.xml");
					Time fileModifiedTime = new Time();
					fileModifiedTime.set(xmlFile.lastModified());
					Log.i("file last modified", fileModifiedTime.format3339(false));

					Time lastChargeTime = new Time();
					lastChargeTime.set(Long.parseLong(lastStaminaRecharge) * 1000);
					long offSet = 0;
					Time adjustedLastChargeTime = new Time();
					adjustedLastChargeTime.set(lastChargeTime.toMillis(false)
							+ offSet);
					Log.i("\t\t\t\t\tadjustedLastChargeTime initialized", lastChargeTime.format3339(false));
					int curHp = Integer.parseInt(currentStamina);
					int maxHp = Integer.parseInt(maxStamina);
					
					long diffTime = (currentTime.toMillis(false) - adjustedLastChargeTime
							.toMillis(false));

					Log.d("diffTime", String.valueOf(diffTime));
					Log.d("rechargeMillis", String.valueOf(RECHARGE_MILLIS));
					// Adds one point for each full 480000 ms since the last recharge, stopping at
					// maximum. For example, cur 40, max 50 and 1200000 ms elapsed gives 42 with
					// 240000 ms left over.
					while (diffTime > RECHARGE_MILLIS && curHp < maxHp) {
						curHp++;
						diffTime = diffTime - RECHARGE_MILLIS;
					}

					etCurHp.setText(String.valueOf(curHp));
					etMaxHp.setText(String.valueOf(maxHp));

					// Continuing the example, 480000 - 240000 = 240000 ms gives 4 min 0 s, so
					// minute index 4 and second index 0. If the stamina is full, or exactly a
					// whole period is left over, both spinners go to their last entries.
					long remainingTime = RECHARGE_MILLIS - diffTime;
					if (remainingTime > 0
							&& (curHp != maxHp)) {
						long min = remainingTime / 60 / 1000;
						long sec = (remainingTime / 1000) % 60;

						sTimeMin.setSelection((int) min);
						sTimeSec.setSelection((int) sec / 10);
					} else {
						sTimeMin
								.setSelection(sTimeMin.getAdapter().getCount() - 1);
						sTimeSec
								.setSelection(sTimeSec.getAdapter().getCount() - 1);
					}
					progressDialog.dismiss();
					// Clicks confirm, so the list, the stored values and the clock update just as
					// they would after a manual entry.
					bConfirm.performClick();
				} catch (Exception e) {

					e.printStackTrace();
					progressDialog.dismiss();
					Toast.makeText(context, R.string.fail_obtain_data,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	@Override
	public boolean onLongClick(View v) {
		// Stamina clock code start
		mStaClockEnabled = !mStaClockEnabled;
		SettingsActivity.setStaClockEnable(context, mStaClockEnabled);
		showHideStaClockView(mStaClockEnabled);
		updateStaClockView(0);
		return false;
	}

	// Stamina clock code end

}
