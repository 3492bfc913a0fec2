/*
 * Answers each call given to the screening service, either letting it through or rejecting it
 * silently. Calls without a handle are rejected. If forwarding is disabled, or the caller is the
 * stored Pepper number, an empty response allows the call. Any remaining incoming call is rejected
 * unless PepperContactsManager allows the caller, and outgoing calls pass.
 */
package evvinor.android.roboshield;

import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

public class PepperCallScreening extends CallScreeningService
{
    /**
     * Switches on the rejection of calls that carry no handle.
     */
    private static final boolean ENABLED = true;
    private static final String LOG_TAG = "PepperCallScreening";

    @Override
    public void onScreenCall(Call.Details details) {
        Log.i(LOG_TAG, "Start screening call " + details.getHandle());

        // Built without any setters, the response allows the call through normally.
        CallResponse.Builder infoBuilder = new CallResponse.Builder();
        if (details.getHandle() == null) {
            if (ENABLED) {
                // setRejectCall only takes effect together with setDisallowCall(true); skipping
                // notification and call log keeps the rejection silent.
                infoBuilder.setRejectCall(true);
                infoBuilder.setDisallowCall(true);
                infoBuilder.setSkipNotification(true);
                infoBuilder.setSkipCallLog(true);
                this.respondToCall(details, infoBuilder.build());

                Log.i(LOG_TAG, "Reject unknown caller: " + details.getHandle());
                return;
            }
            return;
        }
        // For a tel: URI this is the number after the scheme, compared below as plain text.
        String callerPhone = details.getHandle().getSchemeSpecificPart();
        var contactsManager = new PepperContactsManager(this);
        var prefs = new PepperPreferences(this);

        if (!prefs.getCallForwardingIsEnabled()) {
            Log.i(LOG_TAG, "Skip silent this call, call forwarding not enabled. Call assistant onboarding not passed or deactivated");
            this.respondToCall(details, infoBuilder.build());
            return;
        }
        // An exact string match, so the same number written differently is not recognised as
        // Pepper.
        if (callerPhone.equals(prefs.getPepperPhone())) {
            Log.i(LOG_TAG, "Caller is Pepper - skip silent");
            this.respondToCall(details, infoBuilder.build());
            return;
        }
        // Only incoming calls are checked against contacts; outgoing calls take the allow branch.
        if (
                details.getCallDirection() == Call.Details.DIRECTION_INCOMING
                && !contactsManager.shouldCallerBeAllowed(callerPhone)
        ) {
            infoBuilder.setRejectCall(true);
            infoBuilder.setDisallowCall(true);
            infoBuilder.setSkipNotification(true);
            infoBuilder.setSkipCallLog(true);
            Log.i(LOG_TAG, "Reject unknown call: " + callerPhone);
        } else {
            Log.i(LOG_TAG, "Skip silent this call, caller in the contacts");
        }
        // Both the reject and allow branches end in this single response.
        this.respondToCall(details, infoBuilder.build());
    }
}
