/*
 * Holds the stamina arithmetic and the game read shared by the widget classes. Stamina is modelled
 * as one point recovered every eight minutes after the last recharge time. getRealCurHp adds the
 * points earned so far, and getNextStaTime finds when the next one arrives.
 * blockingGetStaminaDetails copies the game's preference file through a root shell into this app's
 * external data folder, extracts the JSON user entry and returns current, max and last recharge
 * values, or null on any failure.
 */
package com.ralravan.toshealthcalc.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralravan.toshealthcalc.R;
import com.ralravan.toshealthcalc.SettingsActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;

import org.json.JSONObject;

public class WidgetUtils {
	/**
	 * Used as broadcast actions; the autocalc variant asks the receiver to try re-reading stamina
	 * from the game.
	 */
	public static String UPDATE_STAMINA_WIDGET = "com.ralravan.toshealthcalc.widget.UPDATE_STAMINA_WIDGET";
	public static String UPDATE_STAMINA_WIDGET_AUTOCALC = "com.ralravan.toshealthcalc.widget.UPDATE_STAMINA_WIDGET_AUTOCALC";

	public static String EXTRA_AUTO_CALC = "autoCalc";

	/**
	 * Eight minutes in milliseconds, 480000, per recovered point.
	 */
	private static long RECOVERY_TIME = 1000 * 60 * 8;

	public static void sendUpdateStaminaWidgetBroadcast(Context context, boolean autoCalc) {

		Intent i = null;
		if (autoCalc) {
			i = new Intent(UPDATE_STAMINA_WIDGET_AUTOCALC);
		} else {
			i = new Intent(UPDATE_STAMINA_WIDGET);
		}
		context.sendBroadcast(i);
	}

	/**
	 * For example, with curHp 10, maxHp 50 and a recharge 20 minutes ago, 1200000 / 480000 gives 2
	 * whole points, so the result is 12; partial intervals are dropped.
	 */
	public static int getRealCurHp(int curHp, int maxHp, long lastRechargeMillis) {
		long currentTime = System.currentTimeMillis();
		int diffSta = (int) ((currentTime - lastRechargeMillis) / RECOVERY_TIME);

		return Math.min(curHp + diffSta, maxHp);

	}

	public static long getNextStaTime(int curHp, int maxHp, long lastRechargeMillis) {
		long currentTime = System.currentTimeMillis();

		long deltaNextSta = getNextStaDeltatime(curHp, maxHp, lastRechargeMillis,currentTime);
		return currentTime + deltaNextSta;
	}

	public static long getNextStaDeltatime(int curHp, int maxHp,long lastRechargeMillis,long currentTime) {

		long diffTime = currentTime - lastRechargeMillis;
		
		// Time already spent on the current point; with 20 minutes elapsed this is 4 minutes, so 4
		// minutes remain in the branch below.
		long deltaNextSta =  diffTime % RECOVERY_TIME;
		
		// The receiver passes the already advanced curHp, so full here means the counter has
		// reached its cap.
		if (curHp>=maxHp){
			//if hp full, then show full recovery time
			deltaNextSta = RECOVERY_TIME;
		}else{
			//ifhp not full show recover to next stamina
			deltaNextSta = RECOVERY_TIME - deltaNextSta;
		}
		return deltaNextSta;
	
		
	}

	/**
	 * Blocks on a root shell and on file reads, so it is called from a background thread such as
	 * the receiver's doInBackground; that is why the toast is posted to the main looper.
	 */
	public static StaminaWidgetInfo blockingGetStaminaDetails(Context context) {
		StaminaWidgetInfo swi;
		try {
			// This only shows a warning, from the main thread. Execution continues.
			if (SettingsActivity.getTosPackage(context).equals("undefined")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								context.getResources().getString(R.string.setb4use),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			// the package name goes into a root shell command, so only allow package name characters
			if (!SettingsActivity.getTosPackage(context).matches("[A-Za-z0-9._]+")) {
				throw new IllegalArgumentException("invalid package name");
			}

			String extStore = Environment.getExternalStorageDirectory().toString()
					+ "/Android/data/" + context.getPackageName();
			String filename = SettingsActivity.getTosPackage(context) + ".v2.playerprefs" + ".xml";

			File folder = new File(extStore);
			folder.mkdirs();// folder will be created only if not exists

			// Two copies of the same file: one path is expanded by the shell from
			// $EXTERNAL_STORAGE, the other is resolved in Java, and the read below uses the Java
			// path.
			String shellPathCommand = "cat /data/data/" + SettingsActivity.getTosPackage(context)
					+ "/shared_prefs/" + filename + " > " + "$EXTERNAL_STORAGE"
					+ "/Android/data/" + context.getPackageName() + "/"
					+ SettingsActivity.getTosPackage(context) + ".v2.playerprefs" + ".xml";

			String javaPathCommand = "cat /data/data/" + SettingsActivity.getTosPackage(context)
					+ "/shared_prefs/" + filename + " > " + folder.toString() + "/" + filename;

			Process suProcess;
			suProcess = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(
					suProcess.getOutputStream());

			os.writeBytes(shellPathCommand + "\n");
			os.flush();

			os.writeBytes(javaPathCommand + "\n");
			os.flush();

			os.writeBytes("exit\n");
			os.flush();

			// Waits until the shell has run exit, so the copied file is complete before it is
			// read.
			suProcess.waitFor();
			// Closes the shell's streams.
			suProcess.destroy();

			StringBuilder text = new StringBuilder();
			String line = "";
			// read file
			File file = new File(extStore + "/" + filename);

			BufferedReader br = new BufferedReader(new FileReader(file));
			while ((line = br.readLine()) != null) {

				// url are encoded, so we need to decode it
				line = URLDecoder.decode(line, "UTF-8");

				// find the correct line, only need to find in quite a
				// small range

				String subString = line.substring(0,
						Math.min(line.length(), 150));
				// Only the start of each decoded line is checked for the entry's name attribute,
				// and the first match ends the loop.
				if (subString.contains("name=\"MH_CACHE_RUNTIME_USER_JSON\"")) {

					line = line.replaceAll("</string>", "");
					// After the closing tag is removed, keeps the JSON text from its first opening
					// brace onward.
					line = line.substring(line.indexOf("{"));

					text.append(line);
					text.append('\n');

					break;
				}

			}
			br.close();
			String result = text.toString();

			// If no entry matched, result is empty and this throws, which the catch turns into a
			// null return.
			JSONObject obj = new JSONObject(result);
			JSONObject user = obj.getJSONObject("user");

			int currentStamina = user.getInt("currentStamina");
			int maxStamina = user.getInt("maxStamina");
			// The stored value is in seconds; multiplying by 1000 gives the milliseconds compared
			// against System.currentTimeMillis above.
			long lastStaminaRecharge = user.getLong("lastStaminaRecharge") * 1000;

			swi = new StaminaWidgetInfo();
			swi.curHp = currentStamina;
			swi.maxHp = maxStamina;
			swi.lastRechargeTime = lastStaminaRecharge;
		} catch (Exception e) {
			e.printStackTrace();
			swi = null;
		}
		return swi;

	}

	/**
	 * Plain result holder; lastRechargeTime is in milliseconds.
	 */
	public static class StaminaWidgetInfo {
		public int curHp;
		public int maxHp;
		public long lastRechargeTime;

	}

}
