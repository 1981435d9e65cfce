/*
 * Holds one static map shared across the process; put returns the key's previous value or null.
 */
package com.calbelix.common;

import java.util.HashMap;
import java.util.Map;

public class ValueStore {
    
    private static final Map<String,Object> store=new HashMap<String,Object>();
  
    public static  Object put(String key, Object value){
        return store.put(key, value);
    }
    
    public static void clear(){
        store.clear();
    } 
    
    
}
