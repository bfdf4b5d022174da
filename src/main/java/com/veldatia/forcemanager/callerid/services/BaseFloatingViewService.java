/*
 * Base for services that show a draggable overlay window above other apps. onCreate promotes the
 * service to the foreground on Android O and later, sets IS_RUNNING, and calls configViews.
 * configViews inflates the subclass layout from getViewRcs, adds it to the WindowManager at the
 * saved position, wires the close, collapse, open-app and drag handlers, then hides it. Subclasses
 * override the id getters and call show, hide, expand and collapse. onDestroy saves the position
 * and removes the window.
 */
package com.veldatia.forcemanager.callerid.services;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.managers.FMNotificationManager;
import com.veldatia.forcemanager.callerid.utils.Settings;

public abstract class BaseFloatingViewService extends Service {
    private WindowManager mWindowManager;
    private View mFloatingView;
    private WindowManager.LayoutParams params;
    private View collapsedView;
    private View expandedView;
    private ImageView collapse;
    /**
     * Static flag shared with other code. It is set true on create and on start, and false on a
     * close tap or on destroy.
     */
    public static boolean IS_RUNNING = false;
    /**
     * Set only when the user taps the collapse button; subclasses can read it.
     */
    protected boolean hasInteracted = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android requires a service started with startForegroundService to call
            // startForeground promptly; notification id 1 is used.
            Notification notification = FMNotificationManager.getInstance().getNotificationBuild(this, getString(R.string.app_name), "v1.6", null,null).build();
            startForeground(1, notification);
        }
        IS_RUNNING = true;
        configViews();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IS_RUNNING = true;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These run when this service is used as a Context to start a service; the flag is set
     * whichever service the intent names.
     */
    @Override
    public ComponentName startForegroundService(Intent service) {
        IS_RUNNING = true;
        return super.startForegroundService(service);
    }

    @Override
    public ComponentName startService(Intent service) {
        IS_RUNNING = true;
        return super.startService(service);
    }

    /**
     * Searches the floating view, not an activity, so it only works after configViews has inflated
     * mFloatingView in onCreate.
     */
    public <T extends View> T findViewById(int id) {
        return mFloatingView.findViewById(id);
    }

    /**
     * Layout resource inflated in configViews. It must contain root_container and close_btn, and
     * by default collapse_view and expanded_container.
     */
    protected abstract int getViewRcs();

    protected void hide(){
        mFloatingView.setVisibility(View.GONE);
    }

    protected void show(){
        mFloatingView.setVisibility(View.VISIBLE);
    }

    protected void configViews() {
//        Presenter floating widget
        mFloatingView = LayoutInflater.from(this).inflate(getViewRcs(), null);
//        Window type depends on the Android version
        int LAYOUT_FLAG;
        // The second if overrides the first: exactly M gives TYPE_SYSTEM_ALERT, below M gives
        // TYPE_SYSTEM_ERROR, above M gives TYPE_APPLICATION_OVERLAY. For example, SDK 26 gives the
        // overlay type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        //Layout params for the overlay window.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

//        Specify the presenter position
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Get the Screen Metrics
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // Get the Screen Height.
        int screenHeight = metrics.heightPixels;
        params.gravity = Gravity.TOP;
        // With gravity TOP, y is measured from the top of the screen. If nothing is saved, x is 0
        // and y is a third of the height; a 1920 px screen gives y 640.
        params.x = Settings.getXFloatingWindows(getBaseContext(), 0);
        params.y = Settings.getYFloatingWindows(getBaseContext(), screenHeight / 3);

//        We add it to the view.
        mWindowManager.addView(mFloatingView, params);

//        Close button (remove the service and the View)
        collapsedView = mFloatingView.findViewById(getCollapseViewId());
        expandedView = mFloatingView.findViewById(getExpandedViewId());
        ImageView closeButtonCollapsed = mFloatingView.findViewById(getCloseViewId());
        // The close button only stops the service; onDestroy then saves the position and removes
        // the window.
        closeButtonCollapsed.setOnClickListener(v -> {
            IS_RUNNING = false;
            stopSelf();
        });

        // -1 means the subclass has no such button, which is the default for both getters;
        // collapse then stays null and setVisibleCollapseButton does nothing.
        if (getCollapseButtonId() != -1) {
            collapse = mFloatingView.findViewById(getCollapseButtonId());
            collapse.setOnClickListener(v -> {
                collapse();
                hasInteracted = true;
            });
        }
        if (getOpenAppId() != -1) {
            ImageView openApp = mFloatingView.findViewById(getOpenAppId());
            // The open-app button only hides the overlay; the service keeps running.
            openApp.setOnClickListener(v -> hide());
        }

        //Drag and move presenter
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // Fields hold the start of one gesture across its DOWN, MOVE and UP events.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The start is recorded so MOVE computes the position as start plus finger
                        // offset, instead of adding up small steps.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);
                        // A small movement counts as a tap
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            if (isViewCollapsed()) {
                                expand();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are screen based, so moving the window does not change
                        // the measured offset.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }
        });
        // The overlay starts hidden; a subclass must call show to display it.
        hide();
    }

    protected int getExpandedViewId() {
        return R.id.expanded_container;
    }

    protected int getCollapseViewId() {
        return R.id.collapse_view;
    }

    protected int getOpenAppId() {
        return -1;
    }

    protected int getCollapseButtonId() {
        return -1;
    }

    protected int getCloseViewId(){
        return R.id.close_btn;
    }

    protected void expand() {
        // If the layout lacks either view, the lookup gave null, and the resulting exception is
        // printed rather than thrown; collapse below behaves the same.
        try {
            collapsedView.setVisibility(View.GONE);
            expandedView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void collapse() {
        try {
            collapsedView.setVisibility(View.VISIBLE);
            expandedView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isViewCollapsed() {
        // A missing floating view counts as collapsed. Otherwise this reads the visibility of the
        // view with id collapse_view.
        return mFloatingView == null || mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
    }

    protected void setVisibleCollapseButton(int visibility){
        if (collapse != null){
            collapse.setVisibility(visibility);
        }
    }
    @Override
    public void onDestroy() {
        // Subclass hook runs first, before the flag is cleared and the window is removed.
        detachContentObservers();
        IS_RUNNING = false;
        // params is only null if configViews never ran. The saved x and y are read back by the
        // Settings getters in configViews the next time the service is created.
        if (params != null) {
            Settings.saveXYFloatingWindows(getBaseContext(), params.x, params.y);
        }
        super.onDestroy();
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }

    /**
     * Does nothing here; subclasses override it to release what they registered.
     */
    protected void detachContentObservers(){
    }
}
