/*
 * Checks the ticket database: storing and reading back tickets and their zones, status changes
 * that set validity ends and notify listeners, ticket patterns with their colours, and the
 * database file migration. Each test starts from reset singletons and reaches the store through
 * DatabaseAdapter.getInstance, so state lasts only within one test.
 */
package se.cytatia.bim.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cytatia.bim.BimSingletons;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.PrefUtil;

/** The ticket store on the SQLCipher stand-in: tickets, patterns and the 2-to-3 migration. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Counts listener callbacks in the first test.
     */
    private int changes;

    @Before
    public void setUp() {
        BimSingletons.reset();
    }

    /**
     * Builds a ticket with a fixed Malmö C to Lund C route, price "25", two zones and the status
     * stored by its ordinal; -1 is passed as the explicit validity end.
     */
    static Ticket ticket(String id, long activatedUtc, long minutes, TicketStatus status) {
        return new Ticket.Builder().setTicketId(id).setTicketUUID("guid-" + id).setFrom("Malmö C")
                .setTo("Lund C").setTypeName("Vuxen").setPrice("25").setMinimumValidityDuration(minutes)
                .setExplicitValidityEndTime(-1).setActivationTimeStampUtc(activatedUtc)
                .setStatus(status.ordinal()).addZone("Zon 1").addZone("Zon 2").build();
    }

    @Test
    public void ticketIsStoredReadBackAndActivatedWithListenersTold() {
        TicketsChangedListener listener = new TicketsChangedListener() {
            @Override
            public void onTicketsChanged() {
                changes++;
            }
        };
        // Listeners are registered statically, so this one is removed at the end of the test.
        DatabaseAdapter.registerTicketsChangedListener(listener);
        DatabaseAdapter db = DatabaseAdapter.getInstance(ctx);
        // addTicket returns the row id used for the status update below.
        long id = db.addTicket(ticket("T1", 0, 75, TicketStatus.INACTIVE));

        Ticket read = db.getTicketByGuid("guid-T1");
        assertEquals("T1", read.getTicketId());
        assertEquals("Lund C", read.getTo());
        assertEquals(75, read.getMinimumValidityDuration());
        assertEquals(Arrays.asList("Zon 1", "Zon 2"), read.getZoneList());
        assertEquals(1, db.getTicketsByStatus(TicketStatus.INACTIVE).size());

        // Activating at 1000000 ms sets the validity end from the minimum duration: 1000000 + 75 ×
        // 60000 = 5500000 ms.
        db.uppdateTicketStatusWithStartEndValidTime(id, TicketStatus.ACTIVE, 1000000L);
        Ticket active = db.getActiveTicketsMostRecentlyActivatedFirst().get(0);
        assertEquals(1000000L + 75 * 60000L, active.getActivationEndTimeStampUtc());
        // An activated ticket no longer appears among the inactive ones.
        assertTrue(db.getTicketsByStatus(TicketStatus.INACTIVE).isEmpty());
        // The insert and the status update together produce two listener calls.
        assertEquals(2, changes);
        DatabaseAdapter.unregisterTicketsChangedListener(listener);
    }

    @Test
    public void patternsComeBackWithTheirOwnColours() {
        TicketPattern one = new TicketPattern();
        one.addColor(0xFF0000);
        one.setAnimationDirection(2);
        one.setValidTime(new ValidTime(1000, 2000));
        TicketPattern two = new TicketPattern();
        two.addColor(0x00FF00);
        two.addColor(0x0000FF);
        two.setValidTime(new ValidTime(2000, 3000));
        DatabaseAdapter db = DatabaseAdapter.getInstance(ctx);
        // Inserts both patterns in one call; each keeps its own colour list when read back.
        db.bulkInsertTicketTemplate(new ArrayList<TicketPattern>(Arrays.asList(one, two)));

        List<TicketPattern> read = db.getTicketPatterns();
        assertEquals(Arrays.asList(0xFF0000), read.get(0).getColorList());
        // The animation direction is stored as a number and read back as an enum whose ordinal is
        // 2.
        assertEquals(2, read.get(0).getAnimationDirection().ordinal());
        assertEquals(Arrays.asList(0x00FF00, 0x0000FF), read.get(1).getColorList());
        assertEquals(3000, read.get(1).getValidTime().getEnd());
    }

    @Test
    public void migrationOpensAnUnmigratedFileAndKeepsItsData() {
        // Writes a ticket, closes the database and clears the migration flag, so the file looks
        // unmigrated.
        DatabaseAdapter.getInstance(ctx).addTicket(ticket("T2", 0, 30, TicketStatus.INACTIVE));
        DatabaseAdapter.getInstance(ctx).close();
        PrefUtil.setHasMigratedToSqlCipher3(ctx, false);

        // With the flag cleared the helper reports that migration is needed.
        assertTrue(DatabaseHelper.shouldDatabaseBeMigrated(ctx));
        DatabaseHelper.migrateDatabase(ctx);

        // After migration no further migration is needed, none is running, and the ticket written
        // before is still readable by its GUID.
        assertFalse(DatabaseHelper.shouldDatabaseBeMigrated(ctx));
        assertFalse(DatabaseHelper.isCurrentlyMigratingDatabase());
        assertEquals("T2", DatabaseAdapter.getInstance(ctx).getTicketByGuid("guid-T2").getTicketId());
    }
}
