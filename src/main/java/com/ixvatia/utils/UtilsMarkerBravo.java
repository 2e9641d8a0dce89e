package com.ixvatia.utils;

public final class UtilsMarkerBravo {
}
