package com.calnera.callblocker;

public final class R
{
	public static final class styleable
	{
		public static final int [] FontFamily = {
				2130968728,
				2130968729,
				2130968730,
				2130968731,
				2130968732,
				2130968733};
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;

		public static final int [] FontFamilyFont = {2130968726, 2130968734, 2130968735};
		public static final int FontFamilyFont_font = 0;
		public static final int FontFamilyFont_fontStyle = 1;
		public static final int FontFamilyFont_fontWeight = 2;

		public static final int [] RecyclerView = {
				16842948,
				16842993,
				2130968721,
				2130968722,
				2130968723,
				2130968724,
				2130968725,
				2130968763,
				2130968822,
				2130968837,
				2130968843};
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 2;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
		public static final int RecyclerView_layoutManager = 7;
		public static final int RecyclerView_reverseLayout = 8;
		public static final int RecyclerView_spanCount = 9;
		public static final int RecyclerView_stackFromEnd = 10;
	}

	public static final class dimen
	{
		public static final int compat_button_inset_horizontal_material = 2131165267;
		public static final int compat_button_inset_vertical_material = 2131165268;
		public static final int compat_button_padding_horizontal_material = 2131165269;
		public static final int compat_button_padding_vertical_material = 2131165270;
		public static final int compat_control_corner_material = 2131165271;
		public static final int fastscroll_default_thickness = 2131165314;
		public static final int fastscroll_margin = 2131165315;
		public static final int fastscroll_minimum_range = 2131165316;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165324;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131165325;
		public static final int item_touch_helper_swipe_escape_velocity = 2131165326;
		public static final int notification_action_icon_size = 2131165328;
		public static final int notification_action_text_size = 2131165329;
		public static final int notification_big_circle_margin = 2131165330;
		public static final int notification_content_margin_start = 2131165331;
		public static final int notification_large_icon_height = 2131165332;
		public static final int notification_large_icon_width = 2131165333;
		public static final int notification_main_column_padding_top = 2131165334;
		public static final int notification_media_narrow_margin = 2131165335;
		public static final int notification_right_icon_size = 2131165336;
		public static final int notification_right_side_padding_top = 2131165337;
		public static final int notification_small_icon_background_padding = 2131165338;
		public static final int notification_small_icon_size_as_large = 2131165339;
		public static final int notification_subtext_size = 2131165340;
		public static final int notification_top_pad = 2131165341;
		public static final int notification_top_pad_large_text = 2131165342;
	}
}
