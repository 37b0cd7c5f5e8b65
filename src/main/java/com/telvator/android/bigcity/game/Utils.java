/*
 * Static helpers covering several areas: geometry on the game's CGRect, CGPoint and CGSize types,
 * hit-testing of touch points against rectangles and views, resource lookup and raw-data loading,
 * small string utilities, build-dependent scaling, time and angle conversion, and interpolation.
 * Each bitmap call forwards to the ImageController for the given context, so that cache handles
 * the loading and the freeing. The make-style geometry helpers take an object to refill and
 * allocate a new one only when given null. Every loadData call reads through the one static
 * buffer.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class Utils {
    /**
     * Read buffer of 8*1024+32 bytes for loadData, created on first use and kept for later calls.
     */
    static byte[] buffer;

    /**
     * Token that getReplacedString substitutes; every occurrence is replaced, not only the first.
     */
    public static final String PLACEHOLDER = "%s";



    public static final String DRAWABLE_RES_TYPE = "drawable";
    public static final String STRING_RES_TYPE = "string";
    public static final String XML_RES_TYPE = "xml";

    /**
     * Refills the given rect and returns that same object, so callers can reuse one instance; a
     * new rect is allocated only when rect is null.
     */
    public static CGRect CGRectMake(CGRect rect, float x, float y, float w, float h) {
        if (rect == null) {
            rect = new CGRect();
        }
        rect.set(x, y, w, h);
        return rect;
    }

    public static CGSize CGSizeMake(CGSize size, float w, float h) {
        if (size == null) {
            size = new CGSize(w, h);
        } else {
            size.set(w, h);
        }

        return size;
    }

    public static CGPoint CGPointMake(CGPoint point, float x, float y) {
        if (point == null) point = new CGPoint();
        point.x = x;
        point.y = y;
        return point;
    }

    /**
     * Bounding box built from both minimum corners and both far edges, e.g. (0,0,10,10) and
     * (5,5,10,10) give (0,0,15,15). Both arguments must be non-null, and the result is always a
     * new CGRect.
     */
    public static CGRect CGRectUnion(CGRect rect1, CGRect rect2) {
        float x = Math.min(rect1.x, rect2.x);
        float w = Math.max(rect1.x+rect1.w, rect2.x+rect2.w) - x;
        float y = Math.min(rect1.y, rect2.y);
        float h = Math.max(rect1.y+rect1.h, rect2.y+rect2.h) - y;
        return new CGRect(x,y,w,h);
    }

    public static CGPoint rotatePoint(CGPoint point, float angle) {
        return rotatePoint(point.x, point.y, angle);
    }

    /**
     * Rotates about the origin by an angle in radians. Both results are truncated toward zero to
     * whole units before they are stored, so rotating (1,0) by 0.5 gives (0,0).
     */
    public static CGPoint rotatePoint(float x, float y, float angle) {
        float sine = (float)Math.sin(angle);
        float cosine = (float)Math.cos(angle);
        int point_x = (int) (x * cosine - y * sine);
        int point_y = (int) (x * sine + y * cosine);
        return Utils.CGPointMake( null,  point_x,point_y);
    }

    /**
     * Returns wall-clock milliseconds, not seconds.
     */
    public static long CACurrentMediaTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a value from 0 to 1023 inclusive, not the full int range, so any modulus taken from
     * it is limited to that span.
     */
    public static int arc4random() {
        return (int)(1024*Math.random());
    }

    public static boolean CGRectContainsPoint(CGRect rect, CGPoint point){
        return CGRectContainsPoint(rect, point.x, point.y);
    }

    /**
     * Edges are inclusive: a point exactly on x + w or y + h still counts as inside.
     */
    public static boolean CGRectContainsPoint(CGRect rect, float pointx, float pointy){
        if(pointx < rect.x) return false;
        if(pointx > (rect.x + rect.w)) return false;
        if(pointy < rect.y) return false;
        if(pointy > (rect.y + rect.h)) return false;
        return true;
    }

    /**
     * Tests against a rect anchored at the origin with size w by h, with inclusive edges.
     */
    public static boolean CGRectContainsPoint(float w, float h, CGPoint point){
        if(point.x < 0) return false;
        if(point.x > w) return false;
        if(point.y < 0) return false;
        if(point.y > h) return false;
        return true;
    }

    public static boolean CGRectContainsPoint(UIView view, CGPoint point){
        return CGRectContainsPoint(view, point.x, point.y);
    }

    /**
     * Uses the view's global position and frame size, so the point must be in the same global
     * coordinates. Edges are inclusive.
     */
    public static boolean CGRectContainsPoint(UIView view, float pointx, float pointy){
        float left = view.getGlobalX();
        float top = view.getGlobalY();
        float right = left + view.getFrameW();
        float bottom = top + view.getFrameH();

        if(pointx < left) return false;
        if(pointx > right) return false;
        if(pointy < top) return false;
        if(pointy > bottom) return false;

        return true;
    }


    public static boolean CGRectIntersectsRect(CGRect rect1, CGRect rect2){
        return true;
    }

    public static int CGRectGetWidth(CGRect rect){
        return (int)rect.w;
    }

    public static int CGRectGetHeight(CGRect rect){
        return (int)rect.h;
    }

    /**
     * The centre is truncated to int, e.g. x=3 and w=5 give 5 rather than 5.5.
     */
    public static int CGRectGetMidX(CGRect rect){
        return (int) (rect.x + rect.w/2);
    }

    public static int CGRectGetMidY(CGRect rect){
        return (int) (rect.y + rect.h/2);
    }

    /**
     * The bitmap helpers delegate to the ImageController for the context, which owns loading and
     * release.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        return ImageController.get(context).getBitmap(resId);
    }

    public static Bitmap getBitmap(Context context, String absolutePath) {
        return ImageController.get(context).getBitmap(absolutePath);
    }

    public static Bitmap getBitmap(Context context, String absolutePath, byte[] buffer, int length) {
        return ImageController.get(context).getBitmap(absolutePath, buffer, length);
    }

    public static void freeBitmaps(Context context) {
        ImageController.get(context).dealloc();
    }

    public static void freeBitmap(Context context, int resId) {
        ImageController.get(context).freeBitmap(resId);
    }

    /**
     * Maps a file-like name to a drawable id through getValidResName before freeing. An unknown
     * name yields id 0, which is still passed on.
     */
    public static void freeBitmap(Context context, String resName) {
        if (resName != null) {
            resName = getValidResName(resName);
            int resId = Utils.getResourceIdByName(context, DRAWABLE_RES_TYPE, resName);
            freeBitmap(context, resId);
        }
    }


    /**
     * Strips any directory part and extension and lowercases the rest, e.g. images/Car.PNG becomes
     * car. A slash or dot at index 0 is not treated as a separator, so /a.png becomes /a and
     * .Hidden becomes .hidden.
     */
    public static String getValidResName(String resName) {
        if (resName != null) {
            final int slashIndex = resName.lastIndexOf('/');
            if (slashIndex > 0) {
                resName = resName.substring(slashIndex + 1);
            }
            final int index = resName.indexOf('.');
            if (index > 0) {
                return resName.substring(0, index).toLowerCase();
            } else {
                return resName.toLowerCase();
            }
        } else return resName;
    }

    /**
     * Reads a raw resource fully into a new byte array. If opening or reading throws, it logs
     * through onError and returns null. available() only sizes the output stream's initial
     * capacity; reading continues until read returns 0 or -1.
     */
    public static byte[] loadData(Context context, int resId) {
        Resources res = context.getResources();
        InputStream is = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        byte[] result = null;

        // Created lazily once and reused by every later call.
        if (buffer == null) {
            buffer = new byte[8 * 1024 + 32];
        }

        try {
            is = res.openRawResource(resId);
            bis = new BufferedInputStream(is, 8 * 1024 + 32);
            final int available = bis.available();
            if (available > 0) {
                baos = new ByteArrayOutputStream(available);
            } else {
                baos = new ByteArrayOutputStream();
            }

            int len;
            while ((len = bis.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }

            result = baos.toByteArray();
        } catch (Exception e) {
            onError("unableToLoadDataWithId " + resId + " :" + e.toString());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    public static void onError(String message) {
        System.out.println(message);
    }

    public static boolean hasPrefix(String str, String prefix) {
        if (str != null) {
            return str.startsWith(prefix);
        } else return false;
    }

    public static boolean hasSuffix(String str, String suffix) {
        if (str != null) {
            return str.endsWith(suffix);
        } else return false;
    }

    /**
     * Returns the first six characters, or the whole name when it is shorter; null passes through.
     */
    public static String getShortName(String name) {
        if (name != null) {
            if (name.length() >= 6) {
                return name.substring(0, 6);
            } else return name;
        } else return name;
    }


    /**
     * Returns tag unchanged when either argument is null or the placeholder is absent; e.g.
     * "Score: %s" with "120" gives "Score: 120".
     */
    public static String getReplacedString(String tag, String value) {
        if (tag != null && value != null && tag.contains(PLACEHOLDER)) {
            return tag.replace(PLACEHOLDER, value);
        } else {
            return tag;
        }
    }


    /**
     * Looks the name up in the app's own package. getIdentifier returns 0 when nothing matches,
     * and that 0 is logged and returned as is.
     */
    public static int getResourceIdByName(Context context, String type, String name) {
        int resId = context.getResources().getIdentifier(name, type, context.getPackageName() );
        if (resId == 0) {
            System.out.println("Utils.getResourceIdByName() Not Found For Name: " + name);
        }
        return resId;
    }

    public static void TRACE(String str) {
        System.out.println(str);
    }

    /**
     * For builds 1 and 2, scales r by 1024/480 in integer arithmetic, multiplying first and then
     * dividing: 240 becomes 512 and 100 becomes 213. Other builds return r unchanged.
     */
    public static int H1(int r) {
        switch (App.BUILD) {
            case 1:
            case 2:
                r = r * 1024 / 480;
            break;
        }
        return r;
     }

    /**
     * Works like H1 with the ratio 600/320, so 160 becomes 300 and 100 becomes 187.
     */
    public static int V1(int r) {
        switch (App.BUILD) {
            case 1:
            case 2:
                r = r * 600 / 320;
                break;
        }
        return r;
    }

    /**
     * Each of these makers returns a new transform with only the named component set.
     */
    public static CGAffineTransform CGAffineTransformMakeRotation(float angle) {
        CGAffineTransform transform = new CGAffineTransform();
        transform.setRotation(angle);
        return transform;
    }

    public static CGAffineTransform CGAffineTransformMakeTranslation(float tx, float ty) {
        CGAffineTransform transform = new CGAffineTransform();
        transform.setTranslateX(tx);
        transform.setTranslateY(ty);
        return transform;
    }
    public static CGAffineTransform CGAffineTransformMakeScale(float sx) {
        CGAffineTransform transform = new CGAffineTransform();
        transform.setScale(sx);
        return transform;
    }

    public static CGAffineTransform CGAffineTransformMake(float a, float b, float c, float d, float tx, float ty) {
        float [] m  = new float[] {a,b,0, c, d,0, tx,ty,0.f};
        CGAffineTransform transform = new CGAffineTransform();

        return transform;
    }

    public static CGPoint locationInView(ArrayList<MotionEvent> events, UIView view, int action) {
        return locationInView(events,view,action,0,0);
    }

    /**
     * Returns the first event whose coordinates, shifted by dx and dy, fall inside the view.
     * Events with a non-zero pointer index in the bits above the low byte of getAction are
     * skipped. The one CGPoint is refilled for each event and returned on a hit, or null is
     * returned when none hit.
     */
    private static CGPoint locationInView(ArrayList<MotionEvent> events, UIView view, int action, float dx, float dy) {
        CGPoint point = new CGPoint();
        for (MotionEvent event : events) {
            final int flags = event.getAction();
            final int index = flags >> 8;
            if (index > 0) continue;

            point.set(event.getX() - dx, event.getY() - dy);
            if (Utils.CGRectContainsPoint(view, point)) {
                return point;
            }
        }
        return null;
    }

    public static MotionEvent multiTouchLocationInView(ArrayList<MotionEvent> events, UIView view, int action1, int action2) {
        for (MotionEvent event : events) {
            // Masks off the pointer index so only the action code is compared. Returns the first
            // matching event inside the view, or null.
            final int actionValue = event.getAction() & MotionEvent.ACTION_MASK;
            if (actionValue == action1 || actionValue == action2) {
                if (Utils.CGRectContainsPoint(view, event.getX(), event.getY())) {
                    return event;
                }
            }
        }

        return null;
    }


    public static Paint createFillPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Linear interpolation from a to b as time runs from 0 to duration. A time greater than
     * duration gives b; otherwise a non-positive time or duration leaves a. E.g. a=0, b=10,
     * time=5, duration=10 gives 5.
     */
    public static float lerp(float a, float b, int time, int duration) {
        if (a == b) return a;

        if (time > duration) {
            return b;
        }
        if (duration > 0 && time > 0) {
            a += (b-a)*time/duration;
        }
        return a;
    }

    /**
     * Unboxes its arguments, so a null argument throws NullPointerException.
     */
    public static float lerp(Float a, Float b, int time, int duration) {
        return Utils.lerp(a.floatValue(), b.floatValue(), time, duration);
    }

    /**
     * Converts seconds to milliseconds with truncation: 1.5 becomes 1500.
     */
    public static int convertTime(float time) {
        return (int)(time*1000);
    }

    /**
     * Converts radians to degrees: PI/2 gives 90.
     */
    public static float convertAngle(float delta_angle) {
        return (float)((180.*delta_angle)/Math.PI);
    }

    /**
     * Copies the first length ints from src into dst; as in memcpy, the destination comes first.
     */
    public static void memcpy(int[] dst, int[] src, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

}
