/*
 * Makes sure the game's resource packs are on external storage and downloads any that are missing,
 * or, when downloads are off, reads packs from the expansion file. On the first update,
 * checkResources measures each listed pack on storage and queues the missing, wrong-sized or
 * unreadable ones. Later updates run one DownloadTask at a time on its own thread, drop each
 * finished pack from the queue and recompute progress until the queue is empty. Any error code
 * switches currentView from the DownloadView to a DownloadErrorView, and update, updateTouched and
 * drawRect all act on currentView. The download thread writes currentDownloadSize while update
 * reads it on the calling thread.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadManager implements IDrawable, IUpdateable {

	/**
	 * Error codes held in errorType; NONE_ERROR is zero, and setActive treats any code above zero
	 * as an error to show.
	 */
	final static int NONE_ERROR = 0;
	final static int NO_CONNECTION_ERROR = 1;
	final static int SD_CARD_NO_FREE_SPACE = 2;
	final static int SD_CARD_NOT_READABLE_ERROR = 3;
	final static int SD_CARD_NOT_WRITEABLE_ERROR = 4;
	final static int SD_CARD_RESOURCE_CORRUPTED_ERROR = 5;
	final static int SD_CARD_NOT_AVAILABLE = 6;
	final static int EXT_FILES_NOT_FOUND = 7;
	
	private static final String BIN = ".bin";
	private static final String NAME = "downinfo";
	private static final String EXP_PATH = "/Android/obb/";
	
	private class Task {
		String name;
		long size;
		
		public Task(String name, long size) {
			this.name = name;
			this.size = size;
		}
	}
	
	/**
	 * The expected byte size of each pack, matched by index to resNames; checkResources compares
	 * file sizes with these, and calculateDownloadSize adds them up for the progress total.
	 */
	private static final long[] resSizes = new long[] { 
		1683785, 1304069, 1634217, 2006955, 1522108, 1700172, 2211990, 1459882, 1504344, 
		1821663, 1997024, 1851611, 1756507, 2013375, 1666472, 2139652, 1881598, 1810066, 
		1750263, 1441807 };
	
	/**
	 * Each pack is stored as its name plus .bin under resourcesPath and is fetched from
	 * resourcesUrl plus that same file name.
	 */
	private static final String[] resNames = new String[] {
		"svih", "salc", "sbab", "sccm", "schi", "scih", "scof", "sfiw", "sggb", "shaa", "sjtg", 
		"slos", "smar", "sccc", "smis", "snob", "snor", "ssom", "suns", "swmt"};
	
	static final boolean SHOW_SIZE = false;
	
	/**
	 * Both paths are relative to the external storage root.
	 */
	static final String gamePath = "/Android/data/com.telvator.android.bigcitysf";
	static final String resourcesPath = "/Android/data/com.telvator.android.bigcitysf/Resources/";
	/** The packs' address; the system property bigcity.cdn points it elsewhere (e.g. a local CDN). */
	static final String resourcesUrl = System.getProperty("bigcity.cdn", "http://cdn.example/downloads/mobile/android/game/");
	
	/**
	 * The view that update, updateTouched and drawRect act on: the download view, the error view,
	 * or null before either is shown.
	 */
	private XMLCollection currentView;
	private DownloadView view;
	private DownloadErrorView errorView;
	private Paint paint;
	private boolean active;
	private boolean download;
	/**
	 * The queue of packs still to download; update always fetches the head, and ensureTasks
	 * creates the list lazily.
	 */
	private ArrayList<Task> tasks;
	/**
	 * totalSize is the sum of all pack sizes, downloadSize is the bytes of packs already present,
	 * and currentDownloadSize is the bytes of the pack in flight, written by the download thread.
	 */
	private long totalSize;
	private long downloadSize;
	private volatile long currentDownloadSize;
	private DownloadInfo info;
	private Context context;
	/**
	 * Set on the first update so that the storage check runs once before any download starts.
	 */
	private boolean sdChecked;
	private int errorType;
	/**
	 * When false, update does nothing, and loadResource parses packs from the expansion file
	 * instead of storage.
	 */
	private boolean canDownload;
	private DownloadTask currentTask;
	
	/**
	 * setActive(canDownload, NONE_ERROR) shows the download view at once when downloads are on.
	 */
	public DownloadManager (Context context, boolean canDownload) {
		this.context = context;
		this.canDownload = canDownload;
		info = SerializableUtils.loadDownloadInfo(context, NAME);
		paint = Utils.createFillPaint();
		paint.setColor(Color.BLUE);
		sdChecked = false;
		setActive(canDownload, NONE_ERROR);
		setDownloadSize(0);
		setCurrentDownloadSize(0);
		setTotalSize(0);
		setError(NONE_ERROR);
		currentView = null;
	}

	/**
	 * Unpauses and cancels the running download; its thread sees CANCEL_STATE at the end of its
	 * next loop pass and stops.
	 */
	public void onClose() {
		if (currentTask != null) {
			currentTask.setPause(false);
			currentTask.cancel();
		}
	}
	
	private void ensureTasks() {
		if (tasks == null) {
			tasks = new ArrayList<DownloadManager.Task>();
		}
	}
	
	public synchronized void setDownload(boolean isDownload) {
		this.download = isDownload;
	}
	
	public synchronized boolean isDownload() {
		return download;
	}
	
	@Override
	public void update(long dt, int touchctr) {
		if (canDownload) {
			boolean pause = false;
			// While any error is set, only the error view is shown and no download step runs.
			if (errorType != NONE_ERROR) {
				currentView = initError(errorType);
			} else {
			
				if (isActive()) {
					currentView = getView();
					if (getTotalSize() > 0) {
						// Counts finished packs plus the bytes of the pack in flight; for example,
						// 3,000,000 done plus 500,000 in flight out of 35,000,000 gives 0.1.
						float progress = (float)(downloadSize + currentDownloadSize) / totalSize; 
						view.setProgress(progress, downloadSize);
					}
					// Pausing the view also freezes the view's own update and, further down,
					// pauses the task thread.
					pause = view.isPaused();
					if (!pause) {
						view.update(dt, touchctr);
					}
				}
				
				// The first update only checks storage; downloading starts on the next update.
				if(!sdChecked) {
					sdChecked = true;
					checkResources();
				} else {
					if (currentTask != null) {
						currentTask.setPause(pause);
					}
					if (!pause) {
						if (currentTask == null) {
							ensureTasks();
							if (tasks.size() > 0) {
								// Starts the head of the queue on a new thread; its update
								// callback feeds currentDownloadSize from that thread.
								final String resName = tasks.get(0).name;
								File file = new File(getRoot(), getPath() + resName);
								currentTask = new DownloadTask(resourcesUrl + resName, file, resName) {
									@Override
									public void update(long size, long totalSize) {
										setCurrentDownloadSize(size);
									}

									@Override
									public void onResult(int code, String message) {
										System.out.println("DownloadTask.onResult " + code + " " + message);
									}
								};
								new Thread(currentTask).start();
							} else {
								// An empty queue means every pack is present, so the manager goes
								// inactive.
								setActive(false, NONE_ERROR);
							}
						} else if (!currentTask.isDownloading()) {
							// The task is examined only after its thread has left
							// DOWNLOADING_STATE.
							int state = currentTask.getState();
							if (state == Downloadable.COMPLETE_STATE) {
								// A completed pack leaves the queue, and recomputing the sizes
								// moves its bytes into downloadSize and resets the in-flight count
								// to zero.
								removeTaskFromDownloadList(currentTask.getResName());
								currentTask = null;
								calculateDownloadSize();
							} else if (state == Downloadable.ERROR_STATE && !isOnline()) {
								setError(NO_CONNECTION_ERROR);
							} else if (state == Downloadable.ERROR_STATE) {
								// online: the pack is fetched again on the next update
								currentTask = null;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends touches to the error view if an error is set, otherwise to the download view if
	 * active, and returns that view's result, or false when no view takes them.
	 */
	public boolean updateTouched(ArrayList<MotionEvent> tBegan, ArrayList<MotionEvent> tMoved, ArrayList<MotionEvent> tEnded, ArrayList<MotionEvent> tCancelled) {
		if (errorType != NONE_ERROR) {
			currentView = initError(errorType);
			if (currentView != null) {
				return currentView.updateTouched(tBegan, tMoved, tEnded, tCancelled);
			}
		}
		
		if (isActive()) {
			currentView = getView();
			if (currentView != null) {
				return currentView.updateTouched(tBegan, tMoved, tEnded, tCancelled);
			}
		}
		return false;
	}
	
	/**
	 * Goes inactive, makes the folders, then size-checks every pack; any error skips the later
	 * steps, and the download view is shown again only if something was queued.
	 */
	public void checkResources() {
		setActive(false, NONE_ERROR);
		checkFolders();
		if (errorType == NONE_ERROR) {
			for(int i = 0; i < resNames.length; i++) {
				loadResource(resNames[i], resSizes[i], true);
			}
			if (errorType == NONE_ERROR) {
				ensureTasks();
				if (tasks.size() > 0) {
					setActive(true, NONE_ERROR);
					calculateDownloadSize();
				}
			}
		}
	}
	
	/**
	 * totalSize is the sum of every pack size, and downloadSize is that sum minus the sizes still
	 * queued; for example, packs of 100 and 200 with only the 200 queued give a total of 300 and
	 * 100 done.
	 */
	private void calculateDownloadSize() {
		long totalSize = 0;
		for(int i = 0; i < resSizes.length; i++)
			totalSize += resSizes[i];
		setTotalSize(totalSize);
		totalSize = 0;
		for (Task task: tasks) {
			totalSize += task.size;
		}
		setCurrentDownloadSize(0);
		setDownloadSize(this.totalSize - totalSize);
	}
	
	/**
	 * Fills the whole screen with the blue paint, then draws the current view, if there is one, on
	 * top.
	 */
	@Override
	public void drawRect(Canvas c, float offsetPXBy, float offsetPYBy) {
		float left = 0;
		float right = left + App.getWidth();
		float top = 0;
		float bottom = top + App.getHeight();
		c.drawRect(left, top, right, bottom, paint);
		if (currentView != null) {
			currentView.drawRect(c, offsetPXBy, offsetPYBy);
		}
	}

	/**
	 * Only switching on picks a view: an error code above zero gives the error view, otherwise the
	 * download view; switching off leaves currentView as it is.
	 */
	public void setActive(boolean active, int errorType) {
		this.active = active;
		if (active) {
			currentView = errorType > 0 ? initError(errorType) : getView();
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * The music file name is prefixed with m and given the .bin suffix under the resources folder.
	 */
	public static String getMusicPath(String name) {
		return getRoot().getPath() + "/" + getPath() + "m" + name + BIN;
	}
	
	/**
	 * Looks up the pack's expected size, which is 0 for an unknown name, then parses the pack from
	 * storage when downloads are on, otherwise from the expansion file.
	 */
	public void loadResource(String idResource) {
		long expectedSize = getSizeForResource(idResource);
		if (canDownload) {
			loadResource(idResource, expectedSize, false);
		} else {
			loadZipResource(idResource, expectedSize);
		}
	}
	
	public static boolean isReadable() {
		return new File(getRoot(), "").canRead();
	}
	
	/**
	 * With checkSize true, the file is measured and queued for download when it is absent, the
	 * wrong size or fails to read; with checkSize false, it is parsed as a scene. An unreadable
	 * storage root or file sets SD_CARD_NOT_READABLE_ERROR.
	 */
	public void loadResource(String idResource, long expectedSize, boolean checkSize) {
		
		String resFile = idResource + BIN;
		
		if (!isReadable()) {
			setError(SD_CARD_NOT_READABLE_ERROR);
		} else {
			File resFull = new File(getRoot(), getPath() + resFile);
			if (resFull.exists()) {
				if (resFull.canRead()) {			
					boolean needToRemove = false;
					System.out.println("DownloadManager.loadResourceCanRead " + resFile + " " + resFull.getAbsolutePath());
					InputStream is = null;
					try {
						is = new FileInputStream(resFull.getAbsolutePath());
						if(checkSize) {
							long currentSize = 0;
							// Adds up what available() reports, skipping past that many bytes each
							// time, until it reports nothing left.
							for (;;) {
								long avSize = is.available();
								if (avSize <= 0) {
									break;
								}
								is.skip(avSize);
								currentSize += avSize;
							}
							if (!isActualSize(resFile, expectedSize, currentSize)) {
								// A wrong-sized file is queued, then deleted once its stream is
								// closed.
								needToRemove = true;
								addResourceToDownloadList(resFile, expectedSize);
							}
						} else {
							preloadScene(resFile, is);
						}
					} catch (Exception e) {
						if(checkSize) {
							addResourceToDownloadList(resFile, expectedSize);
						}
					} finally {
						closeStream(is);
					}
					if(needToRemove && resFull != null) {
						resFull.delete();
						System.out.println("DownloadManager.loadResourceDelete");
					}
				} else {
					setError(SD_CARD_NOT_READABLE_ERROR);
				}
			} else {
				addResourceToDownloadList(resFile, expectedSize);
			}
		}
	}
	
	/**
	 * Only names starting with s are parsed, as an SDScene, and give true on success; a parse
	 * failure sets SD_CARD_RESOURCE_CORRUPTED_ERROR, and other names return false without reading.
	 */
	private boolean preloadScene(String idResource, InputStream is) {
		boolean res = false;
		if(idResource.startsWith("s")) {
			DataInputStream dis = new DataInputStream(is);
			SDScene scene = new SDScene();
			try {
				scene.load(dis);
				res = true;
			} catch (Exception e) {
				res = false;
				setError(SD_CARD_RESOURCE_CORRUPTED_ERROR);
				System.out.println("ReadResourceError " + idResource + " " + e.toString());
			}
		}
		return res;
	}

	/**
	 * Searches the obb folder for this package for a file named main.<number>.<package>.obb and
	 * parses the entry named after the pack from that zip. No folder, no matching file, or a
	 * missing or failed entry sets EXT_FILES_NOT_FOUND; storage that isn't mounted sets
	 * SD_CARD_NOT_AVAILABLE.
	 */
	public void loadZipResource(String idResource, long expectedSize) {
		InputStream is = null;
		boolean loadFailed = true;
		String resFile = idResource + BIN;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			File storageDir = Environment.getExternalStorageDirectory();
			File resPath = new File(storageDir.toString() + EXP_PATH + context.getPackageName());
			if(resPath.exists()) {
				File[] files = resPath.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.isFile();
					}
				});
				
				// Only the first main expansion file is read
				for (File file : files) {
					if (file.getName().matches("main\\.\\d+\\." + context.getPackageName() + ".obb")) {
						ZipFile zip = null;
						try {
							zip = new ZipFile(file.getPath());
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if(zip != null) {
							ZipEntry ze = zip.getEntry(resFile);
							// a pack missing from the file leaves loadFailed set
							if (ze != null) try {
								is = zip.getInputStream(ze);
								try {
									loadFailed = !preloadScene(resFile, is);
								} finally {
									is.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								zip.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
				
				if (loadFailed) {
					setError(EXT_FILES_NOT_FOUND);
				}
			} else {
				setError(EXT_FILES_NOT_FOUND);
			}
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			setError(SD_CARD_NOT_AVAILABLE);
		}
		
	}
	
	/**
	 * Returns the resSizes entry at the index of the matching name, or 0 for null or unknown
	 * names.
	 */
	private long getSizeForResource(String idResource) {
		
		if (idResource != null) {
			for(int i = 0; i < resNames.length; i++) {
				if(idResource.equals(resNames[i])) {
					return resSizes[i];
				}
			}
		}
		return 0;

	}
	
	private boolean isActualSize(String idResource, long expectedSize, long size) {
		return size == expectedSize;
	}
	
	/**
	 * The queued name carries the .bin suffix, and update appends that same name to resourcesUrl
	 * and to the storage path.
	 */
	private void addResourceToDownloadList(String idResource, long expectedSize) {
		ensureTasks();
		tasks.add(new Task(idResource, expectedSize));
	}
	
	/**
	 * Removes the first queued task with that name, and does nothing if none matches.
	 */
	private void removeTaskFromDownloadList(String idResource) {
		ensureTasks();
		Task task = null;
		for (Task t : tasks) {
			if (t.name.equals(idResource)) {
				task = t;
				break;
			}
		}
		if (task != null) {
			tasks.remove(task);
		}
	}
	
	/**
	 * Returns null when storage can be used and otherwise returns the storage state string as the
	 * error.
	 */
	public static String hasErrorStorage(boolean writeRequired) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return null;
		}
		//	We can only read the media
		if (!writeRequired && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return null;
		}
		//	Something else is wrong. It may be one of many other states, but all we need
		//	to know is we can neither read nor write
		return state;
	}
	
	private static File getRoot() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The game folder is made before the Resources folder inside it, because each call makes only
	 * one level with mkdir.
	 */
	private void checkFolders() {
		createFolderIfNotCreated(gamePath);
		createFolderIfNotCreated(resourcesPath);
	}
	
	/**
	 * A failed mkdir sets SD_CARD_NOT_WRITEABLE_ERROR; a folder that already exists is left alone.
	 */
	private void createFolderIfNotCreated(String path) {
		File file = new File(getRoot(), path);
		if (!file.exists()) {
			if (!file.mkdir()) {
				setError(SD_CARD_NOT_WRITEABLE_ERROR);
			}
		}
	}
	
	private static String getPath() {
		return resourcesPath;
	}
	
	/**
	 * Close closeable and log possible exceptions
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("IO", "Could not close stream", e);
			}
		}
	}
	
	/**
	 * Any non-zero code makes the manager active with the error view; NONE_ERROR only records the
	 * code.
	 */
	private void setError(int errorType) {
		System.out.println("DownloadManager.setError() " + errorType);
		// a different error gets its own view
		if (errorType != this.errorType) errorView = null;
		this.errorType = errorType;
		if (errorType != NONE_ERROR) {
			setActive(true, this.errorType);
		}
	}
	
	public XMLCollection getView() {
		if (view == null) {
			view = new DownloadView(context);
		}
		return view;
	}
	
	/**
	 * Builds the error view once and reuses it until setError clears it for a different code; a
	 * code with no case leaves the message null.
	 */
	public XMLCollection initError(int errorType) {
		if (errorView == null) {
			System.out.println("DownloadManager.initError() " + errorType);
			String message = null;
			switch (errorType) {
			case NO_CONNECTION_ERROR:
				message =  context.getString(R.string.str_download_error_4);
				break;
			case SD_CARD_NO_FREE_SPACE:
				message =  context.getString(R.string.str_download_error_2);
				break;
			case SD_CARD_NOT_READABLE_ERROR:
				message =  context.getString(R.string.str_download_error_5);
				break;
			case SD_CARD_NOT_WRITEABLE_ERROR:
				message =  context.getString(R.string.str_download_error_1);
				break;
			case SD_CARD_RESOURCE_CORRUPTED_ERROR:
				message =  context.getString(R.string.str_download_error_3);
				break;
			case SD_CARD_NOT_AVAILABLE:
				message =  context.getString(R.string.str_download_error_6);
				break;
			case EXT_FILES_NOT_FOUND:
				message =  context.getString(R.string.str_download_error_7);
				break;
			}
			errorView = new DownloadErrorView(context, message);
		}
		return errorView;
	}
	
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public long getTotalSize() {
		return this.totalSize;
	}
	
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
	
	public long getDownloadSize() {
		return this.downloadSize;
	}
	
	public void setCurrentDownloadSize(long currentDownloadSize) {
		this.currentDownloadSize = currentDownloadSize;
	}
	
	public long getCurrentDownloadSize() {
		return this.currentDownloadSize;
	}
	
	/**
	 * True only when there is an active network that is connected or connecting; false when there
	 * is no context.
	 */
	public boolean isOnline() {
		if (context == null) {
			return false;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnectedOrConnecting();
		}
	}
	
}
