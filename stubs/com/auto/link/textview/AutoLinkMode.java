/*
 * Stand-in for the AutoLinkTextView library's com.auto.link.textview.AutoLinkMode (not served by
 * any registry here): the kinds of text that become links. The app uses custom keywords only.
 */
package com.auto.link.textview;

public enum AutoLinkMode {
    MODE_CUSTOM
}
