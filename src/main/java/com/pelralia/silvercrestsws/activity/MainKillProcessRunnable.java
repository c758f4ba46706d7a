/*
 * When run, kills the app's own process through android.os.Process with its own pid, which ends
 * every component in that process at once.
 */
package com.pelralia.silvercrestsws.activity;

/**
 * 杀死应用的<code>Runnable</code>
 * @see MainActivity
 */
class MainKillProcessRunnable implements Runnable {
    
    final MainActivity activity;
    
    MainKillProcessRunnable(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
