/*
 * Loads one image picked on an earlier screen, shows it at pixel size in a custom view, and lets
 * the user erase pixels or paint original pixels back with a finger brush. The intent extras give
 * parallel path and name arrays plus an index. Touch moves are drawn straight into editBitmap
 * through the view's canvas using brushPaint, which onClick switches between clear mode and a
 * shader of the untouched baseBitmap. Each lifted finger snapshots editBitmap into a bounded
 * history for undo and redo. Done writes editBitmap as a PNG under external storage, then loads a
 * full-screen ad that shows once it is ready.
 */
package dalmerio.developer.cutpasteapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AdvanceEditActivity extends AppCompatActivity implements View.OnClickListener{

    EditCanvasView canvasView;
    int position;
    /**
     * filePaths and fileNames are indexed together by position; savedPath stays empty until a save
     * completes.
     */
    String filePaths[], savedPath = "", fileNames[];
    /**
     * baseBitmap is never drawn into: it gives the view size, the starting image and the pencil
     * shader, while editBitmap is the working image that strokes, undo and redo replace.
     */
    Bitmap decodedBitmap, baseBitmap, editBitmap;
    RelativeLayout mainLayout;
    private InterstitialAd interstitialAd;

    /**
     * Shared with the view, which reads it for every segment, so a mode or size change affects
     * only segments drawn afterwards.
     */
    private Paint brushPaint;

    /**
     * Used both as the stroke width in pixels and as the diameter of the cursor circle.
     */
    int brushSize = 30;
    SeekBar brushSizeSeekBar;

    /**
     * Builds <external storage>/<app name>/CutPhotos; mkdirs does nothing when the folder already
     * exists.
     */
    private File getOutputDir() {

        File sdDir = Environment.getExternalStorageDirectory();
        String appName = getString(R.string.app_name);
        File theDir = new File(sdDir + "/" + appName + "/CutPhotos");
        theDir.mkdirs();

        return theDir;
    }

    /**
     * Writes the name as given, so PNG data goes under whatever extension fileNames holds,
     * replacing any file of that name.
     */
    public void saveBitmap(Bitmap bm, String imageName) {

        File outputDir = getOutputDir();
        File outputFile = new File(outputDir, imageName);
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // Set only once the write has finished. Failures are only logged.
            savedPath = outputFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    /**
     * True only when an active network exists and reports both available and connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Builds a new ad on each call; the listener shows it as soon as loading finishes, on top of
     * this screen.
     */
    public void setupInterstitialAd(){
        interstitialAd = new InterstitialAd(AdvanceEditActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen));
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }


    /**
     * Inner class, so it reads and writes the activity's baseBitmap, editBitmap, brushPaint,
     * strokePath and brushSize directly. Touch coordinates equal bitmap pixels because the bitmap
     * is drawn unscaled at the origin.
     */
    public class EditCanvasView extends View {
        private Paint outlinePaint;
        /**
         * Cursor outline at the last stroke point, drawn only on screen and cleared on finger up.
         */
        private Path circlePath;
        Context context;

        public EditCanvasView(Context c) {
            super(c);
            context = c;

            // strokePath belongs to the activity but is created here, so it exists before any
            // touch or draw.
            strokePath = new Path();
            outlinePaint = new Paint();
            circlePath = new Path();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.MITER);
            outlinePaint.setStrokeWidth(4f);
        }

        /**
         * Wraps editBitmap; every place that replaces editBitmap also builds a new canvas, or
         * later strokes would land on the old bitmap.
         */
        Canvas canvas;
        private float lastX, lastY;

        // saving undo/redo history
        private ArrayList<Bitmap> history = new ArrayList<Bitmap>();
        int historyIndex = -1;
        int historyLimit = 5;
        int lastIndex = -1;

        /**
         * Segments were already drawn during moves, so lifting the finger only clears the overlays
         * and snapshots the result; a tap with no movement still adds a snapshot.
         */
        private void finishStroke() {
            circlePath.reset();
            strokePath.reset();
            saveHistory();
        }

        /**
         * Only records the start point; nothing reaches the bitmap until a move passes the
         * tolerance.
         */
        private void startStroke(float x, float y) {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Below the limit, inserts after the current index and drops everything above it,
         * discarding redo states: with [s0,s1,s2] at index 0, the result is [s0,new]. At index 4
         * the list holds five entries, so entries 1 to 4 are kept and the new copy becomes entry
         * 4, dropping the oldest.
         */
        private void saveHistory() {

            if (historyIndex < historyLimit - 1) {
                historyIndex++;
                history.add(historyIndex, editBitmap.copy(Bitmap.Config.ARGB_8888,
                        true));
                lastIndex = historyIndex;
                for (int i = history.size() - 1; i > historyIndex; i--) {
                    history.remove(i);
                }
            } else {
                ArrayList<Bitmap> newHistory = new ArrayList<Bitmap>();
                for (int j = 1; j < historyLimit; j++) {
                    newHistory.add(history.get(j));
                }
                history.clear();
                history = newHistory;
                history.add(historyIndex, editBitmap.copy(
                        Bitmap.Config.ARGB_8888, true));
                lastIndex = historyIndex;
            }
        }

        /**
         * Moves under 4 px on both axes are ignored, and lastX/lastY are not updated, so small
         * moves add up until one axis reaches 4.
         */
        private static final float TOUCH_TOLERANCE = 4;

        /**
         * From (10,10) to (20,10), dx is 10, so a curve ends at (15,10), a line reaches (20,10),
         * the piece is drawn into editBitmap and the path restarts at (20,10). The cursor radius
         * uses integer division, so size 31 gives 15.
         */
        private void continueStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

                //quadratic shape
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (lastY + y) / 2);
                lastX = x;
                lastY = y;

                // 2 points line
                strokePath.lineTo(lastX, lastY);

                canvas.drawPath(strokePath, brushPaint);
                strokePath.reset();
                strokePath.moveTo(lastX, lastY);
                circlePath.reset();
                circlePath.addCircle(lastX, lastY, brushSize / 2, Path.Direction.CW);

            }
        }

        /**
         * Draws a copy of the snapshot into a fresh bitmap so later strokes never change the
         * stored one; at index 0 the step is reverted, so the image from onSizeChanged is the
         * lowest point.
         */
        private void undo() {
            historyIndex--;
            if (historyIndex > -1) {
                editBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(editBitmap);

                Bitmap bmUndo = history.get(historyIndex);
                Bitmap copyUndo = bmUndo.copy(Bitmap.Config.ARGB_8888, true);
                canvas.drawBitmap(copyUndo, new Matrix(), null);
                strokePath.reset();
                invalidate();
            } else {
                historyIndex++;
            }
        }

        /**
         * Bounded by lastIndex, which every saveHistory resets to the new index, so drawing after
         * an undo removes redo.
         */
        private void redo() {

            historyIndex++;
            if (historyIndex <= lastIndex) {
                editBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                canvas = new Canvas(editBitmap);

                Bitmap bmRedo = history.get(historyIndex);
                Bitmap copyRedo = bmRedo.copy(Bitmap.Config.ARGB_8888, true);
                canvas.drawBitmap(copyRedo, new Matrix(), null);
                strokePath.reset();
                invalidate();
            } else {
                historyIndex--;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The pending stroke and cursor go on the screen canvas only, so the circle never
            // reaches the saved image.
            canvas.drawBitmap(editBitmap, new Matrix(), null);
            canvas.drawPath(strokePath, brushPaint);
            canvas.drawPath(circlePath, outlinePaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs, so the view always takes the image's pixel size whatever
            // space the parent offers.
            setMeasuredDimension(baseBitmap.getWidth(), baseBitmap.getHeight());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Starts from an unedited copy of baseBitmap, so strokes drawn before a size change
            // are not kept. It is saved as the first snapshot, so undo can reach the original.
            super.onSizeChanged(w, h, oldw, oldh);
            // Starts from an unedited copy of baseBitmap, so strokes drawn before a size change
            // are not kept. It is saved as the first snapshot, so undo can reach the original.
            editBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(editBitmap);
            canvas.drawBitmap(baseBitmap, new Matrix(), null);
            saveHistory();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();

            // Returning true for every event keeps the move and up events of the gesture coming;
            // other actions such as cancel draw nothing and save no snapshot.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(eventX, eventY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(eventX, eventY);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finishStroke();
                    invalidate();
                    break;
            }
            return true;
        }
    }

    private Path strokePath;
    private Matrix matrix = new Matrix();

    private float scale = 1.0f;

    @Override
    public void onBackPressed() {
        // Returns to the photo picker explicitly and ends this screen; edits not saved with Done
        // are dropped.
        startActivity(new Intent(AdvanceEditActivity.this, SelectPhotoToEdit.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_brush_size:
                if (findViewById(R.id.include_brush_size).getVisibility() == View.GONE) {
                    findViewById(R.id.include_brush_size).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                }

                break;
            case R.id.img_pencil:
                brushPaint.setXfermode(null);
                brushPaint.setColorFilter(null);
                // With matching coordinates, the shader paints baseBitmap's own pixels back where
                // the finger passes; the tile modes only matter outside the image.
                BitmapShader bitmapShader = new BitmapShader(baseBitmap, Shader.TileMode.MIRROR, Shader.TileMode.CLAMP);
                brushPaint.setStyle(Paint.Style.STROKE);
                brushPaint.setShader(bitmapShader);
                brushPaint.setMaskFilter(null);

                findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                break;
            case R.id.img_eraser:
                // CLEAR makes pixels under the stroke transparent, and the blur mask softens the
                // stroke's edges.
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                brushPaint.setColorFilter(null);
                brushPaint.setShader(null);
                brushPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
                findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                break;

            case R.id.img_undo:
                canvasView.undo();
                findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                break;
            case R.id.img_redo:
                canvasView.redo();
                findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                break;
            case R.id.img_done:
                // Saves whatever editBitmap holds now, including a state reached by undo or redo.
                saveBitmap(editBitmap, fileNames[position]);
                findViewById(R.id.include_brush_size).setVisibility(View.GONE);
                setupInterstitialAd();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_advance_edit);

        // loading ad
        if (isNetworkAvailable()) {
            NativeExpressAdView adView = findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
        }

        // Created before baseBitmap is decoded; this works because onMeasure and onSizeChanged run
        // in the layout pass after onCreate returns.
        canvasView = new EditCanvasView(this);
        mainLayout = findViewById(R.id.rl_main);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        canvasView.setLayoutParams(layoutParams);
        mainLayout.addView(canvasView);

        brushSizeSeekBar = findViewById(R.id.seekbar_brush_size);


        findViewById(R.id.img_brush_size).setOnClickListener(this);
        findViewById(R.id.img_undo).setOnClickListener(this);
        findViewById(R.id.img_redo).setOnClickListener(this);
        findViewById(R.id.img_pencil).setOnClickListener(this);
        findViewById(R.id.img_eraser).setOnClickListener(this);
        findViewById(R.id.img_done).setOnClickListener(this);


        // load data from previous activity
        Intent intent = getIntent();
        // The previous screen must supply the extras "position", "filepath" and "filename".
        position = intent.getExtras().getInt("position");
        filePaths = intent.getStringArrayExtra("filepath");
        fileNames = intent.getStringArrayExtra("filename");


        // decodeFile returns null for an unreadable or missing file; the screen then closes before
        // any brush or listener is set up.
        decodedBitmap = BitmapFactory.decodeFile(filePaths[position]);
        if (decodedBitmap == null) {
            finish();
            return;
        }
        baseBitmap = decodedBitmap.copy(Bitmap.Config.ARGB_8888, true);


        // setup brush paint
        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(brushSize); // 30 pixels wide
        // Starts in eraser mode with the same transfer mode and blur that the eraser button sets.
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        brushPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));


        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives stroke width 0, which Android draws as a one-pixel hairline;
                // segments already drawn keep their width.
                brushSize = brushSizeSeekBar.getProgress();
                brushPaint.setStrokeWidth(brushSize);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        brushSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);

    }
}
