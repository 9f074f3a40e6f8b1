/*
 * Decides whether the device is speeding against posted road limits and raises one over-speeding
 * event per speeding episode. getRoadSpeeds reads the current fix. When the speed is above the
 * threshold and the stored status is "no", it asks the Overpass API for nearby ways that carry a
 * maxspeed tag. The asynchronous reply is parsed by createOSMCollection and judged by
 * checkOverSpeeding, which compares the speed with each limit plus a stored tolerance. A change
 * from "no" to "yes" sends the event over HTTP, queues it in the local sync table and saves "yes"
 * with the nearby ways in the "NativeStorage" preferences. The status goes back to "no" only when
 * a later fix is at or below the threshold.
 */
package au.com.galsatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorbefen.cordova.bggeo.AppConstants;
import com.dorbefen.cordova.bggeo.BackgroundNotification;
import com.dorbefen.cordova.bggeo.DatabaseHelper;
import com.dorbefen.cordova.bggeo.RoutePlan;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadSpeedingService {

    /**
     * One way from the Overpass reply. It holds the way's points and its numeric limit, which is
     * -1 when the tag is not a whole number and 0 when the tag is absent. jsonObject is a compact
     * copy holding only "geometry" and "speed", and that copy is what gets saved to preferences.
     */
    public class OSMCollection {
        public long id;
        public String type;
        public List<LatLng> geometry;
        public long maxspeed;
        public JsonObject jsonObject;

    }

    /**
     * Keeps the fix that triggered the request, so the reply is judged against that position and
     * speed rather than a later one. A failure is only logged, which leaves the status at "no", so
     * the next fast fix asks again.
     */
    public class OSMCallback implements Callback {
        Location location;

        public OSMCallback(Location location) {
            this.location = location;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            TSLog.logger.debug("RoadSpeedingService:OSMCallback:onFailure: " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole body and closes it. The HTTP status code is not checked, so
            // a non-JSON error body fails during parsing and is only logged in the catch below.
            String responseBody = response.body().string();
            TSLog.logger.debug("onResponse Success -> " + responseBody);
            try {
                List<OSMCollection> collectionList = createOSMCollection(responseBody);
                // One reply at a time reads and writes the speeding status, so overlapping
                // requests raise one event.
                synchronized (RoadSpeedingService.class) {
                    checkOverSpeeding(collectionList, this.location);
                }
            } catch (Exception e) {
                e.printStackTrace();
                TSLog.logger.debug("onResponse JSON error -> " + e.getMessage());
            }
        }
    }

    public static String NO_MODULE = "Road Speeding Module not enabled [method][%s].";
    public static String NO_SPEED_TOLERANCE = "Speed tolerance is not defined or less then 0 [method][%s].";
    public static String SPEED_LESS = "Current Speed is less than 40 km/h [method][%s].";
    public static String NOT_OVER_SPEEDING = "Current Speed %d is under these max speeds %j [method][%s].";
    public static String ALREADY_NOTIFIED = "Current Speed %d is %s than %d km/h, %s [method][%s].";
    public static String PREVIOUS_REQUEST_IN_PROGRESS = "Previous Request in process [method][%s].";
    public static String REQUEST_REJECTED = "Request Rejected [method][%s][%s].";
    public static String EMPTY_OSM_COLLECTION = "empty OSM Collection [method][%s]";
    public static String JSON_PARSE_ERROR = "JSON parsing error [method][%s][%s].";
    public static String PREVIOUS_SPEEDING_STATUS = "previous-speeding-status";
    public static String PREVIOUS_SPEEDING_STATUS_YES = "yes";
    public static String PREVIOUS_SPEEDING_STATUS_NO = "no";
    public static String SPEED_TOLERANCE = "speed-tolerance";
    public static String OSM_COLLECTION = "osm-collection";

    private static boolean requesting = false;

    /**
     * Speed in km/h at or below which no lookup is made and the status resets to "no". It is
     * static, so every instance sees the same value.
     */
    public static int speedThreshold = 40; // 40 km/h

    /**
     * Extra km/h allowed over each posted limit. getRoadSpeeds reloads it from preferences on
     * every call, before checkOverSpeeding reads it.
     */
    private int speedTolerance = 0;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("multipart/form-data");

    /**
     * Each instance has its own client. Any connect, read or write phase may wait up to 60 s,
     * while the query itself asks Overpass for a 30 s server timeout.
     */
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    private TSLocation tsLocation;
    private HeadlessEvent headlessEvent;

    private Context _context;
    private SharedPreferences sharedPreferences;
    /**
     * getRoadSpeeds uses this editor, while checkOverSpeeding opens a fresh one for its own
     * writes.
     */
    private SharedPreferences.Editor editor;

    private DatabaseHelper databaseHelper;
    private String routePlanId;

    public RoadSpeedingService(TSLocation tsLocation, HeadlessEvent headlessEvent, String routePlanId) {
        this.tsLocation = tsLocation;
        this.headlessEvent = headlessEvent;
        this.routePlanId = routePlanId;

        // The application context is used, so the service holds no reference to the context's own
        // lifetime.
        _context = headlessEvent.getContext().getApplicationContext();
        sharedPreferences = _context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        databaseHelper = DatabaseHelper.getInstance(_context);
    }


    /**
     * Great-circle distance between two points, rounded to a whole number.
     *
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @param unit the unit you desire for results (case-insensitive)
     *             where: 'K' is kilometers
     *             'N' is nautical miles
     *             'm' is meter
     *             anything else is statute miles
     * @return double
     */
    private static double calculateDistance(double lat1, double lon1, double lat2, double lon2, String unit) {

        // Identical points return 0 at once, without going through acos.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        } else {
            double theta = lon1 - lon2;
            // Spherical law of cosines: the cosine of the central angle between the two points.
            double dist = Math.sin(Math.PI * lat1 / 180.0) * Math.sin(Math.PI * lat2 / 180.0)
                    + Math.cos(Math.PI * lat1 / 180.0) * Math.cos(Math.PI * lat2 / 180.0) * Math.cos(Math.PI * theta / 180.0);
            // Rounding can push the cosine just above 1, where acos would give NaN. Clamping it to
            // 1 yields an angle of 0.
            dist = Math.acos(dist > 1 ? 1 : dist);

            dist = dist * 180.0 / Math.PI;
            // Each degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles.
            // For example, 0.001° of latitude gives 0.06909 mi, then 0.11119 km, then 111.19 m,
            // which rounds to 111.
            dist *= 60 * 1.1515;
            if (unit.equalsIgnoreCase("K") || unit.equalsIgnoreCase("m")) {
                dist *= 1.609344;
                if (unit.equalsIgnoreCase("m")) {
                    dist *= 1000;
                }
            } else if (unit.equalsIgnoreCase("N")) {
                dist *= 0.8684;
            }

            // The result is rounded to whole units. In metres this means distances are integers,
            // and checkOverSpeeding relies on that.
            return Math.round(dist);
        }
    }

    /**
     * Returns the metres to the nearest listed vertex of the way, not to the line between
     * vertices. An empty geometry makes Collections.min throw NoSuchElementException, which
     * reaches the catch in onResponse.
     */
    private static double getMinimumDistance(double lat, double lng, List<LatLng> geometry) {
        List<Double> distances = new ArrayList<>();

        for (LatLng latLng : geometry) {
            double dist = calculateDistance(lat, lng, latLng.latitude, latLng.longitude, "m");
            distances.add(dist);
        }
        return Collections.min(distances);
    }

    public void getRoadSpeeds() {
        Location location = tsLocation.getLocation();
        // Location speed is in m/s and is 0 when the fix carries no speed.
        float speed = location.getSpeed();
        this.speedTolerance = BackgroundNotification.stringToInt(this.sharedPreferences, SPEED_TOLERANCE, 0L);

        float currentSpeed = 0;
        // Speeds under 1 m/s count as standing still. Otherwise the value is converted to km/h and
        // rounded, so 12.5 m/s becomes 45 km/h.
        if (speed >= 1) {
            currentSpeed = Math.round(speed * 3.6);
        }
        TSLog.logger.debug(String.format("getRoadSpeeds->speedTolerance: %d", this.speedTolerance));
        TSLog.logger.debug(String.format("getRoadSpeeds->currentSpeed: %f", currentSpeed));

        // 11 m/s gives 39.6 km/h, which rounds to 40 and is not above 40. The status therefore
        // resets to "no", which re-arms detection for the next episode.
        if (currentSpeed <= speedThreshold) {
            this.editor.putString(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS, RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO);
            this.editor.commit();
            TSLog.logger.debug("getRoadSpeeds -  speed is fine");
            return;
        }
        String previousSpeedingStatus = sharedPreferences.getString(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS, RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO);
        // A "yes" status means an event was already raised in this episode, so no request is made
        // until the speed drops back.
        if (previousSpeedingStatus.equalsIgnoreCase(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO)) {
            // get road speeds
            TSLog.logger.debug("getRoadSpeeds -  getting road speed now");
            requestOSMCollection(location);
        }
    }

    private void requestOSMCollection(Location location) {
        // A system property can replace the default Overpass endpoint.
        String postUrl = System.getProperty("roadtravel.overpassURL", "https://overpass-api.de/api/interpreter");
        // Overpass QL query: ways with a maxspeed tag within 40 m of the fix, returned with their
        // tags and point geometry. Locale.US keeps a dot as the decimal mark, and %f prints six
        // decimals.
        String postBody = String.format(Locale.US, "[out:json][timeout:30];(way[maxspeed](around:40,%f,%f););out body geom;", location.getLatitude(), location.getLongitude());
        try {
            TSLog.logger.debug("RoadSpeedingService:requestOSMCollection: starting\n" + postUrl + "\npostBody:\n" + postBody);
            postRequest(postUrl, postBody, new OSMCallback(location));

        } catch (Exception e) {
            TSLog.logger.debug(e.getMessage());
        }
    }

    private void checkOverSpeeding(List<OSMCollection> osmCollections, Location location) {

        int numberOfWays = osmCollections.size();

        // With no ways, the method returns without writing any status.
        if (numberOfWays <= 0) {
            return;
        }

        boolean isOverSpeeding = false;
        List<Integer> indexesToRemove = new ArrayList<>();
        List<Double> maxSpeeds = new ArrayList<>();
        // Android gives m/s; the ways' limits are km/h.
        double speedKmh = location.getSpeed() * 3.6;

        // Example with tolerance 5: a way with limit 60 becomes 65. At 70 km/h and 100 m away, it
        // is over the limit and the loop stops. At 300 m away, the way is only marked for removal.
        for (int i = 0; i < numberOfWays; i++) {
            OSMCollection osmCollection = osmCollections.get(i);
            // A limit that is not a plain number is unknown, and the way is not compared.
            if (osmCollection.maxspeed < 0) {
                continue;
            }
            double maxSpeed = osmCollection.maxspeed + this.speedTolerance;
            double distFromLoc = getMinimumDistance(location.getLatitude(), location.getLongitude(), osmCollection.geometry);
            maxSpeeds.add(maxSpeed);
            if(distFromLoc <= 150 && speedKmh >= maxSpeed){
                isOverSpeeding = true;
                break;
            }
            // Because distances are whole metres, a way is either within 150 m or at least 151 m
            // away. Ways after a break are neither checked nor marked.
            if (distFromLoc >= 151) {
                indexesToRemove.add(i);
            }
        }

        // drop far-away ways, last index first so earlier indexes stay valid
        for (int r = indexesToRemove.size() - 1; r >= 0; r--) {
            osmCollections.remove((int) indexesToRemove.get(r));
        }

        // Fallback check: a speed at or above the largest adjusted limit counts as speeding
        // whatever the distance. With limits 50 and 60 and tolerance 5, a speed of 66 km/h is
        // speeding.
        if (!isOverSpeeding && !maxSpeeds.isEmpty()) {
            double maxspeed = Collections.max(maxSpeeds);
            if (speedKmh >= maxspeed) {
                isOverSpeeding = true;
            }
        }

        String previousSpeedingStatus = sharedPreferences.getString(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS, RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO);
        String currentSpeedingStatus = isOverSpeeding ? RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_YES : RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO;
        boolean needToInsert = false;

        // Only a change from "no" to "yes" raises an event. "yes" to "yes" and anything to "no"
        // write nothing here.
        if (previousSpeedingStatus.equalsIgnoreCase(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO) && currentSpeedingStatus.equalsIgnoreCase(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_YES)) {
            needToInsert = true;
        }

        if (isOverSpeeding) {
            TSLog.logger.debug("driver is overspeeding" + "routePlanId: " + this.routePlanId);
        } else {
            TSLog.logger.debug("driver is NOT overspeeding");
        }

        if (needToInsert) {
            TSLog.logger.debug("driver is overspeeding");
            try {
                JSONObject event = new JSONObject();
                event.put("route_plan_id", this.routePlanId);
                // Speed is reported in m/s as Location gives it, not in the km/h used for the
                // comparison.
                event.put("speed", location.getSpeed());
                event.put("latitude", location.getLatitude());
                event.put("longitude", location.getLongitude());
                event.put("eventType", RoutePlan.TYPE_TRIP_OVER_SPEEDING);
                // The same values also travel as query parameters, while the JSON goes as the form
                // field "data" through postRequest.
                String urlOverSpeeding = String.format(Locale.US, "%s?route_plan_id=%s&speed=%f&latitude=%f&longitude=%f", AppConstants.trackingUrl("over-speeding"), this.routePlanId, location.getSpeed(), location.getLatitude(), location.getLongitude());
                postRequest(urlOverSpeeding, event.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        TSLog.logger.debug(urlOverSpeeding + ":" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        TSLog.logger.debug(urlOverSpeeding + ":" + body);
                    }
                });
                // The event is queued locally right away, whatever the later HTTP outcome, because
                // the post above is asynchronous. Its priority comes from TYPE_TRIP_EVENT.
                insertOfflineRecord(event, RoutePlan.getPriority(RoutePlan.TYPE_TRIP_EVENT));
            } catch (Exception e) {
                TSLog.logger.debug(e.getMessage());
            }

            // writing native-storage
            SharedPreferences.Editor editor = sharedPreferences.edit();
            JsonArray jsonArray = new JsonArray();
            for (OSMCollection osmCollection : osmCollections) {
                jsonArray.add(osmCollection.jsonObject);
            }
            editor.putString(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS, currentSpeedingStatus);
            editor.putString(RoadSpeedingService.OSM_COLLECTION, jsonArray.toString());
            editor.commit();
        }
    }

    /**
     * Writes one row to TABLE_ROUTE_PLANS for this routePlanId, typed by the event's "eventType".
     * A missing eventType throws JSONException, which is logged, and nothing is inserted.
     */
    public void insertOfflineRecord(JSONObject jsonData, Integer priority) {
        try {
            // store locally for a later sync upload
            boolean isInserted = this.databaseHelper.insertSyncUploadRecord(
                    AppConstants.TABLE_ROUTE_PLANS,
                    null,
                    this.routePlanId,
                    jsonData.getString("eventType"),
                    jsonData.toString(),
                    priority
            );

            TSLog.logger.debug("new record inserted ?: " + (isInserted ? "inserted" : "not inserted"));
        } catch (JSONException e) {
            TSLog.logger.debug("error -> " + e.getMessage());
        }
    }

    /**
     * The body goes out as a url-encoded form with the single field "data". enqueue returns at
     * once, and the callback later runs on an OkHttp worker thread.
     */
    private void postRequest(String postUrl, String postBody, Callback callback) throws IOException {

        //make data using the key and value
        FormBody postData = new FormBody.Builder()
                .add("data", postBody).build();


        //once data is created, we need to pack it using a request
        //the place we are posting to and the place holder data
        //build the request object
        Request request = new Request.Builder()
                .url(postUrl)
                .post(postData)
                .build();


        //in async we have to enqueue the request
        //in order to make the request to the server.
        //enqueue also has a call back which we can use
        //to determine the response from the server
        okHttpClient.newCall(request).enqueue(callback);
    }


    /**
     * Turns each object in the reply's "elements" array into an OSMCollection.
     */
    public List<OSMCollection> createOSMCollection(String jsonString) {
        List<OSMCollection> osmCollections = new ArrayList<>();

        JsonElement jsonElement = new JsonParser().parse(jsonString);
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        if (jsonObject != null) {

            JsonArray elements = jsonObject.getAsJsonArray("elements");
            for (JsonElement element : elements) {

                if (element instanceof JsonObject) {
                    OSMCollection osmCollection = new OSMCollection();

                    JsonObject collectionPair = new JsonObject();
                    osmCollection.jsonObject = collectionPair;

                    // The entry is added before its fields are filled. Every object element
                    // therefore yields one entry, even without geometry or tags, leaving geometry
                    // null and maxspeed 0.
                    osmCollections.add(osmCollection);

                    JsonObject collection = (JsonObject) element;
                    osmCollection.id = getAsLong(collection, "id", -1);
                    osmCollection.type = getAsString(collection, "type", "");


                    if (collection.has("geometry")) {
                        osmCollection.geometry = new ArrayList<>();
                        JsonArray geoArray = collection.getAsJsonArray("geometry");
                        collectionPair.add("geometry", geoArray);

                        for (JsonElement g : geoArray) {
                            // A missing or non-numeric coordinate becomes 0.
                            double lat = getAsDouble(g.getAsJsonObject(), "lat", 0);
                            double lon = getAsDouble(g.getAsJsonObject(), "lon", 0);

                            LatLng latLng = new LatLng(lat, lon);
                            osmCollection.geometry.add(latLng);
                        }
                    }

                    if (collection.has("tags")) {
                        JsonObject tags = collection.getAsJsonObject("tags");
                        if (tags.has("maxspeed")) {
                            // A numeric string such as "50" parses to 50; a value like "50 mph"
                            // fails conversion and gives -1, which checkOverSpeeding skips.
                            osmCollection.maxspeed = getAsLong(tags, "maxspeed", -1);
                            collectionPair.addProperty("speed", osmCollection.maxspeed);
                        }
                    }
                }
            }
        }

        return osmCollections;
    }

    /**
     * Gson converts a number, or a string holding a whole number, to long. Any conversion
     * exception is swallowed, and the default is returned.
     */
    private long getAsLong(JsonObject jsonObject, String property, long defaultValue) {
        try {
            if (jsonObject.has(property)) {
                return jsonObject.get(property).getAsLong();
            }
        } catch (Exception e) {

        }

        return defaultValue;
    }

    /**
     * Same fallback rule as getAsLong, for doubles.
     */
    private double getAsDouble(JsonObject jsonObject, String property, double defaultValue) {
        try {
            if (jsonObject.has(property)) {
                return jsonObject.get(property).getAsDouble();
            }
        } catch (Exception e) {

        }

        return defaultValue;
    }

    /**
     * Same fallback rule as getAsLong. getAsString also turns a number into its text.
     */
    private String getAsString(JsonObject jsonObject, String property, String defaultValue) {
        try {
            if (jsonObject.has(property)) {
                return jsonObject.get(property).getAsString();
            }
        } catch (Exception e) {

        }

        return defaultValue;
    }
}
