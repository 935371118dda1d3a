/*
 * Stand-in for material-dialogs' com.afollestad.materialdialogs.DialogAction (the library's AARs
 * need the old support library, which clashes with AndroidX here): which button was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
