/*
 * Loads remote files into a local store, while subclasses supply the local lookup, the storage,
 * the metadata refresh and the staleness rule. A load starts in startLoad, which records the URL
 * in loadingUrls so repeated requests are ignored. It then either looks up the local copy or
 * forces a download. resolveFile chooses between a download, an ETag check on the executor, or
 * finishing at once, and downloads and checks both go through the injected ImageDownloader.
 * Completed loads end in markLoadingFinished, and a successful store notifies the weakly held
 * listeners through BaseTwsPlatform.post.
 */
package ixrivik;

import utils.CommonUtils2;
import android.content.Context;

import app.navigation.AppPlatformHolder;

import app.threads.DumpableThread;

import atws.shared.app.BaseTwsPlatform;

import download.ImageCallbacks.ImageCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;


import static utils.CommonUtils2.isEmptyCollection;
import static utils.CommonUtils2.logMessageWithFlag;
import static utils.CommonUtils2.logWarning;

/**
 * Download/store/cache files.
 *
 * 1st step: check existent file
 *  - if exists then return
 * 2nd step: load file
 *  - get file from web server
 *  - store file in local meta store
 * 3rd step: check ETag
 *  - get etag from web server
 *  - compare local etag with server etag
 *  - if different then go to step 2
 */
public abstract class IxriVik {
	/**
	 * Abstracts the transport; results come back through the ImageCallback as bytes, content type
	 * and ETag.
	 */
	public interface ImageDownloader {
		void downloadImage(String urlToImage, ImageCallback imageCallback);
		void downloadImageWithEtag(String urlToImage, String eTag, ImageCallback imageCallback);
	}

	/**
	 * Weak references, so being registered does not keep a listener alive; the copy-on-write list
	 * lets notifyListeners iterate a snapshot while listeners are added or removed.
	 */
	public final List<WeakReference<FileLoadListener>> listeners = new CopyOnWriteArrayList<>();
	/**
	 * URLs with a load in flight: startLoad adds them and markLoadingFinished removes them, both
	 * under this list's monitor, so a given URL has at most one load running.
	 */
	public final List<String> loadingUrls = new CopyOnWriteArrayList<>();

	public final Context context;
	public final ExecutorService executor;
	public final ImageDownloader imageDownloader;

	public IxriVik(final String threadName, int poolSize, ImageDownloader imageDownloader) {
		context = AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext();
		// All downloads and ETag checks run on this fixed pool of poolSize threads, each one named
		// threadName.
		executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new DumpableThread(r, threadName);
			}
		});
		this.imageDownloader = imageDownloader;
	}

	/**
	 * Only the ETag matters here; bytes and contentType are ignored. A different or null server
	 * ETag triggers a full download, which keeps the URL marked until onFileDownloaded; a match
	 * such as local "a1" against server "a1" ends the load.
	 */
	private void onEtagChecked(final FileMetaData local, byte[] bytes, String contentType, String serverEtag) {
		logMessageWithFlag(String.format("IxriVik.checkEtag: %s(%s) local etag=%s remote etag=%s",
		                                 local.getFileName(), local.getUrl(), local.getEtag(), serverEtag), true);
		if (!local.getEtag().equals(serverEtag)) {
			downloadFile(local.getUrl(), local.getFileName());
		} else {
			markLoadingFinished(local.getUrl());
		}
	}

	private void fetchEtag(final FileMetaData local) {
		// The metadata is refreshed before the conditional request is sent with the local ETag.
		refreshMetaData(local);
		imageDownloader.downloadImageWithEtag(
			local.getUrl(), local.getEtag(), (bytes, contentType, eTag) -> onEtagChecked(local, bytes, contentType, eTag));
	}

	public abstract boolean isStale(FileMetaData fileMetaData);

	/**
	 * Do Etag check asynchroniously.
	 */
	public void checkEtagAsync(final FileMetaData local) {
		executor.execute(() -> fetchEtag(local));
	}

	public abstract void queryLocalFiles(String remoteUrl, String fileName, FilesQueriedCallback callback);

	private void onLocalFilesQueried(final String remoteUrl, final String fileName, List<FileMetaData> files) {
		// Only the first row is used; a null or empty result counts as no local copy and leads to
		// a download.
		resolveFile(isEmptyCollection(files) ? null : files.get(0), remoteUrl, fileName);
	}

	public abstract void storeFile(final String remoteUrl, final String fileName, String eTag, byte[] bytes, Runnable runnable);

	public abstract void refreshMetaData(FileMetaData fileMetaData);

	private void notifyListeners(final String remoteUrl, final String fileName){
		// Cleared references are skipped here; only addListener prunes them from the list.
		for (final WeakReference<FileLoadListener> listenerRef : getListeners()) {
			final FileLoadListener listener = listenerRef.get();
			if(listener == null) {
				continue;
			}
			listener.onFileLoaded(remoteUrl, fileName);
		}
	}

	private void notifyListenersOnMainThread(final String remoteUrl, final String fileName){
		BaseTwsPlatform.post(() -> notifyListeners(remoteUrl, fileName));
	}

	private void onFileDownloaded(final String remoteUrl, final String fileName, byte[] bytes, String contentType, final String eTag) {
		logMessageWithFlag("Loading file: size=" + (bytes != null ? bytes.length : "null") + " bytes" + ", type=" + contentType, true);

		// Null or empty content is neither stored nor announced, but the URL is still released
		// below, so a later load can retry.
		if (bytes != null && bytes.length > 0) {
			storeFile(remoteUrl, fileName, eTag, bytes, () -> notifyListenersOnMainThread(remoteUrl, fileName));
		}

		// Runs as soon as storeFile returns, not when its runnable fires.
		markLoadingFinished(remoteUrl);
	}

	private void loadFile(String fileName, final String remoteUrl) {
		logMessageWithFlag("Loading file " + fileName, true);
		imageDownloader.downloadImage(remoteUrl, (bytes, contentType, etag) -> onFileDownloaded(remoteUrl, fileName,
		                                                                                         bytes, contentType, etag));
	}

	/**
	 * Listeners are compared by identity, so the same object is registered only once.
	 */
	public void addListener(final FileLoadListener listener) {
		// check if listener is already added
		boolean contain = false;
		for (final WeakReference<FileLoadListener> item : listeners) {
			if (listener == item.get()) {
				contain = true;
				break;
			}
		}
		if (!contain) {
			listeners.add(new WeakReference<>(listener));
		}

		// clear dead references
		for (int i = listeners.size() - 1; i >= 0; i--) {
			// Pruning walks backwards, so removing index i does not shift entries that are still
			// to be visited.
			if (listeners.get(i).get() == null) {
				listeners.remove(i);
			}
		}
	}

	public void markLoadingFinished(String remoteUrl) {
		// Synchronized like startLoad, so a removal cannot fall between its contains check and its
		// add.
		synchronized (loadingUrls) {
			loadingUrls.remove(remoteUrl);
		}
	}

	public void clearLoadingUrls() {
		loadingUrls.clear();
	}

	public int listenerCount() {
		return listeners.size();
	}

	public void removeListener(final FileLoadListener listener) {
		WeakReference<FileLoadListener> itemToRemove = null;
		// Removes only the first entry that refers to this exact object.
		for (final WeakReference<FileLoadListener> item : listeners) {
			if (listener == item.get()) {
				itemToRemove = item;
				break;
			}
		}
		if (itemToRemove != null) {
			listeners.remove(itemToRemove);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final List<WeakReference<FileLoadListener>> getListeners() {
		return listeners;
	}

	public Context getContext() {
		return context;
	}

	public interface FileLoadListener {
		void onFileLoaded(final String remoteUrl, final String fileName);
	}

	public void load(final String remoteUrl, final String fileName) {
		startLoad(remoteUrl, fileName, false);
	}

	public void startLoad(final String remoteUrl, final String fileName, boolean force) {
		synchronized (loadingUrls) {
			// A second call for a URL that is already loading returns at once, even with force
			// set, until markLoadingFinished removes the URL.
			if (loadingUrls.contains(remoteUrl)) {
				return;
			}
			loadingUrls.add(remoteUrl);
			if (force) {
				// force skips the local lookup and leads straight to a download.
				resolveFile(null, remoteUrl, fileName);
			} else {
				// The lookup is started inside the lock, but its callback may arrive later; the
				// URL stays marked until that chain finishes.
				queryLocalFiles(remoteUrl, fileName, files -> onLocalFilesQueried(remoteUrl, fileName, files));
			}
		}
	}

	public final void resolveFile(FileMetaData local, String remoteUrl, String fileName) {
		// A local row that belongs to a different URL is discarded and treated as absent.
		if (local != null && !CommonUtils2.equalStrings(local.getUrl(), remoteUrl)) {
			logWarning(String.format("IxriVik.downloadFile: local %s refers to another URL=%s", local, remoteUrl));
			local = null;
		}

		if (local == null) {
			// With no usable local row a download always follows, so this hook signals it.
			onLoadStarted(fileName);
		}

		String etag = local != null ? local.getEtag() : null;
		// A row without an ETag is re-downloaded; with one, a row stored more than a day ago (isStale) gets an ETag check,
		// otherwise loading just ends.
		if (etag != null) {
			if (isStale(local)) {
				checkEtagAsync(local);
			} else {
				markLoadingFinished(remoteUrl);
			}
		} else {
			downloadFile(remoteUrl, fileName);
		}
	}

	/**
	 * No-op hook for subclasses.
	 */
	public void onLoadStarted(String fileName) {}

	public void downloadFile(final String remoteUrl, final String fileName) {
		// Queues the request so that it starts on an executor thread rather than the caller's.
		executor.execute(() -> loadFile(fileName, remoteUrl));
	}
}
