package com.elrerex.cleanbanditsongs;

/**
 * Resource ids that the app's views read by index.
 */
public final class AppResources {

    public static final class Styleable {

        /**
         * The attributes AspectRatioImageView reads, each at the index it reads it from: 0 the
         * adjust flags, 1 the height ratio, 2 the parent id, 3 the width ratio. Listed by hand
         * because aapt's R.styleable arrays follow attribute id order, not this one.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.adjust,
                R.attr.heightRatio,
                R.attr.parentId,
                R.attr.widthRatio
        };
    }
}
