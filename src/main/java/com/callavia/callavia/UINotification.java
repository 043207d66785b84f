package com.callavia.callavia;

/**
 * Enum of possible game wants to inform UI
 */
enum UINotification {
    /**
     * Constants are sent as ordinal(), so each position is the numeric code the receiver sees.
     * Inserting or reordering values changes those codes.
     */
    ON_UI_BALANCE_CHANGE,               //notifies change of balance for specified currency (UCurrencyUIInfo)
    ON_UI_UPDATE_TABLE_COUNT,           //notifies change of active tables count (UUIUpdateTableCount)
    ON_UI_SHOW_LOGIN_ERROR,             //notifies user about login error (UUIShowLoginError)
    ON_UI_APP_OPENED_WITH_CIVIC,        //open app by civic
    ON_UI_CIVIC_OPEN_WEBIVEW_CONFIRMATION,
    ON_UI_CIVIC_CONFIRMATION,
    ON_UI_CIVIC_CANCEL,
    ON_UI_CONFIRMATION_CANCEL,
    ON_UI_CONFIRMATION_LOGIN,
    ON_UI_CONFIRMATION_OPEN_CIVIC,
    ON_UI_CONFIRMATION_OPEN_SUPPORT,
    ON_UI_HAND_HISTORY_PREV,
    ON_UI_HAND_HISTORY_NEXT,
    ON_UI_JACKPOT_OLD_VALUE,
    ON_UI_JACKPOT_NEW_VALUE,
    ON_UI_UPDATE_TABLE_STAKES,
    ON_UI_METAMASK_DEPOSIT
}
