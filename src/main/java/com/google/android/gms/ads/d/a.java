/*
 * Groups seven int constants, s1 to s7, in one nested class; their values are consecutive, so sN
 * equals s1 plus N minus 1.
 */
package com.google.android.gms.ads.d;

public final class a {

    public static final class a_2 {
        public static final int s1 = 2131427413;
        public static final int s2 = 2131427414;
        public static final int s3 = 2131427415;
        public static final int s4 = 2131427416;
        public static final int s5 = 2131427417;
        public static final int s6 = 2131427418;
        public static final int s7 = 2131427419;
    }
}
