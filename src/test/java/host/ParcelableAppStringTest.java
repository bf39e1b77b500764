package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParcelableAppStringTest {
    private AppHost previous;

    @Before
    public void setUp() {
        previous = AppContext.getHost();
        byte[] key = "signing-key".getBytes(StandardCharsets.UTF_8);
        AppContext.setHost((AppHost) Proxy.newProxyInstance(AppHost.class.getClassLoader(), new Class<?>[] {AppHost.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSigningKey")) {
                        return key;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
    }

    @After
    public void tearDown() {
        AppContext.setHost(previous);
    }

    @Test
    public void theParcelCarriesTheEncryptedFormWhichStillDecrypts() {
        ParcelableAppString original = new ParcelableAppString("p@ssw0rd");
        assertFalse(original.isNull());
        assertNotEquals("p@ssw0rd", original.getEncryptedValue());
        assertEquals("p@ssw0rd", original.getDecryptedValue());

        ParcelableAppString copy = roundTrip(original);

        // Not encrypted a second time: the stored form is the same text.
        assertEquals(original.getEncryptedValue(), copy.getEncryptedValue());
        assertEquals("p@ssw0rd", copy.getDecryptedValue());
    }

    @Test
    public void emptyTextIsStoredAsNullAndStaysNullThroughAParcel() {
        EncryptedString empty = new EncryptedString("");
        assertTrue(empty.isNull());
        assertNull(empty.getDecryptedValue());

        ParcelableAppString copy = roundTrip(new ParcelableAppString((String) null));
        assertTrue(copy.isNull());
        assertNull(copy.getDecryptedValue());
    }

    private static ParcelableAppString roundTrip(ParcelableAppString value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ParcelableAppString.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
