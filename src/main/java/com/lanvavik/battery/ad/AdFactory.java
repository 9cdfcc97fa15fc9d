/*
 * Creates ad objects by reflection from a Class held in a shared static factory. A FactoryConfig
 * carries the BaseAd subclass into the constructor. createAd() later instantiates that class
 * through the static instance field, which must be assigned first.
 */
package com.lanvavik.battery.ad;

import com.lanvavik.report.ReportBackend;

/**
 * Creates ad instances of the configured class.
 */
public final class AdFactory {
    // Shared factory used by createAd().
    public static AdFactory instance;
    public final Class<? extends BaseAd> adClass;

    /**
     * The byte parameter is ignored; it only gives this public constructor a signature distinct
     * from the private one it delegates to.
     */
    public AdFactory(FactoryConfig config, byte unused) {
        this(config);
    }

    private AdFactory(FactoryConfig config) {
        adClass = config.adClass;
    }

    public static ReportBackend createAd() {
        BaseAd target = null;
        try {
            // newInstance() needs an accessible no-argument constructor; any failure, including a
            // null instance, ends in the empty catch, so null is returned.
            target = instance.adClass.newInstance();
        } catch (Exception e) {
        }
        return target;
    }

    /**
     * This class contains configuration data to initialize the AdFactory
     */
    public static final class FactoryConfig {
        public Class<? extends BaseAd> adClass;

        public FactoryConfig(Class<? extends BaseAd> clazz) {
            adClass = clazz;
        }
    }
}
