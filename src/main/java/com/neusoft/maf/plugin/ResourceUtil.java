/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, with one
 * method per resource type.
 */
package com.neusoft.maf.plugin;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
   /**
    * Resolves the name and then loads the string; getIdentifier returns 0 for an unknown name, and
    * getString then throws Resources.NotFoundException.
    */
   public static String getText(Context context, String strTxt){
      Resources mResources=context.getResources();
      return mResources.getString(mResources.getIdentifier(strTxt, "string", context.getPackageName()));
   }
   
   /**
    * Like the other lookups, returns 0 when the name does not exist, so callers must check the id
    * before using it.
    */
   public static int getViewIDByName(Context context,String name){
	    Resources r = context.getResources();
        return r.getIdentifier(name, "id", context.getPackageName());
   }
   public static int getLayoutIDByName(Context context,String name){
	    Resources r = context.getResources();
        return r.getIdentifier(name, "layout", context.getPackageName());
   }
   public static int getDrawableIDByName(Context context,String name){
	    Resources r = context.getResources();
        return r.getIdentifier(name, "drawable", context.getPackageName());
   }
   public static int getStringIDByName(Context context,String name){
	    Resources r = context.getResources();
       return r.getIdentifier(name, "string", context.getPackageName());
   }
   public static int getStyleIDByName(Context context,String name){
	    Resources r = context.getResources();
       return r.getIdentifier(name, "style", context.getPackageName());
  }
   public static int getColorIDByName(Context context,String name){
	    Resources r = context.getResources();
       return r.getIdentifier(name, "color", context.getPackageName());
  }	
   public static int getDimenByName(Context context,String name){
	    Resources r = context.getResources();
       return r.getIdentifier(name, "dimen", context.getPackageName());
 }
}
