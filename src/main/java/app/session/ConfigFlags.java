package app.session;

public final class ConfigFlags {

    /**
     * Above 0, a shown action is saved with its flag set.
     */
    public static int flag = 0;
}
