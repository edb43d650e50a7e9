package com.youdao.translator;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.translator.activity.AppStartTest;
import com.youdao.translator.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in server, starts the
 * app from its launcher under Robolectric and prints the texts that the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // true grants the storage permission so the launcher goes on to the main screen; without
        // it, launch returns null.
        MainActivity main = AppStartTest.startMain(AppStartTest.launch(true));
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.getWindow().getDecorView(), true);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== side menu ==");
        print(main.findViewById(R.id.layout_menu_container), false);
    }

    /** Prints the texts of the shown views; onScreen leaves out what lies outside the screen (the other page). */
    private static void print(View view, boolean onScreen) {
        // A hidden view hides its whole subtree, so the walk stops here. && binds tighter than ||,
        // so the rect check applies only when onScreen is set.
        if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // An empty input prints its hint instead of its text.
            System.out.println("[input] " + (edit.length() > 0 ? edit.getText() : edit.getHint()));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), onScreen);
            }
        }
    }
}
