/*
 * Runs BaseWorker the way WorkManager would, through the default worker factory with hand-built
 * parameters. It checks that the worker succeeds with Robolectric's default connected network and
 * fails once no active network is reported.
 */
package com.veldatia.forcemanager.callerid.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class BaseWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Builds the worker through the worker factory and starts it, as WorkManager's WorkerWrapper does. */
    private ListenableWorker.Result run() throws Exception {
        // Running every task on the calling thread lets get() below return without waiting on any
        // background thread.
        Executor direct = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory creates no worker itself, so the fallback builds one by reflection
        // from the class name. get() rethrows a worker failure wrapped in ExecutionException.
        return WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, BaseWorker.class.getName(), parameters).startWork().get();
    }

    @Test
    public void succeedsOnlyWithAConnectedNetwork() throws Exception {
        assertEquals(ListenableWorker.Result.success(), run());

        // A null active network stands for being offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try {
            run();
            // An AssertionError is not an ExecutionException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("the worker ran without a network");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
