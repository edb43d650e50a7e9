/*
 * Decodes image bytes at reduced size and runs OCR-guided native text background removal on
 * bitmaps. createARBitmap parses an OCR JSON result and rotates the bitmap by the OCR orientation.
 * It then hands the pixels and the text region boxes to YDVision, and rebuilds a bitmap from the
 * pixel array. It rotates that bitmap back and returns it with the background colors the native
 * call reported.
 */
package com.youdao.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Pair;

import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.ocr.OCRBoundingBox;
import com.youdao.translator.data.ocr.OCRRegion;
import com.youdao.translator.data.ocr.OCRResult;
import com.youdao.translator.view.camera.OCRResultView;
import com.youdao.yjson.YJson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class YDVisionUtils {
	public static final String TAG = "YDVisionUtils";
	
	//按 1/8 采样率将图片数据解码为Bitmap
	public static Bitmap byteToBitmap(byte[] imgByte){

		Bitmap mutaBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 8 shrinks each dimension by eight, so a 4000x3000 image decodes to
		// 500x375, about one sixty-fourth of the pixels.
		options.inSampleSize = 8;
		InputStream input = null;
		input = new ByteArrayInputStream(imgByte);
		// decodeStream returns null for bytes it cannot decode, and that null is what this method
		// returns.
		SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(input, null, options)); //产生一个软引用对象
		mutaBitmap = (Bitmap) softRef.get();
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mutaBitmap;
	}

	/**
	 * Returns the input bitmap untouched, with an empty color list, when the JSON does not parse
	 * or has no regions.
	 */
	public static Pair<Bitmap, List<Integer>> createARBitmap(String ocrResult, Bitmap inputBitmap){
		List<Integer> backColorCombineList = new ArrayList<>();
		OCRResult result = YJson.getObj(ocrResult, OCRResult.class);
		if(result == null){
			return new Pair<Bitmap, List<Integer>>(inputBitmap, backColorCombineList);
		}
		OCRRegion[] regions = result.getRegions();
		if(regions == null){
			return new Pair<Bitmap, List<Integer>>(inputBitmap, backColorCombineList);
		}

		//根据OCR结果的方向对原图进行旋转
		final float rotateDegree = OCRResultView.getRotationDegree(result.getOrientation());
		Matrix matrix = new Matrix();
		// Rotating by 360 minus the OCR angle undoes the orientation; for an angle of 90 this
		// rotates by 270, and the final rotation by 90 restores the original.
		matrix.postRotate(360 - rotateDegree);
		inputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, false);
		String textAngleStr = result.getTextAngle();
		float textAngle = 0.0f;
		if(textAngleStr != null) {
			// A missing text angle means 0, while a non-numeric one throws NumberFormatException.
			textAngle = Float.valueOf(textAngleStr);
		}
		Vector<Rect> boundBoxList = new Vector<Rect>();
		for (OCRRegion region : regions) {             //遍历每个识别到的文本块
			OCRBoundingBox box = region.getBoundingBox();

			// Converts x, y, width and height to edges. For example, x 10, y 20, width 30, height
			// 5 gives left 10, top 20, right 40, bottom 25.
			Rect old = new Rect();
			old.left = box.getX();
			old.right = box.getX() + box.getWidth();
			old.top = box.getY();
			old.bottom = box.getY() + box.getHeight();
			boundBoxList.add(old);
		}

		// np holds every pixel as an ARGB int, row by row, with width times height entries.
		int[] np = new int[inputBitmap.getWidth() * inputBitmap.getHeight()];
		inputBitmap.getPixels(np, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

		long armagicTime = System.currentTimeMillis();
		int[] backColorList = YDVision.removeTextBackgroundByRegion(boundBoxList, np, inputBitmap.getWidth(), inputBitmap.getHeight(), textAngle);

		YLog.d("armagic consumed time=" + (System.currentTimeMillis() - armagicTime) + "ms");

		Bitmap armagicBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.RGB_565);
		// The new bitmap is filled from np after the native call, not from the returned array,
		// which holds background colors; RGB_565 keeps no alpha.
		armagicBitmap.setPixels(np, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
		//保存底层返回的背景候选颜色
		if(backColorList != null){
			for(int i = 0; i < backColorList.length; i++){
				backColorCombineList.add(backColorList[i]);
			}
		}

		matrix.reset();
		matrix.postRotate(rotateDegree);
		// Rotating by the OCR angle returns the result to the orientation of the bitmap that was
		// passed in.
		armagicBitmap = Bitmap.createBitmap(armagicBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, false);
		Pair<Bitmap, List<Integer>> result2 = new Pair<Bitmap, List<Integer>>(armagicBitmap, backColorCombineList);
		return result2;

	}
}
