/*
 * Reaches each native module the way JavaScript does, through the host of a started MainActivity,
 * and settles its promises with CompletableFutures. Permission requests start a screen for a
 * result, and the tests answer that screen with a chosen result code. The TeldaRo tests use the
 * library's shared INSTANCE, which setUp clears because it is static and outlives each test.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.teldaro.TeldaRo;
import com.teldaro.reactnative.TeldaRoModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The React Native modules as JavaScript reaches them: through the app's host, MainActivity on top. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ReactNativeHost host;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    host = ((MainApplication) activity.getApplication()).getReactNativeHost();
    // These fields stay on the static TeldaRo.INSTANCE between tests, so visitor and presentation
    // state would otherwise carry over.
    for (String field : List.of("clientToken", "visitorIdentifier", "visitorIdentifierString", "presentedActivity")) {
      ReflectionHelpers.setField(TeldaRo.INSTANCE, field, null);
    }
  }

  static <T> T module(ReactNativeHost host, Class<T> type) {
    // Returns the first module of the given type; get throws if the host has none.
    return host.getNativeModules().stream().filter(type::isInstance).map(type::cast).findFirst().get();
  }

  /** A JavaScript promise: what it was settled with. */
  static Promise promise(CompletableFuture<Object> settled) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        settled.complete(value);
      }

      @Override
      public void reject(Throwable throwable) {
        settled.completeExceptionally(throwable);
      }
    };
  }

  /** What a call that settles its promise at once settled it with. */
  static Object settled(Consumer<Promise> call) throws Exception {
    CompletableFuture<Object> settled = new CompletableFuture<>();
    call.accept(promise(settled));
    // Waits up to one second, so a promise that is never settled fails the test with a timeout
    // instead of hanging.
    return settled.get(1, TimeUnit.SECONDS);
  }

  /**
   * The last request's intent, kept so a test can inspect what screen was opened.
   */
  private IntentForResult lastStarted;

  /** A request answered by the activity that it started, with resultCode. */
  private Object request(Consumer<Promise> call, int resultCode, Runnable whileAway) throws Exception {
    CompletableFuture<Object> settled = new CompletableFuture<>();
    call.accept(promise(settled));
    // The screen is started synchronously by the call, so it can be read straight after.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // whileAway stands for the user acting in the opened screen, before the result comes back.
    whileAway.run();
    // The promise must wait for the result, not settle when the screen opens.
    assertFalse(settled.isDone());
    shadowOf(activity).receiveResult(started.intent, resultCode, null);
    lastStarted = started;
    return settled.get();
  }

  @Test
  public void overlayPermissionIsCheckedAndRequestedThroughTheSettingsScreen() throws Exception {
    PepperCustomPermissionsModule permissions = module(host, PepperCustomPermissionsModule.class);
    assertEquals(false, settled(permissions::checkOverlayPermission));

    // The result is CANCELED yet the answer is true, so the outcome comes from checking the
    // permission again and not from the result code.
    assertEquals(true, request(permissions::requestOverlayPermission, Activity.RESULT_CANCELED,
        () -> ShadowSettings.setCanDrawOverlays(true)));
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastStarted.intent.getAction());
    // The screen is aimed at this app's package through a package: URI.
    assertEquals("package:evvinor.android.roboshield", lastStarted.intent.getDataString());

    // Once the permission is held, the request settles at once and opens no screen.
    assertEquals(true, settled(permissions::requestOverlayPermission));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // Another screen of the app, answering under the same request code, settles nothing.
    activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 0);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
  }

  @Test
  public void onXiaomiTheOverlayRequestOpensItsPermissionEditor() throws Exception {
    ShadowBuild.setManufacturer("Xiaomi");
    PepperCustomPermissionsModule permissions = module(host, PepperCustomPermissionsModule.class);

    // RESULT_OK still gives false, because the permission was not granted while away.
    assertEquals(false, request(permissions::requestOverlayPermission, Activity.RESULT_OK, () -> { }));
    assertEquals("miui.intent.action.APP_PERM_EDITOR", lastStarted.intent.getAction());
    // The editor is told which app to edit through extra_pkgname.
    assertEquals("evvinor.android.roboshield", lastStarted.intent.getStringExtra("extra_pkgname"));

    // Without the editor on the phone, the request is rejected.
    shadowOf(activity.getApplication()).checkActivities(true);
    CompletableFuture<Object> settled = new CompletableFuture<>();
    permissions.requestOverlayPermission(promise(settled));
    // The rejection happens synchronously inside the call.
    assertTrue(settled.isCompletedExceptionally());
  }

  @Test
  public void callScreeningRoleIsCheckedAndRequested() throws Exception {
    PepperCustomPermissionsModule permissions = module(host, PepperCustomPermissionsModule.class);
    assertEquals(false, settled(permissions::checkSetAsDefaultSpamApp));
    shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
    assertEquals(true, settled(permissions::checkSetAsDefaultSpamApp));

    assertEquals(true, request(permissions::requestSetAsDefaultSpamApp, Activity.RESULT_OK, () -> { }));
    assertEquals(RoleManager.ROLE_CALL_SCREENING, lastStarted.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
    // For the role request, the result code decides: CANCELED gives false.
    assertEquals(false, request(permissions::requestSetAsDefaultSpamApp, Activity.RESULT_CANCELED, () -> { }));
  }

  @Test
  public void teldaRoConfiguresTracksAndKeepsTheVisitor() {
    TeldaRoModule teldaRo = module(host, TeldaRoModule.class);
    List<Object> states = new ArrayList<>();
    // Before configure, the visitor identifier is 0 and its string form is empty.
    assertEquals(0, teldaRo.visitorIdentifier());
    assertEquals("", teldaRo.visitorIdentifierString());
    // Tracking before configure reports DISABLED to the callback.
    teldaRo.track("opened", args -> states.add(args[0]));

    teldaRo.configure("client-token");
    assertTrue(teldaRo.visitorIdentifier() > 0);
    assertFalse(teldaRo.visitorIdentifierString().isEmpty());
    teldaRo.track("opened", args -> states.add(args[0]));
    // A null callback is accepted and adds nothing to states.
    teldaRo.track("opened", null);
    teldaRo.trackAndIdentify("called", "user-1", "jane@example.com", args -> states.add(args[0]));
    // One DISABLED from before configure, then one NO_SURVEY from each tracked call that had a
    // callback.
    assertEquals(List.of("DISABLED", "NO_SURVEY", "NO_SURVEY"), states);
    assertEquals("user-1", TeldaRo.INSTANCE.getUserIdentifier());
    assertEquals("jane@example.com", TeldaRo.INSTANCE.getEmailAddress());
  }

  @Test
  public void teldaRoAttributesIdentityAndLogout() {
    TeldaRoModule teldaRo = module(host, TeldaRoModule.class);
    teldaRo.configure("client-token");
    int visitor = teldaRo.visitorIdentifier();

    // Numbers become strings such as "42.0", and the null entry is not kept.
    teldaRo.setVisitorAttributes(JavaOnlyMap.of("plan", "pro", "age", 42.0, "trial", true, "none", null));
    teldaRo.setVisitorAttribute("city", "Austin");
    teldaRo.removeVisitorAttributes(JavaOnlyArray.of("trial"));
    // The removed "trial" key is gone, and the single attribute set later is merged in.
    assertEquals(Map.of("plan", "pro", "age", "42.0", "city", "Austin"), TeldaRo.INSTANCE.getVisitorAttributes());

    teldaRo.setVisitorAttributesAndIdentify(JavaOnlyMap.of("seats", 3.0), "user-2", "bob@example.com");
    assertEquals("3.0", TeldaRo.INSTANCE.getVisitorAttributes().get("seats"));
    assertEquals("user-2", TeldaRo.INSTANCE.getUserIdentifier());
    teldaRo.setEmailAddress("b@example.com");
    teldaRo.setUserIdentifier("user-3");
    assertEquals("b@example.com", TeldaRo.INSTANCE.getEmailAddress());
    assertEquals("user-3", TeldaRo.INSTANCE.getUserIdentifier());

    teldaRo.logout();
    assertNull(TeldaRo.INSTANCE.getUserIdentifier());
    // Logout clears the user and gives the visitor a new identifier.
    assertTrue(teldaRo.visitorIdentifier() != visitor);
  }

  @Test
  public void teldaRoPresentsOnTheCurrentActivityOnly() {
    TeldaRoModule teldaRo = module(host, TeldaRoModule.class);
    teldaRo.configure("client-token");
    teldaRo.presentSurvey();
    assertSame(activity, TeldaRo.INSTANCE.getPresentedActivity());

    teldaRo.trackAndPresent("called");
    assertSame(activity, TeldaRo.INSTANCE.getPresentedActivity());
    // Destroying the activity leaves no current activity to present on.
    controller.pause().stop().destroy();

    teldaRo.trackIdentifyAndPresent("called", "user-1", "jane@example.com");
    // With no current activity, the present call clears any earlier presented activity.
    assertNull(TeldaRo.INSTANCE.getPresentedActivity());
    ReflectionHelpers.setField(TeldaRo.INSTANCE, "presentedActivity", activity);
    // presentSurvey with no current activity leaves the forced field alone, while trackAndPresent
    // below clears it.
    teldaRo.presentSurvey();
    assertSame(activity, TeldaRo.INSTANCE.getPresentedActivity());
    teldaRo.trackAndPresent("called");
    assertNull(TeldaRo.INSTANCE.getPresentedActivity());
  }
}
