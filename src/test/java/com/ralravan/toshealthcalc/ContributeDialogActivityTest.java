/*
 * Opens the contribute dialog for one floor after a login sync and checks the exp suggestions it
 * offers. It then sends a typed exp to the replacement server and checks that the reply reaches
 * both the cached floor map and the saved exp list.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ContributeDialogActivityTest extends AppTestCase {

    @Test
    public void floorExpIsSentAndTheReturnedListStored() throws Exception {
        // The login sync runs first because it stores the floor map and the suggested exp list,
        // which the dialog and the closing checks read.
        login(context);
        ContributeDialogActivity dialog = Robolectric.buildActivity(ContributeDialogActivity.class,
                ContributeDialogActivity.createIntentForFloor(context, 1002L, 8)).setup().get();
        AutoCompleteTextView exp = (AutoCompleteTextView) dialog.findViewById(R.id.auto_exp);
        assertEquals(4, exp.getAdapter().getCount());
        assertEquals("150", exp.getAdapter().getItem(1));

        exp.setText("180");
        dialog.findViewById(R.id.button_send).performClick();
        // Sending finishes in the background, so waitFor keeps running the main looper until the
        // reply closes the dialog.
        waitFor(() -> dialog.isFinishing());
        assertEquals(context.getString(R.string.contribute_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(180, CachedDetails.getInstance(context).getFloorMap().get(1002L).getExp());
        assertTrue(SettingsActivity.getExpList(context).contains("\"1002\":180"));
    }
}
