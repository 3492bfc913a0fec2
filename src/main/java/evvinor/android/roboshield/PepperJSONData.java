/*
 * Maps JSON to and from the fields of a subclass by reflection. Only fields that carry DataField
 * take part, each under the JSON key named in the annotation. getDeclaredFields reads the runtime
 * class alone, so annotated fields must be declared on the concrete subclass.
 */
package evvinor.android.roboshield;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class PepperJSONData {

  /**
   * Runtime retention lets isAnnotationPresent see the annotation while the app runs.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface DataField {
    String key() default "";
  }

  public void fromJson(String jsonString) throws Exception {
    Class<?> cls = this.getClass();
    JSONObject jsonObject = new JSONObject(jsonString);
    Field[] fields = cls.getDeclaredFields();

    for (Field field : fields) {
      field.setAccessible(true);
      if (field.isAnnotationPresent(DataField.class)) {
        DataField annotation = field.getAnnotation(DataField.class);
        // Keys absent from the JSON leave the field at its current value.
        if (jsonObject.has(annotation.key())) {
          // Fields of type long read a number; every other annotated field is set from getString,
          // so it must be able to hold a String.
          if (field.getType().equals(long.class)) {
            field.setLong(this, jsonObject.getLong(annotation.key()));
          } else {
            field.set(this, jsonObject.getString(annotation.key()));
          }
        }
      }
    }
  }

  public String toJson() throws Exception {
    return this.toJsonObject().toString();
  }

  public JSONObject toJsonObject() throws Exception {
    Class<?> cls = this.getClass();
    JSONObject jsonObject = new JSONObject();
    Field[] fields = cls.getDeclaredFields();

    for (Field field : fields) {
      field.setAccessible(true);
      if (field.isAnnotationPresent(DataField.class)) {
        DataField annotation = field.getAnnotation(DataField.class);
        // In org.json, putting a null value removes the key, so unset fields do not appear in the
        // output.
        jsonObject.put(annotation.key(), field.get(this));
      }
    }
    return jsonObject;
  }
}
