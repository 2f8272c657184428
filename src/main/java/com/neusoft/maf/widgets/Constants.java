/*
 * Holds the string keys shared by the widget code. Config names the config.xml and preference keys
 * that launchWidget reads from a widget's parsed config. Extra names the Intent extras that
 * launchWidget writes and WidgetLauncherActivity reads back.
 */
package com.neusoft.maf.widgets;

public final class Constants {
	/**
	 * Several keys share the same text, such as NAME and AUTHOR_NAME or AUTHOR_HREF and
	 * UPDATE_HREF, so code that compares values alone cannot tell them apart.
	 */
	public static class Config {
		public static final String WIDGET = "widget";
		public static final String ID = "id";
		public static final String VERSION = "version";
		public static final String NAME = "name";
		public static final String DESC = "desc";
		public static final String AUTHOR = "author";
		public static final String AUTHOR_EMAIL = "email";
		public static final String AUTHOR_HREF = "href";
		public static final String AUTHOR_NAME = "name";
		public static final String CONTENT = "content";
		public static final String REMOTE_URL = "remote_url";
		public static final String ICON = "icon";
		public static final String ICON_1 = "icon1";
		/**
		 * ICON_1_SIZE and ICON_2_SIZE are strings, not numbers, so a caller must parse them before
		 * doing any arithmetic with them.
		 */
		public static final String ICON_1_SIZE = "114";
		public static final String ICON_2 = "icon2";
		public static final String ICON_2_SIZE = "144";
		public static final String UPDATE_INFO = "update_info";
		public static final String UPDATE_HREF = "href";
		public static final String UPDATE_PERIOD = "period";
		public static final String PREFERENCES = "preferences";
		public static final String PREFERENCE_MENU = "menu";
		public static final String PREFERENCE_SPLASHSCREEN = "splashscreen";
		public static final String PREFERENCE_TIMEOUT = "timeout";
		public static final String PREFERENCE_ISNATIVE = "isNative";
		public static final String PREFERENCE_LOADINGDIALOG = "loadingDialog";
		public static final String PREFERENCE_LOADINGPAGEDIALOG = "loadingPageDialog";
	}
	
	/**
	 * Both sides must use these same constants. A mismatched key makes getStringExtra return null,
	 * and the matching launch feature is then skipped without any error.
	 */
	public static class Extra {
		public static final String WIDGET_INDEX_URL = "com.neusoft.maf.WIDGET_INDEX_URL";
		public static final String WIDGET_SLIDEMENU_URL = "com.neusoft.maf.WIDGET_SLIDEMENU_URL";
		public static final String WIDGET_SPLASHSCREEN_URL = "com.neusoft.maf.SPLASHSCREEN_URL";
		public static final String WIDGET_SPLASHSCREEN_TIMEOUT = "com.neusoft.maf.SPLASHSCREEN_TIMEOUT";
		public static final String WIDGET_LOADING_DIALOG = "com.neusoft.maf.LOADING_DIALOG";
		public static final String WIDGET_LOADING_PAGE_DIALOG = "com.neusoft.maf.LOADING_PAGE_DIALOG";
	}

}
