/*
 * A floor is parsed from a pipe-delimited record whose field positions are fixed by the INDEX
 * constants. toString writes the parsed fields back at those same positions with blanks elsewhere,
 * so its output can be parsed again. createCustomFloor builds such a record by hand with the
 * current time as id. Exp, nickname, type and ordering are set only through setters; type picks
 * the display color and ordering sets the sort order.
 */
package com.ralravan.toshealthcalc.datatype;

import com.ralravan.toshealthcalc.util.Utils;

public class Floor implements Comparable<Floor>{
    /**
     * Shown in place of a negative stamina or exp value.
     */
    private static final String UNKNOWN_STAMINA = "???";

	private static final String UNKNOWN_EXP = "???";

    private static final int INDEX_ID = 0;

    private static final int INDEX_STAGE_ID = 1;

    private static final int INDEX_THUMBNAIL_ID = 3;

    private static final int INDEX_STAMINA = 4;

    private static final int INDEX_NAME = 7;

    private long thumbnailId;

    private long id;

    private int stamina;

    /**
     * Never read from the record string, so getExpString shows "???" until setExp is called.
     */
    private int exp = -1;

    private String name;

    private long stageId;
    
    /**
     * getNickname turns null into an empty string.
     */
    private String nickname = null;

    private int type = 0;

    /**
     * Sort key used by compareTo (descending).
     */
    private int ordering;

    @Override
    public String toString() {
        // Writes 14 fields at indexes 0 to 13. For example, id 5, stage 2, thumbnail 9, stamina 10
        // and name A give "5|2||9|10|||A||||||0". Exp, nickname, type and ordering are not
        // written.
        StringBuilder sb = new StringBuilder();
        sb.append(id).append("|");// 0
        sb.append(stageId).append("|");// 1
        sb.append("").append("|");// 2
        sb.append(thumbnailId).append("|");// 3
        sb.append(stamina).append("|");// 4
        sb.append("").append("|");// 5
        sb.append("").append("|");// 6
        sb.append(name).append("|");// 7
        sb.append("").append("|");// 8
        sb.append("").append("|");// 9
        sb.append("").append("|");// 10
        sb.append("").append("|");// 11
        sb.append("").append("|");// 12
        sb.append("0").append("");// 13
        return sb.toString();
    }
    public static int COLOR_WATER=0xFF120873;
    public static int COLOR_FIRE=0xFFA60000;
    public static int COLOR_EARTH=0xFF254117;
    public static int COLOR_LIGHT=0xFF996600;
    public static int COLOR_DARK=0xFF660066;
    public static int COLOR_NORMAL=0xFF000000;
    public Floor(String floorInfo) {
        // split takes a regex, so the pipe is escaped. split also drops trailing empty fields, so
        // a field at or after index 7 must be non-empty or reading info[7] fails; this is why both
        // string builders end with "0".
        String[] info = floorInfo.split("\\|");
        id = Utils.getLong(info[INDEX_ID], -1);
        stageId = Utils.getLong(info[INDEX_STAGE_ID], -1);
        thumbnailId = Utils.getLong(info[INDEX_THUMBNAIL_ID], -1);
        stamina = Utils.getInt(info[INDEX_STAMINA], 0);
        name = info[INDEX_NAME];
    }

    /**
     * Create a custom floor.
     * 
     */
    public static Floor createCustomFloor(String name, long stageId, int sta, int exp) {
        long id = System.currentTimeMillis();
        String predefined = id + "|";
        predefined += stageId + "|";
        predefined += "|";
        predefined += "|";
        predefined += sta + "|";
        predefined += "|";
        predefined += "|";
        predefined += name + "|";
        predefined += "|";
        predefined += "|";
        predefined += "|";
        predefined += "|";
        predefined += "|";
        // Adds fields 13 to 15, ending in a non-empty "0" so split keeps every field through the
        // name at 7. The thumbnail at index 3 is left empty, so the constructor gets -1 from its
        // fallback.
        predefined += "|0|0";
        Floor floor = new Floor(predefined);
        return floor;
    }

    public long getThumbnailId() {
        return thumbnailId;
    }

    /**
     * Unknown type values fall to COLOR_NORMAL, the same as Type.NONE.
     */
    public int getColor() {
    	int ret;
    	switch(type){
    	case Type.NONE:
    		ret = COLOR_NORMAL;
    		break;
    	case Type.DARK:
    		ret = COLOR_DARK;
    		break;
    	case Type.EARTH:
    		ret = COLOR_EARTH;
    		break;
    	case Type.FIRE:
    		ret = COLOR_FIRE;
    		break;
    	case Type.LIGHT:
    		ret = COLOR_LIGHT;
    		break;
    	case Type.WATER:
    		ret = COLOR_WATER;
    		break;
    	default:
    		ret = COLOR_NORMAL;
    			
    	}
    	return ret;
    }
    public int getType(){
    	return type;
    }
    public void setType(int type){
    	this.type=type;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }

    public String getStaminaString() {
        return stamina < 0 ? UNKNOWN_STAMINA : String.valueOf(stamina);
    }
    public String getExpString() {
        return exp < 0 ? UNKNOWN_EXP : String.valueOf(exp);
    }
    public int getStamina() {
        return stamina;
    }

    public void setStamina(int stamina) {
        this.stamina = stamina;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public long getStageId() {
        return stageId;
    }

    public void setStageId(long stageId) {
        this.stageId = stageId;
    }
   public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setName(String name) {
        this.name = name;
    }
    @Override
    public int compareTo(Floor another) {        
        // Sorts by descending ordering. For example, with this at 5 and another at 2, the result
        // is 2 - 5 = -3, so this floor sorts first.
        return another.ordering - ordering;
    }
}
