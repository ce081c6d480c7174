/*
 * Lets the user choose which device calendars are shown, grouping them by account in an expandable
 * list with an "all" checkbox per account and a show/hide-all header row. onResume checks calendar
 * read permission and runs LoadCalendarsTask, which reads the stored ignore list and the calendars
 * in the background, then on the UI thread rebuilds the parallel groups and calendarsByGroup lists
 * and expands every group. Clicks on calendars, group checkboxes and the header flip the visible
 * flags on the shared CalendarInfo objects and recompute the group and header state. Only the save
 * button persists anything: it stores the ids of unchecked calendars as the ignore list, may
 * enqueue a sync, logs an event and finishes, while back navigation finishes with RESULT_OK
 * without saving.
 */
package com.ixlevan.android.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.calendar.CalendarInfo;
import com.ixlevan.android.calendar.CalendarManager;
import com.ixlevan.android.calendar.CalendarSettings;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectCalendarActivity extends SwipeBackActivity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, HeaderViewBase.HeaderButtons
{

    private ExpandableListView calendarList;
    /**
     * Parallel to groups: index i holds the calendars of the account at groups index i, and
     * applyCalendars clears and refills both together so the indexes stay aligned.
     */
    private List<List<CalendarInfo>> calendarsByGroup = new ArrayList<List<CalendarInfo>>();
    private List<CalendarGroup> groups = new ArrayList<CalendarGroup>();
    private CalendarGroupAdapter adapter;
    private TextView showAllButton;
    /**
     * True when every group is checked; the header label reads hide all while it is true and show
     * all otherwise, and the header click flips it.
     */
    public boolean allSelected = true;
    /**
     * Value of the ENTRY intent extra, which may be null; it picks the layout and is reported with
     * the save event.
     */
    private String entryPoint;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Read before initViews because the layout choice depends on it.
        entryPoint = getIntent().getStringExtra( "ENTRY" );
        initViews();
    }

    private void initViews()
    {
        // Coming from the no-calendar-source screen always uses the phone layout, even on a
        // tablet.
        if ( "No Calendar Source screen".equals( entryPoint ) )
        {
            setContentView( R.layout.activity_select_calendar );
        }
        else if ( ActivityUtils.isTablet() )
        {
            setContentView( R.layout.activity_select_calendar_tablet );
        }
        else
        {
            setContentView( R.layout.activity_select_calendar );
        }
        HeaderViewBase headerView = ( HeaderViewBase ) findViewById( R.id.header );
        headerView.setButtonsClickCallback( this );
        headerView.setTitleLayoutOnClickListener( null );
        headerView.setRightText( R.string.select_calendar_save );
        calendarList = ( ExpandableListView ) findViewById( R.id.list_calendar );

        // Inflated with no parent and added before setAdapter, which older platform versions
        // require for header views.
        View headerTxt = LayoutInflater.from( this ).inflate( R.layout.calendar_group_layout_header, null );
        showAllButton = ( TextView ) headerTxt.findViewById( R.id.header );
        calendarList.addHeaderView( headerTxt );
        calendarList.setOnGroupClickListener( this );
        calendarList.setOnChildClickListener( this );
        adapter = new CalendarGroupAdapter();
        calendarList.setAdapter( adapter );
        showAllButton.setText( R.string.calendar_show_all );
        g.a( showAllButton, new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                v.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( adapter != null )
                        {
                            // Flips the global state and forces every group and calendar to match;
                            // for example, from true every box becomes unchecked and the label
                            // reads show all.
                            allSelected = !allSelected;
                            for ( int i = 0; i < groups.size(); i++ )
                            {
                                groups.get( i ).checked = allSelected;
                                List<CalendarInfo> calendars = calendarsByGroup.get( i );
                                for ( CalendarInfo calendar : calendars )
                                {
                                    calendar.visible = allSelected;
                                }
                            }
                            showAllButton.setText( allSelected ? R.string.calendar_hide_all : R.string.calendar_show_all );
                            adapter.notifyDataSetChanged();
                        }
                    }
                } );
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Without calendar permission the screen closes; otherwise calendars are reloaded on every
        // resume, replacing any unsaved toggles.
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_CALENDAR ) != PackageManager.PERMISSION_GRANTED )
        {
            finish();
        }
        else
        {
            new LoadCalendarsTask().execute();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Back navigation reports success but stores nothing; only onRightButtonClick saves.
        setResult( Activity.RESULT_OK );
        registerListener( GoBackTracker.DismissMethod.HARDWARE_BACK );
        super.onBackPressed();
    }

    @Override
    public void onBackButtonClick()
    {
        setResult( Activity.RESULT_OK );
        registerListener( GoBackTracker.DismissMethod.BACK );
        finish();
    }

    @Override
    public void onTitleClick()
    {

    }

    @Override
    public void onRightButtonClick()
    {
        // Example: account A with calendars 1 (visible) and 2 (hidden), account B with calendar 3
        // (hidden) gives disabled {2, 3} and categories {A}, so Categories is logged as "1".
        Set<Long> disabled = new HashSet<Long>();
        Set<String> categories = new HashSet<String>();
        for ( int i = 0; i < calendarsByGroup.size(); i++ )
        {
            if ( calendarsByGroup.get( i ) != null )
            {
                for ( int j = 0; j < calendarsByGroup.get( i ).size(); j++ )
                {
                    CalendarInfo calendar = calendarsByGroup.get( i ).get( j );
                    if ( calendar != null )
                    {
                        if ( calendar.visible )
                        {
                            // Categories counts distinct account names that have at least one
                            // visible calendar.
                            categories.add( calendar.accountName );
                        }
                        else
                        {
                            disabled.add( calendar.id );
                        }
                    }
                }
            }
        }
        CalendarSettings settings = new CalendarSettings( this );
        // A sync is enqueued only when saveIgnoreList returns true.
        if ( settings.saveIgnoreList( disabled ) )
        {
            CalendarSyncService.enqueueSync( this );
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put( "Categories", String.valueOf( categories.size() ) );
        map.put( "Entries", entryPoint );
        FlurryEvents.logEventWithProperties( "Calendar Integration - Source Setting", map );
        setResult( Activity.RESULT_OK );
        finish();
    }

    @Override
    public void onLeftSecondButtonClick()
    {

    }

    @Override
    public void onRightSecondButtonClick()
    {

    }

    @Override
    public boolean onChildClick( ExpandableListView expandableListView, View view, int groupPosition, int
            childPosition,
                                 long id )
    {
        // Returning true marks the click as handled by the toggle.
        toggleChild( groupPosition, childPosition );
        return true;
    }

    @Override
    public boolean onGroupClick( ExpandableListView parent, View v, int groupPosition, long id )
    {
        // Consuming every group click stops the list from collapsing or expanding groups on tap;
        // groups are expanded in code after loading.
        return true;
    }

    /**
     * Flips the group's checked flag and copies it to every calendar in that group, then
     * recomputes the header state.
     */
    private void toggleGroup( int groupPosition )
    {
        if ( adapter != null )
        {
            CalendarGroup groupItem = groups.get( groupPosition );
            groupItem.checked = !groupItem.checked;
            List<CalendarInfo> calandarItems = calendarsByGroup.get( groupPosition );
            if ( calandarItems != null )
            {
                for ( CalendarInfo calendar : calandarItems )
                {
                    calendar.visible = groupItem.checked;
                }
            }
            updateShowAllLabel();
            adapter.notifyDataSetChanged();
        }
    }

    private void toggleChild( int groupPosition, int childPosition )
    {
        if ( adapter != null )
        {
            // The group ends up checked only if every calendar in it is visible after this flip;
            // e.g. re-checking the one hidden calendar of a group rechecks the group.
            CalendarInfo childItem = calendarsByGroup.get( groupPosition ).get( childPosition );
            childItem.visible = !childItem.visible;
            // group visible depends on witch children were checked
            boolean allChildrenVisible = true;
            for ( CalendarInfo calendar : calendarsByGroup.get( groupPosition ) )
            {
                if ( !calendar.visible )
                {
                    allChildrenVisible = false;
                    break;
                }
            }
            CalendarGroup group = adapter.getGroupItem( groupPosition );
            group.checked = allChildrenVisible;
            adapter.notifyDataSetChanged();
            updateShowAllLabel();
        }
    }

    /**
     * Recomputes the header from group flags alone; with no groups the result stays true and the
     * label reads hide all.
     */
    private void updateShowAllLabel()
    {
        boolean allSelcted = true;
        for ( CalendarGroup group : groups )
        {
            if ( !group.checked )
            {
                allSelcted = false;
                break;
            }
        }
        allSelected = allSelcted;
        showAllButton.setText( allSelected ? R.string.calendar_hide_all : R.string.calendar_show_all );
    }


    private class CalendarGroupAdapter extends BaseExpandableListAdapter
    {
        @Override
        public Object getChild( int groupPosition, int childPosition )
        {
            return getChildItem( groupPosition, childPosition );
        }

        @Override
        public Object getGroup( int groupPosition )
        {
            return getGroupItem( groupPosition );
        }

        @Override
        public int getGroupCount()
        {
            return groups.size();
        }

        @Override
        public int getChildrenCount( int groupPosition )
        {
            return calendarsByGroup.get( groupPosition ).size();
        }

        public CalendarGroup getGroupItem( int groupPosition )
        {
            return groups.get( groupPosition );
        }

        public CalendarInfo getChildItem( int groupPosition, int childPosition )
        {
            return calendarsByGroup.get( groupPosition ).get( childPosition );
        }

        @Override
        public long getGroupId( int groupPosition )
        {
            return groupPosition;
        }

        @Override
        public long getChildId( int groupPosition, int childPosition )
        {
            // Example: group 2, child 5 gives id 20005; ids stay distinct while a group has fewer
            // than 10000 children.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are derived from positions, so they stay stable as long as the position layout
            // does.
            return true;
        }

        @Override
        public View getGroupView( final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
        {
            GroupViewHolder holder;
            // A new row is inflated with a holder of its child views; a recycled row reuses the
            // holder stored in its tag.
            if ( convertView == null )
            {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate( R.layout.calendar_group_title, null );
                holder = new GroupViewHolder();
                holder.nameView = ( TextView ) convertView.findViewById( R.id.tv_account_name );
                holder.checkBox = ( CheckedTextView ) convertView.findViewById( R.id.calendar_name );
                holder.colorView = ( ImageView ) convertView.findViewById( R.id.calendar_color );
            }
            else
            {
                holder = ( GroupViewHolder ) convertView.getTag();
            }
            holder.nameView.setText( getGroupItem( groupPosition ).groupName );
            holder.checkBox.setText( R.string.calendar_all );
            holder.checkBox.setChecked( getGroupItem( groupPosition ).checked );

            // Group rows keep the swatch's space but hide it, so their text lines up with the
            // calendar rows.
            holder.colorView.setVisibility( View.INVISIBLE );
            g.a( holder.checkBox, new View.OnClickListener()
            {
                @Override
                public void onClick( final View v )
                {
                    // With TalkBack on, the tapped checkbox is focused again and a focus event is
                    // sent 500 ms later, after the toggle has refreshed the list.
                    if ( DeviceUtils.isTalkBackEnabled() )
                    {
                        v.postDelayed( new Runnable()
                        {
                            @Override public void run()
                            {
                                v.requestFocus();
                                v.sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_FOCUSED );
                            }
                        }, 500 );
                    }
                    toggleGroup( groupPosition );
                    notifyDataSetChanged();
                }
            } );

            convertView.setTag( holder );
            return convertView;
        }

        @Override
        public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                  ViewGroup
                                          parent )
        {
            ChildViewHolder holder;
            if ( convertView == null )
            {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate( R.layout.calendar_group_item, null );
                holder = new ChildViewHolder();
                holder.colorView = ( ImageView ) convertView.findViewById( R.id.calendar_color );
                holder.checkBox = ( CheckedTextView ) convertView.findViewById( R.id.calendar_name );
            }
            else
            {
                holder = ( ChildViewHolder ) convertView.getTag();
            }
            CalendarInfo child = getChildItem( groupPosition, childPosition );
            // Adds a full alpha byte to the stored color; for example an RGB value 0x3366CC
            // becomes 0xFF3366CC, an opaque swatch.
            setCalendarColor( holder.colorView, child.color + 0xFF000000 );
            holder.checkBox.setText( child.displayName );
            holder.checkBox.setChecked( child.visible );
            convertView.setTag( holder );
            return convertView;
        }

        @Override
        public boolean isChildSelectable( int groupPosition, int childPosition )
        {
            return true;
        }


        private void setCalendarColor( ImageView colorView, int color )
        {
            try
            {
                // mutate() gives this view its own drawable state, so recoloring one swatch does
                // not change others that share the same background resource.
                Drawable background = colorView.getBackground();
                if ( background instanceof ShapeDrawable )
                {
                    ((ShapeDrawable) background.mutate()).getPaint().setColor( color );
                }
                else if ( background instanceof GradientDrawable )
                {
                    ((GradientDrawable) background.mutate()).setColor( color );
                }
                else if ( background instanceof ColorDrawable )
                {
                    ((ColorDrawable) background.mutate()).setColor( color );
                }
            }
            catch ( Exception e )
            {
                // Any failure is only logged, and the swatch keeps its previous color.
                Logger3.infoWithException( "[RC]SelectCalendarActivity", "FAIL TO SET CALENDAR COLOR", e );
            }
        }
    }

    private static class GroupViewHolder
    {
        TextView nameView;
        CheckedTextView checkBox;
        ImageView colorView;
    }

    private static class ChildViewHolder
    {
        ImageView colorView;
        CheckedTextView checkBox;
    }

    private static class CalendarGroup
    {
        public String groupName;
        /**
         * Groups start checked; applyCalendars then sets the flag from the visibility of their
         * calendars.
         */
        public boolean checked = true;
    }


    private class LoadCalendarsTask extends AsyncTask<Void, Void, List<CalendarInfo>>
    {
        /**
         * Filled on the background thread in loadCalendars and read on the UI thread in
         * applyCalendars.
         */
        private Set<Long> disabled;


        @Override
        protected List<CalendarInfo> doInBackground( Void... voids )
        {
            return loadCalendars( voids );
        }


        @Override
        protected void onPostExecute( List<CalendarInfo> result )
        {
            applyCalendars( result );
        }

        protected List<CalendarInfo> loadCalendars( Void... voids )
        {
            // Runs on the background thread, so reading settings and calendars stays off the UI
            // thread.
            CalendarSettings settings = new CalendarSettings( SelectCalendarActivity.this );
            disabled = settings.getIgnoreList();
            return CalendarManager.getCalendars( SelectCalendarActivity.this );
        }

        protected void applyCalendars( List<CalendarInfo> calendars )
        {
            // LinkedHashMap keeps accounts in the order first seen; calendars 1 (A), 2 (B), 3 (A)
            // give groups A [1, 3] and B [2].
            Map<String, List<CalendarInfo>> calendarsByAccount = new LinkedHashMap<String, List<CalendarInfo>>();
            if ( calendars != null )
            {
                for ( CalendarInfo calendar : calendars )
                {
                    // A calendar is shown unless its id is in the stored ignore list.
                    calendar.visible = !disabled.contains( calendar.id );
                    if ( calendarsByAccount.containsKey( calendar.accountName ) )
                    {
                        calendarsByAccount.get( calendar.accountName ).add( calendar );
                    }
                    else
                    {
                        List<CalendarInfo> groups = new ArrayList<CalendarInfo>();
                        groups.add( calendar );
                        calendarsByAccount.put( calendar.accountName, groups );
                    }
                }
            }
            // With a null result both lists end up empty and the list shows only the header.
            calendarsByGroup.clear();
            groups.clear();
            for ( String account : calendarsByAccount.keySet() )
            {
                List<CalendarInfo> calendars1 = calendarsByAccount.get( account );
                CalendarGroup group = new CalendarGroup();
                group.groupName = account;
                boolean allGroupChildrenVisible = true;
                if ( calendars1 != null )
                {
                    for ( CalendarInfo calendar : calendars1 )
                    {
                        if ( !calendar.visible )
                        {
                            allGroupChildrenVisible = false;
                            break;
                        }
                    }
                    group.checked = allGroupChildrenVisible;
                }
                else
                {
                    group.checked = false;
                }
                groups.add( group );
                calendarsByGroup.add( calendars1 );
            }
            // After rebuilding, the header, the list and the expansion of every group are
            // refreshed, since group clicks never expand them.
            if ( adapter != null && calendarList != null )
            {
                updateShowAllLabel();
                adapter.notifyDataSetChanged();
                for ( int i = 0; i < adapter.getGroupCount(); i++ )
                {
                    calendarList.expandGroup( i );
                }
            }
        }
    }
}
