/*
 * Keeps an audio download cache as an Android service, with one cache map per named cache file.
 * Each map holds the entries for that file. Loading, saving, cross-file updates and downloads run
 * in separate components started by intent. Each reports back by local broadcast to one of four
 * inner receivers registered in onCreate. Those receivers update the current map and the counters,
 * then re-broadcast under the AudioCache action names. State is shared across them: the
 * currentFile/cacheMap pair, a static registry of maps by filename, the
 * loadingFile/savingFile/pendingFile guards, and the download counter and set that keep the
 * service in the foreground. A save starts once the last tracked download ends with changes
 * pending, and on destroy.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceTask {

	/**
	 * Name of the cache file whose map is in cacheMap; empty until a file is selected. Downloads
	 * are tagged with it as AUDIO_CACHE_FILENAME so the receivers can tell whose download a
	 * broadcast is about.
	 */
	private String currentFile = "";
	/**
	 * Set on every map this service creates or adopts, so the map's own deletions become DELETED
	 * broadcasts, or ERROR broadcasts naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Replaced in onCreate if it is AudioCacheMap.emptyMap, swapped by setCurrentFile and by
	 * merges, and set to null in onDestroy; the delegating getters below guard against null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download started in downloadFile and lowered when a tracked download
	 * completes, is cancelled or fails. It is clamped at 0, and reaching 0 saves changes and
	 * leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Uris of downloads this service is following; created lazily and set back to null when
	 * emptied, so null means none.
	 */
	private Set<String> downloadingFiles;
	/**
	 * A filename whose load waits for the running save; the saver receiver loads it when that save
	 * ends, and loads of the same name clear it.
	 */
	private String pendingFile = "";
	/**
	 * Name of the save in flight, or empty; startSave skips a second start for the same name, and
	 * saver results for other names are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight, or empty; it plays the same role for loadFile and the loader
	 * receiver.
	 */
	private String loadingFile;
	/**
	 * Stamped by every status change and by each applied load; a save is due while it is newer
	 * than lastSavedTime.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so it outlives a single service instance and lets a filename alone identify a map to
	 * other components; created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * When non-null, it gets each status change after the local broadcast has gone out.
	 */
	private StatusListener externalStatusListener;
    
	
    /**
     * A null or empty filename is ignored, and a null map removes the entry, so one call both
     * registers and unregisters.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
    	 
    if(filename != null && filename.length()>0) {
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    	}

        if(cacheMaps != null) {

            if(cacheMap != null) {
               cacheMaps.put(filename, cacheMap);

            } else {
               cacheMaps.remove(filename);
            }
       }
    }
    }
        
     /**
      * Returns null for a null or empty name, before any registration, or for an unknown name.
      */
     public static AudioCacheMap findCacheMap(String filename) {
        	 
        AudioCacheMap cacheMap = null;
     if(filename != null && filename.length()>0) {

        if(cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }

     }

       return cacheMap;
    }

	@Override
	public final void mergeCache(String filename) {
		if (filename.length()>0) {
			boolean notFound = false;
			if(filename!=null && filename.length() > 0) {
				SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sharedPrefs != null) {
					notFound = sharedPrefs.getBoolean("notfound_"+filename, false);
				}
			}
			if(!notFound) {
				if(!filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);						
					intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}			
	}

	/**
	 * Saves only when a status change or load happened after the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {			
			startSave(this.currentFile, this.cacheMap);			
		}			
	}
	
	/**
	 * Stores notfound_<filename> as true in the "AudioCacheService" preferences, written
	 * asynchronously by apply. mergeCache reads that flag, so a merge source that is gone or
	 * already merged is not requested again.
	 */
	private static void markNotFound(Context context, String filename){
		if(filename != null && filename.length() > 0) {
		   SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(sharedPrefs != null) {
			   SharedPreferences.Editor editor = sharedPrefs.edit();
			   if(editor != null) {
				   editor.putBoolean("notfound_"+filename, true);
				   editor.apply();
			   }
			}
		}
	}

	/**
	 * The saver intent carries only the filename, so the map is placed in the static registry
	 * under that name before the saver starts. It runs as a foreground service.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap){		
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// A save already running for this name is not started twice; the guard is reset by the
			// saver receiver on SAVED, CANCELLED or ERROR.
			if(!filename.equals(this.savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap (filename, cacheMap);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
				this.savingFile = filename;
				ContextCompat.startForegroundService(this, intent);
			} 
		}
	}

	/**
	 * With no registered map for the filename, the map (a fresh one unless merge is true) is
	 * registered and an asynchronous load is started; its result takes the map's entries in.
	 * A registered map is rewired to this service's listeners, and when merge is true the current
	 * map's entries are merged into it. currentFile is updated last.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = findCacheMap(filename);
		if (map == null) {	
			// With merge and an existing map, that same map is kept and registered under the new
			// name, so entries gathered before any file was chosen carry over.
			if (!merge || this.cacheMap == null) {
				this.cacheMap = new AudioCacheMap(deleteListener);					
			}
			this.cacheMap.externalListener = internalStatusListener;
			registerCacheMap(filename, this.cacheMap);
			// The result arrives as LOADED in AudioCacheLoaderReceiver, which calls back here with
			// merge true once the name is current.
			loadFile(filename);
		} else {					
			map.autodeleteListener = deleteListener;					
			map.externalListener = internalStatusListener;
			if(merge) {
				if(this.cacheMap!=null && map!=this.cacheMap) {
					map.merge(this.cacheMap);
				}			
			}
			this.cacheMap = map;
		}
		this.currentFile = filename;
	}	
		
	/**
	 * Built once and reused, so progress updates edit the same ongoing, low-alert notification
	 * that startForeground shows; its "audio_cache" channel is created in onCreate on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(this.notificationBuilder==null) {
		this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading)) 
				.setCategory(Notification.CATEGORY_SERVICE)				
				.setSmallIcon(android.R.drawable.stat_sys_download)				
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;		
	}

	private void saveCache(String filename) {		
		startSave(filename, this.cacheMap);
	}

	/**
	 * The set is created on first use, since the receivers set it to null whenever it empties.
	 */
	private void addDownloading(String filename) {
		if(this.downloadingFiles == null) {
			this.downloadingFiles = new ArraySet<>();
		}
		this.downloadingFiles.add(filename);		
	}

	/**
	 * Set as externalListener on each map this service adopts. Each change stamps lastChangedTime,
	 * which makes hasChanges true, so the next point where downloads reach zero saves the map.
	 */
	private StatusListener internalStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATUS", state.name());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if(externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, state);
			}
		}
    };
	
	/**
	 * Nothing is started again while the same name is loading. A pending request for this name is
	 * cleared because the load now covers it.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length()>0) {
			if(!filename.equals(this.loadingFile)) {				
				Intent intent = new Intent(this, AudioCacheLoader.class);				
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
				this.loadingFile = filename;
				startService(intent);
				if(filename.equals(this.pendingFile)) {
					this.pendingFile = "";
				}		
			} 
		}
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", uri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", uri);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that carry no detail.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, here with a message and the uri or file it concerns.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILE", uri);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private boolean hasChanges() {
		// Example: a change at 1000 ms and the last save at 900 ms gives true; once SAVED stamps
		// 1200 ms it stays false until the next change.
		return (this.lastChangedTime>this.lastSavedTime);
	}

	final boolean isDownloading(String filename) {
		// Null-safe because the set is null whenever no downloads are tracked.
		return (this.downloadingFiles != null && filename != null && this.downloadingFiles.contains(filename));
	}

	/**
	 * FileDownloader results are tagged with the cache file that was current when the download
	 * began. A matching tag makes isCurrent true; otherwise a result is applied only if the
	 * current map reports the uri as ready.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String ownerFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (ownerFilename != null && ownerFilename.equals(AudioCacheService.this.currentFile));
			
			// This branch has no return, but the later checks test other actions and do not match.
			if ("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");				

				if (fromUri != null && fromUri.length()>0) {						
					if(isCurrent || cacheMap.isReady(fromUri)) {

						String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);	
						addDownloading(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}																												
				}
			}

			// A completed download marks the item playable and DOWNLOADED, fires any autoplay
			// intent, and releases the tracked download.
			if ("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");				

				if (fromUri != null && fromUri.length()>0) {						
					if(isCurrent || cacheMap.isReady(fromUri)) {

						String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH");							
						cacheMap.setPlayable(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);	

						// Autoplay goes through the PendingIntent sent with the original request;
						// one that has been cancelled is ignored.
						if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false)){
							PendingIntent pendingIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT");
							if(pendingIntent!=null) {
								try {
									pendingIntent.send();							
								}
								catch (PendingIntent.CanceledException e) {

								}	
							}															
						}
						// Taken before the uri leaves downloadingFiles, because isDownloading
						// would be false afterwards.
						boolean downloadDone = (isCurrent || isDownloading(fromUri));

						if(AudioCacheService.this.downloadingFiles != null) {
							AudioCacheService.this.downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty()){
								AudioCacheService.this.downloadingFiles = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						// Only downloads this service follows lower the counter. When the last one
						// ends, pending changes are saved and the foreground notification is
						// removed.
						if(downloadDone) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}										
					}

					if(!isCurrent) {

						// The download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH");
						if (ownerFilename != null && ownerFilename.length()>0) {

							if (fromUri != null && fromUri.length()>0) {

								if (toPath != null && toPath.length()>0) {						
									// All of the original extras, AUTOPLAY and AUTOPLAY_INTENT
									// among them, are copied so they travel with the request. The
									// updater's SAVED result is handled in
									// AudioCacheUpdaterReceiver.
									Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
									    Bundle extras = intent.getExtras();
									    saveIntent.putExtras(extras);
									}
									saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUDIO_CACHE_FILENAME", ownerFilename);									
									saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.KEY", fromUri);
									saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);                            
								}
							}
						}
					}
				}	
				return;			
			}

			// Progress only refreshes the notification; neither the map nor the counters change.
			if ("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");				

				if (fromUri != null && fromUri.length()>0) {
					if(isCurrent || cacheMap.isReady(fromUri)) {						
						long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps050.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps050.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH");
						String filename = "";
						if (toPath != null) {
							// The last path segment becomes the notification text, found by '/'
							// first and then '\\'. For example, "/cache/a/b.mp3" gives "b.mp3",
							// and a path with no separator is shown whole.
							int sep = toPath.lastIndexOf('/');
							if(sep<0) {
								sep = toPath.lastIndexOf('\\');
							}				
							if(sep>=0) {
								filename = toPath.substring(sep+1);
							} else {
								filename = toPath;
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification's content instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}		
				return;
			}

			// A cancelled download goes to CANCELLED in the map and releases the tracked count as
			// DOWNLOADED does.
			if ("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");				

				if (fromUri != null && fromUri.length()>0) {
					if(isCurrent || cacheMap.isReady(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
					// This service's own download lowers the count even when its file was
					// switched away and the current map does not know the uri.
					if(isCurrent || isDownloading(fromUri)) {
						if(AudioCacheService.this.downloadingFiles != null) {
							AudioCacheService.this.downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty()){
								AudioCacheService.this.downloadingFiles = null;
							}
						}	
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}		
				return;
			}	

			// The download's message is forwarded when present; otherwise a bare ERROR goes out.
			if ("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");				

				if (fromUri != null && fromUri.length()>0) {
					if(isCurrent || cacheMap.isReady(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}
					}

					// As for CANCELLED, whichever map knows the uri.
					if(isCurrent || isDownloading(fromUri)) {

						if(AudioCacheService.this.downloadingFiles != null) {
							AudioCacheService.this.downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty()){
								AudioCacheService.this.downloadingFiles = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}		
				return;
			}				
		}
	}

	/**
	 * Acts only on results for the save in flight. Each of the three outcomes clears savingFile
	 * and then starts the load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					// Stamped on confirmation rather than when the save began; hasChanges compares
					// against this value.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);		
						// Cleared here too because loadFile leaves pendingFile alone when the same
						// name is already loading.
						AudioCacheService.this.pendingFile = "";
					}
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {					
					broadcastCancelled(filename);
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);		
						AudioCacheService.this.pendingFile = "";
					}
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {					
					broadcastError();
					AudioCacheService.this.savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);		
						AudioCacheService.this.pendingFile = "";
					}
				}
				return;
			}	
		}
	}

	/**
	 * Handles plain loads, which install the loaded map for the current file, and merge loads,
	 * which fold another file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();


			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				if (filename != null && filename.length()>0) {
					boolean isMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.MERGE_AND_DELETE", false);
					if(isMerge) {
						boolean shouldBroadcast = false;
						// A merge of the current file into itself is not performed.
						if(filename!=null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
							AudioCacheMap map = findCacheMap(filename);							 
							if(map != null) {
								map.autodeleteListener = deleteListener;
								map.externalListener = internalStatusListener;
								// The current entries are merged into the loaded map, which then
								// becomes the current map and is registered under currentFile so
								// the registry points at the merged result.
								if(map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									map.merge(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = map;															
								AudioCacheService.registerCacheMap (AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
								// The merged source lives in the app's private files directory;
								// its deletion runs asynchronously and its outcome is ignored.
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean deleted) {
											// the merged cache file is no longer needed; nothing to report
										}
									});						
									deleteTask.execute(path);
								}
								// Flags the source so mergeCache never asks for it again, and
								// drops its registry entry.
								markNotFound(AudioCacheService.this, filename);
								if(filename!=null && filename.length() > 0 && AudioCacheService.cacheMaps!=null){
							    	AudioCacheService.cacheMaps.remove(filename);
							    }
								shouldBroadcast = true;
							}
						}
						if (shouldBroadcast) {
							// Stamping the change makes the next save write the merged map under
							// the current name.
							AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if(filename.equals(currentFile)) {
							// Runs only if the file is still current. If the registry now holds a
							// different map for the name, the entries gathered meanwhile are
							// merged into it and it becomes current; if it still holds
							// this.cacheMap, nothing is merged.
							setCurrentFile(filename, true);
							if(filename.equals(pendingFile)) {
								pendingFile = "";
							}
							AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							AudioCacheService.this.loadingFile = "";
						} else if(filename.equals(loadingFile)) {
							AudioCacheService.this.loadingFile = "";
						}
					} 
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");	
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);	
					AudioCacheService.this.loadingFile = "";
				}
				return;
			}

			// For a merge source, the file is flagged so it is not retried; for a normal load, an
			// error is broadcast only if it is the load in flight.
			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.MERGE_AND_DELETE", false);
				if(isMerge) {
					markNotFound(AudioCacheService.this, filename);					
				} else {					
					if(filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						AudioCacheService.this.loadingFile = "";
					}
				}
			    return;
			}

			// A failed merge load is dropped without a broadcast; a failed normal load is reported
			// only if it is the one in flight.
			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.MERGE_AND_DELETE", false);
				if(!isMerge) {
					if(filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						AudioCacheService.this.loadingFile = "";
					}
				}
				return;
			}	
		}
	}

	/**
	 * Sets up the notification channel and registers the four receivers on LocalBroadcastManager,
	 * so only broadcasts from this process arrive. The null checks register each receiver once.
	 */
	public void onCreate() {
		super.onCreate();		
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The channel has to exist before startForeground uses "audio_cache" on Android O and
		// later; it is low importance, hidden on the lock screen, and has no badge, lights or
		// vibration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			this.notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// The listener is attached to a map of this service's own, never to the
		// AudioCacheMap.emptyMap instance.
		if(this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap) {
		   this.cacheMap = new AudioCacheMap(deleteListener);
	    }
		this.cacheMap.externalListener = this.internalStatusListener;

		if(this.downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.FileDownloader.broadcast.ERROR");				    
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}


		if(this.saverReceiver == null) {	
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheSaver.broadcast.ERROR");        
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);    		
				AudioCacheService.this.savingFile = "";
			}
		}		

		if(this.loaderReceiver == null) {
		
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheLoader.broadcast.ERROR");        
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
				this.loadingFile = "";
			}
		}
		
		if(this.updaterReceiver == null) {		
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.ERROR");        
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}		
	}  

	/**
	 * Every action returns START_NOT_STICKY, so the system does not restart the service with a
	 * null intent after killing it. START and SET_ITEM only start the service.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		 		
		String action = intent.getAction();
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");
			// An empty FILENAME falls back to the current file; with ONLY_IF_CHANGED, nothing is
			// saved unless hasChanges is true.
			if((filename==null || filename.length()==0) && this.currentFile != null && this.currentFile.length()>0) {
				filename = this.currentFile;
			}
			boolean ifChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.ONLY_IF_CHANGED", false);
			if(!ifChanged || hasChanges()) {								
				saveCache(filename);		
			} 
			return START_NOT_STICKY;
		}
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FILENAME");				
			if((filename==null || filename.length()==0) && this.currentFile != null && this.currentFile.length()>0) {
				filename = this.currentFile;
			}
			loadFile(filename);				
			return START_NOT_STICKY;	
		}
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;	
		}
		
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.OVERWRITE", false);
			boolean playOnDownload = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
			PendingIntent autoPlay = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, playOnDownload, autoPlay);				
			return START_NOT_STICKY;			
		}
		
		if(action.equals("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI");
			deleteCachedFile(fromUri);					
			return START_NOT_STICKY;
		}
				
		return START_NOT_STICKY;
	} 

	@Override
	public void onLowMemory() {		
		super.onLowMemory();
	}	

	public void onTaskRemoved(Intent rootIntent) {		
		super.onTaskRemoved(rootIntent);
	}	

	/**
	 * Receivers are unregistered before the final save. startSave puts the map in the static
	 * registry, so the saver can still find it after cacheMap is set to null below.
	 */
	@Override
	public void onDestroy() {	
		if(this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}
		if(this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if(this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}		
		saveIfChanged();
		// The map may stay in the static registry after this instance is gone, so its listeners
		// into this service are detached.
		if(this.cacheMap != null) {
			this.cacheMap.externalListener = null;
			this.cacheMap.autodeleteListener = null;
		}
		this.cacheMap = null;		
		super.onDestroy();
	}	

	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this instance; returning true from onUnbind
		// asks the system to call onRebind on later binds.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);		
		return binder;
	}
	
	public boolean onUnbind(Intent intent) {		
		 return true;		 
	}

	/**
	 * Selecting the current name does nothing. The first selection keeps the current map under the
	 * new name. Any later switch registers and saves the old file before creating or finding the
	 * new map without merging.
	 */
	public final void selectFile(String filename) {
		if (filename.length()>0) {
			if(this.cacheMap != null) {
				if(filename.equals(this.currentFile)) {
					return;
				}
				if(this.currentFile == null || this.currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				AudioCacheService.registerCacheMap (this.currentFile, this.cacheMap);
				saveCache(this.currentFile);	
			} 
			setCurrentFile(filename, false);					
		}
	}

	@Override
	public final boolean download(String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	@Override
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean playOnDownload, PendingIntent autoPlay) {
		if(isDownloading(fromUri)) {
			return true;
		}
		if (this.cacheMap!= null && fromUri!= null && fromUri.length()>0) {

			if(!overwrite && this.cacheMap.isInCache(fromUri)) {
				String toPath = this.cacheMap.getPath(fromUri);
				if (new File(toPath).exists()){
					this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent inCacheIntent = new Intent();
					inCacheIntent.setAction("com.E.L.I.lab.dev3939.andapps050.AudioCache.broadcast.ALREADY_IN_CACHE");
					inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					inCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", fromUri);
					inCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH", toPath);
					this.broadcastManager.sendBroadcast(inCacheIntent);
					return true;
				}
			}

			// Returns false if the cache is unavailable, the map is null or the uri is empty.
			if(CacheSettings.isCacheAvailable()) {
				this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);						
			
				File cacheDir = new File(this.cacheMap.getCacheDir());
				cacheDir.mkdirs();

				String filename = this.cacheMap.createFilename(fromUri);				
				this.cacheMap.setFilename(fromUri, filename);
				String path = this.cacheMap.getPath(fromUri);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", fromUri);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TO_PATH", path);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", playOnDownload);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlay != null) {
					intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", autoPlay);
				}				
				// The downloader is always sent OVERWRITE false; the overwrite argument only skips
				// the in-cache shortcut above.
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.OVERWRITE", false);	
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps050.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter rises and the service enters the foreground before the downloader
				// starts, so the matching decrement in a receiver can stop the foreground.
				this.activeDownloads++;					
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addDownloading(fromUri);				
				return true;
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (this.cacheMap!= null && fromUri!= null && fromUri.length()>0) {							
			CacheItem.CacheState state =  this.cacheMap.getStatus(fromUri);				
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", fromUri);		
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				startService(intent);
			}			
		}		
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri){
		if (this.cacheMap != null && fromUri != null && fromUri.length()>0 && CacheSettings.isCacheAvailable() && this.cacheMap.isInCache(fromUri)) {
			
			final String path = this.cacheMap.getPath(fromUri);
			// Kept for the callback: onDestroy clears the field while the delete may still run.
			final AudioCacheMap map = this.cacheMap;

			if(path != null && path.length()>0){							
				if (new File(path).exists()){
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean deleted) {
							if(deleted) {
								map.setPlayable(fromUri, false);
								map.setStatus(fromUri, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, path);
							} else {
								AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});						
					deleteTask.execute(path);								
					return true;
				}
				this.cacheMap.setPlayable(fromUri, false);
				this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);																			
			}
			return true;
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if(this.cacheMap != null) {
			return this.cacheMap.getItem(key);
		}
		// Without a map, the result is CacheItem.emptyItem() rather than null.
		return CacheItem.emptyItem();
	}

    public final boolean isReady(String key) {
    	if(this.cacheMap != null) {
			return this.cacheMap.isReady(key);
		}
		return false;
	}
    
    public final boolean isInCache(String key) {
    	if(this.cacheMap != null) {
			return this.cacheMap.isInCache(key);
		}
		return false;
	}

	@Override
	public final String getCachePath(String key) {
		if(this.cacheMap != null) {
			return this.cacheMap.getPath(key);
		}
		return "";
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		if(this.cacheMap != null) {
			this.cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setProgress(String key, int progress) {
		if(this.cacheMap != null) {
			this.cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setPlayable(String key, boolean playable) {
		if(this.cacheMap != null) {
			this.cacheMap.setPlayable(key, playable);
		}
	}

	/**
	 * Handles results of SET_DOWNLOADED requests, which record downloads for cache files that are
	 * no longer current. Only uris this service still tracks release the counter or fire autoplay.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.KEY");

				if (fromUri != null && fromUri.length()>0) {
					String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.PATH");
					// Taken before the uri is removed from downloadingFiles, since removal would
					// make isDownloading false.
					boolean downloadDone = isDownloading(fromUri);

					if(downloadDone && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false)){
						PendingIntent pendingIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT");
						if(pendingIntent!=null) {
							try {
								pendingIntent.send();							
							} catch (PendingIntent.CanceledException e) {

							}	
						}															
					}

					if(AudioCacheService.this.downloadingFiles != null) {
						AudioCacheService.this.downloadingFiles.remove(fromUri);
						if(AudioCacheService.this.downloadingFiles.isEmpty()){
							AudioCacheService.this.downloadingFiles = null;
						}
					}
					// DOWNLOADED is broadcast only for tracked downloads; when the last tracked
					// one ends, pending changes are saved and the foreground stops.
					if(downloadDone) {
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}	
				}
				return;
			}

			// A cancelled update releases a tracked download as SAVED does, without any broadcast.
			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.KEY");

				if (fromUri != null && fromUri.length()>0) {
					if(isDownloading(fromUri)) {
						if(AudioCacheService.this.downloadingFiles != null) {
							AudioCacheService.this.downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty()){
								AudioCacheService.this.downloadingFiles = null;
							}
						}	
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}					
				}		
				return;
			}

			// A failed update releases a tracked download the same way; it is the last branch, so
			// it has no return.
			if ("com.E.L.I.lab.dev3939.andapps050.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.KEY");

				if (fromUri != null && fromUri.length()>0) {
					if(isDownloading(fromUri)) {
						if(AudioCacheService.this.downloadingFiles != null) {
							AudioCacheService.this.downloadingFiles.remove(fromUri);
							if(downloadingFiles.isEmpty()){
								AudioCacheService.this.downloadingFiles = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}				
			}				
		}
	}

	
}
