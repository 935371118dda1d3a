/*
 * Stand-in for the AutoLinkTextView library's com.auto.link.textview.AutoLinkOnClickListener (not
 * served by any registry here): told which link was tapped.
 */
package com.auto.link.textview;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
