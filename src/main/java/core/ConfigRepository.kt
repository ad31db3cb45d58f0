package core

/**
 * The app's remote-config source, injected where the application hands it out
 * (App.getConfigRepository). The values themselves are the MyPair lists that
 * RemoteConfigManager fills.
 */
class ConfigRepository
