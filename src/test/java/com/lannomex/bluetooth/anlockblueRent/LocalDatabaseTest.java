/*
 * Robolectric tests of DBManager against the app's SQLite tables in the test application context.
 * One test queues two cloud calls, raises one call's repeat count and deletes the other, then
 * queries again. The other writes the same room's broadcast record twice and expects one updated
 * row, found only under its own apartment id.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static org.junit.Assert.assertEquals;

import com.lannomex.bluetooth.anlockblueRent.sqlitedb.BroadcastData;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.SendCloudData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The local tables through DBManager: queued cloud calls (sendcloud) and lock broadcast records (scanlog). */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void queuedCloudCallsAreKeptCountedAndRemoved() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.addlist(Arrays.asList(new SendCloudData("SetRentExit", "rentid=R1,verifydata=t"),
                new SendCloudData("UpdateRentPass", "rentid=R2,pwd=123456")));

        // The asserts below on index 0 rely on query returning the calls in the order addlist
        // stored them.
        List<SendCloudData> queued = db.query();
        assertEquals(2, queued.size());
        SendCloudData first = queued.get(0);
        assertEquals("SetRentExit", first.servicename);
        assertEquals("rentid=R1,verifydata=t", first.serviceparm);

        // The count is raised on the object only and reaches the table through updaterepeatcount;
        // the second query proves it was stored.
        first.repeatcount++;
        db.updaterepeatcount(first);
        db.delete(queued.get(1));

        queued = db.query();
        assertEquals(1, queued.size());
        assertEquals(1, queued.get(0).repeatcount);
    }

    @Test
    public void broadcastRecordOfARoomIsUpdatedNotDuplicated() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        BroadcastData rec = new BroadcastData();
        rec.roomno = "101";
        rec.apartid = "A1";
        rec.para = 5L;
        rec.username = "u1";
        rec.writetime = new Date();
        rec.sendtime = new Date(0);
        db.UpdateBroadcastLogList(Arrays.asList(rec));

        rec.para = 9L;
        rec.username = "u2";
        // Same roomno and apartid as before, so this write replaces para and username instead of
        // adding a second row.
        db.UpdateBroadcastLogList(Arrays.asList(rec));

        List<BroadcastData> logs = db.QueryBroadcastLog("A1");
        assertEquals(1, logs.size());
        assertEquals(9L, logs.get(0).para);
        assertEquals("u2", logs.get(0).username);
        // Records are filtered by apartid, so A2 has none.
        assertEquals(0, db.QueryBroadcastLog("A2").size());
    }
}
