/*
 * Split pane with the map on the left and a layer legend on the right. toggleLegend either shows
 * the legend with the divider at 80% or hides it entirely, and the divider is tracked as a ratio
 * of the width.
 */
package nl.ixvodex.geomap;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.UIManager;

public class MapBeanAndLegendSplitPane extends JSplitPane {

    private boolean legendVisible=false;
    /**
     * Divider position as a fraction of the pane width; 1 means the legend gets no space.
     */
    private double dividerLocationRatio=1;

    public boolean isLegendVisible() {
        return legendVisible;
    }
    
    public double getDividerLocationRatio() {
        return dividerLocationRatio;
    }

    public MapBeanAndLegendSplitPane(Component component, LayerPanel layerPanel,boolean legendVisibleWhenMapPaneisShown) {
        super();
        setLeftComponent(component);
        setRightComponent(layerPanel);
        setLegendVisible(legendVisibleWhenMapPaneisShown);
    }

    private void showLegend() {
        rightComponent.setVisible(true);
        setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
        setDividerLocation(0.8);
        dividerLocationRatio = 0.8;
    }

    private void hideLegend() {
        rightComponent.setVisible(false);
        setDividerSize(0); // hides the divider
        setDividerLocation(1.0);
        dividerLocationRatio = 1d;
    }

    private void setLegendVisible(final boolean visible) {
        legendVisible = visible;
        if (visible == true) {
            showLegend();
        } else {
        	hideLegend();
        }
        // The ratio also splits size changes, so a pane first laid out at width 0 gets it too.
        setResizeWeight(dividerLocationRatio);
    }

    @Override
	public void setDividerLocation(int location) {
        super.setDividerLocation(location);
        // Before the pane has a width the old ratio is kept, which avoids dividing by zero; for
        // example, location 640 in an 800-pixel pane gives 0.8.
        if (getWidth()!=0)
            dividerLocationRatio=(double)location/getWidth();
    }

    public void toggleLegend() {
        setLegendVisible(!legendVisible);
    }

}
