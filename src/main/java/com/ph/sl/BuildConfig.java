package com.ph.sl;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
