// Stand-in for the BottomBar library (com.roughike:bottom-bar), which no registry serves.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of equal-width text tabs read from an XML resource of the form
 * {@code <tabs><tab id="@+id/..." title="@string/..."/>...</tabs>}.
 * The selected tab is bold and coloured.
 */
public class BottomBar extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFF1E88E5;
    private static final int COLOR_NORMAL = 0xFF757575;

    private final List<Tab> tabs = new ArrayList<>();
    private int currentPosition = -1;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs go only to LinearLayout: unlike the library, which loads its tabs from the
        // bb_tabXmlResource attribute when the view is inflated, this stub shows no tabs until
        // setItems is called.
        setOrientation(HORIZONTAL);
    }

    /** Replaces the tabs with those in the given XML resource and selects the first one. */
    public void setItems(int xmlRes) {
        List<Tab> parsed = parseTabs(xmlRes);
        removeAllViews();
        tabs.clear();
        currentPosition = -1;
        int padding = dp(12);
        for (int i = 0; i < parsed.size(); i++) {
            final Tab tab = parsed.get(i);
            final int position = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setPadding(0, padding, 0, padding);
            view.setSingleLine(true);
            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
            tab.view = view;
            tabs.add(tab);
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            refresh(tab, false);
        }
        if (!tabs.isEmpty()) {
            selectTabAtPosition(0);
        }
    }

    /** Sets the listener and, like the library, reports the currently selected tab at once. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.onTabSelectListener = listener;
        if (listener != null && currentPosition >= 0) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    /** Selects the tab with this id; the listener hears of it if the selection changed. */
    public void selectTabWithId(int tabId) {
        selectTabAtPosition(positionOf(tabId));
    }

    /** The id of the selected tab, or {@link View#NO_ID} when there are no tabs. */
    public int getCurrentTabId() {
        return currentPosition >= 0 ? tabs.get(currentPosition).id : View.NO_ID;
    }

    private void selectTabAtPosition(int position) {
        if (position == currentPosition) {
            return;
        }
        int old = currentPosition;
        currentPosition = position;
        if (old >= 0) {
            refresh(tabs.get(old), false);
        }
        Tab tab = tabs.get(position);
        refresh(tab, true);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.id);
        }
    }

    private int positionOf(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id == tabId) {
                return i;
            }
        }
        throw new IllegalArgumentException("BottomBar has no tab with id " + tabId);
    }

    private void refresh(Tab tab, boolean selected) {
        tab.view.setText(tab.title);
        // The colours are fixed constants here, whereas the library takes active and inactive tab
        // colours from attributes.
        tab.view.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        tab.view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.view.setSelected(selected);
    }

    private List<Tab> parseTabs(int xmlRes) {
        Resources res = getResources();
        List<Tab> result = new ArrayList<>();
        XmlResourceParser parser = res.getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                Tab tab = new Tab();
                tab.id = parser.getAttributeResourceValue(null, "id", 0);
                // Only the id and title of each tab are read; the library also reads each tab's
                // icon and colour attributes, so the tabs here are text only.
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                if (titleRes != 0) {
                    tab.title = res.getString(titleRes);
                } else {
                    String title = parser.getAttributeValue(null, "title");
                    tab.title = title != null ? title : "";
                }
                result.add(tab);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read BottomBar tabs from resource " + xmlRes, e);
        } finally {
            parser.close();
        }
        return result;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class Tab {
        int id;
        String title;
        TextView view;
    }
}
