/*
 * Builds JSON request objects for the server, each tagged with an "action" value: login,
 * pre-upload hashes, list upload, contribution, mail and a local error shape. blockingSendRequest
 * takes any of these, adds the app's version code, and POSTs it as one URL-encoded form field. It
 * returns the parsed reply, an error object on transport failure, or null. isResponseSuccess then
 * reads the reply's action to decide success. Every builder swallows JSONException and returns
 * whatever it had filled in up to that point.
 */
package com.ralravan.toshealthcalc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralravan.toshealthcalc.ContributeDialogActivity;
import com.ralravan.toshealthcalc.SettingsActivity;
import com.ralravan.toshealthcalc.debug.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {
    public static final String TAG = "RequestUtils";

    /**
     * Requests carry these values under KEY_ACTION; isResponseSuccess reads ACTION_RESPONSE and
     * ACTION_ERROR back from replies.
     */
    public static final String ACTION_RESPONSE = "action.response";
    public static final String ACTION_ERROR = "action.error";
    public static final String ACTION_LOGIN = "action.login";
    public static final String ACTION_UPLOAD_API = "action.upload_api";
    public static final String ACTION_PRE_UPLOAD_API = "action.pre_upload_api";
    public static final String ACTION_CONTRIBUTE = "action.contribute";

    public static final String KEY_EXP = "exp";

    public static final String KEY_TOS_PACKAGE = "tos_package";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_FLOOR_ID = "floor_id";
    public static final String KEY_CLIENT_VERSION = "client_version";
    public static final String KEY_ERROR_MSG = "error_msg";

    public static final String KEY_CONTRIBUTE_TYPE = "contribute_type";
    public static final String CONTRIBUTE_TYPE_EXP = "exp";

    public static final String KEY_ACTION = "action";

    public static final String API_ADDRESS = "http://apps.example/com.ralravan.toshealthcalc/api/v2/";

    /**
     * blockingSendRequest posts the whole request JSON as the form field named API_KEY_REQUEST.
     */
    public static final String API_KEY_REQUEST = "request";
    public static final String API_KEY_RESPONSE = "response";


    /**
     * Sends the five list hashes held by SettingsActivity, together with location and package.
     * createPreUploadJson produces the same five hash keys, but from freshly computed MD5s.
     */
    public static JSONObject createRequestForLogin(Context context,
            final String location, final String packageName) {
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_ACTION, ACTION_LOGIN);
            request.put(KEY_LOCATION, location);
            request.put(KEY_TOS_PACKAGE, packageName);

            String floorListHash = SettingsActivity.getFloorListHash(context);
            String stageListHash = SettingsActivity.getStageListHash(context);
            String storyListHash = SettingsActivity.getStoryListHash(context);
            String stageBonusHash = SettingsActivity.getStageBonusHash(context);
            String monsterListHash = SettingsActivity.getMonsterListHash(context);

            request.put("floorList_hash", floorListHash);
            request.put("stageList_hash", stageListHash);
            request.put("storyList_hash", storyListHash);
            request.put("monsterList_hash", monsterListHash);
            request.put("stageBonus_hash", stageBonusHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Each boolean chooses whether its list is included. Lists are stored as JSON text strings,
     * not as nested arrays. If api_data is not valid object text, the exception at the parse
     * aborts the method, and the result holds only action, location and package.
     */
    public static JSONObject createRequestForUploadingStages(
            Context context,
            String api_data,
            final String monsterJsonArray,
            final String storyJsonArray,
            final String floorJsonArray,
            final String stageJsonArray,
            final String location, final String packageName,
            boolean floor, boolean stage, boolean story,
            boolean monster, boolean bonus) {
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_ACTION, ACTION_UPLOAD_API);
            request.put(KEY_LOCATION, location);
            request.put(KEY_TOS_PACKAGE, packageName);

            JSONObject api_json = new JSONObject(api_data);
            request.put(KEY_DEVICE_ID, Utils.getDeviceId(context));

            if (floor) {
                request.put("floorList", floorJsonArray);
            }

            if (stage) {
                // Each stage entry is a pipe-delimited string whose first field is the stage id.
                // For "1234|..." the id is 1234, and the entry is kept unless
                // Utils.isSoulStoneStage(1234) is true. -1 is passed as the fallback when the
                // first field cannot be read as a number.
                JSONArray jarray = new JSONArray(stageJsonArray);
                int len = jarray.length();
                JSONArray stageListNoSoulStone = new JSONArray();
                for (int i = 0; i < len; i++) {
                    String str = jarray.getString(i);
                    long id = Utils.getLong(str.split("\\|")[0], -1L);
                    if (!Utils.isSoulStoneStage(id)) {
                        stageListNoSoulStone.put(str);
                    } else {
                        Log.d("kms", "remove soulstone " + id);
                    }
                }
                // The filtered array is re-serialized, so this text can differ from
                // stageJsonArray, which createPreUploadJson hashes unfiltered.
                request.put("stageList", stageListNoSoulStone.toString());
            }
            if (story) {
                request.put("storyList", storyJsonArray);
            }
            if (monster) {
                request.put("monsterList", monsterJsonArray);
            }
            if (bonus) {
                // Reads the "stageBonus" field of api_data. If it is missing, JSONException stops
                // here, and the lists added above remain.
                request.put("stageBonus", api_json.getString("stageBonus"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Does network I/O on the calling thread, which Android forbids on the main thread. Returns
     * null for a null request, for any status other than 202, or for a body that is not a JSON
     * object. Returns a createErrorJson object for encoding, protocol or I/O failures.
     */
    public static JSONObject blockingSendRequest(Context context, JSONObject request) {
        JSONObject response = null;

        if (request != null) {
            try {
                // Writes client_version into the caller's own request object. If the version
                // lookup fails, the request is still sent without it.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                int version = pInfo.versionCode;
                request.put(KEY_CLIENT_VERSION, version);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpClient client = new DefaultHttpClient();
            // Both limits are 6 * 1000 = 6000 ms: one for connecting and one for waiting on socket
            // data.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 6 * 1000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 6 * 1000);

            try {
                HttpPost post = new HttpPost(SettingsActivity.getApiAddress(context));
                post.setHeader("Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8");

                ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
                // The request is serialized into a single form field and URL-encoded as UTF-8 on
                // the next step.
                nvp.add(new BasicNameValuePair(API_KEY_REQUEST, request.toString()));

                UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nvp, "utf-8");
                post.setEntity(urlEntity);

                HttpResponse ht = client.execute(post);
                Log.d("kms", "getStatusCode? " + ht.getStatusLine().getStatusCode());
                // Only status 202 is accepted; 200 or any other code leaves response null.
                if (ht != null && ht.getStatusLine().getStatusCode() == 202) {
                    HttpEntity entity = ht.getEntity();
                    String dataString = EntityUtils.toString(entity);
                    Log.d("kms", "response from server directly: " + dataString);
                    try {
                        // A malformed body leaves response null rather than producing an error
                        // object.
                        response = new JSONObject(dataString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                response = createErrorJson("UnsupportedEncodingException");
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                response = createErrorJson("ClientProtocolException");
                e.printStackTrace();
            } catch (IOException e) {
                response = createErrorJson("IOException");
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Uses the same shape as a server error (action.error plus error_msg), so isResponseSuccess
     * reports false and logs the message. A null message is stored as the text "null".
     */
    public static JSONObject createErrorJson(final String errorMsg) {
        JSONObject errorJson = new JSONObject();
        try {
            String msg = (errorMsg == null) ? "null" : errorMsg;
            errorJson.put(KEY_ACTION, ACTION_ERROR);
            errorJson.put(KEY_ERROR_MSG, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorJson;
    }

    /**
     * contribute_type is always "exp". Floor id, exp value and device id are added only when
     * contribute_type equals ContributeDialogActivity.TYPE_FLOOR; any other type yields just
     * action and contribute_type.
     */
    public static JSONObject createContributeJson(Context context,
            int contribute_type, long objectId, int value) {
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_ACTION, ACTION_CONTRIBUTE);

            request.put(KEY_CONTRIBUTE_TYPE, CONTRIBUTE_TYPE_EXP);
            if (ContributeDialogActivity.TYPE_FLOOR == contribute_type) {
                request.put(KEY_FLOOR_ID, objectId);
                request.put(KEY_EXP, value);
                request.put(KEY_DEVICE_ID, Utils.getDeviceId(context));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Computes an MD5 of each raw list text and of the stageBonus value in api_data, under the
     * same keys the login request uses. A null context returns an empty object with no action.
     */
    public static JSONObject createPreUploadJson(final Context context,
            final String api_data,
            final String monsterJsonArray,
            final String storyJsonArray,
            final String floorJsonArray,
            final String stageJsonArray,
            final String location,
            final String packageName) {
        JSONObject preUploadJson = new JSONObject();
        if (context != null) {
            try {
                preUploadJson.put(KEY_ACTION, ACTION_PRE_UPLOAD_API);
                JSONObject api_json = new JSONObject(api_data);

                String floorListHash = Utils.md5(floorJsonArray);
                String stageListHash = Utils.md5(stageJsonArray);
                String storyListHash = Utils.md5(storyJsonArray);
                // Hashes the same extracted stageBonus string that createRequestForUploadingStages
                // sends under "stageBonus".
                String stageBonusHash = Utils.md5(api_json.getString("stageBonus"));
                String monsterListHash = Utils.md5(monsterJsonArray);

                Log.d("kms", "floorListHash: " + floorListHash);
                Log.d("kms", "stageListHash: " + stageListHash);
                Log.d("kms", "storyListHash: " + storyListHash);
                Log.d("kms", "stageBonusHash: " + stageBonusHash);
                Log.d("kms", "monsterListHash: " + monsterListHash);

                preUploadJson.put("stageList_hash", stageListHash);
                preUploadJson.put("storyList_hash", storyListHash);
                preUploadJson.put("floorList_hash", floorListHash);
                preUploadJson.put("stageBonus_hash", stageBonusHash);
                preUploadJson.put("monsterList_hash", monsterListHash);

                // Package and location are set last, so any earlier JSONException, such as a
                // missing stageBonus, leaves them out.
                preUploadJson.put(KEY_TOS_PACKAGE, packageName);
                preUploadJson.put(KEY_LOCATION, location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return preUploadJson;
    }

    /**
     * Parse response from server, to extract action is ACTION_RESPONSE or not
     *
     * @param responseJsonObject
     * @return true if the action is ACTION_RESPONSE, otherwise return false
     */
    public static boolean isResponseSuccess(JSONObject responseJsonObject) {
        // A reply with no action string throws JSONException and yields false. A null argument is
        // not guarded, and blockingSendRequest can return null, so callers must check for null
        // first.
        boolean isSuccess = false;
        try {
            // check action first
            if (ACTION_RESPONSE.equals(responseJsonObject.getString(KEY_ACTION))) {
                isSuccess = true;
            } else if (ACTION_ERROR.equals(responseJsonObject.getString(KEY_ACTION))) {
                Log.d(TAG, "error msg: " + responseJsonObject.getString(KEY_ERROR_MSG));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    public static final String EMPTY_1 = "";
    public static final String EMPTY_2 = "";
    public static final String EMPTY_3 = "";

    /**
     * Builds an "action.sendphpmail" request with four fields. A null argument leaves its key out,
     * because JSONObject.put with a null value removes that mapping.
     */
    public static JSONObject createRequestForMail(
            String to,
            String from,
            String subject,
            String message) {
        JSONObject request = new JSONObject();
        try {
            request.put(KEY_ACTION, "action.sendphpmail");

            request.put("from", from);
            request.put("to", to);

            request.put("subject", subject);
            request.put("message", message);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }
}
