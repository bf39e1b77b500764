package melneno;

/**
 * A file asked for in a download request: its name, and the version held locally (null when none
 * is held, so the server sends the whole file).
 */
public class DownloadFileInfo {
    public final String fileName;
    public final String version;

    public DownloadFileInfo(String fileName, String version) {
        this.fileName = fileName;
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getVersion() {
        return version;
    }
}
