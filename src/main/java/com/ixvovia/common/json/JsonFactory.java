package com.ixvovia.common.json;

import com.google.gson.Gson;

/**
 * Wrapper around GSON to perform Json Serialization/DeSerialization operation with a single type.
 *
 * @param <T> Type wrapped by this factory.
 */
public class JsonFactory<T> extends AbstractJsonFactory<T> {
   /**
    * The raw Class parameter means the compiler does not check it against T.
    */
   public JsonFactory(Class clazz) {
      this.clazz = clazz;
      gson = new Gson();
   }
}
