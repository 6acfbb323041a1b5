/*
 * RecyclerView adapter that turns a list of IssueListFragment.ListItem entries into three kinds of
 * rows: a section header with a see-more button, article cards, and back-issue cards whose action
 * buttons depend on purchase state. Each row's int view type comes from its ListItem.
 * onCreateViewHolder and onBindViewHolder must map each type to the same holder class, because
 * binding casts the holder without checking. The item list is held by reference, so the owner
 * edits it and then notifies the adapter. setScreenSize must be called before any back-issue card
 * binds, and every click becomes an ArticleNavigator call with an int code and a Bundle.
 */
package app.ui.issues;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

import app.base.LayoutUtils;
import app.storage.PurchaseUtils;
import app.store.AppStore;
import app.store.Catalog;
import app.core.AppContextHolder;
import app.issuelist.IssueListFragment;
import app.model.Issue;
import app.navigation.ArticleNavigator;

class IssueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/* ============================================================================================================== *
	 * Fields
	 * ============================================================================================================== */

	private final Context          		    context;
	/**
	 * May be null; every click handler checks it before navigating, so rows still bind and show
	 * without a navigator.
	 */
	private final ArticleNavigator          listener;
	/**
	 * Stored as given, not copied: the owner's later clear and add calls are what this adapter
	 * shows once notifyDataSetChanged runs.
	 */
	private final List<IssueListFragment.ListItem> items;

    /**
     * BackIssueViewHolder.bind reads x and y from this field, so it must be set to a non-null
     * Point before any back-issue row binds.
     */
    private Point screenSize;

	/**
	 * Shared by all back-issue rows: only the first back-issue bind in this adapter's lifetime can
	 * open its expandable section, and only when that issue has no recorded reads.
	 */
	private boolean expandDefault = true;

	/* ============================================================================================================== *
	 * Constructors
	 * ============================================================================================================== */

	IssueListAdapter(Context context, List<IssueListFragment.ListItem> items, ArticleNavigator listener) {
		super();
        
		// Store Parameters
		this.context  = context;
		this.items 	  = items;
		this.listener = listener;
	}

	/* ============================================================================================================== *
	 * Methods
	 * ============================================================================================================== */

	public IssueListFragment.ListItem getItem(int position) {
		// List.get throws IndexOutOfBoundsException outside 0 to size - 1, so callers must pass
		// positions the RecyclerView currently knows.
		return items.get(position);
	}
	
	public void setScreenSize(Point screenSize) {
		this.screenSize = screenSize;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The ListItem's type value is the int that both onCreateViewHolder and onBindViewHolder
		// use to pick a holder.
		return getItem(position).getType().getValue();
	}

	/**
	 * Section types are bound as FeaturedViewHolder, featured types as ArticleViewHolder, and all
	 * others as BackIssueViewHolder. This must match what onCreateViewHolder created for the same
	 * type, or the cast throws ClassCastException.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		// Bind ViewHolder according to viewType
		if (IssueListFragment.ViewType.isSection(getItemViewType(position))) {
			FeaturedViewHolder featuredVH = (FeaturedViewHolder)vh;
			featuredVH.bind(position);
		} else if (IssueListFragment.ViewType.isFeatured(getItemViewType(position))) {
			ArticleViewHolder articleVH = (ArticleViewHolder)vh;
			articleVH.bind(position);
		} else {
			BackIssueViewHolder issueVH = (BackIssueViewHolder)vh;
			issueVH.bind(position);
		}
	}

	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		View                 v;

		// Issue-details types always get a back-issue card. Otherwise section types get the
		// featured-section layout, featured types get the article layout, and any other type also
		// falls back to the back-issue card.
		if(!IssueListFragment.ViewType.isIssueDetails(viewType)) {
			if (IssueListFragment.ViewType.isSection(viewType)) {
				// attachToRoot is false because RecyclerView attaches the row itself, while
				// inflating against parent still applies its layout params.
				v  = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_featured_section, parent, false);
				vh = new FeaturedViewHolder(v);
			} else if (IssueListFragment.ViewType.isFeatured(viewType)) {
				v  = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_articles, parent, false);
				vh = new ArticleViewHolder(v);
			} else {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue_details, parent, false);
				vh = new BackIssueViewHolder(v);
			}
		}else{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue_details, parent, false);
			vh = new BackIssueViewHolder(v);
		}

		return vh;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder vh) {
		// Clears image and text on the holders that load covers, so a reused row shows nothing of
		// its previous item before the next bind. FeaturedViewHolder is not cleared because its
		// bind rewrites everything it shows.
		if (vh instanceof BackIssueViewHolder) {
			BackIssueViewHolder issueVH = (BackIssueViewHolder) vh;
			issueVH.clear();
		} else if (vh instanceof IssueListAdapter.ArticleViewHolder) {
			ArticleViewHolder articleVH = (ArticleViewHolder) vh;
			articleVH.clear();
		}

		super.onViewRecycled(vh);
	}

	/* ============================================================================================================== *
	 * Member Classes
	 * ============================================================================================================== */

	private class FeaturedViewHolder extends RecyclerView.ViewHolder {

		/* ====================================================================================================== *
		 * Fields
		 * ====================================================================================================== */

        TextView 	    titleText;
        AppCompatButton seeMoreButton;

		/* ====================================================================================================== *
		 * Constructors
		 * ====================================================================================================== */

        FeaturedViewHolder(View v) {
			super(v);

			// Create Subviews
            titleText      = v.findViewById(R.id.text_title);
            seeMoreButton  = v.findViewById(R.id.button_see_more);
		}

		/* ====================================================================================================== *
		 * Methods
		 * ====================================================================================================== */

        public void bind(int position) {
			// Bind Subviews
			titleText.setText(R.string.category_articles);
			// A new listener replaces the previous one on every bind. When clicked, it reads the
			// item at the bind-time position and sends that item's issue title as parentName and its
			// id as issueId with code 7.
			seeMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						Bundle arguments = new Bundle();
						arguments.putString("parentName", getItem(position).getIssueData().getTitle());
						arguments.putString("issueId", getItem(position).getIssueData().getIssueId());
						listener.onNavigate(7, arguments);
					}
				}
			});
		}
	}

	/**
	 * Article card: the whole row is clickable, and the click finds its item through the view tag
	 * set in bind, not through the adapter position.
	 */
	private class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/* ====================================================================================================== *
		 * Fields
		 * ====================================================================================================== */

        private ImageView coverImage;
        private View      containerLayout;
        private TextView  titleText;
        private TextView  subText;
        private View      spaceView;

		/* ====================================================================================================== *
		 * Constructors
		 * ====================================================================================================== */

        ArticleViewHolder(View v) {
			super(v);
            // The holder itself is the row's click listener, registered once here rather than on
            // each bind.
            v.setOnClickListener(this);

			// Create Subviews
			coverImage 	    = v.findViewById(R.id.image_cover);
            containerLayout = v.findViewById(R.id.layout_container);
            titleText 		= v.findViewById(R.id.text_title);
            subText 		= v.findViewById(R.id.text_sub);
            spaceView       = v.findViewById(R.id.view_space);

            // Clear View
			clear();
		}

		/* ====================================================================================================== *
		 * Methods
		 * ====================================================================================================== */

        public void bind(int position) {
            // An item with no section data binds nothing, so the row stays empty after clear() and
            // keeps its old tag.
            Issue article = getItem(position).getSectionData();

            if(article != null) {
				// The tag carries the ListItem to onClick, which receives only the clicked view.
				itemView.setTag(getItem(position));
				AppApplication.getImageLoader().load(article.getCoverUrl(), article.getPublishDate(), coverImage);
				titleText.setText(article.getTitle());
				// The article fills the container, sub text and spacer itself, so their layout
				// rules are kept in Issue rather than here.
				article.applyLayout(containerLayout, subText, spaceView);
			}
        }

		/**
		 * Also called from the constructor, after the subviews are found, so a fresh holder starts
		 * blank. It resets only the cover and the two texts that bind writes directly.
		 */
		void clear() {
			coverImage.setImageDrawable(null);
			titleText.setText(null);
			subText.setText(null);
		}

		/* ====================================================================================================== *
		 * Interface Methods
		 * ====================================================================================================== */

		@Override
		public void onClick(View view) {
            if (listener != null) {
                // The tag is the ListItem stored by bind. parentName is the article title, issueId
                // is the article's parent issue, and index is the article's position within that
                // issue as AppStore reports it.
                IssueListFragment.ListItem item = (IssueListFragment.ListItem)view.getTag();
                Bundle arguments = new Bundle();

                arguments.putString("parentName", item.getSectionData().getTitle());
                arguments.putString("issueId", item.getSectionData().getParentId());
                arguments.putInt("index", AppStore.getInstance().indexOfArticle(item.getSectionData().getParentId(), item.getSectionData().getId()));

                // The cover ImageView inside the clicked row goes to navigateWithView with code 5,
                // together with the arguments.
                View v = view.findViewById(R.id.image_cover);
                listener.openDetailScreen(5, arguments, v);
            }
		}
	}

	/**
	 * Back-issue card with a cover, texts, chapters, an expandable section and two action buttons
	 * whose labels and targets depend on purchase, download and price state.
	 */
	private class BackIssueViewHolder extends RecyclerView.ViewHolder {

		/* ====================================================================================================== *
		 * Fields
		 * ====================================================================================================== */

        View 	        leftSpace;
        View 	        rightSpace;
        ImageView       coverImage;
        AppCompatButton mainButton;
        AppCompatButton subButton;
		TextView 	    titleText;
		TextView 	    summaryText;
		TextView 	    descriptionText;
		TextView 	    chaptersText;

		/* ====================================================================================================== *
		 * Constructors
		 * ====================================================================================================== */

		BackIssueViewHolder(View v) {
			super(v);

			// Create Subviews
			leftSpace       = v.findViewById(R.id.view_space_left);
			rightSpace      = v.findViewById(R.id.view_space_right);
			coverImage      = v.findViewById(R.id.image_cover);
			subButton       = v.findViewById(R.id.button_action_sub);
			mainButton      = v.findViewById(R.id.button_action_main);
			titleText       = v.findViewById(R.id.text_title);
			summaryText     = v.findViewById(R.id.text_summary);
			descriptionText = v.findViewById(R.id.text_description);
			chaptersText    = v.findViewById(R.id.text_chapters);

			// Clear View
			clear();
		}

		/* ====================================================================================================== *
		 * Methods
		 * ====================================================================================================== */

        public void bind(int position) {
			// Final so that the click listeners created below can capture it; each of them sends
			// this issue's id.
			final Catalog.IssueList.IssueRecord issue = getItem(position).getIssueData();

			// Items without issue data leave the card as clear() left it. Otherwise there are
			// three button states. A purchased issue shows read (code 2) and, unless it is already
			// downloaded, download (code 3). A free issue that is not purchased shows read (code
			// 2) and get (code 5). Any other issue shows read-trial (code 1) and purchase (code
			// 8).
			if(issue != null) {
                // Bind Action Button
				if(PurchaseUtils.isPurchased(issue.getIssueId())) {
					mainButton.setVisibility(View.VISIBLE);
					mainButton.setText(R.string.action_read);
					mainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                Bundle arguments = new Bundle();
                                arguments.putString("issueId", issue.getIssueId());
                                listener.onNavigate(2, arguments);
                            }
                        }
                    });

					subButton.setText(R.string.action_download);
					if(AppApplication.getViewerManager().isDownloaded(issue.getIssueId())) {
						// An issue that is already downloaded has its download button hidden
						// entirely.
						subButton.setVisibility(View.GONE);
					} else {
						subButton.setVisibility(View.VISIBLE);
						subButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null) {
									Bundle arguments = new Bundle();
									arguments.putString("issueId", issue.getIssueId());
									listener.onNavigate(3, arguments);
								}
							}
						});
					}
				} else {
					subButton.setVisibility(View.VISIBLE);
					if(issue.isFree()) {
						subButton.setText(R.string.action_read);
						subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle arguments = new Bundle();
                                    arguments.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(2, arguments);
                                }
                            }
                        });

						mainButton.setText(R.string.action_get);
						mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
									Bundle arguments = new Bundle();
									arguments.putString("issueId", issue.getIssueId());
									listener.onNavigate(5, arguments);
                                }
                            }
                        });
					} else {
						subButton.setText(R.string.action_read_trial);
						subButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle arguments = new Bundle();
                                    arguments.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(1, arguments);
                                }
                            }
                        });

						mainButton.setText(R.string.action_purchase);
						mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Bundle arguments = new Bundle();
                                    arguments.putString("issueId", issue.getIssueId());
                                    listener.onNavigate(8, arguments);
                                }
                            }
                        });
					}
				}

                // Bind Issue Details
				if(screenSize.x > screenSize.y) {
					// Reached only in landscape: a 1920 by 1080 screen shows both side spacers,
					// while 1080 by 1920 does not. clear() hides them on recycle, so portrait rows
					// never need to hide them here.
					leftSpace.setVisibility(View.VISIBLE);
					rightSpace.setVisibility(View.VISIBLE);
				}

				// Clicking the cover sends code 0 with the latest-tab name as parentName, plus the
				// issue's title, cover URL and date, and passes the clicked cover view.
				coverImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							Bundle arguments = new Bundle();
							arguments.putString("parentName", AppContextHolder.getInstance().getContext().getString(R.string.tab_name_latest));
							arguments.putString("issueTitle", issue.getTitle());
							arguments.putString("url", issue.getCoverUrl());
							arguments.putString("date", issue.getPublishDate());

							listener.openDetailScreen(0, arguments, v);
						}
					}
				});

				// The cover is sized from the screen dimensions before its image is requested.
				LayoutUtils.layoutGridItem(screenSize.x, screenSize.y, coverImage);
				AppApplication.getImageLoader().load(issue.getCoverUrl(), issue.getPublishDate(), coverImage);

				titleText.setText(issue.getTitle());
				summaryText.setText(issue.getSummary());
				descriptionText.setText(issue.getDescription(context));

				String chaptersString = issue.getChapters();
				// TextUtils.isEmpty is true for both null and "", so either hides the whole
				// chapters block.
				if(TextUtils.isEmpty(chaptersString)) {
					itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
				} else {
					itemView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
					chaptersText.setText(chaptersString);
				}

                // Bind Expandable Layout
				if(!TextUtils.isEmpty(PurchaseUtils.getIssueFlag(issue.getIssueId()))) {
					// Any recorded read of this issue turns default expansion off for this row and
					// every later row, because nothing sets the field back to true.
					expandDefault = false;
				}

				LayoutUtils.bindExpandToggle((ExtendedExpandableLayout)itemView.findViewById(R.id.layout_expandable),
						(AppCompatButton)itemView.findViewById(R.id.button_expand_collapse),
						expandDefault);
				// Cleared after the first bound issue. The first unread back issue opens expanded,
				// and every row bound afterwards, including that same row when it is bound again,
				// opens collapsed.
				expandDefault = false;
			}
		}

		void clear() {
			// Spacers return to hidden because bind only ever shows them, and the texts are
			// emptied so the next item never shows the previous item's copy.
			leftSpace.setVisibility(View.GONE);
			rightSpace.setVisibility(View.GONE);

			titleText.setText(null);
			summaryText.setText(null);
			descriptionText.setText(null);
			chaptersText.setText(null);
		}
	}
}
