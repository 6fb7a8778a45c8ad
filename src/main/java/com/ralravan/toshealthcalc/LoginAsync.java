/*
 * Sends a login request off the UI thread and stores whatever data lists come back. doInBackground
 * clears the cached details, builds a request from the device location and the chosen TOS package,
 * and blocks until the server answers. onPostExecute then runs on the UI thread. It saves each
 * known key into settings, compares the server policy's client version with the stored and
 * installed ones to decide on an update dialog, and clears the caches again so they are rebuilt
 * from the new lists. Two static helpers copy a URL's bytes into a file, either in one buffer or
 * in chunks.
 */
package com.ralravan.toshealthcalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralravan.toshealthcalc.debug.Log;
import com.ralravan.toshealthcalc.util.RequestUtils;
import com.ralravan.toshealthcalc.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsync extends AsyncTask<String, String, JSONObject>{
	public static final String URL_ADDRESS = "http://tosapi.example/com.ralravan.toshealthcalc/api/";
	
	public static final String UPDATE_FAIL_DB_LATEST = "Database is already up-to-date";
	public static final String UPDATE_FAIL_DMG_FILE = "Download fail: Damaged Database file downloaded";
	public static final String UPDATE_FAIL_FAIL_DOWNLOAD = "Download fail";
	public static final String UPDATE_FAIL_FAIL_SERVER = "Cannot connect to the server";
	public static final String UPDATE_SUCCESS = "Database updated successfully";
	public static final String TAG = "DownloadDBAsync";
	
	/**
	 * Used for settings access, resources and showing the dialog, so it must be an activity
	 * context for AlertDialog to attach.
	 */
	Context context;
	JSONObject data;

	private static boolean sUpdateDialogShown = false; 

	
	public LoginAsync(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// A null response skips storage, the dialog and both resets below.
		if (result != null){
			try {
				// Every key is optional. Only keys present in the response overwrite stored
				// values, and each is stored as its raw JSON string.
				if (result.has("floorList")){
					SettingsActivity.setFloorList(context,result.getString("floorList"));
				}
				if (result.has("stageList")){
					SettingsActivity.setStageList(context,result.getString("stageList"));
				}
				if (result.has("storyList")){
					SettingsActivity.setStoryList(context,result.getString("storyList"));
				}
				if (result.has("monsterList")){
					SettingsActivity.setMonsterList(context,result.getString("monsterList"));
				}
				if (result.has("expList")){
					SettingsActivity.setExpList(context,result.getString("expList"));
				}
				if (result.has("towerList")){
					SettingsActivity.setTowerList(context, result.getString("towerList"));
				}
				if (result.has("suggested_exp")){
					SettingsActivity.setSuggestedExpList(context, result.getString("suggested_exp"));
				}
				if (result.has("stageBonus")){
					SettingsActivity.setStageBonus(context,result.getString("stageBonus"));
				}
				if (result.has("constantStageList")) {
					SettingsActivity.setConstantStageList(context,result.getString("constantStageList"));
				}
				if (result.has("constantFloorList")) {
					SettingsActivity.setConstantFloorList(context, result.getString("constantFloorList"));
				}
				if (result.has("policy")) {
					// This inner catch means a bad policy only abandons the policy step. The lists
					// stored above are kept, and the cache reset still runs.
					try {
					String newPolicy = result.getString("policy");
					JSONObject newPolicyJson;
					// Parsing happens before setServerPolicy, so a malformed policy string throws
					// into the inner catch and is never stored.
					newPolicyJson = new JSONObject(newPolicy);
					
					SettingsActivity.setServerPolicy(context, newPolicy);
					
					// This is the locally stored policy. Its version code records the newest
					// version the user chose to skip.
					JSONObject currentPolicyJson = SettingsActivity.getPolicy(context);
					PackageInfo pInfo = null;
					try {
					    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
					    e.printStackTrace();
					}
					int version = pInfo.versionCode;
					Log.d("kms","versioncode: "+version);
					
					int newPolicyClientVersion = newPolicyJson.getInt("current_client_version_code");
					int currentPolicyClientVersion = currentPolicyJson.getInt("current_client_version_code");
					
					Log.d("kms","newPolicyClientVersion: "+newPolicyClientVersion);
					Log.d("kms","currentPolicyClientVersion: "+currentPolicyClientVersion);
					
					boolean showNewUpdateDialog = false;
					
					// The dialog is wanted only when the server code exceeds both the stored code
					// and the installed code. For example, with installed 40 and stored 41, a
					// server value of 42 shows the dialog, but 41 does not.
					if (newPolicyClientVersion > currentPolicyClientVersion && newPolicyClientVersion > version){
						showNewUpdateDialog = true;
					}
					
					if (showNewUpdateDialog) {
						// sUpdateDialogShown is static, so the dialog appears at most once per process
						// even if login runs again.
						if (!sUpdateDialogShown) {
						sUpdateDialogShown = true;
						
						String currentVersionName = pInfo.versionName;
						// This is the fallback text kept when the policy has no version name.
						String newVersionName = context.getString(R.string.cannot_get_version_name);
						
						try {
							newVersionName = newPolicyJson.getString("current_client_version_name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The format string receives the new version name first, then the
						// installed one.
						String content = String.format(context.getString(R.string.new_version_content),newVersionName,currentVersionName);
						
							new AlertDialog.Builder(context)
								    .setTitle(R.string.new_version)
								    .setMessage(content)
								    .setPositiveButton(R.string.new_version_btn_pos,
								    		new DialogInterface.OnClickListener() {
								        // Opens the app's store page through ACTION_VIEW after
								        // closing the dialog.
								        public void onClick(DialogInterface dialog, int which) {
								        	dialog.dismiss();
								            Intent intent = new Intent(Intent.ACTION_VIEW);
								            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ralravan.toshealthcalc"));
								            context.startActivity(intent);
								        }
								     })
								     .setNeutralButton(R.string.new_version_btn_neu,
								    		 new DialogInterface.OnClickListener() {
											// Only closes the dialog. Stored policy is unchanged,
											// so the prompt can return in a later process.
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										 })
								    .setNegativeButton(R.string.new_version_btn_neg,
								    		new DialogInterface.OnClickListener() {
								        // Writes the server's version code into the stored policy.
								        // That version then fails the comparison above, and only a
								        // higher code prompts again.
								        public void onClick(DialogInterface dialog, int which) {
								        	dialog.dismiss();
								        	try {
								        		currentPolicyJson.put(
								        				"current_client_version_code"
								        				, newPolicyClientVersion);
											} catch (JSONException e) {
												e.printStackTrace();
											}
								        	SettingsActivity.setPolicy(context,currentPolicyJson.toString());
								        }
								     })
								    .show();
						}
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			// Clears the caches after the new lists are stored, so later lookups rebuild from
			// them. The ExpCalcFragment timestamp is zeroed at the same moment.
			CachedDetails.getInstance(context).resetAllMap();
			ExpCalcFragment.sLastUploadTime = 0;
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected JSONObject doInBackground(String... param) {
		// The cache is also cleared before the request, so nothing stale is served while the login
		// is in flight.
		CachedDetails.getInstance(context).resetAllMap();
		String location = Utils.getLocation(context);
		String packageName = SettingsActivity.getTosPackage(context);
		JSONObject loginJsonObject = RequestUtils.createRequestForLogin(context, location, packageName);
		
		// The blocking call is acceptable on this worker thread. Its result, possibly null, is
		// passed to onPostExecute on the UI thread.
		JSONObject loginResponse = RequestUtils.blockingSendRequest(context, loginJsonObject);

		return loginResponse;
	}
	
	/**
	 * Reads the whole body into one buffer sized by the reported content length, then writes it
	 * out. It returns false on any IOException, including a missing resource.
	 */
	private static boolean downloadFile(String url, File outputFile){
		boolean success = false;
		try {
		    URL u = new URL(url);
		    URLConnection conn = u.openConnection();
		    // getContentLength connects through this connection, while openStream below opens a
		    // separate one for the data.
		    int contentLength = conn.getContentLength();
		    
		    DataInputStream stream = new DataInputStream(u.openStream());
		    
		    byte[] buffer = new byte[contentLength];
		    stream.readFully(buffer);
		    stream.close();
		    
		    DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
		    fos.write(buffer);
		    fos.flush();
		    fos.close();
		    success = true;
		} catch(FileNotFoundException e) {
		    return success; // swallow a 404
		} catch (IOException e) {
		    return success;
		}
		return success;
	}
	
	/**
	 * Streams the body through a 1 KB buffer, so no content length is needed. Both streams are
	 * closed in finally on success and on failure.
	 */
	private static boolean downloadFileInChunks(String url, File outputFile){
		InputStream in = null;
		FileOutputStream fout = null;
		try{
			in = new java.net.URL(url).openStream();
			fout = new FileOutputStream(outputFile);
			
			byte data[] = new byte[1024];
			int count;
			// read returns -1 at end of stream. It may fill fewer than 1024 bytes, so only count
			// bytes are written.
			while ((count = in.read(data, 0, 1024)) != -1) {
				fout.write(data, 0, count);
			} 
			return true;
		} catch (MalformedURLException e){
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
	}
}
