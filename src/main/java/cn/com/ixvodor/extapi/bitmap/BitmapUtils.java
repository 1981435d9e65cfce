package cn.com.ixvodor.extapi.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Renders labels (black on white, sizes in mm times dots per mm) and loads and scales bitmaps.
 */
public class BitmapUtils {

    /**
     * Draws the label's blocks; a printed label (preview false) is turned by its orientation. Null when the label has
     * no size or a QR code cannot be encoded.
     */
    public static Bitmap createLabelBitmap(Label label, float dotsPerMm, boolean debug, boolean preview) {
        if (label == null || label.labelWidth <= 0 || label.labelHeight <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.round(label.labelWidth * dotsPerMm),
                Math.round(label.labelHeight * dotsPerMm), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (label.blocks != null) {
            for (Block block : label.blocks) {
                if (block instanceof TextBlock) {
                    drawText(canvas, (TextBlock) block, dotsPerMm);
                } else if (block instanceof QrcodeBlock && !drawQrcode(canvas, (QrcodeBlock) block, dotsPerMm)) {
                    return null;
                }
            }
        }
        if (debug) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.RED);
            canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, border);
        }
        if (!preview && label.oritention != null) {
            bitmap = CanvasUtils.rotateBitmap(bitmap, label.oritention.getValue());
        }
        return bitmap;
    }

    private static void drawText(Canvas canvas, TextBlock block, float dotsPerMm) {
        if (block.content == null) {
            return;
        }
        String[] lines = block.content.split("\n");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(block.fontSize * dotsPerMm);
        float maxW = block.maxW * dotsPerMm;
        float maxH = block.maxH * dotsPerMm;
        if (block.needResize && maxW > 0 && maxH > 0) {
            while (paint.getTextSize() > 1 && (widest(paint, lines) > maxW || paint.getFontSpacing() * lines.length > maxH)) {
                paint.setTextSize(paint.getTextSize() * 0.95f);
            }
        }
        float lineHeight = paint.getFontSpacing();
        float top = block.y * dotsPerMm;
        if (maxH > 0 && block.verticalAlignment == WwCommon.VerticalAlignment.Center) {
            top += (maxH - lineHeight * lines.length) / 2;
        } else if (maxH > 0 && block.verticalAlignment == WwCommon.VerticalAlignment.Bottom) {
            top += maxH - lineHeight * lines.length;
        }
        float x = block.x * dotsPerMm;
        canvas.save();
        if (block.oritention != null) {
            canvas.rotate(block.oritention.getValue(), x, block.y * dotsPerMm);
        }
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, top + lineHeight * i - paint.ascent(), paint);
        }
        canvas.restore();
    }

    private static float widest(Paint paint, String[] lines) {
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }

    private static boolean drawQrcode(Canvas canvas, QrcodeBlock block, float dotsPerMm) {
        int size = Math.round(block.width * dotsPerMm);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(block.content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return false;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                block.x * dotsPerMm, block.y * dotsPerMm, null);
        return true;
    }

    /** Scales by the factor; null for a null bitmap. */
    public static Bitmap compressBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The image in assets/name; null when there is no name or no such asset. */
    public static Bitmap invokeResouceBitmap(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
