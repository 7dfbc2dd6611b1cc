package net.selvirix.android.simplechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The line chart of the grade list: points given to a ChartLineView are laid out across the view
 * and drawn as a line; the radar chart of the grades overview draws its labels by axis. A plain Application: the library needs nothing of the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartLineViewTest {

    private static AppCompatActivity createActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(app.studente.android.R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void pointsAreLaidOutAndDrawn() {
        AppCompatActivity activity = createActivity();
        ChartLineView chart = new ChartLineView(activity);
        int width = 400, height = 200;
        activity.setContentView(chart, new ViewGroup.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();

        // As in the grade list, the points arrive once the chart is on screen.
        ChartLineView.DataSet dataSet = chart.createDataSet();
        double[] values = {2, 8, 5};
        for (int i = 0; i < values.length; i++) {
            ChartLineView.Entry entry = dataSet.createEntry();
            entry.xValue = i;
            entry.yValue = values[i];
            dataSet.addEntry(entry);
        }
        List<ChartView.DataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        chart.dataSets = dataSets;
        chart.notifyChange();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // The y axis spans the values, highest on top.
        List<ChartLineView.DividerY> dividers = chart.lineContext().yDividers;
        assertEquals("8", dividers.get(0).formattedValue);
        assertEquals("2", dividers.get(dividers.size() - 1).formattedValue);

        // x 0..2 spans the plot's width and y 2..8 its height: lowest point bottom left, highest
        // in the middle at the top, the last one halfway up at the right.
        RectF plot = chart.lineContext().getChartContentFrame();
        int[][] points = {
                {Math.round(plot.left), Math.round(plot.bottom)},
                {Math.round(plot.centerX()), Math.round(plot.top)},
                {Math.round(plot.right), Math.round(plot.centerY())},
        };
        for (int[] p : points) {
            assertEquals("line at " + p[0] + "," + p[1], Color.RED, bitmap.getPixel(p[0], p[1]));
        }
        // Above the lowest point there is no line.
        assertNotEquals(Color.RED, bitmap.getPixel(points[0][0], Math.round(plot.top)));
    }

    /** The texts a draw of the chart writes. */
    private static List<String> drawnTexts(ChartView chart) {
        List<String> texts = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void radarLabelsFollowTheirOwnAxis() {
        AppCompatActivity activity = createActivity();
        ChartRadarView radar = new ChartRadarView(activity);
        activity.setContentView(radar, new ViewGroup.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();
        radar.numberOfSides = 3;
        radar.labels.addAll(Arrays.asList("MATH", "HIST", "ART"));
        ChartRadarView.DataSet dataSet = radar.createDataSet();
        for (double value : new double[]{4, 8, 6}) {
            ChartRadarView.Entry entry = dataSet.createEntry();
            entry.value = value;
            dataSet.addEntry(entry);
        }
        radar.dataSets.add(dataSet);
        radar.notifyChange();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (ChartRadarView.DividerY divider : radar.radarContext().yDividers) values.add(divider.formattedValue);

        // Names off, values on: only the values are written; and the other way round.
        radar.xAxis.setAxisEnabled(false);
        assertEquals(values, drawnTexts(radar));
        radar.xAxis.setAxisEnabled(true);
        radar.yAxis.setAxisEnabled(false);
        assertEquals(radar.labels, drawnTexts(radar));
    }
}
