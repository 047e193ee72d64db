/*
 * Shows the image named in the intent, offers colour filters as a horizontal list of thumbnails,
 * and returns either the original path or a filtered copy written to the output path. onCreate
 * reads the extras, wires the back and save buttons and the adapter, then starts the load. Only on
 * success are mainBitmap set and the list filled. A filter click sets currentFilter and tints the
 * displayed view. save then applies that matrix to the full bitmap in a background task and
 * finishes from the task's callback. A list position indexes both the filter_names array and the
 * filters array, so the two must match in length and order.
 */
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xinlan.imageeditlibrary.R;
import com.xinlan.imageeditlibrary.editimage.adapter.FilterPreviewAdapter;
import com.xinlan.imageeditlibrary.editimage.utils.AsyncTaskExecutor;
import com.xinlan.imageeditlibrary.editimage.utils.ErrorUtils;
import com.xinlan.imageeditlibrary.editimage.utils.SimpleImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片编辑页面：显示图片，选择滤镜，保存到输出路径
 */
public class EditImageActivity extends Activity {

    /**
     * FILE_PATH names the input extra and also carries the original path back in every saved
     * result.
     */
    public static final String FILE_PATH = "file_path";
    public static final String EXTRA_OUTPUT = "extra_output";
    public static final String IMAGE_IS_EDIT = "image_is_edit";

    /**
     * Upper bounds for loading the displayed image.
     */
    private static final int MAX_WIDTH = 1080;
    private static final int MAX_HEIGHT = 1920;
    /**
     * Longest side of each filter thumbnail, in pixels.
     */
    private static final int PREVIEW_SIZE = 160;

    private String filePath;
    private String saveFilePath;
    private ImageView mainImage;
    private Bitmap mainBitmap;
    private FilterPreviewAdapter filterAdapter;
    // 与 filter_names 一一对应，null 为原图
    private final ColorMatrix[] filters = buildFilters();
    /**
     * Null means the original, including before any click, and then save returns without writing a
     * file.
     */
    private ColorMatrix currentFilter;

    /**
     * 启动编辑页面
     */
    public static void start(Activity context, String editImagePath, String outputPath, int requestCode) {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(FILE_PATH, editImagePath);
        intent.putExtra(EXTRA_OUTPUT, outputPath);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        filePath = getIntent().getStringExtra(FILE_PATH);
        saveFilePath = getIntent().getStringExtra(EXTRA_OUTPUT);
        mainImage = findViewById(R.id.edit_image);

        findViewById(R.id.edit_back).setOnClickListener(v -> {
            // Cancelling returns no data intent.
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.edit_save).setOnClickListener(v -> save());

        filterAdapter = new FilterPreviewAdapter();
        filterAdapter.setOnFilterClickListener((position, filterName) -> {
            currentFilter = filters[position];
            // Only the displayed view is tinted. mainBitmap stays unfiltered until save.
            mainImage.setColorFilter(currentFilter == null ? null : new ColorMatrixColorFilter(currentFilter));
        });
        RecyclerView filterList = findViewById(R.id.filter_list);
        filterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(filterAdapter);

        // Until onSuccess runs, mainBitmap is null and save reports the image as not loaded.
        SimpleImageLoader.getInstance().loadInto(mainImage, filePath, MAX_WIDTH, MAX_HEIGHT,
                new SimpleImageLoader.ImageCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        mainBitmap = bitmap;
                        showFilters(bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        ErrorUtils.handle(EditImageActivity.this, e, getString(R.string.edit_load_failed));
                    }
                });
    }

    /**
     * 显示滤镜列表，预览图在后台生成
     */
    private void showFilters(Bitmap bitmap) {
        String[] names = getResources().getStringArray(R.array.filter_names);
        List<FilterPreviewAdapter.FilterItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Each item starts without a preview, and the adapter shows a placeholder until
            // updatePreviewBitmap fills it.
            items.add(new FilterPreviewAdapter.FilterItem(names[i], null, i));
        }
        filterAdapter.setFilterItems(items);

        // Scales the longest side down to 160 and never up. A 1080x810 image gives 0.148 and a
        // 160x120 thumb. The max(1, ...) keeps a thin side from rounding to zero: 3000x5 gives
        // 160x1.
        float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        final Bitmap thumb = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        for (int i = 0; i < names.length; i++) {
            final int position = i;
            // One task per filter, all reading the same thumb. position is captured per iteration,
            // so each preview lands in its own row.
            AsyncTaskExecutor.fromCallable(() -> applyFilter(thumb, filters[position]))
                    .callback(new TaskCallback<Bitmap>() {
                        @Override
                        public void onPostExecute(Bitmap preview) {
                            filterAdapter.updatePreviewBitmap(position, preview);
                        }
                    })
                    .execute();
        }
    }

    /**
     * 保存：未选滤镜时返回原图，否则在后台把当前图片写入输出路径
     */
    private void save() {
        if (mainBitmap == null) {
            ErrorUtils.handle(this, new IllegalStateException("image not loaded"), getString(R.string.edit_not_loaded));
            return;
        }
        if (currentFilter == null) {
            // No file is written. The result has IMAGE_IS_EDIT false and no EXTRA_OUTPUT.
            setResult(RESULT_OK, new Intent().putExtra(FILE_PATH, filePath).putExtra(IMAGE_IS_EDIT, false));
            finish();
            return;
        }
        // Captured before the task starts, so a filter clicked during saving doesn't change what
        // is written.
        final Bitmap source = mainBitmap;
        final ColorMatrix filter = currentFilter;
        AsyncTaskExecutor.fromCallable(() -> {
            Bitmap edited = applyFilter(source, filter);
            // The stream closes even when encoding fails. A false from compress becomes an
            // IOException and goes to onError.
            try (FileOutputStream out = new FileOutputStream(saveFilePath)) {
                // Quality 90 applies to JPEG and WEBP; PNG ignores it.
                if (!edited.compress(formatOf(saveFilePath), 90, out)) {
                    throw new IOException("Can't encode " + saveFilePath);
                }
            }
            return saveFilePath;
        }).callback(new TaskCallback<String>() {
            @Override
            public void onPostExecute(String outputPath) {
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_OUTPUT, outputPath)
                        .putExtra(IMAGE_IS_EDIT, true)
                        .putExtra(FILE_PATH, filePath));
                finish();
            }

            @Override
            public void onError(Exception e) {
                // Unlike TaskCallback's default, a save failure shows a message, and the activity
                // stays open.
                ErrorUtils.handle(EditImageActivity.this, e, getString(R.string.edit_save_failed));
            }
        }).execute();
    }

    private static Bitmap applyFilter(Bitmap source, ColorMatrix filter) {
        // Draws the source into a new ARGB_8888 bitmap of the same size, leaving the source
        // untouched. A null filter gives a plain copy.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (filter != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(filter));
        }
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    private static Bitmap.CompressFormat formatOf(String path) {
        // Matching is by extension and ignores case: "a.PNG" gives PNG, while "a.jpeg" or a path
        // without an extension gives JPEG.
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (lower.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private static ColorMatrix[] buildFilters() {
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0f);
        ColorMatrix sepia = new ColorMatrix(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0});
        ColorMatrix warm = new ColorMatrix();
        // Scales red by 1.2 and blue by 0.8, so a channel value of 200 becomes 240 and 160. cool
        // swaps the two factors.
        warm.setScale(1.2f, 1f, 0.8f, 1f);
        ColorMatrix cool = new ColorMatrix();
        cool.setScale(0.8f, 1f, 1.2f, 1f);
        // Index 0 is null, the unfiltered original that onCreate's click listener and save treat
        // as "no filter".
        return new ColorMatrix[]{null, gray, sepia, warm, cool};
    }

    /**
     * 只关心结果的后台任务回调，错误静默记录
     */
    private abstract static class TaskCallback<R> implements AsyncTaskExecutor.Callback<R> {
        /**
         * Defaults let an anonymous subclass override just onPostExecute, plus onError in save.
         */
        @Override
        public R doInBackground() {
            return null;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            ErrorUtils.silent(e);
        }
    }
}
