/*
 * Builds a panel that lists the speakable text items of each book page and steps through them for
 * speech playback. open creates one PageLoader per page. Each loader collects the page's regions
 * from the BookReader and registers the link URIs of its speakable items with ReaderSettings. Once
 * every loader has seen all its URIs report result 0, loadCallback picks a page and an item and
 * shows the list. From then on, selectPage is the single place that changes the current page or
 * item, refreshes the adapter and buttons, and notifies the Listener, which does the actual
 * speaking. A static MeCL engine shared by all instances extracts item text; it is created lazily
 * and released by releaseEngine or releaseLoaders.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import app.book.MeclDocument.LinkGroup;
import app.book.MeclDocument.LinkGroup.Link;

import app.book.BookInfo.PageInfo.AnnotationAction;
import app.book.BookInfo.PageInfo.ClickArea;
import app.book.BookInfo.PageInfo.MediaRef;
import app.book.BookInfo.PageInfo.PageLink;
import app.book.BookInfo.PageInfo.PageRegion;
import app.book.BookInfo.PageInfo.PageSpread;
import download.DownloadManager;
import app.bitmap.BookReader;
import resources.ResourceHelper;
import app.settings.TextSizeDialogFragment;
import app.ui.PageCallback;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;

/**
 * The only constructor takes a Listener, so the view cannot be inflated from XML; the lint check
 * for the standard view constructors is suppressed for that reason.
 */
@SuppressLint("ViewConstructor")
public class PageNavigationView extends LinearLayout implements View.OnClickListener
{
    /**
     * Callbacks through which the view hands playback to its owner. In onClick, canStop chooses
     * between onResume and onStop, and canStart chooses between onSpeechStart and replaying the
     * current item through onItemSpeak.
     */
    public interface Listener
    {
        boolean canStart(PageNavigationView view);
        boolean canStop(PageNavigationView view);

        void onSpeechStart(PageNavigationView view);
        void onResume(PageNavigationView view);
        /**
         * userAction is true only when the play button stops playback, and false when nextItem or
         * prevItem run past the last or first page with items.
         */
        void onStop(PageNavigationView view, boolean userAction);
        void onPageChanged(PageNavigationView view);
        void onItemSpeak(PageNavigationView view, Flags asset);
    }

    /**
     * Per-page worker. Its constructor collects the page's Flags synchronously; load registers
     * their link URIs, and getItems lazily turns them into PageItems with extracted text.
     */
    private static class PageLoader
    {
        public interface LoadCallback
        {
            void onLoaded(PageLoader loader);
        }

        private class PageData
        {
            /**
             * Geometry of one displayed page. rect is the page or spread bounds, and
             * offsetX/offsetY are the top-left of the single page item, used by rectFor to move
             * region rects into page-local coordinates.
             */
            private class PageInfo
            {
                private int index = -1;
                private boolean spread = false;
                private Rect rect = new Rect();
                private ArrayList<PageSpread.PageImage> elements = null;
                private int offsetX = 0;
                private int offsetY = 0;
            }

            /**
             * The section behind the displayed page, as mapped by getSectionIndex. bounds is the
             * base for percentage-based regions in rectFor.
             */
            private class PageRef
            {
                private int pageIndex = -1;
                private String pageId = null;
                private Rect bounds = null;
            }

            private class ItemCollector
            {
                private ArrayList<Flags> items = null;

                /**
                 * Fills items once from four reader sources: type 1 from getEntries, type 2 from
                 * getLinksOf, type 3 from getAnnotations and type 4 from getStates. It then adds
                 * type 4 entries for enabled fields that no earlier source named. A Flags is kept
                 * only when its rect intersects the page rectangle.
                 */
                private void collect()
                {
                    if (items != null)
                        return;

                    items = new ArrayList<>();
                    HashMap<String, ClickArea> fieldMap;
                    // Used as a set of field names, with null values. Each source removes the
                    // regions it handles, so only fields not referenced by any entry, link, region
                    // or state remain at the end.
                    HashMap<String, Object> areaMap = new HashMap<>();
                    BookReader reader = library.getEngineSettingsOwner();
                    if ((fieldMap = reader.getFieldMap(data.page.pageIndex)) != null) {
                        for (String region : fieldMap.keySet()) {
                            areaMap.put(region, null);
                        }
                    }

                    // The page rectangle is at the origin. In single-page mode rectFor shifts
                    // region rects by the item offsets into this same space.
                    Rect pageRect = new Rect(0, 0, data.info.rect.width(), data.info.rect.height());

                    ArrayList<AnnotationAction> annotations = reader.getEntries(data.page.pageIndex);
                    if (annotations != null) {
                        for (AnnotationAction annotation : annotations) {
                            LinkGroup group = reader.getFormatById(annotation.getAsset());
                            if (group != null) {
                                Rect rect = rectFor(annotation.getRegion());
                                if (DisplayUtils.intersects(pageRect, rect)) {
                                    Flags flags = new Flags();
                                    flags.setType(1);
                                    flags.setId(annotation.getAsset());
                                    flags.setRange(annotation.getRange());
                                    flags.setRegion(annotation.getRegion());
                                    flags.setRect(rect);
                                    flags.setDestRect(rectFor(annotation.getDestination()));
                                    flags.setTarget(annotation.getTarget());
                                    ArrayList<Link> links = group.getLinks();
                                    if (links != null) {
                                        // link types are added until the flags can be used
                                        for (Link link : links) {
                                            flags.addLinkType(link.getType());

                                            // With a range, the flags are added at the first link
                                            // only if isAutoDirection is true, and otherwise
                                            // never. Without a range, they are added at the first
                                            // link after which isLinkComplete is false. The break
                                            // keeps each Flags from being added more than once,
                                            // and a Flags for which no link qualifies is dropped.
                                            if (flags.hasRange() ? !library.isAutoDirection() : flags.isLinkComplete())
                                                continue;

                                            items.add(flags);
                                            break;
                                        }
                                    }
                                }

                                // The region is removed only when the asset has a LinkGroup,
                                // whether or not the flags were kept. A region whose asset has no
                                // group stays in areaMap and can later come back as a type 4 field
                                // item.
                                areaMap.remove(annotation.getRegion());
                            }
                        }
                    }

                    ArrayList<MediaRef> linkRefs = reader.getLinksOf(data.page.pageIndex);
                    if (linkRefs != null) {
                        for (MediaRef linkRef : linkRefs) {
                            LinkGroup group = reader.getFormatById(linkRef.getAsset());
                            if (group != null) {
                                Rect rect = rectFor(linkRef.getRegion());
                                if (DisplayUtils.intersects(pageRect, rect)) {
                                    Flags flags = new Flags();
                                    flags.setType(2);
                                    flags.setId(linkRef.getAsset());
                                    flags.setRegion(linkRef.getRegion());
                                    flags.setRect(rect);
                                    ArrayList<Link> links = group.getLinks();
                                    if (links != null) {
                                        for (Link link : links) {
                                            flags.addLinkType(link.getType());

                                            // Added at the first link type after which
                                            // isLinkComplete is false.
                                            if (flags.isLinkComplete())
                                                continue;

                                            items.add(flags);
                                            break;
                                        }
                                    }
                                }

                                areaMap.remove(linkRef.getRegion());
                            }
                        }
                    }

                    ArrayList<PageRegion> regions = reader.getAnnotations(data.page.pageIndex);
                    if (regions != null) {
                        for (PageRegion region : regions) {
                            if (DisplayUtils.intersects(pageRect, rectFor(region.getRegion()))) {
                                Flags flags = new Flags();
                                flags.setType(3);
                                flags.setPage(region.getPage());
                                flags.setRegion(region.getRegion());
                                flags.setRect(rectFor(region.getRegion()));
                                items.add(flags);
                            }

                            // Unlike the first two sources, the removal here does not depend on
                            // any lookup, so every listed region is taken out of areaMap.
                            areaMap.remove(region.getRegion());
                        }
                    }

                    ArrayList<PageLink> links = reader.getStates(data.page.pageIndex);
                    if (links != null) {
                        for (PageLink link : links) {
                            if (DisplayUtils.intersects(pageRect, rectFor(link.getRegion()))) {
                                Flags flags = new Flags();
                                flags.setType(4);
                                flags.setRegion(link.getRegion());
                                flags.setRect(rectFor(link.getRegion()));
                                flags.setDestRect(rectFor(link.getDestination()));
                                items.add(flags);
                            }

                            areaMap.remove(link.getRegion());
                        }
                    }

                    // Leftover enabled fields are inserted at the front, and count keeps them in
                    // the order areaMap iterates them, which a HashMap does not fix. For example,
                    // items [A, B] plus fields F1 and F2 become [F1, F2, A, B] or [F2, F1, A, B].
                    if (fieldMap != null) {
                        int count = 0;
                        for (String region : areaMap.keySet()) {
                            // Every key of areaMap came from fieldMap, so the lookup finds the
                            // field.
                            if (fieldMap.get(region).isEnabled()) {
                                Flags flags = new Flags();
                                flags.setType(4);
                                flags.setRegion(region);
                                flags.setRect(rectFor(region));
                                items.add(count++, flags);
                            }
                        }
                    }
                }

                /**
                 * Returns null for an empty region name or an unknown field. Layer 1 areas are
                 * given in percent of the section bounds; other areas use their stored rect. In
                 * single-page mode both kinds are shifted by the page item's offset.
                 */
                private Rect rectFor(String region) {
                    if (TextUtils.isEmpty(region))
                        return null;

                    ClickArea area = library.getEngineSettingsOwner().getField(data.page.pageIndex, region);
                    if (area == null)
                        return null;

                    Rect rect;
                    if (area.getLayer() != 1) {
                        rect = area.getRect();
                        if (!data.info.spread)
                            rect.offset(-data.info.offsetX, -data.info.offsetY);
                    } else {
                        // position and size are given in percent of the page
                        int width = data.page.bounds.width();
                        int height = data.page.bounds.height();
                        rect = new Rect(
                                Math.round(area.getX() * (float) width / 100.0f),
                                Math.round(area.getY() * (float) height / 100.0f),
                                Math.round((area.getX() + area.getWidth()) * (float) width / 100.0f),
                                Math.round((area.getY() + area.getHeight()) * (float) height / 100.0f));
                        if (!data.info.spread)
                            rect.offset(-data.info.offsetX, -data.info.offsetY);
                    }

                    return rect;
                }
            }

            public PageInfo info = null;
            public PageRef page = null;
            public ItemCollector collector = null;

            /**
             * Must run before collector.collect, which reads info and page. In spread mode the
             * bounds and all items of the spread are used. In single mode only the page item is
             * used, and its left/top become the offsets; if there is no item, the element list is
             * empty and the offsets stay 0.
             */
            private void init(int pageIndex, boolean spread) {
                info = new PageInfo();
                page = new PageRef();
                collector = new ItemCollector();

                info.index = pageIndex;
                info.spread = spread;
                BookReader reader = library.getEngineSettingsOwner();
                if (spread) {
                    info.rect = reader.getBounds(pageIndex);
                    info.elements = reader.getPageItems(pageIndex);
                } else {
                    info.rect = reader.getItemBounds(pageIndex);
                    info.elements = new ArrayList<>();
                    PageSpread.PageImage item = reader.getPageItem(pageIndex);
                    if (item != null) {
                        info.elements.add(item);
                        info.offsetX = item.getLeft();
                        info.offsetY = item.getTop();
                    }
                }

                // Converts the page index in the current numbering into a section index. The
                // section's id and bounds are kept only when the reader returns a section.
                page.pageIndex = reader.getSectionIndex(pageIndex, spread);
                app.book.BookInfo.PageInfo section = reader.getSection(page.pageIndex);
                if (section != null) {
                    page.pageId = section.getId();
                    page.bounds = section.getBounds();
                }
            }
        }

        /**
         * Load events are posted to handler, so markLoaded and the highlights map run on the
         * thread that created the loader, never inside the library's callback itself.
         */
        private final PageCallback speechCallback = new PageCallback() {
            // Only result 0 counts as loaded. Once every entry is true further events are
            // ignored, so onLoaded fires at most once per loader.
            private void markLoaded(int result, String path) {
                if (result == 0) {
                    if (isAllLoaded())
                        return;

                    highlights.put(path, true);
                    if (isAllLoaded() && listener != null)
                        listener.onLoaded(PageLoader.this);
                }
            }

            @Override
            public void onEvent(String path, int priority, int result) {
                handler.post(() -> markLoaded(result, path));
            }
        };

        /**
         * A no-argument Handler binds to the Looper of the constructing thread, which is the
         * thread that calls open.
         */
        private final Handler handler = new Handler();
        private final ReaderSettings library = ReaderSettings.getInstance();
        private final PageData data = new PageData();
        private final LoadCallback listener;

        /**
         * Cache filled by the first getItems call and never rebuilt afterwards.
         */
        private List<PageItem> items = null;
        /**
         * Maps each registered link URI to whether it has reported result 0. It stays null until
         * load runs.
         */
        private Map<String, Boolean> highlights = null;

        /**
         * Collection happens here, before the listener field is set. load is separate, so no event
         * can reach markLoaded before construction completes.
         */
        public PageLoader(int pageIndex, boolean spread, LoadCallback listener) {
            data.init(pageIndex, spread);
            data.collector.collect();

            this.listener = listener;
        }

        public List<PageItem> getItems() {
            if (items == null) {
                items = buildItems(data.collector.items);
            }

            return items;
        }

        /**
         * Speakable items sharing the same first-link URI collapse into one map key, so each URI
         * is registered once with the library. With no speakable items the map stays empty:
         * isAllLoaded then returns true for this page, but the page never calls onLoaded itself.
         */
        public void load() {
            if (data.collector == null || data.collector.items == null)
                return;

            highlights = new HashMap<>();
            for (Flags item : data.collector.items) {
                if (item == null)
                    continue;

                if (!isSpeakable(item))
                    continue;

                Link link = library.getEngineSettingsOwner().getFirstFormat(item.getId());
                if (link != null)
                    highlights.put(link.getUri(), false);
            }
            for (String annotId : highlights.keySet())
                library.addAnnotation(annotId, 30000, speechCallback);
        }

        /**
         * Unregisters the callback, so later events for this loader's URIs no longer reach
         * markLoaded.
         */
        public void release() {
            library.removeAnnotation(speechCallback);
        }

        /**
         * Returns false before load, and true for an empty map. The identity check against
         * Boolean.FALSE works because the stored values are autoboxed literals, which are the
         * cached Boolean instances.
         */
        private boolean isAllLoaded() {
            if (highlights == null)
                return false;

            for (Map.Entry<String, Boolean> entry : highlights.entrySet()) {
                if (entry.getValue() == Boolean.FALSE)
                    return false;
            }

            return true;
        }

        /**
         * Skips null and unspeakable Flags, so list positions do not match the collector's list.
         * Text is read from the first link's URI between the two positions, each shifted by 2.
         * Equal positions give an empty string, while a missing link, a missing engine or an
         * exception gives null text.
         */
        public List<PageItem> buildItems(List<Flags> items)
        {
            List<PageItem> list = new ArrayList<>();

            ReaderSettings settings = ReaderSettings.getInstance();

            for (Flags asset : items)
            {
                if (asset == null)
                    continue;

                if (!isSpeakable(asset))
                    continue;

                String text = null;

                Link link = settings.getEngineSettingsOwner().getFirstFormat(asset.getId());
                if (link != null)
                {
                    int start = settings.getEngineSettingsOwner().getIntValue(asset.getId(), asset.getRange());
                    int end = settings.getEngineSettingsOwner().getByteValue(asset.getId(), asset.getRange());

                    MeCL engine = obtainEngine(320);
                    if (engine != null)
                    {
                        // The engine is static and shared, so setting its data source and reading
                        // from it must happen together under its lock.
                        synchronized (engine)
                        {
                            try
                            {
                                engine.setDataSourceMag(link.getUri());
                                if (start == end)
                                    text = "";
                                else
                                    text = engine.getReadableText(start + 2, end + 2, false, null);
                            }
                            catch (Exception e)
                            {
                                // the text stays unset when it cannot be read
                            }
                        }
                    }
                }

                list.add(new PageItem(asset, text));
            }

            return list;
        }
    }

    /**
     * One row of the list: the region's Flags plus its extracted text, which may be null or empty.
     */
    public static class PageItem
    {
        public final Flags asset;
        public final String text;

        public PageItem(Flags asset, String text)
        {
            this.asset = asset;
            this.text = text;
        }
    }

    private final ListView listView;
    private final TextView titleView;
    private final ImageButton speakButton;
    private final ImageButton nextItemButton;
    private final ImageButton prevItemButton;
    private final ImageButton nextPageButton;
    private final ImageButton prevPageButton;
    private final ImageButton settingsButton;
    private final ImageButton colorButton;
    private final ProgressBar progressBar;

    private final Listener listener;

    /**
     * Id of the item to select once loading finishes; set by open.
     */
    private String assetId = null;
    /**
     * One loader per page, indexed by page number. It is null before open and after
     * releaseLoaders, and getItemsForPage then returns null.
     */
    private PageLoader[] pageLoaders = null;

    /**
     * Set only in open. selectPage uses it for the title when the page changes, so open has to run
     * first.
     */
    private ReaderSettings library;
    private int pageCount;
    private boolean spreadMode = false;

    /**
     * currentPage and currentItem use -1 for no selection. items is the list of currentPage and is
     * what the adapter shows.
     */
    private int currentPage = -1;
    private int currentItem = -1;
    private List<PageItem> items = null;

    /**
     * While true, each selectPage that ends with an item selected replays that item through
     * playCurrent.
     */
    private boolean speaking = false;
    boolean highlightMode = false;

    /**
     * Shared by every instance and created on first use by obtainEngine; releasing it affects all
     * views.
     */
    private static MeCL engine;

    /**
     * Tapping a row selects that position on the current page and plays it, but only when a
     * Listener was given.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if (listener != null)
            {
                selectPage(currentPage, position);
                playCurrent();
            }
        }
    };

    /**
     * Reads the items and currentItem fields directly, so every change to them must be followed by
     * notifyDataSetChanged, which selectPage and the stop paths do.
     */
    private final BaseAdapter adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Only LinearLayout rows are reused; anything else is replaced by a freshly inflated
            // row.
            if (!(view instanceof LinearLayout))
                view = inflate(getContext(), LayoutIds.speechListItem, null);

            View textView = view.findViewById(ViewResourceIds.speechItemText);
            if (textView instanceof TextView)
            {
                TextView tv = (TextView) textView;
                tv.setText(items.get(position).text);
                tv.setTextColor(ContextCompat.getColor(getContext(),
                        position != currentItem ? ColorIds.itemText : ColorIds.itemTextSelected));
            }

            return view;
        }
    };

    /**
     * Runs each time one loader finishes, but proceeds only once every loader reports all loaded.
     * It shows the current page if it has items, else the next one with items, wrapping around,
     * else the current page anyway. It looks up assetId among the items of currentPage and uses
     * index 0 when none matches.
     */
    private final PageLoader.LoadCallback loadCallback = new PageLoader.LoadCallback() {
        @Override
        public void onLoaded(PageLoader loader) {
            if (pageLoaders == null)
                return;

            boolean all = true;
            // pageLoaders is non-null here because of the check above, and it has pageCount
            // entries from open.
            for (int i = 0; i < pageCount; ++i) {
                if (pageLoaders[i].isAllLoaded())
                    continue;

                all = false;
                break;
            }

            if (!all)
                return;

            int page = currentPage;
            if (!hasItems(currentPage)) {
                page = findNextPageWithItems(currentPage, true);
                if (page == -1)
                    page = currentPage;
            }

            int itemIndex = 0;
            if (!TextUtils.isEmpty(assetId)) {
                List<PageItem> items = getItemsForPage(currentPage);
                if (items != null) {
                    for (int i = 0, size = items.size(); i < size; ++i) {
                        PageItem item = items.get(i);
                        if (assetId.equals(item.asset.getId())) {
                            itemIndex = i;
                            break;
                        }
                    }
                }
            }

            updateButtons();

            // Selecting with item -1 first switches the page, title and list data. The item itself
            // is chosen in a later message posted to the view, after the list already holds the
            // new page's data.
            selectPage(page, -1);

            final int pageIndex = page;
            final int itemToSelect = itemIndex;
            post(() -> showPage(pageIndex, itemToSelect));
        }

        private void showPage(int pageIndex, int itemIndex) {
            selectPage(pageIndex, itemIndex);

            // Autoplay starts only when the preference is on and DownloadManager.isBusy() returns
            // true. The list is then revealed in place of the progress bar.
            if (library.getPreferences().isSpeechViewerAutoPlayEnabled() && DownloadManager.isBusy())
                playCurrent();

            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Inflates the layout into this view and wires every button to onClick. All buttons start
     * disabled until the first updateButtons call. Item and play buttons use the primary tint;
     * page, highlight and settings buttons use the secondary tint.
     */
    public PageNavigationView(Context context, Listener listener)
    {
        super(context);

        inflate(context, LayoutIds.speechViewer, this);

        this.listener = listener;

        listView = findViewById(ViewResourceIds.speechList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // From API 19 on, the list and all its rows are hidden from accessibility services.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            listView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        titleView = findViewById(ViewResourceIds.speechTitle);

        speakButton = findViewById(ViewResourceIds.speechPlay);
        speakButton.setEnabled(false);
        speakButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(speakButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.primaryTint, null));

        nextItemButton = findViewById(ViewResourceIds.speechNextItem);
        nextItemButton.setEnabled(false);
        nextItemButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(nextItemButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.primaryTint, null));

        prevItemButton = findViewById(ViewResourceIds.speechPrevItem);
        prevItemButton.setEnabled(false);
        prevItemButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(prevItemButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.primaryTint, null));

        colorButton = findViewById(ViewResourceIds.speechHighlight);
        colorButton.setEnabled(false);
        colorButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(colorButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.secondaryTint, null));

        nextPageButton = findViewById(ViewResourceIds.speechNextPage);
        nextPageButton.setEnabled(false);
        nextPageButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(nextPageButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.secondaryTint, null));

        prevPageButton = findViewById(ViewResourceIds.speechPrevPage);
        prevPageButton.setEnabled(false);
        prevPageButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(prevPageButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.secondaryTint, null));

        settingsButton = findViewById(ViewResourceIds.speechSettings);
        settingsButton.setEnabled(false);
        settingsButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(settingsButton, ResourcesCompat.getColorStateList(getResources(), ColorIds.secondaryTint, null));

        progressBar = findViewById(ViewResourceIds.speechProgress);
    }

    /**
     * A page change happens only for an index in 0..pageCount-1 that differs from the current
     * page, or when no list is loaded yet; it reloads items and resets the item. Any differing
     * item is then applied, and -1 clears the selection. Example: on page 1 at item 3,
     * selectPage(2, 0) loads page 2, selects item 0 and scrolls it to the top, then replays if
     * speaking.
     */
    private void selectPage(int page, int item)
    {
        boolean different = false;

        if ((currentPage != page || items == null) &&
                page >= 0 && page < pageCount)
        {
            currentPage = page;
            currentItem = -1;

            items = getItemsForPage(currentPage);
            different = true;

            titleView.setText(library.getEngineSettingsOwner().getPageLabel(getContext(), currentPage, spreadMode, " - "));
        }

        if (currentItem != item)
        {
            currentItem = item;
            different = true;
        }

        if (different)
        {
            adapter.notifyDataSetChanged();

            if (currentItem != -1)
            {
                // An item at or above the first visible row is scrolled to the top. One at or
                // below the last visible row is placed so its top sits one first-row height above
                // the list's bottom.
                if (currentItem <= listView.getFirstVisiblePosition())
                {
                    listView.setSelectionFromTop(currentItem, 0);
                }
                else if (currentItem >= listView.getLastVisiblePosition())
                {
                    View itemView;
                    int itemTop = 0;
                    if (listView.getChildCount() > 0 &&
                            (itemView = listView.getChildAt(0)) != null)
                    {
                        itemTop = itemView.getHeight();
                    }

                    listView.setSelectionFromTop(currentItem, listView.getHeight() - itemTop);
                }

                // When not speaking, DownloadManager.reset() runs instead. With no item selected,
                // neither branch runs.
                if (speaking)
                    playCurrent();
                else
                    DownloadManager.reset();
            }

            updateButtons();

            listener.onPageChanged(this);
        }
    }

    /**
     * True only for type 1 Flags whose range is exactly "range1". Every other type, and type 1
     * without a range, is not speakable.
     */
    public static boolean isSpeakable(Flags asset)
    {
        if (asset.getType() != 1)
            return false;

        if (asset.hasRange())
        {
            if (asset.getRange().equals("range1"))
                return true;
        }

        return false;
    }

    /**
     * False with no selection. At the last item of a page it depends on a later page with items;
     * there is no wraparound.
     */
    private boolean hasNextItem()
    {
        if (currentItem >= 0 && items != null)
        {
            if (currentItem == items.size() - 1)
            {
                return findNextPageWithItems(currentPage, false) != -1;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    private boolean hasPrevItem()
    {
        if (currentItem >= 0 && items != null)
        {
            if (currentItem == 0)
            {
                return findPrevPageWithItems(currentPage, false) != -1;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Goes through getItems, so the first call for a page builds its PageItems and extracts their
     * text with the engine.
     */
    private boolean hasItems(int page) {
        List<PageItem> items = getItemsForPage(page);
        return items != null && items.size() > 0;
    }

    /**
     * Creates the engine once from the book language, page direction, display mode and tables;
     * resolution is used only at creation. On failure, any partly built engine is released and
     * null is returned, so the next call tries again.
     */
    private static MeCL obtainEngine(int resolution)
    {
        if (engine == null)
        {
            try
            {
                String language = ReaderSettings.getInstance().getBookLanguage();
                int direction = ReaderSettings.getInstance().getPageDirection();
                int caligraphic = ReaderSettings.getInstance().getDisplayMode();
                MeCLTables tables = ReaderSettings.getInstance().getEngineSettingsOwner().getTablesB();

                engine = new MeCL(language, resolution, direction, caligraphic, tables);
                engine.initializeDoc();

                Bookform bookform = new Bookform(engine.loadMccBookform());
                engine.updateBookform(bookform);
            }
            catch (Exception e)
            {
                if (engine != null)
                {
                    engine.release();
                    engine = null;
                }
            }
        }

        return engine;
    }

    /**
     * Searches the pages after pageNumber, then, with rollOver, pages 0 up to pageNumber-1;
     * pageNumber itself is never returned. Example: four pages with items only on page 0 and
     * pageNumber 2 give -1 without rollOver and 0 with it. pageNumber -1 starts the search at page
     * 0.
     */
    private int findNextPageWithItems(int pageNumber, boolean rollOver) {
        for (int i = pageNumber + 1; i < pageCount; ++i) {
            if (hasItems(i))
                return i;
        }

        if (rollOver) {
            for (int i = 0; i < pageNumber; ++i) {
                if (hasItems(i))
                    return i;
            }
        }

        return -1;
    }

    /**
     * Mirror of findNextPageWithItems: it searches backwards to page 0, then, with rollOver, from
     * the last page down to pageNumber+1.
     */
    private int findPrevPageWithItems(int pageNumber, boolean rollOver) {
        for (int i = pageNumber - 1; i >= 0; --i) {
            if (hasItems(i))
                return i;
        }

        if (rollOver) {
            for (int i = pageCount - 1; i > pageNumber; --i) {
                if (hasItems(i))
                    return i;
            }
        }

        return -1;
    }

    private List<PageItem> getItemsForPage(int page) {
        return pageLoaders == null || page < 0 || page >= pageCount ? null : pageLoaders[page].getItems();
    }

    public static void releaseEngine()
    {
        if (engine != null)
        {
            engine.release();
            engine = null;
        }
    }

    /**
     * Advances within the page, or moves to the first item of the next page with items. selectPage
     * then replays it if speaking. Past the last such page, playback stops and the listener is
     * told it was not a user action. Nothing happens without a selected item.
     */
    public void nextItem()
    {
        if (currentPage != -1 && currentItem != -1)
        {
            if (items != null)
            {
                if (currentItem + 1 < items.size())
                {
                    selectPage(currentPage, currentItem + 1);
                }
                else
                {
                    int newPage = findNextPageWithItems(currentPage, false);
                    if (newPage != -1) {
                        selectPage(newPage, 0);
                    }
                    else
                    {
                        speaking = false;

                        listener.onStop(this, false);

                        adapter.notifyDataSetChanged();
                        updateButtons();
                    }
                }
            }
        }
    }

    /**
     * Moves back within the page, or to the last item of the previous page with items; past the
     * first such page, playback stops the same way as in nextItem.
     */
    public void prevItem()
    {
        if (currentPage != -1 && currentItem != -1)
        {
            if (items != null)
            {
                if (currentItem - 1 >= 0)
                {
                    selectPage(currentPage, currentItem - 1);
                }
                else
                {
                    int newPage = findPrevPageWithItems(currentPage, false);
                    if (newPage != -1) {
                        List<PageItem> items = getItemsForPage(newPage);
                        if (items != null)
                            selectPage(newPage, items.size() - 1);
                    }
                    else
                    {
                        speaking = false;

                        listener.onStop(this, false);

                        adapter.notifyDataSetChanged();
                        updateButtons();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless an item in range is selected; otherwise marks playback as running and
     * hands the item's Flags to the listener.
     */
    public void playCurrent()
    {
        if (listener != null && items != null)
        {
            if (currentItem >= 0 && currentItem < items.size())
            {
                speaking = true;

                PageItem item = items.get(currentItem);

                listener.onItemSpeak(this, item.asset);

                updateButtons();
            }
        }
    }

    /**
     * The play button is always enabled, and its icon and description follow speaking. The item
     * and page buttons depend on neighbouring items or pages, without wraparound.
     */
    public void updateButtons()
    {
        speakButton.setEnabled(true);
        if (speaking)
        {
            speakButton.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.icSpeechPause));
            speakButton.setContentDescription(getResources().getString(ResourceIdTable.speechStop));
        }
        else
        {
            speakButton.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.icSpeechPlay));
            speakButton.setContentDescription(getResources().getString(ResourceIdTable.speechStart));
        }

        nextItemButton.setEnabled(hasNextItem());
        prevItemButton.setEnabled(hasPrevItem());

        colorButton.setEnabled(true);
        nextPageButton.setEnabled(findNextPageWithItems(currentPage, false) != -1);
        prevPageButton.setEnabled(findPrevPageWithItems(currentPage, false) != -1);

        settingsButton.setEnabled(true);
    }

    /**
     * Returns null when there is no list or no selected item.
     */
    public String getCurrentAssetId()
    {
        if (items != null && currentItem != -1)
        {
            PageItem item = items.get(currentItem);
            if (item != null)
                return item.asset.getId();
        }

        return null;
    }

    public int getCurrentPageIndex()
    {
        return currentPage;
    }
    public boolean getSpreadMode()
    {
        return spreadMode;
    }

    @Override
    public void onClick(View view)
    {
        // Each button is matched by its view id in turn; an id that matches none is ignored.
        int id = view.getId();
        if (id == ViewResourceIds.speechPlay)
        {
            if (listener != null)
            {
                // With a selection, the button toggles playback. speaking is cleared before
                // canStop is asked, and set before onSpeechStart. Without a selection, the first
                // item of the current page is selected and played.
                if (currentItem != -1)
                {
                    if (speaking)
                    {
                        speaking = false;

                        if (listener.canStop(this))
                            listener.onResume(this);
                        else
                            listener.onStop(this, true);
                    }
                    else
                    {
                        if (listener.canStart(this))
                        {
                            speaking = true;

                            listener.onSpeechStart(this);
                        }
                        else
                        {
                            playCurrent();
                        }
                    }
                }
                else
                {
                    selectPage(currentPage, 0);
                    playCurrent();
                }

                updateButtons();
            }
        }
        else if (id == ViewResourceIds.speechPrevItem)
        {
            prevItem();
        }
        else if (id == ViewResourceIds.speechNextItem)
        {
            nextItem();
        }
        else if (id == ViewResourceIds.speechHighlight)
        {
            // Only the flag and the button's icon and tint change here; nothing else in this view
            // reads highlightMode.
            highlightMode = !highlightMode;
            if (highlightMode) {
                colorButton.setImageResource(DrawableIds.icHighlightOn);
                ColorStateList color = ResourceHelper.getColorStateList(getContext(), ColorIds.primaryTint);
                ImageViewCompat.setImageTintList(colorButton, color);
            } else {
                colorButton.setImageResource(DrawableIds.icHighlightOff);
                ColorStateList color = ResourceHelper.getColorStateList(getContext(), ColorIds.secondaryTint);
                ImageViewCompat.setImageTintList(colorButton, color);
            }
        }
        else if (id == ViewResourceIds.speechNextPage)
        {
            // Page buttons jump to item 0 of the neighbouring page with items, with no wraparound.
            int nextPage = findNextPageWithItems(currentPage, false);
            if (nextPage != -1)
                selectPage(nextPage, 0);
        }
        else if (id == ViewResourceIds.speechPrevPage)
        {
            int prevPage = findPrevPageWithItems(currentPage, false);
            if (prevPage != -1)
                selectPage(prevPage, 0);
        }
        else if (id == ViewResourceIds.speechSettings)
        {
            Context context = getContext();
            // The settings dialog needs a FragmentManager, so it opens only when the view's
            // context is an AppCompatActivity, with this view wrapped in a ViewerHolder as its
            // listener.
            if (context instanceof AppCompatActivity) {
                TextSizeDialogFragment dialog = new TextSizeDialogFragment();
                dialog.setListener(new ViewerHolder(this));
                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "SpeechViewerSettings");
            }
        }
    }

    /**
     * Releases the shared static engine and unregisters and drops every loader. After this,
     * getItemsForPage returns null for every page until open runs again.
     */
    public void releaseLoaders() {
        releaseEngine();

        if (pageLoaders != null) {
            for (int i = 0; i < pageLoaders.length; ++i) {
                if (pageLoaders[i] != null) {
                    pageLoaders[i].release();
                    pageLoaders[i] = null;
                }
            }

            pageLoaders = null;
        }
    }

    /**
     * Sets the library, mode and target asset, and creates and starts one loader per page. Load
     * events reach loadCallback only through handler.post, so the currentPage set below is in
     * place before the first page selection. The progress bar stays visible until loadCallback
     * reveals the list.
     */
    public void open(int startPage, boolean spreadMode, String assetId) {
        ReaderSettings library = ReaderSettings.getInstance();
        this.library = library;

        this.spreadMode = spreadMode;
        this.assetId = assetId;
        pageCount = library.getEngineSettingsOwner().getCount(this.spreadMode);

        pageLoaders = new PageLoader[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            pageLoaders[i] = new PageLoader(i, this.spreadMode, loadCallback);
            pageLoaders[i].load();
        }

        currentPage = startPage;

        progressBar.setVisibility(VISIBLE);
    }

    public boolean isSpeaking()
    {
        return speaking;
    }
}
