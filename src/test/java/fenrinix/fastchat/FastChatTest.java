/*
 * Robolectric tests cover the app's screen flow. They check the onboarding slides and where
 * onboarding sends the user based on two flags kept by RegisterUtils: onboarding seen and pro.
 * They check the plan screen with billing unavailable, and that a purchase callback grants pro.
 * They check that the main screen's menu swaps backgrounds and stores the chosen row, and that the
 * UpdateCount broadcast shows a toast. Activities are launched through launch, and started reports
 * which screen each one opened next.
 */
package fenrinix.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fenrinix.fastchat.onboarding.OnboardingActivity;
import fenrinix.fastchat.service.UpdateCount;
import fenrinix.fastchat.subscription_plan.SubscriptionPlanActivity;

@RunWith(RobolectricTestRunner.class)
public class FastChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the "fastchat" preferences directly to check values the app writes there, such as
     * limitScan and lastPhotoPos.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("fastchat", Context.MODE_PRIVATE);

    /**
     * setup drives the activity through create, start and resume. The looper idle then runs posted
     * work, such as redirects, before any assertion.
     */
    private static <T extends Activity> T launch(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started. Each call takes the intent off the shadow's
        // queue, so a second call reports the next start.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsFourSlidesThenReadyOpensMain() {
        OnboardingActivity activity = launch(OnboardingActivity.class);
        ViewPager pager = activity.findViewById(R.id.onboardingViewPager);
        LinearLayout dots = activity.findViewById(R.id.onboardingDots);
        TextView ready = activity.findViewById(R.id.onboardingReadyButton);
        // On a first launch onboarding stays open and starts nothing.
        assertNull(started(activity));
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals("Chat fast", ((TextView) pager.getChildAt(0).findViewById(R.id.slideLayoutTextViewHeading)).getText().toString());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.slideLayoutGifPlayer)).getDrawable());
        assertFalse(ready.isShown());

        // Index 3 is the last of the four slides, and only there does the Ready button appear.
        pager.setCurrentItem(3);
        assertTrue(ready.isShown());
        assertEquals(Color.WHITE, ((TextView) dots.getChildAt(3)).getCurrentTextColor());

        ready.performClick();
        // Ready records onboarding as seen and opens the main screen.
        assertFalse(RegisterUtils.getOnBoardingShow(app));
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void seenOnboardingRoutesByPro() {
        // With onboarding seen and no pro, the screen sends the user to the plans and finishes.
        // Once pro is set, the same launch goes to the main screen.
        RegisterUtils.setOnBoardingShow(app, false);
        OnboardingActivity onboarding = launch(OnboardingActivity.class);
        assertEquals(SubscriptionPlanActivity.class.getName(), started(onboarding));
        assertTrue(onboarding.isFinishing());
        RegisterUtils.setHasPro(app, true);
        assertEquals(MainActivity.class.getName(), started(launch(OnboardingActivity.class)));
    }

    @Test
    public void plansGoThroughBillingAndPurchaseGivesPro() {
        SubscriptionPlanActivity activity = launch(SubscriptionPlanActivity.class);
        // The plan screen reports billing as unavailable at launch. After that, a plan button
        // starts nothing, restore toasts "Sorry" and pro stays off.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
        activity.findViewById(R.id.buttonMonth1).performClick();
        activity.findViewById(R.id.textViewSubscriptionRestore).performClick();
        assertEquals("Sorry", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
        assertFalse(RegisterUtils.getHasPro(app));

        // Paid only here, by the test itself: the billing library's purchase callback.
        activity.onProductPurchased("com.fenrinix.fastchat.month1_subscription", null);
        assertTrue(RegisterUtils.getHasPro(app));
        // A purchase also sets the scan limit to 1000000 and opens the main screen.
        assertEquals(1000000, prefs.getInt("limitScan", 0));
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void proUserGoesStraightToMain() {
        RegisterUtils.setHasPro(app, true);
        // With pro already set, the plan screen sends the user straight on.
        assertEquals(MainActivity.class.getName(), started(launch(SubscriptionPlanActivity.class)));
    }

    @Test
    public void menuPicksBackgrounds() {
        MainActivity activity = launch(MainActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // The menu list lives in the sliding menu, which starts hidden, and More reveals it.
        assertFalse(list.isShown());
        MainActivity.buttonMore.performClick();
        assertTrue(list.isShown());
        // Nine background rows, so the last is index 8.
        assertEquals(9, list.getAdapter().getCount());
        TextView lastRow = list.getAdapter().getView(8, null, list).findViewById(R.id.row_title);
        assertEquals("Field Background", lastRow.getText().toString());

        // Row 1 applies the city set: a mipmap for the scroll view, drawables for the layout and
        // button, and a colour for the title. It saves position 1 and closes the menu.
        shadowOf(list).performItemClick(1);
        assertEquals(R.mipmap.background_city, shadowOf(MainActivity.scrollView.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_city, shadowOf(MainActivity.relativeLayoutCallAndSMS.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_city_btn, shadowOf(MainActivity.buttonMore.getBackground()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.background_city), MainActivity.textViewTitle.getCurrentTextColor());
        assertEquals(1, prefs.getInt("lastPhotoPos", -1));
        assertFalse(list.isShown());

        MainActivity.buttonMore.performClick();
        // Row 0 restores the default look: title #4A4A4A and subtitle white. It saves position 0.
        shadowOf(list).performItemClick(0);
        assertEquals(Color.parseColor("#4A4A4A"), MainActivity.textViewTitle.getCurrentTextColor());
        assertEquals(Color.WHITE, MainActivity.textViewSubTitle.getCurrentTextColor());
        assertEquals(0, prefs.getInt("lastPhotoPos", -1));
        assertFalse(list.isShown());
    }

    @Test
    public void updateCountBroadcastShowsToast() {
        // An explicit intent reaches the UpdateCount receiver. Idling the looper lets it run and
        // show its toast.
        app.sendBroadcast(new Intent(app, UpdateCount.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updated!", ShadowToast.getTextOfLatestToast());
    }
}
