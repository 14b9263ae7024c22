package com.ralronia.aegis.core.request;

import android.util.Pair;

public class PageTracker {
    public final int totalItems;
    public final int[] pageCounts;

    /*
    Create an object which counts recorded items per page of 20 entries
     */
    public PageTracker(int totalItems){
        this.totalItems = totalItems;
        int entriesperpage = 20;
        // This is ceiling division. 45 items give 2 + 1 = 3 pages, 40 give exactly 2, and 0 give
        // none.
        int pages = this.totalItems / entriesperpage + ((this.totalItems % entriesperpage ==0)? 0:1);
        this.pageCounts = new int[pages];
    }

    /*
    Record the item and return its page index with that page's updated count
     */
    public Pair<Integer, Integer> recordItem(int position){
        if(position<1||position>totalItems){
            throw new IllegalArgumentException("Invalid position: "+position);
        }
        // Positions are 1-based: 1–20 map to page 0, and 21 maps to page 1.
        int page = (position - 1) / 20;
        pageCounts[page]++;
        return Pair.create(page, pageCounts[page]);
    }

    /*
    Get the item counts per page
     */
    public int[] getPageCounts() {
        // Returns the live array, so writes by the caller change the counts.
        return pageCounts;
    }
}
