/*
 * Shows a list of labels passed in by the caller and returns the index of the tapped row. start
 * packs the target view id, item manager id, label and enable arrays, default index and title
 * resource into the intent. onCreate reads them back, sets up the header, and attaches a
 * ContactTypeAdapter to the list. A row tap returns RESULT_OK with the row position, plus the
 * caller's target view id and manager id unchanged, and closes the screen. The adapter decides
 * which rows can be tapped and which one carries the check mark.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class ContactTypeSelectionActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    /**
     * Returned unchanged in the result, so the caller can tell which view and item manager the
     * chosen position belongs to.
     */
    private int targetViewId;
    private int itemManagerId;
    /**
     * Must have at least as many entries as dataArray, because isEnabled indexes both by row
     * position.
     */
    private boolean[] enableArray;
    private String[] dataArray;
    private int defaultSelected;

    /**
     * The request code is always 1, so the caller cannot tell launches apart by request code. The
     * extra keys written here must match the ones onCreate reads.
     */
    public static void start(Activity context, int targetViewId,int itemManagerId,String[] data,boolean[] enabled,int selectedIndex,int title){
        Intent i = new Intent(context, ContactTypeSelectionActivity.class);
        i.putExtra("extra.target.view.id", targetViewId);
        i.putExtra("extra.item.manager.id",itemManagerId);
        i.putExtra("extra.item.enable.array",enabled);
        i.putExtra("extra.item.data.array",data);
        i.putExtra("extra.item.default.selected",selectedIndex);
        i.putExtra("extra.title.res",title);
        context.startActivityForResult(i,1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_type_selection_screen);
        Intent extras = getIntent();
        // Falls back to the generic label string when the intent carries no title extra.
        int titleRes = R.string.label;
        if(extras!=null) {
            // -1 marks an absent extra. For defaultSelected it matches no row, so no check mark is
            // drawn.
            targetViewId = extras.getIntExtra("extra.target.view.id", -1);
            itemManagerId = extras.getIntExtra("extra.item.manager.id", -1);
            enableArray = extras.getBooleanArrayExtra("extra.item.enable.array");
            dataArray = extras.getStringArrayExtra("extra.item.data.array");
            defaultSelected = extras.getIntExtra("extra.item.default.selected",-1);
            titleRes = extras.getIntExtra("extra.title.res", R.string.label);
        }
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.contactTypeSelectionHeader);
        headerView.setButtonsClickCallback(this);
        setTitle(titleRes);
        headerView.setText(titleRes);
        headerView.setTitleLayoutOnClickListener(null);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ContactTypeAdapter(this,enableArray,dataArray,defaultSelected));
        // ListView only delivers clicks for rows the adapter reports as enabled, and position is
        // the row's index into dataArray.
        com.appdynamics.eumagent.runtime.g.a(listView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("extra.target.view.id",targetViewId);
                intent.putExtra("extra.item.manager.id",itemManagerId);
                intent.putExtra("extra.result.item.selected",position);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    /**
     * Only the back button has behaviour on this screen; the other header callbacks are left
     * empty.
     */
    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    public void onTitleRightClick() {

    }

    @Override
    public void onBackButtonClick() {
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
        finish();
    }

    public class ContactTypeAdapter extends BaseAdapter {
        Context context;
        private boolean[] enabled;
        private String[] data;
        private int defaultIndex;
        private int selectedIndex;

        public ContactTypeAdapter(Context context,boolean[] enabled,String[] data,int defaultIndex) {
            this.context = context;
            this.enabled = enabled;
            this.data = data;
            this.defaultIndex = defaultIndex;
            // selectedIndex starts at the default and is the value that isEnabled and getView
            // compare rows against.
            this.selectedIndex = defaultIndex;
        }

        @Override
        public boolean isEnabled(int position) {
            // For manager id 6 only the enable flags count; otherwise the selected item stays enabled too
            if(itemManagerId==6) {
                return enabled[position];
            }else {
                // Example: manager id 2, enabled {false,true}, selected 0. Row 0 still reports
                // enabled, so the current choice stays visible and tappable.
                return enabled[position]||(selectedIndex==position);
            }
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String s = data[position];
            View v = convertView;
            // Row views are recycled, so every visibility below is set in both branches; otherwise
            // a reused view would keep the previous row's state.
            if (v == null) {
                v = createItemView();
            }
            final TextView textView = (TextView) v.findViewById(R.id.item_type);
            textView.setText(s);
            final View divider = v.findViewById(R.id.item_divider);
            final View selector = v.findViewById(R.id.item_check);
            if(isEnabled(position)){
                textView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }else{
                // A disabled row keeps its slot in the list, but its label and divider collapse.
                textView.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            // The check mark follows selectedIndex alone, not the enabled state.
            if(selectedIndex==position){
                selector.setVisibility(View.VISIBLE);
            }else{
                selector.setVisibility(View.GONE);
            }
            return v;
        }

        private View createItemView() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.contact_type_selection_item,
                    null);
            return view;
        }

    }

}
