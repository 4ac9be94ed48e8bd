package com.ixverex.raw3a;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore when the last visible item comes within the threshold of the end of the list,
 * and waits until the item count grows before firing again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // The threshold counts rows, so it is scaled by span count; with 3 spans, 5 rows become 15
        // items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    /**
     * Returns 0 for an empty array; otherwise it returns the largest position, since staggered
     * grids report one last position per span.
     */
    public int findMaxPosition(int[] pvItemPositions) {
        // Get maximum element from array
        int maxValue = 0;
        for (int i = 0; i < pvItemPositions.length; i++) {
            if (i == 0) {
                maxValue = pvItemPositions[i];
            } else {
                if (pvItemPositions[i] > maxValue) {
                    maxValue = pvItemPositions[i];
                }
            }
        }
        return maxValue;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            // Never reached, because GridLayoutManager extends LinearLayoutManager and the branch
            // above already matches it.
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            // The page number starts at startingPageIndex and is incremented before the call, so
            // the first load requests page 1.
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

}
