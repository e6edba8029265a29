package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.AlexaAccountManager;

/**
 * When to promote linking the account to the voice assistant: while linking is possible and not
 * done, once every STARTS_BETWEEN_DISPLAYS starts. The count of starts to wait is kept in the
 * settings.
 */
public class AlexaPromotionManager {

    /**
     * LINK: the user is logged in and can link now; LOGIN: the user must log in first.
     */
    public enum PromotionType {
        NONE, LINK, LOGIN
    }

    private static final String STARTS_UNTIL_NEXT_DISPLAY = "alexaStartsUntilNextDisplay";
    private static final int STARTS_BETWEEN_DISPLAYS = 10;

    private static AlexaPromotionManager instance;

    public static AlexaPromotionManager getInstance() {
        if (instance == null) {
            instance = new AlexaPromotionManager();
        }
        return instance;
    }

    /**
     * Called once a start: the promotion to show on this start, NONE when it waits.
     */
    public PromotionType showDialog() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        if (AlexaAccountManager.getInstance().status != AlexaAccountManager.STATUS_AVAILABLE) {
            return PromotionType.NONE;
        }
        int starts = app.settings.getInt(STARTS_UNTIL_NEXT_DISPLAY);
        if (starts > 0) {
            setStartsUntilNextDisplay(starts - 1);
            return PromotionType.NONE;
        }
        setStartsUntilNextDisplay(STARTS_BETWEEN_DISPLAYS);
        return app.isUserLoggedIn() ? PromotionType.LINK : PromotionType.LOGIN;
    }

    public void setStartsUntilNextDisplay(int starts) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        app.settings.set(STARTS_UNTIL_NEXT_DISPLAY, starts);
        app.settings.save();
    }
}
