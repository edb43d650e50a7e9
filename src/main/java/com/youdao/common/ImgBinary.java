package com.youdao.common;

import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;
import com.youdao.TranslatorApplication;

/**
 * JNI interface get binary output from native lib
 */
public class ImgBinary {
    private int mNativeData; // 供native层保存私有数据用的

    private static String TAG = "OCR";

    private static volatile ImgBinary instance = null;

    static {
        try {
            ReLinker.loadLibrary(TranslatorApplication.getInstance(), "binary");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw new RuntimeException("ImgBinary loadLibrary failed!");
        }
    }

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully constructed
     * instance once it is set.
     */
    public static ImgBinary getInstance() {
        if (instance == null) {
            synchronized (ImgBinary.class) {
                if (instance == null) {
                    instance = new ImgBinary();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so extra instances can be made outside getInstance; each one runs
     * its own native construct step.
     */
    public ImgBinary() throws RuntimeException {
    	boolean res = init();
    	if(!res) {
    		throw new RuntimeException("ImgBinary init failed!");
    	}
    }
   
    /**
     * nativeClassInit must run before nativeConstruct. Any Throwable, including a link error, is
     * reported as false, and the constructor turns that false into an exception.
     */
    protected synchronized boolean init() {
    	boolean res = false;
        try {
            nativeClassInit();
            res = nativeConstruct();
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    	return res;
    }
   
    /**
     * The singleton lock is held while the field is cleared and native state is freed, so
     * getInstance cannot hand out the old object during teardown. Callers that kept a reference
     * can still reach the destroyed engine.
     */
    @Deprecated
    public void destroyEngine() {
    	Log.d(TAG, "nativeDestroy ..");
    	synchronized (ImgBinary.class) {
    		instance = null;
    		synchronized (this) {
    			nativeDestroy();
    		}
		}
    	Log.d(TAG, "nativeDestroy ed");
    }

    // --
    // public functions
    // --

    /**
     * @param img 灰度数据
     * @param w 宽度
     * @param h 高度
     * @return
     */
    public synchronized boolean setImage(byte[] img, int w, int h) {
    	// Passing -1 for all four target-rectangle values means no sub-rectangle is given.
    	boolean res = false; 
    	try {
    		res = setImage(img, w, h, -1, -1, -1, -1);
    	} catch (Throwable e) {
    		
    	}
    	// Both a native exception and a false result end here as the same "JNI error", so callers
    	// cannot tell them apart; the method never returns false.
    	if(res == false) 
    		throw new RuntimeException("JNI error");
    	return res;    	
    }

    public synchronized boolean setImage(String filename) {
    	boolean res = false; 
        try {
            res = nativeSetImageFile(filename);
        } catch (Throwable e) {

        }
        if(res == false)
            throw new RuntimeException("JNI error");
        return res;
    }

    /**
     * @param img 灰度数据
     * @param w 宽度
     * @param h 高度
     * @param real_x 目标矩形左上角x
     * @param real_y 目标矩形左上角y
     * @param real_w 目标矩形宽
     * @param real_h 目标矩形高
     * @return
     */
    public synchronized boolean setImage(byte[] img, int w, int h, int real_x, int real_y, int real_w, int real_h) {
    	boolean res = false; 
    	try {
    		res = nativeSetImage(img, w, h, real_x, real_y, real_w, real_h);
    	} catch (Throwable e) {
    		
    	}
    	if(res == false) 
    		throw new RuntimeException("JNI error");
    	return res;    	
    }

    /**
     * @param img 灰度数据
     * @param w 图片宽
     * @param h 图片高
     * @param z 真实照片上的左上角x
     * @param v 真实照片上的左上角y
     * @return
     */
    public synchronized boolean setImage(byte[] img, int w, int h, int z, int v) {
    	boolean res=false; 
    	try {
    		// Only this overload logs its arguments; reading img.length throws on a null array,
    		// and that throw is caught below and logged as "nativeSetImageXYZV failed".
    		Log.d(TAG, "nativeSetImageXYZV (");
    		Log.d(TAG, "img.size=" + img.length + ", w=" + w + ",h=" + h + ",z=" + z +",v=" + v + ")");
    		res = nativeSetImageXYZV(img, w, h, z, v);
    		Log.d(TAG, "nativeSetImageXYZV ed");
    	} catch (Throwable e) {
    		Log.d(TAG, "nativeSetImageXYZV failed");
    	}
    	if(res == false) 
    		throw new RuntimeException("JNI error");
    	return res;    	
    }

    /**
     * @param whole_width 图片宽
     * @param whole_height 图片高
     * @param real_x 目标矩形左上角x
     * @param real_y 目标矩形左上角y
     * @param real_w 目标矩形宽
     * @param real_h 目标矩形高
     */
    public synchronized boolean setBound(int whole_width, int whole_height, int real_x, int real_y, int real_w, int real_h) {
    	boolean res = false; 
    	try {
    		res = nativeSetBound(whole_width, whole_height, real_x, real_y, real_w, real_h);
    	} catch (Throwable e) {
    		
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;    	
    }
   
    /**
     * 设置指定矩形区域、指定旋转角度的binary
     * @param x0 左上角x
     * @param y0 左上角y
     * @param x1 右下角x
     * @param y1 右下角y
     * @param angle 旋转角度
     * @return
     */
    public synchronized boolean cropRotate(int x0, int y0, int x1, int y1, int angle) {
    	boolean res = false; 
    	try {
    		res=nativeCropRotate(x0, y0, x1, y1, angle);
    	} catch (Throwable e) {
    		
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;
    }

    /**
     * 反向算法
     * @param mode
     * @return
     */
    public synchronized boolean binaryzationByInvertMode(int mode) {
    	// The native call returns void, so success here only means no Throwable was thrown.
    	boolean res = true;
    	try {
    		nativeBinaryByInvertMode(mode);
    	} catch (Throwable e) {
    		res = false;
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;
    }

    public synchronized boolean setBinaryAlg(int alg) {
        return setBinaryAlg(alg, false);
    }

    /**
     * 设置二值化算法和的算法模式
     * @param alg alg同binary.h中定义的二值化算法
     */
    public synchronized boolean setBinaryAlg(int alg, boolean upsideDown) {
    	boolean res = false; 
    	try {
    		res = nativeSetBinaryAlg(alg, upsideDown);
    	} catch (Throwable e) {
    		
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;    	
    }

    /**
     * 设置小图尺寸
     * @param small_w 小图宽
     * @param small_h 小图高
     * @return
     */
    public boolean setSmallSize(int small_w, int small_h) {
    	boolean res = false; 
    	try {
    		res = nativeSetSmallSize(small_w, small_h);
    	} catch (Throwable e) {
    		
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;    	
    }

    /**
     * 图片二值化
     * @return
     */
    public synchronized byte[] getBinaryImg() {
    	byte[] img = null; 
    	try {
    		img = nativeGetBinaryImg();
    	} catch (Throwable e) {
    		
    	}
    	if(img == null) 
    		throw new RuntimeException("JNI error");
    	return img;    	
    }

    /**
     * 判断图片质量是否高
     * @return
     */
    public boolean isHighQuality() {
    	float f = getImgQuality();
    	return f < 0.65 && f >= 0;

    }
    
    /**
     * 获取图片质量
     * @return --1(远小于1)  才是好图像，表明能看清楚
     */
    public float getImgQuality() {
    	return nativeGetImgQuality();
    }
    
    /**
     * 获取二值化图像
     * @return
     */
    public byte[] getBinaryBmp() {
    	byte[] img = null; 
    	try {
    		img = nativeGetBinaryBmp();
    	} catch (Throwable e) {
    		
    	}
    	if(img == null) 
    		throw new RuntimeException("JNI error");
    	return img;   
    }
    
 
    /**
     * 设置提示路径mask.
     */
    public synchronized boolean setMaskPath(int maskPntCnt, double maskX[], double[] maskY, double maskWidth, int x0, int y0) {
    	boolean res = false;
    	try {
    		res = nativeSetMaskPath(maskPntCnt, maskX, maskY, maskWidth, x0, y0);
    	} catch (Throwable e) {
    	}
    	if(res==false) throw new RuntimeException("JNI error");
    	return res;    	
    }

    /**
     * 检查矩形是否在mask中
     * @param left 左上角x
     * @param top 左上角y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param pointthres 点密度交集要求百分比0-1
     * @param widththres 矩形宽度延伸
     * @return
     */
    public synchronized boolean validInMask(int left, int top, int width, int height, float pointthres, float widththres) {
    	boolean res = false;
    	try {
    		res = nativeValidInMask(left, top, width, height, pointthres, widththres);
    	} catch (Throwable e) {
    		throw new RuntimeException("JNI error");
    	}
    	// A false result means the rectangle is not in the mask and is returned; only a thrown
    	// native error becomes an exception.
    	return res;
    }
   
    /**
     * 获取矩形和mask的交集
     * @param left 左上角x
     * @param top 左上角y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param pointthres 扩大点密度调节系数.
     * @param widththres 扩大宽度系数.
     * @return 具体看binary.h
     */
    public synchronized float intersecInMask(int left, int top, int width, int height, float pointthres, float widththres) {
    	// Any value the native side returns, negative ones included, is passed through; only a
    	// thrown error becomes an exception.
    	try {
    		return nativeIntersecInMask(left, top, width, height, pointthres, widththres);
    	} catch (Throwable e) {
    		
    	}
    	throw new RuntimeException("JNI error");    	
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    // --
    // private native functions
    // --

    /**
     * @param img 灰度数据
     * @param w 宽度
     * @param h 高度
     * @param real_x 目标矩形左上角x
     * @param real_y 目标矩形左上角y
     * @param real_w 目标矩形宽
     * @param real_h 目标矩形高
     * @return
     */
    private native boolean nativeSetImage(byte[] img, int w, int h, int real_x, int real_y, int real_w, int real_h);
    private native boolean nativeSetImageFile(String filename);

    /**
     * @param img 灰度数据
     * @param w 图片宽
     * @param h 图片高
     * @param z 真实照片上的左上角x
     * @param v 真实照片上的左上角y
     * @return
     */
    private native boolean nativeSetImageXYZV(byte[] img, int w, int h, int z, int v); // 给定矩形里的区域

    private native boolean nativeSetBinaryAlg(int alg, boolean upsideDown);

    /**
     * 设置小图尺寸
     * @param small_w 小图宽
     * @param small_h 小图高
     * @return
     */
    private native boolean nativeSetSmallSize(int small_w, int small_h);

    /**
     * 图片二值化
     * @return
     */
    private native byte[] nativeGetBinaryImg();
   
    /**
     * 获取图片质量
     * @return --1(远小于1) 才是好图像，表明能看清楚
     */
    private native float nativeGetImgQuality(); 
   
    /**
     * 获取二值化图像
     * @return
     */
    private native byte[] nativeGetBinaryBmp();
   
    /**
     * 释放图片
     * @return
     */
    private native boolean nativeClear();
   
    /**
     * 设置指定矩形区域
     * @param whole_width 图片宽
     * @param whole_height 图片高
     * @param real_x 目标矩形左上角x
     * @param real_y 目标矩形左上角y
     * @param real_w 目标矩形宽
     * @param real_h 目标矩形高
     */
    private native boolean nativeSetBound(int whole_width, int whole_height, int real_x, int real_y, int real_w, int real_h);

    /**
     * 设置指定矩形区域、指定旋转角度的binary
     * @param x0 左上角x
     * @param y0 左上角y
     * @param x1 右下角x
     * @param y1 右下角y
     * @param angle 旋转角度
     * @return
     */
    private native boolean nativeCropRotate(int x0, int y0, int x1, int y1, int angle);
   
    private native void nativeBinaryByInvertMode(int mode);

    // native init
    /**
     * nativeConstruct必须在nativeClassInit之后
     */
    private static native void nativeClassInit();
    private native boolean nativeConstruct();
    private native void nativeDestroy();
    private native boolean nativeCancel(); // 向底层发一个cancel

    /**
     * 设置提示路径mask.
     */
    private native boolean nativeSetMaskPath(int maskPntCnt, double[] maskX, double[] maskY, double maskWidth, int x0, int y0);

    /**
     * 检查矩形是否在mask中
     * @param left 左上角x
     * @param top 左上角y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param pointthres 点密度交集要求百分比0-1
     * @param widththres 矩形宽度延伸
     * @return
     */
    private native boolean nativeValidInMask(int left, int top, int width, int height, float pointthres, float widththres);

    /**
     * 获取矩形和mask的交集
     * @param left 左上角x
     * @param top 左上角y
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param pointthres 扩大点密度调节系数.
     * @param widththres 扩大宽度系数.
     * @return 具体看binary.h
     */
    private native float nativeIntersecInMask(int left, int top, int width, int height, float pointthres, float widththres);
}
