// Stand-in for the maker's REST client: the Gson date adapter for ISO 8601 dates in UTC.
package net.obj.rest.client;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  public GsonUTCDateAdapter() {
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public synchronized JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
    return new JsonPrimitive(this.dateFormat.format(src));
  }

  public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    try {
      return this.dateFormat.parse(json.getAsString());
    }
    catch (ParseException e) {
      throw new JsonParseException(e);
    }
  }

}
