package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

public class UserInfoTest {
    @Test
    public void readsTheUserObjectDefaultsMissingFieldsAndRejectsOtherResponses() throws JSONException {
        UserInfo info = new UserInfo("{\"user\":{\"canFinishApplication\":true,\"region\":\"EU\"},\"other\":1}");
        assertTrue(info.getCanFinishApplication());
        assertEquals("EU", info.getRegion());

        UserInfo bare = new UserInfo("{\"user\":{}}");
        assertFalse(bare.getCanFinishApplication());
        assertNull(bare.getRegion());

        for (String json : new String[] {"{\"account\":{}}", "{\"user\":\"x\"}", "not json"}) {
            try {
                new UserInfo(json);
                fail("expected JSONException for " + json);
            } catch (JSONException expected) {
                // the caller logs it and goes on without user info
            }
        }
    }
}
