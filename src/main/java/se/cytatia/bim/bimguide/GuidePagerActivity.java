/*
 * Shows the ticket guide as swipeable pages, one TextView per string resource in PAGES, with a
 * Next button that steps forward and closes the activity once the last page is showing. The
 * anonymous PagerAdapter builds each page on demand and uses the view itself as the page's key
 * object, so adding, removing and matching a page all work on the same TextView.
 */
package se.cytatia.bim.bimguide;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.cytatia.bim.R;

/**
 * Pages through the few pages that introduce the tickets. Next turns the page; on the last page
 * it closes the guide.
 */
public class GuidePagerActivity extends Activity {
    /**
     * Array order is page order, and adding an entry adds a page, because getCount and the Next
     * check both read PAGES.length.
     */
    private static final int[] PAGES = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_pager);
        setTitle(R.string.guide_title);
        final ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The layout is inflated with attachToRoot false so it picks up the container's
                // layout params, and is then added by hand below, because ViewPager expects
                // instantiateItem to put the page into the container itself.
                TextView page = (TextView) LayoutInflater.from(container.getContext())
                        .inflate(R.layout.guide_page, container, false);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view and its key object are the same TextView, so a reference
                // comparison is enough to match them.
                return view == object;
            }
        });
        Button next = (Button) findViewById(R.id.guide_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, positions 0 and 1 advance by one; at position 2 the test 2 < 2
                // fails and the activity finishes instead.
                if (pager.getCurrentItem() < PAGES.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        });
    }
}
