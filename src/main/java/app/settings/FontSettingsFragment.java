/*
 * A font settings page that reads and writes the ReaderSettings singleton's preferences. When
 * usesFileListFont is true it shows a font spinner paired with a checkbox that enables or disables
 * it; otherwise that section is hidden. A download switch restores its saved state, saves every
 * change, and schedules a font download after a delay whenever it is turned on. Tapping the
 * section header flips the switch. A button asks a parent SettingsDialogFragment to show an action
 * dialog. The spinner's selection listener is attached in a task posted after the initial
 * selection is set.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.DrawableUtils;

import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontManager;

public class FontSettingsFragment extends Fragment {
	protected static final String TAG = "w0";

	public static FontSettingsFragment newInstance() {
		FontSettingsFragment fragment = new FontSettingsFragment();
		
		return fragment;
	}
	
	SwitchCompat 	downloadSwitch = null;

	/**
	 * Runs for direct taps and for toggles made from the section header.
	 */
	private void onDownloadSwitchChanged(CompoundButton p_buttonView, boolean p_isChecked) {
        ReaderSettings settings = ReaderSettings.getInstance();

		// フォントのダウンロードの開始
		if (p_isChecked) {
            // The no-argument Handler posts to the current thread's looper. The delay comes from
            // settings.downloadDelayMillis.
            new Handler().postDelayed(this::startFontDownload, settings.downloadDelayMillis);
		}

		// The preference is written whether the switch is turned on or off.
		settings.getPreferences().setFontDownloadSettingsEnabled(p_isChecked, true);
	}

	/**
	 * toggle() goes through setChecked, so the switch's change listener fires exactly as it does
	 * for a direct tap.
	 */
	private void toggleDownloadSwitch(View view) {
		if (downloadSwitch != null) {
			downloadSwitch.toggle();
		}
	}
	
	/**
	 * The click is ignored unless this page sits inside a SettingsDialogFragment.
	 */
	private void onDownloadButtonClicked(View view) {
		Fragment parent = getParentFragment();
		if (parent instanceof SettingsDialogFragment) {
			((SettingsDialogFragment) parent).showActionDialog(501);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void setupFontSpinner(final ReaderSettings p_settings, View p_view) {
		// フォントの設定
		boolean enabledFont = p_settings.getPreferences().isFontSettingsEnabled();
		final Spinner spinner = (Spinner)p_view.findViewById(ViewResourceIds.fontSpinner);
		spinner.setEnabled(enabledFont);
		final ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item);
		adapter.clear();
		// pageCount holds the default font number and is matched against each component's number
		// below.
		int pageCount = p_settings.getDefaultFontNo();
		String defaultFace = "";
		
		// 書体の追加
		for (MrswMeCLSupporter.DownloadFontComponents components : MrswFontManager.getListFont()) {
			if (components.getType() == 0) {
				adapter.add(components.getName());
			}
			if (components.getNumber() == pageCount) {
				defaultFace = components.getName();
			}
		}
		spinner.setAdapter(adapter);//スピナーにアダプタを設定
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// デフォルトの選択フォントを復元
		String font = p_settings.getPreferences().getFontSelected();
		int pos = 0;

        // A saved name that is no longer listed falls back to position 0. For example, if the
        // saved font is absent, getPosition returns -1 and the first font is selected. With no
        // saved name, the default face is selected only when it is found; otherwise the spinner
        // keeps its own first item.
        if (font.isEmpty() == false) {
			pos = adapter.getPosition(font);
			if (pos == -1) {
				pos = 0;
			}
			spinner.setSelection(pos);
		} else {
			pos = adapter.getPosition(defaultFace);
			if (pos != -1) {
				spinner.setSelection(pos);
			}
		}

		// スピナーでフォントを選択した時の動作を指定する無名クラスのインスタンスを作成して登録
        new Handler().post(() -> bindFontSpinner(spinner, p_settings, adapter));

		//スピナーと対になるチェックボックス
		final CheckBox ch = (CheckBox) p_view.findViewById(ViewResourceIds.fontCheckBox);
		// The checkbox starts from the same stored flag that enables the spinner.
		ch.setChecked(enabledFont);
        // Each change saves the flag and enables or disables the spinner to match.
        ch.setOnCheckedChangeListener((p_buttonView, p_isChecked) -> applyAutoDownloadState(p_settings, spinner, p_buttonView, p_isChecked));
	}
	
	protected void startFontDownload() {
		MrswFontManager.tryExecuteDownload();
	}
	
	protected void deleteDownloadedFonts() {
		MrswFontManager.deleteAllDownloadFontData(getContext(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LayoutResourceIds.fragmentFontSettings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 「フォント」設定を行う
		ReaderSettings settings = ReaderSettings.getInstance();
		// When this is false the spinner and checkbox are never bound; the section is only hidden.
		if (settings.usesFileListFont()) {
			setupFontSpinner(settings, view);
		} else {
			view.findViewById(ViewResourceIds.fontSection).setVisibility(View.GONE);
		}
		
		// 「フォントのダウンロード」設定フラグの復元
		downloadSwitch = (SwitchCompat)view.findViewById(ViewResourceIds.downloadSwitch);
		boolean checked = settings.getPreferences().isFontDownloadSettingsEnabled();
		// The saved state is set before the listener is attached, so restoring a checked state
		// does not schedule a download.
		downloadSwitch.setChecked(checked);
		downloadSwitch.setOnCheckedChangeListener((p_buttonView, p_isChecked) -> onDownloadSwitchChanged(p_buttonView, p_isChecked));

		// セクションヘッダーをタップした時はスイッチの状態を変化させる
		view.findViewById(ViewResourceIds.downloadSectionHeader).setOnClickListener(this::toggleDownloadSwitch);

		// タップ時は親フラグメントに通知し、右側にアイコンを表示する
		Button button = (Button)view.findViewById(ViewResourceIds.fontButton);
		button.setOnClickListener(this::onDownloadButtonClicked);
		
		// The tinted icon goes into the right-hand slot of the button's compound drawables.
		Drawable drawable = ContextCompat.getDrawable(getContext(),
				DrawableResourceIds.fontButtonIcon);
		DrawableUtils.tintDrawableDefault(getContext(), drawable);
		button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	/**
	 * Called from a task posted by setupFontSpinner, so the listener is attached only after the
	 * initial setSelection calls.
	 */
	private void bindFontSpinner(final Spinner spinner, final ReaderSettings settings, final ArrayAdapter adapter) {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The enabled flag is checked when a selection happens, so choices made while the
				// checkbox is off are not saved.
				if (settings.getPreferences().isFontSettingsEnabled()) {
					ReaderSettings.getInstance().getPreferences().setFontSelected((String) adapter.getItem(position));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> p_adapterView) {
				// 何も選択されていない場合の挙動を指定したい場合はこのメソッドに記入
			}

		});
	}

	/**
	 * Keeps the stored flag and the spinner's enabled state in step whenever the checkbox changes.
	 */
	private static void applyAutoDownloadState(ReaderSettings p_settings, Spinner p_spinner, CompoundButton p_buttonView, boolean p_isChecked) {
		p_settings.getPreferences().setFontSettingsEnabled(p_isChecked);
		p_spinner.setEnabled(p_isChecked);
	}
}
