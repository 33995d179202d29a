/*
 * Application subclass that exposes itself through a static singleton and holds app-wide state:
 * Settings, the last known location, the notification icon, the current sync and upload tasks, and
 * an optional callback interface. onCreate assigns the instance, loads the icon fonts, starts the
 * logger, sends a GeoLocationIntentService request and schedules an hourly
 * UploadDocumentSchedulerService alarm. Geocoding requests are sent as intents to
 * GeoLocationIntentService, each tagged with an Action code. unsubscribeContext asks the web
 * service to unsubscribe every locally stored context and deletes each one only after the server
 * confirms.
 */
package elvotia.com.core;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import elvotia.com.core.dao.ContextDAO;
import elvotia.com.core.model.Context;
import elvotia.com.core.service.GeoLocationIntentService;
import elvotia.com.core.service.SyncContextTask;
import elvotia.com.core.service.UploadDocumentSchedulerService;
import elvotia.com.core.service.UploadDocumentTask;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * getInstance returns null until onCreate has assigned instance.
 */
public class PictBaseApplication extends BaseApplication {
    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    public static final int TRACKING_INTERVAL = 60 * 1000; // Tracking interval 1 min.
    // Singleton part.
    private Settings settings;
    /**
     * Static so that services and helpers such as DCExceptionManager can reach the application
     * without a Context.
     */
    private static PictBaseApplication instance = null;
    
    // Alarm tracking
    private static PendingIntent alarmIntent = null;


    /**
     * Returns null before onCreate has run.
     */
    public static PictBaseApplication getInstance() {
        return instance;
    }
    private int notificationIcon;

    /**
     * Plain fields with no synchronisation; callers store and read the running tasks through the
     * setters and getters below.
     */
    private SyncContextTask contextSyncingTask;
    private UploadDocumentTask uploadingDocumentsTask;

    /**
     * Protected flags that subclasses can override.
     */
    protected boolean checkCompanyOnLogin = true;

    protected boolean multiUserHistory = false;
    
    private boolean choiceAvailable = true;
    
    protected boolean displayNotification = true;
    
    public boolean isDisplayNotification() {
		return displayNotification;
	}
    
    public Settings getSettings() {
        return settings;
    }

    /**
     * Order matters: settings and instance are set before the services are started, so code run
     * later from those services finds both in place.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        settings = Settings.getInstance();

        instance = this;
        Iconify.with(new FontAwesomeModule())
               .with(new MaterialModule());

        ElvotiaLogger.initElvotiaLogger();
        
        // The Action code 1000 sent to GeoLocationIntentService asks for the request that
        // cancelNotification is meant for.
        cancelNotification();
        setupGeoLocTracking();
        checkAppVersion();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setupGeoLocTracking() {


    }
    
    /**
     * Schedules UploadDocumentSchedulerService to start 10 seconds from now and then about once an
     * hour, and also starts it immediately.
     */
    private void checkAppVersion() {
    	Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 10);
        Intent intent = new Intent(PictBaseApplication.this, UploadDocumentSchedulerService.class);
        // Request code 0 and no flags mean a later call with an equal intent returns the same
        // PendingIntent, so repeated app starts replace the alarm rather than stacking new ones.
        PendingIntent pintent = PendingIntent.getService(PictBaseApplication.this, 0, intent, 0);
        AlarmManager alarm;
        alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Start every 60 minutes with alarm.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                           cal.getTimeInMillis(),
                           AlarmManager.INTERVAL_HOUR,
                           pintent);
        startService(new Intent(this, UploadDocumentSchedulerService.class));
    }

    /**
     * Written by location code through setLastLocation and read by DCExceptionManager when
     * enriching events; it stays null until the first update.
     */
    private Location lastLocation = null;

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    ///////////////////////////////////////////////
    // -------------------------- Geoloc part.
    public void retrieveAddressFromName(String address, boolean isFirst, int maxResult) {
        // The Action extra selects the request type in GeoLocationIntentService, and each of the
        // three launchers here uses its own code; AnimateTo and MaxResults are passed through
        // unchanged.
        Intent intent = new Intent(this, GeoLocationIntentService.class);
        intent.putExtra("Action", 1001);
        intent.putExtra("Address", address);
        intent.putExtra("AnimateTo", isFirst);
        intent.putExtra("MaxResults", maxResult);
        startService(intent);
    }

    public void retrieveAddressFromLocation(LatLng coordinates, boolean isFirst, int maxResult) {
        // Null coordinates start no request.
        if (coordinates != null) {
            Intent intent = new Intent(this, GeoLocationIntentService.class);
            intent.putExtra("Action", 1002);
            intent.putExtra("Coordinates", coordinates);
            intent.putExtra("AnimateTo", isFirst);
            intent.putExtra("MaxResults", maxResult);
            startService(intent);
        }
    }

    private void cancelNotification() {
        Intent intent = new Intent(this, GeoLocationIntentService.class);
        intent.putExtra("Action", 1000);
        startService(intent);
    }

    public boolean isCheckCompany() {
        return checkCompanyOnLogin;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }


    public void setIconNotification(int iconNotification) {
        this.notificationIcon = iconNotification;
    }
    
    public boolean isMultiUserHistory() {
		return multiUserHistory;
	}
    
    /**
     * Makes one web service call per stored context, on the calling thread.
     */
    public void unsubscribeContext() {
        final List<Context> contextList = ContextDAO.getInstance().findAll();
        ElvotiaV3WS ws = new ElvotiaV3WS();
        for (Context context : contextList) {
            try {
                // The local context row is deleted only when the server reports success, so a
                // failed unsubscribe leaves the row for a later attempt.
                if (ws.unsubscribeContext(Settings.getInstance().getVerticalMetier().getShortName(),
                                      context.getDocumentId())) {
                    ContextDAO.getInstance().delete(context.getId());
                }
            } catch (TokenException | IOException e) {
                DCExceptionManager.exception(e);
            }
        }
    }
    
    public boolean isChoiceAvailable() {
        return choiceAvailable;
    }

    public void setContextSyncingTask(SyncContextTask contextSyncingTask) {
        this.contextSyncingTask = contextSyncingTask;
    }

    public SyncContextTask getContextSyncingTask() {
        return contextSyncingTask;
    }

    public void setUploadingDocumentsTask(UploadDocumentTask uploadingDocumentsTask) {
        this.uploadingDocumentsTask = uploadingDocumentsTask;
    }

    public UploadDocumentTask getUploadingDocumentsTask() {
        return uploadingDocumentsTask;
    }
    
    /**
     * Static, so it is shared by the whole process and is null until setAppInterface is called.
     */
    private static DCApplicationCallback appInterface;

	public static DCApplicationCallback getAppInterface() {
		return appInterface;
	}

	public static void setAppInterface(DCApplicationCallback appInterface) {
		PictBaseApplication.appInterface = appInterface;
	}

    private static final Object lock = new Object();

}
