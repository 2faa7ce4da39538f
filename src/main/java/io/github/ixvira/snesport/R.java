package io.github.ixvira.snesport;

/** Ids de recursos. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_id = 2130903040;
        public static int app_name = 2130903041;
        public static int auto_check = 2130903042;
        public static int cancel = 2130903043;
        public static int change_rom = 2130903044;
        public static int check_failed = 2130903045;
        public static int check_now = 2130903046;
        public static int checking = 2130903047;
        public static int close = 2130903048;
        public static int compile_step = 2130903049;
        public static int gen_step = 2130903050;
        public static int language = 2130903051;
        public static int licences = 2130903052;
        public static int licences_missing = 2130903053;
        public static int new_version = 2130903054;
        public static int pick_message = 2130903055;
        public static int pick_rom = 2130903056;
        public static int play = 2130903057;
        public static int preparing = 2130903058;
        public static int rom_bad = 2130903059;
        public static int rom_read_fail = 2130903060;
        public static int shortcut_settings = 2130903061;
        public static int up_to_date = 2130903062;
        public static int upd_cancelled = 2130903063;
        public static int upd_fail_hash = 2130903064;
        public static int upd_fail_install = 2130903065;
        public static int upd_fail_net = 2130903066;
        public static int update_downloading = 2130903067;
        public static int update_install = 2130903068;
        public static int update_later = 2130903069;
        public static int update_open_page = 2130903070;
        public static int update_open_settings = 2130903071;
        public static int update_permission = 2130903072;
        public static int update_skip = 2130903073;
        public static int update_title = 2130903074;
        public static int update_url = 2130903075;
        public static int version = 2130903076;

        private string() {}
    }

    public static final class drawable {
        public static int zelda_dialog_bg = 2130771968;

        private drawable() {}
    }

    public static final class style {
        public static int ZeldaDialog = 2130968576;
        public static int ZeldaDialogButton = 2130968577;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_background = 2130837505;
        public static int ic_launcher_foreground = 2130837506;
        public static int ic_launcher_monochrome = 2130837507;

        private mipmap() {}
    }

    public static final class xml {
        public static int shortcuts = 2131034112;

        private xml() {}
    }
}
