/*
 * Tests CloudService's send queue end to end. Records added to the sendcloud table through
 * DBManager are sent by the service's timer. A record without parameters disappears, a call the
 * cloud refuses stays and its repeat count grows, and once the cloud accepts it the queue empties.
 * The cloud's own state is then read to confirm that each call took effect exactly once.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.SendCloudData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudService: the queued calls of the sendcloud table are sent on its timer, retried until done. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceJobTest {

    /**
     * Kept in a field so tearDown can cancel its timer even when an assertion fails.
     */
    private CloudService service;

    @After
    public void tearDown() throws Exception {
        AppDriver.stopQueue(service);
    }

    @Test
    public void queuedCallsRetriedUntilDoneAndSentOnce() throws Exception {
        service = AppDriver.startQueue();
        MainActivity main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        // Exactly one bound connection shows that MainActivity bound the service once.
        assertEquals(1, shadowOf(main.getApplication()).getBoundServiceConnections().size());

        cloud("AddHouseType", "typename", "东楼");
        String houseid = cloud("AddHouseNew", "type", "东楼", "houseno", "101", "floor", "1", "rent", "空闲").data;
        // The queued parameters use the app's own login token and the comma-separated key=value
        // format of the queue.
        String token = main.mainApp.dataLogin.token;
        final DBManager db = new DBManager(main);
        // a record without parameters (dropped), an SMS while the SMS account is not open yet (refused), then a check-in
        db.add(new SendCloudData("AddRentin", ""));
        db.add(new SendCloudData("SendPwdSmsOne",
                "apartid=1,roomno=101,pwd=1234,mobile=13800000000,verifydata=" + token));
        db.add(new SendCloudData("AddRentin", "houseid=" + houseid
                + ",username=李四,loginpass=1234,renttime1=2030-01-01 12:00,renttime2=2030-02-01 12:00,verifydata=" + token));

        assertTrue(idleUntil(() -> db.query().size() == 2, 5000));
        // The refused SMS gains a retry count but stays in the table; the size check below
        // confirms it was not deleted.
        assertTrue(idleUntil(() -> db.query().get(0).repeatcount >= 1, 8000));
        assertEquals(2, db.query().size());

        // Opening the account lets the next retry of the SMS succeed, after which the whole queue
        // empties.
        cloud("OpenSmsAccount");
        assertTrue(idleUntil(() -> db.query().isEmpty(), 12000));
        JsonObject sms = JsonParser.parseString(cloud("GetSmsUserInfo").data).getAsJsonObject();
        // A use count of 1 shows that the retries produced a single sent SMS.
        assertEquals(1, sms.get("SmsUseCount").getAsInt());
        String lockKey = JsonParser.parseString(cloud("GetHouseListForApart", "housetype", "东楼").data)
                .getAsJsonArray().get(0).getAsJsonObject().get("Lockkey").getAsString();
        JsonArray rents = JsonParser.parseString(cloud("GetRentHouseList", "lockKey", lockKey).data).getAsJsonArray();
        // Exactly one rent, under the queued tenant's name, shows the check-in arrived once.
        assertEquals(1, rents.size());
        assertEquals("李四", rents.get(0).getAsJsonObject().get("CustName").getAsString());
    }
}
