/*
 * Reads values from json-simple objects and arrays and converts them to a requested type. The
 * public getValue overloads all call the protected getValue. The two without a default make the
 * value mandatory, and the two with a default return it when the value is missing. A value is
 * missing when checkMissingValue finds nothing: an absent key, an out-of-range index or a JSON
 * null.
 */
package com.ixvovia.common.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MyJSONObject {
    public static Object getValue(JSONObject obj, Object index, Class<?> type) throws JSONException{
        return getValue(obj, index, type, true, "");
    }

    public static Object getValue(JSONArray obj, Object index, Class<?> type) throws JSONException{
        return getValue(obj, index, type, true, "");
    }

    public static Object getValue(JSONArray obj, Object index, Class<?> type, Object defaultValue) throws JSONException{
        // The default's runtime class must equal type exactly. For Integer.class, 5 passes but 5L
        // throws RuntimeException. A null default is always accepted.
        if(defaultValue!=null && !defaultValue.getClass().equals(type)){
            throw new RuntimeException("Default value should has a type equals to return type required");
        }
        return getValue(obj, index, type, false, defaultValue);
    }

    public static Object getValue(JSONObject obj, Object index, Class<?> type, Object defaultValue) throws JSONException{
        if(defaultValue!=null && !defaultValue.getClass().equals(type)){
            throw new RuntimeException("Default value should has a type equals to return type required");
        }
        return getValue(obj, index, type, false, defaultValue);
    }
    
    public static boolean isDefine(Object obj, Object index){
    	if(obj instanceof JSONArray){
            JSONArray jsonArray = (JSONArray) obj;
            if(index instanceof Integer){
                // Valid indexes run from 0 to size - 1, so index 3 on a three-element array is not
                // defined.
                return (Integer) index >= 0 && (Integer) index < jsonArray.size();
            }
    	} else if( obj instanceof JSONObject ){
            JSONObject jsonObject = (JSONObject) obj;
            return jsonObject.containsKey(index);
        }
        // Reached for any other object type and for a JSONArray with a non-Integer index. A null
        // obj throws NullPointerException while the message is built.
        throw new RuntimeException("Param Object should be a JSONObject or a JSONArray, current type = "+obj.getClass());
    }

    public static void checkMissingValue(Object objJson, Object attribut) throws JSONException {
        Object result = null;
        if( objJson instanceof JSONArray ){
            JSONArray jsonArray = (JSONArray) objJson;
            if(attribut instanceof Integer && isDefine(jsonArray, attribut)){
                result = jsonArray.get((Integer)attribut);
            }
        }else if( objJson instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) objJson;
            result = jsonObject.get(attribut);
        }
        // A key mapped to JSON null counts as missing, as does an obj that is neither an object
        // nor an array.
        if( result==null ){
            throw new JSONException("This attribut is missing in this json file : "+attribut);
        }
    }

    protected static Object getValue(Object obj, Object index, Class<?> type, boolean isMandatory, Object defaultValue) throws JSONException {
        try{
            checkMissingValue( obj,index );
        }catch( JSONException eSON ){
            // Optional reads turn any missing value into the default, including when obj is
            // neither an object nor an array.
            if( isMandatory ){
               throw eSON;
            }
            return defaultValue;
        }
        Object result=null;
        if( obj instanceof JSONArray ){
            JSONArray jsonArray = (JSONArray) obj;
            if(index instanceof Integer){
                result = jsonArray.get((Integer)index);
            }else{
                throw new RuntimeException("When Obj is a JSON Array, index should be an integer");
            }
        }else if( obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            result = jsonObject.get(index);
        }else{
            throw new RuntimeException("Obj type is unknown.");
        }

        //on cast manuellement l'objet au type voulu
        if(type.equals(result.getClass())){
           // Only an exact class match is returned as is. Subclasses do not count, so asking for
           // Number.class with a Long value falls through.
           return result;
        }

        if(Integer.class.equals(type) && Long.class.equals(result.getClass())){
            // intValue keeps the low 32 bits without a range check, so 3000000000 becomes
            // -1294967296.
            return new Integer(((Long)result).intValue());
        }

        if(Double.class.equals(type) && Long.class.equals(result.getClass())){
            // Whole numbers arrive as Long, so they are widened when Double is requested.
            return new Double(((Long)result).doubleValue());
        }

        if(Date.class.equals(type) && String.class.equals(result.getClass())){
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            format.setLenient(false);
            try{
                return format.parse((String)result);
            }catch( ParseException e ){
                throw new JSONException("Invalid date format. Format excepted  yyyy-MM-dd hh:mm:ss");
            }
        }

        // Any other pairing ends here, such as a Double value requested as Integer.
        throw new  JSONException("Invalid format for index : "+index+", type found in json file : "+result.getClass()+" and type excepted : "+type);
    }
}
