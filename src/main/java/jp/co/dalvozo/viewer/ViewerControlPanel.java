/*
 * Drives the reader's top and bottom bars: the toolbar, settings and pin buttons, a position
 * slider, a thumbnail page strip, and page and title labels. User actions are turned into
 * ControlCallback calls, mostly onPageJump. The reader pushes state back in through
 * updatePageState, updateTitle and the strip update methods. barShown and animating are shared by
 * the show, hide and toggle methods and by slideListener, so bars are not toggled while the bottom
 * bar is sliding. pinned keeps the thumbnail strip shown; when it is off, the strip fades in only
 * while the slider is being dragged.
 */
package jp.co.dalvozo.viewer;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bitmap.BookReader;
import app.util.DrawableUtils;

import jp.co.dalvozo.common.widgets.pageselector.MrswPositionSelector;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ViewerControlPanel {
    public interface ControlCallback {
        void onBackRequested();
        void onSettingsRequested();
        void onShowRequested();
        void onHideRequested();
        void onPositionChanged(int index);
        void onPageJump(int index, boolean mode, boolean scroll, boolean updatePosition);
    }

    private final ControlCallback callback;
    private final Handler uiHandler = new Handler();
    private final View topPanel;
    private final View bottomPanel;
    private final Toolbar toolbar;
    private final TextView titleLabel;
    private final TextView pageLabel;
    private final ImageButton pinButton;
    private final ViewGroup thumbnailPanel;
    private final MrswPositionSelector positionSelector;
    private final PageScrollView pageStrip;
    private final ReaderSettings viewerState;
    /**
     * Page direction passed on to every onPageJump call and strip update; updatePageState replaces
     * it.
     */
    private boolean vertical;
    private boolean pinned = false;
    private boolean barShown = true;
    /**
     * Set only by slideListener, which is attached to the bottom bar's animation, so it tracks
     * that slide.
     */
    private boolean animating = false;
    /**
     * Set to null once hidden, so later updateProgress and hideProgressBar calls skip it.
     */
    private ProgressBar progressBar;

    /**
     * Marks the strip invisible only after its fade-out ends, so it stays visible while fading.
     */
    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        public void onAnimationEnd(Animator animation) {
            thumbnailPanel.setVisibility(View.INVISIBLE);
        }
        public void onAnimationStart(Animator animation) { }
        public void onAnimationCancel(Animator animation) { }
        public void onAnimationRepeat(Animator animation) { }
    };
    private final Animator.AnimatorListener slideListener = new Animator.AnimatorListener() {
        public void onAnimationEnd(Animator animation) {
            animating = false;
            // A slide that ends with the bars shown leaves them visible; only the hide case makes
            // both panels invisible.
            if (!barShown) {
                topPanel.setVisibility(View.INVISIBLE);
                bottomPanel.setVisibility(View.INVISIBLE);
            }
        }
        public void onAnimationStart(Animator animation) {
            animating = true;
        }
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }
        public void onAnimationRepeat(Animator animation) { }
    };

    @SuppressLint("ClickableViewAccessibility")
    public ViewerControlPanel(View rootView, int initialIndex, int initialPage, boolean isVertical, ControlCallback callback) {
        viewerState = ReaderSettings.getInstance();
        this.callback = callback;
        vertical = isVertical;
        topPanel = rootView.findViewById(ViewResourceIds.topBar);
        toolbar = topPanel.findViewById(ViewResourceIds.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(rootView.getContext(), DrawableResourceIds.navigationIcon));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        progressBar = topPanel.findViewById(ViewResourceIds.progressBar);

        bottomPanel = rootView.findViewById(ViewResourceIds.bottomBar);
        bottomPanel.findViewById(ViewResourceIds.bottomBarTouchArea).setOnTouchListener(ViewerControlPanel::consumeTouch);
        thumbnailPanel = bottomPanel.findViewById(ViewResourceIds.thumbnailPanel);
        // pinned always starts false, so the strip always starts invisible and fully transparent,
        // ready to fade in.
        if (!pinned) {
            thumbnailPanel.setVisibility(View.INVISIBLE);
            thumbnailPanel.setAlpha(0);
        }

        ImageButton settingsButton = bottomPanel.findViewById(ViewResourceIds.settingsButton);
        DrawableUtils.tintButtonDefault(rootView.getContext(), settingsButton);
        settingsButton.setOnClickListener(this::onSettingsClick);

        pinButton = bottomPanel.findViewById(ViewResourceIds.pinButton);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinned = !pinned;
                if (pinned) {
                    // pageStrip is assigned later in the constructor; it is read here only on a
                    // click, which comes after construction.
                    pageStrip.scrollToCurrentPage(false);
                    pageStrip.scheduleUpdate();
                    showThumbnails();
                } else {
                    hideThumbnails();
                }
                DrawableUtils.tintButtonByState(topPanel.getContext(), pinButton, pinned);
            }
        });
        DrawableUtils.tintButtonByState(rootView.getContext(), pinButton, pinned);
        positionSelector = bottomPanel.findViewById(ViewResourceIds.positionSelector);
        positionSelector.setSpineAndListener(initialIndex, new SeekBar.OnSeekBarChangeListener() {
            // Posted after the tap timeout, so a quick tap on the slider ends before it runs and
            // never shows the strip.
            private Runnable showThumbnailsTask = new Runnable()
            {
                @Override
                public void run()
                {
                    pageStrip.scrollToCurrentPage(false);
                    pageStrip.scheduleUpdate();
                    showThumbnails();
                }
            };
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The null check covers progress changes that arrive before pageStrip is assigned
                // further down the constructor.
                if (fromUser && pageStrip != null) {
                    pageStrip.setPage(progress, vertical);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!pinned) {
                    uiHandler.postDelayed(showThumbnailsTask, ViewConfiguration.getTapTimeout());
                }
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newPage = seekBar.getProgress();
                if (!pinned) {
                    uiHandler.removeCallbacks(showThumbnailsTask);
                }
                // When not pinned, a strip that was shown during the drag fades out once the drag
                // ends.
                if (!pinned && thumbnailPanel.getVisibility() == View.VISIBLE) {
                    hideThumbnails();
                }
                // The jump happens only when the drag ends; changes made during the drag just move
                // the strip.
                callback.onPageJump(newPage, vertical, true, false);
            }
        });
        pageStrip = new PageScrollView(rootView.getContext(), initialPage, new PageStripHandler() {
            public void onThumbnailSelected(int page) {
                callback.onPositionChanged(page);
            }
            public boolean onThumbnailDragged(int page, int x, int y) {
                // Only the horizontal layout needs the strip point turned into a sheet position;
                // in vertical mode the page is used as given.
                if (!vertical) {
                    // The strip gives a page and a point on it; the lookup takes the page's sheet
                    // and the point on that sheet.
                    BookReader reader = viewerState.getEngineSettingsOwner();
                    Rect bounds = reader.getItemBounds(page);
                    page = reader.getPageNumberAtPoint(reader.getSectionIndex(page, false), x + bounds.left, y + bounds.top);
                    // A negative lookup means no page at that point, so the drag is consumed
                    // without a jump.
                    if (page <= -1) {
                        return true;
                    }
                }
                callback.onPageJump(page, vertical, true, false);
                return true;
            }
        });
        thumbnailPanel.addView(pageStrip, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        pageLabel = bottomPanel.findViewById(ViewResourceIds.pageLabel);
        titleLabel = bottomPanel.findViewById(ViewResourceIds.titleLabel);
        titleLabel.setOnClickListener(this::onTitleClick);
        updatePageState(initialPage, isVertical);
    }

    private void onNavigationClick(View v) {
        callback.onBackRequested();
    }

    /**
     * Returning true consumes every touch on the bar area, so it does not pass to the page
     * beneath.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private void onSettingsClick(View v) {
        callback.onSettingsRequested();
    }

    /**
     * The tag is the text key stored by updateTitle. After the jump the title is hidden; the -1
     * index is ignored because show is false.
     */
    private void onTitleClick(View v) {
        String tag = (String)v.getTag();
        int index = viewerState.getEngineSettingsOwner().getIndexOf(tag, vertical);
        callback.onPageJump(index, vertical, false, false);
        updateTitle(-1, false, false);
    }

    /**
     * Fades in over 100 ms. The listener is set to null because a view's animator keeps the last
     * one set; otherwise hideListener would run at the end of this fade and make the strip
     * invisible again.
     */
    private void showThumbnails() {
        if (thumbnailPanel.getVisibility() != View.VISIBLE) {
            thumbnailPanel.setVisibility(View.VISIBLE);
            thumbnailPanel.animate()
                .alpha(1)
                .setDuration(100)
                .setListener(null);
        }
    }

    /**
     * Only a visible strip is faded; hideListener then sets it invisible when the fade ends.
     */
    private void hideThumbnails() {
        if (thumbnailPanel.getVisibility() == View.VISIBLE) {
            thumbnailPanel.animate()
                .alpha(0)
                .setDuration(100)
                .setListener(hideListener);
        }
    }

    /**
     * The slider range is count minus one, because positions start at zero: 120 pages give a
     * maximum of 119.
     */
    public void updatePageState(int pageIndex, boolean pageDirection) {
        vertical = pageDirection;
        int maxPage = viewerState.getEngineSettingsOwner().getCount(pageDirection);
        positionSelector.setMax(maxPage - 1);
        setSliderPosition(pageIndex);
        updatePageLabel(pageIndex, pageDirection);
    }

    /**
     * Panels are made visible before they slide back, and slideListener keeps them so because
     * barShown is already true. onShowRequested fires on every call, even if the bars were already
     * shown.
     */
    public void showBars() {
        barShown = true;
        topPanel.setVisibility(View.VISIBLE);
        topPanel.animate().translationY(0);
        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.animate()
            .translationY(0)
            .setListener(slideListener);
        callback.onShowRequested();
    }

    /**
     * Does nothing while the bottom bar is sliding, so a quick second tap cannot reverse a slide
     * halfway through.
     */
    public void toggleBars() {
        if (!animating) {
            if (barShown) {
                hideBars();
            } else {
                showBars();
            }
        }
    }

    public void updateProgress(int value, int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(value);
        }
    }

    /**
     * The label shows a one-based number: if getPageNumberById returns 4, the format gets 5. The
     * tag is kept on the view for onTitleClick.
     */
    public void updateTitle(int pageIndex, boolean pageDirection, boolean show) {
        if (show) {
            titleLabel.setVisibility(View.VISIBLE);
            String tag = viewerState.getEngineSettingsOwner().getTextAt(pageIndex, pageDirection);
            String title = topPanel.getResources().getString(ResourceIdTable.titleIndexFormat, viewerState.getEngineSettingsOwner().getPageNumberById(tag) + 1);
            titleLabel.setText(title);
            titleLabel.setTag(tag);
        } else {
            titleLabel.setVisibility(View.GONE);
        }
    }

    public void updatePageLabel(int pageIndex, boolean pageDirection) {
        pageLabel.setText(viewerState.getEngineSettingsOwner().getPageLabel(topPanel.getContext(), pageIndex, pageDirection, " - "));
    }

    /**
     * Reapplies the hidden offset with the top bar's current height, so it stays fully off screen
     * after its size changes.
     */
    public void positionTopBar() {
        if (!barShown) {
            topPanel.setTranslationY(-topPanel.getHeight());
        }
    }

    public void setSliderPosition(int page) {
        positionSelector.setProgress(page);
    }

    public void scrollThumbnails(int pageIndex) {
        pageStrip.reloadPage(pageIndex);
    }

    public void updateThumbnail(int pageIndex, boolean pageDirection) {
        pageStrip.setPage(pageIndex, pageDirection);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Slides each bar out by its own height; slideListener hides them when the slide ends.
     * onHideRequested fires even when the bars were already hidden.
     */
    public void hideBars() {
        if (barShown) {
            barShown = false;
            topPanel.animate().translationY(-topPanel.getHeight());
            bottomPanel.animate()
                .translationY(bottomPanel.getHeight())
                .setListener(slideListener);
        }
        callback.onHideRequested();
    }

    /**
     * Removed at once when the bars are sliding or no animation is wanted; otherwise it fades out
     * and is removed when the fade ends. The end handler checks for null again in case an
     * immediate removal happened meanwhile.
     */
    public void hideProgressBar(boolean useAnimation) {
        if (animating || !useAnimation) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar = null;
            }
        } else if (progressBar != null) {
            progressBar.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) { }
                public void onAnimationEnd(Animator animation) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        progressBar = null;
                    }
                }
                public void onAnimationCancel(Animator animation) { }
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    }

    public boolean isBarShown() {
        return barShown;
    }
}
