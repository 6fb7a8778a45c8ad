/*
 * Checks the login sync against the replacement server: what it stores, and how the server
 * shortens its reply once the lists are saved. It also covers the newer-version dialog, which a
 * login shows once per process and not again after the user declines further reminders. The second
 * check sends the login request directly, without LoginAsync.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralravan.toshealthcalc.datatype.Bonus;
import com.ralravan.toshealthcalc.util.RequestUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginAsyncTest extends AppTestCase {

    @Test
    public void loginStoresEveryListAndResetsCaches() throws Exception {
        login(context);

        // setUp clears the static instance, so these maps reflect only this run's login.
        CachedDetails cached = CachedDetails.getInstance(context);
        assertEquals(3, cached.getTowerMap().size());
        assertEquals("Water Tower", cached.getTowerMap().get(1L).getName());
        assertEquals(5, cached.getStageMap().size());
        assertEquals(6, cached.getFloorMap().size());
        assertEquals(100, cached.getFloorMap().get(1001L).getExp());
        // A floor without a known exp is stored with exp -1.
        assertEquals(-1, cached.getFloorMap().get(1002L).getExp());
        assertEquals(Bonus.BONUS_TYPE_EXP, cached.getBonusMap().get(101L).bonusType);
        assertTrue(SettingsActivity.getSuggestedExpList(context).contains("150"));
        // setUp sets this flag to false, so true here shows that the login asked the exp page to
        // reload its tower list.
        assertTrue(ExpCalcFragment.sNeedReloadTowerAdapter);
    }

    @Test
    public void listsWhoseHashMatchesAreLeftOut() throws Exception {
        // blockingSendRequest returns the server's reply itself, and LoginAsync stores nothing.
        JSONObject first = RequestUtils.blockingSendRequest(context,
                RequestUtils.createRequestForLogin(context, "en_US", "undefined"));
        assertTrue(first.has("floorList") && first.has("stageBonus"));
        // Saving the five lists from the first reply changes the next request that
        // createRequestForLogin builds.
        SettingsActivity.setFloorList(context, first.getString("floorList"));
        SettingsActivity.setStageList(context, first.getString("stageList"));
        SettingsActivity.setStoryList(context, first.getString("storyList"));
        SettingsActivity.setMonsterList(context, first.getString("monsterList"));
        SettingsActivity.setStageBonus(context, first.getString("stageBonus"));

        JSONObject second = RequestUtils.blockingSendRequest(context,
                RequestUtils.createRequestForLogin(context, "en_US", "undefined"));
        // Every saved list is now left out, while the tower list, exp list and policy still come
        // each time.
        for (String list : new String[] { "floorList", "stageList", "storyList", "monsterList", "stageBonus" }) {
            assertFalse(list, second.has(list));
        }
        assertTrue(second.has("towerList") && second.has("expList") && second.has("policy"));
    }

    @Test
    public void newerVersionIsOfferedOnceAndDontRemindStopsIt() throws Exception {
        // Main's start runs a login whose reply offers a newer version in a dialog.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());

        // the same process does not offer it again
        login(main);
        // A second login in the same process shows no new dialog, so the latest one is still the
        // first.
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

        // Declining stores the offered version code 21 in the saved policy. The wait covers that
        // write, which lands after the click.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> SettingsActivity.getPolicy(context).getInt("current_client_version_code") == 21);

        // after "don't remind", a new process is not offered version 21 again
        setStatic(LoginAsync.class, "sUpdateDialogShown", false);
        // Resetting the shadow clears its latest dialog, so a null below means this login showed
        // none.
        ShadowAlertDialog.reset();
        login(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
