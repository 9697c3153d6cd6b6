/*
 * Holds view ids as public non-final static ints, read by field name. First come fixed literals
 * named by letter, then R.id entries grouped for location search, the location menu and location
 * properties. Because none is final, any code may reassign one and none can be a switch case
 * label. No value repeats among the literals.
 */
package res;

public abstract class ViewIds {
    /**
     * viewA to viewG hold seven consecutive values, from 2131361842 to 2131361848. From viewH on,
     * the values skip ahead, so a letter's value cannot be derived from its neighbour.
     */
    public static int viewA = 2131361842;
    public static int viewB = 2131361843;
    public static int viewC = 2131361844;
    public static int viewD = 2131361845;
    public static int viewE = 2131361846;
    public static int viewF = 2131361847;
    public static int viewG = 2131361848;
    public static int viewH = 2131361859;
    public static int viewI = 2131361862;
    public static int viewJ = 2131361868;
    public static int viewK = 2131361879;
    public static int viewL = 2131361880;
    public static int viewM = 2131362016;
    public static int viewN = 2131362297;
    public static int viewO = 2131362317;
    public static int viewP = 2131362420;
    public static int viewQ = 2131362422;
    public static int viewR = 2131362564;
    public static int viewS = 2131362567;
    public static int viewT = 2131362568;
    public static int viewU = 2131362681;
    public static int viewV = 2131362684;
    public static int viewW = 2131362831;
    public static int viewX = 2131362832;
    public static int viewY = 2131362833;
    /**
     * viewZ is 2131362834, one below viewLowerA0, so the view* block and the suffix-0 block meet
     * without overlapping.
     */
    public static int viewZ = 2131362834;


    /**
     * viewLowerA to viewLowerZ rise by one per letter. viewLowerA is 2131361816, so viewLowerZ is
     * 2131361816 + 25 = 2131361841, and viewA is the next value.
     */
    public static int viewLowerA = 2131361816;
    /**
     * The thirteen suffix-0 entries, viewLowerA0 to viewLowerM0, are declared beside their letters
     * but hold values from a separate block after viewZ.
     */
    public static int viewLowerA0 = 2131362835;
    public static int viewLowerB = 2131361817;
    public static int viewLowerB0 = 2131362836;
    public static int viewLowerC = 2131361818;
    public static int viewLowerC0 = 2131362837;
    public static int viewLowerD = 2131361819;
    public static int viewLowerD0 = 2131362838;
    public static int viewLowerE = 2131361820;
    public static int viewLowerE0 = 2131362839;
    public static int viewLowerF = 2131361821;
    public static int viewLowerF0 = 2131362840;
    public static int viewLowerG = 2131361822;
    public static int viewLowerG0 = 2131362841;
    public static int viewLowerH = 2131361823;
    public static int viewLowerH0 = 2131362842;
    public static int viewLowerI = 2131361824;
    public static int viewLowerI0 = 2131362843;
    public static int viewLowerJ = 2131361825;
    /**
     * The suffix-0 values step by one up to viewLowerI0 (2131362843), then skip to viewLowerJ0
     * (2131362854), so they cannot be computed from the letter.
     */
    public static int viewLowerJ0 = 2131362854;
    public static int viewLowerK = 2131361826;
    public static int viewLowerK0 = 2131362856;
    public static int viewLowerL = 2131361827;
    public static int viewLowerL0 = 2131362884;
    public static int viewLowerM = 2131361828;
    public static int viewLowerM0 = 2131362889;
    /**
     * From viewLowerN on, the letters have no suffix-0 partner.
     */
    public static int viewLowerN = 2131361829;
    public static int viewLowerO = 2131361830;
    public static int viewLowerP = 2131361831;
    public static int viewLowerQ = 2131361832;
    public static int viewLowerR = 2131361833;
    public static int viewLowerS = 2131361834;
    public static int viewLowerT = 2131361835;
    public static int viewLowerU = 2131361836;
    public static int viewLowerV = 2131361837;
    public static int viewLowerW = 2131361838;
    public static int viewLowerX = 2131361839;
    public static int viewLowerY = 2131361840;
    public static int viewLowerZ = 2131361841;
    // location search
    public static int clearButton = R.id.clear_button;
    /**
     * editor and the rest of the search group, like clearButton above, take their values from R.id
     * when this class initializes, so their values come from that class, not from this file.
     */
    public static int editor = R.id.editor;
    public static int errorMessage = R.id.error_message;
    public static int errorSection = R.id.error_section;
    public static int hintSection = R.id.hint_section;
    public static int hintText = R.id.hint_text;
    public static int noResultsMessage = R.id.no_results_message;
    public static int noResultsSection = R.id.no_results_section;
    public static int progressSection = R.id.progress_section;
    public static int separator = R.id.separator;
    public static int suggestionList = R.id.suggestion_list;
    public static int suggestionsSection = R.id.suggestions_section;
    public static int voiceButton = R.id.voice_button;
    public static int backButton = R.id.back_button;
    public static int locationButton = R.id.location_button;
    public static int retryButton = R.id.retry_button;
    public static int loadingOverlay = R.id.loading_overlay;
    public static int searchView = R.id.search_view;
    // location menu
    public static int itemA = R.id.location_item_a;
    /**
     * itemA to itemD take their ids from four separate R.id names, one for each location menu
     * entry.
     */
    public static int itemB = R.id.location_item_b;
    public static int itemC = R.id.location_item_c;
    public static int itemD = R.id.location_item_d;
    // location properties
    public static int toolbar = R.id.toolbar;
    /**
     * The properties group, from toolbar above to setAsHome, holds twenty-one ids taken from R.id.
     */
    public static int homeSection = R.id.home_section;
    public static int homeIcon = R.id.home_icon;
    public static int homeSwitch = R.id.home_switch;
    public static int homeName = R.id.home_name;
    public static int landscapeChange = R.id.landscape_change;
    public static int landscapeLabel = R.id.landscape_label;
    public static int landscapeValue = R.id.landscape_value;
    public static int locationIdSection = R.id.location_id_section;
    public static int locationIdLabel = R.id.location_id_label;
    public static int locationIdValue = R.id.location_id_value;
    public static int seasonOverrideSection = R.id.season_override_section;
    public static int seasonSwitch = R.id.season_switch;
    public static int seasonOverrideButton = R.id.season_override_button;
    public static int seasonOverrideText = R.id.season_override_text;
    public static int weatherSection = R.id.weather_section;
    public static int weatherContainer = R.id.weather_container;
    public static int advancedSection = R.id.advanced_section;
    public static int advancedLabel = R.id.advanced_label;
    public static int rename = R.id.rename;
    public static int setAsHome = R.id.set_as_home;
}
