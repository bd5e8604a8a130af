package cyralin.jp.widget_x_rotation;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
