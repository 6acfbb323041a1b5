/*
 * Lets the reader tick which catalog categories appear on the shelf. The unticked ones are kept as
 * a set of category ids under "hidden_categories" in the private "shelf" preferences. The
 * checklist is built from the store's categories, and each tick edits a working copy of the hidden
 * set. That copy is written only when OK is pressed, so Cancel drops the edits. The shelf reads
 * getHiddenCategories each time it loads.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.store.AppStore;
import app.store.Catalog;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The shelf's filter: which categories' issues the shelf of owned issues shows. OK stores the
 * choice and reports callbackAction 30 to the listener, which reloads the shelf.
 */
public class FilterSettingsDialog extends BaseAccountDialog {

    public static FilterSettingsDialog newInstance() {
        FilterSettingsDialog dialog = new FilterSettingsDialog();
        Bundle args = new Bundle();
        // The listener sees 30 in the arguments passed back from OK and tells this dialog apart by
        // it.
        args.putInt("callbackAction", 30);
        dialog.setArguments(args);
        return dialog;
    }

    private static SharedPreferences shelf(Context context) {
        return context.getSharedPreferences("shelf", Context.MODE_PRIVATE);
    }

    /** The categories the reader has taken off the shelf. */
    public static Set<String> getHiddenCategories(Context context) {
        // Before anything is stored this yields an empty set, so every category shows.
        return shelf(context).getStringSet("hidden_categories", new HashSet<>());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Catalog.CategoryList.CategoryEntry> categories = new ArrayList<>(AppStore.getInstance().getCategories().values());
        // A copy is made because the set SharedPreferences returns must not be changed in place,
        // and because Cancel must leave the stored set untouched.
        Set<String> hidden = new HashSet<>(getHiddenCategories(requireContext()));
        String[] names = new String[categories.size()];
        boolean[] shown = new boolean[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).getName();
            // A category starts ticked unless its id is hidden. Hidden ids whose category is no
            // longer in the store stay in the set and are written back with it.
            shown[i] = !hidden.contains(categories.get(i).getId());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.filter_settings_title)
                .setMultiChoiceItems(names, shown, (dialog, which, checked) -> {
                    if (checked) {
                        hidden.remove(categories.get(which).getId());
                    } else {
                        hidden.add(categories.get(which).getId());
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    shelf(requireContext()).edit().putStringSet("hidden_categories", hidden).apply();
                    if (listener != null) {
                        // which is the positive-button constant, and it goes to the listener
                        // together with the arguments that hold callbackAction 30.
                        listener.onDialogAction(this, requireArguments(), which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
