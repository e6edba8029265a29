/*
 * Collects app, session, playback, advert, page, location, volume, social and button events as XML
 * fragments and sends them in batches to an Amazon SQS queue. Each public event method checks its
 * enable flag and builds one event element with XmlSerializer. That element starts with the shared
 * fields from addDefaultElements and, for some types, adds the device fields from
 * addDeviceInfoElements; the text is then appended to the shared currentPayload buffer. A daemon
 * thread started by startDispatch wakes every updateInterval milliseconds and, when the buffer is
 * not empty, calls update, which wraps the buffered fragments in an events root and sends them as
 * one message. appStop and appCrash call update at once on the caller's thread instead. appStart
 * should come first, since it sets the version and id written into every later event.
 */
package com.renvolia.framework.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Xml;

import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class AimAnalytics implements Runnable {

	/**
	 * Set true by run when the loop starts and false by stopDispatch; the loop ends the next time
	 * it checks this flag.
	 */
	public boolean feedRunning = false;
	/**
	 * Null when no dispatch thread is running; startDispatch relies on this to start at most one
	 * thread at a time.
	 */
	private Thread updateThread;
	/**
	 * Milliseconds the dispatch loop sleeps between flushes.
	 */
	private int updateInterval = 30000;// 30 Seconds;
	
	private String amazonSqsUrl = null;
	/**
	 * Concatenated event fragments waiting to be sent, with no root element. Being a StringBuffer,
	 * each append from an event call and the delete in update is synchronized on its own.
	 */
	private StringBuffer currentPayload = null;
	
	/**
	 * Static, so it is shared by all instances and replaced each time the two-argument constructor
	 * runs.
	 */
	public static AmazonClientManager clientManager;

	/**
	 * appVersion and appId are written by appStart and read by addDefaultElements for every event.
	 */
	private String appVersion = null;
	private String appId = null;
	/**
	 * streamName is set by streamStart and reused by streamStop and streamError; podcastUrl is set
	 * by podcastStart and reused by podcastStop.
	 */
	private String streamName = null;
	private String podcastUrl = null;
	/**
	 * Set only through setCurrentLocation; when non-null, addDeviceInfoElements adds its latitude
	 * and longitude.
	 */
	private Location currentLocation = null;
	
	/**
	 * Per-type switches checked by the event methods; these defaults hold until
	 * initEnabledEventTypes is called with a non-null list.
	 */
	private boolean appStartEnabled = true;
	private boolean appStopEnabled = true;
	private boolean appStartupFailureEnabled = true;
	private boolean sessionStartEnabled = true;
	private boolean sessionStopEnabled = true;
	private boolean streamStartEnabled = true;
	private boolean streamStopEnabled = true;
	private boolean streamErrorEnabled = true;
	private boolean podcastStartEnabled = true;
	private boolean podcastStopEnabled = true;
	private boolean configLoadFailureEnabled = true;
	private boolean advertDidAppearEnabled = true;
	private boolean advertClickEnabled = true;
	private boolean advertPlayEnabled = true;//not implemented
	private boolean socialShareEnabled = true;
	/**
	 * Off by default; these turn on only when named in the list passed to initEnabledEventTypes.
	 */
	private boolean dataSourceErrorEnabled = false;
	private boolean appCrashEnabled = false;
	private boolean appEnterForegroundEnabled = false;
	private boolean appEnterBackgroundEnabled = false;
	private boolean pageDidAppearEnabled = false;
	private boolean pageWillDisappearEnabled = false;
	private boolean locationUpdateEnabled = false;
	private boolean volumeUpEnabled = false;
	private boolean volumeDownEnabled = false;
	private boolean buttonEnabled = false;
	
	private Context context;
	
	/**
	 * The pattern gives local time with milliseconds and a numeric zone offset such as +0100.
	 */
	private SimpleDateFormat timeFormat;

	/**
	 * Sets no fields, so currentPayload, timeFormat and the queue URL stay null; only the
	 * two-argument constructor readies an instance for events and dispatch.
	 */
	public AimAnalytics() {
	}

	/**
	 * Construct an instance of AimAnalytics that sends its events to the
	 * given Amazon SQS queue URL
	 * 
	 * @param sqsUrl
	 * @param context
	 */
	public AimAnalytics(final String sqsUrl,Context context) {
		currentPayload = new StringBuffer();
		timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		amazonSqsUrl = sqsUrl;
		// Replaces the static client shared by every instance.
		clientManager = new AmazonClientManager();
		this.context = context;
	}
	
	
	/**
	 * Turns each event type on or off by whether its name occurs in the given text; a null
	 * argument leaves every flag as it was.
	 */
	public void initEnabledEventTypes(String enabledEventTypes){
		Log.d("ANA initEnabledEventTypes ()");
		if (enabledEventTypes != null){
			Log.d("ANA enabledEventTypes: "+enabledEventTypes);
			// Matching is by substring; "app.startupFailure" is taken out before app.start is
			// looked for, so it does not turn app.start on.
			// Any type missing from a non-null list ends up disabled: "app.start,stream.start"
			// enables only those two, overriding the defaults above.
			appStartEnabled				= enabledEventTypes.replace("app.startupFailure", "").contains("app.start");
			appStopEnabled				= enabledEventTypes.contains("app.stop");
			appCrashEnabled				= enabledEventTypes.contains("app.crash");
			appStartupFailureEnabled	= enabledEventTypes.contains("app.startupFailure");
			sessionStartEnabled			= enabledEventTypes.contains("session.start");
			sessionStopEnabled			= enabledEventTypes.contains("session.stop");
			streamStartEnabled			= enabledEventTypes.contains("stream.start");
			streamStopEnabled			= enabledEventTypes.contains("stream.stop");
			streamErrorEnabled			= enabledEventTypes.contains("stream.error");
			podcastStartEnabled			= enabledEventTypes.contains("podcast.start");
			podcastStopEnabled			= enabledEventTypes.contains("podcast.stop");
			configLoadFailureEnabled	= enabledEventTypes.contains("config.loadFailure");
			dataSourceErrorEnabled		= enabledEventTypes.contains("dataSource.error");
			advertDidAppearEnabled		= enabledEventTypes.contains("advert.didAppear");
			advertClickEnabled			= enabledEventTypes.contains("advert.click");
			advertPlayEnabled			= enabledEventTypes.contains("advert.play");
			socialShareEnabled			= enabledEventTypes.contains("social.share");
			appEnterForegroundEnabled	= enabledEventTypes.contains("app.enterForeground");
			appEnterBackgroundEnabled	= enabledEventTypes.contains("app.enterBackground");
			pageDidAppearEnabled		= enabledEventTypes.contains("page.didAppear");
			pageWillDisappearEnabled	= enabledEventTypes.contains("page.willDisappear");
			locationUpdateEnabled		= enabledEventTypes.contains("location.update");
			volumeUpEnabled				= enabledEventTypes.contains("volume.up");
			volumeDownEnabled			= enabledEventTypes.contains("volume.down");
			buttonEnabled				= enabledEventTypes.contains("button.press");
		}
	}
	

	/**
	 * Loops until stopDispatch clears feedRunning, sleeping updateInterval milliseconds between
	 * checks and calling update only when events are buffered, so no empty message is sent. The
	 * interrupt from stopDispatch cuts the sleep short; pending events are then still sent once
	 * before the loop sees the cleared flag and ends.
	 */
	@Override
	public void run() {
		feedRunning = true;
		while (feedRunning) {
			try {
				// An interrupt is swallowed here; the loop condition, not the exception, decides
				// whether to stop.
				Thread.sleep(updateInterval);
			} catch (InterruptedException e) {
			}
			if (currentPayload.length() > 0)
				update();
		}
	}

	/**
	 * Synchronized so the timed flush and the direct calls from appStop and appCrash never send
	 * the same fragments twice. The second caller sees only what remains after the first caller's
	 * delete.
	 */
	private synchronized void update() {
		
		Log.d("update()");

		// Snapshot of the buffer; its length is used at the end to remove exactly these events.
		String events = currentPayload.toString();
		// Each fragment is a complete event element whose text the serializer has escaped, so
		// plain concatenation suffices. Two buffered events, for example, become one events root
		// holding both event elements in order.
		String payload = "<events version=\"1\">" + events + "</events>";

		
		SendMessageRequest sendMessageRequest = new SendMessageRequest(
				amazonSqsUrl, payload);
		
		try {
			
			Log.d("ANA events ["+ payload + "]");
			Log.d("ANA Sending...");
			
			// Blocking network call made on whichever thread called update: the dispatch thread,
			// or the caller of appStop or appCrash.
			clientManager.sqs().sendMessage(sendMessageRequest);
			
			
			Log.d("ANA ...sent.");
			
		} catch (final Exception e) {
			
			Log.e("ANA Exception:" +e);
			
		}
		
		// Cleared whether or not the send succeeded, so events from a failed send are dropped and
		// never retried. Only the events sent are removed: those appended during the send stay.
		currentPayload.delete(0, events.length());
		
	}
	
	// START + STOP DISPATCH
	public void startDispatch() {
		// A daemon thread does not keep the process alive; a second call while a thread exists
		// does nothing.
		if (updateThread == null) {
			updateThread = new Thread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	public void stopDispatch() {
		// Copied to a local so the field can be cleared before interrupting; after this, a later
		// startDispatch creates a fresh thread.
		Thread thread = updateThread;
		if (thread != null) {
			feedRunning = false;
			updateThread = null;
			thread.interrupt();
		}
	}
	

	/*
	 * APP
	 */
	public void appStart(String appVersion, String appId) {
		// Stored even when app.start is disabled, because addDefaultElements writes these into
		// every event type.
		this.appVersion = appVersion;
		this.appId = appId;
		
		if(appStartEnabled){
		
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "app.start", "app");
				addDeviceInfoElements(serializer);
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				// Appended only after the whole event has been written and flushed, so a failure
				// midway leaves no partial fragment in the buffer; the same holds in every event
				// method below.
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+ e.getMessage());
			}
		}

	}

	public void appStop() {
		if(appStopEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "app.stop", "app");
	
				addDeviceInfoElements(serializer);
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
				// Sends at once instead of waiting for the timer, so this event and everything
				// queued before it go out while the app is stopping.
				update();
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void appCrash(String crashDescription) {
		if(appCrashEnabled){
			
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "app.crash", "app");
				
				addDeviceInfoElements(serializer);
	
				// Holds the current time in epoch milliseconds at the moment this event is built.
				serializer.startTag("", "appStartTimeForCrash");
				
				serializer.text(String.valueOf(System.currentTimeMillis()));
				
				serializer.endTag("", "appStartTimeForCrash");
				
				serializer.startTag("", "crashDescription");
				
				serializer.text(crashDescription);
				
				serializer.endTag("", "crashDescription");
				
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
				// Flushed immediately, like appStop, so the crash report does not wait for the
				// next timed send.
				update();
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
		
	}
	
	

	/*
	 * SESSION
	 */
	public void sessionStart() {
		if(sessionStartEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "session.start", "session");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}

	/**
	 * The duration text is written as given; nothing here checks its format.
	 */
	public void sessionStop(String duration) {
		if(sessionStopEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "session.stop", "session");
	
				serializer.startTag("", "duration");
	
				serializer.text(duration);
	
				serializer.endTag("", "duration");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Carries only the default fields, without device info, as does appEnterBackground.
	 */
	public void appEnterForeground() {
		if(appEnterForegroundEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "app.enterForeground", "app");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void appEnterBackground() {
		if(appEnterBackgroundEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "app.enterBackground", "app");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	
	/* STREAM */

	public void streamStart(String streamName, AudioMode mode) {
		// Recorded even when stream.start is disabled, since streamStop and streamError take the
		// name from this field.
		this.streamName = streamName;
		if(streamStartEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "stream.start", "stream");
				addDeviceInfoElements(serializer);
	
				serializer.startTag("", "streamName");
				serializer.text(this.streamName);
				serializer.endTag("", "streamName");
				
	
				serializer.startTag("", "mode");
				// A null mode throws here; the catch below logs it and the event is dropped.
				serializer.text(mode.toString());
				serializer.endTag("", "mode");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}

	public void streamStop(String duration, AudioMode mode) {
		// Writes nothing until some streamStart has set a name; after that the last started name
		// is reused, and nothing here clears it.
		if ((streamName != null) && (streamStopEnabled)){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "stream.stop", "stream");
				addDeviceInfoElements(serializer);
	
				serializer.startTag("", "streamName");
				serializer.text(streamName);
				serializer.endTag("", "streamName");
	
				serializer.startTag("", "duration");
				serializer.text(duration);
				serializer.endTag("", "duration");
	
				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
				
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void streamError(String errorType,String errorDescription, AudioMode mode) {
		if(streamErrorEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startTag("", "event");
				addDefaultElements(serializer, "stream.error", "stream");
				addDeviceInfoElements(serializer);
				serializer.startTag("", "streamName");
				// No name check here, unlike streamStop: the last streamName, or null before any
				// streamStart, is passed to the serializer.
				serializer.text(streamName);
				serializer.endTag("", "streamName");
	
				serializer.startTag("", "errorType");
				serializer.text(errorType);
				serializer.endTag("", "errorType");
				
				serializer.startTag("", "errorDescription");
				serializer.text(errorDescription);
				serializer.endTag("", "errorDescription");
	
				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}

	
	/* PODCAST */
	public void podcastStart(String podcastUrl, AudioMode mode) {
		// Kept even when podcast.start is disabled, as podcastStop reads it.
		this.podcastUrl = podcastUrl;
		if(podcastStartEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "podcast.start", "podcast");
				addDeviceInfoElements(serializer);
	
				serializer.startTag("", "podcastUrl");
				serializer.text(this.podcastUrl);
				serializer.endTag("", "podcastUrl");
	
				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
				
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public void podcastStop(String duration, AudioMode mode) {
		if(podcastStopEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startTag("", "event");
				addDefaultElements(serializer, "podcast.stop", "podcast");
				addDeviceInfoElements(serializer);
				serializer.startTag("", "podcastUrl");
				// URL from the most recent podcastStart; nothing checks that one happened.
				serializer.text(podcastUrl);
				serializer.endTag("", "podcastUrl");
	
				serializer.startTag("", "duration");
				serializer.text(duration);
				serializer.endTag("", "duration");
	
				serializer.startTag("", "mode");
				serializer.text(mode.toString());
				serializer.endTag("", "mode");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
	
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	
	
	/**
	 * Default fields plus the advert id, with no device info.
	 */
	public void advertAppear(String advertId) {
		if(advertDidAppearEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "advert.didAppear", "advert");
				
				serializer.startTag("", "advertId");
				
				serializer.text(advertId);
				
				serializer.endTag("", "advertId");
	
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
		

	}
	
	public void advertClick(String advertId, String detail) {
		if(advertClickEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "advert.click", "advert");
				
				serializer.startTag("", "advertId");
				
				serializer.text(advertId);
				
				serializer.endTag("", "advertId");
				

				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * pageDidAppear and pageWillDisappear build the same layout and differ only in eventType.
	 */
	public void pageDidAppear(String pageId) {
		if(pageDidAppearEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "page.didAppear", "page");
				
				serializer.startTag("", "pageId");
				
				serializer.text(pageId);
				
				serializer.endTag("", "pageId");
				

				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void pageWillDisappear(String pageId) {
		if(pageWillDisappearEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "page.willDisappear", "page");
				
				serializer.startTag("", "pageId");
				
				serializer.text(pageId);
				
				serializer.endTag("", "pageId");
				

				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void locationUpdate(Location location) {
		// A null location is ignored whatever the flag, so the getters below are never called on
		// null.
		if((location!=null) && (locationUpdateEnabled)){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "location.update", "location");
				
				serializer.startTag("", "locationLatitude");
				// Concatenating a double gives Java's default decimal text, e.g. 51.5, or 1.0E-4
				// for very small values.
				serializer.text(""+location.getLatitude());
				serializer.endTag("", "locationLatitude");
				
				serializer.startTag("", "locationLongitude");
				serializer.text(""+location.getLongitude());
				serializer.endTag("", "locationLongitude");
				
				serializer.startTag("", "locationAltitude");
				serializer.text(""+location.getAltitude());
				serializer.endTag("", "locationAltitude");
				
				serializer.startTag("", "locationVerticalAccuracy");
				serializer.text(""+location.getAccuracy());
				serializer.endTag("", "locationVerticalAccuracy");
				
				serializer.startTag("", "locationHorizontalAccuracy");
				serializer.text(""+location.getAccuracy());
				serializer.endTag("", "locationHorizontalAccuracy");
				
				serializer.startTag("", "locationSpeed");
				serializer.text(""+location.getSpeed());
				serializer.endTag("", "locationSpeed");
				
				serializer.startTag("", "locationCourse");
				serializer.text(""+location.getBearing());
				serializer.endTag("", "locationCourse");
				
				
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * The float argument becomes its default text, e.g. 0.5f is written as 0.5.
	 */
	public void volumeUp(float volume) {
		if(volumeUpEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "volume.up", "volume");
				
				serializer.startTag("", "volume");
				serializer.text(""+volume);
				serializer.endTag("", "volume");
			
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void volumeDown(float volume) {
		if(volumeDownEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "volume.down", "volume");
				
				serializer.startTag("", "volume");
				serializer.text(""+volume);
				serializer.endTag("", "volume");
			
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void social(String socialNetwork,String target) {
		if(socialShareEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "social.share", "social");
				
				serializer.startTag("", "socialNetwork");
				serializer.text(socialNetwork);
				serializer.endTag("", "socialNetwork");
			
				serializer.startTag("", "target");
				serializer.text(target);
				serializer.endTag("", "target");
			
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	public void dataSourceError(String dataSourceId, String errorDescription) {
		if(dataSourceErrorEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "dataSource.error", "dataSource");
				
				serializer.startTag("", "dataSourceId");
				serializer.text(dataSourceId);
				serializer.endTag("", "dataSourceId");
			
				// The url element carries the same dataSourceId value as the element before it.
				serializer.startTag("", "url");
				serializer.text(dataSourceId);
				serializer.endTag("", "url");
				
				
				serializer.startTag("", "errorDescription");
				serializer.text(errorDescription);
				serializer.endTag("", "errorDescription");
				
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Controlled by the button.press entry in the enabled list.
	 */
	public void buttonPress(String buttonId) {
		if(buttonEnabled){
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				serializer.setOutput(writer);
	
				serializer.startTag("", "event");
	
				addDefaultElements(serializer, "button.press", "button");
				
				serializer.startTag("", "buttonId");
				serializer.text(buttonId);
				serializer.endTag("", "buttonId");
			
				
				serializer.endTag("", "event");
	
				serializer.flush();
				
				currentPayload.append(writer.toString());
			} catch (final Exception e) {
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/* ADD ELEMENTS */

	private void addDefaultElements(XmlSerializer serializer, String eventType,
			String eventCategory) throws IllegalArgumentException,
			IllegalStateException, IOException {

		// Writes the fields common to every event in a fixed order: type, category, OS name, app
		// version and id, timestamp, the id from AnalyticsUtils.getEventId, and the id from
		// Installation.id. Callers must already have opened the event element and must close it
		// afterwards.
		serializer.startTag("", "eventType");
		serializer.text(eventType);
		serializer.endTag("", "eventType");

		serializer.startTag("", "eventCategory");
		serializer.text(eventCategory);
		serializer.endTag("", "eventCategory");

		serializer.startTag("", "osName");
		serializer.text("Android");
		serializer.endTag("", "osName");

		serializer.startTag("", "appVersion");
		serializer.text(appVersion);
		serializer.endTag("", "appVersion");

		serializer.startTag("", "appId");
		serializer.text(appId);
		serializer.endTag("", "appId");

		serializer.startTag("", "time");
		// Time the event is built, not sent, formatted by this instance's formatter in the local
		// zone.
		serializer.text(timeFormat.format(new Date()));
		serializer.endTag("", "time");

		serializer.startTag("", "eventId");
		serializer.text(AnalyticsUtils.getEventId());
		serializer.endTag("", "eventId");

		serializer.startTag("", "deviceId");
		serializer.text(Installation.id(context));
		serializer.endTag("", "deviceId");
	}

	/**
	 * Appends device, locale, carrier and network fields, plus the stored location when one is
	 * set; used by app.start, app.stop, app.crash and the stream and podcast events. Serializer
	 * exceptions pass to the caller, whose catch drops the whole event.
	 */
	private void addDeviceInfoElements(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "deviceManufacturer");
		serializer.text(Build.MANUFACTURER);
		serializer.endTag("", "deviceManufacturer");

		serializer.startTag("", "timezone");
		serializer.text(TimeZone.getDefault().getID());
		serializer.endTag("", "timezone");

		// This volume element holds the level from AnalyticsUtils.getCurrentVolume; volume events
		// reuse the same element name for their own argument.
		serializer.startTag("", "volume");
		serializer.text(""+AnalyticsUtils.getCurrentVolume(context));
		serializer.endTag("", "volume");

		serializer.startTag("", "networkType");
		// Any result other than true from Utils.isNetworkWiFiOrLan is reported as mobile.
		serializer.text(
				Utils.isNetworkWiFiOrLan(context) ? "wifi" : "mobile");
		serializer.endTag("", "networkType");

		serializer.startTag("", "carrierMobileCountryCode");
		serializer.text(AnalyticsUtils
				.getCarrierMobileCountryCode(context));
		serializer.endTag("", "carrierMobileCountryCode");

		serializer.startTag("", "carrierMobileNetworkCode");
		serializer.text(AnalyticsUtils
				.getCarrierMobileNetworkCode(context));
		serializer.endTag("", "carrierMobileNetworkCode");

		serializer.startTag("", "carrierName");
		serializer.text(AnalyticsUtils
				.getCarrierName(context));
		serializer.endTag("", "carrierName");

		serializer.startTag("", "localeCountry");
		serializer.text(Locale.getDefault().getCountry());
		serializer.endTag("", "localeCountry");

		serializer.startTag("", "deviceModel");
		serializer.text(Build.MODEL);
		serializer.endTag("", "deviceModel");

		serializer.startTag("", "localeLanguage");
		// getDisplayLanguage gives the language name in the default locale, e.g. English, rather
		// than a code like en.
		serializer.text(Locale.getDefault().getDisplayLanguage());
		serializer.endTag("", "localeLanguage");

		serializer.startTag("", "osVersion");
		serializer.text(Utils.getOsVersion());
		serializer.endTag("", "osVersion");

		serializer.startTag("", "carrierISOCountryCode");
		// Filled from the locale country, the same value as localeCountry.
		serializer.text(Locale.getDefault().getCountry());
		serializer.endTag("", "carrierISOCountryCode");

		// Only latitude and longitude of the stored location are written here; locationUpdate
		// writes the full set.
		if (currentLocation != null) {
			serializer.startTag("", "locationLatitude");
			serializer.text(String.valueOf(currentLocation.getLatitude()));
			serializer.endTag("", "locationLatitude");
			serializer.startTag("", "locationLongitude");
			serializer.text(String.valueOf(currentLocation.getLongitude()));
			serializer.endTag("", "locationLongitude");
		}
	}

	/**
	 * Affects only events that include device info, starting with the next one built; passing null
	 * removes the location fields again.
	 */
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

}
