/*
 * While started, runs two recurring sync tasks, SynchUpDeviceTask every 3 s and SynchUpImageTask
 * every 5 s. Each task has its own single-thread scheduler, so a slow run of one never delays the
 * other. Binding is not supported, because onBind throws.
 */
package com.pelralia.silvercrestsws.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelralia.droid.util.ExecutorUtils;
import com.pelralia.silvercrestsws.network.SynchUpDeviceTask;
import com.pelralia.silvercrestsws.network.SynchUpImageTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SynchUpService extends Service {
    
    private ScheduledExecutorService deviceExecutor;
    private ScheduledExecutorService imageExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void onDestroy(){
        ExecutorUtils.shutdown(deviceExecutor);
        ExecutorUtils.shutdown(imageExecutor);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Each start first stops the executors from the previous start, so repeated starts leave
        // only one schedule of each task running.
        ExecutorUtils.shutdown(deviceExecutor);
        ExecutorUtils.shutdown(imageExecutor);
        deviceExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after one full period; at a fixed rate, a run that overruns delays
        // the next run instead of overlapping it.
        deviceExecutor.scheduleAtFixedRate(new SynchUpDeviceTask(this), 3000, 3000, TimeUnit.MILLISECONDS);
        imageExecutor = Executors.newSingleThreadScheduledExecutor();
        imageExecutor.scheduleAtFixedRate(new SynchUpImageTask(this), 5000, 5000, TimeUnit.MILLISECONDS);
        return START_STICKY;
    }
    
}
