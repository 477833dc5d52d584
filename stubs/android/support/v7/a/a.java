// Stand-in for the Android Support Library's R, under its shortened name: the ids come from the
// app's generated R, so they agree with res/values/attrs.xml.
package android.support.v7.a;

import net.cymerel.speakingclock.R;

public final class a {
    public static final class a_2 {
        public static final int alpha = R.attr.alpha;
    }

    public static final class j {
        public static final int[] ColorStateListItem = R.styleable.ColorStateListItem;
        public static final int ColorStateListItem_android_color = R.styleable.ColorStateListItem_android_color;
        public static final int ColorStateListItem_android_alpha = R.styleable.ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_alpha = R.styleable.ColorStateListItem_alpha;
    }
}
