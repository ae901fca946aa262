/*
 * Holds an area's display name and image resource id, fixed at construction.
 */
package it.belmedex.mip.view;

public class AreaItem
{
	private String name;
	private int imageRes;

	public AreaItem(String name, int imageRes)
	{
		this.name = name;
		this.imageRes = imageRes;
	}

	public String name()
	{
		return name;
	}

	public int imageRes()
	{
		return imageRes;
	}
}
