/*
 * Builds the live TV channel catalog from a remote service plan, with a local cache and a bundled
 * asset as fallbacks. It filters channels by entitlements read from the stored session's rights
 * token, then attaches the program airing now to each channel. Every public operation runs on one
 * background thread, so loads, program refreshes and guide fetches run one at a time in submission
 * order. Callbacks fire on that worker thread, not the caller's. Channel objects in a returned
 * catalog are later updated in place by program refreshes, and callers can use
 * nextProgramRefreshDelay to schedule those refreshes.
 */
package tv.albelix.app.data;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.albelix.app.model.Catalog;
import tv.albelix.app.model.Category;
import tv.albelix.app.model.Channel;
import tv.albelix.app.model.ProgramInfo;

/**
 * Owns a single-thread executor, so call shutdown when done; tasks submitted after shutdown are
 * rejected by the executor.
 */
public final class CatalogRepository {
    /**
     * Receives the result of load on the worker thread; onError is used only when the network, the
     * cache and the bundled asset all fail to yield a catalog.
     */
    public interface Callback {
        void onLoaded(Catalog catalog);
        void onError(String message);
    }

    public interface ChannelGuideCallback {
        void onLoaded(List<ProgramInfo> programs);
        void onError();
    }

    /**
     * changedPrograms counts channels whose current program differs from the previous refresh,
     * including channels that gained or lost a program.
     */
    public interface ProgramRefreshCallback {
        void onRefreshed(int changedPrograms);
        void onError();
    }

    /**
     * Service plan endpoint; the two EPG endpoints below take a Unix-seconds timestamp appended to
     * the path.
     */
    private static final String SERVICE_PLAN_URL = "https://api.oqee.net/api/v6/service_plan";
    private static final String EPG_URL = "https://api.oqee.net/api/v1/epg/all/";
    private static final String CHANNEL_EPG_URL = "https://api.oqee.net/api/v1/epg/by_channel/";
    /**
     * Cap on decoded characters read per response, 4,194,304, enforced in readStream.
     */
    private static final int MAX_RESPONSE_SIZE = 4 * 1024 * 1024;
    /**
     * Guide data is requested in fixed 21,600-second (six-hour) windows aligned to multiples of
     * this value.
     */
    private static final long EPG_WINDOW_SECONDS = 6L * 60L * 60L;
    /**
     * The guide covers four hours before and after now, which can span up to three windows.
     */
    private static final long LIVE_BUFFER_SECONDS = 4L * 60L * 60L;
    /**
     * The computed refresh delay is clamped between 15 seconds and 15 minutes; five minutes is
     * used when no program end is known.
     */
    private static final long MIN_PROGRAM_REFRESH_DELAY_MS = 15_000L;
    private static final long MAX_PROGRAM_REFRESH_DELAY_MS = 15L * 60L * 1_000L;
    private static final long DEFAULT_PROGRAM_REFRESH_DELAY_MS = 5L * 60L * 1_000L;
    /**
     * Sort order for categories; an id's position is its order, and ids not listed sort after all
     * of these.
     */
    private static final List<String> CATEGORY_ORDER = List.of(
            "generalist", "news", "sport", "cinema", "entertainment", "kids", "music",
            "discovery", "local", "foreigner", "other");

    private final Context context;
    /**
     * One worker thread serialises every task, so applyPrograms never runs on two threads at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CatalogRepository(Context context) {
        // The application context is kept so that an Activity is not held for the repository's
        // lifetime.
        this.context = context.getApplicationContext();
    }

    public void load(Callback callback) {
        executor.execute(() -> {
            Catalog catalog;
            try {
                // Parsing happens before the cache write, so a response that fails to parse throws
                // first and is never cached.
                String response = download(SERVICE_PLAN_URL);
                catalog = parseServicePlan(response, "Catalogue Free en direct");
                writeCache("service-plan.json", response);
            } catch (Exception networkError) {
                // Any network, size or parse failure drops to the last cached service plan, then
                // to the bundled asset.
                catalog = loadCachedCatalog();
                if (catalog == null) {
                    try {
                        catalog = parseFallback(readAsset("fallback_channels.json"));
                    } catch (Exception assetError) {
                        callback.onError("Catalogue indisponible");
                        return;
                    }
                }
            }

            try {
                // The program fetch is best effort: on failure the catalog is still delivered,
                // with whatever programs its channels already had (none for a freshly parsed
                // catalog).
                applyPrograms(catalog, downloadCurrentPrograms());
            } catch (Exception ignored) {
                // Les chaînes restent utilisables même si l'EPG temporaire tombe.
            }
            callback.onLoaded(catalog);
        });
    }

    /**
     * Updates the given catalog's channels in place on the worker thread; if onRefreshed itself
     * throws, onError is also called.
     */
    public void refreshPrograms(Catalog catalog, ProgramRefreshCallback callback) {
        executor.execute(() -> {
            try {
                int changed = applyPrograms(catalog, downloadCurrentPrograms());
                callback.onRefreshed(changed);
            } catch (Exception ignored) {
                callback.onError();
            }
        });
    }

    /**
     * Returns milliseconds until the earliest program end still in the future, plus five seconds.
     * Example: now 1,000 s and the nearest end 1,100 s gives 100 × 1000 + 5,000 = 105,000 ms. An
     * end at 1,005 s gives 10,000 ms, raised to the 15,000 ms minimum.
     */
    public static long nextProgramRefreshDelay(Catalog catalog) {
        long now = System.currentTimeMillis() / 1000L;
        long nextTransition = Long.MAX_VALUE;
        for (Channel channel : catalog.channels) {
            ProgramInfo program = channel.program;
            // Programs already ended (end ≤ now) are ignored so a stale entry cannot produce a
            // zero or negative delay.
            if (program != null && program.end > now && program.end < nextTransition) {
                nextTransition = program.end;
            }
        }
        if (nextTransition == Long.MAX_VALUE) {
            return DEFAULT_PROGRAM_REFRESH_DELAY_MS;
        }
        long delay = (nextTransition - now) * 1000L + 5_000L;
        return Math.max(MIN_PROGRAM_REFRESH_DELAY_MS, Math.min(MAX_PROGRAM_REFRESH_DELAY_MS, delay));
    }

    /**
     * Interrupts a running task and discards queued ones; their callbacks may then never be
     * called.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Fetches every window overlapping now ± four hours and merges them. Example: now = 60,000
     * gives first window 21,600 ((60,000 − 14,400) / 21,600 × 21,600), second 43,200 and third
     * 64,800. Since 74,400 > 64,800, all three are downloaded. With now = 50,000, 64,400 < 64,800,
     * so only two are downloaded.
     */
    public void loadChannelGuide(String channelId, ChannelGuideCallback callback) {
        executor.execute(() -> {
            try {
                long now = System.currentTimeMillis() / 1000L;
                long firstWindow = ((now - LIVE_BUFFER_SECONDS) / EPG_WINDOW_SECONDS) * EPG_WINDOW_SECONDS;
                long secondWindow = (now / EPG_WINDOW_SECONDS) * EPG_WINDOW_SECONDS;
                List<ProgramInfo> programs = parseChannelEpg(download(CHANNEL_EPG_URL + channelId + "/" + firstWindow));
                // Early in a window, now minus four hours still falls in the same window as now,
                // so the second request would duplicate the first.
                if (secondWindow != firstWindow) {
                    programs.addAll(parseChannelEpg(download(CHANNEL_EPG_URL + channelId + "/" + secondWindow)));
                }
                long thirdWindow = secondWindow + EPG_WINDOW_SECONDS;
                if (now + LIVE_BUFFER_SECONDS > thirdWindow) {
                    programs.addAll(parseChannelEpg(download(CHANNEL_EPG_URL + channelId + "/" + thirdWindow)));
                }
                // Adjacent windows can both return a program that straddles their boundary, so
                // duplicates are removed before delivery.
                callback.onLoaded(uniquePrograms(programs));
            } catch (Exception exception) {
                callback.onError();
            }
        });
    }

    /**
     * Returns null when the cache file is missing or fails to parse, letting load fall through to
     * the bundled asset.
     */
    private Catalog loadCachedCatalog() {
        File cache = new File(context.getFilesDir(), "service-plan.json");
        if (!cache.isFile()) return null;
        try {
            return parseServicePlan(readFile(cache), "Catalogue Free en cache");
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Walks channel_list in order, looks up each entry's details in the channels object keyed by
     * channel_id, and builds Channel objects. The remaining channels are filtered by rights and
     * sorted by number. Missing result, channels or channel_list throws JSONException; every other
     * field falls back to a default.
     */
    private Catalog parseServicePlan(String body, String source) throws JSONException {
        JSONObject result = new JSONObject(body).getJSONObject("result");
        JSONObject channelObjects = result.getJSONObject("channels");
        JSONArray channelNumbers = result.getJSONArray("channel_list");
        Map<String, String> categoryNames = new HashMap<>();
        // Category names are optional; ids without a name here get a built-in French label in
        // buildCategories.
        JSONArray categoryArray = result.optJSONArray("channels_categories");
        if (categoryArray != null) {
            for (int index = 0; index < categoryArray.length(); index++) {
                JSONObject category = categoryArray.optJSONObject(index);
                if (category != null) {
                    categoryNames.put(category.optString("id", "other"), category.optString("name", "Autres"));
                }
            }
        }

        // Insertion-ordered and keyed by channel id, so when channel_list repeats a channel only
        // its first entry (and number) is kept.
        LinkedHashMap<String, Channel> uniqueChannels = new LinkedHashMap<>();
        for (int index = 0; index < channelNumbers.length(); index++) {
            JSONObject entry = channelNumbers.optJSONObject(index);
            if (entry == null) continue;
            String entryType = entry.optString("type");
            if (!"channel".equals(entryType) && !"regional_channel".equals(entryType)) continue;

            // A missing channel_id becomes "-1", which is then simply not found in the channels
            // object.
            String id = String.valueOf(entry.optInt("channel_id", -1));
            JSONObject object = channelObjects.optJSONObject(id);
            if (object == null || uniqueChannels.containsKey(id)) continue;

            String category = object.optString("category_id", "other");
            // Adult, test, VOD and mosaic entries are never shown, whatever the rights say.
            if (object.optBoolean("adult", false)
                    || object.optBoolean("is_test", false)
                    || "adult".equals(category)
                    || "vod".equals(category)
                    || "mosaic".equals(category)) {
                continue;
            }

            String name = object.optString("name", "Chaîne " + entry.optInt("number"));
            // The dark icon is preferred; the light one is used only when the dark one is empty.
            String icon = firstNonEmpty(object.optString("icon_dark"), object.optString("icon_light"));
            JSONObject streams = object.optJSONObject("streams");
            String streamUrl = streams == null ? "" : streams.optString("dash");
            Channel channel = new Channel(
                    id,
                    entry.optInt("number"),
                    name,
                    category,
                    formatImageUrl(icon),
                    object.optString("color", "#20304A"),
                    object.optBoolean("free_access", false),
                    streamUrl);
            // These ids link the channel to entries in the rights token and are what
            // filterEntitledChannels matches against.
            channel.startOverAllowed = object.optBoolean("startover_allowed", false);
            channel.freeboxId = jsonId(object.opt("freebox_id"));
            channel.fromCanalPlus = object.optBoolean("from_canalplus", false);
            channel.canalPlusId = jsonId(object.opt("canalplus_id"));
            uniqueChannels.put(id, channel);
        }

        List<Channel> channels = filterEntitledChannels(new ArrayList<>(uniqueChannels.values()), result.optJSONObject("packs"));
        // List.sort is stable, so channels sharing a number keep their channel_list order.
        channels.sort(Comparator.comparingInt(channel -> channel.number));
        Set<String> presentCategories = new HashSet<>();
        for (Channel channel : channels) presentCategories.add(channel.categoryId);
        // Categories are built only from channels that survived filtering, so empty categories
        // never appear.
        return new Catalog(channels, buildCategories(presentCategories, categoryNames), source);
    }

    /**
     * Parses the bundled asset, a flat array of channel objects. A missing id, number or name
     * throws and aborts the whole fallback, which load reports as an error.
     */
    private Catalog parseFallback(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<Channel> channels = new ArrayList<>();
        Set<String> categories = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            String category = object.optString("category", "other");
            Channel channel = new Channel(
                    object.getString("id"),
                    object.getInt("number"),
                    object.getString("name"),
                    category,
                    object.optString("icon"),
                    object.optString("color", "#20304A"),
                    object.optBoolean("free", false),
                    object.optString("dash"));
            // The asset has no rights data, so this flag is inferred from the upper-cased name,
            // and only free channels without it are kept.
            channel.fromCanalPlus = channel.name.toUpperCase().contains("CANAL+");
            if (channel.freeAccess && !channel.fromCanalPlus) {
                channels.add(channel);
                categories.add(category);
            }
        }
        channels.sort(Comparator.comparingInt(channel -> channel.number));
        return new Catalog(channels, buildCategories(categories, Collections.emptyMap()), "Catalogue de secours");
    }

    /**
     * Builds one Category per present id with its CATEGORY_ORDER position, preferring a
     * service-provided name over the default label.
     */
    private List<Category> buildCategories(Set<String> presentIds,
                                           Map<String, String> names) {
        List<Category> categories = new ArrayList<>();
        for (String id : presentIds) {
            int order = CATEGORY_ORDER.indexOf(id);
            // Unknown ids get order 11 (the list size). Among themselves they keep HashSet
            // iteration order, which is unspecified.
            if (order < 0) order = CATEGORY_ORDER.size();
            categories.add(new Category(id, names.getOrDefault(id, defaultCategoryName(id)), order));
        }
        categories.sort(Comparator.comparingInt(category -> category.order));
        return categories;
    }

    /**
     * Maps each channel id to the single program whose live interval contains now. Start is
     * inclusive and end exclusive, so a program ending exactly now is skipped. Channels with no
     * such entry are left out of the map.
     */
    private Map<String, ProgramInfo> parseEpg(String body) throws JSONException {
        JSONObject entries = new JSONObject(body).getJSONObject("result").getJSONObject("entries");
        Map<String, ProgramInfo> programs = new HashMap<>();
        long now = System.currentTimeMillis() / 1000L;
        Iterator<String> channelIds = entries.keys();
        while (channelIds.hasNext()) {
            String id = channelIds.next();
            JSONArray arrayForChannel = entries.optJSONArray(id);
            if (arrayForChannel == null) continue;
            JSONObject live = null;
            String picture = "";
            for (int index = 0; index < arrayForChannel.length(); index++) {
                JSONObject entry = arrayForChannel.optJSONObject(index);
                // Entries without a live object carry no timing and are skipped.
                JSONObject candidate = entry == null ? null : entry.optJSONObject("live");
                if (candidate == null) continue;
                String candidatePicture = programPicture(entry);
                long candidateStart = candidate.optLong("start");
                long candidateEnd = candidate.optLong("end");
                // The first matching entry wins; later overlapping entries for the same channel
                // are ignored.
                if (candidateStart <= now && now < candidateEnd) {
                    live = candidate;
                    picture = candidatePicture;
                    break;
                }
            }
            if (live == null) continue;
            programs.put(id, new ProgramInfo(
                    live.optString("title", "Programme en cours"),
                    live.optString("sub_title"),
                    live.optString("description"),
                    picture,
                    live.optString("category"),
                    live.optString("sub_category"),
                    live.optLong("start"),
                    live.optLong("end")));
        }
        return programs;
    }

    /**
     * Unlike parseEpg, keeps every entry with a live object, whatever its time, and returns them
     * sorted by start.
     */
    private List<ProgramInfo> parseChannelEpg(String body) throws JSONException {
        JSONArray entries = new JSONObject(body).getJSONObject("result").getJSONArray("entries");
        List<ProgramInfo> programs = new ArrayList<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            JSONObject live = entry == null ? null : entry.optJSONObject("live");
            if (live == null) continue;
            programs.add(new ProgramInfo(
                    live.optString("title", "Programme"),
                    live.optString("sub_title"),
                    live.optString("description"),
                    programPicture(entry),
                    live.optString("category"),
                    live.optString("sub_category"),
                    live.optLong("start"),
                    live.optLong("end")));
        }
        programs.sort(Comparator.comparingLong(program -> program.start));
        return programs;
    }

    private Map<String, ProgramInfo> downloadCurrentPrograms() throws IOException, JSONException {
        // Floors the current time to the hour, e.g. 7,300 s becomes 7,200 s, so calls within the
        // same hour request the same URL.
        long currentHour = (System.currentTimeMillis() / 1000L / 3600L) * 3600L;
        return parseEpg(download(EPG_URL + currentHour));
    }

    /**
     * Overwrites every channel's program, setting null when the map has no entry for it, and
     * counts how many changed according to sameProgram.
     */
    private int applyPrograms(Catalog catalog, Map<String, ProgramInfo> programs) {
        int changed = 0;
        for (Channel channel : catalog.channels) {
            ProgramInfo next = programs.get(channel.id);
            if (!sameProgram(channel.program, next)) changed++;
            channel.program = next;
        }
        return changed;
    }

    /**
     * Only start, end, title and picture are compared, so a changed subtitle or description alone
     * does not count as a change.
     */
    private boolean sameProgram(ProgramInfo current, ProgramInfo next) {
        if (current == next) return true;
        if (current == null || next == null) return false;
        return current.start == next.start
                && current.end == next.end
                && current.title.equals(next.title)
                && current.pictureUrl.equals(next.pictureUrl);
    }

    /**
     * Keeps a channel when it is free and not flagged fromCanalPlus, or when the rights token
     * entitles it. Without a readable token, only the first group survives.
     */
    private List<Channel> filterEntitledChannels(List<Channel> candidates, JSONObject packsById) {
        Set<String> entitled = new HashSet<>();
        Map<String, String> channelsByFreebox = new HashMap<>();
        Map<String, String> channelsByCanalPlus = new HashMap<>();
        // When two channels share an external id, the later one overwrites the earlier in these
        // maps.
        for (Channel channel : candidates) {
            if (!channel.freeboxId.isEmpty()) channelsByFreebox.put(channel.freeboxId, channel.id);
            if (!channel.canalPlusId.isEmpty()) channelsByCanalPlus.put(channel.canalPlusId, channel.id);
        }

        // Token rights come in three forms: channel external ids, pack external ids, and
        // canal_rights keys.
        JSONObject payload = rightsPayload();
        if (payload != null) {
            JSONObject rights = payload.optJSONObject("rights");
            if (rights != null) {
                addMappedRights(rights.optJSONArray("channels"), channelsByFreebox, entitled);
                addPackRights(rights.optJSONArray("packs"), packsById, entitled);
            }
            JSONObject canalRights = payload.optJSONObject("canal_rights");
            JSONObject canalChannels = canalRights == null ? null : canalRights.optJSONObject("channels");
            if (canalChannels != null) {
                Iterator<String> keys = canalChannels.keys();
                while (keys.hasNext()) {
                    String canalPlusId = keys.next();
                    // canal_rights keys are matched against freebox ids first and against
                    // canalPlus ids only when that fails.
                    String channelId = channelsByFreebox.get(canalPlusId);
                    if (channelId == null) channelId = channelsByCanalPlus.get(canalPlusId);
                    if (channelId != null) entitled.add(channelId);
                }
            }
        }

        List<Channel> filtered = new ArrayList<>();
        for (Channel channel : candidates) {
            if ((!channel.fromCanalPlus && channel.freeAccess) || entitled.contains(channel.id)) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    /**
     * Translates each external id in values to a catalog channel id; ids with no matching channel
     * are ignored.
     */
    private void addMappedRights(JSONArray values,
                                 Map<String, String> channelsByExternalId,
                                 Set<String> entitled) {
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            String channelId = channelsByExternalId.get(jsonId(values.opt(index)));
            if (channelId != null) entitled.add(channelId);
        }
    }

    /**
     * Indexes the service plan packs by external_id, then grants every channel listed in each pack
     * named by the token. Pack channel entries are taken as catalog channel ids directly, without
     * the external-id maps.
     */
    private void addPackRights(JSONArray packIds,
                               JSONObject packsById,
                               Set<String> entitled) {
        if (packIds == null || packsById == null) return;
        Map<String, JSONArray> packChannelsByExternalId = new HashMap<>();
        Iterator<String> ids = packsById.keys();
        while (ids.hasNext()) {
            JSONObject pack = packsById.optJSONObject(ids.next());
            if (pack != null) {
                packChannelsByExternalId.put(jsonId(pack.opt("external_id")), pack.optJSONArray("channels"));
            }
        }
        for (int index = 0; index < packIds.length(); index++) {
            JSONArray channels = packChannelsByExternalId.get(jsonId(packIds.opt(index)));
            if (channels == null) continue;
            for (int channelIndex = 0; channelIndex < channels.length(); channelIndex++) {
                String channelId = jsonId(channels.opt(channelIndex));
                if (!channelId.isEmpty()) entitled.add(channelId);
            }
        }
    }

    /**
     * Reads the rights token from the stored session and decodes its middle dot-separated segment
     * as URL-safe Base64 JSON, in the JSON Web Token layout. Returns null when there is no
     * session, the token is empty or has one segment, or decoding or parsing fails.
     */
    private JSONObject rightsPayload() {
        AuthSession session = new CredentialStore(context).read();
        if (session == null || session.rightsToken.isEmpty()) return null;
        String[] parts = session.rightsToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Normalises a JSON id, string or number, to a string. Missing and JSON null become "", which
     * callers treat as no id.
     */
    private String jsonId(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value);
    }

    /**
     * Dedupes on start, end and title. A later duplicate replaces the earlier value but keeps the
     * earlier insertion slot, and the final list is sorted by start.
     */
    private List<ProgramInfo> uniquePrograms(List<ProgramInfo> source) {
        LinkedHashMap<String, ProgramInfo> unique = new LinkedHashMap<>();
        for (ProgramInfo program : source) {
            unique.put(program.start + ":" + program.end + ":" + program.title, program);
        }
        List<ProgramInfo> result = new ArrayList<>(unique.values());
        result.sort(Comparator.comparingLong(program -> program.start));
        return result;
    }

    /**
     * Performs a GET with 8 s connect and 12 s read timeouts. Any status outside 200–299 becomes
     * an IOException, and the connection is always disconnected afterwards.
     */
    private String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "AlbeLixTV/1.0 AndroidTV");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            return readStream(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private String readAsset(String name) throws IOException {
        try (InputStream input = context.getAssets().open(name)) {
            return readStream(input);
        }
    }

    private String readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readStream(input);
        }
    }

    /**
     * Decodes UTF-8 in 8 KiB character chunks and closes the input. The cap counts decoded
     * characters, not bytes, and exceeding it throws an IOException instead of returning a
     * truncated body.
     */
    private String readStream(InputStream input) throws IOException {
        StringBuilder builder = new StringBuilder();
        int totalRead = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new BufferedInputStream(input), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                totalRead += read;
                if (totalRead > MAX_RESPONSE_SIZE) throw new IOException("Réponse trop volumineuse");
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    /**
     * Overwrites the cache file with the raw response; a write failure is ignored, so the previous
     * cache may remain or the file may be partial.
     */
    private void writeCache(String name, String body) {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills the template's %d placeholder with 240; null becomes "".
     */
    private static String formatImageUrl(String url) {
        return url == null ? "" : url.replace("%d", "240");
    }

    /**
     * Prefers the preview picture over the main one and fills its %d placeholder with 320. Returns
     * "" when the entry has no pictures.
     */
    private static String programPicture(JSONObject entry) {
        JSONObject pictures = entry.optJSONObject("pictures");
        if (pictures == null) return "";
        String url = firstNonEmpty(pictures.optString("preview"), pictures.optString("main"));
        return url == null ? "" : url.replace("%d", "320");
    }

    /**
     * Returns second when first is null or empty, even if second is empty too.
     */
    private static String firstNonEmpty(String first, String second) {
        return first == null || first.isEmpty() ? second : first;
    }

    /**
     * Built-in labels for the CATEGORY_ORDER ids; "other" and any unknown id fall to the default
     * "Autres".
     */
    private static String defaultCategoryName(String id) {
        switch (id) {
            case "generalist":
                return "Généralistes";
            case "news":
                return "Information";
            case "sport":
                return "Sport";
            case "cinema":
                return "Cinéma & séries";
            case "entertainment":
                return "Divertissement";
            case "kids":
                return "Jeunesse";
            case "music":
                return "Musique";
            case "discovery":
                return "Découverte";
            case "local":
                return "Locales";
            case "foreigner":
                return "Internationales";
            default:
                return "Autres";
        }
    }
}
