/*
 * Runs the main reading screen of the viewer. onCreate sets up the window and system bars and
 * registers an audio broadcast receiver, then builds the shared ReaderSettings from the intent's
 * datasets, starts the engine and playback, and creates the page viewer, toolbar, drawer and
 * floating action control before posting the startup actions. Taps, gestures and link hits from
 * the page viewer arrive through viewerListener, which sends them to navigation, float windows,
 * popups, toasts or dialogs. Dialogs answer through onResult, keyed by the "type" and "action"
 * integers each show method puts in its Bundle, and child activities answer through
 * onActivityResult, keyed by request code. The inner FloatWindowController owns the sheet, image
 * and web windows over floatContainer and can queue one link to reopen when a sheet stops.
 */
package jp.co.dalvozo.library;

import jp.co.dalvozo.viewer.Flags;

import jp.co.dalvozo.viewer.RegionData;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import annotation.input.AnnotationDefaults;
import app.bitmap.BitmapLoader;
import app.book.BookInfo;
import jp.co.dalvozo.viewer.SpeechControl;
import jp.co.dalvozo.viewer.SpeechControlListener;
import download.DownloadManager;
import download.SpeechEngine;
import app.analytics.ActionDispatcher;
import jp.co.dalvozo.viewer.NavigationWindow;
import jp.co.dalvozo.viewer.NavigationWindowListener;
import app.search.SearchItem;
import app.settings.AlertDialogFragment;
import app.settings.BaseDialogFragment;
import app.settings.ContainerDialogFragment;
import app.settings.InfoDialogFragment;
import app.settings.PageIdInputDialog;
import app.settings.ProgressDialogFragment;
import app.settings.SettingsDialogFragment;
import app.settings.ConfigDialogFragment;
import app.settings.TextInputDialog;
import app.settings.TipDialogFragment;
import app.settings.ToolbarDialogFragment;
import cache.PageStore;
import app.ui.toolbar.FadeView;
import app.ui.toolbar.TextSizePanel;
import app.tweets.TweetApi;
import app.ui.PageCallback;
import app.ui.PlaybackListener;
import app.ui.SystemUiController;
import app.ui.TrackListener;
import app.util.DisplayUtils;
import app.util.DrawableUtils;
import app.util.FileUtils;
import app.util.NetworkUtils;
import app.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.PageIndicator;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.viewer.DrawerMenuController;
import jp.co.dalvozo.viewer.FabController;
import jp.co.dalvozo.viewer.OverlayController;
import jp.co.dalvozo.viewer.PageContainerView;
import jp.co.dalvozo.viewer.PageViewer;
import jp.co.dalvozo.viewer.PlayerView;
import jp.co.dalvozo.viewer.RubyLayout;
import jp.co.dalvozo.viewer.TextPopup;
import jp.co.dalvozo.viewer.VerticalViewerLayout;
import jp.co.dalvozo.viewer.ViewerCallback;
import jp.co.dalvozo.viewer.ViewerControlPanel;
import jp.co.dalvozo.viewer.floatwindows.BaseFloatWindow;
import jp.co.dalvozo.viewer.floatwindows.WebFloatWindow;
import jp.co.dalvozo.viewer.floatwindows.ImageFloatWindow;
import jp.co.dalvozo.viewer.floatwindows.SheetPopupWindow;

/**
 * Dialog fragments report back through the DialogCallback methods (onResult, onTagSelected,
 * onDestroyDialog), and the overlay listener methods each end by recomputing the floating
 * control's visibility and bottom offset.
 */
public class MrswActivityMain extends BaseActivity implements BaseDialogFragment.DialogCallback, FadeView.OverlayListener {
    /**
     * Four layers: mainContainer holds the page viewer, page indicator and speech control;
     * floatContainer holds float windows and the navigation window; overlayContainer holds the
     * text-size panel and the text popup; popupContainer hosts the link overlay.
     */
    private ViewGroup mainContainer;
    private ViewGroup floatContainer;
    private ViewGroup overlayContainer;
    private ViewGroup popupContainer;
    /**
     * Progress dialog shown during the voice data download; preparedListener and the alert-tag
     * branch of onTagSelected dismiss it.
     */
    private ProgressDialogFragment dialogFragment;
    /**
     * Reassigned by initPageIndicator whenever the scroll style switches, so code should read this
     * field each time rather than keep its own reference.
     */
    private PageViewer viewer = null;
    private PageIndicator pageIndicatorView = null;
    /**
     * Registered in onCreate (after dropping any earlier instance) and unregistered in onDestroy.
     */
    MrswReceiverAudioController audioReceiver = null;
    /**
     * Holds the last marker on/off toast so the next toggle can cancel it before showing its own,
     * instead of toasts queueing up.
     */
    private Toast toast = null;
    private final SystemUiController systemUi = new SystemUiController();
    /**
     * Receives every event from the page viewer; it is passed to each viewer built in
     * initPageIndicator, and the speech control also calls its gesture methods directly.
     */
    private ViewerCallback viewerListener = new ViewerCallback() {
        // The fetch hands over the downloaded file's path in the book; the popup shows its text.
        private void showFetchedText(String path) {
            // Runs through mainHandler from onTextFetched, so the popup is only touched on the
            // handler's thread.
            MrswActivityMain.this.showTextPopup(FileUtils.readTextFile(sharedStore.getBookLanguage(), path));
        }

        // Outcome of an annotation fetch: code 0 shows the text in the popup, -20212 shows the
        // media error toast, and any other code opens the error dialog.
        private void onTextFetched(String text, int index, int errorCode) {
            if (errorCode == 0) {
                MrswActivityMain.this.mainHandler.post(() -> showFetchedText(text));
            } else if (errorCode == -20212) {
                MrswActivityMain.this.showToast(ResourceIdTable.mediaErrorToast);
            } else {
                MrswActivityMain.this.showErrorDialog(errorCode);
            }
        }

        @Override
        public void onError(int errorCode) {
            // Code -20212 gets the lighter handling used in the other error callbacks (a toast)
            // and additionally stops all media; every other code opens the error dialog.
            if (errorCode == -20212) {
                MrswActivityMain.this.showToast(ResourceIdTable.mediaErrorToast);
                MrswActivityMain.this.stopMediaPlayback();
            } else {
                MrswActivityMain.this.showErrorDialog(errorCode);
            }
        }

        @Override
        public boolean canClose() {
            // Closing is allowed only once the current page reports it is ready.
            return MrswActivityMain.this.viewer.isCurrentPageReady();
        }

        @Override
        public void onTextInputRequested(int inputId, String inputText) {
            MrswActivityMain.this.showTextInputDialog(inputId, inputText);
        }

        @Override
        public void onScroll(int viewNumber, float dx, float dy) {
            MrswActivityMain.this.viewer.scrollPageBy(viewNumber, dx, dy);
        }

        @Override
        public void onPageLoaded(int viewNumber, boolean loaded) {
            // Skipped while the toolbar field is still null; otherwise the toolbar gets the load
            // state of that view.
            if (MrswActivityMain.this.toolbarController != null) {
                MrswActivityMain.this.toolbarController.updatePageState(viewNumber, loaded);
            }
        }

        @Override
        public boolean onLinkTapped(int viewNumber, Flags link, Rect rect, RegionData regionData) {
            FloatWindowController controller = MrswActivityMain.this.floatWindowManager;
            boolean handled = true;
            boolean hideToolbar = false;
            if (controller != null && MrswActivityMain.this.floatWindowManager.isShowing()) {
                MrswActivityMain.this.floatWindowManager.hide();
            } else {
                int linkType = link.getType();
                if (linkType != 1) {
                    if (linkType != 2) {
                        if (linkType == 3) {
                            // The page index is resolved for the viewer's spread mode, so the same
                            // target page maps to different indexes in spread and single-page
                            // display.
                            if (sharedStore.getEngineSettingsOwner().hasItem(link.getPage())) {
                                boolean spreadMode = MrswActivityMain.this.viewer.getSpreadMode();
                                int target = sharedStore.getEngineSettingsOwner().getIndexOf(link.getPage(), spreadMode);
                                MrswActivityMain.this.navigateToPage(target, spreadMode, true, false);
                            }
                        } else {
                            handled = false;
                        }
                    } else if (link.isTextLink()) {
                        String url;
                        // Needs text fetching enabled and a format value for the link id; the
                        // fetch result comes back through onTextFetched, and without either the
                        // tap falls through to the viewer.
                        if (sharedStore.isTextFetchEnabled()
                                && (url = sharedStore.getEngineSettingsOwner().getFormatValue(link.getId())) != null) {
                            PageCallback callback = (text, index, errorCode) -> onTextFetched(text, index, errorCode);
                            sharedStore.addAnnotation(url, 30000, callback);
                        } else {
                            handled = false;
                        }
                    } else if (link.isMediaLink()) {
                        // A type 2 media link opens only when the viewer supplied region data.
                        if (regionData != null) {
                            MrswActivityMain.this.showFloatWindow(viewNumber, link, regionData);
                        } else {
                            handled = false;
                        }
                    } else if (link.isUnavailable()) {
                        MrswActivityMain.this.showToast(ResourceIdTable.linkUnavailableToast);
                        MrswActivityMain.this.viewer.cancelCurrentPage();
                    } else {
                        handled = false;
                    }
                } else if (link.isUrlLink()) {
                    // A URL link opens externally when its id has a format value; handled stays
                    // true even when it has none.
                    String url = sharedStore.getEngineSettingsOwner().getFormatValue(link.getId());
                    if (url != null) {
                        MrswActivityMain.this.openUrl(url);
                    }
                } else if (!link.isMediaLink()) {
                    if (link.isUnavailable()) {
                        MrswActivityMain.this.showToast(ResourceIdTable.linkUnavailableToast);
                        MrswActivityMain.this.viewer.cancelCurrentPage();
                    } else {
                        // Remaining type 1 links open in a float window anchored at the tapped
                        // rect, and the bars are hidden afterwards.
                        MrswActivityMain.this.floatWindowManager.show(viewNumber, link, rect);
                        hideToolbar = true;
                    }
                } else {
                    // A "fullscreen" target replaces the tapped region with a new RegionData(0,
                    // true, true) and hides the bars; any other target passes the given region on,
                    // which may be null here.
                    if (link.getTarget().equals("fullscreen")) {
                        regionData = new RegionData(0, true, true);
                        hideToolbar = true;
                    }
                    MrswActivityMain.this.showFloatWindow(viewNumber, link, regionData);
                }
            }
            // Only the overlay and full-screen media paths request hiding here; showFloatWindow
            // also hides the bars on its own.
            if (hideToolbar && MrswActivityMain.this.toolbarController.isBarShown()) {
                MrswActivityMain.this.toolbarController.hideBars();
            }
            return handled;
        }

        @Override
        public boolean onForwardGesture(int viewNumber) {
            // target starts at the last index. Modes 0 and 2, and mode 1 with the reserved option
            // set, move one index forward but stop at the last; modes 1 and 3 otherwise move one
            // back, floored at 0. Example with 10 items: at index 9 in mode 0 the target stays 9,
            // and at index 4 in mode 3 it becomes 3. Any other mode returns before navigating, and
            // both paths return false.
            int target = MrswActivityMain.this.viewer.getItemCount() - 1;
            int mode = sharedStore.getPageTurnMode();
            if (mode == 0 || mode == 2 || (mode == 1 && sharedStore.getPreferences().isOptionReserved())) {
                if (target > viewNumber) {
                    target = viewNumber + 1;
                }
            } else if (mode == 1 || mode == 3) {
                target = viewNumber > 0 ? viewNumber - 1 : 0;
            } else {
                return false;
            }
            MrswActivityMain.this.navigateToPage(target, MrswActivityMain.this.viewer.getSpreadMode(), true, true);
            return false;
        }

        @Override
        public boolean onPageTap(int viewNumber, float x, float y) {
            // A tap first closes an open float window; only when none is showing does it toggle
            // the bars. The tap is consumed either way.
            if (MrswActivityMain.this.floatWindowManager != null && MrswActivityMain.this.floatWindowManager.isShowing()) {
                MrswActivityMain.this.floatWindowManager.hide();
                return true;
            }
            MrswActivityMain.this.toolbarController.toggleBars();
            return true;
        }

        @Override
        public void onPageLongPress(String pageId, float x, float y) {
            MrswActivityMain.this.showPageDialog(pageId, x, y);
        }

        @Override
        public void onWarning(int code) {
            // Warnings reuse the player's error-message lookup but appear in a plain message
            // dialog, not the error dialog.
            MrswActivityMain.this.showMessageDialog(PlayerView.getErrorMessage(MrswActivityMain.this, code));
        }

        @Override
        public boolean onToggleMenu() {
            // Same rule as onPageTap; the speech control's menu button also arrives here.
            if (MrswActivityMain.this.floatWindowManager != null && MrswActivityMain.this.floatWindowManager.isShowing()) {
                MrswActivityMain.this.floatWindowManager.hide();
                return true;
            }
            MrswActivityMain.this.toolbarController.toggleBars();
            return true;
        }

        @Override
        public boolean onNavigationRequested(int viewNumber, String targetId) {
            // Opens the in-page navigation window; showNavigationWindow builds nothing when one
            // already exists.
            MrswActivityMain.this.showNavigationWindow(viewNumber, targetId);
            return true;
        }

        @Override
        public void onRefresh() {
            MrswActivityMain.this.viewer.showHighlights();
        }

        @Override
        public void onUserInteraction() {
            // Each call posts the shared hide runnable again without removing earlier posts, so
            // the earliest pending one closes the drawer and bars.
            MrswActivityMain.this.postHideDelayed(sharedStore.shortAnimDuration);
        }

        @Override
        public boolean onSelectionGesture(float x, float y) {
            // After scheduling the hide, offers the login dialog (action 6) when the book has
            // notes and tweeting is on but no screen name is stored yet.
            MrswActivityMain.this.postHideDelayed(sharedStore.shortAnimDuration);
            if (sharedStore.hasNotes() && sharedStore.getPreferences().isTweetEnabled()
                    && !sharedStore.getPreferences().hasTweetScreenName()) {
                MrswActivityMain.this.showTweetConfirmDialog();
            }
            return true;
        }

        @Override
        public boolean onBackwardGesture(int viewNumber) {
            // Mirror of onForwardGesture with the two mode groups swapped: modes 0 and 2 (and mode
            // 1 with the reserved option) step back, floored at 0, while modes 1 and 3 step
            // forward, capped at the last index. Example: at index 0 in mode 0 the target stays 0
            // and the viewer is asked for the same page again.
            int target = MrswActivityMain.this.viewer.getItemCount() - 1;
            int mode = sharedStore.getPageTurnMode();
            if (mode == 0 || mode == 2 || (mode == 1 && sharedStore.getPreferences().isOptionReserved())) {
                target = viewNumber > 0 ? viewNumber - 1 : 0;
            } else if (mode == 1 || mode == 3) {
                if (target > viewNumber) {
                    target = viewNumber + 1;
                }
            } else {
                return false;
            }
            MrswActivityMain.this.navigateToPage(target, MrswActivityMain.this.viewer.getSpreadMode(), true, true);
            return false;
        }
    };
    /**
     * Null until onCreateOptionsMenu runs; setBookmarkChecked does nothing before then.
     */
    private MenuItem bookmarkMenuItem = null;
    /**
     * Created in initViews before the viewer is built; most callbacks use it without a null check.
     */
    private ViewerControlPanel toolbarController = null;
    private FabController controlBar = null;
    /**
     * Created near the end of initViews, after the viewer is already attached to mainContainer.
     */
    private FloatWindowController floatWindowManager = null;
    private DrawerMenuController sideMenu = null;
    /**
     * One shared instance, so every postHideDelayed call posts the same runnable.
     */
    private final Runnable hideUiRunnable = () -> dismissOverlays();
    /**
     * Given to the drawer; the clicked row is dispatched by its view id in onMenuItemSelected.
     */
    private final AdapterView.OnItemClickListener menuItemClickListener =
            (parent, view, position, id) -> onMenuItemSelected(parent, view, position, id);
    /**
     * Created lazily: speechControl and navigationWindow are removed and set back to null when
     * closed, while bannerAd and infoPanel are built once and afterwards only shown or hidden.
     */
    private SpeechControl speechControl = null;
    private NavigationWindow navigationWindow = null;
    private TextSizePanel bannerAd = null;
    private TextPopup infoPanel = null;
    private OverlayController linkPopup = null;

    public MrswActivityMain() {
    }

    private void saveReadingPosition(String documentId) {
        // getPageIndex's result gets 1 added before saving, so index 4 is stored as page 5
        // together with the document id.
        int page = sharedStore.getEngineSettingsOwner().getPageIndex(documentId) + 1;
        String contentId = sharedStore.getContentId();
        PageStore.addBookmark(getApplicationContext(), contentId, documentId, page);
    }

    private void setBookmarkChecked(boolean checked) {
        if (bookmarkMenuItem != null) {
            // The icon is tinted for the new state as well as checked, so icon colour and checked
            // flag stay in step.
            DrawableUtils.tintDrawableByState(getApplicationContext(), bookmarkMenuItem.getIcon(), checked);
            bookmarkMenuItem.setChecked(checked);
        }
    }

    private void showBookInfoDialog() {
        Bundle bundle = new Bundle();
        // onResult has no branch for type 10, so any result from this dialog only triggers the
        // delayed hide.
        bundle.putInt("type", 10);
        bundle.putString("title", sharedStore.getTitle());
        InfoDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), InfoDialogFragment.TAG);
    }

    private void showTtsInstallDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 100);
        // Action 24: onResult starts request 8193, the speech-data installer, only when which is
        // -1.
        bundle.putInt("action", 24);
        bundle.putString("title", getString(ResourceIdTable.ttsInstallTitle));
        bundle.putString("message", getString(ResourceIdTable.ttsInstallMessage));
        bundle.putInt("positiveResourceId", ResourceIdTable.buttonYes);
        bundle.putInt("negativeResourceId", ResourceIdTable.buttonNo);
        bundle.putBoolean("canceledOnTouchOutside", true);
        AlertDialogFragment.newInstance(bundle, null).show(getSupportFragmentManager(), AlertDialogFragment.TAG);
    }

    private void showTweetConfirmDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 100);
        // Action 6: onResult starts request 4128, the tweet login activity, only when which is -1.
        bundle.putInt("action", 6);
        bundle.putString("message", getString(ResourceIdTable.tweetLoginMessage));
        bundle.putInt("positiveResourceId", ResourceIdTable.tweetLoginButton);
        bundle.putInt("negativeResourceId", ResourceIdTable.buttonClose);
        bundle.putBoolean("canceledOnTouchOutside", true);
        AlertDialogFragment.newInstance(bundle, null).show(getSupportFragmentManager(), AlertDialogFragment.TAG);
    }

    private void showTextInputDialog(int inputId, String inputText) {
        Bundle bundle = new Bundle();
        // Type 501 with action 100: onResult hands inputId and inputText to
        // viewer.showTextHighlight.
        bundle.putInt("type", 501);
        bundle.putInt("action", 100);
        bundle.putInt("inputId", inputId);
        bundle.putString("inputText", inputText);
        TextInputDialog.newInstance(bundle).show(getSupportFragmentManager(), TextInputDialog.TAG);
    }

    private void showPageDialog(String pageId, float positionX, float positionY) {
        Bundle bundle = new Bundle();
        // Type 502 with action 255: onResult only redraws the viewer's highlights.
        bundle.putInt("type", 502);
        bundle.putInt("action", 255);
        bundle.putString("pageId", pageId);
        bundle.putFloat("positionX", positionX);
        bundle.putFloat("positionY", positionY);
        PageIdInputDialog.newInstance(bundle).show(getSupportFragmentManager(), PageIdInputDialog.TAG);
    }

    private void showNoteDialog() {
        Bundle bundle = new Bundle();
        // Type 601: onResult resets the float sheets when the dialog returns action 222.
        bundle.putInt("type", 601);
        bundle.putString("title", getString(ResourceIdTable.noteDialogTitle));
        ContainerDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), ContainerDialogFragment.TAG);
    }

    private void showBannerAd(boolean autoHide) {
        // Builds the panel on first use and adds it to overlayContainer; later calls only show it.
        // Its toggle toggles sheet playback, back hides float windows, and reset opens the note
        // dialog. With autoHide the panel is then set to state 4.
        TextSizePanel panel = bannerAd;
        if (panel == null) {
            bannerAd = new TextSizePanel(this, true, new TextSizePanel.TextSizeListener() {
                @Override
                public void onToggle() {
                    if (MrswActivityMain.this.floatWindowManager != null) {
                        MrswActivityMain.this.floatWindowManager.togglePlayback();
                    }
                }

                @Override
                public void onBack() {
                    if (MrswActivityMain.this.floatWindowManager != null) {
                        MrswActivityMain.this.floatWindowManager.hide();
                    }
                }

                @Override
                public void onReset() {
                    MrswActivityMain.this.showNoteDialog();
                }
            });
            overlayContainer.addView(bannerAd);
            // Posted instead of called directly, so updateControlBar runs after the new panel has
            // been added and can read its layout height.
            mainHandler.post(() -> updateControlBarAfterLayout());
        } else {
            panel.show();
        }
        if (autoHide) {
            TextSizePanel created = bannerAd;
            if (created != null) {
                created.setState(4);
            }
        }
    }

    private void showSpeechControl() {
        // Saves quick view as enabled first, so the control also comes back at the next startup
        // and after a scroll-style switch.
        sharedStore.getPreferences().setQuickViewEnabled(true, true);
        if (speechControl == null) {
            speechControl = new SpeechControl(getApplicationContext(), new SpeechControlListener() {
                @Override
                public void onBackward() {
                    // Forward and backward set the viewer's page state from the pageDelay resource
                    // and then reuse the gesture handlers, so they follow the same page-turn-mode
                    // rules as swipes.
                    MrswActivityMain.this.viewer.setPageState(MrswActivityMain.this.getResources().getInteger(IntegerIds.pageDelay));
                    MrswActivityMain.this.viewerListener.onBackwardGesture(MrswActivityMain.this.viewer.getCurrentViewNumber());
                }

                @Override
                public void onMenu() {
                    MrswActivityMain.this.viewerListener.onToggleMenu();
                }

                @Override
                public void onForward() {
                    MrswActivityMain.this.viewer.setPageState(MrswActivityMain.this.getResources().getInteger(IntegerIds.pageDelay));
                    MrswActivityMain.this.viewerListener.onForwardGesture(MrswActivityMain.this.viewer.getCurrentViewNumber());
                }
            });
            // Added once at full size over the page viewer; later calls only update its direction
            // and mode.
            mainContainer.addView(speechControl, new FrameLayout.LayoutParams(-1, -1));
        }
        // Direction is reversed when vertical scrolling or the reserved option is on; auto or
        // manual mode is chosen again on every call from the auto-play preference.
        boolean reversed = sharedStore.getPreferences().isVerticalScrollEnabled() || sharedStore.getPreferences().isOptionReserved();
        speechControl.setReversed(reversed);
        if (sharedStore.getPreferences().isSpeechViewerAutoPlayEnabled()) {
            speechControl.showAutoMode();
        } else {
            speechControl.showManualMode();
        }
    }

    private void showSettingsDialog() {
        new Bundle().putInt("type", 200);
        ConfigDialogFragment.newInstance().show(getSupportFragmentManager(), ConfigDialogFragment.TAG);
    }

    private void showTweetDialog(String tweetData, int sheetNumber) {
        Bundle bundle = new Bundle();
        // Type 300: onResult handles action 201 by going to the returned pageId and then showing
        // tweetId, and action 202 by opening a profile URL.
        bundle.putInt("type", 300);
        bundle.putString("responseData", tweetData);
        bundle.putInt("sheetNumber", sheetNumber);
        ToolbarDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), ToolbarDialogFragment.TAG);
    }

    private void showInfoDialog() {
        new Bundle().putInt("type", 400);
        SettingsDialogFragment.newInstance().show(getSupportFragmentManager(), SettingsDialogFragment.TAG);
    }

    private void startActivityForCode(int requestCode, Bundle args) {
        // Maps a request code to a screen: 4097 navigation (pagerCount 4 in full screen, else 3),
        // 4098 search, 4099 help, 4100 edit and 4101 image share (both pause all pages first),
        // 4128 tweet login. Code 8193 launches the system speech-data installer and returns
        // without expecting a result; unknown codes start nothing. args may be null except for
        // 4097, which writes pagerCount into it.
        Intent intent;
        if (requestCode != 4128) {
            if (requestCode == 8193) {
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                    installIntent.setFlags(268435456);
                    startActivity(installIntent);
                } catch (ActivityNotFoundException e) {
                    // When no activity handles the installer action, opens the store listing for
                    // the Google speech engine instead.
                    Intent storeIntent = new Intent("android.intent.action.VIEW");
                    storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.tts"));
                    storeIntent.setPackage("com.android.vending");
                    startActivity(storeIntent);
                }
                return;
            }
            switch (requestCode) {
                case 4097:
                    intent = new Intent(getApplicationContext(), MrswActivityNavigation.class);
                    args.putInt("pagerCount", !sharedStore.isFullScreen() ? 3 : 4);
                    break;
                case 4098:
                    intent = new Intent(getApplicationContext(), MrswActivitySearch.class);
                    break;
                case 4099:
                    intent = new Intent(getApplicationContext(), MrswActivityHelp.class);
                    break;
                case 4100:
                    if (viewer != null) {
                        viewer.pauseAllPages();
                    }
                    intent = new Intent(getApplicationContext(), MrswActivityEdit.class);
                    break;
                case 4101:
                    if (viewer != null) {
                        viewer.pauseAllPages();
                    }
                    intent = new Intent(getApplicationContext(), ImageShareActivity.class);
                    break;
                default:
                    intent = null;
                    break;
            }
        } else {
            intent = new Intent(getApplicationContext(), MrswActivityTweetOauth.class);
        }
        // Before leaving, the drawer closes and a page-end event is sent for the current page; a
        // cancelled return sends the matching page start in onActivityResult.
        if (intent != null) {
            sideMenu.close();
            ActionDispatcher.sendPageEnd(getApplicationContext(), viewer.getCurrentViewNumber(), viewer.getSpreadMode(), false);
            intent.putExtra("args", args);
            startActivityForResult(intent, requestCode);
        }
    }

    private void openSearchEngine(String keyword) {
        try {
            // Replaces the @@(query)@@ placeholder with the UTF-8 form-encoded keyword, so "a b"
            // is inserted as "a+b".
            openUrl(sharedStore.getSearchEngineUrl().replace("@@(query)@@", URLEncoder.encode(keyword, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            showText(getString(ResourceIdTable.openLinkFailed));
        }
    }

    private void showFloatWindow(int viewNumber, Flags flags, RegionData regionData) {
        // Hides the bars, then builds the link overlay controller once and reuses it. Its error
        // callback shows a message for recoverable codes, a toast and stopOverlay for -20212, and
        // the error dialog otherwise, then pauses every page in all three cases. Media stops
        // before each overlay appears, and the floating control is recomputed when it hides.
        if (toolbarController.isBarShown()) {
            toolbarController.hideBars();
        }
        if (linkPopup == null) {
            linkPopup = new OverlayController(this, popupContainer, new OverlayController.OverlayListener() {
                @Override
                public void onPageSelected(int errorCode) {
                    if (PlayerView.isRecoverable(errorCode)) {
                        String message = PlayerView.getErrorMessage(MrswActivityMain.this.getApplicationContext(), errorCode);
                        MrswActivityMain.this.showMessageDialog(message);
                    } else if (errorCode == -20212) {
                        MrswActivityMain.this.showToast(ResourceIdTable.mediaErrorToast);
                        if (MrswActivityMain.this.linkPopup != null) {
                            MrswActivityMain.this.linkPopup.stopOverlay();
                        }
                    } else {
                        MrswActivityMain.this.showErrorDialog(errorCode);
                    }
                    MrswActivityMain.this.viewer.pauseAllPages();
                }

                @Override
                public void onBeforeShow() {
                    MrswActivityMain.this.stopMediaPlayback();
                }

                @Override
                public void onHidden() {
                    MrswActivityMain.this.updateControlBar();
                }
            });
        }
        linkPopup.showOverlay(viewNumber, flags, regionData);
    }

    private void openShopSearch(String keyword) {
        try {
            // Same placeholder substitution as openSearchEngine, against the shop search URL.
            openUrl(sharedStore.getShopSearchUrl().replace("@@(query)@@", URLEncoder.encode(keyword, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            showText(getString(ResourceIdTable.openLinkFailed));
        }
    }

    private void refreshAfterDelay() {
        // Sets the viewer's page state from the refreshDelay resource, then hides the bars after
        // the system's long animation time.
        viewer.setPageState(getResources().getInteger(IntegerIds.refreshDelay));
        mainHandler.postDelayed(() -> hideToolbarAfterDelay(), getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    private void stopMediaPlayback() {
        // Pauses speech only when DownloadManager is initialised and playing, then dismisses the
        // text popup and pauses every page; each step is skipped when its object is missing.
        if (DownloadManager.isInitialized() && DownloadManager.isPlaying()) {
            DownloadManager.pause();
        }
        TextPopup popup = infoPanel;
        if (popup != null) {
            popup.dismiss();
        }
        PageViewer pageViewer = viewer;
        if (pageViewer != null) {
            pageViewer.pauseAllPages();
        }
    }

    private void removeNavigationWindow() {
        NavigationWindow window = navigationWindow;
        if (window != null) {
            // Detached before release and then cleared, so the next showNavigationWindow builds a
            // fresh window.
            floatContainer.removeView(window);
            navigationWindow.release();
            navigationWindow = null;
        }
    }

    private void onMediaStateChange(boolean isPlaying) {
        // Any visibility change reported by the text popup stops all media, whether it appeared or
        // went away.
        stopMediaPlayback();
    }

    private void hideBannerAd() {
        FadeView banner = bannerAd;
        if (banner != null) {
            banner.hide();
        }
    }

    private void updateBookmarkState(int viewNumber, boolean spreadMode) {
        // The icon is checked when PageStore holds a valid page for this content at the given
        // index and spread mode.
        setBookmarkChecked(PageStore.hasValidPage(getApplicationContext(), sharedStore.getContentId(), viewNumber, spreadMode));
    }

    private void removeSpeechControl() {
        // Also saves quick view as disabled, so neither startup nor a scroll-style switch rebuilds
        // the control.
        sharedStore.getPreferences().setQuickViewEnabled(false, true);
        SpeechControl control = speechControl;
        if (control != null) {
            mainContainer.removeView(control);
            speechControl = null;
        }
    }

    private void updateControlBar() {
        // Returns early until the floating control exists.
        if (controlBar == null) {
            return;
        }
        ViewerControlPanel toolbar = toolbarController;
        int bottomInset = 0;
        // Visible only when the bars are hidden (or there is no toolbar) and no float window
        // shows.
        boolean visible = toolbar == null || !toolbar.isBarShown();
        FloatWindowController controller = floatWindowManager;
        if (controller != null && controller.isShowing()) {
            visible = false;
        }
        TextPopup popup = infoPanel;
        if (popup != null && popup.isShowing()) {
            // The bottom offset is the larger of the showing popup's height and the shown panel's
            // layout height. Example: popup 120 px and panel 200 px give 200; popup hidden and
            // panel 200 px give 200; neither gives 0.
            bottomInset = Math.max(0, infoPanel.getHeight());
        }
        FadeView banner = bannerAd;
        int height = banner != null && banner.isShown() ? Math.max(bottomInset, bannerAd.getLayoutHeight()) : bottomInset;
        controlBar.updateVisibility(visible, height);
    }

    private void initLibrary() {
        // Starts the engine, installs the track listener, prepares speech for paginated books,
        // then starts playback and markers.
        sharedStore.initEngine(getApplicationContext());
        sharedStore.setTrackListener(new TrackListener() {
            // onTrackEnd stores duration and onTrackChange stores position; each position change
            // posts the same runnable, which reads both fields when it runs, so the toolbar shows
            // the last duration stored.
            private int duration = 0;
            private int position = 0;
            private final Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (MrswActivityMain.this.toolbarController != null) {
                        MrswActivityMain.this.toolbarController.updateProgress(position, duration);
                    }
                }
            };

            @Override
            public void onTrackStart(int state) {
                if (MrswActivityMain.this.toolbarController != null) {
                    // State 0 is passed as true to hideProgressBar; any other state as false.
                    MrswActivityMain.this.toolbarController.hideProgressBar(state == 0);
                }
            }

            @Override
            public void onTrackChange(int position) {
                this.position = position;
                MrswActivityMain.this.runOnUiThread(updateRunnable);
            }

            @Override
            public void onTrackEnd(int duration) {
                this.duration = duration;
            }
        });
        if (sharedStore.isPaginated()) {
            SpeechEngine speechEngine = () -> onNarrationEnd();
            String language = sharedStore.getLanguageCode();
            // When the speech language is null or empty, the book's language code is used instead.
            String speechLanguage = !TextUtils.isEmpty(sharedStore.getSpeechLanguage()) ? sharedStore.getSpeechLanguage() : language;
            DownloadManager.init(getApplicationContext(), speechLanguage, sharedStore.getEngineSettingsOwner().getStatus(), speechEngine);
        }
        sharedStore.initPlayback();
        sharedStore.initMarkers();
    }

    private void updateSystemUi() {
        if (SystemUiController.supportsHideNavigation()) {
            // Navigation hiding is requested only where supported; from API 24 only outside
            // multi-window mode, and before API 24 whenever supported.
            boolean hideNavigation = Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode();
            systemUi.setupSystemUi(getWindow().getDecorView(), hideNavigation, false);
        }
    }

    private void loadDocumentFromIntent() {
        // Replaces sharedStore with settings built from the DATASET_VIEWER and DATASET_CONTENT
        // extras; onCreate runs this before initLibrary and initViews, which both read it.
        sharedStore = ReaderSettings.create(getApplicationContext(),
                (ViewerDataset) getIntent().getSerializableExtra("DATASET_VIEWER"),
                (ContentDataset) getIntent().getSerializableExtra("DATASET_CONTENT"));
        ActionDispatcher.sendOpenEvent(getApplicationContext());
        // With notes, the tweet server is configured and admin info fetched; the callback leaves
        // the result unused.
        if (sharedStore.hasNotes()) {
            TweetApi.setConfig(sharedStore.getTweetServer());
            TweetApi.fetchAdminInfo(allowed -> { });
        }
        BitmapLoader.withSampleSize(sharedStore.getDisplayMode());
        MeCLTables tables = sharedStore.getEngineSettingsOwner().getTablesA();
        // Fonts are only set up when the tables carry a viewer setting.
        if (!TextUtils.isEmpty(tables.getViewerSetting())) {
            int serverType = sharedStore.getPageDirection();
            int storageType = sharedStore.getDisplayMode();
            String language = sharedStore.getLanguageCode();
            String fontPath = sharedStore.getLocalizedText(tables.getFont());
            MrswFontManager.initialize(getApplicationContext(), serverType, storageType, language, fontPath, new MrswFontManager.DownloadListener() {
                @Override
                public void onFinish(MrswFontComponents components, int result) {
                    // -20999 retries the download for the same components; any other result
                    // reloads the sheet fonts once every font is downloaded and the float
                    // controller exists.
                    if (result != -20999) {
                        if (MrswFontManager.isAllDownloaded() && MrswActivityMain.this.floatWindowManager != null) {
                            MrswActivityMain.this.floatWindowManager.reloadFonts();
                        }
                    } else {
                        MrswFontManager.retryExecuteDownload(MrswActivityMain.this.getApplicationContext(), components);
                    }
                }

                @Override
                public void onProgressUpdate(MrswFontComponents components, int progress) {
                }
            });
            // The file-list font is read right away, without waiting for the download callback.
            if (sharedStore.usesFileListFont()) {
                MrswFontManager.readFileListFont(storageType, fontPath);
            }
        }
    }

    private void initViews() {
        // Builds, in order, the drawer, the containers, the toolbar, the viewer (through
        // initPageIndicator), the float window controller and the floating action control; the
        // starting index comes from the page PageStore holds for this content, resolved for the
        // current orientation.
        sideMenu = new DrawerMenuController(getWindow().getDecorView(), menuItemClickListener);
        mainContainer = (ViewGroup) findViewById(ViewResourceIds.pageContainer);
        int backgroundColor = sharedStore.getBackgroundColor(getApplicationContext());
        mainContainer.setBackgroundColor(backgroundColor);
        ViewGroup group = (ViewGroup) findViewById(ViewResourceIds.rootContainer);
        if (group != null) {
            applyWindowInsets(group);
            applyContainerStyle(group);
        }
        floatContainer = (ViewGroup) findViewById(ViewResourceIds.floatContainer);
        overlayContainer = (ViewGroup) findViewById(ViewResourceIds.overlayContainer);
        popupContainer = (ViewGroup) findViewById(ViewResourceIds.popupContainer);
        String pageId = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());
        boolean landscape = DisplayUtils.isLandscape(getResources().getConfiguration());
        int viewNumber = sharedStore.getEngineSettingsOwner().getIndexOf(pageId, landscape);
        toolbarController = new ViewerControlPanel(getWindow().getDecorView(), sharedStore.getPageTurnMode(), viewNumber, landscape, new ViewerControlPanel.ControlCallback() {
            @Override
            public void onPositionChanged(int errorCode) {
                MrswActivityMain.this.showErrorDialog(errorCode);
            }

            @Override
            public void onBackRequested() {
                MrswActivityMain.this.closeViewer();
            }

            @Override
            public void onHideRequested() {
                MrswActivityMain.this.systemUi.hideSystemUi();
                // Hiding the bars also hides the system UI and locks the drawer with mode 1;
                // onShowRequested undoes both and refreshes the bookmark icon for the current
                // page.
                MrswActivityMain.this.sideMenu.setLockMode(1);
                MrswActivityMain.this.updateControlBar();
            }

            @Override
            public void onPageJump(int pageIndex, boolean readingOrder, boolean suppressAnimation, boolean forceScroll) {
                MrswActivityMain.this.navigateToPage(pageIndex, readingOrder, suppressAnimation, forceScroll);
            }

            @Override
            public void onShowRequested() {
                MrswActivityMain.this.systemUi.showSystemUi();
                MrswActivityMain.this.sideMenu.unlockDrawer();
                MrswActivityMain.this.updateBookmarkState(MrswActivityMain.this.viewer.getCurrentViewNumber(),
                        MrswActivityMain.this.viewer.getSpreadMode());
                MrswActivityMain.this.updateControlBar();
            }

            @Override
            public void onSettingsRequested() {
                Bundle bundle = new Bundle();
                // The toolbar's settings request opens navigation (4097) at position 0 for the
                // current sheet, like menu item 501.
                bundle.putInt("position", 0);
                bundle.putInt("sheetNumber", MrswActivityMain.this.currentSheetNumber());
                MrswActivityMain.this.startActivityForCode(4097, bundle);
            }
        });
        toolbarController.getToolbar().setTitle(sharedStore.getTitle());
        setupToolbar(toolbarController.getToolbar());
        initPageIndicator();
        // The viewer view goes in first so the page indicator added next sits above it.
        mainContainer.addView(viewer.getView(), new ViewGroup.LayoutParams(-1, -1));
        mainContainer.addView(pageIndicatorView);
        // Tap-area highlights start visible only when marker data exists, the marker feature is on
        // and tap areas are set to display.
        if (sharedStore.hasMarkers() && sharedStore.isMarkerFeatureOn() && sharedStore.getPreferences().isDisplayTapArea()) {
            viewer.showHighlights();
        }
        floatWindowManager = new FloatWindowController();
        controlBar = new FabController(getWindow().getDecorView(), new FabController.FabListener() {
            // onAction fetches the tweet list for the current sheet's texts joined with commas and
            // opens the tweet dialog with the response. Toggling saves the tap-area preference,
            // redraws highlights and shows an enabled or disabled toast after cancelling the
            // previous one.
            private void showTweets(String responseData) {
                MrswActivityMain.this.showTweetDialog(responseData, MrswActivityMain.this.currentSheetNumber());
            }

            @Override
            public void onAction() {
                TweetApi.fetchTweetList(sharedStore.getEngineSettingsOwner().getJoinedText(MrswActivityMain.this.currentSheetNumber(), true, ","),
                        responseData -> showTweets(responseData));
            }

            @Override
            public boolean isToggled() {
                return sharedStore.getPreferences().isDisplayTapArea();
            }

            @Override
            public void setToggled(boolean visible) {
                sharedStore.getPreferences().setDisplayTapArea(visible, true);
                String message;
                if (visible) {
                    MrswActivityMain.this.viewer.showHighlights();
                    if (MrswActivityMain.this.toast != null) {
                        MrswActivityMain.this.toast.cancel();
                    }
                    message = MrswActivityMain.this.getString(ResourceIdTable.featureEnabledFormat,
                            MrswActivityMain.this.getString(ResourceIdTable.markerFeatureName));
                } else {
                    MrswActivityMain.this.viewer.showHighlights();
                    if (MrswActivityMain.this.toast != null) {
                        MrswActivityMain.this.toast.cancel();
                    }
                    message = MrswActivityMain.this.getString(ResourceIdTable.featureDisabledFormat,
                            MrswActivityMain.this.getString(ResourceIdTable.markerFeatureName));
                }
                MrswActivityMain.this.toast = Toast.makeText(MrswActivityMain.this, message, Toast.LENGTH_SHORT);
                MrswActivityMain.this.toast.show();
            }
        });
    }

    private boolean isNavigationWindowShown() {
        return navigationWindow != null;
    }

    private void onNarrationEnd() {
        showTtsInstallDialog();
    }

    private void onMenuItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches by the clicked view's id, not its list position. 201, 202 and 203 set
        // annotation modes 1, 2 and 3 before opening the editor (4100); 501 to 504 open navigation
        // (4097) with position 0 to 3 for the current sheet. Search (101) and help (701) pass a
        // null bundle, and a delayed hide follows every selection, including ids with no branch.
        int itemId = view.getId();
        Bundle bundle = new Bundle();
        if (itemId == 101) {
            startActivityForCode(4098, null);
        } else if (itemId == 301) {
            startActivityForCode(4101, bundle);
        } else if (itemId == 401) {
            showSettingsDialog();
        } else if (itemId == 601) {
            showInfoDialog();
        } else if (itemId == 701) {
            startActivityForCode(4099, null);
        } else if (itemId == 702) {
            showBookInfoDialog();
        } else {
            switch (itemId) {
                case 201:
                    AnnotationDefaults.getInstance().setMode(1);
                    startActivityForCode(4100, bundle);
                    break;
                case 202:
                    AnnotationDefaults.getInstance().setMode(2);
                    startActivityForCode(4100, bundle);
                    break;
                case 203:
                    AnnotationDefaults.getInstance().setMode(3);
                    startActivityForCode(4100, bundle);
                    break;
                case 501:
                    bundle.putInt("position", 0);
                    bundle.putInt("sheetNumber", currentSheetNumber());
                    startActivityForCode(4097, bundle);
                    break;
                case 502:
                    bundle.putInt("position", 1);
                    bundle.putInt("sheetNumber", currentSheetNumber());
                    startActivityForCode(4097, bundle);
                    break;
                case 503:
                    bundle.putInt("position", 2);
                    bundle.putInt("sheetNumber", currentSheetNumber());
                    startActivityForCode(4097, bundle);
                    break;
                case 504:
                    bundle.putInt("position", 3);
                    bundle.putInt("sheetNumber", currentSheetNumber());
                    startActivityForCode(4097, bundle);
                    break;
                default:
                    break;
            }
        }
        postHideDelayed(sharedStore.shortAnimDuration);
    }

    private void dismissOverlays() {
        // Runs from hideUiRunnable: closes the drawer and hides the bars when a toolbar exists.
        sideMenu.close();
        ViewerControlPanel toolbar = toolbarController;
        if (toolbar != null) {
            toolbar.hideBars();
        }
    }

    private void restoreNavigationIcon() {
        // Puts back the tinted default navigation icon after returning from the editor.
        toolbarController.getToolbar().setNavigationIcon(
                DrawableUtils.createTintedDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.navigationTint));
    }

    private void resetNavigationIcon() {
        toolbarController.getToolbar().setNavigationIcon(
                DrawableUtils.createTintedDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.navigationTint));
    }

    private void highlightPageText(String keyword, int viewNumber, String targetId) {
        // Wraps the single keyword in a list because highlightSearchResult takes several.
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        viewer.highlightSearchResult(viewNumber, targetId, keywords);
    }

    private void showFirstRunDialog() {
        // Shows tip dialog type 3 only once: the flag is saved when it is shown, so later logins
        // skip it.
        if (!sharedStore.getPreferences().isTutorialTweet()) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            TipDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), TipDialogFragment.class.getSimpleName());
            sharedStore.getPreferences().setTutorialTweet(true, true);
        }
    }

    private void refreshNavigationIcon() {
        toolbarController.getToolbar().setNavigationIcon(
                DrawableUtils.createTintedDrawable(getApplicationContext(), DrawableIds.navigationIcon, ColorIds.navigationTint));
    }

    private void showTweetById(String tweetId) {
        // Runs after navigateToPageThen's delay, once the viewer has moved to the tweet's page.
        viewer.showCurrentPageText(tweetId);
    }

    private void showDownloadProgressDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(ResourceIdTable.downloadingMessage));
        bundle.putInt("negativeResourceId", ResourceIdTable.buttonClose);
        // Kept in dialogFragment so preparedListener and onTagSelected can dismiss it; when
        // onTagSelected gets ProgressDialogFragment.TAG, the download is cancelled.
        dialogFragment = ProgressDialogFragment.newInstance(bundle);
        dialogFragment.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    private void refreshToolbarLayout() {
        ViewerControlPanel toolbar = toolbarController;
        if (toolbar != null) {
            // Posted from onConfigurationChanged, so the top bar is repositioned after the change
            // has been handled.
            toolbar.positionTopBar();
        }
    }

    private void onStartupReady() {
        // Posted from onCreate, so the startup actions run after onCreate has returned.
        runStartupActions();
    }

    private void hideToolbar() {
        toolbarController.hideBars();
    }

    private void updateControlBarAfterLayout() {
        updateControlBar();
    }

    private void onNoticeStateChanged(boolean visible) {
        onMediaStateChange(visible);
    }

    private void updateControlBarOnDraw() {
        updateControlBar();
    }

    private void hideToolbarAfterDelay() {
        toolbarController.hideBars();
    }

    private void openExternalLink(String action, String uri) {
        int currentViewNumber = viewer.getCurrentViewNumber();
        boolean spreadMode = viewer.getSpreadMode();
        // A tool event with the current page, spread mode and URI is sent before launching; any
        // exception from startActivity, such as no app for the action, becomes a failure message.
        ActionDispatcher.sendToolEvent(getApplicationContext(), 86, currentViewNumber, spreadMode, uri);
        try {
            startActivity(new Intent(action, Uri.parse(uri)));
        } catch (Exception e) {
            showText(getString(ResourceIdTable.openLinkFailed));
        }
    }

    private void runStartupActions() {
        // Refreshes the bookmark icon first. Content is refreshed when PageStore says it needs an
        // update; otherwise a missing network is reported when the book requires one.
        updateBookmarkState(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
        if (PageStore.needsUpdate(getApplicationContext(), sharedStore.getContentId(), sharedStore.getLanguageCode())) {
            sharedStore.refreshContent();
        } else if (sharedStore.requiresNetwork() && !NetworkUtils.isAvailable(getApplicationContext())) {
            showMessageDialog(getString(ResourceIdTable.offlineMessage));
        }
        String query = sharedStore.getInitialQuery();
        // An initial query on vertical text opens search; otherwise the first-start tip is shown
        // once; only when neither applies does the delayed refresh run. Speech control then comes
        // back if quick view was left enabled.
        if (query != null && sharedStore.isVerticalText()) {
            Bundle bundle = new Bundle();
            bundle.putString("queryText", query);
            startActivityForCode(4098, bundle);
        } else if (!sharedStore.getPreferences().isTutorialStartUp()) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            TipDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), TipDialogFragment.class.getSimpleName());
            sharedStore.getPreferences().setTutorialStartUp(true, true);
        } else {
            refreshAfterDelay();
        }
        if (sharedStore.getPreferences().isQuickViewEnabled()) {
            showSpeechControl();
        }
    }

    private void saveReadingPositionFor(int viewNumber, boolean spreadMode) {
        // Looks up the document id at that index for the spread mode and saves it as the reading
        // position.
        saveReadingPosition(sharedStore.getEngineSettingsOwner().getTextAt(viewNumber, spreadMode));
    }

    protected void navigateToPage(int pageIndex, boolean readingOrder, boolean suppressAnimation, boolean forceScroll) {
        // Form without an arrival callback; callers pass the viewer's spread mode as readingOrder.
        navigateToPageThen(pageIndex, readingOrder, suppressAnimation, forceScroll, null);
    }

    protected void navigateToPageThen(int pageIndex, boolean readingOrder, boolean suppressAnimation, boolean forceScroll,
            Runnable onArrived) {
        // For a different page: an optional hide is scheduled, the target saved as the reading
        // position, a page start logged, the slider moved and the viewer sent there. With
        // forceScroll the float controller's linkOpened is cleared when speech is initialised;
        // without it the title is updated from the page being left. The same page is requested
        // again with the second flag true. The label is updated in both cases, and onArrived is
        // posted after the medium animation time.
        int currentViewNumber = viewer.getCurrentViewNumber();
        if (currentViewNumber != pageIndex) {
            if (suppressAnimation) {
                postHideDelayed(sharedStore.shortAnimDuration);
            }
            saveReadingPositionFor(pageIndex, readingOrder);
            ActionDispatcher.sendPageStart(getApplicationContext(), pageIndex, readingOrder);
            toolbarController.setSliderPosition(pageIndex);
            viewer.goToPage(pageIndex, false, false, forceScroll, true);
            if (forceScroll) {
                if (floatWindowManager != null && DownloadManager.isInitialized()) {
                    floatWindowManager.linkOpened = false;
                }
            } else {
                toolbarController.updateTitle(currentViewNumber, readingOrder, true);
            }
        } else {
            viewer.goToPage(pageIndex, true, false, forceScroll, true);
        }
        toolbarController.updatePageLabel(pageIndex, readingOrder);
        if (onArrived != null) {
            mainHandler.postDelayed(onArrived, sharedStore.mediumAnimDuration);
        }
    }

    protected void showNavigationWindow(int viewNumber, String targetId) {
        // The bar hide is scheduled on every call, but the window is built only when none exists,
        // so a second request while one is open changes nothing else.
        mainHandler.postDelayed(() -> hideToolbar(), getResources().getInteger(android.R.integer.config_shortAnimTime));
        if (navigationWindow == null) {
            navigationWindow = new NavigationWindow(getApplicationContext());
            navigationWindow.setNavigationWindowEventListener(new NavigationWindowListener() {
                private void removeWindow() {
                    MrswActivityMain.this.removeNavigationWindow();
                }

                @Override
                public void onError(int errorCode) {
                    if (errorCode == -20212) {
                        MrswActivityMain.this.showToast(ResourceIdTable.mediaErrorToast);
                    } else {
                        MrswActivityMain.this.showErrorDialog(errorCode);
                    }
                }

                @Override
                public void onClose() {
                    // Removal is posted so the window is not detached while its own close callback
                    // is still running.
                    MrswActivityMain.this.mainHandler.post(() -> removeWindow());
                }

                @Override
                public boolean onPageSelected(int pageIndex) {
                    boolean spreadMode = MrswActivityMain.this.viewer.getSpreadMode();
                    // In spread mode the item's page id is saved first and the index converted to
                    // a section index before navigating.
                    if (spreadMode) {
                        String pageId = sharedStore.getEngineSettingsOwner().getItemText(pageIndex);
                        MrswActivityMain.this.saveReadingPosition(pageId);
                        pageIndex = sharedStore.getEngineSettingsOwner().getSectionIndex(pageIndex, false);
                    }
                    MrswActivityMain.this.navigateToPage(pageIndex, spreadMode, true, true);
                    return false;
                }
            });
            floatContainer.addView(navigationWindow, new FrameLayout.LayoutParams(-1, -1));
            int sheetNumber = sharedStore.getEngineSettingsOwner().getSectionIndex(viewNumber, viewer.getSpreadMode());
            navigationWindow.show(sheetNumber, targetId);
        }
    }

    @Override
    protected void closeViewer() {
        // Sends a final page-end event, stops media and releases the engine, then finishes with
        // result -1; both return extras carry the same isUpdated flag.
        super.closeViewer();
        ActionDispatcher.sendPageEnd(getApplicationContext(), viewer.getCurrentViewNumber(), viewer.getSpreadMode(), true);
        stopMediaPlayback();
        ReaderSettings readerSettings = sharedStore;
        if (readerSettings != null) {
            readerSettings.releaseEngine();
        }
        Intent intent = new Intent();
        intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", sharedStore.isUpdated());
        intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", sharedStore.isUpdated());
        setResult(-1, intent);
        finish();
    }

    protected void showTextPopup(String message) {
        // Hides the bars, builds the popup once in overlayContainer with onNoticeStateChanged as
        // its visibility callback, then shows it and sets the text.
        if (toolbarController.isBarShown()) {
            toolbarController.hideBars();
        }
        if (infoPanel == null) {
            infoPanel = new TextPopup(this, visible -> onNoticeStateChanged(visible));
            overlayContainer.addView(infoPanel.getView());
            mainHandler.post(() -> updateControlBarOnDraw());
        }
        infoPanel.show();
        infoPanel.setText(message);
    }

    public void postHideDelayed(long delayMillis) {
        // Earlier posts of the same runnable are left in the queue, so the earliest pending one
        // fires first.
        mainHandler.postDelayed(hideUiRunnable, delayMillis);
    }

    protected int currentSheetNumber() {
        // Converts the viewer's index into a section index for the current spread mode.
        return sharedStore.getEngineSettingsOwner().getSectionIndex(viewer.getCurrentViewNumber(), viewer.getSpreadMode());
    }

    @Override
    public void onResult(Bundle bundle, int which) {
        // Routed by type, then by action. Type 1 runs the delayed refresh and returns without the
        // hide; every other type ends with postHideDelayed, except type 100 with action 2, which
        // closes with the bundle's error code and returns. Positive-button checks compare which
        // with -1.
        int action = bundle.getInt("action", 0);
        int type = bundle.getInt("type", 0);
        if (type != 1) {
            if (type != 100) {
                if (type == 200) {
                    if (action != 200) {
                        if (action == 213) {
                            // Action 213 saves the tweet setting, shows or hides the floating
                            // control's action button to match and refreshes the centre page.
                            boolean enabled = bundle.getBoolean("enabled", false);
                            sharedStore.getPreferences().setTweetEnabled(enabled, true);
                            controlBar.setFabVisible(enabled);
                            viewer.refreshCenterPage();
                        }
                    } else {
                        startActivityForCode(4128, null);
                    }
                } else if (type == 300) {
                    if (action != 201) {
                        if (action == 202) {
                            String screenName = bundle.getString("screenName", "");
                            // Only a non-empty screen name opens a profile URL, built by inserting
                            // the name after the domain.
                            if (!TextUtils.isEmpty(screenName)) {
                                openUrl(String.format("https://twitter.com/%s", screenName));
                            }
                        }
                    } else {
                        // Action 201 cancels the current page, goes to the index of the returned
                        // pageId and shows the tweet after the arrival delay.
                        viewer.cancelCurrentPage();
                        String tweetId = bundle.getString("tweetId", "");
                        Runnable showTweet = () -> showTweetById(tweetId);
                        String pageId = bundle.getString("pageId", "");
                        boolean spreadMode = viewer.getSpreadMode();
                        navigateToPageThen(sharedStore.getEngineSettingsOwner().getIndexOf(pageId, spreadMode), spreadMode, false, false, showTweet);
                    }
                } else if (type != 400) {
                    if (type != 601) {
                        if (type != 501) {
                            if (type == 502 && action == 255) {
                                viewer.showHighlights();
                            }
                        } else if (action == 100) {
                            int inputId = bundle.getInt("inputId", -1);
                            String inputText = bundle.getString("inputText", "");
                            viewer.showTextHighlight(inputId, inputText);
                        }
                    } else if (action == 222) {
                        FloatWindowController controller = floatWindowManager;
                        if (controller != null) {
                            controller.resetSheets();
                        }
                    }
                } else {
                    // Type 400: action 203 resets speech when the feature was turned off while
                    // playing or paused; 212 opens the speech-data installer; 1001 shows or
                    // removes the speech control; 1002 switches the scroll style.
                    boolean enabled = bundle.getBoolean("enabled", false);
                    if (action == 203) {
                        if (!enabled && (DownloadManager.isPlaying() || DownloadManager.isPaused())) {
                            DownloadManager.reset();
                        }
                    } else if (action != 212) {
                        if (action != 1001) {
                            if (action == 1002) {
                                // A scroll-style switch rebuilds the viewer: the speech control is
                                // dropped, the old viewer view removed, and the preference saved
                                // before initPageIndicator so it picks the new viewer class. The
                                // new view is added and the indicator brought back on top, and
                                // speech control returns if quick view is still on.
                                SpeechControl control = speechControl;
                                if (control != null) {
                                    mainContainer.removeView(control);
                                    speechControl = null;
                                }
                                mainContainer.removeView(viewer.getView());
                                sharedStore.getPreferences().setVerticalScrollEnabled(enabled, true);
                                initPageIndicator();
                                mainContainer.addView(viewer.getView());
                                View indicator = pageIndicatorView;
                                if (indicator != null) {
                                    indicator.bringToFront();
                                }
                                if (sharedStore.getPreferences().isQuickViewEnabled()) {
                                    showSpeechControl();
                                }
                            }
                        } else if (!enabled) {
                            removeSpeechControl();
                        } else {
                            showSpeechControl();
                        }
                    } else {
                        startActivityForCode(8193, null);
                    }
                }
            } else if (action == 1) {
                // Action 1 resets the settings.
                sharedStore.resetSettings();
            } else if (action == 2) {
                closeWithError(bundle.getInt("errorCode"));
                return;
            } else if (action == 6) {
                if (which == -1) {
                    startActivityForCode(4128, null);
                }
            } else if (action == 22) {
                // A positive answer shows the progress dialog and starts the download with the
                // listener that confirmVoiceDownload stored; any other answer cancels the current
                // page.
                if (which == -1) {
                    runOnUiThread(() -> showDownloadProgressDialog());
                    DownloadManager.startDownload(getApplicationContext(), floatWindowManager.preparedListener);
                } else {
                    viewer.cancelCurrentPage();
                }
            } else if (action == 24 && which == -1) {
                startActivityForCode(8193, null);
            }
            postHideDelayed(sharedStore.shortAnimDuration);
            return;
        }
        refreshAfterDelay();
    }

    protected void initPageIndicator() {
        // Creates the indicator only once, but builds a new viewer on every call.
        if (pageIndicatorView == null) {
            pageIndicatorView = new PageIndicator(this);
            pageIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        }
        boolean landscape = DisplayUtils.isLandscape(getResources().getConfiguration());
        String pageId = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());
        // The starting index comes from the page image PageStore holds for this content, resolved
        // for the current orientation, and is saved back as the reading position below.
        int viewNumber = sharedStore.getEngineSettingsOwner().getIndexOf(pageId, landscape);
        Rect displayRect = DisplayUtils.getDisplayRect(this);
        int statusBarHeight = getLayoutMode();
        boolean vertical;
        // Vertical scrolling picks VerticalViewerLayout, which also takes the display rect;
        // otherwise PageContainerView. The caller must add viewer.getView() to a container
        // afterwards.
        if (sharedStore.getPreferences().isVerticalScrollEnabled()) {
            viewer = new VerticalViewerLayout(this, viewNumber, landscape, displayRect, statusBarHeight, viewerListener);
            vertical = true;
        } else {
            viewer = new PageContainerView(this, viewNumber, landscape, statusBarHeight, viewerListener);
            vertical = false;
        }
        pageIndicatorView.setVertical(vertical);
        viewer.setPageIndicatorView(pageIndicatorView);
        saveReadingPositionFor(viewNumber, landscape);
    }

    @Override
    public void onShown(int state) {
        // Any state other than 0 dismisses the text popup, and any state other than 1 hides the
        // text-size panel; state 1 keeps the panel, state 0 keeps the popup.
        if (state != 0) {
            TextPopup popup = infoPanel;
            if (popup != null) {
                popup.dismiss();
            }
        }
        if (state != 1) {
            hideBannerAd();
        }
        updateControlBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read before handling, so a cancelled return logs the page start for where the reader
        // was.
        int currentViewNumber = viewer.getCurrentViewNumber();
        boolean spreadMode = viewer.getSpreadMode();
        boolean hideUi = false;
        // On -1: navigation jumps to the returned pageId; search removes float windows without
        // stopping speech and jumps to a hit (fragment 4353) or a page id (4354); edit redraws
        // highlights, and edit and share restore the icon later. Other codes leave hideUi false.
        if (resultCode == -1) {
            hideUi = true;
            Bundle extras = data.getExtras();
            if (requestCode == 4097) {
                if (extras != null) {
                    String pageId = extras.getString("pageId");
                    navigateToPage(sharedStore.getEngineSettingsOwner().getIndexOf(pageId, spreadMode), spreadMode, false, false);
                }
            } else if (requestCode == 4098) {
                floatWindowManager.remove(false);
                if (extras != null) {
                    int fragmentId = extras.getInt("fragmentId", 0);
                    if (fragmentId == 4353) {
                        SearchItem searchItem = (SearchItem) extras.getSerializable("documentState");
                        if (searchItem != null) {
                            int viewNumber = sharedStore.getEngineSettingsOwner().getIndexOf(searchItem.getPage(), spreadMode);
                            String targetId = searchItem.getValue();
                            String keyword = searchItem.getAttrValue();
                            // Highlights only when both the target id and the keyword are
                            // non-empty; otherwise it just navigates.
                            if (!targetId.isEmpty() && !keyword.isEmpty()) {
                                navigateToPageThen(viewNumber, spreadMode, false, false,
                                        () -> highlightPageText(keyword, viewNumber, targetId));
                            } else {
                                navigateToPage(viewNumber, spreadMode, false, false);
                            }
                        }
                    }
                    if (fragmentId == 4354) {
                        String pageId = extras.getString("pageId");
                        navigateToPage(sharedStore.getEngineSettingsOwner().getIndexOf(pageId, spreadMode), spreadMode, false, false);
                    }
                }
            } else if (requestCode == 4100) {
                viewer.showHighlights();
                mainHandler.postDelayed(() -> restoreNavigationIcon(), sharedStore.mediumAnimDuration);
            } else if (requestCode == 4101) {
                mainHandler.postDelayed(() -> resetNavigationIcon(), sharedStore.mediumAnimDuration);
            } else {
                // After tweet login the tip dialog is scheduled only when a screen name was
                // stored.
                if (requestCode == 4128 && sharedStore.getPreferences().hasTweetScreenName()) {
                    mainHandler.postDelayed(() -> showFirstRunDialog(), sharedStore.mediumAnimDuration);
                }
                hideUi = false;
            }
        } else if (resultCode == 0) {
            hideUi = true;
            // On 0, edit (4100) redraws highlights and falls through to the share case's icon
            // refresh; unknown codes leave hideUi false.
            switch (requestCode) {
                case 4097:
                case 4098:
                case 4099:
                    break;
                case 4100:
                    viewer.showHighlights();
                    // falls through
                case 4101:
                    mainHandler.postDelayed(() -> refreshNavigationIcon(), sharedStore.mediumAnimDuration);
                    break;
                default:
                    hideUi = false;
                    break;
            }
            ActionDispatcher.sendPageStart(getApplicationContext(), currentViewNumber, spreadMode);
        }
        // Without a hide, the drawer is unlocked when the bars are up.
        if (hideUi) {
            postHideDelayed(sharedStore.shortAnimDuration);
        } else if (toolbarController.isBarShown()) {
            sideMenu.unlockDrawer();
        }
    }

    @Override
    public void onBackPressed() {
        // Each press closes one layer, in order: drawer, link overlay, float windows, navigation
        // window, then anything the viewer handles itself; only when none applies does back close
        // the viewer.
        DrawerMenuController drawerMenuController = sideMenu;
        boolean handled = true;
        if (drawerMenuController != null && drawerMenuController.isOpen()) {
            sideMenu.close();
        } else {
            OverlayController overlayController = linkPopup;
            if (overlayController != null && overlayController.isShowing()) {
                linkPopup.hideOverlay();
            } else {
                FloatWindowController floatWindowController = floatWindowManager;
                if (floatWindowController != null && floatWindowController.isShowing()) {
                    floatWindowManager.hide();
                } else if (isNavigationWindowShown()) {
                    removeNavigationWindow();
                } else if (!viewer.handleBack()) {
                    handled = false;
                }
            }
        }
        if (!handled) {
            closeViewer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewer != null) {
            boolean landscape = DisplayUtils.isLandscape(newConfig);
            // When orientation no longer matches spread mode, the stored page is resolved for the
            // new orientation to update the thumbnails and bookmark icon.
            if (viewer.getSpreadMode() != landscape) {
                String pageId = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());
                int viewNumber = sharedStore.getEngineSettingsOwner().getIndexOf(pageId, landscape);
                toolbarController.updateThumbnail(viewNumber, landscape);
                updateBookmarkState(viewNumber, landscape);
            }
        }
        mainHandler.post(() -> refreshToolbarLayout());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup comes first; the document, engine and views are then set up in that fixed
        // order, and startup actions are posted to run afterwards.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutMain);
        if (Build.VERSION.SDK_INT >= 28) {
            // The WebView data directory suffix can only be set before any WebView is used in the
            // process, so the IllegalStateException from a late call is ignored.
            try {
                WebView.setDataDirectorySuffix("MrswViewer");
            } catch (IllegalStateException e) {
            }
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            try {
                // The cutout mode is set by reflection; if that fails, the attributes are written
                // back unchanged.
                WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode").setInt(attributes, 2);
            } catch (Exception e) {
            }
            getWindow().setAttributes(attributes);
        }
        systemUi.setInsetView(findViewById(ViewResourceIds.insetView));
        systemUi.setupSystemUi(getWindow().getDecorView(), true, false);
        if (systemUi.isSystemUiVisible()) {
            findViewById(ViewResourceIds.contentFrame).setPadding(0, getLayoutMode(), 0, 0);
        }
        updateSystemUi();
        // Any receiver still held is unregistered first so only one stays registered; on API 33
        // and later it is registered as not exported.
        MrswReceiverAudioController receiver = audioReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            audioReceiver = null;
        }
        audioReceiver = new MrswReceiverAudioController();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        intentFilter.addAction("android.intent.action.MEDIA_BUTTON");
        intentFilter.addAction("action.UPDATE_RUNNING_STATE");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(audioReceiver, intentFilter);
        }
        loadDocumentFromIntent();
        initLibrary();
        initViews();
        mainHandler.post(() -> onStartupReady());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.mainMenu, menu);
        // Hides the settings item, tints the bookmark and drawer icons, and keeps bookmarkMenuItem
        // for later state updates, syncing it with the current page when the viewer exists.
        MenuItem settingsItem = menu.findItem(ViewResourceIds.menuSettings);
        sharedStore.getEngineSettingsOwner().getStatus();
        settingsItem.setVisible(false);
        bookmarkMenuItem = menu.findItem(ViewResourceIds.menuBookmark);
        DrawableUtils.tintDrawableDefault(getApplicationContext(), bookmarkMenuItem.getIcon());
        MenuItem drawerItem = menu.findItem(ViewResourceIds.menuDrawer);
        DrawableUtils.tintDrawableDefault(getApplicationContext(), drawerItem.getIcon());
        PageViewer pageViewer = viewer;
        if (pageViewer != null) {
            updateBookmarkState(pageViewer.getCurrentViewNumber(), viewer.getSpreadMode());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, releases the popup and pages, closes DownloadManager and the
        // engine support, then kills the app's own process.
        MrswReceiverAudioController receiver = audioReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            audioReceiver = null;
        }
        TextPopup popup = infoPanel;
        if (popup != null) {
            popup.release();
        }
        PageViewer pageViewer = viewer;
        if (pageViewer != null) {
            pageViewer.clearPages();
        }
        DownloadManager.close();
        MrswMeCLSupporter.getInstance().finalizeMeCL();
        RubyLayout.release();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public void onDestroyDialog(View view) {
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        updateSystemUi();
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewResourceIds.menuSettings) {
            showInfoDialog();
        } else if (itemId == ViewResourceIds.menuBookmark) {
            // The bookmark item flips its own checked state first; PageStore then refreshes
            // bookmarks for the current page, and the thumbnail strip scrolls to its section.
            setBookmarkChecked(!item.isChecked());
            int currentViewNumber = viewer.getCurrentViewNumber();
            boolean spreadMode = viewer.getSpreadMode();
            PageStore.refreshBookmarks(getApplicationContext(), sharedStore.getContentId(), currentViewNumber, spreadMode);
            if (toolbarController != null) {
                int sheetNumber = sharedStore.getEngineSettingsOwner().getSectionIndex(currentViewNumber, spreadMode);
                toolbarController.scrollThumbnails(sheetNumber);
            }
        } else if (itemId == ViewResourceIds.menuDrawer) {
            sideMenu.open();
        } else if (itemId == android.R.id.home) {
            closeViewer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (viewer != null) {
            Context applicationContext = getApplicationContext();
            int currentViewNumber = viewer.getCurrentViewNumber();
            boolean spreadMode = viewer.getSpreadMode();
            // Losing focus logs a page end and regaining it a page start, so time spent under
            // another window sits between the two events.
            if (hasFocus) {
                ActionDispatcher.sendPageStart(applicationContext, currentViewNumber, spreadMode);
            } else {
                ActionDispatcher.sendPageEnd(applicationContext, currentViewNumber, spreadMode, true);
            }
        }
        if (hasFocus) {
            systemUi.refreshVisibility();
        }
    }

    @Override
    public void onToggled() {
        updateControlBar();
    }

    @Override
    public void onHidden() {
        updateControlBar();
    }

    public void openUrl(String url) {
        openExternalLink("android.intent.action.VIEW", url);
    }

    @Override
    public void onTagSelected(String tag) {
        // Reacts by dialog tag: the progress dialog cancels the download, an alert dismisses any
        // progress dialog, and the text input plays the current page; a delayed hide follows each.
        if (tag.equals(ProgressDialogFragment.TAG)) {
            DownloadManager.cancelDownload(getApplicationContext());
        }
        if (tag.equals(AlertDialogFragment.TAG)) {
            DialogFragment dialog = dialogFragment;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        if (tag.equals(TextInputDialog.TAG)) {
            viewer.playCurrentPage();
        }
        postHideDelayed(sharedStore.shortAnimDuration);
    }

    /**
     * Holds at most one sheet, one image and one web window at a time. show picks the kind from
     * the link flags and adds it to floatContainer; remove and hideWindows take windows down; the
     * pending fields queue one link to reopen when onStop arrives.
     */
    class FloatWindowController implements BaseFloatWindow.FloatWindowListener {
        /**
         * Set by confirmVoiceDownload and passed to DownloadManager.startDownload from onResult.
         */
        private PlaybackListener preparedListener;
        /**
         * Reused by every show; the download listener reopens the link with its last value.
         */
        private final Rect windowRect = new Rect();
        private SheetPopupWindow sheetWindow = null;
        private ImageFloatWindow floatingPanel = null;
        private WebFloatWindow floatingDialog = null;
        /**
         * Set whenever show gets past the id check, cleared by navigateToPageThen with
         * forceScroll; onQuery navigates only while it is set.
         */
        private boolean linkOpened = false;
        /**
         * pendingViewNumber, pendingLink and pendingRect form one queued link; hasPending needs
         * all three set.
         */
        private int pendingViewNumber = -1;
        private Flags pendingLink = null;
        private Rect pendingRect = null;

        private void showBannerFromWindow() {
            MrswActivityMain.this.showBannerAd(true);
        }

        private void reopen(Flags flags, int viewNumber, Rect rect) {
            // Highlights the link's range on its page before showing the link again; used for the
            // queued link from onStop.
            ArrayList<String> keywords = new ArrayList<>();
            keywords.add(flags.getRange());
            MrswActivityMain.this.viewer.highlightPage(viewNumber, flags.getId(), keywords);
            show(viewNumber, flags, rect);
        }

        private void show(int viewNumber, Flags flags, Rect rect) {
            // Links without an id are ignored.
            if (TextUtils.isEmpty(flags.getId())) {
                return;
            }
            linkOpened = true;
            Rect displayRect = DisplayUtils.getDisplayRect(MrswActivityMain.this);
            windowRect.set(rect);
            int layout = sharedStore.getPreferences().getFloatPositionFor(flags.getTarget());
            boolean useAnchorRect;
            // Layout 1 anchors to the tapped rect; layouts 3 to 7 replace windowRect with fixed
            // fractions of the display; any other layout keeps the tapped rect without anchoring.
            if (layout != 1) {
                if (layout == 3) {
                    // On a 1000x2000 display, layout 3 gives (100, 200, 900, 1800); layout 4 the
                    // top band (50, 100, 950, 900); layout 5 the bottom band (50, 1100, 950,
                    // 1900); layouts 6 and 7 the left (50 to 450) and right (550 to 950) columns.
                    windowRect.set((int) (displayRect.width() * 0.1F), (int) (displayRect.height() * 0.1F),
                            (int) (displayRect.width() * 0.9F), (int) (displayRect.height() * 0.9F));
                } else if (layout == 4) {
                    windowRect.set((int) (displayRect.width() * 0.05F), (int) (displayRect.height() * 0.05F) + 0,
                            (int) (displayRect.width() * 0.95F), (int) (displayRect.height() * 0.45F));
                } else if (layout == 5) {
                    windowRect.set((int) (displayRect.width() * 0.05F), (int) (displayRect.height() * 0.55F),
                            (int) (displayRect.width() * 0.95F), (int) (displayRect.height() * 0.95F));
                } else if (layout == 6) {
                    windowRect.set((int) (displayRect.width() * 0.05F), (int) (displayRect.height() * 0.05F) + 0,
                            (int) (displayRect.width() * 0.45F), (int) (displayRect.height() * 0.95F) - 0);
                } else if (layout == 7) {
                    windowRect.set((int) (displayRect.width() * 0.55F), (int) (displayRect.height() * 0.05F) + 0,
                            (int) (displayRect.width() * 0.95F), (int) (displayRect.height() * 0.95F) - 0);
                }
                useAnchorRect = false;
            } else {
                useAnchorRect = true;
            }
            BaseFloatWindow window;
            if (flags.isSheetLink()) {
                boolean showWindow;
                int mode;
                if (DownloadManager.isInitialized()) {
                    if (sheetWindow != null && sheetWindow.getParent() != null) {
                        // a sheet is still open: keep this link and reopen it from onStop()
                        pendingViewNumber = viewNumber;
                        pendingLink = flags;
                        pendingRect = new Rect(windowRect);
                        DownloadManager.reset();
                        return;
                    }
                    // Media stops before the sheet opens; when languages are not separate and no
                    // voice data is present, the download prompt replaces the window.
                    MrswActivityMain.this.stopMediaPlayback();
                    if (!DownloadManager.isSeparateLanguage()
                            && !DownloadManager.hasData(MrswActivityMain.this.getApplicationContext())) {
                        confirmVoiceDownload(viewNumber, flags);
                        return;
                    }
                    // With speech the sheet uses mode 2 and opens only when the engine status is
                    // enabled and the third text mode is set; without speech it uses mode 1 and
                    // always opens.
                    showWindow = sharedStore.getEngineSettingsOwner().getStatus().isEnabled()
                            && sharedStore.getPreferences().isTextModeThird();
                    mode = 2;
                } else {
                    showWindow = true;
                    mode = 1;
                }
                sheetWindow = new SheetPopupWindow(MrswActivityMain.this);
                sheetWindow.bind(flags, mode, windowRect, displayRect, useAnchorRect, getBottomInset(mode == 2), this);
                // A sheet that is not shown stays bound in sheetWindow without a parent, so
                // isShowing still reports false for it.
                if (!showWindow) {
                    MrswActivityMain.this.viewer.cancelCurrentPage();
                    return;
                }
                sheetWindow.setAnimationStartRect(rect);
                window = sheetWindow;
            } else if (flags.isPanelLink()) {
                floatingPanel = new ImageFloatWindow(MrswActivityMain.this);
                floatingPanel.bind(flags, 3, windowRect, displayRect, useAnchorRect, getBottomInset(false), this);
                floatingPanel.setAnimationStartRect(rect);
                window = floatingPanel;
            } else {
                // Links that are none of sheet, panel or dialog are ignored.
                if (!flags.isDialogLink()) {
                    return;
                }
                floatingDialog = new WebFloatWindow(MrswActivityMain.this);
                floatingDialog.bind(flags, 4, windowRect, displayRect, useAnchorRect, getBottomInset(false), this);
                floatingDialog.setAnimationStartRect(rect);
                window = floatingDialog;
            }
            MrswActivityMain.this.floatContainer.addView(window, new RelativeLayout.LayoutParams(-1, -1));
        }

        /**
         * Asks whether to download voice data. The listener is kept in preparedListener because
         * onResult passes it to DownloadManager.startDownload when the positive button is
         * pressed. On completion it reopens the same link using the last windowRect.
         */
        private void confirmVoiceDownload(int viewNumber, Flags flags) {
            preparedListener = new PlaybackListener() {
                @Override
                public void onPositionChanged(int code) {
                    if (MrswActivityMain.this.dialogFragment != null) {
                        // dismissAllowingStateLoss avoids the exception a normal dismiss throws
                        // once state is saved.
                        MrswActivityMain.this.dialogFragment.dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onPrepared() {
                    FloatWindowController.this.show(viewNumber, flags, FloatWindowController.this.windowRect);
                }
            };
            Bundle bundle = new Bundle();
            bundle.putInt("type", 100);
            bundle.putInt("action", 22);
            ArrayList<String> voices = DownloadManager.getDataFiles(MrswActivityMain.this.getApplicationContext());
            String title = MrswActivityMain.this.getString(ResourceIdTable.voiceDownloadTitle,
                    DownloadManager.getLanguageName(MrswActivityMain.this.getApplicationContext()));
            // With no existing data files the prompt uses the download text; with any, the update
            // text.
            int messageId = voices.isEmpty() ? ResourceIdTable.voiceDownloadMessage : ResourceIdTable.voiceUpdateMessage;
            String message = MrswActivityMain.this.getString(messageId);
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putInt("positiveResourceId", ResourceIdTable.buttonYes);
            bundle.putInt("negativeResourceId", ResourceIdTable.buttonNo);
            bundle.putBoolean("canceledOnTouchOutside", true);
            AlertDialogFragment.newInstance(bundle, null).show(MrswActivityMain.this.getSupportFragmentManager(), AlertDialogFragment.TAG);
        }

        private void removeAll() {
            remove(true);
        }

        private void remove(boolean stopSpeech) {
            // With stopSpeech the sheet is removed, suppressing speech first when it is in spread
            // mode. Without it, a non-spread sheet is removed, and a spread sheet only while a
            // sheet load is pending. Image and web windows are removed in every case, and unless a
            // link is queued the current page is cancelled and nearby pages stopped.
            BaseFloatWindow window = sheetWindow;
            if (window != null) {
                if (stopSpeech) {
                    if (window.isSpreadMode()) {
                        DownloadManager.setSuppressed(true);
                        if (!hasPending()) {
                            MrswActivityMain.this.hideBannerAd();
                        }
                    }
                    MrswActivityMain.this.floatContainer.removeView(sheetWindow);
                    sheetWindow.release();
                    sheetWindow = null;
                } else if (!window.isSpreadMode()) {
                    MrswActivityMain.this.floatContainer.removeView(sheetWindow);
                    sheetWindow.release();
                    sheetWindow = null;
                } else if (sheetWindow.pendingSheetLoad) {
                    DownloadManager.setSuppressed(true);
                    if (!hasPending()) {
                        MrswActivityMain.this.hideBannerAd();
                    }
                    MrswActivityMain.this.floatContainer.removeView(sheetWindow);
                    sheetWindow.release();
                    sheetWindow = null;
                }
            }
            if (floatingPanel != null) {
                MrswActivityMain.this.floatContainer.removeView(floatingPanel);
                floatingPanel.release();
                floatingPanel = null;
            }
            if (floatingDialog != null) {
                MrswActivityMain.this.floatContainer.removeView(floatingDialog);
                floatingDialog.release();
                floatingDialog = null;
            }
            if (!hasPending() && MrswActivityMain.this.viewer != null) {
                MrswActivityMain.this.viewer.cancelCurrentPage();
                MrswActivityMain.this.viewer.stopNearbyPages();
            }
            MrswActivityMain.this.updateControlBar();
        }

        private int getBottomInset(boolean forSpeech) {
            // For speech this is the toolbar height; otherwise the larger of the shown panel's
            // layout height and the showing popup's height, 0 when neither. Example: panel 180 and
            // popup 240 give 240; panel 180 alone gives 180.
            int inset = 0;
            int height;
            if (forSpeech) {
                height = MrswActivityMain.this.getResources().getDimensionPixelSize(DimenIds.toolbarHeight);
            } else {
                if (MrswActivityMain.this.bannerAd != null && MrswActivityMain.this.bannerAd.isShown()) {
                    inset = Math.max(0, MrswActivityMain.this.bannerAd.getLayoutHeight());
                }
                if (MrswActivityMain.this.infoPanel == null || !MrswActivityMain.this.infoPanel.isShowing()) {
                    return inset;
                }
                height = MrswActivityMain.this.infoPanel.getHeight();
            }
            inset = Math.max(inset, height);
            return inset;
        }

        private void hide() {
            hideWindows(true);
        }

        private void hideWindows(boolean stopSpeech) {
            // A spread-mode sheet is removed at once, resetting active speech when stopSpeech is
            // set, and the method returns without fading; remove still drops the image and web
            // windows. Otherwise each window is made invisible and faded from 0.5 to 0 alpha.
            BaseFloatWindow window = sheetWindow;
            if (window != null) {
                if (window.isSpreadMode()) {
                    if (stopSpeech && (DownloadManager.isPlaying() || DownloadManager.isPaused())) {
                        DownloadManager.reset();
                    }
                    remove(stopSpeech);
                    return;
                }
                sheetWindow.setVisibility(View.INVISIBLE);
                Animation animation = new AlphaAnimation(0.5F, 0.0F);
                animation.setDuration(MrswActivityMain.this.getResources().getInteger(IntegerIds.fadeOutDuration));
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each fade end calls removeAll, which takes down every window; with
                        // several fading windows the later ends find the fields already cleared.
                        MrswActivityMain.this.runOnUiThread(() -> removeAll());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                sheetWindow.startAnimation(animation);
            }
            View panel = floatingPanel;
            if (panel != null) {
                panel.setVisibility(View.INVISIBLE);
                Animation animation = new AlphaAnimation(0.5F, 0.0F);
                animation.setDuration(MrswActivityMain.this.getResources().getInteger(IntegerIds.fadeOutDuration));
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MrswActivityMain.this.runOnUiThread(() -> removeAll());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                floatingPanel.startAnimation(animation);
            }
            View dialog = floatingDialog;
            if (dialog != null) {
                dialog.setVisibility(View.INVISIBLE);
                Animation animation = new AlphaAnimation(0.5F, 0.0F);
                animation.setDuration(MrswActivityMain.this.getResources().getInteger(IntegerIds.fadeOutDuration));
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MrswActivityMain.this.runOnUiThread(() -> removeAll());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                floatingDialog.startAnimation(animation);
            }
        }

        private boolean hasPending() {
            return pendingViewNumber != -1 && pendingLink != null && pendingRect != null;
        }

        private boolean isShowing() {
            // A sheet counts only while attached to a parent, since show can bind one without
            // adding it; image and web windows count whenever their fields are set.
            View window = sheetWindow;
            return window != null && window.getParent() != null || floatingPanel != null || floatingDialog != null;
        }

        protected void togglePlayback() {
            // Needs a sheet and initialised speech: playing pauses, paused stops media and clears
            // the text settings, anything else reloads them.
            if (sheetWindow != null && DownloadManager.isInitialized()) {
                if (DownloadManager.isPlaying()) {
                    DownloadManager.pause();
                } else if (DownloadManager.isPaused()) {
                    MrswActivityMain.this.stopMediaPlayback();
                    sheetWindow.clearTextSettings();
                } else {
                    sheetWindow.reloadTextSettings();
                }
            }
        }

        protected void resetSheets() {
            SheetPopupWindow window = sheetWindow;
            if (window != null) {
                window.resetSheetsAfterRedraw();
            }
        }

        protected void reloadFonts() {
            // Called once every font has downloaded; the sheet preloads its neighbours after a
            // delay.
            SheetPopupWindow window = sheetWindow;
            if (window != null) {
                window.preloadNeighborsDelayed();
            }
        }

        @Override
        public void onPageSelected(int errorCode) {
            // -20212 shows a toast and removes every window; any other code opens the error dialog
            // and leaves the windows.
            if (errorCode == -20212) {
                MrswActivityMain.this.showToast(ResourceIdTable.mediaErrorToast);
                removeAll();
            } else {
                MrswActivityMain.this.showErrorDialog(errorCode);
            }
        }

        @Override
        public void onTap() {
            // A tap inside a window hides the windows but keeps speech running.
            hideWindows(false);
        }

        @Override
        public void onPageChanged(int state) {
            // States 1 and 2 go to the panel when it exists; state 4 posts showBannerAd(true),
            // which builds the panel if needed; other states are ignored.
            if (state != 1 && state != 2) {
                if (state == 4) {
                    MrswActivityMain.this.mainHandler.post(() -> showBannerFromWindow());
                }
            } else if (MrswActivityMain.this.bannerAd != null) {
                MrswActivityMain.this.bannerAd.setState(state);
            }
        }

        @Override
        public void onDismiss() {
            MrswActivityMain.this.updateControlBar();
        }

        @Override
        public void onLink(String message) {
            MrswActivityMain.this.showMessageDialog(message);
        }

        @Override
        public void onAnchor(AnchorInfo anchorInfo) {
            // An msvar: prefix is rewritten to http: so URL can parse it, then the engine expands
            // the template; an unparsable value drops the tap. Attribute type 2 opens a URL, 3 a
            // mailto: link and 4 the dialer with tel:; other types do nothing.
            String target;
            if (anchorInfo.getAttrText().startsWith("msvar:")) {
                String httpUrl = anchorInfo.getAttrText().replace("msvar:", "http:");
                URL url;
                try {
                    url = new URL(httpUrl);
                } catch (MalformedURLException e) {
                    return;
                }
                target = sharedStore.getEngineSettingsOwner().expandTemplate(url);
            } else {
                target = anchorInfo.getAttrText();
            }
            if (!TextUtils.isEmpty(target)) {
                int attrType = anchorInfo.getAttrType();
                if (attrType == 2) {
                    MrswActivityMain.this.openUrl(target);
                } else if (attrType == 3) {
                    MrswActivityMain.this.openUrl(StringUtils.prependIfMissing("mailto:", target));
                } else if (attrType == 4) {
                    MrswActivityMain.this.openExternalLink("android.intent.action.DIAL", StringUtils.prependIfMissing("tel:", target));
                }
            }
        }

        @Override
        public void onOpen() {
            BaseFloatWindow window = sheetWindow;
            if (window != null) {
                if (window.isSpreadMode()) {
                    if (DownloadManager.isPlaying() || DownloadManager.isPaused()) {
                        DownloadManager.reset();
                    }
                    DownloadManager.setSuppressed(true);
                    if (!hasPending()) {
                        MrswActivityMain.this.hideBannerAd();
                    }
                }
                MrswActivityMain.this.floatContainer.removeView(sheetWindow);
                sheetWindow.release();
                sheetWindow = null;
            }
            MrswActivityMain.this.updateControlBar();
        }

        @Override
        public void onAction(int searchType, String text) {
            if (searchType == 1) {
                Bundle bundle = new Bundle();
                bundle.putString("queryText", text);
                MrswActivityMain.this.startActivityForCode(4098, bundle);
            } else if (searchType == 2) {
                MrswActivityMain.this.openShopSearch(text);
            } else if (searchType == 3) {
                MrswActivityMain.this.openSearchEngine(text);
            }
        }

        @Override
        public boolean onQuery(String fileId, ArrayList<String> keywords) {
            if (sheetWindow == null) {
                return true;
            }
            if (!MrswActivityMain.this.floatWindowManager.isShowing()) {
                return true;
            }
            if (keywords != null && keywords.size() > 0) {
                int currentViewNumber = MrswActivityMain.this.viewer.getCurrentViewNumber();
                // Starts at the current index, so the highlight falls back to the current page
                // when nothing matches.
                int targetViewNumber = MrswActivityMain.this.viewer.getCurrentViewNumber();
                boolean spreadMode = MrswActivityMain.this.viewer.getSpreadMode();
                int size = keywords.size();
                int minDistance = Integer.MAX_VALUE;
                boolean found = false;
                for (int i = 0; i < size; i++) {
                    ArrayList<BookInfo.PageInfo.PageSpread.PageImage> images =
                            sharedStore.getEngineSettingsOwner().findItemsByAttr(fileId, keywords.get(i));
                    if (images != null) {
                        int imageCount = images.size();
                        for (int j = 0; j < imageCount; j++) {
                            BookInfo.PageInfo.PageSpread.PageImage pageImage = images.get(j);
                            if (sharedStore.getEngineSettingsOwner().hasItem(pageImage.getId())) {
                                int viewNumber;
                                // In spread mode the candidate is the item's sheet number;
                                // otherwise its page number, after the overlap check on the
                                // current sheet.
                                if (spreadMode) {
                                    viewNumber = pageImage.getSheetNumber();
                                } else {
                                    int sheetNumber = sharedStore.getEngineSettingsOwner().getSectionIndex(currentViewNumber, spreadMode);
                                    if (pageImage.getSheetNumber() == sheetNumber) {
                                        BookInfo.PageInfo.ClickArea clickArea = sharedStore.getEngineSettingsOwner()
                                                .getFieldByKeys(pageImage.getSheetNumber(), fileId, keywords.get(i));
                                        if (clickArea != null) {
                                            Rect rect = clickArea.getRect();
                                            if (DisplayUtils.intersects(sharedStore.getEngineSettingsOwner().getBounds(currentViewNumber), rect)) {
                                                MrswActivityMain.this.viewer.highlightPage(currentViewNumber, fileId, keywords);
                                                return true;
                                            }
                                        }
                                    }
                                    viewNumber = pageImage.getPageNumber();
                                }
                                int distance = Math.abs(viewNumber - currentViewNumber);
                                if (minDistance > distance) {
                                    minDistance = distance;
                                    found = true;
                                    targetViewNumber = viewNumber;
                                }
                            }
                        }
                    }
                }
                // Navigation happens only while linkOpened is set, so a forced scroll since the
                // window opened leaves the page where it is.
                if (linkOpened && found) {
                    MrswActivityMain.this.navigateToPage(targetViewNumber, spreadMode, true, true);
                }
                MrswActivityMain.this.viewer.highlightPage(targetViewNumber, fileId, keywords);
            }
            return true;
        }

        @Override
        public void onStop() {
            // The queue is cleared before the reopen is posted, so a reopen that queues again
            // starts from an empty queue.
            if (hasPending()) {
                int viewNumber = pendingViewNumber;
                Flags flags = pendingLink;
                Rect rect = pendingRect;
                pendingViewNumber = -1;
                pendingLink = null;
                pendingRect = null;
                MrswActivityMain.this.mainHandler.post(() -> reopen(flags, viewNumber, rect));
            }
        }
    }
}
