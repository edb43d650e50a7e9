package com.youdao.ydaccount.profile;

/**
 * The profile fields of the batch answer (keys as in YDProfileManager) plus the nickname.
 */
public class BaseProfile {
    /**
     * Field names spell the answer's keys, underscores included. Only the nickname can be set from
     * code.
     */
    private String nickname;
    private String option_gender;
    private String option_birthyear;
    private String option_birthmonth;
    private String option_birthday;
    private String option_education;
    private String option_school;
    private String option_occupation;
    private String option_introduction;
    private String option_avatar;
    private String option_province;
    private String option_lv1city;
    private String option_focus;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
