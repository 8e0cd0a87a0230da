package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The wrapper's screen: it paints and takes keys and touches through the WrapperMIDlet methods of
 * the same names.
 */
public class AdCanvas extends Canvas {

    /**
     * The canvas keeps no state of its own; every callback goes straight to the midlet, which owns
     * painting and input.
     */
    private WrapperMIDlet midlet;

    public AdCanvas( WrapperMIDlet midlet ) {
        this.midlet = midlet;
    }

    protected void paint( Graphics g ) {
        midlet.paint( g );
    }

    protected void keyPressed( int keyCode ) {
        midlet.keyPressed( keyCode );
    }

    protected void pointerPressed( int x, int y ) {
        midlet.pointerPressed( x, y );
    }

    protected void pointerDragged( int x, int y ) {
        midlet.pointerDragged( x, y );
    }

    protected void pointerReleased( int x, int y ) {
        midlet.pointerReleased( x, y );
    }

    /**
     * Repaints as soon as the canvas comes back into view, so the wrapper's screen is not left
     * stale.
     */
    protected void showNotify() {
        repaint();
    }
}
