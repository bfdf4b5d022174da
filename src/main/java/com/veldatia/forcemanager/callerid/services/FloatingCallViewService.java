/*
 * Runs the floating caller-ID card as an Android service. The static start helpers launch the
 * service, as a foreground service on Android O and later. If the service is already running, they
 * instead forward the incoming number as a broadcast. Each start command or incoming-call
 * broadcast hands the number to PresenterFloatingView, which requests the contact info; whether a
 * request went out is stored in busy. The answer arrives as a RECEIVED_CALL_ACTION broadcast
 * carrying JSON, and setData turns it into the card and its logos. Ended calls release busy, and
 * every call event starts a timer that stops the service unless the user has clicked the card.
 */
package com.veldatia.forcemanager.callerid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.activites.InvisibleActivity;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;
import com.veldatia.forcemanager.callerid.utils.Settings;
import com.veldatia.forcemanager.callerid.utils.Util;

public class FloatingCallViewService extends BaseFloatingViewService implements FloatingCallViewServiceView, View.OnClickListener {

    private ImageView icon;
    private ImageView openDetail;
    private TextView number;
    private TextView title;
    private TextView desc;
    private TextView desc2;
    private SwitchCompat disabled;
    private TextView disabledText;
    private RelativeLayout layoutDetail;
    private View loading;
    private View actionViews;
    private TextView actionViewAction;
    private ImageView smallIcon;
    private ImageView collapseView;
    private View settings;
    private BroadcastReceiver broadCast;
    private ContactInfo data;
    /**
     * Created with this service as its view, so the presenter's hide() calls come back to this
     * card; it also remembers the number last looked up.
     */
    private PresenterFloatingView presenter = new PresenterFloatingView(this);
    /**
     * True from the moment a lookup is sent until setData receives the answer or the call ends.
     * While it is true, onStartCommand and incoming-call broadcasts skip new lookups.
     */
    private boolean busy = false;
    /**
     * Delay before the auto-stop check runs: 10000 ms, which is 10 seconds.
     */
    private int TIME_TO_HIDE_MILLIS = 10000;
    /**
     * Only starts the service when it is not running; unlike the overload that takes a number, it
     * does nothing if the service is already up.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        if (!FloatingCallViewService.IS_RUNNING) {
            intent.setClass(context, FloatingCallViewService.class);
            startServiceOnVersionChange(context, intent);
        }
    }

    /**
     * The ACTION_BOOT_COMPLETED extra makes configVisibility keep the card hidden. SendDataJob is
     * scheduled even when the settings check skips the service start.
     */
    public static void startBoot(Context context) {
        Intent intent = new Intent(context, FloatingCallViewService.class);
        intent.putExtra(Intent.ACTION_BOOT_COMPLETED, true);
        startServiceOnVersionChange(context, intent);
        SendDataJob.scheduleJob(context);
    }

    /**
     * Starts nothing unless both floating-call settings allow it. If the platform refuses the
     * start with IllegalStateException, the start is retried through startOnError.
     */
    private static void startServiceOnVersionChange(Context context, Intent intent) {
        if (Settings.allowFloatingCallPermission(context) && Settings.isShowFloatingCallPermissionEnabled(context))
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else
                    context.startService(intent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                startOnError(context, intent);
            }
    }

    /**
     * When the service is running, the number is sent as an INCOMING_CALL_ACTION broadcast
     * restricted to this app's package, which the receiver from prepareBroadCast handles.
     * Otherwise the number travels in the start intent and onStartCommand reads it.
     */
    public static void start(Context context, String number) {
        Intent intent = new Intent();
        intent.putExtra("incoming_number", number);
        if (!FloatingCallViewService.IS_RUNNING) {
            intent.setClass(context, FloatingCallViewService.class);
            startServiceOnVersionChange(context, intent);
        } else {
            intent.putExtra("incoming_number", number);
            intent.setAction(PhoneStateReceiver.INCOMING_CALL_ACTION);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Opens InvisibleActivity first and then retries the same service start with the same intent.
     */
    private static void startOnError(Context context, Intent intent) {
        context.startActivity(new Intent(context, InvisibleActivity.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else
            context.startService(intent);
    }

    @Override
    public void onCreate() {
        // The receiver registered here is unregistered in onDestroy, so each service instance
        // registers it once.
        prepareBroadCast();
        super.onCreate();
        Log.d(FloatingCallViewService.class.getSimpleName(), "----> CreatingService");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // When a lookup is pending, the whole intent is ignored, including any number it carries.
        if (!busy) {
            Log.d(FloatingCallViewService.class.getSimpleName(), "----> onStartCommand");
            configVisibility(intent);
            loading.setVisibility(View.VISIBLE);
            // getInfo returns false for a missing or empty number, after hiding the card, so busy
            // stays false and the next call can start a lookup.
            busy = presenter.getInfo(intent, getBaseContext());
        } else {
            Log.d(FloatingCallViewService.class.getSimpleName(), "----> IS NOT RUNNING");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void configViews() {
        super.configViews();
        icon = findViewById(R.id.logo_type_floating_call);
        openDetail = findViewById(R.id.logo_open_detail_floating_call);
        layoutDetail = findViewById(R.id.layout_detail);
        smallIcon = findViewById(R.id.collapsed_iv);
        loading = findViewById(R.id.loading_floating_call);
        final ProgressBar pb = findViewById(R.id.progressBar_floating_call);
        number = findViewById(R.id.number_floating_call);
        disabledText = findViewById(R.id.disabled_text_floating_call);
        disabled = findViewById(R.id.disable_floating_call);
        title = findViewById(R.id.title_floating_call);
        desc = findViewById(R.id.desc_floating_call);
        desc2 = findViewById(R.id.desc_floating_call_2);
        actionViews = findViewById(R.id.actions_floating);
        collapseView = findViewById(R.id.collapsed_iv);
        settings = findViewById(R.id.open_settings_floating);
        actionViewAction = findViewById(R.id.open_action_floating);
        actionViews.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
        disabled.setVisibility(View.GONE);
        disabledText.setVisibility(View.GONE);
        // Consumes every touch and flips the checked state only on ACTION_UP, so the switch
        // toggles once per tap without its own default handling.
        disabled.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                disabled.setChecked(!disabled.isChecked());
            }
            return true;
        });
        // SRC_IN keeps the spinner's shape and replaces its color with the orange resource.
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.FmOrange), PorterDuff.Mode.SRC_IN);
    }

    private void prepareBroadCast() {
        broadCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts matched by the filter always carry one of the three actions, so
                // getAction is set here.
                if (intent.getAction().equalsIgnoreCase(PhoneStateReceiver.RECEIVED_CALL_ACTION)) {
                    String contactInfo = intent.getStringExtra("contactInfo");
                    // The lookup result arrives as JSON in the contactInfo extra, and Gson maps it
                    // onto ContactInfo.
                    ContactInfo info = new Gson().fromJson(contactInfo, ContactInfo.class);
                    setData(info);
                } else if (checksForNumberChangesAndOpensCard(intent))
                    requestNewInfoAndOpenCard(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PhoneStateReceiver.RECEIVED_CALL_ACTION);
        filter.addAction(PhoneStateReceiver.INCOMING_CALL_ACTION);
        filter.addAction(PhoneStateReceiver.ENDED_CALL_ACTION);
        registerReceiver(broadCast, filter);
    }

    /**
     * Returns false only when no lookup is pending and the broadcast's number equals, ignoring
     * case, the presenter's last number. In that case the existing card is expanded instead of
     * reloaded. Example: the presenter holds "600111222" and the broadcast carries "600111222", so
     * the card expands and no new lookup starts. This check runs for both incoming-call and
     * ended-call broadcasts.
     */
    private boolean checksForNumberChangesAndOpensCard(Intent intent) {
        if (!busy && intent != null) {
            String presentNumber = presenter.getNumber();
            String newNumber = intent.getStringExtra("incoming_number");
            if (!TextUtils.isEmpty(presentNumber) && !TextUtils.isEmpty(newNumber)) {
                if (presentNumber.equalsIgnoreCase(newNumber)) {
                    expand();
                    actionViews.setVisibility(View.GONE);
                    Log.d(FloatingCallViewService.class.getSimpleName(), "----> Ignore...");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Boot-start intents and null intents always hide the card. Other intents hide it only when a
     * number is already displayed from an earlier call.
     */
    private void configVisibility(Intent intent) {
        if (intent != null && !intent.getBooleanExtra(Intent.ACTION_BOOT_COMPLETED, false)) {
            if (!TextUtils.isEmpty(number.getText()))
                hide();
        } else
            hide();
    }

    /**
     * Resets the card to the accept icon and empty texts, so the previous caller's details are not
     * shown while the next lookup runs.
     */
    private void clearView() {
        icon.setImageResource(R.drawable.accept_48dp);
        number.setText("");
        title.setText("");
        desc.setText("");
        desc2.setText("");
        actionViews.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        Log.d(FloatingCallViewService.class.getSimpleName(), "----> onDestroy");
        // Pairs with registerReceiver in prepareBroadCast.
        unregisterReceiver(broadCast);
        super.onDestroy();
    }

    /**
     * The spinner and the collapsed icon swap places; hideLoading reverses the swap.
     */
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
        collapseView.setVisibility(View.INVISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
        collapseView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getCloseViewId() {
        return R.id.close_floating_call;
    }

    @Override
    protected int getViewRcs() {
        return R.layout.layout_floating_base_widget;
    }

    @Override
    protected int getCollapseButtonId() {
        return R.id.collapse_view_floating_call;
    }

    public void hide() {
        super.hide();
    }

    /**
     * Closing through the presenter's interface only hides the card; the service keeps running.
     */
    @Override
    public void close() {
        hide();
    }

    @Override
    public void setData(ContactInfo info) {
        this.data = info;
        busy = false;
        loading.setVisibility(View.GONE);
        Log.d(FloatingCallViewService.class.getSimpleName(), "----> SettingData");
        // Listeners are attached again on every call because the USER branch below removes the
        // layout's listener.
        openDetail.setOnClickListener(this);
        layoutDetail.setOnClickListener(this);
        if (info.isUnknown()) {
            hide();
            openDetail.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            disabled.setVisibility(View.VISIBLE);
            disabledText.setVisibility(View.VISIBLE);
            disabled.setChecked(false);
            number.setText(info.getNumber());
            title.setText(R.string.key_label_unknown);
            desc.setText("");
            desc2.setText("");
        } else {
            show();
            expand();
            disabled.setVisibility(View.GONE);
            disabledText.setVisibility(View.GONE);
            openDetail.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            setVisibleCollapseButton(View.VISIBLE);
            number.setText(info.getNumber());
            title.setText(info.getContactName());
            desc.setText(info.getCompanyName());
            desc2.setText(info.getCompanyNameBelow());
            // User entries get no detail screen, so both the arrow and the layout tap are
            // disabled.
            if (info.getType() == PresenterFloatingView.Type.USER) {
                openDetail.setVisibility(View.GONE);
                layoutDetail.setOnClickListener(null);
            }
        }
        // requestLogo does nothing for unknown numbers.
        requestLogo(info, this);
    }

    @Override
    public void onClick(View v) {
        // Any click sets this flag, which keeps the pending auto-stop timer from stopping the
        // service.
        hasInteracted = true;
        switch (v.getId()) {
            // No break here: tapping the layout does the same as tapping the detail arrow.
            case R.id.layout_detail:

            case R.id.logo_open_detail_floating_call:
                openDetail(data);
                break;
        }
    }

    /**
     * Does nothing when the type is null. Otherwise the card collapses unless a lookup is pending,
     * and contacts and companies open their detail screen by sqlId; USER opens nothing.
     */
    private void openDetail(ContactInfo data) {
        if (data.getType() != null) {
            if (!busy)
                collapse();
            switch (data.getType()) {
                case USER:
                    break;
                case CONTACT:
                    presenter.openContactDetail(getBaseContext(), data.getSqlId());
                    break;
                case COMPANY:
                    presenter.openCompanyDetail(getBaseContext(), data.getSqlId());
                    break;
            }
        }
    }

    /**
     * The same logo goes into both the expanded icon and the small collapsed icon.
     */
    private void requestLogo(ContactInfo info, Context context) {
        if (!info.isUnknown()) {
            getLogo(info, context, getIconView());
            getLogo(info, context, getSmallIconView());
        }
    }

    /**
     * Each type passes its own background and letter colors and flags to Util.setIconOrLetters.
     * USER passes its id where the other types pass their logo.
     */
    private void getLogo(ContactInfo info, Context context, ImageView iconView) {
        Log.d(FloatingCallViewService.class.getSimpleName(), "----> getLogo");
        switch (info.getType()) {
            case USER:
                Util.setIconOrLetters(context, info.getId(), iconView, context.getResources().getColor(R.color.FMColorGrey), info.getLetters(),
                        1, context.getResources().getColor(android.R.color.white), getDefIcon(info), true, true);
                break;
            case CONTACT:
                Util.setIconOrLetters(context, info.getLogo(), iconView, context.getResources().getColor(android.R.color.white), info.getLetters(),
                        1, context.getResources().getColor(R.color.FmOrange), getDefIcon(info), true, false);
                break;
            case COMPANY:
                Util.setIconOrLetters(context, info.getLogo(), iconView, context.getResources().getColor(R.color.FMColorGrey), info.getLetters(),
                        1, context.getResources().getColor(android.R.color.white), getDefIcon(info), false, false);
                break;
        }
    }

    private int getDefIcon(ContactInfo info) {
        switch (info.getType()) {
            case USER:
                return R.drawable.placeholder_user_40px;
            case CONTACT:
                return R.drawable.placeholder_contact_40px;
            case COMPANY:
                return R.drawable.placeholder_account_40px;
        }
        // Reached by no current Type value, since each of the three returns inside the switch.
        return R.drawable.placeholder_photo_40px;
    }

    @Override
    public ImageView getIconView() {
        return icon;
    }

    @Override
    public ImageView getSmallIconView() {
        return smallIcon;
    }

    /**
     * This view shows no action bar for contact, contact-and-company or company results.
     */
    @Override
    public void setUpContactActionsViews(ResultPhoneInfo info) {

    }

    @Override
    public void setUpContactAndCompanyActionsViews(ResultPhoneInfo info) {

    }

    @Override
    public void setUpCompanyActionsViews(ResultPhoneInfo info) {

    }

    /**
     * Shows the action bar with an empty label.
     */
    @Override
    public void setUpUserActionsViews(ResultPhoneInfo info) {
        actionViews.setVisibility(View.VISIBLE);
        actionViewAction.setText("");
    }

    @Override
    public void setUpHideActionsViews() {
        actionViews.setVisibility(View.GONE);
    }

    @Override
    public void setUpUnknown(ResultPhoneInfo info) {
        actionViews.setVisibility(View.GONE);
    }

    @Override
    public void collapse() {
        super.collapse();
    }

    /**
     * A background thread sleeps TIME_TO_HIDE_MILLIS (10 s) and then posts to a Handler bound to
     * the thread that called this method. There the service is stopped unless the card was clicked
     * in the meantime. Each call starts its own independent timer.
     */
    private void configureCounterToCloseAfterTenSeconds() {
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                Thread.sleep(TIME_TO_HIDE_MILLIS);
                handler.post(() -> {
                    if (!hasInteracted) {
                        // Clearing IS_RUNNING makes the next start() launch the service again
                        // instead of broadcasting to this stopped instance.
                        IS_RUNNING = false;
                        stopSelf();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * For an incoming call with no lookup pending, the old card is hidden and cleared and the
     * presenter's number is reset before the new lookup. For an ended call, only busy is released.
     */
    private void requestNewInfoAndOpenCard(Intent intent) {
        Log.d(FloatingCallViewService.class.getSimpleName(), "----> ON_RECEIVE");
        if (intent.getAction().equalsIgnoreCase(PhoneStateReceiver.INCOMING_CALL_ACTION)) {
            if (!busy) {
                hide();
                busy = true;
                clearView();
                presenter.clear();
                Log.d(FloatingCallViewService.class.getSimpleName(), "----> onCallReceived");
                loading.setVisibility(View.VISIBLE);
                busy = presenter.getInfo(intent, getBaseContext());
                actionViews.setVisibility(View.GONE);
            } else
                Log.d(FloatingCallViewService.class.getSimpleName(), "----> Busy");
        } else if (intent.getAction().equalsIgnoreCase(PhoneStateReceiver.ENDED_CALL_ACTION)) {
            busy = false;
            Log.d(FloatingCallViewService.class.getSimpleName(), "----> onCallEnded");
        }
        // Runs for every broadcast that reaches this method, so an incoming call also gets a
        // 10-second auto-stop unless the card is clicked.
        configureCounterToCloseAfterTenSeconds();
    }
}
