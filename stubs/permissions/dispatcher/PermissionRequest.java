// Stand-in for PermissionsDispatcher: a pending permission request that can be asked again or given up.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
