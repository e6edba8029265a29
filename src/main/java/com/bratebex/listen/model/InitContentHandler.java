/*
 * Streams an init XML response through SAX callbacks and writes the values into the station list,
 * settings, ad-call and brand objects the caller passes in, and into the migration and
 * migration-promo singletons. startElement empties a shared text buffer, characters fills it, and
 * endElement reads it when an element closes, so a leaf's value is the text between its own tags.
 * Flags set on opening container elements and cleared on their closing tags decide where
 * same-named children such as name, title, url or button go. The toast, popup, user id and error
 * results stay on the handler, for the caller to read through the getters after parsing.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.model.migration.MigrationManager;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All state lives in instance fields that persist across callbacks: the buffer, the flags and the
 * current station. The error flag, once set, is never cleared here, so each document needs a fresh
 * handler.
 */
public class InitContentHandler extends DefaultHandler {

    private static final String MIGRATION_PROMO = "promo";
    private static final String MIGRATION_PROMO_ACTIVATE = "activate";
    private static final String MIGRATION_PROMO_IMAGE_URL = "image_url";
    private static final String MIGRATION_PROMO_HERO_URL = "hero_url";
    private static final String MIGRATION_PROMO_ICON_URL = "icon_url";
    private static final String MIGRATION_PROMO_FREQUENCY = "frequency";
    private static final String MIGRATION_PROMO_CANCEL = "cancel";
    private static final String MIGRATION_SEGMENTS = "segments";
    private static final String MIGRATION_SEGMENT_ON = "on";
    private static final String MIGRATION_SEGMENT_SKIP = "skip";

    /**
     * Expects a numeric RFC 822 offset, such as +0100, after the seconds; text that doesn't fit
     * this pattern falls into the catch in endElement.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


    private static final String INIT_ITEM_TAG = "init";
    private static final String ERROR_ITEM_TAG = "error";
    private static final String SETTINGS_ITEM_TAG = "settings";
    private static final String AD_CALL_ITEM_TAG = "adcall";
    private static final String PODCASTS_TAG = "podcasts";
    private static final String SIGN_IN_INCENTIVE_TAG = "signInIncentive";
    private static final String STATIONS_ITEM_TAG = "stations";
    private static final String STATION_ITEM_TAG = "station";
    private static final String SPLIT_ITEM_TAG = "split";
    private static final String USER_ID_ITEM_TAG = "userID";
    private static final String POPUP_MESSAGE_ITEM_TAG = "popupMessage";
    private static final String BRAND_ITEM_TAG = "brand";

    private static final String APP_ADSWIZZ_PLAYER_ID_TAG = "playerid";

    private static final String STREAM_PARAMS_TAG = "streamParams";
    private static final String EXPIRE_TAG = "expireTime";
    private static final String NEWSLETTER_TAG = "newsletter";
    private static final String SPAM_TAG = "spam";
    private static final String SHOULD_NAG_TAG = "shouldNag";
    private static final String SKIP_LOGIN_TAG = "skipLogin";
    private static final String HQ_OPTIONS_TAG = "hqOptions";
    private static final String IS_PREMIUM_ENABLED_TAG = "isPremiumEnabled";
    private static final String INTERSTITIAL_ID_TAG = "DFPAndroidId";
    private static final String BANNER_ID_TAG = "AndroidBannerAdId";
    private static final String TRANSITIONAL_ID_TAG = "AndroidTransitionalAdId";

    private static final String APP_ADSWIZZ_GDPR_TAG = "gdpr";
    private static final String APP_ADSWIZZ_INSTALL_ID_TAG = "adswizzinstallid";

    private static final String SIGN_IN_INCENTIVE_BENEFIT_1_TAG = "SignInIncentiveBenefit1";
    private static final String SIGN_IN_INCENTIVE_BENEFIT_2_TAG = "SignInIncentiveBenefit2";
    private static final String SIGN_IN_INCENTIVE_BENEFIT_3_TAG = "SignInIncentiveBenefit3";
    private static final String SIGN_IN_INCENTIVE_WEB_URL_TAG = "SignInIncentiveWebUrl";
    private static final String SIGN_IN_INCENTIVE_TOTAL_SKIPS_TAG = "SignInIncentiveTotalSkips";
    private static final String SIGN_IN_INCENTIVE_MOBILE_IMAGE_TAG = "SignInIncentiveMobileImage";
    private static final String SIGN_IN_INCENTIVE_TABLET_IMAGE_TAG = "SignInIncentiveTabletImage";

    private static final String APP_INCENTIVE_TAG = "appIncentiveText";
    private static final String APP_RATE_ME_TITLE_TAG = "appRateMeTitle";
    private static final String APP_RATE_ME_MESSAGE_TAG = "appRateMeMessage";
    private static final String APP_RATE_ME_YES_TAG = "appRateMeYes";
    private static final String APP_RATE_ME_NO_TAG = "appRateMeNo";
    private static final String APP_RATE_ME_LATER_TAG = "appRateMeLater";

    private static final String APP_LANGUAGE_TAG = "appLanguage";
    private static final String APP_AUDIO_PREVIEW_LENGTH_TAG = "audioPreviewLength";

    private static final String AUTOPLAY_TAG = "autoPlay";
    private static final String APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG = "audioPreviewExpiryText";

    private static final String APP_TYPE = "appType";
    private static final String APP_LOGIN_TYPE_TAG = "appLoginType";

    private static final String BRAND_CODE_TAG = "code";
    private static final String BRAND_NAME_TAG = "name";
    private static final String BRAND_COLOR_TAG = "color";
    private static final String BRAND_SPLASH_LOGO_IMAGE_URL_TAG = "splashLogoImageUrl";
    private static final String BRAND_WHITE_LOGO_IMAGE_URL_TAG = "whiteLogoImageUrl";
    private static final String BRAND_PRIVACY_URL_TAG = "privacyUrl";
    private static final String BRAND_TERMS_URL_TAG = "termsUrl";
    private static final String BRAND_PODCAST_CONTENT_PRIORITY_TAG = "podcastContentPriority";
    private static final String BRAND_STRAPLINE_TAG = "strapline";
    private static final String BRAND_MOBILE_HERO_IMAGE_URL_TAG = "mobileHeroImageUrl";
    private static final String BRAND_FACEBOOK_URL_TAG = "facebookUrl";
    private static final String BRAND_TWITTER_URL_TAG = "twitterUrl";
    private static final String BRAND_WEBSITE_URL_TAG = "websiteUrl";

    private static final String MIGRATION_TAG = "migration";
    private static final String MIGRATION_APP_TAG = "app";
    private static final String MIGRATION_TARGET_TAG = "target";
    private static final String MIGRATION_GOOGLE_TAG = "google";
    private static final String MIGRATION_STATUS_TAG = "status";
    private static final String MIGRATION_NAME_TAG = "name";
    private static final String MIGRATION_PUBLISHER_TAG = "publisher";
    private static final String MIGRATION_ICON_TAG = "icon";
    private static final String MIGRATION_URL_TAG = "url";
    private static final String MIGRATION_TITLE_TAG = "title";
    private static final String MIGRATION_DESCRIPTION_TAG = "description";
    private static final String MIGRATION_BUTTON_TAG = "button";


    public String popupMessage;
    public String toastMessage;
    public String popupMessageId;
    public String userId = null;

    /**
     * Set only when an error element opens.
     */
    public boolean error = false;    // We error on the side of no errors

    /**
     * These are caller-owned targets filled in place, so the caller sees results through its own
     * references; no new containers are built.
     */
    private ArrayList<StationItem> stationItems;
    private SettingsItem settingsItem;
    private AdCallItem adCallItem;
    private BrandItem brandItem;

    /**
     * True between the brand start and end tags. It lets brand children reuse generic names such
     * as name, and it stops an isPremiumEnabled inside brand from reaching settingsItem.
     */
    private boolean parsingBrandItem = false;
    /**
     * Holds the most recently opened station. A split element adds its attributes to it, so every
     * split must come after a station in the document, since this starts as null.
     */
    private StationItem station = null;

    /**
     * Each flag is true between the start and end tags of its element; endElement combines them to
     * route migration and promo children.
     */
    private boolean parsingMigrationItem = false;
    private boolean parsingMigrationAppItem = false;
    private boolean parsingMigrationGoogleItem = false;
    private boolean parsingMigrationTargetItem = false;
    private boolean parsingSegmentsItem = false;
    private boolean parsingMigrationPromoItem = false;
    private boolean parsingMigrationPromoActivateItem = false;
    private boolean parsingMigrationPromoCancelItem = false;

    /**
     * Holds the text gathered since the last start tag. A SAX parser may deliver one element's
     * text over several characters calls, so it is accumulated rather than taken from a single
     * call.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Only stores the references. brandItem may be null, in which case every brand value is
     * dropped in endElement.
     */
    public InitContentHandler(ArrayList<StationItem> stationItems, SettingsItem settingsItem, AdCallItem adCallItem, BrandItem brandItem) {
        super();
        this.stationItems = stationItems;
        this.settingsItem = settingsItem;
        this.adCallItem = adCallItem;
        this.brandItem = brandItem;
    }

    /**
     * Matches on localName, which SAX leaves empty when namespace processing is off, so the parser
     * driving this handler must be namespace-aware or no element is recognized.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Start collecting the text of this element afresh
        buffer.setLength(0);

        // Both init and error carry the toast text in a message attribute; only error also raises
        // the error flag.
        if (localName.equals(INIT_ITEM_TAG)) {
            toastMessage = attributes.getValue("message");
        } else if (localName.equals(ERROR_ITEM_TAG)) {
            toastMessage = attributes.getValue("message");
            error = true;
        } else if (localName.equals(STATIONS_ITEM_TAG)) {
            // Clear any existing stations
            stationItems.clear();
        } else if (localName.equals(STATION_ITEM_TAG)) {
            // The station joins the list as soon as its tag opens, before any split adds more
            // attributes to it.
            station = new StationItem();
            station.add(attributes);
            stationItems.add(station);
        } else if (localName.equals(SPLIT_ITEM_TAG)) {
            station.add(attributes);
        } else if (localName.equals(PODCASTS_TAG)) {
            try {
                // A missing attribute gives parseInt null, and a non-number fails too; both throw
                // NumberFormatException and keep the previous count. new="3" gives 3, while
                // new="abc" leaves the count unchanged.
                settingsItem.newPodcasts = Integer.parseInt(attributes.getValue("new"));
            } catch(NumberFormatException nfe) {
                // Don't update the podcast count
            }
        } else if (localName.equals(SIGN_IN_INCENTIVE_TAG)) {
            // A fresh item is created each time this element opens. The sign-in incentive end tags
            // write into it, so they must come after this start tag.
            settingsItem.signInIncentiveItem = new SignInIncentiveItem();
        } else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
            // Only the id comes from the attribute; the popup text is taken from the buffer when
            // the element closes.
            popupMessageId = attributes.getValue("id");
        } else if (localName.equals(BRAND_ITEM_TAG)) {
            parsingBrandItem = true;
        } else if (localName.equals(MIGRATION_TAG)) {
            // init runs as the migration element opens, before any child value is set through the
            // same singleton during this parse.
            MigrationManager.getInstance().init();
            parsingMigrationItem = true;
        } else if (localName.equals(MIGRATION_APP_TAG)) {
            // The app flag is set wherever an app element appears, not only inside migration.
            parsingMigrationAppItem = true;
        } else if (localName.equals(MIGRATION_TARGET_TAG)) {
            parsingMigrationTargetItem = true;
        } else if (localName.equals(MIGRATION_GOOGLE_TAG)) {
            parsingMigrationGoogleItem = true;
        } else if (localName.equals(MIGRATION_SEGMENTS)) {
            parsingSegmentsItem = true;
        } else if (localName.equals(MIGRATION_PROMO)) {
            MigrationPromoManager.getInstance().init();
            parsingMigrationPromoItem = true;
        } else if (parsingMigrationPromoItem && localName.equals(MIGRATION_PROMO_ACTIVATE)) {
            parsingMigrationPromoActivateItem = true;
        } else if (parsingMigrationPromoItem && localName.equals(MIGRATION_PROMO_CANCEL)) {
            parsingMigrationPromoCancelItem = true;
        }
    }

    /**
     * Branch order matters. Settings and ad tags match anywhere, brand fields come next guarded by
     * parsingBrandItem, then container end tags clear flags, and only then are migration and promo
     * children matched. So a name inside brand goes to brandItem, and a closing container tag is
     * never read as a field. Values are taken untrimmed, so whitespace inside a tag stays in the
     * value.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals(USER_ID_ITEM_TAG)) {
            try {
                userId = buffer.toString();
                Log.d("REG userId: " + userId);
            } catch (NumberFormatException nfe) {
                // Don't update the userId
            }
        } else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
            popupMessage = buffer.toString();
        } else if (localName.equals(HQ_OPTIONS_TAG)) {
            // Comparison ignores case, so Yes or YES give true; any other text, including empty,
            // gives false.
            settingsItem.hqOptions = (buffer.toString().equalsIgnoreCase("yes")) ? true : false;
        } else if (localName.equals(SHOULD_NAG_TAG)) {
            settingsItem.shouldNag = (buffer.toString().equalsIgnoreCase("yes")) ? true : false;
        } else if (localName.equals(SKIP_LOGIN_TAG)) {
            settingsItem.skipLogin = (buffer.toString().equalsIgnoreCase("yes")) ? true : false;
        } else if (localName.equals(APP_LOGIN_TYPE_TAG)) {
            String value = buffer.toString();
            if (value != null) {
                // Matching is case-sensitive, and an unrecognized value such as Enabled leaves the
                // previous login type in place.
                if (value.equals("enabled")) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.ENABLED;
                } else if (value.equals("optional")) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.OPTIONAL;
                } else if (value.equals("disabled")) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.DISABLED;
                }
            }
        } else if (localName.equals(STREAM_PARAMS_TAG)) {
            settingsItem.streamParams = buffer.toString();
        } else if (localName.equals(EXPIRE_TAG)) {
            try {
                // An unparseable value sets the expiry to the moment of parsing instead of leaving
                // the old one.
                settingsItem.expireTime = dateTimeFormat.parse(buffer.toString());
            } catch (Exception e) {
                settingsItem.expireTime = new Date();
            }
        } else if (localName.equals(NEWSLETTER_TAG)) {
            // Only the text 1 counts as true; true or yes give false.
            settingsItem.newsletter = buffer.toString().equalsIgnoreCase("1");
        } else if (localName.equals(SPAM_TAG)) {
            settingsItem.spam = buffer.toString().equalsIgnoreCase("1");
        } else if (localName.equals(APP_INCENTIVE_TAG)) {
            settingsItem.appIncentiveText = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_TITLE_TAG)) {
            settingsItem.appRateMeTitle = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_MESSAGE_TAG)) {
            settingsItem.appRateMeMessage = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_YES_TAG)) {
            settingsItem.appRateMeYes = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_NO_TAG)) {
            settingsItem.appRateMeNo = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_LATER_TAG)) {
            settingsItem.appRateMeLater = buffer.toString();
        } else if (localName.equals(APP_LANGUAGE_TAG)) {
            settingsItem.appLanguage = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_1_TAG)) {
            // Writes into the item created when signInIncentive opened.
            settingsItem.signInIncentiveItem.signInIncentiveBenefit1 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_2_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveBenefit2 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_3_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveBenefit3 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_WEB_URL_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveWebUrl = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_TOTAL_SKIPS_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveTotalSkips = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_MOBILE_IMAGE_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveMobileImage = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_TABLET_IMAGE_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveTabletImage = buffer.toString();
        } else if (localName.equals(APP_AUDIO_PREVIEW_LENGTH_TAG)) {
            try {
                // A non-numeric value keeps the previous length: 30 gives 30, while 30s leaves it
                // unchanged.
                settingsItem.audioPreviewLength = Integer.parseInt(buffer.toString());
            } catch (Exception e) {
            }
        } else if (localName.equals(APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG)) {
            settingsItem.audioPreviewExpiryText = buffer.toString();
        } else if (localName.equals(AUTOPLAY_TAG)) {
            settingsItem.autoplay = buffer.toString().equalsIgnoreCase("yes");
        } else if (!parsingBrandItem && localName.equals(IS_PREMIUM_ENABLED_TAG)) {
            settingsItem.isPremiumEnabled = buffer.toString().equalsIgnoreCase("yes");
        } else if (localName.equals(INTERSTITIAL_ID_TAG)) {
            adCallItem.appAndroidInterstitialAdId = buffer.toString();
        } else if (localName.equals(BANNER_ID_TAG)) {
            adCallItem.appAndroidBannerAdId = buffer.toString();
        } else if (localName.equals(TRANSITIONAL_ID_TAG)) {
            adCallItem.appAndroidTransitionalAdId = buffer.toString();
        } else if (localName.equals(APP_ADSWIZZ_INSTALL_ID_TAG)) {
            settingsItem.adswizzInstallId = buffer.toString();
        } else if (localName.equals(APP_ADSWIZZ_PLAYER_ID_TAG)) {
            settingsItem.adswizzPlayerId = buffer.toString();
        } else if (localName.equals(APP_ADSWIZZ_GDPR_TAG)) {
            // Unlike the other yes flags, this match is case-sensitive and only ever sets true:
            // YES or no leave whatever value was already there.
            String value = buffer.toString();
            if (value !=null && value.equals("yes")) {
                settingsItem.adswizzGdpr = true;
            }
        } else if (localName.equals(APP_TYPE)) {
             settingsItem.appType = buffer.toString();
        } else if (localName.equals(BRAND_ITEM_TAG)) {
            // This check precedes the brand field checks below, so the flag is cleared before any
            // later element could be mistaken for a brand child.
            parsingBrandItem = false;
        } else if (parsingBrandItem && localName.equals(BRAND_CODE_TAG)) {
            // When the caller passed no brand object, brand values are read but dropped.
            if (brandItem != null) {
                brandItem.setCode(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_NAME_TAG)) {
            if (brandItem != null) {
                brandItem.setName(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_COLOR_TAG)) {
            if (brandItem != null) {
                brandItem.setColor(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_WHITE_LOGO_IMAGE_URL_TAG)) {
            if (brandItem != null) {
                brandItem.setWhiteLogoImageUrl(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_SPLASH_LOGO_IMAGE_URL_TAG)) {
            if (brandItem != null) {
                brandItem.setSplashLogoImageUrl(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_PRIVACY_URL_TAG)) {
            if (brandItem != null) {
                brandItem.setPrivacyUrl(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_TERMS_URL_TAG)) {
            if (brandItem != null) {
                brandItem.setTermsUrl(buffer.toString());
            }
        } else if (parsingBrandItem && localName.equals(BRAND_PODCAST_CONTENT_PRIORITY_TAG)) {
            if (brandItem != null) {
                brandItem.setPodcastContentPriority(buffer.toString());
            }
        } else if (localName.equals(MIGRATION_TAG)) {
            // Container end tags are matched before the child routing below, so closing app,
            // google, promo and the like only resets flags.
            parsingMigrationItem = false;
        } else if (localName.equals(MIGRATION_APP_TAG)) {
            parsingMigrationAppItem = false;
        } else if (localName.equals(MIGRATION_TARGET_TAG)) {
            parsingMigrationTargetItem = false;
        } else if (localName.equals(MIGRATION_GOOGLE_TAG)) {
            parsingMigrationGoogleItem = false;
        } else if (localName.equals(MIGRATION_PROMO)) {
            parsingMigrationPromoItem = false;
        } else if (localName.equals(MIGRATION_PROMO_ACTIVATE)) {
            parsingMigrationPromoActivateItem = false;
        } else if (localName.equals(MIGRATION_PROMO_CANCEL)) {
            parsingMigrationPromoCancelItem = false;
        } else if (localName.equals(MIGRATION_SEGMENTS)) {
            parsingSegmentsItem = false;
        } else if (parsingMigrationAppItem && !parsingMigrationPromoItem) {
            // The generic fields are tested before the google and segments flags, so a title
            // nested inside google still sets the main title.
            if (localName.equals(MIGRATION_STATUS_TAG)) {
                MigrationManager.getInstance().setStatus(buffer.toString());
            } else if (localName.equals(MIGRATION_TITLE_TAG)) {
                MigrationManager.getInstance().setTitle(buffer.toString());
            } else if (localName.equals(MIGRATION_DESCRIPTION_TAG)) {
                MigrationManager.getInstance().setDescription(buffer.toString());
            } else if (localName.equals(MIGRATION_ICON_TAG)) {
                MigrationManager.getInstance().setAppIconUrl(buffer.toString());
            } else if (localName.equals(MIGRATION_NAME_TAG)) {
                MigrationManager.getInstance().setAppName(buffer.toString());
            } else if (localName.equals(MIGRATION_PUBLISHER_TAG)) {
                MigrationManager.getInstance().setAppPublisher(buffer.toString());
            } else if (parsingMigrationGoogleItem) {
                if (localName.equals(MIGRATION_URL_TAG)) {
                    MigrationManager.getInstance().setPlayStoreUrl(buffer.toString());
                } else if (localName.equals(MIGRATION_BUTTON_TAG)) {
                    MigrationManager.getInstance().setPlayStoreButtonText(buffer.toString());
                }
            } else if (parsingSegmentsItem) {
                // Inside app, segment on and skip values are added to the manager; whether repeats
                // are kept depends on the manager.
                if (localName.equals(MIGRATION_SEGMENT_ON)) {
                    MigrationManager.getInstance().addSegmentOn(buffer.toString());
                } else if (localName.equals((MIGRATION_SEGMENT_SKIP))) {
                    MigrationManager.getInstance().addSegmentSkip(buffer.toString());
                }
            }
        } else if (parsingMigrationPromoItem) {
            if (localName.equals(MIGRATION_STATUS_TAG)) {
                MigrationPromoManager.getInstance().setStatus(buffer.toString());
            } else if (localName.equals(MIGRATION_TITLE_TAG)) {
                MigrationPromoManager.getInstance().setTitle(buffer.toString());
            } else if (localName.equals(MIGRATION_DESCRIPTION_TAG)) {
                MigrationPromoManager.getInstance().setDescription(buffer.toString());
            } else if (localName.equals(MIGRATION_PROMO_HERO_URL)) {
                MigrationPromoManager.getInstance().setHeroImageUrl(buffer.toString());
            } else if (localName.equals(MIGRATION_PROMO_IMAGE_URL)) {
                MigrationPromoManager.getInstance().setImageUrl(buffer.toString());
            } else if (localName.equals(MIGRATION_PROMO_ICON_URL)) {
                MigrationPromoManager.getInstance().setIconImageUrl(buffer.toString());
            } else if (localName.equals(MIGRATION_PROMO_FREQUENCY)) {
                MigrationPromoManager.getInstance().setFrequency(buffer.toString());
            }else if (parsingMigrationPromoActivateItem) {
                if (localName.equals(MIGRATION_URL_TAG)) {
                    MigrationPromoManager.getInstance().setPromoUrl(buffer.toString());
                } else if (localName.equals(MIGRATION_BUTTON_TAG)) {
                    MigrationPromoManager.getInstance().setPromoButtonText(buffer.toString());
                }
            } else if (parsingMigrationPromoCancelItem) {
                // Cancel carries only a button text; a url inside cancel is ignored.
                if (localName.equals(MIGRATION_BUTTON_TAG)) {
                    MigrationPromoManager.getInstance().setCancelButtonText(buffer.toString());
                }
            } else if (parsingSegmentsItem) {
                // Promo segments accept only on; a skip inside promo is ignored.
                if (localName.equals(MIGRATION_SEGMENT_ON)) {
                    MigrationPromoManager.getInstance().addSegmentOn(buffer.toString());
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }



    public String getPopupMessage() {
        return popupMessage;
    }

    public String getToastMessage() {
        return toastMessage;
    }

    public String getPopupMessageId() {
        return popupMessageId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Reports only whether an error element was seen; unknown tags or unparseable values never set
     * it.
     */
    public boolean getError() {
        return error;
    }
}
