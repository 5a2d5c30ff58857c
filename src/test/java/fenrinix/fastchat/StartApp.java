/*
 * Launches the onboarding screen as a fresh install shows it, draws it into target/screenshot.png
 * and prints each text a user can see. NATIVE graphics mode makes drawing produce real pixels
 * rather than blank ones.
 */
package fenrinix.fastchat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import fenrinix.fastchat.onboarding.OnboardingActivity;

// The start command: launches the app as a fresh install does, writes target/screenshot.png and prints the visible texts.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        View root = Robolectric.buildActivity(OnboardingActivity.class).setup().get().getWindow().getDecorView();
        // Idling first lets layout finish, so the decor view's width and height are known before
        // the bitmap is sized from them.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + root.getWidth() + "x" + root.getHeight() + " written to target/screenshot.png; visible texts:");
        printTexts(root);
    }

    /**
     * Walks the tree depth first and prints only leaf TextViews that are shown along their whole
     * ancestor chain and keep some area on screen, so views moved outside their parent are left
     * out.
     */
    private void printTexts(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
