/*
 * Drives the exp page of Main, page 0 of its pager, through its tower, stage and floor lists, its
 * calculator fields and the contribute dialog it starts. The helpers look views up on the page
 * fragment at each call, click rows through their adapters, and answer long-press popups by
 * calling the menu listener directly. finishDialog turns the intent the page last started into a
 * real dialog activity and sends it. It then pauses and resumes Main as a return from the dialog
 * would. Game towers, stages and floors come from the replacement server's login reply.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.Floor;
import com.ralravan.toshealthcalc.datatype.Stage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ExpCalcFragmentTest extends AppTestCase {
    /**
     * Kept so that finishDialog pauses and resumes the same Main that the test built.
     */
    ActivityController<Main> controller;
    Main main;

    /**
     * Logs in once before Main starts; startMain then also waits for Main's own login sync.
     */
    void open() throws Exception {
        login(context);
        controller = startMain();
        main = controller.get();
    }

    /**
     * Looks the id up under page 0's current view on every call instead of holding the view.
     */
    View view(int id) {
        return page(main, 0).getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void set(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /**
     * Fires the list's item-click handling with the adapter's id for that position, as a tap on
     * the row would.
     */
    void click(int listId, int position) {
        ListView list = (ListView) view(listId);
        list.performItemClick(list, position, list.getAdapter().getItemId(position));
    }

    Object item(int listId, int position) {
        return ((ListView) view(listId)).getAdapter().getItem(position);
    }

    int count(int listId) {
        return ((ListView) view(listId)).getAdapter().getCount();
    }

    /**
     * Calls the long-click listener directly, then picks the item on the popup it opened. The
     * shadow only keeps the latest popup, so the listener must have shown one before the lookup.
     */
    void longPress(int listId, int position, int menuItemId) {
        ListView list = (ListView) view(listId);
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, list.getAdapter().getItemId(position));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItemId));
    }

    /** Fills the dialog the page started and sends it, then returns to the page. */
    void finishDialog(String name, String stamina, String exp) throws Exception {
        // The intent started by the preceding click or menu choice; getNextStartedActivity takes
        // it off the queue, so each dialog is used once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ContributeDialogActivity dialog = Robolectric.buildActivity(ContributeDialogActivity.class, intent).setup().get();
        // A null argument leaves that field as the dialog set it up.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_add_custom)).setText(name);
        }
        if (stamina != null) {
            ((EditText) dialog.findViewById(R.id.edit_stamina)).setText(stamina);
        }
        if (exp != null) {
            ((EditText) dialog.findViewById(R.id.auto_exp)).setText(exp);
        }
        dialog.findViewById(R.id.button_send).performClick();
        waitFor(() -> dialog.isFinishing());
        // Pausing and resuming Main stands in for the return from the dialog. The list checks
        // after each finishDialog depend on this step.
        controller.pause().resume();
    }

    /**
     * Fills all four fields, picks the bonus and confirms, then returns "battles/stamina". An
     * input error leaves both results empty, giving "/".
     */
    String confirm(String stamina, String exp, String current, String target, int bonusId) {
        set(R.id.etFloorStamina, stamina);
        set(R.id.etFloorExp, exp);
        set(R.id.etCurrentExp, current);
        set(R.id.etTargetExp, target);
        ((RadioGroup) view(R.id.rgBonus)).check(bonusId);
        view(R.id.bConfirm).performClick();
        return text(R.id.tvResultNo) + "/" + text(R.id.tvResultSta);
    }

    @Test
    public void floorPickedThroughTowerAndStageGivesBattlesAndStamina() throws Exception {
        // Main's own login fills the page: its reply comes after Main is up, then the user swipes
        server.hold();
        // The wait below ends when this becomes 0, which marks the login reply as handled, so it
        // is set to -1 first.
        ExpCalcFragment.sLastUploadTime = -1;
        controller = Robolectric.buildActivity(Main.class).setup().visible();
        main = controller.get();
        // While the server holds its reply, the tower list has only one row.
        assertEquals(1, count(R.id.lvTower));
        server.release();
        waitFor(() -> ExpCalcFragment.sLastUploadTime == 0);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // Four rows once the reply is handled, three of them the towers the login stores.
        assertEquals(4, count(R.id.lvTower));
        click(R.id.lvTower, 0);
        assertEquals(2, count(R.id.lvStage));
        assertEquals("Water Cave", ((Stage) item(R.id.lvStage, 1)).getName());
        click(R.id.lvStage, 1);
        assertEquals(R.id.rgBonus200, ((RadioGroup) view(R.id.rgBonus)).getCheckedRadioButtonId());
        // Floor 0 has no known exp, stored as -1, so the exp field stays empty.
        click(R.id.lvFloor, 0);
        assertEquals("", text(R.id.etFloorExp));
        click(R.id.lvFloor, 1);
        // Floor 1 carries stamina 5 and exp 100.
        assertEquals("5", text(R.id.etFloorStamina));
        assertEquals("100", text(R.id.etFloorExp));

        set(R.id.etCurrentExp, "0");
        set(R.id.etTargetExp, "1050");
        // The stage picked the 200 bonus, giving the same 6 battles and 30 stamina as the bonus
        // check in the next test.
        view(R.id.bConfirm).performClick();
        assertEquals("6", text(R.id.tvResultNo));
        assertEquals("30", text(R.id.tvResultSta));

        click(R.id.lvTower, 1);
        click(R.id.lvStage, 0);
        // Each stage sets its own bonus when picked: 50 here, and none for the event stage below.
        assertEquals(R.id.rgBonus50, ((RadioGroup) view(R.id.rgBonus)).getCheckedRadioButtonId());
        click(R.id.lvTower, 2);
        click(R.id.lvStage, 1);
        assertEquals("Event Stage", ((Stage) item(R.id.lvStage, 1)).getName());
        assertEquals(R.id.rgBonusNormal, ((RadioGroup) view(R.id.rgBonus)).getCheckedRadioButtonId());
    }

    @Test
    public void ruleRoundsUpAndAppliesEachBonus() throws Exception {
        open();
        // 1000 / 100 = 10 battles exactly, 10 × 5 = 50 stamina. 1050 needs 10.5 battles, rounded
        // up to 11, which costs 55 stamina.
        assertEquals("10/50", confirm("5", "100", "0", "1000", R.id.rgBonusNormal));
        assertEquals("11/55", confirm("5", "100", "0", "1050", R.id.rgBonusNormal));
        // Under the 200 bonus each battle counts as 200 exp: 1050 / 200 = 5.25, rounded up to 6
        // battles, 6 × 5 = 30 stamina.
        assertEquals("6/30", confirm("5", "100", "0", "1050", R.id.rgBonus200));
        // The 50 bonus keeps 11 battles but charges 3 stamina for each, 33 in all.
        assertEquals("11/33", confirm("5", "100", "0", "1050", R.id.rgBonus50));

        // Current exp above the target is rejected: both results stay empty and a toast explains
        // why.
        assertEquals("/", confirm("5", "100", "2000", "1050", R.id.rgBonusNormal));
        assertEquals(context.getString(R.string.curExpTooBig), ShadowToast.getTextOfLatestToast());

        // An empty or non-numeric field takes the focus instead of producing a result.
        confirm("5", "", "0", "1050", R.id.rgBonusNormal);
        assertTrue(view(R.id.etFloorExp).hasFocus());
        confirm("5", "100", "0", "x", R.id.rgBonusNormal);
        assertTrue(view(R.id.etTargetExp).hasFocus());

        // Reset empties the inputs and the result alike.
        view(R.id.bReset).performClick();
        assertEquals("", text(R.id.etFloorStamina) + text(R.id.etCurrentExp) + text(R.id.tvResultNo));
    }

    @Test
    public void customStagesAndFloorsAreAddedEditedMovedAndDeleted() throws Exception {
        open();
        // Tower 3's stage list starts with one row, and clicking that row opens the dialog that
        // adds a stage. Added stages follow that row.
        click(R.id.lvTower, 3);
        assertEquals(1, count(R.id.lvStage));
        click(R.id.lvStage, 0);
        finishDialog("Alpha", null, null);
        click(R.id.lvStage, 0);
        finishDialog("Beta", null, null);
        assertEquals(3, count(R.id.lvStage));

        // Moving row 2 up swaps it with row 1.
        longPress(R.id.lvStage, 2, R.id.moveup);
        assertEquals("Beta", ((Stage) item(R.id.lvStage, 1)).getName());
        // Edit opens the dialog again for the same row, and the new name replaces the old one in
        // place.
        longPress(R.id.lvStage, 1, R.id.edit);
        finishDialog("Gamma", null, null);
        assertEquals("Gamma", ((Stage) item(R.id.lvStage, 1)).getName());

        click(R.id.lvStage, 1);
        // A new custom stage has only the add row in its floor list.
        assertEquals(1, count(R.id.lvFloor));
        click(R.id.lvFloor, 0);
        finishDialog("F1", "6", "120");
        click(R.id.lvFloor, 0);
        finishDialog("F2", "9", "200");
        // Row 2 is F2 here, and moving it up puts it above F1.
        longPress(R.id.lvFloor, 2, R.id.moveup);
        assertEquals("F2", ((Floor) item(R.id.lvFloor, 1)).getName());
        // Row 2 is now F1. The edit changes its stamina and exp, and the click below copies them
        // into the calculator.
        longPress(R.id.lvFloor, 2, R.id.edit);
        finishDialog("F1", "7", "130");
        click(R.id.lvFloor, 2);
        assertEquals("7", text(R.id.etFloorStamina));
        assertEquals("130", text(R.id.etFloorExp));

        // Deleting floor row 1 (F2) leaves the add row and F1.
        longPress(R.id.lvFloor, 1, R.id.delete);
        assertEquals(2, count(R.id.lvFloor));
        // Deleting the selected stage, Gamma, empties the floor list and leaves the add row and
        // Alpha.
        longPress(R.id.lvStage, 1, R.id.delete);
        assertEquals(0, count(R.id.lvFloor));
        assertEquals(2, count(R.id.lvStage));
        assertEquals("Alpha", ((Stage) item(R.id.lvStage, 1)).getName());
    }

    @Test
    public void gameFloorLongPressSendsItsExpAndThePageShowsIt() throws Exception {
        open();
        click(R.id.lvTower, 0);
        click(R.id.lvStage, 1);
        ListView floors = (ListView) view(R.id.lvFloor);
        // Passes floor id 1002 instead of the adapter's id. The started intent must carry that id
        // and the floor's stamina, 8.
        floors.getOnItemLongClickListener().onItemLongClick(floors, floors, 0, 1002L);
        // peek leaves the intent queued, so finishDialog can still take it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(1002L, intent.getLongExtra("id", -1));
        assertEquals(8, intent.getIntExtra("stamina", -1));

        finishDialog(null, null, "180");
        // An extra idle runs whatever is still posted on the main looper before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The floor row now shows the 180 that the server stored.
        assertEquals(180, ((Floor) item(R.id.lvFloor, 0)).getExp());
    }
}
