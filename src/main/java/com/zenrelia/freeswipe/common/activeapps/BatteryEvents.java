/*
 * The report backend of the battery module: AdFactory creates it by reflection from the
 * FactoryConfig that WindowProcessDelegate passes to ChargingManager.init, and ReportClient hands
 * it every event of the module. The app counts them in StatsReporter under the module's own codes,
 * so both resolvers keep the code as it is; a value event is counted like any other.
 */
package com.zenrelia.freeswipe.common.activeapps;

import com.lanvavik.battery.ad.BaseAd;

public final class BatteryEvents extends BaseAd {

    @Override
    public int resolveLocal(int org) {
        return org;
    }

    @Override
    public int resolveRemote(int org) {
        return org;
    }

    @Override
    public void report(int uni) {
        StatsReporter.logEvent(uni);
    }

    @Override
    public void recordValue(int uni, int val) {
        StatsReporter.logEvent(uni);
    }
}
