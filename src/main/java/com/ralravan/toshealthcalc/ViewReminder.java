/*
 * Lists the stored reminders from TimeDB and lets the user delete them by swipe, by tap and
 * confirm, or all at once from the menu. initialize loads the rows once into reminderList, which
 * backs the list adapter. Every delete path does the same three things: remove the database row,
 * cancel the AlarmManager broadcast for ReminderReceiver whose request code is the reminder id
 * cast to int, and refresh the list. The swipe and tap paths remove by index from the same
 * reminderList and adapter, so both must stay aligned with the visible rows.
 */
package com.ralravan.toshealthcalc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.swipedismiss.SwipeDismissListViewTouchListener;

import java.util.List;

public class ViewReminder extends Activity {
    ListView lvViewReminder;
    TimeDB timeDBHelper;
    Context context;
    ReminderListViewAdapter adapter;
    List<TimeHealthData> reminderList;
    /**
     * Guards the position-based reads and removals on reminderList in the swipe and tap-delete
     * paths.
     */
    Object mReminderLock = new Object();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, and again in onResume, so the language
        // call always comes before this screen's layout is inflated.
        SettingsActivity.setLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_reminder);
        // shows the up button that onOptionsItemSelected's home case answers
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initialize();
    }
    @SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void actionBarConfig() {
        // getActionBar exists only from Honeycomb, so the title is set only on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setTitle(R.string.action_settings);
        }
    }
    @Override
    protected void onResume() {
        SettingsActivity.setLanguage(this);
        super.onResume();
    }
    private void initialize() {
        context = this;
        lvViewReminder = (ListView) findViewById(R.id.lvViewReminder);
        // The database is opened only around each query or delete and closed right after, here and
        // in every delete path.
        timeDBHelper = new TimeDB(this);
        timeDBHelper.open();
        reminderList = timeDBHelper.getAllReminder();
        timeDBHelper.close();
        // The same list object handed to the adapter is later trimmed by index together with
        // notifyDataSetChanged.
        adapter = new ReminderListViewAdapter(this, R.layout.reminder_list_row, reminderList);
        lvViewReminder.setAdapter(adapter);
        // When the adapter has no rows, the tvEmptyListView view is shown in place of the list.
        lvViewReminder.setEmptyView(findViewById(R.id.tvEmptyListView));
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(lvViewReminder, new SwipeDismissListViewTouchListener.OnDismissCallback() {
            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Each removal shifts later indexes down, so the positions must arrive highest
                // first. For example, with [3, 1], removing 3 leaves index 1 unchanged, but [1, 3]
                // would remove the wrong row.
                for(int position : reverseSortedPositions) {
                    synchronized (mReminderLock) {
                        // The item is read through the adapter but removed from reminderList by
                        // the same index, which assumes both hold the same rows in the same order.
                        TimeHealthData thd = adapter.getItem(position);
                        timeDBHelper.open();
                        timeDBHelper.deleteReminder(thd.getId());
                        timeDBHelper.close();
                        Intent intent = new Intent(context, ReminderReceiver.class);
                        // AlarmManager.cancel matches on an equal intent and the same request
                        // code, so the receiver class and the (int) id must match the alarm's
                        // PendingIntent for it to be cancelled.
                        PendingIntent pi = PendingIntent.getBroadcast(context, (int)thd.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.cancel(pi);
                        reminderList.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        lvViewReminder.setOnTouchListener(touchListener);
        // The scroll listener comes from the same touch listener, so scrolling and swiping are
        // handled by one object.
        lvViewReminder.setOnScrollListener(touchListener.makeScrollListener());
        // A tap does not delete directly; it opens a dialog showing the reminder's date, weekday,
        // time and health.
        lvViewReminder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row id becomes the reminder id to delete and the alarm request code,
                // while the dialog text is taken from reminderList at the same position.
                confirmDelete(context, id, position);
            }
            @SuppressWarnings("deprecation")
            private void confirmDelete(Context context, long id, int position) {
                synchronized(mReminderLock) {
                // Copies into finals so the anonymous button listener below can capture them.
                final Context contextFinal = context;
                final long idFinal = id;
                final int positionFinal = position;
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                TimeHealthData thd = reminderList.get(position);
                String msg = TimeHealthData.getDateTimeHealthDialogString(context, thd);
                dialog.setMessage(msg);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                //delete the reminder and cancel its pending alarm
                                timeDBHelper.open();
                                timeDBHelper.deleteReminder(idFinal);
                                timeDBHelper.close();
                                Intent intent = new Intent(contextFinal, ReminderReceiver.class);
                                PendingIntent pi = PendingIntent.getBroadcast(contextFinal, (int)idFinal, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                                am.cancel(pi);
                                //remove from array and refresh the list view
                                reminderList.remove(positionFinal);
                                adapter.notifyDataSetChanged();
                            }
                        });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                // The cancel handler is empty; pressing the button only dismisses the dialog.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {

                            }
                        });
                dialog.show();
                }
            }
        });
        
        // A long press on the list view itself runs performClick; returning false leaves the long
        // press unconsumed.
        lvViewReminder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                v.performClick();
                return false;
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reminder_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // CLEAR_TOP brings an existing Main instance forward and finishes the activities
                // above it instead of stacking a new one.
                Intent intent = new Intent(this, Main.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.action_clear_all: {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                String msg = getResources().getString(R.string.clear_all_question);
                dialog.setMessage(msg);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                timeDBHelper.open();
                                // Alarms are cancelled before deleteAllReminder because each row's
                                // id is needed to rebuild its request code.
                                List<TimeHealthData> list = timeDBHelper.getAllReminder();
                                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);                    
                                for (TimeHealthData thd : list) {
                                    Intent intent = new Intent(context, ReminderReceiver.class);
                                    long row_id = thd.getId();
                                    PendingIntent pi = PendingIntent.getBroadcast(context, (int)row_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);                      
                                    am.cancel(pi);
                                }
                                timeDBHelper.deleteAllReminder();
                                // The list is re-read after deleting to build a fresh adapter. The
                                // local adapter replaces the ListView's adapter, while the adapter
                                // field and reminderList keep their old contents.
                                List<TimeHealthData> listAfterDelete = timeDBHelper.getAllReminder();                                                                    
                                timeDBHelper.close();
                                ReminderListViewAdapter adapter = new ReminderListViewAdapter(context, R.layout.reminder_list_row, listAfterDelete);
                                lvViewReminder.setAdapter(adapter); 
                                timeDBHelper.close();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {

                            }
                        });
                dialog.show();
                break;
            }
            default: {
                break;
            }
        }

        // Returns the superclass result for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart() {
        super.onStart();
        // The analytics activityStart and activityStop calls are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
