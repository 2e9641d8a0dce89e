/*
 * Declares three market state constants with no fields or methods.
 */
package com.ixvatia.ui;

public enum MarketState {
    Open,
    CloseSessionOnly,
    Closed
}
