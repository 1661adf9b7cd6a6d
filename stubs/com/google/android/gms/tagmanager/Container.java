// Stand-in for Google Tag Manager's Container (the Tag Manager server can't be had here): values by
// key, or the empty value of their kind for a key it lacks.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container
{
	final JSONObject values;

	Container(JSONObject values)
	{
		this.values = values;
	}

	public String getString(String key)
	{
		return values.optString(key, "");
	}

	public boolean getBoolean(String key)
	{
		return values.optBoolean(key, false);
	}

	public long getLong(String key)
	{
		return values.optLong(key, 0);
	}

	public double getDouble(String key)
	{
		return values.optDouble(key, 0.0);
	}
}
