/*
 * Editing screen built in a chain of posted steps: onCreate posts setupToolbar, which posts
 * setupViewer, which posts setupFabMenu, which posts showStartupDialog, which applies the stored
 * edit mode. Picking mode 1, 2 or 3 from the floating menu hides the menu button, adds that mode's
 * edit toolbar to the content, retitles the action bar and, on a real change, persists the shared
 * defaults, sends end/start analytics events and reloads the viewer. Dialogs report back through
 * onResult, routed by the "type" and "action" bundle values. Back and the navigation button both
 * end in finishWithResult, which sends the final end event, persists, and resets the shared mode
 * to 0.
 */
package jp.co.dalvozo.library;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.analytics.ActionDispatcher;

import annotation.input.AnnotationDefaults;
import annotation.input.InputSheet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.settings.AlertDialogFragment;
import app.settings.BaseDialogFragment;
import app.settings.TextInputDialog;
import app.settings.TipDialogFragment;

import app.ui.toolbar.AlignToolbar;
import app.ui.toolbar.ControlBar;
import app.ui.toolbar.EditToolbar;
import app.ui.toolbar.StyleToolbar;

import java.util.ArrayList;

import jp.co.dalvozo.viewer.AnnotationView;
import jp.co.dalvozo.viewer.ViewerEventListener;

import cache.PageStore;

import app.util.DisplayUtils;
import app.util.DrawableUtils;

public class MrswActivityEdit extends BaseActivity implements BaseDialogFragment.DialogCallback {
	/**
	 * Created by the first setupViewer and reused after that; null until then, which is why
	 * several callers check it.
	 */
	private ViewerController viewerController = null;
	/**
	 * Assigned in setupViewer; the viewer, the edit toolbars and the menu panel are all added to
	 * it as children.
	 */
	private ViewGroup contentLayout = null;
	private FabMenu fabMenu = null;
	private EditToolHolder editToolHolder = null;
    /**
     * Loaded in onCreate and played by FabMenu on the menu items and on the menu button.
     */
    protected Animation showAnimation;
    protected Animation hideAnimation;

    /**
     * Shows a dialog to confirm resetting the tool.
     */
    private void showToolResetDialog(int type) {
        Bundle args = new Bundle();
        String message;

        // Types 1 to 3 put that mode's name into the format string; any other type gets the
        // generic reset message.
        switch (type) {
            case 1:
                message = getString(ResourceIdTable.toolResetMessageFormat, getString(ResourceIdTable.firstModeName));
                break;

            case 2:
                message = getString(ResourceIdTable.toolResetMessageFormat, getString(ResourceIdTable.secondModeName));
                break;

            case 3:
                message = getString(ResourceIdTable.toolResetMessageFormat, getString(ResourceIdTable.thirdModeName));
                break;

            default:
                message = getString(ResourceIdTable.toolResetMessage);
                break;
        }

        args.putInt("type", type);
        args.putString("message", message);

        // The put below replaces the type stored above, so the bundle holds type 100 with action
        // 5, the pair onResult treats as the tool-reset answer; the tool number survives only in
        // the message text.
        args.putInt("type", 100);
        args.putInt("action", 5);
        args.putInt("positiveResourceId", ResourceIdTable.positiveLabel);
        args.putInt("negativeResourceId", ResourceIdTable.negativeLabel);
        args.putBoolean("canceledOnTouchOutside", true);

        AlertDialogFragment frag = AlertDialogFragment.newInstance(args, null);
        frag.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
    }

    /**
     * Shows an input dialog from viewer.
     */
    private void showPositionDialog(int x, int y) {
        // No inputId is stored, so onResult reads its default of -1 and adds a new note at
        // positionX/positionY.
        Bundle args = new Bundle();
        args.putInt("type", 501);
        args.putInt("action", 100);
        args.putInt("positionX", x);
        args.putInt("positionY", y);

        TextInputDialog dlg = TextInputDialog.newInstance(args);
        dlg.show(getSupportFragmentManager(), TextInputDialog.TAG);
    }

    /**
     * Shows an input dialog.
     */
    private void showInputDialog(int inputId, String inputText) {
        // With inputId set, onResult updates that existing note instead of adding one at a
        // position.
        Bundle args = new Bundle();
        args.putInt("type", 501);
        args.putInt("action", 100);
        args.putInt("inputId", inputId);
        args.putString("inputText", inputText);

        TextInputDialog dlg = TextInputDialog.newInstance(args);
        dlg.show(getSupportFragmentManager(), TextInputDialog.TAG);
    }

    /**
     * Applies the given edit mode to the toolbar and the viewer.
     */
    private void applySpineMode(int newSheetId) {
        // The menu button is hidden only for modes 1 to 3; mode 0, as set by finishWithResult,
        // leaves it as is.
        if (fabMenu != null && newSheetId >= 1 && newSheetId <= 3) {
            fabMenu.hideMenuButton();
        }

        ActionBar actionBar = getSupportActionBar();

        // switch toolbar
        if (editToolHolder != null && actionBar != null) {
            String label;
            switch (newSheetId) {
                case 1:
                    // addToContent creates a new toolbar view and adds it to contentLayout each
                    // time it is called.
                    editToolHolder.viewerPanel.addToContent();
                    label = getString(ResourceIdTable.editModeTitleFormat, getString(ResourceIdTable.firstModeName));
                    actionBar.setTitle(label);
                    break;

                case 2:
                    editToolHolder.simpleBar.addToContent();
                    label = getString(ResourceIdTable.editModeTitleFormat, getString(ResourceIdTable.secondModeName));
                    actionBar.setTitle(label);
                    break;

                case 3:
                    editToolHolder.undoBar.addToContent();
                    label = getString(ResourceIdTable.editModeTitleFormat, getString(ResourceIdTable.thirdModeName));
                    actionBar.setTitle(label);
                    break;
            }
        }

        // apply new sheet to the viewer when spine mode has changed
        if (viewerController != null) {
            AnnotationDefaults defaults = AnnotationDefaults.getInstance();
            int oldSheetId = defaults.getMode();

            // Only a real mode change persists, sends analytics and reloads the viewer;
            // showStartupDialog passes the current mode, so at startup only the toolbar, title and
            // undo/redo state are applied.
            if (newSheetId != oldSheetId) {
                defaults.persist(getApplicationContext());

                // At this point getMode still gives the old id, so this dispatches the
                // outgoing mode's action.
                ActionDispatcher.sendEditEnd(getApplicationContext(), ActionDispatcher.penToolName(defaults.getMode()), false);
                defaults.setMode(newSheetId);

                // Sent after setMode, so the start event names the newly selected mode.
                ActionDispatcher.onEditStart(getApplicationContext(), ActionDispatcher.penToolName(newSheetId));

                viewerController.viewer.onAnnotationsChanged(newSheetId, viewerController.pageId, true);
            }

            // Undo/redo buttons are refreshed on every call, whether or not the mode changed.
            boolean undoAvailable = defaults.canUndo();
            boolean redoAvailable = defaults.canRedo();
            viewerController.onStateChanged(undoAvailable, redoAvailable);
        }
    }

    /**
     * Resets editing state.
     */
    private void resetEditState() {
    }

    /**
     * Toolbar navigation handler; it takes the same path as the back key, into finishWithResult.
     */
    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * This wrapper and the ones below serve as method references for mainHandler.post, so each
     * setup step runs in a later message-loop pass.
     */
    private void setupViewerDeferred() {
        setupViewer();
    }

    private void showStartupDialogDeferred() {
        showStartupDialog();
    }

    private void setupFabMenuDeferred() {
        setupFabMenu();
    }

    /**
     * Posted from onConfigurationChanged to rebuild the viewer for the new configuration.
     */
    private void setupViewerRetry() {
        setupViewer();
    }

    private void setupToolbarDeferred() {
        setupToolbar();
    }

    /**
	 * Shows an input error dialog.
	 */
    protected void showInputErrorDialog(int inputId) {
        // Type 100 with action 4 carries inputId back; on a positive answer onResult selects that
        // annotation and cancels the layer.
        Bundle args = new Bundle();
        args.putInt("type", 100);
        args.putInt("action", 4);
        args.putInt("inputId", inputId);
        args.putString("message", getResources().getString(ResourceIdTable.inputErrorMessage));
        args.putInt("positiveResourceId", ResourceIdTable.positiveLabel);
        args.putInt("negativeResourceId", ResourceIdTable.negativeLabel);
        args.putBoolean("canceledOnTouchOutside", true);

        AlertDialogFragment frag = AlertDialogFragment.newInstance(args, null);
        frag.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
    }

    @Override
    protected void finishWithResult(Bundle result) {
        // The end event is sent with the current mode before setMode(0), so it names the mode
        // being left; the shared singleton then starts the next use of this screen in mode 0.
        super.finishWithResult(result);

        ActionDispatcher.sendEditEnd(getApplicationContext(), ActionDispatcher.penToolName(AnnotationDefaults.getInstance().getMode()), false);
        AnnotationDefaults.getInstance().persist(getApplicationContext());

        AnnotationDefaults.getInstance().setMode(0);

        finish();
    }

    @Override
	public void onResult(Bundle args, int resultCode) {
		// Missing type or action keys read as 0 and fall to the default branches.
		int type = args.getInt("type", 0);

        switch (type) {
            case 100:
                int action = args.getInt("action", 0);
                switch (action) {
                    case 5:
                        // The viewer is told of the tool change only on OK, while clearEditState
                        // below runs for either answer.
                        if (resultCode == Activity.RESULT_OK) {
                            if (viewerController != null) {
                                viewerController.viewer.onToolChanged(viewerController.pageId, true);
                            }
                        }

                        sharedStore.clearEditState();
                        break;

                    case 4:
                        if (resultCode == Activity.RESULT_OK) {
                            int inputId = args.getInt("inputId");
                            // Selects the annotation the error was about, then cancels the pending
                            // layer.
                            viewerController.viewer.selectAnnotation(inputId);
                            viewerController.viewer.cancelLayer();
                        }

                        break;

                    default:
                        break;
                }

                break;

            case 501:
                action = args.getInt("action", 0);
                if (action == 100) {
                    String inputText = args.getString("inputText", "");
                    int inputId = args.getInt("inputId", -1);

                    // -1 is the default when no inputId was sent, which is the case for dialogs
                    // opened by showPositionDialog; e.g. a tap at (120, 340) adds a note at
                    // Point(120, 340).
                    if (inputId == -1) {
                        int posX = args.getInt("positionX", 0);
                        int posY = args.getInt("positionY", 0);
                        Point pos = new Point(posX, posY);

                        viewerController.viewer.addNoteAt(inputText, pos);
                    } else {
                        // Dialogs opened by showInputDialog carry an inputId, so the text replaces
                        // that note's text.
                        viewerController.viewer.updateNote(inputId, inputText);
                    }
                }

                break;

            default:
                break;
        }
	}
		
	@Override
	public void onBackPressed() {
        // super.onBackPressed is not called; finishWithResult ends the activity with finish.
        finishWithResult(null);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posting lets the new configuration take effect first. The rebuild releases the old
        // viewer, recomputes landscape and pageId, and re-posts setupFabMenu, which returns early
        // because the menu already exists, so the startup dialog is not shown again.
        mainHandler.post(this::setupViewerRetry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityEdit);

        showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.showAnim);
        hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.hideAnim);

        // Starts the posted setup chain; the viewer, menu and startup dialog all follow from this
        // one post.
        mainHandler.post(this::setupToolbarDeferred);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onDestroyDialog(View view) {
        // no impl.
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
	    }
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (contentLayout != null) {
                // contentLayout is set only by setupViewer, so no start event is sent before the
                // viewer setup has run; losing focus always sends an end event with a null tool
                // name.
                ActionDispatcher.onEditStart(getApplicationContext(), ActionDispatcher.penToolName(AnnotationDefaults.getInstance().getMode()));
            }
        } else {
            ActionDispatcher.sendEditEnd(getApplicationContext(), null, true);
        }
    }

    /**
     * Sets up the toolbar.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(ViewResourceIds.toolbar);

        if (toolbar != null) {
            toolbar.setTitle(ResourceIdTable.editTitle);
            Drawable icon = DrawableUtils.createTintedDrawable(getApplicationContext(), DrawableIds.navigationBack, ColorIds.iconTint);
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(this::onNavigationClicked);
            // Registering the toolbar as the action bar is what lets applySpineMode obtain it with
            // getSupportActionBar; without a toolbar, mode switching does not change toolbars or
            // titles.
            setSupportActionBar(toolbar);
        }

        mainHandler.post(this::setupViewerDeferred);
    }

    /**
     * Sets up the floating menu.
     */
    protected void setupFabMenu() {
        // Guard makes the menu and the startup dialog run once per activity instance, even when
        // setupViewer runs again after a configuration change.
        if (fabMenu != null) {
            return;
        }

        fabMenu = new FabMenu();
        fabMenu.initMenu();

        mainHandler.post(this::showStartupDialogDeferred);
    }

    /**
     * Sets up the content and the viewer.
     */
    protected void setupViewer() {
        contentLayout = findViewById(ViewResourceIds.editContent);

        int backgroundColor = sharedStore.getBackgroundColor(getApplicationContext());
        // The background color comes from sharedStore each time, so a rebuild picks up its current
        // value.
        contentLayout.setBackgroundColor(backgroundColor);

        // edit toolbar for each spine mode
        if (editToolHolder == null) {
            // The holder and the controller are created once and kept across rebuilds; only the
            // viewer inside the controller is replaced.
            editToolHolder = new EditToolHolder();
        }

        if (viewerController == null) {
            viewerController = new ViewerController();
        }

        // viewer
        viewerController.setupViewer(getResources().getConfiguration());

        // initialize menu items
        mainHandler.post(this::setupFabMenuDeferred);
    }

    @Override
    public void onTagSelected(String tag) {
        if (tag.equals(TextInputDialog.TAG)) {
            viewerController.viewer.cancelLayer();
        }
    }

    /**
     * Owns the AnnotationView and its page index and orientation, and turns viewer events into
     * dialogs or undo/redo updates on this activity.
     */
    class ViewerController implements ViewerEventListener {
        private AnnotationView viewer = null;
        private Rect viewerRect;
        /**
         * -1 until setupViewer looks up the page for the current content and orientation.
         */
        private int pageId = -1;
        private boolean landscape = false;

        private void updateViewerRect() {
            int left = contentLayout.getLeft();
            int top = contentLayout.getTop();
            int right = contentLayout.getRight();
            int bottom = contentLayout.getBottom();
            // Runs from postDelayed in setupViewer and reads contentLayout's bounds at that moment
            // (all 0 before the first layout pass), then hands them and this listener to the
            // viewer before switching it to edit mode.
            viewerRect = new Rect(left, top, right, bottom);
            viewer.attachCallback(viewerRect, this);
            viewer.enterEditMode();
        }

        private String getBookKey() {
            // The key depends on both pageId and orientation, so it changes after a rotation
            // rebuild.
            return sharedStore.getEngineSettingsOwner().getSectionIdAt(pageId, landscape);
        }

        protected void setupViewer(Configuration config) {
            // Removes any previous viewer first, so a rebuild does not leave two viewers stacked
            // in contentLayout.
            releaseViewer();

            landscape = DisplayUtils.isLandscape(config);

            String bookPath = PageStore.getPageImage(getApplicationContext(), sharedStore.getContentId());
            // The page index is looked up per orientation, so it is recomputed on every rebuild.
            pageId = sharedStore.getEngineSettingsOwner().getIndexOf(bookPath, landscape);
            viewer = new AnnotationView(getApplicationContext(), pageId, landscape);
            // -1 is MATCH_PARENT, so the viewer fills contentLayout in both directions.
            contentLayout.addView(viewer, new FrameLayout.LayoutParams(-1, -1));
            viewer.postDelayed(this::updateViewerRect, sharedStore.redrawDelay);
        }

        @Override
        public void onPageChanged(int inputId) {
            showErrorDialog(inputId);
        }

        @Override
        public void onItemChanged(int inputId, String currentText) {
            showInputDialog(inputId, currentText);
        }

        @Override
        public void onToggleChanged(boolean enabled) {
            if (viewer != null) {
                viewer.onToolChanged(pageId, enabled);
            }
        }

        @Override
        public void onValuePicked(int x, int y) {
            showPositionDialog(x, y);
        }

        @Override
        public void onStateChanged(boolean undoAvailable, boolean redoAvailable) {
            // Both bars receive the state; each ignores it until its addToContent has created its
            // view. The simple bar has no undo/redo buttons and is skipped.
            editToolHolder.viewerPanel.updateUndoRedoState(undoAvailable, redoAvailable);
            editToolHolder.undoBar.updateUndoRedoState(undoAvailable, redoAvailable);
        }

        @Override
        public void onIndexSelected(int inputId) {
            showInputErrorDialog(inputId);
        }

        protected void releaseViewer() {
            if (viewer != null) {
                // Detached from the layout before leaving edit mode; the reference is then cleared
                // so later calls see no viewer.
                contentLayout.removeView(viewer);
                viewer.exitEditMode();
                viewer = null;
            }
        }
    }

    /**
     * Holder for edit toolbars.
     */
    class EditToolHolder {
        /**
         * The three toolbar wrappers exist as soon as the holder does, but each creates its view
         * only in addToContent.
         */
        public ExtendedUndoToolbar viewerPanel = new ExtendedUndoToolbar();
        public SimpleToolbar simpleBar = new SimpleToolbar();
        public UndoRedoToolbar undoBar = new UndoRedoToolbar();

        /**
         * Editing layout.
         */
        class ExtendedUndoToolbar {
            private AlignToolbar extendedBarView;
            private final ControlBar.ControlListener extendedListener = new ControlBar.ControlListener() {
                @Override
                public void onPrevious() {
                    AnnotationDefaults defaults = AnnotationDefaults.getInstance();
                    // Steps to the previous input sheet for the current book key, refreshes this
                    // bar's undo/redo buttons from the defaults, then shows that sheet in the
                    // viewer.
                    InputSheet sheet = defaults.getPreviousInputSheet(viewerController.getBookKey());
                    updateUndoRedoState(defaults.canUndo(), defaults.canRedo());
                    viewerController.viewer.setActivePage(sheet);
                }

                @Override
                public void onNext() {
                    AnnotationDefaults defaults = AnnotationDefaults.getInstance();
                    InputSheet sheet = defaults.getNextInputSheet(viewerController.getBookKey());
                    updateUndoRedoState(defaults.canUndo(), defaults.canRedo());
                    viewerController.viewer.setActivePage(sheet);
                }

                @Override
                public void onClose() {
                    // Closing brings back the floating menu button that applySpineMode hid on
                    // entering the mode.
                    resetEditState();

                    if (fabMenu != null) {
                        fabMenu.showMenuButton();
                    }
                }

                @Override
                public void onItemSelected(int tool) {
                    // The chosen tool number becomes the dialog type; 1 to 3 select a mode name
                    // for the message.
                    showToolResetDialog(tool);
                }
            };

            protected void addToContent() {
                extendedBarView = new AlignToolbar(getApplicationContext());
                extendedBarView.show(true, extendedListener);

                contentLayout.addView(extendedBarView);
            }

            protected void updateUndoRedoState(boolean undoAvailable, boolean redoAvailable) {
                // Null until addToContent has run, so early undo/redo updates are dropped.
                if (extendedBarView != null) {
                    extendedBarView.setEnabledUndoButton(undoAvailable);
                    extendedBarView.setEnabledRedoButton(redoAvailable);
                }
            }
        }

        /**
         * Simple editing layout.
         */
        class SimpleToolbar {
            private StyleToolbar simpleBarView;
            private final ControlBar.ControlListener simpleListener = new ControlBar.ControlListener() {
                // Previous and next have no effect on this bar, and it has no undo/redo update
                // method.
                @Override
                public void onPrevious() {
                    // do nothing
                }

                @Override
                public void onNext() {
                    // do nothing
                }

                @Override
                public void onClose() {
                    resetEditState();

                    if (fabMenu != null) {
                        fabMenu.showMenuButton();
                    }
                }

                @Override
                public void onItemSelected(int tool) {
                    showToolResetDialog(tool);
                }
            };

            protected void addToContent() {
                simpleBarView = new StyleToolbar(getApplicationContext());
                simpleBarView.show(true, simpleListener);

                contentLayout.addView(simpleBarView);
            }
        }

        /**
         * Undo/Redo layout.
         */
        class UndoRedoToolbar {
            private EditToolbar undoRedoBarView;
            private final ControlBar.ControlListener undoRedoListener = new ControlBar.ControlListener() {
                @Override
                public void onPrevious() {
                    AnnotationDefaults defaults = AnnotationDefaults.getInstance();
                    // Same flow as the extended bar: previous sheet for the book key, refresh this
                    // bar's buttons, then activate the sheet.
                    InputSheet sheet = defaults.getPreviousInputSheet(viewerController.getBookKey());
                    updateUndoRedoState(defaults.canUndo(), defaults.canRedo());
                    viewerController.viewer.setActivePage(sheet);
                }

                @Override
                public void onNext() {
                    AnnotationDefaults defaults = AnnotationDefaults.getInstance();
                    InputSheet sheet = defaults.getNextInputSheet(viewerController.getBookKey());
                    updateUndoRedoState(defaults.canUndo(), defaults.canRedo());
                    viewerController.viewer.setActivePage(sheet);
                }

                @Override
                public void onClose() {
                    resetEditState();

                    if (fabMenu != null) {
                        fabMenu.showMenuButton();
                    }
                }

                @Override
                public void onItemSelected(int tool) {
                    showToolResetDialog(tool);
                }
            };

            protected void addToContent() {
                undoRedoBarView = new EditToolbar(getApplicationContext());
                undoRedoBarView.show(true, undoRedoListener);

                contentLayout.addView(undoRedoBarView);
            }

            protected void updateUndoRedoState(boolean undoAvailable, boolean redoAvailable) {
                if (undoRedoBarView != null) {
                    undoRedoBarView.setEnabledUndoButton(undoAvailable);
                    undoRedoBarView.setEnabledRedoButton(redoAvailable);
                }
            }
        }
    }

    /**
     * Menu panel on the viewer.
     */
    class FabMenu {
        private FloatingActionButton menuButton;
        private View menuView;
        private LinearLayout menuItems;
        /**
         * Starts true and is set true again by showRow; showMenuButton and hideMenuButton act only
         * while it is true.
         */
        private boolean expanded = true;
        private ArrayList<LinearLayout> menuRows = new ArrayList<>();

        private final ValueAnimator showAnimator;
        private final ValueAnimator hideAnimator;

        FabMenu() {
            int transparent = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);
            int accent = ContextCompat.getColor(getApplicationContext(), ColorIds.menuBackground);

            // ArgbEvaluator blends the two colors channel by channel, so the panel background
            // fades linearly from transparent to the menu color over
            // sharedStore.animationDuration.
            showAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Integer.valueOf(transparent), Integer.valueOf(accent)});
            showAnimator.addUpdateListener(this::onShowAnimationUpdate);
            showAnimator.setDuration(sharedStore.animationDuration);
            showAnimator.setInterpolator(new LinearInterpolator());

            hideAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Integer.valueOf(accent), Integer.valueOf(transparent)});
            hideAnimator.addUpdateListener(this::onHideAnimationUpdate);
            hideAnimator.setDuration(sharedStore.animationDuration);
            hideAnimator.setInterpolator(new LinearInterpolator());
        }

        private void showRow(int index, boolean resetButton) {
            // If any row is already visible, resetButton is forced to false, so showMenuButton
            // runs only when the row being shown is the first visible one.
            for (LinearLayout row : menuRows) {
                if (row.getVisibility() == View.VISIBLE) {
                    resetButton = false;
                    break;
                }
            }

            menuRows.get(index).setVisibility(View.VISIBLE);

            expanded = true;
            if (resetButton) {
                showMenuButton();
            }
        }

        private void hideMenu() {
            // The background fades out first; menuView itself is hidden only after the animation
            // duration, so the fade stays visible while it runs.
            hideAnimator.start();

            if (menuItems.getVisibility() != View.GONE) {
                menuItems.startAnimation(hideAnimation);
                menuItems.setVisibility(View.GONE);
            }

            menuView.postDelayed(this::hideMenuView, sharedStore.animationDuration);
        }

        private void hideMenuButton() {
            // Skipped when the button is already GONE, so its hide animation is not replayed.
            if (expanded && menuButton.getVisibility() != View.GONE) {
                menuButton.startAnimation(hideAnimation);
                menuButton.hide();
            }
        }

        private boolean isMenuShown() {
            // isShown also requires every ancestor to be visible; during the delayed hide menuView
            // still counts as shown, so a tap then calls hideMenu again.
            return menuView.isShown();
        }

        private void hideMenuView() {
            menuView.setVisibility(View.INVISIBLE);
        }

        private void onMenuButtonClicked(View v) {
            if (isMenuShown()) {
                hideMenu();
            } else {
                showMenu();
            }
        }

        private void onBackgroundClicked(View v) {
            hideMenu();
        }

        private void onFirstItemClicked(View v) {
            hideMenu();
            applySpineMode(1);
        }

        private void onSecondItemClicked(View v) {
            hideMenu();
            applySpineMode(2);
        }

        private void onThirdItemClicked(View v) {
            hideMenu();
            applySpineMode(3);
        }

        private void onShowAnimationUpdate(ValueAnimator va) {
            // ArgbEvaluator yields a boxed Integer color, unboxed here for setBackgroundColor.
            menuView.setBackgroundColor(((Integer)va.getAnimatedValue()).intValue());
        }

        private void onHideAnimationUpdate(ValueAnimator va) {
            menuView.setBackgroundColor(((Integer)va.getAnimatedValue()).intValue());
        }

        private void showMenu() {
            menuView.setVisibility(View.VISIBLE);
            showAnimator.start();

            // Items animate in only when they were GONE, so repeated opens do not restart their
            // animation.
            if (menuItems.getVisibility() == View.GONE) {
                menuItems.startAnimation(showAnimation);
                menuItems.setVisibility(View.VISIBLE);
            }
        }

        private void showMenuButton() {
            if (expanded) {
                // bringToFront raises the button above its siblings in its parent, ahead of views
                // added later.
                menuButton.bringToFront();

                if (menuButton.getVisibility() == View.GONE) {
                    menuButton.startAnimation(showAnimation);
                    menuButton.show();
                }
            }
        }

        protected void initMenu() {
            menuButton = findViewById(ViewResourceIds.menuButton);
            menuButton.setOnClickListener(this::onMenuButtonClicked);

            // Inflated without a parent, then added to contentLayout; it starts INVISIBLE, and a
            // tap on its background closes the menu.
            menuView = getLayoutInflater().inflate(LayoutIds.editMenu, null);
            menuView.setVisibility(View.INVISIBLE);
            menuView.setOnClickListener(this::onBackgroundClicked);
            contentLayout.addView(menuView);

            menuItems = menuView.findViewById(ViewResourceIds.menuItems);
            menuItems.setVisibility(View.GONE);

            LinearLayout row1 = menuView.findViewById(ViewResourceIds.firstItemRow);
            FloatingActionButton item1 = row1.findViewById(ViewResourceIds.firstItemButton);
            DrawableUtils.tintDrawableWithColor(getApplicationContext(), item1.getDrawable(), ColorIds.iconTint);
            item1.setOnClickListener(this::onFirstItemClicked);
            // Rows are stored at indexes 0, 1 and 2, the indexes that showRow uses.
            menuRows.add(0, row1);

            LinearLayout row2 = menuView.findViewById(ViewResourceIds.secondItemRow);
            FloatingActionButton item2 = row2.findViewById(ViewResourceIds.secondItemButton);
            DrawableUtils.tintDrawableWithColor(getApplicationContext(), item2.getDrawable(), ColorIds.iconTint);
            item2.setOnClickListener(this::onSecondItemClicked);
            menuRows.add(1, row2);

            LinearLayout row3 = menuView.findViewById(ViewResourceIds.thirdItemRow);
            FloatingActionButton item3 = row3.findViewById(ViewResourceIds.thirdItemButton);
            DrawableUtils.tintDrawableWithColor(getApplicationContext(), item3.getDrawable(), ColorIds.iconTint);
            item3.setOnClickListener(this::onThirdItemClicked);
            menuRows.add(2, row3);

            // Trace: row 0 becomes visible and row 1 follows; by the third call rows 0 and 1 are
            // already visible, so resetButton becomes false and the button is not re-shown here.
            showRow(0, false);
            showRow(1, false);
            showRow(2, true);
        }
    }

    /**
     * To show the startup-dialog.
     */
    protected void showStartupDialog() {
        // Applies the mode left in the shared defaults; right after finishWithResult that is 0,
        // which adds no toolbar.
        applySpineMode(AnnotationDefaults.getInstance().getMode());

        //当起動ダイアログを表示するかどうかの処理
        if (!sharedStore.getPreferences().isTutorialEdit()) {
            Bundle args = new Bundle();
            // Type 2 is the value passed to TipDialogFragment for this screen's tip.
            args.putInt("type", 2);

            TipDialogFragment frag = TipDialogFragment.newInstance(args);
            frag.show(getSupportFragmentManager(), TipDialogFragment.class.getSimpleName());

            // Recorded after the tip is shown, so once isTutorialEdit reads true the check above
            // skips it.
            sharedStore.getPreferences().setTutorialEdit(true, true);
        }
    }
}
