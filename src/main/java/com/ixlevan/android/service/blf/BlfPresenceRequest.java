/*
 * Fetches presence data for one extension with a GET request and applies it to ParkLocationStore.
 * The path is the REST prefix joined with a string resource, with the extension formatted into it.
 * onResponse parses the body into the response field, and onCompletion later uses that parsed
 * list. If onResponse never ran, the field stays null and nothing is updated.
 */
package com.ixlevan.android.service.blf;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.parklocations.ParkLocationStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class BlfPresenceRequest extends RestRequest {

    private String extension;

    public BlfPresenceRequest(String extension) {
        super(HttpMethod.GET, "[RC]RestRequestBLFListPresence", LogHttp.ALL, LogHttp.ALL);
        this.extension = extension;
    }

    private BlfPresenceResponse response;

    @Override
    public void onCompletion() {
        int errorCode = getResult();
        // Logged at error level on every completion, including a result of 0.
        Logger3.error("[RC]RestRequestBLFListPresence", "Get RestRequestBLFListPresence errorCode=" + errorCode);
        // Presence is applied only when the result code is 0 and parsing produced a list.
        if (errorCode == 0) {
            Logger3.verbose("[RC]RestRequestBLFListPresence", "on get PresenceResponse success ");
            if (response != null && response.presenceInfos != null) {
                ParkLocationStore.getInstance().updatePresence(response.presenceInfos);
            }
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream in, String redirectedUrl, String contentType, long contentLength, Header[] headers) throws IOException {
        response = new BlfPresenceResponse().parse(reader);
    }

    @Override
    public String getPath() {
        // String.format puts the extension at the format specifier in the resource string; if that
        // string has none, the extension is left out.
        return String.format("/restapi/v1.0/" + IxleVanApp.getAppContext().getString(R.string.rest_path_blf_list_presence), extension);
    }

}
