package com.renvolia.framework.model;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load AIM Advertising feed
 */
@Deprecated
public class AimAdvertFeed extends JSONFeed implements Observer {

	private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_READ_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;

	private static final int DEFAULT_DAILY_THROTTLE = 100;
	private static final long DEFAULT_MINIMUM_AD_GAP = 0;

	/**
	 * One day in milliseconds. Dividing epoch milliseconds by it gives a UTC day number, so the
	 * daily count rolls over at UTC midnight rather than local midnight.
	 */
	private static final int DAY_MS = 86400000;

	private int advertCacheResourceId;
	private JSONArray adUnits = null;

	private AudioFeed audioFeed = new AudioFeed();

	private Settings adSettings = new Settings();

	/**
	 * Blank constructor
	 */
	public AimAdvertFeed() {
		super();

		// Set up timeouts
		setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
		setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
	}

	/**
	 * Constructor with context
	 * 
	 * @param context
	 *            Context of application
	 */
	public AimAdvertFeed(Context context) {
		// Calls this() first so the timeouts are set before the settings are loaded.
		this();

		// Load advert settings
		adSettings.load(context, "AimAdvertSettings");
	}

	@Override
	public void parseData(JSONObject results) {
		try {
			// Get ad units from top level of JSON
			adUnits = results.getJSONArray("adUnits");

			// Notify observers of new data
			setChanged();
			// Observers receive the adUnits array. On a JSONException the previous adUnits is kept
			// and nobody is notified.
			notifyObservers(adUnits);

		} catch (JSONException je) {
			Log.e("AD", "JSONException: " + je.getMessage());
		}
	}

	@Override
	public void handleError(int errorCode) {
		// Load local cached version of feed
		loadFromResourceSingleThread(context, advertCacheResourceId);
	}

	/**
	 * Load advert file from url
	 * 
	 * @param context
	 *            Context of application
	 * @param url
	 *            Url of file to be loaded
	 * @param advertCacheResourceId
	 *            ID of local advert resource, loaded if require file cannot be
	 *            retrieved
	 * @return True if successful
	 */
	public boolean load(Context context, String url, int advertCacheResourceId) {

		// Load the advert settings
		adSettings.load(context, "AimAdvertSettings");

		// Store on settings
		this.context = context;
		this.advertCacheResourceId = advertCacheResourceId;

		// Set up instance
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(0);
		setCache(context, true);
		setHostType("advertHost");
		setUrl(url);

		// Attempt to load from url
		if (!load()) {

			// On fail load cached file
			loadFromResourceSingleThread(context, advertCacheResourceId);
		}

		// Always true, even when both the url and the bundled resource fail.
		return true;
	}

	/**
	 * Get all adverts based on the type parameter
	 * 
	 * @param type
	 *            The type of advert or ad unit to extract
	 * @return JSONArray of adverts
	 */
	public JSONArray getAdvertsByType(String type) {
		if (type != null && adUnits != null) {
			for (int i = 0; i < adUnits.length(); i++) {
				try {
					// Only the first unit whose type matches is used. A unit lacking type or
					// adverts throws and is skipped.
					if (adUnits.getJSONObject(i).getString("type").equals(type)) {
						JSONArray adverts = adUnits.getJSONObject(i).getJSONArray("adverts");
						return getValidAds(adverts);
					}
				} catch (JSONException je) {
				}
			}
		}
		// null means no unit matched. A matching unit with no valid adverts gives an empty array
		// instead.
		return null;
	}

	/**
	 * Get a random advert based on the type parameter
	 * 
	 * @param type
	 *            The type of advert or ad unit to extract
	 * @return JSONObject of advert selected
	 */
	public JSONObject getRandomAdvertByType(String type) {
		if (type != null && adUnits != null) {
			for (int i = 0; i < adUnits.length(); i++) {
				try {
					if (adUnits.getJSONObject(i).getString("type").equals(type)) {
						JSONArray adverts = adUnits.getJSONObject(i).getJSONArray("adverts");
						adverts = getValidAds(adverts);

						if (adverts != null && adverts.length() > 0) {
							if (adverts.length() == 1) {
								return adverts.getJSONObject(0);
							} else {
								// nextInt returns an index from 0 to length - 1.
								return adverts.getJSONObject(new Random().nextInt(adverts.length()));
							}
						}
					}
				} catch (JSONException je) {
				}
			}
		}
		return null;
	}

	/**
	 * Get all adverts based on the id parameter
	 * 
	 * @param id
	 *            The id of advert or ad unit to extract
	 * @return JSONArray of adverts
	 */
	public JSONArray getAdvertsById(String id) {
		if (id != null && adUnits != null) {
			for (int i = 0; i < adUnits.length(); i++) {
				try {
					if (adUnits.getJSONObject(i).getString("id").equals(id)) {
						JSONArray adverts = adUnits.getJSONObject(i).getJSONArray("adverts");
						return getValidAds(adverts);
					}
				} catch (JSONException je) {
				}
			}
		}
		return null;
	}

	/**
	 * Get a random advert based on the id parameter
	 * 
	 * @param id
	 *            The id of advert or ad unit to extract
	 * @return JSONObject of advert selected
	 */
	public JSONObject getRandomAdvertById(String id) {
		if (id != null && adUnits != null) {
			for (int i = 0; i < adUnits.length(); i++) {
				try {
					if (adUnits.getJSONObject(i).getString("id").equals(id)) {
						JSONArray adverts = adUnits.getJSONObject(i).getJSONArray("adverts");
						adverts = getValidAds(adverts);

						if (adverts != null && adverts.length() > 0) {
							if (adverts.length() == 1) {
								return adverts.getJSONObject(0);
							} else {
								return adverts.getJSONObject(new Random().nextInt(adverts.length()));
							}
						}
					}
				} catch (JSONException je) {
				}
			}
		}
		return null;
	}

	/**
	 * Record time which ad is displayed
	 * 
	 * @param advert
	 *            Advert to be recorded
	 */
	private void setAdvertDisplayTime(JSONObject advert) {
		if (advert != null) {
			try {
				String advertId = advert.getString("id");
				// Stored in seconds, not milliseconds, to match the minimumAdGap comparison in
				// isAdvertValid.
				adSettings.set(advertId + "LastDisplayTime", new Date().getTime() / 1000);
				adSettings.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Filter out any invalid adverts
	 * 
	 * @param adverts
	 *            Adverts to be filtered
	 * @return Filtered adverts
	 */
	public JSONArray getValidAds(JSONArray adverts) {

		JSONArray validAds = new JSONArray();
		if (adverts != null && adverts.length() > 0) {
			for (int i = 0; i < adverts.length(); i++) {
				try {
					JSONObject advert = adverts.getJSONObject(i);
					// Passes false so that filtering a list never records a display or bumps a
					// count. Only the single-argument isAdvertValid records.
					if (isAdvertValid(advert, false)) {
						validAds.put(advert);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return validAds;
	}

	/**
	 * Is advert currently valid
	 * 
	 * @param advert
	 *            Advert to be checked
	 * @return True if advert is valid
	 */
	public boolean isAdvertValid(JSONObject advert) {
		return isAdvertValid(advert, true);
	}

	/**
	 * Is advert currently valid
	 * 
	 * @param advert
	 *            Advert to be checked
	 * @param recordDisplay
	 *            Record when advert was displayed
	 * @return True if advert is valid
	 */
	public boolean isAdvertValid(JSONObject advert, boolean recordDisplay) {

		if (advert != null) {

			boolean valid = true;
			Date now;
			String advertId;
			long noOfDisplaysToday;
			long lastDisplayDay;
			long today;

			try {
				now = new Date();
				advertId = advert.getString("id");
				noOfDisplaysToday = adSettings.getLong(advertId + "NoOfDisplaysToday");
				lastDisplayDay = adSettings.getLong(advertId + "LastDisplayDay");
				today = now.getTime() / DAY_MS;

				// Check start and end date
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
				dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));

				// getString throws when a key is missing. Both date checks therefore run only when
				// startDate and endDate are both present; if either is absent, neither is checked.
				try {
					String startDate = advert.getString("startDate");
					String endDate = advert.getString("endDate");

					if (startDate != null) {
						if (now.before(dateFormat.parse(startDate))) {
							valid = false;
						}
					}

					if (endDate != null) {
						if (now.after(dateFormat.parse(endDate))) {
							valid = false;
						}
					}

				} catch (JSONException je) {
				}

				// Check time of day
				try {
					JSONObject timeSettings = advert.getJSONObject("time");
					if (timeSettings != null && !isTimeValid(timeSettings)) {
						valid = false;
					}
				} catch (JSONException je) {
				}

				// Check day of week
				try {
					String days = advert.getString("days");
					if (days != null && !isDayValid(days)) {
						valid = false;
					}

				} catch (JSONException je) {
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Returns whatever valid had reached so far, which is true if the failure came
				// early. The gap and throttle checks and the display recording are all skipped.
				return valid;
			}

			// Only check if still valid
			if (valid) {
				try {
					long minimumAdGap = DEFAULT_MINIMUM_AD_GAP;
					if (advert.has("minimumAdGap")) {
						minimumAdGap = Long.valueOf(advert.getString("minimumAdGap"));
					}

					long lastDisplay = adSettings.getLong(advertId + "LastDisplayTime");
					if (lastDisplay != -1) {
						// Both sides are in seconds, because display times are stored as getTime()
						// / 1000. For example, a last display at 1000, a gap of 300 and now 1200
						// give 1200 < 1300, so the advert is not valid.
						if ((now.getTime() / 1000) < (lastDisplay + minimumAdGap)) {
							valid = false;
						}
					}
				} catch (Exception e) {
				}
			}

			// Only check if still valid
			if (valid) {
				try {
					// Check daily throttle count
					int dailyThrottle = DEFAULT_DAILY_THROTTLE;
					if (advert.has("dailyThrottle")) {
						dailyThrottle = Integer.valueOf(advert.getString("dailyThrottle"));
					}

					// Start counting afresh if nothing recorded yet or it is a new day
					if (noOfDisplaysToday == -1 || lastDisplayDay == -1 || lastDisplayDay != today) {
						noOfDisplaysToday = 0;
					}

					// Increase number of displays
					noOfDisplaysToday = noOfDisplaysToday + 1;

					// Do we need to throttle
					if (noOfDisplaysToday > dailyThrottle) {
						valid = false;
					}
				} catch (Exception e) {
				}
			}

			// Are we going to use this advert
			if (valid && recordDisplay) {
				try {
					// Record display time and number of
					// times displayed
					setAdvertDisplayTime(advert);
					adSettings.set(advertId + "NoOfDisplaysToday", noOfDisplaysToday);
					adSettings.set(advertId + "LastDisplayDay", today);
					adSettings.save();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return valid;
		}

		// A null advert counts as valid.
		return true;
	}

	/**
	 * Is the time currently valid
	 * 
	 * @param timeSettings
	 *            Time settings to be checked
	 * @return True if time is valid
	 */
	private boolean isTimeValid(JSONObject timeSettings) {

		try {
			String TIME_FORMAT_STRING = "HHmm";
			SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT_STRING, Locale.UK);

			// "09:30" becomes 930 and is compared with the current time formatted as HHmm in the
			// default time zone, with both ends inclusive. A window with start greater than end,
			// such as 2200 to 0200, never matches.
			int start = Integer.valueOf(timeSettings.getString("start").replace(":", ""));
			int end = Integer.valueOf(timeSettings.getString("end").replace(":", ""));

			int currentTime = Integer.valueOf(formatter.format(new Date()));

			if (currentTime >= start && currentTime <= end) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any missing or non-numeric start or end puts the advert outside its time window.
		return false;
	}

	/**
	 * Is the day currently valid
	 * 
	 * @param days
	 *            Days which are valid
	 * @return True if day is valid
	 */
	private boolean isDayValid(String days) {

		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The day name is matched by
		// substring containment against the days string.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		String dayStr = null;

		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			dayStr = "sun";
			break;
		case Calendar.MONDAY:
			dayStr = "mon";
			break;
		case Calendar.TUESDAY:
			dayStr = "tue";
			break;
		case Calendar.WEDNESDAY:
			dayStr = "wed";
			break;
		case Calendar.THURSDAY:
			dayStr = "thu";
			break;
		case Calendar.FRIDAY:
			dayStr = "fri";
			break;
		case Calendar.SATURDAY:
			dayStr = "sat";
			break;
		}

		if (days.contains(dayStr)) {
			return true;
		}

		return false;
	}

	/**
	 * Request an advert audio file
	 * 
	 * @param audioUrl
	 *            Url to audio file
	 */
	public void requestAudio(String audioUrl) {
		audioFeed.stopFeed();
		audioFeed.setUrl(audioUrl);
		audioFeed.setMaxLoadErrors(0);
		audioFeed.setUpdateInterval(FEED_NO_UPDATE);
		audioFeed.setConnectTimeout(AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS);
		audioFeed.setReadTimeout(AIM_ADVERT_AUDIO_READ_TIMEOUT_MS);
		// Added on every request and removed after the first update, so each request notifies at
		// most once.
		audioFeed.addObserver(this);
		audioFeed.setCache(context, true);
		audioFeed.startFeed();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only handle results of the audio feed
		if (o == audioFeed) {
			audioFeed.deleteObserver(this);

			// Only a String argument is treated as the cached audio path. Anything else is
			// reported to observers as null.
			if (arg.getClass() == String.class) {

				// Notify observers of completed audio feed loading and path
				setChanged();
				notifyObservers(arg);

			} else {
				Log.e("AD", "Failed to get audio path from cached file...");

				// Notify observers of audio failure
				setChanged();
				notifyObservers(null);
			}
		}

	}

}
