/*
 * Exposes to JavaScript, as the React Native module "PepperCustomPermissionsModule", checks and
 * requests for the draw-over-other-apps permission and for the call screening role. A request
 * opens a system screen with startActivityForResult and parks its Promise in promiseTable under
 * the request code. The activity listener set up in the constructor settles that Promise when the
 * screen returns, then removes it. The check methods answer at once without showing any screen.
 */
package evvinor.android.roboshield;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PepperCustomPermissionsModule extends ReactContextBaseJavaModule {
  private final String LOG_TAG = "PepperCustomPermissionsModule";
  private final String NOT_SUPPORTED = "NOT_SUPPORTED";
  private final int OVERLAY_PERMISSION_REQUEST = 0;
  private final int SET_AS_DEFAULT_SPAM_APP_REQUEST = 1;

  /**
   * Request codes the listener answers; results for any other code are left to the rest of the
   * app.
   */
  private final List<Integer> REQUESTS =
      Arrays.asList(OVERLAY_PERMISSION_REQUEST, SET_AS_DEFAULT_SPAM_APP_REQUEST);
  private final ReactApplicationContext reactContext;

  /**
   * Holds one pending Promise per request code; appending on a code already present overwrites its
   * entry.
   */
  private final SparseArray<Promise> promiseTable = new SparseArray<>();

  public PepperCustomPermissionsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.i(LOG_TAG, "init");
    this.reactContext = reactContext;

    reactContext.addActivityEventListener(
        new BaseActivityEventListener() {
          @Override
          public void onActivityResult(
              Activity activity, int requestCode, int resultCode, Intent data) {
            // A result for another screen of the app, or with no request pending, is not ours.
            if (!REQUESTS.contains(requestCode) || promiseTable.get(requestCode) == null) {
              return;
            }

            // For the role request, RESULT_OK from the role dialog means the role was granted.
            boolean isGranted = resultCode == Activity.RESULT_OK;

            if (requestCode == OVERLAY_PERMISSION_REQUEST) {
              // The overlay settings screens are not relied on for a result code; the grant is
              // read back from the system instead.
              isGranted = Settings.canDrawOverlays(reactContext);
            }

            promiseTable.get(requestCode).resolve(isGranted);

            // Removing the entry makes later results with the same code fall through the check
            // above.
            promiseTable.remove(requestCode);
          }
        });
  }

  @Override
  public String getName() {
    return "PepperCustomPermissionsModule";
  }

  /**
   * Resolves true at once when the permission is already granted. Otherwise it opens the MIUI
   * permission editor for this package on Xiaomi devices, or the standard overlay settings page
   * elsewhere. The listener settles the Promise with the grant state when the user comes back.
   */
  @ReactMethod
  public void requestOverlayPermission(Promise promise) {

    try {
      if (Settings.canDrawOverlays(this.reactContext)) {
        promise.resolve(true);
        return;
      }

      // Stored before the screen starts so that the listener, and the catch below, can find it.
      promiseTable.append(OVERLAY_PERMISSION_REQUEST, promise);

      if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName(
            "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", reactContext.getPackageName());

        reactContext.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST, null);
      } else {
        Uri uri = Uri.parse("package:" + this.reactContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);

        reactContext.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST, null);
      }

    } catch (RuntimeException | Error error) {
      Log.i(LOG_TAG, "Request error " + error);

      // A launch failure rejects the stored Promise and frees its slot so a later request can use
      // it.
      promiseTable.get(OVERLAY_PERMISSION_REQUEST).reject(error);

      promiseTable.remove(OVERLAY_PERMISSION_REQUEST);
    }
  }

  /**
   * Opens the system dialog asking the user to make this app the call screening app; RoleManager
   * needs Android 10 or later.
   */
  @ReactMethod
  public void requestSetAsDefaultSpamApp(Promise promise) {
    try {
      promiseTable.append(SET_AS_DEFAULT_SPAM_APP_REQUEST, promise);

      RoleManager roleManager =
          (RoleManager) reactContext.getSystemService(ReactApplicationContext.ROLE_SERVICE);
      Intent intent =
          roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
      reactContext.startActivityForResult(intent, SET_AS_DEFAULT_SPAM_APP_REQUEST, null);
    } catch (Error error) {
      Log.i(LOG_TAG, "Request error " + error);
      promise.reject(error);
    }
  }

  @ReactMethod
  public void checkOverlayPermission(Promise promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext));
  }

  /**
   * True when this app currently holds the call screening role.
   */
  @ReactMethod
  public void checkSetAsDefaultSpamApp(Promise promise) {
    RoleManager roleManager = (RoleManager) this.reactContext.getSystemService(ReactApplicationContext.ROLE_SERVICE);
    boolean isRoleHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    promise.resolve(isRoleHeld);
  }
}
