package app.model;

/**
 * One column of the daily min/max chart, in whole degrees of the display unit. The constructor
 * sets the day's own values; HomeFragment then gives every column the same scaleUnits,
 * chartTopTemp, minSpace and containerHeight.
 */
public class DayChartItem {
    /** Largest max-min spread over all days: the chart's degrees per 120dp. */
    public int scaleUnits;
    /** This day's max-min spread: the bar length in degrees. */
    public int barUnits;
    public int minTemp;
    public int maxTemp;
    /** Highest max over all days, at the top of the chart. */
    public int chartTopTemp;
    /** Highest min over all days. */
    public int minSpace;
    /** Height of every column, in pixels. */
    public int containerHeight;

    public DayChartItem(int barUnits, int minTemp, int maxTemp) {
        this.barUnits = barUnits;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
    }
}
