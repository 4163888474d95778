package com.ixvovia.common.json;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for single-type GSON conversion. Subclasses must set gson and clazz before any call.
 */
public abstract class AbstractJsonFactory<T> {
   private final static Logger LOGGER = LoggerFactory.getLogger(AbstractJsonFactory.class);

   protected Gson gson;
   protected Class<T> clazz;

   /**
    * Convert an object into json string.
    *
    * @param object an object to convert.
    * @return converted json string as a String.
    */
   public String toJson(final T object) {
      checkObjectNullity(object);
      return gson.toJson(object);
   }

   /**
    * Convert an object into json string.
    *
    * @param object an object to convert.
    * @return Converted json string as an InputStream.
    */
   public InputStream toJsonStream(final T object) {
      // A null object is rejected before the writer thread starts.
      checkObjectNullity(object);
      try {
         final PipedInputStream inputStream = new PipedInputStream();

         final PipedOutputStream out = new PipedOutputStream(inputStream);
         // Writing runs on its own thread because a pipe written and read on one thread blocks
         // once its buffer fills. The caller must read the returned stream to let the writer
         // finish.
         new Thread(new Runnable() {
            @Override
            public void run() {
               final JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, Charsets.UTF_8));
               try {
                  gson.toJson(object, object.getClass(), writer);
               } finally {
                  try {
                     // Closing the writer marks the end of the stream for the reader, even when
                     // the conversion failed.
                     writer.close();
                  } catch (IOException e) {
                     LOGGER.error("error converting request to outputstream", e);
                  }
               }
            }
         }).start();
         return inputStream;
      } catch (IOException e) {
         LOGGER.error("error converting outputstream to inputstream", e);
         throw new RuntimeException("uncloseable writer", e);
      }
   }

   /**
    * Convert a json stream into given Type object.
    *
    * @param json A json stream to convert.
    * @return converted object as an object of given type {@link T}
    */
   public T fromJson(InputStream json) {
      InputStreamReader inputStreamReader = null;
      // A null stream is passed on as a null reader so the Reader overload rejects it.
      if (json != null) {
         inputStreamReader = new InputStreamReader(json, Charsets.UTF_8);
      }
      return fromJson(inputStreamReader);
   }

   /**
    * Convert a json string into given Type object.
    *
    * @param json A json string to convert.
    * @return converted object as an object of given type {@link T}
    */
   public T fromJson(String json) {
      checkJsonNullity(json);
      return gson.fromJson(json, clazz);
   }

   /**
    * Convert a json stream into given Type object.
    *
    * @param json A json stream to convert.
    * @return converted object as an object of given type {@link T}
    */
   public T fromJson(Reader json) {
      checkJsonNullity(json);
      final JsonReader reader = new JsonReader(json);
      // Lenient mode accepts JSON that is not strictly well formed.
      reader.setLenient(true);
      try {
         return gson.fromJson(reader, clazz);
      } finally {
         try {
            // Closing the JsonReader also closes the reader passed in.
            reader.close();
         } catch (IOException e) {
            throw new RuntimeException("uncloseable reader", e);
         }
      }
   }

   private void checkJsonNullity(final Object json) {
      if (json == null) {
         throw new RuntimeException("Json cannot be null when trying to convert to '" + clazz + "'");
      }
   }

   private void checkObjectNullity(final T object) {
      if (object == null) {
         throw new RuntimeException("Object cannot be null when converting to json");
      }
   }
}
