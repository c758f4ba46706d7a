/*
 * When run, kills the current app process by passing its own pid to
 * android.os.Process.killProcess, the same as MainKillProcessRunnable.
 */
package com.pelralia.silvercrestsws.activity;

/**
 * 杀死应用的<code>Runnable</code>
 * @see LoginActivity
 */
class ProcessKillRunnable implements Runnable {
    
    final LoginActivity activity;
    
    ProcessKillRunnable(LoginActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
}
