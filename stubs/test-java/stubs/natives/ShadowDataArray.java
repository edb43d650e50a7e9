/*
 * Stand-in for the native byte arrays of the Mobile OCR Engine (DataArray's natives in libMobileOcrEngine.so),
 * which can't be had: the bytes are held here, under a handle written to the object's pointer field, as the
 * native side does.
 */
package stubs.natives;

import com.mitavik.mobile.ocr4.DataArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DataArray.class)
public class ShadowDataArray {
    private static final Map<Long, ByteArrayOutputStream> ARRAYS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    @RealObject
    private DataArray realObject;

    @Implementation
    protected boolean create(int size) {
        long handle = NEXT.getAndIncrement();
        ARRAYS.put(handle, new ByteArrayOutputStream(Math.max(0, size)));
        setPointer(handle);
        return true;
    }

    @Implementation
    protected void pushChunk(byte[] chunk, int chunkSize) {
        ByteArrayOutputStream array = ARRAYS.get(realObject.getPointerToNativeArray());
        if (array != null) {
            array.write(chunk, 0, chunkSize);
        }
    }

    @Implementation
    protected void free() {
        ARRAYS.remove(realObject.getPointerToNativeArray());
        setPointer(0);
    }

    private void setPointer(long handle) {
        try {
            Field field = DataArray.class.getDeclaredField("pointerToNativeArray");
            field.setAccessible(true);
            field.setLong(realObject, handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
