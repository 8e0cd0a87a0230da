package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The wrapper's texts in one language, read from a resource of UTF-8 lines "language.key=text",
 * for example "en.a=Advertising".
 */
public class LocalizedStrings {

    private String    resource;
    private String    locale;
    private Hashtable texts = new Hashtable();

    public LocalizedStrings( String resource ) {
        this.resource = resource;
    }

    /**
     * Keeps the texts of the language, or the English ones when the resource has none for it.
     * Nothing is kept when the resource can't be read.
     */
    public void load( String language ) {
        locale = null;
        texts.clear();
        try {
            InputStream in = getClass().getResourceAsStream( resource );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The resource is read byte by byte because its length is not known. A missing
            // resource gives a null stream, and the exception that follows is caught below.
            for ( int c = in.read(); c >= 0; c = in.read() ) {
                out.write( c );
            }
            in.close();
            // The whole buffer is decoded at once, so multi-byte UTF-8 characters are never split.
            String data = new String( out.toByteArray(), "UTF-8" );
            int start = 0;
            while ( start < data.length() ) {
                int end = data.indexOf( '\n', start );
                if ( end < 0 ) {
                    end = data.length();
                }
                // trim also drops the carriage return of CRLF line ends.
                String line = data.substring( start, end ).trim();
                int equals = line.indexOf( '=' );
                // Lines without '=' are skipped. A key may be empty, as in "en.=x". A repeated key
                // keeps its last text.
                if ( line.startsWith( language + "." ) && equals > 0 ) {
                    texts.put( line.substring( language.length() + 1, equals ), line.substring( equals + 1 ) );
                    locale = language;
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        // English is the only fallback, and English itself has none, so this recursion stops after
        // one step.
        if ( locale == null && !language.equals( "en" ) ) {
            load( "en" );
        }
    }

    public String getLocale() {
        return locale;
    }

    public String get( String key ) {
        String text = (String) texts.get( key );
        // An unknown key gives an empty string, never null.
        return text == null ? "" : text;
    }
}
