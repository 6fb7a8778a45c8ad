/*
 * Element codes stored in Tower.type; Tower.getColor switches on them and maps any other value to
 * the normal color.
 */
package com.ralravan.toshealthcalc.datatype;

public class Type {
    public static final int NONE = 0;
    public static final int WATER = 1;
    public static final int FIRE = 2;
    public static final int EARTH = 3;
    public static final int LIGHT = 4;
    public static final int DARK = 5;
}
