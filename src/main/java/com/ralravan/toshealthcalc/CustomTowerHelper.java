/*
 * Keeps user-defined stages and floors as JSON text in settings read and written through
 * SettingsActivity. There are three stores: an array of stage strings, an array of floor strings,
 * and an object that maps a floor id, as a string, to its exp. Each method reads the whole stored
 * string, parses it, changes it in memory and writes the whole string back. Floors link to stages
 * by stage id, and floor order within a stage is their order in the one shared floor array. JSON
 * errors are printed and caught, so an exception before the final write leaves that store as it
 * was.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;

import com.ralravan.toshealthcalc.datatype.Floor;
import com.ralravan.toshealthcalc.datatype.Stage;
import com.ralravan.toshealthcalc.debug.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTowerHelper {

    public static void fetchAllCustomStage() {

    }

    /**
     * Each array element is a string made by Stage.toString() and read back with new
     * Stage(String), not a nested JSON object. A new stage is appended, so it comes last in the
     * stored order.
     */
    public static void addCustomStage(Context context, String stageName) {
        String stageJson = SettingsActivity.getCustomStage(context);
        Stage stage = Stage.createCustomStage(stageName);
        try {
            JSONArray jsonArray = new JSONArray(stageJson);
            jsonArray.put(stage.toString());
            SettingsActivity.setCustomStage(context, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the array without any entry whose id matches, so duplicates are all dropped. The
     * array is written back even when nothing matched, and the return value says whether anything
     * was found.
     */
    public static boolean removeCustomStage(Context context, long stageId) {
        String stageJsonString = SettingsActivity.getCustomStage(context);
        boolean isFound = false;
        JSONArray resultJson = new JSONArray();
        try {
            JSONArray stageJsonArray = new JSONArray(stageJsonString);
            for (int i = 0; i < stageJsonArray.length(); i++) {
                Stage stage = new Stage(stageJsonArray.getString(i));
                if (stage.getId() == stageId) {
                    isFound = true;
                } else {
                    resultJson.put(stage.toString());
                }
            }
            SettingsActivity.setCustomStage(context, resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isFound;
    }

    /**
     * Renames every stage with that id and keeps the array order. Returns false when nothing
     * matched, though the unchanged list is still rewritten.
     */
    public static boolean editCustomStage(Context context, long stageId, String newStageName) {
        String stageJsonString = SettingsActivity.getCustomStage(context);
        boolean isDone = false;
        JSONArray resultJson = new JSONArray();
        try {
            JSONArray stageJsonArray = new JSONArray(stageJsonString);
            for (int i = 0; i < stageJsonArray.length(); i++) {
                Stage stage = new Stage(stageJsonArray.getString(i));
                if (stage.getId() == stageId) {
                    stage.setName(newStageName);
                    Log.d("kms", "change new name");
                    isDone = true;
                }
                resultJson.put(stage.toString());
            }
            SettingsActivity.setCustomStage(context, resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("kms", resultJson.toString());
        return isDone;
    }

    /**
     * Swaps the first stage with this id with the entry before it. Nothing is written if the id is
     * absent or the stage is already first. Example: moving C in [A, B, C] finds index 2 and gives
     * [A, C, B].
     */
    public static void moveUpCustomStage(Context context, long stageId) {
        String stageJsonString = SettingsActivity.getCustomStage(context);
        JSONArray result = null;
        int foundIndex = -1;
        try {
            result = new JSONArray(stageJsonString);
            for (int i = 0; i < result.length(); i++) {
                Stage stage = new Stage(result.getString(i));
                if (stage.getId() == stageId) {
                    foundIndex = i;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (foundIndex == -1 || foundIndex == 0) {
            return;
        }

        try {
            String stageJson = result.getString(foundIndex - 1);
            result.put(foundIndex - 1, result.getString(foundIndex));
            result.put(foundIndex, stageJson);
            SettingsActivity.setCustomStage(context, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kelvin", "cannot moveup");
        }

    }

    /**
     * Mirror of moveUpCustomStage: swaps with the next entry, and does nothing for the last entry
     * or an unknown id.
     */
    public static void moveDownCustomStage(Context context, long stageId) {
        String stageJsonString = SettingsActivity.getCustomStage(context);
        JSONArray result = null;
        int foundIndex = -1;
        try {
            result = new JSONArray(stageJsonString);
            for (int i = 0; i < result.length(); i++) {
                Stage stage = new Stage(result.getString(i));
                if (stage.getId() == stageId) {
                    foundIndex = i;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (foundIndex == -1 || foundIndex == result.length() - 1) {
            return;
        }

        try {
            String stageJson = result.getString(foundIndex + 1);
            result.put(foundIndex + 1, result.getString(foundIndex));
            result.put(foundIndex, stageJson);
            SettingsActivity.setCustomStage(context, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kelvin", "cannot moveDown");
        }
    }

    /**
     * Floors of all stages share one array, so the scan only counts entries of this stage and
     * remembers the last one seen before the target. That entry is the neighbor within the stage
     * even when other stages' floors lie in between. Example: in [a1, b1, a2], moving a2 of stage
     * a up swaps indexes 2 and 0, giving [a2, b1, a1].
     */
    public static void moveUpCustomFloor(Context context, long floorId, long stageId) {
        String floorJsonString = SettingsActivity.getCustomFloor(context);
        JSONArray result = null;
        int foundThisIndex = -1;
        int foundPrevIndex = -1;
        try {
            result = new JSONArray(floorJsonString);
            for (int i = 0; i < result.length(); i++) {
                Floor floor = new Floor(result.getString(i));
                if (floor.getStageId() == stageId) {
                    if (floor.getId() == floorId) {
                        foundThisIndex = i;
                        Log.d("kms", "this: "+foundThisIndex);
                        break;
                    } else {
                        foundPrevIndex = i;
                        Log.d("kms", "prev: "+foundPrevIndex);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Nothing changes if the floor is not found or is already the first of its stage.
        if (foundPrevIndex == -1 || foundThisIndex == -1) {
            return;
        }

        try {
            String floorJson = result.getString(foundPrevIndex);
            result.put(foundPrevIndex, result.getString(foundThisIndex));
            result.put(foundThisIndex, floorJson);
            Log.d("kms", "this: " + result.toString());
            SettingsActivity.setCustomFloor(context, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kelvin", "cannot moveup");
        }
    }

    /**
     * Finds the target, then the first later entry of the same stage. The found-target check comes
     * before the id test, so the target is never taken as its own next entry. A floor that is last
     * in its stage leaves foundNextIndex at -1, and nothing changes.
     */
    public static void moveDownCustomFloor(Context context, long floorId, long stageId) {
        String floorJsonString = SettingsActivity.getCustomFloor(context);
        JSONArray result = null;
        int foundThisIndex = -1;
        int foundNextIndex = -1;
        try {
            result = new JSONArray(floorJsonString);
            for (int i = 0; i < result.length(); i++) {
                Floor floor = new Floor(result.getString(i));
                if (floor.getStageId() == stageId) {
                    if (foundThisIndex != -1) {
                        foundNextIndex = i;
                        break;
                    }
                    if (floor.getId() == floorId) {
                        foundThisIndex = i;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (foundNextIndex == -1 || foundThisIndex == -1) {
            return;
        }

        try {
            String floorJson = result.getString(foundNextIndex);
            result.put(foundNextIndex, result.getString(foundThisIndex));
            result.put(foundThisIndex, floorJson);
            SettingsActivity.setCustomFloor(context, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kelvin", "cannot moveup");
        }
    }

    /**
     * Exp is stored in the exp map under the new floor's id, not in the floor entry, and it is
     * written before the floor list. If the exp map fails to parse, the floor is not saved either.
     */
    public static void addCustomFloor(Context context, String floorName, long stageId, int sta, int exp) {
        String floorJson = SettingsActivity.getCustomFloor(context);
        Log.d("kms", "addCustomFloor: "+floorName);
        Floor floor = Floor.createCustomFloor(floorName, stageId, sta, exp);
        try {
            JSONArray jsonArray = new JSONArray(floorJson);
            jsonArray.put(floor.toString());
            addCustomExp(context, floor.getId(), exp);
            SettingsActivity.setCustomFloor(context, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops each floor with that id along with its exp entry, and returns the stage it belonged
     * to, or -1 if none matched. If removing the exp throws, the floor list is not rewritten.
     */
    public static long removeCustomFloor(Context context, long floorId) {
        String floorJsonString = SettingsActivity.getCustomFloor(context);
        long loc_stageId = -1;
        JSONArray resultJson = new JSONArray();
        try {
            JSONArray floorArray = new JSONArray(floorJsonString);
            for (int i = 0; i < floorArray.length(); i++) {
                Floor floor = new Floor(floorArray.getString(i));
                if (floor.getId() == floorId) {
                    removeCustomExp(context, floorId);
                    loc_stageId = floor.getStageId();
                } else {
                    resultJson.put(floor.toString());
                }
            }
            SettingsActivity.setCustomFloor(context, resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loc_stageId;
    }

    /**
     * Updates name and stamina inside the floor entry and rewrites exp in the exp map through
     * addCustomExp. The floor's stage id and its position are kept.
     */
    public static boolean editCustomFloor(Context context, String newName, long floorId, int sta, int exp) {
        String floorJsonString = SettingsActivity.getCustomFloor(context);
        boolean isDone = false;
        JSONArray resultJson = new JSONArray();
        try {
            JSONArray floorJsonArray = new JSONArray(floorJsonString);
            for (int i = 0; i < floorJsonArray.length(); i++) {
                Floor floor = new Floor(floorJsonArray.getString(i));
                if (floor.getId() == floorId) {
                    floor.setName(newName);
                    floor.setStamina(sta);
                    addCustomExp(context, floorId, exp);
                    Log.d("kms", "change new name");
                    isDone = true;
                }
                resultJson.put(floor.toString());
            }
            SettingsActivity.setCustomFloor(context, resultJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isDone;
    }

    /**
     * JSONObject.put replaces any old value for the key, so this method both adds and updates.
     * Keys are the floor id in decimal, so floor 42 is stored under "42". Errors are thrown to the
     * caller.
     */
    public static void addCustomExp(Context context, long floorId, int exp) throws JSONException {
        String expJson = SettingsActivity.getCustomExp(context);
        JSONObject expJsonObj = new JSONObject(expJson);
        expJsonObj.put(String.valueOf(floorId), exp);
        SettingsActivity.setCustomExp(context, expJsonObj.toString());
    }

    public static void removeCustomExp(Context context, long floorId) throws JSONException {
        String expJson = SettingsActivity.getCustomExp(context);
        JSONObject expJsonObj = new JSONObject(expJson);
        // putting null removes the key
        expJsonObj.put(String.valueOf(floorId), null);
        SettingsActivity.setCustomExp(context, expJsonObj.toString());
    }

    /**
     * Returns 0 when the floor has no entry, when the value is not a number, or when the map
     * cannot be parsed, because getInt throws in those cases and the catch keeps the default.
     */
    public static int getCustomExp(Context context, long floorId) {
        String expJson = SettingsActivity.getCustomExp(context);
        int customExp = 0;
        try {
            JSONObject expJsonObj = new JSONObject(expJson);
            customExp = expJsonObj.getInt(String.valueOf(floorId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customExp;
    }

    /**
     * Scans the stored stage list in order and stops at the first id match. Returns false if no
     * stage matches or the list fails to parse.
     */
    public static boolean isCustomStage(Context context, long stage_id) {
        boolean isCustomStage = false;
        String stageJsonString = SettingsActivity.getCustomStage(context);
        try {
            JSONArray stageJsonArray = new JSONArray(stageJsonString);
            int length = stageJsonArray.length();
            for (int i = 0; i < length; i++) {
                Stage stage = new Stage(stageJsonArray.getString(i));
                if (stage.getId() == stage_id) {
                    isCustomStage = true;
                    Log.d("kms", "isCustomStage is true");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isCustomStage;
    }
}
