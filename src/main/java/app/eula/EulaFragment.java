/*
 * Shows the licence text on a scrolling white page, with Cancel and OK buttons beneath it when the
 * "showButton" argument is true. The text is read from the cached file at the EULA path if it
 * exists. Otherwise it is fetched by GET from the store's EULA address, saved to that file and
 * shown. Each outcome reaches the host activity through report, as a bundle whose "result" is 1, 0
 * or -1.
 */
package app.eula;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.server.ApiUrls;
import app.storage.AppStorage;
import app.store.AppStore;
import app.tasks.HttpRequestTask;
import app.util.FileUtils;

import java.io.File;

/**
 * The end-user licence agreement: its text from the cached copy or the server. With "showButton"
 * the reader accepts (result 1) or declines (0); a text that can't be had gives -1. The host hears
 * the result through ResultListener, request code 0.
 */
public class EulaFragment extends Fragment {
    public interface ResultListener {
        void onDialogResult(int requestCode, Bundle resultData);
    }

    private TextView textView;

    public static EulaFragment newInstance(Bundle args) {
        EulaFragment fragment = new EulaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // A clickable root takes taps on the page itself, so they don't fall through to views
        // beneath it.
        root.setClickable(true);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(getContext());
        textView = new TextView(getContext());
        textView.setPadding(padding, padding, padding, padding);
        scroll.addView(textView);
        // Zero height with weight 1 lets the scroll view take all the height the button row
        // leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (requireArguments().getBoolean("showButton")) {
            LinearLayout buttons = new LinearLayout(getContext());
            buttons.setGravity(Gravity.END);
            // Cancel is added first, so with end gravity OK sits at the far end.
            buttons.addView(button(android.R.string.cancel, 0));
            buttons.addView(button(android.R.string.ok, 1));
            root.addView(buttons);
        }
        return root;
    }

    private Button button(int label, int result) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(v -> report(result));
        return button;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        File file = new File(AppStorage.getEulaPath());
        // A cached copy skips the network entirely.
        if (file.exists()) {
            textView.setText(FileUtils.readTextFile(file.getParent(), file.getName()));
            return;
        }
        new HttpRequestTask("GET", ApiUrls.buildUrl(AppStore.getInstance().getEula().toString()), null, text -> {
            // A failed fetch reports -1 at once, whether or not buttons are shown.
            if (text == null) {
                report(-1);
                return;
            }
            // The text is cached before it is displayed, so later openings read the file instead
            // of the network.
            FileUtils.writeText(file.getParent(), file.getName(), text, false);
            // The display step is skipped when textView is null, but the file is written either
            // way.
            if (textView != null) {
                textView.setText(text);
            }
        }).execute();
    }

    private void report(int result) {
        // If the activity doesn't implement ResultListener, the result is dropped.
        if (getActivity() instanceof ResultListener) {
            Bundle data = new Bundle();
            data.putInt("result", result);
            ((ResultListener) getActivity()).onDialogResult(0, data);
        }
    }
}
