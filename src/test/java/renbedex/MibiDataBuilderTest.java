package renbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lanlazo.renbedex.mibidata.MibiDataException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MibiDataBuilderTest {
    @Test
    public void theReportIsRefusedUntilEveryRequiredFieldIsSetAndNamesTheMissingOnes() throws Exception {
        MibiDataBuilder builder = new MibiDataBuilder();
        try {
            builder.toJsonString();
            fail("RenbeDexVersion, Document and Autocapture are missing");
        } catch (MibiDataException e) {
            String prefix = "Error, Mibi missing required fields: ";
            assertTrue(e.getMessage().startsWith(prefix));
            assertEquals(new HashSet<>(Arrays.asList("RenbeDexVersion", "Document", "Autocapture")),
                    new HashSet<>(Arrays.asList(e.getMessage().substring(prefix.length()).split(", "))));
        }
        builder.setRenbeDexVersion("9.1").setDocument("CheckFront").setAutocapture("true").setResolution720p(true);
        builder.addParameters(new JSONObject("{\"torch\":1,\"mode\":\"auto\"}"));
        builder.addWorkflowParameter("step", "front");

        JSONObject report = new JSONObject(builder.toJsonString());
        assertEquals("Android", report.getString("Platform"));
        assertEquals("1.7", report.getString("MibiVersion"));
        assertEquals("true", report.getString("720p"));
        assertEquals("1", report.getJSONObject("Parameters").getString("torch"));
        assertEquals("front", report.getJSONObject("Workflow Parameters").getString("step"));
        assertEquals(0, report.getJSONArray("UXP").length());

        builder.removeParameter("mode").addTimestamp("start");
        builder.reset();
        JSONObject afterReset = new JSONObject(builder.toJsonString());
        assertEquals("CheckFront", afterReset.getString("Document"));
        assertEquals(0, afterReset.getJSONObject("Parameters").length());
        assertEquals(0, afterReset.getJSONArray("UXP").length());
    }

    @Test
    public void timingsExportAsMarksTextsAndValues() throws Exception {
        TimingLog log = new TimingLog();
        log.startTime = System.currentTimeMillis() + 3_600_000L;   // entries get a negative, hence known, offset range
        log.addMark("open");
        log.addTextEntry("doc", "front");
        log.addValuedEntry("frames", 42);
        log.addValuedEntry("minus", -1);                             // -1 is exported like a mark

        JSONArray uxp = log.toJsonArray();
        assertEquals(4, uxp.length());
        JSONArray open = uxp.getJSONObject(0).getJSONArray("open");
        assertEquals(1, open.length());
        assertTrue(open.getLong(0) < 0);
        assertEquals("front", uxp.getJSONObject(1).getJSONArray("doc").getString(1));
        assertEquals(42, uxp.getJSONObject(2).getJSONArray("frames").getInt(1));
        assertEquals(1, uxp.getJSONObject(3).getJSONArray("minus").length());

        TimingLog.TimingEntry entry = log.new TimingEntry("t", 2500, 7);
        assertEquals("t at 2s of value 7; ", entry.toString());
        assertEquals("t at 2s of value x; ", log.new TimingEntry("t", 2999, "x").toString());
        log.clear();
        assertFalse(log.toJsonArray().length() > 0);
    }
}
