/*
 * Performs the actual stamina refresh when one of the two update actions arrives. It first shows
 * an updating label, then works on a background thread: it loads the stored stamina, optionally
 * re-reads it from the game through WidgetUtils and saves it, and advances it by elapsed recovery
 * time. It then formats the last-update, stamina and next-point texts and schedules the next
 * refresh alarm. The texts return to the main thread, are written into the views with fresh click
 * handlers and pushed, after which the held broadcast is finished.
 */
package com.ralravan.toshealthcalc.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.ralravan.toshealthcalc.R;
import com.ralravan.toshealthcalc.SettingsActivity;
import com.ralravan.toshealthcalc.StaminaCounterHelper;
import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.debug.Log;

public class StaminaWidgetReceiver extends BroadcastReceiver {

	// Keeps the broadcast, and the wakeup alarm's wakelock, alive until the update is pushed.
	private PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The plain action never re-reads from the game; the autocalc one may, subject to the
		// setting also checked in doInBackground.
		if (intent.getAction().equals(WidgetUtils.UPDATE_STAMINA_WIDGET)) {
			updateWidget(context, false);
		} else if (intent.getAction().equals(WidgetUtils.UPDATE_STAMINA_WIDGET_AUTOCALC)) {
			updateWidget(context, true);
		}
	}

	private void updateWidget(Context context, boolean autoCalc) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_stamina);
		Log.d("kelvin", "update widget");
		// goAsync is called within onReceive's call chain, as it must be, and the result is
		// finished only in onPostExecute once the views are pushed.
		mPendingResult = goAsync();
		new StaminaAsync(context, updateViews, autoCalc).execute();
	}

	private class StaminaAsync extends AsyncTask<Void, Void, String[]> {

		private Context mContext;
		private RemoteViews mRemoteViews;
		private boolean mAutoCalc;


		public StaminaAsync(Context context, RemoteViews remoteviews, boolean autoCalc) {

			this.mContext = context;
			this.mRemoteViews = remoteviews;
			this.mAutoCalc = autoCalc;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the background work, so the widget shows the updating
			// text while the root read may block.
			mRemoteViews.setTextViewText(R.id.widget_stamina_next_sta,mContext.getResources().getString(R.string.updating));
			StaminaWidgetProvider.pushWidgetUpdate(mContext.getApplicationContext(), mRemoteViews);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			int curHp = StaminaCounterHelper.getCurHp(mContext);
			int maxHp = StaminaCounterHelper.getMaxHp(mContext);
			long lastRechargeMillis = StaminaCounterHelper.getLastRechargeMillis(mContext);

			Log.d("kelvin", "update autocalc" + "  " + mAutoCalc);
			Log.d("kelvin", "update settingsAutocalc" + "  "+ SettingsActivity.getIsAutoCalc(mContext));
			// Both the requesting action and the app setting must allow auto calc; if the read
			// fails and returns null, the stored values are used unchanged.
			if (mAutoCalc && SettingsActivity.getIsAutoCalc(mContext)) {
				WidgetUtils.StaminaWidgetInfo swi = WidgetUtils.blockingGetStaminaDetails(mContext);
				if (swi != null) {
					curHp = swi.curHp;
					maxHp = swi.maxHp;
					lastRechargeMillis = swi.lastRechargeTime;

					Log.d("kelvin", "get swi successfully");
					// only set the new the record if auto calc
					StaminaCounterHelper.setCurHp(mContext, curHp);
					StaminaCounterHelper.setMaxHp(mContext, maxHp);
					StaminaCounterHelper.setLastRechargeMillis(mContext,lastRechargeMillis);
				}
			}

			// Stored values describe the state at the last recharge, so points recovered since
			// then are added here, capped at maxHp.
			curHp = WidgetUtils.getRealCurHp(curHp, maxHp, lastRechargeMillis);

			long currentTime = System.currentTimeMillis();

			// last update
			TimeHealthData thd = new TimeHealthData();
			Time t = new Time();
			t.set(currentTime);

			// last update
			StaminaCounterHelper.setLastUpdateMillis(mContext, currentTime);

			thd.setTime(t);
			String lastUpdate = mContext.getResources().getString(R.string.last_update)
					+ thd.getTimeString(SettingsActivity.use12h(mContext));

			// stamina
			String displayString = curHp + "/" + maxHp;

			// next sta
			long nextStaTime = WidgetUtils.getNextStaTime(curHp, maxHp,lastRechargeMillis);

			t.set(nextStaTime);
			thd.setTime(t);

			String nextSta;
			if (curHp < maxHp) {
				nextSta = mContext.getResources().getString(R.string.next_sta)
						+ thd.getTimeString(SettingsActivity.use12h(mContext));
			} else {
				nextSta = mContext.getResources().getString(R.string.next_sta) + "N/A";
			}

			// set next update
			String updatePeriod = SettingsActivity.getWidgetUpdateInterval(mContext);

			// The interval setting is never, auto or a number of minutes; a value that fails to
			// parse falls back to eight minutes.
			if (!updatePeriod.equals("never")) {
				// create pending intent
				PendingIntent pendingIntent = StaminaWidgetProvider.buildRefreshPendingIntent(mContext,SettingsActivity.getWidgetAutoCalc(mContext));

				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

				long alarmTime;

				// In auto mode the alarm fires when the next point arrives, or eight minutes from
				// now when full, as getNextStaTime returns.
				if (updatePeriod.equals("auto")) {
					alarmTime = nextStaTime;

					// Without auto calc, stored full stamina cannot change, so no alarm is set and
					// refreshes wait for a tap or another update.
					if (!SettingsActivity.getWidgetAutoCalc(mContext) && curHp == maxHp) {
						return new String[] { lastUpdate, displayString, nextSta };
					}

				} else {
					try {
						// For example, a setting of 15 gives currentTime plus 900000 ms, before
						// the buffer is added.
						alarmTime = currentTime + Long.parseLong(updatePeriod) * 1000 * 60;
					} catch (NumberFormatException nfe) {
						alarmTime = currentTime + 60000 * 8;
					}
				}

				// add a 10 seconds buffer for stamina next sta
				long BUFFER = 10 * 1000;

				Log.d("kelvin","next update time :" + DateUtils.formatDateTime(mContext,alarmTime + BUFFER,DateUtils.FORMAT_SHOW_TIME));
				// Setting an alarm with an equal PendingIntent replaces the earlier one rather
				// than adding another; RTC_WAKEUP wakes the device for the refresh.
				am.set(AlarmManager.RTC_WAKEUP, alarmTime + BUFFER, pendingIntent);

				// End set next update
			}else{
				Log.d("kelvin", "never");
			}
			return new String[] { lastUpdate, displayString, nextSta };
		}

		@Override
		protected void onPostExecute(String[] result) {

			String lastUpdate = result[0];
			String displayString = result[1];
			String nextSta = result[2];

			// register click listeners on the new views
			mRemoteViews.setOnClickPendingIntent(R.id.widget_stamina_hp_info,StaminaWidgetProvider.buildRefreshPendingIntent(mContext,true));

			mRemoteViews.setOnClickPendingIntent(R.id.widget_stamina_app_icon,StaminaWidgetProvider.buildLaunchAppPendingIntent(mContext));

			mRemoteViews.setTextViewText(R.id.widget_stamina_hp_info,displayString);
			mRemoteViews.setTextViewText(R.id.widget_stamina_last_update,lastUpdate);
			mRemoteViews.setTextViewText(R.id.widget_stamina_next_sta, nextSta);
			StaminaWidgetProvider.pushWidgetUpdate(mContext.getApplicationContext(), mRemoteViews);
			// Kept last: finishing earlier lets the system end the broadcast before the widget has
			// been updated.
			mPendingResult.finish();

		}

	}

}
