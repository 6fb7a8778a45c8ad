/*
 * Parses a pipe-delimited record into an id at index 0 and a type at index 4. Both branches of the
 * fromTos choice read the same positions with the same fallbacks, so the flag does not change the
 * result.
 */
package com.ralravan.toshealthcalc.datatype;

import com.ralravan.toshealthcalc.util.Utils;

public class Monster {
    
    private static final int INDEX_ID = 0;
    private static final int INDEX_TYPE = 4;
    private static final String UNKNOWN_STAMINA = "???";
    private static final String UNKNOWN_EXP = "???";
    
    private int type=0;
    private long id;
    
    public Monster(String monsterInfo, boolean fromTos) {
        String[] info = monsterInfo.split("\\|");
        if (fromTos) {
            // parse monster info from TOS client
            id = Utils.getLong(info[INDEX_ID], -1);
            type = Utils.getInt(info[INDEX_TYPE], -1);
        }
        else {
            // parse from a saved record
            id = Utils.getLong(info[INDEX_ID], -1);
            type = Utils.getInt(info[INDEX_TYPE], -1);
        }
    }
    public long getId(){
    	return id;
    }
    public int getType(){
    	return type;
    }
    public void setId(long id){
    	this.id=id;
    } 
    public void setType(int type){
    	this.type=type;
    }
 
}
