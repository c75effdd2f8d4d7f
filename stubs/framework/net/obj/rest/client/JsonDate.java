// Stand-in for the maker's REST client: the Gson date adapter of the REST calls, a date as milliseconds since 1970.
package net.obj.rest.client;

import java.lang.reflect.Type;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class JsonDate implements JsonSerializer<Date>, JsonDeserializer<Date> {

  public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
    return new JsonPrimitive(Long.valueOf(src.getTime()));
  }

  public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    return new Date(json.getAsLong());
  }

}
