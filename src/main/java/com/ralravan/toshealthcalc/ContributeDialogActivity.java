/*
 * Runs a dialog-style screen that does one of two jobs, picked by the "type" extra: it sends an
 * exp value for a known floor to a server, or it adds and edits user-defined stages and floors
 * that are stored on the device. Callers build the launch intent with the static createIntentFor
 * methods. initialize reads those extras through isIntentValid, then shows or hides rows and sets
 * the title and button text for that type. Pressing send runs onClick, which either starts
 * DoContributeAsyncTask for the floor case or calls CustomTowerHelper and finishes with RESULT_OK,
 * sometimes with a stage id in the result.
 */
package com.ralravan.toshealthcalc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravan.toshealthcalc.datatype.Floor;
import com.ralravan.toshealthcalc.datatype.Stage;
import com.ralravan.toshealthcalc.util.RequestUtils;
import com.ralravan.toshealthcalc.util.TosJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributeDialogActivity extends Activity implements View.OnClickListener {

    private static final int MSG_NO_TEXT = 1;
    private static final int MSG_TAG_EXIST = 2;
    private static final int MSG_TAG_ADDED = 3;
    private static final int MSG_TAG_DELETED = 4;

    /**
     * Values of the "type" extra. Each one selects a layout in initialize and a send action in
     * onClick; TYPE_UNSPECIFIED makes the launch invalid.
     */
    public static final int TYPE_UNSPECIFIED = 0;
    public static final int TYPE_FLOOR = 1;
    public static final int TYPE_ADD_CUSTOM_STAGE = 2;
    public static final int TYPE_EDIT_CUSTOM_STAGE = 3;
    public static final int TYPE_ADD_CUSTOM_FLOOR = 4;
    public static final int TYPE_EDIT_CUSTOM_FLOOR = 5;

    private Context mContext;

    private LinearLayout mRowExp;
    private LinearLayout mRowType;
    private LinearLayout mRowStamina;
    private LinearLayout mRowStaminaEditable;
    private LinearLayout mRowAddCustom;
    private LinearLayout mRowFloor;

    private TextView mTextViewTitleContent;
    private TextView mTextViewStaminaContent;
    private AutoCompleteTextView mExpView;
    private EditText mCustomStageEditText;
    private EditText mStaEdit;
    private Button mButtonSend;
    private TextView mTitle;
    private TextView mHint;

    private Stage mStage;
    private Floor mFloor;

    /**
     * Filled from the intent in isIntentValid, where -1 means the extra was absent. mId holds a
     * floor id for TYPE_FLOOR and TYPE_EDIT_CUSTOM_FLOOR, and a stage id for
     * TYPE_EDIT_CUSTOM_STAGE and TYPE_ADD_CUSTOM_FLOOR.
     */
    private long mId = -1;
    private int mType = TYPE_UNSPECIFIED;
    private int mStamina = -1;

    /**
     * Starts from the intent's "display_exp" extra, but each of the five non-unspecified types
     * overwrites it in initialize before it hides the exp row.
     */
    private boolean mDisplayExp = true;
    /**
     * Fixed at false, so the type row is hidden for every type.
     */
    private final boolean mDisplayType = false;

    public ContributeDialogActivity() {
        super();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contribute);

        mContext = this;
        initialize();
    }

    /**
     * Copies the extras into fields as a side effect, so initialize can use mId, mType, mStamina
     * and mDisplayExp afterwards. Only two cases are rejected: a missing type, or TYPE_FLOOR
     * without a floor id. The custom types pass even with no id.
     */
    private boolean isIntentValid(Intent intent) {
        boolean isValid = true;
        mId = intent.getLongExtra("id", -1);
        mType = intent.getIntExtra("type", TYPE_UNSPECIFIED);
        mStamina = intent.getIntExtra("stamina", -1);
        mDisplayExp = intent.getBooleanExtra("display_exp", false);
        if (mType == TYPE_UNSPECIFIED) {
            isValid = false;
        } else if (mType == TYPE_FLOOR) {
            if (mId == -1) {
                isValid = false;
            }
        }
        return isValid;
    }

    private void initialize() {
        // Closing before any view lookup means an invalid launch shows nothing, and the return
        // keeps the rest of the setup from running.
        if (!isIntentValid(getIntent())) {
            finish();
            return;
        }

        mCustomStageEditText = (EditText) findViewById(R.id.et_add_custom);
        mTitle = (TextView) findViewById(R.id.title);

        mHint = (TextView) findViewById(R.id.contribute_hint);
        mTextViewTitleContent = (TextView) findViewById(R.id.floor_title_content);
        mTextViewStaminaContent = (TextView) findViewById(R.id.stamina_value);
        // Shows -1 when no stamina extra came in; that row is hidden further down in that case.
        mTextViewStaminaContent.setText(String.valueOf(mStamina));

        mRowExp = (LinearLayout) findViewById(R.id.row_exp);
        mRowType = (LinearLayout) findViewById(R.id.row_type);
        mRowStamina = (LinearLayout) findViewById(R.id.row_stamina);
        mRowStaminaEditable = (LinearLayout) findViewById(R.id.row_stamina_editable);
        mRowAddCustom = (LinearLayout) findViewById(R.id.row_add_custom);
        mRowFloor = (LinearLayout) findViewById(R.id.row_floor);
        mStaEdit = (EditText) findViewById(R.id.edit_stamina);

        mExpView = (AutoCompleteTextView) findViewById(R.id.auto_exp);
        mExpView.setAdapter(createExpAdapter());
        // A threshold of 0 together with the focus listener opens the suggestion list as soon as
        // the field gains focus, before anything is typed.
        mExpView.setThreshold(0);
        mExpView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mExpView.showDropDown();
                }
            }
        });

        mButtonSend = (Button) findViewById(R.id.button_send);
        mButtonSend.setOnClickListener(this);

        // Edit cases prefill their fields and then fall through to the matching add case, which
        // sets the shared layout. For TYPE_FLOOR the floor must be present in CachedDetails' floor
        // map, because its name and color are read right away.
        switch (mType) {
            case TYPE_FLOOR:
                mFloor = CachedDetails.getInstance(mContext).getFloorMap().get(mId);
                mTextViewTitleContent.setText(mFloor.getName());
                mTextViewTitleContent.setTextColor(mFloor.getColor());
                mDisplayExp = true;
                break;
            case TYPE_EDIT_CUSTOM_FLOOR:
                mCustomStageEditText.setText(getIntent().getStringExtra("name"));
                mStaEdit.setText(String.valueOf(mStamina));
                mExpView.setText(String.valueOf(getIntent().getIntExtra("exp", 0)));
                // falls through to the add-floor layout

            case TYPE_ADD_CUSTOM_FLOOR:
                mDisplayExp = true;
                mRowStaminaEditable.setVisibility(View.VISIBLE);
                // set custom floor layout and hide unnecessary layout
                mStamina = -1;
                mRowAddCustom.setVisibility(View.VISIBLE);
                mRowFloor.setVisibility(View.GONE);
                mHint.setVisibility(View.GONE);
                mButtonSend.setText(R.string.ok);
                break;

            case TYPE_EDIT_CUSTOM_STAGE:
                mCustomStageEditText.setText(getIntent().getStringExtra("name"));
                // falls through to the add-stage layout
            case TYPE_ADD_CUSTOM_STAGE:
                // Both stage cases hide the exp row.
                mDisplayExp = false;
                mStamina = -1;
                mRowAddCustom.setVisibility(View.VISIBLE);
                mRowFloor.setVisibility(View.GONE);
                mHint.setVisibility(View.GONE);
                mButtonSend.setText(R.string.ok);
                break;
            default:
                break;
        }
        // TYPE_FLOOR keeps the title set in the layout; its floor name appears in the floor row
        // instead.
        if (mType == TYPE_ADD_CUSTOM_STAGE) {
            mTitle.setText(getString(R.string.add_custom_stage));
        } else if (mType == TYPE_EDIT_CUSTOM_STAGE) {
            mTitle.setText(getString(R.string.edit_custom_stage));
        } else if (mType == TYPE_ADD_CUSTOM_FLOOR) {
            mTitle.setText(getString(R.string.add_custom_floor));
        } else if (mType == TYPE_EDIT_CUSTOM_FLOOR) {
            mTitle.setText(getString(R.string.edit_custom_floor));
        }

        if (!mDisplayExp) {
            mRowExp.setVisibility(View.GONE);
        }
        if (!mDisplayType) {
            mRowType.setVisibility(View.GONE);
        }
        // The custom cases above all set mStamina to -1. So among the known types, only TYPE_FLOOR
        // launched with a stamina of 0 or more keeps this row.
        if (mStamina < 0) {
            mRowStamina.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when TosJson gives no list, and that null goes straight to setAdapter in
     * initialize.
     */
    private ArrayAdapter<String> createExpAdapter() {
        String[] exps = TosJson.getSuggestedExpList(mContext);
        ArrayAdapter<String> adapter = null;
        if (exps != null) {
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, exps);
        }
        return adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDisplayExp) {
            if (!TextUtils.isEmpty(mExpView.getText().toString())) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the intent for contributing exp to a known floor. The stamina given here is only
     * displayed, never sent.
     */
    public static Intent createIntentForFloor(Context context, long floorId, int stamina) {
        Intent i = new Intent();
        i.setClass(context, ContributeDialogActivity.class);
        i.putExtra("id", floorId);
        i.putExtra("type", TYPE_FLOOR);
        i.putExtra("stamina", stamina);
        return i;
    }

    /**
     * Only the type is set, so mId stays -1 in the dialog; isIntentValid accepts this for the
     * stage types.
     */
    public static Intent createIntentForAddCustomStage(Context context ) {
        Intent i = new Intent();
        i.setClass(context, ContributeDialogActivity.class);
        i.putExtra("type", TYPE_ADD_CUSTOM_STAGE);
        return i;
    }

    /**
     * The id is the stage to rename, and the name prefills the text field.
     */
    public static Intent createIntentForEditCustomStage(Context context, long id, String name) {
        Intent i = new Intent();
        i.setClass(context, ContributeDialogActivity.class);
        i.putExtra("id", id);
        i.putExtra("type", TYPE_EDIT_CUSTOM_STAGE);
        i.putExtra("name", name);
        return i;
    }

    /**
     * The dialog never reads stageId for itself. It only hands the value back in the result intent
     * after a successful edit, and a missing value comes back as -1.
     */
    public static Intent createIntentForEditCustomFloor(Context context, long id,
                                                        Long stageId, String name, int sta, int exp) {
        Intent i = new Intent();
        i.setClass(context, ContributeDialogActivity.class);
        i.putExtra("id", id);
        i.putExtra("stage_id", stageId);
        i.putExtra("type", TYPE_EDIT_CUSTOM_FLOOR);
        i.putExtra("name", name);
        i.putExtra("stamina", sta);
        i.putExtra("exp", exp);
        return i;
    }

    /**
     * Here the "id" extra carries the stage that the new floor will belong to, not a floor id.
     */
    public static Intent createIntentForAddCustomFloor(Context context, long stageId) {
        Intent i = new Intent();
        i.setClass(context, ContributeDialogActivity.class);
        i.putExtra("id", stageId);
        i.putExtra("type", TYPE_ADD_CUSTOM_FLOOR);
        return i;
    }

    @Override
    public void onClick(View v) {
        // The send button is the only view that registers this listener.
        switch (v.getId()) {
            case R.id.button_send:
                switch (mType) {
                    // The parsed exp is discarded: parsing here only gates the upload, and
                    // doInBackground parses the same text again. Text that is not a number does
                    // nothing visible.
                    case TYPE_FLOOR: {
                        int exp;
                        try {
                            // only contribute when the exp value is a valid number
                            exp = Integer.valueOf(mExpView.getText().toString());
                            new DoContributeAsyncTask().execute();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case TYPE_ADD_CUSTOM_STAGE:
                        String stageName = mCustomStageEditText.getText().toString();
                        // addCustomStage returns nothing, so this case always closes with
                        // RESULT_OK and no result data.
                        CustomTowerHelper.addCustomStage(mContext, stageName);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case TYPE_EDIT_CUSTOM_STAGE:
                        stageName = mCustomStageEditText.getText().toString();
                        // A failed edit shows the toast but still closes with RESULT_OK.
                        if (!CustomTowerHelper.editCustomStage(mContext, mId, stageName)) {
                            Toast.makeText(mContext, "Edit failed", Toast.LENGTH_SHORT).show();
                        }
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case TYPE_ADD_CUSTOM_FLOOR:
                        String floorName = mCustomStageEditText.getText().toString();
                        try {
                            // Both numbers must parse before anything is saved. For example, an
                            // empty stamina field throws before addCustomFloor runs, so the dialog
                            // stays open and shows an error toast.
                            int exp = Integer.valueOf(mExpView.getText().toString());
                            int sta = Integer.valueOf(mStaEdit.getText().toString());
                            CustomTowerHelper.addCustomFloor(mContext, floorName, mId, sta, exp);
                            Intent data = new Intent();
                            // In this type mId is the stage id, which goes back to the caller in
                            // the result data.
                            data.putExtra("stage_id", mId);
                            setResult(RESULT_OK, data);
                            finish();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case TYPE_EDIT_CUSTOM_FLOOR:
                        floorName = mCustomStageEditText.getText().toString();
                        try {
                            int exp = Integer.valueOf(mExpView.getText().toString());
                            int sta = Integer.valueOf(mStaEdit.getText().toString());
                            if (CustomTowerHelper.editCustomFloor(mContext, floorName, mId, sta, exp)) {
                                Intent data = new Intent();
                                // Here mId is the floor id, so the stage id is read from the
                                // separate "stage_id" extra instead, or -1 if it is absent.
                                data.putExtra("stage_id", getIntent().getLongExtra("stage_id", -1));
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                Toast.makeText(mContext, "Edit failed", Toast.LENGTH_SHORT).show();
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Sends the exp contribution away from the main thread while a progress dialog shows. The
     * reply decides whether the activity closes.
     */
    private class DoContributeAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext, 0);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Not sent or refused: the dialog stays open for another try.
            if (result == null || !RequestUtils.isResponseSuccess(result)) {
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.contribute_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // Success path: dismiss the progress dialog, close the activity, then thank the user.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                finish();
            }
            Toast.makeText(mContext, R.string.contribute_thanks, Toast.LENGTH_SHORT).show();

            // A successful reply may carry a new exp list. It is saved through SettingsActivity,
            // followed by a call to CachedDetails.resetAllMap().
            if (result != null && result.has("expList")) {
                try {
                    SettingsActivity.setExpList(mContext, result.getString("expList"));
                    CachedDetails.getInstance(mContext).resetAllMap();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The current type, id and exp go into RequestUtils.createContributeJson.
            // blockingSendRequest waits for the reply, and onPostExecute treats a null return as
            // failure.
            int type = mType;
            long id = mId;
            int exp = Integer.valueOf(mExpView.getText().toString());
            JSONObject json = RequestUtils.createContributeJson(
                    mContext, type, id, exp);
            return RequestUtils.blockingSendRequest(mContext, json);
        }
    }
}
