package com.ralrorel.badbunny;

/**
 * Navigation shared by the app's screens; a dashboard launch clears it.
 */
public final class NavigationState {
    static boolean pending;
    static int counter;

    private NavigationState() {
    }
}
