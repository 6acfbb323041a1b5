/*
 * Shows one back issue, chosen by the issueId argument. A header holds the cover, title, summary,
 * description, chapters and purchase-dependent buttons; below it, a RecyclerView grid holds a
 * section row and at most one row of that issue's articles through IssueListAdapter. The fragment
 * owns the items list the adapter displays, and populateView rebuilds it before notifying.
 * Lifecycle order matters: onAttach picks up the navigator, onCreate reads issueId and creates the
 * list, onCreateView builds the adapter and grid, and onViewCreated fills the view. The enter
 * transition is postponed in onCreate and started once the cover image loads or fails.
 */
package app.ui.issues;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

import app.base.LayoutUtils;
import app.base.MainBaseActivity;
import app.storage.PurchaseUtils;
import app.store.AppStore;
import app.store.Catalog;
import app.util.DisplayUtils;
import app.issuelist.IssueListFragment;
import app.model.Issue;
import app.navigation.ArticleNavigator;

public class BackIssueFragment extends IssueListFragment {

	/* ============================================================================================================== *
	 * Fields
	 * ============================================================================================================== */

	private String issueId;

	/**
	 * Grid width in spans, taken from LayoutUtils for the current configuration; it also caps how
	 * many article items populateView adds.
	 */
	private int 					columnCount;
	/**
	 * Created in onCreateView with this fragment's items list and listener.
	 */
	private IssueListAdapter 		adapter;
	private List<ListItem> 		items;
	/**
	 * Set in onAttach only when the host is a MainBaseActivity; otherwise it stays null and every
	 * click handler does nothing.
	 */
	private ArticleNavigator listener;

    /* ============================================================================================================== *
	 * Methods
	 * ============================================================================================================== */

    private void populateView(View      view) {
		// Scrolls back to the top so that content filled again after a configuration change is
		// shown from its start.
		View scrollView = view.findViewById(R.id.scrollView);
		scrollView.scrollTo(0, 0);

		// Clear Irrelevant Information
		items.clear();

		// Looked up again on every call. If no issue matches issueId, the list stays empty and
		// nothing else is bound or notified.
		Catalog.IssueList.IssueRecord issue = AppStore.getInstance().getIssue(issueId);
		if(issue != null) {
			// Bind Cover Subviews
			((TextView)view.findViewById(R.id.text_title)).setText(issue.getTitle());

            ImageView coverImage = view.findViewById(R.id.image_cover);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // The issue is looked up again at click time rather than captured, and a
                        // missing issue makes the click do nothing. parentName is passed on from
                        // this fragment's own arguments.
                        Issue issue = AppStore.getInstance().getIssue(issueId);
                        if (issue != null) {
                            Bundle arguments = new Bundle();
                            arguments.putString("parentName", getArguments().getString("parentName"));
                            arguments.putString("issueTitle", issue.getTitle());
                            arguments.putString("url", issue.getCoverUrl());
                            arguments.putString("date", issue.getPublishDate());

                            listener.openDetailScreen(0, arguments, v);
                        }
                    }
                }
            });

            Point displaySize = DisplayUtils.getDisplaySize(getActivity());
            // Both branches set visibility here because the same header view is filled again after
            // rotation; a 1920 by 1080 screen shows the spacers, 1080 by 1920 hides them.
            if(displaySize.x > displaySize.y) {
				view.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				view.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				view.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}

			LayoutUtils.layoutGridItem(displaySize.x, displaySize.y, coverImage);

			// Both the success and the failure callback start the enter transition postponed in
			// onCreate, so the screen appears even when the cover fails to load.
			AppApplication.getImageLoader().loadForTransition(this, issue.getCoverUrl(), issue.getPublishDate(), coverImage);

			// Bind Issue Subviews
			((TextView)view.findViewById(R.id.text_summary)).setText(issue.getSummary());
			((TextView)view.findViewById(R.id.text_description)).setText(issue.getDescription(getContext()));

            String chaptersString = issue.getChapters();
            if(TextUtils.isEmpty(chaptersString)) {
                view.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
			} else {
                ((TextView)view.findViewById(R.id.text_chapters)).setText(chaptersString);
			}

            AppCompatButton mainButton = view.findViewById(R.id.button_action_main);
			AppCompatButton subButton = view.findViewById(R.id.button_action_sub);

			// Uses the same three button states and codes as the adapter's back-issue card, but
			// each click passes this fragment's own arguments bundle, which already holds issueId,
			// instead of building a new one.
			if(PurchaseUtils.isPurchased(issue.getIssueId())) {
				mainButton.setText(R.string.action_read);
				mainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (BackIssueFragment.this.listener != null) {
							BackIssueFragment.this.listener.onNavigate(2, getArguments());
						}
					}
				});

				subButton.setText(R.string.action_download);
				if(AppApplication.getViewerManager().isDownloaded(issue.getIssueId())) {
					subButton.setVisibility(View.GONE);
				} else {
					subButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (BackIssueFragment.this.listener != null) {
								BackIssueFragment.this.listener.onNavigate(3, getArguments());
							}
						}
					});
				}
			} else {
				if(issue.isFree()) {
					subButton.setText(R.string.action_read);
					subButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(BackIssueFragment.this.listener != null) {
								BackIssueFragment.this.listener.onNavigate(2, getArguments());
							}
						}
					});

					mainButton.setText(R.string.action_get);
					mainButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(BackIssueFragment.this.listener != null) {
								BackIssueFragment.this.listener.onNavigate(5, getArguments());
							}
						}
					});
				} else {
					mainButton.setText(R.string.action_purchase);
					mainButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(BackIssueFragment.this.listener != null) {
								BackIssueFragment.this.listener.onNavigate(8, getArguments());
							}
						}
					});

					subButton.setText(R.string.action_read_trial);
					subButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(BackIssueFragment.this.listener != null) {
								BackIssueFragment.this.listener.onNavigate(1, getArguments());
							}
						}
					});
				}
			}

			// Bind Article Items
			ArrayList<Catalog.ArticleList.Article>  articles = AppStore.getInstance().getArticles(issue.getIssueId());
			// At most one grid row of articles: columnCount 3 with 5 articles adds a section row
			// and 3 article items, and an issue with no articles adds no section row either.
			int                              count = Math.min(columnCount, articles.size());
			if(count > 0) {
				items.add(new ListItem(ViewType.Section, issue));
				int added = 0;
                for(Catalog.ArticleList.Article article : articles) {
					items.add(new ListItem(ViewType.FeaturedItems, article));
					// The pre-increment counts the item just added, so the loop stops right after
					// the count-th article.
					if(++added >= count) {
						break;
					}
				}
			}

            // The screen size is handed over before notifyDataSetChanged because back-issue cards
            // read it while binding.
            adapter.setScreenSize(displaySize);
			adapter.notifyDataSetChanged();
		}
	}

    /* ============================================================================================================== *
	 * Static Methods
	 * ============================================================================================================== */

    public static BackIssueFragment newInstance(Bundle data) {
        // Arguments should carry issueId, read in onCreate, and parentName, read when the cover is
        // clicked.
        BackIssueFragment fragment = new BackIssueFragment();
        fragment.setArguments(data);

        return fragment;
    }

	/* ============================================================================================================== *
	 * Member Methods
	 * ============================================================================================================== */

	private GridLayoutManager createLayoutManager() {
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Article items take one span each, and every other row spans the full width.
                // columnCount is read at call time, so the value always matches the current field.
                return ViewType.isFeatured(items.get(position).getType().getValue()) ? 1 : columnCount;
            }
        });

		return layoutManager;
	}

    /* ============================================================================================================== *
	 * Overridden Methods
	 * ============================================================================================================== */

	@Override
	public void loadContent() {
		// Does nothing before the view exists; onViewCreated calls it once the view is ready.
		View view = getView();
		if(view != null) {
			populateView(view);
		}
	}

    /* ============================================================================================================== *
	 * Fragment Lifecycle
	 * ============================================================================================================== */

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Runs before onCreateView, so the adapter built there receives this listener.
		if(context instanceof MainBaseActivity) {
			listener = (ArticleNavigator)context;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		View view = getView();
		if(view != null) {
			// The column count is recomputed before the new layout manager is built and before
			// repopulating, because both the span lookup and the article cap read it.
			columnCount = LayoutUtils.columnCountForConfig(newConfig);

			RecyclerView listView = view.findViewById(R.id.widget_recyclerview);
			listView.setLayoutManager(createLayoutManager());

			populateView(view);
		}

		super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		// Read Options
		issueId = getArguments().getString("issueId");

		// Create Item List
		items = new ArrayList<>();

		// Paired with startPostponedEnterTransition in the cover image listener in populateView.
		postponeEnterTransition();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bar_common_share, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_back_issue, container, false);

		// Computed here, before createLayoutManager reads it.
		columnCount = LayoutUtils.columnCountForConfig(getResources().getConfiguration());

		// The adapter shares the items list, which stays empty until populateView fills it in
		// onViewCreated.
		adapter = new IssueListAdapter(getContext(), items, listener);

		RecyclerView listView = view.findViewById(R.id.widget_recyclerview);
		listView.setAdapter(adapter);
		listView.setLayoutManager(createLayoutManager());
		listView.setItemAnimator(new DefaultItemAnimator());
		// Nested scrolling is off, leaving scrolling to the enclosing scroll view that
		// populateView resets to the top.
		listView.setNestedScrollingEnabled(false);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		return view;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home button navigates up to the parent activity of this task.
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
			default:
				break;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guarded because the adapter exists only after onCreateView has run; the call makes every
		// visible row bind again.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Content is filled before the expand toggle is bound.
        loadContent();

		// The section starts expanded when the issue is purchased or is not purchasable; it starts
		// collapsed only for a purchasable issue that has not been bought.
		boolean expanded = PurchaseUtils.isPurchased(issueId) || !AppStore.getInstance().isPurchasable(issueId);
		LayoutUtils.bindExpandToggle((ExtendedExpandableLayout)view.findViewById(R.id.layout_expandable),
				(AppCompatButton)view.findViewById(R.id.button_expand_collapse),
				expanded);
	}
}
