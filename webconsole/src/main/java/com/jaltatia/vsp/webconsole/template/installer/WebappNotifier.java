package com.jaltatia.vsp.webconsole.template.installer;

/*
 * Singleton class to coordinate between threads that are waiting for the deployed webapp to
 * finish its initialization routines and a servlet that receives the notice when they are actually complete.
 */
public class WebappNotifier {

    private WebappNotifier() {};
    private static WebappNotifier instance = new WebappNotifier();
    public static WebappNotifier getInstance() {
        return instance;
    }

    private boolean complete = false;

    /* make sure the notifier is in the correct state to wait for the notification */
    public synchronized void clearComplete() {
        // Call this before starting the work being waited on. Otherwise a true flag left from an
        // earlier run makes waitForComplete return at once.
        complete = false;
    }

    /* test for completness */
    public synchronized boolean isComplete() {
        return complete;
    }

    /* wait for the notification of completness */
    public synchronized boolean waitForComplete() {
        // The flag is checked before waiting, so a completed() call made earlier is not lost. An
        // interrupt ends the wait with the interrupt status restored, and the current flag is returned.
        while (!complete) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return complete;
    }

    /* set the complete state - call when an async response is received */
    public synchronized void completed() {
        complete = true;
        // Only one waiting thread is woken per call.
        notify();
    }
}
