/*
 * Holds a RecyclerView attribute id array and the index of each attribute within it; for example,
 * RecyclerView_spanCount is 4, the fifth entry.
 */
package android.support.v7.d;

public final class a {
    public static final class a_2 {
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 4;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968731, 2130968832, 2130968847, 2130968853};
    }
}
