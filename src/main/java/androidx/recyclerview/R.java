package androidx.recyclerview;

public final class R {

  private R() {}

  public static final class attr {
    public static int layoutManager = 0x7f0402eb;
    public static int reverseLayout = 0x7f040458;
    public static int spanCount = 0x7f0404b7;
    public static int stackFromEnd = 0x7f0404c2;

    public static int fastScrollEnabled = 0x7f040203;
    public static int fastScrollHorizontalThumbDrawable = 0x7f040204;
    public static int fastScrollHorizontalTrackDrawable = 0x7f040205;
    public static int fastScrollVerticalThumbDrawable = 0x7f040206;
    public static int fastScrollVerticalTrackDrawable = 0x7f040207;
    public static int recyclerViewStyle = 0x7f040447;

    private attr() {}
  }

  public static final class dimen {
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700bd;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700be;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f0700bf;

    public static int fastscroll_default_thickness = 0x7f0700b3;
    public static int fastscroll_margin = 0x7f0700b4;
    public static int fastscroll_minimum_range = 0x7f0700b5;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 0x7f0b0184;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = {
        0x010100c4, /* android:orientation */
        0x010100eb, /* android:clipToPadding */
        0x010100f1, /* android:descendantFocusability */
        R.attr.fastScrollEnabled,
        R.attr.fastScrollHorizontalThumbDrawable,
        R.attr.fastScrollHorizontalTrackDrawable,
        R.attr.fastScrollVerticalThumbDrawable,
        R.attr.fastScrollVerticalTrackDrawable,
        R.attr.layoutManager,
        R.attr.reverseLayout,
        R.attr.spanCount,
        R.attr.stackFromEnd
    };

    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
