import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

  // Fills a rectangle with a linear RGB gradient running in the given direction.
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int color0, int color1, int dir) {
    int r0 = (color0 >> 16) & 0xff, g0 = (color0 >> 8) & 0xff, b0 = color0 & 0xff;
    int r1 = (color1 >> 16) & 0xff, g1 = (color1 >> 8) & 0xff, b1 = color1 & 0xff;
    final int dR = r1 - r0, dG = g1 - g0, dB = b1 - b0;
    int newColor;
    int x_max = x + w - 1, y_max = y + h - 1, fr = r0 << 16, fg = g0 << 16, fb = b0 << 16;

    switch (dir) {
      // Each case puts color1 on the edge named by dir; LEFT starts color0 at the right edge.
      case Graphics.LEFT: {
        int steps = x_max - x;
        // Colors step in 16.16 fixed point so fractional increments accumulate. steps is w - 1, so
        // w must be at least 2 or this divides by zero. For example, red 255 to 0 over w = 5 gives
        // -63.75 per column: 255, 191, 127, 63, 0.
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps;
        for (; x_max >= x; x_max--) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x_max, y, x_max, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.RIGHT: {
        int steps = x_max - x;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps, x0 = x;
        for (; x0 <= x_max; x0++) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x0, y, x0, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.TOP: {
        // steps is h - 1, so h must be at least 2.
        int steps = y_max - y;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps;
        for (; y_max >= y; y_max--) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x, y_max, x_max, y_max);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
      case Graphics.BOTTOM: {
        int steps = y_max - y;
        int dr = (dR << 16) / steps, dg = (dG << 16) / steps, db = (dB << 16) / steps, y0 = y;
        for (; y0 <= y_max; y0++) {
          newColor = (fr >> 16) << 16 | (fg >> 16) << 8 | (fb >> 16);
          g.setColor(newColor);
          drawLine(g, x, y0, x_max, y0);
          fr += dr; fg += dg; fb += db;
        }
        break;
      }
    }
  }

  // Draws an ARGB gradient into the shared pixel buffer and blits it to the screen in strips.
  private static void fillGradientStrips(int x, int y, int w, int h,
                                         int color_up_left, int color_down_right, int dir) {
    int total_pixel = w;
    int total_paint = h;
    if (dir == Graphics.TOP || dir == Graphics.BOTTOM) {
      total_pixel = h;
      total_paint = w;
    }
    // This swap puts the second color on the edge named by dir, matching fillGradient.
    if (dir == Graphics.LEFT || dir == Graphics.TOP) {
      int t = color_up_left;
      color_up_left = color_down_right;
      color_down_right = t;
    }

    int[] buffer = Font.getBuffer(null);
    // This is the number of rows or columns that fit in the shared buffer at once. The gradient
    // length must fit in the buffer, since a max_paint of 0 would keep the strip loops below from
    // advancing.
    int max_paint = total_paint < buffer.length / total_pixel ? total_paint : buffer.length / total_pixel;

    // The unsigned shift keeps alpha in 0..255.
    int a0 = (color_up_left >>> 24);
    int r0 = (color_up_left >> 16) & 0x000000FF;
    int g0 = (color_up_left >> 8) & 0x000000FF;
    int b0 = color_up_left & 0x000000FF;
    int a1 = (color_down_right >>> 24);
    int r1 = (color_down_right >> 16) & 0x000000FF;
    int g1 = (color_down_right >> 8) & 0x000000FF;
    int b1 = color_down_right & 0x000000FF;

    // fm must be nonzero, so the gradient needs at least two pixels.
    int fm = total_pixel - 1;
    int da = ((a1 - a0) << 16) / fm;
    int dr = ((r1 - r0) << 16) / fm;
    int dg = ((g1 - g0) << 16) / fm;
    int db = ((b1 - b0) << 16) / fm;

    total_pixel = fm + 1;
    int ca = a0 << 16;
    int cr = r0 << 16;
    int cg = g0 << 16;
    int cb = b0 << 16;
    int color = color_up_left;

    int offs = 0;
    int oall = 1;

    // For horizontal gradients each step writes one column of a w-wide image. It strides w down
    // max_paint rows, then offs jumps back to the top of the next column. Vertical gradients
    // instead write max_paint consecutive pixels per row.
    if (dir == Graphics.LEFT || dir == Graphics.RIGHT) {
      oall = w;
      offs = -(w * max_paint) + 1;
    }

    int count = 0;
    for (int i = 0; i < total_pixel; i++) {
      int p = max_paint;
      while (--p >= 0) {
        buffer[count] = color;
        count += oall;
      }
      ca += da; cr += dr; cg += dg; cb += db;
      // This takes the integer byte of each 8.16 channel and moves it into its ARGB slot. The
      // color is updated after writing, so index 0 gets the first color exactly.
      color = ((ca << 8) & 0xff000000) | (cr & 0x00ff0000) | ((cg >> 8) & 0x0000ff00) | ((cb >> 16) & 0x000000ff);
      count += offs;
    }

    // Every strip is identical, so the buffer is filled once and blitted repeatedly; only the last
    // strip is shortened.
    if (dir == Graphics.LEFT || dir == Graphics.RIGHT) {
      while (total_paint > 0) {
        drawPixels(screenGraphics, buffer, 0, w, x, y,
          w, max_paint < total_paint ? max_paint : total_paint,
          true, true, 0, -1, true);
        y += max_paint;
        total_paint -= max_paint;
      }
    } else if (dir == Graphics.TOP || dir == Graphics.BOTTOM) {
      while (total_paint > 0) {
        drawPixels(screenGraphics, buffer, 0, max_paint, x, y,
          max_paint < total_paint ? max_paint : total_paint, h,
          true, true, 0, -1, true);
        x += max_paint;
        total_paint -= max_paint;
      }
    }
  }

    private static int[] colorBuffer;

    // Draws an anti-aliased line in the given RGB, with alpha running from color1 to color2.
    private static void drawGradientLine(Graphics g, int point_x1, int point_y1, int point_x2, int point_y2, int mask, int color1, int color2) {
        final int d = point_x2 - point_x1;
        final int h = point_y2 - point_y1;
        final int abs_x = d >= 0 ? d : -d;
        final int abs_y = h >= 0 ? h : -h;
        if (abs_x > abs_y) {
            // Endpoints and alphas swap together, so x always increases and each alpha stays with
            // its end.
            if (point_x2 < point_x1) {
                int t = point_x1; point_x1 = point_x2; point_x2 = t;
                t = point_y1; point_y1 = point_y2; point_y2 = t;
                t = color1; color1 = color2; color2 = t;
            }
            final int dy = point_y2 - point_y1;
            final int dx = point_x2 - point_x1;
            int k = 0;
            if (dx != 0) k = (dy << 16) / dx;
            int y = (point_y1 << 16) + k;
            final int start_x = point_x1;
            final int end_x = point_x2;
            // color1 and color2 are alpha values; c carries alpha in 8.16 and kd is its change per
            // pixel.
            final int cd = (color2 - color1) << 16;
            final int kd = dx != 0 ? (cd / dx) : 0;
            int c = color1 << 16;

            final int[] buf = Font.getBuffer(null);
            int offset = 0;
            boolean draw = false;
            final int step_x = 1;
            final int p_width = 1;
            final int p_height = 2;
            int x;
            // Start and end are clamped to the clip, and y and c are advanced past the skipped
            // columns.
            x = start_x > g.getClipX() ? start_x : g.getClipX();
            final int ex_x = end_x < g.getClipX() + g.getClipWidth() ? end_x : g.getClipX() + g.getClipWidth();
            y += k * (x - start_x);
            c += kd * (x - start_x);
            final int max_y = g.getClipY() + g.getClipHeight(), min_y = g.getClipY();
            for (; x < ex_x; x++) {
                final int iy = y >> 16;
                if ((iy < min_y) || (iy >= max_y))
                {
                    y += k;
                    c += kd;
                    // A straight line passes through the clip band only once, so once drawing has
                    // begun, an out-of-band pixel ends the loop.
                    if (draw) break;
                    continue;
                }
                draw = true;
                final int e = y & 0xffff;
                final int p = 0xffff - e;
                offset = 0;
                // This splits alpha between the two pixels straddling the line by the fractional
                // y. The top byte of each product is alpha times weight over 256. For example,
                // alpha 200 at fraction 0.25 gives the upper pixel 200*191>>8 = 149 and the lower
                // 200*64>>8 = 50. mask should hold only RGB bits, since it is ORed over the
                // computed alpha.
                final int c0 = (p >> 8) * c;
                buf[offset++] = (c0 & 0xff000000) | mask;
                final int c1 = (e >> 8) * c;
                buf[offset++] = (c1 & 0xff000000) | mask;

                drawPixels(g, buf, 0, step_x, x, iy, p_width, p_height, true, true, 0, -1, true);
                y += k;
                c += kd;
            }
        } else {
            if (point_y2 < point_y1) {
                int t = point_x1; point_x1 = point_x2; point_x2 = t;
                t = point_y1; point_y1 = point_y2; point_y2 = t;
                t = color1; color1 = color2; color2 = t;
            }
            final int dx = point_x2 - point_x1;
            final int dy = point_y2 - point_y1;
            int k = 0;
            if (dy != 0) k = (dx << 16) / dy;
            int x = (point_x1 << 16) + k;
            final int start_y = point_y1;
            final int end_y = point_y2;
            final int cd = (color2 - color1) << 16;
            final int kd = dy != 0 ? (cd / dy) : 0;
            int c = color1 << 16;
            final int[] buf = Font.pixelBuffer;
            int offset = 0;
            boolean draw = false;
            final int step_y = 2;
            final int p_width = 2;
            final int p_height = 1;
            int y;
            y = start_y > g.getClipY() ? start_y : g.getClipY();
            final int ex_y = end_y < g.getClipY() + g.getClipHeight() ? end_y : g.getClipY() + g.getClipHeight();
            x += k * (y - start_y);
            c += kd * (y - start_y);
            final int max_x = g.getClipX() + g.getClipWidth(), min_x = g.getClipX();
            for (; y < ex_y; y++) {
                final int ix = x >> 16;
                if ((ix < min_x) || (ix >= max_x))
                {
                    x += k;
                    c += kd;
                    if (draw) break;
                    continue;
                }
                draw = true;
                final int e = x & 0xffff;
                final int p = 0xffff - e;
                offset = 0;
                final int c0 = (p >> 8) * c;
                buf[offset++] = (c0 & 0xff000000) | mask;
                final int c1 = (e >> 8) * c;
                buf[offset++] = (c1 & 0xff000000) | mask;

                drawPixels(g, buf, 0, step_y, ix, y, p_width, p_height, true, true, 0, -1, true);
                x += k;
                c += kd;
            }
        }
    }

  public final void addCommand(Command cmd) {
    super.addCommand(cmd);
  }

  protected final void pointerReleased(int x, int y) {
  }

  protected final void pointerPressed(int x, int y) {
  }

  protected final void pointerDragged(int x, int y) {
  }

  /**
   * fillGradientStrips draws here, so this must be assigned before it is called.
   */
  public static Graphics screenGraphics = null;

}
