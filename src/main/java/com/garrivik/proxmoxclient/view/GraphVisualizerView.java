/*
 * Plots time series of resource samples (RRDData) as line graphs of seven kinds, chosen by the
 * GRAPH_* constants. onCreate inflates the layout once, styles the shared GridLabelRenderer and
 * hides the view. Each setData call clears the graph, stores the samples and type, and sends
 * control to one plot method. That method sets the title and a label formatter, fixes the X bounds
 * to the earliest and latest sample time, and adds one or two series. The two-series plots
 * (network, disk) also fill the two-colour description row and show it, and setData makes the
 * whole view visible afterwards.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.UnitHelper;
import com.garrivik.proxmoxclient.pve.resources.RRDData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphVisualizerView extends RelativeLayout {
    /**
     * Values for setData's graphType. Each selects one plot method, and any other value plots
     * nothing.
     */
    public static final int GRAPH_RAM = 1;
    public static final int GRAPH_CPU = 2;
    public static final int GRAPH_NETWORK = 3;
    public static final int GRAPH_DISK = 4;
    public static final int GRAPH_IOW = 5;
    public static final int GRAPH_SRV = 6;
    public static final int GRAPH_STORAGE = 7;

    private GraphView graph;
    /**
     * Device time format, used by every plot's X-axis labels.
     */
    private DateFormat timeFormat;
    /**
     * Samples from the latest setData call, read by whichever plot method that call runs.
     */
    private RRDData[] realtimeData;
    /**
     * Shared by all plot methods. Each one replaces its label formatter, so the last setData
     * decides how the axes are labelled.
     */
    private GridLabelRenderer gridLabelRenderer;
    private TextView tvGraphTitle;
    private TextView tvOrange;
    private TextView tvBlue;
    /**
     * Row holding the tvBlue and tvOrange captions. It is shown only by the two-series network and
     * disk plots and hidden again at the start of each setData.
     */
    private LinearLayout description;
    private int graphType;

    public GraphVisualizerView(Context context) {
        super(context);
        onCreate(context);
    }

    public GraphVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    /**
     * Runs from both constructors. It leaves the view INVISIBLE, so nothing shows until the first
     * setData.
     */
    void onCreate(Context context) {
        inflate(context, R.layout.view_graph_view, this);
        graph = findViewById(R.id.grph);
        graph.removeAllSeries();
        gridLabelRenderer = graph.getGridLabelRenderer();
        gridLabelRenderer.setGridColor(getResources().getColor(android.R.color.white));
        gridLabelRenderer.setHorizontalLabelsColor(getResources().getColor(android.R.color.white));
        gridLabelRenderer.setVerticalLabelsColor(getResources().getColor(android.R.color.white));
        // Reserves 70 dp, converted to pixels for this device, for the Y labels so that longer
        // texts such as byte counts fit.
        gridLabelRenderer.setLabelVerticalWidth((int)UnitHelper.convertDpToPixel(70, getContext()));
        gridLabelRenderer.setNumVerticalLabels(4);

        // Applies the colour and label settings above to the renderer.
        gridLabelRenderer.reloadStyles();
        // Android's getTimeFormat follows the device's 12- or 24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        tvBlue = findViewById(R.id.tvBlue);
        tvOrange = findViewById(R.id.tvOrange);
        tvGraphTitle = findViewById(R.id.tvGraphTitle);
        description = findViewById(R.id.linDescription);
        description.setVisibility(GONE);
        setVisibility(INVISIBLE);
    }

    public int getGraphType(){
        return graphType;
    }

    /**
     * Order matters here. Series and the description row are cleared before dispatch, so a
     * previous two-series plot does not linger. The view is made visible even when graphType
     * matches no case, which leaves an empty graph under the previous title.
     */
    public void setData(RRDData[] realtimeData, int graphType) {
        graph.removeAllSeries();
        description.setVisibility(GONE);
        this.realtimeData = realtimeData;
        this.graphType = graphType;
        switch (this.graphType) {
            case GRAPH_CPU:
                CPU();
                break;
            case GRAPH_NETWORK:
                NETWORK();
                break;
            case GRAPH_RAM:
                RAM();
                break;
            case GRAPH_DISK:
                DISK();
                break;
            case GRAPH_IOW:
                IOW();
                break;
            case GRAPH_SRV:
                SRV();
                break;
            case GRAPH_STORAGE:
                STORAGE();
            break;
        }
        setVisibility(VISIBLE);
    }

    /**
     * Shared by every X-axis formatter. The X values are sample times passed to Date, so they are
     * read as milliseconds.
     */
    private String getTimeFromDate(Date date){
        return timeFormat.format(date);
    }

    /**
     * Plots memory use as a percentage of maximum memory. For example, mem 2 GiB of maxmem 8 GiB
     * gives 25, labelled "25 %".
     */
    void RAM() {
        tvGraphTitle.setText(getContext().getString(R.string.ram_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return super.formatLabel(value,isValueX) + " %";
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        // -1 marks that no sample has been seen, so the first time always replaces it. With an
        // empty array the bounds stay at -1 and 0.
        long min = -1;
        List<DataPoint> datapoints = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            // Both values are cast to double, so the ratio is not cut to 0 by integer division. A
            // maxmem of 0 gives NaN or infinity instead of an exception.
            datapoints.add(new DataPoint(data.getTime(), 100 * ((double)data.getMem() / (double)data.getMaxmem())));
        }
        // Manual bounds make the X axis span exactly from the first to the last sample time
        // instead of being sized by the library.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<>(datapoints.toArray(new DataPoint[0]));
        lineGraphSeries.setDrawBackground(false);
        lineGraphSeries.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeries.setThickness(4);
        graph.addSeries(lineGraphSeries);
    }

    /**
     * Plots CPU use, treating getCpu as a fraction that is multiplied by 100. For example, 0.37 is
     * plotted as 37 and labelled "37 %".
     */
    void CPU() {
        tvGraphTitle.setText(getContext().getString(R.string.cpu_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return super.formatLabel(value,isValueX) + " %";
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        List<DataPoint> datapoints = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            datapoints.add(new DataPoint(data.getTime(), data.getCpu() * 100));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<>(datapoints.toArray(new DataPoint[0]));
        lineGraphSeries.setDrawBackground(false);
        lineGraphSeries.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeries.setThickness(4);
        graph.addSeries(lineGraphSeries);
    }

    /**
     * Plots incoming and outgoing traffic as two series that share the X bounds. The Y labels are
     * byte counts formatted by UnitHelper, and the value is cast to long, so fractions are dropped
     * from the label.
     */
    void NETWORK() {
        tvGraphTitle.setText(getContext().getString(R.string.net_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return UnitHelper.humanReadableByteCount((long)value, true);
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        // The in and out lists are filled in the same loop, so their points line up on the same
        // times.
        List<DataPoint> datapointsIn = new ArrayList<>();
        List<DataPoint> datapointsOut = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            datapointsIn.add(new DataPoint(data.getTime(), data.getNetin()));
            datapointsOut.add(new DataPoint(data.getTime(), data.getNetout()));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LegendRenderer legendRenderer = graph.getLegendRenderer();
        // The library legend is hidden. The description row below names the two series instead,
        // using the same blue and accent colours as the lines.
        legendRenderer.setVisible(false);
        LineGraphSeries<DataPoint> lineGraphSeriesIn = new LineGraphSeries<>(datapointsIn.toArray(new DataPoint[0]));
        lineGraphSeriesIn.setDrawBackground(false);
        lineGraphSeriesIn.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeriesIn.setTitle(getContext().getString(R.string.incoming));
        lineGraphSeriesIn.setThickness(4);
        LineGraphSeries<DataPoint> lineGraphSeriesOut = new LineGraphSeries<>(datapointsOut.toArray(new DataPoint[0]));
        lineGraphSeriesOut.setDrawBackground(false);
        lineGraphSeriesOut.setThickness(4);
        lineGraphSeriesOut.setColor(getResources().getColor(R.color.colorAccent));
        lineGraphSeriesOut.setBackgroundColor(getResources().getColor(R.color.colorAccentTransparent));
        lineGraphSeriesOut.setTitle(getContext().getString(R.string.outgoing));
        tvBlue.setText(getContext().getString(R.string.incoming));
        tvOrange.setText(getContext().getString(R.string.outgoing));
        // The series are added in order, so the outgoing line is drawn after, and over, the
        // incoming one.
        graph.addSeries(lineGraphSeriesIn);
        graph.addSeries(lineGraphSeriesOut);
        description.setVisibility(VISIBLE);
    }

    /**
     * Same structure as NETWORK, but with disk read and write byte values. Read is drawn in blue
     * and write in the accent colour, and the description row is shown to explain the two colours.
     */
    void DISK() {
        tvGraphTitle.setText(getContext().getString(R.string.disk_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return UnitHelper.humanReadableByteCount((long)value, true);
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        List<DataPoint> datapointsRead = new ArrayList<>();
        List<DataPoint> datapointsWrite = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            // Read and write points are built in the same loop, so both series share the same X
            // positions.
            datapointsRead.add(new DataPoint(data.getTime(), data.getDiskread()));
            datapointsWrite.add(new DataPoint(data.getTime(), data.getDiskwrite()));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LegendRenderer legendRenderer = graph.getLegendRenderer();
        legendRenderer.setVisible(false);
        LineGraphSeries<DataPoint> lineGraphSeriesRead = new LineGraphSeries<>(datapointsRead.toArray(new DataPoint[0]));
        lineGraphSeriesRead.setDrawBackground(false);
        lineGraphSeriesRead.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeriesRead.setThickness(4);
        LineGraphSeries<DataPoint> lineGraphSeriesWrite = new LineGraphSeries<>(datapointsWrite.toArray(new DataPoint[0]));
        lineGraphSeriesWrite.setDrawBackground(false);
        lineGraphSeriesWrite.setThickness(4);
        lineGraphSeriesWrite.setColor(getResources().getColor(R.color.colorAccent));
        // Titles are set even though the library legend is hidden, so they matter only if the
        // legend is shown again.
        lineGraphSeriesRead.setTitle(getContext().getString(R.string.read));
        lineGraphSeriesWrite.setTitle(getContext().getString(R.string.write));
        graph.addSeries(lineGraphSeriesRead);
        graph.addSeries(lineGraphSeriesWrite);
        tvBlue.setText(getContext().getString(R.string.read));
        tvOrange.setText(getContext().getString(R.string.write));
        description.setVisibility(VISIBLE);
    }

    /**
     * Plots the IO wait share (iowait) as a percentage.
     */
    void IOW() {
        tvGraphTitle.setText(getContext().getString(R.string.io_wait));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return super.formatLabel(value, isValueX) + " %";
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        List<DataPoint> datapoints = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            // iowait is read straight from the field, not through a getter. It is scaled by 100 in
            // the same way as CPU, so 0.05 is plotted as 5.
            datapoints.add(new DataPoint(data.getTime(), data.iowait * 100));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LegendRenderer legendRenderer = graph.getLegendRenderer();
        legendRenderer.setVisible(false);
        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<>(datapoints.toArray(new DataPoint[0]));
        lineGraphSeries.setDrawBackground(false);
        lineGraphSeries.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeries.setThickness(4);
        graph.addSeries(lineGraphSeries);
    }

    /**
     * Plots the load average exactly as getLoadAvg returns it, with no scaling.
     */
    void SRV() {
        tvGraphTitle.setText(getContext().getString(R.string.srv_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return super.formatLabel(value, isValueX) + " %";
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        List<DataPoint> datapoints = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            datapoints.add(new DataPoint(data.getTime(), data.getLoadAvg()));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        // Single-series plots hide the legend here, but RAM, CPU and STORAGE leave the legend's
        // visibility as it already is.
        LegendRenderer legendRenderer = graph.getLegendRenderer();
        legendRenderer.setVisible(false);
        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<>(datapoints.toArray(new DataPoint[0]));
        lineGraphSeries.setDrawBackground(false);
        lineGraphSeries.setThickness(4);
        lineGraphSeries.setColor(getResources().getColor(R.color.colorBlue));
        graph.addSeries(lineGraphSeries);
    }

    /**
     * Plots storage use as used divided by total, times 100, with double division. For example, 30
     * of 120 units gives 25. It reuses the disk_load title string.
     */
    void STORAGE() {
        tvGraphTitle.setText(getContext().getString(R.string.disk_load));
        DefaultLabelFormatter defaultLabelFormatter = new DefaultLabelFormatter(){
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if(isValueX){
                    return getTimeFromDate(new Date((long)value));
                } else {
                    return super.formatLabel(value, isValueX) + " %";
                }
            }
        };
        gridLabelRenderer.setLabelFormatter(defaultLabelFormatter);
        long max = 0;
        long min = -1;
        List<DataPoint> datapoints = new ArrayList<>();
        for (RRDData data : realtimeData) {
            if(min == -1 || min > data.getTime())
                min = data.getTime();
            if(max < data.getTime())
                max = data.getTime();
            // A total of 0 gives NaN or infinity instead of throwing, because the division is done
            // on doubles.
            datapoints.add(new DataPoint(data.getTime(), 100 * ((double)data.getUsed() / (double)data.getTotal())));
        }
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(min);
        graph.getViewport().setMaxX(max);
        LineGraphSeries<DataPoint> lineGraphSeries = new LineGraphSeries<>(datapoints.toArray(new DataPoint[0]));
        lineGraphSeries.setDrawBackground(false);
        lineGraphSeries.setColor(getResources().getColor(R.color.colorBlue));
        lineGraphSeries.setThickness(4);
        graph.addSeries(lineGraphSeries);
    }

    /**
     * Replaces only the title. A later setData sets the title again from the chosen plot type.
     */
    public void setText(String s) {
        tvGraphTitle.setText(s);
    }
}
