/*
 * Exercises the floating caller card service under Robolectric. A card is started for a number,
 * and then the companion app's answer to the getInfo request is delivered through
 * FloatingViewActionsReceiver. The tests check what the card shows, how it collapses, expands,
 * moves and closes, and that it stops after an ended call. They also check that a boot start
 * schedules the sync and that a refused foreground start recovers through InvisibleActivity.
 * startFor sets the controller and service fields that every view helper reads, so it must run
 * before them. setUp resets the static running flag and allows overlays.
 */
package com.veldatia.forcemanager.callerid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.evernote.android.job.JobManager;
import com.veldatia.forcemanager.callerid.AppHarness;
import com.veldatia.forcemanager.callerid.R;
import com.veldatia.forcemanager.callerid.activites.InvisibleActivity;
import com.veldatia.forcemanager.callerid.jobs.SendDataJob;
import com.veldatia.forcemanager.callerid.receivers.FloatingViewActionsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingCallViewServiceTest {

    private static final String GET_INFO = "com.forcemanager.floating.view.actions.getInfo";
    private static final String CONTACT_DETAIL = "com.forcemanager.floating.view.actions.openContactDetail";
    private static final String COMPANY_DETAIL = "com.forcemanager.floating.view.actions.openCompanyDetail";
    /**
     * A contact answer with names for the title and description lines, the number, two letters,
     * the entity type, and the sqlId that detail requests send back as idEntity.
     */
    private static final String CONTACT = "{\"contactName\":\"Ana Ruiz\",\"companyName\":\"Acme\",\"companyNameBelow\":\"Madrid\","
            + "\"number\":\"600111222\",\"letters\":\"AR\",\"type\":\"CONTACT\",\"sqlId\":42}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingCallViewService> controller;
    private FloatingCallViewService service;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // IS_RUNNING is static, so a card left running by an earlier test would otherwise still
        // count as running.
        BaseFloatingViewService.IS_RUNNING = false;
    }

    /** Starts the card for a number as PhoneStateReceiver does, and Android runs the service. */
    private void startFor(String number) {
        FloatingCallViewService.start(app, number);
        // Building the service from the intent that start() queued lets its extras, such as the
        // number, reach onStartCommand.
        controller = Robolectric.buildService(FloatingCallViewService.class, shadowOf(app).getNextStartedService());
        service = controller.create().startCommand(0, 1).get();
    }

    /** The companion app answers the getInfo request. */
    private void answer(String contactInfo) {
        // The explicit component makes the broadcast reach FloatingViewActionsReceiver without any
        // action.
        Intent answer = new Intent().setComponent(new ComponentName(app, FloatingViewActionsReceiver.class));
        app.sendBroadcast(answer.putExtra("contactInfo", contactInfo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String number) {
        app.sendBroadcast(new Intent(action).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return service.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) service.findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        // Events go to root_container, the same view whose window position windowPlace reads; the
        // meta state is 0.
        service.findViewById(R.id.root_container).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private WindowManager.LayoutParams windowPlace() {
        // The params are cast to window params, so x and y give the card's position on screen.
        return (WindowManager.LayoutParams) service.findViewById(R.id.root_container).getLayoutParams();
    }

    @Test
    public void showsTheContactThatTheCompanionAppGivesForTheNumber() {
        startFor("600111222");
        assertEquals("ForceManager", shadowOf(service).getLastForegroundNotification().getChannelId());
        // Until the companion app answers, the card stays hidden and only the loading view shows.
        assertEquals(View.GONE, visibility(R.id.root_container));
        assertEquals(View.VISIBLE, visibility(R.id.loading_floating_call));
        assertEquals("600111222", AppHarness.sentToCompanions(GET_INFO).get(0).getStringExtra("incomingNumber"));

        answer(CONTACT);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast, sent once the answer arrives, is limited to this app's own package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        assertEquals(View.VISIBLE, visibility(R.id.root_container));
        assertEquals(View.VISIBLE, visibility(R.id.expanded_container));
        assertEquals(View.GONE, visibility(R.id.loading_floating_call));
        // The four texts are joined so one comparison covers the number, the contact name, the
        // company name and the line below it.
        assertEquals("600111222 Ana Ruiz Acme Madrid", text(R.id.number_floating_call) + " " + text(R.id.title_floating_call)
                + " " + text(R.id.desc_floating_call) + " " + text(R.id.desc_floating_call_2));
        assertTrue(((ImageView) service.findViewById(R.id.logo_type_floating_call)).getDrawable() instanceof TextDrawable);

        service.findViewById(R.id.layout_detail).performClick();
        // One tap on the detail area yields three openContactDetail broadcasts to the companions,
        // the first carrying sqlId 42 as idEntity.
        assertEquals(3, AppHarness.sentToCompanions(CONTACT_DETAIL).size());
        assertEquals(42, AppHarness.sentToCompanions(CONTACT_DETAIL).get(0).getLongExtra("idEntity", 0));
    }

    @Test
    public void collapsesExpandsMovesAndClosesAndReusesItsPlace() {
        startFor("600111222");
        answer(CONTACT);
        DisplayMetrics screen = new DisplayMetrics();
        service.getSystemService(WindowManager.class).getDefaultDisplay().getMetrics(screen);
        assertEquals(0, windowPlace().x);
        // A new card starts at the left edge, a third of the way down the screen.
        assertEquals(screen.heightPixels / 3, windowPlace().y);

        service.findViewById(R.id.collapse_view_floating_call).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.collapse_view));
        assertEquals(View.GONE, visibility(R.id.expanded_container));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A drag of 30 px right and 60 px down moves the window by the same amounts: x goes from 0
        // to 30 and y from h/3 to h/3 + 60. The card stays collapsed afterwards.
        touch(MotionEvent.ACTION_MOVE, 130, 160);
        touch(MotionEvent.ACTION_UP, 130, 160);
        assertEquals(30, windowPlace().x);
        assertEquals(screen.heightPixels / 3 + 60, windowPlace().y);
        assertEquals(View.GONE, visibility(R.id.expanded_container));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of only 4 px across and 3 px up counts as a tap rather than a drag, and it
        // expands the card again.
        touch(MotionEvent.ACTION_UP, 104, 97);
        assertEquals(View.VISIBLE, visibility(R.id.expanded_container));

        controller.destroy();
        // Destroying the service clears the running flag, so a later start is not treated as a
        // card already running.
        assertFalse(BaseFloatingViewService.IS_RUNNING);
        startFor("600111222");
        // The restarted card reappears where the drag left it, so the position outlives the
        // service instance.
        assertEquals(30, windowPlace().x);
        assertEquals(screen.heightPixels / 3 + 60, windowPlace().y);
        service.findViewById(R.id.close_floating_call).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownNumbersStayHiddenAndOnlyANewNumberAsksAgain() {
        startFor("600111222");
        answer("{\"number\":\"600111222\"}");
        // An answer with only the number is treated as unknown, and the card stays hidden.
        assertEquals(View.GONE, visibility(R.id.root_container));

        broadcast(PhoneStateReceiver.INCOMING_CALL_ACTION, "600111222");
        assertEquals(View.VISIBLE, visibility(R.id.expanded_container));
        // The same number again shows the card expanded. The getInfo count stays at the three sent
        // at start, so no new request is made.
        assertEquals(3, AppHarness.sentToCompanions(GET_INFO).size());

        broadcast(PhoneStateReceiver.INCOMING_CALL_ACTION, "600999888");
        // A different number clears the number text and sends a new request, taking the count from
        // 3 to 6; the newest, at index 5, carries the new number.
        assertEquals("", text(R.id.number_floating_call));
        assertEquals(6, AppHarness.sentToCompanions(GET_INFO).size());
        assertEquals("600999888", AppHarness.sentToCompanions(GET_INFO).get(5).getStringExtra("incomingNumber"));
    }

    @Test
    public void detailTapOpensACompanyAndNothingForAUser() {
        startFor("600111222");
        answer("{\"companyName\":\"Acme\",\"type\":\"COMPANY\",\"sqlId\":7}");
        service.findViewById(R.id.logo_open_detail_floating_call).performClick();
        // For a COMPANY answer, tapping the logo opens the company detail with sqlId 7 as
        // idEntity.
        assertEquals(7, AppHarness.sentToCompanions(COMPANY_DETAIL).get(0).getLongExtra("idEntity", 0));

        answer("{\"contactName\":\"Eva\",\"type\":\"USER\",\"sqlId\":9}");
        // For a USER answer the open-detail logo is hidden. Tapping the detail area or the logo
        // then sends nothing, so company requests stay at the three from the first tap and contact
        // requests at zero.
        assertEquals(View.GONE, visibility(R.id.logo_open_detail_floating_call));
        service.findViewById(R.id.layout_detail).performClick();
        service.findViewById(R.id.logo_open_detail_floating_call).performClick();
        assertEquals(3, AppHarness.sentToCompanions(COMPANY_DETAIL).size());
        assertEquals(0, AppHarness.sentToCompanions(CONTACT_DETAIL).size());
    }

    @Test
    public void endedCallStopsTheUntouchedCardTenSecondsLater() throws InterruptedException {
        startFor("600111222");
        broadcast(PhoneStateReceiver.ENDED_CALL_ACTION, "");
        // Real time passes beyond the ten seconds, and then the main looper is drained so work due
        // by then runs. Nothing touches the card in between.
        Thread.sleep(10_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheCardHiddenAndSchedulesTheSync() {
        // Clearing all jobs makes the count below reflect only what the boot start scheduled.
        JobManager.instance().cancelAll();
        FloatingCallViewService.startBoot(app);
        Intent started = shadowOf(app).getNextStartedService();
        // A boot start marks its intent with a boolean extra keyed by ACTION_BOOT_COMPLETED.
        assertTrue(started.getBooleanExtra(Intent.ACTION_BOOT_COMPLETED, false));
        service = Robolectric.buildService(FloatingCallViewService.class, started).create().startCommand(0, 1).get();
        assertEquals(View.GONE, visibility(R.id.root_container));
        // A boot start keeps the card hidden, yet it schedules exactly one SendDataJob request.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SendDataJob.TAG).size());
    }

    @Test
    public void aRefusedStartBringsUpTheInvisibleActivityAndStartsAgain() {
        ContextWrapper refusingOnce = new ContextWrapper(app) {
            private boolean refused;

            @Override
            public ComponentName startForegroundService(Intent intent) {
                if (!refused) {
                    refused = true;
                    // The first foreground start fails with the exception Android raises for
                    // background starts; every later call passes through to the application.
                    throw new IllegalStateException("Not allowed to start service: app is in background");
                }
                return super.startForegroundService(intent);
            }
        };
        FloatingCallViewService.start(refusingOnce);
        // start must return normally after the refusal. The recorded service start can only come
        // from a later call that the wrapper passed through.
        assertEquals(FloatingCallViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent invisible = shadowOf(app).getNextStartedActivity();
        assertEquals(InvisibleActivity.class.getName(), invisible.getComponent().getClassName());
        // Setting up the invisible activity makes it move its task to the back, so it does not
        // stay in front.
        assertTrue(shadowOf(Robolectric.buildActivity(InvisibleActivity.class, invisible).setup().get()).isTaskMovedToBack());
    }
}
