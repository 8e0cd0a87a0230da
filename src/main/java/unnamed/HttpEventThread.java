package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one wrapper event as an HTTP GET to the JAD's AdWrap-EventURL. With no such setting, or
 * when the request fails, further events are turned off.
 */
public class HttpEventThread extends Thread {

    private String state;

    public HttpEventThread( String state ) {
        this.state = state;
    }

    public void run() {
        try {
            // With no setting the url is null, so the address becomes "null?state=..."; opening it
            // fails and events are turned off.
            String url = WrapperMIDlet.getInstance().getAppProperty( "AdWrap-EventURL" );
            HttpConnection connection = (HttpConnection) Connector.open( url
                + "?state="   + state
                + "&app="     + WrapperMIDlet.getAppId()
                + "&version=" + WrapperMIDlet.getAppVersion()
                + "&lang="    + WrapperMIDlet.getLanguageCode() );
            // Reading the response code sends the request. The connection is closed even when that
            // read throws.
            try {
                connection.getResponseCode();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            WrapperMIDlet.setHttpDisabled( true );
        }
    }
}
