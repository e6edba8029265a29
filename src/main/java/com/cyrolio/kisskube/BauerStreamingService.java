package com.cyrolio.kisskube;

import com.renvolia.framework.player.StreamingService;

/**
 * This app's live stream service; its actions are com.cyrolio.kisskube.action.*.
 */
public class BauerStreamingService extends StreamingService {
}
