package elvotia.com.core;

/**
 * Interface between the application and the module.
 */
public interface DCApplicationCallback {
    void setLogLevelToVerbose(int versionCode);
    void unsetLogLevelToVerbose();

}
