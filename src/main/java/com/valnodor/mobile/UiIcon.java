/*
 * Drawable that strokes a named outline icon, mapping coordinates on a 24×24 grid onto its bounds.
 * The name given at construction selects the shapes in draw, and several names share one drawing,
 * such as "Timers" and "clock". Any unrecognised name draws a circle with a short line and a dot.
 * One Paint serves every draw: colour and stroke settings are applied again each time, the alpha
 * set from outside is applied over the colour's own, and the colour filter is set on it from
 * outside.
 */
package com.valnodor.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class UiIcon extends Drawable {
    private final String name;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Size reported as both intrinsic width and height.
    private final int size;
    private int alpha = 255;

    public UiIcon(String name, int color, int size) { this.name = name; this.color = color; this.size = size; }

    // Drawing helpers working on a 24×24 grid.
    private void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }
    /**
     * Takes x,y pairs: the first pair moves the pen and the rest draw straight segments, so a
     * closed outline such as the shield repeats its first point.
     */
    private void path(Canvas c, float... p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        c.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas c) {
        // Saving and restoring keeps the translate and scale from leaking into the caller's
        // canvas.
        int save = c.save();
        Rect b = getBounds();
        c.translate(b.left, b.top);
        // Stroke width is scaled along with the grid, so 48×48 bounds give a scale of 2 and a
        // 3.5-pixel stroke.
        c.scale(b.width() / 24f, b.height() / 24f);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.75f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (name) {
        case "Home": path(c,3,10,12,3,21,10); path(c,5,9,5,21,10,21,10,15,14,15,14,21,19,21,19,9); break;
        case "Timers": c.drawCircle(12,13,8,paint); line(c,10,2,14,2); line(c,12,5,12,2); line(c,19,6,21,4); path(c,12,8,12,13,15,15); break;
        case "Insights": line(c,4,21,21,21); line(c,4,21,4,4); path(c,7,15,11,10,15,13,20,5); break;
        // Eight spokes at 45-degree steps run from radius 8 to 10; for i = 2, a is π/2 and the
        // spoke goes from (12,20) to (12,22).
        case "Settings": c.drawCircle(12,12,4,paint); for (int i=0;i<8;i++){double a=Math.PI*i/4.0; float x=(float)Math.cos(a),y=(float)Math.sin(a); line(c,12+x*8,12+y*8,12+x*10,12+y*10);} c.drawCircle(12,12,8,paint); break;
        case "Protect": case "shield": path(c,12,2,20,5,20,12,18,17,12,22,6,17,4,12,4,5,12,2); path(c,8,12,11,15,16,9); break;
        case "leaf": { Path leaf=new Path(); leaf.moveTo(4,18); leaf.cubicTo(0,7,10,3,21,3); leaf.cubicTo(21,14,16,23,6,20); c.drawPath(leaf,paint); path(c,3,22,10,15,16,9); break; }
        // Draws four 7×7 rounded squares with top-left corners at (3,3), (3,14), (14,3) and
        // (14,14).
        case "tools": for(int x:new int[]{3,14}) for(int y:new int[]{3,14}) c.drawRoundRect(x,y,x+7,y+7,2,2,paint); break;
        case "clock": c.drawCircle(12,13,8,paint); line(c,10,2,14,2); line(c,12,5,12,2); line(c,19,6,21,4); path(c,12,8,12,13,15,15); break;
        case "check": path(c,5,12,10,17,20,6); break;
        case "plus": line(c,12,5,12,19); line(c,5,12,19,12); break;
        case "chevron": path(c,9,5,16,12,9,19); break;
        case "remove": line(c,5,6,19,6); path(c,9,6,9,3,15,3,15,6); path(c,7,6,8,21,16,21,17,6); break;
        // A 290-degree sweep starting at 35 degrees leaves a gap where the arrowhead sits.
        case "refresh": c.drawArc(4,4,20,20,35,290,false,paint); path(c,16,3,20,4,20,8); break;
        case "bell": path(c,5,16,7,13,7,9,8,5,12,3,16,5,17,9,17,13,19,16,5,16); c.drawArc(9,17,15,22,0,180,false,paint); break;
        case "chart": line(c,4,21,21,21); line(c,4,21,4,4); path(c,7,15,11,10,15,13,20,5); break;
        case "settings": c.drawCircle(12,12,4,paint); for (int i=0;i<8;i++){double a=Math.PI*i/4.0; float x=(float)Math.cos(a),y=(float)Math.sin(a); line(c,12+x*8,12+y*8,12+x*10,12+y*10);} c.drawCircle(12,12,8,paint); break;
        case "wifi": c.drawArc(2,4,22,24,225,90,false,paint); c.drawArc(6,8,18,20,225,90,false,paint); c.drawCircle(12,17,1,paint); break;
        case "data": path(c,7,3,7,20,3,16); path(c,7,20,11,16); path(c,17,21,17,4,13,8); path(c,17,4,21,8); break;
        case "history": c.drawArc(4,4,20,20,210,290,false,paint); path(c,3,3,3,9,9,9); path(c,12,7,12,12,16,14); break;
        case "download": path(c,12,3,12,16,7,11); path(c,12,16,17,11); path(c,4,16,4,21,20,21,20,16); break;
        case "pause": line(c,8,5,8,19); line(c,16,5,16,19); break;
        default: c.drawCircle(12,12,8,paint); line(c,12,7,12,13); c.drawCircle(12,17,.5f,paint); break;
        }
        c.restoreToCount(save);
    }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Only strokes are painted and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
