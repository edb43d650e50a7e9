package com.youdao.ydaccountshare;

public final class R {
  public static final class anim {
    public static final int image_load_animation=0x7f040012;
    public static final int push_up_in=0x7f040016;
  }
  public static final class array {
    public static final int share_platforms=0x7f0a0018;
  }
  public static final class attr {
    public static final int placeholder=0x7f01015b;
    public static final int uri=0x7f01015c;
  }
  public static final class color {
    public static final int black=0x7f0b0013;
    public static final int gray_pressed=0x7f0b0049;
    public static final int list_divider_grey=0x7f0b005c;
    public static final int text_deep_gray=0x7f0b00ac;
    public static final int theme_gray_bg=0x7f0b00c1;
    public static final int transparent=0x7f0b00ce;
    public static final int white=0x7f0b00dd;
  }
  public static final class dimen {
    public static final int normal_margin_10=0x7f06010c;
    public static final int normal_margin_15=0x7f06010d;
    public static final int normal_margin_25=0x7f06010e;
    public static final int normal_margin_5=0x7f06010f;
    public static final int share_icon_size=0x7f06016f;
    public static final int text_12sp=0x7f06018d;
    public static final int text_13sp=0x7f06018e;
    public static final int text_14sp=0x7f06018f;
    public static final int text_15sp=0x7f060190;
    public static final int text_16sp=0x7f060191;
    public static final int text_17sp=0x7f060192;
    public static final int text_18sp=0x7f060193;
    public static final int text_19sp=0x7f060194;
    public static final int text_20sp=0x7f060195;
    public static final int text_21sp=0x7f060196;
    public static final int text_23sp=0x7f060198;
    public static final int text_24sp=0x7f06019a;
    public static final int text_26sp=0x7f06019c;
    public static final int text_30sp=0x7f06019f;
    public static final int text_32sp=0x7f0601a1;
    public static final int update_bar_height=0x7f0601c7;
  }
  public static final class drawable {
    public static final int bg_dialog=0x7f020061;
    public static final int sns_others_icon=0x7f0201a1;
    public static final int sns_qqfriends_icon=0x7f0201a2;
    public static final int sns_qzone_icon=0x7f0201a3;
    public static final int sns_sina_icon=0x7f0201a4;
    public static final int sns_weixin_icon=0x7f0201a5;
    public static final int sns_weixin_timeline_icon=0x7f0201a6;
    public static final int sns_yixin_icon=0x7f0201a7;
    public static final int sns_yixin_timeline_icon=0x7f0201a8;
  }
  public static final class id {
    public static final int grid_content=0x7f0c0104;
    public static final int im_icon=0x7f0c0115;
    public static final int third_party_webview=0x7f0c0109;
    public static final int tv_cancel=0x7f0c0105;
    public static final int tv_name=0x7f0c0116;
  }
  public static final class layout {
    public static final int activity_share=0x7f030031;
    public static final int activity_third_party_web_login=0x7f030034;
    public static final int adapter_alert_item=0x7f03003c;
    public static final int alert_dialog_menu_layout=0x7f03003e;
  }
  public static final class string {
    public static final int app_name=0x7f050029;
    public static final int cancel=0x7f050046;
    public static final int errcode_cancel=0x7f050096;
    public static final int errcode_deny=0x7f050097;
    public static final int errcode_success=0x7f050098;
    public static final int errcode_unknown=0x7f050099;
    public static final int image_not_null=0x7f0501bf;
    public static final int share_fail=0x7f0501c2;
    public static final int share_success=0x7f0501c3;
    public static final int share_to=0x7f0501c4;
    public static final int text_not_null=0x7f0501c5;
    public static final int weibo_auth_fail=0x7f0501c6;
    public static final int weibo_auth_success=0x7f0501c7;
    public static final int weibosdk_demo_not_support_api_hint=0x7f0501c8;
    public static final int wx_not_installed=0x7f0501c9;
  }
  public static final class style {
    public static final int DataSheetAnimation=0x7f0700ce;
    public static final int MMTheme_DataSheet=0x7f0700d8;
  }
  public static final class styleable {
    public static final int[] WebImageView={
      0x7f01015b, 0x7f01015c
    };
    public static final int WebImageView_placeholder=0;
    public static final int WebImageView_uri=1;
  }
}
