/*
 * Holds one call's fields, filled from the JSON keys named in the DataField annotations, and
 * derives display text from them. It builds a status label, a caller name that falls back to the
 * formatted number, a contact label and a capitalised message.
 */
package evvinor.android.roboshield;

import android.telephony.PhoneNumberUtils;

public class PepperCallData extends PepperJSONData {

	@PepperJSONData.DataField(key = "caller_status")
	public String callerStatus;

	@PepperJSONData.DataField(key = "caller_name")
	public String callerName;

	@PepperJSONData.DataField(key = "intent_name")
	public String intentName;

	@PepperJSONData.DataField(key = "intent_query")
	public String intentQuery;

	@PepperJSONData.DataField(key = "from")
	public String from;

	@PepperJSONData.DataField(key = "to")
	public String to;

	@PepperJSONData.DataField(key = "pepper_phone_number")
	public String pepperPhoneNumber;

	@PepperJSONData.DataField(key = "phone_type")
	public String phoneType;

	@PepperJSONData.DataField(key = "call_sid")
	public String id;

	public String getLabel()
	{
		// Only "verified" and "spam" are matched exactly; any other status, such as "pending",
		// reads as Unverified.
		if (this.callerStatus.equals("verified")) {
			if (this.intentName != null)
				return String.format("\u2714\ufe0f Verified: %s", this.intentName);
			return "\u2714\ufe0f Verified";
		} else if (this.callerStatus.equals("spam")) {
			return "\u274c\ufe0f\ufe0f Spam";
		} else {
			return "\u2753 Unverified";
		}
	}

	public String getCallerName()
	{
		if (
			this.callerName == null
			|| this.callerName.length() <= 0
		) {
			// The number is formatted with US as the default region; PhoneNumberUtils returns null
			// when it cannot format the number.
			return PhoneNumberUtils.formatNumber(this.from, "US");
		}

		return this.callerName;
	}

	public String getLabelForContact()
	{
		// Title-cases the status, so "SPAM" becomes "Spam"; the status must be at least one
		// character long.
		String callerStatus = this.callerStatus.substring(0, 1).toUpperCase() +
				this.callerStatus.substring(1).toLowerCase();

		// No space follows the colon, so status "verified" with intent "Delivery" gives
		// "Verified:Delivery " followed by the formatted number.
		return String.join("",
				callerStatus, ":", this.intentName != null ? this.intentName : "",
				" ", PhoneNumberUtils.formatNumber(this.from, "US"));
	}

	public String getMessage()
	{
		// "hello THERE" becomes "Hello there"; a present query must be non-empty for the substring
		// calls to work.
		return this.intentQuery == null
				? "No message"
				: this.intentQuery.substring(0, 1).toUpperCase() + this.intentQuery.substring(1).toLowerCase();
	}

	public boolean isHidden()
	{
		return this.from.contains("hidden");
	}
}
