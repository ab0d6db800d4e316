/*
 * Resource proxy for osmdroid that prefers the app's own resources. Strings are looked up in the
 * app's string table under the same name as the requested key. The person and direction arrow
 * images come from app drawables, and the library defaults are used otherwise.
 */
package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class ResourceProxyImpl extends DefaultResourceProxyImpl
{
	private Resources resources;
	
	public ResourceProxyImpl(Context pContext)
	{
		super(pContext);
		resources = pContext.getResources();
	}
		
	@Override
	public String getString(ResourceProxy.string pResId)
	{
		// Reflection looks for an R.string field named like the enum constant; if there is none,
		// or reading or resolving it fails, the caught exception sends the lookup to the library
		// default.
		try
		{
			// строковый ресурс приложения с тем же именем, если он есть
			int resId = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			return resources.getString(resId);
		}
		catch (Exception e)
		{
			return super.getString(pResId);
		}
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId)
	{   
		try
		{

			// Only these two images are replaced; any exception while decoding is logged, and the
			// default bitmap is returned instead.
			switch (pResId)
			{
			case person: return BitmapFactory.decodeResource(resources, R.drawable.driver);
			case direction_arrow: return BitmapFactory.decodeResource(resources, R.drawable.direction_arrow);
			default: return super.getBitmap(pResId);
			}
		}
		catch (Exception e)
		{
		    Logger.error(e);
			return super.getBitmap(pResId);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId)
	{
		try
		{

			switch (pResId)
			{
			// The person drawable uses a different app image from the person bitmap. Only a
			// missing resource is caught here, and other exceptions propagate to the caller.
			case person: return resources.getDrawable(R.drawable.ic_nav_driver);
			case direction_arrow: return resources.getDrawable(R.drawable.direction_arrow);
			default: return super.getDrawable(pResId);
			}
		}
        catch (Resources.NotFoundException e)
		{
            Logger.error(e);
		    return super.getDrawable(pResId);
        }
	}
}
