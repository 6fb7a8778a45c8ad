/*
 * Drives a three-column picker of tower, stage and floor feeding an exp calculator.
 * onActivityCreated binds the views and list listeners and fills the tower list. Picking a tower
 * calls showStages; picking a stage calls showFloors and setBonus; picking a floor copies its
 * stamina and exp into the inputs that calculate reads. mTowerId and mStageId keep the current
 * picks, so onResume can rebuild the stage and floor lists after another screen has edited the
 * custom tower. The "add" header rows appear only for the custom tower or a custom stage, and they
 * open the contribute dialogs.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravan.toshealthcalc.datatype.Bonus;
import com.ralravan.toshealthcalc.datatype.Floor;
import com.ralravan.toshealthcalc.datatype.Stage;
import com.ralravan.toshealthcalc.datatype.Tower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Exp calculator page: towers, their stages and their floors from CachedDetails, plus the custom
 * tower kept by CustomTowerHelper. A picked floor fills its stamina and exp, and confirm gives the
 * battles and stamina from the current to the target exp.
 */
public class ExpCalcFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set by CachedDetails.resetAllMap: the tower list is rebuilt the next time the page shows.
	 */
	public static boolean sNeedReloadTowerAdapter = false;
	public static long sLastUploadTime = 0;

	/**
	 * The tower id that Stage.createCustomStage gives.
	 */
	public static final long CUSTOM_TOWER_ID = -1000;

	Context context;
	ListView lvTower, lvStage, lvFloor;
	EditText etFloorStamina, etFloorExp, etCurrentExp, etTargetExp;
	RadioGroup rgBonus;
	Button bConfirm, bReset;
	TextView tvResultNo, tvResultSta;
	/**
	 * Each header view is built once, and showStages and showFloors add or remove that same
	 * instance. Because the instance never changes, removeHeaderView can always find the header it
	 * added before.
	 */
	View mAddStageHeader, mAddFloorHeader;

	/**
	 * 0 means no tower has been picked yet, and onResume skips the stage reload while it stays 0.
	 */
	long mTowerId = 0;
	/**
	 * -1 means no stage has been picked yet, and onResume skips the floor reload while it stays
	 * -1. The add-floor header reads this value to know which stage a new floor belongs to.
	 */
	long mStageId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.exp_calc_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here rather than in onCreateView, because getView() returns the
		// inflated layout only after onCreateView has finished.
		context = getActivity();
		View v = getView();
		lvTower = (ListView) v.findViewById(R.id.lvTower);
		lvStage = (ListView) v.findViewById(R.id.lvStage);
		lvFloor = (ListView) v.findViewById(R.id.lvFloor);
		etFloorStamina = (EditText) v.findViewById(R.id.etFloorStamina);
		etFloorExp = (EditText) v.findViewById(R.id.etFloorExp);
		etCurrentExp = (EditText) v.findViewById(R.id.etCurrentExp);
		etTargetExp = (EditText) v.findViewById(R.id.etTargetExp);
		rgBonus = (RadioGroup) v.findViewById(R.id.rgBonus);
		bConfirm = (Button) v.findViewById(R.id.bConfirm);
		bReset = (Button) v.findViewById(R.id.bReset);
		tvResultNo = (TextView) v.findViewById(R.id.tvResultNo);
		tvResultSta = (TextView) v.findViewById(R.id.tvResultSta);
		bConfirm.setOnClickListener(this);
		bReset.setOnClickListener(this);

		// Both headers must exist before the first showStages or showFloors call, since those
		// methods remove and re-add them.
		mAddStageHeader = createAddHeader(R.string.add_custom_stage);
		mAddFloorHeader = createAddHeader(R.string.add_custom_floor);

		lvTower.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// showStages takes the row id reported by the adapter, so the tower list's adapter
				// must give each row its tower id, including CUSTOM_TOWER_ID for the custom tower.
				showStages(id);
			}
		});
		lvStage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A header added with addHeaderView(view) carries null data, so getItemAtPosition
				// returns null for it. A null result therefore means the add row was tapped.
				Stage stage = (Stage) parent.getItemAtPosition(position);
				if (stage == null) {
					// the header row adds a custom stage
					startActivity(ContributeDialogActivity.createIntentForAddCustomStage(context));
				} else {
					showFloors(stage.getId());
					setBonus(stage.getId());
				}
			}
		});
		lvStage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Stage stage = (Stage) parent.getItemAtPosition(position);
				// Only stages of the custom tower can be moved, edited or deleted. Returning false
				// leaves the long press unconsumed.
				if (stage == null || stage.getTowerId() != CUSTOM_TOWER_ID) {
					return false;
				}
				showCustomStageMenu(view, stage);
				return true;
			}
		});
		lvFloor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Floor floor = (Floor) parent.getItemAtPosition(position);
				if (floor == null) {
					// The floor header is added only when mStageId is a custom stage, so the new
					// floor is attached to that stage.
					startActivity(ContributeDialogActivity.createIntentForAddCustomFloor(context, mStageId));
				} else {
					etFloorStamina.setText(String.valueOf(floor.getStamina()));
					// A negative exp is shown as a blank field. calculate then fails to parse it
					// and puts the focus on the field instead of computing.
					etFloorExp.setText(floor.getExp() < 0 ? "" : String.valueOf(floor.getExp()));
				}
			}
		});
		lvFloor.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Floor floor = (Floor) parent.getItemAtPosition(position);
				if (floor == null) {
					return false;
				}
				// Custom floors get the edit menu. Every other floor opens the contribute dialog
				// with its id and stamina.
				if (CustomTowerHelper.isCustomStage(context, floor.getStageId())) {
					showCustomFloorMenu(view, floor);
				} else {
					// a game floor: send its exp
					startActivity(ContributeDialogActivity.createIntentForFloor(context,
							floor.getId(), floor.getStamina()));
				}
				return true;
			}
		});
		showTowers();
	}

	@Override
	public void onResume() {
		super.onResume();
		// custom stages and floors, or a contributed exp, may have changed while away
		if (sNeedReloadTowerAdapter) {
			showTowers();
		}
		if (mTowerId != 0) {
			showStages(mTowerId);
		}
		if (mStageId != -1) {
			showFloors(mStageId);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// the pager shows this page: a sync that ended while the activity stayed resumed is shown
		if (isVisibleToUser && sNeedReloadTowerAdapter && lvTower != null) {
			showTowers();
		}
	}

	private View createAddHeader(int textResId) {
		// A null root is passed because the header is attached later through addHeaderView, not to
		// a parent here.
		View header = LayoutInflater.from(context).inflate(R.layout.header_add_view, null);
		((TextView) header.findViewById(R.id.tv_add_custom_title)).setText(textResId);
		return header;
	}

	private void showTowers() {
		// The flag is cleared before rebuilding, so onResume and setUserVisibleHint do not rebuild
		// the list a second time.
		sNeedReloadTowerAdapter = false;
		List<Tower> towers = new ArrayList<Tower>(CachedDetails.getInstance(context).getTowerMap().values());
		Collections.sort(towers);
		// The custom tower row is built from a pipe-separated string whose first field is
		// CUSTOM_TOWER_ID. It is added after sorting, so it always stays last.
		towers.add(new Tower(CUSTOM_TOWER_ID + "|" + getString(R.string.custom_tower) + "||0"));
		lvTower.setAdapter(new TowerAdapter(context, R.layout.tower_list_row, towers));
	}

	private void showStages(long towerId) {
		mTowerId = towerId;
		List<Stage> stages = new ArrayList<Stage>();
		// The adapter is cleared and the header removed before it is re-added. Older ListView
		// versions accept addHeaderView only while no adapter is set, and removing first keeps
		// repeated calls from stacking two headers.
		lvStage.setAdapter(null);
		lvStage.removeHeaderView(mAddStageHeader);
		if (towerId == CUSTOM_TOWER_ID) {
			lvStage.addHeaderView(mAddStageHeader);
			try {
				// Custom stages are stored as a JSON array of strings, each parsed by Stage, in
				// the stored order that the move-up and move-down menu items change. A
				// JSONException keeps the stages read before it, and the list is shown anyway.
				JSONArray array = new JSONArray(SettingsActivity.getCustomStage(context));
				for (int i = 0; i < array.length(); i++) {
					stages.add(new Stage(array.getString(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Game stages come from the cached map, filtered by tower id and sorted, because the
			// map itself is not ordered by tower.
			for (Stage stage : CachedDetails.getInstance(context).getStageMap().values()) {
				if (stage.getTowerId() == towerId) {
					stages.add(stage);
				}
			}
			Collections.sort(stages);
		}
		lvStage.setAdapter(new StageAdapter(context, R.layout.stage_list_row, stages));
	}

	private void showFloors(long stageId) {
		mStageId = stageId;
		List<Floor> floors = new ArrayList<Floor>();
		lvFloor.setAdapter(null);
		lvFloor.removeHeaderView(mAddFloorHeader);
		// All custom floors share one stored array, so they are filtered by stage id. Their exp is
		// not part of the floor string and is filled in per floor id from CustomTowerHelper.
		if (CustomTowerHelper.isCustomStage(context, stageId)) {
			lvFloor.addHeaderView(mAddFloorHeader);
			try {
				JSONArray array = new JSONArray(SettingsActivity.getCustomFloor(context));
				for (int i = 0; i < array.length(); i++) {
					Floor floor = new Floor(array.getString(i));
					if (floor.getStageId() == stageId) {
						floor.setExp(CustomTowerHelper.getCustomExp(context, floor.getId()));
						floors.add(floor);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			for (Floor floor : CachedDetails.getInstance(context).getFloorMap().values()) {
				if (floor.getStageId() == stageId) {
					floors.add(floor);
				}
			}
			Collections.sort(floors);
		}
		lvFloor.setAdapter(new FloorAdapter(context, R.layout.floor_list_row, floors));
	}

	/**
	 * Checks the bonus button for the stage's bonus that is active now.
	 */
	private void setBonus(long stageId) {
		// Normal is the fallback when the stage has no bonus, when the bonus is outside its time
		// window, or when its type is neither exp nor stamina.
		int checkedId = R.id.rgBonusNormal;
		Bonus bonus = CachedDetails.getInstance(context).getBonusMap().get(stageId);
		long now = System.currentTimeMillis();
		// The window includes its start and excludes its end. For example, with startTime 100 and
		// endTime 200, a now of 200 already gives Normal.
		if (bonus != null && bonus.startTime <= now && now < bonus.endTime) {
			if (bonus.bonusType == Bonus.BONUS_TYPE_EXP) {
				checkedId = R.id.rgBonus200;
			} else if (bonus.bonusType == Bonus.BONUS_TYPE_STA) {
				checkedId = R.id.rgBonus50;
			}
		}
		rgBonus.check(checkedId);
	}

	/**
	 * Whatever action is chosen, the custom stage list is rebuilt from storage afterwards, so the
	 * new order or name shows at once.
	 */
	private void showCustomStageMenu(View anchor, final Stage stage) {
		showCustomMenu(anchor, new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.moveup:
					CustomTowerHelper.moveUpCustomStage(context, stage.getId());
					break;
				case R.id.movedown:
					CustomTowerHelper.moveDownCustomStage(context, stage.getId());
					break;
				case R.id.edit:
					startActivity(ContributeDialogActivity.createIntentForEditCustomStage(context,
							stage.getId(), stage.getName()));
					break;
				case R.id.delete:
					CustomTowerHelper.removeCustomStage(context, stage.getId());
					if (stage.getId() == mStageId) {
						// This call resets mStageId to -1, so onResume stops reloading the deleted
						// stage.
						showFloors(-1); // the deleted stage's floors and header leave the screen
					}
					break;
				}
				showStages(CUSTOM_TOWER_ID);
				return true;
			}
		});
	}

	private void showCustomFloorMenu(View anchor, final Floor floor) {
		showCustomMenu(anchor, new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.moveup:
					CustomTowerHelper.moveUpCustomFloor(context, floor.getId(), floor.getStageId());
					break;
				case R.id.movedown:
					CustomTowerHelper.moveDownCustomFloor(context, floor.getId(), floor.getStageId());
					break;
				case R.id.edit:
					startActivity(ContributeDialogActivity.createIntentForEditCustomFloor(context,
							floor.getId(), floor.getStageId(), floor.getName(),
							floor.getStamina(), floor.getExp()));
					break;
				case R.id.delete:
					CustomTowerHelper.removeCustomFloor(context, floor.getId());
					break;
				}
				// The floor list of the same stage is rebuilt after every action, so a move or
				// delete is shown at once.
				showFloors(floor.getStageId());
				return true;
			}
		});
	}

	/**
	 * Opens menu_custom_stage (move up, move down, edit, delete) at the pressed row.
	 */
	private void showCustomMenu(View anchor, PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu popup = new PopupMenu(context, anchor);
		// Floors use the same menu resource as stages, so both listeners handle the same four item
		// ids.
		popup.getMenuInflater().inflate(R.menu.menu_custom_stage, popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bConfirm:
			calculate();
			break;
		case R.id.bReset:
			// Reset clears all four inputs and both results, and sets the bonus back to Normal.
			etFloorStamina.setText("");
			etFloorExp.setText("");
			etCurrentExp.setText("");
			etTargetExp.setText("");
			rgBonus.check(R.id.rgBonusNormal);
			tvResultNo.setText("");
			tvResultSta.setText("");
			break;
		}
	}

	/**
	 * Battles: the exp still needed over the exp per battle (doubled under the 200% bonus), rounded
	 * up. Stamina: battles times the stamina per battle (halved, rounded up, under the 50% bonus).
	 */
	private void calculate() {
		// The order of these fields fixes the meaning of values[0] to values[3], which are read
		// below as stamina, exp, current exp and target exp.
		EditText[] fields = { etFloorStamina, etFloorExp, etCurrentExp, etTargetExp };
		long[] values = new long[fields.length];
		for (int i = 0; i < fields.length; i++) {
			try {
				// The text is not trimmed, so an empty field, or a number with spaces around it,
				// fails to parse. The first field that fails takes the focus.
				values[i] = Long.parseLong(fields[i].getText().toString());
			} catch (NumberFormatException e) {
				// an empty or non-numeric field takes the focus, as on the health page
				fields[i].requestFocus();
				return;
			}
		}
		long stamina = values[0], exp = values[1], currentExp = values[2], targetExp = values[3];
		// This guard keeps the battle formula below from dividing by zero or by a negative exp.
		if (exp <= 0) {
			etFloorExp.requestFocus();
			return;
		}
		// A current exp equal to the target passes this check and yields 0 battles and 0 stamina.
		if (currentExp > targetExp) {
			tvResultNo.setText("");
			tvResultSta.setText("");
			Toast.makeText(context, R.string.curExpTooBig, Toast.LENGTH_SHORT).show();
			return;
		}
		int bonus = rgBonus.getCheckedRadioButtonId();
		if (bonus == R.id.rgBonus200) {
			exp *= 2;
		} else if (bonus == R.id.rgBonus50) {
			// This halves the stamina and rounds up: 5 becomes 3, and 6 also becomes 3.
			stamina = (stamina + 1) / 2;
		}
		// This is a ceiling division. For example, needing 1000 exp at 300 per battle gives (1000
		// + 299) / 300 = 4 battles; with the 200% bonus the exp is 600, giving (1000 + 599) / 600
		// = 2.
		long battles = (targetExp - currentExp + exp - 1) / exp;
		tvResultNo.setText(String.valueOf(battles));
		// For example, 4 battles at 5 stamina each give 20. Under the 50% bonus the stamina per
		// battle is 3, giving 12.
		tvResultSta.setText(String.valueOf(battles * stamina));
	}
}
