package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * The station-info lookup for callers that only want the result.
 */
public class StreamMetadataTask extends StreamInfoTask {

    public StreamMetadataTask(final MetadataCallback callback) {
        super(new ResolveListener() {
            @Override
            public void onError(String message, int errorCode) {
                // the empty result that follows tells the callback
            }

            @Override
            public void onResolved(ResolveResult result) {
                callback.onMetadataLoaded(result);
            }
        });
    }
}
