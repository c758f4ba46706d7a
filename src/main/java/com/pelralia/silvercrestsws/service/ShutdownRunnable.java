package com.pelralia.silvercrestsws.service;

class ShutdownRunnable implements Runnable {

    final NetworkService service;

    ShutdownRunnable(NetworkService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.localSocketThread != null) {
            service.localSocketThread.shutdown();
            service.localSocketThread = null;
        }
        if (service.connectionManager != null) {
            service.connectionManager.shutdown();
            service.connectionManager = null;
        }
        if (service.networkMonitor != null) {
            service.networkMonitor.disconnect();
        }
    }
}
