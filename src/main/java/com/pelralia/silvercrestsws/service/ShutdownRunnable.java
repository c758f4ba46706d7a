/*
 * Stops the service's TCP and UDP receivers and clears their fields, then disconnects the TCP
 * sender, skipping each step whose field is null.
 */
package com.pelralia.silvercrestsws.service;

class ShutdownRunnable implements Runnable {

    final NetworkService service;

    ShutdownRunnable(NetworkService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.tcpReceiver != null) {
            service.tcpReceiver.shutdown();
            service.tcpReceiver = null;
        }
        if (service.udpReceiver != null) {
            service.udpReceiver.shutdown();
            service.udpReceiver = null;
        }
        if (service.tcpSender != null) {
            service.tcpSender.disconnect();
        }
    }
}
