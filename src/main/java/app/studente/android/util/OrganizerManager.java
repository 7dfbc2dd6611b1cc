/*
 * Provides a lazily created, app-wide source of organizer settings. It builds three fixed priority
 * levels with values 0, 50 and 100, taking labels and colors from app resources, and holds the
 * default level and the span of days a task may be planned ahead. priorityIndexByValue maps a raw
 * priority value onto one of these levels.
 */
package app.studente.android.util;

import android.content.Context;

import app.studente.android.R;

import java.util.ArrayList;
import java.util.List;

public class OrganizerManager {

    private static OrganizerManager instance;
    /**
     * Ordered by ascending value; priorityIndexByValue relies on this order.
     */
    private List<Priority> priorities;

    private int defaultPriorityIndex = 1; //valore conservativo. 1 è il livello medio
    /**
     * Added to limitDays by OrganizerCalculator to widen the window of tasks it loads.
     */
    private int maxPlannedDays = 14; //quanti giorni è stimato spendere per limare task da piu di 1 giorno

    /**
     * Reads resources through AppManager's context, so that context must be set before the first
     * getInstance.
     */
    OrganizerManager() {
        List<Priority> priorities = new ArrayList<>();

        Priority priorityLow = new Priority();
        priorityLow.label = getContext().getString(R.string.priority_low);
        priorityLow.value = 0;
        priorityLow.color = getContext().getColor(R.color.priorityLow);
        priorities.add(priorityLow);

        Priority priorityMid = new Priority();
        priorityMid.label = getContext().getString(R.string.priority_medium);
        priorityMid.value = 50;
        priorityMid.color = getContext().getColor(R.color.priorityMedium);
        priorities.add(priorityMid);

        Priority priorityHigh = new Priority();
        priorityHigh.label = getContext().getString(R.string.priority_high);
        priorityHigh.value = 100;
        priorityHigh.color = getContext().getColor(R.color.priorityHigh);
        priorities.add(priorityHigh);

        this.priorities = priorities;
    }

    Context getContext() {
        return AppManager.getInstance().context;
    }

    public static OrganizerManager getInstance() {
        if(instance == null) {
            instance = new OrganizerManager();
        }
        return instance;
    }

    public int getMaxPlannedDays() {
        return maxPlannedDays;
    }

    public List<Priority> getPriorities() {
        return priorities;
    }

    /**
     * Returns the first level whose value is at least the given value. For example, 30 maps to
     * index 1 (value 50) and 0 maps to index 0; a value above 100 matches nothing and falls back
     * to the default index.
     */
    public int priorityIndexByValue(int value) {
        int index = defaultPriorityIndex;

        for(int i = 0; i < priorities.size(); i++) {
            Priority p = priorities.get(i);

            if(value <= p.value) {
                index = i;
                break;
            }

        }

        return index;
    }

    public int getDefaultPriorityIndex() {
        return defaultPriorityIndex;
    }

    public Priority getDefaultPriority() {
        return getPriorities().get(defaultPriorityIndex);
    }

    public static class Priority {
        public String label; //label da mostrare come summary della priorità
        public int value; //valore speciale suggerito
        public int color; //colore suggerito per indicare la priorità
    }

}
