// Stand-in for the ad network's SDK (the real one can't be had here). It serves no real ads: every
// request is answered a moment later with "an ad is ready" (2), and the ad is a plain box with the
// word AD. FIRE or a tap on its lower half closes it; a tap on its upper half is a click.
package ads.sdk.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AdEngine {

    private static Canvas         canvas;
    private static AdViewListener listener;

    public static void init( MIDlet midlet, Canvas adCanvas, String appId, String appVersion,
                             boolean pointer, String locale, AdViewListener adListener ) {
        canvas   = adCanvas;
        listener = adListener;
    }

    public static void requestAd() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep( 2000 );
                } catch (InterruptedException e) {
                }
                listener.onLoadComplete( 2 );
            }
        }.start();
    }

    public static void show() {
        listener.onStartView();
        canvas.repaint();
    }

    public static void paint( Graphics g ) {
        int width  = canvas.getWidth();
        int height = canvas.getHeight();

        g.setClip( 0, 0, width, height );
        g.setColor( 0x204020 );
        g.fillRect( 0, 0, width, height );
        g.setColor( 0xFFFFFF );
        g.drawRect( 4, 4, width - 9, height - 9 );
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
        g.drawString( "AD", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE );
    }

    public static void pressKey( int key ) {
        if ( key == 2 ) {
            listener.onCloseView();
        }
    }

    public static void press( int x, int y ) {
    }

    public static void drag( int x, int y ) {
    }

    public static void release( int x, int y ) {
        if ( y < canvas.getHeight() / 2 ) {
            listener.onAdClickRequestResume();
        } else {
            listener.onCloseView();
        }
    }
}
