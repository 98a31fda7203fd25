package com.oblatix.news.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SidebarViewContainer extends FrameLayout {
  private BitmapDrawable mTile;

  public SidebarViewContainer(Context context) {
    super(context);
  }

  public SidebarViewContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SidebarViewContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    int w = right - left;
    // The tile is rebuilt only when the width changes, so a plain relayout reuses the bitmap; a
    // width of zero is skipped.
    if (w > 0 && (mTile == null || mTile.getBitmap().getWidth() != w)) {
      if (mTile != null) {
        // The old bitmap is recycled before it is replaced, since only this view uses it.
        mTile.getBitmap().recycle();
      }
      // Scale the background to the container width and tile it vertically
      Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_bg);
      // Keeps the aspect ratio, e.g. a 200×100 source at width 300 gives height 150.
      int h = src.getHeight() * w / src.getWidth();
      Bitmap tileBmp = Bitmap.createBitmap(w, h, src.getConfig());
      Canvas canvas = new Canvas(tileBmp);
      canvas.drawBitmap(
          src,
          new Rect(0, 0, src.getWidth(), src.getHeight()),
          new Rect(0, 0, w, h),
          new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
      src.recycle();

      mTile = new BitmapDrawable(tileBmp);
      mTile.setTileModeY(Shader.TileMode.REPEAT);
      //noinspection deprecation
      setBackgroundDrawable(mTile);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Clearing the tile makes the next layout after reattach build a new one; the background is
    // cleared with it, so nothing draws the recycled bitmap before then.
    if (mTile != null) {
      mTile.getBitmap().recycle();
      mTile = null;
      //noinspection deprecation
      setBackgroundDrawable(null);
    }
  }
}
