/*
 * Package-private callback receiving an activity's request code, result code and result Intent.
 */
package com.youdao.translator.common.ydk;

import android.content.Intent;

 interface OnActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
