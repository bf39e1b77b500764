package app.options;

import static org.junit.Assert.assertEquals;

import com.connection.fix.FixUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import atws.app.TwsAppConfig;
import utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnapshotResponseHandlerTest {

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    @Test
    public void aSnapshotReplyGivesTheSymbolOfItsSymbolTag() {
        AppConfig.setInstance(new TwsAppConfig(RuntimeEnvironment.getApplication()));
        final SnapshotData[] received = new SnapshotData[1];
        SnapshotResponseHandler handler = new SnapshotResponseHandler(new SnapshotListener() {
            @Override public void onError(String message) {}
            @Override public void onSnapshot(SnapshotData data) { received[0] = data; }
        });

        handler.onMessage(new MessageProxy("35=U" + FixUtils.SOH_STRING + FixTags.symbol.getId() + "=AAPL"
                + FixUtils.SOH_STRING + FixTags.last.getId() + "=190.5"));

        assertEquals("AAPL", received[0].symbol);
    }
}
