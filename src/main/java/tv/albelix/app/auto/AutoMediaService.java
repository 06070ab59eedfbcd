/*
 * Plays Free TV channels as audio-only live streams for media browsers such as Android Auto,
 * through a Media3 library session that wraps one ExoPlayer. onCreate builds the Widevine-enabled
 * player and the session, then starts an asynchronous catalog load that completes catalogFuture.
 * The browse, search and item callbacks first check stored credentials and then wait on that
 * future. Browse trees are built on demand from the catalog plus favorites and recents kept in
 * SharedPreferences. Items carrying stream and DRM data are built only when a controller adds or
 * sets items, and a main-thread handler loop refreshes program info and notifies browsers of
 * changes.
 */
package tv.albelix.app.auto;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaConstants;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.albelix.app.AccountActivity;
import tv.albelix.app.MainActivity;
import tv.albelix.app.R;
import tv.albelix.app.data.AuthSession;
import tv.albelix.app.data.CatalogRepository;
import tv.albelix.app.data.CredentialStore;
import tv.albelix.app.data.FreeApiClient;
import tv.albelix.app.model.Catalog;
import tv.albelix.app.model.Category;
import tv.albelix.app.model.Channel;
import tv.albelix.app.model.ProgramInfo;
import tv.albelix.app.model.ProgramTheme;
import tv.albelix.app.player.OqeeDrmCallback;

/** Media3 library service playing Free channels as audio, with Android Auto / Automotive browsing. */
@UnstableApi
public final class AutoMediaService extends MediaLibraryService {

	/**
	 * Preference file shared for favorites (a string set) and recents (one comma-joined string,
	 * most recent first).
	 */
	private static final String PREFERENCES = "free_twin_tv";
	private static final String FAVORITES_KEY = "favorites";
	private static final String RECENTS_KEY = "recents";

	/**
	 * Media ids of the browse tree; folder ids share the "folder:" form, and channel items are
	 * CHANNEL_PREFIX plus the catalog channel id.
	 */
	private static final String ROOT_ID = "root";
	private static final String FAVORITES_ID = "folder:favorites";
	private static final String RECENTS_ID = "folder:recents";
	private static final String ALL_CHANNELS_ID = "folder:all";
	private static final String CATEGORY_PREFIX = "folder:category:";
	private static final String PROGRAM_CATEGORY_PREFIX = "folder:program:";
	private static final String CHANNEL_PREFIX = "channel:";

	/**
	 * Caps: search stops after 50 matches, a playback queue holds at most 40 items, and at most 16
	 * recent ids are stored.
	 */
	private static final int MAX_SEARCH_RESULTS = 50;
	private static final int MAX_QUEUE_ITEMS = 40;
	private static final int MAX_RECENTS = 16;

	/**
	 * Custom session command behind the "Revenir au direct" button; it must also be granted in
	 * onConnect to reach onCustomCommand.
	 */
	private static final SessionCommand RETURN_TO_LIVE_COMMAND =
			new SessionCommand("tv.albelix.app.command.RETURN_TO_LIVE", Bundle.EMPTY);

	/**
	 * Completed once with the first catalog or the error fallback; library callbacks transform it,
	 * so requests arriving before loading finishes wait instead of failing.
	 */
	private final SettableFuture<Catalog> catalogFuture = SettableFuture.create();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Single Runnable instance, so removeCallbacks in scheduleProgramRefresh and onDestroy can
	 * cancel the pending refresh.
	 */
	private final Runnable programRefresh = this::refreshPrograms;

	private CredentialStore credentialStore;
	private SharedPreferences preferences;
	private CatalogRepository catalogRepository;
	private ExoPlayer player;

	private MediaLibrarySession mediaSession;
	/**
	 * Latest catalog, read by the refresh loop and categoryName; volatile so the value written in
	 * the load callbacks is visible to readers on other threads.
	 */
	private volatile Catalog loadedCatalog;
	/**
	 * True while a repository refresh is running, so that a second refresh cannot start over it.
	 */
	private boolean programRefreshInFlight;

	@Override
	public void onCreate() {
		super.onCreate();

		credentialStore = new CredentialStore(this);
		preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		catalogRepository = new CatalogRepository(this);

		FreeApiClient apiClient = new FreeApiClient(credentialStore);
		// The DRM listener ignores license events; license requests go through the API client
		// built on the credential store.
		OqeeDrmCallback drmCallback =
				new OqeeDrmCallback(
						apiClient,
						new OqeeDrmCallback.Listener() {
							@Override
							public void onLicenseRequestStarted() {
							}

							@Override
							public void onLicenseRequestSucceeded(int responseSize) {
							}

							@Override
							public void onLicenseRequestFailed(Throwable throwable) {
							}
						});

		// Every media item gets its own Widevine session manager; clear samples play before keys
		// arrive, and multi-session allows key rotation within a stream.
		DefaultMediaSourceFactory mediaSourceFactory =
				new DefaultMediaSourceFactory(this).setDrmSessionManagerProvider(mediaItem ->
						new DefaultDrmSessionManager.Builder()
								.setUuidAndExoMediaDrmProvider(
										C.WIDEVINE_UUID,
										FrameworkMediaDrm.DEFAULT_PROVIDER)
								.setMultiSession(true)
								.setPlayClearSamplesWithoutKeys(true)
								.build(drmCallback));

		DefaultRenderersFactory renderersFactory =
				new DefaultRenderersFactory(this).setEnableDecoderFallback(true);

		player =
				new ExoPlayer.Builder(this, renderersFactory)
						.setMediaSourceFactory(mediaSourceFactory)
						.build();
		// The true argument lets the player manage audio focus, pausing or ducking for other audio
		// such as navigation prompts.
		player.setAudioAttributes(
				new AudioAttributes.Builder()
						.setUsage(C.USAGE_MEDIA)
						.setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
						.build(),
				true);
		player.setHandleAudioBecomingNoisy(true);
		// Video and subtitle tracks are disabled and audio is limited to stereo, so only the sound
		// of the TV stream is decoded.
		player.setTrackSelectionParameters(
				new TrackSelectionParameters.Builder(this)
						.setMaxAudioChannelCount(2)
						.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
						.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
						.build());
		// Nothing plays until a controller sets items and calls play.
		player.setPlayWhenReady(false);

		player.addListener(
				new Player.Listener() {
					@Override
					public void onMediaItemTransition(MediaItem mediaItem, int reason) {
						// A null item arrives when the playlist empties; only channel ids are
						// recorded as recents.
						if (mediaItem == null || !mediaItem.mediaId.startsWith(CHANNEL_PREFIX)) {
							return;
						}
						saveRecent(mediaItem.mediaId.substring(CHANNEL_PREFIX.length()));
					}

					@Override
					public void onPlayerError(PlaybackException error) {
						if (mediaSession == null) {
							return;
						}
						// Player errors go to every connected controller as one generic I/O error.
						mediaSession.sendError(
								new SessionError(
										SessionError.ERROR_IO,
										"Lecture Free impossible. Vérifiez le compte sur le téléphone à l’arrêt."));
					}
				});

		CommandButton returnToLive =
				new CommandButton.Builder()
						.setSessionCommand(RETURN_TO_LIVE_COMMAND)
						.setDisplayName("Revenir au direct")
						.setCustomIconResId(R.drawable.ic_live)
						.build();
		// Exposes the profile name of a usable stored session to controllers under the legacy
		// account-name key.
		Bundle sessionExtras = new Bundle();
		AuthSession authSession = credentialStore.read();
		if (authSession != null && authSession.isUsable()) {
			sessionExtras.putString(
					"androidx.media.MediaSessionCompat.Extras.KEY_ACCOUNT_NAME",
					authSession.profileName);
		}

		mediaSession =
				new MediaLibrarySession.Builder(this, player, new AutoLibraryCallback())
						.setId("free-twin-tv-auto")
						.setSessionActivity(mainPendingIntent())
						.setSessionExtras(sessionExtras)
						.setCustomLayout(Collections.singletonList(returnToLive))
						.build();

		// Both callbacks guard with isDone, so a later callback only replaces loadedCatalog and
		// cannot complete the future twice.
		catalogRepository.load(
				new CatalogRepository.Callback() {
					@Override
					public void onLoaded(Catalog catalog) {
						// Channel artwork is registered before the catalog is published, so
						// artwork URIs in the first metadata already have entries behind them.
						AutoArtworkProvider.registerChannels(AutoMediaService.this, catalog.channels);
						loadedCatalog = catalog;
						if (!catalogFuture.isDone()) {
							catalogFuture.set(catalog);
						}
						scheduleProgramRefresh();
					}

					@Override
					public void onError(String message) {
						// An empty catalog completes the future, so waiting requests receive empty
						// folders rather than hanging; no program refresh is scheduled on this
						// path.
						Catalog fallback =
								new Catalog(
										Collections.emptyList(),
										Collections.emptyList(),
										"Catalogue indisponible");
						loadedCatalog = fallback;
						if (!catalogFuture.isDone()) {
							catalogFuture.set(fallback);
						}
					}
				});
	}

	@Override
	public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
		return mediaSession;
	}

	@Override
	public void onDestroy() {
		// Cancel the pending refresh first; a later run would use the repository and session
		// released below.
		mainHandler.removeCallbacks(programRefresh);
		if (catalogRepository != null) {
			catalogRepository.shutdown();
		}
		// The session is released before the player it wraps, and both fields are nulled so
		// listeners and callbacks that check them do nothing.
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * One cycle of the refresh loop. If no catalog is loaded or a refresh is already running,
	 * scheduleProgramRefresh posts nothing, so the completion callbacks of the running refresh
	 * restart the loop.
	 */
	private void refreshPrograms() {
		Catalog catalog = loadedCatalog;
		if (catalog == null || programRefreshInFlight) {
			scheduleProgramRefresh();
			return;
		}
		programRefreshInFlight = true;
		catalogRepository.refreshPrograms(
				catalog,
				new CatalogRepository.ProgramRefreshCallback() {
					@Override
					public void onRefreshed(int changedCount) {
						// Results are posted to the main handler, so the flag is reset and the
						// next cycle is scheduled on the main thread whatever thread the
						// repository calls back on.
						mainHandler.post(
								() -> {
									programRefreshInFlight = false;
									// Browsers are told about changes only when at least one
									// program changed; the loop continues either way.
									if (changedCount > 0) {
										notifyProgramListsChanged(catalog);
									}
									scheduleProgramRefresh();
								});
					}

					@Override
					public void onError() {
						mainHandler.post(
								() -> {
									programRefreshInFlight = false;
									scheduleProgramRefresh();
								});
					}
				});
	}

	/**
	 * Removing the runnable first keeps at most one refresh pending; the delay is taken from the
	 * current catalog each time.
	 */
	private void scheduleProgramRefresh() {
		mainHandler.removeCallbacks(programRefresh);
		Catalog catalog = loadedCatalog;
		if (catalog != null && !programRefreshInFlight) {
			mainHandler.postDelayed(
					programRefresh, CatalogRepository.nextProgramRefreshDelay(catalog));
		}
	}

	/**
	 * Every folder is notified with its current child count, including theme and category folders
	 * with no channels, which the root listing hides.
	 */
	private void notifyProgramListsChanged(Catalog catalog) {
		if (mediaSession == null) {
			return;
		}
		MediaLibraryService.LibraryParams params =
				new MediaLibraryService.LibraryParams.Builder().build();
		mediaSession.notifyChildrenChanged(
				ALL_CHANNELS_ID, playableChannels(catalog).size(), params);
		mediaSession.notifyChildrenChanged(
				FAVORITES_ID, favoriteChannels(catalog).size(), params);
		mediaSession.notifyChildrenChanged(
				RECENTS_ID, recentChannels(catalog).size(), params);
		for (ProgramTheme.Definition theme : ProgramTheme.DEFINITIONS) {
			// Theme folder ids drop ProgramTheme.PREFIX from the theme id; childrenFor and
			// itemForId prepend it again to get the theme back.
			mediaSession.notifyChildrenChanged(
					PROGRAM_CATEGORY_PREFIX
							+ theme.id.substring(ProgramTheme.PREFIX.length()),
					programThemeChannels(catalog, theme.id).size(),
					params);
		}
		for (Category category : catalog.categories) {
			mediaSession.notifyChildrenChanged(
					CATEGORY_PREFIX + category.id,
					categoryChannels(catalog, category.id).size(),
					params);
		}
	}

	/**
	 * Copies the caller's extras and adds the browse hints: search is supported, browsable folders
	 * show as category lists, and playable items as list items.
	 */
	private MediaLibraryService.LibraryParams rootParams(
			MediaLibraryService.LibraryParams requested) {
		Bundle extras = requested == null ? new Bundle() : new Bundle(requested.extras);
		extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
		extras.putInt(
				MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
				MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_LIST_ITEM);
		extras.putInt(
				MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
				MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
		return new MediaLibraryService.LibraryParams.Builder().setExtras(extras).build();
	}

	/**
	 * Returns null for an unknown parent so onGetChildren can answer ERROR_BAD_VALUE. The root
	 * always lists favorites, recents and all channels, even when empty, then only the theme and
	 * category folders that have at least one playable channel, in definition and catalog order.
	 */
	@Nullable
	private List<MediaItem> childrenFor(Catalog catalog, String parentId) {
		if (ROOT_ID.equals(parentId)) {
			List<MediaItem> folders = new ArrayList<>();
			folders.add(folderItem(FAVORITES_ID, "Favoris", favoriteChannels(catalog).size()));
			folders.add(folderItem(RECENTS_ID, "Récentes", recentChannels(catalog).size()));
			folders.add(folderItem(ALL_CHANNELS_ID, "Toutes les chaînes", playableChannels(catalog).size()));
			for (ProgramTheme.Definition theme : ProgramTheme.DEFINITIONS) {
				int count = programThemeChannels(catalog, theme.id).size();
				if (count > 0) {
					folders.add(
							folderItem(
									PROGRAM_CATEGORY_PREFIX
											+ theme.id.substring(ProgramTheme.PREFIX.length()),
									theme.label,
									count));
				}
			}
			for (Category category : catalog.categories) {
				int count = categoryChannels(catalog, category.id).size();
				if (count > 0) {
					folders.add(folderItem(CATEGORY_PREFIX + category.id, category.name, count));
				}
			}
			return folders;
		}
		// Children are browse items without stream URI or DRM; playable items are built later in
		// onAddMediaItems or onSetMediaItems.
		if (FAVORITES_ID.equals(parentId)) {
			return channelItems(favoriteChannels(catalog), false);
		}
		if (RECENTS_ID.equals(parentId)) {
			return channelItems(recentChannels(catalog), false);
		}
		if (ALL_CHANNELS_ID.equals(parentId)) {
			return channelItems(playableChannels(catalog), false);
		}
		if (parentId.startsWith(PROGRAM_CATEGORY_PREFIX)) {
			return channelItems(
					programThemeChannels(
							catalog,
							ProgramTheme.PREFIX
									+ parentId.substring(PROGRAM_CATEGORY_PREFIX.length())),
					false);
		}
		if (parentId.startsWith(CATEGORY_PREFIX)) {
			return channelItems(
					categoryChannels(catalog, parentId.substring(CATEGORY_PREFIX.length())), false);
		}
		return null;
	}

	/**
	 * Resolves a single id for onGetItem with the same id rules as childrenFor; anything not
	 * matching a folder form is treated as a channel id.
	 */
	@Nullable
	private MediaItem itemForId(Catalog catalog, String mediaId) {
		if (ROOT_ID.equals(mediaId)) {
			return rootItem();
		}
		if (FAVORITES_ID.equals(mediaId)) {
			return folderItem(FAVORITES_ID, "Favoris", favoriteChannels(catalog).size());
		}
		if (RECENTS_ID.equals(mediaId)) {
			return folderItem(RECENTS_ID, "Récentes", recentChannels(catalog).size());
		}
		if (ALL_CHANNELS_ID.equals(mediaId)) {
			return folderItem(ALL_CHANNELS_ID, "Toutes les chaînes", playableChannels(catalog).size());
		}
		if (mediaId.startsWith(PROGRAM_CATEGORY_PREFIX)) {
			String themeId =
					ProgramTheme.PREFIX
							+ mediaId.substring(PROGRAM_CATEGORY_PREFIX.length());
			int count = programThemeChannels(catalog, themeId).size();
			// An empty theme folder yields null, matching its absence from the root, while a known
			// category yields a folder even with zero channels.
			return count == 0 ? null : folderItem(mediaId, ProgramTheme.label(themeId), count);
		}
		if (mediaId.startsWith(CATEGORY_PREFIX)) {
			String categoryId = mediaId.substring(CATEGORY_PREFIX.length());
			for (Category category : catalog.categories) {
				if (category.id.equals(categoryId)) {
					return folderItem(mediaId, category.name, categoryChannels(catalog, categoryId).size());
				}
			}
			return null;
		}
		Channel channel = channelByMediaId(catalog, mediaId);
		return channel == null ? null : browseItem(channel);
	}

	private MediaItem rootItem() {
		return new MediaItem.Builder()
				.setMediaId(ROOT_ID)
				.setMediaMetadata(
						new MediaMetadata.Builder()
								.setTitle("Free Twin TV – Audio")
								.setSubtitle("Chaînes Free en écoute sécurisée")
								.setArtworkUri(appArtworkUri())
								.setIsBrowsable(true)
								.setIsPlayable(false)
								.setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
								.build())
				.build();
	}

	/**
	 * The subtitle uses the plural only above one: 0 gives "0 chaîne", 1 gives "1 chaîne", 2 gives
	 * "2 chaînes".
	 */
	private MediaItem folderItem(String mediaId, String title, int channelCount) {
		return new MediaItem.Builder()
				.setMediaId(mediaId)
				.setMediaMetadata(
						new MediaMetadata.Builder()
								.setTitle(title)
								.setSubtitle(channelCount + (channelCount > 1 ? " chaînes" : " chaîne"))
								.setArtworkUri(appArtworkUri())
								.setIsBrowsable(true)
								.setIsPlayable(false)
								.setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
								.build())
				.build();
	}

	private MediaItem browseItem(Channel channel) {
		return new MediaItem.Builder()
				.setMediaId(CHANNEL_PREFIX + channel.id)
				.setMediaMetadata(channelMetadata(channel))
				.build();
	}

	/**
	 * Same media id as browseItem, so onMediaItemTransition can recover the channel id for
	 * recents. The DASH manifest path is built from dashStreamId, and the forced license URI makes
	 * the player use this Widevine server rather than one named in the manifest.
	 */
	private MediaItem playbackItem(Channel channel) {
		MediaItem.DrmConfiguration drm =
				new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
						.setLicenseUri("https://license.oqee.net/api/v1/live/license/widevine")
						.setForceDefaultLicenseUri(true)
						.build();
		return new MediaItem.Builder()
				.setMediaId(CHANNEL_PREFIX + channel.id)
				.setUri("https://api-proxad.oqee.net/playlist/v1/live/" + channel.dashStreamId + "/1/live.mpd")
				.setMimeType(MimeTypes.APPLICATION_MPD)
				.setDrmConfiguration(drm)
				.setMediaMetadata(channelMetadata(channel))
				.build();
	}

	/**
	 * The program title is shown as subtitle, or "En direct"; the description takes the program
	 * subtitle, then its description, then "Programme en cours".
	 */
	private MediaMetadata channelMetadata(Channel channel) {
		ProgramInfo program = channel.program;
		String title = program == null || program.title.isEmpty() ? "En direct" : program.title;
		String description =
				program == null
						? "Audio en direct"
						: firstNonEmpty(program.subtitle, program.description, "Programme en cours");

		MediaMetadata.Builder metadata =
				new MediaMetadata.Builder()
						.setTitle(channel.number + "  •  " + channel.name)
						.setDisplayTitle(channel.name)
						.setArtist(channel.name)
						.setStation(channel.name)
						.setSubtitle(title)
						.setDescription(description)
						.setGenre(programGenre(channel))
						.setIsBrowsable(false)
						.setIsPlayable(true)
						.setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION);
		// Channels with an icon URL get artwork served through AutoArtworkProvider; others fall
		// back to the app icon resource.
		if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
			metadata.setArtworkUri(AutoArtworkProvider.artworkUri(this, channel.id));
		} else {
			metadata.setArtworkUri(appArtworkUri());
		}
		return metadata.build();
	}

	private List<MediaItem> channelItems(List<Channel> channels, boolean playable) {
		List<MediaItem> items = new ArrayList<>();
		for (Channel channel : channels) {
			items.add(playable ? playbackItem(channel) : browseItem(channel));
		}
		return items;
	}

	// Builds a queue of at most MAX_QUEUE_ITEMS channels centred on the selection.
	private MediaSession.MediaItemsWithStartPosition queueFor(Catalog catalog, Channel selected) {
		List<Channel> channels = playableChannels(catalog);
		int selectedIndex = channels.indexOf(selected);
		if (selectedIndex < 0) {
			return emptySelection();
		}
		// Example with 100 playable channels and selection at index 95: first = 75, last =
		// min(100, 115) = 100, then first is pulled back to 60, so items 60–99 are queued and the
		// start index is 35.
		int first = Math.max(0, selectedIndex - MAX_QUEUE_ITEMS / 2);
		int last = Math.min(channels.size(), first + MAX_QUEUE_ITEMS);
		// Recomputing first after clamping last keeps the window full near the end of the list;
		// near the start, first stays 0 and the window runs to 40 items or the list size.
		first = Math.max(0, last - MAX_QUEUE_ITEMS);
		List<MediaItem> queue = channelItems(channels.subList(first, last), true);
		// C.TIME_UNSET starts at the default position, which for a live stream is the live edge.
		return new MediaSession.MediaItemsWithStartPosition(
				queue, selectedIndex - first, C.TIME_UNSET);
	}

	private MediaSession.MediaItemsWithStartPosition emptySelection() {
		return new MediaSession.MediaItemsWithStartPosition(
				Collections.emptyList(), C.INDEX_UNSET, C.TIME_UNSET);
	}

	/**
	 * Prefers an exact channel id; otherwise a non-blank search query (such as a voice request)
	 * picks the first search match.
	 */
	@Nullable
	private Channel requestedChannel(Catalog catalog, MediaItem requested) {
		Channel actual = channelByMediaId(catalog, requested.mediaId);
		if (actual != null) {
			return actual;
		}
		String query = requested.requestMetadata.searchQuery;
		if (query == null || query.trim().isEmpty()) {
			return null;
		}
		List<Channel> matches = searchChannels(catalog, query);
		return matches.isEmpty() ? null : matches.get(0);
	}

	/**
	 * Fallback order: most recent channel, then first favorite in catalog order, then first
	 * playable channel; null only when nothing is playable.
	 */
	@Nullable
	private Channel defaultChannel(Catalog catalog) {
		List<Channel> recents = recentChannels(catalog);
		if (!recents.isEmpty()) {
			return recents.get(0);
		}
		List<Channel> favorites = favoriteChannels(catalog);
		if (!favorites.isEmpty()) {
			return favorites.get(0);
		}
		List<Channel> all = playableChannels(catalog);
		return all.isEmpty() ? null : all.get(0);
	}

	@Nullable
	private Channel channelByMediaId(Catalog catalog, String mediaId) {
		if (mediaId == null || !mediaId.startsWith(CHANNEL_PREFIX)) {
			return null;
		}
		String id = mediaId.substring(CHANNEL_PREFIX.length());
		for (Channel channel : catalog.channels) {
			// Channels without a DASH stream id are never resolved, even when the id matches.
			if (channel.id.equals(id) && isPlayable(channel)) {
				return channel;
			}
		}
		return null;
	}

	private List<Channel> playableChannels(Catalog catalog) {
		List<Channel> result = new ArrayList<>();
		for (Channel channel : catalog.channels) {
			if (isPlayable(channel)) {
				result.add(channel);
			}
		}
		return result;
	}

	private List<Channel> favoriteChannels(Catalog catalog) {
		// The stored set is copied before use, since a set returned by SharedPreferences must not
		// be modified; results follow catalog order, not the order favorites were added.
		Set<String> storedFavorites =
				preferences.getStringSet(FAVORITES_KEY, Collections.emptySet());
		Set<String> favorites =
				storedFavorites == null ? Collections.emptySet() : new HashSet<>(storedFavorites);
		List<Channel> result = new ArrayList<>();
		for (Channel channel : catalog.channels) {
			if (!isPlayable(channel) || !favorites.contains(channel.id)) {
				continue;
			}
			result.add(channel);
		}
		return result;
	}

	private List<Channel> recentChannels(Catalog catalog) {
		List<Channel> result = new ArrayList<>();
		// Results follow the stored recents order, most recent first; ids missing from the catalog
		// or not playable are skipped.
		for (String recentId : recentIds()) {
			for (Channel channel : catalog.channels) {
				if (channel.id.equals(recentId) && isPlayable(channel)) {
					result.add(channel);
					break;
				}
			}
		}
		return result;
	}

	private List<Channel> categoryChannels(Catalog catalog, String categoryId) {
		List<Channel> result = new ArrayList<>();
		for (Channel channel : catalog.channels) {
			if (isPlayable(channel) && channel.categoryId.equals(categoryId)) {
				result.add(channel);
			}
		}
		return result;
	}

	private List<Channel> programThemeChannels(Catalog catalog, String themeId) {
		List<Channel> result = new ArrayList<>();
		for (Channel channel : catalog.channels) {
			if (isPlayable(channel)
					&& themeId.equals(ProgramTheme.classify(channel.program))) {
				result.add(channel);
			}
		}
		return result;
	}

	private String programGenre(Channel channel) {
		String theme = ProgramTheme.classify(channel.program);
		// A classified program wins; otherwise the category name, which defaults to "Télévision".
		return theme.isEmpty() ? categoryName(channel.categoryId) : ProgramTheme.label(theme);
	}

	private List<Channel> searchChannels(Catalog catalog, String query) {
		// An empty normalized query returns all recents uncapped, or failing those the first 50
		// playable channels.
		String needle = normalized(query);
		if (needle.isEmpty()) {
			List<Channel> recents = recentChannels(catalog);
			if (!recents.isEmpty()) {
				return recents;
			}
			return limited(playableChannels(catalog), MAX_SEARCH_RESULTS);
		}
		List<Channel> result = new ArrayList<>();
		for (Channel channel : catalog.channels) {
			if (!isPlayable(channel)) {
				continue;
			}
			String channelName = normalized(channel.name);
			String programTitle =
					channel.program == null ? "" : normalized(channel.program.title);
			String number = String.valueOf(channel.number);
			// Matching runs both ways on names, so a query "ecouter france inter" finds a channel
			// named "France Inter"; the number must match exactly, and program titles match by
			// substring.
			if (channelName.contains(needle)
					|| needle.contains(channelName)
					|| number.equals(needle)
					|| (!programTitle.isEmpty() && programTitle.contains(needle))) {
				result.add(channel);
				if (result.size() >= MAX_SEARCH_RESULTS) {
					break;
				}
			}
		}
		return result;
	}

	private List<Channel> limited(List<Channel> source, int maximum) {
		if (source.size() <= maximum) {
			return source;
		}
		return new ArrayList<>(source.subList(0, maximum));
	}

	/**
	 * Long arithmetic keeps page × pageSize from overflowing int. Example with 45 items and
	 * pageSize 20: page 2 gives items 40–44, and page 3 starts at 45 and gives an empty list.
	 */
	private static List<MediaItem> pageOf(List<MediaItem> items, int page, int pageSize) {
		int first = (int) Math.min((long) page * pageSize, items.size());
		return items.subList(first, (int) Math.min((long) first + pageSize, items.size()));
	}

	/**
	 * A channel is playable only when it has a non-empty DASH stream id; every channel list in
	 * this class filters on it.
	 */
	private boolean isPlayable(Channel channel) {
		return channel.dashStreamId != null && !channel.dashStreamId.isEmpty();
	}

	private String categoryName(String categoryId) {
		Catalog catalog = loadedCatalog;
		if (catalog == null) {
			return "Télévision";
		}
		for (Category category : catalog.categories) {
			if (category.id.equals(categoryId)) {
				return category.name;
			}
		}
		return "Télévision";
	}

	private String normalized(String value) {
		if (value == null) {
			return "";
		}
		// NFD splits accented letters into base letter plus combining mark, and the mark removal
		// drops those marks, so "Télé" becomes "tele" before French lowercasing and trimming.
		return Normalizer.normalize(value, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "")
				.toLowerCase(Locale.FRENCH)
				.trim();
	}

	/**
	 * Moves the id to the front without duplicates: [a, b, c] saving b becomes [b, a, c]; the list
	 * is then cut to 16 entries before it is stored.
	 */
	private void saveRecent(String channelId) {
		List<String> ids = recentIds();
		ids.remove(channelId);
		ids.add(0, channelId);
		if (ids.size() > MAX_RECENTS) {
			ids = new ArrayList<>(ids.subList(0, MAX_RECENTS));
		}
		preferences.edit().putString(RECENTS_KEY, String.join(",", ids)).apply();
		if (mediaSession != null) {
			// The count passed is the number of stored ids, which can include channels that
			// recentChannels later filters out.
			mediaSession.notifyChildrenChanged(
					RECENTS_ID,
					ids.size(),
					new MediaLibraryService.LibraryParams.Builder().build());
		}
	}

	private List<String> recentIds() {
		String stored = preferences.getString(RECENTS_KEY, "");
		List<String> result = new ArrayList<>();
		if (stored == null || stored.isEmpty()) {
			return result;
		}
		for (String id : stored.split(",")) {
			if (!id.isEmpty()) {
				result.add(id);
			}
		}
		return result;
	}

	private boolean isAuthenticated() {
		AuthSession authSession = credentialStore.read();
		return authSession != null && authSession.isUsable();
	}

	/**
	 * The resolution extras let the car UI offer a button that opens AccountActivity on the phone
	 * through the pending intent.
	 */
	private SessionError authenticationError() {
		Bundle errorExtras = new Bundle();
		errorExtras.putString(
				MediaConstants.EXTRAS_KEY_ERROR_RESOLUTION_ACTION_LABEL_COMPAT, "Ouvrir Compte Free");
		errorExtras.putParcelable(
				MediaConstants.EXTRAS_KEY_ERROR_RESOLUTION_ACTION_INTENT_COMPAT, accountPendingIntent());
		return new SessionError(
				SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED,
				"Connectez votre compte Free sur le téléphone uniquement lorsque vous êtes à l’arrêt.",
				errorExtras);
	}

	/**
	 * Request codes 100 and 101 keep this intent and the account intent distinct;
	 * FLAG_UPDATE_CURRENT refreshes extras of an existing one.
	 */
	private PendingIntent mainPendingIntent() {
		return PendingIntent.getActivity(
				this,
				100,
				new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent accountPendingIntent() {
		return PendingIntent.getActivity(
				this,
				101,
				new Intent(this, AccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Uri appArtworkUri() {
		return Uri.parse(
				"android.resource://" + getPackageName() + "/" + R.drawable.app_icon);
	}

	private String firstNonEmpty(String first, String second, String fallback) {
		if (first != null && !first.isEmpty()) {
			return first;
		}
		if (second != null && !second.isEmpty()) {
			return second;
		}
		return fallback;
	}

	private final class AutoLibraryCallback implements MediaLibrarySession.Callback {

		@Override
		public MediaSession.ConnectionResult onConnect(
				MediaSession session, MediaSession.ControllerInfo controller) {
			// Default session and library commands plus the return-to-live command; without adding
			// it, controllers could not send it.
			SessionCommands commands =
					MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
							.buildUpon()
							.add(RETURN_TO_LIVE_COMMAND)
							.build();
			return MediaSession.ConnectionResult.accept(
					commands, MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS);
		}

		@Override
		public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
				MediaLibrarySession session,
				MediaSession.ControllerInfo browser,
				@Nullable MediaLibraryService.LibraryParams params) {
			// Root hints are built first so they are returned with the authentication error as
			// well as with the root item.
			MediaLibraryService.LibraryParams response = rootParams(params);
			if (!isAuthenticated()) {
				return Futures.immediateFuture(LibraryResult.ofError(authenticationError(), response));
			}
			return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), response));
		}

		@Override
		public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
				MediaLibrarySession session,
				MediaSession.ControllerInfo browser,
				String parentId,
				int page,
				int pageSize,
				@Nullable MediaLibraryService.LibraryParams params) {
			if (!isAuthenticated()) {
				return Futures.immediateFuture(LibraryResult.ofError(authenticationError(), params));
			}
			// directExecutor runs the mapping on whichever thread completes catalogFuture, or
			// immediately when it is already done.
			return Futures.transform(
					catalogFuture,
					catalog -> {
						List<MediaItem> children = childrenFor(catalog, parentId);
						return children == null
								? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE, params)
								: LibraryResult.ofItemList(pageOf(children, page, pageSize), params);
					},
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
				MediaLibrarySession session,
				MediaSession.ControllerInfo browser,
				String mediaId) {
			if (!isAuthenticated()) {
				return Futures.immediateFuture(LibraryResult.ofError(authenticationError()));
			}
			return Futures.transform(
					catalogFuture,
					catalog -> {
						MediaItem item = itemForId(catalog, mediaId);
						// Unlike the other callbacks, no params are returned with the item.
						return item == null
								? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
								: LibraryResult.ofItem(item, null);
					},
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<LibraryResult<Void>> onSearch(
				MediaLibrarySession session,
				MediaSession.ControllerInfo browser,
				String query,
				@Nullable MediaLibraryService.LibraryParams params) {
			if (!isAuthenticated()) {
				return Futures.immediateFuture(LibraryResult.ofError(authenticationError(), params));
			}
			return Futures.transform(
					catalogFuture,
					catalog -> {
						int resultCount = searchChannels(catalog, query).size();
						// onGetSearchResult pages the full result list, which is at most 50
						// items, or the full recents list.
						session.notifySearchResultChanged(browser, query, resultCount, params);
						return LibraryResult.ofVoid(params);
					},
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
				MediaLibrarySession session,
				MediaSession.ControllerInfo browser,
				String query,
				int page,
				int pageSize,
				@Nullable MediaLibraryService.LibraryParams params) {
			if (!isAuthenticated()) {
				return Futures.immediateFuture(LibraryResult.ofError(authenticationError(), params));
			}
			// The search runs again for every page, so paging sees the catalog as it is at that
			// moment.
			return Futures.transform(
					catalogFuture,
					catalog ->
							LibraryResult.ofItemList(
									pageOf(channelItems(searchChannels(catalog, query), false), page, pageSize),
									params),
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<List<MediaItem>> onAddMediaItems(
				MediaSession session,
				MediaSession.ControllerInfo controller,
				List<MediaItem> mediaItems) {
			// Without credentials the controller is sent the authentication error, and an empty
			// list adds nothing to the player.
			if (!isAuthenticated()) {
				session.sendError(controller, authenticationError());
				return Futures.immediateFuture(Collections.emptyList());
			}
			return Futures.transform(
					catalogFuture,
					catalog -> {
						List<MediaItem> resolved = new ArrayList<>();
						// An empty request, such as a generic "play" voice command, resolves to
						// defaultChannel; otherwise requests that resolve to no channel are
						// dropped.
						if (mediaItems.isEmpty()) {
							Channel channel = defaultChannel(catalog);
							if (channel != null) {
								resolved.add(playbackItem(channel));
							}
							return resolved;
						}
						for (MediaItem requested : mediaItems) {
							Channel channel = requestedChannel(catalog, requested);
							if (channel != null) {
								resolved.add(playbackItem(channel));
							}
						}
						return resolved;
					},
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
				MediaSession session,
				MediaSession.ControllerInfo controller,
				List<MediaItem> mediaItems,
				int startIndex,
				long startPositionMs) {
			if (!isAuthenticated()) {
				session.sendError(controller, authenticationError());
				return Futures.immediateFuture(emptySelection());
			}
			return Futures.transform(
					catalogFuture,
					catalog -> {
						// Only the first requested item is used; the caller's start index and
						// position are ignored because queueFor places the selection itself. An
						// empty list uses MediaItem.EMPTY, which carries no channel id or query,
						// so defaultChannel is chosen.
						MediaItem requested =
								mediaItems.isEmpty() ? MediaItem.EMPTY : mediaItems.get(0);
						Channel selected = requestedChannel(catalog, requested);
						if (selected == null) {
							selected = defaultChannel(catalog);
						}
						return selected == null
								? emptySelection()
								: queueFor(catalog, selected);
					},
					MoreExecutors.directExecutor());
		}

		@Override
		public ListenableFuture<SessionResult> onCustomCommand(
				MediaSession session,
				MediaSession.ControllerInfo controller,
				SessionCommand customCommand,
				Bundle args) {
			// Any other command, or a call after onDestroy has released the player, is answered
			// with ERROR_NOT_SUPPORTED.
			if (!RETURN_TO_LIVE_COMMAND.equals(customCommand) || player == null) {
				return Futures.immediateFuture(
						new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
			}
			// Seeking to the default position of a live stream jumps to the live edge, and play
			// resumes if playback was paused.
			player.seekToDefaultPosition();
			player.play();
			return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
		}
	}
}
