package de.obledor.grattlerflix;

public final class R {

    private R() {
    }

    public static final class color {
        public static int background_gradient_end = 2131099678;
        public static int background_gradient_start = 2131099679;
        public static int default_background = 2131099692;
        public static int fastlane_background = 2131099706;
        public static int search_opaque = 2131099788;
        public static int selected_background = 2131099793;

        private color() {
        }

    }

    public static final class drawable {
        public static int app_icon_your_company = 2131230804;
        public static int card_focus = 2131230805;
        public static int card_focus_foreground = 2131230806;
        public static int card_scale = 2131230807;
        public static int default_background = 2131230808;
        public static int media_card_background = 2131230946;
        public static int movie = 2131230947;
        public static int nav_focus = 2131230948;

        private drawable() {
        }

    }

    public static final class id {
        public static int alphabetContainer = 2131427400;
        public static int alphabetScrollView = 2131427401;
        public static int buttonStart = 2131427426;
        public static int continue01 = 2131427445;
        public static int continue01Poster = 2131427446;
        public static int continue01Title = 2131427447;
        public static int continue02 = 2131427448;
        public static int continue02Poster = 2131427449;
        public static int continue02Title = 2131427450;
        public static int continue03 = 2131427451;
        public static int continue03Poster = 2131427452;
        public static int continue03Title = 2131427453;
        public static int continue04 = 2131427454;
        public static int continue04Poster = 2131427455;
        public static int continue04Title = 2131427456;
        public static int continue05 = 2131427457;
        public static int continue05Poster = 2131427458;
        public static int continue05Title = 2131427459;
        public static int continueScroll = 2131427460;
        public static int detailOverview = 2131427473;
        public static int detailPlayButton = 2131427474;
        public static int detailPoster = 2131427475;
        public static int detailTitle = 2131427476;
        public static int episodeDetailOverview = 2131427495;
        public static int episodeDetailPlayButton = 2131427496;
        public static int episodeDetailPoster = 2131427497;
        public static int episodeDetailTitle = 2131427498;
        public static int episodeImage = 2131427499;
        public static int episodeTitle = 2131427500;
        public static int episodesRecyclerView = 2131427501;
        public static int episodesTitle = 2131427502;
        public static int heroBackdrop = 2131427597;
        public static int heroDescription = 2131427598;
        public static int heroLabel = 2131427599;
        public static int heroMeta = 2131427600;
        public static int heroMyList = 2131427601;
        public static int heroSection = 2131427602;
        public static int heroTitle = 2131427603;
        public static int homeScroll = 2131427607;
        public static int loginButton = 2131427660;
        public static int loginPassword = 2131427661;
        public static int loginStatus = 2131427662;
        public static int loginUsername = 2131427663;
        public static int main_browse_fragment = 2131427667;
        public static int mediaGridSubtitle = 2131427671;
        public static int mediaGridTitle = 2131427672;
        public static int mediaImage = 2131427673;
        public static int mediaRecyclerView = 2131427681;
        public static int mediaTitle = 2131427684;
        public static int movie01 = 2131427689;
        public static int movie01Poster = 2131427690;
        public static int movie01Title = 2131427691;
        public static int movie02 = 2131427692;
        public static int movie02Poster = 2131427693;
        public static int movie02Title = 2131427694;
        public static int movie03 = 2131427695;
        public static int movie03Poster = 2131427696;
        public static int movie03Title = 2131427697;
        public static int movie04 = 2131427698;
        public static int movie04Poster = 2131427699;
        public static int movie04Title = 2131427700;
        public static int movie05 = 2131427701;
        public static int movie05Poster = 2131427702;
        public static int movie05Title = 2131427703;
        public static int myList01 = 2131427705;
        public static int myList01Poster = 2131427706;
        public static int myList01Title = 2131427707;
        public static int myList02 = 2131427708;
        public static int myList02Poster = 2131427709;
        public static int myList02Title = 2131427710;
        public static int myList03 = 2131427711;
        public static int myList03Poster = 2131427712;
        public static int myList03Title = 2131427713;
        public static int myList04 = 2131427714;
        public static int myList04Poster = 2131427715;
        public static int myList04Title = 2131427716;
        public static int myList05 = 2131427717;
        public static int myList05Poster = 2131427718;
        public static int myList05Title = 2131427719;
        public static int myListScroll = 2131427720;
        public static int myListSectionTitle = 2131427721;
        public static int navHome = 2131427722;
        public static int navMovies = 2131427723;
        public static int navSeries = 2131427724;
        public static int navUser = 2131427725;
        public static int playerView = 2131427745;
        public static int recentMoviesScroll = 2131427751;
        public static int season01 = 2131427774;
        public static int season02 = 2131427775;
        public static int season03 = 2131427776;
        public static int season04 = 2131427777;
        public static int season05 = 2131427778;
        public static int season06 = 2131427779;
        public static int season07 = 2131427780;
        public static int season08 = 2131427781;
        public static int seasonsScroll = 2131427782;
        public static int series01 = 2131427788;
        public static int series01Poster = 2131427789;
        public static int series01Title = 2131427790;
        public static int series02 = 2131427791;
        public static int series02Poster = 2131427792;
        public static int series02Title = 2131427793;
        public static int series03 = 2131427794;
        public static int series03Poster = 2131427795;
        public static int series03Title = 2131427796;
        public static int series04 = 2131427797;
        public static int series04Poster = 2131427798;
        public static int series04Title = 2131427799;
        public static int series05 = 2131427800;
        public static int series05Poster = 2131427801;
        public static int series05Title = 2131427802;
        public static int seriesScroll = 2131427803;
        public static int seriesTitle = 2131427804;
        public static int userContainer = 2131427855;

        private id() {
        }

    }

    public static final class layout {
        public static int activity_details = 2131558428;
        public static int activity_episode_details = 2131558429;
        public static int activity_episodes = 2131558430;
        public static int activity_login = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_media_grid = 2131558433;
        public static int activity_player = 2131558434;
        public static int activity_series = 2131558435;
        public static int activity_user_selection = 2131558436;
        public static int episode_card = 2131558438;
        public static int media_card = 2131558511;

        private layout() {
        }

    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }

    }

    public static final class string {
        public static int app_name = 2131820584;
        public static int browse_title = 2131820585;
        public static int buy_1 = 2131820586;
        public static int buy_2 = 2131820587;
        public static int dismiss_error = 2131820595;
        public static int error_fragment = 2131820596;
        public static int error_fragment_message = 2131820597;
        public static int grid_view = 2131820650;
        public static int movie = 2131820689;
        public static int personal_settings = 2131820691;
        public static int related_movies = 2131820692;
        public static int rent_1 = 2131820693;
        public static int rent_2 = 2131820694;
        public static int watch_trailer_1 = 2131820697;
        public static int watch_trailer_2 = 2131820698;

        private string() {
        }

    }

    public static final class style {
        public static int Theme_Grattlerflix = 2131886416;

        private style() {
        }

    }
}
