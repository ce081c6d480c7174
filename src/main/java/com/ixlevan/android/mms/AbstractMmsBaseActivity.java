/*
 * Provides a base activity that builds every screen inside a shared base layout. onCreate inflates
 * that layout, optionally adds an app bar, sets the toolbar as the support action bar with Up
 * enabled, and finds the content container. The overridden setContentView later inflates subclass
 * layouts into that container, so subclasses must call it only after super.onCreate. A floating
 * action button is inflated from a stub on the first showFab call and sends its clicks to
 * onFabClick. Home/Up is turned into back navigation, and any showing progress dialog is dismissed
 * on destroy.
 */
package com.ixlevan.android.mms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.fab.FloatingButtonControl;
import com.ixlevan.android.mms.fab.OnFabClickListener;

/**
 * Base activity with an optional app bar, a toolbar and a floating action button.
 */
public abstract class AbstractMmsBaseActivity extends AppCompatActivity {
    private static final String TAG = AbstractMmsBaseActivity.class.getSimpleName();
    private FloatingButtonControl fab;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private boolean progressShowing;
    private AppBarLayout appBarLayout;
    /**
     * Holds subclass content below the app bar. It stays null until initContentContainer runs in
     * onCreate, so an earlier setContentView would inflate the layout without attaching it
     * anywhere.
     */
    private ViewGroup contentContainer;

    static {
        // AppDynamics instrumentation flag
        try {
            if (!com.appdynamics.eumagent.runtime.b_2.a) {
                com.appdynamics.eumagent.runtime.b_2.a = true;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g.a(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        // Calls the superclass version directly because this class's own setContentView inflates
        // into the content container, which does not exist yet at this point.
        super.setContentView(getBaseLayoutId());
        // The app bar is added before initToolbar so that a toolbar inside the inflated app bar
        // layout can already be found by findViewById.
        initAppBar();
        initToolbar();
        initContentContainer();
        // A caller can set the screen title through the K_S_TITLE extra. Without that extra, the
        // default title stays.
        applyTitleExtra(getIntent());
    }

    @Override
    public void setContentView(int layoutResID) {
        // With a non-null parent, inflate attaches the layout to the container, so subclass views
        // sit inside the base layout instead of replacing it.
        getLayoutInflater().inflate(layoutResID, contentContainer);
    }

    protected int getBaseLayoutId() {
        return R.layout.base_activity;
    }

    protected int getAppBarLayoutId() {
        // By default, add AppBarView to the activities.
        // If toolbar is not needed, override the method and return 0.
        return R.layout.base_app_bar_view;
    }

    private void initAppBar() {
        int appBarId = getAppBarLayoutId();
        CoordinatorLayout rootView = (CoordinatorLayout) findViewById(R.id.root_view);
        // Any id of 0 or less skips the app bar, and the root then stops fitting system windows.
        if (appBarId > 0) {
            // Inflating with attachToRoot false gives the view the coordinator's layout params
            // without adding it. The next line then adds it at index 0 so it comes first among the
            // root's children.
            appBarLayout = (AppBarLayout) getLayoutInflater().inflate(appBarId, rootView, false);
            rootView.addView(appBarLayout, 0);
            rootView.setFitsSystemWindows(true);
        } else {
            rootView.setFitsSystemWindows(false);
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, no support action bar is set and the field stays null,
        // which getToolbar then returns.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setHomeButtonEnabled(true);
        }
    }

    private void initContentContainer() {
        contentContainer = (ViewGroup) findViewById(R.id.content_container_view);
    }

    private void applyTitleExtra(Intent intent) {
        if (intent != null && intent.hasExtra("K_S_TITLE")) {
            setTitle(intent.getStringExtra("K_S_TITLE"));
        }
    }

    protected final Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * If true, the HomeUp click is not handled as back navigation.
     */
    private boolean shouldInterceptHomeUp() {
        // Because this returns false, onOptionsItemSelected always handles Home/Up as back
        // navigation.
        return false;
    }

    private void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(enabled);
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    protected void onStart() {
        g.a(this);
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // android.R.id.home is the Up arrow enabled by setHomeButtonEnabled. It is routed to
            // onBackPressed so that Up behaves like Back.
            case android.R.id.home:
                if (!shouldInterceptHomeUp()) {
                    onBackPressed();
                    ret = true;
                } else {
                    ret = super.onOptionsItemSelected(item);
                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The flag is cleared even when no dialog exists or the dialog is already hidden.
        progressShowing = false;
    }

    @Override
    protected void onDestroy() {
        g.e(this);
        // Dismissing before super.onDestroy keeps a showing dialog from staying attached to a
        // destroyed activity's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    //region Fab methods

    protected void showFab(int resId, Drawable icon) {
        // A ViewStub can be inflated only once. The first call chooses the layout with resId, and
        // later calls ignore resId and only change the icon.
        if (fab == null) {
            ViewStub fabStub = (ViewStub) findViewById(R.id.stub_fab_view);
            fabStub.setLayoutResource(resId);
            // inflate replaces the stub with the layout's root view, which must implement
            // FloatingButtonControl for this cast to succeed.
            fab = (FloatingButtonControl) fabStub.inflate();
            fab.setOnFabClickListener(new OnFabClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractMmsBaseActivity.this.onFabClick();
                }
            });
        }
        updateFab(icon);
    }

    protected void onFabClick() {
    }

    /**
     * Change FAB icon.
     *
     * @param icon If not null, the FAB will be shown.
     *             If null, the FAB will be made invisible.
     */
    private void updateFab(Drawable icon) {
        if (fab != null) {
            fab.setImageDrawable(icon);
            // A null icon sets the button to GONE, so it takes no layout space.
            fab.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        } else {
            Logger.error(TAG, "mFab is not inflated yet.");
        }
    }

    protected void setFabEnabled(boolean enabled) {
        // Does nothing before showFab has inflated the button.
        if (fab != null) {
            fab.setEnabled(enabled);
        }
    }

    protected FloatingButtonControl getFab() {
        return fab;
    }

    //endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        g.a(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        g.a(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        g.c(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        g.f(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        g.b(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        g.d(this);
        super.onStop();
    }
}
