package com.norrilor.serendipity.api;

import android.app.Application;
import android.content.Context;

import app.session.SessionLifecycleCallbacks;

import tasks.FrameworkRegistrationTask;
import tasks.FrameworkSyncTask;
import tasks.MessageHandlingTask;
import tasks.TokenUploadTask;
import tasks.ConsumptionTask;
import tasks.FrameworkHelper;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.status.DebugStatus;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import registration.FrameworkRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meta.AdMetaCollector;

import serendipity.util.ConfigurationLoader;
import serendipity.util.MapUtils;
import serendipity.util.StringUtils;

import org.json.JSONObject;

/**
 * The primary class used for interfacing with Serendipity.
 * <p>
 * To initialise the framework, call the static {@link Serendipity#with(Context, ClientConfiguration)} method, passing your
 * {@link android.app.Application Application} instance.
 * </p>
 */
@SuppressWarnings("unused")
public class Serendipity {


    /**
     * Holds the application context rather than the caller's, so keeping this instance does not
     * retain an Activity.
     */
    public final Context context;
    public final FrameworkHelper frameworkHelper;



    /**
     * A null context fails at once, so every method can use this.context without checking it.
     */
    public Serendipity(Context context) {
        if (context == null) {
            throw new RuntimeException("Serendipity context null");
        }
        this.context = context.getApplicationContext();

    	this.frameworkHelper = new FrameworkHelper();

    }

    /**
     * Initialise the framework for the application process.
     *
     * @param context The context of the calling Application class.
     * @param clientConfiguration The client configuration; when incomplete, the stored configuration is used.
     */
    public static void with(Context context, ClientConfiguration clientConfiguration) {
        if (context == null) {
            throw new RuntimeException("Serendipity with() context null");
        }
        if (!(context instanceof Application)) {
            throw new RuntimeException("Serendipity.with() must be called from class extending MultiDexApplication");
        }

        // The native library is loaded before any storage object is built. System.loadLibrary
        // throws UnsatisfiedLinkError when the library cannot be found.
        System.loadLibrary("sqlcipher");
        SessionLifecycleCallbacks.register((Application) context);

        SerendipityStorage serendipityStorage = new SerendipityStorage(context);
        boolean frameworkRegistered = serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false);

        // Initialise the framework on first use and reload the storage afterwards
        if (!frameworkRegistered) {
            // First use registers the framework. The storage is then rebuilt so later reads do not
            // go through the instance created before registration.
            FrameworkRegistrar.initialise(context);

            serendipityStorage = new SerendipityStorage(context);

        }

        // Any incomplete argument falls back to the stored configuration: a null object, or an
        // empty id, secret or API. For example, ("id", "secret", "") loads stored values. Only a
        // complete configuration is used as given, and of its values only the API is saved here.
        ClientConfiguration clientSettings = clientConfiguration;

        if (clientConfiguration == null) {

            clientSettings = ConfigurationLoader.load(serendipityStorage);

        } else if (!StringUtils.isNotEmpty(clientConfiguration.getClientId())) {

            clientSettings = ConfigurationLoader.load(serendipityStorage);

        } else if (!StringUtils.isNotEmpty(clientConfiguration.getClientSecret())){

            clientSettings = ConfigurationLoader.load(serendipityStorage);
        }else if (!StringUtils.isNotEmpty(clientConfiguration.getClientApi())){
            clientSettings = ConfigurationLoader.load(serendipityStorage);
        }else{
            serendipityStorage.setClientApi(clientConfiguration.getClientApi());
        }
        // When no configuration is available, neither sync nor registration starts, and with()
        // returns without error.
        if(clientSettings != null){

            // A fresh storage object is read here so that consent and the registration flag
            // include anything written above.
            SerendipityStorage updatedSerendipityStorage = new SerendipityStorage(context);
            boolean consentsGranted = updatedSerendipityStorage.isUserConsentGranted();
            if (consentsGranted) {

                // The flag is read again because the registration step above may have set it.
                // Either task runs on its own thread, so with() returns before it finishes.
                frameworkRegistered = updatedSerendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false);

                if (frameworkRegistered) {

                    new Thread(new FrameworkSyncTask(context, updatedSerendipityStorage)).start();

                } else {

                    new Thread(new FrameworkRegistrationTask(updatedSerendipityStorage, context, clientSettings)).start();

                }

            }

        }


    }

    /**
     * Enable or disable Norrilor functionality.
     *
     * @param enabled The flag to enable or disable functionality.
     */
    public void enableNorrilor(boolean enabled) {
    	
    	// Every public method that touches storage first makes sure the framework is registered,
    	// so calls made before with() still find initialised storage.
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	serendipityStorage.setUserConsentGranted(enabled);
    	
    }

    /**
     * Gets the current status of a device
     *
     * @return a Map of the statuses where the key is the name of the status and the
     * value is the status. Not guaranteed to contain all keys.
     */
    public Map<String, String> getDebugStatus() {

    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	return new DebugStatus().getDebugStatus(serendipityStorage);

    }


    /**
     * Return the current ad metadata.
     *
     * @return a map of key pair values that represent the metadata.
     */
    public Map<String, String> getAdMeta() {
    	
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	return new AdMetaCollector(this.context, serendipityStorage).collect();

    }

    /**
     * Retrieve the audiences, taken from the keys of the current ad metadata.
     *
     * <p>
     * To avoid synchronous calls in the UI thread, use this method from a background thread
     * </p>
     *
     * @return an array containing the audiences, or an empty array when the framework is not active.
     */
    public String[] getAudiences() {

    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	// The collector is built before the checks, but collect() runs only once consent is
    	// granted and the framework is active. Consent is checked first.
    	AdMetaCollector adMetaCollector = new AdMetaCollector(this.context, serendipityStorage);
    	if (!serendipityStorage.isUserConsentGranted()) {
    	    return new String[0];
    	}
    	if (!serendipityStorage.isActive(this.context)) {
    	    return new String[0];
    	}
    	Map<String, String> adMeta = adMetaCollector.collect();
    	List<String> extraAudiences = new ArrayList<>();
    	for (String audience : extraAudiences) {
    	    adMeta.put(audience, "");
    	}
    	// Only the metadata keys are returned. The values are dropped.
    	String[] audiences = new ArrayList<>(adMeta.keySet()).toArray(new String[0]);
    	return audiences;

    }

    /**
     *  Return the ad metadata together with the linking hashes of the device.
     *
     *  @return a Map of the metadata and linking hashes, or an empty Map when the framework is not active.
     */
    public Map<String, String> getLinkedAdMeta() {

        SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
        if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
            FrameworkRegistrar.initialise(this.context);
            serendipityStorage = new SerendipityStorage(this.context);
        }
        AdMetaCollector adMetaCollector = new AdMetaCollector(this.context, serendipityStorage);
        if (!serendipityStorage.isUserConsentGranted()) {
            return new HashMap<>();
        }
        if (!serendipityStorage.isActive(this.context)) {
            return new HashMap<>();
        }
        Map<String, String> adMeta = adMetaCollector.collect();
        // Each linking hash is added as a key with the value "true". A hash equal to an existing
        // metadata key replaces that entry's value.
        for (String hash : serendipityStorage.getClientHashes().keySet()) {
            adMeta.put(hash, String.valueOf(true));
        }
        return adMeta;

    }


    /** Return the audiences together with the linking hashes associated with the device
     *
     * @return an Array of strings, or an empty array when the framework is not active
     */

    public String[] getLinkedAudiences() {

    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	AdMetaCollector adMetaCollector = new AdMetaCollector(this.context, serendipityStorage);
    	if (!serendipityStorage.isUserConsentGranted()) {
    	    return new String[0];
    	}
    	if (!serendipityStorage.isActive(this.context)) {
    	    return new String[0];
    	}
    	Map<String, String> adMeta = adMetaCollector.collect();
    	// Hashes become extra keys. A hash equal to a metadata key appears only once in the
    	// result.
    	for (String hash : serendipityStorage.getClientHashes().keySet()) {
    	    adMeta.put(hash, "");
    	}
    	String[] audiences = new ArrayList<>(adMeta.keySet()).toArray(new String[0]);
    	return audiences;

    }


    /**
     * Register a consumption call with Serendipity
     *
     * @param consumption Consumption object containing all required configuration.
	 * @param listener A listener for the result.
     */
    public void notifyConsumption(Consumption consumption, SerendipityListener listener) {

    	// There is no registration guard here. The work runs on a new thread, and the result is
    	// reported only through the listener.
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	new Thread(new ConsumptionTask(serendipityStorage, listener, this.context, consumption)).start();

    }


    /**
     * Called when a new push token is received
     *
     * @param pushToken the new push token
     */
    public void onNewToken(String pushToken) {

    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	// A null or empty token is ignored and leaves the stored token unchanged.
    	if (StringUtils.isNotEmpty(pushToken)) {
    	    serendipityStorage.setPushToken(pushToken);
    	    // Upload the token once, after registration and with consent
    	    if (serendipityStorage.isUserConsentGranted()
    	            && serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)
    	            && !serendipityStorage.preferences.getBoolean("CLOUD_TOKEN_SENT", false)) {
    	        // The token is marked as sent before the upload thread starts. A failed upload
    	        // does not undo the mark here.
    	        serendipityStorage.setCloudTokenSent();
    	        new Thread(new TokenUploadTask(this.context, serendipityStorage)).start();
    	    }
    	}

    }

    /**
     * Handles an incoming push message. Stores the given push token when present, so that a missed
     * <code>onNewToken(String pushToken)</code> call is corrected.
     * 
     * @param messageData the data of the push message
     * @param pushToken the current push token
     *
     * @return true if the message is an internal Serendipity message. If false, the message can be handled as your app sees fit.
     */
    public boolean onMessageReceived(Map<String, String> messageData, String pushToken){
    	
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	// The token is stored before the message is inspected, so it is also saved for messages
    	// that are not Serendipity messages.
    	if (StringUtils.isNotEmpty(pushToken)) {
    	    serendipityStorage.setPushToken(pushToken);
    	}
    	// Only the presence of the "serendipity" key decides ownership; its value is not inspected
    	// here. A null or empty map returns false.
    	if (!MapUtils.isNotEmpty(messageData) || !messageData.containsKey("serendipity")) {
    	    return false;
    	}
    	// Returns true as soon as handling starts on a background thread, not when it completes.
    	new Thread(new MessageHandlingTask(serendipityStorage, this.context, messageData)).start();
    	return true;
    	
    }


    /**
     * Overwrites the stored metadata. A null or empty object clears it.
     *
     * @param metadata A JSONObject containing Key/Value pairs of String data
     */
    public void updateMetadata(JSONObject metadata){
    	
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	// Without consent nothing is written, and a clear request is ignored too.
    	if (!serendipityStorage.isUserConsentGranted()) {
    	    return;
    	}
    	if (metadata != null && metadata.length() > 0) {
    	    serendipityStorage.setMetadata(metadata);
    	    return;
    	}
    	// A null or empty argument stores an empty object, so the previous metadata is cleared.
    	serendipityStorage.setMetadata(new JSONObject());
    	
    }
    
    /**
     * Set the client configuration for Serendipity. The values are stored only when the client id,
     * secret and API are all present.
     * 
     * @param clientConfig the client configuration
     */
    public void setClientConfiguration(ClientConfiguration clientConfig){
    	
    	SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
    	if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
    	    FrameworkRegistrar.initialise(this.context);
    	    serendipityStorage = new SerendipityStorage(this.context);
    	}
    	// A partial configuration is ignored without error and leaves all stored values unchanged.
    	// Nothing is written unless all three are present.
    	if (clientConfig == null || !StringUtils.isNotEmpty(clientConfig.getClientId())
    	        || !StringUtils.isNotEmpty(clientConfig.getClientSecret()) || !StringUtils.isNotEmpty(clientConfig.getClientApi())) {
    	    return;
    	}
    	serendipityStorage.setClientPid(clientConfig.getClientId());
    	serendipityStorage.setClientPs(clientConfig.getClientSecret());
    	serendipityStorage.setClientApi(clientConfig.getClientApi());
    	
    }

    /**
     * Set the linking hash for Serendipity. This replaces the currently stored linking hashes.
     * @param hash A String containing the linking hash to add.
     */
    public void setLinkingHash(String hash){
        SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
        if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
            FrameworkRegistrar.initialise(this.context);
            serendipityStorage = new SerendipityStorage(this.context);
        }
        if (!StringUtils.isNotEmpty(hash)) {
            return;
        }
        List<String> hashList = new ArrayList<>(1);
        // Only the trimmed hash is stored. The emptiness check above runs on the untrimmed value.
        hashList.add(hash.trim());
        // The stored hashes are cleared first, so this call replaces them instead of adding to
        // them.
        serendipityStorage.setClientHashes(new HashMap<String, Long>());
        serendipityStorage.saveLinkingHashes(hashList);
    }

    /**
     * Set the linking hashes for Serendipity.
     * @param hashList A list of Strings of linking hashes to add.
     */
    public void setLinkingHashes(List<String> hashList){
        SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
        if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
            FrameworkRegistrar.initialise(this.context);
            serendipityStorage = new SerendipityStorage(this.context);
        }
        // Unlike setLinkingHash, this call neither clears the stored hashes first nor trims or
        // checks the entries.
        serendipityStorage.saveLinkingHashes(hashList);
    }

    /**
     * Set the user's ad personalisation preference.
     *
     * @param prefValue the preference value to store.
     */
    public void setAdPersonalisation(boolean prefValue){
        SerendipityStorage serendipityStorage = new SerendipityStorage(this.context);
        if (!serendipityStorage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
            FrameworkRegistrar.initialise(this.context);
            serendipityStorage = new SerendipityStorage(this.context);
        }
        serendipityStorage.setAdPersonalisationGranted(prefValue);

    }

    /**
     * Triggers lifecycle events. This is useful when running the application in debug mode or during development.
     *
     * @return a String describing the result.
     */
    public String forceDebugLifecycle(){
    	
    	// Unlike the other methods, this does not check the registration flag first.
    	return FrameworkHelper.forceDebugLifecycle(this.context);
    	
    }


    /**
     * Has no effect.
     * <p>
     * DEPRECATED: Please use {@link Serendipity#enableNorrilor(boolean)} instead to enable or disable Serendipity on a per device level based on user preferences
     * </p>
     *
     * @param granted ignored
     */
    @Deprecated
    public void consentsGranted(boolean granted) {

    }




}
