package app.display;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.model.Address;
import app.model.Gym;
import app.model.GameOrder;
import app.model.KeyValue;
import app.model.ManagementContact;
import app.model.ClubManagement;
import app.model.Official;
import app.model.RotatingSponsors;
import app.model.SportType;
import app.model.Sponsor;
import app.model.TeamGroup;
import app.model.TeamGroup.League;
import app.model.TeamBackground;

public class AppSettings {

    // mapping "Wrapper-Type" -> primitive type
    public final static Map<Class<?>, Class<?>> map = new HashMap<>();
    static
    {
        map.put(Boolean.class, Boolean.TYPE);
        map.put(Byte.class, Byte.TYPE);
        map.put(Short.class, Short.TYPE);
        map.put(Character.class, Character.TYPE);
        map.put(Integer.class, Integer.TYPE);
        map.put(Long.class, Long.TYPE);
        map.put(Float.class, Float.TYPE);
        map.put(Double.class, Double.TYPE);
    }

    /**
     * These are read from resources when the object is built, so the settings file can override
     * them. The combined datetime format is rebuilt at the end of reloadSettings for that reason.
     */
    public String general_date_format = Application.getContext().getString(R.string.general_date_format);
    public String general_time_format = Application.getContext().getString(R.string.general_time_format);
    /**
     * This is computed once here from the defaults. reloadSettings recomputes it after the "s"
     * block may have replaced the date or time format.
     */
    public String general_datetime_format = general_date_format + " " + general_time_format;
    public String news_datetime_format = general_datetime_format;
    public int visitors_enable_registration;
    public Integer visitors_preregistration_start_time;
    public Integer visitors_preregistration_end_time;
    public boolean visitors_remember_policies = false;
    public boolean visitors_require_email = false;
    public boolean visitors_enable_2g_status = false;
    public int visitors_maximum_additional_persons;
    public int favorites_months_before;
    public int favorites_months_after = 0;
    public int visitors_registration_lead_time;
    public int visitors_registration_past_time;
    public RotatingSponsors loadingSponsors;
    public int sponsors_minimum_visibility_ms;
    public String ticketing_url;
    public String news_feed_url;
    public String news_feed_base_url;
    public String news_feed_date_format;
    public String news_feed_date_locale;

    public String ticketing_text;
    public String background_image;
    public String squad_active_since_text;
    public String management_section_text;
    public String sponsors_section_text;
    public String own_club_name;
    public String own_club_name_display;
    public String app_name;
    public ClubManagement management;
    public String drawer_background_image;
    public String drawer_background_image_android;
    public String drawer_header_image;
    public String sponsors_background_image;
    public int current_season;
    public int apple_app_id;
    public Sponsor[] sponsors;
    public boolean enable_live_ticker_message;
    public boolean enable_live_ticker_qualification;
    public boolean enable_result_submission;
    public boolean show_live_ticker_viewers;
    public boolean show_qualification_link_in_adults;
    public boolean show_default_sponsors_in_games;
    public boolean show_default_sponsors_in_news;
    public boolean show_judges_in_calendar;
    public boolean show_referee_in_calendar;
    public boolean show_address_in_calendar;
    public boolean show_address_id;
    public TeamGroup[] groups;
    public String imprint_company;
    public String imprint_address;
    public String imprint_represented;
    public String imprint_register;
    public String imprint_supervisory;
    public String imprint_vat;
    public String imprint_phone;
    public String imprint_email;
    public String imprint_disclaimer;
    public String imprint_disclaimer_links;
    public String own_web_site;
    /** Set once the saved settings have been loaded successfully. */
    private boolean loaded = false;
    public String settings_last_modified;
    public boolean settings_time_24hr = false;
    private TeamGroup.League[] leagues;
    private HashMap<String, Sponsor> clubs = new HashMap<>();
    private HashMap<String, TeamBackground> teamBackgrounds;
    private KeyValue[] files;

    public AppSettings() {
        reloadSettings();
    }

    private Gym[] parseGyms(JSONArray array) throws JSONException {
        Gym[] output = new Gym[array.length()];
        for (int j = 0; j < array.length(); j++) {
            JSONObject object = array.getJSONObject(j);

            output[j] = new Gym();

            output[j].title = object.getString("t");
            output[j].subtitle = object.getString("s");
            output[j].address = new Address(null, null,
                    object.getString("st"),
                    object.getString("z") + " " + object.getString("c"),
                    object.has("co") ? object.getString("co") : null
            );
            output[j].description = object.getString("d");

            // The image entry is only read when "i" is a JSON object. Any other value, such as a
            // string or JSONObject.NULL, leaves image unset. If "i" is missing entirely, get
            // throws JSONException.
            if (object.get("i").getClass() == JSONObject.class) {
                JSONObject image = object.getJSONObject("i");
                output[j].image = new KeyValue(image.getString("f"), image.getString("l"));
            }
        }
        return output;
    }

    private Official[] parseOfficials(JSONArray array) throws JSONException {
        Official[] output = new Official[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            output[i] = new Official();
            CalendarUtils.parsePlayer(null, null, output[i], object);
        }
        return output;
    }

    private static JSONObject loadFileList() {
        // get the correct file list for the correct type
        return PreferenceHelper.getJson(Application.getContext().getString(R.string.save_file_list));
    }

    /**
     * Returns true whenever the file is absent locally, unknown to the saved file list, or stored
     * with a different timestamp. Only an exact string match of the local and remote timestamps
     * skips the download.
     */
    public static boolean needsUpdate(KeyValue fileEntry, String subpath) {

        // If the file is not here yet at all...
        if (!BackgroundImages.exists(fileEntry.key, subpath)) {
            // Return true, downloading is needed
            return true;
        }

        // Get the local file list
        JSONObject fileList = loadFileList();

        // If our local file list "knows" that file...
        try {
            // If the saved preference holds no list, this dereference fails, depending on what
            // PreferenceHelper.getJson returns.
            if (fileList.has(fileEntry.key)) {
                // Get the local timestamp
                String timestamp_l = fileList.getString(fileEntry.key);

                //Get the remote timestamp
                String timestamp_r = fileEntry.value;

                DebugLog.debug(AppSettings.class, "checkFileNeedsUpdate", "Timestamp: " + timestamp_l + "(local) - " + timestamp_r + "(remote)");

                // Compare local and remote time stamps and return true if they are not equal
                return !fileList.getString(fileEntry.key).equals(fileEntry.value);
            }
            else {
                DebugLog.debug(AppSettings.class, "checkFileNeedsUpdate", "No local file found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For all other cases, return true, downloading is needed
        return true;
    }

    private static AppSettings instance;

    /**
     * Lazy singleton with no synchronization. Concurrent first calls can each build an instance
     * and each load the settings file.
     */
    public static AppSettings getInstance() {
        if (instance == null) instance = new AppSettings();
        return instance;
    }

    public static Sponsor getClub(String id) {
        if (id == null) return null;

        // Empty until a reload has read the clubs, so an unknown id gives null.
        return getInstance().clubs.get(id);
    }

    public static boolean hasManagement() {
        return getInstance().management != null && !getInstance().management.isEmpty();
    }

    public static boolean hasNewsFeed() {
        return getInstance().news_feed_url != null && !getInstance().news_feed_url.equals("");
    }

    public static boolean isLoaded() {
        return getInstance().loaded;
    }

    public static boolean hasSponsors() {
        return getInstance().sponsors != null && getInstance().sponsors.length > 0;
    }

    public static boolean hasTicketing() {
        return getInstance().ticketing_url != null && !getInstance().ticketing_url.equals("");
    }

    public static boolean hasVisitorRegistration() {
        // Check if visitor registration is enabled globally
        if (getInstance().visitors_enable_registration > 0) return true;

        // Check if at least one team enables it; before any settings are loaded there are none
        for (TeamGroup team : getInstance().groups == null ? new TeamGroup[0] : getInstance().groups)
            if (team.visitorRegistration.seatCount > 0) return true;

        // sad day, noone enables visitor registration
        return false;
    }

    /**
     * Keys are resolved against clubs, so "ls" must be parsed before any loading sponsor list. An
     * unknown key leaves a null entry in the array.
     */
    private RotatingSponsors parseLoadingSponsors(JSONArray loadingSponsorsKeys, String groupID) throws JSONException {
        Sponsor[] loadingSponsorsArray = new Sponsor[loadingSponsorsKeys.length()];
        for (int i = 0; i < loadingSponsorsKeys.length(); i++) {
            String key = loadingSponsorsKeys.getString(i);
            Sponsor sponsorWithKey = clubs.get(key);
            loadingSponsorsArray[i] = sponsorWithKey;
        }

        return new RotatingSponsors(loadingSponsorsArray, groupID);
    }

    /**
     * Processes new or updated settings.
     *
     * @param settingsJson the definition of the settings as a JSON string
     *
     */
    private static void processSettings(String settingsJson) {

        // Inform in the debug console about processing received settings
        DebugLog.debug(AppSettings.class, "processReceivedSettings", "Processing received settings");

        if (settingsJson != null) {
            try {
                DebugLog.debug(AppSettings.class, "processReceivedSettings", "Saving json file...");

                // Write the received settings to settings.json
                BackgroundImages.writeString("settings.json", settingsJson);

                // Inform in the debug console about finishing saving the new file
                DebugLog.debug(AppSettings.class, "processReceivedSettings", "Finished saving json file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Inform in the debug console about not receiving any new settings
            DebugLog.debug(AppSettings.class, "processReceivedSettings", "No settings received");
        }
    }

    public static void refresh() {
        // The first call builds the instance, which already loads the file, so reloading here
        // would parse it twice.
        if (instance == null) getInstance();
        else instance.reloadSettings();
    }

    /**
     * Parses settings.json into this instance. Fields are overwritten block by block, so an
     * exception part way through leaves a mix of new and old values, and loaded stays false unless
     * every step completes.
     */
    private void reloadSettings() {
        try {
            long mark = System.currentTimeMillis();

            // Read content of old settings file
            String settingsString = BackgroundImages.readString("settings.json");

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.registerModule(new JsonOrgModule());
            JSONObject all = objectMapper.readValue(settingsString, JSONObject.class);

            // Apply the general settings block, if present
            if (all.has("s")) {
                JSONObject settings = all.getJSONObject("s");
                // get a list of all keys in the general "s" object
                Iterator<String> keys = settings.keys();
                while (keys.hasNext()) {
                    // and try to apply all of them to our own object by reflection
                    String name = keys.next();

                    // first, get the current key's value as a plain Object. this way, we can work
                    // at a generic level without having to care about if that value is a number
                    // or string - as long as the properties of our AppSettings object match
                    // those of the JSON!
                    Object value = settings.get(name);

                    try {
                        // try to match the local object's property by the name used in the JSON
                        Field local = AppSettings.class.getField(name);

                        // Looks up the primitive counterpart of the JSON value's boxed type, e.g.
                        // Integer -> int, so that an Integer value can be assigned to an int field
                        // through reflection. It is null for String, JSONObject and JSONArray
                        // values.
                        Class newType = map.get(value.getClass());

                        // JSON null must be checked first: setting null on a primitive field
                        // throws IllegalArgumentException, which is caught below, so the field
                        // keeps its old value.
                        if (value == JSONObject.NULL) {
                            local.set(this, null);
                        }
                        else if (newType != null && local.getType().equals(newType) || local.getType().isInstance(value)) {
                            // if the type matches what we expect from our settings.json
                            // (ie the same type the local object has), deserialize it
                            local.set(this, value);
                        }
                        else if (local.getType().equals(String.class)) {
                            // otherwise, we'll yet just do the fast'n'dirty thing and simply
                            // put the string representation of the deserialized object into the
                            // local object :/
                            local.set(this, value.toString());
                        } else {
                            // Mismatched types are logged and skipped, so the field keeps its
                            // previous or default value.
                            DebugLog.log(this, "reloadSettings", "Trying to set \"" + value.getClass().getSimpleName() + "\" value for field \"" + name + "\" which is actually of type \"" + local.getType().getSimpleName() + "\"");
                        }
                    } catch (NoSuchFieldException e) { // if our local objects doesn't have that field
                        DebugLog.log(this, "reloadSettings", "Trying to access nonexistent field \"" + name + "\"");
                    } catch (SecurityException e) { // if access to that field is denied
                        DebugLog.log(this, "reloadSettings", "Trying to access private field \"" + name + "\"");
                    } catch (IllegalArgumentException e) { // if the value in the settings.json can't be parsed to that field's datatype
                        DebugLog.log(this, "reloadSettings", "Invalid value \"" + value + "\" for field \"" + name + "\"");
                    }
                }
            }

            // load clubs' logos and links
            clubs = new HashMap<>();
            if (all.has("ls")) {
                JSONArray clubs = all.getJSONArray("ls");
                for (int i = 0; i < clubs.length(); i++) {
                    JSONObject logo = clubs.getJSONObject(i);
                    int type;
                    try {
                        // A missing or non-numeric "t" falls back to type 0 instead of rejecting
                        // the entry.
                        type = Integer.parseInt(logo.getString("t"));
                    } catch (JSONException | NumberFormatException e) {
                        type = 0;
                    }
                    // Entries without an id are all stored under "", so a later one replaces an
                    // earlier one.
                    String id = (logo.has("id")) ? logo.getString("id") : "";
                    Sponsor readClub = new Sponsor(id, logo.getString("i"), logo.getString("u"), type);
                    this.clubs.put(id, readClub);
                }
            }

            teamBackgrounds = new HashMap<>();
            if (all.has("ai")) {
                JSONArray backgrounds = all.getJSONArray("ai");
                for (int i = 0; i < backgrounds.length(); i++) {
                    JSONObject background = backgrounds.getJSONObject(i);
                    int style;
                    try {
                        style = Integer.parseInt(background.getString("s"));
                    } catch (JSONException | NumberFormatException e) {
                        style = 0;
                    }
                    float alpha;
                    try {
                        alpha = Float.parseFloat(background.getString("a"));
                    } catch (JSONException | NumberFormatException e) {
                        // A missing or unparsable alpha falls back to 0.08.
                        alpha = .08f;
                    }
                    TeamBackground teamBackground = new TeamBackground(background.getString("i"), style, alpha);
                    this.teamBackgrounds.put(background.getString("id"), teamBackground);
                }
            }

            // load table names and link into array
            if (all.has("l")) {
                JSONArray leagues = all.getJSONArray("l");

                this.leagues = new League[leagues.length()];
                for (int k = 0; k < leagues.length(); k++) {
                    this.leagues[k] = new League();

                    JSONObject league = leagues.getJSONObject(k);

                    this.leagues[k].leagueID = league.getString("i");
                    if (!league.isNull("e"))
                        this.leagues[k].externalID = league.getString("e");
                    if (!league.isNull("cn"))
                        this.leagues[k].clubName = league.getString("cn");
                    // systemInformation is assumed to be pre-sized to at least 6 slots by League.
                    if (!league.isNull("system"))
                        this.leagues[k].systemInformation[0] = league.getString("system");
                    if (!league.isNull("type"))
                        this.leagues[k].systemInformation[1] = league.getString("type");
                    if (!league.isNull("champ"))
                        this.leagues[k].systemInformation[2] = league.getString("champ");
                    if (!league.isNull("federation"))
                        this.leagues[k].systemInformation[3] = league.getString("federation");
                    if (!league.isNull("urlpart"))
                        this.leagues[k].systemInformation[4] = league.getString("urlpart");
                    if (!league.isNull("country"))
                        this.leagues[k].systemInformation[5] = league.getString("country");
                }
            }

            // "g" is the only mandatory block. Without it the reload aborts and loaded stays
            // false, though the blocks above have already been applied.
            if (!all.has("g")) {
                throw new Exception("Unable to load old settings file");
            }
            else {
                // Read all groups' ids, names and league ids
                JSONArray groups = all.getJSONArray("g");
                this.groups = new TeamGroup[groups.length()];

                for (int j = 0; j < groups.length(); j++) {
                    JSONObject group = groups.getJSONObject(j);

                    this.groups[j] = new TeamGroup();

                    this.groups[j].groupID = group.getString("i");
                    if (!group.isNull("t"))
                        this.groups[j].teamName = group.getString("t");
                    if (!group.isNull("cnd"))
                        this.groups[j].clubNameDisplay = group.getString("cnd");
                    if (!group.isNull("tl"))
                        this.groups[j].teamLogo = group.getString("tl");
                    this.groups[j].isAdult = group.getBoolean("ad");
                    this.groups[j].liveTickerEnabled = group.getBoolean("lt");
                    // sp and go are ordinal indexes into the enums. Out-of-range values throw and
                    // abort the whole reload.
                    this.groups[j].sport = SportType.values()[group.getInt("sp")];
                    this.groups[j].gameOrder = GameOrder.values()[group.getInt("go")];
                    if (!group.isNull("lsp")) {
                        JSONArray groupLoadingSponsors = group.getJSONArray("lsp");
                        this.groups[j].teamLoadingSponsors = parseLoadingSponsors(groupLoadingSponsors, group.getString("i"));
                    }
                    if (!group.isNull("ts")) {
                        JSONObject tableSponsor = group.getJSONObject("ts");
                        this.groups[j].tableSponsor = new Sponsor(tableSponsor.getString("i"), tableSponsor.getString("u"));
                    }
                    if (!group.isNull("tba")) {
                        // This relies on teamBackgrounds having been filled from "ai" above.
                        this.groups[j].teamBackground = getTeamBackground(group.getString("tba"));
                    }

                    // Each team starts from the global visitor settings, which were applied from
                    // "s" earlier. Per-team "vr" values then override single fields.
                    this.groups[j].visitorRegistration  = new TeamGroup.VisitorRegistration(
                            visitors_enable_registration,
                            visitors_preregistration_start_time,
                            visitors_preregistration_end_time
                    );

                    if (!group.isNull("vr")) {
                        JSONObject vr = group.getJSONObject("vr");
                        if (!vr.isNull("r"))
                            this.groups[j].visitorRegistration.seatCount = vr.getInt("r");
                        if (!vr.isNull("ps"))
                            this.groups[j].visitorRegistration.firstSeat = vr.getInt("ps");
                        if (!vr.isNull("pe"))
                            this.groups[j].visitorRegistration.lastSeat  = vr.getInt("pe");
                    }

                    // Read all league IDs for that group from the group array
                    if (!group.isNull("l")) {
                        JSONArray leaguesIDs = group.getJSONArray("l");

                        // Create the new leagues array
                        this.groups[j].leagues = new League[leaguesIDs.length()];

                        // For each league in the group, set the correct league information
                        for (int i = 0; i < leaguesIDs.length(); i++) {
                            int pos = leaguesIDs.getJSONObject(i).getInt("p");
                            // If there is a league at that position...
                            if (pos < this.leagues.length)
                                this.groups[j].leagues[i] = this.leagues[pos];
                        }
                    }
                }
            }

            // Get an array of sponsors (pictures)
            if (all.has("sp")) {
                JSONArray sponsorsJson = all.getJSONArray("sp");

                this.sponsors = new Sponsor[sponsorsJson.length()];

                for (int i = 0; i < sponsorsJson.length(); i++) {
                    JSONObject sponsorJson = sponsorsJson.getJSONObject(i);

                    String id = (sponsorJson.has("id")) ? sponsorJson.getString("id") : "";
                    Sponsor sp = new Sponsor(
                            id,
                            sponsorJson.getString("i"),
                            sponsorJson.getString("d"),
                            sponsorJson.getString("u"),
                            sponsorJson.getString("e"),
                            sponsorJson.getString("f"),
                            sponsorJson.getString("p")
                    );

                    this.sponsors[i] = sp;
                }
            }

            // Get an array of "loading sponsors" (pictures)
            if (all.has("lsp")) {
                JSONArray loadingSponsorsKeys = all.getJSONArray("lsp");
                loadingSponsors = parseLoadingSponsors(loadingSponsorsKeys, "");
            }

            if (all.has("f")) {
                JSONObject files = all.getJSONObject("f");
                // names() is null for an empty object, so files keeps its previous value in that
                // case.
                JSONArray files_names = files.names();
                if (files_names != null) {
                    this.files = new KeyValue[files_names.length()];
                    for (int i = 0; i < files_names.length(); i++) {
                        String name = files_names.getString(i);
                        JSONObject file = files.getJSONObject(name);
                        this.files[i] = new KeyValue(name, file.getString("l"));
                    }
                }
            }

            if (all.has("m")) {
                JSONObject management = all.getJSONObject("m");
                this.management = new ClubManagement();

                // Get the image entry of the management section
                if (management.get("i").getClass() == JSONObject.class) {
                    JSONObject miJson = management.getJSONObject("i");
                    this.management.image = new KeyValue(miJson.getString("f"), miJson.getString("l"));
                }

                // Get the contacts for the management section
                JSONArray contacts = management.getJSONArray("d");
                this.management.descriptions = new ManagementContact[contacts.length()];

                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    this.management.descriptions[i] = new ManagementContact();
                    this.management.descriptions[i].title = contact.getString("l");
                    this.management.descriptions[i].text = contact.getString("b");
                }

                JSONObject sections = management.getJSONObject("c");
                Iterator<String> keys = sections.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject details = sections.getJSONObject(key);
                    String info = (details.isNull("t")) ?
                            null :
                            details.getString("t");
                    JSONArray elements = details.getJSONArray("e");
                    // The section key picks which ClubManagement fields receive the text and list,
                    // e.g. "0" fills boardTitle and board. Unknown keys are ignored.
                    switch (key) {
                        case "0":
                            this.management.boardTitle = info;
                            this.management.board = parseOfficials(elements);
                            break;
                        case "1":
                            this.management.extendedBoardTitle = info;
                            this.management.extendedBoard = parseOfficials(elements);
                            break;
                        case "2":
                            this.management.refereesTitle = info;
                            this.management.referees = parseOfficials(elements);
                            break;
                        case "90":
                            this.management.gymsTitle = info;
                            this.management.gyms = parseGyms(elements);
                            break;
                    }
                }
            }

            // The club names fall back to app_name only when the "s" block did not provide them.
            if (own_club_name == null) {
                own_club_name = app_name;
            }

            if (own_club_name_display == null) {
                own_club_name_display = app_name;
            }

            // Rebuilt here because "s" may have replaced either part, e.g. "dd.MM.yyyy" and
            // "HH:mm" give "dd.MM.yyyy HH:mm".
            general_datetime_format = general_date_format + " " + general_time_format;

            DebugLog.log(this, "reloadSettings", "Loading settings took " + (System.currentTimeMillis() - mark) + "ms to complete");

            loaded = true;
        } catch (Exception e) {
            DebugLog.log(this, "reloadSettings", "Error loading saved settings");
            e.printStackTrace();
        }
    }

    /**
     * Downloads and processes a single file.
     *
     * @param fileEntry     the file as represented in the settings
     * @param sportSubpath  null, if the file should be downloaded for general use; otherwise
     *                      the sub folder the file belongs to.
     * @return false if the download failed, true otherwise
     */
    public static boolean downloadFile(KeyValue fileEntry, String sportSubpath) {

        if (fileEntry.key == null) return false;

        // Define shorter access to the key and value
        String key = fileEntry.key;

        // Inform in the debug console about the request
        String projectSubpath = sportSubpath != null ? sportSubpath : "";
        // This logs the raw sportSubpath, which may be null, while the URL uses "" in that case.
        DebugLog.debug(AppSettings.class, "retrieveFiles", "Checking if \"" + key + "\" needs to be downloaded to folder " + sportSubpath);

        // Nothing to do if the local file is up to date
        if (!needsUpdate(fileEntry, sportSubpath)) {
            return true;
        }

        try {
            // Generate the URL for connecting to that file
            String url = String.format(
                    Application.getContext().getString(R.string.data_url_files),
                    "tvoppum",
                    projectSubpath,
                    fileEntry.key,
                    CalendarUtils.getDensityFolder()
            );

            // Inform in the debug console about successfully prepared download
            DebugLog.debug(AppSettings.class, "retrieveFiles", "Downloading file from " + url);

            // Download the file
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 10 s and read timeout is 15 s, so a stalled server fails the call
            // instead of blocking it indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);

            // Log if we failed to download the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                int response = connection.getResponseCode();
                DebugLog.debug(AppSettings.class, "retrieveFiles", "Request returned status code " + response + ", continuing...");
                return false;
            }

            // The file is stored before its timestamp is recorded. If saving throws, the list is
            // untouched and the file is fetched again next time.
            BackgroundImages.saveStream(connection.getInputStream(), fileEntry.key, sportSubpath);

            // Load and update the files list
            JSONObject fileList = loadFileList();
            fileList.put(fileEntry.key, fileEntry.value);
            saveFileList(fileList);

            // Inform in the debug console about successfully received the file
            DebugLog.debug(AppSettings.class, "retrieveFiles", "Successfully received file");
            return true;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Downloads all files listed in the settings.
     */
    public static void downloadFiles() {

        // Inform in the debug console about starting to load new files
        DebugLog.debug(AppSettings.class, "retrieveFiles", "Starting to receive files...");

        if (getInstance().files == null) {
            DebugLog.debug(AppSettings.class, "retrieveFiles", "No files to process...");
            return;
        }

        // Start to go through the files arrays and load files
        for (KeyValue fileEntry : getInstance().files) {
            // Failures are ignored per file, so one failed download does not stop the rest.
            downloadFile(fileEntry, null);
        }

        // Inform in the debug console about finishing processing new files
        DebugLog.debug(AppSettings.class, "retrieveFiles", "Finished processing new files...");
    }

    public static void downloadSettings() throws IOException {
        // Inform in the debug console about starting to load new settings
        DebugLog.debug(AppSettings.class, "retrieveSettings", "Starting to receive settings...");

        String settingsString;
        {
            // Build the URL for loading settings
            String settingsUrlString = String.format(
                    Application.getContext().getString(R.string.data_url_settings),
                    "tvoppum"
            );
            // Download settings
            URL settingsUrl = new URL(settingsUrlString);
            URLConnection connection = settingsUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // The response body is expected to be gzip-compressed.
            settingsString = CalendarUtils.readGzipString(connection.getInputStream());
        }

        // Inform in the debug console about processing the new settings
        DebugLog.debug(AppSettings.class, "retrieveSettings", "Received settings, now processing...");

        // Process the received settings
        processSettings(settingsString);

        // Inform in the debug console about finishing downloading new settings
        DebugLog.debug(AppSettings.class, "retrieveSettings", "Finished processing new settings...");
    }

    private static void saveFileList(JSONObject fileList) {
        // get the correct file list for the correct type
        PreferenceHelper.putJson(Application.getContext().getString(R.string.save_file_list), fileList);
    }

    /**
     * Returns null before the first reload or for an unknown id.
     */
    public TeamBackground getTeamBackground(String backgroundId) {
        if (teamBackgrounds == null)
            return null;

        return teamBackgrounds.get(backgroundId);
    }
}
