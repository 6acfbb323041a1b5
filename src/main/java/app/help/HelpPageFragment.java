/*
 * Shows one help page of a given type in a WebView. newInstance maps types 1 to 5 to an item count
 * and to format strings for title and URL resource names. For type 1, onCreateView builds a list
 * through HelpItemAdapter, whose click callback runs restoreSelection and then selectItem. Every
 * other type hides the list and loads item 0 at once. selectItem resolves the URL from urlFormat
 * and the index, moves the highlight from selectedIndex to the new row while the list exists, and
 * loads the URL.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LayoutUtils.BundleCallback;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class HelpPageFragment extends Fragment
{
	private int selectedIndex = -1;
	private RecyclerView recyclerView;
	private WebView webView;

	private String urlFormat;

	public static HelpPageFragment newInstance(int type)
	{
		Bundle args = new Bundle();
		args.putInt("type", type);

		// A type outside 1 to 5 stores only "type", which leaves urlFormat null.
		switch (type) {
		case 1:
			args.putInt("itemCount", 5);
			args.putString("titleFormatString", "mrsw_help_title_basic%1$02d");
			args.putString("urlFormatString", "mrsw_help_url_basic%1$02d");
			break;
		case 2:
			args.putInt("itemCount", 1);
			args.putString("titleFormatString", "mrsw_help_title_edit%1$02d");
			args.putString("urlFormatString", "mrsw_help_url_edit%1$02d");
			break;
		case 3:
			args.putInt("itemCount", 1);
			args.putString("titleFormatString", "mrsw_help_title_tts%1$02d");
			args.putString("urlFormatString", "mrsw_help_url_tts%1$02d");
			break;
		case 4:
			args.putInt("itemCount", 1);
			args.putString("titleFormatString", "mrsw_help_title_tweet%1$02d");
			args.putString("urlFormatString", "mrsw_help_url_tweet%1$02d");
			break;
		case 5:
			args.putInt("itemCount", 1);
			args.putString("titleFormatString", "mrsw_help_title_crop%1$02d");
			args.putString("urlFormatString", "mrsw_help_url_crop%1$02d");
			break;
		}

		HelpPageFragment helpPageFragment = new HelpPageFragment();
		helpPageFragment.setArguments(args);

		return helpPageFragment;
	}

	private void restoreSelection(Bundle bundle)
	{
		// The Bundle comes from a row click and holds the clicked index; 0 is the fallback.
		int i = bundle.getInt("index", 0);
		selectItem(i);
	}

	private void selectFirstItem()
	{
		selectItem(0);
	}

	private void selectItem(int index)
	{
		// Example: "mrsw_help_url_tts%1$02d" with index 0 gives the resource name
		// "mrsw_help_url_tts00", whose string value is loaded as the URL.
		String format = String.format(urlFormat, Integer.valueOf(index));
		int id = getResources().getIdentifier(format, "string", getActivity().getPackageName());
		String url = getString(id);
		
		if (recyclerView != null) {
			if (selectedIndex >= 0) {
				// findViewHolderForLayoutPosition returns null for rows not laid out, which have
				// nothing to reset.
				HelpItemAdapter.HelpItemHolder prevTitle = (HelpItemAdapter.HelpItemHolder)recyclerView.findViewHolderForLayoutPosition(selectedIndex);
				if (prevTitle != null) {
					prevTitle.titleView.setBackgroundResource(ColorResourceIds.backgroundColor);
					prevTitle.titleView.setTextColor(ContextCompat.getColor(getContext(), ColorResourceIds.textColor));
				}
			}
			
			// The new row's holder is used without a null check, so when the list exists the row
			// at index must already be laid out.
			HelpItemAdapter.HelpItemHolder title = (HelpItemAdapter.HelpItemHolder)recyclerView.findViewHolderForLayoutPosition(index);
			title.titleView.setBackgroundResource(ColorResourceIds.highlightColor);
			title.titleView.setTextColor(ContextCompat.getColor(getContext(), ColorResourceIds.backgroundColor));
		}
		
		// Recorded so the next selection can restore this row's normal colours.
		selectedIndex = index;
		webView.loadUrl(url);
		webView.getSettings().setBuiltInZoomControls(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		int type = getArguments().getInt("type");
		urlFormat = getArguments().getString("urlFormatString");
		
		View view = inflater.inflate(LayoutResourceIds.helpPage, group, false);
		webView = (WebView)view.findViewById(ViewResourceIds.webView);
		recyclerView = (RecyclerView)view.findViewById(ViewResourceIds.recyclerView);
		
		// Only the basic type has a list of several items.
		if (type == 1) {
			ReaderSettings readerSettings = ReaderSettings.getInstance();

			recyclerView.setHasFixedSize(true);
			recyclerView.setItemAnimator(new DefaultItemAnimator());

			int itemCount = getArguments().getInt("itemCount");
			// Without any format the last title is dropped; for example 5 becomes 4 rows, indices
			// 0 to 3.
			if (!readerSettings.getEngineSettingsOwner().hasAnyFormat()) {
				--itemCount;
			}
			
			String format = getArguments().getString("titleFormatString");
			// Clicks go through restoreSelection, which reads the index from the Bundle and
			// selects that row.
			BundleCallback callback = bundle -> restoreSelection(bundle);

			HelpItemAdapter helpItemAdapter = new HelpItemAdapter(itemCount, format, callback);
			recyclerView.setAdapter(helpItemAdapter);

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext(), RecyclerView.VERTICAL, false);
			recyclerView.setLayoutManager(layoutManager);

			// The first item is selected after a delay so the list rows are laid out and their
			// holders can be found; a page left before then selects nothing.
			recyclerView.postDelayed(() -> { if (isAdded()) selectFirstItem(); }, readerSettings.mediumAnimDuration);
			
		} else {
			recyclerView.setVisibility(View.GONE);
			// Clearing the field makes selectItem skip all highlighting for single-page types.
			recyclerView = null;

			// webView is already assigned, so the URL can load before the view is attached.
			selectItem(0);
		}

		return view;
	}
}
