/*
 * Requests the web app descriptor files and stores the ones that come back. The constructor fills
 * a version "1" download payload with the file list from WebAppDescriptorsMetaData and three fixed
 * flag groups. handleFileDescriptorResponse then reads a "DL" reply, saves through its metadata
 * each file body that parses as JSON, and then calls onDownloadComplete.
 */
package melneno;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.StringUtils;

import utils.CommonUtils2;

public class WebAppDescriptorsDownloadPayload extends DownloadPayload {

    public WebAppDescriptorsDownloadPayload() {
        super("1", WebAppDescriptorsMetaData.Companion.getFiles(), Arrays.asList(
                "W", "NOCDS", "COMBINE_NEWLINE"));
    }

    public static void handleFileDescriptorResponse(JSONObject payload) throws JSONException {
        String type = payload.getString("T");
        if (type.equals("DL")) {
            JSONObject pl = payload.getJSONObject("P");
            // getJSONArray throws when "P" or "FL" is missing, and that JSONException leaves the
            // method before onDownloadComplete.
            JSONArray files = pl.getJSONArray("FL");
            for (int i = 0; i < files.length(); i++) {
                JSONObject fileJs = files.getJSONObject(i);
                String fileName = fileJs.getString("FN");
                WebAppDescriptorsMetaData md = WebAppDescriptorsMetaData.Companion.byFileName(fileName);
                // getString throws when "FV" is missing; the exception ends the whole loop, so
                // later files are not processed and onDownloadComplete is not reached.
                String version = fileJs.getString("FV");
                // A file with no "JD" body, or one whose name matches no metadata, is treated as
                // unchanged and is logged only when extended logging is on.
                if (md != null && fileJs.has("JD")) {
                    String fileBody = fileJs.getString("JD");
                    if (StringUtils.isEmptyText(fileBody)) {
                        CommonUtils2.logErrorMessage(String.format("Received file contents are null! file=%s( data= %s)", fileName, payload));
                        continue;
                    }
                    try {
                        // The parse only validates the body; the object is discarded and the raw
                        // text is saved, so a malformed body is logged and skipped without
                        // stopping the other files.
                        new JSONObject(fileBody);
                        md.saveFile(version, fileBody);
                    } catch (JSONException e) {
                        CommonUtils2.logErrorMessage(String.format("WebAppDescriptorsDownloadPayload: failed to save \"%s\" with wrong json format:%s", fileJs, fileBody));
                        CommonUtils2.logException(e);
                    }
                } else {
                    if (CommonUtils2.isExtLogEnabled()) {
                        CommonUtils2.logMessage(String.format("WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse: file=%s was not changed. Version:%s ", fileName, version));
                    }
                }
            }

            WebAppDescriptorsMetaData.Companion.onDownloadComplete();
        } else {
            CommonUtils2.logErrorMessage(String.format("WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse: unexpected type=%s( data= %s)", type, payload));
        }
    }
}
