/*
 * Shows the latest-issue screen as a grid list with the latest issue's details first, then a
 * section header per category followed by up to one row of that category's issues, and sometimes a
 * footer. The nested AdController fills an area of the layout in one of two modes. In the first it
 * shows an ADG banner, scaled to fit the screen. In the second it shows a horizontal
 * recommendation carousel that scrolls itself on a timer and snaps to the center item after a
 * drag. onCreate builds the item list and controller, onCreateView wires the adapter and grid, and
 * onViewCreated calls loadContent, which runs setupAds before refreshItems because the footer
 * takes its height from the controller's adHeight. The fragment shows the ad area while the list
 * is at its top and hides it once scrolled, unless the fixed-banner resource is set; it pauses and
 * resumes ads with the fragment lifecycle.
 */
package app.issuelist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import app.store.BookCatalog;
import app.store.BookCatalogHolder;
import app.common.DimensionUtils;
import app.core.AppContextHolder;
import app.core.DisplayUtils;
import app.widget.ExpandListener;
import app.widget.ExpandableGroup;
import app.navigation.ArticleNavigator;
import app.recommend.BannerTapLog;
import app.recommend.RecommendAdapter;
import jp.co.dalvozo.newsstand.feature.banner.BannerBrowserActivity;
import jp.ractive.lesnouvellesesthetiques.R;
import app.store.AppStore;
import app.store.Catalog.CategoryList.CategoryEntry;
import app.store.Catalog.IssueList.IssueRecord;

public class LatestIssueFragment extends IssueListFragment
{
    /**
     * Holds all ad-area state, and each setupAds call picks one mode: an ADG banner when the
     * catalog's ad info is enabled, otherwise the recommendation carousel. adWidth and adHeight
     * mean different things per mode: the scaled banner frame in pixels, or the screen width and
     * the square item size of the carousel.
     */
    protected class AdController
    {
        private RelativeLayout adLayout;
        private ADG adView;
        /**
         * Also read by the outer fragment for the footer item; stays 0 until setupAds sets it, for
         * example when ads are disabled.
         */
        private int adHeight = 0;
        private int adWidth = 0;
        private Animation slideInAnimation;
        private Animation slideOutAnimation;
        private RecyclerView recommendList;
        private LinearLayoutManager layoutManager;
        /**
         * Left and right margin of the carousel in pixels; scrollToItem lines up the target item's
         * left edge at this x.
         */
        private int offset = 0;
        /**
         * Null means auto-scroll is stopped; startAutoScroll does nothing while a timer exists, so
         * restarting needs stopAutoScroll first.
         */
        private Timer timer = null;
        /**
         * Default tick period, replaced by the first book's interval in carousel mode.
         */
        private int intervalMs = 3000;
        private RecommendAdapter recommendAdapter;
        private RecommendScrollListener scrollListener;

        /**
         * Stops auto-scroll when the user drags the carousel. When it then comes to rest, it snaps
         * the item covering the center into place and moves far positions back to the middle of
         * the adapter's range. It then starts the timer again.
         */
        private class RecommendScrollListener extends RecyclerView.OnScrollListener
        {
            /**
             * Set only by a user drag, so idle events that follow programmatic smoothScrollBy
             * calls from auto-scroll return early and do not snap.
             */
            private boolean isDragging = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    isDragging = true;
                    stopAutoScroll();
                    break;

                case RecyclerView.SCROLL_STATE_IDLE:
                    if (!isDragging) {
                        // スクロール中のみ処理させるようにする
                        return;
                    }

                    // スクロールが停止した際にはっきり見えているアイテムをセンターに持ってくるようにスクロール
                    int position = findCenterItemPosition();
                    if (position != -1 && isDragging) {
                        scrollToItem(position);
                        isDragging = false;
                    }

                    // 位置補正
                    // 表示されているアイテムがどの範囲かによって、先頭・末尾アイテムに達していれば中央に位置修正
                    int currentPos = layoutManager.findFirstVisibleItemPosition();
                    // Recenters when the first visible position has left the band bounded by the
                    // adapter's two initial positions.
                    if ((currentPos > recommendAdapter.getInitialPosition(false)) || (currentPos < recommendAdapter.getInitialPosition(true))) {
                        View item = layoutManager.findViewByPosition(currentPos);
                        if (item != null) {
                            int pos = recommendAdapter.getItemCount() / 2;

                            // 現在位置から中央値の位置を算出
                            int distance = currentPos % recommendAdapter.getRealCount();
                            // Moves pos to the nearest position at or below the middle that has
                            // the same remainder as currentPos. Example: item count 1000, real
                            // count 7, currentPos 30 gives pos 500, distance 2, 500 % 7 = 3, so
                            // pos = 500 - (3 - 2) = 499, and 499 % 7 = 2.
                            pos -= (pos % recommendAdapter.getRealCount()) - distance;

                            // Reuses the first visible item's left edge as the offset, so the item
                            // at the new position lands where the old one was drawn.
                            layoutManager.scrollToPositionWithOffset(pos, item.getLeft());
                        }
                    }

                    // 停止→スクロールの場合は、すぐに再生させるように
                    // 現状の再生処理はstopしている場合タイマをnull化しているため一度止めて再実行することでタイマを設定できるように
                    stopAutoScroll();
                    startAutoScroll();
                    break;
                }
            }
        }

        /**
         * Does nothing for EXCEED_LIMIT and NEED_CONNECTION; any other error code restarts the ad
         * view, so it retries on each such failure.
         */
        private class AdListener extends ADGListener
        {

            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                // 広告無し
                switch (errorCode) {
                case EXCEED_LIMIT:
                case NEED_CONNECTION:
                    break;

                default:
                    // アドネットワークエラーの場合、再トライ
                    if (adView != null) {
                        adView.start();
                    }
                    break;
                }
            }

            @Override
            public void onOpenUrl() {
            }

        }

        /**
         * Loads animations through getContext(), so the controller must be built while the
         * fragment is attached; onCreate does this.
         */
        AdController() {
            slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.mrsw_slide_in_from_bottom);
            slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.mrsw_slide_out_to_bottom);
        }

        /**
         * Leaves both adView and recommendList untouched if ads are disabled app-wide, so hasAds
         * stays false after a first call. When called again it rebuilds the banner container or
         * the carousel adapter from scratch.
         */
        void setupAds(@NonNull View view, Configuration config)
        {
            AppStore appStore = AppStore.getInstance();
            if (!appStore.isAdEnabled()) {
                // 広告無し
                return;
            }

            BookCatalog.AdInfo adInfo = BookCatalogHolder.getInstance().getAdInfo();
            if ((adInfo != null) && adInfo.isEnabled()) {
                RelativeLayout adContainer;

                adLayout = view.findViewById(R.id.layout_root_ad);
                adContainer = adLayout.findViewById(R.id.layout_container_ad);
                if (adContainer == null) {
                    return;
                }
                // Clears any banner from an earlier call so that refreshAds does not stack a
                // second ad view.
                adContainer.removeAllViews();

                // Stays null when the catalog has no location for the chosen frame size, and the
                // method then returns before anything starts.
                adView = null;
                if (isTabletAdFitting()) {
                    ADG.AdFrameSize size = ADG.AdFrameSize.TABLET;
                    BookCatalog.AdInfo.AdLocation adLocation = adInfo.getLocation(size.name());
                    if (adLocation != null) {
                        adView = new ADG(getActivity());
                        adView.setAdListener(new AdListener());
                        adView.setLocationId(adLocation.getLocationId());

                        float rate = 1.0f;
                        // Uses app.common.DisplayUtils for the screen width, not the imported
                        // app.core.DisplayUtils.
                        int sw = app.common.DisplayUtils.getScreenSize(getActivity()).x;
                        int aw = DimensionUtils.dpToPx(getContext(), size.getWidth());
                        // Picks scale 1, 0.5, 0.25 or 0 by how much of the frame fits. Example:
                        // frame 900 px wide and screen 600 px gives 900 > 600 and 450 <= 600, so
                        // rate 0.5 and a FREE frame of half the width and height. With rate 0 the
                        // frame and the container get zero size.
                        if (aw > sw) {
                            if (aw / 2 <= sw) {
                                // 1/2でいける
                                rate = 0.5f;
                            } else if (aw / 4 <= sw) {
                                // 1/4ならでいける
                                rate = 0.25f;
                            } else {
                                // どれでもいけない
                                rate = 0.0f;
                            }
                            adView.setAdFrameSize(ADG.AdFrameSize.FREE.setSize((int)(size.getWidth() * rate), (int)(size.getHeight() * rate)));
                            adView.setAdScale(rate);
                        } else {
                            adView.setAdFrameSize(size);
                        }
                        // Truncates the scaled dp size to int before converting to pixels; these
                        // values size the container below and the footer item.
                        adHeight = DimensionUtils.dpToPx(getContext(), (int)(size.getHeight() * rate));
                        adWidth  = DimensionUtils.dpToPx(getContext(), (int)(size.getWidth() * rate));
                    }
                } else {
                    // Phone frame size, handled the same way as the tablet branch.
                    ADG.AdFrameSize size = ADG.AdFrameSize.SP;
                    BookCatalog.AdInfo.AdLocation adLocation = adInfo.getLocation(size.name());
                    if (adLocation != null) {
                        adView = new ADG(getActivity());
                        adView.setAdListener(new AdListener());
                        adView.setLocationId(adLocation.getLocationId());

                        float rate = 1.0f;
                        int sw = app.common.DisplayUtils.getScreenSize(getActivity()).x;
                        int aw = DimensionUtils.dpToPx(getContext(), size.getWidth());
                        if (aw > sw) {
                            if (aw / 2 <= sw) {
                                // 1/2でいける
                                rate = 0.5f;
                            } else if (aw / 4 <= sw) {
                                // 1/4ならでいける
                                rate = 0.25f;
                            } else {
                                // どれでもいけない
                                rate = 0.0f;
                            }
                            adView.setAdFrameSize(ADG.AdFrameSize.FREE.setSize((int)(size.getWidth() * rate), (int)(size.getHeight() * rate)));
                            adView.setAdScale(rate);
                        } else {
                            adView.setAdFrameSize(size);
                        }
                        adHeight = DimensionUtils.dpToPx(getContext(), (int)(size.getHeight() * rate));
                        adWidth  = DimensionUtils.dpToPx(getContext(), (int)(size.getWidth() * rate));
                    }
                }
                if (adView == null) {
                    return;
                }

                // Turns off reload on visibility change and filler retry; retries come only from
                // AdListener.
                adView.setReloadWithVisibilityChanged(false);
                adView.setFillerRetry(false);
                adView.start();

                // Sizes the container to exactly the scaled frame.
                RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                adParams.height = adHeight;
                adParams.width  = adWidth;
                adContainer.setLayoutParams(adParams);
                adContainer.addView(adView);
            } else {
                // Carousel mode; recommendList is set even when there are no books, so hasAds
                // becomes true and the list is simply hidden.
                recommendList = view.findViewById(R.id.widget_recyclerview_recommend);
                List<BookCatalog.Book> books = BookCatalogHolder.getInstance().getBooks();
                if (books.isEmpty()) {
                    recommendList.setVisibility(View.GONE);
                } else {
                    recommendList.setVisibility(View.VISIBLE);

                    int sw = app.common.DisplayUtils.getScreenSize(getActivity()).x;

                    // おすすめリストの余白の割合
                    BigDecimal decimal1;
                    BigDecimal decimal2;

                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // 縦画面時、画面幅の1/10を余白にする
                        decimal1 = new BigDecimal(1);
                        decimal2 = new BigDecimal(10);
                    } else {
                        // 横画面時、画面幅の1/5を余白にする
                        decimal1 = new BigDecimal(1);
                        decimal2 = new BigDecimal(5);
                    }

                    // Margin ratio rounded to 3 places: 0.1 in portrait, 0.2 in landscape.
                    double degree = decimal1.divide(decimal2, 3, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // おすすめリストの左右の余白
                    offset = (int)(sw * degree);
                    adWidth = sw;

                    // おすすめ関連
                    // リスト領域
                    // 表示される画像を正方形にする＋左右に余白をつける＋バナー間に余白をつける ⇒ 画面の幅(余白を考慮しないで)/5 が画像の大きさ
                    // そこから左右のオフセットを差し引く
                    int itemsize = adWidth;
                    // Example, portrait screen 1080 px: offset 108, (1080 - 216) / 5 = 172 after
                    // integer division, minus twice the margin resource. That final value is both
                    // item size and list height.
                    itemsize -= offset * 2;
                    itemsize /= 5;
                    // 余白を取り除いた大きさを計算
                    itemsize -= getResources().getDimensionPixelSize(R.dimen.recommend_margin_width) * 2;
                    adHeight = itemsize;

                    // Takes the interval from the first book only; this branch guarantees the list
                    // is not empty.
                    intervalMs = books.get(0).getInterval();

                    RelativeLayout.LayoutParams recommendParams = (RelativeLayout.LayoutParams) recommendList.getLayoutParams();
                    recommendParams.height = adHeight;
                    recommendList.setLayoutParams(recommendParams);

                    Context context = LatestIssueFragment.this.getContext();
                    // Throws if the fragment is detached, because the click listener below keeps
                    // this context to open links.
                    if (context == null) {
                        throw new NullPointerException("context is null");
                    }

                    // On click, logs taps whose id is not -1. A browser link opens
                    // BannerBrowserActivity with a "url" extra. An external link tries appUrl
                    // first and falls back to url when no activity handles appUrl. Any other book
                    // does nothing.
                    recommendAdapter = new RecommendAdapter(context.getApplicationContext(), books, adWidth, new RecommendAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(BookCatalog.Book book) {
                            int tap_id = book.getTapId();
                            if (tap_id != -1) {
                                BannerTapLog.recordTap(tap_id);
                            }
                            if (book.isBrowserLink()) {
                                Bundle extras = new Bundle();
                                extras.putString("url", book.getUrl());
                                BannerBrowserActivity.start(LatestIssueFragment.this.getActivity(), extras);
                            } else {
                                if (book.isExternalLink()) {
                                    if (!TextUtils.isEmpty(book.getAppUrl())) {
                                        // appUrlが設定されていたらまずそのリンクを開く
                                        try {
                                            DisplayUtils.openLink(context, book.getAppUrl());
                                            return;
                                        } catch (ActivityNotFoundException e) {
                                            // 踏み台URLで検索するように処理続行
                                        }
                                    }

                                    DisplayUtils.openLink(context, book.getUrl());
                                }
                            }
                        }
                    });

                    recommendList.setAdapter(recommendAdapter);
                    layoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                    recommendList.setLayoutManager(layoutManager);
                    // Runs after the medium animation time. When no child covers the center yet,
                    // findCenterItemPosition returns -1 and the adapter's center index is used
                    // instead.
                    recommendList.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // 中央アイテムの位置に即時でもってくるようにする
                            int pos = findCenterItemPosition();
                            if (pos == -1) {
                                pos = recommendAdapter.getCenterIndex();
                            }
                            layoutManager.scrollToPositionWithOffset(pos, offset);
                        }
                    }, AppContextHolder.getInstance().getAppContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

                    // Removes the listener from an earlier call so that repeated setups do not
                    // register it twice; a one-book carousel gets none, so drags never snap it.
                    recommendList.removeOnScrollListener(scrollListener);
                    if (books.size() > 1) {
                        // 2件以上表示する場合には自動スクロールのOnScrollListenerを追加する
                        scrollListener = new RecommendScrollListener();
                        recommendList.addOnScrollListener(scrollListener);
                    }
                }

                // Runs for every carousel setup, including empty or one-book lists; the tick
                // checks layoutManager for null.
                startAutoScroll();
            }
        }

        /**
         * True once either mode has been set up, even if the carousel is hidden for lack of books.
         */
        boolean hasAds()
        {
            return ((recommendList != null) || (adView != null));
        }

        /**
         * Rebuilds for the new configuration, then restarts the timer so any new intervalMs takes
         * effect.
         */
        void refreshAds(@NonNull View view, Configuration config)
        {
            if (hasAds()) {
                setupAds(view, config);
                stopAutoScroll();
                startAutoScroll();
            }
        }

        /**
         * Stops the carousel timer and pauses the banner; resumeAds reverses both.
         */
        void pauseAds()
        {
            if (recommendList != null) {
                stopAutoScroll();
            }

            if (adView != null) {
                adView.pause();
            }
        }

        void resumeAds()
        {
            if (recommendList != null) {
                startAutoScroll();
            }

            if (adView != null) {
                adView.start();
            }
        }

        /**
         * Animates only on a real change, so the scroll callbacks that call this on every frame do
         * not restart the slide each time. Both views share the same two Animation objects.
         */
        void setAdsVisible(boolean visible)
        {
            if (visible) {
                // 非表示の場合のみアニメーション処理を行う
                if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                    adLayout.startAnimation(slideInAnimation);
                    adLayout.setVisibility(View.VISIBLE);
                }
                if (recommendList != null && recommendList.getVisibility() == View.GONE) {
                    recommendList.startAnimation(slideInAnimation);
                    recommendList.setVisibility(View.VISIBLE);
                }
            } else {
                if (adLayout != null && adLayout.getVisibility() != View.GONE) {
                    adLayout.startAnimation(slideOutAnimation);
                    adLayout.setVisibility(View.GONE);
                }
                if (recommendList != null && recommendList.getVisibility() != View.GONE) {
                    recommendList.startAnimation(slideOutAnimation);
                    recommendList.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns which of the first two visible items has a hit rect containing (adWidth / 2, 0),
         * or -1 if neither does or neither is laid out. The y of 0 matches only items whose top is
         * at or above the list's top edge.
         */
        private int findCenterItemPosition() {
            // リスト表示領域幅の中央位置のアイテムを算出
            int x = adWidth / 2;
            int position = layoutManager.findFirstVisibleItemPosition();
            int firstPosition = position;
            Rect screenRect = new Rect();
            // 先頭から2本目までのアイテムを確認する
            for ( ; position < (firstPosition + 2); position++) {
                View itemView = layoutManager.findViewByPosition(position);
                if (itemView != null) {
                    itemView.getHitRect(screenRect);
                    if (screenRect.contains(x, 0)) {
                        return position;
                    }
                }
            }

            return -1;
        }

        /**
         * Uses a daemon timer whose first tick comes after intervalMs and then every intervalMs.
         * Each tick scrolls so that the item two past the first visible one lines up at offset.
         */
        private void startAutoScroll() {
            if (recommendList != null && timer == null) {
                timer = new Timer(true);
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The tick comes on the Timer thread; the list is scrolled on the main thread.
                        recommendList.post(() -> {
                        if (layoutManager != null) {
                            // Example: first visible 10 gives a target of 12.
                            int position = layoutManager.findFirstVisibleItemPosition() + 1;
                            position++;
                            scrollToItem(position);
                        }
                        });
                    }
                }, intervalMs, intervalMs);
            }
        }

        /**
         * Cancels future ticks; a runnable already posted to the list may still run once.
         */
        private void stopAutoScroll() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Scrolls by target left minus offset, so the target's left edge ends at offset. Example:
         * left 400, offset 108 scrolls 292 px. If the target is not laid out, the previous item's
         * left is used. If neither is, the list scrolls back by offset.
         */
        private void scrollToItem(int position) {
            int scroll = 0;
            // リストの表示領域の中央位置のアイテムを指定のポジションにに持ってくるため展開
            View scrollItem = layoutManager.findViewByPosition(position);
            if (scrollItem != null) {
                scroll = scrollItem.getLeft();
            } else {
                // 前のアイテムが読み込まれている前提で
                View prevItem = layoutManager.findViewByPosition(position - 1);
                if (prevItem != null) {
                    scroll = prevItem.getLeft();
                }
            }
            scroll = scroll - offset;
            recommendList.smoothScrollBy(scroll, 0);
        }

        /**
         * Compares against the longer screen side, so the result does not change with orientation.
         */
        private boolean isTabletAdFitting() {
            int tabletWidth = DimensionUtils.dpToPx(getContext(), ADG.AdFrameSize.TABLET.getWidth());
            Point screenSize = app.common.DisplayUtils.getScreenPixelSize(AppContextHolder.getInstance().getAppContext());
            return (tabletWidth <= Math.max(screenSize.x, screenSize.y));
        }
    }

    private AdController adController;
    private ArticleNavigator listener;
    /**
     * Holds a reference to items; refreshItems mutates that list in place and then notifies the
     * adapter.
     */
    private IssueListAdapter adapter;
    private List<ListItem> items;
    /**
     * Column count for the current configuration; it sets the grid width and the most featured
     * issues shown per category.
     */
    private int spanCount;

    public LatestIssueFragment()
    {
    }

    /**
     * Rebuilds items from AppStore. Example: spanCount 3 and a category with 5 issues adds a
     * section plus 3 featured items, while a category with no issues adds nothing. The footer
     * takes adController.adHeight, so setupAds must run first.
     */
    private void refreshItems(@NonNull View view)
    {
        items.clear();

        AppStore appStore = AppStore.getInstance();

        // 注目のアイテム
        IssueRecord issue = appStore.getLatestIssue();
        // When there is no current issue, the list is emptied and only the empty view is shown.
        View emptyView = view.findViewById(R.id.emptyView);

        if (issue != null) {
            emptyView.setVisibility(View.GONE);

            items.add(new ListItem(ViewType.IssueDetails, issue));

            // カテゴリの一覧
            LinkedHashMap<String, CategoryEntry> categories = appStore.getCategories();
            if (categories != null) {
                boolean isAddFooter = false;

                for (CategoryEntry category : categories.values()) {
                    ArrayList<IssueRecord> issues = appStore.getIssues(category.getId(), false);

                    // 配置する最大数を算出
                    // カテゴリのissues数が上限数を下回る場合は、issues数を設定
                    int maxItemCount = Math.min(spanCount, issues.size());
                    if (maxItemCount > 0) {
                        // A footer is added only if at least one category has issues and the
                        // fixed-banner resource is false.
                        if (!AppContextHolder.getInstance().getAppContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
                            isAddFooter = true;
                        }
                        items.add(new ListItem(ViewType.Section, category));
                        int itemCount = 0;
                        for (IssueRecord featured : issues) {
                            items.add(new ListItem(ViewType.FeaturedItems, featured, category));
                            itemCount++;
                            if (itemCount >= maxItemCount) {
                                // 算出個数以上は追加しない
                                break;
                            }
                        }
                    }
                }

                if (isAddFooter) {
                    ListItem item = new ListItem(ViewType.Footer, adController.adHeight);
                    items.add(item);
                }
            }

            // Gives the adapter the current screen size before it rebinds.
            Point size = app.common.DisplayUtils.getScreenSize(getActivity());

            adapter.setScreenSize(size);
            adapter.notifyDataSetChanged();
        } else {
            // 0件表示
            emptyView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public static LatestIssueFragment newInstance()
    {
        LatestIssueFragment fragment = new LatestIssueFragment();
        return fragment;
    }

    /**
     * Featured items take one span and every other type takes the whole row, so each category's
     * featured issues share one row. The lookup reads the current items list each time it is
     * asked.
     */
    private GridLayoutManager createLayoutManager()
    {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                if (ViewType.isFeatured(items.get(position).getType().getValue())) {
                    return 1;
                }

                return spanCount;
            }
        });

        return manager;
    }

    /**
     * Does nothing when the banner is fixed; otherwise shows ads only when the list cannot scroll
     * further up, that is, at its top.
     */
    private void updateBannerVisibility(@NonNull RecyclerView recycler)
    {
        if (!AppContextHolder.getInstance().getAppContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
            if (!recycler.canScrollVertically(-1)) {
                // リスト最上部
                adController.setAdsVisible(true);
            } else {
                adController.setAdsVisible(false);
            }
        }
    }

    /**
     * Needs the fragment's view; ads are set up before the items so the footer gets the right
     * height.
     */
    @Override
    public void loadContent()
    {
        View view = getView();

        if (view != null) {
            // 広告を設定する
            adController.setupAds(view, getResources().getConfiguration());

            refreshItems(view);
        }
    }

    //--------------------------------------------------------------------------------------------------
    //  Android lifecycle
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Sets the listener only for a MainBaseActivity host, cast to ArticleNavigator; otherwise
        // the adapter receives null.
        if (context instanceof MainBaseActivity) {
            listener = (ArticleNavigator)context;
        }
    }

    /**
     * Refreshes ads, recomputes columns, keeps the first visible item and its top offset, swaps in
     * a new grid, restores the position, updates ad visibility and rebuilds items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        View view = getView();
        if (view != null) {
            adController.refreshAds(view, newConfig);

            spanCount = LayoutUtils.columnCountForConfig(newConfig);

            RecyclerView recycler = view.findViewById(R.id.widget_recyclerview);

            RecyclerView.LayoutManager manager = recycler.getLayoutManager();
            int pos = 0;
            int intervalTop = 0;
            // 現在のポジション情報を保持する
            if ((manager instanceof LinearLayoutManager) && (recycler.getChildAt(0) != null)) {
                // View基準で計算する
                pos = ((LinearLayoutManager)manager).findFirstVisibleItemPosition();
                // Example: a child top of 40 with top padding 16 keeps 24 px.
                intervalTop = recycler.getChildAt(0).getTop() - recycler.getPaddingTop();
            }

            // A new manager is built so that it uses the new spanCount.
            recycler.setLayoutManager(createLayoutManager());

            // configuration変更による、カラム数差異発生時に補正するのに一致しなくなるので再度同位置にOffset設定
            manager = recycler.getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager)manager).scrollToPositionWithOffset(pos, intervalTop);
            }

            // Sets ad visibility from the scroll position without checking the fixed-banner
            // resource.
            if (!recycler.canScrollVertically(-1)) {
                adController.setAdsVisible(true);
            } else {
                adController.setAdsVisible(false);
            }
            refreshItems(view);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Created here because onCreateView passes items to the adapter and AdController needs an
        // attached context.
        items = new ArrayList<>();
        adController = new AdController();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.bar_common_share, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_latest_issue, container, false);

        // RecyclerView
        // カラム数を考慮
        spanCount = LayoutUtils.columnCountForConfig(getResources().getConfiguration());
        adapter = new IssueListAdapter(getContext(), items, listener);
        // Expanding or collapsing a group changes the list's scroll range, so ad visibility is
        // checked again.
        adapter.setExpandListener(new ExpandListener() {

            @Override
            public void onGroupExpanded(ExpandableGroup group)
            {
                View view = getView();
                if (view != null) {
                    RecyclerView recycler = view.findViewById(R.id.widget_recyclerview);
                    updateBannerVisibility(recycler);
                }
            }

            @Override
            public void onGroupCollapsed(ExpandableGroup group)
            {
                View view = getView();
                if (view != null) {
                    RecyclerView recycler = view.findViewById(R.id.widget_recyclerview);
                    updateBannerVisibility(recycler);
                }
            }

        });

        RecyclerView recycler = view.findViewById(R.id.widget_recyclerview);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(createLayoutManager());
        recycler.setItemAnimator(new DefaultItemAnimator());
        // Checks ad visibility on every scroll step.
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrolled(@NonNull RecyclerView recycler, int dx, int dy)
            {
                super.onScrolled(recycler, dx, dy);

                updateBannerVisibility(recycler);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Stops the carousel timer and pauses the banner before the fragment pauses.
        adController.pauseAds();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebinds the list on resume, then restarts the ads.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        adController.resumeAds();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loads content here because loadContent reads getView(), which exists only after
        // onCreateView returns.
        loadContent();
    }

}
