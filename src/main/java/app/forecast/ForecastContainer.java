/*
 * Assembles the whole forecast widget from child cells. createViews inflates layoutId, then fills
 * the forecast row with the day cells, the time bar row with the time bar cells and the additional
 * row with the optional extra cell. Each child builds its own RemoteViews, which are appended in
 * list order. Cells are collected through the add and set methods beforehand, and clearCells
 * empties both lists before a rebuild.
 */
package app.forecast;

import system.AppHolder;
import core.Logger;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import yo.app.AppResources;

public class ForecastContainer extends WidgetCell {
    private static final int additionalRowId = AppResources.id.additional_row;
    private static final int forecastRowId = AppResources.id.forecast_row1;
    private static final int timeBarRowId = AppResources.id.timeBar_row;
    private WidgetCell additionalCell;
    private Context context2 = AppHolder.get().getContext();
    /**
     * Kept in insertion order, which is the left-to-right order of the row.
     */
    private List dayCells = new ArrayList();
    private int layoutId;
    private List timeBarCells = new ArrayList();
    private boolean timeBarVisible;

    @Override // WidgetCell
    public RemoteViews createViews() {
        long t0 = System.currentTimeMillis();
        // layoutId comes from setCellType, which this class overrides to store the container
        // layout.
        RemoteViews r = new RemoteViews(context2.getPackageName(), layoutId);
        // The clear actions are queued before any addView, so the rows start empty when applied
        // and only the cells added below appear.
        r.removeAllViews(forecastRowId);
        r.removeAllViews(timeBarRowId);
        r.removeAllViews(additionalRowId);
        Logger.log("ForecastContainerView", "getRemoteViews: dayCellCount=%d", dayCells.size());

        for (int i = 0; i < dayCells.size(); i++) {
            WidgetCell cell = (WidgetCell) dayCells.get(i);
            RemoteViews view = cell.createViews();
            r.addView(forecastRowId, view);
        }

        // 0 is View.VISIBLE and 8 is View.GONE. The time bar cells are still added when the row is
        // gone.
        r.setViewVisibility(timeBarRowId, timeBarVisible ? 0 : 8);
        for (int i = 0; i < timeBarCells.size(); i++) {
            WidgetCell cell = (WidgetCell) timeBarCells.get(i);
            RemoteViews view = cell.createViews();
            r.addView(timeBarRowId, view);
        }

        // The row is shown only while an additional cell is set; clearCells leaves it, so passing
        // null to setAdditionalCell is what hides it.
        boolean hasAdditionalRow = additionalCell != null;
        int visibility = hasAdditionalRow ? View.VISIBLE : View.GONE;
        r.setViewVisibility(additionalRowId, visibility);
        if (hasAdditionalRow) {
            RemoteViews view = additionalCell.createViews();
            r.addView(additionalRowId, view);
        }
        // Both timing lines measure from t0, the start of createViews.
        if (Logger.timingEnabled) {
            Logger.log("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t0);
        }
        if (Logger.timingEnabled) {
            Logger.log("ForecastContainerView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t0);
        }
        return r;
    }

    @Override
    public void setCellType(int widgetForecastDayCellLayoutResId) {
        this.layoutId = widgetForecastDayCellLayoutResId;
    }

    public void addDayCell(WidgetCell dayCell) {
        dayCells.add(dayCell);
    }

    public void addTimeBarCell(WidgetCell timeBarCell) {
        timeBarCells.add(timeBarCell);
    }

    public void clearCells() {
        dayCells.clear();
        timeBarCells.clear();
    }

    public void setAdditionalCell(WidgetCell additionalCell) {
        this.additionalCell = additionalCell;
    }

    public void setTimeBarVisible(boolean visible) {
        timeBarVisible = visible;
    }
}
