/*
 * Constants for login screens; the avatar is requested as a square.
 */
package com.youdao.translator.common.constant;

public class LoginConsts {

    // 侧边栏头像的请求尺寸(像素)
    public static final int AVATAR_WIDTH = 120;
    public static final int AVATAR_HEIGHT = 120;
}
