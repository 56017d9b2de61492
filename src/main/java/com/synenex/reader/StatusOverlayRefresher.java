/*
 * Refreshes the overlay service's text, then reposts itself on the service's handler 20 seconds
 * later, so one run starts a repeating loop.
 */
package com.synenex.reader;

public final class StatusOverlayRefresher implements Runnable {
    public final StatusOverlayService service;

    public StatusOverlayRefresher(StatusOverlayService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        StatusOverlayService service = this.service;
        service.updateText();
        service.handler.postDelayed(this, 20000L);
    }
}
