/*
 * Converts between map tiles, geographic bounds, grid geometries and a folder-based tile cache. A
 * tile is identified at a given zoom by one long index, y * mapSize + x. getTiles turns a viewport
 * into such indexes, and getTileName and getCacheFile map an index to nested folders of base-1000
 * groups. getTile and the folder-based getTiles read those paths back into indexes. Zoom choice
 * and downsampling work from a regular grid's cell size and pixel values.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Projection;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.LongSet;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.mapviewer.util.GeoUtil;

public final class TileUtils
{
    static final int TILE_SIZE = 256;

    private TileUtils()
    {
    }

    /**
     * Extends the first and last cell centres by half a cell to reach the grid's outer edges in
     * datum x/y. It converts all four corners to lat/lon and takes the min and max of each, so the
     * box still encloses the grid when the datum's axes do not line up with latitude and
     * longitude.
     */
    public static Bounds getBounds( Geometry geometry )
    {
        double minX = geometry.getX( 0 ) - geometry.getColumnWidth( 0 ) / 2;
        double maxX = geometry.getX( geometry.getCols() - 1 ) + geometry.getColumnWidth( geometry.getCols() - 1 ) / 2;
        double maxY = geometry.getY( 0 ) + geometry.getRowHeight( 0 ) / 2;
        // Index (rows - 1) * cols is the first cell of the last row, so cells are read row by row,
        // with row 0 at the top.
        double minY = geometry.getY( ( geometry.getRows() - 1 ) * geometry.getCols() ) - geometry.getRowHeight( geometry.getRows() - 1 ) / 2;

        GeoDatum geoDatum = geometry.getGeoDatum();
        GeoPoint northWest_xy = geoDatum.createXYZ( minX, maxY, 0 );
        GeoPoint northEast_xy = geoDatum.createXYZ( maxX, maxY, 0 );
        GeoPoint southEast_xy = geoDatum.createXYZ( maxX, minY, 0 );
        GeoPoint southWest_xy = geoDatum.createXYZ( minX, minY, 0 );
        double northLat = MathUtils.max( northWest_xy.getLatitude(), northEast_xy.getLatitude(), southEast_xy.getLatitude(), southWest_xy.getLatitude() );
        double westLon = MathUtils.min( northWest_xy.getLongitude(), northEast_xy.getLongitude(), southEast_xy.getLongitude(), southWest_xy.getLongitude() );
        double southLat = MathUtils.min( northWest_xy.getLatitude(), northEast_xy.getLatitude(), southEast_xy.getLatitude(), southWest_xy.getLatitude() );
        double eastLon = MathUtils.max( northWest_xy.getLongitude(), northEast_xy.getLongitude(), southEast_xy.getLongitude(), southWest_xy.getLongitude() );
        return new Bounds( northLat, westLon, southLat, eastLon );
    }

    /**
     * Each corner is the average of the inverse of two diagonal pixel positions. For the
     * north-west corner these are (-1,-1) and (0,0), which gives the position at pixel -0.5. For
     * the south-east corner they are (width - 1, height - 1) and (width, height), which gives
     * width - 0.5 and height - 0.5.
     */
    public static Bounds getBounds( Projection projection )
    {
        LatLonPoint northWest1 = projection.inverse( -1, -1 );
        LatLonPoint northWest2 = projection.inverse( 0, 0 );
        int width = projection.getWidth();
        int height = projection.getHeight();
        LatLonPoint southEast1 = projection.inverse( width - 1, height - 1 );
        LatLonPoint southEast2 = projection.inverse( width, height );
        double northLat = ( northWest1.getLatitude() + northWest2.getLatitude() ) / 2;
        double westLon = ( northWest1.getLongitude() + northWest2.getLongitude() ) / 2;
        double southLat = ( southEast1.getLatitude() + southEast2.getLatitude() ) / 2;
        double eastLon = ( southEast1.getLongitude() + southEast2.getLongitude() ) / 2;
        return new Bounds( northLat, westLon, southLat, eastLon );
    }

    /**
     * Returns the indexes of the valid tiles in the box from northWest to southEast, with x in the
     * outer loop and y in the inner loop. frame adds a one-tile border, and wrapX or wrapY take
     * the full range on that axis. It returns an empty array if the box is empty or would exceed
     * failSafeMaxTileCount.
     */
    public static long[] getTiles( TileFactoryInfo tileFactoryInfo, int zoom, GeoPosition northWest, GeoPosition southEast, boolean frame, boolean wrapX, boolean wrapY, int failSafeMaxTileCount )
    {
        int tileSize = tileFactoryInfo.getTileSize( zoom );
        int frameWidth = frame ? 1 : 0;
        Point2D pixelNorthWest = GeoUtil.getBitmapCoordinate( northWest, zoom, tileFactoryInfo );
        Point2D pixelSouthEast = GeoUtil.getBitmapCoordinate( southEast, zoom, tileFactoryInfo );
        int mapSize = tileFactoryInfo.getMapWidthInTilesAtZoom( zoom );
        int xMin, xMax;
        if ( wrapX )
        {
            xMin = 0;
            xMax = mapSize - 1;
        }
        else
        {
            xMin = MathUtils.floor( pixelNorthWest.getX() / tileSize ) - frameWidth;
            // A start before the map edge wraps to the last column. With mapSize 4, xMin -1
            // becomes 3; an xMax of 1 then becomes 5, so x runs 3, 4, 5, which is read as columns
            // 3, 0, 1.
            if ( xMin < 0 )
                xMin = mapSize - 1;
            xMax = MathUtils.floor( pixelSouthEast.getX() / tileSize ) + frameWidth;
            // An end left of the start, as when the box crosses the date line, is pushed one map
            // width right, and x % mapSize folds it back below.
            if ( xMax < xMin )
                xMax += mapSize;
        }
        int yMin, yMax;
        if ( wrapY )
        {
            yMin = 0;
            yMax = mapSize - 1;
        }
        else
        {
            yMin = MathUtils.floor( pixelNorthWest.getY() / tileSize ) - frameWidth;
            if ( yMin < 0 )
                yMin = mapSize - 1;
            yMax = MathUtils.floor( pixelSouthEast.getY() / tileSize ) + frameWidth;
            if ( yMax < yMin )
                yMax += mapSize;
        }
        int xCount = xMax - xMin + 1;
        int yCount = yMax - yMin + 1;
        if ( xCount <= 0 || yCount <= 0 )
            return Clasz.longs.emptyArray();
        // The product is taken in long so that large counts cannot overflow int before the limit
        // check.
        if ( 1L * xCount * yCount > failSafeMaxTileCount )
            return Clasz.longs.emptyArray();
        long[] tileIndexes = Clasz.longs.newArray( xCount * yCount );
        int count = 0;
        for ( int x = xMin; x <= xMax; x++ )
            for ( int y = yMin; y <= yMax; y++ )
                if ( GeoUtil.isValidTile( x % mapSize, y % mapSize, zoom, tileFactoryInfo ) )
                {
                    tileIndexes[count++] = (long)mapSize * ( y % mapSize ) + x % mapSize;
                }
        // Invalid tiles are skipped, so the array is trimmed to the number actually filled.
        if ( tileIndexes.length != count )
            tileIndexes = LongArrayUtils.resize( tileIndexes, count );
        return tileIndexes;
    }

    public static File getCacheFile( File cacheRootFolder, TileFactoryInfo tileFactoryInfo, int zoom, long tileIndex )
    {
        return new File( cacheRootFolder, getTileName( tileFactoryInfo, zoom, tileIndex ) );
    }

    /**
     * Splits the index into base-1000 groups, least significant first, then reverses them behind
     * the zoom. The group count comes from the digits of the largest index, mapSize * mapSize - 1.
     * With mapSize 1024 that index has 7 digits, giving 7 / 3 + 1 = 3 groups, so tile 1234567
     * becomes zoom/1/234/567.
     */
    public static String getTileName( TileFactoryInfo tileFactoryInfo, int zoom, long tile )
    {
        List<Object> path = new ArrayList<Object>();
        long rest = tile;
        int mapSize = tileFactoryInfo.getMapWidthInTilesAtZoom( zoom );
        int mapLevels = TextUtils.getNumberOfDigits( (long)mapSize * mapSize - 1 ) / 3 + 1;
        for ( int i = 0; i < mapLevels; i++ )
        {
            path.add( rest % 1000 );
            rest /= 1000;
        }
        // For OpenStreetMapTileFactoryInfo the stored zoom folder is zoom - 2.
        if ( tileFactoryInfo instanceof OpenStreetMapTileFactoryInfo )
            path.add( zoom - 2 );
        else
            path.add( zoom );
        Collections.reverse( path );
        return TextUtils.join( path, '/', '\0' );
    }

    /**
     * Reverses getTileName by walking up from the file until the parent is cacheFolder. Each name
     * is parsed as a base-1000 digit, and the zoom folder is not counted. Every name below the
     * zoom folder must parse as an integer, and cacheFolder must be an ancestor of file.
     */
    public static long getTile( File cacheFolder, File file )
    {
        long result = 0;
        long power = 1;
        File f = file;
        while ( !f.getParentFile().equals( cacheFolder ) )
        {
            result += power * Integer.parseInt( f.getName() );
            power *= 1000;
            f = f.getParentFile();
        }
        return result;
    }

    /**
     * Pixel position of the tile's top-left corner; passing tileX + 1 and tileY + 1 gives its
     * bottom-right corner.
     */
    static Point getTileUpperLeft( int tileX, int tileY, int tileSize )
    {
        return new Point( tileX * tileSize, tileY * tileSize );
    }

    static GeoPosition toGeoPosition( LatLonPoint latLonPoint )
    {
        return new GeoPosition( latLonPoint.getLatitude(), latLonPoint.getLongitude() );
    }

    static LatLonPoint toLatLonPoint( GeoPosition geoPosition )
    {
        return new LatLonPoint( geoPosition.getLatitude(), geoPosition.getLongitude() );
    }

    static OMRect toOMRect( Bounds bounds )
    {
        return new OMRect( bounds.getNorthLat(), bounds.getWestLon(), bounds.getSouthLat(), bounds.getEastLon(), 1 );
    }

    /**
     * Scans from the maximum to the minimum zoom number and returns the first level whose pixel is
     * under about a metre, or narrower than the grid's smallest cell divided by 0.8. For a 0.01°
     * cell, that means a pixel under 0.0125°.
     */
    public static int getMostDetailedZoomLevel( Geometry geometry, TileFactoryInfo tileFactoryInfo )
    {
        double smallestLongitudeWidth = getSmallestCellWidthDegrees( geometry );
        double smallestLatitude = getSmallestLatitude( geometry );
        for ( int zoom = tileFactoryInfo.getMaximumZoomLevel(); zoom >= tileFactoryInfo.getMinimumZoomLevel(); zoom-- )
        {
            // getLongitudeDegreeWidthInPixels is pixels per degree, so its reciprocal is degrees
            // per pixel.
            double longitudeWidth = 1. / tileFactoryInfo.getLongitudeDegreeWidthInPixels( zoom );
            // The width is measured at the latitude nearest the equator, where a degree of
            // longitude spans the most metres, so the metre test is the strictest the grid allows.
            double maxDistance = GeoPointUtils.distanceMeters( smallestLatitude, 0, smallestLatitude, longitudeWidth );
            // stop once a pixel covers less than about a meter
            if ( maxDistance < 1.1 )
                return zoom;
            if ( 0.8 * longitudeWidth < smallestLongitudeWidth )
                return zoom;
        }
        return tileFactoryInfo.getMinimumZoomLevel();
    }

    /**
     * Latitude of smallest magnitude inside the grid: 0 if the grid spans the equator. A grid from
     * -10 to 5 gives 0, and one from 40 to 50 gives 40.
     */
    public static double getSmallestLatitude( Geometry geometry )
    {
        double northLat = geometry.getNorthWest().getLatitude();
        double southLat = geometry.getSouthEast().getLatitude();
        if ( southLat <= 0 && 0 <= northLat )
            return 0;
        return Math.abs( southLat ) < Math.abs( northLat ) ? southLat : northLat;
    }

    public static double getSmallestCellWidthDegrees( Geometry geometry )
    {
        if ( geometry.getType() != GeometryType.REGULAR_GRID )
            throw new UnsupportedOperationException( "geometry.getType() != GeometryType.REGULAR_GRID" );

        GeoDatum geoDatum = geometry.getGeoDatum();
        // For WGS 1984, cell sizes are already in degrees, or in radians for the radians variant,
        // so no projection is needed.
        if ( geoDatum == GeoDatum.WGS_1984 )
            return Math.min( geometry.getCellHeight(), geometry.getCellWidth() );
        if ( geoDatum == GeoDatum.WGS_1984_RADIANS )
            return Math.toDegrees( Math.min( geometry.getCellHeight(), geometry.getCellWidth() ) );

        // For other datums, projects the first two cells of each row to longitude and keeps the
        // smallest difference. The loop steps by cols to reach each row start, and it returns
        // positive infinity for an empty grid.
        EditableGeoPoint p1 = geoDatum.createEditablePoint();
        EditableGeoPoint p2 = geoDatum.createEditablePoint();
        double smallestWidth = Double.POSITIVE_INFINITY;
        int cols = geometry.getCols();
        for ( int i = 0, size = geometry.size() ; i < size; i += cols )
        {
            p1.setXYZ( geometry.getX( i ), geometry.getY( i ), 0 );
            p2.setXYZ( geometry.getX( i + 1 ), geometry.getY( i + 1 ), 0 );
            double width = Math.abs( p1.getLongitude() - p2.getLongitude() );
            if ( width < smallestWidth )
                smallestWidth = width;
        }
        return smallestWidth;
    }

    /**
     * Splits the index back into x = tile % mapSize and y = tile / mapSize; with mapSize 4, tile 6
     * gives x 2, y 1. The bottom-right corner is the top-left corner of the diagonal neighbour.
     */
    public static Bounds getTileExtent( TileFactoryInfo tileFactoryInfo, int tileZoom, long tile )
    {
        int tileSize = tileFactoryInfo.getTileSize( tileZoom );
        int mapSize = tileFactoryInfo.getMapWidthInTilesAtZoom( tileZoom );
        int x = (int)( tile % mapSize );
        int y = (int)( tile / mapSize );
        GeoPosition upperLeft = GeoUtil.getPosition( getTileUpperLeft( x, y, tileSize ), tileZoom, tileFactoryInfo );
        GeoPosition lowerRight = GeoUtil.getPosition( getTileUpperLeft( x + 1, y + 1, tileSize ), tileZoom, tileFactoryInfo );
        return new Bounds( upperLeft.getLatitude(), upperLeft.getLongitude(), lowerRight.getLatitude(), lowerRight.getLongitude() );
    }

    /**
     * Decodes every visible file under cacheFolder/zoom, in the order the search returns them.
     */
    public static long[] getTiles( File cacheFolder, int zoom )
    {
        File folder = new File( cacheFolder, Integer.toString( zoom ) );
        File[] files = FileUtils.searchDirectoryStructure( folder, FileUtils.ALL_VISIBLE_FILES_EXCLUDING_DIRS );
        long[] result = new long[files.length];
        for ( int i = 0; i < files.length; i++ )
            result[i] = getTile( cacheFolder, files[i] );
        return result;
    }

    /**
     * Maps each cached tile to its parent at zoom + 1 by halving x and y. With mapSize 4 and
     * mapSizeUpper 2, tile 7 (x 3, y 1) becomes x 1, y 0, which is index 1. The LongSet merges the
     * up to four children that share a parent.
     */
    public static long[] getLessDetailedTiles( File cacheFolder, TileFactoryInfo tileFactoryInfo, int zoom )
    {
        long[] tiles = getTiles( cacheFolder, zoom );
        LongSet result = new LongSet( 16 );
        int mapSize = tileFactoryInfo.getMapWidthInTilesAtZoom( zoom );
        int mapSizeUpper = tileFactoryInfo.getMapWidthInTilesAtZoom( zoom + 1 );
        for ( long tile : tiles )
        {
            long x = tile % mapSize / 2;
            long y = tile / mapSize / 2;
            result.add( y * mapSizeUpper + x );
        }
        return result.toArray();
    }

    /**
     * Reduces each 2×2 block of the square largePixels, whose side is smallPixelsSize, to one
     * pixel. The results fill a half-size square of smallPixels starting at rowStart and colStart.
     */
    public static void copyDetailedPixels( float[] largePixels, float[] smallPixels, int rowStart, int colStart, int smallPixelsSize )
    {
        int largePixelsSize = smallPixelsSize / 2;
        // The mean is taken over the non-NaN values of the whole input, not per block.
        float average = FloatArrayUtils.sumSkipNaN( largePixels ) / FloatArrayUtils.countNonNaN( largePixels, 0, largePixels.length );
        for ( int y = 0; y < largePixelsSize; y++ )
            for ( int x = 0; x < largePixelsSize; x++ )
            {
                float p11 = largePixels[2 * smallPixelsSize * y + 2 * x];
                float p12 = largePixels[2 * smallPixelsSize * y + 2 * x + 1];
                float p22 = largePixels[smallPixelsSize * ( 2 * y + 1 ) + 2 * x + 1];
                float p21 = largePixels[smallPixelsSize * ( 2 * y + 1 ) + 2 * x];
                float min = (float)MathUtils.min( p11, p12, p22, p21 );
                float max = (float)MathUtils.max( p11, p12, p22, p21 );
                // Keeps whichever block extreme lies farther from the mean, and takes min on a
                // tie. With mean 10 and block 8, 9, 12, 15, max is 5 away and min is 2 away, so 15
                // is kept.
                smallPixels[smallPixelsSize * ( rowStart + y ) + colStart + x] = max - average > average - min ? max : min;
            }
    }
}
