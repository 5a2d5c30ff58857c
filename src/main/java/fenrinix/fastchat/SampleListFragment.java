/*
 * Shows a list of background choices in a list fragment and, when one is tapped, restyles views
 * held as static fields on MainActivity. onActivityCreated fills a SampleAdapter with SampleItem
 * entries, each carrying a label and several resource ids, and binds it to the list;
 * SampleAdapter.getView draws each row from an item's icon and label. A click reads the tapped
 * item's resources to set backgrounds and text colors, passes the position to
 * RegisterUtils.setLastPhotoPos, then calls MainActivity.menu.toggle. The MainActivity fields are
 * dereferenced directly, so they must already be set before any click.
 */
package fenrinix.fastchat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class SampleListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment.getListView later searches this layout, so it must contain a ListView with
        // the id android.R.id.list; it is inflated without a parent, so its root layout params are
        // not resolved against the container.
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after the fragment's view exists, so getListView below can find the list.
        // Insertion order sets row order, and that row position is what the click handler receives
        // and stores.
        final SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem("Pro Background", R.mipmap.background_pro, R.drawable.background_pro, R.drawable.background_pro_btn, 0));
        adapter.add(new SampleItem("City Background", R.mipmap.background_city, R.drawable.background_city, R.drawable.background_city_btn, R.color.background_city));
        adapter.add(new SampleItem("Mountain Background", R.mipmap.background_light_blue, R.drawable.background_light_blue, R.drawable.background_light_blue_btn, R.color.background_light_blue));
        adapter.add(new SampleItem("Background", R.mipmap.background_mountain, R.drawable.background_mountain, R.drawable.background_mountain_btn, R.color.background_mountain));
        adapter.add(new SampleItem("Night Background", R.mipmap.background_night, R.drawable.background_night, R.drawable.background_night_btn, R.color.background_night));
        adapter.add(new SampleItem("Cloud Background", R.mipmap.background_cloud, R.drawable.background_cloud, R.drawable.background_cloud_btn, R.color.background_cloud));
        adapter.add(new SampleItem("Sunset Background", R.mipmap.background_sun, R.drawable.background_sunset, R.drawable.background_sunset_btn, R.color.background_stars));
        adapter.add(new SampleItem("Ocean Background", R.mipmap.background_ocean, R.drawable.background_ocean, R.drawable.background_ocean_btn, 0));
        adapter.add(new SampleItem("Field Background", R.mipmap.background_violet_mountain, R.drawable.background_violet_mountain, R.drawable.background_violet_mountain_btn, 0));

        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each lookup goes through adapter.getItem(i), so the click position is used
                // directly as the adapter index. Every getter here is passed as a resource id, so
                // each must name a resource that getDrawable can load, or the call throws.
                MainActivity.scrollView.setBackground(getResources().getDrawable(adapter.getItem(i).getIconRes()));
                MainActivity.relativeLayoutCallAndSMS.setBackground(getResources().getDrawable(adapter.getItem(i).getHexColor()));
                MainActivity.buttonMore.setBackground(getResources().getDrawable(adapter.getItem(i).getBtnColor()));

                // A text color id of 0 means there is no color resource, so the else branch
                // applies fixed colors parsed from hex strings instead of calling getColor with an
                // invalid id.
                if(adapter.getItem(i).getTextColor() != 0){
                    // This item is matched by its exact label text and gets a mixed scheme rather
                    // than one color for all three views; changing that label sends it into the
                    // general branch.
                    if(adapter.getItem(i).getTag().equals("Sunset Background")){
                        MainActivity.textViewTitle.setTextColor(getResources().getColor(R.color.white));
                        MainActivity.textViewSubTitle.setTextColor(getResources().getColor(R.color.background_cloud));
                        MainActivity.textViewTitleAbove.setTextColor(getResources().getColor(R.color.background_cloud));
                    } else {
                        MainActivity.textViewTitle.setTextColor(getResources().getColor(adapter.getItem(i).getTextColor()));
                        MainActivity.textViewSubTitle.setTextColor(getResources().getColor(adapter.getItem(i).getTextColor()));
                        MainActivity.textViewTitleAbove.setTextColor(getResources().getColor(adapter.getItem(i).getTextColor()));
                    }
                }else{
                    MainActivity.textViewTitleAbove.setTextColor(Color.parseColor("#4A4A4A"));
                    MainActivity.textViewSubTitle.setTextColor(Color.parseColor("#FFFFFF"));
                    MainActivity.textViewTitle.setTextColor(Color.parseColor("#4A4A4A"));
                }
                // The position is saved before the menu is toggled; i is the row index in the
                // adapter's insertion order.
                RegisterUtils.setLastPhotoPos(getActivity(), i);
                MainActivity.menu.toggle();
            }
        });
        
    }

    /**
     * Holds SampleItem entries in insertion order and renders each one as an icon-and-label row.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            // The row layout id is 0 because getView below inflates R.layout.row itself, so
            // ArrayAdapter's default row inflation is never reached.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are and only their image and text are overwritten,
            // so any field set on a row must be set again here for every position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
            }

            CircleImageView icon = convertView.findViewById(R.id.background_image);
            icon.setImageResource(getItem(position).iconRes);

            TextView title = convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).tag);
            return convertView;
        }

    }
}
