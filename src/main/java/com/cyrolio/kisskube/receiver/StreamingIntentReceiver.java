/*
 * Points the framework's streaming intent receiver at this app's Bauer streaming and on-demand
 * service classes.
 */
package com.cyrolio.kisskube.receiver;

import com.cyrolio.kisskube.BauerOnDemandService;
import com.cyrolio.kisskube.BauerStreamingService;

public class StreamingIntentReceiver extends com.renvolia.framework.receiver.StreamingIntentReceiver {

	@Override
	protected Class getStreamingServiceClass() {
		return BauerStreamingService.class;
	}

	@Override
	protected Class getOnDemandServiceClass() {
		return BauerOnDemandService.class;
	}
	
	
}
