/*
 * Static getters and setters over the default SharedPreferences for four values: current HP, max
 * HP, last recharge time and last update time. Each getter returns 0 when the value was never
 * stored, so callers can't tell unset from a stored 0. Each setter commits on its own, so updating
 * several values is several separate synchronous writes.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StaminaCounterHelper {
	private static String CUR_HP = "sta_counter_curHP";
	private static String MAX_HP = "sta_counter_maxHP";
	private static String LAST_STA_RECHARGE = "sta_counter_last_sta_recharge";
	private static String LAST_STA_UPDATE = "sta_counter_last_sta_update";
	
	public static int getCurHp(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(CUR_HP, 0);
	}
	
	public static int getMaxHp(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(MAX_HP, 0);
	}
	
	public static long getLastRechargeMillis(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Epoch milliseconds as passed to the setter; 0 when never set.
		return sp.getLong(LAST_STA_RECHARGE, 0);
	}
	
	public static long getLastUpdateMillis(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(LAST_STA_UPDATE, 0);
	}
	
	public static void setCurHp(Context context, int curHp)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(CUR_HP, curHp);
		// commit() writes synchronously and returns success, which is not checked here.
		editor.commit();
	}
	
	public static void setMaxHp(Context context, int maxHp)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(MAX_HP, maxHp);
		editor.commit();
	}
	
	public static void setLastRechargeMillis(Context context, long lastRchMillis)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(LAST_STA_RECHARGE, lastRchMillis);
		editor.commit();
	}
	
	public static void setLastUpdateMillis(Context context, long lastUpdateMillis)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(LAST_STA_UPDATE, lastUpdateMillis);
		editor.commit();
	}
}
