package com.veldatia.forcemanager.callerid;

import android.app.Application;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.veldatia.forcemanager.callerid.jobs.FMJobCreator;

public class App extends Application {
    private static ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new FMJobCreator());
    }

    /**
     * Builds the shared ImageLoader config. The cache is half the heap, rounded down to whole MiB.
     * For example, a 256 MiB heap gives 256 / 2 = 128 MiB. One worker thread processes tasks in
     * FIFO order.
     */
    public static void initImageLoader(Context context) {
        int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / (1024 * 1024);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new WeakMemoryCache())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheSize((memoryCacheSize / 2) * 1024 * 1024)
                .threadPoolSize(1)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Reinitializes whenever the singleton is not yet inited. The context is used only on that
     * path.
     */
    public static ImageLoader getImageLoader(Context context) {
        if (mImageLoader == null || !mImageLoader.isInited()) {
            initImageLoader(context);
            mImageLoader = ImageLoader.getInstance();
        }
        return mImageLoader;
    }
}
