/*
 * Launches MainActivity and gathers the visible texts and hints of its view tree to check that the
 * sign-in form shows its login and password fields and its button. It also checks that the
 * activity resolves with the AppTheme style. After each test it waits for the app's worker threads
 * to settle.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @After public void settle() { MainActivityTest.settle(); }

    @Test
    public void startsWithTheAppsManifestAndShowsTheSignInForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Логин") && texts.contains("Пароль") && texts.contains("Войти"));
        // The theme comes from the resolved activity info, so it reflects how the activity is
        // declared and not a theme set in code.
        assertEquals(R.style.AppTheme, activity.getPackageManager().resolveActivity(activity.getIntent(), 0).activityInfo.getThemeResource());
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(R.style.AppTheme));
    }

    /**
     * Walks the tree depth first. An EditText adds its hint and any other TextView adds its text,
     * so a field is listed under its placeholder. String.valueOf turns a missing hint into the
     * text "null" instead of failing.
     */
    static void collect(View view, List<String> texts) {
        if (view instanceof EditText) texts.add(String.valueOf(((EditText) view).getHint()));
        else if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
