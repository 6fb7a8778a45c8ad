package com.ralravan.toshealthcalc;

import android.support.v4.app.Fragment;

/**
 * Page 2 of Main's pager, which Main.getCount never shows.
 */
public class SkillLevelCalcFragment extends Fragment {
}
