/*
 * A paged tips dialog. onCreate picks a compact style on small, low-density screens.
 * onCreateDialog builds the tip pages from the "type" argument plus the reader settings, and adds
 * one trailing footer page. onCreateView wires a ViewPager, a dot indicator and skip/next buttons
 * to that page set. This order matters: the pager adapter reads pageSet, which exists only after
 * onCreateDialog. Outside touches and the back key do not close the dialog; only the skip button
 * and the footer button, both using closeClickListener, do. When the view is torn down, the page
 * type is reported to the callback with RESULT_OK.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.util.DisplayUtils;

import jp.co.dalvozo.common.widgets.MrswOverScrollViewPager;
import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.StyleResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class TipDialogFragment extends BaseDialogFragment {

    /**
     * Built in onCreateDialog. The inner adapter reads it on every call.
     */
    private PageSet pageSet;
    /**
     * Read from arguments in onCreateDialog and sent back in onDestroyView.
     */
    private int pageType;

    private ViewPager viewPager;
    private MrswPositionDot dotIndicator;
    private Button skipButton;
    private Button nextButton;

    /**
     * Set in onCreate. When true, the fixed dialog width is never applied.
     */
    private boolean useCompactStyle = false;

    /**
     * Returning true consumes the back key's release, which is the event the dialog would act on,
     * so back does not close it. Key presses and all other keys pass through.
     */
    private static boolean isBackKeyUp(DialogInterface dialog, int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
    }

    public static TipDialogFragment newInstance(Bundle args) {
        TipDialogFragment fragment = new TipDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Moves one page forward with animation. The button is hidden on the last page, so it is never
     * used to go past the end.
     */
    private void onNextClicked(View v) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In normal style the width comes from a dimension resource. In compact style the size is
        // left to the compact theme.
        if (useCompactStyle == false) {
            int dialogWidth = getResources().getDimensionPixelSize(DimenResourceIds.tipDialogWidth);
            applyDialogSize(getDialog(), dialogWidth);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (useCompactStyle == false) {
            int dialogWidth = getResources().getDimensionPixelSize(DimenResourceIds.tipDialogWidth);
            applyDialogSize(getDialog(), dialogWidth);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must be called before the dialog is created, which is why this happens in
        // onCreate.
        useCompactStyle = DisplayUtils.isSmallLowDensity(getContext());
        if (useCompactStyle) {
            setStyle(STYLE_NO_TITLE, StyleResourceIds.compactDialogStyle);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<PageInfo> pages = new ArrayList<>();

        // A missing argument gives 0, which falls to the branch with no tip pages.
        pageType = getArguments().getInt("type", 0);
        switch (pageType) {
            case 1:
                // Type 1 includes its first page only when getPageDirection returns 3. For
                // example, with direction 3 there are 4 tip pages plus the footer, so 5 pager
                // pages; otherwise there are 4.
                if (ReaderSettings.getInstance().getPageDirection() == 3) {
                    pages.add(new PageInfo(DrawableResourceIds.tip1Page1Image, ResourceIdTable.tip1Page1Title, ResourceIdTable.tip1Page1Description));
                }
                pages.add(new PageInfo(DrawableResourceIds.tip1Page2Image, ResourceIdTable.tip1Page2Title, ResourceIdTable.tip1Page2Description));
                pages.add(new PageInfo(DrawableResourceIds.tip1Page3Image, ResourceIdTable.tip1Page3Title, ResourceIdTable.tip1Page3Description));
                pages.add(new PageInfo(DrawableResourceIds.tip1Page4Image, ResourceIdTable.tip1Page4Title, ResourceIdTable.tip1Page4Description));
                break;
            case 2:
                pages.add(new PageInfo(DrawableResourceIds.tip2Page1Image, ResourceIdTable.tip2Page1Title, ResourceIdTable.tip2Page1Description));
                pages.add(new PageInfo(DrawableResourceIds.tip2Page2Image, ResourceIdTable.tip2Page2Title, ResourceIdTable.tip2Page2Description));
                break;
            case 3:
                // A side index of 0 picks the standard images and any other value picks the
                // alternate ones. Titles and descriptions are the same either way.
                if (ReaderSettings.getInstance().getEngineSettingsOwner().getSideIndex() == 0) {
                    pages.add(new PageInfo(DrawableResourceIds.tip3Page1Image, ResourceIdTable.tip3Page1Title, ResourceIdTable.tip3Page1Description));
                    pages.add(new PageInfo(DrawableResourceIds.tip3Page2Image, ResourceIdTable.tip3Page2Title, ResourceIdTable.tip3Page2Description));
                } else {
                    pages.add(new PageInfo(DrawableResourceIds.tip3Page1ImageAlt, ResourceIdTable.tip3Page1Title, ResourceIdTable.tip3Page1Description));
                    pages.add(new PageInfo(DrawableResourceIds.tip3Page2ImageAlt, ResourceIdTable.tip3Page2Title, ResourceIdTable.tip3Page2Description));
                }
                break;
            // Type 0 or an unknown type leaves the list empty, so the pager shows only the footer
            // and the indicator has a count of 1.
            case 0: default:
                break;
        }
        FooterInfo footer = new FooterInfo(ResourceIdTable.tipFooterTitle, ResourceIdTable.tipFooterButtonLabel);

        pageSet = new PageSet(pages, footer);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener((DialogInterface dialog1, int keyCode, KeyEvent event) -> isBackKeyUp(dialog1, keyCode, event));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(LayoutResourceIds.dialogTip, container);

        TipPagerAdapter adapter = new TipPagerAdapter();
        MrswOverScrollViewPager viewHolder = layout.findViewById(ViewResourceIds.tipPager);
        // The pager is held inside an over-scroll wrapper, and the ViewPager itself is taken from
        // it.
        viewPager = (ViewPager)viewHolder.getOverScrollView();
        viewPager.setAdapter(adapter);

        dotIndicator = layout.findViewById(ViewResourceIds.positionDot);
        // The count includes the footer page, so it is the number of tips plus 1.
        dotIndicator.setCount(adapter.getCount());

        skipButton = layout.findViewById(ViewResourceIds.skipButton);
        // closeClickListener is inherited. The footer page's button uses it too.
        skipButton.setOnClickListener(closeClickListener);

        nextButton = layout.findViewById(ViewResourceIds.nextButton);
        nextButton.setOnClickListener(this::onNextClicked);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                dotIndicator.setCurrentPosition(position);

                // This relies on the indicator's child count matching the pager's page count. For
                // example, with 3 tips, positions run 0 to 3 and both buttons hide at 3. INVISIBLE
                // keeps their layout space. onPageSelected fires only on page changes, so the
                // first page shown keeps the buttons' initial visibility.
                int visibility = (position == dotIndicator.getChildCount() - 1) ? View.INVISIBLE : View.VISIBLE;
                skipButton.setVisibility(visibility);
                nextButton.setVisibility(visibility);
            }
        });

        return layout;
    }

    @Override
    public void onDestroyView() {
        // This runs before super and on every view teardown, whichever way the dialog was closed.
        if (callback != null) {
            Bundle result = new Bundle();
            result.putInt("type", pageType);
            callback.onResult(result, Activity.RESULT_OK);
        }

        super.onDestroyView();
    }

    /**
     * Resource ids for the footer page's title and button label.
     */
    public static class FooterInfo {
        private int titleRes;
        private int buttonRes;

        public FooterInfo(int titleRes, int buttonRes) {
            this.titleRes = titleRes;
            this.buttonRes = buttonRes;
        }
    }

    /**
     * Resource ids for one tip page's image, title and description.
     */
    public static class PageInfo {
        private int iconRes;
        private int titleRes;
        private int descriptionRes;

        public PageInfo(int iconRes, int titleRes, int descriptionRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }
    }

    /**
     * Holds the list passed in, not a copy of it. The adapter indexes into it directly.
     */
    public static class PageSet {
        private List<PageInfo> pages;
        private FooterInfo footer;

        public PageSet(List<PageInfo> pages, FooterInfo footer) {
            this.pages = pages;
            this.footer = footer;
        }
    }

    /**
     * An inner class, so it reads the enclosing dialog's pageSet and closeClickListener.
     */
    private class TipPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One extra position for the footer page.
            return pageSet.pages.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root View, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // Only the final position reaches this branch. For example, with 2 tips, positions 0
            // and 1 are tips and 2 is the footer.
            if (position >= pageSet.pages.size()) {
                // Footer page after the last tip
                view = View.inflate(getContext(), LayoutResourceIds.tipFooterPage, null);
                ((TextView)view.findViewById(ViewResourceIds.tipTitle)).setText(
                        pageSet.footer.titleRes);
                // This local variable shadows the skipButton field. It is the footer's own close
                // button.
                Button skipButton = (Button)view.findViewById(ViewResourceIds.tipFooterButton);
                skipButton.setOnClickListener(closeClickListener);
                skipButton.setText(pageSet.footer.buttonRes);
            } else {
                view = View.inflate(getContext(), LayoutResourceIds.tipPage, null);
                PageInfo page = getPageInfo(position);
                ((ImageView)view.findViewById(ViewResourceIds.tipImage)).setImageResource(page.iconRes);
                ((TextView)view.findViewById(ViewResourceIds.tipTitle)).setText(
                        page.titleRes);
                ((TextView)view.findViewById(ViewResourceIds.tipDescription)).setText(
                        page.descriptionRes);
            }
            // The view must be added to the container and returned as its key so isViewFromObject
            // matches it and destroyItem can remove it.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the View itself, so it can be removed directly.
            container.removeView((View)object);
        }

        /**
         * Valid only for positions 0 to pages.size() - 1. The footer position is handled before
         * this is called.
         */
        public PageInfo getPageInfo(int position) {
            return pageSet.pages.get(position);
        }
    }
}
