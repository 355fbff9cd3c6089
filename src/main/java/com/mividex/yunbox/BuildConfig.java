package com.mividex.yunbox;

public final class BuildConfig {
}
