/*
 * Draws point symbols on a map layer, each an image at a latitude and longitude, with selection
 * rectangles, decluttered text labels, index-colour and shape painting, and click hit-testing.
 * Symbols are appended with add and dropped all at once with clear; each of these bumps version so
 * index-colour consumers can tell the content changed. A paint first projects every symbol to
 * screen pixels through the projection accelerator, then reserves space in the shared declutterer,
 * then draws unselected images, selection rectangles and selected images in that order. Labels,
 * hit-testing and shape painting rely on the x, y and visible values that pass leaves on each
 * symbol.
 */
package nl.ixvodex.geomap;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.ixvodex.fews.common.colors.PredefinedColor;
import nl.ixvodex.util.Cache;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.EditableColor;
import nl.ixvodex.util.IdentityCompoundKey;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.ImageCache;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.swing.SwingUtils;

public class NetworkLayer<K> extends Layer
    implements LayerPainter, XorRendering, LayerVolatileImageContentsLost, SelectionLayer, IndexColorPainter,
    IndexShapePainter, IndexToolTipGenerator, ShapePainterConsumer, DecluttererConsumer, LabelPainter {

    /**
     * Shared by every layer instance; each key joins this layer's identityKey with a 64-bit hash
     * of the label text, so entries from different layers stay apart.
     */
    private static final Cache<IdentityCompoundKey, Rectangle2D> FONT_METRICS_CACHE = new Cache<IdentityCompoundKey, Rectangle2D>();
    /**
     * The cost charged to the cache for each stored extent, to which the key's own size is added.
     */
    private static final long RECTANGLE_MEMORY_SIZE = Clasz.get(Rectangle2D.Float.class).getShallowMemorySize();
    private final long identityKey = IdentityKey.next();

    /**
     * Holds a symbol's fixed input (key, label, position, image) plus mutable per-paint state that
     * calcXY and declutter rewrite on every paint.
     */
    private static final class Symbol<K> {
        public static final Clasz<Symbol> clasz = Clasz.get(Symbol.class);

        private final K key;
        private final CharSequence label;
        private final double lat;
        private final double lon;
        private final int width;
        private final int height;
        private final boolean declutter;
        private boolean selected;
        private BufferedImage image;

        /**
         * Label bounds, measured once on first label paint and then kept for the symbol's life.
         */
        private Rectangle2D extent = null;
        private boolean labelPainted = false;
        private int x = 0;
        private int y = 0;
        private boolean inZoomExtent = true;
        /**
         * Starts equal to inZoomExtent on each calcXY and may be cleared by declutter; drawing,
         * labels and hit-testing all skip symbols with this false.
         */
        private boolean visible = true;

        private Symbol(K key, CharSequence label, double lat, double lon, boolean declutter,
            boolean selected, BufferedImage image) {
            this.key = key;
            this.label = label;
            this.lat = lat;
            this.lon = lon;
            this.declutter = declutter;
            this.selected = selected;
            this.image = image;
            // A null image gives a zero-size symbol, so it claims no declutter space and its
            // selection rectangle is just the 6 by 6 margin.
            this.width = image == null ? 0 : image.getWidth();
            this.height = image == null ? 0 : image.getHeight();
        }
    }

    private VolatileImage acceleratedImage = null;
    private final EditableColor editableColor = new EditableColor(0);
    /**
     * Only the first size slots are in use; ensureCapacity grows the array in add, and the
     * starting length is 10.
     */
    private Symbol<K>[] symbols = new Symbol[10];
    private int size = 0;
    private Projection projection = null;
    /**
     * Cached total of selected symbols, hidden ones included; kept in step by add, clear and both
     * select methods.
     */
    private int selectionCount = 0;
    /**
     * Full-layer image of all selection rectangles, marked dirty whenever symbols, selection or
     * projection change so the next multi-selection paint redraws it.
     */
    private final ImageCache multipleSelectionImage = new ImageCache();
    /**
     * Scratch image for the single-selection case, resized to the selected symbol's box on each
     * use.
     */
    private final ImageCache singleSelectionImage = new ImageCache(1);
    /**
     * Reset at the start of each paint and set from whichever selection image was last drawn, then
     * reported through isVolatileImageContentsLost.
     */
    private boolean selectionImageContentsLost = false;
    /**
     * Volatile so a reader on another thread sees each increment made by add, clear or
     * setLabelsVisible.
     */
    private volatile int version = 0;
    private boolean selectionVisible = true;
    /**
     * Reused as the output of every forward projection in calcXY to avoid allocating a point per
     * symbol.
     */
    private final Point tempPoint = new Point();
    private IndexToolTipGenerator indexToolTipGenerator = null;
    private ProjectionAccelerator projectionAccelerator = null;
    private Declutterer declutterer = null;
    private FontMetrics fontMetrics = null;
    private boolean labelsVisible = true;

    @Override
    public void setDeclutterer(Declutterer declutterer) {
        this.declutterer = declutterer;
    }

    /**
     * Scans the whole backing array, skipping empty slots, so the result follows insertion order
     * and is empty when nothing is selected.
     */
    public List<K> getSelected() {
        List<K> selected = new ArrayList<K>();
        for (Symbol s : symbols) {
            if (s != null && s.selected) {
                selected.add((K) s.key);
            }
        }
        return selected;
    }

    public void select(List<K> selected) {
        for (Symbol s : symbols) {
            if (s != null) {
                // Membership here uses List.contains, so keys match by equals, unlike the toggle
                // below.
                s.selected = selected.contains(s.key);
            }
        }
        // Recounted by a full scan rather than adjusted, so duplicate keys in the list are handled
        // correctly.
        selectionCount = getSelected().size();
        multipleSelectionImage.markDirty();
    }

    /**
     * Toggles every symbol whose key is the same object as selectKey; when keepSelectionState is
     * false all other symbols are deselected, and if no key matches the whole selection is
     * cleared.
     */
    public void select(K selectKey, boolean keepSelectionState) {
        for (Symbol s : symbols) {
            if (s != null) {
                if (s.key == selectKey) {
                    s.selected = !s.selected;
                } else if (!keepSelectionState) {
                    s.selected = false;
                }
            }
        }
        selectionCount = getSelected().size();
        multipleSelectionImage.markDirty();
    }

    @Override
    public void setShapePainter(ShapePainter painter) {
        // Only the accelerator is kept from the painter; until it is set calcXY does nothing.
        this.projectionAccelerator = painter.getProjectionAccelerator();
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

    /**
     * Nulls just the used slots and keeps the array's capacity for later adds.
     */
    public void clear() {
        Arrays.fill(symbols, 0, size, null);
        selectionCount = size = 0;
        multipleSelectionImage.markDirty();
        version++;
    }

    /**
     * Appends without checking for an existing key, so the same key can appear on several symbols.
     */
    public void add(K key, GeoPoint location, BufferedImage image, CharSequence label, boolean declutter,
        boolean selected) {
        Symbol<K> s = new Symbol<K>(key, label, location.getLatitude(), location.getLongitude(), declutter, selected,
            image);
        // Grows the array when it is full; the new symbol then goes in slot size, which is
        // incremented.
        symbols = Symbol.clasz.ensureCapacity(symbols, size, size + 1);
        symbols[size++] = s;
        if (selected) {
            selectionCount++;
        }
        multipleSelectionImage.markDirty();
        version++;
    }

    /**
     * Kept for the size of the multiple-selection image; screen positions come from the projection
     * accelerator instead.
     */
    public void projectionChanged(ProjectionEvent pe) {
        this.projection = pe.getProjection();
        multipleSelectionImage.markDirty();
    }

    /**
     * Indexes at or past size give null; a negative index is not checked and fails on the array
     * access.
     */
    public K getKey(int index) {
        if (index >= size) {
            return null;
        }
        Symbol<K> symbol = symbols[index];
        return symbol == null ? null : symbol.key;
    }

    public K findClickedShapeKey(int x, int y) {
        assert ThreadUtils.isEventDispatchThread();
        // Starts at infinity so the first symbol within range is always taken.
        double nearestDistance = Double.POSITIVE_INFINITY;
        K nearestKey = null;
        Symbol[] symbols = this.symbols;
        // Walks from the last symbol to the first, so on an exact distance tie the loop keeps the
        // later-added symbol, drawn on top, because a later tie is skipped. Needs calcXY to have
        // run, since x, y and visible come from the last projection.
        for (int i = size - 1; i >= 0; i--) {
            Symbol<K> symbol = symbols[i];
            if (!symbol.visible) {
                continue;
            }
            // A symbol counts as clicked only within 10 pixels of its centre; for example, a click 6
            // right and 8 down gives 10 and still hits.
            double distance = Math.hypot((double) x - symbol.x, (double) y - symbol.y);
            if (distance > 10) {
                continue;
            }
            // Equal distances are skipped so the earlier-visited, later-added symbol keeps the
            // tie.
            if (distance >= nearestDistance) {
                continue;
            }
            nearestDistance = distance;
            nearestKey = symbol.key;
        }
        return nearestKey;

    }

    public LatLonPoint getLatLonPoint(int x, int y) {
        // Uses the accelerator's projection, so it needs setShapePainter to have run first.
        return projectionAccelerator.getProjection().inverse(x, y);
    }

    public void paint(Graphics2D g2, boolean paintFill, boolean paintLine) {
        // Cleared before any early return so a skipped paint doesn't report an earlier loss.
        selectionImageContentsLost = false;
        // Symbols are drawn only when paintLine is true; otherwise the call returns at once.
        if (!paintLine) {
            return;
        }
        if (size == 0) {
            return; // nothing to paint
        }
        // Projection must come before declutter and drawing, because both read x, y and visible.
        calcXY();
        declutter();
        // Unselected images go first and selected ones last, with rectangles between, so each
        // selected image sits on top of its own rectangle.
        drawUnselected(g2);
        drawSelectionRectangles(g2);
        drawSelected(g2);
    }

    @Override
    public void paintLabels(Graphics2D graphics) {
        graphics.setFont(SwingUtils.getScaledDefaultFont());
        // Stored for getStringBounds and LabelPaintUtils, so label measuring only works after this
        // runs.
        fontMetrics = graphics.getFontMetrics();
        SwingUtils.setDefaultTextRenderingHints(graphics);
        // Selected labels are painted before unselected ones so they get first claim on free space
        // in the declutterer.
        paintLabels(graphics, true);
        paintLabels(graphics, false);
    }

    @Override
    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    @Override
    public void setLabelsVisible(boolean visibility) {
        labelsVisible = visibility;
        // The parent must be a BufferedMapBeanx; when there is no parent only the flag changes and
        // version is left as is.
        BufferedMapBeanx mapBeanx = (BufferedMapBeanx)getParent();
        if (mapBeanx == null) {
            return;
        }
        this.version++;
        mapBeanx.repaint();
    }

    /**
     * Tries line offsets 0, 1, -1, 2, -2 and so on up to plus and minus 14; offset 0 is tried
     * twice since -0 equals 0, and labelPainted stops any label being drawn again.
     */
    private void paintLabels(Graphics2D graphics, boolean selected) {
        for (int i = 0; i < 15; i++) {
            paintLabels(graphics, i, selected);
            paintLabels(graphics, -i, selected);
        }
    }

    /**
     * Recomputes each symbol's pixel position and resets its visibility and label state, so every
     * paint starts decluttering and labelling from scratch.
     */
    public void calcXY() {
        if (projectionAccelerator == null) {
            return;
        }
        final Symbol[] symbols = this.symbols;
        int size = this.size;
        for (int i = 0; i < size; i++) {
            Symbol<K> symbol = symbols[i];
            symbol.labelPainted = false;
            boolean inZoomExtent = projectionAccelerator.forward(symbol.lat, symbol.lon, tempPoint);
            symbol.inZoomExtent = inZoomExtent;
            symbol.visible = inZoomExtent;
            // Positions are copied even for symbols outside the zoom extent, though those are
            // marked not visible.
            symbol.x = tempPoint.x;
            symbol.y = tempPoint.y;
        }
    }

    /**
     * Three passes set the claim order on screen space: symbols that never declutter first, then
     * selected declutterable ones, then unselected ones, so the last group is the one hidden on
     * overlap.
     */
    private void declutter() {
        final Symbol[] symbols = this.symbols;

        int size = this.size;
        for (int i = 0; i < size; i++) {
            Symbol symbol = symbols[i];
            if (!symbol.declutter) {
                declutter(symbol);
            }
        }

        size = this.size;
        for (int i = 0; i < size; i++) {
            Symbol symbol = symbols[i];
            if (symbol.declutter && symbol.selected) {
                declutter(symbol);
            }
        }

        size = this.size;
        for (int i = 0; i < size; i++) {
            Symbol symbol = symbols[i];
            if (symbol.declutter && !symbol.selected) {
                declutter(symbol);
            }
        }
    }

    private void drawUnselected(Graphics g) {
        Symbol[] symbols = this.symbols;
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol symbol = symbols[i];
            if (!symbol.selected) {
                drawImage(g, symbol);
            }
        }
    }

    private void drawSelected(Graphics g) {
        Symbol[] symbols = this.symbols;
        for (int i = 0, size = this.size; i < size; i++) {
            Symbol symbol = symbols[i];
            if (symbol.selected) {
                drawImage(g, symbol);
            }
        }
    }

    private void drawSelectionRectangles(Graphics2D g2) {
        if (!selectionVisible) {
            return;
        }

        int visibleSelectionCount = getVisibleSelectionCount();
        if (visibleSelectionCount == 0) {
            return;
        }
        if (visibleSelectionCount == 1) {
            // With no accelerated image the single rectangle is XOR-drawn straight onto a copy of
            // the graphics, which is disposed after.
            if (acceleratedImage == null) {
                Graphics2D g2xor = (Graphics2D)g2.create();
                try {
                    g2xor.setXORMode(PredefinedColor.GRID_DISPLAY_XOR_ALTERNATION.getColor());
                    drawSelectionRectangles(g2xor, PredefinedColor.GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
                } finally {
                    g2xor.dispose();
                }
                return;
            }
            Symbol symbol = getVisibleSelectedSymbol();
            if (symbol == null) {
                return;
            }

            // The box has a 3-pixel margin on each side; a 16 by 16 image centred at (100, 50)
            // gives a 22 by 22 box at (89, 39).
            int w = symbol.width + 6;
            int h = symbol.height + 6;
            int x = symbol.x - w / 2;
            int y = symbol.y - h / 2;

            singleSelectionImage.validate(w, h, g2.getDeviceConfiguration(), true);
            Graphics2D graphics = singleSelectionImage.createGraphics();
            try {
                // Copies the screen area under the box from the accelerated image, then XOR-fills
                // it in the scratch image, so the result is drawn back in normal mode.
                graphics.drawImage(acceleratedImage, 0, 0, w, h, x, y, x + w, y + h, this);
                graphics.setXORMode(PredefinedColor.GRID_DISPLAY_XOR_ALTERNATION.getColor());
                graphics.setColor(PredefinedColor.GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
                graphics.fillRect(0, 0, w, h);
            } finally {
                graphics.dispose();
            }
            g2.drawImage(singleSelectionImage.getImage(), x, y, w, h, this);
            selectionImageContentsLost = singleSelectionImage.contentsLost();
            return;
        }

        // With several visible selections the cached full-layer rectangle image is XOR-drawn over
        // the whole layer at once.
        Graphics2D g2xor = (Graphics2D)g2.create();
        g2xor.setXORMode(PredefinedColor.GRID_DISPLAY_XOR_ALTERNATION.getColor());
        try {
            validateMultipleSelectionImage(g2.getDeviceConfiguration());
            g2xor.drawImage(multipleSelectionImage.getImage(), 0, 0, this);
        } finally {
            g2xor.dispose();
        }
        selectionImageContentsLost = multipleSelectionImage.contentsLost();
    }

    private void validateMultipleSelectionImage(GraphicsConfiguration gc) {
        // Returns early when the cached image is still valid for this size and configuration;
        // otherwise it is cleared to transparent and every visible selected rectangle is redrawn.
        // Needs projection to have been set.
        if (multipleSelectionImage.validate(projection.getWidth(), projection.getHeight(), gc)) {
            return;
        }
        Graphics2D g2 = multipleSelectionImage.createGraphics();
        try {
            g2.setBackground(ColorUtils.TRANSPARENT_COLOR);
            g2.clearRect(0, 0, projection.getWidth(), projection.getHeight());
            drawSelectionRectangles(g2, PredefinedColor.GRID_DISPLAY_SELECTION_RECTANGLE.getColor());
        } finally {
            g2.dispose();
        }
    }

    private void drawSelectionRectangles(Graphics2D g2, Color color) {
        g2.setColor(color);
        Symbol[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol symbol = symbols[i];
            if (symbol.selected && symbol.visible) {
                drawSelectionRectangle(g2, symbol);
            }
        }
    }

    private int getVisibleSelectionCount() {
        int visibleSelectionCount = 0;
        Symbol[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol symbol = symbols[i];
            if (symbol.selected && symbol.visible) {
                visibleSelectionCount++;
            }
        }
        return visibleSelectionCount;
    }

    /**
     * Returns the only visible selected symbol, scanning from the last added; null if none is
     * found.
     */
    private Symbol<K> getVisibleSelectedSymbol() {
        // The assertion checks the visible count on which the caller picked this branch; the total
        // selection count can be larger when hidden symbols are selected.
        assert getVisibleSelectionCount() == 1;
        Symbol[] symbols = this.symbols;
        for (int i = size - 1; i >= 0; i--) {
            Symbol symbol = symbols[i];
            if (symbol.selected && symbol.visible) {
                return symbol;
            }
        }
        return null;
    }

    /**
     * Fills the symbol's box with the same 3-pixel margin used in the single-selection path.
     */
    private static <K> void drawSelectionRectangle(Graphics g, Symbol<K> symbol) {
        int w = symbol.width + 6;
        int h = symbol.height + 6;
        g.fillRect(symbol.x - w / 2, symbol.y - h / 2, w, h);
    }

    private static <K> void drawImage(Graphics g, Symbol<K> symbol) {
        if (!symbol.visible) {
            return;
        }

        // Centres the image on the symbol; for an odd width such as 5 at x 10 the image starts at
        // 8, so the extra column falls right of centre.
        int x = symbol.x - symbol.width / 2;
        int y = symbol.y - symbol.height / 2;
        g.drawImage(symbol.image, x, y, null);
    }

    /**
     * A visible declutterable symbol is hidden when any of its area is already used; otherwise,
     * and always for symbols that don't declutter, its area is marked used.
     */
    private <K> void declutter(Symbol<K> symbol) {
        if (!symbol.visible) {
            return;
        }

        int x = symbol.x - symbol.width / 2;
        int y = symbol.y - symbol.height / 2;
        if (symbol.declutter && !declutterer.isAreaClear(x, y, symbol.width, symbol.height)) {
            symbol.visible = false;
        } else {
            declutterer.markPixelsUsed(x, y, symbol.width, symbol.height);
        }
    }

    public boolean useForPolygonSelection() {
        return false;
    }

    /**
     * Each symbol i is painted in the colour whose RGB is borderColors[i], so borderColors must
     * hold at least size entries. The loop stops at the first null slot.
     */
    public void paintIndexColors(Graphics2D g2, int[] borderColors, int[] fillColors) {
        if (borderColors == null) {
            return;
        }
        Symbol<K>[] symbols = this.symbols;
        int size = this.size;

        for (int i = 0; i < size; i++) {
            g2.setColor(PredefinedColor.DUMMY.getColor());
            // The same mutable colour is reset for each symbol, so nothing painted keeps a
            // reference to a particular value.
            editableColor.setRGB(borderColors[i]);
            Symbol<K> symbol = symbols[i];
            if (symbol == null) {
                return;
            }
            paintIndexColor(g2, symbol, editableColor);

            // Check interrupted after painting each symbol.
            ThreadUtils.checkInterrupted();
        }
    }

    /**
     * The index-colour count is the number of symbols, matching the borderColors indexes.
     */
    public int getIndexColorCount() {
        return size;
    }

    public int getIndexColorsVersion() {
        return version;
    }

    /**
     * Fills an oval 6 pixels wider and taller than the image, centred on the symbol, in fillColor;
     * the index is not checked against size.
     */
    public void paintShape(Graphics2D g2, int index, Color strokeColor, Color fillColor, BufferedImage image) {
        Symbol<K> symbol = symbols[index];
        if (!symbol.visible) {
            return;
        }

        g2.setColor(fillColor);
        int w = symbol.width + 6;
        int h = symbol.height + 6;
        int x = symbol.x - w / 2;
        int y = symbol.y - h / 2;
        g2.fillOval(x, y, w, h);
    }

    /**
     * Fills a rectangle of half the image's width and height at its centre; a 16 by 16 image at
     * (100, 50) gives an 8 by 8 rectangle at (96, 46).
     */
    private static <K> void paintIndexColor(Graphics2D g2, Symbol<K> symbol, Color color) {
        if (!symbol.visible) {
            return;
        }

        g2.setColor(color);
        int w = symbol.width / 2;
        int h = symbol.height / 2;
        g2.fillRect(symbol.x - w / 2, symbol.y - h / 2, w, h);
    }

    private void paintLabels(Graphics graphics, int labelLine, boolean selected) {
        Symbol[] symbols = this.symbols;

        for (int i = size - 1; i >= 0; i--) {
            Symbol symbol = symbols[i];

            // Each pass paints only the labels of one selection state, those whose selected
            // equals the argument. Labels already placed are skipped, so a label appears on
            // the first line offset that fits.
            if (!symbol.visible
                || symbol.labelPainted
                || symbol.selected != selected
                || symbol.label == null) {
                continue;
            }

            // Measured once per symbol, so later paints reuse the first bounds.
            if (symbol.extent == null) {
                symbol.extent = getStringBounds(graphics, symbol.label);
            }

            // Selected symbols widen the space to avoid by the 6-pixel selection margin, so the
            // label clears the rectangle.
            int horizontalExtent = symbol.selected ? symbol.width + 6 : symbol.width;

            // Records whether LabelPaintUtils placed the label, so later line offsets skip it once
            // it is drawn.
            symbol.labelPainted = LabelPaintUtils.paint(graphics,
                symbol.x, symbol.y,
                labelLine,
                horizontalExtent,
                declutterer,
                fontMetrics,
                symbol.label,
                (int)symbol.extent.getWidth(), (int)symbol.extent.getHeight(),
                0,
                PredefinedColor.TEXT.getColor(),
                PredefinedColor.MAP_LABEL_BACKGROUND.getColor(), null);
        }
    }

    private Rectangle2D getStringBounds(Graphics graphics, CharSequence label) {
        // The key uses a 64-bit hash of the label rather than the text itself, so equal text
        // shares one cached extent within this layer.
        final IdentityCompoundKey key = new IdentityCompoundKey(identityKey, TextUtils.hash64(label));
        final Rectangle2D cachedExtent = FONT_METRICS_CACHE.get(key);
        if (cachedExtent != null) {
            return cachedExtent;
        }
        // On a miss the bounds come from the stored font metrics and are put in the shared cache
        // before being returned.
        final Rectangle2D extent = fontMetrics.getStringBounds(label.toString(), graphics);
        return FONT_METRICS_CACHE.cache(key, extent, RECTANGLE_MEMORY_SIZE + MemorySizeUtils.sizeOf(key));
    }

    /**
     * Returns null when no generator is set; otherwise the index is passed on unchanged.
     */
    public String getToolTip(int index) {
        if (indexToolTipGenerator == null) {
            return null;
        }
        return indexToolTipGenerator.getToolTip(index);
    }

    /**
     * Layer does not paint.
     */
    public void paint(Graphics g) {
    }

    /**
     * Layer does not paint.
     */
    public void paintImmediately(int x, int y, int w, int h) {
    }

    public void setSelectionVisible(boolean visible) {
        this.selectionVisible = visible;
    }

    public boolean isVolatileImageContentsLost() {
        return selectionImageContentsLost;
    }

    /**
     * Based on the total selection count, hidden symbols included, not the visible count used when
     * painting.
     */
    public boolean isDirectXorRenderingUsed() {
        return selectionCount > 1;
    }

    @Override
    public void setAcceleratedImage(VolatileImage acceleratedImage) {
        this.acceleratedImage = acceleratedImage;
    }
}
