package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.www.view.tmnavigator.utils.YandexUtils;

/**
 * Draws tiles in Yandex numbering by working out the tile range from the visible bounds.
 */
public class YandexTilesOverlay extends TilesOverlay
{
	private final Rect mTileRect = new Rect();
	private final Point mTilePos = new Point();

	private final int tileSize;
	
	public YandexTilesOverlay(MapTileProviderBase pTileProvider, Context pContext, int pTileSize)
	{
		super(pTileProvider, pContext);
		tileSize = pTileSize;
	}

    
	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) 
	{
		final int zoomLevel = osmv.getZoomLevel();
		
		// Above zoom 17 the map is zoomed back to 17 and this frame draws nothing.
		if (zoomLevel > 17)
		{
			osmv.getController().setZoom(17);
			return;
		}
		
		final Projection pj = osmv.getProjection();

		final BoundingBoxE6 bb = osmv.getBoundingBox();
		double[] nw, se, lt, swc;
		
		//угол наверху слева
		nw = new double[] {bb.getLonWestE6()/1E6, bb.getLatNorthE6()/1E6};
		
		//получаем координаты верхнего левого тайла
		long[] tile0 = YandexUtils.getTile(YandexUtils.mercatorToTiles(YandexUtils.geoToMercator(nw)), zoomLevel);
		
		//угол внизу справа
		se = new double[] {bb.getLonEastE6()/1E6, bb.getLatSouthE6()/1E6};
		
		//получаем координаты нижнего правого тайла
		long[] tile9 = YandexUtils.getTile(YandexUtils.mercatorToTiles(YandexUtils.geoToMercator(se)), zoomLevel);
		
		//максимальное количество тайлов
		int ti = (int) ((tile9[1] - tile0[1] + 1L) * (tile9[0] - tile0[0] + 1L));
		
		// The tile count covers the whole rectangle. For example, columns 10..12 and rows 5..6
		// give 3*2=6.
		mTileProvider.ensureCapacity(ti);
		
		//получаем координаты левого верхнего тайла обычным способом для того чтобы обнаружить сдвиг
		lt = YandexUtils.ReGetTile(new long[]{tile0[0], tile0[1]}, zoomLevel);
		swc = YandexUtils.mercatorToGeo(YandexUtils.tileToMercator(new long[]{(long)lt[0], (long)lt[1]}));
		//координаты верхнего левого тайла в пикселях
		pj.toPixels(new GeoPoint(swc[1], swc[0]), mTilePos);
		
		// Rows go from top to bottom. Each row starts again at the left column's x.
		for (int j = (int)tile0[1]; j <= tile9[1]; j++ )
		{
			//координаты левого тайла
			int tilo = (int) tile0[0];
			//счетчик тайлов в строке
			int ii = 0;   
				
			while (tilo <= tile9[0])
			{
				MapTile lTile = new MapTile(zoomLevel, tilo, j);
				
				Drawable nTile = mTileProvider.getMapTile(lTile);
				
				// A tile that is not available is skipped, but its slot still advances the
				// position.
				if (nTile != null)
				{
				    mTileRect.set(mTilePos.x, mTilePos.y, mTilePos.x+tileSize, mTilePos.y+tileSize);
				    nTile.setBounds(mTileRect);
				    nTile.draw(c);	
				}
				
				// к следующему тайлу		
				tilo++;
				// Counts the columns drawn so x can be moved back to the left column after the
				// row.
				ii++;
				//сдвигаем координаты вправо
				mTilePos.x += tileSize;
			}
			//сдвигаем координаты влево на количество пройденых тайлов
		    mTilePos.x -= ii * tileSize ;
		    // на 1 вниз
		    mTilePos.y += tileSize;
		} // следующая строка		
	}
}
