package app.sso;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.remote.ResponseData;
import atws.shared.fenlemex.TopDefaultWatchlistRequest;
import utils.Callback;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {

    @Test
    public void theServiceResponseReachesTheClient() {
        List<String> results = new ArrayList<>();
        Callback<String> client = new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add("success " + result);
            }

            @Override
            public void onError(String error) {
                results.add("error");
            }
        };
        TopDefaultWatchlistRequest request = new TopDefaultWatchlistRequest("https://api.example/", client);
        request.createRequest(request.getCallback()).applySsoParameters(new ResponseData("id", "{\"contracts\":[]}"));
        request.createRequest(request.getCallback()).applySsoParameters(new ResponseData("id", "not json"));
        assertEquals("[success {\"contracts\":[]}, error]", results.toString());
    }
}
