/*
 * Launches the app's launcher activity under Robolectric and prints what a user would see: the
 * visible text views, any dialog left on top, and every activity the launch started. start()
 * builds MainRouterActivity through the full create, start and resume sequence. It then walks the
 * decor view with print, checks the latest dialog, and drains the application's queue of started
 * activities, so the output follows the order of what happened at launch.
 */
package com.sylebex.mydeals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the phone, creates the Application from the manifest and launches
 * the launcher activity, then this prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // MAIN plus LAUNCHER gives the activity the same intent the home screen sends, so any code
        // that branches on the launch intent takes its normal start path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();
        System.out.println("Launched " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        // getLatestDialog may return a dialog that was already dismissed, so isShowing decides
        // whether it is reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top: " + dialog.getClass().getName());
        }
        Intent next;
        // Each getNextStartedActivity call removes the intent it returns, so the loop ends once
        // every launch is printed. An intent with no component, such as a settings or permission
        // request, is printed by its action instead.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("Opened " + (next.getComponent() != null ? next.getComponent().getClassName()
                    + " " + next.getStringExtra("URL") : next.getAction()));
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree, so text inside an invisible or gone group is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent as their parent, so the output is a flat list of
                // texts rather than a nested tree.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
