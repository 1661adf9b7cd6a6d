// Stand-in for Google Tag Manager's TagManager (the Tag Manager server can't be had here): with no
// server, a container is always the default one, the raw resource given, read as a JSON object.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class TagManager
{
	final Context context;

	TagManager(Context context)
	{
		this.context = context;
	}

	public static TagManager getInstance(Context context)
	{
		return new TagManager(context.getApplicationContext());
	}

	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, final int defaultContainerResourceId)
	{
		return new PendingResult<ContainerHolder>()
		{
			@Override
			public ContainerHolder await()
			{
				// Reads only the default resource, where Tag Manager first tries a network or
				// saved container.
				Container container = null;
				if(defaultContainerResourceId != 0) {
					try {
						InputStream in = context.getResources().openRawResource(defaultContainerResourceId);
						Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
						container = new Container(new JSONObject(scanner.hasNext() ? scanner.next() : ""));
						in.close();
					}
					catch(Exception e) {
					}
				}
				return new ContainerHolder(container);
			}
		};
	}
}
