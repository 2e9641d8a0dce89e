/*
 * Declares an empty final class with no members or behavior.
 */
package com.ixvatia.services;

public final class ServicePlaceholder {
}
