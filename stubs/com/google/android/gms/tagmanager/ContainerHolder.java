// Stand-in for Google Tag Manager's ContainerHolder (the Tag Manager server can't be had here): the
// loaded container, or null when there is none.
package com.google.android.gms.tagmanager;

public class ContainerHolder
{
	final Container container;

	ContainerHolder(Container container)
	{
		this.container = container;
	}

	public Container getContainer()
	{
		return container;
	}
}
