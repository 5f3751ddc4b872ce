package sh.lilith.lilithpsp.common;

/** The customer-service module's settings: debug flags and the SDK's offline-log service. */
public class Config {
    private static final Config INSTANCE = new Config();

    public volatile boolean lilithSDKIsDebug;
    /** Debug uses the PSP test server. */
    public volatile boolean pspIsDebug;
    public volatile ParkService parkService;

    public static Config getInstance() {
        return INSTANCE;
    }
}
