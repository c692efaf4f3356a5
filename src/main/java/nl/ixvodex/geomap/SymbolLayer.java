/*
 * Keeps a growable list of geo-positioned symbol images, each with an optional label and selection
 * flag, and paints them as an OpenMap layer. Each paint projects every symbol to screen pixels
 * through the projection accelerator, hides decluttered symbols whose area is already taken, then
 * draws unselected images, XOR selection borders and selected images in that order. paintLabels
 * relies on the positions and visibility left by that pass. Borders go through a small per-symbol
 * image cache when exactly one visible symbol is selected and an accelerated image is set, and
 * through a cached full-view image otherwise. A version counter, raised on content changes, tells
 * index-color consumers when to repaint.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.IdentityCompoundKey;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.swing.SwingUtils;

import static nl.ixvodex.fews.common.colors.PredefinedColor.DUMMY;
import static nl.ixvodex.fews.common.colors.PredefinedColor.GRID_DISPLAY_SELECTION_RECTANGLE;
import static nl.ixvodex.fews.common.colors.PredefinedColor.GRID_DISPLAY_XOR_ALTERNATION;
import static nl.ixvodex.fews.common.colors.PredefinedColor.MAP_LABEL_BACKGROUND;
import static nl.ixvodex.fews.common.colors.PredefinedColor.TEXT;
import static nl.ixvodex.util.ColorUtils.TRANSPARENT_COLOR;

@SuppressWarnings({"UnusedDeclaration"})
public class SymbolLayer<K> extends Layer
        implements LayerPainter, XorRendering, LayerVolatileImageContentsLost,
                   SelectionLayer, IndexColorPainter, IndexShapePainter,
                   IndexToolTipGenerator, ShapePainterConsumer, DecluttererConsumer, LabelPainter {
    /*=========================================================================================
    * SymbolLayer Instance fields
    *=======================================================================================*/
    private static final Cache<IdentityCompoundKey, Rectangle2D> FONT_METRICS_CACHE = new Cache<IdentityCompoundKey, Rectangle2D>();
    // Memory charged per cached rectangle, added to the key size when an entry is stored.
    private static final long RECTANGLE_MEMORY_SIZE = Clasz.get(Rectangle2D.Float.class).getShallowMemorySize();

    // Final fields hold the input; the fields after the constructor hold per-paint state rewritten
    // by calcXY, declutter and label painting.
    private static final class Symbol<K> {
        public static final Clasz<SymbolLayer.Symbol> clasz = Clasz.get(SymbolLayer.Symbol.class);

        private final K key;
        private final CharSequence label;
        private final double lat;
        private final double lon;
        private final int width;
        private final int height;
        private final boolean declutter;
        private final boolean selected;
        private final BufferedImage image;

        private Symbol(K key, CharSequence label, double lat, double lon, boolean declutter, boolean selected, BufferedImage image) {
            this.key = key;
            this.label = label;
            this.lat = lat;
            this.lon = lon;
            this.declutter = declutter;
            this.selected = selected;
            this.image = image;
            // A null image gives a 0x0 symbol, so it still takes part in hit tests and labels at
            // its centre point.
            this.width = image == null ? 0 : image.getWidth();
            this.height = image == null ? 0 : image.getHeight();
        }

        /**
         * Label bounds, measured on the first label paint and then kept for the symbol's lifetime.
         */
        private Rectangle2D extent = null;
        private boolean labelPainted = false;
        private int x = 0;
        private int y = 0;
        /**
         * Holds the raw projection result, while visible may later be cleared by declutter.
         */
        private boolean inZoomExtent = true;
        private boolean visible = true;
    }

    private final long identityKey = IdentityKey.next();
    private VolatileImage acceleratedImage = null;
    private final EditableColor editableColor = new EditableColor(0);
    private boolean labelsVisible = true;
    // Slots 0..size-1 are filled, in insertion order; slots above size are null.
    private Symbol<K>[] symbols = new Symbol[10];
    private int size = 0;
    private Projection projection = null;
    // Counts symbols added as selected, whether or not they are currently visible.
    private int selectionCount = 0;
    private final ImageCache multipleSelectionImage = new ImageCache();
    private final ImageCache singleSelectionImage = new ImageCache(1);
    private boolean selectionImageContentsLost = false;
    private volatile int version = 0;
    private boolean selectionVisible = true;
    // Reused output point for forward projection, so calcXY creates no Point per symbol.
    private final Point tempPoint = new Point();
    private IndexToolTipGenerator indexToolTipGenerator = null;
    private ProjectionAccelerator projectionAccelerator = null;
    private Declutterer declutterer = null;
    private FontMetrics fontMetrics = null;

    public void setDeclutterer(Declutterer declutterer) {
        this.declutterer = declutterer;
    }

    public void setShapePainter(ShapePainter shapePainter) {
        projectionAccelerator = shapePainter.getProjectionAccelerator();
    }

    public IndexToolTipGenerator getIndexToolTipGenerator() {
        return indexToolTipGenerator;
    }

    public void setIndexToolTipGenerator(IndexToolTipGenerator indexToolTipGenerator) {
        this.indexToolTipGenerator = indexToolTipGenerator;
    }

    public Projection getProjection() {
        return projection;
    }

    /*=========================================================================================
    * SymbolLayer Methods
    *=======================================================================================*/
    public void clear() {
        // Nulls only the used slots so keys and images can be collected; the array keeps its
        // capacity.
        Arrays.fill(symbols, 0, size, null);
        size = 0;
        selectionCount = 0;
        multipleSelectionImage.markDirty();
        version++;
    }

    public void addSymbol(K key, BufferedImage image, GeoPoint geoPoint) {
        // Adds an unlabelled, non-decluttered, unselected symbol.
        add(key, geoPoint, image, null, false, false);
    }

    public void add(K key, GeoPoint geoPoint, BufferedImage image, CharSequence label, boolean declutter, boolean selected) {
        // Screen position stays 0,0 with visible true until the next calcXY.
        final Symbol symbol = new Symbol<K>(key, label, geoPoint.getLatitude(), geoPoint.getLongitude(), declutter, selected, image);
        // Grows the array when full, keeping the first size entries.
        symbols = Symbol.clasz.ensureCapacity(symbols, size, size + 1);
        symbols[size++] = symbol;
        if (selected)
            selectionCount++;
        multipleSelectionImage.markDirty();
        version++;
    }

    public void projectionChanged(ProjectionEvent e) {
        // Screen positions are not recomputed here; paint does that through calcXY.
        projection = e.getProjection();
        multipleSelectionImage.markDirty();
    }

    // Indexes at or past size give null instead of failing.
    public K getKey(int index) {
        if (index >= size)
            return null;
        Symbol symbol = symbols[index];
        if (symbol == null)
            return null;
        return (K) symbol.key;
    }

    public boolean isInZoomExtent(int index) {
        // Reflects the last calcXY, not any later declutter hiding.
        Arguments.require.inRange(0, size - 1, index);
        return symbols[index].inZoomExtent;
    }

    // Picks the visible symbol nearest to the click within 10 pixels. Iterating backwards with a
    // greater-or-equal test means that on equal distance the later-added symbol, drawn on top,
    // wins. Uses positions from the last calcXY.
    public K findClickedShapeKey(int x, int y) {
        assert ThreadUtils.isEventDispatchThread();
        double closestDistance = Double.POSITIVE_INFINITY;
        K closestKey = null;
        Symbol<K>[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.visible) continue;
            double distance = Math.hypot(x - symbol.x, y - symbol.y);
            if (distance > 10 || distance >= closestDistance) continue;
            closestKey = symbol.key;
            closestDistance = distance;
        }
        return closestKey;
    }

    // Reports, last-added first, each visible symbol whose projected centre lies inside the shape.
    public void findContainingShapeKeys(Shape shape, Consumer<K, Error> consumer) {
        assert ThreadUtils.isEventDispatchThread();
        Symbol<K>[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.visible || !shape.contains(symbol.x, symbol.y)) continue;
            consumer.accept(symbol.key);
        }
    }

    public void paint(Graphics2D g, boolean paintFill, boolean paintLine) {
        // Reset first so the flag only reflects the selection images drawn in this pass.
        selectionImageContentsLost = false;
        if (!paintLine)
            return;
        if (size == 0)
            return;
        // Order matters: declutter needs fresh positions, and selected images are drawn after the
        // borders so they sit on top of them.
        calcXY();
        declutter();
        drawUnselected(g);
        drawSelectionRectangles(g);
        drawSelected(g);
    }

    public void paintLabels(Graphics2D g) {
        // The metrics are stored for getStringBounds and LabelPaintUtils; selected labels are
        // placed first so they claim declutter space before unselected ones.
        g.setFont(SwingUtils.getScaledDefaultFont());
        fontMetrics = g.getFontMetrics();
        SwingUtils.setDefaultTextRenderingHints(g);
        paintLabels(g, true);
        paintLabels(g, false);
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    public void setLabelsVisible(boolean labelsVisible) {
        this.labelsVisible = labelsVisible;
        // When not yet attached to a map bean, only the flag changes, without a version bump or
        // repaint.
        BufferedMapBeanx mapBean = (BufferedMapBeanx) getParent();
        if (mapBean == null)
            return;
        version++;
        mapBean.repaint();
    }

    private void paintLabels(Graphics2D graphics, boolean selected) {
        // Tries vertical offsets 0, 0, 1, -1, 2, -2 up to 14, -14; once a label is placed its
        // labelPainted flag makes later offsets skip that symbol.
        for (int i = 0; i < 15; i++) {
            paintLabels(graphics, i, selected);
            paintLabels(graphics, -i, selected);
        }
    }

    // Visibility comes fresh from the projection each time, undoing any earlier declutter hiding,
    // and labelPainted is reset so labels are placed again.
    public void calcXY() {
        if (projectionAccelerator == null)
            return;
        Symbol<K>[] symbols = this.symbols;
        final int size = this.size;
        for (int i = 0; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            symbol.labelPainted = false;
            final boolean visible = projectionAccelerator.forward(symbol.lat, symbol.lon, tempPoint);
            symbol.inZoomExtent = visible;
            symbol.visible = visible;
            symbol.x = tempPoint.x;
            symbol.y = tempPoint.y;
        }
    }

    // Every visible symbol marks its area as used, but only declutter-flagged ones can be hidden,
    // so the three passes decide which symbols keep their place.
    private void declutter() {
        Symbol<K>[] symbols = this.symbols;
        // Non declutter items first, to ensure their place
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            if (symbol.declutter) continue;
            declutter(symbol);
        }
        // Then selected declutter items
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.declutter || !symbol.selected) continue;
            declutter(symbol);
        }
        // Finally the non selected declutter items
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.declutter || symbol.selected) continue;
            declutter(symbol);
        }
    }

    private void drawUnselected(Graphics graphics) {
        Symbol<K>[] symbols = this.symbols;
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            if (symbol.selected) continue;
            drawImage(graphics, symbol);
        }
    }

    private void drawSelected(Graphics graphics) {
        Symbol<K>[] symbols = this.symbols;
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.selected) continue;
            drawImage(graphics, symbol);
        }
    }

    private void drawSelectionRectangles(Graphics2D g) {
        if (!selectionVisible)
            return;
        // Uses the visible count, not selectionCount, so a selection hidden by projection or
        // declutter draws nothing.
        final int selection = getVisibleSelectionCount();
        if (selection == 0)
            return;
        final Graphics2D g2;
        // For single selection we use XOR border around the image
        if (selection == 1) {
            // Without an accelerated image, the single border is XORed straight onto g.
            if (acceleratedImage == null) {
                g2 = (Graphics2D) g.create();
                try {
                    g2.setXORMode(GRID_DISPLAY_XOR_ALTERNATION.getColor());
                    drawSelectionRectangles(g2, GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
                } finally {
                    g2.dispose();
                }
                return;
            }
            final Symbol<K> symbol = getVisibleSelectedSymbol();
            if (symbol == null)
                return;
            // A 3-pixel margin on each side: a 16x16 image centred at (100,50) gives a 22x22 box
            // starting at (89,39).
            final int width = symbol.width + 6;
            final int height = symbol.height + 6;
            final int x = symbol.x - width / 2;
            final int y = symbol.y - height / 2;
            singleSelectionImage.validate(width, height, g.getDeviceConfiguration(), true);
            g2 = singleSelectionImage.createGraphics();
            try {
                // Copies the background under the box from the accelerated image and XOR-fills the
                // whole box; drawSelected later draws the image over the middle, leaving a 3-pixel
                // band.
                g2.drawImage(acceleratedImage, 0, 0, width, height,
                             x, y, x + width, y + height, this);
                g2.setXORMode(GRID_DISPLAY_XOR_ALTERNATION.getColor());
                g2.setColor(GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
                g2.fillRect(0, 0, width, height);
            } finally {
                g2.dispose();
            }
            g.drawImage(singleSelectionImage.getImage(), x, y, width, height, this);
            // Reported through isVolatileImageContentsLost.
            selectionImageContentsLost = singleSelectionImage.contentsLost();
        // Multiple selection items
        } else {
            // Several selections share one full-view image of all borders, XORed onto g in one
            // draw.
            g2 = (Graphics2D) g.create();
            g2.setXORMode(GRID_DISPLAY_XOR_ALTERNATION.getColor());
            try {
                validateMultipleSelectionImage(g.getDeviceConfiguration());
                g2.drawImage(multipleSelectionImage.getImage(), 0, 0, this);
            } finally {
                g2.dispose();
            }
            selectionImageContentsLost = multipleSelectionImage.contentsLost();
        }
    }

    private void validateMultipleSelectionImage(GraphicsConfiguration configuration) {
        // Redraws only when the cached full-view image was invalid or marked dirty by clear, add or
        // projectionChanged.
        if (multipleSelectionImage.validate(projection.getWidth(), projection.getHeight(), configuration))
            return;
        Graphics2D g2 = multipleSelectionImage.createGraphics();
        try {
            g2.setBackground(TRANSPARENT_COLOR);
            // Clears to transparent so only the rectangles take part in the XOR.
            g2.clearRect(0, 0, projection.getWidth(), projection.getHeight());
            drawSelectionRectangles(g2, GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
        } finally {
            g2.dispose();
        }
    }

    private void drawSelectionRectangles(Graphics2D g, Color color) {
        g.setColor(color);
        Symbol<K>[] symbols = this.symbols;
        // Walks last-added first, as the hit tests do.
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (symbol.selected && symbol.visible)
                drawSelectionRectangle(g, symbol);
        }
    }

    private int getVisibleSelectionCount() {
        int count = 0;
        Symbol<K>[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (symbol.selected && symbol.visible)
                count++;
        }
        return count;
    }

    private Symbol<K> getVisibleSelectedSymbol() {
        // Only checked by assertions; the caller picked this branch on the visible count, which
        // can differ from selectionCount.
        assert getVisibleSelectionCount() == 1;
        Symbol<K>[] symbols = this.symbols;
        for (int i = this.size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (symbol.selected && symbol.visible)
                return symbol;
        }
        return null;
    }


    // Same 3-pixel margin box as the single-selection path.
    private static <K> void drawSelectionRectangle(Graphics g, Symbol<K> symbol) {
        final int width = symbol.width + 6;
        final int height = symbol.height + 6;
        g.fillRect(symbol.x - width / 2, symbol.y - height / 2, width, height);
    }

    // Places the image so its centre falls on the projected point; with integer halving a 15-wide
    // image at x=100 starts at x=93.
    private static <K> void drawImage(Graphics g, Symbol<K> symbol) {
        if (!symbol.visible)
            return;
        final int x = symbol.x - symbol.width / 2;
        final int y = symbol.y - symbol.height / 2;
        g.drawImage(symbol.image, x, y, null);
    }

    // Hides a declutter-flagged symbol when its area is taken; any other visible symbol marks its
    // area used and is never hidden. The declutterer must be set before painting.
    private <K> void declutter(Symbol<K> symbol) {
        if (!symbol.visible)
            return;
        final int x = symbol.x - symbol.width / 2;
        final int y = symbol.y - symbol.height / 2;
        if (symbol.declutter && !declutterer.isAreaClear(x, y, symbol.width, symbol.height))
            symbol.visible = false;
        else
            declutterer.markPixelsUsed(x, y, symbol.width, symbol.height);
    }

    public boolean useForPolygonSelection() {
        return false;
    }

    // borderColors[i] holds the index color for symbol i; fillColors is not read here.
    public void paintIndexColors(Graphics2D g, int[] borderColors, int[] fillColors) {
        // Nothing is painted without border colors.
        if (borderColors == null)
            return;
        Symbol<K>[] symbols = this.symbols;
        for (int i = 0, size = this.size; i < size; i++) {
            g.setColor(DUMMY.getColor());
            // One reused Color instance is reset to symbol i's RGB value before each fill.
            editableColor.setRGB(borderColors[i]);
            Symbol<K> symbol = symbols[i];
            // Stops at the first empty slot.
            if (symbol == null)
                return;
            paintIndexColor(g, symbol, editableColor);
            // Checks for thread interruption after each symbol, so a long pass can end early.
            ThreadUtils.checkInterrupted();
        }
    }

    public int getIndexColorCount() {
        return size;
    }

    public int getIndexColorsVersion() {
        return version;
    }

    // Fills an oval in fillColor with the same 3-pixel margin as the selection box; hidden symbols
    // paint nothing.
    public void paintShape(Graphics2D g, int index, Color borderColor, Color fillColor, BufferedImage mask) {
        Symbol symbol = symbols[index];
        if (!symbol.visible)
            return;
        g.setColor(fillColor);
        final int width = symbol.width + 6;
        final int height = symbol.height + 6;
        g.fillOval(symbol.x - width / 2, symbol.y - height / 2, width, height);
    }

    // Fills a rectangle half the image size around the centre: a 20x10 image at (100,50) gives a
    // 10x5 rectangle at (95,48).
    private static <K> void paintIndexColor(Graphics2D g, Symbol<K> symbol, Color color) {
        if (!symbol.visible)
            return;
        g.setColor(color);
        final int w = symbol.width / 2;
        final int h = symbol.height / 2;
        g.fillRect(symbol.x - w / 2, symbol.y - h / 2, w, h);
    }

    // Labels only visible, not yet placed symbols with a label and the wanted selection state;
    // selected symbols pass width+6 so the label clears the border.
    private void paintLabels(Graphics g, int yOffset, boolean selected) {
        Symbol<K>[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.visible || symbol.labelPainted || symbol.selected != selected || symbol.label == null) continue;
            if (symbol.extent == null)
                symbol.extent = getStringBounds(g, symbol.label);
            final int width = symbol.selected ? symbol.width + 6 : symbol.width;
            symbol.labelPainted = LabelPaintUtils.paint(g, symbol.x, symbol.y, yOffset, width, declutterer, fontMetrics,
                                                        symbol.label,
                                                        (int) symbol.extent.getWidth(), (int) symbol.extent.getHeight(),
                                                        0, TEXT.getColor(), MAP_LABEL_BACKGROUND.getColor(), null);
        }
    }

    private Rectangle2D getStringBounds(Graphics g, CharSequence s) {
        // The key ties the bounds to this layer and the text's hash, so the same text is measured
        // once per layer.
        final IdentityCompoundKey key = new IdentityCompoundKey(identityKey, TextUtils.hash64(s));
        Rectangle2D result = FONT_METRICS_CACHE.get(key);
        if (result != null)
            return result;
        // Uses the metrics stored by the last public paintLabels call.
        result = fontMetrics.getStringBounds(s.toString(), g);
        return FONT_METRICS_CACHE.cache(key, result, MemorySizeUtils.sizeOf(key) + RECTANGLE_MEMORY_SIZE);
    }

    // Returns null when no generator is set.
    public String getToolTip(int i) {
        if (indexToolTipGenerator == null)
            return null;
        return indexToolTipGenerator.getToolTip(i);
    }


    public void paint(Graphics g) {
    }

    public void paintImmediately(int x, int y, int w, int h) {
    }

    public void setSelectionVisible(boolean selectionVisible) {
        this.selectionVisible = selectionVisible;
    }

    public boolean isVolatileImageContentsLost() {
        return selectionImageContentsLost;
    }

    // Based on how many symbols were added as selected, not how many are visible.
    public boolean isDirectXorRenderingUsed() {
        return selectionCount > 1;
    }

    public void setAcceleratedImage(VolatileImage volatileImage) {
        acceleratedImage = volatileImage;
    }
}
