package com.media.soltara.slideshow;

public final class BuildConfig {

   public static final String APPLICATION_ID = "com.slideshow.likee.videomaker.shortvideo.like";

   public static final String BUILD_TYPE = "release";

   public static final boolean DEBUG = false;

   public static final String VERSION_NAME = "1.0.3";

   public static final int VERSION_CODE = 37;
}
