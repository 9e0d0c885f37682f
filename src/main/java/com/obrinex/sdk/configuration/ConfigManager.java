/*
 * Stores SDK settings in an Android SharedPreferences file, keyed either by SettingItemNames
 * constant names or by free strings. One lazily created instance writes each value with the typed
 * putter that matches its runtime class, and reads it back by trying typed getters in turn. A
 * second preferences file holds a flag that marks the first run. performInitialConfiguration hands
 * the context to ConnectionManager, opens the settings file, writes the defaults on first run, and
 * then overwrites the cls, service name and poll interval on every call.
 */
package com.obrinex.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrinex.sdk.R;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds SDK settings in one SharedPreferences file. initSettings must run before get or set,
 * because both use the static obrinexPreference.
 */
public class ConfigManager 
{
	private static SharedPreferences obrinexPreference =null;
	/**
	 * Cached by isFirstInstall and updateFirstInstall. Once it is non-null, isFirstInstall no
	 * longer reads the stored flag and returns false.
	 */
	private static SharedPreferences firstInstallPreference =null;
	private static ConfigManager instance = null;
	private static final String FIRST_INSTALL_TEXT="firstInstall";
	
	/**
	 * Filled by createDefaultSettings, which needs an entry here for every SettingItemNames
	 * constant.
	 */
	Map<SettingItemNames, Object> defaultSettings = new HashMap<SettingItemNames, Object>();
	
	private ConfigManager ()
	{
	}
	
	/**
	 * Each default is committed with its own call to set, so the value type here fixes the typed
	 * getter that later succeeds. For example, the poll interval is the Integer 15, which is
	 * written with putInt.
	 */
	public void createDefaultSettings() throws InvalidSettingsException
	{
		defaultSettings.put(SettingItemNames.SharedPreference_Name, "obrinexPreference");
		defaultSettings.put(SettingItemNames.settings_username, "");
		defaultSettings.put(SettingItemNames.settings_password, "");
    	defaultSettings.put(SettingItemNames.settings_cls, "https://www.cls.example");
  	 	defaultSettings.put(SettingItemNames.settings_firstinstall, FIRST_INSTALL_TEXT);
  	 	defaultSettings.put(SettingItemNames.settings_servicename, "ralsanex");
  	 	defaultSettings.put(SettingItemNames.settings_cls_poll_interval, UserConstants.DEFAULT_CLS_POLL_INTERVAL);	
  	 	defaultSettings.put(SettingItemNames.settings_medialib, UserConstants.MEDIA_LIB_RTC);
  	  Logger.info("-->>Default Settings Saved") ;
    	
		// Constants are checked in declaration order. If one had no default, the entries before it
		// would already be committed when the exception is thrown.
		for (SettingItemNames e : SettingItemNames.values())
		{
			if(defaultSettings.get(e) == null)
				throw new InvalidSettingsException("Invalid Settings Exception " + e.name());
			Logger.info("Setting " + e + ": " + defaultSettings.get(e));
			set(e.toString(), defaultSettings.get(e));
			
		}
		
	}
		
	/**
	 * Creates the instance on the first call and returns that same object after.
	 */
	public static ConfigManager getInstance ()
	{
		if (instance == null) 
			instance = new ConfigManager ();
		
		return instance;
	}
	
	public static void initSettings (Context context)
	{
		// The file name is the enum constant's own name, "SharedPreference_Name". It is not the
		// "obrinexPreference" value stored under that key, and not SDKConstants.SHAREDPREF_NAME.
		obrinexPreference = context.getSharedPreferences (SettingItemNames.SharedPreference_Name.toString(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Commits an empty edit, so no stored value changes. Its effect is to cache
	 * firstInstallPreference, which makes later isFirstInstall calls return false.
	 */
	public static void updateFirstInstall(Context context){
		   firstInstallPreference= context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);
		   SharedPreferences.Editor prefsPrivateEditor =  firstInstallPreference.edit();
		   prefsPrivateEditor.commit();
		   }
	
	/**
	 * return true if it is first install otherwise false
	 */
	public static boolean isFirstInstall(Context context)
	{

	 // Only a call made while the cache is null reads the flag. On a fresh install, the first call
	 // reads 0, stores 1 and returns true, and a second call returns false. On the next launch,
	 // the first call reads 1 and returns false.
	 if (firstInstallPreference == null)
	{
		 
		 firstInstallPreference=context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);  
		  SharedPreferences.Editor prefsPrivateEditor =  firstInstallPreference.edit();
	  	  int firstInstallCheck =  firstInstallPreference.getInt(FIRST_INSTALL_TEXT, 0);
	  	  if (firstInstallCheck ==0)
	  	  {
	  		  prefsPrivateEditor.putInt(FIRST_INSTALL_TEXT, 1);
	  		  prefsPrivateEditor.commit();
	  		  return true;
	  	  }
	 }
	 return false;
	
	}
	
	public Object getCommonParam (SettingItemNames key)
	{
		return get (key.toString ());
	}
	
	public Object getUserParam (String key)
	{
		return get (key);
	}
	
	/**
	 * SharedPreferences getters throw ClassCastException when the stored type differs, so the
	 * chain falls through Int, Long, Float, String and then Boolean. A missing key returns Integer
	 * 0 from the first try, so a missing key looks the same as a stored zero.
	 */
	public Object get (String key)
	{
		Object value = null;
		
		try 
		{
            value = obrinexPreference.getInt (key.toString (), 0);
		}
		catch (Exception e) 
		{
			try 
			{
				value = obrinexPreference.getLong (key.toString (), 0L);
			}
			catch (Exception e1) 
			{
				try 
				{
					value = obrinexPreference.getFloat (key.toString (), 0F);
				}
				catch (Exception e2) 
				{
					try 
					{
						value = obrinexPreference.getString (key.toString (), "");
					}
					catch (Exception e3) 					
					{
						try
						{
							value = obrinexPreference.getBoolean (key.toString(), false);
						}
						catch (Exception e4)
						{
							value = null;
						}						
					}
				}
			}
		}

		return value;
	}
	
	public void setCommonParam (SettingItemNames key, Object valueToSet)
	{
		set (key.toString (), valueToSet);
	}
	
	public void setUserParam (String key, Object valueToSet)
	{
		set (key, valueToSet);
	}
	
	/**
	 * Each call commits synchronously on its own.
	 */
	public void set (String key, Object valueToSet)
	{		
		SharedPreferences.Editor editor = obrinexPreference.edit();
		
		set (key, valueToSet, editor);
		
		editor.commit ();	
	}
	
	/**
	 * Values of any other type, such as Double or null, are ignored, and the caller's editor still
	 * commits with nothing changed.
	 */
	private void set (String key, Object valueToSet, SharedPreferences.Editor editor)
	{
		if (valueToSet instanceof Integer)
			editor.putInt (key.toString (), (Integer) valueToSet);
		else if(valueToSet instanceof Float)
			editor.putFloat (key.toString (), (Float) valueToSet);	
		else if(valueToSet instanceof Long)
			editor.putLong (key.toString (), (Long) valueToSet);
	
		else if(valueToSet instanceof String)
			editor.putString (key.toString (), (String) valueToSet);

		else if(valueToSet instanceof Boolean)
			editor.putBoolean (key.toString (), (Boolean)valueToSet);
				
	}
	
	/**
	 * Falls back only on null, so an empty config_ string is kept.
	 */
	public static String getValue(String config_, String default_){
        return config_!=null ? config_ : default_;
    }
	
	/**
	 * initSettings must come before isFirstInstall and createDefaultSettings, because set needs
	 * obrinexPreference.
	 */
	public void performInitialConfiguration(Context c, String partner){
        ConnectionManager.setActivityContext(c);
        ConnectionManager.setGlobalContext(c);
        ConnectionManager.setCurrentContext(c);
        initSettings(c);
        ConfigManager settings = getInstance();
        // The defaults run only when this is the first isFirstInstall call on a fresh install.
        if(isFirstInstall(c))
        {
        	try 
        	{
        		settings.createDefaultSettings();
			} 
        	catch (InvalidSettingsException e) 
        	{
				// A failure is printed and setup goes on to the overrides below.
				e.printStackTrace();
			}
        }
       
        // These three writes run on every call, after the defaults, so they replace whatever
        // values are stored. The cls value comes from the string resource, and DEFAULT_CLS is used
        // only if that lookup yields null.
        settings.set(SettingItemNames.settings_cls.toString(),  getValue(c.getString(R.string.default_cls),UserConstants.DEFAULT_CLS));
        settings.set(SettingItemNames.settings_servicename.toString(),  UserConstants.DEFAULT_SERVICE);
        settings.set(SettingItemNames.settings_cls_poll_interval.toString(), UserConstants.DEFAULT_CLS_POLL_INTERVAL);

    }	
}
