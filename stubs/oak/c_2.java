/*
 * Stand-in for the OAK library's section adapter (oak.c_2 in the obfuscated build that the code
 * was written against), which is not served under these names. It keeps its items in the order
 * they are added and groups them into sections by each item's getSection(): a new section starts
 * wherever an item's section differs from the one before it. getView hands each row to the
 * subclass (a(int, View, ViewGroup)) and then lets it show or hide the row's section header
 * (a(View, int, boolean), true on the first row of a section). a(View, int, int) fills a pinned
 * header; a list that pins headers calls it.
 */
package oak;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class c_2<T extends d_2> extends BaseAdapter implements SectionIndexer {
    private final List<T> items = new ArrayList<T>();
    private final List<String> sections = new ArrayList<String>();
    private final List<Integer> sectionStarts = new ArrayList<Integer>();

    /** The row view of one item. */
    public abstract View a(int position, View convertView, ViewGroup parent);

    /** Fills a pinned header for the section of position. */
    public abstract void a(View header, int position, int alpha);

    /** Shows or hides the section header inside a row; show is true on a section's first row. */
    protected abstract void a(View row, int position, boolean show);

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
    public T b(int position) {
        return items.get(position);
    }

    /** The sections, in list order. */
    public String[] b() {
        return sections.toArray(new String[sections.size()]);
    }

    /** The sections' full names, in list order. */
    public String[] c() {
        return b();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return b(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = a(position, convertView, parent);
        a(row, position, getPositionForSection(getSectionForPosition(position)) == position);
        return row;
    }

    @Override
    public Object[] getSections() {
        return b();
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
