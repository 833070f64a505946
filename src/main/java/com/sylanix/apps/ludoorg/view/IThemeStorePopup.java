/*
 * Callbacks from the theme store by theme number, plus load and download failures.
 */
package com.sylanix.apps.ludoorg.view;

public interface IThemeStorePopup {
	void applyTheme(int selectedThemeNo);
	void downloadTheme(int selectedThemeNo);
	void removeTheme(int selectedThemeNo);
	void storeCantBeLoaded();
	void downloadThemeFailed();
}
