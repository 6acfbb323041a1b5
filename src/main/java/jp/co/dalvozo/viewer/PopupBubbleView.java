/*
 * Full-screen overlay that shows a speech-bubble popup for one TweetItem beside that item's
 * on-page bounds. show records the item's bounds and display mode. loadImage then places an image
 * over the bounds, and bindContent fills, measures and positions the bubble with an arrow pointing
 * at them. Mode 1 loads the icon from the network and shows screen name, message and date, with an
 * optional tint; mode 2 shows a placeholder image and a clickable wrapper; any other mode adds
 * nothing. The bubble layout and both arrows are inflated once, in the constructor.
 */
package jp.co.dalvozo.viewer;

import app.bookpage.TweetItem;
import app.tasks.NetUtils;
import app.tweets.ImageLoadTask;
import app.tweets.TweetApi;
import app.util.DisplayUtils;
import app.util.ViewUtils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.dalvozo.library.AttrIds;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ImageIds;
import jp.co.dalvozo.library.LayoutResIds;
import jp.co.dalvozo.library.ViewResourceIds;

class PopupBubbleView extends FrameLayout {
    /**
     * Screen rectangle of the annotated item, set by show; loadImage and both offset methods read
     * it, so they must run after show sets it.
     */
    private Rect anchorRect;
    private String anchorKey = null;

    // 1:アイコンをネットワークから読み込みツイートを表示、2:固定画像を表示
    private int displayMode = 1;
    private ImageView imageView = null;

    private boolean aboveAnchor = true; // バブルの表示位置。true:y=0.0側(画面上部)、false:y=1.0側(画面下部)
    private final LayoutInflater inflater;
    private View bubbleView;
    private ScrollView scrollView;
    private ViewGroup contentContainer;
    private ImageView topArrow;
    private ImageView bottomArrow;

    public PopupBubbleView(Context context) {
        super(context);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; bindContent later gives it layout params and adds it to this
        // layout.
        bubbleView = inflater.inflate(LayoutResIds.bubbleLayout, null);
        scrollView = bubbleView.findViewById(ViewResourceIds.bubbleScroll);
        contentContainer = bubbleView.findViewById(ViewResourceIds.bubbleContent);
        topArrow = bubbleView.findViewById(ViewResourceIds.bubbleArrowTop);
        bottomArrow = bubbleView.findViewById(ViewResourceIds.bubbleArrowBottom);
    }

    /**
     * Returns the bubble's left edge. A bubble that would run past the right screen edge is pushed
     * left, but not below 0; otherwise it is centred on an anchor wider than itself, or else
     * placed 5 px left of the anchor. Example: screen 1080, width 500 and anchor left 700 give
     * 700+500+5 > 1080, so the result is 1080-505 = 575.
     */
    private int computeHorizontalOffset(int contentWidth, int screenWidth) {
        int leftMargin = 5;

        if (anchorRect.left + contentWidth + leftMargin > screenWidth) {
            int shiftedRight = screenWidth - (contentWidth + leftMargin);
            return shiftedRight < 0 ? 0 : shiftedRight;
        }
        if (anchorRect.width() > contentWidth) {
            return anchorRect.centerX() - (contentWidth / 2);
        }
        return anchorRect.left - leftMargin;
    }

    /**
     * Above the anchor, the bubble's bottom meets the anchor's top, clamped to y = 5 when it does
     * not fit; top 400 and height 300 give 100. Below the anchor, the bubble starts at the
     * anchor's bottom.
     */
    private int computeVerticalOffset(int contentHeight, int screenHeight) {
        int margin = 5;
        if (aboveAnchor) {
            // アンカーの上にバブルを表示
            if (contentHeight > anchorRect.top - margin) {
                return margin;
            }
            return anchorRect.top - contentHeight;
        }
        // アンカーの下にバブルを表示
        return anchorRect.bottom;
    }

    private void loadImage(String url) {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Mode 1 starts an asynchronous load of the icon URL into the new view; mode 2 uses a
        // fixed placeholder; any other mode returns before the view is added.
        if (displayMode == 1) {
            ImageLoadTask task = new ImageLoadTask(imageView, null);
            NetUtils.executeParallel(task, url);
        } else if (displayMode == 2) {
            imageView.setImageResource(ImageIds.placeholderImage);
        } else {
            return;
        }

        int padding = getResources().getDimensionPixelSize(DimenIds.bubblePadding);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setBackgroundResource(DrawableIds.imageBackground);

        // Covers the anchor plus padding on every side: anchor (100,200)-(140,240) with padding 4
        // gives left 96, top 196 and size 48 x 48.
        LayoutParams lp = DisplayUtils.createTopLeftLayoutParams(anchorRect.left - padding,
                anchorRect.top - padding, anchorRect.width() + padding * 2, anchorRect.height() +
                        padding * 2);
        addView(imageView, lp);
    }

    private void bindContent(TweetItem item) {
        // 矢印の設定
        topArrow.setImageResource(DrawableIds.topArrow);
        bottomArrow.setImageResource(DrawableIds.bottomArrow);

        View content;
        if (displayMode == 1) {
            LinearLayout tweetHeader = (LinearLayout) inflater.inflate(LayoutResIds.tweetLayout, null);

            // mutate() gives this bubble its own drawable state, so the colour filter does not
            // change other users of the same resource.
            Drawable scrollBackground = ContextCompat.getDrawable(getContext(), DrawableIds.tintableBackground).mutate();
            int activeColor = TweetApi.getStartPage(item.getScreenName());
            // Integer.MAX_VALUE from getStartPage means no colour; any other value is multiplied
            // into the background and both arrows.
            if (activeColor != Integer.MAX_VALUE) {
                scrollBackground.setColorFilter(activeColor, PorterDuff.Mode.MULTIPLY);
                topArrow.setColorFilter(activeColor, PorterDuff.Mode.MULTIPLY);
                bottomArrow.setColorFilter(activeColor, PorterDuff.Mode.MULTIPLY);
            }
            ViewUtils.setBackgroundCompat(scrollView, scrollBackground);

            TextView titleView = tweetHeader.findViewById(ViewResourceIds.tweetScreenName);
            String titleText = String.format("@%s", item.getScreenName());
            titleView.setText(titleText);

            TextView bodyView = tweetHeader.findViewById(ViewResourceIds.tweetMessage);
            bodyView.setText(item.getMessage());

            TextView dateView = tweetHeader.findViewById(ViewResourceIds.tweetDate);
            dateView.setText(item.getCreatedAt());

            content = tweetHeader;
        } else if (displayMode == 2) {
            scrollView.setBackgroundResource(DrawableIds.tintableBackground);

            LinearLayout wrapper = (LinearLayout) inflater.inflate(LayoutResIds.imageLayout, null);
            if (item.getClickListener() != null) {
                wrapper.setOnClickListener(item.getClickListener());
            }
            content = wrapper;
        } else {
            return;
        }

        contentContainer.addView(content);

        // ポップアップに案内矢印をつける
        Point screenSize = DisplayUtils.getScreenSize(getContext());
        ViewGroup.LayoutParams wrapParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleView.setLayoutParams(wrapParams);
        bubbleView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 幅の調整
        int contentWidth = bubbleView.getMeasuredWidth();
        int contentHeight = bubbleView.getMeasuredHeight();
        // The width cap is the smaller of 584 px and three quarters of the screen: a 1080 px
        // screen gives min(584, 810) = 584.
        int maxWidth = Math.min(584, screenSize.x * 3 / 4);
        if (contentWidth > maxWidth) {
            // 再計算
            View bodyView = content.findViewById(ViewResourceIds.tweetMessage);
            ViewGroup.LayoutParams textParams = bodyView.getLayoutParams();
            textParams.width = maxWidth;
            content.findViewById(ViewResourceIds.tweetMessage).setLayoutParams(textParams);
            bubbleView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            contentWidth = bubbleView.getMeasuredWidth();
            contentHeight = bubbleView.getMeasuredHeight();
        }
        int verticalSpaceThreshold = 5;
        // The bubble goes above the anchor only when it fits above the anchor's top with 5 px to
        // spare; in that case computeVerticalOffset never reaches its clamp.
        aboveAnchor = contentHeight + verticalSpaceThreshold < anchorRect.top;

        int bubbleLeft = computeHorizontalOffset(contentWidth, screenSize.x);
        int bubbleTop = computeVerticalOffset(contentHeight, screenSize.y);

        // The arrow on the side facing the anchor is shown; the other becomes INVISIBLE, which
        // still keeps its space in the layout.
        View arrowImageView = aboveAnchor ? bottomArrow : topArrow;
        arrowImageView.setVisibility(View.VISIBLE);
        (aboveAnchor ? topArrow : bottomArrow).setVisibility(View.INVISIBLE);

        // The arrow's left margin centres it on the anchor. A negative result moves the whole
        // bubble left by that amount and pins the arrow at 0. Example: anchor centre 120, bubble
        // left 115 and an arrow 20 wide give -5, so the bubble moves to 110.
        int arrow_offsetX = (anchorRect.centerX() - bubbleLeft) - arrowImageView.getMeasuredWidth() / 2;
        int arrowMarginLeft;
        if (arrow_offsetX < 0) {
            bubbleLeft += arrow_offsetX;
            arrowMarginLeft = 0;
        } else {
            arrowMarginLeft = arrow_offsetX;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) arrowImageView.getLayoutParams();
        marginParams.leftMargin = arrowMarginLeft;

        View popup = bubbleView;
        // Position and size come from the measured values above, not from a later layout pass.
        LayoutParams lp = DisplayUtils.createTopLeftLayoutParams(bubbleLeft, bubbleTop, contentWidth, contentHeight);
        addView(popup, lp);

        Animation run = AnimationUtils.loadAnimation(getContext(), AttrIds.bubbleIn);
        bubbleView.startAnimation(run);
    }

    /**
     * Starts the exit animation only; the bubble and image views stay attached to this layout.
     */
    public void fadeOut() {
        Animation run = AnimationUtils.loadAnimation(getContext(), AttrIds.bubbleOut);
        bubbleView.startAnimation(run);
    }

    public void show(TweetItem item) {
        anchorKey = item.getTweetId();
        displayMode = item.getViewType();
        anchorRect = item.getBounds();

        loadImage(item.getIconUrl());
        bindContent(item);
    }
}
