package com.ixvatia.utils;

public final class UtilsMarkerCharlie {
}
