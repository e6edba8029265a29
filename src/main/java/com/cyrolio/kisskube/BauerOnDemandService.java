package com.cyrolio.kisskube;

import com.renvolia.framework.player.OnDemandService;

/**
 * This app's on-demand service; its actions are com.cyrolio.kisskube.action.*.
 */
public class BauerOnDemandService extends OnDemandService {
}
