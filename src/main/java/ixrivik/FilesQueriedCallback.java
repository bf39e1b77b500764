/*
 * Callback that receives the metadata rows found by a local file query.
 */
package ixrivik;

import java.util.List;

public interface FilesQueriedCallback {
	void onFilesQueried(List<FileMetaData> fileMetaDatas);
}
