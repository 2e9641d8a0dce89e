/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixvatia.ui;

public final class UiMarkerIndia {
}
