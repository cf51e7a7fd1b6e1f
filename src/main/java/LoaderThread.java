/**
 * Thread that, once started, runs the shared canvas's moveByAction in the background.
 */
final class LoaderThread extends Thread {

    LoaderThread(final VGPS owner) {
    }

    public final void run() {
        VGPS.getCanvas().moveByAction();
    }

}
