package it.belmedex.mip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * LinearLayoutShadow disegna l'ombra della lista, che è grande 20px.
 *
 */
public class LinearLayoutShadow extends LinearLayout {
	private Drawable mShadowDrawable;
	final int mShadowWidth = 20;
	final int mFadeDegree = 20;
	final int mBehindWidth = 10;
	Context mContext;
	
	public LinearLayoutShadow(Context context) {
		super(context);
		mContext = context;
	}

	public LinearLayoutShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Imposta il drawable da usare per l'ombra.
	 * @param shadow il drawable dell'ombra
	 */
	public void setShadowDrawable(Drawable shadow) {
		mShadowDrawable = shadow;
		invalidate();
	}

	private View mContent;

	/**
	 * Any previous content view is removed first, so at most one content view is held.
	 */
	public void setContent(View v) {
		if (mContent != null)
			removeView(mContent);
		mContent = v;
		addView(mContent);
	}

	private final Paint mFadePaint = new Paint();
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Without a content view set, an empty FrameLayout is added once. Shadow and fade are then
		// placed against the left edge of the content.
		if (mContent == null)
			setContent(new FrameLayout(mContext));
		drawShadow(mContent, canvas);
		drawFade(mContent, canvas, mBehindWidth);
	}

	/**
	 * Disegna l'ombra sotto la lista
	 * @param content la vista a cui affiancare l'ombra
	 * @param canvas il canvas su cui disegnare
	 */
	public void drawShadow(View content, Canvas canvas) {
		//L'ombra termina sul bordo sinistro del content
		int x = content.getLeft() - mShadowWidth;
		//disegna l'ombra del content
		//utilizza 0 e getHeight per avere l'ombra in tutta l'altezza della lista
		mShadowDrawable.setBounds(x, 0, x + mShadowWidth, getHeight());
		// setShadowDrawable must be called before the first draw, otherwise mShadowDrawable is
		// null here.
		mShadowDrawable.draw(canvas);
	}
	
	/**
	 * Disegna l'effetto fade
	 * @param content la vista a cui affiancare il fade
	 * @param canvas il canvas su cui disegnare
	 * @param openPercent valore usato per calcolare l'opacità
	 */
	public void drawFade(View content, Canvas canvas, float openPercent) {
		//Calcola il grado di opacità del fade
		int alpha = (int) (mFadeDegree * 255 * Math.abs(1-openPercent));
		mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
		// The fade strip is mBehindWidth (10px) wide and ends at the content's left edge. It sits
		// inside the 20px shadow.
		final int left = content.getLeft() - mBehindWidth;
		final int right = content.getLeft();
		//disegna il rettangolo con l'effetto fade
		canvas.drawRect(left, 0, right, getHeight(), mFadePaint);
	}
	
	

}
