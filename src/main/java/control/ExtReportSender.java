/*
 * Posts a JSON report on the application message bus as "ext_report_event".
 */
package control;

import org.json.JSONObject;

public class ExtReportSender extends AppBase {

    public void send(JSONObject object){
        getInstance().getMessageBus().post("ext_report_event", null, object);
    }
}
