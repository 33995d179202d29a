// Stand-in for PermissionsDispatcher: a permission request that runs its action once granted.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
