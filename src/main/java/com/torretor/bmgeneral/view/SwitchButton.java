package com.torretor.bmgeneral.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off toggle drawn as a pill with a round knob: green with the knob on the right when on, grey
 * with the knob on the left when off. It starts on (the Tools switches that never set it stand for
 * settings that are on by default). A tap flips the state and reports it to the
 * {@link OnChangeListener}; {@link #setSwitchOn(boolean)} changes it silently.
 */
public class SwitchButton extends View {

    private static final int COLOR_ON = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean switchOn = true;
    private OnChangeListener onChangeListener;

    public interface OnChangeListener {
        void onChange(SwitchButton sb, boolean state);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchOn(!switchOn);
                if (onChangeListener != null) {
                    onChangeListener.onChange(SwitchButton.this, switchOn);
                }
            }
        });
    }

    public void setSwitchOn(boolean on) {
        switchOn = on;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 52x32 dp unless the layout fixes the size.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        paint.setColor(switchOn ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float knobRadius = radius * 0.8f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(switchOn ? w - radius : radius, radius, knobRadius, paint);
    }
}
