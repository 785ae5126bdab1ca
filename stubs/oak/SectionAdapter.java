/*
 * Stand-in, under a descriptive name, for the OAK library's section adapter, which is not served.
 * It keeps its items in the order they are added and groups them into sections by each item's
 * getSection(): a new section starts wherever an item's section differs from the one before it.
 * getView hands each row to the subclass (getRowView) and then lets it show or hide the row's
 * section header (bindSectionHeader, true on the first row of a section). configurePinnedHeader
 * fills a pinned header; a list that pins headers calls it.
 */
package oak;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SectionAdapter<T extends Sectionable> extends BaseAdapter implements SectionIndexer {
    private final List<T> items = new ArrayList<T>();
    private final List<String> sections = new ArrayList<String>();
    private final List<Integer> sectionStarts = new ArrayList<Integer>();

    /** The row view of one item. */
    public abstract View getRowView(int position, View convertView, ViewGroup parent);

    /** Fills a pinned header for the section of position. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /** Shows or hides the section header inside a row; show is true on a section's first row. */
    protected abstract void bindSectionHeader(View row, int position, boolean show);

    public void add(T item) {
        items.add(item);
        index();
    }

    public void addAll(Collection<? extends T> more) {
        items.addAll(more);
        index();
    }

    public void clear() {
        items.clear();
        index();
    }

    private void index() {
        sections.clear();
        sectionStarts.clear();
        for (int i = 0; i < items.size(); i++) {
            String section = items.get(i).getSection();
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section)) {
                sections.add(section);
                sectionStarts.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /** The item at position. */
    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /** The sections, in list order. */
    @Override
    public String[] getSections() {
        return sections.toArray(new String[sections.size()]);
    }

    /** The sections' full names, in list order. */
    public String[] getSectionTitles() {
        return getSections();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = getRowView(position, convertView, parent);
        bindSectionHeader(row, position, getPositionForSection(getSectionForPosition(position)) == position);
        return row;
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionStarts.isEmpty()) {
            return 0;
        }
        return sectionStarts.get(Math.max(0, Math.min(section, sectionStarts.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < sectionStarts.size() && sectionStarts.get(i) <= position; i++) {
            section = i;
        }
        return section;
    }
}
