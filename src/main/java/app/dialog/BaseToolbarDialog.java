package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.base.MainBaseActivity;
import app.navigation.ArticleNavigator;
import app.purchase.DigitalIdRegisterFragment;
import app.purchase.PurchaseActionFragment;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthenticationActivity;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * A purchase dialog: a toolbar over one page at a time. Page 0 is the issue's purchase choices,
 * page 2 the digital-ID sign-up; restoring purchases and the web sign-in are handed to the app.
 */
public class BaseToolbarDialog extends DialogFragment implements PurchaseDialogListener {
    protected Toolbar toolbar;
    /** The toolbar's {@link ActionBar} display options, e.g. whether it shows a way back. */
    protected int displayFlags;
    protected String title;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitle(title);
            if ((displayFlags & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                toolbar.setNavigationIcon(R.drawable.icon_close);
                toolbar.setNavigationOnClickListener(v -> dismiss());
            }
        }
    }

    /** The fragment of a page, given this dialog's arguments. */
    protected Fragment createPage(int page) {
        return page == 2 ? DigitalIdRegisterFragment.newInstance(getArguments()) : PurchaseActionFragment.newInstance(getArguments());
    }

    protected void selectPage(int page) {
        getChildFragmentManager().beginTransaction().replace(R.id.dialog_page_container, createPage(page)).commit();
    }

    @Override
    public void onPurchaseAction(int action) {
        if (action == 2) {
            selectPage(2);
        } else if (action == 1 && getActivity() instanceof MainBaseActivity) {
            ((MainBaseActivity) getActivity()).restorePurchases();
            dismiss();
        }
    }

    @Override
    public void onDigitalIdRequested() {
        getActivity().startActivityForResult(new Intent(getActivity(), AuthenticationActivity.class), 10401);
        dismiss();
    }

    /** Gets a free issue through the app, as its Get button does elsewhere. */
    public void requestFreeIssue(String issueId) {
        if (getActivity() instanceof ArticleNavigator) {
            Bundle args = new Bundle();
            args.putString("issueId", issueId);
            ((ArticleNavigator) getActivity()).onNavigate(5, args);
        }
        dismiss();
    }
}
