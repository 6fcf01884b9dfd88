package com.valtevik.siirler.Functions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of an author's poems. Its letters are the adapter's SectionIndexer sections, shown by
 * the fast scroller that FragmentPoemsByAuthor turns on.
 */
public class IndexableListView extends ListView {
    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
