package jp.co.dalvozo.library;

/**
 * The viewer library's resource ids under the names its classes use. Each field holds the value of
 * the {@link R} field of the same resource, so a resource reached through either class is the same.
 */
public final class LibraryFactory {

	public static final class Ids {
		public static final int mrsw_action_post = R.id.mrsw_action_post;
		public static final int mrsw_button_back_skip = R.id.mrsw_button_back_skip;
		public static final int mrsw_button_delete_font_data = R.id.mrsw_button_delete_font_data;
		public static final int mrsw_button_fullscreen = R.id.mrsw_button_fullscreen;
		public static final int mrsw_button_play_pause = R.id.mrsw_button_play_pause;
		public static final int mrsw_button_reset = R.id.mrsw_button_reset;
		public static final int mrsw_button_speech_dictionary = R.id.mrsw_button_speech_dictionary;
		public static final int mrsw_chronometer_current = R.id.mrsw_chronometer_current;
		public static final int mrsw_chronometer_total = R.id.mrsw_chronometer_total;
		public static final int mrsw_color_palette_back = R.id.mrsw_color_palette_back;
		public static final int mrsw_color_palette_char = R.id.mrsw_color_palette_char;
		public static final int mrsw_composition_settings_color_customize = R.id.mrsw_composition_settings_color_customize;
		public static final int mrsw_composition_settings_color_default = R.id.mrsw_composition_settings_color_default;
		public static final int mrsw_composition_settings_color_reversal = R.id.mrsw_composition_settings_color_reversal;
		public static final int mrsw_composition_settings_direction_default = R.id.mrsw_composition_settings_direction_default;
		public static final int mrsw_composition_settings_direction_horizontal = R.id.mrsw_composition_settings_direction_horizontal;
		public static final int mrsw_composition_settings_direction_vertical = R.id.mrsw_composition_settings_direction_vertical;
		public static final int mrsw_divider_voice = R.id.mrsw_divider_voice;
		public static final int mrsw_edittext_input = R.id.mrsw_edittext_input;
		public static final int mrsw_layout_advanced_settings = R.id.mrsw_layout_advanced_settings;
		public static final int mrsw_layout_auto_download = R.id.mrsw_layout_auto_download;
		public static final int mrsw_layout_color_type = R.id.mrsw_layout_color_type;
		public static final int mrsw_layout_container = R.id.mrsw_layout_container;
		public static final int mrsw_layout_direction = R.id.mrsw_layout_direction;
		public static final int mrsw_layout_expand_direction = R.id.mrsw_layout_expand_direction;
		public static final int mrsw_layout_expand_display_text = R.id.mrsw_layout_expand_display_text;
		public static final int mrsw_layout_expand_ruby = R.id.mrsw_layout_expand_ruby;
		public static final int mrsw_layout_mask = R.id.mrsw_layout_mask;
		public static final int mrsw_layout_voice = R.id.mrsw_layout_voice;
		public static final int mrsw_menu_drawer = R.id.mrsw_menu_drawer;
		public static final int mrsw_menu_drawer_section_item_icon = R.id.mrsw_menu_drawer_section_item_icon;
		public static final int mrsw_menu_drawer_section_item_title = R.id.mrsw_menu_drawer_section_item_title;
		public static final int mrsw_radiogroup = R.id.mrsw_radiogroup;
		public static final int mrsw_seekbar_char_spacing = R.id.mrsw_seekbar_char_spacing;
		public static final int mrsw_seekbar_font_size = R.id.mrsw_seekbar_font_size;
		public static final int mrsw_seekbar_line_spacing = R.id.mrsw_seekbar_line_spacing;
		public static final int mrsw_seekbar_play_position = R.id.mrsw_seekbar_play_position;
		public static final int mrsw_seekbar_playback_rate = R.id.mrsw_seekbar_playback_rate;
		public static final int mrsw_switch_advance = R.id.mrsw_switch_advance;
		public static final int mrsw_switch_auto_download = R.id.mrsw_switch_auto_download;
		public static final int mrsw_switch_highlight_text = R.id.mrsw_switch_highlight_text;
		public static final int mrsw_switch_ruby = R.id.mrsw_switch_ruby;
		public static final int mrsw_text_advanced_settings = R.id.mrsw_text_advanced_settings;
		public static final int mrsw_text_char_spacing = R.id.mrsw_text_char_spacing;
		public static final int mrsw_text_char_spacing_max = R.id.mrsw_text_char_spacing_max;
		public static final int mrsw_text_char_spacing_min = R.id.mrsw_text_char_spacing_min;
		public static final int mrsw_text_color_type = R.id.mrsw_text_color_type;
		public static final int mrsw_text_copyright = R.id.mrsw_text_copyright;
		public static final int mrsw_text_description = R.id.mrsw_text_description;
		public static final int mrsw_text_dialog_speech_settings_playback_rate = R.id.mrsw_text_dialog_speech_settings_playback_rate;
		public static final int mrsw_text_dialog_speech_settings_playback_rate_max = R.id.mrsw_text_dialog_speech_settings_playback_rate_max;
		public static final int mrsw_text_dialog_speech_settings_playback_rate_min = R.id.mrsw_text_dialog_speech_settings_playback_rate_min;
		public static final int mrsw_text_direction = R.id.mrsw_text_direction;
		public static final int mrsw_text_font_settings = R.id.mrsw_text_font_settings;
		public static final int mrsw_text_line_spacing = R.id.mrsw_text_line_spacing;
		public static final int mrsw_text_line_spacing_max = R.id.mrsw_text_line_spacing_max;
		public static final int mrsw_text_line_spacing_min = R.id.mrsw_text_line_spacing_min;
		public static final int mrsw_text_section_header = R.id.mrsw_text_section_header;
		public static final int mrsw_text_uid = R.id.mrsw_text_uid;
		public static final int mrsw_text_viewer_version = R.id.mrsw_text_viewer_version;
		public static final int mrsw_text_voice = R.id.mrsw_text_voice;
		public static final int mrsw_textinputlayout = R.id.mrsw_textinputlayout;
		public static final int mrsw_view_viewpager = R.id.mrsw_view_viewpager;
		public static final int mrsw_widget_drawerlayout = R.id.mrsw_widget_drawerlayout;
		public static final int mrsw_widget_searchview = R.id.mrsw_widget_searchview;
		public static final int mrsw_widget_tablayout = R.id.mrsw_widget_tablayout;
		public static final int mrsw_widget_toolbar = R.id.mrsw_widget_toolbar;
		public static final int mrsw_widget_webview = R.id.mrsw_widget_webview;
	}

	public static final class id {
		public static final int mrsw_button_login = R.id.mrsw_button_login;
		public static final int mrsw_button_logout = R.id.mrsw_button_logout;
		public static final int mrsw_check_display_tap_area = R.id.mrsw_check_display_tap_area;
		public static final int mrsw_fab_quick_view = R.id.mrsw_fab_quick_view;
		public static final int mrsw_fab_tweet = R.id.mrsw_fab_tweet;
		public static final int mrsw_image_avatar = R.id.mrsw_image_avatar;
		public static final int mrsw_layout_container = R.id.mrsw_layout_container;
		public static final int mrsw_layout_speech = R.id.mrsw_layout_speech;
		public static final int mrsw_layout_speech_offset = R.id.mrsw_layout_speech_offset;
		public static final int mrsw_layout_speech_option = R.id.mrsw_layout_speech_option;
		public static final int mrsw_layout_text = R.id.mrsw_layout_text;
		public static final int mrsw_layout_turning_page_on_tap = R.id.mrsw_layout_turning_page_on_tap;
		public static final int mrsw_layout_tweet_login = R.id.mrsw_layout_tweet_login;
		public static final int mrsw_layout_tweet_logout = R.id.mrsw_layout_tweet_logout;
		public static final int mrsw_layout_vertical_scroll = R.id.mrsw_layout_vertical_scroll;
		public static final int mrsw_radio_text_event_ignore = R.id.mrsw_radio_text_event_ignore;
		public static final int mrsw_radio_text_event_popup = R.id.mrsw_radio_text_event_popup;
		public static final int mrsw_radio_text_event_speech = R.id.mrsw_radio_text_event_speech;
		public static final int mrsw_seekbar_transparency = R.id.mrsw_seekbar_transparency;
		public static final int mrsw_speech_bookmark_button = R.id.mrsw_speech_bookmark_button;
		public static final int mrsw_speech_list = R.id.mrsw_speech_list;
		public static final int mrsw_speech_list_item_text = R.id.mrsw_speech_list_item_text;
		public static final int mrsw_speech_list_progress = R.id.mrsw_speech_list_progress;
		public static final int mrsw_speech_next_button = R.id.mrsw_speech_next_button;
		public static final int mrsw_speech_next_page_button = R.id.mrsw_speech_next_page_button;
		public static final int mrsw_speech_page_text = R.id.mrsw_speech_page_text;
		public static final int mrsw_speech_play_pause_button = R.id.mrsw_speech_play_pause_button;
		public static final int mrsw_speech_previous_button = R.id.mrsw_speech_previous_button;
		public static final int mrsw_speech_previous_page_button = R.id.mrsw_speech_previous_page_button;
		public static final int mrsw_speech_settings_button = R.id.mrsw_speech_settings_button;
		public static final int mrsw_spinner_position = R.id.mrsw_spinner_position;
		public static final int mrsw_switch_turning_page_on_tap = R.id.mrsw_switch_turning_page_on_tap;
		public static final int mrsw_switch_tweet = R.id.mrsw_switch_tweet;
		public static final int mrsw_text_message = R.id.mrsw_text_message;
		public static final int mrsw_text_screen_name = R.id.mrsw_text_screen_name;
		public static final int mrsw_view_viewpager = R.id.mrsw_view_viewpager;
		public static final int mrsw_widget_advertisement = R.id.mrsw_widget_advertisement;
		public static final int mrsw_widget_recyclerview = R.id.mrsw_widget_recyclerview;
		public static final int mrsw_widget_refreshlayout = R.id.mrsw_widget_refreshlayout;
		public static final int mrsw_widget_tablayout = R.id.mrsw_widget_tablayout;
	}

	public static final class Layouts {
		public static final int mrsw_activity_tweet_oauth = R.layout.mrsw_activity_tweet_oauth;
		public static final int mrsw_common_container = R.layout.mrsw_common_container;
		public static final int mrsw_common_container_with_actionbar = R.layout.mrsw_common_container_with_actionbar;
		public static final int mrsw_common_tab_pager = R.layout.mrsw_common_tab_pager;
		public static final int mrsw_dialog_about = R.layout.mrsw_dialog_about;
		public static final int mrsw_dialog_common_selector = R.layout.mrsw_dialog_common_selector;
		public static final int mrsw_dialog_composition_settings = R.layout.mrsw_dialog_composition_settings;
		public static final int mrsw_dialog_composition_settings_color = R.layout.mrsw_dialog_composition_settings_color;
		public static final int mrsw_dialog_font_settings = R.layout.mrsw_dialog_font_settings;
		public static final int mrsw_dialog_input_editor_note = R.layout.mrsw_dialog_input_editor_note;
		public static final int mrsw_dialog_input_tweet = R.layout.mrsw_dialog_input_tweet;
		public static final int mrsw_dialog_speech_settings = R.layout.mrsw_dialog_speech_settings;
		public static final int mrsw_dialog_text_settings = R.layout.mrsw_dialog_text_settings;
		public static final int mrsw_drawerlayout_section_header = R.layout.mrsw_drawerlayout_section_header;
		public static final int mrsw_drawerlayout_section_item = R.layout.mrsw_drawerlayout_section_item;
		public static final int mrsw_widget_controller_movie = R.layout.mrsw_widget_controller_movie;
		public static final int mrsw_widget_searchview = R.layout.mrsw_widget_searchview;
	}

	public static final class layout {
		public static final int mrsw_activity_speech = R.layout.mrsw_activity_speech;
		public static final int mrsw_dialog_tweet_settings = R.layout.mrsw_dialog_tweet_settings;
		public static final int mrsw_dialog_tweet_timeline = R.layout.mrsw_dialog_tweet_timeline;
		public static final int mrsw_dialog_viewer_settings_extra = R.layout.mrsw_dialog_viewer_settings_extra;
		public static final int mrsw_dialog_viewer_settings_pager = R.layout.mrsw_dialog_viewer_settings_pager;
		public static final int mrsw_dialog_viewer_settings_text = R.layout.mrsw_dialog_viewer_settings_text;
		public static final int mrsw_dialog_viewer_settings_window = R.layout.mrsw_dialog_viewer_settings_window;
		public static final int mrsw_emptyview_with_text = R.layout.mrsw_emptyview_with_text;
		public static final int mrsw_speech_list_item = R.layout.mrsw_speech_list_item;
	}

	public static final class Strings {
		public static final int mrsw_activity_title_help = R.string.mrsw_activity_title_help;
		public static final int mrsw_activity_title_navigation = R.string.mrsw_activity_title_navigation;
		public static final int mrsw_activity_title_tweet_oauth = R.string.mrsw_activity_title_tweet_oauth;
		public static final int mrsw_composition_settings_format_ji = R.string.mrsw_composition_settings_format_ji;
		public static final int mrsw_composition_settings_message_difficult_to_read = R.string.mrsw_composition_settings_message_difficult_to_read;
		public static final int mrsw_composition_settings_value_color_type_customize = R.string.mrsw_composition_settings_value_color_type_customize;
		public static final int mrsw_composition_settings_value_color_type_default = R.string.mrsw_composition_settings_value_color_type_default;
		public static final int mrsw_composition_settings_value_color_type_reversal = R.string.mrsw_composition_settings_value_color_type_reversal;
		public static final int mrsw_composition_settings_value_direction_default = R.string.mrsw_composition_settings_value_direction_default;
		public static final int mrsw_composition_settings_value_direction_horizontal = R.string.mrsw_composition_settings_value_direction_horizontal;
		public static final int mrsw_composition_settings_value_direction_vertical = R.string.mrsw_composition_settings_value_direction_vertical;
		public static final int mrsw_drawer_item_about = R.string.mrsw_drawer_item_about;
		public static final int mrsw_drawer_item_bookmarks = R.string.mrsw_drawer_item_bookmarks;
		public static final int mrsw_drawer_item_chapters = R.string.mrsw_drawer_item_chapters;
		public static final int mrsw_drawer_item_crop = R.string.mrsw_drawer_item_crop;
		public static final int mrsw_drawer_item_help = R.string.mrsw_drawer_item_help;
		public static final int mrsw_drawer_item_highlight = R.string.mrsw_drawer_item_highlight;
		public static final int mrsw_drawer_item_note = R.string.mrsw_drawer_item_note;
		public static final int mrsw_drawer_item_notes = R.string.mrsw_drawer_item_notes;
		public static final int mrsw_drawer_item_pen = R.string.mrsw_drawer_item_pen;
		public static final int mrsw_drawer_item_search = R.string.mrsw_drawer_item_search;
		public static final int mrsw_drawer_item_thumbnails = R.string.mrsw_drawer_item_thumbnails;
		public static final int mrsw_drawer_item_tweet_settings = R.string.mrsw_drawer_item_tweet_settings;
		public static final int mrsw_drawer_item_viewer_settings = R.string.mrsw_drawer_item_viewer_settings;
		public static final int mrsw_editor_dialog_title_note = R.string.mrsw_editor_dialog_title_note;
		public static final int mrsw_editor_message_cannot_create_note = R.string.mrsw_editor_message_cannot_create_note;
		public static final int mrsw_help_about_untitled = R.string.mrsw_help_about_untitled;
		public static final int mrsw_media_message_error_streaming_expired = R.string.mrsw_media_message_error_streaming_expired;
		public static final int mrsw_media_message_error_streaming_network_non_connection = R.string.mrsw_media_message_error_streaming_network_non_connection;
		public static final int mrsw_media_message_error_streaming_not_configured = R.string.mrsw_media_message_error_streaming_not_configured;
		public static final int mrsw_media_message_error_streaming_not_found = R.string.mrsw_media_message_error_streaming_not_found;
		public static final int mrsw_media_message_error_streaming_not_played_params = R.string.mrsw_media_message_error_streaming_not_played_params;
		public static final int mrsw_media_message_error_streaming_playback_failed = R.string.mrsw_media_message_error_streaming_playback_failed;
		public static final int mrsw_media_message_error_streaming_server_maintenance = R.string.mrsw_media_message_error_streaming_server_maintenance;
		public static final int mrsw_message_common_done = R.string.mrsw_message_common_done;
		public static final int mrsw_message_common_error = R.string.mrsw_message_common_error;
		public static final int mrsw_message_common_success = R.string.mrsw_message_common_success;
		public static final int mrsw_navigation_section_bookmarks = R.string.mrsw_navigation_section_bookmarks;
		public static final int mrsw_navigation_section_chapters = R.string.mrsw_navigation_section_chapters;
		public static final int mrsw_navigation_section_notes = R.string.mrsw_navigation_section_notes;
		public static final int mrsw_navigation_section_thumbnails = R.string.mrsw_navigation_section_thumbnails;
		public static final int mrsw_search_message_format_matches_found = R.string.mrsw_search_message_format_matches_found;
		public static final int mrsw_search_message_no_matches = R.string.mrsw_search_message_no_matches;
		public static final int mrsw_search_section_list_view = R.string.mrsw_search_section_list_view;
		public static final int mrsw_search_section_thumbnail_view = R.string.mrsw_search_section_thumbnail_view;
		public static final int mrsw_speech_common_message_format_playback_rate = R.string.mrsw_speech_common_message_format_playback_rate;
		public static final int mrsw_speech_dictionary_delete = R.string.mrsw_speech_dictionary_delete;
		public static final int mrsw_speech_dictionary_download = R.string.mrsw_speech_dictionary_download;
		public static final int mrsw_speech_dictionary_go_to_settings = R.string.mrsw_speech_dictionary_go_to_settings;
		public static final int mrsw_text_settings_item_advanced_settings = R.string.mrsw_text_settings_item_advanced_settings;
		public static final int mrsw_text_settings_item_font_settings = R.string.mrsw_text_settings_item_font_settings;
		public static final int mrsw_text_settings_title_text = R.string.mrsw_text_settings_title_text;
		public static final int mrsw_tweet_alert_exceeded_characters_count = R.string.mrsw_tweet_alert_exceeded_characters_count;
		public static final int mrsw_tweet_dialog_title_new = R.string.mrsw_tweet_dialog_title_new;
		public static final int mrsw_tweet_done_logout = R.string.mrsw_tweet_done_logout;
		public static final int mrsw_tweet_message_error_load_try_again_later = R.string.mrsw_tweet_message_error_load_try_again_later;
		public static final int mrsw_tweet_message_error_post_failed = R.string.mrsw_tweet_message_error_post_failed;
		public static final int mrsw_tweet_response_restricted_page = R.string.mrsw_tweet_response_restricted_page;
		public static final int mrsw_tweet_settings_message_error_oauth_failed = R.string.mrsw_tweet_settings_message_error_oauth_failed;
		public static final int mrsw_tweet_settings_message_error_oauth_try_again_later = R.string.mrsw_tweet_settings_message_error_oauth_try_again_later;
		public static final int mrsw_tweet_timeline_result_empty_area = R.string.mrsw_tweet_timeline_result_empty_area;
		public static final int mrsw_viewer_settings_item_speech = R.string.mrsw_viewer_settings_item_speech;
		public static final int mrsw_viewer_settings_title_extra = R.string.mrsw_viewer_settings_title_extra;
		public static final int mrsw_viewer_settings_title_text = R.string.mrsw_viewer_settings_title_text;
		public static final int mrsw_viewer_settings_title_window = R.string.mrsw_viewer_settings_title_window;
	}

	public static final class string {
		public static final int mrsw_content_description_pause = R.string.mrsw_content_description_pause;
		public static final int mrsw_content_description_play = R.string.mrsw_content_description_play;
	}

	public static final class Drawables {
		public static final int mrsw_asset_media_audio = R.drawable.mrsw_asset_media_audio;
		public static final int mrsw_asset_media_pause = R.drawable.mrsw_asset_media_pause;
		public static final int mrsw_asset_media_streaming = R.drawable.mrsw_asset_media_streaming;
		public static final int mrsw_asset_media_video = R.drawable.mrsw_asset_media_video;
		public static final int mrsw_drawer_about = R.drawable.mrsw_drawer_about;
		public static final int mrsw_drawer_bookmarks = R.drawable.mrsw_drawer_bookmarks;
		public static final int mrsw_drawer_chapters = R.drawable.mrsw_drawer_chapters;
		public static final int mrsw_drawer_crop = R.drawable.mrsw_drawer_crop;
		public static final int mrsw_drawer_help = R.drawable.mrsw_drawer_help;
		public static final int mrsw_drawer_highlight = R.drawable.mrsw_drawer_highlight;
		public static final int mrsw_drawer_note = R.drawable.mrsw_drawer_note;
		public static final int mrsw_drawer_notes = R.drawable.mrsw_drawer_notes;
		public static final int mrsw_drawer_pen = R.drawable.mrsw_drawer_pen;
		public static final int mrsw_drawer_search = R.drawable.mrsw_drawer_search;
		public static final int mrsw_drawer_settings = R.drawable.mrsw_drawer_settings;
		public static final int mrsw_drawer_thumbnails = R.drawable.mrsw_drawer_thumbnails;
		public static final int mrsw_drawer_tweet = R.drawable.mrsw_drawer_tweet;
		public static final int mrsw_ic_delete = R.drawable.mrsw_ic_delete;
		public static final int mrsw_ic_download = R.drawable.mrsw_ic_download;
		public static final int mrsw_menu_back = R.drawable.mrsw_menu_back;
		public static final int mrsw_menu_close = R.drawable.mrsw_menu_close;
		public static final int mrsw_tool_media_pause = R.drawable.mrsw_tool_media_pause;
		public static final int mrsw_tool_media_play = R.drawable.mrsw_tool_media_play;
	}

	public static final class drawable {
		public static final int mrsw_asset_images = R.drawable.mrsw_asset_images;
		public static final int mrsw_asset_link = R.drawable.mrsw_asset_link;
		public static final int mrsw_asset_mail = R.drawable.mrsw_asset_mail;
		public static final int mrsw_asset_media_audio = R.drawable.mrsw_asset_media_audio;
		public static final int mrsw_asset_media_streaming = R.drawable.mrsw_asset_media_streaming;
		public static final int mrsw_asset_media_video = R.drawable.mrsw_asset_media_video;
		public static final int mrsw_asset_phone = R.drawable.mrsw_asset_phone;
		public static final int mrsw_asset_speech = R.drawable.mrsw_asset_speech;
		public static final int mrsw_asset_text = R.drawable.mrsw_asset_text;
		public static final int mrsw_asset_web = R.drawable.mrsw_asset_web;
		public static final int mrsw_asset_web_package = R.drawable.mrsw_asset_web_package;
		public static final int mrsw_edit_frame_color_aqua = R.drawable.mrsw_edit_frame_color_aqua;
		public static final int mrsw_edit_frame_color_green = R.drawable.mrsw_edit_frame_color_green;
		public static final int mrsw_edit_frame_color_orange = R.drawable.mrsw_edit_frame_color_orange;
		public static final int mrsw_edit_frame_color_pink = R.drawable.mrsw_edit_frame_color_pink;
		public static final int mrsw_edit_frame_color_purple = R.drawable.mrsw_edit_frame_color_purple;
		public static final int mrsw_edit_frame_color_yellow = R.drawable.mrsw_edit_frame_color_yellow;
		public static final int mrsw_edit_note_minimize_aqua = R.drawable.mrsw_edit_note_minimize_aqua;
		public static final int mrsw_edit_note_minimize_green = R.drawable.mrsw_edit_note_minimize_green;
		public static final int mrsw_edit_note_minimize_orange = R.drawable.mrsw_edit_note_minimize_orange;
		public static final int mrsw_edit_note_minimize_pink = R.drawable.mrsw_edit_note_minimize_pink;
		public static final int mrsw_edit_note_minimize_purple = R.drawable.mrsw_edit_note_minimize_purple;
		public static final int mrsw_edit_note_minimize_yellow = R.drawable.mrsw_edit_note_minimize_yellow;
		public static final int mrsw_ic_quick_view_off = R.drawable.mrsw_ic_quick_view_off;
		public static final int mrsw_ic_quick_view_on = R.drawable.mrsw_ic_quick_view_on;
		public static final int mrsw_ic_speech_bookmark = R.drawable.mrsw_ic_speech_bookmark;
		public static final int mrsw_ic_speech_bookmark_fill = R.drawable.mrsw_ic_speech_bookmark_fill;
		public static final int mrsw_ic_speech_pause = R.drawable.mrsw_ic_speech_pause;
		public static final int mrsw_ic_speech_play = R.drawable.mrsw_ic_speech_play;
		public static final int mrsw_position_dot = R.drawable.mrsw_position_dot;
		public static final int mrsw_roundrect_fill = R.drawable.mrsw_roundrect_fill;
		public static final int mrsw_roundrect_stroke = R.drawable.mrsw_roundrect_stroke;
		public static final int mrsw_tweet_avatar_frame = R.drawable.mrsw_tweet_avatar_frame;
		public static final int mrsw_tweet_permitted_sign = R.drawable.mrsw_tweet_permitted_sign;
	}

	public static final class Colors {
		public static final int mrsw_colorPrimary = R.color.mrsw_colorPrimary;
	}

	public static final class color {
		public static final int mrsw_accent_state_list = R.color.mrsw_accent_state_list;
		public static final int mrsw_black = R.color.mrsw_black;
		public static final int mrsw_black_state_list = R.color.mrsw_black_state_list;
		public static final int mrsw_colorAccent = R.color.mrsw_colorAccent;
		public static final int mrsw_fab_off = R.color.mrsw_fab_off;
		public static final int mrsw_fab_on = R.color.mrsw_fab_on;
	}

	public static final class Dimensions {
		public static final int mrsw_toolbar_horizontal_margin = R.dimen.mrsw_toolbar_horizontal_margin;
		public static final int mrsw_toolbar_vertical_margin = R.dimen.mrsw_toolbar_vertical_margin;
	}

	public static final class dimen {
		public static final int mrsw_advertisement_close_button_margin = R.dimen.mrsw_advertisement_close_button_margin;
		public static final int mrsw_common_length_tiny = R.dimen.mrsw_common_length_tiny;
		public static final int mrsw_cutting_line_width = R.dimen.mrsw_cutting_line_width;
	}

	public static final class Integers {
		public static final int mrsw_default_char_size = R.integer.mrsw_default_char_size;
		public static final int mrsw_mediaplayer_controller_delaytime_fadeout = R.integer.mrsw_mediaplayer_controller_delaytime_fadeout;
		public static final int mrsw_mediaplayer_controller_delaytime_update = R.integer.mrsw_mediaplayer_controller_delaytime_update;
		public static final int mrsw_mediaplayer_controller_duration_animation = R.integer.mrsw_mediaplayer_controller_duration_animation;
		public static final int mrsw_tweet_max_length = R.integer.mrsw_tweet_max_length;
	}

	public static final class integer {
		public static final int mrsw_animation_duration_hide_asset = R.integer.mrsw_animation_duration_hide_asset;
		public static final int mrsw_animation_duration_show_asset = R.integer.mrsw_animation_duration_show_asset;
		public static final int mrsw_tweet_normal_avatar_size = R.integer.mrsw_tweet_normal_avatar_size;
	}

	public static final class Arrays {
		public static final int mrsw_color_picker_composition = R.array.mrsw_color_picker_composition;
		public static final int mrsw_drawer_sections = R.array.mrsw_drawer_sections;
	}

	public static final class array {
		public static final int mrsw_viewer_settings_value_position = R.array.mrsw_viewer_settings_value_position;
	}

	public static final class Menus {
		public static final int mrsw_dialog_input_editor_note = R.menu.mrsw_dialog_input_editor_note;
		public static final int mrsw_dialog_input_tweet = R.menu.mrsw_dialog_input_tweet;
	}

	public static final class raw {
		public static final int mrsw_vt1 = R.raw.mrsw_vt1;
	}
}
