// Stand-in for com.roughike.bottombar.BottomBar of the BottomBar library, which no registry
// serves. L_V_N_A only declares a field of this type; its bottom bar is AHBottomNavigation.
package com.roughike.bottombar;

public class BottomBar {
}
