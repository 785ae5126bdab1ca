package se.cytatia.bim;

import java.lang.reflect.Field;

import se.cytatia.bim.db.DatabaseAdapter;

/**
 * Robolectric keeps static fields from one test to the next while each test gets a new
 * application and data folder: this drops the ticket part's process singletons so that each test
 * starts as a new process would.
 */
public final class BimSingletons {

    private static final String[][] INSTANCES = {
            {"se.cytatia.bim.db.DatabaseAdapter", "mInstance"},
            {"se.cytatia.bim.db.DatabaseHelper", "mInstance"},
            {"se.cytatia.bim.constants.BimConstants", "sInstance"},
            {"se.cytatia.bim.service.TicketHandler", "mInstance"},
            {"se.cytatia.bim.service.TemplateHandler", "mInstance"},
            {"se.cytatia.bim.service.StatusRepportHandler", "mInstance"},
            {"se.cytatia.bim.service.PendingTicketsHandler", "mInstance"},
            {"se.cytatia.bim.service.FetchedTicketsHandler", "mInstance"},
            {"se.cytatia.bim.service.TicketSynchHandler", "mInstance"},
            {"se.cytatia.bim.service.CreditCardHandler", "mInstance"},
            {"se.cytatia.bim.service.TimeTicker", "sInstance"},
            {"se.cytatia.bim.http.model.control.ServerCommunicator", "sInstance"},
    };

    private BimSingletons() {
    }

    public static void reset() {
        try {
            Field adapter = DatabaseAdapter.class.getDeclaredField("mInstance");
            adapter.setAccessible(true);
            if (adapter.get(null) != null) {
                ((DatabaseAdapter) adapter.get(null)).close();
            }
            for (String[] instance : INSTANCES) {
                Field field = Class.forName(instance[0]).getDeclaredField(instance[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
