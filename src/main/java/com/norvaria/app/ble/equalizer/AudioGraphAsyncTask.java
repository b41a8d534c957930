package com.norvaria.app.ble.equalizer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.norvaria.app.R;

import java.lang.ref.WeakReference;

/**
 * Renders the equalizer response off the UI thread into two bitmaps: the grid and labels as the
 * view background, the curve as its image. The Context and ImageView are held weakly, and the task
 * result is always null.
 */
public class AudioGraphAsyncTask extends AsyncTask {

    /* Minimum Gain value for the graph */
    public static final float GAIN_MIN = -30.0f;
    /* Maximum Gain value for the graph */
    public static final float GAIN_MAX = 30.0f;

    /* Minimum frequency value for the graph */
    public static final int MIN_FREQUENCY = 20; // 20 Hz
    /* Maximum Frequency value for the graph */
    public static final int MAX_FREQUENCY = 20000; // 20 KHz

    //todo get these values dynamically
    /* Major gridlines to be shown on the x axis of the graph */
    public static final float[] MAJOR_GRIDLINE_POINTS = new float[] {
            MIN_FREQUENCY, 100, 1000, 10000, MAX_FREQUENCY
    };
    //todo get these values dynamically
    /* Minor gridlines to be shown on the x axis of the graph */
    public static final float[] MINOR_GRIDLINE_POINTS = new float[] {
            30, 40, 50, 60, 70, 80, 90, 200, 300, 400, 500, 600, 700, 800, 900,
            2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000
    };

    /* Interval for the gridlines on the y axis of the graph */
    public static final int Y_AXIS_INTERVAL = 10;

    /* Thickness of the graph curve. In other words, the thickness of the connecting lines between
     * the points being plotted.
     */
    private float mPlotThickness = 7.0f;

    /* Flag for showing or hiding the labels along the axes.*/
    private boolean mIsShowLabels = false;

    /* Text size of the labels displayed along the axes in px */
    private int mLabelTextSize = 40; //in px

    /* Reference to the imageview on which the eq graph view is drawn. */
    private WeakReference<ImageView> mImageView;

    private BitmapDrawable mDrawableBackground;
    private BitmapDrawable mDrawableForeground;

    private WeakReference<Context> mContext;
    private int mViewHeight;
    private int mViewWidth;

    private double[] mPointsX;
    private double[] mPointsY;

    private Animation mAnimation;

    /* Flag to optionally enable or disable the animation for the graph view. Disabled by default.*/
    private boolean mIsAnimationEnabled = false;


    /**
     * aPointsX and aPointsY are parallel arrays of Hz and dB. The plot loop runs over
     * aPointsX.length and indexes aPointsY, so aPointsY must be at least as long. X values must be
     * positive for the log scale. Height comes before width.
     */
    public AudioGraphAsyncTask(Context aContext, int aHeight, int aWidth, double[] aPointsX, double[] aPointsY, ImageView aImageView) {
        mContext = new WeakReference<>(aContext);
        mViewHeight = aHeight;
        mViewWidth = aWidth;
        mPointsX = aPointsX;
        mPointsY = aPointsY;
        mImageView = new WeakReference<>(aImageView);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Held for the whole render; a screen already gone leaves both drawables null.
        Context context = mContext.get();
        if (context == null) {
            return null;
        }
        /* Background bitmap to be drawn first */
        Bitmap bitmapBackground = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        // Linear gain scale over 60 dB. For a 600 px tall view this gives 10 px per dB.
        double yPixelsPerUnit = mViewHeight / (GAIN_MAX - GAIN_MIN);
        // Frequency axis is logarithmic. The span ln(20000) - ln(20) = ln(1000) is about 6.91, so
        // 1000 Hz lands at ln(50)/6.91, about 57% of the width.
        double xPixelsPerUnit = mViewWidth / (Math.log(MAX_FREQUENCY) - Math.log(MIN_FREQUENCY));

        Canvas canvasBackground = new Canvas(bitmapBackground);
        Paint paintBackground = new Paint();
        paintBackground.setTypeface(ResourcesCompat.getFont(context, R.font.din_condensed));
        paintBackground.setStrokeWidth(1f);

        // getPixelDensity returns dpi, so sizes are scaled from a 480 dpi reference. At 320 dpi,
        // 60 becomes 40. Multiplying before dividing keeps integer precision.
        int startx = 60 * getPixelDensity(context) / 480;
        int endyLabel = mViewHeight;
        float textSize = mLabelTextSize * getPixelDensity(context) / 480;


        /* Draw the values on the x axis (frequencies) at the bottom of the graph */
        for(int i=0; i < MAJOR_GRIDLINE_POINTS.length; i++) {
            paintBackground.setColor(ContextCompat.getColor(context, R.color.graph_x_labels_color));
            float xValuePixels = (float) ((Math.log(MAJOR_GRIDLINE_POINTS[i]) - Math.log(MIN_FREQUENCY)) * xPixelsPerUnit);
            paintBackground.setTextSize(textSize);
            // Rounded because the gridline values are floats. The 20 Hz label shifts right and the
            // 20K label shifts left so neither is clipped at the view edges. Middle labels shift
            // left to sit roughly centred.
            if(Math.round(MAJOR_GRIDLINE_POINTS[i]) == MIN_FREQUENCY) {
                if(isShowLabels())
                    canvasBackground.drawText(getFormattedLabel(MAJOR_GRIDLINE_POINTS[i]), xValuePixels + 10*getPixelDensity(context)/ 480, endyLabel - getPixelDensity(context) / 480, paintBackground);
            } else if(Math.round(MAJOR_GRIDLINE_POINTS[i]) == MAX_FREQUENCY) {
                if(isShowLabels())
                    canvasBackground.drawText(getFormattedLabel(MAJOR_GRIDLINE_POINTS[i]), xValuePixels - 70*getPixelDensity(context)/ 480, endyLabel - getPixelDensity(context) / 480, paintBackground);
            } else {
                if(isShowLabels())
                    canvasBackground.drawText(getFormattedLabel(MAJOR_GRIDLINE_POINTS[i]), xValuePixels - 30*getPixelDensity(context)/ 480, endyLabel - getPixelDensity(context) / 480, paintBackground);
            }
        }

        /* Show the labels for only a couple of the minor points */
        for(int i=0; i < MINOR_GRIDLINE_POINTS.length; i++) {
            float xValuePixels = (float) ((Math.log(MINOR_GRIDLINE_POINTS[i]) - Math.log(MIN_FREQUENCY)) * xPixelsPerUnit);

            if (isShowLabels()) {
                paintBackground.setColor(ContextCompat.getColor(context, R.color.graph_x_labels_color));
                // Of the minor gridlines, only 50, 500 and 5000 get a label. Exact float
                // comparison works because these constants are whole numbers.
                if(MINOR_GRIDLINE_POINTS[i] == 50 || MINOR_GRIDLINE_POINTS[i] == 500 || MINOR_GRIDLINE_POINTS[i] == 5000)
                    canvasBackground.drawText(getFormattedLabel(MINOR_GRIDLINE_POINTS[i]), xValuePixels - 30 * getPixelDensity(context) / 480, endyLabel - getPixelDensity(context) / 480, paintBackground);

            }
        }



        float[] gainValuesYAxis = calculateGraphYAxis();

        /* Draw the y axis gridlines and the units along the left side of the graph (Gain values) */
        int numGraphYDivisions = gainValuesYAxis.length - 1;

        // With ±30 dB and a 10 dB step there are 6 divisions. This is integer division, so a 605
        // px view gives 100 px per division.
        float intervalSize = mViewHeight / numGraphYDivisions;
        // Draws length - 2 = 5 lines at y = interval × 1..5: the interior gain lines only, not the
        // top and bottom edges. Lines start at startx, leaving a left gutter for labels.
        for(int i=0; i < gainValuesYAxis.length -2; i++) {
            paintBackground.setColor(ContextCompat.getColor(context, R.color.gold_color));
            canvasBackground.drawLine(startx, intervalSize * (i+1), mViewWidth, intervalSize * (i+1) + 1, paintBackground);
        }

        /* Display the labels for the gridlines along the left side of the graph */
        if(isShowLabels()) {
            for (int i = 0; i < gainValuesYAxis.length; i++) {
                // Right alignment makes x = 38 (scaled) the right edge of each gain label.
                // textSize / 3 drops the text to sit roughly centred on its gridline.
                paintBackground.setTextAlign(Paint.Align.RIGHT);
                paintBackground.setColor(ContextCompat.getColor(context, R.color.graph_y_labels_color));
                // The top and bottom values (+30 and -30) get an empty label.
                if (i == 0 || i == gainValuesYAxis.length - 1) {
                    canvasBackground.drawText("", 0, intervalSize * i, paintBackground);

                } else
                    canvasBackground.drawText("" + Math.round(gainValuesYAxis[i]), 38 * getPixelDensity(context) / 480, intervalSize * i + (textSize / 3), paintBackground);
            }
        }

        mDrawableBackground = new BitmapDrawable(context.getResources(), bitmapBackground);

        /* Foreground bitmap to be drawn after the background bitmap is drawn */
        Bitmap bitmapForeground = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasForeground = new Canvas(bitmapForeground);
        Paint paintForeground = new Paint();

        /* Draw the gain curves */
        paintForeground.setStyle(Paint.Style.STROKE);
        paintForeground.setStrokeCap(Paint.Cap.ROUND);
        paintForeground.setStrokeWidth(mPlotThickness);
        paintForeground.setAntiAlias(true);
        paintForeground.setColor(ContextCompat.getColor(context, R.color.graph_curve_points_color));

        // NaN until the first finite point seeds the start.
        double startXValuePixels = Double.NaN;
        double startYValuePixels = 0;

        double endXValuePixels = 0;
        double endYValuePixels = 0;

        for(int i=0; i<mPointsX.length; i++) {

            // Infinite gains are skipped without moving the start point, so the next finite point
            // connects to the last finite one.
            if(Double.isInfinite(mPointsY[i])) {
                continue;
            }
            endXValuePixels = (xPixelsPerUnit * (Math.log(mPointsX[i]) - Math.log(MIN_FREQUENCY)));
            // Canvas y grows downward, so +30 dB maps to 0, 0 dB to mid-height, and -30 dB to the
            // bottom.
            endYValuePixels = mViewHeight - ((mPointsY[i] - GAIN_MIN) * yPixelsPerUnit);
            // The first finite point only seeds the start. Segments ending inside the left label
            // gutter are not drawn, but they still advance the start point.
            if(!Double.isNaN(startXValuePixels) && !(endXValuePixels < startx)) {
                canvasForeground.drawLine((float) startXValuePixels, (float) startYValuePixels, (float) endXValuePixels, (float) endYValuePixels, paintForeground);
            }
            startXValuePixels = endXValuePixels;
            startYValuePixels = endYValuePixels;

        }

        mDrawableForeground = new BitmapDrawable(context.getResources(), bitmapForeground);

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the animation is ready when
        // onPostExecute may start it.
        mAnimation = AnimationUtils.loadAnimation(mContext.get(), R.anim.pop_in);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread. The curve bitmap is layered over the grid bitmap, unless the view
        // is gone.
        ImageView imageView = mImageView.get();
        if (imageView == null) {
            return;
        }
        imageView.setBackground(mDrawableBackground);
        imageView.setImageDrawable(mDrawableForeground);
        if(isAnimationEnabled())
            imageView.startAnimation(mAnimation);
    }

    /**
     * Values of 1000 or more become whole thousands with "K" (1000 → "1K", 20000 → "20K"). A value
     * rounding to 20 becomes "20 Hz". Others become rounded integers, e.g. "500".
     */
    public String getFormattedLabel(float number) {
        String formattedString = "" + Math.round(number);
        if(number >= 1000) {
            number = Math.round(number);
            formattedString = (int)number/1000 + "K";
        } else if(Math.round(number) == MIN_FREQUENCY) {
            formattedString = "20 Hz";
        }

        return formattedString;
    }

    public boolean isShowLabels() {
        return mIsShowLabels;
    }

    public void setShowLabels(boolean mIsShowLabels) {
        this.mIsShowLabels = mIsShowLabels;
    }

    public boolean isAnimationEnabled() {
        return mIsAnimationEnabled;
    }

    public void setAnimationEnabled(boolean mIsAnimationEnabled) {
        this.mIsAnimationEnabled = mIsAnimationEnabled;
    }

    /**
     * Returns dpi: density 3.0 gives 480, and density 2.0 gives 320.
     */
    public static int getPixelDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int)(displayMetrics.density * 160f);
    }

    /**
     * Returns the gain values for the y gridlines from top to bottom, in GAIN_MAX-first order. 60
     * / 10 = 6 intervals give 7 values: 30, 20, 10, 0, -10, -20, -30. The abs sum equals the range
     * only while GAIN_MIN ≤ 0 ≤ GAIN_MAX.
     */
    public static float[] calculateGraphYAxis() {
        int totalGains = (int)(Math.abs(GAIN_MIN) + Math.abs(GAIN_MAX));
        int totalPartitions = totalGains / Y_AXIS_INTERVAL;
        int totalReadingsRequired = totalPartitions + 1; //+1 to account for value 0;

        float[] yValues = new float[totalReadingsRequired];
        for(int i=yValues.length - 1; i >= 0; i--) {
            yValues[i] = GAIN_MAX - (i * Y_AXIS_INTERVAL);
        }

        return yValues;
    }
}
