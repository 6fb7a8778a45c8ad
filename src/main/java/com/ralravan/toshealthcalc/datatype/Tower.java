/*
 * Holds one tower parsed from a pipe-delimited record, maps its element type to a Floor color, and
 * sorts by an ordering value. The constructor leaves ordering at 0, so callers must call
 * setOrdering before sorting.
 */
package com.ralravan.toshealthcalc.datatype;

public class Tower implements Comparable<Tower> {
    public static final int INDEX__ID = 0;
    public static final int INDEX_NAME = 1;
    public static final int INDEX_TYPE = 3;

    private long id;
    private String name;

    private int ordering;
    private int type;

    /**
     * Expects at least four pipe-separated fields: field 0 is the id, field 1 the name and field 3
     * the type, while field 2 is skipped. For example "7|Tower|x|2" gives id 7, name "Tower" and
     * type 2 (FIRE). A record with fewer fields, or a non-numeric id or type, throws.
     */
    public Tower(String towerInfo) {
        String[] info = towerInfo.split("\\|");
        this.id = Long.valueOf(info[INDEX__ID]);
        this.name = info[INDEX_NAME];
        this.type = Integer.valueOf(info[INDEX_TYPE]);
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getColor() {
        int color;
        // Unknown type codes fall back to the normal color, the same as NONE.
        switch (this.type) {
            case Type.NONE:
                color = Floor.COLOR_NORMAL;
                break;
            case Type.WATER:
                color = Floor.COLOR_WATER;
                break;
            case Type.FIRE:
                color = Floor.COLOR_FIRE;
                break;
            case Type.EARTH:
                color = Floor.COLOR_EARTH;
                break;
            case Type.LIGHT:
                color = Floor.COLOR_LIGHT;
                break;
            case Type.DARK:
                color = Floor.COLOR_DARK;
                break;
            default:
                color = Floor.COLOR_NORMAL;
                break;
        }
        return color;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    @Override
    public int compareTo(Tower another) {
        // Negative when this ordering is lower, so a sort puts towers with lower ordering first.
        return this.ordering - another.ordering;
    }

}
