/*
 * Keeps track of which period of a school year is selected, as an Index, and feeds that choice to
 * a listener. It keeps two parallel states: year with currentIndex for the saved selection, and
 * queryYear with queryCurrentIndex for loading data. query resolves queryCurrentIndex from the
 * saved index, a proposed index, or the period containing today. presentMenu lists year's periods
 * in a popup, and a choice there updates currentIndex and calls periodsChanged and then
 * periodSelected. year and queryYear must be set before these calls.
 */
package app.studente.android.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.Date;

public class PeriodsPicker {

    public AbstractYear queryYear;

    public AbstractYear year;

    //state = index of presently shown period "path"
    //component logic

    private Index currentIndex = null; //usato per il salvataggio di questa configurazione
    private Index queryCurrentIndex = null; //usato in fase di query per non intaccare il valore di currentIndex

    private Index proposedIndex = null;

    /**
     * Fallback index: the first present period.
     */
    private Index safeIndex = new Index(Index.Type.PRESENT, 0);

    private OnPeriodsChangedListener listener = null;

    public PeriodsPicker() {

    }

    //--- UTILITY

    public void setQueryCurrentIndex(Index index) {
        // The index is checked against queryYear, not year.
        this.queryCurrentIndex = filteredIndex(index, queryYear);
    }

    public Index getQueryCurrentIndex() {
        return queryCurrentIndex;
    }

    public void setCurrentIndex(Index index) {
        this.currentIndex = index;
    }

    /**
     * Replaces a present index whose offset has no matching period with safeIndex. For example,
     * offset 5 in a year of 4 periods becomes present 0. Past indices and null pass through
     * unchanged.
     */
    private Index filteredIndex(Index proposed, AbstractYear targetYear) {

        if(proposed == null) {
            return null;
        }

        Index index = proposed;

        if(index.type == Index.Type.PRESENT && index.offset >= targetYear.periods.size()) {
            //non abbiamo abbastanza elementi
            index = safeIndex;
        }

        return index;
    }

    public AbstractYear.Period currentPeriod() {
        return currentPeriod(currentIndex, year);
    }

    public AbstractYear.Period queryCurrentPeriod() {
        return currentPeriod(queryCurrentIndex, queryYear);
    }

    /**
     * Returns null for a past index or an offset past the end; the index itself must not be null.
     */
    private AbstractYear.Period currentPeriod(Index index, AbstractYear targetYear) {

        if(index.type != Index.Type.PRESENT) {
            //solo i periodi del presente sono supportati
            return null;
        }

        if(index.offset < targetYear.periods.size()) {
            return targetYear.periods.get(index.offset);
        }

        return null;

    }

    public void setOnPeriodsChangedListener(OnPeriodsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A saved currentIndex always takes precedence over the proposed index and over today's date.
     */
    public void query() {

        //risolve l'indice del giusto periodo da mostrare
        Date currentDate = new Date();

        // The local variable shadows the proposedIndex field, which is read below through this.
        Index proposedIndex = this.safeIndex;

        //check currentIndex esiste:
        if(currentIndex == null) {

            //preleva suggerimenti
            if(this.proposedIndex != null) {
                //il sistema consiglia uno dei tag.
                proposedIndex = this.proposedIndex;
            }
            else {
                //sceglie il periodo che contiene la data odierna
                int dateContainingTag = 0;

                for (int i = 0; i < queryYear.periods.size(); i++) {
                    AbstractYear.Period p = queryYear.periods.get(i);

                    if (p.dateIsIncluded(currentDate)) {
                        //indice il periodo che contiene la data odierna
                        dateContainingTag = i;
                        break;
                    }
                }

                proposedIndex = new Index(Index.Type.PRESENT, dateContainingTag);
            }

            setQueryCurrentIndex(proposedIndex);
        }
        else {
            //applica il currentIndex
            setQueryCurrentIndex(currentIndex);
        }

    }

    public void periodsChanged() {

        currentPeriodChanged();

    }

    //--- CALLBACKS

    private void currentPeriodChanged() {
        //periodi principali o correnti cambiati

        if(listener != null) {
            listener.periodsChanged(this);
        }

    }

    /**
     * Stores the index filtered against year, then notifies listeners in a fixed order:
     * periodsChanged first, then periodSelected.
     */
    private void periodIndexChanged(Index index) {
        //periodo selezionato cambiato

        this.currentIndex = filteredIndex(index, year);

        currentPeriodChanged();

        if(listener != null) {
            //it. selected
            listener.periodSelected(this);
        }

    }

    //ui logic

    public void presentMenu(Context context, View view) {

        PopupMenu popupMenu = new PopupMenu(context, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int menuItemId = item.getItemId();

                // The menu item id is the period's position, as assigned by the loop that adds the
                // items.
                Index index = new Index(Index.Type.PRESENT, menuItemId);
                periodIndexChanged(index);

                return true;
            }
        });

        for(int i = 0; i < year.periods.size(); i++) {
            AbstractYear.Period p = year.periods.get(i);
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, p.label);
        }

        popupMenu.show();

    }

    public interface OnPeriodsChangedListener {

        void periodsChanged(PeriodsPicker sender);

        void periodSelected(PeriodsPicker sender);

    }

    /**
     * Identifies a period by kind and by position in the year's period list; only present indices
     * resolve to a period.
     */
    public static class Index {

        public enum Type {

            PRESENT,
            PAST

        }

        public Type type;

        public int offset;

        Index(Type type, int offset) {
            this.type = type;
            this.offset = offset;
        }

    }

}
