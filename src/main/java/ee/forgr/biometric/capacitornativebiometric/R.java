package ee.forgr.biometric.capacitornativebiometric;

public final class R {
  private R() {}

  public static final class dimen {
    public static int fab_margin = 2131165330;

    private dimen() {}
  }

  public static final class id {
    public static int FirstFragment = 2131296261;

    public static int SecondFragment = 2131296270;

    public static int action_FirstFragment_to_SecondFragment = 2131296311;

    public static int action_SecondFragment_to_FirstFragment = 2131296312;

    public static int nav_graph = 2131296596;

    public static int webview = 2131296810;

    private id() {}
  }

  public static final class layout {
    public static int activity_auth_acitivy = 2131492892;

    public static int bridge_layout_main = 2131492897;

    private layout() {}
  }

  public static final class navigation {
    public static int nav_graph = 2131689472;

    private navigation() {}
  }

  public static final class string {
    public static int first_fragment_label = 2131820628;

    public static int hello_first_fragment = 2131820632;

    public static int hello_second_fragment = 2131820633;

    public static int my_string = 2131820742;

    public static int next = 2131820747;

    public static int previous = 2131820755;

    public static int second_fragment_label = 2131820760;

    public static int title_activity_auth_activity = 2131820764;

    private string() {}
  }

  public static final class style {
    public static int AppTheme_AppBarOverlay = 2131886092;

    public static int AppTheme_PopupOverlay = 2131886095;

    public static int AppTheme_Transparent = 2131886096;

    private style() {}
  }
}
