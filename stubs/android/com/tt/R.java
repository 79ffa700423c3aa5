// Stand-in for the speech-scoring SDK's R class: the resources the app reads through it, which are the app's own.
package com.tt;

public final class R {
    public static final class attr {
        public static final int colorPrimary = com.ll100.bang_chinese.R.attr.colorPrimary;
    }

    public static final class string {
        public static final int app_name = com.ll100.bang_chinese.R.string.app_name;
    }
}
