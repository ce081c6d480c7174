/*
 * Builds diagnostic text about the device: a list of package-manager features, the manufacturer
 * read by reflection from Build, and a block of model, brand, OS version and SDK lines. Every
 * lookup catches Throwable, so failures become log output or fallback text instead of exceptions.
 * getDeviceInfo calls getManufacturer, while getSystemFeatures works on its own and needs a
 * Context for the PackageManager.
 */
package com.lorsatec.android.logging.diagnostics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixlevan.android.utils.ReflectionUtils;
import com.lorsatec.android.logging.Logger3;

import java.lang.reflect.Field;

public class SystemInfoCollector {
	static String getSystemFeatures(Context context) {
		StringBuilder results = new StringBuilder();
		
		PackageManager pm = context.getPackageManager();
        try {
			// Called through reflection and cast to Object[]. Each feature's public "name" field
			// gives its line; a feature with a null name is reported through its getGlEsVersion
			// value instead. For example, one named feature plus one unnamed one gives
			// "name\nglEsVersion = value\n".
			Object[] features = (Object[]) ReflectionUtils.getMethod(PackageManager.class,
					"getSystemAvailableFeatures").invoke(pm);

			for (Object feature : features) {
				Field nameField = feature.getClass().getField("name");
				String objName = (String) nameField.get(feature);
				if (objName != null) {
					results.append(objName);
				}else{
					//try getGlEsVersion method
					String objGles = (String) ReflectionUtils.getMethod(feature.getClass(), "getGlEsVersion").invoke(feature);
					results.append("glEsVersion = ").append(objGles);
					
				}
				results.append("\n");
				
			}
		} catch (Throwable e) {
			Log.w("[RC]SystemInfoCollector", "Error : "+ e.toString());
			results.append("Could not retrieve data: ").append(e.getMessage());
		}
		return results.toString();
	}
	
	
	
	public static String getManufacturer(){		
		// Stays empty when the class, the field or its value cannot be obtained.
		String manufacturerName = "";
		Field fieldManufactur;		
		try {			
			Class<?> buildKlass = Class.forName("android.os.Build");
			if (buildKlass != null) {
				fieldManufactur = buildKlass.getField("MANUFACTURER");
				if (fieldManufactur != null) {
					// MANUFACTURER is static, so no instance is passed to get.
					String objManufacturerName = (String) fieldManufactur.get(null);
					if (objManufacturerName != null) {
						manufacturerName = objManufacturerName;
					}
				}
			}
		} catch (Throwable e) {
			Logger3.debugWithException("[RC]SystemInfoCollector", " getManufacturerName ", e);			
		}		
		return manufacturerName;		
	}
	
	
    static String getDeviceInfo() {
        StringBuilder results = new StringBuilder();
        // Each entry is wrapped in blank lines; the manufacturer entry is empty when
        // getManufacturer finds nothing.
        results.append("\n");
        results.append("#Model: ").append(Build.MODEL);
        results.append("\n");
        results.append("\n");
        results.append("#Brand: ").append(Build.BRAND);
        results.append("\n");
        results.append("\n");
        // Builds "#Version: release(incremental); SDK: sdk" from the raw Build.VERSION strings.
        results.append("#Version: ").append(Build.VERSION.RELEASE).append("(").append(Build.VERSION.INCREMENTAL).append(")").append("; SDK: ").append(Build.VERSION.SDK);
        results.append("\n");
        results.append("\n");
        results.append("#Manufacturer: ").append(getManufacturer());
        results.append("\n");
        return results.toString();
    }
    
}
