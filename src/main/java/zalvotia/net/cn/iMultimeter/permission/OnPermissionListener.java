/*
 * Success-only callback that receives the requested names; denial gets no callback.
 */
package zalvotia.net.cn.iMultimeter.permission;

public interface OnPermissionListener {
    void onPermissionsSuccess(String[] perms);
}
