/*
 * Draws the card-capture frame over the camera preview on each redraw: a centred box 90% of the
 * width by 40% of the height, with a centred white prompt. The box is a full rectangle while
 * processing and four corner brackets otherwise. Each draw also sets EkycSession's front or back
 * in-frame flag for the current side, and counts non-processing draws to trigger a fit-the-card
 * toast. Finally it updates EkycSession.scaleFactor from the preview size and paints the parent's
 * graphics on top while holding the parent's lock.
 */
package com.obrarel.ekyc110.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Toast;

import cameraview.Graphic;
import cameraview.GraphicOverlay;

import util.EkycSession;

public class GraphicOverlayOCR extends GraphicOverlay
{
    private String className;
    /**
     * Created once, from the first draw's box, while it is null; later draws with a different view
     * size do not replace it.
     */
    private Rect boxRect;
    private boolean captured = false;
    /**
     * When true, onDraw draws the full rectangle and the processing message, and marks the current
     * side as in frame.
     */
    private boolean processing = false;
    /**
     * Counts consecutive draws without processing; a processing draw resets it to zero, and so
     * does passing 10.
     */
    private int missCount = 0;
    public GraphicOverlayOCR(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        className = GraphicOverlayOCR.class.getName();
        boxRect = null;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        Point center = new Point(width / 2, height / 2);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        int strokeWidth = 25;
        paint.setStrokeWidth((float)strokeWidth);

        // Example: a 1080x1920 view gives a 972x768 box centred at (540,960), spanning x 54..1026
        // and y 576..1344.
        int recW = width * 90 / 100;
        int recH = height * 40 / 100;

        int startX = center.x - (recW / 2);
        int startY = center.y - (recH / 2);

        int endX = center.x + (recW / 2);
        int endY = center.y + (recH / 2);

        if (boxRect == null)
        {
            boxRect = new Rect(startX, startY, endX, endY);
        }

        String textToDraw = "";
        if (processing)
        {
            // Any side other than "FRONT" sets the back flag.
            if (EkycSession.currentSide.equals("FRONT"))
            {
                EkycSession.frontInFrame = true;
            }
            else
            {
                EkycSession.backInFrame = true;
            }
            missCount = 0;
            canvas.drawRect(startX, startY, endX, endY, paint);
            textToDraw = "Got it, processing...";
        }
        else
        {
            if (EkycSession.currentSide.equals("FRONT"))
            {
                EkycSession.frontInFrame = false;
            }
            else
            {
                EkycSession.backInFrame = false;
            }
            missCount++;

            textToDraw = EkycSession.currentSide.equals("BACK") ? "Hold your Back IC here." : "Hold your Front IC here.";
            // ADD CORNER

            int side = 150;
            Paint paintLine = new Paint(Paint.DITHER_FLAG);
            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setStrokeWidth(20);

            paintLine.setColor(Color.GREEN);

            paintLine.setStrokeJoin(Paint.Join.MITER);
            Path path = buildCornerPath(startX, startY, endX, endY, side);
            canvas.drawPath(path, paintLine);
        }

        // The toast fires on the 11th non-processing draw in a row and the count restarts, so it
        // repeats every 11 such draws.
        if (missCount > 10)
        {
            missCount = 0;
            Toast.makeText(this.getContext(), "Please fit your IC to the green box.", Toast.LENGTH_SHORT).show();
        }

        // showHoldPrompt overrides the text chosen above, even while processing.
        if (EkycSession.showHoldPrompt)
        {
            textToDraw = "Hold your Front IC here.";
            if (EkycSession.currentSide.equals("BACK"))
            {
                textToDraw = "Hold your Back IC here.";
            }
        }

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        Typeface tf = Typeface.create("sans-serif-medium", Typeface.BOLD);
        textPaint.setTypeface(tf);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centres the text vertically on the view's middle.
        canvas.drawText(textToDraw, canvas.getWidth() / 2, (int)((height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

        synchronized (lock)
        {
            // Skipped while either preview dimension is zero. Example: a 1080x1920 canvas over a
            // 720x1280 preview gives factors 1.5 and 1.5, and the smaller one is stored.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth()/ previewWidth;
                heightScaleFactor = (float) canvas.getHeight()/ previewHeight;

                EkycSession.scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
            }

            // Drawn last, so these graphics sit above the box and the prompt.
            for (Graphic graphic : graphics)
            {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Builds four L-shaped brackets, one per box corner, with each arm sideLength long; every
     * moveTo starts a separate subpath, so the corners are not joined. Example: with corner
     * (54,576) and side 150, the top-left bracket runs from (54,726) to (54,576) to (204,576).
     */
    private Path buildCornerPath(int startX, int startY, int endX, int endY, int sideLength)
    {
        Path path = new Path();

        //TOP LEFT CORNER
        path.moveTo(startX, startY + sideLength);
        path.lineTo(startX, startY);
        path.lineTo(startX + sideLength, startY);

        //TOP RIGHT CORNER
        path.moveTo(endX - sideLength, startY);
        path.lineTo(endX, startY);
        path.lineTo(endX, startY + sideLength);

        //BOTTOM LEFT CORNER
        path.moveTo(startX, endY - sideLength);
        path.lineTo(startX, endY);
        path.lineTo(startX + sideLength, endY);

        //BOTTOM RIGHT CORNER
        path.moveTo(endX - sideLength, endY);
        path.lineTo(endX, endY);
        path.lineTo(endX, endY - sideLength);

        return path;
    }
}
