package serendipity.util;

public abstract class Constants {

    public static int LOG_LEVEL = 0;

    public static int mode = 0;
}
