/*
 * Draws text across a horizontal span on a Canvas, either through an off-screen bitmap or through
 * drawTextOnPath. Also holds font-metric helpers, a market-intent lookup, ListView height sizing
 * and window-frame queries.
 */
package com.youdao.ocr.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

	private static final int DRAW_AREA_MARGIN = 5;

	/**
	 * 在canvas上画一条指定长度的线段
	 *
	 * @param msg    线段内部的显示文本
	 * @param canvas 画布
	 * @param paint  画笔
	 * @param x1     第一个点的x坐标
	 * @param y1     第一个点的y坐标
	 * @param length 线段的最大长度
	 */
	@TargetApi(11)
	public static void drawLine(String msg, Canvas canvas, Paint paint, int x1, int y1, int length, Rect rec) {
		// The bitmap route is taken only when the API level is above 14 and the canvas is also
		// hardware accelerated.
		if (SdkVersionUtils.isNewerThanV14() && canvas.isHardwareAccelerated()) {
			drawLineAfterSDK14(msg, canvas, paint, x1, y1, rec, length);
		} else {
			drawLineBeforeSDK14(msg, canvas, paint, x1, y1, length);
		}
	}

	public static void drawLineAfterSDK14(String msg, Canvas canvas, Paint paint, int x1, int y1, Rect rec, int length) {
		Paint bp = paint;
		int mlen = length;
		try {
			bp.setTextAlign(Paint.Align.LEFT);
			// The bitmap is length wide and twice the rect height tall, with its baseline at 4/3
			// of that height; a rect 30 tall gives a 60-pixel bitmap with its baseline at 40. A
			// length of 0 makes createBitmap throw, which the catch below prints.
			Bitmap textBmp = Bitmap.createBitmap(mlen, rec.height() * 2, Bitmap.Config.ARGB_8888);
			Canvas canvasIn = new Canvas(textBmp);
			canvasIn.drawText(msg, 0, rec.height() * 4 / 3, bp);

			SystemClock.sleep(10);

			Bitmap rotateBitmap = Bitmap.createBitmap(textBmp, 0, 0, textBmp.getWidth(), textBmp.getHeight(), null, true);
			// Centres the image on x1 with its bottom at y1, whereas drawLineBeforeSDK14 treats x1
			// as the left end.
			canvas.drawBitmap(rotateBitmap, x1 - rotateBitmap.getWidth() / 2, y1 - rotateBitmap.getHeight(), paint);

			if (textBmp != null && !textBmp.isRecycled()) {
				textBmp.recycle();
			}
			if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
				rotateBitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过Canvas.drawTextOnPath在canvas上画一条指定长度的线段（Android api14或以下）
	 *
	 * @param msg    线段内部的显示文本
	 * @param canvas 画布
	 * @param paint  画笔
	 * @param x1     第一个点的x坐标
	 * @param y1     第一个点的y坐标
	 * @param length 线段的最大长度
	 */
	public static void drawLineBeforeSDK14(String msg, Canvas canvas, Paint paint, int x1, int y1, int length) {
		// Text runs from x1+5 to x1+length−5, so a length of 100 gives a 90-pixel path.
		int x2 = x1 + length;
		Path path = new Path();
		path.moveTo(x1 + DRAW_AREA_MARGIN, y1);
		path.lineTo(x2 - DRAW_AREA_MARGIN, y1);
		canvas.drawTextOnPath(msg, path, 0, getvOffset(paint), paint);
	}

	/**
	 * 根据画笔取得绘制文本的垂直偏移量，即文本底部到文本中心行的距离
	 *
	 * @param paint 画笔
	 * @return 文本垂直偏移量
	 */
	public static int getvOffset(Paint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The cast applies to the sum before halving: descent 5 and ascent −20 give −15, and
		// integer division then gives −7.
		int vOffset = (int) (fontMetrics.descent + fontMetrics.ascent) / 2;
		return vOffset;
	}

	/**
	 * 根据画笔获取约略的文本字体高度
	 *
	 * @param paint 画笔
	 * @return 文本字体的约略高度
	 */
	public static int getFontHeight(Paint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// bottom − top spans the font's full extent, including its padding beyond ascent and
		// descent.
		return (int) (fontMetrics.bottom - fontMetrics.top);
	}

	public static Intent checkMarketMark(Context context) {
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		String rateUrl = "market://details?id=" + context.getPackageName();
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setData(Uri.parse(rateUrl));
		if (mIntent.resolveActivity(packageManager) == null) {
			mIntent = null;
		}
		return mIntent;
	}

	//根据所有子项的高度设置ListView的高度
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// A null item view leaves the height unchanged and returns early.
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem == null) {
				return;
			}
			// A spec of 0 is MeasureSpec.UNSPECIFIED, so each item is measured without width or
			// height limits.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds count-1 dividers; an empty adapter adds none.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	//获取statusBarHeight
	public static int getStatusBarHeight(Activity activity) {
		Rect visibleDisplayFrame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
		return visibleDisplayFrame.top;

	}

	//拿到decorView可视范围矩阵
	public static Rect getVisibleDisplayFrame(Activity activity) {
		Rect visibleDisplayFrame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
		return visibleDisplayFrame;
	}

}
