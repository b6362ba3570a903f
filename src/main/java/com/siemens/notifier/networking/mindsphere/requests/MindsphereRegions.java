/*
 * Holds only the display names offered on the tenant screen, and its private constructor keeps the
 * class from being instantiated.
 */
package com.siemens.notifier.networking.mindsphere.requests;

/**
 * Region names offered on the tenant screen; "AZURE (eu2)" selects eu2, any other eu1.
 */
public final class MindsphereRegions {

    public static final String[] REGION_NAMES = {"AWS (eu1)", "AZURE (eu2)"};

    private MindsphereRegions() {
    }
}
