/*
 * Builds and caches lookup maps keyed by id for towers, stages, monsters, floors, experience
 * values, nicknames and stage bonuses, mostly by parsing JSON strings that SettingsActivity
 * returns for the stored context. Callers get the one shared instance from getInstance, and every
 * getter is synchronized on it. Each getter builds its map on its first call, then returns the
 * same map object until resetAllMap or resetExpMap set the field back to null. getFloorMap pulls
 * in the nickname, exp, monster and stage maps, copies their values onto each floor, and writes a
 * combined type back onto the shared Stage objects.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;

import com.ralravan.toshealthcalc.datatype.Bonus;
import com.ralravan.toshealthcalc.datatype.Floor;
import com.ralravan.toshealthcalc.datatype.Monster;
import com.ralravan.toshealthcalc.datatype.Stage;
import com.ralravan.toshealthcalc.datatype.Tower;
import com.ralravan.toshealthcalc.debug.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedDetails {
    /**
     * Set once by the private constructor from the first getInstance call; every JSON read below
     * goes through it.
     */
    private Context mContext;
    private static CachedDetails mInstance;
    public static final String TAG = "CachedDetails";

    /**
     * Each map field stays null until its getter first runs, so null means "not built yet" rather
     * than "empty".
     */
    private Map<Long, Tower> towerMap;
    private Map<Long, Stage> stageMap;
    private Map<Long, Monster> monsterMap;
    private Map<Long, Floor> floorMap;
    private Map<Long, Bonus> bonusMap;

    /**
     * threadsafe get method for towerMap using synchronized block
     */
    public synchronized Map<Long, Tower> getTowerMap(){
        if(towerMap == null){
            towerMap = new HashMap<>();
            try {
                // If parsing fails partway, the towers already added stay in the map, and the map
                // is no longer null, so it is not rebuilt until resetAllMap.
                JSONArray towerList = new JSONArray(SettingsActivity.getTowerList(mContext));
                int length = towerList.length();
                for(int i = 0; i < length; i++){
                    Tower tmpTower = new Tower(towerList.getString(i));
                    // Ordering is the position in the JSON array, so the third tower gets 2; if
                    // two entries share an id, the later one replaces the earlier in the map.
                    tmpTower.setOrdering(i);
                    towerMap.put(tmpTower.getId(), tmpTower);
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot read towerList");
                e.printStackTrace();
            }
        }
        return towerMap;
    }

    /**
     * threadsafe get method for stageMap using synchronized block
     */
    public synchronized Map<Long, Stage> getStageMap(){
        if(stageMap == null){
            stageMap = new HashMap<>();
            JSONArray stageList = null;
            JSONArray constantStageList = null;
            try {
                stageList = new JSONArray(SettingsActivity.getStageList(mContext));
                constantStageList = new JSONArray(SettingsActivity.getConstantStageList(mContext));
                int length = stageList.length();
                int constantLength = constantStageList.length();
                int i;
                Stage tmpStage;
                for(i = 0; i < length; i++){
                    // Ordering is set before the type filter, so each skipped entry still uses up
                    // its index, and the stored orderings can have gaps.
                    tmpStage = new Stage(stageList.getString(i));
					tmpStage.setOrdering(i);
                    if(tmpStage.getStageType() != 11) // remove enhancement stage, should be done on stagelist json, but if not, this will remove on runtime
                        stageMap.put(tmpStage.getId(), tmpStage);

                }
                // constant stages get non-positive ordering
                for(i = 0; i < constantLength; i++){
                    tmpStage = new Stage(constantStageList.getString(i));
                    // Constant stages get 0, -1, -2 and so on, so the first one shares ordering 0
                    // with the first regular stage. They are put after the regular stages, so a
                    // constant stage whose id matches a regular one replaces it.
                    tmpStage.setOrdering(i*-1);
                    stageMap.put(tmpStage.getId(), tmpStage);

                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot read stageList");
                e.printStackTrace();
            }

        }
        return stageMap;
    }

    /**
     * threadsafe get method for monsterMap using synchronized block
     */
    public synchronized Map<Long, Monster> getMonsterMap(){
        if(monsterMap == null){
            Log.d("kms", "init monster map");
            monsterMap = new HashMap<>();
            JSONArray monsterList = null;
            try {
                monsterList = new JSONArray(SettingsActivity.getMonsterList(mContext));
                int length = monsterList.length();
                Monster tmpMonster;
                Log.d("kms", "monster length: " + length);
                for(int i = 0; i < length; i++){
                    // Each monster is keyed by its own id; a later entry with the same id
                    // overwrites the earlier one.
                    tmpMonster = new Monster(monsterList.getString(i), false);
                    monsterMap.put(tmpMonster.getId(), tmpMonster);
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot read monsterlist");
                e.printStackTrace();
            }

        }
        return monsterMap;
    }

    /**
     * threadsafe get method for floorMap using synchronized block
     */
    public synchronized Map<Long, Floor> getFloorMap(){
        if(floorMap == null){
            floorMap = new HashMap<>();
            Floor tmpFloor;
            JSONArray floorList = null;
            JSONArray constantFloorList = null;
            try {
                floorList = new JSONArray(SettingsActivity.getFloorList(mContext));
                int floorListLength = floorList.length();
                constantFloorList = new JSONArray(SettingsActivity.getConstantFloorList(mContext));
                int constantFloorListLength = constantFloorList.length();
                Log.d("kms", "constant floors " + constantFloorList.length());
                // Both lists number their ordering from 0, so constant and regular floors can
                // share ordering values. Because regular floors are put afterwards, a regular
                // floor whose id matches a constant floor replaces it.
                for(int i = 0; i < constantFloorListLength; i++) { // put the constant elements first before the floor elements
                    tmpFloor = new Floor(constantFloorList.getString(i));
                    tmpFloor.setOrdering(i);
                    // HashMap.get returns null for ids without a nickname, so such floors get a
                    // null nickname.
                    tmpFloor.setNickname(getNicknameMap().get(tmpFloor.getId()));
                    if(getExpMap().containsKey(tmpFloor.getId()))
                        tmpFloor.setExp(getExpMap().get(tmpFloor.getId()));
                    if(getMonsterMap().containsKey(tmpFloor.getThumbnailId()))
                        tmpFloor.setType(getMonsterMap().get(tmpFloor.getThumbnailId()).getType());
                    if (getStageMap().get(tmpFloor.getStageId()) != null) { // the floor's stage may be missing from the stage list
                        int tmpType = getStageMap().get(tmpFloor.getStageId()).getType();
                        // -1: stage with mixed types, 0: type not set yet
                        if (tmpType != -1) {
                            // Worked case: for three floors of types 2, 2 and 3 on one stage, the
                            // stage goes from 0 to 2, stays 2, then becomes -1 and stays -1. The
                            // Stage objects live in stageMap, so rebuilding floors without also
                            // rebuilding stages starts from the types left by the last run.
                            if (tmpType == 0)
                                getStageMap().get(tmpFloor.getStageId()).setType(tmpFloor.getType());
                            else if (tmpType != tmpFloor.getType())
                                getStageMap().get(tmpFloor.getStageId()).setType(-1);
                        }
                    }
                    floorMap.put(tmpFloor.getId(), tmpFloor);
                }

                // Repeats the per-floor steps above for the regular floor list, including the
                // updates to the stage type.
                for(int i = 0; i < floorListLength; i++){
                    tmpFloor = new Floor(floorList.getString(i));
                    tmpFloor.setOrdering(i);
                    tmpFloor.setNickname(getNicknameMap().get(tmpFloor.getId()));
                    if(getExpMap().containsKey(tmpFloor.getId()))
                        tmpFloor.setExp(getExpMap().get(tmpFloor.getId()));
                    if(getMonsterMap().containsKey(tmpFloor.getThumbnailId()))
                        tmpFloor.setType(getMonsterMap().get(tmpFloor.getThumbnailId()).getType());
                    if (getStageMap().get(tmpFloor.getStageId()) != null) { // the floor's stage may be missing from the stage list
                        int tmpType = getStageMap().get(tmpFloor.getStageId()).getType();
                        if (tmpType != -1) {
                            if (tmpType == 0)
                                getStageMap().get(tmpFloor.getStageId()).setType(tmpFloor.getType());
                            else if (tmpType != tmpFloor.getType())
                                getStageMap().get(tmpFloor.getStageId()).setType(-1);
                        }
                    }
                    floorMap.put(tmpFloor.getId(), tmpFloor);
                }

            } catch (JSONException e) {
                Log.e(TAG, "cannot read floorlist");
                e.printStackTrace();
            }
        }
        return floorMap;
    }

    private Map<Long, Integer> expMap;

    /**
     * threadsafe get method for expMap using synchronized block
     */
    public synchronized Map<Long, Integer> getExpMap(){
        if(expMap == null){
            expMap = new HashMap<>();
            JSONObject tmpObject;
            int tmpExp;
            long tmpFloorId;
            try {
                // The exp list is a JSON object whose keys are floor ids written as strings and
                // whose values are integers, for example {"42": 1500} stores 42L -> 1500.
                tmpObject = new JSONObject(SettingsActivity.getExpList(mContext));
                Iterator keys = tmpObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        tmpFloorId = Long.valueOf(key);
                        // A value that cannot be read as an int throws here; the inner catch logs
                        // it and skips only that key, and the loop goes on.
                        tmpExp = tmpObject.getInt(key);
                        expMap.put(tmpFloorId, tmpExp);
                    } catch (JSONException e) {
                        Log.e(TAG, "cannot parse expList at floor_id: " + key);
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot read explist");
                e.printStackTrace();
            }
        }
        return expMap;
    }

    private Map<Long, String> nicknameMap;

    /**
     * threadsafe get method for nicknameMap using synchronized block
     */
    public synchronized Map<Long, String> getNicknameMap(){
        if(nicknameMap == null){
            nicknameMap = new HashMap<>();
            JSONObject nicknameJson = null;
            try {
                // The nickname table is a fixed string in code rather than a stored setting, so
                // every rebuild after a reset produces the same map.
                String nicknameJsonString = "{\"6\":\"0-1\",\"7\":\"0-2\",\"8\":\"0-3\",\"9\":\"1-1\",\"10\":\"1-2\",\"11\":\"1-3\",\"12\":\"1-1\",\"13\":\"1-2\",\"14\":\"1-3\",\"15\":\"1-1\",\"16\":\"1-2\",\"17\":\"1-3\",\"18\":\"1-1\",\"19\":\"1-2\",\"20\":\"1-3\",\"21\":\"1-1\",\"22\":\"1-2\",\"23\":\"1-3\",\"24\":\"1-1\",\"25\":\"1-2\",\"26\":\"1-3\",\"27\":\"1-4\",\"28\":\"1-5\",\"29\":\"2-1\",\"30\":\"2-2\",\"31\":\"2-3\",\"32\":\"2-4\",\"33\":\"2-5\",\"34\":\"2-1\",\"35\":\"2-2\",\"36\":\"2-3\",\"37\":\"2-4\",\"38\":\"2-5\",\"39\":\"2-1\",\"40\":\"2-2\",\"41\":\"2-3\",\"42\":\"2-4\",\"43\":\"2-5\",\"44\":\"2-1\",\"45\":\"2-2\",\"46\":\"2-3\",\"47\":\"2-4\",\"48\":\"2-5\",\"49\":\"2-1\",\"50\":\"2-2\",\"51\":\"2-3\",\"52\":\"2-4\",\"53\":\"2-5\",\"54\":\"2-1\",\"55\":\"2-2\",\"56\":\"2-3\",\"57\":\"2-4\",\"58\":\"2-5\",\"59\":\"3-1\",\"60\":\"3-2\",\"61\":\"3-3\",\"62\":\"3-4\",\"63\":\"3-5\",\"64\":\"3-1\",\"65\":\"3-2\",\"66\":\"3-3\",\"67\":\"3-4\",\"68\":\"3-5\",\"69\":\"3-1\",\"70\":\"3-2\",\"71\":\"3-3\",\"72\":\"3-4\",\"73\":\"3-5\",\"74\":\"3-1\",\"75\":\"3-2\",\"76\":\"3-3\",\"77\":\"3-4\",\"78\":\"3-5\",\"79\":\"3-1\",\"80\":\"3-2\",\"81\":\"3-3\",\"82\":\"3-4\",\"83\":\"3-5\",\"84\":\"3-1\",\"85\":\"3-2\",\"86\":\"3-3\",\"87\":\"3-4\",\"88\":\"3-5\",\"89\":\"4-1\",\"90\":\"4-2\",\"91\":\"4-3\",\"92\":\"4-4\",\"93\":\"4-5\",\"94\":\"4-1\",\"95\":\"4-2\",\"96\":\"4-3\",\"97\":\"4-4\",\"98\":\"4-5\",\"99\":\"4-1\",\"100\":\"4-2\",\"101\":\"4-3\",\"102\":\"4-4\",\"103\":\"4-5\",\"104\":\"4-1\",\"105\":\"4-2\",\"106\":\"4-3\",\"107\":\"4-4\",\"108\":\"4-5\",\"109\":\"4-1\",\"110\":\"4-2\",\"111\":\"4-3\",\"112\":\"4-4\",\"113\":\"4-5\",\"114\":\"4-1\",\"115\":\"4-2\",\"116\":\"4-3\",\"117\":\"4-4\",\"118\":\"4-5\",\"119\":\"5-1\",\"120\":\"5-2\",\"121\":\"5-3\",\"122\":\"5-4\",\"123\":\"5-5\",\"124\":\"5-1\",\"125\":\"5-2\",\"126\":\"5-3\",\"127\":\"5-4\",\"128\":\"5-5\",\"129\":\"5-1\",\"130\":\"5-2\",\"131\":\"5-3\",\"132\":\"5-4\",\"133\":\"5-5\",\"134\":\"5-1\",\"135\":\"5-2\",\"136\":\"5-3\",\"137\":\"5-4\",\"138\":\"5-5\",\"139\":\"5-1\",\"140\":\"5-2\",\"141\":\"5-3\",\"142\":\"5-4\",\"143\":\"5-5\",\"144\":\"5-1\",\"145\":\"5-2\",\"146\":\"5-3\",\"147\":\"5-4\",\"148\":\"5-5\",\"277\":\"6-1\",\"278\":\"6-2\",\"279\":\"6-3\",\"280\":\"6-4\",\"281\":\"6-5\",\"282\":\"6-1\",\"283\":\"6-2\",\"284\":\"6-3\",\"285\":\"6-4\",\"286\":\"6-5\",\"287\":\"6-1\",\"288\":\"6-2\",\"289\":\"6-3\",\"290\":\"6-4\",\"291\":\"6-5\",\"292\":\"6-1\",\"293\":\"6-2\",\"294\":\"6-3\",\"295\":\"6-4\",\"296\":\"6-5\",\"297\":\"6-1\",\"298\":\"6-2\",\"299\":\"6-3\",\"300\":\"6-4\",\"301\":\"6-5\",\"302\":\"6-1\",\"303\":\"6-2\",\"304\":\"6-3\",\"305\":\"6-4\",\"306\":\"6-5\",\"307\":\"6-6\",\"495\":\"7-1\",\"496\":\"7-2\",\"497\":\"7-3\",\"498\":\"7-1\",\"499\":\"7-2\",\"500\":\"7-3\",\"501\":\"7-1\",\"502\":\"7-2\",\"503\":\"7-3\",\"504\":\"7-1\",\"505\":\"7-2\",\"506\":\"7-3\",\"507\":\"7-1\",\"508\":\"7-2\",\"509\":\"7-3\",\"510\":\"7-1\",\"511\":\"7-2\",\"512\":\"7-3\",\"513\":\"7-4\",\"514\":\"7-5\",\"515\":\"7-6\",\"516\":\"7-7\",\"517\":\"7-8\",\"518\":\"7-9\",\"519\":\"7-10\"}";
                nicknameJson = new JSONObject(nicknameJsonString);
                Iterator keys = nicknameJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        // Each key is parsed as the floor id and its string value is stored as the
                        // nickname.
                        long tmpFloorId = Long.valueOf(key);
                        String tmpNickname = nicknameJson.getString(key);
                        nicknameMap.put(tmpFloorId, tmpNickname);
                    } catch (JSONException e) {
                        Log.e(TAG, "cannot parse nickname at floor_id: " + key);
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "cannot read nicknamelist");
                e.printStackTrace();
            }
        }
        return nicknameMap;
    }

    /**
     * Private, so getInstance is the only way to create an instance.
     */
    private CachedDetails(Context context) {
        mContext = context;
    }

    public synchronized Map<Long, Bonus> getBonusMap(){
        if(bonusMap == null){
            Log.d("kms", "init bonusMap");
            bonusMap = new HashMap<>();
            try {
                JSONObject rootObject =  new JSONObject(SettingsActivity.getStageBonus(mContext));
                if(rootObject != null){
                    if(rootObject.has("zone")) {
                        try {
                            // Bonus.sZone is static and only assigned when "zone" is present, so
                            // it keeps its earlier value otherwise, even across resetAllMap.
                            Bonus.sZone = rootObject.getInt("zone");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(rootObject.has("stages")) {
                        try {
                            JSONArray bonusArray = rootObject.getJSONArray("stages");
                            int bonusLength = bonusArray.length();
                            JSONObject jsonObject;
                            for(int i = 0; i < bonusLength; i++){
                                // Each entry has its own try, so an entry missing stageId,
                                // bonusType, startTime or endTime throws before the put and is
                                // dropped, while the rest are still read.
                                try {
                                    jsonObject = bonusArray.getJSONObject(i);
                                    if(jsonObject != null){
                                        Bonus bonus = new Bonus();
                                        bonus.stageId = jsonObject.getLong("stageId");
                                        bonus.bonusType = jsonObject.getInt("bonusType");
                                        // times are given in seconds
                                        bonus.startTime = jsonObject.getLong("startTime") * 1000;
                                        // Both times are multiplied by 1000 to get milliseconds,
                                        // so a startTime of 60 becomes 60000.
                                        bonus.endTime = jsonObject.getLong("endTime") * 1000;
                                        // Keyed by stage id, so a later entry for the same stage
                                        // replaces an earlier one.
                                        bonusMap.put(bonus.stageId, bonus);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bonusMap;
    }

    /**
     * The context passed on the first call is kept for the instance's lifetime; contexts given to
     * later calls are ignored.
     */
    public synchronized static CachedDetails getInstance(Context context){
        if(mInstance == null)
            mInstance = new CachedDetails(context);

        return mInstance;
    }

    public synchronized void resetAllMap(){
        towerMap = null;
        // The tower map is cleared but not rebuilt here, so this flag is raised for
        // ExpCalcFragment.
        ExpCalcFragment.sNeedReloadTowerAdapter = true;
        stageMap = null;
        floorMap = null;
        monsterMap = null;
        // Exp, nickname, bonus and tower maps are left null and rebuilt lazily on their next get.
        expMap = null;
        nicknameMap = null;
        bonusMap = null;
        // Monsters and stages are built before floors, and getFloorMap then reads both and writes
        // the combined types onto the freshly built Stage objects.
        getMonsterMap();
        getStageMap();
        getFloorMap();
    }

    public synchronized void resetExpMap(){
        // Only the exp map is cleared, and it is not rebuilt here; floors already in floorMap keep
        // the exp they were given until floorMap itself is rebuilt.
        expMap = null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); // don't allow cloning of singleton
    }
}
