package com.evrobex.billing.sdk;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int app_wallet_install = 2131165272;
		public static final int app_wallet_install_wallet_from_ads = 2131165273;
		public static final int app_wallet_install_wallet_from_iab = 2131165274;
		public static final int app_wallet_skip = 2131165275;
		public static final int app_wallet_wallet_missing = 2131165276;

		private string() {
		}
	}

	public static final class layout {
		public static final int install_dialog_activity = 2130903041;
		public static final int loading_dialog_install = 2130903042;
		public static final int wallet_install_dialog = 2130903043;

		private layout() {
		}
	}

	public static final class id {
		public static final int dialog_wallet_install_button_cancel = 2131361817;
		public static final int dialog_wallet_install_button_download = 2131361818;
		public static final int dialog_wallet_install_image_graphic = 2131361819;
		public static final int dialog_wallet_install_image_icon = 2131361820;
		public static final int dialog_wallet_install_text_message = 2131361821;
		public static final int loading_dialog_install = 2130903042;
		public static final int progressBar = 2131361823;

		private id() {
		}
	}

	public static final class drawable {
		public static final int background_card = 2130837537;
		public static final int dialog_wallet_install_download_button_background = 2130837538;
		public static final int dialog_wallet_install_empty_image = 2130837539;
		public static final int dialog_wallet_install_graphic = 2130837540;
		public static final int dialog_wallet_install_icon = 2130837541;
		public static final int dialog_wallet_install_parent_background = 2130837542;
		public static final int dialog_wallet_install_shape_color_normal = 2130837543;
		public static final int dialog_wallet_install_shape_color_pressed = 2130837544;
		public static final int gradient_progress = 2130837545;

		private drawable() {
		}
	}

	public static final class color {
		public static final int btn_end_gradient_color = 2131230747;
		public static final int btn_start_gradient_color = 2131230748;
		public static final int dialog_wallet_install_download_button_text_color = 2131230749;
		public static final int transparent = 2131230750;
		public static final int white = 2131230751;

		private color() {
		}
	}

	public static final class bool {
		public static final int dialog_wallet_install_has_image = 2131427328;

		private bool() {
		}
	}
}
