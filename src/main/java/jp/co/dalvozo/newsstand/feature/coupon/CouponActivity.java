/*
 * Shows the coupon list under a toolbar and lets the user reveal a coupon's code from a popup.
 * start launches the activity, and onCreate sets up up navigation and adds CouponListFragment
 * once. Given a coupon's view, onClickCoupon anchors a popup menu to that view's code text, and
 * choosing any item shows the code as a long toast. The options menu inflates the reload bar menu,
 * while onOptionsItemSelected handles only the up arrow itself.
 */
package jp.co.dalvozo.newsstand.feature.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.coupon.CouponListFragment;

import jp.ractive.lesnouvellesesthetiques.R;

public class CouponActivity extends AppCompatActivity
{
	private static Intent createIntent(final Context context)
	{
		return new Intent(context, CouponActivity.class);
	}

	public static void start(final Activity activity)
	{
		activity.startActivity(createIntent(activity));
	}

	public void onClickCoupon(View v)
	{
		// Expects v to contain a view with id text_code; the popup is anchored to that text so it
		// opens next to the code.
		TextView codeView = v.findViewById(R.id.text_code);
		PopupMenu popupMenu = new PopupMenu(this, codeView);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_coupon, popupMenu.getMenu());

		// Every item of popup_coupon does the same thing, showing the code text as a long toast;
		// returning true marks the click as handled.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Toast.makeText(getApplicationContext(), codeView.getText().toString(), Toast.LENGTH_LONG).show();
				return true;
			}
		});

		popupMenu.show();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_actionbar);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.feature_coupon);
		}

		// The fragment is added only on first creation, since a recreated activity gets it back
		// from the fragment manager.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(com.google.android.material.R.id.container, CouponListFragment.newInstance());
			transaction.commit();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Adds the reload item from bar_common_reload; its selection is not handled below and
		// falls through to the superclass.
		inflater.inflate(R.menu.bar_common_reload, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
		// The up arrow acts as the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
