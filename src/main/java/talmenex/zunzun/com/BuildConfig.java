package talmenex.zunzun.com;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
