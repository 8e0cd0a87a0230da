// Stand-in for the ad network's SDK (the real one can't be had here): the callbacks the wrapper
// implements, as WrapperMIDlet calls them.
package ads.sdk.core;

public interface AdViewListener {

    void onAdClickRequestResume();

    void onAdClickRequestTerminate();

    void onCloseView();

    void onStartView();

    void onLoadComplete( int result );
}
