/*
 * Checks the push event store: named instances looked up ignoring case, one database file per
 * name, and insert, ordering, the stacked filter and delete by event id.
 */
package abx.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushEventDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PushEventDatabase db;

    @Before
    public void setUp() {
        // The instances map is static, so clearing it keeps instances from earlier tests out.
        PushEventDatabase.instances.clear();
        PushEventDatabase.createInstance(context, "Promo");
        db = PushEventDatabase.getInstance("PROMO");
    }

    @Test
    public void instancesByNameIgnoringCase() {
        assertSame(db, PushEventDatabase.getInstance("promo"));
        PushEventDatabase.createInstance(context, null);
        PushEventDatabase other = PushEventDatabase.getInstance(PushEventDatabase.DEFAULT_INSTANCE);
        assertNotSame(db, other);
        db.insertPushEvent("t", "c", 1, 0, 0);
        other.insertPushEvent("t", "c", 1, 0, 0);
        // A named instance's file gets the lowercased name as suffix, while the default instance
        // uses the bare name; each is checked after an insert.
        assertTrue(context.getDatabasePath("abrix.v2.sql_promo").exists());
        assertTrue(context.getDatabasePath("abrix.v2.sql").exists());
    }

    @Test
    public void eventsComeBackInOrderAndFiltered() throws Exception {
        // A null title is rejected with -1 instead of a row id.
        assertEquals(-1, db.insertPushEvent(null, "c", 1, 0, 0));
        long first = db.insertPushEvent("sale", "50% off", 10, 1000L, 0);
        db.insertPushEvent("event", "new boss", 20, 2000L, 0);
        db.insertPushEvent("event", "again", 20, 3000L, 0);

        JSONArray all = db.getAllEvents();
        assertEquals(3, all.length());
        assertEquals("sale", all.getJSONObject(0).getString("title"));
        assertEquals(2000L, all.getJSONObject(1).getLong("notification_time"));
        assertEquals(20, all.getJSONObject(2).getInt("eventId"));

        // Marking one row stacked reports one changed row, and filter 1 then returns just that
        // row, matched by its id.
        assertEquals(1, db.setEventStacked((int) first, true));
        JSONArray stacked = db.getEventsFiltered(1);
        assertEquals(1, stacked.length());
        assertEquals(first, stacked.getJSONObject(0).getLong("id"));

        // Deleting by event id removes every row carrying it, here the two with 20.
        assertEquals(2, db.deletePushEvent(20));
        assertEquals(1, db.getAllEvents().length());
    }
}
