/*
 * Decides at launch whether to show the onboarding slides and, if they are shown, runs a four-page
 * slider with a dot indicator. onCreate reads two flags from RegisterUtils. When onboarding is
 * off, it forwards to SubscriptionPlanActivity or MainActivity depending on the pro flag, and
 * finishes before any views are wired. Otherwise a SliderAdapter feeds the ViewPager, and
 * viewListener rebuilds the dots and toggles the ready button on each page change. The ready
 * button clears the onboarding flag, so later launches take the forwarding path.
 */
package fenrinix.fastchat.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenrinix.fastchat.MainActivity;
import fenrinix.fastchat.R;
import fenrinix.fastchat.RegisterUtils;
import fenrinix.fastchat.subscription_plan.SubscriptionPlanActivity;

public class OnboardingActivity extends AppCompatActivity {

    ViewPager viewPager;
    LinearLayout linearLayoutDots;

    private SliderAdapter sliderAdapter;
    private TextView[] mDots;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        boolean onboardingShow = RegisterUtils.getOnBoardingShow(this);
        boolean hasPro = RegisterUtils.getHasPro(this);
        if (!onboardingShow) {
            if (!hasPro) {
                startActivity(new Intent(this, SubscriptionPlanActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            // finish and return keep this activity off the back stack and skip the view setup
            // below for a screen that is already leaving.
            finish();
            return;
        }

        viewPager = findViewById(R.id.onboardingViewPager);
        linearLayoutDots = findViewById(R.id.onboardingDots);

        sliderAdapter = new SliderAdapter(this);

        viewPager.setAdapter(sliderAdapter);

        // Page 0 is marked here; the listener added below handles every later page change.
        addDotsIndicator(0);

        viewPager.addOnPageChangeListener(viewListener);
        findViewById(R.id.onboardingReadyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterUtils.setOnBoardingShow(OnboardingActivity.this ,false);
                startActivity(new Intent(OnboardingActivity.this, MainActivity.class));
            }
        });
    }

    public void addDotsIndicator(int position)
    {
        // The dot count is fixed at 4 to match SliderAdapter's four slides, so position must be 0
        // to 3 or the highlight line throws. All dots are recreated on each call rather than
        // recolored.
        mDots = new TextView[4];
        linearLayoutDots.removeAllViews();
        for(int i =0; i<mDots.length;i++){
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
            linearLayoutDots.addView(mDots[i]);
        }

        if(mDots.length>0)
        {
            mDots[position].setTextColor(getResources().getColor(android.R.color.white));
        }
    }
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            addDotsIndicator(i);
            // Index 3 is the last of the four pages, so the ready button shows only there and
            // hides again when the user swipes back.
            if (i == 3) {
                findViewById(R.id.onboardingReadyButton).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.onboardingReadyButton).setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
}
