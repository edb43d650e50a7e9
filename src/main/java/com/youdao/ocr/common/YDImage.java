/*
 * Holds an image as a row-major int array (index = width * row + col) and offers pixel access,
 * cropping to a rectangle, a text row range search on a binarized image, and a sharpness score on
 * a gray image. setRange shifts later setRect calls down by its start row. setRect must run,
 * directly or through getRectImage, before getPixelInRect or getRectBitmap see a rectangle.
 * getTrimedRange needs type IMAGE_TYPE_BW and getPictureQuality needs IMAGE_TYPE_GRAY, and each
 * throws an Exception on any other type. The static buffers img_tmp and img_nor are shared by
 * every instance, so what one call writes there is replaced by the next call on any instance.
 */
package com.youdao.ocr.common;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.youdao.ocr.utils.PictureHelper;

import java.util.ArrayList;
import java.util.List;

public class YDImage {
	/**
	 * Stored by reference, not copied, so setPixel writes into the caller's array.
	 */
	private final int[] data;
	public static final int IMAGE_TYPE_RGB = 0;
	public static final int IMAGE_TYPE_GRAY = 1;
	public static final int IMAGE_TYPE_BW = 2;
	private int height;
	private int width;
	private int type;
	/**
	 * Only its start row is used, to shift rectangles given to setRect.
	 */
	private YDRange range;
	/**
	 * Holds a copy of the last rectangle from setRect, already shifted by the range; null until
	 * then.
	 */
	private Rect rect;
	
	/**
	 * img_tmp and img_nor are static: shared by all instances, first sized by the first image
	 * built with the four-argument constructor and grown when a larger image needs them.
	 */
	private static int[] img_tmp;
	
	/**
	 * Leaves the static buffers alone once img_nor exists, so later, larger images rely on
	 * getRectBitmap and normalize to grow them.
	 */
	public YDImage(int[] data, int width, int height, int type) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.type = type;
		if(img_nor==null){
			img_nor = new float[width * height];
			img_tmp = new int[width * height];
		}
		
	}
	
	/**
	 * type stays 0, which is IMAGE_TYPE_RGB, and the static buffers are not touched.
	 */
	public YDImage(int width, int height) {
		this.data = new int[width * height];
		this.width = width;
		this.height = height;
	}
	
	public int[] getRawData() {
		return data;
	}

	public int getImageType() {
		return type;
	}
	
	public int getPixel(int row, int col) {
		int pos = width * row + col;
		// A null array or an index past the end reads as 0xffffffff; with width 100, row 2, col 3
		// reads index 203.
		return (data != null && pos < data.length) ? data[pos] : 0xffffffff;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 获取图片格式
	 * @return 0代表RGB图，1代表灰度图，2代表二值化图
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * 在YDImage的矩阵中确定一个矩形框
	 */
	public void setRect(Rect rec){
		// Copied so the caller's Rect is not shifted. With a range starting at row 40, a rect from
		// top 10 to bottom 30 is stored as 50 to 70.
		Rect rect = new Rect(rec);
		if(range!=null&&range.getStartY()!=0){
			rect.top+=range.getStartY(); 
			rect.bottom+=range.getStartY();
		}
		this.rect = rect;

	}
	
	/**
	 * 在YDImage中确定有效区域
	 * @return 位置信息
	 */
	public YDRange setRange(YDRange range){
		this.range = range;
		return this.range;
	}
	
	/**
	 * 根据YDImage中设定的矩形框，获取矩形框中指定坐标的像素
	 * @return 像素值 
	 */
	public int getPixelInRect(int row, int col) {
		// Coordinates are relative to the stored rect. Without a rect or data, or when the flat
		// index falls outside the array, 0xffffffff is returned.
		int ret = 0xffffffff;
		
		if (rect != null) {
			if (data != null) {
				int realRow = rect.top + row;
				int realCol = rect.left + col;
				
				int pos = width * realRow + realCol;
				ret = (pos >= 0 && pos < data.length) ? data[pos] : 0xffffffff;
			}
		}
		
		return ret;
	}
	
	/**
	 * 改变某个像素的值
	 */
	public void setPixel(int row, int col, int value) {
		int pos = width * row + col;
		if (data != null && pos < data.length) {
			data[pos] = value;
		}
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 把矩形框内的图像转变成Bitmap对象
	 * @return bitmap
	 */
	public Bitmap getRectBitmap(){
		if(rect==null){
			return null;
		}
		
		int w = rect.right-rect.left;
		int h = rect.bottom-rect.top;
		// The buffer is grown only when too small, so it may be larger than w * h; offset 0 and
		// stride w read only the first w * h entries.
		if(img_tmp==null || img_tmp.length < w * h){
			img_tmp = new int[w * h];
		}
		for(int i = 0;i < h;i++){
			for(int j = 0;j < w;j++){
				if((i*w+j)<img_tmp.length && (rect.top+i)*width+(rect.left+j) < data.length){
					try{
						int code = data[(rect.top+i)*width+(rect.left+j)];
						img_tmp[i*w+j] = PictureHelper.grayToRGBCode(code);
					}catch (Exception e) {
						// pixels that fail to convert are skipped
					}

				}			
			}
		}
		return Bitmap.createBitmap(img_tmp,0, w, w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * 获取矩形框内的图像并以YDImage对象返回
	 */
	public YDImage getRectImage(Rect rect) {
		// set rect
		setRect(rect);
		
		// These locals shadow the fields and take the rect size, which the range shift does not
		// change, while getPixelInRect reads from the shifted copy stored by setRect.
		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		
		// Built with the two-argument constructor, so the crop has type IMAGE_TYPE_RGB whatever
		// this image's type is.
		YDImage newImage = new YDImage(width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				newImage.setPixel(row, col, getPixelInRect(row, col));
			}
		}
		return newImage;
	}
	
	/**
	 * 根据一系列算法分析该图片二值化后的图像是否含有文字，并返回该图像中有效区域的范围信息
	 */
	public YDRange getTrimedRange() throws Exception {
		// check
		if (type != IMAGE_TYPE_BW) {
			throw new Exception("this function must call on a BW image");
		}
		
		int centerX = width / 2;
		int centerY = height / 2;
		int halfWin = 5; 
		float thresRate = 0.75f;
		int thresLines = 10; // base line count for text line
		int margin = 5;
		
		int pixel;
		
		// calculate word width
		int[] hist = new int[height];
		int dif = 0;
		// hist[j] is the inclusive span in row j from the nearest 0xff000000 pixel left of centerX
		// (or column 0) to the nearest one right of it (or the last column). Rows whose center
		// pixel is not 0xffffffff keep x1 = x2 = 0 and score 1.
		for (int j = 0; j < height; j++) {
			int x1 = 0;
			int x2 = 0;

			pixel = data[width * j + centerX];
			if (pixel == 0xffffffff) {
				for (int p = centerX - 1; p >= 0; p--) {
					if (data[width * j + p] == 0xff000000) {
						x1 = p;
						break;
					}
				}

				x2 = width - 1;

				for (int p = centerX + 1; p < width; p++) {
					if (data[width * j + p] == 0xff000000) {
						x2 = p;
						break;
					}
				}
			}
			dif = x2 - x1 + 1;
			hist[j] = dif;
		}

		// find local maximum point
		List<Integer> pointMax = new ArrayList<Integer>();
		int startHalf, endHalf;

		// A row is a local maximum when no row within halfWin rows on either side, clipped to the
		// image, has a larger hist value; flat stretches yield several adjacent maxima.
		for (int j = 0; j < height; j++) {
			if (j - halfWin > 0)
				startHalf = j - halfWin;
			else
				startHalf = 0;
			if (j + halfWin < height - 1)
				endHalf = j + halfWin;
			else
				endHalf = height - 1;
			boolean flag = true;
			for (int q = startHalf; q <= endHalf; q++) {
				if (hist[j] < hist[q]) {
					flag = false;
					break;
				}
			}
			if (flag) {
				pointMax.add(j);
			}
		}

		// calculate the word start and end
		int start = 0;
		int end = 0;
		float max = width * thresRate;
		
		// Scanning top-down, start becomes the last maximum below centerY + margin whose value
		// reaches the highest accepted so far, with the floor starting at 75% of width. For width
		// 100 and height 60 that needs hist >= 75 and a row > 35.
		for (int t = 0; t < pointMax.size(); t++) {
			if (hist[pointMax.get(t)] >= max) {
				if (pointMax.get(t) > centerY + margin) {
					max = hist[pointMax.get(t)];
					start = pointMax.get(t);
				}
			}
		}
		max = width * thresRate;

		// end mirrors this from the bottom up for maxima above centerY - margin, so end is the
		// upper row and start the lower.
		for (int t = pointMax.size() - 1; t >= 0; t--) {
			if (hist[pointMax.get(t)] >= max) {
				if (pointMax.get(t) < centerY - margin) {
					max = hist[pointMax.get(t)];
					end = pointMax.get(t);
				}
			}
		}

		// calculate word line
		int count = 0;

		// Counts rows between end and start that contain at least one 0xff000000 pixel. If no
		// maximum qualified, both stay 0, only row 0 is checked, and the fallback below applies.
		for (int t = end; t <= start; t++) {
			for (int k = 0; k < width; k++) {
				if (data[width * t + k] == 0xff000000) {
					count++;
					break;
				}
			}
		}

		// Fewer than thresLines such rows means no text band was found, so the whole height is
		// returned.
		if (count < thresLines) {
			start = 0;
			end = height - 1;
		}

		// The upper row is passed first.
		return new YDRange(end, start);
	}
	
	/**
	 * 根据梯度参数判断图片清晰度
	 * @param halfWindow 滑动窗大小
	 * @param kSTD 归一化参数
	 * @param k1 MU梯度参数
	 * @param k2 MU梯度参数
	 * @return 返回该图片清晰度
	 */
	public float getPictureQuality(int halfWindow, float kSTD, float k1, float k2) 
			throws Exception {
		if (type != IMAGE_TYPE_GRAY) {
			throw new Exception("this function must call on a GRAY image");
		}
		
		// A contrast under 30 levels makes normalize fail, and the score returns 1 without any
		// window work.
		if(!normalize()){
			//异常图片
			return 1;
		}
		
		int kW = halfWindow;
		float g_max_l, g_min_l, g_var_l, g_mean_l;
		float mu_g_l;
		float mu_d_l;
		float mu_l;
		int lx, ly;
		float sum_mu = 0;
		float sum_len = 0;
		// Only pixels at least halfWindow from every border are scored, each over a (2 *
		// halfWindow + 1) square window of normalized values.
		for (int y = kW; y < height - kW; y++) {
			for (int x = kW; x < width - kW; x++) {
				g_mean_l = 0;
				g_var_l = 0;
				g_max_l = g_min_l = img_nor[y * width + x];
				for (ly = y - kW; ly <= y + kW; ly++) {
					for (lx = x - kW; lx <= x + kW; lx++) {
						g_mean_l += img_nor[ly * width + lx];
						g_max_l = (img_nor[ly * width + lx] > g_max_l) ? img_nor[ly * width + lx] : g_max_l;
						g_min_l = (img_nor[ly * width + lx] < g_min_l) ? img_nor[ly * width + lx] : g_min_l;
					}
				}
				g_mean_l = g_mean_l / (kW * 2 + 1) / (kW * 2 + 1);

				// g_var_l is a sum of squared deviations, not divided by the window size, so k1
				// and k2 are on that summed scale.
				for (ly = y - kW; ly <= y + kW; ly++) {
					for (lx = x - kW; lx <= x + kW; lx++) {
						g_var_l += (img_nor[ly * width + lx] - g_mean_l)
								* (img_nor[ly * width + lx] - g_mean_l);
					}
				}

				// mu_g_l is 0 for flat windows. Otherwise it is the squared excess of max + min
				// over twice the mean, relative to the squared range: min 0, max 100, mean 25
				// gives 50² / 100² = 0.25.
				mu_g_l = (g_min_l == g_max_l) ? 0 :
					max(g_max_l + g_min_l - 2 * g_mean_l, 0)
					* max(g_max_l + g_min_l - 2 * g_mean_l, 0)
					/ ((g_max_l - g_min_l) * (g_max_l - g_min_l));
				// mu_d_l maps the summed variance linearly from k1 to k2 onto 0..1, clamped at
				// both ends.
				mu_d_l = min(max(g_var_l - k1, 0) / (k2 - k1), 1);

				mu_l = mu_g_l * mu_d_l / ((1 + (1 - mu_g_l) * (1 - mu_d_l)));

				sum_mu += mu_l;
				sum_len++;
			}
		}

		// The score is ln(count / sum) / 10, capped at 1. An average mu of e^-5 gives 0.5, and a
		// sum of 0 gives an infinite value that the cap turns into 1.
		sum_mu = (float) ((Math.log(sum_len) - Math.log(sum_mu)) / 10);
		sum_mu = min(sum_mu, 1);
		return sum_mu;
	}
	
	private float max(float a, float b) {
		return a > b? a: b;
	}
	
	private float min(float a, float b) {
		return a > b? b: a;
	}
	
	private static float[] img_nor;
	
	/**
	 * 获取图片的标准差（用来做归一化）
	 * @return 图片的标准差
	 */
	public float getStd() {
		// Population standard deviation of the raw values over the whole image; pixels 0 and 2
		// give mean 1 and result 1.
		float mean = 0, var = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				mean += data[j * width + i];
			}
		}
		mean /= width * height;

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				var += (data[j * width + i] - mean)
						* (data[j * width + i] - mean);
			}
		}
		return (float) Math.sqrt(var / (width * height));
	}
	
	/**
	 * Writes data / std * scale into img_nor, which must already hold width * height entries; a
	 * std of 0 or less leaves img_nor unchanged.
	 */
	private void normalizeByStd(float std, float scale) {
		if (std > 0) {
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					img_nor[j * width + i] = (float) (data[j * width + i]
							/ std * scale);
				}
			}
		}
	}
	
	/**
	 * 对图像做归一化，使得图像的明暗对比很明显
	 */
	private boolean normalize() {
		// Grown here when smaller than this image, since the constructor sized it only for the
		// first image.
		if(img_nor==null || img_nor.length < width * height){
			img_nor = new float[width * height];
		}
		
		// gMax and gMin start at 0 and 255, which fits 8-bit gray values.
		int gMax = 0;
		int gMin = 255;
		
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				if (data[j * width + i] > gMax) {
					gMax = data[j * width + i];
				}
				if (data[j * width + i] < gMin) {
					gMin = data[j * width + i];
				}
			}
		}
		//如果图片明暗差距不大，判断清晰度会有误差，当清晰度与明暗对比混淆时，优先判断明暗对比度。
		if(Math.abs(gMax-gMin)<30){
			return false;
		}
		// Linear stretch to 0..255; with gMin 50 and gMax 150, a pixel of 100 becomes 127.5.
		if (gMax - gMin > 0) {
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					img_nor[j * width + i] = (float) (1.0
							* (data[j * width + i] - gMin) * 255 / (gMax - gMin));
				}
			}
		} else {
			for (int idx = 0; idx < width * height; idx++) {
				img_nor[idx] = 255;
			}
		}
		return true;
	}
}
