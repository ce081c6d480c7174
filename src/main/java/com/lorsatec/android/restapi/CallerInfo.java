/*
 * Mutable holder for caller details, with all fields null until parse fills them from a JSON
 * object.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CallerInfo {

	private final static String TAG = "[RC]CallerInfo";
	
    public String phoneNumber;
    public String extensionNumber;
    public String location;
    public String name;

    public CallerInfo() {

        phoneNumber = null;
        extensionNumber = null;
        location = null;
        name = null;
    }

    /**
     * Expects the reader to be at the start of an object. It reads the four known keys as strings
     * and skips any other key. Missing keys leave their fields unchanged, and a JSON null value
     * makes nextString throw. Returns this so calls can be chained.
     */
    public CallerInfo parse(JsonReader reader) throws IOException {
        
        reader.beginObject();
        
        while (reader.hasNext()) {

        	String name = reader.nextName();
        	if(name.equals("phoneNumber")){
        		phoneNumber = reader.nextString();
        	}else if(name.equals("extensionNumber")){
        		extensionNumber = reader.nextString();
        	}else if(name.equals("location")){
        		location = reader.nextString();
        	}else if(name.equals("name")){
        		// Uses "this." because the local name shadows the field.
        		this.name = reader.nextString();
        	}
        	else {
        		reader.skipValue();
        	}
        }
    
        reader.endObject();
        
        return this;
    }
}
