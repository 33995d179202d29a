/*
 * Four notification kinds: default, alert, email and SMS.
 */
package elvotia.com.core.ui.fieldview;

public enum NotificationTypeEnum {
    DEFAULT, ALERT, EMAIL, SMS
}
