package za.co.welsario.facialauth;

public final class R {
  private R() {}

  public static final class color {
    public static int vc_accent = 2131100608;

    public static int vc_on_accent = 2131100609;

    public static int vc_scrim = 2131100610;

    public static int vc_surface_raised = 2131100611;

    public static int vc_surface_sunken = 2131100612;

    public static int vc_text_primary = 2131100613;

    public static int vc_text_secondary = 2131100614;

    private color() {}
  }

  public static final class drawable {
    public static int facial_auth_button_cancel = 2131230876;

    public static int facial_auth_button_primary = 2131230877;

    public static int facial_auth_card = 2131230878;

    private drawable() {}
  }

  public static final class id {
    public static int facial_cancel = 2131296459;

    public static int facial_check = 2131296460;

    public static int facial_fingerprint = 2131296461;

    public static int facial_preview = 2131296462;

    public static int facial_spinner = 2131296463;

    public static int facial_status = 2131296464;

    private id() {}
  }

  public static final class layout {
    public static int activity_facial_auth = 2131492893;

    private layout() {}
  }

  public static final class string {
    public static int facial_auth_cancel = 2131820616;

    public static int facial_auth_no_face = 2131820617;

    public static int facial_auth_scanning = 2131820618;

    public static int facial_auth_success = 2131820619;

    public static int facial_auth_use_fingerprint = 2131820620;

    private string() {}
  }

  public static final class style {
    public static int FacialAuthTheme = 2131886386;

    private style() {}
  }
}
