/*
 * Renders a mixed list in four row kinds: a large latest-issue card with read, download and
 * purchase actions, category section headers with a see-more button, issue tiles, and a spacer
 * footer. Each item's view-type int drives both onCreateViewHolder and onBindViewHolder, which
 * test it in the same order, so any value other than details, section or featured becomes a
 * footer. Taps are turned into bundles and handed to the navigator. Store contents, the
 * subscription preference and the purchase records decide which actions the card shows, and a
 * static flag limits the card's automatic expansion to its first bind.
 */
package app.issuelist;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.base.LayoutUtils;
import app.core.AppContextHolder;
import app.core.Preferences;
import app.issuelist.IssueListFragment.ListItem;
import app.issuelist.IssueListFragment.ViewType;
import app.model.Issue;
import app.navigation.ArticleNavigator;
import app.storage.PurchaseUtils;
import app.store.AppStore;
import app.store.Catalog;
import app.widget.ExpandListener;
import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

class IssueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<ListItem> items;
    private final Context context;
    private final ArticleNavigator listener;

    /**
     * Must be set before a latest-issue card is bound, because bind reads its x and y without a
     * null check.
     */
    private Point screenSize;

    /**
     * Static, so it is shared by every adapter instance and stays false for the rest of the
     * process once any card has been bound.
     */
    private static boolean firstExpand = true;

    /**
     * Optional; when it is null, bind leaves the expandable layout's existing listener unchanged.
     */
    private ExpandListener expandListener = null;

    IssueListAdapter(Context context, List<ListItem> items, ArticleNavigator listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Indexes straight into the list, so callers must pass a position from 0 to getItemCount() -
     * 1.
     */
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's int value is the view type, so the same ViewType checks serve both creation
        // and binding.
        return getItem(position).getType().getValue();
    }

    public void setScreenSize(Point screenSize) {
        this.screenSize = screenSize;
    }

    public void setExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch order mirrors onCreateViewHolder; each cast relies on the holder having been
        // created for the same view type.
        if (ViewType.isIssueDetails(getItemViewType(position))) {
            ((LatestIssueViewHolder) holder).bind(position);
        } else if (ViewType.isSection(getItemViewType(position))) {
            ((SectionViewHolder) holder).bind(position);
        } else if (ViewType.isFeatured(getItemViewType(position))) {
            ((IssueViewHolder) holder).bind(position);
        } else {
            ((FooterViewHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (ViewType.isIssueDetails(viewType)) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_latest_issue, parent, false);
            return new LatestIssueViewHolder(view);
        } else if (ViewType.isSection(viewType)) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_featured_section, parent, false);
            return new SectionViewHolder(view);
        } else if (ViewType.isFeatured(viewType)) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_back_issue, parent, false);
            return new IssueViewHolder(view);
        } else {
            // Every other type value, Footer included, gets a footer row.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_latest_issue_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only the card and tile holders carry images and texts to clear; section and footer
        // holders are fully rebound each time.
        if (holder instanceof LatestIssueViewHolder) {
            ((LatestIssueViewHolder) holder).reset();
        } else if (holder instanceof IssueViewHolder) {
            ((IssueViewHolder) holder).reset();
        }
        super.onViewRecycled(holder);
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View footerView;

        FooterViewHolder(View itemView) {
            super(itemView);

            footerView = itemView.findViewById(R.id.footerContent);
        }

        public void bind(int position) {
            // The item's position field is used as the footer height in pixels, so footer items
            // must be built with the int constructor; a value of 120 gives a full-width spacer
            // 120px tall.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    getItem(position).getPosition());
            footerView.setLayoutParams(params);
        }
    }

    private class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View containerView;
        private ImageView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private View spaceView;

        IssueViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            coverView = itemView.findViewById(R.id.image_cover);
            containerView = itemView.findViewById(R.id.layout_container);
            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_sub);
            spaceView = itemView.findViewById(R.id.view_space);

            reset();
        }

        public void bind(int position) {
            Issue issue = getItem(position).getIssueData();
            if (issue != null) {
                // The whole list item is kept as the tag, not just the issue id, because onClick
                // also needs its category.
                itemView.setTag(getItem(position));
                AppApplication.getImageLoader().load(issue.getCoverUrl(), issue.getPublishDate(), coverView);

                titleView.setText(issue.getTitle());
                issue.applyLayout(containerView, subtitleView, spaceView);
            }
        }

        void reset() {
            coverView.setImageDrawable(null);
            titleView.setText(null);
            subtitleView.setText(null);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Items of this type must carry both issue and category data, and the tag is only
                // set when bind found issue data.
                ListItem item = (ListItem)view.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("parentName", item.getCategoryData().getName());
                bundle.putString("categoryId", item.getCategoryData().getId());
                bundle.putString("issueId", item.getIssueData().getIssueId());

                View image = view.findViewById(R.id.image_cover);
                // This is the same detail code 3 the back-issue grid uses, with this row's cover
                // passed as the view argument.
                listener.openDetailScreen(3, bundle, image);
            }
        }
    }

    private class LatestIssueViewHolder extends RecyclerView.ViewHolder {
        View leftSpace;
        View rightSpace;
        ImageView coverView;
        AppCompatButton subButton;
        AppCompatButton mainButton;
        AppCompatButton purchaseButton;
        TextView titleView;
        TextView summaryView;
        TextView descriptionView;
        TextView chaptersView;

        LatestIssueViewHolder(View itemView) {
            super(itemView);

            leftSpace = itemView.findViewById(R.id.view_space_left);
            rightSpace = itemView.findViewById(R.id.view_space_right);
            coverView = itemView.findViewById(R.id.image_cover);

            subButton = itemView.findViewById(R.id.button_action_sub);
            mainButton = itemView.findViewById(R.id.button_action_main);
            purchaseButton = itemView.findViewById(R.id.button_action_purchase);

            titleView = itemView.findViewById(R.id.text_title);
            summaryView = itemView.findViewById(R.id.text_summary);
            descriptionView = itemView.findViewById(R.id.text_description);
            chaptersView = itemView.findViewById(R.id.text_chapters);

            reset();
        }

        /**
         * Returns true as soon as any entry in the store's purchase map is not marked purchased,
         * and false for a null map. With entries A (bought) and B (not bought), the loop stops at
         * B and returns true.
         */
        private boolean hasUnpurchasedIssues() {
            boolean result = false;

            AppStore store = AppStore.getInstance();
            LinkedHashMap<String, Catalog.PurchaseList.PurchaseEntry> products = store.getPurchases();
            if (products != null) {
                for (Catalog.PurchaseList.PurchaseEntry entry : products.values()) {
                    if (!PurchaseUtils.isPurchased(entry.getId())) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }

        public void bind(int position) {
            // A row without issue data is left as it was, with nothing cleared or hidden.
            final Catalog.IssueList.IssueRecord issue = getItem(position).getIssueData();
            if (issue != null) {
                // Address the main button and secondary button visibility
                boolean isSubscribed = Preferences.getInstance().isSubscribed();
                // An issue counts as owned if it was bought on its own or the user has a
                // subscription; owned issues get a read button that navigates with code 2.
                if (PurchaseUtils.isPurchased(issue.getIssueId()) || isSubscribed) {
                    mainButton.setVisibility(View.VISIBLE);
                    mainButton.setText(R.string.action_read);
                    mainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("issueId", issue.getIssueId());
                                listener.onNavigate(2, bundle);
                            }
                        }
                    });

                    // Display appropriate secondary button
                    subButton.setText(R.string.action_download);
                    // The download button is only offered while the viewer manager has no local
                    // copy; it navigates with code 3.
                    if (!AppApplication.getViewerManager().isDownloaded(issue.getIssueId())) {
                        subButton.setVisibility(View.VISIBLE);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(3, bundle);
                                }
                            }
                        });
                    } else {
                        subButton.setVisibility(View.GONE);
                    }

                    // Address the visibility of purchase button
                    if (!isSubscribed && hasUnpurchasedIssues()) {
                        // Even when the issue is owned, a purchase button with code 8 stays on
                        // offer to non-subscribers while some product remains unbought;
                        // subscribers never see it in this branch.
                        purchaseButton.setVisibility(View.VISIBLE);
                        purchaseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(8, bundle);
                                }
                            }
                        });
                    } else {
                        purchaseButton.setVisibility(View.GONE);
                    }
                } else {
                    // Not owned: the main button is hidden and the secondary button becomes the
                    // read action.
                    mainButton.setVisibility(View.GONE);
                    subButton.setVisibility(View.VISIBLE);

                    // Display appropriate buttons
                    String productId = AppStore.getInstance().getProductId(issue.getIssueId());
                    // A product id with full access makes the secondary button a full read (code
                    // 2); a missing product id or any other product falls back to the trial read
                    // (code 1).
                    if (productId != null && Issue.isFullAccess(productId)) {
                        subButton.setText(R.string.action_read);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(2, bundle);
                                }
                            }
                        });
                    } else {
                        subButton.setText(R.string.action_read_trial);
                        subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(1, bundle);
                                }
                            }
                        });
                    }

                    purchaseButton.setVisibility(View.VISIBLE);
                    // Free issues show the get label and priced ones the purchase label; both
                    // navigate with code 8.
                    purchaseButton.setText(issue.isFree() ? R.string.action_get : R.string.action_purchase);
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("issueId", issue.getIssueId());
                                listener.onNavigate(8, bundle);
                            }
                        }
                    });
                }

                // Show side spacing in landscape
                if (screenSize.x > screenSize.y) {
                    // Bind only turns the spacers on; reset is what hides them again.
                    leftSpace.setVisibility(View.VISIBLE);
                    rightSpace.setVisibility(View.VISIBLE);
                }

                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            Bundle bundle = new Bundle();
                            // The cover opens detail code 0 with the latest tab's name as parent,
                            // plus the title, cover url and publish date, and it passes the tapped
                            // cover view along.
                            bundle.putString("parentName", AppContextHolder.getInstance().getContext().getString(R.string.tab_name_latest));
                            bundle.putString("issueTitle", issue.getTitle());
                            bundle.putString("url", issue.getCoverUrl());
                            bundle.putString("date", issue.getPublishDate());
                            listener.openDetailScreen(0, bundle, view);
                        }
                    }
                });

                // Sizes the cover from the screen width and height before the thumbnail is loaded
                // into it.
                LayoutUtils.layoutGridItem(screenSize.x, screenSize.y, coverView);

                AppApplication.getImageLoader().loadThumbnail(issue.getCoverUrl(), issue.getPublishDate(), coverView);

                titleView.setText(issue.getTitle());
                summaryView.setText(issue.getSummary());
                // Only the description needs a context, which the adapter keeps from its
                // constructor.
                descriptionView.setText(issue.getDescription(context));

                String chapters = issue.getChapters();
                if (TextUtils.isEmpty(chapters)) {
                    // Hides the whole chapters block, not just the text, when there are no
                    // chapters. The other branch makes it visible again.
                    itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
                    chaptersView.setText(chapters);
                }

                // Don't auto-expand when any category has issues
                LinkedHashMap<String, Catalog.CategoryList.CategoryEntry> categories = AppStore.getInstance().getCategories();
                if (categories != null) {
                    for (Catalog.CategoryList.CategoryEntry entry : categories.values()) {
                        // Each category's issues are fetched only to test for emptiness, and one
                        // non-empty category is enough to clear the flag. For example, categories
                        // holding 0 and 3 issues give no auto-expand.
                        ArrayList<Catalog.IssueList.IssueRecord> data = AppStore.getInstance().getIssues(entry.getId(), false);
                        if (data.size() > 0) {
                            firstExpand = false;
                        }
                    }
                }

                ExtendedExpandableLayout layout = itemView.findViewById(R.id.layout_expandable);
                if (expandListener != null) {
                    layout.setOnExpandListener(expandListener);
                }
                // The flag is passed as it stands after the category check, so the card starts
                // expanded only on the first bind in the process, and only when every category's
                // issue list is empty.
                LayoutUtils.bindExpandToggle(layout, itemView.findViewById(R.id.button_expand_collapse), firstExpand);

                // Only the first bind may auto-expand
                firstExpand = false;
            }
        }

        void reset() {
            // Spacers are hidden here and shown again by bind only in landscape; button and
            // chapter visibility are not touched because bind sets them whenever it has issue
            // data.
            leftSpace.setVisibility(View.GONE);
            rightSpace.setVisibility(View.GONE);
            coverView.setImageDrawable(null);
            titleView.setText(null);
            summaryView.setText(null);
            descriptionView.setText(null);
            chaptersView.setText(null);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        AppCompatButton seeMoreButton;

        SectionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_title);
            seeMoreButton = itemView.findViewById(R.id.button_see_more);
        }

        public void bind(int position) {
            final Catalog.CategoryList.CategoryEntry entry = getItem(position).getCategoryData();
            titleView.setText(entry.getName());

            // The category id rides on the button's tag, so the click handler reads it from the
            // tapped view and navigates with code 6.
            seeMoreButton.setTag(entry.getId());
            seeMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryId", (String)view.getTag());
                    listener.onNavigate(6, bundle);
                }
            });
        }
    }
}
