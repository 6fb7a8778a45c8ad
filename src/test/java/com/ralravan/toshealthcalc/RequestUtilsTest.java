/*
 * Checks how RequestUtils builds the JSON requests for the pre-upload, stage upload and mail
 * actions, and how it judges a server reply. STAGES holds two pipe-separated stage rows, one named
 * Soul Stone, so the upload test can see a row filtered out. API_DATA supplies the stageBonus that
 * both list tests look for.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralravan.toshealthcalc.util.RequestUtils;
import com.ralravan.toshealthcalc.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RequestUtilsTest extends AppTestCase {
    /**
     * stageBonus is a JSON string inside the object, so the bonus list the tests expect is the
     * inner text {}.
     */
    static final String API_DATA = "{\"stageBonus\":\"{}\"}";
    static final String STAGES = "[\"40|||6|3|||||Soul Stone||4\",\"101|||1|1|||||Water Cave||1\"]";

    @Test
    public void preUploadCarriesTheListsMd5() throws Exception {
        JSONObject json = RequestUtils.createPreUploadJson(context, API_DATA, "[\"m\"]", "[\"s\"]",
                "[\"f\"]", STAGES, "en_US", "com.madhead.tosgame");
        assertEquals(RequestUtils.ACTION_PRE_UPLOAD_API, json.getString("action"));
        // Each list is paired with the md5 of its own text, so the stage bonus hash is taken over
        // {} and not over the whole of API_DATA.
        assertEquals(Utils.md5(STAGES), json.getString("stageList_hash"));
        assertEquals(Utils.md5("[\"f\"]"), json.getString("floorList_hash"));
        assertEquals(Utils.md5("{}"), json.getString("stageBonus_hash"));
        // Pins Utils.md5 to a fixed digest, so the hash checks above can't pass just because both
        // sides share the same wrong digest.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
    }

    @Test
    public void uploadLeavesOutSoulStoneStagesAndUnflaggedLists() throws Exception {
        // The trailing flags leave out the floor and monster lists and let the story list and the
        // bonus through, as the asserts below expect.
        JSONObject json = RequestUtils.createRequestForUploadingStages(context, API_DATA, "[\"m\"]",
                "[\"s\"]", "[\"f\"]", STAGES, "en_US", "com.madhead.tosgame",
                false, true, true, false, true);
        JSONArray stages = new JSONArray(json.getString("stageList"));
        // Only the Water Cave row (id 101) is left; the Soul Stone row (id 40) is dropped.
        assertEquals(1, stages.length());
        assertTrue(stages.getString(0).startsWith("101|"));
        assertFalse(json.has("floorList"));
        assertFalse(json.has("monsterList"));
        assertEquals("[\"s\"]", json.getString("storyList"));
        assertEquals("{}", json.getString("stageBonus"));
    }

    @Test
    public void mailAndResponseChecks() throws Exception {
        JSONObject mail = RequestUtils.createRequestForMail("to@x", "from@x", "hi", "text");
        assertEquals("action.sendphpmail", mail.getString("action"));
        assertEquals("to@x", mail.getString("to"));
        assertEquals("text", mail.getString("message"));

        // the replacement server answers an unknown action with the error object
        JSONObject error = RequestUtils.blockingSendRequest(context, mail);
        // The error reply carries ACTION_ERROR, and isResponseSuccess rejects it just as it
        // rejects an object with no action at all.
        assertEquals(RequestUtils.ACTION_ERROR, error.getString("action"));
        assertFalse(RequestUtils.isResponseSuccess(error));
        assertFalse(RequestUtils.isResponseSuccess(new JSONObject()));
        assertTrue(RequestUtils.isResponseSuccess(new JSONObject().put("action", RequestUtils.ACTION_RESPONSE)));
        // A null message is stored as the text null instead of being left out, so getString still
        // finds the key.
        assertEquals("null", RequestUtils.createErrorJson(null).getString(RequestUtils.KEY_ERROR_MSG));
    }
}
