package room.temperature.thermometer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
