package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int coordinatorLayoutStyle = 0x7f040150;
    public static final int keylines = 0x7f04027d;
    public static final int layout_anchor = 0x7f04028d;
    public static final int layout_anchorGravity = 0x7f04028e;
    public static final int layout_behavior = 0x7f04028f;
    public static final int layout_dodgeInsetEdges = 0x7f0402bc;
    public static final int layout_insetEdge = 0x7f0402c5;
    public static final int layout_keyline = 0x7f0402c6;
    public static final int statusBarBackground = 0x7f040440;

    private attr() {}
  }

  public static final class id {
    public static final int bottom = 0x7f0a0066;
    public static final int end = 0x7f0a00b4;
    public static final int left = 0x7f0a00f7;
    public static final int none = 0x7f0a014a;
    public static final int right = 0x7f0a0184;
    public static final int start = 0x7f0a01c6;
    public static final int top = 0x7f0a01f7;

    private id() {}
  }

  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 0x7f1304ab;

    private style() {}
  }

  public static final class styleable {
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
    public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
    public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
    public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
    public static final int CoordinatorLayout_keylines = 0x00000000;
    public static final int CoordinatorLayout_statusBarBackground = 0x00000001;
    public static final int[] CoordinatorLayout = { 0x7f04027d, 0x7f040440 };
    public static final int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f04028d, 0x7f04028e, 0x7f04028f, 0x7f0402bc, 0x7f0402c5,
      0x7f0402c6
    };

    private styleable() {}
  }
}
