/*
 * Stand-in for material-dialogs' com.afollestad.materialdialogs.MaterialDialog (the library's AARs
 * need the old support library, which clashes with AndroidX here), built over AndroidX's
 * AlertDialog: title, content text or a custom view, a single-choice list, and up to three buttons
 * with their callbacks, set through the library's Builder. A button press calls its callback, then
 * closes the dialog. A list pick calls the list callback; when the dialog has no positive button the
 * pick also closes it, as in the library.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Built on AndroidX's AlertDialog rather than the library's own Dialog subclass, so the library's
 * layout and theming are not reproduced; only the Builder options shown here have any effect.
 */
public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        /**
         * Returns true to accept the pick.
         */
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final Builder builder;
    private int selectedIndex;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        this.selectedIndex = builder.selectedIndex;
        setCancelable(builder.cancelable);
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        int spacing = (int) (20 * builder.context.getResources().getDisplayMetrics().density);
        // A custom view quietly wins over a list here, and any content text is still shown above
        // it; the library's Builder.customView throws an IllegalStateException when content or
        // items are already set.
        if (builder.customView != null) {
            View view = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(builder.context);
                scrollView.addView(view);
                view = scrollView;
            }
            setView(view, spacing, spacing, spacing, 0);
        } else if (!builder.items.isEmpty()) {
            setView(createList(), 0, spacing / 2, 0, 0);
        }
        addButton(DialogInterface.BUTTON_POSITIVE, builder.positiveText, builder.onPositive, DialogAction.POSITIVE);
        addButton(DialogInterface.BUTTON_NEUTRAL, builder.neutralText, builder.onNeutral, DialogAction.NEUTRAL);
        addButton(DialogInterface.BUTTON_NEGATIVE, builder.negativeText, builder.onNegative, DialogAction.NEGATIVE);
    }

    private void addButton(int whichButton, CharSequence text, SingleButtonCallback callback, DialogAction action) {
        if (text == null) {
            return;
        }
        setButton(whichButton, text, (dialog, which) -> {
            if (callback != null) {
                callback.onClick(this, action);
            }
        });
    }

    private ListView createList() {
        ListView listView = new ListView(builder.context);
        listView.setAdapter(new ArrayAdapter<>(builder.context,
                android.R.layout.simple_list_item_single_choice, builder.items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (selectedIndex >= 0 && selectedIndex < builder.items.size()) {
            listView.setItemChecked(selectedIndex, true);
        }
        // The list callback runs on every tap in this stub; in the library, a dialog that has a
        // positive button by default calls the single-choice callback only when that button is
        // pressed, and a positive press here never calls it.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            boolean accepted = builder.listCallbackSingleChoice == null
                    || builder.listCallbackSingleChoice.onSelection(this, view, position, builder.items.get(position));
            if (accepted) {
                selectedIndex = position;
                if (builder.positiveText == null) {
                    dismiss();
                }
            } else {
                // A refused pick keeps the earlier one checked.
                listView.setItemChecked(position, false);
                if (selectedIndex >= 0) {
                    listView.setItemChecked(selectedIndex, true);
                }
            }
        });
        return listView;
    }

    public static class Builder {
        protected final Context context;
        private CharSequence title;
        private CharSequence content;
        private View customView;
        private boolean wrapInScrollView;
        private final List<CharSequence> items = new ArrayList<>();
        private int selectedIndex = -1;
        private ListCallbackSingleChoice listCallbackSingleChoice;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onNeutral;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(Collection<?> collection) {
            items.clear();
            for (Object item : collection) {
                items.add(String.valueOf(item));
            }
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.listCallbackSingleChoice = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            neutralText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
