/*
 * Supplies the onboarding ViewPager with four pages, each built from the same slide layout with a
 * GIF asset, a heading and a body text. The three arrays are read with the same position, so they
 * must stay equal in length and order; getCount takes its value from slide_contents.
 * instantiateItem returns the inflated view itself as the page key, which is why isViewFromObject
 * compares by identity and destroyItem removes that same object.
 */
package fenrinix.fastchat.onboarding;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.whygraphics.gifview.gif.GIFView;

import fenrinix.fastchat.R;

public class SliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;

    public SliderAdapter(Context context){
        this.context = context;
    }

    public String[] slide_gifs = {
            "asset:onboarding_1",
            "asset:onboarding_3",
            "asset:onboarding_2",
            "asset:onboarding_4"
    };

    public int[] slide_headings = {
            R.string.onboarding_head_1,
            R.string.onboarding_head_2,
            R.string.onboarding_head_3,
            R.string.onboarding_head_4,
    };

    public int[] slide_contents = {
            R.string.onboarding_content_1,
            R.string.onboarding_content_2,
            R.string.onboarding_content_3,
            R.string.onboarding_content_4
    };

    @Override
    public int getCount() {
        return slide_contents.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // The inflater is fetched again on each call and stored in the field, so the field stays
        // unset until the first page is built.
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly below.
        View view = layoutInflater.inflate(R.layout.slide_layout,container,false);

        TextView slideHeading = view.findViewById(R.id.slideLayoutTextViewHeading);
        TextView slideContent = view.findViewById(R.id.slideLayoutTextViewContent);
        GIFView gifView = view.findViewById(R.id.slideLayoutGifPlayer);
        gifView.setGifResource(slide_gifs[position]);


        slideHeading.setText(slide_headings[position]);
        slideContent.setText(slide_contents[position]);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires slide_layout's root to be a RelativeLayout; any other root type throws
        // ClassCastException when a page is destroyed.
        container.removeView((RelativeLayout) object);
    }
}
