/*
 * Pins the campaign models' behaviour. CampaignContext.create takes the campaign id from "cid" and
 * turns the whole JSON into nested maps and lists, and each callback data class must print an
 * exact toString, separators included.
 */
package campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import account.AccountMeta;
import action.ClickAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The campaign models over their bases (BaseData, AccountMeta, ClickAction, JsonUtils). */
@RunWith(RobolectricTestRunner.class)
public class CampaignModelsTest {

    @Test
    public void createReadsCampaignIdAndNestedAttributes() throws Exception {
        // The JSON holds a string, a nested object and an array, one of each kind JsonUtils
        // converts.
        CampaignContext context = CampaignContext.Companion.create(new JSONObject("{\"cid\":\"c1\",\"a\":{\"b\":1},\"l\":[1,2]}"));

        assertEquals("c1", context.getFormattedCampaignId());
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("cid", "c1");
        // Nested values must compare equal to plain maps and lists, so no JSONObject or JSONArray
        // may be left inside.
        expected.put("a", Collections.singletonMap("b", 1));
        expected.put("l", Arrays.asList(1, 2));
        assertEquals(expected, context.getAttributes());
        // toString gives back the JSON text in key order, unlike the map comparison above, which
        // ignores order.
        assertEquals("{\"cid\":\"c1\",\"a\":{\"b\":1},\"l\":[1,2]}", context.toString());

        // Without "cid", create throws JSONException, so the id is required.
        assertThrows(JSONException.class, () -> CampaignContext.Companion.create(new JSONObject("{\"a\":1}")));
    }

    @Test
    public void callbackDataPrintsAsItsToStringSays() throws Exception {
        CampaignData campaign = new CampaignData("c1", "Spring", CampaignContext.Companion.create(new JSONObject("{\"cid\":\"c1\"}")));
        AccountMeta account = new AccountMeta("app1");
        BaseData base = new BaseData(campaign, account);
        // Each callback's toString embeds this text, with the context printed as its JSON.
        String campaignText = "CampaignData(campaignId=c1, campaignName=Spring, campaignContext={\"cid\":\"c1\"})";

        ClickData click = new ClickData(base, new ClickAction("navigate", Collections.singletonMap("screen", "home")));
        assertEquals("ClickData(accountMeta=AccountMeta(appId=app1), campaignData=" + campaignText
                + ", action=ClickAction(actionType=navigate, payload={screen=home}))", click.toString());

        // InAppData prints the activity's class name, so a real Activity is built for it.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("InAppData(activity='android.app.Activity', campaignData=" + campaignText
                + ",accountMeta=AccountMeta(appId=app1))", new InAppData(activity, base).toString());

        // 5 is the dismiss interval, printed back as dismissInterval=5.
        SelfHandledCampaignData selfHandled = new SelfHandledCampaignData(campaign, account, new SelfHandledCampaign("{}", 5));
        assertEquals("SelfHandledCampaignData(campaignData=" + campaignText
                + ",accountMeta=AccountMeta(appId=app1), selfHandledCampaign=SelfHandledCampaign(payload={}, dismissInterval=5))",
                selfHandled.toString());
    }
}
