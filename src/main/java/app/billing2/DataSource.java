/*
 * Supplies item ids and items, an event signal and an active flag, plus a task that loads the
 * data, optionally forced.
 */
package app.billing2;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task2;

public interface DataSource {
    List getItemIds();

    List getItems();

    Signal getEvents();

    void setActive(boolean active);

    Task2 loadData(boolean force, ArrayList sizeDeferrals);
}
