package uk.co.mivavik.weather;

public final class BuildConfig {
// 	Fields from the default config.
	public final static boolean DEBUG = false;
}
