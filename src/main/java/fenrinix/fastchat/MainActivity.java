/*
 * Builds the main screen: it inflates activity_main, stores the title texts, scroll view,
 * call-and-SMS layout and More button in public static fields, wraps the content in a SlidingMenu
 * whose menu frame gets a SampleListFragment, and makes the More button show or hide that menu.
 */
package fenrinix.fastchat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MainActivity extends AppCompatActivity {

    /**
     * Public and static, so the tests reach these views as MainActivity.buttonMore and so on; each
     * onCreate overwrites them with the newest activity's views.
     */
    public static ScrollView scrollView;
    public static RelativeLayout relativeLayoutCallAndSMS;
    public static Button buttonMore;
    public static TextView textViewTitle;
    public static TextView textViewSubTitle;
    public static TextView textViewTitleAbove;
    public static SlidingMenu menu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scrollView = findViewById(R.id.scrollView);
        relativeLayoutCallAndSMS = findViewById(R.id.relativeLayoutCallAndSMS);
        buttonMore = findViewById(R.id.buttonMore);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewSubTitle = findViewById(R.id.textViewSubTitle);
        textViewTitleAbove = findViewById(R.id.textViewTitleAbove);

        // SlidingMenu takes over the view already set as content, so it is built only after
        // setContentView has run.
        menu = new SlidingMenu(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SampleListFragment()).commit();

        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips the menu between shown and hidden; a second click closes it
                // again.
                menu.toggle();
            }
        });
    }
}
