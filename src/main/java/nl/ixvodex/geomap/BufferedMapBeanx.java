/*
 * Shows an OpenMap map as a Swing component that renders its layers into an off-screen image and
 * copies that image to the screen. Runs of consecutive static layers share cached images, which
 * are redrawn only when marked dirty or when a layer's version changes; other layers are repainted
 * on every render pass. When built for GUI use, Swing timers drive wheel zoom, pan animation,
 * selection flashing and busy-label refresh, and a shape locator supplies hover highlights and
 * tooltips. In GUI mode, background threads load layers, update layer caches and fetch slow
 * tooltips, and they share the volatile busy timeouts and the visible-layer array with the event
 * thread. Each instance adds itself to a static registry in its constructor and leaves it only
 * through dispose.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.BufferedMapBean;
import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.LayerEvent;
import com.bbn.openmap.event.NullMouseMode;
import com.bbn.openmap.gui.LayerHandler;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Cylindrical;
import com.bbn.openmap.proj.Gnomonic;
import com.bbn.openmap.proj.LLXYView;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Orthographic;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.util.ColorFactory;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeConsumer;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.VersionProvider;
import nl.ixvodex.util.function.IntConsumer;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.swing.Cursors;
import nl.ixvodex.util.swing.HyperlinkToolTip;
import nl.ixvodex.util.swing.MouseDraggedAdapter;
import nl.ixvodex.util.swing.MouseExitedAdapter;
import nl.ixvodex.util.swing.MouseMovedAdapter;
import nl.ixvodex.util.swing.MousePressedAdapter;
import nl.ixvodex.util.swing.MouseReleasedAdapter;
import nl.ixvodex.util.swing.SwingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only dispose removes an instance from the static registry, so ensureAllDisposed can find any
 * instance that was never disposed.
 */
public class BufferedMapBeanx extends BufferedMapBean implements Disposable {

    /**
     * *****************************************************************************
     * Constants
     * *****************************************************************************
     */

    private static final Logger log = LogManager.getLogger();
    /**
     * Used both to create empty OMRect arrays and to grow the zoomExtents array in addZoomExtent.
     */
    private static final Clasz<OMRect> OM_RECT_CLASZ = Clasz.get(OMRect.class);
    /**
     * Null in a headless environment, so the class can still load without a display; the hotspot
     * at (16, 16) puts the click point in the middle of a 32-pixel cursor image.
     */
    private static final Cursor SELECT_POLYGON_CURSOR = GraphicsEnvironment.isHeadless() ? null : Toolkit.getDefaultToolkit().createCustomCursor(
            Toolkit.getDefaultToolkit().createImage(MapBeanToolBar.class.getResource("icons/select_polygon_cursor.gif")),
            new Point(16, 16), "select_polygon_cursor");
    /**
     * Total duration of a wheel-zoom animation (500 ms); the zoom animation timer divides the
     * remaining time by the measured paint time to choose the step size.
     */
    private static final long ZOOM_NANOS = 500 * 1000 * 1000;
    /**
     * Total duration of a pan animation (one second), used the same way by panTimerActionListener.
     */
    private static final long PAN_NANOS = 1000 * 1000 * 1000;
    /**
     * Copy-on-write list, so repaintAll and ensureAllDisposed can walk it while dispose removes
     * entries from it.
     */
    private static final List<BufferedMapBeanx> INSTANCES = new CopyOnWriteArrayList<>();

    /**
     * Interaction modes passed to setMode; updateMouseMode maps each one to an OpenMap mouse mode
     * or a cursor.
     */
    public static final int NULL_MODE = 0;
    public static final int ZOOM_IN_MODE = 1;
    public static final int ZOOM_OUT_MODE = 2;
    public static final int PAN_MODE = 3;
    public static final int RECTANGLE_SELECT_MODE = 4;
    public static final int LASSO_SELECT_MODE = 5;
    public static final int SKETCH_MODE = 6;

    /**
     * Dashed outline 3 pixels wide with dashes and gaps of 5 pixels each, used for the rectangle
     * and lasso selection outlines.
     */
    static final BasicStroke dashedStroke = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5f}, 0f);

    /**
     * *****************************************************************************
     * Constructors
     * *****************************************************************************
     */

    static {
        MapBean.suppressCopyright = true;
    }

    /**
     * Set by dispose; once true, painting returns at once and a second dispose call does nothing.
     */
    private boolean disposed = false;
    /**
     * When false, the bean only renders off screen: the shape locator, mouse delegator, timers and
     * zoom history stay null, and public methods that need them throw IllegalStateException.
     */
    private final  boolean usedAsGUI;

    /**
     * When true, every layer's fills are painted before any layer's lines, and the static image
     * slots are doubled to hold the second pass.
     */
    private boolean everyLineOnTop = false;
    private GeoDatum geoDatum = null;


    public BufferedMapBeanx() {
        this(true);
    }

    /**
     * Fields with initializers, such as the three background threads, are created before this body
     * runs, but the threads are started only on the GUI path below.
     */
    public BufferedMapBeanx(boolean usedAsGUI) {
        this.usedAsGUI = usedAsGUI;
        // Registered first, so even an instance whose construction stops early is still seen by
        // repaintAll and ensureAllDisposed.
        INSTANCES.add(this);

        zoomExtendsHistory = usedAsGUI ? new Object[MAX_NR_PREVIOUS_ZOOM_EXTENDS] : null;

        // no interaction objects when not used as GUI
        if (!usedAsGUI) {
            shapeLocator = null;
            mouseDelegator = null;
            restartShapeLocatorTimer = null;
            panAnimationTimer = null;
            flashSelectionTimer = null;
            zoomAnimationTimer = null;
            refreshBusyLabelTimer = null;
            return;
        }

        shapeLocator = new ShapeLocator();

        mouseDelegator = new MouseDelegator(this);
        mouseDelegator.setDefaultMouseModes();
        initMouseModes();

        // Polls every 100 ms and restarts the shape locator only once no flash, pan or zoom
        // animation is running; paintChildrenInterruptible starts it after each render.
        restartShapeLocatorTimer = new Timer(100, this::restartShapeLocatorTimeActionListener);
        restartShapeLocatorTimer.setRepeats(true);
        // Ticks every 10 ms, but each tick moves by the remaining distance divided by a step count
        // derived from the measured layer paint time, not by a fixed amount.
        panAnimationTimer = new Timer(10, this::panTimerActionListener);
        panAnimationTimer.setRepeats(true);
        // Toggles selection visibility about three times per second until the two-second flash
        // period set in flashSelection has passed.
        flashSelectionTimer = new Timer(334, this::flashSelectionTimerActionListener);
        flashSelectionTimer.setRepeats(true);
        refreshBusyLabelTimer = new Timer(100, this::refreshBusyTimerActionListener);
        refreshBusyLabelTimer.setRepeats(true);
        zoomAnimationTimer = new Timer(10, this::zoomAnimationTimerActionListener);
        zoomAnimationTimer.setRepeats(true);

        // Every mouse listener is registered only in GUI mode; each handler asserts usedAsGUI.
        addMouseWheelListener(this::mouseWheelListener);

        addMouseMotionListener(new MouseDraggedAdapter(this::mouseDraggedListener));
        addMouseMotionListener(new MouseMovedAdapter(this::mouseMovedListener));

        addMouseListener(new MouseExitedAdapter(this::mouseExitedListener));
        addMouseListener(new MouseReleasedAdapter(this::mouseReleasedListener));
        addMouseListener(new MousePressedAdapter(this::mousePressedListener));

        hyperlinkToolTip.setComponent(this);

        // The tooltip thread is not started here; checkVisibleLayers, setMode and
        // setOptionalToolTipsVisible start it lazily once a visible layer needs background
        // tooltips.
        startBackgroundThreads();

        // Activates the null mouse mode through updateMouseMode, which needs mouseDelegator and
        // the mouse modes set up above.
        setMode(NULL_MODE);
    }

    private void startBackgroundThreads() {
        // Priority 2 is below the normal thread priority of 5, so loading and caching yield to the
        // event dispatch thread.
        loadThread.setPriority(2);
        cacheThread.setPriority(2);
        loadThread.start();
        cacheThread.start();
    }

    /**
     * *****************************************************************************
     * init - configuration
     * *****************************************************************************
     */

    public void init(File dir) {
        // dir may contain a file openmap.properties.
        Propertiesx initProperty = new Propertiesx(dir + "/openmap.properties");
        // Lets the properties file be absent, so a directory without openmap.properties still
        // works; the other init overload asserts that this flag is set.
        initProperty.setMissingAllowed(true);
        init(initProperty, dir);
    }

    /**
     * Reads projection, background colour and layers from the properties, after replacing the
     * %dir% tag with the directory's absolute path and normalising the BitMapLayer spelling.
     */
    public void init(Propertiesx p, File dir) {
        assert p.isMissingAllowed();

        p.replaceTag("%dir%", dir.getAbsolutePath());
        p.replaceTag("BitMapLayer", "BitmapLayer");
        p.trimValues();

        // Init projection.
        String projectionType = p.getProperty("openmap.Projection", "Mercator");
        double scale = TextUtils.parseDouble(p.getProperty("openmap.Scale"));
        double latitude = TextUtils.parseDouble(p.getProperty("openmap.Latitude"));
        double longitude = TextUtils.parseDouble(p.getProperty("openmap.Longitude"));
        // The new projection keeps the current projection's pixel width and height, so calling
        // init on a laid-out bean keeps its size.
        LatLonPoint center = new LatLonPoint(latitude, longitude);
        final Projection bufferedMapBeanxProjection;
        // Mercator and MercatorView both create a Mercator projection, Orthographic and
        // OrthographicView both create Orthographic, and LLXY and EPSG-4326 both create LLXYView;
        // name matching ignores case, and any other name except CADRG throws
        // IllegalArgumentException.
        if (projectionType.equalsIgnoreCase("Mercator")) {
            bufferedMapBeanxProjection = new Mercator(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("MercatorView")) {
            bufferedMapBeanxProjection = new Mercator(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("Orthographic")) {
            bufferedMapBeanxProjection = new Orthographic(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("OrthographicView")) {
            bufferedMapBeanxProjection = new Orthographic(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("LLXY")) {
            bufferedMapBeanxProjection = new LLXYView(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("EPSG-4326")) {
            bufferedMapBeanxProjection = new LLXYView(center, scale, projection.getWidth(), projection.getHeight());
        } else if (projectionType.equalsIgnoreCase("CADRG")) {
            throw new UnsupportedOperationException("CADRG not implemented");
        } else if (projectionType.equalsIgnoreCase("Gnomonic")) {
            bufferedMapBeanxProjection = new Gnomonic(center, scale, projection.getWidth(), projection.getHeight());
        } else {
            throw new IllegalArgumentException("unknown projection " + projectionType);
        }
        // setProjection rebuilds the projection accelerator and shape painter; the setCenter
        // override that follows clears any named or wanted extent and records the result in the
        // zoom history.
        setProjection(bufferedMapBeanxProjection);
        setScale(scale);
        setCenter(new LatLonPoint(latitude, longitude));

        // Init background color.
        String backColor = p.getProperty("openmap.BackgroundColor");
        if (backColor != null) {
            projection.setBackgroundColor(ColorFactory.parseColor(backColor));
        }

        // Init layers.
        LayerHandler layerHandler = new LayerHandler("openmap", p);
        // Every configured layer is first hidden, and then only those returned by getMapLayers are
        // shown, so the others start hidden but stay available.
        Layer[] layers = layerHandler.getLayers();
        Layer[] geoMapLayers = layerHandler.getMapLayers();
        for (Layer layer : layers) {
            layer.setVisible(false);
        }
        for (Layer layer : geoMapLayers) {
            layer.setVisible(true);
        }
        // Replaces the whole layer set in one event instead of adding layers one by one.
        setLayers(new LayerEvent(this, LayerEvent.REPLACE, layers));
    }

    public void setEveryLineOnTop(boolean everyLineOnTop) {
        this.everyLineOnTop = everyLineOnTop;
    }

    /**
     * Returns the first child whose marker matches the name, ignoring case, or null if none
     * matches; every child component is cast to Layer.
     */
    public Layer getLayer(String name) {
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer.getMarker() != null && layer.getMarker().equalsIgnoreCase(name)) return layer;
        }
        return null;
    }

    /**
     * Matches the exact runtime class only, so an instance of a subclass of layerClass is not
     * returned.
     */
    public <T extends Layer> T getLayer(Class<T> layerClass) {
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer.getClass().equals(layerClass)) return (T)layer;
        }
        return null;
    }

    /**
     * <p>
     * If the provided location is within one of the layers, provide
     * the layer in question.</p>
     *
     * @param x horizontal component of the location to query
     * @param y vertical component of the location to query
     * @return the layer with a shape at <code>x</code>,<code>y</code>,
     *         or null if no such layer is located at the point.
     */
    public Layer getLayer(int x, int y) {
        // The shape locator exists only in GUI mode, so off-screen beans reject this query.
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        return shapeLocator.getLayer(x, y);
    }

    /**
     * Passes the lasso shape to the shape locator, which reports each matching shape index of the
     * layer to the consumer.
     */
    void findLassoShapes(Layer layer, Shape shape, IntConsumer<Error> indexConsumer) {
        shapeLocator.findLassoShapes(layer, shape, indexConsumer);
    }

    /**
     * Clearing the zoom extent index and the wanted extent keeps a later resize in setSize from
     * snapping back to an old extent; the new centre is then recorded in the zoom history.
     */
    @Override
    public void setCenter(double latitude, double longitude) {
        currentZoomExtentIndex = -1;
        wantedExtent = null;
        super.setCenter(latitude, longitude);
        addCurrentExtentToHistory();
    }

    @Override
    public void setCenter(LatLonPoint center) {
        currentZoomExtentIndex = -1;
        wantedExtent = null;
        super.setCenter(center);
        addCurrentExtentToHistory();
    }

    @Override
    public void paint(Graphics g) {
        // Skips painting while the projection has no area, for example before the first layout.
        if (projection.getWidth() <= 0 || projection.getHeight() <= 0) return;
        // The base painting order is replaced: no background fill here, because the off-screen
        // image covers the whole area.
        paintComponent(g); // will call paintChildren
        paintBorder(g);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        paintChildren(graphics);
    }

    @Override
    public void paintChildren(Graphics graphics) {
        paintChildrenInterruptible(graphics);
    }

    /**
     * Renders only when needed: otherwise it copies the cached image to the screen, and it repeats
     * the render when a volatile image loses its contents.
     */
    public void paintChildrenInterruptible(Graphics graphics) {
        if (disposed) return;
        // Retrieve graphics configuration
        GraphicsConfiguration configuration = graphics instanceof Graphics2D
                ? ((Graphics2D) graphics).getDeviceConfiguration()
                : null;

        checkVisibleLayers();
        // Decides whether this pass needs accelerated images that support direct XOR drawing; the
        // result is passed into each image.validate call below.
        detectDirectXorRenderingUsed();

        // there is no way to change the transparency of an existing volatile image
        if (projection.getBackgroundColor().getAlpha() != 255
                && image.getTransparency() != Transparency.TRANSLUCENT)
            image = new ImageCache(Transparency.TRANSLUCENT);

        // Paint off screen image to screen
        if ((!repaintDisabledIfLoadOrCacheRequired || zoomAnimationTimer.isRunning() || !isLoadOrCacheRequired()) && needToRenderLayers) {
            // Layers need to be rendered
        } else if (image.validate(projection.getWidth(), projection.getHeight(), configuration, directXorRenderingUsed)) {
            // Reached when no render is due, either because nothing is dirty or because repainting
            // is held back while layers still load or cache, and the cached image is still valid;
            // when validation fails, execution falls through to a full render.
            graphics.drawImage(image.getImage(), 0, 0, this);
            drawBusyLabel(graphics);
            // Contents lost while copying to the screen fall through to a full render instead of
            // leaving a broken frame.
            if (!image.contentsLost())
                return;
        }

        // Cleared before rendering, so a markDirty call from the load thread during this pass sets
        // it again and causes another render.
        needToRenderLayers = false;

        if (usedAsGUI) {
            // The shape locator is stopped and waited for, so it does not work with layers while
            // they are painted; the timer restarts it after this pass.
            restartShapeLocatorTimer.stop();
            shapeLocator.interruptAndWait();
        }

        // Pushes the shared shape painter, time, selection visibility and declutterer into the
        // visible layers before any layer paints.
        updateLayerProperties();

        if (shapePainter != null)
            shapePainter.update();

        // Interrupting the load thread makes its Interruption handler start the drawing timeout,
        // so it loads at once instead of after its one-second sleep.
        if (isLoadOrCacheRequired() && drawingTimeout == Timeout.INFINITE)
            ThreadUtils.interrupt(loadThread);

        // Create off screen bitmap image
        // NOT interruptible
        final int max_iter = 100;
        // At most 101 passes are made: the loop condition checks contentsLost first and only then
        // counts, so one pass plus up to 100 retries.
        int iter = 0;
        do {
            // The declutterer is allocated at the current projection size for each pass and freed
            // in the finally block, even when painting throws.
            declutterer.allocate(projection.getWidth(), projection.getHeight());
            image.validate(projection.getWidth(), projection.getHeight(), configuration, directXorRenderingUsed);
            final Graphics2D offScreenGraphics = image.createGraphics();
            try {
                // A translucent background requires the off-screen image to start fully
                // transparent, or the previous frame would show through.
                if (projection.getBackgroundColor().getAlpha() != 255) {
                    offScreenGraphics.setBackground(ColorUtils.TRANSPARENT_COLOR);
                    offScreenGraphics.clearRect(0, 0, projection.getWidth(), projection.getHeight());
                }

                // When the bottom static image is opaque it covers the whole area, so filling the
                // background first would be wasted.
                final boolean opaque = staticLayersImages.length > 0
                        && staticLayersImages[0] != null
                        && staticLayersImages[0].getTransparency() == Transparency.OPAQUE;
                if (!opaque)
                    drawBackgroundColor(offScreenGraphics);
                // Order matters: layers, then labels, then hover highlight, then the zoom
                // rectangle and selection outlines, each drawn over the previous ones.
                paintLayers(offScreenGraphics);
                offScreenGraphics.setFont(SwingUtils.getScaledDefaultFont());
                paintLabels(offScreenGraphics);
                paintHighlightHotspot(offScreenGraphics);
                paintZoomToRectangle(offScreenGraphics);
                paintRectangleSelectionRectangle(offScreenGraphics);
                paintLassoSelectionRectangle(offScreenGraphics);
            } finally {
                offScreenGraphics.dispose();
                declutterer.free();
            }

            // Draw image to screen
            if (projection.getBackgroundColor().getAlpha() != 255 && graphics instanceof Graphics2D) {
                ((Graphics2D) graphics).setBackground(projection.getBackgroundColor());
                // With a translucent background the screen area is first cleared to the background
                // colour, so the translucent image blends with it and not with old screen
                // contents.
                graphics.clearRect(0, 0, projection.getWidth(), projection.getHeight());
            }
            graphics.drawImage(image.getImage(), 0, 0, this);
            drawBusyLabel(graphics);
        } while (image.contentsLost() && iter++ < max_iter);

        // Counts completed renders; the zoom animation timer waits for this to change before it
        // takes its next step.
        repaintVersion++;
        assert !disposed;
        if (usedAsGUI) restartShapeLocatorTimer.start();
    }

    /**
     * Records the label actually drawn, so the busy-label timer can tell when the text has changed
     * and needs a repaint.
     */
    private void drawBusyLabel(Graphics graphics) {
        String busyLabel = getBusyLabel();
        drawLRText(graphics, busyLabel);
        displayedBusyLabel = busyLabel;
    }

    private String getBusyLabel() {
        // Loading has priority over caching, and caching over drawing; the first expired timeout
        // chooses the label.
        if (loadingTimeout.isExpired()) return "LOADING...";
        if (cachingTimeout.isExpired()) return "CACHING...";
        if (drawingTimeout.isExpired()) return "DRAWING...";
        return null;
    }

    private void drawLRText(Graphics graphics, String text) {
        if (text == null) return;
        SwingUtils.setDefaultTextRenderingHints(graphics);
        LabelPaintUtils.paintTextInBottomRightCorner(graphics, projection.getHeight(), projection.getWidth(), text);
    }


    /**
     * Draws either the shape under the mouse from the shape locator or the shape set through
     * setHighlightedShape, in XOR mode on a copy of the graphics.
     */
    private void paintHighlightHotspot(Graphics2D offScreenGraphics) {
        if (!usedAsGUI) return;
        if (lastIndexColor == -1 && highlightedShapeIndex == -1)
            return;
        // Outside polygon selection mode, a hovered shape without a tooltip gets no highlight
        // unless a shape was set explicitly.
        if (!shapeLocator.isPolygonSelectionMode() && highlightedShapeIndex == -1 && shapeLocator.getToolTip(mouseX, mouseY) == null)
            return;

        // Create a clone of the Graphics2D, which should not affect the off screen graphics
        final Graphics2D highlightGraphics2D = (Graphics2D) offScreenGraphics.create();

        shapePainter.update();
        try {
            // An 8-pixel round stroke makes the highlight outline clearly wider than the shape's
            // own lines.
            highlightGraphics2D.setStroke(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, null, 0f));
            highlightGraphics2D.setXORMode(PredefinedColor.MAP_SELECTION_HIGHLIGHT_ALTERNATE.getColor());

            shapePainter.resetDonutImageContentsLostFlag();
            // With no explicit highlight the shape under the mouse is painted; an explicit
            // highlight is painted only while selectionVisible, so flashing hides it on every
            // other tick.
            if (highlightedLayer == null) {
                shapeLocator.paintShape(highlightGraphics2D, mouseX, mouseY, PredefinedColor.MAP_SELECTION_HIGHLIGHT.getColor(), PredefinedColor.MAP_SELECTION_HIGHLIGHT.getColor());
            } else if (selectionVisible) {
                if (highlightedLayer instanceof ShapePainterConsumer) {
                    ShapePainterConsumer shapePainterConsumer = (ShapePainterConsumer) highlightedLayer;
                    if (shapePainter != null)
                        shapePainterConsumer.setShapePainter(shapePainter);
                }
                highlightedLayer.paintShape(highlightGraphics2D, highlightedShapeIndex, PredefinedColor.MAP_SELECTION_HIGHLIGHT.getColor(), PredefinedColor.MAP_SELECTION_HIGHLIGHT.getColor(), null);
            }
            // A lost donut image means the highlight may be incomplete, so the main image is
            // marked dirty to force a render.
            if (shapePainter.isDonutImageContentsLost())
                image.markDirty();
        } finally {
            highlightGraphics2D.dispose();
        }

    }

    /**
     * Returns the highest transparency of the background colour and all visible layers that report
     * one; with the java.awt constants OPAQUE 1, BITMASK 2 and TRANSLUCENT 3, one translucent
     * layer makes the result translucent.
     */
    private int getTransparency() {
        int transparency = projection.getBackgroundColor().getTransparency();
        for (Layer v : visibleLayers)
            if (v instanceof Transparency) {
                int layerTransparency = ((Transparency) v).getTransparency();
                if (layerTransparency > transparency) transparency = layerTransparency;
            }
        return transparency;
    }

    private void paintLayers(Graphics2D offScreenGraphics) {
        long startTime = System.nanoTime();

        int transparency = getTransparency();
        // The temporary image cannot change transparency, so it is replaced whenever the required
        // level differs.
        if (temporaryImage.getTransparency() != transparency)
            temporaryImage = new ImageCache(transparency);

        // In every-line-on-top mode layers are painted twice: first every layer without lines,
        // then every layer with lines only, so all lines stay above all fills. The second pass
        // uses the upper half of staticLayersImages, starting at visibleLayers.length.
        if (everyLineOnTop) {
            // The fill pass returns the last static image it drew, so the line pass can skip that
            // image if its first slot shares it.
            ImageCache lastStaticLayerImage = paintLayers(offScreenGraphics, true, false, null, 0);
            if (shapePainter.isDonutImageContentsLost()) return;
            paintLayers(offScreenGraphics, false, true, lastStaticLayerImage, visibleLayers.length);
        } else {
            paintLayers(offScreenGraphics, true, true, null, 0);
        }
        // A lost donut image ends the pass early; the image was already marked dirty, so the
        // timing below is not recorded for an incomplete paint.
        if (shapePainter.isDonutImageContentsLost()) return;

        // remember the paint duration when painting took more than 10 ms
        double scale = projection.getScale();
        // The paint time is recorded only when scale or centre changed since the last measurement
        // and the paint took over 10 ms; it sets animation step counts, for example 50 ms gives
        // 500 / 50 + 1 = 11 zoom steps.
        LatLonPoint center = projection.getCenter();
        if (scale != layersPaintScale || !center.equals(layersPaintCenter)) {
            long paintLayersNanos = System.nanoTime() - startTime;
            if (paintLayersNanos > 10 * 1000 * 1000) {
                layersPaintNanos = paintLayersNanos;
                layersPaintScale = scale;
                layersPaintCenter = center;
            }
        }
    }

    /**
     * Labels are painted after all layers, so no layer fill covers them; setLabelsVisible(false)
     * turns off the labels of every layer.
     */
    private void paintLabels(Graphics2D offScreenGraphics) {
        if (!labelsVisible) return;
        for (Layer v : visibleLayers)
            if (v instanceof LabelPainter) {
                LabelPainter labelPainter = (LabelPainter) v;
                if (labelPainter.isLabelsVisible())
                    labelPainter.paintLabels(offScreenGraphics);
            }
    }

    /**
     * Paints visible layers bottom to top, painting dynamic layers directly and copying each
     * shared static image once; returns the last static image drawn, or null when something was
     * lost and the image was marked dirty.
     */
    private ImageCache paintLayers(Graphics2D offScreenGraphics, boolean paintFill, boolean paintLine, ImageCache lastStaticLayerImage, int start) {
        // Paint layers
        Layer[] visibleLayers = this.visibleLayers;
        for (int i = 0; i < visibleLayers.length; i++) {
            final Layer v = visibleLayers[i];
            // Layers that do not implement LayerPainter are skipped, because paintLayer casts
            // every layer it is given to LayerPainter.
            if (!(v instanceof LayerPainter)) continue;

            ImageCache staticImage = staticLayersImages[start + i];
            // A null slot marks a dynamic layer; after painting it, lastStaticLayerImage is reset
            // so the next static group's image is drawn on top of it.
            if (staticImage == null) {
                shapePainter.resetDonutImageContentsLostFlag();
                paintLayer(v, offScreenGraphics, paintFill, paintLine);
                if (shapePainter.isDonutImageContentsLost()) {
                    image.markDirty();
                    return null;
                }
                if (v instanceof LayerVolatileImageContentsLost && ((LayerVolatileImageContentsLost) v).isVolatileImageContentsLost()) {
                    image.markDirty();
                    return null;
                }
                lastStaticLayerImage = null;
                continue;
            }

            // Consecutive static layers share one image, which was drawn when the first of them
            // was reached.
            if (lastStaticLayerImage == staticImage) continue;

            // process static image
            validateStaticLayersImage(staticImage, offScreenGraphics.getDeviceConfiguration());
            lastStaticLayerImage = staticImage;
            offScreenGraphics.drawImage(lastStaticLayerImage.getImage(), 0, 0, this);
            if (lastStaticLayerImage.contentsLost()) {
                image.markDirty();
                return null;
            }
        }
        return lastStaticLayerImage;
    }

    /**
     * Uses a non-short-circuit &, so the image is always validated and the version check always
     * runs; the image is redrawn if either fails.
     */
    private void validateStaticLayersImage(ImageCache staticImage, GraphicsConfiguration configuration) {
        // Create off-screen image
        if (staticImage.validate(projection.getWidth(), projection.getHeight(), configuration) & validateStaticLayerVersions(staticImage))
            return; // No need to redraw

        // Draw
        shapePainter.resetDonutImageContentsLostFlag();

        // there is no way to change the transparency of an existing volatile image
        final boolean opaque = staticImage.getTransparency() == Transparency.OPAQUE;

        // An opaque static image gets the background colour, while others are cleared to
        // transparent so layers below them show through.
        final Graphics2D offScreenGraphics = staticImage.createGraphics();
        try {
            if (opaque)
                drawBackgroundColor(offScreenGraphics);
            else {
                offScreenGraphics.setBackground(ColorUtils.TRANSPARENT_COLOR);
                offScreenGraphics.clearRect(0, 0, projection.getWidth(), projection.getHeight());
            }

            // Paint static layers
            if (everyLineOnTop) {
                // In line-on-top mode the same image is painted with fills from the first half of
                // the slots and then with lines from the second half.
                paintStaticLayers(staticImage, true, false, 0, offScreenGraphics);
                paintStaticLayers(staticImage, false, true, visibleLayers.length, offScreenGraphics);
            } else {
                paintStaticLayers(staticImage, true, true, 0, offScreenGraphics);
            }
        } finally {
            offScreenGraphics.dispose();
        }
    }

    /**
     * Paints only the layers whose slot refers to this image, and records each layer's version
     * after painting it (0 for layers without a version).
     */
    private void paintStaticLayers(ImageCache staticImage, boolean paintFill, boolean paintLine, int start, Graphics2D offScreenGraphics) {
        Layer[] visibleLayers = this.visibleLayers;
        for (int i = 0; i < visibleLayers.length; i++) {
            if (staticLayersImages[start + i] != staticImage) continue;
            Layer v = visibleLayers[i];
            paintLayer(v, offScreenGraphics, paintFill, paintLine);
            // Stops and marks the static image dirty, so a later render redraws it instead of
            // keeping a partial image.
            if (shapePainter.isDonutImageContentsLost()) {
                staticImage.markDirty();
                return;
            }
            staticLayersVersions[start + i] = v instanceof VersionProvider ? ((VersionProvider) v).getVersion() : 0;
        }
    }

    /**
     * Returns false as soon as one layer in this image has a version that differs from the one
     * recorded when it was painted.
     */
    private boolean validateStaticLayerVersions(ImageCache staticImage) {
        Layer[] visibleLayers = this.visibleLayers;
        for (int i = 0; i < staticLayersImages.length; i++) {
            if (staticLayersImages[i] != staticImage) continue;
            // The modulo maps second-half slots back to their layer: with 3 visible layers, slot 4
            // is layer 1.
            Layer v = visibleLayers[i % visibleLayers.length];
            if (!(v instanceof VersionProvider)) continue;
            int version = ((VersionProvider) v).getVersion();
            if (staticLayersVersions[i] != version) return false;
        }
        return true;
    }

    /**
     * The XOR layer gets the accelerated image only for the length of the paint, and the temporary
     * image is handed over and taken back in the same way.
     */
    private void paintLayer(Component c, Graphics2D offScreenGraphics, boolean paintFill, boolean paintLine) {
        if (!c.isVisible()) return;
        XorRendering r = c instanceof XorRendering ? (XorRendering) c : null;
        if (r != null) r.setAcceleratedImage(image.getAcceleratedImage());

        TemporaryImageConsumer temporaryImageConsumer = c instanceof TemporaryImageConsumer
                ? (TemporaryImageConsumer) c
                : null;
        // The temporary image is validated only for layers that ask for it, at the current
        // projection size.
        boolean useTemporaryImage = temporaryImageConsumer != null && temporaryImageConsumer.isTemporaryImageRequired();

        if (useTemporaryImage) {
            temporaryImage.validate(projection.getWidth(), projection.getHeight(), getGraphicsConfiguration());
            temporaryImageConsumer.setTemporaryImage(temporaryImage);
        }


        LayerPainter painter = (LayerPainter) c;
        // Off-screen beans have no background threads, so a first paint with no fill and no lines
        // lets the layer prepare, and then caching and loading run here synchronously.
        if (!usedAsGUI) {
            painter.paint(offScreenGraphics, false, false); // init layer - call paint to allow perform preparation when asynchronous painting used
            cacheLayer(c);
            loadLayer(c);
            // What was loaded may show that the temporary image is needed, e.g. for labels along lines.
            if (!useTemporaryImage && temporaryImageConsumer != null && temporaryImageConsumer.isTemporaryImageRequired()) {
                useTemporaryImage = true;
                temporaryImage.validate(projection.getWidth(), projection.getHeight(), getGraphicsConfiguration());
                temporaryImageConsumer.setTemporaryImage(temporaryImage);
            }
        }

        painter.paint(offScreenGraphics, paintFill, paintLine);

        // Clears the reference again, so the layer keeps no accelerated image between paints.
        if (r != null) r.setAcceleratedImage(null);


        if (useTemporaryImage) {
            // Lost temporary image contents mean the layer's drawing may be incomplete, so the
            // main image is marked dirty.
            if (temporaryImage.contentsLost())
                image.markDirty();
            temporaryImageConsumer.setTemporaryImage(null);
        }
    }

    /**
     * Returns true when the layer needs no more caching or when caching failed; a 500 ms timeout
     * starts the busy-label timer so CACHING shows only if caching lasts longer.
     */
    private boolean cacheLayer(Component c) {
        if (!(c instanceof CachedLayer)) return true;
        CachedLayer cachedLayer = (CachedLayer) c;
        try {
            if (!cachedLayer.isUpdateCacheRequired()) return true;
            if (usedAsGUI && cachingTimeout == Timeout.INFINITE && c.isVisible()) {
                cachingTimeout = Timeout.start(500);
                refreshBusyLabelTimer.start();
            }
            cachedLayer.updateCache();
            return !cachedLayer.isUpdateCacheRequired();
        } catch (Exception e) {
            log.error(e);
            c.setVisible(false);
            return true;
        }
    }

    /**
     * Returns true when at least one load ran; in GUI mode each load step marks the bean dirty and
     * repaints, so partial results appear while loading goes on.
     */
    private boolean loadLayer(Component c) {
        if (!(c instanceof LoadableLayer)) return false;
        LoadableLayer l = (LoadableLayer) c;
        try {
            if (!l.isLoadRequired()) return false;
            if (usedAsGUI && drawingTimeout == Timeout.INFINITE) {
                drawingTimeout = Timeout.start(500);
                refreshBusyLabelTimer.start();
            }
            // Loads repeatedly until the layer reports that no more loading is required.
            do {
                l.load();
                if (usedAsGUI) {
                    if (c instanceof StaticLayer && ((StaticLayer) c).isStatic())
                        markStaticLayersDirty();
                    markDirty();
                    repaint();
                    Thread.yield();
                }
            } while (l.isLoadRequired());
            return true;
        } catch (Exception e) {
            // An interruption is passed on to loadRunnable's handler instead of being logged as a
            // layer failure that hides the layer.
            ThreadUtils.checkInterrupted();
            log.error(e);
            c.setVisible(false);
            return false;
        }
    }

    /**
     * Walks children from last to first and sets only visible layers; hidden layers get these
     * values once they become visible and the next render runs.
     */
    private void updateLayerProperties() {
        for (int i = getComponentCount() - 1; i >= 0; --i) {
            Component c = getComponent(i);
            if (!c.isVisible()) continue;

            if (c instanceof ShapePainterConsumer) {
                ShapePainterConsumer shapePainterConsumer = (ShapePainterConsumer) c;
                if (shapePainter != null) shapePainterConsumer.setShapePainter(shapePainter);
            }
            if (c instanceof TimeConsumer)
                ((TimeConsumer) c).setTime(time);
            if (c instanceof SelectionLayer)
                ((SelectionLayer) c).setSelectionVisible(selectionVisible);
            if (c instanceof DecluttererConsumer)
                ((DecluttererConsumer) c).setDeclutterer(declutterer);
        }
    }

    /*
     * Zoom Extends
     */

    private final static int MAX_NR_PREVIOUS_ZOOM_EXTENDS = 100;
    /**
     * Ring buffer of 100 history entries, each either an Integer index into zoomExtents or an
     * OMRect; null slots are unused.
     */
    private final Object[] zoomExtendsHistory;
    /**
     * -1 means the history is empty; otherwise it is the slot of the current view.
     */
    private int zoomExtendHistoryIndex = -1;

    /**
     * Steps back one slot, wrapping from slot 0 to the last slot; an empty slot there leaves the
     * view unchanged.
     */
    public void gotoPreviousProjectionBackward() {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        if (zoomExtendHistoryIndex == -1) return;
        moveToHistoryZoomExtent((zoomExtendHistoryIndex == 0 ? zoomExtendsHistory.length : zoomExtendHistoryIndex) - 1);
    }

    /**
     * Steps forward one slot, wrapping from the last slot to slot 0.
     */
    public void gotoPreviousProjectionForward() {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        if (zoomExtendHistoryIndex == -1) return;
        moveToHistoryZoomExtent(zoomExtendHistoryIndex == zoomExtendsHistory.length - 1 ? 0 : zoomExtendHistoryIndex + 1);
    }

    /**
     * An Integer entry restores that named extent and its index; an OMRect entry restores a free
     * extent and clears the index.
     */
    private void moveToHistoryZoomExtent(int historyIndex) {
        assert usedAsGUI;
        Object historyExtent = zoomExtendsHistory[historyIndex];
        if (historyExtent == null) return;
        zoomExtendHistoryIndex = historyIndex;
        // clear wanted extent
        wantedExtent = null;
        final OMRect oldExtent;
        if (historyExtent instanceof Integer) {
            Integer extendIndex = (Integer) historyExtent;
            oldExtent = zoomExtents[extendIndex];
            currentZoomExtentIndex = extendIndex;
        } else {
            oldExtent = (OMRect) historyExtent;
            currentZoomExtentIndex = -1;
        }
        shapeLocator.interrupt();
        // Goes through setExtent, not setProjection or setCenter, so moving through the history
        // does not add a new history entry.
        setExtent(oldExtent, true, false);
    }


    /**
     * *****************************************************************************
     * Mouse Handling
     * *****************************************************************************
     */

    public void markShapeLocationsDirty() {
        // Marks the shape locator's data dirty and interrupts its current work.
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        shapeLocator.markDirty();
        shapeLocator.interrupt();
    }

    /**
     * Builds a new accelerator and shape painter only for a new projection object; animations pass
     * the same object each step and keep them.
     */
    @Override
    public void setProjection(Projection bufferedMapBeanxProjection) {
        Arguments.require.notNull(bufferedMapBeanxProjection);

        if (bufferedMapBeanxProjection != projection || shapePainter == null) {
            // Cylindrical projections get their own accelerator; every other projection uses the
            // azimuth accelerator.
            projectionAccelerator = bufferedMapBeanxProjection instanceof Cylindrical
                    ? new CylindricalProjectionAccelerator((Cylindrical) bufferedMapBeanxProjection)
                    : new AzimuthProjectionAccelerator(bufferedMapBeanxProjection);
            shapePainter = new ShapePainter(projectionAccelerator);
            if (usedAsGUI)
                shapeLocator.setShapePainter(shapePainter);
        }

        // clear default extend index
        currentZoomExtentIndex = -1;
        wantedExtent = null;
        if (usedAsGUI) shapeLocator.interrupt();
        // set projection
        super.setProjection(bufferedMapBeanxProjection);

        // Rapid calls during an animation fall inside addCurrentExtentToHistory's one-second
        // window and so overwrite a single history slot.
        addCurrentExtentToHistory();
    }

    /**
     * Asks the projection accelerator whether the multipoint is probably inside the current view.
     */
    public boolean isShapeProbablyVisible(GeoMultiPoint geoMultiPoint) {
        return projectionAccelerator.isShapeProbablyVisible(geoMultiPoint);
    }

    /**
     * *****************************************************************************
     * Zoom Handling
     * *****************************************************************************
     */

    public void setZoomRectangle(OMRect zoomToRectangle) {
        // Stores the rectangle to outline and forces a render; the wanted extent is cleared, so a
        // resize does not reapply an old extent.
        this.zoomToRectangle = zoomToRectangle;
        needToRenderLayers = true;
        wantedExtent = null;
        repaint();
    }

    /**
     * Limits a single wheel event to 10 notches in either direction.
     */
    private static final int MAX_WHEEL_ROTATION = 10;
    private LatLonPoint destinationCenter = null;
    private double destinationScale = 0.0;
    private OMRect zoomToRectangle = null;

    public Polygon getRectangleSelectionPolygon() { return rectangleSelectionPolygon; }
    /**
     * Setting null removes the dashed outline on the next render.
     */
    public void setRectangleSelectionPolygon(Polygon rectangleSelectionPolygon) {
        this.rectangleSelectionPolygon = rectangleSelectionPolygon;
        needToRenderLayers = true;
        repaint();
    }

    public GeneralPath getLassoSelectionGeneralPath() { return lassoSelectionGeneralPath; }
    public void setLassoSelectionGeneralPath(GeneralPath lassoSelectionGeneralPath) {
        this.lassoSelectionGeneralPath = lassoSelectionGeneralPath;
        needToRenderLayers = true;
        repaint();
    }

    /**
     * Computes the target view by applying the extent without firing a change, then restores the
     * old scale and centre and animates to the target.
     */
    public void zoomTo(OMRect rectangle) {
        double old = projection.getScale();
        LatLonPoint oldCenter = projection.getCenter();

        zoomToRectangle = rectangle;
        setExtent(rectangle, false, true);

        // animate to new projection.
        double zoomNew = projection.getScale();
        LatLonPoint centerNew = projection.getCenter();
        projection.setScale(old);
        projection.setCenter(oldCenter);
        animateToProjection(zoomNew, centerNew);
    }

    /**
     * Uses the pan timer for a combined pan and zoom; if it is already running, only the
     * destination changes and the running animation moves toward it.
     */
    public void animateToProjection(double scale, LatLonPoint animationDestinationCenter) {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        scale = fixScale(scale);
        shapeLocator.interrupt();
        selectionVisible = false;
        flashSelectionTimer.stop();
        zoomAnimationTimer.stop();
        destinationScale = scale;
        destinationCenter = animationDestinationCenter;
        if (panAnimationTimer.isRunning()) return;
        doPanAnimation = true;
        flashSelectionAfterAnimation = false;
        animationStartTimeNanos = System.nanoTime();
        panAnimationTimer.setInitialDelay(0);
        panAnimationTimer.start();
    }

    /**
     * Changes less than one second after the previous one overwrite the current slot, so a whole
     * animation ends up as one history entry; later changes move to the next slot, wrapping after
     * 100.
     */
    private void addCurrentExtentToHistory() {
        if (!usedAsGUI) return;
        if (zoomExtendHistoryIndex == -1)
            zoomExtendHistoryIndex = 0;
        else if (System.currentTimeMillis() - zoomExtendsHistoryModifiedTime > 1000) {
            zoomExtendHistoryIndex = zoomExtendHistoryIndex == zoomExtendsHistory.length - 1
                    ? 0
                    : zoomExtendHistoryIndex + 1;
        }
        // A named extent is stored as its index, so going back restores the index as well as the
        // area.
        zoomExtendsHistory[zoomExtendHistoryIndex] = currentZoomExtentIndex == -1
                ? getExtent()
                : currentZoomExtentIndex;
        zoomExtendsHistoryModifiedTime = System.currentTimeMillis();
    }

    protected void paintZoomToRectangle(Graphics2D g) {
        if (zoomToRectangle == null)
            return; // no zoom to rectangle set.
        // Projects the north-west and south-east corners to pixels; the outline is drawn without
        // the dashed stroke.
        Point pointUpLeft = projection.forward(zoomToRectangle.getNorthLat(), zoomToRectangle.getWestLon());
        Point pointLoRight = projection.forward(zoomToRectangle.getSouthLat(), zoomToRectangle.getEastLon());
        g.setColor(PredefinedColor.SELECTION_BORDER.getColor());
        g.drawRect(pointUpLeft.x, pointUpLeft.y, pointLoRight.x - pointUpLeft.x, pointLoRight.y - pointUpLeft.y);
    }

    protected void paintRectangleSelectionRectangle(Graphics2D g) {
        if (rectangleSelectionPolygon == null)
            return; // no rectangle to draw.
        g.setColor(PredefinedColor.SELECTION_BORDER.getColor());
        Stroke stroke = g.getStroke();
        g.setStroke(dashedStroke);
        g.draw(rectangleSelectionPolygon);
        g.setStroke(stroke);
    }

    protected void paintLassoSelectionRectangle(Graphics2D g) {
        if (lassoSelectionGeneralPath == null)
            return; // no lasso to draw.
        g.setColor(PredefinedColor.SELECTION_BORDER.getColor());
        Stroke stroke = g.getStroke();
        g.setStroke(dashedStroke);
        g.draw(lassoSelectionGeneralPath);
        g.setStroke(stroke);
    }

    public void setExtent(OMRect extent) {
        setExtent(extent, true, true);
    }

    public void setExtent(OMRect extent, boolean mayChangeProjection) {
        setExtent(extent, mayChangeProjection, true);
    }

    /**
     * Records the extent as wanted, so setSize can reapply it, and fits the projection to it.
     */
    public void setExtent(OMRect extent, boolean mayChangeProjection, boolean clearCurrentExtendIndex) {
        // Save desired extent
        wantedExtent = extent;
        // Clear current extent index
        if (clearCurrentExtendIndex)
            currentZoomExtentIndex = -1;
        // Get current extent
        OMRect oldExtent = getExtent();

        // Set projection to desired extent
        OpenMapUtils.setExtent(projection, extent);

        // Let the zoom layer adjust the scale
        double scale = fixScale(projection.getScale());
        // The scale is raised to at least fixScale's minimum, and a visible zoom layer may adjust
        // it with zero steps.
        checkVisibleLayers();
        if (zoomLayer != null)
            scale = zoomLayer.zoom(0, scale);
        projection.setScale(scale);

        // Projection update is not allowed
        if (!mayChangeProjection) return;

        // Get extent after projection update
        OMRect newExtent = getExtent();
        // the new extent may differ from the requested one
        boolean changed = oldExtent.getNorthLat() != newExtent.getNorthLat()
                || oldExtent.getSouthLat() != newExtent.getSouthLat()
                || oldExtent.getWestLon() != newExtent.getWestLon()
                || oldExtent.getEastLon() != newExtent.getEastLon();

        // Compares the old and new corners exactly and fires a projection change only when one
        // differs, which avoids a needless render.
        if (!changed) return;
        fireProjectionChanged();
    }

    /**
     * Repeats getVisibleLayers' selection but compares on the fly against the stored bottom-to-top
     * array, walking it from its end.
     */
    private boolean areVisibleLayersChanged() {
        Layer[] visibleLayers = this.visibleLayers;
        if (visibleLayers == null) return true;
        int index = visibleLayers.length - 1;
        boolean opaque = false;

        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (!layer.isVisible()) continue;
            // Below the first opaque static layer, found from child 0 onward, only shape-painter
            // consumers and layers with visible labels are kept, because the opaque layer hides
            // everything else.
            if (!opaque
                    || layer instanceof ShapePainterConsumer
                    || isLabelsVisible(layer))  {
                if (index == -1) return true;    // added layer
                if (visibleLayers[index--] != layer) return true; // removed layer or layers moved (every even layer on top)
                if (!opaque && isOpaque(layer)) opaque = true;
            }
        }
        // Entries still left mean that some previously visible layers are gone.
        return index != -1; // removed layer
    }

    private boolean isLabelsVisible(Layer layer) {
        if (!labelsVisible) return false;
        if (!(layer instanceof LabelPainter)) return false;
        LabelPainter labelPainter = (LabelPainter) layer;
        return labelPainter.isLabelsVisible();
    }

    /**
     * Compares, in order, the labelled layers among the stored visible layers with the stored
     * label array.
     */
    private boolean areVisibleLayerLabelsChanged() {
        Layer[] visibleLayerLabels = this.visibleLayerLabels;
        Layer[] visibleLayers = this.visibleLayers;
        int i = 0;
        for (Layer layer : visibleLayers)
            if (layer instanceof LabelPainter && ((LabelPainter) layer).isLabelsVisible()) {
                if (i >= visibleLayerLabels.length) return true;  // added layer
                if (visibleLayerLabels[i++] != layer) return true; // removed layer or layers moved (every even layer on top)
            }
        return i != visibleLayerLabels.length; // removed layer
    }

    /**
     * Only a static layer that reports OPAQUE hides the layers below it.
     */
    private static boolean isOpaque(Component c) {
        if (!(c instanceof StaticLayer)) return false;
        StaticLayer staticLayer = (StaticLayer) c;
        if (!staticLayer.isStatic()) return false;
        return staticLayer.getTransparency() == Transparency.OPAQUE;
    }

    /**
     * One slot per visible layer, doubled in line-on-top mode; null for dynamic layers, and one
     * shared image per run of consecutive static layers.
     */
    private ImageCache[] staticLayersImages = ImageCache.clasz.emptyArray();
    /**
     * Version of each layer when it was last painted into its static image; parallel to
     * staticLayersImages.
     */
    private int[] staticLayersVersions = Clasz.ints.emptyArray();
    /**
     * Every shared static image is redrawn on its next validation.
     */
    public void markStaticLayersDirty() {
        for (ImageCache staticLayersImage : staticLayersImages)
            if (staticLayersImage != null)
                staticLayersImage.markDirty();

    }

    /**
     * Recomputes the visible layers, fires listeners when the set or its labels changed, and
     * rebuilds static image slots when needed.
     */
    private void checkVisibleLayers() {
        boolean changed = areVisibleLayersChanged();
        // The short-circuit keeps the label comparison from running on the first call, while the
        // stored arrays are still null.
        boolean labelsChanged = changed || areVisibleLayerLabelsChanged();
        if (changed || labelsChanged) {
            visibleLayersVersion++;
            visibleLayersChangedListeners.fire(this);
        }

        this.visibleLayers = getVisibleLayers();
        this.visibleLayerLabels = getVisibleLayerLabels();
        Layer[] visibleLayers = this.visibleLayers;
        // Example: 3 visible layers need 6 slots in line-on-top mode and 3 otherwise.
        int length = everyLineOnTop ? 2 * visibleLayers.length : visibleLayers.length;
        if (!changed && !labelsChanged && staticLayersImages.length == length) return; // no changes
        if (staticLayersImages.length != length) {
            staticLayersImages = new ImageCache[length];
            staticLayersVersions = new int[length];
        }
        needToRenderLayers = true;
        // The second half continues from the last image of the first half, so a static top layer
        // and a static first layer of the second pass share one image.
        ImageCache volatileImage = createStaticLayerImages(null, 0);
        if (everyLineOnTop) {
            createStaticLayerImages(volatileImage, visibleLayers.length);
        }

        if (usedAsGUI)
            shapeLocator.setLayers(getLayers());

        // The loop keeps the last zoom layer in bottom-to-top order, which is the topmost one.
        this.zoomLayer = null;
        for (Layer layer : visibleLayers)
            if (layer instanceof ZoomLayer) this.zoomLayer = (ZoomLayer) layer;

        // Checks isAlive before starting, because a Thread can be started only once.
        if (isTooltipThreadRequired() && !toolTipThread.isAlive())
            toolTipThread.start();
    }

    /**
     * Assigns images to slots: for static A, static B, dynamic C, static D the slots are img1,
     * img1, null, img2; a new image is created after each dynamic layer.
     */
    private ImageCache createStaticLayerImages(ImageCache volatileImage, int offset) {
        boolean first = offset == 0;
        int transparency = Math.max(Transparency.BITMASK, getTransparency());
        Layer[] visibleLayers = this.visibleLayers;
        for (int i = 0; i < visibleLayers.length; i++) {
            final Layer v = visibleLayers[i];
            boolean staticLayer = v instanceof StaticLayer && ((StaticLayer) v).isStatic();
            if (staticLayer) {
                // Only a static bottom layer with an opaque background gets an opaque image; every
                // other image is at least BITMASK.
                if (volatileImage == null)
                    volatileImage = new ImageCache(first && projection.getBackgroundColor().getAlpha() == 255 ? Transparency.OPAQUE : transparency);
            } else
                volatileImage = null;
            staticLayersImages[offset + i] = volatileImage;
            first = false;
        }
        return volatileImage;
    }


    /**
     * Returns layers in reverse child order, bottom to top.
     */
    public Layer[] getLayers() {
        List<Layer> layers = new ArrayList<>(getComponentCount());
        for (int i = getComponentCount() - 1; i >= 0; i--)
            layers.add((Layer) getComponent(i));
        return layers.toArray(new Layer[layers.size()]);
    }

    private Layer[] visibleLayers = null;
    /**
     * Children are read from index 0, the top layer because it is painted last; the list is then
     * reversed into painting order.
     */
    public Layer[] getVisibleLayers() {
        List<Layer> result = new ArrayList<>(getComponentCount());
        boolean opaque = false;
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            final Layer layer = (Layer) getComponent(i);
            if (!layer.isVisible()) continue;
            if (!opaque
                    || layer instanceof ShapePainterConsumer
                    || isLabelsVisible(layer)) {
                result.add(layer);
                if (!opaque && isOpaque(layer)) opaque = true;
            }
        }
        Layer[] layers = result.toArray(new Layer[result.size()]);
        ObjectArrayUtils.reverse(layers);
        return layers;
    }

    /**
     * Incremented whenever the set of visible layers or labelled layers changes.
     */
    private int visibleLayersVersion = 0;

    public int getVisibleLayersVersion() {
        return visibleLayersVersion;
    }

    private Layer[] visibleLayerLabels = null;
    /**
     * Returns null until checkVisibleLayers has stored a visible-layer array.
     */
    public Layer[] getVisibleLayerLabels() {
        Layer[] visibleLayers = this.visibleLayers;
        if (visibleLayers == null) return null;
        List<Layer> result = new ArrayList<>(visibleLayers.length);
        for (Layer visibleLayer : visibleLayers)
            if (visibleLayer instanceof LabelPainter && ((LabelPainter) visibleLayer).isLabelsVisible())
                result.add(visibleLayer);
        return result.toArray(new Layer[result.size()]);
    }

    public int getMode() {
        return mode;
    }

    /**
     * The mode is stored even off screen, but only GUI beans update the shape locator and mouse
     * mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (!usedAsGUI) return;
        boolean lassoMode = mode == LASSO_SELECT_MODE || mode == RECTANGLE_SELECT_MODE;
        shapeLocator.setLassoMode(lassoMode);

        updateMouseMode();


        // The selection modes need fresh shape locations, so the locator is marked dirty and
        // restarted, and background tooltips may be needed.
        if (!lassoMode) return;

        markShapeLocationsDirty();
        restartShapeLocatorTimer.start();
        if (isTooltipThreadRequired() && !toolTipThread.isAlive())
            toolTipThread.start();
    }

    /**
     * The ID strings must match the IDs of the mouse modes added in initMouseModes; SKETCH_MODE
     * only changes the cursor.
     */
    private void updateMouseMode() {
        assert usedAsGUI;
        switch (mode) {
            case NULL_MODE:
                mouseDelegator.setActiveMouseModeWithID(NullMouseMode.modeID);
                if (shapeLocator.isPolygonSelectionMode())
                    setCursor(SELECT_POLYGON_CURSOR);
                // The wait cursor is set after the polygon cursor, so it wins while loading lasts
                // longer than its timeout.
                if (loadingTimeout.isExpired())
                    setCursor(Cursors.ARROW_WAIT);
                break;
            case ZOOM_IN_MODE:
                mouseDelegator.setActiveMouseModeWithID("Zoomtrue");
                break;
            case ZOOM_OUT_MODE:
                mouseDelegator.setActiveMouseModeWithID("Zoomfalse");
                break;
            case PAN_MODE:
                mouseDelegator.setActiveMouseModeWithID("Pan");
                break;
            case RECTANGLE_SELECT_MODE:
                mouseDelegator.setActiveMouseModeWithID("RectangleSelect");
                break;
            case LASSO_SELECT_MODE:
                mouseDelegator.setActiveMouseModeWithID("LassoSelect");
                break;
            case SKETCH_MODE:
                setCursor(Cursors.SKETCH);
                break;
        }
    }

    // Zoom Extends

    private void initMouseModes() {
        // Registers the extra mouse modes that updateMouseMode activates by ID.
        mouseDelegator.addMouseMode(new PanMouseMode());
        mouseDelegator.addMouseMode(new ZoomMouseMode(true));
        mouseDelegator.addMouseMode(new ZoomMouseMode(false));
        mouseDelegator.addMouseMode(new RectangleSelectMouseMode());
        mouseDelegator.addMouseMode(new LassoSelectMouseMode());
    }

    private int zoomExtentCount = 0;
    private String[] zoomExtentIds = Clasz.strings.emptyArray();
    private String[] zoomExtentNames = Clasz.strings.emptyArray();
    private OMRect[] zoomExtents = OM_RECT_CLASZ.emptyArray();

    /**
     * Grows the three parallel arrays by one and appends; the first extent added becomes the
     * default used by zoomToDefaultExtent.
     */
    public void addZoomExtent(String zoomExtentId, String zoomExtentName, OMRect zoomExtent) {
        zoomExtentIds = Clasz.strings.ensureCapacity(zoomExtentIds, zoomExtentCount + 1);
        zoomExtentNames = Clasz.strings.ensureCapacity(zoomExtentNames, zoomExtentCount + 1);
        zoomExtents = OM_RECT_CLASZ.ensureCapacity(zoomExtents, zoomExtentCount + 1);
        zoomExtentIds[zoomExtentCount] = zoomExtentId;
        zoomExtentNames[zoomExtentCount] = zoomExtentName;
        zoomExtents[zoomExtentCount] = zoomExtent;
        zoomExtentCount++;
        newZoomExtentListeners.fire(zoomExtent);
    }

    public void zoomToDefaultExtent() {
        if (zoomExtentCount == 0)
            return;
        zoomToExtent(0);
    }

    /**
     * Linear search over the used part of the arrays; -1 when no ID is equal.
     */
    public int getExtentIndex(String extentId) {
        for (int i = 0, n = zoomExtentCount; i < n; i++)
            if (zoomExtentIds[i].equals(extentId)) return i;
        return -1;
    }

    public void zoomToExtent(int index) {
        // Check index is ok
        Arguments.require.inRange(0, zoomExtentCount - 1, index);
        // Nothing to do if already at this zoom extent
        if (currentZoomExtentIndex == index) return;
        // Change current zoom extend index
        currentZoomExtentIndex = index;
        // The current index is set before setExtent, which is told not to clear it.
        OMRect zoomExtent = zoomExtents[index];
        // Interrupt shape locator and set extent
        if (usedAsGUI)
            shapeLocator.interrupt();
        setExtent(zoomExtent, true, false);
        // Cleared after setExtent, so a resize reapplies the named extent by index instead of as a
        // wanted extent.
        wantedExtent = null;
        // Add to history if GUI
        if (usedAsGUI) addCurrentExtentToHistory();
    }

    /**
     * Index of the named extent currently shown, or -1 for a free view.
     */
    private int currentZoomExtentIndex = -1;
    /**
     * Extent that setSize reapplies after a resize when no named extent is current.
     */
    private OMRect wantedExtent = null;
    private long zoomExtendsHistoryModifiedTime = 0;
    public int getCurrentZoomExtendIndex() {return currentZoomExtentIndex;}
    public int getZoomExtentCount() {return zoomExtentCount;}
    /**
     * The default extent is the first added; with none added this throws instead of returning
     * null.
     */
    public OMRect getDefaultZoomExtent() {
        if (zoomExtentCount == 0)
            throw new IllegalStateException("Default zoom extent not set.");
        return zoomExtents[0];
    }
    public String getZoomExtentId(int index) {return zoomExtentIds[index];}
    public String getZoomExtentName(int index) {return zoomExtentNames[index];}
    /**
     * History entries may be indices into the removed arrays, so the history is cleared along with
     * them.
     */
    public void removeAllZoomExtents() {
        zoomExtendHistoryIndex = -1;
        currentZoomExtentIndex = -1;
        if (usedAsGUI)
            Arrays.fill(zoomExtendsHistory, null);
        zoomExtentCount = 0;
        zoomExtentIds = Clasz.strings.emptyArray();
        zoomExtentNames = Clasz.strings.emptyArray();
        zoomExtents = OM_RECT_CLASZ.emptyArray();
    }

    /**
     * Builds the extent from the projection's upper-left and lower-right corners.
     */
    public OMRect getExtent() {
        Projection p = super.getProjection();
        LatLonPoint ul = p.getUpperLeft();
        LatLonPoint lr = p.getLowerRight();
        return new OMRect(ul.getLatitude(), ul.getLongitude(), lr.getLatitude(), lr.getLongitude(), 1);
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public void setGeoDatum(GeoDatum geoDatum) {
        this.geoDatum = geoDatum;
    }

    /**
     * Removes the instance from the registry and disposes its layers before stopping the threads,
     * waiting up to 10 seconds, and then stops timers and frees images.
     */
    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        hyperlinkToolTip.dispose();
        INSTANCES.remove(this);
        disposeLayers();
        Timeout timeout = Timeout.start(10 * 1000);
        ThreadUtils.stop(timeout, cacheThread, loadThread, toolTipThread);
        if (usedAsGUI) {
            panAnimationTimer.stop();
            flashSelectionTimer.stop();
            zoomAnimationTimer.stop();
            restartShapeLocatorTimer.stop();
            refreshBusyLabelTimer.stop();
            shapeLocator.dispose();
        }

        image.clear();
        for (ImageCache v : staticLayersImages) if (v != null) v.clear();
        if (shapePainter != null) shapePainter.dispose();
        setDoubleBuffered(false);
    }

    /**
     * Disposes only layers that implement Disposable; they stay children of the bean.
     */
    public void disposeLayers() {
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer instanceof Disposable)
                ((Disposable) layer).dispose();
        }
    }

    private boolean directXorRenderingUsed = false;
    /**
     * True when a visible layer uses direct XOR rendering, or when a hover highlight will be
     * drawn; the second test matches the conditions in paintHighlightHotspot.
     */
    private void detectDirectXorRenderingUsed() {
        directXorRenderingUsed = false;
        for (Layer visibleLayer : visibleLayers)
            if (visibleLayer instanceof XorRendering && ((XorRendering) visibleLayer).isDirectXorRenderingUsed()) {
                directXorRenderingUsed = true;
                return;
            }
        if (!usedAsGUI) return;
        if (lastIndexColor == -1) return;

        if (!shapeLocator.isPolygonSelectionMode() && shapeLocator.getToolTip(mouseX, mouseY) == null)
            return;
        directXorRenderingUsed = true;
    }

    @Override
    public void removeAll() {
        // Layers are disposed before removal, so removed layers do not keep their resources.
        disposeLayers();
        super.removeAll();
    }


    /*
     * Zoom in/out with wheel
     */

    private void mouseWheelListener(MouseWheelEvent ev) {
        // Zooms around the mouse position, animating unless a paint is too slow, in which case it
        // jumps straight to the target scale.
        assert usedAsGUI;
        flashSelectionTimer.stop();
        panAnimationTimer.stop();
        selectionVisible = true;
        shapeLocator.interruptAndWait();

        int wheelRotation = ev.getWheelRotation();

        if (wheelRotation > MAX_WHEEL_ROTATION) wheelRotation = MAX_WHEEL_ROTATION;
        if (wheelRotation < -MAX_WHEEL_ROTATION) wheelRotation = -MAX_WHEEL_ROTATION;

        wantedExtent = null;

        // While an animation runs, a new notch continues from its target scale, so quick notches
        // add up.
        double newScale = zoomAnimationTimer.isRunning()
                ? destinationScale
                : projection.getScale();
        final double zoomLayerScale;
        if (zoomLayer == null) zoomLayerScale = newScale;
        else zoomLayerScale = zoomLayer.zoom(-wheelRotation, newScale);
        if (zoomLayerScale != newScale)
            destinationScale = zoomLayerScale;
        else {
            // With no zoom layer adjustment, one notch down multiplies the scale by 1.2 and one
            // notch up by 0.8.
            newScale = newScale * (1.0 + 2 * wheelRotation / (double) MAX_WHEEL_ROTATION);
            destinationScale = newScale;
        }

        // restrict min/max scale of the zoom
        if (destinationScale > projection.getMaxScale()) {
            // Clamped to the projection's limits, so an extreme notch count still gives a usable
            // scale.
            destinationScale = projection.getMaxScale();
        }
        if (destinationScale < projection.getMinScale()) {
            destinationScale = projection.getMinScale();
        }

        mouseCursorPoint = ev.getPoint();
        // The geographic point under the cursor stays fixed while zooming; zoomTo reads it.
        mouseLatLon = projection.inverse(mouseCursorPoint);
        if (zoomAnimationTimer.isRunning()) return;
        // Example: 120 ms paints give 500 / 120 + 1 = 5 steps, fewer than 6, so the zoom jumps;
        // 100 ms paints give 6 steps and animate.
        boolean firstRepaintOnly = SystemUtils.isRemoteDesktopOrCitrix() || (int) (ZOOM_NANOS / layersPaintNanos) + 1 < 6;
        if (firstRepaintOnly) {
            zoomTo(destinationScale);
        } else {
            animationStartTimeNanos = System.nanoTime();
            zoomAnimationTimer.start();
        }
    }


    /**
     * *****************************************************************************
     * Tooltips / Toolstrips / Mouse- and LabelPainter
     * *****************************************************************************
     */

    private final ShapeLocator shapeLocator;
    /**
     * lastIndexColor is the shape locator's index colour under the mouse, or -1 when the mouse is
     * over nothing or outside the bean.
     */
    private int mouseX = -1, mouseY = -1, lastIndexColor = -1;
    /**
     * Shape set through setHighlightedShape; when null, the hover highlight follows the mouse.
     */
    private IndexShapePainter highlightedLayer = null;
    private int highlightedShapeIndex = -1;

    // restart shape locators painting threads
    // when no flashing, panning or zooming is going on
    private final Timer restartShapeLocatorTimer;
    /**
     * Waits until flashing and both animations have stopped, then stops itself and restarts the
     * shape locator.
     */
    private void restartShapeLocatorTimeActionListener(ActionEvent event) {
        assert usedAsGUI;
        if (flashSelectionTimer.isRunning()) return;
        if (panAnimationTimer.isRunning()) return;
        if (zoomAnimationTimer.isRunning()) return;
        restartShapeLocatorTimer.stop();
        shapeLocator.restart();
    }

    /**
     * Forces every registered bean, static images included, to render again.
     */
    public static void repaintAll() {
        for (int i = 0; i < INSTANCES.size(); i++) {
            BufferedMapBeanx instance = INSTANCES.get(i);
            instance.markDirty();
            instance.markStaticLayersDirty();
            instance.repaint();
        }
    }

    /**
     * One shared tooltip instance, handed out by createToolTip and hidden by setToolTipText.
     */
    private final HyperlinkToolTip hyperlinkToolTip = new HyperlinkToolTip();

    private int mode = NULL_MODE;
    /**
     * Mode to restore when the right button is released after a right-button pan.
     */
    private int oldMode = NULL_MODE;
    private ShapePainter shapePainter = null;
    private ProjectionAccelerator projectionAccelerator = null;
    /**
     * Starts at 100 ns and is replaced only by paint times over 10 ms; it is never zero, so the
     * step divisions are defined.
     */
    private long layersPaintNanos = 100;
    private double layersPaintScale = 0.0;
    /**
     * Centre of the last timed paint; with layersPaintScale it stops repeated timing of the same
     * view.
     */
    private LatLonPoint layersPaintCenter = new LatLonPoint();


    /**
     * Written on the event thread and read by the tooltip thread as the point to query.
     */
    private Point mouseCursorPoint = null;
    /**
     * Set by getDefaultToolTipText to ask the tooltip thread for a background query, which clears
     * it when it reads it.
     */
    private final AtomicBoolean toolTipLoading = new AtomicBoolean(false);
    /**
     * Written after toolTipText, so a reader that sees the new point through the volatile read
     * also sees the new text.
     */
    private volatile Point toolTipPoint = null;
    private volatile String toolTipText = null;
    private LatLonPoint mouseLatLon = null;

    /**
     * *****************************************************************************
     * Mouse Events
     * *****************************************************************************
     */

    private void mouseExitedListener(MouseEvent ev) {
        // Clears the hover highlight only when something was highlighted.
        assert usedAsGUI;
        if (-1 == lastIndexColor) return;
        lastIndexColor = -1;
        markDirty();
        repaint();
    }

    private void mouseReleasedListener(MouseEvent ev) {
        assert usedAsGUI;
        // Any right-button release restores the mode saved when the button was pressed.
        if (!SwingUtilities.isRightMouseButton(ev)) return;
        setMode(oldMode);
        oldMode = NULL_MODE;
    }

    private void mousePressedListener(MouseEvent ev) {
        assert usedAsGUI;

        // Any press ends flashing and pan animation; a right press, or any press in pan mode,
        // saves the mode and switches to panning.
        stopFlashSelection();
        stopPanAnimation();
        if (!SwingUtilities.isRightMouseButton(ev) && mode != PAN_MODE) return;
        oldMode = mode;
        mode = PAN_MODE;
        updateMouseMode();
    }

    private void mouseDraggedListener(MouseEvent e) {
        assert usedAsGUI;
        // Dragging ends flashing and pan animation, so they do not fight the user's pan.
        stopFlashSelection();
        stopPanAnimation();
    }

    private void mouseMovedListener(MouseEvent e) {
    	assert usedAsGUI;
        mouseCursorPoint = e.getPoint();
        // During animations only the cursor point is updated, to avoid recomputing tooltips and
        // highlights every frame.
        if (zoomAnimationTimer.isRunning() || panAnimationTimer.isRunning()) return;
        stopFlashSelection();
        mouseX = e.getX();
        mouseY = e.getY();
        setToolTipText(getDefaultToolTipText(e));
        int indexColor = shapeLocator.getIndexColor(mouseX, mouseY);
        // A render is requested only when the mouse moves onto a different shape.
        if (indexColor == lastIndexColor) return;
        lastIndexColor = indexColor;
        highlightedLayer = null;
        highlightedShapeIndex = -1;
        markDirty();
        repaint();
    }

    /**
     * Tries the shape locator first, then each visible layer in bottom-to-top order, skipping
     * optional tooltips when they are hidden and skipping background layers, and finally the
     * background tooltip result.
     */
    public String getDefaultToolTipText(MouseEvent e) {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        if (everyToolTipOptional && !isOptionalToolTipsVisible()) return null;
        String tip = shapeLocator.getToolTip(e.getX(), e.getY());
        if (tip != null) return tip;

        checkVisibleLayers();

        // Query layers
        for (Layer v : visibleLayers) {
            if (v instanceof OptionalToolTips && !shapeLocator.isOptionalToolTipsVisible()) continue;
            if (v instanceof BackgroundToolTips && ((BackgroundToolTips) v).isQueryToolTipInBackground()) continue;
            if (v instanceof CoverageLayer && !shapeLocator.isOptionalToolTipsVisible()) continue;
            tip = v.getToolTipText(e);
            if (tip != null) return tip;
        }

        // Background tooltips not required
        if (!isTooltipThreadRequired()) return null;

        Point loadedPoint = toolTipPoint;
        Point cursorPoint = mouseCursorPoint;
        if (loadedPoint != null && cursorPoint != null && loadedPoint.equals(cursorPoint)) {
            // Return loaded value if matches current
            return toolTipText;
        }
        // Set before the proximity check, so even a reused result near the cursor is refreshed for
        // the exact point.
        toolTipLoading.set(true);
        // Within 5 pixels the older result is shown instead of Loading..., which avoids flicker
        // during small moves.
        if (loadedPoint != null && cursorPoint != null && loadedPoint.distance(cursorPoint) < 5) {
            // Return loaded value if very close to current
            return toolTipText;
        }
        return "Loading...";
    }

    /**
     * Asks the shape locator which shape of the given layer is at the pixel.
     */
    public int getShapeIndex(IndexColorPainter indexColorSelectableLayer, int x, int y) {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        return shapeLocator.getShapeIndex(indexColorSelectableLayer, x, y);
    }

    /**
     * The projection is cloned, but the zoom extent arrays are assigned, so both beans hold the
     * same arrays; only Cloneable or Duplicable layers are copied.
     */
    public void copyTo(BufferedMapBeanx mapBean) {
        mapBean.setProjection(getProjection().makeClone());
        mapBean.setBackground(getBackground());
        mapBean.geoDatum = geoDatum;
        mapBean.zoomExtentCount = zoomExtentCount;
        mapBean.zoomExtentIds = zoomExtentIds;
        mapBean.zoomExtents = zoomExtents;
        mapBean.zoomExtentNames = zoomExtentNames;
        mapBean.everyLineOnTop = everyLineOnTop;
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer instanceof Cloneable || layer instanceof Duplicable)
                mapBean.add((Layer) ObjectUtils.clone(layer));
        }
    }

    /**
     * Forces a full render on the next paint and stops the shape locator's current work.
     */
    public void markDirty() {
        if (usedAsGUI) shapeLocator.interrupt();
        needToRenderLayers = true;
    }

    public void setRepaintDisabledIfLoadOrCacheRequired(boolean repaintDisabledIfLoadOrCacheRequired) {
        this.repaintDisabledIfLoadOrCacheRequired = repaintDisabledIfLoadOrCacheRequired;
        // Repaints at once when re-enabling repaint, or when nothing still needs loading or
        // caching, and a render is pending.
        if ((!repaintDisabledIfLoadOrCacheRequired || !isLoadOrCacheRequired()) && needToRenderLayers)
            repaint();
    }

    @Override
    protected void fireProjectionChanged() {
        // Returns while no projection has been set through setProjection, because the accelerator
        // does not exist yet.
        if (projectionAccelerator == null) return;
        // A view change always turns off the repaint hold, so the new view is drawn even while
        // layers still load.
        repaintDisabledIfLoadOrCacheRequired = false;
        projectionAccelerator.markDirty();
        if (usedAsGUI) {
            shapeLocator.interrupt();
            shapeLocator.markDirty();
            shapeLocator.updateDimension(getProjection().getWidth(), getProjection().getHeight());
        }
        super.fireProjectionChanged();
        needToRenderLayers = true;
        markStaticLayersDirty();
        super.repaint();
    }

    /**
     * Sleeps a second between idle checks; while a drawing timeout runs it loops without sleeping
     * and loads the layers again.
     */
    private final Thread loadThread = ThreadUtils.newThread(this::loadRunnable, "_BufferMapBean load thread");
    private void loadRunnable() {
        // Wait for component to become visible
        assert usedAsGUI;
        do {
            try {
                if (drawingTimeout != Timeout.INFINITE)
                    ThreadUtils.checkInterrupted();
                else {
                    ThreadUtils.sleep(1000);
                    if (!isShowing()) continue;
                }

                // Component lists are read on the event thread, so the loop gets a consistent
                // snapshot of the children.
                List<Layer> layers = getLayersFromEDT();
                if (layers.isEmpty()) continue;
                boolean updated = false;
                for (Layer l : layers)
                    if (l != null && loadLayer(l))
                        updated = true;

                // Loading goes on while anything loads; the first pass with no update ends the
                // busy state and repaints to remove the label.
                if (updated || drawingTimeout == Timeout.INFINITE) continue;

                drawingTimeout = Timeout.INFINITE;
                repaint();
            } catch (Interruption ignore) {
                // After dispose the interruption ends the thread; otherwise it means load now, so
                // the drawing timeout and busy-label timer start.
                if (disposed) return;
                drawingTimeout = Timeout.start(500);
                refreshBusyLabelTimer.start();
            }
        } while (true);
    }

    private final Thread cacheThread = ThreadUtils.newThread(this::cacheRunnable, "_BufferMapBean cache thread");
    /**
     * Every 100 ms, while showing, updates layer caches; when a caching timeout runs and every
     * relevant layer is cached, the timeout ends and the bean repaints.
     */
    private void cacheRunnable() {
        assert usedAsGUI;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ThreadUtils.sleep(100);
                if (!isShowing()) continue;
                List<Layer> layers = getLayersFromEDT();
                boolean updated = cacheLayers(layers);
                if (cachingTimeout != Timeout.INFINITE && updated) {
                    cachingTimeout = Timeout.INFINITE;
                    repaint();
                    Thread.yield();
                }
            } catch (Interruption ignore) {
                return;
            }
        }
    }

    private List<Layer> getLayersFromEDT() {
        List<Layer> layers = new ArrayList<>();
        SwingUtils.invokeAndWait(() -> {
            int componentCount = getComponentCount();
            for (int i = 0; i < componentCount; i++)
                layers.add((Layer) getComponent(i));
        });
        return layers;
    }

    /**
     * Applies the same opaque cutoff as getVisibleLayers but keeps any label painter; returns true
     * only if every considered layer is fully cached or hidden.
     */
    private boolean cacheLayers(List<Layer> layers) {
        boolean updated = true;
        boolean opaque = false;
        for (int i = 0, n = layers.size(); i < n; i++) {
            Component layer = layers.get(i);
            if (!opaque
                    || layer instanceof ShapePainterConsumer
                    || layer instanceof LabelPainter) {
                // cacheLayer is called first, so even hidden layers above the cutoff get their
                // caches updated.
                updated &= cacheLayer(layer) || !layer.isVisible();
                if (layer.isVisible() && !opaque && isOpaque(layer)) opaque = true;
            }
        }

        return updated;
    }

    private final Thread toolTipThread = ThreadUtils.newThread(this::toolTipRunnable, "_BufferMapBean tooltip thread");
    /**
     * Once a second, and only when asked, computes the background tooltip off the event thread and
     * then posts a synthetic mouse move so the event thread shows the result.
     */
    private void toolTipRunnable() {
        assert usedAsGUI;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ThreadUtils.sleep(1000);
                if (!toolTipLoading.getAndSet(false)) continue;
                Point p = mouseCursorPoint;
                if (p == null) continue;
                toolTipText = getBackgroundToolTip(p);
                toolTipPoint = p;
                // The synthetic move at the same point runs mouseMovedListener again, where
                // getDefaultToolTipText finds a matching toolTipPoint.
                EventQueue.invokeLater(() -> processMouseMotionEvent(new MouseEvent(this, MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false, MouseEvent.NOBUTTON)));
            } catch (Interruption e) {
                return;
            }
        }
    }

    /**
     * Queries only layers that answer tooltips in the background, in bottom-to-top order,
     * returning the first non-null answer.
     */
    private String getBackgroundToolTip(Point p) {
        assert !ThreadUtils.isEventDispatchThread();
        assert usedAsGUI;
        if (everyToolTipOptional && !isOptionalToolTipsVisible()) return null;
        Layer[] visibleLayers = this.visibleLayers;
        if (visibleLayers == null) return null;
        // Query layers
        MouseEvent e = new MouseEvent(this, 0, 0, 0, p.x, p.y, 0, false, MouseEvent.NOBUTTON);
        for (Layer v : visibleLayers) {
            if (v instanceof OptionalToolTips && !shapeLocator.isOptionalToolTipsVisible()) continue;
            if (v instanceof BackgroundToolTips && ((BackgroundToolTips) v).isQueryToolTipInBackground()) {
                String tip = v.getToolTipText(e);
                if (tip != null) return tip;
            }
        }
        return null;
    }



    /**
     * Also sets zoomLayer as a side effect; optional background tooltips count only while optional
     * tooltips are shown or a selection mode is active.
     */
    private boolean isTooltipThreadRequired() {
        if (!usedAsGUI || visibleLayers == null) return false;
        for (Layer v : visibleLayers) {
            if (v instanceof ZoomLayer)
                zoomLayer = (ZoomLayer) v;
            if (v instanceof BackgroundToolTips && ((BackgroundToolTips) v).isQueryToolTipInBackground())
                if (!(v instanceof OptionalToolTips) || shapeLocator.isOptionalToolTipsVisible() || mode == LASSO_SELECT_MODE || mode == RECTANGLE_SELECT_MODE)
                    return true;
        }
        return false;
    }


    private final Timer panAnimationTimer;
    private final Timer flashSelectionTimer;
    private final Timer zoomAnimationTimer;
    private final Timer refreshBusyLabelTimer;

    private long animationStartTimeNanos = 0;
    /**
     * Volatile because the event thread writes it during rendering and the timers compare against
     * it.
     */
    private volatile int repaintVersion = 0;
    private int animationRepaintVersion = 0;
    /**
     * False means the next pan tick jumps straight to the destination without animation.
     */
    private boolean doPanAnimation = false;
    private boolean flashSelectionAfterAnimation = false;

    /**
     * Pans just far enough to bring newCenter into view with a 50-pixel margin, and then flashes
     * the selection.
     */
    public void startPanAnimation(LatLonPoint newCenter, int initialDelay) {
        zoomAnimationTimer.stop();
        panAnimationTimer.stop();
        destinationCenter = getEnsureVisibleCenter(newCenter);
        destinationScale = projection.getScale();

        // The point is already visible, so there is nothing to pan and only the flash runs.
        if (getCenter().equals(destinationCenter)) {
            flashSelection(initialDelay);
            return;
        }

        Point p = projection.forward(destinationCenter);
        int panX = p.x - projection.getWidth() / 2;
        int panY = p.y - projection.getHeight() / 2;

        // Animates only targets less than one view width and height away; farther ones jump to
        // newCenter itself on the first tick.
        doPanAnimation = Math.abs(panX) < projection.getWidth()
                  && Math.abs(panY) < projection.getHeight();
        flashSelectionAfterAnimation = true;
        if (!doPanAnimation) destinationCenter = newCenter;

        panAnimationTimer.setInitialDelay(initialDelay);
        panAnimationTimer.start();
        // The start time includes the initial delay, so the full second of animation begins when
        // the timer first fires.
        animationStartTimeNanos = System.nanoTime() + initialDelay * 1000L * 1000L;
    }


    public void stopPanAnimation() {
        panAnimationTimer.stop();
        // Stopping also drops the zoom rectangle outline.
        zoomToRectangle = null;
    }

    public boolean isPanningOrZooming() {
        // Right-button panning counts, but a pan mode chosen on purpose, where oldMode also
        // becomes PAN_MODE, does not.
        return zoomAnimationTimer.isRunning() || panAnimationTimer.isRunning() || mode == PAN_MODE && oldMode != PAN_MODE;
    }

    public void stopFlashSelection() {
        flashSelectionTimer.stop();
        // Nothing to undo when the selection is visible and no explicit highlight is set, so no
        // repaint happens.
        if (selectionVisible && highlightedLayer == null) return;
        needToRenderLayers = true;
        selectionVisible = true;
        highlightedLayer = null;
        highlightedShapeIndex = -1;
        repaint();
    }

    /**
     * Each tick moves by the remaining distance divided by the number of paints that fit in the
     * remaining time; for example 600 ms left with 200 ms paints gives 4 steps, a quarter of the
     * way.
     */
    private void panTimerActionListener(ActionEvent evt) {
        assert usedAsGUI;
        if (!doPanAnimation) {
            panAnimationTimer.stop();
            zoomToRectangle = null;
            // The jump goes through setCenter, so it is recorded in the zoom history.
            setCenter(destinationCenter);
            if (flashSelectionAfterAnimation) flashSelection(0);
            zoomAnimationTimer.stop();
            return;
        }
        long interval = Math.max(0, PAN_NANOS - (System.nanoTime() - animationStartTimeNanos));
        int nbrSteps = SystemUtils.isRemoteDesktopOrCitrix() ? 1 : (int) (interval / layersPaintNanos) + 1;
        if (nbrSteps == 1) {
            // The last animation pan step
            zoomAnimationTimer.stop();
            // The last step sets the exact destination, so rounding in earlier steps does not
            // leave an offset.
            projection.setCenter(destinationCenter);
            projection.setScale(destinationScale);
            doPanAnimation = false;
            zoomToRectangle = null;
            if (flashSelectionAfterAnimation) flashSelection(0);
        } else {
            // Update current center and scale
            // Pan to destinationCenter
            LatLonPoint center = projection.getCenter();
            double latitude = center.getLatitude() + (destinationCenter.getLatitude() - center.getLatitude()) / nbrSteps;
            double longitude = center.getLongitude() + (destinationCenter.getLongitude() - center.getLongitude()) / nbrSteps;
            LatLonPoint newCenter = new LatLonPoint(latitude, longitude);
            projection.setCenter(newCenter);
            // Zoom to destinationScale section
            double scale = projection.getScale() + (destinationScale - projection.getScale()) / nbrSteps;
            projection.setScale(scale);
        }

        // Passing the same projection object only resets extent state, records history and fires
        // the change, without rebuilding the accelerator.
        setProjection(projection);
    }

    // Toggle the object selection
    private void flashSelectionTimerActionListener(ActionEvent evt) {
        // Toggles visibility each tick, and after 2 seconds stops with the selection visible.
        assert usedAsGUI;
        needToRenderLayers = true;
        if (System.currentTimeMillis() - startFlashSelection > 2000) {
            flashSelectionTimer.stop();
            selectionVisible = true;
        } else
            selectionVisible = !selectionVisible;
        repaint();
    }

    /**
     * Restarts the 2-second flash period after the given delay in milliseconds.
     */
    public void flashSelection(int initialDelay) {
        startFlashSelection = System.currentTimeMillis();
        flashSelectionTimer.setInitialDelay(initialDelay);
        flashSelectionTimer.start();
    }

    /**
     * Takes a step only after the previous step has been rendered, so scale changes never run
     * ahead of painting.
     */
    private void zoomAnimationTimerActionListener(ActionEvent evt) {
        assert usedAsGUI;
        // Check last repaint of animation is done
        if (animationRepaintVersion == repaintVersion)
            return;
        // Number of steps
        int steps = (int) (Math.max(0, ZOOM_NANOS - (System.nanoTime() - animationStartTimeNanos)) / layersPaintNanos) + 1;
        // Example: 300 ms left with 100 ms paints gives 4 steps, so the scale moves a quarter of
        // the remaining gap; one step lands on the target and stops the timer.
        double newScale;
        if (steps == 1) {
            zoomAnimationTimer.stop();
            newScale = destinationScale;
        } else
            newScale = projection.getScale() + (destinationScale - projection.getScale()) / steps;
        animationRepaintVersion = repaintVersion;
        zoomTo(newScale);
    }

    private void refreshBusyTimerActionListener(ActionEvent actionEvent) {
        // getBusyLabel returns only string literals or null, so a reference comparison is enough
        // to notice a change.
        if (displayedBusyLabel != getBusyLabel()) repaint();
        if (loadingTimeout.isExpired()) updateMouseMode();
        // The timer keeps running until all three busy timeouts are idle again.
        if (loadingTimeout != Timeout.INFINITE) return;
        if (drawingTimeout != Timeout.INFINITE) return;
        if (cachingTimeout != Timeout.INFINITE) return;
        refreshBusyLabelTimer.stop();
    }

    private long startFlashSelection = 0;
    private boolean selectionVisible = true;
    private Polygon rectangleSelectionPolygon = null;
    private GeneralPath lassoSelectionGeneralPath = null;

    /**
     * Keeps mouseLatLon, set by the wheel handler, fixed on screen: the centre moves toward it by
     * 1 − new/old; halving the scale moves it halfway.
     */
    private void zoomTo(double scale) {
        scale = fixScale(scale);
        LatLonPoint newCenter = projection.getCenter();
        double scaleRatios = 1.0 - (scale / projection.getScale());
        double diffLat = mouseLatLon.getLatitude() - newCenter.getLatitude();
        double diffLon = mouseLatLon.getLongitude() - newCenter.getLongitude();
        // Wraps the longitude difference into the range −180 to 180, so 350 becomes −10 and the
        // centre moves the short way.
        if (diffLon > 180) diffLon -= 360;
        if (diffLon < -180) diffLon += 360;
        newCenter.setLatitude(newCenter.getLatitude() + diffLat * scaleRatios);
        newCenter.setLongitude(newCenter.getLongitude() + diffLon * scaleRatios);
        projection.setScale(scale);
        projection.setCenter(newCenter);
        needToRenderLayers = true;
        setProjection(projection);
    }

    public boolean isOptionalToolTipAvailable() {
        // With every tooltip optional, the option counts as available whatever the layers say.
        if (everyToolTipOptional) return true;
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer instanceof OptionalToolTips && ((OptionalToolTips) layer).isToolTipAvailable())
                return true;
        }
        return false;
    }

    /**
     * True if any child index-colour layer takes part in polygon selection.
     */
    public boolean isAnyLayerUsedForPolygonSelection() {
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            Layer layer = (Layer) getComponent(i);
            if (layer instanceof IndexColorPainter && ((IndexColorPainter) layer).useForPolygonSelection())
                return true;
        }
        return false;
    }

    public boolean isOptionalToolTipsVisible() {
        if (!usedAsGUI) return false;
        return shapeLocator.isOptionalToolTipsVisible();
    }

    public void setOptionalToolTipsVisible(boolean optionalToolTipsVisible) {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        // Changing visibility changes which shapes count, so locations are recomputed and the
        // tooltip thread may be needed.
        shapeLocator.setOptionalToolTipsVisible(optionalToolTipsVisible);
        markShapeLocationsDirty();
        restartShapeLocatorTimer.start();
        if (isTooltipThreadRequired() && !toolTipThread.isAlive())
            toolTipThread.start();
    }

    public boolean isPolygonSelectionMode() {
        if (!usedAsGUI) return false;
        return shapeLocator.isPolygonSelectionMode();
    }

    public void setPolygonSelectionMode(boolean polygonSelectionMode) {
        if (!usedAsGUI) throw new IllegalStateException("!usedAsGUI");
        // Also updates the mouse mode, which shows the polygon cursor in null mode.
        shapeLocator.setPolygonSelectionMode(polygonSelectionMode);
        markShapeLocationsDirty();
        restartShapeLocatorTimer.start();
        updateMouseMode();
    }

    public int getRepaintVersion() {return repaintVersion;}

    /**
     * Scale is never below the larger pixel dimension: an 800 × 600 view has a minimum scale of
     * 800.
     */
    private double fixScale(double scale) {
        int size = Math.max(projection.getWidth(), projection.getHeight());
        if (scale < size) scale = size;
        return scale;
    }



    private final Listeners<Layer> newLayerListeners = new Listeners<>();
    /**
     * Listeners are grouped by owner, so removeNewLayerListeners removes all of one owner's
     * listeners at once.
     */
    public void addNewLayerListener(Object owner, Listener<Layer> listener) {
        newLayerListeners.add(owner, listener);
    }
    public void removeNewLayerListeners(Object owner) {newLayerListeners.remove(owner);}

    private final Listeners<OMRect> newZoomExtentListeners = new Listeners<>();
    public void addNewZoomExtentListener(Listener<OMRect> listener) {newZoomExtentListeners.add(listener);}
    public void removeNewZoomExtentListener(Listener<OMRect> listener) {newZoomExtentListeners.remove(listener);}

    private final Listeners<BufferedMapBeanx> visibleLayersChangedListeners = new Listeners<>();
    public void addVisibleLayersChangedListener(Listener<BufferedMapBeanx> listener) {visibleLayersChangedListeners.add(listener);}
    public void addVisibleLayersChangedListener(Object owner, Listener<BufferedMapBeanx> listener) {visibleLayersChangedListeners.add(owner, listener);}
    public void removeVisibleLayersChangedListener(Object owner) {visibleLayersChangedListeners.remove(owner);}


    @Override
    public Component add(Component c) {
        // Listeners are told about the layer before it becomes a child.
        if (c instanceof Layer) newLayerListeners.fire((Layer) c);
        return super.add(c);
    }

    /**
     * *****************************************************************************
     * Screen layering
     * *****************************************************************************
     */

    private volatile Timeout cachingTimeout = Timeout.INFINITE;
    /**
     * Shared with the background threads: INFINITE means idle, otherwise a 500 ms timeout whose
     * expiry makes the busy label appear.
     */
    private volatile Timeout drawingTimeout = Timeout.INFINITE;
    private volatile Timeout loadingTimeout = Timeout.INFINITE;
    /**
     * Label drawn by the last paint; refreshBusyTimerActionListener compares it with the current
     * label.
     */
    private String displayedBusyLabel = null;

    /**
     * Turns the loading state on or off; repeated calls with the same value do nothing.
     */
    public void setLoadingTagVisible(boolean busy) {
        if (!busy) {
            if (loadingTimeout == Timeout.INFINITE) return;
            loadingTimeout = Timeout.INFINITE;
            updateMouseMode();
        } else {
            if (loadingTimeout != Timeout.INFINITE) return;
            loadingTimeout = Timeout.start(500);
            refreshBusyLabelTimer.start();
        }
    }


    private boolean labelsVisible = true;
    public boolean isLabelsVisible() {return labelsVisible;}
    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
        markDirty();
        repaint();
    }


    /**
     * Shared with every declutterer consumer; its buffer exists only during a render pass.
     */
    private final Declutterer declutterer = new Declutterer();
    private final MouseDelegator mouseDelegator;
    private ZoomLayer zoomLayer = null;

    /**
     * While true, paint shows the cached image instead of a new render as long as layers still
     * load or cache.
     */
    private boolean repaintDisabledIfLoadOrCacheRequired = false;
    private boolean everyToolTipOptional = false;

    /**
     * Starts opaque and is replaced with a translucent image when the background colour has alpha
     * below 255.
     */
    private ImageCache image = new ImageCache(Transparency.OPAQUE);
    private ImageCache temporaryImage = new ImageCache(Transparency.TRANSLUCENT);

    /**
     * True while any visible layer still needs loading or a cache update.
     */
    public boolean isLoadOrCacheRequired() {return LayerUtils.isUpdateCacheOrLoadRequired(visibleLayers);}
    public boolean isUsedAsGUI() {return usedAsGUI;}
    public ShapePainter getShapePainter() {return shapePainter;}

    /**
     * Only a changed time is pushed to the layers on the next render.
     */
    private long time = Long.MAX_VALUE;
    public void setTime(long time) {
        if (this.time == time) return;
        this.time = time;
        markDirty();
        repaint();
    }


    public boolean isEveryToolTipOptional() {return everyToolTipOptional;}
    public void setEveryToolTipOptional(boolean everyToolTipOptional) {this.everyToolTipOptional = everyToolTipOptional;}

    public void setHighlightedShape(IndexShapePainter highlightedLayer, int highlightedShapeIndex) {
        // The index refers to a shape of the given layer; painting it waits for selectionVisible
        // while flashing.
        this.highlightedLayer = highlightedLayer;
        this.highlightedShapeIndex = highlightedShapeIndex;
        image.markDirty();
        repaint();
    }

    /**
     * Disposes any instances left over and then throws, so leftover instances are both cleaned up
     * and reported.
     */
    public static void ensureAllDisposed() {
        if (INSTANCES.isEmpty()) return;
        CollectionUtils.forEach(INSTANCES, BufferedMapBeanx::dispose);
        throw new IllegalStateException("BufferedMapBeans not disposed");
    }

    ImageCache getTemporaryImage() {return temporaryImage;}


    // Resizing is handled in setSize
    public void componentResized(ComponentEvent e) { }

    /**
     * Keeps the same area framed when resized: the current named extent, or else the wanted
     * extent, is fitted to the new size before one change event fires.
     */
    @Override
    public void setSize(int width, int height) {
        // Before a projection exists, or after dispose, only the component size changes.
        if (disposed || projection == null) {
            super.setSize(width, height);
            return;
        }
        if (projection.getWidth() != width || projection.getHeight() != height) {
            projection.setWidth(width);
            projection.setHeight(height);
            if (currentZoomExtentIndex != -1)
                setExtent(zoomExtents[currentZoomExtentIndex], false, false);
            else if (wantedExtent != null)
                setExtent(wantedExtent);

            super.setSize(width, height);

            fireProjectionChanged();
            return;
        }
        super.setSize(width, height);
    }

    @Override
    public JToolTip createToolTip() {
        return hyperlinkToolTip;
    }

    /**
     * Trims the text to null, and hides a showing tooltip after a short delay instead of clearing
     * it at once.
     */
    @Override
    public void setToolTipText(String text) {
        text = TextUtils.trimToNull(text);
        if (text == null && hyperlinkToolTip.getTipText() != null) {
            hyperlinkToolTip.hideToolTipSoon();
        } else
            super.setToolTipText(text);
    }

    /**
     * Collects the groups of legend layers from bottom to top, dropping duplicates and keeping the
     * first seen.
     */
    public LayerGroup[] getGroups() {
        LinkedHashSet<LayerGroup> groups = new LinkedHashSet<>();
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            Layer layer = (Layer) getComponent(i);
            if (layer instanceof LegendLayer) {
                LayerGroup group = ((LegendLayer) layer).getGroup();
                if (group != null) groups.add(group);
            }
        }
        return LayerGroup.clasz.newArrayFrom(groups);
    }

    /**
     * Returns how far to shift so the pixel lies inside with a 50-pixel margin: for width 800, x =
     * −30 gives −80 and x = 900 gives 150.
     */
    private static int getPanD(int x, int panWidth) {
        if (x < 0) return x - 50;
        if (x > panWidth) return -panWidth + x + 50;
        return 0;
    }

    private LatLonPoint getEnsureVisibleCenter(LatLonPoint center) {
        Point p = new Point();
        // The projection takes radians here, so the degrees are converted first.
        this.projection.forward(Math.toRadians(center.getLatitude()), Math.toRadians(center.getLongitude()), p, true);
        int dx = getPanD(p.x, this.projection.getWidth());
        int dy = getPanD(p.y, this.projection.getHeight());
        // A point already inside the view keeps the current centre.
        if (dx == 0 && dy == 0) return this.getCenter();
        Projection projection = this.getProjection();
        return projection
                .inverse((int) (projection.getWidth() / 2 + dx + 0.5),
                        (int) (projection.getHeight() / 2 + dy + 0.5));
    }
}
