/*
 * Maps symbolic names to fixed int identifiers, grouped by kind into ten nested holder classes:
 * mipmap, xml, style, string, menu, layout, id, dimen, color and drawable. Callers read a value by
 * its qualified name, for example AppResources.layout.activity_main gives 0x7f0b0022, and pass the
 * number on wherever an int identifier is expected. No type holds instance state and none can be
 * instantiated, so every value lives in a static field. The code only stores numbers; it has no
 * lookup, validation or conversion logic, so nothing here ties a number to a file or to text.
 */
package installer.xapk.xapkinstaller;

/**
 * Serves only as a namespace for the nested holders; being final with a private constructor, it
 * can be neither subclassed nor instantiated from outside, so the nested classes are reachable
 * only through the outer class name. Each nested class is a static member type, so the JVM
 * initializes it on its own first use: reading AppResources.id.toolbar runs the field initializers
 * of id only, not those of color or drawable.
 */
public final class AppResources {

    /**
     * Never called within the class, so no AppResources object exists; all access goes through
     * static members.
     */
    private AppResources() {
        // Private constructor to prevent instantiation
    }

    /**
     * Holds three launcher-related identifiers, listed in ascending order, all beginning with
     * 0x7f0e. Because no other group here uses that prefix, a mipmap value cannot equal a value
     * from another holder even where the field name repeats, as with ic_launcher_foreground in
     * drawable.
     */
    public static final class mipmap {
        /**
         * Keeps the holder static-only, in the same way as every other nested class here.
         */
        private mipmap() {
            // Private constructor to prevent instantiation
        }

        /**
         * These fields are public static but not final, so they are not constant variables under
         * Java rules: callers read the current value from this class at run time instead of having
         * 0x7f0e0000 copied into their own bytecode, and a field like this cannot serve as a case
         * label in a switch statement. Each field has a single copy per class, so an assignment
         * anywhere would be seen by every later reader.
         */
        public static int ic_launcher = 0x7f0e0000;
        /**
         * Same simple name as drawable.ic_launcher_foreground, but a different value, 0x7f0e0001
         * against 0x7f070ec in the 0x7f07 group; the qualified name decides which one a caller
         * gets.
         */
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    /**
     * Groups five identifiers, in ascending order, all beginning with 0x7f14. The nested class
     * name xml is lowercase, which Java allows; inside AppResources the simple name xml always
     * means this holder.
     */
    public static final class xml {
        private xml() {
            // Private constructor to prevent instantiation
        }

        /**
         * The two service-config identifiers differ only by the prefix in their names and hold
         * neighbouring values, 0x7f140000 and 0x7f140001.
         */
        public static int accessibility_service_config = 0x7f140000;
        public static int autouninstalleraccessibility_service_config = 0x7f140001;
        public static int backup_rules = 0x7f140002;
        public static int data_extraction_rules = 0x7f140004;
        public static int filepaths = 0x7f140005;
    }

    /**
     * Holds fourteen style identifiers, ascending from 0x7f12000b to 0x7f120475, all beginning
     * with 0x7f12. Dots cannot appear in a Java identifier, so these names use underscores as word
     * separators, as in AppTheme_NoActionBar.
     */
    public static final class style {
        private style() {
            // Private constructor to prevent instantiation
        }

        /**
         * AppTheme and AppTheme_NoActionBar are distinct fields with adjacent values, 0x7f12000b
         * and 0x7f12000c.
         */
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;
        public static int Base_Theme_XapkInstaller = 0x7f12007a;
        public static int CustomAlertDialog = 0x7f120125;
        public static int CustomAlertDialogSheet = 0x7f120126;
        public static int CustomDialogButton = 0x7f120127;
        public static int CustomDialogTheme = 0x7f120128;
        public static int CustomProgressBar = 0x7f120129;
        public static int ShapeAppearanceOverlay_App_CornerSize14dp = 0x7f120188;
        public static int Theme_Application = 0x7f12022a;
        public static int Theme_Settings = 0x7f120280;
        /**
         * Java identifiers are case-sensitive, so Theme_XAPKInstaller and Theme_XapkInstaller on
         * the next line are two separate fields with different values, 0x7f120281 and 0x7f120282.
         * Choosing the wrong spelling compiles without error and silently yields the other number,
         * so a maintainer must match the case exactly.
         */
        public static int Theme_XAPKInstaller = 0x7f120281;
        public static int Theme_XapkInstaller = 0x7f120282;
        public static int Widget_Toolbar = 0x7f120475;
    }

    /**
     * Holds the string identifiers, all beginning with 0x7f11. The nested class is named string in
     * lowercase, which does not clash with java.lang.String because the names differ in case;
     * inside AppResources, a bare string names this holder, while String still names the library
     * type.
     */
    public static final class string {
        private string() {
            // Private constructor to prevent instantiation
        }

        /**
         * The first four names start with an uppercase letter and are listed ahead of the
         * lowercase ones; they are ordinary static fields like the rest, read the same way through
         * AppResources.string.
         */
        public static int Appcacheclener = 0x7f110000;
        /**
         * Appmaneger and Appmaneger1 are distinct fields, holding 0x7f110001 and 0x7f110002; the
         * trailing digit is part of the identifier and selects a different value.
         */
        public static int Appmaneger = 0x7f110001;
        public static int Appmaneger1 = 0x7f110002;
        /**
         * Install here and install further down are two different fields because of case:
         * AppResources.string.Install gives 0x7f110003 while AppResources.string.install gives
         * 0x7f1100be.
         */
        public static int Install = 0x7f110003;
        /**
         * The accessibility_ entries form a run of adjacent values from 0x7f11001f to 0x7f110028,
         * so any one of them can be told apart from its neighbour only by the last hex digits.
         */
        public static int accessibility_action_button = 0x7f11001f;
        public static int accessibility_app_icon = 0x7f110020;
        public static int accessibility_app_iconq = 0x7f110021;
        public static int accessibility_app_title = 0x7f110022;
        public static int accessibility_auto_service_description = 0x7f110023;
        public static int accessibility_cancel_button = 0x7f110024;
        public static int accessibility_install_progress = 0x7f110025;
        public static int accessibility_install_status = 0x7f110026;
        public static int accessibility_open_button = 0x7f110027;
        public static int accessibility_service_description = 0x7f110028;
        /**
         * A field named action_delete also exists in id with value 0x7f080045; this one is
         * 0x7f110029, so callers must qualify it as string.action_delete versus id.action_delete
         * to get the intended number.
         */
        public static int action_delete = 0x7f110029;
        public static int action_rescan = 0x7f11002a;
        public static int action_search = 0x7f11002b;
        public static int action_settings = 0x7f11002c;
        /**
         * action_show_system_apps appears in string and in id, and the related show_system_apps
         * and show_system_apps_key below are further separate fields with their own values,
         * 0x7f1101cd and 0x7f1101ce.
         */
        public static int action_show_system_apps = 0x7f11002d;
        public static int action_sort = 0x7f11002e;
        public static int action_sort_by = 0x7f11002f;
        public static int action_sort_by_app_name = 0x7f110030;
        public static int action_sort_by_cache_size = 0x7f110031;
        public static int apk_details = 0x7f110033;
        public static int apk_extracting = 0x7f110034;
        public static int apk_manager = 0x7f110035;
        public static int apk_no_extraction_needed = 0x7f110036;
        public static int app_installed_no_launch_intent = 0x7f110037;
        /**
         * app_name is 0x7f110038 here and 0x7f080082 in id, so the two are never interchangeable
         * despite the shared name.
         */
        public static int app_name = 0x7f110038;
        public static int app_naneger = 0x7f110039;
        public static int apps_list_header_cache = 0x7f11003f;
        public static int apps_list_header_cache_prefix = 0x7f110040;
        public static int apps_list_header_footer = 0x7f110041;
        public static int apps_list_header_free = 0x7f110042;
        public static int apps_list_header_free_prefix = 0x7f110043;
        public static int apps_list_header_memory = 0x7f110044;
        public static int apps_list_header_system = 0x7f110045;
        public static int apps_list_header_system_prefix = 0x7f110046;
        public static int apps_list_header_title = 0x7f110047;
        public static int auto_uninstaller_service_label = 0x7f110048;
        public static int back = 0x7f110049;
        public static int backup = 0x7f11004a;
        public static int backup_failed = 0x7f11004b;
        public static int backup_successful = 0x7f11004c;
        public static int backup_title = 0x7f11004d;
        public static int cache_already_cleared = 0x7f110054;
        public static int cache_clean_limitation_toast = 0x7f110055;
        public static int cache_cleaner_service_label = 0x7f110056;
        public static int cache_deleted = 0x7f110057;
        public static int cancel = 0x7f11005f;
        public static int check = 0x7f110063;
        /**
         * Names ending in _key, such as this one, exit_after_clean_key, show_system_apps_key and
         * sort_by_key, are still plain int identifiers in this holder; the class stores no key
         * strings themselves.
         */
        public static int clean_on_app_startup_key = 0x7f110064;
        public static int clean_on_system_startup_key = 0x7f110065;
        public static int close = 0x7f110067;
        public static int confirm_installation = 0x7f11007a;
        public static int date_modified = 0x7f110082;
        public static int delete_confirmation = 0x7f110083;
        public static int delete_file = 0x7f110084;
        public static int dialog_install_complete_title = 0x7f110085;
        public static int done = 0x7f110087;
        public static int empty_list_placeholder = 0x7f110088;
        public static int encrypted_api_key = 0x7f110089;
        /**
         * error is 0x7f11008a; the error_ entries that follow run in ascending order up to
         * error_with_message at 0x7f1100aa.
         */
        public static int error = 0x7f11008a;
        public static int error_aborted = 0x7f11008c;
        public static int error_blocked = 0x7f11008d;
        public static int error_blocked_by_system = 0x7f11008e;
        public static int error_cannot_reinitiate_confirmation = 0x7f11008f;
        public static int error_confirmation_failed = 0x7f110090;
        public static int error_conflict = 0x7f110091;
        public static int error_generic = 0x7f110092;
        public static int error_generic_install_failure = 0x7f110093;
        public static int error_incompatible = 0x7f110095;
        public static int error_install_failed_with_message = 0x7f110096;
        public static int error_install_success_package_not_found = 0x7f110097;
        public static int error_installation_failed = 0x7f110098;
        public static int error_installation_timeout = 0x7f110099;
        public static int error_invalid = 0x7f11009a;
        public static int error_invalid_apk = 0x7f11009b;
        public static int error_invalid_request = 0x7f11009c;
        public static int error_no_apk_files = 0x7f11009d;
        public static int error_no_confirm_intent = 0x7f11009e;
        public static int error_obb_package_name_unknown = 0x7f11009f;
        public static int error_obb_permission_android_11 = 0x7f1100a0;
        public static int error_permission_denied = 0x7f1100a1;
        public static int error_permission_denied_install = 0x7f1100a2;
        public static int error_processing_xapk = 0x7f1100a3;
        public static int error_storage = 0x7f1100a4;
        public static int error_unknown = 0x7f1100a5;
        public static int error_unknown_install_status = 0x7f1100a6;
        public static int error_unknown_status = 0x7f1100a7;
        public static int error_unsupported_file_type = 0x7f1100a8;
        public static int error_user_action_required = 0x7f1100a9;
        public static int error_with_message = 0x7f1100aa;
        public static int exit_after_clean_key = 0x7f1100ab;
        public static int extracting_xapk = 0x7f1100ad;
        public static int file_delete_failed = 0x7f1100b3;
        public static int file_deleted = 0x7f1100b4;
        public static int file_permission_request_message = 0x7f1100b5;
        public static int file_type = 0x7f1100b6;
        public static int full_storage_access_needed = 0x7f1100b7;
        public static int grant = 0x7f1100b8;
        public static int idle_no_task = 0x7f1100bb;
        public static int in_app_snack_bar_action_title = 0x7f1100bc;
        public static int in_app_snack_bar_message = 0x7f1100bd;
        /**
         * Case-distinct from Install above; the two can coexist only because Java compares
         * identifiers by exact characters.
         */
        public static int install = 0x7f1100be;
        public static int install_button_text = 0x7f1100bf;
        public static int install_complete_title = 0x7f1100c0;
        public static int install_pending_confirmation = 0x7f1100c1;
        public static int install_permission_needed = 0x7f1100c2;
        public static int install_preparing = 0x7f1100c3;
        public static int install_status = 0x7f1100c4;
        public static int install_with_xapk_installer = 0x7f1100c5;
        public static int installation_cancelled = 0x7f1100c7;
        public static int installation_initiated = 0x7f1100c8;
        /**
         * The installation_status_ run spans 0x7f1100c9 to 0x7f1100d9, so two names from this
         * family that look alike, such as installation_status_cancelled and
         * installation_cancelled, still resolve to different numbers.
         */
        public static int installation_status_aborted = 0x7f1100c9;
        public static int installation_status_bad_apks = 0x7f1100ca;
        public static int installation_status_cancelled = 0x7f1100cc;
        public static int installation_status_deferred = 0x7f1100ce;
        public static int installation_status_failed = 0x7f1100cf;
        public static int installation_status_in_progress = 0x7f1100d0;
        public static int installation_status_incompatible = 0x7f1100d1;
        public static int installation_status_insufficient_storage = 0x7f1100d2;
        public static int installation_status_invalid_apk = 0x7f1100d3;
        public static int installation_status_invalid_uri = 0x7f1100d4;
        public static int installation_status_no_certificates = 0x7f1100d5;
        public static int installation_status_pending = 0x7f1100d6;
        public static int installation_status_success = 0x7f1100d8;
        public static int installation_status_unknown = 0x7f1100d9;
        public static int installation_successful = 0x7f1100da;
        public static int installing = 0x7f1100db;
        public static int installing_text = 0x7f1100dc;
        public static int name = 0x7f110161;
        public static int no_backups = 0x7f110165;
        public static int no_backups_saf = 0x7f110166;
        public static int no_files_found = 0x7f110167;
        public static int no_such_app = 0x7f110168;
        public static int obb_files_processed_successfully = 0x7f11016c;
        public static int open = 0x7f110175;
        public static int open_app = 0x7f110176;
        public static int open_failed = 0x7f110177;
        public static int permission_denied_write_storage = 0x7f110187;
        public static int permission_needed_message_install = 0x7f11018d;
        public static int permission_needed_title = 0x7f11018e;
        public static int premium = 0x7f1101b4;
        public static int preparing_message = 0x7f1101b5;
        public static int processing_xapk = 0x7f1101b6;
        public static int ready_to_install = 0x7f1101b7;
        public static int ready_to_install_apk = 0x7f1101b8;
        public static int ready_to_install_xapk = 0x7f1101b9;
        public static int refresh_files = 0x7f1101ba;
        public static int retry = 0x7f1101bc;
        public static int scan_status = 0x7f1101c4;
        public static int scanning = 0x7f1101c5;
        /**
         * scanning and scanning_m_of_n are separate fields, 0x7f1101c5 and 0x7f1101c6; the suffix
         * selects a different identifier, not a variant of the same one.
         */
        public static int scanning_m_of_n = 0x7f1101c6;
        public static int share_apk = 0x7f1101cb;
        public static int show_apk_only = 0x7f1101cc;
        public static int show_system_apps = 0x7f1101cd;
        public static int show_system_apps_key = 0x7f1101ce;
        public static int size = 0x7f1101d1;
        public static int sort_by = 0x7f1101d2;
        public static int sort_by_app_name = 0x7f1101d3;
        public static int sort_by_cache_size = 0x7f1101d4;
        public static int sort_by_key = 0x7f1101d5;
        public static int storage_permission_needed = 0x7f1101d7;
        public static int toast_install_permission_required = 0x7f1101d8;
        public static int uninstall_nope = 0x7f1101dd;
        public static int waiting_for_file = 0x7f1101df;
        public static int yes = 0x7f1101e1;
    }

    /**
     * Holds six menu identifiers, in ascending order from 0x7f0d0000 to 0x7f0d0005 with no
     * repeats, all beginning with 0x7f0d.
     */
    public static final class menu {
        private menu() {
            // Private constructor to prevent instantiation
        }

        public static int action_bar = 0x7f0d0000;
        public static int apk_item_menu = 0x7f0d0001;
        public static int app_item_menu = 0x7f0d0002;
        public static int apps_action_mode_menu = 0x7f0d0003;
        public static int apps_options_menu = 0x7f0d0004;
        public static int xapks_menu = 0x7f0d0005;
    }

    /**
     * Holds layout identifiers, all beginning with 0x7f0b and listed in ascending order.
     * Near-identical names here map to different values, so activity_install and activity_install2
     * are 0x7f0b0020 and 0x7f0b0021.
     */
    public static final class layout {
        private layout() {
            // Private constructor to prevent instantiation
        }

        public static int activity_auto_uninstaller = 0x7f0b001c;
        public static int activity_backup = 0x7f0b001d;
        public static int activity_install = 0x7f0b0020;
        /**
         * activity_install2 is its own field; the digit is part of the name, not an index into a
         * series.
         */
        public static int activity_install2 = 0x7f0b0021;
        public static int activity_main = 0x7f0b0022;
        public static int activity_main_screen = 0x7f0b0023;
        public static int activity_uninstaller = 0x7f0b0024;
        public static int activity_xapks = 0x7f0b0025;
        public static int apk_main = 0x7f0b0027;
        public static int apkactivityx = 0x7f0b0028;
        public static int app_layout = 0x7f0b0029;
        public static int appmaneger_home = 0x7f0b002a;
        public static int cache_clean_progress_dialog = 0x7f0b002d;
        public static int casheautomain = 0x7f0b002e;
        public static int dialog_ad_loading = 0x7f0b003f;
        public static int dialog_advanced_install = 0x7f0b0040;
        public static int dialog_exit = 0x7f0b0041;
        public static int dialog_install_complete = 0x7f0b0042;
        public static int dialog_install_success = 0x7f0b0043;
        public static int dialog_progress_spinner = 0x7f0b0044;
        public static int factivity_sp = 0x7f0b0045;
        public static int fragment_apps_list = 0x7f0b0046;
        public static int fragment_installed_apps = 0x7f0b0047;
        public static int item_app = 0x7f0b004a;
        public static int item_app_grid = 0x7f0b004b;
        public static int item_app_maneger = 0x7f0b004c;
        public static int item_appinfo = 0x7f0b004d;
        public static int item_cache_app = 0x7f0b004e;
        public static int item_permission = 0x7f0b004f;
        public static int item_xapk_file = 0x7f0b0050;
        public static int list_item_apk = 0x7f0b0052;
        public static int list_item_apk_install = 0x7f0b0053;
        public static int main_cache = 0x7f0b0059;
        public static int main_design = 0x7f0b005a;
        public static int main_fragment = 0x7f0b005b;
        public static int nxapk_main = 0x7f0b0090;
        /**
         * premium_dialog, premium_dialog2 and premium_dialogg are three separate fields with
         * values 0x7f0b0092, 0x7f0b0093 and 0x7f0b0094; a one-character slip in the name picks a
         * different identifier without any compile error.
         */
        public static int premium_dialog = 0x7f0b0092;
        public static int premium_dialog2 = 0x7f0b0093;
        public static int premium_dialogg = 0x7f0b0094;
        public static int right_menu = 0x7f0b0096;
        public static int storage_layout = 0x7f0b009a;
    }

    /**
     * Holds the view identifiers, all beginning with 0x7f08. Many names here also occur in other
     * holders with other values, for example app_name, action_delete, premium and backup, so code
     * that mixes holders must always qualify the field by its class.
     */
    public static final class id {
        private id() {
            // Private constructor to prevent instantiation
        }

        /**
         * Privacy, Size and Version start with an uppercase letter and come first; they are
         * ordinary int fields that differ from the similar lowercase names elsewhere by case
         * alone.
         */
        public static int Privacy = 0x7f080007;
        public static int Size = 0x7f08000d;
        public static int Version = 0x7f080010;
        /**
         * A name may begin with an underscore in Java as long as it is not a single underscore,
         * which has been a reserved keyword since Java 9; _name is therefore a legal field and
         * holds 0x7f080011.
         */
        public static int _name = 0x7f080011;
        /**
         * action_backup is 0x7f080038 in this holder, while string and drawable each have their
         * own backup-related fields, backup at 0x7f11004a and ic_backup at 0x7f0700cc, which are
         * never interchangeable with it.
         */
        public static int action_backup = 0x7f080038;
        public static int action_button = 0x7f080040;
        public static int action_buttons = 0x7f080041;
        public static int action_copy_package_name = 0x7f080044;
        public static int action_delete = 0x7f080045;
        public static int action_details = 0x7f080046;
        public static int action_extract_apk = 0x7f080048;
        public static int action_extract_single_apk = 0x7f080049;
        public static int action_open_in_store = 0x7f080050;
        public static int action_refresh = 0x7f080051;
        public static int action_rescan = 0x7f080052;
        public static int action_run_app = 0x7f080053;
        public static int action_search = 0x7f080054;
        public static int action_share = 0x7f080055;
        public static int action_share_app = 0x7f080056;
        public static int action_show_system_apps = 0x7f080057;
        public static int action_sort = 0x7f080058;
        public static int action_sort_by = 0x7f080059;
        public static int action_sort_by_app_name = 0x7f08005a;
        public static int action_sort_by_cache_size = 0x7f08005b;
        public static int action_sort_by_date = 0x7f08005c;
        public static int action_sort_by_name = 0x7f08005d;
        public static int action_sort_by_size = 0x7f08005e;
        public static int action_uninstall = 0x7f080060;
        public static int action_uninstall_app = 0x7f080061;
        public static int ad_view_container = 0x7f080064;
        public static int animation_view = 0x7f080071;
        public static int apk = 0x7f080074;
        public static int apkCountText = 0x7f080075;
        public static int apkFilePicker = 0x7f080076;
        public static int apkFileshow = 0x7f080077;
        public static int apk_list_recycler_view = 0x7f080078;
        public static int appIconImageView = 0x7f080079;
        public static int appLogo = 0x7f08007a;
        public static int appNameTextView = 0x7f08007b;
        public static int app_bar_layout = 0x7f08007c;
        public static int app_icon = 0x7f08007d;
        public static int app_info = 0x7f08007e;
        public static int app_info_button = 0x7f08007f;
        public static int app_info_container = 0x7f080080;
        public static int app_list = 0x7f080081;
        public static int app_name = 0x7f080082;
        public static int app_name_text = 0x7f080083;
        public static int app_package = 0x7f080084;
        public static int app_path = 0x7f080085;
        public static int app_size = 0x7f080086;
        public static int app_version = 0x7f080087;
        public static int appinfo = 0x7f080088;
        public static int appmaneger = 0x7f080089;
        public static int appmanegercard = 0x7f08008a;
        public static int appsRecyclerView = 0x7f08008b;
        public static int apps_list_header = 0x7f08008c;
        public static int autoUninstallLayout = 0x7f080094;
        public static int autoUninstallStatusText = 0x7f080095;
        public static int autoUninstallSwitch = 0x7f080096;
        public static int autouninstaller = 0x7f080097;
        public static int autouninstallercard = 0x7f080098;
        /**
         * backButton and back_button are distinct fields with values 0x7f08009b and 0x7f08009c;
         * both spellings compile, so the one used must match the identifier the caller needs.
         */
        public static int backButton = 0x7f08009b;
        public static int back_button = 0x7f08009c;
        public static int backup = 0x7f08009d;
        public static int bt_action = 0x7f0800af;
        public static int bt_install = 0x7f0800b0;
        public static int buttonNo = 0x7f0800b1;
        public static int buttonRateUs = 0x7f0800b3;
        public static int buttonYes = 0x7f0800b4;
        public static int buttonsContainer = 0x7f0800b5;
        /**
         * cacheSize is 0x7f0800b6 and cache_size is 0x7f0800b8; they differ only in naming style,
         * yet each resolves to its own number.
         */
        public static int cacheSize = 0x7f0800b6;
        public static int cache_size = 0x7f0800b8;
        public static int cacheclener = 0x7f0800b9;
        public static int cacheclenerauto = 0x7f0800ba;
        public static int cacheclenerautoText = 0x7f0800bb;
        public static int cacheclenerautoText2 = 0x7f0800bc;
        public static int cacheclenerautometic = 0x7f0800bd;
        public static int cacheclenermanual = 0x7f0800be;
        /**
         * cancel_button, close_button and closeButton are each separate fields, holding
         * 0x7f0800c0, 0x7f0800d8 and 0x7f0800d6 respectively.
         */
        public static int cancel_button = 0x7f0800c0;
        public static int category_text = 0x7f0800c2;
        public static int checkbox = 0x7f0800cb;
        public static int checkboxImageView = 0x7f0800cc;
        public static int checkbox_show_system_apps = 0x7f0800cd;
        public static int circular_progress = 0x7f0800d1;
        public static int closeButton = 0x7f0800d6;
        public static int closeMenu = 0x7f0800d7;
        public static int close_button = 0x7f0800d8;
        public static int color_bar = 0x7f0800db;
        public static int contentLayout = 0x7f0800e1;
        public static int developer_name_text = 0x7f0800fe;
        public static int dialogContainer = 0x7f0800ff;
        public static int dialogMessage = 0x7f080100;
        public static int dialog_app_icon = 0x7f080101;
        public static int dialog_app_name = 0x7f080102;
        public static int dialog_message = 0x7f080104;
        public static int dialog_package_name = 0x7f080105;
        public static int dialog_title = 0x7f080106;
        public static int dismiss_button = 0x7f08010e;
        public static int emptyStateLayout = 0x7f080121;
        public static int emptyView = 0x7f080122;
        public static int empty_text = 0x7f080123;
        public static int enableAccessibilityButton = 0x7f080124;
        public static int error_animation = 0x7f080129;
        public static int error_card = 0x7f08012a;
        public static int error_close_button = 0x7f08012b;
        public static int error_text = 0x7f08012c;
        public static int fab_refresh = 0x7f080131;
        public static int file_source_text = 0x7f080133;
        public static int file_type = 0x7f080134;
        public static int filemaneger = 0x7f080135;
        public static int footerText = 0x7f080142;
        public static int formats = 0x7f080144;
        public static int freeSize = 0x7f080146;
        public static int freeTrialButton = 0x7f080147;
        public static int grant_card = 0x7f08014e;
        public static int grid_layout = 0x7f080151;
        public static int headerLayout = 0x7f080155;
        public static int headerSection = 0x7f080156;
        public static int headerToolbar = 0x7f080157;
        public static int horizontal_guideline_bottom = 0x7f08015f;
        public static int horizontal_guideline_top = 0x7f080160;
        public static int icon_container = 0x7f080163;
        public static int info_section = 0x7f08016e;
        public static int install_another_button = 0x7f08016f;
        public static int install_button = 0x7f080170;
        public static int install_count_text = 0x7f080171;
        public static int install_stats_section = 0x7f080172;
        public static int install_status = 0x7f080173;
        public static int install_status_indicator = 0x7f080174;
        public static int install_time = 0x7f080175;
        public static int iv_icon = 0x7f08017a;
        public static int last_install_date_text = 0x7f08017e;
        public static int lifetimeButton = 0x7f080183;
        public static int lifetimePriceText = 0x7f080184;
        public static int loading = 0x7f08018b;
        public static int main = 0x7f08018e;
        public static int main_content = 0x7f08018f;
        public static int main_fragment = 0x7f080190;
        public static int manual_install = 0x7f080191;
        public static int manualuninstaller = 0x7f080192;
        public static int menuBackground = 0x7f0801ac;
        public static int menuFeedback = 0x7f0801ad;
        public static int menuHeader = 0x7f0801ae;
        public static int menuRateUs = 0x7f0801af;
        public static int menuSettings = 0x7f0801b0;
        public static int menuShare = 0x7f0801b1;
        public static int menu_button = 0x7f0801b2;
        public static int message_text = 0x7f0801b4;
        public static int min_sdk_text = 0x7f0801b6;
        public static int monthlyButton = 0x7f0801be;
        public static int monthlyPriceText = 0x7f0801bf;
        public static int more_options_button = 0x7f0801c0;
        public static int open_app_button = 0x7f0801f3;
        public static int open_button = 0x7f0801f4;
        public static int packageNameTextView = 0x7f080206;
        public static int package_name_text = 0x7f080207;
        public static int permission_description_text = 0x7f080213;
        public static int permission_icon = 0x7f080214;
        public static int permission_layout = 0x7f080215;
        public static int permission_name_text = 0x7f080216;
        public static int permission_status_icon = 0x7f080217;
        public static int permission_text = 0x7f080218;
        public static int premium = 0x7f08021c;
        public static int premiumButton = 0x7f08021d;
        public static int premiumCrownGif = 0x7f08021e;
        public static int premiumStatusText = 0x7f08021f;
        public static int priceText = 0x7f080221;
        public static int pricingSection = 0x7f080222;
        /**
         * progressBar is 0x7f080223 and progress_bar is 0x7f080226; the camelCase and snake_case
         * forms never alias each other.
         */
        public static int progressBar = 0x7f080223;
        public static int progressBarLayout = 0x7f080224;
        public static int progressBarText = 0x7f080225;
        public static int progress_bar = 0x7f080226;
        public static int progress_card = 0x7f080227;
        public static int progress_main = 0x7f08022a;
        public static int progress_text = 0x7f08022b;
        public static int recyclerView = 0x7f08022f;
        public static int removeAds = 0x7f080231;
        public static int retry_button = 0x7f080235;
        public static int rightMenu = 0x7f080239;
        public static int root = 0x7f08023d;
        public static int scan_status_text = 0x7f080244;
        public static int searchEditText = 0x7f08024b;
        public static int searchIcon = 0x7f08024c;
        public static int searchLayout = 0x7f08024d;
        public static int selectAllIcon = 0x7f080258;
        public static int selectedCountTextView = 0x7f08025b;
        public static int settingsIcon = 0x7f08025d;
        public static int sizeTextView = 0x7f080265;
        public static int size_text = 0x7f080266;
        public static int sortIcon = 0x7f08026e;
        public static int splash_activity_image = 0x7f080272;
        public static int splash_activity_subtitle = 0x7f080273;
        public static int splash_activity_title = 0x7f080274;
        public static int statusLayout = 0x7f080285;
        /**
         * statusText and status_text are distinct fields, 0x7f080286 and 0x7f080287.
         */
        public static int statusText = 0x7f080286;
        public static int status_text = 0x7f080287;
        public static int subtitle = 0x7f08028c;
        public static int success_animation = 0x7f08028d;
        public static int success_app_name = 0x7f08028e;
        public static int success_card = 0x7f08028f;
        public static int success_icon = 0x7f080290;
        public static int success_message = 0x7f080291;
        public static int success_title = 0x7f080292;
        public static int swipeRefreshLayout = 0x7f080294;
        public static int swipe_container = 0x7f080295;
        public static int systemSize = 0x7f080296;
        public static int tab_layout = 0x7f080298;
        public static int time_elapsed_text = 0x7f0802b9;
        public static int title = 0x7f0802ba;
        public static int toolbar = 0x7f0802be;
        public static int toolbarTitle = 0x7f0802bf;
        public static int trialInfoText = 0x7f0802cd;
        public static int tv_filename = 0x7f0802cf;
        public static int tv_label = 0x7f0802d0;
        public static int tv_pkgname = 0x7f0802d1;
        public static int tv_size = 0x7f0802d2;
        public static int tv_version = 0x7f0802d3;
        public static int uninstallButton = 0x7f0802d6;
        public static int uninstallButtonLayout = 0x7f0802d7;
        public static int uninstaller = 0x7f0802d8;
        public static int unlockvip = 0x7f0802da;
        public static int upgradeButton = 0x7f0802dc;
        public static int versionTextView = 0x7f0802df;
        public static int version_text = 0x7f0802e0;
        public static int vertical_guideline = 0x7f0802e2;
        public static int viewModeIcon = 0x7f0802e4;
        public static int view_details_button = 0x7f0802e5;
        public static int view_pager = 0x7f0802e7;
        public static int xapk = 0x7f0802fa;
        public static int xapk_icon = 0x7f0802fb;
        public static int xapk_name = 0x7f0802fc;
        public static int xapk_recyclerview = 0x7f0802fd;
        public static int xapk_size = 0x7f0802fe;
        public static int xapkdescrip = 0x7f0802ff;
        public static int xapkop = 0x7f080300;
        public static int xapktitle = 0x7f080301;
        public static int yearlyButton = 0x7f080302;
        public static int yearlyPriceText = 0x7f080303;
    }

    /**
     * Holds nine dimension identifiers, in ascending order from 0x7f06009d to 0x7f060326, all
     * beginning with 0x7f06. Each field is an int identifier, not a measured size, so the numbers
     * carry no pixel or point amount.
     */
    public static final class dimen {
        private dimen() {
            // Private constructor to prevent instantiation
        }

        public static int icon_size = 0x7f06009d;
        /**
         * The margin_ entries occupy adjacent values 0x7f060225 to 0x7f060228, so
         * margin_extra_small and margin_small differ only in the final digit of their values.
         */
        public static int margin_extra_small = 0x7f060225;
        public static int margin_large = 0x7f060226;
        public static int margin_medium = 0x7f060227;
        public static int margin_small = 0x7f060228;
        public static int padding_medium = 0x7f060323;
        public static int padding_small = 0x7f060324;
        public static int text_size_caption = 0x7f060325;
        public static int text_size_subtitle = 0x7f060326;
    }

    /**
     * Holds color identifiers, all beginning with 0x7f05. The field values are identifiers, not
     * colour values, so 0x7f050030 for black is just a number and not an encoded colour.
     */
    public static final class color {
        private color() {
            // Private constructor to prevent instantiation
        }

        /**
         * accent, accentColor and accent_color on the next lines are three separate fields with
         * values 0x7f050019, 0x7f05001a and 0x7f05001b; each spelling selects its own identifier.
         */
        public static int accent = 0x7f050019;
        public static int accentColor = 0x7f05001a;
        public static int accent_color = 0x7f05001b;
        public static int amber = 0x7f05001e;
        public static int apk_color = 0x7f050021;
        public static int apk_color_selector = 0x7f050022;
        public static int apps_list_cache_memory = 0x7f050023;
        public static int apps_list_free_memory = 0x7f050024;
        public static int apps_list_system_memory = 0x7f050025;
        public static int backgroundDark = 0x7f050026;
        public static int backgroundLight = 0x7f050027;
        public static int background_color = 0x7f050028;
        /**
         * A field named badge_background also exists in drawable with value 0x7f070087; this one
         * is 0x7f05002d, so the holder name decides which number a caller reads.
         */
        public static int badge_background = 0x7f05002d;
        public static int badge_color = 0x7f05002e;
        public static int badge_text = 0x7f05002f;
        public static int black = 0x7f050030;
        public static int black_actionbar = 0x7f050031;
        public static int black_screen = 0x7f050032;
        public static int black_search = 0x7f050033;
        public static int blue = 0x7f050034;
        public static int blue_grey = 0x7f050035;
        public static int border_color = 0x7f050036;
        public static int brown = 0x7f05003d;
        public static int button_primary = 0x7f050044;
        public static int button_primary_dark = 0x7f050045;
        public static int button_primary_disabled = 0x7f050046;
        public static int button_primary_pressed = 0x7f050047;
        public static int button_secondary = 0x7f050048;
        public static int button_secondary_pressed = 0x7f050049;
        public static int cardBackground = 0x7f05004c;
        public static int cardStroke = 0x7f05004d;
        public static int card_actions_background = 0x7f05004e;
        public static int card_background = 0x7f05004f;
        public static int checkboxTint = 0x7f050054;
        public static int chip_background = 0x7f050055;
        public static int colorAccent = 0x7f050056;
        public static int colorAccentBlue = 0x7f050057;
        public static int colorAccentGold = 0x7f050058;
        public static int colorAccentGreen = 0x7f050059;
        public static int colorAccentPink = 0x7f05005a;
        public static int colorAccentYellow = 0x7f05005b;
        public static int colorBackgroundCard = 0x7f05005c;
        public static int colorBadgeBackground = 0x7f05005d;
        public static int colorChipBackgroundGray = 0x7f05005f;
        public static int colorChipBackgroundGreen = 0x7f050060;
        public static int colorChipBackgroundOrange = 0x7f050061;
        public static int colorChipStrokeGray = 0x7f050062;
        public static int colorChipStrokeGreen = 0x7f050063;
        public static int colorChipStrokeOrange = 0x7f050064;
        public static int colorChipTextGray = 0x7f050065;
        public static int colorChipTextGreen = 0x7f050066;
        public static int colorChipTextOrange = 0x7f050067;
        public static int colorIconBackground = 0x7f050068;
        public static int colorOnPrimary = 0x7f050069;
        public static int colorOnSurfaceSecondary = 0x7f05006a;
        /**
         * colorPrimary, primary, primaryColor and primary_color are all distinct fields in this
         * holder with distinct values, so renaming a caller from one to another changes the number
         * it reads.
         */
        public static int colorPrimary = 0x7f05006b;
        public static int colorPrimaryDark = 0x7f05006c;
        public static int colorSurface = 0x7f05006d;
        public static int colorTextPath = 0x7f05006e;

        public static int colorTextPrimary = 0x7f05006f;
        public static int colorTextSecondary = 0x7f050070;
        public static int color_badge_background = 0x7f050072;
        public static int color_badge_text = 0x7f050073;
        public static int color_icon_border = 0x7f050074;
        public static int color_surface_background = 0x7f050075;
        public static int coral = 0x7f050081;
        public static int cyan = 0x7f050082;
        public static int darkGray = 0x7f050083;
        public static int dark_grey = 0x7f050084;
        public static int deep_orange = 0x7f050085;
        public static int deep_purple = 0x7f050086;
        public static int divider_color = 0x7f0500b1;
        /**
         * errorColor is 0x7f0500b2 and error_color is 0x7f0500b3; the same pattern holds for
         * successColor and success_color, and warningColor and warning_color, further down.
         */
        public static int errorColor = 0x7f0500b2;
        public static int error_color = 0x7f0500b3;
        public static int gold = 0x7f0500b8;
        public static int gradientEnd = 0x7f0500b9;
        public static int gradientStart = 0x7f0500ba;
        public static int gray = 0x7f0500bb;
        public static int green = 0x7f0500bc;
        public static int green_success_color = 0x7f0500bd;
        public static int greendeep = 0x7f0500be;
        public static int grey = 0x7f0500bf;
        /**
         * ic_launcher_background appears in drawable as well, with value 0x7f0700eb; this color
         * field is 0x7f0500c2.
         */
        public static int ic_launcher_background = 0x7f0500c2;
        public static int icon_tint = 0x7f0500c3;
        public static int in_app_snack_bar_text_color = 0x7f0500c4;
        public static int indigo = 0x7f0500c5;
        public static int info_color = 0x7f0500c6;
        public static int installed_color = 0x7f0500c7;
        public static int item_color = 0x7f0500c8;
        public static int lavender = 0x7f0500c9;
        public static int lightGray = 0x7f0500ca;
        public static int light_blue = 0x7f0500cb;
        public static int light_green = 0x7f0500cc;
        public static int light_grey = 0x7f0500cd;
        public static int lime = 0x7f0500ce;
        public static int magenta = 0x7f050282;
        public static int mint = 0x7f050327;
        public static int my_dark_gray = 0x7f05035f;
        public static int my_primary_color = 0x7f050360;
        public static int navy = 0x7f050361;
        public static int olive = 0x7f050364;
        public static int opaque_red = 0x7f050365;
        public static int orange = 0x7f050366;
        public static int peach = 0x7f050367;
        public static int permission_dangerous = 0x7f050368;
        public static int permission_normal = 0x7f050369;
        public static int permission_signature = 0x7f05036a;
        public static int pink = 0x7f05036b;
        public static int primary = 0x7f05036c;
        public static int primaryColor = 0x7f05036d;
        public static int primaryColorDark = 0x7f05036e;
        public static int primaryDark = 0x7f05036f;
        public static int primaryTextColor = 0x7f050370;
        public static int primary_color = 0x7f050371;
        public static int primary_dark_color = 0x7f050372;
        public static int primary_light_color = 0x7f050375;
        public static int progress_background = 0x7f05037c;
        public static int progress_primary = 0x7f05037d;
        public static int purple = 0x7f05037e;
        public static int purple_200 = 0x7f05037f;
        public static int purple_500 = 0x7f050380;
        public static int purple_700 = 0x7f050381;
        public static int red = 0x7f050382;
        public static int red_error_color = 0x7f050383;
        public static int salmon = 0x7f050386;
        public static int secondaryTextColor = 0x7f050387;
        public static int stats_background = 0x7f05038c;
        public static int stats_background_color = 0x7f05038d;
        /**
         * status_installed_background also exists in drawable at 0x7f070166; this color field is
         * 0x7f05038f.
         */
        public static int status_installed = 0x7f05038e;
        public static int status_installed_background = 0x7f05038f;
        public static int status_installed_text = 0x7f050390;
        public static int status_not_installed = 0x7f050391;
        public static int status_update_available = 0x7f050392;
        public static int statusbar_color = 0x7f050393;
        public static int successColor = 0x7f050394;
        public static int success_color = 0x7f050395;
        public static int surface_color = 0x7f050396;
        public static int teal = 0x7f05039d;
        public static int teal_200 = 0x7f05039e;
        public static int teal_700 = 0x7f05039f;
        public static int text_accent = 0x7f0503a0;
        public static int text_disabled = 0x7f0503a1;
        public static int text_hint = 0x7f0503a2;
        public static int text_info = 0x7f0503a3;
        public static int text_primary = 0x7f0503a4;
        public static int text_primary_light = 0x7f0503a5;
        public static int text_secondary = 0x7f0503a6;
        public static int text_secondary_light = 0x7f0503a7;
        public static int text_success = 0x7f0503a8;
        public static int text_tertiary = 0x7f0503a9;
        public static int text_warning = 0x7f0503aa;
        public static int text_white = 0x7f0503ab;
        public static int title_white = 0x7f0503ac;
        public static int translucent_red = 0x7f0503af;
        public static int transparent = 0x7f0503b0;
        public static int turquoise = 0x7f0503b1;
        public static int update_color = 0x7f0503b2;
        public static int violet = 0x7f0503b3;
        public static int warningColor = 0x7f0503b4;
        public static int warning_color = 0x7f0503b5;
        public static int white = 0x7f0503b6;
        public static int xapk_color = 0x7f0503b7;
        public static int xapk_color_selector = 0x7f0503b8;
        public static int yellow = 0x7f0503b9;

        public static int your_custom_blue = 0x7f0503ba;
        public static int your_custom_blue_ripple = 0x7f0503bb;
    }

    /**
     * Holds drawable identifiers, all beginning with 0x7f07. Several names match fields in other
     * holders, such as apk, xapk and premium in id, so each use must name its holder to get the
     * intended number.
     */
    public static final class drawable {
        private drawable() {
            // Private constructor to prevent instantiation
        }

        public static int accessibility_button_background = 0x7f070078;
        public static int ad_bg = 0x7f070079;
        /**
         * apk here is 0x7f07007d while id.apk is 0x7f080074; the shared simple name does not make
         * them equal.
         */
        public static int apk = 0x7f07007d;
        public static int apk_backup = 0x7f07007e;
        public static int apk_bg = 0x7f07007f;
        public static int app_icon_background = 0x7f070080;
        public static int appmaneger = 0x7f070081;
        public static int arrow = 0x7f070082;
        public static int arrow_forward = 0x7f070083;
        public static int auto_uninstall_background = 0x7f070084;
        /**
         * Shares its name with color.badge_background but holds 0x7f070087 instead of 0x7f05002d.
         */
        public static int badge_background = 0x7f070087;
        public static int bg_badge = 0x7f070088;
        public static int bg_chip_gray = 0x7f070089;
        public static int bg_chip_green = 0x7f07008a;
        public static int bg_chip_orange = 0x7f07008b;
        public static int bg_count_badge = 0x7f07008c;
        public static int bg_icon_border = 0x7f07008d;
        public static int bg_rounded_icon = 0x7f07008e;
        public static int bg_rounded_white = 0x7f07008f;
        public static int bg_scan_border = 0x7f070090;
        public static int bg_status_gradient = 0x7f070091;
        public static int bg_surface = 0x7f070092;
        public static int button_container_background = 0x7f07009b;
        public static int button_primary = 0x7f07009c;
        public static int button_primary_background = 0x7f07009d;
        public static int button_secondary = 0x7f07009e;
        public static int button_secondary_background = 0x7f07009f;
        public static int button_text = 0x7f0700a0;
        public static int cache = 0x7f0700a1;
        public static int card_background = 0x7f0700a2;
        public static int check_mark = 0x7f0700a3;
        public static int cross = 0x7f0700b7;
        public static int dialog_background = 0x7f0700bd;
        public static int dialog_loading_bg = 0x7f0700be;
        public static int dot_separator = 0x7f0700bf;
        public static int dots = 0x7f0700c0;
        public static int filter = 0x7f0700c1;
        public static int folder = 0x7f0700c2;
        public static int formatbg = 0x7f0700c3;
        public static int gird = 0x7f0700c4;
        public static int ic_android = 0x7f0700c7;
        public static int ic_auto_uninstall = 0x7f0700c9;
        public static int ic_back = 0x7f0700ca;
        public static int ic_back_bg = 0x7f0700cb;
        public static int ic_backup = 0x7f0700cc;
        public static int ic_category = 0x7f0700d3;
        public static int ic_check = 0x7f0700d4;
        public static int ic_check_circle = 0x7f0700d5;
        public static int ic_check_circle_success = 0x7f0700d6;
        public static int ic_circle_outline = 0x7f0700d7;
        public static int ic_default_app = 0x7f0700db;
        public static int ic_delete = 0x7f0700dc;
        public static int ic_download = 0x7f0700dd;
        public static int ic_downloading = 0x7f0700de;
        public static int ic_error = 0x7f0700df;
        public static int ic_expand_more = 0x7f0700e0;
        public static int ic_extract = 0x7f0700e1;
        public static int ic_extract_apk = 0x7f0700e2;
        public static int ic_folder = 0x7f0700e3;
        public static int ic_folder_empty = 0x7f0700e4;
        public static int ic_grid_view = 0x7f0700e5;
        public static int ic_info = 0x7f0700e6;
        public static int ic_install = 0x7f0700e7;
        public static int ic_install_pending = 0x7f0700e8;
        public static int ic_launch = 0x7f0700ea;
        public static int ic_launcher_background = 0x7f0700eb;
        /**
         * Same name as mipmap.ic_launcher_foreground, yet this value is 0x7f0700ec, not
         * 0x7f0e0001.
         */
        public static int ic_launcher_foreground = 0x7f0700ec;
        public static int ic_list_view = 0x7f0700ed;
        public static int ic_menu_delete = 0x7f0700f1;
        public static int ic_menu_refresh = 0x7f0700f2;
        public static int ic_more_vert = 0x7f0700f3;
        public static int ic_package = 0x7f0700f8;
        public static int ic_permission_default = 0x7f0700f9;
        public static int ic_permission_required = 0x7f0700fa;
        public static int ic_refresh = 0x7f0700fb;
        public static int ic_search = 0x7f0700fc;
        public static int ic_share = 0x7f0700fe;
        public static int ic_sort = 0x7f0700ff;
        public static int ic_storage = 0x7f070100;
        public static int ic_update = 0x7f070103;
        public static int ic_version = 0x7f070104;
        public static int info_chip_background = 0x7f070106;
        public static int install_bg = 0x7f070107;
        public static int item_card_bg = 0x7f070108;
        public static int loading = 0x7f070109;
        public static int menu = 0x7f07011f;
        public static int menu_bg = 0x7f070120;
        public static int open = 0x7f070156;
        public static int policy = 0x7f070157;
        public static int premium = 0x7f070158;
        public static int premiumr = 0x7f070159;
        public static int progress_bar_gradient = 0x7f07015a;
        public static int progress_bar_indeterminate = 0x7f07015b;
        public static int rate = 0x7f07015c;
        public static int rounded_background_ripple = 0x7f07015d;
        public static int rounded_corner_background = 0x7f07015e;
        public static int rounded_count_background = 0x7f07015f;
        public static int search_background = 0x7f070160;
        public static int setting = 0x7f070161;
        public static int shape_bg = 0x7f070162;
        public static int share = 0x7f070163;
        public static int stats_background = 0x7f070164;
        public static int status_chip_background = 0x7f070165;
        public static int status_installed_background = 0x7f070166;
        public static int uninstall = 0x7f07016a;
        public static int uninstall_button_background = 0x7f07016b;
        public static int uninstaller = 0x7f07016c;
        public static int update_bg = 0x7f07016d;
        public static int vip_ac = 0x7f07016e;
        /**
         * xapk is 0x7f07016f here and 0x7f0802fa in id, and xapk_bg on the next line is a separate
         * field at 0x7f070170.
         */
        public static int xapk = 0x7f07016f;
        public static int xapk_bg = 0x7f070170;
    }
}
