/*
 * A stage is parsed from a pipe-delimited record with id, tower, stage type, start and end times,
 * name and story id. Start and end times are read as seconds and kept in milliseconds. A missing
 * end time gets a fixed default, which getRemainTimeString treats as no end. The color comes from
 * getType, which is fixed by tower ids 1 to 5 and uses the settable type otherwise. Stages sort by
 * descending ordering.
 */
package com.ralravan.toshealthcalc.datatype;

import android.content.Context;
import android.text.format.DateUtils;

import com.ralravan.toshealthcalc.ExpCalcFragment;
import com.ralravan.toshealthcalc.R;
import com.ralravan.toshealthcalc.util.Utils;

public class Stage implements Comparable<Stage> {

	private static final int INDEX_ID = 0;

	private static final int INDEX_TOWER_ID = 3;

	private static final int INDEX_STAGE_TYPE = 4;

	private static final int INDEX_START_TIME = 7;

	private static final int INDEX_END_TIME = 8;

	private static final int INDEX_NAME = 9;

	private static final int INDEX_STORY_ID = 11;

	private long startTime;

	private long endTime;

	private long id;

	private String name;

	private long towerId;

	private long storyId;

	private int stageType;

	/**
	 * Original stage info string
	 */
	private String mStageInfo;

	/**
	 * Sort key used by compareTo (descending). Default is -1.
	 */
	private int ordering = -1;

	/**
	 * Used only when the tower id is not 1 to 5.
	 */
	private int type=0;

	@Override
	public String toString() {
		// Writes 15 fields at indexes 0 to 14 but leaves the times blank, so reparsing the output
		// gives start 0 and the default end value.
		StringBuilder sb = new StringBuilder();
		sb.append(id).append("|");// 0
		sb.append("").append("|");// 1
		sb.append("").append("|");// 2
		sb.append(towerId).append("|");// 3
		sb.append(stageType).append("|");// 4
		sb.append("").append("|");// 5
		sb.append("").append("|");// 6
		sb.append("").append("|");// 7
		sb.append("").append("|");// 8
		sb.append(name).append("|");// 9
		sb.append("").append("|");// 10
		sb.append(storyId).append("|");// 11
		sb.append("").append("|");// 12
		sb.append("").append("|");// 13
		sb.append("0").append("");// 14
		return sb.toString();
	}

	public Stage(String stageInfo) {
		mStageInfo = stageInfo;
		// The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so a
		// non-empty field at or after index 11 must exist or reading the story id fails.
		String[] info = stageInfo.split("\\|");
		id = Utils.getLong(info[INDEX_ID], -1);
		towerId = Utils.getLong(info[INDEX_TOWER_ID], -1);
		stageType = Utils.getInt(info[INDEX_STAGE_TYPE], -1);
		// Converts seconds to milliseconds: "1400000000" becomes 1400000000000. An empty or
		// unparsable value falls back to 0.
		startTime = Utils.getLong(info[INDEX_START_TIME], 0) * 1000;
		// The default end in seconds, multiplied like the others, is the same value that
		// getRemainTimeString checks as its no-end marker.
		endTime = Utils.getLong(info[INDEX_END_TIME], 32503680000L) * 1000;
		name = info[INDEX_NAME];
		storyId = Utils.getLong(info[INDEX_STORY_ID], -1);
	}
	/**
	 * Create a custom stage.
	 */
	public static Stage createCustomStage(String name) {
		long id = System.currentTimeMillis();
		String predefined = id + "|";
		predefined += "|";
		predefined += "|" ;
		// Index 3 holds the custom tower id, and index 4 is stage type 0. The time fields at 7 and
		// 8 stay empty, so the stage gets start 0 and the no-end default.
		predefined += ExpCalcFragment.CUSTOM_TOWER_ID + "|";
		predefined += "0" + "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += name + "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		predefined += "|";
		// The twentieth field, at index 19, is a non-empty "0" so split keeps every field up to
		// the story id at 11.
		predefined += "0";
		Stage stage = new Stage(predefined);
		return stage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public int getStageType() {
		return stageType;
	}
	public int getColor(){
		int ret;
		switch(getType()){
		case Type.NONE:
			ret = Floor.COLOR_NORMAL;
			break;
		case Type.DARK:
			ret = Floor.COLOR_DARK;
			break;
		case Type.EARTH:
			ret = Floor.COLOR_EARTH;
			break;
		case Type.FIRE:
			ret = Floor.COLOR_FIRE;
			break;
		case Type.LIGHT:
			ret = Floor.COLOR_LIGHT;
			break;
		case Type.WATER:
			ret = Floor.COLOR_WATER;
			break;
		default:
			ret = Floor.COLOR_NORMAL;
				
		}
		return ret;
	}
	public int getType(){
		// Tower ids 1 to 5 override setType. For example, tower 3 always gives Type.EARTH.
		long towerId = getTowerId();
		if(towerId == 1L){
			return Type.WATER;
		}else if(towerId == 2L){
			return Type.FIRE;
		}else if(towerId==3L){
			return Type.EARTH;
		}else if(towerId==4L){
			return Type.LIGHT;
		}else if(towerId==5L){
			return Type.DARK;
		}
		return type;
	}
	public void setType(int type){
		this.type=type;
	}

	public long getTowerId() {
		return towerId;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}

	public long getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public int compareTo(Stage another) {
		// Sorts by descending ordering. With the default of -1 on both sides, the result is 0.
		return another.ordering - ordering;
	}

	public String getRemainTimeString(Context context) {
		String remainTime = "";
		long infiniteTime = 32503680000L * 1000;
		// With the no-end value, or once the end has passed, the result stays an empty string.
		if (endTime != infiniteTime) {
			// not infinite
			long diffTime = endTime - System.currentTimeMillis();
			if (diffTime > 0) {
				// not expired
				int day = (int) (diffTime / DateUtils.DAY_IN_MILLIS);
				remainTime = String.format(context.getString(R.string.x_days_left), day);
			}
		}
		return remainTime;
	}
}
