/*
 * Stand-in for the AutoLinkTextView library's com.auto.link.textview.AutoLinkTextView (not served
 * by any registry here): a TextView whose text, when set, gets every occurrence of the custom
 * keywords turned into a tappable span in the custom-mode colour (bold and underlined if asked),
 * reporting the tapped keyword to the listener.
 */
package com.auto.link.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AutoLinkTextView extends AppCompatTextView {
    // TextView's constructor already calls setText, before these fields exist, so setText checks
    // them for null.
    private Set<AutoLinkMode> autoLinkModes;
    private Set<AutoLinkMode> boldAutoLinkModes;
    private List<String> customKeywords;
    private boolean underline;
    private int customModeColor;
    private AutoLinkOnClickListener autoLinkOnClickListener;

    public AutoLinkTextView(Context context) {
        this(context, null);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        autoLinkModes = EnumSet.noneOf(AutoLinkMode.class);
        boldAutoLinkModes = EnumSet.noneOf(AutoLinkMode.class);
        customKeywords = new ArrayList<>();
        customModeColor = getCurrentTextColor();
    }

    public void setAutoLinkModes(AutoLinkMode... modes) {
        autoLinkModes.clear();
        autoLinkModes.addAll(Arrays.asList(modes));
    }

    public void setBoldAutoLinkModes(AutoLinkMode... modes) {
        boldAutoLinkModes.clear();
        boldAutoLinkModes.addAll(Arrays.asList(modes));
    }

    public void enableUnderline() {
        underline = true;
    }

    public void setCustomModeColor(int color) {
        customModeColor = color;
    }

    public void addCustomKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            customKeywords.add(keyword);
        }
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        autoLinkOnClickListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || autoLinkModes == null || !autoLinkModes.contains(AutoLinkMode.MODE_CUSTOM)
                || customKeywords.isEmpty()) {
            super.setText(text, type);
            return;
        }
        String plain = text.toString();
        SpannableString spannable = new SpannableString(text);
        for (String keyword : customKeywords) {
            int start = plain.indexOf(keyword);
            while (start >= 0) {
                int end = start + keyword.length();
                spannable.setSpan(new KeywordSpan(keyword), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (boldAutoLinkModes.contains(AutoLinkMode.MODE_CUSTOM)) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = plain.indexOf(keyword, end);
            }
        }
        // Once the text is spannable, setting the movement method does not set the text again.
        super.setText(spannable, BufferType.SPANNABLE);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class KeywordSpan extends ClickableSpan {
        private final String keyword;

        KeywordSpan(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public void onClick(View widget) {
            if (autoLinkOnClickListener != null) {
                autoLinkOnClickListener.onAutoLinkTextClick(AutoLinkMode.MODE_CUSTOM, keyword);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(customModeColor);
            ds.setUnderlineText(underline);
        }
    }
}
