package hr.briterel.tennisracquet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
