/*
 * Puts an advertising front end around the game in GameMidlet. The front end draws an optional
 * menu, requests and shows ads through AdEngine, then hands the display to the game and takes it
 * back when the game ends. All state is static and shared with helper classes through the
 * package-private accessors at the end. startApp reads the application properties and builds the
 * canvas and menu, then calls showAd, which asks AdEngine for an ad. AdEngine reports back through
 * the AdViewListener callbacks. Key and pointer events are stored here and acted on later by
 * keyPressedDo and pointerReleasedDo. startWrappedApplication switches to the game, and destroyApp
 * or notifyEndApplication switch back while restartPending is set.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import ads.sdk.core.AdEngine;
import ads.sdk.core.AdViewListener;

/**
 * The single instance is stored in a static field by the first startApp. showAd, showErrorAlert
 * and the exit paths dereference it, so they must not run before that call.
 */
public class WrapperMIDlet extends GameMidlet implements CommandListener, AdViewListener {

    private static boolean  alertShown           = false;

    private static AdCanvas adCanvas;
    private static Canvas   shownCanvas;
    private static Displayable savedDisplayable;
    private static Display     display;
    /**
     * inWrapper is true while the ad and menu screens own the display, and false once
     * startWrappedApplication has handed control to the game.
     */
    private static boolean     inWrapper         = true;
    /**
     * While pendingLoad is true the menu is on screen, and an ad load result is only buffered in
     * loadResult instead of being acted on.
     */
    private static boolean     pendingLoad       = true;
    private static boolean     viewOpen;
    private static boolean     restartPending;
    private static boolean     appStarted;
    private static boolean     httpDisabled;
    private static boolean     settingsLoaded;
    private static boolean     uiInitialized;
    private static boolean     loadRequested;
    private static boolean     paused;
    private static boolean     exitAllowed;
    /**
     * loadResult holds NONE (-99) whenever no load result is waiting to be replayed.
     */
    private static int         loadResult        = -99;

    private static final int NONE = -99;

    /**
     * premiumIndex and moreIndex are the menu positions of the two link entries, or -1 when that
     * link is not configured; doMenuAction uses them to pick the event to report.
     */
    private static int premiumIndex = -1;
    private static int moreIndex    = -1;

    private static WrapperMIDlet  instance;
    private static AdLoaderThread      loaderThread;
    private static boolean       adFinished;

    /**
     * waitStartMillis is the start time for the progress meter in paintWaiting; it is set when the
     * ad entry is chosen.
     */
    private static long          waitStartMillis;

    private static String        intervalMinutesProp;
    private static String        intervalRepeatProp;
    private static String        noNetGracefulProp;
    private static String        premiumLink;
    private static String        moreLink;
    private static String        timeoutProp;
    private static String        appVersion;
    private static String        appName;
    private static String        appId;
    private static String        systemLocale     = System.getProperty("microedition.locale");
    private static String        contentLocale;
    private static String        languageCode;
    /**
     * intervalMinutes stays 0, which disables the interval timer, when its property is missing or
     * does not parse. timeoutSeconds is 15 when its property is missing, but stays 0 when it does
     * not parse, and 0 turns the meter off.
     */
    private static int           intervalMinutes;
    private static int           intervalCount;
    private static int           timeoutSeconds;
    private static boolean       noNetGraceful;
    private static boolean       intervalRepeat;

    private static LocalizedStrings strings           = new LocalizedStrings("/wrapText.dat");

    private static Font    titleFont;
    private static Font    subtitleFont;

    private static int     selectedIndex;
    /**
     * spinIndex steps through spinColors once per paint, so the selected menu entry or the waiting
     * text pulses.
     */
    private static int     spinIndex;

    /**
     * The 16 entries ramp up from dark gray to white and back down, so the cycle wraps without a
     * jump in brightness.
     */
    private static final int[] spinColors = {
        0x202020, 0x404040, 0x606060, 0x808080,
        0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0,
        0xFFFFFF,
        0xF0F0F0, 0xE0E0E0, 0xC0C0C0, 0xA0A0A0,
        0x808080, 0x606060, 0x404040
    };

    /**
     * The event callbacks write pendingKey and releaseX and releaseY, and helpers read them
     * through the getters; a value of 0 is what keyPressedDo and pointerReleasedDo leave behind
     * after consuming an event.
     */
    private static int     pendingKey;
    private static int     releaseY;
    private static int     releaseX;
    private static int     menuCount;

    private static String [] menuLabels;
    private static String [] menuUrls;
    /**
     * menuTop and menuBottom are the tap bands for each entry. paint fills them, so pointer
     * selection only works once the menu has been painted at least once.
     */
    private static int    [] menuTop;
    private static int    [] menuBottom;

    private static Timer timer;

    /**
     * The alert never times out and sits over an empty Form titled with the header. Its listener
     * is the instance, so dismissing it reaches commandAction and ends the MIDlet.
     */
    private static void showErrorAlert( String header, String message ) {
        alertShown = false;
        Displayable parent = new Form( header );
        Alert alert = new Alert( header, message, null, AlertType.ERROR );
        alert.setTimeout( Alert.FOREVER );
        alert.setCommandListener( instance );
        Display.getDisplay( instance ).setCurrent( alert, parent );
    }

    /**
     * Every command routed here, which means the error alert's dismiss, ends the MIDlet.
     */
    public void commandAction(Command cmd, Displayable cur) {
        instance.notifyDestroyed();
    }

    /**
     * Chooses the event name by phase: before the game has first started, while it is paused, or
     * otherwise. Each call blocks the caller for one second through httpEvent.
     */
    private static void sendClickAdEvent() {
        if (!appStarted) {
            httpEvent("CLICKAD_START", 1000);
            return;
        }
        if (paused) {
            httpEvent("CLICKAD_PAUSE", 1000);
            return;
        }
        httpEvent("CLICKAD_END", 1000);
    }

    /**
     * When the game isn't paused, the terminate path runs first and calls destroyApp(false). In
     * every case the view is then marked closed and the ad finished.
     */
    public void onAdClickRequestResume() {
        if (!paused) {
            onAdClickRequestTerminate();
        }
        sendClickAdEvent();
        viewOpen  = false;
        adFinished = true;

    }

    /**
     * destroyApp(false) ends the MIDlet while the wrapper is shown, and returns to the wrapper
     * when the game is running with restartPending set.
     */
    public void onAdClickRequestTerminate() {
        sendClickAdEvent();

        destroyApp( false );
    }


    /**
     * viewOpen decides whether paint and input go to AdEngine or to the wrapper's own screens.
     */
    public void onCloseView() {
        viewOpen = false;
        adFinished = true;
    }

    public void onStartView() {
        viewOpen = true;
    }

    /**
     * Delegates to the static version so that doMenuAction can replay a buffered result the same
     * way.
     */
    public void onLoadComplete( int result ) {
        onLoadCompleteDo( result );
    }

    public static void onLoadCompleteDo( int result ) {
        // While the menu is still up, the result is only kept; choosing the ad entry replays it.
        if ( pendingLoad ) {
            loadResult = result;
            return;
        }
        // restartPending stays set from startWrappedApplication until the wrapper takes the
        // display back, so results that arrive while the game runs are dropped.
        if ( restartPending ) {
            System.out.println("ignoring!");
            return;
        }

        // Clearing loadRequested lets the next startApp issue a new request.
        loadRequested = false;
        loadResult = NONE;

        // For result 2, the phase is reported with no delay and the ad is then shown.
        if ( result == 2 ) {
            if (!appStarted) {
                httpEvent("SHOWAD_START", 0);
            } else if (paused) {
                httpEvent("SHOWAD_PAUSE", 0);
            } else {
                httpEvent("SHOWAD_END", 0);
            }
            AdEngine.show();
        } else
        if ( result == 4 ) {
            if (appStarted && paused) {
                adFinished = true;
            } else if (noNetGraceful) {
                result = 3;
            } else {
                alertShown = false;
                showErrorAlert(strings.get("e1"),
                               strings.get("e2"));
            }
        }

        // exitAllowed is only set after the game has started. So when result 3 arrives after that,
        // outside a pause, the MIDlet exits instead of finishing the ad.
        if ( result == 3 ) {
            if (exitAllowed && !paused) {
                instance.notifyDestroyed();
                return;
            }
            adFinished = true;
        }

    }

    public static final WrapperMIDlet getMIDlet() {
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////
    public void startApp() {
        // startApp serves both roles. In wrapper mode it sets up once and requests an ad.
        // Otherwise it starts or resumes the game, or exits.
        if (inWrapper) {
            if ( instance == null)
                instance = this;

            // settingsLoaded is static, so the properties are read only once even though startApp
            // runs again on each return from the game.
            if (!settingsLoaded) {
                // Extract the language prefix.
                if ( systemLocale != null && systemLocale.length() >= 2 ) {
                    languageCode = systemLocale.substring( 0, 2 );
                } else {
                    languageCode = "en";
                }

                // Each value comes from the JAD or manifest, and a missing property yields null.
                intervalMinutesProp = instance.getAppProperty( "AdWrap-IntervalMinutes" );
                timeoutProp         = instance.getAppProperty( "AdWrap-Timeout" );
                intervalRepeatProp  = instance.getAppProperty( "AdWrap-IntervalRepeat" );
                noNetGracefulProp   = instance.getAppProperty( "AdWrap-NoNetGraceful" );
                premiumLink          = instance.getAppProperty( "AdWrap-PremiumLink" );
                moreLink            = instance.getAppProperty( "AdWrap-MoreLink" );
                appId               = instance.getAppProperty( "AdWrap-AppID" );
                appName             = instance.getAppProperty( "AdWrap-AppName" );
                // The name falls back in this order: AdWrap-AppName unless it is "none", then
                // MIDlet-Name, then the first comma field of MIDlet-1, then "". For example,
                // "Game,/i.png,Main" gives "Game".
                if ( appName == null || appName.equals( "none" )) {
                    appName = instance.getAppProperty( "MIDlet-Name" );
                }
                if ( appName == null ) {
                    String midlet1 = instance.getAppProperty( "MIDlet-1" );
                    if ( midlet1 != null ) {
                        // Take the first field (the name).
                        appName = midlet1.substring( 0, midlet1.indexOf(',') );
                    }
                }
                if ( appName == null ) { //giving up
                    appName = "";
                }

                appVersion          = instance.getAppProperty( "MIDlet-Version" );

                instance.getAppProperty( "MIDlet-Icon" );

                // The language is taken from the loaded string table, not the device, and passed
                // to AdEngine.init; when the table reports none, "en" is used.
                strings.load( languageCode );
                contentLocale = strings.getLocale();
                if ( contentLocale == null ) {
                    contentLocale = "en";
                }

                // Only the exact text "true" enables the option; any other value leaves it false.
                if ( noNetGracefulProp != null ) {
                    noNetGraceful = noNetGracefulProp.equals( "true" );
                }
                if ( appId == null ) {
                    appId = "test";
                }

                if ( premiumLink != null ) {
                    if ( premiumLink.equals( "none" )) {
                        premiumLink = null;
                    } else
                    if (!premiumLink.startsWith("http://")
                     && !premiumLink.startsWith("https://")) {
                        premiumLink = "http://" + premiumLink;
                    }
                }

                if ( moreLink != null ) {
                    if ( moreLink.equals( "none" )) {
                        moreLink = null;
                    } else
                    if (!moreLink.startsWith("http://")
                     && !moreLink.startsWith("https://")) {
                        moreLink = "http://" + moreLink;
                    }
                }

                if ( intervalRepeatProp != null ) {
                    intervalRepeat = intervalRepeatProp.equals( "true" );
                }
                // A parse failure is swallowed, and intervalMinutes keeps its default 0.
                try {
                    if ( intervalMinutesProp != null ) {
                        intervalMinutes = Integer.parseInt( intervalMinutesProp );
                    }
                    }
                catch (Exception e) {
                }

                try {
                    if ( timeoutProp != null ) {
                        timeoutSeconds = Integer.parseInt( timeoutProp );
                    } else {
                        timeoutSeconds = 15;
                    }
                    }
                catch (Exception e) {
                }

                settingsLoaded = true;
            }

            // The canvas, fonts and menu are built only on the first wrapper entry.
            if ( !uiInitialized ) {
                adCanvas = new AdCanvas( this );
                // Full-screen mode is set before the size is read, so the font choice below uses
                // the full-screen size.
                adCanvas.setFullScreenMode( true );

                int width  = adCanvas.getWidth();
                int height = adCanvas.getHeight();

                // If either side is 120 pixels or less, the smallest fonts are used. For example,
                // a 128x160 screen falls in the second band (up to 230).
                if ( height <= 120
                 || width   <= 120 ) {
                    titleFont    = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
                    subtitleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
                } else
                if ( height <= 230
                 || width   <= 230 ) {
                    titleFont    = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
                    subtitleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
                } else {
                    titleFont    = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
                    subtitleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
                }
                Display.getDisplay( instance ).setCurrent( adCanvas );

                adCanvas.getKeyCode( Canvas.UP );
                adCanvas.getKeyCode( Canvas.DOWN );
                adCanvas.getKeyCode( Canvas.LEFT );
                adCanvas.getKeyCode( Canvas.RIGHT );
                adCanvas.getKeyCode( Canvas.FIRE );

                // Entry 0 is always the ad entry with a null URL, which doMenuAction treats as
                // "start waiting for the ad". The link entries follow only when configured, so
                // menuCount ranges from 1 to 3.
                menuLabels = new String[3];
                menuUrls   = new String[3];
                menuTop    = new int[3];
                menuBottom = new int[3];

                menuCount = 1;
                menuLabels[0] = strings.get( "a" );
                menuUrls  [0] = null;

                if ( premiumLink != null ) {
                    menuLabels[menuCount] = strings.get( "p" );
                    menuUrls  [menuCount] = premiumLink;
                    premiumIndex = menuCount;
                    menuCount++;
                }

                if ( moreLink != null ) {
                    menuLabels[menuCount] = strings.get( "m" );
                    menuUrls  [menuCount] = moreLink;
                    moreIndex = menuCount;
                    menuCount++;
                }

                if ( menuCount == 1 ) {
                    // Only the advertising entry: skip the menu.
                    pendingLoad = false;
                }

                // The first loader thread is started here; the check below starts a new one
                // whenever the field is null on a later entry.
                loaderThread = new AdLoaderThread();
                loaderThread.start();

                uiInitialized = true;
            }

            if (loaderThread == null) {
                loaderThread = new AdLoaderThread();
                loaderThread.start();
            }
            
            // No new request is made while the ad view is open or a request is still unanswered.
            if (viewOpen || loadRequested) {
            } else {
                showAd();
            }
        } else {
            // Once the game has been started and isn't paused, reaching here reports STOPAPP,
            // blocking for one second, and ends the MIDlet. Only the first start and a resume
            // after pauseApp reach super.startApp.
            if (exitAllowed && !paused) {
                httpEvent("STOPAPP", 1000);
                instance.notifyDestroyed();

            } else {
                // On resume, the game screen saved through setSavedDisplayable is restored first.
                if ( savedDisplayable != null && display != null) {
                    display.setCurrent( savedDisplayable );
                }
                paused = false;
                exitAllowed = true;

                super.startApp();
            }
        }
    }

    /**
     * A pause during the wrapper screens is ignored; only the running game is paused and flagged.
     */
    public void pauseApp() {
        if (!inWrapper) {
            super.pauseApp();
            paused = true;
        }
    }

    /**
     * AdEngine.init is repeated only when adCanvas has changed since the last init, which happens
     * when a new canvas is made after the game. Every call clears any buffered result and requests
     * a fresh ad.
     */
    private static void showAd() {
        if ( shownCanvas != adCanvas ) {
            shownCanvas = adCanvas;

            AdEngine.init( instance,
                     adCanvas,
                     appId,
                     appVersion,
                     adCanvas.hasPointerEvents(),
                     contentLocale,
                     instance );
        }

        loadResult = NONE;
        loadRequested = true;
        AdEngine.requestAd();
    }

    /**
     * Does nothing unless the game was started by startWrappedApplication. Otherwise it rebuilds
     * the wrapper state and display and requests an ad.
     */
    public static void notifyEndApplication() {
        if ( restartPending ) {
            inWrapper = true;
            restartPending = false;

            if (loaderThread == null) {
                loaderThread = new AdLoaderThread();
                loaderThread.start();
            }

            if (adCanvas == null) {
                adCanvas = new AdCanvas( instance );
            } else {
                // The existing canvas is reused, and its showNotify is called directly.
                adCanvas.showNotify();
            }
            adCanvas.setFullScreenMode( true );
            Display.getDisplay( instance ).setCurrent( adCanvas );

            showAd();

        }
    }

    public static void terminate() {
        instance.notifyDestroyed();
    }

    /**
     * Inside the wrapper this ends the MIDlet. While the game runs with restartPending set, it
     * pauses the game and goes back to the wrapper instead of destroying. Only other cases reach
     * the game's destroyApp.
     */
    public void destroyApp( boolean unconditional ) {
        if ( inWrapper ) {
            instance.notifyDestroyed();
            return;
        }
        if ( restartPending ) {
            inWrapper = true;
            restartPending = false;

            try {
                // An exception from the game's pauseApp is ignored, so the switch back still
                // happens.
                super.pauseApp();
            } catch (Exception e) {
            }

            // startWrappedApplication cleared adCanvas; the wrapper needs a new one to show the ad.
            if (adCanvas == null) {
                adCanvas = new AdCanvas( instance );
                adCanvas.setFullScreenMode( true );
                Display.getDisplay( instance ).setCurrent( adCanvas );
            }
            // With inWrapper now true and the setup flags already set, startApp only ensures a
            // loader thread exists and requests an ad.
            startApp();
            return;
        }
        super.destroyApp( unconditional );
    }

    public static boolean isInWrapper() {
        return inWrapper;
    }

    /**
     * Schedules one IntervalTask after intervalMinutes times 60000 ms; for example, 5 gives 300000
     * ms. Without intervalRepeat only the first call schedules, because intervalCount is then past
     * 0. Cancelling the old Timer leaves at most one pending task from here.
     */
    public static void startTimer() {

        if ( intervalMinutes != 0) {
            if ( intervalCount == 0 || intervalRepeat ) {
                intervalCount++;

                if ( timer != null ) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule( new IntervalTask(), 60000 * intervalMinutes);
            }
        }
    }

    /**
     * Clearing adCanvas makes the next showAd re-initialise AdEngine, and restartPending makes the
     * game's exit return to the wrapper. _init runs only on the first switch, and startApp then
     * takes the game branch.
     */
    public static void startWrappedApplication() {
        inWrapper = false;
        restartPending = true;
        adCanvas = null;
        adFinished = false;

        startTimer();

        System.gc();

        if (!appStarted) {
            appStarted = true;
            instance._init();
        }

        instance.startApp();
    }

    // /\ WRAPPER
    //////////////////////////////////////////////////////////////////////////
    // \/ UI



    public void centerPrint( Graphics g, String message ) { // Center a string on the screen.
       int msgWidth  = g.getFont().stringWidth( message );
       int msgHeight = g.getFont().getHeight();
       g.drawString( message, (adCanvas.getWidth() - msgWidth) / 2, (adCanvas.getHeight() - msgHeight) / 2, Graphics.LEFT | Graphics.TOP);
   }

    /**
     * Draws the waiting text in the middle of the screen. With timeoutSeconds 0 the text pulses
     * and no meter is drawn; otherwise the text is white and a progress bar below fills over the
     * timeout.
     */
    public void paintWaiting( Graphics g ) {
        String waiting = strings.get( "w" );
        int right, left;
        int meterTop;

        g.setFont( titleFont );
        int msgWidth   = g.getFont().stringWidth( waiting );
        int textHeight = g.getFont().getHeight();

        left   = (adCanvas.getWidth()  - msgWidth) / 2;
        meterTop    = (adCanvas.getHeight() - textHeight) / 2;

        // The bar thickness is 1% of the screen height, with a minimum of 1; for example, a height
        // of 320 gives 3.
        int lineWidth = adCanvas.getHeight() / 100;
        if ( lineWidth <= 0 ) {
            lineWidth = 1;
        }

        if ( timeoutSeconds != 0 ) {
            g.setColor( 255, 255, 255 );
        } else {
            g.setColor( spinColors[spinIndex] );
        }
        g.drawString( waiting, left, meterTop, Graphics.LEFT | Graphics.TOP);

        if ( timeoutSeconds == 0 ) {
            return;
        }

        meterTop    += textHeight * 2;

        // The bar spans the middle 70% of the width. For example, with width 240: left is 36,
        // right is 204, and meterWidth is 165. After 7.5 of 15 seconds, filled = 165*7500/15000 =
        // 82. The product is computed in long because the elapsed time is long.
        left  = (adCanvas.getWidth() * 15 / 100);
        right = adCanvas.getWidth() - left;

        int meterWidth = right - left - 3;
        long filled = meterWidth
                    * (System.currentTimeMillis() - waitStartMillis)
                    / (timeoutSeconds * 1000);

        // The clamp keeps the bar full once the timeout has passed.
        if ( filled > meterWidth ) {
            filled = meterWidth;
        }

        // The frame is lineWidth+4 pixels high, and the fill is inset by 2 pixels inside it.
        g.drawRect( left, meterTop, right - left, lineWidth + 4 );
        g.fillRect( left + 2, meterTop + 2, (int) filled, lineWidth + 1 );
    }

    /**
     * Draws the ad view while it is open. Otherwise it clears the screen to blue and advances the
     * pulse colour, then shows the waiting screen once the menu is gone, or else the title and
     * menu.
     */
    public void paint( Graphics g ) {
        if ( viewOpen ) {
            AdEngine.paint( g );
            return;
        }

        if ( adCanvas == null || g == null ) {
            return;
        }

        g.setClip( 0, 0, adCanvas.getWidth(), adCanvas.getHeight() );
        g.setColor( 0x6688DD );
        g.fillRect( 0, 0, adCanvas.getWidth(), adCanvas.getHeight() );

        spinIndex++;
        if ( spinIndex >= spinColors.length ) {
            spinIndex = 0;
        }

        if ( !pendingLoad ) {
            paintWaiting( g );
            return;
        }

        g.setFont( titleFont );
        int titleHeight = g.getFont().getHeight();

        g.setFont( subtitleFont );
        int subtitleHeight = g.getFont().getHeight();
        strings.get( "t" );

        // The blank space is what remains after one title line in the subtitle font and 2n-1 rows
        // of the title font: the n entries plus a gap between each pair. For example, a height of
        // 320 with a subtitle height of 20, a title height of 16 and 3 entries gives 320-20-80 =
        // 220, so offsetY is 73.
        int blankHeight = adCanvas.getHeight() - subtitleHeight - (2 * menuCount - 1) * titleHeight;

        String title = appName;
        int offsetY = blankHeight / 3;

        // A gray copy offset by one pixel is drawn first, so the white text on top appears
        // shadowed.
        g.setColor( 0x606060 );
        g.drawString(
            title,
            1 + (adCanvas.getWidth() - g.getFont().stringWidth(title)) / 2,
            1 + offsetY,
            Graphics.LEFT | Graphics.TOP);

        g.setColor( 0xFFFFFF );
        g.drawString(
            title,
            (adCanvas.getWidth() - g.getFont().stringWidth(title)) / 2,
            offsetY,
            Graphics.LEFT | Graphics.TOP);

        g.setFont( titleFont );
        // Places the first entry below the title with the same gap as above it; in the example,
        // 73+73+20 = 166, so the entries sit at 166, 198 and 230.
        offsetY += offsetY + subtitleHeight;

        for ( int i = 0; i < menuCount; i++ ) {
            int offsetX = (adCanvas.getWidth() - g.getFont().stringWidth( menuLabels[i] )) / 2;

            int y = offsetY + titleHeight * (i << 1);

            g.setColor( 0x606060 );
            g.drawString( menuLabels[i], offsetX + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            if ( i == selectedIndex ) {
                g.setColor( spinColors[spinIndex] );
            } else {
                g.setColor( 0xFFFFFF );
            }
            g.drawString( menuLabels[i], offsetX, y, Graphics.LEFT | Graphics.TOP);

            // Each band reaches half a row above and below the text, so neighbouring bands touch.
            // For example, 158 to 190, then 190 to 222.
            menuTop[i]    = y - titleHeight / 2;
            menuBottom[i] = y + titleHeight + titleHeight / 2;
        }
    }

    /**
     * A link entry reports its event and opens the URL. The MIDlet exits when platformRequest
     * returns true, or when the game has not been started yet. An exception from platformRequest
     * is swallowed and the menu stays. The ad entry starts the meter, leaves the menu and replays
     * any buffered result.
     */
    public static void doMenuAction( int itemIndex ) {
        if ( menuUrls[itemIndex] != null ) {
            if ( itemIndex == premiumIndex ) {
                httpEvent("PREMIUM", 1000);
            } else if ( itemIndex == moreIndex ) {
                httpEvent("GETMORE", 1000);
            }

            try {
                if ( instance.platformRequest( menuUrls[itemIndex] )
                  || !exitAllowed ) {
                    instance.notifyDestroyed();
                }

                                }
            catch (Exception e) {
            }
        } else {
            waitStartMillis = System.currentTimeMillis();
            pendingLoad      = false;
            // The replay covers an ad that finished loading while the user was still in the menu.
            if ( loadResult != NONE ) {
                onLoadCompleteDo( loadResult );
            }
        }
    }

    /**
     * Consumes the stored key once. Up or 2 and down or 8 move the selection within
     * 0..menuCount-1, and fire or 5 activates the entry. While the menu isn't shown the key is
     * dropped.
     */
    public static void keyPressedDo() {
        int keyCode = pendingKey;
        pendingKey = 0;

        if (!pendingLoad) {
            // The menu is no longer shown.
            return;
        }

        if ( adCanvas.getGameAction( keyCode ) == AdCanvas.UP
         ||  keyCode == AdCanvas.KEY_NUM2 ) {
            if ( selectedIndex > 0 ) {
                selectedIndex--;
            }
        }
        if ( adCanvas.getGameAction( keyCode ) == AdCanvas.DOWN
         || keyCode == AdCanvas.KEY_NUM8 ) {
            if ( selectedIndex < menuCount - 1 ) {
                selectedIndex++;
            }
        }
        if ( adCanvas.getGameAction( keyCode ) == AdCanvas.FIRE
         ||  keyCode == AdCanvas.KEY_NUM5 ) {
            doMenuAction(selectedIndex);
        }
    }

    /**
     * During the ad view, keys go straight to AdEngine as 0, 1 or 2. Otherwise only the last key
     * pressed before keyPressedDo runs is kept.
     */
    public void keyPressed( int keyCode ) {
        if ( viewOpen ) {

            if ( adCanvas.getGameAction( keyCode ) == AdCanvas.UP
             ||  keyCode == AdCanvas.KEY_NUM2 ) {
                AdEngine.pressKey( 0 );
            }
            if ( adCanvas.getGameAction( keyCode ) == AdCanvas.DOWN
             || keyCode == AdCanvas.KEY_NUM8 ) {
                AdEngine.pressKey( 1 );
            }
            if ( adCanvas.getGameAction( keyCode ) == AdCanvas.FIRE
             ||  keyCode == AdCanvas.KEY_NUM5 ) {
                AdEngine.pressKey( 2 );
            }
            return;
        }

        if (keyCode != 0) {
            // Handled later by keyPressedDo.
            pendingKey = keyCode;
        }
    }

    /**
     * Drag and press reach AdEngine immediately, but only while the view is open.
     */
    public void pointerDragged( int x, int y ) {
        if ( viewOpen ) {
            AdEngine.drag( x, y );
        }
    }

    public void pointerPressed( int x, int y ) {
        if ( viewOpen ) {
            AdEngine.press( x, y );
        }
    }

    /**
     * The release is only recorded here; pointerReleasedDo takes the coordinates as arguments and
     * resets the stored ones.
     */
    public void pointerReleased( int x, int y ) {
        releaseX = x;
        releaseY = y;
    }

    /**
     * During the ad view the release goes to AdEngine. Otherwise, with the menu shown, the first
     * entry whose band [top, bottom) contains y is chosen; x is not checked.
     */
    public static void pointerReleasedDo( int x, int y ) {
        releaseX = 0;
        releaseY = 0;

        if ( viewOpen ) {
            AdEngine.release( x, y );
            return;
        }

        // Check to see if an option was chosen..

        if ( pendingLoad ) {
            int index;
            for ( index = 0; index < menuCount; index++ ) {
                if ( y >= menuTop[index] && y < menuBottom[index] ) {
                    break;
                }
            }
            if ( index != menuCount ) {
                doMenuAction( index );
            }
        }
    }

    /**
     * Unless disabled, the state is reported on a new HttpEventThread. The caller then sleeps for
     * sleepMillis even when reporting is disabled, and an interrupt just ends the sleep early.
     */
    public static void httpEvent( String state, int sleepMillis ) {
        if (state == null) {
            return;
        }

        if (!httpDisabled) {
            HttpEventThread httpEventThread = new HttpEventThread(state);

            httpEventThread.start();
        }

        if ( sleepMillis != 0 ) {
            try {
                Thread.sleep( sleepMillis );
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Each setter returns the value it assigned.
     */
    static boolean setAlertShown( boolean value ) {
        return alertShown = value;
    }

    static boolean setAdFinished( boolean value ) {    //package private
        return adFinished = value;
    }

    static AdCanvas getAdCanvas() {
        return adCanvas;
    }

    static AdCanvas setAdCanvas( AdCanvas canvas ) {    //package private
        return adCanvas = canvas;
    }

    static WrapperMIDlet getInstance() {
        return instance;
    }

    static long setWaitStartMillis( long l ) {    //package private
        return waitStartMillis = l;
    }

    static boolean isAlertShown() {    //package private
        return alertShown;
    }

    static boolean isWrapperOn() {
        return inWrapper;
    }

    static boolean isViewOpen() {
        return viewOpen;
    }

    static boolean isPendingLoad() {
        return pendingLoad;
    }

    static boolean isNoNetGraceful() {
        return noNetGraceful;
    }

    static boolean isExitAllowed() {
        return exitAllowed;
    }

    static boolean isPaused() {
        return paused;
    }

    static void showError(String e1, String e2) {
        WrapperMIDlet.showErrorAlert(e1, e2);
    }

    static boolean isRestartPending() {
        return restartPending;
    }

    static int getPendingKey() {
        return pendingKey;
    }

    static int getReleaseY() {
        return releaseY;
    }

    static int getReleaseX() {
        return releaseX;
    }

    static boolean isAdFinished() {
        return adFinished;
    }

    /**
     * Always returns false.
     */
    static boolean isAdSuppressed() {
        return false;
    }

    static Display getDisplay() {
        return display;
    }

    static Displayable setSavedDisplayable(Displayable currentDisplayable) {
        return savedDisplayable = currentDisplayable;
    }

    static Display setDisplay(Display display) {
        return WrapperMIDlet.display = display;
    }

    static AdLoaderThread setLoaderThread(AdLoaderThread loaderThread) {
        return WrapperMIDlet.loaderThread = loaderThread;
    }

    static long getWaitStartMillis() {
        return waitStartMillis;
    }

    /**
     * Behaves like showAd, including the AdEngine re-init when the canvas has been replaced.
     */
    static void refreshAd() {
        WrapperMIDlet.showAd();
    }

    static boolean clearRestartPending(boolean restartPending) {
        return WrapperMIDlet.restartPending = false;
    }

    static boolean markInWrapper(boolean inWrapper) {
        return WrapperMIDlet.inWrapper = true;
    }

    static boolean setPendingLoad(boolean pendingLoad) {
        return WrapperMIDlet.pendingLoad = pendingLoad;
    }

    static int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    static int getMenuCount() {
        return menuCount;
    }

    static AdLoaderThread getLoaderThread() {
        return loaderThread;
    }

    static String[] getMenuLabels() {
        return menuLabels;
    }

    static String getAppName() {
        return appName;
    }

    static String getAppVersion() {
        return appVersion;
    }

    static String getAppId() {
        return appId;
    }

    static String getLanguageCode() {
        return languageCode;
    }

    static LocalizedStrings getStrings() {
        return strings;
    }

    static boolean setHttpDisabled(boolean httpDisabled) {
        return WrapperMIDlet.httpDisabled = httpDisabled;
    }
}
