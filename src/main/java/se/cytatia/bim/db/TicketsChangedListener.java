package se.cytatia.bim.db;

/**
 * Told by DatabaseAdapter, on the writing thread, after each change to the stored tickets.
 */
public interface TicketsChangedListener {

	void onTicketsChanged();
}
