// Stand-in for the maker's REST client: Gson date adapter for dates in UTC.
package net.obj.rest.client;

import java.lang.reflect.Type;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

  public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
    throw new UnsupportedOperationException("TODO");
  }

  public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    throw new UnsupportedOperationException("TODO");
  }

}
