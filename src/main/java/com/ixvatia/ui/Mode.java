package com.ixvatia.ui;

/**
 * Package-private, so only code in com.ixvatia.ui can name it.
 */
enum Mode {
    CHECK,
    LOGIN,
    SIGNUP
}
