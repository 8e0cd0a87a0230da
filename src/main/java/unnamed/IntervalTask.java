package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Brings the wrapper back for an ad when the interval passes while the game runs: the game is
 * paused, its screen kept, and a fresh wrapper canvas asks for an ad.
 */
public class IntervalTask extends TimerTask {

    public void run() {
        // Nothing to do while the wrapper is already up or no restart is pending.
        if ( WrapperMIDlet.isWrapperOn() || !WrapperMIDlet.isRestartPending() ) {
            return;
        }
        WrapperMIDlet midlet = WrapperMIDlet.getInstance();
        midlet.pauseApp();

        Display display = WrapperMIDlet.setDisplay( Display.getDisplay( midlet ) );
        // The game's current screen is kept so it can be shown again after the ad.
        WrapperMIDlet.setSavedDisplayable( display.getCurrent() );
        AdCanvas canvas = WrapperMIDlet.setAdCanvas( new AdCanvas( midlet ) );
        canvas.setFullScreenMode( true );
        display.setCurrent( canvas );

        midlet.destroyApp( false );
    }
}
