/*
 * A plain record for a timed bonus on one stage: stage id, start and end times, title, and a type
 * coded by the BONUS_TYPE constants. The static sZone is shared by all instances and starts as
 * BONUS_TYPE_UNKNOWN.
 */
package com.ralravan.toshealthcalc.datatype;

public class Bonus {
    
    public static int BONUS_TYPE_STA = 1;
    
    public static int BONUS_TYPE_EXP = 3;
    
    public static int BONUS_TYPE_NO_BONUS = 0;
    
    public static int BONUS_TYPE_UNKNOWN = -2;
    
    public static int sZone = BONUS_TYPE_UNKNOWN;
    
    public static final String STAGEBONUS = "stageBonus";
    
    public static final String STAGEBONUS_HASH = "stageBonus_hash";
    
    public long stageId;
    
    public long startTime;
    
    public long endTime;
    
    public String title;
    
    public int bonusType;
    
}
