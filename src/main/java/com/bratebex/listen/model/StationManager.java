package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps the live station: which one is current, its stream quality and the HLS choice, and steps
 * through the app's stations.
 */
public class StationManager {

    /**
     * Settings key of the user's stream quality choice; without it, high quality on Wi-Fi only.
     */
    public static final String HQ_SETTING = "hqStreams";

    private static StationManager instance;

    private boolean hls = false;

    public static StationManager getInstance() {
        if (instance == null) {
            instance = new StationManager();
        }
        return instance;
    }

    /**
     * Also keeps the framework's station in step, which its advert and analytics code read.
     */
    public void setCurrentStation(StationItem station) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        app.currentStation = station;
        if (station != null) {
            ((com.renvolia.framework.controller.MainApplication) app).currentStation =
                    new Station(new Hashtable<>(station.getStations().get(0)));
        }
        app.setCurrentStationInfo();
        // while no live stream plays, the current station's is the one the play button starts
        if (station != null && !app.isPlaying()) {
            initStream(station);
        }
    }

    public boolean isHq() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        if (app.settings.contains(HQ_SETTING)) {
            return app.settings.getBoolean(HQ_SETTING);
        }
        return Utils.isNetworkWiFi(app);
    }

    public boolean isHls() {
        return hls;
    }

    public void resetHlsInfo() {
        hls = false;
    }

    /**
     * Makes the station current and starts its stream, HLS when it has one, premium for premium
     * users.
     */
    public void play(StationItem station) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {
            app.stopOnDemand();
        }
        app.playlist.clear();
        if (app.isPlaying()) {
            app.stopStreaming();
        }
        setCurrentStation(station);
        app.startStreaming();
        app.settings.set("lastPlayedStationId", station.getId());
        app.settings.save();
        app.startNowPlayingStoppedFeed(APIManager.getNowPlayingStationsUrl(station));
    }

    /**
     * Selects the station's stream, HLS when it has one, premium for premium users.
     */
    private void initStream(StationItem station) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        boolean premium = app.isUserPremium();
        hls = premium ? station.isPremiumHLS() : station.isHLS();
        String hqUrl, lqUrl;
        if (premium && hls) {
            hqUrl = station.getPremiumHLSHqUrl();
            lqUrl = station.getPremiumHLSLqUrl();
        } else if (premium && station.hasPremiumUrls()) {
            hqUrl = station.getPremiumHqUrl();
            lqUrl = station.getPremiumLqUrl();
        } else if (hls) {
            hqUrl = station.getHLSHqUrl();
            lqUrl = station.getHLSLqUrl();
        } else {
            hqUrl = station.getHqUrl();
            lqUrl = station.getLqUrl();
        }
        app.initStream(station.getRootAttribute("name"), station.getDescription(), hqUrl, lqUrl, isHq(), true);
    }

    public void next() {
        step(1);
    }

    public void previous() {
        step(-1);
    }

    /**
     * Plays the app station that many places from the current one, wrapping around the list.
     */
    private void step(int offset) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        ArrayList<StationListItem> stations = app.appStationsFeed.getStationListItems();
        if (stations.isEmpty() || app.currentStation == null) {
            return;
        }
        int idx = stations.indexOf(app.appStationsFeed.getStationListItem(app.currentStation.getRootAttribute("id")));
        for (int i = 1; i <= stations.size(); i++) {
            int next = ((idx + offset * i) % stations.size() + stations.size()) % stations.size();
            StationItem station = app.initFeed.getStation(stations.get(next).stationCode);
            if (station != null) {
                play(station);
                return;
            }
        }
    }
}
