/*
 * Constant names, read through name(), label the preference file and its keys in App.
 */
package app.lorvetra.phonesho.utils;

public enum KeyWords {
    SHARED_PREFERENCES,
    TOKEN,
    COOKIE,
    FIREBASE_TOKEN,
    URL,
    MAIN_CAT,
    SUB_CAT,
    SUB_ID,
    IMAGE_LINK,
    NAME,
    BADGE_CART,
    JSON_CATEGORIES,
    SEARCH_HISTORY
}
