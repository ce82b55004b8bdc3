/*
 * Shows a full-screen run of pages in a scroll layout with a row of indicator images, one per
 * page, and opens the home screen when done is tapped. initViews pairs each child of the scroll
 * layout with the indicator-layout child at the same index. The scroll layout then reports page
 * changes through onViewChange, which moves the disabled state onto the indicator of the current
 * page.
 */
package com.elrevia.ppa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elrevia.ppa.R;
import com.elrevia.ppa.ui.widget.MyScrollLayout;

/**
 * 介绍
 */
public class GuideActivity extends BaseActivity implements MyScrollLayout.OnViewChangeListener {
    private LinearLayout indicatorLayout;
    private MyScrollLayout scrollLayout;
    private ImageView[] pageIndicators;
    private int pageCount;
    private int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        slideBackEnabled = false;
        // The fullscreen window flag is applied before super.onCreate and before the layout is
        // inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        initViews();
    }

    private void initViews() {
        scrollLayout = findViewById(R.id.cv_guide_scroll);
        indicatorLayout = findViewById(R.id.ll_guide_page);
        pageCount = scrollLayout.getChildCount();
        pageIndicators = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // Needs at least as many children in the indicator layout as pages, each of them an
            // ImageView, or the cast or call fails.
            pageIndicators[i] = (ImageView) indicatorLayout.getChildAt(i);
            pageIndicators[i].setEnabled(true);
            pageIndicators[i].setTag(i);
        }
        currentPage = 0;
        // A disabled indicator marks the current page. Needs at least one page for index 0 to
        // exist.
        pageIndicators[currentPage].setEnabled(false);

        scrollLayout.setOnViewChangeListener(this);
    }

    public void onClickDone(View v) {
        Intent toIndex = new Intent(activity, HomeActivity.class);
        toIndex.putExtra("start_app", true);
        // CLEAR_TOP removes activities above an existing HomeActivity in the task.
        toIndex.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toIndex);
        finish();
    }

    @Override
    public void onViewChange(int position) {
        setCurPoint(position);
    }

    private void setCurPoint(int index) {
        // Out-of-range positions leave the indicators unchanged; with 3 pages, -1 and 3 are
        // ignored.
        if (index < 0 || index > pageCount - 1) {
            return;
        }

        // The old indicator is re-enabled before the new one is disabled, so when index equals
        // currentPage that indicator ends disabled.
        pageIndicators[currentPage].setEnabled(true);
        pageIndicators[index].setEnabled(false);

        currentPage = index;
    }

    @Override
    protected void onDestroy() {
        scrollLayout = null;
        pageIndicators = null;
        pageCount = 0;
        currentPage = 0;
        indicatorLayout = null;
        super.onDestroy();
    }
}
