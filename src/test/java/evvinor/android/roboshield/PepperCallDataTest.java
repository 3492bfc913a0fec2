/*
 * Parses call JSON into PepperCallData with fromJson and checks the strings derived from it: the
 * label, the contact label, the caller name, the message and the hidden flag. A small
 * PepperJSONData subclass checks the DataField key mapping in both directions.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PepperCallDataTest {

  /**
   * fromJson fills the fields of an existing object, so each call starts from a fresh, empty
   * PepperCallData.
   */
  private static PepperCallData call(String json) throws Exception {
    PepperCallData data = new PepperCallData();
    data.fromJson(json);
    return data;
  }

  @Test
  public void labelsFollowTheCallerStatus() throws Exception {
    assertEquals("\u2714\ufe0f Verified: Delivery", call("{\"caller_status\":\"verified\",\"intent_name\":\"Delivery\"}").getLabel());
    // Without intent_name the label stops after the status word, with no colon.
    assertEquals("\u2714\ufe0f Verified", call("{\"caller_status\":\"verified\"}").getLabel());
    assertEquals("\u274c\ufe0f\ufe0f Spam", call("{\"caller_status\":\"spam\"}").getLabel());
    assertEquals("\u2753 Unverified", call("{\"caller_status\":\"other\"}").getLabel());
    // The status SPAM matches even though it is upper case, and the number is formatted with its
    // country code, a space and a dash.
    assertEquals("Spam:Robocall +1 555-987-6543",
        call("{\"caller_status\":\"SPAM\",\"intent_name\":\"Robocall\",\"from\":\"+15559876543\"}").getLabelForContact());
  }

  @Test
  public void callerNameMessageAndHiddenNumbers() throws Exception {
    assertEquals("Jane", call("{\"caller_name\":\"Jane\",\"from\":\"+15559876543\"}").getCallerName());
    // An empty caller_name falls back to the formatted number rather than the empty string.
    assertEquals("+1 555-987-6543", call("{\"caller_name\":\"\",\"from\":\"+15559876543\"}").getCallerName());
    assertEquals("No message", call("{}").getMessage());
    // The message is sentence-cased: the first letter is upper case and the rest lower case.
    assertEquals("Call me back", call("{\"intent_query\":\"cALL ME BACK\"}").getMessage());
    assertTrue(call("{\"from\":\"hidden\"}").isHidden());
    assertFalse(call("{\"from\":\"+15559876543\"}").isHidden());
  }

  public static class Stamped extends PepperJSONData {
    @DataField(key = "at")
    public long at;

    @DataField(key = "note")
    public String note;
  }

  @Test
  public void jsonRoundTripDropsNullFieldsAndKeepsLongs() throws Exception {
    PepperCallData data = call("{\"call_sid\":\"CA1\",\"from\":\"+15559876543\",\"unknown\":\"x\"}");
    // There are exactly two entries, call_sid and from; the unknown key is not kept and unset
    // fields are left out.
    assertEquals(2, data.toJsonObject().length());
    assertEquals("CA1", call(data.toJson()).id);

    Stamped stamped = new Stamped();
    stamped.fromJson("{\"at\":1765843200123,\"note\":\"n\"}");
    // The value is larger than the int range, so this checks it is read and written as a long
    // without being cut down.
    assertEquals(1765843200123L, stamped.at);
    assertEquals(1765843200123L, stamped.toJsonObject().getLong("at"));
  }
}
