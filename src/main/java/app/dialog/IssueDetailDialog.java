/*
 * Dialog titled after one issue. newInstance stores the caller's Bundle as arguments. onCreateView
 * reads "issueId" from them, looks the issue up in AppStore and copies its title into the title
 * field. onViewCreated runs selectPage(0) only after the superclass has set up the view.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.ractive.lesnouvellesesthetiques.R;

import app.model.Issue;
import app.store.AppStore;

public class IssueDetailDialog extends BaseToolbarDialog
{
	public static IssueDetailDialog newInstance(Bundle args)
	{
		IssueDetailDialog dialog = new IssueDetailDialog();
		
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Window features must be requested before the dialog's content is set, so the title bar
		// is removed here rather than in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.dialog_with_actionbar, container, false);
		
		toolbar = view.findViewById(R.id.toolbar);
		displayFlags = 31;
		
		Bundle arguments = getArguments();
		// The arguments must exist and hold "issueId", so the dialog must be built through
		// newInstance with such a Bundle.
		String issueId = arguments.getString("issueId");
		
		AppStore store = AppStore.getInstance();
		Issue issue = store.getIssue(issueId);
		// An id AppStore does not know leaves title unchanged.
		if (issue != null) {
			title = issue.getTitle();
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		selectPage(0);
	}
}
