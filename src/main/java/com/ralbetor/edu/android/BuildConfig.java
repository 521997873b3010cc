package com.ralbetor.edu.android;

public final class BuildConfig {
}
