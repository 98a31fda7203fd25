/*
 * Shows a drawable that the user can pinch-zoom, drag, fling and double-tap, keeping its scale and
 * position in mScale, mOffsetX and mOffsetY. onTouchEvent passes every event to the scale detector
 * and, outside a pinch, to the gesture detector. Their callbacks change those fields and call
 * updateMatrix, which clamps them and writes the image matrix. A new drawable starts at fit-width
 * scale, applied at once if the view has a size, else at the next layout. A fling starts a
 * self-reposting runnable that decelerates the image until it stops, and a new touch cancels it.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Date;

public class NewspaperPageView extends AutoRecycleImageView
    implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {
  
  public static interface IOnSingleClickListener {
    public void onSingleClick(View view);
  }
  
  /**
   * Density shared by all instances; -1 means not yet read, and every constructor fills it before
   * dpToPx can run.
   */
  private static float sLogicalDensity = -1.0f;
  private static final String TAG = "NewspaperPageView";
  /**
   * Fit modes steer onLayout: FIT_WIDTH and FIT_ALL recompute the scale for the new size, FIT_NONE
   * keeps the user's free zoom.
   */
  private static final int FIT_NONE = 0;
  private static final int FIT_WIDTH = 1;
  private static final int FIT_ALL = 3;
  /**
   * Deceleration in dp per second squared; negative so that, scaled by the unit velocity in
   * onFling, it opposes the motion.
   */
  private static final int MOMENTUM_SCROLL_ACCELERATION = -2000;
  
  // User-imposed params
  private float mImposedMaxScale = 1;

  // Image properties
  private float mImageWidth = 0;
  private float mImageHeight = 0;
  
  // Content position/transform
  private float mScale = 1;
  /**
   * View-pixel position of the image's top-left corner, applied after scaling.
   */
  private float mOffsetX = 0;
  private float mOffsetY = 0;
  private int mFitMode = FIT_NONE;
  /**
   * Set when a drawable arrives before the view has a size, so the first layout runs
   * initializePosition.
   */
  private boolean mNeedsToInitializePositionOnLayout = false;
  
  // Callbacks
  private IOnSingleClickListener mOnSingleClickListener;
  
  // Helper classes
  private final ScaleGestureDetector mScaleDetector;
  private final GestureDetector mGestureDetector;
  
  // Gesture states
  private FocusInfo mScaleFocusInfo;
  /**
   * Momentum state: velocity in px/s, acceleration in px/s² and the wall-clock ms of the last
   * step, rewritten by mMomentumScrollRunnable each frame.
   */
  private boolean mMomentumScrollRunning = false;
  private float mMomentumScrollVX, mMomentumScrollVY;                           
  private float mMomentumScrollAX, mMomentumScrollAY;
  private long mMomentumScrollPrevMovementTime;
  
  private static class FocusInfo {
    public final float viewX;
    public final float viewY;
    public final float imgX;
    public final float imgY;
    
    public FocusInfo(float viewX, float viewY, float imgX, float imgY) {
      this.viewX = viewX;
      this.viewY = viewY;
      this.imgX = imgX;
      this.imgY = imgY;
    }
  }

  /**
   * Strict bounds: with target 0.5 and fraction 0.05 the range is (0.475, 0.525), so 0.52 passes
   * and 0.525 does not.
   */
  private static boolean isCloseTo(double number, double target, double deltaFraction) {
    final double delta = Math.abs(target * deltaFraction);
    return number > target - delta && number < target + delta;
  }
  
  private static void ensureStaticFields(Context context) {
    if (sLogicalDensity < 0) {
      WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display d = w.getDefaultDisplay();
      DisplayMetrics metr = new DisplayMetrics();
      d.getMetrics(metr);
      sLogicalDensity = metr.density;
    }
  }

  /**
   * Adds 0.5 and the int cast truncates toward zero: at density 2, 500 dp gives 1000 px but -2000
   * dp gives (int)(-3999.5) = -3999.
   */
  private static int dpToPx(int dp) {
    return (int) ((dp * sLogicalDensity) + 0.5);
  }
  
  public NewspaperPageView(Context context) {
    super(context);
    
    ensureStaticFields(context);
    
    // Init helpers
    mScaleDetector = new ScaleGestureDetector(context, this);
    // The true flag makes the detector ignore multitouch, and since this class implements
    // OnDoubleTapListener it also gets double taps; long press is switched off.
    mGestureDetector = new GestureDetector(context, this, null, true);
    mGestureDetector.setIsLongpressEnabled(false);
    
    // Select image-to-view transformation mode
    setScaleType(ImageView.ScaleType.MATRIX);
  }
  
  public NewspaperPageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    ensureStaticFields(context);
    
    // Parse XML attributes
    TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.NewspaperPageView, defStyle, 0);
    // Default 1; a zero or negative attribute makes setMaxScale throw during inflation.
    setMaxScale(attrsArray.getFloat(R.styleable.NewspaperPageView_maxScale, 1));
    attrsArray.recycle();
    
    // Init helpers
    mScaleDetector = new ScaleGestureDetector(context, this);
    mGestureDetector = new GestureDetector(context, this, null, true);
    mGestureDetector.setIsLongpressEnabled(false);
    
    // Select image-to-view transformation mode
    setScaleType(ImageView.ScaleType.MATRIX);
  }
  
  public NewspaperPageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Устанавливает максимальное масштабирование, на которое разрешено тянуть целую картинку.
   */ 
  public void setMaxScale(float maxScale) {
    // Only stores the limit; it applies at the next updateMatrix.
    if (maxScale <= 0)
      throw new IllegalArgumentException("Argument 'maxScale' must be greater than zero");
    
    mImposedMaxScale = maxScale;
  }
  
  /**
   * Возвращает максимальное масштабирование, на которое разрешено тянуть целую картинку.
   */
  public float getMaxScale() {
    return mImposedMaxScale;
  }
  
  public void setOnSingleClickListener(IOnSingleClickListener listener) {
    mOnSingleClickListener = listener;
  }
  
  public IOnSingleClickListener getOnSingleClickListener() {
    return mOnSingleClickListener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The superclass result is ignored and true is always returned, so this view receives each
    // touch sequence in full.
    super.onTouchEvent(event);
    
    // Обработка FLING
    if (event.getAction() != MotionEvent.ACTION_UP && mMomentumScrollRunning) {
      // Any event but UP, including the DOWN of a new touch, stops coasting so the finger takes
      // over.
      stopMomentumScroll();
    }
    
    mScaleDetector.onTouchEvent(event);
    
    // During a pinch the gesture detector gets no events, so pinch fingers fire no scroll, fling
    // or tap.
    if (!mScaleDetector.isInProgress()) {
      mGestureDetector.onTouchEvent(event);
    }
    
    return true;
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Delayed setup from setImageDrawable when the view had no size yet; done at the first layout
    // only, so later layouts keep the user's zoom and position.
    if (mNeedsToInitializePositionOnLayout) {
      initializePosition();
      mNeedsToInitializePositionOnLayout = false;
    }
    
    // In a fit mode the scale follows the new size; updateMatrix then re-clamps offsets on every
    // layout.
    if (mFitMode == FIT_WIDTH) {
      mScale = getFitWidthScale();
    } else if (mFitMode == FIT_ALL) {
      mScale = getFitAllScale();
    }
    
    updateMatrix();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    
    if (drawable == null) {
      mImageWidth = 0;
      mImageHeight = 0;
      mScale = 1;
      mFitMode = FIT_NONE;
    } else {                    
      mImageWidth = drawable.getIntrinsicWidth();
      mImageHeight = drawable.getIntrinsicHeight();
      mFitMode = FIT_WIDTH;

      // Если у View есть размеры, можно установить начальные
      // позицию и масштаб немедленно. Иначе он будет вычислен
      // при layout-е
      final int w = getWidth();
      final int h = getHeight();
      if (h == 0 || w == 0) {
        mNeedsToInitializePositionOnLayout = true;
      } else {
        initializePosition();
        updateMatrix();
      }
    }
  }
  
  private float getMinScale() {
    return getFitAllScale();
  }
  
  /**
   * Fit-all never exceeds fit-width and this never falls below it, so the clamp range is never
   * empty; limit 1 with fit-width 2 gives 2.
   */
  private float calcMaxScale() {
    return Math.max(mImposedMaxScale, getFitWidthScale());
  }
  
  private float getFitAllScale() {
    return Math.min(getWidth() / mImageWidth, getHeight() / mImageHeight);
  }
  
  private float getFitWidthScale() {
    return getWidth() / mImageWidth;
  }
  
  private void initializePosition() {
    mScale = getFitWidthScale();
    mOffsetY = 0;
  }
  
  /**
   * View point to image pixels: with offset 100 and scale 2, x = 300 maps to imgX = 100.
   */
  private FocusInfo backupImageFocus(float x, float y) {
    return new FocusInfo(x, y, (x - mOffsetX) / mScale, (y - mOffsetY) / mScale);
  }
  
  /**
   * Inverse at the current scale: after the scale becomes 3, offsetX = 300 - 100 * 3 = 0, keeping
   * image pixel 100 under view x 300.
   */
  private void restoreImageFocus(FocusInfo focus) {
    mOffsetX = focus.viewX - focus.imgX * mScale;
    mOffsetY = focus.viewY - focus.imgY * mScale;
  }
  
  private void restoreImageFocus(FocusInfo focus, float viewX, float viewY) {
    mOffsetX = viewX - focus.imgX * mScale;
    mOffsetY = viewY - focus.imgY * mScale;
  }
  
  /**
   * Clamps the scale to [fit-all, calcMaxScale], then centres an axis smaller than the view or
   * keeps a larger one covering the view with no gap at either edge.
   */
  private void updateMatrix() {
    final float w = getWidth();
    final float h = getHeight();
    
    if (mScale > calcMaxScale())
      mScale = calcMaxScale();
    if (mScale < getMinScale())
      mScale = getMinScale();
    
    final float scaledImageWidth = mScale * mImageWidth;
    final float scaledImageHeight = mScale * this.mImageHeight;
    
    // View 1000x1600, image 2000x1000 at scale 0.5: width 1000 is not smaller, height 500 is, so
    // mOffsetY = (1600 - 500) / 2 = 550.
    if (scaledImageWidth < w) {
      mOffsetX = (w - scaledImageWidth) / 2;
    } else {
      if (mOffsetX > 0)
        mOffsetX = 0;
      else if (mOffsetX + scaledImageWidth < w)
        mOffsetX = w - scaledImageWidth;
    }
     
    if (scaledImageHeight < h) {
      mOffsetY = (h - scaledImageHeight) / 2;
    } else {
      if (mOffsetY > 0)
        mOffsetY = 0;
      else if (mOffsetY + scaledImageHeight < h)
        mOffsetY = h - scaledImageHeight;
    }

    // Transform image
    Matrix matrix = new Matrix();
    matrix.postScale(mScale, mScale);
    matrix.postTranslate(mOffsetX, mOffsetY);
    setImageMatrix(matrix);
  }
  
  public boolean isHorizontalScrollPossible() {
    // Rounding ignores sub-pixel excess: 1000.3 px in a 1000 px view is not scrollable.
    return Math.round(this.mScale * mImageWidth) > getWidth();
  }
  
  public boolean isVerticalScrollPossible() {
    return Math.round(this.mScale * mImageHeight) > getHeight();
  }
  
  public boolean isScrollPossible() {
    return isHorizontalScrollPossible() || isVerticalScrollPossible();
  }
  
  public boolean isUserScalingImage() {
    return mScaleDetector.isInProgress(); 
  }

  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
    return false;
  }

  public boolean onDown(MotionEvent motionEvent) {
    return false;
  }

  public void onShowPress(MotionEvent motionEvent) {
  }

  public boolean onSingleTapUp(MotionEvent motionEvent) {
    return false;
  }

  public void onLongPress(MotionEvent motionEvent) {
  }

  public boolean onScaleBegin(ScaleGestureDetector sgd) {
    mScaleFocusInfo = backupImageFocus(sgd.getFocusX(), sgd.getFocusY());
    return true;
  }

  public boolean onScale(ScaleGestureDetector sgd) {
    mScale *= sgd.getScaleFactor();
    mFitMode = FIT_NONE;
    
    // The first call clamps the accumulated scale so the focus is restored at the final value; the
    // second clamps the offsets that restoring produced.
    updateMatrix();
    restoreImageFocus(mScaleFocusInfo, sgd.getFocusX(), sgd.getFocusY());
    updateMatrix();
    
    return true;
  }

  public void onScaleEnd(ScaleGestureDetector sgd) {
    mFitMode = FIT_NONE; 
    
    // Snaps within 5%, fit-width first: with fit-width 0.5, a scale of 0.52 becomes 0.5 and
    // re-enters FIT_WIDTH; snapping to the maximum keeps FIT_NONE.
    if (isCloseTo(mScale, getFitWidthScale(), 0.05)) {
      mScale = getFitWidthScale();
      mFitMode = FIT_WIDTH;
    } else if (isCloseTo(mScale, getFitAllScale(), 0.05)) {
      mScale = getFitAllScale();
      mFitMode = FIT_ALL;
    } else if (isCloseTo(mScale, getMinScale(), 0.05)) {
      mScale = getMinScale();
    }else if (isCloseTo(mScale, calcMaxScale(), 0.05)) {
      mScale = calcMaxScale();
    }
    
    updateMatrix();
  }

  public boolean onDoubleTap(MotionEvent motionEvent) {
    // Toggles between fit-width, recognised within 1%, and the maximum zoom, keeping the tapped
    // image point under the finger.
    final FocusInfo focusInfo = backupImageFocus(motionEvent.getX(), motionEvent.getY());
    
    if (isCloseTo(mScale, getFitWidthScale(), 0.01)) {
      mScale = calcMaxScale();
      mFitMode = FIT_NONE;
    } else {
      mScale = getFitWidthScale();
      mFitMode = FIT_WIDTH;
    }
    
    restoreImageFocus(focusInfo);
    updateMatrix();
    
    return true;
  }

  public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
    if (mScaleDetector.isInProgress())
      return false;
    
    // The distances are positive when the finger moves left or up, hence subtracted; updateMatrix
    // stops the image at its edges.
    mOffsetX -= dx;
    mOffsetY -= dy;
    updateMatrix();
    
    return true;
  }
  
  private void stopMomentumScroll() {
    removeCallbacks(mMomentumScrollRunnable);
    mMomentumScrollRunning = false;
  }

  public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
    if (mScaleDetector.isInProgress())
      return false;
    
    final float magnitude = (float) Math.sqrt(vx * vx + vy * vy);
    // Flings at or below 500 dp/s are consumed without momentum.
    if (magnitude <= dpToPx(500))
      return true;
    
    mMomentumScrollRunning = true;
    mMomentumScrollVX = vx;
    mMomentumScrollVY = vy;
    mMomentumScrollPrevMovementTime = new Date().getTime();
    // At density 1, vx = 3000 and vy = 4000 give magnitude 5000, so AX = -1200 and AY = -1600
    // px/s².
    mMomentumScrollAX = (dpToPx(MOMENTUM_SCROLL_ACCELERATION) * vx) / magnitude;
    mMomentumScrollAY = (dpToPx(MOMENTUM_SCROLL_ACCELERATION) * vy) / magnitude;
    postDelayed(mMomentumScrollRunnable, 16);
    
    return true;
  }

  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
    // Runs only after the double-tap window passes without a second tap; returns false when no
    // listener is set.
    if (mScaleDetector.isInProgress())
      return false;
    
    if (mOnSingleClickListener == null)
      return false;
    
    mOnSingleClickListener.onSingleClick(this);
    
    return true;
  }
  
  /**
   * Each frame moves v*dt + a*dt²/2 over the real elapsed time, then sets v = v + a*dt;
   * acceleration is proportional to velocity, so both axes stop together, 5000 px/s at 2000 px/s²
   * after about 2.5 s.
   */
  private final Runnable mMomentumScrollRunnable = new Runnable() {
    @Override
    public void run() {
      final long now = new Date().getTime();
      final float dt = (now - mMomentumScrollPrevMovementTime) / 1000.f;

      final float dx = mMomentumScrollVX * dt + mMomentumScrollAX * dt * dt / 2.f;
      final float dy = mMomentumScrollVY * dt + mMomentumScrollAY * dt * dt / 2.f;
      mOffsetX += dx;
      mOffsetY += dy;
      
      updateMatrix();
      
      float vx2 = mMomentumScrollVX + mMomentumScrollAX * dt;
      float vy2 = mMomentumScrollVY + mMomentumScrollAY * dt;
      // A component whose sign would flip becomes 0, so the image stops rather than drifting back;
      // the runnable stops re-posting itself once both are 0.
      mMomentumScrollVX = mMomentumScrollVX * vx2 < 0 ? 0 : vx2;
      mMomentumScrollVY = mMomentumScrollVY * vy2 < 0 ? 0 : vy2;
      
      mMomentumScrollPrevMovementTime = now;
      
      if (mMomentumScrollVX == 0 && mMomentumScrollVY == 0) {
        mMomentumScrollRunning = false;
      } else {
        postDelayed(this, 16);
      }
    }
  };
}
