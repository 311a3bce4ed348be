/*
 * Renders text as a 2D code bitmap with a logo painted over its centre. The logo is first rescaled
 * to a fixed square. The text is then encoded by ZXing at the final 400×400 size with high error
 * correction and UTF-8. The module matrix is converted pixel by pixel into opaque black and white,
 * except for a central square copied from the logo.
 */
package net.torvonia.app.xstapp.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * 二维码编码器
 */
public class QrCodeEncoder {
    /**
     * Half the side of the logo area in pixels: the logo is scaled to 2 * 40 = 80px square and
     * drawn over roughly that span at the centre.
     */
    private static int logoSize = 40; //二维码的logo大小

    public static Bitmap createQrCodeWithLogo(String text, Bitmap logo, BarcodeFormat format) throws WriterException {
        // 调整二维码的logo大小
        Matrix matrix = new Matrix();
        // Both axes are scaled independently to 80px, so aspect ratio is not kept; a 160×120 logo
        // gets factors 0.5 and about 0.667.
        matrix.setScale(logoSize * 2 * 1f / logo.getWidth(), logoSize * 2 * 1f / logo.getHeight());
        logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, false);

        // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
        MultiFormatWriter writer = new MultiFormatWriter();
        Hashtable hst = new Hashtable();
        // Level H lets the code still decode with roughly 30% of it damaged, which leaves room for
        // the logo covering the centre.
        hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrixMath = writer.encode(text, format, 400, 400,hst);

        // 二维矩阵转为一维像素数组
        int width = matrixMath.getWidth();
        int height = matrixMath.getHeight();
        int halfW = width / 2;
        int halfH = height / 2;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The bounds are strict: with a 400px matrix halfW is 200 and x runs 161..239,
                // which maps to logo columns 1..79 of the 80-pixel logo.
                if (x > halfW - logoSize && x < halfW + logoSize && y > halfH - logoSize && y < halfH + logoSize) { // 该位置用于存放图片信息
                    // 记录图片每个像素信息
                    pixels[y * width + x] = logo.getPixel(x - halfW + logoSize, y - halfH + logoSize);
                } else {
                    if (matrixMath.get(x, y)) { // 二维矩阵信息
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
        }

        // 生成二维码
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Stride equals width, matching the row-major y * width + x layout used to fill the array.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
