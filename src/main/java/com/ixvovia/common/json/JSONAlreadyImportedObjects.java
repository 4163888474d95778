/*
 * Registry of already imported objects, keyed by class and then by id.
 */
package com.ixvovia.common.json;

import java.util.HashMap;
import java.util.Map;

public class JSONAlreadyImportedObjects {
    /**
     * Inner maps are created lazily by addObject. A repeated id for the same class replaces the
     * earlier object.
     */
    protected Map<Class<?>,Map<Long,Object>> alreadyImportedObjects_=new HashMap<Class<?>,Map<Long,Object>>();    

    public void addObject( Class<?> type, Long id, Object object ){
        if( !alreadyImportedObjects_.containsKey(type) ){
            alreadyImportedObjects_.put(type, new HashMap<Long,Object>());
        }
        alreadyImportedObjects_.get(type).put(id, object);
    }

    /**
     * Returns null both for an unknown class and for an unknown id.
     */
    public Object getObject( Class<?> type, Long id ){
        if( !alreadyImportedObjects_.containsKey(type) ){
            return null;
        }
        return alreadyImportedObjects_.get(type).get(id);
    }
}
