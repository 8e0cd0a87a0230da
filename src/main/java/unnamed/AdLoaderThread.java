package unnamed;

/**
 * The wrapper's worker while the wrapper is up: it handles the keys and releases that the canvas
 * callbacks only record, repaints the wrapper's screen, turns a wait past AdWrap-Timeout into a
 * failed load (result 4) and starts the wrapped application once the ad is finished.
 */
public class AdLoaderThread extends Thread {

    public void run() {
        boolean timedOut = false;

        // A load still pending keeps its earlier wait start, so a new worker does not restart the
        // timeout clock.
        if ( !WrapperMIDlet.isPendingLoad() ) {
            WrapperMIDlet.setWaitStartMillis( System.currentTimeMillis() );
        }

        while ( WrapperMIDlet.isWrapperOn() && !WrapperMIDlet.isAdFinished() ) {
            if ( WrapperMIDlet.getPendingKey() != 0 ) {
                WrapperMIDlet.keyPressedDo();
            }
            // Zero in both coordinates means no release is waiting, so a release exactly at (0, 0)
            // is never handled here.
            if ( WrapperMIDlet.getReleaseX() != 0 || WrapperMIDlet.getReleaseY() != 0 ) {
                WrapperMIDlet.pointerReleasedDo( WrapperMIDlet.getReleaseX(), WrapperMIDlet.getReleaseY() );
            }

            AdCanvas canvas = WrapperMIDlet.getAdCanvas();
            if ( canvas != null ) {
                canvas.repaint();
            }

            int timeoutSeconds = WrapperMIDlet.getTimeoutSeconds();
            // Fires at most once per worker, only while no load is pending and no ad view is open;
            // 0 seconds turns it off. Example: 30 seconds gives a limit of 30000 ms.
            if ( !timedOut && timeoutSeconds != 0
             && !WrapperMIDlet.isPendingLoad() && !WrapperMIDlet.isViewOpen()
             && System.currentTimeMillis() - WrapperMIDlet.getWaitStartMillis() > timeoutSeconds * 1000L ) {
                timedOut = true;
                WrapperMIDlet.onLoadCompleteDo( 4 );
            }

            try {
                Thread.sleep( 100 );
            } catch (InterruptedException e) {
            }
        }
        WrapperMIDlet.setLoaderThread( null );
        // When the loop ends because the wrapper is off, the wrapped application is not started.
        if ( WrapperMIDlet.isWrapperOn() ) {
            WrapperMIDlet.startWrappedApplication();
        }
    }
}
