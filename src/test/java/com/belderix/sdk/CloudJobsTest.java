/*
 * Runs Fog2sdk's account, binding, sharing and task calls end to end, each test signing in new
 * users and binding its own device before reading the replies back field by field. Verification
 * codes come from what the Cloud printed to the captured console. The last two tests pin the
 * argument rules: a missing required field must answer exactly _PARA_EMPTY without reaching the
 * cloud, and blank or absent fields must come back with the values the cloud keeps.
 */
package com.belderix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belderix.helper.FogErrCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The account, binding, sharing and task jobs, against the cloud stand-in. */
class CloudJobsTest extends StandInsHarness {

    @Test
    void accountFlow() throws Exception {
        // Calling test must make the cloud print a code for a1/ann, because the checkVerifyCode
        // below reads that code back with printedCode.
        ok("test", "{'loginname':'ann','appid':'a1'}");
        // A wrong code must be refused with code 400, and the printed code must still be accepted
        // right after.
        assertEquals(400, refused("checkVerifyCode", "{'loginname':'ann','appid':'a1','vercode':'wrong'}").getInt("code"));
        String token = ok("checkVerifyCode", "{'loginname':'ann','appid':'a1','vercode':'" + printedCode("a1", "ann") + "'}").getString("token");
        ok("setPassword", "{'password':'pw1','token':'" + token + "'}");
        assertEquals(401, refused("login", "{'loginname':'ann','password':'pw2','appid':'a1'}").getInt("code"));
        String loggedIn = ok("login", "{'loginname':'ann','password':'pw1','appid':'a1'}").getString("token");
        // refreshToken hands out a new token, and the test expects the token it replaced to be
        // refused with 401 from then on.
        String refreshed = ok("refreshToken", "{'token':'" + loggedIn + "'}").getString("token");
        assertEquals(401, refused("getDeviceList", "{'token':'" + loggedIn + "'}").getInt("code"));
        ok("getDeviceList", "{'token':'" + refreshed + "'}");
    }

    @Test
    void bindListRenameAndUnbind() throws Exception {
        JSONObject user = signIn("bob");
        JSONObject binding = bind(user);
        assertEquals(device.deviceid, binding.getString("deviceid"));
        assertEquals(1, binding.getInt("role"));
        JSONArray devices = ok("getDeviceList", with(user, binding, "{}")).getJSONArray("devices");
        assertEquals(device.deviceid, devices.getJSONObject(0).getString("deviceid"));
        // The new name goes in as devicename but is read back from getDeviceInfo as alias.
        ok("updateDeviceAlias", with(user, binding, "{'devicename':'Lamp'}"));
        assertEquals("Lamp", ok("getDeviceInfo", with(user, binding, "{}")).getString("alias"));
        ok("unBindDevice", with(user, binding, "{}"));
        assertTrue(ok("getDeviceList", with(user, binding, "{}")).getJSONArray("devices").isEmpty());
    }

    @Test
    void shareToASecondUserAndRemoveThem() throws Exception {
        JSONObject owner = signIn("carol");
        JSONObject guest = signIn("dave");
        JSONObject binding = bind(owner);
        String vercode = ok("getShareVerCode", with(owner, binding, "{}")).getString("vercode");
        ok("addDeviceByVerCode", with(guest, binding, "{'bindvercode':'" + vercode + "','devicepw':'" + binding.getString("devicepw")
                + "','role':2,'bindingtype':'office','granttimes':5,'iscallback':true}"));
        // The guest's entry must carry every sharing field exactly as the guest sent it.
        JSONObject member = member(owner, binding, guest);
        assertEquals(2, member.getInt("role"));
        assertEquals("office", member.getString("bindingtype"));
        assertEquals(5, member.getInt("granttimes"));
        assertTrue(member.getBoolean("iscallback"));
        ok("removeBindRole", with(owner, binding, "{'enduserid':'" + guest.getString("enduserid") + "'}"));
        // After removeBindRole the guest's enduserid no longer appears in the owner's list, so
        // member gives null.
        assertNull(member(owner, binding, guest));
    }

    @Test
    void scheduleAndDelayTasks() throws Exception {
        JSONObject user = signIn("erin");
        JSONObject binding = bind(user);
        // The command is itself a JSON string, so its quotes are escaped inside the outer JSON;
        // hour and minute are strings here, while the delay's minute below is a number.
        String scheduled = ok("createScheduleTask", with(user, binding, "{'command':'{\"power\":\"on\"}','enable':true,'hour':'7','minute':'30'}")).getString("task_id");
        String delayed = ok("createDelayTask", with(user, binding, "{'command':'{\"power\":\"off\"}','minute':90}")).getString("task_id");
        ok("updateScheduleTask", with(user, binding, "{'taskid':'" + scheduled + "','command':'{\"power\":\"on\"}','hour':'8','minute':'15'}"));
        ok("updateDelayTask", with(user, binding, "{'taskid':'" + delayed + "','command':'{\"power\":\"off\"}','minute':120}"));
        JSONObject schedule = tasks(user, binding, 0).getJSONObject(0);
        assertEquals(scheduled, schedule.getString("task_id"));
        assertEquals("8", schedule.getString("hour"));
        assertEquals("15", schedule.getString("minute"));
        // After updateDelayTask with minute 120, the delay task is expected to read back second
        // 120.
        assertEquals(120, tasks(user, binding, 1).getJSONObject(0).getInt("second"));
        ok("deleteTask", with(user, binding, "{'taskid':'" + scheduled + "'}"));
        assertTrue(tasks(user, binding, 0).isEmpty());
    }

    @Test
    void missingRequiredArgumentAnswersParaEmptyWithoutCallingTheCloud() throws Exception {
        // Each pair is a method name and arguments that lack at least one required field.
        String[][] calls = {{"test", "{'loginname':'zoe'}"}, {"getVerifyCode", "{'appid':'a1'}"}, {"init", "{}"},
            {"checkVerifyCode", "{'loginname':'zoe','appid':'a1'}"}, {"setPassword", "{'password':'pw'}"},
            {"login", "{'loginname':'zoe','appid':'a1'}"}, {"refreshToken", "{}"}, {"bindDevice", "{'ip':'127.0.0.1'}"},
            {"unBindDevice", "{'token':'t'}"}, {"getDeviceList", "{}"}, {"getDeviceInfo", "{'token':'t'}"},
            {"updateDeviceAlias", "{'deviceid':'d','token':'t'}"}, {"getShareVerCode", "{'token':'t'}"},
            {"addDeviceByVerCode", "{'bindvercode':'1','deviceid':'d','token':'t'}"}, {"getMemberList", "{'token':'t'}"},
            {"removeBindRole", "{'deviceid':'d','token':'t'}"}, {"createScheduleTask", "{'deviceid':'d','token':'t'}"},
            {"updateScheduleTask", "{'deviceid':'d','command':'{}','token':'t'}"}, {"createDelayTask", "{'command':'{}','token':'t'}"},
            {"updateDelayTask", "{'deviceid':'d','taskid':'1','command':'{}'}"}, {"getTaskList", "{'token':'t'}"},
            {"deleteTask", "{'deviceid':'d','token':'t'}"}};
        for (String[] call : calls) {
            // The refusal must equal _PARA_EMPTY exactly, compared as strings; the method name is
            // the assertion message, so a failure names the call.
            assertEquals(FogErrCode._PARA_EMPTY.toString(), refused(call[0], call[1]).toString(), call[0]);
        }
        // No code was printed for zoe, which shows that the refused test and getVerifyCode calls
        // never reached the cloud.
        assertNull(printedCode("a1", "zoe"));
        JSONObject user = signIn("fred");
        JSONObject binding = bind(user);
        // Even with a valid token and device, a schedule task without command is refused, and the
        // empty list shows that nothing was created.
        refused("createScheduleTask", with(user, binding, "{'hour':'7'}"));
        assertTrue(tasks(user, binding, 0).isEmpty());
    }

    @Test
    void defaultsAreWhatTheCloudKeeps() throws Exception {
        JSONObject owner = signIn("gina");
        JSONObject guest = signIn("hugo");
        JSONObject binding = bind(owner);
        // month and hour are sent empty and the other time fields are left out; both cases are
        // checked below.
        ok("createScheduleTask", with(owner, binding, "{'command':'{}','month':'','hour':''}"));
        ok("createDelayTask", with(owner, binding, "{'command':'{}','minute':30}"));
        // The test expects a tasktype of 7 to list the schedule task, as type 0 does.
        JSONObject schedule = tasks(owner, binding, 7).getJSONObject(0);
        for (String field : new String[] {"month", "day_of_month", "day_of_week", "hour", "minute"}) {
            assertEquals("*", schedule.getString(field), field);
        }
        // A delay created with minute 30 is expected to read back second 60.
        assertEquals(60, tasks(owner, binding, 1).getJSONObject(0).getInt("second"));
        String vercode = ok("getShareVerCode", with(owner, binding, "{}")).getString("vercode");
        // Role 1 is asked for without bindingtype, yet the member is expected to come back with
        // role 3 and bindingtype home.
        ok("addDeviceByVerCode", with(guest, binding, "{'bindvercode':'" + vercode + "','devicepw':'" + binding.getString("devicepw") + "','role':1}"));
        JSONObject member = member(owner, binding, guest);
        assertEquals(3, member.getInt("role"));
        assertEquals("home", member.getString("bindingtype"));
    }

    private JSONArray tasks(JSONObject user, JSONObject binding, int tasktype) throws InterruptedException {
        return ok("getTaskList", with(user, binding, "{'tasktype':" + tasktype + "}")).getJSONArray("tasks");
    }

    /**
     * Scans the owner's member list for the user's enduserid and gives that entry, or null when
     * the user is not a member.
     */
    private JSONObject member(JSONObject owner, JSONObject binding, JSONObject user) throws InterruptedException {
        JSONArray members = ok("getMemberList", with(owner, binding, "{}")).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("enduserid").equals(user.getString("enduserid"))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }
}
