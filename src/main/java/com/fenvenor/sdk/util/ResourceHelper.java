/*
 * Resolves resource IDs and declare-styleable arrays by name at run time. When
 * useExternalResources is true it looks in the given context's package, otherwise in the package
 * of the context held by GameSDKProxy. Styleable arrays are read by reflection from that package's
 * generated R$styleable class.
 */
package com.fenvenor.sdk.util;

import android.content.Context;
import android.util.Log;

import com.fenvenor.sdk.GameSDKProxy;

import java.lang.reflect.Field;

public class ResourceHelper {
	public static Boolean useExternalResources = true; 
	public static Boolean logCnt = false;
	public static Boolean styleablelogCnt = false;
	
	public static int getLayoutIdentifier(Context context, String name) {
		int rst;
		if (useExternalResources) {
			// getIdentifier returns 0 when no resource of that name and type exists.
			rst = context.getResources().getIdentifier(name, "layout", context.getPackageName());
		} else {
			Context appContext = GameSDKProxy.getInstance().getContext();
			rst = appContext.getResources().getIdentifier(name, "layout", appContext.getPackageName());
		}
		logCnt = true;
		return rst;
	}
	
	public static int getResourceIdentifier(Context context, String defType, String name) {
		int rst;
		if (useExternalResources) {
			rst = context.getResources().getIdentifier(name, defType, context.getPackageName());
		} else {
			Context appContext = GameSDKProxy.getInstance().getContext();
			rst = appContext.getResources().getIdentifier(name, defType, appContext.getPackageName());
		}
		logCnt = true;
		return rst;
	}
	
	/**
	 * Returns null when the class or field is not found or anything throws. Reaching the end sets
	 * styleablelogCnt, so the class-name log line appears only until the first such miss.
	 */
	public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
		try {
			String RClassName  = "";
			
			if (useExternalResources) {
				RClassName = context.getPackageName() + ".R$styleable";
			} else {
				RClassName = GameSDKProxy.getInstance().getContext().getPackageName()  + ".R$styleable";
			}
			
			if (!styleablelogCnt)
				Log.d("getResourceDeclareStyleableIntArray ", RClassName);

			
			// use class loader to load the R class
			Class<?> RClass = Class.forName(RClassName);

			Field[] fields = RClass.getFields();
			
			for (Field f : fields) {
				// The field name must match exactly, and the first match is returned.
				if (f.getName().equals(name))
				{
					return (int[])f.get(null);
				}
			}
		} catch (Throwable e) {
			Log.d("getResourceDeclareStyleableIntArray exception ", e.getMessage());
		}
		styleablelogCnt = true;
		return null;
	}
}
