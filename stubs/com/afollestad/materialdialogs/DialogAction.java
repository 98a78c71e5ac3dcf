/*
 * Stand-in for material-dialogs' com.afollestad.materialdialogs.DialogAction. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.afollestad.materialdialogs;

/**
 * The button of a dialog that was pressed.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
